/*
 * Shows a dialog that lists a directory's files and folders, lets the user tick entries, and hands
 * the ticked ones back through a BiCallback as RemoteFile entries plus the current directory path,
 * or as (null, null) on cancel, back-out or media removal. createDialog sets the start path,
 * filter flags, root and callback before show(), so onCreate can wire the views, build the
 * shortcut spinner and load the first directory. Every navigation goes through showDirectory2,
 * which stops the previous FileListAdapter and builds a new one whose ListLoadTask lists, filters
 * and sorts entries off the UI thread. A stack of scroll positions, plus savedPosition and
 * savedOffset, restores the list position when the user climbs back up.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ftp.command.RemoteFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.ShortCutType;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import model.FileItem;

import app.image.ArchiveImageLoader;
import app.image.DisplayOptions;
import app.image.ImageLoader;

import imageoptions.DisplayOptionsFactory;

import app.dialog.DialogHelper2;

import dialog.BiCallback;

import settings.AppSettings;
import common.ScrollPosition;

public class SelectFileBrowserDialog extends RoundCornerAppCompatDialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {

	private final String logTag = SelectFileBrowserDialog.class.getSimpleName();

	private Context context;

	/** 파일 필터링 옵션 */
	private int fileFilterFlags = 14;

	/** dark/light 모드 */
	private boolean useLightTheme;

	private LayoutInflater inflater;
	private File rootDir;
	private File currentDir;
	/**
	 * Set by the first back press, which only shows a toast; a second press closes the dialog.
	 * onKeyUp clears it on any other key, and reloadDirectory clears it too.
	 */
	private boolean backPressedOnce;//뒤로가기 버튼을 한번 눌렀는지 여부

	private String startPath;

	/** 파일 아이템의 썸네일 처리 */
	FileThumbNail thumbNail;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayOptions imageThumbOptions;
	private DisplayOptions apkThumbOptions;
	private DisplayOptions documentThumbOptions;
	public boolean showZipThumbnails = false;

	PathNavigationView pathNavigationView;

	/**
	 * One ScrollPosition is pushed per folder entered from the list and popped when leaving it
	 * through ".." or the back key, so each level regains its scroll place.
	 */
	private Stack pathStack;
	/**
	 * Last touch x coordinate on the list, recorded by the touch listener before the item click
	 * fires, so onItemClick can tell whether the tap landed in the checkbox strip.
	 */
	private int touchX = 0;

	private FileListAdapter fileAdapter;
    private ListView listView;
    private TextView fileInfoText;
    private ScrollView infoScrollView;

	/**
	 * A value of -1 means "scroll to the top"; onPostExecute maps any negative value to position
	 * 0.
	 */
	private int savedPosition = 0;
	private int savedOffset = 0;

	/**
	 * Only affects directory rows; file rows always show their checkbox.
	 */
	private boolean showCheckBoxes = true;

	/** 힌트 텍스트 */
	private String infoText;

	/** 파일 리스트를 보여주는 방식 */
	private int displayMode;

	private MediaReceiver mediaReceiver;

	/** 단축메뉴 */
	private ImageView shortCutButton;
	private Spinner shortCutSpinner;
	private ShortCutAdapter shortCutAdapter;

	private Button okButton;
	private Button cancelButton;

	private BiCallback selectionCallback;

	public SelectFileBrowserDialog(Context context) {
		// rootDir starts as "/", but createDialog overwrites it with the caller's value, which may
		// be null and then switches isRootDirectory to the storage-path check.
		super(context, R.style.Theme_TitledDialog);
		setOnCancelListener(this);
		this.context = context;
		rootDir = new File("/");

		initOptions();
	}
	
	/**
	 * 파일 선택 다이얼로그 생성 및 출력
	 */
	public static SelectFileBrowserDialog showDialog(Context context, String title, String startPath, int fileFilterFlags, File rootDir, BiCallback callback) {
		// Same as createDialog with checkboxes shown on directory rows.
		return createDialog(context, title, startPath, fileFilterFlags, rootDir, true, callback);
	}

	public static SelectFileBrowserDialog createDialog(Context context, String title, String startPath, int fileFilterFlags, File rootDir, boolean showCheckBoxes, BiCallback callback) {
		SelectFileBrowserDialog dlg = new SelectFileBrowserDialog(context);
		dlg.setCanceledOnTouchOutside(false);
		// All fields must be set before show(), because show() runs onCreate, which reads
		// startPath, infoText and the filter flags to build and load the first listing.
		dlg.startPath = startPath;
		dlg.selectionCallback = callback;
		dlg.setTitle(title);
		dlg.setFileFilterFlags(fileFilterFlags);
		dlg.rootDir = rootDir;
		dlg.showCheckBoxes = showCheckBoxes;
		dlg.show();
		return dlg;
	}

	private boolean isRootDirectory(File dir) {
		String filePath = dir.getAbsolutePath();
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		// A non-null rootDir is the only root. With a null rootDir, the external storage path and
		// the filesystem root "/" count as roots instead.
		if (rootDir != null) {
			if (dir.equals(rootDir)) {
				return true;
			}
		} else {
			String scardPath = Environment.getExternalStorageDirectory().getAbsolutePath();//ex) /scard
			// Builds the alternate spelling of the storage path: "/mnt/sdcard" becomes "/sdcard",
			// while "/storage/emulated/0" becomes "/mnt/storage/emulated/0", so either form counts
			// as a root.
			String scardPath2 = (scardPath.startsWith("/mnt/")) ? scardPath.substring(4) : "/mnt" + scardPath;//ex) /scard이 /mnt/scard였으면  /mnt를 뺀다.

			if (filePath.equals(scardPath) || filePath.equals(scardPath2) || filePath.equals("/")) {
				return true;
			}
		}
		return false;
	}

	private void showDirectory2(File dir, File selectedFile) {
		currentDir = dir;

		// The old adapter is stopped so its pending ListLoadTask skips onPostExecute and cannot
		// replace the new listing once it finishes.
		if (fileAdapter != null) {
			fileAdapter.stop();
		}

		fileAdapter = new FileListAdapter(currentDir, selectedFile);
		listView.setAdapter(fileAdapter);

		if (currentDir != null) {
			// Keeps the shortcut spinner and the path bar in step with the directory just opened.
			selectShortCutFor(currentDir);
		}

	}

	/**
	 * 주요폴더 바로가기 설정
	 */
	private void setupShortCuts() {
		int flags = 0;
		if (useLightTheme) {
			// Light theme picks the alternate icon variant from DialogHelper2; the same value is
			// used in selectShortCutFor.
			flags = 2;
		}

		shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
		shortCutAdapter.setLightTheme(useLightTheme);

		shortCutSpinner.setAdapter(shortCutAdapter);
		List<ShortCutItem> items = new ArrayList<ShortCutItem>();

		/** 내부저장소 */
		File innerStoragePath = Environment.getExternalStorageDirectory();
		items.add(new ShortCutItem(ShortCutType.INNER_STORAGE, innerStoragePath.getName(), innerStoragePath.getAbsolutePath(), DialogHelper2.getInnerStorageIcon(flags)));

		/** sd card 경로중 첫 번째 디렉토리만 메뉴에 올린다. EXTERNAL_STORAGE */
		if (AppSettings.sdCardPaths.size() > 0) {
			Vector<File> scardList = AppSettings.sdCardPaths;
			for (File scard : scardList) {
				if (!FileUtil.isEqualsFile(scard, innerStoragePath)) {
					if (scard.isDirectory()) {
						items.add(new ShortCutItem(ShortCutType.EXTERNAL_STORAGE, scard.getName(), scard.getAbsolutePath(), DialogHelper2.getExternalStorageIcon(flags)));
						break;
					}
				}
			}
		}

		/** 루트 위치 */
		File rootDir = new File("/");
		items.add(new ShortCutItem(ShortCutType.SYSTEM_ROOT, "Root", rootDir.getAbsolutePath(), DialogHelper2.getRootIcon(flags)));

		shortCutAdapter.setItems(items);

		// At this point the spinner tag is still null, so the listener ignores this selection;
		// navigation only starts after selectShortCutFor has stored a tag.
		if (items.size() > 0) {
			shortCutSpinner.setSelection(0);
		}
		items.clear();

		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				//실제로 다른 항목을 선택한경우에만 반응하도록한다.
				Object tag = shortCutSpinner.getTag();
				if (tag != null && tag instanceof Integer) {
					if (((Integer) tag).intValue() == position) {
						return;
					}
				} else {
					return;
				}

				ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
				if (item != null) {
					if (item.type == ShortCutType.INNER_STORAGE) {
						ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
					} else if (item.type == ShortCutType.EXTERNAL_STORAGE) {
						ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
					}

					File newPath = new File(item.path);
					// Unreadable targets are skipped silently, leaving the current listing in
					// place while the spinner shows the new choice.
					if (newPath.canRead()) {
						resetScrollPosition();
						showDirectory2(newPath, null);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private void initOptions() {
		imageThumbOptions = new DisplayOptions.ImageOptionsBuilder().defaults().cacheInMemory(true).build();

		apkThumbOptions = DisplayOptionsFactory.createApkOptions();
		documentThumbOptions = DisplayOptionsFactory.createDocumentOptions();
	}

	private void reloadDirectory() {
		backPressedOnce = false;
		showDirectory2(currentDir, null);
	}

	private void resetScrollPosition() {
		// -1 tells onPostExecute to scroll to the top of the next listing instead of a restored
		// position.
		savedPosition = -1;
		savedOffset = 0;
	}

	private void saveScrollPosition() {
		// Records the first visible row and its pixel offset from the top, so returning restores
		// the exact place, not just the row.
		int currentPosition = this.listView.getFirstVisiblePosition();
		View v = this.listView.getChildAt(0);
		int offset = (v == null) ? 0 : v.getTop();

		pathStack.push(new ScrollPosition(currentPosition, offset));
	}

	private void selectShortCutFor(File selFile) {
		int flags = useLightTheme ? 2 : 0;
		
		// Files never change the spinner or the path bar; only directories are matched against
		// shortcuts.
		if (selFile.isDirectory()) {
			// 우선 현재폴더를 직접 가리키는 항목이 있는지 척줓해본다.
			// SD카드등과 같이 shortCut 목록에 포함된 폴더에 들어갔을때는
			// shortCuts목록을 새로 구성할 필요가 없다.
			int pos = -1;
			for (int i = 0; i < shortCutAdapter.getCount(); i++) {
				ShortCutItem compareItem = (ShortCutItem) shortCutAdapter.getItem(i);
				if (FileUtil.isEqualsFile(selFile.getAbsolutePath(), compareItem.path)) {
					pos = i;
					break;
				}
			}

			if (pos >= 0) {
				//현재 경로를 직접 가르키는 shortCut Item이 있을때
				shortCutSpinner.setTag(Integer.valueOf(pos));
				shortCutSpinner.setSelection(pos);
			} else {
				//명시적으로 가르키는 shortCut item이 없을때

				//이전에 삭제되지 않은 탐색폴더가 있을때는 삭제해준다.
				ShortCutAdapter adapter = shortCutAdapter;
				ShortCutItem item = (ShortCutItem) adapter.getItem(adapter.getCount() - 1);
				if (item.type == ShortCutType.NORMAL_FOLDER) {
					adapter.getItems().remove(item);
				}
				ShortCutItem shortCutItem = new ShortCutItem(ShortCutType.NORMAL_FOLDER, selFile.getName(), selFile.getAbsolutePath(), DialogHelper2.getFolderIcon(flags), rootDir);
				adapter.addItem(shortCutItem);
				
				//아이템 항목이 추가후에 해당 아이템위치 선택
				shortCutSpinner.setTag(Integer.valueOf(adapter.getCount() - 1));
				shortCutSpinner.setSelection(adapter.getCount() - 1);
			}
			pathNavigationView.setText(selFile.getAbsolutePath());
		}
	}

	/**
	 * 파일 필터링 옵션 변경 
	 */ 
	public void setFileFilterFlags(int flags) {
		fileFilterFlags = flags;
	}

	@Override
	public void onBackPressed() {
		// First press only warns; the dialog closes on the second consecutive back press.
		if (!backPressedOnce) {
			backPressedOnce = true;
			ToastUtil.show(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling always reports (null, null) so the caller learns the dialog ended without a
		// choice.
		selectionCallback.onResult(null, null);

		// onStop also unregisters; nulling the field here keeps the two paths from unregistering
		// the same receiver twice.
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {

		final int viewId = v.getId();

		if (viewId == R.id.ok) {
			ArrayList<RemoteFile> selectedItems = new ArrayList<RemoteFile>();

			if (fileAdapter != null) {
				int count = fileAdapter.getCount();
				for (int i = 0; i < count; i++) {
					Object obj = fileAdapter.getItem(i);
					if (obj instanceof FileItem) {
						FileItem item = (FileItem) obj;
						// Only ticked and readable entries are returned; "." and ".." are skipped
						// even if marked. Files and directories get different RemoteFile type
						// codes, each carrying the item's path and size.
						if (item.selected && item.file.canRead()) {
							String fileName = item.name;
							String fullPath = item.path;

							if (fileName.equals(".") || fileName.equals("..")) {
								continue;
							}

							if (item.file.isFile()) {
								RemoteFile r = new RemoteFile(fullPath, 2, item.size);

								selectedItems.add(r);
							} else if (item.file.isDirectory()) {
								RemoteFile r = new RemoteFile(fullPath, 4, item.size);

								selectedItems.add(r);
							}
						}
					}
				}
			}

			if (selectedItems.size() > 0) {
				RemoteFile[] array = selectedItems.toArray(new RemoteFile[selectedItems.size()]);
				// The current directory path goes along with the selection so the caller knows
				// where the entries were picked.
				selectionCallback.onResult(array, currentDir.getAbsolutePath());
			} else {
				//받고자 하는 데이터가 없을때는 null 전송
				selectionCallback.onResult(null, null);
			}
			this.dismiss();
		} else if (viewId == R.id.cancel) {
			selectionCallback.onResult(null, null);

			this.dismiss();
		} else if (viewId == R.id.shortCutBtn) {
			// Opening the spinner on a destroyed context or a hidden dialog is avoided; any error
			// from performClick is only logged.
			if (ActivityUtil.isContextDestroyed(context)) {
				return;
			}

			if (!isShowing()) {
				return;
			}
			try {
				shortCutSpinner.performClick();
			} catch (Exception e) {
				LogUtil.e(logTag, "Error performing spinner click", e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is added, so this precedes
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		
		useLightTheme = ThemeUtil.isUsingLightTheme(context);

		setContentView(R.layout.select_file_browser_dialog);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, (useLightTheme) ? DialogHelper2.getDialogIcon(2) : DialogHelper2.getDialogIcon(0));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		displayMode = AppSettings.getInstance().listDisplayMode;


		pathStack = new Stack<ScrollPosition>();
		
		boolean isDarkMode = !useLightTheme;
		
		/** 다이얼로그의 title widget에 대한 스크롤 처리 */
		TextView title = (TextView) findViewById(android.R.id.title);
		if (title != null) {
			try {
				// Marquee scrolling of a long title only runs while the TextView is focused, hence
				// the focus requests.
				title.setSingleLine(true);
				title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				title.setMarqueeRepeatLimit(-1);
				title.setFocusable(true);
				title.setFocusableInTouchMode(true);
				title.requestFocus();
			} catch (Exception ex) {
				LogUtil.e(ex);
			}
		}

		shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);

		/** 현재위치 */
		pathNavigationView = (PathNavigationView) findViewById(R.id.currentDir);
		pathNavigationView.setDarkMode(isDarkMode);
		
		
		/** 확인 및 취소 버튼 영역 */
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		
		/** 파일리스트 목록 구성 */
		listView = (ListView) this.findViewById(R.id.listview);

		/** 반환되는 파일에 대한 정보 */
		fileInfoText = (TextView) findViewById(R.id.fileInfoTv);
		infoScrollView = (ScrollView) findViewById(com.dalvero.myedit.R.id.scrollView);
		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				int contentWidth = listView.getWidth();
				// Taps within the right-most 99 pixels belong to the row checkbox. Example: width
				// 1080, touchX 1000 gives 80, which is under 100, so the click is ignored and only
				// the checkbox toggles.
				if (contentWidth > 0 && touchX > 0) {
					int validAreaWidth = contentWidth - touchX;
					if (validAreaWidth < 100) {
						//select checkbox widget 영역에 대한 터치때문에 실행된 경우 아무런 작업을 하지 않는다.
						return;
					}
				}

				if (position > -1) {
					Object obj = fileAdapter.getItem(position);
					if (obj instanceof FileItem) {
						FileItem item = (FileItem) obj;
						File f = item.file;
						// Only existing directory items navigate; file rows do nothing on a tap.
						if (f.exists() && item.type == 2) {
							if (item.name.equals("..")) {
								resetScrollPosition();
								// Going up through ".." pops the scroll place saved when this
								// folder was entered; entering a folder pushes the current place
								// and starts the new one at the top.
								if (!pathStack.isEmpty()) {
									ScrollPosition pos = (ScrollPosition) pathStack.pop();
									savedPosition = pos.position;
									savedOffset = pos.offset;
								}
							} else {
								saveScrollPosition();
								resetScrollPosition();
							}
							// The folder being left is passed as selectedFile, so when moving up,
							// collectFiles highlights it in the parent listing.
							showDirectory2(f, currentDir);
						}
					}
				}
			}
		});


		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touchX = (int) event.getX();
				return false;
			}
		});

		pathNavigationView.setOnPathClickListener(new PathNavigationView.OnPathClickListener() {

			@Override
			public void onPathClick(String path, int index) {
				File newPath;
				// Normalises the clicked segment path: "sdcard/Download/" becomes
				// "/sdcard/Download" before it is opened.
				path = StringUtils.trimEnd(path, File.separatorChar);
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				resetScrollPosition();
				newPath = new File(path);
				showDirectory2(newPath, currentDir);
			}
		});

		setOnCancelListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		shortCutButton.setOnClickListener(this);


		currentDir = new File(startPath);

		/** Media Receiver 등록 */
		mediaReceiver = new MediaReceiver();
        // From API 33 the receiver is registered with an explicit export flag; older versions use
        // the plain overload.
        if (Build.VERSION.SDK_INT < 33) {
        	context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
        	context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

        // The inflater and thumbnail helper must exist before the first listing, because getView
        // uses both.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbNail = FileThumbNail.create(context);

		// The hint area is shown only when infoText has been set; otherwise its scroll view takes
		// no space.
		if (TextUtils.isEmpty(infoText)) {
			infoScrollView.setVisibility(View.GONE);
        }else {
        	infoScrollView.setVisibility(View.VISIBLE);
        	fileInfoText.setText(infoText);
        }

		// Shortcuts are built before reloadDirectory because showDirectory2 calls
		// selectShortCutFor, which reads shortCutAdapter and the spinner.
		setupShortCuts();

		reloadDirectory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.v(logTag, "onKeyDown: " + keyCode + "/" + event + " | " + currentDir);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back climbs one directory until a root is reached; at a root or without a
				// parent, the key falls through to the default handling and the double-press close
				// in onBackPressed.
				if (!isRootDirectory(currentDir) && currentDir.getParentFile() != null) {
					File parent = currentDir.getParentFile();
					showDirectory2(parent, currentDir);
					// The scroll values are restored after showDirectory2 returns; the new adapter
					// reads them only when its load task posts the result.
					resetScrollPosition();
					if (!pathStack.isEmpty()) {
						ScrollPosition pos = (ScrollPosition) pathStack.pop();
						savedPosition = pos.position;
						savedOffset = pos.offset;
					}
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any other key breaks the back-press sequence, so closing needs two back presses in a
		// row.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressedOnce = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The receiver is dropped when the dialog stops so it holds no reference to the context
		// after the dialog is gone.
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	/**
	 * Each instance lists one directory. items holds what the list shows, starting with the ".."
	 * entry; collectedItems is filled by ListLoadTask and only moved into items in onPostExecute,
	 * so the list shows just ".." while loading.
	 */
	private class FileListAdapter extends BaseAdapter implements android.view.View.OnClickListener {

		private ArrayList items;
		private ArrayList collectedItems;
		private boolean stopped;

		private File directory;
		protected File selectedFile;
		protected boolean directoryOnly;

		public FileListAdapter(File directory, File selectedFile) {
			if (selectedFile != null) {
				// directoryOnly turns true when the item to highlight is a file; collectFiles then
				// skips highlighting, since it only matches directory names.
				directoryOnly = selectedFile.isFile();
			}
			stopped = false;
			items = new ArrayList(150);
			collectedItems = new ArrayList(150);

			LogUtil.v(logTag, "showDirectory( " + directory + " )");
			this.directory = directory;
			this.selectedFile = selectedFile;

			// Missing or non-directory paths leave the list empty, without even a ".." entry, and
			// no load task is started.
			if (!directory.exists()) {
				LogUtil.w(logTag, "Attepted traversing to non-existing path: " + directory);
				return;
			}
			if (!this.directory.isDirectory()) {
				LogUtil.w(logTag, "Attempted traversing to non-directory path: " + directory);
				return;
			}
			// Root directories get no ".." row, so the user cannot climb above rootDir from the
			// list.
			if (!isRootDirectory(this.directory)) {
				File parent = directory.getParentFile();
				FileItem item = new FileItem(parent, 2, 0, true, "..");
				items.add(item);
			}
			new ListLoadTask(this).startTask(new Void[]{null});
		}

		public void stop() {
			stopped = true;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int pos) {
			if (pos >= 0 && pos < items.size()) {
				return items.get(pos);
			}
			return null;
		}

		public long getItemId(int pos) {
			return pos;
		}
		
		private TextView sizeText;
		private TextView nameText;
		private TextView fileInfoText;
		private ImageView fileIcon;
		private CheckBox checkBox;
		private ColorStateList textColors;

		public View getView(int pos, View convertView, ViewGroup parent) {

			View view = null;
			if (convertView == null) {
				int resId = R.layout.select_file_browser_item;
				if (displayMode == 1) {
					resId = R.layout.select_file_browser_item_fullname;
				}
				view = (RelativeLayout) inflater.inflate(resId, parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}

			Object item = getItem(pos);
			if (item instanceof FileItem) {
				FileItem thb = (FileItem) item;

				// Items are filled lazily at first display, so only rows that are actually shown
				// pay for size and info text.
				if (!thb.infoFilled) {//item의 정보를 채우지 않았을경우
					FileUtil.fillItemfoForViewingOnDialog(context, thb, true, displayMode);//정렬이 완료된 후에도 아이템 정보를 채우지 않았으면 채운다.
				}

				sizeText = (TextView) view.findViewById(R.id.file_size);
				nameText = (TextView) view.findViewById(R.id.file_name);
				fileInfoText = (TextView) view.findViewById(R.id.file_info);

				fileIcon = (ImageView) view.findViewById(R.id.file_icon);
				checkBox = (CheckBox) view.findViewById(R.id.file_selchk);
				// The default colours are captured once from the first row, so a recycled row that
				// showed the highlight colour can be reset for an unhighlighted item.
				if (textColors == null) {
					textColors = nameText.getTextColors();
				}

				String fname = thb.name;
				nameText.setText(fname);
				nameText.setTextColor(textColors);
				fileIcon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(pos));

				if (thb.type == 1) {
					// The upper four bits of the media type choose the video (0x40) or audio (0x30)
					// thumbnail branch below.
					int ext_icon_type = thb.mediaType & 0xf0;
					// A type icon is set first; the branches below may then replace it with a
					// thumbnail loaded asynchronously, keyed by the row position tagged on the
					// icon.
					thumbNail.setImageDrawable(fileIcon, thb.mediaType);

					/** 파일 확장자별 썸네일 표시 */
					if (thb.mediaType == 17 || thb.mediaType == 18
							|| thb.mediaType == 19
							|| thb.mediaType == 22) {
						String imageUri = Uri.fromFile(thb.file).toString();
						imageLoader.displayImage(imageUri, fileIcon, imageThumbOptions, pos, null);
					} else if (thb.mediaType == 80 && showZipThumbnails) {
						String imageUri = Uri.fromFile(thb.file).toString();
						imageLoader.displayNetworkImage(imageUri, ArchiveImageLoader.ArchiveType.ZIP, fileIcon, imageThumbOptions, pos, null);
					} else if (ext_icon_type == 0x40) {
						if (apkThumbOptions != null) {
							String imageUri = Uri.fromFile(thb.file).toString();
							imageLoader.displayVideoFrame(imageUri, fileIcon, apkThumbOptions, pos, null);
						}
					} else if (ext_icon_type == 0x30) {
						String imageUri = Uri.fromFile(thb.file).toString();
						imageLoader.displayAudio(imageUri, fileIcon, documentThumbOptions, pos, null);
					}

					sizeText.setText(thb.sizeText);
					sizeText.setVisibility(View.VISIBLE);
					fileInfoText.setText(thb.infoText);
					fileInfoText.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.VISIBLE);
				} else if (thb.type == 2) {
					fileIcon.setImageDrawable(thumbNail.mFolderDrawable);
					fileInfoText.setText(thb.infoText);
					fileInfoText.setVisibility(View.VISIBLE);
					sizeText.setVisibility(View.INVISIBLE);
					// The ".." row never gets a checkbox or info text, so it cannot be selected.
					if (!fname.equals("..")) {
						if (showCheckBoxes) {//추가하기 선택모드 일때는 선책창을 표시한다.
							checkBox.setVisibility(View.VISIBLE);
						} else {
							checkBox.setVisibility(View.GONE);
						}
						fileInfoText.setVisibility(View.VISIBLE);
					} else {
						checkBox.setVisibility(View.GONE);
						fileInfoText.setVisibility(View.INVISIBLE);
					}
					if (thb.highlighted) {
						nameText.setTextColor(0xffc0aa2c);
					}
				} else {
					fileIcon.setImageDrawable(thumbNail.mUnknownDrawable);
					sizeText.setVisibility(View.INVISIBLE);
					fileInfoText.setVisibility(View.INVISIBLE);
					checkBox.setVisibility(View.GONE);
				}
				// The row position is stored on the checkbox so onClick can find the item; the
				// checked state is set on every call because recycled rows keep the previous row's
				// state.
				checkBox.setTag(Integer.valueOf(pos));
				checkBox.setOnClickListener(this);

				if (thb.selected) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
			}

			return view;
		}

		public void onClick(View v) {
			if (v instanceof CheckBox) {
				try {
					CheckBox cb = (CheckBox) v;
					Object obj = cb.getTag();
					if (obj != null) {
						Integer index = (Integer) obj;
						Object data = getItem(index.intValue());
						if (data instanceof FileItem) {
							FileItem ld = (FileItem) data;
							if (ld != null) {
								// The tick is written back to the item, which is what the OK
								// button reads when gathering the selection.
								ld.selected = cb.isChecked();
							}
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}

			}
		}

		private class ListLoadTask extends CommonTask<Void, Void, Void> {

			private FileListAdapter adapter;

			public ListLoadTask(FileListAdapter adapter) {
				this.adapter = adapter;
			}

			private boolean __isStop() {
				// True once the adapter was replaced through showDirectory2 or the task was
				// cancelled; onPostExecute and the delayed scroll both check it.
				return stopped || isCancelled();
			}

			public void collectFiles(File[] sourceFiles) {

				List<FileItem> files = new ArrayList<FileItem>();
				List<FileItem> dirs = new ArrayList<FileItem>();

				for (File f : sourceFiles) {
					if (f.isFile()) {
						// Bit 2 of the filter flags admits files and bit 4 admits directories;
						// entries that are neither file nor directory are never listed.
						if ((fileFilterFlags & 2) == 2) {
							FileItem item = new FileItem(f);
							item.type = 1;

							files.add(item);
						}
					} else if (f.isDirectory()) {
						if ((fileFilterFlags & 4) == 4) {
							FileItem item = new FileItem(f);
							item.type = 2;

							try {
								String[] flist = f.list();
								if (flist != null) {
									// childCount stays at its default when list() returns null, as
									// it does for unreadable folders.
									item.childCount = flist.length;
								}
							} catch (Exception e) {
								item.childCount = 0;
								LogUtil.e(e);
							}

							if (adapter.selectedFile != null && !adapter.directoryOnly) {
								String sel = adapter.selectedFile.getName();
								if (sel.equals(item.name)) {
									item.highlighted = true;
									// Clearing selectedFile ensures only the first directory with
									// the matching name is highlighted.
									adapter.selectedFile = null;
								}
							}
							dirs.add(item);
						}
					}
				}

				Comparator<FileItem> fileNameCompare = new Comparator<FileItem>() {
					public int compareByName(FileItem item1, FileItem item2) {
						return item1.file.getName().compareToIgnoreCase(item2.file.getName());
					}

					@Override
					public int compare(FileItem lhs, FileItem rhs) {
						return compareByName(lhs, rhs);
					}
				};

				// Names are compared case-insensitively; directories are appended before files, so
				// folders always come first.
				Collections.sort(files, fileNameCompare);
				Collections.sort(dirs, fileNameCompare);

				for (FileItem item : dirs) {
					collectedItems.add(item);
				}
				for (FileItem item : files) {
					collectedItems.add(item);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				File[] sourceFiles = null;
				
				try {
					sourceFiles = directory.listFiles();
				} catch (Exception ex) {
					LogUtil.e(ex);
				}
				// An empty or unreadable directory returns early; onPostExecute still runs and
				// leaves only the ".." row.
				if (sourceFiles == null || sourceFiles.length == 0) {
					return null;
				}
				
				if (stopped) {
					cancel(true);
					return null;
				}

				/** 하위디렉토리 count 채우기 */
				collectFiles(sourceFiles);
				if (stopped) {
					cancel(true);
					return null;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (__isStop() == false) {
					items.addAll(collectedItems);
					// The adapter is set again before notifying so the list shows this adapter
					// even if it was reattached in the meantime.
					listView.setAdapter(adapter);

					notifyDataSetChanged();

					int pos = savedPosition < 0 ? 0 : savedPosition;


					// The position is applied now and again 100 ms later, because the first call
					// may run before the list has laid out its new rows; the delayed call is
					// skipped if this adapter has been replaced.
					listView.setSelectionFromTop(pos, savedOffset);
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (__isStop()) {
								return;
							}
							int pos = savedPosition < 0 ? 0 : savedPosition;
							listView.setSelectionFromTop(pos, savedOffset);
						}
					};
					listView.postDelayed(r, 100);
				}

				// Drops the task's reference to the adapter once the result is delivered.
				adapter = null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
		}
	}

	private class MediaReceiver extends BroadcastReceiver {

		public IntentFilter createFilter() {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry file: URIs, so the filter needs the "file" scheme or these
			// actions would not match.
			iFilter.addDataScheme("file");
			return iFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(logTag, "Received MEDIA event: " + intent);
			// Storage removal ends the dialog with a (null, null) result, unless it is already
			// hidden or its owning activity is finishing.
			if (isShowing()) {
				Context ownerContext = SelectFileBrowserDialog.this.context;
				if (ownerContext != null && ownerContext instanceof Activity) {
					if (((Activity) ownerContext).isFinishing()) {
						return;
					}
				}
				selectionCallback.onResult(null, null);

				try {
					SelectFileBrowserDialog.this.dismiss();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
}
