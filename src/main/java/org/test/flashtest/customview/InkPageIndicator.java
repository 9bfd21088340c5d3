package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * A ViewPager's page dots, the current page filled.
 */
public class InkPageIndicator extends CirclePageIndicator {
    public InkPageIndicator(Context context) {
        super(context);
    }

    public InkPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
