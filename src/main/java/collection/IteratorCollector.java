/*
 * collect runs collectFrom over the iterable's iterator. It passes the result back when that
 * result is the marker from ra.b_2.c(), and returns b0_2.a otherwise.
 */
package collection;

import collection.g;

import java.util.Iterator;

import ma.b0_2;

public abstract class IteratorCollector {
    public final Object collect(g iterable, qa.d_2 completion) {
        Object result = collectFrom(iterable.iterator(), completion);
        if (result == ra.b_2.c()) {
            return result;
        } else {
            return b0_2.a;
        }
    }

    public abstract Object collectFrom(Iterator iterator, qa.d_2 completion);

    public abstract Object emit(Object obj, qa.d_2 completion);
}
