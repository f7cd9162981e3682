/*
 * Runs a deployment in the background when the service is started, then reports the outcome in
 * dialogs. onStart stores the instance in service, shows the non-cancelable progress dialog and
 * then starts the task. runDeployTask depends on that order because it reuses progressDialog. The
 * task returns either the exception message from Function.deploy or the error lines that execCmd
 * filters from the log. An empty result gives a plain done dialog, any other result is shown as
 * text, and confirming either dialog ends the process.
 */
package com.belvebex.trime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.belvebex.trime.accessibility.R;

import java.io.DataInputStream;
import java.io.IOException;

public class DeployService extends Service
{
 private DeployService service;
 private ProgressDialog progressDialog;
 private IBinder windowToken;

 private void runDeployTask() {
  progressDialog.setMessage(service.getString(R.string.deploy_progress));
  progressDialog.show();
  Config.get(this);
  Rime.get(false);
  new AsyncTask<String, String, String>() {

   @Override
   protected String doInBackground(String[] p1) {
    try {
     // Clearing the log first leaves only lines written during this deployment for the later dump.
     Process clear = Runtime.getRuntime().exec("logcat logcat -c");
     clear.waitFor();
     clear.destroy();
    } catch (IOException | InterruptedException e) {
     e.printStackTrace();
    }
    try {
     Function.deploy();
    } catch (Exception e) {
     e.printStackTrace();
     return e.getMessage();
    }
    return execCmd("logcat -d -v long native:*");
   }

   @Override
   protected void onPostExecute(String result) {
    super.onPostExecute(result);
    progressDialog.dismiss();
    AlertDialog.Builder dialog;
    // A null exception message also counts as empty, so it gives the done dialog.
    if (TextUtils.isEmpty(result)) {
     dialog = new AlertDialog.Builder(service, Config.getDialogTheme())
      .setTitle(R.string.done)
      .setPositiveButton(service.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface p1, int p2) {
        if (service instanceof Service)
         System.exit(0);
       }
      });
    } else {
     dialog = new AlertDialog.Builder(service, Config.getDialogTheme())
      .setTitle("提示")
      .setMessage(result)
      .setPositiveButton(service.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface p1, int p2) {
        if (service instanceof Service)
         System.exit(0);
       }
      });
    }
    AlertDialog alertDialog = dialog.create();

    if (windowToken != null) {
     Window w = alertDialog.getWindow();
     WindowManager.LayoutParams lp = w.getAttributes();
     lp.token = windowToken;
     lp.type = Trime.getDialogType();
     w.setAttributes(lp);
     w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    alertDialog.show();
   }
  }.execute();
 }

 private void showProgressDialog() {
  progressDialog = new ProgressDialog(service);
  progressDialog.setMessage(service.getString(R.string.schemas_progress));
  progressDialog.setCancelable(false);
  // This button only hides the dialog; the task keeps running and its result dialog still appears
  // when it finishes.
  progressDialog.setButton("后台运行", new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface p1, int p2) {
     p1.dismiss();
    }
   });

  Window w = progressDialog.getWindow();
  WindowManager.LayoutParams lp = w.getAttributes();
  // A Service has no activity window, so the dialog needs the window type from Trime.getDialogType
  // to be shown at all.
  lp.type = Trime.getDialogType();
  w.setAttributes(lp);
  w.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

  progressDialog.show();
 }

 /**
  * Keeps only lines containing "E/" and, when the first "]" lies past index 1, drops everything up
  * to it, so "[ x E/t ] boom" becomes " boom". The trimmed result is empty when nothing matched,
  * which onPostExecute reads as success. On failure, whatever was collected is still returned.
  */
 public static String execCmd(String cmd) {
  StringBuilder sb = new StringBuilder();
  DataInputStream dis = null;
  try {
   Process process = Runtime.getRuntime().exec(cmd);
   dis = new DataInputStream(process.getInputStream());
   String line;
   while ((line = dis.readLine()) != null) {
    if (!line.contains("E/")) continue;
    int start = line.indexOf("]");

    if (start > 1) {
     line = line.substring(start + 1);
    }
    sb.append(line).append("\n");
   }
   process.destroy();
  } catch (Exception e) {
   e.printStackTrace();
  } finally {
   if (dis != null) {
    try {
     dis.close();
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  }
  return sb.toString().trim();
 }

 @Override
 public IBinder onBind(Intent p1)
 {
  return null;
 }

 @Override
 public void onStart(Intent intent, int startId)
 {
  super.onStart(intent, startId);
  // Set before showProgressDialog, which uses it as the dialog context.
  service = this;
  showProgressDialog();
  runDeployTask();
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // The default implementation forwards to onStart, where the work begins.
  return super.onStartCommand(intent, flags, startId);
 }

}
