package org.test.flashtest.browser.googledrive;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.googledrive.task.CreateFolderTask;
import org.test.flashtest.browser.googledrive.task.DeleteFileTask;
import org.test.flashtest.browser.googledrive.task.DownloadFileTask;
import org.test.flashtest.systeminfo.SystemDetailDialog;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import dialog.ResultCallback2;
import app.dropbox.browser.FileEntry;
import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;
import app.details.FileDetailsDialog;
import driveinfo.FolderDetailsDialog;
import app.browser.helpers.DropListener;
import model.FileItem;
import prefs.AppPrefs;
import settings.AppSettings;

/**
 * Google Drive file browser screen: it lists folder entries in a list or grid and runs create,
 * delete, download and detail actions as background tasks that refresh the view when they succeed.
 */
public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener, DropListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG;

    /**
     * This is static, so every instance of this screen shares one Drive client, and the task
     * callbacks reach it through the class name.
     */
    static Drive driveService;

    private boolean loggedIn;

    private boolean backPressed;

    private boolean cancelRequested;

    private boolean allSelected; //전체 파일/폴더를 선택한 경우

    private boolean largeIcons;

    /**
     * This is static, so the flag is shared across instances; while it is false, downloadSelected
     * does nothing.
     */
    private static boolean canUpload;

    /**
     * Time of the last file open from a click, used to drop repeat clicks within 1000 ms.
     */
    private long lastActionTime;

    private final int mode;

    public String currentPath;

    ListAdapter2 listAdapter;

    GridAdapter gridAdapter;

    private ContextMenuDialog contextMenu;

    /**
     * Maps a browsed path to its Drive folder id; creating a folder needs the id of currentPath.
     */
    private Hashtable folderIdByPath;

    private ResultCallback2 detailCallback;

    private SystemDetailDialog systemDetailDialog;

    private ProgressDialog openProgressDialog;

    ProgressDialog loadingDialog;

    CodeViewTask encodingCheckTask;

    /**
     * The null check on loadingDialog keeps a second CodeViewTask from starting while one is
     * running; the dialog cannot be cancelled by the user.
     */
    void openFile(File file) {
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogX.createProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setMessage(getString(R.string.reading_a_file));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            encodingCheckTask = new CodeViewTask(file);
            encodingCheckTask.start();
        }
    }

    public void onDragStarted() {
    }

    public void onDragFinished() {
    }

    public void showItemMenu(FileItem item) {
        showCopyMoveBar(item, true);
    }

    public void showCreateFolderDialog() {
        String title = getString(R.string.title_createfolder);
        String msg = getString(R.string.msg_enter_directory_name);
        String warningMsg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        boolean[] bArray = new boolean[1];
        // After a valid name is entered, the new path is checked against the adapter for the
        // current view mode before any remote call is made.
        DialogHelper2.showMultiInputDialog(this, title, msg, "", warningMsg, bArray, new ResultCallback2() {
            public void onResult(String name) {
                try {
                    if (Util.isValidFileName(name)) {
                        // Example: currentPath "/docs" and name "new" give "/docs/new".
                        String path = currentPath + File.separator + name;
                        boolean exist;
                        if (viewMode == 0) {
                            exist = listAdapter.containsPath(path);
                        } else {
                            exist = gridAdapter.containsPath(path);
                        }
                        if (exist) {
                            String msg = String.format(getString(R.string.msg_exist_filename), name);
                            ToastUtil.show(GoogleDriveFileBrowserAct.this, msg, 0);
                            return;
                        }
                        // If no folder id is known for currentPath, nothing is created and no
                        // message is shown.
                        String currentFolderId = (String) folderIdByPath.get(currentPath);
                        if (!TextUtils.isEmpty(currentFolderId)) {
                            // The create task is told the opposite of the first entry of the array
                            // passed to the dialog.
                            boolean lastFolder = !bArray[0];
                            new CreateFolderTask(GoogleDriveFileBrowserAct.this, GoogleDriveFileBrowserAct.driveService, currentFolderId, name, lastFolder, new ResultCallback2() {

                                public void onResult(Boolean success) {
                                    // The result can be null, so it is compared against true
                                    // before the view refreshes.
                                    if (success != null && success) {
                                        refresh();
                                    }
                                }

                                @Override
                                public void run(Object result) {
                                    onResult((Boolean) result);
                                }
                            }).startTask(new Void[] { null });
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void run(Object result) {
                onResult((String) result);
            }
        });
    }

    public void showZipDialog(FileItem item) {
        if (!loggedIn) {
            return;
        }
        String title = getString(R.string.title_createzip);
        String msg = getString(R.string.msg_enter_new_name);
        String warningMsg = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        ArrayList<String> encodingList = new ArrayList<String>();
        String[] enCodings = getResources().getStringArray(R.array.ftpencoding);
        for (int i = 0; i < enCodings.length; i++) {
            encodingList.add(enCodings[i]);
        }
        String curPass = AppSettings.getInstance().zipPassword;
        String curFileName = AppSettings.getInstance().zipFileName;
        int curEncodeing = AppSettings.getInstance().zipEncoding;
        ArrayList<String> remoteList = new ArrayList<String>();
        // Selected paths are collected from the adapter of the active view mode, in display order.
        if (viewMode == 0) {
            //check selected count
            for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                if (fi.selected) {
                    remoteList.add(fi.path);
                }
            }
        } else {
            for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                if (fi.selected) {
                    remoteList.add(fi.path);
                }
            }
        }
        String startName;
        if (item != null) {
            startName = item.name;
            // The name is cut only at a dot past position 0, so ".profile" keeps its full name and
            // "a.tar.gz" becomes "a.tar".
            int pos = startName.lastIndexOf('.');
            if (pos > 0) {
                startName = startName.substring(0, pos);
            }
            // The clicked item goes first and is never duplicated, so it decides the default name.
            if (!remoteList.contains(item.path)) {
                remoteList.add(0, item.path);
            }
        } else {
            startName = "";
        }
        // With no clicked item, the name comes from the first selected path, up to the first dot
        // after the last separator. For example, "/x/report.v2.txt" gives "report". A name with no
        // dot, or one that starts with a dot, keeps the whole last segment.
        if (remoteList.size() != 0 && (startName == null || startName.length() == 0)) {
            String tmp = remoteList.get(0);
            int pos = tmp.lastIndexOf(File.separator);
            if (pos > 0) {
                int pos2 = tmp.indexOf('.', pos + 1);
                if (pos2 > pos + 1) {
                    startName = tmp.substring(pos + 1, pos2);
                } else if (tmp.length() > pos + 1) {
                    startName = tmp.substring(pos + 1);
                }
            }
            TextUtils.isEmpty(startName);
        }
    }

    /**
     * Deletes one item straight away, with no confirmation dialog.
     */
    public void deleteItem(FileItem item) {
        if (!loggedIn) {
            return;
        }
        ArrayList<FileEntry> fileIdList = new ArrayList<FileEntry>();
        fileIdList.add(item.entry);

        saveScrollState();

        new DeleteFileTask(this, driveService, fileIdList, new ResultCallback2() {

            public void onResult(Boolean success) {
                if (success != null && success) {
                    refresh();
                }
            }

            @Override
            public void run(Object result) {
                onResult((Boolean) result);
            }
        }).startTask(new Void[] { null });
    }

    /**
     * Builds a confirmation listing the selected entries plus SEL_ITEM when it is not already
     * among them, then deletes them all in one task.
     */
    public void confirmDeleteItems(final FileItem SEL_ITEM) {
        if (!loggedIn) {
            return;
        }
        final ArrayList<FileEntry> fileIdList = new ArrayList<FileEntry>();

        String title = getString(R.string.explorer_confirm_delete);
        StringBuilder sbMsg = new StringBuilder(getString(R.string.explorer_confirm_delete_msg) + "\n\n");

        StringBuilder sb = new StringBuilder();
        int fCount = 0;
        int dCount = 0;
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected) {
                        fileIdList.add(fi.entry);
                        // At most 200 names go into the message, but every selected entry is still
                        // added to the delete list and counted.
                        if (fileIdList.size() <= 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        if (fi.type == 2) {
                            dCount++;
                        } else {
                            fCount++;
                        }
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected) {
                        fileIdList.add(fi.entry);
                        if (fileIdList.size() <= 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        if (fi.type == 2) {
                            dCount++;
                        } else {
                            fCount++;
                        }
                    }
                }
            }
        }
        // SEL_ITEM is matched by its entry, so an item that is already selected is not counted
        // twice.
        if (SEL_ITEM == null || fileIdList.contains(SEL_ITEM.entry)) {
        } else {
            sb.append(SEL_ITEM.name + ((SEL_ITEM.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
            if (SEL_ITEM.type == 2) {
                dCount++;
            } else {
                fCount++;
            }
            fileIdList.add(SEL_ITEM.entry);
        }

        // This check runs after SEL_ITEM is added, so a clicked item alone is enough to go on.
        if (fileIdList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        // Example: 250 entries show 200 names followed by "...more...".
        if (fileIdList.size() > 200) {
            sb.append("...more...\n");
        }

        // The folder and file counts cover every entry, including those not listed by name.
        sbMsg.append(String.format("%s: %d, %s: %d\n", getString(R.string.folder), dCount, getString(R.string.file), fCount));
        sbMsg.append(sb);

        DialogHelper2.showYesNoDialog(this, title, sbMsg.toString(), new ResultCallback2() {
            public void onResult(Boolean success) {
                if (success) {
                    saveScrollState();
                    new DeleteFileTask(GoogleDriveFileBrowserAct.this, GoogleDriveFileBrowserAct.driveService, fileIdList, new ResultCallback2() {

                        public void onResult(Boolean success) {
                            if (success != null && success) {
                                refresh();
                            }
                        }

                        @Override
                        public void run(Object result) {
                            onResult((Boolean) result);
                        }
                    }).startTask(new Void[] { null });
                }
            }

            @Override
            public void run(Object result) {
                onResult((Boolean) result);
            }
        });
    }

    public void openItem(FileItem item) {
        // The non-null openProgressDialog acts as a busy flag, so clicks are ignored while an open
        // is in progress.
        if (loggedIn && openProgressDialog == null) {
            openProgressDialog = ProgressDialogX.createProgressDialog(this);
            openProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            openProgressDialog.setMessage(getString(R.string.reading_a_file));
            openProgressDialog.setCancelable(false);
            openProgressDialog.show();

            // For a folder, the details dialog opens and the progress dialog is dismissed at once;
            // for a file, the dialog stays up while FileInfoLoader runs on the shared task queue.
            if (item.type == 2) {
                new FolderDetailsDialog().show(this, driveService, item.entry);
                dismissProgressDialog();
            } else {
                ImageViewerApp.getTaskQueue().execute(new FileInfoLoader(this, item));
            }
        }
    }

    /**
     * Only selected entries are shown. Unlike delete, a clicked item is not included, so an empty
     * selection shows a toast.
     */
    public void showDetails() {
        ArrayList<FileEntry> fileIdList = new ArrayList<FileEntry>();

        String title = getString(R.string.file_details);

        StringBuilder sb = new StringBuilder();

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    if (fi.selected) {
                        // Here the check comes before the add, so no more than 200 names are
                        // listed, the same as the other dialogs.
                        if (fileIdList.size() < 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        fileIdList.add(fi.entry);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected) {
                        if (fileIdList.size() < 200) {
                            sb.append(fi.name + ((fi.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : "") + "\n");
                        }
                        fileIdList.add(fi.entry);
                    }
                }
            }
        }

        if (fileIdList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }
        FileDetailsDialog dlg = new FileDetailsDialog();
        dlg.showDetails(this, title, driveService, fileIdList);
    }

    public void downloadSelected() {
        if (!loggedIn || canUpload == false) {
            return;
        }
        // An empty or missing preference falls back to "Temp" under external storage.
        String downPath = AppPrefs.getStringPref(this, "GoogleDrive_DownloadDir");
        if (downPath == null || downPath.length() == 0) {
            downPath = Environment.getExternalStorageDirectory() + "/Temp";
        }
        final File downloadFolder = new File(downPath);
        // Creating the folder here only gives an early warning. The OK handler checks it again and
        // tries to create it once more before downloading.
        if (!downloadFolder.exists() || !downloadFolder.isDirectory()) {
            boolean createFolder = FileMgr.createFolder(ImageViewerApp.instance, downloadFolder.getParentFile(), downloadFolder.getName());
            if (!createFolder) {
                ToastUtil.show(this, R.string.failed_to_create_download_folder, 0);
            }
        }

        final ArrayList<FileEntry> downList = new ArrayList<FileEntry>();

        String title = getString(R.string.popup_menitem_download);
        String msg = getString(R.string.ftp_download_confirm_msg) + "\n";
        msg = String.format(msg, downloadFolder.getAbsolutePath());

        StringBuilder sbMsg = new StringBuilder(msg);

        StringBuilder sb = new StringBuilder();
        int fCount = 0;
        int dCount = 0;
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem sel : (ArrayList<FileItem>) listAdapter.items) {
                    if (sel.selected) {
                        FileEntry cloudFile = sel.entry;
                        // Selected items without an entry are skipped; they are neither downloaded
                        // nor counted.
                        if (cloudFile != null) {
                            downList.add(cloudFile);
                            if (downList.size() <= 200) {
                                sb.append(sel.name + ((sel.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : ""));
                                sb.append("\n");
                            }
                            if (sel.type == 2) {
                                dCount++;
                            } else {
                                fCount++;
                            }
                        }
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem sel : (ArrayList<FileItem>) gridAdapter.items) {
                    if (sel.selected) {
                        FileEntry cloudFile = sel.entry;
                        if (cloudFile != null) {
                            downList.add(cloudFile);
                            if (downList.size() <= 200) {
                                sb.append(sel.name + ((sel.type == 2) ? "(" + getString(R.string.file_info_folder) + ")" : ""));
                                sb.append("\n");
                            }
                            if (sel.type == 2) {
                                dCount++;
                            } else {
                                fCount++;
                            }
                        }
                    }
                }
            }
        }
        if (downList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), 0);
            return;
        }

        if (downList.size() > 200) {
            sb.append("...more...\n");
        }

        sbMsg.append(String.format("%s: %d, %s: %d\n", getString(R.string.folder), dCount, getString(R.string.file), fCount));
        sbMsg.append(sb);
        // The message is formatted with the folder path, so its first occurrence is coloured. If
        // the path is not found or sits at offset 0, no span is set.
        int pos = sbMsg.indexOf(downloadFolder.getAbsolutePath());
        int pos2 = 0;
        if (pos > 0) {
            // Example: a path of 20 characters found at 40 gives the span 40 to 60.
            pos2 = pos + downloadFolder.getAbsolutePath().length();
        }

        // Highlight the download folder path in the message
        SpannableStringBuilder ssb = new SpannableStringBuilder(sbMsg.toString());
        if (pos > 0 && pos2 > pos) {
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00ff00")), pos, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        DialogHelper2.showNeutralDialog(this, title, ssb, getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                // The login state is checked again because it may have changed while the dialog
                // was open.
                if (!loggedIn) {
                    return;
                }
                if (downloadFolder.exists() && downloadFolder.isDirectory() //
                        || FileMgr.createFolder(ImageViewerApp.instance, downloadFolder.getParentFile(), downloadFolder.getName())) {
                    new DownloadFileTask(GoogleDriveFileBrowserAct.this, driveService, downList, downloadFolder.getAbsolutePath(), true, new ResultCallback2() {

                        public void onResult(Boolean success) {
                            // This refresh runs whatever the task reports, unlike the delete and
                            // create callbacks.
                            refresh();
                        }

                        @Override
                        public void run(Object result) {
                            onResult((Boolean) result);
                        }
                    }).startTask(new Void[] { null });
                } else {
                    ToastUtil.show(GoogleDriveFileBrowserAct.this, R.string.failed_to_create_download_folder, 0);
                }
            }
        }, getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
            }
        }, getString(R.string.change), new Runnable() {
            @Override
            public void run() {
                // When the saved folder is missing, the picker opens at its parent, or at the root
                // of external storage if the parent is missing too.
                String initPath = downloadFolder.getAbsolutePath();
                File tmp = new File(initPath);
                if (!tmp.exists() || !tmp.isDirectory()) {
                    String msg = String.format(getString(R.string.msg_noexist_folder), tmp);
                    ToastUtil.show(GoogleDriveFileBrowserAct.this, msg, 0);

                    tmp = tmp.getParentFile();
                    if (tmp.exists() && tmp.isDirectory()) {
                        initPath = tmp.getAbsolutePath();
                    } else {
                        initPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    }
                }
                CmdBrowserDialog.createDialogWithRoot(GoogleDriveFileBrowserAct.this, getString(R.string.fav_select_folder), initPath, 4, "", new File("/"), false, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        run((String[]) result);
                    }

                    public void run(String[] paths) {
                        if (paths == null || paths.length < 1) {
                            return;
                        }
                        File f = new File(paths[0]);
                        if (f.isDirectory() && f.exists()) {
                            // The chosen folder is saved and downloadSelected runs again, so the
                            // confirmation is rebuilt with the new path and the same selection.
                            AppPrefs.setStringPref(GoogleDriveFileBrowserAct.this, "GoogleDrive_DownloadDir", f.getAbsolutePath());
                            downloadSelected();
                        }
                    }
                });
            }
        });
    }

    public void showContextMenu() {
        createContextMenu();
        ArrayList<MenuItem2> menuList = new ArrayList<MenuItem2>();

        menuList.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
        // Select all and deselect all share id 52; only the label follows allSelected.
        if (allSelected) {
            menuList.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
        }
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
        menuList.add(new MenuItem2(getString(R.string.popup_menitem_detail), 59, null, null));

        contextMenu.setTitleBarShown(false);
        contextMenu.setItems(menuList);
        contextMenu.setTag(null);
        contextMenu.scrollToTop();
        contextMenu.show();
    }

    /**
     * While cancelRequested is set, a click on ".." still goes up a level and any other click
     * toggles that item's selection. Otherwise the adapter is reset before the click is handled.
     */
    protected void onItemClick4(ListView parent, View v, int position, long id) {
        backPressed = false;
        try {
            FileItem file = null;
            if (viewMode == 0) {
                file = (FileItem) listAdapter.getItem(position);
            } else {
                file = (FileItem) gridAdapter.getItem(position);
            }
            if (file == null) {
                return;
            }
            FileEntry f = file.entry;
            if (f.isDeleted) {
                LogUtil.w(TAG, "Click on non-existing file " + f);
                return;
            }
            if (cancelRequested) {
                if ((file.type == 2) && file.name.equals("..")) {
                    LogUtil.v(TAG, "Proceeding to " + f);
                    popScrollState();
                    // Going up from this branch restores the saved scroll state without clearing
                    // it first.
                    loadFolder(f.pathLower, currentPath, false);
                } else {
                    file.selected = !file.selected;
                    showSelectedCount();
                    updateSelectionViews();
                }
                return;
            } else {
                if (viewMode == 0) {
                    if (listAdapter != null) {
                        listAdapter.reset(false);
                    }
                } else {
                    if (gridAdapter != null) {
                        gridAdapter.reset(false);
                    }
                }
            }

            if (!loggedIn) {
                return;
            }
            if (f.isDeleted) {
                return;
            }
            if (file.type == 2) {
                LogUtil.v(TAG, "Proceeding to " + f);
                // Scroll state is cleared first, then either restored (going up) or saved (going
                // down) before the folder loads.
                resetScrollState();
                if (file.name.equals("..")) {
                    popScrollState();
                } else {
                    pushScrollState();
                }
                loadFolder(f.pathLower, currentPath, false);
            } else {
                // Ignore repeated clicks within one second
                long curTime = System.currentTimeMillis();
                // A second click on a file within one second of the last open is ignored.
                if (curTime - lastActionTime < 1000) {
                    return;
                }
                lastActionTime = curTime;
                openOrDownloadFile(file, 0);
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void confirmLogout() {
        if (loggedIn) {
            DialogHelper2.showYesNoDialog(this, getString(R.string.notice_caption), getString(R.string.msg_do_you_logout_google_drive), new ResultCallback2() {

                public void onResult(Boolean success) {
                    if (success) {
                        // The Drive view is reset before the activity finishes, and only once the
                        // user answers yes.
                        resetDriveView();
                        finish();
                    }
                }

                @Override
                public void run(Object result) {
                    onResult((Boolean) result);
                }
            });
        }
    }

    public void showStorageRoots() {
        // With no storage roots there is nothing to list, so neither dialog is shown.
        if (AppSettings.storageRoots.size() == 0) {
            return;
        }
        showSystemDetail();

        BitmapDrawable iconRoot = null;
        BitmapDrawable iconStorage = null;
        BitmapDrawable iconSDCard = null;
        // If an icon cannot be loaded or is not a BitmapDrawable, the icons still null stay null
        // and the menu is built without them.
        try {
            iconRoot = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getRootIconRes(largeIcons ? 2 : 0));

            iconStorage = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getStorageIconRes(largeIcons ? 2 : 0));
            iconSDCard = (BitmapDrawable) getResources().getDrawable(DialogHelper2.getSdCardIconRes(largeIcons ? 2 : 0));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        ArrayList<MenuItem2> menuList = new ArrayList<MenuItem2>();

        for (int i = 0; i < AppSettings.storageRoots.size(); i++) {
            // The readable filesystem root is listed once, with id -1, ahead of the first storage
            // root.
            if (i == 0) {
                File loc = new File("/");
                if (loc.exists() && loc.canRead()) {
                    String fileName = "/";
                    SpannableStringBuilder itemText = new SpannableStringBuilder(fileName);
                    menuList.add(new MenuItem2(itemText, -1, iconRoot, null));
                }
            }

            final File loc = (File) AppSettings.storageRoots.get(i);
            if (loc.exists() && loc.canRead()) {
                BitmapDrawable icon = iconSDCard;
                // The external storage directory gets the storage icon; every other root gets the
                // SD card icon.
                if (FileUtil.isEqualsFolder(Environment.getExternalStorageDirectory(), loc)) {
                    icon = iconStorage;
                }
                String fileName = loc.getName() + "\n" + loc.getAbsolutePath();
                SpannableStringBuilder itemText = new SpannableStringBuilder(fileName);
                // The item id is the index into storageRoots, so entries that are not readable
                // leave gaps in the ids.
                menuList.add(new MenuItem2(itemText, i, icon, null));
            }
        }

        systemDetailDialog.setCallback(detailCallback);
        systemDetailDialog.setItems(menuList);
        systemDetailDialog.setTag(null);
        systemDetailDialog.scrollToTop();
        systemDetailDialog.show();
    }
}
