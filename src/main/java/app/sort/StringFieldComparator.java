/*
 * Orders entries by extension with case-sensitive String.compareTo and no reversal; a null
 * extension throws NullPointerException.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

public class StringFieldComparator implements OrderComparator {

    public int compareFiles(DropboxEntry a, DropboxEntry b) {
        return a.extension.compareTo(b.extension);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((DropboxEntry) o1, (DropboxEntry) o2);
    }
}
