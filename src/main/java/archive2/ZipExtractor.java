/*
 * Extracts a whole ZIP archive through native Un7Zip, decoding entry names with charset (UTF-8
 * unless changed) and adding a -p switch when a password is set. setArchive records the path and
 * refuses while any ArchiveBase job holds the shared busy flag.
 */
package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;

public class ZipExtractor extends ArchiveBase {

    private String archivePath;
    public String destDir = "";
    public int progress = 0;
    public int options = 0; // extraction flags
    private boolean verbose = false;
    public String password = "";
    public String charset = "UTF-8";

    public int extract() {
        if (!acquireBusy()) {
            return 2;
        } else {
            int result;
            try {
                if (password != null && password.length() > 0) {
                    result = Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + destDir, archivePath, charset);
                } else {
                    result = Un7Zip.extractZipTask("x", "-o" + destDir, archivePath, charset);
                }
            } finally {
                busy = false;
            }

            return result;
        }
    }

    public boolean setArchive(File file) {
        if (!busy && file.exists() && file.isFile()) {
            archivePath = file.getAbsolutePath();
            return true;
        } else {
            return false;
        }
    }
}
