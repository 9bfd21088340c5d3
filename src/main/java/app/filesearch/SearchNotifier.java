package app.filesearch;

import org.test.flashtest.browser.search.newsearch.SearchOptions;

/**
 * Offers a static notifyResult taking a listener, search id and one result.
 */
public abstract class SearchNotifier {

	public static void notifyResult(SearchListener listener, int searchId, SearchOptions result) {
	}

}
