/*
 * Computes where a file goes inside a hidden recycle-bin folder under its storage root, packing a
 * stamp, depth, time and total size into the folder name. The base class performs the actual move.
 */
package app.trash;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;

public class RecycleBinFile extends AbstractFileOp {

    public RecycleBinFile(File f, MoveTarget target) {
        // Nested entry: the target is the parent's target plus the file name with a dot in front.
        super(f, target, "." + f.getName());
    }

    public RecycleBinFile(File f, String root, String yyyymmdd) {
        super(f);
        buildTrashName(root, yyyymmdd, computeSize(f));
    }

    public RecycleBinFile(File f, String root) {
        super(f);
        // Passes the file name in the yyyymmdd slot of buildTrashName.
        buildTrashName(root, f.getName(), computeSize(f));
    }

    /**
     * For a directory, walks breadth-first and sums the lengths of all non-directory files;
     * folders that cannot be listed add nothing.
     */
    private long computeSize(File f) {
        long size = 0;
        if (!f.isDirectory()) {
            return f.length();
        }
        LinkedList<File> itemList = new LinkedList<>();
        itemList.add(f);
        while (itemList.size() > 0) {
            File every = itemList.removeFirst();
            File[] children = every.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (!child.isDirectory()) {
                    size += child.length();
                } else {
                    itemList.add(child);
                }
            }
        }
        return size;
    }

    private static long overrideTime = -1;

    private long currentTimestamp() {
        // A value of -1 means the current clock is used.
        if (overrideTime == -1) {
            return new Date().getTime();
        }
        return overrideTime;
    }

    /**
     * root must be a prefix of the source path. For example, root "/sdcard" and source
     * "/sdcard/Picture/x.png" give relative path "/Picture/x.png", which splits into 3 parts, so
     * depth is 2. The target is then
     * "/sdcard/.RecycleBin/.file/.<yyyymmdd>-2-<time>-<size>/.Picture/.x.png".
     */
    public void buildTrashName(String root, String yyyymmdd, long size) {
        String relativePath = sourceFile.getPath();

        relativePath = relativePath.substring(root.length());
        // /Picture/x.png
        int lengthDepth = relativePath.split("/").length - 1;

        targetPath = root + ((sourceFile.isDirectory()) ?
                "/.RecycleBin/.directory" : "/.RecycleBin/.file")
                + "/." + yyyymmdd + "-" + lengthDepth + "-" + currentTimestamp() + "-" + size
                + relativePath.replace("/", "/.");
    }
}
