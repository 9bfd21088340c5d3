/*
 * Downloads one OneDrive file to a given local path so it can be opened, with a horizontal
 * progress dialog and a cancel button. doInBackground calls downloadTo, which asks the client for
 * the file's stream through a callback and copies it to disk inside onSuccess, publishing the
 * bytes read. Both callback paths record failures in downloadFailed and errorMessage.
 * doInBackground turns those and the canceled flag into the result. On failure or cancel,
 * onPostExecute deletes the local file before reporting false to onComplete.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import app.dropbox.browser.FileEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

@RequiresApi(api = Build.VERSION_CODES.N)
public class OpenFileTask extends CommonTask<Void, Long, Boolean> {
    private Activity activity;
    private ResultCallback2 onComplete;
    private FileEntry item;
    private OneDriveGraphClient client;
    private String destinationPath;
    /**
     * Expected size used to scale progress; a negative value passed in is replaced by the entry's
     * own size.
     */
    private Long totalSize;
    private boolean canceled;
    /**
     * Set by either callback path or by an exception from openFileStreamAsync; doInBackground
     * reads it once downloadTo returns.
     */
    private boolean downloadFailed;
    private String errorMessage;
    private final ProgressDialog progressDialog;
    private final String tag = "OpenFileTask";
    /**
     * Shared with cancelOpen, which closes them under this task's lock so that a read in progress
     * on the copying thread stops.
     */
    private InputStream inputStream;
    private FileOutputStream outputStream;

    public OpenFileTask(Activity activity, OneDriveGraphClient client, FileEntry item, String destFullPath, long fileSize, ResultCallback2 onComplete) {
        this.activity = activity;
        this.client = client;
        this.item = item;
        this.destinationPath = destFullPath;
        this.totalSize = fileSize;
        this.onComplete = onComplete;

        progressDialog = ProgressDialogX.createProgressDialog(this.activity);
        progressDialog.setMessage(this.activity.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelOpen();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Records the canceled message each time, while flag, task cancel and dismissal happen only
     * once. Closing the streams afterwards ends a read in progress; the copy's finally block then
     * finds them null and skips them.
     */
    private void cancelOpen() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception e) {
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

    private void downloadTo(FileEntry fileItem, final String destinationFile) {
        try {
            // doInBackground checks downloadFailed as soon as downloadTo returns, so the result
            // reflects only what the callback has recorded by then.
            client.openFileStreamAsync(fileItem, new ResultCallback<InputStream>() {
                @Override
                public void onError(Throwable throwable) {
                    errorMessage = throwable.getMessage();
                    downloadFailed = true;
                }

                @Override
                public void onSuccess(InputStream inputStream) {
                    try {

                        // Stored in the shared field before reading so cancelOpen can close it
                        // mid-copy.
                        OpenFileTask.this.inputStream = inputStream;
                        File file = new File(destinationFile);
                        outputStream = new FileOutputStream(file);

                        int readTotal = 0;
                        int bufSize;
                        // Picks a 10 KB buffer when readAailableRam reports more than 50,
                        // otherwise 4 KB.
                        if (DeviceUtil.readAailableRam(activity) > 50) {
                            bufSize = 10 * 1024;
                        } else {
                            bufSize = 4096;
                        }
                        byte[] buf = new byte[bufSize];
                        long readSize = 0;
                        while ((readTotal = OpenFileTask.this.inputStream.read(buf)) > 0) {
                            // A cancel breaks out and leaves a partial file, which onPostExecute
                            // deletes because canceled is set.
                            if (canceled) {
                                break;
                            }
                            outputStream.write(buf, 0, readTotal);
                            readSize += readTotal;
                            publishProgress(readSize);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                        errorMessage = e.getMessage();
                        downloadFailed = true;
                    } finally {
                        // Closes and nulls both streams under the same lock cancelOpen uses, so
                        // neither side closes a stream the other has already released.
                        synchronized (OpenFileTask.this) {
                            try {
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            outputStream = null;
                            try {

                                if (OpenFileTask.this.inputStream != null) {
                                    OpenFileTask.this.inputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            OpenFileTask.this.inputStream = null;
                        }
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            downloadFailed = true;
        }

        // The fallback message is filled in even after a successful download; it is shown only
        // when the result is false.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_open);
        }
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (canceled) {
                return false;
            }

            // The second assignment overrides the first, so a negative size passed in means the
            // entry's own size is used.
            if (totalSize < 0) {
                totalSize = 0L;
                totalSize = item.size;
            }

            publishProgress(0L);

            downloadTo(item, destinationPath);

            // Forces the bar to 100% once downloadTo returns, whether or not the bytes read
            // matched totalSize.
            if (totalSize > 0) {
                publishProgress(totalSize);
            }
            if (canceled || downloadFailed) {
                return false;
            }

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // Only a true result with no cancel counts as success. Any other outcome deletes the local
        // file so no partial copy is left to open, and onComplete gets false.
        if (result && !canceled) {
            if (onComplete != null) {
                onComplete.run(result);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            File f = new File(destinationPath);
            if (f.exists()) {
                f.delete();
            }
            if (onComplete != null) {
                onComplete.run(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (totalSize > 0) {
            // Example: 3,000 of 12,000 bytes gives 25 + 0.5 = 25.5, truncated to 25%. With a size
            // of zero the bar never moves.
            int curProgress = (int) (((double) values[0] * 100) / totalSize + 0.5);
            progressDialog.setProgress(curProgress);
        }
    }
}
