/*
 * Searches one chosen root folder, or every storage path, by handing the roots and options to a
 * SearchRunner on a background thread. The runner fills a shared result list. On completion the
 * list goes to the listener unless the task was stopped. The AtomicBoolean stop flag is shared by
 * stopTask, the runner and the completion step.
 */
package org.test.flashtest.browser.search.newsearch;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import model.FileItem;
import app.filesearch.SearchListener;
import app.filesearch.SearchRunner;
import app.sysinfo.StorageStats;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Fast search task for local files.
 *
 */
public class FastLocalFileSearchTask extends CommonTask<Void, Void, Void> {
    private final String tag = FastLocalFileSearchTask.class.getSimpleName();
    private SearchListener listener; // callback
    private SearchOptions options;
    private int limit;
    private String errorMessage;
    /**
     * Atomic so that a stop set on the UI thread is seen by the background search; it is passed
     * into the runner as well.
     */
    private AtomicBoolean stopFlag = new AtomicBoolean(false);
    private ArrayList<FileItem> results = new ArrayList<FileItem>();

    private boolean __isStop() {
        return stopFlag.get() || isCancelled();
    }

    /**
     * Creates a new FastLocalFileSearchTask.
     *
     * @param limit    passed on to the search runner
     * @param options  SearchOptions
     * @param listener SearchListener callback
     */
    public FastLocalFileSearchTask(int limit, SearchOptions options, SearchListener listener) {
        this.limit = limit;
        this.options = options;
        this.listener = listener;
    }

    /**
     * Stops the task.
     */
    public void stopTask() {
        if (!stopFlag.get()) {
            stopFlag.set(true);
            cancel(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (__isStop()) return null;

        List<File> rootPaths = new ArrayList<File>();
        try {
            // With all storages, each path from StorageStats becomes a search root; otherwise only
            // the configured root folder is searched.
            if (options.allStorages) {
                List<String> spaths = StorageStats.getStoragePaths(false);
                for (String p : spaths) {
                    rootPaths.add(new File(p));
                }
            } else {
                rootPaths.add(options.rootFolder);
            }

            SearchRunner worker = new SearchRunner();

            // The stop flag goes along so the runner can see stopTask while it is running. The
            // 1000 and the two true values are fixed arguments, and limit comes from the
            // constructor.
            worker.searchContent(options, rootPaths, results, 1000, limit, true, true, stopFlag);
            if (__isStop()) return null;
        } finally {
            if (__isStop()) {
                rootPaths.clear();
            } else {
                rootPaths.clear();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            // A stopped or cancelled task never calls the listener, even after the search
            // finished.
            if (__isStop()) return;

            listener.onFinished(results);

            results.clear();
            if (StringUtils.isNotNull(errorMessage)) {
                ToastUtil.show(ImageViewerApp.instance, errorMessage, Toast.LENGTH_LONG);
            }
        } finally {
            // Marks the task stopped after completion, so a later stopTask does nothing and
            // __isStop stays true.
            stopFlag.set(true);
        }
    }
}
