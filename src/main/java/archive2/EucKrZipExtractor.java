/*
 * Extracts a ZIP archive through the native Un7Zip extractor, decoding entry names as EUC-KR. It
 * uses the busy flag shared by every ArchiveBase subclass, so only one archive job runs at a time.
 * setArchive must record the absolute path before extract is called.
 */
package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;

public class EucKrZipExtractor extends ArchiveBase {

    private String archivePath;
    public String destDir = "";
    public int progress = 0;
    public int options = 0; // extraction flags
    private boolean verbose = false;
    public String password = "";
    public String charset = "EUC-KR";

    public int extract() {
        // Locks ArchiveBase.class, the same monitor acquireBusy uses, so the check and the set
        // happen as one step. If the flag is already held, extract returns 2 without extracting.
        synchronized (ArchiveBase.class) {
            if (busy) {
                return 2;
            }
            busy = true;
        }
        {
            int result;
            if (password != null && password.length() > 0) {
                result = Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + destDir, archivePath, charset);
            } else {
                result = Un7Zip.extractZipTask("x", "-o" + destDir, archivePath, charset);
            }

            synchronized (ArchiveBase.class) {
                busy = false;
            }
            return result;
        }
    }

    public boolean setArchive(File file) {
        if (busy) {
            return false;
        } else if (!file.exists()) {
            return false;
        } else if (!file.isFile()) {
            return false;
        } else {
            archivePath = file.getAbsolutePath();
            return true;
        }
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
