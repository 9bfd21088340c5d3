/*
 * Holds a width, a label and two Paint objects, one for fill and one for stroke, all assigned by
 * the constructor.
 */
package brush;

import android.graphics.Paint;

public class PaintPair {
    public Paint fillPaint;
    public int width;
    public String label;
    public Paint strokePaint;

    public PaintPair(int width, String label, Paint fillPaint, Paint strokePaint) {
        this.width = width;
        this.label = label;
        this.fillPaint = fillPaint;
        this.strokePaint = strokePaint;
    }
}
