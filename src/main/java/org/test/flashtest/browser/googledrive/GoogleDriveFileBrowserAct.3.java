package org.test.flashtest.browser.googledrive;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ftp.command.RemoteFile;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextView;
import org.test.flashtest.browser.cloud.CloudFolderSearchTextViewAdapter;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.googledrive.task.UploadFileTask2;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.browser.helpers.DropListener;
import model.FileItem;

import app.dropbox.browser.FileEntry;
import app.log.Logger;
import settings.AppSettings;
import common.ThumbnailCache;
import prefs.AppPrefs;
import dialog.BiCallback;
import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {

    static Drive driveService;

    private TextView selectedCountText;
    private Spinner folderSpinner;
    private ViewGroup bottomBar;
    private TextView copyInfoText;
    private EditText filterEditText;
    private ViewGroup folderSearchBar;
    private CloudFolderSearchTextView folderSearchText;
    private ProgressBar folderSearchProgress;

    private int pageNumber;
    private FileEntry currentSort;
    private int itemPaddingPx;
    private String filterText;

    ListAdapter2 listAdapter;
    GridAdapter gridAdapter;
    private AtomicBoolean loadRequested;
    private SearchTask loadTask;
    private ProgressDialog openProgressDialog;

    private boolean loggedIn;
    private GoogleAccountCredential credential;
    private long lastFetchTime;
    private long lastUpdateTime;
    private boolean backPressed;
    private boolean allSelected;
    private Runnable loadRunnable;
    public String currentPath;
    private final String initialPath;
    private Hashtable<String, String> folderIdByPath;

    ProgressDialog loadingDialog;
    CodeViewTask encodingCheckTask;
    private ShortCutAdapter shortCutAdapter;
    final Logger encodingCheckListener;
    private boolean cancelRequested;
    private ArrayList copiedFiles;
    private ArrayList selectedPaths;
    private static boolean canUpload;

    private void openTextFile(File file) {
        // The preference chooses an external app by intent over the built-in editor. A missing
        // handler is only logged.
        if (AppPrefs.getBoolean2(this, "fb_not_use_abceditor")) {
            try {
                AbcEditTextUtil.openTextFileByIntent(GoogleDriveFileBrowserAct.this, file);
            } catch (ActivityNotFoundException e) {
                LogUtil.e(e);
            }
        } else {
            AbcEditTextUtil.openTextEditor(GoogleDriveFileBrowserAct.this, file);
        }
    }

    private void connectDriveAccount() {
        credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton("https://www.googleapis.com/auth/drive"));
        final String[] accountNames = getSavedAccountNames();
        if (accountNames != null) {
            // Building the Drive service runs off the UI thread. Every step re-checks isFinishing
            // so a closed activity is not touched.
            new Thread() {
                @Override
                public void run() {
                    try {
                        if (isFinishing()) {
                            return;
                        }
                        // Only the first saved account name is used.
                        credential.setSelectedAccountName(accountNames[0]);
                        driveService = buildDriveService(credential);
                        GoogleDriveFileActGroup group = getGroupActivity();
                        if (group != null) {
                            group.setDriveService(driveService);
                        }

                        // loggedIn is set before the UI runnable is posted, because that runnable
                        // loads the root folder only when it is true.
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
                                    loadRootFolder();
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
                ToastUtil.show(this, this.getString(R.string.msg_it_runs_only_phone), Toast.LENGTH_SHORT);
            }
        }
    }

    private void cleanUpTasks() {
        // References are cleared after stopping, so repeated calls do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (encodingCheckTask != null) {
            encodingCheckTask.stopAndWait(encodingCheckListener, "encding_checker");
            encodingCheckTask = null;
        }
    }

    private void resetDriveView() {
        clearAccountPrefs();
        updateAccountTitle(false);
    }

    /**
     * synchronized so a stop cannot interleave with another caller changing loadTask. Clearing
     * loadRequested last makes later loads skip this stop.
     */
    private synchronized void stopFolderSearch() {
        // Removes the delayed load that may still be waiting on the filter field.
        filterEditText.removeCallbacks(loadRunnable);
        if (loadTask != null) {
            loadTask.stopTask();
            loadTask = null;
        }
        loadRequested.set(false);
    }

    private void showSelectedCount() {
        int count = getCurrentItemCount();
        if (count > 0) {
            String sc = String.valueOf(count);
            // Only counts of four or more digits go through the thousands formatter, for example
            // 1234. Smaller counts are shown as plain digits, and zero clears the text.
            if (sc.length() > 3) {
                sc = NumberUtil.toThousandCommaText(count);
            }
            selectedCountText.setText(sc);
        } else {
            selectedCountText.setText("");
        }
    }

    private void scrollToFirstItem() {
        // The padding is computed once, as 20dp in pixels, and reused. The scroll moves the first
        // child's top to half that padding below the edge over 300 ms. For example, a top of 50 px
        // with 40 px padding scrolls by 30 px.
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

    private void setupFolderSearch() {
        final CloudFolderSearchTextViewAdapter fsta = new CloudFolderSearchTextViewAdapter(this, R.layout.file_copy_folder_search_autocomplete_item);

        // Suggestions start after three typed characters.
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
                        openFolderPath(item.fullPath, false);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    // The search bar is closed in finally, so it closes even when the clicked item
                    // cannot be read or opened.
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

    private void setupShortCutSpinner() {
        shortCutAdapter = new ShortCutAdapter(this, 3, true);

        folderSpinner.setAdapter(shortCutAdapter);

        ArrayList shortCuts = new ArrayList();

        {
            // The only shortcut is the filesystem root.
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
                    return;
                }
                ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item != null) {
                    ShortCutItem.ShortCutType type = item.type;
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
        // Activities may be nested, so the whole parent chain is searched. Returns null when no
        // group is found, and callers must handle that.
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

    private int getCurrentItemCount() {
        // viewMode 0 means the list view and any other value the grid. Returns 0 while the
        // matching adapter is not yet created.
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

    private boolean hasAccountPermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(GoogleDriveFileBrowserAct.this, Manifest.permission.GET_ACCOUNTS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    final void dismissProgressDialog() {
        // Cleared after dismissing so a second call does nothing.
        if (openProgressDialog != null) {
            openProgressDialog.dismiss();
            openProgressDialog = null;
        }
    }

    /**
     * Returns true only when the bar was visible and has now been closed, so callers can tell
     * whether anything was dismissed.
     */
    private boolean closeFolderSearch() {
        if (folderSearchBar != null && folderSearchBar.getVisibility() == View.VISIBLE) {
            this.folderSearchText.setText("");
            this.folderSearchBar.setVisibility(View.GONE);
            KeyboardUtil.hideKeyBoard(this, folderSearchText);
            // Re-selects the folder that was open before the search.
            if (currentPath != null) {
                selectFolderPath(currentPath);
            }
            return true;
        }
        return false;
    }

    private void showCopyMoveBar(FileItem refItem, boolean isCopy) {
        // Lists from an earlier copy or move are emptied before a new selection is built.
        if (copiedFiles != null) copiedFiles.clear();
        if (selectedPaths != null) selectedPaths.clear();
        ArrayList paths = new ArrayList();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : listAdapter.items) {
                    if (fi.selected) {
                        paths.add(fi.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : gridAdapter.items) {
                    if (fi.selected) {
                        paths.add(fi.entry);
                    }
                }
            }
        }
        // The item the action started from is added even when it is not selected, but never twice.
        if (refItem != null) {
            if (!paths.contains(refItem.entry)) {
                paths.add(refItem.entry);
            }
        }
        // With nothing to act on, the toast is shown and the bottom bar is left as it was.
        if (paths.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        copiedFiles = paths;
        // Copy and move set distinct tag values on the bar, both as its plain tag and under
        // R.id.copyInfoBar.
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

    public void openArchiveEntry(final FileItem fi) {
        // The entry needs a local copy on disk. Without a local path or an existing file the call
        // returns silently.
        if (TextUtils.isEmpty(fi.entry.localPath)) return;
        fi.file = new File(fi.entry.localPath);
        if (!fi.file.exists()) {
            return;
        }
        if (!AppSettings.get().zipPreviewEnabled) {
            Util.startRelativeViewer(this, fi.file, false);
            return;
        }
        String tempDir = AppPrefs.getStringPref(this, "Pref_ZipPreview_WorkDir");
        // The preview work folder falls back to Temp on external storage when the preference is
        // empty, or names a path that is missing, not a directory or not writable.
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
                targetFolder, 4, fi.file, encodings, defaultEncoding, fi.password, new ResultCallback2() {

                    @Override
                    public void run(Object resultObj) {
                        final String[] result = (String[]) resultObj;
                        if (result != null) {
                            // A one-element result asks for a preview. Three or more elements
                            // carry the target folder, the value handed on to the unzip call, and
                            // "true" when the background service should be used.
                            if (result.length == 1) {
                                previewFile(fi);
                            } else if (result.length >= 3) {
                                final File folder = new File(result[0]);
                                // The folder chosen in the dialog is checked again, since it may
                                // not exist or be writable.
                                if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
                                    ToastUtil.show(GoogleDriveFileBrowserAct.this,
                                            GoogleDriveFileBrowserAct.this.getString(R.string.msg_cannot_write_selectfolder),
                                            Toast.LENGTH_SHORT);
                                    return;
                                }
                                boolean usingService = "true".equals(result[2]);
                                if (usingService && UnZipServiceManager.getInstance() != null) {
                                    Activity activity = getGroupActivity();
                                    if (activity != null) {
                                        if (UnZipServiceManager.getInstance().isConnected()) {
                                            UnZipServiceManager.getInstance().queueUnZip(fi.file, folder, fi.password,
                                                    result[1]);
                                        } else {
                                            // The listener removes itself on either callback, so
                                            // it fires at most once. The unzip is queued only
                                            // after the service reconnects, and not if the
                                            // activity is finishing by then.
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
                                            // The listener must be registered before rebinding so
                                            // the connect callback is not missed.
                                            UnZipServiceManager.getInstance().rebind();
                                        }
                                    }
                                } else {
                                    String unzipTitle = getString(R.string.unzip);
                                    UnZipProgressDialogEx.show(GoogleDriveFileBrowserAct.this,
                                            unzipTitle, fi.file, folder, fi.password,
                                            result[1], false, new ResultCallback2() {

                                                public void onResult(Boolean result2) {
                                                    if (result2 != null && result2) {
                                                        // The folder is rebuilt from the dialog result and
                                                        // re-checked after extraction. The activity finishes
                                                        // only when handleExtractedFolder returns true.
                                                        File folder = new File(result[0]);
                                                        if (folder.exists() && folder.isDirectory()) {
                                                            if (handleExtractedFolder(folder)) {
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

    public void uploadSelectedFiles() {
        if (!loggedIn) return;
        // Uploading needs both a logged-in account and the canUpload flag.
        if (!canUpload) return;
        String selectedFolder = AppPrefs.getStringPref(this, "GoogleDrive_UploadDir");
        // The picker starts in the last used upload folder, or in external storage when that
        // preference is unset or no longer a directory.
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
                        // A null result means the picker was dismissed, and nothing is shown. An
                        // empty selection gets a toast.
                        if (files == null) return;
                        if (files.length < 1) {
                            ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                            return;
                        }
                        // The folder the user browsed to becomes the start folder next time.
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
                            File f = new File(files[i].getName());
                            if (f.isFile() || f.isDirectory()) {
                                filesToUpload.add(f);
                            }
                            // Names are listed only while no more than 200 uploadable entries have
                            // been collected, so the dialog shows at most 200 names followed by
                            // "...more...". For example, 250 files give 200 names and the marker,
                            // while the folder and file counts still cover every entry.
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

                        // The path is only highlighted when it is found after the start of the
                        // message; a match at index 0 or no match leaves the text uncoloured.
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
                                    // The upload needs the Drive folder ID cached for the current
                                    // path. When no ID is known, confirming does nothing.
                                    String currentFolderId = folderIdByPath.get(currentPath);
                                    if (!TextUtils.isEmpty(currentFolderId)) {
                                        new UploadFileTask2(GoogleDriveFileBrowserAct.this, driveService, filesToUpload, currentFolderId,
                                                true, new ResultCallback2() {

                                            public void onResult(Boolean result) {
                                                // The list is refreshed whatever result the upload
                                                // task reports.
                                                refreshFileList();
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

    public void loadFolder(String path, String nameToHighlight, boolean addHist) {
        // A null path cannot be shown, so the user is told and the activity closes.
        if (path == null) {
            ToastUtil.show(GoogleDriveFileBrowserAct.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // Paging, sort and fetch timestamps restart for every folder load.
        this.backPressed = false;
        this.pageNumber = 0;
        this.currentSort = null;
        this.lastFetchTime = 0L;
        this.lastUpdateTime = 0L;
        // Any pending or running folder search is stopped so its results cannot land in the
        // adapter for the new folder.
        if (loadRequested.get()) {
            stopFolderSearch();
        }

        if (filterText.length() > 0) {
            filterText = "";
        }
        // While cancelRequested is set, the group gets command 12 instead of a path update for its
        // left wing.
        if (cancelRequested) {
            sendGroupCommand(12);
        } else {
            GoogleDriveFileActGroup activity = getGroupActivity();
            if (activity != null) {
                activity.updateLeftWingPath(path, addHist);
            }
        }
        allSelected = false;
        // The thumbnail cache is cleared only when the path actually changes, so reloading the
        // same folder keeps cached thumbnails.
        if (!path.equals(this.currentPath)) {
            ThumbnailCache.getInstance().clear();
        }
        this.currentPath = path;

        if (viewMode == 0) {
            // The old adapter is reset before it is replaced. Only the adapter for the active view
            // mode is rebuilt.
            if (listAdapter != null) {
                listAdapter.reset(true);
            }
            listAdapter = new ListAdapter2(this.currentPath, nameToHighlight);
            listView.setAdapter(listAdapter);
        } else {
            if (gridAdapter != null) {
                gridAdapter.reset(true);
            }
            gridAdapter = new GridAdapter(this.currentPath, nameToHighlight);
            gridView.setAdapter(gridAdapter);
        }
        // The spinner and path display are given the path with a trailing separator.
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

    @Override
    public boolean canDrag(int position) {
        FileItem item;
        if (viewMode == 0) {
            item = (FileItem) listAdapter.getItem(position);
        } else {
            item = (FileItem) gridAdapter.getItem(position);
        }
        // The ".." parent entry can never be dragged.
        return item != null && !item.name.equals("..");
    }

    /**
     * Returns false when no group activity is in the parent chain and the command was not
     * delivered.
     */
    public boolean sendGroupCommand(int command) {
        GoogleDriveFileActGroup group = getGroupActivity();
        if (group != null) {
            group.handleCommand(command);
            return true;
        }
        return false;
    }

    @Override
    public void onDragEnded() {
        getGroupActivity();
    }

}
