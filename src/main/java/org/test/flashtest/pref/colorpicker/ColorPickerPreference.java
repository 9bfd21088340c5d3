package org.test.flashtest.pref.colorpicker;

import android.content.Context;
import android.util.AttributeSet;

import org.test.flashtest.pref.colorpicker.material.MaterialColorPickerPreference;

/**
 * The colour preference of the text viewer's settings: MaterialColorPickerPreference's swatch and
 * picker, with reloadColor to show the colour stored under its key again.
 */
public class ColorPickerPreference extends MaterialColorPickerPreference {

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reloadColor() {
        loadColor();
        notifyChanged();
    }
}
