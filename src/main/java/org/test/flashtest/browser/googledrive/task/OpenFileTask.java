/*
 * Downloads one Google Drive file's content to a local path while a horizontal progress dialog is
 * shown, and reports the outcome through a ResultCallback2. The constructor shows the dialog.
 * doInBackground then calls downloadFile, which first fetches the file's size and then copies the
 * media stream into the local file, publishing the running byte count that onProgressUpdate turns
 * into a percentage. The dialog's cancel button runs cancelOpen, which sets the canceled flag and
 * closes both streams under the task's lock, the same lock downloadFile's cleanup takes.
 * onPostExecute calls back true on success; otherwise it toasts the message, deletes the local
 * file and calls back false.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

public class OpenFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "OpenFileTask";
    private ResultCallback2 callback;
    /**
     * Set only by cancelOpen; the copy loop, doInBackground and onPostExecute read it to turn a
     * finished or failed download into a cancel.
     */
    private boolean canceled;
    private Activity activity;
    private Drive drive;
    private String fileId;
    private String localPath;
    /**
     * Starts as the caller's size and is replaced by the size Drive reports; onProgressUpdate
     * shows nothing while it is not above zero.
     */
    private Long fileSize;
    /**
     * Text toasted on failure: the cancel notice, an exception's message, or the generic
     * open-failure string.
     */
    private String message;

    /**
     * Both streams are shared between the worker and cancelOpen, and each side closes and nulls
     * them under the task's lock.
     */
    private FileOutputStream outputStream;
    private InputStream inputStream;
    private final ProgressDialog progressDialog;


    public OpenFileTask(Activity activity, Drive drive, String fileId, String localPath, long fileSize, ResultCallback2 callback) {
        this.activity = activity;
        this.drive = drive;
        this.fileId = fileId;
        this.localPath = localPath;
        this.fileSize = fileSize;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelOpen();
            }
        });
        // The back key cannot dismiss the dialog, so the cancel button and its cancelOpen path are
        // the way to stop the download.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelOpen() {
        message = activity.getString(R.string.canceled2);

        if (!canceled) {
            canceled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }

        // Closing the streams makes a read blocked in downloadFile's loop return or throw, so the
        // worker leaves the loop without waiting for more data; the lock keeps this from
        // interleaving with the close in downloadFile's finally block.
        synchronized (OpenFileTask.this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

    }

    private boolean downloadFile(String fileId, String localPath) {
        boolean result = false;

        try {
            File file = new File(localPath);
            outputStream = new FileOutputStream(file);

            // Only id and size are requested; the reported size becomes the denominator of the
            // progress percentage.
            com.google.api.services.drive.model.File fileInfo = drive.files().get(this.fileId)
                    .setFields("id, size")
                    .execute();
            fileSize = fileInfo.getSize();

            // The stream is also kept in the field so that cancelOpen can close it from the
            // dialog's click handler.
            InputStream stream = inputStream = drive.files().get(this.fileId).executeMediaAsInputStream();

            // A 10 KB buffer is used when readAailableRam reports more than 50, otherwise a 4 KB
            // one.
            int bufLen = (DeviceUtil.readAailableRam(activity) > 50) ? 1024 * 10 : 1024 * 4;
            byte[] buf = new byte[bufLen];
            long tot = 0;
            int delta = 0;
            // The loop ends when read returns 0 or -1; with fileSize 2,000 and 500 bytes copied so
            // far, the published count shows as 25 percent.
            while ((delta = stream.read(buf)) > 0) {
                if (canceled) {
                    break;
                }
                outputStream.write(buf, 0, delta);
                tot += delta;
                publishProgress(tot);
            }
            // A cancel seen inside or after the loop leaves result false even if every byte was
            // written.
            if (!canceled) {
                result = true;
            }
            stream.close();
        } catch (Exception e) {
            LogUtil.e(e);
            message = e.getMessage();
        } finally {
            // Runs on success, failure and cancel; inputStream is already null here if cancelOpen
            // closed it first.
            synchronized (OpenFileTask.this) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
            }
        }

        // A generic reason is filled in only when none was recorded; on success the message is set
        // too, but onPostExecute shows it only on the failure branch.
        if (!canceled && TextUtils.isEmpty(message)) {
            message = activity.getString(R.string.msg_failed_to_open);
        }
        return result;
    }

    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Cleared first so that only this run's cancel or error text reaches onPostExecute.
            message = "";

            if (canceled) {
                return false;
            }
            //publish progress
            publishProgress(0L);

            //open a file
            if (!downloadFile(fileId, localPath)) {
                return false;
            }

            //complete publishing progress
            if (fileSize > 0) {
                // Publishing the full size makes the bar end at 100.
                publishProgress(fileSize);
            }

            //유저에 의한 취소확인
            if (canceled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            message = e.getMessage();
            LogUtil.e(e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (fileSize > 0) {
            // Adding 0.5 before truncating rounds to the nearest percent: 1 of 3 bytes gives 33.3,
            // shown as 33, and 2 of 3 gives 66.7, shown as 67.
            final double progress = fileSize > 0 ? 100.0 * values[0] / fileSize : 0;
            int progressInt = (int) (progress + 0.5);
            progressDialog.setProgress(progressInt);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result && !canceled) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(message)) {
                showToast(message);
            }

            // Deleting the file means a failed or cancelled open leaves no partial copy at
            // localPath.
            File file = new File(localPath);
            if (file.exists()) {
                file.delete();
            }
            callback.run(false);
        }
    }
}
