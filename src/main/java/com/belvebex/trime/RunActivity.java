/*
 * Handles rime: URIs with host tool or script and finishes right away, so the activity never stays
 * on screen. A tool URI opens the Lua file in a new LuaActivity task. A script URI runs the file
 * through Function.handle on the live Trime service. Both pass the query parameters as a map, and
 * both refuse paths that resolve outside their directory.
 */
package com.belvebex.trime;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.androlua.LuaActivity;
import com.androlua.LuaApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class RunActivity extends Activity
{

 @Override
 protected void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);
  Intent intent = getIntent();
  onNewIntent(intent);
  finish();
 }

 @Override
 protected void onNewIntent(Intent intent)
 {
  Log.w("RunActivity", "onNewIntent: " + intent);
  super.onNewIntent(intent);
  if (intent == null) return;
  Uri uri = intent.getData();
  if (uri == null) return;
  if (!"rime".equals(uri.getScheme())) return;
  String host = uri.getHost();
  if (host == null) return;
  Toast s = null;
  if (host.equals("tool")) {
   Intent toolIntent = new Intent(this, LuaActivity.class);
   String path = uri.getPath();
   if (path == null)
    return;
   String root = LuaApplication.getInstance().getLuaExtDir("tools");
   if (!path.endsWith(".lua")) path += "/main.lua";
   
   File f=new File(root, path);
   if (!isInside(root, f) || !f.exists()) {
    s = Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT);
    s.show();
    return;
   }
   toolIntent.setData(Uri.fromFile(f));
   toolIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
   toolIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
   Set<String> names = uri.getQueryParameterNames();
   HashMap q=new HashMap();
   for (String name:names) {
    q.put(name, uri.getQueryParameter(name));
   }
   toolIntent.putExtra("arg", new Object[]{q});
   startActivity(toolIntent);
  }
  
  // A tool URI also reaches this check and stops here.
  if (!host.equals("script")) return;
  String path = uri.getPath();
  if (path == null) return;
  String root = LuaApplication.getInstance().getLuaExtDir("script");
  Set<String> names = uri.getQueryParameterNames();
  HashMap q=new HashMap();
  for (String name:names) {
   q.put(name, uri.getQueryParameter(name));
  }

  if (Trime.getService() == null) {
   s = Toast.makeText(this, "请先启用中文输入法", Toast.LENGTH_SHORT);
  } else {
   // Once the check passes, Function.handle gets the raw URI path, not the resolved file.
   File f=new File(root, path);
   if (!isInside(root, f) || !f.exists())
    s = Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT);
   else
    Function.handle(Trime.getService(), path, q);
  }
  if (s != null)
   s.show();
  
 }

 private static boolean isInside(String root, File f) {
  try {
   String base = new File(root).getCanonicalPath();
   String target = f.getCanonicalPath();
   // The trailing separator keeps a sibling such as tools2 from matching tools; canonical paths
   // resolve .. and links before the comparison.
   String prefix = base.endsWith(File.separator) ? base : base + File.separator;
   return target.startsWith(prefix);
  } catch (IOException e) {
   return false;
  }
 }

 
}
