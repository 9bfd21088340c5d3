package org.dalvero.astrotheme.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A grid of cells cellWidth pixels wide: as many columns as the list's width holds (at least one),
 * laying out one extra screen of cells beyond the visible ones.
 */
public class PreCachingGridLayoutManager extends GridLayoutManager {

    public PreCachingGridLayoutManager(Context context, RecyclerView recyclerView, int cellWidth) {
        super(context, spanCountFor(recyclerView, cellWidth));
    }

    private static int spanCountFor(RecyclerView recyclerView, int cellWidth) {
        if (recyclerView == null || cellWidth <= 0)
            return 1;
        return Math.max(1, recyclerView.getWidth() / cellWidth);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        int extra = getOrientation() == VERTICAL ? getHeight() : getWidth();
        extraLayoutSpace[0] = extra;
        extraLayoutSpace[1] = extra;
    }
}
