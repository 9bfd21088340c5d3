/*
 * Uploads a local file's bytes as the new content of an existing Google Drive file while a
 * horizontal progress dialog is shown, and reports the outcome through a ResultCallback2.
 * doInBackground passes localPath and fileId to uploadFile. uploadFile picks a MIME type from the
 * file extension, fetches the Drive file's metadata and sends a chunked media update whose
 * progress listener publishes percentages. The dialog's cancel button runs cancelSave, which
 * closes the upload's input stream and sets the canceled flag that isStopped and doInBackground
 * check. doInBackground succeeds only when uploadFile returns without throwing; onPostExecute then
 * calls back true, or toasts the message and calls back false.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

public class SaveFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "SaveFileTask";
    private ResultCallback2 callback;
    private boolean canceled;
    private Activity activity;
    private Drive drive;
    private String fileId;
    private String localPath;
    /**
     * The caller's size is the total in the first and last progress pairs, and the bar updates
     * only while it is above zero.
     */
    private Long fileSize;
    private String message;

    /**
     * Sampled once in the constructor and used only to choose the upload chunk size.
     */
    private boolean wifiEnabled;
    /**
     * Set by uploadFile and cleared by cancelSave once its stream is closed.
     */
    private InputStreamContent content;
    private final ProgressDialog progressDialog;


    public SaveFileTask(Activity activity, Drive drive, String fileId, String localPath, long fileSize, ResultCallback2 callback) {
        this.activity = activity;
        this.drive = drive;
        this.fileId = fileId;
        this.localPath = localPath;
        this.fileSize = fileSize;
        this.callback = callback;

        wifiEnabled = NetworkChecker.getInstance().isWifiEnabled(this.activity);

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.ftp_upload_confirm));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelSave();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Covers both the button's flag and the task's own cancelled state, so the progress listener
     * stops publishing after either one.
     */
    private boolean isStopped() {
        return canceled || isCancelled();
    }

    private void cancelSave() {
        message = activity.getString(R.string.canceled2);

        // If uploadFile has not created content yet, nothing is closed here, and only the canceled
        // flag makes doInBackground return false afterwards.
        if (content != null) {
            try {
                content.getInputStream().close();
                content = null;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        // Wakes any thread waiting on this task's monitor.
        synchronized (this) {
            this.notifyAll();
        }
        if (!canceled) {
            canceled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            message = "";

            if (canceled) {
                return false;
            }
            //publish progress
            publishProgress(0L, fileSize);

            //upload the file
            File remoteFile = new File(localPath);
            // A failed upload reaches this method as an exception, which the catch below turns
            // into false with a message.
            uploadFile(remoteFile, fileId);

            //complete publishing progress
            if (fileSize > 0) {
                publishProgress(fileSize, fileSize);
            }

            //유저에 의한 취소확인
            if (canceled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            message = e.getMessage();
            // A null or empty exception message falls back to the save-failure text unless the
            // user cancelled.
            if (!canceled && (message == null || message.isEmpty())) {
                message = activity.getString(R.string.ftp_failed_to_save);
            }
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (fileSize > 0) {
            // The listener sends pairs of (percent, 100): a progress fraction of 0.427 is
            // published as 42, and 100.0 * 42 / 100 + 0.5 truncates to 42.
            final double progress = fileSize > 0 ? 100.0 * values[0] / values[1] : 0;
            int progressInt = (int) (progress + 0.5);
            progressDialog.setProgress(progressInt);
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
            if (!TextUtils.isEmpty(message)) {
                showToast(message);
            }
            // On failure or cancel the file at localPath, the edited copy being uploaded, is kept.
            callback.run(false);
        }
    }

    public boolean uploadFile(File localFile, String fileId) throws IOException {
        String mimeType = "";
        // The extension is taken after the last dot of the lower-cased name, so "Photo.JPG" gives
        // "jpg"; a name with no dot, or one ending in a dot, falls back to
        // application/octet-stream.
        String fileName = localFile.getName().toLowerCase();
        int pos = fileName.lastIndexOf('.');
        if (pos >= 0 && pos < (fileName.length() - 1)) {
            String ext = fileName.substring(pos + 1);
            mimeType = MIMETypeMap.getMimeType(ext);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }

        // The current metadata is fetched and passed as the update's metadata body along with the
        // new content.
        com.google.api.services.drive.model.File fileInfo = drive.files().get(fileId).execute();

        // The upload reads this one stream, so closing it in cancelSave ends the upload.
        content = new InputStreamContent(mimeType, new FileInputStream(localFile)).setLength(localFile.length());
        AbstractGoogleClientRequest updateRequest = drive.files().update(fileId, fileInfo, content);
        MediaHttpUploader mediaHttpUploader = updateRequest.getMediaHttpUploader();
        mediaHttpUploader.setProgressListener(new MediaHttpUploaderProgressListener() {

            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                // After a cancel the listener publishes nothing, even though the uploader may
                // still report states.
                if (!isStopped()) {
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            break;
                        case INITIATION_COMPLETE:
                            break;
                        case MEDIA_IN_PROGRESS:
                            // getProgress() is a fraction between 0 and 1
                            publishProgress((long) (uploader.getProgress() * 100), 100L, 0L, 0L);
                            break;
                        case MEDIA_COMPLETE:
                            // The completed state reports (100, 100), which shows as a full bar.
                            publishProgress((long) 100, 100L, 0L, 0L);
                            break;
                        case NOT_STARTED:
                            break;
                    }
                }
            }
        });

        // 512 KB chunks are used on Wi-Fi and 256 KB otherwise; both are multiples of the 256 KB
        // unit that MediaHttpUploader requires for chunk sizes.
        int chunkSize = (wifiEnabled) ? 1024 * 512 : 1024 * 256;
        mediaHttpUploader.setChunkSize(chunkSize);
        // execute blocks for the whole chunked upload, and a non-null reply counts as success.
        com.google.api.services.drive.model.File resultFileInfo = (com.google.api.services.drive.model.File) updateRequest.execute();
        if (resultFileInfo != null) {
            return true;
        }
        return false;
    }


}
