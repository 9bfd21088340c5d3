/*
 * Appends a message to the Crashlytics log and logs locally if that call throws.
 */
package org.test.flashtest.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsUtil {

    public static void sendErrorMsg(String msg) {
        try {
            FirebaseCrashlytics.getInstance().log(msg);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
