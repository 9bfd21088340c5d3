/*
 * An image view that lets the user pan with one finger, pinch-zoom with two and double-tap to
 * toggle zoom, while keeping the picture inside the view. A nonzero angle uses a rotated path,
 * where the drawn transform is baseMatrix followed by the user matrix and is clamped with zoomTo
 * and applyTranslate; an angle of zero uses the user matrix alone, clamped by constrainMatrix.
 * onTouch rebuilds the matrix from raw events and passes non-pinch events to a gesture detector
 * whose listener toggles zoom and tracks edge flags on flings. Layout, size and image changes call
 * initBaseMatrix, which records the fitted scale that isZoomed and toggleZoom compare against.
 */
package org.test.flashtest.browser.root.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.dalvero.zipperplus.photocalendar.fastloader.RotateBitmap;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchGestureDetector;
import org.test.flashtest.browser.root.ui.PictureViewerAct2;
import org.test.flashtest.util.LogUtil;

public class TouchImageView2 extends ImageView implements View.OnTouchListener {

  /**
   * Wraps the current bitmap with its rotation; when it or its bitmap is null, the rotated-path
   * helpers do nothing or return an empty result.
   */
  private RotateBitmap rotateBitmap;

  /**
   * 0 means idle, 1 means a one-finger pan and 2 means a two-finger pinch, as set in onTouch.
   */
  private int touchMode = 0;
  /**
   * User transform; in the unrotated path it is also the matrix handed to the view.
   */
  private Matrix matrix = new Matrix();
  /**
   * Snapshot taken when a gesture starts, so each move event applies its total offset or ratio to
   * it instead of adding to the last move.
   */
  private Matrix savedMatrix = new Matrix();
  /**
   * Last matrix accepted by constrainMatrix, restored when a scale above 10 is requested.
   */
  private Matrix prevMatrix = new Matrix();
  private PointF startPoint = new PointF();
  private PointF midPoint = new PointF();
  /**
   * Finger spacing when the pinch began; a move's spacing divided by it gives the pinch scale.
   */
  private float oldDist = 1f;
  /**
   * False means the next onLayout must run initBaseMatrix; size changes and new drawables clear
   * it.
   */
  private boolean needsFit = false;

  /**
   * Scale of the fitted image, recorded by initBaseMatrix; isZoomed and toggleZoom treat it as the
   * unzoomed level.
   */
  private float minScale = 1;
  private float minScaleY = 1;
  /**
   * Set by onFling: edgeFlag turns true on the first fling that meets an edge, and a reached flag
   * is set only by a later one; only initBaseMatrix clears edgeFlag.
   */
  private boolean reachedRight = false;
  private boolean reachedLeft = false;
  private boolean edgeFlag = false;
  /**
   * When set, onDraw paints aniGifBitmap over the image with the same transform as the current
   * path.
   */
  boolean aniGifMode = false;
  Bitmap aniGifBitmap = null;
  /**
   * Upper scale bound for zoomToPoint and the rotated path in onTouch; only initBaseMatrix assigns
   * it, and only when angle is above zero.
   */
  protected float maxScale;
  private float baseMaxScale = 2.0f;
  private float fitMaxScale = 2.0f;
  /**
   * Rotation and fit for the rotated path, applied before the user matrix.
   */
  protected Matrix baseMatrix = new Matrix();
  /**
   * Reused by getImageViewMatrix, so any matrix it returns is overwritten by the next call.
   */
  protected final Matrix tempMatrix = new Matrix();
  protected final float[] matrixValues = new float[9];
  private TouchGestureDetector gestureDetector;
  /**
   * Zero selects the constrainMatrix path; a positive value selects the base-matrix path.
   */
  private int angle = 0;
  /**
   * True from a double tap until that tap's ACTION_UP; onTouch skips clamping meanwhile so the
   * toggled zoom is not reworked.
   */
  private boolean inDoubleTap = false;
  /**
   * Reported to PictureViewerAct2 with the scale when a touch ends.
   */
  private int position;

  public TouchImageView2(Context context) {
    this(context, null);
  }

  public TouchImageView2(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * MATRIX scale type is needed so setImageMatrix controls drawing; the view listens to its own
   * touches.
   */
  public TouchImageView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setOnTouchListener(this);
    setScaleType(ScaleType.MATRIX);
    gestureDetector = new TouchGestureDetector(context, new GestureListener());
  }

  /**
   * Turns detector callbacks into zoom toggling and edge tracking; the other overrides defer to
   * the base listener.
   */
  class GestureListener extends TouchGestureDetector.SimpleListener {
    final int verticalLimit = 130;
    final int minFlingVelocity = 200;
    final int maxFlingDrift = 250;
    private float lastVelocity = 0;
    private int dx = 0;
    private int dy = 0;

    /*
     * == Gesture Listener =======================================================
     */

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      // Cleared at the start of each fling, so only this fling's checks can set them.
      reachedLeft = false;
      reachedRight = false;

      // A fling that drifts more than 250 px vertically, or moves more vertically than
      // horizontally, is not treated as a horizontal swipe.
      if (Math.abs(e1.getY() - e2.getY()) > maxFlingDrift)

        return false;

      // Ignore flings slower than the minimum velocity

      if (Math.abs(velocityX) < minFlingVelocity)
        return false;

      dx = Math.abs((int) e2.getX() - (int) e1.getX());
      dy = Math.abs((int) e2.getY() - (int) e1.getY());

      if (dx < dy)
        return false;

      lastVelocity = velocityX;

      // Checks whether the zoomed image sits at an edge. Example: a 1000 px wide drawable at scale
      // 2 gives rightMax 2000; in a 1080 px view the right edge is reached once the X translation
      // is at most -920.
      if (isZoomed()) {
        int viewWidth = getWidth();
        Drawable drawable = getDrawable();
        if (drawable == null)
          return false;
        float[] matValues = new float[9];
        matrix.getValues(matValues);
        int rightMax = (int) (drawable.getIntrinsicWidth() * matValues[Matrix.MSCALE_X]);
        // The rotated path measures edges on the bitmap rectangle mapped through the combined
        // matrix.
        if (angle > 0) {
          RectF bmpRect = getBitmapRect();
          // A leftward fling has negative velocity and tests the right edge.
          if (velocityX < 0 && !reachedRight) {
            if (viewWidth >= bmpRect.right) {
              if (edgeFlag)
                reachedRight = true;
              else
                edgeFlag = true;
            }
            return false;
          }
          if (velocityX > 0 && !reachedLeft) {
            if (bmpRect.left <= 0) {
              if (edgeFlag)
                reachedLeft = true;
              else
                edgeFlag = true;
            }
            return false;
          }
        } else {
          if (velocityX < 0 && !reachedRight) {
            if (matValues[Matrix.MTRANS_X] <= viewWidth - rightMax) {
              if (edgeFlag)
                reachedRight = true;
              else
                edgeFlag = true;
            }
            return false;
          }
          if (velocityX > 0 && !reachedLeft) {
            // Exact equality works here because constrainMatrix never lets the X translation
            // exceed 0.
            if (matValues[Matrix.MTRANS_X] == 0) {
              if (edgeFlag)
                reachedLeft = true;
              else
                edgeFlag = true;
            }
            return false;
          }
        }
      } else {
        // At the fitted size both edges count as reached at once.
        reachedRight = true;
        reachedLeft = true;
      }
      // Every path returns false, so a fling is never reported as consumed.
      return false;
    }

    @Override
    public void onGestureEvent(MotionEvent e) {

    }

    @Override
    public boolean onDown(MotionEvent e) {
      // Each new touch starts with no edge reached.
      reachedLeft = false;
      reachedRight = false;
      return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
      super.onLongPress(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Marks the double tap so onTouch leaves the toggled matrix unclamped until the tap's finger
      // lifts.
      toggleZoom();
      inDoubleTap = true;
      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      boolean ret = super.onDoubleTapEvent(e);
      // The double tap ends when its finger lifts.
      if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
        inDoubleTap = false;
      }
      return ret;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return super.onSingleTapUp(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
      super.onShowPress(e);
    }
  }

  /**
   * Zoomed means either axis is above its fitted scale.
   */
  private boolean isZoomed() {
    float[] matValues = new float[9];
    matrix.getValues(matValues);
    return matValues[Matrix.MSCALE_X] > minScale || matValues[Matrix.MSCALE_Y] > minScaleY;
  }

  /**
   * Rotated path: switches between absolute scale 1 and 2 about the view centre, then recentres.
   * Unrotated path: above the fitted scale on either axis it returns to the fitted scale, where
   * setScale also drops any translation, and setImageFit recentres; otherwise it doubles the
   * fitted scale, for example 0.5 to 1.0.
   */
  private void toggleZoom() {
    if (angle > 0) {
      if (getScale() > 1) {
        zoomTo(1f);
        applyTranslate(matrix, true, true);
        setImageMatrix(getImageViewMatrix());
      } else {
        zoomTo(2);
        applyTranslate(matrix, true, true);
        setImageMatrix(getImageViewMatrix());
      }
      savedMatrix.set(matrix);
      touchMode = 0;
    } else {
      float[] matValues = new float[9];
      matrix.getValues(matValues);
      boolean setFit = true;
      if (matValues[Matrix.MSCALE_X] > minScale)
        matrix.setScale(minScale, minScaleY);
      else if (matValues[Matrix.MSCALE_Y] > minScaleY)
        matrix.setScale(minScale, minScaleY);
      else {
        setFit = false;
        matrix.setScale(minScale * 2, minScaleY * 2);
      }
      savedMatrix.set(matrix);
      constrainMatrix(matrix, this, false);
      setImageMatrix(matrix);
      touchMode = 0;
      if (setFit)
        setImageFit();
    }
  }

  /**
   * Keeps the matrix within bounds: scaled images larger than the view cannot expose its edges,
   * scales above 10 fall back to prevMatrix, the image is refitted on init or when it is smaller
   * than the view on both axes, and any axis smaller than the view is centred. The result is
   * stored in prevMatrix.
   */
  private void constrainMatrix(Matrix matrix, ImageView imageView, boolean init) {
    float[] values = new float[9];
    matrix.getValues(values);
    float[] prev = new float[9];
    prevMatrix.getValues(prev);

    int viewWidth = imageView.getWidth();
    int viewHeight = imageView.getHeight();
    Drawable drawable = imageView.getDrawable();
    if (drawable == null)
      return;
    int drawableWidth = drawable.getIntrinsicWidth();
    int drawableHeight = drawable.getIntrinsicHeight();
    int drawableScaledWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
    int drawableScaledHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
    boolean fitViewVertical = (drawableWidth < drawableHeight);

    // The lower bound is applied before the upper bound of 0, so an image narrower than the view
    // ends at 0 and is centred further down.
    if (values[Matrix.MTRANS_X] < viewWidth - drawableScaledWidth)
      values[Matrix.MTRANS_X] = viewWidth - drawableScaledWidth;
    if (values[Matrix.MTRANS_Y] < viewHeight - drawableScaledHeight)
      values[Matrix.MTRANS_Y] = viewHeight - drawableScaledHeight;
    if (values[Matrix.MTRANS_X] > 0)
      values[Matrix.MTRANS_X] = 0;
    if (values[Matrix.MTRANS_Y] > 0)
      values[Matrix.MTRANS_Y] = 0;

    // Scale, translation and prevMatrix values are restored together so the rejected step leaves
    // no trace.
    if (values[Matrix.MSCALE_X] > 10 || values[Matrix.MSCALE_Y] > 10) {
      values[Matrix.MSCALE_X] = prev[Matrix.MSCALE_X];
      values[Matrix.MSCALE_Y] = prev[Matrix.MSCALE_Y];
      values[Matrix.MTRANS_X] = prev[Matrix.MTRANS_X];
      values[Matrix.MTRANS_Y] = prev[Matrix.MTRANS_Y];
    }
    // Example: view 1080x1920, drawable 2000x1000, init; the drawable is not taller than wide, so
    // the scale is 1080/2000 = 0.54, giving 1080x540, and the height is centred at 960 - 270 =
    // 690.
    if (init || (drawableScaledWidth < viewWidth && drawableScaledHeight < viewHeight)) {
      if (fitViewVertical) {
        values[Matrix.MSCALE_X] = viewHeight * 1.0f / drawableHeight;
        values[Matrix.MSCALE_Y] = viewHeight * 1.0f / drawableHeight;
      }
      if (!fitViewVertical) {
        values[Matrix.MSCALE_X] = viewWidth * 1.0f / drawableWidth;
        values[Matrix.MSCALE_Y] = viewWidth * 1.0f / drawableWidth;
      }
      drawableScaledWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
      drawableScaledHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
      // Second check keeps the whole image in view: a 1000x1100 drawable in a 1080x2400 view first
      // gets 2400/1100 ≈ 2.18, whose width 2181 overflows, so the scale becomes 1.08, giving
      // 1080x1188.
      if (drawableScaledWidth > viewWidth)
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewWidth * 1.0f / drawableWidth;
      if (drawableScaledHeight > viewHeight)
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewHeight * 1.0f / drawableHeight;
    } else if (drawableWidth <= viewWidth && drawableHeight <= viewHeight) {
      // A drawable smaller than the view is never shown below its natural size
      if (values[Matrix.MSCALE_X] < 1.0f)
        values[Matrix.MSCALE_X] = 1.0f;
      if (values[Matrix.MSCALE_Y] < 1.0f)
        values[Matrix.MSCALE_Y] = 1.0f;
    }

    // Sizes are recomputed because the scale may have changed above.
    drawableScaledWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
    drawableScaledHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);

    if (drawableScaledWidth < viewWidth)
      values[Matrix.MTRANS_X] = (viewWidth / 2.0f) - (drawableScaledWidth / 2.0f);
    if (drawableScaledHeight < viewHeight)
      values[Matrix.MTRANS_Y] = (viewHeight / 2.0f) - (drawableScaledHeight / 2.0f);
    matrix.setValues(values);
    prevMatrix.set(matrix);
  }

  /**
   * Average of the first two pointers, used as the pinch pivot.
   */
  private void midPoint(PointF point, MotionEvent event) {
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  /**
   * Euclidean distance between the first two pointers.
   */
  private float spacing(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Allows four times the larger bitmap-to-view ratio, for example 4000x3000 in 1000x1500 gives
   * max(4, 2) * 4 = 16; without a bitmap or before measuring, it uses baseMaxScale.
   */
  protected float getMaxScale() {
    if (rotateBitmap != null && rotateBitmap.getBitmap() != null) {
      if (getWidth() != 0 && getHeight() != 0) {
        float fw = (float) rotateBitmap.getWidth() / (float) getWidth();
        float fh = (float) rotateBitmap.getHeight() / (float) getHeight();
        return Math.max(fw, fh) * 4;
      } else {
        return baseMaxScale;
      }
    }
    return baseMaxScale;
  }

  protected void zoomTo(float scale) {
    float width = getWidth();
    float height = getHeight();
    zoomToPoint(scale, width / 2F, height / 2F);
  }

  /**
   * Turns an absolute target into a relative factor about the point: at scale 1.5 a target of 3
   * posts a factor of 2. The target is capped at maxScale first.
   */
  protected void zoomToPoint(float scale, float pointX, float pointY) {
    scale = (scale > maxScale) ? maxScale : scale;
    float oldScale = getScale();
    float deltaScale = scale / oldScale;
    matrix.postScale(deltaScale, deltaScale, pointX, pointY);
  }

  /**
   * Reads only the X scale of the user matrix; baseMatrix is not included.
   */
  public float getScale() {
    return getMatrixScaleX(matrix);
  }

  protected void applyTranslate(Matrix matrix, boolean applyX, boolean applyY) {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null)
      return;
    // The offset comes back in the rectangle's left and top fields.
    RectF rect = computeOffset(applyX, applyY);
    if (rect.left != 0 || rect.top != 0)
      matrix.postTranslate(rect.left, rect.top);
  }

  /**
   * Centres an axis whose image is smaller than the view, otherwise closes any gap at either edge.
   * Example: view height 1000 and mapped height 600 with top 100 give deltaY = 200 - 100 = 100.
   * Right and bottom of the result are always 0.
   */
  protected RectF computeOffset(boolean applyX, boolean applyY) {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null)
      return new RectF(0, 0, 0, 0);
    RectF rect = getBitmapRect();
    float height = rect.height();
    float width = rect.width();
    float deltaX = 0;
    float deltaY = 0;
    if (applyY) {
      float viewHeight = getHeight();
      if (height < viewHeight) {
        deltaY = (viewHeight - height) / 2 - rect.top;
      } else if (rect.top > 0) {
        deltaY = -rect.top;
      } else if (rect.bottom < viewHeight) {
        deltaY = getHeight() - rect.bottom;
      }
    }

    if (applyX) {
      float viewWidth = getWidth();
      if (width < viewWidth) {
        deltaX = (viewWidth - width) / 2 - rect.left;
      } else if (rect.left > 0) {
        deltaX = -rect.left;
      } else if (rect.right < viewWidth) {
        deltaX = viewWidth - rect.right;
      }
    }
    return new RectF(deltaX, deltaY, 0, 0);
  }

  protected float getMatrixScaleX(Matrix matrix) {
    return getMatrixValue(matrix, Matrix.MSCALE_X);
  }

  protected float getMatrixValue(Matrix matrix, int valueIndex) {
    // Fills the shared matrixValues buffer, replacing whatever an earlier call left there.
    matrix.getValues(matrixValues);
    return matrixValues[valueIndex];
  }

  /**
   * Bitmap bounds mapped through base then user matrix, in view coordinates; null without a
   * bitmap.
   */
  protected RectF getBitmapRect() {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null)
      return null;
    Matrix m = getImageViewMatrix();
    RectF rect = new RectF(0, 0, rotateBitmap.getBitmap().getWidth(), rotateBitmap.getBitmap().getHeight());
    m.mapRect(rect);
    return rect;
  }

  /**
   * Resets the user matrix and fits the image for the current path, then records the resulting
   * scale as the fitted minimum and clears every edge flag.
   */
  protected void initBaseMatrix() {
    matrix.reset();

    if (angle > 0) {
      maxScale = getMaxScale();
      if (rotateBitmap != null) {
        baseMatrix.reset();
        computeBaseMatrix(rotateBitmap, baseMatrix);
        // maxScale is never below the fit scale limit found by computeBaseMatrix.
        maxScale = Math.max(maxScale, fitMaxScale);
      }
      applyTranslate(matrix, true, true);
      setImageMatrix(getImageViewMatrix());
    } else {
      constrainMatrix(matrix, this, true);
      setImageMatrix(matrix);
    }

    float[] values = new float[9];
    matrix.getValues(values);
    minScale = values[Matrix.MSCALE_X];
    minScaleY = values[Matrix.MSCALE_Y];
    reachedRight = false;
    reachedLeft = false;
    edgeFlag = false;
  }

  /**
   * Fit scale is the smaller of the width and height ratios, each capped at fitMaxScale, which
   * rises to the larger ratio when either exceeds baseMaxScale. Example: a 200x100 bitmap in a
   * 1000x800 view gives ratios 5 and 8, so fitMaxScale is 8 and the scale is 5.
   */
  protected void computeBaseMatrix(RotateBitmap bitmap, Matrix baseMatrix) {
    int width = getWidth();
    int height = getHeight();

    float bw = bitmap.getWidth();
    float bh = bitmap.getHeight();

    baseMatrix.reset();

    float fw = (float) width / bw;
    float fh = (float) height / bh;
    if (fw > baseMaxScale || fh > baseMaxScale) {
      fitMaxScale = Math.max(fw, fh);
    } else {
      fitMaxScale = baseMaxScale;
    }

    float scale = Math.min(fw, fitMaxScale);
    scale = Math.min(scale, Math.min(fh, fitMaxScale));
    // Rotation is applied before scaling.
    baseMatrix.postConcat(bitmap.getRotateMatrix());
    baseMatrix.postScale(scale, scale);
    baseMatrix.postTranslate((width - (bw * scale)) / fitMaxScale, (height - (bh * scale)) / fitMaxScale);
  }

  /**
   * Ignored until a bitmap has been set; otherwise the bitmap is rotated and the base matrix is
   * rebuilt.
   */
  public void setAngle(int angle) {
    if (rotateBitmap == null)
      return;
    this.angle = angle;
    rotateBitmap.setRotation(angle);
    initBaseMatrix();
  }

  /**
   * Base transform first, then the user transform.
   */
  protected Matrix getImageViewMatrix() {
    tempMatrix.set(baseMatrix);
    tempMatrix.postConcat(matrix);
    return tempMatrix;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // A recycled bitmap cannot be drawn on a Canvas, so drawing stops early.
    Drawable drawable = getDrawable();
    if (drawable != null && drawable instanceof BitmapDrawable) {
      Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
      if (bmp != null && bmp.isRecycled())
        return;
    }
    super.onDraw(canvas);
    // The animation frame is drawn with the same matrix that the active path gives the image.
    if (aniGifMode && aniGifBitmap != null && !aniGifBitmap.isRecycled()) {
      if (angle > 0)
        canvas.drawBitmap(aniGifBitmap, getImageViewMatrix(), null);
      else
        canvas.drawBitmap(aniGifBitmap, matrix, null);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Only the first layout after needsFit is cleared refits.
    if (!needsFit) {
      initBaseMatrix();
      needsFit = true;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // A new view size invalidates the fit, so it is redone at once and again on the next layout.
    super.onSizeChanged(w, h, oldw, oldh);
    needsFit = false;
    initBaseMatrix();
    invalidate();
  }

  /**
   * Applies pan and pinch to the matrix, clamps it for the active path, and feeds non-pinch events
   * to the gesture detector. Exceptions are logged, and true is always returned so the rest of the
   * gesture keeps arriving.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    ImageView view = (ImageView) v;
    try {
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
          savedMatrix.set(matrix);
          startPoint.set(event.getX(), event.getY());
          touchMode = 1;
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          oldDist = spacing(event);
          // A second finger starts a pinch only if the fingers are more than 10 px apart.
          if (oldDist > 10f) {
            savedMatrix.set(matrix);
            midPoint(midPoint, event);
            touchMode = 2;
          }
          break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
          touchMode = 0;
          // The hosting activity is told the new scale when a finger lifts.
          if (getContext() instanceof PictureViewerAct2) {
            ((PictureViewerAct2) getContext()).onZoomChanged(getScale(), position);
          }
          break;
        case MotionEvent.ACTION_MOVE:
          if (touchMode == 1) { // pan
            matrix.set(savedMatrix);
            // Panning moves 1.5 times the finger travel: a 100 px drag shifts the image 150 px
            // from its saved position.
            matrix.postTranslate((event.getX() - startPoint.x) * 1.5f, (event.getY() - startPoint.y) * 1.5f);
          } else if (touchMode == 2) { // zoom
            float newDist = spacing(event);
            if (newDist > 10f) {
              matrix.set(savedMatrix);
              // Example: fingers moving from 200 px to 300 px apart scale the saved matrix by 1.5
              // about the starting midpoint.
              float scale = newDist / oldDist;
              matrix.postScale(scale, scale, midPoint.x, midPoint.y);
            }
          }
          break;
      }
      if (angle > 0) {
        if (!inDoubleTap) {
          float scale = getScale();
          // Rotated path keeps the user scale between 1 and maxScale before recentring.
          if (scale < 1) {
            zoomTo(1);
          } else if (scale > maxScale) {
            zoomTo(maxScale);
          }
          applyTranslate(matrix, true, true);
          setImageMatrix(getImageViewMatrix());
        }
      } else {
        if (!inDoubleTap) {
          constrainMatrix(matrix, view, false);
          view.setImageMatrix(matrix);
        }
      }
      // Pinch events skip the detector so they are not read as taps or flings.
      if (touchMode != 2) {
        gestureDetector.onTouchEvent(event);
      }
    } catch (Exception e) {
      LogUtil.printException(e);
    }
    return true;
  }

  public int getAngle() {
    return angle;
  }

  public RotateBitmap getRotateBitmap() {
    return rotateBitmap;
  }

  /**
   * The previous RotateBitmap is recycled before the new bitmap is wrapped.
   */
  public void setImageBitmap(Bitmap bitmap, int angle) {
    this.angle = angle;
    if (this.rotateBitmap != null)
      this.rotateBitmap.recycle();
    this.rotateBitmap = new RotateBitmap(bitmap, angle);
    setImageBitmap(bitmap);
  }

  /**
   * Clears the translation, shrinks the image to fit only when it is larger than the view,
   * choosing the axis as constrainMatrix does, and centres any smaller axis. A drawable already
   * within the view keeps its current scale. Example: a 500x400 drawable at scale 1 in a 1080x1920
   * view is placed at 290, 760.
   */
  public void setImageFit() {
    float[] values = new float[9];
    matrix.getValues(values);
    int viewWidth = getWidth();
    int viewHeight = getHeight();
    Drawable drawable = getDrawable();
    if (drawable == null)
      return;
    int drawableWidth = drawable.getIntrinsicWidth();
    int drawableHeight = drawable.getIntrinsicHeight();

    values[Matrix.MTRANS_X] = values[Matrix.MTRANS_Y] = 0;
    if (drawableWidth > viewWidth || drawableHeight > viewHeight) {
      boolean fitViewVertical = (drawableWidth < drawableHeight);
      if (!fitViewVertical)
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewWidth * 1.0f / drawableWidth;
      if (fitViewVertical)
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewHeight * 1.0f / drawableHeight;
      int drawableScaledWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
      int drawableScaledHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
      if (drawableScaledWidth > viewWidth)
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewWidth * 1.0f / drawableWidth;
      if (drawableScaledHeight > viewHeight)
        values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = viewHeight * 1.0f / drawableHeight;
    }

    int drawableScaledWidth = (int) (drawableWidth * values[Matrix.MSCALE_X]);
    int drawableScaledHeight = (int) (drawableHeight * values[Matrix.MSCALE_Y]);
    if (drawableScaledWidth < viewWidth)
      values[Matrix.MTRANS_X] = (viewWidth / 2.0f) - (drawableScaledWidth / 2.0f);
    if (drawableScaledHeight < viewHeight)
      values[Matrix.MTRANS_Y] = (viewHeight / 2.0f) - (drawableScaledHeight / 2.0f);
    matrix.setValues(values);
    setImageMatrix(matrix);
  }

  @Override
  public void setImageResource(int resId) {
    // The fit is done at once, and clearing needsFit lets the next layout do it again.
    super.setImageResource(resId);
    needsFit = false;
    initBaseMatrix();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    // The fit waits for the next onLayout.
    needsFit = false;
  }

  public void setAniGifMode(boolean flag) {
    // The earlier frame bitmap is dropped whenever the mode changes.
    aniGifBitmap = null;
    aniGifMode = flag;
  }

  public void setPosition(int position) {
    this.position = position;
  }
}
