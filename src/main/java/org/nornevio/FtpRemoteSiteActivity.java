/*
 * Browses a remote FTP server from an Android list screen and turns taps, menus, toolbar buttons
 * and the back key into commands queued on an FtpTransferThread. That thread reports each finished
 * command to onCommandFinished. For listing commands it sorts the returned entries, swaps them
 * into displayedFiles on the UI thread, and updates the path bar and shortcut spinner. A file is
 * first downloaded into a local folder and then opened by a viewer chosen from its media flags.
 * Audio and video can instead be streamed through a local StreamingServer. A debounced FilterTask
 * marks names that match the filter box, and the Next control steps through them. The connection
 * and wake lock are set up in onCreate and torn down in onDestroy.
 */
package org.nornevio;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.ResultCallback2;

import ftp.command.BaseCommand;
import ftp.command.ChangeDirCommand;
import ftp.command.ChangeParentDirCommand;
import ftp.command.CreateFolderCommand;
import ftp.command.CurrentDirListCommand;
import ftp.command.DeleteFileArrayCommand;
import ftp.command.DownloadAndViewCommand;
import ftp.command.DownloadFileArrayCommand;
import ftp.command.LoginCommand;
import ftp.command.ReconnectFtpCommand;
import ftp.command.RenameCommand;
import ftp.command.SessionHolder;
import ftp.command.UploadFileArrayCommand;

import config.AppConstants;
import settings.AppSettings;

import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import ftp.FtpFile;

import org.nornevio.ui.ClientCallback;
import org.nornevio.ui.CommandListener;
import org.nornevio.ui.FtpActions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.browser.FolderListAdapter;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.ScrollKeepListActivity;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;

import mirenix.BoundedObjectPool;

import prefs.AppPrefs;
import prefs.StoragePaths;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import streaming.StreamingServer;

import app.notes.DelimitedSplitter;

import app.ftp.FtpTransferThread;

/**
 * Takes several roles at once: it receives log and failure messages from the transfer thread,
 * finished-command callbacks, cancellation of its wait dialog, clicks on the filter, popup and
 * shortcut buttons, and pull-to-refresh gestures.
 */
public class FtpRemoteSiteActivity extends ScrollKeepListActivity implements ClientCallback, CommandListener, DialogInterface.OnCancelListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private String logTag = "FtpClient";

    private View commandLayout;
    private ImageButton popupMenuButton;
    public FileThumbNail thumbNail;
    private BitmapDrawable checkIcon;
    /**
     * Set by connectToServer from onCreate and replaced on every reconnect, so handlers always
     * talk to the most recently started transfer thread.
     */
    FtpTransferThread ftpClient;
    /**
     * Changed only by toggleMultiSelect and exitMultiSelect. While it is true, a row tap toggles
     * that row's selection instead of opening it.
     */
    public boolean multiSelectMode;
    /**
     * Records whether the last select-all action selected every row. It decides whether the popup
     * shows the select-all or deselect-all label, and it is reset whenever the list is replaced or
     * multi-select ends.
     */
    private boolean allSelected;

    /**
     * Day/month/two-digit-year with 24-hour time; fillFileInfo uses it to build each row's info
     * text.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
    private ContextMenuDialog contextMenuDialog;

    /**
     * Created lazily by acquireWakeLock and kept until releaseWakeLock runs in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private String wakeLockTag = "zipper:FtpClient";
    public int sortMode;
    /** The row of the filter match the list last jumped to; the adapter marks its name. */
    public int selectedPosition = -1;
    /**
     * Drawable resource ids chosen in onCreate to match the light or dark theme. The "on" icon
     * shows while the filter bar is open and the "off" icon while it is closed.
     */
    private int filterOnIcon;
    private int filterOffIcon;
    private FilterTextWatcher filterWatcher;
    /**
     * The filter pass that is running or finished most recently. filterRunnable replaces it and
     * stopFilter stops it, both while holding the activity's lock.
     */
    private FilterTask filterTask;
    /**
     * Non-null only while a stream is being served. onResume uses its presence to decide whether
     * the FTP connection has to be re-established.
     */
    private StreamingServer streamServer;
    private EncodingCheckerTask encodingTask;

    private HorizontalScrollView bottomBarScroll;
    private FtpToolbarLayout toolbarLayout;

    /**
     * Working directory last shown in the path bar, written by selectPathInSpinner on the UI
     * thread. onRefresh re-enters it.
     */
    private String currentPath;
    private Toolbar toolbar;
    private Spinner shortCutSpinner;
    private ImageView shortCutButton;

    private ImageView filterButton;
    private EditText filterEdit;
    private ViewGroup filterLayout;
    private HorizontalScrollView pathScroll;
    private LinearLayout pathContainer;

    public LayoutInflater layoutInflater;
    FolderListAdapter folderAdapter;
    private View emptyView;
    private ShortCutAdapter shortCutAdapter;

    /**
     * Turns each edit of the filter box into a new filter pass, but only when the text really
     * differs from the last text handled.
     */
    private class FilterTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String filterText = s.toString();
            // Calls such as setText with unchanged content still fire this callback. Without the
            // comparison, each of those calls would cancel and restart the filter pass.
            if (filterText.equals(FtpRemoteSiteActivity.this.filterText)) {
                return;
            }
            FtpRemoteSiteActivity.this.filterText = filterText;
            startFilter(filterText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * One filtering pass over the adapter's current items. It sets FtpFile.highlighted on each item
     * and collects the matching positions in ascending order, so the filter bar can step through
     * them.
     */
    private class FilterTask extends CommonTask<Void, Void, Void> {
        /**
         * Set once by stopTask. After that, the background loop and onPostExecute leave the
         * adapter untouched.
         */
        private boolean stopped = false;
        /**
         * A TreeSet keeps row positions in ascending order, so first() is the topmost match and
         * iteration walks down the list.
         */
        private SortedSet<Integer> matches = new TreeSet<>();
        private int matchIndex = -1; // selected index
        private String keyword;

        public FilterTask(String keyword) {
            // Lowercased once here. Every compare mode in matchesFilter ignores case anyway, so
            // the lowercasing does not change which rows match.
            this.keyword = keyword.toLowerCase();
        }

        /**
         * Checked before the loop, on every row and again after it. A newer pass or a destroyed
         * screen therefore stops this one from writing highlight flags or scrolling.
         */
        private boolean shouldStop() {
            return stopped || isCancelled() || ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this);
        }

        /**
         * Marks the row first so the adapter redraws it, then jumps to it 100 ms later. The
         * deferred step checks again that the activity still exists, because it may be gone by
         * then.
         */
        private void scrollToPosition(final int position) {
            selectedPosition = position;
            folderAdapter.notifyDataSetChanged();
            listView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this)) {
                        return;
                    }
                    if (listView != null) {
                        listView.setSelection(position);
                    }
                }
            }, 100);
        }

        /**
         * The mode comes from the shared setting that initViews sets to 1 (contains). Any value
         * other than 0, 1 or 2 falls through to false, so no row would match.
         */
        private boolean matchesFilter(String fileName, String candidate) {
            String lowerFileName = fileName;

            // 0: starts with, 1: contains, 2: ends with
            switch (AppSettings.getInstance().filterCompareMode) {
                case 0:
                    return StringUtils.startsWith(lowerFileName, candidate, true);
                case 1:
                    return StringUtils.containsIgnoreCase(lowerFileName, candidate);
                case 2:
                    return StringUtils.endsWith(lowerFileName, candidate, true);
            }

            return false;
        }

        /**
         * Moves to the next higher match and wraps to the lowest one. Example: with matches {3, 7,
         * 12}, a current index of 7 moves to 12, and 12 wraps back to 3. An index not in the set,
         * such as the initial -1, starts at 3.
         */
        public void selectNextMatch() {
            if (matches.size() > 0) {
                try {
                    if (matches.contains(matchIndex)) {
                        Iterator<Integer> it = matches.iterator();
                        boolean found = false;
                        while (it.hasNext()) {
                            if (it.next() == matchIndex) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            if (it.hasNext()) {
                                matchIndex = it.next();
                            } else {
                                matchIndex = matches.first();
                            }
                        } else {
                            scrollToPosition(matchIndex);
                            return;
                        }
                    } else {
                        matchIndex = matches.first();
                    }
                    scrollToPosition(matchIndex);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Can be called any number of times; only the first call cancels. Clearing matches makes
         * selectNextMatch do nothing on a stopped pass.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(true);
                matches.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop()) {
                return null;
            }

            try {
                if (StringUtils.isNotNull(keyword)) {
                    for (int index = 0; index < folderAdapter.getCount(); index++) {
                        FtpFile file = (FtpFile) folderAdapter.getItem(index);
                        if (shouldStop()) { return null; }
                        if (matchesFilter(file.getName(), keyword)) {
                            file.highlighted = true;
                            matches.add(index);
                        } else {
                            file.highlighted = false;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (shouldStop()) {
                return;
            }

            boolean emptyKeyword = TextUtils.isEmpty(keyword);

            try {
                // The selected row is cleared on every pass, so a word matching nothing leaves no
                // mark. With an empty keyword no matches exist, so clearing every flag here removes
                // the marks when the filter is emptied or closed.
                selectedPosition = -1;
                if (emptyKeyword) {
                    // reset match flags
                    for (int index = 0; index < folderAdapter.getCount(); index++) {
                        ((FtpFile) folderAdapter.getItem(index)).highlighted = false;
                    }
                }

                // Uses the same lock as startFilter, stopFilter and filterRunnable, so this redraw
                // and jump cannot interleave with a filter restart.
                synchronized (FtpRemoteSiteActivity.this) {
                    try {
                        folderAdapter.notifyDataSetChanged();

                        // scroll for the position of the first matched item.
                        if (matches.size() > 0) {
                            matchIndex = matches.first();
                            scrollToPosition(matchIndex);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

    }

    /**
     * Debounces typing. Each call removes the pending start and stops the current pass, then
     * schedules a new start 100 ms later. Example: typing "a" then "b" within 100 ms cancels the
     * "a" start, so only one pass runs, for "ab".
     */
    private synchronized void startFilter(String filterText) {
        stopFilter();
        filterKeyword = filterText;
        filterEdit.postDelayed(filterRunnable, 100);
        filtering.set(true);
    }

    /**
     * Reads filterKeyword when it fires, not when it was posted, so the pass always uses the
     * latest text handed to startFilter.
     */
    private Runnable filterRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (FtpRemoteSiteActivity.this) {
                filterTask = new FilterTask(filterKeyword);
                filterTask.startTask((Void) null);
            }
        }
    };

    /**
     * Removing the posted runnable matters as much as stopping the task; otherwise a pass already
     * scheduled could still start after the stop.
     */
    private synchronized void stopFilter() {
        filterEdit.removeCallbacks(filterRunnable);

        if (filterTask != null) {
            filterTask.stopTask();
            filterTask = null;
        }
        filtering.set(false);
    }

    /**
     * Syncs the path bar and shortcut spinner with the server's working directory. A folder with
     * no shortcut yet is appended as a new folder entry. Empty or null paths are ignored.
     */
    private void selectPathInSpinner(String path) {
        if (StringUtils.isNotNull(path)) {
            final String selectedPath = path;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    currentPath = selectedPath;
                    String currentPath = selectedPath;
                    // Drops one trailing separator but keeps a lone root. Example: "/pub/docs/"
                    // becomes "/pub/docs", while "/" stays "/".
                    if (currentPath.length() > 1 && currentPath.charAt(currentPath.length() - 1) == File.separatorChar) {
                        currentPath = currentPath.substring(0, currentPath.length() - 1);
                    }

                    try {
                        updateAddressBarPath(currentPath);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                    int selected = -1;
                    for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                        ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                        if (FileUtil.isEqualsFile(currentPath, item.path)) {
                            selected = i;
                            break;
                        }
                    }
                    // The tag is set to the index before setSelection. The spinner listener
                    // ignores a selection equal to its tag, so this programmatic change does not
                    // enqueue another directory change.
                    if (selected >= 0) {
                        shortCutSpinner.setTag(selected);
                        shortCutSpinner.setSelection(selected);
                    } else {
                        // Caps the shortcut list. When the last entry is a plain folder and there
                        // are at least 5 entries, the first plain-folder entry is removed before
                        // the new one is added. System entries such as Root are never removed
                        // here.
                        ShortCutItem lastItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                        if (lastItem.type == ShortCutItem.ShortCutType.NORMAL_FOLDER && shortCutAdapter.getCount() >= 5) {
                            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                                if (item != null && item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
                                    shortCutAdapter.removeItem(i);
                                    break;
                                }
                            }
                        }

                        // Takes the last path segment, scanning from the second-to-last character.
                        // Example: "/pub/docs" finds the separator before "docs" and names the
                        // entry "docs". Paths of 2 characters or fewer, such as "/a", keep the
                        // whole path as the name.
                        String name = "";
                        if (currentPath.length() > 2) {
                            for (int i = (currentPath.length() - 2); i >= 0; i--) {
                                if (currentPath.charAt(i) == File.separatorChar) {
                                    name = currentPath.substring(i + 1);
                                    break;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = currentPath;
                        }

                        int iconColorMode = (lightTheme ? 2 : 0);
                        ShortCutItem item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER,
                                name, currentPath, DialogHelper2.getFolderIcon(iconColorMode), null);
                        shortCutAdapter.addItem(item);
                        shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                        shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * Opens a file with a viewer type the user picked instead of the one guessed from its
     * extension. A directory is navigated into the same way a tap would do it. Ids other than
     * 64–67 return before anything is shown.
     */
    private void openAsType(int selView, FtpFile ftpFile) {
        saveScrollState();
        int flags = 0;

        // Image : 16
        // Audio : 48
        // Video : 64
        // Text : 96
        // SWF : 32
        // HTML : 36
        switch (selView) {
            // Menu ids 64–67 map to the viewer flags listed above. Image maps to 17, not 16;
            // openFile still routes it to the image viewer because it only tests the high nibble
            // (17 & 0xf0 == 16).
            case 64:
                // text
                flags = 96;
                break;
            case 65:
                // image
                flags = 17;
                break;
            case 66:
                // audio
                flags = 48;
                break;
            case 67:
                // video
                flags = 64;
                break;
            default:
                return;
        }


        if (ftpFile != null) {
            showWaitDialog(getString(R.string.msg_wait_a_moment));

            emptyView.setVisibility(View.GONE);
            try {
                if (ftpFile.isDirectory() == false) {
                    File dlDir = getDownloadDir();
                    String ftpPath = ftpFile.getName();
                    // The remote name is joined onto the download folder. isInsideDir rejects
                    // names that canonicalise outside it, for example ones containing "..", and
                    // the wait dialog is closed again.
                    if (!isInsideDir(dlDir, new File(dlDir.getAbsolutePath() + File.separator + ftpPath))) {
                        dismissWaitDialog();
                        return;
                    }
                    ftpClient.enqueue(new DownloadAndViewCommand(ftpPath, dlDir.getAbsolutePath(), ftpFile.extension, flags, ftpFile.getSize()));
                } else {
                    String path = "";

                    String name = ftpFile.getName();
                    // "." asks the server to re-list the current directory; ".." moves up unless
                    // the working directory is already "/", in which case nothing is enqueued
                    // here.
                    if (name.equals(".")) {
                        ftpClient.enqueue(new ChangeDirCommand("."));
                        saveScrollState();
                        return;
                    } else if (name.equals("..")) {
                        if (ftpClient.getWorkingDir().equals("/") == false) {
                            ftpClient.enqueue(new ChangeParentDirCommand());
                            popScrollState();
                            return;
                        }
                    } else {
                        // The full remote path is the parent plus a "/" separator plus the name.
                        // An entry with no parent gives an empty path, and no command is sent.
                        String parentPath = ftpFile.getParent();
                        if (parentPath != null && parentPath.length() > 0) {
                            if (parentPath.endsWith("/") == false)
                                parentPath += "/";
                            path = parentPath + ftpFile.getName();
                        }
                        if (path.length() > 0) {
                            ftpClient.enqueue(new ChangeDirCommand(path));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Enters multi-select first when needed, by simulating a press of toolbar button 12. That
     * press runs the same toggle handler as a real tap, so it only takes effect while connected.
     * Each call then flips between selecting all rows and clearing them.
     */
    private void toggleSelectAll() {
        if (multiSelectMode == false) {
            // call toggle action
            toolbarLayout.clickButton(12);
        }

        if (folderAdapter != null) {
            if (allSelected == false) {
                folderAdapter.selectAll();
            } else {
                folderAdapter.clearSelection();
            }

            folderAdapter.notifyDataSetChanged();
        }

        allSelected = !allSelected;
    }

    /**
     * Enters multi-select like toggleSelectAll, then inverts the adapter's current selection and
     * redraws.
     */
    private void selectFilesOnly() {
        if (multiSelectMode == false) {
            // call toggle action
            toolbarLayout.clickButton(12);
        }

        if (folderAdapter != null) {
            folderAdapter.invertSelection();

            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Enters multi-select when needed and lets the adapter select the folder rows.
     */
    private void selectFoldersOnly() {
        if (multiSelectMode == false) {
            // call toggle action
            toolbarLayout.clickButton(12);
        }

        // select only folders
        if (folderAdapter != null) {
            folderAdapter.selectFolders();

            folderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the condition dialog's mode and its starts-with, contains and ends-with strings to
     * the adapter, which does the matching.
     */
    private void selectByCondition(String selOpt, String startsWith, String contains, String endsWith) {
        if (multiSelectMode == false) {
            // call toggle action
            toolbarLayout.clickButton(12);
        }

        if (folderAdapter != null) {
            folderAdapter.selectByFilter(selOpt, startsWith, contains, endsWith);

            folderAdapter.notifyDataSetChanged();
        }
    }

    private void setCommandLayoutVisible(boolean bVisible) {
        if (bVisible) {
            commandLayout.setVisibility(View.VISIBLE);
        } else {
            commandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one wait dialog. A call while one is already up keeps the first message. The
     * back key cancels it, which goes to onCancel. Must run on the UI thread; showWaitDialogOnUi
     * is the variant for other threads.
     */
    private void showWaitDialog(String message) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogX.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            progressDialog.show();
        }
    }

    /**
     * Non-null exactly while a wait dialog is up. dismissWaitDialog sets it back to null, and
     * onCancel ignores cancels that arrive when it is null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Chooses a full or partial wake lock in acquireWakeLock. Defaults to true and can be
     * overridden by the "fullawake" intent extra.
     */
    private boolean fullAwake = true;
    /**
     * A download waiting for the user to pick a local folder. onActivityResult resumes it after a
     * pick or drops it on cancel.
     */
    FtpFile pendingFile = null;

    /**
     * Posts the dialog to the UI thread and then calls notifyWaitDone even when creating the
     * dialog threw. The waitForLogin caller is therefore always released, at the latest after its
     * 2 second timeout.
     */
    private void showWaitDialogOnUi(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialogX.createProgressDialog(FtpRemoteSiteActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(message);
                        progressDialog.setCancelable(true);
                        progressDialog.setOnCancelListener(FtpRemoteSiteActivity.this);
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                notifyWaitDone();
            }
        });
    }

    /**
     * Dismiss failures are only logged. The field is cleared either way, so the next
     * showWaitDialog can create a fresh dialog.
     */
    private void dismissWaitDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            progressDialog = null;
        }
    }

    /**
     * True only while waitForLogin is blocked. If the UI runnable finishes before the flag is set,
     * no notify is sent and the wait simply runs to its timeout.
     */
    private AtomicBoolean waitingFlag = new AtomicBoolean(false);
    private boolean lightTheme = false;

    /**
     * Stops any previous transfer thread before creating a new one. This activity is registered
     * both for log and failure messages and for command results. The wait dialog is closed when
     * the login command finishes.
     */
    private void connectToServer() {
        LogUtil.d(logTag, "connect to server");
        showWaitDialog(getString(R.string.msg_wait_a_moment));

        if (ftpClient != null) {
            ftpClient.stop();
        }

        ftpClient = new FtpTransferThread(this);
        ftpClient.addListener(this);
        ftpClient.addCommandListener(this);

        ftpClient.startSession(SessionHolder.getInstance().settings);
    }

    // wakes up waitForLogin()
    public synchronized void notifyWaitDone() {
        if (waitingFlag.get()) {
            notify();
        }
    }

    @Override
    public void onLogMessage(String message) {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return;
        }

        logBuffer.push(message);
    }

    @Override
    public void onFailed(final String failedMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtil.show(FtpRemoteSiteActivity.this, failedMessage, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * filterText is the last box text the watcher handled. filterKeyword is the text the next
     * scheduled pass will use, read by filterRunnable.
     */
    private String filterText = "";
    private String filterKeyword = "";
    /**
     * Set by startFilter and cleared by stopFilter.
     */
    private AtomicBoolean filtering = new AtomicBoolean(false);
    public int viewMode = AppConstants.VIEW_MODE_NORMAL;
    public AtomicBoolean busy = new AtomicBoolean(false);

    /**
     * Fills the display fields used by a row. type 1 (non-directories, set in sortFiles) gets
     * size, extension and media type; any other type gets a child count.
     */
    public void fillFileInfo(FtpFile currentFile, int viewMode) {
        // Marks the entry so that its display fields count as filled. The display name defaults to
        // the raw name and is shortened below only in view mode 1.
        currentFile.infoFilled = true;
        currentFile.displayName = currentFile.getName();

        String fileDate = "";
        if (currentFile.getDate() != null)
            fileDate = dateFormat.format(currentFile.getDate());

        int mediaType = 0;
        if (currentFile.type == 1) {
            currentFile.infoText = fileDate;
            currentFile.sizeText = Formatter.formatFileSize(this, currentFile.getSize());

            String name = currentFile.getName();
            String fileExt = name.toLowerCase();

            String extName = "";
            // The extension is whatever follows the last dot, and only when something follows it.
            // Example: "Photo.JPG" gives "jpg"; "archive." and "README" give "" and media type 0.
            int lastDotPos = fileExt.lastIndexOf('.');
            if (lastDotPos >= 0 && lastDotPos < fileExt.length() - 1) {
                extName = fileExt.substring(lastDotPos + 1);
                mediaType = FileUtil.getMediaTypeFromExtension(extName, fileExt);
            }
            currentFile.extension = extName;
            currentFile.mediaType = mediaType;

            // Shortens long names only in view mode 1 with a positive limit. Example: with a limit
            // of 10, "verylongfilename.txt" (20 characters) is shown as "verylongfi...".
            if (viewMode == 1 && AppSettings.getInstance().fileNameDisplayMaxLen > 0) {
                if (fileExt.length() > AppSettings.getInstance().fileNameDisplayMaxLen) {
                    currentFile.displayName = currentFile.getName().substring(0, AppSettings.getInstance().fileNameDisplayMaxLen) + "...";
                }
            }
        } else {
            currentFile.infoText = fileDate;

            // For folders, counts the entries returned by listFiles. On an exception the count is
            // set to 0; a null result leaves the previous count.
            try {
                FtpFile[] subFiles = currentFile.listFiles();
                if (subFiles != null) {
                    currentFile.childCount = subFiles.length;
                }
            } catch (Exception e) {
                currentFile.childCount = 0;
                LogUtil.e(e);
            }
        }
    }

    /**
     * Asks whether to stream or to download first. Streaming replaces any running stream server,
     * serves the file over the current FTP client connection, and after 500 ms hands a URL to an
     * external player. Downloading queues the same command a normal tap would.
     */
    private void playStreamed(final FtpFile ftpFile, final String ftpPath, final File dlDir) {
        DialogHelper2.showCancelableDialog(this,
                ftpFile.getName(), getString(R.string.msg_do_you_execute_streaming_play),
                getString(R.string.streaming), new Runnable() {

                    @Override
                    public void run() {
                        if (ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this)) {
                            return;
                        }

                        stopStreamServer();

                        // streaming play
                        try {
                            streamServer = new StreamingServer();
                            (new Thread() {

                                @Override
                                public void run() {
                                    // streaming
                                    streamServer.start(ftpClient.getClient(), ftpFile, null);

                                    // view
                                    listView.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (ActivityUtil.isAlive(FtpRemoteSiteActivity.this)) {
                                                try {
                                                    // Media groups 0x40 and 0x30 get the video and audio
                                                    // MIME wildcards respectively; any other group
                                                    // starts no viewer. The URL is the server's base URL
                                                    // plus the encoded file name.
                                                    if ((ftpFile.mediaType & 0xf0) == 0x40) {
                                                        Intent viewer = new Intent(Intent.ACTION_VIEW);
                                                        viewer.setDataAndType(Uri.parse(streamServer.getBaseUrl()
                                                                + Urix.fromFile(new File(ftpFile.getName()), viewer).getEncodedPath()), "video/*");
                                                        viewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(viewer);
                                                    } else if ((ftpFile.mediaType & 0xf0) == 0x30) {
                                                        Intent viewer = new Intent(Intent.ACTION_VIEW);
                                                        viewer.setDataAndType(Uri.parse(streamServer.getBaseUrl()
                                                                + Urix.fromFile(new File(ftpFile.getName()), viewer).getEncodedPath()), "audio/*");
                                                        viewer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(viewer);
                                                    }
                                                } catch (ActivityNotFoundException e) {
                                                    LogUtil.e(e);
                                                }
                                            }
                                        }
                                    }, 500);
                                }
                            }).start();
                        } catch (Exception e) {
                            if (StringUtils.isNotNull(e.getMessage())) {
                                ToastUtil.show(FtpRemoteSiteActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                            }
                        }
                    }
                }, getString(R.string.download_and_play), new Runnable() {

                    @Override
                    public void run() {
                        if (ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this)) {
                            return;
                        }

                        // download
                        ftpClient.enqueue(new DownloadAndViewCommand(ftpPath, dlDir.getAbsolutePath(),
                                ftpFile.extension, ftpFile.mediaType, ftpFile.getSize()));
                    }
                }, true);
    }

    /**
     * Request code for a local folder picker. onActivityResult stores the chosen folder and
     * continues the pending download.
     */
    private final int REQUEST_SELECT_FOLDER = 1;

    /**
     * Preference keys under which the chosen local folders are stored; onActivityResult writes the
     * download folder under downloadDirKey.
     */
    final String downloadDirKey = "FtpClient_DownloadDir";
    final String uploadDirKey = "FtpClient_UploadDir";
    // at most this many names are listed in a confirm dialog; the rest show as "...more..."
    final int maxPreviewCount = 5;

    /**
     * Called with a command's results from the command callback. It sorts on the calling thread
     * into sortedFiles and then swaps them into displayedFiles on the UI thread. Afterwards
     * multi-select and the filter are reset, because their positions belonged to the old list.
     */
    public void showFileList(Vector files) {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return;
        }

        clearFileList();

        allSelected = false;

        sortedFiles.clear();

        // sortFiles appends to sortedFiles and empties the vector it is given, so the command's
        // own result list is empty afterwards.
        sortFiles(files);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this)) {
                    return;
                }

                // The old selection is not cleared here; replacing the list discards those rows
                // anyway.
                if (multiSelectMode) {
                    exitMultiSelect(false);
                }

                toolbarLayout.setCheckButton(12, false);

                // The filter's matches and marked row belong to the list being replaced.
                selectedPosition = -1;
                // Stops any running or pending pass, since its stored positions index the old
                // list.
                stopFilter();

                displayedFiles.clear();
                displayedFiles.addAll(sortedFiles);
                folderAdapter.notifyDataSetChanged();
                folderAdapter.setRefreshPending(true);

                sortedFiles.clear();

                // Pull-to-refresh is disabled in initViews and enabled by the first listing that
                // arrives, so there is no refresh gesture before a connection exists.
                if (!refreshLayout.isEnabled()) {
                    refreshLayout.setEnabled(true);
                }

                if (displayedFiles.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }

                // Restoring the scroll position is posted so that it runs after the list has laid
                // out the new rows.
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (ActivityUtil.isAlive(FtpRemoteSiteActivity.this)) {
                            restoreScrollState(false);
                        }
                    }
                });

            }
        });
    }

    /**
     * Detects the file's character set and opens the code viewer with it. Nothing opens when
     * detection gives an empty result or the screen is gone. The task is kept so that
     * disconnectServer can stop it.
     */
    void checkEncodingAndView(final File f) {
        encodingTask = new EncodingCheckerTask(this, f, new ResultCallback2() {

            @Override
            public void run(Object result) {
                String charsetName = (String) result;
                if (ActivityUtil.isAlive(FtpRemoteSiteActivity.this) && StringUtils.isNotNull(charsetName)) {
                    Util.startCodeViewer(FtpRemoteSiteActivity.this, f, charsetName, true);
                }
            }
        });
        encodingTask.startCheck();
    }


    /**
     * Ids for the single-file menu, all sharing high nibble 0x10. The context-menu listener tests
     * that nibble to route a choice to the single-file branch.
     */
    private final int MENU_DOWNLOAD = 0x10;
    private final int MENU_RENAME = 0x11;
    private final int MENU_DELETE = 0x12;
    private final int MENU_OPEN_AS = 0x13;
    private final int MENU_RESERVED = 0x14;
    private final int MENU_MULTI_SELECT = 0x15;
    public final int DEFAULT_LIST_LIMIT = 200;

    private ResultCallback2 contextMenuListener;

    /**
     * Last values entered in the condition dialog, passed back in when it opens again so the
     * user's previous choice is pre-filled.
     */
    private String selectionType = "all";
    private String selectionInvert = "false";
    private String selectionArg1 = "";
    private String selectionArg2 = "";
    private String selectionArg3 = "";

    /**
     * Dismisses any menu still showing and builds a fresh dialog on every call. The result
     * listener is created once and reused. It routes a choice by its high nibble: 0x10 for
     * single-file items, 0x30 for the multi-select popup (51 delete, 52 select all, 55 by
     * condition) and 0x40 for open-as types.
     */
    private void prepareContextMenu() {
        if (contextMenuDialog != null) {
            try {
                contextMenuDialog.reset();
                contextMenuDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (contextMenuListener == null) {
            contextMenuListener = new ResultCallback2() {

                @Override
                public void run(Object sel) {
                    // A dismissal without a choice only resets the dialog.
                    if (sel == null) {
                        contextMenuDialog.reset();
                        return;
                    }
                    Integer selView = (Integer) sel;
                    try {
                        FtpFile ftpFile = (FtpFile) contextMenuDialog.getTag();
                        // Every choice is ignored while disconnected; the dialog is still reset
                        // below.
                        if (ftpClient.isConnected()) {
                            if ((selView & 0xf0) == 0x10) {
                                // single file menu
                                if (selView == MENU_DOWNLOAD) {
                                    FtpActions.downloadFiles(FtpRemoteSiteActivity.this, ftpFile);
                                } else if (selView == MENU_RENAME) {
                                    renameFile(ftpFile);
                                } else if (selView == MENU_DELETE) {
                                    FtpActions.deleteFiles(FtpRemoteSiteActivity.this, ftpFile);
                                } else if (selView == MENU_OPEN_AS) {
                                    // Returns before the reset because showFileTypeMenu has
                                    // already replaced contextMenuDialog with the new menu that is
                                    // now showing.
                                    showFileTypeMenu(ftpFile);
                                    return;
                                } else if (selView == MENU_MULTI_SELECT) {
                                    toolbarLayout.clickButton(12);
                                }
                            } else if ((selView & 0xf0) == 0x30) {
                                // multi-select menu
                                if (51 == selView) {
                                    FtpActions.deleteFiles(FtpRemoteSiteActivity.this, null);
                                } else if (52 == selView) {
                                    toggleSelectAll();
                                } else if (55 == selView) {
                                    showSelectConditionDialog();
                                }
                            } else if ((selView & 0xf0) == 0x40) {
                                // open as
                                openAsType(selView, ftpFile);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    contextMenuDialog.reset();
                }
            };
        }

        contextMenuDialog = new ContextMenuDialog(this, null, contextMenuListener);
        // Window.requestFeature has to run before the dialog's content is set, so it comes right
        // after construction and well before show.
        contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

    }

    /**
     * Does nothing while disconnected. Names rejected by Util.isValidFileName are silently
     * dropped. On success the rename command's result refreshes the list and closes the wait
     * dialog.
     */
    private void renameFile(final FtpFile ftpFile) {
        if (ftpClient.isConnected()) {
            DialogHelper2.showInputDialog(this, getString(R.string.title_rename), getString(R.string.msg_enter_new_name), ftpFile.getName(),
                    String.format(getString(R.string.msg_warning_new_name), "/:*?<>|"), new ResultCallback2() {

                        @Override
                        public void run(final Object ret) {
                            try {
                                String newName = (String) ret;
                                if (Util.isValidFileName(newName)) {
                                    showWaitDialog(getString(R.string.msg_wait_a_moment));
                                    ftpClient.enqueue(new RenameCommand(ftpFile.getName(), newName));
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    });
        }
    }

    /**
     * A single release is enough, because the lock is not reference counted.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Reuses the lock if it already exists. Since it is not reference counted, repeated acquires
     * need only one release. Acquired without a timeout, so it is held until onDestroy.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (fullAwake) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Must run before initShortCuts and connectToServer, which use the spinner, the list and the
     * toolbar found here.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.image_resize_menu);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.startpage_ftpclient);
        initActionBar();

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);

        listView = (ListView) findViewById(R.id.list);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        refreshLayout.setOnRefreshListener(this);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The pull distance is 100 density-independent pixels. Example: at density 2.0 the user
        // must pull 200 px to refresh.
        refreshLayout.setDistanceToTriggerSync((int) (dm.density * 100f));

        refreshLayout.setEnabled(false);
        folderAdapter = new FolderListAdapter(this);
        listView.setAdapter(folderAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while disconnected. In multi-select a tap toggles the row.
                // Otherwise a file is opened from a local copy, streamed, or downloaded, and a
                // folder is entered.
                if (ftpClient.isConnected() == false)
                    return;

                FtpFile ftpFile = (FtpFile) folderAdapter.getItem(position);
                if (ftpFile == null) {
                    return;
                }

                // Leaves multi-select first when "." or ".." is tapped, so these rows always
                // navigate instead of being selected.
                if (ftpFile.isDirectory() && (ftpFile.getName().equals(".") || ftpFile.getName().equals(".."))) {
                    if (multiSelectMode) {
                        exitMultiSelect(false);
                    }
                }

                if (multiSelectMode) {
                    if (ftpFile.isFile() || ftpFile.isDirectory()) {
                        ftpFile.selected = !(ftpFile.selected);
                        folderAdapter.notifyDataSetChanged();
                    }
                    return;
                }

                showWaitDialog(getString(R.string.msg_wait_a_moment));
                emptyView.setVisibility(View.GONE);
                try {
                    // The wait dialog shown just above is closed again for files, because the file
                    // path may show the streaming choice dialog instead.
                    if (ftpFile.isDirectory() == false) {
                        dismissWaitDialog();
                        File dlDir = getDownloadDir();

                        String name = ftpFile.getName();
                        File dstFile = new File(dlDir.getAbsolutePath() + File.separator + name);
                        if (!isInsideDir(dlDir, dstFile)) {
                            return;
                        }
                        // A local copy with exactly the remote size is reused without downloading.
                        // Any size difference means a fresh download.
                        if (dstFile.exists() && dstFile.isFile() && (dstFile.length() == ftpFile.getSize())) {
                            openFile(dstFile, ftpFile.extension, ftpFile.mediaType);
                        } else {
                            // Media groups 0x30 and 0x40 offer streaming; every other file is
                            // downloaded and then opened.
                            if ((ftpFile.mediaType & 0xf0) == 0x30 || (ftpFile.mediaType & 0xf0) == 0x40) {
                                // play streamed
                                playStreamed(ftpFile, name, dlDir);
                            } else {
                                ftpClient.enqueue(new DownloadAndViewCommand(name, dlDir.getAbsolutePath(),
                                        ftpFile.extension, ftpFile.mediaType, ftpFile.getSize()));
                            }
                        }
                    } else {
                        String path = "";

                        String name = ftpFile.getName();
                        if (name.equals(".")) {
                            ftpClient.enqueue(new ChangeDirCommand("."));
                            saveScrollState();
                            return;
                        } else if (name.equals("..")) {
                            if (ftpClient.getWorkingDir().equals("/") == false) {
                                ftpClient.enqueue(new ChangeParentDirCommand());
                                popScrollState();
                                return;
                            }
                        } else {
                            // Saves the scroll position of the folder being left. The ".."
                            // branches and onBackPressed pop this stack on the way back up.
                            pushScrollState(position);
                            resetScrollState();

                            String parentPath = ftpFile.getParent();
                            if (StringUtils.isNotNull(parentPath)) {
                                if (parentPath.endsWith("/") == false)
                                    parentPath += "/";
                                path = parentPath + ftpFile.getName();
                            }

                            if (path.length() > 0) {
                                ftpClient.enqueue(new ChangeDirCommand(path));
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Always reports the long press as handled, even while disconnected, so it never
                // also counts as a normal tap.
                if (ftpClient.isConnected() == false)
                    return true;

                FtpFile ftpFile = (FtpFile) folderAdapter.getItem(position);
                if (ftpFile != null) {
                    try {
                        showFileItemMenu(ftpFile);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                return true;
            }
        });

        bottomBarScroll = (HorizontalScrollView) findViewById(R.id.bottomBar);
        toolbarLayout = (FtpToolbarLayout) findViewById(R.id.toolbarLayout);

        commandLayout = findViewById(R.id.commandLayout);
        // Holds the multi-select commands and stays hidden until toggleMultiSelect shows it.
        commandLayout.setVisibility(View.GONE);
        popupMenuButton = (ImageButton) findViewById(R.id.popupMenuBtn);
        popupMenuButton.setOnClickListener(this);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        filterButton = (ImageView) findViewById(R.id.filterIv);
        filterLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        pathScroll = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
        emptyView = findViewById(R.id.emptyView);
        filterButton.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);


        // The filter box starts hidden. Its watcher is attached only when the filter button opens
        // the box, in onClick.
        filterEdit.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterWatcher = new FilterTextWatcher();
        // filter by "contains"
        AppSettings.getInstance().filterCompareMode = 1;

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        thumbNail = FileThumbNail.create(this);
        checkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.tab_check2_icon);

        setupToolbarListener();
    }

    /**
     * Hides the command bar and resets the select-all state. The adapter's selection is cleared
     * only when resetUi is true; callers pass false when the list is about to be replaced.
     */
    private void exitMultiSelect(boolean resetUi) {
        if (commandLayout.getVisibility() == View.VISIBLE) {
            setCommandLayoutVisible(false);
        }
        ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
        if (resetUi) {
            if (folderAdapter != null) {
                folderAdapter.clearSelection();
                folderAdapter.notifyDataSetChanged();
            }
        }
        allSelected = false;
        multiSelectMode = false;
    }

    /**
     * Posted to the UI thread so that it can be called from the command callback. It runs before
     * the UI runnable that showFileList posts afterwards.
     */
    private synchronized void clearFileList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayedFiles.clear();
                folderAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns true only if a server was actually stopped; onResume relies on that to reconnect
     * after a stream.
     */
    private boolean stopStreamServer() {
        try {
            if (streamServer != null) {
                streamServer.stop();
                streamServer = null;
                return true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Starts the spinner with a single Root entry. Folders the user visits are appended later by
     * selectPathInSpinner.
     */
    private void initShortCuts() {
        //dropdown
        int iconColorMode = (lightTheme ? 2 : 0);

        shortCutAdapter = new ShortCutAdapter(this, 3, true);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortCutItem> shortCuts = new ArrayList<ShortCutItem>();
        // root directory
        File root = new File("/");
        shortCuts.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT,
                "Root", root.getAbsolutePath(), DialogHelper2.getRootIcon(iconColorMode)));

        // initialize shortcut
        shortCutAdapter.setItems(shortCuts);
        if (shortCuts.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        shortCuts.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object tagObj = shortCutSpinner.getTag();

                // Acts only when the tag is an Integer that differs from the chosen position. The
                // initial setSelection without a tag, and selections made by selectPathInSpinner,
                // therefore do not navigate.
                if (!(tagObj != null && tagObj instanceof Integer && ((Integer) tagObj).intValue() != position)) {
                    return;
                }

                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item != null && (item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER || item.type == ShortCutItem.ShortCutType.SYSTEM_ROOT)) {
                    ftpClient.enqueue(new ChangeDirCommand(item.path));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Local folder that downloaded files are written into and opened from.
     */
    private File getDownloadDir() {
        // obtain download path
        return new File(StoragePaths.tempDeleteDir);
    }

    /**
     * Compares canonical paths, with a separator appended to the base. Example: for base "/dl",
     * the name "../x" resolves to "/x" and fails; a sibling such as "/dl2/f" also fails because
     * "/dl2/f" does not start with "/dl/". An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Must run before initViews, because the list and toolbar code use the scroll stack and the
     * sort mode.
     */
    private void initState() {
        scrollStack = new Stack<>();
        sortMode = AppSettings.getInstance().sortMode;
    }

    /**
     * Rebuilds the breadcrumb row from the path's "/" tokens. Each crumb carries the path up to
     * its token, and tapping it enqueues a directory change to that path. An empty token adds the
     * root crumb only when no crumb exists yet, and an empty path shows just "/".
     */
    private void updateAddressBarPath(String changedPath) {
        pathContainer.removeAllViews();

        List<File> pathSelects = new ArrayList<File>();
        if (changedPath.length() > 0) {
            StringBuilder sb = new StringBuilder();
            DelimitedSplitter tokenizer = new DelimitedSplitter(changedPath, "/");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (StringUtils.isNotNull(token)) {
                    if (sb.length() > 0) {
                        pathSelects.add(new File(sb + "/" + token));
                    } else {
                        pathSelects.add(new File(token));
                    }
                } else {
                    if (pathSelects.size() == 0) {
                        pathSelects.add(new File("/"));
                    }
                }
                sb.append("/" + token);
            }

        }
        if (pathSelects.size() == 0)
            pathSelects.add(new File("/"));


        LayoutInflater li = LayoutInflater.from(this);
        for (int i = 0; i < pathSelects.size(); i++) {
            File f = pathSelects.get(i);
            View item = li.inflate(R.layout.file_browser_include_address_item, null);
            ImageView iv1 = (ImageView) item.findViewById(R.id.rightArrowIv);
            ImageView iv2 = (ImageView) item.findViewById(R.id.iconIv);
            TextView tv = (TextView) item.findViewById(R.id.nameTv);
            String name = f.getName();
            // File("/") has an empty name, so the root crumb shows its path instead.
            if (TextUtils.isEmpty(name)) {
                name = f.getPath();
            }
            tv.setText(name);
            iv2.setVisibility(View.GONE);
            // The first crumb has no leading arrow, and the last crumb (the current folder) gets
            // its own text colour.
            if (i == 0) {
                iv1.setVisibility(View.GONE);
            }
            item.setTag(f);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof File) {
                        String newPath = ((File) v.getTag()).getPath();
                        ftpClient.enqueue(new ChangeDirCommand(newPath));
                    }
                }
            });
            if (i == (pathSelects.size() - 1)) {
                tv.setTextColor(0xFF3C9B6F);
            }
            UIControlUtil.viewBackGroundSelector(item, this);
            pathContainer.addView(item);
        }
        // Posted so that the row is measured before scrolling, which keeps the deepest folder
        // visible on long paths.
        pathScroll.post(new Runnable() {

            @Override
            public void run() {
                pathScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Builds the long-press menu for one entry. "Open as" is offered only for files, and the entry
     * is stored as the dialog tag so the result listener knows its target.
     */
    public void showFileItemMenu(FtpFile ftpFile) {
        prepareContextMenu();
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(new MenuItem2(getString(R.string.menu_item_multisel), MENU_MULTI_SELECT,
                (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_download), MENU_DOWNLOAD, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_rename), MENU_RENAME, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_delete), MENU_DELETE, null, null));
        if (ftpFile.isFile()) {
            items.add(new MenuItem2(getString(R.string.popup_menitem_openas), MENU_OPEN_AS, null, null));
        }
        contextMenuDialog.setTitleBarShown(false);
        contextMenuDialog.setItems(items);
        contextMenuDialog.setTag(ftpFile);
        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();
    }

    /**
     * When the dialog returns "true" as its invert value, its four values go to selectByCondition.
     * Otherwise the type picks select-all, selectFilesOnly or selectFoldersOnly. Results that are
     * not exactly five strings are ignored.
     */
    public void showSelectConditionDialog() {
        DetailedSelectDialog.create(this, getString(R.string.file_select_opt),
                selectionType, selectionInvert, selectionArg1, selectionArg2, selectionArg3, new ResultCallback2() {

                    @Override
                    public void run(Object sel) {
                        String[] result = (String[]) sel;
                        if (result == null || result.length != 5) return;

                        selectionType = result[0];
                        selectionInvert = result[1];
                        selectionArg1 = result[2];
                        selectionArg2 = result[3];
                        selectionArg3 = result[4];

                        if ("true".equals(selectionInvert)) {
                            selectByCondition(selectionType, selectionArg1, selectionArg2, selectionArg3);
                        } else {
                            if ("all".equals(selectionType)) {
                                // select all
                                allSelected = false;
                                toggleSelectAll();
                            } else if ("file".equals(selectionType)) {
                                // select files only
                                selectFilesOnly();
                            } else if ("folder".equals(selectionType)) {
                                // select folders only
                                selectFoldersOnly();
                            }
                        }

                    }
                });
    }

    /**
     * Offers the viewer types as ids 64–67. They fall in the 0x40 group, so the shared listener
     * passes them to openAsType together with the tagged file.
     */
    public void showFileTypeMenu(FtpFile ftpFile) {
        prepareContextMenu();
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(new MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
        items.add(new MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));
        contextMenuDialog.setTitleBarShown(false);
        contextMenuDialog.setItems(items);
        contextMenuDialog.setTag(ftpFile);
        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();
    }

    /**
     * Maps toolbar ids to actions: 10 connect or disconnect, 11 close, 12 multi-select, 13
     * refresh, 14 delete, 15 new folder, 16 upload, 17 download. The null arguments passed to
     * FtpActions stand for the current multi-selection.
     */
    private void setupToolbarListener() {
        toolbarLayout.setOnTabClickListener(new FtpToolbarLayout.OnTabClickListener() {
            @Override
            public void onTabClick(int buttonId, ToolbarButton button) {
                switch (buttonId) {
                    case 10:
                        // connect / disconnect
                        if (button.isChecked()) {
                            confirmDisconnect();
                        } else {
                            connectAction();
                        }
                        break;
                    case 11:
                        confirmClose();
                        break;
                    case 12:
                        // multi-select mode
                        if (ftpClient.isConnected()) {
                            boolean multi = toggleMultiSelect();
                            toolbarLayout.setCheckButton(12, multi);
                        }
                        break;
                    case 13:
                        // refresh
                        ImageViewerApp.getInstance().getTaskQueue().post(new Runnable() {
                            @Override
                            public void run() {
                                onRefresh();
                            }
                        });

                        break;
                    case 14:
                        FtpActions.deleteFiles(FtpRemoteSiteActivity.this, null);
                        break;
                    case 15:
                        createFolderDialog();
                        break;
                    case 16:
                        FtpActions.uploadFiles(FtpRemoteSiteActivity.this);
                        break;
                    case 17:
                        FtpActions.downloadFiles(FtpRemoteSiteActivity.this, null);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && multiSelectMode) {
            toolbarLayout.clickButton(12);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the popup for the multi-select bar. The select-all label flips with allSelected, and
     * a null tag tells the listener there is no single target file.
     */
    public void showMainPopupMenu() {
        prepareContextMenu();
        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        items.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
        if (allSelected) {
            items.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            items.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
        }
        items.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
        contextMenuDialog.setTitleBarShown(false);
        contextMenuDialog.setItems(items);
        contextMenuDialog.setTag(null);
        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();
    }

    /**
     * Shows the command bar when turning on. Turning off goes through exitMultiSelect with resetUi
     * true, so any selection is cleared. Returns the new state for the toolbar button.
     */
    public boolean toggleMultiSelect() {
        multiSelectMode = !multiSelectMode;
        if (multiSelectMode) {
            setCommandLayoutVisible(true);
            ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
        } else {
            exitMultiSelect(true);
        }

        return multiSelectMode;
    }

    protected void connectAction() {
        connectToServer();
    }

    /**
     * Same validation as renameFile: invalid names are dropped, and a created folder arrives
     * through the command callback, which refreshes the list.
     */
    public void createFolderDialog() {
        saveScrollState();
        DialogHelper2.showInputDialog(this, getString(R.string.title_createfolder),
                getString(R.string.msg_enter_directory_name), "", String.format(getString(R.string.msg_warning_new_name), "/:*?<>|"), new ResultCallback2() {

                    @Override
                    public void run(final Object ret) {
                        try {
                            String dirName = (String) ret;
                            if (Util.isValidFileName(dirName)) {
                                showWaitDialog(getString(R.string.msg_wait_a_moment));
                                ftpClient.enqueue(new CreateFolderCommand(dirName));
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
    }

    /**
     * Clears the message buffer that showLog reads, but only after the user confirms.
     */
    public void confirmDeleteLog() {
        DialogHelper2.showYesNoDialog(this,
                getString(R.string.notice_caption),
                getString(R.string.msg_delete_qustion), new ResultCallback2() {

                    @Override
                    public void run(Object ret) {
                        boolean yes = (Boolean) ret;
                        if (yes) {
                            try {
                                logBuffer.clear();
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    }
                });
    }

    /**
     * The wait dialog is dismissed whether or not the user chose to close.
     */
    protected void confirmClose() {
        DialogHelper2.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_close_question), new ResultCallback2() {

            @Override
            public void run(Object ret) {
                boolean yes = (Boolean) ret;
                if (yes) {
                    if (ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this)) {
                        return;
                    }
                    finish();
                }
                dismissWaitDialog();
            }
        });
    }

    /**
     * Disconnects only if still connected when the user answers, then unchecks the connect button.
     */
    protected void confirmDisconnect() {
        DialogHelper2.showYesNoDialog(this, getString(R.string.notice_caption),
                getString(R.string.msg_disconnect_question), new ResultCallback2() {

                    @Override
                    public void run(Object ret) {
                        boolean yes = (Boolean) ret;
                        if (yes && ftpClient.isConnected()) {
                            disconnectServer();
                            toolbarLayout.setCheckButton(10, false);
                        }
                    }
                });
    }

    /**
     * Also used by onDestroy. It stops any encoding check, stops the transfer thread and empties
     * the list.
     */
    private void disconnectServer() {
        dismissWaitDialog();

        stopEncodingCheck();

        // Disconnect.
        if (ftpClient != null) {
            ftpClient.stop();
        }

        clearFileList();
    }

    private void stopEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stopTask();
            encodingTask = null;
        }
    }

    /**
     * Action-bar item ids handled by onOptionsItemSelected. onPrepareOptionsMenu shows either
     * connect or disconnect.
     */
    private static final int MENU_CONNECT = R.id.menu_connect;
    private static final int MENU_DISCONNECT = R.id.menu_disconnect;
    private static final int MENU_CLOSE = R.id.menu_close;
    private static final int MENU_SHOWLOG = R.id.menu_showlog;
    private static final int MENU_DELLOG = R.id.menu_dellog;

    /**
     * Rows the list shows. It is replaced as a whole on the UI thread by showFileList and emptied
     * by clearFileList.
     */
    public ArrayList displayedFiles = new ArrayList<>();// list adapter로
    /**
     * Staging list filled by sortFiles and copied into displayedFiles; it is cleared before and
     * after each copy.
     */
    private ArrayList sortedFiles = new ArrayList<>();

    /**
     * Receives every log message from the transfer thread; its size bound of 100 is set here.
     */
    private BoundedObjectPool logBuffer = new BoundedObjectPool(100);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }

        super.onCreate(savedInstanceState);

        lightTheme = ThemeUtil.isUsingLightTheme(this);
        int iconColorMode = (lightTheme ? 2 : 0);
        filterOnIcon = DialogHelper2.getCancelFilterIcon(iconColorMode);
        filterOffIcon = DialogHelper2.getFilterIcon(iconColorMode);
        setContentView(R.layout.ftp_file_browser_list);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Lets the caller choose a partial wake lock instead of the default full one.
                fullAwake = bundle.getBoolean("fullawake", fullAwake);
            }
        }

        initState();

        initViews();

        initShortCuts();

        connectToServer();

        acquireWakeLock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.ftp_client_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseWakeLock();

        logBuffer.clear();
        stopStreamServer();

        disconnectServer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_CLOSE:
                confirmClose();
                break;
            case MENU_CONNECT:
                connectAction();
                break;
            case MENU_DELLOG:
                confirmDeleteLog();
                break;
            case MENU_DISCONNECT:
                confirmDisconnect();
                break;
            case MENU_SHOWLOG:
                showLog();
                break;
        }

        return true;
    }

    /**
     * Joins the buffered messages one per line. Nothing is shown when the buffer is empty.
     */
    public void showLog() {
        try {
            Iterator it = logBuffer.snapshotIterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                sb.append((String) it.next() + "\n");
            }

            if (sb.length() > 0) {
                Util.showMsgBox(this, getString(R.string.ftp_menu_item_showlog), sb.toString());
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveScrollState();
        stopRefresh();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem connect = menu.findItem(MENU_CONNECT);
        MenuItem disconnect = menu.findItem(MENU_DISCONNECT);

        if (ftpClient.isConnected()) {
            connect.setVisible(false);
            disconnect.setVisible(true);
        } else {
            disconnect.setVisible(false);
            connect.setVisible(true);
        }

        return true;
    }

    @Override
    public void onCommandFinished(String commandString, boolean result, BaseCommand command) {
        if (ActivityUtil.isActivityDestroyed(this)) {
            return;
        }

        try {
            dismissWaitDialog();

            stopRefresh();
            if (command instanceof LoginCommand) {
                if (result) {
                    LogUtil.d(logTag, "success to login");
                    showWaitDialogOnUi(getString(R.string.msg_wait_a_moment));

                    // Blocks this thread until the posted dialog is up, or at most 2 seconds,
                    // before the first listing is queued.
                    waitForLogin();

                    // A server saved with a folder opens there; otherwise at the login directory.
                    String remoteDir = SessionHolder.getInstance().settings.getRemoteDir();
                    // An empty saved folder lists the login directory; otherwise the client
                    // changes into the saved folder first.
                    ftpClient.enqueue(TextUtils.isEmpty(remoteDir) ? new CurrentDirListCommand() : new ChangeDirCommand(remoteDir));
                    // Uses the working directory known at this moment, before the queued command
                    // has run; the command's own result syncs the path again.
                    selectPathInSpinner(ftpClient.getWorkingDir());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toolbarLayout.setCheckButton(10, true);
                        }
                    });
                } else {
                    LogUtil.d(logTag, "failed to login");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Util.showMsgBox(FtpRemoteSiteActivity.this, getString(R.string.notice_caption),
                                    getString(R.string.ftp_failed_to_login));

                            toolbarLayout.setCheckButton(10, false);
                        }
                    });
                }
            } else if (command instanceof CurrentDirListCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }
            } else if (command instanceof ChangeDirCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }
            } else if (command instanceof ChangeParentDirCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }
            } else if (command instanceof RenameCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }

            } else if (command instanceof CreateFolderCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }

            } else if (command instanceof DeleteFileArrayCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }
            } else if (command instanceof DownloadAndViewCommand) {
                if (result) {
                    final DownloadAndViewCommand dlvCommand = (DownloadAndViewCommand) command;
                    // Rebuilds the local path the download wrote to and checks again that it stays
                    // inside the download folder and exists as a regular file before opening it.
                    final File f = new File(dlvCommand.localPath + File.separator + dlvCommand.remotePath);
                    if (!isInsideDir(new File(dlvCommand.localPath), f)) {
                        return;
                    }
                    if (!(f.exists() && f.isFile())) {
                        return;
                    }

                    // open the downloaded file shortly after on the main thread
                    Observable.timer(300L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
                        if (ActivityUtil.isAlive(this)) {
                            openFile(f, dlvCommand.mimeType, dlvCommand.flags);
                        }
                    });
                }
            } else if (command instanceof DownloadFileArrayCommand) {

                // Leaves multi-select whether or not the batch download succeeded.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        exitMultiSelect(true);
                    }
                });

            } else if (command instanceof UploadFileArrayCommand) {
                if (result) {
                    showFileList(command.getResults());
                    selectPathInSpinner(ftpClient.getWorkingDir());
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        if (progressDialog == null) {
            return;
        }

        DialogHelper2.showYesNoDialog(this,
                getString(R.string.notice_caption),
                getString(R.string.msg_close_question), new ResultCallback2() {

                    @Override
                    public void run(Object ret) {
                        boolean yes = (Boolean) ret;
                        if (yes) {
                            if (ActivityUtil.isActivityDestroyed(FtpRemoteSiteActivity.this)) {
                                return;
                            }
                            finish();
                        }
                        dismissWaitDialog();
                    }
                });

    }

    @Override
    public void onClick(View v) {
        if (v == filterButton) {
            Object tagObj = filterButton.getTag();
            boolean focused = false;
            if (tagObj != null && tagObj instanceof Boolean) {
                focused = ((Boolean) tagObj).booleanValue();
            }
            focused = !focused;
            if (focused) {
                filterButton.setImageDrawable(getResources().getDrawable(filterOnIcon));
                filterLayout.setVisibility(View.VISIBLE);
                filterEdit.setVisibility(View.VISIBLE);
                filterEdit.removeTextChangedListener(filterWatcher);
                // Removing before adding keeps exactly one watcher attached, however many times
                // the bar is opened.
                filterEdit.addTextChangedListener(filterWatcher);

                KeyboardUtil.showKeyBoard(this, filterEdit, true);
            } else {
                filterButton.setImageDrawable(getResources().getDrawable(filterOffIcon));
                filterLayout.setVisibility(View.GONE);
                filterEdit.setVisibility(View.GONE);
                // The watcher is detached and filterText reset before the box is emptied, so
                // setText("") starts no pass of its own.
                filterEdit.removeTextChangedListener(filterWatcher);
                filterEdit.setText("");
                filterText = "";
                filterEdit.setTag(null);

                KeyboardUtil.hideKeyBoard(this, filterEdit);

                // An empty pass clears every highlight flag and the marked row.
                startFilter("");
            }
            filterButton.setTag(Boolean.valueOf(focused));
        } else if (v == filterLayout) {
            // Tapping the Next control beside the filter box jumps to the next match.
            if (filterTask != null) {
                filterTask.selectNextMatch();
            }
        } else if (v == popupMenuButton ) {
            try {
                showMainPopupMenu();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else if (v == shortCutButton) {
            shortCutSpinner.performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (stopStreamServer()) {
            showWaitDialog(getString(R.string.msg_wait_a_moment));
            ftpClient.enqueue(new ReconnectFtpCommand());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Util.changeLanguage(this);
    }

    @Override
    public void onBackPressed() {
        try {
            resetScrollState();
            stopRefresh();
            if (ftpClient.isConnected() == false) {
                confirmClose();
                return;
            }
            if (ftpClient.getWorkingDir().equals("/") == false) {
                showWaitDialog(getString(R.string.msg_wait_a_moment));
                ftpClient.enqueue(new ChangeParentDirCommand());
                popScrollState();
                return;
            }

            confirmClose();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void onRefresh() {
        try {
            if (ActivityUtil.isAlive(this) && ftpClient.isConnected()) {
                saveScrollState();
                emptyView.setVisibility(View.GONE);

                String path = ".";
                if (StringUtils.isNotNull(currentPath)) {
                    path = currentPath;
                }

                LogUtil.d(logTag, "onRefresh(" + path + ")");
                ftpClient.enqueue(new ChangeDirCommand(path));
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Puts folders before files, each group sorted by name ignoring case. "." is dropped and ".."
     * is kept among the folders. Folders get type 2 and files get 1. Example: [b.txt, ., Docs,
     * a.txt, ..] gives [.., Docs, a.txt, b.txt], because '.' sorts before letters. Results are
     * appended to sortedFiles, which the caller clears first.
     */
    public void sortFiles(Vector files) {
        List<FtpFile> list1 = new ArrayList<>();// folders list
        List<FtpFile> list2 = new ArrayList<>();// files list

        for (int i = 0; i < files.size(); i++) {
            FtpFile f = (FtpFile) files.get(i);
            if (f.isDirectory() == false) {
                f.type = 1;
                list2.add(f);
            } else {
                if (".".equals(f.getName()) == false) {
                    f.type = 2;
                    list1.add(f);
                }
            }
        }

        // Empties the caller's vector; the sorted entries live on only in sortedFiles.
        files.clear();

        Comparator<FtpFile> nameIgnoreCaseCompare = new Comparator<FtpFile>() {

            @Override
            public int compare(FtpFile lhs, FtpFile rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        };


        Collections.sort(list2, nameIgnoreCaseCompare);
        Collections.sort(list1, nameIgnoreCaseCompare);

        for (FtpFile f : list1) {
            sortedFiles.add(f);
        }
        for (FtpFile f : list2) {
            sortedFiles.add(f);
        }
    }

    /**
     * Picks a viewer from the flags. Exact values are checked before their nibble groups. Example:
     * 17 has high nibble 16 and opens the image viewer; 96 and 97 use the built-in text viewer
     * while other 0x60 values go external; 33, 35 and 36 miss every group test and reach their
     * exact checks. Group 80 opens nothing.
     */
    public void openFile(final File f, String name, int flags) {
        if (flags == 32) {
            // SWF
            Util.startSwfViewer(FtpRemoteSiteActivity.this, f, true);
        } else if ((flags & 0xf0) == 16) {
            // Image
            Util.startImgViewer(FtpRemoteSiteActivity.this, f, true);
        } else if ((flags & 0xf0) == 48) {
            // Audio
            Util.startAudio(FtpRemoteSiteActivity.this, f, true);
        } else if ((flags & 0xf0) == 64) {
            // Video
            Util.startVideo(FtpRemoteSiteActivity.this, f, true);
        } else if ((flags & 0xf0) == 80) {
            // not opened
        } else if ((flags == 96) || (flags == 97)) {
            // Text
            Util.startTxtViewer(FtpRemoteSiteActivity.this, f, true);
        } else if ((flags & 0xf0) == 96) {
            // Text external
            Util.startExternalTxtViewer(FtpRemoteSiteActivity.this, f, flags, true);
        } else if (flags == 33) {
            // pdf file
            Util.startPdfViewer(FtpRemoteSiteActivity.this, f, true);
        } else if (flags == 35) {
            // apk file
            Util.startApk(FtpRemoteSiteActivity.this, f, false);
        } else if (flags == 36) {
            // html file
            Util.startHtmlViewer(FtpRemoteSiteActivity.this, f, false);
        } else if (Util.isSupportedCodeFile(name)) {
            // code file
            if (AppSettings.getInstance().useEncodingCheck) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        checkEncodingAndView(f);
                    }
                });
            } else {
                Util.startRelativeViewer(FtpRemoteSiteActivity.this, f, true);
            }
        } else {
            Util.startRelativeViewer(FtpRemoteSiteActivity.this, f, false);
        }
    }

    // waits up to 2 seconds for notifyWaitDone()
    public synchronized void waitForLogin() {
        // Sets the flag before waiting so notifyWaitDone knows a thread is blocked. The monitor is
        // released during wait(), which lets the UI thread enter notifyWaitDone.
        waitingFlag.set(true);
        try {
            wait(2000);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        waitingFlag.set(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_SELECT_FOLDER == requestCode) {
            if (resultCode == RESULT_OK) {
                final String destDir = data.getStringExtra("extra_selected_folder");
                if (StringUtils.isNotNull(destDir)) {
                    File f = new File(destDir);
                    if (f.isDirectory() && f.exists()) {
                        AppPrefs.setStringPref(FtpRemoteSiteActivity.this, downloadDirKey, destDir);

                        FtpActions.downloadFiles(this, pendingFile);
                        pendingFile = null;
                    }
                }
            } else {
                pendingFile = null;
            }
        }
    }
}
