/*
 * A custom view that paints a blocky pixel-art scene on a grid of square cells: the current
 * 12-hour time in 3-by-5 digits, a fixed 5-by-5 dot pattern and a block shape that slides left.
 * Each onDraw clears an offscreen bitmap, renders the frame into it through drawFrame and then
 * copies it to the screen. The grid, the bitmap and the sliding column are built once, on the
 * first draw with a nonzero size. A frame counter shared by the drawing helpers makes digit cells
 * appear with rising probability over the first 18 frames and gates the onColumnDone hook.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;

public class BitPainter extends View {
    private final String tag = "BitPainter";
    private Paint bufferPaint;
    private Bitmap buffer;
    private Canvas bufferCanvas;

    public BitPainter(Context context) {
        super(context);
        applyTheme(context);
    }

    public BitPainter(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public BitPainter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTheme(context);
    }

    /**
     * Set once from the view height divided by the 11 rows.
     */
    private int cellSize;
    /**
     * Holds the same value as cellSize; this copy is the one handed to the drawing helpers and the
     * column.
     */
    private int cellSizeCopy;
    private int rows;
    /**
     * Number of whole cells that fit across the width, so content placed at columns minus n is
     * anchored to the right edge.
     */
    private int columns;

    private final int dotRows = 3;
    private final int dotCols = 5;
    private final int gapRows = 2;
    private final int gapCols = 2;

    /**
     * Counts calls to drawFrame and is never reset, so the fade-in in drawNoisyCell happens once
     * per view and the column check stays active afterwards.
     */
    private int frame = 0;

    private Random random = new Random();

    private boolean ready = false;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A view with no size yet has nothing to draw, and createBitmap rejects a zero width or
        // height.
        if (getWidth() > 0 && getHeight() > 0) {
            // Lazy setup runs once, so later size changes keep the first grid and bitmap.
            if (buffer == null) {
                LogUtil.d(tag, "Height: " + getHeight() + "Width: " + getWidth());
                rows = 11;
                // Example: a view 220 px tall and 600 px wide gives cells of 220 / 11 = 20 px and
                // 600 / 20 = 30 columns; a height under 11 px makes the cell size 0, and the next
                // division throws ArithmeticException.
                int rows2 = getHeight() / rows;
                cellSize = rows2;
                cellSizeCopy = rows2;
                columns = getWidth() / cellSizeCopy;

                buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                bufferCanvas = new Canvas(buffer);
                bufferPaint = new Paint();
                bufferPaint.setDither(true);
                bufferPaint.setAntiAlias(true);
                bufferPaint.setFilterBitmap(true);
                bufferPaint.setDither(true);

                createColumn();
            }
            // clear buffer to the background color
            buffer.eraseColor(backgroundColor);
            // The bitmap is cleared before the frame is drawn into it, so cells from the previous
            // frame, including randomly skipped ones, do not linger.
            drawFrame(bufferCanvas);
            canvas.drawBitmap(buffer, 0, 0, bufferPaint);
        }

    }

    private RisingColumn column;

    /**
     * Calls onColumnDone once the column has finished sliding, but not during the first 11 frames;
     * because the column is not reset, the hook fires again on every later frame.
     */
    private void tryFinishColumn() {
        if (frame > 10) {
            if (column != null && column.isFinished()) {
                onColumnDone();
            }
        }
    }

    /**
     * A fresh anti-aliased paint is built for each frame; the static parts use faintColor, while
     * the column keeps the dimColor paint it was created with.
     */
    private void drawFrame(Canvas canvas) {

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);

        paint.setColor(dimColor);

        // With 11 rows, the 5-row time starts at row (11 - 5) / 2 = 3, which centres it
        // vertically, at column 10; the 5x5 pattern sits at row 1, 20 cells in from the right
        // edge.
        paint.setColor(faintColor);
        // draw hours and minutes
        drawTime(canvas, paint, (rows - 5) / 2, 10, cellSizeCopy);

        // draw the 5x5 pattern
        drawPattern5(canvas, paint, 1, columns - 20, cellSizeCopy);

        // draw moving column
        if (column != null) {
            // Each call moves the column one cell left before drawing it, so it travels one cell
            // per frame.
            column.draw(canvas);
        }

        // The finish check sees the frame count before it is incremented.
        tryFinishColumn();
        frame++;

    }

    /**
     * Draws a block 3 rows tall and 9 columns wide, with rows offset by top and columns by left.
     * The first row fills only columns 2 and 3, the second fills all but columns 0, 5 and 8, and
     * the third fills all nine.
     */
    private void drawBlockPattern(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 9; y++) {
                boolean drawCell = true;
                if (x == 0) {
                    drawCell = y == 2 || y == 3;
                } else if (x == 1) {
                    drawCell = y != 0 && y != 5 && y != 8;
                }

                if (drawCell)
                    drawCell(canvas, paint, x + top, y + left, cellSize);
            }
        }
    }

    /**
     * Positions are cell indices; with 20 px cells, row 3 and column 10 become the square from
     * (200, 60) to (220, 80).
     */
    private void drawCell(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        canvas.drawRect(left * cellSize, top * cellSize, left * cellSize + cellSize, top * cellSize + cellSize, paint);
    }

    /**
     * Draws the cell only when a random value from 0 to 9 is at most the limit. That gives a
     * 3-in-10 chance while frame is under 6, 6-in-10 under 12, 9-in-10 under 18, and then always,
     * so digits fill in and flicker over the first frames.
     */
    private void drawNoisyCell(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        int dice = random.nextInt(10);
        int limit = 9;
        if (frame < 6) {
            limit = 2;
        } else if (frame < 12) {
            limit = 5;
        } else if (frame < 18) {
            limit = 8;
        }

        if (dice > limit)
            return;

        canvas.drawRect(left * cellSize, top * cellSize, left * cellSize + cellSize, top * cellSize + cellSize, paint);
    }

    /**
     * Each digit is built from row and column runs inside a box 3 cells wide and 5 tall at (top,
     * left); cells where runs cross are drawn twice and so get two random chances during the
     * fade-in.
     */
    private void drawDigit(int digit, Canvas canvas, Paint paint, int top, int left, int cellSize) {
        int i = 0;
        if (digit == 0) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
        } else if (digit == 1) {
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
        } else if (digit == 2) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + 2 + i, left, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
        } else if (digit == 3) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + 2 + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
        } else if (digit == 4) {
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + i, left, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
        } else if (digit == 5) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + i, left, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + 2 + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
        } else if (digit == 6) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + 2 + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
        } else if (digit == 7) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
        } else if (digit == 8) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left, cellSize);
            }
        } else if (digit == 9) {
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top, left + i, cellSize);
            }
            for (i = 0; i <= 2; i++) {
                drawNoisyCell(canvas, paint, top + i, left, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 2, left + i, cellSize);
            }
            for (i = 0; i < 5; i++) {
                drawNoisyCell(canvas, paint, top + i, left + 2, cellSize);
            }
            for (i = 0; i < 3; i++) {
                drawNoisyCell(canvas, paint, top + 4, left + i, cellSize);
            }
        }
    }

    /**
     * Pads single-digit values with a leading zero, so 7 is shown as 07; the second digit starts
     * at left + 5, leaving a two-cell gap after the 3-wide first digit.
     */
    private void drawNumber(int num, Canvas canvas, Paint paint, int top, int left, int cellSize) {
        String digits = String.valueOf(num);
        if (digits.length() == 0)
            return;
        if (digits.length() == 1)
            digits = "0" + digits;
        for (int i = 0; i < digits.length(); i++) {
            int digitCol = 0;
            if (i > 0) {
                digitCol = left + i * 3 + 2;
            } else {
                digitCol = left;
            }

            // Characters that are not digits, such as a minus sign, give -1 from getNumericValue
            // and are skipped.
            int digit = Character.getNumericValue(digits.charAt(i));
            if (digit >= 0 && digit <= 9)
                drawDigit(digit, canvas, paint, top, digitCol, cellSize);
        }
    }

    private void drawPattern5(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                boolean drawCell = true;
                if (x == 0 || x == 4) {
                    drawCell = y != 1 && y != 3;
                } else if (x == 1 || x == 3) {
                    drawCell = y != 0 && y != 4;
                }

                if (drawCell)
                    drawCell(canvas, paint, x + top, y + left, cellSize);
            }
        }
    }

    /**
     * Reads the current local time on each frame, so the display follows the clock as long as the
     * view is redrawn.
     */
    private void drawTime(Canvas canvas, Paint paint, int top, int left, int cellSize) {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        // HOUR is the 12-hour field and runs from 0 to 11, so midnight and noon come back as 0 and
        // are shown as 12.
        int hours = cal.get(Calendar.HOUR);
        if (hours == 0)
            hours = 12;

        int minutes = cal.get(Calendar.MINUTE);

        drawNumber(hours, canvas, paint, top, left, cellSize);
        // The two colon dots sit at rows 1 and 3 of the digit band in column left + 10, between
        // the hours (columns left to left + 7) and the minutes, which start at left + 12.
        drawNoisyCell(canvas, paint, top + 1, left + 10, cellSize);
        drawNoisyCell(canvas, paint, top + 3, left + 10, cellSize);
        drawNumber(minutes, canvas, paint, top, left + 12, cellSize);
    }

    private int backgroundColor;
    private int dimColor;
    private int faintColor;
    private boolean lightTheme = false;

    /**
     * Sets the palette: gray tones on a transparent background by default, or a single mid-gray on
     * a light fill when ThemeUtil reports a light theme.
     */
    private void applyTheme(Context context) {

        ready = false;
        lightTheme = false;
        dimColor = Color.GRAY;
        faintColor = 0xFFBDBDBD;
        backgroundColor = Color.TRANSPARENT;
        // The assignment inside the condition stores the theme check in lightTheme and tests it in
        // one step.
        if (lightTheme = ThemeUtil.isUsingLightTheme(context)) {
            dimColor = 0xFF9E9E9E;
            faintColor = 0xFF9E9E9E;
            backgroundColor = 0xFFeeeeee;
        }

    }

    /**
     * Must run after rows, columns and cellSizeCopy are set in onDraw; with the 11-row grid, the
     * column starts at row 6, ten cells from the right edge, and may travel 20 cells.
     */
    private void createColumn() {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(dimColor);

        column = new RisingColumn(rows - 5, columns - 10, 20, paint, cellSizeCopy);
    }

    /**
     * A block pattern that moves one cell left per draw until it has moved maxSteps cells, then
     * stays in place.
     */
    class RisingColumn {
        private int top;
        private int left;
        private int steps;
        private int maxSteps;
        private Paint paint;
        private final int cellSize;

        public RisingColumn(int top, int left, int maxSteps, Paint paint, int cellSize) {
            this.top = top;
            this.left = left;
            this.maxSteps = maxSteps;
            this.paint = paint;
            this.cellSize = cellSize;
            this.steps = 0;
        }

        /**
         * Steps are counted before drawing, so the first drawn position is already one cell left
         * of the start; with 30 columns and 20 steps, it moves from column 19 to column 0.
         */
        public void draw(Canvas canvas) {
            if (steps < maxSteps) {
                steps++;
            }
            drawBlockPattern(canvas, paint, top, left - steps, cellSize);

        }

        /**
         * True once steps has reached maxSteps; with maxSteps of 20, that is after the 20th draw.
         */
        public boolean isFinished() {
            return steps >= maxSteps;
        }

    }

    /**
     * Empty hook called from tryFinishColumn; subclasses can override it to react to the finished
     * column.
     */
    public void onColumnDone() {
    }

}
