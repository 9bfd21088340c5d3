package org.test.flashtest.customview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import org.dalvero.zipperplus7v2.R;

/**
 * CircleButton class
 */
public class CircleButton extends ImageView {

    /**
     * The color of the button's center.
     */
    private int color = Color.BLACK;
    private int pressedColor;

    private Paint fillPaint;
    private Paint ringPaint;

    /**
     * Center X coordinate of the circle.
     */
    private int centerX;

    /**
     * Center Y coordinate of the circle.
     */
    private int centerY;

    /**
     * Inner circle radius.
     */
    private int innerRadius;

    /**
     * Outer circle radius.
     */
    private int outerRadius;

    /**
     * Width of the animated touch ring.
     */
    private float animationProgress;

    /**
     * The width of the touch ring.
     */
    private int borderWidth;

    /**
     * Animation that runs on touch events.
     */
    private ObjectAnimator animator;

    /**
     * Lightens a color by adding an amount to each RGB channel.
     *
     * @param color  input color.
     * @param amount amount added to each channel
     * @return a modified color.
     */
    private int lighten(int color, int amount) {
        // Each RGB channel is capped at 255; alpha is passed through unchanged. For example,
        // opaque black lightened by 10 gives (10, 10, 10).
        return Color.argb(Math.min(255, Color.alpha(color)), Math.min(255, Color.red(color) + amount), Math.min(255, Color.green(color) + amount), Math.min(255, Color.blue(color) + amount));
    }

    /**
     * Animates touch releases drawing the button to it's normal state.
     */
    private void animateRelease() {
        // Shrinks from the current progress, so a release during a running press does not
        // jump to the full borderWidth first.
        animator.setFloatValues(animationProgress, 0);
        animator.start();
    }

    /**
     * Initialize this object.
     *
     * @param context The context.
     * @param attrs   The attribute set from the layout.
     */
    private void init(Context context, AttributeSet attrs) {
        this.setFocusable(true);
        this.setScaleType(ScaleType.CENTER_INSIDE);
        this.setClickable(true);

        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);

        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());

        // Obtain a typed array of attributes
        int color = Color.BLACK;
        if (attrs != null) {
            // Index 0 (colour) and index 1 (ring width) depend on the attribute order in
            // R.styleable.CircleButton.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);

            // Extract custom attributes into member variables: color and pressed ring width
            color = typedArray.getColor(0, Color.BLACK);
            borderWidth = (int) typedArray.getDimension(1, borderWidth);

            // Finish working with the typed array
            typedArray.recycle();
        }

        // The paints must exist before this call, since setColor writes to both of them.
        setColor(color);
        this.ringPaint.setStrokeWidth(borderWidth);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The animator finds setAnimationProgress and getAnimationProgress by the property name,
        // so renaming them breaks the animation. The 0..0 values are placeholders that each press
        // or release replaces.
        animator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
        animator.setDuration(shortAnimTime);
    }

    /**
     * Animates a touch drawing a growing ring around the button.
     */
    private void animatePress() {
        // Starts from the current progress, so a press during a running release grows smoothly
        // from where the ring is.
        animator.setFloatValues(animationProgress, borderWidth);
        animator.start();
    }

    /**
     * @return the circle animation progress.
     */
    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * @param context The context.
     */
    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * @param context The context.
     * @param attrs   The attribute set from the layout.
     */
    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * @param context  The context.
     * @param attrs    The attribute set from the layout.
     * @param defStyle The style defined.
     */
    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Event handler for draw events.
     *
     * @param canvas The canvas on which to draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is drawn first so the fill covers its inner half. For example, size 80 with
        // border 8 gives outer radius 40 and inner radius 28. At rest the ring's stroke spans
        // 24..32 and is hidden under the fill radius of 32. Fully pressed, it spans 32..40.
        canvas.drawCircle(centerX, centerY, this.innerRadius + animationProgress, this.ringPaint);
        canvas.drawCircle(centerX, centerY, this.outerRadius - borderWidth, this.fillPaint);
        super.onDraw(canvas); // Draw image above base
    }

    /**
     * Event handler for size changes.
     *
     * @param w    The new width of the view.
     * @param h    The new height of the view.
     * @param oldw The previous width of the view.
     * @param oldh The previous height of the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        this.centerX = w / 2;
        this.centerY = h / 2;
        this.outerRadius = Math.min(w, h) / 2;
        this.innerRadius = this.outerRadius - this.borderWidth - this.borderWidth / 2;
    }

    /**
     * @param animationProgress The animation progress to set.
     */
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    /**
     * @param color The circle color.
     */
    public void setColor(int color) {
        this.color = color;
        this.pressedColor = lighten(color, 10);
        this.fillPaint.setColor(this.color);
        this.ringPaint.setColor(this.color);
        // Alpha is set after setColor because setColor also overwrites the paint's alpha.
        this.ringPaint.setAlpha(75);
        invalidate();
    }

    /**
     * @param isPressed Mark the control as pressed.
     */
    @Override
    public void setPressed(boolean isPressed) {
        super.setPressed(isPressed);
        // Guards calls that arrive before init has created the paints.
        if (fillPaint != null) {
            this.fillPaint.setColor(isPressed ? pressedColor : color);
        }

        if (isPressed) {
            animatePress();
        } else {
            animateRelease();
        }
    }
}
