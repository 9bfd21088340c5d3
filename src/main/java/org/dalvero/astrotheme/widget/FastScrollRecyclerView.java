package org.dalvero.astrotheme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that can be dragged along its right edge: a touch that starts within the edge strip
 * scrolls the list to the same fraction of its items as the touch's height is of the list's.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private final int edgeWidth;
    private boolean dragging;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeWidth = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && getAdapter() != null && getAdapter().getItemCount() > 0
                && e.getX() >= getWidth() - edgeWidth) {
            dragging = true;
            scrollToFraction(e.getY());
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (dragging) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    scrollToFraction(e.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    break;
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    private void scrollToFraction(float y) {
        int count = getAdapter().getItemCount();
        float fraction = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
        scrollToPosition(Math.min(count - 1, (int) (fraction * count)));
    }
}
