package org.test.flashtest.viewer.colorpicker;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gallery.color.ColorMatcher;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * RGB to hex: the red, green and blue values (0..255) typed in are shown as a hex colour code,
 * a swatch of the colour and the name of the nearest named colour, updated as they are typed.
 */
public class RgbToHexActivity extends MyAppCompatActivity implements TextWatcher {
    private EditText redEdit, greenEdit, blueEdit;
    private TextView hexView, colorNameView;
    private View swatchView;
    private String[] colorNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.images_rgb_to_hex);
        colorNames = getResources().getStringArray(R.array.color_names);
        redEdit = (EditText) findViewById(R.id.redEdit);
        greenEdit = (EditText) findViewById(R.id.greenEdit);
        blueEdit = (EditText) findViewById(R.id.blueEdit);
        hexView = (TextView) findViewById(R.id.hexText);
        colorNameView = (TextView) findViewById(R.id.colorNameText);
        swatchView = findViewById(R.id.colorSwatch);
        redEdit.addTextChangedListener(this);
        greenEdit.addTextChangedListener(this);
        blueEdit.addTextChangedListener(this);
        update();
    }

    /** A channel's typed value, kept within 0..255; empty or unreadable text counts as 0. */
    static int channel(CharSequence text) {
        try {
            int value = Integer.parseInt(text.toString().trim());
            return Math.max(0, Math.min(255, value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String toHex(int red, int green, int blue) {
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    private void update() {
        int red = channel(redEdit.getText());
        int green = channel(greenEdit.getText());
        int blue = channel(blueEdit.getText());
        int color = Color.rgb(red, green, blue);
        hexView.setText(toHex(red, green, blue));
        swatchView.setBackgroundColor(color);
        int index = new ColorMatcher(color).getIndex();
        colorNameView.setText(index >= 0 && index < colorNames.length ? colorNames[index] : "");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update();
    }
}
