/*
 * Runs a list of shell commands through RootShellManager on a worker, with a horizontal progress
 * dialog built and shown in the constructor. Each command's output is toasted on the UI thread,
 * and the loop ends at the first command whose exec returns false. onPostExecute then dismisses
 * the dialog and passes the overall result to the callback.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import shell.RootShellManager;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

/**
 * Runs a list of commands in the root shell one after another.
 */
@SuppressWarnings("rawtypes")
public class RootCmdTask extends CommonTask<Void, Long, Boolean> {

    private Activity activity;

    private String[] commands;
    private int commandCount;

    private boolean cancelled = false;
    private String errorMessage;

    private ResultCallback2 callback;
    /**
     * Never assigned here, so every command runs on shell id 0.
     */
    private int shellId;
    private ProgressDialog progressDialog;

    /**
     * Shows the dialog at once, so the task must be constructed on the UI thread; the dialog has
     * no cancel button of its own.
     */
    public RootCmdTask(Activity activity, String text, String[] commands, ResultCallback2 callback) {
        this.activity = activity;
        this.commands = commands;
        this.commandCount = commands.length;
        this.callback = callback;
        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(text);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    /**process exec command
     *
     * @param order
     * @return
     */
    private boolean execCommand(String order) {
        boolean result = false;
        try {
            final StringBuilder sb = new StringBuilder();
            // Every command runs with timeout 0, and any non-empty output is toasted.
            result = RootShellManager.getInstance().exec(shellId, new String[]{order}, sb, 0);
            if (sb.length() > 0) {
                showMessage(sb.toString());
            }

            LogUtil.d("RootCmdTask", order + "--> " + sb.toString());

            return result;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        return false;
    }

    /**
     * toast a message
     * @param msg
     */
    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    /**
     * show message with text and type
     * @param msg
     */
    private void showMessage(String msg) {
        if (this.activity.isFinishing())
            return;

        final String message = msg;
        // Posted to the UI thread because execCommand runs on the worker; the finishing check is
        // repeated there.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing())
                    return;
                ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**run
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean result = false;

        try {

            errorMessage = "";
            if (cancelled) {
                return false;
            }

            // Progress is published before and after each command, so with three commands the bar
            // reads 0, 33, 33, 67, 67 and 100. An empty array skips the loop and returns true.
            for (int i = 0; i < commandCount; i++) {
                if (cancelled)
                    break;

                publishProgress((long) i, (long) commandCount);

                result = execCommand(commands[i]);
                // The first failure ends the run, and later commands are not executed.
                if (!result) {
                    return false;
                }

                publishProgress((long) (i + 1), (long) commandCount);
            }

            if (cancelled) {
                return false;
            }
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }

        return false;
    }

    /**
     * A recorded exception message is toasted before the callback receives false.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (result) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    /** to update progress in progress_dialog
     *  @param:values
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        // Rounded to the nearest percent and capped at 100.
        int progress = (int) (100.0D * values[0] / values[1] + 0.5);
        if (progress > 100) {
            progress = 100;
        }
        progressDialog.setProgress(progress);
    }

}
