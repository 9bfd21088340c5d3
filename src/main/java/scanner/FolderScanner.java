package scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.filelist.FolderStatsCache;

import org.test.flashtest.util.LogUtil;

/**
 * A worker thread that finds the size, file count, folder count and depth of every folder under a
 * root and puts them in FolderStatsCache. A subclass lists the files (scan()); when it is done the
 * callback gets the number of files under the root on the main thread (null when the scan failed).
 * A stopped scanner reports nothing.
 */
public abstract class FolderScanner extends Thread {

    public interface ScanCallback {
        void onScanFinished(Integer fileCount);
    }

    protected final Context context;
    protected final String rootPath;
    protected final boolean includeHidden;
    protected final boolean followLinks;
    private final ScanCallback callback;
    protected volatile boolean stopped;

    /** Per folder: bytes and number of the files directly in it. */
    private final HashMap<String, long[]> own = new HashMap<>();

    protected FolderScanner(Context context, String rootPath, boolean includeHidden, boolean followLinks, ScanCallback callback) {
        this.context = context;
        this.rootPath = new File(rootPath).getAbsolutePath();
        this.includeHidden = includeHidden;
        this.followLinks = followLinks;
        this.callback = callback;
    }

    /** Lists the files under the root through addFolder/addFile. */
    protected abstract void scan() throws Exception;

    public void stopTask() {
        stopped = true;
    }

    protected void addFolder(String dir) {
        if (!own.containsKey(dir)) {
            own.put(dir, new long[2]);
        }
    }

    protected void addFile(String dir, long size) {
        addFolder(dir);
        long[] o = own.get(dir);
        o[0] += size;
        o[1]++;
    }

    protected boolean isUnderRoot(String path) {
        return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }

    @Override
    public void run() {
        Integer fileCount = null;
        try {
            scan();
            if (!stopped) {
                fileCount = publish();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        if (stopped) {
            return;
        }
        final Integer count = fileCount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!stopped && callback != null) {
                    callback.onScanFinished(count);
                }
            }
        });
    }

    /** Adds every folder's own figures to it and to each folder above it up to the root. */
    private int publish() {
        for (String dir : new ArrayList<>(own.keySet())) {
            String p = new File(dir).getParent();
            while (p != null && isUnderRoot(p)) {
                addFolder(p);
                p = new File(p).getParent();
            }
        }
        HashMap<String, long[]> totals = new HashMap<>();
        for (Map.Entry<String, long[]> e : own.entrySet()) {
            long[] o = e.getValue();
            int level = 0;
            String p = e.getKey();
            while (p != null && isUnderRoot(p)) {
                long[] t = totals.get(p);
                if (t == null) {
                    t = new long[4];
                    totals.put(p, t);
                }
                t[0] += o[0];
                t[1] += o[1];
                if (level > 0) {
                    t[2]++;
                    t[3] = Math.max(t[3], level);
                }
                p = new File(p).getParent();
                level++;
            }
        }
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            long[] t = e.getValue();
            FolderStatsCache.putStats(e.getKey(), new FolderStatsCache.FolderStats(t[0], (int) t[1], (int) t[2], (int) t[3]));
        }
        long[] root = totals.get(rootPath);
        return root == null ? 0 : (int) root[1];
    }
}
