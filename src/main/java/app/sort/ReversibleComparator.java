/*
 * Base for comparators that swap their two arguments when reversed is true.
 */
package app.sort;

public abstract class ReversibleComparator implements OrderComparator {
    protected boolean reversed;
    public ReversibleComparator(boolean reversed) {
        this.reversed = reversed;
    }
}
