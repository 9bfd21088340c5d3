/*
 * Fetches a temporary download link for one Dropbox file behind a modal spinner dialog whose only
 * control is a Cancel button. The constructor builds and shows the dialog at once. doInBackground
 * calls requestTemporaryLink, which fills either link or errorMessage. onPostExecute then
 * dismisses the dialog and passes either {link, extra} or null to the callback. cancelTask, wired
 * to the dialog button, sets the canceled flag that doInBackground checks before and after the
 * request.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class GetDropboxLinkTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = GetDropboxLinkTask.class.getSimpleName();

    private final ProgressDialog progressDialog;
    private Activity activity;

    private ResultCallback2 callback;

    /**
     * Set by cancelTask; doInBackground reads it after the request, so a fetched link is dropped
     * if a cancel came in meanwhile.
     */
    private boolean canceled;
    private String errorMessage;
    private long progressTotal;

    private FileMetadata metadata;
    private DbxClientV2 client;

    private String link;
    private String extra;

    public GetDropboxLinkTask(Activity activity, DbxClientV2 client, FileMetadata metadata, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.metadata = metadata;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.msg_wait_a_moment));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        // Back key and outside touches cannot close the dialog, so the Cancel button, through
        // cancelTask, is the only way to dismiss it before the task ends.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Start empty so the callback gets empty strings rather than null when the request returns
        // no result.
        link = "";
        extra = "";
    }

    /**
     * The canceled guard makes repeated button presses dismiss the dialog and call cancel(false)
     * only once; the error text is rewritten on every press.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean requestTemporaryLink(FileMetadata file) {
        try {
            // Looks the file up by its lower-cased path; a null result still counts as success and
            // leaves link as an empty string.
            GetTemporaryLinkResult res = client.files().getTemporaryLink(file.getPathLower());
            if (res != null) {
                link = res.getLink();
            }
            extra = "";
            return true;
        } catch (DbxException ex) {
            LogUtil.e(ex);
            // The exception text becomes errorMessage, which onPostExecute shows as a toast when
            // it is not empty.
            errorMessage = ex.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        return false;
    }


    private void showToast(final String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (progressTotal > 0) {
            // Rounds to the nearest percent: 0 of 1 gives 0, and 1 of 1 gives (int)(100.0 + 0.5) =
            // 100.
            int per = (int) (100.0 * values[0] / values[1] + 0.5);
            progressDialog.setProgress(per);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null) {
                // Success hands over a two-element array whose second entry is always empty here.
                callback.run(new String[]{link, extra});
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (callback != null) {
                // null tells the caller that no link was obtained, whether from an error or a
                // cancel.
                callback.run(null);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Reset for each run; this also clears a cancel message set before the task started,
            // so an early cancel ends without a toast.
            errorMessage = "";
            if (canceled)
                return false;

            // One step in total, so progress jumps from 0% to 100% around the single request.
            progressTotal = 1;

            publishProgress(0L, progressTotal);
            if (!requestTemporaryLink(metadata))
                return false;
            publishProgress(progressTotal, progressTotal);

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
