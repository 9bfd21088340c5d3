package hash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file's content as lower-case hex. completed[0] is set to true only when the whole file
 * was read; on an error the result is "" and completed[0] stays false.
 */
public class Md5Calculator {

    public static String calculate(File file, boolean[] completed) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            if (completed != null && completed.length > 0) {
                completed[0] = true;
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
