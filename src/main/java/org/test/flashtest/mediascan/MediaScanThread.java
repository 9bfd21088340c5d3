/*
 * Background thread that feeds queued paths one at a time to a MediaScannerConnection and waits
 * for each scan callback before sending the next. Producers add paths only after startScanning;
 * finishScanning tells the loop to exit once the queue is empty and can block on waitLock until it
 * does, while stopScanning empties the queue and wakes every wait. The thread's own monitor
 * carries signals from the scanner callbacks to the loop, and waitLock is signalled when run
 * exits.
 */
package org.test.flashtest.mediascan;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class MediaScanThread extends Thread implements MediaScannerConnection.MediaScannerConnectionClient {
    private static final String TAG = "a";

    public static interface MediaScanListener {
        void onItemScanned(String path, Uri uri, int remains);
    }

    private boolean running = false;

    /**
     * Once set, the loop ends as soon as the queue is empty instead of waiting for more paths.
     */
    private boolean waitForComplete = false;

    private MediaScanListener listener;

    private MediaScannerConnection connection = null;

    private LinkedBlockingQueue<String> pendingPaths = new LinkedBlockingQueue<String>();

    private boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Paths added before startScanning or after the thread stops are dropped without notice.
     */
    public void addItem(String absPath) {
        LogUtil.d(TAG, "addItem");
        if (running) {
            pendingPaths.add(absPath);
        }
    }

    public void addItems(List<String> absPaths) {
        LogUtil.d(TAG, "addItemList");
        if (running) {
            pendingPaths.addAll(absPaths);
        }
    }

    public boolean hasPending() {
        return running && pendingPaths.size() > 0;
    }

    /**
     * Must be called only once, since Thread.start throws IllegalThreadStateException on a second
     * call.
     */
    public void startScanning(MediaScanListener listener) {
        LogUtil.d(TAG, "startThread");
        this.listener = listener;
        this.running = true;
        start();
    }

    /**
     * Clears the queue, wakes both the loop's wait and any finishScanning caller, then interrupts
     * to break a pending poll or wait.
     */
    public void stopScanning() {
        LogUtil.d(TAG, "stopThread");
        this.running = false;
        pendingPaths.clear();
        synchronized (this) {
            notifyAll();
        }

        synchronized (waitLock) {
            waitLock.notify();
        }
        interrupt();
    }

    public void finishAndWait() {
        finishScanning(true);
    }

    /**
     * The while loop guards against spurious wakeups and returns at once if run has already
     * exited; an interrupt also ends the wait early.
     */
    public void finishScanning(boolean wait) {
        LogUtil.d(TAG, "waitComplete");
        this.waitForComplete = true;
        if (wait) {
            synchronized (waitLock) {
                try {
                    while (running) {
                        waitLock.wait();
                    }
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    private Object waitLock = new Object();

    @Override
    public void onMediaScannerConnected() {
        LogUtil.d(TAG, "onMediaScannerConnected");
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        LogUtil.d(TAG, "onScanCompleted");
        if (listener != null) {
            listener.onItemScanned(path, uri, pendingPaths.size());
        }
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        LogUtil.d(TAG, "run() enter");

        while (running && !isInterrupted()) {
            //pending이 없고 waitForComplete인 경우 멈춘다.
            if (waitForComplete && pendingPaths.size() == 0) {
                break;
            }

            if (!isConnected()) {
                if (connection != null) {
                    connection.disconnect();
                }

                connection = new MediaScannerConnection(ImageViewerApp.getInstance(), this);
                connection.connect();
                // Since Android 10 connect() reports connected at once, before the wait below could hear it.
                if (isConnected()) continue;
            } else {
                try {
                    // The 10 second timeout lets the loop recheck running and waitForComplete even
                    // when no paths arrive.
                    String path = pendingPaths.poll(10, TimeUnit.SECONDS);
                    if (path != null) {
                        File f = new File(path);
                        String mime = FileUtil.getMimeType(f.getName());
                        // Waits for this file's callback here, holding the lock so the callback cannot
                        // come before the wait, and so the exit check below cannot end the run first.
                        synchronized (this) {
                            connection.scanFile(path, mime);
                            // Caps the wait for one file at 10 seconds if the callback never
                            // comes.
                            wait(10000);
                        }
                    }
                    // Skips the bottom wait after a scan, so the next path is polled at once.
                    continue;
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                    continue;
                } catch (IllegalStateException ex) {
                    LogUtil.e(ex);
                    String msg = ex.getMessage();
                    // reconnect unless the error is unrelated to the connection and it is still connected
                    if (!((!StringUtils.isNotNull(msg) || !msg.contains("not") || !msg.contains("connected")) && isConnected())) {
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                        connection = new MediaScannerConnection(ImageViewerApp.getInstance(), this);
                        connection.connect();
                    }
                }
            }

            // Reached after a connect attempt or an IllegalStateException; waits up to 10 seconds
            // for onMediaScannerConnected.
            synchronized (this) {
                try {
                    if (running) {
                        if (waitForComplete && pendingPaths.size() == 0) {
                            break;
                        }

                        wait(10000);
                    }
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }
            }

        }

        // Clearing running lets the loop in finishScanning end, and the notify below wakes it.
        running = false;
        LogUtil.d(TAG, "run() exit");

        synchronized (waitLock) {
            waitLock.notify();
        }
        if (connection != null) {
            connection.disconnect();
        }
    }
}
