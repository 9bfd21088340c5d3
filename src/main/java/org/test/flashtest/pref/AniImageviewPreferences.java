/*
 * Shows the image viewer settings and keeps the summaries of five list settings showing their
 * selected entry. onCreate fills each summary once from the stored value, and
 * onSharedPreferenceChanged rebuilds the summary for whichever of those keys changed, using the
 * same format. The listener is registered on the screen's SharedPreferences in onCreate and
 * unregistered in onDestroy, so updates arrive only while the activity exists.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.TextUtils;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.Util;

public class AniImageviewPreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // change theme
        if (AppSettings.getInstance().appTheme == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.ani_imageview_setting);

        // Registering before the summaries are filled causes no callbacks, since nothing below
        // writes to the preferences.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // A summary is the base text plus " (*" plus the entry label plus ")", e.g. base
        // "Animation" and entry "Fade" give "Animation (*Fade)". getEntry returns null when the
        // stored value matches none of the list's values, and then the summary from the XML is
        // left as it is.
        ListPreference dpref = (ListPreference) findPreference("animationtype");
        if (dpref != null) {
            CharSequence entry = dpref.getEntry();
            if (entry != null) {
                String txt = entry.toString();
                // Only this key also skips an empty entry label; the other four accept any
                // non-null entry.
                if (!TextUtils.isEmpty(txt)) {
                    txt = getString(R.string.pref_animation_summary) + " (*" + txt + ")";
                    dpref.setSummary(txt);
                }
            }
        }

        // The rotation, orientation, quality and sort lists below follow the same null checks and
        // format.
        dpref = (ListPreference) findPreference("screen_rotate_key");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_imgrotate_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }

        dpref = (ListPreference) findPreference("screen_orientation_key");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_imgorient_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }

        dpref = (ListPreference) findPreference("pref_image_quality_key");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_imgquality_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }

        dpref = (ListPreference) findPreference("pref_img_sorts_key");
        if (dpref != null) {
            CharSequence cs = dpref.getEntry();
            if (cs != null) {
                String txt = getString(R.string.pref_img_sort_summary) + " (*" + cs + ")";
                dpref.setSummary(txt);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; after this no further summary updates arrive.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys other than these five are ignored. Each branch repeats the onCreate formatting for
        // its key, so a change to one format has to be made in both places.
        if ("animationtype".equals(key)) {
            // Looked up again because the activity keeps no field for it; when the ListPreference
            // itself stores a new value, getEntry already returns the new label by the time this
            // runs.
            ListPreference dpref = (ListPreference) findPreference("animationtype");
            if (dpref != null) {
                CharSequence entry = dpref.getEntry();
                if (entry != null) {
                    String txt = entry.toString();
                    if (!TextUtils.isEmpty(txt)) {
                        txt = getString(R.string.pref_animation_summary) + " (*" + txt + ")";
                        dpref.setSummary(txt);
                    }
                }
            }
        }
        else if ("screen_rotate_key".equals(key)) {
            ListPreference dpref = (ListPreference) findPreference("screen_rotate_key");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_imgrotate_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("screen_orientation_key".equals(key)) {
            ListPreference dpref = (ListPreference) findPreference("screen_orientation_key");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_imgorient_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("pref_image_quality_key".equals(key)) {
            ListPreference dpref = (ListPreference) findPreference("pref_image_quality_key");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_imgquality_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
        else if ("pref_img_sorts_key".equals(key)) {
            ListPreference dpref = (ListPreference) findPreference("pref_img_sorts_key");
            if (dpref != null) {
                CharSequence cs = dpref.getEntry();
                if (cs != null) {
                    String txt = getString(R.string.pref_img_sort_summary) + " (*" + cs + ")";
                    dpref.setSummary(txt);
                }
            }
        }
    }
}
