package scheduler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the file server's request tasks on a fixed number of threads.
 */
public class TaskScheduler {
    private final ExecutorService executor;

    public TaskScheduler(int threads) throws IOException {
        executor = Executors.newFixedThreadPool(threads);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
