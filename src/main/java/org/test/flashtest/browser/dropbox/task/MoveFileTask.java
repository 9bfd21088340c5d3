/*
 * Moves a list of Dropbox paths into one destination folder, one move call per entry, under a
 * horizontal progress dialog with a Cancel button. doInBackground builds each target from the
 * destination and the source's last path segment, calls moveFile, and stops at the first failure.
 * onPostExecute dismisses the dialog, toasts errorMessage on failure and reports true or false to
 * the callback. cancelTask sets the canceled flag, which the loop checks before each item.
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

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class MoveFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = MoveFileTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    private Activity activity;

    private ResultCallback2 callback;

    private boolean canceled;
    private String errorMessage;
    private long progressTotal;
    /**
     * Raw list; each element is cast to String in doInBackground, so an element of any other type
     * throws and ends the task as a failure.
     */
    private ArrayList paths;
    private String destinationFolder;

    private DbxClientV2 client;

    public MoveFileTask(Activity activity, DbxClientV2 client, ArrayList paths, String destinationFolder, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.paths = paths;
        this.destinationFolder = destinationFolder;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.move_job));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        // Only the Cancel button can close the dialog early, through cancelTask.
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
     * Returns false without calling the server when source and target are equal ignoring case;
     * doInBackground treats that as a failure and stops the batch.
     */
    private boolean moveFile(String source, String target) {
        boolean moved = false;
        try {
            if (source.equalsIgnoreCase(target)) {
                return false;
            }
            Metadata res = client.files().move(source, target);
            moved = true;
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

        // Outside a cancel, an empty message is filled with the generic move-failure text;
        // onPostExecute only shows it when doInBackground returns false.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_move);
        }
        return moved;
    }


    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (progressTotal > 0) {
            // Percent of items done: after 2 of 3 moves, (int)(66.67 + 0.5) = 67.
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
            errorMessage = "";
            if (canceled)
                return false;

            // An empty list gives a total of 0, skips the loop and succeeds; onProgressUpdate then
            // leaves the bar untouched.
            progressTotal = paths.size();
            publishProgress(0L, progressTotal);
            for (int i = 0; i < progressTotal && !canceled; i++) {
                String path = (String) paths.get(i);
                int idx;
                String filename = "";
                // The filename is the part after the last '/': "/a/b.txt" yields "b.txt". A path
                // that ends in '/' or has no '/' yields an empty name and is skipped without
                // moving or advancing the bar.
                if ((idx = path.lastIndexOf('/')) >= 0)
                    filename = path.substring(idx + 1);

                if (filename.length() != 0) {
                    String target;
                    // A separator is added only when it is missing, so destination "/docs" or
                    // "/docs/" with "b.txt" both give "/docs/b.txt".
                    if (!destinationFolder.endsWith("/"))
                        target = destinationFolder + File.separator + filename;
                    else
                        target = destinationFolder + filename;
                    // The first failed move aborts the rest; items already moved stay moved.
                    if (!moveFile(path, target))
                        return false;
                    publishProgress((long) (i + 1), progressTotal);
                }
            }
            // Forces 100% even when some entries were skipped.
            publishProgress(progressTotal, progressTotal);

            // A cancel leaves the loop early and turns the run into a failure.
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
