/*
 * Orders entries by modifiedTime, earliest first, or latest first when reversed swaps the two
 * arguments; explicit comparisons return -1, 0 or 1 without subtracting, so large times cannot
 * overflow the int result.
 */
package app.sort;

import app.dropbox.browser.DropboxEntry;

public class LongFieldComparator extends ReversibleComparator {

    public LongFieldComparator(boolean reversed) {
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
        if (one.modifiedTime < other.modifiedTime) return -1;
        if (one.modifiedTime == other.modifiedTime) return 0;
        return 1;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((DropboxEntry) o1, (DropboxEntry) o2);
    }
}
