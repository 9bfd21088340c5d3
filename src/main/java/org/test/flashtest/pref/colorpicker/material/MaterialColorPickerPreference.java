/*
 * A preference whose widget shows its color as a swatch. Tapping the swatch opens
 * ColorPickerDialog2 with that color. The picked color is written to AppPrefs under the preference
 * key. The in-memory color comes from the framework's persisted or default value in
 * onSetInitialValue, or from AppPrefs through loadColor. Only the two-argument constructor runs
 * init, so only that path sets the widget layout, the Activity and the key.
 */
package org.test.flashtest.pref.colorpicker.material;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

import prefs.AppPrefs;

public class MaterialColorPickerPreference extends Preference implements View.OnClickListener {

    private Activity activity;
    private int color = Color.WHITE;
    private String key;
    private int savedColor;
    
    public MaterialColorPickerPreference(Context context) {
        super(context);
    }

    public MaterialColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setWidgetLayoutResource(R.layout.preference_widget_colorpicker);

        // The cast requires an Activity context. Any other context throws ClassCastException here.
        activity = (Activity) context;
        key = getKey();
    }

    public void loadColor() {
        // With no key there is nothing to read, so color keeps its previous value.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Replaces the value from onSetInitialValue with the AppPrefs value. A later rebind then
        // shows that value.
        color = AppPrefs.getIntPref(activity, key);
    }

    @Override
    protected void onBindView(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.pref_colorimgview);

        if (imageView != null) {
            imageView.setBackgroundColor(color);
            // The swatch, not the whole preference row, opens the picker.
            imageView.setOnClickListener(this);
        }

        super.onBindView(view);
    }

    @Override
    public void onClick(View view) {
        ColorPickerDialog2 cpd = new ColorPickerDialog2();
        cpd.showColorPicker(activity, color, new ColorPickerDialog2.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int selectedColor) {
                try {
                    // Only AppPrefs is written. The color field and the swatch keep their old
                    // value until loadColor runs and the view is bound again.
                    AppPrefs.setIntPref(activity, key, selectedColor);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Uses the integer default from XML, or the current color (initially white) when the
        // attribute holds no integer.
        return a.getInteger(index, color);
    }
    
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, reads the persisted int, falling back to the current color. Otherwise the
        // default must be a non-null Integer, because unboxing null throws. It is also persisted
        // immediately.
        if (restorePersistedValue) {
            color = this.getPersistedInt(color);
        } else {
            color = (Integer) defaultValue;
            persistInt(color);
        }
        
        // Records the initial value, separately from later changes to color.
        savedColor = color;
    }

}
