/*
 * Shows a lazily loaded folder tree for one side of a folder comparison, listing folders on a
 * background worker and drawing them in a ListView. Requests from loadDir and from item clicks are
 * queued in a ListingThread. The thread builds or edits its own flat node list, expanding a node
 * by inserting its sorted children after it and collapsing it by removing its descendants. It then
 * posts a copy of the list to the UI thread, where TreeAdapter marks the selected row and redraws.
 * The mode value sends opened folders and title-bar clicks to the left pane when it is 1 and to
 * the right pane otherwise.
 */
package app.compare.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fc.app.FolderCompareWrapperAct;
import callback.FileSortOrder;
import app.sysinfo.StorageStats;
import app.util.PathUtil;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

public class FolderTreeView implements View.OnClickListener {

  abstract class FileFilterBase implements FileFilter {
  }

  /**
   * One row of the tree. level is the depth below the listed folder, 1 for its direct children,
   * and sets the indent. expanded records whether the node's children are already in the flat
   * list. selected marks the row drawn in the highlight colour.
   */
  class TreeNode {

    File file;

    int level;

    boolean expanded;

    boolean selected;

    public TreeNode(int level, File file) {
      this.level = level;
      this.file = file;
    }

  }

  /**
   * Keeps a row's child views in the layout tag so that recycled rows skip findViewById.
   */
  class ViewHolder {
    private TextView nameView;

    private ImageView iconView;

    private View indentView;
  }

  /**
   * Adapter over a flat list of TreeNode in display order; the tree shape exists only through each
   * node's level and the order of the entries.
   */
  class TreeAdapter extends BaseAdapter {

    protected ArrayList items;

    private ColorStateList normalTextColor;

    private LayoutInflater inflater;

    private int selectedColor;

    /**
     * The inflater comes from the activity, so this needs the activity to still be alive; it is
     * built in findViews during construction.
     */
    public TreeAdapter() {
      inflater = (LayoutInflater) ((FolderCompareWrapperAct) activityRef.get())
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      items = new ArrayList(150);
      selectedColor = Color.parseColor("#4f7500");
    }

    /**
     * Replaces the contents with newItems and sets selected only on index selectedPos, so -1
     * clears every highlight. The delayed jump runs only when keepPosition is false and
     * selectedPos is above 0. It waits one second, checks the activity again, then puts the row
     * 100 pixels from the top.
     */
    public void setItems(final ArrayList newItems, final int selectedPos,
        final boolean keepPosition) {
      items.clear();
      items.addAll(newItems);
      for (int i = 0; i < items.size(); i++) {
        if (selectedPos == i) {
          ((TreeNode) items.get(i)).selected = true;
        }
        else {
          ((TreeNode) items.get(i)).selected = false;
        }
      }
      notifyDataSetChanged();
      if (!keepPosition && selectedPos > 0) {
        treeList.postDelayed(new Runnable() {

          @Override
          public void run() {
            if (activityRef.get() != null && !((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
              treeList.setSelectionFromTop(selectedPos, 100);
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
      // Out-of-range positions return null instead of throwing, and the click handler and getView
      // test for null.
      if (position >= 0 && position < items.size()) {
        return items.get(position);
      }
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewGroup layout = null;
      ViewHolder holder = null;

      if (convertView == null) {
        layout = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item,
            parent, false);
        holder = new ViewHolder();
        holder.nameView = (TextView) layout.findViewById(R.id.nameTv);
        holder.iconView = (ImageView) layout.findViewById(R.id.iconIv);
        holder.indentView = layout.findViewById(R.id.indentView);
        layout.setTag(holder);

        // The first inflated row's default colours are kept so that a recycled view can be set
        // back from the highlight colour when it shows an unselected node.
        if (normalTextColor == null) {
          normalTextColor = holder.nameView.getTextColors();
        }
      }
      else {
        layout = (ViewGroup) convertView;
        holder = (ViewHolder) convertView.getTag();
      }

      TreeNode item = (TreeNode) getItem(position);
      if (item != null) {
        holder.nameView.setText(item.file.getName());
        if (item.selected) {
          holder.nameView.setTextColor(selectedColor);
        }
        else {
          holder.nameView.setTextColor(normalTextColor);
        }
        // The indent is 10 dp for each level beyond the first: level 1 gives 0 dp and level 3
        // gives 20 dp. It is converted to pixels before it is applied.
        int indent = (item.level - 1) * 10;
        if (indent > 0) {
          LogUtil.d("TreeListView", item.file.getName());
        }
        holder.indentView.getLayoutParams().width = (int) ScreenUtil.convertDpToPixel(
            (Context) activityRef.get(), indent);
        // Passing the params back requests a new layout, which assigning the width field alone
        // does not do.
        holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
      }

      return layout;
    }

  }

  /**
   * A single worker that runs LoadRequests one at a time. requests is guarded by this thread's own
   * monitor and shared with callers on other threads. nodes is read and changed only in
   * loadDirectory on this thread. It runs at one step below normal priority.
   */
  class ListingThread extends Thread {

    LinkedList requests;
    ArrayList nodes;

    AtomicBoolean running;

    public ListingThread() {
      requests = new LinkedList();
      nodes = new ArrayList();
      running = new AtomicBoolean(false);
      setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * A request is dropped when the whole loader was stopped or the request itself was flagged.
     */
    private boolean isCancelled(final LoadRequest request) {
      return !running.get() || request.cancelled;
    }

    /**
     * Clears pending work and notifies, so a worker blocked in wait wakes, sees running false and
     * leaves run. With blocking set it waits up to three seconds for the thread to end. A request
     * already inside loadDirectory stops at its next isCancelled check.
     */
    public void cancel(boolean blocking) {
      synchronized (this) {
        running.set(false);
        requests.clear();
        notify();
      }
      if (blocking) {
        try {
          join(3000);
        }
        catch (InterruptedException ex) {
          LogUtil.e(ex);
        }
      }
    }

    /**
     * With replaceQueue, every pending request is flagged cancelled and dropped before the new one
     * is added, so the new one runs next. Otherwise requests run in arrival order.
     */
    public void enqueue(final LoadRequest request) {
      synchronized (this) {
        if (request.replaceQueue) {
          int size = requests.size();
          for (int i = 0; i < size; i++) {
            LoadRequest r = (LoadRequest) requests.get(i);
            r.cancelled = true;
          }
          requests.clear();
        }
        requests.add(request);
        notify();
      }
    }

    /**
     * running must be true before start, or run sees false on its first check and exits at once.
     */
    public void startLoading() {
      running.set(true);
      start();
    }

    /**
     * Takes one of three branches. replaceQueue relists the requested folder's entries as a fresh
     * level-1 list. expandParents without replaceQueue opens each folder along the path. No
     * expandParents collapses the folder. Paths are compared in canonical form throughout.
     */
    public void loadDirectory(final LoadRequest request) {
      if (isCancelled(request)) {
        return;
      }
      File loadRequest = new File(request.path);
      // A missing path or a plain file ends the request without posting anything.
      if (!loadRequest.exists() || !loadRequest.isDirectory()) {
        return;
      }
      String path = PathUtil.getCanonicalPath(loadRequest);
      File dir = new File(path);
      // Stays -1 when no row matches, which clears the highlight.
      int selectedPosition = -1;

      if (request.expandParents) {
        try {
          if (!request.replaceQueue) {
            // Expand every folder from below the root down to the requested one
            LinkedList pathStack = new LinkedList();
            // Starts at the parent because the target itself is added last, after the loop.
            File f = dir.getParentFile();
            String curPath = null;
            // Example: with root /r and target /r/a/b the stack becomes [/r/a, /r/a/b]. /r stops
            // the climb and is not pushed, since its children are already the level-1 rows.
            while (f != null && f.exists()) {
              curPath = PathUtil.getCanonicalPath(f);
              if (rootPath.equals(curPath)) {
                break;
              }
              pathStack.addFirst(PathUtil.getCanonicalPath(f));
              f = f.getParentFile();
            }
            pathStack.addLast(path);
            int pos = 0;
            while (!pathStack.isEmpty()) {
              curPath = (String) pathStack.removeFirst();
              TreeNode node = null;

              boolean found = false;
              // The search resumes at the previous match because each folder on the path sits
              // below its parent in the flat list.
              for (int j = pos; j < nodes.size(); j++) {
                node = (TreeNode) nodes.get(j);
                if (curPath.equals(PathUtil.getCanonicalPath(node.file))) {
                  pos = j;
                  found = true;
                  break;
                }
              }
              if (isCancelled(request)) {
                return;
              }

              // An already expanded node is skipped so that its children are not inserted twice.
              if (found && node != null && !node.expanded) {
                File[] files;
                if (dirsOnly) {
                  files = node.file.listFiles(new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                      if (pathname.isDirectory()) {
                        return true;
                      }
                      return false;
                    }
                  });
                }
                else {
                  files = node.file.listFiles((FileFilter) null);
                }
                if (files != null && files.length > 0) {
                  sortOrder.sort(files);
                  // Children go right after the parent in sorted order, one level deeper, and push
                  // the later rows down.
                  int insertPos = pos + 1;
                  for (int i = 0; i < files.length; i++, insertPos++) {
                    nodes.add(insertPos, new TreeNode(node.level + 1, files[i]));
                  }
                }
                node.expanded = true;
              }

              // The last path entry's position becomes the selection. If that entry was not found,
              // pos still points at the last folder that was found.
              if (pathStack.isEmpty()) {
                selectedPosition = pos;
              }
            }
          }
          else {
            File[] files;
            if (dirsOnly) {
              files = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                  if (pathname.isDirectory()) {
                    return true;
                  }
                  return false;
                }
              });
            }
            else {
              files = dir.listFiles((FileFilter) null);
            }
            if (isCancelled(request)) {
              return;
            }
            sortOrder.sort(files);

            if (isCancelled(request)) {
              return;
            }
            // The list is rebuilt from scratch, so any previously expanded branches are dropped.
            ArrayList newNodes;
            nodes.clear();
            newNodes = new ArrayList();
            if (files != null && files.length > 0) {
              for (int i = 0; i < files.length; i++) {
                newNodes.add(new TreeNode(1, files[i]));
              }
            }
            nodes.addAll(newNodes);
          }
          if (isCancelled(request)) {
            return;
          }
        }
        catch (Exception ex) {
          LogUtil.e(ex);
        }
      }
      else {
        // Collapse: mark the folder collapsed and drop everything below it
        String childPrefix = path.endsWith(File.separator) ? path : path + File.separator;
        boolean found = false;
        for (int i = 0; i < nodes.size(); i++) {
          TreeNode node = (TreeNode) nodes.get(i);
          if (!found) {
            if (PathUtil.getCanonicalPath(node.file).equals(path)) {
              node.expanded = false;
              selectedPosition = i;
              found = true;
            }
          }
          else {
            String curPath = PathUtil.getCanonicalPath(node.file);
            // For path /a/b the prefix is /a/b/, so /a/b/c is removed but a sibling /a/bc is kept.
            // i steps back so the element that moved into the freed slot is checked too.
            if (curPath.startsWith(childPrefix)) {
              nodes.remove(i);
              i--;
            }
          }
        }
      }

      if (!isCancelled(request)) {
        // nodes belongs to the worker, so a snapshot of it is posted to the UI thread.
        // request.focusItem is passed as keepPosition.
        postUpdateList(new ArrayList(nodes), selectedPosition, request.focusItem);
      }
    }

    /**
     * Waits on the monitor only while the queue is empty. Waking with running false or an empty
     * queue ends the loop and the thread. The request is taken under the lock, but loading and the
     * progress toggles run outside it, so enqueue and cancel are not blocked meanwhile.
     */
    @Override
    public void run() {
      try {
        for (;;) {
          LoadRequest request = null;
          synchronized (this) {
            if (!running.get()) {
              break;
            }
            try {
              if (requests.isEmpty()) {
                wait();
              }
            }
            catch (InterruptedException e) {
            }
            if (!running.get()) {
              break;
            }
            if (requests.isEmpty()) {
              break;
            }
            request = (LoadRequest) requests.removeFirst();
          }
          showLoading(true);
          loadDirectory(request);
          showLoading(false);
        }
      }
      catch (Exception ex) {
        LogUtil.e(ex);
      }
    }
  }

  /**
   * expandParents chooses expand over collapse. replaceQueue both flushes the queue and selects
   * the relist branch. cancelled is set only by enqueue. focusItem becomes the adapter's
   * keepPosition.
   */
  class LoadRequest {
    String path;
    boolean expandParents;
    boolean replaceQueue;
    boolean cancelled;
    boolean focusItem;

    public LoadRequest(String path, boolean expandParents, boolean replaceQueue,
        boolean focusItem) {
      this.path = path;
      this.expandParents = expandParents;
      this.replaceQueue = replaceQueue;
      this.focusItem = focusItem;
      this.cancelled = false;
    }
  }

  /**
   * Held weakly so this view does not keep a finished activity alive; the UI posts check get()
   * before using it.
   */
  private WeakReference activityRef;

  private int mode;

  private ListView treeList;

  private ViewGroup titlebarLayout;

  private HorizontalScrollView titleScroll;

  /**
   * X position of the last ACTION_DOWN on the title scroller, compared on ACTION_UP to tell a tap
   * from a drag.
   */
  private float titleDownX;

  private TextView currentDirTv;

  private TextView dirSizeTv;

  private ProgressBar loadingProgress;

  private TreeAdapter adapter;

  private ListingThread loader;

  private boolean dirsOnly;

  private FileSortOrder sortOrder;

  private String rootPath;

  /**
   * Listing is fixed to directories only. The first request relists rootPath with keepPosition
   * true, so it causes no delayed scroll.
   */
  public FolderTreeView(FolderCompareWrapperAct act, ViewGroup parent, int mode,
      String rootPath) {
    this.activityRef = new WeakReference(act);
    this.mode = mode;
    this.dirsOnly = true;
    this.sortOrder = FileSortOrder.create(32, true, true, true);
    findViews(parent);
    this.rootPath = rootPath;
    loadDir(this.rootPath, true, true, true);
    updateCurrentDir(this.rootPath);
  }

  private void findViews(ViewGroup parent) {
    treeList = (ListView) parent.findViewById(R.id.treeList);
    titlebarLayout = (ViewGroup) parent.findViewById(R.id.titlebarLayout);
    titleScroll = (HorizontalScrollView) parent.findViewById(R.id.titleScroll);
    currentDirTv = (TextView) parent.findViewById(R.id.currentDirTv);
    dirSizeTv = (TextView) parent.findViewById(R.id.dirSizeTv);
    loadingProgress = (ProgressBar) parent.findViewById(R.id.loadingProgress);

    // A click passes !expanded as shiftKey. An unexpanded folder is opened in the pane's
    // openDirectory, and an expanded one queues a collapse.
    treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        TreeNode item = (TreeNode) adapter.getItem(position);
        if (item != null) {
          selectItem(item, !item.expanded);
        }
      }
    });

    adapter = new TreeAdapter();
    treeList.setAdapter(adapter);

    titlebarLayout.setOnClickListener(this);
    titleScroll.setOnClickListener(this);
    // The click is raised by hand on ACTION_UP when the finger has not moved past the touch slop.
    // Returning false leaves the touch to the scroll view, so dragging still scrolls.
    titleScroll.setOnTouchListener((v, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        titleDownX = event.getX();
      }
      else if (event.getAction() == MotionEvent.ACTION_UP
          && Math.abs(event.getX() - titleDownX) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
        titleScroll.performClick();
      }
      return false;
    });
  }

  /**
   * The tag holds the last path shown, so repeat calls for the same path skip the storage queries.
   * Used space is total minus free, clamped at 0. A -1 from either query means unknown, and a
   * total of 0 or below hides the size text. Example: total 100 and free 30 give used 70, shown as
   * used/total.
   */
  private void updateCurrentDir(String path) {
    String tag = (String) currentDirTv.getTag();
    if (!path.equals(tag)) {
      File parentDir = new File(path);
      long totalSpace = StorageStats.getTotalSize(parentDir);
      long freeSpace = StorageStats.getFreeSize(parentDir);
      long usedSpace = -1;
      if (totalSpace != -1L && freeSpace != -1L) {
        usedSpace = totalSpace - freeSpace;
      }

      String sizeText = "";
      if (-1 != totalSpace && totalSpace > 0) {
        if (usedSpace < 0) {
          usedSpace = 0;
        }
        sizeText = "(" + Formatter.formatFileSize((Context) activityRef.get(), usedSpace) + "/"
            + Formatter.formatFileSize((Context) activityRef.get(), totalSpace) + ")";
      }

      currentDirTv.setText(path);
      if (sizeText.length() > 0) {
        dirSizeTv.setText(" " + sizeText);
      }
      else {
        dirSizeTv.setText("");
      }
      currentDirTv.setTag(path);
    }
  }

  /**
   * The activity is checked before posting and again inside the runnable, because it may start
   * finishing between the two. items is handed to the adapter as it is, so the worker passes a
   * snapshot.
   */
  public void postUpdateList(final ArrayList items, final int index,
      final boolean keepPosition) {
    if (activityRef.get() == null || ((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
      return;
    }
    ((FolderCompareWrapperAct) activityRef.get()).runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (activityRef.get() == null || ((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
          return;
        }
        try {
          adapter.setItems(items, index, keepPosition);
        }
        catch (Exception ex) {
          LogUtil.e(ex);
        }
      }
    });
  }

  /**
   * Being synchronized lets only one caller at a time create and start the loader, so the lazy
   * creation happens once.
   */
  public synchronized void loadDir(String path, boolean expandParents,
      boolean replaceQueue, boolean focusItem) {
    if (loader == null) {
      loader = new ListingThread();
      loader.startLoading();
    }
    loader.enqueue(new LoadRequest(path, expandParents, replaceQueue, focusItem));
  }

  /**
   * shiftKey true only opens the folder in the pane. shiftKey false queues a collapse with the
   * position kept, and also opens the folder in the pane unless it is already the selected row.
   */
  public synchronized void selectItem(TreeNode node, boolean shiftKey) {
    // Mode 1 drives the first pane, any other mode the second one
    if (mode == 1) {
      if (shiftKey) {
        if (activityRef.get() != null) {
          ((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().leftPanel.openDirectory(
              node.file, null, true);
        }
      }
      else {
        if (loader != null) {
          loader.enqueue(new LoadRequest(PathUtil.getCanonicalPath(node.file), shiftKey, false, true));
        }
        if (!node.selected && activityRef.get() != null) {
          ((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().leftPanel.openDirectory(
              node.file, null, true);
        }
      }
    }
    else if (shiftKey) {
      if (activityRef.get() != null) {
        ((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().rightPanel.openDirectory(
            node.file, null, true);
      }
    }
    else {
      if (loader != null) {
        loader.enqueue(new LoadRequest(PathUtil.getCanonicalPath(node.file), shiftKey, false, true));
      }
      if (!node.selected && activityRef.get() != null) {
        ((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().rightPanel.openDirectory(
            node.file, null, true);
      }
    }
  }

  /**
   * The volume menu is not shown while the current comparison's comparing flag is set.
   */
  @Override
  public void onClick(View v) {
    if (titlebarLayout == v || titleScroll == v) {
      if (mode == 1) {
        if (activityRef.get() != null
            && !((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().comparing.get()) {
          ((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().leftPanel.showVolumeMenu();
        }
      }
      else {
        if (activityRef.get() != null
            && !((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().comparing.get()) {
          ((FolderCompareWrapperAct) activityRef.get()).getCurrentCompare().rightPanel.showVolumeMenu();
        }
      }
    }
  }

  /**
   * Returns at once while the worker winds down.
   */
  public void cancelLoad() {
    if (loader != null) {
      loader.cancel(false);
    }
  }

  /**
   * Called on the worker around each request; the visibility change is posted to the UI thread.
   */
  public void showLoading(final boolean visible) {
    if (activityRef.get() == null || ((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
      return;
    }
    ((FolderCompareWrapperAct) activityRef.get()).runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (activityRef.get() == null || ((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
          return;
        }
        try {
          loadingProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        catch (Exception ex) {
          LogUtil.e(ex);
        }
      }
    });
  }

  /**
   * Lets other threads change the title path; updateCurrentDir then skips the work if the path has
   * not changed.
   */
  public void postCurrentDir(final String path) {
    if (activityRef.get() == null || ((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
      return;
    }
    ((FolderCompareWrapperAct) activityRef.get()).runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (activityRef.get() == null || ((FolderCompareWrapperAct) activityRef.get()).isFinishing()) {
          return;
        }
        try {
          updateCurrentDir(path);
        }
        catch (Exception ex) {
          LogUtil.e(ex);
        }
      }
    });
  }
}
