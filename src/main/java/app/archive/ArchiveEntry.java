/*
 * Holds one archive listing row, built either from a ZipEntry (copying its name, sizes, directory
 * flag and a formatted modification time) or directly from a path. relativePath is the entry name
 * with rootPath cut from the front, so rootPath must be a prefix of that name.
 */
package app.archive;

import java.io.File;
import java.util.Date;
import java.util.zip.ZipEntry;

import org.test.flashtest.util.LogUtil;

import app.filedata.ViewerSettings;

public class ArchiveEntry {
    public String path;
    public String relativePath;
    public boolean directory;
    public long size;
    public long compressedSize;
    public boolean marked;
    public String modifiedDate;
    public String rootPath;
    public ZipEntry entry;

    public ArchiveEntry(ZipEntry entry, String rootPath) {
        this.entry = entry;
        this.path = entry.getName();
        // Example: name "docs/a/" with rootPath "docs/" gives "a/", then "a" where File.separator
        // is "/". If rootPath is longer than the name, substring throws.
        this.relativePath = path.substring(rootPath.length());
        if (relativePath.endsWith(File.separator)) {
            this.relativePath = relativePath.substring(0, relativePath.length() - File.separator.length());
        }
        this.directory = entry.isDirectory();
        this.size = entry.getSize();
        this.compressedSize = entry.getCompressedSize();
        this.rootPath = rootPath;
        // A formatting failure is only logged and leaves modifiedDate null, while the other
        // constructor sets it to an empty string.
        try {
            Date date = new Date();
            date.setTime(entry.getTime());
            this.modifiedDate = ViewerSettings.dateFormat.format(date);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Builds a row without a ZipEntry: relativePath is the whole path with nothing stripped, entry
     * stays null and both sizes stay 0.
     */
    public ArchiveEntry(boolean directory, String path, String rootPath) {
        this.modifiedDate = "";
        this.path = path;
        this.relativePath = path;
        this.directory = directory;
        this.rootPath = rootPath;
    }
}
