package archive;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * A file checked as a zip archive (a self-extracting .exe whose zip part zip4j can read passes
 * too): validate() throws when zip4j finds no valid zip in it.
 */
public class ZipArchive {
    private final File file;

    public ZipArchive(File file) {
        this.file = file;
    }

    public void validate() throws ZipException {
        if (!new ZipFile(file).isValidZipFile()) {
            throw new ZipException("Not a valid zip archive: " + file.getPath());
        }
    }
}
