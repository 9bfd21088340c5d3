/*
 * Shows the Dropbox folder hierarchy as an indented, expandable list and keeps it in step with the
 * folder the activity browses. The constructor posts a RefreshRunnable whose UI-thread step calls
 * navigateTo, which turns paths into LoadRequests through requestLoad. A single LoadThread,
 * created on the first request, takes requests from its queue, lists folders through
 * DropboxHelper, edits its own flat node list and hands a copy to updateTree. updateTree then
 * swaps that copy into TreeAdapter on the UI thread. Activity and client are held weakly, and
 * background steps stop quietly once either is gone or the activity is finishing.
 */
package app.dropbox.browser;

import settings.AppSettings;
import callback.FileSortOrder;
import loader.LoadRequest;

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

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dropbox.DropboxFileActGroup;
import org.test.flashtest.util.LogUtil;

public class DropboxTreeController implements View.OnClickListener {

	/**
	 * Background worker that applies LoadRequests one at a time in arrival order. It owns a flat
	 * list of nodes in which each folder's children follow it directly, one depth deeper.
	 */
	class LoadThread extends Thread {
		/**
		 * Guarded by this thread's monitor: enqueue adds and run removes under the same lock.
		 */
		LinkedList<LoadRequest> pending;
		/**
		 * Changed only on the loader thread; the UI receives copies, so the adapter never shares
		 * this list.
		 */
		ArrayList<TreeNode> items;
		AtomicBoolean running;

		public LoadThread() {
			pending = new LinkedList<LoadRequest>();
			items = new ArrayList<TreeNode>();
			running = new AtomicBoolean(false);
			// One step below normal priority, so folder listing competes less with the UI thread.
			this.setPriority(NORM_PRIORITY - 1);
		}

		/**
		 * A request counts as cancelled once the thread is stopped or a later reset request has
		 * flagged it. loadFolder checks this after each network call, so stale results do not
		 * reach the list.
		 */
		private boolean isCancelled(LoadRequest request) {
			if (running.get() == false || request.cancelled) {
				return true;
			} else {
				return false;
			}
		}

		public void enqueue(LoadRequest request) {
			synchronized (this) {
				// A reset request supersedes everything still queued. Earlier requests are flagged
				// cancelled, which also halts one already in progress at its next check, and they
				// are dropped from the queue.
				if (request.reset) {
					for (int i = 0; i < pending.size(); i++) {
						LoadRequest prev = pending.get(i);
						prev.cancelled = true;
					}
					pending.clear();
				}
				pending.add(request);
				// Wakes run() if it is waiting on an empty queue.
				this.notify();
			}
		}

		public void startLoading() {
			// running must be true before start(), or run() would see false and return at once.
			running.set(true);
			this.start();
		}

		/**
		 * Clears running and wakes the thread, so run() returns and a request under way stops at
		 * its next check.
		 */
		public void cancel() {
			synchronized (this) {
				running.set(false);
				pending.clear();
				this.notify();
			}
		}

		/**
		 * Applies one request to items, works out which row to highlight (-1 for none) and posts
		 * the result. It handles three cases: expand down to a path, rebuild the top level, or
		 * collapse a folder.
		 */
		public void loadFolder(LoadRequest request) {
			System.out.println(request.path);
			if (isCancelled(request)) {
				return;
			}

			// The client is held weakly; once it is gone nothing is loaded and the tree stays as
			// it is.
			if (clientRef.get() == null) {
				return;
			}

			File startDir = new File(request.path);
			busy = true;
			String folderPath = startDir.getPath();
			int selected = -1;

			// Collects the target's ancestors below currentPath, outermost first, and ends with
			// the target itself. For example, currentPath "/" and request "/a/b" give the stack
			// ["/a", "/a/b"].
			if (request.expand && !request.reset) {
				try {
					LinkedList<String> stack = new LinkedList<String>();
					File current = startDir.getParentFile();
					while (current != null) {
						String path = current.getPath();
						if (currentPath.equals(path)) {
							break;
						} else {
							stack.addFirst(current.getPath());
						}
						current = current.getParentFile();
					}
					stack.addLast(folderPath);

					TreeNode node;
					int insertIndex = 0;
					String seg;
					TreeNode ac_node;
					while (!stack.isEmpty()) {
						node = null;
						seg = stack.removeFirst();
						// Each segment is searched only from the previous match onward, since a
						// child row always lies after its parent.
						for (int i = insertIndex; i < items.size(); i++) {
							ac_node = items.get(i);
							if (seg.equals(ac_node.file.getPath())) {
								node = ac_node;
								insertIndex = i;
								break;
							}
						}
						if (isCancelled(request)) {
							return;
						}
						// An ancestor missing from the list does not stop the walk. If the missing
						// path was the target, the last matched ancestor's row is highlighted.
						if (node == null) {
							if (stack.isEmpty()) {
								selected = insertIndex;
							}
							continue;
						}
						// Requesting an already expanded target first removes all its descendant
						// rows, so the block below lists it again from the server.
						if (node.expanded) {
							if (stack.isEmpty()) {
								int last = insertIndex + 1;
								TreeNode childnode;
								while (last < items.size()) {
									childnode = items.get(last);
									// Descendants are rows whose path starts with the node's path
									// plus "/", so a sibling such as "/ab" next to "/a" stays.
									// last-- offsets the removal so no row is skipped.
									if (childnode != node && childnode.file.getPath().startsWith(node.file.getPath() + "/")) {
										items.remove(last);
										last--;
									}
									last++;
								}
								node.expanded = false;
							}
						}
						if (node.expanded == false) {

							ArrayList<NodeFile> datas = new ArrayList<DropboxTreeController.NodeFile>();
							try {
								ListFolderResult result = DropboxHelper.listFolder(clientRef.get(),
										node.file.getPath());
								if (isCancelled(request)) {
									return;
								}
								for (Metadata metadata : result.getEntries()) {
									// Only live folders become tree nodes; files and deleted
									// entries are left out. The stored path is lower-cased, while
									// the name keeps its case for display.
									if (!(metadata instanceof DeletedMetadata) && metadata instanceof FolderMetadata) {
										datas.add(new NodeFile(metadata.getName(), metadata.getPathLower()));
									}
								}
							} catch (Exception e) {
								// A failed listing is logged and treated as an empty folder, so
								// the node is still marked expanded.
								LogUtil.e(e);
							}
							if (isCancelled(request)) {
								return;
							}
							NodeFile[] af = new NodeFile[datas.size()];
							datas.toArray(af);
							int n = datas.size();

							if (n > 0) {
								fileSorter.sort(af);
								// Children go right after their parent, in sorter order, one level
								// deeper. A parent at index 4 with depth 2 gets rows 5, 6 and so
								// on at depth 3.
								int pos = insertIndex + 1;
								int depth = node.depth + 1;
								for (int i = 0; i < n; i++) {
									items.add(pos, new TreeNode(depth, af[i]));
									pos++;
								}
							}
							node.expanded = true;
						}
						if (stack.isEmpty()) {
							selected = insertIndex;
						}
					}
					if (isCancelled(request)) {
						return;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {
				// Rebuilds the whole list from the listing of folderPath, every row at depth 1,
				// with no row highlighted.
				if (request.expand) {
					try {
						ArrayList<NodeFile> datas = new ArrayList<DropboxTreeController.NodeFile>();
						try {
							ListFolderResult result = DropboxHelper.listFolder(clientRef.get(), folderPath);
							if (isCancelled(request)) {
								return;
							}
							for (Metadata metadata : result.getEntries()) {
								if (!(metadata instanceof DeletedMetadata) && metadata instanceof FolderMetadata) {
									datas.add(new NodeFile(metadata.getName(), metadata.getPathLower()));
								}
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
						if (isCancelled(request)) {
							return;
						}
						NodeFile[] af = new NodeFile[datas.size()];
						datas.toArray(af);

						int n = af.length;

						fileSorter.sort(af);

						if (isCancelled(request)) {
							return;
						}
						items.clear();
						ArrayList<TreeNode> tmpitems = new ArrayList<TreeNode>();

						if (n > 0) {
							for (int i = 0; i < n; i++) {
								tmpitems.add(new TreeNode(1, af[i]));
							}
						}
						items.addAll(tmpitems);
					} catch (Exception e) {
						LogUtil.e(e);
					}

				} else {
					// Collapse: marks the matching row unexpanded and highlighted, then removes
					// every later row under its path. i-- keeps the index on the row that slid
					// into the removed slot.
					boolean found = false;
					TreeNode tmp;
					for (int i = 0; i < items.size(); i++) {
						tmp = items.get(i);
						if (found == false) {
							if (tmp.file.getPath().equals(folderPath)) {
								tmp.expanded = false;
								found = true;
								selected = i;
							}
						} else {
							if (tmp.file.getPath().startsWith(folderPath + "/")) {
								items.remove(i);
								i--;
								continue;
							}
						}
					}
				}
			}
			if (isCancelled(request)) {
				return;
			}

			// Passes a copy, so the UI thread never reads items while this thread changes it.
			updateTree(new ArrayList<TreeNode>(items), selected, request.moveToCurrent);
		}

		@Override
		public void run() {
			try {
				while (true) {
					LoadRequest request;
					synchronized (this) {
						if (running.get() == false) {
							return;
						}
						try {
							// Sleeps until enqueue or cancel calls notify. running is checked
							// again after waking because cancel also wakes the thread.
							if (pending.isEmpty()) {
								wait();
							}
						} catch (InterruptedException exc) {
						}
						if (running.get() == false) {
							return;
						}

						if (pending.isEmpty()) {
							return;
						}
						request = this.pending.removeFirst();
					}
					// The progress bar shows for the duration of each request. An exception
					// escaping loadFolder is logged below and ends the loop.
					setLoading(true);
					loadFolder(request);
					setLoading(false);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

	}

	/**
	 * Starts with currentPath "/" and defers the first navigation to rootPath through the task
	 * queue, so it runs on the UI thread after construction returns.
	 */
	public DropboxTreeController(DropboxFileActGroup activity, ViewGroup parent, DbxClientV2 client, String rootPath) {
		activityRef = new WeakReference<DropboxFileActGroup>(activity);
		clientRef = new WeakReference<DbxClientV2>(client);
		busy = AppSettings.getInstance().asyncLoad;
		dirFilter = new DirectoryFilter();
		fileSorter = FileSortOrder.create(32, true, true, true);

		initViews(parent);
		currentPath = "/";
		ImageViewerApp.getTaskQueue().submit(new RefreshRunnable(this, rootPath));
	}

	private TreeAdapter adapter;
	private DirectoryFilter dirFilter;

	/**
	 * Weak, so the controller does not keep a finished activity alive; package-visible for
	 * RefreshRunnable.
	 */
	WeakReference<DropboxFileActGroup> activityRef;
	private WeakReference<DbxClientV2> clientRef;
	private TextView dirSizeView;

	private ListView treeList;
	private ViewGroup titleBar;
	private TextView currentDirView;
	private ImageView downArrowView;
	private boolean busy;
	private ProgressBar loadingBar;

	/**
	 * Root of the tree: loadFolder stops collecting ancestors when it reaches this path.
	 */
	private String currentPath;
	private FileSortOrder fileSorter;
	/**
	 * Created on the first requestLoad and reused afterwards; access is synchronized on the
	 * controller.
	 */
	private LoadThread loader;

	private void initViews(ViewGroup parent) {
		treeList = (ListView) parent.findViewById(R.id.treeList);
		titleBar = (ViewGroup) parent.findViewById(R.id.titlebarLayout);
		currentDirView = (TextView) parent.findViewById(R.id.currentDirTv);
		dirSizeView = (TextView) parent.findViewById(R.id.dirSizeTv);
		loadingBar = (ProgressBar) parent.findViewById(R.id.loadingProgress);
		downArrowView = (ImageView) parent.findViewById(R.id.downArrowIv);

		treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a collapsed folder passes expand as true, and tapping an expanded one
				// passes false.
				TreeNode node = (TreeNode) adapter.getItem(position);
				if (node == null) {
					return;
				}
				selectNode(node, !node.expanded);
			}

		});
		adapter = new TreeAdapter();
		treeList.setAdapter(adapter);

		titleBar.setOnClickListener(this);
	}

	/**
	 * Fetches usage off the UI thread and shows it beside the title as "(used/allocated)", with
	 * sizes formatted by Formatter.formatFileSize. Any exception is logged and leaves the label as
	 * it was.
	 */
	private void loadSpaceUsage() {
		ImageViewerApp.getTaskQueue().submit(new Runnable() {
			@Override
			public void run() {
				try {

					if (activityRef.get() == null || activityRef.get().isFinishing()) {
						return;
					}

					if (clientRef.get() == null) {
						return;
					}

					DbxClientV2 client = clientRef.get();
					final SpaceUsage spaceUsage = client.users().getSpaceUsage();
					if (spaceUsage != null) {
						final String usageText = "("
								+ Formatter.formatFileSize(activityRef.get(), spaceUsage.getUsed()) + "/"
								+ Formatter.formatFileSize(activityRef.get(),
										spaceUsage.getAllocation().getIndividualValue().getAllocated())
								+ ")";
						activityRef.get().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity may have finished while the request was in flight,
								// so it is checked again on the UI thread.
								if (activityRef.get() == null || activityRef.get().isFinishing()) {
									return;
								}
								try {
									dirSizeView.setText("  " + usageText);
								} catch (Exception e) {
									LogUtil.e(e);
								}
							}
						});
					}

				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	/**
	 * Expanding only opens the folder in the browser and queues no load here. Collapsing queues a
	 * collapse request and opens the folder only if its row is not already highlighted.
	 */
	private synchronized void selectNode(TreeNode node, boolean expand) {
		if (expand) {
			if (activityRef.get() != null) {
				activityRef.get().openFileInBrowser(node.file, true);
			}
		} else {
			if (loader != null) {
				loader.enqueue(new LoadRequest(node.file.getPath(), expand, false, true));
			}
			if (node.selected == false) {
				if (activityRef.get() != null) {
					activityRef.get().openFileInBrowser(node.file, true);
				}
			}
		}
	}

	/**
	 * With changeDir set and a new path, the title and currentPath change before the request is
	 * queued.
	 */
	private synchronized void requestLoad(String path, boolean expand, boolean changeDir, boolean noScroll) {
		if (changeDir) {
			if (!path.equals(currentPath)) {
				setCurrentDir(path);
				currentPath = path;
			}
		}
		// The thread is started here, so no loading happens before the first request.
		if (loader == null) {
			loader = new LoadThread();
			loader.startLoading();
		}
		loader.enqueue(new LoadRequest(path, expand, changeDir, noScroll));
	}

	/**
	 * Ends the loader thread; the activity calls it when it is destroyed.
	 */
	public synchronized void cancelLoad() {
		if (loader != null) {
			loader.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the title bar opens the tree's root folder in the browser.
		if (titleBar == v) {
			if (activityRef.get() != null && activityRef.get() != null) {
				activityRef.get().openFileInBrowser(new File(currentPath), true);
			}
		}
	}

	/**
	 * Converts dp to pixels rounded to the nearest whole pixel by adding 0.5 before truncating.
	 * For example, 10 dp at density 1.5 gives 15.5, stored as 15; the final integer expression
	 * returns that same value.
	 */
	public static float dpToPx(Context ctx, float dp) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		int fpx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics) + 0.5);
		return fpx * 10 / 10;
	}

	/**
	 * Called from the loader thread. The activity is checked both before posting and when the task
	 * runs, since it may finish in between.
	 */
	public void updateTree(final ArrayList items, final int selectedIndex, final boolean noScroll) {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				try {
					adapter.updateItems(items, selectedIndex, noScroll);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});

	}

	/**
	 * Resets the tree root to "/" and queues path; passing "/" also refreshes the space usage and
	 * marks the request as a directory change. A non-root currentPath first queues a reload of
	 * "/", and an empty list with isDir false queues one too. For example, the first call with
	 * rootPath "/" queues "/" twice: once for the empty list and once at the end.
	 */
	public synchronized void navigateTo(String path, boolean isDir) {
		boolean changeDir = false;
		if ("/".equals(path)) {
			loadSpaceUsage();
			changeDir = true;
		}
		if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty("/")) {
			if (currentPath.length() > 1) {
				setCurrentDir("/");
				requestLoad("/", true, true, isDir);
			}
		}
		currentPath = "/";
		setCurrentDir("/");
		if (isDir == false) {
			if ((adapter != null) && (adapter.getCount() == 0)) {
				if (!TextUtils.isEmpty(currentPath)) {
					requestLoad(this.currentPath, true, true, isDir);
				}
			}
		}
		requestLoad(path, true, changeDir, isDir);
	}

	/**
	 * Shows or hides the progress bar from any thread by posting to the UI thread.
	 */
	public void setLoading(final boolean loading) {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				try {
					loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});

	}

	/**
	 * Uses the same posting pattern as setLoading, for the directory label.
	 */
	public void setCurrentDir(final String dir) {
		if (activityRef.get() == null || activityRef.get().isFinishing()) {
			return;
		}
		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				try {
					currentDirView.setText(dir);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});

	}

	/**
	 * Accepts directories whose name does not begin with a dot; an empty name is accepted.
	 */
	class DirectoryFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				final String fname = file.getName();
				// no hidden file
				if (fname == null || fname.length() < 1 || fname.charAt(0) != '.') {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * A File whose path is Dropbox's lower-cased path, paired with the name as Dropbox reports it,
	 * for display.
	 */
	class NodeFile extends File {
		String name;

		public NodeFile(String name, String path) {
			super(path);
			this.name = name;
		}

		public String getDisplayName() {
			return name;
		}
	}

	/**
	 * One row of the tree. Depth 1 is the top level, expanded means its children follow it in the
	 * list, and selected is set only by TreeAdapter.updateItems.
	 */
	class TreeNode {
		int depth;
		final NodeFile file;
		boolean expanded;
		boolean selected;

		public TreeNode(int depth, NodeFile file) {
			super();
			this.depth = depth;
			this.file = file;
		}
	}

	class ViewHolder {
		private TextView nameView;
		private ImageView iconView;
		private View indentView;
	}

	class TreeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		protected ArrayList<TreeNode> items;
		private ColorStateList textColors;
		private int selectedColor;

		/**
		 * Needs a live activity at construction to get the inflater; it is created in initViews,
		 * called from the controller's constructor.
		 */
		public TreeAdapter() {
			items = new ArrayList<TreeNode>(150);
			inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			selectedColor = Color.parseColor("#4f7500");
		}

		/**
		 * Highlights only the row at selectedIndex, so -1 highlights none. It scrolls only for an
		 * index above 0 with noScroll false, one second later and 100 px below the list top.
		 */
		public void updateItems(ArrayList newItems, final int selectedIndex, final boolean noScroll) {
			this.items.clear();
			this.items.addAll(newItems);
			for (int i = 0; i < items.size(); i++) {
				if (selectedIndex == i) {
					items.get(i).selected = true;
				} else {
					items.get(i).selected = false;
				}
			}
			notifyDataSetChanged();
			if (!noScroll && selectedIndex > 0) {

				treeList.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (activityRef.get() == null || activityRef.get().isFinishing()) {
							return;
						}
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			ViewHolder holder;
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.nameTv);
				holder.iconView = (ImageView) view.findViewById(R.id.iconIv);
				holder.indentView = view.findViewById(R.id.indentView);
				view.setTag(holder);
				// The first inflated row's colors are kept so an unhighlighted row can be restored
				// after its view is reused.
				if (textColors == null) {
					textColors = holder.nameView.getTextColors();
				}
			} else {
				view = (ViewGroup) convertView;
				holder = (ViewHolder) convertView.getTag();
			}
			TreeNode item = (TreeNode) this.getItem(position);
			if (item != null) {
				holder.nameView.setText(item.file.getDisplayName());

				if (item.selected) {
					holder.nameView.setTextColor(selectedColor);
				} else {
					holder.nameView.setTextColor(textColors);
				}

				// Indents 10 dp per level below the top: depth 1 gets 0 and depth 3 gets 20 dp.
				int depth = (item.depth - 1);
				int width = depth * 10;
				if (width > 0) {
					System.out.println(item.file.getDisplayName());
				}
				width = (int) dpToPx(activityRef.get(), width);
				ViewGroup.LayoutParams params = holder.indentView.getLayoutParams();
				params.width = width;
				holder.indentView.setLayoutParams(params);
			}
			return view;
		}
	}
}
