package effect;

import android.graphics.Bitmap;

import filter.FilterUtils;
import filter.ImageFilter;

/** The editor's saturation slider as a filter: 0 is grey, 1 keeps the colours, 3 triples them. */
public class BrightnessFilter extends ImageFilter {

    private final float level;

    public BrightnessFilter(float level) {
        this.level = level;
    }

    @Override
    public Bitmap apply(Bitmap source) {
        return FilterUtils.applySaturation(level, source);
    }
}
