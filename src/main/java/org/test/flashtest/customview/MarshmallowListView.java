package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView the folder compare panels build on.
 */
public class MarshmallowListView extends ListView {

    public MarshmallowListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
