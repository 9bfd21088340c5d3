/*
 * Passes touch events to a GestureDetector that calls the supplied listener. It returns whether
 * the detector used the event, or false after logging any exception. ComicGestureListener is an
 * abstract SimpleOnGestureListener, so callers override only the callbacks they need.
 */
package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.test.flashtest.util.LogUtil;

public class ComicGestureHandler {

    private GestureDetector detector;
    private ComicGestureListener listener;

    public ComicGestureHandler(Context context, ComicGestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, this.listener);
    }

    public boolean onTouch(MotionEvent event) {
        boolean gestureCons = false;
        try {
            gestureCons = detector.onTouchEvent(event);
            @SuppressWarnings("unused")
            int action = event.getAction();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return gestureCons;
    }

    public static abstract class ComicGestureListener extends GestureDetector.SimpleOnGestureListener {
    }
}
