/*
 * Singleton held behind a private constructor. skip ignores n and returns the same shared
 * instance, and iterator always returns the one static object na.y_2.d.
 */
package collection;

import collection.g;

import java.util.Iterator;

final class EmptyIterable implements g, IndexedIterable {
    public static final EmptyIterable INSTANCE = new EmptyIterable();

    private EmptyIterable() {
    }

    @Override  // collection.IndexedIterable
    public EmptyIterable skip(int n) {
        return INSTANCE;
    }

    @Override  // hb.g
    public Iterator iterator() {
        return na.y_2.d;
    }
}
