package app.filesearch;

import java.util.ArrayList;

import org.test.flashtest.browser.search.newsearch.SearchOptions;

/**
 * Callbacks a search uses to report a count, each match, and the final results.
 */
public interface SearchListener {

	void onCount(int foundCount);

	void onMatch(int foundCount, SearchOptions foundFile);

	void onFinished(ArrayList result);
}
