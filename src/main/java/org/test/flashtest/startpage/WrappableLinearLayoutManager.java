/*
 * Sizes a RecyclerView to wrap its content by measuring every item up front and summing their
 * sizes along the layout orientation. For each position, onMeasure calls measureItemAt, which
 * borrows a view from the recycler and measures it with margins and decorations. measureItemAt
 * writes the result into the shared childSizes buffer and recycles the view. The totals are used
 * only when they fit inside the given spec sizes. Otherwise, and when the recycler throws
 * IndexOutOfBoundsException, LinearLayoutManager's own measuring is used. Vertical scrolling is
 * always refused.
 */
package org.test.flashtest.startpage;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.test.flashtest.util.LogUtil;

public class WrappableLinearLayoutManager extends LinearLayoutManager {
    // [0] = measured width, [1] = measured height of the last measured child
    private int[] childSizes = new int[2];

    /**
     * Writes the child's width and height, margins included, into sizes[0] and sizes[1], then
     * returns the child to the recycler so measuring keeps no views.
     */
    private void measureItemAt(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] sizes) {
        View child = recycler.getViewForPosition(position);
        super.measureChildWithMargins(child, 0, 0);
        if (child != null) {
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int hPadding = getPaddingLeft() + getPaddingRight() + getDecoratedLeft(child) + getDecoratedRight(child);
            int vPadding = getPaddingTop() + getPaddingBottom() + getPaddingBottom() + getDecoratedBottom(child);
            final int usedWidth = hPadding;
            final int usedHeight = vPadding;
            final int widthSize = ViewGroup.getChildMeasureSpec(widthSpec, usedWidth, lp.width);
            final int heightSize = ViewGroup.getChildMeasureSpec(heightSpec, usedHeight, lp.height);

            child.measure(widthSize, heightSize);
            sizes[0] = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            sizes[1] = getDecoratedMeasuredHeight(child) + lp.bottomMargin + lp.topMargin;
            recycler.recycleView(child);
        }
    }


    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width;
        int height = width = 0;

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        try {
            // For example, a vertical list with items 40, 50 and 60 high and a first item 200 wide
            // gives height 150 and width 200; the cross axis comes from the first item only.
            for (int i = 0; i < getItemCount(); i++) {
                measureItemAt(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), this.childSizes);

                if (getOrientation() == HORIZONTAL) {
                    width = width + this.childSizes[0];
                    if (i == 0) {
                        height = childSizes[1];
                    }
                } else {
                    height = height + this.childSizes[1];
                    if (i == 0) {
                        width = this.childSizes[0];
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            LogUtil.e(e);
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }


        // Both totals must be strictly below the spec sizes. For the example above with a 300 by
        // 400 spec, the result is 200 by 150; a spec size of 0 always sends measuring to the
        // default.
        if (height < heightSize && width < widthSize) {
            // Only EXACTLY changes the value, replacing it with the spec size; the other modes
            // keep the summed size.
            switch (widthMode) {
                case View.MeasureSpec.EXACTLY:
                    width = widthSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }

            switch (heightMode) {
                case View.MeasureSpec.EXACTLY:
                    height = heightSize;
                case View.MeasureSpec.AT_MOST:
                case View.MeasureSpec.UNSPECIFIED:
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }


    @Override
    public boolean canScrollVertically() {
        return false;
    }

    protected WrappableLinearLayoutManager() {
        super(null);
    }
}
