package org.test.flashtest.util;

import android.app.Activity;

/**
 * ActivityUtil's liveness checks under the names other screens use.
 */
public class ActivityUtils extends ActivityUtil {

    /**
     * A null, finishing or destroyed activity is invalid.
     */
    public static boolean isInvalid(Activity activity) {
        return isActivityDestroyed(activity);
    }

    public static boolean isFinished(Activity activity) {
        return isActivityDestroyed(activity);
    }

    public static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing();
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActivityAlive(Activity activity) {
        return isAlive(activity);
    }
}
