package org.test.flashtest.browser.search.newsearch;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import model.FileItem;
import app.filesearch.DbErrorChecks;
import app.filesearch.SearchListener;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * db search task.
 *
 */
public class DBFileSearchTask extends CommonTask<Void, Void, Void> {
    private final String tag = DBFileSearchTask.class.getSimpleName();
    private SearchListener listener; // callback for the search results
    private SearchOptions options;  // search options
    private int searchType;  // 1:image, 2:audio, 3:video, -1:all types
    private ArrayList<FileItem> results = new ArrayList<FileItem>();
    private boolean stopped = false;
    private String errorMessage;
    private boolean hasDbError = false;

    /**
     * The stop check covers both stopTask() and an external cancel(). It runs before and after the
     * blocking database query, so a stopped task returns without doing more work.
     */
    private boolean __isStop() {
        return stopped || isCancelled();
    }

    /**
     * Instantiates a new db file search task.
     *
     * @param searchType the file type to be searched (1:image, 2:audio, 3:video), -1 all types
     * @param options    the SearchOptions
     * @param listener   the SearchListener
     */
    public DBFileSearchTask(int searchType, SearchOptions options, SearchListener listener) {
        this.searchType = searchType;
        this.options = options;
        this.listener = listener;
    }

    /**
     * Stops this task.
     */
    public void stopTask() {
        // Only the first call sets the flag and requests cancellation. cancel(false) lets a
        // running query finish rather than interrupting the thread.
        if (!stopped) {
            stopped = true;
            cancel(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (__isStop()) return null;

        if (this.searchType == -1) {  // need to search all file types.
            try {
                // A null root means the query is not limited to one folder.
                File rootPath = options.allStorages ? null : options.rootFolder;  // if all storages, we do not need to check the root path.
                new FileSearcher().searchDatabase(ImageViewerApp.instance, results, options.keyword, rootPath, options.searchSubfolders, options.includeHidden, options.includeFiles, options.includeFolders, options.matchMode, options.minSize, options.maxSize);
                if (__isStop()) return null;
            } catch (Exception e) {
                LogUtil.e(e);
                errorMessage = e.getMessage();
                // An invalid column data error is tracked apart from other failures because it
                // changes which listener callback onPostExecute makes.
                hasDbError = DbErrorChecks.isInvalidColumnDataError(e);
            }
        } else {  // only need to search for a file type.
            try {
                File rootPath = options.allStorages ? null : options.rootFolder;  // if all storages, we do not need to check the root path.
                new FileSearcher().searchDatabaseByType(ImageViewerApp.instance, results, options.keyword, rootPath, options.searchSubfolders, options.includeHidden, searchType, options.matchMode, options.minSize, options.maxSize);
                if (__isStop()) return null;
            } catch (Exception e) {
                LogUtil.e(e);
                errorMessage = e.getMessage();
                hasDbError = DbErrorChecks.isInvalidColumnDataError(e);
            }
        }
        if (__isStop()) return null;

        // set a different icon for each file type.
        for (FileItem item : results) {
            // Directories always get icon 2, whatever searchType is. When searchType is -1, files
            // get -1.
            if (item.file.isDirectory()) {
                item.type = 2;  // folder
            } else {
                switch (searchType) {
                    case 2:  // audio
                        item.type = 48;
                        break;
                    case 3:  // video
                        item.type = 64;
                        break;
                    case 1:  // image
                        item.type = 18;
                        break;
                    default:
                        item.type = -1;
                        break;
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            if (__isStop()) return;  // for the cancalled task just after AsyncTask.execute(), we must check the stopped flag.

            // On a column data error, the listener gets onMatch with the original type and options
            // instead of results, and the message is cleared so no toast appears. Any other
            // exception still delivers the partial or empty list, followed by a toast.
            if (hasDbError) {
                listener.onMatch(searchType, options);
                errorMessage = null;
            } else {
                listener.onFinished(results);
            }

            // The same list handed to onFinished is cleared here, so a listener that needs the
            // items later must copy them first.
            results.clear();

            if (StringUtils.isNotNull(errorMessage)) {
                ToastUtil.show(ImageViewerApp.instance, errorMessage, Toast.LENGTH_LONG);
            }
        } finally {
            // Completion also marks the task as stopped, so a later stopTask() neither sets the
            // flag nor calls cancel.
            stopped = true;
        }
    }
}
