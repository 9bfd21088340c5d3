/*
 * Image view that plays an animated GIF with android.graphics.Movie and draws each frame through
 * the view's image matrix, so the inherited zoom and pan also apply to the animation. setMovie
 * decodes a file and asks for layout. onMeasure then gives the view a blank bitmap of the movie's
 * size when it has no drawable, so the base class has something to measure and handle touches on.
 * Each onDraw works out the frame time from the clock, draws it, and asks for the next frame while
 * the view counts as visible.
 */
package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.LogUtil;

public class ViewTouchGifImage extends ViewTouchImage {

    /**
     * Cycle length in milliseconds used when the movie reports a duration of 0.
     */
    private final int frameDuration = 1000;
    private Movie movie;
    /**
     * 0 means no frame has been timed yet; the first updateTime call sets it.
     */
    private long startTime;
    private int currentTime = 0;
    private volatile boolean paused = false;
    private boolean visible = true;

    public ViewTouchGifImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTouchGifImage(Context context) {
        this(context, null);
    }

    public ViewTouchGifImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // onDraw is called only because will-not-draw is turned off. Movie drawing uses a software
        // layer because it is not supported on hardware-accelerated canvases.
        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void drawMovie(Canvas canvas) {
        if (movie != null) {
            movie.setTime(currentTime);
            // Uses the same matrix as the base image, so zoom and pan line up with the blank
            // bitmap set in onMeasure.
            if (getImageMatrix() != null) {
                canvas.save();
                canvas.setMatrix(getImageMatrix());
                try {
                    movie.draw(canvas, 0, 0);
                } catch (NullPointerException e) {
                    LogUtil.e(e);
                }
                canvas.restore();
            }
        }
    }

    private void scheduleInvalidate() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * The frame time is the elapsed time modulo the duration, so playback loops. For example, 2500
     * ms after the start with a 1000 ms duration gives frame time 500.
     */
    private void updateTime() {
        if (movie != null) {
            final long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            int dur = movie.duration();
            if (dur == 0) {
                dur = frameDuration;
            }
            currentTime = (int) ((now - startTime) % dur);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie != null) {
            if (!paused) {
                updateTime();
                drawMovie(canvas);
                // Frames keep coming only while visible is true; when it becomes false the loop
                // stops after the current frame.
                scheduleInvalidate();
            } else {
                // pause인 상태더라도 한번은 그려줌
                drawMovie(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int imageWidth = movie.width();
            int imageHeight = movie.height();
            if (imageWidth > 0 && imageHeight > 0) {
                // if drawable is not set yet, set one so that touch events are handled
                if (getDrawable() == null) {
                    try {
                        // The bitmap only gives the base view the movie's size; its pixels are
                        // never filled. If memory runs out the view keeps no drawable.
                        Bitmap dummy = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        setImageBitmap(dummy);
                    } catch (OutOfMemoryError e) {
                        LogUtil.e(e);
                    }
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Each visibility callback overwrites the flag; when one makes it true, scheduleInvalidate
        // restarts the frame loop.
        visible = screenState == View.SCREEN_STATE_ON;
        scheduleInvalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == View.VISIBLE;
        scheduleInvalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == View.VISIBLE;
        scheduleInvalidate();
    }

    public void setMovie(File file) {
        try {
            final int BUFFER_SIZE = 1024 * 16;
            // BufferedInputStream supports mark and reset, which Movie.decodeStream can use. The
            // mark covers the 16 KB buffer so the decoder can rewind within that range.
            InputStream is = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
            try {
                is.mark(BUFFER_SIZE);
                // If decoding fails, movie is null and the view draws no frames. If the file is
                // missing, the previous movie stays.
                movie = Movie.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(e);
        }
        // Layout is requested in all cases so onMeasure can pick up the new movie's size.
        requestLayout();
    }
}
