/*
 * Progress dialog that moves a list of RecycleItem entries into a target folder on a background
 * task. onCreate sets up the bar and the cancel and dismiss listeners, then startMoving runs a
 * free-space check and, if it passes, a MoveTask. The task walks folders breadth-first and moves
 * each file either with transferRemovingSource plus MediaStore cleanup (internal source) or with
 * transfer alone, publishing name, total and done counts. Cancel, dismissal and the task's stopped
 * flag are polled between files, and onPostExecute reports through the success or error callback
 * before dismissing.
 */
package pelmelix.dialog;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;
import app.trash.AbstractFileOp;
import app.trash.MoveTarget;
import app.trash.RecycleItem;

import dialog.ResultCallback2;

import app.trash.FileNode;

import trashcan.task.CalculateUsableSpaceTask;

/**
 * Holds the caller's context, files and callbacks. The counters totalCount and processedCount are
 * shared by the task's walk and the progress bar.
 */
@Deprecated
public class MoveFromHiddenZoneProgressDialog extends ProgressDialog {
    /**
     * Set to null once onPostExecute finishes.
     */
    private Context context;
    private File targetDir;
    /**
     * Raw list whose elements startMoving and moveItems treat as RecycleItem.
     */
    private List files;
    /**
     * Progress maximum: it starts at files.size() in onCreate and grows by each listed folder's
     * child count.
     */
    private int totalCount;
    /**
     * Incremented once per file move attempt, including sources that no longer exist.
     */
    private int processedCount;
    private CalculateUsableSpaceTask spaceTask;
    private MoveTask moveTask;
    /**
     * Set by the dismiss listener; read by shouldStop and by the space-check callback so that
     * neither continues after dismissal.
     */
    private boolean dismissed = false;
    private ResultCallback2 onError;
    private ResultCallback2 onSuccess;
    /**
     * Chooses ConflictPolicy OverWrite instead of ReqConfirm for every transfer.
     */
    private boolean overwrite;
    /**
     * Chooses the media-aware move path, and affects whether the free-space check examines the
     * destination.
     */
    private boolean sourceIsInternal;

    /**
     * Background mover whose progress values are three strings: display name, total count and
     * processed count.
     */
    class MoveTask extends CommonTask<Void, String, Void> {
        private final String logTag = MoveTask.class.getSimpleName();
        private RecycleBinManager lister;
        /**
         * Set by stopTask, by doInBackground when it ends early, and at the end of onPostExecute;
         * it is also passed to each transfer call.
         */
        private AtomicBoolean stopped = new AtomicBoolean(false);
        /**
         * errorMessage, failed and error are filled when moveItems catches an exception; failed is
         * also set when the walk returns false without a stop request.
         */
        private String errorMessage = "";
        private boolean failed = false;
        private boolean overwrite = false;
        private Exception error;
        /**
         * MediaStore delete operations that flushMediaOps applies in one batch.
         */
        private ArrayList<ContentProviderOperation> pendingMediaOps = new ArrayList<>();

        public MoveTask(RecycleBinManager lister, boolean overwrite) {
            this.lister = lister;
            this.overwrite = overwrite;
        }

        /**
         * True once the dialog is dismissed, stopTask has been called or the task is cancelled;
         * polled before each entry and after each child.
         */
        private boolean shouldStop() {
            return dismissed || stopped.get() || isCancelled();
        }

        /**
         * Breadth-first walk of one folder. wrapperMap and destMap, keyed by source absolute path,
         * give each queued folder its RecycleItem and destination path. Children are listed
         * through the name resolver: subfolders are queued with destination destRoot/name, and
         * files are moved at once. The first failure or stop returns false.
         */
        private boolean moveDirectoryPlain(AbstractFileOp op, RecycleItem dir) throws IOException {
            LinkedList<File> q = new LinkedList<File>();
            q.add(op.getSourceFile());

            HashMap<String, RecycleItem> wrapperMap = new HashMap<>();
            wrapperMap.put(op.getSourceFile().getAbsolutePath(), dir);
            HashMap<String, String> destMap = new HashMap<>();
            destMap.put(op.getSourceFile().getAbsolutePath(), op.getTargetName());
            try {
                while (q.size() > 0) {
                    File folder = q.removeFirst();
                    RecycleItem wrapper = wrapperMap.get(folder.getAbsolutePath());
                    // destRoot is the destination path under which this folder's children are
                    // placed.
                    String destRoot = destMap.get(folder.getAbsolutePath());
                    List<RecycleItem> subFiles = lister.getNameResolver().listChildren(folder, wrapper);
                    if (subFiles != null && subFiles.size() > 0) {
                        // Example: a single top-level folder holding 3 files raises the maximum
                        // from 1 to 4 here, and processedCount reaches 3.
                        totalCount += subFiles.size();
                        publishProgress(folder.getName(), String.valueOf(totalCount), String.valueOf(processedCount));
                        for (RecycleItem wrapperSub : subFiles) {
                            if (wrapperSub.isDirectory()) {
                                wrapperMap.put(wrapperSub.getRawFile().getAbsolutePath(), wrapperSub);
                                destMap.put(wrapperSub.getRawFile().getAbsolutePath(), new File(destRoot, wrapperSub.getName()).getAbsolutePath());
                                q.add(wrapperSub.getRawFile());
                            } else {
                                FileNode moveSpec = new FileNode(wrapperSub.getRawFile(), new File(destRoot, wrapperSub.getName()));
                                if (!moveFilePlain(moveSpec)) {
                                    return false;
                                }
                            }
                            if (shouldStop()) {
                                return false;
                            }
                        }
                    } else {
                        // A folder with no children, or a null listing, is moved as a single entry
                        // to its own destination.
                        FileNode moveSpec = new FileNode(folder, new File(destRoot));
                        if (!moveFilePlain(moveSpec)) {
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                wrapperMap.clear();
                destMap.clear();
            }
        }

        /**
         * Moves each top-level entry to targetDir/name, stopping at the first failure or stop
         * request.
         */
        private boolean moveEntriesPlain(List<RecycleItem> files) throws IOException {
            for (RecycleItem file : files) {
                if (shouldStop()) {
                    return false;
                }
                FileNode moveSpec = new FileNode(file.getRawFile(), new File(targetDir, file.getName()));
                boolean isSuccess = false;
                if (file.isDirectory()) {
                    isSuccess = moveDirectoryPlain(moveSpec, file);
                } else {
                    isSuccess = moveFilePlain(moveSpec);
                }
                if (!isSuccess) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Counts and reports the file before moving it. A source that no longer exists counts as
         * done without a transfer. For media targets, lister.deleteFile is then called on a File
         * built from getTargetName(); an IOException there is only logged and leaves the result
         * unchanged.
         */
        private boolean moveFilePlain(FileNode file) throws IOException {
            LogUtil.d(logTag, file.getSourceFile() + " -> " + file.getTargetFile());
            processedCount++;
            publishProgress(file.getTargetFile().getName(), String.valueOf(totalCount), String.valueOf(processedCount));
            if (file.getSourceFile() != null && !file.getSourceFile().exists()) {
                return true;
            }
            boolean result = file.transfer(overwrite ? MoveTarget.ConflictPolicy.OverWrite : MoveTarget.ConflictPolicy.ReqConfirm, stopped);
            if (result) {
                try {
                    if (StorageFileUtils.isMediaFile(file.getTargetFile())) {
                        lister.deleteFile(new File(file.getTargetName()));
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
            return result;
        }

        /**
         * Applies the queued deletes in one applyBatch call against MediaStore. Errors are only
         * logged, and the queue is emptied either way, so a failed batch is not retried.
         */
        private void flushMediaOps() {
            if (pendingMediaOps.size() > 0) {
                try {
                    ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingMediaOps);
                    if (results != null && results.length > 0) {
                        LogUtil.d(logTag, "" + results[0].count);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                pendingMediaOps.clear();
            }
        }

        /**
         * Same breadth-first walk as moveDirectoryPlain, but each file goes through
         * moveFileWithMedia.
         */
        private boolean moveDirectoryWithMedia(AbstractFileOp op, RecycleItem dir) throws IOException {
            LinkedList<File> q = new LinkedList<File>();
            q.add(op.getSourceFile());

            HashMap<String, RecycleItem> wrapperMap = new HashMap<>();
            wrapperMap.put(op.getSourceFile().getAbsolutePath(), dir);
            HashMap<String, String> destMap = new HashMap<>();
            destMap.put(op.getSourceFile().getAbsolutePath(), op.getTargetName());
            try {
                while (q.size() > 0) {
                    File folder = q.removeFirst();
                    RecycleItem wrapper = wrapperMap.get(folder.getAbsolutePath());
                    String destRoot = destMap.get(folder.getAbsolutePath());
                    List<RecycleItem> subFiles = lister.getNameResolver().listChildren(folder, wrapper);
                    if (subFiles != null && subFiles.size() > 0) {
                        totalCount += subFiles.size();
                        publishProgress(folder.getName(), String.valueOf(totalCount), String.valueOf(processedCount));
                        for (RecycleItem wrapperSub : subFiles) {
                            if (wrapperSub.isDirectory()) {
                                wrapperMap.put(wrapperSub.getRawFile().getAbsolutePath(), wrapperSub);
                                destMap.put(wrapperSub.getRawFile().getAbsolutePath(), new File(destRoot, wrapperSub.getName()).getAbsolutePath());
                                q.add(wrapperSub.getRawFile());
                            } else {
                                FileNode moveSpec = new FileNode(wrapperSub.getRawFile(), new File(destRoot, wrapperSub.getName()));
                                if (!moveFileWithMedia(moveSpec)) {
                                    return false;
                                }
                            }
                            if (shouldStop()) {
                                return false;
                            }
                        }
                    } else {
                        FileNode moveSpec = new FileNode(folder, new File(destRoot));
                        if (!moveFileWithMedia(moveSpec)) {
                            return false;
                        }
                    }
                }
                return true;
            } finally {
                wrapperMap.clear();
                destMap.clear();
            }
        }

        /**
         * Like moveEntriesPlain, but after each top-level entry succeeds it calls
         * deleteEmptyFolder on that entry's source.
         */
        private boolean moveEntriesWithMedia(List<RecycleItem> files) throws IOException {
            for (RecycleItem file : files) {
                if (shouldStop()) {
                    return false;
                }
                FileNode moveSpec = new FileNode(file.getRawFile(), new File(targetDir, file.getName()));
                boolean isSuccess = false;
                if (file.isDirectory()) {
                    isSuccess = moveDirectoryWithMedia(moveSpec, file);
                } else {
                    isSuccess = moveFileWithMedia(moveSpec);
                }
                if (!isSuccess) {
                    return false;
                }
                StorageFileUtils.deleteEmptyFolder(file.getRawFile());
            }
            return true;
        }

        /**
         * Moves the file with transferRemovingSource, then cleans up the source's media record. If
         * the source is gone and FileUtil.needMediaScanWhenDeletingFile() is false, a MediaStore
         * Files delete matching its path is queued. Otherwise lister.deleteFile is called on the
         * source. IOExceptions in this cleanup are only logged.
         */
        private boolean moveFileWithMedia(FileNode file) throws IOException {
            LogUtil.d(logTag, file.getSourceFile() + " -> " + file.getTargetFile());
            processedCount++;
            publishProgress(file.getTargetFile().getName(), String.valueOf(totalCount), String.valueOf(processedCount));
            if (file.getSourceFile() != null && !file.getSourceFile().exists()) {
                return true;
            }
            boolean result = file.transferRemovingSource(overwrite ? MoveTarget.ConflictPolicy.OverWrite : MoveTarget.ConflictPolicy.ReqConfirm, stopped);
            if (result) {
                try {
                    if (!file.getSourceFile().exists()) {
                        if (FileUtil.needMediaScanWhenDeletingFile()) {
                            lister.deleteFile(file.getSourceFile());
                        } else {
                            // queue media store removals and apply them in batches
                            Uri filesUri = MediaStore.Files.getContentUri("external");
                            pendingMediaOps.add(
                                    ContentProviderOperation.newDelete(filesUri)
                                            .withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getSourceFile().getPath()})
                                            .build()
                            );
                            // Flushes every 100 queued deletes; for example, 250 files give
                            // batches of 100 and 100 here, then 50 from the finally block in
                            // moveItems.
                            if (pendingMediaOps.size() >= 100) {
                                flushMediaOps();
                            }
                        }
                    } else {
                        lister.deleteFile(file.getSourceFile());
                    }
                    // Media targets also get lister.deleteFile on a File built from
                    // getTargetName().
                    if (StorageFileUtils.isMediaFile(file.getTargetFile())) {
                        lister.deleteFile(new File(file.getTargetName()));
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
            return result;
        }

        /**
         * Returns false for a null or empty list or for a stop request before starting. An
         * exception is logged, recorded in failed, errorMessage and error, and the method then
         * returns true. Queued media deletes are flushed after the walk in every case.
         */
        public boolean moveItems(List<RecycleItem> files) {
            if (files != null && files.size() != 0) {
                if (shouldStop()) {
                    return false;
                }
                try {
                    // Internal sources use the path that removes the source and updates
                    // MediaStore; other sources use plain transfer.
                    if (sourceIsInternal) {
                        return moveEntriesWithMedia(files);
                    } else {
                        return moveEntriesPlain(files);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    failed = true;
                    if (StringUtils.isNotNull(e.getMessage())) {
                        errorMessage = e.getMessage();
                    }
                    this.error = e;
                } finally {
                    flushMediaOps();
                }
                return true;
            }
            return false;
        }

        /**
         * Example: ("a.jpg", "12", "5") sets the message to a.jpg, the max to 12 and the progress
         * to 5. Updates of another length, updates after a stop, and unparsable numbers are
         * ignored.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values == null) {
                return;
            }
            if (values.length == 3 && !shouldStop()) {
                try {
                    setMessage(values[0]);
                    setMax(Integer.parseInt(values[1]));
                    setProgress(Integer.parseInt(values[2]));
                } catch (NumberFormatException e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Only the first call sets the flag and calls cancel(false); later calls do nothing.
         */
        public void stopTask() {
            if (!stopped.get()) {
                stopped.set(true);
                this.cancel(false);
            }
        }

        /**
         * A false result on a non-empty list counts as a stop when a stop was requested, and as a
         * failure otherwise; a null or empty list sets neither.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (!moveItems(files) && files != null && files.size() != 0) {
                if (shouldStop()) {
                    stopped.set(true);
                } else {
                    failed = true;
                }
            }
            return null;
        }

        /**
         * Reports only when the task was not stopped. A failure shows errorMessage if it is set
         * and passes a caught exception to onError; a failure with no caught exception does not
         * call onError. Success calls onSuccess(true). The dialog is dismissed in both cases, and
         * finally the task is marked stopped and the context is released.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!stopped.get()) {
                    if (failed) {
                        if (StringUtils.isNotNull(errorMessage)) {
                            ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
                        }
                        if (error != null) {
                            onError.run(error);
                            error = null;
                        }
                    } else {
                        onSuccess.run(true);
                    }
                }
                MoveFromHiddenZoneProgressDialog.this.dismiss();
            } finally {
                stopped.set(true);
                context = null;
            }
        }

    }

    /**
     * Collects the entries' raw files for CalculateUsableSpaceTask. Only when that task reports
     * enough space and the dialog is still shown is a MoveTask created and started; otherwise a
     * no-space toast is shown and the dialog dismissed.
     */
    private void startMoving() {
        File[] sourceFiles;
        Iterator<RecycleItem> iter = files.iterator();
        sourceFiles = new File[files.size()];
        for (int i = 0; iter.hasNext() && i < sourceFiles.length; i++) {
            sourceFiles[i] = iter.next().getRawFile();
        }
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {

            @Override
            public void onChecked(boolean hasEnoughSpace) {
                if (!dismissed) {
                    if (hasEnoughSpace) {
                        moveTask = new MoveTask(new RecycleBinManager(), overwrite);
                        moveTask.startTask(new Void[]{null});
                    } else {
                        ToastUtil.show(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                        MoveFromHiddenZoneProgressDialog.this.dismiss();
                    }
                }

            }
        });
        // The destination is checked when the source is not internal, or when it is internal and
        // targetDir lies outside the external storage root.
        if (sourceIsInternal) {
            if (targetDir != null && !targetDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                spaceTask.setCheckDestination(true);
            }
        } else {
            spaceTask.setCheckDestination(true);
        }
        spaceTask.startTask(sourceFiles);
    }

    /**
     * Requires files to be set, which the constructor does. The cancel listener stops whichever
     * tasks exist, and the dismiss listener sets dismissed so that the walk and the space callback
     * stop.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        totalCount = files.size();
        this.setCancelable(true);
        this.setMax(totalCount);
        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
                if (moveTask != null) {
                    moveTask.stopTask();
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });
        startMoving();
    }

    /**
     * Only stores its arguments; the move starts when the dialog is shown and onCreate runs.
     */
    protected MoveFromHiddenZoneProgressDialog(Context context, File targetDir, List files, boolean sourceIsInternal,
            boolean overwrite, ResultCallback2 onSuccess, ResultCallback2 onError) {
        super(context);
        this.context = context;
        this.targetDir = targetDir;
        this.files = files;
        this.sourceIsInternal = sourceIsInternal;
        this.overwrite = overwrite;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

}
