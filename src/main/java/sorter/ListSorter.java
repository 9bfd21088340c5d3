package sorter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import callback.FileSortOrder;
import model.FileItem;

/**
 * The search screen's result order: sorts a list of FileItems by their files in the order of a
 * FileSortOrder (type 32 name, 33 date, 34 size, 35 extension; folders apart, first or last;
 * ascending; natural name order).
 */
public class ListSorter implements Comparator<Object> {
    private final FileSortOrder order;

    private ListSorter(FileSortOrder order) {
        this.order = order;
    }

    public static ListSorter create(int sortType, boolean separate, boolean folderUp, boolean ascending) {
        return new ListSorter(FileSortOrder.create(sortType, separate, folderUp, ascending));
    }

    public static ListSorter createWithTypeOrder(int sortType, boolean separate, boolean folderUp, boolean ascending,
                                                 boolean natural) {
        return new ListSorter(FileSortOrder.create(sortType, separate, folderUp, ascending, natural));
    }

    /** Sorts the FileItems in place; the sort is stable. */
    @SuppressWarnings("unchecked")
    public void sort(List items) {
        if (items != null) {
            Collections.sort(items, this);
        }
    }

    @Override
    public int compare(Object a, Object b) {
        return order.compare(((FileItem) a).file, ((FileItem) b).file);
    }
}
