package org.test.flashtest.browser.googledrive;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cache.FileItemCache;
import app.dialog.MenuItem2;
import app.dropbox.browser.FileEntry;
import app.notes.DelimitedSplitter;
import app.overlay.GuideOverlay;
import settings.AppSettings;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import dialog.ResultCallback2;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.browser.helpers.DropListener;
import model.FileItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.googledrive.task.CopyFileTask;
import org.test.flashtest.browser.googledrive.task.MoveFileTask;
import org.test.flashtest.browser.googledrive.task.UploadFileTask2;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import worker.TaskQueue;

/**
 * Activity that browses Google Drive folders in a list or grid view. It handles copy, move and
 * upload of entries, pull-to-refresh and drop targets.
 */
public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "GoogleDriveFileBrowserAct";
	/**
	 * Static, so the tasks started from any instance of this activity share one Drive client.
	 */
	static Drive driveService;
	private static boolean canUpload = true;

	private final String downloadDirKey = "GoogleDrive_DownloadDir";
	private final String uploadDirKey = "GoogleDrive_UploadDir";
	private final int stateBrowse = 1;
	private final int stateSelect = 2;
	private final int stateCopy = 3;
	private final int stateMove = 4;
	public String currentPath = "";
	private final String rootPath = "/";
	private String rootFolderId = "";
	/**
	 * Maps a folder path key to its Drive folder id. uploadFiles sends nothing when the key has no
	 * id or an empty one.
	 */
	private Hashtable folderIdByPath = new Hashtable();
	private long lastActionTime = 0L;
	private final int viewModeList = 0;
	private final int viewModeGrid = 1;
	private String filterText = "";
	private String searchKeyword = "";
	private AtomicBoolean searchRunning = new AtomicBoolean(false);
	private ProgressDialog progressDialog = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private String filterType = "all";
	private String includeSubfolders = "false";
	private String filterName = "";
	private String filterMinSize = "";
	private String filterMaxSize = "";
	private final int searchDelay = 300;
	private int dropTargetRow = 0;
	private Runnable delayedRunnable = new Runnable() {
		@Override
		public void run() {
			runDelayedAction();
		}
	};
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			// The new task is created and started while holding the activity's lock, so another
			// path that locks the activity never sees a half-replaced searchTask.
			synchronized (GoogleDriveFileBrowserAct.this) {
				searchTask = new SearchTask(searchKeyword);
				searchTask.startTask(new Void[]{null});
			}
		}
	};
	String pendingPath = null;
	String[] pendingPaths = null;
	Handler handler = new Handler();
	ProgressDialog loadingDialog = null;
	final TaskQueue textViewerQueue = new TaskQueue("TextViewer");

	private Spinner folderSpinner;
	private ImageView shortCutBtn;
	private ShortCutAdapter shortCutAdapter;
	private ImageView copyOptionBtn;
	private FileItemCache itemCache;
	private EditText filterEditText;
	private SystemDetailDialog systemDetailDialog;
	private ViewGroup folderSearchBar;
	private ResultCallback2 detailCallback;
	private HorizontalScrollView pathScrollView;
	private DisplayOptions displayOptions;
	private LinearLayout pathLayout;
	private SwipeRefreshLayout swipeRefresh;
	private ViewGroup bottomBar;
	private ViewGroup bottomLayout;
	private TextView selectedCountText;
	private ImageView copyInfoIcon;
	private ViewGroup bottomCopyMoveLayout;
	private Button copyOkBtn;
	private Button copyCancelBtn;
	private View emptyView;
	ListAdapter2 listAdapter;
	GridAdapter gridAdapter;
	private LayoutInflater inflater;
	private ColorStateList defaultTextColors;
	private Drawable originalTitleBackground;
	TextViewerTask textViewerTask;
	private GuideOverlay guideOverlay;
	private boolean dragDropEnabled;
	private int itemTextSize;
	private boolean largeIcons;
	private boolean loggedIn;
	private boolean sortByName;
	private boolean sortByDate;
	private boolean cancelRequested;
	private boolean allSelected;
	private boolean sortBySize;
	private ArrayList copiedFiles;
	private String userDisplayName;
	private ArrayList selectedPaths;
	private GoogleAccountCredential credential;
	private FileThumbNail thumbNail;
	private BitmapDrawable popupMenuIcon;
	private BitmapDrawable bookmarkIcon;
	private View commandLayout;
	private ImageButton popupMenuBtn;
	private TextView copyInfoText;
	private int popupMode;
	private MediaEventReceiver mediaReceiver;
	private ViewGroup filterMoveLayout;
	private boolean backPressed;
	private CloudFolderSearchTextView folderSearchText;
	private long backPressedTime;
	private ImageView folderSearchCancelIcon;
	private ProgressBar folderSearchProgress;
	private boolean pendingReload;
	private SearchTextWatcher filterWatcher;
	private int displayMode;
	private int pageNumber;
	private FileEntry fileEntry;
	private SearchTask searchTask;
	private long lastFetchTime;
	private long lastUpdateTime;
	private ContextMenuDialog contextMenu;
	private Toolbar toolBar;
	private ResultCallback2 contextMenuListener;

	/**
	 * Reloads the current folder when external storage is ejected, removed, unmounted or shared.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {
		public IntentFilter createFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file: URI. A filter without a data scheme matches only
			// intents with no data, so these events would never arrive.
			filter.addDataScheme("file");
			return filter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "Received MEDIA event: " + intent);
			// A finishing activity skips the reload, so no folder load starts while it is being
			// torn down.
			if (!isFinishing()) {
				reloadPath();
			}
		}
	}

	/**
	 * Opens a file with an explicitly chosen viewer, or by its type when openAsType is 0. The
	 * numeric cases are the ids that showItemMenu assigns to its entries. Entry, timestamps and
	 * mode are recorded first so they are set before any viewer starts.
	 */
	private void openByType(FileItem fi, File file, int openAsType) {
		pageNumber = openAsType;
		fileEntry = fi.entry;
		lastFetchTime = file.lastModified();
		lastUpdateTime = System.currentTimeMillis();
		switch (openAsType) {
			case 64 :
				Util.startInternalTxtViewer(this, file, false);
				break;
			case 65 :
				Util.startImgViewer(GoogleDriveFileBrowserAct.this, file, false);
				break;
			case 66 :
				Util.startAudio(GoogleDriveFileBrowserAct.this, file, false);
				break;
			case 67 :
				Util.startVideo(GoogleDriveFileBrowserAct.this, file, true);
				break;
			case 31 :
				Intent ri = new Intent(GoogleDriveFileBrowserAct.this, ImagePreViewActivity.class);
				ri.putExtra("imagepath", fi.entry.label);
				startActivity(ri);
				break;
			case 30 :
				Intent hi = new Intent(GoogleDriveFileBrowserAct.this, HexViewerActivity.class);
				hi.putExtra("filepath", fi.entry.label);
				startActivity(hi);
				break;
			case 82 :
				Intent iv = new Intent(GoogleDriveFileBrowserAct.this, ComicViewerFastActivity.class);
				iv.putExtra("imagepath", fi.entry.label);
				startActivity(iv);
				break;
			// Send, send-to-all, preview and archive actions work on fi.file, so it is rebuilt
			// from the entry label first.
			case 23 :
				fi.file = new File(fi.entry.label);
				sendFile(fi);
				break;

			case 80 :
				fi.file = new File(fi.entry.label);
				sendFileToAll(fi);
				break;

			case 81 :
				fi.file = new File(fi.entry.label);
				previewFile(fi);
				break;

			case 25 :
				fi.file = new File(fi.entry.label);
				openArchiveEntry(fi);
				break;
			case 87 :
				openTextFile(file);
				break;

		}
		// Default action: choose the viewer by file type (0xf0 masks the type group)
		if (openAsType == 0) {
			// The exact type 32 is tested before the 0xf0 groups. For example, 97 (0x61) falls in
			// group 96 but is caught by the exact check before the group test, so it opens
			// internally. 98 goes to the external text viewer.
			int type = fi.mediaType;
			if (type == 32) {
				Util.startSwfViewer(this, file, false);
			} else if ((type & 0xf0) == 16) {
				Util.startImgViewer(this, file, false);
			} else if ((type & 0xf0) == 48) {
				Util.startAudio(this, file, false);
			} else if ((type & 0xf0) == 64) {
				Util.startVideo(this, file, false);
			} else if ((type & 0xf0) == 80) {
				openArchiveEntry(fi);
			} else if ((type == 96) || (type == 97)) {
				Util.startInternalTxtViewer(this, file, false);
			} else if ((type & 0xf0) == 96) {
				Util.startExternalTxtViewer(this, file, type, false);
			}
			else if (type == 33) {
				Util.startPdfViewer(this, file, false);
			}
			else if (type == 35) {
				Util.startApk(this, file, false);
			}
			else if (type == 36) {
				Util.startHtmlViewer(this, file, false);
			} else {
				// Code files open in the code viewer only while codeViewerEnabled is set.
				// Otherwise they go to the same fallback as unknown types.
				if (Util.isSupportedCodeFile(fi.extension)) {
					if (!AppSettings.getInstance().codeViewerEnabled) {
						Util.startRelativeViewer(this, file, false);
					} else {
						openFile(file);
					}
				} else {
					Util.startRelativeViewer(this, file, false);
				}
			}
		}

		// After any open, an image without a thumbnail gets one built from the local file. A
		// failure is only logged, so the viewer launch above is never undone.
		if (((fi.mediaType & 0xf0) == 16) && (fi.thumbnail == null)) {
			try {
				Bitmap bm = BitmapUtil.getThumbnailFromFile(GoogleDriveFileBrowserAct.this, file.getAbsolutePath());
				if (bm != null) {
					fi.thumbnail = bm;
					notifyAdapterChanged();
					return;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Rebuilds the breadcrumb bar for browseFolder. Each kept token's File uses the running
	 * prefix. Tokens "a" then "b" give "a" then "/a/b". An empty path still shows a single "/"
	 * crumb.
	 */
	private void updatePathBar(String browseFolder) {
		pathLayout.removeAllViews();

		ArrayList pathList = new ArrayList();
		if (browseFolder.length() > 0) {
			StringBuilder fsb = new StringBuilder();
			DelimitedSplitter tokens = new DelimitedSplitter(browseFolder, "/");
			while (tokens.hasMoreTokens()) {
				String token = tokens.nextToken();
				if (StringUtils.isNotNull(token)) {
					if (fsb.length() > 0) {
						pathList.add(new File(fsb + "/" + token));
					} else {
						pathList.add(new File(token));
					}
				} else if (pathList.size() == 0) {
					pathList.add(new File("/"));
				}
				fsb.append("/" + token);
			}
		}
		if (pathList.size() == 0) {
			pathList.add(new File("/"));
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < pathList.size(); i++) {
			File dir = (File) pathList.get(i);
			View ll = inflater.inflate(R.layout.file_browser_include_address_item, null);

			ImageView nextImg = (ImageView) ll.findViewById(R.id.rightArrowIv);
			ImageView mainImg = (ImageView) ll.findViewById(R.id.iconIv);

			TextView pathTv = (TextView) ll.findViewById(R.id.nameTv);
			String name = dir.getName();
			// new File("/").getName() is empty, so the root crumb shows its path instead.
			if (TextUtils.isEmpty(name)) {
				name = dir.getPath();
			}
			pathTv.setText(name);

			mainImg.setVisibility(View.GONE);

			// The first crumb has no leading arrow.
			if (i == 0) {
				nextImg.setVisibility(View.GONE);
			}

			ll.setTag(dir);
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						File dir = (File) v.getTag();
						openFolderPath(dir.getPath(), false);
					}
				}
			});

			// The last crumb is the current folder and is highlighted.
			if (i == pathList.size() - 1) {
				pathTv.setTextColor(0xFF3C9B6F);
			}

			UIControlUtil.viewBackGroundSelector(ll, this);
			pathLayout.addView(ll);
		}

		// Posted so the scroll runs after the new crumbs are laid out. This keeps the current
		// folder visible at the right end.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Opens the local browser at the folder holding file, or at file itself if it is a directory.
	 * Returns false only when a plain file has no parent.
	 */
	private boolean openInBrowserRoot(File file) {
		String rootPhysicalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// get file's real parent folder
		String filepath = null;
		if (file.isDirectory()) {
			filepath = file.getAbsolutePath();
		} else {
			filepath = file.getParent();
		}
		if (filepath == null) {
			return false;
		}
		filepath.contains(rootPhysicalPath);
		Intent i = new Intent();
		i.setClass(getApplicationContext(), ScrollMain.class);
		i.putExtra("startpath", filepath);
		i.putExtra("browserroot", filepath);
		// The extra key is spelled as ScrollMain reads it.
		i.putExtra("lauchfile", file.getName());

		startActivity(i);
		return true;
	}

	/**
	 * Copies entries into the folder named by folderKey. The list is copied first, so the caller
	 * may reuse its own list while the task runs. The copy is cleared once the task reports back.
	 */
	private void copyFiles(final String folderKey, final ArrayList fileNames) {
		if (!loggedIn) {
			return;
		}
		prepareFileTask();

		final ArrayList fName = new ArrayList();
		fName.addAll(fileNames);

		new CopyFileTask(this, driveService, fName, folderKey, new ResultCallback2() {
			public void onResult(Boolean result) {
				reloadPath();
				fName.clear();
			}

			@Override
			public void run(Object result) {
				onResult((Boolean) result);
			}
		}).startTask(new Void[]{null});

	}

	/**
	 * Builds the long-press menu. Each id here must match a case in openByType. Kind 1 is a file
	 * and kind 2 is a folder. Only files get open-as, send, hex and editor entries.
	 */
	private void showItemMenu(FileItem fi) {
		showContextMenu();
		ArrayList items = new ArrayList();
		items.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));
		if (fi.type == 1) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_openas), 22, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 23, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 80, null, null));
		}
		if (((fi.mediaType & 0xf0) == 80) || (fi.mediaType == 35)) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_extractzip), 25, null, null));
			int type = fi.mediaType;
			if (type == 80 || type == 85 || type == 86 || type == 82 || type == 92 || type == 93 || type == 35 || type == 81) {
				items.add(new MenuItem2(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
				// Type 86 is the one listed archive type that gets no comic viewer entry.
				if (fi.mediaType != 86) {
					items.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}
			}
		}
		if (fi.type == 1) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_hexviewer), 30, null, null));
			if ((fi.mediaType & 0xf0) == 16) {
				items.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
				items.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
			}
			items.add(new MenuItem2(getString(R.string.fun_text_editor), 87, null, null));
		}
		contextMenu.setTitleText(fi.title);
		if (fi.type == 1) {
			int pageType = fi.mediaType;

			if ((pageType & 0xf0) == 16) {

				// Images use their loaded thumbnail as the menu logo. Other files use the icon for
				// their type.
				if (fi.thumbnail != null) {
					BitmapDrawable bd = new BitmapDrawable(fi.thumbnail);
					contextMenu.setLogo(bd);
				} else {
					contextMenu.setLogo(thumbNail.mImgFileDrawable);
				}

			} else {
				BitmapDrawable bd = thumbNail.getDrawable(pageType);
				contextMenu.setLogo(bd);
			}
		} else if (fi.type == 2) {
			contextMenu.setLogo(thumbNail.mFolderDrawable);
		} else {
			contextMenu.setLogo(thumbNail.mUnknownDrawable);
		}
		contextMenu.setTitleBarShown(true);
		contextMenu.setItems(items);
		contextMenu.setTag(fi);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Uploads only paths that exist locally. The caller's list is always cleared, even when
	 * nothing is uploaded. With no existing file a toast is shown. Without a folder id for
	 * folderKey nothing is sent.
	 */
	private void uploadFiles(final String folderKey, final ArrayList filePaths, boolean backup) {
		if (!loggedIn) {
			return;
		}
		prepareFileTask();

		ArrayList files = new ArrayList();
		for (String p : (ArrayList<String>) filePaths) {
			File f = new File(p);
			if (f.exists()) {
				files.add(f);
			}
		}
		filePaths.clear();
		if (files.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
			return;
		}
		String folderId = (String) folderIdByPath.get(folderKey);
		if (!TextUtils.isEmpty(folderId)) {
			new UploadFileTask2(this, driveService, files, folderId, backup, new ResultCallback2() {
				public void onResult(Boolean result) {
					reloadPath();
				}

				@Override
				public void run(Object result) {
					onResult((Boolean) result);
				}
			}).startTask(new Void[]{null});
		}
	}

	/**
	 * Moves entries into folderKey. The source folder is the first entry's rootId, so the list
	 * must be non-empty and all entries should share that folder.
	 */
	private void moveFiles(final String folderKey, final ArrayList fileNames) {
		if (!loggedIn) {
			return;
		}
		prepareFileTask();
		final ArrayList fName = new ArrayList();
		fName.addAll(fileNames);
		String srcFolderId = ((FileEntry) fName.get(0)).rootId;

		new MoveFileTask(this, driveService, fName, srcFolderId, folderKey, new ResultCallback2() {
			public void onResult(Boolean result) {
				reloadPath();
				fName.clear();
			}

			@Override
			public void run(Object result) {
				onResult((Boolean) result);
			}
		}).startTask(new Void[]{null});
	}

	/**
	 * Reloads the current folder without adding a history step. An empty current path means the
	 * root.
	 */
	final void reloadPath() {
		backPressed = false;
		String folder = currentPath;
		if (TextUtils.isEmpty(folder)) {
			folder = "/";
		}
		openFolderNoHistory(folder);
	}

	/**
	 * Reloads only when logged in and the active adapter is missing or shows no items.
	 */
	private void reloadIfEmpty() {
		if (loggedIn) {
			int count = 0;
			if (viewMode == 0) {
				if (listAdapter != null) {
					count = listAdapter.getCount();
				}
			} else {
				if (gridAdapter != null) {
					count = gridAdapter.getCount();
				}
			}
			if (count == 0) {
				reloadPath();
			}
		}
	}

	private void saveAccountName(String accountname) {
		SharedPreferences settings = getSharedPreferences("prefs_googledrive", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ACCESS_ACCOUNT_NAME", accountname);
		// commit() writes synchronously, so the account name is stored before this returns.
		editor.commit();
	}

	private void notifyAdapterChanged() {
		if (viewMode == 0) {
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		} else {
			if (gridAdapter != null) {
				gridAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs only if cancelRequested is set or group command 12 is accepted. The flag flips even
	 * when the active adapter is null.
	 */
	private void toggleSelectAll() {
		if (cancelRequested || sendGroupCommand(12)) {
			if (viewMode == 0) {
				if (listAdapter != null) {
					if (!allSelected) {
						listAdapter.selectAll();
					} else {
						listAdapter.clearSelection();
					}
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if (gridAdapter != null) {
					if (!allSelected) {
						gridAdapter.selectAll();
					} else {
						gridAdapter.clearSelection();
					}
					gridAdapter.notifyDataSetChanged();
				}
			}
			allSelected = !allSelected;
		}
	}

	private void invertAllSelection() {
		if (cancelRequested || sendGroupCommand(12)) {
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.invertSelection();
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.invertSelection();
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void selectMatching(String nameFilter, String typeFilter, String minSizeFilter, String maxSizeFilter) {
		if (cancelRequested || sendGroupCommand(12)) {
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.selectByFilter(nameFilter, typeFilter, minSizeFilter, maxSizeFilter);
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.selectByFilter(nameFilter, typeFilter, minSizeFilter, maxSizeFilter);
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void selectFoldersOnly() {
		if (cancelRequested || sendGroupCommand(12)) {
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.selectFolders();
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.selectFolders();
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
			final String s = arg0.toString();
			// Unchanged text is ignored, so re-setting the same filter never triggers another
			// load.
			if (s.equals(filterText)) {
				return;
			}

			filterText = s;
			loadPathAsync(s);
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
	}

}
