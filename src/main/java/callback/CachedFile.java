package callback;

import java.io.File;

/**
 * A File that reads its attributes (exists, kind, length, date) from disk once and then answers
 * from that copy, for sorting and listing large folders. Setting cachedInfo to null makes the next
 * call read them again.
 */
public class CachedFile extends File {

    public static class Info {
        public final boolean exists;
        public final boolean isDirectory;
        public final boolean isFile;
        public final long length;
        public final long lastModified;

        Info(File file) {
            exists = file.exists();
            isDirectory = file.isDirectory();
            isFile = file.isFile();
            length = file.length();
            lastModified = file.lastModified();
        }
    }

    public Info cachedInfo;

    public CachedFile(File parent, String name) {
        super(parent, name);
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
    public boolean exists() {
        return info().exists;
    }

    @Override
    public boolean isDirectory() {
        return info().isDirectory;
    }

    @Override
    public boolean isFile() {
        return info().isFile;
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
