/*
 * Shows one image that the user can pan with one finger, pinch-zoom with two, and double-tap to
 * toggle zoom; on each move it also decides whether the enclosing parent may take over the
 * gesture. There are two geometry paths. When angle is above zero, the image is drawn through
 * baseMatrix (rotation and fit, built by initBaseMatrix) followed by drawMatrix, and zoomTo and
 * translateMatrix keep it in range. Otherwise drawMatrix is used alone, and fitBounds keeps it
 * inside the view. onTouch rebuilds drawMatrix from a snapshot taken at touch-down, clamps it, and
 * then passes events outside ZOOM mode to GestureHandler, whose fling checks track whether the
 * image sits at its left or right edge. resetMatrix recomputes the fit after layout, size and
 * image changes, and records the fit scale that isZoomed compares against.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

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
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

public class TouchImageView extends ImageView implements View.OnTouchListener {

  /**
   * Filters flings for horizontal intent and uses the outer edge flags to record whether the
   * zoomed image already rests at its left or right edge. Double taps toggle zoom and set
   * doubleTapping, so onTouch skips clamping until that tap's finger lifts.
   */
  class GestureHandler extends GestureHelper.TouchUpListener {
    /**
     * Fling thresholds: vertical drift may be at most 250, the magnitude of velocityX must be at
     * least 200, and the fling must travel further in X than in Y.
     */
    final int swipeMinDistance = 130;
    final int flingMinVelocity = 200;
    final int flingMaxDrift = 250;
    private float flingVelocityX = 0;
    private int flingDeltaX = 0;
    private int flingDeltaY = 0;

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      onDoubleTapZoom();
      // Stays true until the second tap's ACTION_UP reaches onDoubleTapEvent, so onTouch leaves
      // the freshly zoomed matrix unclamped for the events in between.
      doubleTapping = true;
      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      boolean consumed = super.onDoubleTapEvent(e);
      int action = e.getAction();
      switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
          doubleTapping = false;
          break;
      }
      return consumed;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      // Each new touch starts with neither edge marked as hit.
      leftEdgeHit = false;
      rightEdgeHit = false;
      return super.onDown(e);
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
      // Both hit flags are recomputed on every fling, so only the two-step edgeHitPending state
      // carries over between flings.
      leftEdgeHit = rightEdgeHit = false;

      // Rejects flings that are too vertical or too slow. For example, a fling from (100, 300) to
      // (400, 350) drifts 50 vertically and moves 300 horizontally against 50 vertically, so it
      // passes when the magnitude of velocityX is at least 200.
      if (Math.abs(event1.getY() - event2.getY()) > flingMaxDrift)
        return false;
      if (Math.abs(velocityX) < flingMinVelocity)
        return false;
      flingDeltaX = Math.abs((int) event2.getX() - (int) event1.getX());
      flingDeltaY = Math.abs((int) event2.getY() - (int) event1.getY());
      if (flingDeltaX < flingDeltaY)
        return false;

      flingVelocityX = velocityX;


      //  are we zoomed in???
      if (isZoomed()) {
        int parentWidth = getWidth(); // inner view
        Drawable drawable = getDrawable(); // zoom image
        if (drawable == null) return false;

        float[] matrixValues = new float[9];
        drawMatrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        // Width of the image on screen at the current zoom, used to tell where its right edge
        // sits.
        int imageWidth = (int) (drawable.getIntrinsicWidth() * scaleX);


        // With rotation, the screen rectangle from getBitmapRect gives the edges. A negative
        // velocityX checks the right edge and a positive one checks the left edge.
        if (angle > 0) {
          /*
           * Condition: onRight / onLeft - fling left
           */
          RectF bounds = getBitmapRect();
          if (velocityX < 0 && !rightEdgeHit) {
            if (parentWidth >= bounds.right) {
              // The first fling that finds the image at an edge only arms edgeHitPending; a later
              // fling at an edge sets the hit flag. edgeHitPending is cleared only in resetMatrix.
              if (edgeHitPending)
                rightEdgeHit = true;
              else
                edgeHitPending = true;
            }
          }
          /*
           * Condition: onLeft / onRight - fling right
           */
          else if (velocityX > 0 && !leftEdgeHit) {
            if (bounds.left <= 0) {
              if (edgeHitPending)
                leftEdgeHit = true;
              else
                edgeHitPending = true;
            }
          }
        }
        else {
          /*
           * Condition: onRight / onLeft - fling left
           */
          if (velocityX < 0 && !rightEdgeHit) {

            // Without rotation, the right edge is showing when the translation is at most
            // parentWidth - imageWidth, for example at most -600 for a 1600-pixel-wide image in a
            // 1000-pixel view.
            if (matrixValues[Matrix.MTRANS_X] <= parentWidth - imageWidth) {
              if (edgeHitPending)
                rightEdgeHit = true;
              else
                edgeHitPending = true;
            }
          }
          /*
           * Condition: onLeft / onRight - fling right
           */
          else if (velocityX > 0 && !leftEdgeHit) {

            // fitBounds caps this translation at 0, so exactly 0 means the left edge is showing.
            if (matrixValues[Matrix.MTRANS_X] == 0) {
              if (edgeHitPending)
                leftEdgeHit = true;
              else
                edgeHitPending = true;

            }
          }
        }

      }
      // no zoom = already on left and right
      else {
        // An unzoomed image has nowhere to scroll, so both edges count as reached at once.
        rightEdgeHit = leftEdgeHit = true;
      }

      // Always false, so the fling itself is never consumed here; only the edge flags change.
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      super.onLongPress(e);
    }

    @Override
    public void onTouchUp(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
      super.onShowPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return super.onSingleTapUp(e);
    }
  }

  // We can be in one of these 3 states
  static final int NONE = 0;
  /**
   * Values of touchMode: DRAG after the first finger goes down, ZOOM once a second finger lands
   * more than 10 pixels away, and NONE after any finger lifts or after a double-tap zoom.
   */
  static final int DRAG = 1;
  static final int ZOOM = 2;
  protected float maxScale;
  private int touchMode = NONE;
  private Matrix drawMatrix = new Matrix();
  /**
   * Copy of drawMatrix taken when a drag or pinch starts; every move rebuilds drawMatrix from it,
   * so offsets are measured from the start of the gesture.
   */
  private Matrix savedMatrix = new Matrix();
  /**
   * Result of the last fitBounds call; fitBounds restores its values when a scale above 10 is
   * reached.
   */
  private Matrix lastFitMatrix = new Matrix();
  private PointF lastTouch = new PointF();
  private PointF midPoint = new PointF();
  private float oldDistance = 1f;
  private boolean needsFit = false;
  /**
   * Scale of drawMatrix right after the last resetMatrix; isZoomed and onDoubleTapZoom treat
   * anything above it as zoomed in.
   */
  private float fitScaleX = 1f;
  private float fitScaleY = 1f;
  private boolean rightEdgeHit = false;
  private boolean leftEdgeHit = false;
  private GestureHelper gestureDetector;
  private boolean edgeHitPending = false;
  boolean aniGifMode = false;
  Bitmap aniGifBitmap = null;
  private float defaultMaxScale = 2.0f;
  private float currentMaxScale = defaultMaxScale;
  /**
   * Rotation and fit transform, used only when angle is above zero; drawMatrix is applied after
   * it.
   */
  protected Matrix baseMatrix = new Matrix();
  protected final Matrix imageMatrix = new Matrix();
  protected final float[] matrixValues = new float[9];
  /**
   * Rotation as passed in; any value above zero switches to the baseMatrix path.
   */
  private int angle = 0;
  private boolean doubleTapping = false;
  private boolean allowParentIntercept = false;
  public AtomicBoolean busy = new AtomicBoolean(false);
  private RotateBitmap rotateBitmap;
  private int position;

  public TouchImageView(Context context) {
    this(context, null);
  }

  public TouchImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // The view listens to its own touches and uses matrix scaling, so all positioning goes through
    // setImageMatrix.
    setOnTouchListener(this);
    setScaleType(ScaleType.MATRIX);

    // detect swipes for paging and flinging
    gestureDetector = new GestureHelper(context, new GestureHandler());


  }

  /**
   * Compares the live scales with the fit scales recorded by resetMatrix; returns true as soon as
   * either axis is larger.
   */
  private boolean isZoomed() {
    float[] values = new float[9];
    drawMatrix.getValues(values);
    return values[Matrix.MSCALE_X] > fitScaleX || values[Matrix.MSCALE_Y] > fitScaleY;
  }

  private void onDoubleTapZoom() {
    // With rotation, toggles drawMatrix between scale 1 and 2 around the view centre (zoomTo still
    // caps at maxScale), then recentres through translateMatrix.
    if (angle > 0) {
      if (getScale() > 1f) {
        zoomTo(1.0f);
        translateMatrix(drawMatrix, true, true);
        setImageMatrix(getImageViewMatrix());
      } else {
        zoomTo(2.0f);
        translateMatrix(drawMatrix, true, true);
        setImageMatrix(getImageViewMatrix());
      }

      // Finally we need to reset touchMode and "savedMatrix" since we have manually manipulated our matrix
      savedMatrix.set(drawMatrix);
      touchMode = NONE;
      return;
    }

    float[] matrixValues = new float[9];
    drawMatrix.getValues(matrixValues);
    float scaleX = matrixValues[Matrix.MSCALE_X];
    float scaleY = matrixValues[Matrix.MSCALE_Y];

    // Without rotation, a zoomed image goes back to the fit scale and an unzoomed one goes to
    // twice the fit scale. setScale also drops any translation, which fitBounds then clamps and
    // centres.
    boolean doFit = true;
    if (scaleX > fitScaleX || scaleY > fitScaleY) {
      drawMatrix.setScale(fitScaleX, fitScaleY);
    } else {
      drawMatrix.setScale(fitScaleX * 2, fitScaleY * 2);
      doFit = false;
    }
    savedMatrix.set(drawMatrix);
    fitBounds(drawMatrix, this, false);
    setImageMatrix(drawMatrix);
    touchMode = NONE;
    // setImageFit recentres the image and shrinks it only if the drawable is larger than the view.
    if (doFit) {
      // Zoomed out again - fit the image to the view
      setImageFit();
    }
  }

  /**
   * Clamps matrix in place so the scaled drawable covers the view without gaps. It refits when the
   * image has become smaller than the view in both directions, or always when forceFit is set. It
   * then centres along any axis where the image is smaller than the view and stores the result in
   * lastFitMatrix.
   */
  private void fitBounds(Matrix matrix, ImageView view, boolean forceFit) {

    float[] matrixValues = new float[9];
    matrix.getValues(matrixValues);

    float[] lastMatrixValues = new float[9];
    lastFitMatrix.getValues(lastMatrixValues);

    // check content bounds
    int parentWidth = view.getWidth();
    int parentHeight = view.getHeight();
    Drawable drawable = view.getDrawable();
    if(drawable == null)
    	return;
    int originalWidth = drawable.getIntrinsicWidth();
    int originalHeight = drawable.getIntrinsicHeight();
    // Sizes at the incoming scale. The refit decision below uses these, while centring uses sizes
    // recomputed after any scale change.
    int imageWidth = (int) (originalWidth * matrixValues[Matrix.MSCALE_X]);
    int imageHeight = (int) (originalHeight * matrixValues[Matrix.MSCALE_Y]);

    // move left
    if (matrixValues[Matrix.MTRANS_X] < parentWidth - imageWidth) {
      // Translation is kept within [parentWidth - imageWidth, 0]; for example, a 1500-wide image
      // in a 1000-wide view may sit anywhere between -500 and 0.
      matrixValues[Matrix.MTRANS_X] = parentWidth - imageWidth;
    }
    // move top
    if (matrixValues[Matrix.MTRANS_Y] < parentHeight - imageHeight) {
      matrixValues[Matrix.MTRANS_Y] = parentHeight - imageHeight;
    }

    // keep the image from leaving a gap at the left/top edge
    if (matrixValues[Matrix.MTRANS_X] > 0) {
      matrixValues[Matrix.MTRANS_X] = 0;
    }

    if (matrixValues[Matrix.MTRANS_Y] > 0) {
      matrixValues[Matrix.MTRANS_Y] = 0;
    }

    // check min/max scales
    if (matrixValues[Matrix.MSCALE_X] > 10 || matrixValues[Matrix.MSCALE_Y] > 10) {
      // Above 10x on either axis, scale and translation revert to the last fitted state instead of
      // being capped at 10.
      matrixValues[Matrix.MSCALE_X] = lastMatrixValues[Matrix.MSCALE_X];
      matrixValues[Matrix.MSCALE_Y] = lastMatrixValues[Matrix.MSCALE_Y];
      matrixValues[Matrix.MTRANS_X] = lastMatrixValues[Matrix.MTRANS_X];
      matrixValues[Matrix.MTRANS_Y] = lastMatrixValues[Matrix.MTRANS_Y];
    }

    /*
     * Fit the image to the view when forced, or when it has shrunk below the view in both directions.
     */
    do {
      // The do-while(false) runs exactly once and lets break skip the refit.
      if (forceFit == false) {
        // For a drawable that fits the view at natural size, scales below 1 are raised to 1 unless
        // the image is now smaller than the view in both directions, which triggers a refit
        // instead. Larger drawables are refitted only in that same both-smaller case.
        if (originalWidth <= parentWidth && originalHeight <= parentHeight) {
          if (!(imageWidth < parentWidth && imageHeight < parentHeight)) {
            // small image: never scale below the original size
            if (matrixValues[Matrix.MSCALE_X] < 1) {
              matrixValues[Matrix.MSCALE_X] = 1;
            }
            if (matrixValues[Matrix.MSCALE_Y] < 1) {
              matrixValues[Matrix.MSCALE_Y] = 1;
            }
            break;
          }
        } else if (!(imageWidth < parentWidth && imageHeight < parentHeight)) {
          break;
        }
      }

      // Portrait images fit to height and others to width; the scale then shrinks again if the
      // other axis overflows. For example, 1000x500 in a 400x800 view gets scale 0.4, giving
      // 400x200, which is centred at y = (800 - 200) / 2 = 300.
      if (originalWidth < originalHeight) {
        // portrait
        // fit to height
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentHeight
            / (float) originalHeight;
      } else {
        // fit to width
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentWidth
            / (float) originalWidth;
      }

      int tempWidth = (int) (originalWidth * matrixValues[Matrix.MSCALE_X]);
      int tempHeight = (int) (originalHeight * matrixValues[Matrix.MSCALE_Y]);
      if (tempWidth > parentWidth) {
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentWidth
            / (float) originalWidth;
      }
      if (tempHeight > parentHeight) {
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentHeight
            / (float) originalHeight;
      }
    }
    while (false);

    imageWidth = (int) (originalWidth * matrixValues[Matrix.MSCALE_X]);
    imageHeight = (int) (originalHeight * matrixValues[Matrix.MSCALE_Y]);

    if (imageWidth < parentWidth) {
      matrixValues[Matrix.MTRANS_X] = parentWidth / 2f - (imageWidth / 2f);
    }
    if (imageHeight < parentHeight) {
      matrixValues[Matrix.MTRANS_Y] = parentHeight / 2f - (imageHeight / 2f);
    }

    matrix.setValues(matrixValues);
    lastFitMatrix.set(matrix);
  }

  /**
   * Calculate the mid point of the first two fingers
   */
  private void computeMidPoint(PointF point, MotionEvent event) {
    // Uses pointers 0 and 1 only, so the event must carry at least two pointers.
    float x = event.getX(0) + event.getX(1);
    float y = event.getY(0) + event.getY(1);
    point.set(x / 2, y / 2);
  }

  /**
   * Straight-line distance between pointers 0 and 1, the basis of pinch scaling.
   */
  private float computeSpacing(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Gets the current displayed rectangle of the bitmap, or null if there is no bitmap.
   * Note: do not modify the returned Rect! Treat as immutable.
   */
  protected RectF getBitmapRect() {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
      return null;
    }
    // Maps the bitmap bounds through baseMatrix and then drawMatrix, giving the screen rectangle
    // of the rotated, zoomed image.
    final Matrix displayMatrix = getImageViewMatrix();
    RectF rect = new RectF(0, 0, rotateBitmap.getBitmap().getWidth(), rotateBitmap.getBitmap().getHeight());
    displayMatrix.mapRect(rect);
    return rect;
  }

  /**
   * Gets the Display Matrix: the base matrix followed by the draw matrix.
   * The returned matrix is reused on every call.
   */
  protected Matrix getImageViewMatrix() {
    imageMatrix.set(baseMatrix);
    imageMatrix.postConcat(drawMatrix);
    return imageMatrix;
  }

  /**
   * @return the current scale of the image.
   */
  public float getScale() {
    // Reads only the X scale of drawMatrix, without baseMatrix, so with rotation a value of 1
    // means the base fit.
    return getMatrixScaleX(drawMatrix);
  }

  /**
   * Ensures that bounds of the bitmap are fully displayed and centered.
   *
   * @param imageMatrix The matrix to translate.
   * @param translateX  If true then translate in X as needed
   * @param translateY  If true then translate in Y as needed
   */
  protected void translateMatrix(Matrix imageMatrix, boolean translateX, boolean translateY) {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
      return;
    }

    RectF deltaRect = getTranslationDelta(translateX, translateY);

    // Only the left and top of the delta rectangle are applied.
    if (deltaRect.left != 0 || deltaRect.top != 0) {
      imageMatrix.postTranslate(deltaRect.left, deltaRect.top);
    }
  }

  /**
   * Gets the Delta rectangle used to translate the image.
   * This is the minimum delta required to move image to be in bounds.
   *
   * @param translateX If true then X is adjustable
   * @param translateY If true then Y is adjustable
   */
  protected RectF getTranslationDelta(boolean translateX, boolean translateY) {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
      return new RectF(0, 0, 0, 0);
    }

    RectF bitmapRect = getBitmapRect();
    float deltaLeft = 0, deltaTop = 0, deltaBottom = 0, deltaRight = 0;
    float height = bitmapRect.height();
    float width = bitmapRect.width();

    // Each axis is handled on its own: an image smaller than the view is centred, otherwise a gap
    // at the start or end edge is closed. For example, view height 800 with bitmap top 50 and
    // bottom 1250 gives deltaTop = -50.
    if (translateY) {
      final float viewHeight = getHeight();
      if (height < viewHeight) {
        deltaTop = (viewHeight - height) / 2 - bitmapRect.top;
      } else if (bitmapRect.top > 0) {
        deltaTop = -bitmapRect.top;
      } else if (bitmapRect.bottom < viewHeight) {
        deltaTop = getHeight() - bitmapRect.bottom;
      }
    }

    if (translateX) {
      final float viewWidth = getWidth();
      if (width < viewWidth) {
        deltaLeft = (viewWidth - width) / 2 - bitmapRect.left;
      } else if (bitmapRect.left > 0) {
        deltaLeft = -bitmapRect.left;
      } else if (bitmapRect.right < viewWidth) {
        deltaLeft = viewWidth - bitmapRect.right;
      }
    }
    return new RectF(deltaLeft, deltaTop, deltaBottom, deltaRight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // A recycled bitmap cannot be drawn, so the whole frame is skipped.
    Drawable drawable = getDrawable();
    if (drawable != null && drawable instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
      if (bitmap != null && bitmap.isRecycled())
        return;
    }

    super.onDraw(canvas);

    /*
     * Draw only for GIF
     */
    if (aniGifMode && aniGifBitmap != null && !aniGifBitmap.isRecycled()) {
      // The GIF frame is drawn over the image with the same matrix the image uses on the current
      // path.
      if (angle > 0) {
        canvas.drawBitmap(aniGifBitmap, getImageViewMatrix(), null);
      } else {
        canvas.drawBitmap(aniGifBitmap, drawMatrix, null);
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    // needsFit makes only the first layout after a size or image change reset the matrix; later
    // layouts keep the user's zoom and pan.
    if (!needsFit) {
      resetMatrix();
      needsFit = true;
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Clearing needsFit lets the next layout pass reset again with the final size.
    needsFit = false;
    resetMatrix();
    invalidate();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    ImageView view = (ImageView) v;
    try {

      Drawable drawable = getDrawable();
      ViewParent parent = v.getParent();

      // Without permission to hand gestures to the parent, every parent call below is skipped.
      if (!allowParentIntercept)
        parent = null;

      switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
          // Snapshot for the drag. The parent is asked not to intercept, so the first moves reach
          // this view.
          savedMatrix.set(drawMatrix);
          lastTouch.set(event.getX(), event.getY());
          touchMode = DRAG;

          if (getDrawable() != null) {
            if (parent != null) {
              parent.requestDisallowInterceptTouchEvent(true);
            }
          }
          break;

        case MotionEvent.ACTION_POINTER_DOWN:
          oldDistance = computeSpacing(event);
          // A pinch starts only when the fingers are more than 10 pixels apart, which keeps the
          // later division by oldDistance away from near-zero values.
          if (oldDistance > 10f) {
            savedMatrix.set(drawMatrix);

            computeMidPoint(midPoint, event);

            touchMode = ZOOM;
          }
          break;
        case MotionEvent.ACTION_MOVE:

          if (touchMode == DRAG) {
            // Every move restarts from the snapshot, so offsets are relative to lastTouch from
            // ACTION_DOWN, not to the previous move.
            drawMatrix.set(savedMatrix);

            if (parent != null && drawable != null) {
              RectF bounds = new RectF();
              if (angle > 0) {
                bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                getImageViewMatrix().mapRect(bounds);
              } else {
                bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawMatrix.mapRect(bounds);
              }

              // Calculate the boundary conditions
              // 2 = image not wider than the view
              // 0 = left edge of the image is visible
              // 1 = right edge of the image is visible
              // -1 = neither edge is visible
              int boundType = -1;

              // Bounds are the drawable mapped through the same matrix used for drawing, compared
              // against the view width inside its padding.
              int imageHeight = (int) bounds.height();
              int imageWidth = (int) bounds.width();
              int screenWidth = getWidth() - getPaddingLeft() - getPaddingRight();

              if (imageWidth <= screenWidth) {
                boundType = 2;
              }
              else {
                if (bounds.left >= 0) {
                  boundType = 0;
                }
                else if ((int) bounds.right <= screenWidth) {
                  boundType = 1;
                }
              }

              // Calculate the distance between the finger and the image
              int deltaX = (int) (event.getX() - lastTouch.x);
              int deltaY = (int) (event.getY() - lastTouch.y);

              // let the parent take over when the image can't scroll further in the swipe direction
              if (boundType == 2
                  || (boundType == 0 && deltaX >= 10)
                  || (boundType == 1 && deltaX <= -10)) {
                // The parent may intercept when the image fits the width, when its left edge is
                // showing and the finger has moved right by 10 or more, or when its right edge is
                // showing and the finger has moved left by 10 or more. For example, a left edge at
                // 0 with deltaX = 25 hands the swipe to the parent.
                parent.requestDisallowInterceptTouchEvent(false);
              } else {
                parent.requestDisallowInterceptTouchEvent(true);
              }

            }

            float x_ddiff = event.getX() - lastTouch.x;
            float y_diff = event.getY() - lastTouch.y;
            // Movement is amplified by 1.5, so a 40-pixel finger move pans the image 60 pixels.
            drawMatrix.postTranslate(x_ddiff * 1.5f, y_diff * 1.5f);
          } else if (touchMode == ZOOM) {
            float newDistance = computeSpacing(event);
            if (newDistance > 10f) {
              drawMatrix.set(savedMatrix);
              // The ratio of current to starting finger spacing scales the snapshot around the
              // starting midpoint; for example, spacing growing from 100 to 150 zooms by 1.5.
              float scale = newDistance / oldDistance;
              drawMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
            }

            // When got 2 pointers, we should stop gallery scrolling.
            if (parent != null && drawable != null) {
              parent.requestDisallowInterceptTouchEvent(true);
            }
          } else {
            if (parent != null && drawable != null) {
              parent.requestDisallowInterceptTouchEvent(true);
            }
          }

          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
          touchMode = NONE;
          // When the hosting Context is a GalleryListener, it is told the current scale and this
          // view's position on every finger lift.
          if (getContext() instanceof GalleryListener) {
            GalleryListener host = (GalleryListener) getContext();
            host.onZoomChanged(getScale(), position);
          }

          break;
      }

      // After every event the matrix is clamped. With rotation, the scale is kept between 1 and
      // maxScale and the image is recentred; otherwise fitBounds applies. Both are skipped while a
      // double tap is in progress.
      if (angle > 0) {
        if (!doubleTapping) {
          float currentScale = getScale();
          if (currentScale < 1.0f) {
            zoomTo(1.0f);
          } else if (currentScale > maxScale) {
            zoomTo(maxScale);
          }
          translateMatrix(drawMatrix, true, true);

          setImageMatrix(getImageViewMatrix());
        }
      }
      else {
        if (!doubleTapping) {
          // keep the image within the view bounds
          fitBounds(drawMatrix, view, false);
          setImageMatrix(drawMatrix);
        }

      }

      // Gesture detection is skipped during a pinch, so two-finger movement is not read as flings.
      if (touchMode != ZOOM) {
        // Handle gestures
        gestureDetector.handleTouch(event);
      }

    } catch (Exception e) {
      // Any exception from matrix or pointer work is logged, and the event still counts as
      // handled.
      LogUtil.logException(e);
    }

    return true; // indicate event was handled
  }

  /**
   * Init baseMatrix
   */
  protected void initBaseMatrix(RotateBitmap rotateBitmap, Matrix baseMatrix) {
    // Builds baseMatrix as rotate, then uniform scale, then centre. currentMaxScale rises above
    // defaultMaxScale when fitting needs more. For example, a 100x50 bitmap in an 800x600 view
    // gives widthScale 8 and heightScale 12, so currentMaxScale becomes 12, the scale is 8, and
    // the 800x400 image is offset by dy = (600 - 400) / 2 = 100.
    float viewWidth = getWidth();
    float viewHeight = getHeight();

    float imageWidth = rotateBitmap.getWidth();

    // Create the matrix.
    baseMatrix.reset();
    float widthScale = viewWidth / imageWidth;
    float heightScale = viewHeight / rotateBitmap.getHeight();

    // Check if we should be using the max scale of the image instead of the max for the device.
    if (widthScale > defaultMaxScale || heightScale > defaultMaxScale) {
      currentMaxScale = Math.max(widthScale, heightScale);
    } else {
      currentMaxScale = defaultMaxScale;
    }

    // Use minimum of these to allow image to fit on screen, even if it is less than
    // defaultMaxScale
    float scale = Math.min(Math.min(widthScale, currentMaxScale),
      Math.min(heightScale, currentMaxScale));

    baseMatrix.postConcat(rotateBitmap.getRotateMatrix());
    baseMatrix.postScale(scale, scale);
    // Center the image
    float dx = (viewWidth - imageWidth * scale) / 2F;
    float dy = (viewHeight - rotateBitmap.getHeight() * scale) / 2F;

    baseMatrix.postTranslate(dx, dy);
  }

  /**
   * @return The X scale of the given matrix.
   */
  protected float getMatrixScaleX(Matrix m) {
    return getMatrixValue(m, Matrix.MSCALE_X);
  }

  /**
   * @return The requested value of the given matrix.
   */
  protected float getMatrixValue(Matrix m, int whichValue) {
    // Goes through the shared matrixValues array; the single value is copied out before returning.
    m.getValues(matrixValues);
    return matrixValues[whichValue];
  }

  /**
   * Sets the default image matrix.
   */
  protected void resetMatrix() {
    // drawMatrix goes back to identity. With rotation, the fit is carried by baseMatrix and
    // maxScale becomes the larger of computeMaxZoom and currentMaxScale. Without rotation,
    // fitBounds forces a fit into drawMatrix.
    drawMatrix.reset();

    if (angle > 0) {
      maxScale = computeMaxZoom();

      if (rotateBitmap != null) {
        baseMatrix.reset();
        initBaseMatrix(rotateBitmap, baseMatrix);
        maxScale = Math.max(maxScale, currentMaxScale);
      }

      translateMatrix(drawMatrix, true, true);
      setImageMatrix(getImageViewMatrix());
    } else {
      fitBounds(drawMatrix, this, true);
      setImageMatrix(drawMatrix);
    }

    // save some values
    float[] matrixValues = new float[9];
    drawMatrix.getValues(matrixValues);
    // These scales become the reference for isZoomed; with rotation they are those of a drawMatrix
    // with no scaling.
    fitScaleX = matrixValues[Matrix.MSCALE_X];
    fitScaleY = matrixValues[Matrix.MSCALE_Y];

    // Edge tracking restarts for the new layout or image.
    rightEdgeHit = false;
    leftEdgeHit = false;
    edgeHitPending = false;
  }

  /**
   * Set rotate
   */
  public void setAngle(int angle) {
    // Without a RotateBitmap, which is created only when an image is set with rotation above zero,
    // the call does nothing.
    if(rotateBitmap == null)
      return;
    this.angle = angle;
    rotateBitmap.setRotation(angle);
    resetMatrix();
  }

  /**
   * Changes the image displayed, given a specified rotation.
   *
   * @param bitmap   Bitmap to display
   * @param rotation with which to display the bitmap
   */
  public void setImageBitmap(Bitmap bitmap, int rotation) {
    angle = rotation;

    // The previous RotateBitmap is recycled before it is replaced.
    if (rotateBitmap != null) {
      rotateBitmap.recycle();
    }

    if (angle > 0)
    	rotateBitmap = new RotateBitmap(bitmap, rotation);
    else
    	rotateBitmap = null;

    setImageBitmap(bitmap);
    // Fits the new image immediately, using the angle just stored.
    resetMatrix();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    needsFit = false;
  }

  /**
   * Keeps the current scale unless the drawable is larger than the view on some axis, in which
   * case it is scaled to fit the same way fitBounds does. Translation is zeroed and then centred
   * on any axis where the image is smaller than the view.
   */
  public void setImageFit() {

    float[] matrixValues = new float[9];
    drawMatrix.getValues(matrixValues);

    // check content bounds
    ImageView view = this;
    int parentWidth = view.getWidth();
    int parentHeight = view.getHeight();
    Drawable drawable = view.getDrawable();
    if(drawable == null)
    	return;
    int originalWidth = drawable.getIntrinsicWidth();
    int originalHeight = drawable.getIntrinsicHeight();

    matrixValues[Matrix.MTRANS_X] = 0;
    matrixValues[Matrix.MTRANS_Y] = 0;

    if (originalWidth > parentWidth || originalHeight > parentHeight) {
      if (originalWidth < originalHeight) {
        // portrait
        // fit to height
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentHeight
          / (float) originalHeight;
      } else {
        // fit to width
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentWidth
          / (float) originalWidth;
      }

      int temp_w = (int) (originalWidth * matrixValues[Matrix.MSCALE_X]);
      int temp_h = (int) (originalHeight * matrixValues[Matrix.MSCALE_Y]);
      if (temp_w > parentWidth) {
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentWidth
          / (float) originalWidth;
      }
      if (temp_h > parentHeight) {
        matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = parentHeight
          / (float) originalHeight;
      }
    }

    int imageWidth = (int) (originalWidth * matrixValues[Matrix.MSCALE_X]);
    int imageHeight = (int) (originalHeight * matrixValues[Matrix.MSCALE_Y]);

    if (imageWidth < parentWidth) {
      matrixValues[Matrix.MTRANS_X] = parentWidth / 2f - (imageWidth / 2f);
    }
    if (imageHeight < parentHeight) {
      matrixValues[Matrix.MTRANS_Y] = parentHeight / 2f - (imageHeight / 2f);
    }

    drawMatrix.setValues(matrixValues);
    setImageMatrix(drawMatrix);
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);

    needsFit = false;
    resetMatrix();
  }

  protected float computeMaxZoom() {
    if (rotateBitmap == null || rotateBitmap.getBitmap() == null) {
      return defaultMaxScale;
    }

    // A zero view size, as before layout, falls back to defaultMaxScale and avoids dividing by
    // zero.
    if (getWidth() == 0 || getHeight() == 0) {
      return defaultMaxScale;
    }
    float fw = (float) rotateBitmap.getWidth() / (float) getWidth();
    float fh = (float) rotateBitmap.getHeight() / (float) getHeight();
    // Allows four times the larger bitmap-to-view ratio; for example, 4000x3000 in a 1000x1000
    // view gives max(4, 3) * 4 = 16.
    float max = Math.max(fw, fh) * 4;

    return max;
  }

  /**
   * Zoom to a specific scale, tries to center the image
   */
  protected void zoomTo(float scale) {
    zoomToPoint(scale, (float) getWidth() / 2, (float) getHeight() / 2);
  }

  /**
   * Zoom to a specific scale, while trying to keep (px,py) in the same screen position
   */
  protected void zoomToPoint(float scale, float px, float py) {
    // The target is capped at maxScale and then applied as a multiplier on the current scale,
    // keeping (px, py) fixed; for example, going from 1.5 to 2 multiplies by about 1.333.
    if (scale > maxScale) {
      scale = maxScale;
    }
    float oldScale = getScale();
    float multiplier = (scale / oldScale);
    drawMatrix.postScale(multiplier, multiplier, px, py);
  }

  public int getAngle() {
    return angle;
  }

  public RotateBitmap getRotateBitmap() {
    return rotateBitmap;
  }

  public void setAllowParentTouchIntercept(boolean allowIntercept) {
    this.allowParentIntercept = allowIntercept;
  }
  
  // GIF
  public void setAniGifMode(boolean aniGifMode) {
	    // Clears any previous frame, so an old GIF bitmap is not drawn after the mode changes.
	    aniGifBitmap = null;
	    this.aniGifMode = aniGifMode;
  }

  /**
   * Position reported to the host along with zoom changes.
   */
  public void setPosition(int position) {
    this.position = position;
  }
}
