package ml;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Background of a tab button, size pixels tall: a filled band in the theme's colours, brighter
 * when the tab is on. The index picks the shape: 0 flat, 1 rounded top, 2 rounded, 3 flat with an
 * underline colour.
 */
public class TabIconDrawable extends GradientDrawable {
    private final int size;

    public TabIconDrawable(Context context, int size, String theme, boolean on, int index) {
        this.size = size;
        boolean light = theme != null && theme.toLowerCase().contains("light");
        int off = light ? Color.rgb(0xEE, 0xEE, 0xEE) : Color.rgb(0x30, 0x30, 0x30);
        int onColor = light ? Color.rgb(0xCC, 0xDD, 0xFF) : Color.rgb(0x50, 0x60, 0x80);
        setColor(on ? onColor : off);
        float r = size / 6f;
        switch (index) {
            case 1:
                setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
                break;
            case 2:
                setCornerRadius(r);
                break;
            case 3:
                setStroke(Math.max(1, size / 20), on ? Color.rgb(0x33, 0x99, 0xFF) : off);
                break;
            default:
                break;
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
