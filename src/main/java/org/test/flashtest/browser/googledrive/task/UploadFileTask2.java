/*
 * Uploads the selected local files and folders into one Google Drive folder as a background task,
 * with a progress dialog. doInBackground first expands the selection breadth-first into a flat
 * list of folders and files, counting entries and bytes. It then walks that list in order,
 * creating each folder on Drive and recording its new id by relative path so later entries nest
 * under it, and uploading each file in chunks through uploadFile. Progress from the loop and from
 * the uploader listener goes through publishProgress to the dialog's two bars. The dialog's cancel
 * button sets the shared cancelled flag and closes the open stream; every loop checks that flag.
 * The dialog holds a wake lock while it is shown.
 */
package org.test.flashtest.browser.googledrive.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;
import ui.DriveHelper;

/* uploads local files and folders into a Google Drive folder */
public class UploadFileTask2 extends CommonTask<Void, Long, Boolean> {
    private final String logTag = "UploadFileTask2";

    private Activity activity;
    private boolean isSilent;
    private Drive driveService;
    private String parentId;
    /**
     * Sampled once in the constructor; when true, uploadFile doubles the upload chunk size.
     */
    private boolean wifiEnabled = false;
    /**
     * Shown as a toast by onPostExecute on failure when not empty; set by cancelUpload and by the
     * catch in doInBackground.
     */
    private String errorMessage = null;
    
    final private UploadProgressDialog progressDialog;
    /**
     * Each element is cast to java.io.File in doInBackground.
     */
    private ArrayList selectedFiles = null;

    /**
     * Starts as the number of selected entries, then is replaced by the expanded count of folders
     * plus files; it is the overall progress total and gates onProgressUpdate.
     */
    private long totalCount;
    /**
     * Set by cancelUpload and polled by the worker loops and the upload progress listener.
     */
    private boolean cancelled;
    /**
     * Replaced on each uploadFile call; cancelUpload clears fileContent after closing
     * uploadStream.
     */
    private InputStreamContent fileContent;
    private InputStream uploadStream;
    
    private dialog.ResultCallback2 callback;
    
    public final String wakeLockTag = "zipper:UploadFileTask2";
    /**
     * Created on the first acquire and not reference-counted, so one release drops it however
     * often it was acquired.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Chooses FULL_WAKE_LOCK over PARTIAL_WAKE_LOCK; this class never changes it.
     */
    private boolean keepScreenOn = true;
    
    /**
     * Groups digits with commas, e.g. 1234567 prints as 1,234,567, for the numbers under the
     * per-file bar.
     */
    private DecimalFormat sizeFormat = new DecimalFormat("#,###");

	/**
	 * Filled by the expansion pass in doInBackground; totalSizeText is totalBytes in readable form
	 * for the overall line.
	 */
	private String totalSizeText;
	private long totalBytes;
	private int fileCount;
	private int dirCount;

    
    /**
     * Showing the dialog here runs its onCreate, so the layout is bound and the wake lock taken
     * before the task starts; a failure to show is only logged.
     */
    public UploadFileTask2(Activity activity, Drive driveService, ArrayList selectedFiles, String parentId, boolean isSilent,
            ResultCallback2 callback) {
        this.activity = activity;
        this.driveService = driveService;
        this.selectedFiles = selectedFiles;
        this.parentId = parentId;
        this.isSilent = isSilent;
        this.callback = callback;

        wifiEnabled = NetworkChecker.getInstance().isWifiEnabled(this.activity);

        progressDialog = new UploadProgressDialog(activity);
        progressDialog.setTitle(R.string.upload);
        progressDialog.setCancelable(false);

        try {
            progressDialog.show();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Runs from the dialog's cancel button. A read on the closed stream throws, so a blocking
     * upload in uploadFile ends through its catch, and the flag stops the loops at their next
     * check. The guard makes the dismiss and the false callback happen once, however often the
     * button is pressed.
     */
    private void cancelUpload() {
        errorMessage = activity.getString(R.string.canceled2);
        if (fileContent != null) {
            try {
                if (uploadStream != null) {
                    uploadStream.close();
                }
                fileContent = null;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (cancelled == false) {
        	cancelled = true;
            cancel(false);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    /**
     * Pages through the non-trashed children of the target folder until no next page token is
     * returned, collecting every page. The query is built from the parentId field; the only caller
     * passes that same value. Returns null on any error, which leaves the caller with no names to
     * check for clashes.
     */
    private List listFilesInFolder(String folderId) {
        List list = null;
        StringBuilder query = new StringBuilder();
        query.append(" trashed = false ").append(" and ");
        query.append(DriveHelper.shellQuote(parentId) + " in parents");

        try {
            Drive.Files.List request = driveService.files().list();
            request.setQ(query.toString());
            List all = new ArrayList();
            String pageToken = null;
            do {
                request.setPageToken(pageToken);
                FileList files = request.execute();
                if (files.getFiles() != null) {
                    all.addAll(files.getFiles());
                }
                pageToken = files.getNextPageToken();
            } while (!TextUtils.isEmpty(pageToken));
            list = all;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return list;
    }

    /**
     * Exact, case-sensitive name match; a null list matches nothing.
     */
    private boolean containsFileName(List list, String filename) {
        if (list != null) {
            for (File file : (List<File>) list) {
                if (file.getName().equals(filename)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Called from the dialog's onCreate and balanced by releaseWakeLock in its onStop.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn == true) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
        	// Cleared so that a failure without an exception shows no toast.
        	errorMessage = "";
        	
            if (cancelled) {
                return false;
            }

        	List srcFiles = this.selectedFiles;
        	
            // check file count and total size
            totalCount = srcFiles.size();
            totalBytes = 0;
            fileCount = 0;
            dirCount = 0;
            
            ArrayList checkedFiles = new ArrayList();
            
            for (int i = 0; i < totalCount; i++) {
                if (cancelled) {
                    return false;
                }
                java.io.File file = (java.io.File) srcFiles.get(i);
                // A folder is expanded with a queue. Each dequeued folder is added before its
                // files, and subfolders are added only when dequeued later, so every folder comes
                // before the entries inside it; the upload loop relies on this to find parent ids.
                // For example, A holding file x and folder B yields A, x, B, then B's contents.
                if (file.isDirectory()) {
                    LinkedList list = new LinkedList();
                	list.add(file);
                	
                	while (list.isEmpty() == false) {
                		if (cancelled) {
                			return false;
                		}
                		java.io.File dir = (java.io.File) list.poll();
                		if (dir == null) {
                			continue;
                		}
                		checkedFiles.add(dir);
                		dirCount++;
                		
                		// listFiles returns null for an unreadable folder; that folder is still
                		// created on Drive but stays empty.
                		java.io.File[] files = dir.listFiles();
                		if (files == null) {
                			continue;
                		}

                		for (java.io.File f : files) {
                			if (cancelled) {
                				return false;
                			}

                			if (f.isDirectory()) {
                				list.add(f);
	                		} else if (f.isFile()) {
	                			checkedFiles.add(f);
	                			fileCount++;
	                			totalBytes += f.length();
	                		}
                		}
                	}
                } else {
                	// A selected non-directory is counted as a file without the isFile check used
                	// inside folders.
                	fileCount++;
                	checkedFiles.add(file);
                	totalBytes += file.length();
                }
            }
            
            if (cancelled) {
                return false;
            }
        	
            // From here the total counts folders too, so the overall bar advances for each folder
            // created as well as each file uploaded. An empty list fails with an empty message, so
            // no toast appears.
            totalCount = checkedFiles.size();
            if (totalCount == 0L) {
                return false;
            }
            
            totalSizeText = Formatter.formatFileSize(activity, totalBytes);

            // Paths are made relative to the parent of the first entry: with first entry
            // /sdcard/docs/A the root is /sdcard/docs, and /sdcard/docs/A/B/x.txt becomes
            // /A/B/x.txt, then A/B/x.txt once the leading slash is removed.
            java.io.File f = (java.io.File) checkedFiles.get(0);
            String rootPath = f.getParent();
            if (rootPath == null) {
                rootPath = "";
            }
            // Arguments are per-file progress, per-file maximum, entries done and entries in
            // total.
            publishProgress(0L, 100L, 0L, totalCount);

            String rootFolderId = this.parentId;
            // Fetched once, so clash checks see only what was in the target folder before this
            // run.
            List children = listFilesInFolder(rootFolderId);
            HashMap folderIdMap = new HashMap();
            for (long i = 0; i < totalCount && !cancelled; i++) {
                publishProgress(0L, 100L, i, totalCount);
                f = (java.io.File) checkedFiles.get((int) i);
                // Written on the worker thread and read by updateProgress when the dialog redraws.
                progressDialog.currentName = f.getAbsolutePath();

                // get relative path
                String relativePath = null;
                if (rootPath.length() > 0) {
                    int pos = f.getAbsolutePath().indexOf(rootPath);
                    if (pos != -1) {
                        int startPos = pos + rootPath.length();
                        relativePath = f.getAbsolutePath().substring(startPos);
                    } else {
                        // something wrong
                        return false;
                    }
                } else {
                    relativePath = f.getAbsolutePath();
                }

                if (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                
                // get parent folder id
                String pid = null;
                // The parent key is the relative path up to the last slash, e.g. A/B for
                // A/B/x.txt; a top-level entry such as A has none.
                int spos = relativePath.lastIndexOf('/');
                String parent = (spos > 0) ? relativePath.substring(0, spos) : "";
                // Entries with no parent key, or a parent missing from the map, go straight into
                // the target folder.
                if (parent.length() > 0 && folderIdMap.containsKey(parent)) {
                    pid = (String) folderIdMap.get(parent);
                } else {
                    pid = rootFolderId;
                }
                if (TextUtils.isEmpty(pid)) {
                    return false;
                }
                
                // if aleady exist same name file then change file name
                String targetName = f.getName();
                // Renaming applies only to entries placed directly in the target folder, the only
                // folder whose listing is known. A counter is appended to the first part from
                // splitNameAndExtension and the second part is re-added after a dot when present,
                // e.g. with parts report and pdf it tries report1.pdf, report2.pdf and so on until
                // no listed name matches.
                if (children != null && rootFolderId.equals(pid)) {
                	for (File file : (List<File>)children) {
                		if (file.getName().equals(targetName)) {
                			int loopCnt = 0;
                			do {
                    			String[] names = FileUtil.splitNameAndExtension(file.getName());
                    			targetName = names[0] + (++loopCnt);
                    			if (StringUtils.isNotNull(names[1])) {
                    				targetName += '.' + names[1];
                    			}
                			} while(containsFileName(children, targetName));
                			break;
                		}
                	}
                }

                if (f.isDirectory()) {
                    File dirInfo = new File();
                    dirInfo.setName(targetName);
                    dirInfo.setParents(Collections.singletonList(pid));
                    dirInfo.setMimeType("application/vnd.google-apps.folder");
                    // A folder is created with the Drive folder MIME type. Its id is stored under
                    // its own relative path, so deeper entries find their parent in the map.
                    File newFile = driveService.files().create(dirInfo).setFields("id, parents").execute();
                    if (newFile == null) {
                        return false;
                    }
                    folderIdMap.put(relativePath, newFile.getId());
                } else {
                    // do upload file
                    if (uploadFile(f, pid, i, targetName) == false) {
                        return false;
                    }
                }
                if (cancelled) {
                    return false;
                }
                publishProgress(100L, 100L, i + 1, totalCount);
            }
            publishProgress(100L, 100L, totalCount, totalCount);
            if (cancelled) {
                return false;
            }
        } catch (Exception e) {
            // Any exception ends the run, and its message replaces any cancel message. The generic
            // upload error is used only when not cancelled and the exception carries no message.
            LogUtil.e(e);
            errorMessage = e.getMessage();
            if (cancelled == false && TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(R.string.error_file_uploading);
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null) {
                callback.run(true);
            }
        } else {
            if (TextUtils.isEmpty(errorMessage) == false) {
                showToast(errorMessage);
            }
            if (callback != null) {
                callback.run(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Updates that arrive while the total is zero are dropped.
        if (totalCount > 0L)
            progressDialog.updateProgress(values);
    }

    /**
     * The MIME type comes from the lowercased text after the last dot, so photo.JPG is looked up
     * as jpg. A name with no dot, a trailing dot or an unknown extension keeps
     * application/octet-stream. Errors are only logged and returned as false, so the caller fails
     * without a toast unless a cancel message was set.
     */
    public boolean uploadFile(java.io.File file, String pid, long currentCount, String targetName) {
    	String mimeType = "application/octet-stream";
    	
    	String name = file.getName().toLowerCase();
    	int p = name.lastIndexOf('.');
    	if (p >= 0 && p < name.length() - 1) {
    		mimeType = MIMETypeMap.getMimeType(name.substring(p + 1));
    		if (TextUtils.isEmpty(mimeType))
    			mimeType = "application/octet-stream";
    	}
    	
        File fileMetadata = new File();
        fileMetadata.setName(targetName);
        fileMetadata.setParents(Collections.singletonList(pid));
        
        try {
            // Kept in the fields so cancelUpload can close the stream the upload reads.
            uploadStream = new FileInputStream(file);
            fileContent = new InputStreamContent(mimeType, uploadStream).setLength(file.length());
            Drive.Files.Create request = driveService.files().create(fileMetadata, fileContent);
            request.getMediaHttpUploader().setProgressListener(
                        new UploadProgressListener((int) currentCount, file));

            // 256 KiB per chunk, or 512 KiB when Wi-Fi was on at construction.
            int limitSize = 256 * 1024;
            if (wifiEnabled) {
                int factor = 2;
                limitSize *= factor;
            }

            request.getMediaHttpUploader().setChunkSize(limitSize);
            // Asks Drive to return only the id; a non-null response counts as success.
            File ufile = request.setFields("id").execute();
            if (ufile != null) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Turns uploader events into progress for one file. completedCount is the index of the file,
     * so reporting completedCount + 1 counts the current file as in progress on the overall bar.
     */
    private class UploadProgressListener implements MediaHttpUploaderProgressListener {
        private int completedCount;
        private java.io.File file;

        public UploadProgressListener(int completedCount, java.io.File file) {
            this.completedCount = completedCount;
            this.file = file;
        }

        @Override
        public void progressChanged(MediaHttpUploader uploader) throws IOException {
            // After cancel, events are ignored so the dismissed dialog is not updated.
            if (cancelled) {
                return;
            }
            switch (uploader.getUploadState()) {
                case INITIATION_STARTED:
                    LogUtil.d(logTag, "Upload Progress [" + file + "]: " + "Initiation has started!");
                    break;
                case INITIATION_COMPLETE:
                    LogUtil.d(logTag, "Upload Progress [" + file + "]: " + "Initiation is complete!");
                    break;
                case MEDIA_IN_PROGRESS:
                    LogUtil.d(logTag, "Upload Progress [" + file + "]: " + uploader.getProgress() + "%");
                    // The uploader's fraction is scaled to a percentage, e.g. 0.42 becomes 42 out
                    // of 100.
                    publishProgress((long) (100.0 * (uploader.getProgress())), 100L, completedCount + 1L, totalCount);
                    break;
                case MEDIA_COMPLETE:
                    LogUtil.d(logTag, "Upload Progress [" + file + "]: " + "Upload Complete!");
                    publishProgress(100L, 100L, completedCount + 1L, totalCount);
                    break;
                case NOT_STARTED:
                    LogUtil.d(logTag, "Upload Progress [" + file + "]: " + "Not Started!");
                    break;
            }
        }
    }
    
    class UploadProgressDialog extends RoundCornerDialog implements View.OnClickListener {
        TextView titleView = null;
        TextView infoView = null;
        TextView infoSubView = null;
        ProgressBar progressBar1 = null;
        TextView info2View = null;
        ProgressBar progressBar2 = null;
        Button cancelButton = null;

        String currentName = "";
        String sizeText = "";

        public UploadProgressDialog(Context context) {
            super(context);
        }

        private void bindViews() {
            titleView = (TextView) this.findViewById(R.id.progressTitle);
            infoView = (TextView) this.findViewById(R.id.infotext1);
            infoSubView = (TextView) this.findViewById(R.id.infotextSub1);
            progressBar1 = (ProgressBar) this.findViewById(R.id.progress1);
            info2View = (TextView) this.findViewById(R.id.infotext2);
            progressBar2 = (ProgressBar) this.findViewById(R.id.progress2);
            cancelButton = (Button) this.findViewById(R.id.cancelBtn);
            cancelButton.setOnClickListener(this);

            progressBar1.setMax(100);
            progressBar2.setMax(100);

            infoSubView.setVisibility(View.VISIBLE);
        }

        /**
         * values holds per-file progress, per-file maximum, entries done and entries in total. The
         * title is hidden once any per-file progress arrives. Both percentages round to the
         * nearest whole number: 3 of 8 entries gives 37.5 + 0.5, which truncates to 38.
         */
        protected void updateProgress(Long... values) {
            String info1 = currentName;
            String subText;
            int percentage = 0;
            if (values[0] > 0) {
                if (titleView.getVisibility() != View.GONE)
                    titleView.setVisibility(View.GONE);
                
                percentage = (int) (values[0] * 100.0 / values[1] + 0.5);
                progressBar1.setProgress(percentage);
                // Renders as the name followed by (42)% for 42 percent.
                info1 = String.format("%s (%d)%%", currentName, percentage);
                subText = sizeFormat.format(values[0]) + "/" + sizeFormat.format(values[1]);
            } else {
                progressBar1.setProgress(0);
                subText = "";
            }
            this.infoView.setText(info1);
            this.infoSubView.setText(subText);
            
            String info2 = "";
            // While no entry is done, the overall line is blank and the overall bar is left as it
            // was.
            if (values[2] > 0) {
                percentage = (int) (values[2] * 100.0 / values[3] + 0.5);
                progressBar2.setProgress(percentage);
                info2 = String.format("upload size: %s,  %s (%d/%d)  ", totalSizeText, sizeText, values[2], values[3]);
            }
            this.info2View.setText(info2);
        }

        @Override
        public void onClick(View v) {
            if (this.cancelButton == v) {
                cancelUpload();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                    android.R.drawable.ic_dialog_info);
            this.changeDialogWidth();
            this.setContentView(R.layout.dropbox_upload_dialog);

            bindViews();

            acquireWakeLock();
        }

        @Override
        protected void onStop() {
            super.onStop();
            releaseWakeLock();
        }
    }
}
