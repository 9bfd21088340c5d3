package shadows;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDataObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's freeStorageAndNotify does nothing and never calls the observer back. On a device only the system
 * holds CLEAR_APP_CACHE: an app that asks is refused, and the app's own fallback runs.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowClearAppCache extends ShadowApplicationPackageManager {
    @Override
    @Implementation
    protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
        throw new SecurityException("Neither user nor current process has android.permission.CLEAR_APP_CACHE.");
    }
}
