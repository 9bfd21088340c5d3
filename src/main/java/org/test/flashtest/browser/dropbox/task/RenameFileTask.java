/*
 * Renames one Dropbox entry by moving its lower-cased path to newName, under a spinner dialog with
 * a Cancel button. doInBackground calls renameFile once. onPostExecute dismisses the dialog,
 * toasts errorMessage on failure and reports true or false to the callback. cancelTask sets the
 * canceled flag, which doInBackground checks before and after the server call.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;

import app.dropbox.browser.FileEntry;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class RenameFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = RenameFileTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    private Activity activity;

    private ResultCallback2 callback;

    private boolean canceled;
    private String errorMessage;
    private long progressTotal;
    private FileEntry source;
    /**
     * Used as the complete target path of the move, not just a bare name.
     */
    private String newName;

    private DbxClientV2 client;

    public RenameFileTask(Activity activity, DbxClientV2 client, FileEntry source, String newName, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.source = source;
        this.newName = newName;
        this.callback = callback;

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
        // Only the Cancel button, through cancelTask, closes the dialog early.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Unlike MoveFileTask.moveFile, there is no comparison of source and target, so every request
     * goes to the server.
     */
    private boolean renameFile(String source, String target) {
        boolean renamed = false;
        try {
            Metadata res = client.files().move(source, target);
            renamed = true;
            if (res != null) {
                LogUtil.d(tag, res.getPathLower());
            }
        } catch (DbxException ex) {
            LogUtil.e(ex);
            errorMessage = ex.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        // After a successful move the generic rename-failure text is stored as well, but
        // onPostExecute shows errorMessage only when the result is false.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_rename);
        }
        return renamed;
    }


    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (progressTotal > 0) {
            // With a total of 1 the value is only ever 0% or 100%.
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

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Reset for each run; a cancel made before the task starts loses its message here and
            // fails without a toast.
            errorMessage = "";
            if (canceled)
                return false;

            progressTotal = 1;

            publishProgress(0L, progressTotal);
            String path = source.pathLower;
            if (!renameFile(path, newName))
                return false;
            publishProgress(progressTotal, progressTotal);

            // A cancel that arrives while the server call runs still reports failure, even though
            // the move call may already have gone through.
            if (canceled)
                return false;

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return false;
    }
}
