/*
 * Wraps a GestureDetector so one listener gets both the detector's gesture callbacks and an extra
 * onTouchUp call on each ACTION_UP event. handleTouch passes every event through, logs any
 * exception and returns the detector's result, which is false after a failure.
 */
package org.test.flashtest.viewer.zoom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.LogUtil;

public class GestureTouchHandler {

    private GestureDetector gestureDetector;
    private TouchUpListener listener;

    public GestureTouchHandler(Context context, TouchUpListener listener) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, listener);
    }

    public boolean handleTouch(MotionEvent event) {
        boolean ret = false;

        try {
            ret = gestureDetector.onTouchEvent(event);

            // onTouchUp runs after the detector has seen the up event, whether or not the detector
            // consumed it.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onTouchUp(event);
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }

        return ret;
    }

    public static abstract class TouchUpListener extends GestureDetector.SimpleOnGestureListener {
        public abstract void onTouchUp(MotionEvent event);
    }
}
