/*
 * Reads and writes boolean flags in the application's default SharedPreferences, under keys the
 * caller supplies.
 */
package org.test.flashtest.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.test.flashtest.ImageViewerApp;

public class CommonPreferenceUtil {

    public static boolean getSharedPrefValue(String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImageViewerApp.getInstance());
        // A key that was never stored reads as false.
        return prefs.getBoolean(key, false);
    }

    public static void putSharedPrefValue(String key, boolean value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ImageViewerApp.getInstance());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory value at once and writes it to disk in the background.
        editor.apply();
    }
}
