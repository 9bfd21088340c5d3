/*
 * A view that draws progress as a stroked arc starting at the top, with an optional centred
 * percentage. setProgress animates the shared sweepAngle from its current value to the target, and
 * each animation step triggers a redraw. onDraw reads the view size, draws the arc and converts
 * the same sweepAngle back into the number shown, so the text counts along with the arc. Each
 * setter changes one drawing property and requests a redraw.
 */
package org.test.flashtest.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * A view which draws progress as an arc, optionally with a percentage text.
 */
public class CircularProgressBar extends View {
    /**
     * One paint is reused for both the arc and the text, so each draw method sets every property
     * it relies on.
     */
    private final Paint paint;

    private int viewWidth;
    private int viewHeight;

    /**
     * -90 degrees points to the top, since Canvas angles start at 3 o'clock and run clockwise.
     */
    private final float startAngle = -90.0f;
    private float sweepAngle = 0.0f;
    private float maxAngle = 360.0f;

    private int progressWidth = 20;
    private int animationDuration = 400;

    private int maxProgress = 100;

    private boolean showText = true;
    private boolean roundCap = true;
    private int progressColor = Color.BLACK;
    private int textColor = Color.BLACK;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Truncates: with maxProgress 100 and maxAngle 360, an angle of 90 gives 25, and 89.9 gives
     * 24.
     */
    private int angleToProgress(float angle) {
        return (int) (angle * maxProgress / maxAngle);
    }

    /**
     * Example: 25 becomes 360 / 100 * 25 = 90 degrees.
     */
    private float progressToAngle(int progress) {
        return maxAngle / maxProgress * progress;
    }

    private void drawProgressArc(Canvas canvas) {
        // Shrinking the diameter by twice the stroke width keeps the stroke inside the view; a
        // 200x200 view with a 20 px width gives a 160 px circle bounded from 20 to 180.
        final int diameter = Math.min(viewWidth, viewHeight) - 2 * progressWidth;
        final RectF rectF =
                new RectF(
                        (viewWidth - diameter) / 2, (viewHeight - diameter) / 2,
                        (viewWidth + diameter) / 2, (viewHeight + diameter) / 2);

        paint.setColor(progressColor);
        paint.setStrokeWidth(progressWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(roundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
    }

    private void drawProgressText(Canvas canvas) {
        paint.setTextSize(Math.min(viewWidth, viewHeight) / 5f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Resets the stroke settings left on the shared paint by the arc, so the text is filled
        // rather than outlined.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);

        int x = viewWidth / 2;
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the text is centred vertically on the view.
        int y = (int) ((viewHeight / 2) - ((paint.descent() + paint.ascent()) / 2));

        canvas.drawText(angleToProgress(sweepAngle) + "%", x, y, paint);
    }

    private void updateSize() {
        this.viewWidth = getWidth();
        this.viewHeight = getHeight();
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setRoundCap(boolean roundCap) {
        this.roundCap = roundCap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateSize();

        if (viewWidth != 0 && viewHeight != 0) {
            drawProgressArc(canvas);

            if (showText) {
                drawProgressText(canvas);
            }
        }
    }

    public void setProgress(int percent) {
        // Animating from the current sweepAngle lets a new value continue from what is on screen.
        ValueAnimator va =
                ValueAnimator.ofFloat(sweepAngle, progressToAngle(percent));

        va.setInterpolator(new DecelerateInterpolator());
        va.setDuration(animationDuration);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        va.start();
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    public void setProgressWidth(int width) {
        this.progressWidth = width;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }
}
