/*
 * An image view that dims its image while pressed and restores it on release, cancel or an outside
 * touch, while still passing each touch to a listener set by callers.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class ClickEffectImageView extends AppCompatImageView implements View.OnTouchListener {

    private View.OnTouchListener userTouchListener;

    public ClickEffectImageView(Context context) {
        super(context);
        init(context);
    }

    public ClickEffectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClickEffectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Registering through super keeps the view as its own listener; the overridden
        // setOnTouchListener below only stores the caller's listener.
        super.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The int overload sets the image alpha on a 0 to 255 scale, so 150 shows the
                // image at about 59 percent.
                this.setAlpha(150);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                this.setAlpha(255);
                break;
        }

        if (userTouchListener != null) {
            return userTouchListener.onTouch(v, event);
        } else {
            // Returning false leaves the event to the view's normal handling, such as clicks.
            return false;
        }
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.userTouchListener = listener;
    }
}
