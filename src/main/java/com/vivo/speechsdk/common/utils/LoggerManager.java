/*
 * Maps each ILog level onto the android.util.Log call of the same level, through one shared
 * instance.
 */
package com.vivo.speechsdk.common.utils;

import android.util.Log;

/**
 * Hands out the logger a connection writes with. All ids share one logger that writes through
 * android.util.Log; the callers put the id into their messages.
 */
public class LoggerManager {

    /**
     * Holds no state, so the one instance can be shared across threads and connections.
     */
    private static final ILog LOG = new ILog() {
        @Override
        public void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        @Override
        public void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void w(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    };

    public static ILog getLogger(int id) {
        return LOG;
    }
}
