package dialog;

import java.util.HashMap;

/**
 * One-value result callback that the app's dialogs and tasks hand their result to. A dialog can
 * also leave named extras on it (such as which button closed it) for run() to read.
 */
public abstract class ResultCallback2<T> {
    private final HashMap<String, Object> extras = new HashMap<>();

    public abstract void run(T result);

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public void removeExtras() {
        extras.clear();
    }
}
