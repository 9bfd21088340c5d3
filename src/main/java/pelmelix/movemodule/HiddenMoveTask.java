/*
 * Runs one copy or move job that takes a saved list of items out of the hidden zone and into a
 * target folder, and reports progress while it works. run reads the item list from the job's cache
 * file, publishes Start, and hands the list to copyAll or moveAll. Folders are walked
 * breadth-first, one file per copyFile/moveFile call. All these methods share the counters that
 * updateProgress and publish turn into events. MediaStore delete operations queued by moveFile are
 * applied in batches of 30, and the remainder is applied in run's finally block before the closing
 * End or RequestedConfirmOverWrite event.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;
import app.trash.AbstractFileOp;
import app.trash.MoveTarget;
import app.trash.RecycleItem;
import app.trash.FileNode;

import trashcan.except.MoveFileException;

public class HiddenMoveTask {
    private static final String TAG = "d";

    private final boolean active = true;
    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo job;
    private boolean overwrite;

    /**
     * Per-file progress: each copyFile/moveFile call sets 1 of 100 before the transfer and 100 of
     * 100 after it.
     */
    private long maxProgress;
    private long stepProgress;

    /**
     * Starts at the number of top-level items and grows by each folder's child count as folders
     * are expanded, so the percentage can drop when a large folder is opened.
     */
    private long totalCount;
    private long doneCount;
    private String jobName;
    private String currentName;

    /**
     * Time of the last publish; updateProgress sends an Update only once more than 1000 ms have
     * passed since this value.
     */
    private long lastNotifyTime = 0;
    private RecycleBinManager fileOps;
    /**
     * MediaStore delete operations queued by moveFile; flushBatch empties it at 30 entries and
     * once more when run finishes.
     */
    private ArrayList pendingOps = new ArrayList();

    public HiddenMoveTask(HiddenzoneService service, HiddenzoneService.WorkInfo job, boolean overwrite) {
        this.service = service;
        this.job = job;
        this.overwrite = overwrite;
        fileOps = new RecycleBinManager();
    }

    /**
     * Applies all queued operations in one batch against the MediaStore authority. The list is
     * cleared even when applyBatch throws, so a failed batch is logged and dropped, not retried.
     */
    private void flushBatch() {
        try {
            if (pendingOps.size() > 0) {
                ContentProviderResult[] rv = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOps);
                if (rv != null && rv.length > 0) {
                    LogUtil.d(TAG, rv[0].count + "");
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        pendingOps.clear();
    }

    //하위폴더와 파일들에 대해서 복사작업을 진행한다.
    private boolean copyDirectory(AbstractFileOp item, RecycleItem recycleItem) throws IOException {
        //파일과 폴더들 리스트
        LinkedList<File> pathList = new LinkedList<File>();
        // Breadth-first walk: the queue holds source folders still to expand, and every queued
        // path has an entry in both maps below.
        pathList.add(item.getSourceFile());
        //File, RecycleItem map
        HashMap<String, RecycleItem> pathMap = new HashMap<String, RecycleItem>();
        // Maps each queued source path to its RecycleItem, which listItems takes as the parent
        // when it lists that folder.
        pathMap.put(item.getSourceFile().getAbsolutePath(), recycleItem);
        //폴더파일, 타겟폴더(String) map
        HashMap<String, String> targetMap = new HashMap<String, String>();
        // Maps each queued source path to its destination path, so a child's target is its
        // parent's target plus the child's name.
        targetMap.put(item.getSourceFile().getAbsolutePath(), item.getTargetName());
        try {
            while (pathList.size() > 0) {
                // Cancellation is checked before each folder is expanded and after each child is
                // handled.
                if (job.cancelled.get() == true) return false;
                File file = pathList.removeFirst();
                RecycleItem parentItem = pathMap.get(file.getAbsolutePath());
                String targetName = targetMap.get(file.getAbsolutePath());
                // For a folder with two files and one subfolder, doneCount rises by 1 for the
                // folder itself and totalCount by 3 for its children. The files are copied at once
                // and the subfolder is queued.
                List<RecycleItem> items = fileOps.getNameResolver().listItems(file, parentItem);
                if (items != null && items.size() > 0) {
                    doneCount += 1;
                    totalCount += items.size();
                    for (RecycleItem it : items) {
                        if (!it.isDirectory()) {
                            FileNode op = new FileNode(it.getRawFile(), new File(targetName, it.getName()));
                            if (copyFile(op) == false) return false;
                        } else {
                            // Subfolders are deferred rather than recursed into; their target
                            // becomes targetName/name, e.g. a child "B" of a folder bound for
                            // "/dst/A" goes to "/dst/A/B".
                            pathMap.put(it.getRawFile().getAbsolutePath(), it);
                            targetMap.put(it.getRawFile().getAbsolutePath(), new File(targetName, it.getName()).getAbsolutePath());
                            pathList.add(it.getRawFile());
                        }
                        if (job.cancelled.get() == true) return false;
                    }
                } else {
                    // A folder that lists as empty, or whose listing is null, is copied as a
                    // single node to its own target path.
                    FileNode op = new FileNode(file, new File(targetName));
                    if (copyFile(op) == false) return false;
                }
            }
            return true;
        } finally {
            // The maps live only for this call; clearing them on every exit path, including an
            // early false or an exception, leaves no entries behind.
            pathMap.clear();
            targetMap.clear();
        }
    }

    /**
     * Copies the top-level items in order and stops at the first item that is cancelled or fails.
     * Exceptions are not caught here and reach run.
     */
    private boolean copyAll(File targetFolder, List<RecycleItem> items) throws IOException {
        for (RecycleItem it : items) {
            if (job.cancelled.get() == true) return false;
            FileNode op = new FileNode(it.getRawFile(), new File(targetFolder, it.getName()));
            if (it.isDirectory()) {
                if (copyDirectory(op, it) == false) return false;
            } else {
                if (copyFile(op) == false) return false;
            }
        }
        return true;
    }

    private boolean copyFile(FileNode item) throws IOException {
        LogUtil.d(TAG, item.getSourceFile() + " -> " + item.getTargetPath());
        if (job.cancelled.get() == true) {
            return false;
        } else if (item.getSourceFile() != null && !item.getSourceFile().exists()) {
            // A source that no longer exists is counted as done and skipped, so the walk continues
            // without copying it.
            doneCount += 1;
            return true;
        }
        doneCount += 1;
        currentName = item.getSourceFile().getName();
        // Step and counters are updated before the transfer; updateProgress publishes only if the
        // 1000 ms window has passed.
        stepProgress = 1;
        maxProgress = 100;
        updateProgress(maxProgress, stepProgress, totalCount, doneCount);
        // With overwrite off the copy is made under ReqConfirm. An exception it throws, such as
        // MoveFileException, goes up through the callers to run.
        boolean rv = item.copy(overwrite ? MoveTarget.ConflictPolicy.OverWrite : MoveTarget.ConflictPolicy.ReqConfirm, job.cancelled);
        if (rv == true) {
            try {
                // 대상이 미디어 파일이면 미디어 db 작업을 요청한다.
                if (StorageFileUtils.isMediaFile(item.getTargetPath())) {
                    // Media targets are passed to fileOps.deleteFile by name. Any exception here
                    // is logged and swallowed, so it never changes the copy result.
                    fileOps.deleteFile(new File(item.getTargetName()));
                }
            } catch (Exception e) {
                LogUtil.e(e); //오류가 발생해도 넘어가도록 한다.
            }
        }
        // Progress is set to complete for this file whether or not the copy succeeded.
        stepProgress = maxProgress;
        updateProgress(maxProgress, stepProgress, totalCount, doneCount);
        return rv;
    }

    /**
     * Same breadth-first walk and counting as copyDirectory, with files and empty folders passed
     * to moveFile.
     */
    private boolean moveDirectory(AbstractFileOp item, RecycleItem recycleItem) throws IOException {
        //파일과 폴더들 리스트
        LinkedList<File> pathList = new LinkedList<File>();
        pathList.add(item.getSourceFile());
        //File, RecycleItem map
        HashMap<String, RecycleItem> pathMap = new HashMap<String, RecycleItem>();
        pathMap.put(item.getSourceFile().getAbsolutePath(), recycleItem);
        //폴더파일, 타겟폴더(String) map
        HashMap<String, String> targetMap = new HashMap<String, String>();
        targetMap.put(item.getSourceFile().getAbsolutePath(), item.getTargetName());
        try {
            while (pathList.size() > 0) {
                if (job.cancelled.get() == true) return false;
                File file = pathList.removeFirst();
                RecycleItem parentItem = pathMap.get(file.getAbsolutePath());
                String targetName = targetMap.get(file.getAbsolutePath());
                List<RecycleItem> items = fileOps.getNameResolver().listItems(file, parentItem);
                if (items != null && items.size() > 0) {
                    doneCount += 1;
                    totalCount += items.size();
                    for (RecycleItem it : items) {
                        if (!it.isDirectory()) {
                            FileNode op = new FileNode(it.getRawFile(), new File(targetName, it.getName()));
                            if (moveFile(op) == false) return false;
                        } else {
                            pathMap.put(it.getRawFile().getAbsolutePath(), it);
                            targetMap.put(it.getRawFile().getAbsolutePath(), new File(targetName, it.getName()).getAbsolutePath());
                            pathList.add(it.getRawFile());
                        }
                        if (job.cancelled.get() == true) return false;
                    }
                } else {
                    FileNode op = new FileNode(file, new File(targetName));
                    if (moveFile(op) == false) return false;
                }
            }
            return true;
        } finally {
            pathMap.clear();
            targetMap.clear();
        }

    }

    /**
     * Moves the top-level items in order and stops at the first cancel or failure, so later items
     * stay at their source.
     */
    private boolean moveAll(File targetFolder, List<RecycleItem> items) throws IOException {
        for (RecycleItem it : items) {
            if (job.cancelled.get() == true) return false;
            FileNode op = new FileNode(it.getRawFile(), new File(targetFolder, it.getName()));
            boolean rv;
            if (it.isDirectory()) {
                rv = moveDirectory(op, it);
            } else {
                rv = moveFile(op);
            }
            if (rv == false) return false;
            // Runs only after the whole item moved successfully, to remove the source folder it
            // leaves behind.
            StorageFileUtils.deleteEmptyFolder(it.getRawFile());
        }
        return true;
    }

    /**
     * Moves one node, then reconciles MediaStore for both the source and the target path. Progress
     * and missing-source handling match copyFile.
     */
    private boolean moveFile(FileNode item) throws IOException {
        LogUtil.d(TAG, item.getSourceFile() + " -> " + item.getTargetPath());

        if (job.cancelled.get() == true) {
            return false;
        } else if (item.getSourceFile() != null && !item.getSourceFile().exists()) {
            doneCount += 1;
            return true;
        }
        doneCount += 1;
        currentName = item.getSourceFile().getName();
        stepProgress = 1;
        maxProgress = 100;
        updateProgress(maxProgress, stepProgress, totalCount, doneCount);
        boolean rv = item.move(overwrite ? MoveTarget.ConflictPolicy.OverWrite : MoveTarget.ConflictPolicy.ReqConfirm, job.cancelled);
        if (rv == true) {
            try {
                // 원본이 지워졌으면 media db 삭제 작업을 모아서 처리한다.
                if (item.getSourceFile().exists() == false && FileUtil.needMediaScanWhenDeletingFile() == false) {
                    // When the source is gone and no media scan is needed, its row is removed by
                    // matching the DATA column to the source path. The delete is queued for one
                    // batch call rather than applied file by file.
                    Uri uri = MediaStore.Files.getContentUri("external");
                    ContentProviderOperation cpo = ContentProviderOperation.newDelete(uri).withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{item.getSourceFile().getPath()}).build();
                    pendingOps.add(cpo);
                    // At 30 queued deletes the batch is applied at once, which bounds the list's
                    // size during large moves.
                    if (pendingOps.size() >= 30) {
                        flushBatch();
                    }
                } else {
                    // Otherwise the source path is handed to fileOps.deleteFile directly.
                    fileOps.deleteFile(item.getSourceFile());
                }
                // 대상이 미디어 파일이면 미디어 db 작업을 요청한다.
                if (StorageFileUtils.isMediaFile(item.getTargetPath())) {
                    // Media targets go to fileOps.deleteFile as in copyFile. The try block means a
                    // media error never turns a successful move into a failure.
                    fileOps.deleteFile(new File(item.getTargetName()));
                }
            } catch (Exception e) {
                LogUtil.e(e); //오류가 발생해도 넘어가도록 한다.
            }
        }
        stepProgress = maxProgress;
        updateProgress(maxProgress, stepProgress, totalCount, doneCount);
        return rv;
    }

    /**
     * Start is sent once at the beginning and Update at most about once per second. End or
     * RequestedConfirmOverWrite is sent once when run finishes.
     */
    public static enum HiddenProgressState {
        Start,
        End,

        Update,

        RequestedConfirmOverWrite;
    }

    /**
     * Event payload: publish fills the counters, names and progress fields from the task's current
     * state just before the event is sent.
     */
    public static class HiddenProgressEvent {
        public long maxProgress;
        public long stepProgress;
        public HiddenProgressState state;
        public String message;
        public boolean cancelled;

        public long totalCount;
        public long doneCount;
        public String jobName;
        public String currentName;

        public boolean moving;

        public HiddenProgressEvent(HiddenProgressState state, String message, boolean moving, boolean cancel) {
            this.state = state;
            this.moving = moving;
            this.message = message;
            this.cancelled = cancel;
        }
    }

    /**
     * Delivers the event twice: synchronously to the service on the calling thread, and through
     * the bus on the main thread. Each caller builds a new event, so the posted instance is not
     * changed afterwards.
     */
    private void publish(HiddenProgressEvent event) {
        event.maxProgress = maxProgress;
        event.stepProgress = stepProgress;
        event.totalCount = totalCount;
        event.doneCount = doneCount;
        event.currentName = currentName;
        event.jobName = jobName;
        service.handleProgress(BusProvider.Purpose.RestoreFromHidden, event);
        // The bus post goes through the main handler, so bus subscribers receive it on the main
        // thread.
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.RestoreFromHidden, event));
            }
        });
        // Resetting the time here also throttles the Update that follows a Start, End or confirm
        // event.
        lastNotifyTime = System.currentTimeMillis();
    }

    /**
     * The percentage is built from the doneCount and totalCount fields.
     */
    public void updateProgress(Long... progress) {
        if ((System.currentTimeMillis() - lastNotifyTime) > 1000L) {
            // With 3 done of 8 the value is 0.375 × 100 = 37.5, cut to 37, giving "(3/8) 37%". If
            // totalCount is 0, the division gives NaN and the int cast gives 0.
            int percent = (int) (( (double) doneCount / (double) totalCount) * 100.0);
            String progressMsg = String.format("(%d/%d) %d%%", doneCount, totalCount, percent);
            publish(new HiddenProgressEvent(HiddenProgressState.Update, progressMsg, job.move, job.cancelled.get()));
        }
    }

    /**
     * Runs the whole job on the calling thread and always ends with one End or
     * RequestedConfirmOverWrite event once Start has been sent.
     */
    public void run(Context context) {
        boolean needConfirm = false;
        String errorMsg = null;
        // Without a target folder or cache file name, or if the job is already cancelled, nothing
        // runs and no event is published.
        if (StringUtils.isNotNull(job.folder) && StringUtils.isNotNull(job.cacheFileName) && !job.cancelled.get()) {
            File folder = new File(job.folder);
            try {
                publish(new HiddenProgressEvent(HiddenProgressState.Start, "", job.move, job.cancelled.get()));
                // The item list is read back from the file named by job.cacheFileName. A null or
                // empty array skips the work but still reaches the final event.
                RecycleItem[] itemArrs = (RecycleItem[]) IntentUtil.readObjectArrayForIntent(context, job.cacheFileName);
                if (itemArrs != null && itemArrs.length > 0) {
                    List<RecycleItem> items = new ArrayList<RecycleItem>();
                    for (RecycleItem it : itemArrs) {
                        items.add(it);
                    }
                    maxProgress = 100;
                    stepProgress = 0;

                        if (job.move) {
                            jobName = context.getString(R.string.move_job);
                        } else {
                            jobName = context.getString(R.string.copy_job);
                        }
                        totalCount = items.size();
                        doneCount = 0;

                    // This first call normally publishes nothing, because the Start event sent
                    // just before reset the 1000 ms window.
                    updateProgress(maxProgress, stepProgress, totalCount, doneCount);
                    // The result of copyAll/moveAll is not checked: a cancel or failed item still
                    // ends with End and the completed message, with cancelled set if the job was
                    // cancelled.
                    if (job.move) {
                        moveAll(folder, items);
                    } else {
                        copyAll(folder, items);
                    }
                }
            }  catch (Exception e) {
                LogUtil.e(e);
                // 이동시 에러가 발생시
                if (e instanceof MoveFileException) {
                    // A MoveFileException's conflict data is posted to the bus for the hidden-zone
                    // screen, and the final event becomes RequestedConfirmOverWrite rather than
                    // End.
                    final MoveFileException moveError = (MoveFileException)e;
                    needConfirm = true;
                    ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.OverWriteConfirm_At_HiddenZoneAct, moveError.getConflictData()));
                        }
                    });
                } else {
                    // Any other exception's text replaces the completed message in the End event.
                    errorMsg = e.toString();
                }
            } finally {
                //앞서 media db 관련하여 작업을 지연하고 쌓았던 작업들을 처리하도록 한다.
                flushBatch();
                // The pending MediaStore deletes are flushed before this last event, so listeners
                // see it only after the batch was attempted.
                if (needConfirm) {
                    publish(new HiddenProgressEvent(HiddenProgressState.RequestedConfirmOverWrite, "", job.move, job.cancelled.get()));
                } else {
                    publish(new HiddenProgressEvent(HiddenProgressState.End, errorMsg != null ? errorMsg : context.getString(R.string.completed), job.move, job.cancelled.get()));
                }
            }
        }
    }
}
