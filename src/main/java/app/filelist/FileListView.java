/*
 * Runs one side of a two-pane file browser: it binds to the left or right views of the host
 * activity, lists a directory, and keeps navigation, selection and scroll state. Every navigation
 * path ends in showDirectoryInternal, which cancels the current DirectoryAdapter and installs a
 * new one. The new adapter's constructor starts a ListLoadTask that reads, filters and sorts the
 * directory off the UI thread, then moves the built CacheEntry list into the adapter in
 * onPostExecute and restores scrolling. Scroll offsets live in scrollPos/scrollTop and on a stack
 * that is pushed when entering a folder and popped when going up. Selection is the isPending flag
 * on each entry, which pasteToFolder and onRangeChanged collect for the activity's paste.
 */
package app.filelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.filedata.FileTypes;
import common.ScrollPosition;
import app.filedata.ViewerSettings;
import app.grid.CacheEntry;
import app.grid.CacheListener;
import app.image.DisplayOptions;
import app.image.ImageLoader;

import app.sort.FileListCallback;
import app.options.OptionsFactory;
import dialog.ResultCallback2;
import org.test.flashtest.util.DialogUtil;
import app.drive.MenuItem2;
import app.paste.PasteChecker;

import fc.app.FolderCompare;
import fc.control.DraggableListViewEx;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.sdcardstatus.ui.custom.DrivePathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIconResolver;
import org.test.flashtest.util.FileNameUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * Acts as the path bar's click listener and as the CacheListener handed to the draggable list as
 * its drop listener, so drops arrive at onRangeChanged.
 */
public class FileListView implements View.OnClickListener, CacheListener {
    /**
     * Prefix for every log message written by this class and its inner classes.
     */
    private final String tag = "FileListView2";

    /**
     * Host activity: source of the side's views, the isBusy guard, the pager controller and
     * pasteFiles.
     */
    private FolderCompare activity;

    /**
     * The current directory
     */
    File currentDir;

    /**
     * The root directory
     */
    private File rootDir;

    /**
     * The root path where to stop
     */
    private File rootPath;

    /**
     * Per-side list found in initViews; its adapter is replaced on every directory change.
     */
    private DraggableListViewEx listView;// a ListView containing the items to
    // display.

    private FileIconResolver iconManager;

    /**
     * The drawable shown for the goto parent directory item.
     */
    private BitmapDrawable upIcon;

    /**
     * Recreated by each showDirectoryInternal call; stays null if the first show was skipped
     * because the activity was busy.
     */
    public DirectoryAdapter adapter;// the thing that actually loads the items
    // in the listview

    DrivePathNavigationView pathNavigation;

    /**
     * When true, clicks toggle isPending instead of opening folders, and rows show check icons.
     */
    private boolean selectMode;

    /**
     * Fixed to 36 in initState and passed to setSortType; it is not changed anywhere else here.
     */
    private int sortMode;

    /**
     * Read by the load task; when false, names starting with '.' are dropped from the listing.
     */
    private boolean showHidden;

    /**
     * Like showDate and showThumbnails, only passed to setSortType to build the sorter.
     */
    private boolean showSize;

    private boolean showDate;

    private boolean showThumbnails;

    /**
     * Check icon for pending entries in select mode; uncheckedIcon covers the rest.
     */
    private BitmapDrawable checkedIcon;

    private BitmapDrawable uncheckedIcon;

    /**
     * Receives touch events from the list and path bar, and has its actions disabled at the start
     * of each directory change.
     */
    private FileListener listener;

    /**
     * Shown by onPreExecute of the load task and hidden when the task ends or is cancelled.
     */
    private ProgressBar progressBar;

    /**
     * Set to a HiddenFileFilter in initState.
     */
    private FileFilter fileFilter;

    /**
     * Built by setSortType; the load task calls it on a background thread to sort the File array.
     */
    private FileListCallback fileSorter;

    /**
     * Holds ThemeUtil.isDarkTheme; showDriveDialog turns it into theme 2 (true) or 0 (false) for
     * its icons.
     */
    private boolean hasDriveRoot;

    /**
     * Created once, the first time the drive dialog is built, and reused by later shows.
     */
    private ResultCallback2 detailDialogCallback;

    /**
     * 드라이브를 선택하는 다이얼로그
     */
    private SystemDetailDialog detailDialog;

    /**
     * Last value given to setActive, used to play the fade only on an inactive-to-active change.
     */
    private boolean active;

    /**
     * Default row text colours captured from the first inflated row, restored on rows that are not
     * highlighted.
     */
    private ColorStateList textColors;// the default color used for listitems

    /**
     * First visible row to restore after loading; -1 (from resetScrollPosition) means unset, which
     * lets the load task scroll to the pending entry instead.
     */
    private int scrollPos;

    /**
     * Pixel offset of the first visible row's top, paired with scrollPos for setSelectionFromTop.
     */
    private int scrollTop;

    /**
     * ScrollPosition objects pushed when descending into a folder and popped when going up.
     */
    private Stack scrollStack;

    /**
     * Copied from the openLastFile setting and applied once to the list's drag-and-drop.
     */
    private boolean dragEnabled;

    /**
     * Taken from the tabWidth setting and handed to FileNameUtil.loadFileInfo for each row.
     */
    private int sortOrder;

    private View listBorder;

    /**
     * Shared loader singleton; stop() is called whenever the listing moves to a different
     * directory or reloads.
     */
    private ImageLoader thumbLoader;

    /**
     * Used for image thumbnails and APK icons; mediaOptions and thumbOptions come from the video
     * and audio option factories.
     */
    private DisplayOptions imageOptions;

    private DisplayOptions mediaOptions;

    private DisplayOptions thumbOptions;

    /**
     * Fades the open-dir button from full to zero alpha over 1000 ms and holds the end state.
     */
    private AlphaAnimation fadeAnimation;

    private ImageView openDirButton;

    private LayoutInflater inflater;

    /**
     * 1 selects the left views and the "left_path" key; any other value selects the right ones.
     */
    private int side;

    /**
     * Constructs this object within a context.
     *
     * @param listener the listener who listens for events occured in FileListView
     */
    public FileListView(FolderCompare activity, FileListener listener, int side) {
        // Assigns activity and listener before initViews, because initViews ends by showing the
        // first directory, which calls listener.setActionsEnabled.
        thumbLoader = ImageLoader.getInstance();
        this.activity = activity;
        this.listener = listener;
        this.side = side;
        // The theme flag is stored under this name and later only chooses the icon theme in
        // showDriveDialog.
        this.hasDriveRoot = ThemeUtil.isDarkTheme(activity);
        initViews(activity);
    }

    /**
     * Saves the current view position before descending, e.g. first visible row 12 scrolled 30 px
     * up gives ScrollPosition(12, -30).
     */
    private void pushScrollPosition() {
        int pos = listView.getFirstVisiblePosition();
        View listTop = listView.getChildAt(0);
        // An empty list has no child 0, so the offset falls back to 0.
        int top = listTop != null ? listTop.getTop() : 0;
        scrollStack.push(new ScrollPosition(pos, top));
    }

    /**
     * 소트 타입변경
     */
    private void setSortType(int sortType, boolean showThumbNail, boolean showSize, boolean showDate, boolean showHidden) {
        //소트타입설정
        switch (sortType) {
            // Cases 32 to 34 pass the code and flags through; 35 forces the size flag on; 36
            // builds code 32 with every flag on; other values return and leave fileSorter as it
            // was.
            case 32:
                fileSorter = FileListCallback.create(32, showSize, showDate, showThumbNail);
                break;
            case 33:
                fileSorter = FileListCallback.create(33, showSize, showDate, showThumbNail);
                break;
            case 34:
                fileSorter = FileListCallback.create(34, showSize, showDate, showThumbNail);
                break;
            case 35:
                fileSorter = FileListCallback.create(35, true, showDate, showThumbNail);
                break;
            case 36:
                fileSorter = FileListCallback.create(32, true, true, true);
                break;
            default:
                return;
        }
    }

    /**
     * Builds the dialog only on the first call; later calls return and reuse it.
     */
    private void showDetailDialog() {
        if (detailDialog != null)
            return;

        if (detailDialogCallback == null) {
            detailDialogCallback = new ResultCallback2() {

                @Override
                public void run(Object result) {
                    // Dialog results arrive as the MenuItem2 ids set in showDriveDialog.
                    a((Integer) result);
                }

                public void a(Integer item) {
                    if (item == null)
                        return;
                    try {
                        File file = null;
                        // -1 is the id of the "/" row; any other id is an index into
                        // ViewerSettings.recentFiles.
                        if (item == -1) {
                            file = new File("/");
                        } else {
                            // The recent list may have shrunk since the dialog was filled, so
                            // out-of-range ids are ignored.
                            if (item >= ViewerSettings.recentFiles.size())
                                return;
                            file = (File) ViewerSettings.recentFiles.get(item);
                        }
                        // Only an existing directory is opened; anything else leaves the current
                        // listing.
                        if (file == null || !file.exists() || !file.isDirectory())
                            return;
                        // Clears the saved position so the new listing starts from the top.
                        resetScrollPosition();
                        showDirectory2(file, null);
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                }
            };
        }
        detailDialog = new SystemDetailDialog(activity, null, detailDialogCallback);
        detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }

    /**
     * Restores the last directory for this side, falling back to the external storage root when
     * nothing or an empty string was saved.
     */
    private void loadStartPath() {
        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        String startPath;
        if (side == 1) {
            startPath = sp.getString("left_path", null);
        } else {
            startPath = sp.getString("right_path", null);
        }
        if (TextUtils.isEmpty(startPath)) {
            startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // Replaces the default currentDir that initState set just before this call.
        currentDir = new File(startPath);
    }

    /**
     * Must run after activity is set, since every view lookup goes through the activity, and it
     * finishes by showing the start directory via initState.
     */
    private void initViews(Context context) {
        iconManager = FileIconResolver.getInstance(context);
        Resources res = context.getResources();
        upIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_up);
        checkedIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_on);
        uncheckedIcon = (BitmapDrawable) res.getDrawable(R.drawable.fc_select_off);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both branches look up the same set of views, differing only by their left or right ids
        // and the side flag given to the list.
        if (1 == side) {
            progressBar = (ProgressBar) activity.findViewById(R.id.left_progress);
            listView = (DraggableListViewEx) activity.findViewById(R.id.left_list);
            pathNavigation = (DrivePathNavigationView) activity.findViewById(R.id.left_dir);
            openDirButton = (ImageView) activity.findViewById(R.id.left_opendir);
            listBorder = activity.findViewById(R.id.left_list_border);

            ((DraggableListViewEx) listView).setLeftSide(true);
        } else {
            progressBar = (ProgressBar) activity.findViewById(R.id.right_progress);
            listView = (DraggableListViewEx) activity.findViewById(R.id.right_list);
            pathNavigation = (DrivePathNavigationView) activity.findViewById(R.id.right_dir);
            openDirButton = (ImageView) activity.findViewById(R.id.right_opendir);
            listBorder = activity.findViewById(R.id.right_list_border);

            ((DraggableListViewEx) listView).setLeftSide(false);
        }

        // Adds this pane to FileListRegistry as soon as its views are bound.
        FileListRegistry.register(this);

        pathNavigation.setDarkMode(true);
        pathNavigation.setTextSize(12.0F);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Routes clicks to onItemClicked, where select mode and folder navigation are
                // handled.
                onItemClicked(listView, view, position, id);
            }

        });

        // Gives the draggable list a back-reference to this pane, alongside registering this
        // object as its drop listener.
        listView.setFileListview(this);
        ((DraggableListViewEx) listView).setDropListener(this);

        // A click on the path bar ends in onClick, which opens the drive dialog.
        pathNavigation.setOnClickListener(this);

        ViewerSettings settings = ViewerSettings.getInstance();
        // Drag-and-drop is enabled only when the openLastFile setting is on.
        dragEnabled = settings.openLastFile;
        ((DraggableListViewEx) listView).setEnableDragAndDrop(dragEnabled);

        //State restoration
        initState();

        // Runs after the first listing has been started; the options are read lazily in getView.
        initDisplayOptions();
    }

    /**
     * Guarded by imageOptions so all three option sets are built only once.
     */
    private void initDisplayOptions() {
        if (imageOptions == null) {
            // Thumbnails are cached in memory and on disk and honour EXIF orientation.
            imageOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk().considerExifParams(true).build();
            mediaOptions = OptionsFactory.videoOptions();
            thumbOptions = OptionsFactory.audioOptions();
        }
    }

    /**
     * Resets the pane to its defaults, then loads the saved start path and shows it.
     */
    private void initState() {
        selectMode = false;
        showHidden = true;

        // Stores the tabWidth setting under sortOrder for later row info loading.
        sortOrder = ViewerSettings.getInstance().tabWidth;

        scrollStack = new Stack();

        // 36 makes setSortType build a sorter with size, date and thumbnail flags all on.
        sortMode = 36;

        showThumbnails = true;
        showSize = true;
        showDate = true;
        // Both are "/", so navigateUp stops there, and DirectoryAdapter omits the ".." row only
        // for rootPath.
        rootDir = new File("/");
        rootPath = new File("/");
        // Default only; loadStartPath right below overwrites it.
        currentDir = Environment.getExternalStorageDirectory();
        fileFilter = new HiddenFileFilter();

        // Builds the sorter before the first listing, because the load task calls fileSorter.sort.
        setSortType(sortMode, showThumbnails, showSize, showDate, false);

        // One shared listener, so touching either the list or the path bar reports this pane to
        // the FileListener.
        View.OnTouchListener touchListener = new TouchListener();

        getListView().setOnTouchListener(touchListener);

        getPathNavigation().setOnTouchListener(touchListener);

        loadStartPath();
        // Starts the first listing; pending is null, so no entry is marked or scrolled to.
        showDirectory2(currentDir, null);

        // The pane starts looking inactive until setActive(true) is called.
        listBorder.setVisibility(View.INVISIBLE);
        openDirButton.setVisibility(View.INVISIBLE);

        // Set up after the first show; it is only played from setActive.
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(1000);
    }

    /**
     * Unlike pushScrollPosition, saves the position into the fields directly so reload can put the
     * list back where it was.
     */
    private void saveScrollPosition() {
        scrollPos = listView.getFirstVisiblePosition();
        View listTop = listView.getChildAt(0);
        scrollTop = listTop != null ? listTop.getTop() : 0;
    }

    /**
     * Returns false so the list and path bar still handle the touch normally after the listener is
     * told.
     */
    class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            listener.onFileListTouched(getFileListView());
            return false;
        }
    }

    /**
     * Turns pager paging back on; onReset turns it off.
     */
    @Override
    public void clearAll() {
        if (activity.getPagerController() != null) {
            activity.getPagerController().getViewPager().setPagingEnabled(true);
        }
    }

    /**
     * Returns the adapter's whole live item list, not just pending entries, or null before any
     * adapter exists.
     */
    public ArrayList getSelectedItems() {
        if (adapter != null)
            return adapter.getItems();
        else
            return null;
    }

    @Override
    public void onReset() {
        if (activity.getPagerController() != null) {
            activity.getPagerController().getViewPager().setPagingEnabled(false);
        }
    }

    /**
     * Resolves the current directory to its canonical form and returns an empty string when there
     * is no directory or resolution fails.
     */
    public String getCanonicalPath() {
        if (currentDir != null) {
            try {
                return currentDir.getCanonicalPath();
            } catch (IOException e) {
                LogUtil.logException(e);
            }
        }
        return "";
    }

    public String getAbsolutePathString() {
        if (currentDir != null)
            return currentDir.getAbsolutePath();
        return "";
    }

    public FileListener getListener() {
        return listener;
    }

    public DrivePathNavigationView getPathNavigation() {
        return pathNavigation;
    }

    public FileListView getFileListView() {
        return this;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Prefers the canonical path and falls back to the absolute one when that comes back empty.
     */
    public String getDisplayPath() {
        String path = getCanonicalPath();
        return TextUtils.isEmpty(path) ? getAbsolutePathString() : path;
    }

    /**
     * Collects every pending entry, adds the entry at position if it is not already among them,
     * then pastes into destDir unless PasteChecker reports the same folder.
     */
    public void pasteToFolder(File destDir, int position) {
        if (adapter == null)
            return;
        // A missing destination or one that is a file ends the paste without any message.
        if (!destDir.exists() || !destDir.isDirectory())
            return;
        ArrayList selectedItems = new ArrayList();
        ArrayList items = adapter.getItems();
        if (items == null)
            return;
        for (Object l : items) {
            CacheEntry entry = (CacheEntry) l;
            if (entry.isPending) {
                selectedItems.add(entry);
            }
        }
        CacheEntry destEntry = (CacheEntry) adapter.getItem(position);
        if (destEntry == null)
            return;
        boolean found = false;
        for (int i = 0; i < selectedItems.size(); i++) {
            // Compares by reference: the question is whether this exact entry object is already in
            // the selection.
            if (selectedItems.get(i) == destEntry) {
                found = true;
                break;
            }
        }
        if (!found) {
            // A new entry is built rather than flagging the row, so the row's own isPending state
            // is left as it was.
            CacheEntry entry = new CacheEntry(destEntry.file);
            entry.isPending = true;
            entry.rotation = destEntry.rotation;
            entry.index = destEntry.index;
            entry.name = destEntry.name;
            selectedItems.add(entry);
        }
        // With three pending entries and an unselected entry at position, four entries reach the
        // same-folder check.
        if (selectedItems.size() > 0) {
            final boolean sameFolder = PasteChecker.isSameFolder(destDir, selectedItems);
            if (!sameFolder) {
                activity.pasteFiles(selectedItems, destDir, side);
            } else {
                // Pasting into the folder the items came from is refused with a toast.
                ToastUtil.show(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }
    }

    /**
     * 1 for the left pane; other values mean the right pane.
     */
    public int getSide() {
        return side;
    }

    /**
     * Called when an item in the listview is clicked.
     *
     * @param listView The listview in which the click occured.
     * @param view     The view that represents the clicked item
     * @param position The position of the item in the listview
     * @param id       The ID of the item that was clicked.
     */
    protected void onItemClicked(ListView listView, View view, int position, long id) {
        // Any exception in navigation is logged and the click is dropped.
        try {
            CacheEntry entry = (CacheEntry) adapter.getItem(position);
            if (null == entry)
                return;

            File file = entry.file;

            // Entries may be stale if the file was removed after loading, so the click is ignored.
            if (!file.exists()) {
                LogUtil.warn(tag, "Click on non-existing file " + file);
                return;
            }

            // In select mode the ".." row still navigates up; every other file or folder toggles
            // its pending flag.
            if (selectMode) {
                if (entry.kind == 2 && entry.name.equals("..")) {
                    LogUtil.info(tag, "Proceeding to " + file);

                    // Restores the position saved when this folder was entered; with an empty
                    // stack the current scroll values are kept.
                    if (!scrollStack.isEmpty()) {
                        ScrollPosition sp = (ScrollPosition) scrollStack.pop();
                        scrollPos = sp.position;
                        scrollTop = sp.offset;
                    }
                    // Passing currentDir as pending lets the parent listing mark the folder just
                    // left.
                    showDirectory2(file, currentDir);

                } else if (file.isFile() || file.isDirectory()) {
                    // Toggles the selection and redraws the rows so the check icon and text colour
                    // update.
                    entry.isPending = !entry.isPending;
                    adapter.notifyDataSetChanged();
                }
            } else {

                // Stops the current load without clearing rows, so the old list stays visible
                // until the new adapter replaces it.
                if (adapter != null)
                    adapter.cancelLoading(false);

                // Outside select mode only folders (kind 2) react; a click on a file does nothing
                // here.
                if (entry.kind == 2) {
                    LogUtil.info(tag, "Proceeding to " + file);

                    // Starts from scrollPos -1 so that, with no popped position, the load task
                    // scrolls to the folder being left.
                    resetScrollPosition();

                    //push scroll position except returns to upper directory
                    if (entry.name.equals("..")) {
                        // Going up with an empty stack keeps -1, and the parent listing then jumps
                        // to the child folder's index.
                        if (!scrollStack.isEmpty()) {
                            ScrollPosition sp = (ScrollPosition) scrollStack.pop();
                            scrollPos = sp.position;
                            scrollTop = sp.offset;
                        }
                    } else {
                        // Saves where the user was, so coming back via ".." or navigateUp can
                        // restore it.
                        pushScrollPosition();
                    }

                    // When descending, pending is the parent, which is not in the child listing,
                    // so the new list shows from the top.
                    showDirectory2(file, currentDir);

                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Get the ListView
     */
    public DraggableListViewEx getListView() {
        return listView;
    }

    /**
     * root 파일선택
     */
    public void showDriveDialog() {
        // Nothing is shown when there are no recent files, including the "/" row.
        if (ViewerSettings.recentFiles.size() == 0)
            return;
        // Ensures the dialog and its callback exist before filling it.
        showDetailDialog();

        BitmapDrawable rootFolder = null;

        BitmapDrawable root_icon = null, sdcard_icon = null, extsd_icon = null;
        try {
            // hasDriveRoot chooses theme 2; otherwise theme 0 is used for the three icons.
            int theme = hasDriveRoot ? 2 : 0;
            root_icon = (BitmapDrawable) activity.getResources().getDrawable(DialogUtil.getRootIcon(theme));
            sdcard_icon = (BitmapDrawable) activity.getResources().getDrawable(DialogUtil.getInternalStorageIcon(theme));
            extsd_icon = (BitmapDrawable) activity.getResources().getDrawable(DialogUtil.getExternalStorageIcon(theme));
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        ArrayList list = new ArrayList();
        MenuItem2 item = null;
        String title = null;
        File file = null;
        for (int i = 0; i < ViewerSettings.recentFiles.size(); i++) {
            // The "/" row is inserted once, just before the first recent entry, with id -1 to
            // match the callback.
            if (i == 0) {
                file = new File("/");
                if (file.exists() && file.canRead()) {
                    SpannableStringBuilder sp = null;
                    title = "/";
                    sp = new SpannableStringBuilder(title);
                    rootFolder = root_icon;
                    item = new MenuItem2(sp, -1, rootFolder, null);
                    list.add(item);
                }
            }

            file = (File) ViewerSettings.recentFiles.get(i);
            // Unreadable or removed recent folders are skipped, but their index still serves as
            // the id of the readable ones.
            if (!file.exists() || !file.canRead()) {
                continue;
            }
            // Folders on the same storage as external storage get the internal icon; all others
            // get the external one.
            rootFolder = FileNameUtil.isSameStorage(Environment.getExternalStorageDirectory(), file) ? sdcard_icon : extsd_icon;
            SpannableStringBuilder sp = null;
            file.getName().length();
            // Two-line title: folder name, then full path.
            title = file.getName() + "\n" + file.getAbsolutePath();
            sp = new SpannableStringBuilder(title);
            // The id is the index into recentFiles, which the callback uses to find the folder
            // again.
            item = new MenuItem2(sp, i, rootFolder, null);
            list.add(item);
        }

        // show dialog
        detailDialog.setCallback(detailDialogCallback);
        // Items are replaced on every show, so the list always reflects the current recent
        // folders.
        detailDialog.setItems(list);
        detailDialog.setTag(null);
        detailDialog.scrollToTop();
        detailDialog.show();
    }

    /**
     * Back to the upper directory
     */
    public boolean navigateUp() {
        // Returns true when it navigated up, false at either root or on an exception.
        try {
            // Stops at both "/" roots so getParentFile is never asked for the parent of the top.
            if (!rootPath.equals(currentDir) && !rootDir.equals(currentDir)) {
                resetScrollPosition();
                if (!scrollStack.isEmpty()) {
                    ScrollPosition sp = (ScrollPosition) scrollStack.pop();
                    scrollPos = sp.position;
                    scrollTop = sp.offset;
                }
                // From /sdcard/Music with an empty stack, scrollPos stays -1 and the /sdcard
                // listing scrolls to Music and marks it.
                showDirectory2(currentDir.getParentFile(), currentDir);
                return true;
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return false;
    }

    /**
     * showDirectoryInternal skips stopping thumbnails for the same directory, so reload stops them
     * itself before reusing currentDir.
     */
    public void reload() {
        if (currentDir != null) {
            thumbLoader.stop();
            // Keeps the current position so the refreshed list reappears at the same place.
            saveScrollPosition();
            showDirectory2(currentDir, null);
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Stops thumbnail loading and cancels loading of the current list
     */
    public void deselectAllItems() {

        // Halts pending thumbnail work before the current adapter's rows are cleared.
        thumbLoader.stop();

        // Clearing leaves the adapter in place but empty until the next listing.
        if (adapter != null)
            adapter.cancelLoading(true);
    }

    /**
     * Shows the contents of the given directory in the listview.
     *
     * @param dir The directory to show
     */
    public void showDirectory2(File dir, File pendingFile) {
        // Every navigation in this class passes through here with select set to false.
        showDirectoryInternal(dir, pendingFile, false);
    }

    public void showDirectoryInternal(File dir, File pendingDir, boolean select) {
        // While the activity is busy the request is dropped and the current listing stays.
        if (activity.isBusy.get()) {
            return;
        }

        // A null directory, such as the parent of a root, gives a toast instead of a listing.
        if (null == dir) {
            ToastUtil.showRes(activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            return;
        }

        // Disables the listener's actions while the new listing is built.
        listener.setActionsEnabled(false);

        //현재 디렉토리가 아닌경우만 이전 디렉토리의 로딩 task를 중지하게 한다.
        if (!dir.equals(currentDir))
            thumbLoader.stop();

        // currentDir changes before the new adapter is made, so later calls compare against the
        // directory being shown.
        currentDir = dir;
        // Stops the old task and empties its rows; its onPostExecute then returns early without
        // filling the list.
        if (adapter != null)
            adapter.cancelLoading(true);
        // The constructor starts the background load itself, so no further call is needed to
        // populate the list.
        adapter = new DirectoryAdapter(currentDir, pendingDir);
        listView.setAdapter(adapter);

        getPathNavigation().setText(currentDir.getAbsolutePath());
        if (activity.getPagerController() != null) {
            // side == 1 tells the pager controller whether the left pane changed.
            activity.getPagerController().onDirectoryChanged(dir, side == 1, select);
        }
    }

    /**
     * State shared between an adapter and its ListLoadTask: loadedItems is filled on the
     * background thread and moved into items on the UI thread.
     */
    private abstract class BaseFileAdapter extends BaseAdapter {
        /**
         * Background for rows whose entry has isVisible set.
         */
        protected int highlightColor = FileTypes.highlightColor;
        protected ArrayList items;
        protected ArrayList loadedItems;
        protected File directory;
        protected File pendingFile;
        protected boolean pendingIsFile;
        protected boolean cancelled;
        protected ListLoadTask loadTask;
        /**
         * Set by cancelLoading so the next getCount triggers one extra notifyDataSetChanged.
         */
        protected AtomicBoolean notifyPending = new AtomicBoolean(false);
    }

    /**
     * Lists one directory: starts with an optional ".." row and receives the rest from its load
     * task.
     */
    private class DirectoryAdapter extends BaseFileAdapter {

        private int selectedTextColor;
        private int loadedCount;

        /**
         * Constructs a DirectoryAdapter, which loads directory contents
         * and makes it available to the associated list view.
         *
         * @param dir The directory to be loaded
         */
        public DirectoryAdapter(File dir, File pending) {
            super();

            if (pending != null) {
                // Decides whether the load task looks for the pending name among files or among
                // folders.
                this.pendingIsFile = pending.isFile();
            }

            this.cancelled = false;
            this.items = new ArrayList(150);
            this.loadedItems = new ArrayList(150);
            this.loadedCount = 0;

            LogUtil.info(tag, side + "->showDirectory( " + dir + " )");

            this.directory = dir;
            this.pendingFile = pending;

            //check directory exist and is directory
            if (!directory.exists()) {
                LogUtil.warn(tag, "Attepted traversing to non-existing path: " + dir);
                setProgressVisible(false);
                return;
            }

            if (!directory.isDirectory()) {
                LogUtil.warn(tag, "Attempted traversing to non-directory path: " + dir);
                setProgressVisible(false);
                return;
            }

            //add .. shortcut except rootPath
            if (!rootPath.equals(directory)) {
                // The ".." row points at the parent folder and is created with loading set, so
                // getView never loads file info for it.
                CacheEntry entry = new CacheEntry(directory.getParentFile(), 2, 0, true, "..");
                entry.loading = true;
                this.items.add(entry);
            }

            // Orange text for pending rows in select mode.
            selectedTextColor = Color.parseColor("#fda226");

            // begins file list read
            loadTask = new ListLoadTask(this, true);
            // The task is bound to this adapter and restores scroll when it finishes.
            loadTask.startTask(new Void[]{null});
        }

        /**
         * 로딩을 취소한다
         */
        public void cancelLoading(boolean clearList) {
            // Marks the adapter as cancelled even when no task exists.
            cancelled = true;

            // loadTask is null when the directory check failed, so there may be nothing to stop.
            if (loadTask != null)
                loadTask.stopTask();

            // Drops bitmap references before clearing both lists, so no row keeps an image.
            if (clearList) {
                // Bitmap references are dropped first, then both lists are emptied, on the
                // calling thread.
                new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < items.size(); i++) {
                            CacheEntry e = (CacheEntry) items.get(i);
                            if (e.bitmap != null) {
                                e.bitmap = null;
                            }
                        }

                        items.clear();
                        loadedItems.clear();
                    }
                }.run();
                // Redraws at once so the list shows empty instead of rows backed by cleared data.
                notifyDataSetChanged();
            }

            // Set on every cancel, with or without clearing, to force one more refresh on the next
            // getCount.
            setNotifyPending(true);
        }

        /**
         * Returns the live list; callers that change it change the adapter's rows.
         */
        public ArrayList getItems() {
            return items;
        }

        /**
         * 전체선택을 한다.
         */
        public void selectAllItems() {
            // Flags every entry except the ".." row, which would otherwise be pasted as the parent
            // folder.
            for (Object o : items) {
                CacheEntry entry = (CacheEntry) o;
                if (entry.kind == 2 && entry.name.equals("..")) {
                    continue;
                }
                entry.isPending = true;
            }
        }

        public void setNotifyPending(boolean enable) {
            notifyPending.set(enable);
        }
        /**
         * 선택해제를 한다.
         */
        public void clearSelection() {
            // Clears every entry's flag; callers must call notifyDataSetChanged to redraw.
            for (Object o : items) {
                CacheEntry entry = (CacheEntry) o;
                entry.isPending = false;
            }
        }

        /**
         * Consumes the pending-notify flag before reporting the size, so the refresh happens only
         * once.
         */
        @Override
        public int getCount() {
            if (notifyPending.get()) {
                notifyPending.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing, and callers check for null.
            if (items == null || items.size() <= position || position < 0)
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Creates a view for an item in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows through ViewHolder so each row's views are looked up only once.
            ViewGroup row;
            ViewHolder viewHolder;

            if (convertView == null) {
                row = (ViewGroup) inflater.inflate(R.layout.fc_main_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) row.findViewById(R.id.row_image);
                viewHolder.topText = (TextView) row.findViewById(R.id.top_view);
                viewHolder.bottomText = (TextView) row.findViewById(R.id.bottom_view);
                viewHolder.checkIcon = (ImageView) row.findViewById(R.id.checkIv);

                viewHolder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The first inflated row provides the default colours that later bindings restore.
                if (textColors == null) {
                    textColors = viewHolder.topText.getTextColors();
                }
                row.setTag(viewHolder);
            } else {
                // Recycled rows are cast to RelativeLayout, so the row layout's root must be one.
                row = (RelativeLayout) convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            CacheEntry entry = (CacheEntry) getItem(position);
            if (null != entry) {
                entry.exifOrientation = position;

                // Entries not flagged as loading get their file info filled each time they are
                // bound.
                if (!entry.loading) {
                    FileNameUtil.loadFileInfo(activity, entry, true, sortOrder);
                }

                // Precedence: highlight for isVisible, gray for isCancelled, otherwise any old
                // background from a recycled row is removed.
                if (entry.isVisible) {
                    row.setBackgroundColor(highlightColor);
                } else if (entry.isCancelled) {
                    row.setBackgroundColor(Color.GRAY);
                } else if (row.getBackground() != null) {
                    row.setBackgroundDrawable(null);
                }

                //set item name
                String fileName = entry.name;
                viewHolder.topText.setText(fileName);
                if (textColors != null) {
                    // Every bind sets the colour, so a recycled row never keeps the orange of an
                    // earlier pending entry.
                    if (FileListView.this.selectMode && entry.isPending) {
                        viewHolder.topText.setTextColor(selectedTextColor);
                    } else {
                        viewHolder.topText.setTextColor(textColors);
                    }
                }
                // Both tags carry the position so the thumbnail loader can tell whether the view
                // still shows the same row.
                viewHolder.icon.setTag(Integer.valueOf(position));
                viewHolder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                //change icon
                if (entry.kind == 1) {
                    iconManager.setIcon(viewHolder.icon, entry.index);
                    // The upper four bits of index pick the loader: for index 19, 19 & 0xf0 = 16,
                    // so the image branch runs.
                    if ((entry.index & 0xf0) == 16) {
                        if (null != entry.bitmap) // 섬네일그림이 있는경우
                        {
                            viewHolder.icon.setImageBitmap(entry.bitmap);
                        } else {
                            //set thumbnail task
                            if (entry.index != 21 && !(entry.index == 16 && entry.file.length() > 1024 * 1024)) {
                                Uri uri = Uri.fromFile(entry.file);
                                thumbLoader.displayImageView(uri.toString(), viewHolder.icon, FileListView.this.imageOptions, position, null);
                            }
                        }
                    } else if ((entry.index & 0xf0) == 48) {
                        if (entry.bitmap != null) {
                            viewHolder.icon.setImageBitmap(entry.bitmap);
                        } else {
                            Uri uri = Uri.fromFile(entry.file);
                            thumbLoader.displayAudio(uri.toString(), viewHolder.icon, FileListView.this.thumbOptions, position, null);
                        }
                    } else if ((entry.index & 0xf0) == 64) {
                        if (FileListView.this.mediaOptions != null) {
                            Uri uri = Uri.fromFile(entry.file);
                            thumbLoader.displayVideoFrame(uri.toString(), viewHolder.icon, FileListView.this.mediaOptions, position, null);
                        }
                    } else if (entry.index == 35) {
                        if (null != entry.bitmapDrawable) {
                            viewHolder.icon.setImageDrawable(entry.bitmapDrawable);
                        } else {
                            thumbLoader.displayApkIcon(null, activity.getPackageManager(), entry.absolutePath, viewHolder.icon, FileListView.this.imageOptions, position, null);
                        }
                    }

                    // The second line shows the entry's cacheKey text for both files and folders.
                    viewHolder.bottomText.setText(entry.cacheKey);
                    viewHolder.bottomText.setVisibility(View.VISIBLE);
                } else if (entry.kind == 2) {
                    // The ".." row uses the up icon; other folders use the folder icon.
                    if (entry.name.equals("..")) {
                        viewHolder.icon.setImageDrawable(upIcon);
                    } else {
                        viewHolder.icon.setImageDrawable(iconManager.folderIcon);
                    }
                    viewHolder.bottomText.setText(entry.cacheKey);
                    viewHolder.bottomText.setVisibility(View.VISIBLE);

                    // isFailed is set by the load task on the folder just left, so it is drawn in
                    // this colour.
                    if (entry.isFailed) {
                        viewHolder.topText.setTextColor(0xFFC0AA2C);
                    }
                } else {
                    // Entries that are neither file nor folder get the default icon and no second
                    // line.
                    viewHolder.icon.setImageDrawable(iconManager.defaultIcon);
                    viewHolder.bottomText.setVisibility(View.INVISIBLE);
                }

                //show or hide checkIcon
                if (selectMode && !entry.selected) {
                    viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    if (entry.isPending) {
                        viewHolder.checkIcon.setImageDrawable(checkedIcon);
                    } else {
                        viewHolder.checkIcon.setImageDrawable(uncheckedIcon);
                    }
                } else {
                    viewHolder.checkIcon.setVisibility(View.GONE);
                }
            }
            return row;
        }
    }

    /**
     * Reads one directory for one adapter; holding its own adapter means a replaced adapter's task
     * can only fill its own lists.
     */
    private class ListLoadTask extends CommonTask<Void, Void, Void> {
        BaseFileAdapter adapter;
        /**
         * Set by stopTask or by an exception during loading; checked between the slow steps.
         */
        boolean stopped;
        /**
         * When true, onPostExecute moves the list to scrollPos/scrollTop.
         */
        boolean restoreScroll;

        public ListLoadTask(BaseFileAdapter adapter, boolean restoreScroll) {
            this.adapter = adapter;
            this.restoreScroll = restoreScroll;
        }

        private boolean isStopped() {
            // Combines the local flag with the framework's cancelled state.
            return stopped || isCancelled();
        }

        @Override
        protected void onCancelled() {
            // Cancelled tasks still hide the progress bar before the superclass handles cancel.
            setProgressVisible(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar shows from just before the background work starts.
            setProgressVisible(true);
        }

        /**
         * Calling it again does nothing; cancel(false) lets running work finish, which is why
         * doInBackground checks stopped itself.
         */
        public void stopTask() {
            if (!stopped) {
                cancel(false);
                stopped = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList items = new ArrayList();
                File dir = adapter.directory;
                // list() returns null when the folder cannot be read; that gives an empty listing.
                String[] fileNameList = dir.list();
                if (fileNameList != null && fileNameList.length > 0) {
                    for (String name : fileNameList) {
                        // With showHidden off, only names starting with '.' are dropped; empty
                        // names are kept.
                        if (showHidden || name.length() <= 0 || name.charAt(0) != '.')
                            items.add(new File(dir, name));
                    }
                }

                // Checked after listing and after sorting so a cancelled load skips the rest.
                if (stopped)
                    return null;

                // nothing to show
                if (items.size() == 0) {
                    // An empty folder yields no entries, so the adapter keeps only its ".." row.
                    return null;
                }

                //sort items
                File[] sortedItems = (File[]) items.toArray(new File[items.size()]);
                items.clear();
                // Sorts in place with the sorter built by setSortType.
                fileSorter.sort(sortedItems);
                if (stopped)
                    return null;

                // build entries for all items
                int i = 0;
                // i counts loaded entries in sorted order, not list rows.
                for (File f : sortedItems) {
                    CacheEntry entry = new CacheEntry(f);

                    if (f.isFile()) {
                        entry.kind = 1;

                        // Matches the pending file by name only, within the folder being listed.
                        if (adapter.pendingFile != null
                                && adapter.pendingIsFile
                                && adapter.pendingFile.getName().equals(entry.name)) {

                            // Only an unset position (-1, 0) is replaced: if the matched file is
                            // the 8th sorted entry, scrollPos becomes 7.
                            if (scrollPos == -1 && scrollTop==0) {
                                scrollPos = i;
                                scrollTop = 0;
                            }

                            // Clearing pending means only the first matching name is used.
                            adapter.pendingFile = null;
                        }

                    } else if (f.isDirectory()) {
                        entry.kind = 2;
                        // Folders get their info loaded here in the background; files are filled
                        // in later by getView.
                        FileNameUtil.loadFolderInfo(activity, entry);
                        if (adapter.pendingFile != null
                                && !adapter.pendingIsFile
                                && adapter.pendingFile.getName().equals(entry.name)) {

                            // Marks the folder just left, which getView draws in a different text
                            // colour.
                            entry.isFailed = true;

                            if (scrollPos == -1 && scrollTop==0) {
                                scrollPos = i;
                                scrollTop = 0;
                            }

                            adapter.pendingFile = null;
                        }
                    }

                    // Goes into loadedItems, not items, so the list bound to the UI is untouched
                    // until onPostExecute.
                    adapter.loadedItems.add(entry);
                    i++;
                }

            } catch (Exception e) {
                // A failure counts as stopped, so onPostExecute adds no partial results.
                stopped = true;
                LogUtil.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hides the progress bar even when the results are then discarded.
            setProgressVisible(false);
            if (isStopped())
                return;
            // Appends after the ".." row that the adapter constructor added.
            adapter.items.addAll(adapter.loadedItems);
            adapter.notifyDataSetChanged();

            if (restoreScroll) {
                // An unset position of -1 is clamped to the first row.
                listView.setSelectionFromTop(scrollPos>=0 ? scrollPos : 0, scrollTop);
                // Applies the same position again 100 ms later, unless the task has been stopped
                // by then.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isStopped())
                            return;
                        listView.setSelectionFromTop(scrollPos < 0 ? 0 : scrollPos, scrollTop);
                    }
                }, 100);
            }

            // The logged offset is negated, so a row scrolled 30 px up logs as 30.
            LogUtil.debug(tag, "[move] mOldScrollPos=" + scrollPos + ",mOldListTop=" + -scrollTop);
        }
    }

    /**
     * Per-row view cache stored as the row's tag by getView.
     */
    class ViewHolder {
        private ImageView icon;
        private TextView topText;
        private TextView bottomText;
        private ImageView checkIcon;
    }

    /**
     * A null current folder stores null, which loadStartPath treats like an empty value and
     * replaces with external storage.
     */
    public void saveState(SharedPreferences.Editor editor) {
        String path = null;
        if (currentDir != null)
            path = currentDir.getAbsolutePath();
        if (side == 1) {
            editor.putString("left_path", path);
        } else {
            editor.putString("right_path", path);
        }
    }

    /**
     * Flags every entry except "..", redraws and confirms with a toast; with no adapter nothing
     * happens.
     */
    public void selectAll(Context c) {
        if (adapter != null) {
            adapter.selectAllItems();
            adapter.notifyDataSetChanged();
            ToastUtil.show(c, c.getString(R.string.select_all), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The border stays visible with the focus drawable when focused and becomes invisible with the
     * plain one otherwise.
     */
    public void setFocusBorder(boolean focus) {
        if (focus) {
            listBorder.setVisibility(View.VISIBLE);
            listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
        } else {
            listBorder.setVisibility(View.INVISIBLE);
            listBorder.setBackgroundResource(R.drawable.fc_listview_border);
        }
    }

    @Override
    public void onClick(View v) {
        if (pathNavigation == v) {
            // Ignores clicks while the activity is busy, matching the guard in
            // showDirectoryInternal.
            if (activity.isBusy.get()) return;
            showDriveDialog();
        }
    }

    /**
     * Leaving select mode clears every pending flag; entering keeps them.
     */
    public void setSelectMode(boolean state) {
        this.selectMode = state;
        if (!state)
            adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * Active panes get a green path highlight, a visible border and the open-dir button.
     */
    public void setActive(boolean active) {
        if (active) {
            pathNavigation.highlight(Color.GREEN);

            listBorder.setVisibility(View.VISIBLE);

            openDirButton.setVisibility(View.VISIBLE);
            // Plays the fade only on a change from inactive, so repeated setActive(true) calls do
            // not restart it.
            if (!this.active) {
                openDirButton.clearAnimation();
                openDirButton.startAnimation(fadeAnimation);
            }

        } else {
            pathNavigation.clearHighlight();

            listBorder.setVisibility(View.INVISIBLE);

            openDirButton.setVisibility(View.INVISIBLE);
            openDirButton.clearAnimation();
        }
        // Updated last, so the check above still sees the previous state.
        this.active = active;
    }

    @Override
    public void onItemRemoved(int index) {
    }

    /**
     * Works like pasteToFolder, but the destination is the file of the entry at rightIndex and the
     * entry at leftIndex joins the selection.
     */
    @Override
    public void onRangeChanged(int leftIndex, int rightIndex) {
        if (adapter == null)
            return;
        ArrayList selectedItems = new ArrayList();
        ArrayList items = adapter.getItems();
        if (items == null)
            return;
        for (Object l : items) {
            CacheEntry entry = (CacheEntry) l;
            if (entry.isPending) {
                selectedItems.add(entry);
            }
        }
        CacheEntry leftEntry = (CacheEntry) adapter.getItem(leftIndex);
        CacheEntry rightEntry = (CacheEntry) adapter.getItem(rightIndex);

        // Either index out of range ends the drop without pasting.
        if (leftEntry == null || rightEntry == null)
            return;

        boolean found = false;
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i) == leftEntry) {
                found = true;
                break;
            }
        }
        if (!found) {
            // The added copy carries only the file and the pending flag.
            CacheEntry entry = new CacheEntry(leftEntry.file);
            entry.isPending = true;
            selectedItems.add(entry);
        }
        if (selectedItems.size() > 0) {
            // Refused with a toast when PasteChecker finds the items already in the destination
            // folder.
            final boolean sameFolder = PasteChecker.isSameFolder(rightEntry.file, selectedItems);
            if (!sameFolder) {
                activity.pasteFiles(selectedItems, rightEntry.file, side);
            } else {
                ToastUtil.show(activity, activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }
    }

    public void deselectAll(Context c) {
        if (adapter != null) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            ToastUtil.show(c, c.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
        }
    }

    /**
     * -1 and 0 mark the position as unset, which lets the load task choose the pending entry's
     * index.
     */
    void resetScrollPosition() {
        scrollPos = -1;
        scrollTop = 0;
    }

    /**
     * Reports every position as loaded.
     */
    @Override
    public boolean isLoaded(int pos) {
        return true;
    }

    /**
     * Rejects names starting with '.'; names that are null or empty are accepted.
     */
    class HiddenFileFilter implements FileFilter {
        public HiddenFileFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            String name = pathname.getName();
            return (name == null || name.length() < 1 || name.charAt(0) != '.');
        }
    }
}
