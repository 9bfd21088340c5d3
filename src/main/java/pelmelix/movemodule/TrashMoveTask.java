/*
 * Runs one job that moves a saved list of trash items back out of the trash and reports progress
 * while it works. run reads the items from the job's cache file, publishes Start, and hands them
 * to moveAll. moveAll moves files directly and walks folders breadth-first through
 * FileNode.listChildren, one file per moveFile call. These methods share the counters that
 * updateProgress and publish turn into events, and run always ends with an End or
 * RequestedConfirmOverWrite event.
 */
package pelmelix.movemodule;

import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;
import app.trash.FileNode;
import app.trash.MetaFile;
import app.trash.MoveTarget;
import app.trash.TrashItem;

import trashcan.except.MoveFileException;

public class TrashMoveTask {
    private static final String TAG = "e";

    private final boolean active = true;
    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo job;
    private boolean overwrite;

    /**
     * Per-file progress: each moveFile call sets 1 of 100 before the move and 100 of 100 after it.
     */
    private long maxProgress;
    private long stepProgress;

    /**
     * Starts at the number of trash items and grows by each folder's child count as folders are
     * expanded.
     */
    private long totalCount;
    private long doneCount;
    private String jobName;
    private String currentName;

    private long lastNotifyTime = 0;
    private RecycleBinManager fileOps;
    private ArrayList pendingOps = new ArrayList();

    public TrashMoveTask(HiddenzoneService service, HiddenzoneService.WorkInfo job, boolean overwrite) {
        this.service = service;
        this.job = job;
        this.overwrite = overwrite;
        fileOps = new RecycleBinManager();
    }

    /**
     * Applies any queued operations in one MediaStore batch and clears the list even when
     * applyBatch throws.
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

    //하위폴더와 파일들에 대해서 이동작업을 진행한다.
    private boolean moveDirectory(FileNode fileNode) throws IOException {
        //파일과 폴더들 리스트
        LinkedList<FileNode> pathList = new LinkedList<FileNode>();
        // Breadth-first walk: each FileNode carries its own source and target, so no path maps are
        // needed to find a child's destination.
        pathList.add(fileNode);
        while (pathList.size() > 0) {
            if (job.cancelled.get() == true) return false;
            FileNode node = pathList.removeFirst();
            //내 하위에 대해서 리스트를 구한다. folder/file인지 체크한다...
            FileNode[] newItems = node.listChildren();
            // A folder with children counts once as done and adds its child count to totalCount.
            // Files are moved at once and subfolders are queued.
            if (newItems != null && newItems.length > 0) {//내 하위에 파일이 있는 경우.
                doneCount += 1;
                totalCount += newItems.length;
                for (FileNode nextNode : newItems) {
                    if (!nextNode.isFolder()) {
                        boolean rv = moveFile(nextNode);
                        if (rv == false) return false;
                    } else {
                        // Subfolders are moved when dequeued rather than recursively, and
                        // cancellation is rechecked after each child.
                        pathList.add(nextNode);
                    }
                    if (job.cancelled.get() == true) return false;
                }
            } else {//내 하위에 파일이 없는 경우.
                // An empty folder, or one whose listing is null, is moved as a single node.
                boolean rv = moveFile(node);
                if (rv == false) return false;
            }
        }
        return true;
    }

    /**
     * Moves each item in order and stops at the first cancel or failure, leaving later items in
     * the trash.
     */
    private boolean moveAll(List<TrashItem> items) throws IOException {
        for (TrashItem it : items) {
            if (job.cancelled.get() == true) return false;
            boolean rv;
            if (it.isDirectory()) {
                rv = moveDirectory(new FileNode(it));
            } else {
                rv = moveFile(new FileNode(it));
            }
            if (rv == false) return false;

            // The source location to tidy is the MetaFile's backing file when there is one,
            // otherwise a plain File built from the item's absolute path.
            File rawFile = null;
            if(it.getFile() instanceof MetaFile){
                rawFile = ((MetaFile)it.getFile()).getBackingFile();
            }
            if(rawFile == null){
                rawFile = new File(it.getFile().getAbsolutePath());
            }
            // Runs only after the whole item moved successfully.
            StorageFileUtils.deleteEmptyFolder(rawFile);
        }
        return true;
    }

    /**
     * Moves one node and then hands a media target to fileOps.deleteFile. Progress updates and the
     * missing-source skip work as in HiddenMoveTask.
     */
    private boolean moveFile(FileNode item) throws IOException {
        LogUtil.d(TAG, item.getSourceFile() + " -> " + item.getTargetPath());

        if (job.cancelled.get() == true) {
            return false;
        } else if (item.getSourceFile() != null && !item.getSourceFile().exists()) {
            // A source that no longer exists counts as done and returns true, so the walk goes on.
            doneCount += 1;
            return true;
        }
        doneCount += 1;
        currentName = item.getSourceFile().getName();
        stepProgress = 1;
        maxProgress = 100;
        updateProgress(maxProgress, stepProgress, totalCount, doneCount);
        // With overwrite off the move uses ReqConfirm. An exception it throws goes up to run,
        // which turns a MoveFileException into a confirm request.
        boolean rv = item.move(overwrite ? MoveTarget.ConflictPolicy.OverWrite : MoveTarget.ConflictPolicy.ReqConfirm, job.cancelled);
        if (rv == true) {
            try {
                // 대상이 미디어 파일이면 미디어 db 작업을 요청한다.
                if (StorageFileUtils.isMediaFile(item.getTargetPath())) {
                    // Errors from the media step are logged and swallowed, so they never change
                    // the move result.
                    fileOps.deleteFile(item.getTargetPath());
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
     * Start is sent once, Update at most about once per second, then one End or
     * RequestedConfirmOverWrite.
     */
    public static enum TrashProgressState {
        Start,
        End,

        Update,

        RequestedConfirmOverWrite;
    }

    /**
     * Event payload: publish copies the task's counters, names and progress into it just before
     * sending.
     */
    public static class TrashProgressEvent {
        public long maxProgress;
        public long stepProgress;
        public TrashProgressState state;
        public String message;
        public boolean cancelled;

        public long totalCount;
        public long doneCount;
        public String jobName;
        public String currentName;

        public boolean moving;

        public TrashProgressEvent(TrashProgressState state, String message, boolean moving, boolean cancel) {
            this.state = state;
            this.moving = moving;
            this.message = message;
            this.cancelled = cancel;
        }
    }

    /**
     * Sends the event synchronously to the service, then posts it to the bus on the main thread,
     * and resets the 1000 ms throttle.
     */
    private void publish(TrashProgressEvent event) {
        event.maxProgress = maxProgress;
        event.stepProgress = stepProgress;
        event.totalCount = totalCount;
        event.doneCount = doneCount;
        event.currentName = currentName;
        event.jobName = jobName;
        service.handleProgress(BusProvider.Purpose.RestoreFromTrashCan, event);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.RestoreFromTrashCan, event));
            }
        });
        lastNotifyTime = System.currentTimeMillis();
    }

    /**
     * Publishes only when more than 1000 ms have passed since the last event. For example, 5 done
     * of 20 gives "(5/20) 25%", and a totalCount of 0 gives 0%.
     */
    public void updateProgress(Long... progress) {
        if ((System.currentTimeMillis() - lastNotifyTime) > 1000L) {
            int percent = (int) (((double) doneCount / (double) totalCount) * 100.0);
            String progressMsg = String.format("(%d/%d) %d%%", doneCount, totalCount, percent);
            publish(new TrashProgressEvent(TrashProgressState.Update, progressMsg, job.move, job.cancelled.get()));
        }
    }

    /**
     * Runs the job on the calling thread; only the cache file name is required, since each item
     * carries its own target.
     */
    public void run(Context context) {
        boolean needConfirm = false;
        String errorMsg = null;
        // A missing cache file name or an already cancelled job skips everything, including the
        // Start and End events.
        if (StringUtils.isNotNull(job.cacheFileName) && !job.cancelled.get()) {
            try {
                publish(new TrashProgressEvent(TrashProgressState.Start, "", job.move, job.cancelled.get()));
                TrashItem[] itemArrs = (TrashItem[]) IntentUtil.readObjectArrayForIntent(context, job.cacheFileName);
                if (itemArrs != null && itemArrs.length > 0) {
                    List<TrashItem> items = new ArrayList<TrashItem>();
                    for (TrashItem it : itemArrs) {
                        items.add(it);
                    }
                    maxProgress = 100;
                    stepProgress = 0;

                    // The job name is always the move name, because trash restores are moved and
                    // never copied.
                    jobName = context.getString(R.string.move_job);
                    totalCount = items.size();
                    doneCount = 0;

                    updateProgress(maxProgress, stepProgress, totalCount, doneCount);
                    // The return value is ignored, so a cancel or failure still ends with the
                    // completed message and the cancelled flag.
                    moveAll(items);
                }
            }  catch (Exception e) {
                LogUtil.e(e);
                // 이동시 에러가 발생시
                if (e instanceof MoveFileException) {
                    // Conflict data goes to the bus for the recycle-bin screen, and the last event
                    // becomes RequestedConfirmOverWrite.
                    final MoveFileException moveError = (MoveFileException)e;
                    needConfirm = true;
                    ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.OverWriteConfirm_At_RecycleBinAct, moveError.getConflictData()));
                        }
                    });
                } else {
                    errorMsg = e.toString();
                }
            } finally {
                //앞서 media db 관련하여 작업을 지연하고 쌓았던 작업들을 처리하도록 한다.
                flushBatch();
                // An error other than a conflict replaces the completed message in the End event
                // with the exception text.
                if (needConfirm) {
                    publish(new TrashProgressEvent(TrashProgressState.RequestedConfirmOverWrite, "", job.move, job.cancelled.get()));
                } else {
                    publish(new TrashProgressEvent(TrashProgressState.End, errorMsg != null ? errorMsg : context.getString(R.string.completed), job.move, job.cancelled.get()));
                }
            }
        }
    }
}
