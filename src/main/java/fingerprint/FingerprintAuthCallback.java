/*
 * Runs one fingerprint scan through FingerprintManagerCompat and turns the platform callbacks into
 * three simpler events for a FingerprintListener: success, an unrecognized finger, and a readable
 * error message. startAuthentication creates a fresh CancellationSignal and starts the scan only
 * when USE_FINGERPRINT is granted. stopAuthentication cancels through that same stored signal, so
 * it acts on whichever scan was started last. Known error codes are mapped to localized strings
 * from the app resources, and other codes forward the system's own message.
 */
package fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {
    private final String TAG = "FingerprintHandler";
    private Context context;
    private FingerprintListener listener;
    /**
     * Set by startAuthentication and cleared by stopAuthentication; null means there is nothing to
     * cancel.
     */
    private CancellationSignal cancellationSignal;

    public interface FingerprintListener {
        void onSucceeded();
        void onFailed();
        void onErrorMessage(String text);
    }

    public FingerprintAuthCallback(Context context, FingerprintListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startAuthentication(FingerprintManagerCompat fingerprintManagerCompat, FingerprintManagerCompat.CryptoObject crypto) {
        // The signal is created before the permission check, so stopAuthentication still finds a
        // signal to cancel even when no scan was started.
        cancellationSignal = new CancellationSignal();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the method returns silently and the listener gets no callback
            // at all.
            return;
        }

        // Flags 0 and a null handler are passed; the results come back to this object's overrides.
        fingerprintManagerCompat.authenticate(crypto, 0, cancellationSignal, this, null);
    }

    public void stopAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field makes a second stop call do nothing.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int code, CharSequence message) {
        LogUtil.d(TAG, "#onAuthenticationError: ");

        if (message != null && StringUtils.isNotNull(message.toString())) {
            LogUtil.d(TAG, message.toString());
        }

        if (listener != null) {
            // Each mapped code gets a resource string, so the listener sees localized text rather
            // than the system message.
            if (code == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                listener.onErrorMessage(context.getString(R.string.fingerprint_error_lockout));
            } else if (code == FingerprintManager.FINGERPRINT_ERROR_NO_SPACE) {
                listener.onErrorMessage(context.getString(R.string.fingerprint_error_no_space));
            } else if (code == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                listener.onErrorMessage(context.getString(R.string.fingerprint_error_timeout));
            } else if (code == FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE) {
                listener.onErrorMessage(context.getString(R.string.fingerprint_error_hw_not_available));
            } else if (code == FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS) {
                listener.onErrorMessage(context.getString(R.string.fingerprint_error_unable_to_process));
            }
            else if (code == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                // cancellation is not reported to the listener
            } else {
                // Any other code forwards the system message only when it is non-null and passes
                // StringUtils.isNotNull; otherwise the error goes unreported.
                if (message != null && StringUtils.isNotNull(message.toString())) {
                    listener.onErrorMessage(message.toString());
                }
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        LogUtil.d(TAG, "#onAuthenticationFailed: ");
        if (listener != null) {
            // Called when a finger was read but not recognized, as opposed to the error path
            // above.
            listener.onFailed();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints are only logged; the listener is not told about them.
        LogUtil.d(TAG, "#onAuthenticationHelp: ");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // The superclass call runs first, before logging and the listener callback.
        super.onAuthenticationSucceeded(result);
        LogUtil.d(TAG, "#onAuthenticationSucceeded: ");
        if (listener != null) {
            listener.onSucceeded();
        }
    }
}
