/*
 * Checks the deploy service under Robolectric. YAML files written into the user data folder are
 * copied into its build folder, and then the progress dialog is closed and an alert titled with
 * the done string appears. A second run, whose copy cannot succeed for one file, shows an alert
 * whose message names that file.
 */
package com.belvebex.trime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.belvebex.trime.accessibility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeployServiceTest {

    @Test
    public void deploysTheUserFolderThenShowsDoneOrTheFailure() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so the deploy finishes inside
        // startCommand and the dialogs can be checked right after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dir = Config.get(RuntimeEnvironment.getApplication()).getUserDataDir();
        Files.write(new File(dir, "default.yaml").toPath(), "a: 1".getBytes());
        Files.write(new File(dir, "luna.schema.yaml").toPath(), "b: 2".getBytes());

        Robolectric.buildService(DeployService.class).create().startCommand(0, 1);

        // The first dialog shown in this test is the progress dialog, and it must already be
        // dismissed once the copy is done.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.done), shadowOf(done).getTitle());
        // The copied file keeps its content byte for byte, so "b: 2" comes back unchanged from
        // build/luna.schema.yaml.
        assertEquals("b: 2", new String(Files.readAllBytes(new File(dir, "build/luna.schema.yaml").toPath())));
        assertTrue(new File(dir, "build/default.yaml").exists());

        // build/bad.yaml is a folder that is not empty, so bad.yaml cannot be copied over it
        Files.write(new File(dir, "bad.yaml").toPath(), "c: 3".getBytes());
        new File(dir, "build/bad.yaml/keep").mkdirs();
        // The second start repeats the whole deploy, so the latest alert now comes from this run
        // and its message is searched for the failing file name.
        Robolectric.buildService(DeployService.class).create().startCommand(0, 2);

        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("bad.yaml"));
    }
}
