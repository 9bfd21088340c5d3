package org.test.flashtest.browser.googledrive;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import config.AppConstants;
import app.dropbox.browser.FileEntry;
import app.browser.helpers.DropListener;
import model.FileItem;
import cache.FileItemCache;
import ui.DriveHelper;
import org.test.flashtest.browser.ScrollKeepActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

public class GoogleDriveFileBrowserAct extends ScrollKeepActivity implements View.OnClickListener,
        DropListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "GoogleDriveFileBrowserAct";
    static Drive driveService;
    private boolean loggedIn;
    private String rootFolderId;
    private Hashtable folderIdByPath;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;
    private FileItemCache itemCache;

    private class FileListTask extends CommonTask<Void, Void, Void> {
        Boolean stopped = false;
        FileListAdapter adapter;
        boolean reload;

        SimpleDateFormat dateFormat;

        public FileListTask(FileListAdapter adapter, boolean reload) {
            this.adapter = adapter;
            this.reload = reload;

            // Locale.US keeps day and month names in English whatever the device locale.
            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        }

        /**
         * True after stopTask or after any external cancel.
         */
        private boolean __isStop() {
            return stopped || isCancelled();
        }

        @Override
        protected void onCancelled() {
            setActGroupFlag(false);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setActGroupFlag(true);
        }

        /**
         * Safe to call more than once. cancel(false) does not interrupt a running request; its
         * result is dropped by the stop checks.
         */
        public void stopTask() {
            if (!stopped) {
                cancel(false);
                stopped = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Vector v = new Vector();

            try {
                if (__isStop()) return null;
                FileEntry[] entries = null;
                try {
                    String folderId;
                    // The first run resolves the root id and maps "/" to it. Later runs look up
                    // the current path, which is known only if it is "/" or a folder recorded by
                    // an earlier listing.
                    if (TextUtils.isEmpty(rootFolderId)) {
                        rootFolderId = DriveHelper.getRootFolderId(driveService);
                        folderIdByPath.put("/", rootFolderId);
                        folderId = rootFolderId;
                    } else {
                        folderId = (String) folderIdByPath.get(adapter.currentPath);
                    }

                    // Asks only for direct children of this folder that are not in the trash.
                    String folderQueryParam = DriveHelper.shellQuote(folderId) + " in parents";
                    Drive.Files.List req = driveService.files().list();
                    String query = " trashed = false  and " + folderQueryParam;
                    req.setQ(query);
                    req.setFields(DriveHelper.fileFields());
                    FileList result = req.execute();

                    if (__isStop()) return null;
                    String parentPath = adapter.currentPath;
                    // Drops one trailing slash so child paths never get a double slash. Example:
                    // "/docs/" becomes "/docs" and child "a.txt" gets "/docs/a.txt"; "/" becomes
                    // "", which marks the root.
                    if (parentPath.endsWith("/")) {
                        parentPath = parentPath.substring(0, parentPath.length() - 1);
                    }
                    for (com.google.api.services.drive.model.File f : result.getFiles()) {
                        FileEntry entry = new FileEntry(f, folderId);
                        entry.pathLower = parentPath + "/" + entry.name;
                        if (parentPath.length() == 0) {
                            entry.parentPath = "/";
                        } else {
                            entry.parentPath = parentPath;
                        }

                        if (entry.isFolder) {
                            // Records each listed folder's id by path, so opening that folder
                            // later can find its id through the lookup above.
                            folderIdByPath.put(entry.pathLower, entry.id);
                        }
                        v.add(entry);
                    }
                    if (stopped) return null;
                    entries = new FileEntry[v.size()];
                    // copy all.
                    v.toArray(entries);
                } catch (UserRecoverableAuthIOException e) {
                    LogUtil.e(e);
                    // Starts the account recovery screen with request code 3. The entries stay
                    // null, so this run adds nothing.
                    startActivityForResult(e.getIntent(), 3);
                    loggedIn = false;
                } catch (GoogleAuthIOException e) {
                    if (e instanceof UserRecoverableAuthIOException) {
                        startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 3);
                        loggedIn = false;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                // An empty folder and a failed request both end here. onPostExecute still runs and
                // shows the empty view.
                if (entries == null || entries.length == 0) return null;

                if (__isStop()) return null;
                itemCache.addEntries(entries);

                final int length = entries.length;

                for (int i = 0; i < length; ++i) {
                    FileEntry fi = entries[i];
                    FileItem item = new FileItem(fi);

                    // item type: 1 = file, 2 = folder
                    if (!fi.isFolder) {
                        item.type = 1;
                    } else {
                        item.type = 2;
                        // Marks only the first folder whose path matches selectPath as the scroll
                        // target, because selectPath is cleared right after. A position of -1 with
                        // offset 0 means no scroll was saved, so the list starts at the top.
                        if (adapter.selectPath != null && adapter.selectPath.equals(item.path)) {
                            item.scrollTarget = true;
                            if (savedPosition == -1 && savedOffset == 0) {
                                savedPosition = 0;
                                savedOffset = 0;
                            }
                            adapter.selectPath = null;
                        }
                    }

                    // Items are gathered in loadedItems and copied into items only in
                    // onPostExecute, and only if the task was not stopped.
                    adapter.loadedItems.add(item);
                }
                if (__isStop()) return null;

            } catch (Exception e) {
                // Any other failure marks the task stopped, so onPostExecute shows nothing.
                stopped = true;
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            setActGroupFlag(false);
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            // The spinner and group flag are cleared even when stopped, but loaded items are then
            // left unshown.
            if (__isStop()) return;

            adapter.items.addAll(adapter.loadedItems);
            // At most one item counts as an empty list, so the first item is not treated as folder
            // content. It takes its sharedUrl from the second item.
            if (adapter.items.size() > 1) {
                ((FileItem) adapter.items.get(0)).entry.sharedUrl = ((FileItem) adapter.items.get(1)).entry != null ? ((FileItem) adapter.items.get(1)).entry.sharedUrl : null;
            }
            adapter.notifyDataSetChanged();
            // Makes the next getCount call notify the adapter one more time.
            adapter.setNeedsRefresh(true);
            restoreScrollState(reload, stopped);
            if (emptyView != null) {
                if (adapter.items.size() > 1) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            LogUtil.d(TAG, "[move] mOldScrollPos=" + savedPosition + ",mOldListTop=" + (-savedOffset));
        }
    }

    abstract class FileListAdapter extends BaseAdapter {
        private FileListAdapter() {}

        @Override
        public Object getItem(int position) {
            if (items != null && items.size() > position && position >= 0) return items.get(position);
            else return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // The flag is consumed once, so one request gives one extra notification, not one on
            // every count.
            if (needsRefresh.get()) {
                needsRefresh.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        public void setNeedsRefresh(boolean value) {
            needsRefresh.set(value);
        }

        protected int initialScroll = AppConstants.INITIAL_SCROLL;

        protected FileListTask loadTask;
        protected ArrayList items, loadedItems;
        protected boolean closed;
        protected String currentPath, selectPath;
        protected AtomicBoolean needsRefresh = new AtomicBoolean(false);

        /**
         * Closes the adapter and stops any load. With clearData, thumbnails and both lists are
         * cleared on a separate thread, so they may still hold items when this returns.
         */
        public void reset(boolean clearData) {
            closed = true;
            if (loadTask != null) loadTask.stopTask();
            if (clearData) {
                new Thread() {
                    @Override
                    public void run() {
                        for (int i = 0; i < items.size(); ++i) {
                            FileItem item = (FileItem) items.get(i);
                            if (item.thumbnail != null) item.thumbnail = null;
                        }
                        items.clear();
                        loadedItems.clear();
                    }
                }.start();
            }
            setNeedsRefresh(true);
        }

        /**
         * Compares case-insensitively against pathLower. Every item must have an entry.
         */
        public boolean containsPath(String path) {
            for (int i = 0; i < items.size(); ++i)
                if (((FileItem) items.get(i)).entry.pathLower.equalsIgnoreCase(path)) return true;

            return false;
        }

        public int countSelected() {
            int selected = 0;

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                if (fitem.selected) {
                    ++selected;
                }
            }

            return selected;
        }

        public void clearSelection() {
            for (FileItem fitem : (ArrayList<FileItem>) items) {
                fitem.selected = false;
            }
            showSelectedCount();
        }

        public void selectAll() {

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                // The ".." folder is never selected by the bulk selection methods.
                if (fitem.type == 2 && fitem.name.equals("..")) continue;
                fitem.selected = true;
            }
            showSelectedCount();
        }

        /**
         * Selects every file and clears every folder, whatever the current selection.
         */
        public void invertSelection() {

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                if (fitem.type == 2 && fitem.name.equals("..")) continue;
                if (fitem.type != 2)
                    fitem.selected = true;
                else
                    fitem.selected = false;
            }
            showSelectedCount();
        }


        /**
         * Names are lowercased before matching, so only lowercase filters can match. An empty
         * filter matches nothing, and an item is selected if any non-empty filter matches. Any
         * other filter_type leaves the selection unchanged but still updates the count. Filters
         * must not be null.
         */
        public void selectByFilter(String filter_type, String pre_filter, String suf_filter, String contain_filter) {

            if ("all".equals(filter_type)) {
                for (FileItem fitem : (ArrayList<FileItem>) items) {
                    if (fitem.type == 2 && fitem.name.equals("..")) continue;
                    fitem.selected = false;
                    if (pre_filter.length() > 0 && (fitem.name.toLowerCase().startsWith(pre_filter))) {
                        fitem.selected = true;
                    }
                    if (suf_filter.length() > 0 && (fitem.name.toLowerCase().endsWith(suf_filter))) {
                        fitem.selected = true;
                    }
                    if (contain_filter.length() > 0 && (fitem.name.toLowerCase().contains(contain_filter))) {
                        fitem.selected = true;
                    }
                }
            } else if ("file".equals(filter_type)) {
                for (FileItem fitem : (ArrayList<FileItem>) items) {
                    if (fitem.type == 2 && fitem.name.equals("..")) continue;
                    fitem.selected = false;
                    if (fitem.type != 2) {
                        if (pre_filter.length() > 0 && (fitem.name.toLowerCase().startsWith(pre_filter))) {
                            fitem.selected = true;
                        }
                        if (suf_filter.length() > 0 && (fitem.name.toLowerCase().endsWith(suf_filter))) {
                            fitem.selected = true;
                        }
                        if (contain_filter.length() > 0 && (fitem.name.toLowerCase().contains(contain_filter))) {
                            fitem.selected = true;
                        }
                    }
                }
            } else if ("folder".equals(filter_type)) {
                for (FileItem fitem : (ArrayList<FileItem>) items) {
                    if (fitem.type == 2 && fitem.name.equals("..")) continue;
                    fitem.selected = false;
                    if (fitem.type == 2) {
                        if (pre_filter.length() > 0 && (fitem.name.toLowerCase().startsWith(pre_filter))) {
                            fitem.selected = true;
                        }
                        if (suf_filter.length() > 0 && (fitem.name.toLowerCase().endsWith(suf_filter))) {
                            fitem.selected = true;
                        }
                        if (contain_filter.length() > 0 && (fitem.name.toLowerCase().contains(contain_filter))) {
                            fitem.selected = true;
                        }
                    }
                }
            }
            showSelectedCount();
        }

        public void selectFolders() {

            for (FileItem fitem : (ArrayList<FileItem>) items) {
                if (fitem.type == 2 && fitem.name.equals("..")) continue;
                if (fitem.type == 2)
                    fitem.selected = true;
                else
                    fitem.selected = false;
            }
            showSelectedCount();
        }

    }

    class ItemViewHolder {
        private ImageView icon;
        private TextView nameView;
        private TextView name;
        private TextView dateView;
        private ImageView checkBox;
    }
}
