/*
 * Wraps a single child in a full-width, content-height list row and places that child at the top
 * of the row when gravity is TOP and at the bottom otherwise, so the row may be taller than its
 * child.
 */
package tools.dragndrop;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class DragSortItemView extends ViewGroup {
  private int gravity = Gravity.TOP;

  public DragSortItemView(Context context) {
    super(context);
    setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public int getGravity() {
    return gravity;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    View child = getChildAt(0);

    if (child == null) {
      return;
    }

    if (gravity == Gravity.TOP) {
      child.layout(0, 0, getMeasuredWidth(), child.getMeasuredHeight());
    }
    else {
      // Example: row 120 tall, child 80 tall: the child spans 40 to 120.
      child.layout(0, getMeasuredHeight() - child.getMeasuredHeight(), getMeasuredWidth(),
              getMeasuredHeight());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    View child = getChildAt(0);

    if (child == null) {
      setMeasuredDimension(0, width);
      return;
    }

    // The child is measured with unspecified height so it reports its natural height.
    if (child.isLayoutRequested()) {
      measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0,
              MeasureSpec.UNSPECIFIED));
    }

    // Only with an unspecified height does the row pick its own height: the layout-param height if
    // positive, else the child's height; otherwise the spec size is used.
    if (heightMode == MeasureSpec.UNSPECIFIED) {
      height = getLayoutParams().height;

      if (height > 0) {
        height = getLayoutParams().height;
      }
      else {
        height = child.getMeasuredHeight();
      }
    }

    setMeasuredDimension(width, height);
  }

  public void setGravity(int gravity) {
    this.gravity = gravity;
  }
}
