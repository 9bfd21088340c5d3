package org.dalvero.colormixer;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid that lays out all its rows inside a parent that does not scroll it (nested scrolling is off):
 * the RecyclerView measures to the height of its content.
 */
public class WrappableGridLayoutManager extends GridLayoutManager {
    private final RecyclerView recyclerView;

    public WrappableGridLayoutManager(Context context, int spanCount, RecyclerView recyclerView) {
        super(context, spanCount);
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return recyclerView.isNestedScrollingEnabled() && super.canScrollVertically();
    }
}
