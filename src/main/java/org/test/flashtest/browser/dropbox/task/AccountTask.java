/*
 * Fetches the signed-in Dropbox account and its space usage on a background thread and hands a
 * readable summary to the callback. The constructor shows a spinner with a Cancel button right
 * away. doInBackground calls fetchAccountInfo(), which fills either resultText or errorMessage.
 * onPostExecute dismisses the spinner, then passes resultText on success, or null after a toast on
 * failure. cancelTask() only raises a flag that doInBackground checks before and after the fetch,
 * so a request already under way still runs to its end.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class AccountTask extends CommonTask<Void, Long, Boolean> {

    private final String tag = "AccountTask";

    private final ProgressDialog progressDialog;

    private Activity activity;

    private ResultCallback2 callback;

    private DbxClientV2 client;

    /**
     * Multi-line summary built by fetchAccountInfo(); meaningful only when doInBackground returned
     * true.
     */
    private String resultText;

    /** 오류 메시지 */
    private String errorMessage;

    private long total;

    /**
     * Set on the UI thread by cancelTask() and read on the worker thread between steps.
     */
    private boolean cancelled;

    public AccountTask(Activity activity, DbxClientV2 client, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(this.activity.getString(R.string.reading));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        // The back key cannot close the dialog; only its Cancel button stops the task.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sets the canceled message on every call, but cancel() and dismiss() run only on the first
     * one.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean fetchAccountInfo() {
        boolean ret = false;
        try {
            FullAccount account = client.users().getCurrentAccount();
            SpaceUsage spaceUsage = client.users().getSpaceUsage();

            // If either call returns null, ret stays false and the generic failure message set
            // below is used.
            if (account != null && spaceUsage != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Name: " + account.getName().getDisplayName() + "\n");
                sb.append("User ID: " + account.getAccountId() + "\n");
                // Each quota block is caught on its own. The allocation is either individual or
                // team, and reading the other kind throws IllegalStateException. So one block
                // appends its lines and the other is logged and skipped.
                try {
                    sb.append("Total Quota: " + Formatter.formatFileSize(activity, spaceUsage.getAllocation().getIndividualValue().getAllocated()) + "\n");
                    sb.append("Used Quota: " + Formatter.formatFileSize(activity, spaceUsage.getUsed()));
                } catch (IllegalStateException e) {
                    LogUtil.e(e);
                }
                try {
                    sb.append("Team Total Quota: " + Formatter.formatFileSize(activity, spaceUsage.getAllocation().getTeamValue().getAllocated()) + "\n");
                    sb.append("Team Used Quota: " + Formatter.formatFileSize(activity, spaceUsage.getAllocation().getTeamValue().getUsed()));
                } catch (IllegalStateException e) {
                    LogUtil.e(e);
                }

                String result = sb.toString();
                LogUtil.d(tag, result);
                resultText = result;
                ret = true;
            }
        } catch (DbxException e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } catch (NoClassDefFoundError e) {
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage())) {
                errorMessage = e.getMessage();
            }
        }
        // Also runs after a success; that message is harmless then, because onPostExecute shows it
        // only for a false result. When cancelled, no generic text is added.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_get_account);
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

            // A single step, so progress goes from 0 to 100 percent around the one fetch.
            total = 1;
            publishProgress(0L, total);
            if (!fetchAccountInfo()) {
                return false;
            }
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
                callback.run(resultText);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            callback.run(null);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (total > 0) {
            // Rounds to the nearest percent: 1 of 1 gives 100.0 + 0.5, truncated to 100.
            int percentage = (int) ((((double) values[0] * 100.) / values[1]) + 0.5);
            progressDialog.setProgress(percentage);
        }
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }
}
