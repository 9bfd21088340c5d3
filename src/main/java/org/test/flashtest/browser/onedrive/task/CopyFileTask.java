/*
 * Background task that copies a list of OneDrive entries one at a time into a destination, with a
 * horizontal progress dialog and a cancel button. doInBackground walks the list, calls copyFile
 * with each entry's id, and stops at the first failure or when it sees the canceled flag.
 * onPostExecute dismisses the dialog, toasts any error and reports true or false to the
 * ResultCallback2. The copies go through the activity's oneDriveClient, so the activity must be a
 * OneDriveFileBrowserAct.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import app.overwrite.FileTransferSource;

import app.dropbox.browser.FileEntry;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class CopyFileTask extends CommonTask<Void, Long, Boolean> {

	@SuppressWarnings("unused")
	private final String TAG = "CopyFileTask";

	private final ProgressDialog progressDialog;
	private Activity activity;

	/**
	 * Each element is cast to FileEntry in doInBackground; any other element type throws there and
	 * ends the task as failed.
	 */
	private ArrayList files;
	private String destination;
	private ResultCallback2 callback;

	private long totalCount;

	private boolean canceled;
	private String errorMessage;

	public CopyFileTask(final Activity activity, FileTransferSource driver, ArrayList files, String destination, ResultCallback2 callback) {
		this.activity = activity;
		this.files = files;
		this.destination = destination;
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

	/**
	 * The message is set on every press, but the flag, cancel request and dismissal happen only on
	 * the first.
	 */
	private void cancelTask() {
		errorMessage = this.activity.getString(R.string.canceled2);
		if (!canceled) {
			canceled = true;
			this.cancel(false);
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns true when the client reported no error. An error from the callback is rethrown so it
	 * takes the same path as any other exception: its message is recorded, or a generic
	 * copy-failure message when it has none and the task was not canceled.
	 */
	private boolean copyFile(String sourcePath, String destination) {
		try {
			// the client runs the request on this thread and reports to the callback before returning
			final Throwable[] failure = new Throwable[1];
			((OneDriveFileBrowserAct) activity).oneDriveClient.copyItem(sourcePath, destination, new onedrive.ResultCallback() {
				public void onSuccess(Object result) {
				}

				public void onError(Throwable t) {
					failure[0] = t;
				}
			});
			if (failure[0] != null) throw new Exception(failure[0].getMessage(), failure[0]);
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
			if (!canceled && TextUtils.isEmpty(errorMessage)) {
				errorMessage = this.activity.getString(R.string.msg_failed_to_copy);
			}
			return false;
		}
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

			totalCount = files.size();
			publishProgress(0L, totalCount);

			int index = 0;
			// Entries copied before a failure or cancel stay copied; the loop does not undo them.
			while (index < totalCount) {
				if (canceled) {
					break;
				}
				FileEntry fItem = (FileEntry) files.get(index);
				String destPath = destination;
				// Every entry goes to the same destination, and the source is named by its id, not
				// its path.
				if (!copyFile(fItem.id, destPath)) {
					return false;
				}

				// Reports progress after each success; for example, after the second of four
				// entries it reports 2 of 4, which shows 50 percent.
				publishProgress(index + 1L, totalCount);
				++index;
			}

			// An empty list skips the loop and succeeds; both progress reports are then ignored,
			// since onProgressUpdate requires totalCount above zero.
			publishProgress(totalCount, totalCount);
			// A cancel seen inside the loop breaks out and lands here, turning the result into
			// false.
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
			if (callback != null) {
				callback.run(true);
			}
		} else {
			if (!TextUtils.isEmpty(errorMessage)) {
				showToast(errorMessage);
			}
			// On failure the callback receives false, after any toast.
			if (callback != null) callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (totalCount > 0) {
			// Rounds to the nearest percent: 1 of 3 gives 33.3 plus 0.5, truncated to 33, and 2 of
			// 3 gives 67.
			int percent = (int) ((values[0] * 100. / values[1]) + 0.5);
			progressDialog.setProgress(percent);
		}
	}

}
