/*
 * Runs queued Runnables one at a time, in enqueue order, on this single thread. enqueue and run
 * share the list under the thread's own monitor, and each task runs outside that lock so that
 * callers are not blocked. Tasks queued before begin() wait until it is called. terminate() drops
 * pending tasks and ends the loop once the current task returns.
 */
package upload;

import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

public class TaskQueueThread extends Thread {
    
    protected boolean running = false;
    private ArrayList queue;

    public TaskQueueThread() {
        queue = new ArrayList();
    }

    public void onTerminate(){
        
    }
    
    /**
     * Clearing the queue and notifying under the lock lets a waiting run loop wake, see running as
     * false and exit; onTerminate runs after the lock is released.
     */
    public void terminate() {
        try {
            synchronized (this) {
                running = false;
                queue.clear();
                notify();
                interrupt();
            }
            onTerminate();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void enqueue(Runnable r) {
        synchronized (this) {
            queue.add(r);
            notify(); // Notify thread that something has been queued.
        }
    }

    /**
     * A Thread can start only once, so begin() after terminate() throws
     * IllegalThreadStateException from start().
     */
    public void begin() {
        if (running)
            return;
        running = true;
        start();
    }

    public void shutdown() {
        terminate();
    }

    public void run() {
        while (running) {
            Runnable r = null;
            synchronized (this) {
                if (!running)
                    break;

                try {
                    if (queue.isEmpty()) {
                        // running and the queue are checked again after waking, since a notify, an
                        // interrupt or a spurious wakeup can each end the wait.
                        wait();
                    }
                } catch (InterruptedException e) {
                }

                if (!running)
                    break;

                if (queue.isEmpty())
                    continue;

                r = (Runnable) queue.remove(0);
            }

            if (r != null) {
                r.run();
            }
        }
    }
}
