/*
 * Log sink with four levels, each taking a tag and a message.
 */
package com.vivo.speechsdk.common.utils;

public interface ILog {

    void i(String tag, String msg);

    void d(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
