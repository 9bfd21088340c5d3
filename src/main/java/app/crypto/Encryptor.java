package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.test.flashtest.util.LogUtil;

/**
 * Encodes the hidden cabinet's password and the names of the files kept in the cabinet and the
 * trash: AES under the app's fixed key, written as lower-case hex so that the result is a valid
 * file name. decode(encode(s)) gives s back; text that is not such hex decodes to null.
 */
public class Encryptor {
    private static final String KEY_SEED = "org.dalvero.zipperplus.HiddenCabinet";
    private static volatile Encryptor instance;

    private final SecretKeySpec key;

    private Encryptor() {
        SecretKeySpec k = null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            byte[] raw = new byte[16];
            System.arraycopy(digest, 0, raw, 0, 16);
            k = new SecretKeySpec(raw, "AES");
        } catch (Exception e) {
            LogUtil.e(e);
        }
        key = k;
    }

    public static Encryptor getInstance() {
        if (instance == null) {
            synchronized (Encryptor.class) {
                if (instance == null) {
                    instance = new Encryptor();
                }
            }
        }
        return instance;
    }

    public String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] out = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(out.length * 2);
            for (byte b : out) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

    public String decode(String hex) {
        if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] in = new byte[hex.length() / 2];
            for (int i = 0; i < in.length; i++) {
                int hi = Character.digit(hex.charAt(i * 2), 16);
                int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
                if (hi < 0 || lo < 0) {
                    return null;
                }
                in[i] = (byte) ((hi << 4) | lo);
            }
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            return new String(c.doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }
}
