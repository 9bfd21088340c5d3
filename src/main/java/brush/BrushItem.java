/*
 * Holder for one brush's size, color, enabled flag and blur settings, and the constructor leaves
 * name null.
 */
package brush;

public class BrushItem {
    public BlurConfig blur;
    public int color;
    public boolean enabled;
    public String name;
    public int size;

    public BrushItem(int size, int color, boolean enabled, BlurConfig blur) {
        this.size = size;
        this.color = color;
        this.enabled = enabled;
        this.blur = blur;
    }
}
