/*
 * Uploads a list of local files and folders to a remote drive in the background, reporting
 * progress in a ProgressDialog2 and passing the outcome to a callback. uploadFiles first walks
 * each selected folder breadth-first into one flat list, counting files, folders and bytes. It
 * then goes through that list in order: it creates a remote folder for each directory and records
 * its remote id under its local path, and it uploads each file into the folder id found for its
 * parent path. Each file upload blocks the worker thread until an UploadProgressListener or
 * cancelUpload notifies this task. errorMessage is shared by all steps and is shown as a toast
 * when the task fails.
 */
package org.test.flashtest.browser.onedrive.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.dalvero.zipperplus7v2.R;
import org.json.JSONObject;
import org.test.flashtest.browser.common.Callback;
import org.test.flashtest.browser.onedrive.sdk.OverwritePolicy;
import org.test.flashtest.browser.onedrive.sdk.UploadResponse;
import org.test.flashtest.browser.onedrive.sdk.UploadService;

public class UploadFileTask extends AsyncTask {
	final ProgressDialog2 progressDialog;

	private ArrayList<File> files;
	private String rootFolderId;
	private boolean overwrite;
	private UploadService uploader;
	Callback<Boolean> callback;

	UploadResponse request;

	long itemCount;
	String sizeText;
	long totalBytes;
	private int fileCount;
	private int folderCount;

	PowerManager.WakeLock wakeLock;
	boolean keepScreenOn = true;

	Activity activity;

	boolean cancelled;
	private final String tag="UploadFileTask";
	/**
	 * Maps a local directory path to its remote folder id. It is seeded with the parent of the
	 * first item mapped to rootFolderId, and it grows as folders are created.
	 */
	private Hashtable<String, String> parentIdsByPath = new Hashtable<String, String>();
	String errorMessage;

	public final String logTag="UploadFileTask";
	public UploadFileTask(Activity activity, UploadService uploader,
			ArrayList<File> files, String rootFolderId, boolean overwrite, Callback<Boolean> callback) {
		this.activity=activity;
		this.uploader=uploader;
		this.files=files;
		this.rootFolderId=rootFolderId;
		this.overwrite=overwrite;
		this.callback=callback;

		progressDialog = new ProgressDialog2(this, activity);
		progressDialog.setTitle(R.string.upload);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		return uploadFiles();
	}

	@Override
	protected void onPostExecute(Object result) {
		boolean b=(Boolean)result;
		progressDialog.dismiss();
		if (b){
			if (callback!=null){
				callback.run(true);
			}
		}else{
			if (!TextUtils.isEmpty(errorMessage)){
				CharSequence text=errorMessage;
				Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
				System.out.println(text);
				toast.show();
			}
			if (callback!=null){
				callback.run(false);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Each array holds the current item's progress out of 100, the 1-based item number and the
		// item total.
		Long[] longValues = (Long[]) values;
		// itemCount stays zero until the scan has counted the items, so updates sent before that
		// are not passed to the dialog.
		if (itemCount > 0) {
			progressDialog.updateProgress(longValues);
		}
	}

	private Boolean uploadFiles() {
		try {
			errorMessage = "";
			if (cancelled) return false;

			itemCount = files.size();
			totalBytes = 0;
			fileCount = 0;
			folderCount = 0;
			ArrayList<File> uploadFiles = new ArrayList<File>();
			for (int i = 0; i < itemCount; ++i) {
				if (cancelled) return false;

				File file = files.get(i);
				if (file.isDirectory()) {
					// Breadth-first order adds each folder before its contents, so its remote
					// folder exists before any child needs its id.
					Queue<File> queue = new LinkedList<File>();
					queue.add(file);
					while (!queue.isEmpty() ) {
						if (cancelled) return false;

						File folder = queue.poll();
						if (folder == null) continue;

						uploadFiles.add(folder);
						folderCount++;
						File[] children = folder.listFiles();
						// listFiles returns null for an unreadable directory; the folder is still
						// created remotely, but it stays empty.
						if (children == null) continue;

						for (File child : children) {
							if (cancelled) return false;

							if (child.isDirectory()) {
								queue.add(child);
							} else if (child.isFile()){
								uploadFiles.add(child);
								fileCount++;
								totalBytes += child.length();
							}
						}
					}
				} else {
					fileCount++;
					uploadFiles.add(file);
					totalBytes += file.length();
				}
			}
			if (cancelled) return false;

			itemCount = uploadFiles.size();
			// An empty selection fails with an empty errorMessage, so onPostExecute shows no
			// toast.
			if (itemCount == 0) return false;

			sizeText = Formatter.formatFileSize(activity, totalBytes);

			// The parent of the first item stands for rootFolderId. For example, selecting
			// /sdcard/a/x.txt maps /sdcard/a to the root id, and x.txt is then uploaded there.
			File rootFile = uploadFiles.get(0);
			String rootPath = rootFile.getParent();
			parentIdsByPath.put(rootPath, rootFolderId);

			publishProgress(new Long[]{0L, 100L, 0L, itemCount});
			for (int i = 0; i < itemCount && !cancelled; ++i) {
				publishProgress(new Long[]{0L, 100L, (long)i + 1, itemCount});
				File file = uploadFiles.get(i);
				progressDialog.currentPath=file.getAbsolutePath();
				String parentPath = file.getParent();
				String parentId = parentIdsByPath.get(parentPath);
				if (TextUtils.isEmpty(parentId)) {
					File parentFile=file.getParentFile();
					parentId = parentIdsByPath.get(parentFile.getPath());
					if (!TextUtils.isEmpty(parentId)) {
						StringBuffer outputNewFolderId=new StringBuffer();
						if (!createFolder(parentId, parentFile.getName(), "",outputNewFolderId)){
							if (TextUtils.isEmpty(errorMessage)) errorMessage=activity.getString(R.string.error_file_uploading);
							throw new Exception(errorMessage);
						}
						parentId=outputNewFolderId.toString();
						parentIdsByPath.put(parentPath, parentId);
					}
				}
				// The new folder's id is stored under its own path, which is the parent path its
				// queued children look up later.
				if (file.isDirectory()) {
					StringBuffer outputNewFolderId=new StringBuffer();
					if (!createFolder(parentId, file.getName(), "",outputNewFolderId)) {
						if (TextUtils.isEmpty(errorMessage)) errorMessage=activity.getString(R.string.error_file_uploading);
						throw new Exception(errorMessage);
					}
					parentIdsByPath.put(file.getPath(), outputNewFolderId.toString());
				} else {
					// This call returns only after the listener or cancelUpload notifies this
					// task, so the next item never starts early.
					uploadFile(file, parentId, i, overwrite);
				}
				if (cancelled) return false;
				publishProgress(new Long[]{100L, 100L, (long)i + 1, itemCount});
			}
			publishProgress(new Long[]{100L, 100L, itemCount, itemCount});
			return cancelled ? false : true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including one thrown from createFolder with its message, ends the whole
			// run and keeps that message for the toast.
			errorMessage=e.getMessage();
			if (!cancelled && TextUtils.isEmpty(errorMessage)){
				errorMessage=activity.getString(R.string.error_file_uploading);
			}
			return false;
		}
	}

	/**
	 * Runs on a different thread from the upload. It aborts the pending request, wakes a worker
	 * blocked in uploadFile, and marks the task cancelled only once. Because AsyncTask skips
	 * onPostExecute after cancel, the dialog is dismissed here.
	 */
	void cancelUpload() {
		errorMessage=activity.getString(R.string.canceled2);
		if (request!=null) {
			request.cancel();
		}
		// Wake up the worker thread waiting in uploadFile
		synchronized (this) {
			this.notify();
		}
		if (!cancelled) {
			cancelled=true;
			cancel(false);
			progressDialog.dismiss();
		}
	}

	/**
	 * Posts a JSON body holding the name and description to parentId and appends the returned id
	 * to outputNewFolderId. It returns true only when the response has no "error" key; otherwise
	 * it copies the server's error message into errorMessage.
	 */
	private boolean createFolder(String parentId, String name, String description,StringBuffer outputNewFolderId) {
		boolean valuebool =false;
		try {

			Map<String, Object> jsonRawMap = new HashMap<String, Object>();
			jsonRawMap.put("name", name);
			jsonRawMap.put("description", description);

			request=uploader.post(parentId, new JSONObject(jsonRawMap));

			if (request!=null) {
				JSONObject jsonResult = request.getResult();
				if (jsonResult != null) {
					if (!jsonResult.has( "error")) {
						StringBuilder sb = new StringBuilder();
						sb.append("Folder created:\n\n");
						sb.append("ID = ");
						sb.append(jsonResult.optString("id"));
						sb.append("\n");
						sb.append("Name = ");
						sb.append(jsonResult.optString("name"));

						outputNewFolderId.append(jsonResult.optString("id"));
						valuebool = true;
					} else {
						JSONObject errorInfo = jsonResult
								.optJSONObject("error");
						errorMessage=errorInfo.optString("message");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage=e.getMessage();
		}
		if (!cancelled && TextUtils.isEmpty(errorMessage)) {
			errorMessage=String.format(activity.getString(R.string.error_create_folder), name);
		}
		return valuebool;
	}

	/**
	 * Starting the upload while holding the monitor means a notify on this task, which also needs
	 * the monitor, can run only after wait has released it. The result is always true.
	 */
	private boolean uploadFile(File file, String parentId, long index, boolean overwrite) throws InterruptedException{
		// Block until the upload listener or a cancel notifies this task
		synchronized (this) {
			uploader.upload(parentId, file.getName(), file, overwrite ? OverwritePolicy.Overwrite : OverwritePolicy.DoNotOverwrite,
					new UploadProgressListener(this,index), null);
			this.wait();
		}
		return true;
	}

	void acquireWakeLock() {
		// The lock is created lazily and is full or partial depending on keepScreenOn. Because it
		// is not reference-counted, one release cancels any number of acquires.
		if (wakeLock==null) {
			PowerManager powerManager=(PowerManager) activity.getSystemService("power");
			if (keepScreenOn) {
				wakeLock=powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
			} else {
				wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
			}
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	void releaseWakeLock() {
		if (wakeLock!=null) {
			wakeLock.release();
			// Clearing the field makes the next acquire build a new lock, which picks up any
			// change to keepScreenOn.
			wakeLock=null;
		}
	}
}
