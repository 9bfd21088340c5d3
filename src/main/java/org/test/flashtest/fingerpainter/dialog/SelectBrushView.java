/*
 * Previews a PaintPair as one horizontal line across the middle of the view, drawn with the fill
 * paint and then the stroke paint, so the stroke lies on top. setPaintPair stores the pair and
 * redraws. onSizeChanged creates the bitmap and canvas and redraws, so a pair set before layout
 * appears once the view first gets a size.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import brush.PaintPair;

import org.test.flashtest.util.LogUtil;

/**
 * Preview of a PaintPair, drawn into an offscreen bitmap that onDraw copies to the screen.
 */
public class SelectBrushView extends ImageView {
    private Paint bitmapPaint;
    private Bitmap bitmap;
    private Canvas canvas;

    private PaintPair brush;

    private float strokeWidth;
    private Context context;
    private int backgroundColor;

    public SelectBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initState();
    }

    private void initState() {
        brush = null;

        strokeWidth = 12;

        backgroundColor = Color.WHITE;

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Clears the bitmap to fully transparent with a CLEAR transfer mode rather than a colour, so
     * with no pair, or with both paints null, only what super.onDraw paints shows. The line is
     * inset 50 px from each side. An OutOfMemoryError while drawing is logged and this redraw is
     * dropped.
     */
    private void drawSelection() {
        try {
            if (canvas != null) {
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(paint);

                if (brush != null) {
                    // Either paint may be null; each one present is drawn on its own.
                    if (brush.fillPaint != null) {
                        canvas.drawLine(50, getHeight() / 2, getWidth() - 50, getHeight() / 2, brush.fillPaint);
                    }
                    if (brush.strokePaint != null) {
                        canvas.drawLine(50, getHeight() / 2, getWidth() - 50, getHeight() / 2, brush.strokePaint);
                    }
                }
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            LogUtil.logError(e);
        }
    }

    public void setPaintPair(PaintPair brush) {
        this.brush = brush;
        drawSelection();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Unlike the brush preview there is no background fill, so transparent pixels show what
        // super.onDraw painted.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawSelection();
        }
    }

}
