package app.browser.helpers;

/**
 * Told by the draggable list and grid views about a drag of one of their rows. Each browser
 * overrides the calls it handles.
 */
public interface DropListener {
    default boolean canDrag(int position) {
        return true;
    }

    default void onDragStarted() {
    }

    default void onDragEnded() {
    }

    /** The dragged row from was let go over row to. */
    default void onDrop(int from, int to) {
    }

    /** A press that did not turn into a drag. */
    default void onItemClick(int position) {
    }

    default void onItemLongPress(int position) {
    }
}
