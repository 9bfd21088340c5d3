/*
 * Background task that rebuilds the file list for a chosen subfolder depth. It keeps only the
 * depth-0 entries of the given items. Then, under each directory other than "..", it inserts the
 * files found in that folder and, down to maxDepth, in its subfolders. The new list is handed to
 * the adapter in onPostExecute unless the task was stopped or cancelled, or the activity is
 * finishing. setScrollableTabs is set to true in onPreExecute and to false in onPostExecute or
 * onCancelled.
 */
package org.test.flashtest.browser.filebrowser;

import java.io.File;
import java.util.ArrayList;

import callback.CachedFile;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

import model.FileItem;

/**
 * data loader of filebrowser
 */
public class ReadFileDepthList extends CommonTask<Void, Void, Void> {

    private final FileBrowserActivity activity;
    /**
     * List built in the background and passed whole to the adapter; the input items are only read.
     */
    private ArrayList results;
    private FolderAdapter adapter;
    private ArrayList items;
    private int maxDepth;
    private boolean notifyOnFinish;
    /**
     * Set by stopTask or on an exception, and checked by __isStop together with cancellation and
     * the activity finishing.
     */
    private Boolean stopRequested = Boolean.FALSE;
    /**
     * Set once onPostExecute ends; after that, stopTask does nothing.
     */
    boolean finished = false;

    /**
     * @param depthItems current items of the list
     * @param ignoreDepth deepest subfolder level to load
     */
    public ReadFileDepthList(FileBrowserActivity browser, FolderAdapter adapter, ArrayList depthItems, int ignoreDepth, boolean showAnim) {
        this.activity = browser;
        this.adapter = adapter;
        this.items = depthItems;
        this.maxDepth = ignoreDepth;
        notifyOnFinish = showAnim;
        results = new ArrayList();
    }

    private boolean __isStop() {
        return stopRequested || isCancelled() || activity.isFinishing();
    }

    /**
     * Inserts the files of item's folder into results starting at position, sorted by the
     * activity's current order, each with the given depth. Subfolders are not inserted themselves.
     * While depth is below maxDepth, their files are inserted in place at depth + 1, and position
     * moves past whatever the recursion added.
     */
    private void collectChildren(FileItem item, ArrayList results, int position, int depth, int maxDepth) {
        if (__isStop() || item.type != 2) {
            return;
        }

        File dir = item.file;
        File[] datas = null;
        String[] dirlist = dir.list();
        ArrayList<File> collectedDatas = new ArrayList<File>();
        try {
            if (dirlist != null && dirlist.length > 0) {
                for (String name : dirlist) {
                    // Names starting with a dot are skipped unless showPreviewThumbs is set.
                    if (activity.showPreviewThumbs || name.length() <= 0 || name.charAt(0) != '.') {// hidden files option
                        collectedDatas.add(new CachedFile(dir, name));
                    }
                }

                if (__isStop() || collectedDatas.size() == 0) {
                    return;
                }
                datas = collectedDatas.toArray(new CachedFile[collectedDatas.size()]);
                collectedDatas.clear();
            }

            if (__isStop()) {
                return;
            }

            activity.currentSortOrder.sort(datas);
            for (File file : datas) {
                if (file instanceof CachedFile) {
                    ((CachedFile) file).cachedInfo = null;
                }
                FileItem itemTmp = new FileItem(file);
                if (file.isFile()) {
                    itemTmp.type = 1;
                    itemTmp.depth = depth;
                    results.add(position++, itemTmp);
                } else if (file.isDirectory()) {
                    itemTmp.type = 2;
                    if (depth < maxDepth) {
                        int sizeBefore = results.size();
                        collectChildren(itemTmp, results, position, depth + 1, maxDepth);
                        position += results.size() - sizeBefore;
                    }
                }
                if (__isStop()) {
                    return;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }

    @Override
    protected void onCancelled() {
        activity.setScrollableTabs(false);
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.setScrollableTabs(true);
    }

    public void stopTask() {
        // Acts only once, and not after the results have been applied.
        if (!stopRequested && !finished) {
            cancel(true);
            stopRequested = Boolean.TRUE;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // keep only the top-level items
            for (Object itemObj : items) {
                FileItem itemTmp = (FileItem)itemObj;
                if (itemTmp.depth <= 0) {
                    results.add(itemTmp);
                }
            }
            if (__isStop()) {
                return null;
            }

            // insert the contents of each subfolder below it
            if (maxDepth > 0) {
                int i = 0;
                // Walks results while the list grows; after inserting under a folder, i skips the
                // inserted rows. Example: with [.., A, b.txt], A holding x.txt and y.txt, and
                // maxDepth 1, two rows go in at 2 and 3 when i is 1. i then becomes 3 and then 4,
                // landing on b.txt.
                while (i < results.size()) {
                    FileItem itemTmp = (FileItem)results.get(i);
                    if (itemTmp.type == 2 && !"..".equals(itemTmp.name)) {
                        int originalSize = results.size();
                        collectChildren(itemTmp, results, i + 1, 1, maxDepth);
                        int newSize = results.size();
                        i += (newSize - originalSize);
                    }
                    i++;
                    if (__isStop()) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure marks the task as stopped, so onPostExecute leaves the adapter's items
            // unchanged.
            stopRequested = Boolean.TRUE;
            LogUtil.e(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        activity.setScrollableTabs(false);
        try {
            // Results are applied only if the task was not stopped. When notifyOnFinish is set,
            // the activity also restores its scroll state.
            if (!__isStop()) {
                adapter.setItems(results);
                if (notifyOnFinish) {
                    activity.restoreScrollState(true, stopRequested);
                }
            }
        } finally {
            finished = true;
        }
    }
}
