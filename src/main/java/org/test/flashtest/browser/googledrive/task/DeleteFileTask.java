/*
 * Removes each selected Google Drive entry from the folder it was listed under, while a horizontal
 * progress dialog with a cancel button tracks how many are done. doInBackground walks the list in
 * order and stops at the first failure. deleteRemoteFile and cancelTask both write the shared
 * message field, and onPostExecute shows it as a toast only when the task ends with false. The
 * cancelled flag set from the dialog is checked between entries, so an entry whose request is
 * already running still finishes.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import app.dropbox.browser.FileEntry;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class DeleteFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "DeleteFileTask";

    private Activity activity;
    private ResultCallback2 callback;
    private Drive driveService;
    private ArrayList files;
    private final ProgressDialog progressDialog;
    private boolean cancelled;
    private String message;

    private long totalCount;

    /**
     * Builds and shows the dialog at once, so the task has to be constructed on the UI thread,
     * before it is started.
     */
    public DeleteFileTask(Activity activity, Drive driveService, ArrayList files, ResultCallback2 callback) {
        this.activity = activity;
        this.driveService = driveService;
        this.files = files;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);

        progressDialog.setMessage(this.activity.getString(R.string.delete_job));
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

    /**
     * The canceled text is written on every call, but only the first call sets cancelled, asks
     * CommonTask to cancel without interrupting, and closes the dialog.
     */
    private void cancelTask() {
        message = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Detaches the entry from rootId and asks Drive to return only id and parents. The file is
     * deleted outright only when that leaves it with no parent. An item still filed elsewhere just
     * loses this one link and still counts as success.
     */
    private boolean deleteRemoteFile(String id, String rootId) {
        boolean result;
        try {
            File file = driveService.files().update(id, null)
                    .setRemoveParents(rootId)
                    .setFields("id, parents")
                    .execute();
            int sz = 0;
            if (file.getParents() != null)
                sz = file.getParents().size();

            // only delete the file when it no longer has any parent
            if (sz == 0) {
                driveService.files().delete(id).execute();
            }
            result = true;
        } catch (Exception e) {
            LogUtil.e(e);

            message = e.getMessage();
            result = false;
        }
        // Runs on success too. The text only reaches the user when the task returns false, and
        // after a cancel the canceled text is kept.
        if (!cancelled && TextUtils.isEmpty(message)) {
            message = this.activity.getString(R.string.msg_failed_to_delete);
        }
        return result;
    }

    private void showToast(String txt) {
        ToastUtil.show(activity, txt, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            message = "";
            if (cancelled) return false;

            this.totalCount = files.size();
            publishProgress(0l, this.totalCount);

            // Entries before a failing one stay deleted, and entries after it are not tried.
            for (int idx = 0 ; idx < this.totalCount && !cancelled; idx++) {
                FileEntry ent = (FileEntry)files.get(idx);
                if (!deleteRemoteFile(ent.id, ent.rootId))
                    return false;
                publishProgress((long)(idx + 1), this.totalCount);
            }

            publishProgress(this.totalCount, this.totalCount);
            if (cancelled) return false;
            return true;
        } catch (Exception e) {
            message = e.getMessage();
            LogUtil.e(e);
            return false;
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

            callback.run(false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Skips updates for an empty list. Values are (done, total): 1 of 3 gives 33.3 + 0.5,
        // truncated to 33, and 2 of 3 gives 67.
        if (totalCount > 0) {
            int percent = (int) (((double) values[0] * 100 / values[1]) + 0.5);
            progressDialog.setProgress(percent);
        }
    }
}
