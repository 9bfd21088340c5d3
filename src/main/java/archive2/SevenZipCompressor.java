/*
 * Builds a 7z archive from a list of files by turning the level, password and volume size into
 * 7-Zip switches and passing them to the native archiver. checkArchivePath must store the output
 * path first. The shared busy flag keeps this job from running beside any other archive job.
 */
package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;
import java.util.ArrayList;

/**
 * 7z compressor
 *
 */
public class SevenZipCompressor extends ArchiveBase {

    private String archivePath = "";
    private String baseDir = "";
    private String compressionLevel = "-mx=3"; // default
    private String archiveType = "-t7z"; // default

    public int compress(int level, String password, long splitSize, ArrayList<String> files) {

        int result;
        String target01 = "", target02 = "";


        // This early check returns before any switches are built; acquireBusy below is what
        // actually claims the flag. The password must be non-null, and an empty one adds no -p
        // switch.
        if (busy)
            return 2;

        compressionLevel = "-mx=" + level;
        target01 = password;
        if (target01.length() > 0)
            target01 = "-p" + password;

        // volume size: kilobytes below 1 MB, megabytes otherwise
        target02 = "";
        // Integer division truncates, so a splitSize of 500000 gives -v488k and 5000000 gives
        // -v4m. Zero or a negative size leaves the volume switch empty.
        if (splitSize > 0) {
            if (splitSize < 1048576L)
                target02 = "-v" + (splitSize / 1024L) + "k";
            else {
                target02 = "-v" + (splitSize / 1048576L) + "m";
            }
        }

        if (!acquireBusy())
            return 2;

        // Every name is taken relative to the first file's parent directory, so files must be
        // non-empty and all entries are looked up there. Missing files are skipped.
        baseDir = new File(files.get(0)).getParentFile().getAbsolutePath();

        String fileList = "";
        File f;
        for (int i = 0; i < files.size(); i++) {
            f = new File(files.get(i));
            if (f.exists()) {
                if (fileList.length() > 0)
                    fileList += "|";
                fileList += f.getName();
            }
        }

        result = Un7Zip.archive7ZipPassword2("a", archiveType, compressionLevel, target01, target02, archivePath,
                fileList, baseDir);

        busy = false;

        return result;

    }

    /**
     * Returns true only when the path does not name an existing file, yet it stores the path
     * whenever the flag is clear.
     */
    public boolean checkArchivePath(String archivePath) {
        if (busy) {
            return false;
        }

        this.archivePath = archivePath;

        File file = new File(this.archivePath);
        if (file.exists() && file.isFile()) {
            return false;
        }
        return true;
    }

}
