/*
 * Downloads Dropbox files and folders into a local directory on a background task. doInBackground
 * first expands every selected folder breadth-first into one flat list in which each folder comes
 * before its contents, skipping deleted entries and counting files, folders and bytes. It then
 * maps each entry's path, taken relative to the parent of the first entry, under destinationDir,
 * and creates folders or streams files through downloadFile. The inner TransferProgressDialog
 * shows the bytes of the current file and the number of files done, and holds a wake lock from its
 * onCreate to its onStop. cancelTask closes the open streams under the task's lock so that the
 * copy loop stops.
 */
package org.test.flashtest.browser.dropbox.task;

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

import app.dropbox.browser.DropboxHelper;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import dialog.ResultCallback2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;

/**
 * download file task.
 * <p/>
 * This will support multi files, including folder contained.
 */
public class DownloadFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "DownloadFileTask";

    public final String wakeLockTag = "zipper:DownloadFileTask";
    /**
     * With useFullWakeLock at its initial true, acquireWakeLock takes a FULL_WAKE_LOCK; otherwise
     * it takes a PARTIAL_WAKE_LOCK under the same tag.
     */
    private boolean useFullWakeLock = true;
    private PowerManager.WakeLock wakeLock;

    /**
     * Groups digits in the per-file byte text, for example 1,234,567 with the locale's grouping
     * separator.
     */
    private DecimalFormat sizeFormat = new DecimalFormat("#,###");

    private Activity activity;
    private DbxClientV2 client;
    /**
     * A raw list whose elements are cast to Metadata in doInBackground.
     */
    private ArrayList items;
    private String destinationDir;
    private boolean keepStructure;
    private ResultCallback2 resultCallback;

    private final TransferProgressDialog progressDialog;
    private boolean cancelled;
    /**
     * totalBytes sums only file sizes and is formatted once into totalSizeText.
     */
    private long totalBytes;
    /**
     * Starts as the selection size and is then replaced by the size of the expanded list, which
     * also drives the overall progress bar.
     */
    private long totalFiles;

    private String totalSizeText;
    private int fileCount, folderCount;

    private String errorMessage;

    /**
     * The streams of the file in progress; cancelTask and the cleanup in downloadFile both close
     * and clear them inside synchronized(this).
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    public DownloadFileTask(Activity activity, DbxClientV2 client, ArrayList items, String destinationDir,
                            boolean keepStructure, ResultCallback2 resultCallback) {
        this.activity = activity;
        this.client = client;
        this.items = items;
        this.destinationDir = destinationDir;
        this.keepStructure = keepStructure;
        this.resultCallback = resultCallback;

        progressDialog = new TransferProgressDialog(activity);
        progressDialog.setTitle(R.string.popup_menitem_download);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * The flag and the dismissal happen only once. Closing both streams makes a running copy loop
     * fail instead of fetching the next chunk, and the cleanup in downloadFile then deletes the
     * partial file because cancelled is set.
     */
    private void cancelTask() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }

        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The lock is not reference counted, so the single release in releaseWakeLock frees it however
     * often acquire ran. acquire has no timeout, so the lock is held until then.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (useFullWakeLock) {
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
            errorMessage = "";

            if (cancelled)
                return Boolean.FALSE;

            // Phase one builds the flat list of entries to fetch and the totals.
            totalFiles = items.size();
            totalBytes = 0L;
            fileCount = 0;
            folderCount = 0;
            // exclude deleted files or folders.
            ArrayList<Metadata> list = new ArrayList<Metadata>();
            for (int i = 0; i < totalFiles && !cancelled; i++) {
                Metadata item = (Metadata) items.get(i);
                if (item instanceof DeletedMetadata)
                    continue;

                if (item instanceof FolderMetadata) {
                    // Breadth-first walk: each polled folder is added before its file children,
                    // while its subfolders are queued and added later. Every folder therefore
                    // comes before its contents in the list, so it is created before its files are
                    // written.
                    LinkedList<FolderMetadata> q = new LinkedList<FolderMetadata>();
                    q.add((FolderMetadata) item);
                    while (!q.isEmpty()) {
                        if (cancelled)
                            return Boolean.FALSE;

                        FolderMetadata cur = q.poll();
                        if (cur != null) {
                            list.add(cur);
                            folderCount++;
                            // Each folder costs one listFolder call, and the cancel flag is
                            // checked before every folder and every child.
                            for (Metadata child : DropboxHelper.listFolder(client, cur.getPathLower()).getEntries()) {
                                if (cancelled)
                                    return Boolean.FALSE;
                                if (child instanceof DeletedMetadata)
                                    continue;

                                if (child instanceof FolderMetadata) {
                                    q.add((FolderMetadata) child);
                                } else {
                                    list.add(child);
                                    fileCount++;
                                    // Children that are not folders are cast to FileMetadata so
                                    // their size can be added.
                                    totalBytes += ((FileMetadata) child).getSize();
                                }
                            }
                        }
                    }
                } else if (item instanceof FileMetadata) {
                    list.add(item);
                    fileCount++;
                    totalBytes += ((FileMetadata) item).getSize();
                }
            }

            if (cancelled)
                return Boolean.FALSE;

            totalFiles = list.size();
            // A selection that expands to nothing, such as only deleted entries, returns false
            // with an empty message, so no toast appears and the callback gets FALSE.
            if (totalFiles == 0)
                return Boolean.FALSE;

            totalSizeText = Formatter.formatFileSize(activity, totalBytes);

            // calc prefix
            String parentPath = "";
            // The prefix to strip is the parent of the first entry's display path: for
            // "/Photos/Trip" it is "/Photos". For a root entry such as "/a.txt", lastIndexOf gives
            // 0, so the prefix stays empty.
            Metadata item = list.get(0);
            String lowerCaseFullPath = item.getPathDisplay();
            if (StringUtils.isNotNull(lowerCaseFullPath)) {
                int idx = lowerCaseFullPath.lastIndexOf("/");
                if (idx > 0) {
                    parentPath = lowerCaseFullPath.substring(0, idx);
                }
            }
            // end calc prefix

            if (parentPath == null)
                parentPath = "";

            // Progress values are (bytes done, bytes of the current file, files done, total
            // files); this first update shows nothing done.
            publishProgress(0L, 100L, 0L, totalFiles);
            for (int i = 0; i < totalFiles && !cancelled; i++) {
                Metadata metadata = list.get(i);
                // Written from the background loop and read by updateProgress when the next update
                // is drawn.
                progressDialog.statusLabel = metadata.getPathLower();

                // Ensures there is exactly one separator between destinationDir and the relative
                // path.
                String targetPath = destinationDir;
                if (!targetPath.endsWith("/")) {
                    targetPath = targetPath + File.separator;
                }

                String tmpPath = "";
                if (parentPath.length() > 0) {
                    // Cuts at the first occurrence of the prefix. For example,
                    // "/Photos/Trip/a.jpg" with prefix "/Photos" leaves "/Trip/a.jpg", which
                    // becomes "Trip/a.jpg" below. An entry that does not contain the prefix ends
                    // the whole task with false.
                    int idx = metadata.getPathDisplay().indexOf(parentPath);
                    if (idx != -1) {
                        tmpPath = metadata.getPathDisplay().substring(idx + parentPath.length());
                    } else {
                        return Boolean.FALSE;
                    }
                } else {
                    // With an empty prefix the full display path is used, so "/a.txt" maps to
                    // "a.txt" under destinationDir.
                    tmpPath = metadata.getPathDisplay();
                }

                if (tmpPath.startsWith("/")) {
                    tmpPath = tmpPath.substring(1);
                }

                targetPath = targetPath + tmpPath;

                // A failed mkdirs raises an error only when LollipopFileMgr reports the parent as
                // a second external SD folder and its createFolder also fails; otherwise the loop
                // moves on.
                if (metadata instanceof FolderMetadata) {
                    File folder = new File(targetPath);
                    if (!folder.exists() || !folder.isDirectory()) {
                        // create folder
                        boolean isCreate = folder.mkdirs();
                        // on Lollipop, try to create sub folder for 2nd sdcard
                        if (!isCreate) {
                            if (LollipopFileMgr.isSecondExternalSDFolder(activity, folder.getParentFile().getAbsolutePath())) {
                                try {
                                    isCreate = LollipopFileMgr.createFolder(activity, folder.getParentFile(), folder.getName());
                                } catch (Exception ex) {
                                    LogUtil.e(ex);
                                }
                                if (!isCreate) {
                                    throw new IOException(activity.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                        }
                    }
                } else if (metadata instanceof FileMetadata) {
                    // A file inside a selected folder lands in a directory that was created
                    // earlier, because its folder comes before it in the list.
                    downloadFile((FileMetadata) metadata, targetPath, i);
                } else {
                    // Any other metadata type is skipped without a progress update.
                    continue;
                }

                if (cancelled)
                    return Boolean.FALSE;

                // Marks file i+1 as done and resets the per-file pair; for example, 3 of 4 gives
                // (int)(75.0 + 0.5) = 75 percent on the overall bar.
                publishProgress(0L, 100L, i + 1L, totalFiles);
            }
            publishProgress(100L, 100L, totalFiles, totalFiles);

            if (cancelled)
                return Boolean.FALSE;

            return Boolean.TRUE;

        } catch (DbxException ex) {
            // Every DbxException, whether from listFolder or from a download, is reported with one
            // fixed authentication message.
            LogUtil.e(ex);
            errorMessage = "This app wasn't authenticated properly.";
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }

        // Only failures reach this point; the generic download error is used when no message was
        // recorded and the task was not cancelled.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.error_file_downloading);
        }
        return Boolean.FALSE;
    }

    /**
     * Download single file.
     *
     * @throws DbxException
     * @throws IOException
     */
    public boolean downloadFile(FileMetadata metadata, String targetFilePath, long idx) throws DbxException, IOException {
        // Download the file.
        inputStream = client.files().download(metadata.getPathLower(), metadata.getRev()).getInputStream();
        // The input stream opened above for the listed revision is kept in the field so cancelTask
        // can close it. The finally block below closes it even if opening the output fails.
        File targetFile = new File(targetFilePath);
        try {
            try {
                // A plain FileOutputStream is tried first. If it throws and LollipopFileMgr
                // reports the parent as a second external SD folder, that helper's stream is used
                // instead. If there is still no stream, the original error is rethrown as an
                // IOException.
                outputStream = new FileOutputStream(targetFile);
            } catch (Exception ex) {
                LogUtil.e(ex);
                // on lollipop, a folder is located at 2nd sdcard
                if (LollipopFileMgr.isSecondExternalSDFolder(activity, targetFile.getParentFile().getAbsolutePath())) {
                    try {
                        outputStream = LollipopFileMgr.getOutputStreamForFileCopy(activity, targetFile.getParentFile(), targetFile.getName());
                    } catch (Exception ex1) {
                        LogUtil.e(ex1);
                    }
                }
                if (outputStream == null)
                    throw new IOException(ex.getMessage(), ex);
            }
            // Transfer bytes from the inputstream to the outputstream
            byte[] buf;
            // Uses a 10240-byte buffer when readAailableRam reports more than 50, otherwise a
            // 4096-byte buffer.
            if (DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) > 50) {
                buf = new byte[10240];
            } else {
                buf = new byte[4096];
            }
            int len;
            long offset = 0L;
            // Write the data to the file
            while ((len = inputStream.read(buf)) > 0) {
                // A cancel stops the copy before the next write. Each chunk reports bytes so far
                // against the file size; for example, 5120 of 10240 shows 50 percent.
                if (cancelled)
                    break;
                outputStream.write(buf, 0, len);
                offset += len;
                publishProgress(offset, metadata.getSize(), idx + 1, totalFiles);
            }
            // Reports the full size even after a cancel break; the cancel check in doInBackground
            // discards the result afterwards.
            publishProgress(metadata.getSize(), metadata.getSize(), idx + 1, totalFiles);
        } finally {
            // Uses the same lock as cancelTask. The nested finally clears outputStream and still
            // closes inputStream when closing the output throws.
            synchronized (this) {
                try {
                    if (outputStream != null)
                        outputStream.close();
                } finally {
                    outputStream = null;
                    if (inputStream != null)
                        inputStream.close();
                    inputStream = null;
                }
            }
            // A cancelled download has its partially written file deleted.
            if (cancelled)
                targetFile.delete();
        }
        // Returns true whenever no exception escapes, even after a cancel, so doInBackground
        // checks the cancelled flag itself.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissing the dialog runs its onStop, which releases the wake lock, before the result
        // is reported.
        progressDialog.dismiss();
        if (result) {
            if (resultCallback != null) {
                resultCallback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);

            if (resultCallback != null)
                resultCallback.run(Boolean.FALSE);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Updates published before totalFiles is set are ignored.
        if (totalFiles > 0) {
            progressDialog.updateProgress(values);
        }
    }


    /**
     * A dialog with two bars: progressBar1 tracks the bytes of the current file and progressBar2
     * the files done. Its Cancel button calls cancelTask.
     */
    class TransferProgressDialog extends RoundCornerDialog implements View.OnClickListener {
        TextView titleView = null;
        TextView infoText1 = null;
        TextView subInfoText1 = null;
        ProgressBar progressBar1 = null;
        TextView infoText2 = null;
        ProgressBar progressBar2 = null;
        Button cancelButton = null;

        /**
         * statusLabel holds the path of the current entry; progressLabel is placed into the
         * overall line.
         */
        String statusLabel = "";
        String progressLabel = "";

        public TransferProgressDialog(Context context) {
            super(context);
        }

        /**
         * Must run after setContentView, because the views come from the dropbox_upload_dialog
         * layout.
         */
        private void bindViews() {
            titleView = (TextView) findViewById(R.id.progressTitle);
            infoText1 = (TextView) findViewById(R.id.infotext1);
            progressBar1 = (ProgressBar) findViewById(R.id.progress1);
            subInfoText1 = (TextView) findViewById(R.id.infotextSub1);
            infoText2 = (TextView) findViewById(R.id.infotext2);
            progressBar2 = (ProgressBar) findViewById(R.id.progress2);

            cancelButton = (Button) findViewById(R.id.cancelBtn);
            cancelButton.setOnClickListener(this);

            progressBar1.setMax(100);
            progressBar2.setMax(100);

            // Shows the "reading" text until the first transfer update replaces it.
            statusLabel = activity.getString(R.string.reading);
            infoText1.setText(statusLabel);
            subInfoText1.setVisibility(View.VISIBLE);
        }

        protected void updateProgress(Long... values) {
            String progress1Text = statusLabel;
            String progress2Text = "";
            String subProgressText1 = "";

            // The per-file part is drawn only once bytes have moved: it hides the title and shows
            // text such as "path (50)%" with "5,120/10,240". Before that, only the path is shown
            // and the byte text is cleared.
            if (values[0] > 0) {
                if (titleView.getVisibility() != View.GONE)
                    titleView.setVisibility(View.GONE);

                int per = (int) (100.0 * values[0] / values[1] + 0.5);
                progressBar1.setProgress(per);
                progress1Text = String.format("%s (%d)%%", statusLabel, per);
                subProgressText1 = sizeFormat.format(values[0]) + "/" + sizeFormat.format(values[1]);

            }
            infoText1.setText(progress1Text);
            subInfoText1.setText(subProgressText1);
            // In the overall part, 3 of 4 files gives 75 percent; while no file is finished, the
            // line is cleared.
            if (values[2] > 0) {
                int per = (int) (100.0 * values[2] / values[3] + 0.5);
                progressBar2.setProgress(per);
                progress2Text = String.format("download size: %s,  %s (%d/%d)  ", totalSizeText, progressLabel, values[2], values[3]);
            }
            infoText2.setText(progress2Text);
        }

        @Override
        public void onClick(View v) {
            if (cancelButton == v) {
                cancelTask();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView, so this call comes first.
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

            changeDialogWidth();
            setContentView(R.layout.dropbox_upload_dialog);
            bindViews();

            // The wake lock is taken when the dialog is created and released in onStop, which also
            // runs on dismiss.
            acquireWakeLock();
        }

        @Override
        protected void onStop() {
            super.onStop();
            releaseWakeLock();
        }
    }
}
