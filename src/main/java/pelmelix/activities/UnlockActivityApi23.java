/*
 * Adds fingerprint unlocking to the unlock screen on devices where FingerprintSupport reports it
 * available. An attempt starts when the user taps the fingerprint icon, or on resume if the launch
 * extra asked for it or an earlier attempt exists. startFingerprintAuth generates an AES key in
 * the Android keystore that requires user authentication, then sets up a cipher with it and passes
 * the cipher as a CryptoObject to FingerprintAuthCallback. createKey must run before initCipher
 * because it fills the shared keyStore field that initCipher loads. A match returns RESULT_OK and
 * finishes the activity, while failures and errors only show toasts.
 */
package pelmelix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import fingerprint.FingerprintAuthCallback;
import fingerprint.FingerprintSupport;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ClickUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * An activity for unlocking, with fingerprint support
 */
public class UnlockActivityApi23 extends UnlockActivity {
    private boolean enableFingerprintOnUnlock = false;
    private ImageView fingerIconView;
    private KeyStore keyStore;
    private Cipher cipher;
    private FingerprintAuthCallback fingerprintAuthCallback;

    /**
     * Does nothing when fingerprint is unavailable. Any exception from key generation, cipher
     * setup or starting the sensor is logged here and swallowed, which leaves the activity with no
     * fingerprint attempt running.
     */
    private void startFingerprintAuth() {
        if(FingerprintSupport.isFingerprintAvailable(this)) {
            try {
                createKey();
                // initCipher either returns true or throws, so a setup failure reaches the catch
                // below instead of skipping this block.
                if (initCipher()) {
                    FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(this);
                    // Wrapping the cipher ties the fingerprint match to the key, which createKey
                    // marked as needing user authentication.
                    FingerprintManagerCompat.CryptoObject cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
                    // Once this field is non-null, onResume starts a new attempt and onPause stops
                    // the current one.
                    fingerprintAuthCallback = new FingerprintAuthCallback(this, new FingerprintAuthCallback.FingerprintListener() {
                        @Override
                        public void onSucceeded() {
                            // Callbacks that arrive after the activity has begun finishing are
                            // ignored, so a late result cannot set a second result or show a stale
                            // toast.
                            if(isFinishing()) return;
                            ToastUtil.show(UnlockActivityApi23.this, R.string.fingerprint_authentication_success, Toast.LENGTH_SHORT);
                            // The launching intent goes back as the result data, so the caller
                            // gets its own extras back together with RESULT_OK.
                            Intent it = getIntent();
                            setResult(RESULT_OK, it);
                            finish();
                        }

                        @Override
                        public void onFailed() {
                            if (isFinishing()) return;
                            ToastUtil.show(UnlockActivityApi23.this, R.string.fingerprint_authentication_failed_message, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onErrorMessage(String str) {
                            if (isFinishing()) return;
                            // A message is shown only when StringUtils.isNotNull accepts it.
                            if (StringUtils.isNotNull(str)) {
                                ToastUtil.show(UnlockActivityApi23.this, str, Toast.LENGTH_SHORT);
                            }
                        }

                    });
                    fingerprintAuthCallback.startAuthentication(fingerprintManagerCompat, cryptoObject);
                    return;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

    }

    /**
     * Requests AES/CBC/PKCS7 so the cipher matches the block mode and padding the key was
     * generated with. It loads keyStore, which createKey must already have set, reads the key
     * under the alias createKey uses and initialises the cipher for encryption. Every failure is
     * rethrown as a RuntimeException, so the method never returns false.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("zipper7", null);
            // Cipher.init is invoked reflectively
            Method m = cipher.getClass().getDeclaredMethod("init", int.class, Key.class);
            m.setAccessible(true);
            // In encrypt mode with no parameters passed, the CBC cipher generates its own IV.
            m.invoke(cipher, Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        } catch (Exception e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Sets the keyStore field and generates a new AES key under the alias that initCipher reads. A
     * failure to get the keystore is only logged.
     */
    protected void createKey() {
        // Obtain a reference to the Keystore using the standard Android keystore container identifier (“AndroidKeystore”) //
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            LogUtil.e(e);
        }
        //Generate the key//
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        //Initialize an empty KeyStore//
        try {
            // A KeyStore has to be loaded before use. The spec allows encryption and decryption
            // with CBC and PKCS7 and requires user authentication, so the key works only through
            // an authenticated operation such as the fingerprint CryptoObject.
            keyStore.load(null);
            //Initialize the KeyGenerator//
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("zipper7",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            //Generate the key//
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException | IOException exp) {
            // Checked exceptions are wrapped so the catch in startFingerprintAuth logs them.
            throw new RuntimeException(exp);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // If the extra is missing, the field keeps its default of false.
            enableFingerprintOnUnlock = getIntent().getBooleanExtra("enable_fingerprint_on_unlock", enableFingerprintOnUnlock);
        }

        fingerIconView = (ImageView) findViewById(R.id.fingerIconIv);

        // The icon is made visible and clickable only when fingerprint is available. Otherwise it
        // keeps whatever state the layout gives it.
        if(FingerprintSupport.isFingerprintAvailable(this)) {
            try {
                fingerIconView.setVisibility(View.VISIBLE);
                fingerIconView.setOnClickListener(v -> ClickUtil.processClick(() -> {
                    // A short vibration acknowledges the tap before the attempt starts.
                    DeviceUtil.doVibrate(10L);
                    startFingerprintAuth();
                }));
            } catch(Exception e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume while the extra was set or an attempt was started before the
        // pause, each time with a new key.
        if(enableFingerprintOnUnlock || fingerprintAuthCallback != null) {
            startFingerprintAuth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The sensor stops listening while the screen is away; onResume starts it again.
        if (fingerprintAuthCallback != null) {
            fingerprintAuthCallback.stopAuthentication();
        }
    }

}
