package tools;

import java.io.File;

/**
 * The switch for changing system folders (root access) that the file browser settings show:
 * available where the device has an su binary, enabled as the user sets it.
 */
public class Md5Calculator {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    private static volatile boolean enabled;

    public static boolean isAvailable() {
        for (String p : SU_PATHS) {
            if (new File(p).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEnabled() {
        return enabled && isAvailable();
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
