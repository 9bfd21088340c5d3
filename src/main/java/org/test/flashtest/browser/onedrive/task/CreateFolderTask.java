/*
 * Creates one empty folder or one empty file under a OneDrive parent item, chosen by the isFolder
 * flag, while a cancellable progress dialog is shown. The constructor shows the dialog,
 * doInBackground calls createFolder or createFile, and onPostExecute dismisses the dialog, toasts
 * errorMessage on failure and passes true or false to the optional callback. errorMessage is the
 * shared channel between these methods: the client callbacks, the catch blocks, the Cancel button
 * and the fallback text all write it, and doInBackground clears it first. A file is made by
 * uploading a temporary zero-length local file under the requested name.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import cloud.CloudEntry;

import com.microsoft.graph.models.DriveItem;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

import dialog.ResultCallback2;

import prefs.StoragePaths;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

/**
 * Task to create folder/file
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class CreateFolderTask extends CommonTask<Void, Long, Boolean> {

	private final String taskName = "CreateFolderTask";

	private Activity activity;
	private ResultCallback2 callback;
	private OneDriveGraphClient client;
	private String parentId;
	private String folderName;
	private boolean isFolder;

	private final ProgressDialog progressDialog;
	/**
	 * Set once by onUserCancel; doInBackground checks it before and after the remote call, and it
	 * keeps the generic failure text from replacing the cancel message.
	 */
	private boolean cancelled;

	/**
	 * Set to 1 by doInBackground, since one item is created; onProgressUpdate ignores updates
	 * while it is still 0.
	 */
	private long total;
	private String errorMessage;

	public CreateFolderTask(Activity activity, OneDriveGraphClient client, String parentId, String folderName,
							boolean isFolder, ResultCallback2 callback) {
		this.activity = activity;
		this.client = client;
		this.parentId = parentId;
		this.folderName = folderName;
		this.isFolder = isFolder;
		this.callback = callback;

		// show progressDialog
		this.progressDialog = ProgressDialogX.createProgressDialog(activity);
		progressDialog.setMessage(isFolder ? this.activity.getString(R.string.menu_item_createfolder) : this.activity.getString(R.string.explorer_create_file));
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setButton(this.activity.getString(R.string.cancel), (dialog, which) -> onUserCancel());
		// The back key cannot close the dialog, so the Cancel button is the user's only way to
		// stop the task early.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	/**
	 * Only raises the flag and requests cancel(false), so a remote call already running is not
	 * interrupted and the task goes on to its next cancelled check. Repeated clicks just rewrite
	 * the message.
	 */
	private void onUserCancel() {
		errorMessage = activity.getString(R.string.canceled2);
		if (!cancelled) {
			cancelled = true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	private boolean createFile(String parentId, String newFileName) throws IOException {
		// The millisecond suffix gives the temp file a fresh name on each call. The file stays
		// empty, so the upload creates an empty remote file named newFileName, and the finally
		// block deletes it whether or not the upload works.
		File dummy = new File(StoragePaths.onedriveDir + File.separator + "tempFile__" + System.currentTimeMillis());
		if (!dummy.getParentFile().exists()) {
			dummy.getParentFile().mkdirs();
		}
		// An IOException from here leaves the method before the try, so the catch in
		// doInBackground records its message.
		dummy.createNewFile();
		final AtomicBoolean res = new AtomicBoolean(false);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			// No latch is awaited here, so res is true only if onSuccess has already run by the
			// time uploadFile returns.
			client.uploadFile(parentId, dummy, newFileName, new ResultCallback<DriveItem>() {
				@Override
				public void onSuccess(DriveItem driveItem) {
					onCreated(driveItem);
				}

				@Override
				public void onError(Throwable error) {
					errorMessage = error.getMessage();
				}

				public void onCreated(DriveItem driveItem) {
					// The entry is built only to log its name; nothing else from the DriveItem is
					// kept.
					final CloudEntry ce = CloudEntry.fromDriveItem(sdf, driveItem, client.getDriveId());
					LogUtil.d("Created file : " + ce.name);
					res.set(true);
				}
			});
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		} finally {
			dummy.delete();
		}
		// Supplies a generic message when nothing more specific was recorded. It is written even
		// after a success, but onPostExecute only shows it for a false result.
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = String.format(this.activity.getString(R.string.error_create_file), newFileName);
		}
		return res.get();
	}

	private boolean createFolder(String parentId, String newFolderName) {
		final AtomicBoolean res = new AtomicBoolean(false);
		// Holds this thread until one of the two callbacks fires; if createFolderAsync throws,
		// await is skipped and the catch records the message.
		final CountDownLatch done = new CountDownLatch(1);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		try {
			client.createFolderAsync(parentId, newFolderName, new ResultCallback<DriveItem>() {
				@Override
				public void onSuccess(DriveItem driveItem) {
					// countDown sits in finally so the waiting thread is released even if building
					// the CloudEntry throws.
					try {
						onCreated(driveItem);
					} finally {
						done.countDown();
					}
				}

				@Override
				public void onError(Throwable error) {
					errorMessage = error.getMessage();
					done.countDown();
				}

				public void onCreated(DriveItem driveItem) {
					final CloudEntry ce = CloudEntry.fromDriveItem(sdf, driveItem, client.getDriveId());
					LogUtil.d("Created folder : " + ce.name);
					res.set(true);
				}
			});
			// Waits with no timeout; an interrupt lands in the catch below and its message becomes
			// errorMessage.
			done.await();
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		}
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = String.format(this.activity.getString(R.string.error_create_folder), newFolderName);
		}
		return res.get();
	}

	private void showError(String msg) {
		ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
	}

	@Override
	protected Boolean doInBackground(Void... unused) {
		try {
			// Anything written before this point is cleared, so a cancel that came before this
			// line ends in a false result with no toast.
			errorMessage = "";
			if (cancelled) {
				return false;
			}

			// One step only: publishProgress(1, 1) later gives 100 * 1 / 1 + 0.5 = 100.5, cast to
			// 100.
			total = 1L;
			publishProgress(0L, total);

			boolean result = false;
			if (isFolder) {
				result = createFolder(parentId, folderName);
				if(!result) return false;
			} else {
				result = createFile(parentId, folderName);
				if(!result) return false;
			}

			publishProgress(total, total);

			// A cancel during the remote call turns an item that was created into a false result;
			// the item is not removed.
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
		if (total > 0) {
			int p = (int) (100D * values[0] / values[1] + 0.5);
			progressDialog.setProgress(p);
		}
	}

}
