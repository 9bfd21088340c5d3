/*
 * Shows the folders of the user's Google Drive as an indented tree in a ListView. Requests pass
 * through enqueueLoad to one background DirLoader thread. That thread asks Drive for a folder's
 * child folders and splices them into a flat list of TreeItems kept in display order. It then
 * hands a copy of the list to the TreeAdapter on the UI thread. Tree paths are built from folder
 * names and mapped to Drive ids in pathIdMap, which every listing extends so later requests can
 * find the id to query. Row and title taps are passed to the owning activity through
 * refreshBrowser.
 */
package drive.tree;

import settings.AppSettings;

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

import app.cache.FileItemCache;

import app.dropbox.browser.FileEntry;

import loader.LoadRequest;

import ui.DriveHelper;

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

public class DriveTreeView implements View.OnClickListener {
    /**
     * Held weakly so the view does not keep a finished activity alive; each use re-reads it and
     * returns early when it is gone or finishing.
     */
    WeakReference<GoogleDriveFileActGroup> activityRef;
    private boolean showHidden;
    /**
     * Tree path shown in the title bar; navigateTo resets it to "/" and enqueueLoad changes it
     * only for navigating requests.
     */
    private String currentDir = "/";
    /**
     * Empty until the loader first asks Drive for the root folder id; loadDirectory takes the
     * empty value as its cue to fetch it.
     */
    private String rootFolderId = "";

    private ViewGroup titleBar;
    private TextView currentDirView;
    private TextView dirSizeView;
    private ImageView downArrowView;
    private ListView treeList;
    private ProgressBar loadingProgress;
    private DirOnlyFilter fileFilter;
    private FileItemCache fileSorter;

    private DirLoader loader;
    private TreeAdapter adapter;
    /**
     * Maps tree paths such as "/a/b" to Drive folder ids. "/" maps to rootFolderId, and every
     * folder the loader lists adds its own path, so a path gets an id only once its parent has
     * been listed. Hashtable is synchronized, which matters because the loader thread writes to
     * it.
     */
    private Hashtable pathIdMap = new Hashtable();

    public DriveTreeView(GoogleDriveFileActGroup act, ViewGroup viewGroup, String defaultDir) {
        // Must be set before bindViews, because the TreeAdapter constructor reads the activity to
        // get its LayoutInflater.
        activityRef = new WeakReference<GoogleDriveFileActGroup>(act);
        showHidden = AppSettings.get().showHidden;
        fileFilter = new DirOnlyFilter();
        fileSorter = FileItemCache.create(32, true, true, true);

        bindViews(viewGroup);

        // Seeds the root entry while rootFolderId is still empty; loadDirectory stores the real id
        // on its first run.
        pathIdMap.put(currentDir, rootFolderId);

        // The first navigation goes through the shared task queue and then back to the UI thread
        // via OpenDirRunnable, so it runs after the constructor returns.
        ImageViewerApp.getTaskQueue().post(new OpenDirRunnable(this, defaultDir));
    }

    private void bindViews(ViewGroup viewGroup) {
        treeList = (ListView) viewGroup.findViewById(R.id.treeList);
        titleBar = (ViewGroup) viewGroup.findViewById(R.id.titlebarLayout);
        currentDirView = (TextView) viewGroup.findViewById(R.id.currentDirTv);
        dirSizeView = (TextView) viewGroup.findViewById(R.id.dirSizeTv);
        loadingProgress = (ProgressBar) viewGroup.findViewById(R.id.loadingProgress);
        downArrowView = (ImageView) viewGroup.findViewById(R.id.downArrowIv);

        // A tap flips the row's expanded state; getItem returns null for positions outside the
        // list, which is checked here.
        treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreeItem item = (TreeItem) adapter.getItem(position);
                if (item != null)
                    toggleExpand(item, !item.expanded);
            }
        });

        adapter = new TreeAdapter();
        treeList.setAdapter(adapter);

        // Title bar taps go to onClick, which reopens the current directory in the browser.
        titleBar.setOnClickListener(this);
    }

    /**
     * Fetches the account's quota on the task queue thread and formats it as "(used/limit)" with
     * Android's size formatter. It then posts the text to dirSizeView on the UI thread. Failures
     * are only logged, so the size text keeps its old value.
     */
    private void updateStorageInfo() {
        ImageViewerApp.getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activityRef.get() == null || activityRef.get().isFinishing()) {
                        // The context is no longer valid
                        return;
                    }
                    if (activityRef.get().getDriveService() == null) {
                        return;
                    }
                    try {
                        final Drive service = activityRef.get().getDriveService();
                        About about = service.about().get().setFields(DriveHelper.aboutFields()).execute();
                        if (about != null) {
                            final long limit = DriveHelper.getStorageLimit(about);
                            final long usage = DriveHelper.getStorageUsage(about);
                            final String sizeText = new StringBuilder().append("(")
                                    .append(Formatter.formatFileSize(activityRef.get(), usage))
                                    .append("/")
                                    .append(Formatter.formatFileSize(activityRef.get(), limit))
                                    .append(")")
                                    .toString();
                            // The activity is checked again on the UI thread because it may finish
                            // between the network call and this post.
                            activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activityRef.get() == null || activityRef.get().isFinishing()) {
                                        return;
                                    }

                                    try {
                                        dirSizeView.setText("  " + sizeText);
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Only navigating requests to a different path change currentDir and the title text. The
     * loader thread is created and started on the first request and reused for every later one.
     */
    private synchronized void enqueueLoad(String path, boolean expand, boolean navigate, boolean skipScroll) {
        if (navigate && !path.equals(currentDir)) {
            setCurrentDirText(path);
            currentDir = path;
        }
        if (loader == null) {
            loader = new DirLoader();
            loader.startLoader();
        }
        loader.enqueue(new LoadRequest(path, expand, navigate, skipScroll));
    }

    /**
     * Ends the loader thread; the activity calls it when it is destroyed.
     */
    public synchronized void cancelLoad() {
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * Expanding does not load here; it asks the activity to refresh its browser at the item's
     * path. Collapsing queues a non-expanding request for the path with skipScroll set. When the
     * item is not the selected one, collapsing also refreshes the browser there. Before any loader
     * exists, the collapse request is skipped.
     */
    private synchronized void toggleExpand(TreeItem item, boolean expand) {
        if (expand) {
            if (activityRef.get() != null)
                activityRef.get().refreshBrowser(item.file.pathLower, true);
        } else {
            if (loader != null)
                loader.enqueue(new LoadRequest(item.file.pathLower, expand, false, true));

            if (!item.selected && activityRef.get() != null)
                activityRef.get().refreshBrowser(item.file.pathLower, true);
        }
    }

    /**
     * Worker thread that serves LoadRequests one at a time in queue order. pending is guarded by
     * this thread object's monitor. entries is the flat tree in display order, where each item's
     * descendants follow it directly, and it is edited only in loadDirectory.
     */
    class DirLoader extends Thread {
        LinkedList pending = new LinkedList();
        ArrayList entries = new ArrayList();

        AtomicBoolean running = new AtomicBoolean(false);

        public DirLoader() {
            // Runs one step below Thread.NORM_PRIORITY, which is 5.
            setPriority(4);
        }

        /**
         * Checked after each slow step, so cancel() or a newer resetting request ends the current
         * load early without publishing its result.
         */
        private boolean shouldStop(LoadRequest req) {
            return !running.get() || req.cancelled;
        }

        public void enqueue(LoadRequest req) {
            synchronized (this) {
                // A resetting request marks every queued request cancelled and drops them, so only
                // it and later requests run. The request being loaded was already removed from
                // pending, so it is not marked and runs to the end.
                if (req.reset) {
                    // cancel all pending loads when navigating
                    for (int i = 0; i < pending.size(); ++i)
                        ((LoadRequest) pending.get(i)).cancelled = true;

                    pending.clear();
                }
                pending.add(req);
                // Wakes run() if it is waiting on an empty queue.
                notify();
            }
        }

        public void startLoader() {
            // Set before start() so the first check in run() does not exit at once.
            running.set(true);
            start();
        }

        /**
         * Clears running and wakes the thread, so run() returns and a request under way stops at
         * its next check.
         */
        public void cancel() {
            synchronized (this) {
                running.set(false);
                pending.clear();
                notify();
            }
        }

        /**
         * Takes one request at a time, waiting while the queue is empty and returning once running
         * is cleared. The spinner is shown for each request and hidden in finally, even when
         * loading throws.
         */
        @Override
        public void run() {
            try {
                for (;;) {
                    LoadRequest req;
                    synchronized (this) {
                        if (!running.get())
                            return;

                        try {
                            if (pending.isEmpty())
                                wait();
                        } catch (InterruptedException e) {}

                        if (!running.get())
                            return;

                        // Waking with nothing queued also ends the thread.
                        if (pending.isEmpty())
                            return;

                        // The request is taken under the lock but loaded outside it, so enqueue
                        // and cancel never wait on network calls.
                        req = (LoadRequest) pending.removeFirst();
                    }
                    showLoading(true);
                    try {
                        loadDirectory(req);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    } finally {
                        showLoading(false);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * The request chooses one of three modes. Expand with reset replaces the whole list with
         * the path's folders at depth 1. Expand without reset opens the path and each of its
         * ancestors inside the current list. No expand collapses the path. Whenever shouldStop
         * says so, it returns without updating the list.
         */
        public void loadDirectory(LoadRequest req) throws IOException {
            System.out.println(req.path);
            if (shouldStop(req))
                return;
            if (activityRef.get() == null) {
                return;
            }
            if (activityRef.get().getDriveService() == null) {
                return;
            }

            // collect entries
            FileEntry[] sorted = null;
            int selected = -1;

            String path = req.path;
            String parentId;
            // On the first load the root id is fetched, stored under currentDir and used as the
            // parent whatever req.path is. Later loads look up req.path, which has an id only if
            // an earlier listing added it.
            if (TextUtils.isEmpty(rootFolderId)) {
                rootFolderId = DriveHelper.getRootFolderId(activityRef.get().getDriveService());
                pathIdMap.put(currentDir, rootFolderId);
                parentId = rootFolderId;
            } else {
                parentId = (String) pathIdMap.get(req.path);
            }
            showHidden = true;

            if (req.expand) {
                try {
                    if (req.reset) {
                        // list the folders of the requested path as the new top level
                        try {
                            // The Drive query has the form "'<id>' in parents" joined with
                            // "trashed = false", so trashed items are left out.
                            String queryParent = new StringBuilder()
                                    .append(quoteQueryValue(parentId))
                                    .append(" in parents")
                                    .toString();

                            Drive.Files.List request;
                            request = activityRef.get().getDriveService().files().list();
                            request.setQ(" trashed = false "
                                    + " and "
                                    + queryParent);
                            FileList files = request.setFields(DriveHelper.fileFields()).execute();

                            if (shouldStop(req))
                                return;

                            String parent = path;

                            ArrayList children = new ArrayList();
                            // Only folders are kept. Each gets a tree path of parent, then "/",
                            // then its name, and that path is recorded in pathIdMap for later
                            // loads. For example, parent "/" and name "Docs" give "/Docs", and
                            // parent "/Docs" with name "Work" gives "/Docs/Work".
                            for (com.google.api.services.drive.model.File f : files.getFiles()) {
                                FileEntry entry = new FileEntry(f, parentId);
                                if (entry.isFolder) {
                                    entry.pathLower = new StringBuilder().append(parent)
                                            .append(!parent.endsWith("/") ? "/" : "")
                                            .append(entry.name).toString();
                                    pathIdMap.put(entry.pathLower, entry.id);
                                    children.add(entry);
                                }
                            }
                            sorted = new FileEntry[children.size()];
                            children.toArray(sorted);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }

                        if (shouldStop(req))
                            return;

                        fileSorter.sort(sorted);

                        if (shouldStop(req))
                            return;

                        // The whole list is replaced and every new item gets depth 1 whatever the
                        // depth of path; selected stays -1, so no row is highlighted.
                        entries.clear();
                        ArrayList newEntries = new ArrayList();
                        if (sorted != null && sorted.length > 0) {
                            for (int i = 0; i < sorted.length; ++i) {
                                newEntries.add(new TreeItem(1, sorted[i]));
                            }
                        }
                        entries.addAll(newEntries);
                    } else {
                        // build the list of ancestor paths, shortest first,
                        // ending with the requested path itself
                        LinkedList chain = new LinkedList();
                        // For "/a/b" the search starts past the leading slash, finds the slash at
                        // index 2 and adds "/a", then finds no further slash. "/a/b" itself is
                        // appended next, giving ["/a", "/a/b"]; for "/" the chain is just ["/"].
                        int end = 0;
                        for (;;) {
                            if ((end = path.indexOf('/', end + 1)) > 0)
                                chain.add(path.substring(0, end).trim());
                            else
                                break;
                        }
                        chain.addLast(path);

                        // walk the path chain and expand every item on it that
                        // is not expanded yet; each search starts at the index
                        // of the previous path
                        int start = 0;
                        // Each search starts at the previous match, since descendants always come
                        // after their ancestor. When a path is not found, index stays at start, so
                        // the next search and the final selection fall back to the last matched
                        // row, or to 0.
                        while (!chain.isEmpty()) {
                            String p = (String) chain.removeFirst();

                            // find given path
                            int index = start;
                            TreeItem item = null;
                            for (int j = start; j < entries.size(); ++j) {
                                TreeItem it = (TreeItem) entries.get(j);
                                if (p.equals(it.file.pathLower)) {
                                    index = j;
                                    item = it;
                                    break;
                                }
                            }

                            if (shouldStop(req))
                                return;

                            if (item != null) {
                                // the requested path is already expanded: remove
                                // its children so that they are loaded again
                                if (item.expanded && chain.isEmpty()) {
                                    for (int j = index; j < entries.size(); ++j) {
                                        TreeItem it = (TreeItem) entries.get(j);
                                        if (it != item && it.file.pathLower.startsWith(item.file.pathLower + "/")) {
                                            // j is stepped back after a removal so the item that
                                            // slid into slot j is not skipped.
                                            entries.remove(j);
                                            j--;
                                        }
                                    }
                                    item.expanded = false;
                                }

                                if (!item.expanded) {
                                    ArrayList children = new ArrayList();
                                    sorted = null;
                                    try {
                                        String queryParent = new StringBuilder()
                                                .append(" trashed = false ")
                                                .append(" and ")
                                                .append(quoteQueryValue(item.file.id))
                                                .append(" in parents")
                                                .toString();
                                        Drive.Files.List request;
                                        request = activityRef.get().getDriveService().files().list();
                                        request.setQ(queryParent);

                                        FileList files = request.setFields(DriveHelper.fileFields()).execute();

                                        if (shouldStop(req))
                                            return;

                                        String parent = item.file.pathLower;
                                        for (com.google.api.services.drive.model.File f : files.getFiles()) {
                                            FileEntry entry = new FileEntry(f, item.file.id);
                                            if (entry.isFolder) {
                                                entry.pathLower = new StringBuilder().append(parent)
                                                        .append(!parent.endsWith("/") ? "/" : "")
                                                        .append(entry.name).toString();
                                                pathIdMap.put(entry.pathLower, entry.id);
                                                children.add(entry);
                                            }
                                        }

                                        sorted = new FileEntry[children.size()];
                                        children.toArray(sorted);
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }

                                    if (shouldStop(req))
                                        return;

                                    if (sorted != null && sorted.length > 0) {
                                        // Children go directly after their parent, one level
                                        // deeper, in the order of the listing and ahead of
                                        // whatever followed the parent. For example, a parent at
                                        // index 3 with two folders puts them at 4 and 5.
                                        int insertAt = index + 1;
                                        for (int j = 0; j < sorted.length; ++j, ++insertAt) {
                                            TreeItem newItem = new TreeItem(item.depth + 1,
                                                    sorted[j]);
                                            entries.add(insertAt, newItem);
                                        }
                                    }
                                    // Set even when no folders were found, so a later pass lists
                                    // this item again only when it is the final path of a chain.
                                    item.expanded = true;
                                }
                            }

                            if (chain.isEmpty())
                                selected = index;
                            start = index;
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                if (shouldStop(req))
                    return;
            } else {
                // The first row whose path equals req.path becomes the selection and is marked
                // collapsed. Every later row under it, whose path starts with req.path + "/", is
                // removed. If no row matches, nothing changes and selected stays -1.
                int index = 0;
                boolean selectionSet = false;
                for (int j = 0; j < entries.size(); ++j, ++index) {
                    TreeItem it = (TreeItem) entries.get(j);
                    if (!selectionSet && it.file.pathLower.equals(path)) {
                        selected = index;
                        it.expanded = false;
                        selectionSet = true;
                        continue;
                    }

                    if (!selectionSet)
                        continue;

                    if (it.file.pathLower.startsWith(path + "/")) {
                        entries.remove(j);
                        j--;
                    }
                }
            }

            // The adapter gets a copy of entries, so later edits by this thread do not alter the
            // list on screen; req.moveToCurrent is passed on as skipScroll.
            if (shouldStop(req))
                return;

            // tell gui to update
            setItems(new ArrayList(entries), selected, req.moveToCurrent);

        }
    }

    /**
     * Wraps a value in single quotes for a Drive query and replaces each ' inside it with the four
     * characters '\''. For example, a'b becomes 'a'\''b'.
     */
    public static String quoteQueryValue(String leaf) {
        // Matcher.quoteReplacement keeps replaceAll from reading the backslash as an escape.
        String r = leaf.replaceAll("'", Matcher.quoteReplacement("'\\''"));
        return "'" + r + "'";
    }

    @Override
    public void onClick(View view) {
        // Only the title bar is registered with this listener; a tap reopens the current directory
        // through the activity.
        if (titleBar == view) {
            if (activityRef.get() == null)
                return;

            if (activityRef.get() != null)
                activityRef.get().refreshBrowser(currentDir, true);
        }
    }



    /**
     * Accepts directories whose name is empty or does not start with '.', and rejects files and
     * dot-directories.
     */
    class DirOnlyFilter implements FileFilter {
        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                String name = f.getName();
                if (name == null || name.length() < 1)
                    return true;
                if (name.charAt(0) != '.')
                    return true;
            }
            return false;
        }
    }

    /**
     * One row of the tree: depth is 1 for top-level folders and sets the indent. The loader keeps
     * expanded up to date, and the adapter sets selected for the highlighted row.
     */
    class TreeItem {
        int depth;
        boolean expanded;
        boolean selected;
        FileEntry file;

        public TreeItem(int depth, FileEntry file) {
            this.depth = depth;
            this.file = file;
        }
    }

    /**
     * Shows the copied lists handed over by setItems; items is changed only by replaceItems, which
     * runs on the UI thread.
     */
    class TreeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        protected ArrayList items;
        private ColorStateList textColors;
        private int selectedColor;

        public TreeAdapter() {
            items = new ArrayList(150);
            inflater = (LayoutInflater) activityRef.get().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            selectedColor = Color.parseColor("#4f7500");
        }

        /**
         * Marks only the row at selectedIndex as selected, clears the flag on the rest, then
         * refreshes. Unless skipScroll is set, a selection above 0 is scrolled to 100 px from the
         * top after a one-second delay; index 0 or -1 never scrolls.
         */
        public void replaceItems(ArrayList newItems, int selectedIndex, boolean skipScroll) {
            items.clear();
            items.addAll(newItems);
            for (int i=0;i<items.size();i++) {
                if (selectedIndex==i)
                    ((TreeItem)items.get(i)).selected = true;
                else
                    ((TreeItem)items.get(i)).selected = false;
            }
            notifyDataSetChanged();
            if (!skipScroll) {
                if (selectedIndex > 0)
                    treeList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef.get() == null || activityRef.get().isFinishing())
                                return;
                            
                            treeList.setSelectionFromTop(selectedIndex, 100);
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
            if (position < 0 || position >= items.size())
                return null;

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup ll = null;
            ItemViewHolder holder = null;
            if (convertView == null) {
                ll = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.nameView = (TextView) ll.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) ll.findViewById(R.id.iconIv);
                holder.indentView = (View) ll.findViewById(R.id.indentView);
                ll.setTag(holder);

                // The default text colours come from the first inflated row, so rows that are not
                // selected can be restored after a recycled view showed the selected colour.
                if (textColors == null)
                    textColors = holder.nameView.getTextColors();
            } else {
                ll = (ViewGroup) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            TreeItem item = (TreeItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.file.name);

                if (item.selected)
                    holder.nameView.setTextColor(selectedColor);
                else
                    holder.nameView.setTextColor(textColors);
                // The indent is 10 dp per level below the top: depth 1 gives 0 and depth 3 gives
                // 20 dp.
                int depth = (item.depth - 1) * 10;
                if (depth > 0)
                    System.out.println(item.file.name);
                // Reusing the same LayoutParams object still needs setLayoutParams so the view
                // lays out again with the new width.
                holder.indentView.getLayoutParams().width = (int)dpToPx(activityRef.get(), depth);
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }
            return ll;
        }

        class ItemViewHolder {
            private TextView nameView;
            private ImageView iconView;
            private View indentView;
        }

    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel by adding 0.5
     * before truncating. For example, 15 dp at density 1.5 is 22.5, which becomes 23.
     */
    public static float dpToPx(Context context, float valueInDp)
    {
        int statusBarHeightDp = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics()) + 0.5);
        float statusBarHeight = (float)statusBarHeightDp * 10 / 10;
        return statusBarHeight;
    }

    /**
     * May be called from any thread; the list is applied on the UI thread. The activity is checked
     * before posting and again when the post runs, as it may finish in between, and failures are
     * logged and leave the old list shown.
     */
    public void setItems(final ArrayList items, final int selectedIndex, final boolean skipScroll) {
        if (activityRef.get() == null || activityRef.get().isFinishing())
            return;

        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() == null || activityRef.get().isFinishing())
                    return;

                try {
                    adapter.replaceItems(items, selectedIndex, skipScroll);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    public synchronized void navigateTo(final String path, final boolean skipScroll) {
        boolean expand = false;
        // Only the root navigates, and only then is the storage size next to the title refreshed.
        if ("/".equals(path)) {
            expand = true;
            updateStorageInfo();
        }

        // When the current directory is deeper than "/", the root is queued first as a navigating
        // load, which also resets currentDir and the title.
        if (!TextUtils.isEmpty(currentDir) &&
                !TextUtils.isEmpty("/") &&
                currentDir.length() > 1) {
            setCurrentDirText("/");
            enqueueLoad("/", true, true, skipScroll);
        }

        currentDir = "/";
        setCurrentDirText("/");

        // if we dont have any entries, load this entry
        if (!skipScroll && adapter != null && adapter.getCount() == 0 && !TextUtils.isEmpty(currentDir))
            enqueueLoad(currentDir, true, true, false);

        // path is always loaded expanded but navigates only when it is "/". For deeper paths
        // currentDir stays "/" and the ancestors of path are opened inside the root listing. For
        // example, navigateTo("/a", false) on an empty tree at "/" queues "/" and then "/a".
        enqueueLoad(path, true, expand, skipScroll);
    }

    /**
     * Called by the loader thread around each request; like setItems, it checks the activity again
     * on the UI thread.
     */
    public void showLoading(final boolean show) {
        if (activityRef.get() == null || activityRef.get().isFinishing())
            return;

        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() == null || activityRef.get().isFinishing())
                    return;
                try {
                    loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Posts the title text to the UI thread, and drops it when the activity is gone or finishing.
     */
    public void setCurrentDirText(final String text) {
        if (activityRef.get() == null || activityRef.get().isFinishing())
            return;

        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityRef.get() == null || activityRef.get().isFinishing())
                    return;

                try {
                    currentDirView.setText(text);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

}
