/*
 * Implements a RadioButton that hides the default radio graphic and paints its own
 * StateListDrawable, chosen from the checked, pressed and focused states. Each setState overload
 * and setIcons builds an on and off drawable, either TabIconDrawable instances or resources, and
 * passes them to buildStateDrawable. onDraw selects the current drawable and either draws a
 * resized bitmap at the top left or draws the drawable at its intrinsic size, placed vertically by
 * gravity. Clicks change the checked state only after setEnableCheck(true).
 */
package org.test.flashtest.tab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import ml.TabIconDrawable;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;

public class TabBarButton extends RadioButton {

	private StateListDrawable stateDrawable;

	private Paint paint;
	boolean checkEnabled = false;
	private final boolean ready = true;

	Context context;

	public TabBarButton(Context context) {
		super(context);
		this.context = context;
		initPaint();
	}

	public TabBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}


	private void initPaint() {
		paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * StateListDrawable uses the first entry whose state set matches, so the order matters. An
	 * unchecked tab in an unfocused window always shows off, a press shows on whether or not the
	 * tab is checked, and the plain checked and unchecked entries follow last.
	 */
	private void buildStateDrawable(Drawable on_drawable, Drawable off_drawable){
		stateDrawable = new StateListDrawable();
		Drawable highlightDrawable = getResources().getDrawable(R.drawable.tab_bottom_bar_highlight);

		stateDrawable.addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_window_focused }, off_drawable);

		stateDrawable.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed }, on_drawable);
		stateDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed }, on_drawable);

		stateDrawable.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_focused }, on_drawable);
		stateDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_focused }, off_drawable);

		stateDrawable.addState(new int[] { android.R.attr.state_checked }, on_drawable);
		stateDrawable.addState(new int[] { -android.R.attr.state_checked }, off_drawable);
		stateDrawable.addState(new int[] {}, highlightDrawable);

		// Replaces the radio circle with a transparent drawable so that only stateDrawable is
		// painted. The minimum height keeps the view at least as tall as the icon.
		setButtonDrawable(android.R.color.transparent);
        setMinHeight(stateDrawable.getIntrinsicHeight());
	}
	public void setState(String theme, int size, int idx_off, int idx_on){
		Drawable off_drawable = new TabIconDrawable(context, size, theme, false, idx_off);
		Drawable on_drawable = new TabIconDrawable(context, size, theme, true, idx_on);
		buildStateDrawable(on_drawable, off_drawable);
	}

	public void setState(String theme, int on_drawable, int off_drawable){
		Resources r = getResources();
		Drawable off = r.getDrawable(off_drawable);
		Drawable on  = r.getDrawable(on_drawable);
		buildStateDrawable(on, off);
	}

	/**
	 * Uses fixed TabIconDrawable indices: 0 for the off icon and 3 for the on icon.
	 */
	public void setState(String theme, int size){
		Drawable off_drawable = new TabIconDrawable(context, size, theme, false, 0);
		Drawable on_drawable = new TabIconDrawable(context, size, theme, true, 3);
		buildStateDrawable(on_drawable, off_drawable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (stateDrawable != null){
			// Syncs the drawable with the view's current state, such as pressed or checked, before
			// getCurrent picks an entry.
			stateDrawable.setState(getDrawableState());
			final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
	        final int height = stateDrawable.getIntrinsicHeight();

	        int y = 0;
	        // Example: view height 48 and icon height 32 give y = 8 for CENTER_VERTICAL and y = 16
	        // for BOTTOM. Any other vertical gravity leaves y at 0.
	        switch (verticalGravity) {
	            case Gravity.BOTTOM:
	                y = getHeight() - height;
	                break;
	            case Gravity.CENTER_VERTICAL:
	                y = (getHeight() - height) / 2;
	                break;
	        }
	        Drawable d = this.stateDrawable.getCurrent();
            if(d != null && d instanceof BitmapDrawable){
                try {
                    Bitmap b = ((BitmapDrawable)d).getBitmap();
                    if(b != null && ! b.isRecycled()){
                        int bw = b.getWidth();
                        int bh = b.getHeight();
                        int cw = getWidth();
                        int ch = getHeight();
                        // If the bitmap size differs from the view, for example a 32x32 bitmap in
                        // a 48x40 view, the smaller side (40) goes to getResizeBitmap. The result
                        // is drawn at 0,0, ignoring gravity, and onDraw returns early.
                        if(cw != bw || ch != bh){
                            Bitmap newBitmap = BitmapUtil.getResizeBitmap(b, Math.min(cw, ch));
                            if(newBitmap != null){
                                canvas.drawBitmap(newBitmap, 0, 0, paint);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.e(e);
                }
            }
			stateDrawable.setBounds(0, y, stateDrawable.getIntrinsicWidth(), y + height);
			stateDrawable.draw(canvas);
		}
	}

	public void setEnableCheck(boolean b){
		checkEnabled = b;
	}

	@Override
	public void toggle() {
		// RadioButton's click handling calls toggle, so while checkEnabled is false a tap does not
		// change the checked state. setChecked still works directly.
		if(checkEnabled){
			super.toggle();
		}
	}

	/**
	 * Set Drawable when checked or not
	 */
	public void setIcons(int on_drawable, int off_drawable){
		Resources r = getResources();
		Drawable off = r.getDrawable(off_drawable);
		Drawable on  = r.getDrawable(on_drawable);
		buildStateDrawable(on, off);
	}
}
