/*
 * Small static helpers for activities: a back-press callback that finishes the activity on API 33
 * and later, two edge-to-edge methods with empty bodies, and liveness checks. A null or finishing
 * activity counts as destroyed, and a context that is not an Activity counts as alive.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class ActivityUtil {
    /**
     * Edge-to-edge handling placeholder; intentionally a no-op.
     */
    public static void setupMandatoryEdgeToEdge(Activity targetActivity) {
    }

    /**
     * Adds a back-press callback that finishes the activity on Android 13 (API 33) and later.
     */
    public static void addCallBackOnBackPressed(AppCompatActivity targetActivity) {
        // Below API 33 no callback is added, so back handling stays as the activity defines it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Passing true creates the callback already enabled, so it handles back presses as
            // soon as it is added.
            final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppCompatActivity activity = targetActivity;
                activity.finish();
                }
            };
            targetActivity.getOnBackPressedDispatcher().addCallback(callback);
        }
    }

    public static void setupEdgeToEdgeHandling(Activity targetActivity) {
        // No-op
        return;
    }

    public static boolean isActivityDestroyed(Activity actvt) {
        // The default of true is what the method returns if the checks below throw.
        boolean destroyed = true;
        try {
            // Null or finishing counts as destroyed without calling isDestroyed; only a live,
            // non-finishing activity is checked further.
            destroyed = !(actvt != null && !actvt.isFinishing());
            if (!destroyed) {
                destroyed = actvt.isDestroyed();
            }
        } catch (NullPointerException exception) {
            LogUtil.e( exception);
        }
        return destroyed;
    }

    public static boolean isAlive(Activity actvt) {
        return !isActivityDestroyed(actvt);
    }

    public static boolean isContextDestroyed(Context context) {
        if (context == null) {
            return true;
        } else if (context instanceof Activity) {
            return isActivityDestroyed((Activity)context);
        }
        // A non-null context that is not an Activity, such as an application context, is reported
        // as not destroyed.
        return false;
    }
}
