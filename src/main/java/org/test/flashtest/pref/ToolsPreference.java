/*
 * Opens the tools settings and keeps them in step with the system and AppSettings. On open, it
 * reads whether WebBrowserDownloadActivity is enabled in the package manager and copies that into
 * AppSettings and preferences. It also sets the vibrate checkbox from AppSettings. Later changes
 * either enable or disable that component or update the vibrate flag.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import gallery.util.ComponentUtils;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.pref.tools.CustomHiddenMenuPreference;
import org.test.flashtest.util.Util;
import org.test.flashtest.webbrowser.WebBrowserDownloadActivity;

import prefs.AppPrefs;

public class ToolsPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CustomHiddenMenuPreference vibrateMenuPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().appTheme == 1)
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.pref_tools));
        addPreferencesFromResource(R.xml.tools_setting);

        // The cast and the later setChecked call expect tools_setting to define this key as a
        // CustomHiddenMenuPreference.
        vibrateMenuPref = (CustomHiddenMenuPreference)findPreference("pref_use_vibrate_hidden_menu_click");

        // Reads the real component state each time the screen opens, so the checkbox matches the
        // package manager and not an older stored value.
        AppSettings.getInstance().enableAllFileDownload = ComponentUtils.isDownloadActivityEnabled(this);
        // This write comes before the listener is registered, so it does not call
        // setComponentState again.
        AppPrefs.setBooleanPref(this, "pref_enable_all_filedownload", AppSettings.getInstance().enableAllFileDownload);

        vibrateMenuPref.setChecked(AppSettings.getInstance().vibrateHiddenMenuClick);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_enable_all_filedownload".equals(key)) {
            // Enables or disables the download activity component to match the new checkbox value.
            ComponentUtils.setComponentState(getPackageManager(), new ComponentName(this, WebBrowserDownloadActivity.class), AppPrefs.getBooleanPref(this, "pref_enable_all_filedownload"));
        }
        else if ("pref_use_vibrate_hidden_menu_click".equals(key)) {
            // Falls back to the current in-memory value if the preference cannot be read.
            AppSettings.getInstance().vibrateHiddenMenuClick = AppPrefs.getBooleanOr(this, "pref_use_vibrate_hidden_menu_click", AppSettings.getInstance().vibrateHiddenMenuClick);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

}
