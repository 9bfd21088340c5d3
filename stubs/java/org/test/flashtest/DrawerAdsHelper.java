// Stand-in for the start page's drawer ad helper (an ad slot at the foot of the tools drawer):
// ads never show, so there is nothing to load or refresh; the drawer list keeps its highlighting,
// which the adapter applies while a helper is set.
package org.test.flashtest;

import android.app.Activity;

public class DrawerAdsHelper {
    private Activity activity;
    private boolean lightTheme;

    public void init(Activity activity, boolean lightTheme) {
        this.activity = activity;
        this.lightTheme = lightTheme;
    }

    public void onDrawerClosed() {
    }
}
