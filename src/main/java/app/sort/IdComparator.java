/*
 * Orders entries by size, smallest first; reversed swaps the arguments so the largest comes first,
 * and explicit comparisons return only -1, 0 or 1.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

public class IdComparator extends ReversibleComparator {

	public IdComparator(boolean reversed) {
		super(reversed);
	}
	
	public int compareFiles(DropboxEntry a, DropboxEntry b) {
		DropboxEntry one;
		DropboxEntry other;

		if (reversed) {
			one = b;
			other = a;
		} else {
			one = a;
			other = b;
		}
		return one.size < other.size ? -1 : (one.size == other.size ? 0 : 1);
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareFiles((DropboxEntry) o1, (DropboxEntry) o2);
	}
}
