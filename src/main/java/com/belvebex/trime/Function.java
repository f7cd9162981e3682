/*
 * deploy turns the message Rime.deploy returns on failure into an Exception, and creates the
 * engine without its first deploy if none exists yet. handle builds fresh standard Lua globals on
 * every call, so scripts share nothing between runs.
 */
package com.belvebex.trime;

import com.androlua.LuaApplication;

import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.File;
import java.util.HashMap;

public class Function
{
 public static void deploy() throws Exception {
  String error = Rime.get(false).deploy();
  if (error != null) throw new Exception(error);
 }

 /*在输入法里运行 script 文件夹下的 path：脚本以 service 拿到输入法，以 ... 拿到参数*/
 public static void handle(Trime service, String path, HashMap args) {
  File file = new File(LuaApplication.getInstance().getLuaExtDir("script"), path);
  Globals globals = JsePlatform.standardGlobals();
  globals.set("service", CoerceJavaToLua.coerce(service));
  globals.loadfile(file.getPath()).call(CoerceJavaToLua.coerce(args));
 }
}
