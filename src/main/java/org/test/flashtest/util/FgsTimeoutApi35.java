/*
 * Tells the user, on API 35 and later, that a foreground-service timeout stopped work, and
 * notifyTimeout is the single entry point for the helpers below. It drops repeat calls within ten
 * seconds using a shared timestamp guarded by a lock. It then opens a notice screen when the app
 * process is in the foreground, and falls back to a status-bar notification when it isn't or when
 * the screen fails to start. Failures inside the helpers are logged rather than thrown.
 */
package org.test.flashtest.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.dalvero.myedit.R;

import org.test.flashtest.serviceback.FgsTimeoutNoticeActivity;

/***
 * FGS 타임아웃 사용자 안내 (API 35+).
 */
public final class FgsTimeoutApi35 {

    private static final String TAG = "FgsTimeoutApi35";

    /**
     * Used as the notification id and as the PendingIntent request code; postNotification also
     * looks for it among active notifications to avoid posting twice.
     */
    public static final int NOTIFICATION_ID = 9035;

    /** 이 시간 내 중복 안내 방지 (ms). */
    private static final long DEDUP_WINDOW_MS = 10_000L;

    /**
     * Guards sLastNoticeTime so concurrent calls can't both pass the dedup check; a stored value
     * of 0 means no notice has been given yet.
     */
    private static final Object sLock = new Object();
    private static long sLastNoticeTime = 0;

    private FgsTimeoutApi35() {}

    public static void notifyTimeout(Context context) {
        // Below API 35 or with no context the call does nothing and leaves the timestamp
        // untouched.
        if (Build.VERSION.SDK_INT < 35 || context == null) return;

        synchronized (sLock) {
            // elapsedRealtime is monotonic, so wall-clock changes can't reopen or extend the
            // window. Example: a notice at 5,000 ms blocks a call at 12,000 ms (7,000 < 10,000)
            // but not one at 16,000 ms.
            long now = SystemClock.elapsedRealtime();
            if (sLastNoticeTime != 0 && (now - sLastNoticeTime) < DEDUP_WINDOW_MS) {
                LogUtil.d(TAG, "notifyTimeout() - 이미 안내함, 무시");
                return;
            }
            // The timestamp is stored before anything is shown, so a call inside the window is
            // skipped even if this attempt later fails to display.
            sLastNoticeTime = now;
        }

        // Prefers the application context so no activity is held; this is why the notice activity
        // must be started with NEW_TASK.
        final Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;

        // Short-circuit: the activity is only tried in the foreground, and a false return from it
        // still leads to the notification.
        if (isAppInForeground() && startNoticeActivity(appContext)) {
            return;
        }
        postNotification(appContext);
    }

    @RequiresApi(35)
    private static boolean isAppInForeground() {
        try {
            // getMyMemoryState fills the passed object with this process's state; only
            // IMPORTANCE_FOREGROUND counts, and any exception is treated as background.
            ActivityManager.RunningAppProcessInfo myInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myInfo);
            return myInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }

    @RequiresApi(35)
    private static void postNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Returns early while a notification with the same id is still showing, so repeated
            // timeouts don't stack or re-alert.
            StatusBarNotification[] active = nm.getActiveNotifications();
            if (active != null) {
                for (StatusBarNotification sbn : active) {
                    if (sbn.getId() == NOTIFICATION_ID) return;
                }
            }

            String channelId = "7zipper_channel_id";
            String channelName = "7Zipper Channel";
            // Creating the channel on every post is harmless, since the system keeps an existing
            // channel with this id.
            nm.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));

            String title = context.getString(R.string.app_name);
            String content = context.getString(org.dalvero.zipperplus7v2.R.string.msg_fgs_timeout_work_stopped);

            Intent intent = new Intent(context, FgsTimeoutNoticeActivity.class);
            // FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held under
            // this request code.
            PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setSmallIcon(org.dalvero.zipperplus7v2.R.drawable.zipper_icon)
                    .setColor(0x8000)
                    .setContentIntent(pi)
                    .setWhen(System.currentTimeMillis())
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            nm.notify(NOTIFICATION_ID, nb.build());
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @RequiresApi(35)
    private static boolean startNoticeActivity(Context context) {
        try {
            Intent i = new Intent(context, FgsTimeoutNoticeActivity.class);
            // NEW_TASK is required because the context passed in is the application context, not
            // an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }
}
