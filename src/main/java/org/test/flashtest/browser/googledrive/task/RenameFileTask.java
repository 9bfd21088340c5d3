/*
 * Renames one Google Drive file to a new name while a spinner dialog is shown, then reports the
 * outcome through a ResultCallback2. doInBackground calls renameFile, which sends a metadata
 * update carrying only the new name, and it publishes a start and an end progress pair around that
 * call. The dialog's cancel button runs cancelRename, which sets the canceled flag and dismisses
 * the dialog but does not stop a request already sent. onPostExecute calls back true on success,
 * or toasts the recorded message and calls back false.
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

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

public class RenameFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "RenameFileTask";
    private ResultCallback2 callback;
    /**
     * Set by cancelRename; doInBackground checks it before the request and again after it.
     */
    private boolean canceled;
    private Activity activity;
    private Drive drive;
    private FileEntry target;
    private String newName;
    /**
     * Fixed at 1 for the single rename step, so the progress is either 0 or 100 percent.
     */
    private long progressMax;
    /**
     * Holds the cancel notice, an exception's message or the generic rename-failure text, and is
     * toasted only when the rename fails.
     */
    private String message;
    private final ProgressDialog progressDialog;


    public RenameFileTask(Activity activity, Drive drive, FileEntry target, String newName, ResultCallback2 callback) {
        this.activity = activity;
        this.drive = drive;
        this.target = target;
        this.newName = newName;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.popup_menitem_rename));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelRename();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelRename() {
        message = activity.getString(R.string.canceled2);

        if (!canceled) {
            canceled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * A File model with only the name set makes the update change just that field, and setFields
     * limits the reply to id and name; a non-null reply counts as success, while any exception
     * leaves result false and records its text.
     */
    private boolean renameFile(Drive drive, String id, String newName) {
        boolean result = false;
        try {
            File newFileInfo = new File();
            newFileInfo.setName(newName);

            File file = drive.files().update(id, newFileInfo)
                    .setFields("id, name")
                    .execute();
            if (file != null) {
                result = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            message = e.getMessage();
        }
        // The generic text is also set on success, but onPostExecute shows it only on the failure
        // branch.
        if (!canceled && TextUtils.isEmpty(message)) {
            message = activity.getString(R.string.msg_failed_to_rename);
        }
        return result;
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
            progressMax = 1;
            // Sends the current step and the total as a pair, (0, 1), which onProgressUpdate turns
            // into 0 percent.
            publishProgress(0L, progressMax);

            //rename the file
            if (!renameFile(this.drive, this.target.id, this.newName)) {
                return false;
            }

            //complete publishing progress
            publishProgress(progressMax, progressMax);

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
        if (progressMax > 0) {
            // With the pair (1, 1), 100.0 * 1 / 1 = 100.0, and adding 0.5 before truncating gives
            // 100.
            final double progress = progressMax > 0 ? 100.0 * values[0] / values[1] : 0;
            int progressInt = (int) (progress + 0.5);
            progressDialog.setProgress(progressInt);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // canceled is not tested here, because doInBackground already returns false when the flag
        // was set before its last check.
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
}
