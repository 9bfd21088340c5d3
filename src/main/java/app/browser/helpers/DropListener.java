package app.browser.helpers;

/**
 * Told by the draggable list and grid views about a drag of one of their rows.
 */
public interface DropListener {
    boolean canDrag(int position);

    void onDragStarted();

    void onDragEnded();

    /** The dragged row from was let go over row to. */
    void onDrop(int from, int to);

    /** A press that did not turn into a drag. */
    default void onItemClick(int position) {
    }

    default void onItemLongPress(int position) {
    }
}
