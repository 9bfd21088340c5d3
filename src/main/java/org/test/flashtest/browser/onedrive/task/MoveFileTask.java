/*
 * Moves the selected OneDrive entries one at a time into a single destination, behind a horizontal
 * progress dialog with a cancel button. doInBackground calls moveItem with each entry's id, stops
 * at the first failure, and publishes how many items are done out of the total. onPostExecute
 * dismisses the dialog, toasts any recorded error on failure, and passes the result to onComplete.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import app.dropbox.browser.FileEntry;

import app.overwrite.FileTransferSource;

import dialog.ResultCallback2;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

public class MoveFileTask extends CommonTask<Void, Long, Boolean> {
    private Activity activity;
    private ResultCallback2 onComplete;
    private long totalCount;
    private String destinationPath;
    /**
     * Raw list; each element is cast to FileEntry and only its id is used.
     */
    private ArrayList items;
    private boolean canceled;
    private String errorMessage;
    private final ProgressDialog progressDialog;
    private final String tag = "MoveFileTask";

    public MoveFileTask(Activity activity,
                        FileTransferSource source,
                        ArrayList items,
                        String destinationPath,
                        ResultCallback2 onComplete) {

        this.activity = activity;
        this.items = items;
        this.destinationPath = destinationPath;
        this.onComplete = onComplete;

        // Built and shown from the constructor, so the constructor must run on the UI thread; the
        // cancel button is the only way to close the dialog.
        progressDialog = ProgressDialogX.createProgressDialog(this.activity);
        progressDialog.setMessage(this.activity.getString(R.string.move_job));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelMove();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Records the canceled message every time, while flag, task cancel and dismissal happen only
     * on the first call. A move already in progress is not interrupted; the loop stops before the
     * next item.
     */
    private void cancelMove() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * The activity must be a OneDriveFileBrowserAct, whose client performs the move. A failed cast
     * or a reported error is caught below and becomes a false return. The error message is kept,
     * or the generic move-failure text is used when the message is empty and not canceled.
     */
    private boolean moveItem(String src, String dest) {
        try {
            // the client runs the request on this thread and reports to the callback before returning
            final Throwable[] failure = new Throwable[1];
            ((OneDriveFileBrowserAct) activity).oneDriveClient.moveItem(src, dest, new onedrive.ResultCallback() {
                public void onSuccess(Object result) {
                }

                public void onError(Throwable t) {
                    failure[0] = t;
                }
            });
            // Rethrows the callback's failure so it goes through the same catch as any other
            // exception.
            if (failure[0] != null) throw new Exception(failure[0].getMessage(), failure[0]);
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            if (!canceled && TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(R.string.msg_failed_to_move);
            }
            return false;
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

            totalCount = items.size();

            publishProgress(0L, totalCount);

            for (int i = 0; i< totalCount; i++) {
                if (canceled) {
                    break;
                }
                FileEntry item = (FileEntry) items.get(i);

                String path = destinationPath;

                // Ends the whole task on the first failed move; items already moved stay at the
                // destination.
                if (!moveItem(item.id, path)) {
                    return false;
                }

                publishProgress((long) (i + 1), totalCount);
            }

            publishProgress(totalCount, totalCount);
            if (canceled) {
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
            if (onComplete != null) {
                onComplete.run(result);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (onComplete != null) {
                onComplete.run(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (totalCount > 0) {
            // Example: 1 of 3 moved gives 100 / 3 + 0.5 = 33.8, truncated to 33%.
            int curProgress = (int) (((double) values[0] * 100) / values[1] + 0.5);
            progressDialog.setProgress(curProgress);
        }
    }
}
