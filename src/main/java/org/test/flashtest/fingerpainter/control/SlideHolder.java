package org.test.flashtest.fingerpainter.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * The painter's side menu (the brush history): hidden until opened, it slides in from the left
 * and hides again on close.
 */
public class SlideHolder extends FrameLayout {

    private boolean opened;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        return opened;
    }

    public void open(boolean animate) {
        if (opened)
            return;
        opened = true;
        setVisibility(View.VISIBLE);
        if (animate && getWidth() > 0) {
            TranslateAnimation slide = new TranslateAnimation(-getWidth(), 0, 0, 0);
            slide.setDuration(200);
            startAnimation(slide);
        }
    }

    public void close() {
        opened = false;
        setVisibility(View.GONE);
    }
}
