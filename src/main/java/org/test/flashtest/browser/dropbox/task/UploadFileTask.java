/*
 * Uploads a list of local files into one remote folder on a background thread, one file at a time,
 * and shows progress as a percentage in a progress dialog. The loop picks the simple or the
 * streamed upload method according to simpleUpload. Both upload methods record failures in the
 * shared errorMessage field instead of throwing. On the UI thread, finishUpload dismisses the
 * dialog, shows any message on failure, and hands the outcome to the callback. The first failed
 * file stops the run, and files uploaded before it stay uploaded.
 */
package org.test.flashtest.browser.dropbox.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import dialog.ResultCallback2;

@Deprecated
public class UploadFileTask extends AsyncTask<Void, Long, Boolean> {

	private Activity activity;
	private ProgressDialog progressDialog;
	private com.dropbox.client2.a_2<?> apiClient;
	private ResultCallback2<Boolean> callback;

	private ArrayList<File> files;
	private String remotePath;
	/**
	 * Set in uploadFiles and read by updateProgress; while it is still zero, updateProgress leaves
	 * the dialog unchanged.
	 */
	private long fileCount;
	private boolean simpleUpload;
	/**
	 * Checked before the run and before each file, so a file already uploading is not interrupted.
	 */
	private boolean cancelled;
	/**
	 * Written on the background thread and read in finishUpload to decide whether to show a toast.
	 */
	private String errorMessage;

	@Override
	protected Boolean doInBackground(Void... params) {
		return uploadFiles(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		finishUpload(result);
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		updateProgress(progress);
	}

	protected Boolean uploadFiles(Void... params) {
		Boolean result = true;
		try {
			errorMessage = "";
			if (cancelled) {
				return false;
			}

			fileCount = files.size();

			// Publishing 0 of n first moves the dialog to 0% before any upload starts.
			publishProgress(0L, fileCount);

			for (int i = 0; i < fileCount && !cancelled; ++i) {
				File file = files.get(i);
				String newRemotePath = remotePath;
				// For example, remotePath "/docs" and file "a.txt" give "/docs/a.txt", while
				// "/docs/" gets no extra separator.
				if (!remotePath.endsWith("/")) {
					newRemotePath += File.separator;
				}
				newRemotePath += file.getName();
				if (simpleUpload) {
					result = uploadFile(file, newRemotePath);
				} else {
					result = uploadFileStreamed(file, newRemotePath);
				}
				// An early return skips the final 100% update, so the dialog stays at the last
				// file's percentage until it is dismissed.
				if (!result) {
					return false;
				}
				publishProgress((long) (i + 1), fileCount);
			}
			publishProgress(fileCount, fileCount);
			// Cancelling during the loop yields false, usually with an empty message, so no toast
			// appears.
			return cancelled ? false : true;
		} catch (Exception e) {
			errorMessage = e.getMessage();
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	protected void updateProgress(Long... progress) {
		if (fileCount > 0) {
			// Rounds to the nearest percent: 1 of 3 gives 33.3 + 0.5, which is 33, and 2 of 3
			// gives 67.
			int percent = (int) (100.0 * progress[0] / progress[1] + 0.5);
			progressDialog.setProgress(percent);
		}
	}

	protected void finishUpload(Boolean result) {
		progressDialog.dismiss();

		if (result) {
			if (callback != null) {
				callback.run(true);
			}
		} else {
			// A failure with no message, such as a cancelled run, only notifies the callback.
			if (!TextUtils.isEmpty(errorMessage)) {
				showToast(errorMessage);
			}
			if (callback != null) {
				callback.run(false);
			}
		}
	}

	public boolean uploadFile(File file, String remotePath) {
		boolean result = false;
		try {
			// The stream is closed in finally even when the upload call throws, and that exception
			// is then caught below.
			FileInputStream is = new FileInputStream(file);
			try {
				apiClient.a(remotePath, is, file.length(), null);
			} finally {
				closeQuietly(is);
			}
			result = true;
		} catch (com.dropbox.client2.a.i e) {
			e.printStackTrace();
			errorMessage = "This app wasn't authenticated properly.";
		} catch (com.dropbox.client2.a.b_2 e) {
			e.printStackTrace();
			errorMessage = "This file is too big to upload";
		} catch (com.dropbox.client2.a.f e) {
			e.printStackTrace();
			errorMessage = "User canceled";
		} catch (com.dropbox.client2.a.h e) {
			e.printStackTrace();
			if (e.b == 401 || e.b == 403 || e.b == 404 || e.b != 507) {
				// No status code is handled separately; the server's message is used below
			}
			errorMessage = e.a.b;
			if (errorMessage == null) {
				errorMessage = e.a.a;
			}
		} catch (com.dropbox.client2.a.c_2 e) {
			e.printStackTrace();
			errorMessage = "Network error.  Try again.";
		} catch (com.dropbox.client2.a.a_2 e) {
			e.printStackTrace();
			errorMessage = "Unknown error.  Try again.";
		} catch (Exception e) {
			// Any other exceptions can be shown as a toast.
			e.printStackTrace();
			errorMessage = e.getMessage();
		}

		// Fall back to a generic message when none was set
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = activity.getString(R.string.error_file_uploading);
		}
		return result;
	}

	public boolean uploadFileStreamed(File file, String remotePath) {
		boolean result = false;
		try {
			FileInputStream is = new FileInputStream(file);
			try {
				apiClient.a(remotePath, is, file.length(), null, null);
			} finally {
				closeQuietly(is);
			}
			result = true;
		} catch (com.dropbox.client2.a.i e) {
			e.printStackTrace();
			errorMessage = "This app wasn't authenticated properly.";
		} catch (com.dropbox.client2.a.h e) {
			e.printStackTrace();
			if (e.b == 401 || e.b == 403 || e.b == 404 || e.b != 507) {
				// No status code is handled separately; the server's message is used below
			}
			errorMessage = e.a.b;
			if (errorMessage == null) {
				errorMessage = e.a.a;
			}
		} catch (com.dropbox.client2.a.c_2 e) {
			e.printStackTrace();
			errorMessage = "Network error.  Try again.";
		} catch (com.dropbox.client2.a.a_2 e) {
			e.printStackTrace();
			errorMessage = "Unknown error.  Try again.";
		} catch (Exception e) {
			// Any other exceptions can be shown as a toast.
			e.printStackTrace();
			errorMessage = e.getMessage();
		}

		// Fall back to a generic message when none was set
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage = activity.getString(R.string.error_file_uploading);
		}

		return result;
	}

	private static void closeQuietly(FileInputStream is) {
		try {
			// A failure to close is only printed, so an upload that already finished still counts
			// as success.
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		// The message is also written to standard output alongside the toast.
		System.out.println(msg);
		error.show();
	}

}
