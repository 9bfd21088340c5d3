/*
 * Builds preconfigured android.graphics.Paint objects for strokes, fills, glows and layered
 * outlines. The single-paint factories return a new Paint on each call. createShadowPaints and
 * createOutlinePaints instead fill a caller-supplied array with a pair of paints meant to be drawn
 * together. Stroke paints go through one of two private helpers, createStrokePaint or
 * applyStrokeSettings, which set round joins and caps, dithering and anti-aliasing before applying
 * the caller's colour, width, alpha or blur.
 */
package app.paint;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 画笔创建工厂类
 */
public abstract class PaintFactory {
    /**
     * Shared by the thin, blur and glow factories. A blur mask is attached only when both a style
     * and a positive radius are given, so the thin paint, which passes null and 0, stays sharp.
     */
    private static Paint createStrokePaint(float mnStrokeWidth, int nStrokeColor,
                                           BlurMaskFilter.Blur blurStyle, int nBlurRadius) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(nStrokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(mnStrokeWidth);
        paint.setAntiAlias(true);
        if (blurStyle != null && nBlurRadius > 0) {
            paint.setMaskFilter(new BlurMaskFilter(nBlurRadius, blurStyle));
        }
        return paint;
    }

    /**
     * 创建细线画笔
     *
     * @param nStorkeColor
     */
    public static Paint createThinStrokePaint(int nStorkeColor) {
        // Fixed 2-pixel width with no blur.
        return createStrokePaint(2, nStorkeColor, null, 0);
    }


    /**
     * 创建模糊描边画笔
     *
     * @param nStorkeColor
     * @param width
     */
    public static Paint createBlurStrokePaint(int nStorkeColor, int width) {
        // The blur radius grows with the stroke width, so the soft edge extends past the stroke; a
        // width of 4 gives a radius of 7.
        return createStrokePaint(width, nStorkeColor, BlurMaskFilter.Blur.NORMAL, width + 3);
    }


    /**
     * 创建填充画笔
     *
     * @param nFillColor
     */
    public static Paint createFillPaint(int nFillColor) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(nFillColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * 创建纯色画笔
     *
     * @param nColor
     */
    public static Paint createSolidPaint(int nColor) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(nColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * 创建填充画笔
     *
     * @param nFillColor
     */
    public static Paint createRoundFillPaint(int nFillColor) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setColor(nFillColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * 创建发光画笔
     *
     * @param nColor
     */
    public static Paint createGlowPaint(int nColor) {
        // Fixed 15-pixel stroke with an 18-pixel blur, independent of any caller width.
        return createStrokePaint(15, nColor, BlurMaskFilter.Blur.NORMAL, 18);
    }


    /**
     * 创建方头描边画笔
     *
     * @param nColor
     * @param nStrokeWidth
     */
    public static Paint createSquarePaint(int nColor, int nStrokeWidth) {
        Paint mSquarePaint = new Paint();
        // The alpha of 120 out of 255 is applied after the colour inside applyStrokeSettings, so
        // it replaces whatever alpha nColor carried.
        applyStrokeSettings(mSquarePaint,
                nColor, nStrokeWidth,
                120);
        // A zero radius removes any shadow layer on the paint.
        mSquarePaint.setShadowLayer(0, 0, 0, Color.GRAY);
        // Must come after applyStrokeSettings, which sets the round cap that this line overrides.
        mSquarePaint.setStrokeCap(Paint.Cap.SQUARE);
        mSquarePaint.setShader(null);
        return mSquarePaint;
    }


    /**
     * 创建白色描边画笔和模糊光晕画笔
     *
     * @param nColor
     * @param nStrokeWidth
     * @param paints 输出：[0] 白色描边，[1] 模糊光晕
     */
    public static void createShadowPaints(int nColor, int nStrokeWidth, Paint[] paints) {
        Paint mergingPaint = new Paint();
        // The first paint is a white stroke at alpha 235, drawn at the caller's width.
        applyStrokeSettings(mergingPaint, Color.WHITE, nStrokeWidth,
                235);
        mergingPaint.setShadowLayer(0, 0, 0, Color.GRAY);
        mergingPaint.setShader(null);

        Paint mlgPhotoPaint = new Paint();
        // The second paint is twice as wide and fully opaque, for example 12 pixels for a width of
        // 6. Its 15-pixel blur makes it read as a halo around the white stroke.
        applyStrokeSettings(mlgPhotoPaint,
                nColor, nStrokeWidth * 2,
                255);
        mlgPhotoPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        // paints needs at least two slots; a shorter array throws ArrayIndexOutOfBoundsException
        // here, after both paints are built.
        paints[0] = mergingPaint;
        paints[1] = mlgPhotoPaint;
    }

    /**
     * 创建描边画笔和对比色轮廓画笔
     *
     * @param nColor
     * @param nStrokeWidth
     * @param paints 输出：[0] 描边，[1] 轮廓
     */
    public static void createOutlinePaints(int nColor, int nStrokeWidth, Paint[] paints) {
        Paint mergingPaint = new Paint();
        applyStrokeSettings(mergingPaint, nColor, nStrokeWidth,
                255);
        mergingPaint.setShadowLayer(0, 0, 0, Color.GRAY);
        mergingPaint.setShader(null);

        // The outline is black unless the stroke is exactly opaque black, in which case light grey
        // is used so the outline stays visible. Any other dark colour still gets a black outline.
        int n2ndColor = 0xFF000000;
        if (nColor == 0xFF000000) {
            n2ndColor = 0xFFCCCCCC;
        }
        Paint mlgPhotoPaint = new Paint();
        // Drawn at double width so it shows as a border on each side of the main stroke; the mask
        // filter is explicitly cleared.
        applyStrokeSettings(mlgPhotoPaint,
                n2ndColor, nStrokeWidth * 2,
                255);
        mlgPhotoPaint.setMaskFilter(null);

        paints[0] = mergingPaint;
        paints[1] = mlgPhotoPaint;
    }


    private static void applyStrokeSettings(Paint paint, int nColor, int nStrokeWidth, int nAlpha) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        paint.setColor(nColor);
        paint.setStrokeWidth(nStrokeWidth);
        // setColor also sets alpha from the colour's top byte, so alpha must be set after it to
        // take effect.
        paint.setAlpha(nAlpha);
    }

}
