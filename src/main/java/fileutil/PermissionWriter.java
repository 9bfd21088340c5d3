package fileutil;

import android.system.Os;

import java.io.File;

/**
 * Sets the rwx bits of owner, group and others of a file (chmod).
 */
public class PermissionWriter {

    public boolean setPermissions(File file, boolean ur, boolean uw, boolean ux, boolean gr, boolean gw, boolean gx,
                                  boolean or, boolean ow, boolean ox) {
        int mode = (ur ? 0400 : 0) | (uw ? 0200 : 0) | (ux ? 0100 : 0)
                | (gr ? 040 : 0) | (gw ? 020 : 0) | (gx ? 010 : 0)
                | (or ? 04 : 0) | (ow ? 02 : 0) | (ox ? 01 : 0);
        try {
            Os.chmod(file.getAbsolutePath(), mode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
