/*
 * Shows the media files of one category (documents, photos, music or video) found by FileSearcher
 * queries, in one of two modes. At the root, grouped mode lists folder groups through
 * FileSearchTask and flat mode lists every file through a non-recursive FileLoadTask. Tapping a
 * folder group runs a recursive FileLoadTask for that folder, and Back reloads the root and
 * restores the saved scroll position from itemCache. The fragment field resultList caches the last
 * folder-group result so returning to the root skips the query. onCreate must run first: it reads
 * rootPath, mediaType and currentDir, which the later callbacks and the background tasks all
 * depend on.
 */
package org.test.flashtest.mediafiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import app.filelist2.BaseFileListFragment;
import adapters.FileListAdapter;
import model.FileItem;
import search.FileSearchFragment;
import app.filesearch.DbErrorChecks;
import callback.FileSortOrder;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.newsearch.FileSearcher.SortOrder;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class MediaFileListFragment extends BaseFileListFragment {

    /**
     * Stays null when the arguments carry no "media_type"; then loadDirectoryThen returns without
     * loading and the action bar keeps the app name.
     */
    private MediaType mediaType;
    /**
     * True makes the root show folder groups from FileSearchTask; false makes it show a flat,
     * non-recursive FileLoadTask list. The group-by-folder menu item flips it.
     */
    private boolean groupByFolder = true;
    /**
     * Only FileSearchTask reads this order; FileLoadTask always sorts with its own local
     * DATE_DESC.
     */
    private SortOrder sortOrder = SortOrder.DATE_DESC;

    /**
     * Each start method replaces its reference, so the matching stop method can only cancel the
     * most recent task of that kind.
     */
    private FileSearchTask searchTask;
    private FileLoadTask loadTask;
    private FileSummaryTask summaryTask;
    private DetailFileTask detailTask;
    private DetailFileListTask detailListTask;
    /**
     * Passed to fileOpener.openChild on every file tap; it is built once in initFileListResource.
     */
    private FileSortOrder thumbOptions;
    /**
     * The last folder-group search result. startSearch shows it again instead of querying while it
     * is non-empty. FileLoadTask has its own field with the same name, so flat loads never fill
     * this cache.
     */
    private ArrayList resultList;

    /**
     * The declaration order matters because newInstance stores an ordinal that onCreate uses as an
     * index into values(): 0 Music, 1 Photo, 2 Video, 3 Document. That order differs from the
     * search codes in toSearchType; for example ordinal 2 is Video, which maps to search code 3.
     */
    public static enum MediaType {
        Music, Photo, Video, Document
    }

    /**
     * mediaType must be a MediaType ordinal, not a search code; onCreate turns it back into the
     * enum.
     */
    public static MediaFileListFragment newInstance(String title, String rootPath, int mediaType) {
        MediaFileListFragment instance = new MediaFileListFragment();
        Bundle args = new Bundle();
        args.putString("root_caption", title);
        args.putString("root_path", rootPath);
        args.putInt("media_type", mediaType);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The app name is only the fallback title; a known mediaType replaces it with the category
        // name.
        String title = getContext().getString(com.dalvero.myedit.R.string.app_name);
        if (mediaType != null) {
            title = getMediaTypeTitle(mediaType);
        }
        activity.getSupportActionBar().setTitle(title);

        // The summary task writes the action bar subtitle, so it starts only after the action bar
        // title has been set.
        startSummary();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments, rootPath, currentDir and mediaType keep whatever values they already
        // have.
        if (getArguments() != null) {
            // The caption goes into rootCaption and the root path into rootPath. From here on,
            // rootPath marks the root for every "are we at the root" check.
            rootCaption = getArguments().getString("root_caption", rootCaption);

            rootPath = getArguments().getString("root_path", rootPath);
            // An empty root path closes the host only when the host is MediaFileListActivity; in
            // any other host the setup below still runs.
            if (TextUtils.isEmpty(rootPath)) {
                Activity activity = getActivity();
                if (activity instanceof MediaFileListActivity) {
                    activity.finish();
                    return;
                }
            }

            // -1 means the key is absent. A value of 4 or more would go past the four enum
            // constants and throw ArrayIndexOutOfBoundsException.
            int type = getArguments().getInt("media_type", -1);
            if (type != -1) {
                mediaType = MediaFileListFragment.MediaType.values()[type];
            }

            // currentDir starts at the root, so the first load takes the root branch of
            // loadDirectoryThen.
            currentDir = new File(rootPath);
            initFileListResource();
        }

        // The fragment object is kept across configuration changes, but onDestroyView still stops
        // every task and drops the cached resultList.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All five tasks are stopped because their completion callbacks touch the adapter, the
        // views and the progress dialog.
        stopDetail();
        stopDetailList();
        stopSearch();
        stopLoad();
        stopSummary();

        if (resultList != null) {
            resultList.clear();
            resultList = null;
        }
    }

    /**
     * Used for a multi-item detail request; a single item goes to startDetail instead.
     */
    private void startDetailList(ArrayList resultList) {
        detailListTask = new DetailFileListTask(activity, resultList);
        detailListTask.startTask(new Void[]{null});
    }

    private void stopDetailList() {
        if (detailListTask != null) detailListTask.stopTask();
    }

    private void startDetail(FileItem fi) {
        detailTask = new DetailFileTask(activity, fi);
        detailTask.startTask(new Void[]{null});
    }

    private void stopDetail() {
        if (detailTask != null) detailTask.stopTask();
    }

    private void startSearch(int searchType, Runnable postRunnable) {
        // On a cache hit postRunnable runs synchronously here, before this method returns. On a
        // miss it runs later, from FileSearchTask.onPostExecute.
        if (resultList != null && !resultList.isEmpty()) {
            adapter.setItems(resultList);
            emptyView.setVisibility(View.GONE);

            if (postRunnable != null) postRunnable.run();
            return;
        }

        searchTask = new FileSearchTask(searchType, postRunnable);
        searchTask.startTask(new Void[]{null});
    }

    private void stopSearch() {
        if (searchTask != null) searchTask.stopTask();
    }

    /**
     * A failure while building or starting the task is only logged, and in that case postRunnable
     * never runs.
     */
    private void startLoad(int searchType, File dir, boolean recursive, Runnable postRunnable) {
        try {
            loadTask = new FileLoadTask(searchType, dir, recursive, postRunnable);
            loadTask.startTask(new Void[]{null});
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void stopLoad() {
        if (loadTask != null) loadTask.stopTask();
    }

    /**
     * Reads the current mediaType field. A null value becomes search code -1 inside the task,
     * which then leaves the subtitle alone.
     */
    private void startSummary() {
        summaryTask = new FileSummaryTask(mediaType);
        summaryTask.startTask(new Void[]{null});
    }

    private void stopSummary() {
        if (summaryTask != null) summaryTask.stopTask();
    }

    /**
     * These codes select the FileSearcher calls in both task switches: 0 documents, 1 images, 2
     * audio, 3 video. For example, Photo gives 1, which leads to loadAllImageFolders in grouped
     * mode or to loadImages in a flat load.
     */
    private int toSearchType(MediaType mediaType) {
        if (mediaType == null) return -1;
        switch (mediaType) {
            case Document:
                return 0;
            case Photo:
                return 1;
            case Music:
                return 2;
            case Video:
                return 3;
        }

        return -1;
    }

    /**
     * Supplies both the action bar title and the breadcrumb text shown at the root.
     */
    private String getMediaTypeTitle(MediaType mediaType) {
        switch (mediaType) {
            case Document:
                return getString(R.string.document);
            case Video:
                return getString(R.string.video);
            case Photo:
                return getString(R.string.photo);
            case Music:
                return getString(R.string.music);
        }

        return "";
    }

    @Override
    protected void loadDirectoryThen(File dirFile, Runnable postRunnable) {
        // Nothing can be loaded here, so the method only stops the pull-to-refresh indicator if it
        // is spinning.
        if (dirFile == null || dirFile.getPath() == null || mediaType == null) {
            if (!refreshLayout.isRefreshing()) {
                return;
            }

            refreshLayout.setRefreshing(false);
            return;
        }

        // Every non-null enum value maps to a code, so this check only matters if a new MediaType
        // is added without a search code.
        int searchType = toSearchType(mediaType);
        if (searchType == -1) {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        try {
            // The selection is cleared before the list content is replaced, so the action mode
            // never counts rows that are about to go away.
            clearActionMode(true);

            // The root test compares path strings. Example: with rootPath "/sdcard/DCIM", the File
            // "/sdcard/DCIM" takes the root branch and "/sdcard/DCIM/Camera" takes the recursive
            // load.
            if (dirFile.getPath().equals(rootPath)) {
                // At the root the breadcrumb updates at once; a FileLoadTask updates it only when
                // its results arrive.
                onDirectoryChanged(dirFile);
                // Both tasks are stopped because either one may still be running from the previous
                // mode.
                stopSearch();
                stopLoad();

                if (groupByFolder) {
                    startSearch(searchType, postRunnable);
                } else {
                    startLoad(searchType, dirFile, false, postRunnable);
                }
            } else {
                // A non-root directory is always loaded recursively as a flat list, whatever
                // groupByFolder is set to.
                stopLoad();
                startLoad(searchType, dirFile, true, postRunnable);
            }
        } finally {
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * While the action mode is open, isBusy records whether the last Select all press selected
     * everything.
     */
    protected void startActionMode() {
        actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
                // Starting at false makes the first Select all press select every row.
                isBusy = false;

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                isBusy = false;
                if (adapter != null) {
                    adapter.clearSelection();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Pressing Select all again clears the whole selection instead, so the item
                    // works as a toggle.
                    case R.id.menu_select_all:
                        if (!isBusy) {
                            isBusy = true;
                            if (adapter != null) adapter.selectAll();
                        } else {
                            isBusy = false;
                            if (adapter != null) adapter.clearSelection();
                        }

                        updateActionModeTitle();
                        break;

                    case R.id.menu_open_filepos:
                        // Requires exactly one selected item. It opens ScrollMain rooted at that
                        // item's parent folder with the file name to focus, and the action only
                        // happens when that parent folder exists.
                        if (activity != null && adapter != null && adapter.getSelectedCount() == 1) {
                            ArrayList selected = adapter.getSelectedItems();
                            if (selected.size() == 1) {
                                FileItem firstItem = (FileItem) selected.get(0);
                                if (firstItem.file != null) {
                                    File firstItemParent = firstItem.file.getParentFile();
                                    if (firstItemParent != null && firstItemParent.exists()) {
                                        Intent intent = new Intent(activity, ScrollMain.class);
                                        intent.putExtra("browserroot", firstItemParent.getAbsolutePath());
                                        intent.putExtra("startpath", firstItemParent.getAbsolutePath());
                                        intent.putExtra("file_to_focus", firstItem.file.getName());
                                        activity.startActivity(intent);
                                        // The selection ends only after the browser has actually
                                        // been started.
                                        clearActionMode(true);
                                    }
                                }
                            }

                        }
                        break;

                    case R.id.menu_detail:
                        if (adapter != null) {
                            // Any earlier detail tasks are stopped first. One item starts
                            // DetailFileTask, more than one starts DetailFileListTask, and an
                            // empty selection starts neither.
                            stopDetail();
                            stopDetailList();

                            ArrayList items = adapter.getSelectedItems();
                            if (items.size() == 1) {
                                startDetail((FileItem) items.get(0));
                            } else if (items.size() > 1) {
                                startDetailList(items);
                            }
                        }
                        break;
                    case R.id.menu_copy:
                        if (adapter != null) shareSelectedFiles(adapter.getItems());
                        break;

                    case R.id.menu_move:
                        if (adapter != null) sendSelectedFiles(adapter.getItems());
                        break;

                    case R.id.menu_send:
                        if (adapter != null) sendAllSelectedFiles(adapter.getItems());
                        break;

                    case R.id.menu_delete:
                        // After deletion the list reloads, but only while the fragment is still
                        // valid.
                        if (adapter != null) deleteSelectedFiles(adapter.getItems(), new Runnable() {
                            @Override
                            public void run() {
                                if (!isFragmentInvalid()) onRefresh();
                            }
                        });
                        break;
                }

                // Every branch falls through to return false.
                return false;
            }

        });

        // The title is set right away because the long click that opened the mode has already
        // selected a row.
        if (adapter != null) updateActionModeTitle();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The filter item is hidden and the group-by-folder toggle is shown for this media list.
        MenuItem findMM = menu.findItem(R.id.menu_filter);
        if (findMM != null) findMM.setVisible(false);

        findMM = menu.findItem(R.id.menu_group_by_folder);
        if (findMM != null) findMM.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_group_by_folder:
                // After the flip the list always reloads from the root. Switching back to grouped
                // mode reuses the cached resultList when it is non-empty.
                groupByFolder = !groupByFolder;
                if (groupByFolder) {
                    ToastUtil.show(getContext(), R.string.folder_list, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.show(getContext(), R.string.file_list, Toast.LENGTH_SHORT);
                }

                currentDir = new File(rootPath);
                loadDirectory(currentDir);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list comes from media queries, not from a real folder, so the create-folder button
        // is hidden.
        createFolderFab.setVisibility(View.GONE);
    }

    @Override
    protected void initFileListResource() {
        super.initFileListResource();

        // The fragment builds these thumbnail options once, after the base resources are set up,
        // and reuses them for every file it opens.
        thumbOptions = FileSortOrder.create(33, true, true, false);
    }

    @Override
    protected void onSearchExpanded() {
        // Expanding search opens a separate FileSearchFragment instead of filtering this list.
        FileSearchFragment fragment = FileSearchFragment.newInstance();
        activity.showFragment(fragment, FileSearchFragment.TAG);
    }

    /**
     * Sets currentDir and rebuilds the breadcrumb as a single TextView. At the root it shows the
     * category title, and anywhere else it shows the absolute path.
     */
    @Override
    protected void onDirectoryChanged(File newDir) {
        currentDir = newDir;
        final String actionBarPath;
        final String dirPath = currentDir.getAbsolutePath();
        if (dirPath.equals(rootPath)) {
            actionBarPath = getMediaTypeTitle(mediaType);
        } else {
            actionBarPath = dirPath;
        }

        //update folder path
        pathContainer.removeAllViews();

        TextView itemText;
        ViewGroup.MarginLayoutParams marginLayoutParams;

        // A 5dp right margin, converted to pixels for the TextView's layout params.
        int horizontalMargin = (int) ScreenUtil.convertDpToPixel(5.0f);
        itemText = new TextView(pathContainer.getContext());
        marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        marginLayoutParams.setMargins(0, 0, horizontalMargin, 0);
        itemText.setLayoutParams(marginLayoutParams);
        itemText.setText(actionBarPath);
        pathContainer.addView(itemText);

        // The scroll is posted so it runs after the new text is laid out. Scrolling to the right
        // end keeps the deepest part of a long path in view.
        pathScroll.post(new Runnable() {
            @Override
            public void run() {
                pathScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    @Override
    protected void onItemClick(View view, int position, Object item) {
        if (item instanceof FileItem) {
            FileItem fileItem = (FileItem) item;
            File selectedFile = new File(fileItem.path);

            // A row whose file no longer exists on disk ignores taps.
            if (selectedFile.exists()) {
                if (actionMode != null) {
                    // We're in action mode. Toggle selection checkbox; type 2 marks a folder group.
                    if (fileItem.type != 2) {
                        fileItem.selected = !fileItem.selected;
                        view.setSelected(fileItem.selected);

                        adapter.notifyDataSetChanged();
                        updateActionModeTitle();
                    }
                } else {
                    // Regular list item behaviour.
                    clearActionMode(true);

                    // Files open through fileOpener. The thumbnail view comes from the row's view
                    // holder tag when there is one, and otherwise null is passed.
                    if (selectedFile.isFile()) {
                        ImageView thumbView = null;
                        Object viewObj = view.getTag(R.id.itemViewHolder);
                        if (viewObj != null && viewObj instanceof FileListAdapter.ItemViewHolder) {
                            thumbView = ((FileListAdapter.ItemViewHolder) viewObj).thumbView;
                        }
                        fileOpener.openChild(currentDir, fileItem, fileItem.file, thumbView, thumbOptions);
                    } else if (selectedFile.isDirectory()) {
                        // Only folder groups open on tap. The scroll position is saved under the
                        // current path so onBackPressed can restore it. A recursive load then runs
                        // with the item's stored search code, and its onDirectoryChanged call
                        // moves currentDir into the folder.
                        if (fileItem.isFolderGroup) {
                            itemCache.put(currentDir.getAbsolutePath(), new ScrollPosition(fileList));

                            // loadDir
                            stopLoad();
                            startLoad(fileItem.searchType, selectedFile, true, null);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean onItemLongClick(View view, int position, Object item) {
        if (item instanceof FileItem) {
            FileItem fileItem = (FileItem) item;
            if (fileItem.type != 2) {
                fileItem.selected = !fileItem.selected;
                view.setSelected(fileItem.selected);

                if (actionMode == null) {
                    // start action mode
                    startActionMode();
                }

                adapter.notifyDataSetChanged();
                if (adapter != null) updateActionModeTitle();
            }
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Base-class handling, such as closing an action mode, takes priority.
        if (super.onBackPressed()) {
            return true;
        }

        // At the root, the saved scroll positions are dropped and false lets the host handle Back.
        // Deeper in, the root is reloaded and Back is consumed. Example: Back from the Camera
        // folder reloads the root, startSearch reuses the cache, and the saved root position is
        // restored 100 ms later.
        if (rootPath != null && rootPath.length() > 0 && currentDir != null) {
            if (rootPath.equals(currentDir.getAbsolutePath())) {
                itemCache.clear();
            } else {
                // The root path is captured once so the callback looks up the same cache key that
                // onItemClick stored.
                final String path = rootPath;
                loadDirectoryThen(new File(rootPath), new Runnable() {
                    @Override
                    public void run() {
                        if (!isFragmentInvalid()) {
                            final ScrollPosition s = (ScrollPosition) itemCache.get(path);
                            if (s != null) {
                                itemCache.remove(path);
                                // The delay gives the adapter time to lay out the new items before
                                // the scroll position is applied.
                                fileList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        s.restorePosition(fileList);
                                    }
                                }, 100);
                            }
                        }
                    }
                });
                return true;
            }
        }

        return false;
    }

    @Override
    protected void setupAdapter() {
        adapter = new FileListAdapter(getContext(), fileList, resource);
    }

    /**
     * Runs the grouped folder query for the root and turns every directory result into a folder
     * group. It delivers the list to the adapter and the fragment cache.
     */
    class FileSearchTask extends CommonTask {
        /**
         * Set by stopTask or at the end of onPostExecute. After that, stopTask does nothing, so it
         * cannot dismiss a dialog that a later task has shown.
         */
        private boolean stopped;
        private int searchType;
        private Runnable postRunnable;
        private ArrayList results = new ArrayList();
        private String errorMessage;
        private boolean hasError;

        public FileSearchTask(int searchType, Runnable postRunnable) {
            this.searchType = searchType;
            this.postRunnable = postRunnable;
        }

        /**
         * Checked before the dialog, before the query and before results are delivered, so a
         * stopped task leaves the list alone.
         */
        private boolean __isStop() {
            return stopped || isCancelled() || isFragmentInvalid();
        }

        /**
         * Bridges the raw CommonTask signature to the typed overload below; the same pattern
         * appears in the other two tasks.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A task stopped before it starts never shows the progress dialog.
            if (__isStop()) {
                return;
            }

            activity.showProgressDialog(activity.getString(R.string.msg_wait_a_moment));
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            if (values == null || values.length == 0) {
                return;
            }
            if (ActivityUtil.isActivityDestroyed(activity)) return;
            int count = 0;
            if (values[0] instanceof Number) {
                count = ((Number) values[0]).intValue();
            }

            // Builds the dialog text from the localized "file" and "searching" strings around the
            // count, which NumberUtil formats.
            activity.setProgressMessage(String.format("%s %s %s...", activity.getString(R.string.file), NumberUtil.toThousandCommaText(count), activity.getString(R.string.searching)));
        }

        protected Void doInBackground(Void... params) {
            if (__isStop()) {
                return null;
            }

            FileSearcher searcher = new FileSearcher();
            int count = 0;

            try {
                // A code outside 0 to 3 runs no query and leaves count at 0.
                switch (searchType) {
                    case 0:
                        count = searcher.loadAllMediaFolders(activity, results, sortOrder, this);
                        break;
                    case 1:
                        count = searcher.loadAllImageFolders(activity, results, sortOrder);
                        break;
                    case 2:
                        count = searcher.loadAllAudioFolders(activity, results, sortOrder);
                        break;
                    case 3:
                        count = searcher.loadAllVideoFolders(activity, results, sortOrder);
                        break;
                }
            } catch (Exception e) {
                LogUtil.e(e);

                String message = e.getMessage();
                if (StringUtils.isNotNull(message)) {
                    errorMessage = message;
                }
                hasError = DbErrorChecks.isInvalidColumnError(e);
            }

            // When the count is zero the items are left untouched. Otherwise each one is stamped
            // with the search code, so tapping a folder group later loads files of the same
            // category.
            if (count > 0) {
                // Reset type
                for (int i = 0; i < results.size(); i++) {
                    FileItem item = (FileItem) results.get(i);
                    item.searchType = searchType;

                    // Directories become folder groups whose childCount takes the count from the
                    // query. Document groups keep the mediaType they already had, and
                    // non-directory results get -1.
                    if (item.file.isDirectory()) {
                        item.type = 2;
                        item.isFolderGroup = true;
                        item.childCount = item.count; // the row shows the files the group holds

                        switch (searchType) {
                            case 0:
                                break;
                            case 1:
                                item.mediaType = 26;
                                break;
                            case 2:
                                item.mediaType = 58;
                                break;
                            case 3:
                                item.mediaType = 74;
                                break;
                        }
                    } else {
                        item.mediaType = -1;
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // The dialog is dismissed even when the task was stopped; in that case the results
                // are thrown away.
                activity.dismissProgressDialog();
                if (__isStop()) {
                    return;
                }

                // The error toast does not stop the results from being shown.
                if (hasError || errorMessage != null) {
                    Toast.makeText(activity, errorMessage != null ? errorMessage : activity.getString(R.string.msg_wait_a_moment), Toast.LENGTH_LONG).show();
                }

                // The list is cached here so startSearch can show it again when the user returns
                // to the root.
                resultList = results;
                adapter.setItems(results);
                if (results == null || results.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                if (postRunnable != null) postRunnable.run();
            } finally {
                stopped = true;
            }
        }

        /**
         * cancel(false) does not interrupt a running query. The stopped flag makes __isStop
         * discard its result, and the dialog closes right away.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);

                activity.dismissProgressDialog();
            }
        }
    }

    /**
     * Loads a flat file list: the whole category when non-recursive, or one folder's subtree
     * through the InPath loaders when recursive. The breadcrumb moves to that folder only after
     * the results arrive.
     */
    class FileLoadTask extends CommonTask {
        private boolean stopped;
        private int searchType;
        private File folder;
        private boolean recursive;
        /**
         * This list belongs to the task and hides the fragment's resultList field inside the
         * class, so flat results are never reused from the cache.
         */
        private ArrayList resultList = new ArrayList();
        private Runnable postRunnable;

        public FileLoadTask(int searchType, File folder, boolean recursive, Runnable postRunnable) {
            this.searchType = searchType;
            this.folder = folder;
            this.recursive = recursive;
            this.postRunnable = postRunnable;
        }

        private boolean __isStop() {
            return stopped || isCancelled() || isFragmentInvalid();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the search task, this shows the dialog without checking whether the task has
            // already been stopped.
            activity.showProgressDialog(activity.getString(R.string.msg_wait_a_moment));
        }

        protected Void doInBackground(Void... params) {
            if (__isStop()) {
                return null;
            }

            FileSearcher searcher = new FileSearcher();
            // The empty string stays in place for non-recursive loads, whose loader calls never
            // receive it.
            String whereDir = "";
            SortOrder order = SortOrder.DATE_DESC;

            if (recursive) {
                whereDir = folder.getAbsolutePath();
            }

            try {
                switch (searchType) {
                    case 0:
                        if (recursive) {
                            searcher.loadDocumentsInPath(activity, resultList, whereDir, order);
                        } else {
                            searcher.loadDocuments(activity, resultList, order);
                        }
                        break;
                    case 1:
                        if (recursive) {
                            searcher.loadImagesInPath(activity, resultList, whereDir, order);
                        } else {
                            searcher.loadImages(activity, resultList, order);
                        }
                        break;
                    case 2:
                        if (recursive) {
                            searcher.loadAudiosInPath(activity, resultList, whereDir, order);
                        } else {
                            searcher.loadAudios(activity, resultList, order);
                        }
                        break;
                    case 3:
                        if (recursive) {
                            searcher.loadVideosInPath(activity, resultList, whereDir, order);
                        } else {
                            searcher.loadVideos(activity, resultList, order);
                        }
                        break;
                }

                // A stop during the query ends the task before any tagging. After an exception the
                // task continues and tags whatever was loaded.
                if (__isStop()) return null;
            } catch (Exception e) {
                LogUtil.e(e);
            }

            for (Object object : resultList) {
                FileItem item = (FileItem) object;

                // Directories get type 2, but they are not marked isFolderGroup, so clicking one
                // does not open it. Files take the same per-category codes the folder search uses
                // as their mediaType, and documents take -1.
                if (item.file.isDirectory()) {
                    item.type = 2;
                } else {
                    // The default branch covers documents (code 0) and gives them -1.
                    switch (searchType) {
                        default:
                            item.mediaType = -1;
                            break;
                        case 1:
                            item.mediaType = 26;
                            break;
                        case 2:
                            item.mediaType = 58;
                            break;
                        case 3:
                            item.mediaType = 74;
                            break;
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                activity.dismissProgressDialog();
                if (__isStop()) return;

                adapter.setItems(resultList);
                if (resultList == null || resultList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // A non-empty list always starts again at its first row.
                    fileList.scrollToPosition(0);
                }

                // currentDir and the breadcrumb change only here. For example, after drilling into
                // a folder group, onBackPressed sees a non-root currentDir only once this has run.
                onDirectoryChanged(folder);

                if (postRunnable != null) postRunnable.run();
            } finally {
                stopped = true;
            }
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);

                activity.dismissProgressDialog();
            }
        }
    }

    /**
     * Shows the file count and total size of the category as the action bar subtitle.
     */
    class FileSummaryTask extends CommonTask {
        private boolean stopped = false;
        private final String logTag = FileSummaryTask.class.getSimpleName();
        private MediaType mediaType;
        private Pair summary;

        public FileSummaryTask(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        private boolean __isStop() {
            return stopped || isCancelled() || isFragmentInvalid();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            __isStop();
        }

        protected Void doInBackground(Void... params) {
            if (__isStop()) return null;

            // A null mediaType gives -1, so no query runs and the subtitle keeps its old value.
            int searchType = toSearchType(mediaType);
            if (searchType == -1) {
                return null;
            }

            FileSearcher searcher = new FileSearcher();
            // onPostExecute reads first as a Long byte total and second as a count, so the
            // subtitle looks like "1,234 (size)", with the size text produced by
            // Formatter.formatFileSize.
            summary = searcher.getMediaUsage(activity, searchType);

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (__isStop()) return;

                if (summary != null) {
                    String text = String.format("%s (%s)", String.format("%,d", summary.second), Formatter.formatFileSize(activity, ((Long) summary.first).longValue()));
                    activity.getSupportActionBar().setSubtitle(text);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                stopped = true;
            }
        }

        /**
         * This task shows no dialog, so stopping it only marks it stopped and cancels it.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }
    }

}
