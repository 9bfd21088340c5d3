package bc;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

import org.test.flashtest.ImageViewerApp;

/**
 * Hands paths to the system media scanner (MediaScannerConnection) and counts the scans still
 * running, so callers can tell whether the media store is being updated.
 */
public class MediaScanner {

    public interface ScanCompletedListener {
        void onScanCompleted(String path, Uri uri);
    }

    private static final AtomicInteger running = new AtomicInteger();

    public static boolean isScanning() {
        return running.get() > 0;
    }

    public static void scanFile(String path) {
        scanFiles(new String[]{path}, null);
    }

    /** Scans the paths; listener (if any) hears of each path when its scan ends. */
    public static void scanFiles(String[] paths, final ScanCompletedListener listener) {
        if (paths == null || paths.length == 0) {
            return;
        }
        running.addAndGet(paths.length);
        MediaScannerConnection.scanFile(ImageViewerApp.getInstance(), paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        running.decrementAndGet();
                        if (listener != null) {
                            listener.onScanCompleted(path, uri);
                        }
                    }
                });
    }
}
