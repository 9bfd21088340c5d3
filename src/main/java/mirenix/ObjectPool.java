/*
 * A synchronized FIFO store. push adds an entry to the end and pop takes the oldest entry from the
 * front. All three methods lock on the pool.
 */
package mirenix;

import java.util.Vector;

public abstract class ObjectPool {

    Vector items = new Vector();

    public synchronized void clear() {
        items.clear();
    }

    /**
     * On an empty pool, firstElement throws NoSuchElementException, so callers should push before
     * they pop.
     */
    public synchronized Object pop() {
        // oldest entry = firstElement
        Object first = items.firstElement();
        // remove the first element
        items.remove(first);
        return first;
    }

    public synchronized void push(Object o) {
        items.add(o);
    }

}
