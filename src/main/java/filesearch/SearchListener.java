/*
 * Callbacks for a search: progress counts, a finished result list, and paged finds.
 */
package filesearch;

import java.util.ArrayList;

import org.test.flashtest.browser.search.newsearch.SearchRequest;

public interface SearchListener {
    void onProgress(int searchCount);

    void onResults(ArrayList results);

    void onFound(int pagedCount, SearchRequest request);
}
