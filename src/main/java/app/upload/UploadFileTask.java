/*
 * Uploads the chosen local files and folders to a remote drive on a background thread, with a
 * two-bar progress dialog. doInBackground first flattens every chosen folder breadth-first into
 * one list and sums the file sizes. It then walks that list: for each folder it calls
 * api.createFolder, and for each file it calls uploadFile. folderMap links local parent paths to
 * remote folder ids, so a folder is always created before its contents need its id. Progress and
 * the final result are posted to the app's main handler. Call execute once after construction; the
 * dialog's onCreate takes the wake lock and its onStop releases it and cancels.
 */
package app.upload;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;
import onedrive.OneDriveGraphClient;
import onedrive.ProgressCallback;

public class UploadFileTask extends Thread {
    private final String tag = "UploadFileTask";

    private Activity activity;
    private OneDriveGraphClient api;
    private ResultCallback2 callback;
    private final ProgressDialog2 progressDialog;

    private OneDriveUploader uploader;

    private ArrayList files;
    private String remoteRoot;
    private String errorMessage;
    /**
     * Set by cancel on the main thread and polled by the worker between steps, hence volatile.
     */
    private volatile boolean cancelled;
    private PowerManager.WakeLock wakeLock;
    public final String wakeLockTag = "zipper:UploadFileTask";
    private boolean keepScreenOn = true;
    private long totalBytes;
    private String totalSizeText;
    private long fileCount;
    private DecimalFormat sizeFormat = new DecimalFormat("#,###");

    /**
     * Maps a local directory path to the remote folder id its children go into. It is seeded with
     * the first item's parent mapped to remoteRoot.
     */
    private Hashtable<String, String> folderMap = new Hashtable<>();

    public UploadFileTask(Activity activity, OneDriveGraphClient api, ArrayList files, String remoteRoot, ResultCallback2 callback) {
        this.activity = activity;
        this.api = api;
        this.files = files;
        this.remoteRoot = remoteRoot;
        this.callback = callback;
        uploader = new OneDriveUploader();
        progressDialog = new ProgressDialog2(this.activity);
        progressDialog.setTitle(R.string.upload);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs from the dialog's cancel button and from its onStop, so it can run more than once. The
     * cancelled guard makes the dismiss happen once; without it, dismiss would trigger onStop,
     * which would call cancel again.
     */
    private void cancel() {
        errorMessage = activity.getString(R.string.canceled2);
        try {
            this.uploader.cancelUpload();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // Wakes any thread waiting on this task's monitor so it can see the cancellation.
        synchronized (UploadFileTask.this) {
            notifyAll();
        }
        if (!cancelled) {
            cancelled = true;
            progressDialog.dismiss();
        }
    }

    /**
     * Passes the new folder's id back through nextId, appended to an empty builder, and returns
     * whether creation worked. On failure the exception message is kept. The generic folder error
     * is used only when that message is empty and the task was not cancelled.
     */
    private boolean createRemoteFolder(String parentId, String folderName, StringBuilder nextId) {
        try {
            nextId.append(api.createFolder(parentId, folderName).getId());
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            if (!cancelled && TextUtils.isEmpty(errorMessage)) {
                errorMessage = String.format(activity.getString(R.string.error_create_folder), folderName);
            }
            return false;
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Reference counting is off, so a second acquire does not need a second release: one release
     * in onStop undoes it.
     */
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
     * Values are (bytes done, bytes total, file number, file count), as read by updateProgress.
     * Updates are dropped if there is no app instance or handler, and skipped once the task is
     * cancelled.
     */
    private void reportProgress(final Long... values) {
        ImageViewerApp app = ImageViewerApp.instance;
        if (app != null) {
            Handler h = app.mainHandler;
            if (h != null) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!cancelled) {
                                onProgressUpdate(values);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
            }
        }
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    /**
     * Returns false on cancellation, an empty selection, a failed upload or any exception. The
     * result is not used directly; the finally block posts it to onPostExecute.
     */
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            errorMessage = "";
            if (cancelled) {
                return false;
            }
            fileCount = files.size();
            totalBytes = 0L;
            ArrayList<File> uploadFileList = new ArrayList<File>();
            // Entries are cast to File, so the list passed in must hold only File objects.
            for (int i = 0; i < fileCount && !cancelled; i++) {
                File file = (File) files.get(i);
                if (file.isDirectory()) {
                    // This is a FIFO queue, so each folder is added to uploadFileList before any
                    // of its files or subfolders. The upload loop relies on that order.
                    LinkedList<File> folderList = new LinkedList<File>();
                    folderList.add(file);
                    while (!folderList.isEmpty()) {
                        if (cancelled) {
                            return false;
                        }
                        File folder = folderList.poll();
                        if (folder != null) {
                            uploadFileList.add(folder);
                            // listFiles returns null for unreadable folders; these are kept as
                            // empty folders. Entries that are neither file nor directory are
                            // skipped.
                            File[] subFiles = folder.listFiles();
                            if (subFiles != null) {
                                for (File sub : subFiles) {
                                    if (cancelled) {
                                        return false;
                                    }
                                    if (sub.isDirectory()) {
                                        folderList.add(sub);
                                    } else if (sub.isFile()) {
                                        uploadFileList.add(sub);
                                        totalBytes += sub.length();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    uploadFileList.add(file);
                    totalBytes += file.length();
                }
            }
            if (cancelled) {
                return false;
            }
            // fileCount changes here from the number of chosen items to the number of flattened
            // entries, folders included.
            fileCount = uploadFileList.size();
            if (fileCount == 0) {
                return false;
            } else {
                totalSizeText = Formatter.formatFileSize(activity, totalBytes);
                File firstFile = uploadFileList.get(0);
                // Only the first entry's parent is mapped to remoteRoot. Other top-level items
                // resolve to the root only if they share that parent.
                String rootPath = firstFile.getParent();
                folderMap.put(rootPath, remoteRoot);
                // With file number 0, updateProgress leaves the second bar untouched; this call
                // only resets the first bar.
                reportProgress(0L, 100L, 0L, fileCount);
                for (int i = 0; i < fileCount && !cancelled; i++) {
                    reportProgress(0L, 100L, i + 1L, fileCount);
                    File file = uploadFileList.get(i);
                    // Written by the worker thread and read by updateProgress on the main thread.
                    progressDialog.titleFormat = file.getAbsolutePath();
                    String parentPath = file.getParent();
                    String parentRemotePath = folderMap.get(parentPath);
                    // When the parent has no id yet, a folder named after the parent is created
                    // under the id stored for the parent's own path, if one is stored. The new id
                    // is then cached.
                    if (TextUtils.isEmpty(parentRemotePath)) {
                        File parentFile = file.getParentFile();
                        String remotePhantomPath = folderMap.get(parentFile.getPath());
                        if (StringUtils.isNotNull(remotePhantomPath)) {
                            StringBuilder nextRemotePath = new StringBuilder();
                            if (createRemoteFolder(remotePhantomPath, parentFile.getName(), nextRemotePath)) {
                                folderMap.put(parentPath, nextRemotePath.toString());
                                parentRemotePath = nextRemotePath.toString();
                            } else {
                                if (TextUtils.isEmpty(errorMessage)) {
                                    errorMessage = activity.getString(R.string.error_file_uploading);
                                }
                                throw new Exception(errorMessage);
                            }
                        }
                    }
                    // A folder's new id is stored under its own path, so the entries queued after
                    // it find it as their parent.
                    if (file.isDirectory()) {
                        StringBuilder nextRemotePath = new StringBuilder();
                        if (createRemoteFolder(parentRemotePath, file.getName(), nextRemotePath)) {
                            folderMap.put(file.getPath(), nextRemotePath.toString());
                        } else {
                            if (TextUtils.isEmpty(errorMessage)) {
                                errorMessage = activity.getString(R.string.error_file_uploading);
                            }
                            throw new Exception(errorMessage);
                        }
                    } else {
                        // A failed file ends the run without throwing, so the message comes from
                        // the finally block default.
                        boolean b = uploadFile(file, parentRemotePath, i);
                        if (!b) {
                            return false;
                        }
                    }
                    if (cancelled) {
                        return false;
                    }
                    reportProgress(100L, 100L, i + 1L, fileCount);
                }
                reportProgress(100L, 100L, fileCount, fileCount);
                if (cancelled) {
                    return false;
                }
                success = true;
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
            return false;
        } finally {
            // This also runs on success, but onPostExecute reads errorMessage only when the result
            // is false.
            if (!cancelled && TextUtils.isEmpty(errorMessage)) {
                errorMessage = activity.getString(R.string.error_file_uploading);
            }
            final boolean result = success;
            // completion is always delivered on the main thread
            ImageViewerApp app = ImageViewerApp.instance;
            if (app != null) {
                Handler h = app.mainHandler;
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                onPostExecute(result);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the main thread. It closes the dialog and reports to the callback; on failure it
     * shows a toast first if there is a message.
     */
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null)
                callback.run(true);
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            callback.run(false);
        }
    }

    protected void onProgressUpdate(Long... values) {
        // Guard against the dialog being updated before there are entries to count.
        if (fileCount > 0L)
            progressDialog.updateProgress(values);
    }

    @Override
    public void run() {
        // Runs the whole job synchronously on this thread.
        doInBackground(new Void[]{null});
    }

    /**
     * Parameters are ignored. Thread.start allows only one call, so each task instance runs once.
     */
    public void execute(Void... params) {
        start();
    }

    /**
     * The progress dialog. Its lifecycle drives the wake lock and cancellation. Views exist only
     * after onCreate, so updateProgress must not run before the dialog is shown.
     */
    class ProgressDialog2 extends RoundCornerDialog implements View.OnClickListener {
        TextView titleText = null;
        TextView infoText1 = null;
        TextView infoSub1 = null;
        ProgressBar progressBar1 = null;
        TextView infoText2 = null;
        ProgressBar progressBar2 = null;
        Button cancelButton = null;

        /**
         * Holds the current local path, shown as the first line of text.
         */
        String titleFormat = "";
        String sizeText = "";

        public ProgressDialog2(Context context) {
            super(context);
        }

        /**
         * Must follow setContentView, or findViewById returns null. Both bars use a 0..100 scale,
         * so values are turned into rounded percentages.
         */
        private void bindViews() {
            titleText = (TextView) findViewById(R.id.progressTitle);
            infoText1 = (TextView) findViewById(R.id.infotext1);
            infoSub1 = (TextView) findViewById(R.id.infotextSub1);
            progressBar1 = (ProgressBar) findViewById(R.id.progress1);
            infoText2 = (TextView) findViewById(R.id.infotext2);
            progressBar2 = (ProgressBar) findViewById(R.id.progress2);
            cancelButton = (Button) findViewById(R.id.cancelBtn);
            cancelButton.setOnClickListener(this);
            progressBar1.setMax(100);
            progressBar2.setMax(100);
            infoSub1.setVisibility(View.VISIBLE);
        }

        protected void updateProgress(Long... values) {
            String info1 = titleFormat;
            String info1Sub = "";
            // A negative byte count means the size is unknown, so the bar resets to 0 and only the
            // path is shown.
            if (values[0] >= 0L) {
                if (titleText.getVisibility() != View.GONE) {
                    titleText.setVisibility(View.GONE);
                }
                // Rounds half up. For example, 512 of 2048 bytes gives 25.0 + 0.5, which is 25%. A
                // total of 0 would divide by zero in double arithmetic, and the cast then gives 0.
                int percent = (int) (((double) values[0] * 100 / (double) values[1]) + 0.5);
                progressBar1.setProgress(percent);
                info1 = String.format("%s (%d)%%", titleFormat, percent);
                info1Sub = String.format("%s/%s", sizeFormat.format(values[0]), sizeFormat.format(values[1]));
            } else {
                progressBar1.setProgress(0);
            }
            infoText1.setText(info1);
            infoSub1.setText(info1Sub);
            String info2 = "";
            // File number 0 means no file has started, so the overall line is left blank. For
            // example, 3 of 8 gives 37.5 + 0.5, which is 38%.
            if (values[2] > 0L) {
                int percent = (int) (((double) values[2] * 100 / (double) values[3]) + 0.5);
                progressBar2.setProgress(percent);
                // sizeText is never assigned here, so the line reads like "upload size: 1.2 MB,
                // (3/8)".
                info2 = String.format("%s%s (%d/%d)  ", "upload size: " + totalSizeText + ",  ", this.sizeText, values[2], values[3]);
            }
            infoText2.setText(info2);
        }

        @Override
        public void onClick(View v) {
            if (cancelButton == v) {
                // The task's cancel, not the inherited Dialog.cancel, which stops no upload.
                UploadFileTask.this.cancel();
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

            // Taken when the dialog is created, so the device stays awake for the whole upload.
            acquireWakeLock();
        }

        @Override
        protected void onStop() {
            super.onStop();
            releaseWakeLock();
            cancel();
        }
    }

    /**
     * Uploads a file into the given remote folder.
     *
     * @param file
     *            local file
     */
    public boolean uploadFile(File file, String remoteParent, long fileIndex) {
        // Only a success callback sets the flag. Errors and cancellation leave it false, and
        // doInBackground then returns false. The result is read as soon as upload returns.
        final AtomicBoolean flag = new AtomicBoolean(false);
        uploader.upload(api, remoteParent, file, new ProgressCallback<Void>() {

            @Override
            public void onError(Throwable error) {
            }

            @Override
            public void onCancelled() {
            }

            public void complete(Void result) {
                flag.set(true);
            }

            @Override
            public void onProgress(long current, long max, int speed) {
                // Byte progress for this file is paired with its one-based position in the
                // flattened list.
                reportProgress(current, max, fileIndex + 1, fileCount);
            }

            @Override
            public void onSuccess(Void result) {
                complete(result);
            }
        });

        return flag.get();
    }
}
