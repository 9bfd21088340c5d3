/*
 * An AlertDialog builder whose created dialog gets the dark dialog drawable as its window
 * background. The one exception is API 26 and above with the darker theme, where the dialog keeps
 * its default look.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerAlertBuilder extends AlertDialog.Builder {

	public RoundCornerAlertBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog create() {
		AlertDialog dialog = super.create();

		boolean isMoreDark = ThemeUtil.isUsingMoreDarkTheme(getContext());
		// The theme is checked on each create call, so a theme change affects only dialogs built
		// afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isMoreDark) {
			return dialog;
		}

		try {
			Drawable drawable = UIControlUtil.getDialogDarkBackDrawable(getContext());
			if (drawable != null)
				dialog.getWindow().setBackgroundDrawable(drawable);
		} catch (Exception e) {
			// Failures are logged and the dialog is still returned with its default background.
			LogUtil.e(e);
		}

		return dialog;
	}

}
