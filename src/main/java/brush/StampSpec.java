/*
 * Holds one stamp's grid position, rotation, scale, alpha and mirror flag from the constructor,
 * with defaults of the star stamp drawable, size 100, empty text and unchecked. title is left
 * null.
 */
package brush;

import org.dalvero.zipperplus7v2.R;

public class StampSpec {
    public int alpha;
    public boolean checked;
    public int column;
    public int iconRes;
    public boolean mirrored;
    public int row;
    public int rotation;
    public int scale;
    public int size;
    public String text;
    public String title;

    public StampSpec(int row, int column, int rotation, int scale, int alpha, boolean mirrored) {
        this.iconRes = R.drawable.paint_stamp_star1;
        this.size = 100;
        this.text = "";
        this.checked = false;
        this.row = row;
        this.column = column;
        this.rotation = rotation;
        this.scale = scale;
        this.alpha = alpha;
        this.mirrored = mirrored;
    }
}
