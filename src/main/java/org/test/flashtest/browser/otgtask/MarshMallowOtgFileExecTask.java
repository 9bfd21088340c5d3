/*
 * Copies the content behind an OtgFile's URI into a local file at the path given by
 * getCopyedFilePathOnSD, showing a modal horizontal progress dialog with a cancel button, and
 * reports the local path or a failure to a BiCallback. launch builds the task, whose constructor
 * shows the dialog, and then starts it. doInBackground reuses an existing local copy of the same
 * length, or checks free space and streams the data in copyFile, publishing byte counts.
 * onPostExecute dismisses the dialog and either calls back with the path or shows a toast and
 * deletes the file. The canceled flag and the two stream fields are shared between the UI thread
 * (cancelTask) and the worker, and the streams are closed under the task's own lock.
 */
package org.test.flashtest.browser.otgtask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.sysinfo.StorageStats;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFile;

import dialog.BiCallback;

/**
 * Progress values are cumulative byte counts and the result is a success flag.
 */
public class MarshMallowOtgFileExecTask extends CommonTask<Void, Long, Boolean> {
    /**
     * Set once by cancelTask. The copy loop and doInBackground read it to stop early, and
     * onPostExecute reads it to choose the failure path.
     */
    private boolean canceled;
    /**
     * The streams are kept in fields, not locals, so cancelTask can close them from the UI thread
     * while copyFile is still running on the worker.
     */
    private InputStream inputStream;
    private FileOutputStream outputStream;
    private Activity activity;
    private final ProgressDialog progressDialog;
    /**
     * Reset to "" at the start of doInBackground. It is filled from an exception or a string
     * resource and shown as a toast only on the failure path.
     */
    private String errorMessage;
    private OtgFile otgFile;
    private File file;
    /**
     * Length of the source in bytes. onProgressUpdate divides by it to get a percentage and skips
     * the update when it is 0.
     */
    private Long fileLength;
    private BiCallback callback;
    private boolean copyFailed;

    /**
     * Called by the dialog's cancel button. It sets the cancel message on every call, but flags,
     * cancels and dismisses only on the first call.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }
        // This uses the same lock as the close block in copyFile, so only one thread closes and
        // nulls a given stream at a time.
        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception e1) {
                    LogUtil.e(e1);
                }

            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e1) {
                    LogUtil.e(e1);
                }

            }
        }
    }

    /**
     * Streams src into dst chunk by chunk, publishing the running total after each write.
     * Exceptions are caught and their message is recorded in errorMessage instead of being thrown,
     * so the caller must check canceled and errorMessage rather than rely on an exception.
     */
    private void copyFile(OtgFile src, File dst) {
        try {
            inputStream = activity.getContentResolver().openInputStream(src.getUri());
            outputStream = new FileOutputStream(dst);

            int writedBytes = -1;
            int bufferSize = 4096;
            // The buffer is 10 KB when readAailableRam reports more than 50, and 4 KB otherwise.
            if (DeviceUtil.readAailableRam(activity) > 50) {
                bufferSize = 10 * 1024;
            }
            byte[] buffer = new byte[bufferSize];
            long sum = 0L;
            while ((writedBytes = inputStream.read(buffer)) > 0) {
                // The check comes after a read and before the write, so the chunk just read is
                // dropped once cancel is requested.
                if (canceled) {
                    break;
                }
                outputStream.write(buffer, 0, writedBytes);

                sum += writedBytes;
                // Example: a 25,000-byte source with a 10,240-byte buffer publishes 10240, 20480
                // and then 25000.
                publishProgress(sum);
            }
            //close
            synchronized (this) {
                outputStream.close();
                outputStream = null;
                inputStream.close();
                inputStream = null;
            }


        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            copyFailed = true;
        } finally {
            synchronized (this) {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e1) {
                    LogUtil.e(e1);
                }
                outputStream = null;
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e1) {
                    LogUtil.e(e1);
                }
                inputStream = null;
            }
        }

        // This also runs after a copy that succeeded, which leaves errorMessage non-empty.
        // onPostExecute shows the message only when the task did not succeed.
        if (!canceled) {
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(R.string.msg_failed_to_open);
            }
        }
    }


    /**
     * Shows the dialog immediately, so construction must happen on the UI thread. The maximum of
     * 100 matches the percentage computed in onProgressUpdate.
     */
    private MarshMallowOtgFileExecTask(Activity activity, OtgFile otgFile, BiCallback callback) {
        this.activity = activity;
        this.otgFile = otgFile;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(this.activity);
        progressDialog.setMessage(this.activity.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });

        // Because the dialog is not cancelable, the back key cannot close it; only the cancel
        // button stops the copy.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    /**
     * Entry point that creates the task, which shows the dialog, and then starts it with no
     * parameters.
     */
    public static void launch(Activity activity, OtgFile item, BiCallback callback) {
        MarshMallowOtgFileExecTask task = new MarshMallowOtgFileExecTask(activity, item, callback);
        task.startTask((Void) null);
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

            // Publishing 0 first puts the bar at 0% before any copy or reuse decision.
            this.fileLength = otgFile.length();
            publishProgress(0L);
            String copyFilePathOnSD = otgFile.getCopyedFilePathOnSD();
            file = new File(copyFilePathOnSD);
            // The copy is skipped when a local file of exactly the source length already exists.
            // For example, a cached 5,000,000-byte file is reused for a 5,000,000-byte source, but
            // it is copied again if either length differs.
            if (!file.isFile() || file.length() != this.fileLength) {//not exist or size changed
                //check free space
                long freeSpace = StorageStats.getFreeSpace();
                // Free space must be strictly greater than the source length. A value of -1 means
                // the free space is unknown and is treated as not enough.
                if (freeSpace == -1 || freeSpace <= this.fileLength) {//unknown or not enough space
                    errorMessage = activity.getString(R.string.msg_failed_to_open);
                    return false;
                }

                copyFile(otgFile, file);
            }
            // This moves the bar to 100% in both cases, whether the file was copied or an existing
            // copy was reused.
            if (this.fileLength > 0) {
                publishProgress(this.fileLength);
            }
            // Checked again because copyFile returns normally even when it stopped on cancel.
            if (canceled || copyFailed) {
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
        // Runs on the UI thread after doInBackground. A successful result still counts as failure
        // if cancel was requested in the meantime.
        progressDialog.dismiss();
        try {
            if (result && !canceled) {
                if (callback != null) {
                    callback.onResult(true, file.getAbsolutePath());
                }
            } else {
                if (StringUtils.isNotNull(errorMessage)) {
                    showToast(errorMessage);
                }
                // On failure or cancel the local file is deleted, so a partial copy is not left on
                // disk.
                if (file != null && file.exists()) {
                    file.delete();
                }
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        } finally {
            // Drops the Activity reference once the result has been delivered, in both branches.
            activity = null;

        }

    }

    /**
     * cancelTask calls cancel(false), after which AsyncTask runs this instead of onPostExecute, so
     * the failure path is taken from here.
     */
    @Override
    protected void onCancelled(Boolean result) {
        onPostExecute(false);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (this.fileLength > 0) {
            // The percentage is rounded to the nearest integer. Example: 1,500 of 4,000 bytes
            // gives 37.5 + 0.5 = 38.0, so the bar is set to 38.
            int progress = (int) ((values[0] * 100.0 / this.fileLength) + 0.5);
            progressDialog.setProgress(progress);
        }
    }

}
