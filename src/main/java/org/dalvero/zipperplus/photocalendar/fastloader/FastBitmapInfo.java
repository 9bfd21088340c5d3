package org.dalvero.zipperplus.photocalendar.fastloader;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** The bitmap a preview shows, with its rotation and whoever listens to it (cleared on close). */
public class FastBitmapInfo extends RotateBitmap {
    private Object listener;

    public FastBitmapInfo(Bitmap bitmap, int rotation) {
        super(bitmap, rotation);
    }

    public Matrix getMatrix() {
        return getRotateMatrix();
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }
}
