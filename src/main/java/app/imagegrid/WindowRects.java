package app.imagegrid;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

/** Sizes of images shown in a window. */
public class WindowRects {

    /**
     * The image's box scaled down, keeping its aspect ratio, to fit the window measured in
     * density-independent pixels (the unit a web page's width and height use); a smaller image
     * keeps its size.
     */
    public static Rect fitRect(Window window, Rect image) {
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        float density = metrics.density > 0 ? metrics.density : 1f;
        int windowWidth = (int) (metrics.widthPixels / density);
        int windowHeight = (int) (metrics.heightPixels / density);
        int width = image.width();
        int height = image.height();
        if (width <= 0 || height <= 0) {
            return new Rect(0, 0, windowWidth, windowHeight);
        }
        float scale = Math.min(1f, Math.min((float) windowWidth / width, (float) windowHeight / height));
        return new Rect(0, 0, Math.round(width * scale), Math.round(height * scale));
    }
}
