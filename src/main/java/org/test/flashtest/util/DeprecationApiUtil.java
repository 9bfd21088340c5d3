/*
 * Calls Notification.setLatestEventInfo through reflection, but only on releases below API 22.
 */
package org.test.flashtest.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class DeprecationApiUtil {
    private static final String TAG = "DeprecationApiUtil";

    public static void setLatestEventInfo(Notification notification, Context context, CharSequence contentTitle,
                                          CharSequence contentText, PendingIntent contentIntent) {
        try {
            // Reflection avoids a compile-time reference to the method. Any lookup or invocation
            // failure, including Error subclasses, is caught as Throwable and logged.
            if (Build.VERSION.SDK_INT < 22) {
                Method defaultMethod = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                // Passes the application context rather than the caller's context.
                defaultMethod.invoke(notification, context.getApplicationContext(), contentTitle, contentText, contentIntent);
            }
        } catch (Throwable th) {
            LogUtil.e(TAG, "Method not found", th);
        }
    }
}
