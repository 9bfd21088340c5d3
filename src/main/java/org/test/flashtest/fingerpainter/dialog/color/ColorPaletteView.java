/*
 * Draws a fixed grid of colour swatches into an offscreen bitmap and reports the swatch last
 * picked by touch coordinates. initColors parses the colour list. onSizeChanged records the size,
 * creates the bitmap and calls drawPalette, which sizes the cells from the view and outlines the
 * selected one. setSelection maps a point to a column and row using the cell size from the last
 * drawPalette, then redraws. selectedColor is set only inside drawPalette, so getColor returns
 * null until a selection has been drawn.
 */
package org.test.flashtest.fingerpainter.dialog.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

public class ColorPaletteView extends View {
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;

    private int viewWidth;
    private int viewHeight;

    /**
     * The colour list holds 117 entries, each row being twelve hues plus one grey, so 13 columns
     * by 9 rows fills the grid exactly.
     */
    private final int columnCount = 13;
    private final int rowCount = 9;
    private final int cellGap = 4;

    private float cellWidth;
    private float cellHeight;
    private int selectedColumn;
    private int selectedRow;
    /**
     * Boxed so that it can stay null until a selection is drawn.
     */
    private Integer selectedColor;
    /**
     * Colours as Integers in row-major order, so index = row * columnCount + column.
     */
    private ArrayList colors = new ArrayList();

    /**
     * On a dark theme onDraw puts a translucent grey under the bitmap.
     */
    private boolean drawBackground;

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public ColorPaletteView(Context context) {
        super(context);
        initColors();
    }

    private void initColors() {
        paint = new Paint(Paint.DITHER_FLAG);

        String[] COLORS = {
            "#330000", "#331900", "#333300", "#193300", "#003300", "#003319", "#003333", "#001933", "#000033", "#190033", "#330033", "#330019",
            "#000000",
            "#660000", "#663300", "#666600", "#336600", "#006600", "#006633", "#006666", "#003366", "#000066", "#330066", "#660066", "#660033",
            "#202020",
            "#990000", "#994C00", "#999900", "#4C9900", "#009900", "#00994C", "#009999", "#004C99", "#000099", "#4C0099", "#990099", "#99004C",
            "#404040",
            "#CC0000", "#CC6600", "#CCCC00", "#66CC00", "#00CC00", "#00CC66", "#00CCCC", "#0066CC", "#0000CC", "#6600CC", "#CC00CC", "#CC0066",
            "#606060",
            "#FF0000", "#FF8000", "#FFFF00", "#80FF00", "#00FF00", "#00FF80", "#00FFFF", "#0080FF", "#0000FF", "#7F00FF", "#FF00FF", "#FF007F",
            "#808080",
            "#FF3333", "#FF9933", "#FFFF33", "#99FF33", "#33FF33", "#33FF99", "#33FFFF", "#3399FF", "#3333FF", "#9933FF", "#FF33FF", "#FF3399",
            "#A0A0A0",
            "#FF6666", "#FFB266", "#FFFF66", "#B2FF66", "#66FF66", "#66FFB2", "#66FFFF", "#66B2FF", "#6666FF", "#B266FF", "#FF66FF", "#FF66B2",
            "#C0C0C0",
            "#FF9999", "#FFCC99", "#FFFF99", "#CCFF99", "#99FF99", "#99FFCC", "#99FFFF", "#99CCFF", "#9999FF", "#CC99FF", "#FF99FF", "#FF99CC",
            "#E0E0E0",
            "#FFCCCC", "#FFE5CC", "#FFFFCC", "#E5FFCC", "#CCFFCC", "#CCFFE5", "#CCFFFF", "#CCE5FF", "#CCCCFF", "#E5CCFF", "#FFCCFF", "#FFCCE5",
            "#FFFFFF"
        };

        for (int i = 0; i < COLORS.length; i++) {
            colors.add(Color.parseColor(COLORS[i]));
        }

        // -1 means nothing is selected, so the first draw outlines no cell.
        selectedColumn = -1;
        selectedRow = -1;

        drawBackground = ThemeUtil.isDarkTheme(getContext());
    }

    private void drawPalette() {
        try {
            if (canvas != null) {
                // Gaps sit only between cells: 12 across and 8 down. The division is done on ints
                // before being stored as float, so cells are whole pixels; a 600 px wide view
                // gives (600 - 48) / 13 = 42 and leaves 6 px unused at the right.
                int usableWidth = viewWidth - (columnCount - 1) * cellGap;
                int usableHeight = viewHeight - (rowCount - 1) * cellGap;

                cellWidth = usableWidth / columnCount;
                cellHeight = usableHeight / rowCount;

                Paint colorPaint;
                Paint selectionPaint;

                Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawPaint(paint);

                selectionPaint = new Paint();
                selectionPaint.setStyle(Paint.Style.STROKE);
                selectionPaint.setColor(Color.RED);
                selectionPaint.setStrokeWidth(4);

                colorPaint = new Paint();
                colorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                colorPaint.setDither(true);

                // Integer division, so 117 / 13 gives 9 rows and any partial last row would be
                // left out.
                int paletteRowCount = colors.size() / columnCount;
                float top = 0.0f;
                for (int i = 0; i < paletteRowCount; i++) {
                    // Each row and column after the first moves on by one cell plus one gap, so
                    // cell (i, j) starts at (j * (cellWidth + 4), i * (cellHeight + 4)).
                    if (i > 0) top += cellHeight + cellGap;
                    float left = 0.0f;
                    for (int j = 0; j < columnCount; j++) {
                        int index = i * columnCount + j;
                        if (index >= colors.size()) break;

                        if (j > 0) left += cellWidth + cellGap;
                        colorPaint.setColor((Integer) colors.get(index));
                        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, colorPaint);
                        if (selectedColumn == j && selectedRow == i) {
                            // The selected colour is read while drawing, so it changes only when a
                            // redraw follows a hit.
                            selectedColor = new Integer((Integer) colors.get(index));
                            // In the first column the outline's left side is moved cellGap + 2 = 6
                            // px inward; other cells are outlined on their own bounds.
                            if (selectedColumn == 0)
                                canvas.drawRect(left + cellGap + 2, top, left + cellWidth, top + cellHeight, selectionPaint);
                            else
                                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, selectionPaint);
                        }
                    }
                }
                invalidate();
            }
        } catch (OutOfMemoryError e) {
            LogUtil.logError(e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBackground) {
            // Light grey at about half opacity, drawn before the bitmap so it shows through the
            // gaps and cleared areas.
            canvas.drawColor(0x80CCCCCC);
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            drawPalette();
        }
    }

    public Integer getColor() {
        return selectedColor;
    }

    /**
     * Takes a point in view pixels. Each axis is scanned cell by cell and takes the first cell
     * whose far edge is at or beyond the coordinate, so a point in a gap goes to the next cell and
     * a negative one to cell 0. With cellWidth 42 and gap 4, x = 44 is past 42 but within 88,
     * giving column 1. A point past the last cell leaves that axis at -1.
     */
    public void setSelection(int selX, int selY) {
        selectedColumn = -1;
        selectedRow = -1;

        int left = 0;
        for (int i = 0; i < columnCount; i++) {
            if (i > 0) left += cellWidth + cellGap;
            if (selX <= left + cellWidth) {
                selectedColumn = i;
                break;
            }
        }

        int top = 0;
        for (int i = 0; i < rowCount; i++) {
            if (i > 0) top += cellHeight + cellGap;
            if (selY <= top + cellHeight) {
                selectedRow = i;
                break;
            }
        }

        // Redraw only when both axes hit, since the redraw is what updates selectedColor.
        if (selectedColumn >= 0 && selectedRow >= 0)
            drawPalette();
    }
}
