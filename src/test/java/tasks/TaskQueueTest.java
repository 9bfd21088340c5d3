package tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    /** Work posted before start() waits, then all of it runs in the order it was posted. */
    @Test
    public void runsPostedWorkInOrder() throws Exception {
        TaskQueue queue = new TaskQueue();
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch done = new CountDownLatch(1);
        queue.post(() -> ran.add(1));
        queue.execute(() -> { throw new RuntimeException("a failing task does not stop the queue"); });
        queue.submit(() -> ran.add(2));
        queue.enqueue(() -> { ran.add(3); done.countDown(); });
        assertTrue(ran.isEmpty());

        queue.start();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3), ran);
        queue.shutdown();
    }

    /** After shutdown the queue can start again, as a new Application start does. */
    @Test
    public void startsAgainAfterShutdown() throws Exception {
        TaskQueue queue = new TaskQueue();
        queue.start();
        queue.shutdown();
        final CountDownLatch done = new CountDownLatch(1);
        queue.post(done::countDown);
        queue.start();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        queue.shutdown();
    }
}
