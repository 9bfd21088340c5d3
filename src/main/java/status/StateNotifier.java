package status;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the Wi-Fi receiver's screens (their ServerUIHandler) of the service's state: message 0
 * to refresh, 2 when it starts, 4 when it stops.
 */
public class StateNotifier {
    private static final List<Handler> handlers = new ArrayList<Handler>();

    public static synchronized void register(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unregister(Handler handler) {
        handlers.remove(handler);
    }

    public static synchronized void post(int what) {
        for (Handler handler : handlers) {
            handler.sendEmptyMessage(what);
        }
    }
}
