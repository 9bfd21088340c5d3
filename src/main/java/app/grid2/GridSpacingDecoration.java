/*
 * Gives grid items gaps only between cells: items below the first row get topSpacing above them,
 * and items right of the first column get leftSpacing to their left.
 */
package app.grid2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int leftSpacing;
    private int topSpacing;
    private final int spanCount;

    public GridSpacingDecoration(int leftSpacing, int topSpacing, int spanCount) {
        this.leftSpacing = leftSpacing;
        this.topSpacing = topSpacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        outRect.top = 0;
        outRect.left = 0;
        // With spanCount 3, position 4 is row 4/3 = 1 and column 4%3 = 1, so it gets both gaps; a
        // spanCount of 0 would divide by zero.
        if (position / spanCount > 0) {
            outRect.top = topSpacing;
        }
        if ((position % spanCount) != 0) {
            outRect.left = leftSpacing;
        }
    }
}
