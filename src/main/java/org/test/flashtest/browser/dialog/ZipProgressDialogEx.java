/*
 * Builds an archive from a list of source paths on a background task while a modal dialog shows
 * progress for the current file and for the whole run. startArchive refuses to start while
 * ServiceHelper2 reports a service is available; otherwise it configures and shows the dialog.
 * onCreate binds the views, takes a wake lock and launches ArchiveTask, whose doArchive picks one
 * writer from the archive type, password, split size and native mode. Each writer updates the
 * task's shared counters and publishes them, and updateProgressUi renders them on the UI thread.
 * The shared running flag is the stop signal polled by every loop and native listener, and
 * finishTask ends by cancelling the dialog so that onCancel hands the outcome to the
 * ResultCallback2.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import archive2.SevenZipCompressor;
import app.dialog.DialogHelper2;
import app.media.FileScanner;
import zipreader.ArchiveReader;
import dialog.ResultCallback2;
import decorder.scapDec.Un7Zip;
import decorder.scapDec.ZipNative;
import zipmodel.ZipParameters;
import progress.ProgressListener;
import unzip.UnzipListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.lingala.zip4j.exception.ZipException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.serviceback.ServiceHelper2;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.apache.tools.zip.ZipOutputStream;
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * Dialog that owns one archive job. The caller supplies its settings through startArchive before
 * show(), because onCreate reads them at once when it starts the task. The dialog is its own
 * cancel listener and cancel-button handler.
 */
public class ZipProgressDialogEx extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private Context context;
    private String logTag = "Zip";

    private TextView titleView = null;
    private View topLayout = null;
    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private TextView subExplainView = null;

    /**
     * Raw list whose elements are cast to String paths everywhere. Several writers take the parent
     * of element 0 as the root that entry names are made relative to, so the list must hold at
     * least one path.
     */
    private ArrayList sourcePaths;
    private File targetFile;
    private String archiveType;
    private String password;
    private int compressionLevel;
    /**
     * A value above zero selects a writer that can split the output; zero means a single archive
     * file.
     */
    private long splitSize;
    /**
     * For the zip type, selects the ZipNative engine instead of the Java writers; doArchive's
     * routing table shows which combinations reach it.
     */
    private boolean nativeMode;
    /**
     * Encoding for entry names. It may be null, in which case encryptWithNative overwrites this
     * field with "UTF-8".
     */
    private String charset;

    /**
     * Stop signal shared by the UI thread, which clears it on cancel, and by the worker thread,
     * which sets it in doArchive. Every copy loop and native callback polls it to stop early.
     */
    private boolean running = false;
    private ArchiveTask task = null;
    /**
     * Scanner started at the beginning of doArchive. It is stopped when the run ends, on cancel,
     * and in onCancelled.
     */
    private FileScanner workerHandle;
    private ResultCallback2 resultCallback;

    /**
     * Outcome flags read by finishTask. failed and errorMessage choose between the error path and
     * the success path. completed is set only on success and decides what onCancel reports.
     */
    private boolean failed = false;
    private String errorMessage = "";
    private boolean completed = false;
    /**
     * Listener used only by zipWithSplit. It is kept in a field so that cancellation from the UI
     * can call its cancel().
     */
    private ProgressListener progressListener;

    // message 1 carries the total number of entries found by the scanner
    private final Handler progressHandler = new Handler() {
        // A Handler built with no Looper argument binds to the Looper of the thread that created
        // the dialog, so the scanner's counts are applied on that thread. The two arguments are
        // summed, so arg1 = 12 and arg2 = 3 give a total of 15 for the overall bar.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && task != null) {
                task.setTotalCount(msg.arg1 + msg.arg2);
            }
        }
    };

    /**
     * Returns null without showing anything when ServiceHelper2 reports a service is available. If
     * that check itself throws, the error is logged and the dialog is still created. Back-key and
     * outside-touch cancelling are turned off, so the cancel button and the programmatic cancel()
     * in finishTask are the ways the dialog closes.
     */
    public static ZipProgressDialogEx startArchive(Context context, String title, File archivePath,
                                                     String charset, String password, String archiveType,
                                                     int compressionLevel, long splitSize, boolean nativeMode,
                                                     ArrayList sourcePaths, ResultCallback2 callback) {
        try {
            if (ServiceHelper2.isServiceAvailable() == true) {
                ToastUtil.show(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        ZipProgressDialogEx dialog = new ZipProgressDialogEx(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.resultCallback = callback;
        dialog.targetFile = archivePath;
        dialog.charset = charset;
        dialog.archiveType = archiveType;
        dialog.password = password;
        dialog.compressionLevel = compressionLevel;
        dialog.splitSize = splitSize;
        dialog.nativeMode = nativeMode;
        dialog.sourcePaths = sourcePaths;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    private PowerManager.WakeLock wakeLock;
    public final String wakeLockTag = "zipper:ZipProgressDialogEx";
    private boolean fullWakeLock = true;

    /**
     * Releases and forgets the lock, so a later acquireWakeLock builds a fresh one. Calling this
     * when no lock is held does nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The lock is created once and marked not reference-counted, so any number of acquire() calls
     * is undone by the single release in releaseWakeLock. With fullWakeLock true it is a
     * FULL_WAKE_LOCK, which also keeps the screen on; otherwise it is a PARTIAL_WAKE_LOCK.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (fullWakeLock == true) {
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Any exception from the platform cancel is logged instead of propagated, so finishTask can
     * call cancel() without guarding it.
     */
    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Runs on every cancel(), including the one finishTask makes after the run. If work is still
     * running, the task, the split-zip listener and the scanner are all told to stop. The callback
     * then gets TRUE only when finishTask has already set completed, and null for failure or
     * cancellation.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (running == true) {
            task.cancel(true);
            running = false;

            if (progressListener != null) {
                progressListener.cancel();
            }

            if (workerHandle != null) {
                workerHandle.stop();
            }
        }

        if (completed == true) {
            resultCallback.run(Boolean.TRUE);
        } else {
            resultCallback.run(null);
        }
    }

    /**
     * The cancel button stops any work in the same way as onCancel and reports false. It then uses
     * dismiss(), which does not fire the cancel listener, so the callback runs once on this path.
     */
    @Override
    public void onClick(View v) {
        if (cancelButton == v) {
            if (running == true) {
                task.cancel(true);
                running = false;
                if (progressListener != null) {
                    progressListener.cancel();
                }
                if (workerHandle != null) {
                    workerHandle.stop();
                }
            }

            resultCallback.run(false);
            dismiss();
        }
    }

    public ZipProgressDialogEx(Context context) {
        super(context, R.style.Theme_TitledDialog);
        setOnCancelListener(this);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestFeature has to be called before any content is added to the window, which is why
        // it comes before super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmd_progressbar_dialog);

        // The icon variant passed to getInfoIcon is 0 by default and 2 under a light theme.
        int iconId = DialogHelper2.getInfoIcon(0);
        if (ThemeUtil.isUsingLightTheme(getContext()) == true) {
            iconId = DialogHelper2.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);

        changeDialogWidth();
        // The wake lock is held from here until onStop, so the device does not sleep partway
        // through a long archive run.
        acquireWakeLock();

        titleView = findViewById(R.id.progressTitle);
        topLayout = findViewById(R.id.topPreogressLayout);
        infoText1 = findViewById(R.id.infotext1);
        progressBar1 = findViewById(R.id.progress1);
        infoText2 = findViewById(R.id.infotext2);
        progressBar2 = findViewById(R.id.progress2);
        openButton = findViewById(R.id.openBtn);
        openButton.setVisibility(View.GONE);
        cancelButton = findViewById(R.id.cancelBtn);
        subExplainView = findViewById(R.id.subExplainTv);

        cancelButton.setOnClickListener(this);

        // Both bars take whole percentages. updateProgressUi converts byte and entry counts into
        // the range 0–100 before setting them.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        subExplainView.setVisibility(View.VISIBLE);

        // This placeholder title is hidden by the first progress update, in updateProgressUi.
        titleView.setText(R.string.preparing);

        try {
            String rawHtmlText = context.getString(R.string.msg_be_closed_when_complete_archive_tag);
            Spanned sp = Html.fromHtml(rawHtmlText);
            subExplainView.setText(sp);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // The task starts as soon as the views exist. Its onPreExecute and updateProgressUi touch
        // these views and the dialog's settings, so the views and settings must be in place before
        // this point.
        task = new ArchiveTask(context);
        task.startTask(new Void[]{null});
    }

    @Override
    protected void onStop() {
        super.onStop();

        releaseWakeLock();
    }

    /**
     * Background job whose fields are written on the worker thread and read by updateProgressUi on
     * the UI thread. Every publishProgress call sends the array {totalSize, processedSize,
     * totalCount, processedCount}. The 7z path reports through the percent field instead.
     */
    private class ArchiveTask extends CommonTask {

        /**
         * Constant switch that turns on the every-fifth-chunk throttling in addToZip.
         */
        private final boolean enabled = true;

        private String currentName;
        private String lastName;
        private String displayName;
        private long totalSize;
        private long processedSize;
        private String archiveName;
        private String lastDisplayName;
        private String displayInfo;
        private long totalCount;
        private long processedCount;
        private int percent;

        private Context context;
        /**
         * Initial values only. The constructor replaces both sizes: 63535 when
         * DeviceUtil.readAailableRam reports more than 50, otherwise 4096.
         */
        private int smallBufferSize = 20 * 1024;
        private int largeBufferSize = 20 * 1024;
        /**
         * Allocated in onPreExecute for the non-7zip types and shared by addToZip, zipWithSplit
         * and createJarArchive. They are set back to null in onCancelled and finishTask.
         */
        private byte[] readBuffer = null;
        private byte[] writeBuffer = null;

        public ArchiveTask(Context context) {
            this.context = context;

            if (DeviceUtil.readAailableRam(context) > 50) {
                smallBufferSize = 63535;
                largeBufferSize = 63535;
            } else {
                smallBufferSize = 4096;
                largeBufferSize = 4096;
            }
        }

        /**
         * Called from progressHandler with the scanner's total. That total is the denominator of
         * the overall bar, so until it arrives the overall bar stays empty.
         */
        public void setTotalCount(int count) {
            this.totalCount = count;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doArchive((Void[]) params);
        }

        /**
         * Mirrors the stop steps of the UI cancel paths, then drops the buffers so they can be
         * collected.
         */
        @Override
        protected void onCancelled() {
            running = false;

            if (workerHandle != null) {
                workerHandle.stop();
            }
            super.onCancelled();

            readBuffer = null;
            writeBuffer = null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doArchive returns 0L on every path, so finishTask decides success from failed and
            // isCancelled(), not from this value.
            finishTask((Long) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The 7zip type reports only an overall percentage, so the per-file bar is hidden and
            // no copy buffers are allocated. Every other type needs readBuffer, and writeBuffer is
            // passed on to the split-zip writer.
            if (archiveType.equalsIgnoreCase("7zip")) {
                progressBar1.setVisibility(View.GONE);
            } else {
                if (readBuffer == null) {
                    readBuffer = new byte[smallBufferSize];
                }
                if (writeBuffer == null) {
                    writeBuffer = new byte[largeBufferSize];
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgressUi((Long[]) values);
        }

        /**
         * Routing, checked in order. With a password or a split size, the zip type goes to
         * encryptWithNative only when native and unsplit, and to zipWithSplit otherwise; every
         * other type goes to run7zArchive. Without either, native zip goes to encryptWithNative,
         * other zip is written inline, jar goes to createJarArchive, and anything else goes to
         * run7zArchive. Example: zip, password "abc", split 0, not native gives zipWithSplit with
         * splitting off. password must be non-null here, because .length() is called on it.
         */
        protected Long doArchive(Void... values) {
            running = true;
            ZipOutputStream zos = null;
            try {
                workerHandle = new FileScanner();
                // The scan is what feeds totalCount, through progressHandler message 1. Its handle
                // is kept so that every stop path can end it.
                workerHandle.scan(progressHandler, sourcePaths, String.class);

                // 7 is above Thread.NORM_PRIORITY (5), so the worker is favoured over
                // normal-priority threads.
                Thread.currentThread().setPriority(7);
                archiveName = targetFile.getName();
                processedCount = 0;

                // A non-empty password or any positive split size routes to the writers that
                // support them. The plain inline zip writer below handles neither.
                if (password.length() > 0 || splitSize > 0) {
                    if (archiveType.equalsIgnoreCase("zip")) {
                        if (nativeMode) {
                            if (splitSize == 0) {
                                encryptWithNative();
                            } else {
                                zipWithSplit();
                            }
                        } else {
                            zipWithSplit();
                        }
                    } else {
                        run7zArchive();
                    }
                } else {
                    if (archiveType.equalsIgnoreCase("zip")) {
                        if (nativeMode) {
                            encryptWithNative();
                        } else {
                            try {
                                // When opening the target directly fails and its parent folder is
                                // recognised as a secondary external SD folder, a stream from
                                // LollipopFileMgr is tried instead. If that also yields nothing,
                                // the original FileNotFoundException is rethrown and the run
                                // fails.
                                zos = new ZipOutputStream(new FileOutputStream(targetFile));
                            } catch (FileNotFoundException e) {
                                LogUtil.e(e);
                                if (LollipopFileMgr.isSecondExternalSDFolder(ZipProgressDialogEx.this.context, targetFile.getParentFile().getAbsolutePath())) {
                                    try {
                                        OutputStream os = LollipopFileMgr.getOutputStreamForFileCopy(context, targetFile.getParentFile(), targetFile.getName());
                                        zos = new ZipOutputStream(os);
                                    } catch (Exception ex) {
                                        LogUtil.e(ex);
                                    }
                                }
                                if (zos == null) {
                                    throw e;
                                }
                            }

                            // Sets the encoding used for entry names. When charset is null, the
                            // stream keeps its default.
                            if (charset != null) {
                                zos.setEncoding(charset);
                            }

                            zos.setLevel(compressionLevel);
                            // Each top-level source starts with an empty parent, so its entry name
                            // is just its own name, and its contents nest under that name. The
                            // loop also stops between sources once running is cleared.
                            for (int i = 0; i < sourcePaths.size() && running == true; i++) {
                                File f = new File((String) sourcePaths.get(i));
                                addToZip(zos, f, "");
                            }
                        }
                    } else {
                        if (archiveType.equalsIgnoreCase("jar")) {
                            createJarArchive();
                        } else {
                            run7zArchive();
                        }
                    }
                }
                // encryptWithNative and run7zArchive log their own errors and rethrow them, so
                // exceptions from every path reach the catch blocks and set failed.
                failed = false;
            } catch (Exception e2) {
                // Both ordinary exceptions and OutOfMemoryError mark the run failed and keep the
                // message for finishTask. For memory exhaustion, a garbage collection is also
                // requested.
                failed = true;
                errorMessage = e2.getMessage();
                LogUtil.e(e2);
            } catch (OutOfMemoryError e) {
                failed = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
                DeviceUtil.SystemGc();
            } finally {
                // Closing writes the end of the zip, so an error on close also fails the run, even
                // when every entry was written.
                if (zos != null) {
                    try {
                        zos.close();
                    } catch (IOException e) {
                        failed = true;
                        errorMessage = e.getMessage();
                        LogUtil.e(e);
                    }
                }
            }

            // Runs after success and after failure alike, so the scanner stops as soon as the
            // worker is done.
            running = false;
            if (workerHandle != null) {
                workerHandle.stop();
            }
            return 0L;
        }

        /**
         * Depth-first recursion. Each file or directory adds one to processedCount and resets the
         * per-file counters. Names are joined with "/": in directory "docs", subdirectory "img"
         * gets entry "docs/img/" and its file a.png gets "docs/img/a.png". A directory whose
         * listing returns null gets only its own entry.
         */
        private void addToZip(ZipOutputStream zos, File f, final String parent) throws IOException {
            if (running == false) return;

            processedCount++;
            processedSize = 0;
            currentName = f.getName();

            totalSize = f.length();
            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});

            // The trailing "/" on the entry name is what marks it as a directory entry in the
            // archive.
            if (f.isDirectory()) {
                String name = null;
                if (parent.length() == 0) {
                    name = f.getName();
                } else {
                    name = parent + "/" + f.getName();
                }
                org.apache.tools.zip.ZipEntry ze = new org.apache.tools.zip.ZipEntry(name + "/");
                ze.setTime(f.lastModified());
                zos.putNextEntry(ze);

                File[] files = f.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        addToZip(zos, files[i], name);
                    }
                }
            } else {
                String name = null;
                if (parent.length() == 0) {
                    name = f.getName();
                } else {
                    name = parent + "/" + f.getName();
                }
                org.apache.tools.zip.ZipEntry ze = new org.apache.tools.zip.ZipEntry(name);
                ze.setTime(f.lastModified());
                zos.putNextEntry(ze);
                // An unreadable file still gets an entry, but it is left empty.
                if (f.canRead()) {
                    int readed = 0;
                    int count = 0;
                    FileInputStream fis = new FileInputStream(f);
                    try {
                    // Copies in readBuffer-sized chunks. A cleared running flag stops the copy
                    // midway, leaving the current entry short.
                    while (true) {
                        readed = fis.read(readBuffer);
                        if (readed == -1 || running == false) {
                            break;
                        }
                        zos.write(readBuffer, 0, readed);
                        processedSize += readed;

                        // report only every fifth chunk
                        if (enabled == true) {
                            // count runs 0, 1, 2 and 3 through the continue branch; at 4 it is
                            // reset and progress is published. So the first report comes after the
                            // fifth chunk and then every fifth chunk, and the chunks read after
                            // the last report are not published.
                            if (count++ > 3) {
                                count = 0;
                            } else {
                                continue;
                            }
                        }

                        publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                    }
                    } finally {
                        fis.close();
                    }
                }
            }
        }

        /**
         * Adds target, then its readable descendants, breadth-first. A directory is always added
         * before its children, which createJarArchive relies on to write parents first. An
         * unreadable target adds nothing, and a cleared running flag ends the walk early with a
         * partial list.
         */
        private void collectFiles(ArrayList files, File target) {
            if (!target.canRead()) {
                return;
            }

            files.add(target);
            if (target.isDirectory()) {
                LinkedList list = new LinkedList();
                list.add(target);
                while (!list.isEmpty() && running == true) {

                    File f = (File) list.poll();
                    if (f != null) {
                        File[] children = f.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                if (running == false) {
                                    return;
                                }

                                if (!child.canRead()) {
                                    continue;
                                }
                                if (child.isDirectory()) {
                                    files.add(child);
                                    list.add(child);
                                } else if (child.isFile()) {
                                    files.add(child);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Writes a zip through ArchiveReader, with optional standard encryption and optional
         * splitting. Entry paths are relative to the parent of the first source, with that root
         * folder included. A ZipException is only logged here; the run fails only when
         * errorMessage is non-empty at the end, for example after the listener's onError has set
         * it.
         */
        private void zipWithSplit() throws Exception {
            errorMessage = "";

            try {
                if (running == false) return;

                File d = new File((String) sourcePaths.get(0)).getParentFile();
                if (d == null) {
                    return;
                }
                String relativeRoot = d.getAbsolutePath();

                // Library callbacks that feed the shared counters. On a start, end or bytes
                // callback, a cleared running flag calls cancel() to stop the library. onFileEnd
                // sets both sizes to 100 so the per-file bar reads full.
                progressListener = new ProgressListener() {
                    @Override
                    public void cancel() {
                        super.cancel();
                        LogUtil.d(logTag, "cancelled by user");
                    }

                    @Override
                    public void onError(Throwable err) {
                        super.onError(err);

                        LogUtil.d(logTag, "happened to error");

                        // A missing or empty error message is replaced by the generic archive
                        // error, so the final check always sees a non-empty message after a
                        // reported error.
                        if (err != null && err.getMessage() != null && err.getMessage().length() > 0) {
                            errorMessage = err.getMessage();
                        } else {
                            errorMessage = context.getString(R.string.error_archive_zip_file);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        LogUtil.d(logTag, "completed success");
                    }

                    @Override
                    public void onFileStart(String name, int count, long size) {
                        if (running == false) {
                            cancel();
                            return;
                        }

                        processedSize = 0;
                        processedCount++;
                        currentName = name;
                        totalSize = size;
                        publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                    }

                    @Override
                    public void onFileEnd(String name) {
                        if (running == false) {
                            cancel();
                            return;
                        }
                        totalSize = processedSize = 100;
                        publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});

                    }

                    @Override
                    public void onBytesWritten(long progress) {
                        if (running == false) {
                            cancel();
                            return;
                        }

                        // The value reported by the library is taken as processedSize and shown
                        // against the size given in onFileStart.
                        processedSize = progress;
                        publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                    }

                    @Override
                    public void onPercent(long percent) {
                        super.onPercent(percent);
                        LogUtil.d(logTag, "percent=" + percent);
                    }
                };
                ArchiveReader reader = new ArchiveReader(targetFile, progressListener);
                if (charset != null) {
                    reader.setCharset(charset);
                }

                // The whole file list is built before any writing begins. On a large tree, this
                // pass is the delay before the first entry appears.
                ArrayList source = new ArrayList();
                for (int i = 0; i < sourcePaths.size(); i++) {
                    collectFiles(source, new File((String) sourcePaths.get(i)));
                }

                ZipParameters params = new ZipParameters();
                params.setIncludeRootFolder(true);
                params.setBaseFolderPath(relativeRoot);

                if (compressionLevel == 0) {
                    // store
                    params.setCompressionMethod(0);
                } else {
                    // deflate
                    params.setCompressionMethod(8);
                    // A level of -1 is mapped to 5. For example, -1 gives method 8 at level 5,
                    // while 9 gives method 8 at level 9.
                    if (compressionLevel == -1) {
                        params.setCompressionLevel(5);
                    } else {
                        params.setCompressionLevel(compressionLevel);
                    }
                }

                if (password != null && password.length() > 0) {
                    params.setEncryptFiles(true);
                    // standard zip encryption
                    params.setEncryptionMethod(0);
                    params.setPassword(password);
                }

                if (running == false) return;
                // Splitting is switched on only for a positive splitSize. Both shared buffers are
                // handed to the library for its reads and writes.
                reader.createZipFile(source, params, splitSize > 0, splitSize, readBuffer, writeBuffer);
            } catch (ZipException e) {
                LogUtil.e(e);
            }

            if (errorMessage.length() > 0) {
                throw new Exception(errorMessage);
            }
        }

        /**
         * Drives the ZipNative engine. totalSize is fixed at 100, so each onProgress value is
         * shown directly as the per-file percent: 42 gives a bar at 42%. All failures are logged
         * and rethrown as a RuntimeException carrying the same message, so doArchive marks the run
         * failed.
         */
        private void encryptWithNative() {
            if (running == false) return;
            errorMessage = "";

            archiveName = targetFile.getName();
            processedSize = 0;
            totalSize = 100;
            processedCount = 0;
            totalCount = 0;
            percent = 0;
            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});

            // Builds a "|"-joined list of paths relative to the parent of the first source. For
            // sources /sd/a/x.txt and /sd/a/dir, the root is /sd/a and the list is "x.txt|dir". A
            // source that does not start with "/sd/a/" is left out of the list.
            String relativeRoot = new File((String) sourcePaths.get(0)).getParentFile().getAbsolutePath();
            String sourcePath = "";
            for (int i = 0; i < sourcePaths.size(); i++) {
                int pos = ((String) sourcePaths.get(i)).indexOf(relativeRoot + "/");

                if (pos == 0) {
                    if (sourcePath.length() > 0) {
                        sourcePath += "|";
                    }
                    sourcePath += ((String) sourcePaths.get(i)).substring(relativeRoot.length() + 1);
                }
            }

            try {
                // Clearing before registering ensures only this run's listener gets callbacks; the
                // finally block clears it again afterwards.
                ZipNative.clearListener();
                ZipNative.load();

                ZipNative.listeners.add(new UnzipListener() {
                    long lastReport = 0;
                    final int reportIntervalMs = 300;

                    @Override
                    public void onProgress(int progress) {
                        // Publishes only when the value changes, so repeated identical values do
                        // not flood the UI thread.
                        if (processedSize != progress) {
                            processedSize = progress;
                            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                        }
                        if (running == false) {
                            ZipNative.CancelWrapper();
                        }
                    }

                    @Override
                    public void onFileStart(String fileName, int fileCount) {
                        if (fileName == null || fileName.length() == 0) {
                            return;
                        }

                        currentName = fileName;
                        processedCount++;

                        // processedCount grows on every file, but publishing is limited to one
                        // report per 300 ms. For two files 100 ms apart, the second count appears
                        // with the next report.
                        long now = System.currentTimeMillis();
                        if ((now - lastReport) > reportIntervalMs) {
                            lastReport = now;
                            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                        }
                        if (running == false) {
                            ZipNative.CancelWrapper();
                        }
                    }
                });

                if (charset == null) {
                    charset = "UTF-8";
                }

                // A value of 0 leaves the native side to open the path itself. For an SD-card
                // target that cannot be written directly, a descriptor is opened "rw" through a
                // DocumentFile, and detachFd hands that descriptor's ownership to the native call.
                int fd = 0;
                if (FileUtil.checkFileWriteable(targetFile) == false) {
                    if (LollipopFileMgr.isSecondExternalSDFolder(ZipProgressDialogEx.this.context, targetFile.getParentFile().getAbsolutePath())) {
                        if (LollipopFileUtils.checkHasRootPermission(ZipProgressDialogEx.this.context, targetFile) == false) {
                            LollipopFileMgr.startLollipopFileAct(ZipProgressDialogEx.this.context, targetFile);
                            // Starts the storage-permission screen and aborts; the exception is
                            // logged at the end of this method and fails the run.
                            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                        }

                        DocumentFile newFile = LollipopFileUtils.getDocumentFile(ZipProgressDialogEx.this.context, targetFile, false, false, LollipopFileUtils.Command.CREATE_FILE);
                        ParcelFileDescriptor pfd = ZipProgressDialogEx.this.context.getContentResolver().openFileDescriptor(newFile.getUri(), "rw");
                        fd = pfd.detachFd();
                    }
                }

                int result = ZipNative.OpenZipFileWrapper(targetFile.getAbsolutePath(), compressionLevel, fd);
                // Encryption runs only when the native open returns 1; any other value fails the
                // run. On success the bars are set to complete afterwards.
                if (result == 1) {
                    boolean encrypted = ZipNative.EncryptWrapper(targetFile.getAbsolutePath(), sourcePath, relativeRoot, password, charset);
                    LogUtil.d(logTag, "result=" + encrypted);
                    if (!encrypted)
                        throw new IOException(context.getString(R.string.error_archive_zip_file));
                } else {
                    throw new IOException(context.getString(R.string.error_archive_zip_file));
                }
                // Marks both bars complete: the per-file bar reads 100/100 and the entry count is
                // set equal to the scanner total.
                totalSize = processedSize = 100;
                processedCount = totalCount;
                publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
            } catch (Exception e) {
                LogUtil.e(e);
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                // Listener removal, cancel and close run after success and after failure alike.
                // Errors from them are ignored, so they cannot replace the exception being
                // rethrown.
                try {
                    ZipNative.clearListener();
                    ZipNative.CancelWrapper();
                    ZipNative.CloseWrapper();
                } catch (Exception e2) {
                }
            }
        }

        private void run7zArchive() {
            if (running == false) return;

            errorMessage = "";

            // totalSize stays 0 on this path, so the per-file byte ratio is never computed. The UI
            // shows progress through the percent field instead.
            archiveName = targetFile.getName();
            processedSize = 0;
            totalSize = 0;
            processedCount = 0;
            totalCount = 0;
            percent = 0;
            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
            // Hands the whole source list to the compressor in one call; the listener below only
            // observes the progress.
            SevenZipCompressor sevenZipCompressor = new SevenZipCompressor();

            try {
                // A rejected target path fails the run after a log line.
                if (sevenZipCompressor.checkArchivePath(targetFile.getAbsolutePath()) == false) {
                    LogUtil.d("Zipper", "7Zip 파일 압축하기 실패");
                    throw new IOException(context.getString(R.string.error_archive_zip_file));
                }

                // Unlike the native zip path, no descriptor is opened here. The check only sends
                // the user to grant SD-card access and stops the run when access is missing.
                if (FileUtil.checkFileWriteable(targetFile) == false) {
                    if (LollipopFileMgr.isSecondExternalSDFolder(ZipProgressDialogEx.this.context, targetFile.getParentFile().getAbsolutePath())) {
                        if (LollipopFileUtils.checkHasRootPermission(ZipProgressDialogEx.this.context, targetFile) == false) {
                            LollipopFileMgr.startLollipopFileAct(ZipProgressDialogEx.this.context, targetFile);
                            throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
                        }
                    }
                }

                // Listener for the 7z run. A cleared running flag triggers Un7Zip.cancelTask from
                // any progress or file callback, and the file list and error callbacks are
                // ignored.
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {
                    long lastReport = 0;
                    final int reportIntervalMs = 300;

                    @Override
                    public void onProgress(int progress) {
                        // Publishes only on a change of percentage, so at most about 101 distinct
                        // progress updates come from this callback.
                        if (percent != progress) {
                            percent = progress;
                            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                        }

                        if (running == false) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileStart(String fileName) {
                        if (fileName == null || fileName.length() == 0) {
                            return;
                        }

                        currentName = fileName;
                        processedCount++;

                        // Same 300 ms throttle as the native zip listener: counts always grow, but
                        // reports are rate-limited.
                        long now = System.currentTimeMillis();
                        if ((now - lastReport) > reportIntervalMs) {
                            lastReport = now;
                            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                        }

                        if (running == false) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFileEnd(String fileName) {
                        if (running == false) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onFilesListed(String[] filePathList) {
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });

                // A nonzero result is logged and fails the run; completion values are published
                // only when the result is 0.
                int result = sevenZipCompressor.compress(compressionLevel, password, splitSize, sourcePaths);
                // A zero result leaves the progress showing 100% and the entry count equal to the
                // scanner total.
                if (result != 0) {
                    LogUtil.d("Zipper", "Failed to Archive (7zip)");
                    throw new IOException(context.getString(R.string.error_archive_zip_file));
                } else {
                    percent = 100;
                    processedCount = totalCount;
                    publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                }
            } catch (Exception e) {
                LogUtil.e(e);
                throw new RuntimeException(e.getMessage(), e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    // cancelTask runs after success and after failure alike, leaving the engine
                    // idle for the next run; errors from it are ignored.
                    Un7Zip.cancelTask();
                } catch (Exception e2) {

                }
            }
        }

        /**
         * Writes a jar whose manifest holds only Manifest-Version 1.0. Entries are the collected
         * files and directories, named relative to the parent of the first source. Any exception
         * is turned into errorMessage and rethrown only after the streams are closed, so the
         * output file is never left open.
         */
        private void createJarArchive() throws Exception {
            errorMessage = "";

            JarOutputStream jarOutputStream = null;
            OutputStream os = null;

            try {
                if (running == false) return;

                // The root is the parent of the first source, so all sources are expected to share
                // that parent for their entry names to be relative.
                File d = new File((String) sourcePaths.get(0)).getParentFile();
                if (d == null) {
                    return;
                }
                String relativeRoot = d.getAbsolutePath();

                Manifest manifest = new Manifest();
                manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");

                // Same fallback as the inline zip writer: an SD-card stream from LollipopFileMgr
                // is tried, and the FileNotFoundException is rethrown if none is obtained.
                try {
                    os = new FileOutputStream(targetFile);
                    jarOutputStream = new JarOutputStream(os, manifest);
                } catch (FileNotFoundException e) {
                    LogUtil.e(e);

                    if (LollipopFileMgr.isSecondExternalSDFolder(ZipProgressDialogEx.this.context, targetFile.getParentFile().getAbsolutePath())) {
                        try {
                            os = LollipopFileMgr.getOutputStreamForFileCopy(context, targetFile.getParentFile(), targetFile.getName());
                            jarOutputStream = new JarOutputStream(os, manifest);
                        } catch (Exception ex) {
                            LogUtil.e(ex);
                        }
                    }
                    if (jarOutputStream == null) {
                        throw e;
                    }
                }

                // Because collectFiles lists each directory before its contents, parent directory
                // entries always come before their children in the jar.
                ArrayList files = new ArrayList();
                for (int i = 0; i < sourcePaths.size(); i++) {
                    collectFiles(files, new File((String) sourcePaths.get(i)));
                }

                if (running == false) {
                    return;
                }

                String targetPrefix = relativeRoot;
                for (Object obj : files) {
                    if (running == false) return;

                    File f = (File) obj;
                    // A file that disappeared after collection is skipped and does not count
                    // toward processedCount.
                    if (!f.exists()) {
                        continue;
                    }

                    processedSize = 0;
                    processedCount++;
                    currentName = f.getName();

                    totalSize = f.length();
                    publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});

                    String relativePath = f.getAbsolutePath();
                    if (f.isDirectory()) {
                        if (!relativePath.endsWith("/")) {
                            relativePath += "/";
                        }
                    }
                    // Removes every occurrence of the root, drops the leading separator and
                    // converts separators to "/". With root /sd/a, file /sd/a/dir/x.txt becomes
                    // "dir/x.txt", and directory /sd/a/dir becomes "dir/".
                    relativePath = relativePath.replace(targetPrefix, "").substring(1).replace(File.separatorChar, '/');

                    if (f.isDirectory() == false) {
                        JarEntry je = new JarEntry(relativePath);
                        je.setTime(f.lastModified());
                        jarOutputStream.putNextEntry(je);
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
                        try {

                        int readed;
                        // Each chunk that is read is written before running is checked, so a
                        // cancel still writes the chunk in hand. Progress is published on every
                        // chunk, with no throttle.
                        while ((readed = in.read(readBuffer)) != -1) {
                            jarOutputStream.write(readBuffer, 0, readed);
                            if (running == false) break;
                            processedSize += readed;
                            publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                        }
                        jarOutputStream.closeEntry();

                        } finally {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        JarEntry je = new JarEntry(relativePath);
                        je.setTime(f.lastModified());
                        jarOutputStream.putNextEntry(je);
                        jarOutputStream.closeEntry();
                    }

                    // After a completed entry, both sizes are set to 100 so the per-file bar reads
                    // full.
                    if (running == true) {
                        totalSize = processedSize = 100;
                        publishProgress(new Long[]{totalSize, processedSize, totalCount, processedCount});
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);

                // An exception without a message is reported with the generic archive error.
                if (TextUtils.isEmpty(e.getMessage()) == false) {
                    errorMessage = e.getMessage();
                } else {
                    errorMessage = context.getString(R.string.error_archive_zip_file);
                }
            } finally {
                // Closing the jar stream also finishes the archive and closes the underlying
                // stream. The bare stream is closed on its own only when the jar stream was never
                // built.
                if (jarOutputStream != null) {
                    try {
                        jarOutputStream.close();
                    } catch (Exception ignore) {
                    }
                } else {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception ignore) {
                        }
                    }
                }

            }

            // The exception is thrown only after the finally block has run, so doArchive sees the
            // failure with the streams already closed.
            if (errorMessage.length() > 0) {
                throw new Exception(errorMessage);
            }
        }

        /**
         * Called on the UI thread when doArchive returns. It stops the scanner and cancels
         * whichever engine the type may have used: Un7Zip for 7zip, ZipNative for native zip. It
         * then reports the result. Both branches close the dialog through cancel(), which runs
         * onCancel and so the result callback.
         */
        protected void finishTask(Long result) {
            super.onPostExecute(result);

            running = false;
            if (workerHandle != null) {
                workerHandle.stop();
            }

            if (archiveType.equalsIgnoreCase("7zip") == true) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e2) {
                }
            } else {
                if (nativeMode == true && archiveType.equalsIgnoreCase("zip") == true) {
                    try {
                        ZipNative.CancelWrapper();
                    } catch (Exception e2) {
                    }
                }
            }

            cancelButton.setText(context.getString(R.string.close_btn));
            // On failure or cancellation, completed stays false, so onCancel reports null. The
            // message falls back to the generic archive error when empty and is shown both as a
            // toast and as an error dialog.
            if (failed == true || isCancelled() == true) {
                ZipProgressDialogEx.this.cancel();
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = context.getString(R.string.error_archive_zip_file);
                }
                ToastUtil.show(ZipProgressDialogEx.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
                // popup dialog
                DialogHelper2.showErrorDialog(context, context.getString(R.string.notice_caption), errorMessage);
            } else {
                // completed must be set before cancel(), because onCancel reads it to report TRUE.
                completed = true;
                ZipProgressDialogEx.this.cancel();
            }
            readBuffer = null;
            writeBuffer = null;
            DeviceUtil.SystemGc();
        }

        /**
         * values are {totalSize, processedSize, totalCount, processedCount}. Names longer than 30
         * characters keep their last 30 behind "...": a 40-character name is shown as 33
         * characters. The cached display text is rebuilt only when the name reference changes.
         */
        protected void updateProgressUi(Long... values) {
            super.onProgressUpdate(values);
            if (lastName != currentName) {
                lastName = currentName;
                if (currentName != null && currentName.length() > 30) {
                    displayName = currentName.substring(currentName.length() - 30);
                    displayName = "..." + displayName;
                } else {
                    displayName = currentName;
                }
            }
            if (lastDisplayName != archiveName) {
                lastDisplayName = archiveName;
                if (archiveName != null && archiveName.length() > 30) {
                    displayInfo = archiveName.substring(archiveName.length() - 30);
                    displayInfo = "..." + displayInfo;
                } else {
                    displayInfo = archiveName;
                }
            }
            // The first update hides the "preparing" title set in onCreate.
            if (titleView.getVisibility() != View.GONE) {
                titleView.setVisibility(View.GONE);
            }

            // The 7zip type reads the percent field rather than values, and shows the archive line
            // only once a file name has been reported.
            if (archiveType.equalsIgnoreCase("7zip") == true) {
                if (displayName != null && displayName.length() > 0) {
                    infoText1.setText(displayName + " (adding ... )");
                }
                progressBar2.setProgress(percent);
                String text2 = "";
                if (displayName != null && displayName.length() > 0) {
                    text2 = displayInfo + " (" + percent + "%)";
                }
                infoText2.setText(text2);
            } else {
                boolean first = nativeMode;
                double percent = 0;
                String text1 = "";
                // The per-file percentage is bytes done over the file size. 5000 of 20000 gives
                // 25, shown as the bar at 25 and the text "name (25)%". A zero size, as on the 7z
                // path, skips the bar and clears the text.
                if (values[0] > 0) {
                    percent = ((double) values[1] / values[0]) * 100;
                    progressBar1.setProgress((int) percent);
                    text1 = String.format("%s (%d)%%", displayName, (int) percent);
                }
                infoText1.setText(text1);
                text1 = "";
                // The overall percentage is entries done over the scanner total. It stops at 99
                // whenever it reaches or passes 100: 10 of 8 gives 125, shown as 99. When that
                // happens while the current file is at 97% or more, the top layout is made
                // visible. The text reads like "archive.zip (3/8)".
                if (values[2] > 0) {
                    double c = ((double) values[3] / values[2]) * 100;

                    if (c >= 100) {
                        if (percent >= 97) {
                            if (topLayout.getVisibility() != View.VISIBLE) {
                                topLayout.setVisibility(View.VISIBLE);
                            }

                        }
                        c = 99;
                    }
                    progressBar2.setProgress((int) c);
                    text1 = String.format("%s (%d" + "/" + "%d)", displayInfo, values[3], values[2]);
                }
                infoText2.setText(text1);
            }
        }
    }
}
