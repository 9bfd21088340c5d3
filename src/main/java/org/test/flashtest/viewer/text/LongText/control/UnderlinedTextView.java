/*
 * Text view that can draw a thin underline beneath every laid-out line in a chosen color.
 * showUnderline builds the stroke paint and works out from the font metrics how far to raise
 * lines, and onDraw draws after the normal text, one stroke per line from the line's left to its
 * right edge.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

public class UnderlinedTextView extends androidx.appcompat.widget.AppCompatTextView {
    private Rect bounds;
    private Paint paint;
    private int underlineColor;
    private int strokeWidth;
    private int descentOffset;
    private boolean underlined;

    public UnderlinedTextView(Context context) {
        this(context, null);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void hideUnderline() {
        underlined = false;
        invalidate();
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public void showUnderline(int color) {
        if (strokeWidth == 0) {
            // The stroke width is computed once from 1 dp and kept for later calls.
            strokeWidth = (int) ScreenUtil.convertDpToPixel(1);
        }
        // The paint is rebuilt only on first use or when the color changes, so a repeated call
        // with the same color reuses it.
        if (bounds == null || underlineColor != color) {
            bounds = new Rect();
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }
        Paint.FontMetricsInt fmi = getPaint().getFontMetricsInt();
        int baseline = fmi.bottom - fmi.ascent;
        int lineHeight = getLineHeight();
        // Example: ascent -30, descent 8, bottom 10 and line height 48 give baseline 40, |40 - 48|
        // = 8, minus 2 gives an offset of 6 pixels.
        descentOffset = Math.abs(baseline - lineHeight) - (fmi.bottom - fmi.descent);
        underlineColor = color;
        underlined = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // underlined becomes true only in showUnderline, which creates the paint first, so paint
        // is set here.
        if (underlined) {
            try {
                if (!TextUtils.isEmpty(getText())) {
                    int lineCount = getLineCount();
                    Layout layout = getLayout();
                    int yOffsetTop = getPaddingTop();
                    int xOffset = getPaddingLeft();

                    for (int i = 0; i < lineCount; i++) {
                        float lineLeft = xOffset + layout.getLineLeft(i);
                        float lineRight = xOffset + layout.getLineRight(i);
                        int lineBottom = yOffsetTop + layout.getLineBottom(i);
                        // Every line except the last is raised by descentOffset; the last line's
                        // underline stays at its layout bottom.
                        if (i < lineCount - 1) {
                            lineBottom -= descentOffset;
                        }
                        canvas.drawLine(lineLeft, lineBottom, lineRight, lineBottom, paint);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
