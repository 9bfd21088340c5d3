/*
 * Copies selected Google Drive entries into a local directory. doInBackground first expands every
 * folder breadth-first through paged Drive list queries into one flat list, summing file sizes. It
 * then maps each remote path under destDir, creating folders and streaming files through
 * downloadFile. Progress is sent as four values: bytes done and bytes total of the current file,
 * then items done and items total. DownloadProgressDialog draws these on two bars. Cancel closes
 * the shared streams under the task's monitor, and the dialog holds a wake lock from onCreate
 * until onStop.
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

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.dropbox.browser.FileEntry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;

import ui.DriveHelper;

import dialog.ResultCallback2;

public class DownloadFileTask extends CommonTask<Void, Long, Boolean> {
    private final String tag = "DownloadFileTask";

    private Activity activity;
    private ResultCallback2 callback;
    private Drive driveService;
    private ArrayList files;
    /**
     * The custom dialog's cancel button, and its create and stop steps, drive cancelDownload and
     * the wake lock.
     */
    private final DownloadProgressDialog progressDialog;
    private boolean cancelled;
    private String errorMessage;

    private long itemCount;
    private int fileCount;
    private int folderCount;
    private long totalBytes;
    private String totalSizeText;
    private String destDir;
    private boolean overwriteExisting;
    /**
     * Set by downloadFile and closed either there or by cancelDownload. Both closes run inside
     * synchronized (this).
     */
    private OutputStream outputStream;
    private InputStream inputStream;


    private PowerManager.WakeLock wakeLock;
    public final String wakeLockTag = "zipper:" + tag;//$NON-NLS-1$
    /**
     * True selects FULL_WAKE_LOCK, which keeps the screen on as well as the CPU.
     */
    private boolean useFullWakeLock = true;

    /**
     * Groups digits for the byte counter: 1234567 is shown as 1,234,567.
     */
    private DecimalFormat sizeFormat = new DecimalFormat("#,###");//$NON-NLS-1$

    public DownloadFileTask(Activity activity, Drive driveService, ArrayList files, String destDir, boolean overwriteExisting, ResultCallback2 callback) {
        this.activity = activity;
        this.driveService = driveService;
        this.files = files;
        this.destDir = destDir;
        this.overwriteExisting = overwriteExisting;
        this.callback = callback;

        progressDialog = new DownloadProgressDialog(activity);
        progressDialog.setTitle(R.string.popup_menitem_download);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Closing the open streams lets a read or write in progress fail, so the copy loop in
     * downloadFile can end without waiting for the next chunk. The cancelled flag then makes
     * downloadFile delete the partial file instead of throwing.
     */
    private void cancelDownload() {
        errorMessage = this.activity.getString(R.string.canceled2);
        if (!cancelled) {
            cancelled = true;
            cancel(false);
            progressDialog.dismiss();
        }
        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException ignored) {
                    LogUtil.e(ignored);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (Exception e) {
                    LogUtil.e(e);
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

    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.activity.getSystemService(Context.POWER_SERVICE);
            if (useFullWakeLock)
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            else
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            // Not reference counted, so the single release in releaseWakeLock undoes any number of
            // acquire calls.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Wraps text in single quotes and turns each inner quote into '\'' : abc becomes 'abc', it's
     * becomes 'it'\''s'. quoteReplacement stops replaceAll from reading the backslash as an
     * escape.
     */
    public static String shellQuote(String text) {
        return "'" + text.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
    }

    private void showToast(String txt) {
        ToastUtil.show(activity, txt, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (cancelled) return false;
            this.itemCount = files.size();
            this.totalBytes = 0;
            this.fileCount = 0;
            this.folderCount = 0;

            // Each folder is added before its own children are listed, so a folder always comes
            // before its contents and is created before files are written into it.
            ArrayList filesToDownload = new ArrayList();
            for (int idx = 0 ; idx < this.itemCount && !cancelled; idx++) {
                FileEntry ent = (FileEntry)files.get(idx);
                // Entries marked deleted are left out of the download and the counts.
                if (ent.isDeleted) continue;
                if (ent.isFolder) {
                    LinkedList pending = new LinkedList();
                    pending.add(ent);
                    while (!pending.isEmpty()) {
                        if (cancelled) return false;
                        FileEntry entry = (FileEntry)pending.poll();
                        if (entry != null) {
                            filesToDownload.add(entry);
                            folderCount++;

                            // Lists the folder's direct, non-trashed children. Subfolders go back
                            // on the queue, and files are counted at once.
                            String query = shellQuote(entry.id) + " in parents"; //$NON-NLS-1$
                            FileList fileList = null;
                            String pathlower = entry.pathLower;
                            if (!pathlower.endsWith("/"))
                                pathlower += "/"; //$NON-NLS-1$

                            Drive.Files.List request = driveService.files().list();
                            request.setQ( " trashed = false " + " and " + query);
                            String pageToken = null;
                            do {
                                fileList = request.setPageToken(pageToken).setFields(DriveHelper.fileFields()).execute();
                                // This local list hides the files field only inside the page loop.
                                List<File> files = fileList.getFiles();

                                for (File file: files) {
                                    if (cancelled) return false;
                                    FileEntry child = new FileEntry(file, entry.id);
                                    // Child paths are built from the parent's path plus the child
                                    // name, giving, for example, /photos/2020/a.jpg.
                                    child.pathLower = pathlower + child.name;
                                    if (child.isFolder)
                                        pending.add(child);
                                    else {
                                        filesToDownload.add(child);
                                        fileCount++;
                                        totalBytes += child.size;
                                    }
                                }
                                pageToken = fileList.getNextPageToken();
                            } while (!TextUtils.isEmpty(pageToken));
                        }
                    }
                } else {
                    filesToDownload.add(ent);
                    fileCount++;
                    totalBytes += ent.size;
                }
            }

            if (cancelled) return false;
            this.itemCount = filesToDownload.size();
            // An empty selection returns false with an empty message, so no toast appears.
            if (this.itemCount == 0) return false;

            totalSizeText = Formatter.formatFileSize(this.activity, totalBytes);

            // Takes the parent directory of the first entry so that local paths start at the
            // selection. For /photos/2020 the last slash is at 7, so the prefix is /photos and
            // /photos/2020/a.jpg maps to destDir/2020/a.jpg. An entry at the root, such as /a.jpg,
            // gives a slash at 0 and an empty prefix, so the full path is kept.
            String prefix = "";
            int idx = ((FileEntry)filesToDownload.get(0)).pathLower.lastIndexOf('/');
            if (idx > 0 && idx < ((FileEntry)filesToDownload.get(0)).pathLower.length() - 1) {
                prefix = ((FileEntry)filesToDownload.get(0)).pathLower.substring(0, idx);
            }
            publishProgress(0l, 100l, 0l, this.itemCount);
            for (int i = 0 ; i < this.itemCount && !cancelled; i++) {
                FileEntry ent = (FileEntry) filesToDownload.get(i);
                this.progressDialog.statusText = ent.pathLower;
                String pathname = this.destDir;
                if (!pathname.endsWith("/"))
                    pathname += java.io.File.separator;
                String baseDir = pathname;
                String path = ent.pathLower;
                if (prefix.length() > 0) {
                    int bidx = path.indexOf(prefix);
                    // An entry whose path lacks the prefix stops the whole download with false and
                    // no message.
                    if (bidx == -1)
                        return false;
                    path = path.substring(bidx + prefix.length());
                }
                if (path.startsWith("/"))
                    path = path.substring(1);
                pathname += path;
                // Rejects a path whose canonical form leaves destDir, for example a name holding
                // .. segments.
                if (!isInsideDir(baseDir, new java.io.File(pathname)))
                    throw new IOException(this.activity.getString(R.string.error_file_downloading));

                if (ent.isFolder) {
                    java.io.File d = new java.io.File(pathname);
                    if (!d.exists() || !d.isDirectory()) {
                        // A failed mkdirs is reported only on a second external SD card, after the
                        // LollipopFileMgr fallback also fails.
                        boolean ret = d.mkdirs();
                        if (!ret) {
                            // lollipop 신용 외부 디렉토리 쓰기 문제
                            if (LollipopFileMgr.isSecondExternalSDFolder(this.activity, d.getParentFile().getAbsolutePath())) {
                                try {
                                    ret = LollipopFileMgr.createFolder(this.activity, d.getParentFile(), d.getName());
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }

                                if (!ret) {
                                    throw new IOException(this.activity.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                        }
                    }
                } else {
                    downloadFile(ent, pathname, i);
                }
                if (cancelled) return false;
                // A zero byte count leaves the file bar and percent alone and moves only the item
                // bar.
                publishProgress(0l, 100l, (long)(i + 1), this.itemCount);
            }
            // Sent even when a cancel ended the loop early. The flag is checked right after.
            publishProgress(100l, 100l, this.itemCount, this.itemCount);
            if (cancelled) return false;
            return true;
        } catch (Exception e) {
            LogUtil.e(e);

            errorMessage = e.getMessage();
            if (!cancelled && TextUtils.isEmpty(errorMessage))
                errorMessage = this.activity.getString(R.string.error_file_downloading);
            return false;
        }
    }

    /**
     * Compares canonical paths, so symbolic links and .. are resolved first. The separator added
     * to the base keeps a sibling such as /sdcard/dl2 from matching a base of /sdcard/dl.
     */
    private static boolean isInsideDir(String baseDir, java.io.File target) throws IOException {
        String base = new java.io.File(baseDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(base))
            return true;
        String basePrefix = base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator;
        return targetPath.startsWith(basePrefix);
    }

    /**
     * Opens the destination, falling back to LollipopFileMgr on a second external SD card, then
     * streams the Drive content into it. A failed request or read removes the file and throws,
     * unless the download was cancelled; a cancel removes the file without throwing.
     */
    public boolean downloadFile(FileEntry entry, String path, long index) throws IOException {
        java.io.File dstFile = new java.io.File(path);
        try {
            java.io.File parent = dstFile.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            // If neither this nor the SD fallback opens a stream, outputStream stays null and the
            // first write fails, so the file is handled as a failed download.
            outputStream = new FileOutputStream(dstFile);
        } catch (Exception e) {
            LogUtil.e(e);

            if (LollipopFileMgr.isSecondExternalSDFolder(this.activity, dstFile.getParentFile().getAbsolutePath())) {
                try {
                    outputStream = LollipopFileMgr.getOutputStreamForFileCopy(this.activity, dstFile.getParentFile(), dstFile.getName());
                } catch (Exception e1) {
                    LogUtil.e(e1);
                }
            }
        }

        int buffer_size;
        // Uses a 10 KB buffer when readAailableRam reports more than 50, and 4 KB otherwise.
        if (DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) > 50)
            buffer_size = 10 * 1024;
        else
            buffer_size = 4 * 1024;

        boolean failed = false;
        try {
            inputStream = driveService.files().get(entry.id).executeMediaAsInputStream();
            byte[] buf = new byte[buffer_size];
            int bytesRead;
            long totalReadBytes = 0;
            // The read happens before the flag test, so after a cancel one chunk may be read but
            // is not written.
            while ((bytesRead = inputStream.read(buf)) > 0 && !cancelled) {
                outputStream.write(buf, 0, bytesRead);
                totalReadBytes += bytesRead;
                // Counts the current file as item index + 1 while its bytes arrive.
                publishProgress(totalReadBytes, entry.size, index + 1, this.itemCount);
            }
        } catch (Exception e) {
            LogUtil.e(e);
            failed = true;
        }
        publishProgress(entry.size, entry.size, index + 1, this.itemCount);

        synchronized (this) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (Exception e) {
                LogUtil.e(e);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException ignored) {
                    LogUtil.e(ignored);
                }
            }
        }

        if (cancelled)
            dstFile.delete();
        if (failed && !cancelled) {
            dstFile.delete();
            throw new IOException(this.activity.getString(R.string.error_file_downloading));
        }

        // Every path through this method that does not throw returns true.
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
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }

            // Runs the callback with false for a failure, a cancel and an empty selection alike.
            callback.run(false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Skips updates before the item count is known or when it is zero.
        if (itemCount > 0) {
            progressDialog.updateProgress(values);
        }
    }

    class DownloadProgressDialog extends RoundCornerDialog implements View.OnClickListener {
        TextView titleText = null;
        TextView infoText1 = null;
        TextView infoSubText1 = null;
        ProgressBar progressBar1 = null;
        TextView infoText2 = null;
        ProgressBar progressBar2 = null;
        Button cancelButton = null;

        /**
         * Replaced with the current remote path for each item. It becomes the first status line.
         */
        String statusText = "";
        String currentName = "";

        public DownloadProgressDialog(Context context) {
            super(context);
        }

        private void initViews() {
            titleText = (TextView)findViewById(R.id.progressTitle);
            infoText1 = (TextView)findViewById(R.id.infotext1);
            progressBar1 = (ProgressBar)findViewById(R.id.progress1);

            infoSubText1 = (TextView)findViewById(R.id.infotextSub1);

            infoText2 = (TextView)findViewById(R.id.infotext2);
            progressBar2 = (ProgressBar)findViewById(R.id.progress2);
            cancelButton = (Button)findViewById(R.id.cancelBtn);
            cancelButton.setOnClickListener(this);

            progressBar1.setMax(100);
            progressBar2.setMax(100);

            statusText = DownloadFileTask.this.activity.getString(R.string.reading);
            infoText1.setText(statusText);

            infoSubText1.setVisibility(View.VISIBLE);
        }

        /**
         * values[0] > 0 hides the title and fills bar 1: 512000 of 1024000 bytes gives 50, shown
         * as the path followed by (50)% and 512,000/1,024,000. values[2] > 0 fills bar 2: item 3
         * of 8 gives 37.5 + 0.5, truncated to 38. A zero in either slot clears the matching text
         * line.
         */
        protected void updateProgress(Long... values) {
            String statusText1 = this.statusText;
            String sizeInfo = "";
            if (values[0] > 0)  {
                if (titleText.getVisibility() != View.GONE)
                    titleText.setVisibility(View.GONE);     //타이틀 라인 숨기기

                int bytePercent = (int) (((double) values[0] * 100 / values[1]) + 0.5);
                progressBar1.setProgress(bytePercent);
                statusText1 = String.format("%s (%d)%%", this.statusText, bytePercent);//$NON-NLS-N$

                sizeInfo = DownloadFileTask.this.sizeFormat.format(values[0]) + "/" + DownloadFileTask.this.sizeFormat.format(values[1]);//$NON-NLS-1$
            }

            infoText1.setText(statusText1);
            infoSubText1.setText(sizeInfo);

            String countInfo = "";
            if (values[2] > 0) {
                int itemPercent = (int) (((double) values[2] * 100 / values[3]) + 0.5);
                progressBar2.setProgress(itemPercent);
                countInfo = String.format("download size: %s,  %s (%d/%d)  ", DownloadFileTask.this.totalSizeText, currentName,  values[2], values[3]);	//$NON-NLS-1$
            }

            infoText2.setText(countInfo);
        }

        @Override
        public void onClick(View v) {
            if (cancelButton == v) {
                cancelDownload();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Window features must be requested before setContentView, and initViews needs that
            // layout in place for its findViewById calls.
            requestWindowFeature(Window.FEATURE_LEFT_ICON); //상단 제목줄 앞에 아이콘 띄우기 사용시
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

            changeDialogWidth();
            setContentView(R.layout.dropbox_upload_dialog);
            initViews();

            // Tied to the dialog's life: the lock is taken when it is created and released in
            // onStop when it is dismissed.
            acquireWakeLock();
        }

        /* (non-Javadoc)
         * @see android.app.Dialog#onStop()
         */
        @Override
        protected void onStop() {
            super.onStop();
            releaseWakeLock();
        }
    }
}
