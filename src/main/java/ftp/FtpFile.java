package ftp;

import java.util.Date;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One entry of a remote folder's listing, with the fields the file list fills in to show it.
 */
public class FtpFile {
    private final String name;
    private final String parent;
    private final boolean directory;
    private final boolean file;
    private final boolean link;
    private final long size;
    private final Date date;

    // filled in by the file list
    public boolean infoFilled;
    public String displayName;
    public int type;
    public String infoText;
    public String sizeText;
    public String extension;
    public int mediaType;
    public int childCount;
    public boolean selected;
    public boolean highlighted;

    public FtpFile(FTPFile entry, String parent) {
        this.name = entry.getName();
        this.parent = parent;
        this.directory = entry.isDirectory();
        this.file = entry.isFile();
        this.link = entry.isSymbolicLink();
        this.size = entry.getSize();
        this.date = entry.getTimestamp() != null ? entry.getTimestamp().getTime() : null;
    }

    public String getName() {
        return name;
    }

    /** The remote folder the entry was listed in. */
    public String getParent() {
        return parent;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isLink() {
        return link;
    }

    public long getSize() {
        return size;
    }

    public Date getDate() {
        return date;
    }

    /** The entries under this folder; a plain listing holds none, so this is null. */
    public FtpFile[] listFiles() {
        return null;
    }
}
