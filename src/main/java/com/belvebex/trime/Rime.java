/*
 * Wraps the Librime calls in a singleton made on first use; Config.get(Context) must have run
 * before that, since the constructor takes the user folder from Config.get().
 */
package com.belvebex.trime;

import librime.Librime;

/*Rime 引擎：只启动一次，工作在 Config 的用户文件夹里*/
public class Rime
{
 private static Rime self;

 private Rime(boolean fullCheck) {
  Librime.setup(Config.get().getUserDataDir().getPath());
  if (fullCheck) Librime.deploy();
 }

 public static Rime get(boolean fullCheck) {
  if (self == null) self = new Rime(fullCheck);
  return self;
 }

 /*部署用户文件夹，失败时返回引擎的消息，成功时返回 null*/
 public String deploy() {
  return Librime.deploy();
 }
}
