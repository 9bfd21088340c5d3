/*
 * Plays an animated GIF decoded by android.graphics.Movie inside an ImageView. setMovie decodes a
 * file and requests layout, and onMeasure then sizes the view to the offered width, with the
 * height scaled by the same factor. The first onDraw after that switches to matrix scale type,
 * builds the fit matrix and draws nothing. Each later draw turns the uptime clock into a position
 * within the movie, draws that frame and schedules the next draw while the view is visible. The
 * visible flag is shared by the layout, screen and visibility callbacks and gates that redraw
 * loop, while paused and setMovieTime let callers freeze or seek playback.
 */
package org.test.flashtest.viewer.anigif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.LogUtil;

public class GifMovieView extends ImageView {
  private Movie movie;
  private Matrix drawMatrix;
  private int scaledHeight;
  private int scaledWidth;
  private float scale;
  /**
   * Playback position in milliseconds within the movie, handed to Movie.setTime before each frame
   * is drawn.
   */
  private int time = 0;
  private volatile boolean paused = false;
  /**
   * Uptime in milliseconds at which position zero began; zero means playback has not started yet.
   */
  private long startTime;
  private boolean visible = true;
  private final Handler handler = new Handler(Looper.getMainLooper());


  private final Runnable noopTask = new Runnable() {
    @Override
    public void run() {
    }
  };

  public GifMovieView(Context context) {
    super(context);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  public GifMovieView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  private void drawFrame(Canvas canvas) {
    movie.setTime(time);
    // The save and restore pair keeps the movie's matrix from affecting anything drawn on the
    // canvas afterwards.
    if (getImageMatrix() != null) {
      canvas.save();
      if (drawMatrix != null) {
        canvas.setMatrix(drawMatrix);
      }
      movie.draw(canvas, 0, 0);
      canvas.restore();
    }
  }

  private void invalidateIfVisible() {
    if (visible) {
      // Scheduling the next onDraw from here, which onDraw calls again, forms the frame loop; it
      // stops once the view is not visible.
      postInvalidateOnAnimation();
    }
  }

  private void updateTime() {
    long now = SystemClock.uptimeMillis();

    if (startTime == 0) {
      startTime = now;
    }

    int dur = movie.duration();
    // A duration of 0 falls back to one second, which keeps the modulo from dividing by zero; for
    // example, 2500 ms elapsed with a 1000 ms duration gives time 500.
    if (dur == 0) {
      dur = 1000;
    }

    time = (int) ((now - startTime) % dur);
  }

  public void clearPending() {
    handler.post(noopTask);
  }

  public void fitMovieToView() {
    setScaleType(ImageView.ScaleType.MATRIX);
    drawMatrix = new Matrix();
    // Both axes use the width ratio, so the movie fills the view's width and keeps its aspect
    // ratio; for example, a 400x400 view and a 200x100 movie give xscale 2, yscale 4, and a
    // vertical offset of (400 - 100 * 2) / 2 = 100.
    float xscale = ((float) getWidth()) / movie.width();
    float yscale = ((float) getHeight()) / movie.height();
    drawMatrix.postScale(xscale, xscale);
    if (xscale > yscale) {
      drawMatrix.postTranslate((getWidth() - movie.width() * xscale) / 2, 0);
    } else {
      drawMatrix.postTranslate((getWidth() - movie.width() * xscale) / 2, (getHeight() - movie.height() * xscale) / 2);
    }
    setImageMatrix(drawMatrix);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    clearPending();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (movie != null) {
      // Building the matrix takes this whole draw pass, so the movie first appears on a later
      // draw.
      if (!ScaleType.MATRIX.equals(getScaleType())) {
        fitMovieToView();
        return;
      }
      if (!paused) {
        updateTime();
        drawFrame(canvas);
        invalidateIfVisible();
      } else {
        drawFrame(canvas);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    visible = getVisibility() == VISIBLE;
  }

  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (movie != null) {
      int movieWidth = movie.width();
      int movieHeight = movie.height();
      int maxWidth = 0;
      float scaleW = 1f;

      // With a bounded width the scale is the offered width over the movie width; for example,
      // 1080 over 540 gives 2.0, so a 300 px tall movie is measured 600 px tall. An UNSPECIFIED
      // width leaves the scale at 1 and the measured width at 0.
      if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
        maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        if(movieWidth > maxWidth){
          scaleW = (float) maxWidth / (float) movieWidth;
        }else{
          scaleW = (float) maxWidth / (float) movieWidth;
        }
      }

      if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
        MeasureSpec.getSize(heightMeasureSpec);
      }

      scale = scaleW;
      scaledWidth = (int) (movieWidth * scale);
      scaledHeight = (int) (movieHeight * scale);
      setMeasuredDimension(maxWidth, scaledHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  public void onScreenStateChanged(int screenState) {
    super.onScreenStateChanged(screenState);
    // Turning the screen off stops the redraw loop, and turning it on restarts it.
    visible = screenState == SCREEN_STATE_ON;
    invalidateIfVisible();
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    visible = visibility == VISIBLE;
    invalidateIfVisible();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    visible = (visibility == VISIBLE);
    invalidateIfVisible();
  }

  public void setMovie(File gifFile) {
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(gifFile), 16 * 1024);
      // The mark lets the decoder reset the stream to its start as long as it has read no more
      // than 16 KB.
      is.mark(16 * 1024);
      movie = Movie.decodeStream(is);
    } catch (FileNotFoundException e) {
      LogUtil.e(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          LogUtil.e(e);
        }
      }
    }
    // The layout request makes onMeasure size the view to the newly decoded movie.
    requestLayout();
  }

  public void setMovieTime(int time) {
    // This shows the given position; while the view is not paused, the next updateTime overwrites
    // it from startTime.
    this.time = time;
    invalidate();
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
    if (!paused) {
      // Back-dating startTime by the paused position makes playback resume from that position; for
      // example, time 300 at uptime 10000 gives startTime 9700.
      startTime = SystemClock.uptimeMillis() - time;
    }

    invalidate();
  }
}
