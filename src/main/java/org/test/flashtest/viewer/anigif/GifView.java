/*
 * Shows a still bitmap for a GIF, then animates its frames with a GifDecoder that is loaded on a
 * background thread. Each setGif stores the source and the still bitmap and sizes the layout to
 * it. displayMode moves from 0 to 1 to 2: the first draw starts loading, the still is redrawn on
 * every frame while the worker decodes, and after that decoded frames are drawn according to their
 * delays. loadState records the outcome. onDraw keeps invalidating itself to drive both the
 * waiting and the animation.
 */
package org.test.flashtest.viewer.anigif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import gif.GifDecoder;

public class GifView extends View {
  /**
   * 0 before loading, 1 when the decoder reported no size, 2 when frames can be drawn.
   */
  public int loadState = 0;
  /**
   * Written by the loader thread and read on the UI thread.
   */
  public volatile int displayMode = 0;
  private boolean animating = false;
  private GifDecoder decoder;
  private Bitmap bitmap;
  private int width;
  private int height;
  private int frameIndex;
  /**
   * Wall-clock time in milliseconds at which the current frame's delay began.
   */
  private long lastFrameTime;
  private int rawResId;
  private String filePath;

  public GifView(Context context) {
    super(context);
  }

  public GifView(Context context, AttributeSet attrs) {
    super (context,attrs);
  }

  public void setGif(int rawResId) {
    // The resource's first decoded image serves as the still shown while the frames load.
    setGif(rawResId, BitmapFactory.decodeResource(getResources(), rawResId));
  }

  public void setGif(int rawResId, Bitmap bmp) {
    this.rawResId = rawResId;
    this.filePath = null;
    loadState = 0;
    displayMode = 0;
    animating = true;
    bitmap = bmp;
    width = bitmap.getWidth();
    height = bitmap.getHeight();

    // The layout params size the view to the still bitmap's pixel size.
    setLayoutParams(new LinearLayout.LayoutParams(width, height));
  }

  public void setGif(String path) {
    setGif(path, BitmapFactory.decodeFile(path));
  }

  public void setGif(String path, Bitmap bmp) {
    this.filePath = path;
    rawResId = 0;
    loadState = 0;
    displayMode = 0;
    animating = true;
    bitmap = bmp;
    // A file that cannot be decoded gives no bitmap: the view then takes no room and draws nothing.
    width = bitmap != null ? bitmap.getWidth() : 0;
    height = bitmap != null ? bitmap.getHeight() : 0;

    setLayoutParams(new LinearLayout.LayoutParams(width, height));
  }

  private void startLoading() {
    // A fresh load starts from frame 0 in mode 1, so onDraw keeps showing the still until the
    // worker finishes.
    releaseDecoder();
    frameIndex = 0;
    displayMode = 1;
    new Thread() {
      @Override
      public void run() {
        decoder = new GifDecoder();
        InputStream is = getInputStream();
        try {
          decoder.read(is);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
            }
          }
        }

        // A zero width or height from the decoder counts as a failed load, and the still stays on
        // screen.
        if ((decoder.width == 0) || (decoder.height == 0)) {
          loadState = 1;
        } else {
          loadState = 2;
        }
        postInvalidate();

        // Because this timestamp is set just before mode 2, the first frame's delay is measured
        // from the end of loading.
        lastFrameTime = System.currentTimeMillis();
        displayMode = 2;
      }
    }.start();
  }

  private void advanceFrame() {
    // The index wraps after the last frame; with 3 frames, index 2 goes back to 0.
    if (++frameIndex >= decoder.getFrameCount()) {
      frameIndex = 0;
    }
  }

  private InputStream getInputStream() {
    // A file path takes precedence over a raw resource, and a resource id of 0 means none is set.
    if (filePath != null) {
      try {
        return new FileInputStream(filePath);
      } catch (FileNotFoundException e) {
      }
    }

    if (rawResId > 0) {
      return getContext().getResources().openRawResource(rawResId);
    }

    return null;
  }

  public void releaseDecoder() {
    decoder = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bitmap == null)
      return;

    if (displayMode == 0) {
      canvas.drawBitmap(bitmap, 0, 0, null);
      if (animating) {
        startLoading();
        invalidate();
      }
    } else if (displayMode == 1) {
      canvas.drawBitmap(bitmap, 0, 0, null);
      // Invalidating here keeps polling until the worker switches to mode 2.
      invalidate();
    } else if (displayMode == 2) {
      if (loadState == 1) {
        canvas.drawBitmap(bitmap, 0, 0, null);
      } else if (loadState == 2) {
        Bitmap bmp = null;
        if (animating) {
          long curTime = System.currentTimeMillis();
          // At most one frame advances per draw, and adding the delay instead of taking the
          // current time keeps the timing from drifting; for example, with a 100 ms delay,
          // lastFrameTime 1000 and a draw at 1150, lastFrameTime becomes 1100, while a draw at
          // 1160 does not advance because 1200 is not below 1160.
          if (lastFrameTime + decoder.getDelay(frameIndex) < curTime) {
            lastFrameTime += decoder.getDelay(frameIndex);
            advanceFrame();
          }
          bmp = decoder.getFrame(frameIndex);
          if (bmp != null) {
            canvas.drawBitmap(bmp, 0, 0, null);
          }
          invalidate();
        } else {
          // When not animating, the current frame is drawn once and no further redraw is
          // requested.
          bmp = decoder.getFrame(frameIndex);
          canvas.drawBitmap(bmp, 0, 0, null);
        }
      } else {
        canvas.drawBitmap(bitmap, 0, 0, null);
      }
    }
  }
}
