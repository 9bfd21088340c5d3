package recyclebin;

import android.content.Context;

import java.io.File;
import java.util.Iterator;

import app.sysinfo.StorageStats;

/**
 * Tidies the recycle bins (root/.RecycleBin/.file and .directory on every storage) before they are
 * used again: clear removes the entry folders that no longer hold a put-away item.
 */
public class RecycleBinHelper {

    public void clear(Context context) {
        Iterator it = StorageStats.getStoragePaths(false).iterator();
        while (it.hasNext()) {
            String root = (String) it.next();
            if (root == null)
                continue;
            removeEmptyEntries(new File(root, ".RecycleBin/.file"));
            removeEmptyEntries(new File(root, ".RecycleBin/.directory"));
        }
    }

    private void removeEmptyEntries(File bin) {
        File[] entries = bin.listFiles();
        if (entries == null)
            return;
        for (File entry : entries) {
            String[] children = entry.list();
            if (entry.isDirectory() && children != null && children.length == 0)
                entry.delete();
        }
    }
}
