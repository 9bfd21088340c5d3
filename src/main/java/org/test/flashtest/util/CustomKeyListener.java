package org.test.flashtest.util;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Key listener of the go-to-line boxes: digits only, with the number keyboard.
 */
public class CustomKeyListener extends NumberKeyListener {

    private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    private static CustomKeyListener instance;

    public static synchronized CustomKeyListener getInstance() {
        if (instance == null) {
            instance = new CustomKeyListener();
        }
        return instance;
    }

    @Override
    protected char[] getAcceptedChars() {
        return DIGITS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
