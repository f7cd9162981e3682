/*
 * Tests the bridge between Trime and a screen reader. With a reader bound through
 * InputMethodInterface, Trime's view start and finish and the static InputMethodInterface calls
 * reach the reader in order. The answer to checkFeedback ends up in Trime's vip field, and
 * unbinding clears both vip and talkman. With no reader bound, the same calls go out as broadcasts
 * to the talkman package.
 */
package com.belvebex.trime;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import aidl.AbstractConnection;
import aidl.DefaultSocketListener;

@RunWith(RobolectricTestRunner.class)
public class TrimeTest {

    /** The screen reader's side, as the reader app would hand it in. */
    static class Reader extends DefaultSocketListener.Stub {
        /**
         * Every call is recorded as a string in arrival order, so one list comparison checks both
         * which calls came and their sequence.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * What checkFeedback answers; the test flips it to see the answer reach Trime.
         */
        boolean feedback;

        @Override public void addClipboard(String text) { calls.add("clipboard " + text); }
        @Override public boolean checkFeedback() { calls.add("checkFeedback"); return feedback; }
        @Override public void disabledTouch() { calls.add("disabledTouch"); }
        @Override public void enabledFeedback() { calls.add("enabledFeedback"); }
        @Override public void inputmethodHide() { calls.add("hide"); }
        @Override public void inputmethodShow(int l, int t, int r, int b) { calls.add("show " + l + " " + t + " " + r + " " + b); }
        @Override public void speak(String text) { calls.add("speak " + text); }
    }

    @Test
    public void inputMethodEventsReachTheBoundReaderUntilItUnbinds() throws Exception {
        ServiceController<Trime> ime = Robolectric.buildService(Trime.class).create();
        Trime trime = ime.get();
        // Creating the service makes it the one getService returns, which the static
        // InputMethodInterface helpers rely on.
        assertSame(trime, Trime.getService());
        View view = trime.onCreateInputView();
        // Laying the view out at 480 by 320 gives it the bounds that the show call later reports
        // as 0 0 480 320.
        view.layout(0, 0, 480, 320);
        ServiceController<InputMethodInterface> bridge = Robolectric.buildService(InputMethodInterface.class).create();
        Reader reader = new Reader();
        // Even an intent with no action gets the connection binder back here.
        AbstractConnection.Stub.asInterface(bridge.get().onBind(new Intent())).setListener(reader);

        // Starting the input view reaches the reader as a show with the view's bounds, and
        // finishing it reaches the reader as a hide.
        trime.onStartInputView(new EditorInfo(), false);
        trime.onFinishInputView(true);
        InputMethodInterface.speak(trime, "你好");
        InputMethodInterface.addClipboard(trime, "copied");
        InputMethodInterface.enabledFeedback(trime);
        InputMethodInterface.disabledTouch(trime);
        // the host shows the input view in a window; the reader's answer comes back on its thread
        Robolectric.setupActivity(Activity.class).setContentView(view);
        // The first check comes while reader.feedback is false. Idling the looper lets the answer
        // posted back to the main thread run, which leaves vip false.
        InputMethodInterface.checkFeedback(trime);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, ReflectionHelpers.getField(trime, "vip"));
        reader.feedback = true;
        // With feedback now true, the second check's answer sets vip to true once the looper is
        // idled.
        InputMethodInterface.checkFeedback(trime);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("show 0 0 480 320", "hide", "speak 你好", "clipboard copied", "enabledFeedback",
                "disabledTouch", "checkFeedback", "checkFeedback"), reader.calls);
        assertEquals(true, ReflectionHelpers.getField(trime, "vip"));
        // talkman is set first, so the assertions after unbind show that unbinding clears it.
        trime.setTalkman(true);
        bridge.unbind();
        assertEquals(false, ReflectionHelpers.getField(trime, "vip"));
        assertEquals(false, ReflectionHelpers.getField(trime, "talkman"));
        ime.destroy();
    }

    @Test
    public void withNoReaderTheEventsGoOutAsBroadcasts() {
        // No bridge is bound in this test, so no reader exists and every call becomes a broadcast.
        ServiceController<Trime> ime = Robolectric.buildService(Trime.class).create();
        InputMethodInterface.speak(ime.get(), "hi");
        InputMethodInterface.inputmethodShow(ime.get(), new Rect(1, 2, 3, 4));
        InputMethodInterface.checkFeedback(ime.get());

        // The broadcasts are listed in send order: speak, then show, then the feedback check.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.example.talkman.ACTION_TEXT_TO_SPEAK", sent.get(0).getAction());
        assertEquals("hi", sent.get(0).getStringExtra("com.example.talkman.EXTRA_TEXT_DATA"));
        assertEquals("com.example.talkman", sent.get(0).getPackage());
        // The show rectangle travels as a parcelable under the same extra key that carries spoken
        // text.
        assertEquals(new Rect(1, 2, 3, 4), sent.get(1).getParcelableExtra("com.example.talkman.EXTRA_TEXT_DATA"));
        assertEquals("com.example.talkman.ACTION_CHECK_FEEDBACK", sent.get(2).getAction());
        ime.destroy();
    }
}
