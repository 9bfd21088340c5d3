package app.browser.helpers;

import android.widget.AbsListView;

/**
 * Scroll position helper of a file grid: stops a running fling so the first visible position can
 * be read, and puts a given position at a given distance from the top.
 */
public class DragDropHelper {
    private final AbsListView view;

    public DragDropHelper(AbsListView view) {
        this.view = view;
    }

    /** Ends a fling in progress so that the visible positions no longer change. */
    public void syncScrollState() {
        stopScroll();
    }

    public void stopScroll() {
        if (view != null) {
            view.smoothScrollBy(0, 0);
        }
    }

    public void setSelectionFromTop(int position, int top) {
        if (view != null) {
            stopScroll();
            view.setSelectionFromTop(Math.max(position, 0), top);
        }
    }

    public void scrollTo(int position, int top) {
        setSelectionFromTop(position, top);
    }
}
