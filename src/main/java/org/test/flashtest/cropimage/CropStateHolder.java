package org.test.flashtest.cropimage;

import android.graphics.BitmapFactory;

import java.util.ArrayList;

/**
 * The crop screen's decodes in progress: a screen keeps them in its CropState, and releasing the
 * state (when the screen leaves the foreground) asks each of them to stop.
 */
public class CropStateHolder {
    private static final CropStateHolder INSTANCE = new CropStateHolder();

    public static CropStateHolder getInstance() {
        return INSTANCE;
    }

    /** The decodes one screen has running. */
    public static class CropState {
        final ArrayList<BitmapFactory.Options> decodes = new ArrayList<BitmapFactory.Options>();

        public synchronized void add(BitmapFactory.Options options) {
            decodes.add(options);
        }

        public synchronized void remove(BitmapFactory.Options options) {
            decodes.remove(options);
        }
    }

    public void release(CropState state) {
        synchronized (state) {
            for (BitmapFactory.Options options : state.decodes) {
                options.requestCancelDecode();
            }
            state.decodes.clear();
        }
    }
}
