/*
 * Runs one search task per folder in parallel and gathers their results into the caller's list.
 * Each run method sets limit and cancelFlag, then passes this runner to its tasks, so the tasks
 * see the values of the latest call. A fixed pool sized to the folder count runs the tasks, and
 * the caller blocks until all of them finish or 600 seconds pass. Results are merged only when the
 * search was not canceled or keepPartial is set.
 */
package filesearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.browser.search.newsearch.SearchRequest;
import org.test.flashtest.util.LogUtil;
import app.search.DirectoryNameSearch;
import app.search.FilteredFileSearch;
import app.search.SearchResultSource;
import app.search.TextFileSearch;

public class SearchRunner {
    /**
     * When true, results gathered before a cancel are still merged.
     */
    public boolean keepPartial;
    /**
     * Result cap, replaced by maxResults at each call and read by the tasks.
     */
    public int limit = 20;

    public AtomicBoolean cancelFlag;

    public int runFileSearch(String filename,
                             List roots, ArrayList resultHolder, int maxResults,
                             boolean extStorageIncluded, boolean includeHidden, AtomicBoolean cancel) {
        this.limit = maxResults;
        this.cancelFlag = cancel;
        ArrayList<DirectoryNameSearch> fileSearchList = new ArrayList<DirectoryNameSearch>();
        // One thread per root. An empty list makes newFixedThreadPool throw
        // IllegalArgumentException.
        ExecutorService searchExecutor = Executors.newFixedThreadPool(roots.size());
        try {
            for (Object root : roots) {
                DirectoryNameSearch subSearchForName = new DirectoryNameSearch(this, filename, (File) root, extStorageIncluded, includeHidden);
                fileSearchList.add(subSearchForName);

                searchExecutor.execute(subSearchForName);
            }
            searchExecutor.shutdown();
            // The timeout result is not checked, so the merge below runs either way.
            searchExecutor.awaitTermination(600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtil.logError(e);
            // Restores the interrupt flag so that the caller can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Runs even after an interrupt. cancelFlag must be non-null here.
            if (keepPartial || cancelFlag.get() == false) {
                for (SearchResultSource subSearch : fileSearchList) {
                    resultHolder.addAll(subSearch.getResults());
                }
            }
        }
        // Counts every entry in resultHolder, including any it held before the call.
        return resultHolder.size();
    }

    /**
     * Same flow as runFileSearch, but with text-file tasks, one per folder of excludeFolders.
     */
    public int runAndDrain(List excludeFolders, ArrayList resultHolder, int maxResults,
                           boolean extStorageIncluded, boolean includeHidden, AtomicBoolean cancel) {
        this.limit = maxResults;
        this.cancelFlag = cancel;
        ArrayList<TextFileSearch> fileSearchList = new ArrayList<TextFileSearch>();
        ExecutorService searchExecutor = Executors.newFixedThreadPool(excludeFolders.size());
        try {
            for (Object folder : excludeFolders) {
                TextFileSearch subSearch = new TextFileSearch(this, (File) folder, extStorageIncluded, includeHidden);
                fileSearchList.add(subSearch);
                searchExecutor.execute(subSearch);

            }
            searchExecutor.shutdown();
            searchExecutor.awaitTermination(600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtil.logError(e);
            Thread.currentThread().interrupt();
        } finally {
            if (keepPartial || cancelFlag.get() == false) {
                for (SearchResultSource subSearch : fileSearchList) {
                    resultHolder.addAll(subSearch.getResults());
                    // Empties each task's list after copying it, so the task no longer holds the
                    // results.
                    subSearch.getResults().clear();
                }
            }
        }
        return resultHolder.size();
    }

    /**
     * Same flow again, except that each task also gets the request and pendingCount.
     */
    public int runNewSearch(SearchRequest searchRequest,
                            List excludeFolders, List resultHolder, int maxResults, int pendingCount,
                            boolean extStorageIncluded, boolean includeHidden, AtomicBoolean cancel) {
        this.limit = maxResults;
        this.cancelFlag = cancel;
        ArrayList<FilteredFileSearch> fileSearchList = new ArrayList<FilteredFileSearch>();
        ExecutorService searchExecutor = Executors.newFixedThreadPool(excludeFolders.size());
        try {
            for (Object root : excludeFolders) {
                FilteredFileSearch subSearch = new FilteredFileSearch(this, searchRequest, (File) root, pendingCount, extStorageIncluded, includeHidden);
                fileSearchList.add(subSearch);
                searchExecutor.execute(subSearch);
            }
            searchExecutor.shutdown();
            searchExecutor.awaitTermination(600, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LogUtil.logError(e);
            Thread.currentThread().interrupt();
        } finally {
            if (keepPartial || cancelFlag.get() == false) {
                for (SearchResultSource subSearch : fileSearchList) {
                    resultHolder.addAll(subSearch.getResults());
                }
            }
        }
        return resultHolder.size();
    }
}
