/*
 * Orders entries by name, ignoring case by lowercasing both names in the default locale before
 * String.compareTo; reversed swaps the arguments, putting "b" before "a".
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

public class NameComparator extends ReversibleComparator {

	public NameComparator(boolean reversed) {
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

        String s1 = one.name.toLowerCase();
        String s2 = other.name.toLowerCase();

        return s1.compareTo(s2);
	}

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((DropboxEntry) o1, (DropboxEntry) o2);
    }
}
