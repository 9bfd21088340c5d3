/*
 * Provides an EditText that shows entered text at its maximum size and shrinks only the hint, one
 * pixel at a time, until it fits the width or reaches the minimum. Measuring, width changes and
 * text changes all feed into resizeTextToFit. The setTextSize override calls super only when the
 * size differs from the previous call.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class AutoResizeEditText extends AppCompatEditText
{
	private float maxTextSize;
	private float minTextSize;

	private float lastTextSize;

	public AutoResizeEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initTextSize(context);
	}

	public AutoResizeEditText(Context context)
	{
		super(context);

		initTextSize(context);
	}

	private void initTextSize(Context context)
	{
		// Max is whatever text size the view has at construction. Min is 9sp converted to pixels,
		// with 15px used if the conversion throws.
		maxTextSize = getTextSize();

		try
		{
			minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9.0f, getResources().getDisplayMetrics());
		}
		catch (Exception e)
		{
			LogUtil.e(e);
			minTextSize = 15;
		}
	}

	public float getMaxTextSize()
	{
		return maxTextSize;
	}

	public float getMinTextSize()
	{
		return minTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// When the text's too long, we can use the width as the constraint
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);

		resizeTextToFit(getText().toString(), width);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (w != oldw)
		{
			resizeTextToFit(getText().toString(), w);
		}
	}

	/**
	 * Re-fits the text size whenever the text changes.
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter)
	{
		resizeTextToFit(text.toString(), getWidth());
	}

	public void setMaxTextSize(int maxWidgetTextSize)
	{
		maxTextSize = maxWidgetTextSize;
	}

	public void setMinTextSize(int minTextSize)
	{
		this.minTextSize = minTextSize;
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		// Compares the size alone, whatever the unit. lastTextSize starts at 0, so a first call
		// with size 0 is ignored.
		if (lastTextSize == size)
			return;

		lastTextSize = size;
		super.setTextSize(unit, size);
	}

	private void resizeTextToFit(String text, final int textWidth)
	{
		// The width is zero before layout, so there is nothing to fit against yet.
		if (textWidth <= 0)
			return;

		// Entered text is shown at the maximum size; only the hint is shrunk to fit
		if (StringUtils.isNotNull(text))
		{
			setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
			return;
		}

		if (getHint() != null && getHint().length() > 0)
		{
			text = getHint().toString();
		}

		// Figure out the correct padding so we can calculate the real text width
		final int newTextWidth = textWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();

		float newTextSize = maxTextSize;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		// Example with max 40px and min 27px (9sp at density 3): sizes 40, 39, 38 and so on are
		// tried until the hint fits. At 27 the loop stops even if the hint still overflows.
		while (newTextSize > minTextSize && getPaint().measureText(text) > newTextWidth)
		{
			newTextSize -= 1.0f; // 1 pixel reductions
			if (newTextSize <= minTextSize)
			{
				newTextSize = minTextSize;
				break;
			}
			setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
	}
}
