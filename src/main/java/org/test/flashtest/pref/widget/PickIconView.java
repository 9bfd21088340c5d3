/*
 * A two-state slider switch drawn from bitmaps: a track plus a thumb with a normal and a pressed
 * image. A tap toggles it through the click listener. When the view is used as a touch listener,
 * onTouch drags the thumb, clamped to the track. Release snaps the thumb to the checked or
 * unchecked position according to which half of the track holds the thumb center. The
 * OnStateChangeListener is called without a null check, so it must be set before any toggle or
 * release. setState re-runs init, which recomputes the thumb position for the new state.
 */
package org.test.flashtest.pref.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

import listener.OnStateChangeListener;

public class PickIconView extends View implements View.OnTouchListener {
	
	/**
	 * Public and writable directly. Writing it does not move the thumb until init runs again.
	 */
	public boolean checked;
	private Paint paint;
	private Bitmap bottomBitmap;
	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;
	private Bitmap currentBitmap;
	private Bitmap trackBitmap;
	private int width = 0;
	private int height = 0;
	private int iconX, iconTop;
	private int iconWidth, iconHeight;
	private int trackWidth;
	/**
	 * Pulls the checked thumb position left of the track midpoint: trackWidth / 2 - margin.
	 */
	private int margin = 3;
	private int minX;
	private int touchStartX;
	private int oldX;
	private OnStateChangeListener listener;
	private boolean iconPressed;
	
    public PickIconView(Context context) {
        super(context);
        init(context);
    }

    public PickIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PickIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
	/**
	 * Listener를 동작시킨다.
	 * @return 체크 상태 변화가 있으면 true 그렇지 않으면 모두  false
	 */
	private boolean settle() {
		// Example: with trackWidth 100 and iconWidth 40, iconX 35 puts the center at 55, which is
		// at least 50, so the switch is checked and iconX becomes 47. iconX 20 puts the center at
		// 40, so it is unchecked and iconX becomes 0.
		if(isIconPressed()) {
			boolean changed = false;
			boolean checked;
			int x = iconX+iconWidth/2;
			
			if(x>=trackWidth/2) {
				checked = true;
				iconX = trackWidth/2-margin;
				
			}else {
				checked = false;
				iconX = minX;
			}
			
			setIconPressed(false);
			invalidate();
			
			// The listener is notified only on an actual change. The return value reports that
			// change to onTouch.
			if(this.checked!=checked) {
				this.checked = checked;
				listener.onStateChanged(this, checked);
				
				changed = true;
			}
			return changed;
			
		}else{
			return false;
		}
	}


	public void init(Context context) {
		iconPressed = false;

		paint = new Paint();
		paint.setColor(Color.rgb(0, 0, 0));
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inDither=true;
		Resources r = context.getResources();
		InputStream is;
		try {
			is = r.openRawResource(R.drawable.pref_switch_bottom);
			bottomBitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();

			is = r.openRawResource(R.drawable.pref_switch_btn_normal);
			normalBitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();

			is = r.openRawResource(R.drawable.pref_switch_btn_over);
			pressedBitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();
		} catch (IOException e) {
			LogUtil.e(e);
		}

		setClickable(true);
		setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Unlike settle, a click always flips the state and always notifies.
					checked = !checked;

					if (checked) {
						iconX = (trackWidth) / 2 - margin;
					} else {
						iconX = 0;
					}
					
					listener.onStateChanged(PickIconView.this, checked);

					invalidate();
				}
			}
		);

		iconWidth = normalBitmap.getWidth();
		iconHeight = normalBitmap.getHeight();
		currentBitmap = normalBitmap;
		trackBitmap = bottomBitmap;
		
		trackWidth = trackBitmap.getWidth();
		minX = 0;
		if(checked) {
			iconX = trackWidth/2-margin;
			
		}else{
			iconX = 0;
		}

		// Aligns the thumb's bottom with the track's bottom. Example: a track height of 40 and a
		// thumb height of 30 give iconTop 10.
		iconTop = bottomBitmap.getHeight() - normalBitmap.getHeight();
		oldX = 0;
		touchStartX = iconX;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public boolean isIconPressed() {
		return iconPressed;
	}

	@Override
	public void onDraw(Canvas canvas) {
		width = getWidth();
		height = getHeight();

		Rect src = new Rect();
		// Source and destination are both the bitmap size, so the track is drawn unscaled at the
		// origin whatever the view size is.
		src.set(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight());

		Rect dst = new Rect();
		dst.set(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight());

		// draw track, then the thumb on top
		canvas.drawBitmap(trackBitmap, src, dst, null);
		canvas.drawBitmap(currentBitmap, iconX, iconTop, null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int touchX, touchY;
		boolean ret = false;
		try {
			int actionEvent = event.getAction();
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			
			// ACTION_MASK removes the pointer index bits, so multi-touch variants match the base
			// actions.
			switch (actionEvent & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					Rect r = new Rect();
					v.getDrawingRect(r);
					
					// Only a press inside the thumb's bitmap bounds starts a drag. It records the
					// finger X and the thumb X as drag origins.
					if (touchX >= iconX &&
						touchX <= iconX + iconWidth &&
						touchY >= iconTop &&
						touchY <= iconTop + iconHeight
					) {
						setIconPressed(true);
						this.touchStartX = touchX;	
						this.oldX = iconX;
					}else {
						setIconPressed(false);
					}
					
					invalidate();
					
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					if (isIconPressed()) {
						// Thumb position equals its position at press plus the finger's movement.
						// Example: oldX 0, touchStartX 20 and touchX 45 give iconX 25. The result
						// is clamped to the range 0 to trackWidth - iconWidth.
						iconX = oldX +(touchX - this.touchStartX);
						LogUtil.d("PickIconView", "mOldX="+oldX+",mX="+iconX);
						if (iconX < minX) {
							iconX = minX;
						} else if (iconX >= trackWidth - iconWidth) {
							iconX = trackWidth - iconWidth;
						}
						
						invalidate();
					}
					
					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP: {
					// Returns true only when the state changed. Returning false lets the view's
					// own touch handling, including the click listener, run.
					boolean changed = settle();
					
					return changed;
				}
			}

		} catch (Exception e) {
			LogUtil.e(e);
		}

		return ret;
	}

	/**
	 * Only swaps the thumb image. Callers call invalidate to redraw it.
	 */
	public void setIconPressed(boolean pressed) {
		iconPressed = pressed;

		if (pressed) {
			currentBitmap = pressedBitmap;
		} else {
			currentBitmap = normalBitmap;
		}
	}

	/**
     * Set the button's checked state.
     */
	public void setState(boolean state) {
		checked = state;

		// Re-running init reloads the bitmaps, registers the click listener again, clears the
		// pressed state and moves the thumb to the position for the new state.
		init(getContext());
	}

}
