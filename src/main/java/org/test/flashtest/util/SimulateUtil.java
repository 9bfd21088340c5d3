/*
 * Feeds synthetic MotionEvents straight into views to fake long presses and taps. A long press
 * sends ACTION_DOWN, then posts ACTION_UP 1.5 times the system long-press timeout later, so the
 * view's long-press handling can fire in between. All events of one gesture share the same
 * downTime. selectTextInEditText waits for a global layout first, so the EditText has its real
 * size before it is touched.
 */
package org.test.flashtest.util;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.EditText;

/**
 * Simulates touch input on views
 */
public class SimulateUtil {

    /**
     * long touch to select text
     */
    public static void selectTextInEditText(final EditText edit, final Dialog dialog, final boolean selectAll) {
        edit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first callback so the gesture is sent once;
                // the isAlive check avoids the IllegalStateException a dead observer throws.
                if (edit.getViewTreeObserver().isAlive()) {
                    edit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                try {
                    // If the dialog has already closed, no events are sent.
                    if (dialog.isShowing()) {
                        int height = edit.getHeight();
                        // x is the full width, so the press lands on the field's right edge at
                        // half its height.
                        final float x = edit.getWidth();
                        final float y = height / 2.0f;
                        final long downTime = SystemClock.uptimeMillis();

                        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
                        edit.onTouchEvent(event);
                        // With a long-press timeout of 500 ms, for example, the UP event arrives
                        // 750 ms after DOWN, and the selection is set after it.
                        edit.postDelayed(() -> {
                            MotionEvent event1 = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                            edit.onTouchEvent(event1);
                            String str = edit.getText().toString();
                            int end = str.length();
                            // Without selectAll, the selection stops before the last dot: for
                            // "photo.jpg", lastIndexOf gives 5 and the range 0..5 selects "photo".
                            // A dot at index 0, as in ".nomedia", is ignored, and the whole text
                            // is selected.
                            if (!selectAll) {
                                int index = str.lastIndexOf('.');
                                if (index > 0) {
                                    end = index;
                                }
                            }
                            edit.setSelection(0, end);
                        }, (long) (1.5f * ViewConfiguration.getLongPressTimeout()));
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

        });
    }

    public static void simulateLongTouchEvent(final View v) {
        int width = v.getWidth();
        int height = v.getHeight();
        final float x = width / 2.0f;
        final float y = height / 2.0f;
        final long downTime = SystemClock.uptimeMillis();

        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        v.onTouchEvent(event);

        // The MOVE shifts by half the scaled touch slop (integer division), which stays inside the
        // slop, so the view still treats the gesture as a press rather than a drag.
        MotionEvent event1 = MotionEvent.obtain(downTime, //
                                                SystemClock.uptimeMillis(), //
                                                MotionEvent.ACTION_MOVE, //
                                                x + (ViewConfiguration.get(v.getContext()).getScaledTouchSlop() / 2), //
                                                y + (ViewConfiguration.get(v.getContext()).getScaledTouchSlop() / 2), //
                                                0);
        v.onTouchEvent(event1);
        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                MotionEvent event2 = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
                v.onTouchEvent(event2);
            }
        }, (long) (1.5f * ViewConfiguration.getLongPressTimeout()));
    }

    /**
     * Unlike the methods above, this goes through dispatchTouchEvent, so an attached
     * OnTouchListener sees the event before onTouchEvent. The event time is set 100 ms after the
     * down time.
     */
    public static void simulateTouchEvent(View v, boolean touchDown, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, touchDown ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                                                x, y, 0));
    }

}
