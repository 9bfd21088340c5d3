/*
 * Tells whether fingerprint login can be offered. On API 23 and later it requires detected
 * hardware, a granted USE_FINGERPRINT permission and at least one enrolled fingerprint. An
 * exception thrown by any of these checks is logged and the result is false, as it is on any older
 * API level.
 */
package fingerprint;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import org.test.flashtest.util.LogUtil;

public abstract class FingerprintSupport {

    public static boolean isFingerprintAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
                if (fingerprintManagerCompat.isHardwareDetected()) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        if (fingerprintManagerCompat.hasEnrolledFingerprints()) {
                            // The keyguard result is discarded, so the outcome does not depend on
                            // whether the lock screen is secure.
                            keyguardManager.isKeyguardSecure();
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            // reported as unavailable on API 23+ when the checks above fail
            return false;
        }
        // Below API 23 no check runs at all.
        return false;
    }

}
