package filter;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo filter. A plain ImageFilter is a chain: apply runs its sub-filters in the order they were
 * added, each on the result of the one before. The effects in image.effect override apply.
 */
public class ImageFilter {
    private final List<ImageFilter> subFilters = new ArrayList<ImageFilter>();

    public void addSubFilter(ImageFilter subFilter) {
        subFilters.add(subFilter);
    }

    public Bitmap apply(Bitmap source) {
        Bitmap result = source;
        for (ImageFilter subFilter : subFilters) {
            result = subFilter.apply(result);
        }
        return result;
    }
}
