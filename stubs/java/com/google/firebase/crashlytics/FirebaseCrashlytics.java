// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, Google's Maven only;
// it reports to Firebase's servers, which can't be had here). Nothing is sent anywhere: log lines
// and recorded exceptions go to the device log while collection is enabled, custom keys are kept
// in memory.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new ConcurrentHashMap<>();
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        if (collectionEnabled) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled && throwable != null) {
            Log.w(TAG, "non-fatal exception, keys " + customKeys, throwable);
        }
    }

    public void setCustomKey(String key, String value) {
        if (key != null) {
            customKeys.put(key, String.valueOf(value));
        }
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, Integer.toString(value));
    }
}
