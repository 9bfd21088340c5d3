/*
 * Pairs a file with a display name, an optional tag and an index, and also serves as a Comparator
 * for such results. Results are ordered by file name ignoring case, and the index breaks ties.
 */
package app.filelist4;

import java.io.File;
import java.util.Comparator;

/**
 * results for the search.
 */
public class SearchResult implements Comparator {

	/**
	 * comparison function (used to sort search items by name).
	 * 
	 * @return 비교 결과값을 리턴
	 */
	public int compareByName(SearchResult item1, SearchResult item2) {
		// Example: "b.txt" and "B.TXT" compare equal, so indexes 3 and 5 give -2 and the first
		// result sorts earlier; a null file in either result throws a NullPointerException, and
		// the no-argument constructor leaves the file null.
		int compVal = (item1.file.getName()).compareToIgnoreCase(item2.file.getName());

		if (compVal == 0)
			compVal = item1.index - item2.index;
		return compVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Object a, Object b) {
		SearchResult f1 = (SearchResult) a;
		SearchResult f2 = (SearchResult) b;
		return compareByName(f1, f2);
	}

	/**
	 * path of the file in this search result.
	 */
	public File file;

	/**
	 * secondary sort key when names are equal.
	 */
	public int index;

	/**
	 * name for displaying
	 */
	public CharSequence displayName;

	public String tag;

	/**
	 * 생성자
	 */
	public SearchResult() {
		this(null, 0, null);
	}

	/**
	 * 생성자
	 * 
	 * @param file
	 * @param index
	 * @param displayName
	 */
	public SearchResult(File file, int index, CharSequence displayName) {
		this.file = file;
		this.index = index;
		this.displayName = displayName;
	}

	/**
	 * 생성자
	 * 
	 * @param file
	 * @param index
	 * @param displayName
	 * @param tag
	 */
	public SearchResult(File file, int index, CharSequence displayName, String tag) {
		this.file = file;
		this.index = index;
		this.displayName = displayName;
		this.tag = tag;
	}
}
