/*
 * Implements a finger-painting view that keeps committed drawing in baseBitmap and draws the shape
 * being made or edited into previewBitmap, then composites both in onDraw. Touches flow through
 * onTouchEvent to startShape, extendShape and finishShape. These build the shape chosen by
 * shapeType and grow dirtyRect for partial repaints. On release they draw the shape into
 * baseCanvas and add it to the owning FingerPaint activity's history. That activity also supplies
 * the shared flags selectMode, redrawAll, eraserMode and brushMode, which change how touches are
 * handled and previewed. Undo, redo and clearAll rebuild baseBitmap by wiping it, repainting the
 * optional before image and replaying history; the paints come from setPaint and setTextPaint and
 * the layers from onSizeChanged, so these must run before touches arrive.
 */
package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import brush.SerializablePath;

import app.shape.ArrowShape;
import app.shape.BaseShape;
import app.shape.EraserShape;
import app.shape.FreehandShape;
import app.shape.HeartShape;
import app.shape.LineShape;
import app.shape.OvalShape;
import app.shape.RectShape;
import app.shape.BrushStroke;
import app.shape.PathShape;
import app.shape.ImageShape;
import app.shape.TextShape;
import app.shape.TextGuideShape;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class MyView extends View {
    private final String logTag = MyView.class.getSimpleName();

    public final boolean drawingEnabled = false;
    /**
     * Committed drawing layer, written through baseCanvas; created once in onSizeChanged and wiped
     * and rebuilt by undo, redo and clearAll.
     */
    public Bitmap baseBitmap;
    private Canvas baseCanvas;
    /**
     * Scratch layer for the shape still being drawn or edited; onDraw clears it and redraws
     * drawingShape on every frame, then lays it over baseBitmap.
     */
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    private Paint strokePaint;
    /**
     * Optional second paint drawn under strokePaint for freehand paths (types 0 and 9); the
     * one-argument setPaint sets it to null, which turns the outline off.
     */
    private Paint outlinePaint;
    private Paint guidePaint;
    /**
     * Image loaded by setBeforeWorkImg that sits beneath every stroke; it is repainted first
     * whenever baseBitmap is rebuilt, and only clearAll recycles it.
     */
    private Bitmap beforeBitmap;
    /**
     * True once beforeBitmap has been painted into baseCanvas, so onDraw paints it on the first
     * frame only.
     */
    private AtomicBoolean beforeDrawn = new AtomicBoolean(false);
    /**
     * Last touch point accepted by the shape; freehand smoothing measures movement from it, and
     * finishShape uses it as the final end point.
     */
    private float lastX;
    private float lastY;
    /**
     * With the mode set in initPaints, drawPaint with this paint wipes a whole canvas to
     * transparent; used on baseCanvas and the preview layer.
     */
    private Paint clearPaint = new Paint();
    private Paint bitmapPaint;
    /**
     * Selects what a touch creates in startShape: 0 is a freehand path, 1 a line, 2 a rectangle, 3
     * an oval, 4 a path handed to showFontDialog, 8 a stamp, 11 an image from imagePath. The
     * other values create the classes listed there.
     */
    private int shapeType = 0;
    /**
     * Drawable used by stamps (type 8); a value of -1 makes startShape load the stamp from
     * imagePath instead, if imagePath passes StringUtils.isNotNull.
     */
    private int stampResId = R.drawable.paint_stamp_star1;
    /**
     * Evaluates to true; passed to each TextGuideShape created for type 4.
     */
    private boolean smoothCorners = false || true;
    /**
     * File read by image shapes (type 11) and by file stamps (type 8); for type 11 a path rejected
     * by StringUtils.isNotNull makes the touch create nothing.
     */
    private String imagePath;
    private String textContent = "Hello";
    /**
     * Size given to ArrowShape for type 5; the stamp case in startShape computes its own local
     * size instead.
     */
    private int stampSize = 10;
    private Paint textPaint;

    /**
     * Owning activity; its flags steer touch handling and drawing, and its history holds committed
     * shapes for undo and redo.
     */
    private final FingerPaint paintActivity;

    public MyView(Context context) {
        super(context);
        // The context must be a FingerPaint or this cast throws ClassCastException; the same holds
        // for the two-argument constructor.
        paintActivity = (FingerPaint) context;
        initPaints();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintActivity = (FingerPaint) context;
        initPaints();
    }

    private void initPaints() {
        setWillNotDraw(false);
        if (!isInEditMode()) {
            // The hardware layer is skipped in the layout editor, where isInEditMode returns true.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        // used to clear whole canvases
        PorterDuffXfermode pdMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint.setXfermode(pdMode);

        // Dashed grey pen, 10 px on and 20 px off, 5 px wide, that onDraw passes to drawSelection
        // to outline the shape being edited.
        guidePaint = new Paint();
        guidePaint.setARGB(255, 127, 127, 127);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        guidePaint.setStrokeWidth(5);
    }

    /**
     * 그림을 모두 지우고 그림판을 비운다.
     *
     * @param clearBeforeBitmap beforeBitmap도 삭제할 것인가 아닌가?
     */
    private void redrawBackground(boolean clearBeforeBitmap) {
        // Callers replay history on top of what is left here, so this step must come first;
        // afterwards baseBitmap holds only the before image, or nothing when it was recycled.
        if (baseBitmap != null && !baseBitmap.isRecycled()) {
            baseCanvas.drawPaint(clearPaint);
        }
        if (beforeBitmap != null && clearBeforeBitmap) {
            if (!beforeBitmap.isRecycled()) {
                beforeBitmap.recycle();
            }
            beforeBitmap = null;
        }
        if (beforeBitmap != null && !beforeBitmap.isRecycled()) {
            baseCanvas.drawBitmap(beforeBitmap, 0, 0, bitmapPaint);
            beforeDrawn.set(true);
        }
    }

    /**
     * Turns a finished text guide into a TextShape with the chosen text, size and font. Outside
     * select mode the text is drawn into baseBitmap and committed at once; in select mode it stays
     * selected as drawingShape. Any exception, such as from an unreadable font file, is logged and
     * the view is not invalidated.
     */
    public void createTextShape(TextGuideShape shape, String text, float textSize, boolean hasPath, File textFont) {
        if (shape == null) return;
        try {
            textContent = text;
            // textPaint must already hold a Paint from setTextPaint; it is changed in place, so
            // this size and typeface stay for later text.
            textPaint.setTextSize(textSize);
            if (textFont != null) {
                Typeface tf = Typeface.createFromFile(textFont.getAbsolutePath());
                textPaint.setTypeface(tf);
            } else {
                Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
                textPaint.setTypeface(tf);
            }
            shape.onPath = hasPath;

            {
                // The guide's path and start point become the text's path and position, and its
                // bounds are copied so the text covers the guide's area.
                currentShape = new TextShape(
                        shape.path, textPaint, hasPath, shape.start.x, shape.start.y, textContent);
                currentShape.bounds.set(shape.bounds);
                // dirtyRect is the new shape's own bounds object, so the widening below also
                // enlarges the text shape's bounds.
                dirtyRect = currentShape.bounds;
            }

            // In select mode the text is not drawn into baseBitmap; it becomes the selected shape
            // and is committed later through commitDrawingShape or finishShape.
            boolean drawToBaseCanvas = true;
            // 도형편집 모드
            if (paintActivity.selectMode) {
                drawingShape = currentShape;
                drawToBaseCanvas = false;
            }

            if (shape.onPath) {
                // draw text on path
                if (drawToBaseCanvas) {
                    baseCanvas.drawTextOnPath(textContent, shape.path, 0, 0, textPaint);
                }

                Rect bounds = new Rect();
                String str = textContent;
                textPaint.getTextBounds(str, 0, str.length(), bounds);

                // Pads the area by the measured text size with integer division: a 40x20 text box
                // gives left -= 34, top -= 34, right += 54 and bottom += 24.
                dirtyRect.left -= bounds.width() / 2 + 14;
                dirtyRect.top -= bounds.height() + 14;
                dirtyRect.right += bounds.width() + 14;
                dirtyRect.bottom += bounds.height() / 2 + 14;
            } else {
                if (drawToBaseCanvas) {
                    baseCanvas.drawText(textContent, shape.start.x, shape.start.y, textPaint);
                }

                Rect bounds = new Rect();
                String str = textContent;
                textPaint.getTextBounds(str, 0, str.length(), bounds);

                // Same padding as the on-path branch.
                dirtyRect.left -= bounds.width() / 2 + 14;
                dirtyRect.top -= bounds.height() + 14;
                dirtyRect.right += bounds.width() + 14;
                dirtyRect.bottom += bounds.height() / 2 + 14;
            }

            // Only runs when text went to the base layer. The new text shape is then marked
            // committed, recorded in history, and both references are dropped.
            if (currentShape != null) {
                if (drawToBaseCanvas) {
                    currentShape.committed = true;
                    paintActivity.history.add(currentShape);
                    drawingShape = currentShape = null;
                }
            }
            invalidate();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Drops the in-progress and selected shapes without committing or recording them; baseBitmap
     * and history are left as they are.
     */
    public void resetShapes() {
        currentShape = null;
        drawingShape = null;
        invalidate();
    }

    /**
     * get bitmap from draw caches of views
     *
     * @param savedFile file to be saved
     * @param jpg       true to save as JPEG, false to save as PNG
     * @param backView  background view drawn below the painting
     * @return true if the image was written
     */
    public boolean exportImage(File savedFile, boolean jpg, BackView backView) {
        boolean bRet = false;
        // Uses the size captured in onSizeChanged; before that it is 0, createBitmap throws, and
        // the catch below returns false.
        int viewWidth = this.viewWidth, viewHeight = this.viewHeight;
        Bitmap saveBitmap = null;
        try {
            saveBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            if (saveBitmap == null) {
                return bRet;
            }
            Canvas saveCanvas = new Canvas(saveBitmap);
            saveCanvas.drawColor(Color.WHITE);

            // The drawing cache holds this view as onDraw renders it, including any preview shown,
            // and is drawn over the white fill and the background view's cache.
            setDrawingCacheEnabled(true);
            buildDrawingCache();
            Paint bPaint = new Paint();
            bPaint.setDither(true);
            bPaint.setFilterBitmap(true);
            bPaint.setAntiAlias(true);
            // draw backView
            backView.drawCacheTo(saveCanvas, bPaint);
            //draw paint view
            saveCanvas.drawBitmap(getDrawingCache(), 0, 0, bPaint);

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(savedFile);
                // Quality 100 gives the least JPEG compression; PNG is lossless and ignores the
                // value.
                if (jpg) {
                    saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } else {
                    saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // Becomes true whenever compress returns without throwing.
                bRet = true;
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            return bRet;
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            return bRet;
        }

        // Runs after both a successful and a failed write, but not after the early returns above.
        try {
            if (!saveBitmap.isRecycled()) {
                saveBitmap.recycle();
            }
            setDrawingCacheEnabled(false);
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
        }
        return bRet;
    }

    /**
     * clear the whole screen.
     * the background image is also cleared.
     */
    public void clearAll() {
        // Leaves drag mode, discards the shape on screen, erases baseBitmap together with the
        // before image and empties history, so undo cannot bring anything back.
        paintActivity.redrawAll = false;
        drawingShape = null;
        redrawBackground(true);

        paintActivity.history.clear();
        invalidate();
    }

    public void setPaintColor(int color) {
        // For freehand drawing (shapeType 0) in brush mode 3 the color goes to the outline paint,
        // and only when one exists; otherwise it goes to strokePaint.
        if (paintActivity.brushMode == 3 && shapeType == 0) {
            if (outlinePaint != null) {
                outlinePaint = new Paint(outlinePaint);
                outlinePaint.setColor(color);
            }
        } else {
            // Shapes built in startShape receive the strokePaint object, so a fresh copy is
            // recolored and the Paint those earlier shapes hold keeps its color.
            strokePaint = new Paint(strokePaint);
            strokePaint.setColor(color);
        }
        // textPaint takes the color in every brush mode; it must already be set, since it is
        // copied here.
        textPaint = new Paint(textPaint); // for text color
        textPaint.setColor(color); // for text color
    }

    public Paint getPaint() {
        return strokePaint;
    }

    /**
     * Shape built by the current touch gesture; the commit steps set it back to null.
     */
    public BaseShape currentShape;

    /**
     * Shape shown in the preview layer. It starts as the same object as currentShape, but in
     * select mode it can remain after the touch ends as an editable shape that later touches drag
     * or commit.
     */
    public BaseShape drawingShape;
    /**
     * Area repainted during a gesture; it is the current shape's own bounds object, so widening it
     * also widens those bounds.
     */
    private Rect dirtyRect;

    /**
     * Commits the shape left selected in select mode: records it in history, draws it into
     * baseBitmap and clears both references; does nothing when no shape is selected.
     */
    void commitDrawingShape() {
        if (drawingShape != null) {
            paintActivity.history.add(drawingShape);
            drawingShape.draw(baseCanvas);
            drawingShape.committed = true;
            drawingShape = currentShape = null;
        }
    }

    /**
     * Drops the selected shape, then rebuilds baseBitmap from scratch: the before image first,
     * then history after its undo step.
     */
    public void undo() {
        paintActivity.redrawAll = false;
        drawingShape = null;
        if (paintActivity.history.canUndo()) {
            redrawBackground(false);
            paintActivity.history.undo();
            // Replaying onto the wiped layer is what removes the undone shape's pixels; drawing
            // over the old content would leave them.
            paintActivity.history.drawAll(baseCanvas);
        }
        invalidate();
    }

    /**
     * Rebuilds baseBitmap the same way as undo. When an editable, uncommitted shape is selected, a
     * press only discards that shape and a second press performs the redo.
     */
    public void redo() {
        paintActivity.redrawAll = false;
        // 다른 그림 그리는 중이면 중간에 redo를 실행할 수 없다.
        if (drawingShape != null && drawingShape.isEditable() && !drawingShape.committed) {
            drawingShape = null;
        } else if (paintActivity.history.canRedo()) {
            redrawBackground(false);
            paintActivity.history.redo();
            paintActivity.history.drawAll(baseCanvas);
        }
        invalidate();
    }

    /**
     * Paints beforeBitmap into baseBitmap if not yet done. In eraser mode it then strokes the
     * eraser path into baseBitmap and shows it with the eraser overlay; otherwise it shows
     * baseBitmap and, over it, the preview of drawingShape with its selection guide.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // baseCanvas exists only after onSizeChanged, so the before image is painted here on the
        // first frame rather than when it is loaded.
        if (beforeBitmap != null && !beforeDrawn.get()) {
            baseCanvas.drawBitmap(beforeBitmap, 0, 0, bitmapPaint);
            beforeDrawn.set(true);
        }

        // A recycled bitmap cannot be drawn, so the frame is skipped.
        if (baseBitmap != null && baseBitmap.isRecycled()) return;

        if (paintActivity.eraserMode) {
            if (previewCanvas != null && drawingShape != null && drawingShape.path != null) {
                // In eraser mode the in-progress path is stroked straight into baseBitmap, not
                // into the preview layer.
                baseCanvas.drawPath(drawingShape.path, strokePaint);
            }

            // The eraser path was already applied to baseBitmap above, so this shows the erased
            // result at once.
            canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
            // drawOverlay receives the screen canvas, so what it draws is never written into
            // baseBitmap.
            if (drawingShape != null && drawingShape instanceof EraserShape) {
                EraserShape overlayShape = (EraserShape) drawingShape;
                overlayShape.drawOverlay(canvas);
            }
        } else {
            canvas.drawBitmap(baseBitmap, 0, 0, bitmapPaint);
            if (previewCanvas != null) {
                if (drawingShape != null) {
                    // The preview is wiped each frame so the shape appears at its current size
                    // without trails from earlier frames.
                    previewCanvas.drawPaint(clearPaint);
                    // redrawAll marks a drag in select mode, so the whole shape is redrawn through
                    // its own draw method instead of from the per-type fields below.
                    if (paintActivity.redrawAll) {
                        drawingShape.draw(previewCanvas);
                    } else {
                        switch (shapeType) {
                            case 0:
                            case 9:
                                // The outline goes first so the stroke lies on top of it.
                                if (outlinePaint != null) {
                                    previewCanvas.drawPath(drawingShape.path, outlinePaint);
                                }
                                previewCanvas.drawPath(drawingShape.path, strokePaint);
                                break;
                            case 1:
                                LineShape lineShape = (LineShape) drawingShape;
                                previewCanvas.drawLine(lineShape.start.x, lineShape.start.y,
                                        lineShape.end.x, lineShape.end.y, strokePaint);
                                break;
                            case 2:
                                RectShape rectShape = (RectShape) drawingShape;
                                previewCanvas.drawRect(rectShape.start.x, rectShape.start.y,
                                        rectShape.end.x, rectShape.end.y, strokePaint);
                                break;
                            case 3:
                                OvalShape ovalShape = (OvalShape) drawingShape;
                                previewCanvas.drawOval(ovalShape.mBounds, strokePaint);
                                break;
                            case 4:
                                drawingShape.draw(previewCanvas);
                                break;
                            case 5: {
                                ArrowShape ss = (ArrowShape) drawingShape;
                                previewCanvas.drawPath(ss.path, ss.paint);
                                break;
                            }
                            case 6: {
                                PathShape ss = (PathShape) drawingShape;
                                previewCanvas.drawPath(ss.path, ss.paint);
                                break;
                            }
                            case 7: {
                                HeartShape ss = (HeartShape) drawingShape;
                                previewCanvas.drawPath(ss.path, ss.paint);
                                break;
                            }
                            case 8:
                                BrushStroke stamp = (BrushStroke) drawingShape;
                                stamp.draw(previewCanvas);
                                break;
                            case 10:
                                // Touch-down makes no shape of type 10, so there is none to
                                // preview.
                                break;
                            case 11:
                                ImageShape maskShape = (ImageShape) drawingShape;
                                maskShape.draw(previewCanvas);
                                break;
                        }
                    }
                    // Draws the shape's selection marks with the dashed guidePaint before the
                    // preview layer is shown.
                    drawingShape.drawSelection(previewCanvas, guidePaint);
                    canvas.drawBitmap(previewBitmap, 0, 0, bitmapPaint);
                }
            }
        }
    }

    /**
     * Size of the layers, captured with them in onSizeChanged and used by exportImage.
     */
    int viewWidth, viewHeight;

    /**
     * Creates both layers at the first positive size. Later size changes keep the first bitmaps
     * and viewWidth/viewHeight, so the drawing is neither resized nor cleared.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w > 0 && h > 0) {
            if (baseBitmap == null) {
                baseBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                baseCanvas = new Canvas(baseBitmap);
                previewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                previewCanvas = new Canvas(previewBitmap);
                viewWidth = w;
                viewHeight = h;
            }
        }
    }

    /**
     * 현재 시작된 도형의 객체를 생성한다.
     */
    private void startShape(float x, float y) {
        // In select mode a touch inside the selected shape starts dragging it, while a touch
        // outside commits it and creates nothing; with no selected shape the touch starts a new
        // shape.
        if (paintActivity.selectMode) {
            if (drawingShape != null) {
                if (drawingShape.contains((int) x, (int) y)) {
                    drawingShape.startDrag(x, y);
                    // Drag mode: extendShape then calls drag, onDraw redraws the whole shape, and
                    // finishShape calls endDrag.
                    paintActivity.redrawAll = true;
                    lastX = x;
                    lastY = y;
                    return;
                } else {
                    commitDrawingShape();
                    paintActivity.redrawAll = false;
                    return;
                }
            }
        }

        paintActivity.redrawAll = false;
        if (shapeType == 11) {
            if (StringUtils.isNotNull(imagePath)) {
                currentShape = new ImageShape(strokePaint.getColor(), strokePaint, new File(imagePath));
                Bitmap bm = ((ImageShape) currentShape).getBitmap();
                // A file that yields no bitmap leaves no shape, so the move and up events of this
                // touch change nothing.
                if (bm == null) {
                    currentShape = null;
                    drawingShape = null;
                    return;
                }
                ((ImageShape) currentShape).anchor = new PointF(x, y);
                ((ImageShape) currentShape).cursor = new PointF(x, y);
                drawingShape = currentShape;
            } else {
                currentShape = null;
                drawingShape = null;
                return;
            }
        } else {
            switch (shapeType) {
                case 0:
                    currentShape = new FreehandShape(new SerializablePath(), strokePaint, outlinePaint);
                    currentShape.path.moveTo(x, y);
                    drawingShape = currentShape;
                    break;
                case 1:
                    currentShape = new LineShape(strokePaint);
                    ((LineShape) currentShape).start = new PointF(x, y);
                    ((LineShape) currentShape).end = new PointF(x, y);
                    drawingShape = currentShape;
                    break;
                case 2:
                    currentShape = new RectShape(strokePaint);
                    ((RectShape) currentShape).start = new PointF(x, y);
                    ((RectShape) currentShape).end = new PointF(x, y);
                    drawingShape = currentShape;
                    break;
                case 3:
                    currentShape = new OvalShape(strokePaint);
                    ((OvalShape) currentShape).start = new PointF(x, y);
                    ((OvalShape) currentShape).end = new PointF(x, y);
                    ((OvalShape) currentShape).mBounds = new RectF(x, y, x, y);
                    drawingShape = currentShape;
                    break;
                case 4:
                    currentShape = new TextGuideShape(new SerializablePath(), strokePaint, smoothCorners, x, y);
                    currentShape.path.moveTo(x, y);
                    drawingShape = currentShape;
                    break;
                case 5:
                    currentShape = new ArrowShape(x, y, stampSize, strokePaint);
                    drawingShape = currentShape;
                    break;
                case 6:
                    currentShape = new PathShape(x, y, strokePaint);
                    drawingShape = currentShape;
                    break;
                case 7:
                    currentShape = new HeartShape(x, y, strokePaint);
                    drawingShape = currentShape;
                    break;
                case 8:
                    // The stamp size is the stroke width with a floor of 6: width 3 gives 6, width
                    // 12 gives 12. This local hides the field of the same name.
                    int stampSize = (int) Math.max(strokePaint.getStrokeWidth(), 6);
                    // -1 selects a stamp image from imagePath; otherwise, or when imagePath is
                    // rejected, the drawable stampResId is used.
                    if (stampResId == -1 && StringUtils.isNotNull(imagePath)) {
                        currentShape = new BrushStroke(paintActivity, strokePaint.getColor(), stampSize, new File(imagePath), x, y, strokePaint);
                        if (((BrushStroke) currentShape).getBrush() != null) {
                            drawingShape = currentShape;
                        } else {
                            currentShape = null;
                            drawingShape = null;
                            return;
                        }
                    } else {
                        currentShape = new BrushStroke(paintActivity, strokePaint.getColor(), stampSize, stampResId, x, y, strokePaint);
                        if (((BrushStroke) currentShape).getBrush() != null) {
                            drawingShape = currentShape;
                        } else {
                            currentShape = null;
                            drawingShape = null;
                            return;
                        }
                    }
                    break;
                case 10:
                    // Type 10 creates no shape and skips the dirty-area setup below.
                    return;
                case 20:
                    currentShape = new EraserShape(new SerializablePath(), strokePaint);
                    currentShape.path.moveTo(x, y);
                    drawingShape = currentShape;
                    break;
            }
        }
        // The dirty area starts as the single touch point: a touch at (100.7, 50.2) gives a
        // zero-size Rect at (100, 50), which extendShape then grows.
        lastX = x;
        lastY = y;
        dirtyRect = currentShape.bounds;
        dirtyRect.left = dirtyRect.right = (int) x;
        dirtyRect.top = dirtyRect.bottom = (int) y;
    }

    /**
     * 현재 도형을 그리는 중에 움직임을 처리한다.
     */
    private void extendShape(float x, float y) {
        // During a drag in select mode each move goes to the shape's drag method; otherwise the
        // move updates the shape by shapeType and widens dirtyRect.
        if (paintActivity.redrawAll && drawingShape != null) {
            drawingShape.drag(x, y);
        } else if (drawingShape != null) {
            switch (shapeType) {
                case 0:
                case 9:
                case 20:
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    // Moves under 4 px on both axes are skipped. An accepted point adds a curve
                    // with the previous point as control, ending at the midpoint: last (10,10) and
                    // new (16,12) give quadTo(10, 10, 13, 11).
                    if (dx >= 4 || dy >= 4) {
                        currentShape.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }
                    break;
                case 1:
                    ((LineShape) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 2:
                    ((RectShape) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 3:
                    ((OvalShape) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 4:
                    float dx1 = Math.abs(x - lastX);
                    float dy1 = Math.abs(y - lastY);
                    if (dx1 >= 4 || dy1 >= 4) {
                        currentShape.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                        lastX = x;
                        lastY = y;
                    }
                    break;
                case 5:
                    ((ArrowShape) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 6:
                    ((PathShape) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 7:
                    ((HeartShape) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 8:
                    ((BrushStroke) currentShape).setEnd(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case 10:
                    // Touch-down makes no shape of type 10, so there is none to extend.
                    break;
                case 11:
                    ImageShape maskShape = (ImageShape) currentShape;
                    maskShape.setCursor(x, y);
                    lastX = x;
                    lastY = y;
                    break;
            }

            // Grows the area with a 5 px margin, testing right before left. From a point rect at
            // x=100, a move to 98 passes 98 > 95 so right becomes 103; a later 90 fails 90 > 98
            // and passes 90 < 105, so left becomes 85.
            if (x > dirtyRect.right - 5) {
                dirtyRect.right = (int) x + 5;
            } else if (x < dirtyRect.left + 5) {
                dirtyRect.left = (int) x - 5;
            }
            if (y > dirtyRect.bottom - 5) {
                dirtyRect.bottom = (int) y + 5;
            } else if (y < dirtyRect.top + 5) {
                dirtyRect.top = (int) y - 5;
            }
            // Only left and top are clamped at zero; right and bottom may pass the view's edges.
            if (dirtyRect.left < 0) {
                dirtyRect.left = 0;
            }
            if (dirtyRect.top < 0) {
                dirtyRect.top = 0;
            }
        }
    }

    /**
     * 현재 도형 그리는 것을 종료한다.
     */
    private void finishShape() {
        // A drag in select mode only calls endDrag and keeps the shape selected. Otherwise in
        // select mode an editable, uncommitted shape stays uncommitted for further editing; in
        // other cases the shape is drawn into baseBitmap and recorded in history.
        boolean commitShape = true;
        if (paintActivity.selectMode) {
            if (paintActivity.redrawAll) {
                if (drawingShape != null) {
                    drawingShape.endDrag();
                }
                return;
            } else if (drawingShape != null) {
                if (!drawingShape.isEditable() || drawingShape.committed) {
                    commitShape = true;
                } else {
                    commitShape = false;
                }
            }
        }

        if (drawingShape != null) {
            switch (shapeType) {
                case 0:
                case 9:
                    // Joins the path to the last accepted point, which can fall short of the final
                    // touch by up to the 4 px smoothing threshold.
                    currentShape.path.lineTo(lastX, lastY);
                    if (commitShape) {
                        if (outlinePaint != null) {
                            baseCanvas.drawPath(drawingShape.path, outlinePaint);
                        }
                        baseCanvas.drawPath(currentShape.path, strokePaint);
                    }
                    break;
                case 1:
                    ((LineShape) currentShape).end.x = lastX;
                    ((LineShape) currentShape).end.y = lastY;
                    if (commitShape)
                        baseCanvas.drawLine(((LineShape) currentShape).start.x,
                                ((LineShape) currentShape).start.y,
                                ((LineShape) currentShape).end.x,
                                ((LineShape) currentShape).end.y,
                                strokePaint);
                    break;
                case 2:
                    ((RectShape) currentShape).end.x = lastX;
                    ((RectShape) currentShape).end.y = lastY;
                    if (commitShape)
                        baseCanvas.drawRect(((RectShape) currentShape).start.x,
                                ((RectShape) currentShape).start.y,
                                ((RectShape) currentShape).end.x,
                                ((RectShape) currentShape).end.y,
                                strokePaint);
                    break;
                // Only right and bottom are set; left and top stay at the touch-down point set in
                // startShape.
                case 3:
                    ((OvalShape) currentShape).mBounds.right = lastX;
                    ((OvalShape) currentShape).mBounds.bottom = lastY;
                    if (commitShape)
                        baseCanvas.drawOval(((OvalShape) currentShape).mBounds,
                                strokePaint);
                    break;
                case 4:
                    // Text guides are not committed here: the path is handed to showFontDialog,
                    // both references are cleared, and the text is made later through
                    // createTextShape.
                    currentShape.path.lineTo(lastX, lastY);

                    if (currentShape instanceof TextGuideShape) {
                        paintActivity.showFontDialog((TextGuideShape) currentShape);
                    }
                    drawingShape = null;
                    currentShape = null;
                    commitShape = false;
                    break;
                case 5:
                    ((ArrowShape) currentShape).setEnd(lastX, lastY);
                    if (commitShape) {
                        baseCanvas.drawPath(currentShape.path, currentShape.paint);
                    }
                    break;
                case 6:
                    ((PathShape) currentShape).setEnd(lastX, lastY);
                    if (commitShape) {
                        baseCanvas.drawPath(currentShape.path, currentShape.paint);
                    }
                    break;
                case 7:
                    ((HeartShape) currentShape).setEnd(lastX, lastY);
                    if (commitShape) {
                        baseCanvas.drawPath(currentShape.path, currentShape.paint);
                    }
                    break;
                case 8:
                    ((BrushStroke) currentShape).setEnd(lastX, lastY);
                    if (commitShape) {
                        ((BrushStroke) currentShape).draw(baseCanvas);
                    }
                    break;
                case 10:
                    // Touch-down makes no shape of type 10, so there is none to commit.
                    break;
                case 11:
                    ImageShape maskShape = (ImageShape) currentShape;
                    maskShape.setCursor(lastX, lastY);
                    if (commitShape) {
                        maskShape.draw(baseCanvas);
                    }
                    break;
            }
            // Marks the shape committed, records it in history and clears both references, so
            // onDraw stops showing the preview.
            if (drawingShape != null && commitShape) {
                drawingShape.committed = true;
                paintActivity.history.add(currentShape);
                drawingShape = currentShape = null;
            }
        }
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of each gesture; only
     * down, move and up are handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startShape(x, y);
                // Drags, and touches with no dirty area, repaint the whole view; otherwise only
                // dirtyRect is repainted.
                if (paintActivity.redrawAll || dirtyRect == null) {
                    invalidate();
                } else {
                    invalidate(dirtyRect);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                extendShape(x, y);
                if (paintActivity.redrawAll || dirtyRect == null) {
                    invalidate();
                } else {
                    invalidate(dirtyRect);
                }
                break;
            case MotionEvent.ACTION_UP:
                finishShape();
                // The whole view is repainted because baseBitmap has changed and the preview no
                // longer applies.
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Loads the image shown beneath all drawing; an empty path, or one that is not an existing
     * file, changes nothing. onDraw or redrawBackground paints it into baseBitmap.
     */
    public void setBeforeWorkImg(String fpath) {
        if (!TextUtils.isEmpty(fpath)) {
            File f = new File(fpath);
            if (f.exists() && f.isFile()) {
                try {
                    // decodeFile returns null for an unreadable image, which leaves no before
                    // image; a thrown error keeps the previous one.
                    beforeBitmap = BitmapFactory.decodeFile(fpath);
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (OutOfMemoryError e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * Copies the paint and turns the freehand outline off.
     */
    public void setPaint(Paint p) {
        strokePaint = new Paint(p);
        outlinePaint = null;
    }

    /**
     * Both paints are copied, so later changes to the caller's objects do not reach this view.
     */
    public void setPaint(Paint p, Paint outLine) {
        strokePaint = new Paint(p);
        outlinePaint = new Paint(outLine);
    }

    public void setShape(int type) {
        shapeType = type;
    }

    public void setShape(int type, String path) {
        shapeType = type;
        imagePath = path;
    }

    /**
     * A stampResId of -1 makes stamps read stampPath instead of the drawable.
     */
    public void setShape(int type, int stampResId, String stampPath) {
        shapeType = type;
        this.stampResId = stampResId;
        imagePath = stampPath;
    }

    public void setTextPaint(Paint textPaint) {
        this.textPaint = new Paint(textPaint);
    }

    /**
     * Copies before recoloring, so the Paint already passed to a TextShape keeps its color;
     * textPaint must already be set.
     */
    public void setTextPaintColor(int color) {
        this.textPaint = new Paint(textPaint); // for text color
        this.textPaint.setColor(color); // for text color
    }
}
