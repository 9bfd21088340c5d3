/*
 * Feeds crash-report metadata to Firebase Crashlytics. init and updateVersion set custom keys,
 * logException records throwables, and addTrace keeps a rolling trail of recent labels. One shared
 * instance holds a debug flag and the trail queue. The flag starts false and is set only when init
 * or updateVersion reads the app's debuggable bit. As a result, logException or addTrace calls
 * made before either of those report even from a debug build.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public class CrashlyticsManager {

    /**
     * Caps the number of entries kept in mViewList; adding a 21st entry evicts the oldest one.
     */
    private static final int SIZE_VIEW = 20;
    private static final String KEY_BUILD_TIME = "BUILD_TIME";
    private static final String KEY_ERROR_TIME = "ERROR_TIME";
    private static final String KEY_WEB_VIEW = "WEB_VIEW";
    private static final String KEY_PREV_VER_CODE = "PREV_VER_CODE";
    private static final String KEY_TRACE = "TRACE";
    private static final String KEY_UPDATED_TIME = "UPDATED_TIME";

    /**
     * Written only by checkDebug. When it is true, every reporting method does nothing.
     */
    private boolean DEBUG = false;
    private Queue<String> mViewList = new LinkedList<>();

    private static CrashlyticsManager sInstance;

    public static CrashlyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new CrashlyticsManager();
        }
        return sInstance;
    }

    private void checkDebug(Context context) {
        try {
            // A non-zero FLAG_DEBUGGABLE bit marks a debuggable build, which disables reporting.
            // If this read throws, the previous value is kept.
            DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * 발생시간을 조사한다.
     */
    private String getCurrentDate() {
        try {
            Date currentDate = new java.util.Date();
            // The fixed Korean locale keeps the digits and separators of the year.month.day text
            // independent of the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
            return sdf.format(currentDate);
        } catch (Exception e) {
            return "";
        }
    }

    private String getCurrentTime() {
        try {
            Date currentDate = new Date();
            // Produces a bracketed 24-hour time, which addTrace appends to each trail entry.
            SimpleDateFormat sdf = new SimpleDateFormat("[HH:mm:ss]", Locale.KOREA);
            return sdf.format(currentDate);
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isEnabled() {
        return !DEBUG;
    }

    public void init(final Context context, final String buildTime) {
        checkDebug(context);

        if (isEnabled()) {
            // collection data by default
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            try {
                // Looks up the system WebView package by name. If it is not installed, the lookup
                // throws NameNotFoundException, which is logged, and the key is skipped.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
                if (!TextUtils.isEmpty(packageInfo.versionName)) {
                    FirebaseCrashlytics.getInstance().setCustomKey(KEY_WEB_VIEW, packageInfo.versionName);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            FirebaseCrashlytics.getInstance().setCustomKey(KEY_BUILD_TIME, buildTime);
            // Stamps the day on which init ran under the error-time key.
            FirebaseCrashlytics.getInstance().setCustomKey(KEY_ERROR_TIME, getCurrentDate());
        }
    }

    public void updateVersion(final Context context, final int versionCode) {
        checkDebug(context);

        if (isEnabled()) {
            // collection data by default
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            FirebaseCrashlytics.getInstance().setCustomKey(KEY_PREV_VER_CODE, versionCode);

            try {
                // A formatting failure is swallowed, and the updated-time key is simply left
                // unset.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.KOREA);
                FirebaseCrashlytics.getInstance().setCustomKey(KEY_UPDATED_TIME, sdf.format(new java.util.Date()));
            } catch (Exception e) {
            }
        }
    }

    public void logException(Throwable e) {
        if (isEnabled()) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
    }

    public void addTrace(final String value) {
        if (isEnabled()) {

            try {
                // The oldest entry is removed before the add, so the queue never holds more than
                // SIZE_VIEW entries afterwards.
                if (mViewList != null) {
                    if (mViewList.size() >= SIZE_VIEW) {
                        mViewList.remove();
                    }

                    mViewList.add(value + getCurrentTime());

                    StringBuilder concatViewText = new StringBuilder();
                    int outerSize = mViewList.size();
                    int sizeIndex = 0;

                    // Joins the entries with " - ", e.g. entries A and B give "A[time] - B[time]".
                    // A separator follows each entry except the last one counted.
                    for (String viewName : mViewList) {
                        if (!TextUtils.isEmpty(viewName)) {
                            concatViewText.append(viewName);

                            if ((outerSize - 1) > sizeIndex) {
                                concatViewText.append(" - ");
                            }

                            sizeIndex++;
                        }
                    }

                    FirebaseCrashlytics.getInstance().setCustomKey(KEY_TRACE, concatViewText.toString());
                }
            } catch (ConcurrentModificationException e) {
                LogUtil.e(e);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
