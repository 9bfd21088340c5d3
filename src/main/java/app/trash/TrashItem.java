package app.trash;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One entry of the recycle bin, read back from the entry folder that RecycleBinFile made:
 * root/.RecycleBin/.file (or .directory)/.NAME-DEPTH-TIMESTAMP-SIZE, which holds the trashed file
 * under its original path relative to root, each part with a leading dot (e.g. .DCIM/.a.jpg for
 * root/DCIM/a.jpg). A folder that does not have this form throws a RuntimeException.
 */
public class TrashItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern ENTRY_PATTERN = Pattern.compile("^\\.(.*)-([0-9]+)-([0-9]+)-([0-9]+)$");

    /** Ticked in the recycle bin's list. */
    public boolean selected;
    /** The formatted date, cached by the list. */
    public transient String dateText;
    /** Resolved from the extension by the list; -1 until then. */
    public int mediaType = -1;
    public String extension;
    public transient ApplicationInfo apkIcon;

    private final File entryFolder;
    private final File storedFile;
    private final String name;
    private final String originalPath;
    private final File rootFile;
    private final long time;
    private final long size;
    private final boolean directory;

    public TrashItem(File entryFolder, boolean directory) {
        Matcher m = ENTRY_PATTERN.matcher(entryFolder.getName());
        if (!m.matches()) {
            throw new RuntimeException("Not a recycle bin entry: " + entryFolder.getName());
        }
        int depth = Integer.parseInt(m.group(2));
        this.time = Long.parseLong(m.group(3));
        this.size = Long.parseLong(m.group(4));
        this.entryFolder = entryFolder;
        this.directory = directory;
        // entry -> .file/.directory -> .RecycleBin -> root
        File bin = entryFolder.getParentFile() == null ? null : entryFolder.getParentFile().getParentFile();
        if (bin == null || bin.getParentFile() == null) {
            throw new RuntimeException("Entry outside a recycle bin: " + entryFolder);
        }
        this.rootFile = bin.getParentFile();
        StringBuilder rel = new StringBuilder();
        File cur = entryFolder;
        String last = null;
        for (int i = 0; i < depth; i++) {
            File[] children = cur.listFiles();
            if (children == null || children.length != 1 || !children[0].getName().startsWith(".")) {
                throw new RuntimeException("Broken recycle bin entry: " + entryFolder);
            }
            cur = children[0];
            last = cur.getName().substring(1);
            rel.append(File.separator).append(last);
        }
        if (last == null) {
            throw new RuntimeException("Empty recycle bin entry: " + entryFolder);
        }
        this.storedFile = cur;
        this.name = last;
        this.originalPath = rootFile.getAbsolutePath() + rel;
    }

    /** The trashed file, under its original name. */
    public File getFile() {
        return new MetaFile(storedFile, name, Boolean.valueOf(directory));
    }

    /** The folder that holds this entry; removed once the entry is restored or deleted. */
    public File getEntryFolder() {
        return entryFolder;
    }

    /** The storage root the file was trashed from. */
    public File getRootFile() {
        return rootFile;
    }

    public String getName() {
        return name;
    }

    /** Where the file was before it went to the trash, and where a restore puts it. */
    public String getPath() {
        return originalPath;
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }
}
