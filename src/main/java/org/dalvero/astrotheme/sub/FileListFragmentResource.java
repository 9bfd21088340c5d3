/*
 * Holds the thumbnail helper and sort settings for one file-list fragment, and provides
 * ReadFileList, a background task that lists one folder, filters hidden entries, sorts them and
 * passes FileItem results to a callback. The task shows the activity's spinner in onPreExecute and
 * hides it on completion or cancel. A stopped flag, set by stopTask, by an exception or after
 * delivery, makes the later steps skip their work. The thumbnail field stays null until
 * initThumbnails runs, and the sort settings are loaded only there.
 */
package org.dalvero.astrotheme.sub;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.filelist2.BaseFileListFragment;

import browserui.SortSettings;
import browserui.ActivityHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import callback.CachedFile;
import callback.FileSortOrder;

import dialog.ResultCallback2;

import model.FileItem;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OtgFile;

public class FileListFragmentResource extends ActivityHolder {
    public FileThumbNail thumbnail;
    private SortSettings sortSettings;

    /**
     * The SortSettings gets the same owner and view as the superclass; its stored values are not
     * loaded until initThumbnails is called.
     */
    public FileListFragmentResource(BaseFileListFragment owner, RecyclerView navigationView) {
        super(owner, navigationView);
        this.sortSettings = new SortSettings(owner, navigationView);
    }

    public SortSettings getSortSettings() {
        return sortSettings;
    }

    /**
     * Needs a Context for both steps, so it must run before thumbnail is used or the sort settings
     * are relied on.
     */
    public void initThumbnails(Context context) {
        thumbnail = FileThumbNail.create(context);
        this.sortSettings.loadSettings(context);
    }

    /**
     * Lists the entries of gSelectedFile off the UI thread and delivers them to resultCallback as
     * FileItems, in the order set by fileListener.
     */
    public static class ReadFileList extends CommonTask<Void, Void, Void> {
        /**
         * A weak reference, so the task does not keep the activity alive; once it is cleared,
         * __isStop reports true and no results are delivered.
         */
        private WeakReference contextRef;
        private FileSortOrder fileListener;
        private File gSelectedFile;
        private boolean mShowHiddenFile = false;
        /**
         * Created only when hidden files are to be hidden, and used only in that case for OTG
         * listings.
         */
        private FileBrowserActivity.HiddenFileFilter fileFilter;
        private ResultCallback2 resultCallback;
        /**
         * Filled on the background thread, read in onPostExecute, then cleared there.
         */
        private ArrayList results = new ArrayList();
        private boolean stopped;

        public ReadFileList(Context context, File selectedFile, FileSortOrder resultListener, boolean showHiddenFile, ResultCallback2 callback) {
            this.contextRef = new WeakReference(context);
            this.gSelectedFile = selectedFile;
            this.fileListener = resultListener;
            this.mShowHiddenFile = showHiddenFile;
            this.resultCallback = callback;
            if (!this.mShowHiddenFile) {
                this.fileFilter = new FileBrowserActivity.HiddenFileFilter();
            }
        }

        /**
         * True when the context is gone, stopTask or an exception set stopped, or the task was
         * cancelled.
         */
        private boolean __isStop() {
            if (this.contextRef == null || this.contextRef.get() == null || this.stopped || isCancelled()) {
                return true;
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            if (!(this.contextRef == null || this.contextRef.get() == null)) {
                Object obj = this.contextRef.get();
                if (obj instanceof BaseActivity) {
                    ((BaseActivity) obj).setSpinnerVisible(false);
                }
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!(this.contextRef == null || this.contextRef.get() == null)) {
                Object obj = this.contextRef.get();
                if (obj instanceof BaseActivity) {
                    ((BaseActivity) obj).setSpinnerVisible(true);
                }
            }
        }

        /**
         * Repeated calls do nothing; cancel(true) may interrupt the running background work, and
         * stopped makes its loops exit.
         */
        public void stopTask() {
            if (!this.stopped) {
                cancel(true);
                this.stopped = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList<File> tempArray = new ArrayList();
                File[] listedFiles = null;
                File f = this.gSelectedFile;
                // The name listing is tried first, and each name is wrapped as a CachedFile;
                // listFiles is used only for an OtgFile that gave no names.
                String[] files = f.list();
                // For a plain File with no entries, listedFiles stays null and the task ends with
                // an empty results list, which onPostExecute still delivers if not stopped.
                if (files == null || files.length <= 0) {
                    // Plain listing gave nothing; OTG files are listed through their own implementation
                    if (f instanceof OtgFile) {
                        if (this.mShowHiddenFile) {
                            listedFiles = f.listFiles();
                        } else {
                            listedFiles = f.listFiles(this.fileFilter);
                        }
                    }
                    if (listedFiles == null) {
                        return null;
                    }
                    if (listedFiles.length == 0) {
                        return null;
                    }
                } else {
                    int arrLen = files.length;
                    int i = 0;
                    while (i < arrLen) {
                        // A name is hidden only when it starts with '.'; for example ".nomedia" is
                        // skipped unless mShowHiddenFile, while "a.txt" and an empty name are
                        // kept.
                        if (this.mShowHiddenFile || files[i].length() <= 0 || files[i].charAt(0) != '.') {
                            tempArray.add(new CachedFile(f, files[i]));
                        }
                        i++;
                    }
                    if (this.stopped) {
                        return null;
                    }
                    if (tempArray.size() == 0) {
                        return null;
                    }
                    listedFiles = tempArray.toArray(new CachedFile[tempArray.size()]);
                    tempArray.clear();
                }
                // Sorts the array in place before any FileItem is built, so results follow the
                // chosen sort order.
                this.fileListener.sort(listedFiles);
                if (this.stopped) {
                    return null;
                }
                for (File f2 : listedFiles) {
                    if (this.stopped) {
                        break;
                    }
                    if (f2 instanceof CachedFile) {
                        ((CachedFile) f2).cachedInfo = null;
                    }
                    FileItem item = new FileItem(f2);
                    // Files get type 1 and folders type 2 with their child count filled; an entry
                    // that is neither keeps the default type.
                    if (f2.isFile()) {
                        item.type = 1;
                    } else if (f2.isDirectory()) {
                        item.type = 2;
                        FileUtil.fillItemforFolderChildCount((Context) this.contextRef.get(), item);
                    }
                    this.results.add(item);
                }
            } catch (Exception e) {
                this.stopped = true;
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The spinner is hidden whether or not the results are delivered.
            if (!(this.contextRef == null || this.contextRef.get() == null)) {
                Object obj = this.contextRef.get();
                if (obj instanceof BaseActivity) {
                    ((BaseActivity) obj).setSpinnerVisible(false);
                }
            }
            try {
                // The callback receives the results list itself, which the finally block clears
                // right after, so a callback that keeps the items must copy them.
                if (!__isStop()) {
                    this.resultCallback.run(this.results);
                }
            } finally {
                this.stopped = true;
                this.results.clear();
            }
        }
    }
}
