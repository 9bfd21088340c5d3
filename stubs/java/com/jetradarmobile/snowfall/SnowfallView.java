/*
 * Stand-in for SnowfallView (com.jetradarmobile:android-snowfall, not on Maven Central): a View
 * that draws white flakes falling down over its area, with the two calls the editor makes,
 * restartFalling() and stopFalling().
 */
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private static final int FLAKES = 120;
    private static final long FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] x = new float[FLAKES];
    private final float[] y = new float[FLAKES];
    private final float[] speed = new float[FLAKES];
    private final float[] size = new float[FLAKES];
    private final float[] drift = new float[FLAKES];
    private boolean falling = true;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!falling) return;
            step();
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public SnowfallView(Context context) {
        this(context, null);
    }

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
    }

    private void reset(int i, boolean anywhere) {
        float density = getResources().getDisplayMetrics().density;
        int w = Math.max(getWidth(), 1);
        int h = Math.max(getHeight(), 1);
        x[i] = random.nextFloat() * w;
        y[i] = anywhere ? random.nextFloat() * h : -size[i] * 2;
        size[i] = (1.5f + random.nextFloat() * 3f) * density;
        speed[i] = (1f + random.nextFloat() * 3f) * density;
        drift[i] = (random.nextFloat() - 0.5f) * density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < FLAKES; i++) reset(i, true);
    }

    void step() {
        for (int i = 0; i < FLAKES; i++) {
            y[i] += speed[i];
            x[i] += drift[i];
            if (y[i] - size[i] > getHeight() || x[i] < -size[i] || x[i] > getWidth() + size[i]) {
                reset(i, false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < FLAKES; i++) {
            canvas.drawCircle(x[i], y[i], size[i], paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (falling) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    public void stopFalling() {
        falling = false;
        removeCallbacks(frame);
    }

    public void restartFalling() {
        falling = true;
        removeCallbacks(frame);
        post(frame);
    }
}
