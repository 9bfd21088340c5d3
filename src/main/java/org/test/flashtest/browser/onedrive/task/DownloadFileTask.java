/*
 * Downloads the chosen OneDrive entries into a local destination folder as a background task,
 * while a custom dialog shows per-file and overall progress. doInBackground first expands every
 * selected folder breadth-first through the client's listChildren. It collects folders and files
 * into one flat list and sums the file sizes. It then walks that list, creating local directories
 * and streaming each file through downloadFile. The dialog's cancel button sets the shared
 * canceled flag and closes any open streams, under the same lock downloadFile uses to close them.
 * The dialog holds a wake lock from its creation until it stops.
 */
package org.test.flashtest.browser.onedrive.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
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

import androidx.annotation.RequiresApi;

import app.dropbox.browser.FileEntry;

import cloud.CloudEntry;

import dialog.ResultCallback2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.microsoft.graph.models.DriveItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;

import onedrive.OneDriveGraphClient;
import onedrive.ResultCallback;

@RequiresApi(api = Build.VERSION_CODES.N)
public class DownloadFileTask extends CommonTask<Void, Long, Boolean> {
    private Activity activity;
    private OneDriveGraphClient client;
    private String destinationPath;
    /**
     * Raw list of the user's selection; doInBackground casts each element to CloudEntry.
     */
    private ArrayList items;
    private ResultCallback2 onComplete;
    /**
     * Starts as the number of selected entries, then is replaced by the size of the expanded list;
     * onProgressUpdate ignores updates while it is zero.
     */
    private long fileCount;
    /**
     * Set by cancelDownload on the UI thread and polled by the worker between reads, listing calls
     * and items.
     */
    private boolean canceled;
    private String errorMessage;
    /**
     * Created on first acquire and not reference-counted, so a single release frees it however
     * many times acquire ran.
     */
    private PowerManager.WakeLock wakeLock = null;
    public final String wakeLockTag = "zipper:DownloadFileTask";
    /**
     * True selects a full wake lock that also keeps the screen on; false takes a partial lock that
     * only keeps the CPU running.
     */
    private boolean keepScreenOn = true;
    /**
     * Sum of the sizes of every file in the expanded list, formatted once into formattedTotalSize
     * for the dialog's second info line.
     */
    private long totalBytes;
    private DecimalFormat sizeFormat = new DecimalFormat("#,###");
    private final DownloadProgressDialog progressDialog;
    private boolean startFlag;
    private String formattedTotalSize;
    /**
     * Streams of the file being downloaded. Both cancelDownload and downloadFile close and null
     * them while holding this task's lock, so whichever side gets there first closes them and the
     * other sees null.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    public DownloadFileTask(Activity activity,
            OneDriveGraphClient client,
            ArrayList items,
            String destinationPath,
            boolean startFlag,
            ResultCallback2 onComplete) {
        this.activity = activity;
        this.client = client;
        this.items = items;
        this.destinationPath = destinationPath;
        this.startFlag = startFlag;
        this.onComplete = onComplete;

        // The dialog is shown from the constructor, so the constructor must run on the UI thread.
        // Back cannot dismiss it, which leaves the cancel button as the only way out.
        progressDialog = new DownloadProgressDialog(activity);
        progressDialog.setTitle(R.string.popup_menitem_download);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Records the canceled message on every call, but sets the flag, cancels the task and
     * dismisses the dialog only once. Closing the streams afterwards makes a read blocked on the
     * worker thread fail or end instead of waiting for more data.
     */
    private void cancelDownload() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }

        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (Exception e) {
                    LogUtil.e(e);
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

    /**
     * Acquires with no timeout, so the lock stays held until releaseWakeLock runs from the
     * dialog's onStop.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Returns false only when cancel happened while the remote stream was being opened. In that
     * case nothing is written, but any opened input stream is still closed below. A cancel after
     * the file was opened removes the part written.
     */
    private boolean downloadFile(FileEntry fileItem, String destinationFile, long index) throws IOException {
        boolean started = true;
        // The remote stream is opened before the cancel check and stored in the shared field, so
        // the finally block closes it even when nothing gets written.
        inputStream = client.openFileStream(fileItem);
        try {
        if (!canceled) {
            File file = new File(destinationFile);
            OutputStream fo;
            try {
                fo = new FileOutputStream(file);
                outputStream = fo;
            } catch (Exception e) {
                LogUtil.e(e);
                if (LollipopFileMgr.isSecondExternalSDFolder(activity, file.getParentFile().getAbsolutePath())) {
                    try {
                        fo = LollipopFileMgr.getOutputStreamForFileCopy(activity, file.getParentFile(), file.getName());
                        outputStream = fo;
                    } catch (Exception e2) {
                        LogUtil.e(e2);
                    }
                } else {
                    throw e;
                }
            }

            int readTotal = 0;
            int bufSize;
            // Picks a 10 KB buffer when readAailableRam reports more than 50, otherwise 4 KB.
            if (DeviceUtil.readAailableRam(ImageViewerApp.getInstance()) > 50) {
                bufSize = 10 * 1024;
            } else {
                bufSize = 4096;
            }
            byte[] buf = new byte[bufSize];
            long readSize = 0;
            // read returns -1 at end of stream, and a zero-byte read also ends the loop. Checking
            // canceled after each read stops writing as soon as the flag is seen.
            while ((readTotal = inputStream.read(buf)) > 0) {
                if (canceled) {
                    break;
                }
                outputStream.write(buf, 0, readTotal);
                readSize += readTotal;
                // The values are bytes so far in this file, this file's size, its one-based
                // position and the total count, in the order updateProgress reads them.
                publishProgress(readSize, fileItem.size, index + 1, fileCount);
            }
            // Forces the per-file bar to 100% even when the bytes read differ from the size in the
            // entry's metadata.
            publishProgress(fileItem.size, fileItem.size, index + 1, fileCount);
        } else {
            started = false;
        }
        } finally {
        synchronized (this) {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }
        // Removes the partly written file after a cancel, but only when the cancel came after the
        // remote stream was opened.
        if (canceled && started)
            new File(destinationFile).delete();
        }
        return started;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (canceled) {
                return false;
            }

            fileCount = items.size();
            totalBytes = 0;
            // Handed to CloudEntry.fromDriveItem for every listed child.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            ArrayList<CloudEntry> resultItems = new ArrayList<CloudEntry>();
            for (int i = 0; i < fileCount; i++) {
                if (canceled) {
                    break;
                }

                CloudEntry item = (CloudEntry) items.get(i);
                // Folders are expanded breadth-first, and each polled folder is appended before
                // its children. In the result list every folder therefore precedes its contents,
                // so it is created before files are written into it. Example: Docs holding a.txt
                // and sub/b.txt gives Docs, a.txt, sub, b.txt.
                if (item.isFolder) {
                    LinkedList<CloudEntry> queue = new LinkedList<CloudEntry>();
                    queue.add(item);

                    while (!queue.isEmpty()) {
                        if (canceled) {
                            return false;
                        }

                        CloudEntry parent = queue.poll();
                        if (parent != null) {
                            String parentPath = parent.getFullPath();
                            resultItems.add(parent);

                            final ArrayList<CloudEntry> children = new ArrayList<CloudEntry>();

                            // The checks below read errorMessage and children as soon as
                            // listChildren returns, so they see only what the callback has
                            // recorded by then. A recorded error ends the whole download through
                            // the thrown exception.
                            client.listChildren(parent, new ResultCallback<List<DriveItem>>() {
                                @Override
                                public void onError(Throwable throwable) {
                                    errorMessage = throwable.getMessage();
                                    if (TextUtils.isEmpty(errorMessage)) {
                                        errorMessage = activity.getString(R.string.error_file_downloading);
                                    }
                                }

                                @Override
                                public void onSuccess(List<DriveItem> data) {
                                    for (DriveItem driveItem : data) {
                                        CloudEntry item = CloudEntry.fromDriveItem(dateTimeFormat, driveItem, client.getDriveId());
                                        children.add(item);
                                    }
                                }
                            });

                            if (canceled) {
                                return false;
                            }
                            if (!TextUtils.isEmpty(errorMessage)) {
                                throw new Exception(errorMessage);
                            }

                            for (CloudEntry child : children) {
                                if (canceled) {
                                    return false;
                                }

                                child.setCursor(parentPath);
                                if (child.isFolder) {
                                    queue.add(child);
                                } else {
                                    resultItems.add(child);
                                    totalBytes += child.size;
                                }
                            }
                        }
                    }
                } else {
                    resultItems.add(item);
                    totalBytes += item.size;
                }
            }

            if (canceled) {
                return false;
            }

            // From here fileCount includes folders as well as files, since both are in the list.
            // An empty result returns false with no error message, so onPostExecute shows no
            // toast.
            fileCount = resultItems.size();
            if (fileCount == 0) {
                return false;
            }
            formattedTotalSize = Formatter.formatFileSize(activity, totalBytes);

            // Resets both bars; a values[2] of zero leaves the second info line blank.
            publishProgress(0L, 100L, 0L, fileCount);

            for (int i = 0; i < fileCount; i++) {
                if (canceled) {
                    break;
                }
                CloudEntry item = resultItems.get(i);
                // Set on the worker thread and picked up by updateProgress on the next progress
                // update.
                progressDialog.titleText = item.getFullPath();

                // Joins destination and entry path with one slash when neither side has one. For
                // example, "/sdcard/Download" and "Docs/a.txt" give "/sdcard/Download/Docs/a.txt".
                String tmpPath = destinationPath;
                String p = item.getFullPath();
                if (!tmpPath.endsWith("/") && !p.startsWith("/")) {
                    tmpPath += "/";
                }
                tmpPath += p;

                if (item.isFolder) {
                    File f = new File(tmpPath);
                    // An existing directory is kept as is. When mkdirs fails on a secondary SD
                    // card, the folder is created through LollipopFileMgr, and a failure there
                    // aborts with a write-permission message. A failed mkdirs elsewhere is not
                    // treated as an error here.
                    if (f.exists() && f.isDirectory()) {

                    } else {
                        boolean b = f.mkdirs();
                        if (!b) {
                            if (LollipopFileMgr.isSecondExternalSDFolder(activity, f.getParentFile().getAbsolutePath())) {
                                try {
                                    b = LollipopFileMgr.createFolder(activity, f.getParentFile(), f.getName());
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                                if (!b) {
                                    throw new IOException(activity.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                        }
                    }
                } else {
                    // The returned flag is not read; the canceled test right after covers the case
                    // where it would be false.
                    downloadFile(item, tmpPath, i);
                }

                if (canceled) {
                    return false;
                }
                // Moves the overall bar to i + 1 of fileCount once the item is finished.
                publishProgress(0L, 100L, i + 1L, fileCount);
            }

            publishProgress(100L, 100L, fileCount, fileCount);
            if (canceled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            if (!canceled && TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(R.string.error_file_downloading);
            }
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (onComplete != null) {
                onComplete.run(result);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if (onComplete != null) {
                onComplete.run(result);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // Skips updates until fileCount holds a positive count.
        if (fileCount > 0) {
            progressDialog.updateProgress(values);
        }
    }

    /**
     * Progress dialog with two bars: the first for bytes of the current file, the second for items
     * finished out of fileCount. Its cancel button calls cancelDownload, and its lifecycle
     * acquires and releases the wake lock.
     */
    class DownloadProgressDialog extends RoundCornerDialog implements View.OnClickListener {
        TextView titleView = null;
        TextView infoView1 = null;
        ProgressBar progressBar1 = null;
        TextView infoView2 = null;
        ProgressBar progressBar2 = null;
        Button cancelButton = null;
        /**
         * Label for the first bar; it starts as the reading text and is then replaced by each
         * item's path.
         */
        String titleText = "";
        String statusText = "";
        TextView infoSubView = null;

        public DownloadProgressDialog(Context context) {
            super(context);
        }

        private void bindViews() {
            titleView = (TextView) findViewById(R.id.progressTitle);

            infoView1 = (TextView) findViewById(R.id.infotext1);
            progressBar1 = (ProgressBar) findViewById(R.id.progress1);
            infoSubView = (TextView) findViewById(R.id.infotextSub1);

            infoView2 = (TextView) findViewById(R.id.infotext2);
            progressBar2 = (ProgressBar) findViewById(R.id.progress2);

            cancelButton = (Button) findViewById(R.id.cancelBtn);

            cancelButton.setOnClickListener(this);

            progressBar1.setMax(100);
            progressBar2.setMax(100);

            titleText = activity.getString(R.string.reading);
            infoView1.setText(titleText);
            infoSubView.setVisibility(View.VISIBLE);
        }

        protected void updateProgress(Long... values) {
            String infoText1 = titleText;
            String infoText2 = "";
            String subText1 = "";
            // values[0] is positive only once bytes have arrived; before that the first line shows
            // just the title and the sub line is cleared. Example: 512 of 2048 bytes gives 51200 /
            // 2048 + 0.5 = 25.5, truncated to 25%.
            if (values[0] > 0) {
                if (titleView.getVisibility() != View.GONE) {
                    titleView.setVisibility(View.GONE);
                }

                int curProgress = (int) (((double) values[0] * 100) / values[1] + 0.5);
                progressBar1.setProgress(curProgress);
                infoText1 = String.format("%s (%d)%%", titleText, curProgress);
                subText1 = sizeFormat.format(values[0]) + "/" + sizeFormat.format(values[1]);
            }

            infoView1.setText(infoText1);
            infoSubView.setText(subText1);

            // Second bar example: 3 of 8 items gives 37.5 + 0.5 = 38.0, so 38%.
            if (values[2] > 0) {
                int curProgress = (int) (((double) values[2] * 100) / values[3] + 0.5);
                progressBar2.setProgress(curProgress);
                infoText2 = String.format("download size: %s,  %s (%d/%d)  ",
                        formattedTotalSize, statusText, values[2], values[3]);
            }
            infoView2.setText(infoText2);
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

            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

            changeDialogWidth();

            setContentView(R.layout.dropbox_upload_dialog);

            bindViews();

            // Held from here until onStop releases it.
            acquireWakeLock();
        }

        @Override
        protected void onStop() {
            super.onStop();

            releaseWakeLock();

        }


    }
}
