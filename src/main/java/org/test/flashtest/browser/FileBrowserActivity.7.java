package org.test.flashtest.browser;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.custom.BottomMenuBar;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.DetailedSelectDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import app.browser.helpers.FileBrowserFacade;
import model.FileItem;
import listener.ChoiceListener;
import config.ConfigManager;
import dialog.ResultCallback2;
import guide.ActionListener;
import guide.GuideOverlay;
import mediascan.dialog.MediaScanDialog;
import prefs.AppPrefs;
import prompt.ChoiceDialog;
import app.dialog.DialogHelper2;
import app.dialog.RenameDialog;
import settings.AppSettings;
import gallery.util.AliasFile;
import ziputil.ZipInspector;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {
    public BottomMenuBar bottomMenuBar;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    private EncodingCheckerTask encodingTask;

    public File rootFolder;
    public File currentDir;

    private View commandBar;


    ViewGroup copyInfoBar;

    /**
     * Holds path strings, which are cast to String wherever they are read.
     */
    ArrayList selectedFiles;


    private GuideOverlay guideOverlay;
    private boolean guideShown;


    public boolean selectMode;
    private boolean allSelected;



    private boolean hasSavedState = false;


    /**
     * When true, taps go to the bottom menu bar and tab 13. When false, they open the context
     * menu.
     */
    private boolean defaultFlag = true;

    int folderCount;

    public ConfigManager configManager;


    private String filterMode;
    private String filterEnabled;
    private String filterInclude;
    private String filterExclude;
    private String filterExtra;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // currentDir and rootFolder must be non-null whenever state is saved.
        if (outState != null) {
            outState.putString("current_folder", currentDir.getAbsolutePath());
            outState.putString("root_folder", rootFolder.getAbsolutePath());
            outState.putBoolean("ic_get_cont entmode", hasSavedState);
        }
        // An NPE from the superclass save is logged and swallowed so saving state never throws it.
        try {
            super.onSaveInstanceState(outState);
        } catch (NullPointerException npe) {
            LogUtil.e(npe);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (hasFocus && !isFinishing()) {
                if (!guideShown) {
                    guideShown = true;
                    // guideShown is set before any check, so the guide is tried at most once per
                    // activity instance, even when it is skipped.
                    View parentView = getWindow().getDecorView().getRootView();
                    // Every early exit still notifies the tab activity, so onGuideFinished is
                    // called whether or not a guide appears.
                    if (parentView == null) {
                        ScrollableTabActivity ac = getActiveTabActivity();
                        if (ac != null)
                            ac.onGuideFinished();
                        return;
                    }

                    if (!GuideOverlay.shouldShow(this, 10)) {
                        ScrollableTabActivity ac = getActiveTabActivity();
                        if (ac != null)
                            ac.onGuideFinished();
                        return;
                    }


                    if (guideOverlay == null) {
                        guideOverlay = new GuideOverlay(this, 10);
                        guideOverlay.setActionListener(new ActionListener() {
                            @Override
                            public void onAction() {
                                try {
                                    if (guideOverlay != null && guideOverlay.isShowing()) {
                                        guideOverlay.dismiss();
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("Error dismissing guide view", e);
                                } finally {
                                    guideOverlay = null;
                                }
                            }
                        });
                        guideOverlay.setDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                try {
                                    // The dismiss can arrive after the activity is gone, so the
                                    // tab is only notified while the activity is still alive.
                                    if (ActivityUtil.isAlive(FileBrowserActivity.this)) {
                                        ScrollableTabActivity ac = getActiveTabActivity();
                                        if (ac != null)
                                            ac.onGuideFinished();
                                    }
                                } catch (Exception e) {
                                    LogUtil.e("Error in onDismiss", e);
                                }
                            }
                        });
                    }

                    if (guideOverlay.isShowing()) {
                        return;
                    }

                    guideOverlay.show(parentView);
                }
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }

    }




    @Override
    public void onItemMove(int from, int to) {
        int pos1;
        int pos2;
        if (viewMode == 0) {
            pos1 = listView.getItemIndex(from);
            pos2 = listView.getItemIndex(to);
        } else {
            pos1 = gridView.getCellIndex(from);
            pos2 = gridView.getCellIndex(to);
        }
        // Negative indices mean the view position maps to no adapter item.
        if (pos1 < 0 || pos2 < 0)
            return;
        FileItem fi1, fi2;
        if (viewMode == 0) {
            fi1 = (FileItem) listAdapter.getItem(pos1);
            fi2 = (FileItem) listAdapter.getItem(pos2);
        } else {
            fi1 = (FileItem) gridAdapter.getItem(pos1);
            fi2 = (FileItem) gridAdapter.getItem(pos2);
        }
        if (fi1 == null || fi2 == null) return;
        if (fi1.path == null) return;
        if (fi2.file == null) return;
        // Only a directory can be a drop target, and it must differ from the dragged item.
        if (!fi2.file.isDirectory())
            return;
        if (pos1 == pos2) return;

        ArrayList selectedParam = getSelectedFiles();
        // The dragged item joins any existing selection, so dropping an unselected item moves it
        // together with everything already selected.
        if (!selectedParam.contains(fi1.path))
            selectedParam.add(fi1.path);
        if (selectedParam.size() == 0) return;

        // check if move the file into same folder
        for (int i = 0; i < selectedParam.size(); i++) {
            if (FileUtil.isChildOrParentRelation(fi2.file.getAbsolutePath(), (String) selectedParam.get(i))) {
                ToastUtil.show(this, getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        // At most 40 names are listed, each trimmed to its last path segment. For example,
        // "/sdcard/a/b.txt" shows as "· b.txt", and with 45 items a final "...more..." line is
        // added.
        int max = 40;
        for (int i = 0; i < selectedParam.size() && i < max; i++) {
            if (i > 0) sb.append("\n");
            String format = (String) selectedParam.get(i);
            int n = format.lastIndexOf(File.separator);
            // n > 0 keeps a path whose only separator is at index 0, such as "/x", in full.
            if (n > 0)
                format = format.substring(n + 1);
            sb.append("\u00b7 " + format);
        }
        if (selectedParam.size() > max) {
            sb.append("\n...more...");
        }

        String msg = sb.toString();
        String title = fi2.file.getAbsolutePath();
        CmdDndDialog.show(this, getString(R.string.drag_drop_job), msg, fi2.file.getAbsolutePath(),
                new JobSelectCallback(this, title, selectedParam)
        );
    }



    public void openAsType(final FileItem item, boolean qry) {
        String[] items;
        if (qry) {
            items = new String[]{
                    getString(R.string.popup_menitem_text),
                    getString(R.string.popup_menitem_image),
                    getString(R.string.popup_menitem_audio),
                    getString(R.string.popup_menitem_video),
                    getString(R.string.popup_menitem_etc_type),
            };
        } else {
            items = new String[]{
                    getString(R.string.popup_menitem_text),
                    getString(R.string.popup_menitem_image),
                    getString(R.string.popup_menitem_audio),
                    getString(R.string.popup_menitem_video),
            };
        }
        OpenAsDialog.show(this, "", items,
                item, -1,
                new ResultCallback2() {
                    public void onResult(Integer integer) {
                        if (integer != null && !isFinishing()) {
                            int selIndex = integer;
                            // The switch indices must match the order of the items array. Case 4
                            // is reachable only when qry added the fifth entry.
                            switch (selIndex) {
                                case 0:
                                    Util.startTxtViewer(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 1:
                                    Util.startImgViewer(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 2:
                                    Util.startAudio(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 3:
                                    Util.startVideo(FileBrowserActivity.this, item.file, true);
                                    break;
                                case 4:
                                    Util.startRelativeViewer(FileBrowserActivity.this, item.file, false);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void run(Object result) {
                        onResult((Integer) result);
                    }
                },
                new ResultCallback2() {
                    public void onResult(Boolean result) {
                        if (!isFinishing()) {
                            // Any result from this callback forwards to tab 14. The Boolean value
                            // itself is not checked.
                            forwardToTab(14);
                        }
                    }

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                }
        );
    }


    void startEncodingCheck(final File file) {
        // Stops any running check, so only the latest file's encoding result opens a viewer.
        if (encodingTask != null)
            encodingTask.stopTask();
        encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {
            public void onResult(String text) {
                // A null text result, or a finishing activity, opens nothing.
                if (!isFinishing() && StringUtils.isNotNull(text))
                    Util.startCodeViewer(FileBrowserActivity.this, file, text, true);
            }

            @Override
            public void run(Object result) {
                onResult((String) result);
            }
        });
        encodingTask.startTask();
    }





    public void checkCopyTarget() {
        try {
            // An empty selection cancels the paste, with a toast, and hides the copy info bar.
            if (selectedFiles.size() == 0) {
                ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            final FileBrowserActivity activity = FileBrowserActivity.this;
            // The lambda reads selectedFiles and currentDir when it runs, not when it is created,
            // so both must stay unchanged until the check completes. The result is true if any
            // selected path is the current folder or related to it as child or parent, and the
            // loop stops at the first match.
            io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                // check if move the file into same folder
                boolean isChildOrParentRelation = false;
                for (int i = 0; i < activity.selectedFiles.size(); i++) {
                    if (FileUtil.isChildOrParentRelation(activity, activity.currentDir.getAbsolutePath(), (String) activity.selectedFiles.get(i))) {
                        isChildOrParentRelation = true;
                        break;
                    }
                }
                return isChildOrParentRelation;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onCopyCheckDone(this, (Boolean) result),
                            error -> onCopyCheckFailed(this, (Throwable) error));
        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    public void checkMoveTarget() {
        try {
            if (selectedFiles.size() == 0) {
                ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                copyInfoBar.setVisibility(View.GONE);
                return;
            }
            final FileBrowserActivity activity = FileBrowserActivity.this;
            // Same check as checkCopyTarget. The boolean is passed to onMoveCheckDone, and
            // failures go to onMoveCheckFailed.
            io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                // check if move the file into same folder
                boolean isChildOrParentRelation = false;
                for (int i = 0; i < activity.selectedFiles.size(); i++) {
                    if (FileUtil.isChildOrParentRelation(activity, activity.currentDir.getAbsolutePath(), (String) activity.selectedFiles.get(i))) {
                        isChildOrParentRelation = true;
                        break;
                    }
                }
                return isChildOrParentRelation;
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> onMoveCheckDone(this, (Boolean) result),
                            error -> onMoveCheckFailed(this, (Throwable) error));

        } catch (Exception e) {
            LogUtil.e(e);
            if (e.getMessage() != null) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onItemClick2(int position) {
        FileItem fi = null;
        if (viewMode == 0) {
            position = listView.getItemIndex(position);
            fi = (FileItem) listAdapter.getItem(position);
        } else {
            position = gridView.getCellIndex(position);
            fi = (FileItem) gridAdapter.getItem(position);
        }
        if (fi == null) return;

        // The ".." parent entry is ignored on click.
        if (fi.name.equals("..")) {
            return;
        }

        final FileItem clicked = fi;
        final File file = fi.file;


        if (!file.exists()) {
            LogUtil.w("FileBrowserActivity", "Click on non-existing file " + file);
            return;
        }


        // Until the pref key exists, the user is asked once per tap. Yes routes to the context
        // menu and no routes to the bottom-bar item and tab 13. The answer only sets defaultFlag
        // in memory here.
        if (!AppPrefs.hasKey(this, "fb_show_longpress_popup")) {
            // Show a dialog asking for the default behavior
            new ChoiceDialog().show(this, getString(R.string.search_select), new ChoiceListener() {
                @Override
                public void onChoice(Object result) {
                    onResult((Boolean) result);
                }

                public void onResult(Boolean yes) {
                    if (ActivityUtil.isAlive(FileBrowserActivity.this)) {
                        defaultFlag = !yes;
                        if (defaultFlag) {
                            bottomMenuBar.setLongClickedItem(clicked);
                            // Tab 13 is opened only outside multi-select mode.
                            if (!selectMode)
                                forwardToTab(13);
                        } else {
                            showContextMenu(clicked);
                        }
                    }
                }
            });
            return;
        }

        if (defaultFlag) {
            bottomMenuBar.setLongClickedItem(fi);
            if (!selectMode)
                forwardToTab(13);
        } else {
            showContextMenu(fi);
        }

    }




    public void refreshFolder() {
        configManager.reload();
        // The scroll state is saved before the list is rebuilt with the reloaded config.
        saveScrollState();
        refreshList();
    }

    @Override
    public void setRequestedOrientation(int orientation) {
        // On API level 26, orientation requests are ignored entirely. On other levels, exceptions
        // from the platform are logged and swallowed.
        if (Build.VERSION.SDK_INT == 26) {
            return;
        }
        try {
            super.setRequestedOrientation(orientation);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void showMediaScanDialog(final File folder) {
        // A one-element array lets the confirm dialog write the include-subfolders checkbox, which
        // the callback reads later.
        final boolean[] scanSub = new boolean[1];
        DialogHelper2.showOptionConfirm(this,
                "[" + getString(R.string.file_info_folder) + "] " + getString(R.string.tooltip_media_scan),
                getString(R.string.explorer_confirm_execute_msg),
                getString(R.string.search_include_sub_folder),
                scanSub,
                false,
                new ResultCallback2() {
                    public void onResult(Boolean result) {
                        // A null or false answer cancels the scan.
                        if (result == null || !result) {
                            return;
                        }
                        String title = getString(R.string.tooltip_media_scan);
                        MediaScanDialog.show(FileBrowserActivity.this, title, folder, scanSub[0], new ResultCallback2() {
                            @Override
                            public void run(Object result) {
                            }
                        });

                    }

                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }
                }
        );
    }


    public void showRenameDialog(FileItem fi, boolean stayList, Runnable postRun) {
        String title = getString(R.string.title_rename);
        String prompt = getString(R.string.msg_enter_new_name);
        String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        boolean isFolder = true;
        try {
            // isFolder stays true unless the item is an existing regular file. An exception while
            // checking also leaves it true.
            isFolder = !(fi.file != null && fi.file.isFile());
        } catch (Exception e) {
            LogUtil.e(e);
        }
        new RenameDialog().show(this, title, prompt, fi.name, warning, isFolder, new RenameCallback(this, fi, stayList, postRun));
    }



    public void renameSelected() {
        ArrayList<FileItem> selectedList = new ArrayList<>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) listAdapter.items) {
                    // Only selected, readable items of kind 1 or 2 are renamed.
                    if (fi.selected && (fi.kind == 1 || fi.kind == 2) && fi.file.canRead())
                        selectedList.add(fi);
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem fi : (ArrayList<FileItem>) gridAdapter.items) {
                    if (fi.selected && (fi.kind == 1 || fi.kind == 2) && fi.file.canRead())
                        selectedList.add(fi);
                }
            }
        }

        if (selectedList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        int len = selectedList.size();
        // Dialogs are opened from the last item to the first. Only the first one opened, for the
        // last item, refreshes the list when done.
        for (int i = len - 1; i >= 0; i--) {
            final FileItem item = selectedList.get(i);
            if (i == len - 1) {
                showRenameDialog(item, false, new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            } else {
                showRenameDialog(item, false, null);
            }
        }
    }



    public void previewFile2(FileItem fi) {
        final File nonEncryptedFile = new File(fi.path);
        File file = fi.file;
        // An AliasFile is kept as is. Any other or null file is replaced by a plain File built
        // from the item's path.
        if (file == null || !(file instanceof AliasFile)) {
            file = nonEncryptedFile;
        }
        if (Util.isSupport7Zip(fi.fileType)) {
            // Only these type codes go through the 7-Zip dialog with an encoding and, for 80 and
            // 94, a Zip4j fallback. Other types accepted by isSupport7Zip and not listed in the
            // later branches open nothing.
            if (fi.fileType == 80 || fi.fileType == 93 || fi.fileType == 35 || fi.fileType == 81 || fi.fileType == 94 || fi.fileType == 88 || fi.fileType == 87) {
                String enc = AppSettings.getInstance().defaultEncoding;
                // Types 35, 81 and 94 always use UTF-8. The other listed types use the configured
                // default encoding.
                if (fi.fileType == 35 || fi.fileType == 81 || fi.fileType == 94) {
                    enc = "UTF-8";
                }

                if (fi.fileType == 80) {
                    // For type 80, a sibling with the extension replaced by ".z01" marks a split
                    // archive. For example, "/a/b.zip" is checked against "/a/b.z01".
                    int extStartAt = fi.path.lastIndexOf(".");
                    if (extStartAt != -1 && fi.path.length() > extStartAt) {
                        String secondPath = fi.path.substring(0, extStartAt) + ".z01";
                        File secondFile = new File(secondPath);
                        if (secondFile.exists()) {
                            // splitted zip file
                            ZipInspector zc = new ZipInspector(fi.file);
                            boolean crypted = false;
                            try {
                                crypted = zc.isEncrypted();
                            } catch (ZipException e) {
                                LogUtil.e(e);
                            }
                            if (crypted) {
                                Zip4jPreviewDialog.show(this, file.getName(), file, fi.fileType, enc, new ResultCallback2() {
                                    @Override
                                    public void run(Object result) {
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                SevenZipPreviewDialog.show(this, file.getName(), file, fi.fileType, enc, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        onResult((Boolean) result);
                    }

                    public void onResult(Boolean result) {
                        // When the 7-Zip preview reports false for types 80 or 94, the archive is
                        // reopened with Zip4j using the path-based file rather than an AliasFile.
                        // A null result triggers no fallback.
                        if (fi.fileType == 80) {
                            if (result != null && !result) {
                                File file = nonEncryptedFile;
                                String enc = AppSettings.getInstance().defaultEncoding;
                                // This check never passes for a real file, because length() is
                                // never negative, so the Zip4j fallback below always runs once the
                                // 7-Zip preview reports false.
                                if (file.length() < -2147483648L) {
                                    return;
                                }
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file.getName(), file, fi.fileType, enc, new ResultCallback2() {
                                    @Override
                                    public void run(Object result) {
                                    }
                                });
                            }
                        } else if (fi.fileType == 94) {
                            if (result != null && !result) {
                                File file = nonEncryptedFile;
                                Zip4jPreviewDialog.show(FileBrowserActivity.this, file.getName(), file, fi.fileType, "UTF-8", new ResultCallback2() {
                                    @Override
                                    public void run(Object result) {
                                    }
                                });
                            }
                        }
                    }
                });

            } else if (fi.fileType == 85) {
                AlzPreviewDialog.show(this, file.getName(), file, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                    }
                });
            } else if (fi.fileType == 86 || fi.fileType == 82 || fi.fileType == 92 || fi.fileType == 128) {
                SevenZipPreviewDialog.show(this, file.getName(), file, fi.fileType, "", new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                    }
                });
            }
        }

    }


    public void showDetailedSelect() {
        DetailedSelectDialog.show(this, getString(R.string.file_select_opt),
                filterMode, filterEnabled, filterInclude, filterExclude, filterExtra,

                new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        onResult((String[]) result);
                    }

                    public void onResult(String[] result) {
                        // Any result without exactly five entries (mode, enabled, include,
                        // exclude, extra) is ignored and leaves the filter state unchanged.
                        if (result != null && result.length == 5) {
                            filterMode = result[0];
                            filterEnabled = result[1];
                            filterInclude = result[2];
                            filterExclude = result[3];
                            filterExtra = result[4];
                            // The filter applies only when enabled is the string "true". Patterns
                            // are lowercased, and null or empty patterns become "".
                            if ("true".equals(filterEnabled)) {
                                String inc = filterInclude;
                                if (StringUtils.isNotNull(inc))
                                    inc = inc.toLowerCase();
                                else inc = "";
                                String exc = filterExclude;
                                if (StringUtils.isNotNull(exc))
                                    exc = exc.toLowerCase();
                                else exc = "";
                                String et = filterExtra;
                                if (StringUtils.isNotNull(et))
                                    et = et.toLowerCase();
                                else et = "";
                                applyFilter(filterMode, inc, exc, et);
                            } else {
                                if ("all".equals(filterMode)) {
                                    // allSelected is reset first so selectAll starts from the
                                    // not-all-selected state.
                                    allSelected = false;
                                    selectAll();
                                } else if ("file".equals(filterMode)) {
                                    selectFiles();
                                } else if ("folder".equals(filterMode))
                                    reloadAdapter();
                            }
                        }
                    }
                });
    }

    public boolean toggleMultiSelect() {
        selectMode = !selectMode;
        if (selectMode) {
            setViewModeIcon(true, 0);
            // Toasts appear only when taps use the context menu, that is, when defaultFlag is
            // false.
            if (!defaultFlag)
                ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
        } else {
            // When leaving multi-select, the view-mode icon becomes (true, 1) if the folder has
            // subfolders and (false, 0) otherwise.
            if (folderCount > 0)
                setViewModeIcon(true, 1);
            else
                setViewModeIcon(false, 0);

            if (!defaultFlag)
                ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
            // Leaving multi-select clears the selection in the active adapter only.
            if (viewMode == 0) {
                if (listAdapter != null) {
                    listAdapter.resetSelection();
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

        if (defaultFlag) {
            if (selectMode) {
                commandBar.setVisibility(View.GONE);
                FileItem fi = bottomMenuBar.getLongClickedItem();
                FileBrowserFacade.prepareSelection(this, fi);
                FileBrowserFacade.showSelectionBar(this);

                // The long-clicked item becomes the first selection if it is a file or directory.
                // A non-null item must have a non-null file.
                if (fi != null && (fi.file.isFile() || fi.file.isDirectory())) {
                    fi.selected = true;
                    refreshCountText();
                    if (viewMode == 0)
                        listAdapter.notifyDataSetChanged();
                    else
                        gridAdapter.notifyDataSetChanged();

                }
            } else {
                FileBrowserFacade.hideSelectionBar(this);
                FileBrowserFacade.restoreCommandBar(this);
            }
            // The long-clicked item is cleared after every toggle in this mode.
            bottomMenuBar.setLongClickedItem(null);
        }

        // Returns the new multi-select state.
        return selectMode;
    }

}
