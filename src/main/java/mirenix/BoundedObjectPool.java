/*
 * A FIFO pool that holds at most capacity entries by dropping the oldest entry when a new one
 * arrives and the pool is full.
 */
package mirenix;

import java.util.Iterator;
import java.util.Vector;

public class BoundedObjectPool extends ObjectPool {

    int capacity;

    public BoundedObjectPool(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public synchronized void push(Object o) {
        // With capacity 3 and entries A, B, C, pushing D removes A and leaves B, C, D.
        if (items.size() >= capacity) {
            // discard older stuff
            super.pop();
            super.push(o);
        } else {
            super.push(o);
        }
    }

    /**
     * Iterates over a copy, so pushes that happen while the iteration runs do not change what it
     * sees.
     */
    public Iterator snapshotIterator() {
        Vector tmp = new Vector(items);
        return tmp.iterator();
    }

}
