package org.test.flashtest.util.async;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RxAsyncTaskTest {

    private static void idleMainUntil(List<?> received, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The work runs off the main thread; its result, null included, arrives on the main thread. */
    @Test
    public void deliversTheResultAndANullResultOnTheMainThread() throws Exception {
        List<Object> received = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        RxAsyncTask.OnResultListener<String> listener = new RxAsyncTask.OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                threads.add(Thread.currentThread());
                received.add(result == null ? "<null>" : result);
            }

            @Override
            public void onError(Throwable error) {
                received.add(error);
            }
        };
        List<Thread> workThreads = new ArrayList<>();
        new RxAsyncTask<>(() -> {
            workThreads.add(Thread.currentThread());
            return "rows";
        }, listener).execute();
        new RxAsyncTask<String>(() -> null, listener).execute();
        idleMainUntil(received, 2);

        assertEquals(2, received.size());
        assertTrue(received.contains("rows"));
        assertTrue(received.contains("<null>"));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        assertTrue(workThreads.get(0) != Looper.getMainLooper().getThread());
    }

    /** A task cancelled while its work runs never calls its listener back. */
    @Test
    public void aCancelledTaskDoesNotCallBack() throws Exception {
        List<Object> received = new ArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        RxAsyncTask<String> task = new RxAsyncTask<>(() -> {
            started.countDown();
            release.await(30, TimeUnit.SECONDS);
            return "late";
        }, new RxAsyncTask.OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                received.add(result);
            }

            @Override
            public void onError(Throwable error) {
                received.add(error);
            }
        });
        task.execute();
        assertTrue(started.await(30, TimeUnit.SECONDS));
        task.cancel();
        release.countDown();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertTrue(received.isEmpty());
    }
}
