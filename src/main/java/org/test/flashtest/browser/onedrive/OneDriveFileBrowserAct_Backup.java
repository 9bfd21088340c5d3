/*
 * Shows a remote folder as a list or a grid of entries. The user can enter folders, with a stack
 * of scroll positions for going back, select entries, and copy, move, delete, rename, download and
 * open them. onCreate builds the views for the configured view mode, reads the sort preferences,
 * starts the client initialization and takes over any local paths waiting in the application's
 * shared clipboard. reloadPath is the one place that resets filter, selection and open-file state
 * and swaps in a fresh adapter for currentPath. Copy and move run in two phases: selectForTransfer
 * or the shared clipboard fills copyEntries or copyPaths and tags copyInfoBar, and the OK button
 * later sends them to copy, move or upload tasks aimed at currentPath. Remote work runs as tasks
 * on dropboxApi that report back through callback objects.
 */
package org.test.flashtest.browser.onedrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.GridLayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import app.browser.helpers.DropListener;
import model.FileItem;
import org.test.flashtest.browser.GridScrollHelper;
import org.test.flashtest.browser.callback.Callback;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.util.DialogUtil;
import org.test.flashtest.browser.dialog.MenuItemInfo;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dropbox.DropboxEntry;
import org.test.flashtest.browser.dropbox.dialog.FileDetailsDialog;
import org.test.flashtest.browser.dropbox.dialog.FolderInfoDialog;
import org.test.flashtest.browser.dropbox.helper.DropboxHelper;
import org.test.flashtest.browser.dropbox.sort.FileComparator;
import org.test.flashtest.browser.dropbox.task.CopyFileTask;
import org.test.flashtest.browser.dropbox.task.CreateShareLinkTask;
import org.test.flashtest.browser.dropbox.task.DeleteFileTask;
import org.test.flashtest.browser.dropbox.task.MoveFileTask;
import org.test.flashtest.browser.dropbox.task.OpenFileTask;
import org.test.flashtest.browser.dropbox.task.UploadFileTask2;
import org.test.flashtest.browser.onedrive.client.OneDriveClient;
import org.test.flashtest.browser.onedrive.client.UploadService;
import settings.AppSettings;
import org.test.flashtest.config.MemoryCache;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.PrefUtil;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.AnimationUtil;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.NetworkUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.viewer.comic.ComicViewerActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import org.test.flashtest.viewer.text.task.TaskOwner;

/**
 * Implements DropListener so the draggable list or grid can report drops, long presses and
 * draggability checks back here by adapter position.
 */
public class OneDriveFileBrowserAct_Backup extends Activity implements View.OnClickListener, DropListener
{
	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
	
	DraggableListView listView;
	private ViewGroup copyInfoBar, copyInfoLayout;
	private TextView headerText;
	private View pathInfoLayout;
	private ImageView filterIcon;
	private TextView copyInfoText;
	private ImageView copyMoreIcon;
	private Button copyOkButton, copyCancelButton;
	DraggableGridView gridView;
	FileListAdapter listAdapter;
	FileGridAdapter gridAdapter;
	LayoutInflater inflater;
	/**
	 * Fifty item rows inflated up front in onCreate; nameColors is taken from the first of them,
	 * and onDestroy tears every row down.
	 */
	RelativeLayout[] itemViews;
	ColorStateList nameColors;
	public DropboxAPI<AndroidAuthSession> dropboxApi;
	
	private View commandLayout;
	/**
	 * Set to 0 in onCreate; onClick opens the edit menu from the popup button only while it is
	 * still 0.
	 */
	private int commandState;
	private ImageButton popupMenuButton;
	
	private ImageView filterClearIcon;
	private View filterInputLayout;
	private FilterTextWatcher textWatcher;
	private EditText filterEditText;
	
	ContextMenuDialog cxmenu;
	private Callback<Integer> menuCallback;
	private ClipboardManager clipboard;
	/**
	 * One ScrollPosition is pushed each time a folder other than ".." is entered, and one is
	 * popped on back or "..", so the restored position belongs to the folder being returned to.
	 */
	private Stack<ScrollPosition> pathStack;
	/**
	 * Remote entries picked by selectForTransfer; copyPaths holds local file paths taken from the
	 * shared clipboard. Both are cleared after a paste or a cancel.
	 */
	private ArrayList<DropboxEntry> copyEntries;
	ArrayList<String> copyPaths;
	BitmapDrawable swfIcon;
	BitmapDrawable imageIcon;
	BitmapDrawable audioIcon;
	BitmapDrawable movieIcon;
	BitmapDrawable pdfIcon;
	BitmapDrawable apkIcon;
	private BitmapDrawable zipIcon;
	BitmapDrawable archiveIcon;
	BitmapDrawable htmlIcon;
	BitmapDrawable docIcon;
	BitmapDrawable defaultFileIcon;
	BitmapDrawable folderIcon;
	BitmapDrawable unknownIcon;
	private BitmapDrawable checkIcon, sortAscIcon, sortDescIcon;
	private BitmapDrawable popupMenuIcon, bookmarkIcon;
	private StorageReceiver receiver;
	/**
	 * Set by the first back press. Cleared by navigation, by item clicks and by any key-up other
	 * than back, so only two back presses in a row within 2000 ms close the screen.
	 */
	private boolean backPressArmed;
	private long backPressTime;
	/**
	 * 0 selects the list layout and listAdapter; any other value selects the grid. It is fixed for
	 * the life of the activity, and onResume finishes when the setting has changed.
	 */
	int viewMode;
	private boolean dragAndDrop;
	private boolean extraFlag;
	private FileBrowserHelper helper;
	
	// grouped: selection mode is on
	boolean grouped, allSelected;
	
	private final String downloadDirKey ="Dropbox_DownloadDir";
	private final String uploadDirKey ="Dropbox_UploadDir";
	
	/**
	 * Action code of the last opened download. onResume looks for 87 together with openedEntry and
	 * openedFileTime to notice edits made in the external editor.
	 */
	private int pendingOpenAction;
	DropboxEntry openedEntry;
	/**
	 * Last-modified time of the local file when it was opened. openStartedAt is the wall-clock
	 * time of the open, which onResume uses to wait 2000 ms before comparing.
	 */
	private long openedFileTime;
	private long openStartedAt;
	
	/**
	 * Passed to startActivityForResult when the external editor starts; onActivityResult only
	 * hands results on to the superclass.
	 */
	private final int requestCode=1;
	
	DropboxHelper dropboxHelper;
	EncodingCheckThread encodingThread;
	/**
	 * Set in onLoginComplete. Until it is true, reloadIfEmpty loads nothing and many remote
	 * actions return at once.
	 */
	boolean authorized;
	
	OneDriveClient oneDriveClient;
	UploadService uploadService;
	
	Drawable savedTitleBackground;
	
	/**
	 * Remote folder on screen; "/" is treated as the top, where back falls through to the
	 * double-press exit.
	 */
	public String currentPath="/";
	public String rootPath="me/skydrive";
	/**
	 * Path of the last load. When currentPath differs from it, reloadPath clears the memory cache
	 * and the helper's cache.
	 */
	private String loadedPath;
	private boolean sortFolderUp, sortNatural;
	private boolean sortSeparateFolders;
	private int sortType;
	private boolean sortAscending;
	FileComparator sorter;

	/**
	 * Time of the last file open, used to ignore file clicks that come less than 1000 ms apart.
	 */
	long lastItemClickTime=0;
	
	GridScrollHelper gridHelper=null;
	
	/**
	 * First visible position and pixel offset to restore; clearScrollPosition sets the position to
	 * -1 and the top to 0.
	 */
	int savedScrollPos=0, savedScrollTop=0;
	/**
	 * Reused for every hit-rect query so scrolling code does not allocate a Rect each time.
	 */
	private Rect hitRect = new Rect();
	private final int zeroValue = 0, oneValue = zeroValue +1;
	String filterText="";
	/**
	 * Text queued by setFilter for filterRunnable, which is posted 100 ms later.
	 */
	String pendingFilter="";
	/**
	 * True from setFilter until stopFilter; reloadPath and onPause stop a filter still pending.
	 */
	private AtomicBoolean filterPending=new AtomicBoolean(false);
	FilterTask searchTask;
	ProgressDialog progressDialog = null;
	
	/**
	 * The last select-by-condition choices, passed back into DetailedSelectDialog so it opens with
	 * them filled in.
	 */
	String selectType="all";
	String selectRecursive="false";
	String selectName="";
	String selectExt="";
	String selectSize="";
	
	private final int maxListItems=300;
	/**
	 * 20 dp in pixels, set in onCreate. It is subtracted from a grid row's top when a position is
	 * saved and halved in backScrollGridAfterGroup.
	 */
	int scrollMargin=0;
	private Runnable backScrollRunnable = new BackScrollRunnable(this);
	private Runnable filterRunnable = new FilterRunnable(this);
	String selectedPath=null;
	String[] encodings=null;
	Handler handler = new Handler();
	ProgressDialog encodingDialog = null;
	/**
	 * Owner handed to EncodingCheckThread.stopChecking when releaseDialogs stops an encoding
	 * check.
	 */
	final TaskOwner textViewer = new TaskOwner("TextViewer");
	
	/**
	 * Called before moving to another folder so that a position saved for the old folder is not
	 * applied to the new one.
	 */
	private void clearScrollPosition()
	{
		savedScrollPos=-1;
		savedScrollTop=0;
	}

	/**
	 * In list mode, saves the first visible index and the top pixel offset of the first child. In
	 * grid mode, it first stops gridHelper, then stores the first child's hit-rect top minus
	 * scrollMargin.
	 */
	final void saveScrollPosition()
	{
		if (viewMode ==0){
			savedScrollPos=listView.getFirstVisiblePosition();
			View v=listView.getChildAt(0);
			savedScrollTop=(v==null)?0:(v.getTop());						
		}
		else{
			gridHelper.stop();
			
			savedScrollPos=gridView.getFirstVisiblePosition();
			
			View v=gridView.getChildAt(0);
			
			int newScrollpos;
			if (v !=null)
			{							
				v.getHitRect(hitRect);
				
				newScrollpos=hitRect.top -scrollMargin;
			}else{
				newScrollpos=0;
			}
	
			savedScrollTop=newScrollpos;

			// the first row is partly hidden - move the position one row on
			if (hitRect.top <0){				
				// -1 means the column count is not known yet. It is read by having the grid fill
				// throwaway LayoutParams with GridLayoutAnimationController.AnimationParameters,
				// whose columnsCount is the grid's column count. If that throws, the count stays
				// -1 and no adjustment is made.
				if(gridView.columnCount==-1){
					try{
						ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(320, 480);
						gridView.attachLayoutAnimationParameters(null, lp, 0, 0);
						GridLayoutAnimationController.AnimationParameters param= (GridLayoutAnimationController.AnimationParameters)lp.layoutAnimationParameters;
						gridView.columnCount=param.columnsCount;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if(gridView.columnCount>0){
					if (savedScrollPos >=gridView.columnCount){
						savedScrollPos+=gridView.columnCount;
					}
				}
			}
			
			// Logs the top as a negated value.
			Log.d("ScrollTrace", "[save] mOldScrollPos="+savedScrollPos+",mOldListTop="+(-savedScrollTop));
		}	
	}
	
	/**
	 * Notifies only the adapter of the current view mode; the other one is never created.
	 */
	final void notifyAdapters()
	{
		if (viewMode ==0){
			if(listAdapter!=null){
				listAdapter.notifyDataSetChanged();
			}
		}else{
			if(gridAdapter!=null){
				gridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * onCreate Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, so this runs ahead of
		// everything else.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		// Finishes before any view or receiver is set up. onDestroy therefore has to tolerate a
		// null receiver and dropboxHelper.
		if (!Environment.getExternalStorageDirectory().canWrite()){
			Toast.makeText(this,  getString(R.string.msg_cannot_read_sdcard), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		NetworkUtil.getInstance();
		// A connection type of 0 or -1 counts as offline, and the screen closes with a message.
		int conntype=NetworkUtil.getConnectionType(this);

		if(conntype==0||conntype==-1){
			Toast.makeText(this,  getString(R.string.msg_dont_connect_internet), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Snapshot of the settings; onResume compares against it to spot changes made in
		// preferences.
		viewMode = AppSettings.getInstance().viewMode;
		dragAndDrop = AppSettings.getInstance().enableDragAndDrop;
		extraFlag = AppSettings.getInstance().extraOption;		
		
		// The two layouts use different ids for the item view (list versus grid_list), so every
		// later lookup must match viewMode.
		if (viewMode == 0){
			setContentView(R.layout.file_browser_list);
		}else{
			setContentView(R.layout.file_browser_grid);
		}
		
		headerText = (TextView)findViewById(R.id.headerText);
		filterIcon= (ImageView) findViewById(R.id.filterIconIv);
		pathInfoLayout = findViewById(R.id.pathInfoLayout);
		pathInfoLayout.setOnClickListener(this);
		copyInfoBar = (ViewGroup)findViewById(R.id.copyInfoBar);
		copyInfoLayout = (ViewGroup)findViewById(R.id.copyInfoLayout);
		copyInfoText = (TextView)findViewById(R.id.copyInfoTv);
		copyMoreIcon = (ImageView)findViewById(R.id.copyMoreIv);
		copyOkButton = (Button)findViewById(R.id.copyOkBtn);
		copyCancelButton = (Button)findViewById(R.id.copyCancelBtn);
		copyOkButton.setOnClickListener(this);
		copyCancelButton.setOnClickListener(this);
		copyInfoLayout.setOnClickListener(this);
		copyInfoBar.setVisibility(View.GONE);
		
		receiver = new StorageReceiver(this);
		registerReceiver(receiver, StorageReceiver.getIntentFilter());
						
		if (viewMode == 0){
			listView = (DraggableListView)findViewById(R.id.list);
			listView.setDropListener(this);
			listView.setEnableDragAndDrop(dragAndDrop);
			// Only the list is registered for the platform context menu; in both modes the item
			// menu comes from onLongPress.
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new ListItemClickListener(this));
		
		}else{
			gridView = (DraggableGridView)findViewById(R.id.grid_list);
			gridView.setDropListener(this);
			gridView.setEnableDragAndDrop(dragAndDrop);
			gridHelper=new GridScrollHelper(gridView);
			gridView.setOnItemClickListener(new GridItemClickListener(this));
		}

		
		// Each resource is cast to BitmapDrawable, so these drawables must be bitmaps or onCreate
		// throws ClassCastException.
		swfIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_swf_icon);
		imageIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_img_icon);
		audioIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_audio_icon);
		movieIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_movie_icon);
		pdfIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_pdf_icon);
		apkIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_apk_icon);
		zipIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_zip_icon);
		archiveIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_archive_icon);
		htmlIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_html_icon);
		docIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_doc_icon);
		// The folder, default and unknown icons come in list-sized and 48-sized variants, chosen
		// by view mode.
		if (viewMode == 0){
			folderIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.folder_basic);
			defaultFileIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_default_icon);
			unknownIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_unknow_icon);
		}else{
			folderIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.folder_48);
			defaultFileIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_48);
			unknownIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.file_unknow_icon_48);
		}
		checkIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.tab_check2_icon);
		sortAscIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.sort_asc);
		sortDescIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.sort_desc);
		popupMenuIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.explorer_popupmenu);
		bookmarkIcon = (BitmapDrawable)getResources().getDrawable(R.drawable.explorer_bookmark);
					
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//let's keep some reusable views ready
		itemViews=new RelativeLayout[50];
		// Each row is inflated without a parent; the name text colors are read once, from the
		// first row.
		for(int i=0;i<itemViews.length;i++){
			itemViews[i] = (RelativeLayout) inflater.inflate(R.layout.file_browser_item, null, false);
			if (this.nameColors == null)  {
				   this.nameColors = ((TextView)itemViews[i].findViewById(R.id.file_name)).getTextColors();
			}		
		}
		
		PrefUtil.getInstance();
		// 36 is the default sort type when nothing is stored.
		sortType = PrefUtil.getSortType(this, 36);
		PrefUtil.getInstance();
		sortAscending = PrefUtil.getSortAscending(this, true);
		
		sortSeparateFolders = PrefUtil.getBoolean(this, "SORT_BASE_SEPARATE_KEY", true);
		sortFolderUp =PrefUtil.getBoolean(this, "SORT_BASE_FOLDERUP_KEY", true);
		sortNatural = PrefUtil.getBoolean(this, "SORT_NATURAL_SORT_KEY", false);
		
		// Picks the FileComparator.create overload by sort type. Only 32 passes the natural-sort
		// flag, 35 always separates folders, and 36 ignores the stored flags and builds a type-32
		// comparator with all flags true. Any other value leaves sorter null.
		switch(sortType){
			case 32:{  
				sorter =FileComparator.create(sortType,
						sortSeparateFolders, sortFolderUp, sortAscending, sortNatural);
				break;
			}
			
			case 33:{  
				sorter =FileComparator.create(sortType,
						sortSeparateFolders,sortFolderUp,sortAscending);
				break;
			}
			case 34:{ 
				sorter = FileComparator.create(sortType, 
						sortSeparateFolders,sortFolderUp, sortAscending);
				break;
			}
			case 35:{ 
				sorter = FileComparator.create(sortType, 
						true,sortFolderUp, sortAscending);
				break;
			}
			
			case 36:{ 
				sorter =FileComparator.create(32, 
						true, true,  true);
				break;
			}
		}
		
		grouped=false;
		allSelected=false;
		
		clipboard = ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE));
		pathStack = new Stack<ScrollPosition>();
		
		//command line layout
		commandState=0;
		commandLayout= findViewById(R.id.commandLayout);
		commandLayout.setVisibility(View.GONE);
		
		popupMenuButton = (ImageButton)findViewById(R.id.popupMenuBtn);
		popupMenuButton.setOnClickListener(this);
		
		filterInputLayout = findViewById(R.id.filterInputLayout);
		filterInputLayout.setVisibility(View.GONE);
		
		// The watcher is attached here and again each time onClick opens the filter input.
		textWatcher =new FilterTextWatcher(this);
        
		filterEditText = (EditText)findViewById(R.id.filterEd);
		filterEditText.addTextChangedListener(textWatcher);
		
		filterClearIcon = (ImageView)findViewById(R.id.filterDelIv);
		filterClearIcon.setClickable(true);
		filterClearIcon.setOnClickListener(this);

		//initialize the scroll offset
		scrollMargin=(int)CommonUtil.dipToPixel(this, 20.0F);
		
		this.helper  = new FileBrowserHelper(this);
		this.dropboxHelper = new DropboxHelper(this);
		this.oneDriveClient =new OneDriveClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
		
		// Recolors the parent of the enclosing group's window title to opaque blue (ARGB
		// 0xFF0000FF) and keeps the old background in savedTitleBackground. Any failure, including
		// a null group, is caught and only logged.
		try
		{
			View title = getGroup().getWindow().findViewById(android.R.id.title);
	        if (title != null) {
	        	View parent = (View) title.getParent();
	        	if (parent != null )
	        	{
	        		this.savedTitleBackground = parent.getBackground(); 
	        		parent.setBackgroundColor(0xFF0000FF);//Adjust title bar
	        	}
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Starts client initialization with the fixed scopes; the result arrives later through
		// AuthInitListener.
		oneDriveClient.initialize(Arrays.asList(OneDriveScopes.SCOPES), new AuthInitListener(this));
		
		File workingDir=new File(StoragePaths.WORK_DIR);
		if(!workingDir.exists()){
			workingDir.mkdirs();
		}

		// Takes over paths left in the shared clipboard. Mode 85 shows the copy label, and any
		// other mode shows move. Both the plain tag and the keyed tag get the same value, so OK
		// later reads pathTarget 85 with fileTarget 85, which goes to upload; 86 with 86 goes to
		// moveOrUpload's local branch.
		if(ImageViewerApp.sharedClipboard.paths != null && ImageViewerApp.sharedClipboard.paths.size() >0)
		{
			copyPaths = new ArrayList<String>();
			copyPaths.addAll(ImageViewerApp.sharedClipboard.paths);
			
			if(copyPaths!=null && copyPaths.size() >0){
				if(ImageViewerApp.sharedClipboard.mode == 85){
					copyInfoText.setText(getString(R.string.popup_menitem_copy)+" "+getString(R.string.total_cnt)+":"+copyPaths.size());
					copyInfoBar.setTag(85);
					copyInfoBar.setTag(R.id.copyInfoBar, 85);
				}else{
					copyInfoText.setText(getString(R.string.popup_menitem_move)+" "+getString(R.string.total_cnt)+":"+copyPaths.size());
					copyInfoBar.setTag(86);
					copyInfoBar.setTag(R.id.copyInfoBar, 86);
				}
				copyInfoBar.setVisibility(View.VISIBLE);
			}
			// Cleared and nulled so the same paths are taken over only once, by the first browser
			// created afterward.
			ImageViewerApp.sharedClipboard.paths.clear();
			ImageViewerApp.sharedClipboard.paths = null;
		}
	}

	@Override
	protected void onResume()
	{
		// super.onResume must still run on this path, or the framework throws. Finishing lets the
		// next launch rebuild with the other layout.
		if(viewMode!=AppSettings.getInstance().viewMode){ //view mode has changed, need to recreate
			super.onResume();
			finish();
			return;
		}

 		CommonUtil.applyScreenSettings(this);
 		
 		// Drag-and-drop changes are applied to the live view without recreating it.
 		boolean drdChg=(dragAndDrop!=AppSettings.getInstance().enableDragAndDrop);
		if(drdChg){ 
			dragAndDrop=AppSettings.getInstance().enableDragAndDrop;
 	 		if (viewMode ==0){
 				listView.setEnableDragAndDrop(dragAndDrop);	
 	 		}else{
 	 			gridView.setEnableDragAndDrop(dragAndDrop); 
 	 		}
		}

 		boolean extraChg=(extraFlag !=AppSettings.getInstance().extraOption);
		if(extraChg){ 
			extraFlag=AppSettings.getInstance().extraOption;
 		}

 		// Loads the folder only once authorized and the adapter is empty, so returning from other
 		// screens keeps the loaded list.
 		reloadIfEmpty();
		
		// the file opened in the editor was changed - offer to upload it
		if (pendingOpenAction == 87 && openedEntry != null && openedFileTime > 0)
		{
			// Waits 2000 ms after the open. A resume 1500 ms after opening does nothing and keeps
			// the state for a later resume. A resume a minute later, with a newer file time, shows
			// the upload confirmation.
			long d = System.currentTimeMillis() - openStartedAt;
			if(d > 2000){
				try
				{
					File lf = new File(openedEntry.localPath);
					// Offers the upload only when the local copy's last-modified time is later
					// than the time recorded by openDownloadedFile.
					if (lf.exists() && lf.lastModified() > openedFileTime)
					{
						DialogUtil.showConfirm(this, 
								getString(R.string.ftp_upload_confirm), 
								String.format(getString(R.string.msg_do_you_upload_file), this.openedEntry.path), 
								new UploadConfirmListener(this, lf));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Resets the open state once the check has run, whether or not the dialog
				// appeared, so each edit is offered only once.
				pendingOpenAction = 0;
				openedFileTime = 0;
				openStartedAt = 0;
			}
		}
				
		// super.onResume runs last on this path, after the reload and the edit check.
		super.onResume();
	}
	
	/**
	 * Central navigation step. It resets the back-press, open-file and filter state, leaves
	 * selection mode or tells the group the new path, clears caches when the path changed, and
	 * installs a new adapter.
	 */
	final void reloadPath()
	{
		this.backPressArmed = false;
		String path = this.currentPath;
		
		// An empty or null path becomes "/", so the parent of "/A" (an empty string) loads the top
		// folder.
		if(TextUtils.isEmpty(path)) {
			path = "/";
		}
		
		String root =  this.rootPath;

        if(path==null){
        	Toast.makeText(this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        
		// Navigating away discards any pending editor-upload check for the previously opened file.
		this.backPressArmed = false;
		this.pendingOpenAction = 0;
		this.openedEntry = null;
		this.openedFileTime = 0;
		this.openStartedAt = 0;
		
		if (this.filterPending.get())
		{
			this.stopFilter(true);
		}
		
		// The edit box is cleared only while it is visible, but filterText is always reset.
		if (filterText.length() >0){
			filterText = "";
			if (filterInputLayout.getVisibility()==View.VISIBLE){
				filterEditText.setText("");
				hideKeyboard(filterEditText);
			}
		}

		// In selection mode, clicks toolbar child 2 (the same button the multisel menu item uses)
		// to leave it. Outside selection mode, the group's path display is updated instead.
		if(grouped){
			OneDriveFileActGroup parentGrp=getGroup();
			if (parentGrp != null){
				View selBtn=parentGrp.getToolbar().getChildAt(2);
				if(selBtn!=null) selBtn.performClick();
			}
		}else{
			OneDriveFileActGroup parentGrp=getGroup();
			if(parentGrp != null){
				parentGrp.setPath(path,false);
			}
		}
		allSelected=false;

		// Reloading the same path keeps the memory and helper caches; only a new path clears them.
		if(!path.equals(this.loadedPath)){
			//new path, need to update files in memory 
			MemoryCache.getInstance().clear();
			dropboxHelper.clear();
		}
		currentPath=path;
		loadedPath=path;

		// Cancels the old adapter's loading before replacing it, so a slow earlier load does not
		// keep running for a folder no longer shown.
		if(viewMode ==0){
			if(listAdapter!= null){
				listAdapter.cancelLoading(true);
			}
			listAdapter=new FileListAdapter(this,path,null);
			listView.setAdapter(listAdapter);
		}else{
			if(gridAdapter!= null){
				gridAdapter.cancelLoading(true);
			}
			gridAdapter=new FileGridAdapter(this,path,null);
			gridView.setAdapter(gridAdapter);
		}
		
		// The header shows the path with a trailing separator, for example "/Photos" as
		// "/Photos/".
		final String cpath = new StringBuilder(String.valueOf(currentPath)).append(File.separator).toString();
		headerText.setText(cpath);
	}
	
	/**
	 * Synchronized so concurrent callers cannot both see an empty adapter and reload twice. A null
	 * adapter counts as zero items.
	 */
	final synchronized void reloadIfEmpty()
	{
 		if (this.authorized)
		{
 			boolean reloadNeeded = false;
 			
 			if(!reloadNeeded){
 	 			int listHasItems=0;
 	 			if (viewMode ==0){
 	 				if(listAdapter!= null){
 	 					listHasItems=listAdapter.getCount();
 	 				}
 	 			}else{
 	 				if(gridAdapter!= null){
 	 					listHasItems=gridAdapter.getCount();
 	 				}
 	 			}

 	 			reloadNeeded = (listHasItems ==0);
 			}

			if(reloadNeeded){
				reloadPath();
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Saves the scroll position on every pause; the filter task is stopped only when the
		// activity is finishing.
		this.saveScrollPosition();
		
		if (this.isFinishing())
		{
			this.stopFilter(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The receiver and helper are null when onCreate finished early, so each release is
		// guarded.
		if (this.receiver != null)
		{
			unregisterReceiver(receiver);
		}
		
		if(this.dropboxHelper != null)
		{
			this.dropboxHelper.release(false);
		}
		
		if(this.copyEntries != null)
		{
			this.copyEntries.clear();
		}
		if(this.copyPaths != null)
		{
			this.copyPaths.clear();
		}
		
		dismissProgress();
		
		// Drops the icon references so they are not kept alive after destruction.
		swfIcon = null;
		imageIcon = null;
		 audioIcon = null;
		 movieIcon =null;
		 pdfIcon = null;
		 apkIcon = null;
		 zipIcon=null;
		 archiveIcon = null;
		 htmlIcon = null;
		 docIcon = null;
		 defaultFileIcon = null;
		
		releaseDialogs();
		
		if (this.pathStack!= null) pathStack.clear();

		// Walks each cached row three levels deep, releasing the innermost views before their
		// parents and then emptying the row. Any exception ends the walk and is only logged.
		try
		{
			if (itemViews != null)
			{
				for (int i=0;i<itemViews.length;i++)
				{
					ViewGroup view = itemViews[i];
					int count = view.getChildCount();
					if (view !=null)
					{
						for (int j = 0; j < count; j++)
						{
							View v = view.getChildAt(j);
							if (v !=null)
							{
								if (v instanceof ViewGroup)
								{
									int gcount = ((ViewGroup) v).getChildCount();
									for (int k = 0; k < gcount; k++)
									{
										View v2 = ((ViewGroup) v).getChildAt(k);
										if (v2 !=null)
										{
											if (v2 instanceof ViewGroup)
											{
												int ggcount = ((ViewGroup) v2).getChildCount();
												for (int l = 0; l < ggcount; l++)
												{
													View v3 = ((ViewGroup) v2).getChildAt(l);
													if (v3 !=null)
													{
														CommonUtil.releaseView(v3, true);
													}
												}
											}
											
											CommonUtil.releaseView(v2, true);
										}
									}
								}
								
								CommonUtil.releaseView(v, true);
							}
						}
						view.removeAllViews();
					}
					itemViews[i] = null;
				}
			}
			itemViews =null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		 // Any key other than back disarms the double-press exit.
		 if (keyCode!= KeyEvent.KEYCODE_BACK)
		 {
			this.backPressArmed = false;
		 }
		 return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.v("DropboxFileBrowserAct", "onKeyDown: "+keyCode+"/"+event+" | "+this.currentPath);
		// Away from the top, back goes to the parent folder by cutting at the last '/', for
		// example "/A/B" to "/A". The position popped from pathStack restores that folder's
		// scroll.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				if (!TextUtils.isEmpty(this.currentPath) && !this.currentPath.equals("/"))
				{
					this.clearScrollPosition();
					
					if (!this.pathStack.isEmpty())
					{
						ScrollPosition cursor =pathStack.pop();
						
						savedScrollPos=cursor.position;
						savedScrollTop=cursor.top;
					}

					// throws for a path without a separator, which falls back to the default handling
					int lastind=this.currentPath.lastIndexOf('/');
					String parentPath = this.currentPath.substring(0,lastind);
					final String oldChildPath = this.currentPath;
					this.currentPath = parentPath;
					this.reloadPath();
					return true;
				}
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
		// At "/" or an empty path, the key goes to the framework, which leads to onBackPressed and
		// the double-press exit.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed()
	{
		// The first press arms the exit and shows a toast. A second press within 2000 ms returns
		// RESULT_OK and closes. For example, presses at 0 ms and 1500 ms exit, but a second press
		// at 2500 ms just re-arms.
		if (this.backPressArmed && backPressTime + 2000 >System.currentTimeMillis())
		{				
			//allow to exit
			try
			{
				setResult(RESULT_OK);
				super.onBackPressed();
				return;
			}
			catch (Exception e1)
			{
				if (AppSettings.getInstance().debugMode) e1.printStackTrace();
				finish();
			}
		}
		else
		{
			this.backPressArmed = false;
		}
		
		if (!backPressArmed){
			backPressArmed =true;
			Toast.makeText(this,  R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT).show();
			backPressTime = System.currentTimeMillis();
		}
		else
		{
			//allow to exit
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if (viewMode == 0)
		{
			// Reads the current position and reapplies it after the configuration change, so the
			// list keeps its place.
			this.savedScrollPos =this.listView.getFirstVisiblePosition();
			View v = this.listView.getChildAt(0);
			this.savedScrollTop = (v == null) ? 0 : v.getTop();
			//to keep the list in sync with its adapter
			this.listView.setSelectionFromTop(this.savedScrollPos, this.savedScrollTop);
		}
		else
		{
			// The grid is restored by position only; the saved top offset is not applied.
			this.savedScrollPos =this.gridView.getFirstVisiblePosition();
			View v = this.gridView.getChildAt(0);
			this.savedScrollTop = (v == null) ? 0 : v.getTop();
			//to keep the list in sync with its adapter
			this.gridView.setSelection(this.savedScrollPos);
		}
		CommonUtil.applyScreenSettings(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_browser_menu, menu);
		// Save and new folder are hidden and disabled in this browser.
		MenuItem tmp =menu.findItem(R.id.save);//option menu에서 삭제함
		if (tmp != null)
		{
			tmp.setEnabled(false); 
			tmp.setVisible(false);
		}
		tmp =menu.findItem(R.id.new_folder);
		if (tmp != null)
		{
			tmp.setEnabled(false); 
			tmp.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The select-all title follows allSelected, which selectAll flips.
		MenuItem selMode=menu.findItem(R.id.selectall);
		if(selMode!=null){
			if(!allSelected){
				selMode.setTitle(getString(R.string.menu_item_selectall)); 
			}else{
				selMode.setTitle(getString(R.string.menu_item_deselectall));
			}
		}		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		View tmp=null;
		// Every item returns true, including unknown ones.
		switch (item.getItemId()){
		case R.id.info:{
  			CommonUtil.showAppInfo(this);
			break;
		}
		case R.id.close:
  		{
      		   // Close the browser and return the result back to caller
      		   Intent i = getIntent();
      		   
      		   // Returns RESULT_CANCELED with the intent data cleared, then plays the exit
      		   // animation after finish.
      		   i.setData(null);
      		   setResult(RESULT_CANCELED, i);

      		   Log.d("DropboxFileBrowserAct", "FileBrowser finishing with result "+RESULT_CANCELED+"/"+null);

      		   this.finish();
      		   AnimationUtil.applyExitAnimation(this);
      		   break;
  		}
		case R.id.update:{
			CommonUtil.checkUpdate(this);
			break;
		}
		case R.id.multisel:
		case R.id.filesort:
		case R.id.createfolder:
		case R.id.refresh:{
			// Forwards to the group's toolbar by child index: 2 for multisel, 4 for sort, 6 for
			// create folder, 3 for refresh. The toolbar's child order must stay in step with these
			// indexes.
			final OneDriveFileActGroup grp=getGroup();
			if (grp!=null){
				if (item.getItemId()==R.id.multisel)
					tmp=grp.getToolbar().getChildAt(2);
				else if(item.getItemId()==R.id.filesort)
					tmp=grp.getToolbar().getChildAt(4);
				else if(item.getItemId()==R.id.createfolder)
					tmp=grp.getToolbar().getChildAt(6);
				else if(item.getItemId()==R.id.refresh)
					tmp=grp.getToolbar().getChildAt(3);
				
				if(tmp!=null)
					tmp.performClick();
			}
			break;
		}
		case R.id.edit:{
			showEditMenu();
			break;
		}
		case R.id.preference:{
			Intent i = new Intent(this, AllPreferences.class);
			startActivity(i);
			break;
		}
		case R.id.selectall:{
			selectAll();
			break;
		}
		default:
			break;
  		}
		
		return true;
	}

	@Override
	public void onClick(View v)
	{
		// The path bar toggles the filter box. Closing it clears the text, resets the filter to ""
		// and restores the plain search icon; opening it focuses the box and shows the keyboard.
		if (v ==pathInfoLayout)
		{
			if (filterInputLayout .getVisibility() ==View.VISIBLE)
			{
				filterInputLayout.setVisibility(View.GONE);
				hideKeyboard(this.filterEditText);
				
				filterText="";
				this.filterEditText.setText("");
				this.setFilter("");
				this.filterIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.search_28));
			}
			else
			{
				this.filterEditText.addTextChangedListener(this.textWatcher);
				
				filterInputLayout.setVisibility(View.VISIBLE);
				this.filterEditText.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(this.filterEditText, InputMethodManager.SHOW_IMPLICIT);
		        
				this.filterIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.search_28_2));
			}
		}
		else  if (v ==filterClearIcon)
		{
			this.filterEditText.setText("");
		}
		else if(v == copyOkButton)
		{
			// The plain tag holds the operation (85 copy, 86 move, as set by selectForTransfer or
			// onCreate). The keyed tag holds the source (96 or 97 for remote entries, other values
			// for local paths).
			Object copyTarget = copyInfoBar.getTag();
			Object copyfileTarget = copyInfoBar.getTag(R.id.copyInfoBar);
			if(copyTarget == null || !(copyTarget instanceof Integer))
			{
				return;
			}
			
			int pathTarget = (Integer)copyTarget;
			int fileTarget = (Integer)copyfileTarget;
			
			if(pathTarget == 85)
			{
				try
				{
					if(fileTarget == 96)//online to online
					{
						if(copyEntries == null || copyEntries.size() ==0)
						{
							Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
							copyInfoBar.setVisibility(View.GONE);
							return;
						}
						//check that we are not pasting to source again
						
						boolean toSrc=false;
						// Rejects the paste when currentPath is an entry's own parent, or, for a
						// folder, when currentPath contains its path. For example, copying "/A"
						// while viewing "/A/B" is refused.
						for (int i=0;i<copyEntries.size();i++){
							DropboxEntry entry=copyEntries.get(i);
							if(entry.parentPath!=null && entry.parentPath.length() >0 && currentPath.equals(entry.parentPath)){
								toSrc=true;
								break;
							}
							if(entry.isDir){
								if(currentPath.contains(entry.path)){
									toSrc=true;
									break;
								}
							}
						}
						if(toSrc){
							Toast.makeText(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT).show();
							return;
						}
						
						ArrayList<String> allPaths = new ArrayList<String>();
						for (DropboxEntry entry : copyEntries)
						{
							allPaths.add(entry.path);
						}
						// copyFiles gets its own list of paths, so clearing copyEntries right
						// after does not affect the task.
						this.copyFiles(this.currentPath, allPaths);
						this.copyEntries.clear();
					}
					else//local to online
					{
						if(copyPaths == null || copyPaths.size()==0){
							Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
							copyInfoBar.setVisibility(View.GONE);
							return;
						}
						
						// uploadFiles copies the existing files into its own list and clears
						// copyPaths itself before starting the task.
						this.uploadFiles(this.currentPath, copyPaths, true);
						this.copyPaths.clear();
					}
					// The bar is hidden only on success; if an exception is thrown it stays
					// visible so the paste can be retried.
					copyInfoBar.setVisibility(View.GONE);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					if (ex.getMessage() != null)
					{
						Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				
			}
			else if(pathTarget == 86)
			{
				moveOrUpload(fileTarget);
			}
		}
		else if(v == copyCancelButton)
		{
			copyInfoBar.setVisibility(View.GONE);
			if(copyEntries != null)
			{
				copyEntries.clear();
			}
			if(copyPaths != null)
			{
				copyPaths.clear();
			}
		}
		else if(v == copyInfoLayout)
		{
			// Lists at most 200 names, one per line, with a folder marker. Any count of 200 or
			// more adds "...more...", so 250 entries show 200 names followed by that line.
			final String SEP_STR = "\n"; 
			
			StringBuffer sb = new StringBuffer();
			Object copyTarget = copyInfoBar.getTag();
			Object copyfileTarget = copyInfoBar.getTag(R.id.copyInfoBar);
			if(copyTarget == null || !(copyTarget instanceof Integer))
			{
				return;
			}
			
			int fileTarget = (Integer)copyfileTarget;
			
			// Sources 96 and 97 list remote entries; any other source lists local paths, checked
			// against the local file system.
			if(fileTarget == 97  || fileTarget == 96)
			{
				if(this.copyEntries != null)
				{
					for(int i=0;i<this.copyEntries.size() && i< 200;i++)
					{
						DropboxEntry ent = this.copyEntries.get(i);
				
						sb.append(ent.fileName);
						if(ent.isDir)
						{
							sb.append(" (" + getString(R.string.file_info_folder)+ ") ");
						}
						if(i< copyEntries.size()-1)
						{
							sb.append(SEP_STR);
						}
					}
					
					if(this.copyEntries.size() >=200)
					{
						sb.append(SEP_STR);
						sb.append("...more...");
						sb.append(SEP_STR);
					}
				}
			}
			else
			{
				if(this.copyPaths != null)
				{
					for(int i=0;i<this.copyPaths.size() && i < 200;i++)
					{
						String item = this.copyPaths.get(i);
						File f = new File(item);
						sb.append(f.getName());
						if(f.isDirectory())
						{
							sb.append(" (" + getString(R.string.file_info_folder)+ ") ");
						}
						if(i< copyPaths.size()-1)
						{
							sb.append(SEP_STR);
						}
					}
					
					if(this.copyPaths.size() >=200)
					{
						sb.append(SEP_STR);
						sb.append("...more...");
						sb.append(SEP_STR);
					}
				}
			}
			if(sb.length() > 0)
			{
				DialogUtil.showMessage(this, getString(R.string.search_select), sb.toString());
			}
		}
		else if(v == this.popupMenuButton && this.commandState == 0)
		{
			showEditMenu();
		}
	}
	
	/**
	 * Looks up the FileItem in the current adapter. In selection mode it toggles the item;
	 * otherwise it enters folders or opens files.
	 */
	protected final void onItemClick(int position)
	{
		this.backPressArmed = false;
		try{
			FileItem clickedItem;
			if (this.viewMode ==0){
				clickedItem=(FileItem)this.listAdapter.getItem(position);
			}else{
				clickedItem=(FileItem)this.gridAdapter.getItem(position);
			}

			if(clickedItem!=null){
				boolean toggleState=false;
				
				DropboxEntry entry=clickedItem.entry;

				// Entries marked deleted are logged and ignored.
				if (entry.isDeleted){
					Log.w("DropboxFileBrowserAct", "Click on non-existing file "+entry);
					return;
				}
				
				if (grouped){
					if (clickedItem.type == 2 && clickedItem.name.equals("..")){
						Log.v("DropboxFileBrowserAct", "Proceeding to "+entry);
						
						if (!this.pathStack.isEmpty())
						{
							ScrollPosition cursor =pathStack.pop();
							
							savedScrollPos=cursor.position;
							savedScrollTop=cursor.top;
						}
						
				    	final String valsToSave=entry.path;
				    	final String path= currentPath;
				    	
					}else{
						// Sets selected to the opposite of its current value, then refreshes the
						// adapter.
						if(!clickedItem.selected){
							toggleState=true;
						}
						clickedItem.selected=toggleState;
				    	notifyAdapters();
					}
					
				}else{
					
					// Stops the adapter's loading, with false rather than the true that reloadPath
					// passes, before navigating or opening.
					if(viewMode ==0){
						if(listAdapter!= null){
							 listAdapter.cancelLoading(false);
						}
					}else{
						if(gridAdapter!= null){
							gridAdapter.cancelLoading(false);
						}
					}
					
					if(this.authorized && !entry.isDeleted){
						// Folders need authorization. ".." restores the parent's saved position;
						// any other folder pushes the current position first, using the same grid
						// row adjustment as saveScrollPosition.
						if (clickedItem.type == 2){
							Log.v("DropboxFileBrowserAct", "Proceeding to "+entry);
							
							this.clearScrollPosition();
							
							if (clickedItem.name.equals("..")){
								//to start with whatever path was last viewed
								if (!this.pathStack.isEmpty())
								{
									ScrollPosition cursor =pathStack.pop();
									
									savedScrollPos=cursor.position;
									savedScrollTop=cursor.top;
								}								
							}
							else
							{
								if (viewMode ==0){
									int listFirstScrollPos=this.listView.getFirstVisiblePosition();
									View v=listView.getChildAt(0);
									int listListTop=(v==null)?0:(v.getTop());
									pathStack.push(new ScrollPosition(this, listFirstScrollPos, listListTop));
								}
								else
								{
									gridHelper.stop();
									
									int gridFirstScrollPos=gridView.getFirstVisiblePosition();
									
									View v=gridView.getChildAt(0);
									int listListTop=0;
									if (v !=null)
									{							
										v.getHitRect(hitRect);
										
										listListTop=hitRect.top -scrollMargin;
									}
									
									if (hitRect.top <0)
									{				
										if(gridView.columnCount==-1){
											try{
												ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(320, 480);
												gridView.attachLayoutAnimationParameters(null, lp, 0, 0);
												GridLayoutAnimationController.AnimationParameters param= (GridLayoutAnimationController.AnimationParameters)lp.layoutAnimationParameters;
												gridView.columnCount=param.columnsCount;
											}catch(Exception e){
												e.printStackTrace();
											}
										}
										
										if(gridView.columnCount>0){
											if (gridFirstScrollPos >=gridView.columnCount){
												gridFirstScrollPos+=gridView.columnCount;
											}
										}
									}									
									
									pathStack.push(new ScrollPosition(this, gridFirstScrollPos, listListTop));
								}
							}
						
					    	final String valsToSave=entry.path;
					    	final String path= currentPath;
					    	// The entry's path becomes currentPath, and reloadPath does the rest.
					    	currentPath = valsToSave;
					    	reloadPath();
					    	
						}else{
					    	// A second file click within 1000 ms is ignored. Otherwise the file
					    	// opens with action 0, which chooses a viewer by media type.
					    	long t2 = System.currentTimeMillis();
					    	if ((t2 - this.lastItemClickTime) < 1000) return;
					    	this.lastItemClickTime  = t2;
					        handleAction(clickedItem,0);
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Works only on a downloaded local copy; with no local path or a missing file nothing happens.
	 * With zip preview on, it asks for an unzip target; otherwise it opens the file with an
	 * external app.
	 */
	private void openArchive(FileItem file_){
		if(!TextUtils.isEmpty(file_.entry.localPath)){
			file_.file = new File(file_.entry.localPath);
			if(	file_.file.exists()){
				if (AppSettings.getInstance().useZipPreview) {
	    	 		 	// check the default unzip dir
	    	 		 	String defaultTargetPath = PrefUtil.getString(this, "Pref_ZipPreview_WorkDir");
	    	 		 	// A stored work folder is used only if it exists, is a directory and is
	    	 		 	// writable. Otherwise the target is "Temp" under external storage, created
	    	 		 	// if missing.
	    	 		 	if (defaultTargetPath != null
	    	 		 			&& defaultTargetPath.length() != 0) {
	    	 		 		File dFile = new File(defaultTargetPath);
	    	 		 		if (!dFile.exists()
	    	 		 				|| !dFile.isDirectory() || !dFile.canWrite()) {
	    	 		 			defaultTargetPath = Environment
	    	 		 			.getExternalStorageDirectory()
	    	 		 			+ "/Temp";
	    	 		 		}
	    	 		 	} else {
	    	 		 		defaultTargetPath = Environment
	    	 		 				.getExternalStorageDirectory()
	    	 		 				+ "/Temp";
	    	 		 	}
		    	 	
		    	 	File dFile = new File(defaultTargetPath);
		    	 	if (!dFile.exists())
		    	 	{
		    	 		dFile.mkdirs();
		    	 	}
		    	 	
		    	 	ArrayList<String> encList = new ArrayList<String>();
		    	 	
		    	 	// The encoding choices come from the ftpencoding array, with the app's default
		    	 	// encoding preselected.
		    	 	String[] encodings = this.getResources().getStringArray(R.array.ftpencoding);
		    	 	for (int i=0; i<encodings.length; i++)
		    	 	{
		    	 		encList.add(encodings[i]);
		    	 	}
		    	 	
		    	 	String encoding= AppSettings.getInstance().defaultEncoding;
		    	 	
		    	 	UnZipBrowserDialog.show(this
		    	 			, String.format(this.getString(R.string.explorer_select_target_folder)
		    	 					, this.getString(R.string.unzip))
		    	 			, defaultTargetPath 
		    	 			, 4
		    	 			, file_.file
		    	 			, encList
		    	 			, encoding
		    	 			, file_.mediaType   	 			
	    					, new UnzipTargetCallback(this, file_));
		    	 	return;
				}
				CommonUtil.openWith(this, file_.file, false);
			}
		}
    }
	
	public static void noOp(){
		
	}
	
	/**
	 * Collects the selected items of the current adapter, plus selEntry when List.contains does
	 * not already find it. It builds a confirmation text and passes the list to
	 * DeleteConfirmListener.
	 */
	public final void confirmDelete(FileItem selEntry)
	{
		if(!authorized) return;
		
		ArrayList<DropboxEntry> deleteList=new ArrayList<DropboxEntry>();
		String msg=this.getString(R.string.explorer_confirm_delete);
		
		String msg2 =getString(R.string.explorer_confirm_delete_msg); //newline for good wrapping
		msg2+="\n";
		StringBuffer folders=new StringBuffer(msg2);
		
		if (this.viewMode ==0){
			if(this.listAdapter!=null){
				 for (final Iterator<FileItem> it = listAdapter.items.iterator(); it.hasNext(); ) {
				 	final FileItem queued = it.next();
					if(queued.selected){
						if (queued.type == 2){
							folders.append(queued.name);
							folders.append("(");
							folders.append(this.getString(R.string.file_info_folder));
							folders.append(")");
							folders.append("\n");
						}else{
							folders.append(queued.name);
							folders.append("\n");
						}
						deleteList.add(queued.entry);
					}
				}
			}	
		}else{
			if(this.gridAdapter!=null){
				for (final Iterator<FileItem> it = gridAdapter.items.iterator(); it.hasNext(); ) {
				 	final FileItem queued = it.next();
					if(queued.selected){
						// In grid mode, folders show their child count: "(0 Item)" for zero or
						// less, "(1 Item)" for one, "(n Items)" otherwise.
						if (queued.type == 2){
							if(queued.childCount <=0){
								folders.append(queued.name + " (0 Item)");
							}else if(queued.childCount ==1){
								folders.append(queued.name + " (1 Item)");
							}else{
								folders.append(queued.name + " ("+queued.childCount+" Items)");
							}
							folders.append("\n");
						}else{
							folders.append(queued.name);
							folders.append("\n");
						}
						deleteList.add(queued.entry);
					}
				}				
			}	
		}
		
		if(selEntry!=null && !deleteList.contains(selEntry.entry)){
			if (selEntry.type == 2){
				if(selEntry.childCount <=0){
					folders.append(selEntry.name + " (0 Item)");
				}else if(selEntry.childCount ==1){
					folders.append(selEntry.name + " (1 Item)");
				}else{
					folders.append(selEntry.name + " ("+selEntry.childCount+" Items)");
				}
				folders.append("\n");
			}else{
				folders.append(selEntry.name);
				folders.append("\n");
			}
			deleteList.add(selEntry.entry);
		}
		// With nothing selected and no selEntry, only a toast is shown and no dialog opens.
		if (deleteList.size() == 0)
		{
			//gracefully fail if nothing is there
			Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
			return;
		}

		DialogUtil.showConfirm(this, msg, folders.toString(), new DeleteConfirmListener(this, deleteList)); 
	}
	
	/**
	 * Deletes one entry without confirmation. Saving the scroll position first lets the refresh
	 * after the delete return to the same place.
	 */
	public final void deleteFile(FileItem item)
	{
		if(!authorized) return;
		
		ArrayList<DropboxEntry> deleteList = new ArrayList<DropboxEntry>();
		deleteList.add(item.entry);
		saveScrollPosition();
		new DeleteFileTask(this, dropboxApi, deleteList, new DeleteFileCallback(this)).execute(new Void[]{null});
	}
	
	public final void rename(FileItem item, boolean refresh, Runnable onDone)
	{
		if(!authorized) return;
		
		String title = getString(R.string.title_rename);
		String message = getString(R.string.msg_enter_new_name);
		// The warning text lists the characters a new name must not contain.
		String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
		DialogUtil.showInput(this, title, message, item.name, warning, new RenameCallback(this, item, true, null));
	}

	public final void copyItem(FileItem selEntry)
	{
		selectForTransfer(selEntry, true);
	}
	
	/**
	 * Starts a copy or move. Any earlier remote or local selection is cleared, so this replaces a
	 * pending clipboard paste. The bar is then tagged 85/96 for copy or 86/97 for move.
	 */
	private void selectForTransfer(FileItem selEntry, boolean isCopy)
	{
		if(copyEntries != null){
			copyEntries.clear();
		}
		if(copyPaths != null){
			copyPaths.clear();
		}
		
		ArrayList<DropboxEntry> copyEntryList=new ArrayList<DropboxEntry>();
		
		if (this.viewMode ==0)
		{
			if(listAdapter!=null){
				 for (final Iterator<FileItem> it = listAdapter.items.iterator(); it.hasNext(); )
				 {
					final FileItem queued = it.next();
					if(queued.selected)
					{
						copyEntryList.add(queued.entry);
					}
				}
			}	
		}else{
			if(gridAdapter!=null)
			{
				for (final Iterator<FileItem> it = gridAdapter.items.iterator(); it.hasNext(); )
				{
					final FileItem queued = it.next();
					if(queued.selected)
					{
						copyEntryList.add(queued.entry);
					}
				}				
			}	
		}
		
		// The long-pressed item is added even when it is not checked, unless it is already in the
		// list.
		if(selEntry!=null && !copyEntryList.contains(selEntry.entry)){
			copyEntryList.add(selEntry.entry);
		}
		
		if (copyEntryList.size() == 0)
		{
			//gracefully fail if nothing is there
			Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
		}else{
			this.copyEntries = copyEntryList;
			if(isCopy){
				copyInfoText.setText(getString(R.string.popup_menitem_copy)+" "+getString(R.string.total_cnt)+":"+copyEntries.size());
				copyInfoBar.setTag(85);
				copyInfoBar.setTag(R.id.copyInfoBar, 96);
			}else{
				copyInfoText.setText(getString(R.string.popup_menitem_move)+" "+getString(R.string.total_cnt)+":"+copyEntries.size());
				copyInfoBar.setTag(86);
				copyInfoBar.setTag(R.id.copyInfoBar, 97);
			}
			copyInfoBar.setVisibility(View.VISIBLE);
		
			// leave the selection mode
			if(grouped){
				OneDriveFileActGroup grp=getGroup();
				if(grp!=null){
	    			View selBtn=grp.getToolbar().getChildAt(2);
	    			if(selBtn!=null) 
	    				selBtn.performClick();
				}
			}
		}
	}

	/**
	 * Saves the scroll position first so the refreshed list can return to the same place. The
	 * callback gets the same path list the task copies.
	 */
	private void copyFiles(String newPath, ArrayList<String>  fileNames)
	{
		if(!authorized) return;
		
		saveScrollPosition();
    	
		new CopyFileTask(this, dropboxApi
				, fileNames
				, newPath
				, new CopyFileCallback(this, fileNames)
				).execute(new Void[]{null});
	}
	
	/**
	 * Paths that no longer exist are dropped, and the caller's list is cleared. If none remain, a
	 * toast is shown; otherwise UploadFileTask2 receives the files and the copy flag.
	 */
	private void uploadFiles(String newPath, ArrayList<String> localPaths, boolean isCopy)
	{
		if(!authorized) return;
		
		saveScrollPosition();
		
		ArrayList<File> uploadList = new ArrayList<File>();
		for(String fullPath : localPaths)
		{
			File f = new File(fullPath);
			if(f.exists())
			{
				uploadList.add(f);
			}
		}
		localPaths.clear();
		if (uploadList.size() == 0)
		{
			//gracefully fail
			Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
		}
		else
    	new UploadFileTask2(this, dropboxApi
    			, uploadList, newPath, isCopy
    			, new UploadFileCallback(this)).execute(new Void[]{null});
	}
	
	/**
	 * Same flow as copyFiles, with MoveFileTask and MoveFileCallback.
	 */
	final void moveFiles(String newPath, ArrayList<String>  fileNames){
		if(!authorized) return;
		
		saveScrollPosition();
		
		new MoveFileTask(this, dropboxApi
				, fileNames
				, newPath
				, new MoveFileCallback(this, fileNames)
				).execute(new Void[]{null});
	}
    
    /**
     * Source 97 moves remote entries after the same same-folder checks as copy. Any other source
     * shows a notice that moving local files to the remote side is not supported.
     */
    private void moveOrUpload(int fileTarget)
    {
    	try
		{
		if(fileTarget == 97)//online to online
		{
			if(copyEntries == null || copyEntries.size() == 0)
			{
				Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
				copyInfoBar.setVisibility(View.GONE);
				return;
			}
			//check that we are not pasting to source again
			
			boolean toSrc=false;
			for (int i=0;i<copyEntries.size();i++){
				DropboxEntry entry=copyEntries.get(i);
				if(entry.parentPath!=null && entry.parentPath.length() >0 && currentPath.equals(entry.parentPath)){
					toSrc=true;
					break;
				}
				if(entry.isDir){
					if(currentPath.contains(entry.path)){
						toSrc=true;
						break;
					}
				}
			}
			if(toSrc){
				Toast.makeText(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT).show();
				return;
			}
			
			ArrayList<String> allPaths = new ArrayList<String>();
			for (DropboxEntry entry : copyEntries)
			{
				allPaths.add(entry.path);
			}
			this.moveFiles(this.currentPath, allPaths);
			this.copyEntries.clear();

		}
		else//local to online
		{
			if(copyPaths == null || copyPaths.size() == 0)
			{
				Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
				copyInfoBar.setVisibility(View.GONE);
				return;
			}
			
			String s = getString(R.string.notice);
			DialogUtil.showConfirm(this, s, 
					getString(R.string.msg_no_support_local_to_online_dropbox),
		    		new LocalMoveNoticeListener(this));
		}
		
		// Reached only when neither branch returned early, so an empty or refused selection keeps
		// its own handling of the bar.
		this.copyInfoBar.setVisibility(View.GONE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (ex.getMessage() != null)
			{
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
    }

	public final void moveItem(FileItem selEntry)
	{
		selectForTransfer(selEntry, false);
	}
    
    /**
     * Gathers the selected paths and works out a default archive name. It does nothing if not
     * authorized.
     */
    public final void createZip(FileItem foldername)
    {
    	if(!authorized) return;

		String defValue="";
		final String title=getString(R.string.title_createzip);
		final String message=getString(R.string.msg_enter_new_name);
		String tmpMsg=String.format(getString(R.string.msg_warning_new_name),"/:*?<>|");
		
		ArrayList<String> encList = new ArrayList<String>();
   		
    	String[] encodings = this.getResources().getStringArray(R.array.ftpencoding);
    	for (int i=0; i<encodings.length; i++){
    		encList.add(encodings[i]);
    	}
    	
		String encoding = AppSettings.getInstance().defaultEncoding;
		String zipPath = AppSettings.getInstance().zipFolder;
		int gzipLevel = AppSettings.getInstance().zipLevel;
		ArrayList<String> targetPaths = new ArrayList<String>();
		if(this.viewMode ==0){
			for (final Iterator<FileItem> it = this.listAdapter.items.iterator(); it.hasNext(); ) {
		    	final FileItem oset = it.next();
				if(oset.selected){
					targetPaths.add(oset.path);
				}				
			}	

		}else{
			for (final Iterator<FileItem> it = this.gridAdapter.items.iterator(); it.hasNext(); ) {
		    	final FileItem oset = it.next();
				if(oset.selected){
					targetPaths.add(oset.path);
				}				
			}	
		}
		
		if (foldername != null)
  	   {
			defValue= foldername.name;
			// Removes only the last extension, so "photos.tar.gz" becomes "photos.tar"; a name
			// starting with a dot keeps its dot.
			int lastDotIndex = defValue.lastIndexOf('.');
			if (lastDotIndex > 0)
			{
				defValue = defValue.substring(0,lastDotIndex);
			}
			// The long-pressed item goes to the front of the list unless it was already selected.
			if(!targetPaths.contains(foldername.path)){
  	    	   targetPaths.add(0,foldername.path);
  	       }
  	   }

    	if(targetPaths.size()!=0 && (defValue==null || defValue.length()==0)){
    		//use first element name
    		String sampleItem =targetPaths.get(0);
			// Takes the text between the last separator and the first dot after it, so "/A/b.c.d"
			// gives "b". A path whose only separator is at index 0, such as "/b.txt", leaves the
			// name empty.
			int filenameIndex = sampleItem.lastIndexOf(File.separator);
    		if (filenameIndex > 0){ //subfolder
    			int folderStart=filenameIndex+1;
    			int dotIndex=sampleItem.indexOf('.', folderStart);
    			if(dotIndex>folderStart){ //dot exists
    				defValue =sampleItem.substring(folderStart, dotIndex);
    			}else if(sampleItem.length()>folderStart){
    				defValue =sampleItem.substring(folderStart);
    			}
    		}
    		TextUtils.isEmpty(defValue);
    	}
	}
	
	public final void openFile(FileItem entry)
	{	
		// A non-null progressDialog marks an open still in progress, so repeated calls do nothing
		// until dismissProgress clears it.
		if(!authorized || progressDialog != null) return;
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.reading_a_file));
		progressDialog.setCancelable(false);

		progressDialog.show();
		
		// Folders show an info dialog and drop the spinner at once; files are handed to
		// OpenFileRunnable on a background thread.
		if(entry.type == 2)
		{
			FolderInfoDialog openTask = new FolderInfoDialog();
			openTask.show(this, dropboxApi, entry.entry);
			dismissProgress();
		}
		else
		{
			ImageViewerApp.getInstance().runInBackground(new OpenFileRunnable(this, entry));
		}
	}
	
	public final void showFileDetails()
	{
		// Gathers all selected entries of the current adapter for FileDetailsDialog; an empty
		// selection shows a toast instead.
		ArrayList<DropboxEntry> detailList=new ArrayList<DropboxEntry>();
		StringBuffer folders=new StringBuffer();
		
		if (this.viewMode ==0){
			if(this.listAdapter!=null){
				 for (final Iterator<FileItem> it = listAdapter.items.iterator(); it.hasNext(); ) {
				 	final FileItem queued = it.next();
					if(queued.selected){
						if(detailList.size() < 200)
						{
							folders.append(queued.name + (queued.type == 2 ? "(" + this.getString(R.string.file_info_folder) + ")" : ""));
							folders.append("\n");
						}
						detailList.add(queued.entry);
					}
				}
			}	
		}else{
			if(this.gridAdapter!=null){
				for (final Iterator<FileItem> it = gridAdapter.items.iterator(); it.hasNext(); ) {
				 	final FileItem queued = it.next();
					if(queued.selected){
						if(detailList.size() < 200)
						{
							folders.append(queued.name + (queued.type == 2 ? "(" + this.getString(R.string.file_info_folder) + ")" : ""));
							folders.append("\n");
						}
						detailList.add(queued.entry);
					}
				}				
			}	
		}
		
		if (detailList.size() == 0)
		{
			//gracefully fail if nothing is there
			Toast.makeText(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT).show();
			return;
		}

		String msg =this.getString(R.string.file_details);
    	new FileDetailsDialog().show(this, msg, dropboxApi, detailList);
	}
	
	public final void createShareLink(FileItem foldername)
	{
		// Runs without the authorized check that the other remote actions make; ShareLinkCallback
		// receives the result.
		new CreateShareLinkTask(this, dropboxApi, foldername.entry
				, new ShareLinkCallback(this, foldername)).execute(new Void[]{null});
	}
	
	public static void noOp2(){
		
	}
	
	public static void noOp3(){
		
	}
	
	public static void noOp4(){
		
	}
	
	public final void showSelectOptions(){
		DetailedSelectDialog.show(this, getString(R.string.file_select_opt),  
				selectType, selectRecursive, 
				selectName, selectExt, selectSize, 
				new SelectOptionCallback(this));
	}
	
	/**
	 * Nulling the field is what allows openFile to run again.
	 */
	final void dismissProgress()
	{
		if(progressDialog !=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Actions for the whole selection; setData(null) means no single item is attached.
	 * MenuCallback handles the codes 48 to 59.
	 */
	private void showEditMenu()
	{
		this.prepareContextMenu();
		ArrayList<MenuItemInfo> oplist = new ArrayList<MenuItemInfo>();
		
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_copy), 48, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_move), 49, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_delete), 51, null, null));
		
		if(this.allSelected){
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_deselectall), 52, null, null));
		}else{
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_selectall), 52, null, null));
		}
		
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_selectcondition), 55, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_rename), 57, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_detail), 59, null, null));
		
		cxmenu.setHeaderVisible(false);
		cxmenu.setItems(oplist);
		cxmenu.setData(null);
		cxmenu.build();
		cxmenu.show();
	}
	
	/**
	 * Offers the four codes 64 to 67, which openDownloadedFile handles as text, image, audio and
	 * video.
	 */
	public final void showMediaMenu(FileItem file)
	{
		this.prepareContextMenu();
		ArrayList<MenuItemInfo> oplist = new ArrayList<MenuItemInfo>();
		
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_text), 64, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_image), 65, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_audio), 66, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_video), 67, null, null));
		
		cxmenu.setHeaderVisible(false);
		cxmenu.setItems(oplist);
		cxmenu.setData(file);
		cxmenu.build();
		cxmenu.show();
	}
	
	/**
	 * Closes any menu still showing and builds a fresh dialog each time, sharing one MenuCallback
	 * across all of them.
	 */
	private void prepareContextMenu()
	{
		if (this.cxmenu != null)
		{
			try
			{
				cxmenu.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (this.menuCallback == null)
		{
			this.menuCallback = new MenuCallback(this);
		}

		cxmenu = new ContextMenuDialog(this, null, menuCallback);
		cxmenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
	
	/**
	 * Below API 11 it uses the text-only ClipboardManager; newer versions store a labeled
	 * plain-text ClipData.
	 */
	private static void copyToClipboard(OneDriveFileBrowserAct_Backup ctx, String content, boolean shortContent){
		if (Build.VERSION.SDK_INT < 11) {
			ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(content);
		}else{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = ClipData.newPlainText("Dropbox ShareLink", content);
			clipboard.setPrimaryClip(clip);
		} 
	
		Toast.makeText(ctx, ctx.getString(R.string.msg_copied_to_clipboard), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Chooses the preview by media type: 80, 93, 35 and 81 use the default encoding, except 35 and
	 * 81, which are forced to UTF-8. 85 uses the Alz preview, and 86, 82 and 92 use an empty
	 * encoding. Any other type shows nothing.
	 */
	public final void previewArchive(FileItem foldername)
	{
		File file = new File(foldername.path);
		if (foldername.mediaType == 80 || foldername.mediaType == 93 || foldername.mediaType == 35 || foldername.mediaType == 81)
		{
			String defEncoding= AppSettings.getInstance().defaultEncoding;
			
			defEncoding = (foldername.mediaType == 35 || foldername.mediaType == 81) ? "UTF-8": defEncoding;
			SevenZipPreviewDialog.show(this, file.getName(), foldername.file, foldername.mediaType
					, defEncoding
					, new ZipPreviewCallback(this));
		}
		else if (foldername.mediaType == 85)
		{
			AlzPreviewDialog.show(this, file.getName(), foldername.file
					, new AlzPreviewCallback(this));
		}
		else if (foldername.mediaType == 86 || foldername.mediaType == 82 || foldername.mediaType == 92)
		{
			SevenZipPreviewDialog.show(this, file.getName(), foldername.file, foldername.mediaType, ""
					, new SevenZipPreviewCallback(this));
		}
	}
	
	/**
	 * Hides the keyboard using the window token of the given field.
	 */
	private void hideKeyboard(EditText text)
	{
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
	}
	
	/**
	 * Enters selection mode first if needed, then checks or unchecks everything and flips
	 * allSelected. Without a group nothing happens, including no flip.
	 */
	final void selectAll(){
		OneDriveFileActGroup grp=getGroup();
		if(grp!=null){
			if (!this.grouped){
				View selBtn=grp.getToolbar().getChildAt(2);
				if(selBtn!=null) 
					selBtn.performClick();
			}
			
			if (this.viewMode ==0){
				if(this.listAdapter!=null){
					if(!allSelected){
						listAdapter.checkAll();
					}else{
						listAdapter.uncheckAll();
					}
					listAdapter.notifyDataSetChanged();
				}	
			}else{
				if(this.gridAdapter!=null){
					if(!allSelected){
						gridAdapter.checkAll();
					}else{
						gridAdapter.uncheckAll();
					}
					gridAdapter.notifyDataSetChanged();
				}	
			}
			allSelected=!allSelected;
		}
	}
	
	/**
	 * Checks files only. Unlike selectAll, it leaves allSelected unchanged.
	 */
	private void selectFiles(){
		OneDriveFileActGroup grp=getGroup();
		if(grp!=null){
			if (!this.grouped){
				View selBtn=grp.getToolbar().getChildAt(2);
				if(selBtn!=null) 
					selBtn.performClick();
			}
			
			if (this.viewMode ==0){
				if(this.listAdapter!=null){
					listAdapter.checkFiles();
					listAdapter.notifyDataSetChanged();
				}	
			}else{
				if(this.gridAdapter!=null){
					gridAdapter.checkFiles();
					gridAdapter.notifyDataSetChanged();
				}	
			}
		}
	}
	
	/**
	 * Checks folders only, again leaving allSelected unchanged.
	 */
	private void selectFolders(){
		OneDriveFileActGroup grp=getGroup();
		if(grp!=null){
			if (!this.grouped){
				View selBtn=grp.getToolbar().getChildAt(2);
				if(selBtn!=null) 
					selBtn.performClick();
			}
			
			if (this.viewMode ==0){
				if(this.listAdapter!=null){
					listAdapter.checkFolders();
					listAdapter.notifyDataSetChanged();
				}	
			}else{
				if(this.gridAdapter!=null){
					gridAdapter.checkFolders();
					gridAdapter.notifyDataSetChanged();
				}	
			}
		}
	}
	
	/**
	 * Selection rules come from the select-options dialog; the adapter applies them to its items.
	 */
	private void selectByCondition(String type, String name, String ext, String size){
		OneDriveFileActGroup grp=getGroup();
		if(grp!=null){
			if (!this.grouped){
				View selBtn=grp.getToolbar().getChildAt(2);
				if(selBtn!=null) 
					selBtn.performClick();
			}
			
			if (this.viewMode ==0){
				if(this.listAdapter!=null){
					listAdapter.checkByCondition(type, name, ext, size);
					listAdapter.notifyDataSetChanged();
				}	
			}else{
				if(this.gridAdapter!=null){
					gridAdapter.checkByCondition(type, name, ext, size);
					gridAdapter.notifyDataSetChanged();
				}	
			}
		}
	}
	
	/**
	 * Interactive sign-in with the same scopes used at initialization; LoginListener receives the
	 * outcome.
	 */
	private void login(){
		oneDriveClient.login(this, Arrays.asList(OneDriveScopes.SCOPES), new LoginListener(this));
	}
	
	/**
	 * Once authorized, requests the "me" user information through uploadService.
	 */
	private void onLoginComplete(boolean success){
		authorized = true;
		if(authorized){
			uploadService.get("me", new UserInfoListener(this));
		}
	}
	
	private void showToast(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds a local cache path under the download folder that mirrors the remote parent. For
	 * example, download folder "/d", parent "Docs" and name "a.txt" give "/d/Docs/a.txt". If a
	 * cached copy matches, it opens directly; otherwise it downloads first.
	 */
	private void handleAction(FileItem item, int action)
	{
		if(!authorized) return;
		
		DropboxEntry entry = item.entry;
		File downloadDir = new File(StoragePaths.DOWNLOAD_DIR);
		if(!downloadDir.exists()){
			downloadDir.mkdirs();
		}
		
		// build the local cache path from the remote parent folder and the file name
		String localPath = entry.localPath;
		if(TextUtils.isEmpty(localPath)){
			String parentPath = "";
			if(entry.getEntry() != null){
				String remoteParent = entry.getEntry().parentPath();
				parentPath = (remoteParent == null ? "" : remoteParent).trim();
			}
			String absolutePath = downloadDir.getAbsolutePath();
			if(parentPath.length() > 0){
				if(!parentPath.startsWith("/")){
					absolutePath = absolutePath + File.separator;
				}
				absolutePath = absolutePath + parentPath;
			}
			String folderPath = !entry.fileName.startsWith("/") && !absolutePath.endsWith("/")
					? absolutePath + File.separator
					: absolutePath;
			localPath = folderPath + entry.fileName;
			// A parent such as "/../.." resolves outside the download folder, and the open is
			// abandoned with a log line.
			if(!isInsideDir(downloadDir, new File(localPath))){
				Log.w("DropboxFileBrowserAct", "Local path outside of download folder for "+entry.path);
				return;
			}
		}
		
		File localFile = new File(localPath);
		if(localFile.getParentFile() != null && !localFile.getParentFile().exists()){
			localFile.getParentFile().mkdirs();
		}
		
		// A cached file is reused only when its length equals entry.bytes. For example, a 500-byte
		// partial copy of a 1024-byte entry is downloaded again.
		if(localFile.exists() && item.entry.bytes == localFile.length()){
			if(TextUtils.isEmpty(item.entry.localPath)){
				// The computed path is stored on the entry only when none was set, so later opens
				// skip rebuilding it.
				item.entry.localPath = localPath;
			}
			openDownloadedFile(item, localFile, action);
		}else{
			File targetFile = new File(localPath);
			// DownloadCallback carries the target file, item and action so the file opens the same
			// way once the download ends.
			new OpenFileTask(this, dropboxApi, entry.path, targetFile.getAbsolutePath(), entry.bytes
					, new DownloadCallback(this, targetFile, item, action)).execute(new Void[]{null});
		}
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first. The
	 * trailing-separator prefix keeps base "/d" from accepting "/dx/f", and the base folder itself
	 * is not counted as inside. An IOException gives false.
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	private void openDownloadedFile(FileItem item, File file, int action)
	{
		// Records what was opened and when, before any viewer starts, so onResume can later spot
		// edits made in the external editor (action 87).
		pendingOpenAction = action;
		openedEntry = item.entry;
		openedFileTime = file.lastModified();
		openStartedAt = System.currentTimeMillis();
		
		switch(action)
		{
			case 23:
				item.file = new File(item.entry.localPath);
				CommonUtil.sendFile(this, item.file, item.extension);
				break;
			case 25:
				item.file = new File(item.entry.localPath);
				openArchive(item);
				break;
			case 30:
			{
				Intent intent = new Intent(this, HexViewerActivity.class);
				intent.putExtra("filepath", item.entry.localPath);
				startActivity(intent);
				break;
			}
			case 31:
			{
				Intent intent = new Intent(this, ImagePreViewActivity.class);
				intent.putExtra("imagepath", item.entry.localPath);
				startActivity(intent);
				break;
			}
			case 64:
				CommonUtil.openAsText(this, file, false);
				break;
			case 65:
				CommonUtil.openAsImage(this, file, false);
				break;
			case 66:
				CommonUtil.openAsAudio(this, file, false);
				break;
			case 67:
				CommonUtil.openAsVideo(this, file, true);
				break;
			case 80:
			{
				item.file = new File(item.entry.localPath);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Uri uri = Urix.fromFile(item.file, intent);
				intent.setDataAndType(uri, "*/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.putExtra(Intent.EXTRA_TITLE, item.file.getName());
				startActivity(intent);
				break;
			}
			case 81:
				item.file = new File(item.entry.localPath);
				previewArchive(item);
				break;
			case 82:
			{
				Intent intent = new Intent(this, ComicViewerActivity.class);
				intent.putExtra("imagepath", item.entry.localPath);
				startActivity(intent);
				break;
			}
			case 87:
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
				intent.putExtra("extra_no_advertise", true);
				// Sends the file as a file-scheme URI and waits for a result under requestCode.
				intent.setData(Uri.parse(Uri.fromFile(file).toString()));
				startActivityForResult(intent, requestCode);
				break;
			}
			default:
				break;
		}
		
		// Action 0 picks a viewer by media type. The high bits (mediaType & 0xf0) group types: 16
		// image, 48 audio, 64 video, 80 archive. For example, 83 & 0xf0 is 80, so openArchive
		// runs.
		if(action == 0)
		{
			if(item.mediaType == 32){
				CommonUtil.openFlash(this, file, false);
			}else if((item.mediaType & 0xf0) == 16){
				CommonUtil.openAsImage(this, file, false);
			}else if((item.mediaType & 0xf0) == 48){
				CommonUtil.openAsAudio(this, file, false);
			}else if((item.mediaType & 0xf0) == 64){
				CommonUtil.openAsVideo(this, file, false);
			}else if((item.mediaType & 0xf0) == 80){
				openArchive(item);
			}else if(item.mediaType != 96 && item.mediaType != 97){
				if((item.mediaType & 0xf0) == 96){
					CommonUtil.openDocument(this, file, item.mediaType, false);
				}else if(item.mediaType == 33){
					CommonUtil.openPdf(this, file, false);
				}else if(item.mediaType == 35){
					CommonUtil.openApk(this, file, false);
				}else if(item.mediaType == 36){
					CommonUtil.openHtml(this, file, false);
				}else if(!TextUtils.isEmpty(item.extension) && CommonUtil.isTextExtension(item.extension)){
					// With encoding checks off, the file opens at once and the method returns,
					// skipping the thumbnail step.
					if(!AppSettings.getInstance().checkTextEncoding){
						CommonUtil.openWith(this, file, false);
						return;
					}
					// detect the text encoding in the background before opening
					if(this.encodingDialog == null){
						this.encodingDialog = new ProgressDialog(this);
						this.encodingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						this.encodingDialog.setMessage(getString(R.string.reading_a_file));
						this.encodingDialog.setCancelable(false);
						this.encodingDialog.show();
						encodingThread = new EncodingCheckThread(this, file);
						encodingThread.start();
					}
				}else{
					CommonUtil.openWith(this, file, false);
				}
			}else{
				CommonUtil.openAsText(this, file, false);
			}
		}
		
		// Image files get a thumbnail loaded once from the local copy; the adapters are refreshed
		// to show it.
		if((item.mediaType & 0xf0) == 16 && item.thumbnail == null){
			try{
				Bitmap bitmap = CommonUtil.loadThumbnail(file.getAbsolutePath());
				if(bitmap != null){
					item.thumbnail = bitmap;
					notifyAdapters();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the folder, or for a file its parent folder, in ScrollMain, with the file name under
	 * the "lauchfile" key. It returns false only when there is no parent.
	 */
	private boolean openInLocalBrowser(File file)
	{
		String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		String folderPath;
		if(file.isDirectory()){
			folderPath = file.getAbsolutePath();
		}else{
			folderPath = file.getParent();
		}
		boolean started;
		if(folderPath == null){
			started = false;
		}else{
			folderPath.contains(storageRoot);
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ScrollMain.class);
			intent.putExtra("startpath", folderPath);
			intent.putExtra("browserroot", folderPath);
			intent.putExtra("lauchfile", file.getName());
			startActivity(intent);
			started = true;
		}
		return started;
	}
	
	/**
	 * Walks up the parent chain and returns the first OneDriveFileActGroup, or null when hosted
	 * elsewhere. Callers check for null before using the toolbar.
	 */
	final OneDriveFileActGroup getGroup()
	{
		Activity parent = this.getParent();
		while (parent != null){
			if(parent instanceof OneDriveFileActGroup){
				return (OneDriveFileActGroup)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	@Override
	public final void drop(int from, int to){
		// -1 means the drag ended outside any item.
		if(from==-1 || to==-1){
			return;
		}
		
		final FileItem clickedItem_from;
		final FileItem clickedItem_to;
		if (this.viewMode ==0){
			clickedItem_from=(FileItem)this.listAdapter.getItem(from);
            clickedItem_to=(FileItem)this.listAdapter.getItem(to);
		}else{
			clickedItem_from=(FileItem)this.gridAdapter.getItem(from);
            clickedItem_to=(FileItem)this.gridAdapter.getItem(to);
		}
		
		//only drop onto an existing folder
		if(clickedItem_from ==null || clickedItem_to==null || !clickedItem_to.entry.isDir || clickedItem_to.entry.isDeleted){
			return;
		}
				
		if (from == to){
			return;
		}
		
		// The dragged item is moved along with every checked item of the current adapter.
		ArrayList<String> arr_from= new ArrayList<String>();
		
		if (this.viewMode ==0){
			if(this.listAdapter!=null){
				 for (final Iterator<FileItem> it = this.listAdapter.items.iterator(); it.hasNext(); ) {
			    	final FileItem oset = it.next();
					if(oset.selected){
						arr_from.add(oset.path);
					}
				}
			}
		}else{
			if(this.gridAdapter!=null){
				for (final Iterator<FileItem> it = this.gridAdapter.items.iterator(); it.hasNext(); ) {
			    	final FileItem oset = it.next();
					if(oset.selected){
						arr_from.add(oset.path);
					}
				}
			}
		}
		
		if(clickedItem_from!=null && !arr_from.contains(clickedItem_from.path)){
			arr_from.add(clickedItem_from.path);
		}
		
		if(arr_from.size()>0){
			boolean toSrc=false;
			for (int i=0;i<arr_from.size();i++){
				// A drop is refused when the target folder's path equals any source path, as when
				// a folder is dropped onto itself.
				if(clickedItem_to.entry.path.equals(arr_from.get(i))){
					toSrc=true;
					break;
				}
			}
			if(toSrc){
				Toast.makeText(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT).show();
				return;
			}
			
			StringBuffer str=new StringBuffer(); //names of the files to be moved
			for (int i=0;i<arr_from.size(); i++){
				if(i>0){
					str.append(", ");
				}
				String name=arr_from.get(i);
				// Shows the text after the last separator, for example "/A/b.txt" as "b.txt". A
				// name with a separator only at index 0 is shown whole.
				int lastIndex=name.lastIndexOf(File.separator);
				if(lastIndex>0){
					lastIndex++;
					name=name.substring(lastIndex);
				}
				str.append(name);
			}
			
			final String targetFolder = clickedItem_to.entry.path;
			
			CmdDndDialog.show(this, this.getString(R.string.drag_drop_job), str.toString(), clickedItem_to.entry.path
					, new DropActionCallback(this, targetFolder, arr_from));
		}
	}
	
	@Override
	public final void onDragStart(){
		getGroup();
	}
	
	@Override
	public final void onDragEnd(){
		getGroup();
	}
	
	/**
	 * Cancels any pending or running filter, stores the text and posts filterRunnable 100 ms
	 * later. Typing "a" then "b" within 100 ms therefore filters only once, for the final text.
	 */
	private synchronized void setFilter(String text)
	{
		stopFilter(true);
		this.pendingFilter = text;
		filterEditText.postDelayed(filterRunnable, 100L);
		filterPending.set(true);
	}
	
	/**
	 * Removes the posted runnable and stops a running FilterTask.
	 */
	private synchronized void stopFilter(boolean cancel)
	{
		filterEditText.removeCallbacks(filterRunnable);
		if(searchTask != null){
			searchTask.stop(true);
			searchTask = null;
		}
		filterPending.set(false);
	}
	
	@Override
	public final void onLongPress(int index)
	{
		FileItem item;
		if (this.viewMode ==0){
			item=(FileItem)this.listAdapter.getItem(index);
		}else{
			item=(FileItem)this.gridAdapter.getItem(index);
		}
		// The ".." entry and deleted entries get no menu.
		if(item==null || item.name.equals("..")){
			return;
		}
		
		DropboxEntry entry = item.entry;
		if(entry.isDeleted){
			Log.w("DropboxFileBrowserAct", "Click on non-existing file "+entry);
			return;
		}
		
		prepareContextMenu();
		ArrayList<MenuItemInfo> oplist = new ArrayList<MenuItemInfo>();
		// Codes 16 to 21 apply to every item; 22, 23 and 80 are added only for files (type 1).
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_copy), 16, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_move), 17, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_delete), 19, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_rename), 20, null, null));
		oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_detail), 21, null, null));
		if(item.type == 1){
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_openas), 22, null, null));
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_sendto), 23, null, null));
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_sendto_all), 80, null, null));
		}
		
		// Some extensions override mediaType before the archive checks. For example, "book.cbz"
		// becomes 93, which gets extract, see-content and comic items, while "exe" (94) and "obb"
		// (95) get extract only.
		if("exe".equalsIgnoreCase(item.extension)){
			item.mediaType = 94;
		}else if("cbr".equalsIgnoreCase(item.extension)){
			item.mediaType = 92;
		}else if("cbz".equalsIgnoreCase(item.extension)){
			item.mediaType = 93;
		}else if("obb".equalsIgnoreCase(item.extension)){
			item.mediaType = 95;
		}
		
		// 86 gets see-content but no comic item.
		if((item.mediaType & 0xf0) == 80 || item.mediaType == 35){
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_extractzip), 25, null, null));
			if(item.mediaType == 80 || item.mediaType == 85 || item.mediaType == 86 || item.mediaType == 82 || item.mediaType == 92 || item.mediaType == 93
					|| item.mediaType == 35 || item.mediaType == 81){
				oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_see_content_zip), 81, null, null));
				if(item.mediaType != 86){
					oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_open_comic), 82, null, null));
				}
			}
		}
		
		// Files also get hex viewer, text editor and share link; images additionally get resize
		// and comic viewer.
		if(item.type == 1){
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_hexviewer), 30, null, null));
			if((item.mediaType & 0xf0) == 16){
				oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_imgresize), 31, null, null));
				oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_open_comic), 82, null, null));
			}
			oplist.add(new MenuItemInfo(getString(R.string.fun_text_editor), 87, null, null));
			oplist.add(new MenuItemInfo(getString(R.string.popup_menitem_create_share_link), 89, null, null));
		}
		
		int type = item.type;
		cxmenu.setHeaderTitle(item.name);
		// Picks the header icon by type and media group; an image with a loaded thumbnail shows
		// the thumbnail instead of the generic image icon.
		BitmapDrawable icon = item.type == 1
				? (item.mediaType == 32 ? swfIcon
				: (item.mediaType & 0xf0) == 16 ? (item.thumbnail != null ? new BitmapDrawable(item.thumbnail) : imageIcon)
				: (item.mediaType & 0xf0) == 48 ? audioIcon
				: (item.mediaType & 0xf0) == 64 ? movieIcon
				: (item.mediaType & 0xf0) == 80 ? archiveIcon
				: (item.mediaType & 0xf0) == 96 ? docIcon
				: item.mediaType == 33 ? pdfIcon
				: item.mediaType == 35 ? apkIcon
				: item.mediaType == 36 ? htmlIcon : defaultFileIcon)
				: (item.type == 2 ? folderIcon : unknownIcon);
		cxmenu.setHeaderIcon(icon);
		cxmenu.setHeaderVisible(true);
		cxmenu.setItems(oplist);
		cxmenu.setData(item);
		cxmenu.build();
		cxmenu.show();
	}
	
	@Override
	public final boolean isDraggable(int index){
		FileItem clickedItem;
		if (this.viewMode ==0){
			clickedItem=(FileItem)this.listAdapter.getItem(index);
		}else{
			clickedItem=(FileItem)this.gridAdapter.getItem(index);
		}
		// Any real item can be dragged; a null item or ".." cannot.
		return clickedItem!=null && !clickedItem.name.equals("..");
	}
	
	/**
	 * Smoothly scrolls the grid by the first child's top minus half the margin over 300 ms. For
	 * example, a top of 50 px with a 40 px margin scrolls by 30 px. With no child, the exception
	 * is only logged.
	 */
	private void backScrollGridAfterGroup()
	{
		if(scrollMargin==0){
			scrollMargin=(int)CommonUtil.dipToPixel(this, 20.0F);
		}
		try{
			//let's find the visible top of the scroll
			Rect offsetRect =new Rect();
			gridView.getChildAt(0).getHitRect(offsetRect);
			
			int desiredTop=offsetRect.top -scrollMargin/2;
			gridView.smoothScrollBy(desiredTop, 300);
		}catch(Exception e){
			e.printStackTrace();
		}
	} 

	/**
	 * Dismisses the encoding spinner and stops the encoding thread under the textViewer owner,
	 * clearing both fields so a new check can start.
	 */
	final void releaseDialogs(){
		if(this.encodingDialog != null)
		{
			this.encodingDialog.dismiss();
			this.encodingDialog = null;
		}
		
		if(this.encodingThread != null)
		{
			this.encodingThread.stopChecking(textViewer, "encding_checker");
			this.encodingThread = null;
		}
	}
}
