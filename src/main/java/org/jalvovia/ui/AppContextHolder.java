package org.jalvovia.ui;

import android.content.Context;

/**
 * The application context for the HTTP server's static helpers.
 */
public class AppContextHolder {
    private static Context context;

    public static Context get() {
        return context;
    }

    public static void set(Context context) {
        AppContextHolder.context = context;
    }
}
