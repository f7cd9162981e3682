package com.androlua;

import android.app.Application;

/**
 * Stand-in for AndroLua's application class (outside code that no registry serves): the app's
 * Application, which knows the folders Lua files live in.
 */
public class LuaApplication extends Application {

    private static LuaApplication instance;

    public static LuaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The folder of that name under the app's storage, created when missing.
     */
    public String getLuaExtDir(String name) {
        return getExternalFilesDir(name).getPath();
    }
}
