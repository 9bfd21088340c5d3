/*
 * Shows a dialog that copies, moves or deletes a list of paths in a background task and reports
 * progress on two bars. newInstance stores the operation mode (1 copy, 2 move, 3 delete), the
 * target directory, the path list and the callback, then shows the dialog. onCreate then builds
 * the views, starts FileOperationTask and takes a wake lock. The task's runJob picks a strategy by
 * mode and by whether the paths are on USB OTG storage, and walks directories breadth first. When
 * plain java.io calls fail on a second external SD card, it falls back to Storage Access Framework
 * calls through LollipopFileMgr. Cancellation is cooperative through the shared running flag, and
 * the outcome reaches ResultCallback2 from finishJob, onClick or onCancel.
 */
package org.test.flashtest.browser.dialog;

import settings.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.android11.FileDeleteUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import app.sysinfo.StorageStats;
import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

/**
 * The dialog is its own click and cancel listener. The constructor registers onCancel, so a back
 * press and every cancel() call from finishJob end up in the same reporting path.
 */
public class CmdProgressDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Used for strings, system services and storage helpers. finishJob checks whether it is a
     * finishing Activity before it touches the dialog or the callback.
     */
    private Context context;
    private String targetPath;
    /**
     * Raw list of path strings handed to newInstance; entries are cast to String wherever they are
     * read. deleteFiles may clear this list and point the field at a shorter one.
     */
    private List files;
    /**
     * Receives the result: null from onCancel, the finished flag from the buttons, or true when a
     * delete completes. Extras are attached through putExtra before each run.
     */
    private ResultCallback2 resultCallback;
    /**
     * Selects the job in runJob: 1 copies, 2 moves and 3 deletes. Delete mode also hides the open
     * button, shows a summary toast and closes the dialog by itself on success.
     */
    private int mode;
    private final int defaultSize = 50;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * Set true when runJob starts. It is cleared by onCancel, the Cancel button, onCancelled and
     * runJob's finally block. The worker's loops poll it, so a cancel takes effect between chunks
     * or entries rather than at once.
     */
    private boolean running = false;


    /**
     * Outcome of the last runJob; errorMessage holds the exception message and is toasted by
     * finishJob only when it is not null or empty.
     */
    private boolean hasError = false;
    private String errorMessage = "";
    /**
     * The single background task; onCreate creates and starts it, and both cancel paths call
     * cancel(true) on it only while running is set.
     */
    private FileOperationTask copyTask = null;
    /**
     * Becomes true only when finishJob sees a job that ended without an error and without
     * cancellation; the buttons pass it to the callback.
     */
    private boolean finished = false;

    private PowerManager.WakeLock wakeLock;
    /**
     * Chooses the wake lock level in acquireWakeLock: true keeps the screen on, false keeps only
     * the CPU running.
     */
    private boolean screenWakeLock = true;

    /**
     * When set in move mode, updateProgressUi shows both bars as percentages with the bare name
     * and title instead of the formatted texts.
     */
    private AtomicBoolean detailedProgress = new AtomicBoolean(false);

    /**
     * Counted by deleteFileEntry when an entry is really removed, and read by showDeleteSummary
     * for the delete toast.
     */
    private int directoryCount = 0;
    private int fileCount = 0;

    /**
     * Set once the SD card permission screen has been launched; onCancel reports it as
     * STARTED_LOLLIPOP_GRANT_ACT so the caller can react.
     */
    private boolean lollipopPermissionRequested = false;
    private boolean kitkatSdError = false;
    /**
     * Set before the first writability check on the second SD card, so the permission screen is
     * launched at most once for each dialog.
     */
    private boolean sdPermissionChecked;

    /**
     * Time of the last throttled publish; reportProgress compares against it, while direct
     * publishProgress calls neither check nor update it.
     */
    private long lastUpdateTime = 0;

    /**
     * Uses the titled dialog theme. The job fields are filled in by newInstance, not here.
     */
    public CmdProgressDialog(Context context) {
        super(context, R.style.Theme_TitledDialog);
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Assigns all job fields before show(). show() triggers onCreate, which starts the task at
     * once, and the task reads mode, targetPath and files immediately. Touching outside the dialog
     * does not cancel it.
     */
    public static CmdProgressDialog newInstance(Context context, int mode, String title, String targetPath, ArrayList files,
                                                ResultCallback2 resultCallback) {
        CmdProgressDialog dialog = new CmdProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.mode = mode;
        dialog.resultCallback = resultCallback;
        dialog.targetPath = targetPath;
        dialog.files = files;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    /**
     * The lock is non-reference-counted, so one release frees it however often it was acquired;
     * nulling the field lets a later acquire build a fresh one.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Builds the lock lazily under a fixed tag. It is acquired without a timeout, so it stays held
     * until onStop releases it; failures are only logged.
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (screenWakeLock) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:CmdProgressDialog");
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:CmdProgressDialog");
                }
                // Without reference counting, repeated acquire calls do not have to be matched by
                // the same number of releases.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Runs for a back press and for every cancel() issued by finishJob. It stops a running task
     * and then always reports null to the callback.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            running = false;
            copyTask.cancel(true);
        }

        // The extras are attached before run so the callback can tell a permission request or an
        // SD card write error apart from a plain cancel.
        resultCallback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", lollipopPermissionRequested);
        resultCallback.putExtra("ERROR_KITKAT_SDCARD", kitkatSdError);
        resultCallback.run(null);
    }

    /**
     * Dismiss does not fire the cancel listener, so each button reports through the callback
     * exactly once, with OPEN_BUTTON telling the two buttons apart.
     */
    @Override
    public void onClick(View v) {
        if (openButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", true);
            resultCallback.run(finished);
            dismiss();
        }
        if (cancelButton == v) {
            if (running) {
                // Clearing running first makes the worker's loops stop at their next check, even
                // before the task cancellation takes effect.
                running = false;
                copyTask.cancel(true);
            }
            resultCallback.putExtra("OPEN_BUTTON", false);
            resultCallback.run(finished);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, and here also before
        // super.onCreate, or the window rejects the request.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        int defaultIconRes = DialogHelper2.getInfoIcon(0);
        int resId = defaultIconRes;
        // Light themes get icon variant 2 and all other themes variant 0 from DialogHelper2.
        if (ThemeUtil.isUsingLightTheme(getContext())) {
            resId = DialogHelper2.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);

        changeDialogWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // Stays disabled until finishJob sees a successful job. Delete mode has nothing to open,
        // so the button is hidden there.
        openButton.setEnabled(false);
        if (3 == mode) {
            openButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        // Both bars run from 0 to 100, because updateProgressUi always writes percentages.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Starting the job from onCreate ties it to the first display of the dialog. The wake lock
        // then keeps the device awake while it runs.
        copyTask = new FileOperationTask(context);
        copyTask.startTask(new Void[]{null});
        acquireWakeLock();
    }

    /**
     * Releasing on stop means a dialog that leaves the screen no longer holds the device awake,
     * even if the job is still running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
    }

    /**
     * Background worker. runJob runs the job, reportProgress and publishProgress feed
     * updateProgressUi, and finishJob settles the dialog. The copy, move and delete helpers share
     * the counters, the current name and the buffer kept in the fields below.
     */
    private class FileOperationTask extends CommonTask {
        private Context context;
        /**
         * Default 4 KiB copy buffer; runJob may enlarge it and always allocates the buffer array
         * before any copy starts.
         */
        private int bufferSize = 4 * 1024;
        private byte[] buffer = null;

        private String titleText;
        private String previousTitle;
        private String title;
        /**
         * Progress counters: totalCount starts at the number of listed entries and grows as
         * directories are listed, while processedCount is raised once for each file or folder
         * handled.
         */
        private long totalCount;
        private long processedCount;

        private String currentName;
        private String previousName;
        private String currentNameText;

        /**
         * Byte progress of the current file, sent as the first two progress values; delete and
         * move use 1 of 1 as a placeholder.
         */
        private long currentBytes;
        private long currentBytesDone;

        /**
         * Once a Storage Access Framework write or delete succeeds, later entries go straight
         * through LollipopFileMgr. It is cleared again when such a call fails.
         */
        private boolean useSafWrite = false;


        public FileOperationTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runJob((Void[]) params);
        }

        /**
         * Runs on the task's background path. It dispatches by mode and turns any Exception or
         * OutOfMemoryError into hasError and errorMessage for finishJob. It always returns 0, so
         * the result carries no information.
         */
        protected Long runJob(Void... arg0) {
            running = true;
            finished = false;

            // run the job at the lowest thread priority
            try {
                Thread currThread = Thread.currentThread();
                // The copy loop is CPU and IO heavy; a minimum priority keeps it from starving
                // other threads, and a failure to set it is only logged.
                currThread.setPriority(Thread.MIN_PRIORITY);
            } catch (Exception e) {
                LogUtil.e(e);
            }

            // Clears the shared LollipopFileUtils document map before each job, so nothing found
            // by an earlier job is reused.
            LollipopFileUtils.gDocumentMap.clear();
            try {
                if (1 == mode) {
                    // When readAailableRam reports more than 50, the buffer grows from 4096 to
                    // 64535 bytes; the value is compared as returned.
                    if (DeviceUtil.readAailableRam(context) > 50) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];

                    // OTG handling is chosen if either the target or the first listed path is an
                    // OTG path; the other entries are assumed to be on the same kind of storage.
                    if (OTGFileUtils.isMarshMallowOTGPath(targetPath) ||
                            (files.size() > 0 && OTGFileUtils.isMarshMallowOTGPath((String) files.get(0)))) {
                        copyOtg(AppSettings.getInstance().copyType);
                    } else {
                        copyLocal(AppSettings.getInstance().copyType);
                    }

                } else if (2 == mode) {
                    if (files.size() > 0) {
                        File f = new File((String) files.get(0));
                        // Before moving from the second SD card, the source's parent is checked
                        // once for write access. If neither plain nor SAF writes are possible, the
                        // permission screen is started and the job aborts with an IOException.
                        if (LollipopFileMgr.isSecondExternalSDFolder(context, f.getParentFile().getAbsolutePath())) {
                            if (!sdPermissionChecked) {
                                sdPermissionChecked = true;
                                if (!LollipopFileUtils.isWritableNormalOrSaf(context, f.getParentFile())) {
                                    LollipopFileMgr.startLollipopFileAct(context, f);
                                    lollipopPermissionRequested = true;
                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                        }
                    }

                    if (DeviceUtil.readAailableRam(context) > 50) {
                        bufferSize = 64535;
                    }
                    buffer = new byte[bufferSize];

                    // For OTG paths a move goes through copyFiles; otherwise moveFiles first tries
                    // to rename each entry.
                    if (OTGFileUtils.isMarshMallowOTGPath(targetPath) ||
                            (files.size() > 0 && OTGFileUtils.isMarshMallowOTGPath((String) files.get(0)))) {
                        copyFiles(AppSettings.getInstance().copyType);
                    } else {
                        moveFiles(AppSettings.getInstance().copyType);
                    }
                } else if (3 == mode) {
                    // Only the first path decides between the OTG and the plain delete routine.
                    if ((files.size() > 0 && OTGFileUtils.isMarshMallowOTGPath((String) files.get(0)))) {
                        deleteOtgFiles();
                    } else {
                        deleteFiles();
                    }
                }
                // Reached only when the chosen routine returned normally; a cancel that just
                // stopped the loops also lands here without an error.
                hasError = false;
            } catch (Exception e) {
                hasError = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                hasError = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
                DeviceUtil.SystemGc();
            } finally {
                // Drops the buffer and clears running whatever happened. Helpers called after this
                // see running as false and return at once.
                buffer = null;
                running = false;
            }
            return Long.valueOf(0);
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            finishJob((Long) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            updateProgressUi((Long[]) progress);
        }

        /**
         * Settles the dialog when the job ends. It relabels Cancel as Close, shows the delete
         * summary, and then either enables the open button or cancels the dialog so onCancel
         * reports null.
         */
        protected void finishJob(Long result) {
            super.onPostExecute(result);
            running = false;
            cancelButton.setText(context.getString(R.string.close_btn));

            // The summary must come first, because showDeleteSummary may set hasError when nothing
            // was deleted, and that sends the code below down the failure path.
            if (3 == mode) {
                showDeleteSummary();
            }

            // With kitkatSdError set, a notice replaces the usual handling and the dialog is
            // cancelled; if showing it throws, the normal handling below still runs.
            if (kitkatSdError) {
                try {
                    DialogHelper2.showMessageDialog(context, context.getString(R.string.notice_caption),
                            context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                    CmdProgressDialog.this.cancel();
                    return;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            // Success needs both no recorded error and no task cancellation. A cancel that only
            // cleared running leaves isCancelled false.
            if (!hasError && !isCancelled()) {
                finished = true;
                openButton.setEnabled(true);
                // A completed delete reports true and closes the dialog itself, but not when the
                // owning Activity is finishing, where dismiss could fail.
                if (3 == mode) {
                    if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
                        resultCallback.run(true);
                        try {
                            CmdProgressDialog.this.dismiss();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }
            } else {
                // On failure or cancel the dialog is cancelled, which runs onCancel and reports
                // null. The error text is toasted only when one was recorded.
                if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
                    try {
                        CmdProgressDialog.this.cancel();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    if (hasError && StringUtils.isNotNull(errorMessage)) {
                        ToastUtil.show(CmdProgressDialog.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
                    }
                }
            }
        }

        /**
         * Receives the four values in the order currentBytes, currentBytesDone, totalCount,
         * processedCount. Bar 1 shows the current item and bar 2 the whole job. For example, 1500
         * of 3000 bytes gives 50 on bar 1 and the text "name (50)%", and 3 of 10 entries gives 30
         * on bar 2 and "title (3/10)".
         */
        protected void updateProgressUi(Long... progress) {
            super.onProgressUpdate(progress);

            // Display strings are rebuilt only when the name object changes. Names over 50
            // characters keep only their last 50, after "...": a 60-character name keeps
            // characters 10 to 59.
            if (previousName != currentName) {
                previousName = currentName;
                String text = previousName;
                if (previousName != null && previousName.length() > 50) {
                    text = "..." + previousName.substring(previousName.length() - 50);
                }
                currentNameText = text;
            }

            // The title is cut the same way, so long target paths keep their ending, where the
            // folder names are.
            if (previousTitle != title) {
                previousTitle = title;
                String text = previousTitle;
                if (previousTitle != null && previousTitle.length() > 50) {
                    text = "..." + previousTitle.substring(previousTitle.length() - 50);
                }
                titleText = text;
            }

            // The detailed move view only sets the bars and plain texts; a zero total leaves a bar
            // where it was.
            if (2 == mode && detailedProgress.get()) {
                if (progress[0] > 0) {
                    double progressPercent = ((double) progress[1] / progress[0]) * 100;
                    progressBar1.setProgress((int) progressPercent);
                }
                if (progress[2] > 0) {
                    double progressPercent = ((double) progress[3] / progress[2]) * 100;
                    progressBar2.setProgress((int) progressPercent);
                }

                infoText1.setText(currentNameText);
                infoText2.setText(titleText);
            } else {
                String text = "";
                if (progress[0] > 0) {
                    double progressPercent = ((double) progress[1] / progress[0]) * 100;
                    progressBar1.setProgress((int) progressPercent);
                    if (3 == mode) {
                        text = String.format("%s", currentNameText);
                    } else {
                        text = String.format("%s (%d)%%", currentNameText, (int) progressPercent);
                    }
                } else if (1 == mode) {
                    if (progress[0] == 0 && progress[1] == 0) {
                        progressBar1.setProgress(100);
                        text = String.format("%s (%d)%%", currentNameText, 100);
                    }
                }
                infoText1.setText(text);

                String text2 = "";
                // The title line appears only once the job total is positive; before that it is
                // blank.
                if (progress[2] > 0) {
                    double progressPercent = ((double) progress[3] / progress[2]) * 100;
                    progressBar2.setProgress((int) progressPercent);
                    text2 = String.format("%s (%d/%d)", titleText, progress[3], progress[2]);
                }
                infoText2.setText(text2);
            }
        }

        /**
         * Deletes all files and subdirectories under {@code dir}.
         *
         * @param dir the directory to delete
         * @throws IllegalArgumentException if {@code dir} does not exist or is not
         *                                  a directory
         * @throws IOException              if an I/O error occurs
         */
        public void deleteDirectoryContents(File dir) throws IOException {
            // Stops quietly when the job is no longer running. It keeps deleting after a failure
            // and rethrows only the last IOException, so one failure does not prevent the rest
            // from being removed. These deletions do not update progress or the counters.
            if (!running) {
                return;
            }
            if (!dir.exists()) {
                String message = dir + " does not exist";
                throw new IllegalArgumentException(message);
            }
            if (!dir.isDirectory()) {
                String message = dir + " is not a directory";
                throw new IllegalArgumentException(message);
            }
            File[] files = dir.listFiles();
            if (files == null) {
                // null if security restricted
                throw new IOException("Failed to list contents of " + dir);
            }
            // Holds the most recent failure; earlier ones are overwritten and only logged by
            // nobody, so the caller sees a single exception.
            IOException exception = null;
            for (int idx = 0; idx < files.length && running; idx++) {
                File file = files[idx];
                try {
                    deleteFileOrFail(file);
                } catch (IOException ioe) {
                    exception = ioe;
                }
            }

            if (null != exception) {
                throw exception;
            }
        }

        /**
         * Deletes a file, or a directory with all of its contents, updating the progress per entry.
         *
         * @param file file or directory to delete
         * @throws IOException if the permission for the external SD card is missing
         */
        public boolean deleteRecursively(File file) throws IOException {
            // A file goes straight to deleteFileEntry and its result is returned. For a directory,
            // files are deleted as they are found and the folders afterwards, and the method then
            // returns false even when everything was removed.
            if ((file == null) || !running) {
                return false;
            }

            if (file.isFile()) {
                return deleteFileEntry(file);
            } else if (file.isDirectory()) {
                // The breadth-first walk records every folder in discovery order. A parent always
                // comes before its subfolders, which the reverse pass below relies on.
                List<File> dirs4delete = new ArrayList<>();
                LinkedList<File> dirsQueue = new LinkedList<>();
                dirsQueue.add(file);
                dirs4delete.add(file);

                while (!dirsQueue.isEmpty() && running) {
                    File folder = dirsQueue.poll();
                    if (null == folder) {
                        continue;
                    }
                    File[] files = folder.listFiles();
                    if (null == files) {
                        continue;
                    }
                    // Every listed child is added to the total as it is found. For one folder
                    // holding 3 files, the total becomes 1 + 3 = 4 and processedCount reaches 4
                    // after the 3 files and the folder.
                    totalCount += files.length;
                    for (File child : files) {
                        if (child.isDirectory()) {
                            dirsQueue.add(child);
                            dirs4delete.add(child);
                        } else if (child.isFile()) {
                            deleteRecursively(child);
                        }
                        if (!running) {
                            break;
                        }
                    }
                }

                // delete folders, deepest first
                for (int idx = dirs4delete.size() - 1; idx >= 0 && running; idx--) {
                    deleteFileEntry(dirs4delete.get(idx));
                }
            }
            // The directory branch ends here too; callers use the counters rather than this value.
            return false;
        }

        /**
         * Deletes a single entry and counts it in progress and, on success, in directoryCount or
         * fileCount. It tries OTG deletion, plain deletion, or SAF deletion once useSafWrite is
         * set. A plain failure on the second SD card may switch the job to SAF.
         */
        private boolean deleteFileEntry(File file) throws IOException {
            if ((file != null) && running) {
                boolean isDirectory = file.isDirectory();

                try {
                    if (running) {
                        // sleep(0) throws InterruptedException on an interrupted thread; that is
                        // caught and logged, so the deletion continues either way.
                        Thread.sleep(0);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                processedCount++;
                currentName = file.getName();
                // Entries have no byte size here, so each one is reported as 1 of 1 bytes, which
                // shows 100 percent for the current name.
                currentBytes = currentBytesDone = 1;
                reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
                boolean boolRst = false;
                try {
                    if (file instanceof OtgFile) {
                        boolRst = ((OtgFile) file).delete();
                    } else if (!useSafWrite) {
                        // A plain success is counted right here and returns at once. boolRst stays
                        // false, so the finally block below does not count it a second time.
                        if (file.delete()) {
                            if (isDirectory) {
                                ++directoryCount;
                            } else {
                                ++fileCount;
                            }
                            return true;
                        }
                        // After a plain failure on the second SD card, the permission is checked
                        // once. SAF is then tried, and a success turns on useSafWrite for the
                        // following entries.
                        if (LollipopFileMgr.isSecondExternalSDFolder(context, file.getParentFile().getAbsolutePath())) {
                            if (!sdPermissionChecked) {
                                sdPermissionChecked = true;
                                if (!LollipopFileUtils.isWritableNormalOrSaf(context, file.getParentFile())) {
                                    LollipopFileMgr.startLollipopFileAct(context, file);
                                    lollipopPermissionRequested = true;
                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                            boolRst = LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName());
                            if (boolRst) {
                                useSafWrite = true;
                            }
                            return boolRst;
                        }
                    } else {
                        // In SAF mode a failed or throwing delete clears useSafWrite, so the next
                        // entry tries a plain delete first; this entry returns false.
                        try {
                            boolRst = LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName());
                            if (boolRst) {
                                return boolRst;
                            }
                            useSafWrite = false;
                        } catch (Exception e) {
                            LogUtil.e(e);
                            useSafWrite = false;
                        }
                    }
                } finally {
                    // Counts the OTG and SAF successes, whose paths reach here with boolRst set.
                    if (boolRst) {
                        if (isDirectory) {
                            ++directoryCount;
                        } else {
                            ++fileCount;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Deletes a file, never throwing an exception. If file is a directory, its contents are deleted first.
         *
         * @param file file or directory to delete, can be {@code null}
         * @return {@code true} if the file or directory was deleted, otherwise {@code false}
         */
        public boolean tryDelete(final File file) {
            // Used by moveFiles to remove a source after a verified copy. It never throws: errors
            // while emptying a directory are ignored, and only the final delete decides the
            // result, with the second SD card handled through SAF as a fallback.
            if ((file != null) && running) {
                try {
                    if (file.isDirectory()) {
                        deleteDirectoryContents(file);
                    }
                } catch (final Exception ioe) {
                    // ignore
                }

                try {
                    // For a directory this only succeeds if deleteDirectoryContents emptied it.
                    if (file.delete()) {
                        return true;
                    } else {
                        File parent = file.getParentFile();
                        if (LollipopFileMgr.isSecondExternalSDFolder(context, parent.getAbsolutePath())) {
                            if (!sdPermissionChecked) {
                                sdPermissionChecked = true;
                                if (!LollipopFileUtils.isWritableNormalOrSaf(context, file.getParentFile())) {
                                    LollipopFileMgr.startLollipopFileAct(context, file);
                                    lollipopPermissionRequested = true;
                                    throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                }
                            }
                            if (sdPermissionChecked) {
                                return LollipopFileMgr.deleteFile(context, parent, file.getName());
                            } else {
                                return true;
                            }
                        }
                    }
                } catch (final Exception ignored) {
                    // ignore
                }
            }

            return false;
        }

        /**
         * Deletes a directory recursively.
         *
         * @param directory directory to delete
         * @throws IOException in case deletion is unsuccessful
         */
        public void deleteDirectory(File directory) throws IOException {
            // Does nothing when cancelled or when the directory is already gone; otherwise it
            // empties the directory and then requires the directory itself to be removed.
            if (!running) {
                return;
            }

            if (!directory.exists()) {
                return;
            }

            deleteDirectoryContents(directory);
            if (!directory.delete()) {
                String message =
                        "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }

        /**
         * Deletes a file, throwing an IOException if it cannot be deleted.
         *
         * @param file file to delete
         * @throws IOException in case deletion is unsuccessful
         */
        public void deleteFileOrFail(File file) throws IOException {
            // Directories are handed to deleteDirectory. A file that cannot be deleted raises
            // FileNotFoundException when it did not exist, and otherwise IOException, unless an
            // SAF delete on the second SD card succeeds once permission has already been checked.
            if (!running) {
                return;
            }
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                boolean exists = file.exists();
                if (!file.delete()) {
                    if (!exists) {
                        throw new FileNotFoundException("File does not exist: " + file);
                    } else {
                        if (LollipopFileMgr.isSecondExternalSDFolder(context, file.getParentFile().getAbsolutePath())) {
                            if (sdPermissionChecked) {
                                if (LollipopFileMgr.deleteFile(context, file.getParentFile(), file.getName())) {
                                    return;
                                }
                            }
                        }
                        String message = "Unable to delete file: " + file;
                        throw new IOException(message);
                    }
                }
            }
        }

        /**
         * Copies a file or directory into another directory.
         *
         * @param sourceFile      an existing file or directory to copy
         * @param destinationFile the directory (or target file) to place the copy in
         * @return the path of the copy, or an empty string if nothing was copied
         * @throws IOException if an IO error occurs during copying
         */
        public String copyEntry(File sourceFile, File destinationFile, int mode) throws IOException {
            // The mode parameter is the copy type, not the dialog's operation mode. A file copied
            // into a directory keeps its name; any other destination is used as the target file
            // path. A directory is copied as a new folder under the destination.
            if (!running) {
                return "";
            }

            String resultPath = "";
            if (sourceFile.isFile()) {
                if (destinationFile.isDirectory()) {
                    String targetFilePath = destinationFile.getPath() + File.separator + sourceFile.getName();
                    resultPath = copyFile(sourceFile, new File(targetFilePath), mode, true);
                } else {
                    resultPath = copyFile(sourceFile, destinationFile, mode, true);
                }
            } else if (sourceFile.isDirectory()) {
                String folderName = sourceFile.getName();
                // With copy type 2 an existing folder name is replaced by a unique one, so both
                // folders are kept; other types merge into a folder of the same name.
                if (2 == mode) {
                    folderName = FileUtil.getUniqueFolderName(folderName, destinationFile);
                }

                File dFile = new File(destinationFile, folderName);
                copyDirectory(sourceFile, dFile, null, mode, false, true);
                resultPath = dFile.getAbsolutePath();
            }
            return resultPath;
        }


        /**
         * Copies a directory with all of its contents, walking it breadth first.
         *
         * @param srcDir       an existing directory to copy
         * @param destDir      the directory to create as the copy
         * @param filter       not used
         * @param preserveDate not used
         * @param preserveTime true to preserve the last modified time
         * @throws IOException if a destination directory cannot be created or a file cannot be copied
         */
        private void copyDirectory(File srcDir, File destDir, FileFilter filter, int mode, boolean preserveDate, boolean preserveTime)
                throws IOException {

            // Source folders and destination paths wait in two queues that are always added to and
            // polled together, so the n-th source folder matches the n-th destination path.
            LinkedList<File> src_dirs_queue = new LinkedList<>();
            src_dirs_queue.add(srcDir);
            Queue<String> dst_dirs_queue = new LinkedList<>();
            dst_dirs_queue.add(destDir.getAbsolutePath());

            File srcFolder, dstFile;
            String dstPath;
            while (!src_dirs_queue.isEmpty() && running) {
                srcFolder = src_dirs_queue.poll();
                dstPath = dst_dirs_queue.poll();
                if (null == srcFolder || null == dstPath) {
                    continue;
                }
                dstFile = new File(dstPath);

                // Each folder is counted once in processedCount when it is taken off the queue,
                // before its files.
                processedCount++;
                currentBytesDone = 0;
                currentBytes = dstFile.length();
                currentName = dstFile.getName();
                reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);

                // A destination that already exists is reused. Only a newly created folder gets
                // the source's modification time.
                if (!dstFile.exists()) {
                    // OTG destinations are resolved to DocumentFile wrappers before and after
                    // mkdir, so the exists checks and the later child paths go through the OTG
                    // layer. A failure aborts the copy.
                    if (OTGFileUtils.isMarshMallowOTGPath(dstPath)) {
                        DocumentFile targetDocument = OTGFileUtils.getDocumentFolder(context, dstFile);
                        if (null != targetDocument) {
                            dstFile = new OtgFile(context, targetDocument.getUri(), true, dstFile.getName());
                        }
                        boolean makeResult = false;
                        try {
                            if (dstFile.exists()) {
                                makeResult = true;
                            } else {
                                makeResult = OTGFileUtils.mkdir(context, dstFile);
                                if (makeResult) {
                                    targetDocument = OTGFileUtils.getDocumentFolder(context, dstFile);
                                    if (null != targetDocument) {
                                        dstFile = new OtgFile(context, targetDocument.getUri(), true, dstFile.getName());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        if (!makeResult) {
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    } else if (useSafWrite) {
                        boolean makeResult = false;
                        try {
                            makeResult = LollipopFileMgr.mkdir(context, dstFile);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        if (!makeResult) {
                            useSafWrite = false;
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    } else {
                        // When mkdirs fails on the second SD card, write access is checked and SAF
                        // mkdir is tried; success switches the job to SAF writes. A failed mkdirs
                        // elsewhere raises nothing at this point.
                        boolean mkResult = dstFile.mkdirs();
                        if (!mkResult) {
                            if (LollipopFileMgr.isSecondExternalSDFolder(context, dstFile.getParentFile().getAbsolutePath())) {
                                try {
                                    if (!LollipopFileUtils.isWritableNormalOrSaf(context, dstFile.getParentFile())) {
                                        LollipopFileMgr.startLollipopFileAct(context, dstFile);
                                        lollipopPermissionRequested = true;
                                        throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                                    }
                                    mkResult = LollipopFileMgr.mkdir(context, dstFile);
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                                if (!mkResult) {
                                    throw new IOException(context.getString(R.string.msg_failed_to_copy));
                                } else {
                                    useSafWrite = true;
                                }
                            }
                        }
                    }

                    if (preserveTime) {
                        dstFile.setLastModified(srcFolder.lastModified());
                    }
                }

                // Subfolders are queued under the matching destination path, and files are copied
                // at once. An unreadable folder (null listing) is skipped without error.
                File[] files = srcFolder.listFiles();
                if (files != null) {  // null if security restricted
                    totalCount += files.length;
                    for (File srcFile : files) {
                        if (!running) {
                            return;
                        }

                        if (srcFile.isDirectory()) {
                            src_dirs_queue.add(srcFile);
                            dst_dirs_queue.add(dstFile.getAbsolutePath() + File.separator + srcFile.getName());
                        } else if (srcFile.isFile()) {
                            copyFile(srcFile, new File(dstFile, srcFile.getName()), mode, preserveTime);
                        }
                    }
                }
            }
        }

        /**
         * Copies a single file.
         *
         * @param srcFile      the source file
         * @param destFile     the destination file
         * @param mode         how an existing destination is handled: 0 skips it, 2 keeps both under a unique name,
         *                     anything else overwrites it
         * @param preserveTime whether to preserve the file time
         * @return the path of the copy, or an empty string if it was skipped or canceled
         * @throws IOException if a stream cannot be opened or the copy is incomplete
         */
        private String copyFile(File srcFile, File destFile, int mode, boolean preserveTime)
                throws IOException {
            // Counts the file, resets its byte progress, opens both streams and copies with the
            // shared buffer, which runJob must have allocated. It returns the final destination
            // path, or an empty string when the file was skipped or the copy was cancelled.
            processedCount++;
            currentBytesDone = 0;
            currentBytes = srcFile.length();
            currentName = srcFile.getName();
            reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
            InputStream fis = null;
            OutputStream fos = null;
            try {
                // A plain stream is tried first; only OtgFile sources fall back to the OTG input
                // stream. Any other failure ends in the copy error below.
                fis = new FileInputStream(srcFile);
            } catch (Exception e) {
                if (srcFile instanceof OtgFile) {
                    fis = OTGFileUtils.getInputStreamForFile(context, srcFile);
                }
            }
            if (fis == null) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            // check destination exists
            if (!destFile.exists() && OTGFileUtils.isMarshMallowOTGPath(destFile.getAbsolutePath())) {
                DocumentFile targetDocument = OTGFileUtils.getDocumentFile(context, destFile, false, false,
                        OTGFileUtils.Command.GET);
                if (null != targetDocument) {
                    destFile = new OtgFile(context, targetDocument.getUri(), false, destFile.getName());
                }
            }

            // Existing targets follow the copy type: 0 skips the file and shows it as done, 2
            // writes under a unique name in the same folder, and any other value overwrites.
            if (destFile.exists()) {
                if (0 == mode) {
                    currentBytesDone = currentBytes;
                    reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
                    fis.close();
                    return "";
                }
                if (2 == mode) {
                    destFile = new File(destFile.getParentFile(), FileUtil.getUniqueFileName(destFile.getName(),
                            destFile.getParentFile()));
                }
            } else {
                // Parent folders are created only when the parent can be read; a missing parent
                // makes the stream creation below fail.
                if (destFile.getParentFile() != null && destFile.getParentFile().canRead()) {
                    destFile.getParentFile().mkdirs();
                }
            }

            // Opens the output through SAF when useSafWrite is set, and otherwise as a plain
            // stream. When the plain stream throws, the catch tries the OTG layer, or SAF on the
            // second SD card after a one-time permission check, and a working SAF stream turns on
            // useSafWrite.
            try {
                if (useSafWrite) {
                    try {
                        fos = LollipopFileMgr.getOutputStreamForFileCopy(context, destFile.getParentFile(), destFile.getName());
                    } catch (Exception e) {
                        LogUtil.e(e);
                        useSafWrite = false;
                    }
                } else {
                    fos = new FileOutputStream(destFile);
                }
            } catch (Exception e) {
                if (OTGFileUtils.isMarshMallowOTGPath(destFile.getAbsolutePath())) {
                    try {
                        if ((destFile instanceof OtgFile) && destFile.exists()) {
                            fos = OTGFileUtils.getOutputStreamForFile(context, destFile);
                        } else {
                            DocumentFile[] first_document_reference = new DocumentFile[1];
                            fos = OTGFileUtils.getOutputStreamForFileCopy(context, destFile, first_document_reference);
                            // For a new OTG file the helper returns the created document in the
                            // one-element array, and destFile is rebuilt from it so the length
                            // check below reads the real file.
                            destFile = new OtgFile(context, first_document_reference[0].getUri(), false, destFile.getName());
                        }
                    } catch (Exception e2) {
                        LogUtil.e(e2);
                    }
                } else if (LollipopFileMgr.isSecondExternalSDFolder(context, destFile.getParentFile().getAbsolutePath())) {
                    try {
                        if (!sdPermissionChecked) {
                            sdPermissionChecked = true;
                            if (!LollipopFileUtils.isWritableNormalOrSaf(context, destFile.getParentFile())) {
                                LollipopFileMgr.startLollipopFileAct(context, destFile);
                                lollipopPermissionRequested = true;
                                throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        fos = LollipopFileMgr.getOutputStreamForFileCopy(context, destFile.getParentFile(), destFile.getName());
                        useSafWrite = true;
                    } catch (Exception e2) {
                        LogUtil.e(e2);
                    }
                }
            }

            // Every route that could not open an output ends here; the input is closed before the
            // generic copy error is thrown.
            if (fos == null) {
                fis.close();
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            // Writes chunk by chunk until end of stream, stopping early once running is cleared.
            // Both streams are closed in the finally block even when a write throws.
            try {
                int idx = 0;
                int len;
                while (true) {
                    len = fis.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    if (running) {
                        fos.write(buffer, 0, len);
                        currentBytesDone += len;
                        // Progress is offered only on every fifth chunk and is throttled again by
                        // reportProgress. A 1 MiB file read with the 64535-byte buffer takes 17
                        // chunks and offers updates at chunks 0, 5, 10 and 15.
                        if (idx % 5 == 0) {
                            reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
                        }
                    } else {
                        break;
                    }
                    idx++;
                }
            } finally {
                fis.close();
                fos.close();
            }

            // A cancelled copy returns an empty path, which lets moveFiles see that nothing usable
            // was produced.
            if (!running) {
                return "";
            }

            // A size mismatch between source and copy is treated as a failed copy and aborts the
            // whole job through runJob.
            if (srcFile.length() != destFile.length()) {
                throw new IOException("Failed to copy full contents from '" +
                        srcFile + "' to '" + destFile + "'");
            }

            currentBytesDone = currentBytes;
            reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);

            if (preserveTime) {
                destFile.setLastModified(srcFile.lastModified());
            }
            return destFile.getAbsolutePath();
        }

        // publishes at most once per second
        private void reportProgress(Long... progress) {
            // Publishes only when more than 1000 ms have passed since the last throttled publish,
            // so calls in between are dropped. The final state of an item may therefore only
            // appear with a later update.
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime > 1000) {
                publishProgress(progress);
                lastUpdateTime = System.currentTimeMillis();
            }
        }

        /**
         * Copies each listed path into the target directory, which must exist, be a directory and
         * be readable. The first publish bypasses the throttle so the title appears at once, and
         * the last one shows the final counts.
         */
        private void copyLocal(int mode) throws IOException {
            File destFile = new File(targetPath);
            if (!destFile.exists() || !destFile.isDirectory() || !destFile.canRead()) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
            currentBytes = 0;
            currentBytesDone = 0;
            title = context.getString(R.string.copy_to_prefix) + " " + targetPath;
            // The total starts at the number of listed entries and grows as directories are
            // listed. Copying one folder with 3 files plus one file gives a total of 2 + 3 = 5,
            // and processedCount reaches 5.
            totalCount = files.size();
            processedCount = 0;
            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});

            if (destFile.exists() && destFile.isDirectory()) {
                File sourceFile;
                for (int i = 0; i < files.size() && running; i++) {
                    sourceFile = new File((String) files.get(i));
                    if (sourceFile.exists()) {
                        copyEntry(sourceFile, destFile, mode);
                    } else {
                        // A listed path that no longer exists still counts as processed, so the
                        // counter can reach the total.
                        processedCount++;
                    }
                }
            }

            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});
        }

        /**
         * Like copyLocal, but an unreadable target or source is resolved to an OtgFile through its
         * DocumentFile. A source that cannot be resolved aborts the job.
         */
        private void copyOtg(int mode) throws IOException {
            File destFile = new File(targetPath);
            boolean isNotOtgPermStart = !OTGFileUtils.didOtgPermStarted(context, targetPath);
            if (!destFile.canRead()) {
                DocumentFile targetDocument = OTGFileUtils.getDocumentFolder(context, destFile);
                if (targetDocument != null) {
                    destFile = new OtgFile(context, targetDocument.getUri(), targetDocument.isDirectory(),
                            targetDocument.getName());
                }
            }

            // The target is rejected only when it is not a readable existing directory and
            // didOtgPermStarted returned true for it.
            boolean pastePossible = true;
            if (!destFile.exists() || !destFile.isDirectory() || !destFile.canRead()) {
                if (!isNotOtgPermStart) {
                    pastePossible = false;
                }
            }

            if (!pastePossible) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            currentBytes = 0;
            currentBytesDone = 0;
            title = context.getString(R.string.copy_to_prefix) + " " + targetPath;
            totalCount = files.size();
            processedCount = 0;
            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});

            if (destFile.exists() && destFile.isDirectory()) {
                File sourceFile;
                for (int i = 0; i < files.size() && running; i++) {
                    sourceFile = new File((String) files.get(i));
                    if (!sourceFile.canRead()) {
                        DocumentFile targetDocument = OTGFileUtils.getDocumentFile(context, sourceFile, false, false,
                                OTGFileUtils.Command.GET);
                        if (targetDocument != null) {
                            sourceFile = new OtgFile(context, targetDocument.getUri(), targetDocument.isDirectory(),
                                    targetDocument.getName());
                        } else {
                            throw new IOException(context.getString(R.string.msg_failed_to_copy));
                        }
                    }
                    if (sourceFile.exists()) {
                        copyEntry(sourceFile, destFile, mode);
                    } else {
                        processedCount++;
                    }
                }
            }

            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});
        }

        // Moves the entries by renaming; where that fails they are copied and the source is deleted after the copy checks out
        private void moveFiles(int mode) throws IOException {
            // Moves each listed entry into the target directory. Rename is tried first. When that
            // fails, or the target name is taken, the entry is copied and the source is deleted
            // only after the copy is confirmed. The target and the first entry's parent must be
            // readable, and an empty list is an error.
            File destFile = new File(targetPath);
            if (!destFile.exists() || !destFile.isDirectory() || !destFile.canRead()) {
                throw new IOException(context.getString(R.string.msg_failed_to_move));
            }

            if (files.size() > 0) {
                File f = new File((String) files.get(0));
                if (f.getParentFile() == null || !f.getParentFile().canRead()) {
                    throw new IOException(context.getString(R.string.msg_failed_to_move));
                }
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_move));
            }

            File sourceFile;
            currentBytes = 0;
            currentBytesDone = 0;
            title = context.getString(R.string.move_to_prefix) + " " + targetPath;
            totalCount = files.size();
            processedCount = 0;
            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});

            File nFile;
            for (int i = 0; i < files.size() && running; i++) {
                sourceFile = new File((String) files.get(i));
                nFile = new File(destFile, sourceFile.getName());
                // Each entry is counted here and shown as 1 of 1 bytes while the rename is
                // attempted.
                processedCount++;
                currentBytesDone = 1;
                currentBytes = 1;
                currentName = sourceFile.getName();
                reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
                if (sourceFile.exists()) {
                    // Conflict rules apply only to a file landing on an existing file: copy type 0
                    // skips it, 2 picks a unique name, and 1 deletes the old file, but only when
                    // both parent folders are writable.
                    if (!sourceFile.isDirectory() && nFile.exists() && !nFile.isDirectory()) {
                        if (0 == mode) {
                            currentBytesDone = currentBytes;
                            reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
                            continue;
                        } else if (2 == mode) {
                            nFile = new File(destFile, FileUtil.getUniqueFileName(nFile.getName(),
                                    nFile.getParentFile()));
                        } else if (1 == mode) {
                            if (sourceFile.getParentFile().canWrite() && nFile.getParentFile().canWrite()) {
                                nFile.delete();
                            }
                        }
                    }
                    // A name that is still taken, or a rename that fails (for example across
                    // storage volumes), leads to the copy route.
                    if (nFile.exists() || !sourceFile.renameTo(nFile)) {
                        // The copy helpers count each file and folder themselves, so the increment
                        // above is taken back to avoid counting the entry twice.
                        processedCount--;
                        String resultPath = copyEntry(sourceFile, destFile, mode);
                        if (running) {
                            boolean copySuccessful;
                            // A file copy counts as confirmed when both files exist, their lengths
                            // match and FileUtil.isEqualsFile returns false for the pair. An empty
                            // result path, as with a skipped file, fails the check, so the source
                            // is kept.
                            if (sourceFile.isFile()) {
                                File copiedFile = new File(resultPath);
                                copySuccessful = sourceFile.exists() && copiedFile.exists()
                                        && sourceFile.length() == copiedFile.length()
                                        && !FileUtil.isEqualsFile(sourceFile, copiedFile);
                            } else if (sourceFile.isDirectory()) {
                                // For a folder, both trees are walked breadth first and their file
                                // counts and byte totals compared; any difference keeps the source
                                // folder.
                                File copiedDir = new File(resultPath);
                                LinkedList<File> dirsQueue = new LinkedList<>();
                                dirsQueue.add(sourceFile);
                                long srcTotalSize = 0;
                                int srcTotalFiles = 0;
                                while (!dirsQueue.isEmpty() && running) {
                                    File folder = dirsQueue.poll();
                                    if (null == folder) {
                                        continue;
                                    }
                                    File[] children = folder.listFiles();
                                    if (null == children) {
                                        continue;
                                    }
                                    for (File child : children) {
                                        if (!running) {
                                            break;
                                        }
                                        if (child.isDirectory()) {
                                            dirsQueue.add(child);
                                        } else if (child.isFile()) {
                                            srcTotalSize += child.length();
                                            srcTotalFiles++;
                                        }
                                    }
                                }

                                dirsQueue.clear();
                                dirsQueue.add(copiedDir);
                                int copiedTotalFiles = 0;
                                long copiedTotalSize = 0;
                                while (!dirsQueue.isEmpty() && running) {
                                    File folder = dirsQueue.poll();
                                    if (null == folder) {
                                        continue;
                                    }
                                    File[] children = folder.listFiles();
                                    if (null == children) {
                                        continue;
                                    }
                                    for (File child : children) {
                                        if (!running) {
                                            break;
                                        }
                                        if (child.isDirectory()) {
                                            dirsQueue.add(child);
                                        } else if (child.isFile()) {
                                            copiedTotalSize += child.length();
                                            copiedTotalFiles++;
                                        }
                                    }
                                }
                                copySuccessful = running && sourceFile.exists() && copiedDir.exists()
                                        && srcTotalSize == copiedTotalSize && srcTotalFiles == copiedTotalFiles
                                        && !FileUtil.isEqualsFile(sourceFile, copiedDir);
                            } else {
                                copySuccessful = false;
                            }
                            // tryDelete never throws, so a source that cannot be removed stays in
                            // place without failing the move.
                            if (running && copySuccessful) {
                                tryDelete(sourceFile);
                            }
                        }
                    }
                    currentBytesDone = currentBytes;
                    reportProgress(currentBytes, currentBytesDone, totalCount, processedCount);
                }
            }

            // Only a move that ran to the end clears the name and shows the completed title; the
            // unconditional publish after it pushes the final counts in any case.
            if (running && running) {
                currentName = "";
                title = context.getString(R.string.completed);
                publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});
            }
            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});

        }

        /**
         * Used for OTG moves; it copies the entries with copyOtg's checks and conflict rules.
         */
        private void copyFiles(int mode) throws IOException {
            copyOtg(mode);
        }

        /**
         * Deletes each listed path. The first entry's parent must be readable, and an empty list
         * is an error. On Android 8 and later on external storage, folders are first removed in
         * bulk, and whatever is left goes through deleteRecursively.
         */
        private void deleteFiles() throws IOException {
            if (files.size() > 0) {
                File f = new File((String) files.get(0));
                File p = f.getParentFile();
                if (p == null || !p.canRead()) {
                    throw new IOException(context.getString(R.string.msg_failed_to_delete));
                }
            } else {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }

            File nFile;
            currentBytes = 0;
            currentBytesDone = 0;
            title = context.getString(R.string.delete_job);
            totalCount = files.size();
            processedCount = 0;
            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});

            // The bulk pass tries FileDeleteUtil's SAF removal when LollipopFileUtils allows it,
            // and LollipopFileUtils.deleteFolder otherwise or after that fails. Files and folders
            // that were not removed are collected for the normal pass.
            if (LollipopFileUtils.isAndroid8() && StorageStats.isExternal(new File((String) files.get(0)))) {
                List<String> tmpfiles = new ArrayList<String>();
                boolean withSAF = false;
                for (String path : (List<String>) files) {
                    if (!running) {
                        return;
                    }

                    nFile = new File(path);
                    boolean deleteRst = false;
                    if (nFile.isDirectory()) {
                        withSAF = false;
                        if (LollipopFileUtils.useSAFWhenDeleteFolder() && FileDeleteUtil.deleteFolder(context, nFile)) {
                            withSAF = true;
                            deleteRst = true;
                        }
                        if (!withSAF && LollipopFileUtils.deleteFolder(context, nFile)) {
                            deleteRst = true;
                        }
                        directoryCount++;
                    } else {
                        deleteRst = false;
                    }
                    if (deleteRst) {
                        processedCount++;
                        currentName = nFile.getName();
                        currentBytesDone = 1;
                        currentBytes = 1;
                        publishProgress(new Long[]{1L, currentBytesDone, totalCount, processedCount});
                    } else {
                        tmpfiles.add(path);
                    }
                }
                // This clears the list object handed to newInstance, so a caller still holding it
                // sees it emptied. The field then points at the remaining paths only.
                files.clear();
                files = tmpfiles; //Update Reference
            }

            // Remaining entries are deleted one by one; paths already gone count as processed so
            // the counter can reach the total.
            for (int i = 0; i < files.size() && running; i++) {
                nFile = new File((String) files.get(i));
                if (nFile.exists()) {
                    deleteRecursively(nFile);
                } else {
                    processedCount++;
                }
            }

            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});
        }

        /**
         * Deletes the listed paths through OTG document lookups. With an empty list, files.get(0)
         * throws, and runJob records that as an error.
         */
        private void deleteOtgFiles() throws IOException {
            boolean isNotPermStarted = !OTGFileUtils.didOtgPermStarted(context, (String) files.get(0));
            // The job is refused when didOtgPermStarted returned true for the first path.
            if (!isNotPermStarted) {
                throw new IOException(context.getString(R.string.msg_failed_to_delete));
            }

            File nFile;
            currentBytes = 0;
            currentBytesDone = 0;
            title = context.getString(R.string.delete_job);
            totalCount = files.size();
            processedCount = 0;
            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});

            for (int i = 0; i < files.size() && running; i++) {
                nFile = new File((String) files.get(i));
                DocumentFile targetDocument = OTGFileUtils.getDocumentFile(context, nFile, false, false,
                        OTGFileUtils.Command.GET);
                if (targetDocument != null) {
                    nFile = new OtgFile(context, targetDocument.getUri(), targetDocument.isDirectory(),
                            targetDocument.getName());
                } else {
                    // A path without a matching document ends the whole loop without an error, so
                    // later entries are left untouched.
                    return;
                }
                if (nFile.exists()) {
                    deleteRecursively(nFile);
                } else {
                    processedCount++;
                }
            }

            publishProgress(new Long[]{currentBytes, currentBytesDone, totalCount, processedCount});
        }

        /**
         * Builds the delete toast from directoryCount and fileCount. It chooses the failure,
         * cancel or success message in that order, and any formatting error is only logged.
         */
        private void showDeleteSummary() {
            try {
                // Deleting nothing at all counts as a failure. This also makes finishJob cancel
                // the dialog instead of reporting success.
                if (directoryCount == 0 && fileCount == 0) {
                    hasError = true;
                }
                String msg = "";
                if (hasError) {
                    msg = String.format(context.getString(R.string.deleted_n_directories_and_n_files_and_failed), directoryCount,
                            fileCount);
                } else if (isCancelled()) {
                    msg = String.format(context.getString(R.string.deleted_n_directories_and_files_and_canceled), directoryCount,
                            fileCount);
                } else {
                    msg = String.format(context.getString(R.string.deleted_n_directories_and_n_files), directoryCount, fileCount);
                }
                if (msg.length() > 0) {
                    ToastUtil.show(context, msg, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
