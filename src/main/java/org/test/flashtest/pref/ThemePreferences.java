/*
 * Shows the theme choice and reacts when it changes. onCreate first makes sure "APP_THEME" holds a
 * string, writing "0" when it is empty, and shows the chosen entry as the list summary. A change
 * parses the new value into AppSettings.appTheme, refreshes the summary, resets the stored
 * background and font colours to match, and shows a restart toast. The listener is added in
 * onCreate and removed in onDestroy.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.widget.Toast;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

public class ThemePreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().appTheme == 1)
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.pref_theme));

        String value = AppPrefs.getStringOr(this, "APP_THEME", "");
        // A missing or empty value becomes "0", which gives the later Integer.parseInt a number to
        // work with.
        if (TextUtils.isEmpty(value)) {
            AppPrefs.setStringPref(this, "APP_THEME", "0");
        }
        else {
            try {
                // The parse only checks the value. A failure is logged and the stored text is left
                // as it is.
                Integer.parseInt(value);
            }
            catch (Exception e) {
                LogUtil.e(e);
            }
        }

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.theme_setting);

        // set theme summary
        ListPreference listPref = (ListPreference)findPreference("APP_THEME");
        if (listPref != null) {
            // getEntry returns the label that belongs to the stored value. It is null when the
            // value matches none of the entry values, and then the summary is left unchanged.
            CharSequence entry = listPref.getEntry();
            if (entry != null) {
                listPref.setSummary(" *" + entry);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("APP_THEME".equals(key)) {
            // Uses "0" when the key has no value.
            AppSettings.getInstance().appTheme = Integer.parseInt(AppPrefs.getStringOr(this, "APP_THEME", "0"));

            // set theme summary
            ListPreference listPref = (ListPreference)findPreference("APP_THEME");
            if (listPref != null) {
                CharSequence entry = listPref.getEntry();
                if (entry != null) {
                    listPref.setSummary(" *" + entry);
                }
            }

            // Themes 0 and 1 get a black background with white text, and themes 2 and 3 get the
            // reverse. Each colour is set both in memory and in preferences. Any other number
            // leaves the colours as they are.
            switch (AppSettings.getInstance().appTheme) {
                case 0:
                case 1:
                    AppSettings.getInstance().backColor = Color.BLACK;
                    AppPrefs.setIntPref(this, "pref_back_textcolor", Color.BLACK);

                    AppSettings.getInstance().fontColor = Color.WHITE;
                    AppPrefs.setIntPref(this, "pref_font_textcolor", Color.WHITE);
                    break;
                case 2:
                case 3:
                    AppSettings.getInstance().backColor = Color.WHITE;
                    AppPrefs.setIntPref(this, "pref_back_textcolor", Color.WHITE);

                    AppSettings.getInstance().fontColor = Color.BLACK;
                    AppPrefs.setIntPref(this, "pref_font_textcolor", Color.BLACK);
                    break;
            }

            // The new theme is only saved here, so the user is told it applies after a restart.
            ToastUtil.show(this, getString(R.string.pref_primary_back_available_after_restarting), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy, unlike the other settings screens.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}
