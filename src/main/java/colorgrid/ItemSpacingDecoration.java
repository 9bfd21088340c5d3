package colorgrid;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Even gaps between the cells of a grid of spanCount columns, with an outer padding. */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int padding;
    private final int spanCount;

    public ItemSpacingDecoration(int spacing, int padding, int spanCount) {
        this.spacing = spacing;
        this.padding = padding;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) return;
        int column = position % spanCount;
        outRect.left = column == 0 ? padding : spacing / 2;
        outRect.right = column == spanCount - 1 ? padding : spacing / 2;
        outRect.top = position < spanCount ? padding : spacing;
        outRect.bottom = 0;
    }
}
