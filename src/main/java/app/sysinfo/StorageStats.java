package app.sysinfo;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * The mounted storages (the primary shared storage first, then the removable ones under /storage)
 * and the total / free bytes of the volume that holds a path, read through StatFs. A figure that
 * cannot be read is -1.
 */
public class StorageStats {
    private static Vector<String> storagePaths;

    /** Reads the mounted storages again. */
    public static synchronized void refresh() {
        Vector<String> paths = new Vector<String>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            paths.add(primary.getAbsolutePath());
        }
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File v : volumes) {
                String name = v.getName();
                if (name.equals("emulated") || name.equals("self") || !v.isDirectory() || !v.canRead()) {
                    continue;
                }
                String p = v.getAbsolutePath();
                if (!paths.contains(p)) {
                    paths.add(p);
                }
            }
        }
        storagePaths = paths;
    }

    /** Roots of the mounted storages, primary first; refresh reads them again first. */
    public static synchronized Vector<String> getStoragePaths(boolean refresh) {
        if (refresh || storagePaths == null) {
            refresh();
        }
        return new Vector<String>(storagePaths);
    }

    /** Roots of the removable storages: the mounted storages without the primary one. */
    public static Vector<String> getMountPaths() {
        Vector<String> paths = getStoragePaths(false);
        paths.remove(Environment.getExternalStorageDirectory().getAbsolutePath());
        return paths;
    }

    /** Root of the first removable storage, or null when there is none. */
    public static String getSdcardRoot() {
        Vector<String> paths = getStoragePaths(false);
        return paths.size() > 1 ? paths.get(1) : null;
    }

    private static String rootOf(File file) {
        if (file == null) {
            return null;
        }
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            path = file.getAbsolutePath();
        }
        for (String root : getStoragePaths(false)) {
            if (path.equals(root) || path.startsWith(root + "/")) {
                return root;
            }
            try {
                String canonicalRoot = new File(root).getCanonicalPath();
                if (path.equals(canonicalRoot) || path.startsWith(canonicalRoot + "/")) {
                    return root;
                }
            } catch (IOException e) {
                // root stays unmatched
            }
        }
        return null;
    }

    /** True for a file on the primary shared storage. */
    public static boolean isInternal(File file) {
        String root = rootOf(file);
        return root != null && root.equals(getStoragePaths(false).get(0));
    }

    /** True for a file on a removable storage. */
    public static boolean isExternal(File file) {
        String root = rootOf(file);
        return root != null && !root.equals(getStoragePaths(false).get(0));
    }

    /** True for a path on one of the mounted storages. */
    public static boolean isSupportedPath(String path) {
        return path != null && rootOf(new File(path)) != null;
    }

    public static long getTotalSize(String path) {
        try {
            return new StatFs(path).getTotalBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    public static long getFreeSize(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (Exception e) {
            return -1;
        }
    }

    public static long getTotalSize(File file) {
        return file == null ? -1 : getTotalSize(file.getAbsolutePath());
    }

    public static long getFreeSize(File file) {
        return file == null ? -1 : getFreeSize(file.getAbsolutePath());
    }

    /** Total bytes of the primary shared storage. */
    public static long getTotalSpace() {
        return getTotalSize(Environment.getExternalStorageDirectory());
    }

    /** Free bytes of the primary shared storage. */
    public static long getFreeSpace() {
        return getFreeSize(Environment.getExternalStorageDirectory());
    }

    /** Total bytes of the storage that holds the apps' data. */
    public static long getAppTotal() {
        return getTotalSize(Environment.getDataDirectory());
    }

    /** Free bytes of the storage that holds the apps' data. */
    public static long getAppFree() {
        return getFreeSize(Environment.getDataDirectory());
    }
}
