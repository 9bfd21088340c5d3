/*
 * Copies a list of Dropbox paths into one target Dropbox folder on a background thread, behind a
 * horizontal progress bar with a Cancel button. doInBackground walks sourcePaths in order. For
 * each entry it builds the target from the folder plus the source's last path segment and calls
 * copyFile(). The first failed copy ends the whole task. onPostExecute dismisses the dialog,
 * toasts errorMessage on failure and reports true or false to the callback. Cancelling sets a flag
 * that is checked before each copy; it does not interrupt a copy already running.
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

public class CopyFileTask extends CommonTask<Void, Long, Boolean> {

    private final String tag = "CopyFileTask";

    private final ProgressDialog progressDialog;

    private Activity activity;

    private DbxClientV2 client;

    /**
     * Dropbox path strings, cast one by one as they are read.
     */
    private ArrayList sourcePaths;

    private String targetFolder;

    private ResultCallback2 callback;

    /** 오류 메시지 */
    private String errorMessage;

    /** 전체 파일의 개수 */
    private long total;

    private boolean cancelled;

    public CopyFileTask(Activity activity, DbxClientV2 client, ArrayList sourcePaths, String targetFolder, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.sourcePaths = sourcePaths;
        this.targetFolder = targetFolder;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.copy_job));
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

    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * Returns true once the copy call returns without throwing, whatever metadata comes back; any
     * exception leaves ret false and stores its message.
     */
    private boolean copyFile(String srcPath, String trgPath) {
        boolean ret = false;
        try {
            Metadata md = client.files().copy(srcPath, trgPath);
            ret = true;
            if (md != null) {
                LogUtil.d(tag, md.getPathLower());
            }
        } catch (DbxException e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        // Runs after every call, success included; onPostExecute shows the message only when the
        // result is false.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_copy);
        }
        return ret;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";

            if (cancelled) {
                return false;
            }

            total = sourcePaths.size();
            publishProgress(0L, total);
            for (long i = 0; i < total; i++) {
                if (cancelled) {
                    break;
                }

                String srcPath = (String) sourcePaths.get((int) i);
                // The file name is the text after the last '/': "/docs/a.txt" gives "a.txt". A
                // path with no '/', or one ending in '/', gives "" and is skipped without a
                // progress update.
                int lastDelimiter = srcPath.lastIndexOf('/');
                String fileName = "";
                if (lastDelimiter >= 0) {
                    fileName = srcPath.substring(lastDelimiter + 1);
                }
                if (fileName.length() == 0) {
                    continue;
                }
                // Adds a separator only when it is missing, so "/backup" and "/backup/" both yield
                // "/backup/a.txt".
                String targetPath = targetFolder;
                if (!targetPath.endsWith("/")) {
                    targetPath += File.separator;
                }
                targetPath += fileName;

                boolean ret = copyFile(srcPath, targetPath);
                if (!ret) {
                    //copy 에 실패했으면, 더 이상 다른 copy 작업을 진행하지 않는다.
                    return false;
                }
                // Counts processed entries: with 3 paths, after the second one this posts (2, 3),
                // shown as 67 percent.
                publishProgress(i + 1, total);
            }
            // Posts 100 percent even when the loop was left by the cancel break; the check below
            // then turns the result false.
            publishProgress(total, total);

            if (cancelled) {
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
    protected void onProgressUpdate(Long... values) {
        if (total > 0) {
            // Rounds half up: 2 of 3 gives 66.67 + 0.5, truncated to 67.
            int percentage = (int) ((((double) values[0] * 100.) / values[1]) + 0.5);
            progressDialog.setProgress(percentage);
        }
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

}
