package org.test.flashtest.viewer.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit box that tells its listener when the back key is pressed while the keyboard is up (the
 * key that closes the keyboard, which the activity never sees).
 */
public class BackKeyDetectEditText extends AppCompatEditText {

    public interface BackKeyListener {
        void onBackKey();
    }

    private BackKeyListener backKeyListener;

    public BackKeyDetectEditText(Context context) {
        super(context);
    }

    public BackKeyDetectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyDetectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackKeyListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backKeyListener != null) {
            backKeyListener.onBackKey();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
