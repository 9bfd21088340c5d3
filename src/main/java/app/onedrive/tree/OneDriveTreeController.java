/*
 * Drives a side panel for a OneDrive browser: a title bar, a current-directory label, a progress
 * bar and a list, with load requests handled on a background LoaderThread. The constructor maps
 * "/" to the root service path and posts a NavigateTask. Through UiRefreshTask this reaches
 * navigateTo on the UI thread, which resets the shown path to "/" and calls requestLoad.
 * requestLoad starts the loader on first use and queues a LoadRequest. The loader takes requests
 * in order, showing the progress bar around each one. setLoading and showPath post their view
 * changes to the UI thread after checking that the weakly held activity is alive.
 */
package app.onedrive.tree;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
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

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import filelist.FileListCallback;
import loader.LoadRequest;
import app.dropbox.browser.DropboxEntry;
import app.filedata.ViewerSettings;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.onedrive.OneDriveFileActGroup;
import org.test.flashtest.util.LogUtil;
import browser.BrowserCallback;

public class OneDriveTreeController implements View.OnClickListener {

    /**
     * Service path that the constructor stores in pathMap as the target of "/".
     */
    private String rootDir = "me/skydrive";
    /**
     * Held weakly so the controller does not keep the activity alive; most uses check get() for
     * null or finishing before using it.
     */
    WeakReference<OneDriveFileActGroup> activity;
    private ListView treeList;
    private TreeAdapter adapter;
    private ViewGroup titleBar;
    private TextView currentDirView;
    private TextView dirSizeView;
    private ProgressBar loadingBar;
    private ImageView downArrowView;
    private boolean showHidden;
    private VisibleDirFilter dirFilter;
    private FileListCallback fileSorter;
    /**
     * Maps a shown path to a service path; here only "/" is put, pointing at rootDir.
     */
    private Hashtable<String, String> pathMap = new Hashtable<String, String>();
    /**
     * Stays null until the first requestLoad creates and starts it.
     */
    private LoaderThread loader;
    /**
     * Path last shown in the label. It is read and written inside synchronized methods.
     */
    private String currentPath;

    /**
     * Accepts only directories whose name does not start with a dot: "docs" passes, ".cache"
     * fails, and plain files fail. A null or empty name is accepted.
     */
    class VisibleDirFilter implements FileFilter {
        public VisibleDirFilter() {
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                String name = pathname.getName();
                if (name == null || name.length() < 1 || name.charAt(0) != '.') {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Stored as each row's tag, so a recycled row reuses its child views without another
     * findViewById.
     */
    class NodeViewHolder {
        private TextView nameView;
        private ImageView iconView;
        private View indentView;
    }

    /**
     * One list row: the entry it shows, its nesting depth, and whether it is selected or expanded.
     */
    abstract class TreeNode {
        DropboxEntry fileInfo;
        int depth;
        boolean selected;
        boolean expanded;
    }

    class TreeAdapter extends BaseAdapter {
        protected ArrayList<TreeNode> items = new ArrayList<TreeNode>(150);
        private LayoutInflater inflater;
        private ColorStateList textColors;
        private int highlightColor;

        public TreeAdapter() {
            // Runs during controller construction, through initViews, so the activity reference is
            // still set here.
            inflater = (LayoutInflater) activity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            highlightColor = Color.parseColor("#4f7500");
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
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
            ViewGroup v;
            NodeViewHolder holder;
            // A new row is inflated against the list but not attached (false), because the
            // ListView attaches the returned view itself.
            if (convertView == null) {
                v = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
                holder = new NodeViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.nameTv);
                holder.iconView = (ImageView) v.findViewById(R.id.iconIv);
                holder.indentView = (View) v.findViewById(R.id.indentView);
                v.setTag(holder);
                // The default text colours are read once, from the first inflated row, and kept
                // for every later row.
                if (textColors == null) {
                    textColors = holder.nameView.getTextColors();
                }
            } else {
                v = (ViewGroup) convertView;
                holder = (NodeViewHolder) convertView.getTag();
            }
            TreeNode node = (TreeNode) getItem(position);

            return v;
        }

    }

    public OneDriveTreeController(OneDriveFileActGroup act, ViewGroup vg, BrowserCallback browserCallback, String initPath) {
        this.activity = new WeakReference<OneDriveFileActGroup>(act);
        this.showHidden = ViewerSettings.getInstance().keepHistory;
        this.dirFilter = new VisibleDirFilter();
        this.fileSorter = FileListCallback.create(32, true, true, true);

        // Views and the adapter must exist before navigation is posted, because navigateTo uses
        // the adapter and showPath updates currentDirView.
        initViews(vg);

        this.currentPath = "/";
        // Seeds the path map so "/" resolves to rootDir before any load is queued.
        pathMap.put(currentPath, rootDir);
        // Navigation is deferred to the shared task queue; NavigateTask then hops to the UI
        // thread.
        ImageViewerApp.getTaskQueue().execute(new NavigateTask(this, initPath));
    }

    private void initViews(ViewGroup vg) {
        this.treeList = (ListView) vg.findViewById(R.id.treeList);
        this.titleBar = (ViewGroup) vg.findViewById(R.id.titlebarLayout);
        this.currentDirView = (TextView) vg.findViewById(R.id.currentDirTv);
        this.dirSizeView = (TextView) vg.findViewById(R.id.dirSizeTv);
        this.loadingBar = (ProgressBar) vg.findViewById(R.id.loadingProgress);
        this.downArrowView = (ImageView) vg.findViewById(R.id.downArrowIv);

        treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreeNode node = (TreeNode) adapter.getItem(position);

            }
        });
        // The adapter is built after the list is found, then bound, so the list has data to show
        // from the start.
        this.adapter = new TreeAdapter();
        treeList.setAdapter(adapter);
        this.titleBar.setOnClickListener(this);
    }

    /**
     * Runs on the task queue and asks the live activity for its browser callback. Any exception is
     * logged rather than thrown.
     */
    private void reloadFiles() {
        ImageViewerApp.getTaskQueue().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.get() != null && !activity.get().isFinishing()) {
                        activity.get().getBrowserCallback();
                    }
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        });
    }

    /**
     * If the request is selected and names a new path, the label and currentPath are updated
     * first. Synchronized so two callers cannot start two loader threads. Every call queues a
     * request.
     */
    private synchronized void requestLoad(String user_path, boolean recurse, boolean selected, boolean reload) {
        if (selected && !user_path.equals(currentPath)) {
            showPath(user_path);
            currentPath = user_path;
        }
        if (loader == null) {
            loader = new LoaderThread();
            loader.startLoading();
        }
        loader.enqueue(new LoadRequest(user_path, recurse, selected, reload));
    }

    /**
     * Ends the loader thread, for the hosting activity to call when it is destroyed.
     */
    public synchronized void cancelLoad() {
        // Does nothing if no load was ever requested.
        if (loader != null) {
            loader.cancel();
        }
    }

    /**
     * With keepOpen, the node's path goes straight to the browser. Otherwise a reload request is
     * queued (only if the loader exists), and the browser opens the path unless the node is
     * already expanded. node.fileInfo must be non-null.
     */
    private synchronized void openNode(TreeNode node, boolean keepOpen) {
        if (keepOpen) {
            if (activity.get() != null) {
                activity.get().applyBrowserState(node.fileInfo.pathLower, true);
            }
        } else {
            if (loader != null) {
                loader.enqueue(new LoadRequest(node.fileInfo.pathLower, keepOpen, false, true));
            }
            if (node.expanded == false && activity.get() != null) {
                activity.get().applyBrowserState(node.fileInfo.pathLower, true);
            }
        }
    }

    /**
     * Converts dp to whole pixels by adding 0.5 and truncating: 3 dp at density 1.5 gives 4.5,
     * then 5.0, then 5. The integer * 10 / 10 leaves that value unchanged.
     */
    public static float dpToPx(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) (px + 0.5) * 10 / 10;
    }

    // Background thread that handles queued load requests one at a time.
    class LoaderThread extends Thread {
        /**
         * Pending requests, guarded by this thread's own monitor.
         */
        LinkedList<LoadRequest> queue = new LinkedList<LoadRequest>();
        ArrayList<DropboxEntry> loadedItems = new ArrayList<DropboxEntry>();
        /**
         * Set by startLoading and cleared by cancel. It is also read outside the lock, in
         * shouldSkip.
         */
        AtomicBoolean running = new AtomicBoolean(false);

        public LoaderThread() {
            // One step below normal priority, so loading competes less with the UI thread.
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        private boolean shouldSkip(LoadRequest req) {
            return (!running.get() || req.cancelled);
        }

        public void enqueue(LoadRequest req) {
            synchronized (this) {
                // Pending requests are marked cancelled before being dropped, so the new request
                // runs next.
                if (req.clearQueue) {
                    for (int i = 0; i < queue.size(); i++) {
                        LoadRequest rr = queue.get(i);
                        rr.cancelled = true;
                    }
                    queue.clear();
                }
                queue.add(req);
                // Wakes run() if it is waiting on an empty queue.
                this.notify();
            }
        }

        public void startLoading() {
            running.set(true);
            // running is set before start, or run() would return at its first check.
            this.start();
        }

        /**
         * Clears running and wakes the thread, so run() returns and a request under way stops at
         * its next check.
         */
        public void cancel() {
            synchronized (this) {
                running.set(false);
                queue.clear();
                this.notify();
            }
        }

        public void loadItem(LoadRequest req) {
            // Writes each request's path to standard output.
            System.out.println(req.path);
            if (shouldSkip(req)) {
                return;
            }
            if (activity.get() != null) {
                activity.get().getBrowserCallback();
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    LoadRequest req = null;
                    synchronized (this) {
                        if (!running.get()) {
                            return;
                        }
                        try {
                            // Waits only once. After waking, the check below ends the thread if
                            // the queue is still empty or running was cleared.
                            if (queue.isEmpty()) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                        if (!running.get() || queue.isEmpty()) {
                            return;
                        }
                        // Requests are taken first in, first out.
                        req = (LoadRequest) queue.removeFirst();
                    }
                    // The load runs outside the lock, so enqueue and cancel are not blocked during
                    // it.
                    setLoading(true);
                    loadItem(req);
                    setLoading(false);

                }
            } catch (Exception e) {
                // Any exception from a load ends the loop and the thread after being logged.
                LogUtil.logException(e);
            }
        }
    }

    /**
     * Example: UiRefreshTask calls this with "/docs", not selected, while currentPath is "/". The
     * block below is skipped, the label shows "/", and the empty adapter queues "/". Then "/docs"
     * is queued unselected.
     */
    public synchronized void navigateTo(String user_path, boolean selected) {
        boolean root = false;
        if ("/".equals(user_path)) {
            // Only a request for "/" refreshes from the browser and counts as selected in the
            // final request.
            reloadFiles();
            root = true;
        }
        // Runs only when currentPath is longer than one character, that is, away from "/". It
        // reloads "/" as selected.
        if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty("/") && currentPath.length() > 1) {
            showPath("/");
            requestLoad("/", true, true, selected);
        }
        currentPath = "/";
        showPath("/");
        // For an unselected call with an empty list, "/" is queued first so the tree has content.
        if (!selected && adapter != null && adapter.getCount() == 0 && !TextUtils.isEmpty(currentPath)) {
            requestLoad(currentPath, true, true, false);
        }
        requestLoad(user_path, true, root, selected);
    }

    /**
     * Called from the loader thread. The activity is checked again inside the runnable because it
     * may finish before the UI thread runs it.
     */
    public void setLoading(final boolean on) {
        if (activity.get() == null || activity.get().isFinishing()) {
            return;
        }
        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.get() == null || activity.get().isFinishing()) {
                    return;
                }
                try {
                    loadingBar.setVisibility(on ? View.VISIBLE : View.GONE);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        });
    }

    /**
     * Same pattern as setLoading: the label changes only on the UI thread while the activity is
     * alive.
     */
    public void showPath(final String path) {
        if (activity.get() == null || activity.get().isFinishing()) {
            return;
        }
        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.get() == null || activity.get().isFinishing()) {
                    return;
                }
                try {
                    currentDirView.setText(path);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // A tap on the title bar opens the current path in the browser.
        if (titleBar == v) {
            if (this.activity.get() == null || this.activity.get() == null) {
                return;
            }
            activity.get().applyBrowserState(currentPath, true);
        }
    }

}
