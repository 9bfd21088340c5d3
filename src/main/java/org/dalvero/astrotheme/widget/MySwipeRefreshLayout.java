package org.dalvero.astrotheme.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout around a file list that is not its direct child: the list set by
 * setRecyclerView decides whether it can still scroll up (then a pull scrolls it, not refreshes).
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    private RecyclerView recyclerView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean canChildScrollUp() {
        if (recyclerView != null)
            return recyclerView.canScrollVertically(-1);
        return super.canChildScrollUp();
    }
}
