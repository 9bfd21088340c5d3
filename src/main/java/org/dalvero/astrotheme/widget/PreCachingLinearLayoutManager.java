package org.dalvero.astrotheme.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list that lays out one extra screen of rows beyond the visible ones, so their
 * thumbnails are loading before they scroll in.
 */
public class PreCachingLinearLayoutManager extends LinearLayoutManager {

    public PreCachingLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        int extra = getOrientation() == VERTICAL ? getHeight() : getWidth();
        extraLayoutSpace[0] = extra;
        extraLayoutSpace[1] = extra;
    }
}
