/*
 * Presents a folder browser dialog where the user picks where an archive is extracted, optionally
 * into a new subfolder named after the archive and with a chosen character encoding, and reports
 * the choice through a ResultCallback2. createDialog sets the inputs and shows the dialog, and
 * onCreate wires the views and loads startPath. Every navigation goes through openDirectory: it
 * replaces the list or grid adapter, and the adapter's constructor starts a FileLoadTask that
 * lists the folder in the background and publishes the entries on the UI thread. A stack of
 * ScrollPosition entries restores scroll offsets when going back up. SearchTask marks filter
 * matches, and the OK path checks the target folder off the main thread before submitSelection
 * builds the result.
 */
package org.test.flashtest.browser.dialog;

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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ArchiveFileUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import model.FileItem;

import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import app.sysinfo.StorageStats;
import prefs.AppPrefs;
import dialog.ResultCallback2;
import fileaccess.FolderCheckResult;

/**
 * Acts as the click listener for every button wired in onCreate and registers itself as cancel
 * listener in both constructors; results always leave through resultCallback, either as a String
 * array or as null.
 */
public class UnZipBrowserDialog extends RoundCornerAppCompatDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    private final String tag = "UnZipBrowserDialog";

    /**
     * The context given at construction; it is used for resources, preferences and receiver
     * registration, and the media receiver checks it to skip events while an owning Activity is
     * finishing.
     */
    private Context context;
    private ProgressBar loadingBar;
    private Spinner shortCutSpinner;
    private ImageView shortCutButton;
    private ListView listView;
    private GridView gridView;
    private Button okButton;
    private Button cancelButton;
    private CheckBox folderCreateCheck;
    private Button createFolderButton;

    /**
     * Set to "/" in onCreate; while non-null, isStorageRoot compares only against it, so the ".."
     * row and Back navigation stop at the filesystem root.
     */
    private File rootDir;
    /**
     * The directory currently shown; submitSelection and the OK handler read it when no new folder
     * is requested.
     */
    File currentDir;
    PathNavigationView currentDirView;

    /**
     * True when AppSettings viewType is 0; every branch that touches a view chooses listView and
     * listAdapter or gridView and gridAdapter by this flag.
     */
    private boolean listMode;

    /**
     * Scroll target that FileLoadTask applies once a folder's entries are published;
     * resetScrollPosition sets it to -1, which means start at the top.
     */
    private int savedIndex = 0;
    private int savedOffset = 0;

    /**
     * Holds one ScrollPosition per descent into a subfolder, popped on ".." or Back to return to
     * the old offset; refreshView clears it when the view type changes.
     */
    private Stack pathHistory;
    private ListFileAdapter listAdapter;
    private GridFileAdapter gridAdapter;
    /**
     * Scratch rectangle that pushScrollPosition reuses to read how much of the first grid cell is
     * scrolled off the top.
     */
    private Rect visibleRect = new Rect();

    /**
     * Copied from AppSettings in onCreate; the value 1 selects the full-name list row layouts, and
     * the value is also passed on when row details are filled.
     */
    private int displayMode;
    private ResultCallback2 resultCallback;
    private LayoutInflater inflater;

    private BitmapDrawable fileIcon, folderIcon, unknownIcon;
    private ShortCutAdapter shortCutAdapter;
    private MediaEventReceiver mediaReceiver;
    /**
     * Double-back state: the first Back press only shows a toast and sets this, the second closes;
     * reloadCurrentDirectory and any key-up other than Back clear it.
     */
    private boolean backPressedOnce;

    private Spinner encodingSpinner;
    private int encodingIndex;
    /**
     * Display strings for the encoding spinner; the charset that is reported and saved is the part
     * that ZipPreference.extractInsideParentheses takes out of the selected entry.
     */
    private ArrayList encodings;
    /**
     * Chooses the encoding controls in onCreate, whether submitting saves the charset (80, 88 and
     * 87), and how folderBaseName is derived (35 strips the last extension).
     */
    private int actionType;
    /**
     * Bit 2 keeps files and bit 4 keeps directories in loadEntries; the default 14 has both bits
     * set, and createDialog overwrites it with the caller's value.
     */
    private int filterFlags = 14;
    private ImageButton optionButton;
    private ImageButton mountListButton;
    private TextView charsetText;

    /**
     * Must be set before onCreate runs, because its name seeds folderBaseName there.
     */
    private File archiveFile;
    private ViewGroup previewInArchiveLayout;

    private ViewGroup filterMoveLayout;
    private ImageView filterIcon;
    private EditText filterEdit;
    private View emptyView;

    private SearchTask searchTask;
    /**
     * Position in filterMatches of the match last jumped to; -1 means no jump has happened since
     * the last search or reset.
     */
    private int filterMatchIndex = -1;
    /**
     * Lower-cased filter; getView highlights its first occurrence in each row name, and an empty
     * value turns highlighting off.
     */
    private String filterText = "";
    /**
     * Pending background build of the create-folder label; openDirectory disposes it first so a
     * slow result for a previous folder cannot overwrite the label for the current one.
     */
    private io.reactivex.rxjava3.disposables.Disposable loadDisposable;
    private BitmapDrawable gridFolderIcon, gridFileIcon, gridUnknownIcon;

    /**
     * Created lazily by initVolumeDialog and reused for every volume list that is shown.
     */
    private SystemDetailDialog volumeDialog;
    private ResultCallback2 volumeSelectListener;

    /**
     * Adapter positions whose names contain the filter, copied in by SearchTask.onPostExecute and
     * stepped through by the filterMoveLayout click.
     */
    private ArrayList<Integer> filterMatches = new ArrayList<>();
    private int highlightColor = 0xFF8DFD73;
    /**
     * Drawable resource ids chosen by theme in onCreate; the "on" icon is shown while the filter
     * box is open.
     */
    private int filterIconOn;

    private int filterIconOff;

    private boolean lightTheme = false;

    /**
     * When non-empty, replaces the archive file's name as the source of folderBaseName.
     */
    private String archiveName;
    private String startPath;

    /**
     * Absolute path of the proposed new folder, delivered by the label task in openDirectory; it
     * stays null until the first label build completes.
     */
    private String newFolderPath;

    /**
     * Base for the proposed folder name; each label build stores the name it chose here, so the
     * next folder opened starts from that name.
     */
    private String folderBaseName;

    /**
     * List-row adapter; the constructor prepares state and, for a readable directory, adds the
     * ".." row and starts the load. For a missing or non-directory path it only logs, so no load
     * runs and this adapter is never attached to the view.
     */
    private class ListFileAdapter extends FileListAdapter {

        protected TextView nameView;
        protected TextView sizeView;
        protected TextView infoView;
        protected ImageView iconView;

        public ListFileAdapter(File inDirectory, File selectedFile) {
            // The highlight in loadEntries only applies when the selected entry is a directory, so
            // this records whether it is a file.
            if (selectedFile != null) {
                targetIsFile = selectedFile.isFile();
            }

            cancelled = false;
            items = new ArrayList(150);
            filteredItems = new ArrayList<>(150);
            LogUtil.v(tag, "showDirectory( " + inDirectory + " )");
            directory = inDirectory;
            this.selectedFile = selectedFile;

            if (!directory.exists()) {
                LogUtil.w(tag, "Attepted traversing to non-existing path: " + inDirectory);
            } else if (!directory.isDirectory()) {
                LogUtil.w(tag, "Attempted traversing to non-directory path: " + inDirectory);
            } else {
                // The ".." entry has type 2 so click handlers treat it as a folder, infoFilled
                // true so getView never fills details for it, and it goes into items directly,
                // ahead of everything the load task appends.
                if (!isStorageRoot(directory)) {
                    // Add the virtual parent entry
                    File parent = directory.getParentFile();
                    FileItem parentInfo = new FileItem(parent, 2, 0, true, "..");
                    parentInfo.infoFilled = true;
                    items.add(parentInfo);
                }
                // The task fills filteredItems in the background and attaches this adapter to
                // listView only when the load finishes.
                new FileLoadTask(listView, this).startTask((Void)null);
            }
        }

        /**
         * Marks this adapter as superseded; FileLoadTask checks the flag before and after listing
         * and before publishing, so an old folder's entries never reach the view.
         */
        public void cancelLoad() {
            cancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns null for out-of-range positions; item click handlers and getView check for null
         * before use.
         */
        @Override
        public Object getItem(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position);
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
            // A recycled row keeps its layout, since the layout is chosen from lightTheme and
            // displayMode only when a new row is inflated.
            View row = convertView;
            int viewLayout = -1;
            if (row == null) {
                if (!lightTheme) {
                    viewLayout = displayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item;
                } else {
                    viewLayout = displayMode == 1 ? R.layout.file_browser_item_fullname_light : R.layout.file_browser_item_light;
                }
                row = (RelativeLayout)inflater.inflate(viewLayout, parent, false);
            } else {
                row = (RelativeLayout)row;
            }
            FileItem item = (FileItem)getItem(position);
            if (item != null) {
                // Details such as sizeText and infoText are filled lazily the first time a row is
                // bound; true selects list-style details, and the grid adapter passes false.
                if (!item.infoFilled)
                    FileUtil.fillItemfoForViewingOnDialog(context, item, true, displayMode);

                //icon
                iconView = (ImageView)row.findViewById(R.id.file_icon);
                //size
                sizeView = (TextView)row.findViewById(R.id.file_size);
                //name
                nameView = (TextView)row.findViewById(R.id.file_name);
                //info
                infoView = (TextView)row.findViewById(R.id.file_info);

                // The first bound row's name colors are kept so every bind can reset the color
                // below; recycled rows may still carry the highlight color of a previously bound
                // folder.
                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                //set value
                int filterPos = -1;
                // Both sides are lower-case, so the match ignores case; for displayName "Photos"
                // and filterText "ot", filterPos is 2 and end is 4, and the two spans cover "ot".
                if (StringUtils.isNotNull(filterText)) {
                    filterPos = item.displayName.toLowerCase().indexOf(filterText);
                }
                if (filterPos >= 0) {
                    int end = filterPos + filterText.length();
                    SpannableStringBuilder labelBuilder = new SpannableStringBuilder(item.displayName);
                    labelBuilder.setSpan(new BackgroundColorSpan(highlightColor), filterPos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    labelBuilder.setSpan(new ForegroundColorSpan(0xFF000000), filterPos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(labelBuilder);
                } else {
                    nameView.setText(item.displayName);
                }
                nameView.setTextColor(textColors);
                // Type 1 rows show size and info, type 2 rows hide only the size, and other types
                // hide both; visibility is set in every branch because a recycled row may come
                // from another type.
                if (item.type == 1) {
                    iconView.setImageDrawable(fileIcon);
                    sizeView.setText(item.sizeText);
                    sizeView.setVisibility(View.VISIBLE);
                    infoView.setText(item.infoText);
                    infoView.setVisibility(View.VISIBLE);
                } else if (item.type == 2) {
                    iconView.setImageDrawable(folderIcon);
                    infoView.setText(item.infoText);
                    infoView.setVisibility(View.VISIBLE);
                    sizeView.setVisibility(View.INVISIBLE);
                    // The highlighted folder is the one the user just came up from, drawn in a
                    // fixed color.
                    if (item.highlighted) {
                        nameView.setTextColor(0xFFC0AA2C);
                    }
                } else {
                    iconView.setImageDrawable(unknownIcon);
                    sizeView.setVisibility(View.INVISIBLE);
                    infoView.setVisibility(View.INVISIBLE);
                }
            }

            return row;
        }

    }

    /**
     * Grid-cell adapter; it loads the same way as ListFileAdapter, and its cells show only an icon
     * and the name.
     */
    private class GridFileAdapter extends FileListAdapter {

        private TextView nameView;

        private ImageView iconView;

        private ImageView selectCheckView;

        public GridFileAdapter(File inDirectory, File selectedFile) {
            if (selectedFile != null) {
                targetIsFile = selectedFile.isFile();
            }
            cancelled = false;
            items = new ArrayList(150);
            filteredItems = new ArrayList<>(150);
            LogUtil.v(tag, "showDirectory( " + inDirectory + " )");
            directory = inDirectory;
            this.selectedFile = selectedFile;

            if (!directory.exists()) {
                LogUtil.w(tag, "Attepted traversing to non-existing path: " + inDirectory);
            } else if (!directory.isDirectory()) {
                LogUtil.w(tag, "Attempted traversing to non-directory path: " + inDirectory);
            } else {
                if (!isStorageRoot(directory)) {
                    // Add the virtual parent entry
                    File parent = directory.getParentFile();
                    FileItem parentInfo = new FileItem(parent, 2, 0, true, "..");
                    parentInfo.infoFilled = true;
                    items.add(parentInfo);
                }
                // Results are attached to gridView when the load finishes.
                new FileLoadTask(gridView, this).startTask((Void)null);
            }
        }

        public void cancelLoad() {
            cancelled = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            if (items != null && index >= 0 && index < items.size()) {
                return items.get(index);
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
            View row = convertView;
            int viewLayout = -1;
            if (row == null) {
                if (!lightTheme) {
                    viewLayout = R.layout.file_browser_grid_item;
                } else {
                    viewLayout = R.layout.file_browser_grid_item_light;
                }
                row = (RelativeLayout)inflater.inflate(viewLayout, parent, false);
            } else {
                row = (RelativeLayout)row;
            }

            FileItem item = (FileItem)getItem(position);
            if (item != null) {
                // False asks for grid-style details, unlike the list adapter.
                if (!item.infoFilled)
                    FileUtil.fillItemfoForViewingOnDialog(context, item, false, displayMode);

                //icon
                iconView = (ImageView)row.findViewById(R.id.folderIcon);
                //name
                nameView = (TextView)row.findViewById(R.id.folderName);

                selectCheckView = (ImageView)row.findViewById(R.id.file_selchk);

                if (textColors == null) {
                    textColors = nameView.getTextColors();
                }

                //set value
                int filterPos = -1;
                if (StringUtils.isNotNull(filterText)) {
                    filterPos = item.displayName.toLowerCase().indexOf(filterText);
                }
                if (filterPos >= 0) {
                    int end = filterPos + filterText.length();
                    SpannableStringBuilder labelBuilder = new SpannableStringBuilder(item.displayName);
                    labelBuilder.setSpan(new BackgroundColorSpan(highlightColor), filterPos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    labelBuilder.setSpan(new ForegroundColorSpan(0xFF000000), filterPos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(labelBuilder);
                } else {
                    nameView.setText(item.displayName);
                }

                nameView.setTextColor(textColors);
                if (item.type == 1) {
                    iconView.setImageDrawable(gridFileIcon);
                } else if (item.type == 2) {
                    iconView.setImageDrawable(gridFolderIcon);
                    if (item.highlighted) {
                        nameView.setTextColor(0xFFC0AA2C);
                    }
                } else {
                    iconView.setImageDrawable(gridUnknownIcon);
                }

                // The selection check mark is hidden in every cell.
                selectCheckView.setVisibility(View.GONE);
            }

            return row;
        }

    }

    /**
     * Lists one adapter's directory in the background and publishes the result to whichever target
     * it was built with; exactly one of listTarget and gridTarget is set, and onPostExecute
     * branches on listTarget being non-null.
     */
    private class FileLoadTask extends CommonTask<Void, Void, Void> {

        GridView gridTarget;

        ListView listTarget;

        FileListAdapter adapter;

        public FileLoadTask(ListView target, FileListAdapter fileAdapter) {
            listTarget = target;
            adapter = fileAdapter;
        }

        public FileLoadTask(GridView target, FileListAdapter fileAdapter) {
            gridTarget = target;
            adapter = fileAdapter;
        }

        /**
         * True once the adapter was superseded through cancelLoad or the task itself was
         * cancelled; a null adapter never counts as stopped.
         */
        private boolean isStopRequested() {
            if (adapter != null && (adapter.cancelled || isCancelled())) {
                return true;
            }
            return false;
        }

        /**
         * Runs on the background thread and writes only filteredItems, never the items list the
         * view reads. Entries that are neither files nor directories are skipped. With flags 6 and
         * entries b.txt, A (folder), a.zip, c (folder), filteredItems becomes A, c, a.zip, b.txt.
         */
        public void loadEntries(File[] files) {
            List<FileItem> dirs = new ArrayList<>();
            List<FileItem> fileViews = new ArrayList<>();

            for (File file : files) {
                if (file.isFile()) {
                    if ((filterFlags & 2) == 2) {
                        FileItem info = new FileItem(file);
                        info.type = 1;
                        fileViews.add(info);
                    }
                } else if (file.isDirectory()) {
                    if ((filterFlags & 4) == 4) {
                        FileItem info = new FileItem(file);
                        info.type = 2;

                        // onKeyDown passes the folder being left as selectedFile, so the matching
                        // row in the parent is highlighted; clearing selectedFile after the first
                        // match leaves at most one highlighted row.
                        File selectedFile = adapter.selectedFile;
                        if (selectedFile != null && !adapter.targetIsFile) {
                            if (selectedFile.getName().equals(info.name)) {
                                info.highlighted = true;
                                adapter.selectedFile = null;
                            }
                        }

                        // file.list() returns null for an unreadable folder, which leaves
                        // childCount at its default; an exception sets it to 0.
                        try {
                            String[] childrens = file.list();
                            if (childrens != null) {
                                info.childCount = childrens.length;
                            }
                        } catch (Exception e) {
                            info.childCount = 0;
                            LogUtil.e(e);
                        }
                        dirs.add(info);
                    }
                }
            }

            // Compares plain file names ignoring case; names that differ only in case compare
            // equal and keep their listing order, since Collections.sort is stable.
            Comparator comparator = new Comparator() {

                public int compareItems(FileItem lhs, FileItem rhs) {
                    return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareItems((FileItem)lhs, (FileItem)rhs);
                }
            };

            // sort files
            Collections.sort(fileViews, comparator);
            // sort directories
            Collections.sort(dirs, comparator);

            // Directories come before files, each group in its own sorted order.
            for (FileItem selDir : dirs) {
                adapter.filteredItems.add(selDir);
            }

            for (FileItem selFile : fileViews) {
                adapter.filteredItems.add(selFile);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before listing; a superseded task leaves the bar visible, and
            // the newer task hides it when it publishes.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... args) {
            File[] children = null;
            try {
                // listFiles returns null for an unreadable folder; then nothing is loaded and the
                // empty view appears after publishing.
                children = adapter.directory.listFiles();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            if (children != null && children.length != 0) {
                // The cancel flag is checked both before and after the listing, because
                // openDirectory can supersede the adapter while loadEntries is running.
                if (adapter.cancelled) {
                    cancel(true);
                    return null;
                }
                loadEntries(children);
                if (adapter.cancelled) {
                    cancel(true);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A superseded load publishes nothing, so a slower old folder cannot replace a newer
            // one.
            if (isStopRequested())
                return;

            loadingBar.setVisibility(View.GONE);
            // Only loaded entries count; the ".." row lives in items, not filteredItems, so an
            // empty subfolder shows the empty view beside its ".." row.
            if (adapter.filteredItems.size() > 1) {
                emptyView.setVisibility(View.GONE);
            } else if (adapter.filteredItems.size() == 1) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            // The loaded entries are appended after the ".." row on the UI thread; only from here
            // does the view see them.
            adapter.items.addAll(adapter.filteredItems);
            int index = 0;
            // The adapter is attached only now, so the previous folder stays on screen while this
            // one loads.
            if (listTarget != null) {
                listTarget.setAdapter(adapter);
            } else {
                gridTarget.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
            if (listTarget != null) {
                // index is always 0, so savedIndex -1 scrolls to the top; the position is applied
                // at once and again after 100 ms, once the new rows have had a chance to lay out.
                listTarget.setSelectionFromTop(savedIndex >= 0 ? savedIndex : index, savedOffset);
                listTarget.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isStopRequested())
                            return;

                        listTarget.setSelectionFromTop((savedIndex < 0) ? 0 : savedIndex, savedOffset);
                        listTarget = null;
                    }
                }, 100);

            } else {
                // A grid has no offset form of setSelection, so the first cell is selected and
                // then scrolled by savedOffset, the hidden height that pushScrollPosition
                // recorded.
                gridTarget.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isStopRequested())
                            return;

                        gridTarget.setSelection((savedIndex < 0) ? 0 : savedIndex);
                        if (savedOffset != 0) {
                            gridTarget.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    gridTarget.smoothScrollBy(savedOffset, 0);
                                }
                            }, 50);
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * State shared by both adapters and FileLoadTask: items is what the view shows, filteredItems
     * is the background buffer merged into it, selectedFile is cleared after its row is
     * highlighted, and cancelled marks a superseded load.
     */
    private abstract class FileListAdapter extends BaseAdapter {

        protected ArrayList items;

        protected ArrayList filteredItems;

        protected File directory;

        protected File selectedFile;

        protected boolean targetIsFile;

        protected ColorStateList textColors;

        protected boolean cancelled;
    }

    /**
     * Closes the dialog and reports null when the system announces that media was ejected,
     * removed, unmounted or shared.
     */
    private class MediaEventReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: URI as data, and an IntentFilter with actions but no
            // data scheme does not match intents that have data.
            filter.addDataScheme("file");

            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(tag, "Received MEDIA event: " + intent);
            Context ownerContext = UnZipBrowserDialog.this.context;
            // Events that arrive after the dialog closed, or while an owning Activity is
            // finishing, are ignored.
            if (!isShowing() || (ownerContext != null && (ownerContext instanceof Activity) && ((Activity)ownerContext).isFinishing())) {
                return;
            }

            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // The callback runs even when dismiss throws, so the caller always gets the null
            // result.
            resultCallback.run(null);
        }
    }

    /**
     * Uses the default theme; createDialog falls back to another theme only if showing fails.
     */
    public static UnZipBrowserDialog showDialog(Context context, String title, String startPath, int filterFlags, File archiveFile,
            ArrayList encodings, String defaultEncoding, int actionType, ResultCallback2 resultCallback) {
        return createDialog(context, null, title, startPath, filterFlags, archiveFile, encodings, defaultEncoding, actionType,
                resultCallback);
    }

    /**
     * Builds, configures and shows a dialog. Without a theme it uses the default titled style and
     * requests the left icon window feature, which has to happen before the content is set. If
     * show throws IllegalArgumentException, it retries once with R.style.UnZipDialogThemeSafe; a
     * failure with a theme is rethrown. It returns the dialog that was actually shown.
     */
    public static UnZipBrowserDialog createDialog(Context context, Integer themeResId, String title, String startPath, int filterFlags,
            File archiveFile, ArrayList encodings, String defaultEncoding, int actionType, ResultCallback2 resultCallback) {
        UnZipBrowserDialog filePicker = null;
        if (themeResId != null) {
            filePicker = new UnZipBrowserDialog(context, themeResId);
        } else {
            filePicker = new UnZipBrowserDialog(context);
            try {
                Window wnd = filePicker.getWindow();
                if (wnd != null)
                    wnd.requestFeature(Window.FEATURE_LEFT_ICON);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        filePicker.startPath = startPath;
        filePicker.resultCallback = resultCallback;
        filePicker.setTitle(title);
        filePicker.setFilterFlags(filterFlags);
        filePicker.archiveFile = archiveFile;
        filePicker.actionType = actionType;
        filePicker.encodings = encodings;

        // Picks the first encoding whose text contains defaultEncoding, or index 0 if none does;
        // encodings and defaultEncoding must both be non-null. For entries "A (X)" and "B (UTF-8)"
        // with default "UTF-8", the index is 1.
        int defaultEncodingIndex = 0;
        for (int ii = 0; ii < encodings.size(); ii++) {
            if (((String)encodings.get(ii)).contains(defaultEncoding)) {
                defaultEncodingIndex = ii;
                break;
            }
        }
        filePicker.encodingIndex = defaultEncodingIndex;

        // show runs onCreate, which reads startPath, archiveFile, actionType, encodings and
        // encodingIndex, so these assignments must come before it.
        try {
            filePicker.show();
        } catch (IllegalArgumentException e) {
            if (themeResId != null) {
                LogUtil.e("UnZipDialog", "Failed with safe theme", e);
                throw e;
            } else {
                return createDialog(context, R.style.UnZipDialogThemeSafe, title, startPath, filterFlags, archiveFile, encodings,
                        defaultEncoding, actionType, resultCallback);
            }
        }
        // Touches outside the dialog and plain cancel are off, so closing goes through the
        // buttons, onBackPressed or the media receiver.
        filePicker.setCanceledOnTouchOutside(false);
        filePicker.setCancelable(false);

        return filePicker;
    }

    /**
     * Registers this dialog as its own cancel listener and keeps the context for later lookups.
     */
    public UnZipBrowserDialog(Context context, int theme) {
        super(context, theme);
        setOnCancelListener(this);
        this.context = context;
    }

    public UnZipBrowserDialog(Context context) {
        // Same as the themed constructor, using the titled dialog style.
        super(context, R.style.Theme_TitledDialog);
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Creates the volume dialog once. Its listener maps the selected value to a folder: -1 means
     * "/", any other value indexes AppSettings.storageRoots, and out-of-range values, null and
     * folders that are not existing directories are ignored.
     */
    private void initVolumeDialog() {
        if (volumeDialog != null) {
            return;
        }

        if (volumeSelectListener == null) {
            volumeSelectListener = new ResultCallback2() {

                @Override
                public void run(Object result) {
                    selectVolume((Integer)result);
                }

                public void selectVolume(Integer result) {
                    try {
                        if (result == null) {
                            return;
                        }
                        File volume = null;
                        if (result == -1) {
                            volume = new File("/");
                        } else {
                            if (result >= AppSettings.storageRoots.size()) {
                                return;
                            }
                            volume = AppSettings.storageRoots.get(result);
                        }

                        if (volume != null && volume.exists() && volume.isDirectory()) {
                            // The new volume opens at the top instead of at a saved offset.
                            resetScrollPosition();
                            openDirectory(volume, null);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            };
        }

        volumeDialog = new SystemDetailDialog(context, null, volumeSelectListener);
        // The window feature is requested while the dialog is still unshown, as the platform
        // requires.
        volumeDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Applies a changed view type: the newly shown widget is reloaded only if its adapter is
     * missing or shows a different folder. pathHistory is cleared because its saved offsets were
     * measured in the other widget.
     */
    private void refreshView() {
        listMode = (AppSettings.getInstance().viewType == 0);

        if (listMode) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (listAdapter != null && currentDir != null && listAdapter.directory != null) {
                if (!currentDir.equals(listAdapter.directory)) {
                    reloadCurrentDirectory();
                }
            } else {
                reloadCurrentDirectory();
            }
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            if (gridAdapter != null && currentDir != null && gridAdapter.directory != null) {
                if (!currentDir.equals(gridAdapter.directory)) {
                    reloadCurrentDirectory();
                }
            } else {
                reloadCurrentDirectory();
            }
        }
        pathHistory.clear();
    }

    /**
     * With rootDir set, only equality with it counts. Otherwise the external storage path and its
     * "/mnt/" variant both count: "/mnt/sdcard" also matches "/sdcard", and "/storage/emulated/0"
     * also matches "/mnt//storage/emulated/0". An empty path is never a root.
     */
    private boolean isStorageRoot(File target) {
        String targetPath = target.getAbsolutePath();
        if (TextUtils.isEmpty(targetPath)) {
            return false;
        }

        if (rootDir != null) {
            if (target.equals(rootDir)) {
                return true;
            }
        } else {
            File storageRoot = Environment.getExternalStorageDirectory();
            String storageRootPath = storageRoot.getAbsolutePath();
            String storageRootPath2 = null;
            if (storageRootPath.startsWith("/mnt/")) {
                storageRootPath2 = storageRootPath.substring(4);
            } else {
                storageRootPath2 = "/mnt/" + storageRootPath;
            }

            if (targetPath.equals(storageRootPath) || targetPath.equals(storageRootPath2) || targetPath.equals("//")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the shortcut spinner with internal storage, at most one other storage root that is a
     * directory, and the system root, in that order. The spinner tag holds the index of the entry
     * for the folder shown; only a selection that differs from it opens a folder.
     */
    private void setupShortCuts() {
        int iconTheme = 0;

        if (lightTheme) {
            iconTheme = 2;
        }

        shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
        shortCutAdapter.setLightTheme(lightTheme);
        shortCutSpinner.setAdapter(shortCutAdapter);

        ArrayList<ShortCutItem> items = new ArrayList<ShortCutItem>();

        File innerStorage = Environment.getExternalStorageDirectory();
        items.add(new ShortCutItem(ShortCutItem.ShortCutType.INNER_STORAGE, innerStorage.getName(), innerStorage.getAbsolutePath(), DialogHelper2.getPhoneIcon(iconTheme)));

        if (AppSettings.storageRoots.size() > 0) {

            for (File sdCardRoot : AppSettings.storageRoots) {
                if (FileUtil.isEqualsFile(sdCardRoot, innerStorage)) {
                    continue;
                }

                if (sdCardRoot.isDirectory()) {
                    items.add(new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, sdCardRoot.getName(), sdCardRoot.getAbsolutePath(),
                            DialogHelper2.getSdCardIcon(iconTheme)));
                    break;
                }
            }
        }

        File sysRoot = new File("/");
        items.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", sysRoot.getAbsolutePath(), DialogHelper2.getDataUsageIcon(iconTheme)));
        shortCutAdapter.setItems(items);

        if (items.size() > 0) {
            shortCutSpinner.setSelection(0);
        }

        items.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                Object saved = shortCutSpinner.getTag();
                // selectShortCutFor sets the tag before calling setSelection, so programmatic
                // selections match the tag and are ignored here; the tag is still null for the
                // first automatic selection after the adapter is set.
                if (saved != null && (saved instanceof Integer) && ((Integer)saved).intValue() != position) {
                    ShortCutItem item = (ShortCutItem)shortCutAdapter.getItem(position);
                    if (item != null) {
                        if (item.type == ShortCutItem.ShortCutType.INNER_STORAGE) {
                            ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                        } else if (item.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE) {
                            ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                        }
                        File itemPath = new File(item.path);
                        // The toast shows for both storage types, but the folder opens only if it
                        // is readable.
                        if (itemPath.canRead()) {
                            resetScrollPosition();
                            openDirectory(itemPath, null);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * Builds the result as path, charset and "true". With the box checked it creates newFolderPath
     * and reports null if creation fails; with the box checked and no newFolderPath yet, neither
     * branch runs the callback. Unchecked, the current folder is reported.
     */
    private void submitSelection() {
        if (folderCreateCheck.isChecked()) {
            if (newFolderPath != null && newFolderPath.length() > 0) {
                File toBeCreatedFolder = new File(newFolderPath);
                if (FileMgr.createFolder(context, toBeCreatedFolder.getParentFile(), toBeCreatedFolder.getName())) {
                    String[] paths = new String[] {newFolderPath, ZipPreference.extractInsideParentheses((String)encodingSpinner.getSelectedItem()),
                            String.valueOf(true)};

                    // Only these action types save the chosen charset to AppSettings and to the
                    // preferences.
                    if (actionType == 80 || actionType == 88 || actionType == 87) {
                        AppSettings.getInstance().charset = paths[1];
                        AppPrefs.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                    }
                    resultCallback.run(paths);
                } else {
                    resultCallback.run(null);
                }
            }
        } else {
            String[] paths = new String[] {currentDir.getAbsolutePath(), ZipPreference.extractInsideParentheses((String)encodingSpinner.getSelectedItem()),
                    String.valueOf(true)};

            if (actionType == 80 || actionType == 88 || actionType == 87) {
                AppSettings.getInstance().charset = paths[1];
                AppPrefs.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
            }
            resultCallback.run(paths);
        }
    }

    /**
     * Initializes the unzip service manager with the application instance, then prepares and
     * starts it; onCreate calls this only when no instance exists yet.
     */
    private void initSession() {
        UnZipServiceManager.init(ImageViewerApp.getInstance());
        UnZipServiceManager.getInstance().prepare();
        UnZipServiceManager.getInstance().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.optionBtn:
            // The option dialog's result[0] becomes the view type; refreshView applies it and it
            // is saved, provided at least two values come back.
            UnZipOptionDialog.showOptions(context, UnZipOptionDialog.MODE_OVERWRITE, AppSettings.getInstance().viewType,
                    AppSettings.getInstance().overwriteMode, new ResultCallback2() {

                        @Override
                        public void run(Object result) {
                            onOptionsSelected((Integer[])result);
                        }

                        public void onOptionsSelected(Integer[] result) {
                            if (result != null && result.length >= 2) {
                                AppSettings.getInstance().viewType = (result[0]);

                                refreshView();
                                AppPrefs.setIntPref(context, "sel_file_browser_viwetype_key", AppSettings.getInstance().viewType);
                            }
                        }
                    });
            break;
        // This button is hidden and disabled in onCreate, and the checkbox toggles whether it is
        // enabled. It dismisses first, creates the folder with mkdirs, and sends the same result
        // shape as submitSelection.
        case R.id.createFolder: {
            dismiss();
            if (newFolderPath != null && newFolderPath.length() > 0) {
                File toBeCreatedFolder = new File(newFolderPath);
                if (toBeCreatedFolder.mkdirs()) {
                    String[] paths = new String[] {newFolderPath, ZipPreference.extractInsideParentheses((String)encodingSpinner.getSelectedItem()),
                            String.valueOf(true)};

                    if (actionType == 80 || actionType == 88 || actionType == 87) {
                        AppSettings.getInstance().charset = paths[1];
                        AppPrefs.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                    }
                    resultCallback.run(paths);
                } else {
                    resultCallback.run(null);
                }
            }
        }
            break;
        case R.id.cancel: {
            dismiss();
            // Cancel always reports null after closing.
            resultCallback.run(null);
        }
            break;
        case R.id.ok: {
            // The dialog closes at once and the check below runs afterwards; submitSelection still
            // reads its views and fields.
            dismiss();

            final UnZipBrowserDialog dialog = this;
            File targetForChecking = null;

            // If the box is checked but newFolderPath is still null, the callable throws on the
            // null target, and the error branch reports null.
            if (folderCreateCheck.isChecked()) {
                if (StringUtils.isNotNull(newFolderPath)) {
                    targetForChecking = new File(newFolderPath);
                }
            } else {
                targetForChecking = new File(currentDir.getAbsolutePath());
            }
            final File targetForChecking2 = targetForChecking;
            // Runs on an I/O thread: an existing folder must be writable, and a missing one is
            // created under its parent; the outcome is handled on the main thread.
            io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                if (targetForChecking2.exists()) {
                    if (!FileMgr.canWritableFolder(dialog.context, targetForChecking2)) {
                        return FolderCheckResult.NOT_WRITABLE;
                    }
                } else {
                    if (!FileMgr.createFolder(dialog.context, targetForChecking2.getParentFile(), targetForChecking2.getName())) {
                        return FolderCheckResult.NOT_CREATED;
                    }
                }
                return FolderCheckResult.SUCCESS;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
                switch (result) {
                // A folder that could not be created and one that is not writable get the same
                // permission toast and a null result.
                case NOT_CREATED:
                case NOT_WRITABLE:
                    ToastUtil.show(dialog.context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                    dialog.resultCallback.run(null);
                    break;
                case SUCCESS:
                    submitSelection();
                    break;
                }
            }, error -> {
                // Any failure in the check is logged, shown as a toast if it has a message, and
                // reported as null.
                Throwable throwable = error;
                LogUtil.e(throwable);
                if (StringUtils.isNotNull(throwable.getMessage())) {
                    ToastUtil.show(dialog.context, throwable.getMessage(), Toast.LENGTH_SHORT);
                }
                dialog.resultCallback.run(null);
            });
        }
            break;
        case R.id.previewInArchiveLayout: {
            dismiss();
            // A single-element array marks the preview request; normal results have three
            // elements, so callers can tell them apart by length.
            String[] paths = new String[] {"preview"};
            resultCallback.run(paths);
        }
            break;
        case R.id.shortCutBtn: {
            // The spinner's drop-down is opened only while the dialog is showing and its context
            // is alive.
            if (ActivityUtil.isContextDestroyed(context))
                return;

            if (isShowing()) {
                try {
                    shortCutSpinner.performClick();
                } catch (Exception e) {
                    LogUtil.e(tag, "Error performing spinner click", e);
                }
            }
            break;
        }
        case R.id.mountListBtn: {
            //sdcard 상태 갱신후
            StorageStats.refresh();
            // The storage status is refreshed before the volume list is built from
            // AppSettings.storageRoots.
            showVolumeList();
        }
            break;
        case R.id.filterIv: {
            // Closing the filter stops any search, clears text and matches, and redraws to remove
            // highlights; opening it resets the same state and shows the keyboard without
            // redrawing.
            if (filterEdit.getVisibility() == View.VISIBLE) {
                filterEdit.setVisibility(View.GONE);
                filterMoveLayout.setVisibility(View.GONE);
                KeyboardUtil.hideKeyBoard(context, filterEdit);
                if (searchTask != null) {
                    searchTask.stopTask();
                }
                filterEdit.setText("");
                filterText = "";
                filterMatchIndex = -1;
                filterMatches.clear();
                filterIcon.setImageResource(filterIconOff);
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
                filterMatchIndex = -1;
                filterMatches.clear();
                filterIcon.setImageResource(filterIconOn);
            }
        }
            break;
        case R.id.filterMoveLayout: {
            // Steps to the next match and wraps to the first: with matches 3, 7 and 12 and index
            // 2, the next index is 0 and position 3 is selected; with no matches nothing moves.
            int nextPos = (filterMatchIndex + 1 < filterMatches.size()) ? (filterMatchIndex + 1) : 0;
            filterMatchIndex = nextPos;
            if (filterMatchIndex >= 0 && filterMatchIndex < filterMatches.size()) {
                try {
                    if (listMode) {
                        listView.setSelection(filterMatches.get(nextPos));
                    } else {
                        gridView.setSelection(filterMatches.get(nextPos));
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        break;
        }
    }

    /**
     * Shows the volume chooser, or nothing when there are no storage roots. "/" comes first with
     * value -1 when readable, followed by each readable root with its index as value; the external
     * storage folder gets the phone icon and other roots the SD card icon.
     */
    public void showVolumeList() {
        if (AppSettings.storageRoots.size() == 0) {
            return;
        }

        initVolumeDialog();

        int iconTheme = 0;

        BitmapDrawable dataUsageIcon = null;
        BitmapDrawable phoneIcon = null;
        BitmapDrawable sdIcon = null;
        // A failed icon lookup is logged, and the affected entries are shown without an icon.
        try {
            if (lightTheme) {
                iconTheme = 2;
            }
            dataUsageIcon = (BitmapDrawable)context.getResources().getDrawable(DialogHelper2.getDataUsageIcon(iconTheme));
            phoneIcon = (BitmapDrawable)context.getResources().getDrawable(DialogHelper2.getPhoneIcon(iconTheme));
            sdIcon = (BitmapDrawable)context.getResources().getDrawable(DialogHelper2.getSdCardIcon(iconTheme));
        } catch (Exception e) {
            LogUtil.e(e);
        }

        ArrayList menuItems = new ArrayList<>();
        for (int ii = 0; ii < AppSettings.storageRoots.size(); ii++) {
            if (ii == 0) {
                File systemRoot = new File("/");
                if (systemRoot.exists() && systemRoot.canRead()) {
                    SpannableStringBuilder builder = new SpannableStringBuilder("/");
                    menuItems.add(new MenuItem2(builder, -1, dataUsageIcon, null));
                }
            }

            File sdCardRoot = AppSettings.storageRoots.get(ii);
            if (sdCardRoot.exists() && sdCardRoot.canRead()) {
                BitmapDrawable icon = null;
                if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), sdCardRoot)) {
                    icon = phoneIcon;
                } else {
                    icon = sdIcon;
                }

                SpannableStringBuilder builder = new SpannableStringBuilder(sdCardRoot.getName() + "\n" + sdCardRoot.getAbsolutePath());
                menuItems.add(new MenuItem2(builder, ii, icon, null));
            }
        }
        // The listener, items, tag and scroll position are reset each time, since the same dialog
        // instance is reused.
        volumeDialog.setCallback(volumeSelectListener);
        volumeDialog.setItems(menuItems);
        volumeDialog.setTag(null);
        volumeDialog.scrollToTop();
        try {
            volumeDialog.show();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Only loads started after the call see the new flags.
     */
    public void setFilterFlags(int filterFlags) {
        this.filterFlags = filterFlags;
    }

    /**
     * Wires the dialog in a fixed order: layout by theme, window size, views and listeners, media
     * receiver, icons, folder base name, encoding controls, shortcuts, and last the first folder
     * load. The load needs the shortcut adapter, because openDirectory calls selectShortCutFor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ThemeUtil.isUsingLightTheme(context)) {
            setContentView(R.layout.file_browser_unzip_dialog_light);
            lightTheme = true;
        } else {
            setContentView(R.layout.file_browser_unzip_dialog);
            lightTheme = false;
        }

        int iconTheme = 0;

        if (lightTheme) {
            iconTheme = 2;
        }

        filterIconOn = DialogHelper2.getCancelFilterIcon(iconTheme);
        filterIconOff = DialogHelper2.getFilterIcon(iconTheme);

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // The dialog is 20 dp narrower than the screen; on a 1080 px wide screen at density 3 that
        // is 1080 - 60 = 1020 px.
        int width = metrics.widthPixels - (int)ScreenUtil.convertDpToPixel(context, 20);
        getWindow().setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);

        listMode = AppSettings.getInstance().viewType == 0;
        displayMode = AppSettings.getInstance().displayMode;

        pathHistory = new Stack();

        shortCutSpinner = (Spinner)findViewById(R.id.shortCutSpinner);
        loadingBar = (ProgressBar)findViewById(R.id.loadingBar);
        shortCutButton = ((ImageView)findViewById(R.id.shortCutBtn));

        currentDirView = (PathNavigationView)findViewById(R.id.currentDir);
        currentDirView.setDarkMode(!lightTheme);

        okButton = (Button)findViewById(R.id.ok);
        cancelButton = (Button)findViewById(R.id.cancel);
        listView = (ListView)findViewById(R.id.listview);
        gridView = (GridView)findViewById(R.id.gridview);

        folderCreateCheck = ((CheckBox)findViewById(R.id.folderCreateChkbx));
        createFolderButton = ((Button)findViewById(R.id.createFolder));

        optionButton = (ImageButton)findViewById(R.id.optionBtn);
        mountListButton = (ImageButton)findViewById(R.id.mountListBtn);

        charsetText = (TextView)findViewById(R.id.charsetTv);
        encodingSpinner = (Spinner)findViewById(R.id.spinner);

        previewInArchiveLayout = (ViewGroup)findViewById(R.id.previewInArchiveLayout);

        filterIcon = ((ImageView)findViewById(R.id.filterIv));
        filterMoveLayout = (ViewGroup)findViewById(R.id.filterMoveLayout);
        filterEdit = ((EditText)findViewById(R.id.filterEd));
        emptyView = (View)findViewById(R.id.emptyView);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        shortCutButton.setOnClickListener(this);
        UnZipBrowserDialogExtKt.bindPathNavigation(this);

        filterEdit.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        // Input that is blank or shorter than two characters is ignored and leaves the previous
        // matches in place; otherwise any running search stops and a new one starts with the
        // lower-cased text, so "Ab" searches for "ab".
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String strFilter = s.toString();
                if (strFilter.trim().length() == 0 || strFilter.length() < 2) {
                    return;
                }
                if (searchTask != null) {
                    searchTask.stopTask();
                }
                filterText = strFilter.toLowerCase();
                filterMatches.clear();
                filterMatchIndex = -1;
                searchTask = new SearchTask(filterText);
                searchTask.startTask();
            }
        });

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Stops any running search so it does not post matches after the dialog is
                // cancelled.
                if (searchTask != null) {
                    searchTask.stopTask();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only folder rows navigate. A descent saves the current scroll position, while
                // ".." pops the saved one; the folder being left is passed as selectedFile so it
                // is highlighted in the parent.
                if (position > -1) {
                    try {
                        FileItem item = (FileItem)listAdapter.getItem(position);
                        if (item == null)
                            return;

                        File file = item.file;
                        if (!file.exists()) {
                            return;
                        }

                        if (item.type == 2) {
                            // Reset first, so a descent opens at the top and ".." with an empty
                            // history does too.
                            resetScrollPosition();
                            if (item.name.equals("..")) {
                                if (!pathHistory.isEmpty()) {
                                    ScrollPosition pos = (ScrollPosition)pathHistory.pop();
                                    savedIndex = pos.position;
                                    savedOffset = pos.offset;
                                }
                            } else {
                                // current scroll position 저장
                                pushScrollPosition();
                            }
                            openDirectory(file, currentDir);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same navigation as the list handler, using the grid adapter.
                if (position > -1) {
                    try {
                        FileItem item = (FileItem)gridAdapter.getItem(position);
                        if (item == null)
                            return;

                        File file = item.file;
                        if (!file.exists()) {
                            return;
                        }

                        if (item.type == 2) {
                            resetScrollPosition();
                            if (item.name.equals("..")) {
                                if (!pathHistory.isEmpty()) {
                                    ScrollPosition pos = (ScrollPosition)pathHistory.pop();
                                    savedIndex = pos.position;
                                    savedOffset = pos.offset;
                                }
                            } else {
                                // current scroll position 저장
                                pushScrollPosition();
                            }
                            openDirectory(file, currentDir);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        });

        // Only the widget for the current view type stays visible.
        if (listMode) {
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
        }

        if (UnZipServiceManager.getInstance() == null) {
            initSession();
        }

        // class가 implement한 interface에.onClick()함수가 있다면 현재 object를
        // argument로 지정해 주면 된다.
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        // The create-folder button starts hidden and disabled; the checkbox starts checked, so a
        // new subfolder is the default target.
        createFolderButton.setEnabled(false);
        createFolderButton.setVisibility(View.GONE);
        folderCreateCheck.setChecked(true);
        folderCreateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                createFolderButton.setEnabled(isChecked);
            }
        });
        optionButton.setOnClickListener(this);
        mountListButton.setOnClickListener(this);
        previewInArchiveLayout.setOnClickListener(this);

        rootDir = new File("/");
        // startPath must be non-null, because it becomes the first folder loaded.
        currentDir = new File(startPath);

        MediaEventReceiver mediaReceiver = this.mediaReceiver = new MediaEventReceiver();
        // From API 33 the overload with an export flag is used, so the system's media broadcasts
        // still reach the receiver; onStop or onCancel unregisters it, whichever runs first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        fileIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_default_icon);
        folderIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.folder_basic);
        unknownIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_unknow_icon);

        gridFolderIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.folder_basic);
        gridFileIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_default_icon);
        gridUnknownIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_unknow_icon);

        // The base name comes from the archive file name, or from archiveName when that is set.
        String temp =  archiveFile.getName();
        if (!TextUtils.isEmpty(archiveName)) {
            temp = archiveName;
        }

        // For action 35 only the last extension is stripped: "photos.tar.gz" becomes "photos.tar",
        // and dotPos > 0 keeps a leading-dot name such as ".data" whole.
        if (actionType == 35) {
            int dotPos = temp.lastIndexOf('.');
            if (dotPos > 0) {
                folderBaseName = temp.substring(0, dotPos);
            } else {
                folderBaseName = temp;
            }
        } else {
            folderBaseName = ArchiveFileUtil.splitArchiveFileNameExceptExt(temp);
        }

        // Action 80 gets an encoding spinner that saves the charset as soon as it changes; 88 and
        // 87 get the spinner without that listener, and other actions hide the encoding row.
        if (actionType == 80) {
            ArrayAdapter charsetAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodings);
            charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(charsetAdapter);
            encodingSpinner.setSelection(encodingIndex);
            encodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (encodingSpinner.getSelectedItem() != null) {
                        // Nothing is saved unless the extracted charset is non-empty and differs
                        // from the one in AppSettings.
                        String charset = ZipPreference.extractInsideParentheses((String)encodingSpinner.getSelectedItem());
                        if (StringUtils.isNotNull(charset) && !charset.equals(AppSettings.getInstance().charset)) {
                            AppSettings.getInstance().charset = charset;
                            AppPrefs.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().charset));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });
        } else if (actionType == 88 || actionType == 87) {
            ArrayAdapter charsetAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, encodings);
            charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            encodingSpinner.setAdapter(charsetAdapter);
            encodingSpinner.setSelection(encodingIndex);
        } else {
            LinearLayout layout = ((LinearLayout)findViewById(R.id.encodingLayout));
            layout.setVisibility(View.GONE);
        }

        setupShortCuts();

        // Loads startPath now that the shortcut spinner exists.
        reloadCurrentDirectory();
    }

    /**
     * Shows a folder: it clears the filter text so new rows are not highlighted, supersedes the
     * old adapter's load, creates an adapter that starts its own load, syncs the shortcut spinner
     * and path view, and rebuilds the create-folder label in the background.
     */
    void openDirectory(File directory, File selectedFile) {
        filterText = "";
        currentDir = directory;
        if (listMode) {
            if (listAdapter != null) {
                listAdapter.cancelLoad();
            }
            listAdapter = new ListFileAdapter(currentDir, selectedFile);
        } else {
            if (gridAdapter != null) {
                gridAdapter.cancelLoad();
            }
            gridAdapter = new GridFileAdapter(currentDir, selectedFile);
        }

        selectShortCutFor(currentDir);

        // Only the label for the latest folder may arrive.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }

        // builds the "create folder" label off the main thread
        final File targetDir = currentDir;
        final String baseName = folderBaseName;
        // RxJava 3 treats a null from fromCallable as an error, so an empty base name ends in the
        // logging error handler and the label stays as it was.
        loadDisposable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
            if (baseName != null && baseName.length() > 0) {
                String uniqueName = FileUtil.getUniqueFolderName(baseName, targetDir);
                String folderPath = new File(targetDir, uniqueName).getAbsolutePath();

                StringBuilder builder = new StringBuilder();
                // The label reads "(" + create-folder text + ")" + folder path + separator + name;
                // for "/sdcard/Download" and name "photos", only the "photos" part at the end gets
                // the color and bold spans.
                builder.append("(").append(getContext().getString(R.string.explorer_create_folder)).append(")")
                        .append(targetDir.getPath()).append(File.separator);
                int labelStart = builder.length();
                builder.append(uniqueName);
                int labelEnd = builder.length();
                SpannableStringBuilder labelBuilder = new SpannableStringBuilder(builder.toString());
                if (labelStart > 0 && labelEnd > labelStart) {
                    // The accent color falls back to the fixed color given when the theme provides
                    // none.
                    int color = ColorUtil.getAccentColor(context, Color.parseColor("#FF00C752"));
                    labelBuilder.setSpan(new ForegroundColorSpan(color), labelStart, labelEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    labelBuilder.setSpan(new StyleSpan(Typeface.BOLD), labelStart, labelEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                return new Object[] {labelBuilder, uniqueName, folderPath};
            }

            return null;
        }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> {
            // Applied on the main thread: the chosen name becomes the next base name, and
            // newFolderPath and the checkbox label follow it.
            Object[] values = result;
            if (values != null) {
                folderBaseName = (String)values[1];
                newFolderPath = (String)values[2];
                folderCreateCheck.setText((SpannableStringBuilder)values[0]);
            }
        }, error -> LogUtil.e(error));
    }

    /**
     * Reloading counts as new activity, so the next Back press starts the double-back sequence
     * again.
     */
    private void reloadCurrentDirectory() {
        backPressedOnce = false;
        openDirectory(currentDir, null);
    }

    /**
     * Keeps the shortcut spinner in step with the folder shown: a matching entry is selected,
     * otherwise a trailing folder entry is replaced by one for this folder, so at most one such
     * entry exists. The tag is set before setSelection so the spinner listener ignores the change;
     * a non-directory changes nothing, including the path view.
     */
    private void selectShortCutFor(File directory) {
        int iconTheme = 0;

        if (lightTheme) {
            iconTheme = 2;
        }

        if (directory.isDirectory()) {
            int count = -1;
            for (int ii = 0; ii < shortCutAdapter.getCount(); ii++) {
                ShortCutItem item = (ShortCutItem)shortCutAdapter.getItem(ii);
                if (FileUtil.isEqualsFile(directory.getAbsolutePath(), item.path)) {
                    count = ii;
                    break;
                }
            }
            if (count >= 0) {
                shortCutSpinner.setTag(count);
                shortCutSpinner.setSelection(count);
            } else {
                ShortCutItem item = (ShortCutItem)shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                if (item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
                    shortCutAdapter.getItems().remove(item);
                }

                item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, directory.getName(), directory.getAbsolutePath(),
                        DialogHelper2.getFolderIcon(iconTheme), rootDir);
                shortCutAdapter.addItem(item);
                shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
                shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
            }
            currentDirView.setText(directory.getAbsolutePath());
        }
    }

    /**
     * -1 makes the next load start at the top.
     */
    void resetScrollPosition() {
        savedIndex = -1;
        savedOffset = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back above the root goes to the parent and highlights the folder just left. The saved
        // offset is set after openDirectory, which still works because the load publishes on the
        // UI thread only after this handler returns. At the root, Back falls through to the
        // default handling and reaches onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isStorageRoot(currentDir)) {
                openDirectory(currentDir.getParentFile(), currentDir);
                // 폴더 저장된 것이 있다면 그위치를 복원하도록 한다.
                resetScrollPosition();
                if (!pathHistory.isEmpty()) {
                    ScrollPosition pos = (ScrollPosition)pathHistory.pop();
                    savedIndex = pos.position;
                    savedOffset = pos.offset;
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the first visible position and its offset before a descent. In the list, the offset
     * is the row's top, zero or negative, restored with setSelectionFromTop; in the grid, it is
     * the hidden height of the first cell, restored by smoothScrollBy. A list at position 10 with
     * top -35 comes back as setSelectionFromTop(10, -35).
     */
    private void pushScrollPosition() {
        int index = -1;
        int offset = 0;
        if (listMode) {
            index = listView.getFirstVisiblePosition();
            View selectedView = listView.getChildAt(0);
            offset = (selectedView != null) ? selectedView.getTop() : 0;
            pathHistory.push(new ScrollPosition(index, offset));
        } else {
            index = gridView.getFirstVisiblePosition();
            View selectedView = gridView.getChildAt(0);
            if (selectedView != null) {
                selectedView.getLocalVisibleRect(visibleRect);
                pathHistory.push(new ScrollPosition(index, visibleRect.top));
            } else {
                pathHistory.push(new ScrollPosition(index, 0));
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any other key clears the double-back state, so only two consecutive Back presses close
        // the dialog.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * The first press shows a toast; the second closes the dialog, reports null and then calls
     * super, which does not cancel, since createDialog made the dialog non-cancelable.
     */
    @Override
    public void onBackPressed() {
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtil.show(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
        } else {
            try {
                dismiss();
                resultCallback.run(null);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check together with clearing the field keeps onStop and onCancel from
        // unregistering the receiver twice.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel reports null before unregistering the receiver.
        resultCallback.run(null);
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    /**
     * Scans the current adapter's entries in the background for names containing the lower-case
     * query, then on the UI thread copies the positions into filterMatches, redraws and jumps to
     * the first match. Only stopTask and cancellation end it early.
     */
    private class SearchTask extends CommonTask<Void, Void, Void> {

        private boolean stopped = false;
        private String query;
        private int matchPosition = -1;
        private ArrayList<Integer> found = new ArrayList<>();

        public SearchTask(String q) {
            query = q;
        }

        private boolean isStopRequested() {
            if (stopped || isCancelled()) {
                return true;
            }
            return false;
        }

        /**
         * cancel(false) does not interrupt the thread, so the loop in doInBackground ends at its
         * next check of the stopped flag.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopRequested())
                return null;

            // Matches are collected here and copied into filterMatches on the UI thread. Each run
            // starts from an empty list.
            found.clear();
            if (listMode) {
                if (listAdapter != null) {
                    try {
                        for (int ii = 0; ii < listAdapter.getCount(); ii++) {
                            if (isStopRequested())
                                return null;
                            FileItem item = (FileItem)listAdapter.getItem(ii);
                            if (item.name.toLowerCase().contains(query)) {
                                // Positions are adapter positions, including the ".." row; for
                                // query "ab" and names "..", "Abc", "x" and "tab", found is 1 and
                                // 3 and matchPosition is 1.
                                if (matchPosition == -1) {
                                    matchPosition = ii;
                                }
                                found.add(ii);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } else {
                if (gridAdapter != null) {
                    try {
                        for (int ii = 0; ii < gridAdapter.getCount(); ii++) {
                            if (isStopRequested())
                                return null;
                            FileItem item = (FileItem)gridAdapter.getItem(ii);
                            if (item.name.toLowerCase().contains(query)) {
                                if (matchPosition == -1) {
                                    matchPosition = ii;
                                }
                                found.add(ii);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped search publishes nothing, so a newer search's results are not overwritten.
            if (isStopRequested())
                return;

            filterMatches.clear();
            filterMatches.addAll(found);
            filterMatchIndex = -1;
            filterIcon.setImageResource(filterIconOn);
            // The next-match control is shown when there are matches; when there are none it is
            // left as it was.
            if (filterMatches.size() > 0) {
                filterMoveLayout.setVisibility(View.VISIBLE);
            }
            if (listMode) {
                listAdapter.notifyDataSetChanged();
                // When a match exists, the index is set to the first one and the view jumps there
                // after 100 ms, once the redraw above has been posted.
                if (matchPosition >= 0) {
                    filterMatchIndex = 0;
                    listView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listView.setSelection(matchPosition);
                        }
                    }, 100);
                }
            } else {
                gridAdapter.notifyDataSetChanged();
                if (matchPosition >= 0) {
                    filterMatchIndex = 0;
                    gridView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            gridView.setSelection(matchPosition);
                        }
                    }, 100);
                }
            }
        }
    }
}
