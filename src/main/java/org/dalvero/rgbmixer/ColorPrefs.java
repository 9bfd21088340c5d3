package org.dalvero.rgbmixer;

import android.content.Context;
import android.content.SharedPreferences;

/** The RGB mixer's saved channel values (0..255), kept in the app's shared preferences. */
public class ColorPrefs {
    private static final String PREFS_NAME = "rgb_mixer";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int loadValue(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static int getInt(String key, Context context) {
        return loadValue(key, context);
    }

    public static void saveValue(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
