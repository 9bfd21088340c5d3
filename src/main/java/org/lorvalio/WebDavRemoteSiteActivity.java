/*
 * Browses a WebDAV server in a list screen. onCreate creates the WebDavClient, builds the views
 * and the shortcut spinner, and then calls connect, which starts a TaskQueueThread and queues the
 * login. Listings, folder creation, renames and WebDavDownloadRunnable downloads are all queued on
 * that thread. A listing task calls updateFileList, which sorts the result into loadedItems and
 * sets currentFolder on the calling thread, then copies the items into selectedItems on the UI
 * thread; updatePathAndSelection then rebuilds the path bar and the shortcut spinner. Taps list a
 * folder, open a local copy, offer streaming or start a download, and the filter box highlights
 * matching names through SearchTask.
 */
package org.lorvalio;

import config.AppConstants;
import settings.AppSettings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import app.notes.DelimitedSplitter;

import dialog.ResultCallback2;

import tasks.ActivityTaskHelper;

import upload.TaskQueueThread;
import upload.WebDavClient;

import webdav.ServerConfig;
import webdav.ServerInfo;
import model.WebDavFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import streaming.Downloader;

import org.nornevio.FtpToolbarLayout;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.ScrollKeepListActivity;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.tab.ToolbarButton;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.lorvalio.browser.FolderListAdapter;
import org.lorvalio.dialog.WebDavCmdProgressDialog;
import org.nornevio.dialog.FtpDeleteProgressDialog;

import prefs.AppPrefs;
import prefs.StoragePaths;

public class WebDavRemoteSiteActivity extends ScrollKeepListActivity implements DialogInterface.OnCancelListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Also read by DownloadProgressLogger, which logs download progress under this tag.
	 */
	String logTag = "WebDavClient";
	
	/**
	 * Static, so every instance shares one formatter. fillFileInfo uses it to render each item as
	 * day/month/two-digit year followed by the time in 24-hour form.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
	
	private HorizontalScrollView bottomBar;
	/** toolbar layout */
	private FtpToolbarLayout toolbarLayout;
	/** 명령 버튼 레이아웃 */
	private View commandLayout;
	/** 팝업 메뉴 버튼 */
	private ImageButton popupMenuButton;
	/** 썸네일 캐쉬 */
	public FileThumbNail thumbNail;
	/** 체크 아이콘 */
	private BitmapDrawable checkIcon;
	/** task queue used on running runnable objects queued */
	TaskQueueThread taskExecutor = null;
	/** webdav session */
	WebDavClient webDavSession = null;
	
	/** multi-select mode */
	public boolean multiSelectMode = false;
	/** select all controller */
	private boolean allSelected = false;
	/** context memu dialog */
	private ContextMenuDialog contextMenu;
	/**
	 * Built once by showContextMenu and handed to each new ContextMenuDialog. It routes a chosen
	 * id by its high nibble: 0x10 goes to item actions, 0x30 to main-menu actions and 0x40 to
	 * openItem.
	 */
	private ResultCallback2 contextMenuListener;
	
	/** wake lock */
	private PowerManager.WakeLock wakeLock;
	/** default sort mode */
	public int defaultSortMode;
	/** filter listener */
	private FilterWatcher filterWatcher;
	/** search worker */
	private SearchTask searchTask;
	/** webdav current opened folder */
	WebDavFile currentFolder;
	/**
	 * Holds the streaming server for the current stream. StreamPlayRunnable replaces it,
	 * StreamPlayerThread serves from it, PlayIntentRunnable reads its base URL, and stopDownload
	 * stops it and clears it.
	 */
	Downloader downloader;
	/**
	 * Set by checkEncoding; stopEncodingCheck stops and clears it during disconnect.
	 */
	private EncodingCheckerTask encodingTask;

	private Toolbar toolBar;
	private Spinner shortCutSpinner;
	private ImageView shortCutButton;
	private ImageView filterButton;
	private EditText filterEditText;
	private ViewGroup filterLayout;
	private HorizontalScrollView pathScroll;
	private LinearLayout pathContainer;
	public LayoutInflater inflater;
	FolderListAdapter folderAdapter;
	private View emptyView;
	/**
	 * Holds the Root entry plus visited folders. updatePathAndSelection appends new folders and
	 * removes the oldest one once the list holds five entries.
	 */
	private ShortCutAdapter shortCutAdapter;
	
	
	/**
	 * Request code that onActivityResult matches before it reads the chosen folder.
	 */
	private final int selectFolderRequest = 1;
	public final int pageSize = 200;
	
	//==========================================================
	// Context menu
	private final int actionDownload = 0x10;
	/**
	 * actionDownload through actionMultiSelect all share the high nibble 0x10, which
	 * contextMenuListener checks before it compares exact ids. A new item action therefore needs a
	 * value from 0x10 to 0x1F.
	 */
	private final int actionRename = 0x11;
	private final int actionDelete = 0x12;
	private final int actionOpenAs = 0x13;
	@SuppressWarnings("unused")
	private final int actionSpare = 0x14;
	private final int actionMultiSelect = 0x15;
	//==========================================================
	
	final String prefDownloadDir = "WebDavClient_DownloadDir";
	@SuppressWarnings("unused")
	final String prefUploadDir = "WebDavClient_UploadDir";
	// at most this many names are listed in a confirm dialog; the rest show as "...more..."
	final int maxListItems = 5;
	
	/**
	 * Only one spinner exists at a time. showProgress builds it only while this field is null, and
	 * both dismiss methods set it back to null, so repeated showProgress calls keep the first
	 * message.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Dismissed through dismissCmdDialog, which clears the field even if dismissing throws. The
	 * delete dialog below follows the same pattern.
	 */
	WebDavCmdProgressDialog cmdProgressDialog = null;
	FtpDeleteProgressDialog deleteProgressDialog = null;
	
	private String wakeLockTag = "zipper:WebDavClient";
	
	/**
	 * true selects a full wake lock and false a partial one. onCreate overrides it from the launch
	 * intent's fullawake extra.
	 */
	private boolean fullAwake = true;
	
	/**
	 * Item waiting for a download-folder choice. onActivityResult passes it to downloadFiles on
	 * success and drops it when the picker is cancelled.
	 */
	WebDavFile pendingFolder = null;
	private AtomicBoolean busy = new AtomicBoolean(false);
	
	/**
	 * Last text accepted by FilterWatcher. An identical new value does not restart the search, and
	 * closing the filter resets this field.
	 */
	private String filterText = "";
	/**
	 * Keyword stored by filterList and read by filterRunnable after its delay.
	 */
	private String pendingFilter = "";
	/**
	 * True from the moment filterList runs until stopSearch cancels the pending or running search.
	 */
	private AtomicBoolean filtering = new AtomicBoolean(false);
	
	public int sortMode = AppConstants.DEFAULT_SORT_MODE;
	public AtomicBoolean loading = new AtomicBoolean(false);
	/**
	 * Main-thread handler; onDestroy removes all of its callbacks and messages.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * These five fields hold the last choices returned by DetailedSelectDialog and are passed back
	 * as its initial values the next time it opens.
	 */
	private String filterType = "all";
	private String filterFolderOnly = "false";
	private String filterInclude = "";
	private String filterExclude = "";
	private String filterExtra = "";
	
	/**
	 * filterList posts this runnable 100 ms after each change. Because filterList first calls
	 * stopSearch, which removes this runnable, quick typing searches only the last text. Each run
	 * replaces searchTask with a new SearchTask.
	 */
	private Runnable filterRunnable = new Runnable() {
		@Override
		public void run()
		{
			synchronized (this)
			{
				searchTask = new SearchTask(pendingFilter);
				searchTask.startTask(new Void[] { null });
			}
		}
	};
	
	/** items shown in the list */
	public ArrayList selectedItems = new ArrayList<>();
	/** items loaded in the background before being shown */
	private ArrayList loadedItems = new ArrayList<>();
	
	/**
	 * Constructor
	 */
	public WebDavRemoteSiteActivity()
	{
	}
	
	/**
	 * Runs before initViews so the click listeners built there find a session. The scroll stack
	 * belongs to the base list activity, and the default sort mode comes from AppSettings.
	 */
	private void initState() {
		scrollStack = new Stack();
		defaultSortMode = AppSettings.getInstance().sortMode;
		
		webDavSession = new WebDavClient();
	}
	
	/**
	 * Rebuilds the breadcrumb row from the path split on '/'. A non-empty token adds a crumb for
	 * the path up to that token (the first token is used bare), an empty token before any crumb
	 * adds a '/' crumb, and a path that yields no crumb still gets '/'. Clicking a crumb lists
	 * that folder on the task queue.
	 */
	private void updatePathBar(String path) {
		pathContainer.removeAllViews();
		List<File> pathList = new ArrayList<File>();
		if (path.length() > 0) {
			StringBuilder sb = new StringBuilder();
			DelimitedSplitter splitter = new DelimitedSplitter(path, "/");
			while (splitter.hasMoreTokens()) {
				String t = splitter.nextToken();
				if (StringUtils.isNotNull(t)) {
					if (sb.length() > 0) {
						pathList.add(new File(sb + "/" + t));
					} else
						pathList.add(new File(t));
				} else {
					if (pathList.size() == 0) {
						pathList.add(new File("/"));
					}
				}
				sb.append("/" + t);
			}
		}
		if (pathList.size() == 0) {
			pathList.add(new File("/"));
		}
		
		LayoutInflater lf = LayoutInflater.from(this);
		for (int i = 0;i < pathList.size();i++) {
			final File file = pathList.get(i);
			View itemView = lf.inflate(R.layout.file_browser_include_address_item, null);
			ImageView iv2 = (ImageView)itemView.findViewById(R.id.rightArrowIv);
			ImageView iv1 = (ImageView)itemView.findViewById(R.id.iconIv);
			TextView tv = (TextView)itemView.findViewById(R.id.nameTv);
			
			String nm = file.getName();
			// A root File has an empty name, so its label falls back to the path and shows '/'.
			if (TextUtils.isEmpty(nm)) nm = file.getPath();
			tv.setText(nm);
			
			iv1.setVisibility(View.GONE);
			// The first crumb shows no leading arrow, and the icon is hidden on every crumb.
			if (i == 0) iv2.setVisibility(View.GONE);
			
			itemView.setTag(file);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object t = v.getTag();
					if (t == null || !(t instanceof File)) return;
					String p = ((File)t).getPath();
					// Listing paths are used with a trailing '/', so one is added when the crumb
					// path lacks it; for example, '/a' becomes '/a/'.
					if (!p.endsWith("/")) p = p + "/";
					final String folder = p;
					taskExecutor.enqueue(new Runnable() {
						@Override
						public void run() {
							if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
								return;
							List<WebDavFile> files = webDavSession.listPath(folder);
							updateFileList(folder, files);
							// Must run after updateFileList, because its sortAndAppend step sets
							// currentFolder from this listing.
							updatePathAndSelection(currentFolder.getPath());
						}
					});
				}
			});
			// The last crumb, which is the folder being shown, gets its own text color.
			if (i == pathList.size() - 1) {
				tv.setTextColor(0xFF3C9B6F);
			}
			
			UIControlUtil.viewBackGroundSelector(itemView, this);
			pathContainer.addView(itemView);
		}
		// Posted so the scroll runs after the new crumbs are laid out, keeping the deepest crumb
		// in view.
		pathScroll.post(new Runnable() {
			@Override
			public void run() {
				pathScroll.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}
	
	/**
	 * Maps toolbar button ids to actions: 10 connects or disconnects, 11 asks to close, 12 toggles
	 * multi-select, 13 refreshes, 14 deletes, 15 creates a folder, 16 uploads and 17 downloads.
	 */
	private void setupToolbarListener() {
		toolbarLayout.setOnTabClickListener(new FtpToolbarLayout.OnTabClickListener()
		{
			@Override
			public void onTabClick(int id, ToolbarButton tab)
			{
				switch (id) {
					case 10:
						// Button 10 is checked after a successful login and unchecked after a
						// failed login or a confirmed disconnect. A tap on the checked button
						// therefore asks to disconnect, and a tap on the unchecked button
						// connects.
						if (tab.isChecked()) {
							confirmDisconnect();
						} else {
							connectAction();
						}
						break;
					case 11:
						confirmClose();
						break;
					case 12:
						// Multi-select is toggled only while connected, and the button's check
						// mark is then set to the resulting mode.
						if (webDavSession.isConnected()) {
							multiSelectMode = toggleMultiSelect();
							toolbarLayout.setCheckButton(12, multiSelectMode);
						}
						break;
					case 13:
						onRefresh();
						break;
					case 14:
						ActivityTaskHelper.deleteFiles(WebDavRemoteSiteActivity.this, null);
						break;
					case 15:
						createFolderDialog();
						break;
					case 16:
						ActivityTaskHelper.uploadFiles(WebDavRemoteSiteActivity.this);
						break;
					case 17:
						ActivityTaskHelper.downloadFiles(WebDavRemoteSiteActivity.this, null);
						break;
				}
			}
		});
	}
	
	/**
	 * show streaming dialog 
	 * @param file
	 * @param targetDir
	 */
	private void showStreamingDialog(final WebDavFile file, final File targetDir)
	{
		// The first choice streams through StreamPlayRunnable. The second downloads the file into
		// targetDir and opens it, unless the activity was destroyed while the dialog was open.
		DialogHelper2.showChoiceDialog(this, file.getName(), getString(R.string.msg_do_you_execute_streaming_play), getString(R.string.streaming),
			new StreamPlayRunnable(this, file), getString(R.string.download_and_play), new Runnable() {
				@Override
				public void run()
				{
					if (ActivityUtil.isActivityDestroyed(WebDavRemoteSiteActivity.this)) {
						return;
					}
					ActivityTaskHelper.downloadAndOpen(WebDavRemoteSiteActivity.this, file, targetDir);
				}
			}, true);
	}
	
	/**
	 * Turns multi-select on through toolbar button 12 before selecting, then flips allSelected,
	 * which also decides the label of the main menu's select-all item.
	 */
	private void toggleSelectAll()
	{
		if (!multiSelectMode) {
			toolbarLayout.clickButton(12);
		}
		if (folderAdapter != null) {
			if (!allSelected)
				folderAdapter.selectAll();
			else
				folderAdapter.deselectAll();
			folderAdapter.notifyDataSetChanged();
		}
		allSelected = !allSelected;
	}
	
	/**
	 * Like toggleSelectAll, this enters multi-select first and then checks only files; allSelected
	 * is left unchanged.
	 */
	private void selectFilesOnly()
	{
		if (!multiSelectMode) {
			toolbarLayout.clickButton(12);
		}
		if (folderAdapter != null) {
			folderAdapter.selectFiles();
			folderAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Enters multi-select, then lets the adapter check the items that match the type, include and
	 * exclude patterns, and the extra condition from DetailedSelectDialog.
	 */
	private void applyFilter(String type, String include, String exclude, String date)
	{
		if (!multiSelectMode) {
			toolbarLayout.clickButton(12);
		}
		if (folderAdapter != null) {
			folderAdapter.selectByCondition(type, include, exclude, date);
			folderAdapter.notifyDataSetChanged();
		}
	}
	
	private void selectFoldersOnly()
	{
		if (!multiSelectMode) {
			toolbarLayout.clickButton(12);
		}
		if (folderAdapter != null) {
			folderAdapter.selectFolders();
			folderAdapter.notifyDataSetChanged();
		}
	}
	
	private void setCommandLayoutVisible(boolean visible)
	{
		if (visible)
			commandLayout.setVisibility(View.VISIBLE);
		else
			commandLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Synchronized with stopSearch so that cancelling the old search and scheduling the new one
	 * cannot interleave. The search itself starts 100 ms later through filterRunnable.
	 */
	private synchronized void filterList(String txt)
	{
		stopSearch();
		pendingFilter = txt;
		filterEditText.postDelayed(filterRunnable, 100);
		filtering.set(true);
	}
	
	/**
	 * open and action selected item such a download, streaming play
	 * @param which
	 * @param file
	 */
	private void openItem(int which, final WebDavFile file)
	{
		saveScrollState();
		if(file == null) return;
		// updateFileList closes the spinner shown here after a listing; WebDavDownloadRunnable
		// closes it when the download ends.
		showProgress(getString(R.string.msg_wait_a_moment));
		emptyView.setVisibility(View.GONE);
		try {
			if(file.isDirectory()) {
				String folderName = file.getName();
				if(folderName.equals(".")) {
					// current folder
					taskExecutor.enqueue(new Runnable() {
						@Override
						public void run()
						{
							if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
								return;
							List<WebDavFile> files = webDavSession.listFiles(file);
							updateFileList(file.getPath(), files);
							updatePathAndSelection(file.getPath());
						}
					});
					saveScrollState();
				}
				else if(folderName.equals("..")) {
					// parent folder
					taskExecutor.enqueue(new Runnable() {
						@Override
						public void run()
						{
							if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
								return;
							List<WebDavFile> files = webDavSession.listPath(file.getParentPath());
							updateFileList(file.getPath(), files);
							updatePathAndSelection(file.getParentPath());
						}
					});
					popScrollState();
				} else {
					taskExecutor.enqueue(new Runnable() {
						@Override
						public void run()
						{
							if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
								return;
							List<WebDavFile> files = webDavSession.listPath(file.getPath());
							updateFileList(file.getPath(), files);
							updatePathAndSelection(file.getPath());
						}
					});
				}
			} else {
				// download
				File targetDir = getDownloadDir();
				taskExecutor.enqueue(new WebDavDownloadRunnable(this, file, targetDir));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * Shuts down any earlier task queue, starts a new one, and queues the login using the server
	 * stored in ServerConfig. On success, toolbar button 10 is checked and a listing of '/' is
	 * queued. On failure the spinner closes and either a login-failed dialog or an error toast
	 * appears.
	 */
	private void connect()
	{
		LogUtil.d(logTag, "connect to server");
		
		showProgress(getString(R.string.msg_wait_a_moment));
		// shutdown earlier task threads
		if (taskExecutor != null) {
			taskExecutor.shutdown();
		}
		
		// start task thread
		taskExecutor = new TaskQueueThread();
		taskExecutor.begin();
		
		taskExecutor.enqueue(new Runnable() {
			@Override
			public void run()
			{
				if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
					return;
				try {
					ServerInfo server = ServerConfig.getInstance().server;
					webDavSession.connect(server.getUrl(), server.getUserName(), server.getPassword());
					
					if (webDavSession.isConnected()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
									return;
								toolbarLayout.setCheckButton(10, true);
							}
						});
						// list root directory
						taskExecutor.enqueue(new Runnable() {
							@Override
							public void run()
							{
								if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
									return;
								List<WebDavFile> files = webDavSession.listPath("/");
								updateFileList("/", files);
								updatePathAndSelection("/");
							}
						});
					} else {
						dismissProgressOnUi();
						
						runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
									return;
								// show login failed message
								Util.showMsgBox(
									WebDavRemoteSiteActivity.this,
									getString(R.string.notice_caption),
									getString(R.string.ftp_failed_to_login)			
								);
								toolbarLayout.setCheckButton(10, false);
							}
						});
					}
				} catch (Exception e) {
					LogUtil.e(e);
					dismissProgressOnUi();
					// Falls back to a fixed English message when the exception carries none.
					final String errMsg = StringUtils.isNotNull(e.getMessage()) ? e.getMessage() : "Failed to connect webdav server"; 
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
								return;
							ToastUtil.show(WebDavRemoteSiteActivity.this, errMsg, Toast.LENGTH_LONG);
						}
					});
				}
			}
		});
	}
	
	private void stopEncodingCheck()
	{
		if (encodingTask != null) {
			encodingTask.stopTask();
			encodingTask = null;
		}
	}
	
	/**
	 * Removes a pending filterRunnable, stops the running search and clears filtering. It is
	 * synchronized with filterList.
	 */
	private synchronized void stopSearch()
	{
		filterEditText.removeCallbacks(filterRunnable);
		if (searchTask != null) {
			searchTask.stopTask();
			searchTask = null;
		}
		filtering.set(false);
	}
	
	/**
	 * Closes the spinner, stops encoding detection, shuts down the queue and swaps in a new
	 * WebDavClient before clearing the list. taskExecutor still refers to the shut-down queue
	 * until connect replaces it. The tap, long-tap, refresh and back handlers check
	 * webDavSession.isConnected before they queue anything.
	 */
	private void disconnect()
	{
		dismissProgress();
		stopEncodingCheck();
		if (taskExecutor != null) {
			taskExecutor.shutdown();
		}
		webDavSession = new WebDavClient();
		clearFileList();
	}
	
	/**
	 * Runs on the UI thread. It drops a trailing separator (except on '/'), rebuilds the path bar,
	 * and then selects the matching shortcut or adds one. The tag is set to the index before
	 * setSelection, so the spinner listener sees a tag equal to the position and does not list the
	 * folder again.
	 */
	private void updatePathAndSelection(final String path)
	{
		if (!StringUtils.isNotNull(path)) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				String p = path;
				// get folder in path
				if (p.length() > 1 && p.charAt(p.length() - 1) == File.separatorChar) {
					p = p.substring(0, p.length() - 1);
				}
				
				// rebuild the path bar
				try {
					updatePathBar(p);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				
				int matchIndex = -1;
				for (int i = 0;i < shortCutAdapter.getCount();i++) {
					ShortCutItem item = (ShortCutItem)shortCutAdapter.getItem(i);
					if (FileUtil.isEqualsFile(p, item.path)) {
						matchIndex = i;
						break;
					}
				}
				if (matchIndex >= 0) {
					shortCutSpinner.setTag(matchIndex);
					shortCutSpinner.setSelection(matchIndex);
				} else {
					int count = shortCutAdapter.getCount();
					ShortCutItem item = (ShortCutItem)shortCutAdapter.getItem(count - 1);
					// History cap: when the last entry is a visited folder and there are at least
					// five entries, the oldest visited folder is removed before the new one is
					// added. Root plus four folders therefore stays at five entries.
					if (item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER && count >= 5) {
						for (int i = 0;i < shortCutAdapter.getCount();i++) {
							ShortCutItem sitem = (ShortCutItem)shortCutAdapter.getItem(i);
							if (sitem == null) continue;
							if (sitem.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) {
								shortCutAdapter.removeItem(i);
								break;
							}
						}
					}
					
					String name = "";
					// The label is the last path segment: for '/a/b' the scan starts at index 2,
					// finds '/', and gives 'b'. Paths of two characters or fewer, such as '/a',
					// keep the whole path as the label.
					if (p.length() > 2) {
						for (int i = p.length() - 2;i >= 0;i--) {
							if (p.charAt(i) == File.separatorChar) {
								name = p.substring(i + 1);
								break;
							}
						}
					}
					if (TextUtils.isEmpty(name)) {
						name = p;
					}
					item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, name, p, R.drawable.new_file_copy_folder_white_64, null);
					shortCutAdapter.addItem(item);
					shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
					shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
				}
			}
		});
	}
	
	/**
	 * Dismisses any open menu dialog, creates the shared listener on first use, and builds a new
	 * ContextMenuDialog. The show methods below then fill it and show it.
	 */
	private void showContextMenu()
	{
		if (contextMenu != null) {
			try {
				contextMenu.reset();
				contextMenu.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		if (contextMenuListener == null) {
			contextMenuListener = new ResultCallback2() {
				public void onMenuItem(Integer id) {
					// A null id resets the menu without acting.
					if (id == null) {
						contextMenu.reset();
						return;
					}
					try {
						WebDavFile item = (WebDavFile)contextMenu.getTag();
						// All actions are skipped while disconnected; only the menu reset runs.
						if (webDavSession.isConnected()) {
							if ((id & 0xF0) == 0x10) {
								if (actionDownload == id) {
									ActivityTaskHelper.downloadFiles(WebDavRemoteSiteActivity.this, item);
								} else if (actionRename == id) {
									renameItem(item);
								} else if (actionDelete == id) {
									ActivityTaskHelper.deleteFiles(WebDavRemoteSiteActivity.this, item);
								} else if (actionOpenAs == id) {
									showFileTypeMenu(item);
									// Returns before the reset below because showFileTypeMenu has
									// just replaced contextMenu, and the reset would clear the new
									// file-type menu.
									return;
								} else if (actionMultiSelect == id) {
									toolbarLayout.clickButton(12);
								}
							} else if ((id & 0xF0) == 0x30) {
								// 51, 52 and 55 are the delete, select-all and select-by-condition
								// ids that showMainMenu adds.
								if (51 == id) {
									ActivityTaskHelper.deleteFiles(WebDavRemoteSiteActivity.this, null);
								} else if (52 == id) {
									toggleSelectAll();
								} else if (55 == id) {
									showSelectCondition();
								}
							} else if ((id & 0xF0) == 0x40) {
								// 64 to 67 come from showFileTypeMenu, and the item is the file
								// tagged on that menu.
								openItem(id, item);
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
					contextMenu.reset();
				}
				@Override
				public void run(Object result) {
					onMenuItem((Integer) result);
				}
			};
		}
		
		contextMenu = new ContextMenuDialog(this, null, contextMenuListener);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
	
	/**
	 * Works only while connected. It shows a name dialog prefilled with the current name, warns
	 * against the characters /:*?<>|, and hands the result to WebDavRenameCallback.
	 */
	private void renameItem(WebDavFile item)
	{
		if (webDavSession.isConnected()) {
			// get new file name
			String title = getString(R.string.title_rename);
			String msg = getString(R.string.msg_enter_new_name);
			String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
			ResultCallback2 rc = new WebDavRenameCallback(this, item);
	        DialogHelper2.showInputDialog(this, title, msg, item.getName(), warning, rc);
		}
	}
	
	/**
	 * Called from onDestroy. Setting the field to null lets a later acquireWakeLock create a fresh
	 * lock.
	 */
	private void releaseWakeLock()
	{
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * acquire wake lock
	 */
	@SuppressWarnings("deprecation")
	private void acquireWakeLock()
	{
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
			if (fullAwake)
				wakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			else
				wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			// Not reference counted, so a single release undoes repeated acquire calls.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}
	
	/**
	 * Finds and wires all views: list taps and long taps, pull-to-refresh, toolbar, filter and
	 * shortcut controls. Pull-to-refresh starts disabled, and updateFileList enables it after the
	 * first listing.
	 */
	private void initViews()
	{
		toolBar = (Toolbar)findViewById(R.id.toolBar);
		toolBar.inflateMenu(R.menu.image_resize_menu);
		setSupportActionBar(toolBar);
		getSupportActionBar().setTitle(R.string.webdav);
		initActionBar();
		
		listView = (ListView)findViewById(R.id.list);
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshView);
		refreshLayout.setOnRefreshListener(this);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The pull distance is 100 dp converted to pixels; for example, 300 px at density 3.
		refreshLayout.setDistanceToTriggerSync((int)(dm.density * 100));
		refreshLayout.setEnabled(false);
		
		folderAdapter = new FolderListAdapter(this);
		listView.setAdapter(folderAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, final int pos, long id)
			{
				if(!webDavSession.isConnected()) return;
				final WebDavFile item = (WebDavFile)folderAdapter.getItem(pos);
				if (item == null) return;
				if (item.isDirectory()) {
					String fnm = item.getName();
					// A tap on '.' or '..' leaves multi-select first, so the tap navigates instead
					// of toggling a check.
					if (fnm.equals(".") || fnm.equals("..")) {
						if (multiSelectMode) {
							exitMultiSelect(false);
						}
					}
				}
				
				if(!multiSelectMode) {
					showProgress(getString(R.string.msg_wait_a_moment));
					emptyView.setVisibility(View.GONE);
					
					try {
						if(item.isDirectory()) {
							String folderName = item.getName();
							if(folderName.equals(".")) {
								// current folder
								taskExecutor.enqueue(new Runnable() {
									@Override
									public void run()
									{
										if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
											return;
										List<WebDavFile> files = webDavSession.listFiles(item);
										updateFileList(item.getPath(), files);
										updatePathAndSelection(item.getPath());
									}
								});
								saveScrollState();
							}
							else if(folderName.equals("..")) {
								// parent folder
								taskExecutor.enqueue(new Runnable() {
									@Override
									public void run()
									{
										if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
											return;
										List<WebDavFile> files = webDavSession.listPath(item.getParentPath());
										updateFileList(item.getParentPath(), files);
										updatePathAndSelection(item.getParentPath());
									}
								});
								popScrollState();
							} else {
								// Saves the tapped position before descending and resets the
								// scroll so the child folder starts at the top; '..' pops the
								// saved state on the way back.
								pushScrollState(pos);
								resetScrollState();
								taskExecutor.enqueue(new Runnable() {
									@Override
									public void run()
									{
										if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
											return;
										List<WebDavFile> files = webDavSession.listPath(item.getPath());
										updateFileList(item.getPath(), files);
										updatePathAndSelection(item.getPath());
									}
								});
							}
						} else {
							// A file tap queues no listing, so the spinner just shown is closed
							// here.
							dismissProgress();
							// download
							File targetDir = getDownloadDir();
							
							// check local name file exist
							String localName = item.getName();
							File localFile = new File(targetDir.getAbsolutePath() + File.separator + localName);
							// A local copy with the same byte size as the remote item is opened
							// directly, without a download. A different size falls through to
							// streaming or download.
							if(localFile.exists() && localFile.isFile() && localFile.length() == item.getSize()) {
								openFile(localFile, item.extension, item.mediaType);
								return;
							}
							
							// High nibbles 0x30 and 0x40, the audio and video groups that
							// PlayIntentRunnable streams, get the stream-or-download choice; other
							// files are downloaded and opened.
							if ((item.mediaType & 0xF0) == 0x30 || (item.mediaType & 0xF0) == 0x40)
								showStreamingDialog(item, targetDir);
							else {
								ActivityTaskHelper.downloadAndOpen(WebDavRemoteSiteActivity.this, item, targetDir);
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				} else {
					// In multi-select, a tap only flips the item's check mark.
					if (item.isFile() || item.isDirectory()) {
						item.setChecked(!item.isChecked());
						folderAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id)
			{
				// Consumes the long tap in every case, so it is not also handled as a tap.
				if(!webDavSession.isConnected()) return true;
				WebDavFile item = (WebDavFile)folderAdapter.getItem(pos);
				if (item == null) return true;
				
				try {
					showItemMenu(item);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return true;
			}
		});
		
		bottomBar = (HorizontalScrollView)findViewById(R.id.bottomBar);
		toolbarLayout = (FtpToolbarLayout)findViewById(R.id.toolbarLayout);
		commandLayout = findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);
		popupMenuButton = (ImageButton)findViewById(R.id.popupMenuBtn);
		popupMenuButton.setOnClickListener(this);

		shortCutSpinner = (Spinner)findViewById(R.id.shortCutSpinner);
		shortCutButton = (ImageView)findViewById(R.id.shortCutBtn);
		filterButton = (ImageView)findViewById(R.id.filterIv);
		filterLayout = (ViewGroup)findViewById(R.id.filterMoveLayout);
		filterEditText = (EditText)findViewById(R.id.filterEd);
		pathScroll = (HorizontalScrollView)findViewById(R.id.pathHorzSv);
		pathContainer = (LinearLayout)findViewById(R.id.pathContainerLayout);
		emptyView = findViewById(R.id.emptyView);

		filterButton.setOnClickListener(this);
		filterLayout.setOnClickListener(this);
		shortCutButton.setOnClickListener(this);
		
		filterEditText.setVisibility(View.GONE);
		filterLayout.setVisibility(View.GONE);
		filterWatcher = new FilterWatcher();
		
		// Sets the global match mode to 1, which SearchTask.isMatch treats as a case-insensitive
		// contains match.
		AppSettings.getInstance().filterMatchMode = 1;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbNail = FileThumbNail.create(this);
		checkIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.tab_check2_icon);
		setupToolbarListener();
	}
	
	/**
	 * Posts the clear to the UI thread. When called from a worker, the clear is queued ahead of
	 * updateFileList's own UI post, so the old list is cleared before the new one is copied in.
	 */
	private synchronized void clearFileList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				selectedItems.clear();
				folderAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Starts the spinner with a single Root entry for '/'. The tag is still null when index 0 is
	 * selected, so the listener ignores that first selection and no listing is queued.
	 */
	private void initShortCutSpinner() {
		shortCutAdapter = new ShortCutAdapter(this, 3, true);
		shortCutSpinner.setAdapter(shortCutAdapter);
		List<ShortCutItem> shortCuts = new ArrayList<ShortCutItem>();
		
		File file = new File("/");
		ShortCutItem shortCutItem = new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", file.getAbsolutePath(), R.drawable.new_file_copy_hard_white_64);
		shortCuts.add(shortCutItem);
		
		shortCutAdapter.setItems(shortCuts);
		if (shortCuts.size() > 0) {
			shortCutSpinner.setSelection(0);
		}
		shortCuts.clear();
		
		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Object v = shortCutSpinner.getTag();
				// Only a position that differs from the tag set by updatePathAndSelection counts
				// as a user choice. A null tag, which is the state before any listing, is ignored.
				if (v != null && v instanceof Integer && (Integer)v != position) {
					final ShortCutItem item = (ShortCutItem)shortCutAdapter.getItem(position);
					if (item != null) {
						if (item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER || item.type == ShortCutItem.ShortCutType.SYSTEM_ROOT) {
							taskExecutor.enqueue(new Runnable() {
								@Override
								public void run()
								{
									if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
										return;
									List<WebDavFile> files = webDavSession.listPath(item.path);
									updateFileList(item.path, files);
									// Reads currentFolder, which updateFileList has just set from
									// this listing.
									updatePathAndSelection(currentFolder.getPath());
								}
							});
						}
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Downloads and the same-size local check both use StoragePaths.tempDeleteDir.
	 */
	private File getDownloadDir() {
		return new File(StoragePaths.tempDeleteDir);
	}
	
	/**
	 * UI-thread version; worker threads call dismissProgressOnUi instead.
	 */
	private void dismissProgress()
	{
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	void dismissProgressOnUi()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
	
	/**
	 * Cancelable, with this activity as the cancel listener, so backing out of the spinner asks
	 * whether to close the screen.
	 */
	void showProgress(String msg)
	{
		if(progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(this);
			progressDialog.show();
		}
	}
	
	/**
	 * Opens the code viewer with the detected charset, but only if the activity is still alive and
	 * a charset was found.
	 */
	void checkEncoding(final File file) {
		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {
			public void onEncodingChecked(String charset)
			{
				if (ActivityUtil.isAlive(WebDavRemoteSiteActivity.this)) {
					if (StringUtils.isNotNull(charset)) {
						Util.startCodeViewer(WebDavRemoteSiteActivity.this, file, charset, true);
					}
				}
			}
			@Override
			public void run(Object param) {
				onEncodingChecked((String) param);
			}	
		});
		encodingTask.startCheck();
	}
	
	/**
	 * The finally block clears the field even if dismiss throws, or if dismiss is skipped because
	 * the dialog is hidden or the activity is finishing.
	 */
	void dismissCmdDialog()
	{
		try {
			if(cmdProgressDialog != null && cmdProgressDialog.isShowing() && ActivityUtil.isAlive(this)) {
				cmdProgressDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			cmdProgressDialog = null;
		}
	}
	
	void dismissDeleteDialog()
	{
		try {
			if(deleteProgressDialog != null && deleteProgressDialog.isShowing() && ActivityUtil.isAlive(this)) {
				deleteProgressDialog.dismiss();
			} 
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			deleteProgressDialog = null;
		}
	}
	
	/**
	 * fill file info
	 * @param item
	 * @param sortMode
	 */
	public void fillFileInfo(WebDavFile item, int sortMode)
	{
		item.infoFilled = true;
		item.displayName = item.getName();
		String dateString = dateFormat.format(item.getLastModified());
		
		if(item.isFile()) {
			item.dateText = dateString;
			item.sizeText = Formatter.formatFileSize(this, item.getSize());
			String upperFnm = item.getName().toLowerCase();
			int dot = upperFnm.lastIndexOf('.');
			String ext = "";
			int type = 0;
			if (dot >= 0 && dot < upperFnm.length() - 1) {
				ext = upperFnm.substring(dot + 1);
				type = FileUtil.getMediaTypeFromExtension(ext, upperFnm);
			}
			item.extension = ext;
			item.mediaType = type;
			// With sortMode 1 and a positive limit, longer names are cut; for example, a limit of
			// 8 turns 'holiday_photo.jpg' into 'holiday_...'.
			if (sortMode == 1 && AppSettings.getInstance().fileNameDisplayMaxLen > 0 && upperFnm.length() > AppSettings.getInstance().fileNameDisplayMaxLen) {
				item.displayName = item.getName().substring(0, AppSettings.getInstance().fileNameDisplayMaxLen) + "...";
			}
		} else {
			item.dateText = dateString;
		}
	}
	
	/**
	 * update file list
	 */
	public void updateFileList(String basePath, List files)
	{
		if(ActivityUtil.isActivityDestroyed(this)) return;
		clearFileList();
		allSelected = false;
		loadedItems.clear();
		
		// add to file list for display
		sortAndAppend(basePath, files);
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (ActivityUtil.isActivityDestroyed(WebDavRemoteSiteActivity.this)) return;
				dismissProgress();
				stopRefresh();
				// The checks belonged to the previous list, so multi-select ends without
				// deselecting and button 12 is unchecked.
				if (multiSelectMode) {
					exitMultiSelect(false);
				}
				toolbarLayout.setCheckButton(12, false);
				selectedItems.clear();
				selectedItems.addAll(loadedItems);
				folderAdapter.notifyDataSetChanged();
				folderAdapter.setDataLoaded(true);
				loadedItems.clear();
				
				if (!refreshLayout.isEnabled()) {
					refreshLayout.setEnabled(true);
				}
				
				// A list with no entry, or with a lone parent link, shows the empty view; the root
				// has no parent link, so one entry there is shown alone.
				if (selectedItems.size() > 1 || (selectedItems.size() == 1 && !"..".equals(((WebDavFile) selectedItems.get(0)).getName()))) {
					emptyView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				
				// Posted so the saved position is applied after the list view lays out the new
				// rows.
				listView.post(new Runnable() {
					@Override
					public void run() {
						if (ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
							restoreScrollState(false);
					}
				});
			}
		});
	}
	
	/**
	 * Asks before finishing; the spinner is closed whatever the answer.
	 */
	protected void confirmClose()
	{
		ResultCallback2 rc = new ResultCallback2() {
			public void onConfirm(Boolean result)
			{
				if(result) {
					if (ActivityUtil.isActivityDestroyed(WebDavRemoteSiteActivity.this))
						return;
					finish();
				}
				dismissProgress();
			}
			@Override
			public void run(Object result) {
				onConfirm((Boolean) result);
			}
		};
		
		DialogHelper2.showConfirmDialog(this, getString(R.string.notice_caption), getString(R.string.msg_close_question), rc);
	}
	
	protected void connectAction()
	{
		connect();
	}
	
	/**
	 * create folder
	 */
	public void createFolderDialog()
	{
		saveScrollState();
		// get new folder name
		String title = getString(R.string.title_createfolder);
		String msg = getString(R.string.msg_enter_directory_name);
		String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		ResultCallback2 rc = new ResultCallback2() {
			public void onFolderNameEntered(final String name) {
				try {
					if (Util.isValidFileName(name)) {
						showProgress(getString(R.string.msg_wait_a_moment));
						taskExecutor.enqueue(new Runnable() {
							@Override
							public void run()
							{
								if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
									return;
								try {
									webDavSession.createDirectory(currentFolder.getPath(), name);
									ActivityTaskHelper.refreshList(WebDavRemoteSiteActivity.this);
								} catch (Exception e) {
									LogUtil.e(e);
									dismissProgressOnUi();
								}
							}
						});
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			@Override
			public void run(Object result) {
				onFolderNameEntered((String)result);
			}
		};
		DialogHelper2.showInputDialog(this, title, msg, "", warning, rc);
	}
	
	/**
	 * Disconnects only when the user confirms and the session is still connected, then unchecks
	 * toolbar button 10.
	 */
	protected void confirmDisconnect()
	{
		ResultCallback2 rc = new ResultCallback2() {
			public void onConfirm(Boolean result)
			{
				if(result && webDavSession.isConnected()) {
					disconnect();
					toolbarLayout.setCheckButton(10, false);
				}
			}
			@Override
			public void run(Object result) {
				onConfirm((Boolean)result);
			}
		};
		DialogHelper2.showConfirmDialog(this, getString(R.string.notice_caption), getString(R.string.msg_disconnect_question), rc);
	}
	
	/**
	 * Ids 51, 52 and 55 are handled in contextMenuListener's 0x30 group. The tag is null because
	 * these actions work on the current selection, and the label of item 52 follows allSelected.
	 */
	public void showMainMenu()
	{
		showContextMenu();
		List<MenuItem2> menuList = new ArrayList<MenuItem2>();
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
		if (allSelected)
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
		else
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
		
		// set menu items
		contextMenu.setTitleBarShown(false);
		contextMenu.setItems(menuList);
		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		contextMenu.show();
	}
	
	/**
	 * Ids 64 to 67 fall in the 0x40 group, which passes the tagged item to openItem.
	 */
	public void showFileTypeMenu(WebDavFile item)
	{
		showContextMenu();
		List<MenuItem2> menuList = new ArrayList<MenuItem2>();
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));
		
		// set menu items
		contextMenu.setTitleBarShown(false);
		contextMenu.setItems(menuList);
		contextMenu.setTag(item);
		contextMenu.scrollToTop();
		contextMenu.show();
	}
	
	/**
	 * Open-as is offered only for files, and the tag carries the item to the listener.
	 */
	public void showItemMenu(WebDavFile item)
	{
		showContextMenu();
		List<MenuItem2> menuList = new ArrayList<MenuItem2>();
		menuList.add(new MenuItem2(getString(R.string.menu_item_multisel), actionMultiSelect, (BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_download), actionDownload, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_rename), actionRename, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_delete), actionDelete, null, null));
		if (item.isFile())
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_openas), actionOpenAs, null, null));
		
		// set menu items
		contextMenu.setTitleBarShown(false);
		contextMenu.setItems(menuList);
		contextMenu.setTag(item);
		contextMenu.scrollToTop();
		contextMenu.show();
	}
	
	/**
	 * Expects exactly five strings, in the order of the five filter fields; any other result is
	 * ignored. When folder-only is 'true', the condition-based selection runs. Otherwise 'all',
	 * 'file' or 'folder' selects everything, only files or only folders.
	 */
	public void showSelectCondition()
	{
		DetailedSelectDialog.create(this, getString(R.string.file_select_opt), filterType, filterFolderOnly, filterInclude, filterExclude, filterExtra, new ResultCallback2() {
			@Override
			public void run(Object params) {
				run((String[])params);
			}
			public void run(String[] params) {
				if (params != null && params.length == 5) {
					filterType = params[0];
					filterFolderOnly = params[1];
					filterInclude = params[2];
					filterExclude = params[3];
					filterExtra = params[4];
					if ("true".equals(filterFolderOnly)) {
						applyFilter(filterType, filterInclude, filterExclude, filterExtra);
					} else {
						if ("all".equals(filterType)) {
							// Setting allSelected to false first makes toggleSelectAll select all
							// instead of deselecting.
							allSelected = false;
							toggleSelectAll();
						} else if ("file".equals(filterType)) {
							selectFilesOnly();
						} else if ("folder".equals(filterType)) {
							selectFoldersOnly();
						}
					}
				}
			}
		});
	}
	
	/**
	 * toggle multi-select mode
	 */
	public boolean toggleMultiSelect()
	{
		multiSelectMode = !multiSelectMode;
		if(multiSelectMode) {
			setCommandLayoutVisible(true);
			ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
		} else {
			exitMultiSelect(true);
		}
		return multiSelectMode;
	}
	
	/**
	 * sort and append to item
	 * @param files
	 */
	public void sortAndAppend(String basePath, List files)
	{
		List<WebDavFile> fileList = new ArrayList<WebDavFile>();
		List<WebDavFile> folderList = new ArrayList<WebDavFile>();
		
		WebDavFile currentItem = null;
		WebDavFile previousItem = null;
		for (int i = 0;i < files.size();i++) {
			WebDavFile item = (WebDavFile)files.get(i);
			if (item.isFile())
				fileList.add(item);
			else {
				if (".".equals(item.getName()) || "..".equals(item.getName())) {
					if (".".equals(item.getName()))
						currentItem = item;
					else
						previousItem = item;
				} else {
					folderList.add(item);
				}
			}
		}
		files.clear();
		Comparator comp = new Comparator() {
			public int compareByName(WebDavFile o1, WebDavFile o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
			@Override
			public int compare(Object o1, Object o2) {
				return compareByName((WebDavFile)o1, (WebDavFile)o2);
			}
		};
		Collections.sort(fileList, comp);
		Collections.sort(folderList, comp);
		
		// first directory
		if (previousItem != null)
			loadedItems.add(previousItem);
		if (currentItem != null)
			loadedItems.add(currentItem);
		
		// folders
		for (WebDavFile item : folderList) {
			loadedItems.add(item);
		}
		
		// and appending files
		for (WebDavFile item : fileList) {
			loadedItems.add(item);
		}
		
		String rootPath = null;
		String fname = null;
		if (currentItem != null) {
			currentFolder = currentItem;
		} else {
			// Splits basePath at the last '/' before its final character: '/a/b/' gives parent
			// '/a/' and name 'b/'. For '/' the loop does not run, so the parent is '' and the name
			// is '/'.
			for (int i = basePath.length() - 2;i >= 0;i--) {
				if (basePath.charAt(i) == '/') {
					rootPath = basePath.substring(0, i + 1);
					fname = basePath.substring(i +1);
					break;
				}
			}
			if (rootPath == null) {
				rootPath = "";
				fname = basePath;
			}
			currentFolder = new WebDavFile(fname, basePath, rootPath, true);
		}
	}
	
	/**
	 * Picks a viewer from the media type; callers pass the item's extension as mimeType. Types 32,
	 * 33, 35 and 36 and the text types 0x60 and 0x61 are matched exactly, other types by their
	 * high nibble, and the 0x50 group opens nothing. Anything else goes to a code viewer, with
	 * charset detection when that setting is on, or to the generic viewer.
	 */
	public void openFile(final File newFile, String mimeType, int type)
	{
		if (type == 32) {
			// open as flashplayer
			Util.startSwfViewer(this, newFile, true);
		} else if ((type & 0xF0) == 0x10) {
			Util.startImgViewer(this, newFile, true);
		} else if ((type & 0xF0) == 0x30) {
			Util.startAudio(this, newFile, true);
		} else if ((type & 0xF0) == 0x40) {
			Util.startVideo(this, newFile, true);
		} else if ((type & 0xF0) == 0x50) {
		} else if (type == 0x60 || type == 0x61) {
			Util.startTxtViewer(this, newFile, true);
		} else if ((type & 0xF0) == 0x60) {
			Util.startExternalTxtViewer(this, newFile, type, true);
		} else if (type == 33) {
			Util.startPdfViewer(this, newFile, true);
		} else if (type == 35) {
			Util.startApk(this, newFile, false);
		} else if (type == 36) {
			Util.startHtmlViewer(this, newFile, false);
		} else {
			if (Util.isSupportedCodeFile(mimeType)) {
				if (!AppSettings.getInstance().useEncodingDetection)
					Util.startRelativeViewer(this, newFile, true);
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							checkEncoding(newFile);
						}
					});
				}
			} else {
				Util.startRelativeViewer(this, newFile, false);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// On success, the chosen folder is saved as the download-dir preference and the pending
		// download resumes. A cancelled pick drops pendingFolder.
		if (selectFolderRequest == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				String selectedFolderPath = data.getStringExtra("extra_selected_folder");
				if(StringUtils.isNotNull(selectedFolderPath)) {
					File folder = new File(selectedFolderPath);
					if(folder.isDirectory() && folder.exists()) {
						AppPrefs.setStringPref(this, prefDownloadDir, selectedFolderPath);
						ActivityTaskHelper.downloadFiles(this, pendingFolder);
						pendingFolder = null;
						return;
					}
				}
			} else {
				pendingFolder = null;
			}
		}
	}
	
	/**
	 * When disconnected or at the root, this leaves the screen after confirmation. Otherwise it
	 * lists the parent of currentFolder on the task queue and pops the saved scroll state.
	 */
	@Override
	public void onBackPressed()
	{
		try {
			resetScrollState();
			stopRefresh();
			if (!webDavSession.isConnected()) {
				confirmClose();
				return;
			}
			
			// The root case means currentFolder is null, its path is '/', or it has no parent
			// path.
			if (currentFolder == null || "/".equals(currentFolder.getPath()) || !StringUtils.isNotNull(currentFolder.getParentPath())) {
				// for root, finish it
				confirmClose();
				return;
			}
			showProgress(getString(R.string.msg_wait_a_moment));
			taskExecutor.enqueue(new Runnable() {
				@Override
				public void run()
				{
					if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
						return;
					String parentPath = currentFolder.getParentPath();
					List<WebDavFile> files = webDavSession.listPath(parentPath);
					updateFileList(parentPath, files);
					updatePathAndSelection(parentPath);
				}
			});
			popScrollState();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
	
	/**
	 * task canceled
	 */
	@Override
	public void onCancel(DialogInterface arg0)
	{
		if(progressDialog == null) return;
		ResultCallback2 rc = new ResultCallback2() {
			public void onConfirm(Boolean result)
			{
				if(result) {
					if (ActivityUtil.isActivityDestroyed(WebDavRemoteSiteActivity.this))
						return;
					// stop activity
					finish();
				}
				dismissProgress();
			}
			@Override
			public void run(Object result) {
				onConfirm((Boolean) result);
			}
		};
		
		DialogHelper2.showConfirmDialog(this, getString(R.string.notice_caption), getString(R.string.msg_close_question), rc);
	}
	
	@Override
	public void onClick(View v)
	{
		// The filter button's tag stores whether the filter is shown; null, as on the first tap,
		// counts as hidden.
		if (v == filterButton) {
			Object s = filterButton.getTag();
			boolean show = false;
			if (s != null && s instanceof Boolean)
				show = (Boolean)s;
			show = !show;
			if (show) {
				filterButton.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_cancel_32));
				filterLayout.setVisibility(View.VISIBLE);
				filterEditText.setVisibility(View.VISIBLE);
				// Removing the watcher before adding it keeps a single watcher registered across
				// repeated opens.
				filterEditText.removeTextChangedListener(filterWatcher);
				filterEditText.addTextChangedListener(filterWatcher);
				KeyboardUtil.showKeyBoard(this, filterEditText, true);
			} else {
				filterButton.setImageDrawable(getResources().getDrawable(R.drawable.new_file_copy_filter_gray_32));
				filterLayout.setVisibility(View.GONE);
				filterEditText.setVisibility(View.GONE);
				// The watcher is removed before setText("") so that clearing the text does not
				// trigger it. filterList("") then runs an empty search, whose onPostExecute clears
				// every highlight.
				filterEditText.removeTextChangedListener(filterWatcher);
				filterText = "";
				filterEditText.setTag(null);
				filterEditText.setText("");
				KeyboardUtil.hideKeyBoard(this, filterEditText);
				filterList("");
			}
			filterButton.setTag(show);
		} else if (filterLayout == v) {
			// Tapping the Next control beside the filter box jumps to the next match.
			if (searchTask != null) {
				searchTask.selectNextMatch();
			}
		} else if (v == popupMenuButton) {
			try {
				showMainMenu();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else if (v == shortCutButton) {
			shortCutSpinner.performClick();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	/**
	 * Order matters: the theme is set before super.onCreate, initState creates the session that
	 * the view listeners use, initViews finds the spinner that initShortCutSpinner fills, and
	 * connect then starts the first task queue.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (AppSettings.getInstance().appTheme == 1)
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webdav_file_browser_list);
		
		if(getIntent() != null){
			Bundle bundle = getIntent().getExtras() ;
			if(bundle!= null){			
				fullAwake = bundle.getBoolean("fullawake", fullAwake);
			}
		}

		initState();
		
		initViews();
		
		initShortCutSpinner();
		
		connect();
		acquireWakeLock();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ftp_client_menu, menu);
		return true;
	}
	
	/**
	 * Releases the wake lock, drops pending handler work, stops streaming, shuts down the task
	 * queue and closes every dialog the activity holds.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		releaseWakeLock();
		handler.removeCallbacksAndMessages(null);
		stopDownload();
		disconnect();
		dismissProgress();
		dismissCmdDialogSafe();
		dismissDeleteDialogSafe();
	}
	
	/**
	 * Pressing back in multi-select leaves the mode through button 12 instead of navigating up.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && multiSelectMode) {
			toolbarLayout.clickButton(12);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menu_connect:
				connectAction();
				break;
			case R.id.menu_disconnect:
				confirmDisconnect();
				break;
			case R.id.menu_close:
				confirmClose();
				break;
		}
		return true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		saveScrollState();
		stopRefresh();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Shows connect or disconnect according to the session state and hides the two log items. The
	 * inflated menu may lack those items, which is why they are checked for null.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem connectItem = menu.findItem(R.id.menu_connect);
		MenuItem disconnectItem = menu.findItem(R.id.menu_disconnect);
		
		if(webDavSession.isConnected()) {
			connectItem.setVisible(false);
			disconnectItem.setVisible(true);
		} else {
			disconnectItem.setVisible(false);
			connectItem.setVisible(true);
		}
		
		MenuItem showLogMenu = menu.findItem(R.id.menu_showlog);
		if(showLogMenu != null) {
			showLogMenu.setVisible(false);
		}
	
		MenuItem delLogMenu = menu.findItem(R.id.menu_dellog);
		if(delLogMenu != null) {
			delLogMenu.setVisible(false);
		}
		return true;
	}

	/**
	 * Ignored when disconnected or before the first listing; otherwise re-lists currentFolder on
	 * the task queue.
	 */
	@Override
	public void onRefresh()
	{
		if(!webDavSession.isConnected() || currentFolder == null) return;
		saveScrollState();
		emptyView.setVisibility(View.GONE);
		taskExecutor.enqueue(new Runnable() {
			@Override
			public void run()
			{
				if (!ActivityUtil.isAlive(WebDavRemoteSiteActivity.this))
					return;
				List<WebDavFile> files = webDavSession.listFiles(currentFolder);
				updateFileList(currentFolder.getPath(), files);
				updatePathAndSelection(currentFolder.getPath());
			}
		});
	}
	/**
	 * finish selection
	 */
	void exitMultiSelect(boolean all)
	{
		if (commandLayout.getVisibility() == View.VISIBLE) {
			setCommandLayoutVisible(false);
		}
		ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
		if (all) {
			if (folderAdapter != null) {
				folderAdapter.deselectAll();
				folderAdapter.notifyDataSetChanged();
			}
		}
		multiSelectMode = false;
		allSelected = false;
	}

	/**
	 * stop download
	 */
	void stopDownload()
	{
		try {
			if(downloader != null) {
				downloader.stop();
				downloader = null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * On the main thread this dismisses directly. From another thread it posts the dismissal and
	 * rechecks the field, which may have been cleared before the post runs.
	 */
	void dismissCmdDialogSafe() {
		if (cmdProgressDialog != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				dismissCmdDialog();
			} else {
				runOnUiThread(() -> {
					if (cmdProgressDialog != null) {
						dismissCmdDialog();
					}
				});
			}
		}
	}

	void dismissDeleteDialogSafe() {
		if (deleteProgressDialog != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				dismissDeleteDialog();
			} else {
				runOnUiThread(() -> {
					if (deleteProgressDialog != null) {
						dismissDeleteDialog();
					}
				});
			}
		}
	}

	/**
	 * Reacts only to real changes; comparing with filterText filters out repeats, such as the same
	 * text being set again.
	 */
	private class FilterWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			String v = s.toString();
			if (v.equals(filterText)) return;
			filterText = v;
			filterList(v);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * Searches the adapter's rows for names that match the keyword, which is lowercased at
	 * construction. It sets each row's highlighted flag and collects matching positions in
	 * matches, sorted ascending. After the scan it selects the first match, and selectNextMatch
	 * then cycles through the rest.
	 */
	private class SearchTask extends CommonTask {
		private String keyword;
		private boolean stopped = false;
		private SortedSet matches = new TreeSet();
		private int selectedIndex = -1;

		public SearchTask(String keyword) {
			this.keyword = keyword.toLowerCase();
		}

		/**
		 * A search stops when stopTask has run, the task was cancelled, or the activity is
		 * destroyed.
		 */
		private boolean stopRequested() {
			return stopped || isCancelled() || ActivityUtil.isActivityDestroyed(WebDavRemoteSiteActivity.this);
		}

		/**
		 * Delayed by 100 ms so the selection is applied after the adapter refresh.
		 */
		private void scrollToPosition(final int position) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!ActivityUtil.isActivityDestroyed(WebDavRemoteSiteActivity.this) && listView != null) {
						listView.setSelection(position);
					}
				}
			}, 100);
		}

		/**
		 * Mode 0 is starts-with, mode 1 is contains and mode 2 is ends-with, all ignoring case;
		 * any other mode matches nothing.
		 */
		private boolean isMatch(String name, String kw) {
			int matchMode = AppSettings.getInstance().filterMatchMode;
			switch (matchMode) {
				case 0:
					return StringUtils.startsWith(name, kw, true);
				case 1:
					return StringUtils.containsIgnoreCase(name, kw);
				case 2:
					return StringUtils.endsWith(name, kw, true);
				default:
					return false;
			}
		}

		/**
		 * Moves to the next match and wraps around. With matches {2, 5, 9}, position 5 goes to 9,
		 * 9 wraps to 2, and a position not in the set, such as -1 before the first match, goes to
		 * 2.
		 */
		public void selectNextMatch() {
			if (matches.size() > 0) {
				try {
					if (matches.contains(selectedIndex)) {
						Iterator iter = matches.iterator();
						while (iter.hasNext()) {
							int index = (Integer)iter.next();
							if (index == selectedIndex) {
								if (iter.hasNext()) {
									selectedIndex = (Integer)iter.next();
								} else {
									selectedIndex = (Integer)matches.first();
								}
								break;
							}
						}
					} else {
						selectedIndex = (Integer)matches.first();
					}
					scrollToPosition(selectedIndex);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}

		/**
		 * Bridges the untyped CommonTask callbacks to the typed versions below.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs only once; later calls do nothing. Clearing matches makes selectNextMatch do
		 * nothing.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				this.cancel(true);
				matches.clear();
			}
		}

		protected Void doInBackground(Void... args) {
			if (stopRequested()) {
				return null;
			}
			try {
				if (StringUtils.isNotNull(keyword)) {
					for (int i = 0;i < folderAdapter.getCount();i++) {
						WebDavFile item = (WebDavFile)folderAdapter.getItem(i);
						if (stopRequested()) {
							return null;
						}
						String target = item.getName();
						if (isMatch(target, keyword)) {
							item.highlighted = true;
							matches.add(i);
						} else {
							item.highlighted = false;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (stopRequested()) {
				return;
			}
			// An empty keyword means the filter was cleared, so the highlight is removed from
			// every row.
			boolean isEmpty = TextUtils.isEmpty(keyword);
			try {
				if (isEmpty) {
					for (int i = 0; i < folderAdapter.getCount(); i++) {
						WebDavFile item = (WebDavFile)folderAdapter.getItem(i);
						item.highlighted = false;
					}
				}

				synchronized (this) {
					try {
						folderAdapter.notifyDataSetChanged();
						// Jumps to the first match in list order.
						if (matches.size() > 0) {
							selectedIndex = (Integer)matches.first();
							scrollToPosition(selectedIndex);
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
}
