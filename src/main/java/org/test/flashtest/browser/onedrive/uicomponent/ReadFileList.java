/*
 * Loads one OneDrive folder for a FolderAdapter. doInBackground asks browser.oneDriveClient for
 * the children of the folder id saved for adapter.currentPath, records child folder ids in
 * browser.savedDirs, sorts the entries with browser.sortOption and wraps them as FileItems.
 * onPostExecute stops the progress indicators, appends the staged items, restores scroll state and
 * toggles the empty view. The cancelled flag, set by stopTask or by a failure, is checked between
 * these steps and makes the remaining work and the merge skip.
 */
package org.test.flashtest.browser.onedrive.uicomponent;

import android.os.Build;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.annotation.RequiresApi;

import cloud.CloudEntry;
import app.dropbox.browser.FileEntry;

import com.microsoft.graph.models.odataerrors.ODataError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.FileItem;

import onedrive.FolderListCallback;

import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

/**
 * Lists the adapter's folder on a background task. Results are staged in adapter.allItems and
 * moved to adapter.items only if the task was neither stopped nor failed.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class ReadFileList extends CommonTask<Void, Void, Void> {
    private final OneDriveFileBrowserAct browser;
    ListView listView;
    GridView gridView;
    FolderAdapter adapter;
    /**
     * Set by stopTask or after an unexpected exception, and checked together with isCancelled so
     * that a stopped read never reaches adapter.items.
     */
    Boolean cancelled = Boolean.FALSE;
    /**
     * Passed on to browser.restoreScrollState after a successful load.
     */
    boolean refresh;

    SimpleDateFormat dateFormat;

    public ReadFileList(OneDriveFileBrowserAct browser, ListView aListView, FolderAdapter aAdapter, boolean refresh) {
        this.browser = browser;
        listView = aListView;
        adapter = aAdapter;
        this.refresh = refresh;

        // "EEE, dd MMM yyyy HH:mm:ss Z"
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    @Override
    protected void onCancelled() {
        browser.showGroupProgress(false);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        browser.showGroupProgress(true);
    }

    /**
     * Guarded so cancel(false) is issued only once. The flag itself is what doInBackground polls
     * between its steps.
     */
    public void stopTask() {
        if (!cancelled) {
            cancel(false);
            cancelled = true;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        FileEntry[] entries = null;
        List<CloudEntry> cloudEntries = new ArrayList<CloudEntry>();
        try {
            if (cancelled) return null;

            try {
                // The folder id is looked up by path in savedDirs, which this task fills for each
                // folder it lists.
                String id = browser.savedDirs.get(adapter.currentPath);
                browser.oneDriveClient.listFolderContents(id, new FolderListCallback() {
                    @Override
                    public void onLoaded(List cloudEntryList) {
                        if (cloudEntryList != null) {
                            cloudEntries.addAll(cloudEntryList);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtil.e(throwable);
                        LogUtil.d("it happens in ReadFileList");

                        // An OData error whose message mentions jwt starts a new login through the
                        // browser; other errors are only logged.
                        if (throwable instanceof ODataError) {
                            if (throwable.getMessage().toLowerCase().contains("jwt")) {
                                LogUtil.d("Retry login()");
                                browser.loginSession();
                            }
                        }
                    }
                });

                if (cancelled) return null;

                // remember folder ids by path
                cloudEntries.forEach(cloudEntry -> {
                    // Only folders are recorded, keyed by full path. The constructor uses the same
                    // keys to find the ".." row's id.
                    if (cloudEntry.isFolder) {
                        browser.savedDirs.put(cloudEntry.getFullPath(), cloudEntry.id);
                    }
                });

                entries = new FileEntry[cloudEntries.size()];
                cloudEntries.toArray(entries);

            } catch (Exception e) {
                LogUtil.e(e);
            }

            // An empty or failed listing adds nothing, which leaves the adapter with only what it
            // already held.
            if (entries == null || entries.length == 0) {
            } else {
                if (cancelled) return null;

                browser.sortOption.sort(entries);
                for (FileEntry entry : entries) {
                    FileItem item = new FileItem(entry);
                    // type 1 is a file, type 2 a folder
                    if (!entry.isFolder) {
                        item.type = 1;
                    } else {
                        item.type = 2;
                        // Only the first folder whose path equals pendingScrollTarget is
                        // highlighted, because the target is cleared on a match. If no scroll
                        // position was saved (position -1, offset 0), the saved position becomes
                        // the top of the list.
                        if (adapter.pendingScrollTarget != null && adapter.pendingScrollTarget.equals(item.path)) {
                            item.highlighted = true;
                            if (browser.savedPosition == -1
                                    && browser.savedOffset == 0) {
                                browser.savedPosition = 0;
                                browser.savedOffset = 0;
                            }
                            adapter.pendingScrollTarget = null;
                        }
                    }
                    adapter.allItems.add(item);
                }
                if (cancelled) {
                }
            }
        } catch (Exception e) {
            // Any other failure counts as cancellation, so onPostExecute skips the merge.
            cancelled = true;
            LogUtil.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        browser.showGroupProgress(false);
        // The progress indicator and pull-to-refresh are stopped even when the result is
        // discarded.
        if (browser.refreshView.isRefreshing()) {
            browser.refreshView.setRefreshing(false);
        }
        if (cancelled || isCancelled()) {
        } else {
            // Items are appended after anything already present, such as the adapter's ".." row.
            adapter.items.addAll(adapter.allItems);
            // With two or more items, the first item's entry takes the hash of the second. In a
            // subfolder, for example, the ".." row gets the hash of the first listed entry.
            if (adapter.items.size() > 1) {
                ((CloudEntry) adapter.items.get(0).entry).hash = adapter.items.get(1).entry != null ? ((CloudEntry) adapter.items.get(1).entry).hash : null;
            }
            adapter.notifyDataSetChanged();
            // notifyDataSetChanged redraws now, and the flag makes the next getCount notify once
            // more.
            adapter.setNeedsRefresh(true);
            browser.restoreScrollState(refresh, cancelled);
            if (browser.emptyView != null) {
                // More than one item counts as non-empty; in a subfolder a single item is just the
                // ".." row.
                if (adapter.items.size() > 1) {
                    browser.emptyView.setVisibility(View.GONE);
                } else {
                    browser.emptyView.setVisibility(View.VISIBLE);
                }
            }
            LogUtil.d("OneDriveFileBrowserAct", "[move] mOldScrollPos=" + browser.savedPosition + ",mOldListTop=" + -browser.savedOffset);
        }
    }

    /**
     * Grid variant: listView stays null and gridView holds the view.
     */
    public ReadFileList(OneDriveFileBrowserAct browser, GridView aGridView, FolderAdapter aAdapter, boolean refresh) {
        this.browser = browser;
        gridView = aGridView;
        adapter = aAdapter;
        this.refresh = refresh;

        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }
}
