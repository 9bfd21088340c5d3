/*
 * Pairs a file with an order number, a display label and an optional extension, and serves as its
 * own comparator. Items sort by file name ignoring case, and the order number breaks ties.
 */
package app.filebrowser.sort;

import java.io.File;
import java.util.Comparator;

public class SortableFileItem implements Comparator<SortableFileItem> {
    public File file;
    public int order;
    public CharSequence label;
    public String extension;

    public SortableFileItem() {
        this(null, 0, null);
    }

    @Override
    public int compare(SortableFileItem lhs, SortableFileItem rhs) {
        return compareByName(lhs, rhs);
    }

    public int compareByName(SortableFileItem lhs, SortableFileItem rhs) {
        // Both items must have a non-null file. If the names match ignoring case, orders 3 and 5
        // give 3 - 5 = -2, so the lower order sorts first.
        int result = lhs.file.getName().compareToIgnoreCase(rhs.file.getName());
        if (result == 0)
            result = lhs.order - rhs.order;
        return result;
    }

    public SortableFileItem(File f, int order, CharSequence label) {
        file = f;
        this.order = order;
        this.label = label;
    }

    public SortableFileItem(File f, int order, CharSequence label, String ext) {
        file = f;
        this.order = order;
        this.label = label;
        extension = ext;
    }
}
