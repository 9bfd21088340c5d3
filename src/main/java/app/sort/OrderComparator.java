package app.sort;

import java.util.Comparator;

/**
 * Comparator interface used to order the list of files and / or folders.
 */
public interface OrderComparator extends Comparator {
}
