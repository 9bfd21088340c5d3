/*
 * Drops clicks that arrive within a set number of milliseconds (2000 by default) of the last
 * accepted one, and passes the rest to the OnSafeClick callback.
 */
package org.test.flashtest.util.view;

import android.os.SystemClock;
import android.view.View;

import org.test.flashtest.util.LogUtil;

public class SafeClickListener implements View.OnClickListener {
    private int defaultInterval;
    private OnSafeClick onSafeClick;
    private long lastTimeClicked = 0;

    public SafeClickListener(OnSafeClick onSafeClick) {
        this(2000, onSafeClick);
    }

    public SafeClickListener(int customInterval, OnSafeClick onSafeClick) {
        defaultInterval = customInterval;
        this.onSafeClick = onSafeClick;
    }

    public void changeDefaultInterval(int intervalMillisecond) {
        defaultInterval = intervalMillisecond;
    }

    @Override
    public void onClick(View v) {
        // Dropped clicks do not restart the window: with 2000 ms and a click accepted at 10000, a
        // click at 11500 is ignored and one at 12000 passes.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            LogUtil.d("Duplicate Click");
            return;
        }
        lastTimeClicked = SystemClock.elapsedRealtime();
        onSafeClick.onSafeClick(v);
    }

    public interface OnSafeClick {
        void onSafeClick(View v);
    }
}
