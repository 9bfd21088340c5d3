// Stand-in for MaterialShowcaseView's ShowcaseConfig (com.github.deano2390:MaterialShowcaseView,
// JitPack only, not served here): only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    public static final String DEFAULT_MASK_COLOUR = "#dd335075";

    private long delay = 0;
    private int maskColor = android.graphics.Color.parseColor(DEFAULT_MASK_COLOUR);

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getMaskColor() {
        return maskColor;
    }
}
