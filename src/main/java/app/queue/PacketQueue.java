package app.queue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The packets waiting for a socket writer, oldest first. take() waits for one; after stop() it
 * returns null.
 */
public class PacketQueue {
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
    private volatile boolean stopped;

    public void put(Object packet) {
        if (!stopped) {
            queue.offer(packet);
        }
    }

    public Object take() throws InterruptedException {
        while (!stopped) {
            Object packet = queue.poll(200, TimeUnit.MILLISECONDS);
            if (packet != null) {
                return packet;
            }
        }
        return null;
    }

    public void stop() {
        stopped = true;
    }

    public void clear() {
        queue.clear();
    }

    public void dispose() {
        stop();
        clear();
    }
}
