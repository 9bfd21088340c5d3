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
import android.widget.TextView;
import android.widget.Toast;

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

		public FileListAdapter(File directory, File focusFile) {
			this.focusIsFile = false;
			if (focusFile != null) {
				this.focusIsFile = focusFile.isFile();
			}

			this.loading = false;
			this.items = new ArrayList(150);
			this.loadedItems = new ArrayList(150);
			this.itemCount = 0;
			LogUtil.v("FileListView2", side + "->showDirectory( " + directory + " )");
			this.directory = directory;
			this.focusFile = focusFile;
			if (!this.directory.exists()) {
				LogUtil.w("FileListView2", "Attepted traversing to non-existing path: " + directory);
				showProgress(false);
			} else if (!this.directory.isDirectory()) {
				LogUtil.w("FileListView2", "Attempted traversing to non-directory path: " + directory);
				showProgress(false);
			} else {
				if (!topDir.equals(this.directory)) {
					FileItem parentItem = new FileItem(this.directory.getParentFile(), 2, 0, true, "..");
					parentItem.infoFilled = true;
					parentItem.isParentLink = true;
					this.items.add(parentItem);
				}

				this.selectedTextColor = Color.parseColor("#fda226");
				this.loadTask = new FileListView.ListFilesTask(this, true);
				this.loadTask.startTask(new Void[]{null});
			}

		}

		public void resetList(boolean clear) {
			this.loading = true;
			if (this.loadTask != null) {
				this.loadTask.stopTask();
			}

			if (clear) {
				final ArrayList oldItems = this.items;
				this.items = new ArrayList(150);
				this.loadedItems = new ArrayList(150);
				(new Thread() {
					@Override
					public void run() {
						for (int idx = 0; idx < oldItems.size(); ++idx) {
							FileItem item = (FileItem) oldItems.get(idx);
							if (item.thumbnail != null) {
								item.thumbnail = null;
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
			Iterator iterator = this.items.iterator();

			while (true) {
				FileItem item;
				do {
					if (!iterator.hasNext()) {
						return;
					}

					item = (FileItem) iterator.next();
				} while ((item.type == 2) && item.name.equals(".."));

				item.selected = true;
			}
		}

		public void setDirty(boolean dirty) {
			this.dirty.set(dirty);
		}

		public void deselectItems() {
			Iterator iterator = this.items.iterator();

			while (iterator.hasNext()) {
				FileItem item = (FileItem) iterator.next();
				item.selected = false;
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
		public Object getItem(int position) {

			return this.items != null && this.items.size() > position && position >= 0 ? this.items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			ViewHolder holder;
			if (convertView == null) {
				row = inflater.inflate(R.layout.fc_main_list_item, parent, false);
				holder = new FileListView.ViewHolder();
				holder.thumb = (ImageView) row.findViewById(R.id.row_image);
				holder.nameView = (TextView) row.findViewById(R.id.top_view);
				holder.infoView = (TextView) row.findViewById(R.id.bottom_view);
				holder.checkView = (ImageView) row.findViewById(R.id.checkIv);
				holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (defaultTextColors == null) {
					defaultTextColors = holder.nameView.getTextColors();
				}

				row.setTag(holder);
			} else {
				row = convertView;
				holder = (FileListView.ViewHolder) convertView.getTag();
			}

			FileItem item = (FileItem) this.getItem(position);
			if (item != null) {
				item.position = position;
				if (!item.infoFilled) {
					FileUtil.fillItemfoForViewing(activity, item, true, sortOrder);
				}

				if (item.highlighted) {
					row.setBackgroundColor(this.defaultSort);
				} else if (item.dimmed) {
					row.setBackgroundColor(-7829368);
				} else if (row.getBackground() != null) {
					row.setBackgroundDrawable(null);
				}

				holder.nameView.setText(item.name);
				if (defaultTextColors != null) {
					if (selectMode && item.selected) {
						holder.nameView.setTextColor(this.selectedTextColor);
					} else {
						holder.nameView.setTextColor(defaultTextColors);
					}
				}

				holder.thumb.setTag(position);
				holder.thumb.setTag(R.id.thumbImageUniversalLoader, position);
				int itemType = item.type;
				if (itemType == 1) {
					thumbnails.setImageDrawable(holder.thumb, item.mediaType);
					int mediaType = item.mediaType;
					// the upper bits of the file type give its category
					if ((mediaType & 240) == 16) {
						if (item.thumbnail != null) {
							holder.thumb.setImageBitmap(item.thumbnail);
						} else if (mediaType != 21 && (mediaType != 16 || item.file.length() <= 1048576L)) {
							Uri iconUri = Uri.fromFile(item.file);
							imageLoader.displayImage(iconUri.toString(), holder.thumb, imageOptions, position, null);
						}
					} else if ((mediaType & 240) == 48) {
						if (item.thumbnail != null) {
							holder.thumb.setImageBitmap(item.thumbnail);
						} else {
							Uri iconUri = Uri.fromFile(item.file);
							imageLoader.displayAudio(iconUri.toString(), holder.thumb, audioOptions, position, null);
						}
					} else if ((mediaType & 240) == 64) {
						if (videoOptions != null) {
							Uri uri = Uri.fromFile(item.file);
							imageLoader.displayVideoFrame(uri.toString(), holder.thumb, videoOptions, position, null);
						}
					} else if (mediaType == 35) {
						if (item.apkIcon != null) {
							holder.thumb.setImageDrawable(item.apkIcon);
						} else {
							imageLoader.displayApkIcon(null, activity.getPackageManager(), item.path, holder.thumb, imageOptions, position, null);
						}
					}

					holder.infoView.setText(item.infoText);
					holder.infoView.setVisibility(0);
				} else if (itemType == 2) {
					if (item.name.equals("..")) {
						holder.thumb.setImageDrawable(upIcon);
					} else {
						holder.thumb.setImageDrawable(thumbnails.mFolderDrawable);
					}

					holder.infoView.setText(item.infoText);
					holder.infoView.setVisibility(0);
					if (item.lastVisited) {
						holder.nameView.setTextColor(-4150740);
					}
				} else {
					holder.thumb.setImageDrawable(thumbnails.mUnknownDrawable);
					holder.infoView.setVisibility(View.INVISIBLE);
				}

				if (selectMode && !item.isParentLink) {
					holder.checkView.setVisibility(View.VISIBLE);
					if (item.selected) {
						holder.checkView.setImageDrawable(selectOnIcon);
					} else {
						holder.checkView.setImageDrawable(selectOffIcon);
					}
				} else {
					holder.checkView.setVisibility(View.GONE);
				}
			}

			return row;
		}
	}

	private void loadSavedPath() {
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		String path = null;
		if (side == 1) {
			path = prefs.getString("left_path", null);
		} else {
			path = prefs.getString("right_path", null);
		}

		if (TextUtils.isEmpty(path)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		currentDir = new File(path);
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

	private void initViews(Context context) {
		this.thumbnails = FileThumbNail.create(context);
		this.upIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_up);
		this.selectOnIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_on);
		this.selectOffIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fc_select_off);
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
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileListView.this.onItemClicked(FileListView.this.listView, view, position, id);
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
					public void onResult(Integer volumeIndex) {
						if (volumeIndex != null) {
							try {
								File dir = null;
								// -1 stands for the file system root
								if (volumeIndex == -1) {
									dir = new File("/");
								} else {
									if (volumeIndex >= AppSettings.storageVolumes.size()) {
										return;
									}

									dir = AppSettings.storageVolumes.get(volumeIndex);
								}

								if (dir != null) {
									if (dir.exists() && dir.isDirectory()) {
										FileListView.this.resetScrollPosition();
										FileListView.this.navigateTo(dir, null);
										return;
									}
								}
							} catch (Exception e) {
								LogUtil.e(e);
							}

						}
					}

					@Override
					public void run(Object result) {
						this.onResult((Integer) result);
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
		View firstChild = this.listView.getChildAt(0);
		this.savedScrollTop = firstChild != null ? firstChild.getTop() : 0;
	}

	private void pushScrollPosition() {
		int currentSavedPos = this.listView.getFirstVisiblePosition();
		View firstChild = this.listView.getChildAt(0);
		int currentSavedTop = firstChild != null ? firstChild.getTop() : 0;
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

	public void pasteToFolder(File folder, int position) {
		if (adapter != null) {
			if (folder.exists() && folder.isDirectory()) {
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

					FileItem draggedItem = (FileItem) adapter.getItem(position);
					if (draggedItem != null) {
						FileItem item;
						int index = 0;
						// the dragged item is always part of the pasted set
						while (true) {
							if (index >= filteredItems.size()) {
								item = new FileItem(draggedItem.file);
								item.selected = true;
								item.size = draggedItem.size;
								item.mediaType = draggedItem.mediaType;
								item.name = draggedItem.name;
								filteredItems.add(item);
								break;
							}

							item = (FileItem) filteredItems.get(index);
							if (item == draggedItem) {
								break;
							}

							++index;
						}

						if (filteredItems.size() > 0) {
							if (!PathUtil.isDestInside(folder, filteredItems)) {
								activity.dropFiles(filteredItems, folder, side);
							} else {
								ToastUtil.show(activity, this.activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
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

		public ListFilesTask(BaseFileAdapter newAdapter, boolean restoreScroll) {
			this.adapter = newAdapter;
			this.restoreScroll = restoreScroll;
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
		protected Void doInBackground(Void... params) {
			try {
				ArrayList files = new ArrayList();
				File path = this.adapter.directory;
				String[] names = path.list();
				if ((names != null) && (names.length > 0)) {
					int count = names.length;

					for (int i = 0; i < count; ++i) {
						if (!showHidden) {
							if (names[i].length() <= 0 || names[i].charAt(0) != '.') {
								files.add(new File(path, names[i]));
							}
						} else {
							files.add(new File(path, names[i]));
						}
					}
				}

				if (this.stopped) {
					return null;
				}

				if (files.size() == 0) {
					return null;
				}

				File[] fileArray = new File[files.size()];
				files.toArray(fileArray);
				files.clear();
				fileSorter.sort(fileArray);
				if (this.stopped) {
					return null;
				}

				int totalLen = fileArray.length;

				for (int index = 0; index < totalLen; ++index) {
					File file = fileArray[index];
					FileItem item = new FileItem(file);
					if (file.isFile()) {
						item.type = 1;
						BaseFileAdapter currentAdapter = this.adapter;
						if ((currentAdapter.focusFile != null) && (currentAdapter.focusIsFile)
								&& (currentAdapter.focusFile.getName().equals(item.name))) {
							if ((savedScrollPos == -1) && (savedScrollTop == 0)) {
								savedScrollPos = index;
								savedScrollTop = 0;
							}
							currentAdapter.focusFile = null;
						}
					} else if (file.isDirectory()) {
						item.type = 2;
						FileUtil.fillItemforFolderChildCount(activity, item);
						BaseFileAdapter currentAdapter = this.adapter;
						if ((currentAdapter.focusFile != null) && (!currentAdapter.focusIsFile)
								&& (currentAdapter.focusFile.getName().equals(item.name))) {
							item.lastVisited = true;
							if ((savedScrollPos == -1) && (savedScrollTop == 0)) {
								savedScrollPos = index;
								savedScrollTop = 0;
							}
							currentAdapter.focusFile = null;
						}
					}
					adapter.loadedItems.add(item);
				}

				return null;
			} catch (Exception e) {
				stopped = true;
				LogUtil.e(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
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
		public boolean onTouch(View view, MotionEvent event) {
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
		public boolean accept(File file) {
			String name = file.getName();
			return name == null || name.length() < 1 || name.charAt(0) != 46;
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
							ScrollPosition scrollPos = (ScrollPosition) this.scrollStack.pop();
							this.savedScrollPos = scrollPos.position;
							this.savedScrollTop = scrollPos.offset;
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
								ScrollPosition scrollPos = (ScrollPosition) this.scrollStack.pop();
								this.savedScrollPos = scrollPos.position;
								this.savedScrollTop = scrollPos.offset;
							}
						} else {
							this.pushScrollPosition();
						}

						this.navigateTo(itemFile, this.currentDir);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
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

				File volumeDir = AppSettings.storageVolumes.get(i);
				if ((volumeDir.exists()) && (volumeDir.canRead())) {
					BitmapDrawable icon = sdCardIcon;
					if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), volumeDir)) {
						icon = phoneIcon;
					}

					displayTitle = volumeDir.getName();
					volumeList.add(new MenuItem2(new SpannableStringBuilder(displayTitle + "\n" + volumeDir.getAbsolutePath()), i, icon, null));
				}
			}

			this.detailDialog.setCallback(this.detailCallback);
			this.detailDialog.setItems(volumeList);
			this.detailDialog.setTag(null);
			this.detailDialog.scrollToTop();
			this.detailDialog.show();
		}
	}

	public boolean navigateUp() {
		try {
			if (!this.topDir.equals(this.currentDir) && !this.rootDir.equals(this.currentDir)) {
				resetScrollPosition();
				if (!this.scrollStack.isEmpty()) {
					ScrollPosition scrollPos = (ScrollPosition) this.scrollStack.pop();
					this.savedScrollPos = scrollPos.position;
					this.savedScrollTop = scrollPos.offset;
				}

				this.navigateTo(this.currentDir.getParentFile(), this.currentDir);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogUtil.e(e);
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
				ToastUtil.show(this.activity, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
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
			ToastUtil.show(context, context.getString(R.string.select_all), Toast.LENGTH_SHORT);
		}

	}

	public void setHighlight(boolean highlight) {
		if (highlight) {
			this.listBorder.setVisibility(View.VISIBLE);
			this.listBorder.setBackgroundResource(R.drawable.fc_listview_focus_border);
		} else {
			this.listBorder.setVisibility(View.INVISIBLE);
			this.listBorder.setBackgroundResource(R.drawable.fc_listview_border);
		}

	}

	@Override
	public void onClick(View view) {
		if (this.pathNav == view && !this.activity.showingResult.get()) {
			this.showVolumeMenu();
		}

	}

	@Override
	public void onDrop(int position, int targetPosition) {
		if (adapter != null) {
			ArrayList selectedItems = new ArrayList();
			ArrayList items = adapter.getItems();
			if (items != null) {
				Iterator i = items.iterator();

				while (i.hasNext()) {
					FileItem item = (FileItem) i.next();
					if (item.selected) {
						selectedItems.add(item);
					}
				}

				FileItem draggedItem = (FileItem) adapter.getItem(position);
				FileItem targetItem = (FileItem) adapter.getItem(targetPosition);
				if (draggedItem != null && targetItem != null) {
					FileItem selected;
					int index = 0;
					while (true) {
						if (index >= selectedItems.size()) {
							selected = new FileItem(draggedItem.file);
							selected.selected = true;
							selectedItems.add(selected);
							break;
						}

						selected = (FileItem) selectedItems.get(index);
						if (selected == draggedItem) {
							break;
						}

						++index;
					}

					if (selectedItems.size() > 0) {
						if (!PathUtil.isDestInside(targetItem.file, selectedItems)) {
							this.activity.dropFiles(selectedItems, targetItem.file, this.side);
						} else {
							ToastUtil.show(this.activity, this.activity.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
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

	public void setActive(boolean active) {
		if (active) {
			this.pathNav.setBorderColor(Color.GREEN);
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

		this.highlighted = active;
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
			ToastUtil.show(context, context.getString(R.string.deselect_all), Toast.LENGTH_SHORT);
		}

	}

}
