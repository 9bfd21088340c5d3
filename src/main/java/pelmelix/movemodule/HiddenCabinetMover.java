/*
 * Moves a list of named entries out of one folder into the hidden zone, publishing progress events
 * and dropping moved media from MediaStore. moveToHidden reads the entry names from a cached file,
 * then either walks each directory breadth-first through walkAndMove or hands a single file to
 * moveOne. Each move builds a MoveTarget through RecycleBinManager, linked to its parent
 * directory's record through a path-keyed cache, so moved children land under their moved parent.
 * The counters, record cache and pending MediaStore operations are instance state shared by all of
 * these methods, and moveToHidden clears only the cache.
 */
package pelmelix.movemodule;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import app.trash.MoveTarget;
import app.storage.Storage;
import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;

public class HiddenCabinetMover {
    private static final String TAG = "b";

    private final Storage.Location zone;
    private HiddenzoneService service;
    private HiddenzoneService.WorkInfo job;
    private RecycleBinManager recordFactory;

    /**
     * Per-item percentage pair: moveOne sets it to 1 of 100 before a move and 100 of 100 after it.
     */
    private long progressTotal;
    private long progressCurrent;
    /**
     * Item counts for the "(n/m) p%" text. totalCount starts as the number of selected entries and
     * grows while directories are listed, so selecting a file and a folder with five children
     * moves it from 2 to 7.
     */
    private long totalCount;
    private long processedCount;
    private String currentName;
    private String targetLabel;
    private long lastUpdateTime = 0;

    /**
     * Queued MediaStore delete operations, flushed at 30 and once more when the run ends.
     */
    private ArrayList pendingOps = new ArrayList();
    /**
     * Maps a source absolute path to the MoveTarget created for it, so entries inside that
     * directory can be attached to it as their parent.
     */
    private HashMap parentRecordCache = new HashMap();

    /**
     * Moved counts for the end message: non-empty directories are counted when walked, empty ones
     * when moveOne moves them.
     */
    private int directoryCount = 0;
    private int fileCount = 0;

    public HiddenCabinetMover(HiddenzoneService srv,
                              HiddenzoneService.WorkInfo param) {
        service = srv;
        job = param;
        zone = Storage.Location.HIDDEN_ZONE;
        recordFactory = new RecycleBinManager();
    }

    /**
     * Sends all queued deletes in one applyBatch call and logs the first result's count. The list
     * is cleared whether or not the batch throws, so a failed batch is not retried.
     */
    private void flushBatch() {
        ContentResolver mar;
        ContentProviderResult[] results;

        if (pendingOps.size() > 0) {
            try {
                mar = ImageViewerApp.getInstance().getContentResolver();
                results = mar.applyBatch(MediaStore.AUTHORITY, pendingOps);
                if (results != null && results.length > 0) {
                    LogUtil.d(TAG, results[0].count + "");
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            pendingOps.clear();
        }
    }

    /**
     * Creates the record for src under its parent's cached record when one exists, otherwise as a
     * top-level record.
     */
    private MoveTarget resolveRecord(Storage.Location loc, File src) {
        MoveTarget rt;
        if (src.getParentFile() != null && parentRecordCache.containsKey(src.getParentFile().getAbsolutePath())) {
            rt = recordFactory.createEntry(loc, src, (MoveTarget) parentRecordCache.get(src.getParentFile().getAbsolutePath()));
        } else {
            rt = recordFactory.createEntry(loc, src, null);
        }
        if (rt != null) {
            // Caching only non-null records keeps later lookups from handing a null parent to
            // createEntry as if it were a hit.
            parentRecordCache.put(src.getAbsolutePath(), rt);
        }
        return rt;
    }

    /**
     * Breadth-first walk: each queued directory gets a record, its files are moved at once under
     * that record and its subdirectories are queued. Returns false on cancellation or the first
     * failed move, leaving the rest of the tree in place.
     */
    private boolean walkAndMove(File root, MoveTarget parent) throws IOException {
        if (job.cancelled.get()) {
            return false;
        }
        MoveTarget entry = parent;
        LinkedList walkQ = new LinkedList();
        walkQ.add(root);
        while (walkQ.size() > 0) {
            if (job.cancelled.get()) {
                return false;
            }
            File walked = (File) walkQ.removeFirst();
            File[] kids = walked.listFiles();
            if (kids != null && kids.length > 0) {
                // A non-empty directory counts as one processed item, and its children are added
                // to totalCount before any of them are moved.
                ++processedCount;
                totalCount += kids.length;
                ++directoryCount;
                // Because the walk is breadth-first, a directory's parent is always dequeued and
                // cached before it, so this lookup finds the parent's record.
                entry = resolveRecord(zone, walked);
                LogUtil.d(TAG, "1) " + walked.getAbsolutePath() + " -> " + entry.getTargetName());
                for (File k : kids) {
                    if (k.isDirectory()) {
                        walkQ.add(k);
                    } else {
                        if (!moveOne(recordFactory.createEntry(zone, k, entry))) {
                            return false;
                        }
                    }
                    if (job.cancelled.get()) {
                        return false;
                    }
                }
            } else {
                // Empty directories, and any whose listing fails, are moved as a whole. The root
                // keeps the caller's parent record, which moveToHidden passes as null.
                if (root != walked) {
                    // assign parent
                    if (walked.getParentFile() != null &&
                            parentRecordCache.containsKey(walked.getParentFile().getAbsolutePath())) {
                        entry = (MoveTarget) parentRecordCache.get(walked.getParentFile().getAbsolutePath());
                    }
                    // If the cache has no record for the parent, entry still holds the last
                    // directory's record; it is rebuilt only when that is null.
                    if (entry == null) {
                        entry = resolveRecord(zone, walked.getParentFile());
                    }
                    LogUtil.d(TAG, "2) " + walked.getAbsolutePath() + " -> " + entry.getTargetName());
                }
                if (!moveOne(recordFactory.createEntry(zone, walked, entry))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Moves one record with rename-on-conflict and returns whether the move succeeded. Media
     * cleanup errors after a successful move are logged and do not change the result.
     */
    private boolean moveOne(MoveTarget entry) throws IOException {
        boolean qdel;
        if (job.cancelled.get()) {
            return false;
        }
        // Read before moving, because once the source is gone isDirectory returns false and an
        // empty directory would be counted as a file.
        qdel = entry.getSourceFile().isDirectory();

        ++processedCount;
        currentName = entry.getSourceFile().getName();

        progressCurrent = 1;
        progressTotal = 100;
        reportProgress(progressTotal, progressCurrent, totalCount, processedCount);

        boolean ok = entry.move(MoveTarget.ConflictPolicy.Rename, job.cancelled);
        if (ok) {
            // delete from mediastore
            try {
                if (StorageFileUtils.isMediaFile(entry.getSourceFile())) {
                    // When the file is already gone and no scan is needed, a direct delete by its
                    // DATA path is queued; otherwise RecycleBinManager handles the removal.
                    if (!entry.getSourceFile().exists() && !FileUtil.needMediaScanWhenDeletingFile()) {
                        Uri uri = MediaStore.Files.getContentUri("external");
                        pendingOps.add(ContentProviderOperation
                                .newDelete(uri)
                                .withSelection(MediaStore.Files.FileColumns.DATA + "=?",
                                        new String[]{entry.getSourceFile().getPath()})
                                .build());
                        // avoid too many ContentResolver operation
                        if (pendingOps.size() >= 30) {
                            // With 30 pending operations, the 30th queued delete triggers a batch.
                            flushBatch();
                        }
                    } else {
                        recordFactory.deleteFile(entry.getSourceFile());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // increase moved number
            if (qdel) {
                ++directoryCount;
            } else {
                ++fileCount;
            }
        }

        progressCurrent = progressTotal;
        reportProgress(progressTotal, progressCurrent, totalCount, processedCount);
        return ok;
    }

    /**
     * Removes root and its subfolders only when no regular file exists anywhere below it. The
     * first pass stops at the first file found.
     */
    private void deleteEmptyTree(File root) {
        if (root == null || !root.exists() || !root.isDirectory()) {
            return;
        }
        LinkedList<File> walkQ = new LinkedList<>();
        walkQ.add(root);
        boolean hasFile = false;
        while (walkQ.size() > 0 && !hasFile) {
            File walked = walkQ.removeFirst();
            File[] kids = walked.listFiles();
            if (kids != null && kids.length > 0) {
                for (File k : kids) {
                    if (k.isDirectory()) {
                        walkQ.add(k);
                    } else {
                        hasFile = true;
                        break;
                    }
                }
            }
        }
        if (hasFile) return;
        walkQ.clear();
        walkQ.add(root);
        // Breadth-first order puts every folder after its parent, which is what makes the reverse
        // loop below delete children first.
        ArrayList<File> lst = new ArrayList<File>();
        while (walkQ.size() > 0) {
            File rmFolder = walkQ.removeFirst();
            lst.add(rmFolder);
            File[] files = rmFolder.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        walkQ.add(f);
                    }
                }
            }
        }

        // remove empty directory
        // delete in reverse traversal order so the deepest folders go first
        boolean failed = false;
        // Stops at the first folder that cannot be deleted, keeping it and every folder earlier in
        // the list.
        for (int i = lst.size() - 1; i >= 0; i--) {
            if (!lst.get(i).delete()) {
                // Could not delete the directory, probably directory is not empty
                failed = true;
                break;
            }
        }
        lst.clear();
        if (failed) {
            LogUtil.d(TAG, "Failed to delete empty folder");
        }
    }

    /**
     * Runs the whole move and always publishes exactly one End event from the finally block. The
     * message picks failed first, then canceled, then success, each with the directory and file
     * counts.
     */
    public void moveToHidden(Context context) {
        boolean failed = false;
        parentRecordCache.clear();
        try {
            publish(new MoveProgress(MovePhase.Start, "", job.cancelled.get()));
            // Returning here skips the work but still reaches the finally, which reports success
            // or cancellation with zero counts.
            if (!StringUtils.isNotNull(job.folder) || !StringUtils.isNotNull(job.cacheFileName)) {
                return;
            }
            File srcDir = new File(job.folder);
            // A folder that cannot be written is treated as failure, which the outer catch turns
            // into the failed message.
            if (!srcDir.canWrite()) {
                throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
            }
            String[] names = null;
            // Names are read only for an existing directory; otherwise sources stays empty and the
            // loop does nothing.
            if (srcDir.exists() && srcDir.isDirectory()) {
                try {
                    names = IntentUtil.readStringArrayForIntent(context, job.cacheFileName);
                } catch (Exception e) {
                    failed = true;
                    LogUtil.e(e);
                    return;
                }
            }
            if (job.cancelled.get()) {
                return;
            }
            ArrayList<File> sources = new ArrayList<>();
            if (names != null && names.length > 0) {
                for (String name : names) {
                    sources.add(new File(srcDir, name));
                }
            }

            progressTotal = 100;
            progressCurrent = 0;
            targetLabel = context.getString(R.string.to_hidden_cabinet);
            totalCount = sources.size();
            processedCount = 0;
            reportProgress(progressTotal, progressCurrent, totalCount, processedCount);

            int index = 0;
            try {
                for (; index < sources.size(); index++) {
                    if (job.cancelled.get()) {
                        break;
                    }
                    File src = sources.get(index);
                    if (index == 0) {
                        // prepare the hidden cabinet folder and keep it out of media scans
                        String cabinetPath = recordFactory.mapPath(recordFactory.canonicalPathOf(src)) + "/.HiddenCabinet";
                        // This runs once, for the first source, so the cabinet folder and its
                        // .nomedia marker are created before anything is moved into it.
                        if (StringUtils.isNotNull(cabinetPath)) {
                            File cabinetDir = new File(cabinetPath);
                            if (!cabinetDir.exists()) {
                                cabinetDir.mkdirs();
                            }
                            File noMedia = new File(cabinetDir, ".nomedia");
                            if (!noMedia.exists()) {
                                noMedia.createNewFile();
                            }
                        }
                    }
                    // Folders go through the walk and files through a single move. After a
                    // success, deleteEmptyTree clears any empty folders left at the source path;
                    // it returns at once for files and for paths that no longer exist.
                    if (src.isDirectory() ? walkAndMove(src, null)
                            : moveOne(recordFactory.createEntry(zone, src, null))) {
                        deleteEmptyTree(src);
                    } else if (!job.cancelled.get()) {
                        // Cancellation ends the loop quietly, but any other failure aborts the
                        // remaining sources.
                        throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
                    }
                }
            } finally {
                // Runs even when a move throws, so deletes for files already moved are still
                // applied.
                flushBatch();
            }
            // final progress is only reported when the loop was not canceled
            if (index >= sources.size()) {
                reportProgress(progressTotal, progressCurrent, totalCount, processedCount);
            }
        } catch (Exception e) {
            failed = true;
            LogUtil.e(e);
        } finally {
            String msg;
            if (failed) {
                msg = String.format(context.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed),
                        directoryCount, fileCount);
            } else if (job.cancelled.get()) {
                msg = String.format(context.getString(R.string.moved_hidden_n_directories_and_files_and_canceled),
                        directoryCount, fileCount);
            } else {
                msg = String.format(context.getString(R.string.moved_hidden_n_directories_and_n_files),
                        directoryCount, fileCount);
            }
            publish(new MoveProgress(MovePhase.End, msg, job.cancelled.get()));
        }
    }
    /**
     * Event payload sent to the service and the bus. The constructor fills only the phase, message
     * and cancel flag; publish copies in the progress fields and labels.
     */
    public static class MoveProgress {
        public MovePhase phase;
        public String message;
        public boolean canceled;
        public long progressTotal;
        public long progressCurrent;
        public long totalCount;
        public long processedCount;
        public String name;
        public String label;
        public MoveProgress(MovePhase evt, String s, boolean canceled) {
            phase = evt;
            message = s;
            this.canceled = canceled;
        }
    }

    /**
     * Start and End are published once per run by moveToHidden, Update only by reportProgress.
     */
    public enum MovePhase {
        Start,
        End,
        Update,
    }

    /**
     * Stamps the object with the current counters, calls the service synchronously, then posts the
     * same object to the bus on the main handler.
     */
    private void publish(MoveProgress data) {
        data.progressTotal = progressTotal;
        data.progressCurrent = progressCurrent;
        data.totalCount = totalCount;
        data.processedCount = processedCount;
        data.name = currentName;
        data.label = targetLabel;

        service.handleProgress(BusProvider.Purpose.MoveToHidden, data);
        ImageViewerApp.getInstance().mainHandler
                .post(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.post(new BusProvider.MessageEvent(
                                BusProvider.Purpose.MoveToHidden,data));
                    }
                });
        // The Start event resets this time too, so the first progress report within a second after
        // Start is dropped.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * The arguments are ignored; the text and percentage come from the fields.
     */
    public void reportProgress(Long... values) {
            // throttle updates to at most one per second
            if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                // For example, 3 processed of 12 gives 25%. A total of zero with nothing processed
                // gives NaN, which the int cast turns into 0.
                int prog = (int) (((double) processedCount / totalCount) * 100.0);
                String info = String.format("(%d/%d) %d%%", processedCount, totalCount, prog);
                publish(new MoveProgress(MovePhase.Update, info, job.cancelled.get()));
            }
    }


}
