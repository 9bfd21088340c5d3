package brush;

import android.graphics.BlurMaskFilter;

/** A custom brush: its colour, stroke width and optional blur (style and radius). */
public class BrushSettings {
    public int color;
    public float strokeWidth;
    public BlurMaskFilter.Blur blurStyle;
    public float blurRadius;
}
