/*
 * Previews a blur brush as one horizontal stroke drawn into an offscreen bitmap, which onDraw
 * paints over a white fill. setBrush copies a BlurConfig's colour, width and optional blur into
 * brushPaint and redraws. onSizeChanged creates the bitmap and canvas, so a brush set before
 * layout only changes the paint and appears at the first resize.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import brush.BlurConfig;

public class CustomBrushView extends ImageView {
    private Paint bitmapPaint;
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Stroke width in pixels, kept equal to brushPaint's width: 2 at start, then the brush radius.
     */
    private float strokeWidth;
    private Paint brushPaint;

    private int backgroundColor;

    public CustomBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        strokeWidth = 2;

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setColor(Color.rgb(0, 0, 0));
        brushPaint.setStrokeWidth(strokeWidth);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundColor = Color.WHITE;

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Wipes the bitmap with the background colour and draws a line across the middle, inset 50 px
     * from each side; on a 300x100 view it runs from (50,50) to (250,50). Does nothing until
     * onSizeChanged has made the canvas.
     */
    private void drawGuideLine() {
        if (canvas != null) {
            canvas.drawColor(backgroundColor);
            canvas.drawLine(50, getHeight() / 2, getWidth() - 50, getHeight() / 2, brushPaint);
            invalidate();
        }
    }

    public void setBrush(BlurConfig brush) {
        brushPaint.setColor(brush.color);
        strokeWidth = brush.radius;
        brushPaint.setStrokeWidth(strokeWidth);
        // A blur is applied only when there is both a blur type and a positive extent; otherwise
        // any filter left from an earlier brush is removed.
        if (brush.blurType == null || brush.blurExtra <= 0) {
            brushPaint.setMaskFilter(null);
        } else {
            brushPaint.setMaskFilter(new BlurMaskFilter(brush.blurExtra, brush.blurType));
        }

        drawGuideLine();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are skipped because createBitmap rejects them. Each resize replaces the
        // bitmap and redraws the stroke with the current paint.
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawGuideLine();
        }
    }
}
