/*
 * An EditText whose two setSelection overloads catch IndexOutOfBoundsException, for example a
 * position beyond the current text length. The exception is logged and not thrown, so callers
 * continue without handling it.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import org.test.flashtest.util.LogUtil;

public class CatchExceptEditText extends AppCompatEditText 
{
    public CatchExceptEditText(Context context) {
        super(context);
    }

    public CatchExceptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchExceptEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int start, int stop) {
        // Catches only this exception type. Other runtime exceptions still propagate.
        try {
            super.setSelection(start, stop);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void setSelection(int index) {
        try {
            super.setSelection(index);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.e(e);
        }
    }
}
