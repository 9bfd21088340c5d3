/*
 * An ImageView that avoids drawing failures. It drops its bitmap when detached, skips drawing a
 * bitmap that is already recycled, and catches and logs any Throwable thrown while drawing.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

public class UnExceptionImageView extends ImageView {
	/**
	 * Public so other code can check whether the view is off-window; it is reset to false on each
	 * attach.
	 */
	public AtomicBoolean detached = new AtomicBoolean(false);
	public UnExceptionImageView(Context context) {
		super(context);
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached.set(false);
    }

    @Override
    protected void onDetachedFromWindow() {
    	// The flag keeps the bitmap from being cleared twice if detach is reported again before a
    	// reattach.
    	if(!detached.get()){
    		detached.set(true);
    		setImageBitmap(null);
    	}
        super.onDetachedFromWindow();
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = this.getDrawable();
		if(drawable != null && drawable instanceof BitmapDrawable){
			BitmapDrawable bdr = (BitmapDrawable)drawable;
			if(bdr.getBitmap() != null && bdr.getBitmap().isRecycled()){
				return ;
			}
		}
		try {
			super.onDraw(canvas);
		}catch (Throwable ex){
			LogUtil.e(ex);
		}
	}
	
	public UnExceptionImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UnExceptionImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
