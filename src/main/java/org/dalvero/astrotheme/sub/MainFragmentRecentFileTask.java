/*
 * Gathers recently added media and documents grouped by folder, off the UI thread, and passes the
 * resulting list to a callback. queryRecentFiles first queries MediaStore for rows from the last
 * ten days grouped per minute and parent, turning each group into a FolderGroup of FileItems that
 * hold only ids; a second query by id fills in those items' files. Groups are then trimmed to four
 * resolved files and turned into FolderScanResults. If that yields nothing and
 * LollipopFileUtils.isAndroid10() is true, one RecentFileScanner thread per storage root fills the
 * list instead. The stopped flag and cancellation are checked between phases, and the callback
 * runs only if neither is set.
 */
package org.dalvero.astrotheme.sub;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.filelist3.RecentFileScanner;

import app.filesearch.FileExtensions;

import app.sysinfo.StorageStats;

import dialog.ResultCallback2;

import model.FileItem;

import scan.result.FolderScanResult;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class MainFragmentRecentFileTask extends CommonTask<Void, Void, Void> {
    /**
     * Static, so once the grouped query throws, every later task in the process skips it; nothing
     * here resets it.
     */
    private static boolean queryFailed = false;
    private final String excludedFormat = "12289";
    private final int maxItems = 4;
    private Context context;
    private ResultCallback2 resultCallback;
    private List results;
    private boolean stopped = false;

    public MainFragmentRecentFileTask(Context context, ResultCallback2 resultCallback) {
        this.context = context;
        this.resultCallback = resultCallback;
        this.results = new ArrayList();
    }

    /**
     * True after stopTask, after delivery in onPostExecute, or on cancellation.
     */
    private boolean __isStop() {
        return this.stopped || isCancelled();
    }

    private void queryRecentFiles(Context context) {
        Cursor cursor = null;
        LinkedHashMap<String, FolderGroup> folderMap = new LinkedHashMap<>();
        ArrayList<FileItem> tempList = new ArrayList<>();
        // The grouped MediaStore query runs only below SDK 34 and only while no earlier query has
        // failed.
        if (!queryFailed && Build.VERSION.SDK_INT < 34) {
            try {
                // Builds the selection: any of three media_type values, or a non-excluded format
                // whose path ends in a searchable extension, then the date and hidden-folder
                // conditions.
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                sb.append("media_type");
                sb.append("=");
                sb.append(1);
                sb.append(" OR ");
                sb.append("media_type");
                sb.append("=");
                sb.append(3);
                sb.append(" OR ");
                sb.append("media_type");
                sb.append("=");
                sb.append(2);
                sb.append(")");
                StringBuilder fileFilter = new StringBuilder();
                fileFilter.append(" ");
                fileFilter.append("format");
                fileFilter.append(" ");
                fileFilter.append(" != ");
                fileFilter.append("12289");
                ArrayList<String> extList = FileExtensions.getSearchableExtensions();
                fileFilter.append(" AND ");
                fileFilter.append("( ");
                for (int i = 0; i < extList.size(); i++) {
                    if (i > 0) {
                        fileFilter.append(" OR ");
                    }
                    fileFilter.append("_data like ");
                    // For an extension e the escaped pattern is '%e', which matches any path
                    // ending in e.
                    fileFilter.append(DatabaseUtils.sqlEscapeString("%" + extList.get(i)));
                }
                sb.append(" OR ( " + fileFilter.toString() + ") ");
                sb.append(")");
                // 864,000,000 ms is ten days; date_added is stored in seconds, so the threshold is
                // divided by 1000.
                long thresholdMs = System.currentTimeMillis() - 864000000L;
                long thresholdSec = thresholdMs / 1000;
                // Files added since the threshold, outside hidden folders, grouped per minute and parent folder
                String where = sb.append(" AND (").append("date_added >= " + thresholdSec).append(")").append(" AND (" + ("_data not like " + DatabaseUtils.sqlEscapeString("%/.%"))).append(")").append(" ) ").append("GROUP BY (valMinute").toString();

                Uri uri = MediaStore.Files.getContentUri("external");
                // In SQLite, substr with start 0 returns one character fewer than the length, so
                // valMinute holds the first 16 characters of the date, "YYYY-MM-DD HH:MM", then
                // "_" and the parent, and file_ids holds at most 199 characters. The sort order
                // string also carries the row limit.
                cursor = context.getContentResolver().query(uri, new String[]{"parent", "date_added", MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, "_data", "count(*) total_count", "substr( GROUP_CONCAT(_id, ','), 0, 200) AS file_ids", "(substr( datetime(date_modified,'unixepoch'), 0, 17) || '_' || parent) as valMinute"}, where, null, "date_modified desc limit 1000");
                if (cursor != null) {
                    try {
                        int idxId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                        int idxPath = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                        int idxParent = cursor.getColumnIndexOrThrow("parent");
                        int idxDateAdded = cursor.getColumnIndexOrThrow("date_added");
                        int idxName = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int idxValMinute = cursor.getColumnIndexOrThrow("valMinute");
                        int idxTotalCount = cursor.getColumnIndexOrThrow("total_count");
                        int idxFileIds = cursor.getColumnIndexOrThrow("file_ids");
                        while (cursor.moveToNext()) {
                            cursor.getInt(idxId);
                            cursor.getString(idxName);
                            String fullPath = cursor.getString(idxPath);
                            cursor.getString(idxParent);
                            long dateAdded = cursor.getLong(idxDateAdded);
                            String valMinute = cursor.getString(idxValMinute);
                            cursor.getInt(idxTotalCount);
                            String file_ids = cursor.getString(idxFileIds);

                            // A truncated id list may end with a partial id; drop it
                            if (file_ids.length() >= 199) {
                                // For example, "10,11,12" cut from "10,11,123" becomes "10,11", so
                                // only whole ids reach FolderGroup.
                                int lastComma = file_ids.lastIndexOf(",");
                                if (lastComma > 0) {
                                    file_ids = file_ids.substring(0, lastComma);
                                }
                            }
                            // Seconds become milliseconds; zero or negative values are left
                            // unchanged.
                            if (dateAdded > 0) {
                                dateAdded *= 1000;
                            }
                            long dateModified = dateAdded;
                            File file = new File(fullPath);
                            File parent = file.getParentFile();
                            if (parent != null && parent.exists()) {
                                // At most eight ids per group are kept. tempList gets the same
                                // FileItem objects, so filling them in the second query also fills
                                // the group.
                                FolderGroup folderScanResult = new FolderGroup(parent, dateModified, file_ids, 8);
                                folderMap.put(valMinute, folderScanResult);
                                tempList.addAll(folderScanResult.files);
                            }
                            // Stops after more than 20 groups or more than 900 ids, which bounds
                            // the OR clause of the second query.
                            if (folderMap.size() > 20 || tempList.size() > 900) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } catch (Throwable th) {
                        if (cursor != null && !cursor.isClosed()) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                        throw th;
                    }
                }
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
                // Any failure here disables the grouped query for the rest of the process.
                queryFailed = true;
            }
        }
        // Resolves the collected ids in one query, with one "_id = n" term per item.
        if (!__isStop() && tempList.size() > 0) {
            StringBuilder whereQuery = new StringBuilder();
            for (int i = 0; i < tempList.size(); i++) {
                if (i > 0) {
                    whereQuery.append(" OR ");
                }
                whereQuery.append("_id = ");
                whereQuery.append(tempList.get(i).id);
            }
            String[] projection = {"parent", "date_modified", MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, "_data"};
            String where = whereQuery.toString();
            Uri uri = MediaStore.Files.getContentUri("external");
            cursor = context.getContentResolver().query(uri, projection, where, null, null);
            if (cursor != null) {
                try {
                    // The stop check runs per row, so a stop leaves the remaining items without
                    // files.
                    while (cursor.moveToNext() && !__isStop()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
                        String fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                        cursor.getString(cursor.getColumnIndexOrThrow("parent"));
                        cursor.getLong(cursor.getColumnIndex("date_modified"));
                        File file = new File(fullPath);
                        boolean fileExists = file.exists();

                        String idText = String.valueOf(id);
                        // Matches the row's id as a string against every item. Items whose file no
                        // longer exists, or whose row never comes back, keep a null file and are
                        // removed below.
                        for (FileItem item : tempList) {
                            if (item.id.equals(idText)) {
                                if (fileExists) {
                                    item.setFile(file, file.getName(), file.getAbsolutePath(), FileUtil.getMediaTypeOfFile(file));
                                }
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (Throwable th) {
                    if (cursor != null && !cursor.isClosed()) {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    throw th;
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        if (__isStop()) {
            return;
        }
        if (folderMap.size() > 0) {
            for (String valMinute : folderMap.keySet()) {
                FolderGroup fr = folderMap.get(valMinute);
                if (fr != null) {
                    // Drop entries whose file could not be resolved
                    int index = 0;
                    while (true) {
                        if (index >= fr.files.size()) {
                            break;
                        }
                        if (((FileItem) fr.files.get(index)).file == null) {
                            fr.files.remove(index);
                            // After a removal the next element has moved into this slot, so the
                            // index steps back to check it.
                            index--;
                        }
                        index++;
                    }
                    // Keeps at most four files by removing from the end; for example seven
                    // resolved files give delcnt 3 and leave four.
                    int delcnt = fr.files.size() - 4;
                    if (delcnt > 0) {
                        for (int i = 0; i < delcnt; i++) {
                            fr.files.remove(fr.files.size() - 1);
                        }
                    }
                    // Groups with no resolved files are not reported.
                    if (fr.files.size() > 0) {
                        FolderScanResult fsr = new FolderScanResult(fr.folder, fr.modifiedTime, fr.files);
                        this.results.add(fsr);
                    }
                }
            }
        }
        if (__isStop()) {
            return;
        }
        // The storage scan is a fallback used only when MediaStore produced no groups.
        if (this.results.size() == 0 && LollipopFileUtils.isAndroid10()) {
            scanStorageRoots();
        }
        if (__isStop()) {
            return;
        }
        if (this.results.size() > 0) {
            // Orders the list by its elements' own comparison, reversed.
            Collections.sort(this.results, Collections.reverseOrder());
        }
    }

    /**
     * Runs RecentFileScanner.buildGroups on every storage root in parallel and appends every
     * thread's groups to results once all have finished.
     */
    private void scanStorageRoots() {
        List<File> startPaths = new ArrayList<>();
        List<String> rootPaths = StorageStats.getStoragePaths(false);
        for (String sp : rootPaths) {
            startPaths.add(new File(sp));
        }
        List<List> multiThreadResults = new ArrayList<>();
        // The pool has one thread per root; with no roots, newFixedThreadPool throws
        // IllegalArgumentException, which is logged below.
        ExecutorService executor = Executors.newFixedThreadPool(startPaths.size());
        try {
            // One scanner thread per storage root, each filling its own list
            for (final File sp : startPaths) {
                final List result = new ArrayList();
                multiThreadResults.add(result);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        RecentFileScanner scanner = new RecentFileScanner();
                        scanner.buildGroups(sp, result);
                    }
                });
            }
            executor.shutdown();
            // Waits up to 180 seconds; on timeout the workers are interrupted and none of their
            // results are added.
            boolean terminated = executor.awaitTermination(180, TimeUnit.SECONDS);
            if (!terminated) {
                executor.shutdownNow();
                return;
            }
            // A stop during the wait discards everything the scanners found.
            if (__isStop()) {
                return;
            }
            if (multiThreadResults.size() > 0) {
                for (List list : multiThreadResults) {
                    this.results.addAll(list);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            // Only the per-thread lists are cleared; results already holds their items.
            for (List list : multiThreadResults) {
                list.clear();
            }
            multiThreadResults.clear();
        }
    }

    /**
     * cancel(false) does not interrupt the background thread, which ends at its next __isStop
     * check.
     */
    public void stopTask() {
        if (!this.stopped) {
            this.stopped = true;
            cancel(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A task stopped before it starts does no query at all.
        if (__isStop()) {
            return null;
        }
        try {
            queryRecentFiles(this.context);
            return null;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // Results are delivered only if the task was neither stopped nor cancelled; either way
            // it is marked stopped afterwards.
            if (__isStop()) {
                return;
            }
            this.resultCallback.run(this.results);
        } finally {
            this.stopped = true;
        }
    }

    /**
     * A folder, its time in milliseconds, and FileItems that hold only MediaStore ids until the
     * second query fills in their files.
     */
    static class FolderGroup {
        public File folder;
        public long modifiedTime;
        public ArrayList files;

        public FolderGroup(File folder, long modifiedTime, String fileIds, int limit) {
            this.folder = folder;
            this.modifiedTime = modifiedTime;
            this.files = new ArrayList();
            String[] arr = fileIds.split("\\,");
            try {
                // Takes ids from the end of the list, at most limit of them
                int cnt = 0;
                for (int i = arr.length - 1; i >= 0 && cnt < limit; i--) {
                    // A part that is not a number ends the parsing, and ids already added are
                    // kept; for example "5,6,7" with limit 8 gives items 7, 6, 5.
                    int id = Integer.parseInt(arr[i].trim());
                    FileItem item = new FileItem();
                    item.id = String.valueOf(id);
                    this.files.add(item);
                    cnt++;
                }
            } catch (NumberFormatException e) {
                LogUtil.e(e);
            }
        }
    }
}
