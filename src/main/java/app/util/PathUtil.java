package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import model.FileItem;

/**
 * Path helpers of the folder compare screens: canonical paths, the mount point a path lies on,
 * and whether a target folder lies inside the folders being moved or copied.
 */
public class PathUtil {

    /** The canonical path, or the absolute path when it can't be resolved. */
    public static String getCanonicalPath(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /** The longest mount point in /proc/mounts that holds f; "/" when none is found. */
    public static String getMountPath(File f) {
        String path = getCanonicalPath(f);
        String best = "/";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length < 2) {
                    continue;
                }
                String mp = parts[1].replace("\\040", " ");
                if ((path.equals(mp) || path.startsWith(mp.endsWith("/") ? mp : mp + "/")) && mp.length() > best.length()) {
                    best = mp;
                }
            }
        } catch (IOException e) {
            // no mount table: "/" stands
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return best;
    }

    /**
     * True when dest is one of the selected folders or lies inside one (copying a folder into
     * itself).
     */
    public static boolean isDestInside(File dest, List selected) {
        String destPath = getCanonicalPath(dest) + File.separator;
        for (Object o : selected) {
            File f = o instanceof FileItem ? ((FileItem) o).file : (File) o;
            if (f != null && f.isDirectory() && destPath.startsWith(getCanonicalPath(f) + File.separator)) {
                return true;
            }
        }
        return false;
    }
}
