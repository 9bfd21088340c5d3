/*
 * Stores and reads typed values in one private SharedPreferences file, choosing the getter or
 * putter from the runtime class of the value passed. Only String, Boolean, Integer, Float and Long
 * are handled; any other type, including null, throws IllegalArgumentException.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.test.flashtest.ImageViewerApp;

public class SharedPref {

    private static final String USER_PREFS = "My_UserPreferences";

    /**
     * Opened once when the class is first used, so ImageViewerApp.getInstance() must already
     * return the application by then.
     */
    private static SharedPreferences sharedPreferences = ImageViewerApp.getInstance().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);

    // Get preference with default value based on type
    @SuppressWarnings("unchecked")
    public static <T> T getPreference(String key, T defaultValue) {
        // The default value also picks the type: getPreference("k", 0) reads an int, while
        // getPreference("k", 0L) reads a long. If the stored value under the key has another type,
        // SharedPreferences throws ClassCastException.
        if (defaultValue instanceof String) {
            return (T) sharedPreferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(sharedPreferences.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(sharedPreferences.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) Float.valueOf(sharedPreferences.getFloat(key, (Float) defaultValue));
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(sharedPreferences.getLong(key, (Long) defaultValue));
        } else {
            throw new IllegalArgumentException("Unsupported type");
        }
    }

    // Set preference based on type
    public static <T> void setPreference(String key, T value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            throw new IllegalArgumentException("Unsupported type");
        }
        // apply writes to disk asynchronously and reports no result; reads made right afterwards
        // still see the new value in memory.
        editor.apply();
    }
}
