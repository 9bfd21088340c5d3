/*
 * Draws a bottom tab bar in which fixed-width tabs sit in a row above the bottom margin. The
 * selected tab is outlined with strokes that run to the side margins; the others get short
 * dividers. setTabData copies the labels, allocates tabBounds and starts an AnimationThread that
 * steps the selection before restoring it to tab 0. onDraw fills tabBounds on each pass, and the
 * touch listener reads them on ACTION_DOWN to select the tapped tab. Both the UI thread and the
 * animation thread write selectedIndex.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import org.test.flashtest.util.LogUtil;

public class CustomBottomTabBar extends View
{
	private int selectedIndex = 0;
	private String[] tabLabels;
	private Rect[] tabBounds;
	/**
	 * The number of tabs the animation cycles through, separate from the label count.
	 */
	private int tabCount = 3;
	private AnimationThread animThread;

	public CustomBottomTabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setupTouchListener(context);
	}

	public CustomBottomTabBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		setupTouchListener(context);
	}

	public void setTabSelectedListener(OnTabSelectedListener l)
	{

	}

	public interface OnTabSelectedListener
	{
	}

	private void setupTouchListener(Context context)
	{
		setWillNotDraw(false);

		// Returns false, so the touch is never consumed and other handlers still receive it.
		// tabBounds must already exist, which setTabData ensures.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					for (int i = 0; i < tabBounds.length; i++)
					{
						// Entries stay null until onDraw has placed that tab, so taps before the
						// first draw select nothing.
						if (tabBounds[i] != null && tabBounds[i].contains((int)event.getX(), (int)event.getY()))
						{
							selectedIndex = i;
							invalidate();
						}
					}
				}

				return false;
			}
		});
	}

	/**
	 * Truncates toward zero; for example, 5dp at density 2.75 is 13.75, giving 13px.
	 */
	public static int dpToPx(Resources res, float dp)
	{
		float px = dp * res.getDisplayMetrics().density;
		return (int)px;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Ends the animation loop early; the thread still restores the selection and posts one
		// more redraw.
		if (animThread != null)
			animThread.cancel();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int w = getWidth();
		int h = getHeight();

		if (w <= 0)
			return;

		// Fewer than two labels draws nothing and leaves tabBounds unset.
		if (tabLabels == null || tabLabels.length <= 1)
			return;

		final int leftMargin = dpToPx(getResources(), 5);
		final int rightMargin = dpToPx(getResources(), 5);
		final int bottomMargin = dpToPx(getResources(), 5);
		final int strokeWidth = dpToPx(getResources(), 2);
		final int tabHeight = dpToPx(getResources(), 30);
		final int tabWidth = dpToPx(getResources(), 70);

		int right = w - rightMargin;
		int bottom = h - bottomMargin;
		int lineHeight = dpToPx(getResources(), 10);
		// The first tab starts 20dp plus the 5dp left margin from the left edge, and each tab is
		// 70dp wide. At density 2 the tabs span 50 to 190, then 190 to 330, and so on.
		int tabLeft = dpToPx(getResources(), 20);

		float tsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(tsize);
		textPaint.setShader(null);

		int strokeColor = Color.WHITE;
		Paint line = new Paint();
		line.setColor(strokeColor);
		line.setAntiAlias(true);
		line.setDither(true);
		line.setStrokeWidth(4);
		line.setXfermode(null);
		line.setShader(null);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeCap(Paint.Cap.BUTT);

		tabLeft += leftMargin;
		int tabTop = bottom - tabHeight;
		for (int i = 0; i < tabLabels.length; i++)
		{
			line.setXfermode(null);

			Rect tab = new Rect(tabLeft, tabTop, tabLeft + tabWidth, bottom);
			if (selectedIndex == i)
			{
				// The selected tab gets left, bottom and right sides. Two top lines run from the
				// left margin to the tab and from the tab to the right margin, leaving the tab's
				// top edge open.
				canvas.drawLine(tab.left, tab.top, tab.left, tab.bottom, line);
				canvas.drawLine(tab.left, tab.bottom, tab.right, tab.bottom, line);
				canvas.drawLine(tab.right, tab.bottom, tab.right, tabTop, line);
				canvas.drawLine(leftMargin, tab.top, tab.left, tab.top, line);
				canvas.drawLine(tab.right, tab.top, right, tab.top, line);
			}
			else
			{
				// An unselected tab gets only a lineHeight-long divider centered vertically on its
				// left edge.
				canvas.drawLine(tab.left, tab.top + (tab.height() - lineHeight) / 2, tab.left, tab.top + (tab.height() + lineHeight) / 2, line);
			}

			// The last tab also gets a divider on its right edge to close the row.
			if (i == tabLabels.length - 1)
				canvas.drawLine(tab.right, tab.top + (tab.height() - lineHeight) / 2, tab.right, tab.top + (tab.height() + lineHeight) / 2, line);

			String text = tabLabels[i];
			Rect bound = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bound);
			if (selectedIndex == i)
			{
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			}
			else
			{
				textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			}
			// Subtracting the text bounds' exact center places the glyph box at the tab's center
			// on both axes.
			canvas.drawText(text, tab.centerX() - bound.exactCenterX(), tab.centerY() - bound.exactCenterY(), textPaint);

			tabLeft = tab.right;

			// A copy is kept for hit testing, and tabLeft has moved to this tab's right edge so
			// the next tab abuts it.
			tabBounds[i] = new Rect(tab);
		}
	}

	public void setTabData(String[] values)
	{
		// Labels are copied, so later changes to the caller's array do not show; values must not
		// be null.
		tabLabels = new String[values.length];
		for (int i = 0; i < tabLabels.length; i++)
		{
			tabLabels[i] = values[i];
		}

		tabBounds = new Rect[tabLabels.length];
		selectedIndex = 0;

		// Any running animation is cancelled before a new one starts, and the new thread restores
		// the selection to 0.
		if (animThread != null)
			animThread.cancel();

		animThread = new AnimationThread(selectedIndex);
		animThread.start();

		invalidate();
	}

	class AnimationThread extends Thread
	{
		/**
		 * With 3 frames and a 200 ms sleep, the selection shows tabs 0, 1 and 2 for about 600 ms
		 * before it is restored.
		 */
		private final int frameCount = 3;
		/**
		 * Volatile so that cancel on the UI thread is seen by the loop.
		 */
		private volatile boolean running = false;
		private int restoreIndex;

		public AnimationThread(int index)
		{
			this.restoreIndex = index;
		}

		public void cancel()
		{
			running = false;
		}

		@Override
		public void run()
		{
			int count = 0;
			while (count < frameCount && running)
			{
				// count % tabCount gives 0, 1, 2 when both counts are 3.
				selectedIndex = count % tabCount;

				CustomBottomTabBar.this.postInvalidate();

				try
				{
					sleep(200);
				}
				catch (Exception e)
				{
					LogUtil.e(e);
				}

				count++;
			}

			selectedIndex = restoreIndex;
			CustomBottomTabBar.this.postInvalidate();
		}

		@Override
		public synchronized void start()
		{
			// Set before super.start so the loop condition is already true when run begins.
			running = true;
			super.start();
		}
	}
}
