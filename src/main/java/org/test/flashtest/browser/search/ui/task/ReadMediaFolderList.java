/*
 * Builds the list of folders that hold media of one kind and shows it as the page's result list,
 * reusing page.pendingList when it already holds entries. onPreExecute shows a wait dialog, which
 * onProgressUpdate rewrites with a running file count. The background step either copies the
 * cached list or asks FileSearcher for all folders of the mode (0 to 3), sorted by page.sortType.
 * It then marks each directory as a folder group with a media type and highlights the one at
 * page.savedPosition. onPostExecute dismisses the dialog and publishes the folders to
 * page.searchResultBuffer. It also caches a copy in page.pendingList, sends message 13, and
 * switches the page to search mode with the folder list state.
 */
package org.test.flashtest.browser.search.ui.task;

import model.FileItem;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ProgressDialogX;

public class ReadMediaFolderList extends CommonTask<Void, Object, Void> {
    private final SearchMediaFilePage page;
    private ProgressDialog progressDialog;
    /**
     * Holds the folders found or copied from the cache; it is cleared if a loader throws, so a
     * failure yields an empty list instead of a partial one.
     */
    private ArrayList folderItems = new ArrayList();
    private int mode;
    private boolean stopped;

    public ReadMediaFolderList(SearchMediaFilePage page, int mode) {
        this.page = page;
        this.mode = mode;
    }

    private boolean shouldStop() {
        return stopped || isCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialogX.show(page.activity, "", page.activity.getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(page.activity.getString(R.string.msg_wait_a_moment));

        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // values[0] is taken as a file count; a first value that is not a Number shows as 0.
        if (values == null || values.length == 0)
            return;
        SearchActivity activity = page.activity;
        // Stops here once the activity is destroyed, so getString and the dialog are not touched
        // after that.
        if (ActivityUtil.isActivityDestroyed(activity))
            return;
        int cnt = 0;
        if (values[0] instanceof Number) {
            cnt = ((Number) values[0]).intValue();
        }
        // The count passes through NumberUtil.toThousandCommaText and sits between the file and
        // searching strings, as "file <count> searching...".
        String sCnt = NumberUtil.toThousandCommaText(cnt);
        String sMsg = String.format("%s %s %s...", activity.getString(R.string.file), sCnt,
                activity.getString(R.string.searching));
        progressDialog.setMessage(sMsg);
    }

    /**
     * Only the first call takes effect; it dismisses the dialog immediately while the background
     * load may still be running.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            cancel(false);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A non-empty cached list skips everything else in this method, including the stop check
        // and the marking loop; cached items keep the fields they had when stored.
        ArrayList<FileItem> list = page.pendingList;
        if (list != null && list.size() > 0) {
            folderItems.addAll(page.pendingList);
            return null;
        }
        if (shouldStop()) {
            return null;
        }
        FileSearcher ns = new FileSearcher();
        FileSearcher.SortOrder sortOrder = page.sortType;
        // cnt stays 0 when the mode has no case or a loader throws, and then the marking loop
        // below is skipped entirely.
        int cnt = 0;
        try {
            long start = 0;
            switch (mode) {
                case 0:
                    start = System.currentTimeMillis();
                    // Only the document listing receives this task, so only it can report
                    // progress, and only its time is logged.
                    cnt = ns.loadAllMediaFolders(page.activity, folderItems, sortOrder, this);
                    LogUtil.d("ListingAudios", "Consume Time: " + (System.currentTimeMillis() - start));
                    break;
                case 1:
                    cnt = ns.loadAllImageFolders(page.activity, folderItems, sortOrder);
                    break;
                case 2:
                    cnt = ns.loadAllAudioFolders(page.activity, folderItems, sortOrder);
                    break;
                case 3:
                    cnt = ns.loadAllVideoFolders(page.activity, folderItems, sortOrder);
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            folderItems.clear();
        }

        if (cnt > 0) {
            // Only directories become folder groups with type 2; other entries get -1. E.g. with
            // savedPosition 3, only the item at index 3 is highlighted, and only if it is a
            // directory; a savedPosition below 0 highlights nothing.
            for (int ii = 0; ii < folderItems.size(); ii++) {
                FileItem fi = (FileItem) folderItems.get(ii);
                // searchType records the mode on every entry, directory or not.
                fi.searchType = mode;
                if (fi.file.isDirectory()) {
                    fi.type = 2;
                    fi.isFolderGroup = true;
                    // Mark the entry at the previously saved position
                    if (page.savedPosition >= 0) {
                        if (ii == page.savedPosition) {
                            fi.highlighted = true;
                        }
                    }

                    // Mode 0 leaves mediaType unchanged.
                    switch (mode) {
                        case 0:
                            break;
                        case 1:
                            fi.mediaType = 26;
                            break;
                        case 2:
                            fi.mediaType = 58;
                            break;
                        case 3:
                            fi.mediaType = 74;
                            break;
                    }

                } else {
                    fi.type = -1;
                }
            }// for
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Dismissed before the stop check so the dialog closes even when the result is discarded.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (shouldStop()) {
            stopped = true;
            return;
        }

        // The buffer is replaced in place with the new folders.
        page.searchResultBuffer.clear();
        page.searchResultBuffer.addAll(folderItems);
        // pendingList is cleared and replaced with a new copy of folderItems, so a later run on
        // this page takes the cached branch in doInBackground, whatever mode it was created with.
        if (page.pendingList != null) {
            page.pendingList.clear();
        }

        page.pendingList = new ArrayList<FileItem>(folderItems);

        // The message carries only code 13 and an empty Bundle; no items travel in it.
        Message msg = page.uiHandler
                .obtainMessage(13);
        Bundle b = new Bundle();
        msg.setData(b);
        page.uiHandler.sendMessage(msg);
        // Switches the page to SEARCH mode and records that the list shows media folders, keeping
        // the mode as the list view's Integer tag.
        page.setViewMode(SearchMediaFilePage.PageMode.SEARCH);
        page.listState = SearchMediaFilePage.ResultListType.MEDIA_FOLDER_LIST;
        page.resultListView.setTag(Integer.valueOf(mode));
    }

}
