/*
 * Folder browser activity, normally embedded under a ScrollMain parent, that lists one folder at a
 * time in a list or grid and runs file operations on single entries or on a multi-selection.
 * onCreate reads settings into fields, binds views, registers media and USB receivers and resolves
 * the start folder; reloadCurrentFolder then hands that folder to navigateTo, which replaces the
 * adapter for the active viewMode and refreshes the address bar and location spinner. Taps go to
 * onItemClicked, which navigates, toggles selection or calls openFileByType. Long presses go to
 * onItemClick, which opens the context menu or the bottom-bar selection flow, and menu ids come
 * back through handleContextMenu. Copy, move, delete, archive and extract jobs run in dialogs,
 * background tasks or RxJava chains whose main-thread callbacks mostly end in refreshList, and
 * releaseResources in onDestroy stops the tasks and unregisters what onCreate registered.
 */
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
import imageoptions.DisplayOptionsFactory;
import app.quickaction.TutorialOverlay;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.task.ExeFileExecuteTask;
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
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import model.FileItem;

import io.reactivex.rxjava3.disposables.Disposable;


import sortdialog.FileListLoader;

import app.dialog.AddBookmarkDialog;
import app.dialog.MenuItem2;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Window;
import androidx.documentfile.provider.DocumentFile;
import settings.AppSettings;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.pref.AllPreferences;
import de.keyboardsurfer.android.widget.crouton.Style;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OTGMediaFileExecChooser;
import org.test.flashtest.util.otg.OtgFile;
import dialog.BiCallback;
import app.dialog.DialogHelper2;
import app.archive.dialog.CreateZipDialog;
import app.notes.DelimitedSplitter;
import prefs.AppPrefs;
import stream.MediaStreamServer;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Pair;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import java.io.IOException;
import java.util.List;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.IntentUtil;
import mediascan.MediaScanUtil;
import mediascan.dialog.MediaScanDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import app.dialog.CopyTypeDialog;
import listener.ChoiceListener;
import prefs.StoragePaths;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import java.io.Serializable;
import java.util.Arrays;
import common.TextEllipsizer;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import app.dialog.FileSendDialog;
import media.DeleteConfirmDialog;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.ProgressDialogX;
import app.view.FileRowViewHolder;
import app.view.ItemViewHolder;
import app.auth.storage.CabinetPasswordStore;
import sortdialog.FolderInfo;
import android.os.Bundle;
import android.widget.PopupWindow;
import net.lingala.zip4j.exception.ZipException;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.util.BusProvider;
import app.browser.helpers.FileBrowserFacade;
import popupmenu.ActionListener;
import prompt.ChoiceDialog;
import app.dialog.RenameDialog;
import gallery.util.AliasFile;
import org.test.flashtest.util.NumberUtil;
import sortdialog.SortDialog;

/**
 * Acts as its own listener for clicks, safe clicks, drag-and-drop and pull-to-refresh. onClick
 * tells its sources apart by comparing the view with its own view fields, onSafeClick forwards to
 * onClick, and onRefresh forwards to refreshList, so a new clickable view needs both a
 * setOnClickListener(this) call in onCreate and a branch in onClick.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
        SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Scope reported to the host toolbar's sort button. applySortOrder chooses Default for sort
     * type 36 and AllApply for any other type it accepts. Undefined is the starting value of
     * applyMode, so the first setApplyMode call, made through applyPreferences in onCreate, finds
     * a change and updates the toolbar when a host exists.
     */
    public enum ApplyScope {
        Undefined,
        Default,
        AllApply,
        FolderOnlyApply
    }


    /**
     * Reloads the list when a storage volume is ejected, removed, unmounted or shared, so rows of
     * a vanished volume do not stay on screen. onCreate registers it using buildFilter, and
     * releaseResources unregisters it and clears mediaReceiver.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter result = new IntentFilter();
            result.addAction(Intent.ACTION_MEDIA_EJECT);
            result.addAction(Intent.ACTION_MEDIA_REMOVED);
            result.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            result.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry the volume as a file: URI, and an IntentFilter with actions
            // but no data scheme does not match intents that have data, so without this line none
            // of these four events would reach onReceive.
            result.addDataScheme("file");

            return result;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);
            // A broadcast delivered while the activity is finishing is ignored; refreshList would
            // otherwise rebuild adapters for a screen that is being torn down.
            if (!isFinishing()) {
                refreshList();
            }
        }
    }


    /**
     * Feeds the filter box into filterFileList. onClick attaches this watcher when the filter box
     * opens and detaches it when the box closes; only afterTextChanged does work, the other two
     * callbacks are required by TextWatcher.
     */
    private class PathTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // get input string
            String filterStr = s.toString();
            // Guards against repeats. navigateTo sets searchText to "" before calling setText(""),
            // so the callback that follows sees equal strings and returns instead of starting a
            // filter on the folder that was just loaded.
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
            // Null and empty names are accepted; only a name whose first character is '.' is
            // rejected. For example ".thumbnails" is filtered out while "a.txt" and "x.y.z" stay.
            String name = file.getName();
            return name == null || name.length() < 1 || name.charAt(0) != '.';
        }
    }


    /**
     * True on Android 10 (API 29) or later; the value is computed once when the class is loaded,
     * not per instance.
     */
    public static boolean sdkQ = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);

    /**
     * Summary area of the paste bar; a tap on it lists the pending paths in a message dialog (see
     * onClick).
     */
    private ViewGroup copyInfoLayout;

    private ImageView searchCancelIcon;

    private TextView copyOptionText;

    private ProgressBar searchProgress;

    private ImageView copyOptionButton;

    private PathTextWatcher filterTextWatcher;

    private ImageView copyMoreIcon;

    private ViewGroup copyOptionToolTipBar;

    /**
     * Paste-bar title, set by startCopyOrMoveInWindow to the job name followed by the number of
     * pending paths, for example "Copy Total:3".
     */
    private TextView actionTitle;

    /**
     * Name filter task currently running, created by deferredSearch and stopped by stopFilter; a
     * tap on the filter row asks it for the next match. It is assigned and cleared inside methods
     * synchronized on the activity.
     */
    private FilterOfListContentAscTask filterTask;

    private Button copyOkButton;

    private Button clearSearchButton;

    /**
     * USB attach/detach receiver created by registerUsbReceiver; unregisterUsbReceiver unregisters
     * it and sets the field back to null.
     */
    private BroadcastReceiver usbReceiver;

    public View emptyView;

    private HorizontalScrollView addressScrollView;

    private ExeFileExecuteTask exeFileTask;

    private LinearLayout addressLayout;

    private ShortCutAdapter shortCutAdapter;

    public StorageCapacityHeaderView storageCapacityHeader;

    /**
     * Context menu dialog. showContextMenu() builds a new one for each menu, and handleContextMenu
     * resets and nulls it after a pick. Its tag carries the FileItem the menu was opened for, or
     * null for the selection menu built by editFile.
     */
    private ContextMenuDialog contextMenuDialog;

    public BottomMenuBar bottomMenuBar;

    /**
     * Result callback shared by each ContextMenuDialog that showContextMenu() creates. It is built
     * once and reads the picked item from the tag of whichever dialog contextMenuDialog points to
     * when the pick arrives.
     */
    private ResultCallback2 bottomMenuSheet;

    /**
     * Adapter for viewMode 0; gridAdapter serves any other mode. navigateTo replaces only the
     * adapter matching the current viewMode, and most methods branch on viewMode to pick one of
     * the two.
     */
    public FolderListAdapter listAdapter;

    public FolderGridAdapter gridAdapter;

    public LayoutInflater layoutInflater;

    public int backgroundColor;

    public DisplayOptions displayImageOptions;

    public DisplayOptions thumbImageOptions;

    /**
     * Drawable id for the filter button while the filter box is open; hideIconRes is the
     * closed-state icon. onCreate sets both, choosing the light variants when lightTheme is set.
     */
    private int showIconRes;

    public DisplayOptions iconImageOptions;

    private int hideIconRes;

    private DetailFileTask detailFileTask;

    /**
     * Global sort order built by applySortOrder from the stored sort preferences;
     * buildFolderSortOrder builds per-folder orders with the same type rules.
     */
    public FileSortOrder sortSetting;

    private DetailFileListTask detailFileListTask;

    public FileSortOrder currentSortOrder;

    /**
     * Stream server for USB media; playOtgMedia cancels the previous one through stopStreamServer
     * before making a new one, and releaseResources cancels it too.
     */
    private MediaStreamServer streamServer;

    private File filesystemRoot;

    /**
     * Read through getSortAsc (default true) and passed to applySortOrder as its ascending
     * argument.
     */
    private boolean sortDescending;

    private TutorialOverlay guideOverlay;

    /**
     * Root stored into new folder shortcut entries and saved in onSaveInstanceState. Pick handlers
     * set it to the external storage directory when the chosen folder lies under it, otherwise to
     * "/".
     */
    public File rootFolder;

    /**
     * Read by toggleMultiSelect: when select mode ends, a positive count shows the command bar
     * with the bookmark icon, while zero hides the bar.
     */
    public int folderCount;

    /**
     * Folder on screen. onCreate sets it to the start folder and navigateTo replaces it;
     * refreshList, the paste checks and the archive and delete flows all read it.
     */
    public File currentDir;

    /**
     * Read from SORT_BASE_SEPARATE_KEY (default true) and passed to applySortOrder as
     * separateFolders.
     */
    public boolean showHidden;

    private MaterialShowcaseSequence tutorialShowcase;

    /**
     * Read from SORT_NATURAL_SORT_KEY (default false) and passed to applySortOrder as naturalSort.
     */
    private boolean groupByType;

    private EncodingCheckerTask encodingCheckerTask;

    /**
     * Read from SORT_BASE_FOLDERUP_KEY (default true) and passed to applySortOrder as
     * foldersFirst.
     */
    private boolean sortFolderUp;

    private Disposable comicReader;

    /**
     * Second folder-search root used by setupFolderSearch when it is a readable directory;
     * onCreate also uses it as the fallback start folder and to choose rootFolder.
     */
    private File externalRootDir;

    /**
     * Name of the file produced by the last split-file join that reported completion, set in the
     * type 113 branch of openFileByType.
     */
    public String joinedFileName;

    /**
     * Store of per-folder sort settings; when the sort dialog closes, its count is copied into
     * folderSortCount.
     */
    public FileListLoader folderSortStore;

    /**
     * The file_to_focus extra of the launching intent; when the start path is not itself a file,
     * onCreate turns its file name into fileToSelect.
     */
    private String focusFile;

    public int folderSortCount;

    /**
     * One-shot flag. When it is set, the next open goes to an internal viewer or the open-as
     * chooser instead of the usual route, and each branch of openFileByType and openOtgFile that
     * sees it set resets it to false.
     */
    public boolean skipNextOpen;

    /**
     * Multi-select mode, flipped by toggleMultiSelect. While it is true, a tap toggles a row's
     * selection instead of opening it, and several selection commands skip the switch to tab 13.
     */
    public boolean selectMode;

    private MediaEventReceiver mediaReceiver;

    /**
     * Whether the last selectAll selected everything, so the next call clears instead. navigateTo
     * and leaving select mode reset it, and editFile uses it to label the select-all entry.
     */
    private boolean allSelected;

    /**
     * Double-press-to-close state used by onBackPressed in backKeyMode 1, paired with
     * lastBackPressTime; navigation and item taps clear it.
     */
    private boolean backKeyPending;

    private long lastBackPressTime;

    public ActionMode actionMode;

    /**
     * Raw list of path strings pending for a paste-bar copy or move. onCreate sets it to an empty
     * list, startCopyOrMoveInWindow replaces it, and checkCopyTarget, checkMoveTarget and the
     * paste-bar summary read it.
     */
    ArrayList selectedFiles;

    /**
     * Copied from settings in applyPreferences and applied in onCreate to whichever of listView or
     * gridView is active.
     */
    private boolean enableDragAndDrop;

    public FileThumbNail thumbNailer;

    public boolean showPreviewThumbs;

    private BitmapDrawable checkIcon;

    public HiddenFileFilter hiddenFileFilter;

    private BitmapDrawable folderDrawable;

    private BitmapDrawable bookmarkIcon;

    public int sortOrder;

    /**
     * Command bar faded in and out by setViewModeIcon; toggleMultiSelect hides it at once when
     * select mode starts with defaultFlag set.
     */
    private View commandBar;

    private Toolbar toolbar;

    /**
     * Button whose action depends on clearButtonMode: 0 selects all folders through reloadAdapter,
     * 1 opens the bookmark dialog.
     */
    private ImageButton clearButton;

    /**
     * Its tag holds the index of the entry that stands for the current folder, and the selection
     * listener acts only on picks whose position differs from that tag.
     */
    private Spinner locationSpinner;

    /**
     * Shows the number of selected items, updated by refreshCountText.
     */
    private TextView countView;

    private ImageView locationButton;

    private ImageView filterButton;

    private EditText filterEditText;

    /**
     * Set by setViewModeIcon: 0 when the folder icon is shown, 1 when the bookmark icon is shown;
     * onClick picks clearButton's action from it.
     */
    private int clearButtonMode;

    /**
     * Folder search bar, inflated from its ViewStub on the first showFolderSearch call; it stays
     * null until then, which closeSearchBar checks for.
     */
    private ViewGroup searchBar;

    public SwipeRefreshLayout refreshLayout;

    private ViewGroup filterLayout;

    /**
     * Paste bar. startCopyOrMoveInWindow shows it and sets its tag; the cancel button hides it, as
     * do checkCopyTarget and checkMoveTarget when nothing is pending.
     */
    ViewGroup copyInfoBar;

    /**
     * Auto-complete box of the folder search bar, set up by setupFolderSearch after the stub is
     * inflated.
     */
    private FolderSearchAutoCompleteTextView folderSearchEdit;

    /**
     * Shared debounce time stamp: handleContextMenu drops menu picks within 500 ms of it and
     * onItemClicked drops file opens within 1000 ms; both write it when they let an action
     * through.
     */
    private long lastClickTime = 0L;

    /**
     * When true, a tapped file is handed back through ScrollMain.returnFileResult instead of being
     * opened; it is also written by onSaveInstanceState.
     */
    private boolean hasSavedState = false;

    /**
     * Set in onCreate from the current theme. It picks icon variant 2 instead of 0 for the
     * spinner, shortcut, folder and filter icons.
     */
    public boolean lightTheme = false;

    private boolean hasStorageHeader = false;

    /**
     * Read from SORT_USE_FOLDER_SORT_OPT (default false) and passed to applySortOrder as
     * useFolderSortOption.
     */
    private boolean showDetails = false;

    /**
     * Read from SORT_FOLDER_NAME_ASCEND (default false) and passed to applySortOrder as
     * folderNameAscending.
     */
    private boolean sortFolderNameAscend = false;

    /**
     * Read from SORT_FOLDER_NAME_NATUARAL_SORT (default false) and passed to applySortOrder as
     * folderNaturalSort.
     */
    private boolean multiSelectEnabled = false;

    /**
     * Scope last pushed to the toolbar; setApplyMode updates the toolbar only when a new value
     * differs from it.
     */
    private ApplyScope applyMode = ApplyScope.Undefined;

    /**
     * True when a long press should mark the item and go through the bottom bar and action mode
     * instead of the context menu. onItemClick derives it from the fb_show_longpress_popup
     * preference, and it also silences the select-mode toasts in toggleMultiSelect.
     */
    private boolean defaultFlag = true;

    private final int modeApplyNone;

    private final int modeApplyAll;

    int lastScrollPosition;

    /**
     * Last filter string handed to filterFileList; navigateTo clears it and so does closing the
     * filter box.
     */
    private String searchText;

    private String filterQuery;

    /**
     * Set when filterFileList schedules a filter and cleared by stopFilter; navigateTo saves the
     * scroll state only while it is set.
     */
    private AtomicBoolean searchRunning;

    /**
     * Limits the "USB storage connected" message to one per connection: set when a device
     * attaches, cleared when one detaches.
     */
    private AtomicBoolean usbConnected;

    /**
     * Set when request code 1 returns, and when a direct delete reports a null result while the
     * STARTED_LOLLIPOP_GRANT_ACT extra is true.
     */
    AtomicBoolean grantPending;

    /**
     * Most recent touch, stored by dispatchTouchEvent so the APK branch of openFileByType can test
     * FLAG_WINDOW_IS_OBSCURED; cleared after that test and in releaseResources.
     */
    private MotionEvent lastTouchEvent;

    /**
     * Spinner created by showReadingProgress and closed by dismissProgress; non-null means one is
     * on screen.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared loader instance; navigateTo stops it when moving to a different folder,
     * releaseResources stops it, and refreshFolder clears its memory cache.
     */
    public ImageLoader imageLoader;

    /**
     * Makes onWindowFocusChanged attempt the tutorial overlay only on the first focus gain.
     */
    private boolean guideShown;

    /**
     * The last choices of the detailed-select dialog (mode, enabled, include, exclude, extra),
     * handed back to it on the next open; filterEnabled holds the string "true" or "false".
     */
    private String filterMode;

    private String filterEnabled;

    private String filterInclude;

    private String filterExclude;

    private String filterExtra;

    /**
     * Duration in milliseconds of the smooth scroll in scrollToFirstItem.
     */
    private final int scrollDelayMs;

    /**
     * 20 dp converted to pixels, computed on first use; zero means not yet computed.
     */
    private int iconMarginPx;

    private Runnable refreshScrollRunnable;

    /**
     * Posted by filterFileList with a 100 ms delay and removed again by stopFilter, so quick
     * typing starts one filter task, for the last text only.
     */
    private Runnable deferredSearch;


    /**
     * Only plain values and the two runnables are created here; views, settings and receivers are
     * set up in onCreate.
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
        imageLoader = ImageLoader.getInstance();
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
                // synchronizes on the activity. filter is read when the runnable runs, not when
                // it is posted.
                synchronized (FileBrowserActivity.this) {
                    filterTask = new FilterOfListContentAscTask(FileBrowserActivity.this, filter);
                    filterTask.startTask(new Void[]{null});
                }
            }
        };
    }


    /**
     * Error sink for the RxJava chain in showCreateZipDialog; the throwable is only logged.
     */
    public static void logError(Throwable error) {
        LogUtil.e(error);
    }


    /**
     * Error sink for the shortcut lookup chain in locateFolderShortcut; the throwable is only
     * logged.
     */
    public static void logFailure(Throwable error) {
        LogUtil.e(error);
    }


    /**
     * Error sink for the chain in checkCopyTarget: logs the throwable and shows its message when
     * it has one.
     */
    public static void showError(FileBrowserActivity activity, Throwable error) {
        LogUtil.e(error);
        if (error.getMessage() != null) {
            ToastUtil.show(activity, error.getMessage(), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Main-thread end of checkCopyTarget. sameFolder is true when isChildOrParentRelation matched
     * currentDir against any pending path, and the paste is then refused; otherwise
     * CmdProgressDialog2 runs job 1, copying selectedFiles into currentDir.
     */
    public static void onPasteChecked(FileBrowserActivity activity, Boolean sameFolder) {
        if (sameFolder) {
            ToastUtil.show(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
            return;
        }
        // Job code 1 is the copy job; onMoveResult passes 2 for moves and the delete flows pass 3.
        CmdProgressDialog2.showProgress(activity, 1, activity.getString(R.string.copy_job), activity.currentDir.getAbsolutePath(),
                activity.selectedFiles, new CopyJobCallback(new JobSelectCallback(activity, activity.currentDir.getAbsolutePath(), activity.selectedFiles)));
    }


    /**
     * Asks for a bookmark label; ResultHandler receives the path and the name shown in the dialog.
     */
    private void showAddBookmarkDialog(String path, String name) {
        new AddBookmarkDialog().show(this, name, new ResultHandler(this, path, name));
    }


    /**
     * Scrolls the grid so its first visible child ends half an icon margin below the top. On a 3x
     * screen the margin is 60 px; with a child top of 200 the grid scrolls by 200 - 30 = 170 px
     * over 300 ms. A missing first child throws and is only logged.
     */
    private void scrollToFirstItem() {
        if (iconMarginPx == 0) {
            iconMarginPx = (int) ScreenUtil.convertDpToPixel(FileBrowserActivity.this, 20);
        }
        try {
            Rect hitRect = new Rect();
            View firstItem = gridView.getChildAt(0);
            firstItem.getHitRect(hitRect);
            int scrollY = hitRect.top - iconMarginPx / 2;
            gridView.smoothScrollBy(scrollY, scrollDelayMs);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }


    /**
     * Builds the context menu for one item. The menu ids reach handleContextMenu through
     * bottomMenuSheet, which takes the item from the dialog's tag, so each id added here needs a
     * matching branch there.
     */
    private void showContextMenu(FileItem item) {
        // Replaces any previous dialog first, so no entries of an earlier menu carry over.
        showContextMenu();

        ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();
        // Entry 92 turns on select mode with this item marked; it heads each single-item menu.
        menuItems.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
        // copy
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
        // move
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
        // Delete (19) and rename (20) are offered only for entries the app can read.
        if (item.file.canRead()) {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
            // rename
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
        }
        // get detailed file info
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));
        // Type 1 entries, the ones selectFiles treats as files, also get open-as (22) and the two
        // send entries (23 and 80).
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
        if ((item.mediaType & 0xf0) == 80 || (item.mediaType & 0xf0) == 128 || item.mediaType == 35) {
            // extract zip file
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_extractzip), 25, null, null));
            // Of the archive types, only these get content preview (81); all but 86 also get the
            // comic reader (82).
            if (item.mediaType == 80 || item.mediaType == 85 || item.mediaType == 86 || item.mediaType == 82 || item.mediaType == 92 || item.mediaType == 93 || item.mediaType == 35 || item.mediaType == 81) {
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
                if (item.mediaType != 86) {
                    menuItems.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }
        if (item.type == 1) {
            // HexView
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_hexviewer), 30, null, null));
            // Category 16, which openFileByType sends to the image viewers, also gets image resize
            // (31) and the comic reader (82).
            if ((item.mediaType & 0xf0) == 16) {
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }
            menuItems.add(new MenuItem2(getString(R.string.fun_text_editor), 87, null, null));
        }
        // Type 2 entries, the ones onItemClicked navigates into, get bookmark, shortcut, folder
        // media scan and the .nomedia toggle; other types get the shortcut entry only.
        if (item.type == 2) {
            // add bookmark
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_bookmark), 29, null, null));

            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_shortcut), 28, null, null));
            menuItems.add(new MenuItem2("[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan), 88, null, null));
            if (item.file.canRead()) {
                // A .nomedia file already in the folder means the scan block is on, so the entry
                // carries the "on" icon; handleContextMenu id 26 toggles that file.
                File f = new File(item.file, ".nomedia");
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_prohibitmediascan), 26, f.exists() ? (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_mediascan_prob_on2) : null, null));
            }
        } else {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_shortcut), 28, null, null));
        }
        // The hidden-cabinet move is offered only under the external storage directory, the same
        // test editFile uses.
        if (currentDir != null && currentDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            menuItems.add(new MenuItem2(getString(R.string.to_hidden_cabinet), 62, null, null));
        }

        contextMenuDialog.setTitleText(item.file.getName());
        // The logo follows the entry type: the default file drawable for type 1, the folder
        // drawable for type 2, the unknown drawable otherwise.
        BitmapDrawable d = null;
        if (item.type == 1) {
            d = thumbNailer.mDefaultFileDrawable;
        } else if (item.type == 2) {
            d = thumbNailer.mFolderDrawable;
        } else {
            d = thumbNailer.mUnknownDrawable;
        }
        // No dialog calls are made while finishing; show can still throw, and that is only logged.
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
     * Returns true only in select mode when at least one listed item, selected or not, has media
     * category 16; editFile uses it to decide whether to add the resize entry 31.
     */
    private boolean hasFolderEntries() {
        if (selectMode) {
            if (viewMode == 0) {
                if (listAdapter != null) {
                    for (FileItem obj : listAdapter.items) {
                        if ((obj.mediaType & 0xf0) == 16) {
                            return true;
                        }
                    }
                }
            } else {
                if (gridAdapter != null) {
                    for (FileItem obj : gridAdapter.items) {
                        if ((obj.mediaType & 0xf0) == 16) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Folder switch behind each open path. keepItem goes to the new adapter (callers pass the
     * folder being left or a file to focus), fromRecent goes to the tab's openRecentPath, and
     * useExistingAdapter goes to the adapter constructor. A null target shows a toast and finishes
     * the activity.
     */
    private void navigateTo(File targetDir, File keepItem, boolean fromRecent, boolean useExistingAdapter) {
        if (targetDir == null) {
            ToastUtil.show(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // Any navigation cancels a pending back-to-close press.
        backKeyPending = false;

        // While a filter is running, the scroll state is saved before the list is replaced.
        if (searchRunning.get()) {
            saveScrollState();
        }
        // searchText is cleared before setText(""), so PathTextWatcher sees equal strings and does
        // not start a filter on the new folder.
        if (searchText.length() > 0) {
            searchText = "";
            if (filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setText("");
                KeyboardUtil.hideKeyBoard(FileBrowserActivity.this, filterEditText);
            }
        }

        // In select mode the host is switched to tab index 13 and the path is not recorded as
        // recent; otherwise the host records it through openRecentPath.
        if (selectMode) {
            forwardToTab(13);
        } else {
            ScrollableTabActivity tab = getActiveTabActivity();
            if (tab != null) {
                tab.openRecentPath(targetDir, fromRecent);
            }
        }

        allSelected = false;
        // imageLoader.stop() runs only when the folder actually changes, not when the same folder
        // is reloaded.
        if (!targetDir.equals(currentDir)) {
            imageLoader.stop();
        }
        currentDir = targetDir;
        // The old adapter is reset before a new one is built for currentDir, and only the adapter
        // for the active viewMode is replaced; a null listView or gridView just skips setAdapter.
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
        // Updates the address bar and the location spinner, then closes the folder search bar if
        // it is open.
        locateFolderShortcut(currentDir);
        closeSearchBar();
    }


    /**
     * Cancels the server created by playOtgMedia, if any, and clears the field; an exception from
     * cancel is logged.
     */
    private void stopStreamServer() {
        try {
            if (streamServer != null) {
                streamServer.cancel();
                streamServer = null;
            }
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
    }


    /**
     * Plain navigation: no item to keep and a newly built adapter.
     */
    final void openFolder2(File folder, boolean fromRecent) {
        navigateTo(folder, null, fromRecent, false);
    }


    /**
     * Builds the three image-loader option sets once; the null check on displayImageOptions covers
     * all three because they are always assigned together.
     */
    private void initImageOptions() {
        if (displayImageOptions == null) {
            displayImageOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisc().considerExifParams(true).build();
            thumbImageOptions = DisplayOptionsFactory.thumbnailOptions();
            iconImageOptions = DisplayOptionsFactory.iconOptions();
        }
    }


    /**
     * Wires the folder search box. Suggestions start after 2 typed characters and search the
     * external storage directory plus externalRootDir when that is a readable directory.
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
                    // Canonical paths are compared so a folder reached through a link under
                    // internal storage still counts as inside it; rootFolder becomes internal
                    // storage in that case, "/" otherwise.
                    if (FileUtil.getCanonicalPath(selectedFolder).startsWith(FileUtil.getCanonicalPath(internalRoot))) {
                        rootFolder = internalRoot;
                    } else {
                        rootFolder = new File("/");
                    }
                    // The scroll history belongs to the previous location, so it is reset before
                    // jumping to a search result; the finally block closes the search bar even if
                    // opening fails.
                    resetScrollState();
                    // open folder in browser tab
                    openFolder2(selectedFolder, false);
                } catch (Exception ex) {
                    LogUtil.e(ex);
                } finally {
                    closeSearchBar();
                }
            }
        });
    }


    /**
     * Teardown called from onDestroy. It dismisses dialogs and the tutorial, unregisters both
     * receivers, stops the stream server, image loader and background tasks, and releases
     * thumbnails, the scroll stack and croutons; each step checks for null first.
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

        // unregisterReceiver throws if the receiver is not registered; the error is logged and the
        // field is cleared anyway.
        if (mediaReceiver != null) {
            try {
                unregisterReceiver(mediaReceiver);
            } catch (Exception ex) {
                LogUtil.e("FileBrowserActivity", "Error unregistering SDCardObserver", ex);
            }
            mediaReceiver = null;
        }

        unregisterUsbReceiver();

        stopStreamServer();

        imageLoader.stop();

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

        // Saved scroll positions are dropped with the rest of the screen state.
        if (scrollStack != null) {
            scrollStack.clear();
        }

        try {
            Crouton.cancelAllCroutons();
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
    }


	private void initLocationSpinner() {
		int displayMode = 0; //아이콘 스타일: 라이트 테마이면 2
		if (lightTheme) {
			displayMode = 2;
		}
		// shortCutAdapter keeps this adapter so locateFolderShortcut and onShortcutLocated can
		// search it and append folder entries later.
		FileBrowserShortCutAdapter fileBrowserShortCutAdapter = new FileBrowserShortCutAdapter(this, 3, true);
		shortCutAdapter = fileBrowserShortCutAdapter;
		locationSpinner.setAdapter(fileBrowserShortCutAdapter);
		shortCutAdapter.setLightTheme(lightTheme);
		
		ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();

		//내부저장소는 항상 표시한다.
		final File externalDir = Environment.getExternalStorageDirectory();
		list.add(new ShortCutItem(ShortCutItem.ShortCutType.INNER_STORAGE, externalDir.getName(), externalDir.getAbsolutePath(), DialogHelper2.getPhoneIcon(displayMode)));

		//외부 저장소(외장메모리)를 표시한다.
		if (AppSettings.externalStorageDirs.size() > 0) {
			// The loop stops at the first listed storage folder that is not internal storage and
			// is a directory; that folder becomes the only SD-card entry and externalRootDir.
			for (File sdDir : AppSettings.externalStorageDirs) {
				if (FileUtil.isEqualsFile(sdDir, externalDir)) {
					//내부 공용 저장소는 이미 표시했으므로 여기서는 생략
				} else {
					if (sdDir.isDirectory()) {
						list.add(new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, sdDir.getName(), sdDir.getAbsolutePath(), DialogHelper2.getSdCardIcon(displayMode)));
						//외부 저장소는 하나만 지원하도록 한다.
						this.externalRootDir = new File(sdDir.getAbsolutePath());
						break;
					}
				}
			}
		}

		//시스템 루트도 표시
		File sysRootDir = new File("/");
		list.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", sysRootDir.getAbsolutePath(), DialogHelper2.getDataUsageIcon(displayMode)));

		//OTG 표시
		for (File dir : AppSettings.otgStorageDirs) {
			// On Android 6 (API 23) and later, USB folders are listed even when java.io.File
			// cannot read them, because the selection listener then opens them through a granted
			// document tree.
			if (dir.isDirectory() && dir.canRead() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				list.add(new ShortCutItem(ShortCutItem.ShortCutType.OTG_STORAGE, dir.getName(), dir.getAbsolutePath(), DialogHelper2.getUsbIcon(displayMode)));
			}
		}

		//폴더 검색도 표시
		list.add(new ShortCutItem(ShortCutItem.ShortCutType.SEARCH_FOLDER, getString(com.dalvero.myedit.R.string.search), "", DialogHelper2.getSearchIcon(displayMode)));
		shortCutAdapter.setItems(list);
		if (list.size() > 0) {
			locationSpinner.setSelection(0);
		}
		list.clear();

		// Selection events act only when the spinner tag, an Integer set by onShortcutLocated to
		// the current folder's entry index, differs from the picked position. That makes the
		// listener ignore the setSelection calls that just show the current folder; the initial
		// setSelection(0) is ignored because the tag is still null.
		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Object s = locationSpinner.getTag();
				if (s != null && s instanceof Integer && ((Integer) s).intValue() != position) {
					ShortCutItem shortcutItem = (ShortCutItem) shortCutAdapter.getItem(position);
					if (shortcutItem != null) {
						// Storage and root entries show which volume was picked and drop the
						// scroll history of the previous tree; the search entry opens the folder
						// search bar instead and returns.
						if (shortcutItem.type == ShortCutItem.ShortCutType.SYSTEM_ROOT || shortcutItem.type == ShortCutItem.ShortCutType.INNER_STORAGE
								|| shortcutItem.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE || shortcutItem.type == ShortCutItem.ShortCutType.OTG_STORAGE) {
							if (shortcutItem.type == ShortCutItem.ShortCutType.INNER_STORAGE) {
								ToastUtil.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
							} else if (shortcutItem.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE) {
								ToastUtil.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
							}
							resetScrollState();
							scrollStack.clear();
						} else if (shortcutItem.type == ShortCutItem.ShortCutType.SEARCH_FOLDER) {
							showFolderSearch();
							return;
						}

						// rootFolder becomes "/" for each entry reaching this point, including
						// plain folder entries added by onShortcutLocated.
						rootFolder = new File("/");
						File file = new File(shortcutItem.path);
						// A USB entry that File cannot read on Android 6+ opens as an OtgFile
						// built from its granted document tree. If a permission request for the
						// path has already started, or no tree is granted, nothing opens.
						if (shortcutItem.type == ShortCutItem.ShortCutType.OTG_STORAGE 
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !file.canRead()) {
							if (!OTGFileUtils.didOtgPermStarted(FileBrowserActivity.this, shortcutItem.path)) {
								DocumentFile documentFolder = OTGFileUtils.getDocumentFolder(FileBrowserActivity.this, file);
								if (documentFolder != null) {
									OtgFile targetFile =  new OtgFile(FileBrowserActivity.this, documentFolder.getUri(), true, file.getName());
									openFolder2(targetFile, false);
									return;
								}
							}
						} else {
							openFolder2(file, false);
						}
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// The location button opens the spinner through onClick's performClick branch.
		locationButton.setImageResource(DialogHelper2.getSdCardIcon48(displayMode));
		locationButton.setOnClickListener(this);
	}


	private void openTextFile(File tmpFile) {
		// The fb_not_use_abceditor preference chooses between handing the file to another app by
		// intent and the built-in editor; if no activity handles it, the error is only logged.
		if (AppPrefs.getBooleanPref(this, "fb_not_use_abceditor")) {
			try {
				AbcEditTextUtil.openTextFileByIntent(this, tmpFile);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		} else {
			try {
				AbcEditTextUtil.openTextEditor(this, tmpFile);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		}
	}


	/**
	 * The action listener is cleared before dismissing, and the field is nulled in finally even
	 * when dismiss throws.
	 */
	private void dismissTutorial() {
		if (guideOverlay != null) {
			try {
				guideOverlay.setActionListener(null);
				if (guideOverlay.isShowing()) {
					guideOverlay.dismiss();
				}
			} catch (Exception e) {
				LogUtil.e("Error dismissing guide view", e);
			} finally {
				guideOverlay = null;
			}
		}
	}


	private void finishWithResult(final int resultCode) {
		finishWithResult(null, resultCode);
	}


	private void finishWithResult(Uri data, int resultCode) {
		// The launching intent itself is returned as the result, with its data replaced by the
		// given URI or cleared when data is null.
		Intent rIntent = getIntent();
		if (data != null) {
			rIntent.setData(data);
		} else {
			rIntent.setData(null);
		}
		setResult(resultCode, rIntent);
		LogUtil.d("FileBrowserActivity", "FileBrowser finishing with result " + resultCode + "/" + data);
		finish();
	}


	/**
	 * Selected paths of the active adapter, or a new empty list when that adapter is null. The
	 * adapter's list is returned without copying here, and callers such as deleteSelected append
	 * to it.
	 */
	private ArrayList getSelectedFiles() {
		ArrayList selected = new ArrayList();
		if (viewMode == 0) {
			if (listAdapter != null) {
				selected = listAdapter.getSelectedFiles();
			}
		} else {
			if (gridAdapter != null) {
				selected = gridAdapter.getSelectedFiles();
			}
		}
		return selected;
	}


	//컨텍스트 메뉴 대화상자를 새로 만든다.
	private void showContextMenu() {
		// A previous dialog is dismissed and reset before being dropped, so only the newest dialog
		// is live when the shared callback runs.
		if (contextMenuDialog != null) {
			try {
				if (contextMenuDialog.isShowing()) contextMenuDialog.dismiss();
				contextMenuDialog.reset();
			} catch (Exception ex) {
				LogUtil.e(ex);
			}
			contextMenuDialog = null;
		}

		// The callback is made once and reused; it reads the tag of the dialog that
		// contextMenuDialog points to at the moment of the pick.
		if (bottomMenuSheet == null) {
			bottomMenuSheet = new ResultCallback2() {
				public void onResult(Integer menuId) {
					final FileItem f = (FileItem) contextMenuDialog.getTag();
					handleContextMenu(menuId, f);
				}

				@Override
				public void run(Object param) {
					onResult((Integer) param);
				}
			};
		}
		contextMenuDialog = new ContextMenuDialog(this, null, bottomMenuSheet);
		// requestFeature must come before the dialog's content is set up, so it is called right
		// after construction and before setItems or show.
		contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}


	//검색바가 표시중일때, 검색바를 닫는다.
	private boolean closeSearchBar() {
		// Returns true only when the search bar was visible and has now been hidden; its text is
		// cleared, the keyboard hidden and the spinner put back on the current folder.
		if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
			try {
				folderSearchEdit.setText("");
				searchBar.setVisibility(View.GONE);
				KeyboardUtil.hideKeyBoard(FileBrowserActivity.this, folderSearchEdit);
				//현재 폴더로 Spinner 상태를 되돌린다.
				if (currentDir != null) {
					locateFolderShortcut(currentDir);
				}
			} catch (IllegalArgumentException e) {
				LogUtil.e(e);
			}
			return true;
		}
		return false;
	}


	/**
	 * Starts a paste-bar copy or move. The selected paths plus currentItem's path are stored in
	 * selectedFiles and the bar is shown; the job itself runs later, when copyOkButton is pressed
	 * in the destination folder.
	 */
	private void startCopyOrMoveInWindow(final FileItem currentItem, boolean isCopy) {
		// The previous pending list is emptied before the new selection is gathered.
		if (selectedFiles != null) selectedFiles.clear();
		ArrayList selected = getSelectedFiles();
		if (currentItem != null) {
			if (!selected.contains(currentItem.path)) {
				selected.add(currentItem.path);
			}
		}

		// With nothing selected and no item given, a toast is shown and the bar stays hidden.
		if (selected.size() == 0) {
			ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		selectedFiles = selected;

		// The bar's tag records the job: 85 for copy, 86 for move; onClick reads it when the OK
		// button is pressed.
		if (isCopy) {
			actionTitle.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedFiles.size());
			copyInfoBar.setTag(Integer.valueOf(85)); //복사
		} else {
			actionTitle.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedFiles.size());
			copyInfoBar.setTag(Integer.valueOf(86)); //이동
		}
		copyInfoBar.setVisibility(View.VISIBLE);
		// Shows which rule applies to name conflicts, then fades that hint out after two seconds.
		showConflictPolicyHint();

		//멀티선택모드이면 하단 버튼에서 복사 or 이동 클릭도 가능해야 한다.
		if (selectMode) {
			forwardToTab(13);
		}
	}


	//주소표시줄을 갱신한다.
	private void updateAddressBar(final File currentDir) {
		// Rebuilds the breadcrumb row from the absolute path: each token that passes
		// StringUtils.isNotNull adds a File for the path built so far plus that token, and
		// workingPath grows by "/" + token on each pass, including skipped tokens.
		addressLayout.removeAllViews();
		ArrayList<File> jobs = new ArrayList<File>();
		String path = currentDir.getAbsolutePath();
		if (path.length() > 0) {
			StringBuilder workingPath = new StringBuilder();
			DelimitedSplitter delimitedSplitter = new DelimitedSplitter(path, "/");
			String token;
			while (delimitedSplitter.hasMoreTokens()) {
				token = delimitedSplitter.nextToken();
				
				if (StringUtils.isNotNull(token)) {
					if (workingPath.length() > 0) {
						File f = new File(workingPath + "/" + token);
						jobs.add(f);
					} else {
						File f = new File(token);
						jobs.add(f);
					}
				}
				workingPath.append("/" + token);
			}
		}

		// When no segment was produced, as for "/", a single "/" entry is shown; its name is
		// empty, so the label falls back to the path "/".
		if (jobs.size() == 0) {
			jobs.add(new File("/"));
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < jobs.size(); i++) {
			final File f = jobs.get(i);
			final View addressView = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrowIv = (ImageView) addressView.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) addressView.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) addressView.findViewById(R.id.nameTv);

			// Folders whose name is empty, such as the root, are labelled with their full path.
			String name = f.getName();
			if (TextUtils.isEmpty(name)) nameTv.setText(f.getPath());
			else nameTv.setText(name);
			iconIv.setVisibility(View.GONE);

			//첫번째 항목은 화살표를 표시하지 않는다.
			if (i == 0) rightArrowIv.setVisibility(View.GONE);

			// Each entry carries the folder it opens in its tag; a click clears the scroll history
			// and opens that folder, but only when scrollStack exists.
			addressView.setTag(f);
			addressView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						File updir = (File) v.getTag();
						if (scrollStack != null) {
							scrollStack.clear();
							openFolder2(updir, false);
						}
					}
				}
			});

			//마지막 항목(현재 폴더)은 강조색으로 표시
			if (i == jobs.size() - 1) {
				// The last entry is the current folder and gets an opaque ARGB text colour
				// constant to set it apart.
				nameTv.setTextColor(0xFF3C9B6F);
			}

			UIControlUtil.viewBackGroundSelector(addressView, this);
			addressLayout.addView(addressView);
		}

		//스크롤뷰의 포커스를 맨 우측으로 이동시킨다.
		addressScrollView.post(new Runnable() {
			@Override
			public void run() {
				// The scroll is posted so it runs after the new children have been laid out;
				// scrolling at once would use the old content width.
				addressScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}


	//압축하기
	private void createArchive(final String type, final String interDirectoryName, final String splitSize, final String password,
			final StringBuilder errorMsg, final ArrayList selection, final String source, final String targetDir,
			final int level, boolean deleteAfterCompress, final ArrayList contents) {

		//압축 대화상자를 보여준다.
		CreateZipDialog.show(this, currentDir, type, interDirectoryName, splitSize, password,
			errorMsg.toString(), selection, source, targetDir, level, deleteAfterCompress, new ResultCallback2() {
				// The dialog reports an Object; this bridge casts it to the String[] handled by
				// the overload below.
				@Override
				public void run(Object param) {
					run((String[]) param);
				}

				// Handles the create-archive dialog's eight values: [0] name, [1] and [2] passed
				// on to the compressor, [3] split size, [4] archive type, [5] compression level,
				// [6] use-service flag, [7] backup flag. It validates them and starts compression
				// in the service or in a progress dialog.
				public void run(final String[] values) {
					// Anything other than exactly eight values, or an empty name or values[1],
					// ends silently.
					if (values == null || values.length != 8) return;
					
					if (TextUtils.isEmpty(values[0]) || TextUtils.isEmpty(values[1])) return;

					try {
						// An invalid file name ends here without a message.
						if (!Util.isValidFileName(values[0])) {
							//사용할 수 없는 파일명입니다.
							return;
						}
						//확장자명을 지정한다.
						String fileExt = "zip";
						// values[4] is the archive type: "7zip" gives .7z, "jar" gives .jar,
						// anything else .zip. For example, name "photos" with type "7zip" targets
						// photos.7z in currentDir.
						if (values[4].equalsIgnoreCase("7zip")) {
							fileExt = "7z";
						} else if (values[4].equalsIgnoreCase("jar")) {
							fileExt = "jar";
						}
						
						final String filename2 = values[0] + "." + fileExt;

						//파일명이 중복되면 알린다.
						final File zipfile = new File(currentDir.getAbsolutePath() + File.separator + filename2);
						// An existing file with that name is not overwritten; a toast names it and
						// nothing starts.
						if (zipfile.exists()) {
							String msg = String.format(FileBrowserActivity.this.getString(R.string.msg_exist_filename), filename2);
							ToastUtil.show(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
							return;
						}

						//분할 파일 사이즈를 Byte 단위로 환산
						long divideSizeByte = 0;
						// values[3] is the split size in bytes; blank or unparsable text means 0,
						// no splitting.
						if (StringUtils.isNotNull(values[3])) {
							try {
								divideSizeByte = Long.parseLong(values[3]);
							} catch (Exception e) {
								divideSizeByte = 0;
							}
						}
						
						int compressionLevel = 0;
						// values[5] is the compression level; blank or unparsable text means 0.
						if (StringUtils.isNotNull(values[5])) {
							try {
								compressionLevel = Integer.parseInt(values[5]);
							} catch (Exception e) {
								compressionLevel = 0;
							}
						}

						//최소한 100kb 이상은 되어야 한다.
						if (divideSizeByte > 0 && divideSizeByte < 100 * 1024) {
							// Split sizes from 1 to 102399 bytes are refused, while 0 passes as no
							// split; for example 51200 is rejected and 102400 accepted.
							ToastUtil.show(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
							return;
						}

						// Only the exact string "true" turns either option on.
						boolean useService = "true".equals(values[6]);
						final boolean backupAfterWork = "true".equals(values[7]);

						//use Service Module
						if (useService && UnZipServiceManager.getInstance() != null) {
							// The service branch needs a manager instance and a host tab activity;
							// without a host it does nothing apart from the refresh below.
							if (getActiveTabActivity() != null) {
								if (UnZipServiceManager.getInstance().isConnected()) {
									UnZipServiceManager.getInstance().compress(zipfile, values[1], values[2], values[4], compressionLevel, divideSizeByte, backupAfterWork, contents);
								} else {
									// Final copies let the listener below use the parsed values
									// after this method returns.
									final int _compressionLevel = compressionLevel;
									final long _divideSizeByte = divideSizeByte;
									//서비스 연결 후 압축을 시작한다.
									UnZipServiceManager.getInstance().addListener(new ServiceListener() {
										@Override
										public void onDisconnected() {
											UnZipServiceManager.getInstance().removeListener(this);
											FileBrowserActivity.this.isFinishing();
										}

										@Override
										public void onConnected() {
											// The listener is one-shot: it removes itself first,
											// then compresses unless the activity is finishing by
											// the time the service connects.
											UnZipServiceManager.getInstance().removeListener(this);
											if (FileBrowserActivity.this.isFinishing()) {
												return;
											}
											UnZipServiceManager.getInstance().compress(zipfile, values[1], values[2], values[4], _compressionLevel, _divideSizeByte, backupAfterWork, contents);
										}
									});
									UnZipServiceManager.getInstance().connect();
								}
							}
							// The list is refreshed at once in the service branch, while the job
							// runs elsewhere.
							refreshList();
						} else {

							// Without the service, ZipProgressDialogEx runs the job here. Its
							// callback shows a crouton only if the archive file exists afterwards
							// and refreshes either way; the list is also refreshed right after
							// starting.
							ZipProgressDialogEx.startArchive(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.do_archive),
								zipfile, values[1], values[2], values[4], compressionLevel, divideSizeByte, backupAfterWork, contents, new ResultCallback2() {
								public void onFinished(Boolean result) {
									if (result != null && result.booleanValue()) {
										try {
											if (zipfile.exists() && zipfile.isFile()) {
												Crouton.cancelAllCroutons();
												Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_created_archive_file), Style.INFO).show();
											}
										} catch (Exception e) {
											LogUtil.e(e);
										}
									}
									refreshList();
								}

								@Override
								public void run(Object param) {
									onFinished((Boolean) param);
								}
							});
							refreshList();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}

				}
			});
	}


	/**
	 * Asks how to play a USB audio or video file: copy it to local storage and then open it, open
	 * the document URI directly, or stream it through a MediaStreamServer URL.
	 */
	private void playOtgMedia(final FileItem item, final OtgFile fileOtg) {
		new OTGMediaFileExecChooser().questionStreamingPlayOnOtg(this, item, fileOtg, new ResultCallback2() {
			public void onChosen(OTGMediaFileExecChooser.MEDIA_EXEC_MANNER chose) {
				if (isFinishing()) return;
				// Settings are read again before the chosen way is acted on.
				applyPreferences();
				// The copy-then-open choice runs MarshMallowOtgFileExecTask and opens the created
				// copy only when the task reports success.
				if (chose == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.COPY_AFTER_EXEC) {
					MarshMallowOtgFileExecTask.launch(FileBrowserActivity.this, fileOtg, new BiCallback() {
						@Override
						public void onResult(Object result, Object createdFilepath) {
							onFileCreated((Boolean) result, (String) createdFilepath);
						}

						public void onFileCreated(Boolean result, String createdFilepath) {
							if (result != null && result) {
								File newfile = new File(createdFilepath);
								openFile(item, newfile);
							}
						}
					});
				} else if (chose == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.JUST_EXEC) {
					// 동영상/음악 파일 실행만한다.
					final int mediaType = item.mediaType;
					// Category 64 is handed to a video player and 48 to an audio player;
					// openOtgFile calls this method only for those two categories.
					if ((mediaType & 0xF0) == 64) { //동영상
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(fileOtg.getUri(), "video/*");
							// The receiving player gets read permission on the document URI and
							// starts in a new task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} catch (Exception e) {
							LogUtil.e(e);
							if (StringUtils.isNotNull(e.getMessage())) {
								ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
							}
						}
					} else if ((mediaType & 0xF0) == 48) { //음악
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(fileOtg.getUri(), "audio/*");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} catch (Exception e) {
							LogUtil.e(e);
							if (StringUtils.isNotNull(e.getMessage())) {
								ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
							}
						}
					}
				} else if (chose == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.STREAMING) {
					try {
						// A new stream server is created for each streaming request and replaces
						// the one held in streamServer.
						stopStreamServer();
						// The server is built with the external storage directory and the USB
						// file, and the player is given its stream URL.
						streamServer = new MediaStreamServer(Environment.getExternalStorageDirectory(), fileOtg);
						final int mediaType = item.mediaType;
						if ((mediaType & 0xF0) == 64) { //동영상
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(streamServer.getStreamUrl()), "video/*");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(intent);
							} catch (Exception e) {
								LogUtil.e(e);
								if (StringUtils.isNotNull(e.getMessage())) {
									ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
								}
							}
						} else if ((mediaType & 0xF0) == 48) { //음악
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(streamServer.getStreamUrl()), "audio/*");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(intent);
							} catch (Exception e) {
								LogUtil.e(e);
								if (StringUtils.isNotNull(e.getMessage())) {
									ToastUtil.show(FileBrowserActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
								}
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}

			@Override
			public void run(Object param) {
				onChosen((OTGMediaFileExecChooser.MEDIA_EXEC_MANNER) param);
			}
		});
	}

    /**
     * Encoding check for code files; startEncodingCheck stops the previous check before starting
     * another, and stopEncodingCheck stops it on release.
     */
    private EncodingCheckerTask encodingTask;

    /**
     * Pending shortcut lookup; locateFolderShortcut disposes it before starting a new one, so a
     * slower earlier lookup cannot select the entry of a folder already left.
     */
    private io.reactivex.rxjava3.disposables.Disposable locateDisposable;

    /**
     * Name, not path, of a file in currentDir to focus on the next reload; reloadCurrentFolder
     * consumes it.
     */
    private String fileToSelect;

    /**
     * Read by onResume to decide whether to reload; reloadCurrentFolder clears it.
     */
    private boolean needRefresh;

    /**
     * Set by onPause and cleared by onResume.
     */
    private boolean paused = false;

    /**
     * Bookmark count read on a background thread after the bookmark dialog closes without a pick.
     */
    int bookmarkCount;

    /**
     * Text for the next filter task; filterFileList writes it under the activity lock and
     * deferredSearch reads it when it runs.
     */
    private String filter;


    /**
     * Same constants as ApplyScope; applyMode and setApplyMode use ApplyScope.
     */
    public enum ApplyType {
        Undefined,
        Default,
        AllApply,
        FolderOnlyApply
    }


    /**
     * reload the current folder, selecting the pending file when it exists
     */
    final void reloadCurrentFolder() {
        // Reloading satisfies any pending refresh request, so the flag is cleared first.
        needRefresh = false;
        // fileToSelect is cleared in finally whether or not the file exists, so a name is tried
        // once. For example, a fileToSelect of "a.jpg" that exists in currentDir opens its parent
        // with a.jpg as the kept item.
        String fileName = fileToSelect;
        if (fileName != null && fileName.length() > 0) {
            try {
                File file = new File(currentDir, fileToSelect);
                if (file.exists()) {
                    navigateTo(file.getParentFile(), file, false, false);
                    return;
                }
            } finally {
                fileToSelect = null;
            }
        }
        // Otherwise the same folder is opened again, which builds a new adapter.
        openFolder2(currentDir, false);
    }


    /**
     * listen for usb storage being attached or detached
     */
    private void registerUsbReceiver() {
        // Actions are given as strings; attach shows one message per connection on the UI thread,
        // and detach re-arms it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.hardware.usb.action.USB_STATE");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    intent.getExtras().getBoolean("connected");
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    if (!FileBrowserActivity.this.isFinishing()) {

                        // The finishing check is repeated inside the runnable because the activity
                        // may start finishing between posting and running.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!FileBrowserActivity.this.isFinishing()) {
                                    try {
                                        if (!usbConnected.get()) {
                                            usbConnected.set(true);
                                            Crouton.cancelAllCroutons();
                                            Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected),
                                                    Style.INFO).show();
                                        }
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }
                            }
                        });
                    }

                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    usbConnected.set(false);
                }

            }

        };
        // Registered in onCreate; releaseResources unregisters it through unregisterUsbReceiver.
        registerReceiver(usbReceiver, intentFilter);
    }


    /**
     * ask whether to keep the folder's files out of the media database
     * @param dir - target folder
     * @param longpress - option handed on to the dialog
     */
    private void promptProhibitMediaScan(final File dir, final boolean longpress) {
        // Only existing folders get the dialog; longpress is passed through as the dialog's
        // option.
        if (dir.exists() && dir.isDirectory()) {
            final ResultCallback2<Boolean> callback = new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            };

            FolderRemoveDataInMediaDBDialog.showRemoveDialog(this, getString(R.string.popup_menitem_prohibitmediascan), dir, longpress,
                    callback);
        }
    }


    /**
     * select all the list item or clear all the selection
     */
    private void selectAll() {

        // Outside select mode the host is switched to tab 13 first, and nothing happens when there
        // is no host.
        if (!selectMode) {
            if (!forwardToTab(13))
                return;
        }

        // Selects every item when allSelected is false, clears the selection otherwise, then flips
        // the flag.
        if (viewMode == 0) {
            if (listAdapter != null) {
                if (allSelected == false) {
                    listAdapter.selectAll();
                } else {
                    listAdapter.clearSelection();
                }
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                if (allSelected == false) {
                    gridAdapter.selectAll();
                } else {
                    gridAdapter.deselectAll();
                }
                gridAdapter.notifyDataSetChanged();
            }
        }
        allSelected = !allSelected;
    }

    /**
     * Inverts each item's selection in the active adapter, switching the host to tab 13 first when
     * not in select mode.
     */
    private void clearSelection() {
        if (selectMode || forwardToTab(13)) {

            if (viewMode == 0) {
                FolderAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.invertSelection();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                FolderAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.invertSelection();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the items that match the detailed-select criteria; showDetailedSelect passes the
     * mode and the lower-cased include, exclude and extra strings.
     */
    private void applyFilter(String ext, String categoryType, String distStr1, String distStr2) {
        if (selectMode || forwardToTab(13)) {

            if (viewMode == 0) {
                FolderAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.selectByFilter(ext, categoryType, distStr1, distStr2);
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                FolderAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.selectByFilter(ext, categoryType, distStr1, distStr2);
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects all folders in the active adapter; clearButton in mode 0 and the "folder" mode of
     * the detailed-select dialog call it.
     */
    private void reloadAdapter() {
        if (selectMode || forwardToTab(13)) {

            if (viewMode == 0) {
                FolderAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.selectAllFolders();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                FolderAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.selectAllFolders();
                    gridAdapter.notifyDataSetChanged();
                }

            }
        }
    }


    /**
     * ask which kind of media scan to run for the folder
     */
    private void showMediaScannerSelect(final File folder, final boolean useScanDialog) {
        // Type 1 runs the full media scan. Type 2 scans this folder in MediaScanDialog when
        // useScanDialog is true, and otherwise goes to the .nomedia prompt; option is passed
        // through in both cases.
        MediaScannerSelectDialog.showSelectDialog(this, getString(R.string.media_scanner_which_type),
                getString(R.string.media_scanner_which_type_sel_msg), 2, useScanDialog, new BiCallback<Integer, Boolean>() {
            @Override
            public void onResult(Integer type, Boolean option) {
                if (type != null) {
                    if (type.intValue() == 1) {
                        FileBrowserActivity.this.startFullMediaScan();
                        return;
                    }
                    if (type.intValue() == 2) {
                        if (useScanDialog) {
                            String title = FileBrowserActivity.this.getString(R.string.tooltip_media_scan);
                            MediaScanDialog.show(FileBrowserActivity.this, title, folder, option, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                }
                            });
                            return;
                        }
                        FileBrowserActivity.this.promptProhibitMediaScan(folder, option);
                    }
                }
            }
        });
    }


    /**
     * build the sort order for the given type and optionally store the choice
     */
    private void applySortOrder(int sortType, boolean ascending, boolean separateFolders, boolean foldersFirst,
            boolean naturalSort, boolean useFolderSortOption, boolean folderNameAscending, boolean folderNaturalSort,
            boolean save) {
        // Types 33 and 34 turn natural sort off, 35 also forces separate folders, and 36 is stored
        // as type 32 with folders separate and first, ascending, and every other flag off. For
        // example, (33, ascending true, naturalSort true) builds type 33 with naturalSort false.
        switch (sortType) {
            case 32:
                sortSetting = FileSortOrder.create(32, separateFolders, foldersFirst, ascending, naturalSort,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 33:
                sortSetting = FileSortOrder.create(33, separateFolders, foldersFirst, ascending, false,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 34:
                sortSetting = FileSortOrder.create(34, separateFolders, foldersFirst, ascending, false,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 35:
                sortSetting = FileSortOrder.create(35, true, foldersFirst, ascending, false,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 36:
                // These resets for type 36 are also what the save below writes, so the three
                // folder options are stored as false.
                useFolderSortOption = false;
                folderNameAscending = false;
                folderNaturalSort = false;
                sortSetting = FileSortOrder.create(32, true, true, true, false, false, false, false);
                break;
            default:
                // An unknown type leaves sortSetting unchanged, saves nothing and applies nothing.
                return;
        }
        // The raw sortType, 36 and not 32, is what gets saved, so applyPreferences rebuilds the
        // same order on the next start.
        if (save) {
            AppPrefs.getInstance().setSortType(this, sortType);
            AppPrefs.getInstance().setSortAsc(this, ascending);
            AppPrefs.setBooleanPref(this, "SORT_BASE_SEPARATE_KEY", separateFolders);
            AppPrefs.setBooleanPref(this, "SORT_BASE_FOLDERUP_KEY", foldersFirst);
            AppPrefs.setBooleanPref(this, "SORT_NATURAL_SORT_KEY", naturalSort);
            AppPrefs.setBooleanPref(this, "SORT_USE_FOLDER_SORT_OPT", useFolderSortOption);
            AppPrefs.setBooleanPref(this, "SORT_FOLDER_NAME_ASCEND", folderNameAscending);
            AppPrefs.setBooleanPref(this, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNaturalSort);
        }
        // Type 36 shows as the default scope and any other accepted type as applied to all.
        setApplyMode(sortType == 36 ? ApplyScope.Default : ApplyScope.AllApply);
    }


    /**
     * select the shortcut matching the folder, adding one when none matches
     */
    private void locateFolderShortcut(final File dirlink) {
        // A lookup still in flight for the previous folder is disposed, so its result cannot move
        // the spinner.
        try {
            io.reactivex.rxjava3.disposables.Disposable disposable = this.locateDisposable;
            if (disposable != null) {
                disposable.dispose();
                this.locateDisposable = null;
            }

            int iconType = lightTheme ? 2 : 0;

            // The address bar is rebuilt at once on the main thread; only the shortcut search runs
            // off it.
            updateAddressBar(dirlink);

            // A non-directory skips the spinner update.
            if (dirlink.isDirectory()) {
                final int folderIconType = iconType;
                // Scans the shortcut entries on an IO thread for one whose path equals the folder
                // and returns its index or -1; onShortcutLocated then acts on the main thread.
                locateDisposable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                    // index of the matching shortcut, or -1
                    for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                        ShortCutItem sci = (ShortCutItem) shortCutAdapter.getItem(i);
                        if (FileUtil.isEqualsFile(dirlink.getAbsolutePath(), sci.path)) {
                            return i;
                        }
                    }
                    return -1;
                }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> onShortcutLocated(this, dirlink, folderIconType, result),
                                error -> logFailure(error));
            }

        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }


    /**
     * toggle the visibility of view with a fade effect
     * @param v
     * @param onoff
     */
    private void fadeView(final View v, boolean onoff) {
        // Both directions take 500 ms. Showing starts from alpha 0 and sets the listener to null,
        // so the hide listener, which sets GONE when its animation ends, is not carried over to
        // the fade-in.
        try {
            if (onoff) {
                v.setAlpha(0.0f);
                v.setVisibility(View.VISIBLE);
                v.animate().alpha(1.0f).setDuration(500).setListener(null);
            } else {
                v.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                    }
                });
            }
        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }


    /**
     * set the view mode icon and fade the command bar in or out
     * @param onoff
     * @param mode
     */
    final void setViewModeIcon(boolean onoff, int mode) {

        if (onoff) {
            // Mode 0 uses the folder icon; any other mode uses the bookmark icon and sets
            // clearButtonMode to 1.
            if (mode == 0) {
                if (clearButton != null) {
                    clearButton.setImageDrawable(folderDrawable);
                }
                clearButtonMode = 0;
            } else {
                if (clearButton != null) {
                    clearButton.setImageDrawable(bookmarkIcon);
                }
                clearButtonMode = 1;
            }
            fadeView(commandBar, true);
        } else {
            // Hiding leaves the icon and clearButtonMode unchanged.
            fadeView(commandBar, false);
        }
    }


    /**
     * Shows which name-conflict rule applies to the paste (copyType 0 skip, 1 overwrite, 2
     * rename); any other value hides the text. The bar fades out after 2000 ms.
     */
    private void showConflictPolicyHint() {
        String tmpStr = getString(R.string.file_already_exist) + " ";
        String str = "";
        switch (AppSettings.get().copyType) {
        case 0:
            str = tmpStr + getString(R.string.skip_capital);
            break;
        case 1:
            str = tmpStr + getString(R.string.overwrite_capital);
            break;
        case 2:
            str = tmpStr + getString(R.string.rename_capital);
            break;
        default:
            str = "";
            break;
        }

        if (str.length() > 0) {
            copyOptionText.setVisibility(View.VISIBLE);
            copyOptionText.setText(str);
        } else {
            copyOptionText.setVisibility(View.GONE);
        }

        copyOptionText.setTextColor(ColorUtil.getAccentColor(this));
        // A fade already running on the bar is cancelled before the bar is shown again.
        if (copyOptionToolTipBar.getAnimation() != null) {
            copyOptionToolTipBar.getAnimation().cancel();
        }
        copyOptionToolTipBar.setVisibility(View.VISIBLE);

        copyOptionToolTipBar.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    Animation alpha = AnimationUtils.loadAnimation(FileBrowserActivity.this, android.R.anim.fade_out);
                    // setFillAfter keeps the bar transparent once faded until the end listener
                    // sets it GONE; both steps are skipped if the activity is finishing.
                    alpha.setFillAfter(true);
                    copyOptionToolTipBar.startAnimation(alpha);
                    alpha.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (!isFinishing()) {
                                copyOptionToolTipBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }, 2000);

    }


    /**
     * The search bar is inflated from its ViewStub on first use and reused after that; if
     * inflation fails it stays null and nothing is shown.
     */
    private void showFolderSearch() {
        if (searchBar == null) {
            try {
                ViewStub stub = (ViewStub) findViewById(R.id.folderSearchStub);
                View v = stub.inflate();
                searchBar = (ViewGroup) v.findViewById(R.id.folderSearchLayout);
                folderSearchEdit = (FolderSearchAutoCompleteTextView) v.findViewById(R.id.folderSearchEd);
                searchCancelIcon = (ImageView) v.findViewById(R.id.folderSearchCancelIv);
                searchProgress = (ProgressBar) v.findViewById(R.id.folderSearchPb);
                folderSearchEdit.setDividerHide();

                // The cancel icon first clears typed text; a tap on empty text closes the bar.
                searchCancelIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (folderSearchEdit.getText().toString().length() > 0) {
                            folderSearchEdit.setText("");
                        } else {
                            closeSearchBar();
                        }
                    }
                });
                setupFolderSearch();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (searchBar != null) {
            if (searchBar.getVisibility() != View.VISIBLE) {
                searchBar.setVisibility(View.VISIBLE);
            }
            // The keyboard is opened 300 ms later, after the bar has become visible, unless the
            // activity has been destroyed by then.
            searchBar.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (ActivityUtil.isActivityDestroyed(FileBrowserActivity.this)) {
                        return;
                    }
                    KeyboardUtil.showKeyBoard(FileBrowserActivity.this, folderSearchEdit, true);
                }

            }, 300);
        }
    }


    /**
     * Copies or moves through FileCopyMoveActivity. When any selected item has depth > 0, full
     * paths go out with extra_open_folder; otherwise bare names go out with extra_current_folder.
     * The chosen folder comes back through onActivityResult.
     */
    private void startCopyMove(FileItem selectedItem, boolean isCopy) {
        ArrayList<FileItem> selectedItems = getItemList();
        if (selectedItem != null) {
            if (!selectedItems.contains(selectedItem)) {
                selectedItems.add(selectedItem);
            }
        }

        if (selectedItems.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // A single item with depth above 0 switches the whole list to full paths.
        boolean folderCopy = false;
        for (FileItem fi : selectedItems) {
            if (fi.depth > 0) {
                folderCopy = true;
                break;
            }
        }

        // For example, two items of depth 0 in currentDir go out as the names ["a.txt", "b.txt"],
        // resolved against currentDir.
        ArrayList<String> filesPath = new ArrayList<String>();
        for (FileItem fi : selectedItems) {
            if (!folderCopy) {
                filesPath.add(fi.name);
            } else {
                filesPath.add(fi.path);
            }
        }
        String[] files = new String[filesPath.size()];
        filesPath.toArray(files);

        Intent i = new Intent(this, FileCopyMoveActivity.class);
        if (folderCopy) {
            i.putExtra("extra_open_folder", currentDir.getAbsolutePath());
        } else {
            i.putExtra("extra_current_folder", currentDir.getAbsolutePath());
        }
        if (files.length > 10 || folderCopy) {
            try {
                // large lists are handed over through a cache file
                IntentUtil.writeStringArrayForIntent(this, "filecopymove_cache", files);
            } catch (IOException e) {
                LogUtil.e(e);
                String msg = e.getMessage();
                if (StringUtils.isNotNull(msg)) {
                    ToastUtil.show(this, msg, Toast.LENGTH_SHORT);
                }
                // If writing the cache file fails, the activity is not started.
                return;
            }
        } else {
            i.putExtra("extra_file_name_array", files);
        }
        i.putExtra("extra_is_copy", isCopy);
        // The result arrives in onActivityResult under REQ_PICK_INTERNAL_FOLDER, and an OK result
        // opens the returned folder.
        startActivityForResult(i, REQ_PICK_INTERNAL_FOLDER);
    }


    /**
     * Main-thread end of checkMoveTarget: a true result refuses the move, otherwise
     * CmdProgressDialog2 runs job 2, moving selectedFiles into currentDir with ScanGrantCallback
     * as its result handler.
     */
    public static void onMoveResult(FileBrowserActivity this_class, Boolean value) {
        if(value == true) {

            ToastUtil.show(this_class, this_class.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
        } else {
            CmdProgressDialog2.showProgress(this_class, 2, this_class.getString(R.string.move_job), this_class.currentDir.getAbsolutePath(),
                                            this_class.selectedFiles, new ScanGrantCallback(this_class));
        }
    }


    /**
     * Debounced filter start. It cancels any scheduled or running filter, stores the text and
     * posts deferredSearch after 100 ms; synchronized on the activity together with stopFilter and
     * deferredSearch's block.
     */
    private synchronized void filterFileList(String filterString) {
        stopFilter();
        filter = filterString;
        filterEditText.postDelayed(deferredSearch, 100L);
        // searchRunning is set when the filter is scheduled, before the task exists.
        searchRunning.set(true);
    }


    /**
     * Applies the folder chosen in FileCopyMoveActivity: the folder is opened first, then
     * rootFolder is replaced. Either half may be null and is then skipped.
     */
    public static void onFolderPicked(FileBrowserActivity this_class, Pair<File, File> result) {
        File result_dir = result.first;
        File result_root = result.second;

        if(result_dir != null) {
            this_class.openFolder(result_dir, false);
        }
        if(result_root != null) {
            this_class.rootFolder = result_root;
        }

    }


    /**
     * A match selects that entry after setting the tag to its index, so the spinner listener
     * ignores the selection.
     */
    public static void onShortcutLocated(FileBrowserActivity activity, File dirlink, int iconType, Integer result) {
        if (result.intValue() >= 0) {
            activity.locationSpinner.setTag(result);
            activity.locationSpinner.setSelection(result.intValue());
            return;
        }
        // Without a match, a plain-folder entry already at the end is removed before the new one
        // is appended, so at most one such entry trails the list. For example, with five entries
        // ending in the search entry, the folder lands at index 5, and the next lookup replaces
        // it.
        ShortCutAdapter adapter = activity.shortCutAdapter;
        ShortCutItem lastItem = (ShortCutItem) adapter.getItem(adapter.getCount() - 1);
        ShortCutItem.ShortCutType folderType = ShortCutItem.ShortCutType.NORMAL_FOLDER;
        if (lastItem.type == folderType) {
            activity.shortCutAdapter.getItems().remove(lastItem);
        }
        ShortCutItem sci = new ShortCutItem(folderType, dirlink.getName(),
                dirlink.getAbsolutePath(), DialogHelper2.getFolderIcon(iconType), activity.rootFolder);
        activity.shortCutAdapter.addItem(sci);
        // The tag is set before setSelection so the listener sees equal values and does not
        // navigate again.
        activity.locationSpinner.setTag(Integer.valueOf(activity.shortCutAdapter.getCount() - 1));
        activity.locationSpinner.setSelection(activity.shortCutAdapter.getCount() - 1);
    }


    private void startFullMediaScan() {
        MediaScanUtil.confirmAndScan(this);
    }


    /**
     * Main-thread end of showCreateZipDialog. The casts follow the order of its Arrays.asList:
     * title, label, name, warning, list text, charsets, encoding, type, level, keep-path flag,
     * paths.
     */
    public static void onArchiveParams(FileBrowserActivity activity, List value) {
        if (value != null) {
            activity.createArchive((String) value.get(0), (String) value.get(1), (String) value.get(2), (String) value.get(3),
                    (StringBuilder) value.get(4), (ArrayList) value.get(5), (String) value.get(6), (String) value.get(7),
                    (Integer) value.get(8), (Boolean) value.get(9), (ArrayList) value.get(10));
        }
    }


    /**
     * Stops a running encoding check and clears the field; also called from releaseResources.
     */
    private void stopEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stopTask();
            encodingTask = null;
        }
    }


    /**
     * Error sink for checkMoveTarget's chain: logs the throwable and shows its message when it has
     * one.
     */
    public static void onTaskError(FileBrowserActivity activity, Throwable e) {
        LogUtil.e(e);
        if (e.getMessage() != null) {
            ToastUtil.show(activity, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }


    private synchronized void stopFilter() {
        // Removes a deferredSearch that has not run yet and stops a running task; synchronized so
        // it cannot interleave with deferredSearch assigning filterTask.
        filterEditText.removeCallbacks(deferredSearch);
        FilterOfListContentAscTask task = filterTask;
        if (task != null) {
            task.stopTask();
            filterTask = null;
        }
        searchRunning.set(false);
    }


    /**
     * Reads the field once, unregisters, logs an unregister failure, and clears the field either
     * way.
     */
    private void unregisterUsbReceiver() {
        BroadcastReceiver receiver = usbReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                LogUtil.e("FileBrowserActivity", "Error unregistering UsbStateReceiver", e);
            }
            usbReceiver = null;
        }
    }


    /**
     * Error sink for the folder resolution in onActivityResult; only the message is logged.
     */
    public static void logErrorMessage(Throwable e) {
        LogUtil.e("Error", e.getMessage());
    }


    /**
     * Shows the bookmark list. A picked folder that exists clears the scroll history, sets
     * rootFolder by whether it lies under external storage, and opens it; a missing folder only
     * shows a toast.
     */
    private void showBookmarkDialog() {
        BookMarkDialog.show(this, getString(R.string.title_bookmark), new ResultCallback2<String[]>() {
            @Override
            public void run(String[] paths) {
                if (paths != null && paths.length >= 1) {
                    File file = new File(paths[0]);
                    if (file.exists() && file.isDirectory()) {
                        FileBrowserActivity.this.scrollStack.clear();
                        if (file.getAbsolutePath()
                                .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            FileBrowserActivity.this.rootFolder = Environment.getExternalStorageDirectory();
                        } else {
                            FileBrowserActivity.this.rootFolder = new File("/");
                        }
                        FileBrowserActivity.this.openFolder2(file, false);
                        return;
                    }
                    ToastUtil.show(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
                    return;
                }
                // When the dialog returns no path, the bookmark count is read on the task
                // executor, and a count of zero hides the command bar on the UI thread.
                ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowserActivity.this.bookmarkCount = ImageViewerApp.getMainDb().getBookmarks().getCount();
                        if (FileBrowserActivity.this.bookmarkCount == 0) {
                            FileBrowserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FileBrowserActivity.this.setViewModeIcon(false, 1);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Stored sort type: applyPreferences reads it from the saved sort type (default 36), and it is
     * passed to applySortOrder as sortType.
     */
    public int listItemSize;

    /**
     * Showcase for the extract dialog; the dialog's Back handler stops it and clears the field.
     */
    private MaterialShowcaseSequence showcaseView;


    /**
     * Restores the sort settings that applySortOrder treats as default: type 36, ascending,
     * folders separate and first, the rest off. The fields change in every case, but they are
     * saved and the list reloaded only while the activity is alive.
     */
    public void resetSortToDefault() {
        showHidden = true;
        sortFolderUp = true;
        sortDescending = true;

        listItemSize = 36;
        groupByType = false;
        showDetails = false;
        sortFolderNameAscend = false;
        multiSelectEnabled = false;
        if (ActivityUtil.isAlive(this)) {
            ToastUtil.show(this, getString(R.string.popup_menitem_sort_default), Toast.LENGTH_SHORT);
            applySortOrder(listItemSize, sortDescending, showHidden, sortFolderUp, groupByType, showDetails, sortFolderNameAscend, multiSelectEnabled, true);
            refreshList();
        }
    }


    /**
     * Copy through FileCopyMoveActivity of the selection plus in; copyItemInWindow is the
     * paste-bar alternative.
     */
    public void copyItem(FileItem in) {
        startCopyMove(in, true);
    }


    /**
     * Move through FileCopyMoveActivity of the selection plus in; moveItemInWindow is the
     * paste-bar alternative.
     */
    public void moveItem(FileItem in) {
        startCopyMove(in, false);
    }


    /**
     * Paging and swipe refresh are turned off for the drag, so the gesture is not taken as a page
     * swipe or a pull-to-refresh; onDragEnded turns both back on.
     */
    @Override
    public void onDragStarted() {
        ScrollableTabActivity tabActEx = getActiveTabActivity();
        if (tabActEx != null) {
            tabActEx.getViewPager().setPagingEnabled(false);
        }
        refreshLayout.setEnabled(false);
    }


    @Override
    public void onDragEnded() {
        ScrollableTabActivity tabActEx = getActiveTabActivity();
        if (tabActEx != null) {
            tabActEx.getViewPager().setPagingEnabled(true);
        }
        refreshLayout.setEnabled(true);
    }


    public void openSystemInfo() {

        ToastUtil.show(this, R.string.startpage_systeminfo, Toast.LENGTH_LONG);
        Intent intent = new Intent(this, SystemInfoAct.class);
        startActivity(intent);
    }


    /**
     * Extract flow for one archive: notification check, no extraction into USB folders, a viewer
     * fallback when extraction is off or unsupported, a first-use guide, then UnZipBrowserDialog
     * for the target folder and charset.
     */
    public void extractItem(final FileItem in) {
        // When the notification check returns true, nothing more happens here.
        boolean enabled = NotificationUtil.checkAndRedirectIfNotificationsDisabled(this);
        if (enabled) {
            return;
        }
        // A folder opened as OtgFile cannot be the extraction target, so a message is shown
        // instead.
        if (currentDir != null && currentDir instanceof OtgFile) {
            DialogHelper2.showResourceMessageDialog(this, com.dalvero.myedit.R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
            return;
        }

        // When the zip setting is off or the type is not supported, the file is opened with a
        // viewer instead.
        if (!AppSettings.getInstance().zipEnabled || !Util.isSupport7Zip(in.mediaType)) {
            Util.startRelativeViewer(this, in.file, false);
            return;
        }

        // The extract guide opens unless its marker file exists; its return (request 1) sets
        // grantPending, and extraction must be started again.
        if (AppSettings.getInstance().unzipGuideEnabled && !AppSettings.getInstance().unzipGuideShown) {
            File unzipExplain = new File(StoragePaths.rootDir, ".unzipExplain");
            if (!unzipExplain.exists()) {
                Intent intent = new Intent(this, HelpUseGuideAct.class);
                intent.putExtra("intent_help_type", 1);
                startActivityForResult(intent, 1);
                return;
            }
        }

        // The charset choices come from the ftpencoding array, with the saved unzip charset
        // preselected.
        ArrayList<String> items = new ArrayList<String>();
        String[] charsets = getResources().getStringArray(R.array.ftpencoding);
        for(int inx = 0; inx < charsets.length; inx++) {
            items.add(charsets[inx]);
        }
        String defaultSelect = AppSettings.getInstance().unzipCharset;
        UnZipBrowserDialog dialog = UnZipBrowserDialog.showDialog(FileBrowserActivity.this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)), currentDir.getAbsolutePath(), 4, in.file, items, defaultSelect, in.mediaType, new ResultCallback2<String[]>() {

            @Override
            public void run(String[] result) {
                // A one-element result asks for a content preview; three or more elements carry
                // the target folder, the charset and the service flag.
                if (result != null) {
                    // extract
                    if (result.length == 1) {
                        previewArchive(in);
                    } else if (result.length >= 3) {
                        File saveTo = new File(result[0]);
                        if (saveTo.exists() && saveTo.isDirectory()) {
                            saveTo.canWrite();
                        }
                        result[2] = "true";
                        if (!"true".equals(result[2]) || UnZipServiceManager.getInstance() == null) {
                            // In the dialog path, success opens the target folder after pushing
                            // the scroll state; failure saves the scroll state and reloads the
                            // current folder.
                            UnZipProgressDialogEx.show(FileBrowserActivity.this, getString(R.string.unzip), in.file, saveTo, in.mediaType, result[1], false, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean success) {
                                    if (success != null && success) {
                                        FileBrowserActivity.this.pushScrollState();
                                        File extractDir = new File(result[0]);
                                        if (extractDir.exists() && extractDir.isDirectory()) {
                                            openFolder2(extractDir, false);
                                        }
                                    } else {
                                        FileBrowserActivity.this.saveScrollState();
                                        refreshList();
                                    }
                                }
                            });
                        } else {

                            // Service path: the job is queued at once when connected, otherwise on
                            // connection through a self-removing listener after rebind; the job
                            // manager screen is then shown.
                            if (getActiveTabActivity() != null) {
                                if (UnZipServiceManager.getInstance().isConnected()) {
                                    UnZipServiceManager.getInstance().queueUnZip(in.file, saveTo, in.mediaType, result[1]);
                                } else {
                                    UnZipServiceManager.getInstance().addListener(new ServiceListener() {
                                        @Override
                                        public void onConnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (FileBrowserActivity.this.isFinishing()) {
                                                return;
                                            }
                                            UnZipServiceManager.getInstance().queueUnZip(in.file, saveTo, in.mediaType, result[1]);
                                        }

                                        @Override
                                        public void onDisconnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (FileBrowserActivity.this.isFinishing()) {
                                                return;
                                            }
                                        }
                                    });
                                    UnZipServiceManager.getInstance().rebind();
                                }
                                Intent intent = new Intent(FileBrowserActivity.this, UnZipWorkingMgrDialog.class);
                                FileBrowserActivity.this.startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
        // The two-step showcase over the dialog's create-folder and charset views runs only for
        // media type 80, on devices where showcases are supported, when neither the fired flag nor
        // the marker file exists.
        if (dialog != null && in.mediaType == 80 && Util.isSupportShowCase()) {
            if (!MaterialShowcaseSequence.hasFired(this, "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
                if (showcaseView == null) {
                    if (!MaterialShowcaseSequence.hasMarkerFile(this, StoragePaths.checkDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
                        View createFolder = dialog.findViewById(R.id.createFolder);
                        View spinner = dialog.findViewById(R.id.spinner);
                        if (createFolder != null && spinner != null) {
                            ShowcaseConfig config = new ShowcaseConfig();
                            config.setDelay(300L);
                            config.setMaskColor(ColorUtil.getAccentColor(this));

                            showcaseView = new MaterialShowcaseSequence(this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
                            showcaseView.setConfig(config);
                            showcaseView.addSequenceItem(createFolder, "", String.format("\"%s\"\n%s", getString(R.string.explorer_create_folder), getString(R.string.unzip_createfolder_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
                            showcaseView.addSequenceItem(spinner, "", String.format("\"%s\"\n%s", getString(R.string.character_set), getString(R.string.unzip_charset_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
                            showcaseView.start();
                            // While the showcase is running, Back stops it instead of closing the
                            // dialog.
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (event.getAction() == KeyEvent.ACTION_DOWN && showcaseView != null && !showcaseView.hasFired()) {
                                            showcaseView.stop();
                                            showcaseView = null;
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * Opens srcf with targetFolder as the item to keep, after clearing the scroll state; delete is
     * passed as navigateTo's fromRecent argument.
     */
    public void openFolderWithFocus(File srcf, File targetFolder, boolean delete) {
        resetScrollState();
        navigateTo(srcf, targetFolder, delete, false);
    }


    /**
     * Same as openFolder2; clearHistory is passed as navigateTo's fromRecent argument.
     */
    public void openFolder(File folder, boolean clearHistory) {

        openFolder2(folder, clearHistory);
    }


    /**
     * Only a path that exists replaces rootFolder.
     */
    public void setStartFolder(String folderPath) {
        File folder = new File(folderPath);
        if (folder.exists()) {
            rootFolder = new File(folderPath);
        }
    }


    /**
     * View positions are mapped to adapter indexes first; the ".." row and positions without an
     * item cannot be dragged.
     */
    @Override
    public boolean canDrag(int listIndex) {
        FileItem m = null;
        if (viewMode == 0) {
            int idx = listView.toListPosition(listIndex);
            m = (FileItem) listAdapter.getItem(idx);
        } else {
            int idx = gridView.toDataPosition(listIndex);
            m = (FileItem) gridAdapter.getItem(idx);
        }
        if (m != null) {
            if (m.name.equals("..")) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns false when the activity is not embedded under ScrollMain, and callers then stop
     * actions that need select mode.
     */
    public boolean forwardToTab(int index) {
        ScrollableTabActivity parent = getActiveTabActivity();
        if (parent != null) {
            parent.setToolbarTab(index);
            return true;
        }
        return false;
    }


    /**
     * Walks up the parent chain to the first ScrollMain; null when there is none.
     */
    public ScrollMain getActiveTabActivity() {
        ScrollMain parent = null;
        Activity tmp = getParent();
        while (tmp != null) {
            if (tmp instanceof ScrollMain) {
                parent = (ScrollMain) tmp;
                break;
            }
            tmp = tmp.getParent();
        }
        return parent;
    }


    /**
     * Counts selected items, not all items, in the active adapter; 0 without one.
     */
    public int getItemCount() {
        int cnt = 0;
        if (viewMode == 0) {
            if (listAdapter != null) {
                cnt = listAdapter.countSelected();
            }
        } else {
            if (gridAdapter != null) {
                cnt = gridAdapter.countSelected();
            }
        }
        return cnt;
    }


    /**
     * Selected FileItems of the active adapter, or a new empty list when that adapter is null.
     */
    public ArrayList<FileItem> getItemList() {
        ArrayList itemList = new ArrayList();
        if (viewMode == 0) {
            if (listAdapter != null) {
                itemList = listAdapter.getSelectedItems();
            }
        } else {
            if (gridAdapter != null) {
                itemList = gridAdapter.getSelectedItems();
            }
        }
        return itemList;
    }


    /**
     * Dispatches a menu id. Ids 48–62 come from editFile and act on the selection (in is null),
     * 64–67 open the item as a given type, and 16–31 and 80–92 come from showContextMenu for one
     * item. The dialog is reset and dropped at the end unless a branch returns early.
     */
    public void handleContextMenu(Integer menuId, final FileItem in) {
        // The scroll position is saved first, so the refresh after any job comes back to the same
        // spot.
        saveScrollState();
        // A null id means the menu closed without a pick.
        if (menuId == null) {
            if (contextMenuDialog != null) {
                contextMenuDialog.reset();
                contextMenuDialog = null;
            }
            return;
        }

        long nowTime = System.currentTimeMillis();
        // A pick within 500 ms of the last accepted one is dropped; for example, a second tap 300
        // ms later does nothing.
        if (nowTime - lastClickTime < 500) {
            return;
        }
        lastClickTime = nowTime;
        // (id & 0xf0) == 48 takes ids 48–63, the selection commands of editFile.
        if ((menuId.intValue() & 0xf0) == 48) {
            if (48 == menuId.intValue()) {
                // copyDisplayType 0 asks the user each time, 2 copies in the current window (the
                // paste bar), and any other value copies in the popup window.
                if (AppSettings.getInstance().copyDisplayType == 0) {
                    // The copy-type dialog asks each time; a null choice or a finishing activity
                    // does nothing, choice 2 uses the paste bar, and any other choice opens the
                    // popup.
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            // A null choice or a finishing activity means nothing is done. Choice
                            // 2 copies in the current window and any other index in the popup.
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            if (index.intValue() == 2) {
                                copyItemInWindow(null);
                            } else {
                                copyItem(null);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_copy), listener);
                } else if (AppSettings.getInstance().copyDisplayType == 2) {
                    copyItemInWindow(null);
                } else {
                    copyItem(null);
                }
            } else if (49 == menuId.intValue()) {
                // This check for the move guide looks only at the setting; the id 17 branch also
                // accepts the .moveExplain marker file.
                if (!AppSettings.getInstance().moveGuideShown) {
                    Intent intent = new Intent(FileBrowserActivity.this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 2);
                    startActivityForResult(intent, 1);
                    return;
                }

                //move
                if (AppSettings.getInstance().copyDisplayType == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            // Choice 2 routes to moveItemInWindow and any other index moves.
                            if (index.intValue() == 2) {
                                moveItemInWindow(null);
                            } else {
                                moveItem(null);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_move), listener);
                } else if (AppSettings.getInstance().copyDisplayType == 2) {
                    moveItemInWindow(null);
                } else {
                    moveItem(null);
                }
            } else if (51 == menuId.intValue()) {
                // Delete (51), archive (53), select-all toggle (52), the two batch renames (54 and
                // 58), batch unzip (56), detailed select (55), send (60 and 61), rename (57),
                // details (59) and hidden cabinet (62) act on the selection.
                deleteSelected(null);
            } else if (53 == menuId.intValue()) {
                checkAndCreateZip(null);
            } else if (52 == menuId.intValue()) {
                selectAll();
            } else if (54 == menuId.intValue()) {
                batchRename();
            } else if (58 == menuId.intValue()) {
                showBatchRenameDialog();
            } else if (56 == menuId.intValue()) {
                batchUnzip();
            } else if (55 == menuId.intValue()) {
                showDetailedSelect();
            } else if (60 == menuId.intValue()) {
                shareFiles(null, true);
            } else if (61 == menuId.intValue()) {
                shareFiles(null, false);
            } else if (57 == menuId.intValue()) {
                renameSelected();
            } else if (59 == menuId.intValue()) {
                showDetailOfSelection();
            } else if (62 == menuId.intValue()) {
                moveToHiddenZone(in);
            }
        } else if ((menuId.intValue() & 0xf0) == 32) {
            // no action
        } else if ((menuId.intValue() & 0xf0) == 64) {
            // Ids 64–67 force a viewer type for the item: text, image, audio, video.
            if (64 == menuId.intValue()) {
                Util.startTxtViewer(FileBrowserActivity.this, in.file, true);
            } else if (65 == menuId.intValue()) {
                Util.startImgViewer(FileBrowserActivity.this, in.file, true);
            } else if (66 == menuId.intValue()) {
                Util.startAudio(FileBrowserActivity.this, in.file, true);
            } else if (67 == menuId.intValue()) {
                Util.startVideo(FileBrowserActivity.this, in.file, true);
            }
        } else if ((menuId.intValue() & 0xf0) == 16 || (menuId.intValue() & 0xf0) == 80) {
            if (19 == menuId.intValue()) {
                // With any item selected, delete acts on the selection plus this item; with none
                // it acts on this item alone.
                boolean anySelected = false;
                if (viewMode == 0) {
                    for (FileItem m : listAdapter.items) {
                        if (m.selected) {
                            anySelected = true;
                            break;
                        }
                    }
                } else {
                    for (FileItem m : gridAdapter.items) {
                        if (m.selected) {
                            anySelected = true;
                            break;
                        }
                    }
                }
                if (anySelected) {
                    deleteSelected(in);
                    return;
                }
                deleteItem(in);
            } else if (20 == menuId.intValue()) {
                showRenameDialog(in, true, null);
            } else if (25 == menuId.intValue()) {
                extractItem(in);
            } else if (23 == menuId.intValue()) {
                shareFiles(in, false);
            } else if (80 == menuId.intValue()) {
                shareFiles(in, true);
            } else if (81 == menuId.intValue()) {
                previewArchive(in);
            } else if (24 == menuId.intValue()) {
                checkAndCreateZip(in);
            } else if (16 == menuId.intValue()) {
                if (AppSettings.getInstance().copyDisplayType == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            if (index.intValue() == 2) {
                                copyItemInWindow(in);
                            } else {
                                copyItem(in);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_copy), listener);
                } else if (AppSettings.getInstance().copyDisplayType == 2) {
                    copyItemInWindow(in);
                } else {
                    copyItem(in);
                }
            } else if (22 == menuId.intValue()) {
                // Open-as resets the dialog itself before opening and returns, skipping the shared
                // reset at the end.
                if (contextMenuDialog != null) {
                    contextMenuDialog.reset();
                    contextMenuDialog = null;
                }
                openFileWithoutPrompt(in);
                return;
            } else if (17 == menuId.intValue()) {
                // check move guide
                if (!AppSettings.getInstance().moveGuideShown) {
                    // The move guide is shown unless it has been shown or its marker file exists;
                    // the move must then be started again.
                    File moveExplain = new File(StoragePaths.rootDir, ".moveExplain");
                    if (!moveExplain.exists()) {

                        Intent intent = new Intent(FileBrowserActivity.this, HelpUseGuideAct.class);
                        intent.putExtra("intent_help_type", 2);
                        startActivityForResult(intent, 1);
                        return;
                    }
                }

                if (AppSettings.getInstance().copyDisplayType == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            if (index.intValue() == 2) {
                                moveItemInWindow(in);
                            } else {
                                moveItem(in);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_move), listener);
                } else if (AppSettings.getInstance().copyDisplayType == 2) {
                    moveItemInWindow(in);
                } else {
                    moveItem(in);
                }
            } else if (21 == menuId.intValue()) {
                showDetail(in);
            } else if (30 == menuId.intValue()) {
                Intent intent = new Intent(FileBrowserActivity.this, HexViewerActivity.class);
                intent.putExtra("filepath", in.path);
                startActivity(intent);
            } else if (31 == menuId.intValue()) {
                openImagePreview(in);
            } else if (82 == menuId.intValue()) {
                Intent intent = new Intent(FileBrowserActivity.this, ComicViewerFastActivity.class);
                intent.putExtra("imagepath", in.path);
                startActivity(intent);
            } else if (28 == menuId.intValue()) {
                // When ShortcutActivity fills shortcutInfo, a pinned shortcut is requested;
                // otherwise the install-shortcut broadcast is sent with the returned intent.
                if (in.type == 2 || in.type == 1) {
                    ShortcutActivity.PinnedShortcut[] shortcutInfo = new ShortcutActivity.PinnedShortcut[1];
                    Intent shortcut = ShortcutActivity.createShortcutIntent(this, in, rootFolder.getAbsolutePath(), shortcutInfo);
                    if (shortcutInfo[0] != null) {
                        ShortcutActivity.requestPinShortcut(this, shortcutInfo[0].label, shortcutInfo[0].icon, shortcutInfo[0].path, shortcutInfo[0].intent);
                        return;
                    }
                    shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(shortcut);
                }
            } else if (29 == menuId.intValue()) {
                if (in.type == 2) {
                    String bmPath = in.path;
                    String bmLabel = in.name;
                    showAddBookmarkDialog(bmPath, bmLabel);
                }
            } else if (26 == menuId.intValue()) {
                if (in.type == 2) {
                    try {
                        File check = new File(in.file, ".nomedia");
                        // Toggles the folder's .nomedia file and keeps scanBlockCount in step
                        // without letting it drop below 0, then asks about the media database with
                        // longpress true when unblocking and false when blocking.
                        if (check.exists()) {
                            Util.removeFileForPreventScan(in.file);
                            if (in.scanBlockCount > 0) {
                                in.scanBlockCount--;
                            }
                            promptProhibitMediaScan(in.file, true);
                        } else {
                            Util.createFileForPreventScan(in.file);
                            in.scanBlockCount++;
                            promptProhibitMediaScan(in.file, false);
                        }
                        // Only the row icons change, so the adapter is notified instead of
                        // reloading the folder.
                        if (viewMode == 0) {
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (gridAdapter != null) {
                                gridAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } else if (88 == menuId.intValue()) {
                // Folder media scan (88) asks whether to include subfolders before scanning.
                if (in.type == 2) {
                    try {
                        showMediaScanDialog(in.file);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } else if (87 == menuId.intValue()) {
                openTextFile(in.file);
            } else if (92 == menuId.intValue()) {
                //enable – switch to multichoice mode
                forwardToTab(13);
                // The item is marked only if select mode is on after the tab switch; the selected
                // count is refreshed with it.
                if (selectMode) {
                    if (in.file.isFile() || in.file.isDirectory()) {
                        in.selected = true;
                        refreshCountText();
                        if (viewMode == 0) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        if (contextMenuDialog != null) {
            contextMenuDialog.reset();
            contextMenuDialog = null;
        }
    }


    /**
     * Closes the spinner opened by showReadingProgress; safe to call when none is showing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    public boolean isSelectionMode() {
        return selectMode;
    }


    /**
     * Collects selected type 1 entries from the active adapter and opens the batch rename dialog;
     * the list is reloaded only when the dialog reports true.
     */
    public void batchRename() {
        ArrayList<File> fileList = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem m : listAdapter.items) {
                    if (m.selected && m.type == 1) {
                        fileList.add(m.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem m : gridAdapter.items) {
                    if (m.selected && m.type == 1) {
                        fileList.add(m.file);
                    }
                }
            }
        }
        if (fileList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        BatchFileRenameDialog.createAndShow(FileBrowserActivity.this, getString(R.string.popup_menitem_batchfilerename), fileList, new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean result) {
                if (result != null && result) {
                    refreshList();
                }
            }
        });
    }


    /**
     * Like batchRename but includes type 2 entries as well; the list is reloaded when the dialog
     * returns true.
     */
    public void showBatchRenameDialog() {
        final ArrayList<File> files = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : listAdapter.items) {
                    if (fi.selected && (fi.type == 1 || fi.type == 2)) {
                        files.add(fi.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : gridAdapter.items) {
                    if (fi.selected && (fi.type == 1 || fi.type == 2)) {
                        files.add(fi.file);
                    }
                }
            }
        }

        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            BatchFileRenameDialog2.createAndShow(this, getString(R.string.popup_menitem_batchfilerename2), files, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    if (result != null) {
                        boolean refresh = (Boolean) result;
                        if (refresh) {
                            refreshList();
                        }
                    }
                }
            });
        }
    }


    /**
     * Collects selected non-folder paths plus fi, when fi is not a folder. isTrident chooses the
     * send-all title and is passed to FileSendDialog.
     */
    @SuppressWarnings("unchecked")
    public void shareFiles(FileItem fi, final boolean isTrident) {
        ArrayList<String> pathList = new ArrayList<String>();
        // send file check
        final String sheetTitle;
        if (isTrident)
            sheetTitle = getString(R.string.popup_menitem_sendto_all);
        else
            sheetTitle = getString(R.string.popup_menitem_sendto);

        int limitCnt = 40;
        StringBuilder stb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item : listAdapter.items) {
                    if (item.selected && !item.file.isDirectory()) {
                        // Names are added to the message while fewer than 40 paths are gathered,
                        // but every path is sent; for example, 45 selected files list 40 names
                        // plus "...more..." and send all 45.
                        if (pathList.size() < limitCnt) {
                            stb.append("· " + item.name + "\n");
                        }
                        pathList.add(item.path);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item : gridAdapter.items) {
                    if (item.selected && !item.file.isDirectory()) {
                        if (pathList.size() < limitCnt) {
                            stb.append(item.name + "\n");
                        }
                        pathList.add(item.path);
                    }
                }
            }
        }

        if (fi != null && !fi.file.isDirectory()) {
            if (!pathList.contains(fi.path)) {
                stb.append(fi.name + "\n");
                pathList.add(fi.path);
            }
        }

        // With no file at all a toast is shown and no dialog opens.
        if (pathList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        if (pathList.size() >= limitCnt) {
            stb.append("...more...\n");
        }

        ArrayList<File> sendFiles = new ArrayList<File>();
        for (int i = 0; i < pathList.size(); i++)
            sendFiles.add(new File(pathList.get(i)));

        FileSendDialog filesendDialog = new FileSendDialog(this, sendFiles, isTrident);
        filesendDialog.show(sheetTitle, stb.toString());
    }


    /**
     * Selected archives (category 80) go to BatchUnZipDialog; its message lists up to 10 names,
     * each shortened to 30 characters, with "...more..." beyond that.
     */
    public void batchUnzip() {
        final ArrayList<FileItem> files = new ArrayList<FileItem>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : listAdapter.items) {
                    // archive file types
                    if (fi.selected && (fi.mediaType & 0xf0) == 80) {
                        files.add(fi);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : gridAdapter.items) {
                    if (fi.selected && (fi.mediaType & 0xf0) == 80) {
                        files.add(fi);
                    }
                }
            }
        }

        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_archive_file), Toast.LENGTH_SHORT);
        } else {
            StringBuilder stb = new StringBuilder();
            for (int i = 0; i < files.size() && i < 10; i++) {
                if (i > 0)
                    stb.append("\n");
                String name = files.get(i).name;
                name = TextEllipsizer.INSTANCE.ellipsize(name, 30);
                stb.append("· " + name);
            }
            if (files.size() > 10)
                stb.append("\n...more...");

            String encoding = AppSettings.getInstance().charset;
            String title = getString(R.string.unzip);

            ArrayList<String> charsetList = new ArrayList<String>();
            String[] charsets = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < charsets.length; i++)
                charsetList.add(charsets[i]);

            BatchUnZipDialog.create(this, getActiveTabActivity(), title, files, stb.toString(), currentDir.getAbsolutePath(), encoding, charsetList, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    // When the dialog reports back, the local list is cleared and the folder
                    // reloaded keeping the scroll position.
                    files.clear();
                    saveScrollState();
                    refreshList();
                }
            });
        }

    }


    public void copyItemInWindow(FileItem fi) {
        startCopyOrMoveInWindow(fi, true);
    }


    /**
     * finishImme is a one-element array handed to both the dialog and CreateEntryCallback, so the
     * two can share a flag.
     */
    public void showCreateFolderDialog() {
        String title = getString(R.string.title_createfolder);
        String label = getString(R.string.msg_enter_directory_name);
        String warnning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        boolean[] finishImme = new boolean[1];
        DialogHelper2.showMultiInputDialog(this, title, label, "", warnning, finishImme, new CreateEntryCallback(this, finishImme));
    }


    /**
     * Builds the create-archive dialog's parameters on an IO thread and hands them to
     * onArchiveParams on the main thread. fi, when given, is put first in the path list and
     * supplies the default name.
     */
    public void showCreateZipDialog(FileItem fi) {
        io.reactivex.rxjava3.core.Observable.fromCallable(() -> {

            final String title = getString(R.string.title_createzip);
            final String label = getString(R.string.msg_enter_new_name);
            final String warnning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

            ArrayList<String> charsetList = new ArrayList<String>();
            String[] charsets = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < charsets.length; i++)
                charsetList.add(charsets[i]);

            String encoding = AppSettings.getInstance().charset;
            String zipType = AppSettings.getInstance().zipType;
            int zipLevel = AppSettings.getInstance().compressLevel;
            boolean keepPath = AppSettings.getInstance().keepPaths;

            ArrayList<String> pathes = getSelectedFiles();

            String defaultName = "";
            if (fi != null) {
                defaultName = fi.name;
                // Files lose their extension and folders keep their full name; for example
                // "report.pdf" gives "report" while folder "a.b" stays "a.b".
                if (fi.file == null || !fi.file.isDirectory()) {
                    int dotIdx = defaultName.lastIndexOf('.');
                    if (dotIdx > 0)
                        defaultName = defaultName.substring(0, dotIdx);
                }

                if (!pathes.contains(fi.path))
                    pathes.add(0, fi.path);
            }

            if (pathes.size() == 0) {
                runOnUiThread(() -> ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT));
                // The toast is posted to the UI thread because this code runs on the IO thread;
                // the null return ends the chain, and RxJava reports it to logError.
                return null;
            }

            // derive a default archive name from the first path
            if (defaultName == null || defaultName.length() == 0) {
                String targetPath = pathes.get(0);
                String targetName;
                boolean isDir = false;
                try {
                    isDir = new File(targetPath).isDirectory();
                } catch (Exception e) {
                    LogUtil.e(e);
                }


                // Default name from the first path: for a file, the text between the last
                // separator and the first dot after it, so "/sdcard/a.tar.gz" gives "a"; a folder
                // "/sdcard/pics" gives "pics". An empty result becomes "Temp".
                int si = targetPath.lastIndexOf(File.separator);
                if (si > 0) {
                    int ei = targetPath.indexOf('.', si + 1);
                    if (ei > si + 1 && !isDir) {
                        targetName = targetPath.substring(si + 1, ei);
                    } else {
                        if (targetPath.length() > si + 1)
                            targetName = targetPath.substring(si + 1);
                        else
                            targetName = defaultName;

                    }
                } else {
                    targetName = defaultName;
                }

                if (TextUtils.isEmpty(targetName))
                    targetName = "Temp";
                defaultName = targetName;
            }

            String ext = "zip";
            if (zipType.equalsIgnoreCase("7zip"))
                ext = "7z";
            else if (zipType.equalsIgnoreCase("jar"))
                ext = "jar";

            // getUniqueFileName returns a name with the chosen extension that is not taken in
            // currentDir.
            String fixedTargetName = FileUtil.getUniqueFileName(defaultName, "." + ext, currentDir);
            StringBuilder stb = new StringBuilder();
            // Up to 40 entries are listed by file name, each shortened to 30 characters, then
            // "...more...".
            for (int i = 0; i < pathes.size() && i < 40; i++) {
                if (i > 0)
                    stb.append("\n");
                String name = pathes.get(i);
                int dotIdx = name.lastIndexOf(File.separator);
                if (dotIdx > 0)
                    name = name.substring(dotIdx + 1);
                name = TextEllipsizer.INSTANCE.ellipsize(name, 30);
                stb.append("· " + name);
            }
            if (pathes.size() > 40)
                stb.append("\n...more...");

            return Arrays.asList(new Serializable[]{title, label, fixedTargetName, warnning, stb, charsetList, encoding, zipType, zipLevel, keepPath, pathes});

        }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(params -> onArchiveParams(this, (List) params), error -> logError(error));
    }


    public void checkAndCreateZip(FileItem fi) {
        // Guards before the create-archive dialog: when the notification check returns true, or
        // the folder is an OtgFile, no dialog is opened.
        if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
            return;
        }

        if (currentDir != null && currentDir instanceof OtgFile) {
            DialogHelper2.showResourceMessageDialog(this, com.dalvero.myedit.R.string.app_name, R.string.error_archive_file_write_error_on_otg_marshmallow, null);
            return;
        }
        if (fi == null) {
            if (viewMode == 0) {
                for (FileItem item : listAdapter.items) {
                    if (item.selected) {
                        break;
                    }
                }
            } else {
                for (FileItem item : gridAdapter.items) {
                    if (item.selected) {
                        break;
                    }
                }
            }
        }

        showCreateZipDialog(fi);
    }


    /**
     * Deletes one entry after confirmation. action true confirms and params true moves to the
     * trash instead of deleting. After a direct delete, a null result while
     * STARTED_LOLLIPOP_GRANT_ACT is true marks grantPending and skips the refresh.
     */
    public void deleteItem(FileItem fi) {
        final ArrayList<String> pathList = new ArrayList<String>();
        pathList.add(fi.path);
        DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, new BiCallback() {
            @Override
            public void onResult(Object action, Object params) {
                boolean toTrashCan = false;
                if (action != null && (Boolean) action == true) {
                    if (params != null && (Boolean) params == true) {
                        toTrashCan = true;
                    }

                    // The scroll position is saved before the job so the refresh afterwards can
                    // restore it.
                    saveScrollState();
                    if (viewMode == 0) {
                        if (listAdapter != null) { // adapter이 null인 경우가 있어 체크.
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                            } else {
                                CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                    @Override
                                    public void run(Object resultObj) {
                                        boolean lollipopPermActivity = false;
                                        // getExtra reads STARTED_LOLLIPOP_GRANT_ACT; when it is
                                        // absent or false the list is refreshed.
                                        Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                        if (result != null) {
                                            lollipopPermActivity = (Boolean) result;
                                            if (lollipopPermActivity == true && resultObj == null) {
                                                grantPending.set(true);
                                                return;
                                            }
                                        }
                                        refreshList();
                                    }
                                });
                            }
                        }
                    } else {
                        if (gridAdapter != null) {
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                                return;
                            }
                            CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                @Override
                                public void run(Object resultObj) {
                                    boolean lollipopPermActivity = false;
                                    Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                    if (result != null) {
                                        lollipopPermActivity = (Boolean) result;
                                        if (lollipopPermActivity == true && resultObj == null) {
                                            grantPending.set(true);
                                            return;
                                        }
                                    }
                                    refreshList();
                                }
                            });
                        }
                    }

                }
            }
        });
        deleteDialog.classifyPaths(pathList);
        deleteDialog.showDialog();
    }


    public void deleteSelected(FileItem fi) {
        ArrayList<String> selectedList = getSelectedFiles();
        // pathList is the list getSelectedFiles returned, so fi is appended to it directly.
        final ArrayList<String> pathList = selectedList;
        if (fi != null) {
            if (!pathList.contains(fi.path))
                pathList.add(fi.path);
        }

        // Nothing selected and no item given ends with a toast.
        if (pathList.size() == 0) {
            ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // Same confirmation flow as deleteItem, applied to the selection plus fi.
        DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, new BiCallback() {
            @Override
            public void onResult(Object action, Object params) {
                boolean toTrashCan = false;
                if (action != null && (Boolean) action == true) {
                    if (params != null && (Boolean) params == true) {
                        toTrashCan = true;
                    }

                    saveScrollState();
                    if (viewMode == 0) {
                        if (listAdapter != null) { // adapter가 널인 경우
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                            } else {
                                CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                    @Override
                                    public void run(Object resultObj) {
                                        boolean lollipopPermActivity = false;
                                        Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                        if (result != null) {
                                            lollipopPermActivity = (Boolean) result;
                                            if (lollipopPermActivity == true && resultObj == null) {
                                                grantPending.set(true);
                                                return;
                                            }
                                        }
                                        refreshList();
                                    }
                                });
                            }
                        }
                    } else {
                        if (gridAdapter != null) {// adapter가 널인 경우
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                            } else {
                                CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                    @Override
                                    public void run(Object resultObj) {
                                        boolean lollipopPermActivity = false;
                                        Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                        if (result != null) {
                                            lollipopPermActivity = (Boolean) result;
                                            if (lollipopPermActivity == true && resultObj == null) {
                                                grantPending.set(true);
                                                return;
                                            }
                                        }
                                        refreshList();
                                    }
                                });
                            }
                        }
                    }

                }
            }
        });
        deleteDialog.classifyPaths(pathList);
        deleteDialog.showDialog();

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch is kept for the APK-install check in openFileByType; an exception from
        // dispatch is logged and the event reported as not handled.
        lastTouchEvent = ev;
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }


    public void showDetail(FileItem fi) {
        // Only one detail task runs; the previous one is stopped before a new one starts.
        if (detailFileTask != null)
            detailFileTask.stopTask();
        detailFileTask = new DetailFileTask(FileBrowserActivity.this, fi);
        detailFileTask.startTask(new Void[]{null});
    }


    public void showDetailOfSelection() {
        ArrayList<FileItem> items = null;
        if (viewMode == 0) {
            if (listAdapter != null) {
                items = listAdapter.items;
            }
        } else {
            if (gridAdapter != null) {
                items = gridAdapter.items;
            }
        }
        // Exactly one selected item shows its own details. None or several start
        // DetailFileListTask over the whole item list; for example, with two selected rows the
        // loop clears selected at the second and breaks.
        if (items != null && items.size() > 0) {
            int cnt = 0;
            FileItem selected = null;
            for (FileItem item : items) {
                if (item.selected) {
                    cnt++;
                    if (cnt > 1) {
                        selected = null;
                        break;
                    } else {
                        selected = item;
                    }
                }
            }
            if (selected != null) {
                showDetail(selected);
            } else {
                if (detailFileListTask != null)
                    detailFileListTask.stopTask();
                detailFileListTask = new DetailFileListTask(FileBrowserActivity.this, items);
                detailFileListTask.startTask(new Void[]{null});
            }
        }
    }


    /**
     * Builds the selection menu (ids 48–62, plus 31 when hasFolderEntries holds); the tag is null,
     * so handleContextMenu receives no item.
     */
    public void editFile() {
        if (!ActivityUtil.isActivityDestroyed(this)) {
            showContextMenu();
            ArrayList<MenuItem2> rows = new ArrayList<MenuItem2>();
            rows.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_createzip), 53, null, null));
            // The entry keeps id 52 in both cases; only the label follows allSelected.
            if (allSelected) {
                rows.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
            } else {
                rows.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
            }
            rows.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_batchfilerename), 54, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_batchfilerename2), 58, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_batchunzip), 56, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_rename), 57, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 61, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 60, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_detail), 59, null, null));
            if (hasFolderEntries()) {
                rows.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
            }
            // 현재 디렉토리가 내장메모리를 가리키고 있으면 숨김 보관함으로의 링크를 추가한다.
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (this.currentDir != null && this.currentDir.getAbsolutePath().startsWith(extPath)) {
                rows.add(new MenuItem2(getString(R.string.to_hidden_cabinet), 62, null, null));
            }

            contextMenuDialog.setTitleBarShown(false);
            contextMenuDialog.setItems(rows);
            contextMenuDialog.setTag(null);
            contextMenuDialog.scrollToTop();

            // If show fails, the dialog is reset and dropped so the next menu starts clean.
            try {
                contextMenuDialog.show();
            } catch (Exception e) {
                LogUtil.e(e);
                if (contextMenuDialog != null) {
                    try {
                        contextMenuDialog.reset();
                    } catch (Exception e2) {
                        LogUtil.e(e2);
                    }
                    contextMenuDialog = null;
                }
            }
        }
    }


    /**
     * Passes the flag on to the host's setLoading; does nothing without a host.
     */
    public void setScrollableTabs(boolean value) {
        ScrollableTabActivity curActivity = getActiveTabActivity();
        if (curActivity != null) {
            curActivity.setLoading(value);
        }
    }


	//request code
	private static final int REQ_FILE_SELECT = 1;

	/**
	 * Request codes: 1 is also used to open the help guides, and its return sets grantPending; 2
	 * is the FileCopyMoveActivity launch from startCopyMove. Code 200, the password setup, is
	 * handled inline in onActivityResult.
	 */
	private static final int REQ_PICK_INTERNAL_FOLDER = 2;


	/**
	 * 이미지파일 리스트 얻기
	 */
	public void openImagePreview(FileItem file)
	{
		// Collects selected non-folder images (category 16) plus the given file, if it is not a
		// folder, whatever its category, and opens the image preview with them.
		ArrayList<String> imgFiles = new ArrayList<>();

		/** 선택된 파일 목록 */
		if (viewMode == 0)
		{
			FolderAdapter adapter = listAdapter;
			if (adapter != null)
			{
				ArrayList<FileItem> list = adapter.items;
				for (FileItem one : list)
				{
					if (one.selected && !one.file.isDirectory())
					{
						if ((one.mediaType & 0xf0) == 16)
						{
							imgFiles.add(one.path);
						}
					}
				}
			}
		} 
		else
		{
			FolderAdapter adapter = gridAdapter;
			if (adapter != null)
			{
				ArrayList<FileItem> list = adapter.items;
				for (FileItem one : list)
				{
					if (one.selected && !one.file.isDirectory())
					{
						if ((one.mediaType & 0xf0) == 16)
						{
							imgFiles.add(one.path);
						}
					}
				}
			}
		}

		/** 클릭한 파일 정보 넣어주기 */
		if (file != null)
		{
			if (!file.file.isDirectory())
			{
				if (!imgFiles.contains(file.path))
				{
					imgFiles.add(file.path);
				}
			}
		}

		// A single image still opens, after a hint that several images can be resized at once.
		if (imgFiles.size()==1)
		{
			ToastUtil.show(this, R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
		}

		if (imgFiles.size() > 0)
		{
			// The paths travel in the static ImagePreViewActivity.pendingImagePaths, cleared first
			// so nothing from an earlier call remains.
			ImagePreViewActivity.pendingImagePaths.clear();
			ImagePreViewActivity.pendingImagePaths.addAll(imgFiles);
			Intent intent = new Intent(this, ImagePreViewActivity.class);
			intent.putExtra("hasImagePash", true);
			startActivity(intent);
		}
	}

	/**
	 * Returns null for any sort type outside 32–36. Types 33–35 force natural sort off, and 35
	 * also forces separate. Type 36 is rebuilt as type 32 with fixed flags.
	 */
	public FileSortOrder buildFolderSortOrder(FolderInfo fi)
	{
		FileSortOrder so = null;
		switch(fi.sortType)
		{
			case 32: 
				so = FileSortOrder.create(fi.sortType, fi.separate, fi.folderUp, fi.ascending, fi.naturalSort, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 33: 
				so = FileSortOrder.create(fi.sortType, fi.separate, fi.folderUp, fi.ascending, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 34: 
				so = FileSortOrder.create(fi.sortType, fi.separate, fi.folderUp, fi.ascending, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 35: 
				so = FileSortOrder.create(fi.sortType, true, fi.folderUp, fi.ascending, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 36: 				
				// Unlike applySortOrder, type 36 here keeps the folder's own folder-sort options.
				so = FileSortOrder.create(32, true, true, true, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
		}
		return so;
	}


	/**
	 * 파일리스트 아이템 클릭 처리
	 */
	protected void onItemClicked(ListView l, View v, int position, long id)
	{
		// Tap handler for rows. In select mode ".." still goes up and other rows toggle their
		// selection; otherwise folders navigate and files are returned to the host in pick mode or
		// opened by type.
		backKeyPending = false;
		try
		{
			FileItem file = null;
			if (viewMode == 0)
			{
				// View positions are mapped to adapter indexes before the lookup.
				position = listView.toListPosition(position);
				file = (FileItem)listAdapter.getItem(position);
			} 
			else
			{
				position = gridView.toDataPosition(position);
				file = (FileItem)gridAdapter.getItem(position);
			}

			if (file != null)
			{
				File clickedFile = file.file;
				if (clickedFile.exists())
				{
					if (selectMode)
					{
						// Going up pops the scroll state saved on the way in, keeps the folder
						// being left as the focused item, and passes useExistingAdapter true.
						if (file.type == 2 && file.name.equals("..")) //go up
						{
							LogUtil.v("FileBrowserActivity", "Proceeding to " + clickedFile);
							popScrollState();
							navigateTo(clickedFile, currentDir, false, true);
							return;
						} 
						if (clickedFile.isFile() || clickedFile.isDirectory())
						{
							file.selected = !file.selected;
							refreshCountText();

							if (viewMode == 0)
								listAdapter.notifyDataSetChanged();
							else
							{
								gridAdapter.notifyDataSetChanged();
							}
						}						
					} 
					else
					{
						if (viewMode == 0)
						{
							if (listAdapter != null)
							{
								// The adapter is reset before opening anything, with false as its
								// argument.
								listAdapter.reset(false);
							}
						} 
						else
						{
							if (gridAdapter != null)
							{
								gridAdapter.reset(false);
							}
						}

						if (file.type == 2) //go up
						{
							LogUtil.v("FileBrowserActivity", "Proceeding to " + clickedFile);
							// The scroll state is saved, then popped for ".." or pushed for a
							// subfolder, so coming back lands on the same position.
							saveScrollState();
							if (file.name.equals(".."))
							{
								popScrollState();
								navigateTo(clickedFile, currentDir, false, true); 
							}
							else
							{
								pushScrollState();	
								navigateTo(clickedFile, currentDir, false, false); 
							}

							return;
						} 

						// In pick mode the file goes back through ScrollMain.returnFileResult and
						// is not opened; without a host nothing happens.
						if (hasSavedState)
						{
							ScrollMain scrollMain = getActiveTabActivity();
							if (scrollMain != null)
							{
								scrollMain.returnFileResult(clickedFile);
							}
						} 
						else
						{		
							long currTime = System.currentTimeMillis();
							// An open within 1000 ms of the last recorded click is dropped, so a
							// double tap opens once.
							if (currTime - lastClickTime < 1000L)
							{
								return;
							}

							lastClickTime = currTime;


							/** OTG 별도 처리 */
							if (clickedFile instanceof OtgFile)					
							{
								// Files on a USB device take their own route through openOtgFile.
								openOtgFile(file, (OtgFile)clickedFile);
								return;
							}

							ImageView iconHolderView = null;
							// The thumbnail view is passed to the image viewer only when
							// thumbnails are on and the icon is visible; both the row holder and
							// the grid holder are checked.
							if ((file.mediaType & 0xf0) == 16 && AppSettings.getInstance().showThumbnails)
							{
								if (v.getTag() instanceof FileRowViewHolder) 
								{
									FileRowViewHolder h = (FileRowViewHolder)v.getTag();
									if (h.icon != null && h.icon.getVisibility() == View.VISIBLE)
									{
										iconHolderView = h.icon;	
									}
								} 
								else if (v.getTag() instanceof ItemViewHolder) 
								{
									ItemViewHolder h = (ItemViewHolder)v.getTag();
									if (h.icon != null && h.icon.getVisibility() == View.VISIBLE)
									{
										iconHolderView = h.icon;	
									}
								}
							}

							openFileByType(file, clickedFile, iconHolderView);
						}
					}
				} 
				else
				{
					LogUtil.w("FileBrowserActivity", "Click on non-existing file " + clickedFile);
				}
			}
		}
		catch(Exception e)
		{
			LogUtil.e(e);	
		}
	}

	/**
	 * Opens a USB file. Audio and video reuse an earlier local copy or ask how to play; images
	 * open in the internal viewer directly; archives are refused; anything else is copied locally
	 * first and then opened.
	 */
	protected void openOtgFile(FileItem file, OtgFile otgFile)
	{
		if ((file.mediaType & 0xf0) == 48 || (file.mediaType & 0xf0) == 64)
		{
			String copiedFilePath = otgFile.getCopyedFilePathOnSD();
			File existFile = new File(copiedFilePath); 
			// A local copy counts only when both sizes are equal and the USB size is positive; for
			// example, a 0-byte source always goes to playOtgMedia.
			if (existFile.exists() && otgFile.length() > 0L && otgFile.length() == existFile.length())
			{
				openFile(file, existFile);
				return;
			}

			playOtgMedia(file, otgFile);
			return;
		}
		else if ((file.mediaType & 0xf0) == 16)
		{
			skipNextOpen = false;
			Util.startInternalImgViewer(this, otgFile, currentSortOrder, false);
			return;
		} 
		else if ((file.mediaType & 0xf0) == 80)
		{
			DialogHelper2.showResourceMessageDialog(this,com.dalvero.myedit.R.string.app_name,R.string.error_extract_file_write_error_on_otg_marshmallow, null);
			return;
		}


		MarshMallowOtgFileExecTask.launch(this, otgFile, new BiCallback()
		{
			@Override
			public void onResult(Object copied, Object path) {
				onCopied((Boolean) copied, (String) path);
			}

			public void onCopied(Boolean b, String path)
			{
				if (b != null && b)
				{
					File tempFile = new File(path);
					openFile(file, tempFile);
				}
			}
		});
	}


	/**
	 * Opens without the thumbnail hand-off that onItemClicked can pass.
	 */
	protected void openFile(FileItem file,	File clickedFile) {
		openFileByType(file, clickedFile, null);
	}


	/**
	 *  파일 유형별 뷰어화면 호출 함수
	 */
	protected void openFileByType(FileItem file, File clickedFile, View iconHolderView)
	{
		// Routes by media type. Exact codes (32, 33, 35, 36, 96, 97, 113, 128, 144) sit between
		// the category tests, so order matters: 96 and 97 are tested before the wider category 96
		// branch.
		int fileType = file.mediaType;

		if (fileType == 32)
		{
			Util.startSwfViewer(FileBrowserActivity.this, clickedFile, true); // flash viewer 호출 
		}
		/** 이미지 파일 처리 */
		else if ((fileType & 0xf0) == 16) 
		{
			// With skipNextOpen set, images open in the internal viewer; otherwise the host's
			// image viewer gets the clicked icon view.
			if (skipNextOpen)
			{
				skipNextOpen = false;
				Util.startInternalImgViewer(this, clickedFile, currentSortOrder, false); 
			}
			else
			{
				Util.startImgViewer(getActiveTabActivity(), clickedFile, currentSortOrder, true, iconHolderView); // 이미지뷰어 호출 
			}
		} 
		else if ((fileType & 0xf0) == 48)
		{
			Util.startAudio(FileBrowserActivity.this, clickedFile, true);
		} 
		else if ((fileType & 0xf0) == 64) 
		{
			Util.startVideo(FileBrowserActivity.this, clickedFile, true);
		} 
		else if ((fileType & 0xf0) == 80 || fileType == 128)
		{
			// Category 80 and exact type 128 go to the extract flow.
			extractItem(file); 
		} 
		else if (fileType == 96 || fileType == 97)
		{
			if (skipNextOpen)
			{
				skipNextOpen = false; 
				Util.startInternalTxtViewer(this, clickedFile, false);
			}
			else
			{
				Util.startTxtViewer(FileBrowserActivity.this, clickedFile, true); 
			}
		} 
		else if ((fileType & 0xf0) == 96)
		{
			// Other types of category 96 do nothing when skipNextOpen is set; otherwise they go to
			// the external text viewer with their type.
			if (skipNextOpen)
			{
				skipNextOpen = false;
			}
			else
			{
				Util.startExternalTxtViewer(this, clickedFile, fileType, true);
			}
		} 
		else if(fileType == 33) 
		{
			Util.startPdfViewer(FileBrowserActivity.this, clickedFile, true); //pdf viewer 호출 
		} 
		else if (fileType == 35) 
		{
			try
			{
				if (lastTouchEvent != null)
				{
					// 화면 필터가 창을 가리면 설치 버튼이 동작하지 않음
					if ((lastTouchEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0)
					{
						ToastUtil.show(this, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
					}
					lastTouchEvent = null;
				}
			}
			catch(Exception e)
			{
				LogUtil.e(e);
			}
			// The APK is handed on even when the obscured-window hint was shown.
			Util.startApk(FileBrowserActivity.this, clickedFile, false); //apk 실행
		} 
		else if(fileType == 36)
		{
			if (skipNextOpen)
			{
				skipNextOpen = false;
				Util.startInternalTxtViewer(this, clickedFile, false);
			}
			else
			{
				Util.startHtmlViewer(FileBrowserActivity.this, clickedFile, false);
			}
		} 
		else if (fileType == 113)
		{
			// Type 113 looks for a second part: the name up to the last dot plus ".002", so
			// "movie.001" needs "movie.002" in the same folder before the join dialog opens. A
			// name without a dot gives an empty second name, which fails the check.
			String name = clickedFile.getName();

			int extPos = name.lastIndexOf('.');
			String name004 = "";
			if (extPos > 0)
			{
				name004 = name.substring(0, extPos) + ".002";
			}

			File secondFile = new File(clickedFile.getParentFile(), name004);

			if (clickedFile.exists() && clickedFile.isFile() && secondFile.exists() && secondFile.isFile())
			{
				new FileJoinDialog(this, clickedFile, new BiCallback() {
					@Override
					public void onResult(Object complete, Object joinedFile) {
						onJoined((Boolean) complete, (File) joinedFile);
					}

					public void onJoined(Boolean complete, File joinedFile)
					{
						try
						{
							// The list reloads whenever a joined file exists; the name is kept
							// only when the join reported completion.
							if (joinedFile != null && joinedFile.isFile())
							{
								if (complete != null && complete)
								{
									joinedFileName = joinedFile.getName();
								}

								FileBrowserActivity.this.saveScrollState();
								FileBrowserActivity.this.refreshList();	
							}
						}
						catch(Exception e)
						{
							LogUtil.e(e);
						}
					}
				}).show();
			}
			else
			{
				if (skipNextOpen)
				{
					skipNextOpen = false;
					openFileWithoutPrompt(file);
				}
				else
				{
					/** 일반 파일로 간주후, 일반실행시 처리 */
					Util.startRelativeViewer(this, clickedFile, false);
				}
			}
		} 
		else if (fileType == 144)
		{
			// Type 144 starts ExeFileExecuteTask, one at a time, which shows a spinner while
			// reading. An isZipOrExe result goes to extractItem; otherwise the file opens with the
			// open-as prompt or a viewer, depending on skipNextOpen.
			if (exeFileTask != null)
			{
				exeFileTask.stopTask();
			}
			exeFileTask = new ExeFileExecuteTask(file, new ExeFileExecuteTask.ExecuteListener() {
				@Override
				public void onShow() {
					showReadingProgress();
				}

				@Override
				public void onHide() {
					dismissProgress();
				}

				@Override
				public void onResult(boolean isZipOrExe, Object value) {
					if (isFinishing()) return;
					FileItem item = (FileItem) value;
					if (isZipOrExe) {
						extractItem(item);
						if (viewMode == 0) {
							listAdapter.notifyDataSetChanged();
						} else {
							gridAdapter.notifyDataSetChanged();
						}
					} else if (skipNextOpen) {
						skipNextOpen = false;
						openFileWithoutPrompt(item);
					} else {
						Util.startRelativeViewer(FileBrowserActivity.this, item.file, false);
					}
				}
			});
			exeFileTask.startTask(new Void[]{null});
		}
		/** 다른 정의된 파일들 처리 */
		else 
		{
			// Code files open through an encoding check and the code viewer when code files are
			// set as editable; other types use the open-as chooser or a viewer.
			if (Util.isSupportedCodeFile(file.extension))
			{
				if (AppSettings.getInstance().codeFileEditable)
				{
					startEncodingCheck(clickedFile);
				}
				else if (skipNextOpen)
				{
					/** 일반적으로 여는 방식으로 처리 */
					skipNextOpen = false;
					openFileWithoutPrompt(file);
				}
				else
				{
					Util.startRelativeViewer(this, clickedFile, true);
				}
			}
			else if (skipNextOpen)
			{
				skipNextOpen = false;
				openAsType(file, true);
			}
			else
			{
				Util.startRelativeViewer(this, clickedFile, false);
			}
		}
	}

	public void moveItemInWindow(FileItem file)
	{
		startCopyOrMoveInWindow(file, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (REQ_FILE_SELECT == requestCode)
		{
			// Request 1 sets grantPending whatever the result code.
			grantPending.set(true);
		}
		else if (REQ_PICK_INTERNAL_FOLDER == requestCode)
		{
			if (RESULT_OK == resultCode)
			{
				// The returned start path is resolved off the main thread. A missing or non-folder
				// path on a USB device becomes an OtgFile from its document tree, or null when no
				// tree is granted; the root is kept only if it is an existing folder.
				io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
					String targetPath = data.getStringExtra("startpath");
					String rootPath = data.getStringExtra("browserroot");

					File targetFolder = null;
					if (StringUtils.isNotNull(targetPath))
					{
						targetFolder = new File(targetPath);
						if ((targetFolder.isDirectory() == false || targetFolder.exists() == false)
								&& OTGFileUtils.isMarshMallowOTGPath(targetPath))
						{
							DocumentFile docFile = OTGFileUtils.getDocumentFolder(FileBrowserActivity.this, targetFolder);
							if (docFile != null)
							{
								targetFolder = new OtgFile(FileBrowserActivity.this, docFile.getUri(), true, targetFolder.getName());
							} else {
								targetFolder = null;
							}
						}
					}

					File rootFolder = null;
					if (StringUtils.isNotNull(rootPath))
					{
						File rf = new File(rootPath);
						if (rf.isDirectory() && rf.exists())
						{
							rootFolder = rf;
						}
					}

					return new Pair<File, File>(targetFolder, rootFolder);

				})
				.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
				.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(result -> onFolderPicked(this, (Pair) result), error -> logErrorMessage(error));
			}
		}
		else if (200 == requestCode)
		{
			// Request 200 is the password setup; a returned pin code leads to an offer to email
			// it.
			if (RESULT_OK == resultCode && data != null && StringUtils.isNotNull(data.getStringExtra("save_pin_code")))
			{
				String pincode = data.getStringExtra("save_pin_code");

				DialogHelper2.showNotCancelableDialog(this, getString(R.string.hidden_cabinet)
						,	 getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback2() {
					@Override
					public void run(Object result) {
						if (isFinishing() == false)
						{
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse("mailto:"));
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
							emailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pincode);
							emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							// The email intent is started only when an app can handle it, so no
							// ActivityNotFoundException is thrown.
							if (emailIntent.resolveActivity(getPackageManager()) != null) {
								startActivity(emailIntent);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 화면종료
	 */
	@Override
	public void onBackPressed()
	{
		// With backKeyMode 1, a second Back within 2000 ms closes the screen and the first only
		// shows a toast and records the time. Presses at t=0 and t=1500 close; at t=0 and t=2500
		// the second just re-arms.
		if (AppSettings.getInstance().backKeyMode == 1)
		{
			if (backKeyPending && lastBackPressTime+2000 > System.currentTimeMillis())
			{ 
				try
				{
					setResult(RESULT_OK);
					super.onBackPressed();
				}
				catch(Exception e)
				{
					LogUtil.e(e);	
					finish();
				}
				return;
			} 
			else
			{
				backKeyPending = false;
			}

			if (!backKeyPending)
			{
				backKeyPending = true;
				ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
				return;
			}
			setResult(RESULT_OK);			
		}

		// Other back modes close directly; an exception from the default handling falls back to
		// finish().
		try
		{
			super.onBackPressed();
		}
		catch(Exception e)
		{
			LogUtil.e(e);
			finish();
		} 
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}

	/**
	 * Dispatches by comparing v with the activity's own views; onSafeClick routes here as well.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == filterButton)
		{
			// The filter button's tag remembers whether the box is open, and a missing tag means
			// closed. The watcher is removed before being added so it is never attached twice.
			Object tagObj = filterButton.getTag();
			boolean show = false;
			if (tagObj != null && tagObj instanceof Boolean)
				show = (Boolean)tagObj;
			if (!show)
			{
				filterButton.setImageDrawable(getResources().getDrawable(showIconRes ));
				filterLayout.setVisibility(View.VISIBLE);
				filterEditText.setVisibility(View.VISIBLE);
				filterEditText.removeTextChangedListener(filterTextWatcher);
				filterEditText.addTextChangedListener(filterTextWatcher);
				KeyboardUtil.showKeyBoard(this, filterEditText, true);
			} else {
				// Closing detaches the watcher before clearing the text, then calls
				// filterFileList("") directly to bring back the full list.
				filterButton.setImageDrawable(getResources().getDrawable(hideIconRes ));
				filterLayout.setVisibility(View.GONE);
				filterEditText.setVisibility(View.GONE);
				filterEditText.removeTextChangedListener(filterTextWatcher);
				searchText = "";
				filterEditText.setTag(null);
				filterEditText.setText(searchText);             
				KeyboardUtil.hideKeyBoard(this, filterEditText);
				filterFileList("");
			}
			// The tag is flipped last, so the next tap takes the other branch.
			filterButton.setTag(!show);
		}
		else if (filterLayout == v)
		{
			// A tap on the filter row moves to the next match of the running filter task.
			if (filterTask != null)
			{
				filterTask.selectNextMatch();
			}
		}
		else if (v == copyOkButton)
		{
			// The paste bar's tag holds its job: 85 copies, 86 moves into the folder shown.
			if (Integer.valueOf(85).equals(copyInfoBar.getTag()))
				checkCopyTarget();
			else
				checkMoveTarget();
		}
		else if (v == clearSearchButton)
		{
			// Cancel hides the paste bar and drops the pending paths.
			copyInfoBar.setVisibility(View.GONE);
			if (selectedFiles != null)
			{
				selectedFiles.clear();
			}
		}
		else if (v == copyInfoLayout)
		{
			if (selectedFiles != null)
			{
				StringBuilder sb = new StringBuilder();
				// Lists up to 40 pending names, marking folders, then "...more..." when there are
				// more than 40.
				for (int x = 0; x < selectedFiles.size() && x < 40; x++)
				{
					File oneFile = new File((String) selectedFiles.get(x));
					sb.append("· " + oneFile.getName());
					if (oneFile.isDirectory())
					{
						sb.append(" (" + getString(R.string.file_info_folder) + ") ");
					}

					if (x < selectedFiles.size() - 1)
					{
						sb.append("\n");	
					}
				}

				if (selectedFiles.size() > 40)
				{
					sb.append("...more...\n");	
				}
				DialogHelper2.showMessageDialog(this
						, getString(R.string.search_select), sb.toString());
			}
		}
		else if (v == copyOptionButton)
		{
			// The chosen conflict rule is applied at once and stored under
			// sel_file_browser_copytype_key.
			DialogHelper2.showSingleChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle),
					getResources().getStringArray(R.array.copytype_for_exist),
					AppSettings.getInstance().copyType, new ResultCallback2() {

						@Override
						public void run(Object result) {
							onSelected((Integer)result);
						}

						public void onSelected(Integer type)
						{
							if (isFinishing()) return;
							try
							{
								AppSettings.getInstance().copyType = type;
								AppPrefs.setIntPref(FileBrowserActivity.this, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);
							}
							catch(Exception e)
							{
								LogUtil.e(e);	
							}
						}});
		}
		else if (v == clearButton)
		{
			// Mode 0 selects all folders; mode 1 opens the bookmark dialog.
			if (clearButtonMode == 0)
				reloadAdapter();
			else 
				showBookmarkDialog();
		}
		else if (v == locationButton)
		{
			try
			{
				locationSpinner.performClick();
			}
			catch(Exception e)
			{
				LogUtil.e(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The app language is applied again after a configuration change.
		Util.changeLanguage(this);
	}

	/**
	 * 선택 항목을 숨김 영역으로 이동 처리
	 */
	public void moveToHiddenZone(FileItem item)
	{
		// Moves the selection plus item to the hidden cabinet. Without a cabinet password, the
		// user is sent to SetupPasswordActivity (request 200) and nothing moves.
		if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) return;

		ArrayList<String> files = getSelectedFiles();

		if (item != null && !files.contains(item.path))
		{
			files.add(item.path);
		}

		if (files.size() == 0)
		{
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		/** 설정된 숨김 영역 체크 */
		if (!CabinetPasswordStore.getInstance().hasPassword())
		{
			DialogHelper2.showNotCancelableDialog(this
					,	 getString(R.string.hidden_cabinet)
					, String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
					new ResultCallback2() {
						@Override
						public void run(Object result) {
							if (isFinishing()) return;

							Intent intent = new Intent(FileBrowserActivity.this, SetupPasswordActivity.class);
							startActivityForResult(intent, 200);
						}
					}
			);
			return;
		}

		// The confirmation lists at most five names, followed by "..." when there are more.
		StringBuilder sb = new StringBuilder();
		final File[] files2 = new File[files.size()];
		for (int i=0;i<files.size();i++)
		{
			files2[i] = new File(files.get(i));
			if (i<5)
			{
				if (sb.length() > 0)
				{
					sb.append("\n");
				}
				sb.append("· " + files2[i].getName());
			}
		}

		if (files2.length > 5) 
		{
			sb.append("...");
		}

		DialogHelper2.showYesNoDialog(this, getString(R.string.to_hidden_cabinet), sb.toString(), new ResultCallback2() {
			@Override
			public void run(Object result) {
				onConfirmed((Boolean) result);
			}

			public void onConfirmed(Boolean bool) {
				if (bool != null && bool)
				{
					// After the move dialog reports back, the list is reloaded whatever the
					// result.
					MoveToHiddenZoneProgressDialog2.newInstance(FileBrowserActivity.this, getString(R.string.to_hidden_cabinet), files2, new ResultCallback2() {
						@Override
						public void run(Object result) {
							onConfirmed((Boolean) result);
						}

						public void onConfirmed(Boolean bool2)
						{
							refreshList();
						}

					});
				}
			}});

	}

	public boolean showReadingProgress()
	{
		// Returns true only when it created and showed a new spinner, false when one is already
		// up; the spinner cannot be cancelled by the user, so dismissProgress must close it.
		if (progressDialog == null)
		{
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
			return true;
		}
		else
		{
			return false;	
		}
	}


	/**
	 * Opens the open-as chooser without the fifth "other app" entry.
	 */
	public void openFileWithoutPrompt(FileItem file) {
		openAsType(file, false);
	}


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current folder, the root and the pick-mode flag are saved before the superclass
        // state; an NPE from the superclass save is logged.
        if (outState != null) {
            outState.putString("current_folder", currentDir.getAbsolutePath());
            outState.putString("root_folder", rootFolder.getAbsolutePath());
            outState.putBoolean("ic_get_cont entmode", hasSavedState);
        }
        try {
            super.onSaveInstanceState(outState);
        } catch (NullPointerException npe) {
            LogUtil.e(npe);
        }
    }


    /**
     * Bus registration is tied to onStart and onStop, so onMessageEvent runs only while the screen
     * is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.register(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // Runs on the first focus gain only; guideShown is set before any other check, so
            // later focus changes skip all of this.
            if (hasFocus && !isFinishing()) {
                if (!guideShown) {
                    guideShown = true;
                    View parentView = getWindow().getDecorView().getRootView();
                    // Every early exit still notifies the tab activity, so showTutorial is
                    // called (the tab host then shows its own tutorial) whether or not a guide appears.
                    if (parentView == null) {
                        ScrollableTabActivity ac = getActiveTabActivity();
                        if (ac != null)
                            ac.showTutorial();
                        return;
                    }

                    if (!TutorialOverlay.shouldShowTutorial(this, 10)) {
                        ScrollableTabActivity ac = getActiveTabActivity();
                        if (ac != null)
                            ac.showTutorial();
                        return;
                    }


                    // The overlay is built once; its action listener dismisses it and clears the
                    // field, and its dismiss listener starts the host's tutorial while the
                    // activity is alive.
                    if (guideOverlay == null) {
                        guideOverlay = new TutorialOverlay(this, 10);
                        guideOverlay.setActionListener(new ActionListener() {
                            @Override
                            public void onAction() {
                                try {
                                    if (guideOverlay != null && guideOverlay.isShowing()) {
                                        guideOverlay.dismiss();
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("Error dismissing guide view", e);
                                } finally {
                                    guideOverlay = null;
                                }
                            }
                        });
                        guideOverlay.setDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                try {
                                    if (ActivityUtil.isAlive(FileBrowserActivity.this)) {
                                        ScrollableTabActivity ac = getActiveTabActivity();
                                        if (ac != null)
                                            ac.showTutorial();
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("Error in onDismiss", e);
                                }
                            }
                        });
                    }

                    // An overlay that is already showing is not shown again.
                    if (guideOverlay.isShowing()) {
                        return;
                    }

                    guideOverlay.showAtAnchor(parentView);
                }
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }

    }



    /**
     * Drops onto a folder row start a copy or move, after confirmation, of the dragged path plus
     * the selection into that folder. Drops onto a non-folder, onto the same position, or onto a
     * folder related to any dragged path are refused.
     */
    @Override
    public void onDrop(int from, int to) {
        int pos1;
        int pos2;
        if (viewMode == 0) {
            pos1 = listView.toListPosition(from);
            pos2 = listView.toListPosition(to);
        } else {
            pos1 = gridView.toDataPosition(from);
            pos2 = gridView.toDataPosition(to);
        }
        // Negative mapped positions mean the drop landed outside the items.
        if (pos1 < 0 || pos2 < 0)
            return;
        FileItem fi1, fi2;
        if (viewMode == 0) {
            fi1 = (FileItem) listAdapter.getItem(pos1);
            fi2 = (FileItem) listAdapter.getItem(pos2);
        } else {
            fi1 = (FileItem) gridAdapter.getItem(pos1);
            fi2 = (FileItem) gridAdapter.getItem(pos2);
        }
        if (fi1 == null || fi2 == null) return;
        if (fi1.path == null) return;
        if (fi2.file == null) return;
        if (!fi2.file.isDirectory())
            return;
        if (pos1 == pos2) return;

        ArrayList selectedParam = getSelectedFiles();
        if (!selectedParam.contains(fi1.path))
            selectedParam.add(fi1.path);
        if (selectedParam.size() == 0) return;

        // check if move the file into same folder
        for (int i = 0; i < selectedParam.size(); i++) {
            // A target that isChildOrParentRelation links with any dragged path is refused with a
            // toast.
            if (FileUtil.isChildOrParentRelation(fi2.file.getAbsolutePath(), (String) selectedParam.get(i))) {
                ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }

        // The confirmation lists up to 40 file names, then "...more...".
        StringBuilder sb = new StringBuilder();
        int max = 40;
        for (int i = 0; i < selectedParam.size() && i < max; i++) {
            if (i > 0) sb.append("\n");
            String format = (String) selectedParam.get(i);
            int n = format.lastIndexOf(File.separator);
            if (n > 0)
                format = format.substring(n + 1);
            sb.append("\u00b7 " + format);
        }
        if (selectedParam.size() > max) {
            sb.append("\n...more...");
        }

        String msg = sb.toString();
        String title = fi2.file.getAbsolutePath();
        CmdDndDialog.showConfirm(this, getString(R.string.drag_drop_job), msg, fi2.file.getAbsolutePath(),
                new JobSelectCallback(this, title, selectedParam)
        );
    }


    /**
     * qry adds a fifth entry that hands the file to another app. Indexes 0–3 map to the text,
     * image, audio and video viewers, and the second callback switches the host to tab 14.
     */
    public void openAsType(final FileItem item, boolean qry) {
        String[] items;
        if (qry) {
            items = new String[]{
                    getString(R.string.popup_menitem_text),
                    getString(R.string.popup_menitem_image),
                    getString(R.string.popup_menitem_audio),
                    getString(R.string.popup_menitem_video),
                    getString(R.string.popup_menitem_etc_type),
            };
        } else {
            items = new String[]{
                    getString(R.string.popup_menitem_text),
                    getString(R.string.popup_menitem_image),
                    getString(R.string.popup_menitem_audio),
                    getString(R.string.popup_menitem_video),
            };
        }
        OpenAsDialog.create(this, "", items,
                item, -1,
                new ResultCallback2() {
                    public void onResult(Integer integer) {
                        if (integer != null && !isFinishing()) {
                            int selIndex = integer;
                            switch (selIndex) {
                                case 0:
                                    Util.startTxtViewer(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 1:
                                    Util.startImgViewer(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 2:
                                    Util.startAudio(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 3:
                                    Util.startVideo(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 4:
                                    Util.startRelativeViewer(FileBrowserActivity.this, item.file, false);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void run(Object result) {
                        onResult((Integer) result);
                    }
                },
                new ResultCallback2() {
                    public void onResult(Boolean result) {
                        if (!isFinishing()) {
                            forwardToTab(14);
                        }
                    }

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                }
        );
    }

    /**
     * Runs EncodingCheckerTask for the file, one at a time; a non-empty returned text opens the
     * code viewer with it unless the activity is finishing.
     */
    void startEncodingCheck(final File file) {
        if (encodingTask != null)
            encodingTask.stopTask();
        encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {
            public void onResult(String text) {
                if (!isFinishing() && StringUtils.isNotNull(text))
                    Util.startCodeViewer(FileBrowserActivity.this, file, text, true);
            }

            @Override
            public void run(Object result) {
                onResult((String) result);
            }
        });
        encodingTask.startTask();
    }




    /**
     * Paste-bar copy confirmation. With nothing pending the bar is hidden; otherwise the relation
     * check runs on an IO thread and onPasteChecked continues on the main thread.
     */
    public void checkCopyTarget() {
        try {
            if (selectedFiles.size() == 0) {
                ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            final FileBrowserActivity activity = FileBrowserActivity.this;
            io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                // check if move the file into same folder
                boolean isChildOrParentRelation = false;
                for (int i = 0; i < activity.selectedFiles.size(); i++) {
                    if (FileUtil.isChildOrParentRelation(activity, activity.currentDir.getAbsolutePath(), (String) activity.selectedFiles.get(i))) {
                        isChildOrParentRelation = true;
                        break;
                    }
                }
                return isChildOrParentRelation;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onPasteChecked(this, result),
                            error -> showError(this, error));
        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * Paste-bar move confirmation; same check as checkCopyTarget, continuing in onMoveResult.
     */
    public void checkMoveTarget() {
        try {
            if (selectedFiles.size() == 0) {
                ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            final FileBrowserActivity activity = FileBrowserActivity.this;
            io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                // check if move the file into same folder
                boolean isChildOrParentRelation = false;
                for (int i = 0; i < activity.selectedFiles.size(); i++) {
                    if (FileUtil.isChildOrParentRelation(activity, activity.currentDir.getAbsolutePath(), (String) activity.selectedFiles.get(i))) {
                        isChildOrParentRelation = true;
                        break;
                    }
                }
                return isChildOrParentRelation;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onMoveResult(this, result),
                            error -> onTaskError(this, error));

        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }


    @Override
    public void onItemLongPress(int position) {
        // The list reports a long press that did not start a drag here; the grid calls onItemClick.
        onItemClick(position);
    }

    /**
     * The ".." row and files that no longer exist are ignored.
     */
    @Override
    public void onItemClick(int position) {
        FileItem fi = null;
        if (viewMode == 0) {
            position = listView.toListPosition(position);
            fi = (FileItem) listAdapter.getItem(position);
        } else {
            position = gridView.toDataPosition(position);
            fi = (FileItem) gridAdapter.getItem(position);
        }
        if (fi == null) return;

        if (fi.name.equals("..")) {
            return;
        }

        final FileItem clicked = fi;
        final File file = fi.file;


        if (!file.exists()) {
            LogUtil.w("FileBrowserActivity", "Click on non-existing file " + file);
            return;
        }


        // Until the pref key exists, the user is asked. Yes routes to the context menu and no
        // routes to the bottom-bar item and tab 13. The answer is kept under the key.
        if (!AppPrefs.hasKey(this, "fb_show_longpress_popup")) {
            // Show a dialog asking for the default behavior
            new ChoiceDialog().show(this, getString(R.string.search_select), getString(R.string.longpress_choice_question), new ChoiceListener() {
                @Override
                public void onChoice(Object result) {
                    onResult((Boolean) result);
                }

                public void onResult(Boolean yes) {
                    // The answer is stored only while the activity is alive, then acted on at
                    // once.
                    if (ActivityUtil.isAlive(FileBrowserActivity.this)) {
                        AppPrefs.setBooleanPref(FileBrowserActivity.this, "fb_show_longpress_popup", yes);
                        defaultFlag = !yes;
                        if (defaultFlag) {
                            bottomMenuBar.setLongClickedItem(clicked);
                            if (!selectMode)
                                forwardToTab(13);
                        } else {
                            showContextMenu(clicked);
                        }
                    }
                }
            });
            return;
        }

        // A stored true opens the context menu; a stored false or a missing value takes the
        // bottom-bar path.
        defaultFlag = !AppPrefs.getBooleanOr(this, "fb_show_longpress_popup", false);
        if (defaultFlag) {
            bottomMenuBar.setLongClickedItem(fi);
            if (!selectMode)
                forwardToTab(13);
        } else {
            showContextMenu(fi);
        }

    }



    public void refreshFolder() {
        // The memory cache is cleared before reloading, so thumbnails are loaded again rather than
        // taken from memory.
        imageLoader.clearMemoryCache();
        saveScrollState();
        refreshList();
    }


    @Override
    public void setRequestedOrientation(int orientation) {
        // On Android 8.0 (API 26) exactly, orientation requests are dropped; on other versions an
        // exception from the framework is logged.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }
        try {
            super.setRequestedOrientation(orientation);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }


    public void showMediaScanDialog(final File folder) {
        // scanSub is a one-element array the confirm dialog writes the include-subfolders choice
        // into; it is read after the user confirms.
        final boolean[] scanSub = new boolean[1];
        DialogHelper2.showOptionConfirm(this,
                "[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan),
                getString(R.string.explorer_confirm_execute_msg),
                getString(R.string.search_include_sub_folder),
                scanSub,
                false,
                new ResultCallback2() {
                    public void onResult(Boolean result) {
                        if (result == null || !result) {
                            return;
                        }
                        String title = getString(R.string.tooltip_media_scan);
                        MediaScanDialog.show(FileBrowserActivity.this, title, folder, scanSub[0], new ResultCallback2() {
                            @Override
                            public void run(Object result) {
                            }
                        });

                    }

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                }
        );
    }

    public void showRenameDialog(FileItem fi, boolean stayList, Runnable postRun) {
        String title = getString(R.string.title_rename);
        String prompt = getString(R.string.msg_enter_new_name);
        String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        // isFolder stays true unless the entry is known to be a regular file; an exception from
        // the check keeps it true.
        boolean isFolder = true;
        try {
            isFolder = !(fi.file != null && fi.file.isFile());
        } catch (Exception e) {
            LogUtil.e(e);
        }
        new RenameDialog().show(this, title, prompt, fi.name, warning, isFolder, new RenameCallback(this, fi, stayList, postRun));
    }


    /**
     * Opens one rename dialog per selected readable file or folder, from the last to the first;
     * only the dialog for the last item gets the refresh runnable.
     */
    public void renameSelected() {
        ArrayList<FileItem> selectedList = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : listAdapter.items) {
                    if (fi.selected && (fi.type == 1 || fi.type == 2) && fi.file.canRead())
                        selectedList.add(fi);
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : gridAdapter.items) {
                    if (fi.selected && (fi.type == 1 || fi.type == 2) && fi.file.canRead())
                        selectedList.add(fi);
                }
            }
        }

        if (selectedList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        int len = selectedList.size();
        for (int i = len - 1; i >= 0; i--) {
            final FileItem item = selectedList.get(i);
            if (i == len - 1) {
                showRenameDialog(item, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            } else {
                showRenameDialog(item, false, null);
            }
        }
    }


    public void previewArchive(FileItem fi) {
        final File nonEncryptedFile = new File(fi.path);
        File file = fi.file;
        // fi.file is used only when it is an AliasFile; otherwise a File built from fi.path is
        // previewed.
        if (file == null || !(file instanceof AliasFile)) {
            file = nonEncryptedFile;
        }
        if (Util.isSupport7Zip(fi.mediaType)) {
            if (fi.mediaType == 80 || fi.mediaType == 93 || fi.mediaType == 35 || fi.mediaType == 81 || fi.mediaType == 94 || fi.mediaType == 88 || fi.mediaType == 87) {
                String enc = AppSettings.getInstance().defaultEncoding;
                // Types 35, 81 and 94 use UTF-8 names; the other types here use the default
                // encoding.
                if (fi.mediaType == 35 || fi.mediaType == 81 || fi.mediaType == 94) {
                    enc = "UTF-8";
                }

                // For type 80, a sibling ".z01" file marks a split zip, so "pack.zip" checks for
                // "pack.z01". An encrypted split zip opens in Zip4jPreviewDialog instead of the
                // 7-Zip preview.
                if (fi.mediaType == 80) {
                    int extStartAt = fi.path.lastIndexOf(".");
                    if (extStartAt != -1 && fi.path.length() > extStartAt) {
                        String secondPath = fi.path.substring(0, extStartAt) + ".z01";
                        File secondFile = new File(secondPath);
                        if (secondFile.exists()) {
                            // splitted zip file
                            net.lingala.zip4j.ZipFile zc = new net.lingala.zip4j.ZipFile(fi.file);
                            boolean crypted = false;
                            try {
                                crypted = zc.isEncrypted();
                            } catch (ZipException e) {
                                LogUtil.e(e);
                            }
                            if (crypted) {
                                Zip4jPreviewDialog.show(this, file.getName(), file, fi.mediaType, enc, new ResultCallback2() {
                                    @Override
                                    public void run(Object result) {
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                SevenZipPreviewDialog.show(this, file.getName(), file, fi.mediaType, enc, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }

                    public void onResult(Boolean result) {
                        // When the 7-Zip preview reports false for type 80 or 94, the zip4j
                        // preview is opened on the path-based file.
                        if (fi.mediaType == 80) {
                            if (result != null && !result) {
                                File file = nonEncryptedFile;
                                String enc = AppSettings.getInstance().defaultEncoding;
                                if (file.length() < -2147483648L) {
                                    return;
                                }
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file.getName(), file, fi.mediaType, enc, new ResultCallback2() {
                                    @Override
                                    public void run(Object result) {
                                    }
                                });
                            }
                        } else if (fi.mediaType == 94) {
                            if (result != null && !result) {
                                File file = nonEncryptedFile;
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file.getName(), file, fi.mediaType, "UTF-8", new ResultCallback2() {
                                    @Override
                                    public void run(Object result) {
                                    }
                                });
                            }
                        }
                    }
                });

            } else if (fi.mediaType == 85) {
                // Type 85 has its own preview dialog; 86, 82, 92 and 128 use the 7-Zip preview
                // with an empty encoding.
                AlzPreviewDialog.show(this, file.getName(), file, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                    }
                });
            } else if (fi.mediaType == 86 || fi.mediaType == 82 || fi.mediaType == 92 || fi.mediaType == 128) {
                SevenZipPreviewDialog.show(this, file.getName(), file, fi.mediaType, "", new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                    }
                });
            }
        }

    }

    /**
     * The dialog returns five strings: mode, enabled, include, exclude, extra. With enabled "true"
     * the lower-cased strings filter the selection; otherwise the mode picks all, files only or
     * folders only.
     */
    public void showDetailedSelect() {
        DetailedSelectDialog.create(this, getString(R.string.file_select_opt),
                filterMode, filterEnabled, filterInclude, filterExclude, filterExtra,

                new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        onResult((String[]) result);
                    }

                    public void onResult(String[] result) {
                        if (result != null && result.length == 5) {
                            filterMode = result[0];
                            filterEnabled = result[1];
                            filterInclude = result[2];
                            filterExclude = result[3];
                            filterExtra = result[4];
                            if ("true".equals(filterEnabled)) {
                                String inc = filterInclude;
                                if (StringUtils.isNotNull(inc))
                                    inc = inc.toLowerCase();
                                else inc = "";
                                String exc = filterExclude;
                                if (StringUtils.isNotNull(exc))
                                    exc = exc.toLowerCase();
                                else exc = "";
                                String et = filterExtra;
                                if (StringUtils.isNotNull(et))
                                    et = et.toLowerCase();
                                else et = "";
                                applyFilter(filterMode, inc, exc, et);
                            } else {
                                if ("all".equals(filterMode)) {
                                    // allSelected is cleared first so selectAll selects rather
                                    // than clears.
                                    allSelected = false;
                                    selectAll();
                                } else if ("file".equals(filterMode)) {
                                    selectFiles();
                                } else if ("folder".equals(filterMode))
                                    reloadAdapter();
                            }
                        }
                    }
                });
    }


    /**
     * Flips select mode and returns the new state. With defaultFlag, entering also opens the popup
     * menu and action mode and marks the long-pressed item, and leaving ends action mode; the
     * long-pressed item is cleared afterwards either way.
     */
    public boolean toggleMultiSelect() {
        selectMode = !selectMode;
        if (selectMode) {
            setViewModeIcon(true, 0);
            if (!defaultFlag)
                ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
        } else {
            // Leaving select mode shows the bar with the bookmark icon when folderCount is
            // positive, otherwise hides it; the selection is cleared in the active adapter.
            if (folderCount > 0)
                setViewModeIcon(true, 1);
            else
                setViewModeIcon(false, 0);

            if (!defaultFlag)
                ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.clearSelection();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.deselectAll();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            allSelected = false;
        }

        if (defaultFlag) {
            if (selectMode) {
                commandBar.setVisibility(View.GONE);
                FileItem fi = bottomMenuBar.getLongClickedItem();
                FileBrowserFacade.showPopupMenu(this, fi);
                FileBrowserFacade.ensureActionMode(this);

                // The long-pressed item is marked only if it still exists as a file or folder.
                if (fi != null && (fi.file.isFile() || fi.file.isDirectory())) {
                    fi.selected = true;
                    refreshCountText();
                    if (viewMode == 0)
                        listAdapter.notifyDataSetChanged();
                    else
                        gridAdapter.notifyDataSetChanged();

                }
            } else {
                FileBrowserFacade.finishActionMode(this);
                FileBrowserFacade.refreshList(this);
                bottomMenuBar.hideMenu();
            }
            bottomMenuBar.setLongClickedItem(null);
        }

        return selectMode;
    }

    /**
     * Counts of four or more digits go through NumberUtil.toThousandCommaText; zero shows an empty
     * label. With defaultFlag, the action-mode title is updated as well.
     */
    public void refreshCountText() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            String count = String.valueOf(itemCount);
            if (count.length() > 3) {
                count = NumberUtil.toThousandCommaText(itemCount);
            }
            countView.setText(count);
        } else {
            countView.setText("");
        }
        if (defaultFlag)
            FileBrowserFacade.updateActionModeTitle(this);
    }


    public void setApplyMode(ApplyScope scope) {
        // The toolbar is touched only on a change and only when a host exists; toolbar errors are
        // logged.
        if (applyMode != scope) {
            applyMode = scope;
            ScrollableTabActivity parent = getActiveTabActivity();
            if (parent != null) {
                try {
                    parent.getToolbarLayout().updateSortButton(applyMode);
                    parent.getToolbarLayout().getSortTabButton().reloadBackground();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }


    /**
     * Opens the sort dialog for currentDir. An apply result just reloads; otherwise result[0] is
     * the sort type and results 1–7 are flags where 1 means true, and they are saved through
     * applySortOrder before reloading.
     */
    public void scanFiles() {
        final SortDialog dlg = new SortDialog(this, currentDir.getAbsolutePath(), new BiCallback() {

            @Override
            public void onResult(Object first, Object other) {
                onScanResult((Boolean) first, (Integer[]) other
                );
            }

            public void onScanResult(Boolean isApply, Integer[] result) {
                // 既に閉じている場合は何もしない
                if (ActivityUtil.isActivityDestroyed(FileBrowserActivity.this))
                    return;

                // The per-folder store's count is copied back whenever the dialog reports.
                if (FileBrowserActivity.this.folderSortStore != null)
                    FileBrowserActivity.this.folderSortCount = FileBrowserActivity.this.folderSortStore.getCount();

                if (isApply != null && isApply) {
                    refreshList();
                    return;
                }

                // Anything but eight values leaves the sort settings unchanged.
                if (result == null || result.length != 8) {
                    return;
                }


                boolean sortDescend;
                boolean isHidden;
                boolean isSortFolderUp;
                boolean isGroupByType;
                boolean isDetail;
                boolean isSortFolderNameAscend;
                boolean isMulti;
                FileBrowserActivity.this.listItemSize = result[0];
                if (result[1] == 1) {
                    sortDescend = true;
                } else {
                    sortDescend = false;
                }
                FileBrowserActivity.this.sortDescending = sortDescend;
                if (result[2] == 1) {
                    isHidden = true;
                } else {
                    isHidden = false;
                }
                FileBrowserActivity.this.showHidden = isHidden;
                if (result[3] == 1) {
                    isSortFolderUp = true;
                } else {
                    isSortFolderUp = false;
                }
                FileBrowserActivity.this.sortFolderUp = isSortFolderUp;
                if (result[4] == 1) {
                    isGroupByType = true;
                } else {
                    isGroupByType = false;
                }
                FileBrowserActivity.this.groupByType = isGroupByType;
                if (result[5] == 1) {
                    isDetail = true;
                } else {
                    isDetail = false;
                }
                FileBrowserActivity.this.showDetails = isDetail;
                if (result[6] == 1) {
                    isSortFolderNameAscend = true;
                } else {
                    isSortFolderNameAscend = false;
                }
                FileBrowserActivity.this.sortFolderNameAscend = isSortFolderNameAscend;
                if (result[7] == 1) {
                    isMulti = true;
                } else {
                    isMulti = false;
                }
                FileBrowserActivity.this.multiSelectEnabled = isMulti;
                applySortOrder(FileBrowserActivity.this.listItemSize, FileBrowserActivity.this.sortDescending, FileBrowserActivity.this.showHidden, FileBrowserActivity.this.sortFolderUp, FileBrowserActivity.this.groupByType, FileBrowserActivity.this.showDetails, FileBrowserActivity.this.sortFolderNameAscend, FileBrowserActivity.this.multiSelectEnabled, true);
                // リストを更新
                refreshList();
            }
        }, new Runnable() {
            // Second callback: copies the per-folder count and reloads.
            @Override
            public void run() {
                if (FileBrowserActivity.this.folderSortStore != null) {
                    FileBrowserActivity.this.folderSortCount = FileBrowserActivity.this.folderSortStore.getCount();
                }
                refreshList();
            }
        });
        dlg.show();
    }

    // ---- Members that no piece held, written from what the pieces use ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read first because the spinner and filter icons choose their variants from
        // lightTheme.
        lightTheme = ThemeUtil.isUsingLightTheme(this);
        // applyPreferences must run before setContentView, since viewMode chooses between the list
        // and grid layouts.
        applyPreferences();
        setContentView(viewMode == 0 ? R.layout.file_browser_list : R.layout.file_browser_grid);
        layoutInflater = LayoutInflater.from(this);
        // scrollStack and selectedFiles are created before any navigation can use them.
        scrollStack = new java.util.Stack();
        selectedFiles = new ArrayList();
        hiddenFileFilter = new HiddenFileFilter();
        thumbNailer = FileThumbNail.create(this);
        initImageOptions();

        // Both views are looked up; the one not used by viewMode is hidden below.
        listView = (DraggableListView) findViewById(R.id.list);
        gridView = (DraggableGridView) findViewById(R.id.grid_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        emptyView = findViewById(R.id.emptyView);
        locationSpinner = (Spinner) findViewById(R.id.locationSpinner);
        locationButton = (ImageView) findViewById(R.id.locationIv);
        countView = (TextView) findViewById(R.id.countTv);
        addressScrollView = (HorizontalScrollView) findViewById(R.id.addressScrollView);
        addressLayout = (LinearLayout) findViewById(R.id.addressLayout);
        filterLayout = (ViewGroup) findViewById(R.id.filterInputLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        filterButton = (ImageView) findViewById(R.id.filterIconIv);
        commandBar = findViewById(R.id.commandLayout);
        copyInfoBar = (ViewGroup) findViewById(R.id.copyInfoBar);
        copyInfoLayout = (ViewGroup) findViewById(R.id.copyInfoLayout);
        actionTitle = (TextView) findViewById(R.id.copyInfoTv);
        copyOptionToolTipBar = (ViewGroup) findViewById(R.id.copyOptionToolTipBar);
        copyOptionText = (TextView) findViewById(R.id.copyOptionTv);
        copyMoreIcon = (ImageView) findViewById(R.id.copyMoreIv);
        copyOkButton = (Button) findViewById(R.id.copyOkBtn);
        clearSearchButton = (Button) findViewById(R.id.copyCancelBtn);
        bottomMenuBar = (BottomMenuBar) findViewById(R.id.bottomMenuBar);
        filterTextWatcher = new PathTextWatcher();
        // The filter button shows the cancel icon while the filter box is open.
        showIconRes = DialogHelper2.getCancelFilterIcon(lightTheme ? 2 : 0);
        hideIconRes = DialogHelper2.getFilterIcon(lightTheme ? 2 : 0);
        filterButton.setImageResource(hideIconRes);

        // A tap on a row goes to onItemClicked; a long press comes through the DropListener.
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(listView, view, position, id));
        // The grid's listener also passes listView; onItemClicked chooses the adapter from
        // viewMode, not from this argument.
        gridView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(listView, view, position, id));
        if (viewMode == 0) {
            gridView.setVisibility(View.GONE);
            listView.setEnableDragAndDrop(enableDragAndDrop);
            listView.setDropListener(this);
        } else {
            listView.setVisibility(View.GONE);
            // In grid mode a DragDropHelper is built for the grid.
            scrollHelper = new app.browser.helpers.DragDropHelper(gridView);
            gridView.setEnableDragAndDrop(enableDragAndDrop);
            gridView.setDropListener(this);
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }
        if (filterButton != null) {
            filterButton.setOnClickListener(this);
        }
        if (clearSearchButton != null) {
            clearSearchButton.setOnClickListener(this);
        }
        copyOkButton.setOnClickListener(this);
        clearButton = (ImageButton) findViewById(R.id.popupMenuBtn);
        clearButton.setOnClickListener(this);
        // Icons that setViewModeIcon switches clearButton between.
        folderDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.folder_basic);
        bookmarkIcon = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.explorer_bookmark);
        if (copyInfoLayout != null) {
            copyInfoLayout.setOnClickListener(this);
        }
        // The spinner is filled before the start folder opens, because navigateTo searches its
        // entries.
        if (locationSpinner != null) {
            initLocationSpinner();
        }

        // Registered here and unregistered in releaseResources.
        mediaReceiver = new MediaEventReceiver();
        registerReceiver(mediaReceiver, mediaReceiver.buildFilter());
        registerUsbReceiver();

        // The folder to open comes from ScrollMain: startpath (and browserroot as the root of the
        // shortcuts), else the external storage.
        Intent intent = getIntent();
        String startPath = intent.getStringExtra("startpath");
        String browserRoot = intent.getStringExtra("browserroot");
        focusFile = intent.getStringExtra("file_to_focus");
        // ScrollMain sets is_get_contentmode for a GET_CONTENT or RINGTONE_PICKER launch: a tapped file goes back to it.
        hasSavedState = intent.getBooleanExtra("is_get_contentmode", false);
        externalRootDir = Environment.getExternalStorageDirectory();
        File start = startPath != null ? new File(startPath) : null;
        // A start path naming a file opens its parent and focuses the file; for example
        // "/sdcard/Download/a.zip" opens "/sdcard/Download" with a.zip kept.
        if (start != null && start.isFile()) {
            fileToSelect = start.getName();
            start = start.getParentFile();
        } else if (focusFile != null) {
            fileToSelect = new File(focusFile).getName();
        }
        // A folder on a USB drive that java.io.File cannot read opens through the drive's granted tree.
        DocumentFile otgStart = start != null && !start.isDirectory() && OTGFileUtils.isMarshMallowOTGPath(startPath) ? OTGFileUtils.getDocumentFolder(this, start) : null;
        if (otgStart != null) {
            start = new OtgFile(this, otgStart.getUri(), true, start.getName());
        } else if (start == null || !start.isDirectory()) {
            start = externalRootDir;
        }
        if (browserRoot != null) {
            setStartFolder(browserRoot);
        }
        // Without a browserroot extra naming an existing path, rootFolder becomes external storage
        // when the start lies under it, "/" otherwise.
        if (rootFolder == null) {
            rootFolder = start.getAbsolutePath().startsWith(externalRootDir.getAbsolutePath()) ? externalRootDir : new File("/");
        }
        currentDir = start;
        // Builds the first adapter and consumes fileToSelect.
        reloadCurrentFolder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // A change made while another screen was in front (needRefresh) reloads the folder.
        if (needRefresh && currentDir != null) {
            refreshList();
        }
    }

    /**
     * The scroll state is saved when the screen is left, so it can be restored later.
     */
    @Override
    protected void onPause() {
        paused = true;
        saveScrollState();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Tasks, receivers and dialogs are released before the superclass tears down the activity.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onSafeClick(View v) {
        onClick(v);
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    /**
     * The bus events for this screen (BusProvider.register in onStart): a refresh request, and a
     * finished archive or extraction whose folder (the passenger) is the one shown.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        // Consumed events and events arriving while finishing are ignored.
        if (event == null || event.isConsumed() || isFinishing()) {
            return;
        }
        switch (event.mTag) {
            case RefreshFileBrowser:
                refreshList();
                break;
            case UnZipCompleted:
            case ArchiveCompleted:
                // Completion events reload only when their passenger equals the shown folder's
                // absolute path.
                if (currentDir != null && event.mPassenger != null && currentDir.getAbsolutePath().equals(event.mPassenger)) {
                    refreshList();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reloads the folder being shown, keeping the scroll position.
     */
    public void refreshList() {
        // Does nothing before a folder is set or while finishing.
        if (currentDir == null || isFinishing()) {
            return;
        }
        saveScrollState();
        reloadCurrentFolder();
    }

    /**
     * All files (not folders) are selected in the adapter matching viewMode.
     */
    private void selectFiles() {
        // Unlike selectAll, this also deselects folders and leaves allSelected unchanged.
        if (selectMode || forwardToTab(13)) {
            FolderAdapter adapter = viewMode == 0 ? listAdapter : gridAdapter;
            if (adapter != null) {
                for (FileItem fh : adapter.items) {
                    fh.selected = fh.type == 1;
                }
                adapter.notifyDataSetChanged();
                refreshCountText();
            }
        }
    }

    /**
     * Reads the browser settings into the fields: the view mode, and whether dot files are listed
     * (ReadFileList and ReadFileDepthList read that from showPreviewThumbs).
     */
    private void applyPreferences() {
        AppSettings settings = AppSettings.getInstance();
        viewMode = settings.viewMode;
        enableDragAndDrop = settings.enableDragAndDrop;
        // showPreviewThumbs takes the showHidden setting, while the showHidden field below takes a
        // sort flag.
        showPreviewThumbs = settings.showHidden;
        // The sort settings as the sort dialog stores them (type 36, ascending, folders separate
        // and first by default).
        listItemSize = AppPrefs.getInstance().getSortType(this, 36);
        sortDescending = AppPrefs.getInstance().getSortAsc(this, true);
        showHidden = AppPrefs.getBooleanOr(this, "SORT_BASE_SEPARATE_KEY", true);
        sortFolderUp = AppPrefs.getBooleanOr(this, "SORT_BASE_FOLDERUP_KEY", true);
        groupByType = AppPrefs.getBooleanOr(this, "SORT_NATURAL_SORT_KEY", false);
        showDetails = AppPrefs.getBooleanOr(this, "SORT_USE_FOLDER_SORT_OPT", false);
        sortFolderNameAscend = AppPrefs.getBooleanOr(this, "SORT_FOLDER_NAME_ASCEND", false);
        multiSelectEnabled = AppPrefs.getBooleanOr(this, "SORT_FOLDER_NAME_NATUARAL_SORT", false);
        // false: the values were just read from storage, so nothing is written back.
        applySortOrder(listItemSize, sortDescending, showHidden, sortFolderUp, groupByType, showDetails, sortFolderNameAscend, multiSelectEnabled, false);
    }

    /**
     * The browser's options menu (ScrollMain asks its current tab for it): the same items as the
     * other browsers; the edit item opens the selection's popup menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_browser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close sets result 0, finishes, then calls CommonUtil.systemExit; multisel toggles
        // locally only when there is no host tab.
        switch (item.getItemId()) {
            case R.id.close: {
                finishWithResult(0);
                CommonUtil.systemExit(this);
            } break;
            case R.id.createfolder: {
                showCreateFolderDialog();
            } break;
            case R.id.filesort: {
                scanFiles();
            } break;
            case R.id.multisel: {
                // Hosted in ScrollMain, the toolbar's select button toggles (and shows) the mode.
                if (!forwardToTab(13))
                    toggleMultiSelect();
            } break;
            case R.id.refresh: {
                refreshFolder();
            } break;
            case R.id.edit: {
                FileBrowserFacade.showPopupMenu(this, null);
            } break;
            case R.id.info: {
                Util.showAppInfoMessageBox(this);
            } break;
            case R.id.preference: {
                startActivity(new Intent(this, AllPreferences.class));
            } break;
            case R.id.selectall: {
                selectAll();
            } break;
            case R.id.update: {
                Util.goMarketForThisApp(this);
            } break;
            default:
                break;
        }
        // The superclass is called for every item, so its return value is used even for items
        // handled here.
        return super.onOptionsItemSelected(item);
    }
}
