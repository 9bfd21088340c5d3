/*
 * Draws a print-layout preview: four red I-shaped marks centred on the edges and set in from the
 * view border, plus a black rectangle further inside with the label PHOTO in its top-left corner.
 * Every size is recomputed from the current view size on each draw, so the preview follows any
 * resize. The three Paint objects are built once by init, which both constructors call.
 */
package org.test.flashtest.util.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import org.test.flashtest.util.ScreenUtil;

public class PrintMarginView extends View {
    /**
     * Red strokes for the edge marks, black stroke for the inner rectangle, and a bold
     * anti-aliased paint for the label.
     */
    private Paint mLinePaint, mRectPaint, mTextPaint;

    public PrintMarginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrintMarginView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.RED);
        // The mark stroke width goes through the density conversion, while the rectangle paint
        // below keeps a fixed 2-pixel stroke.
        mLinePaint.setStrokeWidth(ScreenUtil.convertDpToPixel(getContext(), 1));
        mLinePaint.setStyle(Style.STROKE);

        mRectPaint = new Paint();
        mRectPaint.setColor(Color.BLACK);
        mRectPaint.setStrokeWidth(2);
        mRectPaint.setStyle(Style.STROKE);

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mTextPaint.setTextSize(ScreenUtil.convertDpToPixel(getContext(), 10));
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mRectPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the size is zero, and nothing is drawn then.
        if (getWidth() > 0 && getHeight() > 0) {
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            int lineSize = (int) ScreenUtil.convertDpToPixel(getContext(), 20);
            int lineGab = (int) ScreenUtil.convertDpToPixel(getContext(), 10);
            int topMargin = (int) ScreenUtil.convertDpToPixel(getContext(), 5);
            int leftMargin = (int) ScreenUtil.convertDpToPixel(getContext(), 5);
            // The right and bottom values are absolute coordinates (the far edge minus the inset),
            // not widths; with a conversion of one pixel per unit, a 400 by 300 view gives 395 and
            // 295.
            int rightMargin = getWidth() - (int) ScreenUtil.convertDpToPixel(getContext(), 5);
            int bottomMargin = getHeight() - (int) ScreenUtil.convertDpToPixel(getContext(), 5);

            //top center
            canvas.drawLine(centerX - lineSize / 2, topMargin, centerX + lineSize / 2, topMargin, mLinePaint);
            // Each mark is two parallel bars lineSize long and lineGab apart, joined at their
            // middles by this short stem; with the same conversion, the top bars of a 400-wide
            // view run from x 190 to 210.
            canvas.drawLine(centerX, topMargin, centerX, topMargin + lineGab, mLinePaint);
            canvas.drawLine(centerX - lineSize / 2, topMargin + lineGab, centerX + lineSize / 2, topMargin + lineGab, mLinePaint);

            //left center
            canvas.drawLine(leftMargin, centerY - lineSize / 2, leftMargin, centerY + lineSize / 2, mLinePaint);
            canvas.drawLine(leftMargin, centerY, leftMargin + lineGab, centerY, mLinePaint);
            canvas.drawLine(leftMargin + lineGab, centerY - lineSize / 2, leftMargin + lineGab, centerY + lineSize / 2, mLinePaint);

            //right center
            canvas.drawLine(rightMargin - lineGab, centerY - lineSize / 2, rightMargin - lineGab, centerY + lineSize / 2, mLinePaint);
            canvas.drawLine(rightMargin - lineGab, centerY, rightMargin, centerY, mLinePaint);
            canvas.drawLine(rightMargin, centerY - lineSize / 2, rightMargin, centerY + lineSize / 2, mLinePaint);

            //bottom center
            canvas.drawLine(centerX - lineSize / 2, bottomMargin - lineGab, centerX + lineSize / 2, bottomMargin - lineGab, mLinePaint);
            canvas.drawLine(centerX, bottomMargin - lineGab, centerX, bottomMargin, mLinePaint);
            canvas.drawLine(centerX - lineSize / 2, bottomMargin, centerX + lineSize / 2, bottomMargin, mLinePaint);

            //draw inside print margin
            int gabSize = (int) ScreenUtil.convertDpToPixel(getContext(), 7);
            Rect rect = new Rect(leftMargin, topMargin, rightMargin, bottomMargin);
            // The rectangle sits gabSize plus lineGab inside the marks' outer line, so it clears
            // them; in the 400 by 300 example, (5,5,395,295) inset by 17 becomes (22,22,378,278).
            rect.inset(gabSize + lineGab, gabSize + lineGab);
            canvas.drawRect(rect, mRectPaint);
            int textPad = (int) ScreenUtil.convertDpToPixel(getContext(), 5);
            String text = "PHOTO";
            Rect textRect = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), textRect);
            // getTextBounds measures relative to the baseline, so textRect.top is negative;
            // subtracting it puts the top of the glyphs, rather than the baseline, textPad below
            // the rectangle's top edge, and the text likewise starts textPad in from its left
            // edge.
            canvas.drawText(text, rect.left - textRect.left + textPad, rect.top - textRect.top + textPad, mTextPaint);
        }
    }
}
