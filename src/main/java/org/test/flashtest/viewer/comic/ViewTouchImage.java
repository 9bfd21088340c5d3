/*
 * Shows one image in an ImageView that is driven entirely by matrices, and lets the user drag with
 * one finger, pinch with two, double-tap to toggle zoom and fling sideways to ask for the next or
 * previous page. onTouch applies drag and pinch directly to displayMatrix, clamps the result, and
 * then passes non-pinch events to a TouchGestureDetector whose GestureHandler handles taps, double
 * taps and flings. There are two layouts. When rotation is above zero, the drawn matrix is
 * baseMatrix (a fit of the RotateBitmap, rotation included) followed by displayMatrix, with zoom
 * kept between 1 and 10 and the bitmap centred. Otherwise displayMatrix alone is drawn, and
 * fitMatrixToView keeps it inside the view and applies zoomMode. resetBaseMatrix must run once the
 * view has a size, which onLayout, onSizeChanged and the image setters arrange, and edge snaps run
 * as a short ScrollAnimation that onDraw advances frame by frame.
 */
package org.test.flashtest.viewer.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;

import animation.ScrollAnimation;
import org.dalvero.zipperplus.photocalendar.fastloader.RotateBitmap;
import org.test.flashtest.util.LogUtil;

/**
 * Registers itself as its own touch listener, and needs ScaleType.MATRIX for any of the matrices
 * below to affect drawing.
 */
public class ViewTouchImage extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Wrapped bitmap used by the rotated layout; getBitmapRect, computeMaxScale and centerInView
     * dereference it directly, so they need setImageBitmap(Bitmap, int) to have set it first.
     */
    protected RotateBitmap rotateBitmap;
    /**
     * 0 is idle, 1 is a one-finger drag and 2 is a two-finger pinch; onTouch sets it and reads it
     * to decide how ACTION_MOVE changes the matrix.
     */
    protected int touchMode = 0;
    /**
     * Holds the user's zoom and pan; in the unrotated layout it is the whole image matrix, and in
     * the rotated layout it is applied after baseMatrix.
     */
    protected Matrix displayMatrix = new Matrix();
    /**
     * Copy of displayMatrix taken when a drag or pinch starts; each move rebuilds displayMatrix
     * from this copy, so changes do not pile up across events.
     */
    protected Matrix savedMatrix = new Matrix();
    /**
     * Last matrix that fitMatrixToView accepted, used to undo a step that pushes scale past 20.
     */
    protected Matrix lastMatrix = new Matrix();
    protected PointF startPoint = new PointF();
    protected PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the pinch factor is the current spacing divided by this
     * value.
     */
    protected float oldDistance = 1f;
    /**
     * False means the next onLayout must rebuild the starting fit; onLayout sets it true after
     * doing so, and the image setters and onSizeChanged clear it again.
     */
    protected boolean needsLayoutReset = false;
    /**
     * Scales measured right after the fit in resetBaseMatrix; any scale above these counts as
     * zoomed in for double taps and flings.
     */
    protected float minScaleX = 1f;
    protected float minScaleY = 1f;
    /**
     * Zoom cap used by zoomToPoint; only the rotated layout sets it, through computeMaxScale.
     */
    protected float maxScale;
    /**
     * Set after a fling that reaches the matching edge; a later fling there with the flag still
     * set asks OnPageMovieListener for a page change.
     */
    protected boolean leftOverflow = false;
    protected boolean rightOverflow = false;
    /**
     * Weak references, so a listener that has been collected is simply skipped when a tap or page
     * change is reported.
     */
    private WeakReference<OnPhotoTapListener> tapListenerRef;
    private WeakReference<OnPageMovieListener> pageListenerRef;
    protected ScrollAnimation animator;
    /**
     * Double-tap zoom factor of 2; the code also divides by it wherever it halves a value, as for
     * midpoints and centring offsets.
     */
    protected final float doubleTapScale = 2.0F;
    protected Matrix baseMatrix = new Matrix();
    /**
     * Reused by getImageViewMatrix to hold baseMatrix followed by displayMatrix, so each call
     * overwrites what the previous call returned.
     */
    protected final Matrix combinedMatrix = new Matrix();
    /**
     * Scratch array for getMatrixValue, overwritten on each call.
     */
    protected final float[] matrixValues = new float[9];
    protected TouchGestureDetector gestureDetector;
    /**
     * Rotation set by setImageBitmap or setAngle; any value above zero selects the rotated layout
     * throughout the class.
     */
    protected int rotation = 0;
    /**
     * When true, resetBaseMatrix places an image that is wider than the view with its right edge
     * on the view's right edge.
     */
    protected boolean startAligned = false;
    /**
     * Fit rule that fitMatrixToView applies on initial fits and whenever the image is smaller than
     * the view on both axes.
     */
    protected int zoomMode = 3;
    protected final int defaultDuration = 100;
    /**
     * Wraps a nine-float array so the edge queries and snaps can read matrix values without
     * allocating.
     */
    protected FloatBuffer matrixBuffer;

    public ViewTouchImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTouchImage(Context context) {
        this(context, null);
    }

    /**
     * Matrix scaling is required because every zoom and pan here is expressed as an image matrix.
     */
    public ViewTouchImage(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        setOnTouchListener(this);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new TouchGestureDetector(context, new GestureHandler());
        float[] floatArr = new float[9];
        matrixBuffer = FloatBuffer.wrap(floatArr);
    }

    /**
     * Refits at once, and the cleared flag makes the next onLayout refit again once the sizes are
     * final.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        needsLayoutReset = false;
        resetBaseMatrix();
    }

    /**
     * Only clears the flag, so the refit waits for the next onLayout; ImageView.setImageBitmap
     * also reaches this method.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        needsLayoutReset = false;
    }

    public void setClickListener(OnPhotoTapListener listener) {
        this.tapListenerRef = new WeakReference<>(listener);
    }

    public void setPageMovieListener(OnPageMovieListener listener) {
        this.pageListenerRef = new WeakReference<>(listener);
    }

    /**
     * Refits once per image or size change rather than on every layout pass, since every refit
     * discards the user's zoom and pan.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!this.needsLayoutReset) {
            resetBaseMatrix();
            this.needsLayoutReset = true;
        }
    }

    /**
     * A new size makes every fit computed for the old size wrong, so the fit is rebuilt and the
     * view redrawn at once.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.needsLayoutReset = false;
        resetBaseMatrix();
        invalidate();
    }

    protected void zoomTo(float scale) {
        zoomToPoint(scale, getWidth() / 2.0F, getHeight() / 2.0F);
    }

    /**
     * Turns an absolute target scale into a relative post-scale about the pivot, capped at
     * maxScale: at scale 1.5 with target 2 it posts 2 / 1.5 ≈ 1.33. The current scale comes from
     * displayMatrix alone, so in the rotated layout it is measured relative to the base fit.
     */
    protected void zoomToPoint(float scale, float pivotX, float pivotY) {
        if (scale > this.maxScale) {
            scale = this.maxScale;
        }
        float oldScale = getScale();
        this.displayMatrix.postScale(scale / oldScale, scale / oldScale, pivotX, pivotY);
    }

    /**
     * Throws away the user's zoom and pan and rebuilds the starting fit for the active layout. It
     * then records the resulting scales as the zoom-out floor and clears both overflow flags, so a
     * fresh fit needs fresh edge flings.
     */
    protected void resetBaseMatrix() {
        this.displayMatrix.reset();
        if (this.rotation > 0) {
            if (this.rotateBitmap != null) {
                this.baseMatrix.reset();
                fitBitmapToView(this.rotateBitmap, this.baseMatrix);
            }
            setImageMatrix(getImageViewMatrix());
            if (this.rotateBitmap != null) {
                this.maxScale = computeMaxScale();
            }
        } else {
            // isInit true applies zoomMode to the reset matrix before clamping and centring it.
            fitMatrixToView(this.displayMatrix, this, true);
            setImageMatrix(this.displayMatrix);
        }


        // In the rotated layout displayMatrix was only reset, so both recorded floors come out as
        // 1.
        this.displayMatrix.getValues(matrixBuffer.array());
        this.minScaleX = matrixBuffer.array()[0];
        this.minScaleY = matrixBuffer.array()[4];
        this.leftOverflow = false;
        this.rightOverflow = false;
        // Example: a 1000 px wide image at scale 2 is 2000 px wide in a 1080 px view, so it shifts
        // left by 920 and its right edge meets the view's right edge. Its translation was 0 before
        // this because a wider image is not centred by the fit.
        if (this.startAligned) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int scrLeft = getWidth();
                int imgRight = (int) (((float) drawable.getIntrinsicWidth()) * matrixBuffer.array()[0]);
                if (imgRight > scrLeft) {
                    this.displayMatrix.postTranslate((float) (-(imgRight - scrLeft)), 0.0f);
                    // Refits without isInit, which clamps the shift without reapplying zoomMode.
                    fitMatrixToView(this.displayMatrix, this, false);
                    setImageMatrix(this.displayMatrix);
                }
            }
        }
    }

    /**
     * While a scroll animation runs, each frame must request the next one.
     */
    private boolean shouldInvalidate() {
        return isAnimating();
    }

    /**
     * Does nothing until a RotateBitmap exists; otherwise it updates the rotation and refits,
     * which discards the current zoom.
     */
    public void setAngle(int angle) {
        if (this.rotateBitmap != null) {
            this.rotation = angle;
            this.rotateBitmap.setRotation(angle);
            resetBaseMatrix();
        }
    }

    /**
     * Handles a double tap. In the rotated layout, a scale above 1 returns to 1 and anything else
     * zooms to doubleTapScale, still capped by maxScale; both zoom about the view centre and are
     * then recentred.
     */
    protected void toggleZoom() {
        if (this.rotation > 0) {
            if (getScale() > 1.0F) {
                zoomTo(1.0f);
                centerInView(this.displayMatrix, true, true);
                setImageMatrix(getImageViewMatrix());
            } else {
                zoomTo(doubleTapScale);
                centerInView(this.displayMatrix, true, true);
                setImageMatrix(getImageViewMatrix());
            }
            return;
        }
        // In the unrotated layout, if either axis is above the reset floor, the scale returns to
        // the floor; otherwise it becomes twice the floor. setScale also zeroes the translation,
        // so a zoom-in starts at the image's top-left before fitMatrixToView clamps or centres it.
        boolean zoomedOut = true;
        float[] values = new float[9];
        this.displayMatrix.getValues(values);
        if (values[0] > this.minScaleX) {
            this.displayMatrix.setScale(this.minScaleX, this.minScaleY);
        } else if (values[4] > this.minScaleY) {
            this.displayMatrix.setScale(minScaleX, minScaleY);
        } else {
            zoomedOut = false;
            this.displayMatrix.setScale(doubleTapScale * this.minScaleX, doubleTapScale * this.minScaleY);
        }
        // onDoubleTap fires during the second tap's ACTION_DOWN, after onTouch has already entered
        // drag mode. Setting touchMode to 0 stops the rest of that tap from dragging the new zoom,
        // and savedMatrix is brought up to date.
        this.savedMatrix.set(this.displayMatrix);
        fitMatrixToView(this.displayMatrix, this, false);
        setImageMatrix(this.displayMatrix);
        this.touchMode = 0;
        // After zooming out, a second fit with isInit true reapplies zoomMode so the page lands
        // exactly on its fitted size and position.
        if (zoomedOut) {
            fitMatrixToView(this.displayMatrix, this, true);
            setImageMatrix(this.displayMatrix);
        }
    }

    /**
     * Horizontal scale of displayMatrix alone, without baseMatrix.
     */
    public float getScale() {
        return getMatrixScaleX(this.displayMatrix);
    }

    /**
     * Averages the first two pointers, since dividing the sum by doubleTapScale halves it; the
     * event needs at least two pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / doubleTapScale, (event.getY(0) + event.getY(1)) / doubleTapScale);
    }

    /**
     * Every event is consumed by returning true, and exceptions inside are logged rather than
     * passed on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        try {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Takes a snapshot for the drag that may follow; drag mode starts on every
                    // first touch, taps included.
                    this.savedMatrix.set(this.displayMatrix);
                    this.startPoint.set(event.getX(), event.getY());
                    this.touchMode = 1;
                    break;
                // Lifting any finger ends a drag or pinch, and the finger still down after a pinch
                // does not pan until it lifts and touches again.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    this.touchMode = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.touchMode == 1) {
                        // Rebuilds the drag from the snapshot plus 1.5 times the finger's total
                        // travel, so moving 40 px moves the image 60 px.
                        this.displayMatrix.set(this.savedMatrix);
                        this.displayMatrix.postTranslate((event.getX() - this.startPoint.x) * 1.5F, (event.getY() - this.startPoint.y) * 1.5F);
                    } else if (this.touchMode == 2) {
                        float newDistance = spacing(event);
                        // Readings of 10 px or less are skipped. Otherwise the factor is the
                        // current spacing over the starting spacing, applied to the snapshot about
                        // the start midpoint: 200 px growing to 300 px scales it by 1.5.
                        if (newDistance > 10.0f) {
                            this.displayMatrix.set(this.savedMatrix);
                            float scale = newDistance / this.oldDistance;
                            this.displayMatrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger starts a pinch only when the two fingers are more than 10 px
                    // apart; otherwise the mode stays as it was.
                    this.oldDistance = spacing(event);
                    if (this.oldDistance > 10.0f) {
                        this.savedMatrix.set(this.displayMatrix);
                        midPoint(this.midPoint, event);
                        this.touchMode = 2;
                        break;
                    }
                    break;
            }
            // Clamps after every event. In the rotated layout the displayMatrix scale stays
            // between 1 and 10, changed by zooming about the view centre, and then gaps are closed
            // or the bitmap is centred.
            if (this.rotation > 0) {
                float currentScale = getScale();
                if (currentScale < 1.0f) {
                    zoomTo(1.0f);
                } else if (currentScale > 10.0f) {
                    zoomTo(10.0f);
                }
                centerInView(this.displayMatrix, true, true);
                setImageMatrix(getImageViewMatrix());
            } else {
                // In the unrotated layout, fitMatrixToView without isInit applies the translation
                // and scale limits.
                fitMatrixToView(this.displayMatrix, view, false);
                view.setImageMatrix(this.displayMatrix);
            }
            // The gesture detector is not given events during a pinch, so pinches are not seen as
            // taps or flings.
            if (this.touchMode != 2) {
                this.gestureDetector.onTouchEvent(event);
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((double) ((x * x) + (y * y)));
    }

    /**
     * Returns the bitmap bounds after baseMatrix and displayMatrix, in view coordinates, or null
     * when the RotateBitmap holds no bitmap.
     */
    protected RectF getBitmapRect() {
        if (this.rotateBitmap.getBitmap() == null) {
            return null;
        }
        Matrix m = getImageViewMatrix();
        RectF rect = new RectF(0.0F, 0.0F, (float) this.rotateBitmap.getBitmap().getWidth(), (float) this.rotateBitmap.getBitmap().getHeight());
        m.mapRect(rect);
        return rect;
    }

    /**
     * The base fit comes first and the user's zoom and pan second, because postConcat applies
     * displayMatrix after baseMatrix.
     */
    protected Matrix getImageViewMatrix() {
        this.combinedMatrix.set(this.baseMatrix);
        this.combinedMatrix.postConcat(this.displayMatrix);
        return this.combinedMatrix;
    }

    /**
     * Returns four times the larger bitmap-to-view ratio: a 4000 × 3000 bitmap in a 1000 × 1000
     * view gives max(4, 3) × 4 = 16. It returns 1 when there is no bitmap or the view has no size
     * yet, which also avoids dividing by zero.
     */
    protected float computeMaxScale() {
        if (this.rotateBitmap.getBitmap() == null) {
            return 1.0F;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return 1.0F;
        }

        return Math.max(((float) this.rotateBitmap.getWidth()) / ((float) viewWidth), ((float) this.rotateBitmap.getHeight()) / ((float) viewHeight)) * 4.0F;
    }

    /**
     * Shifts the matrix by the offset from computeCenterOffset, skipping the call when both deltas
     * are 0.
     */
    protected void centerInView(Matrix matrix, boolean horizontal, boolean vertical) {
        if (this.rotateBitmap.getBitmap() != null) {
            RectF deltaRect = computeCenterOffset(horizontal, vertical);
            if (deltaRect.left != 0.0f || deltaRect.top != 0.0f) {
                matrix.postTranslate(deltaRect.left, deltaRect.top);
            }
        }
    }

    /**
     * For each requested axis, a bitmap smaller than the view is centred; a larger one is moved to
     * close a gap at the start edge, or else at the end edge. Example: height 1200 at top 100 in a
     * 1600 px view gives (1600 − 1200) / 2 − 100 = 100. The deltas come back in left and top, with
     * right and bottom left at 0.
     */
    protected RectF computeCenterOffset(boolean horizontal, boolean vertical) {
        if (this.rotateBitmap.getBitmap() == null) {
            return new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        }
        RectF rect = getBitmapRect();
        float bitmapHeight = rect.height();
        float bitmapWidth = rect.width();
        float deltaX = 0.0f;
        float deltaY = 0.0f;
        if (vertical) {
            int viewHeight = getHeight();
            if (bitmapHeight < ((float) viewHeight)) {
                deltaY = ((((float) viewHeight) - bitmapHeight) / doubleTapScale) - rect.top;
            } else if (rect.top > 0.0F) {
                deltaY = -rect.top;
            } else if (rect.bottom < ((float) viewHeight)) {
                deltaY = ((float) getHeight()) - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (bitmapWidth < ((float) viewWidth)) {
                deltaX = ((((float) viewWidth) - bitmapWidth) / doubleTapScale) - rect.left;
            } else if (rect.left > 0.0F) {
                deltaX = -rect.left;
            } else if (rect.right < ((float) viewWidth)) {
                deltaX = ((float) viewWidth) - rect.right;
            }
        }
        return new RectF(deltaX, deltaY, 0.0F, 0.0F);
    }

    /**
     * Builds the rotated layout's base fit in three steps: the RotateBitmap's rotation, then one
     * uniform scale, then centring. The scale is the smaller of the two axis ratios, each capped
     * at 2, so small images grow at most twofold. A 2000 × 1000 bitmap in a 1080 × 1920 view gets
     * min(0.54, 1.92) = 0.54 and moves down by (1920 − 540) / 2 = 690.
     */
    protected void fitBitmapToView(RotateBitmap rotateBitmap, Matrix dst) {
        float viewWidth = (float) getWidth();
        float viewHeight = (float) getHeight();
        float bitmapWidth = (float) rotateBitmap.getWidth();
        float bitmapHeight = (float) rotateBitmap.getHeight();
        dst.reset();
        float w = Math.min(viewWidth / bitmapWidth, doubleTapScale);
        float h = Math.min(viewHeight / bitmapHeight, doubleTapScale);
        float widthScale = Math.min(w, h);
        dst.postConcat(rotateBitmap.getRotateMatrix());
        dst.postScale(widthScale, widthScale);
        dst.postTranslate((viewWidth - (bitmapWidth * widthScale)) / doubleTapScale, (viewHeight - (bitmapHeight * widthScale)) / doubleTapScale);
    }

    /**
     * Called from onDraw; adds the animation's current offset to displayMatrix and clamps the
     * result, so a snap stays inside the fitted bounds.
     */
    private void continueScroll() {
        if (isAnimating()) {
            float[] point = new float[2];
            this.animator.getOffset(point);
            this.displayMatrix.postTranslate(point[0], point[1]);
            fitMatrixToView(this.displayMatrix, this, false);
            setImageMatrix(this.displayMatrix);
        }
    }

    /**
     * True from startScrollAnimation until the animation reports that it has ended.
     */
    private boolean isAnimating() {
        return this.animator != null && !this.animator.hasEnded();
    }

    /**
     * Counts as zoomed in when either axis is above the floor that resetBaseMatrix recorded.
     */
    private boolean isZoomedIn() {
        float[] values = new float[9];
        this.displayMatrix.getValues(values);
        return values[0] > this.minScaleX || values[4] > this.minScaleY;
    }

    /**
     * A negative x translation means part of the image is hidden past the left edge; fractions are
     * truncated, so an offset between -1 and 0 counts as not clipped.
     */
    public boolean isLeftClipped() {
        this.displayMatrix.getValues(matrixBuffer.array());
        return ((int) matrixBuffer.array()[2]) < 0;
    }

    /**
     * Clipped when the scaled width plus the x translation passes the view's right edge; false
     * when there is no drawable.
     */
    public boolean isRightClipped() {
        boolean result = false;
        int viewWidth = getWidth();
        this.displayMatrix.getValues(matrixBuffer.array());
        Drawable drawable = getDrawable();
        if (drawable != null && ((int) (((float) drawable.getIntrinsicWidth()) * matrixBuffer.array()[0])) + matrixBuffer.array()[2] > viewWidth) {
            result = true;
        }
        return result;
    }

    /**
     * Animates the x translation toward 0 by at most one view width: -300 in a 1080 px view
     * scrolls to 0, while -2000 scrolls only to -920.
     */
    public void snapToLeftEdge() {
        this.displayMatrix.getValues(matrixBuffer.array());
        int leftCrop = (int) matrixBuffer.array()[2];
        if (leftCrop < 0) {
            int viewWidth = getWidth();
            int hiddenWidth = -leftCrop;
            if (hiddenWidth < viewWidth) {
                startScroll((float) leftCrop, (float) (leftCrop + hiddenWidth), 0.0F, 0.0F);
            } else {
                startScroll((float) leftCrop, (float) (leftCrop + viewWidth), 0.0F, 0.0F);
            }
            invalidate();
        }
    }

    /**
     * Mirrors snapToLeftEdge for the right edge, moving left by the overhang or by at most one
     * view width; needs a drawable.
     */
    public void snapToRightEdge() {
        this.displayMatrix.getValues(matrixBuffer.array());
        int imgWidth = (int) (((float) getDrawable().getIntrinsicWidth()) * matrixBuffer.array()[0]);
        int viewWidth = getWidth();
        int left = (int) matrixBuffer.array()[2];
        int right = imgWidth + left;
        if (right > viewWidth) {
            int delta = right - viewWidth;
            if (delta > 0 && delta < viewWidth) {
                startScroll((float) left, (float) (left - delta), 0.0F, 0.0F);
            } else {
                startScroll((float) left, (float) (left - viewWidth), 0.0F, 0.0F);
            }
            invalidate();
        }
    }

    /**
     * Clamps the matrix for the unrotated layout by editing its nine values in this order: keep
     * translation within [view − scaled size, 0] on each axis; undo steps beyond scale 20; apply
     * zoomMode when isInit is set or the image is smaller than the view on both axes; keep scale
     * at least 1 when the unscaled image already fits; and centre any axis still smaller than the
     * view. It does nothing without a drawable.
     */
    private void fitMatrixToView(Matrix matrix, ImageView view, boolean isInit) {
        float scale;
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float[] lastValues = new float[9];
        this.lastMatrix.getValues(lastValues);
        int scrWidth = view.getWidth();
        int scrHeight = view.getHeight();
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return;
        }
        int imgWidth = drawable.getIntrinsicWidth();
        int imgHeight = drawable.getIntrinsicHeight();
        float scaleX = matrixValues[0];
        float scaleY = matrixValues[4];
        int newImgWidth = (int) (((float) imgWidth) * scaleX);
        int newImgHeight = (int) (((float) imgHeight) * scaleY);
        // Example: a 1000 px wide image at scale 2 in a 1080 px view is 2000 px wide, so the x
        // translation stays within [-920, 0]; these bounds use the scale as it was before any
        // change below.
        if (matrixValues[2] < ((float) (scrWidth - newImgWidth))) {
            matrixValues[2] = (float) (scrWidth - newImgWidth);
        }
        if (matrixValues[5] < ((float) (scrHeight - newImgHeight))) {
            matrixValues[5] = (float) (scrHeight - newImgHeight);
        }
        if (matrixValues[2] > 0.0F) {
            matrixValues[2] = 0.0F;
        }
        if (matrixValues[5] > 0.0F) {
            matrixValues[5] = 0.0F;
        }
        // Zoomed in too far: fall back to the last accepted matrix
        if (scaleX > 20f || scaleY > 20f) {
            // Restores scale and translation from the previous accepted fit.
            matrixValues[0] = lastValues[0];
            matrixValues[4] = lastValues[4];
            matrixValues[2] = lastValues[2];
            matrixValues[5] = lastValues[5];
        }
        // Without isInit, a zoomMode refit happens only once the image is smaller than the view on
        // both axes, so zooming out past the fit snaps back to it.
        if (isInit || (newImgWidth < scrWidth && newImgHeight < scrHeight)) {
            // zoom modes: 1 best fit, 2 fit width, 3 fit height, 0 original size
            if (this.zoomMode == 1) {
                // Example: an 800 × 1200 image in a 1080 × 1600 view is taller than wide, so scale
                // = 1600 / 1200 ≈ 1.33. Its width of 1066 fits, and centring below sets the x
                // translation to (1080 − 1066) / 2 = 7.
                boolean hScale = imgWidth < imgHeight;
                if (!hScale) {
                    scale = ((float) scrWidth) / ((float) imgWidth);
                    matrixValues[0] = scale;
                    matrixValues[4] = scale;
                }
                if (hScale) {
                    scale = ((float) scrHeight) / ((float) imgHeight);
                    matrixValues[0] = scale;
                    matrixValues[4] = scale;
                }
                // Both axes are checked again, because the first choice can still overflow the
                // other axis, and then that axis's ratio is used.
                newImgWidth = (int) (((float) imgWidth) * matrixValues[0]);
                newImgHeight = (int) (((float) imgHeight) * matrixValues[4]);
                if (newImgWidth > scrWidth) {
                    scale = ((float) scrWidth) / ((float) imgWidth);
                    matrixValues[0] = scale;
                    matrixValues[4] = scale;
                }
                if (newImgHeight > scrHeight) {
                    scale = ((float) scrHeight) / ((float) imgHeight);
                    matrixValues[0] = scale;
                    matrixValues[4] = scale;
                }
            } else if (this.zoomMode == 2) {
                scale = ((float) scrWidth) / ((float) imgWidth);
                matrixValues[0] = scale;
                matrixValues[4] = scale;
            } else if (this.zoomMode == 3) {
                scale = ((float) scrHeight) / ((float) imgHeight);
                matrixValues[0] = scale;
                matrixValues[4] = scale;
            } else if (this.zoomMode == 0) {
                // For original size, the reset leaves identity values: scale 1 and no translation.
                matrix.reset();
                matrix.getValues(matrixValues);
            }
        } else if (imgWidth <= scrWidth && imgHeight <= scrHeight) {
            if (matrixValues[0] < 1.0F) {
                matrixValues[0] = 1.0f;
            }
            if (matrixValues[4] < 1.0F) {
                matrixValues[4] = 1.0f;
            }
        }
        // Centring uses the final scale; an axis narrower than the view is placed half of the gap
        // in, which replaces the earlier clamp for that axis.
        newImgWidth = (int) (((float) imgWidth) * matrixValues[0]);
        newImgHeight = (int) (((float) imgHeight) * matrixValues[4]);
        if (newImgWidth < scrWidth) {
            matrixValues[2] = (((float) scrWidth) / doubleTapScale) - (((float) newImgWidth) / doubleTapScale);
        }
        if (newImgHeight < scrHeight) {
            matrixValues[5] = (((float) scrHeight) / doubleTapScale) - (((float) newImgHeight) / doubleTapScale);
        }
        matrix.setValues(matrixValues);
        // Stored as the fallback for the over-zoom check in the next call.
        this.lastMatrix.set(matrix);
    }

    /**
     * Draws, then advances any running snap animation and requests another frame until it ends.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            continueScroll();
            invalidateIfAnimating();
        }
    }

    private void invalidateIfAnimating() {
        if (shouldInvalidate()) {
            invalidate();
        }
    }

    /**
     * Switches the fit rule and refits from a zeroed matrix. setScale replaces the preceding
     * setTranslate, and isInit makes fitMatrixToView set the scale from the new zoomMode.
     */
    public void setImageZoomOpt(int zoomOpt) {
        this.zoomMode = zoomOpt;
        this.displayMatrix.setTranslate(0.0F, 0.0F);
        this.displayMatrix.setScale(0.0F, 0.0F);
        fitMatrixToView(this.displayMatrix, this, true);
        setImageMatrix(this.displayMatrix);
    }

    /**
     * Records the rotation and calls recycle on the previous RotateBitmap before wrapping the new
     * one; the one-argument setImageBitmap then installs the bitmap.
     */
    public void setImageBitmap(Bitmap bitmap, int rotation) {
        this.rotation = rotation;
        if (this.rotateBitmap != null) {
            this.rotateBitmap.recycle();
        }
        this.rotateBitmap = new RotateBitmap(bitmap, rotation);
        setImageBitmap(bitmap);
    }

    /**
     * Best-fit placement like zoomMode 1, but applied only when the image is larger than the view
     * on some axis; a smaller image keeps its current scale. Translation restarts at 0, and each
     * axis narrower than the view is centred.
     */
    private void centerImage() {
        float[] values = new float[9];
        this.displayMatrix.getValues(values);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int bitmapWidth = drawable.getIntrinsicWidth();
            int bitmapHeight = drawable.getIntrinsicHeight();
            values[2] = 0.0F;
            values[5] = 0.0F;
            if (bitmapWidth > viewWidth || bitmapHeight > viewHeight) {
                boolean heightFirst;
                if (bitmapWidth < bitmapHeight) {
                    heightFirst = true;
                } else {
                    heightFirst = false;
                }
                if (!heightFirst) {
                    values[4] = ((float) viewWidth) / ((float) bitmapWidth);
                    values[0] = values[4];
                }
                if (heightFirst) {
                    values[4] = ((float) viewHeight) / ((float) bitmapHeight);
                    values[0] = values[4];
                }
                int fitWidth = (int) (((float) bitmapWidth) * values[0]);
                int fitHeight = (int) (((float) bitmapHeight) * values[4]);
                if (fitWidth > viewWidth) {
                    values[4] = ((float) viewWidth) / ((float) bitmapWidth);
                    values[0] = values[4];
                }
                if (fitHeight > viewHeight) {
                    values[4] = ((float) viewHeight) / ((float) bitmapHeight);
                    values[0] = values[4];
                }
            }
            int scaleWidth = (int) (((float) bitmapWidth) * values[0]);
            int scaleHeight = (int) (((float) bitmapHeight) * values[4]);
            if (scaleWidth < viewWidth) {
                values[2] = (((float) viewWidth) / doubleTapScale) - (((float) scaleWidth) / doubleTapScale);
            }
            if (scaleHeight < viewHeight) {
                values[5] = (((float) viewHeight) / doubleTapScale) - (((float) scaleHeight) / doubleTapScale);
            }
            this.displayMatrix.setValues(values);
            setImageMatrix(this.displayMatrix);
        }
    }

    public RotateBitmap getRotateBitmap() {
        return this.rotateBitmap;
    }

    protected float getMatrixScaleX(Matrix matrix) {
        return getMatrixValue(matrix, 0);
    }

    /**
     * Index 0 is x scale, 2 is x translation, 4 is y scale and 5 is y translation; the value is
     * read through the shared matrixValues array.
     */
    protected float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(this.matrixValues);
        return this.matrixValues[whichValue];
    }

    /**
     * Snap scrolls run for 100 ms.
     */
    private void startScroll(float fromX, float toX, float fromY, float toY) {
        startScrollDuration(fromX, toX, fromY, toY, 100L);
    }

    private void startScrollDuration(float fromX, float toX, float fromY, float toY, long duration) {
        startScrollAnimation(fromX, toX, fromY, toY, duration, true);
    }

    /**
     * Refits at once so the new alignment shows, which discards the current zoom.
     */
    public void setStartAligin(boolean start) {
        this.startAligned = start;
        resetBaseMatrix();
    }

    /**
     * Reuses a single ScrollAnimation: the first call creates it with a decelerating interpolator,
     * and later calls reset it and set the new range. Its listener is cleared each time, and when
     * startNow is false the caller must start it.
     */
    private void startScrollAnimation(float fromX, float toX, float fromY, float toY, long duration, boolean startNow) {
        if (this.animator == null) {
            this.animator = new ScrollAnimation(fromX, toX, fromY, toY);
            this.animator.setInterpolator(new DecelerateInterpolator(0.515f));
        } else {
            this.animator.reset();
            this.animator.setRange(fromX, toX, fromY, toY);
        }
        this.animator.setDuration(duration);
        this.animator.setAnimationListener(null);
        if (startNow) {
            this.animator.start();
        }
    }

    /**
     * Receives page-change requests from flings that reach an image edge; a leftward fling leads
     * to onPreviousPage and a rightward one to onNextPage.
     */
    public interface OnPageMovieListener {
        void onNextPage();

        void onPreviousPage();
    }

    /**
     * Receives single taps that the detector has confirmed are not part of a double tap, in view
     * coordinates.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(float x, float y);
    }

    /**
     * Gesture callbacks that onTouch feeds except during pinches; flingVelocityThreshold and
     * flingYTolerance match the literals that onFling compares against.
     */
    class GestureHandler extends TouchGestureDetector.TouchGestureListener {
        final int swipeMinDistance = 130;
        final int flingVelocityThreshold = 200;
        final int flingYTolerance = 250;
        /**
         * Horizontal velocity of the latest accepted fling, cleared after a page change.
         */
        private float lastVelocityX = 0.0F;
        private int deltaX = 0;
        private int deltaY = 0;

        GestureHandler() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            LogUtil.log("ViewTouchImage", "onSingleTapUp called - X: " + e.getX() + ", Y: " + e.getY());
            return super.onSingleTapUp(e);
        }

        /**
         * Reports the tap position to the listener when it can still be reached, and returns true
         * in every case.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (ViewTouchImage.this.tapListenerRef != null) {
                OnPhotoTapListener listener = ViewTouchImage.this.tapListenerRef.get();
                if (listener != null) {
                    listener.onPhotoTap(e.getX(), e.getY());
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            ViewTouchImage.this.toggleZoom();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        /**
         * Classifies a horizontal fling and may ask for a page change; it always returns false. A
         * fling is rejected, with the flags left as they are, when vertical travel exceeds 250 px,
         * horizontal speed is below 200, or travel is more vertical than horizontal.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(e1.getY() - e2.getY()) > 250.0f) {
                return false;
            }
            if (Math.abs(velocityX) < 200.0f) {
                return false;
            }
            this.deltaX = Math.abs(((int) e2.getX()) - ((int) e1.getX()));
            this.deltaY = Math.abs(((int) e2.getY()) - ((int) e1.getY()));
            if (this.deltaX < this.deltaY) {
                return false;
            }
            boolean leftSnap = false;
            boolean rightSnap = false;
            try {
                this.lastVelocityX = velocityX;
                // When zoomed in, a fling counts toward a page change only if the image already
                // sits at the edge it is moving away from. A leftward fling needs the right edge
                // at or inside the view's right edge, and a rightward one needs the left edge at
                // or past the view's left edge.
                if (ViewTouchImage.this.isZoomedIn()) {
                    int viewWidth = ViewTouchImage.this.getWidth();
                    Drawable drawable = ViewTouchImage.this.getDrawable();
                    // Returning here still runs the finally block, which clears both overflow
                    // flags because neither snap flag is set.
                    if (drawable == null) {
                        return false;
                    }
                    float[] matrixValues = new float[9];
                    ViewTouchImage.this.displayMatrix.getValues(matrixValues);
                    int scaleWidth = (int) (((float) drawable.getIntrinsicWidth()) * matrixValues[0]);
                    if (ViewTouchImage.this.rotation > 0) {
                        // The rotated layout tests the same edges on the mapped bitmap rectangle.
                        RectF rect = ViewTouchImage.this.getBitmapRect();
                        if (velocityX < 0.0f) {
                            if (((float) viewWidth) >= rect.right) {
                                leftSnap = true;
                            }
                        } else if (velocityX > 0.0f) {
                            if (rect.left <= 0.0f) {
                                rightSnap = true;
                            }
                        }
                    } else if (velocityX < 0.0f) {
                        if (matrixValues[2] <= ((float) (viewWidth - scaleWidth))) {
                            leftSnap = true;
                        }
                    } else if (velocityX > 0.0f) {
                        // The clamp in fitMatrixToView sets translation to exactly 0 at the left
                        // edge, and centring a narrower image makes it positive.
                        if (matrixValues[2] >= 0.0f) {
                            rightSnap = true;
                        }
                    }
                } else if (this.lastVelocityX < 0.0f) {
                    // More of the image remains on the right, so this fling only cancels any
                    // pending previous-page request.
                    if (ViewTouchImage.this.isRightClipped()) {
                        ViewTouchImage.this.leftOverflow = false;
                    } else {
                        leftSnap = true;
                        // With neither side clipped the whole image is visible, so the flag is set
                        // here and the finally block turns the page on this single fling.
                        if (!ViewTouchImage.this.isLeftClipped()) {
                            ViewTouchImage.this.leftOverflow = true;
                        }
                    }
                } else if (this.lastVelocityX > 0.0f) {
                    if (ViewTouchImage.this.isLeftClipped()) {
                        ViewTouchImage.this.rightOverflow = false;
                    } else {
                        rightSnap = true;
                        if (!ViewTouchImage.this.isRightClipped()) {
                            ViewTouchImage.this.rightOverflow = true;
                        }
                    }
                }
            } finally {
                // A second fling at the same edge turns the page
                if (leftSnap) {
                    if (ViewTouchImage.this.leftOverflow) {
                        notifyPreviousPage();
                    } else {
                        ViewTouchImage.this.leftOverflow = leftSnap;
                    }
                } else if (rightSnap) {
                    if (ViewTouchImage.this.rightOverflow) {
                        notifyNextPage();
                    } else {
                        ViewTouchImage.this.rightOverflow = rightSnap;
                    }
                } else {
                    // A fling that reaches no edge cancels both pending page changes.
                    ViewTouchImage.this.leftOverflow = false;
                    ViewTouchImage.this.rightOverflow = false;
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        /**
         * Notifies the listener if it can still be reached, then clears the flags so the next page
         * needs its own edge flings.
         */
        private void notifyPreviousPage() {
            if (ViewTouchImage.this.pageListenerRef != null) {
                OnPageMovieListener listener = ViewTouchImage.this.pageListenerRef.get();
                if (listener != null) {
                    listener.onPreviousPage();
                }
            }
            resetOverflowFlags();
        }

        private void notifyNextPage() {
            if (ViewTouchImage.this.pageListenerRef != null) {
                OnPageMovieListener listener = ViewTouchImage.this.pageListenerRef.get();
                if (listener != null) {
                    listener.onNextPage();
                }
            }
            resetOverflowFlags();
        }

        private void resetOverflowFlags() {
            rightOverflow = false;
            leftOverflow = false;
            lastVelocityX = 0.0F;
        }
    }
}
