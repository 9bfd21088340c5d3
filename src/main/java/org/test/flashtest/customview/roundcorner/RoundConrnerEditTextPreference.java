/*
 * An edit-text preference that replaces its dialog's window background, once the dialog is shown,
 * with the dark dialog drawable from UIControlUtil. If the drawable is null or the lookup throws,
 * the default background stays and the error is logged.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundConrnerEditTextPreference extends EditTextPreference {

	@TargetApi(21)
	public RoundConrnerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public RoundConrnerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RoundConrnerEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundConrnerEditTextPreference(Context context) {
		super(context);
	}

	@Override
	protected void showDialog(Bundle state) {
		// The superclass call has to run first, because it creates the dialog that getDialog
		// returns below.
		super.showDialog(state);

		// Unlike the other dialogs in this package, this one has no theme or API-level check, so
		// the background is applied in every case.
		if (getDialog() != null && getDialog().getWindow() != null) {
			try {
				Drawable drawable = UIControlUtil.getDialogDarkBackDrawable(getContext());
				if (drawable != null)
					getDialog().getWindow().setBackgroundDrawable(drawable);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
