/*
 * Image view that, once it has a drawable, measures itself to the full width its parent offers and
 * a height that keeps the drawable's aspect ratio. It then draws a stroked border around its own
 * bounds, on top of the image. Every constructor sets up the border paint, and each draw reuses
 * it.
 */
package com.renvanix.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitWidthImgView extends ImageView {

	public FitWidthImgView(Context context) {
		super(context);
		initPaint(context);
	}

	public FitWidthImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public FitWidthImgView(Context context, AttributeSet attrs, int defStyle) {  
	    super(context, attrs, defStyle);  
		initPaint(context);
	}
	
	private Paint borderPaint = new Paint();
	private Rect borderRect = new Rect();
	
	private void initPaint(Context context) {
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setDither(true);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.parseColor("#d2d2d2"));
		borderPaint.setStrokeWidth(5f);			
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// The rectangle is refilled with the current size on each draw, so the border follows size
		// changes without a new allocation.
		borderRect.set(0, 0, w, h);
		
		canvas.drawRect(borderRect, borderPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		// A zero intrinsic width would divide by zero below, so such drawables get the default
		// measurement.
		if (d.getIntrinsicWidth() == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}		
		// Fill the available width and keep the drawable's aspect ratio
		int width = View.MeasureSpec.getSize(widthMeasureSpec);		
		// Integer math truncates: a width of 1080 with a 400x300 drawable gives 1080 * 300 / 400 =
		// 810.
		int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
		setMeasuredDimension(width, height);
	}
}
