/*
 * Drives an Android browser over a OneDrive account. It signs in through OneDriveAuthManager,
 * lists each folder in a new FolderListAdapter or FolderGridAdapter, and runs copy, move, delete,
 * rename, upload, download, share-link and create-folder tasks through OneDriveGraphClient,
 * reloading the current folder when a task reports back. Display paths such as "/Docs" are turned
 * into remote ids through savedDirs, which sign-in seeds with "/" to "root"; most remote actions
 * stop without a message when the current path has no id. Opening a file downloads it to a local
 * cache folder, hands it to a viewer chosen by menu action or by type, and records it so onResume
 * can offer to upload a copy that was changed meanwhile. Copy and move go through a clipboard bar
 * (copyItems plus two tags on copyInfoBar) that a later paste resolves, and several toolbar
 * actions are passed to the parent OneDriveFileActGroup as numbered group actions.
 */
package org.test.flashtest.browser.onedrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.BiCallback;
import dialog.ResultCallback2;
import clipboard.ClipboardHelper;
import app.dropbox.browser.FileEntry;
import app.upload.SearchHelper;
import app.upload.UploadFileTask;
import codeview.CodeFileViewerTask;
import details.FolderDetailDialog;
import details.MultiFileDetailDialog;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;
import app.browser.helpers.DragDropHelper;
import app.browser.helpers.DropListener;
import model.FileItem;
import android.widget.PopupWindow;
import app.quickaction.TutorialOverlay;
import onedrive.OneDriveAuthManager;
import onedrive.OneDriveGraphClient;
import cloud.CloudEntry;
import ftp.command.RemoteFile;
import prefs.AppPrefs;
import prefs.StoragePaths;
import settings.AppSettings;
import cache.ThumbnailCache;
import app.cache.FileItemCache;
import app.notes.DelimitedSplitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextView;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextViewAdapter;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dropbox.dialog.DropboxFileDetailDlg;
import org.test.flashtest.browser.onedrive.task.AccountTask;
import org.test.flashtest.browser.onedrive.task.CopyFileTask;
import org.test.flashtest.browser.onedrive.task.CreateFolderTask;
import org.test.flashtest.browser.onedrive.task.CreateShareLinkTask;
import org.test.flashtest.browser.onedrive.task.DeleteFileTask;
import org.test.flashtest.browser.onedrive.task.DownloadFileTask;
import org.test.flashtest.browser.onedrive.task.MoveFileTask;
import org.test.flashtest.browser.onedrive.task.OpenFileTask;
import org.test.flashtest.browser.onedrive.task.SaveFileTask;
import org.test.flashtest.browser.onedrive.uicomponent.FilterOfListContentAscTask;
import org.test.flashtest.browser.onedrive.uicomponent.FolderAdapter;
import org.test.flashtest.browser.onedrive.uicomponent.FolderGridAdapter;
import org.test.flashtest.browser.onedrive.uicomponent.FolderListAdapter;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.Urix;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

/**
 * OneDrive file browser activity.
 */
@RequiresApi(api = 24)
public class OneDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener,
        SwipeRefreshLayout.OnRefreshListener {

    /** Shared preference key for download dir */
    private final String downloadDirKey = "OneDrive_DownloadDir";
    /** Shared preference key for upload dir */
    private final String uploadDirKey = "OneDrive_UploadDir";

    private final int listViewMode = 1;
    private final int gridViewMode = 2;

    /**
     * Display path of the folder on screen, rooted at "/" with "/"-separated names.
     * changeDirectory is the only method here that assigns it. It keys savedDirs lookups, the
     * breadcrumb bar, the new-folder path check, the paste checks and the parent path the back key
     * computes.
     */
    public String currentPath = "/";

    /**
     * Maps a display path to the remote id that upload, create-folder and paste send to the tasks.
     * A successful sign-in puts "/" to "root"; a path without an entry makes those operations
     * return without doing anything.
     */
    public Hashtable<String, String> savedDirs = new Hashtable<>();

    /**
     * Time of the last accepted click, in milliseconds. The context-menu callback and
     * handleItemClick both read and write it, with 500 ms and 1000 ms windows, so a menu pick also
     * delays the next file open.
     */
    private long lastClickTime = 0L;

    private final int sortModeNone = 0;
    private final int sortModeDefault = 1;

    /**
     * Original background of the title bar's parent, saved in onCreate before it is painted blue;
     * setTitleAccount puts it back once and then sets this to null, so the restore happens only on
     * the first sign-in.
     */
    private Drawable titleBackground;

    /**
     * Preference keys for the "folders separate" and "folders first" sort flags, read in onCreate
     * and written by applySortOrder when it is asked to save.
     */
    private static final String SORT_BASE_FOLDERUP_KEY = "SORT_BASE_FOLDERUP_KEY";
    private static final String SORT_BASE_SEPARATE_KEY = "SORT_BASE_SEPARATE_KEY";

    /** Broadcast receiver for media mount events */
    private MediaEventReceiver mediaReceiver;

    /**
     * Assigned in onCreate while the sample item view is inflated; buildPathButtons uses its own
     * local inflater instead.
     */
    public LayoutInflater inflater;

    private LinearLayout pathContainer;

    /**
     * Text colours of the file-name view in a freshly inflated item layout, captured once in
     * onCreate so they reflect the theme and the chosen item layout.
     */
    public ColorStateList defaultTextColors;

    public app.image.DisplayOptions displayOptions;

    public app.image.ImageLoader imageLoader = app.image.ImageLoader.getInstance();

    public FileThumbNail thumbnails;

    /**
     * Running list-filter task, or null; startFolderSearch and stopFolderSearch create and stop it
     * while holding the activity's lock, and a click on the filter bar asks it for the next match.
     */
    private FilterOfListContentAscTask filterTask;

    private boolean lightTheme;
    /**
     * Drag-and-drop setting as last applied to the list or grid; onResume compares it with the
     * current setting and pushes any change to the view.
     */
    private boolean dragEnabled;

    /**
     * Name display setting; 1 selects the item layout that shows the full file name, any other
     * value the normal item layout.
     */
    public int fileNameDisplayMode;

    /**
     * Only the adapter that matches viewMode is ever created, so the other one stays null; every
     * per-mode branch in this class picks one of the two.
     */
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;

    // view for empty list
    public View emptyView;

    /**
     * Pull-to-refresh wrapper; its gesture calls onRefresh, and onPause turns its spinner off so
     * it is not left running.
     */
    public SwipeRefreshLayout refreshView;

    /**
     * Quick filter bar, text box and toggle icon; the icon's tag holds a Boolean telling whether
     * the bar is shown.
     */
    private ViewGroup filterLayout;
    private EditText filterEdit;
    private ImageView filterIcon;

    /**
     * Icon the command bar's popup button shows when setCommandLayoutVisible is called with a node
     * other than 0.
     */
    private BitmapDrawable bookmarkIcon;

    /**
     * Icon the command bar's popup button shows when setCommandLayoutVisible is called with node
     * 0.
     */
    private BitmapDrawable popupMenuIcon;

    private ImageButton popupMenuButton;

    /**
     * Folder search views; they stay null until showFolderSearch inflates their ViewStub the first
     * time, which is why hideFolderSearch checks folderSearchLayout for null.
     */
    private CloudFolderSearchTextView folderSearchEdit;
    private ImageView folderSearchCancel;
    private ProgressBar folderSearchProgress;
    private ViewGroup folderSearchLayout;

    /**
     * Shortcut spinner and its adapter; the spinner's tag holds the index selected in code so its
     * listener can ignore that selection, and the scroll view hosts the breadcrumb buttons.
     */
    private ShortCutAdapter shortCutAdapter;
    private Spinner shortCutSpinner;
    private HorizontalScrollView pathScrollView;

    /**
     * Sort settings object built by applySortOrder; it is public so other classes can read it.
     */
    public FileItemCache sortOption;

    private FilterTextWatcher filterWatcher;

    private Toolbar toolbar;

    /**
     * True while taps toggle selection instead of opening items; toggleMultiSelect flips it, and
     * changeDirectory, setupCopyInfo and the back key leave the mode through group action 12.
     */
    public boolean multiSelectMode;

    /**
     * Whether the last select-all action selected everything; it decides the label of the
     * select-all menu entries and which way toggleSelectAll goes next.
     */
    public boolean allSelected;

    /**
     * Tutorial popup shown on window focus; set back to null when it is dismissed, so the next
     * focus builds a new one.
     */
    private TutorialOverlay tipOverlay;

    /**
     * Clipboard bar; after a copy or move is chosen, its untagged tag holds 85 (copy) or 86
     * (move), and its tag keyed by R.id.copyInfoBar holds 96 or 97 for items from this OneDrive
     * list.
     */
    private ViewGroup copyInfoBar;
    private ViewGroup copyInfoLayout;
    private TextView copyInfoText;
    private Button copyOkButton;
    private Button copyCancelButton;

    private ViewGroup copyOptionTipBar;
    private ImageView copyOptionButton;

    private View commandLayout;

    /**
     * 0 when the command bar shows the popup-menu icon and the popup button opens the edit menu; 1
     * when it shows the bookmark icon, and then onClick ignores the button.
     */
    private int copyOptionState;

    /**
     * Dialogs built on first use and kept; createContextMenu builds a new context-menu dialog on
     * every call, while initVolumeDialog builds its dialog only once.
     */
    private SystemDetailDialog systemDetailDialog;
    private ContextMenuDialog contextMenuDialog;

    /**
     * FileEntry objects chosen for copy or move from this OneDrive list; pasting reads them and
     * then clears the list.
     */
    private ArrayList copyItems;

    /**
     * Set while a quick filter is pending or running; changeDirectory reads it to stop the filter
     * before it switches folders.
     */
    private AtomicBoolean filtering = new AtomicBoolean(false);

    /**
     * Last filter text handed to startFolderSearch; the watcher skips text equal to it, and a
     * folder change or closing the filter bar resets it to empty.
     */
    private String navigationFilter = "";

    /**
     * Account name from the last sign-in, used in the title and in sign-out log lines.
     */
    private String accountLabel;

    /**
     * Time of the back press that armed exitPending; a second press within 2000 ms of it closes
     * the activity.
     */
    private long backPressedTime;

    /**
     * Auth session; onDestroy releases it and sets it to null, after which isSessionActive returns
     * false and remote actions do nothing.
     */
    public OneDriveAuthManager session;

    /**
     * Graph client built on the session in onCreate and passed to most task classes.
     */
    public OneDriveGraphClient oneDriveClient;

    private final int holdDelayMillis = 300;

    /**
     * 20 dp converted to pixels for this screen.
     */
    private int edgePadding = 0;

    /**
     * Code viewer task for the last opened code file; a new open stops it first, and onDestroy
     * stops it.
     */
    private CodeFileViewerTask codeFileTask;

    // filter option value
    private int sortType;
    /**
     * Sort options read from preferences in onCreate, shown as the starting values of the sort
     * dialog, and replaced by its result.
     */
    private boolean sortByName;
    private boolean sortFoldersSeparate;
    private boolean sortFoldersUp;
    private boolean sortNatural;
    /**
     * Last selection filter: type ("all", "file" or "folder"), whether the detailed filter is on
     * ("true"/"false"), keyword, date and size range. These are the starting values of the
     * select-by-condition dialog and are replaced by its answer.
     */
    private String filterType = "all";
    private String filterEnabled = "false";
    private String filterKeyword = "";
    private String filterDate = "";
    private String filterSizeRange = "";

    /**
     * True after one back press within the two-second window; any navigation, reload, item tap or
     * non-back key release sets it back to false.
     */
    private boolean exitPending;

    /**
     * Local file paths waiting to be pasted as an upload; paste and cancel clear it.
     */
    private ArrayList selectedPaths;

    /** Action code of the operation pending on a downloaded file */
    private int pendingAction;
    /** File entry pending for action */
    private FileEntry pendingFile;
    /** File modified timestamp before opening */
    private long pendingFileModified;
    /** Time when the file was opened */
    private long pendingOpenTime;

    /**
     * Setup runs in this order: theme and window feature before the content view exists, early
     * exit when storage or network is missing, views and listeners, sort options, image loader,
     * then the auth session with its listener and MSAL start-up, after which sign-in drives the
     * first folder load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate inflates anything, otherwise the dark
        // style would not reach the views.
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        // Window features have to be requested before setContentView; calling this later throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        lightTheme = ThemeUtil.isUsingLightTheme(this);

        // Both checks end the activity before any view or receiver is set up, which is why
        // onDestroy checks mediaReceiver for null.
        if (!FileUtil.isSDCardAvailable()) {
            ToastUtil.show(this, getString(R.string.msg_cannot_read_sdcard), Toast.LENGTH_SHORT);
            finish();
            return;
        }

        int networkStatus = NetworkChecker.getInstance().CheckStatus(this);
        if (networkStatus == NetworkChecker.NT_STAT_NOT_CONNECTED || networkStatus == NetworkChecker.NT_STAT_ERROR) {
            ToastUtil.show(this, getString(R.string.msg_dont_connect_internet), Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // viewMode decides the layout once: 0 gives the list layout, any other value the grid
        // layout. onResume finishes the activity when the setting changes, because the layout
        // cannot be swapped afterwards.
        viewMode = AppSettings.getInstance().viewMode;
        dragEnabled = AppSettings.getInstance().enableDragAndDrop;
        fileNameDisplayMode = AppSettings.getInstance().fileNameDisplayType;

        if (viewMode == 0) {
            setContentView(R.layout.file_browser_advanced_list_for_cloud);
        } else {
            setContentView(R.layout.file_browser_advanced_grid_for_cloud);
        }

        setSupportActionBar(toolbar = (Toolbar) findViewById(R.id.toolBar));
        initActionBar();

        refreshView = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        refreshView.setOnRefreshListener(this);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The pull distance scales with screen density: at density 2.0 the gesture has to travel
        // 200 px before onRefresh fires.
        refreshView.setDistanceToTriggerSync((int) (displayMetrics.density * 100.0F));

        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
        copyInfoBar = (ViewGroup) findViewById(R.id.copyInfoBar);
        copyInfoLayout = (ViewGroup) findViewById(R.id.copyInfoLayout);
        copyInfoText = (TextView) findViewById(R.id.copyInfoTv);
        copyOkButton = (Button) findViewById(R.id.copyOkBtn);
        copyCancelButton = (Button) findViewById(R.id.copyCancelBtn);
        copyOptionButton = (ImageView) findViewById(R.id.copyOptionBtn);
        copyOptionTipBar = (ViewGroup) findViewById(R.id.copyOptionToolTipBar);

        // view to show when the list is empty
        emptyView = findViewById(R.id.emptyView);

        filterIcon.setOnClickListener(this);
        filterLayout.setOnClickListener(this);
        copyOkButton.setOnClickListener(this);
        copyCancelButton.setOnClickListener(this);
        copyInfoLayout.setOnClickListener(this);

        // The clipboard bar and copy-option views start hidden; setupCopyInfo shows the bar when a
        // copy or move is chosen.
        copyInfoBar.setVisibility(View.GONE);
        copyOptionTipBar.setVisibility(View.GONE);
        copyOptionButton.setVisibility(View.INVISIBLE);

        // Storage eject, removal, unmount and share broadcasts trigger a folder reload; the
        // receiver is unregistered in onDestroy.
        mediaReceiver = new MediaEventReceiver();
        registerReceiver(mediaReceiver, mediaReceiver.buildFilter());

        // Only the view that belongs to the chosen layout exists, so each branch binds drop
        // handling, drag and drop, and item clicks for its own view; item clicks go to
        // handleItemClick, which reads the item from the adapter for viewMode.
        if (viewMode == 0) {
            listView = (DraggableListView) findViewById(R.id.list);
            listView.setDropListener(this);
            listView.setEnableDragAndDrop(dragEnabled);
            registerForContextMenu(listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleItemClick(listView, view, position, id);
                }
            });
        } else {
            gridView = (DraggableGridView) findViewById(R.id.grid_list);
            gridView.setDropListener(this);
            gridView.setEnableDragAndDrop(dragEnabled);
            // The grid gets a DragDropHelper; the list branch registers the list for context menus
            // instead.
            scrollHelper = new DragDropHelper(gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleItemClick(listView, view, position, id);
                }
            });
        }

        thumbnails = FileThumbNail.create(this);
        popupMenuIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
        bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);

        // A sample item view is inflated only to read the default text colours of its name field.
        int itemLayout = fileNameDisplayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;
        View itemView = (RelativeLayout) (inflater = (LayoutInflater) getSystemService("layout_inflater"))
                .inflate(itemLayout, null, false);
        if (defaultTextColors == null) {
            defaultTextColors = ((TextView) itemView.findViewById(R.id.file_name)).getTextColors();
        }

        // The default sort type is 36, for which applySortOrder builds fixed options regardless of
        // the flags read on the next lines; the false argument keeps these values from being
        // written back.
        sortType = AppPrefs.getInstance().getSortType(this, 36);
        sortByName = AppPrefs.getInstance().getSortAsc(this, true);
        sortFoldersSeparate = AppPrefs.getBooleanOr(this, SORT_BASE_SEPARATE_KEY, true);
        sortFoldersUp = AppPrefs.getBooleanOr(this, SORT_BASE_FOLDERUP_KEY, true);
        sortNatural = AppPrefs.getBooleanOr(this, "SORT_NATURAL_SORT_KEY", false);
        applySortOrder(sortType, sortByName, sortFoldersSeparate, sortFoldersUp, sortNatural, false);

        multiSelectMode = false;
        allSelected = false;
        // Scroll history: handleItemClick pushes it when entering a folder and pops it when
        // leaving one, and the back key pops it before going up.
        scrollStack = new Stack<>();
        copyOptionState = 0;

        commandLayout = findViewById(R.id.commandLayout);
        commandLayout.setVisibility(View.GONE);
        popupMenuButton = (ImageButton) findViewById(R.id.popupMenuBtn);
        popupMenuButton.setOnClickListener(this);

        filterEdit.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterWatcher = new FilterTextWatcher();
        edgePadding = (int) ScreenUtil.convertDpToPixel(this, 20.0F);
        // Marks the cloud browser as the active browser type in the shared settings object.
        AppSettings.getInstance().browserType = 1;

        setupShortCuts();

        // Images shown by this screen are cached in memory and on disk; the shared loader is set
        // up here before any adapter asks it for images.
        displayOptions = new app.image.DisplayOptions.ImageOptionsBuilder().cacheInMemory(true).cacheOnDisc(true).build();
        app.image.ImageLoaderConfiguration.Builder configBuilder = new app.image.ImageLoaderConfiguration.Builder(this);
        app.image.ImageLoaderConfiguration config = configBuilder.build();
        imageLoader.init(config);

        // The auth listener only logs failures and logout. A successful login maps "/" to the
        // "root" id, shows the account in the title and loads the folder.
        OneDriveAuthManager authManager = session = new OneDriveAuthManager(this, new OneDriveAuthManager.AuthListener() {
            @Override
            public void onAuthFailed(String message) {
                LogUtil.d("OneDriveFileBrowserAct", "=== OneDrive \ub85c\uadf8\uc778 \uc2e4\ud328 ===");
                LogUtil.d("OneDriveFileBrowserAct",
                        "\uc624\ub958 \uba54\uc2dc\uc9c0: " + (message == null ? "Unknown error" : message));
                LogUtil.d("OneDriveFileBrowserAct", "\uc2e4\ud328 \uc2dc\uac04: " + new Date());
            }

            @Override
            public void onSignedIn(String accessToken, String userName) {
                LogUtil.d("OneDriveFileBrowserAct", "=== OneDrive \ub85c\uadf8\uc778 \uc131\uacf5 ===");
                LogUtil.d("OneDriveFileBrowserAct",
                        "\uc0ac\uc6a9\uc790\uba85: " + (userName != null ? userName : "Unknown"));
                LogUtil.d("OneDriveFileBrowserAct",
                        "\uc561\uc138\uc2a4 \ud1a0\ud070 \uae38\uc774: " + (accessToken != null ? accessToken.length() : 0));
                LogUtil.d("OneDriveFileBrowserAct", "\ub85c\uadf8\uc778 \uc2dc\uac04: " + new Date());
                // Sign-in seeds the path-to-id map so "/" resolves to the drive root, then updates
                // the title and loads the current folder, which is "/" on first start.
                savedDirs.put("/", "root");
                setTitleAccount(userName);
                reloadDirectory();
            }

            @Override
            public void onSignOutFailed(String message) {
                LogUtil.d("OneDriveFileBrowserAct", "=== OneDrive \ub85c\uadf8\uc544\uc6c3 \uc2e4\ud328 ===");
                LogUtil.d("OneDriveFileBrowserAct",
                        "\uc624\ub958 \uba54\uc2dc\uc9c0: " + (message == null ? "Unknown error" : message));
                LogUtil.d("OneDriveFileBrowserAct", "\uc2e4\ud328 \uc2dc\uac04: " + new Date().toString());
                LogUtil.d("OneDriveFileBrowserAct",
                        "\ud604\uc7ac \uc0ac\uc6a9\uc790: " + (accountLabel != null ? accountLabel : "Unknown"));
            }

            @Override
            public void onSignedOut() {
                LogUtil.d("OneDriveFileBrowserAct", "=== OneDrive \ub85c\uadf8\uc544\uc6c3 \uc131\uacf5 ===");
                LogUtil.d("OneDriveFileBrowserAct",
                        "\uc774\uc804 \uc0ac\uc6a9\uc790: " + (accountLabel != null ? accountLabel : "Unknown"));
                LogUtil.d("OneDriveFileBrowserAct",
                        "\ub85c\uadf8\uc544\uc6c3 \uc2dc\uac04: " + new Date().toString());
            }
        });
        // The Graph client wraps the auth manager, so its calls can use the session that signs in.
        oneDriveClient = new OneDriveGraphClient(authManager);

        // Paints the title area of the parent group blue until an account name is known, saving
        // the old background for setTitleAccount. A missing parent group ends in the catch block.
        try {
            View title = getParentGroup().getWindow().findViewById(android.R.id.title);
            if (title != null) {
                View parent = (View) title.getParent();
                if (parent != null) {
                    titleBackground = parent.getBackground();
                    parent.setBackgroundColor(Color.BLUE);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // MSAL starts only after the auth listener is in place, so a sign-in that completes at
        // once still reaches onSignedIn.
        session.initMsal(this);
        prepareActivity(this);

        // Cache folder for downloaded copies; openFile creates it again if it has disappeared
        // since.
        File cacheDir = new File(StoragePaths.onedriveDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Saves the scroll position whenever the screen goes to the background; the filter is stopped
     * only when the activity is finishing, and a refresh spinner left running is turned off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollState();
        if (isFinishing()) {
            stopFolderSearch();
        }
        if (refreshView.isRefreshing()) {
            refreshView.setRefreshing(false);
        }
    }

    /**
     * The order matters: a changed view-mode setting closes the screen before anything else, a
     * changed drag setting is applied to the live view, an empty listing is reloaded, and then any
     * file opened from here is checked for local edits.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The list and grid layouts are chosen only in onCreate, so a changed view-mode setting
        // finishes the activity instead of rebuilding it.
        if (viewMode != AppSettings.getInstance().viewMode) {
            finish();
            return;
        }
        Util.changeLanguage(this);
        // The drag setting can change while the screen is away; the new value is applied to
        // whichever view is in use.
        if (dragEnabled != AppSettings.getInstance().enableDragAndDrop) {
            boolean enabled = AppSettings.getInstance().enableDragAndDrop;
            dragEnabled = enabled;
            if (viewMode == 0) {
                listView.setEnableDragAndDrop(enabled);
            } else {
                gridView.setEnableDragAndDrop(enabled);
            }
        }
        // Reloads when signed in but the adapter is missing or empty, which covers the first
        // resume after sign-in has already finished.
        refreshIfEmpty();
        // back from the viewer or editor of an opened file: a changed local copy is offered to
        // upload over the file on OneDrive, once
        if (pendingFile != null) {
            // Back from the viewer or editor of an opened file: the local copy's time is compared
            // with the time recorded when it was handed over.
            final FileEntry edited = pendingFile;
            final File localFile = new File(edited.label);
            // If the local copy was written after it was handed over (its lastModified is above
            // pendingFileModified), the user is asked whether to upload it; an unchanged or
            // deleted copy gets no prompt.
            if (localFile.exists() && localFile.lastModified() > pendingFileModified) {
                DialogHelper2.showYesNoDialog(this, getString(R.string.ftp_upload_confirm),
                        String.format(getString(R.string.msg_do_you_upload_file), edited.name), new ResultCallback2<Boolean>() {
                            @Override
                            public void run(Boolean yes) {
                                if (yes != null && yes) {
                                    // The upload goes to the entry's hash as the remote target,
                                    // with the local path, name and current length; only a
                                    // successful save reloads the folder.
                                    new SaveFileTask(OneDriveFileBrowserAct.this, ((CloudEntry) edited).hash, localFile.getAbsolutePath(),
                                            edited.name, localFile.length(), new ResultCallback2<Boolean>() {
                                        @Override
                                        public void run(Boolean saved) {
                                            if (saved != null && saved) {
                                                reloadDirectory();
                                            }
                                        }
                                    }).startTask(new Void[]{null});
                                }
                            }
                        });
            }
            // The pending state is cleared whether or not a prompt was shown, so each opened file
            // is checked on one resume only.
            pendingAction = 0;
            pendingFile = null;
            pendingFileModified = 0L;
            pendingOpenTime = 0L;
        }
    }

    /**
     * Releases what this screen owns: the media receiver, clipboard lists, progress dialog,
     * thumbnails, code viewer task, scroll history and finally the auth session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when onCreate finished early, before it registered one.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
        }
        if (copyItems != null) {
            copyItems.clear();
        }
        if (selectedPaths != null) {
            selectedPaths.clear();
        }
        dismissProgress();
        if (thumbnails != null) {
            thumbnails.releaseAll();
        }
        if (codeFileTask != null) {
            codeFileTask.stopTask();
        }
        if (scrollStack != null) {
            scrollStack.clear();
        }
        if (session != null) {
            session.release();
            session = null;
        }
    }

    /**
     * Reloads the current folder when signed in and the active adapter is missing or has no rows;
     * a listing that has rows is kept as it is.
     */
    private void refreshIfEmpty() {
        if (!isSessionActive())
            return;

        int count;
        if (viewMode == 0) {
            count = listAdapter != null ? listAdapter.getCount() : 0;
        } else {
            count = gridAdapter != null ? gridAdapter.getCount() : 0;
        }
        if (count == 0) {
            reloadDirectory();
        }
    }

    /**
     * Tells the active adapter to redraw after selection or thumbnail changes; the other view mode
     * has no adapter, so only one branch can act.
     */
    private void notifyListChanged() {
        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Uploads local paths into the remote folder mapped to parentPath, then reloads the listing
     * whatever the task result.
     */
    private void uploadFiles(String parentPath, ArrayList filePaths, boolean clearPaths) {

        if (!isSessionActive())
            return;

        saveScrollState();

        // Only paths that exist on the device are kept; a list such as two deleted files and one
        // existing file uploads just the one file.
        ArrayList localFiles = new ArrayList<>();
        for (String path : (ArrayList<String>) filePaths) {
            File file = new File(path);
            if (file.exists()) localFiles.add(file);
        }
        // The caller's list is emptied here, before any check below can return.
        filePaths.clear();

        if (localFiles.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // Without a remote id for the target path nothing is uploaded and no message is shown.
        String remoteDir = savedDirs.get(parentPath);
        if (TextUtils.isEmpty(remoteDir)) {
            return;
        }

        new UploadFileTask(
                this,
                oneDriveClient,
                localFiles,
                remoteDir,
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        reloadDirectory();
                    }
                }
        ).execute(new Void[]{null});

    }

    /**
     * Moves cloud entries into the folder whose remote id is returnedPath, then reloads and
     * empties the private copy of the list.
     */
    private void moveFiles(String returnedPath, ArrayList filePaths) {

        if (!isSessionActive())
            return;

        saveScrollState();

        // The entries are copied into a new list because callers such as pasteMovedFiles clear
        // their own list right after this call, while the task is still running.
        final ArrayList newfiles = new ArrayList<>();
        newfiles.addAll(filePaths);

        String beginCloudOrigin = ((FileEntry) newfiles.get(0)).rootId;
        new MoveFileTask(this,
                null,
                newfiles,
                returnedPath,
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        reloadDirectory();
                        newfiles.clear();
                    }
                }
        ).startTask(new Void[]{null});

    }

    /**
     * Builds a chooser of local storage volumes; picking one asks for confirmation, opens that
     * folder in the local browser and closes this screen. Nothing happens when no storage volumes
     * are known.
     */
    public void showVolumeChooser() {

        if (AppSettings.storageVolumes.size() == 0)
            return;

        initVolumeDialog();

        BitmapDrawable dataBmpd = null;
        BitmapDrawable phoneBmpd = null;
        BitmapDrawable sdBmpd = null;

        try {
            // Icon set 2 is used with the light theme, set 0 otherwise.
            int iconStyle = lightTheme ? 2 : 0;
            dataBmpd = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getDataUsageIcon(iconStyle));
            phoneBmpd = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getPhoneIcon(iconStyle));
            sdBmpd = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getSdCardIcon(iconStyle));
        } catch (Exception e) {
            LogUtil.e(e);
        }

        ArrayList items = new ArrayList<>();
        for (int i = 0; i < AppSettings.storageVolumes.size(); i++) {

            // Before the first volume, the file-system root "/" is offered with id -1 when it can
            // be read; the callback turns -1 back into "/".
            if (i == 0) {
                File root = new File("/");

                if (root.exists() && root.canRead()) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder("/");
                    items.add(new MenuItem2(ssb, -1, dataBmpd, null));
                }
            }

            File file = AppSettings.storageVolumes.get(i);

            if (file.exists() && file.canRead()) {
                BitmapDrawable bmpd;

                // The volume equal to the primary external storage directory gets the phone icon,
                // every other volume the SD card icon.
                if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), file))
                    bmpd = phoneBmpd;
                else
                    bmpd = sdBmpd;

                SpannableStringBuilder ssb = new SpannableStringBuilder(file.getName() + "\n" + file.getAbsolutePath());

                // The menu id is the volume's index in AppSettings.storageVolumes, which the
                // callback uses to look it up; unreadable volumes are skipped, so ids can have
                // gaps.
                items.add(new MenuItem2(ssb, i, bmpd, null));
            }
        }

        // set callback and display
        systemDetailDialog.setCallback(systemDetailCallback);

        // The tag is cleared so the dialog does not carry data from an earlier use.
        systemDetailDialog.setItems(items);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }

    /**
     * Created once in initVolumeDialog and passed to the volume dialog; it receives the id of the
     * chosen entry, or null.
     */
    private ResultCallback2<Integer> systemDetailCallback;

    /**
     * Open a new folder for browsing.
     */
    public void changeDirectory(String path, String checkpath, boolean updateLeftWing) {

        // nothing to do while not signed in
        OneDriveAuthManager session = this.session;
        // Nothing happens while signed out, so no adapter is built for a path that cannot be
        // listed.
        if (!(session != null && session.isSignedIn())) {
            return;
        }

        // Leaving a folder cancels a pending back-to-exit and drops the record of an opened file,
        // so onResume will not offer to upload it.
        exitPending = false;
        pendingAction = 0;
        pendingFile = null;
        pendingFileModified = 0L;
        pendingOpenTime = 0L;

        // A running quick filter belongs to the old listing and is stopped; the filter text is
        // reset too.
        if (filtering.get())
            stopFolderSearch();

        if (navigationFilter.length() > 0)
            navigationFilter = "";

        // In multi-select mode the switch leaves that mode through the group; otherwise the
        // group's side panel is told about the new path.
        if (multiSelectMode) {
            sendGroupAction(12);
        } else {
            OneDriveFileActGroup ag = getParentGroup();
            if (ag != null)
                ag.updateLeftWing(path, updateLeftWing);
        }

        allSelected = false;

        // Thumbnails are dropped only when the folder really changes; a reload of the same path
        // keeps them.
        if (!path.equals(currentPath))
            ThumbnailCache.getInstance().clear();

        currentPath = path;

        // Each switch builds a new adapter for the path; the old one is told to stop loading first
        // so it does not keep filling a list that is no longer shown. checkpath comes from the
        // caller, usually the folder being left.
        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.stopLoading(true);
            }
            listAdapter = new FolderListAdapter(this, currentPath, checkpath);

            listView.setAdapter(listAdapter);

        } else {

            if (gridAdapter != null) {
                gridAdapter.stopLoading(true);
            }

            gridAdapter = new FolderGridAdapter(this, currentPath, checkpath);

            gridView.setAdapter(gridAdapter);
        }

        // The breadcrumbs and shortcut spinner follow the new path.
        updatePathViews(currentPath);
    }

    /**
     * Opens a path without a check path and lets the caller choose whether the group's side panel
     * is updated.
     */
    public void navigateTo(String path, boolean updateLeftWing) {
        changeDirectory(path, null, updateLeftWing);
    }

    /**
     * Opens a path without a check path and without updating the side panel; reloadDirectory uses
     * it with currentPath.
     */
    public void goToFolder(String path) {
        changeDirectory(path, null, false);
    }

    /**
     * Called by the draggable view before a drag starts; the ".." row and positions with no item
     * cannot be dragged.
     */
    @Override
    public boolean canDrag(int index) {
        FileItem listItem;
        if (viewMode == 0) {
            listItem = (FileItem) listAdapter.getItem(index);
        } else {
            listItem = (FileItem) gridAdapter.getItem(index);
        }

        return listItem != null && !listItem.name.equals("..");
    }

    private void prepareActivity(Activity act) {
    }

    /**
     * Selects or adds a shortcut for the path, labelled by its last name: "/Docs/Pics" gives the
     * label "Pics", and "/" gives an empty name, so selectShortcut falls back to the path.
     */
    private void updatePathViews(String path) {
        if (StringUtils.isNotNull(path))
            selectShortcut(path, path.substring(path.lastIndexOf('/') + 1));
    }

    /**
     * Rebuilds the breadcrumbs and makes the spinner show the matching shortcut, adding a folder
     * shortcut when none matches. The spinner tag is set to the index before setSelection so the
     * spinner listener does not navigate again.
     */
    private void selectShortcut(String path, String name) {

        String cmpPath = path;
        // A trailing separator is removed except on the root: "/Docs/" becomes "/Docs", while "/"
        // stays "/".
        if (cmpPath.length() > 1 && cmpPath.charAt(cmpPath.length() - 1) == File.separatorChar) {
            cmpPath = cmpPath.substring(0, cmpPath.length() - 1);
        }

        try {
            buildPathButtons(cmpPath);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        int selectedIdx = -1;

        // The first shortcut whose path is the same file as the current path wins.
        for (int i = 0; i < shortCutAdapter.getCount(); i++) {
            ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
            if (FileUtil.isEqualsFile(cmpPath, item.path)) {
                selectedIdx = i;
                break;
            }
        }

        // Tag and selection are set to the same index, so onItemSelected sees no change and does
        // not navigate.
        if (selectedIdx >= 0) {
            shortCutSpinner.setTag(selectedIdx);
            shortCutSpinner.setSelection(selectedIdx);
        } else {

            // The list of folder shortcuts is capped: when the last shortcut is a folder and there
            // are five or more, the first folder shortcut is removed before the new one is added,
            // so the count stays at five.
            if (((ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1)).type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {

                if (shortCutAdapter.getCount() >= 5) {
                    for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                        ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                        if (item != null && item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
                            shortCutAdapter.removeItem(i);
                            break;
                        }
                    }
                }
            }

            // Shortcut caption is the last path name, or the whole path when that name is empty.
            String caption = TextUtils.isEmpty(name) ? cmpPath : name;
            ShortCutItem item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, caption, cmpPath, R.drawable.new_file_copy_folder_white_64, null);

            shortCutAdapter.addItem(item);

            // The tag again holds the selected index so this selection is not treated as a user
            // choice.
            shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
            shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
        }
    }

    /**
     * Rebuilds the breadcrumb bar, one clickable button per path level, each tagged with the File
     * for that level so a click navigates there.
     */
    private void buildPathButtons(String path) {

        pathContainer.removeAllViews();

        ArrayList arrayList = new ArrayList<>();

        // The path is split on "/" and each level's File is built from the names so far. If the
        // splitter gives an empty leading token, "/Docs/Pics" yields "/", then "//Docs" and
        // "//Docs/Pics", which java.io.File normalises to "/Docs" and "/Docs/Pics".
        if (path.length() > 0) {
            StringBuilder pathbuffer = new StringBuilder();

            DelimitedSplitter delimiter = new DelimitedSplitter(path, "/");
            String element;
            while (delimiter.hasMoreTokens()) {
                element = delimiter.nextToken();

                if (StringUtils.isNotNull(element)) {
                    if (pathbuffer.length() > 0)
                        arrayList.add(new File(pathbuffer + "/" + element));
                    else
                        arrayList.add(new File(element));
                } else {
                    // An empty token adds the root only when nothing has been added yet, so empty
                    // tokens from doubled slashes add no button.
                    if (arrayList.size() == 0)
                        arrayList.add(new File("/"));
                }

                // The running prefix grows by "/" plus the token even for an empty token, so later
                // levels keep their leading slash.
                pathbuffer.append("/" + element);
            }
        }

        // A path with no usable token still shows a root button.
        if (arrayList.size() == 0)
            arrayList.add(new File("/"));

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < arrayList.size(); i++) {
            File file = (File) arrayList.get(i);

            View convertView = inflater.inflate(R.layout.file_browser_include_address_item, null);

            ImageView rightArrowImageView = (ImageView) convertView.findViewById(R.id.rightArrowIv);
            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.iconIv);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTv);

            // For "/" getName() is empty, so the button shows the path itself.
            String caption = file.getName();
            if (TextUtils.isEmpty(caption))
                caption = file.getPath();

            nameTextView.setText(caption);
            iconImageView.setVisibility(View.GONE);

            // The first button has no arrow before it; every later one does.
            if (i == 0)
                rightArrowImageView.setVisibility(View.GONE);

            // The File in the tag is read back in the click handler, which navigates to its path
            // without updating the side panel.
            convertView.setTag(file);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View convertView) {

                    if (convertView.getTag() == null || !(convertView.getTag() instanceof File)) {
                        return;
                    }

                    File file = (File) convertView.getTag();
                    navigateTo(file.getPath(), false);

                }
            });

            // The last button, the folder on screen, is drawn in a fixed highlight colour.
            if (i == (arrayList.size() - 1))
                nameTextView.setTextColor(-12805265);

            UIControlUtil.viewBackGroundSelector(convertView, this);

            pathContainer.addView(convertView);
        }

        // Scrolling is posted so it runs after the new buttons are laid out; the bar then ends at
        // the current folder.
        pathScrollView.post(new Runnable() {
            public void run() {
                pathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });

    }

    /**
     * Closes the folder search bar when it is showing, clearing its text and keyboard and
     * restoring the breadcrumbs; returns true only when it closed something, which the back key
     * uses to consume the press.
     */
    private boolean hideFolderSearch() {
        if (folderSearchLayout != null && folderSearchLayout.getVisibility() == View.VISIBLE) {
            folderSearchEdit.setText("");
            folderSearchLayout.setVisibility(View.GONE);
            KeyboardUtil.hideKeyBoard(this, folderSearchEdit);

            if (currentPath != null)
                updatePathViews(currentPath);

            return true;
        }

        return false;
    }

    /**
     * Shows the folder search bar with the keyboard. The ViewStub is inflated only on the first
     * call; if inflation fails, the layout stays null and nothing is shown.
     */
    private void showFolderSearch() {

        // After the stub is inflated once, findViewById no longer finds it, so this branch must
        // run only while the layout reference is still null.
        if (folderSearchLayout == null) {
            try {
                ViewStub stub = (ViewStub) findViewById(R.id.folderSearchStub);
                stub.setLayoutResource(R.layout.file_browser_advanced_cloud_foldersearch);
                View inflated = stub.inflate();

                folderSearchLayout = (ViewGroup) inflated.findViewById(R.id.folderSearchLayout);
                folderSearchEdit = (CloudFolderSearchTextView) inflated.findViewById(R.id.folderSearchEd);
                folderSearchCancel = (ImageView) inflated.findViewById(R.id.folderSearchCancelIv);
                folderSearchProgress = (ProgressBar) inflated.findViewById(R.id.folderSearchPb);

                folderSearchEdit.setDividerHide();

                folderSearchCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel icon first clears the typed text; pressed again on an empty
                        // box, it closes the search bar.
                        if (folderSearchEdit.getText().toString().length() > 0)
                            folderSearchEdit.setText("");
                        else
                            hideFolderSearch();

                    }
                });

                setupFolderSearch();

            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (folderSearchLayout != null) {
            if (folderSearchLayout.getVisibility() != View.VISIBLE) {
                folderSearchLayout.setVisibility(View.VISIBLE);
            }
            KeyboardUtil.showKeyBoard(this, folderSearchEdit, true);
        }
    }

    /**
     * Starts the shortcut spinner with a single Root shortcut for "/" and listens for choices that
     * should navigate or open folder search.
     */
    private void setupShortCuts() {

        // The adapter takes a fixed option 3 and a true flag; selectShortcut adds folder shortcuts
        // to it later.
        shortCutAdapter = new ShortCutAdapter(this, 3, true);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList arrayList = new ArrayList<>();
        File f = new File("/");
        // The root shortcut is a system-root type, so the cap in selectShortcut never removes it.
        ShortCutItem item = new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", f.getAbsolutePath(), R.drawable.new_file_copy_hard_white_64);
        arrayList.add(item);
        shortCutAdapter.setItems(arrayList);

        if (arrayList.size() > 0)
            shortCutSpinner.setSelection(0);
        arrayList.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Only a user choice navigates: the tag holds the index the code selected last, so
                // a position equal to it is ignored. With a null tag, such as during the first
                // selection at start-up, nothing happens.
                Object obj = shortCutSpinner.getTag();
                if (obj != null && obj instanceof Integer && (Integer) obj != position) {

                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                    if (item != null) {
                        if (item.type == ShortCutItem.ShortCutType.SEARCH_FOLDER) {
                            showFolderSearch();
                        } else if (item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER || item.type == ShortCutItem.ShortCutType.SYSTEM_ROOT) {
                            navigateTo(item.path, false);
                        }
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Wires the folder search box: matches come from SearchHelper, results feed the autocomplete
     * adapter, and picking a match opens that folder.
     */
    private void setupFolderSearch() {

        final CloudFolderSearchTextViewAdapter autocompleteAdapter = new CloudFolderSearchTextViewAdapter(this, R.layout.file_copy_folder_search_autocomplete_item);

        // Suggestions start after two typed characters.
        folderSearchEdit.setThreshold(2);
        folderSearchEdit.setAdapter(autocompleteAdapter);
        folderSearchEdit.setLoadingIndicator(folderSearchProgress);
        folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                KeyboardUtil.hideKeyBoard(OneDriveFileBrowserAct.this, folderSearchEdit);

                try {
                    FileItem candidate = (FileItem) parent.getItemAtPosition(position);
                    if (candidate == null) return;

                    // Opens the chosen folder; the finally block closes the search bar even when
                    // the item is null or the cast fails.
                    navigateTo(candidate.path, false);

                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    hideFolderSearch();
                }

            }

        });

        folderSearchEdit.setFolderSearchOperate(new CloudFolderSearchTextView.FolderSearchOperate() {
            @Override
            public void fetchMatches(int parentId, String keyword, ArrayList resultList) {

                try {
                    // Called by the search view with the parent id and keyword; results are copied
                    // into the list the view passes in, and errors are logged so the search view
                    // only gets fewer matches.
                    ArrayList fileItemList = SearchHelper.search(null, parentId, "/", keyword);
                    if (fileItemList != null && fileItemList.size() > 0) {
                        resultList.addAll(fileItemList);
                        fileItemList.clear();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void onSearchResult(String keyword, ArrayList resultList) {
                autocompleteAdapter.updateResults(keyword, resultList);
            }
        });

    }

    /**
     * Walks up the chain of parent activities and returns the first OneDriveFileActGroup, or null
     * when this activity is not hosted in one.
     */
    private OneDriveFileActGroup getParentGroup() {

        Activity parentGroup = getParent();
        while (parentGroup != null) {
            if (parentGroup instanceof OneDriveFileActGroup)
                return (OneDriveFileActGroup) parentGroup;
            parentGroup = parentGroup.getParent();
        }

        return null;
    }

    /**
     * Passes a numbered action to the hosting group's selectTab; returns false when there is no
     * group. The code uses 12 for multi-select, 13 for refresh, 14 for sort and 16 for create
     * folder.
     */
    public boolean sendGroupAction(int tabId) {

        OneDriveFileActGroup parentGroup = getParentGroup();
        if (parentGroup != null) {
            parentGroup.selectTab(tabId);
            return true;
        }

        return false;
    }

    /**
     * Shows or hides the group's loading indicator; without a group the call does nothing.
     */
    public void showGroupProgress(boolean visible) {
        OneDriveFileActGroup parentGroup = getParentGroup();
        if (parentGroup != null) {
            parentGroup.setLoading(visible);
        }
    }

    // -------------------------------------------------------------------------------------------------
    //                                    Context menu and actions
    // -------------------------------------------------------------------------------------------------

    /** "New folder" button */
    public void showCreateFolderDialog() {

        String title = getString(R.string.title_createfolder);
        String message = getString(R.string.msg_enter_directory_name);
        // The message lists the characters that a new name may not contain.
        String invalidChars = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        // One-element array the dialog fills with its checkbox state, read later in the callback.
        final boolean[] checkBoxResults = new boolean[1];

        DialogHelper2.showMultiInputDialog(this, title, message, "", invalidChars, checkBoxResults, new ResultCallback2<String>() {

            @Override
            public void run(String resultText) {
                try {

                    // Names that Util.isValidFileName rejects are dropped without any message.
                    if (Util.isValidFileName(resultText)) {

                        // The new path is built the way the adapter stores paths: "/" plus "New"
                        // gives "/New", and "/Docs" plus "New" gives "/Docs/New".
                        String path = currentPath + (currentPath.endsWith("/") ? "" : File.separator) + resultText;
                        boolean exist;

                        // A name that already exists in the current listing is refused with a
                        // toast and no request is sent.
                        if (viewMode == 0) {
                            exist = listAdapter.containsPath(path);
                        } else {
                            exist = gridAdapter.containsPath(path);
                        }

                        if (exist) {
                            String message = String.format(getString(R.string.msg_exist_filename), resultText);
                            ToastUtil.show(OneDriveFileBrowserAct.this, message, Toast.LENGTH_SHORT);
                            return;
                        }

                        // The folder is created under the remote id of the current path; without
                        // one nothing is created.
                        String remoteRootId = savedDirs.get(currentPath);
                        if (TextUtils.isEmpty(remoteRootId))
                            return;

                        // The checkbox flips the asFolder flag passed to CreateFolderTask: checked
                        // gives false, unchecked gives true.
                        boolean asFolder = !checkBoxResults[0];
                        new CreateFolderTask(
                                OneDriveFileBrowserAct.this,
                                oneDriveClient,
                                remoteRootId,
                                resultText,
                                asFolder,
                                new ResultCallback2<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        if (result != null && result) {
                                            reloadDirectory();
                                        }
                                    }
                                }
                        ).startTask(new Void[]{null});
                    }

                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

    }

    /**
     * Shows dialog with possible actions on the selected file.
     */
    private void showContextMenu(FileItem data) {
        // Each call dismisses any open menu dialog and builds a new one on the shared callback.
        createContextMenu();

        ArrayList menuItems = new ArrayList<>();

        // The ids decide the callback branch by their high nibble: 16, 17, 19, 20 and 21 fall in
        // the 16 group, and 92 falls in the 80 group.
        menuItems.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));

        // Open-as, send-to and send-to-all are offered only for entries of type 1.
        if (data.type == 1) {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_openas), 22, null, null));
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 23, null, null));
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 80, null, null));
        }

        // Types whose high nibble is 80 and type 35 get the extract entry: type 85 is 0x55, and
        // 0x55 & 0xF0 is 0x50, which is 80.
        if ((data.type & 0xF0) == 80 || data.type == 35) {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_extractzip), 25, null, null));

            // Of those types, only the listed ones also get a content preview, and all but 86 also
            // get the comic viewer.
            if (data.type == 80 || data.type == 85 || data.type == 86 || data.type == 82
                    || data.type == 92 || data.type == 93 || data.type == 35 || data.type == 81) {
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_see_content_zip), 81, null, null));

                if (data.type != 86) {
                    menuItems.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
                }
            }
        }

        // Type 1 entries also get the hex viewer and share link; media types in the 16 group add
        // image resize and the comic viewer.
        if (data.type == 1) {
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_hexviewer), 30, null, null));

            // image files also get 'resize image' and comic viewer
            if ((data.mediaType & 0xF0) == 16) {
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
                menuItems.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
            }

            // Menu id 89 leads the callback to showShareLink.
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_create_share_link), 89, null, null));
        }

        contextMenuDialog.setTitleText(data.name);
        // Menu logo: the cached thumbnail or generic image icon for image media, the type icon for
        // other type 1 entries, the folder icon for type 2, and the unknown icon otherwise.
        BitmapDrawable bmpd;
        if (data.type == 1) {
            if ((data.mediaType & 0xF0) == 16) {
                if (data.thumbnail != null)
                    bmpd = new BitmapDrawable(data.thumbnail);
                else
                    bmpd = thumbnails.mImgFileDrawable;
            } else {
                bmpd = thumbnails.getDrawable(data.type);
            }
        } else if (data.type == 2) {
            bmpd = thumbnails.mFolderDrawable;
        } else {
            bmpd = thumbnails.mUnknownDrawable;
        }

        contextMenuDialog.setLogo(bmpd);
        contextMenuDialog.setTitleBarShown(true);
        contextMenuDialog.setItems(menuItems);
        // The item is stored as the dialog tag; the callback reads it back to know which item an
        // action applies to.
        contextMenuDialog.setTag(data);

        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();

    }

    /**
     * Built once by createContextMenu and shared by every menu dialog it creates, so all three
     * menus (item, edit, open as) send their choices here.
     */
    private ResultCallback2<Integer> contextMenuCallback;

    /**
     * Dismisses the previous menu dialog, creates the shared callback on first use, and builds a
     * new dialog with it; callers then fill in items, tag and title.
     */
    private void createContextMenu() {
        if (contextMenuDialog != null) {
            try {
                contextMenuDialog.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (contextMenuCallback == null) {
            // callback - returns an ID of menu item selected
            contextMenuCallback = new ResultCallback2<Integer>() {
                @Override
                public void run(Integer menuId) {

                    // The scroll position is saved before any action, since most of them end in a
                    // reload.
                    saveScrollState();

                    // A null id means the dialog closed without a choice; the dialog is reset and
                    // nothing else happens.
                    if (menuId == null) {
                        contextMenuDialog.reset();
                        return;
                    }

                    long now = System.currentTimeMillis();

                    // A second choice within 500 ms of the last accepted click is dropped without
                    // resetting the dialog.
                    if ((now - lastClickTime) < 500L)
                        return;

                    lastClickTime = now;

                    // The high nibble of the id picks the menu: 16 and 80 are item actions, 48 the
                    // edit menu, 64 open as. For example 89 & 0xF0 is 80, so 89 is an item action,
                    // and 59 & 0xF0 is 48.
                    if ((menuId & 0xf0) == 16 || (menuId & 0xf0) == 80) { // item actions

                        // The item this menu was opened for; the edit menu stores null here, but
                        // its ids never reach this branch.
                        final FileItem data = (FileItem) contextMenuDialog.getTag();

                        if (19 == menuId) {

                            // When any row is selected, delete covers the whole selection plus
                            // this item through selectAndDelete.
                            boolean emptySelect = true;
                            if (viewMode == 0) {
                                for (FileItem fileItem : listAdapter.items) {
                                    if (fileItem.selected) {
                                        emptySelect = false;
                                        break;
                                    }
                                }
                            } else {
                                for (FileItem fileItem : gridAdapter.items) {
                                    if (fileItem.selected) {
                                        emptySelect = false;
                                        break;
                                    }
                                }
                            }

                            // With a selection present, selectAndDelete asks its own question, so
                            // this branch returns without the single-item prompt.
                            if (!emptySelect) {
                                selectAndDelete(data);
                                return;
                            }

                            String caption = getString(R.string.notice_caption);

                            String content;
                            // For type 2 entries the question names the folder and adds a note
                            // when its child count is above zero.
                            if (data.type == 2) {

                                content = String.format(getString(R.string.msg_folder_delete_question), data.name);

                                if (data.childCount > 0)
                                    content += "\n(" + getString(R.string.msg_folder_not_empty) + ")";
                            } else {
                                content = getString(R.string.msg_file_delete_question) + "\n" + data.name;
                            }

                            DialogHelper2.showYesNoDialog(
                                    OneDriveFileBrowserAct.this,
                                    caption,
                                    content,
                                    new ResultCallback2<Boolean>() {
                                        @Override
                                        public void run(Boolean confirmed) {
                                            if (confirmed) {
                                                deleteItem(data);
                                            }
                                        }
                                    }
                            );

                        } else if (20 == menuId) {
                            // Renaming this item reloads the folder afterwards and passes no
                            // follow-up runnable.
                            renameItem(data, true, null);
                        } else if (25 == menuId) {
                            // Ids 25, 23, 80 and 81 all go through openFile, which downloads first
                            // if needed and then lets handleDownloadedFile pick the action from
                            // the id.
                            openFile(data, menuId);
                        } else if (23 == menuId) {
                            openFile(data, menuId);
                        } else if (80 == menuId) {
                            openFile(data, menuId);
                        } else if (81 == menuId) {
                            openFile(data, menuId);
                        } else if (24 == menuId) {
                            showEncodingDialog(data);
                        } else if (16 == menuId) {
                            // Copy and move (ids 16 and 17) put this item, plus any selection, on
                            // the clipboard bar.
                            copyItem(data);
                        } else if (85 == menuId) {
                        } else if (17 == menuId) {
                            selectToMove(data);
                        } else if (86 == menuId) {
                        } else if (21 == menuId) {
                            openFileInfo(data);
                        } else if (22 == menuId) {
                            // The current dialog is reset, then showOpenAsMenu builds a new one;
                            // returning here skips the final reset so the new menu is left
                            // untouched.
                            contextMenuDialog.reset();

                            showOpenAsMenu(data);
                            return;
                        } else if (30 == menuId) {
                            openFile(data, menuId);
                        } else if (31 == menuId) {
                            openFile(data, menuId);
                        } else if (82 == menuId) {
                            openFile(data, menuId);
                        } else if (87 == menuId) {
                            // external text editor

                            if (!Util.findPackage(OneDriveFileBrowserAct.this, "joa.zipper.editor")) {
                                // When the required editor package is not installed, the user may
                                // go to the store page instead; otherwise the file is opened for
                                // editing through openFile.
                                LogUtil.d("OneDriveFileBrowserAct", "not found abc editor");

                                // The first icon set on the builder is replaced by the info icon
                                // set just before show.
                                AlertDialog.Builder dialog = new RoundCornerAlertBuilder(OneDriveFileBrowserAct.this).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_texteditor);

                                dialog.setIcon(android.R.drawable.ic_menu_help);

                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Only the positive button opens the store page; the
                                        // negative button and cancel just close the dialog.
                                        if (which == AlertDialog.BUTTON_POSITIVE) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, StoragePaths.getMarketUri());
                                            try {
                                                // The store page is kept out of the back stack, so
                                                // going back returns here.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                ToastUtil.show(OneDriveFileBrowserAct.this, e.getMessage(), Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }
                                };

                                dialog.setPositiveButton(R.string.go_market_btn, listener);
                                dialog.setNegativeButton(R.string.ignore_btn, listener);
                                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                    }
                                });

                                dialog.setIcon(android.R.drawable.ic_dialog_info);
                                dialog.show();

                            } else {
                                openFile(data, menuId);
                            }
                        } else if (89 == menuId) {
                            // The share link is created for this item with no follow-up.
                            showShareLink(data, false, null);
                        } else if (92 == menuId) {
                            // Id 92 switches multi-select mode through the group.
                            sendGroupAction(12);
                        }

                    } else if ((menuId & 0xf0) == 48) { // edit menu

                        // Edit-menu ids 48, 49 and 51 act on the current selection only, so a null
                        // item is passed.
                        if (48 == menuId) {
                            copyItem(null);
                        } else if (49 == menuId) {
                            selectToMove(null);
                        } else if (50 == menuId) {
                        } else if (51 == menuId) {
                            selectAndDelete(null);
                        } else if (53 == menuId) {
                            showEncodingDialog(null);
                        } else if (52 == menuId) {
                            // Id 52 is the select-all entry, whose label in showEditMenu follows
                            // allSelected.
                            toggleSelectAll();
                        } else if (54 == menuId) {
                            doNothingPrimary();
                        } else if (58 == menuId) {
                            doNothingSecondary();
                        } else if (56 == menuId) {
                            doNothingTertiary();
                        } else if (55 == menuId) {
                            showSelectCondition();
                        } else if (57 == menuId) {
                            emptyAction();
                        } else if (59 == menuId) {
                            showMultiFileDetails();
                        }

                    } else if ((menuId & 0xf0) == 64) { // open as

                        // The open-as menu stores its item in the tag, and the id (64 to 67)
                        // becomes the action handled by handleDownloadedFile.
                        FileItem data = (FileItem) contextMenuDialog.getTag();

                        openFile(data, menuId);
                    }

                    // Every branch that does not return resets the menu dialog.
                    contextMenuDialog.reset();
                }
            };

        }

        // create context menu dialog
        contextMenuDialog = new ContextMenuDialog(this, null, contextMenuCallback);
        // A window feature must be requested before the dialog is shown for the first time.
        contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

    }

    /**
     * Builds the volume dialog and its callback once; later calls return at once and reuse both.
     */
    private void initVolumeDialog() {
        if (systemDetailDialog != null)
            return;

        // The callback turns the chosen id back into a folder, confirms, opens it in the local
        // browser, and closes this screen when that launch reports success.
        if (systemDetailCallback == null) {
            systemDetailCallback = new ResultCallback2<Integer>() {
                @Override
                public void run(Integer selectedId) {

                    if (selectedId == null)
                        return;

                    try {
                        File file;
                        // Id -1 is the "/" entry added by showVolumeChooser; other ids are volume
                        // indexes, checked against the current size in case the list shrank.
                        if (selectedId == -1) {
                            file = new File("/");
                        } else {
                            if (selectedId >= AppSettings.storageVolumes.size())
                                return;

                            file = AppSettings.storageVolumes.get(selectedId);
                        }

                        if (file == null || !file.exists() || !file.isDirectory())
                            return;

                        if (file == null || !file.exists() || !file.isDirectory())
                            return;

                        final File dir = file;

                        // The user confirms closing this window; cancel does nothing.
                        DialogHelper2.showPositiveNegativeDialog(
                                OneDriveFileBrowserAct.this,
                                getString(R.string.notice),
                                getString(R.string.msg_do_you_want_close_thiswindow),
                                getString(R.string.ok),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // openLocalFolder returns false only when no directory can
                                        // be derived, and then this screen stays open.
                                        if (openLocalFolder(dir)) {
                                            finish();
                                        }
                                    }
                                },
                                getString(R.string.cancel),
                                null
                        );

                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            };

        }

        // create dialog
        systemDetailDialog = new SystemDetailDialog(this, null, systemDetailCallback);
        systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Starts the local browser at the given folder, or at a file's parent folder, and returns true
     * once it is launched; a file with no parent returns false without starting anything.
     */
    private boolean openLocalFolder(File rootDir) {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A directory is used as is; for a file the parent is used, and its name is also passed as
        // the file to launch.
        String dir = rootDir.isDirectory() ? rootDir.getAbsolutePath() : rootDir.getParent();
        if (dir == null)
            return false;

        dir.contains(externalPath);

        // The local browser reads the start folder, the browser root and the file name from these
        // extras.
        Intent launch = new Intent();
        launch.setClass(getApplicationContext(), ScrollMain.class);
        launch.putExtra("startpath", dir);
        launch.putExtra("browserroot", dir);
        launch.putExtra("lauchfile", rootDir.getName());
        startActivity(launch);

        return true;

    }

    // -------------------------------------------------------------------------------------------------
    //                                      Filtering methods
    // -------------------------------------------------------------------------------------------------

    private class FilterTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable e) {
            // Each finished edit restarts the filter with the full text; text equal to the last
            // applied filter is skipped, so setText with the same text does not restart it.
            String text = e.toString();
            if (text.equals(navigationFilter))
                return;

            navigationFilter = text;
            startFolderSearch(text);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /** Starts filtering after the user stops typing */
    private Runnable startFilterRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread after the delay; it takes the activity's lock so it reads
            // pendingPath and stores filterTask consistently with startFolderSearch and
            // stopFolderSearch.
            synchronized (OneDriveFileBrowserAct.this) {
                filterTask = new FilterOfListContentAscTask(OneDriveFileBrowserAct.this, pendingPath);
                filterTask.startTask();
            }
        }
    };

    /**
     * Filter text captured for the delayed runnable; overwritten on every keystroke.
     */
    private String pendingPath = "";

    /**
     * Debounces the quick filter: every call cancels the pending or running filter, stores the new
     * text, and schedules a task 100 ms later, so typing "abc" fast starts just one task, for
     * "abc".
     */
    private synchronized void startFolderSearch(String pattern) {

        // Stopping first removes any queued runnable and stops the previous task, so at most one
        // filter runs.
        stopFolderSearch();

        pendingPath = pattern;
        // The runnable is posted on the filter box's message queue, which is why stopFolderSearch
        // removes it through the same view.
        filterEdit.postDelayed(startFilterRunnable, 100L);
        filtering.set(true);

    }

    /**
     * Cancels the queued filter start and stops the running filter task; called on every new
     * filter text, on folder change and when the activity finishes.
     */
    private synchronized void stopFolderSearch() {

        filterEdit.removeCallbacks(startFilterRunnable);

        if (filterTask != null) {
            filterTask.stopTask();
            filterTask = null;
        }

        this.filtering.set(false);
    }

    /**
     * Opens the file in the external text editor through AbcEditTextUtil.
     */
    private void openInTextEditor(File file) {
        AbcEditTextUtil.openTextEditor(this, file);
    }

    //-------------------------------------------------------------------------------------------------
    //                                            Selection
    //-------------------------------------------------------------------------------------------------

    @Override
    public void onDragStarted() {
        getParentGroup();
    }

    @Override
    public void onDragEnded() {
        getParentGroup();
    }

    /**
     * Called when a dragged row is dropped on another row: the selection plus the dragged item can
     * be copied or moved into the folder under the drop point.
     */
    @Override
    public void onDrop(int from, int to) {
        // -1 means no row was under the start or end of the drag.
        if (from == -1 || to == -1)
            return;

        FileItem item;
        FileItem target;
        if (viewMode == 0) {
            item = (FileItem) listAdapter.getItem(from);
            target = (FileItem) listAdapter.getItem(to);
        } else {
            item = (FileItem) gridAdapter.getItem(from);
            target = (FileItem) gridAdapter.getItem(to);
        }

        if (item == null || target == null)
            return;

        // The drop target must be a folder that still exists, and a drop on the same row does
        // nothing.
        FileEntry targetEntry = target.entry;
        if (!targetEntry.isFolder || targetEntry.isDeleted || from == to)
            return;

        // All selected entries move together with the dragged one, so dragging one row of a
        // selection carries the whole selection.
        final ArrayList entries = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fileItem : listAdapter.items) {
                    if (fileItem.selected) {
                        entries.add(fileItem.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fileItem : gridAdapter.items) {
                    if (fileItem.selected) {
                        entries.add(fileItem.entry);
                    }
                }
            }
        }

        // The dragged entry is added when it was not selected; if it was, it is not added twice.
        if (!entries.contains(item.entry)) {
            entries.add(item.entry);
        }

        if (entries.size() == 0)
            return;

        // A drop on a folder that is itself part of the dragged set is refused with a toast.
        for (int i = 0; i < entries.size(); i++) {
            if (target.entry.pathLower.equals(((FileEntry) entries.get(i)).pathLower)) {
                ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }

        // Names for the prompt are joined with ", " and cut to the last path segment: "docs/a.txt"
        // and "b.jpg" give "a.txt, b.jpg".
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            String name = ((FileEntry) entries.get(i)).name;
            int lastIndexOf = name.lastIndexOf(File.separator);
            if (lastIndexOf > 0) {
                name = name.substring(lastIndexOf + 1);
            }
            names.append(name);
        }

        // The target's own id is the destination, so no savedDirs lookup is needed here.
        final String destId = target.entry.id;
        CmdDndDialog.showConfirm(this, getString(R.string.drag_drop_job), names.toString(), target.entry.pathLower,
                new ResultCallback2<Integer[]>() {
                    @Override
                    public void run(Integer[] result) {
                        // The dialog answers with one number: 1 copies and 2 moves; anything else
                        // does nothing.
                        if (result != null && result.length == 1) {
                            if (1 == result[0]) {
                                copyFiles(destId, entries);
                                return;
                            }
                            if (2 == result[0]) {
                                moveFiles(destId, entries);
                            }
                        }
                    }
                });
    }

    /**
     * A long press opens the item menu, except on the ".." row, on empty positions and on entries
     * deleted on the server.
     */
    @Override
    public void onItemLongPress(int position) {
        FileItem listItem;
        if (viewMode == 0) {
            listItem = (FileItem) listAdapter.getItem(position);
        } else {
            listItem = (FileItem) gridAdapter.getItem(position);
        }
        if (listItem != null && !listItem.name.equals("..")) {
            FileEntry entry = listItem.entry;
            if (entry.isDeleted) {
                LogUtil.w("OneDriveFileBrowserAct", "Click on non-existing file " + entry);
                return;
            }
            showContextMenu(listItem);
        }
    }

    /**
     * Puts the selection, plus data when given, on the clipboard bar as a copy or move to paste
     * later. Any earlier clipboard content is cleared first.
     */
    private void setupCopyInfo(FileItem data, boolean isCopy) {

        if (copyItems != null)
            copyItems.clear();
        if (selectedPaths != null)
            selectedPaths.clear();

        ArrayList files = new ArrayList<>();

        if (viewMode == 0) {

            if (listAdapter != null) {
                for (FileItem fileItem : listAdapter.items) {
                    if (fileItem.selected) {
                        files.add(fileItem.entry);
                    }
                }
            }
        } else {

            if (gridAdapter != null) {
                for (FileItem fileItem : gridAdapter.items) {
                    if (fileItem.selected) {
                        files.add(fileItem.entry);
                    }
                }
            }
        }

        // The pressed item joins the selection unless it is already part of it.
        if (data != null && !files.contains(data.entry)) {
            files.add(data.entry);
        }

        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // The list itself becomes the clipboard, so later changes to the adapter selection do not
        // change what will be pasted.
        copyItems = files;

        // The untagged tag chooses the paste method (85 copy, 86 move), and the keyed tag tells
        // pasteCopiedFiles and pasteMovedFiles that the clipboard holds entries from this list (96
        // for copy, 97 for move) rather than local paths.
        if (isCopy) {
            copyInfoText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + copyItems.size());
            copyInfoBar.setTag(Integer.valueOf(85));
            copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(96));
        } else {
            copyInfoText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + copyItems.size());
            copyInfoBar.setTag(Integer.valueOf(86));
            copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(97));
        }

        copyInfoBar.setVisibility(View.VISIBLE);

        // After the clipboard is filled, multi-select mode is left through the group.
        if (multiSelectMode)
            sendGroupAction(12);

    }

    public void copyItem(FileItem item) {

        setupCopyInfo(item, true);

    }

    public void selectToMove(FileItem item) {

        setupCopyInfo(item, false);

    }

    public void doNothingPrimary() {

    }

    public void doNothingSecondary() {

    }

    public void doNothingTertiary() {

    }

    public void emptyAction() {

    }

    /**
     * Handles a tap on a row: deleted entries are ignored, multi-select toggles selection, folders
     * are opened with scroll history, and files are streamed or downloaded and opened.
     */
    protected void handleItemClick(ListView l, View v, int position, long id) {

        // A tap cancels a pending back-to-exit.
        exitPending = false;

        try {

            FileItem listItem;
            if (viewMode == 0) {
                listItem = (FileItem) listAdapter.getItem(position);
            } else {
                listItem = (FileItem) gridAdapter.getItem(position);
            }

            // do nothing on non-existing item which was deleted on server
            if (listItem != null) {
                // The entry is cast to CloudEntry, which carries the deleted flag, full path and
                // share id read below.
                CloudEntry entry = (CloudEntry) listItem.entry;
                if (entry.isDeleted) {
                    LogUtil.w("OneDriveFileBrowserAct", "Click on non-existing file " + entry);
                    return;
                }

                // In multi-select mode taps only toggle selection; the ".." row still goes up a
                // level so a selection can be made in another folder.
                if (multiSelectMode) {
                    if (listItem.type == 2 && listItem.name.equals("..")) {

                        LogUtil.v("OneDriveFileBrowserAct", "Proceeding to " + entry);

                        popScrollState();

                        changeDirectory(entry.getFullPath(), currentPath, false);
                    } else {
                        // The tapped row's selection flips and the list is redrawn.
                        listItem.selected = !listItem.selected;
                        notifyListChanged();
                    }
                    return;
                }

                // stop running tasks and clear loading queue
                if (viewMode == 0) {
                    if (listAdapter != null) {
                        listAdapter.stopLoading(false);
                    }
                } else {
                    if (gridAdapter != null) {
                        gridAdapter.stopLoading(false);
                    }
                }

                // The session is checked again, since the loading was stopped just before and the
                // session may have ended.
                if (isSessionActive() && !entry.isDeleted) {
                    if (listItem.type == 2) {

                        LogUtil.v("OneDriveFileBrowserAct", "Proceeding to " + entry);

                        // Going into a folder pushes a scroll history entry, going up through ".."
                        // pops one, so returning later restores the old scroll position.
                        resetScrollState();

                        if (listItem.name.equals("..")) {
                            // going up removes the last history entry
                            popScrollState();
                        } else {
                            // going down adds an entry to the history stack
                            pushScrollState();
                        }

                        // The folder being left is passed as the check path to the new adapter.
                        changeDirectory(entry.getFullPath(), currentPath, false);

                    } else {
                        // prevent double click
                        long now = System.currentTimeMillis();
                        // A second tap within one second of the last accepted click is ignored, so
                        // a double tap opens the file once.
                        if (now - lastClickTime < 1000L)
                            return;
                        lastClickTime = now;

                        // The type's high nibble marks audio (48) and video (64), the same groups
                        // the default opener sends to the audio and video players.
                        boolean audioFile = (listItem.type & 0xF0) == 48;
                        boolean videoFile = (listItem.type & 0xF0) == 64;

                        if (StringUtils.isNotNull(entry.shareId) && videoFile) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(entry.shareId), "video/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }

                        if (StringUtils.isNotNull(entry.shareId) && audioFile) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(entry.shareId), "audio/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }

                        // download file
                        openFile(listItem, 0);
                    }
                }

            }

        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * True only while an auth session exists and reports being signed in; checked before every
     * remote action.
     */
    private boolean isSessionActive() {
        OneDriveAuthManager session = this.session;
        return session != null && session.isSignedIn();
    }

    /**
     * Starts the interactive sign-in; the listener set in onCreate handles the result.
     */
    public void loginSession() {
        session.signIn(this);
    }

    /**
     * Signs out; the listener only logs the outcome.
     */
    private void logoutSession() {
        session.signOut();
    }

    /**
     * Updates the title to display the currently logged-in account name.
     * @param label label of current account
     */
    private void setTitleAccount(String label) {
        // The label is stored even when empty; the title changes only for a non-empty label.
        accountLabel = label;
        if (!TextUtils.isEmpty(accountLabel)) {

            // The title is changed on the UI thread, because this is called from the auth
            // listener.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;

                    // For example a label of "user" gives the title "OneDrive - user" on the
                    // parent group.
                    String caption = String.format("OneDrive - %s", accountLabel);

                    Activity parentGroup = getParentGroup();
                    if (parentGroup != null) {
                        parentGroup.setTitle(caption);

                        try {
                            // The blue background set in onCreate is swapped back for the saved
                            // one, and the saved copy is dropped so this happens only once.
                            if (titleBackground != null) {
                                View title = parentGroup.getWindow().findViewById(android.R.id.title);
                                if (title != null) {
                                    View parent = (View) title.getParent();
                                    if (parent != null && titleBackground != null)
                                        parent.setBackgroundDrawable(titleBackground);
                                }

                                titleBackground = null;
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                    }
                }
            });

        }
    }

    /** Fetches account info and shows it */
    public void fetchAccountInfo() {

        // Loads account details in a task and shows any non-empty result in a plain message dialog
        // titled "One Drive Account".
        new AccountTask(
                this,
                oneDriveClient,
                new ResultCallback2<String>() {
                    @Override
                    public void run(String info) {
                        if (info != null && info.length() > 0) {
                            DialogHelper2.showErrorDialog(
                                    OneDriveFileBrowserAct.this,
                                    "One Drive Account",
                                    info
                            );
                        }
                    }
                }
        ).startTask(new Void[]{null});

    }

    /** "Download" button */
    public void downloadSelected() {

        if (!isSessionActive())
            return;

        // Download folder from preferences, or "Temp" under external storage when none is set.
        String localDir = AppPrefs.getStringPref(this, downloadDirKey);
        if (localDir == null || localDir.length() == 0) {
            localDir = Environment.getExternalStorageDirectory() + "/Temp";
        }
        final File dir = new File(localDir);

        // The folder is created in advance when missing; a failure only shows a toast, and the OK
        // button tries again.
        if (!dir.exists() || !dir.isDirectory()) {
            boolean rc = FileMgr.createFolder(ImageViewerApp.instance, dir.getParentFile(), dir.getName());
            if (!rc) {
                ToastUtil.show(this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT);
            }
        }

        final ArrayList downloadEntries = new ArrayList<>();

        String caption = getString(R.string.popup_menitem_download);
        String content = String.format(getString(R.string.ftp_download_confirm_msg) + "\n", dir.getAbsolutePath());
        StringBuilder sb = new StringBuilder(content);
        // All selected entries are downloaded, but only the first 200 names are listed in the
        // prompt; with 201 or more, "...more..." is added after the list.
        int maxItems = 200;

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fileItem : listAdapter.items) {
                    if (!fileItem.selected || fileItem.entry == null)
                        continue;

                    downloadEntries.add((CloudEntry) fileItem.entry);

                    // The entry is counted before the check, so the 201st and later selected
                    // entries are downloaded without being listed.
                    if (downloadEntries.size() > maxItems) continue;

                    sb.append(fileItem.name + (fileItem.type == 2 ? "(" + getString(R.string.file_info_folder) + ")" : ""));
                    sb.append("\n");
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fileItem : gridAdapter.items) {
                    if (!fileItem.selected || fileItem.entry == null)
                        continue;

                    downloadEntries.add((CloudEntry) fileItem.entry);

                    if (downloadEntries.size() > maxItems) continue;

                    sb.append(fileItem.name + (fileItem.type == 2 ? "(" + getString(R.string.file_info_folder) + ")" : ""));
                    sb.append("\n");
                }
            }
        }

        if (downloadEntries.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // The marker is added only when the list was cut.
        if (downloadEntries.size() > maxItems) {
            sb.append("...more...\n");
        }

        // The download folder's position in the message decides which span is coloured green; the
        // span is applied only when the path is found after index 0.
        int start = sb.indexOf(dir.getAbsolutePath());
        int end = 0;
        if (start > 0) {
            end = start + dir.getAbsolutePath().length();
        }

        // convert string builder to spannable string
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());

        if (start > 0 && end > start) {
            int targetColor = Color.parseColor("#00ff00");
            ForegroundColorSpan span = new ForegroundColorSpan(targetColor);
            ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The prompt has three buttons: OK downloads, Cancel does nothing, and Change picks
        // another folder and opens the prompt again.
        DialogHelper2.showNeutralDialog(
                this,
                caption,
                ssb,
                getString(R.string.ok),
                new Runnable() {
                    @Override
                    public void run() {

                        // The session may have ended while the prompt was open.
                        if (!isSessionActive())
                            return;

                        // The folder must exist or be created now; otherwise a toast reports the
                        // failure and nothing is downloaded.
                        if ((dir.exists() && dir.isDirectory())
                                || FileMgr.createFolder(ImageViewerApp.instance, dir.getParentFile(), dir.getName())) {
                            // start download task
                            new DownloadFileTask(
                                    OneDriveFileBrowserAct.this,
                                    oneDriveClient,
                                    downloadEntries,
                                    dir.getAbsolutePath(),
                                    true,
                                    new ResultCallback2<Boolean>() {
                                        @Override
                                        public void run(Boolean result) {
                                            reloadDirectory();
                                        }
                                    }
                            ).startTask(new Void[]{null});
                            return;
                        }

                        ToastUtil.show(OneDriveFileBrowserAct.this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT);

                    }
                },
                getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {

                    }
                },
                getString(R.string.change),
                new Runnable() {
                    @Override
                    public void run() {

                        // The folder browser starts at the download folder, or at its parent when
                        // that folder is missing, or at external storage when the parent is
                        // missing too.
                        String tempo = dir.getAbsolutePath();
                        File tmpfile = new File(tempo);
                        if (!tmpfile.exists() || !tmpfile.isDirectory()) {
                            String strmsg = String.format(getString(R.string.msg_noexist_folder), tmpfile);
                            ToastUtil.show(OneDriveFileBrowserAct.this, strmsg, Toast.LENGTH_SHORT);

                            File tmpParentfile = tmpfile.getParentFile();
                            if (tmpParentfile.exists() && tmpParentfile.isDirectory()) {
                                tempo = tmpParentfile.getAbsolutePath();
                            } else {
                                tempo = Environment.getExternalStorageDirectory().getAbsolutePath();
                            }
                        }

                        // open dialog for select folder
                        CmdBrowserDialog.createDialogWithRoot(
                                OneDriveFileBrowserAct.this,
                                getString(R.string.fav_select_folder),
                                tempo,
                                4,
                                "",
                                new File("/"),
                                false,
                                new ResultCallback2<String[]>() {
                                    @Override
                                    public void run(String[] result) {

                                        if (result == null || result.length < 1)
                                            return;

                                        // A chosen folder that exists is saved as the new download
                                        // folder and the whole prompt runs again with it.
                                        File tmpdir = new File(result[0]);
                                        if (tmpdir.isDirectory() && tmpdir.exists()) {
                                            AppPrefs.setStringPref(OneDriveFileBrowserAct.this, downloadDirKey, tmpdir.getAbsolutePath());
                                            downloadSelected();
                                        }

                                    }
                                }
                        );

                    }
                }
        );

    }

    /** "Upload file(s)" button */
    public void selectAndUploadFiles() {

        if (!isSessionActive())
            return;

        // Starts the file picker at the last upload folder, or at external storage when none is
        // saved or the saved one is gone.
        String dir = AppPrefs.getStringPref(this, uploadDirKey);
        if (dir == null || dir.length() == 0) {
            dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File tmpDir = new File(dir);
            if (!tmpDir.exists() || !tmpDir.isDirectory()) {
                dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }

        // The picker returns the chosen files and the folder it ended in; the rest of the flow
        // runs in its callback.
        SelectFileBrowserDialog.showDialog(
                this,
                getString(R.string.ftp_select_files_foruploaidg),
                dir,
                14,
                new File("/"),
                new BiCallback<RemoteFile[], String>() {
                    @Override
                    public void onResult(RemoteFile[] selectedRemoteFiles, String selectedFolder) {

                        // null means the picker was cancelled; an empty array means nothing was
                        // chosen and gets a toast.
                        if (selectedRemoteFiles == null) // canceled
                            return;

                        if (selectedRemoteFiles.length < 1) {
                            ToastUtil.show(OneDriveFileBrowserAct.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                            return;
                        }

                        // The folder the picker ended in becomes the next starting folder.
                        if (selectedFolder != null && selectedFolder.length() > 0) {
                            AppPrefs.setStringPref(OneDriveFileBrowserAct.this, uploadDirKey, selectedFolder);
                        }

                        String caption = getString(R.string.ftp_upload_confirm);
                        // The message shows the current display path as the upload target,
                        // coloured green below when found after index 0.
                        String content = String.format(getString(R.string.ftp_upload_confirm_msg) + "\n", currentPath);

                        StringBuilder sb = new StringBuilder(content);

                        final ArrayList fileList = new ArrayList<>();

                        // create message string
                        for (int i = 0; i < selectedRemoteFiles.length; i++) {
                            // Files are rebuilt from the names the picker returns, and only names
                            // that exist as a file or a folder are uploaded, though every name is
                            // listed.
                            File file = new File(selectedRemoteFiles[i].getName());

                            sb.append(file.getName());

                            if (file.isDirectory())
                                sb.append("(" + getString(R.string.file_info_folder) + ")");

                            sb.append("\n");

                            if (file.isFile() || file.isDirectory()) {
                                fileList.add(file);
                            }
                        }

                        int start = sb.indexOf(currentPath);
                        int end = 0;
                        if (start > 0) {
                            end = start + currentPath.length();
                        }

                        // convert string builder to spannable string
                        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());

                        if (start > 0 && end > start) {
                            int targetColor = Color.parseColor("#00ff00");
                            ForegroundColorSpan span = new ForegroundColorSpan(targetColor);
                            ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        DialogHelper2.showYesNoPromptDialog(
                                OneDriveFileBrowserAct.this,
                                caption,
                                ssb,
                                new ResultCallback2<Boolean>() {
                                    @Override
                                    public void run(Boolean confirmed) {

                                        if (confirmed) {
                                            // The remote id is looked up at confirmation time,
                                            // using the folder shown at that moment; without an id
                                            // nothing is uploaded.
                                            String remoteDir = savedDirs.get(currentPath);
                                            if (TextUtils.isEmpty(remoteDir))
                                                return;

                                            new UploadFileTask(
                                                    OneDriveFileBrowserAct.this,
                                                    oneDriveClient,
                                                    fileList,
                                                    remoteDir,
                                                    new ResultCallback2<Boolean>() {
                                                        @Override
                                                        public void run(Boolean result) {
                                                            reloadDirectory();
                                                        }
                                                    }
                                            ).execute(new Void[]{null});
                                        }

                                    }
                                }
                        );

                    }
                }
        );

    }

    /** "logout" menu button */
    public void openExplorer() {
        // Finishes the parent activity that hosts this screen, not only this one.
        getParent().finish();
    }

    /**
     * Asks for confirmation, then signs out and closes this screen; does nothing while signed out.
     */
    public void logoutOneDrive() {

        if (!isSessionActive())
            return;

        DialogHelper2.showYesNoDialog(
                this,
                getString(R.string.notice_caption),
                getString(R.string.msg_do_you_logout_one_drive),
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean confirmed) {

                        if (confirmed) {

                            logoutSession();
                            finish();
                        }
                    }
                }
        );
    }

    //------------------------------------------------------------------------------------------
    //         Refresh (pull down to refresh)
    //------------------------------------------------------------------------------------------

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes through the group as action 13, the same action the refresh menu
        // item sends.
        sendGroupAction(13);
    }

    /**
     * Rebuilds the listing of the folder on screen through changeDirectory; the thumbnail cache is
     * kept because the path does not change.
     */
    final void reloadDirectory() {
        exitPending = false;
        goToFolder(currentPath);
    }

    /**
     * Lets the group open a path in this browser and choose whether its side panel follows.
     */
    public void openPathFromGroup(String returnedPath, boolean updateLeftWing) {
        navigateTo(returnedPath, updateLeftWing);
    }

    /**
     * Creates a share link for the item's entry id and shows it with a copy button.
     */
    public void showShareLink(final FileItem item, boolean shouldInstall, Runnable cb) {

        FileEntry entry = item.entry;
        new CreateShareLinkTask(
                this,
                oneDriveClient,
                entry.name,
                entry.id,
                new ResultCallback2<String[]>() {
                    // The task answers with two strings: the link and its expiry date, where the
                    // expiry may be empty.
                    @Override
                    public void run(final String[] info) {

                        // nothing to show without a link
                        if (isFinishing() || info == null || info.length != 2 || TextUtils.isEmpty(info[0]))
                            return;

                        // Caption and value lists stay parallel: the link row always, the expiry
                        // row only when the task gave one.
                        ArrayList captions = new ArrayList<>();
                        ArrayList values = new ArrayList<>();

                        captions.add(getString(R.string.share_link));
                        values.add(info[0]);

                        if (!TextUtils.isEmpty(info[1])) {
                            captions.add(getString(R.string.expire_date));
                            values.add(info[1]);
                        }

                        // The item's thumbnail is the dialog icon when there is one; otherwise the
                        // system info icon is used.
                        Drawable bmpd = null;
                        if (item.thumbnail != null)
                            bmpd = new BitmapDrawable(item.thumbnail);

                        if (bmpd == null) {
                            bmpd = getResources().getDrawable(android.R.drawable.ic_dialog_info);
                        }

                        String title = getString(R.string.popup_menitem_create_share_link);
                        String requiredText = getString(com.dalvero.myedit.R.string.copy);
                        String neutralText = getString(R.string.cancel);

                        new DropboxFileDetailDlg().showWithCallback(OneDriveFileBrowserAct.this,
                                title,
                                captions,
                                values,
                                bmpd,
                                null,
                                requiredText,
                                neutralText,
                                new ResultCallback2<Boolean>() {
                                    @Override
                                    public void run(Boolean ok) {
                                        if (!isFinishing() && ok != null && ok) {
                                            // Confirming copies only the link, and not while the
                                            // activity is finishing.
                                            copyToClipboard(info[0], true);
                                        }
                                    }
                                }
                        );

                    }
                }
        ).startTask(new Void[]{null});

    }

    /**
     * Copies the text, shows it in a toast and gives a short vibration.
     */
    private void copyToClipboard(String text, boolean shouldConfirm) {

        String msg = getString(R.string.msg_copied_to_clipboard) + "\n" + text;
        ClipboardHelper.copyText(text, this);
        ToastUtil.show(this, msg, Toast.LENGTH_SHORT);
        DeviceUtil.longPressVibrate();

    }

    //------------------------------------------------------------------------------------------
    //         Selection Filter
    //------------------------------------------------------------------------------------------

    private void toggleSelectAll() {

        // Selecting rows needs multi-select mode, so it is switched on through the group first.
        if (!multiSelectMode)
            sendGroupAction(12);

        if (viewMode == 0) {
            if (listAdapter != null) {
                if (!allSelected) {
                    listAdapter.selectAll();
                } else {
                    listAdapter.deselectAll();
                }
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                if (!allSelected) {
                    gridAdapter.selectAll();
                } else {
                    gridAdapter.deselectAll();
                }
                gridAdapter.notifyDataSetChanged();
            }
        }

        // The flag flips after the adapter call, so it always tells what the last call did; when
        // no adapter exists it still flips.
        allSelected = !allSelected;
    }

    /**
     * Enters multi-select mode if needed and lets the active adapter select only files.
     */
    private void selectFilesOnly() {

        if (!multiSelectMode)
            sendGroupAction(12);

        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.selectFiles();
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.selectFiles();
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Enters multi-select mode if needed and lets the active adapter select only folders.
     */
    private void selectFoldersOnly() {

        if (!multiSelectMode)
            sendGroupAction(12);

        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.selectFolders();
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.selectFolders();
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Enters multi-select mode if needed and lets the active adapter apply the type, name, date
     * and size filter to the selection.
     */
    private void selectByCondition(String typeFilter, String nameFilter, String dateFilter, String sizeFilter) {

        if (!multiSelectMode)
            sendGroupAction(12);

        if (viewMode == 0) {
            if (listAdapter != null) {
                listAdapter.applyFilter(typeFilter, nameFilter, dateFilter, sizeFilter);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                gridAdapter.applyFilter(typeFilter, nameFilter, dateFilter, sizeFilter);
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //         Select by Condition
    //------------------------------------------------------------------------------------------

    public void showSelectCondition() {

        // The dialog opens with the last filter values, so repeated use starts from the previous
        // choice.
        DetailedSelectDialog.create(
                this,
                getString(R.string.file_select_opt),
                filterType,
                filterEnabled,
                filterKeyword,
                filterDate,
                filterSizeRange,
                new ResultCallback2<String[]>() {
                    @Override
                    public void run(String[] filterArray) {

                        // Only a five-part answer is used, in the order type, enabled, keyword,
                        // date, size range.
                        if (filterArray != null && filterArray.length == 5) {
                            filterType = filterArray[0];
                            filterEnabled = filterArray[1];
                            filterKeyword = filterArray[2];
                            filterDate = filterArray[3];
                            filterSizeRange = filterArray[4];

                            // The detailed filter runs when it is enabled; otherwise only the type
                            // decides what is selected.
                            if ("true".equals(filterEnabled)) {
                                selectByCondition(filterType, filterKeyword, filterDate, filterSizeRange);
                            } else {
                                // allSelected is forced to false first, so toggleSelectAll always
                                // selects everything here instead of clearing a full selection.
                                if ("all".equals(filterType)) {
                                    allSelected = false;
                                    toggleSelectAll();
                                } else if ("file".equals(filterType)) {
                                    selectFilesOnly();
                                } else if ("folder".equals(filterType)) {
                                    selectFoldersOnly();
                                }
                            }
                        }

                    }
                }
        );

    }

    //------------------------------------------------------------------------------------------
    //         Multi-selection
    //------------------------------------------------------------------------------------------

    public boolean toggleMultiSelect() {
        // Flips the mode and returns the new state; the group's multi-select action is expected to
        // end up here.
        multiSelectMode = !multiSelectMode;

        if (multiSelectMode) {
            setCommandLayoutVisible(true, 0);
            ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
        } else {

            // Leaving the mode hides the command bar, clears every selection and resets
            // allSelected, so no stale selection is used by later actions.
            if (commandLayout.getVisibility() == View.VISIBLE) {
                setCommandLayoutVisible(false, 0);
            }

            ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);

            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.deselectAll();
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

        return multiSelectMode;
    }

    //------------------------------------------------------------------------------------------
    //         Options menu
    //------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_browser_menu, menu);
        // Save and new-folder items from the shared browser menu do not apply here and are hidden
        // and disabled.
        MenuItem saveItem = menu.findItem(R.id.save);
        if (saveItem != null) {
            saveItem.setEnabled(false);
            saveItem.setVisible(false);
        }
        MenuItem newFolderItem = menu.findItem(R.id.new_folder);
        if (newFolderItem != null) {
            newFolderItem.setEnabled(false);
            newFolderItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The select-all item is relabelled before each display to match the last select-all
        // action.
        MenuItem item = menu.findItem(R.id.selectall);
        if (item != null) {
            if (!allSelected) {
                item.setTitle(getString(R.string.menu_item_selectall));
            } else {
                item.setTitle(getString(R.string.menu_item_deselectall));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions either run here or are passed to the group as numbered actions.
        switch (item.getItemId()) {
            case R.id.close:
                // Close ends this screen with result 0 and then calls the app-wide exit helper.
                finishWithResult(0);
                CommonUtil.systemExit(this);
                break;
            case R.id.createfolder:
            case R.id.filesort:
            case R.id.multisel:
            case R.id.refresh:
                // These four items share one case and are told apart by id: multi-select sends 12,
                // sort 14, create folder 16, refresh 13.
                if (item.getItemId() == R.id.multisel) {
                    sendGroupAction(12);
                    break;
                }
                if (item.getItemId() == R.id.filesort) {
                    sendGroupAction(14);
                    break;
                }
                if (item.getItemId() == R.id.createfolder) {
                    sendGroupAction(16);
                    break;
                }
                if (item.getItemId() == R.id.refresh) {
                    sendGroupAction(13);
                }
                break;
            case R.id.edit:
                showEditMenu();
                break;
            case com.dalvero.myedit.R.id.info:
                Util.showAppInfoMessageBox(this);
                break;
            case R.id.preference:
                startActivity(new Intent(this, AllPreferences.class));
                break;
            case R.id.selectall:
                toggleSelectAll();
                break;
            case R.id.update:
                Util.goMarketForThisApp(this);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The app's chosen language is applied again after a configuration change.
        Util.changeLanguage(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 needs no handling here.
        if (1 == requestCode) {
            return;
        }
        // Request code 2 returns a chosen download folder; an existing folder is saved and the
        // download prompt runs again with it.
        if (2 == requestCode && resultCode == RESULT_OK) {
            String selectedFolder = data.getStringExtra("extra_selected_folder");
            if (StringUtils.isNotNull(selectedFolder)) {
                File file = new File(selectedFolder);
                if (file.isDirectory() && file.exists()) {
                    AppPrefs.setStringPref(this, downloadDirKey, selectedFolder);
                    downloadSelected();
                }
            }
        }
    }

    /**
     * Back closes the screen only on a second press within two seconds; the first press arms
     * exitPending and shows a toast.
     */
    @Override
    public void onBackPressed() {
        // Example: a press at t=0 arms exit; a press at t=1500 ms closes the screen; a press at
        // t=2500 ms falls to the else branch, which disarms, and then re-arms with a new toast.
        if (exitPending && backPressedTime + 2000L > System.currentTimeMillis()) {
            try {
                // If the default back handling throws, the exception is logged in debug mode and
                // the activity is finished directly.
                setResult(RESULT_OK);
                super.onBackPressed();
                return;
            } catch (Exception e) {
                if (AppSettings.getInstance().debugMode) {
                    LogUtil.e(e);
                }
                finish();
            }
        } else {
            exitPending = false;
        }
        // The first press, or one after the window expired, only arms exit and records the time.
        if (!exitPending) {
            exitPending = true;
            ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            backPressedTime = System.currentTimeMillis();
            return;
        }
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Back first leaves multi-select, then closes folder search, then goes up one folder; only
     * when none applies does the key reach the default handling and onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.v("OneDriveFileBrowserAct", "onKeyDown: " + keyCode + "/" + event + " | " + currentPath);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // The back key is handled in this order: leave multi-select, then close the folder
                // search, then go up one folder. It is consumed while signed in with a non-empty
                // path other than the root, so only otherwise does the default back handling
                // (onBackPressed) run.
                if (multiSelectMode) {
                    sendGroupAction(12);
                    return true;
                }
                if (hideFolderSearch()) {
                    return true;
                }
                // The parent path is everything before the last "/": "/Docs/Pics" gives "/Docs",
                // and "/Docs" gives index 0, which is not above 0, so it goes to "/".
                if (!TextUtils.isEmpty(currentPath) && !"/".equals(currentPath) && isSessionActive()) {
                    resetScrollState();
                    popScrollState();
                    int lastIndexOf = currentPath.lastIndexOf('/');
                    changeDirectory(lastIndexOf > 0 ? currentPath.substring(0, lastIndexOf) : "/", currentPath, false);
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key other than back cancels a pending back-to-exit.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            exitPending = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                View rootView = getWindow().getDecorView().getRootView();
                // Tutorial 8 is shown on focus while shouldShowTutorial allows it and the root
                // view exists.
                if (rootView != null && TutorialOverlay.shouldShowTutorial(this, 8)) {
                    if (tipOverlay == null) {
                        tipOverlay = new TutorialOverlay(this, 8);
                        // The overlay reference is cleared on dismiss, so the next focus builds a
                        // new overlay when one is still due.
                        tipOverlay.setDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                tipOverlay = null;
                            }
                        });
                    }
                    if (!tipOverlay.isShowing()) {
                        tipOverlay.showAtAnchor(rootView);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Handles clicks for the filter icon, filter bar, clipboard bar buttons and popup menu button,
     * telling them apart by the view instance.
     */
    @Override
    public void onClick(View view) {
        int i = 0;
        // The filter icon toggles the filter bar; its tag remembers whether the bar is open, and a
        // missing tag counts as closed.
        if (view == filterIcon) {
            Object tag = filterIcon.getTag();
            boolean filterShown;
            if (tag != null && tag instanceof Boolean) {
                filterShown = (Boolean) tag;
            } else {
                filterShown = false;
            }
            if (!filterShown) {
                filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_cancel_32));
                filterLayout.setVisibility(View.VISIBLE);
                filterEdit.setVisibility(View.VISIBLE);
                // The watcher is removed before it is added, so opening the bar again never adds
                // it twice.
                filterEdit.removeTextChangedListener(filterWatcher);
                filterEdit.addTextChangedListener(filterWatcher);
                KeyboardUtil.showKeyBoard(this, filterEdit, true);
            } else {
                filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_32));
                filterLayout.setVisibility(View.GONE);
                filterEdit.setVisibility(View.GONE);
                filterEdit.removeTextChangedListener(filterWatcher);
                // Closing the filter forgets the last text, clears the box with the watcher
                // removed, and starts an empty filter.
                navigationFilter = "";
                filterEdit.setTag(null);
                filterEdit.setText("");
                KeyboardUtil.hideKeyBoard(this, filterEdit);
                startFolderSearch("");
            }
            filterIcon.setTag(Boolean.valueOf(!filterShown));
            return;
        }

        // Tapping the filter bar moves to the next row matching the filter, when a filter task
        // exists.
        if (filterLayout == view) {
            if (filterTask != null) {
                filterTask.selectNextMatch();
            }
        } else if (view == copyOkButton) {
            // OK pastes according to the two clipboard tags set by setupCopyInfo: the untagged one
            // picks copy (85) or move (86), and the keyed one is passed on as the operation.
            Object tag = copyInfoBar.getTag();
            Object clipTag = copyInfoBar.getTag(R.id.copyInfoBar);
            if (tag != null && tag instanceof Integer) {
                int operation = (Integer) tag;
                int clipOperation = (Integer) clipTag;
                if (operation == 85) {
                    pasteCopiedFiles(clipOperation);
                } else if (operation == 86) {
                    pasteMovedFiles(clipOperation);
                }
            }
        } else if (view == copyCancelButton) {
            // Cancel hides the bar and empties both clipboard lists.
            copyInfoBar.setVisibility(View.GONE);
            if (copyItems != null) {
                copyItems.clear();
            }
            if (selectedPaths != null) {
                selectedPaths.clear();
            }
        } else if (view == copyInfoLayout) {
            // Tapping the bar lists what is on the clipboard, at most 200 names; cloud entries are
            // shown for operation 96 or 97, local paths otherwise.
            StringBuilder sb = new StringBuilder();
            Object tag = copyInfoBar.getTag();
            Object clipTag = copyInfoBar.getTag(R.id.copyInfoBar);
            if (tag != null && tag instanceof Integer) {
                int clipOperation = (Integer) clipTag;
                // Any keyed tag other than 96 or 97 means local paths; their names are read from
                // the device, so the folder note depends on the local file.
                if (clipOperation != 97 && clipOperation != 96) {
                    if (selectedPaths != null) {
                        for (; i < selectedPaths.size() && i < 200; i++) {
                            File file = new File((String) selectedPaths.get(i));
                            sb.append(file.getName());
                            if (file.isDirectory()) {
                                sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                            }
                            if (i < selectedPaths.size() - 1) {
                                sb.append("\n");
                            }
                        }
                        if (selectedPaths.size() > 200) {
                            sb.append("\n...more...\n");
                        }
                    }
                } else if (copyItems != null) {
                    for (; i < copyItems.size() && i < 200; i++) {
                        FileEntry entry = (FileEntry) copyItems.get(i);
                        sb.append(entry.name);
                        if (entry.isFolder) {
                            sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                        }
                        if (i < copyItems.size() - 1) {
                            sb.append("\n");
                        }
                    }
                    if (copyItems.size() > 200) {
                        sb.append("\n...more...\n");
                    }
                }
            }
            if (sb.length() > 0) {
                DialogHelper2.showErrorDialog(this, getString(R.string.search_select), sb.toString());
            }
        } else if (view == popupMenuButton && copyOptionState == 0) {
            showEditMenu();
        }
    }

    /**
     * Finishes with the given result code and no data URI.
     */
    private void finishWithResult(int resultCode) {
        finishWithResult(null, resultCode);
    }

    /**
     * Reuses the launching intent as the result, setting or clearing its data URI, then finishes.
     */
    private void finishWithResult(Uri uri, int resultCode) {
        Intent intent = getIntent();
        if (uri != null) {
            intent.setData(uri);
        } else {
            intent.setData(null);
        }
        setResult(resultCode, intent);
        LogUtil.d("OneDriveFileBrowserAct", "FileBrowser finishing with result " + resultCode + "/" + uri);
        finish();
    }

    //------------------------------------------------------------------------------------------
    //         Zip
    //------------------------------------------------------------------------------------------

    public void unzipFile(final FileItem selectedItem) {

        // Needs a downloaded local copy: entry.label must name an existing file, which is also
        // stored in selectedItem.file for the dialogs below.
        if (TextUtils.isEmpty(selectedItem.entry.label)
                || !(selectedItem.file = new File(selectedItem.entry.label)).exists())
            return;

        // When opening archives with the built-in zip handling is off, the file goes to the viewer
        // chosen by type.
        if (!AppSettings.getInstance().openWithZip) {
            Util.startRelativeViewer(this, selectedItem.file, false);
            return;
        }

        // Extraction folder from preferences, falling back to "Temp" under external storage when
        // unset, missing, not a folder or not writable.
        String dstDir = AppPrefs.getStringPref(this, "Pref_ZipPreview_WorkDir");
        if (dstDir == null || dstDir.length() == 0) {
            dstDir = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File dstDirFile = new File(dstDir);
            if (!dstDirFile.exists() || !dstDirFile.isDirectory() || !dstDirFile.canWrite()) {
                dstDir = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }

        File dstDirFile = new File(dstDir);
        if (!dstDirFile.exists()) {
            dstDirFile.mkdirs();
        }

        // Encoding names for archive file names come from the same array the FTP screens use; the
        // default text encoding is preselected.
        ArrayList encodingList = new ArrayList<>();
        String[] encodings = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < encodings.length; i++) {
            encodingList.add(encodings[i]);
        }

        String defaultTextEncoding = AppSettings.getInstance().defaultEncoding;
        String caption = String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip));

        // The dialog answers with one value for a preview, or with at least three: target folder,
        // encoding, and "true" when the background service should extract.
        UnZipBrowserDialog.showDialog(this, caption, dstDir, 4, selectedItem.file, encodingList, defaultTextEncoding, selectedItem.type, new ResultCallback2<String[]>() {
            @Override
            public void run(final String[] result) {
                if (result == null)
                    return;

                // A one-element answer opens the preview instead of extracting.
                if (result.length == 1) { // show preview
                    previewArchive(selectedItem);
                    return;
                }

                if (result.length >= 3) {

                    final File unzipTarget = new File(result[0]);
                    // Extraction is refused with a toast when the chosen folder is missing, not a
                    // folder, or not writable.
                    if (!unzipTarget.exists() || !unzipTarget.isDirectory() || !unzipTarget.canWrite()) {
                        Context context = OneDriveFileBrowserAct.this;
                        ToastUtil.show(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        return;
                    }

                    // use the background service when requested
                    if (!"true".equals(result[2]) || UnZipServiceManager.getInstance() == null) {
                        // Without the service flag, or without a service manager, extraction runs
                        // in a progress dialog here; on success the local browser opens the target
                        // folder and this screen closes.
                        Context context = OneDriveFileBrowserAct.this;
                        UnZipProgressDialogEx.show(
                                context,
                                context.getString(R.string.unzip),
                                selectedItem.file,
                                unzipTarget,
                                selectedItem.type,
                                result[1],
                                false,
                                new ResultCallback2<Boolean>() {
                                    @Override
                                    public void run(Boolean confirmed) {
                                        if (confirmed != null && confirmed) {
                                            File dst = new File(result[0]);
                                            if (dst.exists() && dst.isDirectory() && openLocalFolder(dst)) {
                                                finish();
                                            }
                                        }
                                    }
                                }
                        );
                        return;
                    }

                    // The background service path is used only inside the group; without one
                    // nothing happens.
                    if (getParentGroup() != null) {

                        // A connected service gets the job at once.
                        if (UnZipServiceManager.getInstance().isConnected()) {
                            UnZipServiceManager.getInstance().queueUnZip(selectedItem.file, unzipTarget, selectedItem.type, result[1]);
                            return;
                        }

                        // Otherwise a one-time listener waits for the service: it removes itself
                        // on either event, and on connect queues the job unless this screen is
                        // closing.
                        UnZipServiceManager.getInstance().addListener(new ServiceListener() {

                            @Override
                            public void onDisconnected() {
                                UnZipServiceManager.getInstance().removeListener(this);
                                OneDriveFileBrowserAct.this.isFinishing();
                            }

                            @Override
                            public void onConnected() {
                                UnZipServiceManager.getInstance().removeListener(this);
                                if (OneDriveFileBrowserAct.this.isFinishing()) {
                                    return;
                                }
                                UnZipServiceManager.getInstance().queueUnZip(selectedItem.file, unzipTarget, selectedItem.type, result[1]);
                            }
                        });

                        // The rebind is requested after the listener is registered, so a fast
                        // connect is not missed.
                        UnZipServiceManager.getInstance().rebind();
                    }

                }
            }
        });

    }

    /**
     * Opens an archive preview chosen by type; selectedItem.file must already point to the local
     * copy, while selectedItem.path only supplies the title.
     */
    public void previewArchive(FileItem selectedItem) {

        File file = new File(selectedItem.path);
        int type = selectedItem.type;

        // Types 80, 93, 35 and 81 use the 7-Zip preview with an encoding, 85 uses the ALZ preview,
        // 86, 82 and 92 use the 7-Zip preview with no encoding, and other types show nothing.
        if (type != 80 && type != 93 && type != 35 && type != 81) {
            if (type == 85) {
                AlzPreviewDialog.show(this, file.getName(), selectedItem.file, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                    }
                });
                return;
            }

            if (type != 86 && type != 82 && type != 92)
                return;

            SevenZipPreviewDialog.show(this, file.getName(), selectedItem.file, selectedItem.type, "", new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
            return;
        }

        // Types 35 and 81 are read as UTF-8; the other types in that group use the app's default
        // encoding.
        String defaultEncoding = AppSettings.getInstance().defaultEncoding;
        String encoding = type == 35 || type == 81 ? "UTF-8" : defaultEncoding;

        SevenZipPreviewDialog.show(this, file.getName(), selectedItem.file, selectedItem.type, encoding, new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean result) {
            }
        });

    }

    //------------------------------------------------------------------------------------------
    //         Edit mode
    //------------------------------------------------------------------------------------------

    public void showEditMenu() {
        // The edit menu reuses the shared menu callback, with no title bar and a null tag, since
        // its actions work on the selection.
        createContextMenu();

        ArrayList menuItems = new ArrayList<>();

        // Ids 48 to 59 share the 48 high nibble, which sends them to the edit branch of the
        // callback.
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));

        // The select-all entry (id 52) reads deselect when the last select-all selected
        // everything.
        if (allSelected)
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
        else
            menuItems.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));

        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_detail), 59, null, null));

        contextMenuDialog.setTitleBarShown(false);
        contextMenuDialog.setItems(menuItems);
        contextMenuDialog.setTag(null);

        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();

    }

    /**
     * Builds the open-as menu with ids 64 to 67 (text, image, audio, video), which
     * handleDownloadedFile maps to the matching viewer.
     */
    public void showOpenAsMenu(FileItem item) {

        createContextMenu();

        ArrayList menuItems = new ArrayList<>();

        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
        menuItems.add(new MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));

        contextMenuDialog.setTitleBarShown(false);
        contextMenuDialog.setItems(menuItems);
        // The item is kept in the tag, where the callback's 64 branch reads it.
        contextMenuDialog.setTag(item);
        contextMenuDialog.scrollToTop();
        contextMenuDialog.show();

    }

    /**
     * Collects the selected entries of the active adapter and shows them in the multi-file details
     * dialog.
     */
    public void showMultiFileDetails() {

        ArrayList files = new ArrayList<>();

        int maxFiles = 200;
        StringBuilder sb = new StringBuilder("");

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fileItem : listAdapter.items) {
                    if (fileItem.selected) {

                        if (files.size() < maxFiles) sb.append(fileItem.name + (fileItem.type == 2 ? "(" + getString(R.string.file_info_folder) + ")" : ""));

                        files.add(fileItem.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fileItem : gridAdapter.items) {
                    if (fileItem.selected) {
                        if (files.size() < maxFiles) sb.append(fileItem.name + (fileItem.type == 2 ? "(" + getString(R.string.file_info_folder) + ")" : ""));

                        files.add(fileItem.entry);
                    }
                }
            }
        }

        // An empty selection shows a toast instead of the dialog.
        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        String caption = getString(R.string.file_details);

        new MultiFileDetailDialog().show(
                this,
                caption,
                null,
                files
        );

    }

    /**
     * Opens the rename dialog with the current name; RenameCallback gets the item, whether to
     * reload afterwards and an optional runnable.
     */
    public void renameItem(FileItem item, boolean refreshAfter, Runnable runnable) {

        if (!isSessionActive())
            return;

        String title = getString(R.string.title_rename);
        String message = getString(R.string.msg_enter_new_name);
        String invalidChars = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        DialogHelper2.showRenameDialog(this, title, message, item.name, invalidChars, new RenameCallback(this, item, refreshAfter, runnable));
    }

    /**
     * Deletes one entry on the server and reloads only when the task reports success.
     */
    public void deleteItem(FileItem item) {

        if (!isSessionActive())
            return;

        ArrayList deleteList = new ArrayList<>();
        deleteList.add(item.entry);
        saveScrollState();

        new DeleteFileTask(
                this,
                oneDriveClient,
                deleteList,
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result != null && result) {
                            reloadDirectory();
                        }
                    }
                }
        ).startTask(new Void[]{null});
    }

    /**
     * Asks before deleting the selection of the active adapter plus the given item, and reloads
     * after a successful delete.
     */
    public void selectAndDelete(FileItem item) {

        if (!isSessionActive())
            return;

        final ArrayList deleteList = new ArrayList<>();

        String title = getString(R.string.explorer_confirm_delete);
        StringBuilder deleteOkMsg = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n");

        // get file list to be deleted

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fileItem : listAdapter.items) {
                    if (fileItem.selected) {
                        // The list view marks folders with a folder note, while the grid below
                        // adds a child count instead.
                        if (fileItem.type == 2) {
                            deleteOkMsg.append(fileItem.name + "(" + getString(R.string.file_info_folder) + ")\n");
                        } else {
                            deleteOkMsg.append(fileItem.name + "\n");
                        }
                        deleteList.add(fileItem.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fileItem : gridAdapter.items) {
                    if (fileItem.selected) {

                        if (fileItem.type == 2) {
                            // Child count wording: 0 or less gives "(0 Item)", 1 gives "(1 Item)",
                            // and 3 gives "(3 Items)".
                            String childCnt = fileItem.childCount <= 0 ? "(0 Item)" : fileItem.childCount == 1 ? "(1 Item)" : "(" + fileItem.childCount + " Items)";

                            deleteOkMsg.append(fileItem.name + " " + childCnt + "\n");
                        } else {
                            deleteOkMsg.append(fileItem.name + "\n");
                        }
                        deleteList.add(fileItem.entry);
                    }
                }
            }
        }

        // The given item joins the list unless it is already selected, so it is not deleted twice.
        if (item != null && !deleteList.contains(item.entry)) {
            if (item.type == 2) {
                String childCnt = item.childCount <= 0 ? "(0 Item)" : item.childCount == 1 ? "(1 Item)" : "(" + item.childCount + " Items)";

                deleteOkMsg.append(item.name + " " + childCnt + "\n");
            } else {
                deleteOkMsg.append(item.name + "\n");
            }

            deleteList.add(item.entry);
        }

        if (deleteList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        DialogHelper2.showYesNoDialog(
                this,
                title,
                deleteOkMsg.toString(),
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean confirmed) {
                        if (confirmed) {

                            // The scroll position is saved before the delete so the reload can
                            // return to it.
                            saveScrollState();
                            saveScrollState();

                            new DeleteFileTask(
                                    OneDriveFileBrowserAct.this,
                                    oneDriveClient,
                                    deleteList,
                                    new ResultCallback2<Boolean>() {
                                        @Override
                                        public void run(Boolean result) {

                                            if (result != null && result) {
                                                reloadDirectory();
                                            }
                                        }
                                    }
                            ).startTask(new Void[0]);

                        }
                    }
                }
        );
    }

    /**
     * Progress dialog of openFileInfo; while it is set, openFileInfo refuses to start again, and
     * dismissProgress clears it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Dismisses and forgets the progress dialog; onDestroy calls it too.
     */
    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows details for an item: folders open their dialog at once, while files are loaded in the
     * shared task queue with the progress dialog left on screen.
     */
    public void openFileInfo(FileItem item) {

        // A progress dialog still showing means a detail load is in progress, so a second request
        // is ignored.
        if (!isSessionActive() || progressDialog != null)
            return;

        progressDialog = ProgressDialogX.createProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.reading_a_file));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Type 2 entries use the folder details dialog, which needs no loading, so the progress
        // dialog is closed right away.
        if (item.type == 2) {
            new FolderDetailDialog().show(this, null, item.entry);
            dismissProgress();
            return;
        }

        // queue a job to load file info
        ImageViewerApp.getTaskQueue().enqueue(new FileInfoLoader(this, item));
    }

    /**
     * Shows the sort dialog with the current options; a valid answer replaces them, saves them and
     * reloads the folder.
     */
    public void showSortDialog() {

        final String caption = getString(R.string.sort_type);
        final String message = "";

        final String[] captions = new String[]{getString(R.string.popup_menitem_sort_default), getString(R.string.popup_menitem_sort_name), getString(R.string.popup_menitem_sort_date), getString(R.string.popup_menitem_sort_size), getString(R.string.popup_menitem_sort_type)};
        // All five sort choices are enabled.
        final boolean[] applys = new boolean[]{true, true, true, true, true};

        DialogHelper2.showSortDialog(
                this,
                caption,
                message,
                sortType,
                captions,
                applys,
                sortFoldersSeparate,
                sortFoldersUp,
                sortByName,
                sortNatural,
                new ResultCallback2<Integer[]>() {
                    @Override
                    public void run(Integer[] sortOptionArray) {

                        // The answer order is type, ascending, folders separate, folders first,
                        // natural; each flag is 1 for true.
                        if (sortOptionArray != null && sortOptionArray.length == 5) {
                            sortType = sortOptionArray[0];
                            sortByName = sortOptionArray[1] == 1;
                            sortFoldersSeparate = sortOptionArray[2] == 1;
                            sortFoldersUp = sortOptionArray[3] == 1;
                            sortNatural = sortOptionArray[4] == 1;

                            applySortOrder(sortType, sortByName, sortFoldersSeparate, sortFoldersUp, sortNatural, true);
                            reloadDirectory();
                        }

                    }
                }
        );
    }

    /**
     * Turns sort settings into the sortOption object and optionally saves them. Types 32 to 36 are
     * known; any other type returns at once, leaving sortOption and preferences unchanged.
     */
    private void applySortOrder(int sortType, boolean ordering, boolean separateFolders, boolean foldersUp, boolean natural, boolean saveToPrefs) {

        switch (sortType) {
            case 32:
                sortOption = FileItemCache.createNatural(32, separateFolders, foldersUp, ordering, natural);
                break;
            case 33:
                sortOption = FileItemCache.create(33, separateFolders, foldersUp, ordering);
                break;
            case 34:
                sortOption = FileItemCache.create(34, separateFolders, foldersUp, ordering);
                break;
            case 35:
                // Type 35 always keeps folders separate, whatever separateFolders says.
                sortOption = FileItemCache.create(35, true, foldersUp, ordering);
                break;
            case 36:
                // Type 36 ignores the flags and uses type 32 with fixed flags, all true.
                sortOption = FileItemCache.create(32, true, true, true);
                break;
            default:
                return;
        }

        // Saving stores the sort type, order and the two folder flags; the natural flag is not
        // stored here.
        if (saveToPrefs) {
            AppPrefs.getInstance().setSortType(this, sortType);
            AppPrefs.getInstance().setSortAsc(this, ordering);
            AppPrefs.setBooleanPref(this, SORT_BASE_SEPARATE_KEY, separateFolders);
            AppPrefs.setBooleanPref(this, SORT_BASE_FOLDERUP_KEY, foldersUp);
        }

    }

    /**
     * Gets a local copy of an entry and hands it to handleDownloadedFile with the menu action; a
     * cached copy of the same length is used without downloading.
     */
    private void openFile(FileItem fileItem, int menuId) {

        if (!isSessionActive())
            return;

        final CloudEntry entry = (CloudEntry) fileItem.entry;
        final FileItem item = fileItem;
        final int action = menuId;
        // The cache folder is created when missing, since the derived local path lies inside it.
        File downloadCache = new File(StoragePaths.onedriveDir);
        if (!downloadCache.exists()) {
            downloadCache.mkdirs();
        }

        // use the local copy when it is already there, otherwise download it
        String localName = entry.label;
        // Without a known local path, the entry's remote path is mirrored under the cache folder:
        // full path "/Docs/a.txt" has its last slash at index 5, giving parent "/Docs" and local
        // path cache/Docs/a.txt; "/a.txt" gives cache/a.txt.
        if (TextUtils.isEmpty(localName)) {
            int slashInd = entry.getFullPath().lastIndexOf('/');
            String parentPath = entry.getFullPath().substring(0, slashInd);

            String parent = downloadCache.getAbsolutePath();
            if (parentPath.length() > 0) {
                if (!parentPath.startsWith("/"))
                    parent = parent + File.separator;
                parent = parent + parentPath;
            }

            if (!entry.name.startsWith("/") && !parent.endsWith("/"))
                localName = parent + File.separator + entry.name;
            else
                localName = parent + entry.name;
        }

        File localFile = new File(localName);
        // Missing parent folders of the local path are created before the download writes there.
        if (localFile.getParentFile() != null && !localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }

        // A local file whose length equals the entry's size counts as already downloaded; its path
        // is remembered in the entry so later opens skip the path derivation.
        if (localFile.exists() && item.entry.size == localFile.length()) {
            if (TextUtils.isEmpty(item.entry.label))
                item.entry.label = localName;

            // file is already downloaded; process immediately
            handleDownloadedFile(item, localFile, action);
            return;
        }

        final File downloadTgt = new File(localName);

        new OpenFileTask(
                this,
                oneDriveClient,
                entry,
                downloadTgt.getAbsolutePath(),
                entry.size,
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {

                        if (result != null && result && downloadTgt.exists()) {

                            // The downloaded path is stored in the entry, where the action
                            // branches and onResume read it.
                            item.entry.label = downloadTgt.getAbsolutePath();

                            handleDownloadedFile(item, downloadTgt, action);
                        }
                    }
                }
        ).startTask(new Void[]{null});

    }

    /**
     * Records the opened file for the edit check in onResume, then opens it according to the
     * action: menu ids pick a specific viewer or operation, and 0 chooses by file type.
     */
    private void handleDownloadedFile(FileItem item, File file, int action) {
        // The file's modified time at hand-over is the value onResume compares against.
        pendingAction = action;
        pendingFile = item.entry;
        pendingFileModified = file.lastModified();
        pendingOpenTime = System.currentTimeMillis();

        // The send, unzip, hex viewer, image resize, share, preview and comic actions work on the
        // entry's stored local path, so item.file is refreshed from it where the called method
        // reads it.
        if (action == 23) {
            item.file = new File(item.entry.label);
            sendFileToOtherApp(item);
        } else if (action == 25) {
            item.file = new File(item.entry.label);
            unzipFile(item);
        } else if (action == 87) {
            openInTextEditor(file);
        } else if (action == 30) {
            Intent intent = new Intent(this, HexViewerActivity.class);
            intent.putExtra("filepath", item.entry.label);
            startActivity(intent);
        } else if (action == 31) {
            Intent intent = new Intent(this, ImagePreViewActivity.class);
            intent.putExtra("imagepath", item.entry.label);
            startActivity(intent);
        } else {
            // Open-as ids 64 to 67 use the text, image, audio and video viewers.
            switch (action) {
                case 64:
                    Util.startInternalTxtViewer(this, file, false);
                    break;
                case 65:
                    Util.startImgViewer(this, file, false);
                    break;
                case 66:
                    Util.startAudio(this, file, false);
                    break;
                case 67:
                    Util.startVideo(this, file, true);
                    break;
                case 80:
                    item.file = new File(item.entry.label);
                    shareFile(item);
                    break;
                case 81:
                    item.file = new File(item.entry.label);
                    previewArchive(item);
                    break;
                case 82: {
                    Intent intent = new Intent(this, ComicViewerFastActivity.class);
                    intent.putExtra("imagepath", item.entry.label);
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }

        // default open by file type
        if (action == 0) {
            // Default opening by type: 32 goes to the SWF viewer, the high nibble 16 to images, 48
            // to audio, 64 to video and 80 to unzipFile.
            int type = item.type;
            if (type == 32) {
                Util.startSwfViewer(this, file, false);
            } else if ((type & 0xf0) == 16) {
                Util.startImgViewer(this, file, false);
            } else if ((type & 0xf0) == 48) {
                Util.startAudio(this, file, false);
            } else if ((type & 0xf0) == 64) {
                Util.startVideo(this, file, false);
            } else if ((type & 0xf0) == 80) {
                unzipFile(item);
            } else if (type != 96 && type != 97) {
                if ((type & 0xf0) == 96) {
                    Util.startExternalTxtViewer(this, file, type, false);
                } else if (type == 33) {
                    Util.startPdfViewer(this, file, false);
                } else if (type == 35) {
                    Util.startApk(this, file, false);
                } else if (type == 36) {
                    Util.startHtmlViewer(this, file, false);
                } else if (Util.isSupportedCodeFile(item.extension)) {
                    // Code files use the code viewer task only when enabled; otherwise they go to
                    // the viewer chosen by type, and that early return also skips the thumbnail
                    // step below.
                    if (!AppSettings.getInstance().useCodeViewer) {
                        Util.startRelativeViewer(this, file, false);
                        return;
                    }
                    // Only one code viewer task runs at a time; the previous one is stopped.
                    if (codeFileTask != null) {
                        codeFileTask.stopTask();
                    }
                    codeFileTask = new CodeFileViewerTask(this, file);
                    codeFileTask.startTask();
                } else {
                    Util.startRelativeViewer(this, file, false);
                }
            } else {
                Util.startInternalTxtViewer(this, file, false);
            }
        }

        // create a thumbnail for images that do not have one yet
        if ((item.type & 0xf0) == 16 && item.thumbnail == null) {
            try {
                // After opening an image, a thumbnail is made from the local copy and the list is
                // redrawn so the row shows it; a failure is only logged.
                Bitmap thumbnail = BitmapUtil.getThumbnailFromFile(this, file.getAbsolutePath());
                if (thumbnail != null) {
                    item.thumbnail = thumbnail;
                    notifyListChanged();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Sends the item's local file to another app through the shared sending helper.
     */
    public void sendFileToOtherApp(FileItem selectedItem) {

        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(selectedItem.file);

        Util.sendFileToOtherApp(this, fileList, "");
    }

    /**
     * Shares the local copy with a send intent, using a URI from Urix and passing the file name as
     * the title.
     */
    public void shareFile(FileItem selectedItem) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        Uri uri = Urix.fromFile(selectedItem.file, intent);
        intent.setDataAndType(uri, "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TITLE, selectedItem.file.getName());

        startActivity(intent);
    }

    public void showEncodingDialog(FileItem selectedItem) {

        if (!isSessionActive())
            return;

        ArrayList encodingList = new ArrayList<>();
        String[] encodings = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < encodings.length; i++) {
            encodingList.add(encodings[i]);
        }

        ArrayList arrayList = new ArrayList<>();

        if (viewMode == 0) {
            for (FileItem fileItem : listAdapter.items) {
                if (fileItem.selected) {
                    arrayList.add(fileItem.path);
                }
            }
        } else {
            for (FileItem fileItem : gridAdapter.items) {
                if (fileItem.selected) {
                    arrayList.add(fileItem.path);
                }
            }
        }

        String fileNamePattern;

        if (selectedItem != null) {
            fileNamePattern = selectedItem.name;
            int idx = fileNamePattern.lastIndexOf('.');
            if (idx > 0)
                fileNamePattern = fileNamePattern.substring(0, idx);

            if (!arrayList.contains(selectedItem.path))
                arrayList.add(0, selectedItem.path);
        } else {
            fileNamePattern = "";
        }

        // without a selected item, take the pattern from the first selected file name
        if (arrayList.size() != 0 && (fileNamePattern == null || fileNamePattern.length() == 0)) {
            String fname = (String) arrayList.get(0);
            int nameStart = fname.lastIndexOf(File.separator);
            if (nameStart > 0) {
                nameStart++;
                int dotInd = fname.indexOf('.', nameStart);

                if (dotInd > nameStart) {
                    fileNamePattern = fname.substring(nameStart, dotInd);
                } else if (fname.length() > nameStart) {
                    fileNamePattern = fname.substring(nameStart);
                }
            }
            TextUtils.isEmpty(fileNamePattern);
        }
    }

    /**
     * Pastes the clipboard into the folder on screen: operation 96 copies cloud entries on the
     * server, any other value uploads the local paths.
     */
    public void pasteCopiedFiles(int operation) {

        try {

            // Operation 96 comes from the keyed tag that setupCopyInfo sets for a copy from this
            // list.
            if (operation == 96) {

                if (copyItems == null || copyItems.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    copyInfoBar.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < copyItems.size(); i++) {
                    FileEntry entry = (FileEntry) copyItems.get(i);

                    // Pasting into an entry's own parent folder is refused, and so is pasting a
                    // folder when currentPath contains its lowercase path: copying "/docs" while
                    // in "/docs/sub" is blocked.
                    if ((entry.parentPath != null && entry.parentPath.length() > 0 && currentPath.equals(entry.parentPath)) ||
                            (entry.isFolder && currentPath.contains(entry.pathLower))) {
                        ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                // The destination is the remote id of the current path; without one nothing is
                // pasted and the bar stays up.
                String remoteDir = savedDirs.get(currentPath);
                if (TextUtils.isEmpty(remoteDir))
                    return;

                // copyFiles takes its own copy of the list, so clearing the clipboard right away
                // does not affect the running task.
                copyFiles(remoteDir, copyItems);
                copyItems.clear();

            } else {

                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    copyInfoBar.setVisibility(View.GONE);
                    return;
                }

                // Local paths are uploaded into the current folder.
                uploadFiles(currentPath, selectedPaths, true);
                selectedPaths.clear();

            }

            // The clipboard bar is hidden once the paste has been started.
            copyInfoBar.setVisibility(View.GONE);

        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Same checks as pasteCopiedFiles, with 97 for cloud entries moved on the server; local paths
     * cannot be moved online, so the user is offered an upload instead.
     */
    public void pasteMovedFiles(int operation) {

        try {

            // Operation 97 comes from the keyed tag that setupCopyInfo sets for a move from this
            // list.
            if (operation == 97) {

                if (copyItems == null || copyItems.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    copyInfoBar.setVisibility(View.GONE);
                    return;
                }

                for (int i = 0; i < copyItems.size(); i++) {
                    FileEntry entry = (FileEntry) copyItems.get(i);

                    if ((entry.parentPath != null && entry.parentPath.length() > 0 && currentPath.equals(entry.parentPath)) ||
                            (entry.isFolder && currentPath.contains(entry.pathLower))) {
                        ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                String remoteDir = savedDirs.get(currentPath);
                if (TextUtils.isEmpty(remoteDir))
                    return;

                moveFiles(remoteDir, copyItems);
                copyItems.clear();

            } else {

                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    copyInfoBar.setVisibility(View.GONE);
                    return;
                }

                // moving local files online is not supported; offer an upload instead
                DialogHelper2.showYesNoDialog(
                        this,
                        getString(R.string.notice),
                        getString(R.string.msg_no_support_local_to_online_dropbox),
                        new ResultCallback2<Boolean>() {
                            @Override
                            public void run(Boolean confirmed) {
                                if (confirmed) {

                                    uploadFiles(currentPath, selectedPaths, true);

                                }
                                // The local list is cleared once the question is answered, whether
                                // the upload was chosen or not.
                                selectedPaths.clear();
                            }
                        }
                );

            }

            // The bar is hidden as soon as the move or the question has been started, without
            // waiting for the answer.
            copyInfoBar.setVisibility(View.GONE);

        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Copies entries into the folder with the given remote id and reloads when the task ends,
     * whatever its result.
     */
    private void copyFiles(String remoteDir, ArrayList filePaths) {

        if (!isSessionActive())
            return;

        saveScrollState();

        // Copying the list keeps the task's input intact when the caller clears its own list right
        // after this call; the copy is emptied in the callback.
        final ArrayList newfiles = new ArrayList<>();
        newfiles.addAll(filePaths);
        new CopyFileTask(
                this,
                null,
                newfiles,
                remoteDir,
                new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        reloadDirectory();
                        newfiles.clear();
                    }
                }
        ).startTask(new Void[]{null});

    }

    /**
     * Drops every cached thumbnail and reloads the folder; the scroll position is saved first so
     * the reload can restore it.
     */
    public void clearCacheAndReload() {

        ThumbnailCache.getInstance().clear();

        saveScrollState();

        reloadDirectory();

    }

    /**
     * Shows or hides the command bar; when shown, node 0 uses the popup-menu icon and state 0, any
     * other node the bookmark icon and state 1, which disables the popup button in onClick.
     */
    private void setCommandLayoutVisible(boolean visible, int selectedNode) {

        if (visible) {

            if (selectedNode == 0) {
                popupMenuButton.setImageDrawable(popupMenuIcon);
                copyOptionState = 0;
            } else {
                popupMenuButton.setImageDrawable(bookmarkIcon);
                copyOptionState = 1;
            }

            commandLayout.setVisibility(View.VISIBLE);

        } else {
            commandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads the listing when external storage is ejected, removed, unmounted or shared, so the
     * screen does not keep stale local state.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter buildFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.MEDIA_EJECT");
            filter.addAction("android.intent.action.MEDIA_REMOVED");
            filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            filter.addAction("android.intent.action.MEDIA_SHARED");
            // Media broadcasts carry a file: URI, so the filter needs the "file" scheme to match
            // them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("OneDriveFileBrowserAct", "Received MEDIA event: " + intent);
            // No reload is started once the activity is finishing.
            if (!isFinishing()) {
                reloadDirectory();
            }
        }
    }

}
