/*
 * Finds the theme resource a Context is styled with and classifies it as light, extra dark or
 * neither. getThemeResId reads the id by reflection, caching the Method in a static field, and
 * returns -1 when both lookups fail. The classifiers then fall back to the saved appTheme mode in
 * settings.AppSettings. isDarkTheme is the plain negation of the light test, so it also returns
 * true for a null context or an unrecognised id.
 */
package org.test.flashtest.util;

import android.content.Context;

import com.dalvero.myedit.R;

import java.lang.reflect.Method;

public class ThemeUtil
{
	/**
	 * Filled on first lookup without synchronization. The fallback path replaces it with the
	 * androidx getter; a context that is not of the getter's class gets the framework one again.
	 */
	private static Method getThemeResIdMethodPtr;

	public static String getThemeName(Context ctx)
	{
		try {
			int resId = getThemeResId(ctx);
			// A -1 id has no entry name, so this lookup throws and the catch returns "UnKnown".
			return ctx.getResources().getResourceEntryName(resId);
		} catch (Exception e) {
			LogUtil.e(e);
			return "UnKnown";
		}
	}

	private static int getThemeResId(Context ctx)
	{
		try {
			// The cached Method is fetched again when its declaring class does not accept ctx,
			// because invoking it on a non-instance would throw.
			if (getThemeResIdMethodPtr == null || !getThemeResIdMethodPtr.getDeclaringClass().isInstance(ctx)) {
				Method getThemeResIdMethod = android.view.ContextThemeWrapper.class.getMethod("getThemeResId");
				getThemeResIdMethod.setAccessible(true);
				getThemeResIdMethodPtr = getThemeResIdMethod;
			}
			// Any failure in lookup, access or invocation drops into the androidx attempt in the
			// catch block.
			return (Integer) getThemeResIdMethodPtr.invoke(ctx);
		} catch (Exception e) {
			LogUtil.e(e);
			try {
				// This second attempt covers contexts built on the androidx wrapper, and its cache
				// update is described on the field.
				Method getThemeResIdMethod = androidx.appcompat.view.ContextThemeWrapper.class.getMethod("getThemeResId");
				getThemeResIdMethod.setAccessible(true);
				getThemeResIdMethodPtr = getThemeResIdMethod;
				return (Integer) getThemeResIdMethod.invoke(ctx);
			} catch (Exception e2) {
				LogUtil.e(e2);
			}
		}
		// -1 is the not-found sentinel that the theme checks test for.
		return -1;
	}

	public static boolean isUsingLightTheme(final Context context)
	{
		if (context != null) {
			boolean isLightTheme = false;
			int ccr = ThemeUtil.getThemeResId(context);
			if (ccr == -1) {
				// theme id could not be read; fall back to the saved theme mode
				int mode = settings.AppSettings.getInstance().appTheme;
				// Saved modes 2 and 3 count as light. Any other mode leaves the result false,
				// since -1 is not one of the style ids compared below.
				if (mode == 2 || mode == 3) {
					isLightTheme = true;
				}
			}

			// This is a plain equality test against a fixed set of style ids from both R classes,
			// so a theme not listed here is not reported as light even if it looks light.
			if (ccr == R.style.Theme_AppCompat_Light || ccr == R.style.Theme_AppCompat_Light_Dialog || ccr == R.style.Theme_AppCompat_Light_Dialog_Alert
				|| ccr == R.style.Theme_AppCompat_Light_NoActionBar || ccr == R.style.Theme_AppCompat_Light_DarkActionBar
				|| ccr == org.dalvero.zipperplus7v2.R.style.AppCompat_NoActionBar_White
				|| ccr == org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_CustomOptionMenu
				|| ccr == org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_Dark
				|| ccr == org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_NoActionBar_Dark
				|| ccr == org.dalvero.zipperplus7v2.R.style.MainActivityTheme
				|| ccr == org.dalvero.zipperplus7v2.R.style.MainActivity_ActionBar_Theme
				|| ccr == org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_Dialog_Lunars
				|| ccr == org.dalvero.zipperplus7v2.R.style.Theme_AppCompat_Light_NoActionBar_Lunars
				|| ccr == R.style.Theme_AppCompat_Light || ccr == R.style.Theme_AppCompat_Light_Dialog || ccr == R.style.Theme_AppCompat_Light_Dialog_Alert
				|| ccr == R.style.Theme_AppCompat_Light_NoActionBar || ccr == org.dalvero.zipperplus7v2.R.style.Theme_UnZipWorkingMgrDialog
				|| ccr == org.dalvero.zipperplus7v2.R.style.Theme_DialogCommonSkin
			) {
				isLightTheme = true;
			}
			return isLightTheme;
		}
		return false;
	}

	public static boolean isUsingMoreDarkTheme(final Context context)
	{
		if (context != null) {
			try {
				int ccr = ThemeUtil.getThemeResId(context);
				if (ccr == -1) {
					// theme id could not be read; fall back to the saved theme mode
					int mode = settings.AppSettings.getInstance().appTheme;
					// Only saved mode 1 counts as extra dark.
					if (mode == 1) {
						return true;
					}
				}

				// Only the Black900 styles count here, a much narrower test than isDarkTheme.
				if (ccr == org.dalvero.zipperplus7v2.R.style.AppCompat_NoActionBar_Black900
					|| ccr == org.dalvero.zipperplus7v2.R.style.AppCompat_Black900
					|| ccr == org.dalvero.zipperplus7v2.R.style.AppCompat_Dialog_Black900
					|| ccr == org.dalvero.zipperplus7v2.R.style.AppCompat_AlertDialog_Black900
				) {
					return true;
				}
			} catch (Exception e) {
				// Errors, including any from reading the saved settings, are logged and the method
				// returns false.
				LogUtil.e(e);
			}
		}
		return false;
	}

	public static boolean isLightTheme(final Context context)
	{
		return isUsingLightTheme(context);
	}

	public static boolean isDarkTheme(final Context context)
	{
		// Any context not recognised as light, including null, is reported as dark.
		return !isUsingLightTheme(context);
	}
}
