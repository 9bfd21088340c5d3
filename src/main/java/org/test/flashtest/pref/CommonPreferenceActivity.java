/*
 * Base for the app's settings screens: it applies the white theme for theme values 2 and 3 before
 * the superclass builds the window, then records whether a light theme is in effect.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ThemeUtil;

@SuppressWarnings("deprecation")
public class CommonPreferenceActivity extends PreferenceActivity {
    protected boolean usingLightTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = AppSettings.getInstance().appTheme;
        if (theme == 2 || theme == 3) {
            setTheme(R.style.AppCompat_NoActionBar_White);
        }
        super.onCreate(savedInstanceState);
        // Read after super.onCreate so the theme set by this class or by a subclass is already
        // applied.
        usingLightTheme = ThemeUtil.isUsingLightTheme(this);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(name, context, attrs);
        if (view != null) {
            return view;
        }
        return null;
    }
}
