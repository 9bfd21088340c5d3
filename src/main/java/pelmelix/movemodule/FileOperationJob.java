/*
 * Runs one copy, move or delete job over a list of paths read from a cache file, and reports
 * Start, Update and End progress to HiddenzoneService and, on the main thread, to BusProvider.
 * runJob reads the paths and sizes the copy buffer. It then dispatches on params.command and on
 * whether the target or the first path is an OTG path. The job methods walk folders breadth-first
 * through copyEntry, copyDirectory, copyFile, deleteTree and deleteFile, and all of them update
 * shared counters plus the current name and title. publishProgress turns those fields into
 * throttled Update reports, while a Timer republishes when updates stall. Flags such as
 * lollipopMode, permissionRequested and permissionPending persist through the run, so once a write
 * through LollipopFileMgr works, later steps keep using it, and a missing grant ends the job with
 * permissionNeeded set in the End report.
 */
package pelmelix.movemodule;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import app.sysinfo.StorageStats;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.android11.FileDeleteUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

/**
 * All job state lives on the instance. The job methods reset only the progress counters, so
 * deletedDirCount, deletedFileCount, failed, succeeded, lollipopMode and the permission flags keep
 * their values when the same instance runs again through retry or restart.
 */
public class FileOperationJob {

    private static final String TAG = "a";
    /**
     * Receives every progress report synchronously through handleProgress, before the same report
     * is posted to the bus.
     */
    private HiddenzoneService service;
    /**
     * Supplies command, cacheFileName, targetFolder, overwriteMode and the shared cancelled flag
     * that nearly every loop and method polls before doing more work.
     */
    private HiddenzoneService.WorkInfo params;

    /**
     * Collects paths of media files that were written or removed. The first copy, move or delete
     * method that needs it creates it, and that method's finally block calls finishScanning.
     */
    private MediaScanThread mediaScanner;
    /**
     * Names and titles longer than this keep only their last 50 characters behind "..."; a
     * 60-character name shows "..." followed by its characters 10 through 59.
     */
    private final int maxDisplayLength = 50;
    /**
     * Stamped by notifyProgress. publishProgress emits only when more than 1000 ms have passed
     * since this time, so setting it to 0 forces the next publish through.
     */
    private long lastUpdateTime = 0L;
    /**
     * lastName and lastJobTitle remember the last String objects that were shortened, so
     * displayName and displayTitle are rebuilt only when a different object is assigned.
     */
    private String lastName;
    private String displayName;
    private String lastJobTitle;
    private String displayTitle;
    private String jobTitle;
    private String currentName;
    /**
     * processedCount, totalCount, currentBytes and transferredBytes are the figures copied into
     * every ProgressInfo. totalCount starts as the number of top-level paths and grows as folders
     * are listed.
     */
    private long processedCount;
    private long currentBytes;
    private long transferredBytes;
    private long totalCount;
    /**
     * Runs the stall check from startUpdateTimer; runJob cancels it in its finally block.
     */
    private Timer updateTimer = null;
    /**
     * Drive the End message and the rule that a delete with zero removals counts as failed. Only
     * deleteTree's whole-folder path, deleteFiles' first pass and deleteFile raise them.
     */
    private int deletedDirCount = 0;
    private int deletedFileCount = 0;
    /**
     * Grows to 64535 in runJob when DeviceUtil.readAailableRam returns more than 50.
     */
    private int bufferSize = 4096;
    /**
     * Allocated in runJob just before dispatch and dropped in its finally block, so copyFile may
     * only run inside runJob.
     */
    private byte[] buffer = null;

    /**
     * Set once a delete, mkdir or output stream through LollipopFileMgr succeeds as a fallback.
     * While set, deleteFile, copyDirectory and copyFile go straight to LollipopFileMgr. Each of
     * them clears it again when that route fails.
     */
    private boolean lollipopMode = false;
    /**
     * Set whenever the grant screen is started by LollipopFileMgr.startLollipopFileAct, and
     * reported as permissionNeeded in the End result.
     */
    private boolean permissionPending = false;
    /**
     * Makes the writability check and grant screen happen at most once per instance. After the
     * first check, later fallbacks go straight to LollipopFileMgr.
     */
    private boolean permissionRequested = false;
    private boolean resultFlag = false;
    /**
     * failed and errorMessage are set by runJob's catch blocks; a delete that removed nothing also
     * sets failed in the finally block.
     */
    private boolean failed = false;
    private String errorMessage = "";
    private boolean succeeded = false;

    /**
     * Each run that starts sends Start once before any work and End once from its finally block;
     * every report in between is Update.
     */
    public enum ProgressStage {
        Start, End, Update
    }

    /**
     * Filled only on the End report, through ProgressInfo.setResult.
     */
    public static class JobResult {
        public boolean failed = false;
        public String errorMessage = "";
        public boolean succeeded = false;
        public boolean permissionNeeded = false;
        public boolean resultFlag = false;
    }

    /**
     * A snapshot of one report. notifyProgress copies the counters into it, then hands the same
     * object first to the service and then, via the main thread, to the bus.
     */
    public static class ProgressInfo {
        public JobResult result = new JobResult();
        public ProgressStage stage;
        public String message;
        public boolean cancelled;
        public long currentBytes;
        public long transferredBytes;
        public long totalCount;
        public long processedCount;
        public String countText;
        public String titleText;

        /**
         * The counter fields stay 0 until notifyProgress copies the job's current values in.
         */
        public ProgressInfo(ProgressStage stage, String message, boolean cancelled) {
            this.stage = stage;
            this.message = message;
            this.cancelled = cancelled;
        }

        public void setResult(boolean failed, String errorMessage, boolean succeeded, boolean permissionNeeded, boolean resultFlag) {
            result.failed = failed;
            result.errorMessage = errorMessage;
            result.succeeded = succeeded;
            result.permissionNeeded = permissionNeeded;
            result.resultFlag = resultFlag;
        }
    }

    /**
     * Only stores its arguments; nothing runs until execute, retry or restart calls runJob.
     */
    public FileOperationJob(HiddenzoneService service, HiddenzoneService.WorkInfo params) {
        this.service = service;
        this.params = params;
    }

    /**
     * Deletes one path and reports true only when a single call removed it: the plain-file branch
     * or the whole-folder FileDeleteUtil branch. Otherwise a folder is walked breadth-first. Files
     * are deleted as they are listed, and each listing's length is added to totalCount. For A
     * holding f1 and folder B holding f2, entries is [A, B]; f1 and f2 go first, then B, then A,
     * and totalCount grows by 2 then 1.
     */
    private boolean deleteTree(Context context, File file) throws IOException {
        if (file != null && !params.cancelled.get()) {
            if (file.isFile()) {
                return deleteFile(context, file);
            }

            if (file.isDirectory()) {
                // A folder removed by this single call counts once in deletedDirCount; its
                // contents are not counted.
                if (LollipopFileUtils.useSAFWhenDeleteFolder() && FileDeleteUtil.deleteFolder(context, file)) {
                    ++deletedDirCount;
                    return true;
                }

                // entries gets each folder only after its parent, which is what lets the reverse
                // loop below remove children before parents.
                ArrayList<File> entries = new ArrayList<>();
                LinkedList<File> buffer = new LinkedList<>();
                buffer.add(file);
                entries.add(file);

                while (!buffer.isEmpty() && !params.cancelled.get()) {
                    File entry = buffer.poll();
                    if (entry != null) {
                        File[] list = entry.listFiles();
                        if (list != null) {
                            // Grows the denominator as folder contents are discovered, so
                            // percentages stay based on what is known so far.
                            totalCount += list.length;
                            for (File item : list) {
                                if (item.isDirectory()) {
                                    buffer.add(item);
                                    entries.add(item);
                                } else if (item.isFile()) {
                                    // Plain files go through the file branch of this method and so
                                    // through deleteFile, which counts and reports each one.
                                    deleteTree(context, item);
                                }

                                // Stops this listing only; the outer while also checks the flag
                                // before polling the next folder.
                                if (params.cancelled.get()) break;
                            }
                        }
                    }
                }

                // directories are removed deepest first
                for (int i = entries.size() - 1; i >= 0 && !params.cancelled.get(); --i) {
                    // deleteFile's result is not checked, so the loop keeps going past a folder
                    // that stayed behind. Each folder is counted once in totalCount (as a
                    // top-level path or in its parent's listing) and once in processedCount here.
                    deleteFile(context, entries.get(i));
                }
            }
        }

        // Folders removed by the walk also end here with false; callers in this class do not use
        // the result.
        return false;
    }

    /**
     * Removes a move source once its copy has been verified. It does not touch the progress
     * counters. For a folder, clearDirectory either removes it in one call or empties it, and any
     * exception from that is swallowed. File.delete then removes the emptied folder or the file.
     * Returns false on any failure instead of throwing.
     */
    private boolean deleteQuietly(Context context, File file) {
        LogUtil.d(TAG, "deleteQuietly");
        if (file != null && !params.cancelled.get()) {
            try {
                if (file.isDirectory()) {
                    AtomicBoolean succeeded = new AtomicBoolean(false);
                    clearDirectory(context, file, succeeded);
                    if (succeeded.get()) {
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                // Both the file and folder cases reach this call; for a folder it succeeds only
                // when clearing left it empty.
                if (file.delete()) {
                    if (mediaScanner != null && isMediaFile(file)) {
                        mediaScanner.addItem(file.getAbsolutePath());
                    }

                    return true;
                } else if (LollipopFileMgr.isSecondExternalSDFolder(context, file.getParentFile().getAbsolutePath())) {
                    if (!permissionRequested) {
                        permissionRequested = true;
                        if (!LollipopFileUtils.isWritableNormalOrSaf(context, file.getParentFile())) {
                            // Starting the grant screen and throwing ends this attempt. The catch
                            // below turns the throw into false, while permissionPending stays true
                            // for the End report.
                            LollipopFileMgr.startLollipopFileAct(context, file);
                            permissionPending = true;
                            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                        }
                    }

                    // permissionRequested has been set just above when it was not set already, so
                    // the delete goes through LollipopFileMgr using the parent folder and the file
                    // name.
                    return permissionRequested ? LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName()) : true;
                } else {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Called by clearDirectory for each child, without touching the progress counters. A folder
     * goes back through deleteDirectory and clearDirectory, so nested folders are emptied
     * depth-first. A file that File.delete cannot remove is retried through LollipopFileMgr only
     * on a LollipopFileMgr.isSecondExternalSDFolder match after permission was requested.
     * Otherwise it throws.
     */
    private void deleteEntry(Context context, File file) throws IOException {
        if (!params.cancelled.get()) {
            if (file.isDirectory()) {
                deleteDirectory(context, file);
            } else if (!file.delete()) {
                if (LollipopFileMgr.isSecondExternalSDFolder(context, file.getParentFile().getAbsolutePath()) && permissionRequested) {
                    if (!LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName())) {
                        String message = "Unable to delete file: " + file;
                        throw new IOException(message);
                    }
                } else {
                    String message = "Unable to delete file: " + file;
                    throw new IOException(message);
                }
            } else if (mediaScanner != null && isMediaFile(file)) {
                mediaScanner.addItem(file.getAbsolutePath());
            }

        }
    }

    /**
     * The values argument is never read; the report is built from the fields. Nothing is sent
     * unless more than 1000 ms have passed since notifyProgress last stamped lastUpdateTime. For
     * non-delete commands the text adds a percentage: 3 of 8 gives (int)(0.375 * 100) = 37, shown
     * as "(3/8) 37%". With totalCount 0 the division yields NaN, which casts to 0, giving "(0/0)
     * 0%".
     */
    private void publishProgress(Long... values) {
        if(System.currentTimeMillis() - lastUpdateTime > 1000L) {
            String name = currentName;
            // Compares references, not contents, so the substring work happens only when
            // currentName was given a new object.
            if(lastName != name) {
                lastName = name;
                if(name != null && name.length() > maxDisplayLength) {
                    displayName = "..." + name.substring(name.length() - maxDisplayLength);
                } else {
                    displayName = name;
                }
            }

            String title = jobTitle;
            if(lastJobTitle != title) {
                lastJobTitle = title;
                if(title != null && title.length() > maxDisplayLength) {
                    displayTitle = "..." + title.substring(title.length() - maxDisplayLength);
                } else {
                    displayTitle = title;
                }
            }

            String displayProgress = "";
            if(params.command == HiddenzoneService.Command.DELETE_FILE) {
                displayProgress = String.format("%d/%d", processedCount, totalCount);
            } else {
                int percent = (int)(((double)processedCount / (double)totalCount) * 100.0D);
                displayProgress = String.format("(%d/%d) %d%%", processedCount, totalCount, percent);
            }
            // The shortened file name travels as nameText and ends up in ProgressInfo.countText,
            // while the count text becomes the message.
            notifyProgress(new ProgressInfo(ProgressStage.Update, displayProgress, params.cancelled.get()), displayName, displayTitle);
        }
    }

    /**
     * Copies each existing top-level path into targetFolder, honoring overwriteMode. copyEntry and
     * its helpers advance processedCount per file and folder, while missing paths only advance it
     * here. Throws before any work when the target is not a readable folder.
     */
    private void copyFiles(Context context, ArrayList<File> filePaths) throws IOException {
        File dstFolder = new File(params.targetFolder);

        if (!dstFolder.exists() || !dstFolder.isDirectory() || !dstFolder.canRead()) {
            throw new IOException(context.getString(R.string.msg_failed_to_copy));
        }

        // Started only when FileUtil.needMediaScanWhenDeletingFile allows it and no scanner exists
        // yet.
        if (mediaScanner == null && FileUtil.needMediaScanWhenDeletingFile()) {
            mediaScanner = new MediaScanThread();
            mediaScanner.startScanning(null);
        }

        currentBytes = 0L;
        transferredBytes = 0L;
        jobTitle = context.getString(R.string.copy_to_prefix) + " " + params.targetFolder;
        totalCount = (long)filePaths.size();
        processedCount = 0L;
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});

        try {
            if (dstFolder.exists() && dstFolder.isDirectory()) {
                for (File file : filePaths) {
                    if (params.cancelled.get()) {
                        // A cancel leaves the loop through the finally block, so scanning is still
                        // finished, but the closing publish below is skipped.
                        return;
                    }

                    if (file.exists()) {
                        copyEntry(context, file, dstFolder, params.overwriteMode);
                    } else {
                        ++processedCount;
                    }
                }
            }
        } finally {
            if (mediaScanner != null) {
                mediaScanner.finishScanning(false);
            }
        }

        // Subject to the 1 s throttle like any Update; the End report from runJob follows
        // regardless.
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
    }

    /**
     * Copies between plain storage and OTG storage, where paths that can't be read as plain Files
     * are resolved to DocumentFile entries and wrapped in OtgFile. No media scanner is used. A
     * source that can't be resolved throws and aborts the remaining paths.
     */
    private void copyFilesOtg(Context context, List<File> files) throws IOException {
        File destination = new File(params.targetFolder);
        // Holds the negation of didOtgPermStarted. The check below therefore throws only when the
        // target is not a readable folder and didOtgPermStarted returned true.
        boolean otgPermStarted = !OTGFileUtils.didOtgPermStarted(context, params.targetFolder);

        // A target unreadable as a plain path is replaced by its OtgFile wrapper when OTGFileUtils
        // finds the folder. Otherwise it stays as given.
        if (!destination.canRead()) {
            DocumentFile destinationDoc = OTGFileUtils.getDocumentFolder(context, destination);
            if (destinationDoc != null) {
                destination = new OtgFile(context, destinationDoc.getUri(), destinationDoc.isDirectory(), destinationDoc.getName());
            }
        }

        if (!(destination.exists() && destination.isDirectory() && destination.canRead()) && !otgPermStarted) {
            throw new IOException(context.getString(R.string.msg_failed_to_copy));
        }

        currentBytes = 0L;
        transferredBytes = 0L;
        jobTitle = context.getString(R.string.copy_to_prefix) + " " + params.targetFolder;
        totalCount = (long)files.size();
        processedCount = 0L;
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});

        // When the target still isn't an existing folder, no path is copied and only the closing
        // publish runs.
        if (destination.exists() && destination.isDirectory()) {
            for (File file : files) {
                if (params.cancelled.get()) {
                    return;
                }

                if (!file.canRead()) {
                    DocumentFile documentFile = OTGFileUtils.getDocumentFile(context, file, false, false, OTGFileUtils.Command.GET);
                    if (documentFile == null) {
                        throw new IOException(context.getString(R.string.msg_failed_to_copy));
                    }

                    // Replaces the loop variable with the wrapper, so copyEntry sees an OtgFile
                    // whose isFile, isDirectory and listFiles come from the document.
                    file = new OtgFile(context, documentFile.getUri(), documentFile.isDirectory(), documentFile.getName());
                }

                if (file.exists()) {
                    copyEntry(context, file, destination, params.overwriteMode);
                } else {
                    ++processedCount;
                }
            }
        }

        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
    }

    /**
     * Counts and reports the path as processed before trying to delete it, so failed deletes still
     * advance processedCount. The path used depends on type and lollipopMode. deletedDirCount or
     * deletedFileCount rises only when result is true, and the return value is whether the entry
     * was actually removed.
     */
    private boolean deleteFile(Context context, File file) throws IOException {
        LogUtil.d(TAG, "__deleteFile");
        boolean result = false;
        if (file != null && !params.cancelled.get()) {
            boolean isDir = file.isDirectory();
            processedCount += 1L;
            currentName = file.getName();
            // Per-item bytes are fixed at 1 of 1, since deletes report counts, not sizes.
            transferredBytes = 1L;
            currentBytes = 1L;
            publishProgress(1L, transferredBytes, totalCount, processedCount);

            boolean deleted = false;
            try {
                if (file instanceof OtgFile) {
                    // an OTG entry is counted when removed, but reported as not deleted
                    result = ((OtgFile)file).delete();
                } else if (!lollipopMode) {
                    if (!file.delete()) {
                        // A plain delete failure outside a
                        // LollipopFileMgr.isSecondExternalSDFolder match leaves result false, with
                        // no exception.
                        if (LollipopFileMgr.isSecondExternalSDFolder(context, file.getParentFile().getAbsolutePath())) {
                            if (!permissionRequested) {
                                permissionRequested = true;
                                if (!LollipopFileUtils.isWritableNormalOrSaf(context, file.getParentFile())) {
                                    LollipopFileMgr.startLollipopFileAct(context, file);
                                    permissionPending = true;
                                    // The throw leaves result false, so the finally block counts
                                    // nothing and runJob records the failure.
                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }

                            result = LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName());
                            if (result) {
                                // From now on this job's deletes skip File.delete and go straight
                                // to LollipopFileMgr.
                                lollipopMode = true;
                            }
                            deleted = result;
                        }
                    } else {
                        result = true;
                        if (mediaScanner != null && isMediaFile(file)) {
                            mediaScanner.addItem(file.getAbsolutePath());
                        }
                        deleted = true;
                    }
                } else {
                    try {
                        result = LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName());
                    } catch (Exception e) {
                        // An exception here is logged and treated like a false result.
                        LogUtil.e(e);
                    }

                    if (result) {
                        deleted = true;
                    } else {
                        // After one failed LollipopFileMgr delete, the next item tries File.delete
                        // first again.
                        lollipopMode = false;
                    }
                }
            } finally {
                // Runs even when an exception leaves this method, but then result is still false,
                // so nothing is counted.
                if (result) {
                    if (isDir) {
                        ++deletedDirCount;
                    } else {
                        ++deletedFileCount;
                    }
                }
            }

            return deleted;
        } else {
            return false;
        }
    }

    /**
     * Deletes each path in the list. The first path's parent must be readable, and an empty list
     * throws because firstFile is null. On Android 8 external storage a first pass tries
     * whole-folder deletes. Whatever is left, including every plain file, is walked by deleteTree.
     */
    private void deleteFiles(Context context, List<File> files) throws IOException {
        File firstFile = files.size() > 0 ? files.get(0).getParentFile() : null;
        if (firstFile == null || !firstFile.canRead()) {
            throw new IOException(context.getString(R.string.msg_failed_to_delete));
        }

        if (mediaScanner == null && FileUtil.needMediaScanWhenDeletingFile()) {
            mediaScanner = new MediaScanThread();
            mediaScanner.startScanning(null);
        }

        currentBytes = 0L;
        transferredBytes = 0L;
        jobTitle = context.getString(R.string.delete_job);
        totalCount = (long)files.size();
        processedCount = 0L;
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});

        try {
            // files.get(0) exists here because the null check above rejects an empty list.
            if (LollipopFileUtils.isAndroid8() && StorageStats.isExternal(files.get(0))) {
                List<File> retries = new ArrayList<>();

                for (File file : files) {
                    if (params.cancelled.get()) {
                        return;
                    }

                    boolean succeeded = false;
                    if (file.isDirectory()) {
                        // Folders are removed in one call through FileDeleteUtil or
                        // LollipopFileUtils, depending on useSAFWhenDeleteFolder.
                        if (LollipopFileUtils.useSAFWhenDeleteFolder()) {
                            succeeded = FileDeleteUtil.deleteFolder(context, file);
                        } else {
                            succeeded = LollipopFileUtils.deleteFolder(context, file);
                        }
                    }

                    // Folders removed here advance processedCount and count once in
                    // deletedDirCount; their contents are not counted.
                    if (succeeded) {
                        processedCount += 1L;
                        ++deletedDirCount;
                        currentName = file.getName();
                        transferredBytes = 1L;
                        currentBytes = 1L;
                        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
                    } else {
                        retries.add(file);
                    }
                }

                // Empties the caller's list and continues with only the leftovers: for [dirA, f1,
                // dirB] with dirA removed, the second pass sees [f1, dirB].
                files.clear();
                files = retries;
            }

            for (File file : files) {
                if (params.cancelled.get()) {
                    return;
                }

                if (file.exists()) {
                    deleteTree(context, file);
                } else {
                    // A path that no longer exists counts as processed but not as deleted.
                    ++processedCount;
                }
            }
        } finally {
            if (mediaScanner != null) {
                mediaScanner.finishScanning(false);
            }

        }

        // Runs only when no cancel returned early from the loops.
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
    }

    /**
     * Deletes paths that live on OTG storage by resolving each one to a DocumentFile and walking
     * it as an OtgFile through deleteTree. Throws up front when didOtgPermStarted returns true for
     * the first path. A path that can't be resolved ends the job early, without an error and
     * without the closing publish. The loop does not check cancel itself; deleteTree returns at
     * once when cancelled.
     */
    private void deleteOtgFiles(Context context, List<File> files) throws IOException {
        if(OTGFileUtils.didOtgPermStarted(context, files.get(0).getAbsolutePath())) {
            throw new IOException(context.getString(R.string.msg_failed_to_delete));
        } else {
            currentBytes = 0L;
            transferredBytes = 0L;
            jobTitle = context.getString(R.string.delete_job);
            totalCount = (long)files.size();
            processedCount = 0L;
            publishProgress(new Long[]{currentBytes, transferredBytes, totalCount, processedCount});

            for(File file : files) {
                DocumentFile documentFile = OTGFileUtils.getDocumentFile(context, file, false, false, OTGFileUtils.Command.GET);

                if (documentFile == null) {
                    return;
                }

                OtgFile deleteFile = new OtgFile(context, documentFile.getUri(), documentFile.isDirectory(), documentFile.getName());

                if (deleteFile.exists()) {
                    deleteTree(context, deleteFile);
                } else {
                    ++processedCount;
                }
            }

            publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
        }
    }

    /**
     * Zeroing lastUpdateTime lets this report bypass the 1 s throttle. It shows 1 of 1 bytes with
     * blank name and title. moveFiles does not set jobTitle again until its final completed title,
     * so later items publish with an empty title.
     */
    private void finishProgress(Context context) {
        currentName = "";
        jobTitle = "";
        currentBytes = 1L;
        transferredBytes = 1L;
        lastUpdateTime = 0L;
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
    }

    /**
     * Forces an immediate report naming the media update, with 0 of 1 bytes, while a move deletes
     * its source.
     */
    private void showMediaUpdate(Context context) {
        currentName = context.getString(R.string.updating_media_db);
        jobTitle = "";
        currentBytes = (long)1;
        transferredBytes = 0L;
        lastUpdateTime = 0L;
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
    }

    /**
     * Keeps bits 4 to 7 of the media type (mask 240) and accepts three of those category values.
     * For example, a type of 19 masks to 16 and is accepted, while 35 masks to 32 and is not.
     */
    private boolean isMediaFile(File file) {
        long mediaType = (long)FileUtil.getMediaTypeOfFileName(file.getName()) & 240L;
        return mediaType == 16L || mediaType == 48L || mediaType == 64L;
    }

    /**
     * Moves each path into targetFolder. It tries File.renameTo first. When that fails, it copies
     * with copyEntry, checks the copy, and deletes the source with deleteQuietly. Per-item
     * progress uses a nominal scale of 100, going from 1 to 100 when the item is done.
     * processedCount rises here only for renames; the copy helpers count the copied entries
     * themselves.
     */
    private void moveFiles(Context context, ArrayList<File> filePaths) throws IOException {
        LogUtil.d(TAG, "__moveJob");
        File dstFolder = new File(params.targetFolder);

        // An empty list is rejected here before any get(0).
        if (!dstFolder.exists() || !dstFolder.isDirectory() || !dstFolder.canRead() || filePaths.size() <= 0) {
            throw new IOException(context.getString(R.string.msg_failed_to_move));
        }

        File firstFile = filePaths.get(0).getParentFile();
        if (firstFile == null || !firstFile.canRead()) {
            throw new IOException(context.getString(R.string.msg_failed_to_move));
        }

        if (mediaScanner == null && FileUtil.needMediaScanWhenDeletingFile()) {
            mediaScanner = new MediaScanThread();
            mediaScanner.startScanning(null);
        }

        currentBytes = 0L;
        transferredBytes = 0L;
        jobTitle = context.getString(R.string.move_to_prefix) + " " + params.targetFolder;
        totalCount = (long)filePaths.size();
        processedCount = 0L;
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});

        try {
            for (File file : filePaths) {
                if (params.cancelled.get()) break;

                File dstFile = new File(dstFolder, file.getName());
                transferredBytes = 1L;
                currentBytes = 100L;
                currentName = file.getName();
                publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});

                if (file.exists()) {
                    // Conflicts are resolved here only for a file landing on an existing file.
                    // Folders and everything else go through rename or copyEntry with the same
                    // mode.
                    if (!file.isDirectory() && dstFile.exists() && !dstFile.isDirectory()) {
                        // 0 skips, 1 replaces the existing file, 2 picks a new name
                        switch (params.overwriteMode) {
                            case 0:
                                transferredBytes = currentBytes;
                                publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
                                // The skipped file is neither renamed nor counted in
                                // processedCount.
                                continue;
                            case 1:
                                if (file.getParentFile().canWrite() && dstFile.getParentFile().canWrite()) {
                                    // If this delete is not attempted or fails, dstFile still
                                    // exists, so rename is skipped. copyFile then runs with mode
                                    // 1, opens the existing file and writes over it.
                                    dstFile.delete();
                                }
                                break;
                            case 2:
                                dstFile = new File(dstFolder, FileUtil.getUniqueFileName(dstFile.getName(), dstFile.getParentFile()));
                                break;
                        }
                    }

                    // renameTo returns false when it cannot move the file, for example between
                    // different file systems; that false is what sends the item to the copy path.
                    if (!dstFile.exists() && file.renameTo(dstFile)) {
                        ++processedCount;
                        if (mediaScanner != null && isMediaFile(file)) {
                            // Queues both the old and new locations so the scanner sees both the
                            // removal and the addition.
                            mediaScanner.addItem(file.getAbsolutePath());
                            mediaScanner.addItem(dstFile.getAbsolutePath());
                        }
                    } else {
                        boolean isCopied = false;
                        // An empty return, from a mode 0 skip or a cancel, makes new File("") fail
                        // the checks below, so the source is kept.
                        String copiedPath = copyEntry(context, file, dstFolder, params.overwriteMode);

                        if (params.cancelled.get()) {
                            return;
                        }

                        if (file.isFile()) {
                            File copiedFile = new File(copiedPath);
                            // A file counts as copied when both exist, their lengths match and
                            // FileUtil.isEqualsFile returns false for the pair.
                            isCopied = file.exists() && copiedFile.exists() && file.length() == copiedFile.length() && !FileUtil.isEqualsFile(file, copiedFile);
                        } else if (file.isDirectory()) {
                            // Walks both trees breadth-first, counting regular files and summing
                            // their lengths. Empty subfolders take no part, and the copy must
                            // match both totals: a source with 3 files of 1200 bytes needs 3 files
                            // of 1200 bytes in the copy.
                            File copiedDir = new File(copiedPath);
                            LinkedList<File> queue = new LinkedList<>();
                            queue.add(file);
                            int srcFileCount = 0;
                            long srcSize = 0L;

                            while (!queue.isEmpty() && !params.cancelled.get()) {
                                File entry = queue.poll();
                                if (entry != null) {
                                    File[] list = entry.listFiles();
                                    if (list != null) {
                                        for (File item : list) {
                                            if (params.cancelled.get()) {
                                                break;
                                            }

                                            if (item.isDirectory()) {
                                                queue.add(item);
                                            } else if (item.isFile()) {
                                                srcSize += item.length();
                                                ++srcFileCount;
                                            }
                                        }
                                    }
                                }
                            }

                            // The same queue is reused for the copied tree once the source walk
                            // has emptied it.
                            queue.clear();
                            queue.add(copiedDir);
                            int copiedFileCount = 0;
                            long copiedSize = 0L;

                            while (!queue.isEmpty() && !params.cancelled.get()) {
                                File entry = queue.poll();
                                if (entry != null) {
                                    File[] list = entry.listFiles();
                                    if (list != null) {
                                        for (File item : list) {
                                            if (params.cancelled.get()) {
                                                break;
                                            }

                                            if (item.isDirectory()) {
                                                queue.add(item);
                                            } else if (item.isFile()) {
                                                copiedSize += item.length();
                                                ++copiedFileCount;
                                            }
                                        }
                                    }
                                }
                            }

                            // A cancel during either walk makes the totals incomplete, and this
                            // check then keeps the source.
                            isCopied = !params.cancelled.get()
                                    && file.exists()
                                    && copiedDir.exists()
                                    && srcSize == copiedSize
                                    && srcFileCount == copiedFileCount
                                    && !FileUtil.isEqualsFile(file, copiedDir);
                        }

                        if (!params.cancelled.get() && isCopied) {
                            // Both helpers zero lastUpdateTime, so the media-update note and the
                            // finished state are published immediately around the source delete.
                            showMediaUpdate(context);
                            deleteQuietly(context, file);
                            finishProgress(context);
                        }
                    }

                    // Marks the item 100 of 100 whatever its outcome, including a copy that failed
                    // verification.
                    transferredBytes = currentBytes;
                    publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
                }
            }
        } finally {
            if (mediaScanner != null) {
                mediaScanner.finishScanning(false);
            }
        }

        if (!params.cancelled.get() && !params.cancelled.get()) {
            // The completed title set here is also what runJob's End report carries as titleText.
            currentName = "";
            jobTitle = context.getString(R.string.completed);
            publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
            publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
        }
    }

    /**
     * A move that involves OTG storage is carried out as a copy through copyFilesOtg, and the
     * sources are left in place.
     */
    private void copyFilesFromOtg(Context context, List<File> files) throws IOException {
        copyFilesOtg(context, files);
    }

    /**
     * execute, retry and restart all run the same job. If cancelled is already set, runJob does
     * nothing, not even the Start or End report.
     */
    public void execute(Context context) {
        runJob(context);
    }

    public void retry(Context context) {
        runJob(context);
    }

    public void restart(Context context) {
        runJob(context);
    }

    /**
     * Runs on the job thread and on the Timer thread. It copies the counters into info, calls the
     * service synchronously, and then posts the same info to the main handler for the bus.
     * Commands other than the three file commands send nothing, but still stamp lastUpdateTime.
     */
    private void notifyProgress(final ProgressInfo info, String nameText, String titleText) {
        info.currentBytes = currentBytes;
        info.transferredBytes = transferredBytes;
        info.totalCount = totalCount;
        info.processedCount = processedCount;
        info.countText = nameText;
        info.titleText = titleText;

        switch(params.command) {
            case COPY_FILE:
                service.handleProgress(BusProvider.Purpose.CopyFile, info);
                break;
            case MOVE_FILE:
                service.handleProgress(BusProvider.Purpose.MoveFile, info);
                break;
            case DELETE_FILE:
                service.handleProgress(BusProvider.Purpose.DeleteFile, info);
                break;
            default:
                break;
        }

        ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch(params.command) {
                    case COPY_FILE:
                        BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.CopyFile, info));
                        break;
                    case MOVE_FILE:
                        BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.MoveFile, info));
                        break;
                    case DELETE_FILE:
                        BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.DeleteFile, info));
                        break;
                    default:
                        break;
                }
            }
        });
        // This stamp is what publishProgress's 1 s throttle and the timer's 3 s stall check both
        // compare against.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Replaces any earlier timer. With ticks every 2000 ms after a 2000 ms delay and a 3000 ms
     * threshold, a job last reported at t=0 is skipped at 2 s and republished at 4 s. Because more
     * than 1000 ms have passed, that publish always gets past the throttle.
     */
    private void startUpdateTimer() {
        if(updateTimer != null) {
            updateTimer.cancel();
        }

        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currTime = System.currentTimeMillis();
                if(currTime - lastUpdateTime > 3000L) {
                    publishProgress(new Long[]{currentBytes, transferredBytes, totalCount, processedCount});
                }

            }
        }, 2000L, 2000L);
    }

    /**
     * Sets suceeded when the whole folder was removed in one call, first through FileDeleteUtil
     * and then through LollipopFileUtils on Android 8 external storage. Otherwise it deletes each
     * child through deleteEntry. A missing path or a non-folder throws IllegalArgumentException,
     * which is not an IOException. deleteQuietly catches it, while deleteDirectory lets it
     * propagate.
     */
    private void clearDirectory(Context context, File file, AtomicBoolean suceeded) throws IOException {
        LogUtil.d(TAG, "cleanDirectory");
        if (params.cancelled.get()) return;

        if (!file.exists()) {
            String message = file + " does not exist";
            throw new IllegalArgumentException(message);
        } else if (!file.isDirectory()) {
            String message = file + " is not a directory";
            throw new IllegalArgumentException(message);
        } else if (LollipopFileUtils.useSAFWhenDeleteFolder() && FileDeleteUtil.deleteFolder(context, file)) {
            suceeded.set(true);
        } else if (LollipopFileUtils.isAndroid8() && StorageStats.isExternal(file) && LollipopFileUtils.deleteFolder(context, file)) {
            suceeded.set(true);
        } else {
            File[] contents = file.listFiles();
            if (contents == null) {
                // A null listing means the folder couldn't be read, which is reported as an
                // IOException.
                throw new IOException("Failed to list contents of " + file);
            } else {
                IOException exception = null;

                for (File content : contents) {
                    if (params.cancelled.get()) {
                        break;
                    }

                    try {
                        deleteEntry(context, content);
                    } catch (IOException e) {
                        // Keeps going after a failed child so the other children are still tried;
                        // only the last failure is rethrown.
                        exception = e;
                    }
                }

                if (exception != null) {
                    throw exception;
                }
            }
        }
    }

    /**
     * Copies one entry and returns the destination's absolute path, or an empty string when
     * cancelled, when a file was skipped, or when from is neither a file nor a folder. A file
     * copied into a folder keeps its name; otherwise to is taken as the target file. A folder is
     * merged into a same-named folder under to, unless mode 2 picks a new unique name.
     */
    private String copyEntry(Context context, File from, File to, int mode) throws IOException {
        LogUtil.d(TAG, "copy");
        if (params.cancelled.get()) return "";

        if (from.isFile()) {
            if (to.isDirectory()) {
                String destination = to.getPath() + File.separator + from.getName();
                return copyFile(context, from, new File(destination), mode, true);
            } else {
                return copyFile(context, from, to, mode, true);
            }
        } else if (from.isDirectory()) {
            String fromName = from.getName();
            if (2 == mode) {
                fromName = FileUtil.getUniqueFolderName(fromName, to);
            }
            File destinationDir = new File(to, fromName);
            // Passes true for checkDirectoryStructure, so copied folders and files keep their
            // source modification times.
            copyDirectory(context, from, destinationDir, (FileFilter) null, mode, false, true);
            return destinationDir.getAbsolutePath();
        }

        return "";
    }

    /**
     * Copies a folder breadth-first using two queues kept in lockstep. Every source folder queued
     * is matched by its destination path, so each poll yields a pair. Each folder counts as
     * processed and its child count is added to totalCount. Files are copied as soon as they are
     * listed, and subfolders are queued.
     */
    private void copyDirectory(Context context, File srcDir, File destDir, FileFilter filter, int conflictResolution, boolean skipSameFiles, boolean checkDirectoryStructure) throws IOException {
        LogUtil.d(TAG, "copyDirectory");
        LinkedList<File> queue = new LinkedList<>();
        queue.add(srcDir);

        Queue<String> dstDirQueue = new LinkedList<>();
        dstDirQueue.add(destDir.getAbsolutePath());

        while (!queue.isEmpty() && !params.cancelled.get()) {
            File source = queue.poll();
            String destPath = dstDirQueue.poll();

            if (source != null && destPath != null) {
                File dstDir = new File(destPath);
                processedCount += 1L;
                transferredBytes = 0L;
                currentBytes = dstDir.length();
                currentName = dstDir.getName();
                publishProgress(new Long[] {this.currentBytes, this.transferredBytes, this.totalCount, this.processedCount});

                if (!dstDir.exists()) {
                    // On an OTG path the folder is made through OTGFileUtils. It is rewrapped as
                    // an OtgFile so its children resolve against the document; failure throws.
                    if (OTGFileUtils.isMarshMallowOTGPath(destPath)) {
                        DocumentFile dstDoc = OTGFileUtils.getDocumentFolder(context, dstDir);
                        if (dstDoc != null) {
                            dstDir = new OtgFile(context, dstDoc.getUri(), true, dstDir.getName());
                        }

                        boolean success = false;

                        try {
                            if (!dstDir.exists()) {
                                success = OTGFileUtils.mkdir(context, dstDir);
                                if (success) {
                                    DocumentFile destinationDoc = OTGFileUtils.getDocumentFolder(context, dstDir);
                                    if (destinationDoc != null) {
                                        dstDir = new OtgFile(context, destinationDoc.getUri(), true, dstDir.getName());
                                    }
                                }
                            } else {
                                success = true;
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        if (!success) {
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    } else if (lollipopMode) {
                        boolean success = false;

                        try {
                            success = LollipopFileMgr.mkdir(context, dstDir);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        if (!success) {
                            lollipopMode = false;
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    } else {
                        // If mkdirs fails outside a LollipopFileMgr.isSecondExternalSDFolder
                        // match, nothing is thrown here. The error appears when copyFile cannot
                        // open the first file inside.
                        boolean success = dstDir.mkdirs();
                        if (!success) {
                            if (LollipopFileMgr.isSecondExternalSDFolder(context, dstDir.getParentFile().getAbsolutePath())) {
                                try {
                                    if (!LollipopFileUtils.isWritableNormalOrSaf(context, dstDir.getParentFile())) {
                                        LollipopFileMgr.startLollipopFileAct(context, dstDir);
                                        permissionPending = true;
                                        // The throw is caught just below, so the method throws the
                                        // generic copy error instead, while permissionPending
                                        // stays true for the End report.
                                        throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                    }

                                    success = LollipopFileMgr.mkdir(context, dstDir);
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }

                                if (!success) {
                                    throw new IOException(context.getString(R.string.msg_failed_to_copy));
                                }

                                // Later folders and files in this job go through LollipopFileMgr
                                // directly.
                                lollipopMode = true;
                            }
                        }
                    }

                    if (checkDirectoryStructure) {
                        // Only newly created folders get the source timestamp; a folder that
                        // already existed keeps its own.
                        dstDir.setLastModified(source.lastModified());
                    }
                }

                File[] children = source.listFiles();
                if (children != null) {
                    totalCount += children.length;
                    for (File child : children) {
                        if (params.cancelled.get()) {
                            return;
                        }

                        if (child.isDirectory()) {
                            queue.add(child);
                            // Built from dstDir, which may be an OtgFile, so nested destinations
                            // follow the same resolved path.
                            String newPath = dstDir.getAbsolutePath() + File.separator + child.getName();
                            dstDirQueue.add(newPath);
                        } else if (child.isFile()) {
                            File dstFile = new File(dstDir, child.getName());
                            copyFile(context, child, dstFile, conflictResolution, checkDirectoryStructure);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies one file and returns the destination's absolute path, or an empty string when mode 0
     * skips an existing file or a cancel stops the copy. It counts the file as processed before
     * copying. The input comes from a FileInputStream, falling back to an OtgFile stream, and the
     * output comes from one of several writers chosen below. A length mismatch after a full copy
     * throws.
     */
    private String copyFile(Context context, File srcFile, File destFile, int conflictResolution, boolean checkDirectoryStructure) throws IOException {
        LogUtil.d(TAG, "copyFile, src=" + srcFile.getAbsolutePath());
        processedCount += 1L;
        transferredBytes = 0L;
        currentBytes = srcFile.length();
        currentName = srcFile.getName();
        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
        InputStream inputStream;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(srcFile);
        } catch (Exception e) {
            if (srcFile instanceof OtgFile) {
                inputStream = OTGFileUtils.getInputStreamForFile(context, srcFile);
            } else {
                inputStream = null;
            }
        }

        if (inputStream == null) {
            throw new IOException(context.getString(R.string.msg_failed_to_copy));
        }

        File destination = destFile;
        if (!destFile.exists() && OTGFileUtils.isMarshMallowOTGPath(destFile.getAbsolutePath())) {
            DocumentFile destinationDoc = OTGFileUtils.getDocumentFile(context, destFile, false, false, OTGFileUtils.Command.GET);
            if (destinationDoc != null) {
                destination = new OtgFile(context, destinationDoc.getUri(), false, destFile.getName());
            }
        }

        // An existing destination is skipped under mode 0 and gets a unique name under mode 2; any
        // other mode writes over it.
        if (destination.exists()) {
            if (conflictResolution == 0) {
                transferredBytes = currentBytes;
                publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
                // Closed before the early return, since the finally block below is not reached on
                // this path.
                inputStream.close();
                return "";
            }

            if (2 == conflictResolution) {
                destination = new File(destination.getParentFile(), FileUtil.getUniqueFileName(destination.getName(), destination.getParentFile()));
            }
        } else if (destination.getParentFile() != null && destination.getParentFile().canRead()) {
            // Missing parent folders are made only when the parent reports readable.
            destination.getParentFile().mkdirs();
        }

        try {
            // Exceptions in the LollipopFileMgr branch are handled inside it: the stream stays
            // null, lollipopMode is cleared, and the null check below throws.
            if (lollipopMode) {
                try {
                    outputStream = LollipopFileMgr.getOutputStreamForFileCopy(context, destination.getParentFile(), destination.getName());
                } catch (Exception e) {
                    LogUtil.e(e);
                    lollipopMode = false;
                }
            } else {
                outputStream = new FileOutputStream(destination);
            }
        } catch (Exception e) {
            if (OTGFileUtils.isMarshMallowOTGPath(destination.getAbsolutePath())) {
                try {
                    if (destination instanceof OtgFile && destination.exists()) {
                        outputStream = OTGFileUtils.getOutputStreamForFile(context, destination);
                    } else {
                        DocumentFile[] documentFileRef = new DocumentFile[1];
                        outputStream = OTGFileUtils.getOutputStreamForFileCopy(context, destination, documentFileRef);
                        // The helper fills documentFileRef, and destination is swapped for the new
                        // document so the length check and timestamp below use it.
                        destination = new OtgFile(context, documentFileRef[0].getUri(), false, destination.getName());
                    }
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
            } else if (LollipopFileMgr.isSecondExternalSDFolder(context, destination.getParentFile().getAbsolutePath())) {
                try {
                    if (!permissionRequested) {
                        permissionRequested = true;
                        if (!LollipopFileUtils.isWritableNormalOrSaf(context, destination.getParentFile())) {
                            LollipopFileMgr.startLollipopFileAct(context, destination);
                            permissionPending = true;
                            // Caught just below, so the stream stays null and the generic copy
                            // error is thrown, with permissionPending set.
                            throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                        }
                    }

                    outputStream = LollipopFileMgr.getOutputStreamForFileCopy(context, destination.getParentFile(), destination.getName());
                    lollipopMode = true;
                } catch (Exception e2) {
                    LogUtil.e(e2);
                }
            }
        }

        if (outputStream == null) {
            inputStream.close();
            throw new IOException(context.getString(R.string.msg_failed_to_copy));
        } else {
            int numRead = 0;
            int count = 0;

            try {
                // The cancel check follows the read, so a chunk read after a cancel is dropped
                // rather than written.
                while ((numRead = inputStream.read(buffer)) != -1 && !params.cancelled.get()) {
                    outputStream.write(buffer, 0, numRead);
                    transferredBytes += numRead;
                    // Tries to publish on chunks 0, 5, 10 and so on; with the 64535-byte buffer
                    // that is about every 322675 bytes, and the 1 s throttle still applies.
                    if (count % 5 == 0) {
                        publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
                    }

                    ++count;
                }
            } finally {
                inputStream.close();
                outputStream.close();
                // Only writes through a FileOutputStream are queued for the media scan; document
                // and LollipopFileMgr streams are not.
                if (outputStream instanceof FileOutputStream) {
                    if (mediaScanner != null && isMediaFile(destination)) {
                        mediaScanner.addItem(destination.getAbsolutePath());
                    }
                }
            }

            if (params.cancelled.get()) {
                // A cancelled copy returns before the length check, leaving the partial
                // destination in place.
                return "";
            } else if (srcFile.length() != destination.length()) {
                throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destination + "'");
            } else {
                transferredBytes = currentBytes;
                publishProgress(new Long[] {currentBytes, transferredBytes, totalCount, processedCount});
                if (checkDirectoryStructure) {
                    destination.setLastModified(srcFile.lastModified());
                }

                return destination.getAbsolutePath();
            }
        }
    }

    /**
     * Called through deleteEntry for nested folders. It empties the folder with clearDirectory and
     * removes it with File.delete, unless clearDirectory already removed it in one call. A path
     * that doesn't exist is ignored.
     */
    private void deleteDirectory(Context context, File file) throws IOException {
        LogUtil.d(TAG, "deleteDirectory");
        if (!params.cancelled.get()) {
            if (file.exists()) {
                AtomicBoolean succeeded = new AtomicBoolean(false);
                clearDirectory(context, file, succeeded);
                if (!succeeded.get()) {
                    if (!file.delete()) {
                        String message = "Unable to delete directory " + file + ".";
                        throw new IOException(message);
                    }
                }
            }
        }
    }

    /**
     * Runs the whole job on the calling thread. It starts the stall timer and sends Start, reads
     * the paths, picks a method by command and location, and turns any Exception or
     * OutOfMemoryError into failed and errorMessage. The finally block stops the timer, drops the
     * buffer, builds the summary message and sends the End report with the result flags. Nothing
     * happens if cancelled is already set.
     */
    protected void runJob(Context context) {
        String message = "";
        ProgressInfo info;

        if(!params.cancelled.get()) {
            try {
                startUpdateTimer();
                // Empties LollipopFileUtils.gDocumentMap before any path in this job is resolved.
                LollipopFileUtils.gDocumentMap.clear();
                notifyProgress(new ProgressInfo(ProgressStage.Start, "", params.cancelled.get()), "", "");

                if((params.command == HiddenzoneService.Command.COPY_FILE
                        || params.command == HiddenzoneService.Command.MOVE_FILE)
                        && StringUtils.isNotNull(params.cacheFileName)
                        && StringUtils.isNotNull(params.targetFolder)) {
                    String[] filePaths = null;

                    try {
                        // A failed read is only logged; the empty list that follows skips all work
                        // and the job ends with End.
                        filePaths = IntentUtil.readStringArrayForIntent(context, params.cacheFileName);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                    ArrayList<File> fileList = new ArrayList<>();

                    if(filePaths != null && filePaths.length > 0) {
                        for(String filePath : filePaths) {
                            fileList.add(new File(filePath));
                        }
                    }

                    if(fileList.size() != 0 && !params.cancelled.get()) {
                        int memClass = DeviceUtil.readAailableRam(context);
                        if(memClass > 50) {
                            // This larger buffer applies to copies and to the copy fallback of
                            // moves; deletes never read the buffer.
                            bufferSize = 64535;
                        }

                        buffer = new byte[bufferSize];

                        if(params.command == HiddenzoneService.Command.COPY_FILE) {
                            // Only the target and the first source decide whether the whole list
                            // goes through the OTG copy.
                            if(OTGFileUtils.isMarshMallowOTGPath(params.targetFolder)
                                    || (fileList.size() > 0 && OTGFileUtils.isMarshMallowOTGPath(fileList.get(0).getAbsolutePath()))) {
                                copyFilesOtg(context, fileList);
                            } else {
                                copyFiles(context, fileList);
                            }
                        } else if(params.command == HiddenzoneService.Command.MOVE_FILE) {
                            if (OTGFileUtils.isMarshMallowOTGPath(params.targetFolder)
                                    || fileList.size() > 0 && OTGFileUtils.isMarshMallowOTGPath(fileList.get(0).getAbsolutePath())) {
                                copyFilesFromOtg(context, fileList);
                            } else {
                                if(fileList.size() > 0) {
                                    File targetFile = fileList.get(0);
                                    // Before a plain move, the first path's parent gets the
                                    // one-time writability check. When it isn't writable, the
                                    // grant screen starts and the job aborts with
                                    // permissionPending set.
                                    if (LollipopFileMgr.isSecondExternalSDFolder(context, targetFile.getParentFile().getAbsolutePath())
                                            && !permissionRequested) {
                                        permissionRequested = true;
                                        if (!LollipopFileUtils.isWritableNormalOrSaf(context, targetFile.getParentFile())) {
                                            LollipopFileMgr.startLollipopFileAct(context, targetFile);
                                            permissionPending = true;
                                            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                        }
                                    }
                                }

                                moveFiles(context, fileList);
                            }
                        }
                    }
                } else if ((params.command == HiddenzoneService.Command.DELETE_FILE) && StringUtils.isNotNull(params.cacheFileName)) {
                    String[] filePaths = null;
                    try {
                        filePaths = IntentUtil.readStringArrayForIntent(context, params.cacheFileName);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                    ArrayList<File> files = new ArrayList<>();

                    if (filePaths != null && filePaths.length > 0) {
                        for (String filePath : filePaths) {
                            files.add(new File(filePath));
                        }
                    }

                    if (files.size() != 0 && !params.cancelled.get()) {
                        // The first path alone decides whether the whole list is deleted as OTG
                        // documents.
                        if (files.size() > 0 && OTGFileUtils.isMarshMallowOTGPath(files.get(0).getAbsolutePath())) {
                            deleteOtgFiles(context, files);
                        } else {
                            deleteFiles(context, files);
                        }
                    }
                }
            } catch (Exception e) {
                failed = true;
                // getMessage may return null, and that null is passed through to
                // JobResult.errorMessage.
                errorMessage = e.getMessage();
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                failed = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
                // Requests a collection after running out of memory; failed and errorMessage are
                // already set for the End report.
                DeviceUtil.SystemGc();
            } finally {
                if (updateTimer != null) {
                    updateTimer.cancel();
                }
                buffer = null;

                if(params.command == HiddenzoneService.Command.DELETE_FILE) {
                    // A delete that removed nothing counted is reported as failed, including an
                    // early cancel.
                    if(deletedDirCount == 0 && deletedFileCount == 0) {
                        // deletedDirCount and deletedFileCount carry over on the instance, so a
                        // rerun after a successful delete does not hit this rule.
                        failed = true;
                    }

                    if(failed) {
                        // failed takes priority over cancelled in the delete summary.
                        message = String.format(context.getString(R.string.deleted_n_directories_and_n_files_and_failed), deletedDirCount, deletedFileCount);
                    } else if(params.cancelled.get()) {
                        message = String.format(context.getString(R.string.deleted_n_directories_and_files_and_canceled), deletedDirCount, deletedFileCount);
                    } else {
                        message = String.format(context.getString(R.string.deleted_n_directories_and_n_files), deletedDirCount, deletedFileCount);
                    }
                } else if((params.command == HiddenzoneService.Command.COPY_FILE || params.command == HiddenzoneService.Command.MOVE_FILE) && !failed) {
                    if(params.cancelled.get()) {
                        message = context.getString(R.string.canceled2);
                    } else {
                        message = context.getString(R.string.finished2);
                    }
                }

                if(!failed && !params.cancelled.get()) {
                    // succeeded is never set back to false here, so it stays true on a rerun of
                    // the same instance.
                    succeeded = true;
                }

                // The End report goes out unthrottled through notifyProgress and carries the raw,
                // unshortened currentName and jobTitle.
                info = new ProgressInfo(ProgressStage.End, message, params.cancelled.get());
                info.setResult(failed, errorMessage, succeeded, permissionPending, resultFlag);
                notifyProgress(info, currentName, jobTitle);
            }
        }
    }
}
