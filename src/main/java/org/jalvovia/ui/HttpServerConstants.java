package org.jalvovia.ui;

import android.content.Context;

/**
 * The HTTP file server's settings: where they are kept, the default port and the version of the
 * bundled upload page (assets/plupload.zip).
 */
public class HttpServerConstants {
    public static final int pluploadVersion = 1;

    public static String getPrefsName() {
        return "http_server";
    }

    public static int getPrefsMode() {
        return Context.MODE_PRIVATE;
    }

    public static int getDefaultPort() {
        return 8080;
    }

    /**
     * Stores the port that HttpServerService listens on when it starts next.
     */
    public static void setPort(int port) {
        AppContextHolder.get().getSharedPreferences(getPrefsName(), getPrefsMode()).edit().putInt("portNum", port).apply();
    }
}
