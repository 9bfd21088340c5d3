/*
 * Browses a Google Drive account as a folder tree inside a tabbed group activity, and lets the
 * user open, download, upload, copy, move, delete, rename and select entries. Navigation goes
 * through loadFolder, which builds a fresh ListAdapter2 or GridAdapter whose constructor starts a
 * FileListTask; that task lists the folder's children by Drive id and records every subfolder id
 * in folderIdByPath, keyed by the path strings that later navigation, uploads, pastes and new
 * folders look up. Opening a file first makes a local copy under StoragePaths.driveDir through
 * OpenFileTask, then openByType picks a viewer, and onResume offers to upload a copy changed in
 * the text editor. The shared Drive client lives in the static driveService, built in
 * connectDriveAccount or onActivityResult, and most remote actions return early unless loggedIn is
 * set. Multi-select, refresh, sorting and folder creation are requested from the hosting group
 * activity through sendGroupCommand.
 */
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
import app.quickaction.TutorialOverlay;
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
import org.test.flashtest.util.Urix;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import tasks.TaskQueue;
import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewStub;
import android.view.Window;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.About;
import java.io.IOException;
import java.util.Iterator;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.googledrive.task.OpenFileTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import app.dialog.DialogHelper2;
import ui.DriveHelper;
import prefs.AppPrefs;
import prefs.StoragePaths;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.AdapterView;
import android.widget.Toast;
import ftp.command.RemoteFile;
import java.util.Collections;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextViewAdapter;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ScreenUtil;
import app.log.Logger;
import cache.ThumbnailCache;
import dialog.BiCallback;
import android.widget.ListView;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.googledrive.task.CreateFolderTask;
import org.test.flashtest.browser.googledrive.task.DeleteFileTask;
import org.test.flashtest.browser.googledrive.task.DownloadFileTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.ProgressDialogX;
import app.details.FileDetailsDialog;
import android.accounts.AccountManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import com.google.android.gms.auth.UserRecoverableAuthException;
import java.util.Stack;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ThemeUtil;
import app.browser.helpers.DragDropHelper;
import android.view.KeyEvent;
import popupmenu.ActionListener;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.googledrive.task.AccountTask;
import org.test.flashtest.browser.googledrive.task.SaveFileTask;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.util.CommonUtil;
import android.app.Dialog;
import java.util.SortedSet;
import java.util.TreeSet;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask;
import app.image.CloudImageLoader;
import imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import app.log.AbortableThread;
import android.widget.BaseAdapter;
import com.google.api.services.drive.model.FileList;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import config.AppConstants;

public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "GoogleDriveFileBrowserAct";
	/**
	 * Shared Drive client. It is built in connectDriveAccount for a saved account or in
	 * onActivityResult after the picker, and it is also handed to the group activity. Every Drive
	 * task started here, plus the thumbnail loader, is given this instance.
	 */
	static Drive driveService;
	/**
	 * Gates uploadSelectedFiles, downloadSelected and the re-upload offer in onResume; it starts
	 * true and is static, so one value covers every instance of the activity.
	 */
	private static boolean canUpload = true;

	private final String downloadDirKey = "GoogleDrive_DownloadDir";
	private final String uploadDirKey = "GoogleDrive_UploadDir";
	private final int stateBrowse = 1;
	private final int stateSelect = 2;
	private final int stateCopy = 3;
	private final int stateMove = 4;
	/**
	 * Drive path of the folder on screen, made of slash-separated names starting at "/". It is
	 * also the key into folderIdByPath whenever an upload, paste or new folder needs the current
	 * folder's Drive id. loadFolder and the adapter constructors set it; it is empty until the
	 * first listing.
	 */
	public String currentPath = "";
	private final String rootPath = "/";
	/**
	 * Empty until the first FileListTask asks Drive for the account's root folder id. That task
	 * then stores it under "/" in folderIdByPath, and later tasks skip the lookup.
	 */
	private String rootFolderId = "";
	/**
	 * Maps a display path such as "/docs/work" to the Drive folder id. Only FileListTask fills it,
	 * as folders are listed, so a path resolves only after its parent has been listed. Adapter
	 * constructors finish the activity when a non-root folder's parent has no entry, and uploads
	 * and pastes quietly return when the current path has none.
	 */
	private Hashtable folderIdByPath = new Hashtable();
	/**
	 * Time of the last accepted action. It drops repeats: context menu results within 500 ms and
	 * file taps in onItemClicked within 1000 ms.
	 */
	private long lastActionTime = 0L;
	private final int viewModeList = 0;
	private final int viewModeGrid = 1;
	/**
	 * Last text seen by SearchTextWatcher. An edit that leaves the text equal to it does not
	 * schedule another search. The filter icon resets it before clearing the box.
	 */
	private String filterText = "";
	private String searchKeyword = "";
	private AtomicBoolean searchRunning = new AtomicBoolean(false);
	private ProgressDialog progressDialog = null;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The five values from the detailed select dialog are kept so the dialog reopens with the last
	 * choices. filterType is one of "all", "file" or "folder", as tested in
	 * showDetailedSelectDialog, and includeSubfolders holds the string "true" or "false".
	 */
	private String filterType = "all";
	private String includeSubfolders = "false";
	private String filterName = "";
	private String filterMinSize = "";
	private String filterMaxSize = "";
	private final int searchDelay = 300;
	private int dropTargetRow = 0;
	/**
	 * Posted by scheduleLoad after a 100 ms delay. pendingPath holds the filter text given to
	 * scheduleLoad, and the new SearchTask checks the rows whose names match it. It is
	 * synchronized with scheduleLoad and stopFolderSearch, so loadTask is not replaced while
	 * another thread stops it.
	 */
	private synchronized void runDelayedAction() {
		loadTask = new SearchTask(pendingPath);
		loadTask.startTask(new Void[]{null});
	}

	/**
	 * The delayed start of the filter search. scheduleLoad posts it and stopFolderSearch removes
	 * it, so a burst of keystrokes inside the delay runs only one search.
	 */
	private Runnable delayedRunnable = new Runnable() {
		@Override
		public void run() {
			runDelayedAction();
		}
	};
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (GoogleDriveFileBrowserAct.this) {
				searchTask = new SearchTask(searchKeyword);
				searchTask.startTask(new Void[]{null});
			}
		}
	};
	/**
	 * Filter text handed from scheduleLoad to runDelayedAction; it is overwritten by each new
	 * keystroke before the delay expires.
	 */
	String pendingPath = null;
	String[] pendingPaths = null;
	Handler handler = new Handler();
	/**
	 * Spinner shown by openFile while CodeViewTask finds the file's charset. openFile does nothing
	 * while it is non-null. CodeViewTask's posted runnable or cleanUpTasks dismisses it and sets
	 * it back to null.
	 */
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
	/**
	 * Only the adapter that matches viewMode is ever created, and the other stays null. That is
	 * why nearly every method branches on viewMode and checks for null before using the adapter.
	 */
	ListAdapter2 listAdapter;
	GridAdapter gridAdapter;
	private LayoutInflater inflater;
	/**
	 * Text colors read from a sample row in onCreate. Each bind resets the name to them because a
	 * recycled row may have been tinted for a lastVisited folder.
	 */
	private ColorStateList defaultTextColors;
	/**
	 * Background of the group window's title bar, saved in onCreate before the bar is painted
	 * blue. updateAccountTitle puts it back once the account name is known, then clears the field
	 * so that happens once.
	 */
	private Drawable originalTitleBackground;
	CodeViewTask textViewerTask;
	private TutorialOverlay guideOverlay;
	private boolean dragDropEnabled;
	private int itemTextSize;
	private boolean largeIcons;
	/**
	 * True once a Drive client exists for a chosen account. It is set false when an auth error
	 * starts the recovery screen. Background threads read and write it too, which is why worker
	 * code checks it again before touching the UI.
	 */
	private boolean loggedIn;
	/**
	 * The four sort flags are passed to applySortMode by position. sortByName is the ascending
	 * flag, sortByDate the separate flag, sortBySize the folder-first flag and sortByType the
	 * ignore-case flag. onCreate reads them from the preference keys that match those roles.
	 */
	private boolean sortByName;
	private boolean sortByDate;
	/**
	 * Always equal to multiSelectMode, since toggleMultiSelect sets both together. While true, row
	 * taps toggle checks instead of opening, the bulk selection methods skip the group command,
	 * and rows show their check marks.
	 */
	private boolean cancelRequested;
	/**
	 * Whether the last toggleSelectAll selected every row. It picks the select or deselect label
	 * in the menus and flips after each toggle.
	 */
	private boolean allSelected;
	private boolean sortBySize;
	/**
	 * Drive entries gathered by showCopyMoveBar. They wait here until the OK button pastes them
	 * into the folder then on screen; the paste, the cancel button and onDestroy clear it.
	 */
	private ArrayList<FileEntry> copiedFiles;
	private String userDisplayName;
	/**
	 * Local file paths read by the upload branches of performPaste and onPasteRequest and by the
	 * paste info list; those branches clear it after use.
	 */
	private ArrayList selectedPaths;
	private GoogleAccountCredential credential;
	private FileThumbNail thumbNail;
	private BitmapDrawable popupMenuIcon;
	private BitmapDrawable bookmarkIcon;
	private View commandLayout;
	private ImageButton popupMenuBtn;
	private TextView copyInfoText;
	/**
	 * With 0, the popup button opens the bulk action menu. With 1, the button shows the bookmark
	 * icon and a click does nothing.
	 */
	private int popupMode;
	private MediaEventReceiver mediaReceiver;
	private ViewGroup filterMoveLayout;
	/**
	 * backPressed and backPressedTime implement closing on a second back press. Navigation, row
	 * taps and any key other than back clear the flag, so the two presses must come in a row.
	 */
	private boolean backPressed;
	private CloudFolderSearchTextView folderSearchText;
	private long backPressedTime;
	private ImageView folderSearchCancelIcon;
	private ProgressBar folderSearchProgress;
	private boolean pendingReload;
	private SearchTextWatcher filterWatcher;
	private int displayMode;
	/**
	 * Holds the openAsType of the last openByType call. onResume offers a re-upload only when it
	 * is 87, the text editor entry built in showFileMenu, and loadFolder and onResume reset it to
	 * 0.
	 */
	private int pageNumber;
	/**
	 * Entry of the file last opened from Drive. The re-upload check in onResume reads its local
	 * path, Drive id and display path.
	 */
	private FileEntry fileEntry;
	private SearchTask searchTask;
	/**
	 * Last-modified time of the local copy when it was opened. A newer time on resume means the
	 * copy was edited after opening.
	 */
	private long lastFetchTime;
	/**
	 * Time the file was opened. onResume skips the re-upload check until more than 2 seconds have
	 * passed since then.
	 */
	private long lastUpdateTime;
	private ContextMenuDialog contextMenu;
	private Toolbar toolBar;
	private ResultCallback2 contextMenuListener;

    /**
     * Reloads the listing when storage is ejected, removed, unmounted or shared. onCreate
     * registers it and onDestroy unregisters it.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // These media broadcasts carry a file: URI as their data, and an IntentFilter with no
            // data scheme does not match intents that have data, so without this line onReceive
            // would never run.
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received MEDIA event: " + intent);
            // A broadcast can still arrive while the activity is closing; reloading then would
            // build adapters for a window that is going away.
            if (isFinishing()) return; // check finishing
            reloadPath();
        }
    }

	/**
	 * Opens a file with an explicitly chosen viewer, or by its type when openAsType is 0. The
	 * numeric cases are the ids that createContextMenu assigns to its entries. Entry, timestamps and
	 * mode are recorded first so they are set before any viewer starts.
	 */
	private void openByType(FileItem fi, File file, int openAsType) {
		// These four fields feed the re-upload check in onResume, which looks for pageNumber 87
		// and compares the copy's current timestamp with lastFetchTime. They are set before the
		// switch so they are in place when any viewer starts.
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
			// The viewers started by activity here get the local copy's path from entry.label,
			// which openOrDownloadFile fills before calling this method, rather than the File
			// argument.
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
			// Share, send, preview and extract all work on fi.file, so it is rebuilt from the
			// cached local path first.
			case 23 :
				fi.file = new File(fi.entry.label);
				shareFile(fi);
				break;

			case 80 :
				fi.file = new File(fi.entry.label);
				sendFileIntent(fi);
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
			// Example: a mediaType of 0x13 masks to 0x10, which is 16, and goes to the image
			// viewer. Exact values are tested where a group test would catch them too early or not
			// at all.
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
				// 96 and 97 reach the internal text viewer only because they are tested before the
				// broader 96 group below, which sends the other members of that group to the
				// external text viewer.
				Util.startInternalTxtViewer(this, file, false);
			} else if ((type & 0xf0) == 96) {
				Util.startExternalTxtViewer(this, file, type, false);
			}
			else if (type == 33) {
				// 33, 35 and 36 share the 32 group with the SWF case above, but each is matched
				// exactly and has its own viewer.
				Util.startPdfViewer(this, file, false);
			}
			else if (type == 35) {
				Util.startApk(this, file, false);
			}
			else if (type == 36) {
				Util.startHtmlViewer(this, file, false);
			} else {
				// Anything left unmatched goes to the generic viewer. The one exception is a
				// supported code file with codeViewerEnabled set, which goes through openFile and
				// its charset check.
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

		// After an image-group file has been opened, its thumbnail is built from the local copy if
		// the row has none yet, and the list is refreshed so the new icon appears.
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
	 * Rebuilds the breadcrumb bar for a Drive path. Each crumb is tagged with its File and reopens
	 * that folder without adding history when tapped. The last crumb, the folder on screen, is
	 * colored, and the bar scrolls to its right end.
	 */
	private void updatePathBar(String browseFolder) {
		pathLayout.removeAllViews();

		// Each non-empty token adds a crumb for the path up to and including it, built from the
		// prefix collected in fsb. java.io.File collapses the doubled slash this produces, so
		// tokens "docs" then "work" give crumbs "/docs" and "/docs/work". An empty token seen
		// before any crumb adds the root.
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
		// An empty or slash-only path still gets one crumb for the root.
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
			// The root File has an empty name, so its crumb shows the path "/" instead.
			String name = dir.getName();
			if (TextUtils.isEmpty(name)) {
				name = dir.getPath();
			}
			pathTv.setText(name);

			mainImg.setVisibility(View.GONE);

			// The first crumb has no arrow in front of it.
			if (i == 0) {
				nextImg.setVisibility(View.GONE);
			}

			// The tag carries the crumb's path to the click handler, which opens that folder
			// without adding a history entry.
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

			// The last crumb, the folder on screen, is drawn in a fixed green so it stands out
			// from its parents.
			if (i == pathList.size() - 1) {
				pathTv.setTextColor(0xFF3C9B6F);
			}

			UIControlUtil.viewBackGroundSelector(ll, this);
			pathLayout.addView(ll);
		}

		// The scroll is posted so it runs after the new crumbs have been laid out; scrolling
		// earlier would use the old width and could leave the current folder hidden.
		pathScrollView.post(new Runnable() {
			@Override
			public void run() {
				pathScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Hands a local folder to the main local browser activity, as both start path and browse root,
	 * and passes the file name to launch. A file is replaced by its parent folder. It returns
	 * false only when there is no parent, and true once the activity has been started.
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
		i.putExtra("lauchfile", file.getName());

		startActivity(i);
		return true;
	}

	/**
	 * Copies Drive entries into the folder whose Drive id is folderKey, then relists. The list is
	 * copied first because the caller may clear its own list right after this returns;
	 * performPaste clears copiedFiles at once.
	 */
	private void copyFiles(final String folderKey, final ArrayList fileNames) {
		if (!loggedIn) {
			return;
		}
		// Saves the scroll spot so the reload after the task lands on the same rows.
		saveScrollState();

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
	 * Builds the long-press menu for one row. The numbers are item ids that the listener in
	 * createContextMenu reads back: their upper nibble picks the group, and groups 16 and 80 act
	 * on the row stored as the dialog tag.
	 */
	private void showFileMenu(FileItem fi) {
		createContextMenu();
		ArrayList items = new ArrayList();
		items.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));
		// Open-as, share and send-to entries are offered only for files, type 1.
		if (fi.type == 1) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_openas), 22, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 23, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 80, null, null));
		}
		// Extraction is offered for the 80 group and for type 35. A listed subset of types also
		// gets content preview, and every member of that subset except 86 also gets the comic
		// viewer.
		if (((fi.mediaType & 0xf0) == 80) || (fi.mediaType == 35)) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_extractzip), 25, null, null));
			int type = fi.mediaType;
			if (type == 80 || type == 85 || type == 86 || type == 82 || type == 92 || type == 93 || type == 35 || type == 81) {
				items.add(new MenuItem2(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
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
		contextMenu.setTitleText(fi.name);
		// Logo choice: an image row's own thumbnail when one is loaded, a type icon for other
		// files, the folder icon for folders and the unknown icon otherwise.
		if (fi.type == 1) {
			int pageType = fi.mediaType;

			if ((pageType & 0xf0) == 16) {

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
		// The tag is the row that the listener acts on; showContextMenu sets it to null for bulk
		// actions.
		contextMenu.setTag(fi);
		contextMenu.scrollToTop();
		contextMenu.show();
	}

	/**
	 * Uploads the local files that still exist into the Drive folder at path folderKey, resolved
	 * through folderIdByPath. Unlike copyFiles, whose key is already a Drive id, this key is a
	 * path. filePaths is consumed and cleared even when nothing gets uploaded. When the path has
	 * no known id, the method ends without starting a task.
	 */
	private void uploadFiles(final String folderKey, final ArrayList filePaths, boolean backup) {
		if (!loggedIn) {
			return;
		}
		saveScrollState();

		ArrayList files = new ArrayList();
		// Paths that no longer exist locally are dropped; if none remain, a toast is shown and
		// nothing is uploaded.
		for (String p : (ArrayList<String>) filePaths) {
			File f = new File(p);
			if (f.exists()) {
				files.add(f);
			}
		}
		filePaths.clear();
		if (files.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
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
	 * Moves Drive entries into the folder with Drive id folderKey and relists afterwards. The
	 * first entry's rootId is passed as the source folder for all of them; the callers, onDrop and
	 * onPasteRequest, gather entries from one listing. The list is copied so the caller may clear
	 * its own.
	 */
	private void moveFiles(final String folderKey, final ArrayList fileNames) {
		if (!loggedIn) {
			return;
		}
		saveScrollState();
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
	 * Relists currentPath without adding history. currentPath is empty until the first listing, in
	 * which case the root is listed.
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
	 * Relists only when logged in and the active adapter has no rows, including when that adapter
	 * has not been built yet.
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

	/**
	 * Stores the chosen account in the private "prefs_googledrive" file. getSavedAccountNames
	 * reads it on the next start so the picker is skipped, and clearAccountPrefs removes it on
	 * logout.
	 */
	private void saveAccountName(String accountname) {
		SharedPreferences settings = getSharedPreferences("prefs_googledrive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ACCESS_ACCOUNT_NAME", accountname);
		editor.commit();
	}

	/**
	 * Redraws whichever adapter is active; a missing adapter is skipped.
	 */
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
	 * Runs at once when multi-select is already on. Otherwise it first sends command 12, the same
	 * command as the multi-select menu item, and goes on only if a group activity took it.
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
			// Flipped after the adapter has changed, so the menus offer the opposite action next
			// time.
			allSelected = !allSelected;
		}
	}

	/**
	 * Applies the adapter's invertSelection, which leaves every file row checked and every folder
	 * row unchecked, then redraws. The same multi-select gate as toggleMultiSelect applies.
	 */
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

	/**
	 * Passes the four detailed-select values to the active adapter's selectByFilter in the order
	 * received, after the multi-select gate.
	 */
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

	/**
	 * Checks only non-folder rows. Type 2 marks a folder, so folders end up unchecked whatever
	 * their state was.
	 */
	private void selectAllFiles() {
		if (cancelRequested || sendGroupCommand(12)) {
			FileListAdapter adapter = viewMode == 0 ? listAdapter : gridAdapter;
			if (adapter != null) {
				for (FileItem fitem : (ArrayList<FileItem>) adapter.items) {
					fitem.selected = fitem.type != 2;
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Checks every folder row and unchecks every file row through the adapter; the ".." row is
	 * left alone.
	 */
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


    /**
     * Feeds filter box edits to scheduleLoad. The equality test drops callbacks that leave the
     * text as it was. The watcher is removed before the box is cleared programmatically.
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            String pattern = s.toString();
            if (pattern.equals(filterText)) return;
            filterText = pattern;
            scheduleLoad(pattern);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

	/**
	 * True while a filter search is scheduled. loadFolder stops such a search before building the
	 * next adapter, so rows of the new folder are not checked by a search meant for the old one.
	 */
	private AtomicBoolean loadRequested = new AtomicBoolean(false);

	private Runnable loadRunnable;

	/**
	 * Shows a notice with a "do not show again" box before connecting, and declining closes the
	 * activity. canShowDialog returns true, so onCreate connects directly without the notice.
	 */
	private void checkSupportAndStart() {
		if (canShowDialog() == false) {
			// A one-element array lets the dialog write the checkbox state back into a final local
			// that the callback can read.
			final boolean[] checked = new boolean[1];
			DialogHelper2.showOptionsDialog(this, getString(R.string.tooltip_google_drive), getString(R.string.msg_unsupport_upload_download), getString(R.string.noMoreSee_cb), checked, true, new ResultCallback2() {

				public void onResult(Boolean result) {
					if (result != null && result) {
						if (checked[0]) {
							setUploadNoticeShown(true);
						}
						connectDriveAccount();
					} else {
						finish();
					}
				}

				@Override
				public void run(Object result) {
					onResult((Boolean) result);
				}
			});
		} else {
			connectDriveAccount();
		}
	}

	/**
	 * Writes the notice checkbox result to the default shared preferences under its own key.
	 */
	private void setUploadNoticeShown(boolean check) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();

		edit.putBoolean("pref_checked_msg_no_support_download_upload", check);
		edit.commit();
	}

	/**
	 * Clears the whole private Drive preference file, so the next start shows the account picker.
	 */
	private void clearAccountPrefs() {
		SharedPreferences prefs = getSharedPreferences("prefs_googledrive", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Records the login state. When logged in, it asks Drive for the user's display name on the
	 * app task queue, then sets the group window title to "GoogleDrive - name" on the UI thread
	 * and restores the title bar background saved in onCreate. An auth error that needs the user
	 * starts the recovery screen with request code 3, which onActivityResult handles.
	 */
	private void updateAccountTitle(boolean success) {
		loggedIn = success;
		if (loggedIn == true) {
			//get user info
			ImageViewerApp.getTaskQueue().execute(new Runnable() {

				@Override
				public void run() {
					try {
						// Checked again on the worker thread because a logout or finish may have
						// happened while the job waited in the queue.
						if (isFinishing() || loggedIn == false) {
							return;
						}

						try {
							About about = driveService.about().get().setFields(DriveHelper.aboutFields()).execute();
							userDisplayName = about.getUser().getDisplayName();
						} catch (UserRecoverableAuthIOException e) {
							LogUtil.e(e);
							startActivityForResult(e.getIntent(), 3);
							loggedIn = false;
							return;
						} catch (GoogleAuthIOException e) {
							if (e instanceof UserRecoverableAuthIOException) {
								startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 3);
								loggedIn = false;
								return;
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}

						// Only a non-empty name changes the title; a failed request leaves the
						// title as it was.
						if (TextUtils.isEmpty(userDisplayName) == false) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isFinishing()) {
										return;
									}

									final String titleFormat = "GoogleDrive - %s";
									final String userName = userDisplayName;
									final String title = String.format(titleFormat, userName);
									Activity act = getGroupActivity();
									if (act != null) {
										act.setTitle(title);
									} else {
										return;
									}

									try {
										if (originalTitleBackground != null) {
											View toolBarTitle = act.getWindow().findViewById(android.R.id.title);
											if (toolBarTitle != null) {
												View parent = (View) toolBarTitle.getParent();
												if (parent != null && originalTitleBackground != null) {
													parent.setBackgroundDrawable(originalTitleBackground);
												}
											}
											originalTitleBackground = null;
										}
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
	}

	/**
	 * Shows or hides the group's loading indicator. FileListTask turns it on in onPreExecute and
	 * off in onPostExecute and onCancelled.
	 */
	private void setActGroupFlag(boolean loading) {
		GoogleDriveFileActGroup act = getGroupActivity();
		if (act != null) {
			act.setLoadingVisible(loading);
		}
	}

	/**
	 * Opens a Drive file through a local copy. The copy lives at entry.label when an earlier open
	 * stored one; otherwise its path mirrors the Drive path under StoragePaths.driveDir. A local
	 * file with the same byte size opens at once, otherwise OpenFileTask downloads it, and the
	 * callback stores the path in entry.label before opening. where is the openAsType given to
	 * openByType, 0 for a plain tap.
	 */
	private void openOrDownloadFile(final FileItem item, final int where) {
		if (loggedIn == false) {
			return;
		}

		final FileEntry fileInfo = item.entry;

		File cacheDir = new File(StoragePaths.driveDir);
		if (cacheDir.exists() == false) {
			cacheDir.mkdirs();
		}

		File destFile;
		String baseDir = cacheDir.getAbsolutePath();

		String destPath = fileInfo.label;
		//no stored local path yet, so build one inside the cache folder
		if (TextUtils.isEmpty(destPath)) {
			// Example: for pathLower "/docs/a.txt" and name "a.txt", folderPath is "/docs", so
			// destPath becomes "<cache>/docs/a.txt". pathLower always contains a slash because
			// FileListTask builds it as the parent path plus "/" plus the name.
			int lastSlash = fileInfo.pathLower.lastIndexOf('/');
			String folderPath = fileInfo.pathLower.substring(0, lastSlash);
			String path = baseDir;
			if (folderPath.length() > 0) {
				if (folderPath.startsWith("/") == false) {
					path += File.separator;
				}
				path += folderPath;
			}

			baseDir = path;

			destPath = baseDir;
			if (fileInfo.name.startsWith("/") == false && destPath.endsWith("/") == false) {
				destPath += File.separator;
			}
			destPath += fileInfo.name;

			// A Drive name with ".." segments could resolve to a place outside the cache folder.
			// isInsideFolder compares canonical paths, and the open is dropped when the target
			// falls outside.
			if (isInsideFolder(cacheDir, new File(destPath)) == false) {
				return;
			}
		}

		destFile = new File(destPath);
		if (destFile.getParentFile() != null && destFile.getParentFile().exists() == false) {
			destFile.getParentFile().mkdirs();
		}

		//first just check if the file is exists
		if (destFile.exists() && (item.entry.size == destFile.length())) {
			// A copy found in the cache without a stored label gets one, so the share, preview and
			// extract entries and the re-upload check can find it.
			if (TextUtils.isEmpty(item.entry.label)) {
				item.entry.label = destPath;
			}
			openByType(item, destFile, where);
			return;
		}

		final File target = new File(destPath);
		new OpenFileTask(this, driveService, fileInfo.id, target.getAbsolutePath(), fileInfo.size, new ResultCallback2() {

			// Opens only when the task reports success and the file is really there; a failed or
			// cancelled download does nothing further.
			public void onResult(Boolean result) {
				if (result != null && result && target.exists()) {
					item.entry.label = target.getAbsolutePath();
					openByType(item, target, where);
				}
			}

			@Override
			public void run(Object result) {
				onResult((Boolean) result);
			}
		}).startTask((Void) null);
	}

	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links, so "<cache>/x/../../etc"
	 * does not pass as being inside the cache. The separator is appended to the base so
	 * "/cache2/f" does not count as inside "/cache". Any I/O error counts as outside.
	 */
	private static boolean isInsideFolder(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * Change the sort type.<br>
	 * 파일 정렬 순서 변경
	 */
	private void applySortMode(int sortType, boolean checked, boolean separate, boolean folderUp, boolean ignoreCase, boolean save) {
		// Builds the FileItemCache that FileListTask sorts entries with. Only type 32 honours
		// ignoreCase, 35 always separates, and 36 uses type 32 with every flag forced on, so its
		// arguments are ignored. An unknown type returns without replacing the cache or saving
		// anything.
		switch (sortType) {
			case 32:
				itemCache = FileItemCache.createIgnoreCase(32, separate, folderUp, checked, ignoreCase);
				break;
			case 33:
				itemCache = FileItemCache.create(33, separate, folderUp, checked);
				break;
			case 34:
				itemCache = FileItemCache.create(34, separate, folderUp, checked);
				break;
			case 35:
				itemCache = FileItemCache.create(35, true, folderUp, checked);
				break;
			case 36:
				itemCache = FileItemCache.create(32, true, true, true);
				break;
			default:
				return;
		}

		// Only the sort dialog passes save; onCreate passes false because it has just read these
		// same values.
		if (save) {
			AppPrefs.getInstance().setSortType(this, sortType);
			AppPrefs.getInstance().setSortAsc(this, checked);

			AppPrefs.setBooleanPref(this, "SORT_BASE_SEPARATE_KEY", separate);
			AppPrefs.setBooleanPref(this, "SORT_BASE_FOLDERUP_KEY", folderUp);
		}
	}

	/**
	 * Close this activity with a result code, requesting nothing.<br>
	 * Activity를 닫는다.
	 *
	 * @param resultCode Used to send messages to the initiator.
	 */
	private void finishWithResult(int resultCode) {
		finishWithUri(null, resultCode);
	}

	/**
	 * Selects the given folder in the shortcut spinner, adding a new shortcut
	 * entry when it is not listed yet.
	 */
	private void selectFolderPath(String path) {
		int idx = -1;
		// A trailing separator is removed, except from "/" itself, so "/docs/" and "/docs" match
		// the same shortcut. loadFolder always passes currentPath with a separator appended.
		if (path.length() > 1 && path.charAt(path.length() - 1) == File.separatorChar) {
			//end with slash
			path = path.substring(0, path.length() - 1);
		}

		//update spinner
		try {
			// A failure while rebuilding the breadcrumbs is logged so the spinner is still
			// updated.
			updatePathBar(path);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// Looks for an existing shortcut whose path names the same folder.
		for (int loop = 0; loop < shortCutAdapter.getCount(); loop++) {
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(loop);
			final boolean isEqualsPath = FileUtil.isEqualsFile(path, item.path);
			if (isEqualsPath) {
				idx = loop;
				break;
			}
		}

		if (idx >= 0) {
			// The tag records the selected position. The spinner listener ignores a selection
			// equal to its tag, so this programmatic selection does not reopen the folder.
			folderSpinner.setTag(idx);
			folderSpinner.setSelection(idx);

		} else {
			//add new shortcut
			ShortCutItem lastItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
			// When the last entry is a normal folder and there are 5 or more entries, the first
			// normal-folder entry is removed before the new one is added, which keeps the list of
			// recent folders short.
			if (lastItem.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
				//delete oldest normal folder
				if (shortCutAdapter.getCount() >= 5) {
					for (int loop = 0; loop < shortCutAdapter.getCount(); loop++) {
						ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(loop);
						if (item != null && item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
							shortCutAdapter.removeItem(loop);
							break;
						}
					}
				}
			}
			String folderName = "";
			// The label is the text after the last separator, found by scanning back from the
			// second-to-last character; "/docs/work" gives "work". Paths of two characters or
			// fewer, and paths with no separator found, use the whole path.
			if (path.length() > 2) {
				for (int i = path.length() - 2; i >= 0; i--) {
					if (path.charAt(i) == File.separatorChar) {
						folderName = path.substring(i + 1);
						break;
					}
				}
			}
			if (TextUtils.isEmpty(folderName)) {
				folderName = path;
			}
			ShortCutItem item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, folderName, path, R.drawable.new_file_copy_folder_white_64, null);
			shortCutAdapter.addItem(item);
			folderSpinner.setTag(shortCutAdapter.getCount() - 1);
			folderSpinner.setSelection(shortCutAdapter.getCount() - 1);
		}
	}

	/**
	 * Close this activity with a result code, requesting the selected file.<br>
	 * Activity를 닫는다.
	 *
	 * @param uri        File uri.
	 * @param resultCode Return result code
	 */
	private void finishWithUri(Uri uri, int resultCode) {
		// Reuses the launching intent as the result, with its data replaced; a null uri clears it.
		Intent intent = getIntent();
		if (uri != null) {
			intent.setData(uri);
		} else {
			intent.setData(null);
		}
		setResult(resultCode, intent);
		LogUtil.d(TAG, "FileBrowser finishing with result " + resultCode + "/" + uri);
		finish();
	}

	/**
	 * Show sort menu button.<br>
	 * 정렬 메뉴 버튼 표시
	 */
	private void setSortButtonVisible(boolean visibility, int mode) {
		// Shows the command bar with either the menu icon (mode 0) or the bookmark icon, and
		// records the mode for onClick.
		if (visibility == true) {
			if (mode == 0) {
				popupMenuBtn.setImageDrawable(popupMenuIcon);
				popupMode = 0;
			} else {
				popupMenuBtn.setImageDrawable(bookmarkIcon);
				popupMode = 1;
			}
			commandLayout.setVisibility(View.VISIBLE);
		} else {
			commandLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Build and returns a Drive service object.<br>
	 */
	private Drive buildDriveService(GoogleAccountCredential credential) {
		// The credential adds the account's OAuth token to each request made by the client built
		// here.
		HttpTransport httpTransport = new NetHttpTransport();
		JsonFactory jsonFactory = new GsonFactory();
		Drive.Builder builder = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(com.dalvero.myedit.R.string.app_name));
		// the "GoogleDrive_Host" setting (host:port) names a replacement server on this machine
		String host = PreferenceManager.getDefaultSharedPreferences(this).getString("GoogleDrive_Host", null);
		if (!TextUtils.isEmpty(host)) builder.setRootUrl("http://" + host + "/");
		return builder.build();
	}

	/**
	 * Show folder search bar.<br>
	 * 폴더검색바 보이기
	 */
	private void showFolderSearch() {
		// The search bar lives in a ViewStub and is inflated only on first use; later calls just
		// make it visible and raise the keyboard.
		if (folderSearchBar == null) {
			try {
				ViewStub zipFolderSearchLayout = (ViewStub) findViewById(R.id.folderSearchStub);
				zipFolderSearchLayout.setLayoutResource(R.layout.file_browser_advanced_cloud_foldersearch);
				View searchLayout = zipFolderSearchLayout.inflate();

				folderSearchBar = (ViewGroup) searchLayout.findViewById(R.id.folderSearchLayout);
				folderSearchText = (CloudFolderSearchTextView) searchLayout.findViewById(R.id.folderSearchEd);
				folderSearchCancelIcon = (ImageView) searchLayout.findViewById(R.id.folderSearchCancelIv);
				folderSearchProgress = (ProgressBar) searchLayout.findViewById(R.id.folderSearchPb);

				folderSearchText.setDividerHide();
				folderSearchCancelIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel icon clears the text first; a second tap on an empty box
						// closes the bar.
						if (folderSearchText.getText().toString().length() > 0) {
							folderSearchText.setText("");
						} else {
							closeFolderSearch();
						}
					}
				});

				//initialize
				setupFolderSearch();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		if (folderSearchBar != null) {
			if (folderSearchBar.getVisibility() != View.VISIBLE) {
				folderSearchBar.setVisibility(View.VISIBLE);
			}
			KeyboardUtil.showKeyBoard(this, folderSearchText, true);
		}
	}

	/**
	 * Returns a one-element array holding the stored account name, or null when none is saved;
	 * null sends connectDriveAccount to the account picker.
	 */
	private String[] getSavedAccountNames() {
		SharedPreferences prefs = getSharedPreferences("prefs_googledrive", Context.MODE_PRIVATE);
		String accountName = prefs.getString("ACCESS_ACCOUNT_NAME", null);
		if (accountName != null) {
			return new String[] { accountName };
		}
		return null;
	}

	/**
	 * Dismisses any earlier menu dialog and makes a new one. All menus share one listener, created
	 * on first use. The listener maps item ids by their upper nibble: 16 and 80 act on the row
	 * stored as the dialog tag, 48 on the current selection and 64 on the open-as submenu.
	 */
	private void createContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		if (contextMenuListener == null) {
			//Create the context menu dialog listener.
			contextMenuListener = new ResultCallback2() {

				public void onResult(Integer result) {
					// The scroll spot is saved before any action, so the reload that usually
					// follows returns to it.
					saveScrollState();

					// A null result means the menu was dismissed without a choice.
					if (result == null) {
						contextMenu.reset();
						return;
					}
					long ts = System.currentTimeMillis();
					if (ts - lastActionTime < 500L) {
						//ignore repeated clicks
						return;
					}

					lastActionTime = ts;
					//the upper bits select the menu group
					int group = result & 0xf0;
					// Example: 87 is 0x57 and masks to 0x50, which is 80, so the text editor entry
					// reaches this branch together with 19 (delete) and 20 (rename).
					if (group == 16 || group == 80) {
						final FileItem tag = (FileItem) contextMenu.getTag();
						// Delete: if any row is checked, the multi-item confirmation runs with
						// this row added; otherwise a single-item question is asked.
						if (19 == result) {
							//with checked items, delete all of them
							Iterator iterator;
							if (viewMode == 0) {
								iterator = listAdapter.items.iterator();
							} else {
								iterator = gridAdapter.items.iterator();
							}
							while (iterator.hasNext()) {
								if (((FileItem) iterator.next()).selected) {
									confirmDeleteItems(tag);
									return;
								}
							}
							final String title = getString(R.string.notice_caption);
							String msg;
							if (tag.type == 2) {
								msg = String.format(getString(R.string.msg_folder_delete_question), tag.name);
								// For a folder the question gets an extra note when childCount
								// shows it is not empty.
								if (tag.childCount > 0) {
									msg += "\n(" + getString(R.string.msg_folder_not_empty) + ")";
								}
							} else {
								msg = getString(R.string.msg_file_delete_question) + "\n" + tag.name;
							}

							DialogHelper2.showYesNoDialog(GoogleDriveFileBrowserAct.this, title, msg, new ResultCallback2() {

								public void onResult(Boolean confirmed) {
									if (confirmed) {
										deleteItem(tag);
									}
								}

								@Override
								public void run(Object result) {
									onResult((Boolean) result);
								}
							});
						} else if (20 == result) {
							showRenameDialog(tag, true, null);
						} else if (25 == result || 23 == result || 80 == result || 81 == result) {
							// Share, send-to, preview and extract all need the local copy, so they
							// go through openOrDownloadFile with their own id as openAsType.
							openOrDownloadFile(tag, result);
						} else if (24 == result) {
							showZipDialog(tag);
						} else if (16 == result) {
							copyItem(tag);
						} else if (17 == result) {
							moveItem(tag);
						} else if (21 == result) {
							openItem(tag);
						} else if (22 == result) {
							// Open-as opens the type submenu. Returning here skips the reset at
							// the end, which would otherwise act on the new dialog that
							// showNewItemMenu has just put in contextMenu.
							contextMenu.reset();
							showNewItemMenu(tag);
							return;
						} else if (30 == result || 31 == result || 82 == result || 87 == result) {
							openOrDownloadFile(tag, result);
						} else if (92 == result) {
							sendGroupCommand(12);
						}
					} else if (group == 48) {
						// Bulk actions from showContextMenu, which tags the dialog with null; each
						// works on the checked rows.
						if (48 == result) {
							copyItem(null);
						} else if (49 == result) {
							moveItem(null);
						} else if (51 == result) {
							confirmDeleteItems(null);
						} else if (53 == result) {
							showZipDialog(null);
						} else if (52 == result) {
							toggleSelectAll();
						} else if (58 == result) {
							invertAllSelection();
						} else if (56 == result) {
							selectFoldersOnly();
						} else if (55 == result) {
							showDetailedSelectDialog();
						} else if (57 == result) {
							onBackgroundTap();
						} else if (59 == result) {
							showDetails();
						}
					} else if (group == 64) {
						// A viewer chosen from the open-as submenu (64 to 67) is applied to the
						// row kept as the tag.
						FileItem tag = (FileItem) contextMenu.getTag();
						openOrDownloadFile(tag, result);
					}

					contextMenu.reset();
				}

				@Override
				public void run(Object result) {
					onResult((Integer) result);
				}
			};
		}
		contextMenu = new ContextMenuDialog(this, null, contextMenuListener);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Schedules loading of the given path shortly after the last request.
	 */
	private synchronized void scheduleLoad(String path) {
		// Cancels any pending or running search before queueing the new one, so only the latest
		// text is searched.
		stopFolderSearch();
		this.pendingPath = path;
		// With a 100 ms delay, each keystroke inside the window replaces the pending search.
		filterEditText.postDelayed(delayedRunnable, 100L);
		loadRequested.set(true);
	}

	/**
	 * Creates the storage chooser once and keeps it. Its callback receives -1 for the root or an
	 * index into AppSettings.storageDirs; after a confirmation it hands that folder to the local
	 * browser and closes this window.
	 */
	private void showSystemDetailDialog() {
		if (systemDetailDialog != null) {
			return;
		}
		if (detailCallback == null) {
			detailCallback = new ResultCallback2() {

				public void onResult(Integer result) {
					if (result != null) {
						try {
							File file;
							//-1 selects the root folder, other values index the storage list
							if (result.intValue() == -1) {
								file = new File("/");
							} else {
								// Indexes past the end of the list are ignored.
								if (result.intValue() >= AppSettings.storageDirs.size()) {
									return;
								}
								file = AppSettings.storageDirs.get(result);
							}
							if (file != null && file.exists() && file.isDirectory() && file.exists() && file.isDirectory()) {
								Context context = GoogleDriveFileBrowserAct.this;
								final File dir = file;
								DialogHelper2.showConfirmDialog(context, context.getString(R.string.notice), getString(R.string.msg_do_you_want_close_thiswindow), getString(R.string.ok), new Runnable() {

									@Override
									public void run() {
										if (openInBrowserRoot(dir)) {
											finish();
										}
									}
								}, getString(R.string.cancel), null);
								return;
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}

				@Override
				public void run(Object result) {
					onResult((Integer) result);
				}
			};
		}
		systemDetailDialog = new SystemDetailDialog(this, null, detailCallback);
		systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
    private FileEntry currentSort;
    /**
     * Pixel value of 20dp, computed once; scrollToFirstItem leaves half of it above the first row.
     */
    private int itemPaddingPx;
    private SearchTask loadTask;
    /**
     * Shown by openItem while details load. While non-null, openItem ignores further requests;
     * dismissProgressDialog clears it.
     */
    private ProgressDialog openProgressDialog;
    private String initialPath;
    /**
     * The CodeViewTask started by openFile, with the logger that cleanUpTasks uses when stopping
     * it.
     */
    CodeViewTask encodingCheckTask;
    Logger encodingCheckLogger;

    /**
     * Opens the local copy in another app through an intent when the "fb_not_use_abceditor"
     * preference is set, otherwise in the built-in editor. When no app can handle the intent, the
     * error is only logged.
     */
    private void openTextFile(File file) {
        if (AppPrefs.getBooleanPref(this, "fb_not_use_abceditor")) {
            try {
                AbcEditTextUtil.openTextFileByIntent(GoogleDriveFileBrowserAct.this, file);
            } catch (ActivityNotFoundException e) {
                LogUtil.e(e);
            }
        } else {
            AbcEditTextUtil.openTextEditor(GoogleDriveFileBrowserAct.this, file);
        }
    }

    /**
     * Creates an OAuth credential for the full Drive scope. With a saved account it builds the
     * client on a plain thread, marks the user logged in, updates the title and lists the root on
     * the UI thread. Without one it starts the account picker with request code 2, and
     * onActivityResult continues from there.
     */
    private void connectDriveAccount() {
        credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton("https://www.googleapis.com/auth/drive"));
        final String[] accountNames = getSavedAccountNames();
        if (accountNames != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (isFinishing()) {
                            return;
                        }
                        // Unlike the picker path in onActivityResult, no token is requested up
                        // front here, so an auth problem first shows up when FileListTask calls
                        // Drive.
                        credential.setSelectedAccountName(accountNames[0]);
                        driveService = buildDriveService(credential);
                        GoogleDriveFileActGroup group = getGroupActivity();
                        if (group != null) {
                            group.setDriveService(driveService);
                        }

                        loggedIn = true;
                        if (isFinishing()) {
                            return;
                        }
                        updateAccountTitle(loggedIn);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                if (loggedIn) {
                                    // The root is listed from the UI thread because loadFolder
                                    // builds adapters and sets them on views.
                                    openFolderNoHistory(rootPath);
                                }
                            }
                        });
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

            }.start();
        } else {
            try {
                // request code 2: account picker result
                startActivityForResult(credential.newChooseAccountIntent(), 2);
            } catch (ActivityNotFoundException e) {
                LogUtil.e(e);
                // Devices without an app to pick accounts get a toast instead of the picker.
                ToastUtil.show(this, this.getString(R.string.msg_it_runs_only_phone), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Dismisses the charset spinner and stops a running CodeViewTask; openFile can then start
     * again.
     */
    private void cleanUpTasks() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (encodingCheckTask != null) {
            encodingCheckTask.stopAndWait(encodingCheckLogger, "encding_checker");
            encodingCheckTask = null;
        }
    }

    /**
     * Logout: forgets the saved account and marks the user logged out; confirmLogout then finishes
     * the activity.
     */
    private void resetDriveView() {
        clearAccountPrefs();
        updateAccountTitle(false);
    }

    /**
     * Cancels the filter search: removes the delayed start and stops a running SearchTask, which
     * also drops its match positions.
     */
    private synchronized void stopFolderSearch() {
        filterEditText.removeCallbacks(delayedRunnable);
        if (loadTask != null) {
            loadTask.stopTask();
            loadTask = null;
        }
        loadRequested.set(false);
    }

    /**
     * Shows how many rows are checked. Counts of more than three digits go through
     * NumberUtil.toThousandCommaText; zero clears the label.
     */
    private void showSelectedCount() {
        int count = getCurrentItemCount();
        if (count > 0) {
            String sc = String.valueOf(count);
            if (sc.length() > 3) {
                sc = NumberUtil.toThousandCommaText(count);
            }
            selectedCountText.setText(sc);
        } else {
            selectedCountText.setText("");
        }
    }

    /**
     * Scrolls the grid so the first visible cell's top ends up half of itemPaddingPx, that is
     * 10dp, below the top edge. With no child present, the exception is caught and logged.
     */
    private void scrollToFirstItem() {
        if (itemPaddingPx == 0) {
            itemPaddingPx = (int) ScreenUtil.convertDpToPixel(this, 20f);
        }
        try {
            Rect bounds = new Rect();
            gridView.getChildAt(0).getHitRect(bounds);
            gridView.smoothScrollBy(bounds.top - itemPaddingPx / 2, 300);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Autocomplete starts after 3 typed characters. Picking a result opens that folder, and the
     * finally block closes the bar whether opening worked or not. Search results reach the adapter
     * through onSearchResult.
     */
    private void setupFolderSearch() {
        final CloudFolderSearchTextViewAdapter fsta = new CloudFolderSearchTextViewAdapter(this, R.layout.file_copy_folder_search_autocomplete_item);

        folderSearchText.setThreshold(3);
        folderSearchText.setAdapter(fsta);
        folderSearchText.setLoadingIndicator(folderSearchProgress);
        folderSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView adapter, View arg1, int position,
                                    long arg3) {
                KeyboardUtil.hideKeyBoard(GoogleDriveFileBrowserAct.this, folderSearchText);
                try {
                    FileItem item = (FileItem) adapter.getItemAtPosition(position);
                    if (item != null) {
                        openFolderPath(item.path, false);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    closeFolderSearch();
                }
            }
        });

        folderSearchText.setFolderSearchOperate(new CloudFolderSearchTextView.FolderSearchOperate() {

            @Override
            public void onSearchResult(String query, ArrayList list) {
                fsta.updateResults(query, list);
            }

            @Override
            public void fetchMatches(int area, String query, ArrayList list) {
            }
        });
    }

    /**
     * Seeds the folder spinner with a single Root shortcut; selectFolderPath adds recent folders
     * later. Selecting position 0 here happens before the listener is attached, so it opens
     * nothing.
     */
    private void setupShortCutSpinner() {
        shortCutAdapter = new ShortCutAdapter(this, 3, true);

        folderSpinner.setAdapter(shortCutAdapter);

        ArrayList shortCuts = new ArrayList();

        {
            File root = new File("/");
            ShortCutItem item = new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", root.getAbsolutePath(), R.drawable.new_file_copy_hard_white_64);
            shortCuts.add(item);
        }

        shortCutAdapter.setItems(shortCuts);
        if (shortCuts.size() > 0) {
            folderSpinner.setSelection(0);
        }
        shortCuts.clear();

        folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView adapter, View arg1, int position, long id) {
                Object oldPos = folderSpinner.getTag();
                // only react when a previous position is stored and it differs
                if (oldPos == null || !(oldPos instanceof Integer) || ((Integer) oldPos) == position) {
                    // A missing tag, or one equal to the position, means the selection was made in
                    // code by selectFolderPath.
                    return;
                }
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item != null) {
                    ShortCutItem.ShortCutType type = item.type;
                    // The search shortcut opens the folder search bar; folder and root shortcuts
                    // navigate without adding history.
                    if (type == ShortCutItem.ShortCutType.SEARCH_FOLDER) {
                        showFolderSearch();
                    } else if (type == ShortCutItem.ShortCutType.NORMAL_FOLDER || type == ShortCutItem.ShortCutType.SYSTEM_ROOT) {
                        openFolderPath(item.path, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });
    }

    /**
     * Walks up the parent activities until the Google Drive group activity is found.
     */
    private GoogleDriveFileActGroup getGroupActivity() {
        // Returns the nearest ancestor that is the Drive group, or null when this activity is not
        // hosted by one; callers skip their group actions then.
        Activity parentActivity = GoogleDriveFileBrowserAct.this.getParent();
        while (parentActivity != null) {
            if (parentActivity instanceof GoogleDriveFileActGroup) {
                return (GoogleDriveFileActGroup) parentActivity;
            }
            parentActivity = parentActivity.getParent();
        }
        return null;
    }

    private boolean canShowDialog() {
        return true;
    }

    /**
     * Returns the number of checked rows in the active adapter, or 0 when it has not been built.
     */
    private int getCurrentItemCount() {
        if (viewMode == 0) {
            if (listAdapter != null) {
                return listAdapter.countSelected();
            }
        } else {
            if (gridAdapter != null) {
                return gridAdapter.countSelected();
            }
        }
        return 0;
    }

    /**
     * GET_ACCOUNTS is a runtime permission from Android 6 (M) on; earlier versions grant it at
     * install, so true is returned. Without it, onCreate and onResume skip the Drive setup.
     */
    private boolean hasAccountPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(GoogleDriveFileBrowserAct.this, Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Dismisses the details spinner and clears it so openItem accepts the next request.
     */
    final void dismissProgressDialog() {
        if (openProgressDialog != null) {
            openProgressDialog.dismiss();
            openProgressDialog = null;
        }
    }

    /**
     * Returns true when it hid the bar, so onKeyDown consumes the back key. It also selects the
     * current folder in the spinner again, replacing the search shortcut's selection.
     */
    private boolean closeFolderSearch() {
        if (folderSearchBar != null && folderSearchBar.getVisibility() == View.VISIBLE) {
            this.folderSearchText.setText("");
            this.folderSearchBar.setVisibility(View.GONE);
            KeyboardUtil.hideKeyBoard(this, folderSearchText);
            if (currentPath != null) {
                selectFolderPath(currentPath);
            }
            return true;
        }
        return false;
    }

    /**
     * Puts the checked rows, plus refItem when given and not already checked, into copiedFiles and
     * shows the paste bar. Its tags record the operation, 85 with 96 for copy and 86 with 97 for
     * move, and onClick and the paste methods read them back. In multi-select mode, command 12 is
     * then sent as the multi-select menu item does.
     */
    private void showCopyMoveBar(FileItem refItem, boolean isCopy) {
        if (copiedFiles != null) copiedFiles.clear();
        if (selectedPaths != null) selectedPaths.clear();
        ArrayList paths = new ArrayList();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected) {
                        paths.add(fi.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected) {
                        paths.add(fi.entry);
                    }
                }
            }
        }
        if (refItem != null) {
            if (!paths.contains(refItem.entry)) {
                paths.add(refItem.entry);
            }
        }
        // With no rows checked and no refItem, a toast replaces the bar.
        if (paths.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        copiedFiles = paths;
        if (isCopy) {
            copyInfoText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":"
                    + copiedFiles.size());
            bottomBar.setTag(Integer.valueOf(85));
            bottomBar.setTag(R.id.copyInfoBar, Integer.valueOf(96));
        } else {
            copyInfoText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":"
                    + copiedFiles.size());
            bottomBar.setTag(Integer.valueOf(86));
            bottomBar.setTag(R.id.copyInfoBar, Integer.valueOf(97));
        }
        bottomBar.setVisibility(View.VISIBLE);
        if (cancelRequested) {
            sendGroupCommand(12);
        }
    }

    /**
     * Works only on the local copy recorded in entry.label and returns when there is none. With
     * zip preview off it opens the generic viewer. Otherwise it shows the extract dialog with a
     * writable work folder, taken from the "Pref_ZipPreview_WorkDir" setting or else "Temp" under
     * external storage, and the encodings from the ftpencoding array.
     */
    public void openArchiveEntry(final FileItem fi) {
        if (TextUtils.isEmpty(fi.entry.label)) return;
        fi.file = new File(fi.entry.label);
        if (!fi.file.exists()) {
            return;
        }
        if (!AppSettings.get().zipPreviewEnabled) {
            Util.startRelativeViewer(this, fi.file, false);
            return;
        }
        String tempDir = AppPrefs.getStringPref(this, "Pref_ZipPreview_WorkDir");
        if (tempDir == null || tempDir.length() == 0) {
            tempDir = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File f = new File(tempDir);
            if (!f.exists() || !f.isDirectory() || !f.canWrite()) {
                tempDir = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        File workFolder = new File(tempDir);
        if (!workFolder.exists())
            workFolder.mkdirs();

        ArrayList encodings = new ArrayList();
        String[] tmpEncodings = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < tmpEncodings.length; i++) {
            encodings.add(tmpEncodings[i]);
        }
        String defaultEncoding = AppSettings.get().defaultEncoding;

        final String targetFolder = tempDir;
        UnZipBrowserDialog.showDialog(this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)),
                targetFolder, 4, fi.file, encodings, defaultEncoding, fi.mediaType, new ResultCallback2() {

                    @Override
                    public void run(Object resultObj) {
                        final String[] result = (String[]) resultObj;
                        if (result != null) {
                            // A one-element result asks for preview. Three or more give the target
                            // folder, the encoding and whether to use the background unzip
                            // service, in that order.
                            if (result.length == 1) {
                                previewFile(fi);
                            } else if (result.length >= 3) {
                                final File folder = new File(result[0]);
                                if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
                                    ToastUtil.show(GoogleDriveFileBrowserAct.this,
                                            GoogleDriveFileBrowserAct.this.getString(R.string.msg_cannot_write_selectfolder),
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                                boolean usingService = "true".equals(result[2]);
                                // Service path: queues the job at once when the service is
                                // connected. Otherwise a listener that removes itself on its first
                                // callback queues the job on connect, and rebind is requested.
                                // Nothing is queued when no group activity is found.
                                if (usingService && UnZipServiceManager.getInstance() != null) {
                                    Activity activity = getGroupActivity();
                                    if (activity != null) {
                                        if (UnZipServiceManager.getInstance().isConnected()) {
                                            UnZipServiceManager.getInstance().queueUnZip(fi.file, folder, fi.password,
                                                    result[1]);
                                        } else {
                                            UnZipServiceManager.getInstance().addListener(new ServiceListener() {

                                                @Override
                                                public void onDisconnected() {
                                                    UnZipServiceManager.getInstance().removeListener(this);
                                                    isFinishing();
                                                }

                                                @Override
                                                public void onConnected() {
                                                    UnZipServiceManager.getInstance().removeListener(this);
                                                    if (isFinishing()) {
                                                        return;
                                                    }
                                                    UnZipServiceManager.getInstance().queueUnZip(fi.file, folder, fi.password,
                                                            result[1]);
                                                }
                                            });
                                            UnZipServiceManager.getInstance().rebind();
                                        }
                                    }
                                } else {
                                    // Foreground path: unzips with a progress dialog; on success
                                    // the target folder opens in the local browser and this window
                                    // closes.
                                    String unzipTitle = getString(R.string.unzip);
                                    UnZipProgressDialogEx.show(GoogleDriveFileBrowserAct.this,
                                            unzipTitle, fi.file, folder, fi.mediaType,
                                            result[1], false, new ResultCallback2() {

                                                public void onResult(Boolean result2) {
                                                    if (result2 != null && result2) {
                                                        File folder = new File(result[0]);
                                                        if (folder.exists() && folder.isDirectory()) {
                                                            if (openInBrowserRoot(folder)) {
                                                                finish();
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void run(Object resultObj) {
                                                    onResult((Boolean) resultObj);
                                                }
                                            });
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Lets the user pick local files, starting in the last upload folder or external storage, and
     * remembers that folder. It then confirms with a message listing up to 200 names, folder and
     * file counts and the Drive target path in green, and uploads into currentPath's folder.
     * Nothing happens unless logged in and canUpload is set.
     */
    public void uploadSelectedFiles() {
        if (!loggedIn) return;
        if (!canUpload) return;
        String selectedFolder = AppPrefs.getStringPref(this, "GoogleDrive_UploadDir");
        if (selectedFolder == null || selectedFolder.length() == 0) {
            selectedFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File f = new File(selectedFolder);
            if (!f.exists() || !f.isDirectory()) {
                selectedFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        SelectFileBrowserDialog.showDialog(this, getString(R.string.ftp_select_files_foruploaidg), selectedFolder, 14, new File("/"),
                new BiCallback() {

                    @Override
                    public void onResult(Object obj, Object itemObj) {
                        RemoteFile[] files = (RemoteFile[]) obj;
                        String itemStr = (String) itemObj;
                        if (files == null) return;
                        if (files.length < 1) {
                            ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                            return;
                        }
                        if (itemStr != null && itemStr.length() > 0) {
                            AppPrefs.setStringPref(GoogleDriveFileBrowserAct.this, "GoogleDrive_UploadDir", itemStr);
                        }
                        final String title = getString(R.string.ftp_upload_confirm);
                        String message = String.format(getString(R.string.ftp_upload_confirm_msg) + "\n", currentPath);
                        StringBuilder sb = new StringBuilder(message);
                        StringBuilder sb2 = new StringBuilder();
                        int folderCnt = 0, fileCnt = 0;

                        final ArrayList filesToUpload = new ArrayList();
                        for (int i = 0; i < files.length; i++) {
                            // Each picked RemoteFile's name holds a local path here. Entries that
                            // are neither file nor folder are left out of the upload but still
                            // counted, as files.
                            File f = new File(files[i].getName());
                            if (f.isFile() || f.isDirectory()) {
                                filesToUpload.add(f);
                            }
                            // Names are listed only while at most 200 files have been added, so
                            // the dialog stays short; the count line still covers everything.
                            if (filesToUpload.size() <= 200) {
                                sb2.append(f.getName());
                                if (f.isDirectory()) {
                                    sb2.append("(" + getString(R.string.file_info_folder) + ")");
                                }
                                sb2.append("\n");
                            }
                            if (f.isDirectory()) {
                                folderCnt++;
                            } else {
                                fileCnt++;
                            }
                        }
                        if (filesToUpload.size() > 200) {
                            sb2.append("...more...\n");
                        }
                        sb.append(String.format("%s: %d, %s: %d\n", getString(R.string.folder), folderCnt, getString(R.string.file), fileCnt));
                        sb.append(sb2);

                        // Index 0 is treated as not found, so the path is colored only when some
                        // text comes before it.
                        int start = sb.indexOf(currentPath);
                        int end = 0;
                        if (start > 0) {
                            end = start + currentPath.length();
                        }
                        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
                        if (start > 0 && end > start) {
                            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00ff00")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        DialogHelper2.showYesNoPromptDialog(GoogleDriveFileBrowserAct.this, title, ssb, new ResultCallback2() {

                            @Override
                            public void run(Object obj) {
                                onResult((Boolean) obj);
                            }

                            public void onResult(Boolean confirmed) {
                                if (confirmed) {
                                    // The folder id is looked up when the user confirms, using
                                    // currentPath at that moment.
                                    String currentFolderId = (String) folderIdByPath.get(currentPath);
                                    if (!TextUtils.isEmpty(currentFolderId)) {
                                        new UploadFileTask2(GoogleDriveFileBrowserAct.this, driveService, filesToUpload, currentFolderId,
                                                true, new ResultCallback2() {

                                            public void onResult(Boolean result) {
                                                reloadPath();
                                            }

                                            @Override
                                            public void run(Object resultObj) {
                                                onResult((Boolean) resultObj);
                                            }
                                        }).startTask((Void) null);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    public void openFolderAt(String path, boolean addHist) {
        openFolderPath(path, addHist);
    }

    @Override
    public void onDragStarted() {
        getGroupActivity();
    }

    public void openFolderNoHistory(String path) {
        loadFolder(path, null, false);
    }

    /**
     * Central navigation step. It resets per-file and search state, tells the group about the new
     * path, or in multi-select mode sends command 12 instead, clears the thumbnail cache on a real
     * folder change and replaces the active adapter, whose constructor starts the listing. A null
     * path shows a toast and closes the activity.
     */
    public void loadFolder(String path, String nameToHighlight, boolean addHist) {
        if (path == null) {
            ToastUtil.show(GoogleDriveFileBrowserAct.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // Clearing the open-file fields keeps onResume from offering a re-upload after navigation.
        this.backPressed = false;
        this.pageNumber = 0;
        this.currentSort = null;
        this.lastFetchTime = 0L;
        this.lastUpdateTime = 0L;
        if (loadRequested.get()) {
            stopFolderSearch();
        }

        if (filterText.length() > 0) {
            filterText = "";
        }
        if (cancelRequested) {
            sendGroupCommand(12);
        } else {
            GoogleDriveFileActGroup activity = getGroupActivity();
            if (activity != null) {
                activity.updateLeftWingPath(path, addHist);
            }
        }
        allSelected = false;
        if (!path.equals(this.currentPath)) {
            // Cached thumbnails belong to the previous folder's rows.
            ThumbnailCache.getInstance().clear();
        }
        this.currentPath = path;

        if (viewMode == 0) {
            if (listAdapter != null) {
                // reset(true) stops the old listing and empties its rows on a background thread.
                listAdapter.reset(true);
            }
            // The constructor also sets currentPath, adds a ".." row outside the root and starts a
            // FileListTask.
            listAdapter = new ListAdapter2(this.currentPath, nameToHighlight);
            listView.setAdapter(listAdapter);
        } else {
            if (gridAdapter != null) {
                gridAdapter.reset(true);
            }
            gridAdapter = new GridAdapter(this.currentPath, nameToHighlight);
            gridView.setAdapter(gridAdapter);
        }
        // selectFolderPath strips the appended separator again; "/" becomes "//" and is cut back
        // to "/".
        selectFolderPath(this.currentPath + File.separator);
    }

    /**
     * 해당 경로로 이동 하고 path line 변경
     *
     * @param path
     * @param addHist 히스토리에 추가함
     */
    public void openFolderPath(String path, boolean addHist) {
        loadFolder(path, null, addHist);
    }

    /**
     * The ".." row cannot be dragged. A position outside the list gives null and false.
     */
    @Override
    public boolean canDrag(int position) {
        FileItem item;
        if (viewMode == 0) {
            item = (FileItem) listAdapter.getItem(position);
        } else {
            item = (FileItem) gridAdapter.getItem(position);
        }
        return item != null && !item.name.equals("..");
    }

    /**
     * Forwards a command number to the hosting group through selectTab. Returns false when there
     * is no group, and the selection methods then skip their work.
     */
    public boolean sendGroupCommand(int command) {
        GoogleDriveFileActGroup group = getGroupActivity();
        if (group != null) {
            group.selectTab(command);
            return true;
        }
        return false;
    }

    @Override
    public void onDragEnded() {
        getGroupActivity();
    }

    private int mode;

    /**
     * Starts charset detection for a code file unless a detection is already running. The spinner
     * cannot be cancelled and stays until CodeViewTask or cleanUpTasks dismisses it.
     */
    void openFile(File file) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogX.createProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setMessage(getString(R.string.reading_a_file));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            encodingCheckTask = new CodeViewTask(file);
            encodingCheckTask.start();
        }
    }

    public void onDragFinished() {
    }

    public void copyItem(FileItem item) {
        showCopyMoveBar(item, true);
    }

    /**
     * Asks for a name, rejects names already in the listing by a case-insensitive compare on
     * pathLower, then creates the folder under currentPath's Drive id and relists on success.
     * Names that fail Util.isValidFileName are dropped without a message.
     */
    public void showCreateFolderDialog() {
        String title = getString(R.string.title_createfolder);
        String msg = getString(R.string.msg_enter_directory_name);
        String warningMsg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        boolean[] bArray = new boolean[1];
        DialogHelper2.showMultiInputDialog(this, title, msg, "", warningMsg, bArray, new ResultCallback2() {
            public void onResult(String name) {
                try {
                    if (Util.isValidFileName(name)) {
                        // Example: currentPath "/docs" and name "new" give "/docs/new"; the root "/" gives "/new".
                        String path = (currentPath.endsWith("/") ? currentPath : currentPath + File.separator) + name;
                        boolean exist;
                        if (viewMode == 0) {
                            exist = listAdapter.containsPath(path);
                        } else {
                            exist = gridAdapter.containsPath(path);
                        }
                        if (exist) {
                            String msg = String.format(getString(R.string.msg_exist_filename), name);
                            ToastUtil.show(GoogleDriveFileBrowserAct.this, msg, Toast.LENGTH_SHORT);
                            return;
                        }
                        String currentFolderId = (String) folderIdByPath.get(currentPath);
                        if (!TextUtils.isEmpty(currentFolderId)) {
                            // The dialog's checkbox value is inverted and passed to
                            // CreateFolderTask as lastFolder.
                            boolean lastFolder = !bArray[0];
                            new CreateFolderTask(GoogleDriveFileBrowserAct.this, GoogleDriveFileBrowserAct.driveService, currentFolderId, name, lastFolder, new ResultCallback2() {

                                public void onResult(Boolean success) {
                                    if (success != null && success) {
                                        reloadPath();
                                    }
                                }

                                @Override
                                public void run(Object result) {
                                    onResult((Boolean) result);
                                }
                            }).startTask(new Void[] { null });
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void run(Object result) {
                onResult((String) result);
            }
        });
    }

    /**
     * Collects the checked row paths, puts item first when it is given and not already checked,
     * and derives a default archive name. Nothing runs unless logged in.
     */
    public void showZipDialog(FileItem item) {
        if (!loggedIn) {
            return;
        }
        String title = getString(R.string.title_createzip);
        String msg = getString(R.string.msg_enter_new_name);
        String warningMsg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        ArrayList<String> encodingList = new ArrayList<String>();
        String[] enCodings = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < enCodings.length; i++) {
            encodingList.add(enCodings[i]);
        }
        String curPass = AppSettings.getInstance().zipPassword;
        String curFileName = AppSettings.getInstance().zipFileName;
        String curEncodeing = AppSettings.getInstance().zipEncoding;
        ArrayList<String> remoteList = new ArrayList<String>();
        if (viewMode == 0) {
            //check selected count
            for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                if (fi.selected) {
                    remoteList.add(fi.path);
                }
            }
        } else {
            for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                if (fi.selected) {
                    remoteList.add(fi.path);
                }
            }
        }
        String startName;
        if (item != null) {
            startName = item.name;
            // Strips the extension: "photo.jpg" gives "photo". A leading dot, as in ".hidden" at
            // position 0, is kept.
            int pos = startName.lastIndexOf('.');
            if (pos > 0) {
                startName = startName.substring(0, pos);
            }
            if (!remoteList.contains(item.path)) {
                remoteList.add(0, item.path);
            }
        } else {
            startName = "";
        }
        // Example: for "/docs/report.v2.pdf" the name runs from after the last separator to the
        // first dot after it, giving "report"; a name with no dot is taken whole.
        if (remoteList.size() != 0 && (startName == null || startName.length() == 0)) {
            String tmp = remoteList.get(0);
            int pos = tmp.lastIndexOf(File.separator);
            if (pos > 0) {
                int pos2 = tmp.indexOf('.', pos + 1);
                if (pos2 > pos + 1) {
                    startName = tmp.substring(pos + 1, pos2);
                } else if (tmp.length() > pos + 1) {
                    startName = tmp.substring(pos + 1);
                }
            }
            TextUtils.isEmpty(startName);
        }
    }

    /**
     * Deletes a single entry without asking; the confirmation in createContextMenu runs before
     * this is called.
     */
    public void deleteItem(FileItem item) {
        if (!loggedIn) {
            return;
        }
        ArrayList<FileEntry> fileIdList = new ArrayList<FileEntry>();
        fileIdList.add(item.entry);

        saveScrollState();

        new DeleteFileTask(this, driveService, fileIdList, new ResultCallback2() {

            public void onResult(Boolean success) {
                if (success != null && success) {
                    reloadPath();
                }
            }

            @Override
            public void run(Object result) {
                onResult((Boolean) result);
            }
        }).startTask(new Void[] { null });
    }

    /**
     * Deletes the checked rows, plus SEL_ITEM when it is not among them, after a dialog with
     * folder and file counts and up to 200 names. With nothing to delete it shows a toast instead.
     */
    public void confirmDeleteItems(final FileItem SEL_ITEM) {
        if (!loggedIn) {
            return;
        }
        final ArrayList<FileEntry> fileIdList = new ArrayList<FileEntry>();

        String title = getString(R.string.explorer_confirm_delete);
        StringBuilder sbMsg = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n\n");

        StringBuilder sb = new StringBuilder();
        int fCount = 0;
        int dCount = 0;
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected) {
                        fileIdList.add(fi.entry);
                        if (fileIdList.size() <= 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        if (fi.type == 2) {
                            dCount++;
                        } else {
                            fCount++;
                        }
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected) {
                        fileIdList.add(fi.entry);
                        if (fileIdList.size() <= 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        if (fi.type == 2) {
                            dCount++;
                        } else {
                            fCount++;
                        }
                    }
                }
            }
        }
        // SEL_ITEM is added only when it is given and its entry is not already in the list, so a
        // checked row is not counted twice.
        if (SEL_ITEM == null || fileIdList.contains(SEL_ITEM.entry)) {
        } else {
            sb.append(SEL_ITEM.name + ((SEL_ITEM.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
            if (SEL_ITEM.type == 2) {
                dCount++;
            } else {
                fCount++;
            }
            fileIdList.add(SEL_ITEM.entry);
        }

        if (fileIdList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // The names stop at 200 and a marker shows that the list goes on; the counts still cover
        // everything.
        if (fileIdList.size() > 200) {
            sb.append("...more...\n");
        }

        sbMsg.append(String.format("%s: %d, %s: %d\n", getString(R.string.folder), dCount, getString(R.string.file), fCount));
        sbMsg.append(sb);

        DialogHelper2.showYesNoDialog(this, title, sbMsg.toString(), new ResultCallback2() {
            public void onResult(Boolean success) {
                if (success) {
                    saveScrollState();
                    new DeleteFileTask(GoogleDriveFileBrowserAct.this, GoogleDriveFileBrowserAct.driveService, fileIdList, new ResultCallback2() {

                        public void onResult(Boolean success) {
                            if (success != null && success) {
                                reloadPath();
                            }
                        }

                        @Override
                        public void run(Object result) {
                            onResult((Boolean) result);
                        }
                    }).startTask(new Void[] { null });
                }
            }

            @Override
            public void run(Object result) {
                onResult((Boolean) result);
            }
        });
    }

    /**
     * Shows details for one row. A folder's details come from FileDetailsDialog right away, and a
     * file's through FileInfoLoader on the app task queue. The spinner doubles as a lock: while it
     * is set, further requests are ignored.
     */
    public void openItem(FileItem item) {
        if (loggedIn && openProgressDialog == null) {
            openProgressDialog = ProgressDialogX.createProgressDialog(this);
            openProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            openProgressDialog.setMessage(getString(R.string.reading_a_file));
            openProgressDialog.setCancelable(false);
            openProgressDialog.show();

            if (item.type == 2) {
                ArrayList folder = new ArrayList();
                folder.add(item.entry);
                new FileDetailsDialog().showDetails(this, item.name, driveService, folder);
                dismissProgressDialog();
            } else {
                ImageViewerApp.getTaskQueue().execute(new FileInfoLoader(this, item));
            }
        }
    }

    /**
     * Shows FileDetailsDialog for every checked row, or a toast when none is checked.
     */
    public void showDetails() {
        ArrayList<FileEntry> fileIdList = new ArrayList<FileEntry>();

        String title = getString(R.string.file_details);

        StringBuilder sb = new StringBuilder();

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected) {
                        if (fileIdList.size() < 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        fileIdList.add(fi.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected) {
                        if (fileIdList.size() < 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        fileIdList.add(fi.entry);
                    }
                }
            }
        }

        if (fileIdList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        FileDetailsDialog dlg = new FileDetailsDialog();
        dlg.showDetails(this, title, driveService, fileIdList);
    }

    /**
     * Downloads the checked rows into the local download folder after a three-button dialog. OK
     * downloads, Cancel does nothing, and Change lets the user pick another folder, stores it and
     * runs this method again. Nothing happens unless logged in and canUpload is set.
     */
    public void downloadSelected() {
        if (!loggedIn || canUpload == false) {
            return;
        }
        String downPath = AppPrefs.getStringPref(this, "GoogleDrive_DownloadDir");
        if (downPath == null || downPath.length() == 0) {
            downPath = Environment.getExternalStorageDirectory() + "/Temp";
        }
        final File downloadFolder = new File(downPath);
        // The folder is created ahead of time if missing. A failure only warns, because OK tries
        // to create it again.
        if (!downloadFolder.exists() || !downloadFolder.isDirectory()) {
            boolean createFolder = FileMgr.createFolder(ImageViewerApp.instance, downloadFolder.getParentFile(), downloadFolder.getName());
            if (!createFolder) {
                ToastUtil.show(this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT);
            }
        }

        final ArrayList<FileEntry> downList = new ArrayList<FileEntry>();

        String title = getString(R.string.popup_menitem_download);
        String msg = getString(R.string.ftp_download_confirm_msg) + "\n";
        msg = String.format(msg, downloadFolder.getAbsolutePath());

        StringBuilder sbMsg = new StringBuilder(msg);

        StringBuilder sb = new StringBuilder();
        int fCount = 0;
        int dCount = 0;
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem sel : (ArrayList<FileItem>) listAdapter.items) {
                    if (sel.selected) {
                        FileEntry cloudFile = sel.entry;
                        if (cloudFile != null) {
                            downList.add(cloudFile);
                            if (downList.size() <= 200) {
                                sb.append(sel.name + ((sel.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : ""));
                                sb.append("\n");
                            }
                            if (sel.type == 2) {
                                dCount++;
                            } else {
                                fCount++;
                            }
                        }
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem sel : (ArrayList<FileItem>) gridAdapter.items) {
                    if (sel.selected) {
                        FileEntry cloudFile = sel.entry;
                        if (cloudFile != null) {
                            downList.add(cloudFile);
                            if (downList.size() <= 200) {
                                sb.append(sel.name + ((sel.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : ""));
                                sb.append("\n");
                            }
                            if (sel.type == 2) {
                                dCount++;
                            } else {
                                fCount++;
                            }
                        }
                    }
                }
            }
        }
        if (downList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        if (downList.size() > 200) {
            sb.append("...more...\n");
        }

        sbMsg.append(String.format("%s: %d, %s: %d\n", getString(R.string.folder), dCount, getString(R.string.file), fCount));
        sbMsg.append(sb);
        int pos = sbMsg.indexOf(downloadFolder.getAbsolutePath());
        int pos2 = 0;
        if (pos > 0) {
            pos2 = pos + downloadFolder.getAbsolutePath().length();
        }

        // Highlight the download folder path in the message
        SpannableStringBuilder ssb = new SpannableStringBuilder(sbMsg.toString());
        if (pos > 0 && pos2 > pos) {
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00ff00")), pos, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        DialogHelper2.showNeutralDialog(this, title, ssb, getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                if (!loggedIn) {
                    return;
                }
                // && binds tighter than ||, so this reads: the folder exists and is a directory,
                // or creating it succeeded.
                if (downloadFolder.exists() && downloadFolder.isDirectory() //
                        || FileMgr.createFolder(ImageViewerApp.instance, downloadFolder.getParentFile(), downloadFolder.getName())) {
                    new DownloadFileTask(GoogleDriveFileBrowserAct.this, driveService, downList, downloadFolder.getAbsolutePath(), true, new ResultCallback2() {

                        public void onResult(Boolean success) {
                            reloadPath();
                        }

                        @Override
                        public void run(Object result) {
                            onResult((Boolean) result);
                        }
                    }).startTask(new Void[] { null });
                } else {
                    ToastUtil.show(GoogleDriveFileBrowserAct.this, R.string.failed_to_create_download_folder, Toast.LENGTH_SHORT);
                }
            }
        }, getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
            }
        }, getString(R.string.change), new Runnable() {
            @Override
            public void run() {
                String initPath = downloadFolder.getAbsolutePath();
                File tmp = new File(initPath);
                if (!tmp.exists() || !tmp.isDirectory()) {
                    String msg = String.format(getString(R.string.msg_noexist_folder), tmp);
                    ToastUtil.show(GoogleDriveFileBrowserAct.this, msg, Toast.LENGTH_SHORT);

                    // The folder picker starts in the missing folder's parent when that exists,
                    // otherwise in external storage.
                    tmp = tmp.getParentFile();
                    if (tmp.exists() && tmp.isDirectory()) {
                        initPath = tmp.getAbsolutePath();
                    } else {
                        initPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                }
                CmdBrowserDialog.createDialogWithRoot(GoogleDriveFileBrowserAct.this, getString(R.string.fav_select_folder), initPath, 4, "", new File("/"), false, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        run((String[]) result);
                    }

                    public void run(String[] paths) {
                        if (paths == null || paths.length < 1) {
                            return;
                        }
                        File f = new File(paths[0]);
                        if (f.isDirectory() && f.exists()) {
                            AppPrefs.setStringPref(GoogleDriveFileBrowserAct.this, "GoogleDrive_DownloadDir", f.getAbsolutePath());
                            downloadSelected();
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the bulk action menu; the ids fall in group 48 of the listener. The select-all entry
     * shows select or deselect according to allSelected.
     */
    public void showContextMenu() {
        createContextMenu();
        ArrayList<MenuItem2> menuList = new ArrayList<MenuItem2>();

        menuList.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
        if (allSelected) {
            menuList.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
        }
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_detail), 59, null, null));

        contextMenu.setTitleBarShown(false);
        contextMenu.setItems(menuList);
        contextMenu.setTag(null);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * Row tap. In multi-select, ".." still goes up while any other row toggles its check.
     * Otherwise highlight state is reset, folders are entered with the scroll state pushed, or
     * popped for "..", and files are opened through openOrDownloadFile with openAsType 0.
     */
    protected void onItemClicked(ListView parent, View v, int position, long id) {
        backPressed = false;
        try {
            FileItem file = null;
            if (viewMode == 0) {
                file = (FileItem) listAdapter.getItem(position);
            } else {
                file = (FileItem) gridAdapter.getItem(position);
            }
            if (file == null) {
                return;
            }
            FileEntry f = file.entry;
            if (f.isDeleted) {
                LogUtil.w(TAG, "Click on non-existing file " + f);
                return;
            }
            if (cancelRequested) {
                if ((file.type == 2) && file.name.equals("..")) {
                    LogUtil.v(TAG, "Proceeding to " + f);
                    popScrollState();
                    // The folder just left is passed as the name to highlight, so its row is
                    // tinted as last visited in the parent.
                    loadFolder(f.pathLower, currentPath, false);
                } else {
                    file.selected = !file.selected;
                    showSelectedCount();
                    notifyAdapterChanged();
                }
                return;
            } else {
                if (viewMode == 0) {
                    if (listAdapter != null) {
                        listAdapter.reset(false);
                    }
                } else {
                    if (gridAdapter != null) {
                        gridAdapter.reset(false);
                    }
                }
            }

            if (!loggedIn) {
                return;
            }
            if (f.isDeleted) {
                return;
            }
            if (file.type == 2) {
                LogUtil.v(TAG, "Proceeding to " + f);
                resetScrollState();
                if (file.name.equals("..")) {
                    popScrollState();
                } else {
                    pushScrollState();
                }
                loadFolder(f.pathLower, currentPath, false);
            } else {
                // Ignore repeated clicks within one second
                long curTime = System.currentTimeMillis();
                // Taps on files within a second of the last accepted action are ignored so one
                // download does not start twice.
                if (curTime - lastActionTime < 1000) {
                    return;
                }
                lastActionTime = curTime;
                openOrDownloadFile(file, 0);
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Asks before logging out; on yes, the saved account is cleared and the window closes.
     */
    public void confirmLogout() {
        if (loggedIn) {
            DialogHelper2.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_do_you_logout_google_drive), new ResultCallback2() {

                public void onResult(Boolean success) {
                    if (success) {
                        resetDriveView();
                        finish();
                    }
                }

                @Override
                public void run(Object result) {
                    onResult((Boolean) result);
                }
            });
        }
    }

    /**
     * Lists the root "/" first with id -1, then each readable storage root with its index as id.
     * The main storage gets the storage icon and the others the SD card icon; largeIcons picks the
     * icon size. Nothing is shown when there are no storage roots.
     */
    public void showStorageRoots() {
        if (AppSettings.storageRoots.size() == 0) {
            return;
        }
        showSystemDetailDialog();

        BitmapDrawable iconRoot = null;
        BitmapDrawable iconStorage = null;
        BitmapDrawable iconSDCard = null;
        try {
            iconRoot = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getRootIconRes(largeIcons ? 2 : 0));

            iconStorage = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getStorageIconRes(largeIcons ? 2 : 0));
            iconSDCard = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getSdCardIconRes(largeIcons ? 2 : 0));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        ArrayList<MenuItem2> menuList = new ArrayList<MenuItem2>();

        for (int i = 0; i < AppSettings.storageRoots.size(); i++) {
            if (i == 0) {
                File loc = new File("/");
                if (loc.exists() && loc.canRead()) {
                    String fileName = "/";
                    SpannableStringBuilder itemText = new SpannableStringBuilder(fileName);
                    menuList.add(new MenuItem2(itemText, -1, iconRoot, null));
                }
            }

            final File loc = AppSettings.storageRoots.get(i);
            if (loc.exists() && loc.canRead()) {
                BitmapDrawable icon = iconSDCard;
                if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), loc)) {
                    icon = iconStorage;
                }
                String fileName = loc.getName() + "\n" + loc.getAbsolutePath();
                SpannableStringBuilder itemText = new SpannableStringBuilder(fileName);
                menuList.add(new MenuItem2(itemText, i, icon, null));
            }
        }

        systemDetailDialog.setCallback(detailCallback);
        systemDetailDialog.setItems(menuList);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }
    private ImageView filterIcon;
    protected ImageLoader driveImageLoader = ImageLoader.getInstance();
    private LinearLayout pathContainer;
    private boolean sortByType;
    private ViewGroup copyInfoLayout;
    private ViewGroup copyOptionToolTipBar;


    /**
     * Single click handler for the filter toggle, next-match button, paste bar buttons, paste info
     * panel, popup menu button and shortcut button.
     */
    @Override
    public void onClick(View view) {
        if (view == filterIcon) {
            Object tag = filterIcon.getTag();
            // The filter icon's tag holds whether the filter bar is open; a missing tag means
            // closed.
            boolean selected = (tag != null && tag instanceof Boolean) ? ((Boolean) tag).booleanValue() : false;
            boolean newState = !selected;
            if (!selected) {
                filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_cancel_32));
                filterMoveLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);
                // Removing before adding keeps exactly one watcher registered when the filter is
                // opened again.
                filterEditText.removeTextChangedListener(this.filterWatcher);
                filterEditText.addTextChangedListener(this.filterWatcher);
                KeyboardUtil.showKeyBoard(this, filterEditText, true);
            } else {
                filterIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_32));
                filterMoveLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);
                // The watcher is removed and filterText is reset before the box is cleared, so
                // setText("") does not start a second load next to the explicit scheduleLoad("")
                // below.
                filterEditText.removeTextChangedListener(this.filterWatcher);
                filterText = "";
                filterEditText.setTag(null);
                filterEditText.setText("");
                KeyboardUtil.hideKeyBoard(this, filterEditText);
                scheduleLoad("");
            }
            filterIcon.setTag(newState);
        } else if (view == filterMoveLayout) {
            // Moves to the next row the current search checked, wrapping to the first.
            if (loadTask != null) loadTask.selectNextMatch();
        } else if (view == copyOkBtn) {
            // The bar tags set by showCopyMoveBar: 85 copies through performPaste and 86 moves
            // through onPasteRequest, each receiving the second tag.
            Object tag = bottomBar.getTag();
            Object subTag = bottomBar.getTag(R.id.copyInfoBar);
            if (tag != null && tag instanceof Integer) {
                int pasteMode = ((Integer) tag).intValue();
                int pasteViewMode = ((Integer) subTag).intValue();
                if (pasteMode == 85) {
                    performPaste(pasteViewMode);
                } else if (pasteMode == 86) {
                    onPasteRequest(pasteViewMode);
                }
            }
        } else if (view == copyCancelBtn) {
            bottomBar.setVisibility(View.GONE);
            if (copiedFiles != null) copiedFiles.clear();
            if (selectedPaths != null) selectedPaths.clear();
        } else if (view == copyInfoLayout) {
            StringBuilder sb = new StringBuilder();
            Object tag = bottomBar.getTag();
            Object subTag = bottomBar.getTag(R.id.copyInfoBar);
            if (tag != null && tag instanceof Integer) {
                int pasteMode = ((Integer) tag).intValue();
                int pasteViewMode = ((Integer) subTag).intValue();
                // 96 and 97 list the pending Drive entries; any other value lists the local
                // selectedPaths. At most 200 names are shown.
                if (pasteViewMode == 97 || pasteViewMode == 96) {
                    if (copiedFiles != null) {
                        for (int i = 0; i < copiedFiles.size(); i++) {
                            if (i >= 200) break;
                            FileEntry item = copiedFiles.get(i);
                            sb.append(item.name);
                            if (item.isFolder) {
                                sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                            }
                            if (i < copiedFiles.size() - 1) {
                                sb.append("\n");
                            }
                        }
                        if (copiedFiles.size() > 200) {
                            sb.append("\n...more...\n");
                        }
                    }
                } else {
                    if (selectedPaths != null) {
                        for (int i = 0; i < selectedPaths.size(); i++) {
                            if (i >= 200) break;
                            String item = (String) selectedPaths.get(i);
                            File f = new File(item);
                            sb.append(f.getName());
                            if (f.isDirectory()) {
                                sb.append(" (" + getString(R.string.file_info_folder) + ") ");
                            }
                            if (i < selectedPaths.size() - 1) {
                                sb.append("\n");
                            }
                        }

                        if (selectedPaths.size() > 200) {
                            sb.append("\n...more...\n");
                        }
                    }
                }
            }
            if (sb.length() > 0) {
                DialogHelper2.showErrorDialog(this, getString(R.string.search_select), sb.toString());
            }
        } else if (view == popupMenuBtn) {
            if (popupMode == 0) {
                showContextMenu();
            }
       } else if (view == shortCutBtn) {
            // The shortcut button opens the spinner's dropdown.
            folderSpinner.performClick();
        }
    }

    /**
     * Applies the app's chosen language again after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme and requestWindowFeature have to run before super.onCreate and setContentView
        // to take effect.
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        largeIcons = ThemeUtil.isUsingLightTheme(this);
        // Without external storage or a network connection the window closes at once.
        if (!FileUtil.isSDCardAvailable()) {
            ToastUtil.show(this, getString(R.string.msg_cannot_read_sdcard), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        int status = NetworkChecker.getInstance().CheckStatus(this);
        if (status == NetworkChecker.NT_STAT_NOT_CONNECTED || status == NetworkChecker.NT_STAT_ERROR) {
            ToastUtil.show(this, getString(R.string.msg_dont_connect_internet), Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // setup viewmode
        viewMode = AppSettings.getInstance().viewMode;
        dragDropEnabled = AppSettings.getInstance().enableDragAndDrop;
        displayMode = AppSettings.getInstance().displayMode;
        // viewMode picks the layout once. onResume finishes the activity if the setting changes
        // later, instead of swapping layouts.
        if (viewMode == 0) {
            setContentView(R.layout.file_browser_advanced_list_for_cloud);
        } else {
            setContentView(R.layout.file_browser_advanced_grid_for_cloud);
        }
        toolBar = (Toolbar) findViewById(R.id.toolBar);
	    setSupportActionBar(toolBar);
	    initActionBar();
	    
	    swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.refreshView);
	    swipeRefresh.setOnRefreshListener(this);
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // Pull distance of 100dp; at a density of 3.0 that is 300 pixels.
	    int distance = (int) (100 * metrics.density);
	    swipeRefresh.setDistanceToTriggerSync(distance);
	    
	    folderSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
	    shortCutBtn = (ImageView) findViewById(R.id.shortCutBtn);
	    filterIcon = (ImageView) findViewById(R.id.filterIv);
        filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
	    pathLayout = (LinearLayout)findViewById(R.id.pathContainerLayout);
        bottomBar = (ViewGroup) findViewById(R.id.copyInfoBar);
        copyInfoLayout = (ViewGroup) findViewById(R.id.copyInfoLayout);
        copyInfoText = (TextView) findViewById(R.id.copyInfoTv);
        copyOkBtn = (Button) findViewById(R.id.copyOkBtn);
        copyCancelBtn = (Button) findViewById(R.id.copyCancelBtn);
        copyOptionBtn = (ImageView) findViewById(R.id.copyOptionBtn);
        copyOptionToolTipBar = (ViewGroup) findViewById(R.id.copyOptionToolTipBar);
        emptyView = (View) findViewById(R.id.emptyView);

        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);
        copyOkBtn.setOnClickListener(this);
        copyCancelBtn.setOnClickListener(this);
        copyInfoLayout.setOnClickListener(this);
        shortCutBtn.setOnClickListener(this);

        bottomBar.setVisibility(View.GONE);
        copyOptionToolTipBar.setVisibility(View.GONE);
        copyOptionBtn.setVisibility(View.INVISIBLE);
        
        currentPath = "";
        mediaReceiver = new MediaEventReceiver();
        // Registered here and unregistered in onDestroy.
        registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        if (viewMode == 0) {
            listView = (DraggableListView) findViewById(R.id.list);
            listView.setDropListener(this);
            listView.setEnableDragAndDrop(dragDropEnabled);
            registerForContextMenu(listView);
            // ListView
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onItemClicked(listView, v, position, id);
                }
            });
        } else {
            gridView = (DraggableGridView) findViewById(R.id.grid_list);
            gridView.setDropListener(this);
            gridView.setEnableDragAndDrop(dragDropEnabled);
            scrollHelper = new DragDropHelper(gridView);
            // GridView
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onItemClicked(listView, v, position, id);
                }
            });
        }
        thumbNail = FileThumbNail.create(this);
        popupMenuIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu));
        bookmarkIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark));

        int itemViewId = (displayMode == 1 ? R.layout.file_browser_item_fullname : R.layout.file_browser_item);
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout root = (RelativeLayout) inflater.inflate(itemViewId, null, false);
        // A row layout is inflated only to read the theme's default text colors.
        if (defaultTextColors == null) {
            TextView sampleView = (TextView) root.findViewById(R.id.file_name);
            defaultTextColors = sampleView.getTextColors();
        }
        // When nothing is stored, the sort type defaults to 36 and the flags to the values shown.
        sortType = AppPrefs.getInstance().getSortType(this, 36);
        sortByName = AppPrefs.getInstance().getSortAsc(this, true);
        sortByDate = AppPrefs.getBooleanOr(this, "SORT_BASE_SEPARATE_KEY", true);
        sortBySize = AppPrefs.getBooleanOr(this, "SORT_BASE_FOLDERUP_KEY", true);
        sortByType = AppPrefs.getBooleanOr(this, "SORT_NATURAL_SORT_KEY", false);

        applySortMode(sortType, sortByName, sortByDate, sortBySize, sortByType, false);
        cancelRequested = false;
        allSelected = false;
        scrollStack = new Stack<>();
        
        popupMode = 0;
        commandLayout = findViewById(R.id.commandLayout);
        commandLayout.setVisibility(View.GONE);
        popupMenuBtn = (ImageButton)findViewById(R.id.popupMenuBtn);
        selectedCountText = (TextView)findViewById(R.id.selectedFileCntTv);
        popupMenuBtn.setOnClickListener(this);
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        filterWatcher = new SearchTextWatcher();
        itemPaddingPx = (int) ScreenUtil.convertDpToPixel(this, 20.0F);
        AppSettings.getInstance().browserMode = 1;
        setupShortCutSpinner();
		displayOptions = new DisplayOptions.ImageOptionsBuilder()
                .cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

        // The cache folder for local copies of opened files is created up front.
        File f = new File(StoragePaths.driveDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        // Saves and repaints the group window's title bar; updateAccountTitle restores the saved
        // background once logged in. Without a group activity the call throws, and the catch
        // absorbs it.
        try {
            View decor = getGroupActivity().getWindow().findViewById(android.R.id.title);
            if (decor != null) {
                View topBar = (View) decor.getParent();
                if (topBar != null) {
                    originalTitleBackground = topBar.getBackground();
                    topBar.setBackgroundColor(Color.BLUE);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // Drive setup starts only when the account permission is held.
        if (hasAccountPermission()) checkSupportAndStart();
    }

    /**
     * Hides the save and new-folder items of the shared browser menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_browser_menu, menu);
        MenuItem m = menu.findItem(R.id.save);
        if (m != null) { // hide save menu
            m.setEnabled(false);
            m.setVisible(false);
        }
        m = menu.findItem(R.id.new_folder);
        if (m != null) { // hide new_folder menu
            m.setEnabled(false);
            m.setVisible(false);
        }
		return true;
    }

    public void moveItem(FileItem item) {
        showCopyMoveBar(item, false);
    }

    /**
     * Open-as submenu. Its ids 64 to 67 fall in group 64 of the listener and reach openByType
     * cases 64 to 67 through openOrDownloadFile.
     */
    public void showNewItemMenu(FileItem item) {
        createContextMenu();
        ArrayList items = new ArrayList();
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
        items.add(new app.dialog.MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));
        contextMenu.setTitleBarShown(false);
        contextMenu.setItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * Paste of a copy; the argument is the bar's second tag, 96 for copy. It refuses when any
     * entry's parent is the current folder or the current folder lies inside a copied folder, then
     * copies into currentPath's Drive id. Any other value uploads selectedPaths into currentPath.
     */
    public void performPaste(int viewMode) {
        try {
            if (viewMode == 96) {
                if (copiedFiles == null || copiedFiles.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                // check same folder
                for (int i = 0; i < copiedFiles.size(); i++) {
                    FileEntry f = copiedFiles.get(i);
                    String parent = f.parentPath;
                    // Entries without a parentPath never count as being in the same folder.
                    boolean sameFolder = (parent != null && parent.length() > 0) ? currentPath.equals(f.parentPath) : false;
                    if (sameFolder || f.isFolder && ui.DriveHelper.isSubpath(currentPath, f.pathLower)) {
                        ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                String destFolderId = (String) folderIdByPath.get(currentPath);
                // With no known id for currentPath, the paste ends here and the bar stays visible.
                if (TextUtils.isEmpty(destFolderId)) return;
                copyFiles(destFolderId, copiedFiles);
                copiedFiles.clear();
            } else {
                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                uploadFiles(currentPath, selectedPaths, true);
                selectedPaths.clear();
            }
            bottomBar.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
        }
    }


    /******************************
     * Google Drive
     *******************************/
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 2 is the account picker, 3 the auth recovery screen and 4 a download
        // folder picker; 1 is ignored.
        if (1 == requestCode) {
            return;
        } else if (2 == requestCode) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    credential.setSelectedAccountName(accountName);
                    driveService = buildDriveService(credential);
                    GoogleDriveFileActGroup group = getGroupActivity();
                    if (group != null) {
                        group.setDriveService(driveService);
                    }
                    // fetch token
                    final String accountName3 = accountName;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (isFinishing()) return;
                                loggedIn = true;
                                // getToken blocks on the network, which is why this runs on its
                                // own thread. A UserRecoverableAuthException here starts the
                                // consent screen with request code 3.
                                credential.getToken();
                                // The account is stored only after a token has been obtained, so a
                                // failed login is not remembered.
                                saveAccountName(accountName3);
                                if (isFinishing()) return;
                                updateAccountTitle(loggedIn);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (isFinishing()) return;
                                        if (loggedIn) reloadPath();
                                    }
                                });
                            } catch (Exception ex) {
                                LogUtil.e(ex);
                                LogUtil.e(TAG, "Failed to get token");
                                // Request authorization
                                if (ex instanceof UserRecoverableAuthException) {
                                    Intent i = ((UserRecoverableAuthException) ex).getIntent();
                                    startActivityForResult(i, 3);
                                    loggedIn = false;
                                }
                            }
                        }
                    }.start();
                }
            }
        } else if (3 == requestCode) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                // After consent, logs in again only if an auth error had cleared loggedIn.
                if (!loggedIn) {
                    loggedIn = true;
                    if (isFinishing()) return;
                    updateAccountTitle(loggedIn);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) return;
                            if (loggedIn) reloadPath();
                        }
                    });
                }
            }
        } else if (4 == requestCode && resultCode == RESULT_OK) {
            String path = data.getStringExtra("extra_selected_folder");
            if (StringUtils.isNotNull(path)) {
                File f = new File(path);
                if (f.isDirectory() && f.exists()) {
                    AppPrefs.setStringPref(this, "GoogleDrive_DownloadDir", path);
                    downloadSelected();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // closes only when back is pressed twice within 2 seconds
        if (backPressed && backPressedTime + 2 * 1000 > System.currentTimeMillis()) {
            try {
                setResult(RESULT_OK);
                super.onBackPressed();
                return;
            } catch (Exception e) {
                // If the framework back handling throws, the window is closed directly.
                if (AppSettings.getInstance().debugLog) LogUtil.e(e);
                finish();
            }
        } else {
            // Any press outside the 2-second window starts the countdown again with a toast.
            backPressed = false;
        }
        if (!backPressed) {
            backPressed = true;
            ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            backPressedTime = System.currentTimeMillis();
            return;
        }
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Unregisters the media receiver, clears pending copy lists, dismisses dialogs, releases
     * thumbnails, stops the charset task and empties the scroll stack.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaReceiver != null) unregisterReceiver(mediaReceiver);
        if (copiedFiles != null) copiedFiles.clear();
        if (selectedPaths != null) selectedPaths.clear();
        dismissProgressDialog();
        if (thumbNail != null) thumbNail.releaseAll();
        cleanUpTasks();
        if (scrollStack != null) scrollStack.clear();
    }
    private TutorialOverlay tipOverlay;
    private int sortType;
    private boolean multiSelectMode;


    /**
     * Shows tutorial overlay 7 once the window has focus, anchored to the root view; the overlay's
     * action dismisses it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            try
            {
                View v = getWindow().getDecorView().getRootView();
                if (v != null && TutorialOverlay.shouldShowTutorial(this, 7))
                {
                    if (tipOverlay == null)
                    {
                        tipOverlay = new TutorialOverlay(this, 7);
                        tipOverlay.setActionListener(new ActionListener() {
                            @Override
                            public void onAction() {
                                tipOverlay.dismiss();
                                tipOverlay = null;
                            }
                        });
                    }
                    if (!tipOverlay.isShowing())
                    {
                        tipOverlay.showAtAnchor(v);
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
        }
    }
    /**
     * On return to this window: finishes if the view mode setting changed, applies the language
     * and drag-and-drop settings again, and refreshes the selected count. It then checks whether a
     * file opened in the text editor was changed locally and offers to upload it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (hasAccountPermission())
        {
            if (viewMode != AppSettings.getInstance().viewMode)
            {
                this.finish();
                return;
            }
            Util.changeLanguage(this);
            if (dragDropEnabled != AppSettings.getInstance().enableDragAndDrop) {
                boolean enabled = AppSettings.getInstance().enableDragAndDrop;
                dragDropEnabled = enabled;
                if (viewMode == 0)
                    listView.setEnableDragAndDrop(enabled);
                else
                    gridView.setEnableDragAndDrop(enabled);
            }
            this.showSelectedCount();

            // offer to upload a copy that was changed locally back to the drive
            if (canUpload) {
                if (pageNumber == 87 && driveService != null && fileEntry != null && lastFetchTime > 0L) {
                    long dateInterval = System.currentTimeMillis() - lastUpdateTime;
                    if (dateInterval > 2000L) {
                        try {
                            final File localFile = new File(fileEntry.label);
                            // The copy counts as changed when its modification time is later than
                            // the time recorded when it was opened.
                            if (localFile.exists() && localFile.lastModified() > lastFetchTime) {
                                DialogHelper2.showYesNoDialog(GoogleDriveFileBrowserAct.this, getString(R.string.ftp_upload_confirm),
                                        String.format(getString(R.string.msg_do_you_upload_file), fileEntry.pathLower),
                                        new ResultCallback2<Boolean>() {
                                            @Override
                                            public void run(Boolean result) {
                                                if (result) {
                                                    new SaveFileTask(GoogleDriveFileBrowserAct.this, driveService, fileEntry.id,
                                                            fileEntry.label, localFile.length(), new ResultCallback2<Boolean>() {
                                                        @Override
                                                        public void run(Boolean saved) {
                                                            // fileEntry is cleared whatever the outcome. The
                                                            // list is refreshed only on a true result; null
                                                            // counts as failure.
                                                            fileEntry = null;
                                                            if (saved != null && saved) {
                                                                reloadPath();
                                                            }
                                                        }
                                                    }).startTask(new Void[]{null});
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        // Reset runs right after the check, whether the dialog was shown, not
                        // needed or threw, so the same edit is offered at most once. fileEntry
                        // is kept because the dialog callback still reads it.
                        pageNumber = 0;
                        lastFetchTime = 0L;
                        lastUpdateTime = 0L;
                    }
                }
            }
        }
    }
    /**
     * Saves the scroll spot. A finishing window also cancels the filter search, and a refresh
     * spinner still turning is stopped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollState();
        if (this.isFinishing())
            stopFolderSearch();
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Pull-to-refresh sends command 13, the same as the refresh menu item; FileListTask stops the
     * spinner when it finishes.
     */
    @Override
    public void onRefresh() {
        sendGroupCommand(13);
    }

    /**
     * Long press opens the row menu; ".." and deleted entries are ignored.
     */
    @Override
    public void onItemLongPress(int position) {
        FileItem item = null;
        if (viewMode == 0)
            item = (FileItem)listAdapter.getItem(position);
        else
            item = (FileItem)gridAdapter.getItem(position);

        if (item == null || item.name.equals("..")) {
            return;
        }
        FileEntry entry = item.entry;
        if (entry.isDeleted) {
            LogUtil.w(TAG, "Click on non-existing file "+entry);
            return;
        }

        showFileMenu(item);
    }

    /**
     * Drop onto a folder row: moves or copies the checked rows plus the dragged row into that
     * folder, after a confirm dialog that returns 1 for move and 2 for copy.
     */
    @Override
    public void onDrop(int source, int target)  {
        if (source == -1 || target == -1) return;
        final FileItem s, t;
        if (viewMode == 0) {
            s = (FileItem)listAdapter.getItem(source);
            t = (FileItem)listAdapter.getItem(target);
        } else {
            s = (FileItem)gridAdapter.getItem(source);
            t = (FileItem)gridAdapter.getItem(target);
        }

        if (s == null || t == null) return;
        // Only a live folder can receive a drop, and a row dropped on itself is ignored.
        if (!t.entry.isFolder || t.entry.isDeleted) return;
        if (source == target) return;
        final ArrayList<FileEntry> files = new ArrayList<>();

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected)
                        files.add(fi.entry);
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected)
                        files.add(fi.entry);
                }
            }
        }
        if (!files.contains(s.entry)) {
            files.add(s.entry);
        }

        if (files.size() == 0) return;

        for (int i=0; i<files.size(); i++) {
            // Refuses when the target folder is itself among the dragged entries.
            if (t.entry.pathLower.equals(files.get(i).pathLower)) {
                ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<files.size(); i++) {
            if (i > 0) sb.append(", ");
            String name = files.get(i).name;
            // A name containing a separator shows only the part after the last one.
            int index = name.lastIndexOf(File.separator);
            if (index > 0) {
                name = name.substring(index+1);
            }
            sb.append(name);
        }
        // The target is addressed by its Drive id, unlike uploads, which resolve a path through
        // folderIdByPath.
        final String tid = t.entry.id;
        CmdDndDialog.showConfirm(this, getString(R.string.drag_drop_job), sb.toString(), t.entry.pathLower,
                new ResultCallback2<Integer[]>() {
            @Override
            public void run(Integer[] result) {
                if (result != null && result.length == 1) {
                    if (1 == result[0].intValue()) {
                        moveFiles(tid, files);
                        return;
                    }
                    if (2 == result[0].intValue()) {
                        copyFiles(tid, files);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String rootPath = "/";
        LogUtil.v(TAG, "onKeyDown: " + keyCode + "/" + event + " | "+ currentPath);
        // Back: leaves multi-select first, then closes folder search, then goes to the parent
        // folder; only at the root is the key passed on to onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (multiSelectMode) {
                    sendGroupCommand(12);
                    return true;
                }
                if (closeFolderSearch()) {
                    return true;
                }
                if (!TextUtils.isEmpty(currentPath) && !currentPath.equals("/")) {
                    resetScrollState();
                    popScrollState();
                    // Example: "/docs/work" goes back to "/docs"; "/docs" cuts at position 0 to an
                    // empty string, which becomes the root "/".
                    int pos = currentPath.lastIndexOf('/');
                    String backPath = currentPath.substring(0, pos);
                    loadFolder(backPath.length() != 0 ? backPath : rootPath, currentPath, false);
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any key other than back clears the first back press, so the two presses have to come in a
     * row.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode != KeyEvent.KEYCODE_BACK){
            backPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Archive preview by mediaType: 80, 93, 35 and 81 use SevenZipPreviewDialog with the app
     * charset, or UTF-8 for 35 and 81. 85 uses AlzPreviewDialog, and 86, 82 and 92 use
     * SevenZipPreviewDialog with no encoding. fi.file must already point at the local copy;
     * fi.path only supplies the title.
     */
    public void previewFile(FileItem fi) {
        File file = new File(fi.path);
        if (fi.mediaType == 80 || fi.mediaType == 93 || fi.mediaType == 35 || fi.mediaType == 81) {
            String encoding = AppSettings.getInstance().charset;
            if (fi.mediaType == 35 || fi.mediaType == 81) encoding = "UTF-8";
            SevenZipPreviewDialog.show(this, file.getName(), fi.file, fi.mediaType, encoding, new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        } else if (fi.mediaType == 85) {
            AlzPreviewDialog.show(this, file.getName(), fi.file, new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        } else if (fi.mediaType == 86 || fi.mediaType == 82 || fi.mediaType == 92) {
            SevenZipPreviewDialog.show(this, file.getName(), fi.file, fi.mediaType, "", new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        }
    }

    public void onBackgroundTap() {

    }

    /**
     * Drops cached thumbnails and relists the current folder at the same scroll spot.
     */
    public void clearCacheAndRefresh() {
        ThumbnailCache.getInstance().clear();
        saveScrollState();
        reloadPath();
    }

    /**
     * The select-all item's label follows allSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.selectall);
        if (mi != null) {
            if (allSelected == false) {
                mi.setTitle(getString(R.string.menu_item_selectall));
            } else {
                mi.setTitle(getString(R.string.menu_item_deselectall));
            }
        }
        return true;
    }

    /**
     * Most items forward a command number to the group: 16 for new folder, 14 for sort, 12 for
     * multi-select and 13 for refresh. Close sets result 0, finishes and then calls
     * CommonUtil.systemExit.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.close: {
                finishWithResult(0);
                CommonUtil.systemExit(this);
            } break;
            case R.id.createfolder: {
                sendGroupCommand(16);
            } break;
            case R.id.filesort: {
                sendGroupCommand(14);
            } break;
            case R.id.multisel: {
                sendGroupCommand(12);
            } break;
            case R.id.refresh: {
                sendGroupCommand(13);
            } break;
            case R.id.edit: {
                showContextMenu();
            } break;
            case com.dalvero.myedit.R.id.info: {
                Util.showAppInfoMessageBox(this);
            } break;
            case R.id.preference: {
                startActivity(new Intent(this, AllPreferences.class));
            } break;
            case R.id.selectall: {
                toggleSelectAll();
            } break;
            case R.id.update: {
                Util.goMarketForThisApp(this);
            } break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog returns five values: the sort type and four 0/1 flags, stored in the same order
     * onCreate reads them. The new sort is saved and the folder is listed again.
     */
    public void showSortDialog() {
        String title = getString(R.string.sort_type);
        String subtitle = "";
        String[] text = {getString(R.string.popup_menitem_sort_default),
                getString(R.string.popup_menitem_sort_name),
                getString(R.string.popup_menitem_sort_date),
                getString(R.string.popup_menitem_sort_size),
                getString(R.string.popup_menitem_sort_type)
        };
        boolean[] enables = { true, true, true, true, true};

        ResultCallback2<Integer[]> cb = new ResultCallback2<Integer[]>() {
            @Override
            public void run(Integer[] selectedValues) {
                if (selectedValues == null || selectedValues.length != 5) {
                    return;
                }
                sortType = selectedValues[0];
                sortByName = selectedValues[1] == 1;
                sortByDate = selectedValues[2] == 1;
                sortBySize = selectedValues[3] == 1;
                sortByType = selectedValues[4] == 1;

                applySortMode(sortType, sortByName, sortByDate, sortBySize, sortByType, true);
                reloadPath();
            }
        };
        DialogHelper2.showSortDialog(this, title, subtitle, sortType, text, enables, sortByDate, sortBySize, sortByName, sortByType, cb);
    }

    /**
     * Values arrive as type, subfolders flag, name, minimum size and maximum size. With "true" for
     * subfolders, all of them go to selectMatching; otherwise only the type is used: "all" selects
     * everything, "file" files only and "folder" folders only.
     */
    public void showDetailedSelectDialog() {
        DetailedSelectDialog.create(this, getString(R.string.file_select_opt), filterType, includeSubfolders, filterName,
                filterMinSize, filterMaxSize, new ResultCallback2<String[]>() {
            @Override
            public void run(String[] values) {
                if (values != null && values.length == 5) {
                    filterType = values[0];
                    includeSubfolders = values[1];
                    filterName = values[2];
                    filterMinSize = values[3];
                    filterMaxSize = values[4];
                    if ("true".equals(includeSubfolders)) {
                        selectMatching(filterType, filterName, filterMinSize, filterMaxSize);
                        return;
                    }
                    if ("all".equals(filterType)) {
                        // Clearing allSelected first makes toggleSelectAll select rather than
                        // deselect.
                        allSelected = false;
                        toggleSelectAll();
                        return;
                    }
                    if ("file".equals(filterType)) {
                        selectAllFiles();
                        return;
                    }
                    if ("folder".equals(filterType)) {
                        selectFoldersOnly();
                    }
                }
            }
        });
    }

    // file selection
    public boolean toggleMultiSelect() {
        cancelRequested = multiSelectMode = !multiSelectMode; // the rows' taps and the bulk selections read cancelRequested
        // Entering the mode shows the command bar with the menu icon; leaving it hides the bar,
        // clears every check and resets allSelected.
        if (multiSelectMode) {
            setSortButtonVisible(true, 0);
            ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
        } else {
            if (commandLayout.getVisibility() == View.VISIBLE) setSortButtonVisible(false, 0);
            ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.clearSelection();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.clearSelection();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            allSelected = false;
        }
        return multiSelectMode;
    }

    /**
     * Paste of a move; 97 is the bar's second tag for move. It makes the same checks as
     * performPaste and then moves into currentPath's Drive id. Any other value asks before
     * uploading selectedPaths, and the bar is hidden without waiting for the answer.
     */
    public void onPasteRequest(int source) {
        try {
            if (source == 97) {
                if (copiedFiles == null || copiedFiles.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                for (int i = 0; i < copiedFiles.size(); i++) {
                    if (copiedFiles.get(i).parentPath != null && copiedFiles.get(i).parentPath.length() > 0 &&
                            currentPath.equals(copiedFiles.get(i).parentPath) ||
                            copiedFiles.get(i).isFolder && DriveHelper.isSubpath(currentPath, copiedFiles.get(i).pathLower)) {
                        ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                        return;
                    }
                }

                String targetID = (String) folderIdByPath.get(currentPath);
                if (TextUtils.isEmpty(targetID)) return;

                moveFiles(targetID, copiedFiles);

                copiedFiles.clear();
            } else {
                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                DialogHelper2.showYesNoDialog(this, getString(R.string.notice), getString(R.string.msg_no_support_local_to_online_dropbox), new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result) {
                            uploadFiles(currentPath, selectedPaths, true);
                        }
                        selectedPaths.clear();
                    }
                });
            }
            bottomBar.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }
    /**
     * RenameInputCallback carries out the rename when the dialog returns; the warning names
     * characters that cannot appear in the new name.
     */
    public void showRenameDialog(FileItem selectedFileItem, boolean sameNameCheck, Runnable callback) {
        if (!loggedIn) return;

        String title = getString(R.string.title_rename);
        String subtitle = getString(R.string.msg_enter_new_name);
        String message = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        DialogHelper2.showInputDialog(this, title, subtitle, selectedFileItem.name, message, new RenameInputCallback(this, selectedFileItem, sameNameCheck, callback));
    }
    /**
     * Both sharing methods use fi.file, which openByType sets to the local copy before calling
     * them.
     */
    public void shareFile(FileItem selectedItem) {
        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(selectedItem.file);

        Util.sendFileToOtherApp(this, fileList, "");
    }
    public void sendFileIntent(FileItem item){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri uri = Urix.fromFile(item.file, intent);
        intent.setDataAndType(uri, "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TITLE, item.file.getName());
        startActivity(intent);
    }
    /**
     * Fetches account text through AccountTask and shows it in a message box only when it is
     * non-empty.
     */
    public void showAccountInfo() {
        new AccountTask(this, driveService, new ResultCallback2<String>() {
            @Override
            public void run(String result) {
                if (result != null && result.length() > 0) {
                    DialogHelper2.showMessageDialog(GoogleDriveFileBrowserAct.this, "Google Drive Account", result);
                }
            }
        }).startTask(new Void[]{null});
    }

    /**
     * Filled by CodeViewTask with the detected charset of the file being opened, then passed to
     * the code viewer.
     */
    String charset;
    String[] charsets;
    Handler codeViewHandler = new Handler();

    /**
     * Views of one list row, kept in the row's tag so a recycled row skips the lookups. nameView
     * shows the size or item count, and name shows the file name.
     */
    class ItemViewHolder {
        private ImageView icon;
        private TextView nameView;
        private TextView dateView;
        private ImageView checkBox;
        private TextView name;
    }

    /**
     * List-mode adapter. The constructor adds a ".." row pointing at the parent folder and starts
     * a FileListTask with reload set to true; rows appear when that task's onPostExecute appends
     * loadedItems.
     */
    class ListAdapter2 extends FileListAdapter {

        public ListAdapter2(String path, final String selectedPath) {
            this.closed = false;
            this.items = new ArrayList<FileItem>(150);
            this.loadedItems = new ArrayList<FileItem>(150);
            LogUtil.v(TAG, "showDirectory( " + path + " )");

            currentPath = path;
            this.selectPath = selectedPath;

            // Parent path examples: "/docs/work" gives "/docs"; "/docs" cuts to an empty string
            // and becomes "/".
            if (!path.equals("/")) {// not a root
                int idx = currentPath.lastIndexOf('/');
                String upperFolderPath = currentPath.substring(0, idx);
                if (upperFolderPath.length() == 0) {
                    idx = currentPath.indexOf('/');
                    upperFolderPath = currentPath.substring(0, idx + 1);
                }
                FileEntry fsi = new FileEntry();
                fsi.pathLower = upperFolderPath;
                String str = (String) folderIdByPath.get(fsi.pathLower);
                // The parent's Drive id comes from folderIdByPath. A path whose parent was never
                // listed closes the activity.
                if (TextUtils.isEmpty(str)) {
                    finish();
                    return;
                }
                fsi.id = str;
                fsi.isFolder = true;
                FileItem fi = new FileItem(fsi, "..", 0);
                fi.infoFilled = true;
                this.items.add(fi);
            }

            // make list
            loadTask = new FileListTask(this, true);
            loadTask.startTask(new Void[]{null});
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ItemViewHolder holder;
            if (v == null) {
                int resId;
                if (displayMode == 1) {
                    resId = R.layout.file_browser_item_fullname;
                } else {
                    resId = R.layout.file_browser_item;
                }
                v = (RelativeLayout) inflater.inflate(resId, parent, false);

                holder = new ItemViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.file_icon);
                holder.nameView = (TextView) v.findViewById(R.id.file_size);
                holder.name = (TextView) v.findViewById(R.id.file_name);
                holder.dateView = (TextView) v.findViewById(R.id.file_info);
                holder.checkBox = (ImageView) v.findViewById(R.id.file_selchk);
                v.setTag(holder);
            } else {
                v = (RelativeLayout) convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            FileItem fitem = (FileItem) getItem(position);
            if (fitem != null) {
                fitem.position = position;

                // Size, date and count text are filled in lazily, the first time a row is shown.
                if (!fitem.infoFilled) {
                    // get file information
                    FileUtil.fillItemfoForViewingOnCloud(GoogleDriveFileBrowserAct.this, fitem, true, displayMode);
                }

                // Checked rows get the initialScroll background and highlighted rows gray;
                // otherwise any background left on a recycled row is removed.
                if (fitem.selected) {
                    v.setBackgroundColor(initialScroll);
                } else if (fitem.highlighted) {
                    v.setBackgroundColor(Color.GRAY);
                } else if (v.getBackground() != null) {
                    v.setBackgroundDrawable(null);
                }
                holder.name.setText(fitem.name);
                // The name color is reset on every bind because lastVisited folders are tinted
                // below and views are recycled.
                holder.name.setTextColor(defaultTextColors);

                holder.icon.setTag(Integer.valueOf(position));
                holder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if (fitem.type == 1) {
                    if ((fitem.mediaType & 0xf0) == 16) {
                        if (fitem.thumbnail != null)
                            holder.icon.setImageBitmap(fitem.thumbnail);
                        else {
                            holder.icon.setImageDrawable(thumbNail.mImgFileDrawable);
                            // An image file without a loaded bitmap shows a placeholder and asks
                            // the loader for Drive's thumbnailLink at 64x64, cached in memory and
                            // on disk as set in displayOptions.
                            if (StringUtils.isNotNull(fitem.entry.thumbnailLink)) {
                                driveImageLoader.displayDriveImage(fitem.entry.id, fitem.entry.thumbnailLink, driveService, CloudImageLoader.CloudProvider.Goolge, new ImageViewAware(holder.icon, position), displayOptions,
                                        new ImageSize(64, 64), null, null);
                            }
                        }
                    } else if ((fitem.mediaType & 0xf0) == 48) {
                        if (fitem.thumbnail != null)
                            holder.icon.setImageBitmap(fitem.thumbnail);
                        else
                            holder.icon.setImageDrawable(thumbNail.mAudioFileDrawable);
                    } else if ((fitem.mediaType == 35)) {
                        if (fitem.apkIcon != null)
                            holder.icon.setImageDrawable(fitem.apkIcon);
                        else
                            holder.icon.setImageDrawable(thumbNail.mApkFileDrawable);
                    } else {
                        thumbNail.setImageDrawable(holder.icon, fitem.mediaType);
                    }
                    holder.nameView.setText(fitem.sizeText);
                    holder.nameView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(fitem.modifiedText);
                    holder.dateView.setVisibility(View.VISIBLE);
                } else if (fitem.type == 2) {
                    holder.icon.setImageDrawable(thumbNail.mFolderDrawable);
                    // A childCount of -1 hides the count.
                    if (fitem.childCount == -1) {
                        holder.nameView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.nameView.setText(fitem.childCount + " Items");
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                    holder.dateView.setText(fitem.modifiedText);
                    holder.dateView.setVisibility(View.VISIBLE);
                    if (fitem.lastVisited) {
                        holder.name.setTextColor(-4150740);
                    }
                } else {
                    holder.icon.setImageDrawable(thumbNail.mUnknownDrawable);
                    holder.nameView.setVisibility(View.INVISIBLE);
                    holder.dateView.setVisibility(View.INVISIBLE);
                }
                // Check marks show only in multi-select mode.
                if (cancelRequested && fitem.selected) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }

    /**
     * Grid counterpart of ListAdapter2, with the same ".." row and loading but reload set to false
     * and name-only cells. The three view fields are taken from the holder on each bind and used
     * only within that bind.
     */
    class GridAdapter extends FileListAdapter {
        private TextView nameView;
        private ImageView checkView;
        private ImageView iconView;

        private class GridItemHolder {
            ImageView icon = null;
            TextView name = null;
            ImageView checkBox = null;
        }

        public GridAdapter(String path, final String selectedPath) {
            this.closed = false;
            this.items = new ArrayList<FileItem>(150);
            this.loadedItems = new ArrayList<FileItem>(150);
            LogUtil.v(TAG, "showDirectory( " + path + " )");

            currentPath = path;
            this.selectPath = selectedPath;

            if (!path.equals("/")) {// not a root
                int idx = currentPath.lastIndexOf('/');
                String upperFolderPath = currentPath.substring(0, idx);
                if (upperFolderPath.length() == 0) {
                    idx = currentPath.indexOf('/');
                    upperFolderPath = currentPath.substring(0, idx + 1);
                }
                FileEntry fsi = new FileEntry();
                fsi.pathLower = upperFolderPath;
                String str = (String) folderIdByPath.get(fsi.pathLower);
                if (TextUtils.isEmpty(str)) {
                    finish();
                    return;
                }
                fsi.id = str;
                fsi.isFolder = true;
                FileItem fi = new FileItem(fsi, "..", 0);
                fi.infoFilled = true;
                this.items.add(fi);
            }
            // make list
            loadTask = new FileListTask(this, false);
            loadTask.startTask(new Void[]{null});
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GridItemHolder holder;
            if (v == null) {
                v = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);

                holder = new GridItemHolder();
                holder.icon = (ImageView) v.findViewById(R.id.folderIcon);
                holder.name = (TextView) v.findViewById(R.id.folderName);
                holder.checkBox = (ImageView) v.findViewById(R.id.file_selchk);
                v.setTag(holder);
            } else {
                v = (RelativeLayout) convertView;
                holder = (GridItemHolder) v.getTag();
            }

            FileItem fitem = (FileItem) getItem(position);
            if (fitem != null) {
                iconView = holder.icon;
                nameView = holder.name;
                checkView = holder.checkBox;
                fitem.position = position;
                if (!fitem.infoFilled) {
                    // get file information
                    FileUtil.fillItemfoForViewingOnCloud(GoogleDriveFileBrowserAct.this, fitem, false, displayMode);
                }

                if (fitem.selected) {
                    v.setBackgroundColor(initialScroll);
                } else if (fitem.highlighted) {
                    v.setBackgroundColor(Color.GRAY);
                } else if (v.getBackground() != null) {
                    v.setBackgroundDrawable(null);
                }
                nameView.setText(fitem.name);
                nameView.setTextColor(defaultTextColors);
                iconView.setTag(Integer.valueOf(position));
                iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if (fitem.type == 1) {
                    if ((fitem.mediaType & 0xf0) == 16) {
                        if (fitem.thumbnail != null)
                            iconView.setImageBitmap(fitem.thumbnail);
                        else {
                            iconView.setImageDrawable(thumbNail.mImgFileDrawable);
                            if (StringUtils.isNotNull(fitem.entry.thumbnailLink)) {
                                driveImageLoader.displayDriveImage(fitem.entry.id, fitem.entry.thumbnailLink, driveService, CloudImageLoader.CloudProvider.Goolge, new ImageViewAware(iconView, position), displayOptions,
                                        new ImageSize(64, 64), null, null);
                            }
                        }
                    } else if ((fitem.mediaType & 0xf0) == 48) {
                        if (fitem.thumbnail != null)
                            iconView.setImageBitmap(fitem.thumbnail);
                        else
                            iconView.setImageDrawable(thumbNail.mAudioFileDrawable);
                    } else if ((fitem.mediaType == 35)) {
                        if (fitem.apkIcon != null)
                            iconView.setImageDrawable(fitem.apkIcon);
                        else
                            iconView.setImageDrawable(thumbNail.mApkFileDrawable);
                    } else {
                        thumbNail.setImageDrawable(iconView, fitem.mediaType);
                    }
                } else if (fitem.type == 2) {
                    iconView.setImageDrawable(thumbNail.mFolderDrawable);
                    if (fitem.lastVisited) {
                        nameView.setTextColor(-4150740);
                    }
                } else {
                    iconView.setImageDrawable(thumbNail.mUnknownDrawable);
                }

                if (cancelRequested && fitem.selected) {
                    checkView.setVisibility(View.VISIBLE);
                } else {
                    checkView.setVisibility(View.INVISIBLE);
                }
            }

            return v;
        }
    }

    /**
     * Filter search over the active adapter's rows. Each row whose lowercased name matches the
     * query under AppSettings.matchMode (0 prefix, 1 contains, 2 suffix) is checked and its
     * position recorded; every other row is unchecked. onPostExecute redraws and scrolls to the
     * first match, and selectNextMatch steps through the rest.
     */
    private class SearchTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private SortedSet matchPositions = new TreeSet();
        private int currentMatch = -1;
        private String query;

        public SearchTask(String query) {
            // Lowercased once here; each name is lowercased before comparison.
            this.query = query.toLowerCase();
        }

        private boolean isStopRequested() {
            return stopped || isCancelled() || isFinishing();
        }

        /**
         * The scroll is posted 100 ms later so it runs after the list has taken in the redraw just
         * requested.
         */
        private void scrollTo(final int position) {
            if (viewMode == 0) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            AdapterView lv = listView;
                            if (lv != null) {
                                lv.setSelection(position);
                            }
                        }
                    }
                }, 100L);
            } else {
                gridView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() == false) {
                            AdapterView lv = gridView;
                            if (lv != null) {
                                lv.setSelection(position);
                            }
                        }
                    }
                }, 100L);
            }
        }

        private boolean matches(String text, String query) {
            boolean matches = false;
            int matchMode = AppSettings.getInstance().matchMode;
            switch (matchMode) {
                // An unknown matchMode matches nothing.
                case 0:
                    matches = StringUtils.startsWith(text, query, true);
                    break;
                case 1:
                    matches = StringUtils.containsIgnoreCase(text, query);
                    break;
                case 2:
                    matches = StringUtils.endsWith(text, query, true);
                    break;
            }
            return matches;
        }

        /**
         * Example: with matches {2, 5, 9} and currentMatch 9, the walk finds 9 with nothing after
         * it and wraps to 2. A currentMatch not in the set starts at 2.
         */
        public void selectNextMatch() {
            if (matchPositions.size() > 0) {
                try {
                    if (matchPositions.contains(currentMatch)) {
                        Iterator it = matchPositions.iterator();
                        while (it.hasNext()) {
                            int pos = (Integer) it.next();
                            if (pos == currentMatch) {
                                if (it.hasNext()) {
                                    currentMatch = (Integer) it.next();
                                } else {
                                    currentMatch = (Integer) matchPositions.first();
                                }
                                break;
                            }
                        }
                    } else {
                        currentMatch = (Integer) matchPositions.first();
                    }
                    scrollTo(currentMatch);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * cancel(true) may interrupt the worker. Clearing the match positions turns
         * selectNextMatch into a no-op afterwards.
         */
        public void stopTask() {
            if (stopped == false) {
                stopped = true;
                cancel(true);
                matchPositions.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopRequested()) {
                return null;
            }
            FileItem fileItem = null;
            FileListAdapter adapter = null;
            try {
                // An empty query skips the loop; onPostExecute then unchecks every row.
                if (StringUtils.isNotNull(query)) {
                    int position = 0;
                    if (viewMode == 0) {
                        adapter = listAdapter;
                    } else {
                        adapter = gridAdapter;
                    }
                    for (Iterator iter = adapter.items.iterator(); iter.hasNext(); ) {
                        fileItem = (FileItem) iter.next();
                        if (isStopRequested()) {
                            return null;
                        }
                        if (matches(fileItem.name.toLowerCase(), query)) {
                            fileItem.selected = true;
                            matchPositions.add(position);
                        } else {
                            fileItem.selected = false;
                        }
                        position++;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isStopRequested()) {
                return;
            }
            boolean empty = TextUtils.isEmpty(query);
            FileItem fileItem;
            try {
                if (empty) {
                    if (viewMode == 0) {
                        for (Iterator iter = listAdapter.items.iterator(); iter.hasNext(); ) {
                            fileItem = (FileItem) iter.next();
                            fileItem.selected = false;
                        }
                    } else {
                        for (Iterator iter = gridAdapter.items.iterator(); iter.hasNext(); ) {
                            fileItem = (FileItem) iter.next();
                            fileItem.selected = false;
                        }
                    }
                }
                // Holds the activity's lock, the same one used by scheduleLoad, stopFolderSearch
                // and searchRunnable.
                synchronized (GoogleDriveFileBrowserAct.this) {
                    try {
                        if (viewMode == 0) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                        if (matchPositions.size() > 0) {
                            currentMatch = (Integer) matchPositions.first();
                            scrollTo(currentMatch);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Detects the charset of a local file and opens it in the code viewer. All of that work is
     * posted to codeViewHandler. Cancelling only sets a flag, and each posted runnable checks it
     * when it runs.
     */
    class CodeViewTask extends AbortableThread {
        /**
         * Written by cancel on one thread and read by the posted runnables on another, hence
         * volatile.
         */
        volatile boolean cancelled = false;
        String label = null;
        File file;

        public CodeViewTask(File file) {
            this.file = file;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            getApplicationContext();
            try {
                codeViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        // codeViewHandler was created on the main thread with this activity, so
                        // the detection and the viewer start run on the UI thread; the thread
                        // started by openFile only posts the work.
                        charset = new CharsetUtils().getCharset(file.getAbsolutePath());
                        charsets = new String[1];
                        charsets[0] = charset;
                        Dialog dialog = loadingDialog;
                        if (dialog != null) {
                            dialog.dismiss();
                            loadingDialog = null;
                        }
                        GoogleDriveFileBrowserAct activity = getActivity();
                        Util.startCodeViewer(activity, file, activity.charset, true);
                    }
                });
            } catch (Exception e) {
                LogUtil.e(e);
                final String msg = e.getMessage();
                codeViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        ToastUtil.show(GoogleDriveFileBrowserAct.this, msg, Toast.LENGTH_SHORT);
                        cleanUpTasks();
                    }
                });
            }
        }

        final GoogleDriveFileBrowserAct getActivity() {
            return GoogleDriveFileBrowserAct.this;
        }
    }

    /**
     * Lists one Drive folder in the background. It resolves the folder id, fetching the root id on
     * first use, asks for non-trashed children, builds each FileEntry path under the adapter's
     * path, records subfolder ids, sorts with itemCache and turns entries into rows in
     * loadedItems. onPostExecute appends the rows, stops the refresh indicators and restores the
     * scroll spot.
     */
    private class FileListTask extends CommonTask<Void, Void, Void> {
        /**
         * Set by stopTask or when listing throws. It is checked between steps so a task whose
         * adapter was replaced drops its work.
         */
        Boolean stopped = false;
        FileListAdapter adapter;
        boolean reload;

        SimpleDateFormat dateFormat;

        public FileListTask(FileListAdapter adapter, boolean reload) {
            this.adapter = adapter;
            this.reload = reload;

            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        }

        private boolean __isStop() {
            return stopped || isCancelled();
        }

        @Override
        protected void onCancelled() {
            setActGroupFlag(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setActGroupFlag(true);
        }

        public void stopTask() {
            if (!stopped) {
                // cancel(false) lets a request already under way finish; the stopped flag then
                // makes the task drop its results.
                cancel(false);
                stopped = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Vector v = new Vector();

            try {
                if (__isStop()) return null;
                FileEntry[] entries = null;
                try {
                    String folderId;
                    // The root id is fetched once and stored under "/", so later listings can look
                    // the root up.
                    if (TextUtils.isEmpty(rootFolderId)) {
                        rootFolderId = DriveHelper.getRootFolderId(driveService);
                        folderIdByPath.put("/", rootFolderId);
                        folderId = rootFolderId;
                    } else {
                        folderId = (String) folderIdByPath.get(adapter.currentPath);
                    }

                    // The query is "trashed = false and <quoted id> in parents", so only direct
                    // children that are not in the trash come back.
                    String folderQueryParam = DriveHelper.shellQuote(folderId) + " in parents";
                    Drive.Files.List req = driveService.files().list();
                    String query = " trashed = false  and " + folderQueryParam;
                    req.setQ(query);
                    req.setFields(DriveHelper.fileFields());
                    FileList result = req.execute();

                    if (__isStop()) return null;
                    String parentPath = adapter.currentPath;
                    // The trailing slash is dropped so the root gives an empty parent and children
                    // become "/name", with parentPath then stored as "/". Under "/docs" a child
                    // "a" becomes "/docs/a".
                    if (parentPath.endsWith("/")) {
                        parentPath = parentPath.substring(0, parentPath.length() - 1);
                    }
                    for (com.google.api.services.drive.model.File f : result.getFiles()) {
                        FileEntry entry = new FileEntry(f, folderId);
                        entry.pathLower = parentPath + "/" + entry.name;
                        if (parentPath.length() == 0) {
                            entry.parentPath = "/";
                        } else {
                            entry.parentPath = parentPath;
                        }

                        if (entry.isFolder) {
                            // Recording each subfolder's id is what lets the next navigation into
                            // it, and its ".." row, resolve.
                            folderIdByPath.put(entry.pathLower, entry.id);
                        }
                        v.add(entry);
                    }
                    if (stopped) return null;
                    entries = new FileEntry[v.size()];
                    // copy all.
                    v.toArray(entries);
                } catch (UserRecoverableAuthIOException e) {
                    // An auth error that needs the user opens the consent screen with request code
                    // 3, and the listing stays empty.
                    LogUtil.e(e);
                    startActivityForResult(e.getIntent(), 3);
                    loggedIn = false;
                } catch (GoogleAuthIOException e) {
                    if (e instanceof UserRecoverableAuthIOException) {
                        startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 3);
                        loggedIn = false;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // An empty or failed listing returns with no rows; onPostExecute then shows the
                // empty view.
                if (entries == null || entries.length == 0) return null;

                if (__isStop()) return null;
                itemCache.sort(entries);

                final int length = entries.length;

                for (int i = 0; i < length; ++i) {
                    FileEntry fi = entries[i];
                    FileItem item = new FileItem(fi);

                    // item type: 1 = file, 2 = folder
                    if (!fi.isFolder) {
                        item.type = 1;
                    } else {
                        item.type = 2;
                        // The folder just left is marked lastVisited. A saved scroll of -1/0,
                        // meaning nothing saved, becomes 0/0. selectPath is cleared so only one
                        // row is marked.
                        if (adapter.selectPath != null && adapter.selectPath.equals(item.path)) {
                            item.lastVisited = true;
                            if (savedPosition == -1 && savedOffset == 0) {
                                savedPosition = 0;
                                savedOffset = 0;
                            }
                            adapter.selectPath = null;
                        }
                    }

                    adapter.loadedItems.add(item);
                }
                if (__isStop()) return null;

            } catch (Exception e) {
                stopped = true;
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            setActGroupFlag(false);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            if (__isStop()) return;

            // Rows are added on the UI thread, after the ".." row that the constructor placed
            // first.
            adapter.items.addAll(adapter.loadedItems);
            // The ".." row, when there is one, takes its sharedUrl from the second item.
            if (adapter.items.size() > 1 && "..".equals(((FileItem) adapter.items.get(0)).name)) {
                ((FileItem) adapter.items.get(0)).entry.sharedUrl = ((FileItem) adapter.items.get(1)).entry != null ? ((FileItem) adapter.items.get(1)).entry.sharedUrl : null;
            }
            adapter.notifyDataSetChanged();
            // The flag makes the next getCount call notify once more.
            adapter.setNeedsRefresh(true);
            restoreScrollState(reload, stopped);
            if (emptyView != null) {
                // The empty view depends on loadedItems, so a folder that holds only ".." still
                // shows it.
                if (adapter.loadedItems.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            LogUtil.d(TAG, "[move] mOldScrollPos=" + savedPosition + ",mOldListTop=" + (-savedOffset));
        }
    }

    /**
     * Shared base of both adapters: items is what the view shows, and loadedItems collects a
     * FileListTask's rows until onPostExecute appends them.
     */
    abstract class FileListAdapter extends BaseAdapter {
        private FileListAdapter() {}

        @Override
        public Object getItem(int position) {
            // Out-of-range positions, including -1, give null rather than throwing.
            if (items != null && items.size() > position && position >= 0) return items.get(position);
            else return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // A pending refresh flag triggers one extra notifyDataSetChanged from inside getCount
            // and is then cleared.
            if (needsRefresh.get()) {
                needsRefresh.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        public void setNeedsRefresh(boolean value) {
            needsRefresh.set(value);
        }

        /**
         * Used as the background color of checked rows.
         */
        protected int initialScroll = AppConstants.INITIAL_SCROLL;

        protected FileListTask loadTask;
        protected ArrayList items, loadedItems;
        protected boolean closed;
        protected String currentPath, selectPath;
        protected AtomicBoolean needsRefresh = new AtomicBoolean(false);

        /**
         * Stops the adapter's listing. With clearData it drops thumbnails and empties both lists
         * on a separate thread, off the calling thread.
         */
        public void reset(boolean clearData) {
            closed = true;
            if (loadTask != null) loadTask.stopTask();
            if (clearData) {
                new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < items.size(); ++i) {
                            FileItem item = (FileItem) items.get(i);
                            if (item.thumbnail != null) item.thumbnail = null;
                        }
                        items.clear();
                        loadedItems.clear();
                    }
                }.start();
            }
            setNeedsRefresh(true);
        }

        /**
         * Case-insensitive comparison with pathLower; showCreateFolderDialog uses it to reject
         * duplicate names.
         */
        public boolean containsPath(String path) {
            for (int i = 0; i < items.size(); ++i)
                if (((FileItem) items.get(i)).entry.pathLower.equalsIgnoreCase(path)) return true;

            return false;
        }

        public int countSelected() {
            int selected = 0;

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                if (fitem.selected) {
                    ++selected;
                }
            }

            return selected;
        }

        public void clearSelection() {
            for (FileItem fitem : (ArrayList<FileItem>) items) {
                fitem.selected = false;
            }
            showSelectedCount();
        }

        public void selectAll() {

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                // The ".." row is never checked by bulk actions.
                if (fitem.type == 2 && fitem.name.equals("..")) continue;
                fitem.selected = true;
            }
            showSelectedCount();
        }

        /**
         * Checks every file row and unchecks every folder row, whatever their earlier state.
         */
        public void invertSelection() {

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                if (fitem.type == 2 && fitem.name.equals("..")) continue;
                if (fitem.type != 2)
                    fitem.selected = true;
                else
                    fitem.selected = false;
            }
            showSelectedCount();
        }


        /**
         * Each non-empty filter can check a row on its own: prefix, suffix or contained text, each
         * tested against the lowercased name. With the prefix filter "ab", "ABc.txt" is checked.
         * The filters are compared as given, so only lowercase filter text can match. "file" and
         * "folder" limit the tests to that kind and uncheck the other kind.
         */
        public void selectByFilter(String filter_type, String pre_filter, String suf_filter, String contain_filter) {

            if ("all".equals(filter_type)) {
                for (FileItem fitem : (ArrayList<FileItem>) items) {
                    if (fitem.type == 2 && fitem.name.equals("..")) continue;
                    fitem.selected = false;
                    if (pre_filter.length() > 0 && (fitem.name.toLowerCase().startsWith(pre_filter))) {
                        fitem.selected = true;
                    }
                    if (suf_filter.length() > 0 && (fitem.name.toLowerCase().endsWith(suf_filter))) {
                        fitem.selected = true;
                    }
                    if (contain_filter.length() > 0 && (fitem.name.toLowerCase().contains(contain_filter))) {
                        fitem.selected = true;
                    }
                }
            } else if ("file".equals(filter_type)) {
                for (FileItem fitem : (ArrayList<FileItem>) items) {
                    if (fitem.type == 2 && fitem.name.equals("..")) continue;
                    fitem.selected = false;
                    if (fitem.type != 2) {
                        if (pre_filter.length() > 0 && (fitem.name.toLowerCase().startsWith(pre_filter))) {
                            fitem.selected = true;
                        }
                        if (suf_filter.length() > 0 && (fitem.name.toLowerCase().endsWith(suf_filter))) {
                            fitem.selected = true;
                        }
                        if (contain_filter.length() > 0 && (fitem.name.toLowerCase().contains(contain_filter))) {
                            fitem.selected = true;
                        }
                    }
                }
            } else if ("folder".equals(filter_type)) {
                for (FileItem fitem : (ArrayList<FileItem>) items) {
                    if (fitem.type == 2 && fitem.name.equals("..")) continue;
                    fitem.selected = false;
                    if (fitem.type == 2) {
                        if (pre_filter.length() > 0 && (fitem.name.toLowerCase().startsWith(pre_filter))) {
                            fitem.selected = true;
                        }
                        if (suf_filter.length() > 0 && (fitem.name.toLowerCase().endsWith(suf_filter))) {
                            fitem.selected = true;
                        }
                        if (contain_filter.length() > 0 && (fitem.name.toLowerCase().contains(contain_filter))) {
                            fitem.selected = true;
                        }
                    }
                }
            }
            showSelectedCount();
        }

        /**
         * Checks folder rows and unchecks file rows, then updates the selected count.
         */
        public void selectFolders() {

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                if (fitem.type == 2 && fitem.name.equals("..")) continue;
                if (fitem.type == 2)
                    fitem.selected = true;
                else
                    fitem.selected = false;
            }
            showSelectedCount();
        }

    }
}
