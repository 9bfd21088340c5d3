/*
 * Forwards exceptions and breadcrumb messages to Firebase Crashlytics, logging and swallowing any
 * failure of the reporting itself so callers never see it throw.
 */
package org.test.flashtest.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseUtil {
    /**
     * realCause is logged first so it is attached as context to the recorded exception.
     */
    public static void reportException(Exception ex, String realCause) {
        try {
            if (StringUtils.isNotNull(realCause)) {
                FirebaseCrashlytics.getInstance().log(realCause);
            }
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public static void sendLog(String msg) {
        try {
            if (StringUtils.isNotNull(msg)) {
                FirebaseCrashlytics.getInstance().log(msg);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}
