package app.filelist;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The figures a folder scan found for each folder under the scanned root, by absolute path: the
 * SD card usage screen fills its folder rows from here. Filled by the scanners' worker thread, read
 * by the folder reader, cleared before each scan.
 */
public class FolderStatsCache {

    /** One folder's figures, everything below it counted. */
    public static class FolderStats {
        private final long size;
        private final int fileCount;
        private final int folderCount;
        private final int depth;

        public FolderStats(long size, int fileCount, int folderCount, int depth) {
            this.size = size;
            this.fileCount = fileCount;
            this.folderCount = folderCount;
            this.depth = depth;
        }

        /** Bytes of all files below the folder. */
        public long getSize() {
            return size;
        }

        /** Number of files below the folder: the place in the child count order. */
        public int getPosition() {
            return fileCount;
        }

        /** Number of folders below the folder. */
        public int getSortKey() {
            return folderCount;
        }

        /** Levels of folders below the folder (0: no sub-folder). */
        public int getDepth() {
            return depth;
        }
    }

    private static final ConcurrentHashMap<String, FolderStats> stats = new ConcurrentHashMap<>();

    public static FolderStats getStats(String path) {
        return path == null ? null : stats.get(path);
    }

    public static void putStats(String path, FolderStats folderStats) {
        stats.put(path, folderStats);
    }

    public static void clear() {
        stats.clear();
    }
}
