package settings;

import android.content.Context;

/**
 * The Wi-Fi transfer receiver's state: the application context, the access key a sender must
 * give, and whether a session is active.
 */
public class ServerSettings {
    private static Context context;
    private static String accessKey;
    private static boolean active;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ServerSettings.context = context;
    }

    public static String getAccessKey() {
        return accessKey;
    }

    public static void setAccessKey(String accessKey) {
        ServerSettings.accessKey = accessKey;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        ServerSettings.active = active;
    }

    private static boolean serverEnabled;

    public static boolean isServerEnabled() {
        return serverEnabled;
    }

    public static void setServerEnabled(boolean enabled) {
        serverEnabled = enabled;
    }

    /** The name this device gives itself in chat messages. */
    public static String getTarget() {
        return android.os.Build.MODEL;
    }
}
