package app.compare.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fc.app.FolderCompare;
import fc.control.DraggableListViewEx;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import config.AppConstants;
import settings.AppSettings;
import common.ScrollPosition;
import app.util.PathUtil;
import imageoptions.DisplayOptionsFactory;
import callback.FileSortOrder;
import app.browser.helpers.DropListener;
import model.FileItem;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import dialog.ResultCallback2;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

public class FileListView implements View.OnClickListener, DropListener {
	private final String tag = "FileListView2";
	private FolderCompare activity;
	/** 좌측면인지 우측면인지 flag */
	private int side;
	private PathNavigationView pathNav;
	private DraggableListViewEx listView;
	private View listBorder;
	private ImageView openDirButton;
	private AlphaAnimation fadeAnimation;
	private FileThumbNail thumbnails;
	public FileListAdapter adapter;
	private boolean selectMode;
	private boolean showHidden;
	private int sortOrder;
	private Stack scrollStack;
	private FileSortOrder fileSorter;
	private int sortType;
	private boolean sortReversed;
	private boolean sortCaseSensitive;
	private boolean sortFoldersFirst;
	private SystemDetailDialog detailDialog;
	private ResultCallback2 detailCallback;
	private BitmapDrawable upIcon;
	private BitmapDrawable selectOnIcon;
	private BitmapDrawable selectOffIcon;
	private LayoutInflater inflater;
	private FileListView.VisibleFileFilter hiddenFilter;
	private boolean lightTheme;
	private File rootDir;
	private File topDir;
	File currentDir;
	private boolean highlighted = false;
	private ProgressBar progressBar;
	private SelectionState listener;
	private DisplayOptions imageOptions;
	private DisplayOptions videoOptions;
	private DisplayOptions audioOptions;
	private ColorStateList defaultTextColors;
	private boolean dragEnabled;
	private int savedScrollPos = 0;
	private int savedScrollTop = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private abstract class BaseFileAdapter extends BaseAdapter {
		protected ArrayList items;
		protected ArrayList loadedItems;
		protected boolean loading;
		protected ListFilesTask loadTask;
		protected File directory;
		protected File focusFile;
		protected boolean focusIsFile;
		protected int defaultSort = AppConstants.HIGHLIGHT_COLOR;
		protected AtomicBoolean dirty = new AtomicBoolean(false);
	}

	class ViewHolder {
		private ImageView thumb;
		private TextView nameView;
		private TextView infoView;
		private ImageView checkView;

		ViewHolder() {
		}
	}

	private class FileListAdapter extends BaseFileAdapter {
		private int itemCount;
		private int selectedTextColor;

		public FileListAdapter(File var2, File var3) {
			this.focusIsFile = false;
			if (var3 != null) {
				this.focusIsFile = var3.isFile();
			}

			this.loading = false;
			this.items = new ArrayList(150);
			this.loadedItems = new ArrayList(150);
			this.itemCount = 0;
			LogUtil.v("FileListView2", side + "->showDirectory( " + var2 + " )");
			this.directory = var2;
			this.focusFile = var3;
			if (!this.directory.exists()) {
				LogUtil.w("FileListView2", "Attepted traversing to non-existing path: " + var2);
				showProgress(false);
			} else if (!this.directory.isDirectory()) {
				LogUtil.w("FileListView2", "Attempted traversing to non-directory path: " + var2);
				showProgress(false);
			} else {
				if (!topDir.equals(this.directory)) {
					FileItem var4 = new FileItem(this.directory.getParentFile(), 2, 0, true, "..");
					var4.infoFilled = true;
					var4.isParentLink = true;
					this.items.add(var4);
				}

				this.selectedTextColor = Color.parseColor("#fda226");
				this.loadTask = new FileListView.ListFilesTask(this, true);
				this.loadTask.startTask(new Void[]{null});
			}

		}

		public void resetList(boolean var1) {
			this.loading = true;
			if (this.loadTask != null) {
				this.loadTask.stopTask();
			}

			if (var1) {
				final ArrayList oldItems = this.items;
				this.items = new ArrayList(150);
				this.loadedItems = new ArrayList(150);
				(new Thread() {
					@Override
					public void run() {
						for (int idx = 0; idx < oldItems.size(); ++idx) {
							FileItem path = (FileItem) oldItems.get(idx);
							if (path.thumbnail != null) {
								path.thumbnail = null;
							}
						}
						oldItems.clear();
					}
				}).start();
			}
			setDirty(true);
		}

		public ArrayList getItems() {
			return this.items;
		}

		public void selectAllItems() {
			Iterator var1 = this.items.iterator();

			while (true) {
				FileItem var2;
				do {
					if (!var1.hasNext()) {
						return;
					}

					var2 = (FileItem) var1.next();
				} while ((var2.type == 2) && var2.name.equals(".."));

				var2.selected = true;
			}
		}

		public void setDirty(boolean var1) {
			this.dirty.set(var1);
		}

		public void deselectItems() {
			Iterator var1 = this.items.iterator();

			while (var1.hasNext()) {
				FileItem var2 = (FileItem) var1.next();
				var2.selected = false;
			}

		}

		@Override
		public int getCount() {
			if (this.dirty.get()) {
				this.dirty.set(false);
				this.notifyDataSetChanged();
			}

			return this.items.size();
		}

		@Override
		public Object getItem(int var1) {

			return this.items != null && this.items.size() > var1 && var1 >= 0 ? this.items.get(var1) : null;
		}

		@Override
		public long getItemId(int var1) {
			return (long) var1;
		}

		@Override
		public View getView(int var1, View var2, ViewGroup var3) {
			View var4;
			ViewHolder var5;
			if (var2 == null) {
				var4 = (ViewGroup) inflater.inflate(R.layout.fc_main_list_item, var3, false);
				var5 = new FileListView.ViewHolder();
				var5.thumb = (ImageView) var4.findViewById(R.id.row_image);
				var5.nameView = (TextView) var4.findViewById(R.id.top_view);
				var5.infoView = (TextView) var4.findViewById(R.id.bottom_view);
				var5.checkView = (ImageView) var4.findViewById(R.id.checkIv);
				var5.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (defaultTextColors == null) {
					defaultTextColors = var5.nameView.getTextColors();
				}

				var4.setTag(var5);
			} else {
				var4 = (RelativeLayout) var2;
				var5 = (FileListView.ViewHolder) var2.getTag();
			}

			FileItem var6 = (FileItem) this.getItem(var1);
			if (var6 != null) {
				var6.position = var1;
				String var7;
				if (!var6.infoFilled) {
					FileUtil.fillItemfoForViewing(activity, var6, true, sortOrder);
				}

				if (var6.highlighted) {
					var4.setBackgroundColor(this.defaultSort);
				} else if (var6.dimmed) {
					var4.setBackgroundColor(-7829368);
				} else if (var4.getBackground() != null) {
					var4.setBackgroundDrawable(null);
				}

				var7 = var6.name;
				var5.nameView.setText(var7);
				if (defaultTextColors != null) {
					if (selectMode && var6.selected) {
						var5.nameView.setTextColor(this.selectedTextColor);
					} else {
						var5.nameView.setTextColor(defaultTextColors);
					}
				}

				var5.thumb.setTag(var1);
				var5.thumb.setTag(R.id.thumbImageUniversalLoader, var1);
				int var8 = var6.type;
				if (var8 == 1) {
					thumbnails.setImageDrawable(var5.thumb, var6.mediaType);
					int var9 = var6.mediaType;
					// the upper bits of the file type give its category
					if ((var9 & 240) == 16) {
						if (var6.thumbnail != null) {
							var5.thumb.setImageBitmap(var6.thumbnail);
						} else if (var9 != 21 && (var9 != 16 || var6.file.length() <= 1048576L)) {
							Uri iconUri = Uri.fromFile(var6.file);
							imageLoader.displayImage(iconUri.toString(), var5.thumb, imageOptions, var1, null);
						}
					} else if ((var9 & 240) == 48) {
						if (var6.thumbnail != null) {
							var5.thumb.setImageBitmap(var6.thumbnail);
						} else {
							Uri iconUri = Uri.fromFile(var6.file);
							imageLoader.displayAudio(iconUri.toString(), var5.thumb, audioOptions, var1, null);
						}
					} else if ((var9 & 240) == 64) {
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(var6.file);
							imageLoader.displayVideoFrame(uri.toString(), var5.thumb, videoOptions, var1, null);
						}
					} else if (var9 == 35) {
						if (var6.apkIcon != null) {
							var5.thumb.setImageDrawable(var6.apkIcon);
						} else {
							imageLoader.displayApkIcon(null, activity.getPackageManager(), var6.path, var5.thumb, imageOptions, var1, null);
						}
					}

					var5.infoView.setText(var6.infoText);
					var5.infoView.setVisibility(0);
				} else if (var8 == 2) {
					if (var6.name.equals("..")) {
						var5.thumb.setImageDrawable(upIcon);
					} else {
						var5.thumb.setImageDrawable(thumbnails.mFolderDrawable);
					}

					var5.infoView.setText(var6.infoText);
					var5.infoView.setVisibility(0);
					if (var6.lastVisited) {
						var5.nameView.setTextColor(-4150740);
					}
				} else {
					var5.thumb.setImageDrawable(thumbnails.mUnknownDrawable);
					var5.infoView.setVisibility(View.INVISIBLE);
				}

				if (selectMode && !var6.isParentLink) {
					var5.checkView.setVisibility(View.VISIBLE);
					if (var6.selected) {
						var5.checkView.setImageDrawable(selectOnIcon);
					} else {
						var5.checkView.setImageDrawable(selectOffIcon);
					}
				} else {
					var5.checkView.setVisibility(View.GONE);
				}
			}

			return var4;
		}
	}

	private void loadSavedPath() {
		SharedPreferences var3 = activity.getPreferences(Context.MODE_PRIVATE);
		String var1 = null;
		if (side == 1) {
			var1 = var3.getString("left_path", null);
		} else {
			var1 = var3.getString("right_path", null);
		}

		if (TextUtils.isEmpty(var1)) {
			var1 = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		currentDir = new File(var1);
	}

	private void initState() {
		this.selectMode = false;
		this.showHidden = true;
		this.sortOrder = AppSettings.getInstance().sortOrder;
		this.scrollStack = new Stack();
		this.sortType = 36;
		this.sortReversed = true;
		this.sortCaseSensitive = true;
		this.sortFoldersFirst = true;
		this.rootDir = new File("/");
		this.topDir = new File("/");
		this.currentDir = Environment.getExternalStorageDirectory();

		this.hiddenFilter = new FileListView.VisibleFileFilter();
		this.applySortMode(this.sortType, this.sortReversed, this.sortCaseSensitive, this.sortFoldersFirst, false);
		FileListView.ViewTouchListener touchListener = new FileListView.ViewTouchListener();
		this.getListView().setOnTouchListener(touchListener);
		this.getPathNav().setOnTouchListener(touchListener);

		loadSavedPath();

		this.navigateTo(this.currentDir, (File) null);

		this.listBorder.setVisibility(View.INVISIBLE);
		this.openDirButton.setVisibility(View.INVISIBLE);
		this.fadeAnimation = new AlphaAnimation(1.0F, 0.0F);
		this.fadeAnimation.setFillAfter(true);
		this.fadeAnimation.setDuration(1000L);
	}

	private void initViews(Context var1) {
		this.thumbnails = FileThumbNail.create(var1);
		this.upIcon = (BitmapDrawable) var1.getResources().getDrawable(R.drawable.fc_up);
		this.selectOnIcon = (BitmapDrawable) var1.getResources().getDrawable(R.drawable.fc_select_on);
		this.selectOffIcon = (BitmapDrawable) var1.getResources().getDrawable(R.drawable.fc_select_off);
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (1 == this.side) {
			this.progressBar = (ProgressBar) this.activity.findViewById(R.id.left_progress);
			this.listView = (DraggableListViewEx) this.activity.findViewById(R.id.left_list);
			this.pathNav = (PathNavigationView) this.activity.findViewById(R.id.left_dir);
			this.openDirButton = (ImageView) this.activity.findViewById(R.id.left_opendir);
			this.listBorder = this.activity.findViewById(R.id.left_list_border);
			this.listView.setLeftSide(true);
		} else {
			this.progressBar = (ProgressBar) this.activity.findViewById(R.id.right_progress);
			this.listView = (DraggableListViewEx) this.activity.findViewById(R.id.right_list);
			this.pathNav = (PathNavigationView) this.activity.findViewById(R.id.right_dir);
			this.openDirButton = (ImageView) this.activity.findViewById(R.id.right_opendir);
			this.listBorder = this.activity.findViewById(R.id.right_list_border);
			this.listView.setLeftSide(false);
		}

		ViewRegistry.register(this);
		this.pathNav.setDarkMode(true);
		this.pathNav.setTextSize(12.0F);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> var1, View var2, int var3, long var4) {
				FileListView.this.onItemClicked(FileListView.this.listView, var2, var3, var4);
			}
		});
		this.listView.setFileListview(this);
		this.listView.setDropListener(this);
		this.pathNav.setOnClickListener(this);
		this.dragEnabled = AppSettings.getInstance().enableDragAndDrop;
		this.listView.setEnableDragAndDrop(this.dragEnabled);
		this.initState();
		this.initImageOptions();
	}

	private void initImageOptions() {
		if (this.imageOptions == null) {
			this.imageOptions = (new DisplayOptions.ImageOptionsBuilder()).cacheInMemory().cacheOnDisk()
					.considerExifParams(true).build();
			this.videoOptions = DisplayOptionsFactory.videoOptions();
			this.audioOptions = DisplayOptionsFactory.audioOptions();
		}

	}

	private void showDetailDialog() {
		if (this.detailDialog == null) {
			if (this.detailCallback == null) {
				this.detailCallback = new ResultCallback2() {
					public void onResult(Integer var1) {
						if (var1 != null) {
							try {
								File var2 = null;
								// -1 stands for the file system root
								if (var1 == -1) {
									var2 = new File("/");
								} else {
									if (var1 >= AppSettings.storageVolumes.size()) {
										return;
									}

									var2 = (File) AppSettings.storageVolumes.get(var1);
								}

								if (var2 != null) {
									if (var2.exists() && var2.isDirectory()) {
										FileListView.this.resetScrollPosition();
										FileListView.this.navigateTo(var2, (File) null);
										return;
									}
								}
							} catch (Exception var4) {
								LogUtil.e(var4);
							}

						}
					}

					@Override
					public void run(Object var1) {
						this.onResult((Integer) var1);
					}
				};
			}

			this.detailDialog = new SystemDetailDialog(this.activity, null, this.detailCallback);
			this.detailDialog.getWindow().requestFeature(3);
		}

	}

	void resetScrollPosition() {
		this.savedScrollPos = -1;
		this.savedScrollTop = 0;
	}

	private void saveScrollPosition() {
		this.savedScrollPos = this.listView.getFirstVisiblePosition();
		View var1 = this.listView.getChildAt(0);
		this.savedScrollTop = var1 != null ? var1.getTop() : 0;
	}

	private void pushScrollPosition() {
		int currentSavedPos = this.listView.getFirstVisiblePosition();
		View var2 = this.listView.getChildAt(0);
		int currentSavedTop = var2 != null ? var2.getTop() : 0;
		this.scrollStack.push(new ScrollPosition(currentSavedPos, currentSavedTop));
	}

	@Override
	public void onDragStarted() {
		if (this.activity.getWrapperActivity() != null) {
			this.activity.getWrapperActivity().getViewPager().setPagingEnabled(false);
		}
	}

	@Override
	public boolean canDrag(int position) {
		return true;
	}

	@Override
	public void onDragEnded() {
		if (this.activity.getWrapperActivity() != null) {
			this.activity.getWrapperActivity().getViewPager().setPagingEnabled(true);
		}
	}

	public ArrayList getFileItems() {
		return this.adapter != null ? this.adapter.getItems() : null;
	}

	public String getCanonicalPath() {
		if (this.currentDir != null) {
			try {
				return this.currentDir.getCanonicalPath();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}

		return "";
	}

	public String getAbsolutePath() {
		return this.currentDir != null ? this.currentDir.getAbsolutePath() : "";
	}

	public SelectionState getListener() {
		return this.listener;
	}

	public PathNavigationView getPathNav() {
		return this.pathNav;
	}

	public FileListView getSelf() {
		return this;
	}

	public void refreshList() {
		if (this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}

	}

	public String getDisplayPath() {
		String canonicalPath = this.getCanonicalPath();
		return TextUtils.isEmpty(canonicalPath) ? this.getAbsolutePath() : canonicalPath;
	}

	public void pasteToFolder(File var1, int position) {
		if (adapter != null) {
			if (var1.exists() && var1.isDirectory()) {
				ArrayList filteredItems = new ArrayList();
				ArrayList currentItems = adapter.getItems();
				if (currentItems != null) {
					Iterator iterator = currentItems.iterator();
					while (iterator.hasNext()) {
						FileItem item = (FileItem) iterator.next();
						if (item.selected) {
							filteredItems.add(item);
						}
					}

					FileItem var7 = (FileItem) adapter.getItem(position);
					if (var7 != null) {
						FileItem var8;
						int selectedCount = 0;
						// the dragged item is always part of the pasted set
						while (true) {
							if (selectedCount >= filteredItems.size()) {
								var8 = new FileItem(var7.file);
								var8.selected = true;
								var8.size = var7.size;
								var8.mediaType = var7.mediaType;
								var8.name = var7.name;
								filteredItems.add(var8);
								break;
							}

							var8 = (FileItem) filteredItems.get(selectedCount);
							if (var8 == var7) {
								break;
							}

							++selectedCount;
						}

						if (filteredItems.size() > 0) {
							if (!PathUtil.isDestInside(var1, filteredItems)) {
								activity.dropFiles(filteredItems, var1, side);
							} else {
								ToastUtil.show(activity, this.activity.getString(R.string.msg_paste_otherfolder), 0);
							}
						}

					}
				}
			}
		}
	}

	private class ListFilesTask extends CommonTask<Void, Void, Void> {
		BaseFileAdapter adapter;
		boolean restoreScroll;
		boolean stopped;

		public ListFilesTask(BaseFileAdapter newAdapter, boolean var3) {
			this.adapter = newAdapter;
			this.restoreScroll = var3;
		}

		private boolean __isStop() {
			return this.stopped || this.isCancelled();
		}

		@Override
		protected void onCancelled() {
			FileListView.this.showProgress(false);
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FileListView.this.showProgress(true);
		}

		public void stopTask() {
			if (!this.stopped) {
				this.cancel(false);
				this.stopped = true;
			}
		}

		@Override
		protected Void doInBackground(Void... var1) {
			try {
				ArrayList var2 = new ArrayList();
				File path = this.adapter.directory;
				File var4 = path;
				String[] var5 = var4.list();
				if ((var5 != null) && (var5.length > 0)) {
					int var23 = var5.length;

					for (int var7 = 0; var7 < var23; ++var7) {
						if (!showHidden) {
							if (var5[var7].length() <= 0 || var5[var7].charAt(0) != '.') {
								var2.add(new File(path, var5[var7]));
							}
						} else {
							var2.add(new File(path, var5[var7]));
						}
					}
				}

				if (this.stopped) {
					return null;
				}

				if (var2.size() == 0) {
					return null;
				}

				File[] var24 = new File[var2.size()];
				var2.toArray(var24);
				var2.clear();
				fileSorter.sort(var24);
				if (this.stopped) {
					return null;
				}

				File[] var25 = var24;
				int totalLen = var24.length;

				for (int var27 = 0; var27 < totalLen; ++var27) {
					File var8 = var25[var27];
					FileItem var9 = new FileItem(var8);
					if (var8.isFile()) {
						var9.type = 1;
						BaseFileAdapter currentAdapter = this.adapter;
						if ((currentAdapter.focusFile != null) && (currentAdapter.focusIsFile)
								&& (currentAdapter.focusFile.getName().equals(var9.name))) {
							if ((savedScrollPos == -1) && (savedScrollTop == 0)) {
								savedScrollPos = var27;
								savedScrollTop = 0;
							}
							currentAdapter.focusFile = null;
						}
					} else if (var8.isDirectory()) {
						var9.type = 2;
						FileUtil.fillItemforFolderChildCount(activity, var9);
						BaseFileAdapter currentAdapter = this.adapter;
						if ((currentAdapter.focusFile != null) && (!currentAdapter.focusIsFile)
								&& (currentAdapter.focusFile.getName().equals(var9.name))) {
							var9.lastVisited = true;
							if ((savedScrollPos == -1) && (savedScrollTop == 0)) {
								savedScrollPos = var27;
								savedScrollTop = 0;
							}
							currentAdapter.focusFile = null;
						}
					}
					adapter.loadedItems.add(var9);
				}

				return null;
			} catch (Exception var15) {
				stopped = true;
				LogUtil.e(var15);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void var1) {
			FileListView.this.showProgress(false);
			if (!this.__isStop()) {
				adapter.items.addAll(adapter.loadedItems);
				adapter.notifyDataSetChanged();
				if (this.restoreScroll) {
					FileListView.this.listView.setSelectionFromTop(savedScrollPos >= 0 ? savedScrollPos : 0,
							savedScrollTop);
					FileListView.this.listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!FileListView.ListFilesTask.this.__isStop()) {
								FileListView.this.listView.setSelectionFromTop(FileListView.this.savedScrollPos < 0
										? 0 : FileListView.this.savedScrollPos, FileListView.this.savedScrollTop);
							}
						}
					}, 100L);
				}

				LogUtil.d(tag, "[move] mOldScrollPos=" + savedScrollPos + ",mOldListTop=" + -savedScrollTop);
			}

		}
	}

	class ViewTouchListener implements View.OnTouchListener {
		ViewTouchListener() {
		}

		@Override
		public boolean onTouch(View var1, MotionEvent var2) {
			FileListView.this.listener.selectHolder(FileListView.this.getSelf());
			return false;
		}
	}

	public int getSide() {
		return this.side;
	}

	class VisibleFileFilter implements FileFilter {
		VisibleFileFilter() {
		}

		@Override
		public boolean accept(File var1) {
			String var2 = var1.getName();
			return var2 == null || var2.length() < 1 || var2.charAt(0) != 46;
		}
	}

	protected void onItemClicked(ListView listView, View row, int position, long id) {
		try {
			FileItem item = (FileItem) this.adapter.getItem(position);
			if (item != null) {
				File itemFile = item.file;
				if (!itemFile.exists()) {
					LogUtil.w("FileListView2", "Click on non-existing file " + itemFile);
					return;
				}

				if (selectMode) {
					if ((item.type == '\u0002') && (item.name.equals(".."))) {
						LogUtil.v(tag, "Proceeding to " + itemFile);
						if (!this.scrollStack.isEmpty()) {
							ScrollPosition var9 = (ScrollPosition) this.scrollStack.pop();
							this.savedScrollPos = var9.position;
							this.savedScrollTop = var9.offset;
						}

						navigateTo(itemFile, this.currentDir);
						return;
					}

					if (itemFile.isFile() || itemFile.isDirectory()) {
						item.selected = (!item.selected);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (adapter != null) {
						adapter.resetList(false);
					}

					if (item.type == '\u0002') {
						LogUtil.v(tag, "Proceeding to " + itemFile);
						resetScrollPosition();
						if (item.name.equals("..")) {
							if (!this.scrollStack.isEmpty()) {
								ScrollPosition var8 = (ScrollPosition) this.scrollStack.pop();
								this.savedScrollPos = var8.position;
								this.savedScrollTop = var8.offset;
							}
						} else {
							this.pushScrollPosition();
						}

						this.navigateTo(itemFile, this.currentDir);
					}
				}
			}
		} catch (Exception var10) {
			LogUtil.e(var10);
		}

	}

	public DraggableListViewEx getListView() {
		return this.listView;
	}

	public void showVolumeMenu() {
		if (AppSettings.storageVolumes.size() != 0) {
			this.showDetailDialog();
			BitmapDrawable dataUsageIcon = null;
			BitmapDrawable phoneIcon = null;
			BitmapDrawable sdCardIcon = null;

			try {
				int themeType = 0;
				if (this.lightTheme) {
					themeType = 2;
				} else {
					themeType = 0;
				}

				dataUsageIcon = (BitmapDrawable) this.activity.getResources().getDrawable(DialogHelper2.getDataUsageIcon(themeType));
				phoneIcon = (BitmapDrawable) this.activity.getResources().getDrawable(DialogHelper2.getPhoneIcon(themeType));
				sdCardIcon = (BitmapDrawable) this.activity.getResources().getDrawable(DialogHelper2.getSdCardIcon(themeType));
			} catch (Exception e) {
				LogUtil.e(e);
			}

			ArrayList volumeList = new ArrayList();

			for (int i = 0; i < AppSettings.storageVolumes.size(); ++i) {
				String displayTitle;
				if ((i == 0) && (rootDir != null) && (rootDir.exists()) && (rootDir.canRead())) {
					displayTitle = "/";
					volumeList.add(new MenuItem2(new SpannableStringBuilder(displayTitle), -1, dataUsageIcon, null));
				}

				File volumeDir = (File) AppSettings.storageVolumes.get(i);
				if ((volumeDir.exists()) && (volumeDir.canRead())) {
					BitmapDrawable iconResName = sdCardIcon;
					if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), volumeDir)) {
						iconResName = phoneIcon;
					}

					displayTitle = volumeDir.getName();
					String var11 = displayTitle + "\n" + volumeDir.getAbsolutePath();
					volumeList.add(new MenuItem2(new SpannableStringBuilder(var11), i, iconResName, null));
				}
			}

			this.detailDialog.setCallback(this.detailCallback);
			this.detailDialog.setItems(volumeList);
			this.detailDialog.setTag((Object) null);
			this.detailDialog.scrollToTop();
			this.detailDialog.show();
		}
	}

	public boolean navigateUp() {
		try {
			if (!this.topDir.equals(this.currentDir) && !this.rootDir.equals(this.currentDir)) {
				resetScrollPosition();
				if (!this.scrollStack.isEmpty()) {
					ScrollPosition var1 = (ScrollPosition) this.scrollStack.pop();
					this.savedScrollPos = var1.position;
					this.savedScrollTop = var1.offset;
				}

				this.navigateTo(this.currentDir.getParentFile(), this.currentDir);
				return true;
			} else {
				return false;
			}
		} catch (Exception var2) {
			LogUtil.e(var2);
			return false;
		}
	}

	public void refreshCurrent() {
		if (this.currentDir != null) {
			this.imageLoader.stop();
			this.saveScrollPosition();
			this.navigateTo(this.currentDir, (File) null);
		}

	}

	public boolean isSelectMode() {
		return this.selectMode;
	}

	public void showProgress(boolean visible) {
		if (visible) {
			this.progressBar.setVisibility(View.VISIBLE);
		} else {
			this.progressBar.setVisibility(View.GONE);
		}

	}

	public void stopLoading() {
		this.imageLoader.stop();
		if (this.adapter != null) {
			this.adapter.resetList(true);
		}

	}

	public void navigateTo(File path, File focusFile) {
		this.openDirectory(path, focusFile, false);
	}

	public void openDirectory(File path, File scrollToFile, boolean absKeepContainerSize) {
		if (!this.activity.showingResult.get()) {
			if (path == null) {
				ToastUtil.show(this.activity, R.string.msg_noexist_folder_noarg, 0);
			} else {
				this.listener.setActive(false);
				if (!path.equals(this.currentDir)) {
					this.imageLoader.stop();
				}

				this.currentDir = path;
				if (this.adapter != null) {
					this.adapter.resetList(true);
				}

				this.adapter = new FileListAdapter(this.currentDir, scrollToFile);
				this.listView.setAdapter(this.adapter);
				String normalizedPath = this.currentDir.getAbsolutePath();
				this.getPathNav().setText(normalizedPath);
				if (this.activity.getWrapperActivity() != null) {
					this.activity.getWrapperActivity().showPath(path, this.side == 1 ? true : false, absKeepContainerSize);
				}

			}
		}
	}

	public void savePath(SharedPreferences.Editor prefsEditor) {
		String absolutePath = null;
		if (this.currentDir != null) {
			absolutePath = this.currentDir.getAbsolutePath();
		}

		if (this.side == 1) {
			prefsEditor.putString("left_path", absolutePath);
		} else {
			prefsEditor.putString("right_path", absolutePath);
		}

	}

	public void selectAll(Context context) {
		if (adapter != null) {
			adapter.selectAllItems();
			adapter.notifyDataSetChanged();
			ToastUtil.show(context, context.getString(R.string.select_all), 0);
		}

	}

	public void setHighlight(boolean var1) {
		if (var1) {
			this.listBorder.setVisibility(View.VISIBLE);
			this.listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			this.listBorder.setVisibility(View.INVISIBLE);
			this.listBorder.setBackgroundResource(R.drawable.fc_listview_border);
		}

	}

	@Override
	public void onClick(View var1) {
		if (this.pathNav == var1 && !this.activity.showingResult.get()) {
			this.showVolumeMenu();
		}

	}

	@Override
	public void onDrop(int position, int var2) {
		if (adapter != null) {
			ArrayList var3 = new ArrayList();
			ArrayList var4 = adapter.getItems();
			if (var4 != null) {
				Iterator i = var4.iterator();

				while (i.hasNext()) {
					FileItem var6 = (FileItem) i.next();
					if (var6.selected) {
						var3.add(var6);
					}
				}

				FileItem var10 = (FileItem) adapter.getItem(position);
				FileItem var7 = (FileItem) adapter.getItem(var2);
				if (var10 != null && var7 != null) {
					FileItem var8;
					int var9 = 0;
					while (true) {
						if (var9 >= var3.size()) {
							var8 = new FileItem(var10.file);
							var8.selected = true;
							var3.add(var8);
							break;
						}

						var8 = (FileItem) var3.get(var9);
						if (var8 == var10) {
							break;
						}

						++var9;
					}

					if (var3.size() > 0) {
						if (!PathUtil.isDestInside(var7.file, var3)) {
							this.activity.dropFiles(var3, var7.file, this.side);
						} else {
							ToastUtil.show(this.activity, this.activity.getString(R.string.msg_paste_otherfolder), 0);
						}
					}

				}
			}
		}
	}

	public FileListView(FolderCompare activity, SelectionState listener, int side) {
		this.activity = activity;
		this.listener = listener;
		this.side = side;
		this.lightTheme = ThemeUtil.isUsingLightTheme(activity);
		this.initViews(activity);
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		if (!selectMode) {
			this.adapter.deselectItems();
		}

		this.adapter.notifyDataSetChanged();
	}

	public void setActive(boolean var1) {
		if (var1) {
			this.pathNav.setBorderColor(-16711936);
			this.listBorder.setVisibility(View.VISIBLE);
			this.openDirButton.setVisibility(View.VISIBLE);
			if (!this.highlighted) {
				this.openDirButton.clearAnimation();
				this.openDirButton.startAnimation(this.fadeAnimation);
			}
		} else {
			this.pathNav.clearBackground();
			this.listBorder.setVisibility(View.INVISIBLE);
			this.openDirButton.setVisibility(View.INVISIBLE);
			this.openDirButton.clearAnimation();
		}

		this.highlighted = var1;
	}

	public void onScrolled(int x) {
	}

	private void applySortMode(int type, boolean reverted, boolean sensitive, boolean foldersFirst, boolean initialize) {
		switch (type) {
			case 32:
				this.fileSorter = FileSortOrder.create(32, sensitive, foldersFirst, reverted);
				break;
			case 33:
				this.fileSorter = FileSortOrder.create(33, sensitive, foldersFirst, reverted);
				break;
			case 34:
				this.fileSorter = FileSortOrder.create(34, sensitive, foldersFirst, reverted);
				break;
			case 35:
				this.fileSorter = FileSortOrder.create(35, true, foldersFirst, reverted);
				break;
			case 36:
				this.fileSorter = FileSortOrder.create(32, true, true, true);
		}

	}

	public void deselectAll(Context context) {
		if (this.adapter != null) {
			this.adapter.deselectItems();
			this.adapter.notifyDataSetChanged();
			ToastUtil.show(context, context.getString(R.string.deselect_all), 0);
		}

	}

}
