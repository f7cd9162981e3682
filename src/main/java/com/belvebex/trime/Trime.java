/*
 * Input method service that shows a plain gray view as its keyboard. When input starts it reports
 * that view's bounds on screen to InputMethodInterface, and when input finishes it reports the
 * hiding. The running instance sits in a static field from onCreate to onDestroy, so other code
 * can reach it through getService.
 */
package com.belvebex.trime;

import android.graphics.Color;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

/*输入法服务：输入视图显示和隐藏时告诉读屏程序*/
public class Trime extends InputMethodService
{
 /**
  * Null before onCreate and after onDestroy, so getService returns null then.
  */
 private static Trime self;
 private View rootView;
 private boolean vip;
 private boolean talkman;

 public static Trime getService() {
  return self;
 }

 /*服务或输入法里弹出的对话框所用的窗口类型*/
 public static int getDialogType() {
  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
   ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
   : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
 }

 public View getRootView() {
  return rootView;
 }

 public void setVip(boolean vip) {
  this.vip = vip;
 }

 public void setTalkman(boolean talkman) {
  this.talkman = talkman;
 }

 public void invalidate() {
  if (rootView != null) rootView.invalidate();
 }

 @Override
 public void onCreate()
 {
  super.onCreate();
  self = this;
 }

 @Override
 public void onDestroy()
 {
  self = null;
  super.onDestroy();
 }

 /*键盘不在本项目中：输入视图只是一块占位*/
 @Override
 public View onCreateInputView()
 {
  rootView = new View(this);
  rootView.setBackgroundColor(Color.DKGRAY);
  // A third of the screen height: e.g. 2400 px gives a view at least 800 px tall.
  rootView.setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 3);
  return rootView;
 }

 @Override
 public void onStartInputView(EditorInfo info, boolean restarting)
 {
  super.onStartInputView(info, restarting);
  int[] location = new int[2];
  rootView.getLocationOnScreen(location);
  // Bounds in screen pixels: left and top come from getLocationOnScreen, and right and bottom add
  // the view's current width and height.
  InputMethodInterface.inputmethodShow(this, new Rect(location[0], location[1],
   location[0] + rootView.getWidth(), location[1] + rootView.getHeight()));
 }

 @Override
 public void onFinishInputView(boolean finishingInput)
 {
  super.onFinishInputView(finishingInput);
  InputMethodInterface.inputmethodHide(this);
 }
}
