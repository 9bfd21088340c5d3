/*
 * Uploads a chosen set of local files and folders to a Dropbox path. Each folder is first expanded
 * into its whole subtree, and that subtree is recreated remotely. doInBackground builds a flat
 * list and records counts and total size, then creates each folder and streams each file through
 * uploadFile, publishing four-value progress that onProgressUpdate hands to the inner
 * UploadProgressDialog. The dialog is shown from the constructor and holds the wake lock from its
 * creation until it stops; its cancel button calls cancelTask, which sets the shared cancelled
 * flag and aborts the live uploader. The run ends in onPostExecute, which dismisses the dialog,
 * toasts any error and reports the outcome through the callback.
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

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class UploadFileTask2 extends CommonTask<Void, Long, Boolean> {
    public final String wakeLockTag = "zipper:UploadFileTask2";
    private final String logTag = "UploadFileTask2";
    private Activity activity;
    private DbxClientV2 client;
    /**
     * Raw selection of File objects; folders in it are expanded by doInBackground, not uploaded as
     * single entries.
     */
    private ArrayList files;
    private String remotePath;
    private boolean overwrite;

    private final UploadProgressDialog progressDialog;
    /**
     * Set by cancelTask and polled by doInBackground between steps; volatile so the loop sees a
     * change made from the cancel button.
     */
    private volatile boolean cancelled;
    /**
     * Holds the number of selected entries while scanning, then the size of the flattened list;
     * onProgressUpdate ignores updates while it is zero.
     */
    private long totalCount;
    private int fileCount, dirCount;
    private long totalBytes;
    private String formattedSize;
    private PowerManager.WakeLock wakeLock;
    /**
     * Always true here, so acquireWakeLock creates a full wake lock rather than a partial one.
     */
    private boolean keepScreenOn = true;
    private String errorMessage;
    /**
     * The upload in progress, kept in a field so cancelTask can abort it mid-stream.
     */
    private UploadUploader uploader;
    private ResultCallback2 callback;
    private DecimalFormat sizeFormat = new DecimalFormat("#,###");

    /**
     * 생성자
     */
    public UploadFileTask2(final Activity activity, DbxClientV2 client, ArrayList files, String remotePath, boolean overwrite, ResultCallback2 callback) {
        this.activity = activity;
        this.client = client;
        this.files = files;
        this.remotePath = remotePath;
        this.overwrite = overwrite;
        this.callback = callback;

        //progress dialog
        this.progressDialog = new UploadProgressDialog(activity);
        progressDialog.setTitle(R.string.upload);
        // Not cancelable, so the back key does not close it; mid-upload the only way out is the
        // cancel button.
        progressDialog.setCancelable(false);

        // A failure to show is only logged, and the task can still run.
        try {
            progressDialog.show();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 작업 취소
     */
    private void cancelTask() {
        // Set before the guard, so the cancel text is in place even when cancel is pressed again.
        errorMessage = activity.getString(R.string.canceled2);
        // Aborting stops the file currently being sent instead of waiting for it to complete.
        if (uploader != null) uploader.abort();
        // Everything below runs at most once however often cancel is pressed, and the callback
        // hears false right away rather than from onPostExecute.
        if (!cancelled) {
            cancelled = true;
            cancel(false);

            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }

            if (callback != null) callback.run(false);
        }
    }

    /**
     * release wakelock
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * acquire wakelock
     */
    private void acquireWakeLock() {
        // The lock is built once and reused; being non-reference-counted, any number of acquire
        // calls are undone by the single release in releaseWakeLock.
        if (wakeLock==null) {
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
     * show toast message
     */
    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... nil) {
        try {
            // Reset on each run so an earlier message does not reach onPostExecute.
            errorMessage = "";
            if (cancelled) return false;

            totalCount = files.size();
            totalBytes = 0;
            fileCount = 0;
            dirCount = 0;
            ArrayList list = new ArrayList<File>();
            // Flattening pass. A plain file is counted and added as is; a folder is walked
            // breadth-first with a queue, added when dequeued and its files added as they are
            // listed, so every folder precedes everything inside it and is created remotely before
            // its contents are uploaded.
            for (int i = 0; i < totalCount && !cancelled; i++) {
                File f = (File)files.get(i);
                if (f.isDirectory()) {
                    LinkedList queue = new LinkedList<File>();
                    queue.add(f);
                    while (!queue.isEmpty()) {
                        if (cancelled) return false;
                        File dir = (File)queue.poll();
                        if (dir != null) {
                            list.add(dir);
                            ++dirCount;
                            // listFiles gives null for an unreadable folder; that folder is still
                            // created remotely but nothing inside it is listed.
                            File[] flist = dir.listFiles();
                            if (flist != null) {
                                for (File lfile : flist) {
                                    if (cancelled) return false;
                                    if (lfile.isDirectory()) {
                                        queue.add(lfile);
                                    } else if (lfile.isFile()) {
                                        list.add(lfile);
                                        fileCount++;
                                        totalBytes += lfile.length();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    fileCount++;
                    list.add(f);
                    totalBytes += f.length();
                }
            }
            if (cancelled) return false;

            totalCount = list.size();
            // Returning here skips the error handling at the bottom, so errorMessage stays empty
            // and onPostExecute shows no toast.
            if (totalCount == 0) return false;

            Context context = activity;
            formattedSize = Formatter.formatFileSize(context, totalBytes);

            // Remote paths are made relative to the parent of the first entry. Example: first
            // entry /sdcard/Photos gives base /sdcard, so /sdcard/Photos/a.jpg becomes
            // Photos/a.jpg and, with remotePath /backup, the target /backup/Photos/a.jpg.
            String base = ((File)list.get(0)).getParent();
            // An entry with no parent leaves base empty, and the full absolute path is appended
            // instead.
            if (base == null) base = "";

            //여기서 부터 작업을 시작한다.
            publishProgress(0L, 100L, 0L, totalCount);
            for (int i = 0; i < totalCount && !cancelled; i++) {
                publishProgress(0L, 100L, Long.valueOf(i), totalCount);

                File f = (File)list.get(i);
                progressDialog.currentFilePath = f.getAbsolutePath();

                String rmtPath = remotePath;
                if (!rmtPath.endsWith("/")) rmtPath += File.separator;
                String fullPath;
                if (base.length() > 0) {
                    // indexOf takes the first occurrence of base anywhere in the path; an entry
                    // that lacks it ends the run with false and an empty message.
                    int idx = f.getAbsolutePath().indexOf(base);
                    if (idx > -1) {
                        fullPath = f.getAbsolutePath().substring(idx + base.length());
                    } else {
                        return false;
                    }
                } else {
                    fullPath = f.getAbsolutePath();
                }
                // Dropping the leading slash avoids a double slash after the separator appended
                // above.
                if (fullPath.startsWith("/")) fullPath = fullPath.substring(1);

                rmtPath += fullPath;

                if (f.isDirectory()) {
                    FolderMetadata meta = client.files().createFolder(rmtPath);
                    if (meta != null) LogUtil.d(logTag, meta.getPathLower());
                } else {
                    // uploadFile either returns true or throws, so upload failures land in the
                    // catch blocks below.
                    if (!uploadFile(f, rmtPath, i, overwrite)) return false;
                }
                if (cancelled) return false;
                publishProgress(100L, 100L, i+1L, totalCount);
            }
            publishProgress(100L, 100L, totalCount, totalCount);

            if (cancelled) return false;
            try {
                // Pauses one second with both bars full before success is returned.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.e(e);
            }

            return true;
        } catch (DbxException e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }

        // After a cancel the message set by cancelTask stands; otherwise an empty exception
        // message is replaced by the generic upload error.
        if (!cancelled) {
            if (TextUtils.isEmpty(errorMessage)) errorMessage = activity.getString(R.string.error_file_uploading);
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Both outcomes dismiss the dialog; only failure toasts, and only when a message is set.
        progressDialog.dismiss();
        if (result) {
            if (callback != null) callback.run(true);
        } else {
            if (!TextUtils.isEmpty(errorMessage)) showToast(errorMessage);
            if (callback != null) callback.run(false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (totalCount > 0) progressDialog.updateProgress(values);
    }

    // uploads one file, reporting progress at most every 100 ms
    public boolean uploadFile(final File file, String targetPath, long idx, boolean force) throws DbxException, IOException {
        // force selects WriteMode.OVERWRITE; otherwise the builder's default mode applies.
        if (force) {
            uploader = client.files().uploadBuilder(targetPath).withMode(WriteMode.OVERWRITE).start();
        } else {
            uploader = client.files().uploadBuilder(targetPath).start();
        }

        OutputStream out = uploader.getOutputStream();
        InputStream is = new FileInputStream(file);

        // Copied in 10240-byte chunks. lastTime starts at zero, so the first chunk always reports
        // and later ones at most every 100 ms; idx+1 is shown, so item 0 displays as 1 of
        // totalCount.
        byte[] buf = new byte[10240];
        try {
            int len;
            long fileLength = file.length(), count = 0, lastTime = 0;
            while ((len = is.read(buf)) > 0) {
                out.write(buf, 0, len);
                count += len;
                if (System.currentTimeMillis()-lastTime >= 100) {
                    lastTime = System.currentTimeMillis();
                    publishProgress(count, fileLength, idx+1L, totalCount);
                }
            }
            // finish commits the upload; if reading or writing throws, it is skipped and the
            // exception is rethrown after cleanup.
            uploader.finish();
        } catch (IOException e) {
            LogUtil.e(e);
            throw e;
        } finally {
            // A failure to close the input is only logged; the uploader is closed whether or not
            // the upload finished.
            try {
                is.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            uploader.close();
        }

        return true;
    }

    /**
     * Upload File Dialog
     */
    class UploadProgressDialog extends RoundCornerDialog implements View.OnClickListener {
        TextView titleView = null;
        TextView infoText1 = null;
        TextView infoTextSub1 = null;
        ProgressBar progress1 = null;
        TextView infoText2 = null;
        ProgressBar progress2 = null;
        Button cancelButton = null;
        String currentFilePath = "";
        String currentLabel = "";

        public UploadProgressDialog(Context context) {
            super(context);
        }

        /**
         * find views
         */
        private void bindViews() {
            // Runs from onCreate after setContentView, so the views exist; updateProgress depends
            // on these fields being bound.
            titleView = (TextView)findViewById(R.id.progressTitle);
            infoText1 = (TextView)findViewById(R.id.infotext1);
            infoTextSub1 = (TextView)findViewById(R.id.infotextSub1);
            progress1 = (ProgressBar)findViewById(R.id.progress1);
            infoText2 = (TextView)findViewById(R.id.infotext2);
            progress2 = (ProgressBar)findViewById(R.id.progress2);
            cancelButton = (Button)findViewById(R.id.cancelBtn);
            cancelButton.setOnClickListener(this);

            progress1.setMax(100);
            progress2.setMax(100);
            infoTextSub1.setVisibility(View.VISIBLE);
        }

        /**
         * values: current bytes, file bytes, current item, total items
         */
        protected void updateProgress(Long... values) {
            String msg1 = currentFilePath;
            String msg2 = "";
            // Example: values 5120, 10240, 3, 8 give file bar 50.0+0.5 truncated to 50 with text
            // 5,120/10,240, and item bar 37.5+0.5 = 38. A zero byte count shows only the path and
            // resets the bar.
            if (values[0] > 0) {
                // The title is hidden once bytes start flowing and is not shown again.
                if (titleView.getVisibility()!=View.GONE) titleView.setVisibility(View.GONE);
                int val = (int) ((values[0] * 100. / values[1]) + 0.5);
                progress1.setProgress(val);
                msg1 = String.format("%s (%d)%%", currentFilePath, val);
                msg2 = sizeFormat.format(values[0]) + "/" + sizeFormat.format(values[1]);
            } else {
                progress1.setProgress(0);
            }
            infoText1.setText(msg1);
            infoTextSub1.setText(msg2);

            msg2 = "";
            // With no items done the item text is cleared.
            if (values[2] > 0) {
                int val = (int) ((values[2] * 100. / values[3]) + 0.5);
                progress2.setProgress(val);
                msg2 = String.format("upload size: %s,  %s (%d/%d)  ", formattedSize, currentLabel, values[2], values[3]);
            }
            infoText2.setText(msg2);
        }

        @Override
        public void onClick(View v) {
            if (cancelButton == v) cancelTask();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_LEFT_ICON);
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
            changeDialogWidth();
            setContentView(R.layout.dropbox_upload_dialog);

            bindViews();
            // The wake lock is tied to the dialog: taken when it is created and released in
            // onStop.
            acquireWakeLock();
        }

        @Override
        protected void onStop() {
            super.onStop();
            releaseWakeLock();
        }
    }

}
