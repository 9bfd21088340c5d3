package app.filebrowser.sort;

import java.io.File;
import java.util.Comparator;

public class SortableFileItem implements Comparator<SortableFileItem> {
    public File file;
    public int order;
    public CharSequence label;
    public String extension;

    /**
     * Leaves file null. Comparing such an item throws NullPointerException in compareByName.
     */
    public SortableFileItem() {
        this(null, 0, null);
    }

    @Override
    public int compare(SortableFileItem i1, SortableFileItem i2) {
        return compareByName(i1, i2);
    }

    /**
     * Orders by file name ignoring case. Equal names fall back to ascending order, so the result
     * is stable for same-named files.
     */
    public int compareByName(SortableFileItem i1, SortableFileItem i2) {
        int ia = i1.file.getName().compareToIgnoreCase(i2.file.getName());
        if (ia == 0)
            ia = i1.order - i2.order;
        return ia;
    }

    public SortableFileItem(File f, int i, CharSequence l) {
        file = f;
        order = i;
        label = l;
    }

    public SortableFileItem(File f, int i, CharSequence l, String ext) {
        file = f;
        order = i;
        label = l;
        extension = ext;
    }
}
