package tasks;

import org.test.flashtest.util.LogUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's background task queue: one worker thread runs the posted work in the order it was
 * posted. Work posted before start() waits for it; shutdown() stops the worker and drops what is
 * still waiting, and a later start() begins a new worker.
 */
public class TaskQueue implements Executor {

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private final String name;
    private Thread worker;

    public TaskQueue() {
        this("TaskQueue");
    }

    public TaskQueue(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    Runnable r;
                    try {
                        r = queue.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    try {
                        r.run();
                    } catch (Throwable th) {
                        LogUtil.e(th);
                    }
                }
            }
        }, name);
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void shutdown() {
        queue.clear();
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public void post(Runnable r) {
        if (r != null) {
            queue.offer(r);
        }
    }

    @Override
    public void execute(Runnable r) {
        post(r);
    }

    public void submit(Runnable r) {
        post(r);
    }

    public void enqueue(Runnable r) {
        post(r);
    }
}
