package fileutil;

import android.system.Os;
import android.system.OsConstants;

import java.io.File;

/**
 * The permission text of a file as ls shows it, e.g. "drwxr-x---". ok[0] is set to true when the
 * mode could be read.
 */
public class Md5Calculator {

    public static String getPermissionString(File file, boolean[] ok) {
        try {
            int mode = Os.stat(file.getAbsolutePath()).st_mode;
            StringBuilder sb = new StringBuilder();
            sb.append(OsConstants.S_ISDIR(mode) ? 'd' : '-');
            String rwx = "rwxrwxrwx";
            for (int i = 0; i < 9; i++) {
                sb.append((mode & (1 << (8 - i))) != 0 ? rwx.charAt(i) : '-');
            }
            if (ok != null && ok.length > 0) {
                ok[0] = true;
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
