/*
 * Reads the Drive account's display name, storage limit and usage in the background and passes the
 * text to the callback, or null on failure or cancel. The constructor shows a spinner progress
 * dialog at once; its cancel button sets cancelled, which doInBackground checks before and after
 * the request. errorMessage is cleared at the start of doInBackground and filled on failure, and
 * onPostExecute toasts it only when the result is false.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import ui.DriveHelper;

import dialog.ResultCallback2;

public class AccountTask extends CommonTask<Void, Long, Boolean> {

  private final String tag = "AccountTask";

  private Activity activity;

  private Drive drive;

  private ResultCallback2 callback;

  /**
   * Set only by cancelTask; the background work reads it between steps.
   */
  private boolean cancelled;

  private String errorMessage;

  private long total;

  private final ProgressDialog progressDialog;

  private String accountInfo;

  public AccountTask(
      Activity activity,
      Drive drive,
      ResultCallback2 callback) {

    this.activity = activity;
    this.drive = drive;
    this.callback = callback;

    progressDialog = ProgressDialogX.createProgressDialog(this.activity);
    progressDialog.setMessage(this.activity.getString(R.string.reading));
    progressDialog.setMax(100);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setButton(
        this.activity.getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            cancelTask();
          }
        });
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  /**
   * cancel(false) does not interrupt a request already running; the cancelled flag ends the work
   * at the next check. Repeat taps only reset the message.
   */
  private void cancelTask() {
    errorMessage = activity.getString(R.string.canceled2);
    if (!cancelled) {
      cancelled = true;
      cancel(false);
      progressDialog.dismiss();
    }
  }

  /**
   * Asks for the About resource with DriveHelper's field list and builds three lines, e.g. "Name:
   * X", "Total Quota: 15.00 GB", "Used Quota: 2.10 GB".
   */
  private boolean fetchAccountInfo() {
    boolean success;
    try {
      About about = drive.about().get().setFields(DriveHelper.aboutFields()).execute();
      if (about != null) {
        success = true;
        String userName = "Name: " + about.getUser().getDisplayName() + "\n";
        String totalQuota =
            "Total Quota: "
                + Formatter.formatFileSize(activity, DriveHelper.getStorageLimit(about))
                + "\n";
        String usage =
            "Used Quota: " + Formatter.formatFileSize(activity, DriveHelper.getStorageUsage(about));
        accountInfo = userName + totalQuota + usage;
      } else {
        success = false;
      }
    } catch (Exception e) {
      success = false;
      LogUtil.e(e);
      errorMessage = e.getMessage();
    }
    // Unless cancelled, an empty message becomes the generic failure text; this also happens on
    // success, but onPostExecute shows errorMessage only for a false result.
    if (!cancelled && TextUtils.isEmpty(errorMessage)) {
      errorMessage = activity.getString(R.string.msg_failed_to_get_account);
    }
    return success;
  }

  private void showToast(String msg) {
    ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      // Cleared first so only failures from this run are reported.
      errorMessage = "";

      if (cancelled) {
        return false;
      }

      // The whole job counts as one step, so progress goes from 0 of 1 to 1 of 1.
      total = 1;
      publishProgress(new Long[] {0L, total});

      if (!fetchAccountInfo()) {
        return false;
      }

      publishProgress(new Long[] {total, total});

      if (cancelled) {
        return false;
      }

    } catch (Exception e) {
      errorMessage = e.getMessage();
      LogUtil.e(e);
      return false;
    }

    return true;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    progressDialog.dismiss();
    // true passes accountInfo on; otherwise any message is toasted and the callback gets null.
    if (result) {
      if (callback != null) {
        callback.run(accountInfo);
      }
    } else {
      if (!TextUtils.isEmpty(errorMessage)) {
        showToast(errorMessage);
      }
      if (callback != null) {
        callback.run(null);
      }
    }
  }

  @Override
  protected void onProgressUpdate(Long... values) {
    if (total > 0) {
      // Rounds to the nearest percent: 0 of 1 gives 0, 1 of 1 gives 100.
      int percent = (int) (100d * values[0] / values[1] + 0.5);
      progressDialog.setProgress(percent);
    }
  }
}
