package org.test.flashtest.browser;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.FileSortOrder;

import dialog.ResultCallback2;
import display.DisplayOptionsFactory;
import guide.GuideOverlay;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import model.FileItem;

import io.reactivex.rxjava3.disposables.Disposable;

import scan.ScanTask;

import sortdialog.FileListLoader;

import app.dialog.AddBookmarkDialog;
import app.dialog.MenuItem2;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import app.image.DisplayOptions;
import app.image.ImageLoader;

/**
 * Main file browser screen. It lists the current folder in either a list or a grid, and handles
 * clicks, drops and pull-to-refresh.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
        SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {

    public enum ApplyScope {
        Undefined,
        Default,
        AllApply,
        FolderOnlyApply
    }

    /**
     * Rebuilds the list when storage is ejected, removed, unmounted or shared, so entries from
     * vanished media do not stay on screen.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter result = new IntentFilter();
            result.addAction(Intent.ACTION_MEDIA_EJECT);
            result.addAction(Intent.ACTION_MEDIA_REMOVED);
            result.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            result.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI. An Android filter that names no scheme does
            // not match intents with data, so without this line no event would arrive.
            result.addDataScheme("file");

            return result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);
            // A late broadcast must not rebuild the list of an activity that is closing.
            if (!isFinishing()) {
                refreshList();
            }
        }
    }

    private class PathTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // get input string
            String filterStr = s.toString();
            // Skipping equal text keeps the list from being filtered twice. navigateTo clears
            // searchText before it calls setText(""), so that reset ends here.
            if (filterStr.equals(searchText)) {
                return;
            }
            searchText = filterStr;
            // filtering file list
            filterFileList(filterStr);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    // Hides entries whose name starts with a dot
    public static class HiddenFileFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            String name = file.getName();
            // Only a leading dot hides an entry. ".nomedia" is rejected, while "a.txt" and an
            // empty name such as that of "/" are accepted.
            return name == null || name.length() < 1 || name.charAt(0) != '.';
        }
    }

    /**
     * True on API level 29 (Android 10) and above. It is evaluated once when the class loads.
     */
    public static boolean sdkQ = (Build.VERSION.SDK_INT >= 29);
    private ViewGroup copyInfoLayout;
    private ImageView searchCancelIcon;
    private TextView copyOptionText;
    private ProgressBar searchProgress;
    private ImageView copyOptionButton;
    private PathTextWatcher filterTextWatcher;
    private ImageView copyMoreIcon;
    private ViewGroup copyOptionToolTipBar;
    private TextView actionTitle;
    private FilterOfListContentAscTask filterTask;
    private Button copyOkButton;
    private Button clearSearchButton;
    private BroadcastReceiver usbReceiver;
    public View emptyView;
    private HorizontalScrollView addressScrollView;
    private ExeFileExecuteTask exeFileTask;
    private LinearLayout addressLayout;
    private ShortCutAdapter shortCutAdapter;
    public StorageCapacityHeaderView storageCapacityHeader;
    private ContextMenuDialog contextMenuDialog;
    public BottomMenuBar bottomMenuBar;
    private ResultCallback2 bottomMenuSheet;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public LayoutInflater layoutInflater;
    public int backgroundColor;
    public DisplayOptions displayImageOptions;
    public DisplayOptions thumbImageOptions;
    private int showIconRes;
    public DisplayOptions iconImageOptions;
    private int hideIconRes;
    private DetailFileTask detailFileTask;
    public FileSortOrder sortSetting;
    private DetailFileListTask detailFileListTask;
    public FileSortOrder openOptions;
    private ScanTask scanTask;
    private File filesystemRoot;
    private boolean sortDescending;
    private GuideOverlay guideOverlay;
    public File rootFolder;
    public int folderCount;
    public File currentDir;
    public boolean showHidden;
    private MaterialShowcaseSequence tutorialShowcase;
    private boolean groupByType;
    private EncodingCheckerTask encodingCheckerTask;
    private boolean sortFolderUp;
    private Disposable comicReader;
    private File externalRootDir;
    public String joinedFileName;
    public FileListLoader fileCounter;
    private String focusFile;
    public int fileCount;
    public boolean skipNextOpen;
    public boolean selectMode;
    private MediaEventReceiver mediaReceiver;
    private boolean allSelected;
    private boolean backKeyPending;
    private long lastBackPressTime;
    public ActionMode actionMode;
    ArrayList selectedFiles;
    private boolean enableDragAndDrop;
    public FileThumbNail thumbNailer;
    public boolean showPreviewThumbs;
    private BitmapDrawable checkIcon;
    public HiddenFileFilter hiddenFileFilter;
    private BitmapDrawable folderDrawable;
    private BitmapDrawable bookmarkIcon;
    public int sortOrder;
    private View commandBar;
    private Toolbar toolbar;
    private ImageButton clearButton;
    private Spinner locationSpinner;
    private TextView countView;
    private ImageView locationButton;
    private ImageView filterButton;
    private EditText filterEditText;
    private int viewMode2;
    private ViewGroup searchBar;
    public SwipeRefreshLayout refreshLayout;
    private ViewGroup filterLayout;
    ViewGroup copyInfoBar;
    private FolderSearchAutoCompleteTextView folderSearchEdit;
    private long lastClickTime = 0L;
    private boolean hasSavedState = false;
    public boolean lightTheme = false;
    private boolean hasStorageHeader = false;
    private boolean showDetails = false;
    private boolean sortFolderNameAscend = false;
    private boolean multiSelectEnabled = false;
    private ApplyScope applyMode = ApplyScope.Undefined;
    private boolean defaultFlag = true;
    private final int modeApplyNone;
    private final int modeApplyAll;
    int lastScrollPosition;
    private String searchText;
    private String filterQuery;
    private AtomicBoolean searchRunning;
    private AtomicBoolean usbConnected;
    AtomicBoolean grantPending;
    private MotionEvent lastTouchEvent;
    private ProgressDialog progressDialog;
    public ImageLoader configManager;
    private boolean guideShown;
    private String filterMode;
    private String filterEnabled;
    private String filterInclude;
    private String filterExclude;
    private String filterExtra;
    private final int scrollDelayMs;
    private int iconMarginPx;
    private Runnable refreshScrollRunnable;
    private Runnable deferredSearch;

    /**
     * The filter flags are kept as strings, so "false" here is text and not a boolean.
     * scrollDelayMs is the duration passed to smoothScrollBy.
     */
    public FileBrowserActivity() {
        modeApplyNone = 0;
        modeApplyAll = 1;
        lastScrollPosition = 0;
        searchText = "";
        filterQuery = "";
        searchRunning = new AtomicBoolean(false);
        usbConnected = new AtomicBoolean(false);
        grantPending = new AtomicBoolean(false);
        lastTouchEvent = null;
        progressDialog = null;
        configManager = ImageLoader.getInstance();
        guideShown = false;
        filterMode = "all";
        filterEnabled = "false";
        filterInclude = "";
        filterExclude = "";
        filterExtra = "";
        scrollDelayMs = 300;
        iconMarginPx = 0;
        refreshScrollRunnable = new Runnable() {
            @Override
            public void run() {
                scrollToFirstItem();
            }
        };
        deferredSearch = new Runnable() {
            @Override
            public void run() {
                // Assigning filterTask under the activity lock orders it against other code that
                // synchronizes on the activity. filterQuery is read when the runnable runs, not
                // when it is posted.
                synchronized (FileBrowserActivity.this) {
                    filterTask = new FilterOfListContentAscTask(FileBrowserActivity.this, filterQuery);
                    filterTask.startTask(new Void[]{null});
                }
            }
        };
    }

    public static void logError(Throwable error) {
        LogUtil.e(error);
    }

    public static void logFailure(Throwable error) {
        LogUtil.e(error);
    }

    /**
     * The error is always logged. A toast appears only when the throwable has a message.
     */
    public static void showError(FileBrowserActivity activity, Throwable error) {
        LogUtil.e(error);
        if (error.getMessage() != null) {
            ToastUtil.show(activity, error.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * sameFolder must not be null, because unboxing null throws. Pasting into the same folder only
     * shows a message and starts no job.
     */
    public static void onPasteChecked(FileBrowserActivity activity, Boolean sameFolder) {
        if (sameFolder) {
            ToastUtil.show(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
            return;
        }
        // currentDir is the destination and selectedFiles are the sources, so currentDir must be
        // set before this runs.
        CmdProgressDialog2.show(activity, 1, activity.getString(R.string.copy_job), activity.currentDir.getAbsolutePath(),
                activity.selectedFiles, new CopyJobCallback(activity));
    }

    private void showAddBookmarkDialog(String path, String name) {
        new AddBookmarkDialog().show(this, name, new BookmarkDialogCallback(this, path, name));
    }

    /**
     * 0 marks the margin as not yet computed. It is converted on first use and reused after that.
     */
    private void scrollToFirstItem() {
        if (iconMarginPx == 0) {
            iconMarginPx = (int) ScreenUtil.convertDpToPixel(FileBrowserActivity.this, 20);
        }
        try {
            Rect hitRect = new Rect();
            View firstItem = gridView.getChildAt(0);
            firstItem.getHitRect(hitRect);
            // With 20dp at density 2 the margin is 40px and half of it is 20. A first child with
            // top 100 then scrolls by 80 over 300 ms. On an empty grid getChildAt(0) returns null,
            // and the resulting exception is only logged.
            int scrollY = hitRect.top - iconMarginPx / 2;
            gridView.smoothScrollBy(scrollY, scrollDelayMs);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Builds the context menu for one entry. Type 1 is drawn with the default file drawable, type
     * 2 with the folder drawable, and any other type with the unknown drawable.
     */
    private void showContextMenu(FileItem item) {
        showContextMenu();

        ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        menuItems.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
        // copy
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
        // move
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
        // Delete and rename are offered only for entries the app can read.
        if (item.file.canRead()) {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
            // rename
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
        }
        // get detailed file info
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));
        if (item.type == 1) {
            // open as
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_openas), 22, null, null));
            // send to
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 23, null, null));
            // send to all
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }
        // compress as zip file
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_createzip), 24, null, null));
        // the upper four bits of the mode hold the file category
        if ((item.mode & 0xf0) == 80 || (item.mode & 0xf0) == 128 || item.mode == 35) {
            // extract zip file
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_extractzip), 25, null, null));
            // Only these exact modes get the content-view entry. Mode 35 passes the check above by
            // exact match, even though its upper bits are not one of the two categories.
            if (item.mode == 80 || item.mode == 85 || item.mode == 86 || item.mode == 82 || item.mode == 92 || item.mode == 93 || item.mode == 35 || item.mode == 81) {
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                // Every listed mode except 86 also gets the comic entry.
                if (item.mode != 86) {
                    menuItems.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }
        if (item.type == 1) {
            // HexView
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_hexviewer), 30, null, null));
            // Category 16 is disjoint from the categories tested above, and 35 & 0xf0 is 32, so id
            // 82 is never added twice for one entry.
            if ((item.mode & 0xf0) == 16) {
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }
            menuItems.add(new MenuItem2(getString(R.string.fun_text_editor), 87, null, null));
        }
        if (item.type == 2) {
            // add bookmark
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_bookmark), 29, null, null));

            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_shortcut), 28, null, null));
            menuItems.add(new MenuItem2("[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan), 88, null, null));
            if (item.file.canRead()) {
                // An existing .nomedia file in the folder shows the media-scan entry with its "on"
                // icon.
                File f = new File(item.file, ".nomedia");
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_prohibitmediascan), 26, f.exists() ? (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_mediascan_prob_on2) : null, null));
            }
        } else {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_shortcut), 28, null, null));
        }
        // This entry appears only when the current folder path starts with the external storage
        // path.
        if (currentDir != null && currentDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menuItems.add(new MenuItem2(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenuDialog.setTitleText(item.file.getName());
        BitmapDrawable d = null;
        if (item.type == 1) {
            d = thumbNailer.mDefaultFileDrawable;
        } else if (item.type == 2) {
            d = thumbNailer.mFolderDrawable;
        } else {
            d = thumbNailer.mUnknownDrawable;
        }
        // A finishing activity cannot show a dialog. show() can still fail if the window is gone,
        // so the failure is logged rather than allowed to crash.
        if (!isFinishing()) {
            contextMenuDialog.setLogo(d);
            if (item.type == 1) {
                contextMenuDialog.setFile(item.file);
            }
            contextMenuDialog.setTitleBarShown(true);
            contextMenuDialog.setItems(menuItems);
            // set tag to get which file was selected in context menu popup
            contextMenuDialog.setTag(item);
            contextMenuDialog.scrollToTop();
            try {
                contextMenuDialog.show();
            } catch (Exception ex) {
                LogUtil.e(ex);
            }
        }
    }

    /**
     * Returns true only in select mode, and only when an entry in the active adapter has category
     * 16. View mode 0 means the list adapter and any other mode the grid adapter. A missing
     * adapter yields false.
     */
    private boolean hasFolderEntries() {
        if (selectMode) {
            if (viewMode == 0) {
                if (listAdapter != null) {
                    for (FileItem obj : (ArrayList<FileItem>) listAdapter.items) {
                        if ((obj.mode & 0xf0) == 16) {
                            return true;
                        }
                    }
                }
            } else {
                if (gridAdapter != null) {
                    for (FileItem obj : (ArrayList<FileItem>) gridAdapter.items) {
                        if ((obj.mode & 0xf0) == 16) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Switches to targetDir and rebuilds the adapter for the current view mode. A null target
     * shows a message and finishes the activity.
     */
    private void navigateTo(File targetDir, File keepItem, boolean fromRecent, boolean useExistingAdapter) {
        if (targetDir == null) {
            ToastUtil.show(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // A back press that was pending in the previous folder must not carry over to the new one.
        backKeyPending = false;

        // Folder state is saved while a search is still running, before the search text is cleared
        // below.
        if (searchRunning.get()) {
            saveFolderState();
        }
        if (searchText.length() > 0) {
            searchText = "";
            if (filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setText("");
                KeyboardUtil.hideKeyBoard(FileBrowserActivity.this, filterEditText);
            }
        }

        // In select mode the navigation goes to tab 13 and no recent path is recorded.
        if (selectMode) {
            forwardToTab(13);
        } else {
            ScrollableTabActivity tab = getActiveTabActivity();
            if (tab != null) {
                tab.openRecentPath(targetDir, fromRecent);
            }
        }

        allSelected = false;
        // configManager.T() runs only when the folder actually changes, not when the same folder
        // is reloaded.
        if (!targetDir.equals(currentDir)) {
            configManager.T();
        }
        currentDir = targetDir;
        // The old adapter is reset before it is replaced. The new adapter is attached only when
        // its view already exists.
        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.reset(true);
            }
            listAdapter = new FolderListAdapter(this, currentDir, keepItem, useExistingAdapter);
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.reset(true);
            }
            gridAdapter = new FolderGridAdapter(this, currentDir, keepItem, useExistingAdapter);
            if (gridView != null) {
                gridView.setAdapter(gridAdapter);
            }
        }
        locateFolderShortcut(currentDir);
        closeSearchBar();
    }

    private void cancelScanTask() {
        try {
            if (scanTask != null) {
                scanTask.cancel();
                scanTask = null;
            }
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
    }

    /**
     * Opens with no item to keep and without reusing adapter state.
     */
    final void openFolder2(File folder, boolean fromRecent) {
        navigateTo(folder, null, fromRecent, false);
    }

    private void initImageOptions() {
        // The three option sets are created together, so checking one of them is enough to see if
        // they already exist.
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisc().considerExifParams(true).build();
            thumbImageOptions = DisplayOptionsFactory.thumbnailOptions();
            iconImageOptions = DisplayOptionsFactory.iconOptions();
        }
    }

    /**
     * Internal storage is always searched. The external root is added only when it is a readable
     * directory. Suggestions start after two typed characters.
     */
    private void setupFolderSearch() {
        ArrayList<File> folders = new ArrayList<File>();
        folders.add(Environment.getExternalStorageDirectory());
        if (externalRootDir != null && externalRootDir.isDirectory() && externalRootDir.canRead()) {
            folders.add(externalRootDir);
        }

        FolderSearchAutoCompleteAdapter adapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEdit, R.layout.file_copy_folder_search_autocomplete_item);
        folderSearchEdit.setThreshold(2);
        folderSearchEdit.setAdapter(adapter);

        folderSearchEdit.setLoadingIndicator(searchProgress);
        folderSearchEdit.setSearchFolders(folders);
        folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtil.hideKeyBoard(FileBrowserActivity.this, folderSearchEdit);
                try {
                    File internalRoot = Environment.getExternalStorageDirectory();
                    File selectedFolder = (File) parent.getItemAtPosition(position);
                    // Canonical paths are compared so that links into internal storage still count
                    // as internal. Anything else gets "/" as its root.
                    if (FileUtil.getCanonicalPath(selectedFolder).startsWith(FileUtil.getCanonicalPath(internalRoot))) {
                        rootFolder = internalRoot;
                    } else {
                        rootFolder = new File("/");
                    }
                    // Scroll positions are reset first, so positions saved for the old folder are
                    // not applied to the new one.
                    resetScrollState();
                    // open folder in browser tab
                    openFolder2(selectedFolder, false);
                } catch (Exception ex) {
                    LogUtil.e(ex);
                } finally {
                    // The search bar closes even when opening the folder fails.
                    closeSearchBar();
                }
            }
        });
    }

    /**
     * Releases dialogs, receivers, tasks and caches. The dialog, the receiver and the tasks are
     * nulled once released, so a repeated call skips them.
     */
    private void releaseResources() {
        if (contextMenuDialog != null) {
            try {
                if (contextMenuDialog.isShowing()) {
                    contextMenuDialog.dismiss();
                }
                contextMenuDialog.reset();
            } catch (Exception ex) {
                LogUtil.e(ex);
            }
            contextMenuDialog = null;
        }

        dismissTutorial();

        if (mediaReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered. The exception is
                // logged so that the remaining cleanup still runs.
                unregisterReceiver(mediaReceiver);
            } catch (Exception ex) {
                LogUtil.e("FileBrowserActivity", "Error unregistering SDCardObserver", ex);
            }
            mediaReceiver = null;
        }

        unregisterUsbReceiver();

        configManager.T();

        if (exeFileTask != null) {
            exeFileTask.stopTask();
            exeFileTask = null;
        }
        if (detailFileTask != null) {
            detailFileTask.stopTask();
            detailFileTask = null;
        }
        if (detailFileListTask != null) {
            detailFileListTask.stopTask();
            detailFileListTask = null;
        }

        if (shortCutAdapter != null) {
            shortCutAdapter.release();
        }

        dismissProgress();

        if (thumbNailer != null) {
            thumbNailer.releaseAll();
        }

        lastTouchEvent = null;

        stopEncodingCheck();

        if (scrollStack != null) {
            scrollStack.clear();
        }

        try {
            // A failure while cancelling croutons is logged and does not stop teardown.
            Crouton.cancelAllCroutons();
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
    }
}
