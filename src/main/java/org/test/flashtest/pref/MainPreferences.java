/*
 * Copies changes to the file-open and editor settings into AppSettings while this screen is open.
 * The listener is registered in onCreate and removed in onDestroy. Each watched key updates its
 * matching in-memory flag, and the editor checkbox also writes a second preference holding the
 * opposite value.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

public class MainPreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckBoxPreference textCheckBox;
    private CheckBoxPreference imgCheckBox;
    private CheckBoxPreference zipCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().appTheme == 1)
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.pref_fileopen));
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.main_setting);

        textCheckBox = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_TEXT_KEY");
        imgCheckBox = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_IMG_KEY");
        zipCheckBox = (CheckBoxPreference)findPreference("PREF_OPEN_WITH_ZIP_KEY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("PREF_OPEN_WITH_TEXT_KEY")) {
            // Reads the value that was just written. If it cannot be read, the current in-memory
            // value is kept. The two branches below follow the same pattern.
            AppSettings.getInstance().openWithText = AppPrefs.getBooleanOr(this, "PREF_OPEN_WITH_TEXT_KEY", AppSettings.getInstance().openWithText);
        }
        else if (key.equals("PREF_OPEN_WITH_IMG_KEY")) {
            AppSettings.getInstance().openWithImage = AppPrefs.getBooleanOr(this, "PREF_OPEN_WITH_IMG_KEY", AppSettings.getInstance().openWithImage);
        }
        else if (key.equals("PREF_OPEN_WITH_ZIP_KEY")) {
            AppSettings.getInstance().openWithZip = AppPrefs.getBooleanOr(this, "PREF_OPEN_WITH_ZIP_KEY", AppSettings.getInstance().openWithZip);
        }
        else if (key.equals("PREF_EDIT_WITH_ABCEDIT_KEY")) {
            // Stores the inverse under a second key. For example, checking
            // PREF_EDIT_WITH_ABCEDIT_KEY (true) writes false to "fb_not_use_abceditor".
            AppPrefs.setBooleanPref(this, "fb_not_use_abceditor", !AppPrefs.getBooleanPref(this, "PREF_EDIT_WITH_ABCEDIT_KEY"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen language after a configuration change.
        Util.changeLanguage(this);
    }

}
