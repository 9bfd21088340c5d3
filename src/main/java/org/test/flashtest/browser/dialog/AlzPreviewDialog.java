/*
 * Shows a full-screen dialog that lists the entries of one archive file and extracts the entries
 * the user picks. The listing comes from UnEgg.getFileInfoListTask. ListLoadTask reads it once
 * into allItems, adding folder entries for parent paths, and then filters that cached list into a
 * BrowseAdapter for each folder opened from the list or the path bar. Text typed in the toolbar
 * SearchView is debounced by 500 ms and run by SearchTask, which matches file names in allItems
 * and fills the SearchAdapter. Whichever adapter is current feeds the OK button and the selection
 * action mode. ExtractTask hands the chosen entries' listing indices to ArchiveExtractor, shows
 * progress from UnEgg callbacks and holds a wake lock while it runs; it may open the first
 * extracted file when it finishes.
 */
package org.test.flashtest.browser.dialog;

import comic.ComicEntry;
import settings.AppSettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import app.notes.DelimitedSplitter;
import prefs.AppPrefs;
import app.archive.ArchiveExtractor;
import app.archive.ExtractCallback;
import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

import decorder.scapDec.UnEgg;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ArchiveFileUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

/**
 * Acts as its own click listener for the buttons and checkbox wired in onCreate, and as its own
 * cancel listener, so onClick and onCancel dispatch on which view or event arrived.
 */
public class AlzPreviewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private static final String TAG = "ZipPreViewDialog";

    /**
     * Preference key for the folder chosen in the folder picker; onCreate reads it back and falls
     * back to a Temp folder under external storage when the stored path is missing or unusable.
     */
    private final String workDirPrefKey = "Pref_ZipPreview_WorkDir";

    public final String wakeLockTag = "zipper:AlzPreviewDialog";

    /** the context this dialog is executing in */
    private Context context;

    private Button okButton;

    private Button cancelButton;

    private ImageButton selectAllButton;

    private ImageButton unselectButton;

    private ImageView filterIconView, filterDeleteView;

    private TextView unzipFolderText;

    private TextView useCurrentFolderText;

    private CheckBox useCurrentFolderCheck;

    /**
     * Captured from useCurrentFolderText before any accent color is applied. Whichever of the two
     * destination labels is inactive is reset to these colors.
     */
    private ColorStateList defaultTextColors;

    private Button unzipFolderButton;

    private ViewGroup unzipFolderLayout;

    private ViewGroup bottomOptLayout;

    private View pathInfoView;

    private TextView charsetText;

    private Spinner charsetSpinner;

    private EditText filterEditText;

    /** extraction progress views */
    private ViewGroup progressLayout;
    /**
     * Child 0 holds the browse list and child 1 the search results. setSearchMode checks
     * getDisplayedChild so that a repeated request does no switching work.
     */
    private ViewSwitcher viewSwitcher;
    private ViewGroup progressContainer;
    private ViewGroup progressBackView;
    /**
     * Text and bar 1 show progress within the current file; text and bar 2 show how many of the
     * selected entries have started.
     */
    private TextView progressInfoText1, progressInfoText2;
    private ProgressBar progressBar1, progressBar2;

    /** internal adapter for browse mode list view */
    private BrowseAdapter browseAdapter;

    /** internal adapter for search mode list view */
    private SearchAdapter searchAdapter;

    /** adapter currently in use */
    private FileListAdapter currentAdapter;

    /** list view for folder browsing */
    private ListView browseListView;

    /** list view for search results */
    private ListView searchListView;

    /** empty text for list view */
    private TextView emptyView;

    /**
     * workFolder is the user-chosen destination kept in preferences. extractFolder is a uniquely
     * named folder next to the archive, built in onCreate, and is used instead when
     * useCurrentFolderCheck is ticked.
     */
    private File workFolder, extractFolder;
    private File archiveFile;
    private String dialogTitle;

    private FileThumbNail thumbNail;

    /**
     * Created lazily by acquireWakeLock and set to non-reference-counted, so a single release
     * frees it no matter how many acquire calls came before.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Set in onStop. The delayed search runnable and SearchTask check it so that no search starts
     * or publishes after the dialog has stopped.
     */
    private boolean destroyed = false;

    /**
     * Non-null while selection mode is active. While it is set, list clicks toggle checks instead
     * of opening folders or files, and back presses close it first.
     */
    protected ActionMode actionMode;

    /**
     * Part of the press-back-twice-to-close rule. The first unconsumed back press sets it and
     * shows a toast. List clicks, browseFolder and any non-back key release clear it.
     */
    private boolean backPressed;

    /**
     * Set after a successful extraction into extractFolder; onStop then posts one
     * RefreshFileBrowser event and clears it.
     */
    private boolean extractedNeedsRefresh = false;

    private Toolbar toolbar;

    protected SearchView searchView;
    protected MenuItem searchMenuItem;
    /**
     * Last query applied from the SearchView. Change and submit callbacks carrying the same text
     * are ignored because of it.
     */
    private String searchText = "";

    private View filterInputLayout;

    private MediaEventReceiver mediaReceiver;
    private ExtractTask extractTask;

    private View decorView;
    private boolean keyboardVisible;
    private int statusBarHeight;
    /**
     * Chooses FULL_WAKE_LOCK over PARTIAL_WAKE_LOCK the first time acquireWakeLock builds the
     * lock.
     */
    private boolean useFullWakeLock = true;
    /**
     * Soft input mode the window had before onCreate changed it; onStop restores it.
     */
    private int originalSoftInputMode = 0;
    private boolean lightTheme = false;

    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;

    /**
     * Password given at the prompt. An empty value means none is known, so locked entries trigger
     * the prompt. A failed extraction resets it to empty.
     */
    private String archivePassword = "";

    /**
     * Flat list of every archive entry, plus the folder entries synthesized for parent paths.
     * Every folder view and every search reuses it; onStop clears it.
     */
    private ArrayList allItems;

    private int bufferSize = 1024 * 10;
    private ResultCallback2 resultCallback;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;
    /**
     * Query captured by startSearch. searchRunnable passes it to SearchTask and SearchAdapter uses
     * it to highlight matches.
     */
    private String searchQuery = "";
    /**
     * True from startSearch until cancelSearch runs.
     */
    private AtomicBoolean searchPending = new AtomicBoolean(false);

    // listener for changing software keyboard
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Only plain fields and the keyboard listener are set up here. Views and adapters exist only
     * after onCreate, which show() triggers.
     */
    public AlzPreviewDialog(Context context) {
        super(context);
        this.context = context;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.allItems = new ArrayList<ComicEntry>();

        // define a global layout listener to detect shown keyboard
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    if (decorView != null) {
                        Rect r = new Rect();
                        decorView.getWindowVisibleDisplayFrame(r);
                        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                        int totalHeight = dm.heightPixels;
                        // The keyboard height is the screen height minus the visible frame height,
                        // corrected by the status bar. Example: a 2000 px screen with a frame from
                        // top 80 to bottom 1100 and an 80 px status bar gives 2000 - (1100 - 0) =
                        // 900, which is above 2000 / 4 = 500, so the keyboard counts as shown.
                        int keyboardHeight = totalHeight - (r.bottom - (r.top - statusBarHeight));
                        boolean keypadShowing = (keyboardHeight > totalHeight / 4);

                        // Visibility changes only when the state flips, so the many layout passes
                        // that follow each other do not keep resetting the bottom options.
                        if (keyboardVisible != keypadShowing) {
                            if (keypadShowing) {
                                bottomOptLayout.setVisibility(View.GONE);
                            } else {
                                bottomOptLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        keyboardVisible = keypadShowing;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        };
    }

    /**
     * Removes any earlier registration before adding, so calling this again does not leave two
     * listeners on the view tree observer.
     */
    private void attachKeyboardListener() {
        // hides the bottom options while the soft keyboard is shown
        try {
            statusBarHeight = ScreenUtil.getStatusBarHeight(context);
            removeLayoutListener();
            decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Creates the root browse adapter and the search adapter and attaches the click and long-click
     * handlers. browseFolder later replaces the browse adapter for each folder.
     */
    private void setupListViews() {
        browseAdapter = new BrowseAdapter("");
        currentAdapter = browseAdapter;

        browseListView.setAdapter(browseAdapter);
        browseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row click cancels a pending second back press.
                backPressed = false;
                if (browseAdapter.getCount() > 0) {
                    final ComicEntry entry = (ComicEntry) browseAdapter.getItem(position);
                    if (entry != null) {
                        // selectIfInMode returns true whenever selection mode is active, even for
                        // folders. In that mode a folder click therefore does nothing instead of
                        // navigating.
                        if (!browseAdapter.selectIfInMode(entry)) {
                            if (entry.folder) {
                                // The synthetic ".." row built by ListLoadTask carries the parent
                                // path; any other folder row opens by its entry name.
                                if ("..".equals(entry.name)) {
                                    browseFolder(entry.getParentPath());
                                } else {
                                    browseFolder(entry.name);
                                }
                            } else {
                                String targetPath;
                                // The confirmation names the same destination that
                                // ExtractTask.onPreExecute and extractInBackground pick from the
                                // checkbox.
                                if (useCurrentFolderCheck.isChecked())
                                    targetPath = extractFolder.getAbsolutePath();
                                else
                                    targetPath = workFolder.getAbsolutePath();

                                String msg = context.getString(R.string.extract_and_run) + "\n";
                                msg += "(" + String.format(context.getString(R.string.unzipped_folder_is), targetPath) + ")";

                                DialogHelper2.showYesNoDialog(context,
                                        context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                                    @Override
                                    public void run(Boolean result) {
                                        if (result != null && result.booleanValue()) {
                                            // A new single-file extraction first cancels any
                                            // extraction still running, so only one ExtractTask
                                            // owns the progress panel and the wake lock.
                                            if (extractTask != null) {
                                                extractTask.cancelTask();
                                                extractTask = null;
                                            }
                                            // A locked entry with no known password goes through
                                            // the prompt, which starts the task itself once a
                                            // password is entered.
                                            if (entry.locked && TextUtils.isEmpty(archivePassword)) {
                                                ArrayList items = new ArrayList();
                                                items.add(entry);
                                                promptPasswordAndExtract(items, true);
                                                return;
                                            }
                                            ArrayList items = new ArrayList();
                                            items.add(entry);
                                            // Passing true makes ExtractTask record the first
                                            // selected entry's output file and open it after a
                                            // successful run.
                                            extractTask = new ExtractTask(true);
                                            extractTask.setItems(items);
                                            extractTask.startTask(new Void[]{null});
                                        }
                                    }
                                });

                            }
                        }
                    }
                }
            }
        });
        // Returning true consumes the long press so no click follows. toggleSelection checks files
        // and starts selection mode; folders are ignored.
        browseListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (browseAdapter != null) {
                    ComicEntry entry = (ComicEntry) browseAdapter.getItem(position);
                    if (entry != null) {
                        browseAdapter.toggleSelection(entry);
                    }
                }
                return true;
            }
        });

        searchAdapter = new SearchAdapter();
        searchListView.setAdapter(searchAdapter);
        // Mirrors the browse click handling without the folder branch, since SearchTask only adds
        // file entries to this adapter.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressed = false;
                if (searchAdapter.getCount() > 0) {
                    final ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        if (!searchAdapter.selectIfInMode(entry)) {
                            String targetPath;
                            if (useCurrentFolderCheck.isChecked())
                                targetPath = extractFolder.getAbsolutePath();
                            else
                                targetPath = workFolder.getAbsolutePath();

                            String msg = context.getString(R.string.extract_and_run) + "\n";
                            msg += "(" + String.format(context.getString(R.string.unzipped_folder_is), targetPath) + ")";

                            DialogHelper2.showYesNoDialog(context,
                                    context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                    if (result != null && result.booleanValue()) {
                                        if (extractTask != null) {
                                            extractTask.cancelTask();
                                            extractTask = null;
                                        }
                                        if (entry.locked && TextUtils.isEmpty(archivePassword)) {
                                            ArrayList items = new ArrayList();
                                            items.add(entry);
                                            promptPasswordAndExtract(items, true);
                                            return;
                                        }
                                        ArrayList items = new ArrayList();
                                        items.add(entry);
                                        extractTask = new ExtractTask(true);
                                        extractTask.setItems(items);
                                        extractTask.startTask(new Void[]{null});
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        searchAdapter.toggleSelection(entry);
                    }
                }
                return true;
            }
        });
    }

    private void setupToolbar() {
        if (lightTheme) {
            toolbar.setBackgroundColor(0xffebebeb);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // The unzip menu item reuses the OK button's path, so the same empty-list and
                // no-selection checks apply.
                if (id == R.id.menu_unzip) {
                    okButton.performClick();
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);
        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Change and submit both land here. An empty query leaves search mode, and the
            // startSearch("") that follows runs a SearchTask that clears the result list. Any
            // other text enters search mode and schedules a debounced search.
            private void applyQuery(final String text) {
                String newText = text.toString();
                // deal with duplicated search case
                if (newText.equals(searchText))
                    return;
                searchText = newText;

                // Closes selection mode before the lists may switch, so checks made in the old
                // list do not carry over.
                finishActionMode();

                if (TextUtils.isEmpty(newText)) {
                    setSearchMode(false);
                } else {
                    setSearchMode(true);
                }
                startSearch(newText);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        LogUtil.i(TAG, "onMenuItemActionCollapse " + item.getItemId());
                        // Collapsing the search action view returns to the browse list and cancels
                        // any pending search.
                        setSearchMode(false);
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        LogUtil.i(TAG, "onMenuItemActionExpand " + item.getItemId());
                        return true; // Return true to expand action view
                    }
                });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setSearchMode(false);
                return true;
            }
        });

    }

    /**
     * Synchronized like the other search-state methods, because setSearchMode calls it while
     * holding the dialog monitor.
     */
    private synchronized boolean isSearchExpanded() {
        return (searchView != null && !searchView.isIconified());
    }

    /**
     * Rebuilds the breadcrumb bar for an archive path. Each crumb is a File holding the path
     * accumulated up to that segment. An empty segment before any crumb becomes the root "/"
     * crumb.
     */
    private void updatePathBar(String path) {
        pathContainer.removeAllViews();
        ArrayList<File> pathList = new ArrayList<File>();
        if (path.length() > 0) {
            DelimitedSplitter ds;
            StringBuilder sb = new StringBuilder();
            ds = new DelimitedSplitter(path, "/");
            while (ds.hasMoreTokens()) {
                String _token = ds.nextToken();
                if (StringUtils.isNotNull(_token)) {
                    if (sb.length() > 0) {
                        pathList.add(new File(sb + "/" + _token));
                    } else {
                        pathList.add(new File(_token));
                    }
                } else {
                    if (pathList.size() == 0) {
                        pathList.add(new File("/"));
                    }
                }
                sb.append("/" + _token);
            }
        }

        // An empty path, or one with no usable segments, still shows a single root crumb.
        if (pathList.size() == 0) {
            pathList.add(new File("/"));
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int ix = 0; ix < pathList.size(); ix++) {
            File aPathItem = pathList.get(ix);
            View pathItemView;
            pathItemView = inflater.inflate(
                    R.layout.file_browser_include_address_item, null);
            ImageView rightIconView = (ImageView) pathItemView
                    .findViewById(R.id.rightArrowIv);
            ImageView leftIconView = (ImageView) pathItemView
                    .findViewById(R.id.iconIv);
            TextView nameView = (TextView) pathItemView.findViewById(R.id.nameTv);

            // The root File("/") has an empty getName(), so its crumb shows the path "/" instead.
            String _path = aPathItem.getName();
            if (TextUtils.isEmpty(_path)) {
                _path = aPathItem.getPath();
            }
            nameView.setText(_path);
            leftIconView.setVisibility(View.GONE);
            // The first crumb has no arrow in front of it; every later crumb keeps the arrow
            // separating it from the one before.
            if (ix == 0) {
                rightIconView.setVisibility(View.GONE);
            }
            pathItemView.setTag(aPathItem);
            pathItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((v.getTag() != null) && (v.getTag() instanceof File)) {
                        File pathItemFile = (File) v.getTag();
                        String _tagPath = pathItemFile.getPath();
                        // Converts the crumb back to the archive-relative form that ListLoadTask
                        // expects. "/a/b" becomes "a/b/", and the root "/" becomes "", which lists
                        // the top level.
                        if (_tagPath.startsWith("/")) {
                            _tagPath = _tagPath.substring(1);
                        }
                        if ((_tagPath.length() > 0) && (!_tagPath.endsWith("/"))) {
                            _tagPath = _tagPath + "/";
                        }

                        browseFolder(_tagPath);
                    }
                }
            });
            // The last crumb is the folder being shown and gets the highlight color.
            if (ix == (pathList.size() - 1)) {
                nameView.setTextColor(0xff3c9b6f);
            }

            UIControlUtil.viewBackGroundSelector(pathItemView, getContext());
            pathContainer.addView(pathItemView);
        }

        // Posted so the scroll runs after the new crumbs are laid out, which keeps the deepest
        // crumb in view.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Returns whether a selection mode was active. onKeyDown uses that result to decide whether
     * the back press was consumed.
     */
    private boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (currentAdapter != null) {
                currentAdapter.clearSelection();
            }
            return true;
        }
        return false;
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing. The appended separator
     * stops "/out" from matching "/outer/x". Any IOException counts as outside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }

    private void removeLayoutListener() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * An empty answer resets the password and shows a toast without extracting. Otherwise the
     * password is stored and a new ExtractTask runs on the given items.
     */
    private void promptPasswordAndExtract(final ArrayList items, final boolean openAfter) {
        String msg = context.getString(R.string.msg_inputpassword) + "\n";
        msg += context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper2.showPasswordPromptDialog(context,
                context.getString(R.string.title_inputpassword), msg,
                "", "", true, new ResultCallback2<String>() {
                    @Override
                    public void run(String result) {
                        try {
                            if (TextUtils.isEmpty(result)) {
                                archivePassword = "";
                                ToastUtil.show(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                                return;
                            } else {
                                archivePassword = result;
                            }
                            extractTask = new ExtractTask(openAfter);
                            extractTask.setItems(items);
                            extractTask.startTask(new Void[]{null});
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
    }

    /**
     * Runs on the UI thread after the 500 ms delay. It takes the dialog monitor, like startSearch
     * and cancelSearch, so it cannot interleave with a cancel. It does nothing once onStop has set
     * destroyed.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (AlzPreviewDialog.this) {
                if (!destroyed) {
                    searchTask = new SearchTask();
                    searchTask.startTask(new String[]{searchQuery});
                }
            }
        }
    };
    private SearchTask searchTask;

    /**
     * Debounces typing: each call removes the runnable not yet run and stops any running
     * SearchTask. Only a query left unchanged for 500 ms reaches a SearchTask.
     */
    private synchronized void startSearch(String search) {
        cancelSearch(true);
        this.searchQuery = search;
        filterEditText.postDelayed(searchRunnable, 500);
        searchPending.set(true);
    }

    private synchronized void setSearchMode(boolean set) {
        if (set) {
            // Entering search mode clears checks in the browse list and makes the search adapter
            // the one the OK button and selection mode act on.
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchListView.setVisibility(View.VISIBLE);
                browseListView.setVisibility(View.GONE);
                if (currentAdapter != null) {
                    currentAdapter.clearSelection();
                }
                currentAdapter = searchAdapter;
            }
        } else {
            if (viewSwitcher.getDisplayedChild() != 0) {
                if (isSearchExpanded()) {
                    searchView.onActionViewCollapsed();
                }
                viewSwitcher.setDisplayedChild(0);
                searchListView.setVisibility(View.GONE);
                browseListView.setVisibility(View.VISIBLE);

                // Clearing searchText means typing the same query again is not dropped as a
                // duplicate by applyQuery.
                searchText = "";
                // Passing true leaves the search list untouched while the view returns to
                // browsing.
                cancelSearch(true);
                if (currentAdapter != null) {
                    currentAdapter.clearSelection();
                }
                currentAdapter = browseAdapter;
            }
        }
    }

    /**
     * skipListUpdate is handed to SearchTask.stopSearch, which then keeps the task from replacing
     * the search results when it finishes.
     */
    private synchronized void cancelSearch(boolean skipListUpdate) {
        filterEditText.removeCallbacks(searchRunnable);
        if (searchTask != null) {
            searchTask.stopSearch(skipListUpdate);
            searchTask = null;
        }
        searchPending.set(false);
    }

    /**
     * The fields are set before dialog.show() because show() runs onCreate, which reads
     * archiveFile and dialogTitle. resultCallback gets null on cancel or media removal and false
     * from the cancel button.
     */
    public static AlzPreviewDialog show(Context context, String title, File archiveFile, ResultCallback2 resultCallback) {
        AlzPreviewDialog dialog = new AlzPreviewDialog(context);
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.resultCallback = resultCallback;
        dialog.archiveFile = archiveFile;
        dialog.dialogTitle = title;
        dialog.show();
        return dialog;
    }

    private void acquireWakeLock() {
        // The lock is built once and reused by later tasks. It is acquired without a timeout and
        // lasts until releaseWakeLock runs from onExtractDone or onCancelled.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (useFullWakeLock)
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:AlzPreviewDialog");
            else
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:AlzPreviewDialog");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Shows the checked count against all rows in the current adapter, folders and ".." included.
     * Example: 3 checked files in a 12-row list gives "3/12".
     */
    private void updateActionModeTitle(int selected) {
        if (actionMode != null) {
            if (currentAdapter != null) {
                actionMode.setTitle(selected + "/" + currentAdapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * onCreateActionMode stores the mode. When the mode is destroyed, onDestroyActionMode clears
     * the field and the checks of the adapter passed in. The title is refreshed even when a mode
     * already exists.
     */
    protected void enterSelectionMode(final FileListAdapter adapter) {
        if (actionMode == null) {
            toolbar.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                }
            });
        }
        if (adapter != null)
            updateActionModeTitle(adapter.getSelectedCount());
    }

    /**
     * Shows the contents of the given folder inside the archive.
     *
     * @param zpath the folder path inside the archive
     */
    public void browseFolder(String zpath) {
        // Marking the old adapter aborted makes a ListLoadTask still filling it stop early and
        // skip publishing.
        backPressed = false;
        if (browseAdapter != null)
            browseAdapter.reset(true);

        // Selection buttons stay disabled until ListLoadTask.onPostExecute turns them back on.
        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);

        try {
            // The path bar always gets a leading slash, while the adapter keeps the
            // archive-relative form without one.
            if (!zpath.startsWith("/"))
                updatePathBar("/" + zpath);
            else
                updatePathBar(zpath);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // Each folder gets a fresh adapter, so results from a stale load can never end up in the
        // list now shown.
        browseAdapter = new BrowseAdapter(zpath);
        currentAdapter = browseAdapter;
        browseListView.setAdapter(browseAdapter);

        new ListLoadTask(browseListView, browseAdapter).startTask(new Void[]{null});
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel by back or outside touch clears both lists and reports null. The cancel button
        // instead reports false and dismisses, which does not reach this listener.
        if (browseAdapter != null) {
            browseAdapter.reset(true);
        }

        if (searchAdapter != null) {
            searchAdapter.reset(true);
        }

        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // Does nothing when the current list, browse or search, is empty.
            if (currentAdapter == null || currentAdapter.getCount() == 0) {
                return;
            }

            // getSelectedCount counts only checked files, so a list holding only folders never
            // gets past the no-selection notice.
            boolean existChecked = (currentAdapter.getSelectedCount() > 0);
            if (!existChecked) {
                DialogHelper2.showResourceMessageDialog(context, R.string.notice, R.string.no_selected_file, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                    }
                });
            } else {
                String targetPath;
                if (useCurrentFolderCheck.isChecked())
                    targetPath = extractFolder.getAbsolutePath();
                else
                    targetPath = workFolder.getAbsolutePath();

                String msg = context.getString(R.string.want_to_extract_checked_file) + "\n";
                msg += "(" + String.format(context.getString(R.string.unzipped_folder_is), targetPath) + ")";

                DialogHelper2.showYesNoDialog(context,
                        context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result != null && result.booleanValue()) {
                            if (extractTask != null) {
                                extractTask.cancelTask();
                                extractTask = null;
                            }
                            // extract checked files
                            final ArrayList items = new ArrayList();
                            // One locked entry among the checked ones is enough to ask for a
                            // password for the whole batch.
                            boolean isEncrypted = false;
                            // Walks the current adapter's rows, so extraction takes the checked
                            // files of whichever list is shown.
                            for (int ix = 0; ix < currentAdapter.getCount(); ix++) {
                                ComicEntry entry = (ComicEntry) currentAdapter.getItem(ix);
                                if (entry.checked) {
                                    items.add(entry);
                                    if ((!isEncrypted) && (entry.locked)) {
                                        isEncrypted = true;
                                    }
                                }
                            }
                            if (items.size() > 0) {
                                if (isEncrypted && TextUtils.isEmpty(archivePassword)) {
                                    String msg = context.getString(R.string.msg_inputpassword) + "\n";
                                    msg += context.getString(R.string.msg_archive_file_is_protected_password);
                                    DialogHelper2.showPasswordPromptDialog(context,
                                            context.getString(R.string.title_inputpassword), msg,
                                            "", "", true, new ResultCallback2<String>() {
                                                @Override
                                                public void run(String result) {
                                                    try {
                                                        if (TextUtils.isEmpty(result)) {
                                                            archivePassword = "";
                                                            ToastUtil.show(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                                                            return;
                                                        } else {
                                                            archivePassword = result;
                                                        }
                                                        // Passing false skips opening a file afterwards; on
                                                        // success, onExtractDone clears the checks and ends
                                                        // selection mode instead.
                                                        extractTask = new ExtractTask(false);
                                                        extractTask.setItems(items);
                                                        extractTask.startTask(new Void[]{null});
                                                    } catch (Exception e) {
                                                        LogUtil.e(e);
                                                    }
                                                }
                                            });
                                } else {
                                    extractTask = new ExtractTask(false);
                                    extractTask.setItems(items);
                                    extractTask.startTask(new Void[]{null});
                                }
                            }
                        }
                    }
                });
            }
        } else if (cancelButton == v) {
            resultCallback.run(false);
            dismiss();
        } else if (selectAllButton == v) {
            if (currentAdapter != null) {
                currentAdapter.selectAll();
                // selectAll does not start selection mode itself, so it is entered here to show
                // the "n/total" title.
                enterSelectionMode(currentAdapter);
            }
        } else if (unselectButton == v) {
            if (currentAdapter != null) {
                currentAdapter.clearSelection();
                finishActionMode();
            }
        } else if (unzipFolderButton == v) {
            String currentPath = this.workFolder.getAbsolutePath();
            // Opens the folder browser at the current work folder. The chosen folder must exist,
            // be a directory and be writable before it becomes workFolder and is saved under
            // workDirPrefKey.
            CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), currentPath, 4, "", new File("/"), false,
                    new ResultCallback2<String[]>() {
                        @Override
                        public void run(String[] result) {
                            if (result != null && result.length >= 1) {
                                File folder = new File(result[0]);
                                if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
                                    ToastUtil.show(AlzPreviewDialog.this.context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                                } else {
                                    unzipFolderText.setText(result[0]);
                                    workFolder = folder;

                                    AppPrefs.setStringPref(context, workDirPrefKey, result[0]);
                                }
                            }
                        }
                    }
            );
        } else if (v == pathInfoView) {
            // the path bar has no action of its own
        } else if (filterDeleteView == v) {
            filterEditText.setText("");
        } else if (v == useCurrentFolderCheck) {
            // The setting is kept in the AppSettings singleton and read back in onCreate. The
            // accent color marks which destination label is active.
            AppSettings.getInstance().useCurrentFolder = useCurrentFolderCheck.isChecked();
            if (AppSettings.getInstance().useCurrentFolder) {
                useCurrentFolderText.setTextColor(ColorUtil.getAccentColor(context, 0xff80bf00));
                unzipFolderText.setTextColor(defaultTextColors);
            } else {
                unzipFolderText.setTextColor(ColorUtil.getAccentColor(context, 0xff80bf00));
                useCurrentFolderText.setTextColor(defaultTextColors);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lightTheme = ThemeUtil.isUsingLightTheme(context);

        setContentView(R.layout.zipfile_browser_horz_address_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        try {
            // The original mode is saved so onStop can restore it. SOFT_INPUT_STATE_UNCHANGED
            // leaves the keyboard as it was when the window opens.
            originalSoftInputMode = getWindow().getAttributes().softInputMode;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.thumbNail = FileThumbNail.create(context);

        toolbar = findViewById(R.id.toolBar);
        browseListView = findViewById(R.id.listview);
        emptyView = findViewById(R.id.emptyView);
        browseListView.setEmptyView(emptyView);
        viewSwitcher = findViewById(R.id.viewSwitcher);
        searchListView = findViewById(R.id.searchListview);

        pathScrollView = findViewById(R.id.pathHorzSv);
        pathContainer = findViewById(R.id.pathContainerLayout);
        pathInfoView = findViewById(R.id.pathInfoLayout);
        filterIconView = findViewById(R.id.filterIconIv);
        unzipFolderText = findViewById(R.id.unzipFolderTv);
        unzipFolderButton = findViewById(R.id.unzipFolderBtn);
        unzipFolderLayout = findViewById(R.id.unzipFolderLayout);
        useCurrentFolderText = findViewById(R.id.useCurrentFolderTv);
        useCurrentFolderCheck = findViewById(R.id.useCurrentFolderChk);
        useCurrentFolderCheck.setOnClickListener(this);
        defaultTextColors = useCurrentFolderText.getTextColors();
        bottomOptLayout = findViewById(R.id.bottomOptLayout);

        progressLayout = findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        progressContainer = findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);
        progressBackView = findViewById(R.id.progressBackView);

        progressInfoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        progressInfoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
        unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);

        charsetText = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);

        filterInputLayout = (View) findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(View.GONE);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        filterDeleteView = (ImageView) findViewById(R.id.filterDelIv);

        try {
            TypedValue value = new TypedValue();
            // Gives the progress overlay the theme's window background color when the attribute
            // resolves to a color value.
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)) {
                int backgroundColor = value.data;
                progressBackView.setBackgroundColor(backgroundColor);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        charsetText.setVisibility(View.GONE);
        charsetSpinner.setVisibility(View.GONE);

        // Falls back to Temp under external storage when no folder is stored or the stored one is
        // no longer a writable directory. ExtractTask creates the fallback if it is missing.
        String currentDirPath = AppPrefs.getStringPref(context, workDirPrefKey);
        if (currentDirPath == null || currentDirPath.length() == 0) {
            currentDirPath = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File checkDir = new File(currentDirPath);
            if (!checkDir.exists() || !checkDir.isDirectory() || !checkDir.canWrite()) {
                currentDirPath = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }

        workFolder = new File(currentDirPath);
        unzipFolderText.setText(workFolder.getAbsolutePath());

        setupListViews();
        if (lightTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
        }
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        unzipFolderButton.setOnClickListener(this);
        pathInfoView.setOnClickListener(this);
        toolbar.setTitle(dialogTitle);
        setupToolbar();

        // The folder next to the archive is named from the archive file name without its
        // extension, as split by ArchiveFileUtil. FileUtil.getUniqueFolderName then makes that
        // name unique within the parent folder.
        this.extractFolder = this.archiveFile.getParentFile();
        String unzipFolderName = FileUtil.getUniqueFolderName(ArchiveFileUtil.splitArchiveFileNameExceptExt(this.archiveFile.getName()), this.extractFolder);
        this.extractFolder = new File(extractFolder, unzipFolderName);

        useCurrentFolderCheck.setChecked(AppSettings.getInstance().useCurrentFolder);
        if (AppSettings.getInstance().useCurrentFolder) {
            useCurrentFolderText.setTextColor(ColorUtil.getAccentColor(context, 0xff80bf00));
            unzipFolderText.setTextColor(defaultTextColors);
        } else {
            unzipFolderText.setTextColor(ColorUtil.getAccentColor(context, 0xff80bf00));
            useCurrentFolderText.setTextColor(defaultTextColors);
        }
        useCurrentFolderText.setText(this.extractFolder.getAbsolutePath());
        // to enable marquee of text view by calling setSelected
        useCurrentFolderText.setSelected(true);

        mediaReceiver = new MediaEventReceiver();
        // From Android 13 on, registerReceiver needs an explicit export flag. Exported lets the
        // system media broadcasts reach the receiver. onStop unregisters it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createMediaFilter(), Context.RECEIVER_EXPORTED);
        }

        attachKeyboardListener();

        setOnCancelListener(this);

        // Lists the archive root, which also starts the one-time load of allItems.
        browseFolder("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled in order: stop a running extraction, collapse search, end
        // selection mode, go to the parent folder, and finally ask for a second press before
        // closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.cancelTask();
                extractTask = null;
                return true;
            }
            if (isSearchExpanded()) {
                searchView.onActionViewCollapsed();
                return true;
            } else if (finishActionMode()) {
                return true;
            } else if (browseAdapter.getCount() > 0) {
                // to deal with parent folder also
                final ComicEntry entry = (ComicEntry) browseAdapter.getItem(0);
                // Only subfolder listings start with the ".." row, so at the root the back key
                // falls through to the double-press check.
                if (entry != null && "..".equals(entry.name)) {
                    browseFolder(entry.getParentPath());
                    return true;
                }
            }

            if (!backPressed) {
                backPressed = true;
                ToastUtil.show(this.context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any other key resets the double-back rule, so the two back presses must come one after
        // the other.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // destroyed is set before cancelling, so a search runnable or SearchTask already queued
        // sees it and does nothing.
        destroyed = true;
        cancelSearch(true);
        if (extractTask != null) {
            extractTask.cancelTask();
            extractTask = null;
        }
        if (browseAdapter != null) {
            browseAdapter.reset(true);
        }
        if (searchAdapter != null) {
            searchAdapter.reset(true);
        }
        allItems.clear();
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        try {
            getWindow().setSoftInputMode(originalSoftInputMode);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        removeLayoutListener();

        // One refresh event per stop, and only after a successful extraction into the folder next
        // to the archive.
        if (extractedNeedsRefresh) {
            extractedNeedsRefresh = false;
            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.RefreshFileBrowser));
        }
    }

    /**
     * Opens an extracted file with the viewer that matches its media type.
     */
    public void openFile(File file) {
        // The extension is taken after the last dot in the lowercased name. A name with no dot or
        // a trailing dot gets media type 0 and ends at startRelativeViewer.
        String fileName = file.getName().toLowerCase();
        int pos = fileName.lastIndexOf('.');
        String ext;
        if (pos >= 0 && pos < fileName.length() - 1) {
            ext = fileName.substring(pos + 1);
        } else {
            ext = "";
        }
        int mediaType;
        if (ext.length() > 0) {
            mediaType = FileUtil.getMediaTypeFromExtension(ext, fileName);
        } else {
            mediaType = 0;
        }
        // Type 32 is checked before grouping because 32 & 0xf0 is 32, the same group as types 33,
        // 35 and 36, which are routed separately below.
        if (mediaType == 32) {
            Util.startSwfViewer(context, file, true);
            return;
        }
        // The group is the high nibble of the type. Example: 98 & 0xf0 = 96, so a type of 98 goes
        // to the external text viewer, while 96 and 97 themselves skip this block and reach
        // startTxtViewer.
        int mediaGroup = mediaType & 0xf0;
        if (mediaGroup == 16) {
            Util.startImgViewer(context, file, true);
            return;
        }
        if (mediaGroup == 48) {
            Util.startAudio(context, file, true);
            return;
        }
        if (mediaGroup == 64) {
            Util.startVideo(context, file, true);
            return;
        }
        if (mediaType != 96 && mediaType != 97) {
            if (mediaGroup == 96) {
                Util.startExternalTxtViewer(context, file, mediaType, true);
                return;
            }
            if (mediaType == 33) {
                Util.startPdfViewer(context, file, true);
                return;
            }
            if (mediaType == 35) {
                Util.startApk(context, file, false);
                return;
            }
            if (mediaType == 36) {
                Util.startHtmlViewer(context, file, false);
                return;
            }
            Util.startRelativeViewer(context, file, false);
            return;
        }
        Util.startTxtViewer(context, file, true);
    }

    /**
     * Lists the direct children of one archive folder. ListLoadTask fills it and the path is fixed
     * at construction.
     */
    private class BrowseAdapter extends FileListAdapter implements View.OnClickListener {

        /**
         * Archive-relative folder path. "" is the root; other values may or may not end in a
         * separator.
         */
        private String currentDir;

        public BrowseAdapter(String dir) {
            currentDir = dir;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup row;
            ViewHolder holder;
            // Rows are recycled through the ViewHolder tag, so every branch below sets each field,
            // and visibility, it uses.
            if (convertView == null) {
                row = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) row.findViewById(R.id.file_icon);
                holder.sizeText = (TextView) row.findViewById(R.id.file_size);
                holder.nameText = (TextView) row.findViewById(R.id.file_name);
                holder.infoText = (TextView) row.findViewById(R.id.file_info);
                holder.lockIcon = (ImageView) row.findViewById(R.id.lockIv);
                holder.selectCheck = (CheckBox) row.findViewById(R.id.file_selchk);
                row.setTag(holder);
            } else {
                row = (ViewGroup) convertView;
                holder = (ViewHolder) row.getTag();
            }

            ComicEntry entry = (ComicEntry) getItem(position);
            if (entry != null) {
                holder.nameText.setText(entry.path);
                // Folders get no size and no checkbox, so they can only be opened, never checked
                // from the row.
                if (entry.folder) {
                    holder.sizeText.setVisibility(View.INVISIBLE);
                    holder.infoText.setText(entry.infoText);
                    holder.infoText.setVisibility(View.VISIBLE);
                    holder.iconView.setImageDrawable(thumbNail.mFolderDrawable);
                    holder.selectCheck.setVisibility(View.GONE);
                } else {
                    // -1 marks a type not yet computed. It is worked out from the path once and
                    // cached on the entry.
                    if (entry.mediaType == -1) {
                        entry.mediaType = getMediaType(entry.path);
                    }
                    holder.sizeText.setText(entry.sizeText);
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.infoText.setText(entry.infoText);
                    holder.infoText.setVisibility(View.VISIBLE);
                    holder.selectCheck.setVisibility(View.VISIBLE);
                    holder.selectCheck.setChecked(entry.checked);
                    // The row position is kept in the checkbox tag so the shared onClick can find
                    // the entry for whichever checkbox was tapped.
                    holder.selectCheck.setTag(Integer.valueOf(position));
                    holder.selectCheck.setOnClickListener(this);
                    thumbNail.setImageDrawable(holder.iconView, entry.mediaType);
                }
                if (entry.locked) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                }
            }
            return row;
        }

        @Override
        public void onClick(View v) {
            int mi = v.getId();
            if (mi == R.id.file_selchk) {
                // The checkbox already shows its new state, so the entry copies it. The first
                // check starts selection mode and removing the last check ends it.
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    ComicEntry entry = (ComicEntry) getItem(pos.intValue());
                    if (entry != null) {
                        entry.checked = ((CheckBox) v).isChecked();
                        final int numofSelected = browseAdapter.getSelectedCount();
                        if (numofSelected > 0) {
                            if (actionMode == null) {
                                enterSelectionMode(this);
                            }
                        } else {
                            if (actionMode != null) {
                                finishActionMode();
                            }
                        }
                        updateActionModeTitle(numofSelected);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Shows search matches, which are all files. The name is shown with the query highlighted.
     */
    private class SearchAdapter extends FileListAdapter implements View.OnClickListener {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup row;
            ViewHolder holder;
            if (convertView == null) {
                row = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = (ImageView) row.findViewById(R.id.file_icon);
                holder.sizeText = (TextView) row.findViewById(R.id.file_size);
                holder.nameText = (TextView) row.findViewById(R.id.file_name);
                holder.infoText = (TextView) row.findViewById(R.id.file_info);
                holder.lockIcon = (ImageView) row.findViewById(R.id.lockIv);
                holder.selectCheck = (CheckBox) row.findViewById(R.id.file_selchk);
                row.setTag(holder);
            } else {
                row = (ViewGroup) convertView;
                holder = (ViewHolder) row.getTag();
            }

            ComicEntry entry = (ComicEntry) getItem(position);
            if (entry != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder(entry.name);
                // Highlights the last case-insensitive match of the trimmed query. Example:
                // "photo" in "Photo_photo.jpg" matches at index 6, so characters 6 to 11 are
                // colored.
                String query = searchQuery.trim().toLowerCase();
                if (query.length() > 0) {
                    int start = entry.name.toLowerCase().lastIndexOf(query);
                    if (start >= 0) {
                        builder.setSpan(new ForegroundColorSpan(0xff009688), start,
                                start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                holder.nameText.setText(builder);
                if (entry.mediaType == -1) {
                    entry.mediaType = getMediaType(entry.path);
                }
                holder.sizeText.setText(entry.sizeText);
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.infoText.setText(entry.infoText);
                holder.infoText.setVisibility(View.VISIBLE);
                holder.selectCheck.setVisibility(View.VISIBLE);
                holder.selectCheck.setChecked(entry.checked);
                holder.selectCheck.setTag(Integer.valueOf(position));
                holder.selectCheck.setOnClickListener(this);
                thumbNail.setImageDrawable(holder.iconView, entry.mediaType);
                if (entry.locked) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                }
            }
            return row;
        }

        @Override
        public void onClick(View v) {
            int mi = v.getId();
            if (mi == R.id.file_selchk) {
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    ComicEntry entry = (ComicEntry) getItem(pos.intValue());
                    if (entry != null) {
                        entry.checked = ((CheckBox) v).isChecked();
                        if (getSelectedCount() > 0) {
                            if (actionMode == null) {
                                enterSelectionMode(this);
                            }
                        } else {
                            if (actionMode != null) {
                                finishActionMode();
                            }
                        }
                        updateActionModeTitle(getSelectedCount());
                    }
                }
            }
        }
    }

    /**
     * Fills one BrowseAdapter. On first use it loads allItems from the archive listing, then keeps
     * the entries directly inside the adapter's folder, all in the background. The UI thread
     * copies the results into the adapter afterwards.
     */
    private class ListLoadTask extends CommonTask {
        ListView listView;
        GridView gridView;
        BrowseAdapter adapter;

        public ListLoadTask(ListView listView, BrowseAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }


        protected Void doInBackground(Void... params) {
            ArrayList<ComicEntry> _dirList = new ArrayList<ComicEntry>();
            ArrayList<ComicEntry> _fileList = new ArrayList<ComicEntry>();

            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
                try {
                    String currentDir = this.adapter.currentDir;

                    // The archive listing is read once; later folder changes only filter the
                    // cached list.
                    if (allItems.size() == 0) {
                        loadFileList();
                    }

                    int _nMax = allItems.size();
                    for (int _ix = 0; _ix < _nMax; _ix++) {
                        if (adapter.aborted) {
                            break;
                        }
                        ComicEntry entry = (ComicEntry) allItems.get(_ix);
                        String path = entry.getFullPath();
                        if (currentDir.length() == 0) {
                            // At the root an entry is a direct child when it has no separator,
                            // such as "c.txt", or when its only separator is the last character,
                            // such as "a/". "a/b.txt" is skipped.
                            if ((path.indexOf(File.separator, 0) == path.length() - 1)
                                    || (path.lastIndexOf(File.separator) == -1)) {
                                if (!currentDir.equals(path)) {
                                    // 1. folder
                                    if (entry.isFolder()) {
                                        entry.setDisplayBase(currentDir);
                                        _dirList.add(entry);
                                    } else {
                                        // 2. file
                                        entry.setDisplayBase(currentDir);
                                        _fileList.add(entry);
                                    }
                                }
                            }
                        } else {
                            // For a subfolder, with currentDir "a/" and nSlashPos 2: "a/b.txt" has
                            // its last separator at 1 and is kept, "a/c/" has its next separator
                            // at 3 = length - 1 and is kept, and "a/c/d.txt" is skipped. "a/"
                            // itself is excluded by the equality check.
                            if (!currentDir.endsWith(File.separator)) {
                                currentDir += File.separator;
                            }
                            int nSlashPos = currentDir.length();
                            if (path.startsWith(currentDir)) {
                                if ((path.indexOf(File.separator, nSlashPos) == path
                                        .length() - 1)
                                        || (path.lastIndexOf(File.separator) == nSlashPos - 1)) {
                                    if (!currentDir.equals(path)) {
                                        // 1. folder
                                        if (entry.isFolder()) {
                                            entry.setDisplayBase(currentDir);
                                            _dirList.add(entry);

                                        } else {
                                            // 2. file
                                            entry.setDisplayBase(currentDir);
                                            _fileList.add(entry);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Folders are listed first, then files, each group in listing order.
                    for (int _kx = 0; _kx < _dirList.size(); ++_kx) {
                        adapter.pendingItems.add(_dirList.get(_kx));
                    }

                    for (int _kx = 0; _kx < _fileList.size(); ++_kx) {
                        adapter.pendingItems.add(_fileList.get(_kx));
                    }

                    // Subfolders get a ".." row at the top with the parent path. Example: "a/c/"
                    // gives parent "a", and "a/" gives "" for the root.
                    if (currentDir.length() > 0) {
                        String parentDir = parentPath(currentDir);
                        final ComicEntry entry = new ComicEntry(true, "..", parentDir);
                        adapter.pendingItems.add(0, entry);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    return null;
                }
                // An abort during the loop means the user moved to another folder. The task is
                // cancelled so onPostExecute does not publish.
                if (adapter.aborted) {
                    cancel(true);
                    return null;
                }
            } catch (Exception e) {
                adapter.aborted = true;
                LogUtil.e(e);
                return null;
            }

            return null;
        }

        /**
         * pendingItems moves into items only here, on the UI thread, and only when the adapter was
         * neither aborted nor cancelled.
         */
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            selectAllButton.setClickable(true);
            unselectButton.setClickable(true);

            if (!adapter.aborted && !isCancelled()) {
                adapter.items.addAll(adapter.pendingItems);
                if (listView != null)
                    listView.setAdapter(adapter);
                else
                    gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Drops one trailing separator, then cuts at the last one. Example: "a/b/" becomes "a/b"
         * and returns "a"; "a" has no separator and returns "".
         */
        private String parentPath(String path) {
            if (path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            int pos = path.lastIndexOf(File.separator);
            if ((pos == -1) || (pos == path.length() - 1)) {
                return "";
            } else {
                return path.substring(0, pos);
            }
        }

        /**
         * Builds allItems from the listing strings, splitting each by "|" into fields chosen by
         * position. Parent folders absent from the listing are synthesized so that browsing can
         * reach every entry.
         */
        private void loadFileList() {
            allItems.clear();
            ArrayList<String> _tmpList = new ArrayList<String>();
            Set<String> existedEntry = new TreeSet<String>();
            String[] listResult = UnEgg.getFileInfoListTask(archiveFile.getAbsolutePath());
            if (listResult != null) {
                for (int ix = 0; ix < listResult.length; ix++) {
                    if (adapter.aborted)
                        break;
                    String oneItem = listResult[ix];
                    if (oneItem == null || oneItem.length() == 0) {
                        continue;
                    }
                    ComicEntry entry = new ComicEntry();
                    // sortKey is the entry's position in the raw listing, skipped blank lines
                    // included, so ExtractTask can address it by the same index.
                    entry.sortKey = ix;
                    // each item is "name|packed size|size|encrypted flag"
                    DelimitedSplitter localDelimitedSplitter = new DelimitedSplitter(oneItem, "|");
                    int i = 0;
                    while (localDelimitedSplitter.hasNext()) {
                        String str = localDelimitedSplitter.nextElement();
                        switch (i) {
                            case 0:
                                entry.setName(str);
                                break;
                            case 1:
                                long packedSize = NumberUtil.parseLong(str);
                                entry.packedSize = packedSize;
                                break;
                            case 2:
                                entry.sizeBytes = NumberUtil.parseLong(str);
                                entry.sizeText = Formatter.formatFileSize(context, entry.sizeBytes);
                                break;
                            case 3:
                                int encrypted = NumberUtil.parseInt(str);
                                // Only a flag of exactly 1 marks the entry as locked; any other
                                // value, including text that does not parse, leaves it unlocked.
                                if (encrypted == 1) {
                                    entry.locked = true;
                                } else {
                                    entry.locked = false;
                                }
                                break;
                        }
                        i++;
                    }
                    _tmpList.clear();
                    String parentPath = parentPath(entry.name);
                    // Walks up the parents until one already exists. Example: the first entry
                    // "a/b/c.txt" collects "a/b/" and then "a/", which are added in reverse as
                    // "a/" and "a/b/" before the file. A later "a/b/d.txt" stops at once.
                    while (parentPath != null && parentPath.length() > 0) {
                        parentPath += "/";
                        if (existedEntry.contains(parentPath)) {
                            break;
                        }
                        _tmpList.add(parentPath);
                        parentPath = parentPath(parentPath);
                    }
                    if (_tmpList.size() > 0) {
                        for (int subIdx = _tmpList.size() - 1; subIdx >= 0; subIdx--) {
                            ComicEntry aParentFolder = new ComicEntry(true, _tmpList.get(subIdx), "");
                            allItems.add(aParentFolder);
                            existedEntry.add(_tmpList.get(subIdx));
                        }
                    }
                    allItems.add(entry);
                    existedEntry.add(entry.name);
                }
                // An aborted load drops its partial list, so the next ListLoadTask starts reading
                // the listing again.
                if (!adapter.aborted) {
                    existedEntry.clear();
                    _tmpList.clear();
                } else {
                    allItems.clear();
                }
            }
        }

    }

    private class ExtractTask extends CommonTask {
        /**
         * Set by cancelTask and by onPreExecute when the destination is not usable, which makes
         * extractInBackground return at once. onExtractDone sets it at the end so later cancelTask
         * calls do nothing.
         */
        private boolean cancelled = false;
        private ArrayList selectedItems;
        private long startTime;
        private boolean openAfterExtract;
        private File firstExtractedFile;
        private long totalCount;
        private long extractedCount;
        private long currentFileSize;
        private long currentProgress;
        private String totalText;
        private String currentFileName;
        private boolean running, success;

        public ExtractTask(boolean openAfterExtract) {
            this.openAfterExtract = openAfterExtract;
            running = true;
            success = true;
            // The wake lock is taken when the task is built, before startTask. onExtractDone or
            // onCancelled releases it.
            acquireWakeLock();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return extractInBackground((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only the current task, or a task with no successor, releases the shared
            // non-reference-counted lock and hides the panel. A replaced task that ends late would
            // otherwise drop the lock its successor holds.
            if (extractTask == null || extractTask == this) {
                releaseWakeLock();
                progressContainer.setVisibility(View.GONE);
            }
            running = false;
        }

        @Override
        protected void onPostExecute(Object result) {
            onExtractDone((Long) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            progressContainer.setVisibility(View.VISIBLE);
            this.currentFileName = "";
            this.totalText = "";
            progressInfoText1.setText("");
            progressInfoText2.setText("");
            progressBar1.setMax(100);
            progressBar2.setMax(100);
            progressBar1.setProgress(0);
            progressBar2.setProgress(0);

            // Checks the destination chosen by the checkbox. An existing folder must be writable
            // and a missing one is created. Any failure shows a toast and sets cancelled.
            String outputPath;
            if (useCurrentFolderCheck.isChecked())
                outputPath = extractFolder.getAbsolutePath();
            else
                outputPath = workFolder.getAbsolutePath();

            File folder = new File(outputPath);
            if (folder.exists()) {
                try {
                    if (!FileMgr.canWritableFolder(context, folder)) {
                        ToastUtil.show(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                        cancelled = true;
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    if (StringUtils.isNotNull(e.getMessage())) {
                        ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                    cancelled = true;
                    return;
                }
            } else {
                boolean created = FileMgr.createFolder(context, folder.getParentFile(), folder.getName());
                if (!created) {
                    ToastUtil.show(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                    cancelled = true;
                }

            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Long[]) values);
        }

        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                // cancel(false) does not interrupt the worker. The extraction stops when the next
                // UnEgg callback sees cancelled and calls UnEgg.cancelTask.
                cancel(false);
            }
        }

        protected Long extractInBackground(Void... params) {
            if (cancelled)
                return 0L;
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
            try {
                if (this.selectedItems != null) {
                    this.totalCount = selectedItems.size();
                    this.extractedCount = 0;
                    this.totalText = context.getString(R.string.total_cnt);

                    if (selectedItems.size() > 0) {
                        if (!cancelled) {
                            // Clearing first ensures that only this task's listener receives
                            // UnEgg's progress callbacks.
                            UnEgg.clearListener();
                            UnEgg.addListener(new ExtractCallback() {
                                @Override
                                public void onProgress(int percentDone) {
                                    currentProgress = percentDone;
                                    publishProgress(new Long[]{currentFileSize, currentProgress, totalCount, extractedCount});
                                    if (cancelled) {
                                        UnEgg.cancelTask();
                                    }
                                }

                                @Override
                                public void onFileStart(String filename) {
                                    currentFileName = filename;
                                    // Progress arrives as a percentage, so the per-file size is
                                    // fixed at 100 and currentProgress / 100 gives the file's
                                    // fraction.
                                    currentFileSize = 100;
                                    for (int _infoIx = 0; _infoIx < selectedItems.size(); _infoIx++) {
                                        ComicEntry entry = (ComicEntry) selectedItems.get(_infoIx);
                                        // The started name is matched case-insensitively against
                                        // the selection. extractedCount goes up once per matched
                                        // start, and only the first selected entry is recorded for
                                        // opening.
                                        if (entry.name.equalsIgnoreCase(filename)) {
                                            if (openAfterExtract && _infoIx == 0) {
                                                // for the first one
                                                String outputPath;
                                                if (useCurrentFolderCheck.isChecked())
                                                    outputPath = extractFolder.getAbsolutePath();
                                                else
                                                    outputPath = workFolder.getAbsolutePath();

                                                String fName = filename;
                                                if (!fName.startsWith("/"))
                                                    fName = "/" + fName;
                                                String resultFilePath = outputPath + fName;
                                                File resultFile = new File(resultFilePath);
                                                // The file is recorded only when its canonical path
                                                // is inside the output folder, so an entry name such
                                                // as "../x.txt" is never opened.
                                                if (isInsideFolder(new File(outputPath), resultFile)) {
                                                    firstExtractedFile = resultFile;
                                                }
                                            }
                                            extractedCount += 1;
                                            currentProgress = 0;
                                            publishProgress(new Long[]{currentFileSize, currentProgress, totalCount, extractedCount});
                                            break;
                                        }
                                    }
                                    if (cancelled) {
                                        UnEgg.cancelTask();
                                    }
                                }

                                @Override
                                public void onFileDone(String filename) {
                                    currentProgress = currentFileSize;
                                    publishProgress(new Long[]{currentFileSize, currentProgress, totalCount, extractedCount});
                                    if (cancelled) {
                                        UnEgg.cancelTask();
                                    }
                                }
                            });

                            // Entries are addressed by their listing position (sortKey) rather
                            // than by name.
                            ArrayList<Long> indexList = new ArrayList<Long>();
                            for (int i = 0; i < selectedItems.size(); i++) {
                                ComicEntry entry = (ComicEntry) selectedItems.get(i);
                                indexList.add(entry.sortKey);
                            }
                            int[] fileInfoResult = new int[1];
                            long[] fileIndexArray = new long[indexList.size()];
                            for (int ix = 0; ix < indexList.size(); ix++) {
                                fileIndexArray[ix] = (long) indexList.get(ix);
                            }

                            ArchiveExtractor extractor = new ArchiveExtractor();
                            if (extractor.loadArchiveInfo(archiveFile)) {
                                // The destination is chosen again here and created if it went
                                // missing. A creation failure throws, which the catch below turns
                                // into success = false.
                                if (useCurrentFolderCheck.isChecked()) {
                                    if (!extractFolder.exists()) {
                                        boolean created = FileMgr.createFolder(context, extractFolder.getParentFile(), extractFolder.getName());
                                        if (!created) {
                                            success = false;
                                            throw new IOException(context.getString(R.string.error_extract_file));
                                        }
                                    }
                                    extractor.outputDir = extractFolder.getAbsolutePath();
                                } else {
                                    if (!workFolder.exists()) {
                                        boolean created = FileMgr.createFolder(context, workFolder.getParentFile(), workFolder.getName());
                                        if (!created) {
                                            success = false;
                                            throw new IOException(context.getString(R.string.error_extract_file));
                                        }
                                    }
                                    extractor.outputDir = workFolder.getAbsolutePath();
                                }
                                extractor.password = archivePassword;
                                // A failed extraction clears the password, so the next extraction
                                // of a locked entry prompts again.
                                if (!extractor.extractSelected(fileInfoResult, fileIndexArray)) {
                                    success = false;
                                    archivePassword = "";
                                } else {
                                    success = true;
                                }
                            } else {
                                success = false;
                            }
                            indexList.clear();
                        }
                    }
                    // The caller's list is emptied once the run ends, whether or not it succeeded.
                    selectedItems.clear();
                }
            } catch (Exception e) {
                success = false;
                LogUtil.e(e);
            }
            return 0L;
        }

        public boolean isRunning() {
            return running;
        }

        protected void onExtractDone(Long result) {
            // The failure toast is shown before the cancel check, so a failed run reports failure
            // even when it was also cancelled.
            super.onPostExecute(result);

            AlzPreviewDialog.this.progressContainer.setVisibility(View.GONE);
            AlzPreviewDialog.this.releaseWakeLock();
            try {
                if (!success) {
                    ToastUtil.show(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
                }
                if (isCancelled() || cancelled) {
                    return;
                }
                if (success) {
                    long endTime = System.currentTimeMillis();
                    LogUtil.d(TAG, "consumed time: " + ((endTime - startTime) / 1000));
                    ToastUtil.show(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
                    // Opens the first file only if it was recorded and now exists as a regular
                    // file. A batch extraction instead clears the checks and ends selection mode.
                    if (openAfterExtract && firstExtractedFile != null && firstExtractedFile.exists() && firstExtractedFile.isFile()) {
                        AlzPreviewDialog.this.openFile(firstExtractedFile);
                    } else if (!openAfterExtract) {
                        currentAdapter.clearSelection();
                        finishActionMode();
                    }
                    try {
                        if (AlzPreviewDialog.this.useCurrentFolderCheck.isChecked())
                            AlzPreviewDialog.this.extractedNeedsRefresh = true;
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } finally {
                // Whatever the outcome, the task is marked finished, and isRunning no longer makes
                // the back key treat it as active.
                running = false;
                cancelled = true;
            }
        }

        protected void updateProgress(Long... values) {
            super.onProgressUpdate(values);
            String detailText = "";
            String summaryText = "";

            // Worked numbers: currentProgress 45 of size 100 gives 45, shown as "name (45)%".
            // Three of eight entries started gives 37, since 37.5 is truncated, shown as "total
            // (3/8)".
            long fileSize = currentFileSize;
            long progressSize = currentProgress;
            if (fileSize > 0) {
                int percent = (int) (((double) progressSize / (double) fileSize) * 100);
                progressBar1.setProgress(percent);
                detailText = String.format("%s (%d)%%", currentFileName, percent);
            }

            if (totalCount > 0) {
                int percent2 = (int) (((double) extractedCount / (double) totalCount) * 100);
                progressBar2.setProgress(percent2);
                summaryText = String.format("%s (%d/%d)", totalText, extractedCount, totalCount);
            }
            progressInfoText1.setText(detailText);
            progressInfoText2.setText(summaryText);
        }

        /**
         * Must be called before startTask; extractInBackground reads the list and clears it at the
         * end.
         */
        public void setItems(ArrayList checkedItems) {
            selectedItems = checkedItems;
        }

    }

    /**
     * Filters allItems for file names containing the query, in the background, into
     * searchAdapter.pendingItems. The result list changes only in onPostExecute.
     */
    private class SearchTask extends CommonTask {

        private boolean cancelRequested = false;
        private boolean skipUpdate = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return filterItems((String[]) params);
        }

        protected Void filterItems(String... params) {
            if (destroyed)
                return null;
            try {
                // Pending results from any earlier run are dropped before this run fills them
                // again.
                searchAdapter.pendingItems.clear();

                String search = params[0].trim().toLowerCase();
                // An empty or blank query sets cancelRequested, so onPostExecute publishes an
                // empty result list.
                if (search == null || search.length() <= 0) {
                    cancelRequested = true;
                } else {
                    for (int ix = 0; ix < allItems.size(); ix++) {
                        if (destroyed || cancelRequested) {
                            break;
                        } else {
                            ComicEntry entry = (ComicEntry) allItems.get(ix);
                            if (!entry.folder) {
                                String localName = entry.path;
                                int pos = localName.lastIndexOf(File.separator);
                                // Matches against the part after the last separator. Example:
                                // "docs/Readme.txt" is tested as "readme.txt", so "read" matches.
                                // A trailing separator leaves the whole path.
                                if (pos >= 0 && localName.length() > (++pos)) {
                                    localName = localName.substring(pos);
                                }
                                if (localName.toLowerCase().contains(search)) {
                                    searchAdapter.pendingItems.add((ComicEntry) allItems.get(ix));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            return null;
        }

        /**
         * skipUpdate stops onPostExecute from touching the list; cancel(true) also interrupts the
         * worker.
         */
        public void stopSearch(boolean skipUpdate) {
            cancelRequested = true;
            this.skipUpdate = skipUpdate;
            cancel(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task started after onStop cancels itself before doing any work.
            if (destroyed) {
                cancelRequested = true;
                cancel(true);
            }
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Results replace the list only for a live, uncancelled task. If cancelRequested was
            // set, the list is emptied instead.
            if (!destroyed && !isCancelled() && !skipUpdate) {
                if (cancelRequested) {
                    searchAdapter.pendingItems.clear();
                }
                searchAdapter.items.clear();
                searchAdapter.items.addAll(searchAdapter.pendingItems);
                searchAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Dismisses the dialog when the storage it may be reading from goes away.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createMediaFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // The file scheme is needed because these media broadcasts carry a file URI; a filter
            // without a data scheme would not match them.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);
            // Dismisses only while showing, and not when the host Activity is already finishing.
            // resultCallback then receives null.
            if (isShowing() && (AlzPreviewDialog.this.context == null
                    || (!(AlzPreviewDialog.this.context instanceof Activity))
                    || !((Activity) AlzPreviewDialog.this.context).isFinishing())) {
                try {
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                AlzPreviewDialog.this.resultCallback.run(null);
            }
        }
    }

    /**
     * Shared base of both list adapters. Background tasks fill pendingItems, the UI thread copies
     * them into items, and every count and selection works on items.
     */
    abstract class FileListAdapter extends BaseAdapter {
        /**
         * Set by reset. ListLoadTask checks it to stop loading and to skip publishing.
         */
        protected boolean aborted;
        /**
         * the items shown in the list
         */
        protected ArrayList items = new ArrayList(150);

        protected ArrayList pendingItems = new ArrayList(150);

        /**
         * Marks the adapter as aborted and optionally clears its contents.
         */
        public void reset(boolean clearContents) {
            // Aborting is permanent for the adapter. browseFolder creates a new one instead of
            // reusing it.
            aborted = true;
            if (clearContents) {
                items.clear();
                pendingItems.clear();
            }
        }

        public void clearSelection() {
            for (ComicEntry entry : (ArrayList<ComicEntry>) items) {
                // Only files carry checks, so folders and the ".." row are skipped by every
                // selection method.
                if (entry.isFile()) {
                    entry.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Same extension parsing as openFile. A name with no dot or a trailing dot gets type 0.
         */
        protected int getMediaType(String path) {
            int fileType;
            path = path.toLowerCase();
            int pos = path.lastIndexOf('.');
            if (pos >= 0 && pos < path.length() - 1) {
                String ext = path.substring(pos + 1);
                fileType = FileUtil.getMediaTypeFromExtension(ext, path);
            } else {
                fileType = 0;
            }
            return fileType;
        }

        public int getSelectedCount() {
            int count = 0;
            for (ComicEntry entry : (ArrayList<ComicEntry>) items) {
                if (entry.isFile() && entry.checked)
                    count++;
            }
            return count;
        }

        /**
         * Returns true whenever selection mode is active, even for folders, so callers do not
         * navigate. Only files actually toggle.
         */
        protected boolean selectIfInMode(ComicEntry entry) {
            if (actionMode != null) {
                if (entry.isFile()) {
                    entry.checked = !entry.checked;
                    notifyDataSetChanged();
                    updateActionModeTitle(getSelectedCount());
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Toggles only files and starts selection mode on the first check. It returns true in
         * every case so the long press stays consumed.
         */
        protected boolean toggleSelection(ComicEntry entry) {
            if (entry != null) {
                if (entry.isFile()) {
                    entry.checked = !entry.checked;
                    if (actionMode == null) {
                        enterSelectionMode(this);
                    }
                    notifyDataSetChanged();
                    updateActionModeTitle(getSelectedCount());
                }
            }
            return true;
        }

        public void selectAll() {
            for (ComicEntry entry : (ArrayList<ComicEntry>) items) {
                if (entry.isFile()) {
                    entry.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null rather than throwing, which the callers' null
            // checks then handle.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Caches the row views of zipfile_browser_item, which both adapters inflate.
     */
    class ViewHolder {
        ImageView iconView;
        TextView sizeText;
        TextView infoText;
        TextView nameText;
        ImageView lockIcon;
        CheckBox selectCheck;
    }
}
