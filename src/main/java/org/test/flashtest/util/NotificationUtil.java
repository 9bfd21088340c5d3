/*
 * Checks whether the app may show notifications and, if not, asks the user with a dialog that can
 * open the app's notification settings. A dismissal is kept both in a static flag and in shared
 * preferences; areSystemNotificationsEnabled reloads it from preferences, and
 * checkAndRedirectIfNotificationsDisabled stops asking once it is set.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;

public class NotificationUtil {

    private static final String KEY_USER_DISMISSED_NOTI_REQ = "KEY_USER_DISMISSED_NOTI_REQ";
    /**
     * Public and static, so it is shared across the process; nothing in this class sets it back to
     * false.
     */
    public static boolean userDismissedNotificationRequest = false;

    /**
     * Returns true below Android Q or if notifications are enabled for the app.
     * Otherwise loads whether the user already dismissed the notification request.
     *
     * @return true if notifications are enabled or no check is needed.
     */
    public static boolean areSystemNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // checks both system and app notification
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(ImageViewerApp.getInstance());
            boolean isEnabled = notificationManagerCompat.areNotificationsEnabled();
            if (!isEnabled) {
                // The preference is read only while the flag is still false, so after a dismissal
                // in this process it is not read again.
                if (!userDismissedNotificationRequest) {
                    userDismissedNotificationRequest = SharedPref.getPreference(KEY_USER_DISMISSED_NOTI_REQ, Boolean.FALSE).booleanValue();
                }
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the dialog was shown. Calling areSystemNotificationsEnabled before
     * testing the flag matters, because that call is what loads the stored dismissal into it.
     */
    public static boolean checkAndRedirectIfNotificationsDisabled(final Context context) {
        if (context != null && false == areSystemNotificationsEnabled() && !userDismissedNotificationRequest) {
            DialogHelper2.showConfirmDialogWithCancel(context, context.getString(R.string.notice_caption)
                    , context.getString(R.string.notification_permission_needed)
                    , new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            try {
                                // The confirm choice opens the settings screen; a failure is
                                // printed and its message, if any, shown as a toast.
                                OpenAppNotificationSetting.launchAppNotificationSettings(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                                String msg = e.getMessage();
                                if (StringUtils.isNotNull(msg)) {
                                    ToastUtil.show(ImageViewerApp.getInstance(), msg);
                                }
                            }
                        }
                    }
                    , new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            // The cancel choice records the dismissal both in memory and in
                            // preferences, so later checks skip the dialog.
                            userDismissedNotificationRequest = true;
                            SharedPref.setPreference(KEY_USER_DISMISSED_NOTI_REQ, Boolean.TRUE);
                        }
                    });
            return true;
        }
        return false;
    }
}
