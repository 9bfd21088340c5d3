package org.test.flashtest.util;

import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Screens choose their light or dark layouts and colours by ThemeUtil (the start page its light
 * page, the folder compare list its black rows): each app style it names is a theme of that kind.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeUtilTest {

    private static void check(int style, boolean light) {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true);
        String name = context.getResources().getResourceEntryName(style);
        assertEquals(name, light, value.data != 0);
        assertEquals(name, light, ThemeUtil.isUsingLightTheme(context));
    }

    @Test
    public void lightAndDarkStylesAreThemesOfThatKind() {
        for (int style : new int[]{R.style.Theme_AppCompat_Light_NoActionBar_Dark, R.style.Theme_AppCompat_Light_Dark,
                R.style.AppCompat_NoActionBar_White, R.style.Theme_AppCompat_Light_CustomOptionMenu, R.style.MainActivityTheme,
                R.style.MainActivity_ActionBar_Theme, R.style.Theme_AppCompat_Light_Dialog_Lunars,
                R.style.Theme_AppCompat_Light_NoActionBar_Lunars, R.style.Theme_UnZipWorkingMgrDialog, R.style.Theme_DialogCommonSkin}) {
            check(style, true);
        }
        for (int style : new int[]{R.style.Theme_AppCompat_NoActionBar_Lunars, R.style.AppCompat_NoActionBar_Black900,
                R.style.AppCompat_Black900, R.style.AppCompat_Dialog_Black900, R.style.AppCompat_AlertDialog_Black900}) {
            check(style, false);
        }
    }

    /** A screen's AppCompat wrapper (a dialog's or toolbar's context) read first leaves the activities' themes readable. */
    @Test
    public void activityThemeIsReadAfterAnAppCompatWrapper() {
        ContextThemeWrapper activity = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppCompat_Black900);
        assertEquals("AppCompat_NoActionBar_White", ThemeUtil.getThemeName(new androidx.appcompat.view.ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), R.style.AppCompat_NoActionBar_White)));
        assertEquals("AppCompat_Black900", ThemeUtil.getThemeName(activity));
        assertTrue(ThemeUtil.isUsingMoreDarkTheme(activity));
    }
}
