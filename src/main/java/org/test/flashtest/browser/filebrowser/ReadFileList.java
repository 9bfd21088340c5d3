/*
 * Loads the entries of the adapter's current directory in the background, sorts them, turns them
 * into FileItem rows and then shows them in the list or grid. doInBackground fills
 * adapter.selectedNames, picks the sort order (a per-folder order from folderSortStore can replace
 * browserActivity.sortSetting), records which row to scroll back to, and works out storage figures
 * when the folder is a special folder or a root volume. onPostExecute copies selectedNames into
 * adapter.items, restores the scroll position, may auto-open the file named by joinedFileName, and
 * updates the empty view and capacity header before running finishCallback. stopTask sets
 * stopRequested, which doInBackground checks between steps; onPostExecute then returns without
 * adding any rows.
 */
package org.test.flashtest.browser.filebrowser;

import settings.AppSettings;

import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import callback.CachedFile;
import callback.FileSortOrder;

import app.sysinfo.StorageStats;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.DraggableGridView;
import org.test.flashtest.browser.DraggableListView;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OtgFile;

import model.FileItem;

import gallery.util.AliasFile;

import sortdialog.FileListLoader;

import sortdialog.FolderInfo;

/**
 * One instance loads one directory. onPreExecute, onCancelled and onPostExecute switch the
 * activity's scrollable tabs on and off around the loading in doInBackground.
 */
public class ReadFileList extends CommonTask<Void, Void, Void> {
    private final FileBrowserActivity browserActivity;

    /**
     * Only one of listView and gridView is set, depending on which constructor was used.
     * onPostExecute clicks through listView when it is non-null and through gridView otherwise.
     */
    DraggableListView listView;
    DraggableGridView gridView;
    FolderAdapter adapter;
    boolean restoreScroll;
    boolean suppressSave;

    /**
     * Holds a Runnable that is run at the end of a successful onPostExecute. It is cleared in the
     * finally block whether or not it ran.
     */
    public WeakReference finishCallback;
    /**
     * Set by stopTask or by an exception in doInBackground. Once it is set, loading returns early
     * and onPostExecute shows nothing.
     */
    Boolean stopRequested = Boolean.FALSE;
    /**
     * Set only at the end of onPostExecute; after that, stopTask no longer cancels.
     */
    boolean finished = false;

    /**
     * At most one of these two flags becomes true, because root volumes are checked only when the
     * folder is not a special folder.
     */
    boolean inSpecialFolderList = false;
    boolean inRootVolumeList = false;
    /**
     * Stay 0 unless the storage query succeeds; they are passed as they are to updateCapacity.
     */
    private long totalSpace = 0;
    private long usedSpace = 0;

    /**
     * List-mode constructor; gridView stays null.
     */
    public ReadFileList(FileBrowserActivity browserActivity, DraggableListView listView,
                        FolderAdapter adapter, boolean restoreScroll, boolean suppressSave) {
        super();
        this.browserActivity = browserActivity;
        this.listView = listView;
        this.adapter = adapter;
        this.restoreScroll = restoreScroll;
        this.suppressSave = suppressSave;
    }

    @Override
    protected void onCancelled() {
        // Undoes the setScrollableTabs(true) call made in onPreExecute.
        browserActivity.setScrollableTabs(false);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        browserActivity.setScrollableTabs(true);
    }

    /**
     * The guard means cancel is requested at most once, and never after onPostExecute has
     * finished.
     */
    public void stopTask() {
        if (!stopRequested && !finished) {
            cancel(true);
            stopRequested = Boolean.TRUE;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (browserActivity.folderSortStore == null) {
            // Double-checked so concurrent tasks create the loader only once. If it throws,
            // folderSortStore stays null and folderSortCount is not set, so the folder-specific sort
            // lookup below is skipped.
            synchronized (browserActivity) {
                if (browserActivity.folderSortStore == null) {
                    try {
                        browserActivity.folderSortStore = new FileListLoader(ImageViewerApp.folderSortDb);
                        browserActivity.folderSortCount = browserActivity.folderSortStore.getCount();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        }

        // Any exception while loading sets stopRequested, so onPostExecute adds no rows from a
        // half-built list.
        try {
            ArrayList<File> listArray = new ArrayList<File>();

            File[] files = null;
            File currentFolder = adapter.currentDir;
            String[] list = currentFolder.list();

            // A null or empty name list leads to the else branch, where only an OtgFile is listed
            // again through listFiles; any other folder is then treated as empty.
            if (list != null && list.length > 0) {
                for (String name : list) {
                    // skip dot-prefixed (hidden) entries unless enabled
                    if (!browserActivity.showPreviewThumbs && name.length() > 0 && name.charAt(0)=='.') {
                        continue;
                    }
                    // Each name is wrapped as a CachedFile under the current folder, so later
                    // isFile and isDirectory calls go through that class.
                    listArray.add(new CachedFile(currentFolder, name));
                }

                if (stopRequested) {
                    return null;
                }

                // Every name was hidden, so the folder counts as empty: the apply mode is set and
                // no rows are produced. With listItemSize 36 the scope is Default; any other size
                // gives AllApply.
                if (listArray.size() == 0) {
                    browserActivity.setApplyMode(browserActivity.listItemSize == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
                    return null;
                }
                files = listArray.toArray(new CachedFile[listArray.size()]);
                listArray.clear();
            } else {
                if (currentFolder instanceof OtgFile) {
                    if (browserActivity.showPreviewThumbs) {
                        files = adapter.currentDir.listFiles();
                    } else {
                        // When thumbnails are off, hiddenFileFilter filters this listing, as the
                        // dot-prefix check does in the branch above.
                        files = adapter.currentDir.listFiles(browserActivity.hiddenFileFilter);
                    }
                } else {
                    files = null;
                }
                if (files == null || files.length == 0) {
                    browserActivity.setApplyMode(browserActivity.listItemSize == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
                    return null;
                }
            }

            // a folder-specific sort order overrides the global one
            FileSortOrder order = browserActivity.sortSetting;
            // The per-folder lookup runs only when the store loaded and holds at least one entry.
            // It is keyed by browserActivity.currentDir, not by adapter.currentDir.
            if (browserActivity.folderSortCount > 0 && browserActivity.folderSortStore != null && browserActivity.currentDir != null) {
                FolderInfo findInfo = browserActivity.folderSortStore.findByPath(browserActivity.currentDir.getAbsolutePath());
                if (findInfo != null) {
                    FileSortOrder folderOrder = browserActivity.buildFolderSortOrder(findInfo);
                    if (folderOrder != null) {
                        order = folderOrder;
                    }
                }
            }

            // Sorting happens before the rows are built, so the index i in the loop below matches
            // each row's position.
            order.sort(files);
            browserActivity.currentSortOrder = order;
            // Reference comparison: any per-folder order marks the scope as FolderOnlyApply.
            if (order != browserActivity.sortSetting) {
                browserActivity.setApplyMode(FileBrowserActivity.ApplyScope.FolderOnlyApply);
            } else {
                browserActivity.setApplyMode(browserActivity.listItemSize == 36 ? FileBrowserActivity.ApplyScope.Default : FileBrowserActivity.ApplyScope.AllApply);
            }

            if (stopRequested) {
                return null;
            }

            //--read file list in current folder
            int i = 0;
            for (File f : files) {

                // Resets cachedInfo on CachedFile entries before isFile and isDirectory are read
                // below.
                if (f instanceof CachedFile) {
                    ((CachedFile)f).cachedInfo = null;
                }

                FileItem fi = new FileItem(f);
                if (f.isFile()) {
                    // Type 1 marks a file and type 2 a directory. An entry that is neither keeps
                    // its default type but is still added.
                    fi.type = 1;
                    // parentDir names the entry to return to: a file in file mode, otherwise a
                    // directory. Its index becomes savedPosition only when no position is saved
                    // yet (INVALID_POSITION with offset 0). For example, a match at index 4 gives
                    // savedPosition 4 and offset 0. Nulling parentDir means only the first match
                    // counts.
                    if (adapter.parentDir != null && adapter.isFileMode && adapter.parentDir.getName().equals(fi.name)) {
                        if (browserActivity.savedPosition == ListView.INVALID_POSITION && browserActivity.savedOffset == 0) {
                            browserActivity.savedPosition = i;
                            browserActivity.savedOffset = 0;
                        }
                        adapter.parentDir = null;
                    }
                } else if (f.isDirectory()) {
                    fi.type = 2;
                    // Only directories get their child count filled in.
                    FileUtil.fillItemforFolderChildCount(browserActivity, fi);
                    if (adapter.parentDir != null && !adapter.isFileMode && adapter.parentDir.getName().equals(fi.name)) {
                        fi.highlighted = true;
                        if (browserActivity.savedPosition == ListView.INVALID_POSITION && browserActivity.savedOffset == 0) {
                            browserActivity.savedPosition = i;
                            browserActivity.savedOffset = 0;
                        }
                        adapter.parentDir = null;
                    }
                }
                // Rows collect in selectedNames rather than items; onPostExecute moves them over.
                adapter.selectedNames.add(fi);
                i++;

                if (stopRequested) {
                    return null;
                }
            }

            // Special folders are checked first; the root-volume scan below runs only when none of
            // them matched.
            if (AppSettings.specialFolders.size() > 0) {
                for (File folderInRoot : AppSettings.specialFolders) {
                    if (folderInRoot.isDirectory() && FileUtil.isEqualsFolder(currentFolder, folderInRoot)) {
                        inSpecialFolderList = true;
                        break;
                    }
                }
            }
            if (!inSpecialFolderList) {
                for (File rootVolume : AppSettings.rootVolumes) {
                    // from Android M on, volumes match even when not readable
                    if (((rootVolume.isDirectory() && rootVolume.canRead()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            && FileUtil.isEqualsFolder(currentFolder, rootVolume)) {
                        inRootVolumeList = true;
                        break;
                    }
                }
            }

            if (stopRequested) {
                return null;
            }

            if (inSpecialFolderList || inRootVolumeList) {
                // StorageStats returns -1 for an unknown size. Used space is total minus free, and
                // negative results are dropped. For example, total 64000 and free 10000 give used
                // 54000.
                if (currentFolder.canRead()) {
                    try {
                        long lTotalSpace = StorageStats.getTotalSize(currentFolder);
                        long lFreeSpace = StorageStats.getFreeSize(currentFolder);
                        if (lTotalSpace != -1 && lFreeSpace != -1) {
                            long lUsedSpace = lTotalSpace - lFreeSpace;
                            if (lTotalSpace >= 0 && lUsedSpace >= 0) {
                                totalSpace = lTotalSpace;
                                usedSpace = lUsedSpace;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                } else {
                    // An unreadable root volume falls back to the stored rootVolumeTotalSpace, and
                    // usedSpace stays 0.
                    if (inRootVolumeList) {
                        if (AppSettings.rootVolumeTotalSpace > 0) {
                            totalSpace = AppSettings.rootVolumeTotalSpace;
                        }
                    }
                }
            }

        } catch (Exception e) {
            stopRequested = Boolean.TRUE;
            LogUtil.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The tabs and the refresh spinner are reset before the stop check, so they are reset
            // even when the load was stopped.
            browserActivity.setScrollableTabs(false);
            if (browserActivity.refreshLayout.isRefreshing()) {
                browserActivity.refreshLayout.setRefreshing(false);
            }


            if (stopRequested || isCancelled()) {
                return;
            }

            // The new rows are appended to whatever adapter.items already holds, such as a
            // parent-link row.
            adapter.items.addAll(adapter.selectedNames);
            adapter.notifyDataSetChanged();
            adapter.setRefreshFlag(true);

            browserActivity.restoreScrollState(restoreScroll, stopRequested);

            //-> for current joined file field
            if (StringUtils.isNotNull(browserActivity.joinedFileName)) {
                try {
                    if (browserActivity.joinedFileName.contains("content://")) {
                        File currentDir = adapter.currentDir;
                        if (currentDir != null) {
                            AliasFile fileFromGalleryList = new AliasFile(currentDir, browserActivity.joinedFileName);
                            FileItem fid = new FileItem(fileFromGalleryList);
                            fid.type = 1;
                            fid.mediaType = FileUtil.getMediaTypeOfFile(fileFromGalleryList);
                            if ((fid.mediaType & 0xf0) == 80) {
                                browserActivity.extractItem(fid);
                            }
                        }
                    } else {
                        // Names of 256 or more characters are ignored. The loop looks for a file
                        // row with the same name, sets skipNextOpen and simulates a click on that
                        // row. In a list, header rows shift the position: with 1 header and a
                        // match at i=3, position 4 is clicked. In a grid, position is i itself.
                        if (browserActivity.joinedFileName.length() < 256) {
                            int i=0;
                            for(FileItem fileItem : adapter.items) {
                                if (fileItem.file.isFile() && fileItem.name.equals(browserActivity.joinedFileName)) {
                                    browserActivity.skipNextOpen = true;
                                    // mediaType is filled in lazily, only when it is still 0.
                                    if(fileItem.mediaType == 0) {
                                        fileItem.mediaType = FileUtil.getMediaTypeOfFile(fileItem.file);
                                    }
                                    if(listView!=null) {
                                        /** if this activity display list */
                                        int position = i + listView.getHeaderCount();
                                        View v = adapter.getView(position, null, null);
                                        listView.performItemClick(v, position, position);
                                    } else {
                                        /** if this activity display grid */
                                        int position = i;
                                        View v = adapter.getView(position, null, null);
                                        gridView.performItemClick(v, position, position);
                                    }
                                    ToastUtil.show(browserActivity, browserActivity.joinedFileName, Toast.LENGTH_SHORT);
                                    break;
                                }
                                if (stopRequested) {
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } finally {
                    // Clearing the name in finally means it is acted on once, even if opening it
                    // threw.
                    browserActivity.joinedFileName = "";
                }
            }
            //<- for current joined file field

            if (adapter.currentDir != null && !suppressSave) {
                // suppressSave lets a caller reload a folder without recording it as opened.
                Util.saveFolderOpen(adapter.currentDir);
            }

            if (browserActivity.emptyView != null) {
                int size = adapter.items.size();
                // The empty view is hidden for 2 or more rows. For exactly 1 row it is shown only
                // when that row is a parent link, and for 0 rows it is shown.
                if (size > 1) {
                    browserActivity.emptyView.setVisibility(View.GONE);
                } else if (size == 1) {
                    FileItem firstItem = adapter.items.get(0);
                    if (!firstItem.isParentLink) {
                        browserActivity.emptyView.setVisibility(View.GONE);
                    } else {
                        browserActivity.emptyView.setVisibility(View.VISIBLE);
                    }
                } else {    // 0
                    browserActivity.emptyView.setVisibility(View.VISIBLE);
                }
            }

            LogUtil.d("FileBrowserActivity", "[move] mOldScrollPos=" + browserActivity.savedPosition + ",mOldListTop=" + -browserActivity.savedOffset);

            if (browserActivity.storageCapacityHeader != null) {
                // The capacity header shows totals only for special folders and root volumes;
                // everywhere else it collapses.
                if (inSpecialFolderList || inRootVolumeList) {
                    browserActivity.storageCapacityHeader.updateCapacity(totalSpace, usedSpace);
                } else {
                    browserActivity.storageCapacityHeader.collapse();
                }
            }
            // The callback runs only if its referent is still alive.
            if (finishCallback != null && finishCallback.get() != null) {
                ((Runnable)finishCallback.get()).run();
            }
        } finally {
            // This runs even after an early return, so a stopped task is also marked finished and
            // its callback is released.
            if (finishCallback != null) {
                finishCallback.clear();
            }
            finished = true;
        }
    }

    /**
     * Grid-mode constructor; listView stays null, so onPostExecute clicks through gridView.
     */
    public ReadFileList(FileBrowserActivity browserActivity, DraggableGridView gridView,
                        FolderAdapter adapter, boolean restoreScroll, boolean suppressSave) {
        super();
        this.browserActivity = browserActivity;
        this.gridView = gridView;
        this.adapter = adapter;
        this.restoreScroll = restoreScroll;
        this.suppressSave = suppressSave;
    }
}
