package com.belvebex.trime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.androlua.LuaActivity;
import com.androlua.LuaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest {

    private static void open(String link) {
        // Only create() is run, since RunActivity acts on the link during onCreate. Its result is
        // then read from started intents, toasts or the service.
        Robolectric.buildActivity(RunActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
    }

    /**
     * Creates parent folders first. The path may hold "..", which lets a test place a file outside
     * the named folder.
     */
    private static void write(String folder, String path, String lua) throws Exception {
        File file = new File(LuaApplication.getInstance().getLuaExtDir(folder), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), lua.getBytes());
    }

    @Test
    public void toolLinkRunsTheToolWithTheQuery() throws Exception {
        write("tools", "title/main.lua", "local q = ...\nactivity:setTitle(q:get('t'))");
        open("rime://tool/title?t=hello");

        // RunActivity does not run the tool itself but starts an intent, which is built into a
        // LuaActivity here so that main.lua runs and sets the title from t=hello.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LuaActivity tool = Robolectric.buildActivity(LuaActivity.class, started).create().get();
        assertEquals("hello", tool.getTitle().toString());
    }

    @Test
    public void scriptLinkRunsInTheRunningInputMethod() throws Exception {
        write("script", "label.lua", "service:getRootView():setContentDescription((...):get('text'))");
        open("rime://script/label.lua?text=hi");
        // No Trime service exists yet, so the script link cannot run and only the toast is shown.
        assertEquals("请先启用中文输入法", ShadowToast.getTextOfLatestToast());

        // Once Trime is created with its input view, the same link runs label.lua against it. The
        // script sets the root view's content description from text=hi.
        ServiceController<Trime> ime = Robolectric.buildService(Trime.class).create();
        ime.get().onCreateInputView();
        open("rime://script/label.lua?text=hi");
        assertEquals("hi", ime.get().getRootView().getContentDescription().toString());
        ime.destroy();
    }

    @Test
    public void missingOrOutsideFilesShowTheToast() throws Exception {
        // The file lands beside the tools folder, not inside it, so the ".." links below would
        // find it if they were followed.
        write("tools", "../outside.lua", "activity:setTitle('no')");
        // A running service lets the script link get past the no-input-method toast and reach the
        // file check.
        ServiceController<Trime> ime = Robolectric.buildService(Trime.class).create();
        for (String link : new String[]{"rime://tool/none", "rime://tool/../outside.lua", "rime://script/../tools/../outside.lua"}) {
            // Clearing the toasts makes each link's toast be checked on its own, not one left over
            // from the previous link.
            ShadowToast.reset();
            open(link);
            assertEquals(link, "文件不存在", ShadowToast.getTextOfLatestToast());
        }
        ime.destroy();
    }
}
