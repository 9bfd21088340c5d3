/*
 * Drives the left-hand directory panel of the OneDrive browser activity, binding its list, title
 * bar, path label and progress bar and routing directory changes to one background worker. The
 * constructor queues a DirectoryLoadTask that hops to the UI thread and calls changeDirectory,
 * which resets currentPath to "/" and queues LoadRequests. RequestThread handles the requests in
 * order, showing progress around each and asking the activity to refresh its left wing. UI updates
 * check that the weakly held activity is present and not finishing, then post to the UI thread.
 */
package app.onedrive.tree;

import settings.AppSettings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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

import app.dropbox.browser.FileEntry;
import app.overwrite.FileTransferSource;
import loader.LoadRequest;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.onedrive.OneDriveFileActGroup;
import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.LogUtil;
import callback.FileSortOrder;

public class OneDriveTreeView implements View.OnClickListener {

	/**
	 * Held weakly so this view does not keep the activity alive; each use checks get() for null.
	 */
	WeakReference<OneDriveFileActGroup> activityRef;
	private String rootPath = "me/skydrive";
	private Hashtable pathCache;

	private boolean sdkEnabled;
	private VisibleDirFilter fileFilter;
	private FileSortOrder fileSorter;
	/**
	 * changeDirectory always leaves this at "/"; onClick reads it without holding the lock.
	 */
	private String currentPath;

	private ViewGroup titleBarLayout;
	private TextView currentDirView;
	private TextView dirSizeView;
	private ListView treeList;
	private ProgressBar progressBar;
	private ImageView downArrowView;

	private TreeAdapter adapter;

	/**
	 * Created and started by the first queueLoad call; openItem enqueues only once it exists.
	 */
	private RequestThread worker;

	/**
	 * The rootPath parameter shadows the field, so it goes only to DirectoryLoadTask while the
	 * field keeps its "me/skydrive" default.
	 */
	public OneDriveTreeView(OneDriveFileActGroup activity, ViewGroup rootLayout, final FileTransferSource transferSource, String rootPath) {

		this.activityRef = new WeakReference<OneDriveFileActGroup>(activity);
		this.pathCache = new Hashtable();

		this.sdkEnabled = AppSettings.getInstance().sdkEnabled;
		this.fileFilter = new VisibleDirFilter();
		this.fileSorter = FileSortOrder.create(32, true, true, true);

		// bind
		bindViews(rootLayout);
		this.currentPath = "/";
		this.pathCache.put("/", this.rootPath);

		// No directory is changed here: the task runs later on the queue and posts changeDirectory
		// to the UI thread, by which time the views are bound.
		ImageViewerApp.getTaskQueue().execute(new DirectoryLoadTask(this, rootPath));
	}

	/**
	 * 화면상의 뷰들에 대해서 바인드한다.
	 * 
	 * @param rootLayout
	 */
	private void bindViews(ViewGroup rootLayout) {
		this.treeList = (ListView) rootLayout.findViewById(R.id.treeList);
		this.titleBarLayout = (ViewGroup) rootLayout.findViewById(R.id.titlebarLayout);
		this.currentDirView = (TextView) rootLayout.findViewById(R.id.currentDirTv);
		this.dirSizeView = (TextView) rootLayout.findViewById(R.id.dirSizeTv);
		this.progressBar = (ProgressBar) rootLayout.findViewById(R.id.loadingProgress);
		this.downArrowView = (ImageView) rootLayout.findViewById(R.id.downArrowIv);

		this.treeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TreeItem item = (TreeItem) adapter.getItem(position);
				// the browser shows the folder, and its own folders open below it in the tree
				if (item != null) {
					openItem(item, true);
					queueLoad(item.fileEntry.pathLower, true, false, false);
				}
			}
		});

		this.adapter = new TreeAdapter();

		this.treeList.setAdapter(this.adapter);
		this.titleBarLayout.setOnClickListener(this);
	}

	/**
	 * Runs refreshLeftWing on the task queue's thread, not the UI thread; any exception is logged
	 * rather than thrown.
	 */
	private void notifyActivityRefresh() {
		// refresh browser
		ImageViewerApp.getTaskQueue().execute(new Runnable() {

			@Override
			public void run() {
				try {
					if (activityRef.get() == null || activityRef.get().isFinishing()) {
						return;
					}
					activityRef.get().refreshLeftWing();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	/**
	 * 디렉토리 로드의 요청 큐에 넣는다.
	 * 
	 * @param path
	 *            디렉토리의 경로
	 * @param expand
	 *            항목을 펼처야하는지
	 * @param setAsCurrent
	 *            현재 디렉토리로 설정해야하는지
	 * @param setSelection
	 *            선택범위를 설정해야하는지
	 */
	private synchronized void queueLoad(String path, boolean expand, boolean setAsCurrent, boolean setSelection) {
		// Example: with currentPath "/", path "/a" and setAsCurrent true, the label is set to "/a"
		// and currentPath becomes "/a"; the same path leaves both as they are.
		if (setAsCurrent && !path.equals(currentPath)) {
			showCurrentDir(path);
			currentPath = path;
		}
		if (worker == null) {
			worker = new RequestThread();
			worker.startWorker();
		}
		worker.enqueue(new LoadRequest(path, expand, setAsCurrent, setSelection));
	}

	/**
	 * Ends the worker thread; the activity calls it when it is destroyed.
	 */
	public synchronized void cancelLoad() {
		if (worker != null) {
			worker.cancel();
		}
	}

	/**
	 * 지정한 항목을 해당 디렉토리 구조로 변경한다.
	 * 
	 * @param item
	 *            펼쳐야하는 항목
	 * @param setAsCurrent
	 *            현재 디렉토리로 설정해야하는 여부
	 */
	private synchronized void openItem(TreeItem item, boolean setAsCurrent) {
		// A current item refreshes the browser directly without queueing; otherwise a request is
		// queued with expand false and setSelection true, and an item whose children are not
		// loaded also triggers a browser refresh.
		if (setAsCurrent) {
			if (activityRef.get() != null)
				activityRef.get().refreshBrowser(item.fileEntry.pathLower, true);
		} else {
			if (worker != null) {
				worker.enqueue(new LoadRequest(item.fileEntry.pathLower, setAsCurrent, false, true));
			}
			if (!item.isLoaded) {
				if (activityRef.get() != null)
					activityRef.get().refreshBrowser(item.fileEntry.pathLower, true);
			}

		}
	}

	/**
	 * dp 단위를 pixel 단위로 변경한다.
	 * 
	 * @param context
	 * @param dp
	 * @return pixel 값
	 */
	public static float dpToPx(Context context, float dp) {
		Resources r = context.getResources();
		// Scales by display density: 10 dp at density 1.5 gives 15.0 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		// 가장 가까운 정수 픽셀로 반올림한다.
		px = ((int) (px + 0.5)) * 10 / 10;
		return px;
	}

	/**
	 * 지정한 경로를 현재 디렉토리로 설정한다.
	 * 
	 * @param path
	 *            설정할 경로
	 * @param forceSet
	 */
	public synchronized void changeDirectory(final String path, final boolean forceSet) {

		// True only when the target is "/", and only then does the final request mark its path as
		// current.
		boolean bToRootPath = false;
		if ("/".equals(path)) { // 최상위 디렉토리인경우
			// left wing 을 다시 표시한다.
			notifyActivityRefresh();
			bToRootPath = true;

		}

		// The second test is on a constant, so a non-empty currentPath longer than "/" queues a
		// root load first.
		if (TextUtils.isEmpty(currentPath) == false && TextUtils.isEmpty("/") == false) {

			if (currentPath.length() > 1) {
				showCurrentDir("/");
				queueLoad("/", true, true, forceSet);
			}
		}
		currentPath = "/";

		showCurrentDir("/");
		// currentPath is "/" here, so this queues a root load only when not forced and the adapter
		// is empty, as on the first call from DirectoryLoadTask.
		if (!forceSet && adapter != null && adapter.getCount() == 0 && !TextUtils.isEmpty(currentPath)) {
			queueLoad(currentPath, true, true, false);
		}
		// Example: moving to "/docs" from "/" with an empty adapter queues "/" then "/docs" with
		// setAsCurrent false, so the label stays "/".
		queueLoad(path, true, bToRootPath, forceSet);
	}

	/**
	 * Callable from the worker thread, because the visibility change is posted to the UI thread.
	 */
	public void showProgress(final boolean visible) {
		if (activityRef.get() == null || activityRef.get().isFinishing())
			return;

		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing())
					return;

				try {
					progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	public void showCurrentDir(final String dir) {
		if (activityRef.get() == null || activityRef.get().isFinishing())
			return;

		activityRef.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activityRef.get() == null || activityRef.get().isFinishing())
					return;

				try {
					currentDirView.setText(dir);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (this.titleBarLayout == v) {
			if (activityRef.get() == null)
				return;
			if (activityRef.get() != null) {
				activityRef.get().refreshBrowser(currentPath, true);
			}

		}
	}

	/**
	 * handles loading of directories in separate thread. Requests can be
	 * queued, and will be sequentially handled.
	 */
	class RequestThread extends Thread {
		LinkedList requests = new LinkedList();
		ArrayList pendingRequests = new ArrayList();
		AtomicBoolean running = new AtomicBoolean(false);

		public RequestThread() {
			setPriority(Thread.NORM_PRIORITY - 1);
		}

		private boolean shouldSkip(LoadRequest req) {
			// A request is skipped once the worker is stopped or a later clearPending request has
			// marked it ignored.
			return !running.get() || req.cancelled;
		}

		public void enqueue(LoadRequest req) {
			synchronized (this) {
				// A clearPending request marks every queued request ignored and drops them,
				// leaving itself alone in the queue; the request being processed was already
				// removed, so it is not marked.
				if (req.reset) {
					for (int i = 0; i < requests.size(); i++)
						((LoadRequest) requests.get(i)).cancelled = true;

					requests.clear();
				}
				requests.add(req);

				notify();
			}
		}

		public void startWorker() {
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
				requests.clear();
				notify();
			}
		}

		/**
		 * handles a single request: loads the folders of its path into the tree, then refreshes
		 * the left wing of the activity.
		 */
		public void processRequest(final LoadRequest req) {
			if (shouldSkip(req)) {
				return;
			}

			if (activityRef.get() == null)
				return;

			OneDriveFileActGroup actGroup = activityRef.get();
			// The folders of req.path come from the browser page's Graph client: the root's
			// replace the tree, another folder's open below its item, one level deeper.
			android.app.Activity page = actGroup.getLocalActivityManager().getCurrentActivity();
			if (page instanceof OneDriveFileBrowserAct) {
				OneDriveFileBrowserAct browser = (OneDriveFileBrowserAct) page;
				final boolean root = "/".equals(req.path);
				String id = root ? "root" : browser.savedDirs.get(req.path);
				if (id != null && browser.oneDriveClient != null) {
					final ArrayList folders = new ArrayList();
					browser.oneDriveClient.listFolderContents(id, new onedrive.FolderListCallback() {
						public void onLoaded(java.util.List fileList) {
							for (Object o : fileList) {
								if (((FileEntry) o).isFolder) folders.add(o);
							}
						}

						public void onError(Throwable e) {
							LogUtil.e(e);
						}
					});
					actGroup.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int at = 0, level = 0;
							if (root) {
								adapter.items.clear();
							} else {
								at = -1;
								for (int i = 0; i < adapter.items.size(); i++) {
									TreeItem parent = (TreeItem) adapter.items.get(i);
									if (req.path.equals(parent.fileEntry.pathLower) && !parent.isLoaded) {
										parent.isLoaded = true;
										at = i + 1;
										level = parent.level + 1;
									}
								}
								if (at < 0) return;
							}
							for (Object o : folders) {
								TreeItem item = new TreeItem() {
								};
								item.fileEntry = (FileEntry) o;
								item.fileEntry.pathLower = ((cloud.CloudEntry) o).getFullPath();
								item.level = level;
								adapter.items.add(at++, item);
							}
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
			actGroup.refreshLeftWing();
		}

		@Override
		public void run() {
			try {
				while (true) {
					LoadRequest req;
					synchronized (this) {
						if (!running.get())
							return;

						try {
							// Waits only when the queue is empty; an interrupt is swallowed and
							// the checks below run again.
							if (requests.isEmpty())
								wait();
						} catch (InterruptedException ignored) {
						}

						if (!running.get())
							return;

						if (requests.isEmpty())
							break;

						req = (LoadRequest) requests.removeFirst();
					}
					// Progress is shown outside the lock, so enqueue is not blocked while a
					// request runs.
					showProgress(true);
					processRequest(req);
					showProgress(false);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	class TreeAdapter extends BaseAdapter {
		/**
		 * 디스플레이할 데이터 목록
		 */
		protected ArrayList items = new ArrayList(150);
		/**
		 * LayoutInflater
		 */
		private LayoutInflater inflater;
		private int highlightColor;
		private ColorStateList textColors;

		/**
		 * 생성자
		 */
		public TreeAdapter() {
			this.inflater = (LayoutInflater) activityRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.highlightColor = Color.parseColor("#4f7500");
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
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup v;
			ItemViewHolder itemViewHolder;

			// A new row inflates the layout once and caches its child views in the tag; a recycled
			// row reuses that holder.
			if (convertView == null) {
				v = (ViewGroup) inflater.inflate(R.layout.fc_main_leftwing_list_item, parent, false);
				itemViewHolder = new ItemViewHolder();
				itemViewHolder.nameView = (TextView) v.findViewById(R.id.nameTv);
				itemViewHolder.iconView = (ImageView) v.findViewById(R.id.iconIv);
				itemViewHolder.indentView = v.findViewById(R.id.indentView);
				v.setTag(itemViewHolder);
				if (this.textColors == null) {
					this.textColors = itemViewHolder.nameView.getTextColors();
				}

			} else {
				v = (ViewGroup) convertView;
				itemViewHolder = (ItemViewHolder) convertView.getTag();
			}

			// 현재 위치에 해당하는 항목을 구해온다.
			TreeItem item = (TreeItem) getItem(position);
			if (item != null) {
				itemViewHolder.nameView.setText(item.fileEntry.name);
				itemViewHolder.indentView.getLayoutParams().width = (int) dpToPx(v.getContext(), 16 * item.level);
				itemViewHolder.iconView.setImageResource(R.drawable.ic_folder);
			}

			return v;

		}

	}

	/**
	 * View Holder 객체
	 * 
	 * <pre>
	 * - 성능 향상을 위해서 inflated view에 대한 참조의 cache 용으로 사용된다.
	 * </pre>
	 */
	class ItemViewHolder {

		private TextView nameView;
		private ImageView iconView;
		private View indentView;

	}

	/**
	 * adapter 에 추가되는 tree item
	 */
	abstract class TreeItem {

		/**
		 * fileinfo.
		 */
		FileEntry fileEntry;

		boolean isChecked;

		/**
		 * true if the children are loaded or currently being loaded.
		 */
		boolean isLoaded;

		int level;

	}

	/**
	 * File filter to remove hidden directories.
	 */
	class VisibleDirFilter implements FileFilter {

		@Override
		public boolean accept(File f) {
			// Accepts only directories whose name does not start with '.', plus those with an
			// empty name: "docs" passes, ".cache" is rejected, and any regular file is rejected.
			if (f.isDirectory()) {

				// get file name
				String name = f.getName();
				return (name == null || name.length() < 1 || (name.charAt(0) != '.'));

			} else {
				return false;
			}
		}
	}
}
