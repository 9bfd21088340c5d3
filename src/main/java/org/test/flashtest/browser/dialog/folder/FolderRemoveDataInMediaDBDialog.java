/*
 * Clears MediaStore image entries under a chosen folder while a progress dialog is shown. onCreate
 * starts MediaRemoveTask. On the background thread, scanFolder queries image rows whose data path
 * starts with the folder. queueUpdate builds an update for each row whose file still exists; the
 * update zeroes date taken and date modified and blanks the data path. applyBatches sends the
 * updates as one batch and hands the paths to a MediaScanThread. The outer cancelled flag is
 * shared by onCancel, onClick and the task's onPostExecute, so the callback runs at most once:
 * TRUE after the task finishes, FALSE from the cancel button, and null from a cancel or a stop.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class FolderRemoveDataInMediaDBDialog extends RoundCornerDialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {

    private static final String TAG = "FolderRemoveDataInMediaDBDialog";

    private Context context;
    private ResultCallback2 callback;

    private File folder;
    private ProgressBar progressBar;
    /**
     * Set by whichever path reports a result first; every later path sees true and reports
     * nothing.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    private boolean recursive = false;

    private TextView infoText = null;
    private Button openButton = null;
    private Button cancelButton = null;

    private MediaRemoveTask removeTask;

    public FolderRemoveDataInMediaDBDialog(Context context) {
        super(context);
        this.context = context;
        setOnCancelListener(this);
    }

    /**
     * The fields are assigned before show because show runs onCreate, which reads folder to start
     * the task. The left-icon feature must be requested before onCreate sets the content view.
     */
    public static FolderRemoveDataInMediaDBDialog showRemoveDialog(Context context, String title, File folder, boolean recursive, ResultCallback2 callback) {
        FolderRemoveDataInMediaDBDialog dialog = new FolderRemoveDataInMediaDBDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.callback = callback;
        dialog.folder = folder;
        dialog.recursive = recursive;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    /**
     * Reached from a system cancel and from onStop. It stops a running task and reports null
     * unless a result was already reported.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (!cancelled.get()) {
            cancelled.set(true);
            if (removeTask != null) {
                removeTask.stopTask();
            }
            callback.run(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (openButton == v) {
            if (removeTask == null) {
                removeTask = new MediaRemoveTask(context, folder.getAbsolutePath());
                removeTask.startTask((Void) null);
            }
        } else if (cancelButton == v) {
            // A running task is stopped here. The flag keeps onCancel, reached through onStop
            // on dismiss, from reporting a second result.
            if (!cancelled.getAndSet(true)) {
                if (removeTask != null) {
                    removeTask.stopTask();
                }
                callback.run(Boolean.FALSE);
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_remove_data_in_medaidb_dialog);

        // Variant 2 of the info icon is used under a light theme, and variant 0 otherwise.
        int iconRedId = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(getContext())) {
            iconRedId = DialogHelper2.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconRedId);

        progressBar = (ProgressBar) findViewById(R.id.loadingBar);
        infoText = (TextView) findViewById(R.id.infotext1);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.INVISIBLE);

        cancelButton.setText(R.string.cancel);
        infoText.setText(R.string.reading_a_file);

        removeTask = new MediaRemoveTask(context, folder.getAbsolutePath());
        removeTask.startTask((Void) null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        onCancel(this);
    }

    class MediaRemoveTask extends CommonTask<Void, Void, Void> {

        /**
         * The context is held weakly so the running task doesn't keep it alive. scanFolder and
         * applyBatches check it before they begin.
         */
        WeakReference contextRef;
        String folderPath;
        /**
         * A task-local stop flag, separate from the dialog's AtomicBoolean of the same name. Only
         * stopTask sets it, and the scan loop and applyBatches read it.
         */
        boolean cancelled = false;

        /**
         * batchOps and fallbackOps each get one update per queued image, in the same order. paths
         * holds the file paths to rescan after a batch is applied.
         */
        ArrayList batchOps = new ArrayList();
        ArrayList fallbackOps = new ArrayList();
        ArrayList paths = new ArrayList();

        public MediaRemoveTask(Context context, String folder) {
            this.contextRef = new WeakReference(context);
            this.folderPath = folder;
        }

        /**
         * For id 42, both updates select "_id=42". They differ only in writing an empty string or
         * null to the data column, so the second list can be tried when the first batch throws. If
         * building the second update fails, only the first is queued.
         */
        private void queueUpdate(String id, File imgFile) {
            try {
                paths.add(imgFile.getAbsolutePath());
                ContentProviderOperation.Builder operation = ContentProviderOperation
                        .newUpdate(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        .withSelection("_id=" + id, null)
                        .withValue(MediaStore.Images.Media.DATE_TAKEN, 0L)
                        .withValue(MediaStore.MediaColumns.DATE_MODIFIED, 0L)
                        .withValue(MediaStore.Images.Media.DATA, "");
                batchOps.add(operation.build());

                try {
                    ContentProviderOperation.Builder operation2 = ContentProviderOperation
                            .newUpdate(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            .withSelection("_id=" + id, null)
                            .withValue(MediaStore.Images.Media.DATE_TAKEN, 0L)
                            .withValue(MediaStore.MediaColumns.DATE_MODIFIED, 0L)
                            .withValue(MediaStore.Images.Media.DATA, null);
                    fallbackOps.add(operation2.build());
                } catch (Exception rie) {
                    LogUtil.e(rie);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Applies batchOps under the MediaStore authority. If that throws and the task wasn't
         * stopped, fallbackOps is applied instead. applied becomes true only when a batch returns
         * at least one result.
         */
        private void applyBatches() {
            boolean applied = false;
            try {
                if (contextRef.get() != null) {
                    synchronized (this) {
                        if (batchOps.size() > 0) {
                            ContentProviderResult[] results = ((Context) contextRef.get()).getContentResolver().applyBatch(MediaStore.AUTHORITY, batchOps);
                            if (results != null && results.length > 0) {
                                LogUtil.d(TAG, "" + results[0]);
                                applied = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
                if (!cancelled) {
                    // retry with the alternative operations
                    if (batchOps.size() > 0 && fallbackOps.size() > 0) {
                        try {
                            ContentProviderResult[] results = ((Context) contextRef.get()).getContentResolver().applyBatch(MediaStore.AUTHORITY, fallbackOps);
                            if (results != null && results.length > 0) {
                                LogUtil.d(TAG, "" + results[0]);
                                applied = true;
                            }
                        } catch (Exception re) {
                            LogUtil.e(re);
                        }
                    }
                }
            } finally {
                // The rescan runs only after a batch was applied. The three lists are cleared in
                // every case, so a later call starts with empty lists.
                if (applied) {
                    MediaScanThread scanThread = new MediaScanThread();
                    scanThread.addItems(paths);
                    scanThread.finishScanning(false);
                }
                paths.clear();
                batchOps.clear();
                fallbackOps.clear();
            }
        }

        private void scanFolder() {
            if (contextRef.get() != null) {
                // baseLen lets the non-recursive branch skip a row whose path is no longer than
                // the folder path itself.
                int baseLen = folderPath.length();
                ContentResolver contentResolver = ((Context) contextRef.get()).getContentResolver();
                String[] PROJECTION = new String[] {
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                };
                // sqlEscapeString quotes the value and doubles any single quote, so a folder name
                // with an apostrophe still forms a valid LIKE pattern ending in %.
                String where = MediaStore.Images.Media.DATA + " like " + DatabaseUtils.sqlEscapeString(folderPath + "%");

                Cursor cursor = null;
                try {
                    // A failed query is logged and leaves cursor null. That skips the loop, and
                    // applyBatches then finds empty lists and writes nothing.
                    cursor = MediaStore.Images.Media.query(contentResolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, where, MediaStore.Images.ImageColumns.DATA + " ASC");
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }

                if (cursor != null) {
                    int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
                    int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                    int filePathColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    int dateColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

                    try {
                        // The stop flag is checked on each row, so stopTask ends the scan after
                        // the current row.
                        while (cursor.moveToNext() && !cancelled) {
                            String bucketName = cursor.getString(bucketNameColumn);
                            String filePath = cursor.getString(filePathColumn);
                            int imageId = cursor.getInt(imageIdColumn);
                            String takenDate = cursor.getString(dateColumn);

                            // Rows without a bucket display name are skipped, and only files still
                            // present on disk are queued.
                            if (bucketName == null || bucketName.length() == 0) {
                                continue;
                            }

                            File imgFile = new File(filePath);
                            boolean exist = imgFile.exists();

                            // When recursive is set, each existing file under the prefix is
                            // queued. Otherwise the parent must equal the folder: for
                            // "/sdcard/DCIM", "/sdcard/DCIM/a.jpg" is queued but
                            // "/sdcard/DCIM/Camera/b.jpg" is not.
                            if (recursive) {
                                if (exist) {
                                    queueUpdate(String.valueOf(imageId), imgFile);
                                }
                            } else {
                                if (filePath.length() > baseLen) {
                                    if (folderPath.equals(imgFile.getParentFile().getAbsolutePath())) {
                                        if (exist) {
                                            queueUpdate(String.valueOf(imageId), imgFile);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } catch (OutOfMemoryError e) {
                        LogUtil.e(e);
                    }

                    // Exceptions and OutOfMemoryError from the loop are caught above. The cursor
                    // is still closed here, and the updates queued so far are still applied unless
                    // the task was stopped.
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                if (!cancelled) {
                    applyBatches();
                }
            }
        }

        /**
         * The first call requests cancellation and sets the flag that the scan loop and
         * applyBatches read; later calls do nothing.
         */
        public void stopTask() {
            if (!cancelled) {
                cancel(false);
                cancelled = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            scanFolder();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The dialog's flag is set before dismiss. The onStop that dismiss triggers would
            // otherwise call onCancel and report null ahead of TRUE.
            if (!FolderRemoveDataInMediaDBDialog.this.cancelled.get()) {
                FolderRemoveDataInMediaDBDialog.this.cancelled.set(true);
                try {
                    // dismiss can throw IllegalArgumentException when the window is already
                    // detached. The exception is only logged, so TRUE is still reported.
                    FolderRemoveDataInMediaDBDialog.this.dismiss();
                } catch (IllegalArgumentException e) {
                    LogUtil.e(e);
                }
                callback.run(Boolean.TRUE);
            }
        }
    }
}
