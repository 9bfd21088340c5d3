/*
 * Walks one or more root directories on a background task, sends media files that need scanning to
 * a MediaScanThread, and removes media database rows for files that no longer exist. onPreExecute
 * shows a start toast and notification and starts the thread. doInBackground walks each root,
 * hands new media paths to that thread, then deletes stale rows in batches and waits for the
 * thread to drain. The thread reports each scanned item back, and those reports drive throttled
 * progress updates in a single notification with id 1000. A static instance lets
 * MediaScanStopActivity, opened from that notification, find the running walker and call stopTask,
 * which cancels the task, the notification and the thread.
 */
package org.test.flashtest.mediascan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import mediascan.MediaScanStub;
import mediascan.MediaScanUtil;

public class FileWalker2 extends CommonTask3<Void, Void, Void> {
    private final String tag = "FileWalker";

    /**
     * Raw list of root directory strings, filled once by the constructor in the given order and
     * cast back to String while walking.
     */
    private ArrayList paths = new ArrayList();

    private boolean recursive;

    private boolean showProgress;

    private NotificationCompat.Builder notificationBuilder;

    private ImageViewerApp app;

    /**
     * Starts at 1 so the first root is counted; each subdirectory queued for walking adds one.
     */
    private int folderCount = 1;

    /**
     * Sum of all paths handed to the scan thread; it is the maximum of the progress bar, so it can
     * still grow while scanning runs.
     */
    private int fileCount = 0;

    private final int scanInterval = 1000;

    /**
     * True until the first updateNotification call creates the channel and the builder; later
     * calls reuse that builder.
     */
    private boolean firstNotification = true;

    private String title = "";

    private String fileName = "";

    /**
     * Points at the most recently constructed walker and is cleared when that walker finishes or
     * is stopped; getInstance may therefore return null.
     */
    private static FileWalker2 instance = null;

    /**
     * True from construction until doInBackground ends or stopTask runs; MediaScanStopActivity
     * reads it through isRunning.
     */
    private boolean running = false;

    private MediaScanThread scanThread;

    public FileWalker2(String... dirs) {
        this(true, true, dirs);
    }

    /**
     * Registers itself as the static instance at construction, before execute, so a second walker
     * replaces the first in getInstance.
     */
    public FileWalker2(boolean recursive, boolean showNotification, String... dirs) {
        this.recursive = recursive;
        this.showProgress = showNotification;
        for (String dir : dirs) {
            paths.add(dir);
        }
        this.running = true;
        instance = this;
        app = ImageViewerApp.getInstance();
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogUtil.d(tag, "doInBackground()");
        if (__isStop()) {
            return null;
        }
        try {
            runScan();

            showToastMessage(String.format(app.getString(R.string.ms_mediascan_file_folder_count), folderCount, fileCount));

            // scanThread is null only when onPreExecute returned early on a stopped task.
            if (scanThread != null) {
                scanThread.finishAndWait();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            running = false;
            instance = null;
            stopScanThread();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LogUtil.d(tag, "onPreExecute()");
        if (__isStop()) {
            return;
        }

        try {
            if (showProgress) {
                String msg = ImageViewerApp.instance.getString(R.string.ms_started_mediascan);
                showToastMessage(msg);
                updateNotification(false, title, msg, 0, 0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        startScanThread();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        LogUtil.d(tag, "onPostExecute()");
        try {
            stopScanThread();
            if (__isStop()) {
                return;
            }
            try {
                if (showProgress) {
                    // Cleared first so onItemScanned callbacks that arrive late no longer
                    // overwrite the completed notification.
                    showProgress = false;
                    String msg = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
                    showToastMessage(msg);
                    int max = Math.max(fileCount, 100);
                    updateNotification(true, title, msg, max, max);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } finally {
            mUserCancelled.set(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void stopTask() {
        LogUtil.d(tag, "stopTask()");
        if (!__isStop()) {
            super.stopTask();
            cancelNotification();
        }
        running = false;
        instance = null;
        stopScanThread();
    }

    /**
     * Sends all queued deletes to the MediaStore authority in one applyBatch call; a failure is
     * logged and the list is cleared anyway, so the caller always continues with an empty batch.
     */
    private void executeDeleteBatch(ArrayList<ContentProviderOperation> operations) {
        if (operations.size() > 0) {
            LogUtil.d(tag, "FileWalker:executeDeleteBatchFile");

            try {
                ContentProviderResult[] results = app.getContentResolver().applyBatch(MediaStore.AUTHORITY, operations);
                if (results != null && results.length > 0) {
                    LogUtil.d(tag, results.length + "");
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            operations.clear();
        }
    }

    private void runScan() {
        scanPaths();
    }

    /**
     * For each root in order it walks the folders, queues media files for scanning, then removes
     * database rows for files under that root that are gone. An OutOfMemoryError ends the whole
     * walk after logging and a GC request.
     */
    private void scanPaths() {
        try {
            for (Object o : paths) {
                if (__isStop()) {
                    return;
                }
                String dir = (String) o;
                File root = new File(dir);
                // An unreadable root is skipped; later roots are still scanned.
                if (!root.canRead()) {
                    continue;
                }
                // Used as a FIFO queue: the head is read with get(0), children are appended at the
                // tail and the head is removed after processing, so folders are visited
                // breadth-first.
                LinkedList<File> stack = new LinkedList<File>();
                stack.add(root);
                while (!stack.isEmpty() && !__isStop()) {
                    final File folder = stack.get(0);
                    //folder.getName() + "/.nomedia" 확인하기...
                    if (!folder.getName().startsWith(".") && !new File(folder, ".nomedia").exists()) {
                        File[] items = folder.listFiles();
                        // listFiles returns null when the folder cannot be listed; both null and
                        // empty results queue nothing.
                        if (items != null && items.length > 0) {
                            HashSet set = new HashSet();
                            ArrayList<String> libs = new ArrayList<>();
                            for (int i = 0; i < items.length; i++) {
                                final File f = items[i];
                                if (f.isDirectory()) {
                                    if (recursive) {
                                        if (!f.getName().contains(".thumb")) {
                                            //.thumbnails가 포함된 폴더 추가하지 않음.
                                            stack.add(f);
                                            folderCount++;
                                        }
                                    }
                                } else {
                                    // Zero-length files are skipped before any name or type check.
                                    if (f.length() == 0) {
                                        continue;
                                    }
                                    String fp = f.getAbsolutePath();
                                    String fn = f.getName();

                                    //.으로 시작하는 파일과 .thumb이 포함된 파일들은 추가하지 않음.
                                    if (!fn.startsWith(".") && !fn.contains(".thumb")) {
                                        if (!isMediaFile(f)) {
                                            continue;
                                        }
                                        libs.add(fp);
                                    }
                                }
                                if (__isStop()) {
                                    break;
                                }
                            }
                            // Candidates are gathered per folder and passed with that folder to
                            // collectScanResults; only the paths it returns go to the scan thread
                            // and count toward fileCount.
                            if (libs.size() > 0 && !__isStop()) {
                                set.addAll(libs);
                                libs.clear();

                                ArrayList<String> mediaPaths = MediaScanUtil.collectScanResults(app, folder, set);
                                if (mediaPaths.size() > 0 && !__isStop()) {
                                    if (scanThread != null) {
                                        scanThread.addItems(mediaPaths);
                                    }

                                    fileCount += mediaPaths.size();
                                }
                            }
                        }
                    }
                    stack.remove(folder);
                } //end of while
                if (__isStop()) {
                    return;
                }

                //Media DB에서 삭제된 파일 동기화
                ArrayList<String> deleteList = new ArrayList<String>();
                // mUserCancelled is passed so the collection can also end early when the task is
                // stopped.
                MediaScanUtil.collectMissingFiles(app, new File(dir), deleteList, mUserCancelled);
                if (__isStop()) {
                    return;
                }

                if (deleteList.size() > 0) {
                    if (showProgress) {
                        showToastRes(R.string.msg_syncing_with_media_db_take_time);
                    }
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    for (int i = 0; i < deleteList.size(); i++) {
                        if (__isStop()) {
                            break;
                        }
                        File f = new File(deleteList.get(i));
                        // Each listed path is checked again with exists(), so a file that has
                        // reappeared keeps its row.
                        if (!f.exists()) {
                            //파일 존재하지 않는다면
                            if (scanThread != null && FileUtil.needMediaScanWhenDeletingFile()) {
                                scanThread.addItem(f.getAbsolutePath());
                            } else {
                                // Rows are chosen by the DATA column equal to the file path on the
                                // external Files URI.
                                operations.add(ContentProviderOperation.newDelete(MediaStore.Files.getContentUri("external"))
                                        .withSelection(MediaStore.MediaColumns.DATA + "=?", new String[]{f.getPath()})
                                        .build());

                                // Flushes as soon as the batch passes 200, that is at 201
                                // operations, so no single applyBatch grows without limit.
                                if (operations.size() > 200) {
                                    //-> 중간중간에라도 DB에서 삭제해주기
                                    executeDeleteBatch(operations);
                                    operations.clear();
                                }
                            }
                        }
                    }
                    if (__isStop()) {
                        return;
                    }
                    // Sends the remainder; a stop detected just above returns first and drops that
                    // partial batch.
                    if (operations.size() > 0) {
                        executeDeleteBatch(operations);
                        operations.clear();
                    }
                }
            }
        } catch (OutOfMemoryError ome) {
            LogUtil.e(ome);
            DeviceUtil.SystemGc();
        }
    }

    /**
     * Accepts only a masked value of 16, 48 or 64; for example 0x32 masks to 0x30 = 48 and is
     * accepted, while 0x21 masks to 0x20 = 32 and is rejected.
     */
    private boolean isMediaFile(File f) {
        // upper nibble of the media type holds the category
        int type = FileUtil.getMediaTypeOfFileName(f.getName()) & 0xf0;
        return (type == 16 || type == 48 || type == 64);
    }

    /**
     * Toasts are posted to the main handler because scanPaths and doInBackground call these from
     * the background thread.
     */
    private void showToastRes(final int mssageRes) {
        app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(app, mssageRes, Toast.LENGTH_SHORT);
            }
        });
    }

    private void showToastMessage(final String message) {
        app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(app, message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Creates and starts the thread only once per walker. The listener updates the notification at
     * most once per 1000 ms, with progress fileCount minus remains; for example fileCount 50 with
     * 20 paths still queued shows 30/50.
     */
    private void startScanThread() {
        LogUtil.d(tag, "__startFileWalkerThread()");
        if (scanThread == null) {
            scanThread = new MediaScanThread();
            scanThread.startScanning(new MediaScanThread.MediaScanListener() {
                long lastUpdate = 0L;

                @Override
                public void onItemScanned(String path, Uri uri, int remains) {
                    LogUtil.d(tag, "scanNext: " + path);

                    if (showProgress && fileCount > 0) {
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate > 1000) {
                            lastUpdate = now;
                            updateNotification(false, title, fileName, fileCount, fileCount - remains);
                        }
                    }
                }
            });
        }
    }

    private void stopScanThread() {
        LogUtil.d(tag, "__stopFileWalkerThread()");
        if (scanThread != null) {
            scanThread.stopScanning();
        }
    }

    private boolean isDarkMode() {
        return (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Synchronized because the scan thread's callback and the main thread both call it. Each call
     * builds a new Notification and RemoteViews from the shared builder. The first call always
     * shows an indeterminate reading bar whatever its arguments; after that, ignoreBody marks
     * completion with a full, auto-cancelling bar and the message on the info line, otherwise the
     * line shows done/maxDone.
     */
    synchronized public void updateNotification(boolean ignoreBody, String tickerText, String contentTitle, int maxDone, int done) {
        NotificationManager notificationMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int layoutId;
        if (isDarkMode()) {
            layoutId = R.layout.mediascan_notification_dark;
        } else {
            layoutId = R.layout.mediascan_notification;
        }
        RemoteViews expandedView = new RemoteViews(app.getPackageName(), layoutId);
        boolean first = false;
        if (firstNotification) {
            first = true;
            firstNotification = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MediaScanStub.noOp();
                notificationMgr.createNotificationChannel(
                        new android.app.NotificationChannel("7zipper_channel_id", "7Zipper Channel", NotificationManager.IMPORTANCE_LOW));
            }
            long when = System.currentTimeMillis();

            notificationBuilder = new NotificationCompat.Builder(app, "7zipper_channel_id");
            notificationBuilder.setWhen(when);
            notificationBuilder.setColor(0x008000);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setTicker(tickerText);
            notificationBuilder.setSmallIcon(R.drawable.zipper_icon);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
        }

        Notification notification = notificationBuilder.build();
        notification.contentView = expandedView;

        try {
            // Sets bigContentView by reflection so the expanded notification uses the same layout;
            // if that fails it is logged and the notification is still posted with contentView
            // only.
            Field bigContentViewField = notification.getClass().getField("bigContentView");
            bigContentViewField.setAccessible(true);
            bigContentViewField.set(notification, expandedView);
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError oom) {
            LogUtil.e(oom);
        }

        // Tapping opens MediaScanStopActivity; request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent, and from Android 12 an explicit mutability flag is required.
        Intent intent = new Intent(app, MediaScanStopActivity.class);

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        notification.contentIntent = PendingIntent.getActivity(app, 0, intent, flags);

        expandedView.setTextViewText(R.id.notificationTitleText, contentTitle);
        if (first) {
            expandedView.setTextViewText(R.id.notificationFileOneInfo, app.getString(R.string.reading));
            expandedView.setViewVisibility(R.id.notificationFileOneProgressBar, View.VISIBLE);
            expandedView.setProgressBar(R.id.notificationFileOneProgressBar, 100, 0, true);
        } else {
            if (ignoreBody) {
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                expandedView.setProgressBar(R.id.notificationFileOneProgressBar, maxDone, maxDone, false);
                expandedView.setTextViewText(R.id.notificationTitleText, ImageViewerApp.instance.getString(R.string.tooltip_media_scan));
                expandedView.setTextViewText(R.id.notificationFileOneInfo, contentTitle);
            } else {
                expandedView.setProgressBar(R.id.notificationFileOneProgressBar, maxDone, done, false);
                expandedView.setTextViewText(R.id.notificationFileOneInfo, done + "/" + maxDone);
            }
        }

        // Same id as cancelNotification, so each update replaces the previous notification.
        notificationMgr.notify(1000, notification);
    }

    public void cancelNotification() {
        // Posted to the main handler so it can be called from any thread.
        ImageViewerApp.instance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationMgr = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationMgr.cancel(1000);
            }
        });
    }

    public static FileWalker2 getInstance() {
        return instance;
    }

}
