/*
 * Shows a full-screen dialog for browsing the file system. It hands the chosen file path, or the
 * path of the folder being shown, to a ResultCallback2, and hands it null on cancel or on a
 * storage media event. create fills the start path, mode and extension lists before show, so
 * onCreate can read them while it builds views, registers the media receiver and calls reload.
 * Each navigateTo builds a fresh list or grid adapter; its DirectoryLoadTask lists and sorts the
 * folder, publishes the entries, then restores the scroll position that folder clicks and the back
 * key take from the scrollHistory stack. Typed queries run a FilterSearchTask that records
 * matching positions for highlighting and stepping, and the shortcut spinner, path bar and mount
 * list all lead to navigateTo.
 */
package org.test.flashtest.editor.hex.ui;

import settings.AppSettings;
import common.ScrollPosition;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import app.sysinfo.StorageStats;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import model.FileItem;

import dialog.ResultCallback2;

import app.dialog.MenuItem2;
import app.dialog.DialogHelper2;

public class HexFileOpenDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Bit set read by the loader and the click handlers. FILTER_FILES (2) lets files be listed and
     * picked, and FILTER_DIRS (4) lets folders be listed. The default 14 has both bits set, plus
     * the 8 bit, which no check here reads.
     */
    private int filterMode = 14;

    static final int FILTER_DIRS = 0x00000004;
    static final int FILTER_FILES = 0x00000002;

    private final String TAG = "BrowserDialog";
    private LayoutInflater layoutInflater;
    private MediaEventReceiver mediaReceiver;

    /**
     * Set by create before show, because onCreate reads it to choose the first folder.
     */
    private String initialPath;
    private PathNavigationView pathNavigationView;
    private Button cancelButton;
    private ImageButton mountListButton;
    private ImageView shortCutButton;
    private ListView listView;
    private GridView gridView;
    private ImageView filterIconView;
    private ViewGroup filterMoveLayout;
    private EditText filterEditText;
    private Spinner shortCutSpinner;
    private Spinner extFilterSpinner;
    /**
     * Set to "/" in the constructor. isRootDir treats an exact match with it as the top, where the
     * adapters add no ".." entry and the back key stops going up.
     */
    private File rootFile;
    private Context hostContext;
    private ListDirectoryAdapter listAdapter;
    private GridDirectoryAdapter gridAdapter;
    /**
     * Folder being shown. OK returns it, and each move passes it as lastSelDir so that a folder
     * with the same name in the new listing can be marked as last visited.
     */
    private File currentDir;
    private int filterOnIconRes;
    private int filterOffIconRes;
    /**
     * Only the latest search matters: a new query, closing the filter or cancelling the dialog
     * stops the one held here.
     */
    private FilterSearchTask filterSearchTask;

    /**
     * Empty means every entry is listed. Otherwise all folders are listed, plus only the files
     * whose lowercased name ends with this value.
     */
    private String extFilterPattern = "";
    /**
     * Labels for the extension spinner. extFilterValues holds the suffix at the same index, and if
     * either list is empty the spinner is hidden.
     */
    private ArrayList<String> extFilterNames = new ArrayList<String>();
    private ArrayList<String> extFilterValues = new ArrayList<String>();
    /**
     * Spinner position of the active suffix. It starts at 0, so the spinner's first automatic
     * selection of item 0 changes nothing and the listing starts unfiltered.
     */
    private int selectedFilterIndex = 0;
    private ResultCallback2 resultCallback;
    /**
     * Gives file icons by media type and shared folder and unknown drawables, and is used by both
     * adapters' getView.
     */
    private FileThumbNail fileThumbNail;

    // scroll
    private Stack scrollHistory;
    /**
     * First visible adapter position to restore when the next load finishes. -1 means the top and
     * is used as 0, and savedTopOffset is the pixel offset restored with it.
     */
    private int savedFirstVisible = 0;
    private int savedTopOffset = 0;
    /**
     * Reused buffer for the visible part of the grid's first child in saveScrollState.
     */
    private Rect visibleRect = new Rect();

    // filter
    private int currentMatchIndex = -1;
    /**
     * Lowercased query that both adapters highlight in names. The empty string turns highlighting
     * off, and navigateTo clears it on each folder change.
     */
    private String filterText = "";
    /**
     * Adapter positions, as Integer, of the matches from the last finished search.
     * currentMatchIndex points into this list and stays -1 until the first jump.
     */
    private ArrayList matchPositions;
    /**
     * Computed as browserViewType == 0. When true, the ListView with ListDirectoryAdapter is shown
     * and driven and the GridView is hidden; when false it is the other way round.
     */
    private boolean useGridView;
    /**
     * Name color for the folder that collectEntries marks as last visited.
     */
    private int dirTextColor;
    private boolean lightTheme;
    /**
     * ARGB background drawn behind the matched part of a name; the matched characters are drawn
     * black over it.
     */
    private int highlightColor = 0xFF8DFD73;
    /**
     * Read from settings. Value 1 picks the full-name row layout in the list, and the value is
     * passed to FileUtil when item text is filled.
     */
    private int fileNameDisplayMode;
    private ShortCutAdapter shortCutAdapter;
    /**
     * Set by the first back press that reaches onBackPressed, so that a second press closes the
     * dialog. reload and the release of any other key clear it.
     */
    private boolean backPressedOnce;
    private SystemDetailDialog systemDetailDialog;
    /**
     * Created once and reused. It turns a mount list choice back into a folder to open.
     */
    private ResultCallback2 detailDialogCallback;

    /**
     * Sets only the context, the match list and the root. Views and the remaining state are built
     * in onCreate, which runs when create calls show.
     */
    public HexFileOpenDialog(Context context) {
        super(context);
        this.matchPositions = new ArrayList();
        this.hostContext = context;
        this.rootFile = new File("/");
    }

    private void bindPathListener() {
        // Path bar taps give a path that may lack its leading slash and may end with one. For
        // example "storage/emulated/0/" becomes "/storage/emulated/0" before navigating there,
        // with the scroll reset to the top.
        pathNavigationView.setOnPathClickListener((path, index) -> {
            String trimmed = StringUtils.trimEnd(path, File.separatorChar);
            String fullPath = !trimmed.startsWith("/") ? "/" + trimmed : trimmed;
            resetScrollState();
            navigateTo(new File(fullPath), currentDir);
        });
    }

    /**
     * Factory to use in place of the constructor. requestFeature has to come before the content
     * view that onCreate sets during show, and every field onCreate reads (start path, callback,
     * mode, filter lists) is filled before show. Null filter lists leave the extension spinner
     * hidden. The returned dialog is already showing.
     */
    public static HexFileOpenDialog create(Context context, String titlePostfix, String initialPath, int mode, ArrayList<String> filterNames, ArrayList<String> filterValues, ResultCallback2 callback) {
        HexFileOpenDialog dialog = new HexFileOpenDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.initialPath = initialPath;
        dialog.resultCallback = callback;

        dialog.setTitle(titlePostfix);
        dialog.setFilterMode(mode);
        if (filterNames != null) {
            dialog.extFilterNames.addAll(filterNames);
        }
        if (filterValues != null) {
            dialog.extFilterValues.addAll(filterValues);
        }

        dialog.show();

        return dialog;
    }

    /**
     * Builds the mount list dialog on first use only; later calls return at once.
     */
    private void initDetailDialog() {
        if (systemDetailDialog != null) return;

        if (detailDialogCallback == null) {
            detailDialogCallback = new ResultCallback2() {

                // -1 is the "/" row that showMountList adds, and any other value indexes
                // AppSettings.storageDirs, matching the MenuItem2 tags there. For example, 1 with
                // two storage dirs opens the second one. Null, out-of-range indices and entries
                // that are no longer directories are ignored, and exceptions are only logged.
                public void onResult(Integer result) {
                    try {
                        if (result == null) {
                            return;
                        }
                        File f = null;
                        if (result == -1) {
                            f = new File("/");
                        } else {
                            if (result >= AppSettings.storageDirs.size()) return;
                            f = AppSettings.storageDirs.get(result);
                        }
                        if (f != null && f.exists() && f.isDirectory()) {
                            resetScrollState();
                            navigateTo(f, null);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void run(Object result) {
                    onResult((Integer) result);
                }
            };
        }

        systemDetailDialog = new SystemDetailDialog(hostContext, null, detailDialogCallback);
        systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    // Whether navigation may not go above this directory.
    private boolean isRootDir(File path) {
        String pathStr = path.getAbsolutePath();
        if (TextUtils.isEmpty(pathStr)) {
            return false;
        }
        // With rootFile set, only an exact match counts as the root. Otherwise the external
        // storage path counts, and so does its form with "/mnt" added or removed: for example
        // "/mnt/sdcard" also accepts "/sdcard", and "//" counts as well.
        if (rootFile != null) {
            if (path.equals(rootFile))
                return true;
        } else {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String sdcardStartsWith = null;
            if (externalPath.startsWith("/mnt/")) {
                sdcardStartsWith = externalPath.substring(4);
            } else {
                sdcardStartsWith = "/mnt/" + externalPath;
            }

            if (pathStr.equals(externalPath) || pathStr.equals(sdcardStartsWith) || pathStr.equals("//")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call stops the current adapter's pending load and makes a new adapter, whose
     * constructor starts listing dir at once. lastSelDir goes through so the folder just left can
     * be marked. Callers set savedFirstVisible and savedTopOffset around this call, because the
     * new load reads them only when it finishes.
     */
    private void navigateTo(File dir, File lastSelDir) {
        //to reset file & folder filter
        filterText = "";

        currentDir = dir;
        if (useGridView) {
            if (listAdapter != null)
                listAdapter.cancelLoad();
            listAdapter = new ListDirectoryAdapter(currentDir, lastSelDir);
            listView.setAdapter(listAdapter);
        } else {
            if (gridAdapter != null)
                gridAdapter.cancelLoad();
            gridAdapter = new GridDirectoryAdapter(currentDir, lastSelDir);
            gridView.setAdapter(gridAdapter);
        }
        // Syncs the spinner and the path bar with the new folder right away, without waiting for
        // the listing.
        updatePathDisplay(currentDir);
    }

    /**
     * Fills the shortcut spinner with the internal storage entry, then at most one other storage
     * folder, then "/". The other folder is the first directory in AppSettings.storageDirs that
     * differs from internal storage. Icon theme 2 is used for light themes and 0 otherwise, and
     * updatePathDisplay may later append one more entry for the folder being shown.
     */
    private void setupShortCuts() {
        int iconTheme = lightTheme ? 2 : 0;
        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();
        File extFile = Environment.getExternalStorageDirectory();
        list.add(new ShortCutItem(ShortCutItem.ShortCutType.INNER_STORAGE, extFile.getName(), extFile.getAbsolutePath(), DialogHelper2.getPhoneIcon(iconTheme)));
        if (AppSettings.storageDirs.size() > 0) {
            for (File f : AppSettings.storageDirs) {
                if (FileUtil.isEqualsFile(f, extFile))
                    continue;
                if (f.isDirectory()) {
                    list.add(new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper2.getSdCardIcon(iconTheme)));
                    break;
                }
            }
        }
        File file = new File("/");
        list.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", file.getAbsolutePath(), DialogHelper2.getDataUsageIcon(iconTheme)));

        shortCutAdapter.setItems(list);
        if (list.size() > 0) {
            shortCutSpinner.setSelection(0);
        }
        list.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the index that updatePathDisplay selected for the current folder,
                // so a position equal to it means the selection came from that code and nothing
                // happens. Before the first updatePathDisplay there is no tag, so every selection
                // is ignored.
                Object tagObj = shortCutSpinner.getTag();
                if (tagObj != null && tagObj instanceof Integer) {
                    int tag = (Integer) tagObj;
                    if (tag != position) {
                        ShortCutItem si = (ShortCutItem) shortCutAdapter.getItem(position);
                        if (si != null) {
                            if (si.type == ShortCutItem.ShortCutType.INNER_STORAGE) {
                                ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                            } else if (si.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE) {
                                ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                            }
                            File file = new File(si.path);
                            // A target that cannot be read is skipped, and the current listing
                            // stays.
                            if (file.canRead()) {
                                resetScrollState();
                                navigateTo(file, null);
                            }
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
     * Lists the current folder again with no marked entry and resets the double back press. The
     * scroll fields keep whatever they hold, so the new load returns to that position.
     */
    private void reload() {
        this.backPressedOnce = false;
        navigateTo(currentDir, null);
    }

    /**
     * -1 makes the next finished load open at the top.
     */
    private void resetScrollState() {
        savedFirstVisible = -1;
        savedTopOffset = 0;
    }

    /**
     * Pushes the view's current position before entering a subfolder, so that ".." or the back key
     * can pop it later. The list stores the first child's top, which is zero or negative when that
     * child is partly scrolled off. The grid stores the top of that child's visible rectangle, a
     * positive count of hidden pixels, which onPostExecute later scrolls by.
     */
    private void saveScrollState() {
        if (useGridView) {
            int position = listView.getFirstVisiblePosition();
            View topView = listView.getChildAt(0);
            int top = (topView != null) ? topView.getTop() : 0;
            scrollHistory.push(new ScrollPosition(position, top));
        } else {
            int position = gridView.getFirstVisiblePosition();
            View topView = gridView.getChildAt(0);
            if (topView != null) {
                topView.getLocalVisibleRect(visibleRect);
                scrollHistory.push(new ScrollPosition(position, visibleRect.top));
            } else {
                scrollHistory.push(new ScrollPosition(position, 0));
            }
        }
    }

    /**
     * Selects the shortcut whose path equals the folder. If none matches, a trailing NORMAL_FOLDER
     * entry is replaced by one for this folder, so at most one such entry ever exists, at the end.
     * The tag is set before setSelection so the spinner listener sees the change as its own. A
     * path that is not a directory changes nothing.
     */
    private void updatePathDisplay(File currentDir) {
        int iconTheme = lightTheme ? 2 : 0;
        if (currentDir.isDirectory()) {
            int index = -1;
            for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                ShortCutItem si = (ShortCutItem) shortCutAdapter.getItem(i);
                if (FileUtil.isEqualsFile(currentDir.getAbsolutePath(), si.path)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                shortCutSpinner.setTag(Integer.valueOf(index));
                shortCutSpinner.setSelection(index);
            } else {
                ShortCutItem liveItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (liveItem.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(liveItem);
                }
                liveItem = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, currentDir.getName(), currentDir.getAbsolutePath(), DialogHelper2.getFolderIcon(iconTheme), rootFile);
                shortCutAdapter.addItem(liveItem);
                shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
            pathNavigationView.setText(currentDir.getAbsolutePath());
        }
    }

    /**
     * Lists "/" first with tag -1 when it is readable, then every readable storage dir with its
     * index as tag. The dir equal to external storage gets the phone icon and the others the SD
     * card icon, and detailDialogCallback turns the tag back into a folder. With no storage dirs
     * nothing is shown.
     */
    public void showMountList() {
        if (AppSettings.storageDirs.size() == 0) return;
        initDetailDialog();
        //add mounted path
        BitmapDrawable allStorageIcon = null;
        BitmapDrawable phoneIcon = null;
        BitmapDrawable sdcardIcon = null;
        // A drawable that is not a BitmapDrawable throws on its cast. The catch leaves that icon
        // and any later ones null, and the list is still built.
        try {
            int iconTheme = lightTheme ? 2 : 0;
            allStorageIcon = (BitmapDrawable) hostContext.getResources().getDrawable(DialogHelper2.getDataUsageIcon(iconTheme));
            phoneIcon = (BitmapDrawable) hostContext.getResources().getDrawable(DialogHelper2.getPhoneIcon(iconTheme));
            sdcardIcon = (BitmapDrawable) hostContext.getResources().getDrawable(DialogHelper2.getSdCardIcon(iconTheme));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        ArrayList<MenuItem2> mounts = new ArrayList<MenuItem2>();
        for (int i = 0; i < AppSettings.storageDirs.size(); i++) {
            if (i == 0) {
                File file = new File("/");
                if (file.exists() && file.canRead()) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder("/");
                    mounts.add(new MenuItem2(ssb, -1, allStorageIcon, null));
                }
            }
            File file = AppSettings.storageDirs.get(i);
            if (file.exists() && file.canRead()) {
                BitmapDrawable icon = null;
                File phoneFolder = Environment.getExternalStorageDirectory();
                if (FileUtil.isEqualsFolder(phoneFolder, file)) {
                    icon = phoneIcon;
                } else {
                    icon = sdcardIcon;
                }
                SpannableStringBuilder ssb =
                        new SpannableStringBuilder(file.getName() + "\n" + file.getAbsolutePath());
                mounts.add(new MenuItem2(ssb, i, icon, null));
            }
        }
        systemDetailDialog.setCallback(detailDialogCallback);
        systemDetailDialog.setItems(mounts);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }

    /**
     * Takes effect on the next listing and the next tap, since collectEntries and both click
     * handlers read the field each time.
     */
    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a toast. The second closes the dialog, unless reload or the
        // release of another key clears the flag in between.
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtil.show(hostContext, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (filterSearchTask != null)
            filterSearchTask.stopTask();
        resultCallback.run(null);
        if (mediaReceiver != null) {
            hostContext.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // OK returns the folder being shown as a one-element array.
        if (id == R.id.ok) {
            String[] paths = new String[] {
                currentDir.getAbsolutePath()
            };
            resultCallback.run(paths);
            dismiss();
        } else if (id == R.id.cancel) {
            resultCallback.run(null);
            dismiss();
        } else if (id == R.id.mountListBtn) {
            StorageStats.refresh();
            showMountList();
        } else if (id == R.id.filterIv) {
            // Closing the filter hides the field and the next-match button, stops the search,
            // clears the query and matches, and redraws so the highlights vanish. Opening it only
            // shows the empty field with the keyboard.
            if (filterEditText.getVisibility() == View.VISIBLE) {
                filterEditText.setVisibility(View.GONE);
                filterMoveLayout.setVisibility(View.GONE);
                KeyboardUtil.hideKeyBoard(hostContext, filterEditText);
                if (filterSearchTask != null)
                    filterSearchTask.stopTask();
                filterEditText.setText("");
                filterText = "";
                currentMatchIndex = -1;
                matchPositions.clear();
                filterIconView.setImageResource(filterOffIconRes);
                if (useGridView) {
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.notifyDataSetChanged();
                }
            } else {
                filterEditText.setVisibility(View.VISIBLE);
                KeyboardUtil.showKeyBoard(hostContext, filterEditText, true);
                filterEditText.setText("");
                filterText = "";
                currentMatchIndex = -1;
                matchPositions.clear();
                filterIconView.setImageResource(filterOnIconRes);
            }
        } else if (id == R.id.filterMoveLayout) {
            // Steps to the next match and wraps; for example, with 3 matches index 2 becomes 3 and
            // wraps to 0. With no matches the index becomes 0, but the range check skips the jump.
            currentMatchIndex++;
            if (currentMatchIndex >= matchPositions.size())
                currentMatchIndex = 0;
            if (currentMatchIndex >= 0 && currentMatchIndex < matchPositions.size()) {
                try {
                    if (useGridView) {
                        listView.setSelection((Integer) matchPositions.get(currentMatchIndex));
                    } else {
                        gridView.setSelection((Integer) matchPositions.get(currentMatchIndex));
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } else if (id == R.id.shortCutBtn) {
            // The spinner popup is opened only while the host is alive and the dialog is showing;
            // a failure is logged.
            if (!ActivityUtil.isContextDestroyed(hostContext) && isShowing()) {
                try {
                    shortCutSpinner.performClick();
                } catch (Exception e) {
                    LogUtil.e(TAG, "Error performing spinner click", e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor_fileopen);

        // Title icon: variant 2 for a light theme, 0 otherwise.
        int iconTheme = 0;
        int infoIcon = DialogHelper2.getInfoIcon(iconTheme);
        if (ThemeUtil.isUsingLightTheme(getContext())) {
            infoIcon = DialogHelper2.getInfoIcon(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIcon);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Setting value 0 makes useGridView true, which selects the ListView.
        useGridView = AppSettings.getInstance().browserViewType == 0;

        lightTheme = ThemeUtil.isUsingLightTheme(hostContext);

        if (lightTheme) {
            dirTextColor = 0xFFFF8000;
        } else {
            dirTextColor = 0xFFC0AA2C;
        }

        iconTheme = lightTheme ? 2 : 0;
        filterOnIconRes = DialogHelper2.getCancelFilterIcon(iconTheme);
        filterOffIconRes = DialogHelper2.getFilterIcon(iconTheme);
        fileNameDisplayMode = AppSettings.getInstance().fileNameDisplayType;
        
        scrollHistory = new Stack();
        shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
        shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
        pathNavigationView = (PathNavigationView) findViewById(R.id.currentDir);
        pathNavigationView.setDarkMode(!lightTheme);
        cancelButton = (Button) findViewById(R.id.cancel);
        mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
        extFilterSpinner = (Spinner) findViewById(R.id.extFilterSpn);
        listView = (ListView) findViewById(R.id.listview);
        gridView = (GridView) findViewById(R.id.gridview);
        filterIconView = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);

        filterIconView.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);

        // The filter field and the next-match button start hidden; the filter icon toggles them in
        // onClick.
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or single-character text starts no search and keeps the previous results;
                // for example "a" is ignored and "ab" searches. The older search is stopped first,
                // and the matches stay cleared until the new search finishes.
                String text = s.toString();
                if (text.trim().length() == 0)
                    return;
                if (text.length() < 2)
                    return;
                if (filterSearchTask != null)
                    filterSearchTask.stopTask();
                filterText = text.toLowerCase();
                matchPositions.clear();
                currentMatchIndex = -1;
                filterSearchTask = new FilterSearchTask(filterText);
                filterSearchTask.startTask(new Void[0]);
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (filterSearchTask != null)
                    filterSearchTask.stopTask();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A folder tap resets the scroll. For ".." it pops the position saved when that
                // folder was entered; for any other folder it pushes the current position.
                // navigateTo gets currentDir so the folder just left can be marked. A file tap
                // returns its path and closes only when filterMode has FILTER_FILES. Other types
                // and files that no longer exist do nothing.
                if (position > -1) {
                    FileItem fi = (FileItem) listAdapter.getItem(position);
                    if (fi == null)
                        return;
                    File f = fi.file;

                    if (f.exists()) {
                        if (fi.type == 2) { // folder
                            resetScrollState();
                            if (fi.name.equals("..")) {
                                if (!scrollHistory.isEmpty()) {
                                    ScrollPosition sp = (ScrollPosition) scrollHistory.pop();
                                    savedFirstVisible = sp.position;
                                    savedTopOffset = sp.offset;
                                }
                            } else {
                                saveScrollState();
                            }
                            navigateTo(f, currentDir);
                        } else if (fi.type == 1) { // file
                            if ((filterMode & FILTER_FILES) == FILTER_FILES) {
                                String[] paths = new String[] {
                                    f.getAbsolutePath()
                                };
                                resultCallback.run(paths);
                                dismiss();
                            }
                        }
                    }
                }
            }
        });
        // Same handling as the list tap, reading items from gridAdapter.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    FileItem fi = (FileItem) gridAdapter.getItem(position);
                    if (fi == null)
                        return;
                    File f = fi.file;

                    if (f.exists()) {
                        if (fi.type == 2) { // folder
                            resetScrollState();
                            if (fi.name.equals("..")) {
                                if (!scrollHistory.isEmpty()) {
                                    ScrollPosition sp = (ScrollPosition) scrollHistory.pop();
                                    savedFirstVisible = sp.position;
                                    savedTopOffset = sp.offset;
                                }
                            } else {
                                saveScrollState();
                            }
                            navigateTo(f, currentDir);
                        } else if (fi.type == 1) { // file
                            if ((filterMode & FILTER_FILES) == FILTER_FILES) {
                                String[] paths = new String[] {
                                    f.getAbsolutePath()
                                };
                                resultCallback.run(paths);
                                dismiss();
                            }
                        }
                    }
                }
            }
        });
        // Only the view chosen by useGridView stays visible.
        if (useGridView) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }
        setOnCancelListener(this);
        cancelButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);

        // The extension spinner appears only when both lists are non-empty. Picking a new entry
        // takes the suffix at that index from extFilterValues and reloads the folder.
        if (extFilterNames.size() == 0 || extFilterValues.size() == 0) {
            extFilterSpinner.setVisibility(View.INVISIBLE);
        } else {
            ArrayAdapter<String> extAdapter = new ArrayAdapter<String>(hostContext, android.R.layout.simple_spinner_item, extFilterNames);
            extAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            extFilterSpinner.setAdapter(extAdapter);

            extFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != AdapterView.INVALID_POSITION && position != selectedFilterIndex) {
                        if (position >= 0 && position < extFilterValues.size()) {
                            selectedFilterIndex = position;

                            extFilterPattern = extFilterValues.get(position);
                            reload();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            extFilterPattern = "";
        }

        // Falls back to external storage when the start path is missing or is not a folder. new
        // File with a null string throws NullPointerException, so create needs a non-null path.
        currentDir = new File(initialPath);
        if (!currentDir.exists() || !currentDir.isDirectory()) {
            currentDir = Environment.getExternalStorageDirectory();
        }

        // Registered on the host context, so that eject, removal, unmount or sharing of storage
        // closes the dialog. From API 33 the call carries RECEIVER_EXPORTED. onCancel or onStop
        // unregisters it.
        mediaReceiver = new MediaEventReceiver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            hostContext.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter());
        } else {
            hostContext.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter(), android.content.Context.RECEIVER_EXPORTED);
        }

        layoutInflater = (LayoutInflater) hostContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflater and thumbnail helper have to exist before reload, because the adapters'
        // getView uses both.
        fileThumbNail = FileThumbNail.create(hostContext);
        dirTextColor = lightTheme ? 0xFFFF8000 : 0xFFC0AA2C;

        // The shortcut adapter is set up before reload, because navigateTo calls
        // updatePathDisplay, which reads it.
        setupShortCuts();

        bindPathListener();

        reload();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back anywhere below the root goes to the parent folder instead of closing. It marks the
        // folder just left and pops the scroll position saved when that folder was entered. The
        // scroll fields are set after navigateTo because the new load reads them only in its
        // onPostExecute. At the root the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isRootDir(currentDir)) {
            navigateTo(currentDir.getParentFile(), currentDir);
            resetScrollState();
            if (!scrollHistory.isEmpty()) {
                ScrollPosition sp = (ScrollPosition) scrollHistory.pop();
                savedFirstVisible = sp.position;
                savedTopOffset = sp.offset;
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing any other key clears the double-back flag.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            this.backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Unregisters the receiver unless onCancel already has, then empties both adapters' shown
        // lists; exceptions are only logged.
        super.onStop();
        try {
            if (mediaReceiver != null) {
                hostContext.unregisterReceiver(mediaReceiver);
                mediaReceiver = null;
            }
            if (listAdapter != null) {
                if (listAdapter.items != null)
                    listAdapter.items.clear();
                listAdapter.items.clear();
            }
            if (gridAdapter != null) {
                if (gridAdapter.items != null)
                    gridAdapter.items.clear();
                gridAdapter.items.clear();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * State shared by the list and grid adapters, which DirectoryLoadTask and FilterSearchTask
     * read without knowing which of the two they hold.
     */
    private abstract class FileListAdapter extends BaseAdapter {
        protected File directory;

        /**
         * Folder to mark as last visited. collectEntries clears it after the first name match.
         */
        protected File selectedDir;
        /**
         * True when lastSelDir was a file, in which case collectEntries marks nothing.
         */
        protected boolean previousIsFile;

        protected ArrayList items; // shown items

        protected ArrayList pendingItems; // collect load task put pending items here

        /**
         * Default name colors, taken from the first row bound and restored on every bind, because
         * a recycled row may still carry dirTextColor.
         */
        protected ColorStateList textColors;

    }

    private class ListDirectoryAdapter extends FileListAdapter {
        private TextView infoView, sizeView, nameView;
        private ImageView icon;

        private DirectoryLoadTask loadTask;

        /**
         * Starts the list with ".." unless the folder is the root, then starts the load. A missing
         * path, or one that is not a folder, logs a warning and leaves the adapter with no entries
         * and no task, which is why cancelLoad checks loadTask for null.
         */
        public ListDirectoryAdapter(File view, File lastSelDir) {
            if (lastSelDir != null) {
                previousIsFile = lastSelDir.isFile();
            }
            items = new ArrayList(150);
            pendingItems = new ArrayList(150); // filled by the load task
            LogUtil.v(TAG, "showDirectory( " + view + " )");

            this.directory = view;
            this.selectedDir = lastSelDir;

            if (!view.exists()) {
                LogUtil.w(TAG, "Attepted traversing to non-existing path: " + view);
                return;
            }
            if (!directory.isDirectory()) {
                LogUtil.w(TAG, "Attempted traversing to non-directory path: " + view);
                return;
            }

            if (!isRootDir(directory)) {
                FileItem fi = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                fi.infoFilled = true;
                items.add(fi);
            }
            loadTask = new DirectoryLoadTask(listView, this);
            loadTask.startTask(new Void[]{null});
        }

        public void cancelLoad() {
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size())
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills the item's display text on first bind, then highlights the first case-insensitive
         * occurrence of filterText. For example "Report.txt" with "port" gets spans over
         * characters 2 to 6.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null) {
                int layoutId = fileNameDisplayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;
                layout = (RelativeLayout) layoutInflater.inflate(layoutId, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }

            FileItem fi = (FileItem) getItem(position);
            if (fi == null)
                return layout;

            if (!fi.infoFilled)
                FileUtil.fillItemfoForViewing(hostContext, fi, true, fileNameDisplayMode);

            icon = (ImageView) layout.findViewById(R.id.file_icon);
            sizeView = (TextView) layout.findViewById(R.id.file_size);
            nameView = (TextView) layout.findViewById(R.id.file_name);
            infoView = (TextView) layout.findViewById(R.id.file_info);

            if (textColors == null)
                textColors = nameView.getTextColors();

            int matchStart = -1;
            if (StringUtils.isNotNull(filterText)) {
                matchStart = fi.displayName.toLowerCase().indexOf(filterText);
            }
            if (matchStart >= 0) {
                int matchEnd = matchStart + filterText.length();
                SpannableStringBuilder ssb = new SpannableStringBuilder(fi.displayName);
                ssb.setSpan(new BackgroundColorSpan(highlightColor), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.BLACK), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                nameView.setText(ssb);
            } else {
                nameView.setText(fi.displayName);
            }

            nameView.setTextColor(textColors);

            // Files show size, info and a media-type icon. Folders show info, hide the size and
            // use dirTextColor when marked. Anything else gets the unknown icon with size and info
            // hidden.
            if (fi.type == 1) {
                sizeView.setText(fi.sizeText);
                sizeView.setVisibility(View.VISIBLE);
                infoView.setText(fi.infoText);
                infoView.setVisibility(View.VISIBLE);
                fileThumbNail.setImageDrawable(icon, fi.mediaType);
            } else if (fi.type == 2) {
                icon.setImageDrawable(fileThumbNail.mFolderDrawable);
                infoView.setText(fi.infoText);
                infoView.setVisibility(View.VISIBLE);
                sizeView.setVisibility(View.INVISIBLE);
                if (fi.lastVisited) {
                    nameView.setTextColor(dirTextColor);
                }
            } else {
                icon.setImageDrawable(fileThumbNail.mUnknownDrawable);
                sizeView.setVisibility(View.INVISIBLE);
                infoView.setVisibility(View.INVISIBLE);
            }
            return layout;
        }
    };

    private class GridDirectoryAdapter extends FileListAdapter {
        private TextView nameView;
        private ImageView icon;
        private ImageView checkView;

        private DirectoryLoadTask loadTask;

        /**
         * Same setup as ListDirectoryAdapter, but the load binds to the grid.
         */
        public GridDirectoryAdapter(File view, File lastSelDir) {
            if (lastSelDir != null) {
                previousIsFile = lastSelDir.isFile();
            }
            items = new ArrayList(150);
            pendingItems = new ArrayList(150); // filled by the load task
            LogUtil.v(TAG, "showDirectory( " + view + " )");

            this.directory = view;
            this.selectedDir = lastSelDir;

            if (!view.exists()) {
                LogUtil.w(TAG, "Attepted traversing to non-existing path: " + view);
                return;
            }
            if (!directory.isDirectory()) {
                LogUtil.w(TAG, "Attempted traversing to non-directory path: " + view);
                return;
            }

            if (!isRootDir(directory)) {
                FileItem fi = new FileItem(directory.getParentFile(), 2, 0, true, "..");
                fi.infoFilled = true;
                items.add(fi);
            }
            loadTask = new DirectoryLoadTask(gridView, this);
            loadTask.startTask(new Void[]{null});
        }

        public void cancelLoad() {
            if (loadTask != null) {
                loadTask.stopTask();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size())
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Grid cells show only the icon and the name, highlighted as in the list rows; the check
         * mark is hidden on every bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            if (convertView == null) {
                int layoutId = R.layout.file_browser_grid_item;
                layout = (RelativeLayout) layoutInflater.inflate(layoutId, parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }

            FileItem fi = (FileItem) getItem(position);
            if (fi == null)
                return layout;

            if (!fi.infoFilled)
                FileUtil.fillItemfoForViewing(hostContext, fi, false, fileNameDisplayMode);

            icon = (ImageView) layout.findViewById(R.id.folderIcon);
            nameView = (TextView) layout.findViewById(R.id.folderName);
            checkView = (ImageView) layout.findViewById(R.id.file_selchk);

            if (textColors == null) {
                textColors = nameView.getTextColors();
            }

            int matchStart = -1;
            if (StringUtils.isNotNull(filterText)) {
                matchStart = fi.displayName.toLowerCase().indexOf(filterText);
            }
            if (matchStart >= 0) {
                int matchEnd = matchStart + filterText.length();
                SpannableStringBuilder ssb = new SpannableStringBuilder(fi.displayName);
                ssb.setSpan(new BackgroundColorSpan(highlightColor), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.BLACK), matchStart, matchEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                nameView.setText(ssb);
            } else {
                nameView.setText(fi.displayName);
            }

            nameView.setTextColor(textColors);

            if (fi.type == 1) {
                fileThumbNail.setImageDrawable(icon, fi.mediaType);
            } else if (fi.type == 2) {
                icon.setImageDrawable(fileThumbNail.mFolderDrawable);
                if (fi.lastVisited) {
                    nameView.setTextColor(dirTextColor);
                }
            } else {
                icon.setImageDrawable(fileThumbNail.mUnknownDrawable);
            }
            checkView.setVisibility(View.GONE);
            return layout;
        }
    };

    /**
     * Lists adapter.directory in doInBackground into adapter.pendingItems. onPostExecute then
     * appends those to items, binds the adapter and restores the scroll. The constructor used
     * decides which view field is set, and that field picks the view in onPostExecute.
     */
    private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
        FileListAdapter adapter;
        private boolean stopped = false;
        private ListView listView;
        private GridView gridView;

        public DirectoryLoadTask(ListView listView, FileListAdapter adapter) {
            this.listView = listView;
            this.adapter = adapter;
        }

        public DirectoryLoadTask(GridView gridView, FileListAdapter adapter) {
            this.gridView = gridView;
            this.adapter = adapter;
        }

        /**
         * True once stopTask has run or the task is cancelled. It is checked between steps so a
         * load replaced by a newer navigateTo does not publish its entries.
         */
        private boolean __isStop() {
            return stopped || isCancelled();
        }

        /**
         * Splits entries into the files and folders that filterMode allows, sorts each group by
         * name ignoring case, and appends folders before files. For example [b.txt, A, a.bin, c]
         * gives A, c, a.bin, b.txt. Child counts are filled for each folder here, during the load.
         */
        public void collectEntries(File[] files) {
            List<FileItem> flist = new ArrayList<FileItem>();
            List<FileItem> dlist = new ArrayList<FileItem>();

            for (File f : files) {
                if (f.isFile()) {
                    if ((filterMode & FILTER_FILES) == FILTER_FILES) {
                        FileItem fi = new FileItem(f);
                        fi.type = 1;
                        flist.add(fi);
                    }
                } else if (f.isDirectory()) {
                    if ((filterMode & FILTER_DIRS) == FILTER_DIRS) {
                        FileItem fi = new FileItem(f);
                        fi.type = 2;
                        // lets check if the current folder is supposed to Have Open status
                        if (adapter.selectedDir != null && !adapter.previousIsFile)
                            if (adapter.selectedDir.getName().equals(fi.name)) {
                                fi.lastVisited = true;
                                adapter.selectedDir = null; // lets reset the pointer, in order to not to compare this to the other folders' names
                            }
                        FileUtil.fillItemforFolderChildCount(hostContext, fi);
                        dlist.add(fi);
                    }
                }
            }
            // Checked after the per-folder work and again after sorting, so a stopped task leaves
            // pendingItems empty.
            if (__isStop())
                return;
            Comparator<FileItem> comparer = new Comparator<FileItem>() {
                @Override
                public int compare(FileItem lhs, FileItem rhs) {
                    return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
                }
            };

            Collections.sort(flist, comparer);
            Collections.sort(dlist, comparer);

            if (__isStop())
                return;

            for (FileItem fi : dlist) {
                adapter.pendingItems.add(fi);
            }

            for (FileItem fi : flist) {
                adapter.pendingItems.add(fi);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sets the flag only once before cancelling. The flag is what doInBackground and both
         * runnables check.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (stopped)
                return null;
            File[] files = null;
            try {
                // With a suffix set, folders are always kept and files must end with
                // extFilterPattern after lowercasing, so ".bin" keeps "DATA.BIN". Entries that are
                // neither files nor folders are dropped. A listing error is logged and leaves
                // files null.
                if (TextUtils.isEmpty(extFilterPattern)) {
                    files = adapter.directory.listFiles();
                } else {
                    FileFilter filter = new FileFilter() {

                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory())
                                return true;
                            if (!pathname.isFile())
                                return false;
                            String filename = pathname.getName().toLowerCase();
                            if (filename.endsWith(extFilterPattern))
                                return true;
                            return false;
                        }
                    };
                    files = adapter.directory.listFiles(filter);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            // An unreadable or empty folder adds nothing. onPostExecute still binds the adapter,
            // which then shows only ".." below the root.
            if (files == null || files.length == 0)
                return null;

            if (stopped)
                return null;

            collectEntries(files);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped for a stopped task, so only the newest adapter is bound and scrolled.
            if (__isStop())
                return;

            adapter.items.addAll(adapter.pendingItems);

            if (listView != null) {
                listView.setAdapter(adapter);
            } else {
                gridView.setAdapter(adapter);
            }

            adapter.notifyDataSetChanged();

            if (listView != null) {
                // The list gets its position at once and again after 100 ms, which repeats it once
                // the rows are laid out. -1 from resetScrollState becomes position 0.
                listView.setSelectionFromTop(savedFirstVisible < 0 ? 0 : savedFirstVisible, savedTopOffset);

                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (__isStop())
                            return;
                        listView.setSelectionFromTop(savedFirstVisible < 0 ? 0 : savedFirstVisible, savedTopOffset);
                        listView = null;
                    }
                }, 100);
            } else {
                // The grid selects the row after 100 ms. For a non-zero offset it then scrolls
                // down by that many hidden pixels 50 ms later.
                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (__isStop())
                            return;
                        gridView.setSelection(savedFirstVisible < 0 ? 0 : savedFirstVisible);
                        if (savedTopOffset != 0) {
                            gridView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    gridView.smoothScrollBy(savedTopOffset, 0);
                                }
                            }, 50);
                        }
                    }
                }, 100);
            }
        }

    }

    /**
     * Copies the active adapter's items in onPreExecute and scans the copy in doInBackground for
     * names containing the lowercased query. onPostExecute then publishes the indices to
     * matchPositions, redraws the highlights and jumps to the first match. The background loop
     * reads only the copy, not the adapter's live list.
     */
    private class FilterSearchTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private int firstMatchIndex = -1;
        private String query;
        private ArrayList snapshot = new ArrayList();
        private ArrayList found = new ArrayList();

        public FilterSearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same view choice as elsewhere: useGridView means listAdapter.
            FileListAdapter adapter = useGridView ? listAdapter : gridAdapter;
            if (adapter != null && adapter.items != null)
                snapshot.addAll(adapter.items);
        }

        private boolean __isStop() {
            return stopped || isCancelled();
        }

        /**
         * After the jump to the first match currentMatchIndex is 0, so the next-match button goes
         * to the second match; for example, with matches [1, 4, 7] the view shows 1 and a click
         * moves to 4. The button is shown only when something matched.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (__isStop())
                return;

            matchPositions.clear();
            matchPositions.addAll(found);
            currentMatchIndex = -1;
            filterIconView.setImageResource(filterOnIconRes);
            if (matchPositions.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }

            if (useGridView) {
                listAdapter.notifyDataSetChanged();
                if (firstMatchIndex >= 0) {
                    currentMatchIndex = 0;
                    listView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listView.setSelection(firstMatchIndex);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (firstMatchIndex >= 0) {
                    currentMatchIndex = 0;
                    gridView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setSelection(firstMatchIndex);
                        }
                    }, 100);
                }
            }
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (__isStop())
                return null;
            if (useGridView) {
                if (listAdapter != null) {
                    try {
                        FileItem fi;
                        for (int i = 0; i < snapshot.size(); i++) {
                            if (__isStop())
                                return null;
                            fi = (FileItem) snapshot.get(i);
                            // firstMatchIndex keeps the lowest matching index, and found gets
                            // every match in ascending order.
                            if (fi.name.toLowerCase().contains(query)) {
                                if (firstMatchIndex == -1) {
                                    firstMatchIndex = i;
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
                        FileItem fi;
                        for (int i = 0; i < snapshot.size(); i++) {
                            if (__isStop())
                                return null;
                            fi = (FileItem) snapshot.get(i);
                            if (fi.name.toLowerCase().contains(query)) {
                                if (firstMatchIndex == -1) {
                                    firstMatchIndex = i;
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

    }

    /**
     * Closes the dialog with a null result when storage is ejected, removed, unmounted or shared.
     * It does nothing while the dialog is not showing or while the host activity is finishing. The
     * filter needs the file data scheme because these broadcasts carry the mount point as a file
     * URI.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter buildIntentFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("android.intent.action.MEDIA_EJECT");
            iFilter.addAction("android.intent.action.MEDIA_REMOVED");
            iFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            iFilter.addAction("android.intent.action.MEDIA_SHARED");
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);
            if (!isShowing() || (hostContext instanceof Activity && ((Activity) hostContext).isFinishing())) {
                return;
            }

            // Closed with dismiss, so onCancel does not report null a second time; onStop then
            // unregisters this receiver.
            resultCallback.run(null);
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

    }

}
