/*
 * Wraps one mutable int, so every holder of the same instance sees updates.
 */
package brush;

public class ItemIndex {
    public int index;

    public ItemIndex(int index) {
        this.index = index;
    }
}
