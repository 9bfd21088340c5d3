/*
 * Shows a directory tree in a ListView and lets the user expand and collapse rows and switch
 * between storage roots. Navigation calls such as navigateTo and row taps become LoadRequest
 * objects. These are queued on one background LoadThread, which owns the flat nodeList of TreeNode
 * rows, inserts or removes rows in it, and hands a copy to showNodes. showNodes, setLoading and
 * refreshPathInfo post their view updates to the activity's UI thread, and each re-checks that the
 * weakly held activity still exists and is not finishing. navigateTo does nothing until
 * loadRootPaths has filled rootPaths, and cancelLoad ends the loader thread.
 */
package filebrowser.tree;

import settings.AppSettings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import callback.FileSortOrder;

import app.util.PathUtil;

import dialog.ResultCallback2;

import menu.StorageMenuDialog;

import app.dialog.DialogHelper2;

import app.sysinfo.StorageStats;

import favorite.FavoriteDao;
import favorite.FavoriteItem;

import loader.LoadRequest;

import shell.RootShellManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.favorite.FavoriteActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;

public class FileTreeController implements View.OnClickListener {
	/**
	 * Held weakly so the controller does not keep the activity reachable; callbacks posted to the
	 * UI thread re-check get() before using it.
	 */
	WeakReference<RootFileActGroup> activityRef;
	private ListView listView;
	private NodeAdapter nodeAdapter;
	private VisibleDirFilter fileFilter;
	private ViewGroup titleBarLayout;
	private TextView currentDirText;
	private TextView dirSizeText;
	private boolean forceReload;
	/**
	 * Canonical storage directory paths plus "/", filled once by loadRootPaths; navigateTo matches
	 * its target against these to choose a root.
	 */
	private ArrayList rootPaths = new ArrayList();
	/**
	 * Root the tree is showing, starting at "/"; processRequest stops its ancestor walk at this
	 * path.
	 */
	private String currentPath;
	/**
	 * Created and started lazily by the first requestLoad.
	 */
	private LoadThread loadThread;
	private FileSortOrder fileSorter;

	private ProgressBar progressBar;
	private ImageView arrowImage;

	public FileTreeController(RootFileActGroup activity, ViewGroup rootView, String path) {
		this.activityRef = new WeakReference<RootFileActGroup>(activity);
		forceReload = AppSettings.getInstance().forceReloadTree;
		fileFilter = new VisibleDirFilter();
		fileSorter = FileSortOrder.create(32, true, true, true);
		bindViews(rootView);
		// Stays "/" until InitRunnable has loaded the root paths and RefreshRunnable calls
		// navigateTo with the requested path.
		currentPath = "/";
		ImageViewerApp.getTaskQueue().execute(new InitRunnable(this, path));
	}

	class NodeViewHolder {
		private TextView nameView;
		private ImageView iconView;
		private View indentView;
	}

	/**
	 * One row of the flattened tree: depth 1 for entries of the root, one more per level below.
	 * expanded marks a node whose children have been inserted right after it in the list.
	 */
	class TreeNode {
		int depth;
		File file;
		boolean expanded;
		boolean selected;

		public TreeNode(int depth, File file) {
			super();
			this.depth = depth;
			this.file = file;
		}
	}

	class NodeAdapter extends BaseAdapter {
		protected ArrayList items = new ArrayList(150);
		private ColorStateList textColors;
		private LayoutInflater inflater;
		private int selectedColor;

		public NodeAdapter() {
			inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			selectedColor = Color.parseColor("#4f7500");
		}

		/**
		 * selected is an index into items, or -1 for none, and every other row has its flag
		 * cleared. Unless moveToCurrent is set, a positive index is scrolled to 100 pixels below
		 * the top of the list after one second; index 0 is not scrolled.
		 */
		public void setItems(ArrayList items, final int selected, final boolean moveToCurrent) {
			this.items.clear();
			this.items.addAll(items);
			for (int i = 0; i < this.items.size(); i++) {
				if (selected == i) {
					((TreeNode) this.items.get(i)).selected = true;
				} else {
					((TreeNode) this.items.get(i)).selected = false;
				}
			}
			notifyDataSetChanged();
			if (!moveToCurrent && selected > 0) {
				listView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The delayed scroll can run after the activity has gone away, so it
						// checks again.
						if (activityRef.get() != null && !activityRef.get().isFinishing()) {
							listView.setSelectionFromTop(selected, 100);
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
			ViewGroup groupView;
			NodeViewHolder holder;
			if (convertView == null) {
				groupView = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
				holder = new NodeViewHolder();
				holder.nameView = (TextView) groupView.findViewById(R.id.nameTv);
				holder.iconView = (ImageView) groupView.findViewById(R.id.iconIv);
				holder.indentView = (View) groupView.findViewById(R.id.indentView);
				groupView.setTag(holder);
				// The layout's default text colors are taken from the first inflated row, so a
				// recycled row that was selected can be put back to them.
				if (textColors == null) {
					textColors = holder.nameView.getTextColors();
				}
			} else {
				groupView = (ViewGroup) convertView;
				holder = (NodeViewHolder) convertView.getTag();
			}
			TreeNode item = (TreeNode) getItem(position);
			if (item != null) {
				holder.nameView.setText(item.file.getName());
				if (item.selected) {
					holder.nameView.setTextColor(selectedColor);
				} else {
					holder.nameView.setTextColor(textColors);
				}
				// Indent is 10 dp per level beyond the first: depth 1 gives 0 dp and depth 3 gives
				// 20 dp. The width is set on every bind because a recycled row still carries the
				// previous row's indent.
				int margin = (item.depth - 1) * 10;
				if (margin > 0) {
					LogUtil.d(item.file.getName());
				}
				holder.indentView.getLayoutParams().width = (int) ScreenUtil.convertDpToPixel(activityRef.get(), margin);
				holder.indentView.setLayoutParams(holder.indentView.getLayoutParams());
			}
			return groupView;
		}

	}

	/**
	 * Worker that handles one request at a time from pendingQueue. In the shown code nodeList is
	 * touched only by processRequest on this thread, and showNodes receives a copy of it.
	 */
	class LoadThread extends Thread {

		LinkedList pendingQueue = new LinkedList();
		ArrayList nodeList = new ArrayList();

		/**
		 * Set by startLoading and cleared by cancel; checked between steps so that queued or
		 * running requests stop early.
		 */
		AtomicBoolean running = new AtomicBoolean(false);

		public LoadThread() {
			super();
			// Setting low priority on the thread
			setPriority(Thread.MIN_PRIORITY + 3);
		}

		/**
		 * A request is dropped when the thread is stopping or when a later reset request has
		 * marked it cancelled.
		 */
		private boolean isCancelled(LoadRequest request) {
			if (!running.get() || request.cancelled) {
				return true;
			}
			return false;
		}

		/**
		 * A reset request marks every waiting request cancelled and drops it; a request that run()
		 * has already taken off the queue is not marked. notify wakes run() if it is waiting.
		 */
		public void enqueue(LoadRequest item) {
			synchronized (this) {
				if (item.reset) {
					for (int i = 0; i < pendingQueue.size(); i++) {
						((LoadRequest)pendingQueue.get(i)).cancelled = true;
					}
					pendingQueue.clear();
				}
				pendingQueue.add(item);
				notify();
			}
		}

		/**
		 * running must be true before start(), otherwise run() returns at its first check.
		 */
		public void startLoading() {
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
				pendingQueue.clear();
				notify();
			}
		}

		/**
		 * With expand and reset, it lists the path and replaces nodeList with depth-1 nodes. With
		 * expand alone, it walks from currentPath down to the path, expanding each unexpanded
		 * ancestor in turn, and selects the last one. Without expand, it collapses the path's node
		 * by removing its descendant rows. The result goes to showNodes unless the request was
		 * cancelled.
		 */
		public void processRequest(LoadRequest request) {
			LogUtil.d(request.path);
			if (isCancelled(request)) {
				return;
			}
			File path = new File(request.path);
			// A path that exists but is not a directory is ignored; a path that does not exist
			// still goes on to the listing.
			if (path.exists() && !path.isDirectory()) {
				return;
			}
			int position = 0;
			int selectedIndex = -1;
			forceReload = true;
			String filePath = path.getPath();
			if (request.expand) {
				try {
					if (!request.reset) {
						// Builds the canonical ancestors below currentPath, outermost first, and
						// then the target. With currentPath "/sdcard" and target "/sdcard/a/b"
						// this gives ["/sdcard/a", "/sdcard/a/b"]. If currentPath is not an
						// ancestor, the walk climbs all the way to "/".
						LinkedList parentPaths = new LinkedList();
						File parent = path.getParentFile();
						while (parent != null && !currentPath.equals(PathUtil.getCanonicalPath(parent))) {
							parentPaths.addFirst(PathUtil.getCanonicalPath(parent));
							parent = parent.getParentFile();
						}
						parentPaths.addLast(filePath);
						while (!parentPaths.isEmpty()) {
							String key = (String) parentPaths.removeFirst();
							TreeNode node = null;
							// The search starts at the previous match because a child's row lies
							// after its parent's. A key with no row leaves node null and position
							// unchanged, so that level is skipped.
							for (int i = position; i < nodeList.size(); ++i) {
								node = (TreeNode) nodeList.get(i);
								String aa = PathUtil.getCanonicalPath(node.file);
								if (key.equals(aa)) {
									position = i;
									break;
								} else {
									node = null;
								}
							}
							if (isCancelled(request))
								return;
							if (node != null) {
								if (!node.expanded) {
									boolean[] succeeded = new boolean[1];
									// succeeded[0] reports whether the listing worked; on failure
									// the node stays unexpanded, so a later request lists it
									// again.
									File[] entries = RootShellManager.getInstance().listFiles(node.file, succeeded, request);
	
									if (succeeded[0]) {
										if (isCancelled(request))
											return;
	
										if (entries != null && entries.length > 0) {
											// sort
											fileSorter.sort(entries);
	
											// Children go directly after the node with depth one
											// greater, which keeps each subtree contiguous: a
											// depth-2 node at position 4 with three entries gets
											// depth-3 rows at 5, 6 and 7.
											int newPosition = position + 1;
											int newDepth = node.depth + 1;
											for (int i = 0; i < entries.length; i++) {
												nodeList.add(newPosition++, new TreeNode(newDepth, entries[i]));
											}
										}
										// An empty directory is still marked expanded, so it is
										// not listed again.
										node.expanded = true;
									}
								}
							}
							// The last chain entry is the target, so its position becomes the
							// selected row. If it was not found, this is the deepest ancestor that
							// was found, or 0.
							if (parentPaths.isEmpty()) {
								selectedIndex = position;
							}
						}
					} else {
						// A failed listing returns before nodeList is cleared, so the rows on
						// screen stay as they were.
						boolean[] succeeded = new boolean[1];
						File[] entries = RootShellManager.getInstance().listFiles(path, succeeded, request);
						if (succeeded[0]) {
							if (isCancelled(request))
								return;
						} else {
							return;
						}
						fileSorter.sort(entries);
						if (isCancelled(request))
							return;
						
						// Reset discards all previous rows and their expansion state.
						nodeList.clear();
						ArrayList items = new ArrayList();
						if (entries != null && entries.length > 0) {
							for (int i = 0; i < entries.length; i++) {
								items.add(new TreeNode(1, entries[i]));
							}
						}
						nodeList.addAll(items);
					}
					if (isCancelled(request))
						return;
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {
				// In this collapse scan, position serves as a found flag. After the node matching
				// the path is marked collapsed, each later row whose canonical path starts with
				// the path plus "/" is removed, and i steps back to revisit the shifted index. For
				// "/sdcard/a", rows under "/sdcard/a/" go, but "/sdcard/ab" stays.
				for (int i = 0; i < nodeList.size(); i++) {
					TreeNode node = (TreeNode) nodeList.get(i);
					if (position == 0) {
						String aa = PathUtil.getCanonicalPath(node.file);
						if (aa.equals(filePath)) {
							node.expanded = false;
							selectedIndex = i;
							position++;
						}
					} else {
						String aa = PathUtil.getCanonicalPath(node.file);
						if (aa.startsWith(filePath + "/")) {
							nodeList.remove(i);
							i--;
						}
					}
				}
			}
			if (isCancelled(request))
				return;
			// A copy goes to the UI thread so that later edits on this thread do not change the
			// adapter's data.
			showNodes(new ArrayList(nodeList), selectedIndex, request.moveToCurrent);
		}

		@Override
		public void run() {
			LoadRequest request;
			try {
				for (;;) {
					synchronized (this) {
						if (!running.get())
							return;
						try {
							if (pendingQueue.isEmpty())
								wait();
						} catch (InterruptedException e) {
							// fall through to the state checks below
						}

						if (!running.get())
							return;
						if (pendingQueue.isEmpty())
							return;

						request = (LoadRequest) pendingQueue.removeFirst();
					}

					setLoading(true);
					processRequest(request);
					setLoading(false);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

	}

	/**
	 * Accepts directories whose name does not begin with a dot; files and dot-named directories
	 * are rejected.
	 */
	class VisibleDirFilter implements FileFilter {

		public VisibleDirFilter() {
		}

		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				String name = file.getName();
				if (name == null || name.length() < 1 || !(name.charAt(0) == '.')) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Does nothing once rootPaths has entries. Existing storage dirs are added in canonical form
	 * and "/" is added last unless one of them already resolves to it.
	 */
	final void loadRootPaths() {
		if (rootPaths.size() > 0)
			return;

		String homePath = "/";

		StorageStats.refresh();
		for (int i = 0; i < AppSettings.storageDirs.size(); i++) {
			File dir = AppSettings.storageDirs.get(i);
			if (dir.exists())
				rootPaths.add(PathUtil.getCanonicalPath(dir));
		}
		if (!rootPaths.contains(homePath)) {
			rootPaths.add(homePath);
		}
	}

	/**
	 * A tap passes the row to selectNode with openParent set to whether the row is unexpanded.
	 */
	private void bindViews(ViewGroup rootView) {
		listView = (ListView) rootView.findViewById(R.id.treeList);
		titleBarLayout = (ViewGroup) rootView.findViewById(R.id.titlebarLayout);
		currentDirText = (TextView) rootView.findViewById(R.id.currentDirTv);
		dirSizeText = (TextView) rootView.findViewById(R.id.dirSizeTv);
		progressBar = (ProgressBar) rootView.findViewById(R.id.loadingProgress);
		arrowImage = (ImageView) rootView.findViewById(R.id.downArrowIv);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				TreeNode item = (TreeNode) nodeAdapter.getItem(position);
				if (item != null) {
					selectNode(item, !item.expanded);
				}
			}
		});
		nodeAdapter = new NodeAdapter();
		listView.setAdapter(nodeAdapter);

		titleBarLayout.setOnClickListener(this);
	}

	/**
	 * For an unexpanded node, the activity opens the directory. For an expanded node, a request
	 * with openParent false goes to the loader if it has been created, and the activity also opens
	 * the directory unless that row is already selected.
	 */
	private synchronized void selectNode(final TreeNode node, final boolean openParent) {
		final boolean isLoadSubDirectory = openParent;
		if (isLoadSubDirectory) {
			if (activityRef.get() != null) {
				activityRef.get().openFile(node.file, true);
			}
		} else {
			if (this.loadThread != null) {
				loadThread.enqueue(new LoadRequest(PathUtil.getCanonicalPath(node.file), openParent, false, true));
			}
			if (!node.selected && activityRef.get() != null) {
				activityRef.get().openFile(node.file, true);
			}
		}
	}

	/**
	 * When isLoadSubDirectory is set and dir differs from currentPath, dir becomes the root and
	 * the header is refreshed. The loader is started on first use, and then the request is queued.
	 */
	private synchronized void requestLoad(final String dir, final boolean openParent, final boolean isLoadSubDirectory, final boolean reload) {
		if (isLoadSubDirectory && !dir.equals(currentPath)) {
			refreshPathInfo(dir);
			currentPath = dir;
		}

		if (loadThread == null) {
			loadThread = new LoadThread();
			loadThread.startLoading();
		}
		loadThread.enqueue(new LoadRequest(dir, openParent, isLoadSubDirectory, reload));
	}

	/**
	 * Ends the load thread; the activity calls it when it is destroyed.
	 */
	public synchronized void cancelLoad() {
		if (loadThread != null) {
			loadThread.cancel();
		}
	}

	/**
	 * Skips the work when the header already shows this path, which is tracked in the text view's
	 * tag. Used space is total minus free; if either size is -1, use stays -1 and is shown as 0
	 * when total is positive. Total 64 GB and free 16 GB show as "(48 GB/64 GB)", and with no
	 * positive total the size text is cleared.
	 */
	private void updatePathInfo(String path) {
		String oldPath = (String) currentDirText.getTag();
		if (!path.equals(oldPath)) {
			File curDir = new File(path);
			long total = StorageStats.getTotalSize(curDir);
			long free = StorageStats.getFreeSize(curDir);

			long use = -1L;
			if (total != -1 && free != -1) {
				use = total - free;
			} else {
				use = -1;
			}
			String freePercentStr = "";
			if (-1 != total && total > 0) {
				if (use < 0) {
					use = 0;
				}
				freePercentStr = "(" + Formatter.formatFileSize(activityRef.get(), use) + "/"
						+ Formatter.formatFileSize(activityRef.get(), total) + ")";
			}
			currentDirText.setText(path);
			if (freePercentStr.length() > 0) {
				dirSizeText.setText(" " + freePercentStr);
			} else {
				dirSizeText.setText("");
			}
			currentDirText.setTag(path);
		}
	}

	@Override
	public void onClick(View v) {
		if (titleBarLayout == v) {
			if (activityRef.get() != null) {
				showRootMenu();
			}
		}
	}

	/**
	 * Callable from the loader thread; the activity may finish between posting and running, so the
	 * check is repeated.
	 */
	public void showNodes(final ArrayList nodes, final int selected, final boolean moveToCurrent) {
		if (activityRef.get() != null && !activityRef.get().isFinishing()) {
			activityRef.get().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						try {
							nodeAdapter.setItems(nodes, selected, moveToCurrent);
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			});
		}
	}

	/**
	 * Offers a bold "/", then each storage dir with its name in bold above its path, and the
	 * favorite folders as a second group. The callback receives [type, index]: type 1 is a main
	 * entry, where index 0 is "/" and index n is storage dir n-1, and type 2 indexes the
	 * favorites. Only an existing directory is opened, with openParent true for main entries.
	 */
	public void showRootMenu() {
		if (activityRef.get() == null || activityRef.get().isFinishing())
			return;

		Environment.getExternalStorageDirectory().getAbsolutePath();
		StorageStats.refresh();
		if (AppSettings.storageDirs.size() == 0)
			return;

		ArrayList labels = new ArrayList();
		SpannableStringBuilder ssb = new SpannableStringBuilder("/");
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		labels.add(ssb);

		for (File dir : AppSettings.storageDirs) {
			ssb = new SpannableStringBuilder(dir.getName() + "\n" + dir.getAbsolutePath());
			ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, dir.getName().length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			labels.add(ssb);
		}

		final String downloadFolderStr = ((Context) activityRef.get()).getString(R.string.file_download_openfolder);
		final ArrayList folderList = new ArrayList();
		final ArrayList folderPaths = new ArrayList();
		// Names and folders are kept in parallel lists so that a favorite's index maps to its
		// folder; if loading fails, the error is logged and the menu shows without favorites.
		try {
			// favorites
			FavoriteDao dao = new FavoriteDao(ImageViewerApp.favoriteDb);
			Vector<FavoriteItem> items = dao.getFavorites(0, 0);
			FavoriteActivity.sortByPreferenceOrder(items);
			for (int i = 0; i < items.size(); i++) {
				folderList.add(items.get(i).name);
				folderPaths.add(items.get(i).folder);
			}
			items.clear();
		} catch (Exception e) {
			LogUtil.e(e);
		}

		if (activityRef == null || activityRef.get() == null)
			return;
		int resId = DialogHelper2.getInfoIcon(0);
		// The icon is chosen to match the light or dark theme.
		if (ThemeUtil.isUsingLightTheme(activityRef.get())) {
			resId = DialogHelper2.getInfoIcon(2);
		}
		Drawable container = ResourcesCompat.getDrawable(activityRef.get().getResources(), resId, null);
		StorageMenuDialog d = new StorageMenuDialog();
		d.show(activityRef.get(), downloadFolderStr, labels, folderList, container, new ResultCallback2() {

			public void onResult(int[] result) {
				if (result != null && result.length == 2) {
					try {
						File file = null;
						int type = result[0];
						boolean openParent = false;
						if (type == 1) {
							// main item
							int index = result[1];
							if (index == 0) {
								file = new File("/");
							} else {
								file = AppSettings.storageDirs.get(index - 1);
							}
							openParent = true;
						} else if (type == 2) {
							// favorite item
							int idx = result[1];
							file = new File((String) folderPaths.get(idx));
						}

						if (file != null && file.exists() && file.isDirectory()) {
							if (activityRef.get() != null) {
								activityRef.get().openFile(file, openParent);
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}

			@Override
			public void run(Object value) {
				onResult((int[]) value);
			}
		});
	}

	/**
	 * Chooses the root for dir: an exact entry in rootPaths, otherwise the first entry that dir
	 * starts with. Because loadRootPaths puts "/" after the storage dirs, a path under a storage
	 * dir matches that dir before "/".
	 */
	public synchronized void navigateTo(String dir, boolean moveToCurrent) {
		if (rootPaths.size() == 0)
			return;
		String rootPath = "";
		boolean found = false;
		for (int i = 0; i < rootPaths.size(); i++) {
			String str = (String) rootPaths.get(i);
			if (str.equals(dir)) {
				rootPath = dir;
				found = true;
				break;
			}
		}
		if (!found) {
			for (int i = 0; i < rootPaths.size(); i++) {
				String str = (String) rootPaths.get(i);
				if (dir.startsWith(str)) {
					rootPath = str;
					break;
				}
			}
		}

		// Moving to a different root, for example from "/" to "/sdcard", reloads the root
		// first.
		if (!TextUtils.isEmpty(currentPath) && !TextUtils.isEmpty(rootPath) && !currentPath.equals(rootPath)) {
			refreshPathInfo(rootPath);
			requestLoad(rootPath, true, true, moveToCurrent);
		}
		currentPath = rootPath;
		refreshPathInfo(rootPath);

		// If the list is still empty, the root is queued first so that it is processed before the
		// request for dir.
		if (!moveToCurrent) {
			if (nodeAdapter != null && nodeAdapter.getCount() == 0) {
				if (!TextUtils.isEmpty(currentPath)) {
					requestLoad(currentPath, true, true, false);
				}
			}
		}

		// found is passed as isLoadSubDirectory, so requestLoad makes dir the current root only
		// when dir is itself a root.
		requestLoad(dir, true, found, moveToCurrent);
	}

	/**
	 * Callable from the loader thread; the progress bar changes on the UI thread only while the
	 * activity is alive.
	 */
	public void setLoading(final boolean loading) {
		if (activityRef.get() != null && !activityRef.get().isFinishing()) {
			activityRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						try {
							progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			});
		}
	}

	/**
	 * Callable from any thread; the header update runs on the UI thread only while the activity is
	 * alive.
	 */
	public void refreshPathInfo(final String path) {
		if (activityRef.get() != null && !activityRef.get().isFinishing()) {
			activityRef.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						try {
							updatePathInfo(path);
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			});
		}
	}
}
