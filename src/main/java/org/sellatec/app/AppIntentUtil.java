package org.sellatec.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Intents for screens of the system's Settings app.
 */
public class AppIntentUtil {

    /**
     * An intent for the Settings activity className, or null when this device has no such
     * activity.
     */
    public static Intent getActivityIntent(PackageManager pm, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName("com.android.settings", className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return pm.resolveActivity(intent, 0) != null ? intent : null;
    }
}
