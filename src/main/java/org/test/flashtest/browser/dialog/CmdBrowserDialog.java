/*
 * Runs a full-screen picker dialog that lists one directory at a time in a list or a grid. It
 * reports the chosen path through a ResultCallback2 as {path, background-checkbox state}, or null
 * when the user backs out. navigateTo sets currentDir and builds a fresh adapter whose constructor
 * starts a FileLoaderThread; that thread lists, filters (by the filterFlags bits) and sorts
 * entries into pendingItems, then on the UI thread appends them to items, attaches the adapter and
 * restores the scroll position held in restoreIndex and restoreOffset. Item taps, the back key,
 * the shortcut spinner, the mount-list dialog and the folder search all funnel into navigateTo,
 * while scrollStack remembers positions on the way down. A separate name filter runs
 * FolderSearchTask over the loaded items and lets the user step through the matching positions.
 * The static factories set fields and then call show(), so everything they set must be in place
 * before onCreate reads it.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.ShortCutType;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import dialog.ResultCallback2;
import app.dialog.DialogHelper;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;
import model.FileItem;
import app.image.ArchiveImageLoader.ArchiveType;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import imageoptions.DisplayOptionsFactory;
import prefs.AppPrefs;
import settings.AppSettings;
import common.ScrollPosition;
import app.sysinfo.StorageStats;

public class CmdBrowserDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private final String logTag = CmdBrowserDialog.class.getSimpleName();

    /**
     * Bit set read by collectEntries and the item click handlers. The default 30 is 2|4|8|16, so
     * without setFilterFlags bit 2 lists every file and bit 4 lists folders; each factory
     * overwrites it.
     */
    private int filterFlags = 30;

    /**
     * Directory currently shown; package-private. navigateTo assigns it before building the
     * adapter, and the OK button returns its absolute path, so it must be non-null once onCreate
     * finishes.
     */
    File currentDir;
    /**
     * Floor for upward navigation, compared by isRootDirectory: no ".." row is added there and the
     * back key stops there. A folder picked from search resets it to external storage or "/"; when
     * null, isRootDirectory falls back to path checks.
     */
    private File rootDir;
    /**
     * Copied from AppSettings.viewType == 0; decides which adapter navigateTo rebuilds and which
     * widget the click, filter and search code use.
     */
    private boolean listMode; // true:listMode, false:gridMode
    /**
     * Copy of AppSettings.fileNameDisplayType taken in onCreate; 1 picks the full-name row layouts
     * in ListFolderAdapter, and the value is passed on when filling item info.
     */
    private int displayMode;

    /**
     * Holds ScrollPosition entries, pushed by saveScrollPosition when a child folder is opened and
     * popped when going up via ".." or the back key, so each level up restores where the user was.
     */
    private Stack scrollStack;

    private Context context;
    private ListFolderAdapter listAdapter;
    private GridFolderAdapter gridAdapter;
    private LayoutInflater inflater;
    private ListView listView;
    private GridView gridView;
    private TextView fileInfoText;
    private ScrollView infoScroll;
    private ImageView shortCutButton;
    private Spinner shortCutSpinner;
    private ProgressBar loadingBar;
    private String initialPath;
    private String infoMessage;
    private Button okButton;
    private Button cancelButton;
    private ShortCutAdapter shortCutAdapter;
    private FileThumbNail thumbNail;
    private SystemDetailDialog detailDialog;
    private ImageButton mountListButton;
    private ImageButton optionButton;
    private Button createFolderButton;
    /**
     * Applied to the OK button in onCreate; createDialogWithOkText can replace both the label and
     * the visibility.
     */
    private String okText;
    private boolean showOkButton;

    private MediaEventReceiver mediaReceiver;

    /**
     * The first back press sets this and shows a toast; the second closes the dialog.
     * reloadCurrentDir and the release of any other key clear it.
     */
    private boolean backPressedOnce;
    /**
     * Built once in initDetailDialog and kept across later mount-list openings.
     */
    private ResultCallback2 detailCallback;

    private ImageView filterIcon;
    private EditText filterEdit;
    private ViewGroup filterMoveLayout;
    private TextView copyOptionText;
    private ViewGroup copyOptionLayout;
    private CheckBox backgroundCheckBox;
    private View emptyView;

    /**
     * Every factory sets showCopyOption; only createDialogWithOptions sets showBackgroundOption,
     * so the checkbox is hidden otherwise.
     */
    private boolean showCopyOption = true;
    private boolean showBackgroundOption = false;

    /**
     * Position the next finished load scrolls to: restoreIndex -1 means the top, and restoreOffset
     * is the pixel offset for that row. Callers set both around navigateTo; the loader reads them
     * later on the UI thread.
     */
    private int restoreIndex = 0;
    private int restoreOffset = 0;
    /**
     * Scratch rect reused by saveScrollPosition in grid mode.
     */
    private final Rect visibleRect = new Rect();

    private FolderSearchTask filterTask;

    /**
     * Index into matchPositions of the match last jumped to; -1 means none yet, so the first tap
     * on the next-match button goes to element 0.
     */
    private int matchIndex = -1;
    /**
     * Lower-cased filter query; getView highlights its first occurrence in each name, and an empty
     * value turns highlighting off.
     */
    private String filterText = "";
    /**
     * Adapter positions whose names contain the query, copied in by
     * FolderSearchTask.onPostExecute.
     */
    private ArrayList matchPositions = new ArrayList();
    /**
     * ARGB background for the highlighted substring; the matched text itself is drawn in black.
     */
    private int highlightBgColor = 0xff8dfd73;

    private boolean lightTheme;
    /**
     * Drawable ids swapped onto filterIcon: filterOnIcon while the filter bar is open,
     * filterOffIcon after it is closed.
     */
    private int filterOnIcon;
    private int filterOffIcon;

    private ViewGroup folderSearchLayout;
    private FolderSearchAutoCompleteTextView folderSearchEdit;
    private ImageView folderSearchCancelIcon;
    private ProgressBar folderSearchProgress;

    /**
     * Receives the String[] result, or null on cancel; the paths that run it then set it to null,
     * so those report at most once.
     */
    private ResultCallback2 resultCallback;

    /**
     * Shared thumbnail loader; onCancel stops it. The three option sets are built in initOptions
     * from the constructor, so they exist before any row is bound.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayOptions zipOptions, mediaOptions, appOptions;
    /**
     * When true, rows with mediaType 80 get an archive thumbnail through displayNetworkImage with
     * ArchiveType.ZIP; set it before rows are bound, directly or via setShowZipThumbs.
     */
    public boolean showZipThumbs = false;

    /**
     * Shows the current folder path; selectShortCut writes currentDir's absolute path into it
     * after each navigation.
     */
    PathNavigationView pathView;

    /**
     * Sets the defaults the factories may overwrite: root "/", and the OK button shown with the
     * localized ok text. No views are touched here; onCreate finds them when show() runs.
     */
    public CmdBrowserDialog(Context context) {
        super(context, R.style.Theme_TitledDialog);
        this.context = context;
        this.rootDir = new File("/");
        this.showOkButton = true;
        this.okText = context.getString(R.string.ok);
        initOptions();
    }

    /**
     * Re-reads viewType after the options dialog changed it, swaps which widget is visible, and
     * reloads currentDir unless the adapter for the newly shown mode already lists it. Example:
     * browsing /a in grid mode, switching to list, opening /a/b, then switching back finds the
     * grid adapter still on /a, so the directories differ and a GridFolderAdapter for /a/b is
     * built. A missing adapter or a null currentDir also triggers a reload.
     */
    private void switchView() {
        listMode = AppSettings.getInstance().viewType == 0 ? true : false;

        if (listMode) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (listAdapter != null && currentDir != null) {
                if (listAdapter.directory == null || !currentDir.equals(listAdapter.directory)) {
                    reloadCurrentDir();
                }
            } else {
                reloadCurrentDir();
            }
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            // Re-attaches the existing grid adapter after notifying it, so the grid rebuilds its
            // cells when it becomes visible again.
            if (gridView.getAdapter() != null) {
                GridFolderAdapter adapter = (GridFolderAdapter) gridView.getAdapter();
                adapter.notifyDataSetChanged();
                gridView.setAdapter(adapter);
            }
            if (gridAdapter != null && currentDir != null) {
                if (gridAdapter.directory == null || !currentDir.equals(gridAdapter.directory)) {
                    reloadCurrentDir();
                }
            } else {
                reloadCurrentDir();
            }
        }

        // Saved positions are dropped on every switch, so going up afterwards pops nothing and
        // lands at the top.
        scrollStack.clear();

    }

    /**
     * 폴더검색을 위한 adapter를 구성한다.
     */
    private void setupSearchAdapter() {
        ArrayList<File> rootDirs = new ArrayList<File>();
        // Refreshes storage stats first, then copies AppSettings.storageDirs as the roots the
        // auto-complete searches under.
        StorageStats.refresh();
        for (File file : AppSettings.storageDirs) {
            rootDirs.add(file);
        }
        FolderSearchAutoCompleteAdapter searchAdater = new FolderSearchAutoCompleteAdapter(getContext(), folderSearchEdit, R.layout.file_copy_folder_search_autocomplete_item);
        // Suggestions start once two characters are typed.
        folderSearchEdit.setThreshold(2);
        folderSearchEdit.setAdapter(searchAdater);
        folderSearchEdit.setLoadingIndicator(folderSearchProgress);
        folderSearchEdit.setSearchFolders(rootDirs);
        // Choosing a suggestion hides the keyboard, picks a new rootDir and opens the folder at
        // the top of its listing.
        folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeyboardUtil.hideKeyBoard(context, folderSearchEdit);
                try {
                    File rootDir = Environment.getExternalStorageDirectory();
                    File folder = (File) parent.getItemAtPosition(position);
                    // Prefix test on canonical paths: a folder under the external storage path
                    // gets that path as its navigation floor; any other folder gets "/", so the
                    // back key can climb to the filesystem root.
                    if (FileUtil.getCanonicalPath(folder).startsWith(FileUtil.getCanonicalPath(rootDir))) {
                        CmdBrowserDialog.this.rootDir = rootDir;
                    } else {
                        CmdBrowserDialog.this.rootDir = new File("/");
                    }

                    // Resetting first makes the chosen folder open scrolled to the top.
                    resetRestorePosition();
                    navigateTo(folder, null);
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    // Runs even when navigation throws; navigateTo already closes the form, and
                    // this second call just returns false because the form is hidden.
                    closeFolderSearch();
                }
            }
        });
    }

    /**
     * 단축 구성을 위한 adapter를 구성한다.
     */
    private void setupShortCuts() {
        // 2 for the light theme and 0 otherwise; passed to the DialogHelper2 icon getters so the
        // shortcut icons match the theme.
        int themeIndex = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setLightTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);
        // Builds the spinner rows in order: internal storage, at most one other storage directory,
        // the filesystem root, then the search entry. Later navigation to a folder not in this
        // list appends a NORMAL_FOLDER row through selectShortCut.
        ArrayList shortcuts = new ArrayList();
        File externalFolder = Environment.getExternalStorageDirectory();
        ShortCutItem item = new ShortCutItem(ShortCutType.INNER_STORAGE, externalFolder.getName(), externalFolder.getAbsolutePath(), DialogHelper2.getPhoneIcon(themeIndex));
        shortcuts.add(item);
        // Adds only the first storage dir that differs from external storage and is a directory;
        // the break ends the loop there. Example: storageDirs [ext, card1, card2] with both cards
        // present adds card1 only.
        if (AppSettings.storageDirs.size() > 0) {
            for (File folder : AppSettings.storageDirs) {
                if (FileUtil.isEqualsFile(folder, externalFolder)) {
                    continue;
                }
                if (folder.isDirectory()) {
                    item = new ShortCutItem(ShortCutType.EXTERNAL_STORAGE, folder.getName(), folder.getAbsolutePath(), DialogHelper2.getSdCardIcon(themeIndex));
                    shortcuts.add(item);
                    break;
                } else {
                    continue;
                }
            }
        }

        File rootFolder = new File("/");
        item = new ShortCutItem(ShortCutType.SYSTEM_ROOT, "Root", rootFolder.getAbsolutePath(), DialogHelper2.getDataUsageIcon(themeIndex));
        shortcuts.add(item);
        // The search row has an empty path; selecting it opens the search form instead of
        // navigating.
        item = new ShortCutItem(ShortCutType.SEARCH_FOLDER, context.getString(com.dalvero.myedit.R.string.search), "", DialogHelper2.getSearchIcon(themeIndex));
        shortcuts.add(item);
        shortCutAdapter.setItems(shortcuts);
        // Selected before the listener is attached, and the listener also ignores callbacks until
        // a tag exists, so this initial selection does not navigate.
        if (shortcuts.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        shortcuts.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectShortCut stores the index it selects programmatically in the spinner tag.
                // A callback for that same index is the echo of that selection and is ignored;
                // with no tag yet (before the first navigateTo) every callback is ignored.
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    if (((Integer) tag).intValue() == position) {
                        return;
                    }
                } else {
                    return;
                }
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item != null) {
                    // Storage rows show a toast and then navigate; the search row opens the search
                    // form and stops; the root row and folder rows navigate silently. A path that
                    // cannot be read is skipped.
                    if (item.type == ShortCutType.INNER_STORAGE) {
                        ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                    } else if (item.type == ShortCutType.EXTERNAL_STORAGE) {
                        ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                    } else if (item.type == ShortCutType.SEARCH_FOLDER) {
                        showFolderSearch();
                        return;
                    }
                    File file = new File(item.path);
                    if (file.canRead()) {
                        resetRestorePosition();
                        navigateTo(file, null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Finds the Activity used for runOnUiThread and for finishing checks: the context given to the
     * constructor if it is one, otherwise the base of this dialog's own ContextWrapper context,
     * one level deep. Returns null when neither is an Activity, and then every FileLoaderThread
     * aborts, so no listing is attached.
     */
    private Activity getHostActivity() {
        if (context != null && context instanceof Activity) {
            return (Activity) context;
        } else {
            Context _ctx = this.getContext();
            if (_ctx != null && _ctx instanceof ContextWrapper) {
                _ctx = ((ContextWrapper) _ctx).getBaseContext();
                if (_ctx != null && _ctx instanceof Activity) {
                    return (Activity) _ctx;
                }
            }
        }
        return null;
    }

    /**
     * Hides the search form, clears its text and keyboard, and resyncs the spinner and path text
     * to currentDir, replacing the search row that was selected to open it. Returns true only when
     * the form was visible, which onKeyDown uses to consume the back key.
     */
    private boolean closeFolderSearch() {
        if (folderSearchLayout != null && folderSearchLayout.getVisibility() == View.VISIBLE) {
            try {
                folderSearchEdit.setText("");
                folderSearchLayout.setVisibility(View.GONE);
                KeyboardUtil.hideKeyBoard(context, folderSearchEdit);
                // 경로도 변경해준다.
                if (currentDir != null) {
                    selectShortCut(currentDir);
                }
            } catch (IllegalArgumentException e) {
                LogUtil.e(e);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs from the constructor so the options exist before any adapter binds a row; the ZIP
     * options keep decoded images in memory.
     */
    private void initOptions() {
        zipOptions = new DisplayOptions.ImageOptionsBuilder().defaults().cacheInMemory(true).build();
        mediaOptions = DisplayOptionsFactory.createMediaOptions();
        appOptions = DisplayOptionsFactory.createAppOptions();
    }

    /**
     * Rebuilds the adapter for currentDir with no folder to highlight, and clears backPressedOnce
     * so the next back press starts the two-press close over.
     */
    private void reloadCurrentDir() {
        backPressedOnce = false;
        navigateTo(currentDir, null);
    }

    /**
     * Pushes the current scroll state before a child folder is opened. In list mode the offset is
     * the first child's top, negative when that row is partly scrolled off, and is restored with
     * setSelectionFromTop. In grid mode it is the top of the first child's local visible rect, the
     * hidden pixel height, later replayed with smoothScrollBy. Example: list row 12 scrolled up by
     * 30 px saves (12, -30).
     */
    private void saveScrollPosition() {
        if (listMode) {
            int index = listView.getFirstVisiblePosition();
            View topView = listView.getChildAt(0);
            int offset = (topView != null) ? topView.getTop() : 0;
            scrollStack.push(new ScrollPosition(index, offset));
        } else {
            int firstVisible = gridView.getFirstVisiblePosition();
            View firstChild = gridView.getChildAt(0);
            int offset = 0;
            if (firstChild != null) {
                firstChild.getLocalVisibleRect(visibleRect);
                offset = visibleRect.top;
                scrollStack.push(new ScrollPosition(firstVisible, offset));
            } else {
                scrollStack.push(new ScrollPosition(firstVisible, 0));
            }
        }
    }

    /**
     * Keeps the spinner and the path view in step with a directory; files are ignored. A matching
     * shortcut is selected by index; otherwise one trailing NORMAL_FOLDER row is kept for the
     * current folder. Example: rows [internal, card, Root, Search] and a visit to /x/y appends
     * /x/y as row 4; a later visit to /x/z removes /x/y and appends /x/z, still five rows.
     */
    private void selectShortCut(File folder) {
        int selectedIndex = -1;
        if (folder.isDirectory()) {
            int themeIndex = lightTheme ? 2 : 0;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem shortCutItem = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtil.isEqualsFile(folder.getAbsolutePath(), shortCutItem.path)) {
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex >= 0) {
                // The tag is written before setSelection so the spinner listener recognizes this
                // selection and does not navigate again.
                shortCutSpinner.setTag(Integer.valueOf(selectedIndex));
                shortCutSpinner.setSelection(selectedIndex);
            } else {
                // 선택한 경로는 shortCut에 없으므로
                // 마지막 항목을 수정해준다.
                ShortCutItem shortCutItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                // Only a NORMAL_FOLDER row is removed, so the fixed shortcuts such as Search are
                // never replaced.
                if (shortCutItem.type == ShortCutType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(shortCutItem);
                }
                shortCutItem = new ShortCutItem(ShortCutType.NORMAL_FOLDER, folder.getName(), folder.getAbsolutePath(), DialogHelper2.getFolderIcon(themeIndex), rootDir);
                shortCutAdapter.addItem(shortCutItem);
                shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }

            // The path text changes only for directories, together with the spinner.
            pathView.setText(folder.getAbsolutePath());
        }
    }

    /**
     * Like createDialog, but also sets rootDir, the floor for upward navigation; null makes
     * isRootDirectory use its external-storage path checks. requestFeature runs before show(),
     * ahead of the content view being set in onCreate, and initialPath must be non-null because
     * onCreate wraps it in a File.
     */
    public static CmdBrowserDialog createDialogWithRoot(final Context context, String title, String initialPath, int filterFlags, String infoMessage, File rootDir,
                                                        boolean showCopyOption, final ResultCallback2<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFilterFlags(filterFlags);
        dialog.infoMessage = infoMessage;
        dialog.rootDir = rootDir;
        dialog.showCopyOption = showCopyOption;

        // show() runs onCreate, which reads every field set above.
        dialog.show();
        return dialog;
    }

    /**
     * Inflates the search form from its ViewStub on first use and wires it once; later calls only
     * show it and raise the keyboard. The cancel icon clears typed text first and closes the form
     * on a tap when the text is already empty. If inflation throws, folderSearchLayout stays null
     * and nothing is shown.
     */
    private void showFolderSearch() {
        if (folderSearchLayout == null) {
            try {
                ViewStub stub = (ViewStub) findViewById(R.id.folderSearchStub);
                View searchForm = stub.inflate();
                folderSearchLayout = (ViewGroup) searchForm.findViewById(R.id.folderSearchLayout);
                folderSearchEdit = (FolderSearchAutoCompleteTextView) searchForm.findViewById(R.id.folderSearchEd);
                folderSearchCancelIcon = (ImageView) searchForm.findViewById(R.id.folderSearchCancelIv);
                folderSearchProgress = (ProgressBar) searchForm.findViewById(R.id.folderSearchPb);
                folderSearchEdit.setDividerHide();
                folderSearchCancelIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (folderSearchEdit.getText().toString().length() > 0) {
                            folderSearchEdit.setText("");
                        } else {
                            closeFolderSearch();
                        }
                    }
                });
                setupSearchAdapter();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        if (folderSearchLayout != null) {
            if (folderSearchLayout.getVisibility() != View.VISIBLE) {
                folderSearchLayout.setVisibility(View.VISIBLE);
            }
            KeyboardUtil.showKeyBoard(context, folderSearchEdit, true);
        }
    }

    /**
     * Variant that sets the OK label and whether the OK button is shown; rootDir keeps the "/"
     * default from the constructor.
     */
    public static CmdBrowserDialog createDialogWithOkText(final Context context, String title, String initialPath, int filterFlags, String infoMessage, String okText,
                                                          boolean showOkButton, boolean showCopyOption, final ResultCallback2<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFilterFlags(filterFlags);
        dialog.infoMessage = infoMessage;
        dialog.showOkButton = showOkButton;
        dialog.okText = okText;
        dialog.showCopyOption = showCopyOption;

        dialog.show();
        return dialog;
    }

    /**
     * Builds the line shown under the listing from AppSettings.copyType: 0, 1 and 2 append the
     * skip, overwrite and rename labels to the already-exists prefix. Any other value empties the
     * string, which hides the text view.
     */
    private void updateCopyOptionText() {
        String str = context.getString(R.string.file_already_exist) + " ";

        switch (AppSettings.getInstance().copyType) {
            case 0:
                str += context.getString(R.string.skip_capital);
                break;
            case 1:
                str += context.getString(R.string.overwrite_capital);
                break;
            case 2:
                str += context.getString(R.string.rename_capital);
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

    }

    /**
     * Plain factory: sets title, filter bits, info text and copy-option visibility, then shows the
     * dialog; all further setup happens in onCreate.
     */
    public static CmdBrowserDialog createDialog(final Context context, String title, String initialPath, int filterFlags, String infoMessage, boolean showCopyOption,
                                                final ResultCallback2<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFilterFlags(filterFlags);
        dialog.infoMessage = infoMessage;
        dialog.showCopyOption = showCopyOption;

        dialog.show();
        return dialog;
    }

    /**
     * Same as createDialog but can also show the background checkbox, whose state becomes the
     * second element of the result.
     */
    public static CmdBrowserDialog createDialogWithOptions(final Context context, String title, String initialPath, int filterFlags, String infoMessage, boolean showCopyOption,
                                                           boolean showBackgroundOption, final ResultCallback2<String[]> result) {
        CmdBrowserDialog dialog = new CmdBrowserDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.resultCallback = result;
        dialog.setTitle(title);
        dialog.setFilterFlags(filterFlags);
        dialog.infoMessage = infoMessage;
        dialog.showCopyOption = showCopyOption;
        dialog.showBackgroundOption = showBackgroundOption;

        dialog.show();
        return dialog;
    }

    /**
     * Creates the mount-list dialog once and reuses it. Its callback gets the index stored in the
     * chosen row: -1 is the "/" row built by showMountList, any other value indexes
     * AppSettings.storageDirs. Out-of-range indexes and folders that no longer exist or are not
     * directories are ignored; a valid folder opens at the top.
     */
    private void initDetailDialog() {
        if (detailDialog != null) {
            return;
        }
        if (detailCallback == null) {
            detailCallback = new ResultCallback2<Integer>() {
                public void onDirectoryChosen(Integer index) {
                    if (index != null) {
                        try {
                            File targetFolder = null;
                            if (index == -1) {
                                targetFolder = new File("/");
                            } else {
                                if (index >= AppSettings.storageDirs.size()) {
                                    return;
                                }
                                targetFolder = AppSettings.storageDirs.get(index);
                            }
                            if (targetFolder != null && targetFolder.exists() && targetFolder.isDirectory()) {
                                resetRestorePosition();
                                navigateTo(targetFolder, null);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }

                @Override
                public void run(Integer param) {
                    onDirectoryChosen(param);
                }

            };

        }
        detailDialog = new SystemDetailDialog(context, null, detailCallback);
        detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * With rootDir set, root means File.equals on the path as written, so the same folder spelled
     * another way does not count. With rootDir null it accepts the external storage path, that
     * path with the "/mnt" prefix toggled, or "/". Example: "/mnt/sdcard" gives rootPath2
     * "/sdcard", and "/sdcard" gives "/mnt/sdcard".
     */
    private boolean isRootDirectory(File folder) {
        String canonicalPath = folder.getAbsolutePath();
        if (TextUtils.isEmpty(canonicalPath)) {
            return false;
        }
        if (rootDir != null) {
            if (folder.equals(rootDir)) {
                return true;
            } else {
                return false;
            }
        } else {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String rootPath2 = rootPath;
            if (rootPath2.startsWith("/mnt/")) {
                rootPath2 = rootPath2.substring(4);
            } else {
                rootPath2 = "/mnt/" + rootPath2;
            }
            if (canonicalPath.equals(rootPath) || canonicalPath.equals(rootPath2) || canonicalPath.equals("/")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Two-press close: the first press only sets the flag and shows a toast; the second cancels
     * the dialog. onKeyDown consumes back itself while a parent folder can be shown, so this
     * mostly applies at the root.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce == false) {
            backPressedOnce = true;
            ToastUtil.show(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            return;
        }
        super.onBackPressed();
    }

    /**
     * -1 makes the next load scroll to the top. Callers going up call this first and then
     * overwrite both values from a popped ScrollPosition.
     */
    void resetRestorePosition() {
        restoreIndex = -1;
        restoreOffset = 0;
    }

    /**
     * Stops the filter task and pending image loads, reports null once, and unregisters the media
     * receiver; nulling the field keeps onStop from unregistering it a second time.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (filterTask != null) {
            filterTask.stopTask();
        }
        imageLoader.stop();
        if (resultCallback != null) {
            resultCallback.run(null);
            resultCallback = null;
        }

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Handles every button wired with setOnClickListener(this) in onCreate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                // The result pairs currentDir's absolute path with the checkbox state as the
                // string "true" or "false".
                String copyOption = String.valueOf(backgroundCheckBox.isChecked());
                String[] result = { currentDir.getAbsolutePath(), copyOption };
                if (resultCallback != null) {
                    resultCallback.run(result);
                    resultCallback = null;
                }
                dismiss();
                break;
            case R.id.cancel:
                if (resultCallback != null) {
                    resultCallback.run(null);
                    resultCallback = null;
                }
                dismiss();
                break;

            case R.id.optionBtn:
                // The options dialog returns {viewType, copyType}; a null or shorter array leaves
                // settings unchanged. Both values are saved to prefs, then switchView applies the
                // view type and updateCopyOptionText the copy type.
                UnZipOptionDialog.showOptions(context, UnZipOptionDialog.MODE_COPY_TYPE, AppSettings.getInstance().viewType, AppSettings.getInstance().copyType, new ResultCallback2<Integer[]>() {
                    public void onOptionsChosen(Integer[] opts) {
                        if (opts == null || opts.length < 2) {
                            return;
                        }

                        // apply user choice
                        AppSettings.getInstance().viewType = opts[0];
                        AppSettings.getInstance().copyType = opts[1];
                        AppPrefs.setIntPref(context, "sel_file_browser_viwetype_key", AppSettings.getInstance().viewType);
                        AppPrefs.setIntPref(context, "sel_file_browser_copytype_key", AppSettings.getInstance().copyType);
                        switchView();
                        updateCopyOptionText();

                    }

                    @Override
                    public void run(Integer[] param) {
                        onOptionsChosen(param);
                    }
                });
                break;
            case R.id.mountListBtn:
                StorageStats.refresh();
                showMountList();
                break;

            case R.id.createFolder:
                String dialogTitle = context.getString(R.string.title_createfolder);
                String msg = context.getString(R.string.msg_enter_directory_name);
                // These characters appear in the warning shown with the name prompt; the name
                // itself is checked by Util.isValidFileName.
                String reg = "/:*?<>|";
                String format = String.format(context.getString(R.string.msg_warning_new_name), reg);

                DialogHelper2.showPasswordDialog(context, dialogTitle, msg, "", format, new ResultCallback2<String>() {

                    // Creates the folder under currentDir when the name passes validation and no
                    // entry of that name exists, then reloads so it appears; an existing name
                    // shows a toast and stops.
                    public void onNameEntered(String foldername) {
                        try {
                            if (Util.isValidFileName(foldername)) {
                                String newName = currentDir + File.separator + foldername;
                                File newFile = new File(newName);
                                if (newFile.exists()) {
                                    ToastUtil.show(context, String.format(context.getString(R.string.msg_exist_filename), foldername), Toast.LENGTH_SHORT);
                                    return;
                                }

                                if (FileMgr.createFolder(context, currentDir, foldername)) {
                                    // 폴더를 성공적으로 생성한 경우이므로
                                    // 폴더를 재 로딩한다.
                                    reloadCurrentDir();
                                }
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }

                    @Override
                    public void run(String newName) {
                        onNameEntered(newName);
                    }
                });
                break;

            case R.id.shortCutBtn:
                // Opens the spinner dropdown only while the dialog is showing and its context is
                // alive.
                if (ActivityUtil.isContextDestroyed(context)) {
                    return;
                }
                if (!this.isShowing()) {
                    return;
                }
                try {
                    shortCutSpinner.performClick();
                } catch (Exception e) {
                    LogUtil.e(logTag, "Error performing spinner click", e);
                }
                break;
            case R.id.filterIv:
                // Closing the bar stops any running search, clears the query and matches, and
                // refreshes the adapter so getView drops the highlights. Opening it just resets
                // the same state and shows the keyboard; matching starts from the TextWatcher once
                // text is typed.
                if (filterEdit.getVisibility() == View.VISIBLE) {
                    filterEdit.setVisibility(View.GONE);
                    filterMoveLayout.setVisibility(View.GONE);
                    KeyboardUtil.hideKeyBoard(context, filterEdit);

                    if (filterTask != null) {
                        filterTask.stopTask();
                    }
                    filterEdit.setText("");
                    filterText = "";
                    matchIndex = -1;
                    matchPositions.clear();
                    filterIcon.setImageResource(filterOffIcon);
                    if (listMode) {
                        listAdapter.notifyDataSetChanged();
                    } else {
                        gridAdapter.notifyDataSetChanged();
                    }
                } else {
                    filterEdit.setVisibility(View.VISIBLE);
                    KeyboardUtil.showKeyBoard(context, filterEdit, true);
                    filterEdit.setText("");
                    filterText = "";
                    matchIndex = -1;
                    matchPositions.clear();
                    filterIcon.setImageResource(filterOnIcon);

                }
                break;
            case R.id.filterMoveLayout:
                // Steps to the next match and wraps to the first. Example: matchPositions [4, 9,
                // 15] with matchIndex 2 moves to 3, wraps to 0 and selects row 4. With no matches
                // matchIndex becomes 0 and the size check skips selection.
                matchIndex++;
                if (matchIndex >= matchPositions.size()) {
                    matchIndex = 0;
                }
                if (matchIndex >= 0) {
                    try {
                        if (matchIndex < matchPositions.size()) {
                            if (listMode) {
                                listView.setSelection((Integer) matchPositions.get(matchIndex));
                            } else {
                                gridView.setSelection((Integer) matchPositions.get(matchIndex));
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                break;
        }
    }

    /**
     * Builds the UI in a fixed order: theme and layout, view lookup, listeners, currentDir from
     * initialPath, the media receiver, inflater and thumbnails, option visibility, then shortcuts
     * before the first load. setupShortCuts must run before reloadCurrentDir because navigateTo
     * calls selectShortCut, which reads shortCutAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtil.isUsingLightTheme(context);
        int themeIndex = lightTheme ? 2 : 0;
        filterOnIcon = DialogHelper2.getCancelFilterIcon(themeIndex);
        filterOffIcon = DialogHelper2.getFilterIcon(themeIndex);
        // Each theme has its own layout and its own text color for the highlighted folder row.
        if (!lightTheme) {
            setContentView(R.layout.cmd_browser_dialog);
            highlightColor = 0xffc0aa2c;
        } else {
            setContentView(R.layout.cmd_browser_dialog_light);
            highlightColor = 0xffff8000;
        }
        // Stretches the dialog window to the full screen in both directions.
        this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        this.listMode = AppSettings.getInstance().viewType == 0 ? true : false;
        this.displayMode = AppSettings.getInstance().fileNameDisplayType;
        this.scrollStack = new Stack();

        this.shortCutSpinner = (Spinner) this.findViewById(R.id.shortCutSpinner);
        this.loadingBar = (ProgressBar) this.findViewById(R.id.loadingBar);
        this.shortCutButton = (ImageView) this.findViewById(R.id.shortCutBtn);
        this.pathView = (PathNavigationView) findViewById(R.id.currentDir);
        pathView.setDarkMode(!lightTheme);
        CmdBrowserDialogExtKt.bindPathNavigation(this);
        this.okButton = (Button) findViewById(R.id.ok);
        this.cancelButton = (Button) findViewById(R.id.cancel);
        this.optionButton = (ImageButton) findViewById(R.id.optionBtn);
        this.mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        this.createFolderButton = (Button) findViewById(R.id.createFolder);

        this.listView = (ListView) findViewById(R.id.listview);
        this.gridView = (GridView) findViewById(R.id.gridview);
        this.fileInfoText = (TextView) findViewById(R.id.fileInfoTv);
        this.infoScroll = (ScrollView) findViewById(com.dalvero.myedit.R.id.scrollView);
        this.copyOptionText = (TextView) findViewById(R.id.copyOptionTv);
        this.backgroundCheckBox = (CheckBox) findViewById(R.id.backGroundChkbx);
        this.copyOptionLayout = (ViewGroup) findViewById(R.id.copyOptionLayout);

        // 여기서 필터를 설정해준다.
        this.filterIcon = (ImageView) findViewById(R.id.filterIv);
        this.filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        this.filterEdit = (EditText) findViewById(R.id.filterEd);
        this.emptyView = findViewById(R.id.emptyView);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        filterEdit.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Blank text or text under two characters is ignored, leaving earlier matches in
            // place. Longer text stops the running search, stores the lower-cased query, clears
            // matches and starts a new FolderSearchTask. Example: typing "a" does nothing; "Ab"
            // starts a search for "ab".
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.trim().length() == 0 || text.length() < 2) {
                    // 2글자 이상만 검색되도록...
                    return;
                }
                if (filterTask != null) {
                    filterTask.stopTask();
                }
                filterText = text.toLowerCase();
                matchPositions.clear();
                matchIndex = -1;
                filterTask = new FolderSearchTask(filterText);
                filterTask.startTask();
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (filterTask != null) {
                    filterTask.stopTask();
                }
            }
        });

        // List taps: folders navigate and matching files are returned. Rows whose file is null or
        // gone are ignored.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileItem fi = (FileItem) listAdapter.getItem(position);
                    if (fi != null) {
                        File file = fi.file;
                        if (file != null && file.exists()) {
                            // collectEntries sets type 2 on folders and 1 on files. ".." pops the
                            // saved position; any other folder pushes the current one and resets,
                            // so the child opens at the top. Passing currentDir as the origin lets
                            // the new listing highlight the folder just left.
                            if (fi.type == 2) {
                                // Selection has changed to some directory
                                if (fi.name.equals("..")) {
                                    resetRestorePosition();
                                    if (!scrollStack.isEmpty()) {
                                        ScrollPosition sp = (ScrollPosition) scrollStack.pop();
                                        restoreIndex = sp.position;
                                        restoreOffset = sp.offset;
                                    }
                                } else {
                                    saveScrollPosition();
                                    resetRestorePosition();
                                }
                                navigateTo(file, currentDir);
                            } else if (fi.type == 1) {
                                // Files are returned only when bit 2, 8 or 0x10 is set in
                                // filterFlags; otherwise a tap on a file does nothing.
                                if ((filterFlags & 2) == 2 || (filterFlags & 8) == 8
                                        || (filterFlags & 0x10) == 16) {
                                    String copyOption = String.valueOf(backgroundCheckBox.isChecked());
                                    String[] result = { file.getAbsolutePath(), copyOption };
                                    if (resultCallback != null) {
                                        resultCallback.run(result);
                                        resultCallback = null;
                                    }
                                    dismiss();
                                }
                            }
                        }
                    }
                }
            }
        });
        // Same handling as the list taps, for grid cells.
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileItem fi = (FileItem) gridAdapter.getItem(position);
                    if (fi != null) {
                        File file = fi.file;
                        if (file != null && file.exists()) {
                            if (fi.type == 2) {
                                // Selection has changed to some directory
                                if (fi.name.equals("..")) {
                                    resetRestorePosition();
                                    if (!scrollStack.isEmpty()) {
                                        ScrollPosition sp = (ScrollPosition) scrollStack.pop();
                                        restoreIndex = sp.position;
                                        restoreOffset = sp.offset;
                                    }
                                } else {
                                    saveScrollPosition();
                                    resetRestorePosition();
                                }
                                navigateTo(file, currentDir);
                            } else if (fi.type == 1) {
                                if ((filterFlags & 2) == 2 || (filterFlags & 8) == 8
                                        || (filterFlags & 0x10) == 16) {
                                    String copyOption = String.valueOf(backgroundCheckBox.isChecked());
                                    String[] result = { file.getAbsolutePath(), copyOption };
                                    resultCallback.run(result);
                                    dismiss();
                                }
                            }
                        }
                    }
                }
            }
        });

        // Only the widget for the current mode is visible; switchView swaps them later.
        if (listMode) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }

        // The dialog handles cancel itself: stopping tasks and image loads, reporting null and
        // unregistering the receiver.
        setOnCancelListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        DialogHelper.registerDialog(this);

        // initialPath must be non-null here, since new File(null) throws NullPointerException.
        this.currentDir = new File(initialPath);

        // 미디어가 활성화/비활성화 되는 이벤트를 처리한다.
        mediaReceiver = new MediaEventReceiver();
        // From API 33 the receiver is registered with an explicit export flag; earlier versions
        // use the two-argument overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        thumbNail = FileThumbNail.create(context);

        // The info area is shown only for a non-empty message.
        if (infoMessage != null && infoMessage.length() != 0) {
            infoScroll.setVisibility(View.VISIBLE);
            fileInfoText.setText(infoMessage);
        } else {
            infoScroll.setVisibility(View.GONE);
        }

        okButton.setText(this.okText);
        if (!showOkButton) {
            okButton.setVisibility(View.INVISIBLE); // 안보이면서 공간 유지
        }

        if (!showCopyOption) {
            copyOptionLayout.setVisibility(View.GONE);
        }

        // Shortcuts come first because the first load syncs the spinner; the load itself runs on a
        // background thread and attaches its adapter later.
        setupShortCuts();
        reloadCurrentDir();
        updateCopyOptionText();

        try {
            // When shown, the background checkbox is enabled only if an UnZipServiceManager
            // instance exists; when the option is off the checkbox is hidden.
            if (showBackgroundOption) {
                backgroundCheckBox.setVisibility(View.VISIBLE);
                if (UnZipServiceManager.getInstance() != null) {
                    backgroundCheckBox.setEnabled(true);
                } else {
                    backgroundCheckBox.setEnabled(false);
                }
            } else {
                backgroundCheckBox.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Text color for the highlighted folder row; set in onCreate from the theme.
     */
    private int highlightColor;

    /**
     * Back first closes an open search form. Otherwise, below the root and with a parent
     * available, it shows the parent with the current folder highlighted and restores the position
     * saved when this folder was entered. The restore values are set after navigateTo; this works
     * because the loader delivers its results through runOnUiThread, and that task cannot run
     * until this handler returns.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeFolderSearch()) {
                return true;
            }
            if (isRootDirectory(currentDir) == false && currentDir.getParentFile() != null) {
                navigateTo(currentDir.getParentFile(), currentDir);
                resetRestorePosition();
                if (!scrollStack.isEmpty()) {
                    ScrollPosition sp = (ScrollPosition) scrollStack.pop();
                    restoreIndex = sp.position;
                    restoreOffset = sp.offset;
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing any key other than back clears backPressedOnce, so only consecutive back presses
     * close the dialog.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                backPressedOnce = false;
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Unregisters the receiver if onCancel has not already done so, and empties both adapters'
     * item lists. Failures are logged, not thrown.
     */
    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (mediaReceiver != null) {
                context.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }

            if (listAdapter != null) {
                if (listAdapter.items != null) {
                    listAdapter.items.clear();
                }
            }

            if (gridAdapter != null) {
                if (gridAdapter.items != null) {
                    gridAdapter.items.clear();
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }

    /**
     * Lists "/" first, tagged -1, then every readable storage directory tagged with its index in
     * AppSettings.storageDirs; the tag is what detailCallback gets back. Example: storageDirs [A,
     * B] with B unreadable gives rows "/" (-1) and A (0). Nothing is shown when there are no
     * storage directories.
     */
    public void showMountList() {
        if (AppSettings.storageDirs.size() == 0) {
            return;
        }
        initDetailDialog();
        BitmapDrawable folderIcon = null;
        BitmapDrawable internalIcon = null;
        BitmapDrawable externalIcon = null;

        try {
            int themeIndex = lightTheme ? 2 : 0;
            // A failed lookup or cast leaves the remaining icons null; the rows are still built.
            folderIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper2.getDataUsageIcon(themeIndex));
            internalIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper2.getPhoneIcon(themeIndex));
            externalIcon = (BitmapDrawable) context.getResources().getDrawable(DialogHelper2.getSdCardIcon(themeIndex));
        } catch (Exception e) {
            LogUtil.e(e);
        }


        ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
        for (int i = 0; i < AppSettings.storageDirs.size(); i++) {
            if (i == 0) {
                // 첫번째는 무조건 "/"...
                File file = new File("/");
                if (file.exists() && file.canRead()) {
                    SpannableStringBuilder name = null;
                    name = new SpannableStringBuilder("/");
                    MenuItem2 menuItem = new MenuItem2(name, -1, folderIcon, null);
                    items.add(menuItem);
                }
            }

            File file = AppSettings.storageDirs.get(i);
            if (file.exists() && file.canRead()) {
                BitmapDrawable bd = null;
                // The external storage folder gets the phone icon, every other storage dir the
                // card icon.
                if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), file)) {
                    bd = internalIcon;
                } else {
                    bd = externalIcon;
                }
                SpannableStringBuilder name = null;
                name = new SpannableStringBuilder(file.getName() + "\n" + file.getAbsolutePath());
                MenuItem2 menuItem = new MenuItem2(name, i, bd, null);
                items.add(menuItem);
            }
        }

        // Items are replaced on each opening of the reused dialog, and it is scrolled back to the
        // top.
        detailDialog.setCallback(detailCallback);
        detailDialog.setItems(items);
        detailDialog.setTag(null);
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    public void setShowZipThumbs(boolean showZipThumbs) {
        this.showZipThumbs = showZipThumbs;
    }

    /**
     * Bits read by collectEntries: 2 lists every file, 8 lists files whose media type has high
     * nibble 16 (except 20), 0x10 lists files whose extension ends in ttf, and 4 lists folders.
     * Bits 2, 8 and 0x10 also let a file tap return its path.
     */
    public void setFilterFlags(int filterFlags) {
        this.filterFlags = filterFlags;
    }

    /**
     * Switches to newDir: clears the filter query, cancels the current adapter so its loader drops
     * its results, and builds a new adapter whose constructor starts loading. The second argument
     * is the folder just left, highlighted in the new listing when it is a child. Only the adapter
     * for the current mode is rebuilt; switchView compares directories to catch the other one
     * being stale. A null newDir is ignored.
     */
    void navigateTo(File newDir, File from) {
        if (newDir == null) {
            return;
        }
        filterText = "";
        this.currentDir = newDir;
        if (listMode) {
            if (listAdapter != null) {
                // quit loaders of current adapter to disallow them rewriting
                // new adapter fields
                listAdapter.cancelLoad();
            }
            // The new adapter is not attached here; its loader attaches it after listing.
            listAdapter = new ListFolderAdapter(currentDir, from);
        } else {
            if (gridAdapter != null) {
                // quit loaders of current adapter to disallow them rewriting
                // new adapter fields
                gridAdapter.cancelLoad();
            }
            gridAdapter = new GridFolderAdapter(currentDir, from);
        }
        selectShortCut(currentDir);

        closeFolderSearch();
    }

    /**
     * List-mode adapter. The constructor puts the ".." row in items when needed and starts a
     * FileLoaderThread that later appends the sorted entries and attaches this adapter to
     * listView.
     */
    private class ListFolderAdapter extends DirectoryAdapter {

        private ImageView iconView;
        private TextView sizeView, nameView, infoView;

        public ListFolderAdapter(File directory, File selectedFile) {
            // When the entry left is a file, isFileMode is true and no folder is highlighted.
            if (selectedFile != null) {
                isFileMode = selectedFile.isFile();
            }
            cancelled = false;
            items = new ArrayList<FileItem>(150);
            pendingItems = new ArrayList<FileItem>(150);

            LogUtil.v(logTag, "showDirectory( " + directory + " )");
            this.directory = directory;
            this.selectedFile = selectedFile;
            // For a missing path or a non-directory no loader starts, so this adapter is never
            // attached and the view keeps the previous listing.
            if (!directory.exists()) {
                LogUtil.w(logTag, "Attepted traversing to non-existing path: " + directory);
                return; // Attempted to navigate to a non-existing file
            }
            if (!this.directory.isDirectory()) {
                LogUtil.w(logTag, "Attempted traversing to non-directory path: " + directory);
                return; // Attempted to navigate to a non-directory entry
            }

            // Below the root the ".." row comes first, so the loaded entries follow it from
            // position 1.
            if (isRootDirectory(this.directory) == false) {
                // First entry is always parent directory
                FileItem fi = new FileItem(this.directory.getParentFile(), 2, 0, true, "..");
                fi.infoFilled = true;
                items.add(fi);
            }

            // New thread to load files
            FileLoaderThread loader = new FileLoaderThread(listView, this);
            loader.showLoading();
            loader.start();
        }

        /**
         * Read by the loader's shouldAbort, which keeps it from attaching this adapter once a
         * newer one exists.
         */
        public void cancelLoad() {
            cancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                // Out-of-range positions return null, which the click handlers and getView skip.
                if (position < 0 || position >= items.size()) {
                    return null;
                } else {
                    return items.get(position);
                }
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one row: recycles convertView, fills missing item info, highlights the filter
         * match, then sets the icon and texts by item type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout rowView;
            if (convertView == null) {
                int layout = 0;
                // Inflated only for a new row; the layout depends on the theme and on displayMode,
                // where 1 chooses the full-name layout.
                if (!lightTheme) {
                    if (displayMode == 1) {
                        layout = R.layout.file_browser_item_fullname;
                    } else {
                        layout = R.layout.file_browser_item;
                    }
                } else {
                    if (displayMode == 1) {
                        layout = R.layout.file_browser_item_fullname_light;
                    } else {
                        layout = R.layout.file_browser_item_light;
                    }
                }
                rowView = (RelativeLayout) inflater.inflate(layout, parent, false);
            } else {
                rowView = (RelativeLayout) convertView;
            }

            FileItem fi = (FileItem) getItem(position);
            if (fi != null) {
                // Item info is filled lazily on first bind; the ".." row is created with
                // infoFilled already set.
                if (!fi.infoFilled) {
                    FileUtil.fillItemfoForViewingOnDialog(context, fi, true, displayMode);
                }

                iconView = (ImageView) rowView.findViewById(R.id.file_icon);
                // remember the currently displayed position in the thumbnail
                // imageView's tag.
                iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
                sizeView = (TextView) rowView.findViewById(R.id.file_size);
                nameView = (TextView) rowView.findViewById(R.id.file_name);
                infoView = (TextView) rowView.findViewById(R.id.file_info);

                // The default text colors are captured once from the first row and reapplied on
                // every bind, so a recycled row does not keep the highlight color of a folder it
                // showed before.
                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                int index = -1;
                // Highlights the first occurrence of the query in the display name. Example:
                // "MyPhotos" with query "pho" gives index 2 and end 5, so "Pho" gets the highlight
                // background and black text.
                if (StringUtils.isNotNull(filterText)) {
                    index = fi.displayName.toLowerCase().indexOf(filterText);
                }

                if (index >= 0) {
                    int end = index + filterText.length();
                    SpannableStringBuilder span = new SpannableStringBuilder(fi.displayName);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps both spans from growing over text inserted at
                    // their edges.
                    span.setSpan(new BackgroundColorSpan(highlightBgColor), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(Color.BLACK), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(span);
                } else {
                    nameView.setText(fi.displayName);
                }
                nameView.setTextColor(textColors);

                // Files first get the default icon for their media type, then an async load may
                // replace it. For 80 an archive thumbnail loads only when showZipThumbs is set;
                // otherwise the default icon stays. Other types load through mediaOptions when
                // their high nibble is 64 and through displayAudio when it is 48.
                if (fi.type == 1) {
                    int type = fi.mediaType & 0xf0;
                    thumbNail.setImageDrawable(iconView, fi.mediaType);

                    // Cases 17, 18, 19 and 22 all share high nibble 16 (for example 17 & 0xf0 =
                    // 16). They are loaded through displayImage with zipOptions.
                    switch (fi.mediaType) {
                        case 17:
                        case 18:
                        case 19:
                        case 22: {
                            Uri uri = Uri.fromFile(fi.file);
                            String uriString = uri.toString();
                            imageLoader.displayImage(uriString, iconView, zipOptions, position, null);
                            break;
                        }
                        case 80: {
                            if (showZipThumbs) {
                                Uri uri = Uri.fromFile(fi.file);
                                String uriString = uri.toString();
                                imageLoader.displayNetworkImage(uriString, ArchiveType.ZIP, iconView, zipOptions, position, null);
                            } else if (type == 64) {
                                if (mediaOptions != null) {
                                    Uri uri = Uri.fromFile(fi.file);
                                    String uriString = uri.toString();
                                    imageLoader.displayImage(uriString, iconView, mediaOptions, position, null);
                                }

                            } else if (type == 48) {
                                Uri uri = Uri.fromFile(fi.file);
                                String uriString = uri.toString();
                                imageLoader.displayAudio(uriString, iconView, appOptions, position, null);
                            }
                            break;
                        }
                        default:
                            if (type == 64) {
                                if (mediaOptions != null) {
                                    Uri uri = Uri.fromFile(fi.file);
                                    String uriString = uri.toString();
                                    imageLoader.displayImage(uriString, iconView, mediaOptions, position, null);
                                }

                            } else if (type == 48) {
                                Uri uri = Uri.fromFile(fi.file);
                                String uriString = uri.toString();
                                imageLoader.displayAudio(uriString, iconView, appOptions, position, null);
                            }
                            break;
                    }

                    sizeView.setText(fi.sizeText);
                    sizeView.setVisibility(View.VISIBLE);
                    infoView.setText(fi.infoText);
                    infoView.setVisibility(View.VISIBLE);
                } else if (fi.type == 2) {
                    iconView.setImageDrawable(thumbNail.mFolderDrawable);
                    infoView.setText(fi.infoText);
                    infoView.setVisibility(View.VISIBLE);
                    sizeView.setVisibility(View.INVISIBLE);

                    if (fi.highlighted) {
                        nameView.setTextColor(highlightColor);
                    }

                } else {
                    // Any other type shows the unknown icon with size and info hidden.
                    iconView.setImageDrawable(thumbNail.mUnknownDrawable);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }
            }

            return rowView;
        }
    }

    /**
     * Grid-mode twin of ListFolderAdapter with the same loading, filter highlight and icon choice,
     * but each cell shows only icon and name, item info is filled with false instead of true, and
     * the check icon is always hidden.
     */
    private class GridFolderAdapter extends DirectoryAdapter {

        private ImageView iconView;
        private TextView nameView;
        private ImageView checkIcon;

        /**
         * The constructor matches ListFolderAdapter's: ".." first below the root, and the loader
         * attaches this adapter to gridView.
         */
        public GridFolderAdapter(File directory, File selectedFile) {
            if (selectedFile != null) {
                isFileMode = selectedFile.isFile();
            }
            cancelled = false;
            items = new ArrayList<FileItem>(150);
            pendingItems = new ArrayList<FileItem>(150);

            LogUtil.v(logTag, "showDirectory( " + directory + " )");
            this.directory = directory;
            this.selectedFile = selectedFile;
            if (!directory.exists()) {
                LogUtil.w(logTag, "Attepted traversing to non-existing path: " + directory);
                return; // Attempted to navigate to a non-existing file
            }
            if (!this.directory.isDirectory()) {
                LogUtil.w(logTag, "Attempted traversing to non-directory path: " + directory);
                return; // Attempted to navigate to a non-directory entry
            }
            if (isRootDirectory(this.directory) == false) {
                // First entry is always parent directory
                FileItem fi = new FileItem(this.directory.getParentFile(), 2, 0, true, "..");
                fi.infoFilled = true;
                items.add(fi);
            }

            // New thread to load files
            FileLoaderThread loader = new FileLoaderThread(gridView, this);
            loader.showLoading();
            loader.start();
        }

        public void cancelLoad() {
            cancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                if (position < 0 || position >= items.size()) {
                    return null;
                } else {
                    return items.get(position);
                }
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout rowView;
            if (convertView == null) {
                if (!lightTheme) {
                    rowView = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
                } else {
                    rowView = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
                }
            } else {
                rowView = (RelativeLayout) convertView;
            }

            FileItem fi = (FileItem) getItem(position);
            if (fi != null) {
                if (!fi.infoFilled) {
                    FileUtil.fillItemfoForViewingOnDialog(context, fi, false, displayMode);
                }
                iconView = (ImageView) rowView.findViewById(R.id.folderIcon);
                // remember the currently displayed position in the thumbnail
                // imageView's tag.
                iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                nameView = (TextView) rowView.findViewById(R.id.folderName);
                checkIcon = (ImageView) rowView.findViewById(R.id.file_selchk);

                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                int index = -1;
                if (StringUtils.isNotNull(filterText)) {
                    index = fi.displayName.toLowerCase().indexOf(filterText);
                }

                if (index >= 0) {
                    int end = index + filterText.length();
                    SpannableStringBuilder span = new SpannableStringBuilder(fi.displayName);
                    span.setSpan(new BackgroundColorSpan(highlightBgColor), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(Color.BLACK), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(span);
                } else {
                    nameView.setText(fi.displayName);
                }

                nameView.setTextColor(textColors);

                if (fi.type == 1) {
                    int type = fi.mediaType & 0xf0;
                    thumbNail.setImageDrawable(iconView, fi.mediaType);

                    switch (fi.mediaType) {
                        case 17:
                        case 18:
                        case 19:
                        case 22: {
                            Uri uri = Uri.fromFile(fi.file);
                            String uriString = uri.toString();
                            imageLoader.displayImage(uriString, iconView, zipOptions, position, null);

                            break;
                        }
                        case 80: {
                            if (showZipThumbs) {
                                Uri uri = Uri.fromFile(fi.file);
                                String uriString = uri.toString();
                                imageLoader.displayNetworkImage(uriString, ArchiveType.ZIP, iconView, zipOptions, position, null);
                            } else if (type == 64) {
                                if (mediaOptions != null) {
                                    Uri uri = Uri.fromFile(fi.file);
                                    String uriString = uri.toString();
                                    imageLoader.displayImage(uriString, iconView, mediaOptions, position, null);
                                }

                            } else if (type == 48) {
                                Uri uri = Uri.fromFile(fi.file);
                                String uriString = uri.toString();
                                imageLoader.displayAudio(uriString, iconView, appOptions, position, null);
                            }
                            break;
                        }
                        default:
                            if (type == 64) {
                                if (mediaOptions != null) {
                                    Uri uri = Uri.fromFile(fi.file);
                                    String uriString = uri.toString();
                                    imageLoader.displayImage(uriString, iconView, mediaOptions, position, null);
                                }

                            } else if (type == 48) {
                                Uri uri = Uri.fromFile(fi.file);
                                String uriString = uri.toString();
                                imageLoader.displayAudio(uriString, iconView, appOptions, position, null);
                            }
                            break;
                    }

                } else if (fi.type == 2) {
                    iconView.setImageDrawable(thumbNail.mFolderDrawable);
                    if (fi.highlighted) {
                        nameView.setTextColor(highlightColor);
                    }
                } else {
                    iconView.setImageDrawable(thumbNail.mUnknownDrawable);
                }

                checkIcon.setVisibility(View.GONE);

            }

            return rowView;
        }
    }

    /**
     * Closes the picker when storage is ejected, removed, unmounted or shared.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, and an IntentFilter with no data scheme
            // matches only intents without data, so the scheme is required.
            filter.addDataScheme("file");
            return filter;
        }

        /**
         * Ignored once the dialog is hidden or its Activity is finishing; otherwise reports null
         * once and dismisses the dialog.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(logTag, "Received MEDIA event: " + intent);
            Context dialogContext = CmdBrowserDialog.this.context;
            if (!CmdBrowserDialog.this.isShowing() || (dialogContext != null && dialogContext instanceof Activity && ((Activity) dialogContext).isFinishing())) {
                return;
            }

            if (resultCallback != null) {
                resultCallback.run(null);
                resultCallback = null;
            }
            try {
                CmdBrowserDialog.this.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * State shared between an adapter and its FileLoaderThread: the loader fills pendingItems off
     * the UI thread, and postResults appends them to items on the UI thread. selectedFile is the
     * folder to highlight and is cleared after its first match; cancelled tells the loader to
     * stop; textColors caches the default name colors.
     */
    private abstract class DirectoryAdapter extends BaseAdapter {

        protected ArrayList items;
        protected ArrayList pendingItems;
        protected File directory;
        protected File selectedFile;
        protected boolean isFileMode;
        protected boolean cancelled;
        protected ColorStateList textColors;

    }

    /**
     * Lists one adapter's directory off the UI thread and delivers the result. Exactly one of
     * listView or gridView is set by the constructor used, and postResults attaches the adapter to
     * whichever is non-null.
     */
    private class FileLoaderThread extends Thread {
        ListView listView;
        GridView gridView;
        DirectoryAdapter folderAdapter;

        public FileLoaderThread(ListView listView, DirectoryAdapter folderAdapter) {
            this.listView = listView;
            this.folderAdapter = folderAdapter;
            // Priority 9 is one below Thread.MAX_PRIORITY (10).
            setPriority(9);
        }

        public FileLoaderThread(GridView gridView, DirectoryAdapter folderAdapter) {
            this.gridView = gridView;
            this.folderAdapter = folderAdapter;
            setPriority(9);
        }

        /**
         * True once the adapter was replaced or the host Activity is missing or finishing; checked
         * between stages and again inside each UI runnable.
         */
        private boolean shouldAbort() {
            return (folderAdapter == null || folderAdapter.cancelled || getHostActivity() == null || getHostActivity().isFinishing());
        }

        protected Void loadFiles(Void... parm) {
            File[] entries = null;
            try {
                // File.listFiles returns null on an I/O error or when the path is not a directory;
                // that and an empty folder both skip collection, and postResults still runs and
                // shows the empty view.
                entries = folderAdapter.directory.listFiles();
            } catch (Exception e) {
                LogUtil.e(e);
            }

            if (entries == null || entries.length == 0) {
                return null;
            }

            if (shouldAbort()) {
                return null;
            }

            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                LogUtil.e(ex);
            }

            collectEntries(entries);
            return null;
        }

        /**
         * Runs on the UI thread: hides the spinner, shows the empty view when nothing was loaded,
         * appends the pending entries after any ".." row, attaches the adapter and then restores
         * the scroll position.
         */
        protected void postResults(Void result) {
            if (getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shouldAbort()) {
                        return;
                    }
                    try {
                        int index = 0;
                        loadingBar.setVisibility(View.GONE);
                        // The ".." row is not in pendingItems, so the empty view shows for an
                        // empty folder even when ".." is listed.
                        if (folderAdapter.pendingItems.size() > 1) {
                            emptyView.setVisibility(View.GONE);
                        } else if (folderAdapter.pendingItems.size() == 1) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // assign new data to items list
                        folderAdapter.items.addAll(folderAdapter.pendingItems);

                        if (listView != null) {
                            listView.setAdapter(folderAdapter);
                        } else {
                            gridView.setAdapter(folderAdapter);
                        }

                        // The list is positioned at once and again after 100 ms; the second pass
                        // also clears this thread's listView reference.
                        if (listView != null) {
                            listView.setSelectionFromTop((restoreIndex >= 0 ? restoreIndex : index), restoreOffset);
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (shouldAbort()) {
                                        return;
                                    }
                                    listView.setSelectionFromTop((restoreIndex < 0 ? 0 : restoreIndex), restoreOffset);
                                    listView = null;
                                }
                            }, 100);
                        } else {
                            // Grid: selects the saved row after 100 ms, then after 50 ms more
                            // scrolls by the saved pixel offset to recover the partly hidden row.
                            gridView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (shouldAbort()) {
                                        return;
                                    }
                                    gridView.setSelection(restoreIndex < 0 ? 0 : restoreIndex);
                                    if (restoreOffset != 0) {
                                        gridView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                gridView.smoothScrollBy(restoreOffset, 0);
                                            }
                                        }, 50);
                                    }
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });

        }

        /**
         * Shows the spinner while loading. Called from the adapter constructor on the UI thread,
         * where runOnUiThread runs the task immediately.
         */
        public void showLoading() {
            if (getHostActivity() == null || getHostActivity().isFinishing()) {
                return;
            }
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shouldAbort()) {
                        return;
                    }
                    try {
                        loadingBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }

                }
            });

        }

        /**
         * Called by worker threads to collect entry information. Items are added to the pending list of the adapter.
         *
         * @param entries
         *            a list of entries to process.
         */
        public void collectEntries(File[] entries) {

            // Files pass by the first filter bit that is set, in the order 2, 8, 0x10, so with bit
            // 2 every file is listed; folders are listed only with bit 4. Example: flags 12 lists
            // folders and files whose media type has high nibble 16 other than 20; flags 20 lists
            // folders and files whose extension ends in ttf, in any case.
            List<FileItem> unknownList = new ArrayList<FileItem>();
            List<FileItem> directoryList = new ArrayList<FileItem>();
            FileItem fi;

            // Go through all files, add everything under given path to list
            for (File entry : entries) {
                if (entry.isFile()) {
                    if ((filterFlags & 2) == 2) {
                        fi = new FileItem(entry);
                        fi.type = 1;
                        unknownList.add(fi);
                    } else if ((filterFlags & 8) == 8) {
                        fi = new FileItem(entry);
                        int type = FileUtil.getMediaTypeOfFile(entry);
                        if ((type & 0xf0) == 16 && type != 20) {
                            fi.type = 1;
                            fi.mediaType = type;
                            unknownList.add(fi);
                        }
                    } else if ((filterFlags & 0x10) == 16) {
                        String ext = FileUtil.getExtension(entry);
                        if (StringUtils.isNotNull(ext) && ext.toLowerCase().endsWith("ttf")) {
                            fi = new FileItem(entry);
                            fi.type = 1;
                            unknownList.add(fi);
                        }
                    }
                } else if (entry.isDirectory()) {
                    if ((filterFlags & 4) == 4) {
                        fi = new FileItem(entry);
                        fi.type = 2;
                        // Marks the first folder named like the one just left, then clears
                        // selectedFile so no later folder is marked; skipped when the entry left
                        // was a file.
                        if (folderAdapter.selectedFile != null && !folderAdapter.isFileMode) {
                            if (folderAdapter.selectedFile.getName().equals(fi.name)) {
                                fi.highlighted = true;
                                folderAdapter.selectedFile = null;
                            }
                        }
                        directoryList.add(fi);
                    }
                }
            }

            // Case-insensitive name order; folders go into pendingItems before files.
            Comparator<FileItem> comp = new Comparator<FileItem>() {
                public int compare(FileItem lhs, FileItem rhs) {
                    return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
                }
            };

            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                LogUtil.e(ex);
            }

            Collections.sort(unknownList, comp);
            Collections.sort(directoryList, comp);

            for (FileItem item : directoryList) {
                folderAdapter.pendingItems.add(item);
            }
            for (FileItem item : unknownList) {
                folderAdapter.pendingItems.add(item);
            }

            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                LogUtil.e(ex);
            }

        }

        /**
         * Checks for abort before and after listing; an aborted load never posts, so a replaced
         * adapter is never attached.
         */
        @Override
        public void run() {
            super.run();
            if (shouldAbort()) {
                return;
            }

            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                LogUtil.e(ex);
            }

            if (shouldAbort()) {
                return;
            }
            loadFiles(new Void[] { null });

            if (shouldAbort()) {
                return;
            }

            try {
                Thread.sleep(0);
            } catch (InterruptedException ex) {
                LogUtil.e(ex);
            }

            postResults(null);
        }

    }

    /**
     * Scans the current adapter's item names for the lower-cased query and records every matching
     * position; onPostExecute moves the results into matchPositions.
     */
    private class FolderSearchTask extends CommonTask<Void, Void, Void> {
        private String query;
        private boolean cancelled = false;
        private int firstMatch = -1;
        private ArrayList found = new ArrayList();

        public FolderSearchTask(String query) {
            this.query = query;
        }

        /**
         * 작업을 중단시켜야 하는지 여부를 반환한다.
         */
        private boolean shouldStop() {
            // True after stopTask or once the task itself is cancelled.
            return (cancelled || isCancelled());
        }

        /**
         * Sets the flag and cancels only on the first call.
         */
        public void stopTask() {
            if (cancelled == false) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * The match test is case-insensitive containment against fi.name; the first match is kept
         * apart so the view can jump to it. getCount is read on each pass, and an exception is
         * logged and ends the scan with what was found so far.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if (shouldStop()) {
                return null;
            }
            int i = 0;
            if (listMode) {
                if (listAdapter != null) {
                    try {
                        ListFolderAdapter adapter = listAdapter;
                        for (i = 0; i < adapter.getCount(); i++) {
                            if (shouldStop()) {
                                return null;
                            }
                            FileItem fi = (FileItem) adapter.getItem(i);
                            if (fi.name.toLowerCase().contains(query)) {
                                if (firstMatch == -1) {
                                    firstMatch = i;
                                }
                                found.add(i);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

            } else {
                if (gridAdapter != null) {
                    try {
                        GridFolderAdapter adapter = gridAdapter;
                        for (i = 0; i < adapter.getCount(); i++) {
                            if (shouldStop()) {
                                return null;
                            }
                            FileItem fi = (FileItem) adapter.getItem(i);
                            if (fi.name.toLowerCase().contains(query)) {
                                if (firstMatch == -1) {
                                    firstMatch = i;
                                }
                                found.add(i);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }

            return null;
        }

        /**
         * Publishes matches unless stopped: replaces matchPositions, shows the next-match button
         * only when something matched, refreshes the adapter so rows are highlighted, and jumps to
         * the first match after 100 ms. matchIndex becomes 0 there, so the first tap on next goes
         * to the second match. Example: found [3, 7] selects row 3, then taps go to 7 and back to
         * 3.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (shouldStop()) {
                return;
            }
            matchPositions.clear();
            matchPositions.addAll(found);
            matchIndex = -1;
            filterIcon.setImageResource(filterOnIcon);

            if (matchPositions.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                if (firstMatch >= 0) {
                    matchIndex = 0;
                    listView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listView.setSelection(firstMatch);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (firstMatch >= 0) {
                    matchIndex = 0;
                    gridView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            gridView.setSelection(firstMatch);
                        }
                    }, 100);
                }
            }
        }
    }
}
