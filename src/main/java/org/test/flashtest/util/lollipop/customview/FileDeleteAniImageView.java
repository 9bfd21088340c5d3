/*
 * Draws a four-frame file-delete animation that cycles while the view is attached to a window.
 * Attaching starts a timer that runs every 500 ms on the timer's own thread. Each run decodes the
 * current frame, scales it to the view, stores it in currentBitmap, requests a redraw and moves to
 * the next index. onDraw reads currentBitmap on the UI thread. Detaching cancels the timer.
 */
package org.test.flashtest.util.lollipop.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

public class FileDeleteAniImageView extends AppCompatImageView {
    // 4장의 그림 ID를 배열로 선언
    private final int[] images = {
            R.drawable.android11_delete_file_ani_1,
            R.drawable.android11_delete_file_ani_2,
            R.drawable.android11_delete_file_ani_3,
            R.drawable.android11_delete_file_ani_4,
    };
    /**
     * Written only by the timer thread, and always kept in the range 0 to images.length - 1.
     */
    private int currentImageIndex = 0;
    /**
     * Set by the timer thread and read by onDraw. It stays null until the first run that happens
     * after layout.
     */
    private Bitmap currentBitmap;
    private Timer timer;

    public FileDeleteAniImageView(Context context) {
        super(context);
    }

    public FileDeleteAniImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FileDeleteAniImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void startImageUpdateTimer() {
        // Cancels any earlier timer, so attaching again never leaves two timers changing the
        // frame.
        if(timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    updateCurrentBitmap();
                    postInvalidate();

                    currentImageIndex++;	// 인덱스를 1 증가시킨다.
                    // Wraps back to the first frame after the last one. For example, index 3
                    // becomes 4, which fails the length check (4), so it resets to 0.
                    if (currentImageIndex < 0 || currentImageIndex >= images.length) {
                        currentImageIndex = 0;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }, 0, 500); // 0.5초 간격으로 images 그림을 캔버스에 그리도록 한다.
    }

    // currentBitmap 멤버 변수를 갱신하는 부분
    private void updateCurrentBitmap() {
        // Before layout the size is 0, so no frame is decoded. The index still advances, so early
        // frames are skipped.
        if(getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // TODO: 아래 코드가 잘 작동할수도 있으나 코드상으로는 효율적이지 않다.
        {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Reads only the image dimensions without allocating pixels, so the scale can be
            // worked out before the full decode.
            bitmapOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(getResources(), images[currentImageIndex], bitmapOptions);
            int bitmapWidth = bitmapOptions.outWidth;
            int bitmapHeight = bitmapOptions.outHeight;

            float endAMDFR = 0f;	// scale ratio
            // Scales by the longer side. A landscape frame fits the view width, and a portrait or
            // square frame fits the height. For example, a 200x100 frame in a 400-wide view gets a
            // ratio of 2.0 and becomes 400x200.
            if (bitmapWidth >  bitmapHeight) {
                endAMDFR = (float)getWidth()/(float)bitmapWidth;
            } else {
                endAMDFR = (float)getHeight()/(float)bitmapHeight;
            }

            bitmapWidth = (int) (bitmapWidth * endAMDFR);
            bitmapHeight = (int) (bitmapHeight * endAMDFR);

            // Decodes the full frame and then resizes it to the scaled size. This repeats on every
            // tick.
            currentBitmap = BitmapFactory.decodeResource(getResources(), images[currentImageIndex]);
            currentBitmap = Bitmap.createScaledBitmap(currentBitmap, bitmapWidth, bitmapHeight, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startImageUpdateTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling and clearing the timer stops background redraws once the view is gone. The
        // next attach creates a fresh timer.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if(viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        super.onDraw(canvas);

        if(currentBitmap != null) {
            // Draws at the top-left corner with no centering. A frame fitted by height may be
            // narrower than the view.
            canvas.drawBitmap(currentBitmap, 0, 0, null);
        }
    }
}
