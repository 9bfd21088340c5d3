/*
 * Drops clicks that come too soon after the last accepted one. Both processClick overloads share
 * one static timestamp, so a click through either overload blocks the other for the interval.
 */
package org.test.flashtest.util;

import android.os.SystemClock;
import android.view.View;

import listener.ChoiceListener;

public class ClickUtil {
    public static final long MIN_CLICK_INTERVAL = 300L;
    /**
     * Starts at 0 and holds the elapsedRealtime of the last accepted click.
     */
    public static long globalSingleLastClickTime = 0;

    /**
     * Prevent duplicate clicks
     */
    public static void processClick(View v, ChoiceListener listener) {
        long currentTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentTime - globalSingleLastClickTime;

        // The bound is inclusive. With the last click at 1000 ms, a click at 1300 is dropped and
        // one at 1301 runs.
        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }

        globalSingleLastClickTime = currentTime;
        listener.onChoice(v);
    }

    /**
     * Prevent duplicate clicks
     */
    public static void processClick(Runnable r) {
        long currentTime = SystemClock.elapsedRealtime();
        long elapsedTime = currentTime - globalSingleLastClickTime;

        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return;
        }

        globalSingleLastClickTime = currentTime;
        r.run();
    }
}
