/*
 * Lists the media files inside one folder for a given mode and hands them to the page's result
 * list. onPreExecute shows a wait dialog that cannot be cancelled. The background step loads
 * documents, images, audio or video (mode 0 to 3) under folderPath, sorted by page.sortType, into
 * a local list and gives each entry a list item type. onPostExecute dismisses the dialog, replaces
 * page.searchResultBuffer with the list, sends message 13 to page.uiHandler, and records the list
 * state and mode on the page. A stop or cancellation between steps leaves the page unchanged.
 */
package org.test.flashtest.browser.search.ui.task;

import model.FileItem;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ProgressDialogX;

public class ReadFileListInFolder extends CommonTask<Void, Void, Void> {
    private final SearchMediaFilePage page;
    private ProgressDialog progressDialog;
    /**
     * Filled by a FileSearcher loader and later cast to ArrayList<FileItem>; it reaches the page
     * only if the task is not stopped.
     */
    private ArrayList files = new ArrayList();
    /**
     * Chooses both the loader and the item types; a value outside 0 to 3 loads nothing, so the
     * list stays empty and the typing loop does no work.
     */
    private int mode;
    private String folderPath;
    private boolean stopped;

    public ReadFileListInFolder(SearchMediaFilePage page, int mode, String folderPath) {
        this.page = page;
        this.mode = mode;
        this.folderPath = folderPath;
    }

    private boolean shouldStop() {
        return stopped || isCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog ignores outside touches and is not cancellable, so it closes only through
        // stopTask or onPostExecute.
        progressDialog = ProgressDialogX.show(page.activity, "", page.activity.getString(R.string.msg_wait_a_moment));
        progressDialog.setMessage(page.activity.getString(R.string.msg_wait_a_moment));

        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Only the first call takes effect; it dismisses the dialog right away rather than waiting for
     * the background load to end.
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
        if (shouldStop()) {
            return null;
        }
        FileSearcher ns = new FileSearcher();
        // Read once, so the whole load uses a single sort order taken at this point.
        FileSearcher.SortOrder sortOrder = page.sortType;
        switch (mode) {
            case 0:
                ns.loadDocumentsInPath(page.activity, files, folderPath,
                        sortOrder);
                break;
            case 1:
                ns.loadImagesInPath(page.activity, files, folderPath,
                        sortOrder);
                break;
            case 2:
                ns.loadAudiosInPath(page.activity, files, folderPath,
                        sortOrder);
                break;
            case 3:
                ns.loadVideosInPath(page.activity, files, folderPath,
                        sortOrder);
                break;
        }

        if (shouldStop()) {
            return null;
        }

        // Assign the list item view type of each entry
        for (FileItem fi : (ArrayList<FileItem>) files) {
            // Directories get type 2 in every mode; e.g. in mode 1 a subfolder becomes 2 and a
            // file becomes 18.
            if (fi.file.isDirectory()) {
                fi.type = 2;
            } else {
                // Mode 0 (documents) has no case here and falls to -1, as do other unknown modes.
                switch (mode) {
                    case 1:
                        fi.type = 18;
                        break;
                    case 2:
                        fi.type = 48;
                        break;
                    case 3:
                        fi.type = 64;
                        break;
                    default:
                        fi.type = -1;
                        break;
                }
            }

        }// for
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

        // Clear then addAll replaces the contents in place, so the page keeps the same buffer
        // object.
        page.searchResultBuffer.clear();
        page.searchResultBuffer.addAll(files);
        // The message carries only code 13 and an empty Bundle; no items travel in it.
        Message msg = page.uiHandler
                .obtainMessage(13);
        Bundle b = new Bundle();
        msg.setData(b);
        page.uiHandler.sendMessage(msg);

        // listState marks the list as files of one media folder, and the list view's tag keeps the
        // mode boxed as an Integer.
        page.listState = SearchMediaFilePage.ResultListType.FILES_IN_MEIDA_FOLDER_LIST;
        page.resultListView.setTag(Integer.valueOf(mode));
    }
}
