/*
 * Shows the zip settings, namely the name encoding, the compression level and the media scan after
 * extraction, and copies their changes into AppSettings. Both list preferences show their chosen
 * entry as a summary, set in onCreate and again on each change. The media scan preference is first
 * filled from AppSettings, then the listener is registered, and it is removed in onDestroy.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;

import java.util.zip.Deflater;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

public class ZipPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Returns the text between the first '(' and the last ')'. For example, "Name (abc)" gives
     * "abc". The text comes back unchanged when '(' is at index 0 or missing, or when no ')'
     * follows it, so "(abc)" stays "(abc)". Null and empty input give "".
     */
    public static String extractInsideParentheses(String text) {
        if (text == null || text.length() == 0)
            return "";
        int start = text.indexOf('(');
        int end = text.lastIndexOf(')');
        if (start > 0 && end > start)
            text = text.substring(start + 1, end);
        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppSettings.getInstance().appTheme == 1)
            this.setTheme(R.style.AppCompat_NoActionBar_Black900);
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.pref_zip));

        addPreferencesFromResource(R.xml.zip_setting);

        ListPreference listPref = (ListPreference)findPreference("pref_zip_encoding2");
        if (listPref != null) {
            CharSequence entry = listPref.getEntry();
            if (entry != null) {
                listPref.setSummary(" *" + entry);
            }
        }

        ListPreference compressLevePref = (ListPreference)findPreference("pref_compress_level_key");
        if (compressLevePref != null) {
            CharSequence entry = compressLevePref.getEntry();
            if (entry != null) {
                compressLevePref.setSummary(" *" + entry);
            }
        }

        // The in-memory value is written out before the listener exists, so this write does not
        // loop back into onSharedPreferenceChanged.
        AppPrefs.setBooleanPref(this, "pref_start_media_scan_extracted", AppSettings.getInstance().startMediaScan);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_zip_encoding2".equals(key)) {
            // The encoding comes from AppPrefs, with "UTF-8" as the fallback when none is stored.
            AppSettings.getInstance().zipEncoding = AppPrefs.getInstance().getZipEncoding(this, "UTF-8");
            ListPreference listPref = (ListPreference)findPreference("pref_zip_encoding2");
            if (listPref != null) {
                CharSequence entry = listPref.getEntry();
                if (entry != null) {
                    listPref.setSummary(" *" + entry);
                }
            }
        }
        else if ("pref_compress_level_key".equals(key)) {
            // Stored as a string and parsed to an int. When it is missing,
            // Deflater.DEFAULT_COMPRESSION (-1) is used.
            AppSettings.getInstance().compressLevel = Integer.parseInt(AppPrefs.getStringOr(this, "pref_compress_level_key", String.valueOf(Deflater.DEFAULT_COMPRESSION)));
            ListPreference listPref = (ListPreference)findPreference("pref_compress_level_key");
            if (listPref != null) {
                CharSequence entry = listPref.getEntry();
                if (entry != null) {
                    listPref.setSummary(" *" + entry);
                }
            }
        }
        else if ("pref_start_media_scan_extracted".equals(key)) {
            // Falls back to the current in-memory value if the preference cannot be read.
            AppSettings.getInstance().startMediaScan = AppPrefs.getBooleanOr(this, "pref_start_media_scan_extracted", AppSettings.getInstance().startMediaScan);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen language after a configuration change.
        Util.changeLanguage(this);
    }

}
