/*
 * A platform Dialog that sets the dark dialog drawable as its window background when created,
 * unless the app runs on API 26 or above with the darker theme. A subclass can call
 * changeDialogWidth after the window exists to set the width to the smaller of 350dp and the
 * usable screen width minus 10dp.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerDialog extends Dialog {

	public RoundCornerDialog(Context context) {
		super(context);
	}

	public RoundCornerDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * This constructor passes cancelability and the cancel listener straight to the superclass.
	 */
	protected RoundCornerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * Any exception in the measuring or layout update is caught and logged, so a failed resize
	 * leaves the dialog at its previous width.
	 */
	protected void changeDialogWidth() {
		try {
			Context context = getContext();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Window window = getWindow();
			if (wm != null && window != null) {
				int screenWidth;
				// On API 30 and above, system bar insets on the left and right are removed from
				// the window bounds, even when the bars are hidden, because the insets are taken
				// ignoring visibility.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
					Rect bounds = windowMetrics.getBounds();
					screenWidth = bounds.width();
					Insets systemBarsInsets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
					int insets = systemBarsInsets.left + systemBarsInsets.right;
					screenWidth -= insets;
				} else {
					DisplayMetrics dm = new DisplayMetrics();
					Display display = wm.getDefaultDisplay();
					// If there is no display to measure, nothing is changed.
					if (display == null)
						return;
					display.getMetrics(dm);
					screenWidth = dm.widthPixels;
				}
				final int width = (int) ScreenUtil.convertDpToPixel(context, 350);
				final int leftPadding = (int) ScreenUtil.convertDpToPixel(context, 10);
				// Example: at density 3 on a 1080px screen, 350dp is 1050px and 10dp is 30px, so
				// min(1050, 1050) gives 1050.
				int requiredWidth = Math.min(screenWidth - leftPadding, width);
				if (requiredWidth > 0) {
					WindowManager.LayoutParams p = window.getAttributes();
					p.width = requiredWidth;
					// The attributes are written back to the window, because changing the returned
					// params object alone does not update the window.
					window.setAttributes(p);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isMoreDark = ThemeUtil.isUsingMoreDarkTheme(getContext());
		// API 26 and above with the darker theme keeps the system background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isMoreDark) {
			return;
		}

		try {
			Drawable drawable = UIControlUtil.getDialogDarkBackDrawable(getContext());
			if (drawable != null)
				getWindow().setBackgroundDrawable(drawable);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
