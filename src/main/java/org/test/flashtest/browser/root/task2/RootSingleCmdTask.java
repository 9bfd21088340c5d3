/*
 * Runs one shell command on a worker while a horizontal progress dialog with a cancel button is
 * shown, then hands the success flag and the command's captured output to the callback. The bar
 * moves from 0 to 100 percent around the single exec call. Cancelling records a cancel message and
 * dismisses the dialog, and a cancel noticed after the command finishes turns the result into
 * false.
 */
package org.test.flashtest.browser.root.task2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import shell.RootShellManager;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.BiCallback;

/**
 * function to execute a single command and display progressDialog meanwhile
 */
@SuppressWarnings("rawtypes")
public class RootSingleCmdTask extends CommonTask<Void, Long, Boolean> {

    private final String tag = "RootSingleCmdTask";

    private Activity activity;
    private String command;

    private int shellId;
    /**
     * One unit of progress, so the two publishes map to 0% and 100%.
     */
    private int progressMax;
    private boolean cancelled = false;
    private String errorMessage;

    private BiCallback callback;
    /**
     * Text printed by the command, passed to the callback on both success and failure; it stays
     * empty if exec threw.
     */
    private String output;

    private final ProgressDialog progressDialog;

    /**
     * Builds and shows the dialog at once, so the task must be constructed on the UI thread. The
     * dialog cannot be dismissed except through its cancel button.
     */
    public RootSingleCmdTask(Activity activity, String text, String command, BiCallback callback) {
        this.activity = activity;
        this.command = command;
        this.callback = callback;
        shellId = 0;
        progressMax = 1;
        output = "";
        //show progress dialog
        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(text);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);

        progressDialog.show();
    }

    /**
     * cancel execution
     */
    private void cancelTask() {
        // The cancel message is set on every press, while the flag, the task cancel and the
        // dismiss happen only once.
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Runs the command in the root shell and keeps its output.
     */
    private boolean execCommand(String order) {
        boolean result = false;
        try {
            final StringBuilder sb = new StringBuilder();
            // Runs on shell id 0 with timeout 0, and the whole output is kept in output for the
            // callback.
            result = RootShellManager.getInstance().exec(shellId, new String[]{order}, sb, 0);
            output = sb.toString();
            LogUtil.d(tag, command + "--> " + output);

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
     * execute command here and also count progress in publish progress
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean result = false;

        try {

            errorMessage = "";
            if (cancelled) {
                return false;
            }

            if (!cancelled) {
                // Publishes 0 of 1 before the command and 1 of 1 after it.
                publishProgress(0L, (long) progressMax);
                result = execCommand(command);
                if (!result) {
                    return false;
                }
                publishProgress(1L, (long) progressMax);
            }

            // A cancel pressed while the command ran still yields false, even though the command
            // completed.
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
     * On failure a non-empty errorMessage, such as the cancel text, is toasted before the callback
     * receives false along with whatever output was captured.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (result) {
            if (callback != null) {
                callback.onResult(true, output);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) {
                callback.onResult(false, output);
            }
        }
    }

    /** update progress dialog with percentage
     * @params:values
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        // Rounded to the nearest percent; with progressMax at 1, only 0 and 100 can occur, so no
        // cap is needed.
        int progress = (int) (100.0D * values[0] / values[1] + 0.5);
        progressDialog.setProgress(progress);
    }
}
