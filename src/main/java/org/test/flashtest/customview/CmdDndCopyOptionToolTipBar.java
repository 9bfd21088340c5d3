/*
 * A horizontal layout that paints an accent-coloured connector behind its children: a dot at the
 * bottom and a line rising from it that turns right at 25 dp and runs to the right edge.
 */
package org.test.flashtest.customview;

import settings.AppSettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.test.flashtest.util.ScreenUtil;

public class CmdDndCopyOptionToolTipBar extends LinearLayout {

    public CmdDndCopyOptionToolTipBar(Context context) {
        super(context);
        init(context);
    }

    public CmdDndCopyOptionToolTipBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Layouts skip onDraw by default; without this, the connector is never painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() > 0 && getHeight() > 0) {
            int dp_25 = (int) ScreenUtil.convertDpToPixel(25f);
            int dp_6 = (int) ScreenUtil.convertDpToPixel(6f);
            float dp_2 = ScreenUtil.convertDpToPixel(2f);

            int radius = dp_6;
            // The connector's x position is 10 dp + 12 dp = 22 dp from the left; the dot's centre
            // is one radius above the bottom, so the 6 dp dot touches the bottom edge.
            int startX = (int) (ScreenUtil.convertDpToPixel(10f) + ScreenUtil.convertDpToPixel(12f));
            int startY = getHeight() - radius;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // The accent colour is read on every draw, so a changed setting shows at the next
            // redraw.
            paint.setColor(AppSettings.getInstance().accentColor);
            paint.setAntiAlias(true);
            paint.setDither(true);
            canvas.drawCircle(startX, startY, radius, paint);

            paint = new Paint();
            paint.setStrokeWidth(dp_2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(AppSettings.getInstance().accentColor);
            paint.setAntiAlias(true);
            paint.setDither(true);
            startY = dp_25;
            canvas.drawLine(startX, startY, startX, getHeight() - radius, paint);
            canvas.drawLine(startX, startY, getWidth(), startY, paint);
        }
    }
}
