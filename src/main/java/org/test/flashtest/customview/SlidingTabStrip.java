package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views of a sliding tab layout, with a bar under the selected tab; while the
 * selection moves (offset 0..1 towards the next tab) the bar slides and blends between the two.
 */
public class SlidingTabStrip extends LinearLayout {
    private static final int INDICATOR_DP = 3;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

    private final Paint indicatorPaint = new Paint();
    private final int indicatorThickness;
    private int[] indicatorColors = {DEFAULT_INDICATOR_COLOR};
    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        indicatorThickness = (int) (INDICATOR_DP * getResources().getDisplayMetrics().density);
    }

    public void setSelectedIndicatorColors(int... colors) {
        if (colors != null && colors.length > 0) {
            indicatorColors = colors;
        }
        invalidate();
    }

    public void setSelectionState(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }

    private int colorAt(int position) {
        return indicatorColors[position % indicatorColors.length];
    }

    private static int blend(int color1, int color2, float ratio) {
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        if (childCount > 0 && selectedPosition >= 0 && selectedPosition < childCount) {
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = colorAt(selectedPosition);
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = colorAt(selectedPosition + 1);
                if (color != nextColor) {
                    color = blend(nextColor, color, selectionOffset);
                }
                View next = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            indicatorPaint.setColor(color);
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }
    }
}
