/*
 * Moves a list of files and folders, named in a cached string array under a parent folder, into
 * the recycle bin location, and reports progress while doing so. moveToTrash reads the list and
 * sends each folder to moveTree and each file to moveEntry. moveTree walks folders breadth-first,
 * building MoveTarget entries through getEntry, whose path cache lets nested items attach to their
 * parent's entry. After each successful media-file move, a delete is either done by
 * RecycleBinManager or queued as a MediaStore batch operation. Progress goes through postMessage
 * to the service and the event bus, throttled by updateProgress, while the shared cancelled flag
 * is polled between steps.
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

import app.trash.MoveTarget;
import app.trash.MoveTarget.ConflictPolicy;
import app.storage.Storage;
import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class TrashMover {
    private static final String TAG = "c";
    private HiddenzoneService service;
    /**
     * Supplies the folder, the cache file name and the cancelled flag that every loop and move
     * step polls.
     */
    private HiddenzoneService.WorkInfo jobState;
    private final Storage.Location location;
    private String jobTitle;
    /**
     * Starts as the number of top-level items and grows in moveTree by the child count of each
     * non-empty folder, so the percentage can drop as folders are opened.
     */
    private long totalCount;
    private long doneCount;
    private long progressValue;
    private long progressMax;
    private String currentName;
    /**
     * Set by every postMessage, including the Start and End posts, so updateProgress stays silent
     * for one second after any post.
     */
    private long lastNotifyTime = 0;
    // pending media db operations
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Maps a source's absolute path to the MoveTarget built for it, so children are created under
     * their parent's target; cleared at the start of each moveToTrash run.
     */
    private HashMap<String, MoveTarget> entryCache = new HashMap<String, MoveTarget>();
    /**
     * Counts non-empty folders entered by moveTree plus folders moved whole by moveEntry;
     * fileCount counts moved files, and both feed the end message.
     */
    private int dirCount;
    private int fileCount;

    private RecycleBinManager fileOps;

    public TrashMover(HiddenzoneService service, HiddenzoneService.WorkInfo jobState) {
        this.dirCount = this.fileCount  = 0;
        this.service = service;
        this.jobState = jobState;
        this.location = Storage.Location.RECYCLE_BIN;
        this.fileOps = new RecycleBinManager();
    }

    /**
     * Sends all queued deletes as one batch; a failed batch is only logged, and the queue is
     * cleared either way, so it is not retried.
     */
    private void applyPendingOperations() {
        if (pendingOperations.size() > 0) {
            try {
                ContentResolver resolver = ImageViewerApp.getInstance().getContentResolver();
                ContentProviderResult[] results = resolver.applyBatch(MediaStore.AUTHORITY, pendingOperations);
                if (results != null && results.length > 0) {
                    LogUtil.d(TAG, "" + results[0].count);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            pendingOperations.clear();
        }
    }

    /**
     * Builds the entry under the parent's cached entry when there is one, otherwise at the bin
     * root, then caches it by path. For example, visiting /a then /a/b gives /a/b an entry under
     * the entry of /a.
     */
    private MoveTarget getEntry(Storage.Location location, File file) {
        MoveTarget moveTarget = null;
        if (file.getParentFile() != null && entryCache.containsKey(file.getParentFile().getAbsolutePath())) {
            moveTarget = fileOps.createEntry(location, file, entryCache.get(file.getParentFile().getAbsolutePath()));
        } else {
            moveTarget = fileOps.createEntry(location, file, null);
        }
        if (moveTarget != null) {
            entryCache.put(file.getAbsolutePath(), moveTarget);
        }
        return moveTarget;
    }

    // walks the tree breadth-first; non-empty directories get a target entry,
    // files and empty directories are moved one by one
    private boolean moveTree(File source, MoveTarget target) throws IOException {
        if (jobState.cancelled.get()) {
            return false;
        }

        // First-in-first-out queue, so every folder at one depth is handled before those below it.
        LinkedList<File> pending = new LinkedList<File>();
        pending.add(source);
        while (pending.size() > 0) {
            if (jobState.cancelled.get()) {
                return false;
            }
            File current = pending.removeFirst();
            File[] files = current.listFiles();
            // A non-empty folder counts as one done step, and its children are added to the total
            // before they are handled.
            if (files != null && files.length > 0) {
                doneCount++;
                totalCount += files.length;
                dirCount++;
                // The target passed in is replaced by this folder's own entry, and children below
                // use that entry as their parent.
                target = getEntry(location, current);
                LogUtil.d(TAG, "1) " + current.getAbsolutePath() + " -> " + target.getTargetName());
                for (File file : files) {
                    // Files are moved right away under this folder's entry; subfolders are queued
                    // and get their own entries when dequeued.
                    if (!file.isDirectory()) {
                        MoveTarget entry = fileOps.createEntry(location, file, target);
                        if (!moveEntry(entry)) {
                            return false;
                        }
                    } else {
                        pending.add(file);
                    }

                    if (jobState.cancelled.get()) {
                        return false;
                    }
                }
            } else {
                // An empty top-level folder keeps the passed target, null from moveToTrash, so it
                // lands at the bin root; a nested empty folder goes under its parent's cached
                // entry instead.
                if (source != current) {
                    if (current.getParentFile() != null && entryCache.containsKey(current.getParentFile().getAbsolutePath())) {
                        target = entryCache.get(current.getParentFile().getAbsolutePath());
                    }
                    if (target == null) {
                        target = getEntry(location, current.getParentFile());
                    }
                    LogUtil.d(TAG, "2) " + current.getAbsolutePath() + " -> " + target.getTargetName());
                }
                // The empty folder, or one whose listing failed, is moved as a single entry rather
                // than walked.
                MoveTarget targetFolderEntry = fileOps.createEntry(location, current, target);
                if (!moveEntry(targetFolderEntry)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each moved entry adds one done step; progress is shown as 1 of 100 before the move and 100
     * of 100 after it.
     */
    private boolean moveEntry(MoveTarget entry) throws IOException {
        if (jobState.cancelled.get()) {
            return false;
        }
        boolean isDir = entry.getSourceFile().isDirectory();
        doneCount++;
        currentName = entry.getSourceFile().getName();
        progressMax = 100;
        progressValue = 1;

        updateProgress(progressMax, progressValue, totalCount, doneCount);
        // Name clashes are resolved by renaming, and the cancelled flag is handed on so the move
        // itself can stop.
        boolean result = entry.move(ConflictPolicy.Rename, jobState.cancelled);

        if (result) {
            try {
                if (StorageFileUtils.isMediaFile(entry.getSourceFile())) {
                    // A source that still exists, or a platform needing a media scan, is deleted
                    // through RecycleBinManager; otherwise only the MediaStore row matching the
                    // old path is queued for removal.
                    if (entry.getSourceFile().exists() || FileUtil.needMediaScanWhenDeletingFile()) {
                        fileOps.deleteFile(entry.getSourceFile());
                    } else {
                        Uri mediaUri = MediaStore.Files.getContentUri("external");
                        pendingOperations.add(ContentProviderOperation.newDelete(mediaUri)
                                .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{entry.getSourceFile().getPath()})
                                .build());
                        // Flushing at 30 queued deletes keeps each batch small; the rest are sent
                        // by moveToTrash's finally block.
                        if (pendingOperations.size() >= 30) {
                            applyPendingOperations();
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            if (isDir) {
                dirCount++;
            } else {
                fileCount++;
            }
        }
        progressValue = progressMax;
        updateProgress(progressMax, progressValue, totalCount, doneCount);
        return result;
    }

    /**
     * Fills the message from the current counters, gives it to the service at once, then posts the
     * same object to the bus later on the main thread.
     */
    private void postMessage(final ProgressMessage msg) {
        msg.progress = progressMax;
        msg.current = progressValue;
        msg.total = totalCount;
        msg.done = doneCount;
        msg.fileName = currentName;
        msg.title = jobTitle;
        service.handleProgress(BusProvider.Purpose.MoveToTrashCan, msg);
        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.MoveToTrashCan, msg));
            }
        });
        lastNotifyTime = System.currentTimeMillis();
    }

    /**
     * Runs the whole job: always posts Start first and End last, and picks the end text from the
     * failure flag and the cancelled flag.
     */
    public void moveToTrash(Context context) {
        entryCache.clear();
        ProgressMessage msg;
        boolean isFail = false;
        try {
            // start
            msg = new ProgressMessage(Phase.Start, "", jobState.cancelled.get());
            postMessage(msg);

            // Returning here leaves isFail false, so End reports zero counts as a plain or
            // cancelled finish.
            if (!StringUtils.isNotNull(jobState.folder) || !StringUtils.isNotNull(jobState.cacheFileName)) {
                return;
            }

            File dirParent = new File(jobState.folder);
            String[] extras;
            boolean canWrite = dirParent.canWrite();
            if (!canWrite) {
                isFail = true;
                // Thrown into the outer catch, which marks the run failed before the end message
                // is built.
                throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
            }

            boolean dirExists = dirParent.exists();
            if (dirExists && dirParent.isDirectory()) {
                try {
                    // A failed read of the cached name list ends the run as failed; the finally
                    // block still posts End.
                    extras = IntentUtil.readStringArrayForIntent(context, jobState.cacheFileName);
                } catch (Exception e) {
                    isFail = true;
                    LogUtil.e(e);
                    return;
                }
            } else {
                // A missing or non-folder parent yields no names, so nothing is moved.
                extras = null;
            }

            // check cancel here
            if (jobState.cancelled.get()) {
                return;
            }

            ArrayList<File> filesToMoveInto = new ArrayList<File>();
            if (extras != null && extras.length > 0) {
                for (String filename : extras) {
                    filesToMoveInto.add(new File(dirParent, filename));
                }
            }
            progressMax = 100;
            progressValue = 0;
            jobTitle = context.getString(R.string.to_trash_job);
            // Resets the counters to the top-level list; moveTree enlarges the total as folders
            // are opened.
            totalCount = filesToMoveInto.size();
            doneCount = 0;
            updateProgress(progressMax, progressValue, totalCount, doneCount);
            try {
                for (int i = 0; i < filesToMoveInto.size(); i++) {
                    if (jobState.cancelled.get()) {
                        return;
                    }
                    File fileToMove = filesToMoveInto.get(i);
                    boolean result = false;
                    if (fileToMove.isDirectory()) {
                        result = moveTree(fileToMove, null);
                    } else {
                        MoveTarget entry = fileOps.createEntry(location, fileToMove, null);
                        result = moveEntry(entry);
                    }
                    // After a successful move, deleteEmptyFolder is applied to the source path; a
                    // failure without cancellation stops the remaining items and marks the run
                    // failed.
                    if (result) {
                        // empty folder remove
                        StorageFileUtils.deleteEmptyFolder(fileToMove);
                    } else if (!jobState.cancelled.get()) {
                        throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
                    }
                }
            } finally {
                // Queued media deletes are flushed even after a return or an exception.
                applyPendingOperations();
            }
            updateProgress(progressMax, progressValue, totalCount, doneCount);
        } catch (Exception e) {
            isFail = true;
            LogUtil.e(e);
        } finally {
            // end...
            String endMsg;
            // Failure takes precedence over cancellation when choosing the end text.
            if (isFail) {
                endMsg = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files_and_failed),
                        dirCount, fileCount);
            } else {
                if (jobState.cancelled.get()) {
                    endMsg = String.format(context.getString(R.string.moved_trash_n_directories_and_files_and_canceled),
                            dirCount, fileCount);
                } else {
                    endMsg = String.format(context.getString(R.string.moved_trash_n_directories_and_n_files),
                            dirCount, fileCount);
                }
            }
            msg = new ProgressMessage(Phase.End, endMsg, jobState.cancelled.get());
            postMessage(msg);
        }
    }

    /**
     * The arguments are ignored; the text comes from the fields. For example, doneCount 3 and
     * totalCount 12 give "(3/12) 25%".
     */
    public void updateProgress(Long... progress) {
        if (System.currentTimeMillis() - lastNotifyTime > 1000) {
            int percent = (int) ((doneCount / (double) totalCount) * 100.0f);
            String text = String.format("(%d/%d) %d%%", doneCount, totalCount, percent);
            ProgressMessage msg = new ProgressMessage(Phase.Update, text, jobState.cancelled.get());
            postMessage(msg);
        }
    }

    /**
     * Start and End are posted once per run; Update only when the throttle allows it.
     */
    public static enum Phase {
        Start,
        End,
        Update,
    }

    /**
     * The constructor sets only phase, text and cancel state; postMessage fills in the counters,
     * file name and title.
     */
    public static class ProgressMessage {
        public long progress;
        public long total;
        public long current;
        public long done;
        public Phase phase;
        public boolean canceled;
        public String message;
        public String fileName;
        public String title;

        public ProgressMessage(Phase ps, String msg, boolean canceled) {
            this.phase = ps;
            this.message = msg;
            this.canceled = canceled;
        }
    }
}
