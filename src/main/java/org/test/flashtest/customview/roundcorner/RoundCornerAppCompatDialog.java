/*
 * An AppCompat dialog that applies the dark dialog background in onCreate, except on API 26 and
 * above with the darker theme. It tracks whether it is between onStart and onStop. It also offers
 * changeDialogWidth, which subclasses can call to cap the window width at 350dp, narrowed for
 * small screens.
 */
package org.test.flashtest.customview.roundcorner;

import android.content.Context;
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

import androidx.appcompat.app.AppCompatDialog;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerAppCompatDialog extends AppCompatDialog {
	/**
	 * Set true in onStart and false in onStop, so it reads true only while the dialog is started.
	 */
	protected boolean started = false;

	public RoundCornerAppCompatDialog(Context context) {
		super(context);
	}

	public RoundCornerAppCompatDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * Nothing in this class calls it, so it takes effect only when a subclass calls it, and only
	 * once the window exists.
	 */
	protected void changeDialogWidth() {
		try {
			Context context = getContext();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Window window = getWindow();
			if (wm != null && window != null) {
				int screenWidth;
				// On API 30 and above, the width comes from the current window bounds minus the
				// left and right system bar insets, including bars that are currently hidden.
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
					// Without a default display the method returns and the width is left
					// unchanged.
					if (display == null)
						return;
					display.getMetrics(dm);
					screenWidth = dm.widthPixels;
				}
				final int width = (int) ScreenUtil.convertDpToPixel(context, 350);
				final int leftPadding = (int) ScreenUtil.convertDpToPixel(context, 10);
				// Example: on a 600px-wide screen at density 2, 350dp is 700px and 10dp is 20px,
				// so the width becomes min(580, 700) = 580. On a large screen the 350dp cap wins.
				int requiredWidth = Math.min(screenWidth - leftPadding, width);
				// A non-positive result, possible on a screen narrower than 10dp, leaves the width
				// untouched.
				if (requiredWidth > 0) {
					WindowManager.LayoutParams p = window.getAttributes();
					p.width = requiredWidth;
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
		// On API 26 and above with the darker theme, the default window background is kept.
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

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		started = false;
	}
}
