package app.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.LinkedList;

import cache.ThumbnailCache;
import model.FileItem;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.LogUtil;

/**
 * A worker thread that makes the thumbnails of queued image files one at a time, keeps them in
 * ThumbnailCache and shows each in its item's view, if the view still shows that item's position
 * (its tag).
 */
public class ThumbnailLoader extends Thread {

    private final Activity activity;
    private final LinkedList<FileItem> queue = new LinkedList<FileItem>();
    private boolean running = true;

    public ThumbnailLoader(Activity activity) {
        this.activity = activity;
        setPriority(Thread.NORM_PRIORITY - 1);
    }

    public synchronized void enqueue(FileItem item) {
        if (item != null && item.file != null) {
            queue.add(item);
            notify();
        }
    }

    /** Ends the loop and drops the queue; with await, waits up to 3 seconds for the thread. */
    public void stop(boolean await) {
        synchronized (this) {
            running = false;
            queue.clear();
            notify();
        }
        if (await) {
            try {
                join(3000);
            } catch (InterruptedException e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            FileItem item;
            synchronized (this) {
                while (running && queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!running)
                    return;
                item = queue.removeFirst();
            }
            load(item);
        }
    }

    private void load(final FileItem item) {
        if (item.viewRef == null || item.viewRef.get() == null)
            return;
        String path = item.file.getAbsolutePath();
        Bitmap cached = ThumbnailCache.getInstance().get(path);
        final Bitmap bitmap;
        if (cached != null) {
            bitmap = cached;
        } else {
            Bitmap made = null;
            try {
                made = BitmapUtil.getThumbnailFromFile(activity, path);
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
            if (made == null)
                return;
            ThumbnailCache.getInstance().put(path, made);
            bitmap = made;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView iv = item.viewRef.get();
                if (iv != null && Integer.valueOf(item.position).equals(iv.getTag()))
                    iv.setImageBitmap(bitmap);
            }
        });
    }
}
