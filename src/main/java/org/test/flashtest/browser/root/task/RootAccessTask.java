/*
 * Checks for root access on a background path while a progress dialog with the given text is
 * shown. The dialog appears as soon as the task is constructed and is dismissed in onPostExecute.
 * That method then reports true or false to the callback, toasting the stored error message on
 * failure.
 */
package org.test.flashtest.browser.root.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import fileutil.PermissionWriter;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class RootAccessTask extends CommonTask<Void, Long, Boolean> {
	private Activity activity;
	private String errorMessage;
	private ResultCallback2 callback;
	private ProgressDialog progressDialog;
	private boolean cancelled;

	public RootAccessTask(Activity activity, String text, ResultCallback2 callback) {
		this.activity = activity;
		this.callback = callback;
		progressDialog = ProgressDialogX.createProgressDialog(activity);
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	/**
	 * root 접근을 확인한다. 파라미터는 사용하지 않고 항상 root로 확인한다.
	 */
	private boolean checkRootAccess(boolean _root) throws Exception {
		return PermissionWriter.checkAccess(true);
	}

	/**
	 * root permission 요청
	 */
	private boolean requestRoot() {
		// Any exception from the access check leaves root false and keeps the exception's message
		// as the error.
		boolean root = false;
		try {
			if (checkRootAccess(true))
				root = true;
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		}
		// The access-denied text is filled in whenever no error was recorded, even when access was
		// granted; onPostExecute only shows it for a false result.
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = activity.getString(R.string.access_denied);
		}
		return root;
	}

	private void showError(String msg) {
		ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... veoid) {
		try {
			// Cleared first so the empty-message test in requestRoot sees only errors from this
			// run.
			errorMessage = "";

			if (cancelled) {
				return false;
			}

			// root access requset
			boolean grantRoot;
			grantRoot = requestRoot();
			if (grantRoot == false)
				return false;

			if (cancelled)
				return false;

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
		if (result == true) {
			if (callback != null)
				callback.run(true);
		} else {
			if (!TextUtils.isEmpty(errorMessage))
				showError(errorMessage);
			if (callback != null)
				callback.run(false);
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
	}

}
