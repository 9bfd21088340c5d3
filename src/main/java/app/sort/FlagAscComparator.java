/*
 * Puts files before folders: folders map to 0 and files to 1, and b's value minus a's gives, for a
 * file against a folder, 0 - 1 = -1.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

public class FlagAscComparator implements OrderComparator {

	public int compareFiles(DropboxEntry a, DropboxEntry b) {
		int one = a.folder ? 0 : 1;
		int two = b.folder ? 0 : 1;
		return two - one;		
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareFiles((DropboxEntry) o1, (DropboxEntry) o2);
	}

}
