package filesort;

import java.io.File;

/**
 * A file whose kind, size and time are read from the disk once and then kept (cachedInfo), so
 * sorting and filtering a long listing asks the disk once per file. Setting cachedInfo to null
 * makes the next query read again.
 */
public class CachedFile extends File {

    public static class Info {
        final boolean isFile;
        final boolean isDirectory;
        final long length;
        final long lastModified;

        Info(File file) {
            isFile = file.isFile();
            isDirectory = !isFile && file.isDirectory();
            length = isFile ? file.length() : 0L;
            lastModified = file.lastModified();
        }
    }

    public Info cachedInfo;

    public CachedFile(File parent, String child) {
        super(parent, child);
    }

    private Info info() {
        Info info = cachedInfo;
        if (info == null) {
            info = new Info(new File(getPath()));
            cachedInfo = info;
        }
        return info;
    }

    @Override
    public boolean isFile() {
        return info().isFile;
    }

    @Override
    public boolean isDirectory() {
        return info().isDirectory;
    }

    @Override
    public long length() {
        return info().length;
    }

    @Override
    public long lastModified() {
        return info().lastModified;
    }
}
