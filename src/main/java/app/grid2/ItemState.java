/*
 * Holds a count set at construction and an enabled flag starting false.
 */
package app.grid2;

public class ItemState {
    public boolean enabled;
    public int count;
    public ItemState(int count) {
        this.count = count;
    }
}
