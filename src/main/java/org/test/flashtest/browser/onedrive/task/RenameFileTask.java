/*
 * Renames one OneDrive item by path on a background thread while a spinner dialog with a Cancel
 * button blocks the screen. The constructor shows the dialog. doInBackground then calls
 * renameItem, which passes both paths to OneDriveGraphClient and reads a flag that the client
 * callback sets. onPostExecute closes the dialog, shows errorMessage as a toast on failure and
 * reports the outcome to the ResultCallback2. errorMessage is shared across these steps:
 * cancelTask, the client callback and the exception handlers write it, and only a false result
 * shows it.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import com.microsoft.graph.models.DriveItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import cloud.CloudEntry;

import dialog.ResultCallback2;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

@RequiresApi(api = Build.VERSION_CODES.N)
public class RenameFileTask extends CommonTask<Void, Long, Boolean> {

    private final String TAG = "RenameFileTask";
    private final ProgressDialog progressDialog;
    private Activity activity;
    private OneDriveGraphClient fileClient;
    private String oldPath;
    private String newPath;
    /**
     * Set to 1 once the run starts, so the rename counts as a single unit of progress.
     */
    private long progressTotal;
    /**
     * Set by cancelTask. It is checked before and after the rename, and it keeps the generic
     * failure text from replacing the cancel message.
     */
    private boolean cancelled;
    private String errorMessage;
    private ResultCallback2 callback;

    public RenameFileTask(Activity activity, OneDriveGraphClient fileClient, String oldPath, String newPath, ResultCallback2 callback) {
        this.activity = activity;
        this.fileClient = fileClient;
        this.oldPath = oldPath;
        this.newPath = newPath;
        this.callback = callback;
        // The dialog is created and shown here, so the task must be constructed on the UI thread,
        // and the dialog is already open when execution begins.
        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.popup_menitem_rename));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        // Back presses and outside taps don't dismiss the dialog, so the Cancel button is the only
        // way out while the rename runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Every press overwrites errorMessage with the cancel text, but only the first press cancels
     * and dismisses; cancel(false) does not interrupt a doInBackground that is already running.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!this.cancelled) {
            this.cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean renameItem(String oldPath, String newPath) {
        // The client callback writes this flag, and it is read as soon as the client call returns,
        // so only a success reported before that return yields true.
        AtomicBoolean result = new AtomicBoolean(false);
        // Handed to CloudEntry.fromDriveItem when the renamed item is converted.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            fileClient.renameItem(oldPath, newPath, new ResultCallback() {
                @Override
                public void onSuccess(final Object result0) {
                    handleItem((DriveItem) result0);
                }

                @Override
                public void onError(final Throwable ex) {
                    // Leaves the result false and stores the client's message for the toast.
                    errorMessage = ex.getMessage();
                }

                public void handleItem(final DriveItem item) {
                    CloudEntry entry = CloudEntry.fromDriveItem(formatter, item, fileClient.getDriveId());
                    LogUtil.d("Updated file : " + entry.name);
                    LogUtil.d(TAG, "Item renamed: → " + newPath);
                    result.set(true);
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }

        // When neither the client nor an exception left a message, a generic rename failure text
        // is stored; onPostExecute shows it only for a false result.
        if (!this.cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = String.format(this.activity.getString(R.string.msg_failed_to_rename));
        }

        return result.get();
    }

    private void showToast(String msg) {
        ToastUtil.show(this.activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Cleared at the start, so a task that was cancelled before running returns false with
            // an empty message and shows no toast.
            this.errorMessage = "";
            if (this.cancelled) {
                return false;
            }
            this.progressTotal = (long) 1;

            // Reports 0 of 1, and then 1 of 1 after a successful rename.
            publishProgress(0L, this.progressTotal);

            boolean success = renameItem(oldPath, newPath);
            if (!success) return false;

            publishProgress(progressTotal, progressTotal);

            // A cancel that arrives during the rename turns a completed rename into a false
            // result.
            if (this.cancelled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            // The exception message may be null; TextUtils.isEmpty treats null as empty, so
            // onPostExecute then shows no toast.
            this.errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        progressDialog.dismiss();
        if (success) {
            if (callback != null) callback.run(true);
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) callback.run(false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... longs) {
        if (this.progressTotal > 0L) {
            // Rounds to the nearest percent, and runs only once progressTotal is positive: 1 of 1
            // gives 1*100.0/1 + 0.5 = 100.5, which is cast to 100.
            int done = (int) (longs[0] * 100.0 / longs[1] + 0.5);
            progressDialog.setProgress(done);
        }
    }
}
