package org.test.flashtest.viewer.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The image viewer's zoomable page: the comic page view (pan, pinch, double tap, rotation) with
 * what the viewer adds: the current page is active, an animated GIF plays its frames in place,
 * and a view that has left the window is marked released so late loads leave it alone.
 */
public class ViewTouchImage extends org.test.flashtest.viewer.comic.ViewTouchImage {
    public final AtomicBoolean released = new AtomicBoolean(false);
    private boolean active = false;
    private boolean aniGifMode = false;
    private boolean allowParentTouchIntercept = false;

    {
        zoomMode = 1; // best fit: a picture opens whole and centred (the comic page keeps its option, 3 fits the height alone)
    }

    public ViewTouchImage(Context context) {
        super(context);
    }

    public ViewTouchImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewTouchImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getAngle() {
        return rotation;
    }

    /** When allowed, the pager may take a swipe while the image is at its fitted size. */
    public void setAllowParentTouchIntercept(boolean allow) {
        this.allowParentTouchIntercept = allow;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    /** The page is no longer shown: it goes back to its fitted size. */
    public void deactivate() {
        active = false;
        if (getDrawable() != null) {
            resetBaseMatrix();
        }
    }

    public void setAniGifMode(boolean aniGifMode) {
        this.aniGifMode = aniGifMode;
    }

    public boolean isAniGifMode() {
        return aniGifMode;
    }

    /** The first frame of a GIF: shown and fitted like a new image. */
    public void setGifInitBitmap(Bitmap bitmap, int rotation) {
        if (bitmap != null) {
            setImageBitmap(bitmap, rotation);
        }
    }

    /** A later frame, from the player's thread: shown in place, keeping the zoom. */
    public void setGifFrame(final Bitmap frame) {
        if (frame == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (aniGifMode && !released.get()) {
                    setAniGifFrame(frame);
                }
            }
        });
    }

    /** Shows a GIF frame in place on the UI thread, keeping the zoom. */
    public void setAniGifFrame(Bitmap frame) {
        android.graphics.Matrix matrix = new android.graphics.Matrix(getImageMatrix());
        super.setImageDrawable(new android.graphics.drawable.BitmapDrawable(getResources(), frame));
        needsLayoutReset = true;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = super.onTouch(v, event);
        ViewParent parent = getParent();
        if (parent != null) {
            float[] values = new float[9];
            displayMatrix.getValues(values);
            boolean zoomed = values[0] > minScaleX || values[4] > minScaleY;
            parent.requestDisallowInterceptTouchEvent(!allowParentTouchIntercept || zoomed || touchMode == 2);
        }
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        released.set(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        released.set(true);
        super.onDetachedFromWindow();
    }
}
