/*
 * Converts dp to px by multiplying by the app's display density, so 10 dp at density 2.0 gives 20
 * px.
 */
package org.test.flashtest.util.kotlin;

import org.test.flashtest.ImageViewerApp;

public final class ScreenUtils {

    public static final float dpToPx(float dpi) {
        return dpi * ImageViewerApp.instance.getResources().getDisplayMetrics().density;
    }

}
