/*
 * Serves as the top-level settings screen: it loads one preference layout, looks up eight entries
 * by key and registers itself as their click listener. A click is matched by object identity
 * against the stored fields and opens the matching sub-screen activity. The dark theme is chosen
 * before the superclass sets up the window, and the app language is reapplied whenever the
 * configuration changes.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.text.LongText.ActTextPreference;

public class AllPreferences extends CommonPreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Each field holds the exact Preference object found in onCreate, so onPreferenceClick can
     * compare with == instead of by key.
     */
    Preference fileOpenPref;
    Preference textViewerPref;
    Preference imageViewerPref;
    Preference zipPref;
    Preference toolsPref;
    Preference fileBrowserPref;
    Preference languagePref;
    Preference themePref;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after the superclass has applied the new configuration, then reapplies the language
        // through Util.changeLanguage.
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // change theme
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_setting));

        addPreferencesFromResource(R.xml.all_setting);

        // Each key must exist in R.xml.all_setting, because the returned Preference is used
        // without a null check.
        fileOpenPref = findPreference("pref_fileopen_screen");
        fileOpenPref.setOnPreferenceClickListener(this);

        textViewerPref = findPreference("pref_textviewer_screen");
        textViewerPref.setOnPreferenceClickListener(this);

        imageViewerPref = findPreference("pref_imageviewer_screen");
        imageViewerPref.setOnPreferenceClickListener(this);

        zipPref = findPreference("pref_zip_screen");
        zipPref.setOnPreferenceClickListener(this);

        toolsPref = findPreference("pref_tools");
        toolsPref.setOnPreferenceClickListener(this);

        fileBrowserPref = findPreference("pref_filebrowser_screen");
        fileBrowserPref.setOnPreferenceClickListener(this);

        languagePref = findPreference("pref_language_set");
        languagePref.setOnPreferenceClickListener(this);

        themePref = findPreference("pref_theme_set");
        themePref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fileOpenPref == preference) {
            startActivity(new Intent(this, MainPreferences.class));
        }
        else if (textViewerPref == preference) {
            startActivity(new Intent(this, ActTextPreference.class));
        }
        else if (imageViewerPref == preference) {
            startActivity(new Intent(this, AniImageviewPreferences.class));
        }
        else if (zipPref == preference) {
            startActivity(new Intent(this, ZipPreference.class));
        }
        else if (toolsPref == preference) {
            startActivity(new Intent(this, ToolsPreference.class));
        }
        else if (fileBrowserPref == preference) {
            startActivity(new Intent(this, FileBrowserPreference.class));
        }
        else if (languagePref == preference) {
            startActivity(new Intent(this, LanguagePreferences.class));
        }
        else if (themePref == preference) {
            startActivity(new Intent(this, ThemePreferences.class));
        }
        // False reports the click as not consumed, whichever branch ran.
        return false;
    }
}
