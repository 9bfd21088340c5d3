/*
 * Wraps a click callback so that clicks arriving sooner than a minimum interval after the last
 * accepted click are logged and dropped instead of forwarded.
 */
package app.ui.click;

import android.os.SystemClock;
import android.view.View;

import org.test.flashtest.util.LogUtil;

public class DebouncedClickListener implements View.OnClickListener {

    public interface SafeClickListener {
        void onSafeClick(View v);
    }

    private int minIntervalMillis;
    private long lastClickTime = 0;
    private SafeClickListener listener;

    public DebouncedClickListener(SafeClickListener listener) {
        // Uses a 2000 ms interval when none is given.
        this(2000, listener);
    }

    // minIntervalMillis - milliseconds
    public DebouncedClickListener(int minIntervalMillis, SafeClickListener listener) {
        this.minIntervalMillis = minIntervalMillis;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // The gap is measured from the last accepted click. With 2000 ms, clicks at 1000 and 2500
        // are 1500 apart, so the second is dropped, while a third at 3100 is 2100 after the first
        // and passes.
        if ((now - lastClickTime) < minIntervalMillis) {
            LogUtil.debug("Duplicate Click");
            return;
        }

        // Only accepted clicks move the reference time, so dropped clicks never extend the wait.
        lastClickTime = now;
        listener.onSafeClick(v);
    }
}
