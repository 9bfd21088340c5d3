/*
 * Copies one file to a target path in a background task while a cancellable wait dialog is shown,
 * then passes the copy to the ChoiceListener. onPreExecute builds the dialog, and both its Cancel
 * button and a back-key cancel call stopTask. doInBackground skips the copy if the task is already
 * stopped. onPostExecute dismisses the dialog and delivers the file only when no stop happened.
 * The stopped flag is shared by the UI callbacks and the background check, and the first of
 * stopTask or onPostExecute to run sets it.
 */
package org.sellatec.app.task;

import listener.ChoiceListener;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

public class SendAppTask extends CommonTask<Void, Void, File> {
    private Context context;
    private File sourceFile;
    private File targetFile;
    private ChoiceListener callback;
    private ProgressDialog progressDialog;
    private boolean stopped = false;

    public SendAppTask(Context context, File source, File target, ChoiceListener callback) {
        this.context = context;
        this.sourceFile = source;
        this.targetFile = target;
        this.callback = callback;
    }

    /**
     * True after stopTask has run or after the task was cancelled by any other route.
     */
    private boolean isStopped() {
        return stopped || isCancelled();
    }

    /**
     * Streams the source into the target in 4 KB reads through 32 KB buffers and returns false if
     * opening, reading or writing throws. Closing the output flushes its buffer, so a failed
     * output close also returns false. A failed input close is only logged, because the data was
     * already read.
     */
    private boolean copyFile(File sourceFile, File targetFile) {
        boolean ret = true;

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(sourceFile), 32768);
            out = new BufferedOutputStream(new FileOutputStream(targetFile), 32768);
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

        } catch (Exception e) {
            ret = false;
            LogUtil.e(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    ret = false;
                    LogUtil.e(e);
                }
            }
        }
        return ret;
    }

    @Override
    protected File doInBackground(Void... params) {
        // Stops are checked only here, so a copy that has started runs to its end.
        if (isStopped()) return null;
        if (copyFile(sourceFile, targetFile))
            return targetFile;
        else
            return null;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // After stopTask the dialog is already gone and the result is dropped, so the listener
        // never gets a file the user cancelled; the exists() check also skips a failed copy that
        // returned null.
        if (!stopped) {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (file != null && file.exists()) {
                callback.onChoice(file);
            }
        }
        // Marking the task stopped afterwards turns a later stopTask into a no-op, so it neither
        // dismisses again nor cancels a finished task.
        stopped = true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialogX.show(context, "", context.getString(R.string.msg_wait_a_moment));
        progressDialog.setCanceledOnTouchOutside(false);
        // Touching outside the dialog is ignored, but the back key still cancels it, which reaches
        // stopTask through the cancel listener.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopTask();
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopTask();
            }
        });
    }

    /**
     * The stopped check makes repeated calls from the button and the cancel listener harmless.
     * cancel(false) does not interrupt a copy in progress, but its result is not delivered.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            if (progressDialog != null)
                progressDialog.dismiss();
            cancel(false);
        }
    }
}
