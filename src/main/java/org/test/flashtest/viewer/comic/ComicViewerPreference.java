/*
 * Settings screen for the comic viewer. Before loading the preference XML it stores true for
 * pref_cv_move_lastpos when that key has never been saved. It then adds the current entry of the
 * image-sort list to that list's summary. The change listener is registered in onCreate and
 * unregistered in onDestroy; its callback does nothing.
 */
package org.test.flashtest.viewer.comic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.pref.CommonPreferenceActivity;

import prefs.AppPrefs;

public class ComicViewerPreference extends CommonPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.fun_comic_viewer));
        if (!AppPrefs.hasKey(this, "pref_cv_move_lastpos")) {
            AppPrefs.setBooleanPref(this, "pref_cv_move_lastpos", true);
        }

        this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.comic_viewer_setting);

        ListPreference customImgSorts = (ListPreference) this.findPreference("pref_cv_img_sorts_key");
        if (customImgSorts != null) {
            CharSequence sums = customImgSorts.getEntry();
            if (sums != null) {
                // Example: if the chosen entry is "Name", the summary becomes the sort summary
                // text followed by " (*Name)". The text is set once here and is not updated after
                // a change.
                customImgSorts.setSummary(getString(R.string.pref_img_sort_summary) + " (*" + sums + ")");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

}
