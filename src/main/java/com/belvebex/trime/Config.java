/*
 * Keeps one app-wide instance made on the first get(Context); get() returns null before that, and
 * each later get(Context) returns that first instance whatever context is passed.
 */
package com.belvebex.trime;

import android.content.Context;

import java.io.File;

/*应用的设置：Rime 用户文件夹和对话框主题*/
public class Config
{
 private static Config self;
 private final File userDataDir;

 private Config(Context context) {
  userDataDir = new File(context.getExternalFilesDir(null), "rime");
 }

 public static Config get(Context context) {
  if (self == null) self = new Config(context);
  return self;
 }

 public static Config get() {
  return self;
 }

 public static int getDialogTheme() {
  return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
 }

 /*首次使用时创建*/
 public File getUserDataDir() {
  userDataDir.mkdirs();
  return userDataDir;
 }
}
