/*
 * Shows the folders of a Google Drive account as an expandable, indented tree in a ListView, with
 * the account's storage use in the title bar. Tree loading runs on one TreeLoader thread:
 * navigateTo and row taps queue LoadRequests, the thread queries Drive for the child folders of a
 * folder id, and it keeps a flat list of rows in display order. Each finished load hands a copy of
 * that list to TreeAdapter on the UI thread through updateList. Folder paths are built from folder
 * names, and pathToIdMap links each path to its Drive file id for later queries. Tapping a row or
 * the title bar passes a path to the activity's setBrowserFilter, and the activity must call
 * cancelLoad to end the loader thread.
 */
package tree.drive;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;

import app.drive.DriveHelpers;
import app.dropbox.browser.DropboxEntry;
import app.filedata.ViewerSettings;
import app.sort.FileSorter;

import loading.LoadRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.googledrive.GoogleDriveFileActGroup;
import org.test.flashtest.util.LogUtil;

public class DriveTreePresenter implements View.OnClickListener {

    /**
     * Weak reference to the hosting activity. Each use calls get() again and checks for null and
     * isFinishing, so a destroyed activity is skipped rather than touched.
     */
    WeakReference activityRef;
    private ListView treeList;
    private TreeAdapter adapter;
    private TextView currentDirView;
    private TextView dirSizeView;
    private ProgressBar loadingBar;
    private ViewGroup titleBar;
    private ImageView downArrowView;
    /**
     * Path shown in the title bar, starting at the tree root; enqueueLoad and navigateTo replace
     * it.
     */
    private String currentPath = "/";
    /**
     * Drive id of the root folder; it starts empty and loadFolder fetches it on the first load
     * that reaches Drive.
     */
    private String rootId = "";
    /**
     * Maps each slash-joined folder path to its Drive file id. The loader thread fills it as
     * listings arrive and reads it to find the parent id of a request path.
     */
    private Hashtable pathToIdMap = new Hashtable();
    private boolean showHidden;
    /**
     * Sorter applied to the top-level listing before it becomes rows.
     */
    private FileSorter fileCache;
    private VisibleDirFilter fileFilter;
    /**
     * Created and started by the first enqueueLoad call.
     */
    private TreeLoader loader;

    /**
     * activityRef must be set before initViews, because the TreeAdapter constructor reads it to
     * get the inflater. The first navigation goes through the task queue, and NavigateTask then
     * returns to the UI thread to call navigateTo.
     */
    public DriveTreePresenter(GoogleDriveFileActGroup activity, ViewGroup root, String startPath) {
        this.activityRef = new WeakReference(activity);
        showHidden = ViewerSettings.getInstance().keepHistory;
        this.fileFilter = new VisibleDirFilter();
        this.fileCache = FileSorter.createDefault(32, true, true, true);

        initViews(root);
        // Placeholder entry for the root path; loadFolder overwrites it once the real root id is
        // fetched.
        pathToIdMap.put(currentPath, rootId);
        ImageViewerApp.getTaskQueue().execute(new NavigateTask(this, startPath));
    }

    private void initViews(ViewGroup root) {
        treeList = root.findViewById(R.id.treeList);
        titleBar = root.findViewById(R.id.titlebarLayout);
        currentDirView = root.findViewById(R.id.currentDirTv);
        dirSizeView = root.findViewById(R.id.dirSizeTv);
        loadingBar = root.findViewById(R.id.loadingProgress);
        downArrowView = root.findViewById(R.id.downArrowIv);

        // A collapsed row is passed to toggleItem with expand true and an expanded row with expand
        // false. The listener reads the adapter field when clicked, so the adapter can be assigned
        // after it.
        treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                TreeItem item = (TreeItem) adapter.getItem(position);
                if (item != null) {
                    toggleItem(item, !item.expanded);
                }
            }
        });

        adapter = new TreeAdapter();
        treeList.setAdapter(adapter);

        titleBar.setOnClickListener(this);
    }

    /**
     * Runs on the task queue, because the About request goes over the network. It asks only for
     * the quota fields, formats usage and limit as "(used/limit)" with formatFileSize, and posts
     * the text to the UI thread. Any failure is logged and leaves the size text unchanged.
     */
    private void loadQuota() {
        ImageViewerApp.getTaskQueue().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity may already be gone by the time the queued task runs.
                    if (activityRef.get() == null || ((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
                        return;
                    }

                    if (((GoogleDriveFileActGroup) activityRef.get()).getDriveService() != null) {
                        try {
                            About about = ((GoogleDriveFileActGroup) activityRef.get()).getDriveService().about().get().setFields(DriveHelpers.getQuotaFields()).execute();
                            if (about != null) {
                                final long limit = DriveHelpers.getStorageLimit(about);
                                final long usage = DriveHelpers.getStorageUsage(about);
                                final String sizeStr = "(" + Formatter.formatFileSize((Context) activityRef.get(), usage) + "/" + Formatter.formatFileSize((Context) activityRef.get(), limit) + ")";
                                ((GoogleDriveFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, since the activity can
                                        // finish while the request is in flight.
                                        if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
                                            try {
                                                dirSizeView.setText("  " + sizeStr);
                                            } catch (Exception e) {
                                                LogUtil.logException(e);
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        });
    }

    /**
     * Synchronized on the presenter, like navigateTo and toggleItem, so currentPath and the lazy
     * loader creation are not raced. For example, enqueueLoad("/a", true, true, false) with
     * currentPath "/" sets currentPath and the header to "/a" before queueing.
     */
    synchronized private void enqueueLoad(String path, boolean expand, boolean clearAll, final boolean scroll) {
        if (clearAll && !path.equals(currentPath)) {
            setCurrentDir(currentPath = path);
        }
        if (loader == null) {
            loader = new TreeLoader();
            loader.startLoader();
        }
        loader.enqueue(new LoadRequest(path, expand, clearAll, scroll));
    }

    /**
     * Ends the loader thread, for the hosting activity to call when it is destroyed.
     */
    synchronized public void cancelLoad() {
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Expanding only sets the activity's browser filter to the row's path and queues no load.
     * Collapsing queues a non-resetting collapse request when a loader exists, and sets the filter
     * unless the row is already the selected one.
     */
    synchronized private void toggleItem(TreeItem item, boolean expand) {
        if (expand) {
            if (activityRef.get() != null) {
                ((GoogleDriveFileActGroup) activityRef.get()).setBrowserFilter(item.file.pathLower, true);
            }
        } else {
            if (loader != null)
                loader.enqueue(new LoadRequest(item.file.pathLower, expand, false, true));
            if (!item.selected && activityRef.get() != null) {
                ((GoogleDriveFileActGroup) activityRef.get()).setBrowserFilter(item.file.pathLower, true);
            }
        }
    }

    /**
     * applyDimension scales dp by the display density, and adding 0.5 before the int cast rounds
     * to the nearest pixel; the integer *10/10 leaves that value as it is. Example: 10 dp at
     * density 1.5 gives 15.0 + 0.5 = 15.5, which becomes 15.
     */
    public static float dpToPx(Context ctx, float dp) {
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics())+0.5)*10/10;
    }

    /**
     * Accepts a directory whose name is empty or does not start with a dot, and rejects every
     * plain file.
     */
    class VisibleDirFilter implements FileFilter {
        @Override
        public boolean accept(File path) {
            if (path.isDirectory()) {
                String name = path.getName();
                if (name == null || name.length() < 1 || name.charAt(0) != '.') {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A title bar tap hands the current path to the activity's browser filter.
     */
    @Override
    public void onClick(View v) {
        if (titleBar == v && activityRef.get() != null) {
            ((GoogleDriveFileActGroup) activityRef.get()).setBrowserFilter(currentPath, true);
        }
    }

    /**
     * Single worker thread that runs queued LoadRequests one at a time. The queue is guarded by
     * this object's monitor, and the running flag lets cancel stop both the wait loop and a load
     * in progress.
     */
    class TreeLoader extends Thread {
        LinkedList<LoadRequest> queue = new LinkedList();
        /**
         * Flat tree in display order, where each folder is followed directly by the rows of its
         * expanded descendants. Children of the root have depth 1, and only loadFolder, on this
         * thread, changes the list.
         */
        ArrayList<TreeItem> loadedItems = new ArrayList();
        AtomicBoolean running = new AtomicBoolean(false);

        public TreeLoader() {
            super();
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        /**
         * A request is stale once cancel has run or a later resetting request has marked it.
         * loadFolder checks this after each network call and before publishing, so results from a
         * dropped request never reach the list view.
         */
        private boolean isStale(LoadRequest request) {
            return !running.get() || request.cancelled;
        }

        /**
         * A resetting request marks every request still waiting as cancelled and discards them
         * before it is appended. notify wakes run() if it is waiting on an empty queue.
         */
        public void enqueue(LoadRequest item) {
            synchronized (this) {
                if (item.resetQueue) {
                    for (int i = 0; i < queue.size(); i++) {
                        queue.get(i).cancelled = true;
                    }
                    queue.clear();
                }
                queue.add(item);
                notify();
            }
        }

        /**
         * running is set before start() so the first check in run() does not exit at once.
         */
        public void startLoader() {
            running.set(true);
            start();
        }

        /**
         * Clears running and wakes the thread, so run() returns and a load under way stops at its
         * next staleness check.
         */
        public void cancel() {
            synchronized (this) {
                running.set(false);
                queue.clear();
                notify();
            }
        }

        /**
         * Handles three cases: a resetting expand rebuilds the list from the parent's direct child
         * folders, a non-resetting expand walks down the request path expanding each level, and a
         * collapse removes a folder's descendants. Each case sets selectedIndex to the row of the
         * requested path, or leaves it at -1 if no row matches.
         */
        public void loadFolder(LoadRequest request) throws IOException {
            System.out.println(request.path);
            if (isStale(request) || activityRef.get() == null || ((GoogleDriveFileActGroup) activityRef.get()).getDriveService() == null) {
                return;
            }

            String parentId;
            // The first load fetches the root id, records it for "/" and uses it as the parent.
            // Later loads look up the request path, which gives null for a path that has never
            // been listed.
            if (TextUtils.isEmpty(rootId)) {
                rootId = DriveHelpers.getRootId(((GoogleDriveFileActGroup) activityRef.get()).getDriveService());
                parentId = rootId;
                pathToIdMap.put("/", parentId);
            } else {
                parentId = (String) pathToIdMap.get(request.path);
            }
            showHidden = true;
            String fullPath = request.path;
            DropboxEntry[] files = null;
            int index = 0;
            TreeItem item = null;
            int selectedIndex = -1;
            if (request.expand) {
                try {
                    if (request.resetQueue) {
                        ArrayList<DropboxEntry> itemList = new ArrayList<DropboxEntry>();
                        try {
                            // Drive query selecting the non-trashed items whose parents include
                            // the given id. Only folders are kept, each given a path made by
                            // appending its name to the request path, so "/" and "Photos" give
                            // "/Photos".
                            String filterQuery = quote(parentId) + " in parents";
                            Drive.Files.List fileQuery = ((GoogleDriveFileActGroup) activityRef.get()).getDriveService().files().list();
                            fileQuery.setQ(" trashed = false  and " + filterQuery);
                            FileList fileList = fileQuery.setFields(DriveHelpers.getFileFields()).execute();
                            if (isStale(request)) return;
                            for (com.google.api.services.drive.model.File f : fileList.getFiles()) {
                                DropboxEntry de = new DropboxEntry(f, parentId);
                                if (de.folder) {
                                    de.pathLower = fullPath + (!fullPath.endsWith("/") ? "/" : "") + de.name;
                                    pathToIdMap.put(de.pathLower, de.fileId);
                                    itemList.add(de);
                                }
                            }
                            files = new DropboxEntry[itemList.size()];
                            itemList.toArray(files);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                        // If the fetch threw, files stays null and the rows are rebuilt from an
                        // empty listing.
                        if (isStale(request)) return;
                        fileCache.sort(files);
                        if (isStale(request)) return;
                        // The whole tree is replaced by depth-1 rows for the sorted listing.
                        loadedItems.clear();
                        ArrayList<TreeItem> rootItems = new ArrayList<TreeItem>();
                        if (files != null && files.length > 0) {
                            for (int i = 0; i < files.length; i++) {
                                rootItems.add(new TreeItem(1, files[i]));
                            }
                        }
                        loadedItems.addAll(rootItems);
                    } else {
                        // Every ancestor path of the request, from the top down, then the path itself
                        LinkedList<String> accumPath = new LinkedList();
                        int current = 0;
                        // Collects every ancestor prefix. The search starts at index + 1, so the
                        // leading slash at position 0 is skipped. For "/a/b", a slash is found at
                        // 2 and "/a" is added, the next search finds none, and "/a/b" is appended,
                        // giving ["/a", "/a/b"]. For "/" the list is just ["/"].
                        while ((index = fullPath.indexOf('/', index + 1)) > 0) {
                            accumPath.add(fullPath.substring(current, index).trim());
                        }
                        accumPath.addLast(fullPath);

                        // Each level is searched from where its parent was found, because
                        // descendants always come after their ancestor in the flat list.
                        int searchStart = 0;
                        while (!accumPath.isEmpty()) {
                            String path = accumPath.removeFirst();
                            index = searchStart;
                            item = null;
                            while (index < loadedItems.size()) {
                                TreeItem next = loadedItems.get(index);
                                if (path.equals(next.file.pathLower)) {
                                    item = next;
                                    break;
                                } else {
                                    index++;
                                }
                            }
                            // A missing level leaves index at searchStart, so the next level
                            // searches from the same place.
                            if (item == null) {
                                index = searchStart;
                            }
                            if (isStale(request)) return;
                            if (item != null) {
                                // Only the final path is reloaded when it is already expanded: its
                                // descendant rows are removed and it is marked collapsed, so the
                                // block below fetches its children again. Ancestors that are
                                // already expanded keep their rows.
                                if (item.expanded && accumPath.isEmpty()) {
                                    int i = index;
                                    while (i < loadedItems.size()) {
                                        TreeItem next = loadedItems.get(i);
                                        // The trailing slash keeps a sibling such as "/ab" when
                                        // "/a" is cleared. The i-- before i++ keeps i on the row
                                        // that moved into the removed slot.
                                        if (next != item && next.file.pathLower.startsWith(item.file.pathLower + "/")) {
                                            loadedItems.remove(i);
                                            i--;
                                        }
                                        i++;
                                    }
                                    item.expanded = false;
                                }
                                // Fetches the children by the row's own file id and inserts them
                                // straight after the row, one level deeper, in the order Drive
                                // returned them. Example: a depth-2 row at index 4 with three
                                // child folders gains depth-3 rows at 5, 6 and 7.
                                if (!item.expanded) {
                                    files = null;
                                    try {
                                        ArrayList<DropboxEntry> itemList = new ArrayList<DropboxEntry>();
                                        String filterQuery = new StringBuilder()
                                                .append(" trashed = false ")
                                                .append(" and ").append(quote(item.file.fileId) + " in parents")
                                                .toString();
                                        Drive.Files.List fileQuery = ((GoogleDriveFileActGroup) activityRef.get()).getDriveService().files().list();
                                        fileQuery.setQ(filterQuery.toString());
                                        FileList fileList = fileQuery.setFields(DriveHelpers.getFileFields()).execute();
                                        if (isStale(request)) return;

                                        String parentPath = item.file.pathLower;
                                        for (com.google.api.services.drive.model.File f : fileList.getFiles()) {
                                            DropboxEntry de = new DropboxEntry(f, item.file.fileId);
                                            if (de.folder) {
                                                de.pathLower = parentPath + (!parentPath.endsWith("/") ? "/" : "") + de.name;
                                                pathToIdMap.put(de.pathLower, de.fileId);
                                                itemList.add(de);
                                            }
                                        }
                                        files = new DropboxEntry[itemList.size()];
                                        itemList.toArray(files);
                                    } catch (Exception e) {
                                        LogUtil.logException(e);
                                    }
                                    if (isStale(request)) return;
                                    if (files != null && files.length > 0) {
                                        int destIndex = index + 1;
                                        int depth = item.depth + 1;
                                        for (int i = 0; i < files.length; i++, destIndex++) {
                                            loadedItems.add(destIndex, new TreeItem(depth, files[i]));
                                        }
                                    }
                                    item.expanded = true;
                                }
                            }
                            // The last path level becomes the highlighted row, or the search start
                            // when it was not found.
                            if (accumPath.isEmpty()) {
                                selectedIndex = index;
                            }
                            searchStart = index;
                        }
                    }
                    if (isStale(request)) return;
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            } else {
                // Collapse: the first row whose path equals the request path is marked collapsed
                // and selected, then each later row under it is removed. Collapsing "/a" removes
                // "/a/b" and "/a/b/c" but keeps "/ab". Rows before the match are never touched.
                for (int i = 0; i < loadedItems.size(); i++) {
                    TreeItem next = loadedItems.get(i);
                    if (item == null) {
                        if (next.file.pathLower.equals(fullPath)) {
                            next.expanded = false;
                            item = next;
                            selectedIndex = i;
                        }
                    } else {
                        if (next.file.pathLower.startsWith(fullPath + "/")) {
                            loadedItems.remove(i);
                            i--;
                        }
                    }
                }
            }

            // Final check, so a request cancelled during the work above cannot replace the list
            // shown.
            if (isStale(request)) return;
            // The adapter gets a snapshot of the loader's list, so later changes to it are not
            // seen until the next update.
            updateList(new ArrayList<TreeItem>(loadedItems), selectedIndex, request.scroll);
        }

        /**
         * Takes one request at a time under the lock and loads it outside the lock, so enqueue and
         * cancel are not blocked by network calls. running is checked both before and after
         * waiting. A wake-up that finds the queue empty breaks the loop and ends the thread.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    LoadRequest item = null;
                    synchronized (this) {
                        if (!running.get()) return;
                        try {
                            if (queue.isEmpty() == true) {
                                wait();
                            }
                        } catch (InterruptedException e) {
                        }
                        if (!running.get()) return;
                        if (queue.isEmpty()) {
                            break;
                        }
                        item = queue.removeFirst();
                    }
                    // The progress bar stays visible for the whole load, and finally hides it even
                    // when loadFolder throws.
                    showProgress(true);
                    try {
                        loadFolder(item);
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    } finally {
                        showProgress(false);
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * Builds a single-quoted literal for a Drive query. quoteReplacement keeps the backslash
     * literal in replaceAll, so each quote becomes '\'' and it's comes out as 'it'\''s'.
     */
    public static String quote(String str) {
        str = str.replaceAll("'", Matcher.quoteReplacement("'\\''"));
        return "'" + str + "'";
    }

    /**
     * Called from the loader thread. The activity is checked before posting and again on the UI
     * thread, because it can finish in between.
     */
    public void updateList(final ArrayList<TreeItem> items, final int selectedIndex, final boolean scroll) {
        if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
            ((GoogleDriveFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
                        try {
                            adapter.setItems(items, selectedIndex, scroll);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread. For a start path of "/a/b" with currentPath "/" and an empty adapter,
     * it queues a resetting load of "/", then a non-resetting expand of "/a/b" that expands "/a"
     * and then "/a/b". A later resetting request cancels any earlier one still queued. A root path
     * also refreshes the quota text.
     */
    synchronized public void navigateTo(String path, boolean scrollFilter) {
        boolean isRoot = "/".equals(path);
        if (isRoot) {
            loadQuota();
        }
        if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty("/") && currentPath.length() > 1) {
            setCurrentDir("/");
            enqueueLoad("/", true, true, scrollFilter);
        }
        currentPath = "/";
        setCurrentDir("/");
        if (!scrollFilter && adapter != null && adapter.getCount() == 0 && !TextUtils.isEmpty(currentPath)) {
            enqueueLoad(currentPath, true, true, false);
        }
        enqueueLoad(path, true, isRoot, scrollFilter);
        currentPath = path;
        setCurrentDir(path);
    }

    /**
     * Called from the loader thread around each load, and applied on the UI thread only while the
     * activity is alive.
     */
    public void showProgress(final boolean show) {
        if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
            ((GoogleDriveFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
                        try {
                            loadingBar.setVisibility(show ? View.VISIBLE : View.GONE);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called from both the UI and loader threads. The header is always updated on the UI thread,
     * after the activity is checked again.
     */
    public void setCurrentDir(final String dir) {
        if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
            ((GoogleDriveFileActGroup) activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
                        try {
                            currentDirView.setText(dir);
                        } catch (Exception e) {
                            LogUtil.logException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * One tree row. expanded means its child rows follow it in the loader's list. The adapter's
     * copy of that list holds the same TreeItem objects, so selected, which only setItems sets, is
     * visible to both.
     */
    class TreeItem {
        boolean selected;
        boolean expanded;
        int depth;
        DropboxEntry file;

        public TreeItem(int depth, DropboxEntry file) {
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * Shows the rows handed over by updateList. Its constructor reads the activity for the
     * inflater, so it must be created while the activity is present.
     */
    class TreeAdapter extends BaseAdapter {
        protected ArrayList<TreeItem> items = new ArrayList<>(150);
        private LayoutInflater inflater;
        private ColorStateList defaultTextColors;
        private int selectedColor;

        public TreeAdapter() {
            inflater = (LayoutInflater) ((GoogleDriveFileActGroup) activityRef.get()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectedColor = Color.parseColor("#4f7500");
        }

        /**
         * Replaces the rows and marks only the row at selectedIndex as selected; -1 selects none.
         * Scrolling happens only when scroll is false and the index is above 0, and after a
         * one-second delay it places that row 100 px from the top.
         */
        public void setItems(ArrayList<TreeItem> items, final int selectedIndex, boolean scroll) {
            this.items.clear();
            this.items.addAll(items);
            for (int i = 0; i < this.items.size(); i++) {
                if (selectedIndex == i) {
                    this.items.get(i).selected = true;
                } else {
                    this.items.get(i).selected = false;
                }
            }
            notifyDataSetChanged();
            if (!scroll && selectedIndex > 0) {
                treeList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activityRef.get() != null && !((GoogleDriveFileActGroup) activityRef.get()).isFinishing()) {
                            treeList.setSelectionFromTop(selectedIndex, 100);
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the rows are replaced.
            return position;
        }

        /**
         * Uses the view holder pattern. The first inflated row's text colors are kept as the
         * default and restored on unselected rows, so recycled views do not keep the selected
         * color.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            ViewGroup view;
            if (convertView == null) {
                view = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.nameTv);
                holder.iconView = view.findViewById(R.id.iconIv);
                holder.indentView = view.findViewById(R.id.indentView);
                view.setTag(holder);
                if (defaultTextColors == null) {
                    defaultTextColors = holder.nameView.getTextColors();
                }
            } else {
                view = (ViewGroup) convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            TreeItem item = (TreeItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.file.name);
                if (item.selected) {
                    holder.nameView.setTextColor(selectedColor);
                } else {
                    holder.nameView.setTextColor(defaultTextColors);
                }
                // The indent is 10 dp per level below the top: depth 1 gives 0 dp and depth 3
                // gives 20 dp.
                int dip = (item.depth - 1) * 10;
                if (dip > 0) {
                    System.out.println(item.file.name);
                }
                holder.indentView
                        .getLayoutParams().width = (int) dpToPx((Context) activityRef.get(), dip);
                // The width is changed in place, and setting the params again makes the view apply
                // it.
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }
            return view;
        }
    }

    class ViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }

    /**
     * Runs on the task queue and checks the activity before switching to the UI thread, where
     * NavigateUiTask calls navigateTo with scrollFilter false.
     */
    class NavigateTask implements Runnable {
        final DriveTreePresenter presenter;
        final String path;

        NavigateTask(DriveTreePresenter presenter, String path) {
            this.presenter = presenter;
            this.path = path;
        }

        @Override
        public void run() {
            if (presenter.activityRef.get() != null && !((GoogleDriveFileActGroup) presenter.activityRef.get()).isFinishing()) {
                ((GoogleDriveFileActGroup) presenter.activityRef.get()).runOnUiThread(new NavigateUiTask(this));
            }
        }

        class NavigateUiTask implements Runnable {
            final NavigateTask task;

            NavigateUiTask(NavigateTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.presenter.navigateTo(path, false);
            }
        }
    }
}
