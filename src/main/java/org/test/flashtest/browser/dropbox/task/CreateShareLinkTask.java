/*
 * Gets a Dropbox shared link for one entry on a background task while a spinner dialog with a
 * Cancel button is shown. doInBackground first asks DropboxHelper.fetchSharedLink for an existing
 * link and calls createSharedLinkWithSettings only when that yields no URL; both paths store their
 * result in shareUrl and expiresText. onPostExecute then hands {shareUrl, expiresText} to the
 * callback, or shows errorMessage as a toast and passes null. The dialog is created and shown in
 * the constructor, so the task has to be built on the UI thread.
 */
package org.test.flashtest.browser.dropbox.task;

import settings.AppSettings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import app.dropbox.browser.DropboxHelper;
import app.dropbox.browser.FileEntry;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.dropbox.core.v2.sharing.SharedLinkSettings;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class CreateShareLinkTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "CreateShareLinkTask";
    private Activity activity;
    private DbxClientV2 client;
    private FileEntry targetItem;
    private ResultCallback2 resultCallback;

    private final ProgressDialog progressDialog;
    /**
     * Set once by cancelTask and checked by doInBackground before and after the link lookup;
     * nothing here interrupts a request that is already running.
     */
    private boolean cancelled;
    /**
     * Set to 1 in doInBackground, so the whole job counts as one step; while it is still 0,
     * onProgressUpdate ignores updates.
     */
    private long progressTotal;

    /**
     * Reset to empty at the start of doInBackground; it is shown as a toast only when the task
     * returns false.
     */
    private String errorMessage;

    private String shareUrl;
    private String expiresText;

    /**
     * @param resultCallback on success it receives {url, expiry text}, on error it receives null
     */
    public CreateShareLinkTask(Activity activity, DbxClientV2 client, FileEntry targetItem, ResultCallback2 resultCallback) {
        this.activity = activity;
        this.client = client;
        this.targetItem = targetItem;
        this.resultCallback = resultCallback;

        // The dialog appears at once and cannot be cancelled with the back key, so its Cancel
        // button is the only way to stop the task.
        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.popup_menitem_create_share_link));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Both start empty; expiresText keeps this value when the link has no expiry date.
        shareUrl = "";
        expiresText = "";
    }

    private void cancelTask() {
        // The message is set on every press, but the flag, the cancel request and the dismissal
        // happen only on the first press.
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean createSharedLink(FileEntry targetItem) {
        boolean ret = true;
        try {
            // An empty builder gives default link settings; on either kind of exception shareUrl
            // is left unchanged and the exception message is recorded.
            SharedLinkMetadata metadata = client.sharing().createSharedLinkWithSettings(targetItem.pathLower, SharedLinkSettings.newBuilder().build());
            shareUrl = metadata.getUrl();
            if (metadata.getExpires() != null) {
                long time = metadata.getExpires().getTime();
                // getExpires() is a Date, and its millisecond time is formatted with
                // AppSettings.DATE_FORMAT.
                expiresText = AppSettings.DATE_FORMAT.format(time);
            }
        } catch (DbxException je) {
            LogUtil.e(je);
            errorMessage = je.getMessage();
            ret = false;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            ret = false;
        }

        // Supplies a generic message naming pathLower when nothing was recorded. After a cancel,
        // the "canceled" text set by cancelTask is kept. The field is also filled after a success,
        // but onPostExecute shows it only when the task fails.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = String.format(activity.getString(R.string.error_create_share_link),
                    targetItem.pathLower);
        }

        return ret;
    }

    /**
     * Looks up an existing link through DropboxHelper, which fills the two builders. It returns
     * true only when StringUtils.isNotNull accepts the URL, and in that case doInBackground skips
     * creating a new link. A DbxException is logged and counts as no link, while other exceptions
     * reach the catch in doInBackground.
     */
    private boolean fetchShareLink(FileEntry targetItem) {
        try {
            StringBuilder url = new StringBuilder();
            // This local builder shadows the field, which is why the field is written through
            // this.expiresText below.
            StringBuilder expiresText = new StringBuilder();
            DropboxHelper.fetchSharedLink(client, targetItem.pathLower, url, expiresText);
            shareUrl = url.toString();
            this.expiresText = expiresText.toString();
            return StringUtils.isNotNull(shareUrl);
        } catch (DbxException e) {
            LogUtil.e(e);
        }
        return false;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";

            // A cancel pressed before the task starts returns false without any network call.
            if (cancelled)
                return Boolean.FALSE;

            progressTotal = 1;
            publishProgress(0L, progressTotal);

            // An existing link is reused first, and creating one is the fallback; if creation also
            // fails, the task ends with the message recorded by createSharedLink.
            boolean isSuccess = fetchShareLink(targetItem);
            if (!isSuccess) {
                isSuccess = createSharedLink(targetItem);
                if (!isSuccess) {
                    return Boolean.FALSE;
                }
            }
            publishProgress(progressTotal, progressTotal);

            // A cancel during the request still yields false, even though a link may exist by now.
            if (cancelled)
                return Boolean.FALSE;

            return Boolean.TRUE;

        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissing again after cancelTask has already dismissed the dialog does nothing.
        progressDialog.dismiss();
        if (result) {
            if (resultCallback != null) {
                resultCallback.run(new String[] { shareUrl, expiresText });
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);

            resultCallback.run(null);
        }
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

}
