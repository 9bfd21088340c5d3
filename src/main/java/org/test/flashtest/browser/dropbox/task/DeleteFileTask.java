/*
 * Deletes a list of Dropbox entries one after another on a background task, with a horizontal
 * progress dialog whose Cancel button stops the loop between deletions. doInBackground calls
 * deletePath with each entry's pathLower, stops at the first failure and publishes the number of
 * entries done. onPostExecute dismisses the dialog, shows errorMessage as a toast on failure and
 * passes TRUE or FALSE to the callback. Entries deleted before a failure or a cancel stay deleted.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import app.dropbox.browser.FileEntry;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import dialog.ResultCallback2;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * delete files tasks(support multi files).
 */
public class DeleteFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "DeleteFileTask";
    private Activity activity;
    private DbxClientV2 client;
    /**
     * This is a raw list, and each element is cast to FileEntry in doInBackground; any other
     * element type ends the task through the generic catch there.
     */
    private ArrayList itemsToDelete;
    private ResultCallback2 resultCallback;

    private final ProgressDialog progressDialog;
    /**
     * Written by cancelTask from the dialog button and checked before each deletion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the item count; while it is still 0, onProgressUpdate ignores updates.
     */
    private long total;

    private String errorMessage;

    public DeleteFileTask(Activity activity, DbxClientV2 client, ArrayList itemsToDelete, ResultCallback2 resultCallback) {
        this.activity = activity;
        this.client = client;
        this.itemsToDelete = itemsToDelete;
        this.resultCallback = resultCallback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.delete_job));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelTask() {
        // The message is set on every press, but the flag, the cancel request and the dismissal
        // happen only once.
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean deletePath(String path) {
        boolean ret = true;
        try {
            // Deletes one entry by path; the returned metadata is only logged.
            Metadata metadata = client.files().delete(path);
            if (metadata != null) {
                LogUtil.d(tag, metadata.getPathLower());
            }
        } catch (DbxException je) {
            // Every DbxException is reported with the same fixed authentication message, whatever
            // its cause.
            LogUtil.e(je);
            errorMessage = "This app wasn't authenticated properly.";
            ret = false;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            ret = false;
        } catch (NoClassDefFoundError e) {
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage())) {
                errorMessage = e.getMessage();
            }
            ret = false;
        }

        // Fills in a generic failure message when nothing else was recorded. It is also set after
        // a successful delete, but it is shown only if the task ends with false.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_delete);
        }

        return ret;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";

            if (cancelled)
                return Boolean.FALSE;

            total = itemsToDelete.size();
            publishProgress(0L, total);
            // Stops at the first failed deletion, so later items are not attempted. A cancel
            // breaks out between items, and the check below turns it into false.
            for (int i = 0; i < total; i++) {
                if (cancelled)
                    break;

                FileEntry item = (FileEntry) itemsToDelete.get(i);
                boolean ret = deletePath(item.pathLower);
                if (!ret) {
                    return Boolean.FALSE;
                }
                // Reports items done; for example, 2 of 3 gives (int)(66.67 + 0.5) = 67 percent.
                publishProgress(i + 1L, total);
            }
            // This also runs after a cancel break, so the bar shows 100 percent just before the
            // task returns false.
            publishProgress(total, total);

            if (cancelled)
                return Boolean.FALSE;

            return Boolean.TRUE;

        } catch (Exception e) {
            // Reached for failures outside deletePath, such as a list element that is not a
            // FileEntry.
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (resultCallback != null) {
                resultCallback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);

            if (resultCallback != null) {
                resultCallback.run(Boolean.FALSE);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (total > 0) {
            int per = (int) (100.0 * values[0] / values[1] + 0.5);
            progressDialog.setProgress(per);
        }
    }

}
