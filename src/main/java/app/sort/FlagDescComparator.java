/*
 * Puts folders before files: folders map to 1 and files to 0, and b's value minus a's gives, for a
 * folder against a file, 0 - 1 = -1.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

public class FlagDescComparator implements OrderComparator {

    public int compareFiles(DropboxEntry a, DropboxEntry b) {
        int one = a.folder ? 1 : 0;
        int two = b.folder ? 1 : 0;
        return two - one;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((DropboxEntry) o1, (DropboxEntry) o2);
    }

}
