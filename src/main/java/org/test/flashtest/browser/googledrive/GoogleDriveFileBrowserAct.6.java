package org.test.flashtest.browser.googledrive;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import settings.AppSettings;
import ak.ThumbnailCache;
import com.google.api.services.drive.Drive;

import app.dropbox.browser.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import ol.ActionListener;
import ol.GuideOverlay;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.googledrive.task.AccountTask;
import org.test.flashtest.browser.googledrive.task.SaveFileTask;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.browser.helpers.DropListener;
import model.FileItem;

import ui.DriveHelper;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

/**
 * Activity that lists one Google Drive folder at a time, in list mode (viewMode 0) or grid mode
 * (any other value), and handles taps, drag-and-drop onto folders and swipe-to-refresh. It also
 * offers to upload a locally edited copy back to the drive.
 */
public class GoogleDriveFileBrowserAct extends ScrollKeepActivity
        implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = GoogleDriveFileBrowserAct.class.getSimpleName();

    /**
     * Static, so every instance shares one Drive client. Callbacks read this field when they run,
     * not when they are created.
     */
    static Drive driveService;
    private static boolean canUpload;
    private GuideOverlay tipOverlay;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup bottomBar;
    ListAdapter2 listAdapter;
    GridAdapter gridAdapter;
    private boolean sortByName;
    private int sortType;
    private boolean sortByDate;
    private boolean loggedIn;
    private boolean sortBySize;
    private boolean sortByType;
    private boolean multiSelectMode;
    private boolean allSelected;
    private ArrayList<FileEntry> copiedFiles;
    private ArrayList selectedPaths;
    private View commandLayout;
    private boolean backPressed;
    private boolean dragDropEnabled;
    private int pendingAction;
    private FileEntry editingEntry;
    private long lastFetchTime;
    private long lastUpdateTime;

    public String currentPath;
    private Hashtable<String, String> folderIdByPath;
    private String filterType;
    private String includeSubfolders;
    private String filterName;
    private String filterMinSize;
    private String filterMaxSize;


    /**
     * Shows guide overlay 7 when the window gains focus and GuideOverlay.shouldShow allows it. The
     * close listener nulls the field, so the next focus gain builds a new overlay. Any exception
     * is only logged, so a failing overlay never breaks focus handling.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            try
            {
                View v = getWindow().getDecorView().getRootView();
                if (v != null && GuideOverlay.shouldShow(this, 7))
                {
                    if (tipOverlay == null)
                    {
                        tipOverlay = new GuideOverlay(this, 7);
                        tipOverlay.setOnCloseListener(new ActionListener() {
                            @Override
                            public void onAction() {
                                tipOverlay.dismiss();
                                tipOverlay = null;
                            }
                        });
                    }
                    if (!tipOverlay.isShowing())
                    {
                        tipOverlay.show(v);
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        if (hasAccountPermission())
        {
            // The adapters and views were built for the old view mode, so a changed setting
            // finishes the activity and skips the rest of onResume.
            if (viewMode != AppSettings.getInstance().viewMode)
            {
                this.finish();
                return;
            }
            Util.changeLanguage(this);
            // Only the view for the active mode gets the new drag-and-drop setting.
            if (dragDropEnabled != AppSettings.getInstance().enableDragAndDrop) {
                boolean enabled = AppSettings.getInstance().enableDragAndDrop;
                dragDropEnabled = enabled;
                if (viewMode == 0)
                    listView.setEnableDragAndDrop(enabled);
                else
                    gridView.setEnableDragAndDrop(enabled);
            }
            this.updateInfoBox();

            // offer to upload a copy that was changed locally back to the drive
            if (canUpload) {
                // The upload offer needs pending action 87, a Drive client, an edited entry and a
                // recorded fetch time. If any is missing, the state is left untouched.
                if (pendingAction == 87 && driveService != null && editingEntry != null && lastFetchTime > 0L) {
                    long dateInterval = System.currentTimeMillis() - lastUpdateTime;
                    // A resume within 2000 ms of lastUpdateTime is ignored and keeps the state, so
                    // a later resume can still make the offer. For example, 1500 ms after
                    // lastUpdateTime nothing happens.
                    if (dateInterval > 2000L) {
                        try {
                            final File localFile = new File(editingEntry.localPath);
                            // The offer is made only when the local copy was modified after it was
                            // fetched.
                            if (localFile.exists() && localFile.lastModified() > lastFetchTime) {
                                DialogHelper2.showYesNoDialog(GoogleDriveFileBrowserAct.this, getString(R.string.ftp_upload_confirm),
                                        String.format(getString(R.string.msg_do_you_upload_file), editingEntry.pathLower),
                                        new ResultCallback2<Boolean>() {
                                            @Override
                                            public void run(Boolean result) {
                                                if (result) {
                                                    new SaveFileTask(GoogleDriveFileBrowserAct.this, driveService, editingEntry.id,
                                                            editingEntry.localPath, localFile.length(), new ResultCallback2<Boolean>() {
                                                        @Override
                                                        public void run(Boolean saved) {
                                                            // editingEntry is cleared whatever the outcome. The
                                                            // list is refreshed only on a true result; null
                                                            // counts as failure.
                                                            editingEntry = null;
                                                            if (saved != null && saved) {
                                                                refreshList();
                                                            }
                                                        }
                                                    }).startTask(new Void[]{null});
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        // Reset runs right after the check, whether the dialog was shown, not
                        // needed or threw, so the same edit is offered at most once. editingEntry
                        // is kept because the dialog callback still reads it.
                        pendingAction = 0;
                        lastFetchTime = 0L;
                        lastUpdateTime = 0L;
                    }
                }
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        saveScrollState();
        // Folder search is stopped only when the activity is finishing. The refresh spinner is
        // cleared on every pause so it is not left spinning.
        if (this.isFinishing())
            stopFolderSearch();
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh goes through the same group command as the refresh menu item.
        sendGroupCommand(13);
    }

    @Override
    public void onItemClick3(int position) {
        FileItem item = null;
        if (viewMode == 0)
            item = (FileItem)listAdapter.getItem(position);
        else
            item = (FileItem)gridAdapter.getItem(position);

        // The ".." parent row is not opened here, and deleted entries are only logged.
        if (item == null || item.name.equals("..")) {
            return;
        }
        FileEntry entry = item.entry;
        if (entry.isDeleted) {
            LogUtil.w(TAG, "Click on non-existing file "+entry);
            return;
        }

        openItem(item);
    }

    @Override
    public void onDrop(int source, int target)  {
        // -1 means the drag did not start or end on an item.
        if (source == -1 || target == -1) return;
        final FileItem s, t;
        if (viewMode == 0) {
            s = (FileItem)listAdapter.getItem(source);
            t = (FileItem)listAdapter.getItem(target);
        } else {
            s = (FileItem)gridAdapter.getItem(source);
            t = (FileItem)gridAdapter.getItem(target);
        }

        if (s == null || t == null) return;
        // Items can only be dropped onto an existing folder, and dropping an item onto itself does
        // nothing.
        if (!t.entry.isFolder || t.entry.isDeleted) return;
        if (source == target) return;
        // Every selected item moves with the dragged one. The dragged item is added when it is not
        // selected, so a plain drag without a selection still works.
        final ArrayList<FileEntry> files = new ArrayList<>();

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected)
                        files.add(fi.entry);
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected)
                        files.add(fi.entry);
                }
            }
        }
        if (!files.contains(s.entry)) {
            files.add(s.entry);
        }

        if (files.size() == 0) return;

        // The request is refused when the target folder is one of the items being moved, compared
        // by pathLower.
        for (int i=0; i<files.size(); i++) {
            if (t.entry.pathLower.equals(files.get(i).pathLower)) {
                ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), 0);
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<files.size(); i++) {
            if (i > 0) sb.append(", ");
            String name = files.get(i).name;
            // Keeps only the text after the last separator, so "a/b.txt" shows as "b.txt". A
            // leading separator (index 0) leaves the name whole.
            int index = name.lastIndexOf(File.separator);
            if (index > 0) {
                name = name.substring(index+1);
            }
            sb.append(name);
        }
        final String tid = t.entry.id;
        CmdDndDialog.showConfirm(this, getString(R.string.drag_drop_job), sb.toString(), t.entry.pathLower,
                new ResultCallback2<Integer[]>() {
            @Override
            public void run(Integer[] result) {
                // Dialog result 1 moves and 2 copies. Any other result, or a result not of length
                // 1, cancels.
                if (result != null && result.length == 1) {
                    if (1 == result[0].intValue()) {
                        moveFiles(tid, files);
                        return;
                    }
                    if (2 == result[0].intValue()) {
                        copyFiles(tid, files);
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String rootPath = "/";
        LogUtil.v(TAG, "onKeyDown: " + keyCode + "/" + event + " | "+ currentPath);
        // Back key order: leave multi-select, then close the folder search, then go to the parent
        // folder. Only at the root does it fall back to default handling. An exception also falls
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (multiSelectMode) {
                    sendGroupCommand(12);
                    return true;
                }
                if (closeFolderSearch()) {
                    return true;
                }
                if (!TextUtils.isEmpty(currentPath) && !currentPath.equals("/")) {
                    resetScrollState();
                    popScrollState();
                    // The parent is cut at the last '/': "/docs/a" gives "/docs", and "/docs"
                    // gives "", which becomes the root "/".
                    int pos = currentPath.lastIndexOf('/');
                    String backPath = currentPath.substring(0, pos);
                    loadFolder(backPath.length() != 0 ? backPath : rootPath, currentPath, false);
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // backPressed is cleared on the release of any key except back.
        if(keyCode != KeyEvent.KEYCODE_BACK){
            backPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void previewFile(FileItem fi) {
        File file = new File(fi.path);
        // Types 35 and 81 are always read as UTF-8, while 80 and 93 use the charset setting. Type
        // 85 opens the Alz dialog, and 86, 82 and 92 pass an empty encoding. Any other type shows
        // no preview.
        if (fi.type == 80 || fi.type == 93 || fi.type == 35 || fi.type == 81) {
            String encoding = AppSettings.getInstance().charset;
            if (fi.type == 35 || fi.type == 81) encoding = "UTF-8";
            SevenZipPreviewDialog.show(this, file.getName(), fi.file, fi.type, encoding, new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        } else if (fi.type == 85) {
            AlzPreviewDialog.showDialog(this, file.getName(), fi.file, new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            });
        } else if (fi.type == 86 || fi.type == 82 || fi.type == 92) {
            SevenZipPreviewDialog.show(this, file.getName(), fi.file, fi.type, "", new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {

                }
            });
        }
    }

    public void onBackgroundTap() {

    }

    /**
     * The thumbnail cache is cleared before reloading so thumbnails are fetched again. Scroll
     * state is saved first so the reload can keep the position.
     */
    public void clearCacheAndRefresh() {
        ThumbnailCache.getInstance().clear();
        saveScrollState();
        refreshList();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.selectall);
        if (mi != null) {
            // The title names what the next toggle will do.
            if (allSelected == false) {
                mi.setTitle(getString(R.string.menu_item_selectall));
            } else {
                mi.setTitle(getString(R.string.menu_item_deselectall));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.close: {
                // Result 0 is set before the process exit.
                finishWithResult(0);
                CommonUtil.systemExit(this);
            } break;
            case R.id.createfolder: {
                sendGroupCommand(16);
            } break;
            case R.id.filesort: {
                sendGroupCommand(14);
            } break;
            case R.id.multisel: {
                sendGroupCommand(12);
            } break;
            case R.id.refresh: {
                sendGroupCommand(13);
            } break;
            case R.id.edit: {
                showPopupMenu();
            } break;
            case com.dalvero.myedit.R.id.info: {
                Util.showAppInfoMessageBox(this);
            } break;
            case R.id.preference: {
                startActivity(new Intent(this, AllPreferences.class));
            } break;
            case R.id.selectall: {
                toggleSelectAll();
            } break;
            case R.id.update: {
                Util.goMarketForThisApp(this);
            } break;
            default:
                break;
        }
        // Falls through to super even for handled items.
        return super.onOptionsItemSelected(item);
    }

    public void showSortDialog() {
        String title = getString(R.string.sort_type);
        String subtitle = "";
        String[] text = {getString(R.string.popup_menitem_sort_default),
                getString(R.string.popup_menitem_sort_name),
                getString(R.string.popup_menitem_sort_date),
                getString(R.string.popup_menitem_sort_size),
                getString(R.string.popup_menitem_sort_type)
        };
        boolean[] enables = { true, true, true, true, true};

        ResultCallback2<Integer[]> cb = new ResultCallback2<Integer[]>() {
            @Override
            public void run(Integer[] selectedValues) {
                // Expects exactly five values: the sort type, then four flags where 1 means on.
                // Any other shape leaves sorting unchanged.
                if (selectedValues == null || selectedValues.length != 5) {
                    return;
                }
                sortType = selectedValues[0];
                sortByName = selectedValues[1] == 1;
                sortByDate = selectedValues[2] == 1;
                sortBySize = selectedValues[3] == 1;
                sortByType = selectedValues[4] == 1;

                applySortMode(sortType, sortByName, sortByDate, sortBySize, sortByType, true);
                refreshList();
            }
        };
        DialogHelper2.showSortDialog(this, title, subtitle, sortType, text, enables, sortByDate, sortBySize, sortByName, sortByType, cb);
    }

    public void showDetailedSelectDialog() {
        DetailedSelectDialog.show(this, getString(R.string.file_select_opt), filterType, includeSubfolders, filterName,
                filterMinSize, filterMaxSize, new ResultCallback2<String[]>() {
            @Override
            public void run(String[] values) {
                if (values != null && values.length == 5) {
                    filterType = values[0];
                    includeSubfolders = values[1];
                    filterName = values[2];
                    filterMinSize = values[3];
                    filterMaxSize = values[4];
                    // The subfolder option takes precedence over the type filter. For "all",
                    // allSelected is forced to false so the toggle always selects, never
                    // deselects.
                    if ("true".equals(includeSubfolders)) {
                        selectByFilter(filterType, filterName, filterMinSize, filterMaxSize);
                        return;
                    }
                    if ("all".equals(filterType)) {
                        allSelected = false;
                        toggleSelectAll();
                        return;
                    }
                    if ("file".equals(filterType)) {
                        selectAllFiles();
                        return;
                    }
                    if ("folder".equals(filterType)) {
                        selectAllFolders();
                    }
                }
            }
        });
    }

    // file selection
    public boolean toggleMultiSelect() {
        multiSelectMode = !multiSelectMode;
        if (multiSelectMode) {
            setSortButtonVisible(true, 0);
            ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_multi_select_on), 0);
        } else {
            // Turning multi-select off clears selections in the active adapter and resets
            // allSelected.
            if (commandLayout.getVisibility() == View.VISIBLE) setSortButtonVisible(false, 0);
            ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_multi_select_off), 0);
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.clearSelection();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                if (gridAdapter != null) {
                    gridAdapter.clearSelection();
                    gridAdapter.notifyDataSetChanged();
                }
            }
            allSelected = false;
        }
        return multiSelectMode;
    }

    public void onPasteRequest(int source) {
        try {
            // Source 97 pastes copied Drive entries into the current folder. Any other source
            // treats selectedPaths as local files to upload after confirmation.
            if (source == 97) {
                if (copiedFiles == null || copiedFiles.size() == 0) {
                    ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                for (int i = 0; i < copiedFiles.size(); i++) {
                    // && binds tighter than ||. Pasting is refused when an item's non-empty parent
                    // is the current folder, or when a copied folder contains the current path.
                    if (copiedFiles.get(i).parentPath != null && copiedFiles.get(i).parentPath.length() > 0 &&
                            currentPath.equals(copiedFiles.get(i).parentPath) ||
                            copiedFiles.get(i).isFolder && DriveHelper.isSubpath(currentPath, copiedFiles.get(i).pathLower)) {
                        ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), 0);
                        return;
                    }
                }

                // If the current path has no known folder id, the method returns silently.
                // copiedFiles and the bottom bar are then left as they are.
                String targetID = folderIdByPath.get(currentPath);
                if (TextUtils.isEmpty(targetID)) return;

                copyFiles(targetID, copiedFiles);

                copiedFiles.clear();
            } else {
                if (selectedPaths == null || selectedPaths.size() == 0) {
                    ToastUtil.show(GoogleDriveFileBrowserAct.this, getString(R.string.msg_noselect_file), 0);
                    bottomBar.setVisibility(View.GONE);
                    return;
                }
                DialogHelper2.showYesNoDialog(this, getString(R.string.notice), getString(R.string.msg_no_support_local_to_online_dropbox), new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        if (result) {
                            uploadFiles(currentPath, selectedPaths, true);
                        }
                        // selectedPaths is cleared whether or not the user confirmed.
                        selectedPaths.clear();
                    }
                });
            }
            // Runs for both branches. In the upload branch the bar hides before the user answers
            // the dialog.
            bottomBar.setVisibility(View.GONE);
        } catch (Exception e) {
            LogUtil.e(e);
            // The exception message is shown as a long toast only when one exists.
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), 1);
            }
        }
    }
    public void showRenameDialog(FileItem selectedFileItem, boolean sameNameCheck, Runnable callback) {
        // Renaming does nothing until logged in.
        if (!loggedIn) return;

        String title = getString(R.string.title_rename);
        String subtitle = getString(R.string.msg_enter_new_name);
        // The forbidden characters are inserted into the warning text.
        String message = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        DialogHelper2.showInputDialog(this, title, subtitle, selectedFileItem.name, message, new RenameInputCallback(this, selectedFileItem, sameNameCheck, callback));
    }
    public void shareFile(FileItem selectedItem) {
        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(selectedItem.file);

        Util.sendFileToOtherApp(this, fileList, "");
    }
    public void sendFileIntent(FileItem item){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.fromFile(item.file), "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(item.file));
        intent.putExtra(Intent.EXTRA_TITLE, item.file.getName());
        startActivity(intent);
    }
    public void showAccountInfo() {
        new AccountTask(this, driveService, new ResultCallback2<String>() {
            @Override
            public void run(String result) {
                // A null or empty account result shows no dialog.
                if (result != null && result.length() > 0) {
                    DialogHelper2.showMessageDialog(GoogleDriveFileBrowserAct.this, "Google Drive Account", result);
                }
            }
        }).startTask(new Void[]{null});
    }
}
