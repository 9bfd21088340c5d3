package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A GestureDetector that also hands every event it is given to its listener's onGestureEvent
 * before detecting taps, double taps, scrolls and flings.
 */
public class TouchGestureDetector extends GestureDetector {

    private final SimpleListener listener;

    public TouchGestureDetector(Context context, SimpleListener listener) {
        super(context, listener);
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        listener.onGestureEvent(ev);
        return super.onTouchEvent(ev);
    }

    /** Does nothing by default; the view's listener overrides what it needs. */
    public static class SimpleListener extends GestureDetector.SimpleOnGestureListener {
        public void onGestureEvent(MotionEvent e) {
        }
    }
}
