package org.test.flashtest.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import settings.AppSettings;

import guide.GuideOverlay;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.FileBrowserShortCutAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.cruton.Style;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OTGMediaFileExecChooser;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import model.FileItem;

import dialog.BiCallback;
import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

import app.archive.dialog.CreateZipDialog;

import app.notes.DelimitedSplitter;

import prefs.AppPrefs;

import stream.MediaStreamServer;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
		SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {
	private TextView actionTitle;
	private HorizontalScrollView addressScrollView;
	private LinearLayout addressLayout;
	private ShortCutAdapter shortCutAdapter;
	private ContextMenuDialog contextMenuDialog;
	private ResultCallback2 bottomMenuSheet;
	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;
	private MediaStreamServer scanTask;
	private GuideOverlay guideOverlay;
	public File rootFolder;
	public File currentDir;
	private File externalRootDir;
	public boolean selectMode;
	ArrayList selectedFiles;
	private Toolbar toolbar;
	private Spinner locationSpinner;
	private ImageView locationButton;
	private ViewGroup searchBar;
	ViewGroup copyInfoBar;
	private FolderSearchAutoCompleteTextView folderSearchEdit;
	public boolean lightTheme = false;

	private void initLocationSpinner() {
		int displayMode = 0; //아이콘 스타일: 라이트 테마이면 2
		if (lightTheme) {
			displayMode = 2;
		}
		FileBrowserShortCutAdapter fileBrowserShortCutAdapter = new FileBrowserShortCutAdapter(this, 3, true);
		shortCutAdapter = fileBrowserShortCutAdapter;
		locationSpinner.setAdapter(fileBrowserShortCutAdapter);
		shortCutAdapter.setLightTheme(lightTheme);
		
		ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();

		//내부저장소는 항상 표시한다.
		final File externalDir = Environment.getExternalStorageDirectory();
		list.add(new ShortCutItem(ShortCutItem.ShortCutType.INNER_STORAGE, externalDir.getName(), externalDir.getAbsolutePath(), DialogHelper2.getPhoneIcon(displayMode)));

		//외부 저장소(외장메모리)를 표시한다.
		if (AppSettings.externalStorageDirs.size() > 0) {
			for (File sdDir : (Vector<File>) AppSettings.externalStorageDirs) {
				// Internal storage can also show up in externalStorageDirs. This equality check
				// keeps it from being listed twice.
				if (FileUtil.isEqualsFile(sdDir, externalDir)) {
					//내부 공용 저장소는 이미 표시했으므로 여기서는 생략
				} else {
					if (sdDir.isDirectory()) {
						list.add(new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, sdDir.getName(), sdDir.getAbsolutePath(), DialogHelper2.getSdCardIcon(displayMode)));
						//외부 저장소는 하나만 지원하도록 한다.
						this.externalRootDir = new File(sdDir.getAbsolutePath());
						// Only the first readable external directory is listed and kept as
						// externalRootDir. Later ones are skipped.
						break;
					}
				}
			}
		}

		//시스템 루트도 표시
		File sysRootDir = new File("/");
		list.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", sysRootDir.getAbsolutePath(), DialogHelper2.getDataUsageIcon(displayMode)));

		//OTG 표시
		for (File dir : (Vector<File>) AppSettings.otgStorageDirs) {
			// The && binds before ||, so from Marshmallow on every OTG directory is listed even
			// when it is unreadable. The selection listener then reaches it through a DocumentFile
			// instead of java.io.File.
			if (dir.isDirectory() && dir.canRead() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				list.add(new ShortCutItem(ShortCutItem.ShortCutType.OTG_STORAGE, dir.getName(), dir.getAbsolutePath(), DialogHelper2.getUsbIcon(displayMode)));
			}
		}

		//폴더 검색도 표시
		list.add(new ShortCutItem(ShortCutItem.ShortCutType.SEARCH_FOLDER, getString(com.dalvero.myedit.R.string.search), "", DialogHelper2.getSearchIcon(displayMode)));
		shortCutAdapter.setItems(list);
		if (list.size() > 0) {
			locationSpinner.setSelection(0);
		}
		list.clear();

		locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Object s = locationSpinner.getTag();
				// A selection is handled only when the spinner's tag holds an Integer that differs
				// from the chosen position. With a null tag, every selection, including the
				// setSelection(0) above, is ignored.
				if (s != null && s instanceof Integer && ((Integer) s).intValue() != position) {
					ShortCutItem shortcutItem = (ShortCutItem) shortCutAdapter.getItem(position);
					if (shortcutItem != null) {
						if (shortcutItem.type == ShortCutItem.ShortCutType.SYSTEM_ROOT || shortcutItem.type == ShortCutItem.ShortCutType.INNER_STORAGE
								|| shortcutItem.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE || shortcutItem.type == ShortCutItem.ShortCutType.OTG_STORAGE) {
							if (shortcutItem.type == ShortCutItem.ShortCutType.INNER_STORAGE) {
								ToastUtil.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_internal_storage, 0);
							} else if (shortcutItem.type == ShortCutItem.ShortCutType.EXTERNAL_STORAGE) {
								ToastUtil.show(FileBrowserActivity.this, R.string.sdcard_status_it_is_external_sdcard, 0);
							}
							// Saved scroll positions belong to the previous tree. They are dropped
							// so they are not restored into a different storage root.
							resetScrollState();
							scrollStack.clear();
						} else if (shortcutItem.type == ShortCutItem.ShortCutType.SEARCH_FOLDER) {
							showFolderSearch();
							return;
						}

						// Every storage root is browsed with "/" as the root folder, so the user
						// can climb above the storage root.
						rootFolder = new File("/");
						File file = new File(shortcutItem.path);
						// An unreadable OTG root on Marshmallow or later is opened as an OtgFile.
						// Nothing opens if the permission request was already started for this
						// path or no document folder is found.
						if (shortcutItem.type == ShortCutItem.ShortCutType.OTG_STORAGE 
								&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !file.canRead()) {
							if (!OTGFileUtils.didOtgPermStarted(FileBrowserActivity.this, shortcutItem.path)) {
								DocumentFile documentFolder = OTGFileUtils.getDocumentFolder(FileBrowserActivity.this, file);
								if (documentFolder != null) {
									OtgFile targetFile =  new OtgFile(FileBrowserActivity.this, documentFolder.getUri(), true, file.getName());
									openFolder2(targetFile, false);
									return;
								}
							}
						} else {
							openFolder2(file, false);
						}
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		locationButton.setOnClickListener(this);
	}

	private void openTextFile(File tmpFile) {
		// When the preference is set, the file goes to an external app by intent. If no app is
		// found, the error is only logged.
		if (AppPrefs.getBoolean2(this, "fb_not_use_abceditor")) {
			try {
				AbcEditTextUtil.openTextFileByIntent(this, tmpFile);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		} else {
			try {
				AbcEditTextUtil.openTextEditor(this, tmpFile);
			} catch (ActivityNotFoundException e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * The field is nulled in finally, so a failed dismiss is not retried on a later call.
	 */
	private void dismissTutorial() {
		if (guideOverlay != null) {
			try {
				guideOverlay.setCallback(null);
				if (guideOverlay.isShowing()) {
					guideOverlay.dismiss();
				}
			} catch (Exception e) {
				LogUtil.e("Error dismissing guide view", e);
			} finally {
				guideOverlay = null;
			}
		}
	}

	private void finishWithResult(final int resultCode) {
		finishWithResult(null, resultCode);
	}

	/**
	 * The launching intent is reused as the result. Its data is cleared when no Uri is given, so
	 * the original Uri is not echoed back.
	 */
	private void finishWithResult(Uri data, int resultCode) {
		Intent rIntent = getIntent();
		if (data != null) {
			rIntent.setData(data);
		} else {
			rIntent.setData(null);
		}
		setResult(resultCode, rIntent);
		LogUtil.d("FileBrowserActivity", "FileBrowser finishing with result " + resultCode + "/" + data);
		finish();
	}

	/**
	 * viewMode 0 reads the list adapter, and any other mode the grid. A missing adapter yields an
	 * empty list, never null.
	 */
	private ArrayList getSelectedFiles() {
		ArrayList selected = new ArrayList();
		if (viewMode == 0) {
			if (listAdapter != null) {
				selected = listAdapter.getSelectedItems();
			}
		} else {
			if (gridAdapter != null) {
				selected = gridAdapter.getSelectedItems();
			}
		}
		return selected;
	}

	//컨텍스트 메뉴 대화상자를 새로 만든다.
	private void showContextMenu() {
		// The old dialog is dismissed and reset before it is replaced, so only one is ever live.
		if (contextMenuDialog != null) {
			try {
				if (contextMenuDialog.isShowing()) contextMenuDialog.dismiss();
				contextMenuDialog.reset();
			} catch (Exception ex) {
				LogUtil.e(ex);
			}
			contextMenuDialog = null;
		}

		// The callback is built once and reused. It reads contextMenuDialog at call time, so it
		// always serves the newest dialog.
		if (bottomMenuSheet == null) {
			bottomMenuSheet = new ResultCallback2() {
				public void onResult(Integer menuId) {
					final FileItem f = (FileItem) contextMenuDialog.getTag();
					handleContextMenu(menuId, f);
				}

				@Override
				public void run(Object param) {
					onResult((Integer) param);
				}
			};
		}
		contextMenuDialog = new ContextMenuDialog(this, null, bottomMenuSheet);
		// Window.requestFeature only takes effect before the dialog's content view is set.
		contextMenuDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	//검색바가 표시중일때, 검색바를 닫는다.
	private boolean closeSearchBar() {
		if (searchBar != null && searchBar.getVisibility() == View.VISIBLE) {
			try {
				folderSearchEdit.setText("");
				searchBar.setVisibility(View.GONE);
				KeyboardUtil.hideKeyBoard(FileBrowserActivity.this, folderSearchEdit);
				//현재 폴더로 Spinner 상태를 되돌린다.
				if (currentDir != null) {
					// The spinner is set back to the folder being browsed, since choosing search
					// moved it.
					locateFolderShortcut(currentDir);
				}
			} catch (IllegalArgumentException e) {
				LogUtil.e(e);
			}
			return true;
		}
		return false;
	}

	private void startCopyOrMove(final FileItem currentItem, boolean isCopy) {
		// The previous pending selection is discarded first, even if this attempt ends with
		// nothing selected.
		if (selectedFiles != null) selectedFiles.clear();
		ArrayList selected = getSelectedFiles();
		if (currentItem != null) {
			// The long-pressed item joins the selection once, even when it was not checked.
			if (!selected.contains(currentItem.file)) {
				selected.add(currentItem.file);
			}
		}

		if (selected.size() == 0) {
			ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), 0);
			return;
		}
		selectedFiles = selected;

		if (isCopy) {
			actionTitle.setText(getString(R.string.popup_menitem_copy) + " " + getString(R.string.total_cnt) + ":" + selectedFiles.size());
			copyInfoBar.setTag(Integer.valueOf(85)); //복사
		} else {
			actionTitle.setText(getString(R.string.popup_menitem_move) + " " + getString(R.string.total_cnt) + ":" + selectedFiles.size());
			copyInfoBar.setTag(Integer.valueOf(86)); //이동
		}
		copyInfoBar.setVisibility(View.VISIBLE);
		showConflictPolicyHint();

		//멀티선택모드이면 하단 버튼에서 복사 or 이동 클릭도 가능해야 한다.
		if (selectMode) {
			forwardToTab(13);
		}
	}

	//주소표시줄을 갱신한다.
	private void updateAddressBar(final File currentDir) {
		addressLayout.removeAllViews();
		ArrayList<File> jobs = new ArrayList<File>();
		String path = currentDir.getAbsolutePath();
		// Each token, empty or not, extends workingPath by "/" + token, so each crumb's File is
		// the path up to that segment. java.io.File collapses any doubled slash that results.
		if (path.length() > 0) {
			StringBuilder workingPath = new StringBuilder();
			DelimitedSplitter delimitedSplitter = new DelimitedSplitter(path, "/");
			String token;
			while (delimitedSplitter.hasMoreTokens()) {
				token = delimitedSplitter.nextToken();
				
				if (StringUtils.isNotNull(token)) {
					if (workingPath.length() > 0) {
						File f = new File(workingPath + "/" + token);
						jobs.add(f);
					} else {
						File f = new File(token);
						jobs.add(f);
					}
				}
				workingPath.append("/" + token);
			}
		}

		// The path "/" has no non-empty segments. In that case a single root crumb is shown.
		if (jobs.size() == 0) {
			jobs.add(new File("/"));
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < jobs.size(); i++) {
			final File f = jobs.get(i);
			final View addressView = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView rightArrowIv = (ImageView) addressView.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) addressView.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) addressView.findViewById(R.id.nameTv);

			String name = f.getName();
			// File("/").getName() is empty, so the root crumb shows its path instead.
			if (TextUtils.isEmpty(name)) nameTv.setText(f.getPath());
			else nameTv.setText(name);
			iconIv.setVisibility(View.GONE);

			//첫번째 항목은 화살표를 표시하지 않는다.
			if (i == 0) rightArrowIv.setVisibility(View.GONE);

			addressView.setTag(f);
			addressView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						File updir = (File) v.getTag();
						// Clicks are ignored while scrollStack is null. Otherwise old scroll
						// positions are dropped before jumping up.
						if (scrollStack != null) {
							scrollStack.clear();
							openFolder2(updir, false);
						}
					}
				}
			});

			//마지막 항목(현재 폴더)은 강조색으로 표시
			if (i == jobs.size() - 1) {
				nameTv.setTextColor(0xFF3C9B6F);
			}

			UIControlUtil.viewBackGroundSelector(addressView, this);
			addressLayout.addView(addressView);
		}

		//스크롤뷰의 포커스를 맨 우측으로 이동시킨다.
		addressScrollView.post(new Runnable() {
			@Override
			public void run() {
				addressScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	//압축하기
	private void createArchive(final String type, final String interDirectoryName, final String splitSize, final String password,
			final StringBuilder errorMsg, final ArrayList selection, final String source, final String targetDir,
			final int level, boolean deleteAfterCompress, final ArrayList contents) {

		//압축 대화상자를 보여준다.
		CreateZipDialog.show4(this, currentDir, type, interDirectoryName, splitSize, password,
			errorMsg.toString(), selection, source, targetDir, level, deleteAfterCompress, new ResultCallback2() {
				@Override
				public void run(Object param) {
					run((String[]) param);
				}

				public void run(final String[] values) {
					// The dialog must return exactly eight values, or nothing happens. [0] is the
					// base name without extension, [3] the split size in bytes, [4] the archive
					// type, [5] the level, [6] the service flag and [7] the backup flag. [1] and
					// [2] are passed through unchanged.
					if (values == null || values.length != 8) return;
					
					if (TextUtils.isEmpty(values[0]) || TextUtils.isEmpty(values[1])) return;

					try {
						if (!Util.isValidFileName(values[0])) {
							//사용할 수 없는 파일명입니다.
							return;
						}
						//확장자명을 지정한다.
						String fileExt = "zip";
						// Any type other than "7zip" or "jar" produces a .zip file.
						if (values[4].equalsIgnoreCase("7zip")) {
							fileExt = "7z";
						} else if (values[4].equalsIgnoreCase("jar")) {
							fileExt = "jar";
						}
						
						final String filename2 = values[0] + "." + fileExt;

						//파일명이 중복되면 알린다.
						final File zipfile = new File(currentDir.getAbsolutePath() + File.separator + filename2);
						if (zipfile.exists()) {
							String msg = String.format(FileBrowserActivity.this.getString(R.string.msg_exist_filename), filename2);
							ToastUtil.show(FileBrowserActivity.this, msg, 0);
							return;
						}

						//분할 파일 사이즈를 Byte 단위로 환산
						long divideSizeByte = 0;
						if (StringUtils.isNotNull(values[3])) {
							try {
								divideSizeByte = Long.parseLong(values[3]);
							} catch (Exception e) {
								divideSizeByte = 0;
							}
						}
						
						int compressionLevel = 0;
						if (StringUtils.isNotNull(values[5])) {
							try {
								compressionLevel = Integer.parseInt(values[5]);
							} catch (Exception e) {
								compressionLevel = 0;
							}
						}

						//최소한 100kb 이상은 되어야 한다.
						if (divideSizeByte > 0 && divideSizeByte < 100 * 1024) {
							ToastUtil.show(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.msg_small_split_size), 0);
							return;
						}

						boolean useService = "true".equals(values[6]);
						final boolean backupAfterWork = "true".equals(values[7]);

						//use Service Module
						if (useService && UnZipServiceManager.getInstance() != null) {
							// Without an active tab, nothing is compressed, but the list is still
							// refreshed below.
							if (getActiveTabActivity() != null) {
								if (UnZipServiceManager.getInstance().isConnected()) {
									UnZipServiceManager.getInstance().compress(zipfile, values[1], values[2], values[4], compressionLevel, divideSizeByte, backupAfterWork, contents);
								} else {
									// Final copies let the anonymous listener capture the parsed
									// values.
									final int _compressionLevel = compressionLevel;
									final long _divideSizeByte = divideSizeByte;
									//서비스 연결 후 압축을 시작한다.
									UnZipServiceManager.getInstance().addListener(new ServiceListener() {
										@Override
										public void onDisconnected() {
											UnZipServiceManager.getInstance().removeListener(this);
											FileBrowserActivity.this.isFinishing();
										}

										@Override
										public void onConnected() {
											UnZipServiceManager.getInstance().removeListener(this);
											if (FileBrowserActivity.this.isFinishing()) {
												return;
											}
											UnZipServiceManager.getInstance().compress(zipfile, values[1], values[2], values[4], _compressionLevel, _divideSizeByte, backupAfterWork, contents);
										}
									});
									UnZipServiceManager.getInstance().connect();
								}
							}
							// This refresh runs right after the work is started, not after it
							// ends.
							refreshList();
						} else {

							ZipProgressDialogEx.startArchive(FileBrowserActivity.this, FileBrowserActivity.this.getString(R.string.do_archive),
								zipfile, values[1], values[2], values[4], compressionLevel, divideSizeByte, backupAfterWork, contents, new ResultCallback2() {
								public void onFinished(Boolean result) {
									if (result != null && result.booleanValue()) {
										try {
											if (zipfile.exists() && zipfile.isFile()) {
												Crouton.cancelAllCroutons();
												Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_created_archive_file), Style.INFO).show();
											}
										} catch (Exception e) {
											LogUtil.e(e);
										}
									}
									// A second refresh after the archive finishes picks up the new
									// file. The notice is shown only if the file really exists.
									refreshList();
								}

								@Override
								public void run(Object param) {
									onFinished((Boolean) param);
								}
							});
							refreshList();
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}

				}
			});
	}

	private void playOtgMedia(final FileItem item, final OtgFile fileOtg) {
		new OTGMediaFileExecChooser().questionStreamingPlayOnOtg(this, item, fileOtg, new ResultCallback2() {
			public void onChosen(OTGMediaFileExecChooser.MEDIA_EXEC_MANNER chose) {
				// The chooser may answer after the activity has started finishing. Nothing is
				// launched then.
				if (isFinishing()) return;
				applyPreferences();
				if (chose == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.COPY_AFTER_EXEC) {
					MarshMallowOtgFileExecTask.launch(FileBrowserActivity.this, fileOtg, new BiCallback() {
						@Override
						public void onResult(Object param1, Object param2) {
							onFileCreated((Boolean) param1, (String) param2);
						}

						public void onFileCreated(Boolean result, String createdFilepath) {
							// A null or false result opens nothing.
							if (result != null && result) {
								File newfile = new File(createdFilepath);
								openFile(item, newfile);
							}
						}
					});
				} else if (chose == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.JUST_EXEC) {
					// 동영상/음악 파일 실행만한다.
					final int mediaType = item.mediaType;
					// Only the upper four bits of mediaType are compared. Any other category
					// starts nothing.
					if ((mediaType & 0xF0) == 64) { //동영상
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(fileOtg.getUri(), "video/*");
							// setFlags replaces all flags, so it must come before addFlags, or the
							// read grant would be lost.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} catch (Exception e) {
							LogUtil.e(e);
							if (StringUtils.isNotNull(e.getMessage())) {
								ToastUtil.show(FileBrowserActivity.this, e.getMessage(), 0);
							}
						}
					} else if ((mediaType & 0xF0) == 48) { //음악
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(fileOtg.getUri(), "audio/*");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);
						} catch (Exception e) {
							LogUtil.e(e);
							if (StringUtils.isNotNull(e.getMessage())) {
								ToastUtil.show(FileBrowserActivity.this, e.getMessage(), 0);
							}
						}
					}
				} else if (chose == OTGMediaFileExecChooser.MEDIA_EXEC_MANNER.STREAMING) {
					try {
						// A new stream server is created for each streaming request and replaces
						// the one held in scanTask.
						scanTask = new MediaStreamServer(Environment.getExternalStorageDirectory(), fileOtg);
						final int mediaType = item.mediaType;
						if ((mediaType & 0xF0) == 64) { //동영상
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(scanTask.getStreamUrl()), "video/*");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(intent);
							} catch (Exception e) {
								LogUtil.e(e);
								if (StringUtils.isNotNull(e.getMessage())) {
									ToastUtil.show(FileBrowserActivity.this, e.getMessage(), 0);
								}
							}
						} else if ((mediaType & 0xF0) == 48) { //음악
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(scanTask.getStreamUrl()), "audio/*");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(intent);
							} catch (Exception e) {
								LogUtil.e(e);
								if (StringUtils.isNotNull(e.getMessage())) {
									ToastUtil.show(FileBrowserActivity.this, e.getMessage(), 0);
								}
							}
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}

			@Override
			public void run(Object param) {
				onChosen((OTGMediaFileExecChooser.MEDIA_EXEC_MANNER) param);
			}
		});
	}
}
