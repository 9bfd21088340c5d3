package app.grid;

/**
 * Receives notifications of cache changes.
 */
public interface CacheListener {

    /**
     * Called when a range of cached items has changed.
     * @param start starting position of the updated range
     * @param end ending position of the updated range
     */
    public void onRangeChanged(final int start, final int end);

    /**
     * Called when an item of a position i has been removed from the data set.
     * @param i position of the removed item
     */
    public void onItemRemoved(final int i);

    /**
     * Called when all items have been removed from the data set.
     */
    public void clearAll();

    /**
     * Called when the bounds of the cache is re-adjusted
     */
    public void onReset();
    
    /**
     * Reports whether the item at position pos counts as loaded; what loaded means is left to the
     * implementation.
     */
    public boolean isLoaded(int pos);
}
