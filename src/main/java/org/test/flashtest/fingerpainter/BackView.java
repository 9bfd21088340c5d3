/*
 * Shows the background behind the finger painting: either a solid color taken from the owning
 * FingerPaint activity, or an image file scaled to cover the whole view. loadBackground stores the
 * mode and path and, for an image, decodes it and swaps it in. onDraw fits that bitmap on screen,
 * and onSizeChanged records the view size the fit relies on. The bitmap and its placement
 * rectangle are shared between loadBackground and onDraw, which both lock this view while touching
 * them.
 */
package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;

public class BackView extends View {
	private FingerPaint painter;
	private int viewWidth, viewHeight;
	/**
	 * Upper limit on the decoded image's longest side, so large photos are not loaded at full
	 * size.
	 */
	private final int maxBitmapSize = 800;
	private Paint paint;
	/**
	 * 1 means solid color and 2 means image file; loadBackground reads only these two values.
	 */
	public int mode = 1;
	public String path = "";
	private Bitmap backBitmap;
	/**
	 * An all-zero rectangle means "placement not yet worked out" and makes onDraw compute it
	 * again.
	 */
	private Rect bitmapRect = new Rect(0, 0, 0, 0);

	public BackView(Context context) {
		super(context);
		init(context);
	}

	public BackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The view must be created inside a FingerPaint activity, or this cast throws; onDraw
		// reads its bgColor.
		painter = (FingerPaint) context;
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
	}

	public void loadBackground(int mode, String path) {
		// Before the first layout the size is unknown, so nothing is loaded; the call only
		// schedules a redraw a second later.
		if (viewWidth == 0 || viewHeight == 0) {
			postInvalidateDelayed(1000);
			return;
		}

		this.mode = mode;
		this.path = path;
		if (1 == mode) {
			if (backBitmap != null && !backBitmap.isRecycled()) {
				backBitmap.recycle();
			}
			backBitmap = null;
		} else if (2 == mode) {
			if (!TextUtils.isEmpty(path)) {
				File sfile = new File(path);
				if (sfile.exists() && sfile.isFile()) {
					try {
						// Decode size is the longer view side capped at 800; for a 1080x1920 view,
						// max(1080,1920)=1920 becomes 800.
						int max = Math.max(viewWidth, viewHeight);
						max = Math.min(maxBitmapSize, max);
						Bitmap bitmap = BitmapUtil.rescaleAndRotateBitmap(painter, sfile.getAbsolutePath(), max);
						synchronized (this) {
							if (backBitmap != null && !backBitmap.isRecycled()) {
								backBitmap.recycle();
							}
							backBitmap = bitmap;
							bitmapRect.set(0, 0, 0, 0);
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}
		// invalidate is only allowed on the UI thread, so other threads use postInvalidate.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			BackView.this.invalidate();
		} else {
			BackView.this.postInvalidate();
		}
	}

	/**
	 * Copies what this view shows into another canvas through its drawing cache; errors, including
	 * OutOfMemoryError, are logged rather than thrown.
	 */
	public void drawCacheTo(Canvas canvas, Paint paint) {
		try {
			this.setDrawingCacheEnabled(true);
			this.buildDrawingCache();
			Bitmap bm = this.getDrawingCache();
			canvas.drawBitmap(bm, 0, 0, paint);
			this.setDrawingCacheEnabled(false);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		} catch (OutOfMemoryError oe) {
			LogUtil.e(oe);
		} catch (Exception ex) {
			LogUtil.e(ex);
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (backBitmap != null) {
			if (bitmapRect.width() == 0 && bitmapRect.height() == 0) {
				//스케일 크기 계산
				float x = (float) viewWidth / backBitmap.getWidth();
				float y = (float) viewHeight / backBitmap.getHeight();
				// The larger scale factor is used so the image covers the view and the overflow is
				// cropped evenly on both sides; for a 800x1200 view and a 400x400 image, x=2 and
				// y=3, giving width 1200, left -200, rect (-200,0,1000,1200).
				if (x > y) {
					int height2 = (int) (backBitmap.getHeight() * x);
					int top = (viewHeight - height2) / 2;
					bitmapRect.set(0, top, viewWidth, top + height2);
				} else {
					int width2 = (int) (backBitmap.getWidth() * y);
					int left = (viewWidth - width2) / 2;
					bitmapRect.set(left, 0, left + width2, viewHeight);
				}
			}
			canvas.drawBitmap(backBitmap, new Rect(0, 0, backBitmap.getWidth(), backBitmap.getHeight()), bitmapRect, paint);
		} else {
			canvas.drawColor(painter.bgColor);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero size is ignored so loadBackground keeps treating the view as not yet laid out.
		if (w > 0 && h > 0) {
			viewWidth = w;
			viewHeight = h;
			// The placement depends on the view size, so onDraw works it out again.
			bitmapRect.set(0, 0, 0, 0);
		}
	}

}
