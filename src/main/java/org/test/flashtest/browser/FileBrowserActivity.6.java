package org.test.flashtest.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pelmelix.activities.SetupPasswordActivity;
import pelmelix.dialog.MoveToHiddenZoneProgressDialog2;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.FileSortOrder;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.browser.filebrowser.ExeFileExecuteTask;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.otgtask.MarshMallowOtgFileExecTask;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import model.FileItem;

import app.view.FileRowViewHolder;
import app.view.ItemViewHolder;
import app.dialog.DialogHelper2;
import dialog.BiCallback;
import dialog.ResultCallback2;
import prefs.AppPrefs;
import app.auth.storage.CabinetPasswordStore;
import h9.ConfirmDialog;
import settings.AppSettings;
import sortdialog.FolderInfo;

/**
 * 파일 탐색기 기능을 제공하는 액티비티
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
		SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {
	ArrayList<String> selectedFiles;
	private ViewGroup copyInfoLayout;
	private PathTextWatcher filterTextWatcher;

	public boolean selectMode;

	//request code
	private static final int REQ_FILE_SELECT = 1;
	private static final int REQ_PICK_INTERNAL_FOLDER = 2;

	private long lastClickTime = 0L;

	private Spinner locationSpinner;
	private ImageView locationButton;

	private Button clearSearchButton;
	private ImageButton clearButton;
	private ViewGroup filterLayout;
	private ImageView filterButton;
	private EditText filterEditText;
	private ImageView copyOptionButton;

	private int viewMode2;
	private int hideIconRes;
	private int showIconRes;

	private boolean hasSavedState = false;

	private boolean backKeyPending;
	private long lastBackPressTime;

	private String searchText;
	private ExeFileExecuteTask exeFileTask;

	AtomicBoolean grantPending;

	public boolean skipNextOpen;

	private FilterOfListContentAscTask filterTask;

	ViewGroup copyInfoBar;
	public String joinedFileName;
	private String focusFile;
	private MotionEvent lastTouchEvent;

	public FileSortOrder openOptions;

	/**
	 * 이미지파일 리스트 얻기
	 */
	public void openImagePreview(FileItem file)
	{
		// Collects the selected non-directory images (upper nibble 16) from the adapter for the
		// current view mode. The clicked file is added if it is not already there.
		ArrayList<String> imgFiles = new ArrayList<>();

		/** 선택된 파일 목록 */
		if (viewMode == 0)
		{
			FolderAdapter adapter = listAdapter;
			if (adapter != null)
			{
				ArrayList<FileItem> list = (ArrayList<FileItem>) adapter.items;
				for (FileItem one : list)
				{
					if (one.selected && !one.file.isDirectory())
					{
						if ((one.fileType & 0xf0) == 16)
						{
							imgFiles.add(one.path);
						}
					}
				}
			}
		} 
		else
		{
			FolderAdapter adapter = gridAdapter;
			if (adapter != null)
			{
				ArrayList<FileItem> list = (ArrayList<FileItem>) adapter.items;
				for (FileItem one : list)
				{
					if (one.selected && !one.file.isDirectory())
					{
						if ((one.fileType & 0xf0) == 16)
						{
							imgFiles.add(one.path);
						}
					}
				}
			}
		}

		/** 클릭한 파일 정보 넣어주기 */
		if (file != null)
		{
			if (!file.file.isDirectory())
			{
				if (!imgFiles.contains(file.path))
				{
					imgFiles.add(file.path);
				}
			}
		}

		// With a single image the toast is shown, but the preview still opens.
		if (imgFiles.size()==1)
		{
			ToastUtil.show(this, R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
		}

		if (imgFiles.size() > 0)
		{
			// The static path list is replaced, not appended to, before the preview activity
			// starts.
			ImagePreViewActivity.pendingImagePaths.clear();
			ImagePreViewActivity.pendingImagePaths.addAll(imgFiles);
			Intent intent = new Intent(this, ImagePreViewActivity.class);
			intent.putExtra("hasImagePash", true);
			startActivity(intent);
		}
	}


	/**
	 * Returns null for any sort type outside 32–36. Types 33–35 force natural sort off, and 35
	 * also forces separate. Type 36 is rebuilt as type 32 with fixed flags.
	 */
	public FileSortOrder buildOpenOptions(FolderInfo fi)
	{
		FileSortOrder so = null;
		switch(fi.sortType)
		{
			case 32: 
				so = FileSortOrder.create(fi.sortType, fi.separate, fi.folderUp, fi.ascending, fi.naturalSort, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 33: 
				so = FileSortOrder.create(fi.sortType, fi.separate, fi.folderUp, fi.ascending, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 34: 
				so = FileSortOrder.create(fi.sortType, fi.separate, fi.folderUp, fi.ascending, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 35: 
				so = FileSortOrder.create(fi.sortType, true, fi.folderUp, fi.ascending, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
			case 36: 				
				so = FileSortOrder.create(32, true, true, true, false, fi.folderSortOpt, fi.folderNameAscending, fi.folderNaturalSort);
				break;
		}
		return so;
	}

	/**
	 * 파일리스트 아이템 클릭 처리
	 */
	protected void onItemClicked(ListView l, View v, int position, long id)
	{
		// Any item click cancels a pending "press back again to close", so a later back press
		// starts a new two-press cycle.
		backKeyPending = false;
		try
		{
			FileItem file = null;
			if (viewMode == 0)
			{
				// The view position is converted to a data position before the adapter lookup.
				position = listView.toDataPosition(position);
				file = (FileItem)listAdapter.getItem(position);
			} 
			else
			{
				position = gridView.toDataPosition(position);
				file = (FileItem)gridAdapter.getItem(position);
			}

			if (file != null)
			{
				File clickedFile = file.file;
				if (clickedFile.exists())
				{
					if (selectMode)
					{
						// In select mode ".." still navigates up instead of toggling selection.
						if (file.kind == 2 && file.name.equals("..")) //go up
						{
							LogUtil.v("FileBrowserActivity", "Proceeding to " + clickedFile);
							popScrollState();
							navigateTo(clickedFile, currentDir, false, true);
							return;
						} 
						if (clickedFile.isFile() || clickedFile.isDirectory())
						{
							file.selected = !file.selected;
							refreshCountText();

							if (viewMode == 0)
								listAdapter.notifyDataSetChanged();
							else
							{
								gridAdapter.notifyDataSetChanged();
							}
						}						
					} 
					else
					{
						if (viewMode == 0)
						{
							if (listAdapter != null)
							{
								listAdapter.reset(false);
							}
						} 
						else
						{
							if (gridAdapter != null)
							{
								gridAdapter.reset(false);
							}
						}

						if (file.kind == 2) //go up
						{
							LogUtil.v("FileBrowserActivity", "Proceeding to " + clickedFile);
							// The current scroll state is saved before pushing (into a folder) or
							// popping (for "..") so that returning to this folder can restore it.
							saveScrollState();
							if (file.name.equals(".."))
							{
								popScrollState();
								navigateTo(clickedFile, currentDir, false, true); 
							}
							else
							{
								pushScrollState();	
								navigateTo(clickedFile, currentDir, false, false); 
							}

							return;
						} 

						// When hasSavedState is set, the clicked file is handed to the active tab
						// instead of being opened.
						if (hasSavedState)
						{
							ScrollMain scrollMain = getActiveTabActivity();
							if (scrollMain != null)
							{
								scrollMain.returnFileResult(clickedFile);
							}
						} 
						else
						{		
							long currTime = System.currentTimeMillis();
							// Clicks that open files are ignored if they come less than 1000 ms
							// after the previous accepted one. This stops a double tap from
							// launching a viewer twice.
							if (currTime - lastClickTime < 1000L)
							{
								return;
							}

							lastClickTime = currTime;


							/** OTG 별도 처리 */
							if (clickedFile instanceof OtgFile)					
							{
								openOtgFile(file, (OtgFile)clickedFile);
								return;
							}

							ImageView iconHolderView = null;
							// The thumbnail icon is passed to the image viewer only when
							// thumbnails are on and the icon is visible; otherwise null is passed.
							if ((file.fileType & 0xf0) == 16 && AppSettings.getInstance().showThumbnails)
							{
								if (v.getTag() instanceof FileRowViewHolder) 
								{
									FileRowViewHolder h = (FileRowViewHolder)v.getTag();
									if (h.icon != null && h.icon.getVisibility() == View.VISIBLE)
									{
										iconHolderView = h.icon;	
									}
								} 
								else if (v.getTag() instanceof ItemViewHolder) 
								{
									ItemViewHolder h = (ItemViewHolder)v.getTag();
									if (h.icon != null && h.icon.getVisibility() == View.VISIBLE)
									{
										iconHolderView = h.icon;	
									}
								}
							}

							openFileByType(file, clickedFile, iconHolderView);
						}
					}
				} 
				else
				{
					// A file that no longer exists is only logged; the list is not refreshed.
					LogUtil.w("FileBrowserActivity", "Click on non-existing file " + clickedFile);
				}
			}
		}
		catch(Exception e)
		{
			LogUtil.e(e);	
		}
	}


	protected void openOtgFile(FileItem file, OtgFile otgFile)
	{
		if ((file.fileType & 0xf0) == 48 || (file.fileType & 0xf0) == 64)
		{
			String copiedFilePath = otgFile.getCopyedFilePathOnSD();
			File existFile = new File(copiedFilePath); 
			// The copy already on SD is reused only if the OTG file is non-empty and both lengths
			// match. Otherwise the media is played from the OTG source.
			if (existFile.exists() && otgFile.length() > 0L && otgFile.length() == existFile.length())
			{
				openFile(file, existFile);
				return;
			}

			playOtgMedia(file, otgFile);
			return;
		}
		else if ((file.fileType & 0xf0) == 16)
		{
			// OTG images always use the internal viewer, so any pending skipNextOpen is cleared
			// here rather than left for a later click.
			skipNextOpen = false;
			Util.startInternalImgViewer(this, otgFile, openOptions, false);
			return;
		} 
		else if ((file.fileType & 0xf0) == 80)
		{
			DialogHelper2.showErrorDialog(this,com.dalvero.myedit.R.string.app_name,R.string.error_extract_file_write_error_on_otg_marshmallow, null);
			return;
		}


		// Other OTG files are copied first. The copy is opened only when the callback reports
		// true; on false or null nothing is opened.
		MarshMallowOtgFileExecTask.launch(this, otgFile, new BiCallback()
		{
			@Override
			public void onResult(Object p0, Object p1) {
				onCopied((Boolean) p0, (String) p1);
			}

			public void onCopied(Boolean b, String path)
			{
				if (b != null && b)
				{
					File tempFile = new File(path);
					openFile(file, tempFile);
				}
			}
		});
	}

	protected void openFile(FileItem file,	File clickedFile) {
		openFileByType(file, clickedFile, null);
	}

	/**
	 *  파일 유형별 뷰어화면 호출 함수
	 */
	protected void openFileByType(FileItem file, File clickedFile, View iconHolderView)
	{
		int fileType = file.fileType;

		if (fileType == 32)
		{
			Util.startSwfViewer(FileBrowserActivity.this, clickedFile, true); // flash viewer 호출 
		}
		/** 이미지 파일 처리 */
		else if ((fileType & 0xf0) == 16) 
		{
			// skipNextOpen is a one-shot flag. Every branch that reads it clears it, so it affects
			// only the next open. In the (fileType & 0xf0) == 96 branch it is consumed without
			// opening anything.
			if (skipNextOpen)
			{
				skipNextOpen = false;
				Util.startInternalImgViewer(this, clickedFile, openOptions, false); 
			}
			else
			{
				Util.startImgViewer(getActiveTabActivity(), clickedFile, openOptions, true, iconHolderView); // 이미지뷰어 호출 
			}
		} 
		else if ((fileType & 0xf0) == 48)
		{
			Util.startAudio(FileBrowserActivity.this, clickedFile, true);
		} 
		else if ((fileType & 0xf0) == 64) 
		{
			Util.startVideo(FileBrowserActivity.this, clickedFile, true);
		} 
		else if ((fileType & 0xf0) == 80 || fileType == 128)
		{
			extractItem(file); 
		} 
		else if (fileType == 96 || fileType == 97)
		{
			if (skipNextOpen)
			{
				skipNextOpen = false; 
				Util.startInternalTxtViewer(this, clickedFile, false);
			}
			else
			{
				Util.startTxtViewer(FileBrowserActivity.this, clickedFile, true); 
			}
		} 
		else if ((fileType & 0xf0) == 96)
		{
			if (skipNextOpen)
			{
				skipNextOpen = false;
			}
			else
			{
				Util.startExternalTxtViewer(this, clickedFile, fileType, true);
			}
		} 
		else if(fileType == 33) 
		{
			Util.startPdfViewer(FileBrowserActivity.this, clickedFile, true); //pdf viewer 호출 
		} 
		else if (fileType == 35) 
		{
			try
			{
				if (lastTouchEvent != null)
				{
					// 화면 필터가 창을 가리면 설치 버튼이 동작하지 않음
					if ((lastTouchEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0)
					{
						ToastUtil.show(this, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
					}
					lastTouchEvent = null;
				}
			}
			catch(Exception e)
			{
				LogUtil.e(e);
			}
			Util.startApk(FileBrowserActivity.this, clickedFile, false); //apk 실행
		} 
		else if(fileType == 36)
		{
			if (skipNextOpen)
			{
				skipNextOpen = false;
				Util.startInternalTxtViewer(this, clickedFile, false);
			}
			else
			{
				Util.startHtmlViewer(FileBrowserActivity.this, clickedFile, false);
			}
		} 
		else if (fileType == 113)
		{
			String name = clickedFile.getName();

			int extPos = name.lastIndexOf('.');
			String name004 = "";
			if (extPos > 0)
			{
				// The file is joined only if a matching ".002" part sits next to it. For example,
				// "movie.001" looks for "movie.002" in the same folder; otherwise it is opened as
				// a normal file.
				name004 = name.substring(0, extPos) + ".002";
			}

			File secondFile = new File(clickedFile.getParentFile(), name004);

			if (clickedFile.exists() && clickedFile.isFile() && secondFile.exists() && secondFile.isFile())
			{
				new FileJoinDialog(this, clickedFile, new BiCallback() {
					@Override
					public void onResult(Object p0, Object p1) {
						onJoined((Boolean) p0, (File) p1);
					}

					public void onJoined(Boolean complete, File joinedFile)
					{
						try
						{
							if (joinedFile != null && joinedFile.isFile())
							{
								// joinedFileName is set only for a completed join, but the list is
								// refreshed whenever the joined file exists.
								if (complete != null && complete)
								{
									joinedFileName = joinedFile.getName();
								}

								FileBrowserActivity.this.rememberScrollPosition();
								FileBrowserActivity.this.refreshList();	
							}
						}
						catch(Exception e)
						{
							LogUtil.e(e);
						}
					}
				}).show();
			}
			else
			{
				if (skipNextOpen)
				{
					skipNextOpen = false;
					openFileWithoutPrompt(file);
				}
				else
				{
					/** 일반 파일로 간주후, 일반실행시 처리 */
					Util.startRelativeViewer(this, clickedFile, false);
				}
			}
		} 
		else if (fileType == 144)
		{
			// Any running exe task is stopped first, so only one ExeFileExecuteTask is active at a
			// time.
			if (exeFileTask != null)
			{
				exeFileTask.stopTask();
			}
			exeFileTask = new ExeFileExecuteTask(this, file);
			exeFileTask.startTask(new Void[]{null});
		}
		/** 다른 정의된 파일들 처리 */
		else 
		{
			if (Util.isSupportedCodeFile(file.extension))
			{
				if (AppSettings.getInstance().codeFileEditable)
				{
					startEncodingCheck(clickedFile);
				}
				else if (skipNextOpen)
				{
					/** 일반적으로 여는 방식으로 처리 */
					skipNextOpen = false;
					openFileWithoutPrompt(file);
				}
				else
				{
					Util.startRelativeViewer(this, clickedFile, true);
				}
			}
			else if (skipNextOpen)
			{
				skipNextOpen = false;
				openAsType(file, true);
			}
			else
			{
				Util.startRelativeViewer(this, clickedFile, false);
			}
		}
	}


	public void previewFile(FileItem file)
	{
		startCopyOrMove(file, false);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (REQ_FILE_SELECT == requestCode)
		{
			// The flag is set for REQ_FILE_SELECT whatever the result code.
			grantPending.set(true);
		}
		else if (REQ_PICK_INTERNAL_FOLDER == requestCode)
		{
			if (RESULT_OK == resultCode)
			{
				// The lambda resolves both paths, and either may be null in the Pair passed to
				// onFolderPicked. Failures go to onFolderPickFailed.
				io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
					String targetPath = data.getStringExtra("startpath");
					String rootPath = data.getStringExtra("browserroot");

					File targetFolder = null;
					if (StringUtils.isNotNull(targetPath))
					{
						targetFolder = new File(targetPath);
						// A target that is not an existing directory on a MarshMallow OTG path is
						// replaced by an OtgFile built from its DocumentFile. If no DocumentFile
						// is found, the target becomes null.
						if ((targetFolder.isDirectory() == false || targetFolder.exists() == false)
								&& OTGFileUtils.isMarshMallowOTGPath(targetPath))
						{
							DocumentFile docFile = OTGFileUtils.getDocumentFolder(FileBrowserActivity.this, targetFolder);
							if (docFile != null)
							{
								targetFolder = new OtgFile(FileBrowserActivity.this, docFile.getUri(), true, targetFolder.getName());
							} else {
								targetFolder = null;
							}
						}
					}

					File rootFolder = null;
					if (StringUtils.isNotNull(rootPath))
					{
						File rf = new File(rootPath);
						// The root is kept only when it is an existing directory.
						if (rf.isDirectory() && rf.exists())
						{
							rootFolder = rf;
						}
					}

					return new Pair<File, File>(targetFolder, rootFolder);

				})
				.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
				.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(result -> onFolderPicked(this, (Pair) result), error -> onFolderPickFailed((Throwable) error));
			}
		}
		else if (200 == requestCode)
		{
			// Request 200 is the SetupPasswordActivity launch in moveToHiddenZone, and -1 is
			// RESULT_OK. The pin code is emailed only after the dialog is confirmed and some app
			// can handle the intent.
			if (-1 == resultCode && data != null && StringUtils.isNotNull(data.getStringExtra("save_pin_code")))
			{
				String pincode = data.getStringExtra("save_pin_code");

				DialogHelper2.showNotCancelableDialog(this, getString(R.string.hidden_cabinet)
						,	 getString(R.string.hidden_zone_pincode_send_to_youremail), new ResultCallback2() {
					@Override
					public void run(Object p1) {
						if (isFinishing() == false)
						{
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse("mailto:"));
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
							emailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + pincode);
							emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							if (emailIntent.resolveActivity(getPackageManager()) != null) {
								startActivity(emailIntent);
							}
						}
					}
				});
			}
		}
	}


	/**
	 * 화면종료
	 */
	@Override
	public void onBackPressed()
	{
		if (AppSettings.getInstance().backKeyMode == 1)
		{
			// When backKeyMode is 1, the screen closes only on a second back press within 2000 ms
			// of the first. For example, presses at 10,000 ms and 11,500 ms close it, but a second
			// press at 12,100 ms only shows the toast again and restarts the window.
			if (backKeyPending && lastBackPressTime+2000 > System.currentTimeMillis())
			{ 
				try
				{
					super.onBackPressed();
				}
				catch(Exception e)
				{
					LogUtil.e(e);	
					finish();
				}
			} 
			else
			{
				// A stale pending press (older than 2000 ms) is dropped here so the block below
				// re-arms it with the current time.
				backKeyPending = false;
			}

			if (!backKeyPending)
			{
				backKeyPending = true;
				ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
				return;
			}
			setResult(RESULT_OK);			
		}

		try
		{
			super.onBackPressed();
		}
		catch(Exception e)
		{
			LogUtil.e(e);
			finish();
		} 
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return super.onContextItemSelected(item);
	}


	@Override
	public void onClick(View v)
	{
		if (v == filterButton)
		{
			Object tagObj = filterButton.getTag();
			boolean show = false;
			if (tagObj != null && tagObj instanceof Boolean)
				show = (Boolean)tagObj;
			// The button's tag holds the shown state as a Boolean; a missing tag counts as hidden.
			if (!show)
			{
				filterButton.setImageDrawable(getResources().getDrawable(showIconRes ));
				filterLayout.setVisibility(View.VISIBLE);
				filterEditText.setVisibility(View.VISIBLE);
				// Removing the watcher before adding it keeps it from being registered twice.
				filterEditText.removeTextChangedListener(filterTextWatcher);
				filterEditText.addTextChangedListener(filterTextWatcher);
				KeyboardUtil.showKeyBoard(this, filterEditText, true);
			} else {
				filterButton.setImageDrawable(getResources().getDrawable(hideIconRes ));
				filterLayout.setVisibility(View.GONE);
				filterEditText.setVisibility(View.GONE);
				filterEditText.removeTextChangedListener(filterTextWatcher);
				// The text is cleared after the watcher is removed, so the full list is restored
				// by the explicit filterFileList("") call.
				searchText = "";
				filterEditText.setTag(null);
				filterEditText.setText(searchText);             
				KeyboardUtil.hideKeyBoard(this, filterEditText);
				filterFileList("");
			}
			filterButton.setTag(!show);
		}
		else if (filterLayout == v)
		{
			if (filterTask != null)
			{
				filterTask.selectNextMatch();
			}
		}
		else if (v == clearSearchButton)
		{
			copyInfoBar.setVisibility(View.GONE);
			if (selectedFiles != null)
			{
				selectedFiles.clear();
			}
		}
		else if (v == copyInfoLayout)
		{
			if (selectedFiles != null)
			{
				StringBuilder sb = new StringBuilder();
				// At most 40 names are listed. Newlines go only between entries, and "...more..."
				// is added when there are more than 40.
				for (int x = 0; x < selectedFiles.size() && x < 40; x++)
				{
					File oneFile = new File(selectedFiles.get(x));
					sb.append("· " + oneFile.getName());
					if (oneFile.isDirectory())
					{
						sb.append(" (" + getString(R.string.file_info_folder) + ") ");
					}

					if (x < selectedFiles.size() - 1)
					{
						sb.append("\n");	
					}
				}

				if (selectedFiles.size() > 40)
				{
					sb.append("...more...\n");	
				}
				DialogHelper2.showMessageDialog(this
						, getString(R.string.search_select), sb.toString());
			}
		}
		else if (v == copyOptionButton)
		{
			DialogHelper2.showSingleChoiceDialog(this, getString(R.string.exist_copy_type_dialogtitle),
					getResources().getStringArray(R.array.copytype_for_exist),
					AppSettings.getInstance().existingCopyType, new ResultCallback2() {

						@Override
						public void run(Object p1) {
							onSelected((Integer)p1);
						}

						public void onSelected(Integer type)
						{
							if (isFinishing()) return;
							try
							{
								AppSettings.getInstance().existingCopyType = type;
								// The chosen copy type is kept in memory and also stored under
								// this preference key.
								AppPrefs.setIntPref(FileBrowserActivity.this, "sel_file_browser_copytype_key", AppSettings.getInstance().existingCopyType);
							}
							catch(Exception e)
							{
								LogUtil.e(e);	
							}
						}});
		}
		else if (v == clearButton)
		{
			if (viewMode2 == 0)
				getReady();
			else 
				showBookmarks();
		}
		else if (v == locationButton)
		{
			try
			{
				locationSpinner.performClick();
			}
			catch(Exception e)
			{
				LogUtil.e(e);
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The app language is reapplied after each configuration change.
		Util.changeLanguage(this);
	}


	/**
	 * 선택 항목을 숨김 영역으로 이동 처리
	 */
	public void moveToHiddenZone(FileItem item)
	{
		// Nothing happens while notifications are disabled; the helper handles the redirect.
		if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) return;

		ArrayList<String> files = getSelectedFiles();

		// The clicked item is added only if it is not already among the selected files.
		if (item != null && !files.contains(item.path))
		{
			files.add(item.path);
		}

		if (files.size() == 0)
		{
			ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		/** 설정된 숨김 영역 체크 */
		if (!CabinetPasswordStore.getInstance().hasPassword())
		{
			DialogHelper2.showNotCancelableDialog(this
					,	 getString(R.string.hidden_cabinet)
					, String.format(getString(R.string.hidden_zone_require_pincode), getString(R.string.hidden_cabinet)),
					new ResultCallback2() {
						@Override
						public void run(Object p1) {
							if (isFinishing()) return;

							Intent intent = new Intent(FileBrowserActivity.this, SetupPasswordActivity.class);
							startActivityForResult(intent, 200);
						}
					}
			);
			return;
		}

		StringBuilder sb = new StringBuilder();
		final File[] files2 = new File[files.size()];
		for (int i=0;i<files.size();i++)
		{
			files2[i] = new File(files.get(i));
			// The confirmation text shows the first five names, then "..." if there are more.
			if (i<5)
			{
				if (sb.length() > 0)
				{
					sb.append("\n");
				}
				sb.append("· " + files2[i].getName());
			}
		}

		if (files2.length > 5) 
		{
			sb.append("...");
		}

		new ConfirmDialog().confirm(this, sb.toString(), new ResultCallback2() {
			@Override
			public void run(Object p1) {
				onConfirmed((Boolean) p1);
			}

			public void onConfirmed(Boolean bool) {
				if (bool != null && bool)
				{
					MoveToHiddenZoneProgressDialog2.newInstance(FileBrowserActivity.this, getString(R.string.to_hidden_cabinet), files2, new ResultCallback2() {
						@Override
						public void run(Object p1) {
							onConfirmed((Boolean) p1);
						}

						public void onConfirmed(Boolean bool2)
						{
							// The list is refreshed whatever result the move reports.
							refreshList();
						}

					});
				}
			}});

	}



	private ProgressDialog progressDialog;
	public File currentDir;
	public FolderListAdapter listAdapter;
	public FolderGridAdapter gridAdapter;


	/**
	 * Returns true only when it creates and shows a new non-cancelable dialog. Returns false if
	 * one already exists.
	 */
	public boolean showReadingProgress()
	{
		if (progressDialog == null)
		{
			progressDialog = ProgressDialogX.createProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();
			return true;
		}
		else
		{
			return false;	
		}
	}



	public void openFileWithoutPrompt(FileItem file) {
		openAsType(file, false);
	}
}
