/*
 * Renders a saturation/value square for one hue into an offscreen bitmap: a white-to-hue gradient
 * across the width multiplied by a white-to-black gradient down the height. onSizeChanged makes a
 * new bitmap, drops the cached vertical shader and draws. setHue changes the hue and redraws with
 * a new horizontal shader. Before the first size change there is no canvas, so setHue only stores
 * the hue.
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.LogUtil;

public class ColorPickerView extends View {
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;

    Paint gradientPaint;
    /**
     * Hue, saturation and value for HSVToColor; only the hue is ever changed, so the horizontal
     * gradient ends at the full-saturation, full-brightness colour of that hue.
     */
    final float[] hsvValues = {1.0f, 1.0f, 1.0f};
    Shader shader;

    public ColorPickerView(Context context) {
        this(context, null);
        initPaint();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initPaint();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.DITHER_FLAG);
    }

    private void drawGradient() {
        try {
            if (canvas != null) {
                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(paint);

                // The vertical gradient is built on the first draw after a size change, using the
                // height measured at that time, and is reused until the size changes again.
                if (gradientPaint == null) {
                    gradientPaint = new Paint();
                    shader = new LinearGradient(0, 0, 0, getMeasuredHeight(), 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
                }

                // With hsvValues {0, 1, 1} this is pure red, 0xFFFF0000.
                int rgb = Color.HSVToColor(hsvValues);
                Shader shader1 = new LinearGradient(0, 0, getMeasuredWidth(), 0, 0xFFFFFFFF, rgb, Shader.TileMode.CLAMP);
                // MULTIPLY combines the two per pixel: the top row matches the horizontal
                // gradient, the bottom row is black, and the left column runs white to black
                // whatever the hue.
                ComposeShader shader2 = new ComposeShader(shader, shader1, PorterDuff.Mode.MULTIPLY);
                gradientPaint.setShader(shader2);
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), gradientPaint);
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            LogUtil.logError(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            gradientPaint = null;
            drawGradient();
        }
    }

    public void setHue(float hue) {
        this.hsvValues[0] = hue;
        drawGradient();
    }
}
