/*
 * Static helper for search progress; as written, calling it has no effect.
 */
package filesearch;

import org.test.flashtest.browser.search.newsearch.SearchRequest;

public abstract class SearchListeners {
    public static void notifySearchProgress(final SearchListener l, final int searchId, final SearchRequest request) {
    }
}
