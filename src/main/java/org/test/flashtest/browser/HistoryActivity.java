/*
 * Shows two switchable pages: a list of recently opened files read from the app's main database,
 * and a recent-file page that is inflated the first time its tab is picked. Loading is split
 * across threads. onResume calls loadRecentFiles when the static shouldReloadHistory flag is set,
 * and a task-queue job fills loadedItems from the database. Message 11 on the weak handler then
 * makes the UI thread copy those records into recentItems, which backs HistoryAdapter. Tapping a
 * row opens the file with a viewer chosen from its mediaType bits, and a long press opens a
 * context menu for details, jumping to the folder, deleting one record or clearing all. onCreate
 * builds the adapter and handler, and both must exist before onResume starts a load.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.custom.SearchTabSelectorLayout;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.history.MeidaRecentFileListPage;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import imageoptions.DisplayOptionsFactory;

import dialog.ResultCallback2;

import app.dialog.MenuItem2;
import app.dialog.DialogHelper2;

import prefs.AppPrefs;

import settings.AppSettings;
import model.FileItem;

/**
 * 최근 열었던 파일을 보여주는 화면
 */
public class HistoryActivity extends GalaxyMenuAppCompatActivity  implements View.OnClickListener {
	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
	 * activity reachable; messages that arrive after the activity is gone or finishing are
	 * dropped.
	 */
	static class WeakActivityHandler extends Handler {
		WeakReference activityRef;
		
		WeakActivityHandler(HistoryActivity activity) {
			activityRef = new WeakReference(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			HistoryActivity activity = (HistoryActivity)activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			
			try {
				// Message 11 is posted by the background job in loadRecentFiles and applies the
				// loaded records on the UI thread; exceptions are logged so a failed refresh does
				// not propagate out of the looper.
				switch (msg.what) {
				case 11:
					activity.applyLoadedFiles();
					break;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
	
	/**
	 * Preference key that records that the one-time explanation dialog for the recent-file page
	 * was acknowledged.
	 */
	private final String explainPrefKey = "see_recent_file_explain";
	
	private boolean isLightTheme = false;
	public HistoryAdapter historyAdapter;
	/**
	 * Copy of AppSettings.fileNameDisplayType, reread in every onResume; 0 selects the short row
	 * layout, and 1 enables name truncation in getView.
	 */
	private int fileNameMode;
	private Toolbar toolbar;
	private ViewStub recentListStub;
	private ViewGroup execHistoryButton;
	private ViewGroup recentFileListButton;
	private ViewSwitcher viewSwitcher;
	private MeidaRecentFileListPage recentFileListPage;
	
	private TextView execHistoryLabel;
	private TextView recentFileListLabel;
	private SearchTabSelectorLayout tabSelector;
	
	private ProgressDialog loadingDialog = null;
	public ListView listView;
	private ImageLoader thumbLoader = ImageLoader.getInstance();
	private DisplayOptions imageOptions;
	private DisplayOptions audioOptions;
	private DisplayOptions videoOptions;
	private View emptyView;
	/**
	 * Together with lastBackPressTime, this drives the press-back-twice-to-close behaviour in
	 * onBackPressed.
	 */
	private boolean backKeyPending;
	private long lastBackPressTime;
	private DetailFileTask detailTask;
	private EncodingCheckerTask encodingTask;
	private ContextMenuDialog contextMenu;
	private ResultCallback2 menuCallback;

	private FileThumbNail thumbNail;
	
	private WeakActivityHandler handler;
	
	/**
	 * recentItems is the list the adapter shows; loadedItems is a staging list filled off the UI
	 * thread and copied into recentItems in applyLoadedFiles, so the adapter's list is changed on
	 * the UI thread.
	 */
	private Vector recentItems = new Vector();
	private Vector loadedItems = new Vector();
	/**
	 * Static and shared by all instances: onResume reloads when it is true and then clears it, and
	 * onDestroy sets it again so the next instance reloads.
	 */
	public static boolean shouldReloadHistory = true;
	
	/**
	 * Dismisses any previous menu dialog and builds a new ContextMenuDialog on every call, reusing
	 * one callback. The callback reads the group from bits 0x00F0: 21 (0x15) and 27 (0x1B) mask to
	 * 0x10 (group 1), while 112 (0x70) and 113 (0x71) mask to 0x70 (group 7).
	 */
	private void initContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		if (menuCallback == null) {
			menuCallback = new ResultCallback2() {
				public void onMenuSelected(Integer value) {
					// A null result means no item was chosen, so the menu is only reset.
					if (value == null) {
						contextMenu.reset();
						return;
					}
					
					if ((value.intValue() & 0x00F0) == 0x0010) {// group 1
						FileItem fItem = (FileItem)contextMenu.getTag();
						File file = new File(fItem.path);
						if (21 == value) { //detail
							openDetail(fItem);
						} else if (27 == value) { // 폴더열기
							// The enclosing ScrollMain is switched to tab 10 first, and only then
							// is its current activity asked to open the parent folder with this
							// file focused; nothing opens if no ScrollMain is found or the current
							// activity is not a FileBrowserActivity.
							ScrollMain scrollMain = findScrollMain(); 
							if (scrollMain != null) {
								selectParentTab(10);
								Activity act = scrollMain.getLocalActivityManager().getCurrentActivity();
								if (act != null && act instanceof FileBrowserActivity) {
									((FileBrowserActivity)act).openFolderWithFocus(file.getParentFile(), file, false);
								}
							}
						}
					} else if ((value.intValue() & 0x00F0) == 0x0070) {// group 7
						if (112 == value) {// clear all
							showClearHistoryDialog();
						} else if (113 == value) {
							FileItem fItem = (FileItem)contextMenu.getTag();
							// The dialog's type holds the list position stored by showItemMenu.
							// The record is deleted from the database by id before it is removed
							// at that position, so a throwing delete leaves the list unchanged.
							// Items with a null id or a negative position are skipped.
							int pos = contextMenu.getType();
							if (fItem != null && pos >= 0 && StringUtils.isNotNull(fItem.id)) {
								try {
									ImageViewerApp.getMainDb().deleteById(fItem.id);
									recentItems.remove(pos);
									historyAdapter.notifyDataSetChanged();
									historyAdapter.updateEmptyView(true);
								} catch (Exception e) {
									LogUtil.e(e);
								}
							}
						}
					}
					// Runs after every non-null selection, including ids that match no branch.
					contextMenu.reset();
				}
				
				@Override
				public void run(Object result) {
					onMenuSelected((Integer)result);
				}
			};
		}

		contextMenu = new ContextMenuDialog(this, null, menuCallback);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Asks for confirmation, then wipes every record from the main database and empties the
	 * visible list; cancel only closes the dialog. The icon is alert icon 2 under a light theme
	 * and icon 0 otherwise.
	 */
	private void showClearHistoryDialog() {
		RoundCornerAlertBuilder alertDlg = new RoundCornerAlertBuilder(HistoryActivity.this);
		alertDlg.setTitle(getString(R.string.notice_caption)).setMessage(getString(R.string.msg_clear_history))
				.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						ImageViewerApp.getMainDb().clearAll();
						recentItems.clear();
						historyAdapter.notifyDataSetChanged();
						historyAdapter.updateEmptyView(true);
					}
				}).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		int dlgIcon = DialogHelper2.getAlertIcon(0);
		alertDlg.setIcon(ThemeUtil.isUsingLightTheme(HistoryActivity.this) ? DialogHelper2.getAlertIcon(2) : dlgIcon);
        alertDlg.show();
	}
	
	private void initImageOptions() {
		// All three option sets are assigned together, so checking only imageOptions is enough to
		// build them once.
		if (imageOptions == null) {
			imageOptions = new DisplayOptions.ImageOptionsBuilder().defaults().cacheInMemory(true).build();
			videoOptions = DisplayOptionsFactory.createVideoOptions();
			audioOptions = DisplayOptionsFactory.createAudioOptions();
		}
	}
	
	/**
	 * Walks up the chain of parent activities until it finds a ScrollMain, and returns null when
	 * this activity is not hosted inside one.
	 */
	private ScrollMain findScrollMain() {
		Activity parent = getParent();
		while (parent != null) {
			if (parent instanceof ScrollMain) {
				break;
			}
			parent = parent.getParent();
		}

		return (ScrollMain)parent;
	}
	
	/**
	 * 대화상자 제거
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	private void setupListView() {
		// The adapter wraps recentItems directly, so changing the Vector and calling
		// notifyDataSetChanged is how the list refreshes.
		historyAdapter = new HistoryAdapter(this, R.layout.history_list_row, recentItems);
		listView.setAdapter(historyAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					FileItem fItem = (FileItem) historyAdapter.getItem(position);
					if (fItem != null) {
						File tfile = new File(fItem.path);
						openFile(fItem, tfile);
					}
				}
			}
		});
		// A long press passes the row position to showItemMenu and consumes the event, except
		// while finishing, when it returns false.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					FileItem fItem = (FileItem)historyAdapter.getItem(position);
					if (fItem != null) {								
						if (isFinishing()) {
							return false;
						}
						
						showItemMenu(fItem, position);
					}
				}				
				return true;
			}
		});
	}
	
	/**
	 * The explanation dialog cannot be cancelled. The flag is written only when its callback runs
	 * while the activity is not finishing, so otherwise the dialog appears again next time.
	 */
	private void showExplainOnce() {
		boolean hasExplain = AppPrefs.getBooleanOr(HistoryActivity.this, explainPrefKey, false);
		if (!hasExplain) {
			ResultCallback2 callback = new ResultCallback2() {
				@Override
				public void run(Object result) {
					if (isFinishing()) {
						return;
					}
					
					AppPrefs.setBooleanPref(HistoryActivity.this, explainPrefKey, true);
				}
			};

			DialogHelper2.showNotCancelableDialog(HistoryActivity.this, getString(R.string.recently_added_list),
					getString(R.string.recently_file_list_explain), callback);
		}
	}
	
	/**
	 * Clears the thumbnail field of every record so its bitmap can be collected; thumbnailRef,
	 * which getView reads, is not touched.
	 */
	private void releaseItemBitmaps() {
		int len = recentItems.size();
		FileItem item;
		for (int i = 0; i < len; i++) {
			item = (FileItem)recentItems.get(i);
			if (item.thumbnail != null) {
				item.thumbnail = null;
			}
		}
	}

	/**
	 * The steps run in order: stop the thumbnail loader, empty the visible list and show the empty
	 * state, clear the staging list, then show managed dialog 10. The job then queries
	 * getLatest(0, 100) on the task queue. removeMessages(11) before sending means overlapping
	 * loads end with a single pending apply.
	 */
	private void loadRecentFiles() {
		thumbLoader.stop();

		releaseItemBitmaps();
		recentItems.clear();
		historyAdapter.notifyDataSetChanged();
		historyAdapter.updateEmptyView(true);
		loadedItems.clear();

		showDialog(10);

		ImageViewerApp.getTaskQueue().execute(new Runnable() {
			@Override
			public void run() {
				// If the activity is already finishing when the job runs, nothing is queried and
				// no message is sent.
				if (isFinishing()) {
					return;
				}

				Vector media = ImageViewerApp.getMainDb().getLatest(0, 100);
				loadedItems.addAll(media);

				// run in UI-Thread
				handler.removeMessages(11);
				Message msg2 = handler.obtainMessage(11);
				handler.sendMessage(msg2);
			}
		});
	}
	
	/**
	 * Reached only through message 11 on the UI thread. It removes loading dialog 10 and replaces
	 * the visible records with the staged ones. updateEmptyView(true) also makes the adapter
	 * notify once more on its next getCount.
	 */
	private void applyLoadedFiles() {
		removeDialog(10);
		recentItems.clear();
		recentItems.addAll(loadedItems);
		historyAdapter.notifyDataSetChanged();
		historyAdapter.updateEmptyView(true);
	}
	
	private void openDetail(FileItem fItem) {
		// Keeps one details task at a time by stopping the previous one before starting a new one.
		if (detailTask != null) {
			detailTask.stopTask();
		}
		
		detailTask = new DetailFileTask(HistoryActivity.this, fItem);
		detailTask.startTask((Void)null);
	}
	
	/**
	 * Stops and forgets the running encoding check, if there is one.
	 */
	private void stopEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stopTask();
			encodingTask = null;
		}
	}

	/**
	 * Resets both labels and buttons, then highlights the tab matching viewId: child 0 of the
	 * switcher is the history list and child 1 is the recent-file page. The page is inflated from
	 * the stub and bound only on its first selection. An unknown id leaves both tabs unselected.
	 */
	private void switchTab(int viewId) {
		execHistoryLabel.setTypeface(null, Typeface.NORMAL);
		recentFileListLabel.setTypeface(null, Typeface.NORMAL);
		execHistoryButton.setSelected(false);
		recentFileListButton.setSelected(false);
		switch (viewId) {
		case R.id.execHistorySelBtn:
			viewSwitcher.setDisplayedChild(0);
			execHistoryButton.setSelected(true);
			execHistoryLabel.setTypeface(null, Typeface.BOLD);
			break;
		case R.id.recentlyFileListSelBtn:
			viewSwitcher.setDisplayedChild(1);
			recentFileListButton.setSelected(true);
			if (recentFileListPage == null) {
				View stubChild = recentListStub.inflate();
				recentFileListPage = new MeidaRecentFileListPage();
				recentFileListPage.bind(HistoryActivity.this, stubChild);
			}
			showExplainOnce();
			recentFileListLabel.setTypeface(null, Typeface.BOLD);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views inflated afterwards use it;
		// values 2 and 3 both pick the white theme, and other values keep the default theme.
		int currentTheme = AppSettings.getInstance().appTheme;
		switch (currentTheme) {
		case 1: // dark
			setTheme(R.style.AppCompat_NoActionBar_Black900);
			break;
		case 2: // light
			setTheme(R.style.AppCompat_NoActionBar_White);
			break;
		case 3:
			setTheme(R.style.AppCompat_NoActionBar_White);
			break;
		}

		super.onCreate(savedInstanceState);
		// Read after the theme is applied, because it decides which of the two layouts is
		// inflated.
		isLightTheme = ThemeUtil.isUsingLightTheme(this);

		if (isLightTheme) {
			setContentView(R.layout.history_list_light);
		} else {
			setContentView(R.layout.history_list);
		}

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initActionBar();

		tabSelector = (SearchTabSelectorLayout)findViewById(R.id.tabSelector);
		execHistoryButton = (ViewGroup)findViewById(R.id.execHistorySelBtn);
		recentFileListButton = (ViewGroup)findViewById(R.id.recentlyFileListSelBtn);
		viewSwitcher = (ViewSwitcher)findViewById(R.id.viewswitcher);
		recentListStub = (ViewStub)findViewById(R.id.stub);
		execHistoryLabel = (TextView)findViewById(R.id.execHistorySelTv);
		recentFileListLabel = (TextView)findViewById(R.id.recentlyFileListSelTv);
		execHistoryButton.setOnClickListener(this);
		recentFileListButton.setOnClickListener(this);

		thumbNail = FileThumbNail.create(this);
		listView = (ListView)findViewById(R.id.list);
		emptyView = (View)findViewById(R.id.emptyView);

		recentFileListButton.setVisibility(View.VISIBLE);
		// Goes through onClick so the switcher, labels and tab selector all start on the history
		// tab.
		execHistoryButton.performClick();

		setupListView();
		
		initImageOptions();
		// Created last in onCreate, but before onResume, whose loadRecentFiles posts message 11 to
		// it.
		handler = new WeakActivityHandler(this);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
        case 10: {
        	ProgressDialog dialog = ProgressDialogX.createProgressDialog(this);
        	dialog.setMessage(getString(R.string.progressbar_loading));
        	dialog.setIndeterminate(true);
        	dialog.setCancelable(true);
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					HistoryActivity.this.removeDialog(10);
				}
			});

            return dialog;
        }
		default:
			break;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_browser, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Stops the details task, the thumbnail loader and the encoding check, unbinds the
		// recent-file page, and sets shouldReloadHistory so a later instance reloads from the
		// database.
		super.onDestroy();
		
		dismissLoadingDialog();
		
		if (detailTask != null) {
			detailTask.stopTask();
			detailTask = null;
		}

		thumbLoader.stop();
		
		if (recentFileListPage != null) {
			recentFileListPage.unbind();
			recentFileListPage = null;
		}

		shouldReloadHistory = true;
		if (thumbNail != null) {
			thumbNail.releaseAll();
		}

		stopEncodingCheck();

		releaseItemBitmaps();
	}

	// This method is called once the menu is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so the menu event is always consumed; close finishes this
		// activity and then calls CommonUtil.systemExit.
		switch (item.getItemId()) {
		case R.id.close:
			finish();
			CommonUtil.systemExit(HistoryActivity.this);
			break;
		case com.dalvero.myedit.R.id.info:
			Util.showAppInfoMessageBox(HistoryActivity.this);
			break;
		case R.id.update:
			Util.goMarketForThisApp(this);
			break;
		case R.id.deleteall:
			showClearHistoryDialog();
			break;
		default:
			break;
		}
		return true;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Delete-all is shown only on the history page (child 0); close is visible on both pages,
    	// and info and update are always hidden.
    	if (viewSwitcher.getDisplayedChild() == 0) { // 실행기록
        	MenuItem items = menu.findItem(R.id.deleteall);
        	items.setVisible(true);
        	
        	items = menu.findItem(R.id.close);
        	items.setVisible(true);
        	
        	items = menu.findItem(com.dalvero.myedit.R.id.info);
        	items.setVisible(false);
        	
        	items = menu.findItem(R.id.update);
        	items.setVisible(false);
    	} else {// 최근검색파일
        	MenuItem items = menu.findItem(R.id.deleteall);
        	items.setVisible(false);
        	
        	items = menu.findItem(R.id.close);
        	items.setVisible(true);
        	
        	items = menu.findItem(com.dalvero.myedit.R.id.info);
        	items.setVisible(false);
        	
        	items = menu.findItem(R.id.update);
        	items.setVisible(false);
    	}
    	
    	return true;
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// Rows inflated after this use the current name display type. A back press from before the
		// pause is forgotten, so the next press starts the two-press sequence again.
		fileNameMode = AppSettings.getInstance().fileNameDisplayType;
		backKeyPending = false;
		
		if (shouldReloadHistory) {		
			loadRecentFiles();		
			shouldReloadHistory = false;
		}
		
		// change language settings
		Util.changeLanguage(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// change language settings
		Util.changeLanguage(this);
	}
	
	/**
	 * Detail (21) and open-folder (27) are offered only when the file still exists on disk;
	 * delete-record (113) and clear-all (112) require position >= 0. The record goes into the tag
	 * and the position into the type, and the menu callback reads both.
	 */
	public void showItemMenu(FileItem fItem, int position) {
		initContextMenu();	   
	    
	    File file = new File(fItem.path);
		ArrayList items = new ArrayList();
		if (file.exists()) {
			items.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menitem_openfilepos), 27, null, null));
		}
		
		if (position >= 0) {
			items.add(new MenuItem2(getString(R.string.popup_menuitem_clear_item), 113, null, null));
			items.add(new MenuItem2(getString(R.string.popup_menuitem_clear_history), 112, null, null));
		}
		
		contextMenu.setTitleText(file.getName());
		contextMenu.setLogo(thumbNail.mDefaultFileDrawable);
		contextMenu.setFile(file);
	    if (!isFinishing()) {
	    	contextMenu.setTitleBarShown(true);
	    	contextMenu.setItems(items);
	    	contextMenu.setTag(fItem);
	    	contextMenu.setType(position);
	    	contextMenu.scrollToTop();
	    	
	    	try {
	    		contextMenu.show();
	    	} catch (Exception e) {
	    		LogUtil.e(e);
	    	}
	    }
	}
	
	@Override
	public void onBackPressed() {
		// First press arms the 2000 ms window and shows a toast. Example: presses at t=0 and
		// t=1500 close the screen, since 0+2000 > 1500. Presses at t=0 and t=2500 disarm, then
		// rearm with a new toast at 2500. If super.onBackPressed throws, finish() is called
		// instead.
		if (backKeyPending) {
			if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
				try {
					super.onBackPressed();
				} catch (Exception e) {
					LogUtil.e(e);
					finish();
				}
			} else {				
				backKeyPending = false;
			}
		}
		
		if (!backKeyPending) {			
			backKeyPending = true;
			ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			
			lastBackPressTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Releasing any key other than back cancels a pending first back press.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backKeyPending = false;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Asks yes/no. On yes it switches the enclosing ScrollMain to tab 10 and opens folderFile's
	 * parent with folderFile focused, the same steps as the context menu's open-folder item.
	 */
	public void openFolderConfirm(final File folderFile) {
		ResultCallback2 callback = new ResultCallback2() {
			public void onConfirm(Boolean result) {
				if (result) {
					ScrollMain scrollMain = findScrollMain();
					if (scrollMain != null) {
						selectParentTab(10);
						Activity act = scrollMain.getLocalActivityManager().getCurrentActivity();
						if (act != null && act instanceof FileBrowserActivity) {
							((FileBrowserActivity)act).openFolderWithFocus(folderFile.getParentFile(), folderFile, false);
						}
					}
				}
			}
			
			@Override
			public void run(Object result) {
				onConfirm((Boolean)result);
			}
		};
		
		DialogHelper2.showYesNoDialog(HistoryActivity.this, 
				getString(R.string.explorer_confirm_open_folder),
				getString(R.string.explorer_confirm_open_folder_msg), callback);
	}
	
	public void selectParentTab(int tabType)
	{
		// Does nothing when this activity is not nested inside a ScrollMain.
		ScrollableTabActivity rootTabActivity = findScrollMain();
		if (rootTabActivity != null)
			rootTabActivity.setToolbarTab(tabType);
	}
	
	public void openFile(FileItem fItem, final File file) {
		// Acts only on files that exist and are regular files. The exact value 0x20 is checked
		// first. Then the high nibble picks the viewer: 0x1_ image, 0x3_ audio, 0x4_ video, 0x5_
		// folder confirmation.
		if (file.exists() && file.isFile()) {
			if(fItem.mediaType == 0x20)
			{
				Util.startSwfViewer(this, file, false);	
				return;
			}
			else if ((fItem.mediaType & 0xf0) == 0x10) { // image
				Util.startImgViewer(this, file, false);
			} else if ((fItem.mediaType & 0xf0) == 0x30) { // audio								
				Util.startAudio(this, file, false);								
			} else if ((fItem.mediaType & 0xf0) == 0x40) { // video
				Util.startVideo(this, file, false);				
			} else if ((fItem.mediaType & 0xf0) == 0x50) {
				openFolderConfirm(file);
			} else if (fItem.mediaType == 0x60 || fItem.mediaType == 0x61) {				
				Util.startTxtViewer(this, file, false);				
			} else if ((fItem.mediaType & 0xf0) == 0x60) {				
				Util.startExternalTxtViewer(this, file, fItem.mediaType, false);				
			} else if (fItem.mediaType == 0x21) {				
				Util.startPdfViewer(this, file, false);				
			} else if (fItem.mediaType == 0x23) {				
				Util.startApk(this, file, false);				
			} else if (fItem.mediaType == 0x24) {				
				Util.startHtmlViewer(this, file, false);				
			} else {
				// Remaining types open in the code viewer, after an encoding check, only when it
				// is enabled and the extension is a supported code file; everything else goes to
				// the relative viewer.
				if (AppSettings.getInstance().useCodeViewer) {					
					String ext = FileUtil.getExtension(file);					
					if (StringUtils.isNotNull(ext) && Util.isSupportedCodeFile(ext.toString())) {
						checkEncodingAndView(file);
					} else {						
						Util.startRelativeViewer(this, file, false);					
					}
				} else {					
					Util.startRelativeViewer(this, file, false);				
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (execHistoryButton == v)
		{
			// Sets the displayed child here, then switchTab sets it again and updates the labels;
			// the tab selector index follows the tab.
			viewSwitcher.setDisplayedChild(0);
			switchTab(execHistoryButton.getId());
			tabSelector.setSelectedIndex(0);
		}
		else if (recentFileListButton == v)
		{			
			viewSwitcher.setDisplayedChild(1);
			switchTab(recentFileListButton.getId());
			tabSelector.setSelectedIndex(1);
		}
	}

	void checkEncodingAndView(final File file) {
		// Replaces any running check. The code viewer opens only if the check returns a non-null
		// encoding while the activity is not finishing.
		if (encodingTask != null) {
			encodingTask.stopTask();
		}

		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {
			public void onEncodingChecked(String result) {
				if (isFinishing()) {
					return;
				}

				if (StringUtils.isNotNull(result)) {
					Util.startCodeViewer(HistoryActivity.this, file, result, false);
				}
			}

			@Override
			public void run(Object result) {
				onEncodingChecked((String)result);
			}
		});
		encodingTask.startCheck();
	}
	
	/**
	 * ArrayAdapter over recentItems that picks the row layout by fileNameMode and fills each row's
	 * icon from its mediaType.
	 */
	private class HistoryAdapter extends ArrayAdapter {
		private LayoutInflater inflater;
	    protected AtomicBoolean pendingRefresh = new AtomicBoolean(false);
	    
	    public HistoryAdapter(Context context, int textViewResourceId, List objects) {
	    	super(context, textViewResourceId, objects);
	    	inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    /**
	     * Stores the refresh flag and shows the empty view based on super.getCount, which avoids
	     * this class's getCount and its extra notify.
	     */
	    public void updateEmptyView(boolean pendingRefresh) {
	    	this.pendingRefresh.set(pendingRefresh);
	    	if (super.getCount() > 0) {	    	
				emptyView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.VISIBLE);
			}
	    }
	    
	    @Override
	    public int getCount() {
	    	// The first getCount after updateEmptyView(true) triggers one more
	    	// notifyDataSetChanged; the flag is cleared before the notify, so the notify's own
	    	// getCount calls do not repeat it.
	    	if (pendingRefresh.get()) {
	    		pendingRefresh.set(false);
	    		notifyDataSetChanged();
	    	}
	    		    	
	    	return super.getCount();
	    }
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			RelativeLayout v;
			if (convertView == null) {
				// The layout is chosen only when a new row is inflated, so recycled rows keep the
				// layout they were created with after the mode changes.
				if (fileNameMode == 0) {
					v = (RelativeLayout)inflater.inflate(R.layout.history_list_row, parent, false);
				} else {
					v = (RelativeLayout)inflater.inflate(R.layout.history_list_row_fullname, parent, false);
				}
				holder = new ViewHolder();
				holder.iconView = (ImageView)v.findViewById(R.id.file_icon);
				holder.nameView = (TextView)v.findViewById(R.id.file_name);
				holder.pathView = (TextView)v.findViewById(R.id.file_path);
				holder.sizeView = (TextView)v.findViewById(R.id.file_size);
				v.setTag(holder);
			} else {
				v = (RelativeLayout)convertView;
				holder = (ViewHolder)v.getTag();
			}
			
			FileItem fItem = (FileItem)getItem(position);
			if (fItem != null) {	
				// The position is stored on the record and in both icon tags, including the
				// thumbImageUniversalLoader key, and is also passed to the loader calls.
				fItem.position = position;

				holder.iconView.setTag(Integer.valueOf(position));
				holder.iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
				if ((fItem.mediaType & 0xf0) == 0x10) { // images
					if (fItem.thumbnailRef != null && fItem.thumbnailRef.get() != null) {
						holder.iconView.setImageBitmap(fItem.thumbnailRef.get());
					} else {
						holder.iconView.setImageDrawable(thumbNail.mImgFileDrawable);
						// large files of type 0x10 get no thumbnail
						File tmpFile;
						// Other 0x1_ image types always request a thumbnail. Type 0x10 requests
						// one only if the path is not a regular file or is at most 1048576 bytes,
						// so a 2 MB file keeps the placeholder.
						if (fItem.mediaType != 0x10 || !(tmpFile = new File(fItem.path)).isFile()
								|| tmpFile.length() <= 1024 * 1024) {
							Uri imgUri = Uri.fromFile(new File(fItem.path));
							thumbLoader.displayImage(imgUri.toString(), holder.iconView, imageOptions, position, null);
						}
					}
				} else if ((fItem.mediaType & 0xf0) == 0x30) { // audios
					holder.iconView.setImageDrawable(thumbNail.mAudioFileDrawable);
					Uri uri = Uri.fromFile(new File(fItem.path));
					thumbLoader.displayAudio(uri.toString(), holder.iconView, audioOptions, position, null);
				} else if ((fItem.mediaType & 0xf0) == 0x40) { // videos
					holder.iconView.setImageDrawable(thumbNail.mVideoFileDrawable);
					// A video frame is requested only once videoOptions exists; otherwise the
					// placeholder drawable stays.
					if (videoOptions != null) {
						Uri uri = Uri.fromFile(new File(fItem.path));
						thumbLoader.displayVideoFrame(uri.toString(), holder.iconView, videoOptions, position, null);
					}
				} else if (fItem.mediaType == 0x23) { // apk
					holder.iconView.setImageDrawable(thumbNail.mApkFileDrawable);
					
					thumbLoader.displayApkIcon(null, getPackageManager(), fItem.path, holder.iconView, imageOptions, position, null);											
				} else{
					thumbNail.setImageDrawable(holder.iconView, fItem.mediaType);
				}
								
			    if (fileNameMode == 1) { // full path view mode
			    	String filename = fItem.name;
			    	
			    	// Truncation applies only when the maximum is above 0. Example: a maximum of
			    	// 10 turns "holiday_photo_2.jpg" (19 characters) into "holiday_ph...".
			    	if (AppSettings.getInstance().fileNameDisplayMaxLen > 0) {
				    	 int nInDeepLengthPathView = AppSettings.getInstance().fileNameDisplayMaxLen;
				    	 if (filename != null && filename.length() > nInDeepLengthPathView) {
				    		 String auxStr = "...";
				    		 filename = filename.substring(0, nInDeepLengthPathView) + auxStr;
				    	 }
			    	}
			    	
					holder.nameView.setText(filename);
			    } else {
			    	holder.nameView.setText(fItem.name);
			    }

			    holder.pathView.setText(fItem.path);
			    // Selecting the path view lets it scroll when its layout uses marquee ellipsizing,
			    // which only runs on selected TextViews.
			    holder.pathView.setSelected(true);
			    holder.sizeView.setText(fItem.sizeText);
			}
			
			return v;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
	}
}
