/*
 * Scans the given folders for media files and feeds them to the platform media scanner, then
 * deletes media database rows whose files no longer exist. doInBackground walks each folder
 * breadth-first and fills pendingQueue, while a MediaScannerConnection opened in onPreExecute
 * drains that queue one path at a time: onMediaScannerConnected and each onScanCompleted call
 * scanNext, which scans the next path. The walker thread and the scanner callbacks share
 * pendingQueue, walkFinished and lock. After walking, doInBackground waits on lock until
 * disconnectScanner notifies it. When showProgress is set, toasts and a notification with id 1000
 * report progress.
 */
package org.test.flashtest.mediascan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import mediascan.MediaScanUtil;

/**
 * 미디어로 사용할 폴더를 스캔한다.
 */
@Deprecated
public class FileWalker extends CommonTask3<Void, Void, Void> implements MediaScannerConnection.MediaScannerConnectionClient {

    private ImageViewerApp app;
    private String ticker;
    private String title;
    private NotificationCompat.Builder notificationBuilder;
    private int fileCount;
    private int folderCount;
    private ArrayList paths;
    /**
     * Hand-off of absolute file paths from the walk in doInBackground to scanNext, which consumes
     * them one per scan.
     */
    private LinkedBlockingQueue pendingQueue;
    /**
     * Tells scanNext that no more paths will be added, so an empty poll can end its waiting.
     */
    private AtomicBoolean walkFinished;
    /**
     * True until the first updateNotification call, which creates the channel and builder.
     */
    private boolean firstNotification;
    private MediaScannerConnection scanner;
    /**
     * Guards additions to pendingQueue and the final empty checks, and is the monitor
     * doInBackground waits on.
     */
    private Object lock;
    private Timer timeoutTimer;
    private boolean recursive;
    /**
     * Static handle to the most recently constructed walker; cleared by stopTask and when
     * doInBackground ends.
     */
    private static FileWalker instance;
    private boolean running;
    private boolean showProgress;

    /**
     * Copies dirs into paths in the given order and registers this object as the static instance.
     * running starts true and is cleared by stopTask or when doInBackground finishes.
     */
    public FileWalker(boolean recursive, boolean showNotification, String... dirs) {
        this.recursive = recursive;
        this.showProgress = showNotification;
        paths = new ArrayList();
        for (String dir : dirs) {
            paths.add(dir);
        }
        pendingQueue = new LinkedBlockingQueue();
        walkFinished = new AtomicBoolean(false);
        firstNotification = true;
        lock = new Object();
        this.running = true;
        instance = this;
        app = ImageViewerApp.getInstance();
    }

    /**
     * Arms a 60-second one-shot timeout right after connecting; if the scanner is still not
     * connected when it fires, the task is stopped on the main thread. An earlier timer is
     * cancelled first so only one timeout is ever pending.
     */
    private void connectScanner() {
        scanner = new MediaScannerConnection(app, this);
        scanner.connect();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                app.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!scanner.isConnected()) {
                            stopTask();
                        }
                    }
                });
            }
        };
        timeoutTimer.schedule(task, 60 * 1000L);
    }

    private void disconnectScanner() {
        LogUtil.d("FileWalker", "__disConnect");
        if (scanner != null) {
            scanner.disconnect();
        }
        // Wakes doInBackground, which may be blocked in lock.wait() until the scanning side has
        // finished.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Applies all queued delete operations to MediaStore in one batch and then empties ops. A
     * failing batch is only logged, and its operations are still cleared, so those rows stay in
     * the database.
     */
    private void executeDeleteBatch(ArrayList ops) {
        if (ops.size() > 0) {
            LogUtil.d("FileWalker", "FileWalker:executeDeleteBatchFile");
            try {
                ContentProviderResult[] result = app.getContentResolver().applyBatch(MediaStore.AUTHORITY, ops);
                if (result != null && result.length > 0) {
                    LogUtil.d("FileWalker", "" + result.length);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            ops.clear();
        }
    }

    private void startWalk() {
        walkPaths();
    }

    private void walkPaths() {
        try {
            // Each root is handled fully, walk then cleanup, before the next one; a stop request
            // ends the method between roots and within a root.
            for (String path : (ArrayList<String>) paths) {
                if (__isStop()) {
                    return;
                }
                File rootPath = new File(path);
                // An unreadable root is skipped, and the remaining entries in paths are still
                // visited.
                if (!rootPath.canRead()) {
                    continue;
                }
                // Breadth-first walk: folders are taken from the head of the list and subfolders
                // are appended at the tail.
                LinkedList<File> dirQueue = new LinkedList<File>();
                dirQueue.add(rootPath);
                while (!dirQueue.isEmpty()) {
                    if (__isStop()) {
                        break;
                    }
                    File folder = dirQueue.get(0);
                    // A folder whose name starts with a dot or that holds a .nomedia file is
                    // neither scanned nor descended into, because its subfolders are only queued
                    // while it is being listed.
                    if (!folder.getName().startsWith(".") &&
                            !new File(folder, ".nomedia").exists()) {
                        File[] files = folder.listFiles();
                        if (files != null && files.length > 0) {
                            HashSet<String> includeList = new HashSet<String>();
                            ArrayList<String> subPathList = new ArrayList<String>();
                            for (int i = 0; i < files.length; i++) {
                                File file = files[i];
                                if (!file.isDirectory()) {
                                    // Empty files, names starting with a dot and names containing
                                    // .thumb are never queued.
                                    if (file.length() == 0L) continue;
                                    String newpath = file.getAbsolutePath();
                                    String filename = file.getName();
                                    if (!filename.startsWith(".") && !filename.contains(".thumb")) {
                                        // Only the high nibble of the media type is compared. A
                                        // file is kept when it masks to 16, 48 or 64; for example,
                                        // 0x31 masks to 0x30, which is 48, so that file is kept.
                                        int type = FileUtil.getMediaTypeOfFile(file) & 0xf0;
                                        if (type != 16 && type != 48 && type != 64) {
                                            continue;
                                        }
                                        subPathList.add(newpath);
                                    }
                                } else {
                                    // Subfolders are queued only in recursive mode. folderCount
                                    // counts each queued subfolder but not the roots, so a root
                                    // with two plain subfolders gives 2.
                                    if (recursive) {
                                        if (!file.getName().contains(".thumb")) {
                                            dirQueue.add(file);
                                            folderCount++;
                                        }
                                    }
                                }
                                if (__isStop()) {
                                    break;
                                }
                            }
                            if (subPathList.size() > 0 && !__isStop()) {
                                includeList.addAll(subPathList);
                                subPathList.clear();
                                // collectScanResults receives the folder's candidate files, and
                                // only the list it returns is counted and queued.
                                subPathList = MediaScanUtil.collectScanResults(app, folder, includeList);
                                if (subPathList.size() > 0 && !__isStop()) {
                                    fileCount += subPathList.size();
                                    // Adding under lock keeps the add from interleaving with the
                                    // empty-queue checks that scanNext and doInBackground make
                                    // while holding the same lock.
                                    synchronized (lock) {
                                        pendingQueue.addAll(subPathList);
                                    }
                                }
                            }
                        }
                    }
                    // Removes the processed head; skipped folders are removed the same way, so the
                    // loop always advances.
                    dirQueue.remove(folder);
                }

                if (__isStop()) {
                    return;
                }

                // Second phase: collectMissingFiles fills existingPathList for this root, and
                // every listed path whose file is gone gets a MediaStore delete matched on its
                // DATA column.
                ArrayList<String> existingPathList = new ArrayList<String>();
                MediaScanUtil.collectMissingFiles(app, new File(path), existingPathList, mUserCancelled);
                if (__isStop()) {
                    return;
                }
                if (existingPathList.size() > 0) {
                    if (showProgress) {
                        showToastRes(R.string.msg_syncing_with_media_db_take_time);
                    }
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    for (int i = 0; i < existingPathList.size() && !__isStop(); i++) {
                        File file = new File(existingPathList.get(i));
                        if (!file.exists()) {
                            ops.add(ContentProviderOperation.newDelete(MediaStore.Files.getContentUri("external"))
                                    .withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{file.getPath()}).build());
                            // Flushes once more than 200 operations are pending, so full batches
                            // hold 201 deletes; the remainder is applied after the loop.
                            if (ops.size() > 200) {
                                executeDeleteBatch(ops);
                                ops.clear();
                            }
                        }
                    }
                    if (__isStop()) {
                        return;
                    }
                    if (ops.size() > 0) {
                        executeDeleteBatch(ops);
                        ops.clear();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            DeviceUtil.SystemGc();
        }
    }

    /**
     * Posts to the main handler so the toast shows on the UI thread even when called from the
     * background walk.
     */
    private void showToastRes(int resid) {
        app.mainHandler.post(new Runnable() {
            public void run() {
                ToastUtil.show(app, resid, Toast.LENGTH_SHORT);
            }
        });
    }

    private void showToast(final String text) {
        app.mainHandler.post(new Runnable() {
            public void run() {
                ToastUtil.show(app, text, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Takes the next queued path and hands it to the scanner, whose onScanCompleted calls back
     * here, so paths are scanned one at a time. While the walk is still running, an empty queue is
     * polled again every 10 seconds. Once walkFinished is set, a null poll falls through to a
     * final locked check that either takes a late path or, if the queue is empty, stops the task
     * on the main thread.
     */
    void scanNext() {
        LogUtil.d("FileWalker", "scanNext");
        if (scanner.isConnected()) {
            String path = null;
            try {
                path = (String) pendingQueue.poll(10, TimeUnit.SECONDS);
                while (path == null && !walkFinished.get()) {
                    path = (String) pendingQueue.poll(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // An interrupt leaves path null, so control falls through to the final locked
                // check below.
                LogUtil.e(e);
            }
            if (path == null) {
                synchronized (lock) {
                    if (pendingQueue.size() > 0) {
                        path = (String) pendingQueue.poll();
                    }
                    if (path == null) {
                        app.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopTask();
                            }
                        });
                        return;
                    }
                }
            }

            LogUtil.d("FileWalker", "scanNext: " + path);
            scanner.scanFile(path, null);
            // Progress is the number of files queued so far minus those still waiting: fileCount
            // 50 with 20 pending shows 30/50. fileCount can still grow while the walk runs.
            if (showProgress && fileCount > 0) {
                updateNotification(false, ticker, title, fileCount, fileCount - pendingQueue.size());
            }
        } else {
            // A lost connection stops the task instead of scanning.
            app.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopTask();
                }
            });
        }
    }

    /**
     * 프로그래스 노티피케이션을 표시.<br/>
     * RemoteViews를 사용한다.
     */
    public void updateNotification(boolean finished, final String ticker, String text, int total, int progress) {
        // Every call rebuilds the notification from the shared builder and a fresh RemoteViews and
        // posts it under id 1000. The first call creates the channel on Android 8 and later, plus
        // the builder, and shows an indeterminate bar with the reading text regardless of finished
        // and progress. Later calls show either progress/total or, when finished, a full bar with
        // auto-cancel.
        if (showProgress) {
            final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);

            boolean first = false;
            if (firstNotification) { //최초 1회
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("7zipper_channel_id", "7Zipper Channel", NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);
                }

                first = firstNotification;
                long when = System.currentTimeMillis();
                notificationBuilder = new NotificationCompat.Builder(app, "7zipper_channel_id")
                        .setWhen(when);
                notificationBuilder.setColor(0x8000);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setTicker(ticker);
                notificationBuilder.setSmallIcon(R.drawable.zipper_icon);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
                firstNotification = false;
            }
            Notification notification = null;
            notification = notificationBuilder.build();
            RemoteViews rv = new RemoteViews(app.getPackageName(), R.layout.mediascan_notification);
            notification.contentView = rv;
            try {
                // bigContentView is set by reflection so the expanded view uses the same layout.
                // If the field is absent or inaccessible, the error is only logged and the
                // notification is still posted.
                Field field = notification.getClass().getField("bigContentView");
                field.setAccessible(true);
                field.set(notification, rv);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            Intent notificationIntent = new Intent(app, MediaScanStopActivity.class);
            // Android 12 and later require a PendingIntent to declare its mutability, hence
            // FLAG_MUTABLE there. Tapping the notification opens MediaScanStopActivity.
            notification.contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //업데이트 되는 내용
            rv.setTextViewText(R.id.notificationTitleText, text);
            if (first) {
                rv.setTextViewText(R.id.notificationFileOneInfo, app.getString(R.string.reading));
                rv.setViewVisibility(R.id.notificationFileOneProgressBar, View.VISIBLE);
                rv.setProgressBar(R.id.notificationFileOneProgressBar, 100, 0, true);
            } else {
                if (finished) {
                    //finished 일때는 제목 문구를 변경하고 진행바를 꽉채운다.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    rv.setProgressBar(R.id.notificationFileOneProgressBar, total, total, false);
                    rv.setTextViewText(R.id.notificationTitleText, ImageViewerApp.instance.getString(R.string.tooltip_media_scan));
                    rv.setTextViewText(R.id.notificationFileOneInfo, text);
                } else {
                    rv.setProgressBar(R.id.notificationFileOneProgressBar, total, progress, false);
                    rv.setTextViewText(R.id.notificationFileOneInfo, progress + "/" + total);
                }
            }
            notificationManager.notify(1000, notification);
        }
    }

    /**
     * 노티피케이션 취소
     */
    public void cancelNotification() {
        // Cancels on the main thread; id 1000 matches the one updateNotification posts under.
        ImageViewerApp.instance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.cancel(1000);
            }
        });
    }

    @Override
    public void onMediaScannerConnected() {
        LogUtil.d("FileWalker", "onMediaScannerConnected");
        // Cancelling first keeps the 60-second timeout from stopping a scan that did connect;
        // scanNext then starts the scan chain.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        scanNext();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A task stopped before starting neither notifies nor connects the scanner.
        if (__isStop()) {
            return;
        }
        try {
            if (showProgress) {
                String text = ImageViewerApp.instance.getString(R.string.ms_started_mediascan);
                showToast(text);
                updateNotification(false, ticker, text, 0, 0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // Connecting before doInBackground lets scanNext wait for paths the walk is still
        // producing.
        connectScanner();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        LogUtil.d("FileWalker", "onScanCompleted " + path);
        scanNext();
    }

    @Override
    public void stopTask() {
        LogUtil.d("FileWalker", "stopTask()");
        // Clearing the queue first means a scanNext that wakes later finds nothing to scan. The
        // __isStop check keeps the base stop and the notification cancel from running twice when
        // stopTask is reached again, since the timeout and scanNext both post it.
        pendingQueue.clear();
        disconnectScanner();
        if (!__isStop()) {
            super.stopTask();
            cancelNotification();
        }
        running = false;
        instance = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogUtil.d("FileWalker", "doInBackground()");
        if (__isStop()) {
            return null;
        }
        try {
            startWalk();
            // Setting walkFinished lets scanNext stop re-polling once the queue runs dry.
            walkFinished.set(true);
            showToast(String.format(app.getString(R.string.ms_mediascan_file_folder_count), folderCount, fileCount));
            // If paths remain, the worker blocks until disconnectScanner notifies, so
            // onPostExecute's completion message follows the scan rather than the walk. With an
            // empty queue it does not wait.
            synchronized (lock) {
                if (pendingQueue.size() > 0) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // Repeated in finally so an exception thrown during the walk still releases scanNext's
            // polling loop.
            walkFinished.set(true);
            running = false;
            instance = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // A stopped task shows no completion message, but the finally block still sets
            // mUserCancelled, the same flag passed to collectMissingFiles.
            if (__isStop()) {
                return;
            }
            try {
                if (showProgress) {
                    String text = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
                    showToast(text);
                    updateNotification(true, ticker, text, 100, 100);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } finally {
            mUserCancelled.set(true);
        }
    }
}
