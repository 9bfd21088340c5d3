package rootfile;

import org.test.flashtest.util.NumberUtil;

import java.io.File;

/**
 * A file of a root listing: a File under its folder that answers from its "ls -l" entry, since
 * the app itself may not read the folder.
 */
public class FileInfo extends File {
    private final FileEntry entry;

    public FileInfo(File parent, FileEntry entry) {
        super(parent, entry.getName());
        this.entry = entry;
        entry.setPath(getPath());
    }

    public FileEntry getEntry() {
        return entry;
    }

    public FileAttributes getAttributes() {
        return entry.getAttributes();
    }

    @Override
    public boolean isDirectory() {
        return entry.isDirectory();
    }

    public boolean isLink() {
        return entry.isLink();
    }

    public String getTarget() {
        return entry.getLinkTarget();
    }

    public long getSize() {
        return entry.getSize();
    }

    public String getSizeText() {
        return entry.isDirectory() ? "" : NumberUtil.toThousandCommaText(entry.getSize());
    }

    @Override
    public long lastModified() {
        return entry.getModified();
    }

    /** The size the root listing gave, as File's length (the sort by size reads it). */
    @Override
    public long length() {
        return entry.getSize();
    }
}
