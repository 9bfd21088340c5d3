package org.test.flashtest.browser;

import android.os.Environment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;
import common.TextEllipsizer;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog2;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import model.FileItem;

import app.dialog.DialogHelper2;
import app.dialog.FileSendDialog;
import app.dialog.MenuItem2;
import dialog.ResultCallback2;
import dialog.BiCallback;
import media.DeleteConfirmDialog;

/**
 * This browser activity acts on the current adapter's items, using listAdapter when viewMode is 0
 * and gridAdapter otherwise. It handles renaming, sending, unzipping, zipping, deleting and
 * details for the selected entries.
 */
public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
        SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {

    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;

    private DetailFileTask detailFileTask;
    private DetailFileListTask detailFileListTask;

    private ContextMenuDialog contextMenuDialog;

    public File currentDir;
    private boolean allSelected;
    AtomicBoolean grantPending;

    private MotionEvent lastTouchEvent;

    public void showBatchRenameDialog() {
        final ArrayList<File> files = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : listAdapter.items) {
                    // Only items of type 1 or 2 that are also selected are offered for batch
                    // renaming.
                    if (fi.selected && (fi.type == 1 || fi.type == 2)) {
                        files.add(fi.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : gridAdapter.items) {
                    if (fi.selected && (fi.type == 1 || fi.type == 2)) {
                        files.add(fi.file);
                    }
                }
            }
        }

        // When nothing qualifies, the user gets a toast and no dialog is opened.
        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        } else {
            BatchFileRenameDialog2.createAndShow(this, getString(R.string.popup_menitem_batchfilerename2), files, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    // The list is refreshed only when the dialog reports Boolean true. A null or
                    // false result leaves it as is.
                    if (result != null) {
                        boolean refresh = (Boolean) result;
                        if (refresh) {
                            refreshList();
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    public void shareFiles(FileItem fi, final boolean isTrident) {
        ArrayList<String> pathList = new ArrayList<String>();
        // send file check
        final String sheetTitle;
        // isTrident selects both the sheet title and the mode handed to FileSendDialog.
        if (isTrident)
            sheetTitle = getString(R.string.popup_menitem_sendto_all);
        else
            sheetTitle = getString(R.string.popup_menitem_sendto);

        int limitCnt = 40;
        StringBuilder stb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");

        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem item : listAdapter.items) {
                    if (item.selected && !item.file.isDirectory()) {
                        // At most 40 names go into the message, but every selected path is still
                        // collected and sent.
                        if (pathList.size() < limitCnt) {
                            stb.append("· " + item.name + "\n");
                        }
                        pathList.add(item.path);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem item : gridAdapter.items) {
                    if (item.selected && !item.file.isDirectory()) {
                        if (pathList.size() < limitCnt) {
                            stb.append(item.name + "\n");
                        }
                        pathList.add(item.path);
                    }
                }
            }
        }

        // The tapped item is appended after the selection only when it is a file and not already
        // selected, which avoids a duplicate path. Directories are never sent.
        if (fi != null && !fi.file.isDirectory()) {
            if (!pathList.contains(fi.path)) {
                stb.append(fi.name + "\n");
                pathList.add(fi.path);
            }
        }

        // If no selected files remain and fi is a directory or null, the send is refused with a
        // toast.
        if (pathList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        // The marker is appended whenever 40 or more paths were collected, so exactly 40 selected
        // still shows it.
        if (pathList.size() >= limitCnt) {
            stb.append("...more...\n");
        }

        ArrayList<File> sendFiles = new ArrayList<File>();
        for (int i = 0; i < pathList.size(); i++)
            sendFiles.add(new File(pathList.get(i)));

        FileSendDialog filesendDialog = new FileSendDialog(this, sendFiles, isTrident);
        filesendDialog.show(sheetTitle, stb.toString());
    }

    public void batchUnzip() {
        final ArrayList<FileItem> files = new ArrayList<FileItem>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : listAdapter.items) {
                    // archive file types
                    if (fi.selected && (fi.fileCategory & 0xf0) == 80) {
                        files.add(fi);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : gridAdapter.items) {
                    if (fi.selected && (fi.fileCategory & 0xf0) == 80) {
                        files.add(fi);
                    }
                }
            }
        }

        if (files.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_archive_file), Toast.LENGTH_SHORT);
        } else {
            StringBuilder stb = new StringBuilder();
            // The preview shows at most 10 names, each ellipsized to 30 characters. The "more"
            // line appears only when there are more than 10.
            for (int i = 0; i < files.size() && i < 10; i++) {
                if (i > 0)
                    stb.append("\n");
                String name = files.get(i).name;
                name = TextEllipsizer.INSTANCE.ellipsize(name, 30);
                stb.append("· " + name);
            }
            if (files.size() > 10)
                stb.append("\n...more...");

            String encoding = AppSettings.getInstance().charset;
            String title = getString(R.string.unzip);

            ArrayList<String> charsetList = new ArrayList<String>();
            String[] charsets = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < charsets.length; i++)
                charsetList.add(charsets[i]);

            // currentDir is dereferenced without a check, so it must be set before batchUnzip
            // reaches this call.
            BatchUnZipDialog.create(this, getActiveTabActivity(), title, files, stb.toString(), currentDir.getAbsolutePath(), encoding, charsetList, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    // The scroll position is saved before refreshList so the reloaded list can
                    // return to where the user was.
                    files.clear();
                    saveScrollState();
                    refreshList();
                }
            });
        }

    }

    public void compressItem(FileItem fi) {
        compressFileItem(fi, true);
    }

    public void showCreateFolderDialog() {
        String title = getString(R.string.title_createfolder);
        String label = getString(R.string.msg_enter_directory_name);
        String warnning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

        // The one-element array is a mutable flag shared between the dialog and
        // CreateEntryCallback.
        boolean[] finishImme = new boolean[1];
        DialogHelper2.showMultiInputDialog(this, title, label, "", warnning, finishImme, new CreateEntryCallback(this, finishImme));
    }

    public void showCreateZipDialog(FileItem fi) {
        io.reactivex.rxjava3.core.Observable.fromCallable(() -> {

            final String title = getString(R.string.title_createzip);
            final String label = getString(R.string.msg_enter_new_name);
            final String warnning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");

            ArrayList<String> charsetList = new ArrayList<String>();
            String[] charsets = getResources().getStringArray(R.array.ftpencoding);
            for (int i = 0; i < charsets.length; i++)
                charsetList.add(charsets[i]);

            String encoding = AppSettings.getInstance().charset;
            String zipType = AppSettings.getInstance().zipType;
            int zipLevel = AppSettings.getInstance().compressLevel;
            boolean keepPath = AppSettings.getInstance().keepPaths;

            ArrayList<String> pathes = getSelectedFiles();

            String defaultName = "";
            if (fi != null) {
                defaultName = fi.name;
                if (fi.file == null || !fi.file.isDirectory()) {
                    // Only the last extension is stripped, so "photo.tar.gz" becomes "photo.tar".
                    // dotIdx > 0 keeps a name that starts with its only dot, such as ".nomedia",
                    // unchanged. Directories keep their full name.
                    int dotIdx = defaultName.lastIndexOf('.');
                    if (dotIdx > 0)
                        defaultName = defaultName.substring(0, dotIdx);
                }

                // fi goes to index 0 so it drives the default name below. It is added only if it
                // is not already selected, so it is never listed twice.
                if (!pathes.contains(fi.path))
                    pathes.add(0, fi.path);
            }

            if (pathes.size() == 0) {
                runOnUiThread(() -> ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT));
                return null;
            }

            // derive a default archive name from the first path
            if (defaultName == null || defaultName.length() == 0) {
                String targetPath = pathes.get(0);
                String targetName;
                boolean isDir = false;
                try {
                    isDir = new File(targetPath).isDirectory();
                } catch (Exception e) {
                    LogUtil.e(e);
                }


                // This takes the first dot after the last separator, not the last dot as the
                // fi.name branch does. So "/sdcard/a.tar.gz" yields "a". A leading-dot name such
                // as "/sdcard/.cfg" fails ei > si + 1 and is kept whole.
                int si = targetPath.lastIndexOf(File.separator);
                // A separator at index 0, as in "/x", or a trailing separator leaves targetName as
                // the empty defaultName, and it then falls back to "Temp".
                if (si > 0) {
                    int ei = targetPath.indexOf('.', si + 1);
                    if (ei > si + 1 && !isDir) {
                        targetName = targetPath.substring(si + 1, ei);
                    } else {
                        if (targetPath.length() > si + 1)
                            targetName = targetPath.substring(si + 1);
                        else
                            targetName = defaultName;

                    }
                } else {
                    targetName = defaultName;
                }

                // This guarantees a non-empty base name even when no path gives a usable one.
                if (TextUtils.isEmpty(targetName))
                    targetName = "Temp";
                defaultName = targetName;
            }

            // The type is compared case-insensitively. Any value other than "7zip" or "jar" yields
            // a .zip name.
            String ext = "zip";
            if (zipType.equalsIgnoreCase("7zip"))
                ext = "7z";
            else if (zipType.equalsIgnoreCase("jar"))
                ext = "jar";

            // The proposed name is made unique within currentDir, so it does not collide with an
            // existing archive of the same name.
            String fixedTargetName = FileUtil.getUniqueFileName(defaultName, "." + ext, currentDir);
            StringBuilder stb = new StringBuilder();
            // This uses the same 40-entry cap as shareFiles, showing only the last path segment of
            // each entry.
            for (int i = 0; i < pathes.size() && i < 40; i++) {
                if (i > 0)
                    stb.append("\n");
                String name = pathes.get(i);
                int dotIdx = name.lastIndexOf(File.separator);
                if (dotIdx > 0)
                    name = name.substring(dotIdx + 1);
                name = TextEllipsizer.INSTANCE.ellipsize(name, 30);
                stb.append("· " + name);
            }
            if (pathes.size() > 40)
                stb.append("\n...more...");

            // Eleven entries in fixed order; any reordering must stay in step with whatever reads
            // this list by position. The int and boolean autobox to Integer and Boolean, and
            // StringBuilder and ArrayList are Serializable, so every entry fits the array type.
            return Arrays.asList(new Serializable[]{title, label, fixedTargetName, warnning, stb, charsetList, encoding, zipType, zipLevel, keepPath, pathes});

        }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(params -> onCreateZipParamsReady(this, (List) params), error -> onBackgroundError((Throwable) error));
    }

    public void checkAndCreateZip(FileItem fi) {
        // This returns without creating anything when the notification check has redirected the
        // user.
        if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
            return;
        }

        // Archives are never created when the current directory is an OtgFile; an error dialog is
        // shown instead.
        if (currentDir != null && currentDir instanceof OtgFile) {
            DialogHelper2.showResourceMessageDialog(this, com.dalvero.myedit.R.string.app_name, R.string.error_archive_file_write_error_on_otg_marshmallow, null);
            return;
        }
        if (fi == null) {
            if (viewMode == 0) {
                for (FileItem item : listAdapter.items) {
                    if (item.selected) {
                        break;
                    }
                }
            } else {
                for (FileItem item : gridAdapter.items) {
                    if (item.selected) {
                        break;
                    }
                }
            }
        }

        showCreateZipDialog(fi);
    }

    public void deleteItem(FileItem fi) {
        final ArrayList<String> pathList = new ArrayList<String>();
        // This always holds exactly one path, the item that was acted on, regardless of the
        // current selection.
        pathList.add(fi.path);
        DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, new BiCallback() {
            @Override
            public void onResult(Object action, Object params) {
                boolean toTrashCan = false;
                // Nothing happens unless action is Boolean true. params equal to true sends the
                // files to the trash can, and anything else deletes them.
                if (action != null && (Boolean) action == true) {
                    if (params != null && (Boolean) params == true) {
                        toTrashCan = true;
                    }

                    saveScrollState();
                    if (viewMode == 0) {
                        if (listAdapter != null) { // adapter이 null인 경우가 있어 체크.
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                            } else {
                                CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                    @Override
                                    public void run(Object resultObj) {
                                        boolean lollipopPermActivity = false;
                                        // When the grant activity was started and no result came
                                        // back, refreshList is skipped and only grantPending is
                                        // raised. Refreshing is then left to whatever later checks
                                        // that flag.
                                        Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                        if (result != null) {
                                            lollipopPermActivity = (Boolean) result;
                                            if (lollipopPermActivity == true && resultObj == null) {
                                                grantPending.set(true);
                                                return;
                                            }
                                        }
                                        refreshList();
                                    }
                                });
                            }
                        }
                    } else {
                        if (gridAdapter != null) {
                            CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                @Override
                                public void run(Object resultObj) {
                                    boolean lollipopPermActivity = false;
                                    Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                    if (result != null) {
                                        lollipopPermActivity = (Boolean) result;
                                        if (lollipopPermActivity == true && resultObj == null) {
                                            grantPending.set(true);
                                            return;
                                        }
                                    }
                                    refreshList();
                                }
                            });
                        }
                    }

                }
            }
        });
        deleteDialog.setPaths(pathList);
        deleteDialog.show();
    }

    public void deleteSelected(FileItem fi) {
        ArrayList<String> selectedList = getSelectedFiles();
        // pathList is the same list object returned by getSelectedFiles, so appending fi modifies
        // that list.
        final ArrayList<String> pathList = selectedList;
        if (fi != null) {
            if (!pathList.contains(fi.path))
                pathList.add(fi.path);
        }

        // An empty selection with no tapped item shows a toast and opens no dialog.
        if (pathList.size() == 0) {
            ToastUtil.show(FileBrowserActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        DeleteConfirmDialog deleteDialog = new DeleteConfirmDialog(this, new BiCallback() {
            @Override
            public void onResult(Object action, Object params) {
                boolean toTrashCan = false;
                if (action != null && (Boolean) action == true) {
                    if (params != null && (Boolean) params == true) {
                        toTrashCan = true;
                    }

                    saveScrollState();
                    if (viewMode == 0) {
                        if (listAdapter != null) { // adapter가 널인 경우
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                            } else {
                                CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                    @Override
                                    public void run(Object resultObj) {
                                        boolean lollipopPermActivity = false;
                                        Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                        if (result != null) {
                                            lollipopPermActivity = (Boolean) result;
                                            if (lollipopPermActivity == true && resultObj == null) {
                                                grantPending.set(true);
                                                return;
                                            }
                                        }
                                        refreshList();
                                    }
                                });
                            }
                        }
                    } else {
                        if (gridAdapter != null) {// adapter가 널인 경우
                            if (toTrashCan) {
                                File[] delFiles = new File[pathList.size()];
                                for (int i = 0; i < pathList.size(); i++)
                                    delFiles[i] = new File(pathList.get(i));

                                MoveTrashCanProgressDialog2.show(FileBrowserActivity.this, getString(R.string.to_trash_job), delFiles,
                                        new ResultCallback2() {
                                            @Override
                                            public void run(Object resultObj) {
                                                refreshList();
                                            }
                                        });
                            } else {
                                CmdProgressDialog2.showProgress(FileBrowserActivity.this, 3, getString(R.string.delete_job), "", pathList, new ResultCallback2() {
                                    @Override
                                    public void run(Object resultObj) {
                                        boolean lollipopPermActivity = false;
                                        Object result = getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                                        if (result != null) {
                                            lollipopPermActivity = (Boolean) result;
                                            if (lollipopPermActivity == true && resultObj == null) {
                                                grantPending.set(true);
                                                return;
                                            }
                                        }
                                        refreshList();
                                    }
                                });
                            }
                        }
                    }

                }
            }
        });
        deleteDialog.setPaths(pathList);
        deleteDialog.show();

    }

    /**
     * The latest event is kept before dispatch. Any exception thrown while dispatching is logged
     * and the event is reported as not handled instead of crashing the activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchEvent = ev;
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    public void showDetail(FileItem fi) {
        // Any running detail task is stopped first, so at most one DetailFileTask is active.
        if (detailFileTask != null)
            detailFileTask.stopTask();
        detailFileTask = new DetailFileTask(FileBrowserActivity.this, fi);
        detailFileTask.startTask(new Void[]{null});
    }

    public void showDetailOfSelection() {
        ArrayList<FileItem> items = null;
        if (viewMode == 0) {
            if (listAdapter != null) {
                items = listAdapter.items;
            }
        } else {
            if (gridAdapter != null) {
                items = gridAdapter.items;
            }
        }
        // An empty or absent adapter produces no detail at all.
        if (items != null && items.size() > 0) {
            int cnt = 0;
            FileItem selected = null;
            // The loop stops at the second selected item. Exactly one selected item opens the
            // single-file detail. Zero or several selected items start the list task over all
            // items in the adapter.
            for (FileItem item : items) {
                if (item.selected) {
                    cnt++;
                    if (cnt > 1) {
                        selected = null;
                        break;
                    } else {
                        selected = item;
                    }
                }
            }
            if (selected != null) {
                showDetail(selected);
            } else {
                // The same rule applies here: the previous list task is stopped before a new one
                // replaces it.
                if (detailFileListTask != null)
                    detailFileListTask.stopTask();
                detailFileListTask = new DetailFileListTask(FileBrowserActivity.this, items);
                detailFileListTask.startTask(new Void[]{null});
            }
        }
    }

    public void editFile() {
        // The menu is built and shown only while the activity is alive.
        if (!ActivityUtil.isActivityDestroyed(this)) {
            showContextMenu();
            ArrayList<MenuItem2> rows = new ArrayList<MenuItem2>();
            rows.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_createzip), 53, null, null));
            // Entry 52 is the same action either way; only its label follows allSelected.
            if (allSelected) {
                rows.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
            } else {
                rows.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
            }
            rows.add(new MenuItem2(getString(R.string.popup_menitem_selectcondition), 55, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_batchfilerename), 54, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_batchfilerename2), 58, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_batchunzip), 56, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_rename), 57, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 61, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 60, null, null));
            rows.add(new MenuItem2(getString(R.string.popup_menitem_detail), 59, null, null));
            if (hasFolderEntries()) {
                rows.add(new MenuItem2(getString(R.string.popup_menitem_imgresize), 31, null, null));
            }
            // 현재 디렉토리가 내장메모리를 가리키고 있으면 숨김 보관함으로의 링크를 추가한다.
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (this.currentDir != null && this.currentDir.getAbsolutePath().startsWith(extPath)) {
                rows.add(new MenuItem2(getString(R.string.to_hidden_cabinet), 62, null, null));
            }

            contextMenuDialog.setTitleBarShown(false);
            contextMenuDialog.setItems(rows);
            contextMenuDialog.setTag(null);
            contextMenuDialog.scrollToTop();

            // If show fails, the dialog is reset and dropped. A failure during reset is only
            // logged so the cleanup still finishes.
            try {
                contextMenuDialog.show();
            } catch (Exception e) {
                LogUtil.e(e);
                if (contextMenuDialog != null) {
                    try {
                        contextMenuDialog.reset();
                    } catch (Exception e2) {
                        LogUtil.e(e2);
                    }
                    contextMenuDialog = null;
                }
            }
        }
    }

    public void setScrollableTabs(boolean value) {
        ScrollableTabActivity curActivity = getActiveTabActivity();
        // Without an active tab activity this call does nothing.
        if (curActivity != null) {
            curActivity.setLoading(value);
        }
    }

}
