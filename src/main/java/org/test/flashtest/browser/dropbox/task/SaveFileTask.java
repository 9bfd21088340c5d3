/*
 * Uploads a local file to a Dropbox path, replacing any file already there, under a horizontal
 * progress dialog with a Cancel button. doInBackground calls uploadFile, which starts an upload,
 * streams the file into the uploader's output stream with throttled progress, then finishes and
 * closes the uploader. Failures come back as exceptions whose message becomes errorMessage.
 * cancelTask aborts the uploader held in a field, and if a write then fails while canceled is set,
 * uploadFile returns quietly.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class SaveFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = SaveFileTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    private Activity activity;

    private ResultCallback2 callback;

    private boolean canceled;
    private String errorMessage;

    private DbxClientV2 client;

    private String remotePath;
    /**
     * Size given by the caller; it only gates progress updates and the final 100% publish, while
     * the in-loop percentages use the local file's length.
     */
    private Long size;
    private String localPath;

    /**
     * Kept in a field so cancelTask, running from the dialog button, can abort an upload in
     * progress; it is null until uploadFile starts one.
     */
    private UploadUploader uploader;

    public SaveFileTask(Activity activity, DbxClientV2 client, String remotePath, String localPath, long size, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.size = size;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.ftp_upload_confirm));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        // The abort runs on every press, before the canceled guard, so it happens even if the flag
        // was already set.
        if (uploader != null)
            uploader.abort();
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (size > 0) {
            // Sent bytes over total, rounded: 3,145,728 of 12,582,912 bytes gives (int)(25.0 +
            // 0.5) = 25.
            int per = (int) (100.0 * values[0] / values[1] + 0.5);
            progressDialog.setProgress(per);
        }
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
            callback.run(false);
        }
    }

    private void uploadFile(String remotePath, String localPath) throws DbxException, FileNotFoundException {
        File inFile = new File(localPath);
        OutputStream os;
        InputStream input;
        try {
            // OVERWRITE replaces a file already at remotePath instead of failing or renaming.
            uploader = client.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .start();
            os = uploader.getOutputStream();
            input = new FileInputStream(inFile);
            byte[] buf = new byte[1024 * 10];
            int n;
            long lastTime = 0;
            long offset = 0;
            // Shadows the size field, so progress inside the loop uses the real file length.
            long size = inFile.length();
            IOException writeError = null;
            try {
                while ((n = input.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    offset += n;
                    // report progress at most every 100 ms
                    if (System.currentTimeMillis() - lastTime < 100)
                        continue;
                    // lastTime starts at 0, so the first chunk is always reported.
                    lastTime = System.currentTimeMillis();
                    publishProgress(offset, size);
                }
                // The output stream is closed only on the success path; after a write error the
                // uploader is closed instead.
                os.close();
            } catch (IOException e) {
                LogUtil.e(e);
                writeError = e;
            }
            try {
                input.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // A failed write closes the uploader without finishing it. If the user canceled, the
            // method returns normally and doInBackground's canceled check turns that into a
            // failure; otherwise the error is rethrown as a NetworkIOException.
            if (writeError != null) {
                uploader.close();
                if (canceled)
                    return;
                throw new NetworkIOException(writeError);
            }
            try {
                // finish completes the upload, and close runs even if finish throws.
                uploader.finish();
            } finally {
                uploader.close();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            // Rethrowing keeps the declared checked types, so doInBackground's DbxException branch
            // still catches Dropbox errors.
            throw e;
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (canceled)
                return false;

            // The first publish uses the size field for both values, which gives 0%.
            publishProgress(0L, size);
            uploadFile(remotePath, localPath);
            // Brings the bar to 100% when the caller gave a positive size.
            if (size > 0)
                publishProgress(size, size);

            if (canceled)
                return false;

            return true;
        } catch (DbxException ex) {
            LogUtil.e(ex);
            errorMessage = ex.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }

        // Outside a cancel, an exception with no message still yields the generic save-failure
        // text.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.ftp_failed_to_save);
        }

        return false;
    }
}
