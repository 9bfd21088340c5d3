/*
 * A list preference that returns a summary given as a SpannableStringBuilder as that same object,
 * rather than what the superclass returns. It also replaces the dialog's window background with
 * the dark drawable after showing it, except on API 26 and above with the darker theme.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerListPreference extends ListPreference {
	/**
	 * Holds the last summary only when it was a SpannableStringBuilder. A null value means
	 * getSummary defers to the superclass.
	 */
	private SpannableStringBuilder spannableSummary;

	@TargetApi(21)
	public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@TargetApi(21)
	public RoundCornerListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RoundCornerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundCornerListPreference(Context context) {
		super(context);
	}

	@Override
	public CharSequence getSummary() {
		// A stored spannable is returned directly, so any styling spans inside it reach the
		// caller.
		if (spannableSummary != null) {
			return spannableSummary;
		}
		return super.getSummary();
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		// Any other summary type, including null, clears the stored spannable, so an old styled
		// summary is never returned after a plain one is set.
		if (summary instanceof SpannableStringBuilder) {
			spannableSummary = (SpannableStringBuilder) summary;
		} else {
			spannableSummary = null;
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// The superclass has just created the dialog, which is why the null checks sit after the
		// super call.
		if (getDialog() != null && getDialog().getWindow() != null) {
			boolean isMoreDark = ThemeUtil.isUsingMoreDarkTheme(getContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isMoreDark) {
				return;
			}

			try {
				Drawable drawable = UIControlUtil.getDialogDarkBackDrawable(getContext());
				if (drawable != null)
					getDialog().getWindow().setBackgroundDrawable(drawable);
			} catch (Exception e) {
				// A failed background lookup is logged and the dialog stays on screen with its
				// default background.
				LogUtil.e(e);
			}
		}
	}
}
