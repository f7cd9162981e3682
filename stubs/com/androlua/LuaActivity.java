/*
 * Runs the intent's Lua file through luaj, whereas AndroLua runs its scripts on its own native Lua
 * interpreter.
 */
package com.androlua;

import android.app.Activity;
import android.os.Bundle;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Stand-in for AndroLua's activity (outside code that no registry serves): runs the Lua file given
 * as the intent's data through luaj, with the "arg" extra's elements as the chunk's arguments and
 * this activity as the global "activity".
 */
public class LuaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object[] arg = (Object[]) getIntent().getSerializableExtra("arg");
        LuaValue[] args = new LuaValue[arg == null ? 0 : arg.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = CoerceJavaToLua.coerce(arg[i]);
        }
        Globals globals = JsePlatform.standardGlobals();
        globals.set("activity", CoerceJavaToLua.coerce(this));
        globals.loadfile(getIntent().getData().getPath()).invoke(LuaValue.varargsOf(args));
    }
}
