/*
 * Shows the folders of a Dropbox account as an indented tree in a ListView, with the current root
 * path and the account's space usage in a title bar. Each load runs on a single ListLoader thread,
 * which takes queued LoadRequests in order, lists folders through DropboxHelper.listFolder and
 * keeps a flat list of TreeItems in which each folder's children follow it at one more depth.
 * After each request the loader hands a copy of that list to updateTree, which passes it to the
 * TreeAdapter on the UI thread. The activity and the client are held weakly, and every UI update
 * first checks that the activity is still there and not finishing. Construction posts a
 * DirectoryNavigator that calls navigateTo on the UI thread, and cancelLoad has to be called to
 * end the loader thread.
 */
package app.dropbox.browser;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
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

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.SpaceUsage;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import filelist.FileListCallback;
import loading.LoadRequest;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dropbox.DropboxFileActGroup;
import org.test.flashtest.util.LogUtil;

import app.filedata.ViewerSettings;

/**
 * Fills the tree and title bar from the layout it is given, and opens the current root folder in
 * the activity when the title bar is clicked.
 */
public class DropboxBrowserView implements View.OnClickListener {
    /**
     * Package-private so the static DirectoryNavigator can read it; it is a raw reference, so each
     * use casts to DropboxFileActGroup.
     */
    WeakReference activityRef;
    /**
     * Weakly held client; the loader and the space-usage task skip their work once it has been
     * cleared.
     */
    private WeakReference clientRef;
    /**
     * Sorts each batch of child folders before they go into the tree.
     */
    private FileListCallback fileSorter;
    private FolderFilter fileFilter = null;
    private boolean showHidden = false;
    /**
     * Path the tree is rooted at. processRequest reads it on the loader thread to know where its
     * parent walk stops; enqueueLoad and navigateTo write it.
     */
    private String currentPath = null;
    private ImageView downArrowView = null;
    private ListView treeList = null;
    private ViewGroup titleBar = null;
    private TextView currentDirView = null;
    private TextView dirSizeView = null;
    private ProgressBar progressBar = null;
    /**
     * Created and started on the first enqueueLoad, then reused for every later request.
     */
    private ListLoader loaderThread = null;
    private TreeAdapter treeAdapter = null;

    /**
     * activityRef must be set before bindViews, because the TreeAdapter created there gets its
     * LayoutInflater from the activity in a field initializer.
     */
    public DropboxBrowserView(DropboxFileActGroup act, ViewGroup view, DbxClientV2 client, String initialPath) {
        this.activityRef = null;
        this.clientRef = null;
        this.activityRef = new WeakReference(act);
        this.clientRef = new WeakReference(client);
        this.showHidden = ViewerSettings.getInstance().keepHistory;
        this.fileFilter = new FolderFilter();
        this.fileSorter = FileListCallback.create(32, true, true, true);
        bindViews(view);
        this.currentPath = "/";
        // The first navigation is posted rather than run here, so the tree starts loading after
        // the constructor returns.
        ImageViewerApp.getTaskQueue().post(new DirectoryNavigator(this, initialPath));
    }

    private void bindViews(ViewGroup view) {
        ListView listView = (ListView) view.findViewById(R.id.treeList);
        this.treeList = listView;
        this.titleBar = (ViewGroup) view.findViewById(R.id.titlebarLayout);
        this.currentDirView = (TextView) view.findViewById(R.id.currentDirTv);
        this.dirSizeView = (TextView) view.findViewById(R.id.dirSizeTv);
        this.progressBar = (ProgressBar) view.findViewById(R.id.loadingProgress);
        this.downArrowView = (ImageView) view.findViewById(R.id.downArrowIv);
        // A row whose children are not loaded yet is passed with selected true, which opens it in
        // the activity; a loaded row is passed with false.
        this.treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view2, int position, long id) {
                TreeItem item = (TreeItem) DropboxBrowserView.this.treeAdapter.getItem(position);
                if (item != null) {
                    DropboxBrowserView.this.onItemToggled(item, !item.childrenLoaded);
                }
            }
        });
        this.treeAdapter = new TreeAdapter();
        this.treeList.setAdapter(this.treeAdapter);
        this.titleBar.setOnClickListener(this);
    }

    /**
     * The Dropbox space query runs inside the task posted to the app's task queue, and only the
     * setText is moved onto the UI thread.
     */
    private void updateSpaceUsage() {
        ImageViewerApp.getTaskQueue().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DropboxBrowserView.this.activityRef.get() != null && !((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).isFinishing()) {
                        if (DropboxBrowserView.this.clientRef.get() != null) {
                            DbxClientV2 client = (DbxClientV2) DropboxBrowserView.this.clientRef.get();
                            SpaceUsage usage = client.users().getSpaceUsage();
                            // Any exception from the query, the allocation lookup or the
                            // formatting is logged by the outer catch, and the size text then
                            // stays as it was.
                            if (usage != null) {
                                // Builds "(used/allocated)" with Android's size formatter, which
                                // picks the unit from the activity's locale and resources.
                                final String usageText = "(" + Formatter.formatFileSize((Context) DropboxBrowserView.this.activityRef.get(), usage.getUsed()) + "/" + Formatter.formatFileSize((Context) DropboxBrowserView.this.activityRef.get(), usage.getAllocation().getIndividualValue().getAllocated()) + ")";
                                ((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because the activity can finish between
                                        // posting this runnable and running it.
                                        if (DropboxBrowserView.this.activityRef.get() != null && !((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).isFinishing()) {
                                            try {
                                                DropboxBrowserView.this.dirSizeView.setText("  " + usageText);
                                            } catch (Exception e) {
                                                LogUtil.logError(e);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logError(e);
                }
            }
        });
    }

    /**
     * Holds the browser strongly until it runs; it does nothing if the activity is gone or
     * finishing, and otherwise moves the navigation to the UI thread.
     */
    static class DirectoryNavigator implements Runnable {
        final DropboxBrowserView browser;
        final String path;

        DirectoryNavigator(DropboxBrowserView browser, String path) {
            this.browser = browser;
            this.path = path;
        }

        @Override
        public void run() {
            if (this.browser.activityRef.get() == null || ((DropboxFileActGroup) this.browser.activityRef.get()).isFinishing()) {
                return;
            }
            ((DropboxFileActGroup) this.browser.activityRef.get()).runOnUiThread(new NavigateRunnable(this));
        }

        static class NavigateRunnable implements Runnable {
            final DirectoryNavigator navigator;

            NavigateRunnable(DirectoryNavigator navigator) {
                this.navigator = navigator;
            }

            @Override
            public void run() {
                DirectoryNavigator directoryNavigator = this.navigator;
                // Navigations started here always allow the list to scroll to the selected row.
                directoryNavigator.browser.navigateTo(directoryNavigator.path, false);
            }
        }
    }

    /**
     * Synchronized on the view, so queued paths and updates of currentPath from the UI and other
     * threads happen one at a time.
     */
    private synchronized void enqueueLoad(String path, boolean select, boolean purge, boolean noScroll) {
        // A purging load to a new root changes the header and currentPath before the request is
        // queued, so the loader already sees the new root.
        if (purge && !path.equals(this.currentPath)) {
            setCurrentDirText(path);
            this.currentPath = path;
        }
        // The loader starts lazily; it must be running before enqueue, or the request would sit in
        // the queue with no thread to take it.
        if (this.loaderThread == null) {
            this.loaderThread = new ListLoader();
            this.loaderThread.startLoader();
        }
        this.loaderThread.enqueue(new LoadRequest(path, select, purge, noScroll));
    }

    /**
     * Ends the loader thread, for the owning activity's onDestroy.
     */
    public synchronized void cancelLoad() {
        if (this.loaderThread != null) {
            this.loaderThread.cancel();
        }
    }

    /**
     * selected true only asks the activity to open the folder; false also queues a non-purging
     * request for that folder with noScroll set.
     */
    private synchronized void onItemToggled(TreeItem item, boolean selected) {
        if (selected) {
            if (this.activityRef.get() != null) {
                ((DropboxFileActGroup) this.activityRef.get()).openFolder(item.folder, true);
            }
        } else {
            // Before the first load there is no loader, and no request is queued.
            if (this.loaderThread != null) {
                this.loaderThread.enqueue(new LoadRequest(item.folder.getPath(), selected, false, true));
            }
            // After the request is queued, the activity opens the folder too, unless this row is
            // the one currently shown as selected.
            if (!item.selected) {
                if (this.activityRef.get() != null) {
                    ((DropboxFileActGroup) this.activityRef.get()).openFolder(item.folder, true);
                }
            }
        }
    }

    /**
     * The loader passes a snapshot of its list, so it can keep its own list between requests.
     */
    public void updateTree(final ArrayList items, final int selected, final boolean noScroll) {
        // Runs on the loader thread; the adapter may only be touched on the UI thread, so the
        // update is posted there.
        if (this.activityRef.get() != null && !((DropboxFileActGroup) this.activityRef.get()).isFinishing()) {
            ((DropboxFileActGroup) this.activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DropboxBrowserView.this.activityRef.get() != null && !((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).isFinishing()) {
                        try {
                            DropboxBrowserView.this.treeAdapter.setItems(items, selected, noScroll);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only a target of "/" purges and refreshes the space usage. For target "/photos/2020" with
     * currentPath "/photos": a purging load of "/" is queued first, currentPath becomes "/", and
     * then the target is queued without purging, so it is handled after the root listing and its
     * parent walk finds "/photos" in the fresh list. For target "/", the last request purges as
     * well, which cancels and drops any root load still waiting in the queue.
     */
    public synchronized void navigateTo(String targetPath, boolean noScroll) {
        boolean purge;
        if (!"/".equals(targetPath)) {
            purge = false;
        } else {
            updateSpaceUsage();
            purge = true;
        }
        // The "/" check is never empty, so this fires whenever currentPath is longer than one
        // character, meaning the tree was rooted below "/".
        if (!TextUtils.isEmpty(this.currentPath) && !TextUtils.isEmpty("/") && this.currentPath.length() > 1) {
            setCurrentDirText("/");
            enqueueLoad("/", true, true, noScroll);
        }
        this.currentPath = "/";
        setCurrentDirText("/");
        // With an empty adapter and scrolling allowed, the root is queued again so that the list
        // has rows.
        if (!noScroll && this.treeAdapter != null && this.treeAdapter.getCount() == 0 && !TextUtils.isEmpty(this.currentPath)) {
            enqueueLoad(this.currentPath, true, true, false);
        }
        enqueueLoad(targetPath, true, purge, noScroll);
    }

    /**
     * Can be called from any thread; the progress bar is shown with 0 (VISIBLE) and removed from
     * layout with 8 (GONE).
     */
    public void setLoading(final boolean active) {
        if (this.activityRef.get() != null && !((DropboxFileActGroup) this.activityRef.get()).isFinishing()) {
            ((DropboxFileActGroup) this.activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DropboxBrowserView.this.activityRef.get() != null && !((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).isFinishing()) {
                        try {
                            DropboxBrowserView.this.progressBar.setVisibility(active ? 0 : 8);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Can be called from any thread; the header text is always set on the UI thread.
     */
    public void setCurrentDirText(final String path) {
        if (this.activityRef.get() != null && !((DropboxFileActGroup) this.activityRef.get()).isFinishing()) {
            ((DropboxFileActGroup) this.activityRef.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DropboxBrowserView.this.activityRef.get() != null && !((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).isFinishing()) {
                        try {
                            DropboxBrowserView.this.currentDirView.setText(path);
                        } catch (Exception e) {
                            LogUtil.logError(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Cached on each row view as its tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        private ImageView iconView;
        private View indentView;
        private TextView nameView;
    }

    /**
     * A File is used so that processRequest can walk parents with getParentFile and compare
     * getPath values. The path comes from Dropbox's lower-cased path, while folderName keeps the
     * name as shown.
     */
    class NamedFolder extends File {
        String folderName;

        public NamedFolder(String name, String path) {
            super(path);
            this.folderName = null;
            this.folderName = name;
        }

        public String getFolderName() {
            return this.folderName;
        }
    }

    /**
     * depth is 1 for children of the root and one more for each level below. childrenLoaded marks
     * a folder whose children are already in the list, and selected is set again by the adapter on
     * each update.
     */
    class TreeItem {
        int depth;
        final NamedFolder folder;
        boolean childrenLoaded = false;
        boolean selected = false;

        public TreeItem(int indentLevel, NamedFolder folder) {
            this.depth = indentLevel;
            this.folder = folder;
        }
    }

    class TreeAdapter extends BaseAdapter {
        private int selectedColor;
        /**
         * Taken from the activity when the adapter is built, so the activity must still be there
         * at that point.
         */
        private LayoutInflater inflater = (LayoutInflater) ((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).getSystemService("layout_inflater");
        private ColorStateList textColors = null;
        /**
         * The adapter's own list; setItems copies into it, so the loader's list is never shared
         * with the UI.
         */
        protected ArrayList items = new ArrayList(150);

        public TreeAdapter() {
            this.selectedColor = 0;
            this.selectedColor = Color.parseColor("#4f7500");
        }

        /**
         * selected is a list index, and -1 marks no row. A jump is made only for an index above 0,
         * after 1000 ms, placing that row 100 pixels below the top of the list.
         */
        public void setItems(ArrayList items, final int selected, final boolean noScroll) {
            this.items.clear();
            this.items.addAll(items);
            for (int i = 0; i < this.items.size(); i++) {
                if (selected == i) {
                    ((TreeItem) this.items.get(i)).selected = true;
                } else {
                    ((TreeItem) this.items.get(i)).selected = false;
                }
            }
            notifyDataSetChanged();
            if (!noScroll && selected > 0) {
                DropboxBrowserView.this.treeList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (DropboxBrowserView.this.activityRef.get() != null && !((DropboxFileActGroup) DropboxBrowserView.this.activityRef.get()).isFinishing()) {
                            DropboxBrowserView.this.treeList.setSelectionFromTop(selected, 100);
                        }
                    }
                }, 1000L);
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= this.items.size()) {
                return null;
            }
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so each call sets the name, the colour and the indent again for the
         * item at this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = (ViewGroup) this.inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iconIv);
                holder.indentView = convertView.findViewById(R.id.indentView);
                convertView.setTag(holder);
                // Keeps the layout's default text colours from the first inflated row, so
                // unselected rows can be given them back after they have shown the selected
                // colour.
                if (this.textColors == null) {
                    this.textColors = holder.nameView.getTextColors();
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TreeItem item = (TreeItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.folder.getFolderName());
                if (item.selected) {
                    holder.nameView.setTextColor(this.selectedColor);
                } else {
                    holder.nameView.setTextColor(this.textColors);
                }
                // Ten dp for each level below the first: depth 1 gives 0 dp and depth 3 gives 20
                // dp.
                int width = (item.depth - 1) * 10;
                if (width > 0) {
                    System.out.println(item.folder.getFolderName());
                }
                holder.indentView.getLayoutParams().width = (int) DropboxBrowserView.dpToPx((Context) DropboxBrowserView.this.activityRef.get(), width);
                // Setting the params again makes the view lay out with the changed width.
                holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
            }
            return convertView;
        }
    }

    /**
     * Converts dp to whole pixels, rounding half up. At a density of 2.625, 10 dp is 26.25 px,
     * 26.75 after adding 0.5, and 26 after the cast; the integer *10/10 leaves that value as it
     * is.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        double d = TypedValue.applyDimension(1, dp, displayMetrics);
        Double.isNaN(d);
        return (((int) (d + 0.5d)) * 10) / 10;
    }

    @Override
    public void onClick(View v) {
        // Opens the folder at currentPath in the activity.
        if (this.titleBar == v && this.activityRef.get() != null && this.activityRef.get() != null) {
            File file = new File(this.currentPath);
            ((DropboxFileActGroup) this.activityRef.get()).openFolder(file, true);
        }
    }

    /**
     * One worker thread for all tree loads. pending is guarded by the loader's own monitor, while
     * items is changed only inside processRequest, which run calls on this thread.
     */
    class ListLoader extends Thread {
        LinkedList pending = new LinkedList();
        ArrayList items = new ArrayList();
        /**
         * Set before start and cleared by cancel; run ends when it is false, and shouldAbort reads
         * it between steps.
         */
        AtomicBoolean running = new AtomicBoolean(false);

        public ListLoader() {
            setPriority(4);
        }

        /**
         * A request stops at its next check once the loader is cancelled or a later purge has
         * flagged it.
         */
        private boolean shouldAbort(LoadRequest request) {
            return !this.running.get() || request.cancelled;
        }

        /**
         * A purging request flags every waiting request as cancelled and drops it. The request
         * being processed has already been taken off the queue, so it is not flagged and runs to
         * the end.
         */
        public void enqueue(LoadRequest request) {
            synchronized (this) {
                if (request.purge) {
                    for (int i = 0; i < this.pending.size(); i++) {
                        ((LoadRequest) this.pending.get(i)).cancelled = true;
                    }
                    this.pending.clear();
                }
                this.pending.add(request);
                // Wakes run if it is waiting on an empty queue.
                notify();
            }
        }

        public void startLoader() {
            // Set before start, so the first check in run does not end the thread at once.
            this.running.set(true);
            start();
        }

        /**
         * Clears running and wakes the thread, so run returns and a request under way stops at its
         * next check.
         */
        public void cancel() {
            synchronized (this) {
                this.running.set(false);
                this.pending.clear();
                notify();
            }
        }

        /**
         * Expands (or reloads from the root) or collapses the folder tree for the
         * given request, then publishes the items unless the request was cancelled.
         */
        public void processRequest(LoadRequest request) {
            System.out.println(request.path);
            // Nothing is published when the request is aborted or the client has been cleared.
            if (!shouldAbort(request) && DropboxBrowserView.this.clientRef.get() != null) {
                File file = new File(request.path);
                DropboxBrowserView.this.showHidden = true;
                String path = file.getPath();
                // Stays -1 when no row matches, so the adapter selects nothing.
                int selected = -1;
                if (request.expand) {
                    try {
                        // A non-purging request expands the existing list in place; a purging one
                        // replaces the whole list with the children of the path.
                        if (!request.purge) {
                            // Build the chain of folders from below the current root down to the target
                            LinkedList chain = new LinkedList();
                            // Collects the ancestors below currentPath, top first. Target "/a/b"
                            // under root "/" gives ["/a", "/a/b"]. If the walk never meets
                            // currentPath, it goes up to the file system root.
                            for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
                                String parentPath = parent.getPath();
                                if (DropboxBrowserView.this.currentPath.equals(parentPath)) {
                                    break;
                                }
                                chain.addFirst(parent.getPath());
                            }
                            chain.addLast(path);
                            // The search for each chain element starts at the row of the element
                            // before it, because descendants always come after their parent in the
                            // list.
                            int start = 0;
                            while (!chain.isEmpty()) {
                                String target = (String) chain.removeFirst();
                                int index = start;
                                TreeItem found;
                                // When the path is not in the list, found is null and index falls
                                // back to start, so the next element is searched from the same
                                // row.
                                while (true) {
                                    if (index >= this.items.size()) {
                                        found = null;
                                        index = start;
                                        break;
                                    }
                                    found = (TreeItem) this.items.get(index);
                                    if (target.equals(found.folder.getPath())) {
                                        break;
                                    }
                                    index++;
                                }
                                if (shouldAbort(request)) {
                                    return;
                                }
                                if (found != null) {
                                    // Re-selecting an expanded target drops its descendants so they are reloaded
                                    if (found.childrenLoaded && chain.isEmpty()) {
                                        for (int i = index; i < this.items.size(); i++) {
                                            TreeItem other = (TreeItem) this.items.get(i);
                                            // The "/" suffix keeps a sibling such as "/ab" from
                                            // counting as a child of "/a". The i-- makes the loop
                                            // look again at the row that moved into the removed
                                            // slot.
                                            if (other != found && other.folder.getPath().startsWith(found.folder.getPath() + "/")) {
                                                this.items.remove(i);
                                                i--;
                                            }
                                        }
                                        found.childrenLoaded = false;
                                    }
                                    if (!found.childrenLoaded) {
                                        ArrayList folders = new ArrayList();
                                        try {
                                            // If listing fails, the error is logged and the folder
                                            // is still marked loaded, but with no children.
                                            ListFolderResult result = DropboxHelper.listFolder((DbxClientV2) DropboxBrowserView.this.clientRef.get(), found.folder.getPath());
                                            if (shouldAbort(request)) {
                                                return;
                                            }
                                            for (Metadata metadata : result.getEntries()) {
                                                // Only folders are kept; deleted entries and files
                                                // are skipped.
                                                if (metadata instanceof DeletedMetadata || !(metadata instanceof FolderMetadata)) {
                                                    continue;
                                                }
                                                folders.add(new NamedFolder(metadata.getName(), metadata.getPathLower()));
                                            }
                                        } catch (Exception e) {
                                            LogUtil.logError(e);
                                        }
                                        if (shouldAbort(request)) {
                                            return;
                                        }
                                        int size = folders.size();
                                        NamedFolder[] children = new NamedFolder[size];
                                        folders.toArray(children);
                                        if (size > 0) {
                                            DropboxBrowserView.this.fileSorter.sort(children);
                                            // Children go right after their parent, one level
                                            // deeper. A parent at row 3 with depth 1 and children
                                            // [x, y] puts x at row 4 and y at row 5, both at depth
                                            // 2.
                                            int insertAt = index + 1;
                                            int depth = found.depth + 1;
                                            int child = 0;
                                            while (child < size) {
                                                this.items.add(insertAt, new TreeItem(depth, children[child]));
                                                child++;
                                                insertAt++;
                                            }
                                        }
                                        found.childrenLoaded = true;
                                    }
                                }
                                // The last element of the chain is the requested folder, so its
                                // row becomes the selected one.
                                if (chain.isEmpty()) {
                                    selected = index;
                                }
                                start = index;
                            }
                        } else {
                            // Purge: lists the path itself and rebuilds the list at depth 1 from
                            // those children.
                            ArrayList folders = new ArrayList();
                            try {
                                ListFolderResult result = DropboxHelper.listFolder((DbxClientV2) DropboxBrowserView.this.clientRef.get(), path);
                                if (shouldAbort(request)) {
                                    return;
                                }
                                for (Metadata metadata : result.getEntries()) {
                                    if (metadata instanceof DeletedMetadata || !(metadata instanceof FolderMetadata)) {
                                        continue;
                                    }
                                    folders.add(new NamedFolder(metadata.getName(), metadata.getPathLower()));
                                }
                            } catch (Exception e) {
                                LogUtil.logError(e);
                            }
                            if (shouldAbort(request)) {
                                return;
                            }
                            int size = folders.size();
                            NamedFolder[] children = new NamedFolder[size];
                            folders.toArray(children);
                            DropboxBrowserView.this.fileSorter.sort(children);
                            if (shouldAbort(request)) {
                                return;
                            }
                            // The list is cleared only after the abort checks, so a purge
                            // cancelled during its fetch leaves the previous tree as it was.
                            this.items.clear();
                            ArrayList rootItems = new ArrayList();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    rootItems.add(new TreeItem(1, children[i]));
                                }
                            }
                            this.items.addAll(rootItems);
                        }
                        if (shouldAbort(request)) {
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil.logError(e);
                    }
                } else {
                    // Collapse: mark the folder as not loaded and drop all of its descendants
                    boolean found = false;
                    for (int i = 0; i < this.items.size(); i++) {
                        TreeItem item = (TreeItem) this.items.get(i);
                        if (!found) {
                            if (item.folder.getPath().equals(path)) {
                                item.childrenLoaded = false;
                                selected = i;
                                found = true;
                            }
                        } else if (item.folder.getPath().startsWith(path + "/")) {
                            this.items.remove(i);
                            i--;
                        }
                    }
                }
                if (shouldAbort(request)) {
                    return;
                }
                // Publishes a copy, so later changes to items on this thread do not change the
                // list the adapter holds.
                DropboxBrowserView.this.updateTree(new ArrayList(this.items), selected, request.noScroll);
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    LoadRequest request;
                    // The queue is checked and taken from under the loader's monitor, the same one
                    // enqueue and cancel lock.
                    synchronized (this) {
                        if (!this.running.get()) {
                            return;
                        }
                        try {
                            if (this.pending.isEmpty()) {
                                // An interrupt is ignored. After waking, a cleared running flag
                                // ends the thread, and so does an empty queue.
                                wait();
                            }
                        } catch (InterruptedException ignored) {
                        }
                        if (!this.running.get()) {
                            return;
                        }
                        if (this.pending.isEmpty()) {
                            return;
                        }
                        request = (LoadRequest) this.pending.removeFirst();
                    }
                    // The progress bar is shown for each request, including one that aborts early.
                    DropboxBrowserView.this.setLoading(true);
                    processRequest(request);
                    DropboxBrowserView.this.setLoading(false);
                }
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        }
    }

    /**
     * Accepts only directories whose name is empty or does not begin with '.', so ".git" is
     * rejected and "docs" is accepted.
     */
    class FolderFilter implements FileFilter {
        public FolderFilter() {
        }

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                String fname = file.getName();
                if (fname == null || fname.length() < 1 || fname.charAt(0) != '.') {
                    return true;
                }
                return false;
            }
            return false;
        }
    }
}
