/*
 * Uploads one local file into a OneDrive folder under a given name, showing a horizontal
 * percentage dialog that cannot be cancelled. doInBackground calls saveFile. saveFile casts the
 * activity to OneDriveFileBrowserAct, passes the file to its oneDriveClient and turns an error
 * reported by the client callback into a RuntimeException. doInBackground catches that exception
 * and stores it as errorMessage. onPostExecute then shows errorMessage as a toast and calls the
 * ResultCallback2 with false, or calls it with true on success.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

import app.overwrite.OverwriteMode;

@Deprecated
public class SaveFileTask extends CommonTask<Void, Long, Boolean> {

    private Activity activity;
    private String remoteDir;
    private String filePath;
    private String remoteName;
    /**
     * Byte size supplied by the caller. It is the progress maximum, and a value of 0 or less skips
     * every percentage update.
     */
    private Long totalSize;
    private boolean cancelled;
    private String errorMessage;
    private ProgressDialog progressDialog;
    private ResultCallback2 callback;

    private AtomicBoolean cancelFlag;

    /** Uploads the local file filePath over remoteName in the folder remoteDir (its id). */
    public SaveFileTask(Activity activity, String remoteDir, String filePath, String remoteName, long size, ResultCallback2 callback) {
        this.activity = activity;
        this.remoteDir = remoteDir;
        this.filePath = filePath;
        this.remoteName = remoteName;
        this.totalSize = size;
        this.callback = callback;
        this.cancelFlag = new AtomicBoolean(false);
        // Created and shown in the constructor, so the task must be constructed on the UI thread.
        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.ftp_upload_confirm));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void showToast(String msg) {
        ToastUtil.show(this.activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            this.errorMessage = "";
            if (cancelled) {
                return Boolean.FALSE;
            }

            // The upload reports no intermediate progress, so the bar goes from 0% straight to
            // 100% once saveFile returns.
            this.publishProgress(0L, this.totalSize);

            saveFile(new File(filePath), remoteDir, remoteName, true);

            if (0 < this.totalSize) {
                this.publishProgress(this.totalSize, this.totalSize);
            }
            if (cancelled) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            LogUtil.e(e);
            this.errorMessage = e.getMessage();
            // An exception with a null or empty message falls back to the generic save failure
            // text.
            if (!this.cancelled && TextUtils.isEmpty(errorMessage)) {
                this.errorMessage = this.activity.getString(R.string.ftp_failed_to_save);
            }
        }
        return Boolean.FALSE;
    }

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
            // A failed run keeps the local file at filePath, the edited copy being uploaded.
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (0 < this.totalSize) {
            // Rounds to the nearest percent: 2048 of 4096 bytes gives 2048*100/4096 + 0.5 = 50.5,
            // which is cast to 50.
            int progress = (int) ((double) values[0] * 100 / (double) values[1] + 0.5);
            progressDialog.setProgress(progress);
        }
    }

    public boolean saveFile(File localFile,
                            String remoteDir,
                            String remoteName,
                            boolean overwrite) {
        cancelFlag.set(true);

        OverwriteMode mode = OverwriteMode.Overwrite;
        // the client runs the upload on this thread (by path, which replaces the file) and reports before returning
        final Throwable[] failure = new Throwable[1];
        ((OneDriveFileBrowserAct) activity).oneDriveClient.uploadFile(remoteDir, localFile, remoteName, new onedrive.ResultCallback() {
            public void onSuccess(Object result) {
            }

            public void onError(Throwable t) {
                // A one-slot array lets the anonymous callback hand the error back out to the
                // enclosing method.
                failure[0] = t;
            }
        });
        // Rethrows with the client's message and the original cause so doInBackground can show the
        // message; when no error was reported, the method returns true.
        if (failure[0] != null) throw new RuntimeException(failure[0].getMessage(), failure[0]);
        return true;
    }
}
