/*
 * Singleton built when the class loads, with the app instance as its context. getRootFor finds the
 * storage root that holds a path.
 */
package app.trash;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

import app.recyclebin.StorageFileUtils;
import app.sysinfo.StorageStats;

public class RecycleBin {

    private Context context;
    private ParcelFileDescriptor descriptor = null;

    private RecycleBin(Context context) {
        this.context = context;
    }

    public static RecycleBin getInstance() {
        return instance;
    }

    private static volatile RecycleBin instance = new RecycleBin(ImageViewerApp.getInstance());

    /**
     * Canonicalizes and translates the path, then returns the first storage root from StorageStats
     * that is a string prefix of it, or null if none is. If canonicalization throws, the path as
     * reached so far is matched.
     */
    public String getRootFor(String f) {
        try {
            f = new File(f).getCanonicalPath();
            f = StorageFileUtils.translatePath(f);
        } catch (IOException e) {
            LogUtil.e(e);
        }
        Iterator iterator = StorageStats.getStoragePaths(false).iterator();
        while (iterator.hasNext()) {
            String root = (String) iterator.next();
            if (f != null && root != null && f.startsWith(root)) {
                return root;
            }
        }
        return null;
    }

}
