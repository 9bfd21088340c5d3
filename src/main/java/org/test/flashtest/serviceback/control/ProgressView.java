/*
 * Draws a horizontal progress bar from four bitmap resources: a background stretched over the
 * whole view, then a left cap, a center strip scaled to the current progress, and a right cap.
 * Every constructor calls init, which prepares the bitmaps and one shared Paint. setProgress only
 * stores a value. On each draw, onDraw reads the view's current size into viewWidth and
 * viewHeight, and drawProgress turns the stored value into pixel widths.
 */
package org.test.flashtest.serviceback.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.LogUtil;

public class ProgressView extends View {

	//풀그림, 막대기 왼쪽, 막대기 가운데, 막대기 오른쪽
	private Bitmap background = null;
	private Bitmap barLeft = null;
	private Bitmap barCenter = null;
	private Bitmap barRight = null;

	/**
	 * Copied from getWidth and getHeight at the start of each onDraw, and drawProgress sizes every
	 * rectangle from these values.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Pixel width of the center strip, which drawProgress recomputes on every draw.
	 */
	private int barWidth = 0;
	private double progress = 0.0;

	private Context context;
	private Paint paint;

	/**
	 * leftInset and edgeInset are given in dp and converted to pixels in init, while rightMargin
	 * and barTopInset are used directly as pixel counts. barTopInset is taken off both the top and
	 * the bottom of the bar.
	 */
	private int leftInset = 1;
	private int rightMargin = 6;
	private int barTopInset = ((2));
	private int edgeInset = 1;

	private final int maxProgress = 100;
	private final int minProgress = 0;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context);
	}

	/**
	 * 초기화 작업
	 *
	 * @param context
	 */
	private void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		BitmapFactory.Options bOption = new BitmapFactory.Options();
		bOption.inJustDecodeBounds = false;
		bOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bOption.inDither = true;
		// A decode failure is logged and not rethrown, so the constructor still returns.
		try {
			background = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_down_bg, bOption);
			barLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_downbar_left, bOption);
			barCenter = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_downbar_center, bOption);
			barRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_lms_downbar_right, bOption);
		} catch (Exception e) {
			LogUtil.logException(e);
		}

		edgeInset = (int) DensityUtil.dipToPixel(context, edgeInset);
		leftInset = (int) DensityUtil.dipToPixel(context, leftInset);

		//초기 0 progress로 출력
		setProgress(0);
	}

	/**
	 * 진행률 그리기
	 *
	 * @param canvas
	 */
	private void drawProgress(Canvas canvas) {
		final Rect srcR = new Rect();
		final Rect desR = new Rect();

		//풀그림을 화면에 가득차게 그려 넣기
		srcR.left = 0;
		srcR.right = background.getWidth();
		srcR.top = 0;
		srcR.bottom = background.getHeight();

		desR.left = 0;
		desR.right = viewWidth;
		desR.top = 0;
		desR.bottom = viewHeight;
		canvas.drawBitmap(background, srcR, desR, paint);

		//진행률에 따른 막대기
		int barStartOffset = leftInset + barLeft.getWidth();
		int drawableBarWidth = viewWidth - (rightMargin + barStartOffset);
		barWidth = (int) (drawableBarWidth * (progress / 100.0));

		// At zero progress only the background is drawn, and the caps appear only once progress is
		// positive.
		if (progress > 0) {
			//왼쪽
			{
				srcR.left = 0;
				srcR.right = barLeft.getWidth();
				srcR.top = 0;
				srcR.bottom = barLeft.getHeight();

				desR.left = leftInset;
				desR.right = leftInset + barLeft.getWidth();
				desR.top = barTopInset;
				desR.bottom = viewHeight - barTopInset;
				canvas.drawBitmap(barLeft, srcR, desR, paint);
			}

			//가운대
			{
				srcR.left = 0;
				srcR.right = barCenter.getWidth();
				srcR.top = 0;
				srcR.bottom = barCenter.getHeight();

				desR.left = barStartOffset;
				desR.right = barStartOffset + barWidth;
				desR.top = barTopInset;
				desR.bottom = viewHeight - barTopInset;
				canvas.drawBitmap(barCenter, srcR, desR, paint);
			}

			//오른쪽
			{
				srcR.left = 0;
				srcR.right = barRight.getWidth();
				srcR.top = 0;
				srcR.bottom = barRight.getHeight();

				desR.left = barStartOffset + barWidth;
				desR.right = barStartOffset + barWidth + barRight.getWidth();
				desR.top = barTopInset;
				desR.bottom = viewHeight - barTopInset;
				canvas.drawBitmap(barRight, srcR, desR, paint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		//측정된 view의 크기
		viewWidth = getWidth();
		viewHeight = getHeight();

		drawProgress(canvas);
	}

	/**
	 * 진행률 설정
	 *
	 * @param progress 진행률
	 */
	public void setProgress(int progress) {
		// Stores the value without requesting a redraw, so the new width is used the next time
		// onDraw runs.
		this.progress = progress;
	}
}
