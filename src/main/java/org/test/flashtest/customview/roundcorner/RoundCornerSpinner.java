/*
 * A spinner that sets its popup background to the spinner popup drawable from UIControlUtil in
 * every constructor. If the drawable is null or the lookup fails, the default popup background
 * stays.
 */
package org.test.flashtest.customview.roundcorner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerSpinner extends AppCompatSpinner {
	public RoundCornerSpinner(Context context) {
		super(context);
		applyPopupBackground(context);
	}

	public RoundCornerSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyPopupBackground(context);
	}

	public RoundCornerSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		applyPopupBackground(context);
	}

	/**
	 * The context passed to the constructor is used for the lookup, and errors are logged rather
	 * than thrown.
	 */
	private void applyPopupBackground(Context context) {
		try {
			Drawable drawable = UIControlUtil.getSpinnerPopupDarkBackDrawable(context);
			if (drawable != null)
				setPopupBackgroundDrawable(drawable);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
