package org.jalvovia.ui;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * The handlers of the HTTP server screens that are showing.
 */
public class ActivityHandlerRegistry {
    private static final List<Handler> handlers = new ArrayList<Handler>();

    public static synchronized void register(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unregister(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Asks each screen to refresh its state (message 0).
     */
    public static synchronized void clear() {
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(0);
        }
    }
}
