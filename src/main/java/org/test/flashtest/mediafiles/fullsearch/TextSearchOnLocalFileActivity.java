/*
 * Runs a text search over local files on a background task and lists every line that matches.
 * onCreate reads the search options from the launching intent, compiles them into one shared
 * Pattern and starts SearchTask. The task walks the target folder, or every storage root,
 * breadth-first. It reads each file line by line in a given or detected charset and collects one
 * SearchResult per matching line. Progress goes to a spinner dialog at most about once per
 * interval, and a wake lock is held until the task finishes or is cancelled. When the task ends,
 * its matches replace the list; a click opens the file at that line, and a long click offers a
 * details dialog.
 */
package org.test.flashtest.mediafiles.fullsearch;

import settings.AppSettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.dialog.DialogHelper2;
import app.sysinfo.StorageStats;

import fileinfo.DetailItem;
import fileinfo.FileDetailsDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.stringsearch.GrepView;
import org.test.flashtest.browser.stringsearch.LargeTextFileViewer;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.ExtraKey;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.WorkInfo;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService.Command;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;

import app.filelist4.SearchResult;

@Deprecated
public class TextSearchOnLocalFileActivity extends MyAppCompatActivity implements GrepView.ItemCallback {
    /**
     * Minimum gap between progress updates published from searchFile. With 1000, a match found 400
     * ms after the last update publishes nothing.
     */
    private long progressIntervalMs = 1000;
    private SearchTask searchTask;
    /**
     * Set by runSearch only for a single-folder search; searchDirectory skips queued folders whose
     * path contains it.
     */
    private String excludePath;
    /**
     * These three display values are handed to the adapter together with the pattern in onCreate.
     */
    public int textSize = 16;
    public int highlightColor = Color.YELLOW;
    public int textColor = Color.BLACK;
    private GrepView vscode;
    private GrepView.GrepAdapter valueAdpt_code;

    public final String wakeLockTag = "zipper:TextSearchOnLocalFileActivity";
    /**
     * Created lazily by acquireWakeLock and nulled by releaseWakeLock, so a later search builds a
     * fresh lock.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Chooses a full wake lock, which keeps the screen on, when true and a partial, CPU-only lock
     * when false.
     */
    private boolean screenOn = true;

    /**
     * Used only by the file-details flow and separate from SearchTask's own dialog; it is non-null
     * while a details load is running, which blocks a second load.
     */
    private ProgressDialog progressDialog = null;

    /**
     * The same list object backs the adapter. It is refilled only on the UI thread in
     * onSearchFinished, while the worker collects into SearchTask.matches.
     */
    private ArrayList results;
    /**
     * Built once in onCreate and read by the worker thread throughout the search.
     */
    private WorkInfo searchParams = null;
    /**
     * Shared across all files, so the progress throttle spans the whole search rather than
     * restarting per file.
     */
    private long lastProgressTime = 0;

    /**
     * Compiled once in onCreate; searchFile copies it locally and builds one Matcher per file from
     * it.
     */
    private Pattern pattern;

    /**
     * Returns at once if the dialog already exists, because a load is still running. Otherwise it
     * shows a non-cancelable spinner and queues a FileInfoLoader, which dismisses the spinner
     * through dismissProgress once it posts back to the UI thread.
     */
    private void loadFileInfo(SearchResult result) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.reading_a_file));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            return;
        }
        ImageViewerApp.getTaskQueue().execute(new FileInfoLoader(TextSearchOnLocalFileActivity.this, result));
    }

    /**
     * Collects file metadata on the task queue's thread, then posts to the UI thread to clear the
     * spinner and open FileDetailsDialog. It holds the activity strongly until it runs.
     */
    static class FileInfoLoader implements Runnable {
        final TextSearchOnLocalFileActivity activity;
        final SearchResult result;
        /**
         * run only ever assigns null to this, so the dialog gets no thumbnail.
         */
        Bitmap thumbnail = null;

        FileInfoLoader(TextSearchOnLocalFileActivity activity, SearchResult result) {
            this.activity = activity;
            this.result = result;
        }

        @Override
        public void run() {
            String title = "";
            String strDetails = "";
            thumbnail = null;
            File file = result.file;
            final String fileNameLower = file.getName().toLowerCase();
            String strExt = "";
            // For "Notes.TXT" pos is 5 and strExt becomes "txt"; a name with no dot or ending in a
            // dot, such as "a.", leaves it empty.
            int pos = fileNameLower.lastIndexOf('.');
            if (pos >= 0 && pos < fileNameLower.length() - 1)
                strExt = fileNameLower.substring(pos + 1);

            // Builds a short flag string: "-rw" for a readable, writable file, "dr" for a
            // read-only folder. A path that is neither keeps only the r/w flags and an empty
            // title.
            if (file.isFile()) {
                strDetails += "-";
                title = activity.getString(R.string.file_details);
            } else if (file.isDirectory()) {
                strDetails += "d";
                title = activity.getString(R.string.folder_details);
            }
            if (file.canRead())
                strDetails += "r";
            if (file.canWrite())
                strDetails += "w";

            Date d = new Date();
            d.setTime(file.lastModified());
            String strDate = AppSettings.dateFormat.format(d);
            // Row order matters: size is second to last and permission is last, matching the two
            // indices passed to showDialog below.
            ArrayList details = new ArrayList();
            details.add(new DetailItem(activity.getString(R.string.file_info_path), file.getAbsolutePath()));
            details.add(new DetailItem(activity.getString(R.string.file_info_name), file.getName()));
            details.add(new DetailItem(activity.getString(R.string.file_info_date), strDate));
            details.add(new DetailItem(activity.getString(R.string.file_info_size), NumberUtil.formatFileSizeAndDisplayByte(activity, file.length())));
            details.add(new DetailItem(activity.getString(R.string.file_info_permission), strDetails));

            final int size = details.size();
            final String strTitle = title;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Dismissing first clears progressDialog, so loadFileInfo's guard allows the
                    // next load.
                    activity.dismissProgress();

                    Drawable d = null;
                    // The light theme uses info icon variant 2; any other theme uses variant 0.
                    if (ThemeUtil.isUsingLightTheme(activity)) {
                        d = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper2.getInfoIcon(2), null);
                    } else {
                        d = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper2.getInfoIcon(0), null);
                    }

                    FileDetailsDialog dlg = new FileDetailsDialog();
                    // With five rows, size - 1 is 4 (the permission row) and size - 2 is 3 (the
                    // size row).
                    dlg.showDialog(activity, strTitle, details, file, d, thumbnail, "", size - 1, size - 2, false);
                }
            });
        }

    }

    /**
     * Nulls the field after dismissing, so a repeated call does nothing and loadFileInfo may show
     * a new spinner.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Puts a backslash before each regex metacharacter so a plain keyword matches literally;
     * "a.b*" becomes "a\.b\*".
     */
    private String escapeRegex(String keyword) {
        final String SPECIAL = ".^$[]{}*+?|()\\";
        StringBuilder sb = new StringBuilder();
        int len = keyword.length();
        for (int i = 0; i < len; i++) {
            char ch = keyword.charAt(i);
            if (SPECIAL.indexOf(ch) >= 0) {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Wraps each *, + and ? in a character class so it matches itself; "*abc", which fails with a
     * dangling quantifier, becomes "[*]abc" and compiles. onCreate uses it as a one-time retry
     * after a failed compile.
     */
    private String escapeQuantifiers(String regex) {
        StringBuilder sb = new StringBuilder();
        int len = regex.length();
        for (int i = 0; i < len; i++) {
            char ch = regex.charAt(i);
            if ("*+?".indexOf(ch) >= 0) {
                sb.append('[').append(ch).append(']');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Nulling after release makes acquireWakeLock create a new lock, picked again by screenOn.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

    }

    /**
     * The lock is not reference counted, so any number of acquire calls are undone by the single
     * release in releaseWakeLock.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (screenOn) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Opens the viewer with the file path, the raw search word rather than the compiled pattern,
     * and the result's index. Any exception, such as from a stale position, is logged and the
     * click ignored.
     */
    @Override
    public void onItemClicked(int position) {
        try {
            SearchResult item = (SearchResult) vscode.getAdapter().getItem(position);
            if (item != null) {
                ToastUtil.show(this, item.file.getAbsolutePath(), Toast.LENGTH_SHORT);
                Intent intent = new Intent(this, LargeTextFileViewer.class);
                intent.putExtra("path", item.file.getAbsolutePath());
                intent.putExtra("query", searchParams.searchWord);
                intent.putExtra("line", item.index);
                startActivity(intent);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Consumes the long click, returning true, even when the item is null; false is returned only
     * after an exception.
     */
    @Override
    public boolean onItemLongClicked(int position) {
        try {
            SearchResult item = (SearchResult) vscode.getAdapter().getItem(position);
            if (item != null) {
                showItemMenu(item);
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Offers one menu entry, at index 0, which loads the details dialog; a file that no longer
     * exists gets no menu.
     */
    private void showItemMenu(final SearchResult result) {
        final File f = result.file;
        if (!f.exists())
            return;

        CharSequence[] items = null;
        items = new CharSequence[1];
        items[0] = getString(R.string.popup_menitem_detail);

        AlertDialog.Builder alertDlgBuilder = new RoundCornerAlertBuilder(this);
        alertDlgBuilder.setTitle(f.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            loadFileInfo(result);
                        }
                        return;
                    }
                });
        AlertDialog alertDialog = alertDlgBuilder.create();
        alertDialog.show();
    }

    /**
     * Stops the search first so the worker does not keep scanning after the screen closes; if the
     * default back handling throws, the activity is finished directly.
     */
    @Override
    public void onBackPressed() {
        try {
            if (searchTask != null)
                searchTask.stopTask();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        try {
            super.onBackPressed();
        } catch (Exception e) {
            LogUtil.e(e);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_search_on_localfile_activity);
        setTitle(R.string.string_search);

        // Defaults when an extra is absent: include subfolders, all storages and ignore case are
        // true; regex and all extensions are false.
        Intent it = getIntent();
        if (it != null) {
            String strSearchWord = it.getStringExtra(ExtraKey.SEARCH_WORD.getKey());
            String strTargetFolder = it.getStringExtra(ExtraKey.TARGET_FOLDER.getKey());
            boolean boolIncSubFolder = it.getBooleanExtra(ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
            boolean boolAllStorages = it.getBooleanExtra(ExtraKey.ALL_STORAGE_SEARCH.getKey(), true);

            boolean boolUseRegex = it.getBooleanExtra(ExtraKey.USE_REGULAR_EXP.getKey(), false);
            boolean boolIgnoreCase = it.getBooleanExtra(ExtraKey.IGNORE_CASE.getKey(), true);
            boolean boolAllExts = it.getBooleanExtra(ExtraKey.ALL_FILE_EXT.getKey(), false);
            ArrayList<String> fileExts = it.getStringArrayListExtra(ExtraKey.FILE_EXTS.getKey());
            String charset = it.getStringExtra(ExtraKey.CHARSET_TEXTOPEN.getKey());
            searchParams = WorkInfo.createTextSearch(Command.TEXT_SEARCH, strSearchWord, strTargetFolder, boolIncSubFolder, boolAllStorages,
                    boolUseRegex, boolIgnoreCase, boolAllExts, fileExts, charset);
        }
        // Without search parameters or available external storage there is nothing to search, so
        // the screen closes.
        if (searchParams == null || !FileUtil.isSDCardAvailable()) {
            finish();
            return;
        }

        vscode = (GrepView) findViewById(R.id.DicView01);
        UIControlUtil.listViewSetSelector(vscode, this);
        results = new ArrayList();
        // The adapter wraps the results list itself, so clearing or refilling it and then calling
        // notifyDataSetChanged updates the view.
        valueAdpt_code = new GrepView.GrepAdapter(this, R.layout.string_search_list_row, R.id.DicView01, results);

        vscode.setAdapter(valueAdpt_code);
        vscode.setCallback(this);

        // A null or empty search word closes the screen without searching.
        if (StringUtils.isNotNull(searchParams.searchWord)) {
            String strTitle = "\"" + searchParams.searchWord + "\"";
            setTitle(strTitle + " - " + getString(R.string.string_search));

            String regex = searchParams.searchWord;
            // Outside regex mode the keyword is escaped, so "1+1" matches the literal text instead
            // of one or more 1s followed by 1.
            if (!searchParams.useRegex) {
                regex = escapeRegex(searchParams.searchWord);
            }
            // On an invalid pattern, retry once with the quantifier characters taken literally
            if (searchParams.ignoreCase) {
                // CASE_INSENSITIVE with UNICODE_CASE folds non-ASCII letters too. Since lines are
                // matched one at a time, MULTILINE makes ^ and $ anchor at each line's ends.
                try {
                    pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
                } catch (PatternSyntaxException e) {
                    LogUtil.e(e);
                    regex = escapeQuantifiers(regex);
                    try {
                        pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE);
                    } catch (PatternSyntaxException e1) {
                        LogUtil.e(e1);
                        String msg = e1.getMessage();
                        // When the retry also fails, the error message is toasted and the screen
                        // closes before any search starts.
                        if (msg != null) {
                            ToastUtil.show(this, e1.getMessage(), Toast.LENGTH_SHORT);
                            finish();
                            return;
                        }
                    }
                }
            } else {
                try {
                    pattern = Pattern.compile(regex);
                } catch (PatternSyntaxException e) {
                    LogUtil.e(e);
                    regex = escapeQuantifiers(regex);
                    try {
                        pattern = Pattern.compile(regex);
                    } catch (PatternSyntaxException e1) {
                        LogUtil.e(e1);
                        String msg = e1.getMessage();
                        if (msg != null) {
                            ToastUtil.show(this, e1.getMessage(), Toast.LENGTH_SHORT);
                            finish();
                            return;
                        }
                    }
                }
            }
            // The adapter gets the same pattern, so highlighting in the list follows the rules
            // used for matching.
            valueAdpt_code.setSearchParams(pattern, textColor, highlightColor, textSize);
            searchTask = new SearchTask();
            // The word passed here reaches runSearch, but the scan itself reads its settings from
            // searchParams.
            searchTask.startTask(new String[]{searchParams.searchWord});
        } else {
            finish();
        }
    }

    /**
     * Search worker. onPreExecute and the result and cancel callbacks touch the UI, while
     * doInBackground scans files. The counters and the private matches list are written during the
     * scan and read by updateProgress and onSearchFinished.
     */
    class SearchTask extends CommonTask2 {
        private ProgressDialog progressDialog;
        private int fileCount = 0;
        private int matchCount = 0;
        /**
         * Kept separate from results so the adapter's list is changed only when the search
         * finishes, not during the scan.
         */
        private ArrayList matches = new ArrayList();

        @Override
        protected Object doInBackground(Object[] params) {
            return doSearch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            // Old results are cleared before a new search so the list never mixes two runs.
            results.clear();
            valueAdpt_code.notifyDataSetChanged();

            progressDialog = ProgressDialogX.createProgressDialog(TextSearchOnLocalFileActivity.this);
            progressDialog.setTitle(R.string.searching);
            progressDialog.setMessage(searchParams.searchWord);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cancels the search, but a touch outside the dialog does not. Cancelling stops
            // the task, marks it as user-cancelled and releases the wake lock at once.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        stopTask();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } catch (OutOfMemoryError e) {
                        LogUtil.e(e);
                        DeviceUtil.SystemGc();
                    } finally {
                        mUserCancelled = true;
                    }

                    releaseWakeLock();
                }
            });
            progressDialog.show();

            acquireWakeLock();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            onSearchFinished(false);
        }

        /**
         * Sorts the matches with a SearchResult instance used as the Comparator. It returns true
         * in every case; after an OutOfMemoryError the matches gathered so far are still shown,
         * possibly unsorted.
         */
        protected Boolean doSearch(String... param) {
            try {
                runSearch(param[0]);
                Collections.sort(matches, new SearchResult());
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
            return true;
        }

        /**
         * Refreshes storage stats, then either scans the one target folder, if it exists, or each
         * storage root in turn. The thumbnail exclusion is set only when the target folder is
         * itself a storage root.
         */
        private boolean runSearch(String param) {
            StorageStats.refresh();
            if (!searchParams.allStorage) {
                // Skip the thumbnail cache of the storage that holds the target folder
                for (File dir : AppSettings.storageDirs) {
                    if (FileUtil.isEqualsFolder(dir, new File(searchParams.targetFolder))) {
                        File externalRoot = new File(dir, "DCIM/.thumbnails");
                        excludePath = externalRoot.getAbsolutePath();
                        break;
                    }
                }
                File target = new File(searchParams.targetFolder);
                if (target.exists())
                    searchDirectory(target);
            } else {
                for (File dir : AppSettings.storageDirs) {
                    searchDirectory(dir);
                }
            }
            return true;
        }

        // Stops the search once more than 1000 matches were found
        @Override
        protected boolean __isStop() {
            // The cap also stops searchFile's loop and picks the limit toast in onSearchFinished,
            // so at most 1001 matches are kept.
            return super.__isStop() || matchCount > 1000;
        }

        /**
         * Breadth-first walk using the LinkedList as a FIFO queue: folders are added at the tail
         * and polled from the head, so deep trees need no recursion. Every loop checks __isStop so
         * a cancel takes effect between folders and files.
         */
        private void searchDirectory(File dir) {
            if (__isStop() || dir == null)
                return;
            LinkedList deque = new LinkedList();
            deque.add(dir);
            while (!deque.isEmpty() && !__isStop()) {
                File dir1 = (File) deque.poll();
                if (dir1 != null) {
                    // The identity check means the starting folder itself is never excluded; only
                    // queued subfolders are tested against excludePath.
                    if (dir != dir1 && StringUtils.isNotNull(excludePath) && dir1.getAbsolutePath().contains(excludePath)) {
                        continue;
                    }
                    File[] files = null;
                    // The extension filter applies only when all-extensions is off and the list is
                    // non-empty. Folders always pass it so the walk can continue, and file names
                    // are lowercased, so ext "txt" matches "Notes.TXT".
                    if (!searchParams.allFileExt && searchParams.fileExts.size() != 0) {
                        files = dir1.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(File file) {
                                if (file.isFile()) {
                                    String filenameToLower = file.getName().toLowerCase();
                                    for (String ext : searchParams.fileExts) {
                                        if (filenameToLower.endsWith("." + ext)) {
                                            return true;
                                        }
                                    }
                                } else if (file.isDirectory()) {
                                    return true;
                                }
                                return false;
                            }
                        });
                    } else {
                        files = dir1.listFiles();
                    }
                    if (__isStop()) {
                        break;
                    }
                    // listFiles returns null for a folder that cannot be listed; such a folder is
                    // skipped.
                    if (files == null)
                        continue;
                    for (File file : files) {
                        if (__isStop()) {
                            break;
                        }
                        if (file.isDirectory()) {
                            // Without includeSubfolder, only the files directly inside each
                            // starting folder are read.
                            if (searchParams.includeSubfolder)
                                deque.add(file);
                        } else if (file.isFile()) {
                            searchFile(file);
                        }
                    }
                }
            }
        }

        /**
         * Reads one file line by line and records each matching line. Failures are logged and the
         * file skipped, so one unreadable file does not end the search.
         */
        void searchFile(File srcFile) {
            if (__isStop() || srcFile == null)
                return;
            BufferedReader r = null;
            InputStream is = null;
            Pattern pattern = TextSearchOnLocalFileActivity.this.pattern;
            try {
                is = new BufferedInputStream(new FileInputStream(srcFile), 65536);
                // With no charset given, the stream is marked, the charset detected, then reset.
                // The mark limit equals the 64 KB buffer, so the bytes used for detection are read
                // again as text.
                String charsetName = searchParams.charset;
                if (TextUtils.isEmpty(charsetName)) {
                    is.mark(65536);
                    charsetName = new CharsetUtils().getCharset(is, false);
                    is.reset();
                }

                try {
                    // A null detection result falls back to the platform default charset.
                    if (charsetName != null)
                        r = new BufferedReader(new InputStreamReader(is, charsetName), 8192);
                    else
                        r = new BufferedReader(new InputStreamReader(is), 8192);

                    // Counts files opened for reading, whether or not they match; the progress
                    // message shows it.
                    fileCount++;
                    String line = null;
                    int lnno = 0;
                    Matcher m = null;
                    while ((line = r.readLine()) != null && !__isStop()) {
                        ++lnno;
                        // One Matcher per file, reused for each line through reset instead of
                        // being built again.
                        if (m == null)
                            m = pattern.matcher(line);
                        else
                            m.reset(line);
                        // Only the first hit on a line counts: a line holding three hits gives one
                        // SearchResult and raises matchCount by one. lnno is 1-based.
                        if (m.find()) {
                            matchCount++;
                            matches.add(new SearchResult(srcFile, lnno, line));

                            long diffTime = System.currentTimeMillis() - lastProgressTime;
                            if (diffTime > progressIntervalMs) {
                                publishProgress();
                                lastProgressTime = System.currentTimeMillis();
                            }
                            // Stops reading this file at the 1001st match; __isStop then ends the
                            // whole walk.
                            if (matchCount > 1000) {
                                break;
                            }
                            if (__isStop())
                                break;
                        }
                    }

                    r.close();
                    r = null;
                    is.close();
                    is = null;
                    // Also published after each file so the file count keeps moving even when
                    // files contain no matches.
                    long diffTime = System.currentTimeMillis() - lastProgressTime;
                    if (diffTime > progressIntervalMs) {
                        publishProgress();
                        lastProgressTime = System.currentTimeMillis();
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                }

            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                // Closing the reader also closes the wrapped stream, so the stream is closed alone
                // only when no reader was built.
                try {
                    if (r != null)
                        r.close();
                    else if (is != null)
                        is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }

        /**
         * Runs on completion or cancellation. It releases the wake lock before the destroyed
         * check, so the lock is freed even when the screen is gone. The toast gives cancellation
         * first, then the 1000 cap, then normal completion; the collected matches then replace the
         * list and it scrolls to the top.
         */
        protected void onSearchFinished(Boolean result) {
            releaseWakeLock();
            try {
                if (ActivityUtil.isActivityDestroyed(TextSearchOnLocalFileActivity.this))
                    return;
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                if (mUserCancelled) {
                    ToastUtil.show(TextSearchOnLocalFileActivity.this, R.string.canceled, Toast.LENGTH_LONG);
                } else if (matchCount > 1000) {
                    String str = "Search Results limited to 1000";
                    ToastUtil.show(TextSearchOnLocalFileActivity.this, str, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.show(TextSearchOnLocalFileActivity.this, R.string.finished, Toast.LENGTH_LONG);
                }
                results.clear();
                results.addAll(matches);
                valueAdpt_code.notifyDataSetChanged();
                vscode.setSelection(0);
            } finally {
                // matches is cleared in every case, including the early return for a destroyed
                // activity.
                mUserCancelled = true;
                matches.clear();
            }
        }

        /**
         * Shows the search word, match count and file count; nothing is updated once the task is
         * stopping, so a late update does not overwrite the dialog.
         */
        protected void updateProgress(Void... vals) {
            super.onProgressUpdate(vals);
            if (__isStop()) {
                return;
            }
            this.progressDialog.setMessage(getString(R.string.search_progress, searchParams.searchWord, matchCount, fileCount));
        }
    }

}
