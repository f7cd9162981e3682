package com.belvebex.trime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.androlua.LuaActivity;
import com.androlua.LuaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import aidl.AbstractConnection;
import aidl.DefaultSocketListener;

/**
 * Starts the app with Robolectric as the host, doing the host's part and no more, and prints what
 * comes back. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** The screen reader: it binds InputMethodInterface and prints what reaches it. */
    static class Reader extends DefaultSocketListener.Stub {
        /**
         * Each callback only prints its name and arguments; checkFeedback always answers false.
         */
        @Override public void addClipboard(String text) { System.out.println("reader: addClipboard " + text); }
        @Override public boolean checkFeedback() { System.out.println("reader: checkFeedback -> false"); return false; }
        @Override public void disabledTouch() { System.out.println("reader: disabledTouch"); }
        @Override public void enabledFeedback() { System.out.println("reader: enabledFeedback"); }
        @Override public void inputmethodHide() { System.out.println("reader: inputmethodHide"); }
        @Override public void inputmethodShow(int l, int t, int r, int b) { System.out.println("reader: inputmethodShow " + l + " " + t + " " + r + " " + b); }
        @Override public void speak(String text) { System.out.println("reader: speak " + text); }
    }

    @Test
    public void start() throws Exception {
        // Runs AsyncTask work inline, so the deploy is finished before the alert is read below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File userDir = Config.get(RuntimeEnvironment.getApplication()).getUserDataDir();
        Files.write(new File(userDir, "default.yaml").toPath(), "schema_list:\n  - schema: luna_pinyin\n".getBytes());
        // With the inline executor the whole deploy runs within startCommand, so the latest alert
        // already holds its result.
        Robolectric.buildService(DeployService.class).create().startCommand(0, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DeployService: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage()
                + ", build/ holds " + Arrays.toString(new File(userDir, "build").list()));

        // onBind returns the connection binder, asInterface wraps it, and setListener hands in the
        // reader. Later InputMethodInterface calls then reach Reader instead of going out as
        // broadcasts, as they do in TrimeTest when no reader is bound.
        AbstractConnection.Stub.asInterface(Robolectric.buildService(InputMethodInterface.class).create().get()
                .onBind(new Intent("aidl.AbstractConnection"))).setListener(new Reader());

        Trime trime = Robolectric.buildService(Trime.class).create().get();
        View input = trime.onCreateInputView();
        // The view is placed in an activity's window and the main looper is idled, so pending
        // layout and posted work run before input starts.
        Robolectric.setupActivity(Activity.class).setContentView(input);
        shadowOf(Looper.getMainLooper()).idle();
        trime.onStartInputView(new EditorInfo(), false);
        // The static helper takes the running service; with the reader bound, this prints a
        // "reader: speak" line.
        InputMethodInterface.speak(trime, "你好");
        trime.onFinishInputView(true);

        // The tool is tools/hello/main.lua under the Lua extension folder. Its script takes the
        // query object as its first argument and sets the activity title from the name parameter.
        File tool = new File(LuaApplication.getInstance().getLuaExtDir("tools"), "hello/main.lua");
        tool.getParentFile().mkdirs();
        Files.write(tool.toPath(), "local q = ...\nactivity:setTitle('hello, ' .. q:get('name'))".getBytes());
        // The first link names the tool written above and should start a LuaActivity titled
        // "hello, rime". The second has no file, so only a toast is expected.
        for (String link : new String[]{"rime://tool/hello?name=rime", "rime://tool/missing"}) {
            Robolectric.buildActivity(RunActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
            // getNextStartedActivity returns null when RunActivity started nothing, which is how
            // the two outcomes are told apart.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println(link + ": " + (started == null ? "toast " + ShadowToast.getTextOfLatestToast()
                    : "LuaActivity title " + Robolectric.buildActivity(LuaActivity.class, started).create().get().getTitle()));
        }
    }
}
