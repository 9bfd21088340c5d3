package org.test.flashtest.browser.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.googledrive.task.OpenFileTask;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;

import app.browser.helpers.DropListener;
import model.FileItem;

import dialog.ResultCallback2;
import app.dialog.DialogHelper2;
import app.dropbox.browser.FileEntry;
import sort.FileItemCache;
import settings.AppSettings;
import ui.DriveHelper;
import prefs.AppPrefs;
import prefs.StoragePaths;

/**
 * Google Drive file browser.
 */
public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG;

	/**
	 * Static, so every instance of this browser shares one Drive service.
	 */
	static Drive driveService;

	/* UI */

	private Spinner folderSpinner;
	private ShortCutAdapter shortCutAdapter;

	private EditText filterEditText;
	private SystemDetailDialog systemDetailDialog;
	private ResultCallback2 detailCallback;

	/* not ui */
	private FileItemCache itemCache;

	DriveFileList listAdapter;
	LocalFileList gridAdapter;

	private Drawable originalTitleBackground;

	private boolean loggedIn;

	private String userDisplayName;

	private BitmapDrawable popupMenuIcon, bookmarkIcon;

	private View commandLayout;

	private ImageButton popupMenuBtn;

	private int popupMode;

	private ViewGroup folderSearchBar;

	private CloudFolderSearchTextView folderSearchText;

	private ImageView folderSearchCancelIcon;

	private ProgressBar folderSearchProgress;

	private ContextMenuDialog contextMenu;

	private ResultCallback2 contextMenuListener;

	private long lastActionTime;

	private String pendingPath;

	private AtomicBoolean loadRequested;

	private Runnable loadRunnable;

	private void checkSupportAndStart() {
		// When canShowDialog() is false, a notice is shown first. OK connects and can store the
		// "don't show again" choice; cancel or no answer closes the browser.
		if (canShowDialog() == false) {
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
				public void run(Object o1) {
					onResult((Boolean) o1);
				}
			});
		} else {
			connectDriveAccount();
		}
	}

	private void setUploadNoticeShown(boolean check) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();

		edit.putBoolean("pref_checked_msg_no_support_download_upload", check);
		// commit() writes synchronously, so the choice is on disk before connecting.
		edit.commit();
	}

	/**
	 * Clears the whole Drive preference file, including ACCESS_ACCOUNT_NAME, which
	 * getSavedAccountNames reads.
	 */
	private void clearAccountPrefs() {
		SharedPreferences prefs = getSharedPreferences("prefs_googledrive", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	private void updateAccountTitle(boolean success) {
		loggedIn = success;
		if (loggedIn == true) {
			//get user info
			ImageViewerApp.getTaskQueue().execute(new Runnable() {

				@Override
				public void run() {
					try {
						if (isFinishing() || loggedIn == false) {
							return;
						}

						try {
							// This network call runs on the task queue rather than the UI thread.
							About about = driveService.about().get().setFields(DriveHelper.aboutFields()).execute();
							userDisplayName = about.getUser().getDisplayName();
						} catch (UserRecoverableAuthIOException e) {
							// The user has to grant access. The recovery activity is started with
							// request code 3, and loggedIn is cleared so callers treat the account
							// as not signed in.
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

						// The title changes only when a display name is known; on other errors it
						// stays as it was.
						if (TextUtils.isEmpty(userDisplayName) == false) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (isFinishing()) {
										return;
									}

									final String titleFormat = "GoogleDrive - %s";
									final String userName = userDisplayName;
									// Produces, for example, "GoogleDrive - <display name>" on the
									// group activity.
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
											// Cleared after the first restore, so the original
											// background is put back only once.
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

	private void setActGroupFlag(boolean loading) {
		GoogleDriveFileActGroup act = getGroupActivity();
		if (act != null) {
			act.setLoadingVisible(loading);
		}
	}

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
			// The folder part of pathLower goes under the cache folder. For example, pathLower
			// "/docs/a.txt" gives folderPath "/docs", and the target becomes <cache>/docs/<name>.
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

			// The path is built from remote names, so it is checked against the cache folder. A
			// path that resolves outside it is dropped and nothing is downloaded.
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
			if (TextUtils.isEmpty(item.entry.label)) {
				// Remembers the local path in label, so later opens use it directly and skip
				// building the path again.
				item.entry.label = destPath;
			}
			openDownloadedFile(item, destFile, where);
			return;
		}

		final File target = new File(destPath);
		new OpenFileTask(this, driveService, fileInfo.id, target.getAbsolutePath(), fileInfo.size, new ResultCallback2() {

			public void onResult(Boolean result) {
				// The file is opened only when the task reports success and the target file really
				// exists.
				if (result != null && result && target.exists()) {
					item.entry.label = target.getAbsolutePath();
					openDownloadedFile(item, target, where);
				}
			}

			@Override
			public void run(Object o1) {
				onResult((Boolean) o1);
			}
		}).startTask((Void) null);
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator is
	 * added to the prefix so that a sibling like "drive2" does not count as being inside "drive".
	 * If the paths cannot be resolved the answer is false.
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
		switch (sortType) {
			case 32:
				// Only type 32 takes ignoreCase, and ignoreCase is not saved below.
				itemCache = FileItemCache.createIgnoreCase(32, separate, folderUp, checked, ignoreCase);
				break;
			case 33:
				itemCache = FileItemCache.create(33, separate, folderUp, checked);
				break;
			case 34:
				itemCache = FileItemCache.create(34, separate, folderUp, checked);
				break;
			case 35:
				// Type 35 always keeps folders separate, whatever is passed in.
				itemCache = FileItemCache.create(35, true, folderUp, checked);
				break;
			case 36:
				// Type 36 ignores the given flags and builds a type-32 cache with every flag set.
				// Type 36 itself is still what gets saved.
				itemCache = FileItemCache.create(32, true, true, true);
				break;
			default:
				// For an unknown type the current cache and the saved preferences stay unchanged.
				return;
		}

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
		// Drops a trailing separator but keeps the root "/" as it is, because the length check
		// needs more than one character.
		if (path.length() > 1 && path.charAt(path.length() - 1) == File.separatorChar) {
			//end with slash
			path = path.substring(0, path.length() - 1);
		}

		//update spinner
		try {
			moveToFolder(path);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		for (int loop = 0; loop < shortCutAdapter.getCount(); loop++) {
			ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(loop);
			final boolean isEqualsPath = FileUtil.isEqualsFile(path, item.path);
			if (isEqualsPath) {
				idx = loop;
				break;
			}
		}

		if (idx >= 0) {
			folderSpinner.setTag(idx);
			folderSpinner.setSelection(idx);

		} else {
			//add new shortcut
			ShortCutItem lastItem = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
			// The list is capped only when it ends with a normal folder and has at least 5
			// entries. In that case the first NORMAL_FOLDER entry (the oldest) is removed, and
			// entries of other types are never removed here.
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
			// Takes the last segment, starting the search before a possible final separator. For
			// example "/a/bc" gives "bc". Paths of two characters or fewer, or paths without a
			// separator, use the whole path as the name.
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
			// The tag holds the same index as the selection, so both point at the new shortcut.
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
		// Reuses the launching intent as the result. A null uri clears any data it carried.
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
		if (visibility == true) {
			// Mode 0 shows the sort icon; any other mode shows the bookmark icon and is stored as
			// 1.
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
		HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = new GsonFactory();
		return new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, credential).setApplicationName(getString(com.dalvero.myedit.R.string.app_name)).build();
	}

	/**
	 * Show folder search bar.<br>
	 * 폴더검색바 보이기
	 */
	private void showFolderSearch() {
		// The stub is inflated only on first use; later calls just show the bar. If inflation
		// throws, the field stays null and nothing is shown.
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
						// The first tap clears the text, and a tap on an empty field closes the
						// bar.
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
	 * Returns null when no account is stored, otherwise an array with one name.
	 */
	private String[] getSavedAccountNames() {
		SharedPreferences prefs = getSharedPreferences("prefs_googledrive", 0);
		String accountName = prefs.getString("ACCESS_ACCOUNT_NAME", null);
		if (accountName != null) {
			return new String[] { accountName };
		}
		return null;
	}

	private void createContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		// The listener is created once and shared by every menu dialog built afterwards.
		if (contextMenuListener == null) {
			//Create the context menu dialog listener.
			contextMenuListener = new ResultCallback2() {

				public void onResult(Integer result) {
					saveScrollState();

					if (result == null) {
						contextMenu.reset();
						return;
					}
					long ts = System.currentTimeMillis();
					// Actions closer than 500 ms to the last accepted one are dropped. A null
					// result resets the menu without touching lastActionTime.
					if (ts - lastActionTime < 500L) {
						//ignore repeated clicks
						return;
					}

					lastActionTime = ts;
					//the upper bits select the menu group
					int group = result & 0xf0;
					if (group == 16 || group == 80) {
						final FileItem tag = (FileItem) contextMenu.getTag();
						if (19 == result) {
							//with checked items, delete all of them
							Iterator iterator;
							if (viewMode == 0) {
								iterator = listAdapter.items.iterator();
							} else {
								iterator = gridAdapter.items.iterator();
							}
							while (iterator.hasNext()) {
								if (((FileItem) iterator.next()).checked) {
									confirmDeleteItems(tag);
									return;
								}
							}
							final String title = getString(R.string.notice_caption);
							String msg;
							if (tag.type == 2) {
								msg = String.format(getString(R.string.msg_folder_delete_question), tag.name);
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
								public void run(Object o1) {
									onResult((Boolean) o1);
								}
							});
						} else if (20 == result) {
							showRenameDialog(tag, true, null);
						} else if (25 == result || 23 == result || 80 == result || 81 == result) {
							openOrDownloadFile(tag, result);
						} else if (24 == result) {
							showZipDialog(tag);
						} else if (16 == result) {
							showItemMenu(tag);
						} else if (17 == result) {
							showItemMenu2(tag);
						} else if (21 == result) {
							showFileInfo(tag);
						} else if (22 == result) {
							// Returns early, so the reset at the end is not run a second time for
							// this action.
							contextMenu.reset();
							showNewItemMenu(tag);
							return;
						} else if (30 == result || 31 == result || 82 == result || 87 == result) {
							openOrDownloadFile(tag, result);
						} else if (92 == result) {
							sendGroupCommand(12);
						}
					} else if (group == 48) {
						if (48 == result) {
							showItemMenu(null);
						} else if (49 == result) {
							showItemMenu2(null);
						} else if (51 == result) {
							confirmDeleteItems(null);
						} else if (53 == result) {
							showZipDialog(null);
						} else if (52 == result) {
							createShortcut();
						} else if (58 == result) {
							onDriveReady();
						} else if (56 == result) {
							onDriveError();
						} else if (55 == result) {
							showFilterDialog();
						} else if (57 == result) {
							onBackgroundTap();
						} else if (59 == result) {
							showDetails();
						}
					} else if (group == 64) {
						FileItem tag = (FileItem) contextMenu.getTag();
						openOrDownloadFile(tag, result);
					}

					// Every handled or unmatched result clears the menu state here.
					contextMenu.reset();
				}

				@Override
				public void run(Object o1) {
					onResult((Integer) o1);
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
		// Cancelling first means that, of several quick calls, only the last path is loaded, 100
		// ms after that call.
		cancelPendingLoad();
		this.pendingPath = path;
		filterEditText.postDelayed(loadRunnable, 100L);
		loadRequested.set(true);
	}

	private void showSystemDetailDialog() {
		// While a dialog is held in the field, no new one is created.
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
								if (result.intValue() >= AppSettings.storageDirs.size()) {
									return;
								}
								file = (File) AppSettings.storageDirs.get(result);
							}
							if (file != null && file.exists() && file.isDirectory() && file.exists() && file.isDirectory()) {
								Context context = GoogleDriveFileBrowserAct.this;
								final File dir = file;
								DialogHelper2.showConfirmDialog(context, context.getString(R.string.notice), getString(R.string.msg_do_you_want_close_thiswindow), getString(R.string.ok), new Runnable() {

									@Override
									public void run() {
										// The browser closes only if the local folder actually
										// opened.
										if (openLocalFolder(dir)) {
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
				public void run(Object o1) {
					onResult((Integer) o1);
				}
			};
		}
		systemDetailDialog = new SystemDetailDialog(this, null, detailCallback);
		systemDetailDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}
}
