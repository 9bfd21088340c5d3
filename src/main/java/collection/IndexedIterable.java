/*
 * Extends g with skip(n), which returns another g.
 */
package collection;

import collection.g;

public interface IndexedIterable extends g {
    public abstract g skip(int n);
}
