/*
 * An AlertDialog that swaps its window background for the dark dialog drawable once it is created.
 * The swap is skipped on API 26 and above when the darker theme is active.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerAlertDialog extends AlertDialog {

	public RoundCornerAlertDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window background is set only after the superclass has set the dialog up, so it
		// overrides any background chosen there.
		super.onCreate(savedInstanceState);

		boolean isMoreDark = ThemeUtil.isUsingMoreDarkTheme(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isMoreDark) {
			return;
		}

		try {
			Drawable drawable = UIControlUtil.getDialogDarkBackDrawable(getContext());
			if (drawable != null)
				getWindow().setBackgroundDrawable(drawable);
		} catch (Exception e) {
			// Failures are logged and leave the default background in place.
			LogUtil.e(e);
		}
	}
}
