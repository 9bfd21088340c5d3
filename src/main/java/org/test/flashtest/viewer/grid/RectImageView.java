/*
 * An ImageView that lays itself out as a square whose side is its measured width and draws a white
 * 2-pixel border over its image. It skips all drawing while its BitmapDrawable holds a recycled
 * bitmap. The public detached flag is shared with callers: each attach resets it, and the first
 * detach after that sets it and clears the image.
 */
package org.test.flashtest.viewer.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

public class RectImageView extends ImageView {

	private static final Paint borderPaint;

	static {
		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
	}

	private final Rect rect = new Rect();

	private int width = 0;
	private int height = 0;

	public AtomicBoolean detached = new AtomicBoolean(false);

	public RectImageView(Context context) {
		super(context);
	}

	public RectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached.set(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (!detached.get()) {
			detached.set(true);
			// The image is cleared only when detached was still false, so if another caller
			// already set the flag, the bitmap stays in place.
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null && d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) d;
			// Returning before super.onDraw keeps Canvas from being asked to draw a recycled
			// bitmap, which throws; the border is skipped too.
			if (bd.getBitmap() != null && bd.getBitmap().isRecycled()) {
				return;
			}
		}
		super.onDraw(canvas);
		width = getWidth();
		height = getHeight();
		if (width != 0 && height != 0) {
			rect.set(0, 0, width, height);
			// Insetting by 1 keeps the 2-pixel stroke, which is centered on the edge, inside the
			// view; a 100-pixel width gives edges at 1 and 99.
			canvas.drawRect(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1, borderPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is taken from the measured width, so a 120x80 measurement becomes 120x120.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}
}
