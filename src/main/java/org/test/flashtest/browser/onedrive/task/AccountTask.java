/*
 * Background task that fetches the account's user profile and drive quota through
 * OneDriveGraphClient and delivers them as one text block. The constructor shows a spinner dialog
 * whose cancel button sets the canceled flag. doInBackground calls fetchAccountInfo, which fills
 * resultText from the client callback. onPostExecute then passes resultText or null to the
 * ResultCallback2 and toasts errorMessage on failure. The canceled and errorMessage fields are
 * shared between the UI-thread cancel path and the background work.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.util.concurrent.atomic.AtomicBoolean;

import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.User;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

@RequiresApi(api = Build.VERSION_CODES.N)
public class AccountTask extends CommonTask<Void, Long, Boolean> {

	private String resultText;

	private final String TAG = "AccountTask";

	private final ProgressDialog progressDialog;
	private Activity activity;

	private ResultCallback2 callback;

	private OneDriveGraphClient accountClient;

	private long progressTotal;

	/**
	 * Set by cancelTask from the dialog button and checked by doInBackground and fetchAccountInfo
	 * between steps.
	 */
	private boolean canceled;
	private String errorMessage;

	public AccountTask(final Activity activity, OneDriveGraphClient accountClient, ResultCallback2 callback) {
		this.activity = activity;
		this.accountClient = accountClient;
		this.callback = callback;

		progressDialog = ProgressDialogX.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.reading));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// This button is the only way to close the dialog early, since setCancelable(false) blocks
		// the back key and outside taps.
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
	 * The message is set on every press, but the flag, cancel request and dismissal happen only on
	 * the first.
	 */
	private void cancelTask() {
		errorMessage = this.activity.getString(R.string.canceled2);
		if (!canceled) {
			canceled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns true only when the callback produced non-empty text and no cancel was seen before or
	 * after the client call. The text is read right after fetchAccountInfo returns, so only what
	 * the callback has appended by then counts.
	 */
	private boolean fetchAccountInfo() {
		AtomicBoolean dummy = new AtomicBoolean(false);
		try {
			if (canceled) {
				return dummy.get();
			}
			final StringBuilder sb = new StringBuilder();
			accountClient.fetchAccountInfo(new ResultCallback<AccountInfo>() {

				@Override
				public void onError(Throwable exception) {
					errorMessage = exception.getMessage();
				}

				@Override
				public void onSuccess(AccountInfo result) {
					appendAccountInfo(result);
				}

				private void appendAccountInfo(AccountInfo accountInfo) {
					String userName, accountId, email;
					User na = accountInfo.account;
					// User lines are added only when a user object came back; the email falls back
					// to the user principal name when no mail address is set.
					if (na != null) {
						userName = na.getDisplayName();
						accountId = na.getId();
						if (na.getMail() != null) {
							email = na.getMail();
						} else {
							email = na.getUserPrincipalName();
						}
						LogUtil.d(TAG, "User Info - Name: " + userName + ", ID: " + accountId + ", Email: " + email);
						sb.append("User Name: ").append(userName).append("\n");
						sb.append("User ID: ").append(accountId).append("\n");
						sb.append("Email: ").append(email).append("\n");
					}

					// Append drive information
					Drive di = accountInfo.drive;
					// Drive lines follow the user lines in the same builder, so a missing drive
					// leaves only the user part and a missing user leaves only the drive part.
					if (di != null) {
						Long totalSpace = di.getQuota().getTotal();
						Long usedSpace = di.getQuota().getUsed();
						Long remainingSpace = di.getQuota().getRemaining();
						Long deletedSpace = di.getQuota().getDeleted();
						String state = di.getQuota().getState();
						LogUtil.d(TAG, "Drive Info - Total: " + Formatter.formatFileSize(activity, totalSpace) + ", Used: "
								+ Formatter.formatFileSize(activity, usedSpace) + ", Remaining: "
								+ Formatter.formatFileSize(activity, remainingSpace));

						sb.append("\n=== OneDrive Storage Info ===\n");
						sb.append("Total Space: ").append(Formatter.formatFileSize(activity, totalSpace)).append("\n");
						sb.append("Used Space: ").append(Formatter.formatFileSize(activity, usedSpace)).append("\n");
						sb.append("Remaining Space: ").append(Formatter.formatFileSize(activity, remainingSpace)).append("\n");
						sb.append("Deleted Space: ").append(Formatter.formatFileSize(activity, deletedSpace)).append("\n");

						// Calculate usage percentage
						if (totalSpace > 0) {
							double usagePercent = ((double) usedSpace / totalSpace) * 100;
							sb.append("Usage: ").append(String.format("%.1f%%", usagePercent)).append("\n");
						}

						if (state != null) {
							sb.append("Status: ").append(state).append("\n");
						}
					}
				}
			});

			if (canceled) {
				return dummy.get();
			}
			resultText = sb.toString();
			if (resultText.length() > 0) {
				dummy.set(true);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		}
		// Fills in a generic failure message when none was recorded and the task was not canceled;
		// this also runs on success, but onPostExecute shows the message only for a false result.
		if (!canceled & TextUtils.isEmpty(errorMessage)) {
			errorMessage = this.activity.getString(R.string.msg_failed_to_get_account);
		}
		return dummy.get();
	}

	private void showToast(String message) {
		ToastUtil.show(activity, message, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			errorMessage = "";
			if (canceled) {
				return false;
			}

			// The work counts as one step, the account fetch, so the dialog goes straight from 0
			// to 100 percent.
			progressTotal = 1;
			publishProgress(0L, progressTotal);

			if (!fetchAccountInfo()) {
				return false;
			}

			publishProgress(progressTotal, progressTotal);
			if (canceled) {
				return false;
			}
			return true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			LogUtil.e(e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		progressDialog.dismiss();
		if (result) {
			// read ok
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
		// Rounds to the nearest percent: 0 of 1 gives 0, and 1 of 1 gives 100.
		if (progressTotal > 0) {
			int percent = (int) ((values[0] * 100. / values[1]) + 0.5);
			progressDialog.setProgress(percent);
		}
	}

	/**
	 * Holder the client fills in; either field may be null, and appendAccountInfo then skips the
	 * matching section.
	 */
	public static class AccountInfo {
		public User account;
		public Drive drive;

		public AccountInfo(User userInfo, Drive driveInfo) {
			this.account = userInfo;
			this.drive = driveInfo;
		}
	}

}
