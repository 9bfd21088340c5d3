package org.test.flashtest.browser.googledrive;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.dropbox.browser.FileEntry;

import settings.AppSettings;

import app.browser.helpers.DropListener;
import model.FileItem;
import app.browser.helpers.DragDropHelper;

import app.image.DisplayOptions;
import image.ImageLoader;
import app.imageloader.ImageLoaderConfig;

import prefs.AppPrefs;
import prefs.StoragePaths;

import app.dialog.DialogHelper2;

/**
 * Google Drive browser screen. Shows a list or a grid depending on viewMode, with a name filter, a
 * copy/paste bar and account sign-in handled through activity results.
 */
public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {
    final private static String TAG;

    /**
     * Static, so every instance shares the service built after the account is chosen.
     */
    static Drive driveService;
    private GoogleAccountCredential credential;
    private boolean loggedIn;
    private ImageView filterIcon;
    private int displayMode;
    private EditText filterEditText;
    private SearchTextWatcher filterWatcher;
    private ViewGroup filterMoveLayout;
    private SearchTask loadTask;
    private boolean backPressed;
    private long backPressedTime;
    protected ImageLoader cloudClient;
    private Spinner folderSpinner;
    private ImageView shortCutBtn;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    private SwipeRefreshLayout swipeRefresh;
    public String currentPath;
    /**
     * Maps a browse path to its Drive folder ID; the paste destination is looked up here by
     * currentPath.
     */
    private Hashtable folderIdByPath;
    private LayoutInflater inflater;
    private FileThumbNail thumbNail;
    private BitmapDrawable popupMenuIcon;
    private BitmapDrawable bookmarkIcon;
    private ColorStateList defaultTextColors;
    private int itemTextSize;
    private boolean sortByName;
    private boolean sortByDate;
    private boolean sortBySize;
    private boolean sortByType;
    private boolean cancelRequested;
    private boolean allSelected;
    private boolean largeIcons;
    private Drawable originalTitleBackground;
    private DisplayOptions displayOptions;
    private int popupMode;
    private TextView selectedCountText;
    private ImageButton popupMenuBtn;
    private View commandLayout;
    private boolean dragDropEnabled;
    private int itemPaddingPx;
    private String filterText;
    private ViewGroup bottomBar;
    private ViewGroup copyInfoLayout;
    private Button copyOkBtn;
    private ImageView copyOptionBtn;
    private TextView copyInfoText;
    private ViewGroup copyOptionToolTipBar;
    private Button copyCancelBtn;
    private View emptyView;
    private ArrayList copiedFiles;
    private ArrayList selectedPaths;
    private ContextMenuDialog contextMenu;
    private Toolbar toolBar;
    private MediaEventReceiver mediaReceiver;


    /**
     * Each filter text that differs from the last applied one starts a new load of the current
     * path with that pattern.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            String pattern = s.toString();
            // Skips reloading when the text equals the last applied pattern, so re-setting the
            // same text or clearing an already cleared filter costs nothing.
            if (pattern.equals(filterText)) return;
            filterText = pattern;
            loadPathAsync(pattern);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }


    @Override
    public void onClick(View view) {
        if (view == filterIcon) {
            Object tag = filterIcon.getTag();
            // A missing or non-Boolean tag counts as "filter closed", so the first tap opens the
            // filter.
            boolean selected = (tag != null && tag instanceof Boolean) ? ((Boolean) tag).booleanValue() : false;
            boolean newState = !selected;
            if (!selected) {
                filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_cancel_32));
                filterMoveLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);
                // Removing before adding keeps exactly one watcher registered; TextWatcher lists
                // accept duplicates, and two copies would start two loads per edit.
                filterEditText.removeTextChangedListener(this.filterWatcher);
                filterEditText.addTextChangedListener(this.filterWatcher);
                KeyboardUtil.showKeyBoard(this, filterEditText, true);
            } else {
                filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_32));
                filterMoveLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
                // The watcher is removed and filterText is reset before the box is cleared, so
                // setText("") does not start a second load next to the explicit loadPathAsync("")
                // below.
                filterEditText.removeTextChangedListener(this.filterWatcher);
                filterText = "";
                filterEditText.setTag(null);
                filterEditText.setText("");
                KeyboardUtil.hideKeyBoard(this, filterEditText);
                loadPathAsync("");
            }
            // The tag stores the new state, which the next tap reads to decide whether to open or
            // close.
            filterIcon.setTag(newState);
        } else if (view == filterMoveLayout) {
            // Tapping the filter bar steps to the next match of the running search, if there is
            // one.
            if (loadTask != null) loadTask.selectNextMatch();
        } else if (view == copyOkBtn) {
            Object tag = bottomBar.getTag();
            Object subTag = bottomBar.getTag(R.id.copyInfoBar);
            // The bar's default tag holds the paste mode, and the tag keyed by R.id.copyInfoBar
            // holds the view mode. Nothing happens unless the default tag is an Integer.
            if (tag != null && tag instanceof Integer) {
                int pasteMode = ((Integer) tag).intValue();
                int pasteViewMode = ((Integer) subTag).intValue();
                // Mode 85 pastes here directly; mode 86 is passed to onPasteRequest. Other values
                // do nothing.
                if (pasteMode == 85) {
                    performPaste(pasteViewMode);
                } else if (pasteMode == 86) {
                    onPasteRequest(pasteViewMode);
                }
            }
        } else if (view == copyCancelBtn) {
            // Cancel hides the bar and drops both pending selections.
            bottomBar.setVisibility(View.GONE);
            if (copiedFiles != null) copiedFiles.clear();
            if (selectedPaths != null) selectedPaths.clear();
        } else if (view == copyInfoLayout) {
            StringBuilder sb = new StringBuilder();
            Object tag = bottomBar.getTag();
            Object subTag = bottomBar.getTag(R.id.copyInfoBar);
            if (tag != null && tag instanceof Integer) {
                int pasteMode = ((Integer) tag).intValue();
                int pasteViewMode = ((Integer) subTag).intValue();
                // View modes 97 and 96 list Drive entries from copiedFiles; any other mode lists
                // local paths from selectedPaths.
                if (pasteViewMode == 97 || pasteViewMode == 96) {
                    if (copiedFiles != null) {
                        for (int i = 0; i < copiedFiles.size(); i++) {
                            // At most 200 names are listed so the dialog text stays bounded;
                            // larger selections get a trailing marker.
                            if (i >= 200) break;
                            FileEntry item = (FileEntry) copiedFiles.get(i);
                            sb.append(item.name);
                            if (item.isFolder) {
                                sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                            }
                            // The newline goes only between entries, so the text has no trailing
                            // blank line.
                            if (i < copiedFiles.size() - 1) {
                                sb.append("\n");
                            }
                        }
                        if (copiedFiles.size() >= 200) {
                            sb.append("\n...more...\n");
                        }
                    }
                } else {
                    if (selectedPaths != null) {
                        for (int i = 0; i < selectedPaths.size(); i++) {
                            if (i >= 200) break;
                            String item = (String) selectedPaths.get(i);
                            File f = new File(item);
                            sb.append(f.getName());
                            if (f.isDirectory()) {
                                sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                            }
                            if (i < selectedPaths.size() - 1) {
                                sb.append("\n");
                            }
                        }

                        if (selectedPaths.size() >= 200) {
                            sb.append("\n...more...\n");
                        }
                    }
                }
            }
            // The dialog appears only when at least one name was listed.
            if (sb.length() > 0) {
                DialogHelper2.showErrorDialog(this, getString(R.string.search_select), sb.toString());
            }
        } else if (view == popupMenuBtn) {
            // The popup menu opens only while popupMode is 0.
            if (popupMode == 0) {
                showPopupMenu();
            }
       } else if (view == shortCutBtn) {
            folderSpinner.performClick();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The app language is re-applied after every configuration change.
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate inflates any views, or it would not apply.
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        // Window features must be requested before setContentView; requesting them later throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        largeIcons = ThemeUtil.isUsingLightTheme(this);
        if (!FileUtil.isSDCardAvailable()) {
            ToastUtil.show(this, getString(R.string.msg_cannot_read_sdcard), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        int status = NetworkChecker.getInstance().CheckStatus(this);
        // A status of 0 or -1 is treated as no connection, and the screen closes before any layout
        // is built.
        if (status == 0 || status == -1) {
            ToastUtil.show(this, getString(R.string.msg_dont_connect_internet), Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // setup viewmode
        viewMode = AppSettings.getInstance().viewMode;
        dragDropEnabled = AppSettings.getInstance().enableDragAndDrop;
        displayMode = AppSettings.getInstance().displayMode;
        if (viewMode == 0) {
            setContentView(R.layout.file_browser_advanced_list_for_cloud);
        } else {
            setContentView(R.layout.file_browser_advanced_grid_for_cloud);
        }
        toolBar = (Toolbar) findViewById(R.id.toolBar);
	    setSupportActionBar(toolBar);
	    initActionBar();
	    
	    swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.refreshView);
	    swipeRefresh.setOnRefreshListener(this);
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // The pull distance is 100 dp in pixels. Example: at density 2.0 it is 200 px.
	    int distance = (int) (100 * metrics.density);
	    swipeRefresh.setDistanceToTriggerSync(distance);
	    
	    folderSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
	    shortCutBtn = (ImageView) findViewById(R.id.shortCutBtn);
	    filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
	    pathContainer = (LinearLayout)findViewById(R.id.pathContainerLayout);
        bottomBar = (ViewGroup) findViewById(R.id.copyInfoBar);
        copyInfoLayout = (ViewGroup) findViewById(R.id.copyInfoLayout);
        copyInfoText = (TextView) findViewById(R.id.copyInfoTv);
        copyOkBtn = (Button) findViewById(R.id.copyOkBtn);
        copyCancelBtn = (Button) findViewById(R.id.copyCancelBtn);
        copyOptionBtn = (ImageView) findViewById(R.id.copyOptionBtn);
        copyOptionToolTipBar = (ViewGroup) findViewById(R.id.copyOptionToolTipBar);
        emptyView = (View) findViewById(R.id.emptyView);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        copyOkBtn.setOnClickListener(this);
        copyCancelBtn.setOnClickListener(this);
        copyInfoLayout.setOnClickListener(this);
        shortCutBtn.setOnClickListener(this);

        // The paste bar, its tooltip and its option button start hidden until a copy or move is
        // started.
        bottomBar.setVisibility(View.GONE);
        copyOptionToolTipBar.setVisibility(View.GONE);
        copyOptionBtn.setVisibility(View.INVISIBLE);
        
        currentPath = "";
        mediaReceiver = new MediaEventReceiver();
        registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        if (viewMode == 0) {
            listView = (DraggableListView) findViewById(R.id.list);
            listView.setDropListener(this);
            listView.setEnableDragAndDrop(dragDropEnabled);
            registerForContextMenu(listView);
            // ListView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onItemClick4(listView, v, position, id);
                }
            });
        } else {
            gridView = (DraggableGridView) findViewById(R.id.grid_list);
            gridView.setDropListener(this);
            gridView.setEnableDragAndDrop(dragDropEnabled);
            scrollHelper = new DragDropHelper(gridView);
            // GridView
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onItemClick4(listView, v, position, id);
                }
            });
        }
        thumbNail = FileThumbNail.create(this);
        popupMenuIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu));
        bookmarkIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark));

        // Display mode 1 uses the full-name row layout. One sample row is inflated only to capture
        // the default name text colors.
        int itemViewId = (displayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout root = (RelativeLayout) inflater.inflate(itemViewId, null, false);
        if (defaultTextColors == null) {
            TextView sampleView = (TextView) root.findViewById(R.id.file_name);
            defaultTextColors = sampleView.getTextColors();
        }
        itemTextSize = AppPrefs.getInstance().getSortType(this, 36);
        sortByName = AppPrefs.getInstance().getSortAsc(this, true);
        sortByDate = AppPrefs.getBooleanOr(this, "SORT_BASE_SEPARATE_KEY", true);
        sortBySize = AppPrefs.getBooleanOr(this, "SORT_BASE_FOLDERUP_KEY", true);
        sortByType = AppPrefs.getBooleanOr(this, "SORT_NATURAL_SORT_KEY", false);

        applySortMode(itemTextSize, sortByName, sortByDate, sortBySize, sortByType, false);
        cancelRequested = false;
        allSelected = false;
        scrollStack = new Stack<>();
        
        popupMode = 0;
        commandLayout = findViewById(R.id.commandLayout);
        commandLayout.setVisibility(View.GONE);
        popupMenuBtn = (ImageButton)findViewById(R.id.popupMenuBtn);
        selectedCountText = (TextView)findViewById(R.id.selectedFileCntTv);
        popupMenuBtn.setOnClickListener(this);
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterWatcher = new SearchTextWatcher();
        // Row padding is 20 dp in pixels. Example: at density 3.0 it is 60 px.
        itemPaddingPx = (int) ScreenUtil.convertDpToPixel(this, 20.0F);
        AppSettings.getInstance().browserMode = 1;
        setupShortCutSpinner();
		displayOptions = new DisplayOptions.ImageOptionsBuilder()
                .cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		cloudClient.init(ImageLoaderConfig.create(this));

        File f = new File(StoragePaths.driveDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        // Recoloring the title bar is optional. Any exception here, including a null group
        // activity, is logged and startup continues.
        try {
            View decor = getGroupActivity().getWindow().findViewById(android.R.id.title);
            if (decor != null) {
                View topBar = (View) decor.getParent();
                if (topBar != null) {
                    originalTitleBackground = topBar.getBackground();
                    topBar.setBackgroundColor(Color.BLUE);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // Drive loading starts only when the account permission is already held.
        if (hasAccountPermission()) checkSupportAndStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_browser_menu, menu);
        MenuItem m = menu.findItem(R.id.save);
        // Save and new-folder are both disabled and hidden, so they neither show nor fire.
        if (m != null) { // hide save menu
            m.setEnabled(false);
            m.setVisible(false);
        }
        m = menu.findItem(R.id.new_folder);
        if (m != null) { // hide new_folder menu
            m.setEnabled(false);
            m.setVisible(false);
        }
		return true;
    }

    public void showItemMenu2(FileItem item) {
        showCopyMoveBar(item, false);
    }

    /**
     * The tag carries the item so the handler for menu IDs 64 to 67 can reach it.
     */
    public void showNewItemMenu(FileItem item) {
        createContextMenu();
        ArrayList items = new ArrayList();
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));
        contextMenu.setTitleBarShown(false);
        contextMenu.setItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    public void performPaste(int viewMode) {
        try {
            if (viewMode == 96) {
                if (copiedFiles == null || copiedFiles.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                // check same folder
                for (int i = 0; i < copiedFiles.size(); i++) {
                    FileEntry f = (FileEntry) copiedFiles.get(i);
                    String parent = f.parentPath;
                    boolean sameFolder = (parent != null && parent.length() > 0) ? currentPath.equals(f.parentPath) : false;
                    // Pasting is refused if any entry already sits in the current folder. A folder
                    // entry is also refused when DriveHelper.isSubpath(currentPath, f.pathLower)
                    // holds. Entries with a null or empty parentPath skip the same-folder test.
                    if (sameFolder || f.isFolder && ui.DriveHelper.isSubpath(currentPath, f.pathLower)) {
                        ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                String destFolderId = (String) folderIdByPath.get(currentPath);
                // With no folder ID known for the current path, this returns silently and leaves
                // copiedFiles and the bar as they are.
                if (TextUtils.isEmpty(destFolderId)) return;
                pasteCopiedFiles(destFolderId, copiedFiles);
                // The list is cleared only after pasteCopiedFiles returns. If it throws, the catch
                // below keeps the list and the bar visible.
                copiedFiles.clear();
            } else {
                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                // Any mode other than 96 copies the selected local paths into the current Drive
                // path.
                copySelectedFiles(currentPath, selectedPaths, true);
                selectedPaths.clear();
            }
            bottomBar.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtil.e(e);
            // The toast is shown only when the exception carries a message; otherwise the failure
            // is just logged.
            if (e.getMessage() != null) ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }


    /******************************
     * Google Drive
     *******************************/
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 needs no handling here.
        if (1 == requestCode) {
            return;
        } else if (2 == requestCode) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // The credential takes the chosen account before the Drive service is built
                    // from it. The new service is stored in the static field and handed to the
                    // group activity.
                    credential.setSelectedAccountName(accountName);
                    driveService = buildDriveService(credential);
                    GoogleDriveFileActGroup group = getGroupActivity();
                    if (group != null) {
                        group.setDriveService(driveService);
                    }
                    // fetch token
                    final String accountName3 = accountName;
                    // Account loading runs off the UI thread. isFinishing is checked between steps
                    // so nothing runs against a closing activity, and the list reload is posted
                    // back with runOnUiThread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (isFinishing()) return;
                                loggedIn = true;
                                loadAccountFiles(accountName3);
                                if (isFinishing()) return;
                                updateAccountTitle(loggedIn);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (isFinishing()) return;
                                        if (loggedIn) reloadFileList();
                                    }
                                });
                            } catch (Exception ex) {
                                LogUtil.e(ex);
                                LogUtil.e(TAG, "Failed to get token");
                                // Request authorization
                                if (ex instanceof UserRecoverableAuthException) {
                                    Intent i = ((UserRecoverableAuthException) ex).getIntent();
                                    startActivityForResult(i, 3);
                                    loggedIn = false;
                                }
                            }
                        }
                    }.start();
                }
            }
        } else if (3 == requestCode) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                // Reloads only if the background sign-in marked the session as logged out, so a
                // repeated consent result does not reload twice.
                if (!loggedIn) {
                    loggedIn = true;
                    if (isFinishing()) return;
                    updateAccountTitle(loggedIn);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) return;
                            if (loggedIn) reloadFileList();
                        }
                    });
                }
            }
        } else if (4 == requestCode && resultCode == RESULT_OK) {
            String path = data.getStringExtra("extra_selected_folder");
            if (StringUtils.isNotNull(path)) {
                File f = new File(path);
                // The folder is saved as the download location, and the download starts only when
                // the path is an existing directory.
                if (f.isDirectory() && f.exists()) {
                    AppPrefs.setStringPref(this, "GoogleDrive_DownloadDir", path);
                    downloadSelected();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // closes only when back is pressed twice within 2 seconds
        if (backPressed && backPressedTime + 2 * 1000 > System.currentTimeMillis()) {
            try {
                setResult(RESULT_OK);
                super.onBackPressed();
                return;
            } catch (Exception e) {
                if (AppSettings.getInstance().debugLog) LogUtil.e(e);
                finish();
            }
        } else {
            backPressed = false;
        }
        if (!backPressed) {
            backPressed = true;
            ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            backPressedTime = System.currentTimeMillis();
            return;
        }
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate can return early, before the receiver exists, so every release here is
        // null-guarded.
        if (mediaReceiver != null) unregisterReceiver(mediaReceiver);
        if (copiedFiles != null) copiedFiles.clear();
        if (selectedPaths != null) selectedPaths.clear();
        dismissProgressDialog();
        if (thumbNail != null) thumbNail.releaseAll();
        cleanUpTasks();
        if (scrollStack != null) scrollStack.clear();
    }

    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI as their data, and a filter with no data scheme
            // matches only intents without data, so without this scheme none of these events would
            // arrive.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);
            // Events arriving while the activity is finishing are ignored.
            if (isFinishing()) return; // check finishing
            reloadAfterMediaEvent();
        }
    }

}
