package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.view.GestureDetector;

/** The comic page's taps, double taps and flings, reported to a TouchGestureListener. */
public class TouchGestureDetector extends GestureDetector {

    public TouchGestureDetector(Context context, TouchGestureListener listener) {
        super(context, listener);
        setOnDoubleTapListener(listener);
    }

    /** Does nothing by default; the page's handler overrides what it needs. */
    public static class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
    }
}
