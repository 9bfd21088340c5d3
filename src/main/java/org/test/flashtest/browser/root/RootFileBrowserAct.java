/*
 * Runs a file browser activity that lists folders through a root shell, in a list or a grid chosen
 * once at creation from the view-mode setting, and carries out file operations as root shell
 * commands or task classes. Navigation funnels through loadDirectory, which replaces the adapter;
 * each adapter's constructor starts a DirectoryLoadTask that lists the folder off the UI thread,
 * sorts it with sortHelper, appends it to the adapter's items and then restores the scroll
 * position kept in scrollPos and scrollTop or in the stack of saved positions. Long presses open a
 * context dialog whose single shared listener dispatches on numeric command codes; copy, move and
 * link first store a selection in selectedItems and finish only when the user confirms in the
 * destination folder. A filter box drives a debounced SearchTask that flags matching items and
 * steps between them. When hosted inside a RootFileActGroup, multi-select, sorting, refresh and
 * similar actions are forwarded to that group as tab codes.
 */
package org.test.flashtest.browser.root;

import config.AppConstants;
import settings.AppSettings;
import common.ScrollPosition;
import cache.ThumbnailCache;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import shell.RootShellManager;
import shell.ShellListener;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import command.Command;

import rootfile.FileInfo;
import rootfile.GridItem;

import thumbnails.ThumbnailLoader;

import callback.FileSortOrder;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.root.task2.CreateZipTask;
import org.test.flashtest.browser.root.task2.FileCopyTask;
import org.test.flashtest.browser.root.task2.FileDeleteTask;
import org.test.flashtest.browser.root.task2.FileMoveTask;
import org.test.flashtest.browser.root.task2.FileSaveTask;
import org.test.flashtest.browser.root.task2.RootSingleCmdTask;
import org.test.flashtest.browser.root.ui.DraggableGridViewEx;
import org.test.flashtest.browser.root.ui.DraggableListViewEx;
import org.test.flashtest.browser.root.ui.EditPermissionsAct;
import org.test.flashtest.browser.root.ui.FileViewerAct;
import org.test.flashtest.browser.root.ui.PictureViewerAct2;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import pj.FolderDetailDialog;

import app.browser.helpers.DragDropHelper;
import app.browser.helpers.DropListener;

import prefs.AppPrefs;
import prefs.StoragePaths;

import dialog.BiCallback;
import dialog.ResultCallback2;

import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import app.archive.dialog.CreateZipDialog;

/**
 * Implements DropListener so the draggable list or grid can ask canDrag, report long presses and
 * deliver onDrop, and ShellListener so a root shell error makes the browser reload the current
 * folder.
 */
public class RootFileBrowserAct extends GalaxyMenuAppCompatActivity implements View.OnClickListener, DropListener, ShellListener {

	private GridAdapter gridAdapter;
	LayoutInflater inflater;
	private ColorStateList defaultTextColors;
	private FileSortOrder sortHelper;
	private boolean sortAsc;
	private int sortType;
	private boolean separateFolders;
	private boolean folderUpFirst;
	private boolean naturalSort;
	private boolean multiSelectMode;
	private boolean allSelected;
	/**
	 * Raw stack of ScrollPosition values: pushScrollPos adds one when the user enters a subfolder,
	 * and going up through "..", the back key or multi-select navigation pops one so the parent
	 * folder reopens where it was left.
	 */
	private Stack scrollStack;
	/**
	 * Items waiting for a copy, move or link; startSelection or prepareLink fills it, and the copy
	 * bar's OK button consumes it in whatever folder is current at that moment, which becomes the
	 * destination.
	 */
	public ArrayList selectedItems;
	FileThumbNail thumbnailHelper;
	private BitmapDrawable popupIcon;
	private BitmapDrawable bookmarkIcon;
	private View commandLayout;
	private ImageButton popupMenuBtn;
	private boolean dragEnabled;
	/**
	 * Mirrors the mode last passed to setCopyBarVisible; onClick only opens the main menu from
	 * popupMenuBtn while this is 0.
	 */
	private int copyBtnMode;
	private boolean sessionFlag;
	SearchTextWatcher searchWatcher;
	private HiddenFileFilter hiddenFilter;
	private SearchTask searchTask;
	ContextMenuDialog contextMenu;
	private ResultCallback2 contextMenuListener;
	private int viewStyle;
	/**
	 * Together with pendingFile, pendingFileTime, pendingStartTime and savedOutputPath this
	 * records an edit of a non-writable file through a copy; 87 marks that state and onResume
	 * reads it to offer saving the copy back.
	 */
	private int pendingLaunchCmd;
	private ThumbnailLoader thumbnailLoader;
	private GridItem pendingFile;
	private ShortCutAdapter shortCutAdapter;
	private long pendingFileTime;
	private boolean created;
	private long pendingStartTime;
	private boolean lightTheme;
	private String savedOutputPath;
	private int filterIconOn;
	private Toolbar toolbar;
	private int filterIconOff;
	private Spinner shortCutSpinner;
	private SystemDetailDialog detailDialog;
	public String currentPath;
	private ImageView filterIcon;
	private ResultCallback2 detailCallback;
	private EditText filterEdit;
	private EncodingCheckerTask encodingTask;
	/**
	 * When set, the next tap on a file opens the open-as menu instead of a viewer, and onItemClick
	 * clears the flag as it uses it.
	 */
	private boolean openAsPending;
	private ViewGroup filterMoveLayout;
	private MediaEventReceiver mediaReceiver;
	private DraggableListViewEx listView;
	private boolean exitPending;
	private DraggableGridViewEx gridView;
	private ViewGroup copyInfoBar;
	protected long backPressTime;
	private ViewGroup copyInfoLayout;
	private TextView copyInfoText;
	private ImageView copyMoreIcon;
	private Button copyOkButton;
	private Button copyCancelButton;
	/**
	 * 0 selects the list layout with listView and listAdapter; any other value selects the grid
	 * layout with gridView, gridAdapter and dragHelper. Only the pair for the current mode is
	 * created in onCreate, so every view-specific branch tests viewMode first.
	 */
	private int viewMode;
	private ListAdapter2 listAdapter;
	private final int codeFirst;
	private final int codeSecond;
	private long lastClickTime;
	private DragDropHelper dragHelper;
	/**
	 * Adapter position to restore after a load; -1, set by clearScrollPos, means no saved
	 * position, and then DirectoryLoadTask positions on the focused folder instead.
	 */
	private int scrollPos;
	/**
	 * Pixel offset of the first visible row paired with scrollPos; list mode stores the child's
	 * top, grid mode the top of its locally visible rectangle.
	 */
	private int scrollTop;
	private Rect tmpRect;
	private final int barModeExplorer;
	private final int barModeBookmark;
	String filterText;
	protected String searchQuery;
	/**
	 * True from startSearch until cancelSearch; loadDirectory reads it to cancel a search that is
	 * still scheduled or running before it replaces the adapter.
	 */
	AtomicBoolean searchPending;
	private ProgressDialog progressDialog;
	/**
	 * Last answers from the detailed select dialog, kept as strings so the dialog reopens with
	 * them; useFilter holds "true" or "false" and selectionFilter "all", "file" or "folder".
	 */
	private String selectionFilter;
	private String useFilter;
	private String beginWith;
	private String endWith;
	private String containsText;
	private final int smoothScrollDuration;
	/**
	 * 20 dp converted to pixels; 0 means not yet computed, which adjustScroll checks before use.
	 */
	private int scrollOffsetPx;
	private Runnable scrollToTopRunnable;
	private Runnable startSearchRunnable;

	/**
	 * The runnables are built once here so postDelayed and removeCallbacks can refer to the same
	 * instances; startSearch schedules startSearchRunnable and cancelSearch removes it.
	 */
	public RootFileBrowserAct() {
		codeFirst = 1;
		codeSecond = 2;
		lastClickTime = 0L;
		dragHelper = null;
		scrollPos = 0;
		scrollTop = 0;
		tmpRect = new Rect();
		barModeExplorer = 0;
		barModeBookmark = 1;
		filterText = "";
		searchQuery = "";
		searchPending = new AtomicBoolean(false);
		progressDialog = null;
		selectionFilter = "all";
		useFilter = "false";
		beginWith = "";
		endWith = "";
		containsText = "";
		smoothScrollDuration = 300;
		scrollOffsetPx = 0;
		scrollToTopRunnable = new Runnable() {
			@Override
			public void run() {
				adjustScroll();
			}
		};
		startSearchRunnable = new Runnable() {
			@Override
			public void run() {
				// Locks the activity, the same monitor as the synchronized startSearch and
				// cancelSearch, so searchTask is not swapped while another thread cancels it.
				synchronized (RootFileBrowserAct.this) {
					searchTask = new SearchTask(searchQuery);
					searchTask.startTask(new Void[] { null });
				}
			}
		};
	}

	/**
	 * Sets the sentinel that makes the next directory load position on the focused folder rather
	 * than on a stored row.
	 */
	private void clearScrollPos() {
		scrollPos = -1;
		scrollTop = 0;
	}

	class ListViewHolder {
		private ImageView icon;
		private TextView size;
		private TextView attr;
		private TextView name;
		private TextView info;
		private ImageView check;
	}

	/**
	 * Reloads the current folder; an empty currentPath, as onCreate leaves it before the first
	 * onResume, loads "/" instead.
	 */
	private void refreshList() {
		exitPending = false;
		navigateTo(TextUtils.isEmpty(currentPath) ? "/" : currentPath, false);
	}

	/**
	 * Only the adapter for the active view mode exists, so only that one is notified.
	 */
	private void notifyAdapters() {
		BaseAdapter adapter;

		if (viewMode == 0) {
			adapter = listAdapter;

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			adapter = gridAdapter;

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * List mode keeps the first child's top, which is negative when the row is scrolled partly off
	 * screen; grid mode first stops any scroll running in dragHelper so the position is stable,
	 * then keeps the top of the child's visible rectangle.
	 */
	private void saveScrollPos() {
		if (viewMode == 0) {
			scrollPos = listView.getFirstVisiblePosition();

			View v = listView.getChildAt(0);
			scrollTop = (v == null) ? 0 : v.getTop();
		} else {
			dragHelper.stopScroll();
			scrollPos = gridView.getFirstVisiblePosition();

			View v = gridView.getChildAt(0);

			if (v != null) {
				v.getLocalVisibleRect(tmpRect);
				scrollTop = tmpRect.top;
			} else {
				scrollTop = 0;
			}

		}
	}

	// leaves multi-select mode after a copy/move/link selection was taken
	private void exitMultiSelect() {
		if (multiSelectMode) {
			sendGroupAction(12);
		}
	}

	/**
	 * Same measurement as saveScrollPos, but pushed onto scrollStack so the position survives a
	 * descent into a subfolder and can be popped on the way back up.
	 */
	private void pushScrollPos() {
		if (viewMode == 0) {
			int position = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int offset = (v == null) ? 0 : v.getTop();
			scrollStack.push(new ScrollPosition(position, offset));
		} else {
			dragHelper.stopScroll();
			int position = gridView.getFirstVisiblePosition();
			View v = gridView.getChildAt(0);

			if (v != null) {
				v.getLocalVisibleRect(tmpRect);
				scrollStack.push(new ScrollPosition(position, tmpRect.top));
			} else {
				scrollStack.push(new ScrollPosition(position, 0));
			}

		}
	}

	/**
	 * Enters multi-select through the group first when needed, then selects every item except ".."
	 * or clears them all, depending on allSelected.
	 */
	private void toggleSelectAll() {
		if (!multiSelectMode) {
			sendGroupAction(12);
		}

		if (viewMode == 0) {
			ListAdapter2 adapter = listAdapter;

			if (adapter != null) {
				if (!allSelected) {
					adapter.selectAllItems();
				} else {
					adapter.clearSelection();
				}
				listAdapter.notifyDataSetChanged();
			}
		} else {
			GridAdapter adapter = gridAdapter;

			if (adapter != null) {
				if (!allSelected) {
					adapter.selectAllItems();
				} else {
					adapter.clearSelection();
				}
				gridAdapter.notifyDataSetChanged();
			}
		}

		// Flipped even when the adapter is null, so the menu labels in onPrepareOptionsMenu and
		// showMainMenu follow this flag rather than the items.
		allSelected = !allSelected;

	}

	/**
	 * Proceeds only when multi-select is already on or the enclosing group accepted code 12;
	 * sendGroupAction returns false when there is no RootFileActGroup parent.
	 */
	private void selectFilesOnly() {
		boolean succeed;
		if (!multiSelectMode) {
			succeed = sendGroupAction(12);
		} else {
			succeed = true;
		}

		if (succeed) {
			if (viewMode == 0) {
				FileListAdapter adapter = listAdapter;

				if (adapter != null) {
					adapter.selectFiles();
					listAdapter.notifyDataSetChanged();
				}
			} else {
				FileListAdapter adapter = gridAdapter;

				if (adapter != null) {
					adapter.selectFiles();
					gridAdapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Same gating as selectFilesOnly, then lets the active adapter mark items by type and name
	 * criteria.
	 */
	private void applyFilter(String filterType, String beginWith, String endWith, String subStr) {
		boolean succsess;

		if (!multiSelectMode) {
			succsess = sendGroupAction(12);
		} else {
			succsess = true;
		}

		if (succsess) {
			if (viewMode == 0) {
				FileListAdapter adapter = listAdapter;

				if (adapter != null) {
					adapter.applyFilter(filterType, beginWith, endWith, subStr);
					listAdapter.notifyDataSetChanged();
				}
			} else {
				FileListAdapter adapter = gridAdapter;

				if (adapter != null) {
					adapter.applyFilter(filterType, beginWith, endWith, subStr);
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void selectFoldersOnly() {
		boolean succsess;

		if (!multiSelectMode) {
			succsess = sendGroupAction(12);
		} else {
			succsess = true;
		}

		if (succsess) {
			if (viewMode == 0) {
				FileListAdapter adapter = listAdapter;
				if (adapter != null) {
					adapter.selectFolders();
					listAdapter.notifyDataSetChanged();
				}
			} else {
				FileListAdapter adapter = gridAdapter;

				if (adapter != null) {
					adapter.selectFolders();
					gridAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Entry point used by the enclosing group; skipGroupNotification is passed through so
	 * loadDirectory can tell the group not to echo the path back.
	 */
	public void navigateFromGroup(String path, boolean skipGroupNotification) {
		navigateTo(path, skipGroupNotification);
	}

	public void navigateTo(String path, boolean skipGroupNotification) {
		loadDirectory(path, null, skipGroupNotification);
	}

	/**
	 * Central navigation step: clears per-folder state, replaces the adapter, whose constructor
	 * starts the background listing, and syncs the shortcut spinner. A null path shows a toast and
	 * finishes the activity.
	 */
	public void loadDirectory(String path, String focusName, boolean skipGroupNotification) {
		if (path == null) {
			ToastUtil.show(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
			finish();
			return;
		}

		// Clears the editor-copy state; onResume checks that state before it calls refreshList,
		// since this reset would otherwise discard it.
		exitPending = false;
		pendingLaunchCmd = 0;
		pendingFile = null;
		pendingFileTime = 0L;
		pendingStartTime = 0L;
		savedOutputPath = "";

		if (searchPending.get()) {
			cancelSearch();
		}

		// Only the stored filter text is cleared; the edit box keeps its text.
		if (filterText.length() > 0) {
			filterText = "";
		}

		// In multi-select, code 12 goes to the group; otherwise the group is told the new path for
		// its left pane.
		if (multiSelectMode) {
			sendGroupAction(12);
		} else {
			RootFileActGroup group1 = getGroup();
			if (group1 != null) {
				group1.setLeftWingPath(path, skipGroupNotification);
			}
		}

		allSelected = false;

		// Cached thumbnails belong to the old folder, so they are dropped only when the path
		// really changes; a plain refresh of the same folder keeps them.
		if (!path.equals(currentPath)) {
			ThumbnailCache.getInstance().clear();
			thumbnailLoader.clearQueue();
		}

		currentPath = path;

		// release(true) stops the old adapter's loader and empties its list on a background
		// thread; the new adapter starts its own DirectoryLoadTask in its constructor.
		if (viewMode == 0) {
			ListAdapter2 adapter = listAdapter;
			if (adapter != null) {
				adapter.release(true);
			}
			adapter = listAdapter = new ListAdapter2(currentPath, focusName);
			listView.setAdapter(adapter);
		} else {
			GridAdapter adapter = gridAdapter;

			if (adapter != null) {
				adapter.release(true);
			}

			adapter = gridAdapter = new GridAdapter(currentPath, focusName);
			gridView.setAdapter(adapter);
		}

		updateShortCutSelection(currentPath);
	}

	/**
	 * Selects the spinner entry matching dirPath, or appends a new folder entry. The tag is
	 * written before each programmatic setSelection so the spinner listener sees the same position
	 * and does not navigate again.
	 */
	private void updateShortCutSelection(String dirPath) {
		boolean hasDummy;

		if (lightTheme) {
			hasDummy = true;
		} else {
			hasDummy = false;
		}

		String targetPath = dirPath;

		// Drops one trailing separator but never reduces "/" itself; "/data/" becomes "/data", and
		// "//" from onPostExecute's "/" plus separator becomes "/".
		if (targetPath.length() > 1 && targetPath.charAt(targetPath.length() - 1) == File.separatorChar) {
			targetPath = targetPath.substring(0, targetPath.length() - 1);
		}

		for (int ix = 0; ix < shortCutAdapter.getCount(); ix++) {
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(ix);
			String currentItemPath = item.path;

			if (FileUtil.isEqualsFile(targetPath, currentItemPath)) {
				shortCutSpinner.setTag(Integer.valueOf(ix));
				shortCutSpinner.setSelection(ix);
				return;
			}

		}

		// keep at most a few folder entries: drop the oldest one when the list is full
		ShortCutItem last = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);

		// With five or more entries and a folder entry at the end, the first NORMAL_FOLDER entry
		// found from the top is removed before the new one is added, so the folder entries rotate
		// out oldest first.
		if (last.type == ShortCutItem.ShortCutType.NORMAL_FOLDER && shortCutAdapter.getCount() >= 5) {
			for (int ix = 0; ix < shortCutAdapter.getCount(); ix++) {
				ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(ix);

				if (item != null && item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
					shortCutAdapter.removeItem(ix);
					break;
				}

			}

		}

		// found nothing -- add new item to the end
		String baseName = "";

		// Scans back from length-2 so at least one character follows the separator: "/system/app"
		// gives "app" and "/ab" gives "ab"; "/" is too short and falls back to the whole path.
		if (targetPath.length() > 2) {

			for (int i = targetPath.length() - 2; i >= 0; i--) {
				if (targetPath.charAt(i) == File.separatorChar) {
					baseName = targetPath.substring(i + 1);
					break;
				}
			}
		}

		if (TextUtils.isEmpty(baseName)) {
			baseName = targetPath;
		}

		// Icon variant 2 is used for the light theme and 0 otherwise, the same choice made for the
		// root icon in setupShortCuts.
		ShortCutItem newItem = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, baseName, targetPath,
				DialogHelper2.getFolderIcon(hasDummy ? 2 : 0), null);
		shortCutAdapter.addItem(newItem);
		shortCutSpinner.setTag(Integer.valueOf(shortCutAdapter.getCount() - 1));
		shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
	}

	/**
	 * The loading indicator lives in the enclosing group; without one nothing is shown.
	 */
	private void setLoading(boolean isLoading) {
		RootFileActGroup group = getGroup();

		if (group != null) {
			group.setLoading(isLoading);
		}
	}

	/**
	 * Lists one folder through the root shell in the background, builds GridItems with their text
	 * fields precomputed, sorts them, and on the UI thread appends them to the adapter and
	 * restores scrolling. If the folder cannot be read it climbs to the nearest readable parent.
	 */
	private class DirectoryLoadTask extends CommonTask {

		boolean cancelled;
		List loaded = new ArrayList();
		GridView gridTarget;
		FileListAdapter adapter;
		boolean scrollRestore;
		SimpleDateFormat dateFormat;
		boolean reachedRoot;
		GridItem focusItem;
		ListView listTarget;

		/**
		 * The list adapter passes scrollRestore true and the grid adapter false, so this flag in
		 * effect chooses the list or the grid scrolling code in onPostExecute.
		 */
		public DirectoryLoadTask(ListView listView1, FileListAdapter adapter1, boolean scrollRestore) {
			listTarget = listView1;
			adapter = adapter1;
			this.scrollRestore = scrollRestore;
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			reachedRoot = false;
		}

		public DirectoryLoadTask(GridView gridView1, FileListAdapter adapter1, boolean scrollRestore) {
			gridTarget = gridView1;
			adapter = adapter1;
			this.scrollRestore = scrollRestore;
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			reachedRoot = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			RootFileBrowserAct.this.setLoading(true);
		}

		/**
		 * cancel(false) does not interrupt the worker; the cancelled flag is what loadDir and
		 * addEntries poll to stop early. A second call returns at once.
		 */
		public void stopTask() {
			if (cancelled) {
				return;
			}

			cancel(false);
			cancelled = true;
		}

		/**
		 * The raw Object[] override forwards to the typed method; onPostExecute below uses the
		 * same bridge.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		protected Void doInBackground(Void... params) {
			loadDir();
			return null;
		}

		/**
		 * onPostExecute does not run after a cancel, so the loading indicator must be cleared
		 * here.
		 */
		@Override
		protected void onCancelled() {
			RootFileBrowserAct.this.setLoading(false);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		/**
		 * Clears the indicator before the cancel check so it is reset on every path.
		 */
		protected void onPostExecute(Void result) {
			RootFileBrowserAct.this.setLoading(false);

			if (isCancelled() || cancelled) {
				return;
			}

			// Only when no row was saved: for a non-root folder items already holds "..", so
			// items.size() is 1, and a focused folder at sorted index 4 gives scrollPos 5.
			if (focusItem != null && scrollPos == -1) {
				scrollPos = adapter.items.size() + loaded.indexOf(focusItem);
			}

			adapter.items.addAll(loaded);
			loaded.clear();
			adapter.notifyDataSetChanged();
			// Makes the next getCount issue one more notifyDataSetChanged after this one.
			adapter.setNeedsRefresh(true);

			// The adapter may have climbed to a parent after an access failure, so the activity
			// adopts the path that was actually listed.
			currentPath = adapter.currentPath;

			updateShortCutSelection(currentPath + File.separator);

			// Positions immediately and again after 100 ms, when the list has laid out its new
			// rows, unless the activity is finishing by then.
			if (scrollRestore) {
				listView.setSelectionFromTop(scrollPos >= 0 ? scrollPos : 0, scrollTop);

				listView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (RootFileBrowserAct.this.isFinishing()) {
							return;
						}

						listView.setSelectionFromTop(scrollPos < 0 ? 0 : scrollPos, scrollTop);
					}

				}, 100L);
			} else {
				// Grid mode scrolls through dragHelper, which exists only in grid mode.
				dragHelper.scrollTo(scrollPos >= 0 ? scrollPos : 0, scrollTop);
			}

			LogUtil.d("RootFileBrowserAct", "[move] mOldScrollPos=" + scrollPos + ",mOldListTop=" + -scrollTop);
		}

		/**
		 * listDirectory reports completion through the one-element array; an incomplete or
		 * cancelled listing adds nothing, leaving only the ".." entry.
		 */
		private void loadDir() {
			boolean[] completed = new boolean[1];

			File f = new File(adapter.currentPath);
			FileInfo[] files = RootShellManager.getInstance().listDirectory(f, completed);

			if (!completed[0] || isCancelled() || cancelled) {
				return;
			}

			// A null listing is read as a refusal: a toast is posted to the UI thread and the load
			// retries on the parent folder.
			if (files == null) {

				RootFileBrowserAct.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtil.show(RootFileBrowserAct.this, getString(R.string.access_denied), Toast.LENGTH_SHORT);
					}

				});

				// At "/" there is no parent left, so the load stops with an empty list.
				if (adapter.currentPath.equals("/")) {
					reachedRoot = true;
					return;
				}

				// fall back to the parent folder
				int pos = adapter.currentPath.lastIndexOf('/');
				// "/data/data" becomes "/data", and "/data" becomes "" which maps to "/"; the
				// recursion repeats until a folder can be listed or the root fails.
				final String parentPath = adapter.currentPath.substring(0, pos);
				adapter.currentPath = parentPath.length() != 0 ? parentPath : "/";

				if (cancelled) {
					return;
				}

				loadDir();
				return;
			}

			addEntries(files);
			// Compares the FileInfo inside each item with the comparator built by applySortOrder,
			// so the order follows the current sort settings.
			java.util.Collections.sort(loaded, (a, b) -> sortHelper.compare(((GridItem) a).file, ((GridItem) b).file));
		}

		/**
		 * Turns shell entries into GridItems, fills the display strings here off the UI thread,
		 * assigns media types by extension and marks the folder named by focusName.
		 */
		private void addEntries(FileInfo[] files) {
			int entry = 0;

			boolean isDatabaseDir;
			try {
				// Matches paths that start with "/data/data/" and end with "databases", such as
				// "/data/data/x/databases"; every file there gets media type 37, which onItemClick
				// sends to the root file viewer.
				isDatabaseDir = adapter.currentPath.matches("^(/data/data/).*(databases)$");
			} catch (Exception e) {
				LogUtil.e(e);
				isDatabaseDir = false;
			}

			for (FileInfo file : files) {
				GridItem item;

				if (file.isDirectory()) {
					item = new GridItem(file.getName(), true, file);
				} else {
					item = new GridItem(file.getName(), false, file);
				}

				item.attrText = item.file.getAttributes().getText();
				item.dateInfo = item.file.getAttributes().getDate();
				item.sizeText = item.file.getSizeText();

				loaded.add(item);

				// The item just built is kept; a stop request only prevents further entries.
				if (cancelled) {
					break;
				}

				// A folder whose path equals focusName, the folder just left when going up, is
				// highlighted; focusName is then cleared so only the first match counts.
				if (item.isDirectory) {
					FileListAdapter owner = adapter;
					String focus = owner.focusName;

					if (focus != null && !owner.ignoreFocus && focus.equals(item.getPath())) {
						item.highlighted = true;

						// The focused item drives the scroll only when no position was saved, that
						// is after clearScrollPos and without a popped ScrollPosition.
						if (scrollPos == -1 && scrollTop == 0) {
							focusItem = item;
							scrollTop = 0;
						}

						adapter.focusName = null;
					}

				} else {

					String ext = "";

					if (isDatabaseDir) {
						String nameLower = file.getName().toLowerCase();
						int pos = nameLower.lastIndexOf('.');

						if (pos >= 0 && pos < nameLower.length() - 1) {
							ext = nameLower.substring(pos + 1);
						}

						item.extension = ext;
						item.mediaType = 37;
					} else {
						String nameLower = file.getName().toLowerCase();
						int pos = nameLower.lastIndexOf('.');
						int mediaType;

						// The dot must not be the last character: "a.db" gives extension "db",
						// while "name." gets an empty extension and media type 0; ".bashrc" has
						// its dot at index 0 and gives "bashrc".
						if (pos >= 0 && pos < nameLower.length() - 1) {
							ext = nameLower.substring(pos + 1);
							mediaType = FileUtil.getMediaTypeFromExtension(ext, nameLower);
						} else {
							mediaType = 0;
						}

						item.extension = ext;
						item.mediaType = mediaType;
					}
				}

				entry++;
			}
		}

	}

	/**
	 * Shared base of the list and grid adapters: holds the items, the path being shown, the focus
	 * name and the loader, and implements the selection helpers. Every helper skips the ".." item.
	 */
	private abstract class FileListAdapter extends BaseAdapter {

		protected List items;
		protected String currentPath;
		protected String focusName;
		protected boolean released;
		protected DirectoryLoadTask loader;
		protected boolean ignoreFocus;
		protected int highlightColor = AppConstants.HIGHLIGHT_COLOR;
		protected AtomicBoolean needsRefresh = new AtomicBoolean(false);

		public void selectAllItems() {
			Iterator it = items.iterator();

			while (it.hasNext()) {
				GridItem item = (GridItem) it.next();

				if (item.isParent)
					continue;

				item.selected = true;
			}

		}

		public void selectFiles() {
			Iterator it = items.iterator();

			while (it.hasNext()) {
				GridItem item = (GridItem) it.next();

				if (item.isParent) {
					continue;
				}

				if (!item.isDirectory) {
					item.selected = true;
				} else {
					item.selected = false;
				}

			}

		}

		/**
		 * For "all", "file" or "folder", resets each eligible item and selects it when any
		 * non-empty criterion matches the lower-cased name. Example: beginWith "img" selects
		 * "IMG_1.PNG"; criteria themselves are not lower-cased here. An unknown filterType leaves
		 * every selection as it was.
		 */
		public void applyFilter(String filterType, String beginWith, String endWith, String containsText) {
			Iterator it;

			if ("all".equals(filterType)) {
				it = items.iterator();

				while (it.hasNext()) {
					GridItem item = (GridItem) it.next();

					if (item.isParent) {
						continue;
					}

					item.selected = false;

					if (beginWith.length() > 0 && item.name.toLowerCase().startsWith(beginWith)) {
						item.selected = true;
					}

					if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
						item.selected = true;
					}

					if (containsText.length() > 0 && item.name.toLowerCase().contains(containsText)) {
						item.selected = true;
					}

				}

			} else if ("file".equals(filterType)) {
				it = items.iterator();

				while (it.hasNext()) {
					GridItem item = (GridItem) it.next();

					if (item.isParent) {
						continue;
					}

					item.selected = false;

					if (!item.isDirectory) {

						if (beginWith.length() > 0 && item.name.toLowerCase().startsWith(beginWith)) {
							item.selected = true;
						}

						if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
							item.selected = true;
						}

						if (containsText.length() > 0 && item.name.toLowerCase().contains(containsText)) {
							item.selected = true;
						}

					}

				}

			} else if ("folder".equals(filterType)) {
				it = items.iterator();

				while (it.hasNext()) {
					GridItem item = (GridItem) it.next();

					if (item.isParent) {
						continue;
					}

					item.selected = false;

					if (item.isDirectory) {

						if (beginWith.length() > 0 && item.name.toLowerCase().startsWith(beginWith)) {
							item.selected = true;
						}

						if (endWith.length() > 0 && item.name.toLowerCase().endsWith(endWith)) {
							item.selected = true;
						}

						if (containsText.length() > 0 && item.name.toLowerCase().contains(containsText)) {
							item.selected = true;
						}

					}

				}

			}

		}

		public void selectFolders() {
			Iterator it = items.iterator();

			while (it.hasNext()) {
				GridItem item = (GridItem) it.next();

				if (item.isParent) {
					continue;
				}

				if (item.isDirectory) {
					item.selected = true;
				} else {
					item.selected = false;
				}

			}

		}

		/**
		 * Set by DirectoryLoadTask after appending items and consumed by the next getCount.
		 */
		public void setNeedsRefresh(boolean flag) {
			needsRefresh.set(flag);
		}

	}

	/**
	 * List-mode adapter; each instance lists one folder and owns the DirectoryLoadTask that fills
	 * it.
	 */
	private class ListAdapter2 extends FileListAdapter {

		private int listMode;

		public ListAdapter2(String path, String focusPath) {
			super();
			released = false;
			items = new ArrayList();
			listMode = 0;
			LogUtil.v("RootFileBrowserAct", "showDirectory( " + path + " )");
			currentPath = path;
			focusName = focusPath;

			// Every folder except "/" starts with a ".." item, which the selection helpers,
			// canDrag and onItemLongPress all exclude.
			if (!path.equals("/")) {
				items.add(new GridItem("..", true, true));
			}

			loader = new DirectoryLoadTask(listView, this, true);
			loader.startTask(new Void[] { null });
		}

		/**
		 * Stops the loader; with clearItems the thumbnails are dropped and the list emptied on a
		 * separate thread, after this adapter has been replaced.
		 */
		public void release(boolean clearItems) {
			released = true;
			if (loader != null) loader.stopTask();

			if (clearItems) {
				new Thread() {
					@Override
					public void run() {
						for (int ix = 0; ix < ListAdapter2.this.items.size(); ix++) {
							GridItem item = (GridItem) ListAdapter2.this.items.get(ix);

							if (item.thumbnail != null) {
								item.thumbnail = null;
							}
						}

						ListAdapter2.this.items.clear();
					}

				}.start();
			}
		}

		/**
		 * Case-insensitive, so "/sdcard/A.txt" counts as existing when "/sdcard/a.txt" is listed;
		 * rename and create use this to refuse a clashing name.
		 */
		public boolean containsName(String path) {
			for (int i = 0; i < items.size(); i++) {
				GridItem item = (GridItem) items.get(i);

				if (item.getPath().equalsIgnoreCase(path))
					return true;
			}

			return false;
		}

		/**
		 * Consumes the needsRefresh flag once, triggering a single extra notifyDataSetChanged
		 * after new items arrive.
		 */
		@Override
		public int getCount() {
			if (needsRefresh.get()) {
				needsRefresh.set(false);
				notifyDataSetChanged();
			}

			return items.size();
		}

		/**
		 * Out-of-range positions return null, and getView then returns the row without filling it.
		 */
		@Override
		public Object getItem(int position) {
			if (items == null || position < 0 || position >= items.size())
				return null;

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clearSelection() {
			Iterator it = items.iterator();
			while (it.hasNext()) {
				GridItem item = (GridItem) it.next();
				item.selected = false;
			}
		}

		/**
		 * Uses the view holder kept in the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout layout;
			ListViewHolder holder;

			if (convertView == null) {
				layout = (RelativeLayout) inflater.inflate(R.layout.root_file_browser_item, parent, false);
				holder = new ListViewHolder();

				holder.icon = (ImageView) layout.findViewById(R.id.file_icon);
				holder.size = (TextView) layout.findViewById(R.id.file_size);
				holder.attr = (TextView) layout.findViewById(R.id.file_attr);
				holder.name = (TextView) layout.findViewById(R.id.file_name);
				holder.info = (TextView) layout.findViewById(R.id.file_info);
				holder.check = (ImageView) layout.findViewById(R.id.file_selchk);

				layout.setTag(holder);
			} else {
				layout = (RelativeLayout) convertView;
				holder = (ListViewHolder) convertView.getTag();
			}

			GridItem item = (GridItem) getItem(position);

			if (item == null) {
				return layout;
			}

			item.position = position;

			// Search hits get highlightColor and dimmed items gray; otherwise a background is
			// removed only if one is set, clearing what a recycled row carried over.
			if (item.matched) {
				layout.setBackgroundColor(highlightColor);
			} else if (item.dimmed) {
				layout.setBackgroundColor(Color.GRAY);
			} else if (layout.getBackground() != null) {
				layout.setBackgroundDrawable(null);
			}

			String itemName = item.name;
			holder.name.setText(itemName);
			holder.name.setTextColor(defaultTextColors);

			holder.attr.setText(item.attrText);
			// The icon's tag records which position the row currently shows.
			holder.icon.setTag(Integer.valueOf(position));

			if (item.isParent) {
				holder.attr.setText("");
			} else if (item.isLink()) {
				// show the link target in a different color
				String line = item.attrText + "  ->" + item.file.getTarget();
				// The span starts where attrText ends: for a 10-character attrText it colors "
				// ->" plus the target, from index 10 to the end.
				int pos = item.attrText.length();

				SpannableStringBuilder ss = new SpannableStringBuilder(line);
				ss.setSpan(new ForegroundColorSpan(Color.parseColor("#e97dc6")), pos, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.attr.setText(ss);
			} else {
				holder.attr.setTextColor(defaultTextColors);
				holder.attr.setText(item.attrText);
			}

			if (!item.isDirectory) {
				// Media types whose high nibble is 16 or 48 show a cached bitmap, or a placeholder
				// while the item is queued for the thumbnail loader with a weak reference to this
				// icon view.
				if ((item.mediaType & 0xf0) == 16) {
					if (item.thumbnail != null) {
						holder.icon.setImageBitmap(item.thumbnail);
					} else {
						holder.icon.setImageDrawable(thumbnailHelper.mImgFileDrawable);
						item.thumbRef = new WeakReference<>(holder.icon);
						thumbnailLoader.enqueue(item);
					}

				} else if ((item.mediaType & 0xf0) == 48) {
					if (item.thumbnail != null) {
						holder.icon.setImageBitmap(item.thumbnail);
					} else {
						holder.icon.setImageDrawable(thumbnailHelper.mAudioFileDrawable);
						item.thumbRef = new WeakReference<>(holder.icon);
						thumbnailLoader.enqueue(item);
					}

				} else if (item.mediaType == 35) {
					if (item.apkIcon != null) {
						holder.icon.setImageDrawable(item.apkIcon);
					} else {
						holder.icon.setImageDrawable(thumbnailHelper.mApkFileDrawable);
						item.thumbRef = new WeakReference<>(holder.icon);
						thumbnailLoader.enqueue(item);
					}
				} else if (item.mediaType == 35) {
					if (item.apkIcon != null) {
						holder.icon.setImageDrawable(item.apkIcon);
					} else {
						holder.icon.setImageDrawable(thumbnailHelper.mApkFileDrawable);
						item.thumbRef = new WeakReference<>(holder.icon);
						thumbnailLoader.enqueue(item);
					}
				} else {
					thumbnailHelper.setImageDrawable(holder.icon, item.mediaType);
				}

				holder.size.setText(item.sizeText);
				holder.info.setText(item.dateInfo);
				holder.size.setVisibility(View.VISIBLE);
				holder.info.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setImageDrawable(thumbnailHelper.mFolderDrawable);

				// A childCount of -1 hides the size but INVISIBLE keeps its space in the row
				// layout.
				if (item.childCount == -1) {
					holder.size.setVisibility(View.INVISIBLE);
				} else {
					holder.size.setText(item.childCount + " Items");
					holder.size.setVisibility(View.VISIBLE);
				}

				holder.info.setText(item.dateInfo);
				holder.info.setVisibility(View.VISIBLE);

				// Marks the focused folder from DirectoryLoadTask with a fixed text color.
				if (item.highlighted) {
					holder.name.setTextColor(-4150740);
				}

			}

			// The check mark shows only in multi-select mode; otherwise it is GONE even if the
			// item is still flagged selected.
			if (multiSelectMode && item.selected) {
				holder.check.setVisibility(View.VISIBLE);
				return layout;
			}

			holder.check.setVisibility(View.GONE);
			return layout;
		}

	}

	/**
	 * Grid-mode adapter; same data handling as ListAdapter2, but rows show only an icon and a
	 * shortened name.
	 */
	private class GridAdapter extends FileListAdapter {

		/**
		 * Scratch references refreshed on every getView call from the row's holder.
		 */
		private TextView titleView;
		private ImageView checkView;
		private ImageView iconView;

		public GridAdapter(String path, String focusPath) {
			super();
			released = false;
			items = new ArrayList();
			LogUtil.v("RootFileBrowserAct", "showDirectory( " + path + " )");
			currentPath = path;
			focusName = focusPath;

			if (!path.equals("/")) {
				items.add(new GridItem("..", true, true));
			}

			// Passes scrollRestore false so DirectoryLoadTask restores the grid through
			// dragHelper.
			loader = new DirectoryLoadTask(gridView, this, false);
			loader.startTask(new Void[] { null });
		}

		public void release(boolean clearItems) {
			released = true;

			if (loader != null) {
				loader.stopTask();
			}

			if (clearItems) {
				new Thread() {

					@Override
					public void run() {

						for (int ix = 0; ix < GridAdapter.this.items.size(); ix++) {
							GridItem item = (GridItem) GridAdapter.this.items.get(ix);

							if (item.thumbnail != null) {
								item.thumbnail = null;
							}

						}

						GridAdapter.this.items.clear();
					}

				}.start();
			}

		}

		public boolean containsName(String path) {
			for (int i = 0; i < items.size(); i++) {
				GridItem item = (GridItem) items.get(i);

				if (item.getPath().equalsIgnoreCase(path))
					return true;
			}

			return false;
		}

		@Override
		public int getCount() {
			if (needsRefresh.get()) {
				needsRefresh.set(false);
				notifyDataSetChanged();
			}

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null || position < 0 || position >= items.size())
				return null;

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clearSelection() {
			Iterator it = items.iterator();
			while (it.hasNext()) {
				GridItem item = (GridItem) it.next();
				item.selected = false;
			}
		}

		private class GridViewHolder {
			LinearLayout rootLayout = null;
			ImageView icon = null;
			TextView name = null;
			ImageView check = null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout layout;
			GridViewHolder holder;

			if (convertView == null) {
				layout = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
				holder = new GridViewHolder();

				holder.icon = (ImageView) layout.findViewById(R.id.folderIcon);
				holder.name = (TextView) layout.findViewById(R.id.folderName);
				holder.check = (ImageView) layout.findViewById(R.id.file_selchk);

				layout.setTag(holder);
			} else {
				layout = (RelativeLayout) convertView;
				holder = (GridViewHolder) layout.getTag();
			}

			GridItem item = (GridItem) getItem(position);

			if (item == null) {
				return layout;
			}

			item.position = position;

			if (item.matched) {
				layout.setBackgroundColor(highlightColor);
			} else if (item.dimmed) {
				layout.setBackgroundColor(Color.GRAY);
			} else if (layout.getBackground() != null) {
				layout.setBackgroundDrawable(null);
			}

			iconView = holder.icon;
			titleView = holder.name;
			checkView = holder.check;

			String item_name = item.name;

			// Names over 15 characters are cut to 15 plus "...", so a 20-character name shows as
			// 18 characters.
			if (item_name != null && item_name.length() > 15) {
				item_name = item_name.substring(0, 15) + "...";
			}

			titleView.setText(item_name);
			titleView.setTextColor(defaultTextColors);
			iconView.setTag(Integer.valueOf(position));

			if (!item.isDirectory) {
				if ((item.mediaType & 0xf0) == 16) {
					Bitmap thumb = item.thumbnail;
					if (thumb != null) {
						iconView.setImageBitmap(thumb);
					} else {
						iconView.setImageDrawable(thumbnailHelper.mImgFileDrawable);
						item.thumbRef = new WeakReference<>(iconView);
						thumbnailLoader.enqueue(item);
					}

				} else if ((item.mediaType & 0xf0) == 48) {
					Bitmap thumb = item.thumbnail;
					if (thumb != null) {
						iconView.setImageBitmap(thumb);
					} else {
						iconView.setImageDrawable(thumbnailHelper.mAudioFileDrawable);
						item.thumbRef = new WeakReference<>(iconView);
						thumbnailLoader.enqueue(item);
					}

				} else if (item.mediaType == 35) {
					BitmapDrawable apkIcon = item.apkIcon;
					if (apkIcon != null) {
						iconView.setImageDrawable(apkIcon);
					} else {
						iconView.setImageDrawable(thumbnailHelper.mApkFileDrawable);
						item.thumbRef = new WeakReference<>(iconView);
						thumbnailLoader.enqueue(item);
					}
				} else {
					thumbnailHelper.setImageDrawable(iconView, item.mediaType);
				}

			} else {
				iconView.setImageDrawable(thumbnailHelper.mFolderDrawable);

				if (item.highlighted) {
					titleView.setTextColor(-4150740);
				}

			}

			if (multiSelectMode && item.selected) {
				checkView.setVisibility(View.VISIBLE);
				return layout;
			}

			// INVISIBLE rather than GONE keeps every grid cell the same size.
			checkView.setVisibility(View.INVISIBLE);
			return layout;
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Rejects names that start with a dot; an empty name is accepted.
	 */
	private class HiddenFileFilter implements FileFilter {

		public HiddenFileFilter() {
		}

		@Override
		public boolean accept(File pathname) {
			final String fileName = pathname.getName();

			if (fileName == null || fileName.length() < 1 || fileName.charAt(0) != '.') {
				return true;
			} else {
				return false;
			}

		}

	}

	/**
	 * Starts a new search whenever the filter text really changes.
	 */
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			String query = s.toString();
			// Repeated callbacks with the same text would otherwise restart the search for
			// nothing.
			if (query.equals(filterText))
				return;

			filterText = query;

			startSearch(query);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	}

	/**
	 * Reloads the current folder when storage is ejected, removed, unmounted or shared.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("RootFileBrowserAct", "Received MEDIA event: " + intent);

			if (!isFinishing()) {
				refreshList();
			}

		}

		public IntentFilter buildFilter() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			// These media broadcasts carry a file: data URI, and an IntentFilter without a data
			// scheme would not match intents that have data.
			filter.addDataScheme("file");
			return filter;
		}

	}

	/**
	 * Flags adapter items whose name matches the lower-cased query and records their positions,
	 * then scrolls to the first hit; nextMatch steps through the rest.
	 */
	private class SearchTask extends CommonTask {

		private boolean stopped = false;
		/**
		 * Positions of matches in ascending order, so first() is the topmost hit; synchronized
		 * because the worker adds while the UI thread may read.
		 */
		private SortedSet matches = java.util.Collections.synchronizedSortedSet(new TreeSet());
		private int matchIndex = -1;
		private String query;
		private List snapshot;

		public SearchTask(String query) {
			this.query = query.toLowerCase();
		}

		/**
		 * cancel(true) may interrupt the worker; the matches are cleared so nextMatch has nothing
		 * to jump to.
		 */
		public void stopTask() {
			if (stopped)
				return;

			stopped = true;
			cancel(true);
			matches.clear();
		}

		/**
		 * Also true once the activity is finishing, so no result is delivered to a closing screen.
		 */
		private boolean isStopRequested() {
			return stopped || isCancelled() || RootFileBrowserAct.this.isFinishing();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Copied on the UI thread so the worker iterates its own list while the adapter's list
			// may change; the GridItem objects are still shared, so matched flags appear in the
			// live list.
			snapshot = new ArrayList(viewMode == 0 ? listAdapter.items : gridAdapter.items);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		protected Void doInBackground(Void... params) {
			if (isStopRequested())
				return null;

			try {
				if (!StringUtils.isNotNull(query)) {
					return null;
				}

				// Counts every item, ".." included, so each recorded index equals the adapter
				// position passed to setSelection.
				int index = 0;

				if (viewMode == 0) {
					Iterator it = snapshot.iterator();

					while (it.hasNext()) {
						GridItem item = (GridItem) it.next();

						if (isStopRequested()) {
							return null;
						}

						if (matchesQuery(item.name, query)) {
							item.matched = true;
							matches.add(index);
						} else {
							item.matched = false;
						}

						index++;
					}

				} else {
					Iterator it = snapshot.iterator();

					while (it.hasNext()) {
						GridItem item = (GridItem) it.next();

						if (isStopRequested()) {
							return null;
						}

						if (matchesQuery(item.name, query)) {
							item.matched = true;
							matches.add(index);
						} else {
							item.matched = false;
						}

						index++;
					}

				}

			} catch (Exception e) {
				LogUtil.e(e);
			}

			return null;
		}

		/**
		 * searchMode 0 tests the prefix, 1 a substring and 2 the suffix, all ignoring case; other
		 * modes match nothing. For "ab" and "Cab.txt", mode 1 matches and mode 0 does not.
		 * onCreate sets mode 1.
		 */
		private boolean matchesQuery(String str, String match) {
			boolean flag = false;

			switch (AppSettings.getInstance().searchMode) {
			case 0:
				flag = StringUtils.startsWith(str, match, true);
				break;
			case 1:
				flag = StringUtils.containsIgnoreCase(str, match);
				break;
			case 2:
				flag = StringUtils.endsWith(str, match, true);
				break;

			default:
				break;
			}

			return flag;
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isStopRequested()) {
				return;
			}

			// With an empty query every matched flag in the live adapter is cleared so earlier
			// highlights disappear.
			boolean emptyQuery = TextUtils.isEmpty(query);

			try {
				if (emptyQuery) {
					if (viewMode == 0) {
						Iterator it = listAdapter.items.iterator();

						while (it.hasNext()) {
							GridItem item = (GridItem) it.next();
							item.matched = false;
						}

					} else {
						Iterator it = gridAdapter.items.iterator();

						while (it.hasNext()) {
							GridItem item = (GridItem) it.next();
							item.matched = false;
						}

					}

				}

				synchronized (RootFileBrowserAct.this) {
					try {
						if (viewMode == 0) {
							listAdapter.notifyDataSetChanged();
						} else {
							gridAdapter.notifyDataSetChanged();
						}

						// matchIndex starts at the first hit so nextMatch continues from there.
						if (matches.size() > 0) {
							matchIndex = (Integer) matches.first();
							scrollToMatch(matchIndex);
						}

					} catch (Exception e) {
						LogUtil.e(e);
					}

				}

			} catch (Exception e) {
				LogUtil.e(e);
			}

		}

		/**
		 * Delayed 100 ms so the selection is applied after the adapter change has been laid out.
		 */
		private void scrollToMatch(final int position) {
			if (viewMode == 0) {
				listView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (RootFileBrowserAct.this.isFinishing() || listView == null)
							return;
						listView.setSelection(position);
					}

				}, 100L);
				return;
			}

			gridView.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (RootFileBrowserAct.this.isFinishing() || gridView == null)
						return;

					gridView.setSelection(position);
				}

			}, 100L);
		}

		// jumps to the next match, wrapping around to the first one
		public void nextMatch() {
			// Locks the set while iterating. With matches {2, 7, 11}, from 7 it moves to 11, and
			// from 11 it wraps to 2; an index not in the set restarts at the first hit.
			synchronized (matches) {
			if (matches.size() <= 0)
				return;

			try {
				if (matches.contains(matchIndex)) {
					Iterator i = matches.iterator();

					while (i.hasNext()) {
						Integer v = (Integer) i.next();

						if (v == matchIndex) {
							if (i.hasNext())
								matchIndex = (Integer) i.next();
							else
								matchIndex = (Integer) matches.first();
							break;
						}

					}

				} else {
					matchIndex = (Integer) matches.first();
				}

				scrollToMatch(matchIndex);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			}

		}

	}

	/**
	 * A file opens its parent folder; a path with no parent returns false and nothing is loaded.
	 */
	private boolean openFolder(File folder) {
		Environment.getExternalStorageDirectory().getAbsolutePath();
		String pathToShow;

		if (folder.isDirectory()) {
			pathToShow = folder.getAbsolutePath();
		} else {
			pathToShow = folder.getParent();
		}

		if (pathToShow == null) {
			return false;
		}

		navigateTo(pathToShow, false);
		return true;
	}

	/**
	 * Builds the single-item menu for a long-pressed entry; the item is stored as the dialog's tag
	 * so the shared listener knows which file the command targets.
	 */
	private void showContextMenu(GridItem item) {

		dismissContextMenu();
		// reset clears the tag and the logo, so it comes before they are set
		contextMenu.reset();

		ArrayList items = new ArrayList();

		// Single-item commands all have high nibble 16 or 80 (16 through 31 and 80 through 92),
		// which is how the listener tells them apart from the multi-selection codes in 48 and the
		// open-as codes in 64.
		items.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));
		items.add(new MenuItem2(getString(R.string.chmod), 90, null, null));
		items.add(new MenuItem2(getString(R.string.create_link), 91, null, null));

		if (!item.isDirectory) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_openas), 22, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 23, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 80, null, null));
		}

		items.add(new MenuItem2(getString(R.string.popup_menitem_createzip), 24, null, null));

		int mediaType = item.mediaType;
		// Extraction needs write access and archive preview needs read access; comic viewing is
		// offered for these types except 86.
		if ((mediaType & 0xf0) == 80 || mediaType == 35) {
			if (item.file.canWrite()) {
				items.add(new MenuItem2(getString(R.string.popup_menitem_extractzip), 25, null, null));
			}

			if (mediaType == 80 || mediaType == 85 || mediaType == 86 || mediaType == 82 || mediaType == 92
					|| mediaType == 93 || mediaType == 35 || mediaType == 81) {
				if (item.file.canRead()) {
					items.add(new MenuItem2(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
				}

				if (item.file.canRead() && item.mediaType != 86) {
					items.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}

			}

		}

		if (!item.isDirectory) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_hexviewer), 30, null, null));

			if ((item.mediaType & 0xf0) == 16) {
				if (item.file.canWrite()) {
					items.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
				}

				if (item.file.canRead()) {
					items.add(new MenuItem2(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}

			}

			items.add(new MenuItem2(getString(R.string.fun_text_editor), 87, null, null));
		}

		BitmapDrawable toggleBg = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode);
		items.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, toggleBg, null));

		contextMenu.setTitleText(item.name);

		BitmapDrawable icon;

		// Folders use the folder icon; image-type files use their thumbnail when loaded, and other
		// files the drawable for their media type.
		if (!item.isDirectory) {
			if ((item.mediaType & 0xf0) == 16) {
				icon = item.thumbnail != null ? new BitmapDrawable(item.thumbnail) : thumbnailHelper.mImgFileDrawable;
			} else {
				icon = thumbnailHelper.getDrawable(item.mediaType);
			}

		} else {

			if (item.isDirectory) {
				icon = thumbnailHelper.mFolderDrawable;
			} else {
				icon = thumbnailHelper.mUnknownDrawable;
			}

		}

		contextMenu.setLogo(icon);
		contextMenu.setTitleBarShown(true);
		contextMenu.setItems(items);
		contextMenu.setTag(item);
		contextMenu.show();
	}

	/**
	 * Smoothly scrolls the grid by the first child's top minus half of scrollOffsetPx; with 40 px
	 * and a child top of -60 the distance is -80 over 300 ms. An empty grid has no child, and that
	 * exception is logged.
	 */
	private void adjustScroll() {
		if (scrollOffsetPx == 0) {
			scrollOffsetPx = (int) ScreenUtil.convertDpToPixel(this, 20.0F);
		}

		try {
			Rect rect = new Rect();

			gridView.getChildAt(0).getHitRect(rect);
			int offset = rect.top - scrollOffsetPx / 2;

			gridView.smoothScrollBy(offset, smoothScrollDuration);
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

	/**
	 * Dismisses the current dialog, creates the shared command listener once, and always builds a
	 * new ContextMenuDialog, so every menu starts from a fresh dialog held in contextMenu.
	 */
	private void dismissContextMenu() {
		// dismiss current popup
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}

		}

		if (contextMenuListener == null) {
			contextMenuListener = new ResultCallback2() {

				public void handleResult(Integer cmd) {
					// Saved first so refreshAfterChange after a command restores the same rows.
					saveScrollPos();

					if (cmd == null) {
						contextMenu.dismiss();
						return;
					}

					long now = System.currentTimeMillis();

					// Taps less than 500 ms after the previous one are ignored; lastClickTime is
					// shared with onItemClick's one-second guard.
					if (now - lastClickTime < 500L) {
						return;
					}

					lastClickTime = now;

					// Keeps the high nibble: 22 & 0xf0 is 16 and 91 & 0xf0 is 80, so both route to
					// the single-item branch.
					int cmdGroup = cmd & 0xf0;

					if (cmdGroup == 16 || cmdGroup == 80) {
						// commands for a single file
						final GridItem item = (GridItem) contextMenu.getTag();

						// If anything is selected, confirmDelete shows the whole selection plus
						// this item; otherwise a single confirmation is shown and deleteSingle
						// runs rm through the root shell.
						if (19 == cmd) {
							boolean hasSelection = false;
							if (viewMode == 0) {
								Iterator it = listAdapter.items.iterator();

								while (it.hasNext()) {
									if (((GridItem) it.next()).selected) {
										hasSelection = true;
										break;
									}
								}

							} else {
								Iterator it = gridAdapter.items.iterator();

								while (it.hasNext()) {
									if (((GridItem) it.next()).selected) {
										hasSelection = true;
										break;
									}
								}

							}

							if (hasSelection) {
								confirmDelete(item);
								return;
							}

							final String title = getString(R.string.notice_caption);
							String line;

							if (item.isDirectory) {
								line = String.format(getString(R.string.msg_folder_delete_question), item.name);

								// The "not empty" note is added only when the child count is known
								// and above zero.
								if (item.childCount > 0) {
									line = line + "\n(" + getString(R.string.msg_folder_not_empty) + ")";
								}

							} else {
								line = getString(R.string.msg_file_delete_question) + "\n" + item.name;
							}

							DialogHelper2.showConfirm(RootFileBrowserAct.this, title, line, new ResultCallback2() {

								public void handleResult(Boolean v) {
									if (v) {
										deleteSingle(item);
									}
								}

								@Override
								public void run(Object result) {
									handleResult((Boolean) result);
								}
							});
						} else if (20 == cmd) {
							renameFile(item, true, null);
						} else if (25 == cmd) {
							openCompressed(item);
						} else if (23 == cmd) {
							sendFile(item);
						} else if (80 == cmd) {
							shareFile(item);
						} else if (81 == cmd) {
							if (item.file.canRead()) {
								openArchivePreview(item);
							}

						} else if (24 == cmd) {
							// A writable folder gets the full archive dialog; otherwise
							// zipSelection writes the archive into the work folder.
							if (new File(currentPath).canWrite()) {
								showZipDialog(item);
							} else {
								zipSelection(item);
							}

						} else if (16 == cmd) {
							startCopy(item);
						} else if (85 == cmd) {

						} else if (17 == cmd) {
							startMove(item);
						} else if (86 == cmd) {

						} else if (21 == cmd) {
							showFileDetails(item);
						} else if (22 == cmd) {
							// Returns before the final dismiss because showOpenAsMenu has already
							// replaced contextMenu with the new dialog, which that dismiss would
							// close.
							contextMenu.dismiss();
							showOpenAsMenu(item);
							return;
						} else if (30 == cmd) {
							// Unreadable files go through FileViewerAct with the command code so
							// the viewer there handles the request.
							if (item.file.canRead()) {
								Intent intent = new Intent(RootFileBrowserAct.this, HexViewerActivity.class);
								intent.putExtra("filepath", item.getPath());
								startActivity(intent);
							} else {
								launchFileViewer(item, item.mediaType, cmd);
							}

						} else if (31 == cmd) {
							if (item.file.canWrite()) {
								Intent intent = new Intent(RootFileBrowserAct.this, ImagePreViewActivity.class);
								intent.putExtra("imagepath", item.getPath());
								startActivity(intent);
							}

						} else if (82 == cmd) {
							if (item.file.canRead()) {
								Intent intent = new Intent(RootFileBrowserAct.this, ComicViewerFastActivity.class);
								intent.putExtra("imagepath", item.getPath());
								startActivity(intent);
							}

						} else if (87 == cmd) {
							// When the editor package is missing, offers to open the market page;
							// both buttons share one listener that only acts on the positive
							// button.
							if (!Util.findPackage(RootFileBrowserAct.this, "joa.zipper.editor")) {
								LogUtil.d("RootFileBrowserAct", "not found abc editor");
								AlertDialog.Builder b = new RoundCornerAlertBuilder(RootFileBrowserAct.this).setTitle(R.string.notice_caption)
										.setMessage(R.string.msg_no_install_texteditor);
								b.setIcon(android.R.drawable.ic_menu_help);

								DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											Intent marketIntent = new Intent(Intent.ACTION_VIEW, StoragePaths.getMarketUri());
											try {
												marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												startActivity(marketIntent);
											} catch (ActivityNotFoundException e) {
												ToastUtil.show(RootFileBrowserAct.this, e.getMessage());
											}

										}

									}

								};

								b.setPositiveButton(R.string.go_market_btn, ocl);
								b.setNegativeButton(R.string.ignore_btn, ocl);
								b.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {

									}

								});

								int iconRes = DialogHelper2.getDialogIcon(0);

								// The light theme gets dialog icon variant 2, otherwise variant 0.
								b.setIcon(ThemeUtil.isUsingLightTheme(RootFileBrowserAct.this) ? DialogHelper2.getDialogIcon(2) : iconRes);
								b.show();
							} else {
								openTextEditor(item);
							}

						} else if (90 == cmd) {
							openPermissions(item);
						} else if (91 == cmd) {
							prepareLink(item);
						} else if (92 == cmd) {
							sendGroupAction(12);
						}

					} else if (cmdGroup == 32) {

					} else if (cmdGroup == 48) {
						// commands for the multi-selection
						if (48 == cmd) {
							// Multi-selection commands from showMainMenu pass null as the item, so
							// the handlers work from the selected items alone.
							startCopy(null);
						} else if (49 == cmd) {
							startMove(null);
						} else if (50 == cmd) {

						} else if (51 == cmd) {
							confirmDelete(null);
						} else if (53 == cmd) {
							if (new File(currentPath).canWrite()) {
								showZipDialog(null);
							} else {
								zipSelection(null);
							}
						} else if (52 == cmd) {
							toggleSelectAll();
						} else if (54 == cmd) {
							replaceSelected();
						} else if (58 == cmd) {
							includeContentSelected();
						} else if (56 == cmd) {
							excludeSelected();
						} else if (55 == cmd) {
							showSelectCondition();
						} else if (57 == cmd) {
							renameSelected();
						}

					} else if (cmdGroup == 64) {
						// "open as" commands
						final GridItem item = (GridItem) contextMenu.getTag();

						// Open-as commands: readable files go to the direct viewers, others
						// through the root viewers with a fixed media type of 96, 48 or 64, or the
						// picture viewer.
						if (64 == cmd) {
							if (item.file.canRead()) {
								Util.startTxtViewer(RootFileBrowserAct.this, item.file, true);
							} else {
								launchFileViewer(item, 96, 0);
							}

						} else if (65 == cmd) {
							if (item.file.canRead()) {
								Util.startImgViewer(RootFileBrowserAct.this, item.file, true);
							} else {
								launchPictureViewer(item);
							}

						} else if (66 == cmd) {
							if (item.file.canRead()) {
								Util.startAudio(RootFileBrowserAct.this, item.file, true);
							} else {
								launchFileViewer(item, 48, 0);
							}

						} else if (67 == cmd) {
							if (item.file.canRead()) {
								Util.startVideo(RootFileBrowserAct.this, item.file, true);
							} else {
								launchFileViewer(item, 64, 0);
							}

						}

					}

					contextMenu.dismiss();
				}

				@Override
				public void run(Object v) {
					handleResult((Integer) v);
				}
			};
		}

		// Window features must be requested before the dialog's content is set, so this follows
		// construction directly.
		contextMenu = new ContextMenuDialog(this, null, contextMenuListener);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Lists "/" and every readable storage root with an icon; the chosen entry is opened by the
	 * callback set up in showStorageDialog.
	 */
	public void showStorageList() {

		if (AppSettings.storageRoots.size() == 0) {
			return;
		}

		showStorageDialog();

		BitmapDrawable icon1 = null;
		BitmapDrawable icon2 = null;
		BitmapDrawable icon3 = null;
		try {
			int theme;

			if (lightTheme) {
				theme = 2;
			} else {
				theme = 0;
			}

			icon1 = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getRootIcon(theme));
			icon2 = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getSdcardIcon(theme));
			icon3 = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getStorageIcon(theme));
		} catch (Exception e) {
			LogUtil.e(e);
		}

		ArrayList items = new ArrayList();

		// Each root's tag is its index in storageRoots, kept even when earlier roots are skipped,
		// so the callback can fetch the same File; "/" uses tag -1 and is added before the first
		// root.
		for (int i = 0; i < AppSettings.storageRoots.size(); i++) {
			// the system root comes first
			if (i == 0) {
				File rootFolder = new File("/");
				if (rootFolder.exists() && rootFolder.canRead()) {
					SpannableStringBuilder ssb = new SpannableStringBuilder("/");
					items.add(new MenuItem2(ssb, -1, icon1, null));
				}

			}

			File file = AppSettings.storageRoots.get(i);
			if (!file.exists() || !file.canRead()) {
				continue;
			}

			BitmapDrawable icon;

			// The primary external storage gets the sdcard icon, other roots the generic storage
			// icon.
			if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), file)) {
				icon = icon2;
			} else {
				icon = icon3;
			}

			SpannableStringBuilder ssb = new SpannableStringBuilder(file.getName() + "\n" + file.getAbsolutePath());

			items.add(new MenuItem2(ssb, i, icon, null));
		}

		detailDialog.setCallback(detailCallback);
		detailDialog.setItems(items);
		detailDialog.setTag(null);
		detailDialog.scrollToTop();
		detailDialog.show();
	}

	/**
	 * Creates the storage dialog and its callback only once; later calls reuse them.
	 */
	private void showStorageDialog() {

		if (detailDialog != null) {
			return;
		}

		if (detailCallback == null) {
			detailCallback = new ResultCallback2() {
				public void handleResult(Integer param) {
					if (param == null) {
						return;
					}

					try {
						File file;

						// Tag -1 stands for "/"; any other tag is checked against the current size
						// of storageRoots before it is used as an index.
						if (param == -1) {
							file = new File("/");
						} else {

							if (param >= AppSettings.storageRoots.size()) {
								return;
							}

							file = AppSettings.storageRoots.get(param);
						}

						if (file != null && file.exists() && file.isDirectory() && file.exists() && file.isDirectory()) {
							openFolder(file);
						}

					} catch (Exception e) {
						LogUtil.e(e);
					}

				}

				@Override
				public void run(Object param) {
					handleResult((Integer) param);
				}
			};
		}

		detailDialog = new SystemDetailDialog(this, null, detailCallback);
		detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Links only the first source into dstFolder with "ln -s" through the root shell, naming it
	 * after the source with " - link" before the extension.
	 */
	public void createLink(String dstFolder, final ArrayList sourceFiles) {
		if (sourceFiles == null || sourceFiles.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			copyInfoBar.setVisibility(View.GONE);
			return;
		}

		File srcFile = ((GridItem) sourceFiles.get(0)).file;

		String name = srcFile.getName();
		int i = name.lastIndexOf(".");
		String extension;

		// "photo.jpg" gives "photo - link.jpg"; "README" and ".bashrc", whose dot is at index 0,
		// keep the whole name and give "README - link" and ".bashrc - link".
		if (i == 0 || i <= 0) {
			extension = "";
		} else {
			String baseName = name.substring(0, i);
			extension = name.substring(i);
			name = baseName;
		}

		String linkName = name + " - link" + extension;
		File dstFile = new File(dstFolder, linkName);

		// Both paths go through Command.escape before being placed in the shell command.
		RootSingleCmdTask task = new RootSingleCmdTask(this, getString(R.string.create_link),
				"ln -s " + Command.escape(srcFile.getAbsolutePath()) + " " + Command.escape(dstFile.getAbsolutePath()), new BiCallback() {

					@Override
					public void onResult(Object status, Object result) {
						handle((Boolean) status, (String) result);
					}

					public void handle(Boolean status, String result) {
						if (status != null && status) {
							refreshAfterChange();
						}

						if (!TextUtils.isEmpty(result)) {
							ToastUtil.show(RootFileBrowserAct.this, result, Toast.LENGTH_SHORT);
						}

						// The source list and the copy bar are cleared whatever the outcome,
						// ending the pending link.
						sourceFiles.clear();
						copyInfoBar.setVisibility(View.GONE);
					}

				});

		task.startTask(new Void[] { null });
	}

	/**
	 * Request 2 comes from openPermissions; a successful permission edit reloads the folder so the
	 * new attributes show.
	 */
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		super.onActivityResult(req, res, data);

		if (res != RESULT_OK)
			return;

		if (1 == req) {

		} else if (2 == req) {
			refreshAfterChange();
		}

	}

	/**
	 * Sends the current attribute text and path to the permissions editor, started for result so
	 * onActivityResult can refresh.
	 */
	public void openPermissions(GridItem file) {
		Intent intent = new Intent(this, EditPermissionsAct.class);
		intent.putExtra("perm", file.attrText);
		intent.putExtra("path", file.getPath());

		startActivityForResult(intent, 2);
	}

	/**
	 * Starts the spinner with one root entry; updateShortCutSelection later adds folder entries.
	 * The listener navigates only on user choices.
	 */
	private void setupShortCuts() {
		int padding = lightTheme ? 2 : 0;

		shortCutAdapter = new ShortCutAdapter(this, 3, true);
		shortCutSpinner.setAdapter(shortCutAdapter);
		ArrayList items = new ArrayList();
		File rootFolder = new File("/");

		items.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", rootFolder.getAbsolutePath(), DialogHelper2.getRootIcon(padding)));
		shortCutAdapter.setItems(items);

		if (items.size() > 0) {
			shortCutSpinner.setSelection(0);
		}

		items.clear();
		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
				// Programmatic selections set the tag to the chosen position first, so a matching
				// tag means no user change; a missing tag also skips, as during this initial
				// setup.
				Object selectedPosTag = shortCutSpinner.getTag();
				if (selectedPosTag == null || !(selectedPosTag instanceof Integer))
					return;

				int lastPosition = (Integer) selectedPosTag;
				if (lastPosition == position)
					return;

				ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);

				if (item == null)
					return;

				// Only normal folders and the system root navigate; search folders and other types
				// are ignored.
				if (item.type == ShortCutItem.ShortCutType.SEARCH_FOLDER) {
					return;
				} else if (item.type != ShortCutItem.ShortCutType.NORMAL_FOLDER && item.type != ShortCutItem.ShortCutType.SYSTEM_ROOT) {
					return;
				}

				navigateTo(item.path, false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

	}

	/**
	 * Walks up the parent chain so the group is found even when this activity is nested more than
	 * one level deep; a standalone activity gets null.
	 */
	private RootFileActGroup getGroup() {
		Activity parent = getParent();

		while (parent != null) {
			if (parent instanceof RootFileActGroup) {
				return (RootFileActGroup) parent;
			}

			parent = parent.getParent();
		}

		return null;
	}

	/**
	 * Returns true when a group received the code, which the selection helpers use to decide
	 * whether to continue.
	 */
	public boolean sendGroupAction(int cmd) {
		RootFileActGroup group = getGroup();

		if (group != null) {
			group.setSelectedTab(cmd);
			return true;
		}

		return false;
	}

	/**
	 * The ".." entry and positions past the end cannot be dragged.
	 */
	@Override
	public boolean canDrag(int position) {
		GridItem item;

		if (viewMode == 0) {
			item = (GridItem) listAdapter.getItem(position);
		} else {
			item = (GridItem) gridAdapter.getItem(position);
		}

		return item != null && !item.isParent;
	}

	/**
	 * Same exclusions as canDrag; any other entry opens the context menu.
	 */
	@Override
	public void onItemLongPress(int position) {
		GridItem item;

		if (viewMode == 0) {
			item = (GridItem) listAdapter.getItem(position);
		} else {
			item = (GridItem) gridAdapter.getItem(position);
		}

		if (item == null || item.isParent) {
			return;
		}

		showContextMenu(item);
	}

	/**
	 * Shows archive contents without extracting, choosing the preview dialog and text encoding by
	 * media type; types not supported by Util.isSupport7Zip do nothing.
	 */
	public void openArchivePreview(final GridItem item) {
		final File file = new File(item.getPath());

		if (!Util.isSupport7Zip(item.mediaType)) {
			return;
		}

		int mediaType = item.mediaType;

		if (mediaType == 80 || mediaType == 93 || mediaType == 35 || mediaType == 81) {
			String zipEncoding = AppSettings.getInstance().zipEncoding;

			// Types 35 and 81 are previewed with UTF-8, other types in this group with the
			// configured zip encoding.
			if (item.mediaType == 35 || item.mediaType == 81) {
				zipEncoding = "UTF-8";
			}

			SevenZipPreviewDialog.show(this, file.getName(), file, item.mediaType, zipEncoding, new ResultCallback2() {

				@Override
				public void run(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean value) {

				}

			});
			return;
		}

		if (mediaType == 85) {
			AlzPreviewDialog.show(this, file.getName(), file, new ResultCallback2() {

				@Override
				public void run(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean value) {

				}

			});
			return;
		}

		// These types open the 7-Zip preview with an empty encoding string.
		if (mediaType == 86 || mediaType == 82 || mediaType == 92) {
			SevenZipPreviewDialog.show(this, file.getName(), file, item.mediaType, "", new ResultCallback2() {

				@Override
				public void run(Object result) {
					handleResult((Boolean) result);
				}

				public void handleResult(Boolean value) {

				}

			});
		}

	}

	/**
	 * The dialog returns five strings: filter type, use-filter flag, prefix, suffix and substring;
	 * any other length is ignored.
	 */
	public void showSelectCondition() {

		ResultCallback2 calllback = new ResultCallback2() {
			public void handleResult(String[] result) {
				if (result == null || result.length != 5)
					return;

				selectionFilter = result[0];
				useFilter = result[1];
				beginWith = result[2];
				endWith = result[3];
				containsText = result[4];

				if ("true".equals(useFilter)) {
					applyFilter(selectionFilter, beginWith, endWith, containsText);
				} else {
					// allSelected is cleared first so toggleSelectAll always selects everything
					// here instead of clearing.
					if ("all".equals(selectionFilter)) {
						allSelected = false;
						toggleSelectAll();
					} else if ("file".equals(selectionFilter)) {
						selectFilesOnly();
					} else if ("folder".equals(selectionFilter)) {
						selectFoldersOnly();
					}

				}

			}

			@Override
			public void run(Object result) {
				handleResult((String[]) result);
			}
		};

		DetailedSelectDialog.create(this, getString(R.string.file_select_opt), selectionFilter, useFilter, beginWith, endWith,
				containsText, calllback);

	}

	/**
	 * Turning it on shows the command bar in mode 0; turning it off hides the bar, clears the
	 * selection and resets allSelected. Returns the new state.
	 */
	public boolean toggleMultiSelect() {
		boolean wasOn = multiSelectMode;
		multiSelectMode = !wasOn;

		if (!wasOn) {
			setCopyBarVisible(true, 0);
			ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
		} else {

			if (commandLayout.getVisibility() == View.VISIBLE) {
				setCopyBarVisible(false, 0);
			}

			ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);

			if (viewMode == 0) {
				ListAdapter2 adapter = listAdapter;

				if (adapter != null) {
					adapter.clearSelection();
					listAdapter.notifyDataSetChanged();
				}

			} else {
				GridAdapter adapter = gridAdapter;

				if (adapter != null) {
					adapter.clearSelection();
					gridAdapter.notifyDataSetChanged();
				}

			}

			allSelected = false;

		}

		return multiSelectMode;
	}

	/**
	 * The listener may be called off the UI thread, so the reload is posted, and finishing is
	 * checked again when it runs.
	 */
	@Override
	public void onShellError() {
		if (isFinishing())
			return;

		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing())
					return;

				refreshAfterChange();
			}

		});
	}

	/**
	 * Nothing happens when the notification check redirects the user or the current folder is not
	 * writable. Archives supported by 7-Zip open the extract dialog; other types go to the related
	 * external viewer.
	 */
	public void openCompressed(final GridItem item) {

		if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this) || !new File(currentPath).canWrite()) {
			return;
		}

		if (AppSettings.support7z && Util.isSupport7Zip(item.mediaType)) {
			// Falls back to "Temp" under external storage when no work folder is set or the set
			// one is missing, not a folder or not writable.
			String workDirPath = AppPrefs.getStringPref(this, "Pref_ZipPreview_WorkDir");

			if (workDirPath != null && workDirPath.length() != 0) {
				File workDirFile = new File(workDirPath);

				if (!workDirFile.exists() || !workDirFile.isDirectory() || !workDirFile.canWrite()) {
					workDirPath = Environment.getExternalStorageDirectory() + "/Temp";
				}

			} else {
				workDirPath = Environment.getExternalStorageDirectory() + "/Temp";
			}

			File workDir = new File(workDirPath);

			if (!workDir.exists()) {
				workDir.mkdirs();
			}

			// Encoding names come from a resource array and are offered in the extract dialog with
			// the configured zip encoding preselected.
			ArrayList encoding = new ArrayList();
			String[] encodings = this.getResources().getStringArray(R.array.ftpencoding);
			for (int i = 0; i < encodings.length; i++) {
				encoding.add(encodings[i]);
			}

			String pref_zipEncoding = AppSettings.getInstance().zipEncoding;

			ResultCallback2 callback = new ResultCallback2() {

				@Override
				public void run(Object result) {
					handle((String[]) result);
				}

				// One element means the user asked for a preview; three or more carry the target
				// folder, encoding and a "true"/"false" flag. The target must exist and be
				// writable.
				public void handle(final String[] result) {

					if (result == null) {
						return;
					}

					if (result.length == 1) {
						openArchivePreview(item);
						return;
					}

					if (result.length < 3) {
						return;
					}

					final File toDir = new File(result[0]);
					if (!toDir.exists() || !toDir.isDirectory() || !toDir.canWrite()) {
						ToastUtil.show(RootFileBrowserAct.this, getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
						return;
					}

					if ("true".equals(result[2])) {
						UnZipServiceManager.getInstance();
					}

					UnZipProgressDialogEx.show(RootFileBrowserAct.this, getString(R.string.unzip), item.file, toDir, item.mediaType, result[1], false,
							new ResultCallback2() {

								@Override
								public void run(Object value) {
									handleResult((Boolean) value);
								}

								// Only a completed extraction opens the target folder.
								public void handleResult(Boolean completed) {
									if (completed == null || !completed)
										return;

									final File file = new File(result[0]);
									if (file.exists() && file.isDirectory()) {
										openFolder(file);
									}

								}

							});
				}

			};

			String title = String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip));

			UnZipBrowserDialog.showDialog(RootFileBrowserAct.this, title, workDirPath, 4, item.file, encoding, pref_zipEncoding, item.mediaType, callback);
			return;
		}

		Util.startRelativeViewer(RootFileBrowserAct.this, item.file, false);
	}

	/**
	 * Taps in multi-select toggle selection, except ".." which still navigates. Otherwise folders
	 * are entered, and files open by media type either directly or through the root viewers when
	 * they cannot be reached directly.
	 */
	protected void onItemClick(ListView listView2, View view, int position, long id) {
		exitPending = false;

		try {
			GridItem item;

			if (viewMode == 0) {
				item = (GridItem) listAdapter.getItem(position);
			} else {
				item = (GridItem) gridAdapter.getItem(position);
			}

			if (item == null) {
				return;
			}

			// Going up pops the saved scroll position and passes the current path as focusName, so
			// the folder just left is highlighted and scrolled to.
			if (multiSelectMode) {
				if (item.isParent) {
					LogUtil.v("RootFileBrowserAct", "Proceeding to " + item.getPath());

					if (!scrollStack.isEmpty()) {
						ScrollPosition resetScrollPos = (ScrollPosition) scrollStack.pop();
						scrollPos = resetScrollPos.position;
						scrollTop = resetScrollPos.offset;
					}

					loadDirectory(item.getPath(), currentPath, false);
					return;
				}

				item.selected = !item.selected;
				notifyAdapters();
				return;
			}

			// Stops the current listing before acting but keeps its items; for folders
			// loadDirectory then releases this adapter again with its items.
			if (viewMode == 0) {
				if (listAdapter != null) {
					listAdapter.release(false);
				}
			} else {
				if (gridAdapter != null) {
					gridAdapter.release(false);
				}
			}

			// clearScrollPos runs first so a descent starts at the focus logic, while going up
			// replaces it with the popped position.
			if (item.isDirectory) {
				LogUtil.v("RootFileBrowserAct", "Proceeding to " + item.getPath());
				clearScrollPos();

				String nextPath = item.getPath();

				if (item.isParent) {

					if (!scrollStack.isEmpty()) {
						ScrollPosition resetScrollPos = (ScrollPosition) scrollStack.pop();
						scrollPos = resetScrollPos.position;
						scrollTop = resetScrollPos.offset;
					}

					// An empty ".." path falls back to stripping the last segment: "/a/b" gives
					// "/a" and "/a" gives "/".
					if (TextUtils.isEmpty(nextPath)) {
						int pos = currentPath.lastIndexOf('/');

						if (pos != -1) {
							final String parentPath = currentPath.substring(0, pos);
							nextPath = parentPath.length() == 0 ? "/" : parentPath;
						}
					}

				} else {
					pushScrollPos();
				}

				loadDirectory(nextPath, currentPath, false);
				return;
			}

			// File taps less than a second after the last accepted one are ignored so a viewer is
			// not started twice.
			long now = System.currentTimeMillis();
			if (now - lastClickTime < 1000L) {
				return;
			}

			lastClickTime = now;

			int mediaType = item.mediaType;

			// Opening directly needs a writable parent and a readable file; otherwise the root
			// route below is used.
			if (new File(item.getParentPath()).canWrite() && item.getFile().canRead()) {
				if (mediaType == 32) {
					Util.startSwfViewer(RootFileBrowserAct.this, item.file, true);
				} else if ((mediaType & 0xf0) == 16) {
					Util.startImgViewer(RootFileBrowserAct.this, item.file, true);
				} else if ((mediaType & 0xf0) == 48) {
					Util.startAudio(RootFileBrowserAct.this, item.file, true);
				} else if ((mediaType & 0xf0) == 64) {
					Util.startVideo(RootFileBrowserAct.this, item.file, true);
				} else if ((mediaType & 0xf0) == 80) {
					openCompressed(item);
				} else if (mediaType == 96 || mediaType == 97) {
					Util.startTxtViewer(RootFileBrowserAct.this, item.file, true);
				} else if ((mediaType & 0xf0) == 96) {
					Util.startExternalTxtViewer(RootFileBrowserAct.this, item.file, mediaType, true);
				} else if (mediaType == 33) {
					Util.startPdfViewer(RootFileBrowserAct.this, item.file, true);
				} else if (mediaType == 35) {
					Util.startApk(RootFileBrowserAct.this, item.file, false);
				} else if (mediaType == 36) {
					Util.startHtmlViewer(RootFileBrowserAct.this, item.file, false);
				} else if (mediaType == 37) {
					openFileViewer(item);
				} else if (Util.isSupportedCodeFile(item.extension)) {
					if (!AppSettings.getInstance().openCodeInEditor) {
						if (openAsPending) {
							openAsPending = false;
							showOpenAsMenu(item);
						} else {
							Util.startRelativeViewer(RootFileBrowserAct.this, item.file, true);
						}

					} else {
						startEncodingCheck(item.file);
					}

				} else {
					if (openAsPending) {
						openAsPending = false;
						showOpenAsMenu(item);
					} else {
						Util.startRelativeViewer(RootFileBrowserAct.this, item.file, false);
					}

				}

			} else {
				// no direct access: go through the root file viewer
				if ((mediaType & 0xf0) == 16) {
					// Images use the root picture viewer, type 35 goes to installApk without root,
					// and other types, except those with high nibble 80, open in FileViewerAct.
					launchPictureViewer(item);
				} else if (mediaType == 35) {
					installApk(item, false);
				} else if (mediaType == 32 || (mediaType & 0xf0) != 80) {
					openFileViewer(item);
				}

			}

		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

	/**
	 * Reads the package name from the archive, runs a pm install variant through the root shell
	 * and reports whether that package is installed afterwards. Options 1 to 3 pick the flags; any
	 * other option returns false.
	 */
	private boolean installPackage(String packageFile, int installOption) {
		if (packageFile != null) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(packageFile, PackageManager.GET_ACTIVITIES);

				if (info != null) {
					String packageName = info.packageName;
					String shellCmd = "";
					switch (installOption) {
					case 1:
						shellCmd = "pm install -r -s " + Command.escape(packageFile);
						break;
					case 2:
						shellCmd = "pm install -r -f " + Command.escape(packageFile);
						break;
					case 3:
						shellCmd = "pm install -r " + Command.escape(packageFile);
						break;
					default:
						break;
					}

					// Output goes through runShellCommand, which shows it as a toast; the install
					// is judged only by the package lookup that follows.
					if (!TextUtils.isEmpty(shellCmd)) {
						runShellCommand(shellCmd, new StringBuilder(), 0);
						return Util.isPackageInstalled(packageName, pm);
					}

				}

			} catch (Exception e) {
				LogUtil.e(e);
			} catch (NoSuchMethodError ex) {
				LogUtil.e(ex);
			} catch (NoSuchFieldError ex) {
				LogUtil.e(ex);
			}
		}

		return false;
	}

	public void onGroupResume() {
		getGroup();
	}

	public void onGroupRefresh() {
		getGroup();
	}

	/**
	 * Open-as codes 64 to 67 have high nibble 64, which the shared listener routes to its open-as
	 * branch; the item tag tells it which file to open.
	 */
	public void showOpenAsMenu(GridItem item) {
		dismissContextMenu();
		contextMenu.reset();
		ArrayList items = new ArrayList();
		items.add(new MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));

		contextMenu.setTitleBarShown(false);
		contextMenu.setItems(items);
		contextMenu.setTag(item);
		contextMenu.show();
	}

	/**
	 * Dispatches taps on the filter icon, the match-stepping area, the copy bar buttons, the copy
	 * bar text and the popup menu button.
	 */
	@Override
	public void onClick(View v) {
		int mode;

		if (v == filterIcon) {
			Object tag = filterIcon.getTag();
			boolean isVisible;

			// The icon's tag holds whether the filter box is showing; with no Boolean tag the box
			// counts as hidden.
			if (tag != null && tag instanceof Boolean) {
				isVisible = (Boolean) tag;
			} else {
				isVisible = false;
			}

			isVisible = !isVisible;

			if (isVisible) {
				filterIcon.setImageResource(filterIconOn);
				filterMoveLayout.setVisibility(View.VISIBLE);
				filterEdit.setVisibility(View.VISIBLE);
				// Removing before adding keeps a single watcher registered however often the box
				// is opened.
				filterEdit.removeTextChangedListener(searchWatcher);
				filterEdit.addTextChangedListener(searchWatcher);
				KeyboardUtil.showKeyBoard(this, filterEdit, true);
			} else {
				filterIcon.setImageResource(filterIconOff);
				filterMoveLayout.setVisibility(View.GONE);
				filterEdit.setVisibility(View.GONE);
				filterEdit.removeTextChangedListener(searchWatcher);
				// Clears the stored text before emptying the box, so the watcher's equality check
				// skips it, then runs an empty search to clear highlights.
				filterText = "";
				filterEdit.setTag(null);
				filterEdit.setText("");
				KeyboardUtil.hideKeyBoard(this, filterEdit);
				startSearch("");
			}

			filterIcon.setTag(Boolean.valueOf(isVisible));
		} else if (filterMoveLayout == v) {
			SearchTask task = searchTask;
			if (task != null) {
				task.nextMatch();
			}

		} else if (v == copyOkButton) {
			// The plain tag holds the pending mode, 85 copy, 86 move or 91 link, and the keyed tag
			// the code given to confirmCopy or confirmMove; startSelection writes the same value
			// into both.
			Object tag = copyInfoBar.getTag();
			Object tag2 = copyInfoBar.getTag(R.id.copyInfoBar);

			if (tag != null && (tag instanceof Integer)) {
				mode = (Integer) tag;
				int mode2 = (Integer) tag2;

				if (mode == 85) {
					confirmCopy(mode2);
				} else if (mode == 86) {
					confirmMove(mode2);
				} else if (mode == 91) {
					createLink(currentPath, selectedItems);
				}

			}

		} else if (v == copyCancelButton) {
			copyInfoBar.setVisibility(View.GONE);

			if (selectedItems != null) {
				selectedItems.clear();
			}

		} else if (v == copyInfoLayout) {
			StringBuilder sb = new StringBuilder();
			Object tag = copyInfoBar.getTag();
			Object tag2 = copyInfoBar.getTag(R.id.copyInfoBar);

			if (tag != null && (tag instanceof Integer)) {
				int mode2 = (Integer) tag2;

				// Lists the pending items with a folder marker; codes 96 and 97 produce no list,
				// and an empty list shows nothing.
				if (mode2 != 97 && mode2 != 96 && selectedItems != null) {
					for (int i = 0; i < selectedItems.size(); i++) {
						GridItem item = (GridItem) selectedItems.get(i);
						sb.append(item.getDisplayName());

						if (item.isDirectory) {
							sb.append(" (" + getString(R.string.file_info_folder) + ") ");
						}

						if (i < selectedItems.size() - 1) {
							sb.append("\n");
						}

					}

				}

			}

			if (sb.length() <= 0) {
				return;
			}

			DialogHelper2.showMessage(this, getString(R.string.search_select), sb.toString());
		} else if (v == popupMenuBtn && copyBtnMode == 0) {
			showMainMenu();
		}

	}

	/**
	 * Re-reads the first visible row and offset and applies them again so the view stays on the
	 * same rows after the change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int top = 0;

		if (viewMode == 0) {
			scrollPos = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			if (v != null) {
				top = v.getTop();
			}
			scrollTop = top;
			listView.setSelectionFromTop(scrollPos, top);
		} else {
			scrollPos = gridView.getFirstVisiblePosition();
			View v = gridView.getChildAt(0);
			if (v != null) {
				top = v.getTop();
			}
			scrollTop = top;
			dragHelper.scrollTo(scrollPos, top);
		}

		Util.changeLanguage(this);
	}

	/**
	 * The checker's non-null string result is passed with the file to the code viewer, unless the
	 * activity is finishing.
	 */
	void startEncodingCheck(final File file) {
		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {

			@Override
			public void run(Object result) {
				handle((String) result);
			}

			public void handle(String result) {
				if (!isFinishing() && StringUtils.isNotNull(result)) {
					Util.startCodeViewer(RootFileBrowserAct.this, file, result, true);
				}
			}

		});
		encodingTask.startCheck();
	}

	/**
	 * Dropping onto a folder copies or moves the selected items plus the dragged one after
	 * confirmation; -1 positions, a non-folder target, a target with no path or a drop onto itself
	 * are ignored.
	 */
	@Override
	public void onDrop(int fromPosition, int toPosition) {
		if (fromPosition == -1 || toPosition == -1)
			return;

		GridItem from;
		GridItem to;

		if (viewMode == 0) {
			from = (GridItem) listAdapter.getItem(fromPosition);
			to = (GridItem) listAdapter.getItem(toPosition);
		} else {
			from = (GridItem) gridAdapter.getItem(fromPosition);
			to = (GridItem) gridAdapter.getItem(toPosition);
		}

		if (from == null || to == null || !to.isDirectory || TextUtils.isEmpty(to.getPath()) || fromPosition == toPosition) {
			return;
		}

		final ArrayList fileList = new ArrayList();

		if (viewMode == 0) {
			FileListAdapter adapter = listAdapter;
			if (adapter != null) {
				Iterator it = adapter.items.iterator();

				while (it.hasNext()) {
					GridItem item = (GridItem) it.next();

					if (item.selected) {
						fileList.add(item);
					}

				}

			}

		} else {
			FileListAdapter adapter = gridAdapter;
			if (adapter != null) {
				Iterator it = adapter.items.iterator();

				while (it.hasNext()) {
					GridItem item = (GridItem) it.next();

					if (item.selected) {
						fileList.add(item);
					}

				}

			}

		}

		// The dragged item joins the selection even if it was not selected.
		if (!fileList.contains(from)) {
			fileList.add(from);
		}

		if (fileList.size() == 0) {
			return;
		}

		// the target folder must not be one of the dragged items
		for (int ix = 0; ix < fileList.size(); ix++) {
			// Dropping a folder onto itself through the selection is refused with a toast.
			if (to.getPath().equals(((GridItem) fileList.get(ix)).getPath())) {
				ToastUtil.show(RootFileBrowserAct.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
				return;
			}

		}

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < fileList.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}

			String fileName = ((GridItem) fileList.get(i)).getDisplayName();
			// Keeps only the part after the last separator for the confirmation text, when a
			// separator is present after index 0.
			int pos = fileName.lastIndexOf(File.separator);

			if (pos > 0) {
				fileName = fileName.substring(pos + 1);
			}

			sb.append(fileName);
		}

		final String dest = to.getPath();

		CmdDndDialog.showConfirm(this, getString(R.string.drag_drop_job), sb.toString(), to.getPath(), new ResultCallback2() {

			public void handleResult(Integer[] result) {
				if (result == null || result.length != 1)
					return;

				// Drag-and-drop calls pass fromDragDrop true, which skips the same-folder checks
				// in copyFiles and moveFiles since the target was checked above.
				if (1 == result[0])
					copyFiles(dest, fileList, true, true);
				else if (2 == result[0])
					moveFiles(dest, fileList, true, true);
			}

			@Override
			public void run(Object result) {
				handleResult((Integer[]) result);
			}

		});
	}

	/**
	 * Exits only on a second back press within 2000 ms: a press at 0 ms arms exitPending, one at
	 * 1500 ms exits, and one at 2500 ms disarms and then re-arms. onKeyDown consumes BACK below
	 * the root, so this runs only at "/" or with no path.
	 */
	@Override
	public void onBackPressed() {
		if (exitPending && (backPressTime + 2000L) > System.currentTimeMillis()) {
			try {
				setResult(RESULT_OK);
				super.onBackPressed();
				return;
			} catch (Exception e) {
				LogUtil.e(e);
				finish();
			}
		} else {
			exitPending = false;
		}

		if (!exitPending) {
			exitPending = true;
			ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			backPressTime = System.currentTimeMillis();
			return;
		}

		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private void finishWithResult(int resultCode) {
		finishWithUri(null, resultCode);
	}

	/**
	 * Reuses the launching intent as the result, setting or clearing its data URI.
	 */
	private void finishWithUri(Uri uri, int resultCode) {
		Intent resultIntent = getIntent();

		if (uri != null) {
			resultIntent.setData(uri);
		} else {
			resultIntent.setData(null);
		}

		setResult(resultCode, resultIntent);
		LogUtil.d("RootFileBrowserAct", "FileBrowser finishing with result " + resultCode + "/" + uri);
		finish();
	}

	/**
	 * Cancels any previous search, then schedules a new one after 100 ms, so quick typing keeps
	 * replacing the pending run and only the last text is searched.
	 */
	private synchronized void startSearch(String query) {
		cancelSearch();

		searchQuery = query;
		filterEdit.postDelayed(startSearchRunnable, 100L);
		searchPending.set(true);
	}

	private void cancelEncodingCheck() {
		EncodingCheckerTask task = encodingTask;

		if (task != null) {
			task.stopTask();
			encodingTask = null;
		}
	}

	/**
	 * Removes a scheduled start and stops a running task; synchronized with startSearch so the two
	 * do not interleave.
	 */
	private synchronized void cancelSearch() {
		filterEdit.removeCallbacks(startSearchRunnable);

		SearchTask task = searchTask;
		if (task != null) {
			task.stopTask();
			searchTask = null;
		}

		searchPending.set(false);
	}

	/**
	 * Empties the output buffer, runs the command on the root shell and shows any output as a
	 * toast; an exception yields false.
	 */
	private boolean runShellCommand(String command, StringBuilder lines, int timeout) {
		try {
			if (lines.length() > 0) {
				lines.delete(0, lines.length());
			}

			boolean result = RootShellManager.getInstance().exec(0, new String[] { command }, lines, timeout);

			if (lines.length() > 0) {
				showToastOnUi(lines.toString());
			}

			LogUtil.d("RootFileBrowserAct", command + "--> " + lines.toString());

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}

	}

	/**
	 * Skips empty output, the "Ended" marker and messages that start with "Unable to chmod".
	 */
	private void showToastOnUi(final String message) {
		if (isFinishing() || TextUtils.isEmpty(message) || "Ended".equals(message) || message.startsWith("Unable to chmod")) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				ToastUtil.show(RootFileBrowserAct.this, message, Toast.LENGTH_SHORT);
			}

		});
	}

	/**
	 * Mode 0 shows the popup icon, anything else the bookmark icon; copyBtnMode remembers the
	 * choice for onClick.
	 */
	private void setCopyBarVisible(boolean isVisible, int mode) {
		if (isVisible) {
			if (mode == barModeExplorer) {
				popupMenuBtn.setImageDrawable(popupIcon);
				copyBtnMode = barModeExplorer;
			} else {
				popupMenuBtn.setImageDrawable(bookmarkIcon);
				copyBtnMode = barModeBookmark;
			}

			commandLayout.setVisibility(View.VISIBLE);
		} else {
			commandLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * A link is installed from its target path; installAsRoot uses installPackage with option 3
	 * and reports success or failure, otherwise the system installer is started.
	 */
	private void installApk(final GridItem item, boolean installAsRoot) {
		String path;
		if (item.isLink()) {
			path = item.file.getTarget();
		} else {
			path = item.getPath();
		}

		pendingLaunchCmd = 0;

		if (installAsRoot) {
			ToastUtil.show(this, getString(installPackage(path, 3) ? R.string.success : R.string.fail), Toast.LENGTH_SHORT);
			return;
		}

		Util.startApk(this, new File(path), false);
	}

	/**
	 * Links are opened through their target path and size; menuCmd is stored in pendingLaunchCmd
	 * and sent along so the viewer knows which command was asked for.
	 */
	private void launchFileViewer(final GridItem item, int mediaType, int menuCmd) {
		try {
			String path;
			long size;

			if (item.isLink()) {
				path = item.file.getTarget();
				size = item.file.getSize();
			} else {
				path = item.getPath();
				size = item.getSize();
			}

			pendingLaunchCmd = menuCmd;
			Intent intent = new Intent(RootFileBrowserAct.this, FileViewerAct.class);
			intent.putExtra("intent_file_path", path);
			intent.putExtra("intent_file_Size", size);
			intent.putExtra("intent_media_type", mediaType);
			intent.putExtra("intent_launch_cmd", menuCmd);

			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("RootFileBrowserAct", "Can't view the file " + null, e);
		}

	}

	private void openFileViewer(GridItem file) {
		launchFileViewer(file, file.mediaType, 0);
	}

	private void launchPictureViewer(final GridItem item) {
		try {
			String path;
			long size;

			if (item.isLink()) {
				path = item.file.getTarget();
				size = item.file.getSize();
			} else {
				path = item.getPath();
				size = item.getSize();
			}

			pendingLaunchCmd = 0;
			Intent intent = new Intent(RootFileBrowserAct.this, PictureViewerAct2.class);
			intent.putExtra("intent_file_path", path);
			intent.putExtra("intent_file_Size", size);
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("RootFileBrowserAct", "Can't view the file " + null, e);
		}

	}

	/**
	 * A writable file is edited in place. Otherwise FileViewerAct is asked to copy it to the root
	 * explorer folder for editing, and the recorded state lets onResume offer to save the copy
	 * back.
	 */
	private void openTextEditor(final GridItem item) {
		if (item.file.canWrite()) {
			AbcEditTextUtil.openTextEditor(this, item.file);
			return;
		}

		// the file is edited as a copy; onResume offers to save it back
		pendingLaunchCmd = 87;
		pendingFile = item;
		pendingFileTime = item.getModified();
		pendingStartTime = System.currentTimeMillis();
		String fileName = null;

		try {
			String path;
			long size;

			if (item.isLink()) {
				path = item.file.getTarget();
				size = item.file.getSize();
			} else {
				path = item.getPath();
				size = item.getSize();
			}

			// The copy keeps the original name: "/data/x/a.conf" becomes "a.conf" in the root
			// explorer folder.
			fileName = path.substring(path.lastIndexOf('/') + 1);
			File outDir = new File(StoragePaths.rootExplorerDir);
			String outPath = savedOutputPath = new File(outDir, fileName).getAbsolutePath();

			Intent intent = new Intent(RootFileBrowserAct.this, FileViewerAct.class);
			intent.putExtra("intent_launch_cmd", 87);
			intent.putExtra("intent_file_path", path);
			intent.putExtra("intent_file_Size", size);
			intent.putExtra("intent_file_modified_time", item.file.lastModified());
			intent.putExtra("intent_output_file_path", outPath);
			intent.putExtra("intent_media_type", item.mediaType);

			startActivity(intent);
		} catch (Exception e) {
			LogUtil.e("RootFileBrowserAct", "Can't view the file " + fileName, e);
		}

	}

	/**
	 * Collects the selected items plus item into selectedItems, shows the copy bar with the count
	 * and mode, and leaves multi-select; the actual copy or move waits for the OK button.
	 */
	private void startSelection(GridItem item, boolean isCopy) {
		if (selectedItems != null) {
			selectedItems.clear();
		}

		ArrayList matchList = new ArrayList();

		if (viewMode == 0) {
			FileListAdapter adapter = listAdapter;
			if (adapter != null) {
				Iterator it = adapter.items.iterator();

				while (it.hasNext()) {
					GridItem gridItem = (GridItem) it.next();

					if (gridItem.selected) {
						matchList.add(gridItem);
					}

				}

			}

		} else {
			FileListAdapter adapter = gridAdapter;
			if (adapter != null) {
				Iterator it = adapter.items.iterator();

				while (it.hasNext()) {
					GridItem gridItem = (GridItem) it.next();

					if (gridItem.selected) {
						matchList.add(gridItem);
					}

				}

			}

		}

		// item may be null, as for the main-menu commands; it is added only when not already
		// selected.
		if (item != null && !matchList.contains(item)) {
			matchList.add(item);
		}

		if (matchList.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		selectedItems = matchList;

		if (isCopy) {
			copyInfoText.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedItems.size());
			copyInfoBar.setTag(Integer.valueOf(85));
			copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(85));
		} else {
			copyInfoText.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedItems.size());
			copyInfoBar.setTag(Integer.valueOf(86));
			copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(86));
		}

		copyInfoBar.setVisibility(View.VISIBLE);
		exitMultiSelect();
	}

	public void prepareLink(GridItem item) {
		if (selectedItems != null) {
			selectedItems.clear();
		} else {
			selectedItems = new ArrayList();
		}

		selectedItems.add(item);

		copyInfoText.setText(getString(R.string.create_link));
		copyInfoBar.setTag(Integer.valueOf(91));
		copyInfoBar.setTag(R.id.copyInfoBar, Integer.valueOf(91));
		copyInfoBar.setVisibility(View.VISIBLE);
		exitMultiSelect();
	}

	public void startCopy(GridItem item) {
		startSelection(item, true);
	}

	public void startMove(GridItem item) {
		startSelection(item, false);
	}

	/**
	 * Refuses, unless called from drag-and-drop, when a source already sits in the current folder
	 * or the current folder lies inside a source folder: for source "/a", current "/a/b" matches
	 * "/a/" while "/ab" does not. Then copies in the background and reloads.
	 */
	private void copyFiles(String dstPath, final ArrayList fileList, boolean confirmed, boolean fromDragDrop) {

		if (!fromDragDrop) {
			for (int ix = 0; ix < fileList.size(); ix++) {
				final FileInfo info = ((GridItem) fileList.get(ix)).file;

				if (info.getParent() != null && currentPath.equals(info.getParent()) || info.isDirectory() && currentPath.startsWith(info.getPath() + File.separator)) {
					ToastUtil.show(RootFileBrowserAct.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}

			}

		}

		copyInfoBar.setVisibility(View.GONE);

		// The task gets its own array, so callers may clear fileList right after this returns.
		FileInfo[] srcList = new FileInfo[fileList.size()];
		for (int i = 0; i < fileList.size(); i++) {
			srcList[i] = ((GridItem) fileList.get(i)).file;
		}

		new FileCopyTask(this, srcList, dstPath, new ResultCallback2() {
			public void handleResult(Boolean result) {
				RootFileBrowserAct.this.refreshAfterChange();
			}

			@Override
			public void run(Object result) {
				handleResult((Boolean) result);
			}

		}).startTask(new Void[] { null });
	}

	/**
	 * Same checks and flow as copyFiles, but runs a FileMoveTask.
	 */
	private void moveFiles(String dstPath, final ArrayList fileList, boolean confirmed, boolean fromDragDrop) {

		if (!fromDragDrop) {
			for (int ix = 0; ix < fileList.size(); ix++) {
				final FileInfo info = ((GridItem) fileList.get(ix)).file;

				if (info.getParent() != null && currentPath.equals(info.getParent()) || info.isDirectory() && currentPath.startsWith(info.getPath() + File.separator)) {
					ToastUtil.show(RootFileBrowserAct.this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
					return;
				}

			}

		}

		copyInfoBar.setVisibility(View.GONE);

		FileInfo[] srcList = new FileInfo[fileList.size()];
		for (int i = 0; i < fileList.size(); i++) {
			srcList[i] = ((GridItem) fileList.get(i)).file;
		}

		new FileMoveTask(this, srcList, dstPath, new ResultCallback2() {
			public void handleResult(Boolean result) {
				RootFileBrowserAct.this.refreshAfterChange();
			}

			@Override
			public void run(Object result) {
				handleResult((Boolean) result);
			}

		}).startTask(new Void[] { null });
	}

	/**
	 * Moves the pending items into the current folder; code 97 skips the move and only hides the
	 * bar. The list is cleared after the task has taken its array.
	 */
	public void confirmMove(int cmd) {
		try {
			if (cmd != 97) {
				if (selectedItems == null || selectedItems.size() == 0) {
					ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
					copyInfoBar.setVisibility(View.GONE);
					return;
				}

				moveFiles(currentPath, selectedItems, true, false);
				selectedItems.clear();
			}

			copyInfoBar.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.e(e);

			if (e.getMessage() != null) {
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
			}

		}

	}

	/**
	 * Copies the pending items into the current folder; code 96 skips the copy and only hides the
	 * bar.
	 */
	public void confirmCopy(int cmd) {
		try {
			if (cmd != 96) {
				if (selectedItems == null || selectedItems.size() == 0) {
					ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
					copyInfoBar.setVisibility(View.GONE);
					return;
				}

				copyFiles(currentPath, selectedItems, true, false);

				selectedItems.clear();
			}

			copyInfoBar.setVisibility(View.GONE);
		} catch (Exception e) {
			LogUtil.e(e);

			if (e.getMessage() != null) {
				ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
			}

		}

	}

	/**
	 * A non-null progressDialog blocks a second request until dismissProgress clears it; folders
	 * show their dialog at once and files are read on the shared task queue.
	 */
	public void showFileDetails(final GridItem item) {

		if (progressDialog != null) {
			return;
		}

		progressDialog = ProgressDialogX.createProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.reading_a_file));
		progressDialog.setCancelable(false);
		progressDialog.show();

		if (item.isDirectory) {
			new FolderDetailDialog().show(this, item.file);
			dismissProgress();
			return;
		}

		ImageViewerApp.getTaskQueue().execute(new FileDetailsTask(this, item));
	}

	/**
	 * Clears the field as well, which reopens showFileDetails for the next request.
	 */
	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}

	public void sendFile(GridItem item) {
		File file = new File(item.getPath());
		ArrayList<File> list = new ArrayList<>();
		list.add(file);
		Util.sendFileToOtherApp(this, list, "");
	}

	/**
	 * Shares one file as a stream with any MIME type; when Urix requires it, the URI is also
	 * placed in the intent's ClipData.
	 */
	public void shareFile(GridItem item) {
		File file = new File(item.getPath());
		Intent intent = new Intent(Intent.ACTION_SEND);
		Uri uri = Urix.fromFile(file, intent);

		if (Urix.mustUseUrix()) {
			intent.setClipData(ClipData.newRawUri("", uri));
		}

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(uri, "*/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TITLE, item.name);
		startActivity(intent);
	}

	/**
	 * Gathers the selected paths, with item first when given, proposes a unique archive name,
	 * shows the detailed archive dialog and starts archiving into the current folder.
	 */
	public void showZipDialog(final GridItem item) {

		File folder = new File(currentPath);
		if (!folder.canWrite()) {
			return;
		}

		String title = this.getString(R.string.title_createzip);
		String folderName = this.getString(R.string.msg_enter_new_name);
		String invalidFilenameLine = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

		ArrayList encoding = new ArrayList();
		String[] encodings = this.getResources().getStringArray(R.array.ftpencoding);
		for (int i = 0; i < encodings.length; i++) {
			encoding.add(encodings[i]);
		}

		String pref_zipEncoding = AppSettings.getInstance().zipEncoding;
		String pref_zipExtension = AppSettings.getInstance().zipExtension;
		int pref_zipLevel = AppSettings.getInstance().zipLevel;
		boolean pref_zipFlag = AppSettings.getInstance().zipFlag;

		final ArrayList fileList = new ArrayList();

		if (viewMode == 0) {
			Iterator<?> it = listAdapter.items.iterator();

			while (it.hasNext()) {
				GridItem item1 = (GridItem) it.next();
				if (item1.selected) {
					fileList.add(item1.getPath());
				}

			}

		} else {
			Iterator<?> it = gridAdapter.items.iterator();

			while (it.hasNext()) {
				GridItem item1 = (GridItem) it.next();
				if (item1.selected) {
					fileList.add(item1.getPath());
				}

			}

		}

		String defaultFolderName;

		// Default name is the display name without its last extension: "photo.jpg" gives "photo",
		// while ".hidden" keeps its leading dot.
		if (item != null) {
			defaultFolderName = item.getDisplayName();
			int pos = defaultFolderName.lastIndexOf('.');

			if (pos > 0) {
				defaultFolderName = defaultFolderName.substring(0, pos);
			}

			if (!fileList.contains(item.getPath())) {
				fileList.add(0, item.getPath());
			}

		} else {
			defaultFolderName = "";
		}

		if (fileList.size() == 0) {
			return;
		}

		// Without an item the name comes from the first path, cut at the first dot after the last
		// separator: "/sdcard/a.tar.gz" gives "a"; nothing usable gives "Temp".
		if (defaultFolderName == null || defaultFolderName.length() == 0) {
			String fileName = (String) fileList.get(0);
			int slashPos = fileName.lastIndexOf(File.separator);

			if (slashPos > 0) {
				int start = slashPos + 1;
				int dotPos = fileName.indexOf('.', start);
				if (dotPos > start) {
					defaultFolderName = fileName.substring(start, dotPos);
				} else if (fileName.length() > start) {
					defaultFolderName = fileName.substring(start);
				}

			}

			if (TextUtils.isEmpty(defaultFolderName)) {
				defaultFolderName = "Temp";
			}

		}

		// Uses ".zip" when the preferred extension is "zip" in any case, and ".7z" for any other
		// value.
		defaultFolderName = FileUtil.getUniqueFileName(defaultFolderName,
				"." + (!pref_zipExtension.equalsIgnoreCase("zip") ? "7z" : "zip"), folder);

		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < fileList.size(); i++) {
			if (i > 0) {
				msg.append(", ");
			}

			String fileName = (String) fileList.get(i);
			int slashPos = fileName.lastIndexOf(File.separator);

			if (slashPos > 0) {
				fileName = fileName.substring(slashPos + 1);
			}

			msg.append(fileName);
		}

		ResultCallback2 callback = new ResultCallback2() {

			@Override
			public void run(Object result) {
				handle((String[]) result);
			}

			// The dialog returns eight strings: name, two values passed to the archiver, split
			// size, format, level, a service flag and a service-mode flag; anything else is
			// ignored.
			public void handle(String[] result) {
				if (result == null || result.length != 8)
					return;

				if (TextUtils.isEmpty(result[0]) || TextUtils.isEmpty(result[1])) {
					return;
				}

				try {
					String inputValue = result[0];

					if (!Util.isValidFileName(inputValue)) {
						return;
					}

					// "7zip" in any case selects the .7z extension, every other format .zip.
					String fileMedia = result[4].equalsIgnoreCase("7zip") ? "7z" : "zip";
					String fileName = inputValue + "." + fileMedia;

					File targetFile = new File(currentPath + File.separator + fileName);
					if (targetFile.exists()) {
						String displayMessage = String.format(getString(R.string.msg_exist_filename), fileName);
						ToastUtil.show(RootFileBrowserAct.this, displayMessage, Toast.LENGTH_SHORT);
						return;
					}

					long splitBytes;
					if (!TextUtils.isEmpty(result[3])) {
						try {
							splitBytes = Long.parseLong(result[3]);
						} catch (Exception e) {
							splitBytes = 0L;
						}

					} else {
						splitBytes = 0L;
					}

					int lvl;
					if (!TextUtils.isEmpty(result[5])) {
						try {
							lvl = Integer.parseInt(result[5]);
						} catch (Exception e) {
							lvl = 0;
						}

					} else {
						lvl = 0;
					}

					// An unparsable split size becomes 0, meaning no split; a positive size under
					// 102400 bytes is refused.
					if (splitBytes > 0L && splitBytes < 102400L) {
						ToastUtil.show(RootFileBrowserAct.this, getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
						return;
					}

					if ("true".equals(result[6])) {
						UnZipServiceManager.getInstance();
					}

					boolean serviceMode = "true".equals(result[7]);

					ZipProgressDialogEx.startArchive(RootFileBrowserAct.this, getString(R.string.do_archive), targetFile, result[1], result[2], result[4], lvl, splitBytes,
							serviceMode, fileList,
							new ResultCallback2() {

								@Override
								public void run(Object success) {
									handleResult((Boolean) success);
								}

								public void handleResult(Boolean success) {
									refreshList();
								}

							});

					// Reloads once as archiving starts and again from the completion callback.
					refreshList();
				} catch (Exception e) {
					LogUtil.e(e);
				}

			}

		};

		CreateZipDialog.showDetailed(this, folder, title, folderName, defaultFolderName, invalidFilenameLine, msg.toString(), encoding, pref_zipEncoding,
				pref_zipExtension, pref_zipLevel, pref_zipFlag, true, true, true, false, true, callback);
	}

	public void renameSelected() {

	}

	public void replaceSelected() {

	}

	public void includeContentSelected() {

	}

	public void excludeSelected() {

	}

	/**
	 * Lists every selected item plus item in a confirmation and deletes them all in a background
	 * FileDeleteTask, then reloads. List mode marks folders, grid mode shows their item counts.
	 */
	public void confirmDelete(GridItem item) {
		final ArrayList confirmedItems = new ArrayList();

		String title = getString(R.string.explorer_confirm_delete);
		StringBuilder msg = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n");

		if (viewMode == 0) {
			FileListAdapter adapter = listAdapter;
			if (adapter != null) {
				Iterator iterator = adapter.items.iterator();

				while (iterator.hasNext()) {
					GridItem gridItem = (GridItem) iterator.next();

					if (gridItem.selected) {

						if (gridItem.isDirectory) {
							msg.append(gridItem.name + "(" + getString(R.string.file_info_folder) + ")\n");
						} else {
							msg.append(gridItem.name + "\n");
						}

						confirmedItems.add(gridItem);
					}

				}

			}

		} else {
			FileListAdapter adapter = gridAdapter;
			if (adapter != null) {
				Iterator iterator = adapter.items.iterator();

				while (iterator.hasNext()) {
					GridItem gridItem = (GridItem) iterator.next();

					if (gridItem.selected) {

						if (gridItem.isDirectory) {
							String pp;

							// Unknown counts show nothing; 0 and 1 use singular wording, larger
							// counts "Items".
							if (gridItem.childCount < 0) {
								pp = "";
							} else if (gridItem.childCount == 0) {
								pp = "(0 Item)";
							} else if (gridItem.childCount == 1) {
								pp = "(1 Item)";
							} else {
								pp = "(" + gridItem.childCount + " Items)";
							}

							msg.append(gridItem.name + " " + pp + "\n");
						} else {
							msg.append(gridItem.name + "\n");
						}

						confirmedItems.add(gridItem);
					}

				}

			}

		}

		if (item != null && !confirmedItems.contains(item)) {

			if (item.isDirectory) {
				String pp;

				if (item.childCount < 0) {
					pp = "";
				} else if (item.childCount == 0) {
					pp = "(0 Item)";
				} else if (item.childCount == 1) {
					pp = "(1 Item)";
				} else {
					pp = "(" + item.childCount + " Items)";
				}

				msg.append(item.name + " " + pp + "\n");
			} else {
				msg.append(item.name + "\n");
			}

			confirmedItems.add(item);
		}

		if (confirmedItems.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		DialogHelper2.showConfirm(this, title, msg.toString(), new ResultCallback2() {
			public void handleResult(Boolean confirm) {
				if (confirm) {
					FileInfo[] selectedList = new FileInfo[confirmedItems.size()];
					for (int i = 0; i < confirmedItems.size(); i++) {
						selectedList[i] = ((GridItem) confirmedItems.get(i)).file;
					}

					new FileDeleteTask(RootFileBrowserAct.this, selectedList, new ResultCallback2() {
						public void handleResult(Boolean result) {
							refreshAfterChange();
						}

						@Override
						public void run(Object result) {
							handleResult((Boolean) result);
						}

					}).startTask(new Void[] { null });
				}

			}

			@Override
			public void run(Object result) {
				handleResult((Boolean) result);
			}

		});
	}

	/**
	 * Removes the path recursively through the root shell, then reloads on success and shows any
	 * output.
	 */
	public void deleteSingle(GridItem item) {
		String shellCmd = "rm -r " + Command.escape(item.getPath());

		RootSingleCmdTask task = new RootSingleCmdTask(this, getString(R.string.deleting), shellCmd, new BiCallback() {

			@Override
			public void onResult(Object status, Object result) {
				handle((Boolean) status, (String) result);
			}

			public void handle(Boolean status, String result) {
				if (status != null && status) {
					refreshAfterChange();
				}

				if (!TextUtils.isEmpty(result)) {
					ToastUtil.show(RootFileBrowserAct.this, result, Toast.LENGTH_SHORT);
				}

			}

		});

		task.startTask(new Void[] { null });
	}

	/**
	 * Builds the new path in the current folder, refuses names already listed, and runs mv through
	 * the root shell.
	 */
	public void renameFile(final GridItem item, final boolean showDialog, final Runnable runnable) {
		String title = getString(R.string.title_rename);
		String folderName = getString(R.string.msg_enter_new_name);
		String invalidFilenameLine = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

		DialogHelper2.showInput(this, title, folderName, item.getDisplayName(), invalidFilenameLine, new ResultCallback2() {
			public void handleResult(String inputValue) {
				try {
					if (!Util.isValidFileName(inputValue)) {
						return;
					}

					// check if new name already existed
					String newFilePath = (!currentPath.endsWith("/") ? currentPath + File.separator : currentPath) + inputValue;

					boolean alreadyExisted;

					// "/" plus "x" gives "/x" and "/sdcard" plus "x" gives "/sdcard/x"; the
					// case-insensitive containsName check then refuses an existing name.
					if (viewMode == 0) {
						alreadyExisted = listAdapter.containsName(newFilePath);
					} else {
						alreadyExisted = gridAdapter.containsName(newFilePath);
					}

					if (alreadyExisted) {
						String displayMessage = String.format(getString(R.string.msg_exist_filename), inputValue);
						ToastUtil.show(RootFileBrowserAct.this, displayMessage, Toast.LENGTH_SHORT);
						return;
					}

					File oldFile = new File(item.getPath());
					File newFile = new File(newFilePath);

					RootSingleCmdTask task = new RootSingleCmdTask(RootFileBrowserAct.this, getString(R.string.popup_menitem_rename),
							"mv " + Command.escape(oldFile.getAbsolutePath()) + " " + Command.escape(newFile.getAbsolutePath()), new BiCallback() {

								@Override
								public void onResult(Object status, Object result) {
									handle((Boolean) status, (String) result);
								}

								public void handle(Boolean status, String result) {
									if (status != null && status) {
										refreshAfterChange();
									}

									if (!TextUtils.isEmpty(result)) {
										ToastUtil.show(RootFileBrowserAct.this, result, Toast.LENGTH_SHORT);
									}

								}

							});

					task.startTask(new Void[] { null });
				} catch (Exception e) {
					LogUtil.e(e);
				}

			}

			@Override
			public void run(Object result) {
				handleResult((String) result);
			}

		});
	}

	/**
	 * Creates an empty file with touch through the root shell after the same name checks as
	 * renameFile.
	 */
	public void createFile() {
		DialogHelper2.showInput(this, getString(R.string.title_createfile), getString(R.string.msg_enter_file_name), "",
				String.format(getString(R.string.msg_warning_new_name), "/:*?<>|"), new ResultCallback2() {
			public void handleResult(String inputValue) {
				try {
					if (!Util.isValidFileName(inputValue)) {
						return;
					}

					String newFilePath = (!currentPath.endsWith("/") ? currentPath + File.separator : currentPath) + inputValue;
					boolean alreadyExisted = viewMode == 0 ? listAdapter.containsName(newFilePath) : gridAdapter.containsName(newFilePath);

					if (alreadyExisted) {
						String displayMessage = String.format(getString(R.string.msg_exist_filename), inputValue);
						ToastUtil.show(RootFileBrowserAct.this, displayMessage, Toast.LENGTH_SHORT);
						return;
					}

					File newFile = new File(currentPath, inputValue);

					new RootSingleCmdTask(RootFileBrowserAct.this, getString(R.string.title_createfile),
							"touch " + Command.escape(newFile.getAbsolutePath()), new BiCallback() {

								@Override
								public void onResult(Object status, Object result) {
									handle((Boolean) status, (String) result);
								}

								public void handle(Boolean status, String result) {
									if (status != null && status) {
										refreshAfterChange();
									}

									if (!TextUtils.isEmpty(result)) {
										ToastUtil.show(RootFileBrowserAct.this, result, Toast.LENGTH_SHORT);
									}
								}

							}).startTask(new Void[] { null });
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			@Override
			public void run(Object result) {
				handleResult((String) result);
			}
		});
	}

	/**
	 * Creates the folder with mkdir through the root shell after the same name checks as
	 * renameFile.
	 */
	public void createFolder() {
		DialogHelper2.showInput(this, getString(R.string.title_createfolder), getString(R.string.msg_enter_directory_name), "",
				String.format(getString(R.string.msg_warning_new_name), "/:*?<>|"), new ResultCallback2() {
			public void handleResult(String inputValue) {
				try {
					if (!Util.isValidFileName(inputValue)) {
						return;
					}

					String newFolderPath = (!currentPath.endsWith("/") ? currentPath + File.separator : currentPath) + inputValue;
					boolean alreadyExisted = viewMode == 0 ? listAdapter.containsName(newFolderPath) : gridAdapter.containsName(newFolderPath);

					if (alreadyExisted) {
						String displayMessage = String.format(getString(R.string.msg_exist_filename), inputValue);
						ToastUtil.show(RootFileBrowserAct.this, displayMessage, Toast.LENGTH_SHORT);
						return;
					}

					File newFolder = new File(currentPath, inputValue);

					new RootSingleCmdTask(RootFileBrowserAct.this, getString(R.string.menu_item_createfolder),
							"mkdir " + Command.escape(newFolder.getAbsolutePath()), new BiCallback() {

								@Override
								public void onResult(Object status, Object result) {
									handle((Boolean) status, (String) result);
								}

								public void handle(Boolean status, String result) {
									if (status != null && status) {
										refreshAfterChange();
									}

									if (!TextUtils.isEmpty(result)) {
										ToastUtil.show(RootFileBrowserAct.this, result, Toast.LENGTH_SHORT);
									}
								}

							}).startTask(new Void[] { null });
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			@Override
			public void run(Object result) {
				handleResult((String) result);
			}
		});
	}

	/**
	 * The save and new-folder items of the shared menu resource are hidden and disabled here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.file_browser_menu, menu);

		MenuItem saveMenuItem = menu.findItem(R.id.save);
		if (saveMenuItem != null) {
			saveMenuItem.setEnabled(false);
			saveMenuItem.setVisible(false);
		}

		MenuItem newMenuItem = menu.findItem(R.id.new_folder);
		if (newMenuItem != null) {
			newMenuItem.setEnabled(false);
			newMenuItem.setVisible(false);
		}

		return true;
	}

	/**
	 * The dialog returns five integers: sort type, then ascending, separate folders, folders first
	 * and natural sort as 1 or 0. The new order is saved and the folder reloaded.
	 */
	public void showSortMenu() {
		String title = getString(R.string.sort_type);

		String[] items = { getString(R.string.popup_menitem_sort_default), getString(R.string.popup_menitem_sort_name), getString(R.string.popup_menitem_sort_date),
				getString(R.string.popup_menitem_sort_size), getString(R.string.popup_menitem_sort_type) };

		boolean[] itemsEnabled = { true, true, true, true, true };

		ResultCallback2 listener = new ResultCallback2() {

			public void handleResult(Integer[] result) {
				if (result == null || result.length != 5) {
					return;
				}

				sortType = result[0];
				sortAsc = result[1] == 1;
				separateFolders = result[2] == 1;
				folderUpFirst = result[3] == 1;
				naturalSort = result[4] == 1;
				applySortOrder(sortType, sortAsc, separateFolders, folderUpFirst, naturalSort, true);
				refreshList();
			}

			@Override
			public void run(Object result) {
				handleResult((Integer[]) result);
			}

		};

		DialogHelper2.showSortDialog(this, title, "", sortType, items, itemsEnabled, separateFolders, folderUpFirst, sortAsc, naturalSort, listener);
	}

	/**
	 * Builds sortHelper from the settings and optionally stores them. Type 32 alone honours
	 * naturalSort, 35 always separates folders, and 36 is a fixed ascending 32 order with folders
	 * first while 36 itself is what gets stored.
	 */
	private void applySortOrder(int sortType, boolean sortAsc, boolean separateFolders, boolean folderUpFirst, boolean naturalSort, boolean saveToPrefs) {
		switch (sortType) {
		case 32: {
			sortHelper = FileSortOrder.create(32, separateFolders, folderUpFirst, sortAsc, naturalSort);
			break;
		}
		case 33: {
			sortHelper = FileSortOrder.create(33, separateFolders, folderUpFirst, sortAsc);
			break;
		}
		case 34: {
			sortHelper = FileSortOrder.create(34, separateFolders, folderUpFirst, sortAsc);
			break;
		}
		case 35: {
			// sorting by type always keeps folders separate
			sortHelper = FileSortOrder.create(35, true, folderUpFirst, sortAsc);
			break;
		}
		case 36: {
			sortHelper = FileSortOrder.create(32, true, true, true);
			break;
		}
		// An unknown type keeps the previous comparator and saves nothing.
		default:
			return;
		}

		if (saveToPrefs) {
			AppPrefs.getInstance().setSortType(this, sortType);
			AppPrefs.getInstance().setSortAsc(this, sortAsc);
			AppPrefs.setBooleanPref(this, "SORT_BASE_SEPARATE_KEY", separateFolders);
			AppPrefs.setBooleanPref(this, "SORT_BASE_FOLDERUP_KEY", folderUpFirst);
			AppPrefs.setBooleanPref(this, "SORT_NATURAL_SORT_KEY", naturalSort);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.close: {
			finishWithResult(0);

			CommonUtil.systemExit(this);
			break;
		}

		// These items are forwarded to the group as codes 12, 14, 16 and 13; without a group they
		// do nothing.
		case R.id.createfolder:
		case R.id.filesort:
		case R.id.multisel:
		case R.id.refresh: {
			if (item.getItemId() == R.id.multisel) {
				sendGroupAction(12);
				break;
			}

			if (item.getItemId() == R.id.filesort) {
				sendGroupAction(14);
				break;
			}

			if (item.getItemId() == R.id.createfolder) {
				sendGroupAction(16);
				break;
			}

			if (item.getItemId() == R.id.refresh) {
				sendGroupAction(13);
			}

			break;
		}

		case R.id.edit: {
			showMainMenu();
			break;
		}

		case com.dalvero.myedit.R.id.info: {
			Util.showAppInfoMessageBox(this);
			break;
		}

		case R.id.preference: {
			startActivity(new Intent(this, AllPreferences.class));
			break;
		}

		case R.id.selectall: {
			toggleSelectAll();
			break;
		}

		case R.id.update: {
			Util.goMarketForThisApp(this);
			break;
		}

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the multi-selection menu, codes 48 to 57 in the 48 group, on a fresh dialog; the
	 * select-all label follows allSelected.
	 */
	public void showMainMenu() {

		dismissContextMenu();

		ArrayList items = new ArrayList();

		items.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_createzip), 53, null, null));

		if (allSelected) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
		} else {
			items.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
		}

		items.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
		items.add(new MenuItem2(getString(R.string.popup_menitem_rename), 57, null, null));

		contextMenu.setTitleBarShown(false);
		contextMenu.setItems(items);
		contextMenu.setTag(null);
		contextMenu.reset();
		contextMenu.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.selectall);

		if (mi != null) {
			if (!allSelected) {
				mi.setTitle(getString(R.string.menu_item_selectall));
			} else {
				mi.setTitle(getString(R.string.menu_item_deselectall));
			}

		}

		return true;
	}

	/**
	 * Saves the scroll position so the reload in onResume returns to the same rows; a search is
	 * cancelled only when the activity is finishing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveScrollPos();

		if (isFinishing()) {
			cancelSearch();
		}

	}

	/**
	 * Sets the theme before super.onCreate, requests the progress feature before content is set,
	 * then builds the layout for the stored view mode, reads sort settings, and starts the
	 * thumbnail loader and root shell.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (AppSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		// Without a readable SD card the activity closes at once.
		if (!FileUtil.isSDCardAvailable()) {
			ToastUtil.show(this, getString(R.string.msg_cannot_read_sdcard), Toast.LENGTH_SHORT);
			finish();
			return;
		}

		lightTheme = ThemeUtil.isUsingLightTheme(this);

		filterIconOn = DialogHelper2.getFilterOnIcon(lightTheme ? 2 : 0);
		filterIconOff = DialogHelper2.getFilterOffIcon(lightTheme ? 2 : 0);

		FileUtil.createFolderIfNoExist(new File(StoragePaths.rootExplorerDir));
		FileUtil.createFolderIfNoExist(new File(StoragePaths.rootWorkDir));

		viewMode = AppSettings.getInstance().viewMode;
		dragEnabled = AppSettings.getInstance().enableDragAndDrop;
		sessionFlag = AppSettings.getInstance().sessionFlag;
		viewStyle = AppSettings.getInstance().viewStyle;

		// The view mode is read once; onResume finishes the activity when the setting changes,
		// since the layout is fixed here.
		if (viewMode == 0) {
			setContentView(R.layout.root_file_browser_list);
		} else {
			setContentView(R.layout.root_file_browser_grid);
		}

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);

		setupGalaxyMenu();

		shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		filterIcon = (ImageView) findViewById(R.id.filterIv);
		filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
		filterEdit = (EditText) findViewById(R.id.filterEd);

		copyInfoBar = (ViewGroup) findViewById(R.id.copyInfoBar);
		copyInfoLayout = (ViewGroup) findViewById(R.id.copyInfoLayout);
		copyInfoText = (TextView) findViewById(R.id.copyInfoTv);
		copyMoreIcon = (ImageView) findViewById(R.id.copyMoreIv);
		copyOkButton = (Button) findViewById(R.id.copyOkBtn);
		copyCancelButton = (Button) findViewById(R.id.copyCancelBtn);

		filterIcon.setOnClickListener(this);
		filterMoveLayout.setOnClickListener(this);
		copyOkButton.setOnClickListener(this);
		copyCancelButton.setOnClickListener(this);
		copyInfoLayout.setOnClickListener(this);

		copyInfoBar.setVisibility(View.GONE);

		currentPath = "";

		mediaReceiver = new MediaEventReceiver();
		registerReceiver(mediaReceiver, mediaReceiver.buildFilter());

		// Only the view for this mode is looked up, so the other view field and, in list mode,
		// dragHelper stay null.
		if (viewMode == 0) {
			listView = (DraggableListViewEx) findViewById(R.id.list);
			listView.setDropListener(this);
			listView.setEnableDragAndDrop(dragEnabled);
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RootFileBrowserAct.this.onItemClick(listView, view, position, id);
				}

			});
		} else {
			gridView = (DraggableGridViewEx) findViewById(R.id.grid_list);
			gridView.setDropListener(this);
			gridView.setEnableDragAndDrop(dragEnabled);
			dragHelper = new DragDropHelper(gridView);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					RootFileBrowserAct.this.onItemClick(listView, view, position, id);
				}

			});
		}

		thumbnailHelper = FileThumbNail.create(this);

		popupIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_popupmenu);
		bookmarkIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.explorer_bookmark);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflated once only to read the default text colors
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.root_file_browser_item, null, false);

		if (defaultTextColors == null) {
			defaultTextColors = ((TextView) layout.findViewById(R.id.file_name)).getTextColors();
		}

		// Defaults to sort type 36 with ascending, separated folders shown first and no natural
		// sort.
		sortType = AppPrefs.getInstance().getSortType(this, 36);
		sortAsc = AppPrefs.getInstance().getSortAsc(this, true);
		separateFolders = AppPrefs.getBooleanOr(this, "SORT_BASE_SEPARATE_KEY", true);
		folderUpFirst = AppPrefs.getBooleanOr(this, "SORT_BASE_FOLDERUP_KEY", true);
		naturalSort = AppPrefs.getBooleanOr(this, "SORT_NATURAL_SORT_KEY", false);

		applySortOrder(sortType, sortAsc, separateFolders, folderUpFirst, naturalSort, false);

		multiSelectMode = false;
		allSelected = false;

		scrollStack = new Stack();

		copyBtnMode = 0;
		commandLayout = findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);

		popupMenuBtn = (ImageButton) findViewById(R.id.popupMenuBtn);
		popupMenuBtn.setOnClickListener(this);

		filterEdit.setVisibility(View.GONE);
		filterMoveLayout.setVisibility(View.GONE);

		searchWatcher = new SearchTextWatcher();

		scrollOffsetPx = (int) ScreenUtil.convertDpToPixel(this, 20.0F);

		hiddenFilter = new HiddenFileFilter();

		ImageViewerApp.getTaskQueue().execute(new Runnable() {

			@Override
			public void run() {

			}

		});

		thumbnailLoader = new ThumbnailLoader(this);
		thumbnailLoader.start();
		// Registers this activity so onShellError can reload when the shell fails.
		RootShellManager.getInstance().startShell();
		RootShellManager.getInstance().addListener(this);
		created = true;

		// Forces substring matching for the filter search.
		AppSettings.getInstance().searchMode = 1;

		// Runs last because it needs shortCutSpinner, and the first listing only starts from
		// refreshList in onResume.
		setupShortCuts();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Finishes on an exit request or a changed view mode, applies a changed drag setting live,
	 * offers to save an edited copy, then reloads the folder.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (AppSettings.exitRequested.get()) {
			finish();
			return;
		}

		if (viewMode != AppSettings.getInstance().viewMode) {
			finish();
			return;
		}

		if (dragEnabled != AppSettings.getInstance().enableDragAndDrop) {
			boolean enabled = AppSettings.getInstance().enableDragAndDrop;
			dragEnabled = enabled;

			if (viewMode == 0) {
				listView.setEnableDragAndDrop(enabled);
			} else {
				gridView.setEnableDragAndDrop(enabled);
			}

		}

		if (sessionFlag != AppSettings.getInstance().sessionFlag) {
			sessionFlag = AppSettings.getInstance().sessionFlag;
		}

		// a file opened for editing through a copy: offer to save the edited copy back
		if (pendingLaunchCmd == 87 && pendingFile != null && pendingFileTime > 0L && System.currentTimeMillis() - pendingStartTime > 2000L) {
			try {
				final File output = new File(savedOutputPath);

				// The copy is offered for saving only when it exists, is newer than the original's
				// time at launch, and more than 2000 ms have passed since launch.
				if (output.exists() && output.lastModified() > pendingFileTime) {
					String title = getString(com.dalvero.myedit.R.string.save);
					String displayMessage = String.format("\"%s\"\n%s", pendingFile.getPath(), getString(R.string.msg_do_you_save_file));
					final GridItem editedItem = pendingFile;
					DialogHelper2.showConfirm(this, title, displayMessage, new ResultCallback2() {
						public void handleResult(Boolean result) {
							if (result) {
								FileSaveTask task = new FileSaveTask(RootFileBrowserAct.this, getString(com.dalvero.myedit.R.string.save), editedItem, output,
										new BiCallback() {

											@Override
											public void onResult(Object status, Object result) {
												handle((Boolean) status, (String) result);
											}

											public void handle(Boolean status, String result) {
												refreshAfterChange();
											}

										});

								task.startTask(new Void[] { null });
							}

						}

						@Override
						public void run(Object result) {
							handleResult((Boolean) result);
						}

					});
				} else {
					pendingFile = null;
				}

			} catch (Exception e) {
				LogUtil.e(e);
			}

			// Cleared after one check whether or not the user saves, so the offer is made once.
			pendingLaunchCmd = 0;
			pendingFileTime = 0L;
			pendingStartTime = 0L;
			savedOutputPath = "";
		}

		// Every resume reloads the folder, which also picks up changes made by other screens.
		refreshList();
	}

	/**
	 * Drops thumbnails, which may be stale after the change, and saves the scroll position before
	 * reloading.
	 */
	public void refreshAfterChange() {
		ThumbnailCache.getInstance().clear();
		thumbnailLoader.clearQueue();
		saveScrollPos();
		refreshList();
	}

	/**
	 * Releases the receiver, shell listener, thumbnail loader, pending items, progress dialog,
	 * drawables, encoding check and scroll stack.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
		}

		RootShellManager.getInstance().removeListener(this);

		if (thumbnailLoader != null)
			thumbnailLoader.shutdown(false);

		if (selectedItems != null) {
			selectedItems.clear();
		}

		dismissProgress();

		if (thumbnailHelper != null) thumbnailHelper.releaseAll();

		cancelEncodingCheck();

		if (scrollStack != null) scrollStack.clear();

	}

	/**
	 * Used when the current folder is not writable: archives the selected items plus item into the
	 * root work folder after telling the user where it will be, then offers to open that folder.
	 */
	public void zipSelection(final GridItem item) {
		ArrayList matches = new ArrayList();

		if (viewMode == 0) {
			FileListAdapter adapter = listAdapter;
			if (adapter != null) {
				Iterator it = adapter.items.iterator();

				while (it.hasNext()) {
					GridItem gridItem = (GridItem) it.next();

					if (gridItem.selected) {
						matches.add(gridItem);
					}

				}

			}

		} else {
			FileListAdapter adapter = gridAdapter;
			if (adapter != null) {
				Iterator it = adapter.items.iterator();

				while (it.hasNext()) {
					GridItem gridItem = (GridItem) it.next();

					if (gridItem.selected) {
						matches.add(gridItem);
					}

				}

			}

		}

		if (item != null && !matches.contains(item)) {
			matches.add(item);
		}

		if (matches.size() == 0) {
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		final FileInfo[] selectedList = new FileInfo[matches.size()];
		for (int i = 0; i < matches.size(); i++) {
			selectedList[i] = ((GridItem) matches.get(i)).file;
		}

		// the current folder is not writable, so the archive goes to the work folder
		final String outputDir = StoragePaths.rootWorkDir;
		FileUtil.createFolderIfNoExist(new File(outputDir));

		// The notice's answer is not read; closing it always continues to the archive dialog
		// unless the activity is finishing.
		DialogHelper2.showNotice(this, getString(R.string.notice_caption), String.format("It will be created in \"%s\" folder", outputDir), new ResultCallback2() {
			public void handleResult(Boolean result) {
				if (isFinishing())
					return;

				CreateZipTask.showCreateZipDialog(RootFileBrowserAct.this, selectedList, outputDir, new ResultCallback2() {
					public void handleResult(Boolean result) {
						refreshAfterChange();
						if (result != null && result) {
							String title = getString(R.string.explorer_confirm_open_folder);
							String msg = getString(R.string.explorer_confirm_open_folder_msg);

							DialogHelper2.showConfirm(RootFileBrowserAct.this, title, msg, new ResultCallback2() {
								public void handleResult(Boolean isOkClicked) {
									if (isOkClicked) {
										openFolder(new File(outputDir));
									}

								}

								@Override
								public void run(Object result) {
									handleResult((Boolean) result);
								}

							});
						}

					}

					@Override
					public void run(Object result) {
						handleResult((Boolean) result);
					}

				});
			}

			@Override
			public void run(Object result) {
				handleResult((Boolean) result);
			}

		});
	}

	/**
	 * BACK below the root goes to the parent, restoring its saved scroll position and focusing the
	 * folder just left, and is consumed so onBackPressed does not run. At "/" or with no path it
	 * falls through to the system.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.v("RootFileBrowserAct", "onKeyDown: " + keyCode + "/" + event + " | " + currentPath);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				if (!TextUtils.isEmpty(currentPath) && !currentPath.equals("/")) {
					clearScrollPos();

					if (!scrollStack.isEmpty()) {
						ScrollPosition resetScrollPos = (ScrollPosition) scrollStack.pop();
						scrollPos = resetScrollPos.position;
						scrollTop = resetScrollPos.offset;
					}

					// "/a/b" gives "/a", and "/a" gives "" which loads "/".
					int pos = currentPath.lastIndexOf('/');
					final String parentPath = currentPath.substring(0, pos);

					loadDirectory(parentPath.length() != 0 ? parentPath : "/", currentPath, false);

					return true;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any key other than BACK disarms the pending back-press exit.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode != KeyEvent.KEYCODE_BACK) {
			exitPending = false;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * Exceptions from the superclass are logged instead of crashing the save.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

}
