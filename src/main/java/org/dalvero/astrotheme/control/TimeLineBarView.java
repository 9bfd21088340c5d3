/*
 * Custom view that draws a bar centered horizontally over its full height and a circle near its
 * top. readAttributes reads colors and sizes from the CircleView styleable and builds the paints
 * once. onSizeChanged computes the circle and bar rectangles, and onDraw paints the bar first and
 * the circle over it. hideBar and showBar toggle only the circle, so the bar stays drawn.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zipperplus7v2.R;

import org.test.flashtest.util.DensityUtil;

public class TimeLineBarView extends View {
    /**
     * Set in onSizeChanged; onDraw reads it and barBounds as they were last computed.
     */
    private RectF circleBounds = new RectF();
    private int fillColor;
    private int strokeWidth;
    private int strokeColor;
    private boolean noStroke;
    private float radius;
    private Paint fillPaint;
    private Paint strokePaint;
    private int barColor;
    private int barWidth;
    private Paint barPaint;
    private RectF barBounds = new RectF();
    /**
     * Governs only the circle; the bar is drawn either way.
     */
    private boolean visible = true;

    public TimeLineBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TimeLineBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Read by index: 2 stroke width, 0 stroke color, 1 no-stroke flag, 3 fill color, 5 bar
        // width, 4 bar color.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        strokeWidth = a.getDimensionPixelSize(2, 0);
        strokeColor = a.getColor(0, 0);
        noStroke = a.getBoolean(1, false);

        // Without a fill value the field stays 0, a fully transparent color.
        if (a.hasValue(3)) {
            fillColor = a.getColor(3, 0);
        }

        barWidth = a.getDimensionPixelSize(5, 0);
        barColor = a.getColor(4, 0);

        a.recycle();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // strokePaint stays null when stroke is off or has zero width, and onDraw then draws only
        // the filled circle.
        if (!noStroke && strokeWidth > 0) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
        }

        // A zero bar width leaves barPaint null, so no bar is drawn.
        if (barWidth > 0) {
            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            barPaint.setColor(barColor);
            barPaint.setStyle(Paint.Style.FILL);
        }
    }

    public void hideBar() {
        visible = false;
        invalidate();
    }

    public void showBar() {
        visible = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layout previews draw nothing.
        if (isInEditMode()) return;

        if (getWidth() > 0 && getHeight() > 0) {
            if (barPaint != null) {
                canvas.drawRect(barBounds, barPaint);
            }

            if (visible) {
                if (strokePaint != null) {
                    canvas.drawOval(circleBounds, strokePaint);

                    // The fill is inset by the full stroke width, and the stroke is centered on
                    // the oval edge, so this leaves a gap of half the stroke width between ring
                    // and fill.
                    RectF insets = new RectF(circleBounds);
                    insets.inset(strokeWidth, strokeWidth);
                    canvas.drawOval(insets, fillPaint);
                } else {
                    canvas.drawOval(circleBounds, fillPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (isInEditMode()) return;

        // The radius comes from the smaller side: a 40x100 view gives 20.
        radius = (float)Math.min(w, h) / 2.0f;

        // Despite its name this is the circle's top edge, 3dp converted to pixels, not a vertical
        // center.
        int centerY = (int)DensityUtil.dpToPx(3.0f);

        // With width 40, radius 20 and a top of, say, 6px, the bounds run from 0,6 to 40,46.
        circleBounds.set(getWidth() / 2 - radius, centerY, getWidth() / 2 + radius, centerY + radius * 2);

        // Shrinks each side by 2px, giving 2,8 to 38,44 in that example.
        circleBounds.inset(2.0f, 2.0f);

        /** 가운데 큰 bar 부분 */
        if (barWidth > 0) {
            // Integer halving drops an odd pixel: a barWidth of 7 gives a 6px bar.
            int halfBarWidth = barWidth / 2;
            barBounds.set(getWidth() / 2 - halfBarWidth, 0, getWidth() / 2 + halfBarWidth, getHeight());
        }
    }
}
