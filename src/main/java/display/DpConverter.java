/*
 * Converts a length in dp to pixels by multiplying it by the application context's display
 * density.
 */
package display;

import org.test.flashtest.ImageViewerApp;

public abstract class DpConverter {
	
	public static final float toPixels(float dp) {
		return dp * ImageViewerApp.appContext.getResources().getDisplayMetrics().density;
	}
}
