/*
 * Shows a full-screen dialog for choosing a folder and typing a file name, then reports the result
 * through a ResultCallback2. The OK button sends a String[1] holding the folder plus the name;
 * cancelling, the Cancel button or a media-removal broadcast sends null instead. Every way of
 * moving between folders goes through browseTo: the path bar, the shortcut spinner, the mount
 * list, tapped folder entries and the BACK key. browseTo swaps in a fresh list or grid adapter,
 * whose DirectoryLoadTask reads the folder, sorts folders before files and restores a saved scroll
 * place. A stack of ScrollPositions pairs each step into a subfolder with the step back out, and a
 * FilterTask searches the loaded entries so that matches can be highlighted and stepped through.
 */
package org.test.flashtest.editor.hex.ui;

import settings.AppSettings;
import common.ScrollPosition;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.sdcardstatus.ui.custom.PathNavigationView;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import model.FileItem;

import app.sysinfo.StorageStats;

import dialog.ResultCallback2;

import app.dialog.MenuItem2;
import app.dialog.DialogHelper2;

public class HexFileSaveDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

	private Context context;
	private ProgressBar loadingBar;
	private Spinner shortCutSpinner;
	private ImageView shortCutButton;
	private ShortCutAdapter shortCutAdapter;
	private LayoutInflater inflater;
	private ListView listView;
	private GridView gridView;
	/**
	 * Folder being shown; browseTo sets it, and the OK button joins it with the typed name.
	 */
	private File currentDir;

	private ListBrowserAdapter listAdapter;
	private GridBrowserAdapter gridAdapter;
	/**
	 * The only filter search in flight; each new query stops the previous one before starting its
	 * own.
	 */
	private FilterTask filterTask;
	private EditText filterEdit;
	private ImageView filterIcon;
	private ViewGroup filterMoveLayout;
	/**
	 * Drawable ids for the filter toggle: the on icon shows while the filter box is open or after
	 * a search, the off icon once the box closes.
	 */
	private int filterOnIcon, filterOffIcon;
	private Button okButton;
	private Button cancelButton;
	private EditText fileNameEdit;
	private ImageButton mountListButton;
	private PathNavigationView pathNavigator;
	private SystemDetailDialog detailDialog;
	private FileThumbNail thumbNail;
	private String initialPath;

	private int fileDisplayMode;
	/**
	 * Bit flags read by DirectoryLoadTask.collectItems: bit 2 lets files into the listing and bit
	 * 4 lets folders in, so the default 14 lists both.
	 */
	private int filterFlags = 14;
	/**
	 * Index of the first row to show after the next load; negative values mean the top, because
	 * DirectoryLoadTask clamps them to 0.
	 */
	private int scrollPosition = 0;
	/**
	 * Pixel offset paired with scrollPosition: a child's top for the list, or the top of the
	 * child's visible rectangle for the grid.
	 */
	private int scrollOffset = 0;
	private Rect visibleRect = new Rect();
	/**
	 * Holds one ScrollPosition per step into a subfolder; it is popped when stepping back out with
	 * the '..' entry or BACK.
	 */
	private Stack pathStack;
	/**
	 * Read from AppSettings in onCreate; decides which of the two views and adapters the rest of
	 * the code uses.
	 */
	private boolean listMode;
	/**
	 * Index into matchPositions of the match last scrolled to; -1 before any match is visited.
	 */
	private int matchIndex = -1;
	/**
	 * Lowercased filter query that both adapters use to highlight names; an empty value means no
	 * highlighting.
	 */
	private String filterText = "";
	/**
	 * Adapter positions, in list order and stored as Integers, of entries whose names contain the
	 * query.
	 */
	private ArrayList matchPositions = new ArrayList();
	private int highlightColor;
	private int highlightBgColor = 0xff8dfd73;
	/**
	 * Set by the first BACK that reaches onBackPressed, so the second one closes the dialog; any
	 * other key release and every reload clear it.
	 */
	private boolean backPressedOnce;
	/**
	 * Receives the outcome; onCancel and the media receiver null it after reporting, so those
	 * paths report at most once.
	 */
	private ResultCallback2 resultCallback;
	private MediaEventReceiver mediaReceiver;
	private ResultCallback2 detailCallback;
	private boolean lightTheme;
	/**
	 * Folder above which navigation stops; isRootDir compares against it, and no '..' entry is
	 * added for it.
	 */
	private File rootDir;
	private boolean okButtonVisible;
	private String okText;

	public HexFileSaveDialog(Context context) {
		super(context);
		this.context = context;
		this.rootDir = new File("/");
		this.okButtonVisible = true;
		this.okText = context.getString(R.string.ok);
	}

	/**
	 * Binds the click listener of the path navigation bar.
	 */
	private void bindPathListener() {
		// Turns a tapped path segment into an absolute folder by trimming trailing separators and
		// adding a leading slash, so 'sdcard/Download/' becomes '/sdcard/Download'. The current
		// folder is passed as parent, so its entry is highlighted if it is listed in the new
		// folder.
		pathNavigator.setOnPathClickListener((path, index) -> {
			String p = StringUtils.trimEnd(path, File.separatorChar);
			if (!p.startsWith("/")) {
				p = "/" + p;
			}
			HexFileSaveDialog.this.resetScroll();
			HexFileSaveDialog.this.browseTo(new File(p), currentDir);
		});
	}

	/**
	 * Builds the dialog and copies the options onto it before show(), because onCreate, which runs
	 * during the first show, reads initialPath, okText and okButtonVisible. The left-icon window
	 * feature is requested here, while the content has not been set yet. The callback later gets a
	 * one-element String array holding the chosen path, or null.
	 */
	public static HexFileSaveDialog createAndShow(Context context, String title, String currentFilePath, int filterFlags, String okText,
			boolean okButtonVisible, ResultCallback2 callback) {
		HexFileSaveDialog dlg = new HexFileSaveDialog(context);
		dlg.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		dlg.initialPath = currentFilePath;
		dlg.resultCallback = callback;
		dlg.setTitle(title);
		dlg.setFilterFlags(filterFlags);
		dlg.okButtonVisible = okButtonVisible;
		dlg.okText = okText;
		dlg.show();
		return dlg;
	}

	/**
	 * Creates the mount-list dialog once and reuses it after that. Its callback takes an Integer
	 * position matching the ids showMountList gives: -1 opens '/', an index opens that entry of
	 * AppSettings.externalStorages, and an index past the end of that list is ignored. The folder
	 * opens only if it still exists and is a directory; the scroll is reset and no parent is
	 * highlighted.
	 */
	private void ensureDetailDialog() {
		if (detailDialog != null)
			return;
		if (detailCallback == null) {
			detailCallback = new ResultCallback2() {

				public void handleSelection(Integer pos) {
					if (pos != null) {
						try {
							File file;
							if (pos == -1) {
								file = new File("/");
							} else if (pos >= AppSettings.externalStorages.size()) {
								return;
							} else {
								file = AppSettings.externalStorages.get(pos);
							}
							if (file != null && file.exists() && file.isDirectory()) {
								HexFileSaveDialog.this.resetScroll();
								HexFileSaveDialog.this.browseTo(file, null);
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}

				@Override
				public void run(Object result) {
					handleSelection((Integer) result);
				}

			};
		}

		detailDialog = new SystemDetailDialog(context, null, detailCallback);
		detailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	/**
	 * Decides whether navigation may go any higher. With rootDir set, only a folder equal to it
	 * counts. Without rootDir, the external storage path counts with or without a leading '/mnt',
	 * so '/mnt/sdcard' also matches '/sdcard', and '//' counts as well.
	 */
	private boolean isRootDir(File dir) {
		String szDir = dir.getAbsolutePath();
		if (TextUtils.isEmpty(szDir))
			return false;
		if (rootDir != null) {
			if (dir.equals(rootDir))
				return true;
		} else {
			String szExtRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			String szExtRoot2 = szExtRoot;
			if (szExtRoot.startsWith("/mnt/")) {
				szExtRoot2 = szExtRoot.substring(4);
			} else {
				szExtRoot2 = "/mnt/" + szExtRoot;
			}
			if (szDir.equals(szExtRoot) || szDir.equals(szExtRoot2) || szDir.equals("//"))
				return true;
		}
		return false;
	}

	/**
	 * Central navigation step used by every path. It clears the filter query, makes dir current,
	 * and stops any load still running in the old adapter so those results cannot land late. It
	 * then builds a new adapter, whose constructor starts loading. parentDir is the folder being
	 * left, and a listed entry with the same name gets highlighted. A null dir is ignored.
	 */
	private void browseTo(File dir, File parentDir) {
		if (dir == null)
			return;
		filterText = "";
		currentDir = dir;
		if (listMode) {
			if (listAdapter != null) {
				listAdapter.cancelLoad();
			}
			listAdapter = new ListBrowserAdapter(currentDir, parentDir);
		} else {
			if (gridAdapter != null) {
				gridAdapter.cancelLoad();
			}
			gridAdapter = new GridBrowserAdapter(currentDir, parentDir);
		}
		// Brings the spinner and the path bar in line with the new folder.
		selectShortCut(currentDir);
	}

	/**
	 * Fills the spinner with three kinds of entry in order: internal storage first, then at most
	 * one external storage, then the filesystem root. The external storage used is the first one
	 * that differs from internal storage and is a folder.
	 */
	private void setupShortCuts() {
		int theme = 0;
		if (lightTheme)
			theme = 2;
		shortCutAdapter = new ShortCutAdapter(getContext(), 3, true);
		shortCutAdapter.setLightTheme(lightTheme);
		shortCutSpinner.setAdapter(shortCutAdapter);
		ArrayList items = new ArrayList();
		File storage = Environment.getExternalStorageDirectory();
		ShortCutItem sitem = new ShortCutItem(ShortCutItem.ShortCutType.INNER_STORAGE, storage.getName(), storage.getAbsolutePath(), DialogHelper2.getPhoneIcon(theme));
		items.add(sitem);
		File root;
		if (AppSettings.externalStorages.size() > 0) {
			for (File storageDir : AppSettings.externalStorages) {
				// not displayed in short cut if external storage is same with internal or not a folder
				if (FileUtil.isEqualsFile(storageDir, storage) || !storageDir.isDirectory()) {
					continue;
				}
				sitem = new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, storageDir.getName(), storageDir.getAbsolutePath(), DialogHelper2.getSdCardIcon(theme));
				items.add(sitem);
				break;
			}
		}
		root = new File("/");
		sitem = new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", root.getAbsolutePath(), DialogHelper2.getDataUsageIcon(theme));
		items.add(sitem);

		shortCutAdapter.setItems(items);
		// Nothing has set the spinner tag yet, so this first selection does not make the listener
		// browse.
		if (items.size() > 0) {
			shortCutSpinner.setSelection(0);
		}
		items.clear();

		shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The tag holds the position selectShortCut last set, and only a selection that
				// differs from it counts as a user choice. This keeps programmatic setSelection
				// calls from browsing again. For example, selectShortCut sets tag 2 and selects 2,
				// so the listener returns; if the user then picks 0, that differs and the path
				// opens.
				Object obj = shortCutSpinner.getTag();
				if (obj != null && obj instanceof Integer && ((Integer) obj) != position) {
					ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
					if (item != null) {
						ShortCutItem.ShortCutType type = item.type;
						if (type == ShortCutItem.ShortCutType.INNER_STORAGE) {
							ToastUtil.show(getContext(), R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
						} else if (type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE) {
							ToastUtil.show(getContext(), R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
						}
						File file = new File(item.path);
						// Targets that cannot be read are skipped, leaving the current folder in
						// place.
						if (file.canRead()) {
							HexFileSaveDialog.this.resetScroll();
							browseTo(file, null);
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
	 * Reloads the current folder with no parent to highlight and keeps scrollPosition as it is.
	 */
	private void reload() {
		backPressedOnce = false;
		browseTo(currentDir, null);
	}

	/**
	 * Resets the scroll place so the next load starts at the top.
	 */
	private void resetScroll() {
		this.scrollPosition = -1;
		this.scrollOffset = 0;
	}

	/**
	 * Records where the current view is scrolled before entering a subfolder, so that the matching
	 * pop can restore it. For the list, the offset is the first child's top, which is zero or
	 * negative when that row is partly scrolled off. For the grid, it is the top of the child's
	 * visible part. An empty view records an offset of 0.
	 */
	private void saveScrollPosition() {
		if (listMode) {
			int itemIndex = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			int scrollY = (v == null) ? 0 : v.getTop();
			pathStack.push(new ScrollPosition(itemIndex, scrollY));
		} else {
			int itemIndex = gridView.getFirstVisiblePosition();
			View v = gridView.getChildAt(0);
			if (v != null) {
				v.getLocalVisibleRect(visibleRect);
				pathStack.push(new ScrollPosition(itemIndex, visibleRect.top));
			} else {
				pathStack.push(new ScrollPosition(itemIndex, 0));
			}
		}
	}

	/**
	 * Marks dir in the spinner. A shortcut with the same path is selected if one exists. Otherwise
	 * a NORMAL_FOLDER item for dir is appended, after any trailing NORMAL_FOLDER item is removed,
	 * so repeated visits replace the folder entry rather than pile up more. The tag is set before
	 * setSelection so the spinner listener sees the same position and does not browse again. A
	 * non-directory leaves the spinner and the path bar unchanged.
	 */
	private void selectShortCut(File dir) {
		int theme = 0;
		if (lightTheme)
			theme = 2;
		if (!dir.isDirectory())
			return;
		int pos;
		for (pos = 0; pos < shortCutAdapter.getCount(); pos++) {
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(pos);
			if (FileUtil.isEqualsFile(dir.getAbsolutePath(), item.path)) {
				break;
			}
		}
		// When nothing matched, the loop leaves pos equal to the count; -1 marks that case.
		if (pos >= shortCutAdapter.getCount()) {
			pos = -1;
		}
		if (pos >= 0) {
			shortCutSpinner.setTag(pos);
			shortCutSpinner.setSelection(pos);
		} else {
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
			if (item.type == ShortCutItem.ShortCutType.NORMAL_FOLDER) { // prune same normal folder type
				shortCutAdapter.getItems().remove(item);
			}
			item = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, dir.getName(), dir.getAbsolutePath(), DialogHelper2.getFolderIcon(theme), rootDir);
			shortCutAdapter.addItem(item);
			shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
			shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
		}
		pathNavigator.setText(dir.getAbsolutePath());
	}

	/**
	 * Lists the storages in a separate dialog. '/' comes first with id -1 when it is readable.
	 * Each readable entry of AppSettings.externalStorages follows with its index as id, using the
	 * phone icon for the primary external storage and the SD icon for the rest. Picks come back
	 * through detailCallback, and nothing is shown when the storage list is empty.
	 */
	@SuppressWarnings("deprecation")
	public void showMountList() {
		if (AppSettings.externalStorages.size() == 0)
			return;
		ensureDetailDialog();
		File f;
		int theme = 0;
		BitmapDrawable itemIconSdcard = null;
		BitmapDrawable itemIconPhone = null;
		BitmapDrawable itemIconRoot = null;
		// If an icon fails to load, the error is logged and the items are built with whatever
		// icons did load, leaving the others null.
		try {
			if (lightTheme)
				theme = 2;
			itemIconRoot = (BitmapDrawable) context.getResources().getDrawable(DialogHelper2.getDataUsageIcon(theme));
			itemIconPhone = (BitmapDrawable) context.getResources().getDrawable(DialogHelper2.getPhoneIcon(theme));
			itemIconSdcard = (BitmapDrawable) context.getResources().getDrawable(DialogHelper2.getSdCardIcon(theme));
		} catch (Exception e) {
			LogUtil.e(e);
		}
		CharSequence title;
		ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		for (int i = 0; i < AppSettings.externalStorages.size(); i++) {
			// '/' is added only once, in front of the first storage.
			if (i == 0) { // check root
				f = new File("/");
				if (f.exists() && f.canRead()) {
					title = "/";
					BitmapDrawable icon = itemIconRoot;
					MenuItem2 item = new MenuItem2(new SpannableStringBuilder(title), -1, icon, null);
					items.add(item);
				}
			}

			f = AppSettings.externalStorages.get(i);
			if (!f.exists() || !f.canRead())
				continue;
			BitmapDrawable icon = null;
			if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), f)) {
				icon = itemIconPhone;
			} else {
				icon = itemIconSdcard;
			}
			// The title has two lines: the folder name, then its full path.
			title = f.getName() + "\n" + f.getAbsolutePath();
			MenuItem2 item = new MenuItem2(new SpannableStringBuilder(title), i, icon, null);
			items.add(item);
		}
		detailDialog.setCallback(detailCallback);
		detailDialog.setItems(items);
		detailDialog.setTag(null);
		detailDialog.scrollToTop();
		detailDialog.show();
	}

	public void setFilterFlags(int filterFlags) {
		this.filterFlags = filterFlags;
	}

	/**
	 * Closing takes two BACK presses, and the first one only shows a warning. BACK away from the
	 * root is handled in onKeyDown as a step up.
	 */
	@Override
	public void onBackPressed() {
		if (!backPressedOnce) {
			backPressedOnce = true;
			ToastUtil.show(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (filterTask != null) {
			filterTask.stopTask();
		}
		if (resultCallback != null) {
			resultCallback.run(null);
			resultCallback = null;
		}
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			String inputFileName = fileNameEdit.getEditableText().toString().trim();
			// A blank or whitespace-only name keeps the dialog open and puts focus back on the
			// name box.
			if (inputFileName.length() == 0) {
				ToastUtil.show(context, R.string.input_filename, Toast.LENGTH_SHORT);
				fileNameEdit.requestFocus();
				return;
			}
			String[] result = new String[1];
			// The path is the current folder, then '/', then the trimmed name; for example,
			// '/sdcard/Download' and 'dump.bin' give '/sdcard/Download/dump.bin'.
			result[0] = currentDir.getAbsolutePath() + "/" + inputFileName;
			resultCallback.run(result);
			dismiss();
			break;

		case R.id.cancel:
			// Cancel reports null, the same result as a cancelled dialog.
			resultCallback.run(null);
			dismiss();
			break;

		case R.id.mountListBtn:
			// Storage statistics are refreshed before the list is built.
			StorageStats.refresh();
			showMountList();
			break;

		case R.id.shortCutBtn:
			// The spinner popup opens only while the dialog is showing and its context is still
			// alive; any error from opening it is logged.
			if (!(ActivityUtil.isContextDestroyed(context) || !isShowing())) {
				try {
					shortCutSpinner.performClick();
				} catch (Exception e) {
					LogUtil.e("BrowserDialog", "Error performing spinner click", e);
				}
			}
			break;

		case R.id.filterIv: {
			// Closing the filter hides the box and the next-match button, stops the search and
			// clears the query and matches. It then redraws so the highlights disappear.
			if (filterEdit.getVisibility() == View.VISIBLE) {
				filterEdit.setVisibility(View.GONE);
				filterMoveLayout.setVisibility(View.GONE);
				KeyboardUtil.hideKeyBoard(context, filterEdit);
				if (filterTask != null) {
					filterTask.stopTask();
				}
				filterEdit.setText("");
				filterText = "";
				matchIndex = -1;
				matchPositions.clear();
				filterIcon.setImageResource(filterOffIcon);
				if (listMode) {
					listAdapter.notifyDataSetChanged();
				} else {
					gridAdapter.notifyDataSetChanged();
				}
			} else {
				// Opening the filter shows an empty box with the keyboard; results arrive only
				// once text is typed.
				filterEdit.setVisibility(View.VISIBLE);
				KeyboardUtil.showKeyBoard(context, filterEdit, true);
				filterEdit.setText("");
				filterText = "";
				matchIndex = -1;
				matchPositions.clear();
				filterIcon.setImageResource(filterOnIcon);
			}
			break;
		}

		case R.id.filterMoveLayout: {
			// Moves to the next match and wraps round to the first. With three matches, index 2
			// moves to 0, and so does -1. With no matches n becomes 0, but the range check skips
			// scrolling.
			int n = matchIndex + 1;
			if (n >= matchPositions.size()) {
				n = 0;
			}
			matchIndex = n;
			try {
				if (matchIndex >= 0 && matchIndex < matchPositions.size()) {
					if (listMode) {
						listView.setSelection((Integer) matchPositions.get(matchIndex));
					} else {
						gridView.setSelection((Integer) matchPositions.get(matchIndex));
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int deviceTheme = 0;
		lightTheme = ThemeUtil.isUsingLightTheme(context);
		if (lightTheme) {
			deviceTheme = 2;
		}
		filterOnIcon = DialogHelper2.getCancelFilterIcon(deviceTheme);
		filterOffIcon = DialogHelper2.getFilterIcon(deviceTheme);
		int infoIconId;
		// The dark and light themes differ in layout, folder highlight colour and title icon.
		if (!lightTheme) {
			setContentView(R.layout.hexeditor_filesaveas);
			highlightColor = 0xffc0aa2c;
			infoIconId = DialogHelper2.getInfoIcon(2);
		} else {
			setContentView(R.layout.hexeditor_filesaveas_light);
			highlightColor = 0xffff8000;
			infoIconId = DialogHelper2.getInfoIcon(0);
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, infoIconId);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// listMode stays fixed for the dialog's life, and only the matching view remains visible.
		listMode = AppSettings.getInstance().listMode == 0 ? true : false;
		fileDisplayMode = AppSettings.getInstance().fileDisplayMode;
		pathStack = new Stack();
		shortCutSpinner = (Spinner) findViewById(R.id.shortCutSpinner);
		shortCutButton = (ImageView) findViewById(R.id.shortCutBtn);
		pathNavigator = (PathNavigationView) findViewById(R.id.currentDir);
		pathNavigator.setDarkMode(!lightTheme);
		loadingBar = (ProgressBar) findViewById(R.id.loadingBar);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		mountListButton = (ImageButton) findViewById(R.id.mountListBtn);
		fileNameEdit = (EditText) findViewById(R.id.inputFileNameEdit);
		listView = (ListView) findViewById(R.id.listview);
		gridView = (GridView) findViewById(R.id.gridview);
		filterIcon = (ImageView) findViewById(R.id.filterIv);
		filterMoveLayout = (ViewGroup) findViewById(R.id.filterMoveLayout);
		filterEdit = (EditText) findViewById(R.id.filterEd);
		filterIcon.setOnClickListener(this);
		filterMoveLayout.setOnClickListener(this);
		filterEdit.setVisibility(View.GONE);
		filterMoveLayout.setVisibility(View.GONE);
		filterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Queries shorter than two characters, or made only of spaces, are ignored and
				// leave the previous results in place. Otherwise the old search is stopped, the
				// lowercased query becomes filterText for highlighting, and a new search runs over
				// the loaded entries.
				String ft = s.toString();
				if (ft.trim().length() == 0 || ft.length() < 2)
					return;
				if (filterTask != null) {
					filterTask.stopTask();
				}
				filterText = ft.toLowerCase();
				matchPositions.clear();
				matchIndex = -1;
				filterTask = new FilterTask(filterText);
				filterTask.startTask();
			}

		});
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (filterTask != null) {
					filterTask.stopTask();
				}
			}
		};
		setOnCancelListener(onCancelListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Only folder entries (type 2) react to taps, and tapping a file does nothing.
				// Entering a subfolder pushes the current scroll place. The '..' entry pops that
				// place and restores it instead of starting at the top; if the stack is empty, the
				// view starts at the top.
				if (position <= -1)
					return;
				FileItem item = (FileItem) listAdapter.getItem(position);
				if (item == null)
					return;
				File file = item.file;
				if (!file.exists())
					return;
				int type = item.type;
				if (type == 2) {
					HexFileSaveDialog.this.resetScroll();
					if (item.name.equals("..")) {
						if (!pathStack.isEmpty()) {
							ScrollPosition pos = (ScrollPosition) pathStack.pop();
							scrollPosition = pos.position;
							scrollOffset = pos.offset;
						}
					} else {
						HexFileSaveDialog.this.saveScrollPosition();
					}
					browseTo(file, currentDir);
				}
			}
		});
		// Follows the same navigation rules as the list handler, but reads from the grid adapter.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (position <= -1)
					return;
				FileItem item = (FileItem) gridAdapter.getItem(position);
				if (item == null)
					return;
				File file = item.file;
				if (!file.exists())
					return;
				int type = item.type;
				if (type == 2) {
					HexFileSaveDialog.this.resetScroll();
					if (item.name.equals("..")) {
						if (!pathStack.isEmpty()) {
							ScrollPosition pos = (ScrollPosition) pathStack.pop();
							scrollPosition = pos.position;
							scrollOffset = pos.offset;
						}
					} else {
						HexFileSaveDialog.this.saveScrollPosition();
					}
					browseTo(file, currentDir);
				}
			}
		});
		if (listMode) {
			gridView.setVisibility(android.view.View.GONE);
		} else {
			listView.setVisibility(android.view.View.GONE);
		}

		setOnCancelListener(this);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		mountListButton.setOnClickListener(this);
		shortCutButton.setOnClickListener(this);

		// Works out the starting folder and name from initialPath. An existing file opens its
		// folder and puts its name in the box, and an existing folder is used as it is. For a
		// missing path, its parent is used with the last part as the name if the parent exists;
		// otherwise external storage opens. For example, a missing '/sdcard/new.bin' with
		// '/sdcard' present opens '/sdcard' with 'new.bin'.
		currentDir = new File(initialPath);
		if (currentDir.exists()) {
			if (!currentDir.isDirectory()) {
				fileNameEdit.setText(currentDir.getName());
				currentDir = new File(currentDir.getParent());
			}
		} else {
			File pp = currentDir.getParentFile();
			if (pp != null && pp.exists()) {
				fileNameEdit.setText(currentDir.getName());
				currentDir = pp;
			} else {
				currentDir = Environment.getExternalStorageDirectory();
			}
		}

		// move the cursor to the end of the file name
		fileNameEdit.postDelayed(new Runnable() {

			@Override
			public void run() {
				int p = fileNameEdit.getText().length();
				fileNameEdit.setSelection(p, p);
			}
		}, 100);

		// The receiver is registered on the outer context, so onCancel or onStop must unregister
		// it; each nulls the field so this happens once. From TIRAMISU on, the overload that takes
		// an export flag is used.
		mediaReceiver = new MediaEventReceiver();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
		}

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thumbNail = FileThumbNail.create(context);
		okButton.setText(okText);
		if (!okButtonVisible) {
			okButton.setVisibility(View.INVISIBLE);
		}
		setupShortCuts();
		bindPathListener();
		reload();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !isRootDir(currentDir)) {
			browseTo(currentDir.getParentFile(), currentDir);
			HexFileSaveDialog.this.resetScroll();
			if (!pathStack.isEmpty()) {
				ScrollPosition pos = (ScrollPosition) pathStack.pop();
				scrollPosition = pos.position;
				scrollOffset = pos.offset;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key other than BACK resets the double-press confirmation.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressedOnce = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (mediaReceiver != null) {
				context.unregisterReceiver(mediaReceiver);
				mediaReceiver = null;
			}
			if (listAdapter != null && listAdapter.items != null) {
				listAdapter.items.clear();
			}
			if (gridAdapter != null && gridAdapter.items != null) {
				gridAdapter.items.clear();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Holds the state shared by both adapters, which DirectoryLoadTask also reads. items backs the
	 * view, and pendingItems gathers background results until onPostExecute appends them.
	 * parentDir names the folder to highlight and is cleared once matched, and textColors keeps
	 * the default name colours.
	 */
	private abstract class FileListAdapterBase extends BaseAdapter {
		protected ArrayList items;
		protected ArrayList pendingItems;
		protected File dir;
		protected File parentDir;
		protected ColorStateList textColors;
		/**
		 * True when the folder being left is actually a file, which turns highlighting off.
		 */
		protected boolean parentIsFile;

	}

	private class ListBrowserAdapter extends FileListAdapterBase {

		private ImageView iconView;
		private TextView sizeView;
		private TextView nameView;
		private TextView infoView;
		private DirectoryLoadTask loader;

		@SuppressWarnings("unchecked")
		public ListBrowserAdapter(File dir, File parentDir) {
			super();
			if (parentDir != null) {
				this.parentIsFile = parentDir.isFile();
			}
			items = new ArrayList<FileItem>(150);
			pendingItems = new ArrayList<FileItem>(150);

			LogUtil.v("BrowserDialog", "showDirectory( " + dir + " )");
			this.dir = dir;
			this.parentDir = parentDir;
			if (!dir.exists()) {
				LogUtil.w("BrowserDialog", "Attepted traversing to non-existing path: " + dir);
				return;
			} else if (!this.dir.isDirectory()) {
				LogUtil.w("BrowserDialog", "Attempted traversing to non-directory path: " + dir);
				return;
			}
			if (!isRootDir(this.dir)) {
				FileItem fitem = new FileItem(this.dir.getParentFile(), 2, 0, true, "..");
				// Marked as filled so getView does not try to fill details for the '..' entry.
				fitem.infoFilled = true;
				this.items.add(fitem);
			}
			loader = new DirectoryLoadTask(listView, this);
			loader.startTask(new Void[]{null});
		}

		public void cancelLoad() {
			if (loader != null) {
				loader.stopTask();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			if (items == null || i < 0 || i >= items.size()) {
				return null;
			}
			return items.get(i);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				int resId = -1;
				if (!lightTheme) {
					if (HexFileSaveDialog.this.fileDisplayMode == 1) {
						resId = R.layout.file_browser_item_fullname;
					} else {
						resId = R.layout.file_browser_item;
					}
				} else {
					if (HexFileSaveDialog.this.fileDisplayMode == 1) {
						resId = R.layout.file_browser_item_fullname_light;
					} else {
						resId = R.layout.file_browser_item_light;
					}
				}
				view = (RelativeLayout) inflater.inflate(resId, parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}

			FileItem fitem = (FileItem) getItem(position);
			if (fitem != null) {
				if (!fitem.infoFilled)
					FileUtil.fillItemfoForViewing(context, fitem, true, HexFileSaveDialog.this.fileDisplayMode);
				iconView = (ImageView) view.findViewById(R.id.file_icon);
				sizeView = (TextView) view.findViewById(R.id.file_size);
				nameView = (TextView) view.findViewById(R.id.file_name);
				infoView = (TextView) view.findViewById(R.id.file_info);
				// The first row's default colours are kept, so that recycled rows once painted in
				// highlightColor can be reset.
				if (textColors == null) {
					textColors = nameView.getTextColors();
				}
				// Highlights the first case-insensitive occurrence of the query in the display
				// name, using a highlightBgColor background and black text. For example, query
				// 'ab' in 'Lab.txt' marks characters 1 to 3.
				int matchStart = -1;
				if (StringUtils.isNotNull(filterText)) {
					matchStart = fitem.displayName.toLowerCase().indexOf(filterText);
				}
				if (matchStart >= 0) {
					int matchEnd = matchStart + filterText.length();
					SpannableStringBuilder sb = new SpannableStringBuilder(fitem.displayName);
					sb.setSpan(new BackgroundColorSpan(highlightBgColor), matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					nameView.setText(sb);
				} else {
					nameView.setText(fitem.displayName);
				}
				nameView.setTextColor(textColors);
				int type = fitem.type;
				// Files show an icon chosen by media type, plus size and info. Folders show info
				// and, when they are the folder just left, the highlight colour. Any other type
				// shows only the unknown icon.
				if (type == 1) {
					thumbNail.setImageDrawable(iconView, fitem.mediaType);
					sizeView.setText(fitem.sizeText);
					sizeView.setVisibility(View.VISIBLE);
					infoView.setText(fitem.infoText);
					infoView.setVisibility(View.VISIBLE);
				} else if (type == 2) {
					iconView.setImageDrawable(thumbNail.mFolderDrawable);
					infoView.setText(fitem.infoText);
					infoView.setVisibility(View.VISIBLE);
					sizeView.setVisibility(View.INVISIBLE);
					if (fitem.highlighted) {
						nameView.setTextColor(highlightColor);
					}
				} else {
					iconView.setImageDrawable(thumbNail.mUnknownDrawable);
					sizeView.setVisibility(View.INVISIBLE);
					infoView.setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}
	}

	private class GridBrowserAdapter extends FileListAdapterBase {

		private ImageView iconView;
		private TextView nameView;
		private ImageView checkView;
		private DirectoryLoadTask loader;

		@SuppressWarnings("unchecked")
		public GridBrowserAdapter(File dir, File parentDir) {
			super();
			if (parentDir != null) {
				this.parentIsFile = parentDir.isFile();
			}
			items = new ArrayList<FileItem>(150);
			pendingItems = new ArrayList<FileItem>(150);

			LogUtil.v("BrowserDialog", "showDirectory( " + dir + " )");
			this.dir = dir;
			this.parentDir = parentDir;
			if (!dir.exists()) {
				LogUtil.w("BrowserDialog", "Attepted traversing to non-existing path: " + dir);
				return;
			} else if (!this.dir.isDirectory()) {
				LogUtil.w("BrowserDialog", "Attempted traversing to non-directory path: " + dir);
				return;
			}
			if (!isRootDir(this.dir)) {
				FileItem item = new FileItem(this.dir.getParentFile(), 2, 0, true, "..");
				item.infoFilled = true;
				this.items.add(item);
			}
			loader = new DirectoryLoadTask(gridView, this);
			loader.startTask(new Void[]{null});
		}

		public void cancelLoad() {
			if (loader != null) {
				loader.stopTask();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			if (items == null || i < 0 || i >= items.size()) {
				return null;
			}
			return items.get(i);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (convertView == null) {
				if (!lightTheme) {
					view = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
				} else {
					view = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
				}
			} else {
				view = (RelativeLayout) convertView;
			}

			FileItem fitem = (FileItem) getItem(position);
			if (fitem != null) {
				if (!fitem.infoFilled)
					FileUtil.fillItemfoForViewing(context, fitem, false, HexFileSaveDialog.this.fileDisplayMode);
				iconView = (ImageView) view.findViewById(R.id.folderIcon);
				nameView = (TextView) view.findViewById(R.id.folderName);
				checkView = (ImageView) view.findViewById(R.id.file_selchk);
				if (textColors == null) {
					textColors = nameView.getTextColors();
				}
				int matchStart = -1;
				if (StringUtils.isNotNull(filterText)) {
					matchStart = fitem.displayName.toLowerCase().indexOf(filterText);
				}
				if (matchStart >= 0) {
					int matchEnd = matchStart + filterText.length();
					SpannableStringBuilder sb = new SpannableStringBuilder(fitem.displayName);
					sb.setSpan(new BackgroundColorSpan(highlightBgColor), matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					sb.setSpan(new ForegroundColorSpan(Color.BLACK), matchStart, matchEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					nameView.setText(sb);
				} else {
					nameView.setText(fitem.displayName);
				}
				nameView.setTextColor(textColors);
				int type = fitem.type;
				if (type == 1) {
					thumbNail.setImageDrawable(iconView, fitem.mediaType);
				} else if (type == 2) {
					iconView.setImageDrawable(thumbNail.mFolderDrawable);
					if (fitem.highlighted) {
						nameView.setTextColor(highlightColor);
					}
				} else {
					iconView.setImageDrawable(thumbNail.mUnknownDrawable);
				}
				checkView.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Reads adapter.dir in doInBackground and hands the sorted entries to the adapter. It is bound
	 * to either the list or the grid, depending on the constructor used, and onPostExecute uses
	 * whichever one is non-null.
	 */
	private class DirectoryLoadTask extends CommonTask<Void, Void, Void> {
		private boolean stopped = false;
		private ListView listView;
		private GridView gridView;
		FileListAdapterBase adapter;

		public DirectoryLoadTask(ListView listView, FileListAdapterBase adapter) {
			this.listView = listView;
			this.adapter = adapter;
		}

		public DirectoryLoadTask(GridView gridView, FileListAdapterBase adapter) {
			this.gridView = gridView;
			this.adapter = adapter;
		}

		/**
		 * Either flag counts: stopTask sets stopped, and cancel makes isCancelled true.
		 */
		private boolean isStopRequested() {
			return stopped || isCancelled();
		}

		/**
		 * Splits entries into the files and folders that filterFlags allows, dropping any other
		 * kind, and fills in each folder's child count. It sorts both lists by name, ignoring
		 * case, and appends folders and then files to pendingItems. For example, 'b.txt', 'Alpha/'
		 * and 'a.bin' come out as Alpha, a.bin, b.txt.
		 */
		public void collectItems(File[] files) {
			List<FileItem> fileItems = new ArrayList<FileItem>();
			List<FileItem> folderItems = new ArrayList<FileItem>();
			for (File f : files) {
				FileItem item;
				if (f.isFile() && (filterFlags & 2) == 2) {
					item = new FileItem(f);
					item.type = 1;
					fileItems.add(item);
				} else if (f.isDirectory() && (filterFlags & 4) == 4) {
					item = new FileItem(f);
					item.type = 2;

					// set highlighted to same parent folder if any
					if (adapter.parentDir != null && !adapter.parentIsFile) {
						if (adapter.parentDir.getName().equals(item.name)) {
							item.highlighted = true;
							adapter.parentDir = null;
						}
					}
					FileUtil.fillItemforFolderChildCount(context, item);
					folderItems.add(item);
				}
			}

			// A stop during the scan throws the results away.
			if (isStopRequested())
				return;

			// sort both lists by name, ignoring case
			Comparator c = new Comparator<FileItem>() {

				@Override
				public int compare(FileItem lhs, FileItem rhs) {
					return lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
				}
			};
			Collections.sort(fileItems, c);
			Collections.sort(folderItems, c);

			// store for later retrieval, folders first
			if (!isStopRequested()) {
				for (FileItem item : folderItems)
					adapter.pendingItems.add(item);
				for (FileItem item : fileItems)
					adapter.pendingItems.add(item);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Requests a stop only once. cancel(false) does not interrupt the work, so the work checks
		 * isStopRequested between steps.
		 */
		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			File[] files = null;
			if (stopped)
				return null;
			files = null;
			try {
				files = adapter.dir.listFiles();
			} catch (Exception e) {
				LogUtil.e(e);
			}

			// A folder that cannot be read, or is empty, returns early, so only the '..' entry, if
			// any, is shown.
			if (files == null || files.length == 0)
				return null;

			if (stopped)
				return null;

			collectItems(files);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A stopped load leaves the views alone, so results for a superseded folder never
			// replace the newer adapter.
			if (isStopRequested())
				return;
			try {
				loadingBar.setVisibility(View.GONE);
				// The loaded entries go after the '..' entry added by the constructor, and then
				// the adapter is attached.
				adapter.items.addAll(adapter.pendingItems);
				if (listView != null) {
					listView.setAdapter(adapter);
				} else {
					gridView.setAdapter(adapter);
				}
				if (listView != null) {
					// The list position is applied at once and again after 100 ms, with negative
					// positions clamped to 0; the delayed run then drops its list reference.
					listView.setSelectionFromTop(HexFileSaveDialog.this.scrollPosition < 0 ? 0 : HexFileSaveDialog.this.scrollPosition, HexFileSaveDialog.this.scrollOffset);
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isStopRequested())
								return;
							listView.setSelectionFromTop(HexFileSaveDialog.this.scrollPosition < 0 ? 0 : HexFileSaveDialog.this.scrollPosition, HexFileSaveDialog.this.scrollOffset);
							// just once
							listView = null;
						}
					}, 100);
				} else {
					// The grid selects the saved row after 100 ms and, when a non-zero offset was
					// saved, scrolls by it 50 ms later.
					gridView.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (isStopRequested())
								return;
							gridView.setSelection(HexFileSaveDialog.this.scrollPosition < 0 ? 0 : HexFileSaveDialog.this.scrollPosition);
							if (HexFileSaveDialog.this.scrollOffset != 0) {
								gridView.postDelayed(new Runnable() {

									@Override
									public void run() {
										gridView.smoothScrollBy(HexFileSaveDialog.this.scrollOffset, 0);
									}
								}, 50);
							}
						}
					}, 100);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Searches the current adapter's loaded entries for names that contain the lowercased query,
	 * and publishes their positions to matchPositions. The scan runs in doInBackground against the
	 * adapter's items. The results replace the shared fields only in onPostExecute, and only if
	 * the task was not stopped.
	 */
	private class FilterTask extends CommonTask<Void, Void, Void> {
		private boolean stopped = false;
		private String query;
		private int firstMatch = -1;
		private ArrayList found = new ArrayList();

		public FilterTask(String query) {
			this.query = query;
		}

		private boolean isStopRequested() {
			return stopped || isCancelled();
		}

		public void stopTask() {
			if (!stopped) {
				stopped = true;
				cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (isStopRequested())
				return null;
			if (listMode) {
				if (listAdapter == null)
					return null;
				try {
					FileItem item;
					for (int i = 0; i < listAdapter.getCount(); i++) {
						if (isStopRequested())
							return null;
						item = (FileItem) listAdapter.getItem(i);
						// Matching uses the lowercased file name, so 'Data.BIN' matches 'bin'.
						if (item.name.toLowerCase().contains(query)) {
							if (firstMatch == -1)
								firstMatch = i;
							found.add(i);
						}
					}
				} catch (Exception e) {
					// A failure during the scan is logged, and the matches found before it are
					// still published.
					LogUtil.e(e);
				}
			} else {
				if (gridAdapter == null)
					return null;
				try {
					FileItem item;
					for (int i = 0; i < gridAdapter.getCount(); i++) {
						if (isStopRequested())
							return null;
						item = (FileItem) gridAdapter.getItem(i);
						if (item.name.toLowerCase().contains(query)) {
							if (firstMatch == -1)
								firstMatch = i;
							found.add(i);
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isStopRequested())
				return;
			// Replaces earlier matches, and a redraw applies the highlight. The next-match button
			// appears only if something matched.
			matchPositions.clear();
			matchPositions.addAll(found);
			matchIndex = -1;
			filterIcon.setImageResource(filterOnIcon);
			if (matchPositions.size() > 0) {
				filterMoveLayout.setVisibility(View.VISIBLE);
			}
			if (listMode) {
				listAdapter.notifyDataSetChanged();
				// When something matched, the view jumps to the first match after 100 ms.
				// matchIndex is set to 0 so the next-match button moves on to the second match.
				if (firstMatch >= 0) {
					matchIndex = 0;
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							listView.setSelection(firstMatch);
						}
					}, 100);
				}
			} else {
				gridAdapter.notifyDataSetChanged();
				if (firstMatch >= 0) {
					matchIndex = 0;
					gridView.postDelayed(new Runnable() {

						@Override
						public void run() {
							gridView.setSelection(firstMatch);
						}
					}, 100);
				}
			}
		}
	}

	/**
	 * Closes the dialog when storage is ejected, removed, unmounted or shared, reporting null once
	 * through resultCallback before dismissing. Events are ignored when the dialog is not showing
	 * or its Activity is finishing.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {

		public IntentFilter createFilter() {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file URI, and a filter without a data scheme would not
			// match intents that have data.
			iFilter.addDataScheme("file");
			return iFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("BrowserDialog", "Received MEDIA event: " + intent);
			if (!isShowing() || (HexFileSaveDialog.this.context != null && HexFileSaveDialog.this.context instanceof Activity && ((Activity) HexFileSaveDialog.this.context).isFinishing())) {
				return;
			}
			if (resultCallback != null) {
				resultCallback.run(null);
				resultCallback = null;
			}
			try {
				dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	};
}
