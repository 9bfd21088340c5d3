package org.test.flashtest.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.util.view.SafeClickListener;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.hex.HexViewerActivity;

import app.browser.helpers.DropListener;
import model.FileItem;
import dialog.ResultCallback2;
import app.dialog.CopyTypeDialog;
import app.dialog.DialogHelper2;
import listener.ChoiceListener;
import prefs.StoragePaths;
import settings.AppSettings;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {

    public SwipeRefreshLayout refreshLayout;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;

    public File currentDir;
    public File rootFolder;
    private File filesystemRoot;
    private ContextMenuDialog contextMenuDialog;

    //config
    public boolean showHidden;
    private boolean sortFolderUp;
    private boolean sortDescending;
    private boolean sortFolderNameAscend = false;
    private boolean showDetails = false;
    public int listItemSize;
    private boolean groupByType;
    private boolean multiSelectEnabled = false;
    public boolean selectMode;

    private ProgressDialog progressDialog;
    private MaterialShowcaseSequence showcaseView;
    private long lastClickTime = 0L;

    /**
     * Fields are reset even when the activity is no longer alive. Only the toast, reapply and
     * refresh depend on isAlive.
     */
    public void resetSortToDefault() {
        showHidden = true;
        sortFolderUp = true;
        sortDescending = true;

        listItemSize = 36;
        groupByType = false;
        showDetails = false;
        sortFolderNameAscend = false;
        multiSelectEnabled = false;
        if (ActivityUtil.isAlive(this)) {
            ToastUtil.show(this, getString(R.string.popup_menitem_sort_default), Toast.LENGTH_SHORT);
            applySortOptions(listItemSize, sortDescending, showHidden, sortFolderUp, groupByType, showDetails, sortFolderNameAscend, multiSelectEnabled, true);
            refreshList();
        }
    }

    public void copyItem(FileItem in) {
        startCopyMove(in, true);
    }

    public void moveItem(FileItem in) {
        startCopyMove(in, false);
    }

    @Override
    public void lockScrolling() {
        ScrollableTabActivity tabActEx = getActiveTabActivity();
        if (tabActEx != null) {
            tabActEx.getViewPager().setPagingEnabled(false);
        }
        refreshLayout.setEnabled(false);
    }

    @Override
    public void unlockScrolling() {
        ScrollableTabActivity tabActEx = getActiveTabActivity();
        if (tabActEx != null) {
            tabActEx.getViewPager().setPagingEnabled(true);
        }
        refreshLayout.setEnabled(true);
    }

    public void openSystemInfo() {

        ToastUtil.show(this, R.string.startpage_systeminfo, Toast.LENGTH_LONG);
        Intent intent = new Intent(this, SystemInfoAct.class);
        startActivity(intent);
    }

    public void extractItem(final FileItem in) {
        // The method returns at once when this check reports true. Extraction continues only when
        // it reports false.
        boolean enabled = NotificationUtil.checkAndRedirectIfNotificationsDisabled(this);
        if (enabled) {
            return;
        }
        // An OTG current folder gets an error dialog instead of extraction.
        if (currentDir != null && currentDir instanceof OtgFile) {
            DialogHelper2.showResourceMessageDialog(this, com.dalvero.myedit.R.string.app_name, R.string.error_extract_file_write_error_on_otg_marshmallow, null);
            return;
        }

        // When zip handling is off or the kind is not supported for 7-Zip, the file is opened in a
        // viewer instead.
        if (!AppSettings.getInstance().zipEnabled || !Util.isSupport7Zip(in.kind)) {
            Util.startRelativeViewer(this, in.file, false);
            return;
        }

        // The guide opens only if it is enabled, has not been shown and the .unzipExplain marker
        // is absent. It replaces this extraction request.
        if (AppSettings.getInstance().unzipGuideEnabled && !AppSettings.getInstance().unzipGuideShown) {
            File unzipExplain = new File(StoragePaths.rootDir, ".unzipExplain");
            if (!unzipExplain.exists()) {
                Intent intent = new Intent(this, HelpUseGuideAct.class);
                intent.putExtra("intent_help_type", 1);
                startActivityForResult(intent, 1);
                return;
            }
        }

        ArrayList<String> items = new ArrayList<String>();
        String[] charsets = getResources().getStringArray(R.array.ftpencoding);
        for(int inx = 0; inx < charsets.length; inx++) {
            items.add(charsets[inx]);
        }
        String defaultSelect = AppSettings.getInstance().unzipCharset;
        // currentDir must be non-null here. It is the initial target folder offered by the dialog.
        UnZipBrowserDialog dialog = UnZipBrowserDialog.showDialog(FileBrowserActivity.this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)), currentDir.getAbsolutePath(), 4, in.file, items, defaultSelect, in.kind, new ResultCallback2<String[]>() {

            @Override
            public void run(String[] result) {
                // A null result means the dialog was cancelled. A one-element result asks for a
                // preview. Three or more elements give the target folder in [0] and the charset in
                // [1].
                if (result != null) {
                    // extract
                    if (result.length == 1) {
                        previewFile2(in);
                    } else if (result.length >= 3) {
                        File saveTo = new File(result[0]);
                        if (saveTo.exists() && saveTo.isDirectory()) {
                            saveTo.canWrite();
                        }
                        result[2] = "true";
                        if (!"true".equals(result[2]) || UnZipServiceManager.getInstance() == null) {
                            UnZipProgressDialogEx.show(FileBrowserActivity.this, getString(R.string.unzip), in.file, saveTo, in.kind, result[1], false, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean success) {
                                    if (success != null && success) {
                                        // On success the current scroll state is pushed before
                                        // opening the extracted folder. Failure saves the state
                                        // and refreshes in place.
                                        FileBrowserActivity.this.pushScrollState();
                                        File extractDir = new File(result[0]);
                                        if (extractDir.exists() && extractDir.isDirectory()) {
                                            openFolder2(extractDir, false);
                                        }
                                    } else {
                                        FileBrowserActivity.this.saveScrollState();
                                        refreshList();
                                    }
                                }
                            });
                        } else {

                            // Queueing is done only when the activity sits under a ScrollMain.
                            // Otherwise the request is dropped silently.
                            if (getActiveTabActivity() != null) {
                                if (UnZipServiceManager.getInstance().isConnected()) {
                                    UnZipServiceManager.getInstance().queueUnZip(in.file, saveTo, in.kind, result[1]);
                                } else {
                                    // This is a one-shot listener. It removes itself on both
                                    // connect and disconnect. It is registered before rebind() so
                                    // the connect callback has a listener to reach.
                                    UnZipServiceManager.getInstance().addListener(new ServiceListener() {
                                        @Override
                                        public void onConnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            // The job is not queued if the activity is finishing
                                            // by the time the service connects.
                                            if (FileBrowserActivity.this.isFinishing()) {
                                                return;
                                            }
                                            UnZipServiceManager.getInstance().queueUnZip(in.file, saveTo, in.kind, result[1]);
                                        }

                                        @Override
                                        public void onDisconnected() {
                                            UnZipServiceManager.getInstance().removeListener(this);
                                            if (FileBrowserActivity.this.isFinishing()) {
                                                return;
                                            }
                                        }
                                    });
                                    UnZipServiceManager.getInstance().rebind();
                                }
                                // The manager screen opens whether the job was queued now or is
                                // waiting for the connection.
                                Intent intent = new Intent(FileBrowserActivity.this, UnZipWorkingMgrDialog.class);
                                FileBrowserActivity.this.startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
        // The tutorial runs only for kind 80, on supported devices, when not already recorded for
        // this key or marker file, and when none is open.
        if (dialog != null && in.kind == 80 && Util.isSupportShowCase()) {
            if (!MaterialShowcaseSequence.hasFired(this, "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
                if (showcaseView == null) {
                    if (!MaterialShowcaseSequence.hasMarkerFile(this, StoragePaths.checkDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
                        View createFolder = dialog.findViewById(R.id.createFolder);
                        View spinner = dialog.findViewById(R.id.spinner);
                        // Both target views must exist in the dialog, or no tutorial is built.
                        if (createFolder != null && spinner != null) {
                            ShowcaseConfig config = new ShowcaseConfig();
                            config.setDelay(300L);
                            config.setMaskColor(ColorUtil.getAccentColor(this));

                            showcaseView = new MaterialShowcaseSequence(this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
                            showcaseView.setConfig(config);
                            showcaseView.addSequenceItem(createFolder, "", String.format("\"%s\"\n%s", getString(R.string.explorer_create_folder), getString(R.string.unzip_createfolder_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
                            showcaseView.addSequenceItem(spinner, "", String.format("\"%s\"\n%s", getString(R.string.character_set), getString(R.string.unzip_charset_explain)), getString(R.string.ok), getString(R.string.stop).toUpperCase(), true);
                            showcaseView.start();
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // While showcaseView is set and h() is false, the first Back
                                    // key-down is consumed and the field is cleared. Every other
                                    // key lets the dialog handle it normally.
                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                        if (event.getAction() == KeyEvent.ACTION_DOWN && showcaseView != null && !showcaseView.hasFired()) {
                                            showcaseView.stop();
                                            showcaseView = null;
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    public void transferFile(File srcf, File targetFolder, boolean delete) {
        // Scroll state is reset before navigating, so the target folder does not restore an old
        // position.
        resetScrollState();
        navigateTo(srcf, targetFolder, delete, false);
    }

    public void openFolder(File folder, boolean clearHistory) {

        openFolder2(folder, clearHistory);
    }

    public void setStartFolder(String folderPath) {
        // rootFolder changes only when the path exists. Otherwise the previous value is kept.
        File folder = new File(folderPath);
        if (folder.exists()) {
            rootFolder = new File(folderPath);
        }
    }

    @Override
    public boolean isSelectable(int listIndex) {
        FileItem m = null;
        if (viewMode == 0) {
            int idx = listView.toDataIndex(listIndex);
            m = (FileItem) listAdapter.getItem(idx);
        } else {
            int idx = gridView.toDataIndex(listIndex);
            m = (FileItem) gridAdapter.getItem(idx);
        }
        if (m != null) {
            if (m.name.equals("..")) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when there is no hosting ScrollMain, so callers can tell the tab did not
     * change.
     */
    public boolean forwardToTab(int index) {
        ScrollableTabActivity parent = getActiveTabActivity();
        if (parent != null) {
            parent.setToolbarTab(index);
            return true;
        }
        return false;
    }

    /**
     * Walks up the parent chain and returns the nearest ScrollMain, or null when the activity is
     * not hosted in one.
     */
    public ScrollMain getActiveTabActivity() {
        ScrollMain parent = null;
        Activity tmp = getParent();
        while (tmp != null) {
            if (tmp instanceof ScrollMain) {
                parent = (ScrollMain) tmp;
                break;
            }
            tmp = tmp.getParent();
        }
        return parent;
    }

    /**
     * Returns the number of selected items in the active adapter, not the total. It returns 0 when
     * that adapter is null.
     */
    public int getItemCount() {
        int cnt = 0;
        if (viewMode == 0) {
            if (listAdapter != null) {
                cnt = listAdapter.countSelected();
            }
        } else {
            if (gridAdapter != null) {
                cnt = gridAdapter.countSelected();
            }
        }
        return cnt;
    }

    /**
     * Returns the selected items of the active adapter, or a new empty list when that adapter is
     * null.
     */
    public ArrayList getItemList() {
        ArrayList itemList = new ArrayList();
        if (viewMode == 0) {
            if (listAdapter != null) {
                itemList = listAdapter.getSelectedItems();
            }
        } else {
            if (gridAdapter != null) {
                itemList = gridAdapter.getSelectedItems();
            }
        }
        return itemList;
    }

    public void handleContextMenu(Integer menuId, final FileItem in) {
        // Scroll state is saved before anything else, even for a null id, so every path below
        // returns to the same position.
        saveScrollState();
        // A null id means the menu was closed without a choice. The dialog is released and nothing
        // else happens.
        if (menuId == null) {
            if (contextMenuDialog != null) {
                contextMenuDialog.reset();
                contextMenuDialog = null;
            }
            return;
        }

        // Any accepted menu id arriving less than 500 ms after the previous one is dropped. A null
        // id skips this check and only closes the menu.
        long nowTime = System.currentTimeMillis();
        if (nowTime - lastClickTime < 500) {
            return;
        }
        lastClickTime = nowTime;
        // Menu ids are grouped by their upper nibble: (id & 0xf0) gives 48 for the selection
        // actions, 64 for viewers, and 16 or 80 for single-item actions. For example, 53 & 0xf0 =
        // 48 and 88 & 0xf0 = 80.
        if ((menuId.intValue() & 0xf0) == 48) {
            if (48 == menuId.intValue()) {
                // copyMode 0 asks the user each time, 2 always compresses, and any other value
                // copies directly.
                if (AppSettings.getInstance().copyMode == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            // A null choice or a finishing activity means nothing is done. Choice
                            // 2 compresses and any other index copies.
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            if (index.intValue() == 2) {
                                compressItem(null);
                            } else {
                                copyItem(null);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_copy), listener);
                } else if (AppSettings.getInstance().copyMode == 2) {
                    compressItem(null);
                } else {
                    copyItem(null);
                }
            } else if (49 == menuId.intValue()) {
                // Unlike id 17, this move path checks no marker file, so the guide opens whenever
                // moveGuideShown is false.
                if (!AppSettings.getInstance().moveGuideShown) {
                    Intent intent = new Intent(FileBrowserActivity.this, HelpUseGuideAct.class);
                    intent.putExtra("intent_help_type", 2);
                    startActivityForResult(intent, 1);
                    return;
                }

                //move
                if (AppSettings.getInstance().copyMode == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            // Choice 2 routes to previewFile and any other index moves.
                            if (index.intValue() == 2) {
                                previewFile(null);
                            } else {
                                moveItem(null);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_move), listener);
                } else if (AppSettings.getInstance().copyMode == 2) {
                    previewFile(null);
                } else {
                    moveItem(null);
                }
            } else if (51 == menuId.intValue()) {
                deleteSelected(null);
            } else if (53 == menuId.intValue()) {
                checkAndCreateZip(null);
            } else if (52 == menuId.intValue()) {
                selectAll();
            } else if (54 == menuId.intValue()) {
                batchRename();
            } else if (58 == menuId.intValue()) {
                showBatchRenameDialog();
            } else if (56 == menuId.intValue()) {
                batchUnzip();
            } else if (55 == menuId.intValue()) {
                showDetailedSelect();
            } else if (60 == menuId.intValue()) {
                shareFiles(null, true);
            } else if (61 == menuId.intValue()) {
                shareFiles(null, false);
            } else if (57 == menuId.intValue()) {
                renameSelected();
            } else if (59 == menuId.intValue()) {
                showDetailOfSelection();
            } else if (62 == menuId.intValue()) {
                moveToHiddenCabinet(in);
            }
        } else if ((menuId.intValue() & 0xf0) == 32) {
            // no action
        } else if ((menuId.intValue() & 0xf0) == 64) {
            if (64 == menuId.intValue()) {
                Util.startTxtViewer(FileBrowserActivity.this, in.file, true);
            } else if (65 == menuId.intValue()) {
                Util.startImgViewer(FileBrowserActivity.this, in.file, true);
            } else if (66 == menuId.intValue()) {
                Util.startAudio(FileBrowserActivity.this, in.file, true);
            } else if (67 == menuId.intValue()) {
                Util.startVideo(FileBrowserActivity.this, in.file, true);
            }
        } else if ((menuId.intValue() & 0xf0) == 16 || (menuId.intValue() & 0xf0) == 80) {
            // If any item in the active adapter is selected, delete acts on the whole selection
            // instead of the tapped item.
            if (19 == menuId.intValue()) {
                boolean anySelected = false;
                if (viewMode == 0) {
                    for (FileItem m : (ArrayList<FileItem>) listAdapter.items) {
                        if (m.selected) {
                            anySelected = true;
                            break;
                        }
                    }
                } else {
                    for (FileItem m : (ArrayList<FileItem>) gridAdapter.items) {
                        if (m.selected) {
                            anySelected = true;
                            break;
                        }
                    }
                }
                if (anySelected) {
                    deleteSelected(in);
                    return;
                }
                deleteItem(in);
            } else if (20 == menuId.intValue()) {
                showRenameDialog(in, true, null);
            } else if (25 == menuId.intValue()) {
                extractItem(in);
            } else if (23 == menuId.intValue()) {
                shareFiles(in, false);
            } else if (80 == menuId.intValue()) {
                shareFiles(in, true);
            } else if (81 == menuId.intValue()) {
                previewFile2(in);
            } else if (24 == menuId.intValue()) {
                checkAndCreateZip(in);
            } else if (16 == menuId.intValue()) {
                if (AppSettings.getInstance().copyMode == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            if (index.intValue() == 2) {
                                compressItem(in);
                            } else {
                                copyItem(in);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_copy), listener);
                } else if (AppSettings.getInstance().copyMode == 2) {
                    compressItem(in);
                } else {
                    copyItem(in);
                }
            } else if (22 == menuId.intValue()) {
                // The menu is released before the file opens. The return then skips the trailing
                // release, which would have nothing left to do.
                if (contextMenuDialog != null) {
                    contextMenuDialog.reset();
                    contextMenuDialog = null;
                }
                openFileWithoutPrompt(in);
                return;
            } else if (17 == menuId.intValue()) {
                // check move guide
                if (!AppSettings.getInstance().moveGuideShown) {
                    File moveExplain = new File(StoragePaths.rootDir, ".moveExplain");
                    if (!moveExplain.exists()) {

                        Intent intent = new Intent(FileBrowserActivity.this, HelpUseGuideAct.class);
                        intent.putExtra("intent_help_type", 2);
                        startActivityForResult(intent, 1);
                        return;
                    }
                }

                if (AppSettings.getInstance().copyMode == 0) {
                    ChoiceListener<Integer> listener = new ChoiceListener<Integer>() {
                        @Override
                        public void onChoice(Integer index) {
                            if (FileBrowserActivity.this.isFinishing() || index == null) {
                                return;
                            }
                            if (index.intValue() == 2) {
                                previewFile(in);
                            } else {
                                moveItem(in);
                            }
                        }

                    };
                    CopyTypeDialog dialog = new CopyTypeDialog();
                    dialog.show(this, getString(R.string.popup_menitem_move), listener);
                } else if (AppSettings.getInstance().copyMode == 2) {
                    previewFile(in);
                } else {
                    moveItem(in);
                }
            } else if (21 == menuId.intValue()) {
                showDetail(in);
            } else if (30 == menuId.intValue()) {
                Intent intent = new Intent(FileBrowserActivity.this, HexViewerActivity.class);
                intent.putExtra("filepath", in.path);
                startActivity(intent);
            } else if (31 == menuId.intValue()) {
                openImagePreview(in);
            } else if (82 == menuId.intValue()) {
                Intent intent = new Intent(FileBrowserActivity.this, ComicViewerFastActivity.class);
                intent.putExtra("imagepath", in.path);
                startActivity(intent);
            } else if (28 == menuId.intValue()) {
                // Shortcuts are offered only for item types 1 and 2. rootFolder must be non-null
                // here.
                if (in.type == 2 || in.type == 1) {
                    ShortcutActivity.PinnedShortcut[] shortcutInfo = new ShortcutActivity.PinnedShortcut[1];
                    Intent shortcut = ShortcutActivity.createShortcutIntent(this, in, rootFolder.getAbsolutePath(), shortcutInfo);
                    // When createShortcutIntent fills shortcutInfo[0], the pinned-shortcut request
                    // is used and the legacy broadcast below is skipped.
                    if (shortcutInfo[0] != null) {
                        ShortcutActivity.requestPinShortcut(this, shortcutInfo[0].label, shortcutInfo[0].icon, shortcutInfo[0].path, shortcutInfo[0].intent);
                        return;
                    }
                    // This is the fallback when no pinned-shortcut info was produced.
                    shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                    sendBroadcast(shortcut);
                }
            } else if (29 == menuId.intValue()) {
                if (in.type == 2) {
                    String bmPath = in.path;
                    String bmLabel = in.name;
                    addBookmark(bmPath, bmLabel);
                }
            } else if (26 == menuId.intValue()) {
                if (in.type == 2) {
                    try {
                        // The .nomedia file toggles the state. Removing it decrements
                        // scanBlockCount but never below 0, and creating it increments the count.
                        File check = new File(in.file, ".nomedia");
                        if (check.exists()) {
                            Util.removeFileForPreventScan(in.file);
                            if (in.scanBlockCount > 0) {
                                in.scanBlockCount--;
                            }
                            promptMediaScan(in.file, true);
                        } else {
                            Util.createFileForPreventScan(in.file);
                            in.scanBlockCount++;
                            promptMediaScan(in.file, false);
                        }
                        // The list is redrawn so the changed scanBlockCount shows. Any failure is
                        // only logged.
                        if (viewMode == 0) {
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            if (gridAdapter != null) {
                                gridAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } else if (88 == menuId.intValue()) {
                if (in.type == 2) {
                    try {
                        showMediaScanDialog(in.file);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } else if (87 == menuId.intValue()) {
                openTextFile(in.file);
            } else if (92 == menuId.intValue()) {
                //enable – switch to multichoice mode
                forwardToTab(13);
                if (selectMode) {
                    if (in.file.isFile() || in.file.isDirectory()) {
                        in.selected = true;
                        refreshCountText();
                        if (viewMode == 0) {
                            listAdapter.notifyDataSetChanged();
                        } else {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        // Every handled id ends here and releases the menu dialog. Only the early returns skip
        // this.
        if (contextMenuDialog != null) {
            contextMenuDialog.reset();
            contextMenuDialog = null;
        }
    }

    /**
     * Safe to call repeatedly. The field is cleared after dismissing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isSelectionMode() {
        return selectMode;
    }

    /**
     * Collects only selected items of type 1 from the active adapter. When nothing qualifies, a
     * toast is shown and no dialog opens.
     */
    public void batchRename() {
        ArrayList<File> fileList = new ArrayList<File>();
        if (viewMode == 0) {
            if (listAdapter != null) {
                for (FileItem m : (ArrayList<FileItem>) listAdapter.items) {
                    if (m.selected && m.type == 1) {
                        fileList.add(m.file);
                    }
                }
            }
        } else {
            if (gridAdapter != null) {
                for (FileItem m : (ArrayList<FileItem>) gridAdapter.items) {
                    if (m.selected && m.type == 1) {
                        fileList.add(m.file);
                    }
                }
            }
        }
        if (fileList.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }
        BatchFileRenameDialog.createAndShow(FileBrowserActivity.this, getString(R.string.popup_menitem_batchfilerename), fileList, new ResultCallback2<Boolean>() {
            @Override
            public void run(Boolean result) {
                // The list is refreshed only when the dialog reports true.
                if (result != null && result) {
                    refreshList();
                }
            }
        });
    }
}
