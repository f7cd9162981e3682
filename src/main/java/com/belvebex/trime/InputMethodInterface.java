/*
 * Relays input method events to a screen reader, either through a listener handed over via the
 * bound AIDL binder or, failing that, by broadcasting intents. The listener lives in a static
 * field shared by all the static helpers: setListener fills it when a client binds, and onUnbind
 * clears it and resets the Trime flags. Each helper reads the field once into a local and calls
 * the listener. It falls back to a broadcast when the field is null or the call throws.
 */
package com.belvebex.trime;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;

import aidl.AbstractConnection;
import aidl.DefaultSocketListener;

/*通过绑定的监听器或广播把输入法事件转发给读屏程序*/
public class InputMethodInterface extends Service {

	/**
	 * Null whenever no client is bound; it is written from binder threads and read from the input
	 * method.
	 */
	private static DefaultSocketListener listener;

	/*文字只广播给读屏程序*/
	private static final String TALKMAN = "com.example.talkman";

	private final IBinder binder = new AbstractConnection.Stub() {

		@Override
		public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {

		}

		@Override
		public void setListener(DefaultSocketListener listener_) {
			listener = listener_;
			Log.w("InputMethodInterface", "setListener: " + listener_);
		}
	};

	public static void addClipboard(Trime f, String s) {
		// Copying into current keeps a concurrent onUnbind from nulling the field between the
		// check and the call.
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				current.addClipboard(s);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only this broadcast and the one in speak are limited to the TALKMAN package; the others
		// go to any receiver.
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_ADD_CLIPBOARD").setPackage(TALKMAN).putExtra("com.example.talkman.EXTRA_TEXT_DATA", s));
	}

	public static void checkFeedback(final Trime f) {
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				final boolean ret = current.checkFeedback();
				// The answer from the listener is posted to the root view so setVip runs on the UI
				// thread.
				f.getRootView().post(new Runnable(){
					@Override
					public void run() {
						f.setVip(ret);
					}
				});
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_CHECK_FEEDBACK"));
	}

	public static void disabledTouch(Trime f) {
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				current.disabledTouch();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_DISENABLED_TOUCH"));
	}

	public static void enabledFeedback(Trime f) {
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				current.enabledFeedback();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_ENABLED_FEEDBACK"));
	}

	public static void inputmethodHide(Trime f) {
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				current.inputmethodHide();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_INPUTMETHOD_HIDE"));
	}

	public static void inputmethodShow(Trime f, Rect rect) {
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				current.inputmethodShow(rect.left, rect.top, rect.right, rect.bottom);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Here the whole Rect travels as a parcelable extra instead of four numbers; rect must be
		// non-null on both paths.
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_INPUTMETHOD_SHOW").putExtra("com.example.talkman.EXTRA_TEXT_DATA", rect));
	}

	public static void speak(Trime f, String s) {
		Log.w("InputMethodInterface", "speak: " + listener);
		DefaultSocketListener current = listener;
		if (current != null) {
			try {
				current.speak(s);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		f.sendBroadcast(new Intent("com.example.talkman.ACTION_TEXT_TO_SPEAK").setPackage(TALKMAN).putExtra("com.example.talkman.EXTRA_TEXT_DATA", s));
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.w("InputMethodInterface", "onBind: 服务已链接 " + intent);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Clearing the listener sends later helper calls to the broadcast path.
		listener = null;
		Trime f = Trime.getService();
		if (f != null) {
			f.setVip(false);
			f.setTalkman(false);
			f.invalidate();
		}
        return super.onUnbind(intent);
	}
}
