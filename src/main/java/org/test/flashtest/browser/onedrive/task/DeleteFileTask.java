/*
 * Deletes a list of OneDrive entries one after another, showing a horizontal progress bar with a
 * Cancel button. doInBackground walks items in order, calls deleteItem for each one and publishes
 * the count done and the total after every success. It stops at the first failure or once
 * cancelled. onPostExecute dismisses the dialog, toasts errorMessage on failure and reports true
 * or false to the optional callback. Deletions made before a failure or a cancel are not undone.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import cloud.CloudEntry;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

@RequiresApi(api = Build.VERSION_CODES.N)
public class DeleteFileTask extends CommonTask<Void, Long, Boolean> {

	private final String taskName = "DeleteFileTask";
	private Activity activity;
	private OneDriveGraphClient client;
	/**
	 * Raw list whose elements are cast to CloudEntry when used; an element of another type ends
	 * the run through the catch in doInBackground.
	 */
	private ArrayList items;
	private ResultCallback2 callback;

	private final ProgressDialog progressDialog;
	private boolean cancelled;

	private long total;
	private String errorMessage;

	public DeleteFileTask(Activity activity, OneDriveGraphClient client, ArrayList items, ResultCallback2 callback) {
		this.activity = activity;
		this.client = client;
		this.items = items;
		this.callback = callback;

		// show progressDialog
		this.progressDialog = ProgressDialogX.createProgressDialog(activity);
		progressDialog.setMessage(this.activity.getString(R.string.delete_job));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUserCancel();
			}
		});
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * Raises the flag, requests cancel(false) and dismisses the dialog; the loop notices the flag
	 * before the next item.
	 */
	private void onUserCancel() {
		errorMessage = activity.getString(R.string.canceled2);
		if (!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	private boolean deleteItem(CloudEntry entry) {
		final AtomicBoolean res = new AtomicBoolean(false);
		try {
			// res is read right after deleteItem returns, with no wait, so only a callback that
			// has already run counts as success.
			client.deleteItem(entry.id, new ResultCallback<Void>() {
				@Override
				public void onSuccess(Void unused) {
					onDeleted(unused);
				}

				@Override
				public void onError(Throwable error) {
					errorMessage = error.getMessage();
				}

				public void onDeleted(Void unused) {
					LogUtil.d(taskName, "Item deleted: \u2192 " + entry.name);
					res.set(true);
				}
			});
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		}

		// Generic fallback text, written even after a success but shown only when the task returns
		// false.
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = this.activity.getString(R.string.msg_failed_to_delete);
		}
		return res.get();
	}

	private void showError(String msg) {
		ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... unused) {
		try {
			errorMessage = "";
			if (cancelled) {
				return false;
			}
			
			// An empty list gives total 0: the loop is skipped, the task returns true, and
			// onProgressUpdate ignores the updates.
			total = items.size();
			publishProgress(0L, total);
			
			// cancelled is checked before each item, so a cancel takes effect only after the
			// delete in progress returns.
			for (int i = 0; i < total && !cancelled; i++) {
				boolean res = deleteItem((CloudEntry) items.get(i));
				if (!res) {
					return false;
				}
				// Example with three items: after the second delete, 100 * 2 / 3 + 0.5 = 67.17,
				// which is cast to 67 percent.
				publishProgress(i + 1L, total);
			}

			publishProgress(total, total);
			
			if (cancelled) {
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
	protected void onPostExecute(Boolean res) {
		progressDialog.dismiss();
		if (res) {// success
			if(callback != null) {
				callback.run(true);
			}
		} else {// fail
			if (!TextUtils.isEmpty(errorMessage)) {
				showError(errorMessage);
			}
			if(callback != null) callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// Skips the update for an empty list, where the percentage would come from 0 / 0.
		if (total > 0) {
			int p = (int) (100D * values[0] / values[1] + 0.5);
			progressDialog.setProgress(p);
		}
	}

}
