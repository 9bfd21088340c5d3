package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** The image viewer's thumbnail grid. */
public class MarshmallowGridView extends GridView {

    public MarshmallowGridView(Context context) {
        super(context);
    }

    public MarshmallowGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarshmallowGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
