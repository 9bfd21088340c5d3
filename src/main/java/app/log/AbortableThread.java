/*
 * Stops this thread by calling cancel() and joining in 100 ms slices until it ends or the timeout
 * passes, then interrupts it. stopAndWait uses a 20-second limit.
 */
package app.log;

import android.os.Looper;

public abstract class AbortableThread extends Thread {
    public abstract void cancel();

    private void waitForTermination(Logger logger, String name, long timeout) {
        // On the main looper the method returns at once without calling cancel(), so the UI thread
        // never blocks here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            long start = System.currentTimeMillis();
            long logDeadline = 2000 + start;
            long deadline = start + timeout;
            while (true) {
                // cancel() runs before every join, so it is repeated every 100 ms.
                cancel();
                try {
                    join(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the caller's interrupt status and stops waiting; the worker is not
                    // interrupted on this path.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (isAlive()) {
                    long now = System.currentTimeMillis();
                    if (now >= deadline) {
                        logger.warn("timeout waiting for %s to end (waited %dms)", name, timeout);
                        interrupt();
                        break;
                    } else if (now >= logDeadline) {
                        logDeadline = now + 5000;
                        logger.info("waiting end of %s (elapsed: %dms)", name, now - start);
                    }
                } else {
                    break;
                }
            }
            // One final short join gives the interrupted thread time to exit.
            try {
                join(100L);
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
    }

    public void stopAndWait(Logger logger, String name) {
        waitForTermination(logger, name, 20000L);
    }
}
