package org.test.flashtest.viewer.colorpicker;

import android.widget.EditText;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** RGB values typed in show as their hex code and nearest colour name. */
@RunWith(RobolectricTestRunner.class)
public class RgbToHexActivityTest {

    /** The screen as the app starts it, with the app's AppCompat theme. */
    private static RgbToHexActivity start() {
        ActivityController<RgbToHexActivity> controller = Robolectric.buildActivity(RgbToHexActivity.class);
        controller.get().setTheme(R.style.MainActivityTheme);
        return controller.setup().get();
    }

    @Test
    public void showsTheHexCode() {
        RgbToHexActivity activity = start();
        ((EditText) activity.findViewById(R.id.redEdit)).setText("255");
        ((EditText) activity.findViewById(R.id.greenEdit)).setText("128");
        ((EditText) activity.findViewById(R.id.blueEdit)).setText("0");

        assertEquals("#FF8000", ((TextView) activity.findViewById(R.id.hexText)).getText().toString());
        assertEquals("Orange", ((TextView) activity.findViewById(R.id.colorNameText)).getText().toString());
    }

    /** Values outside 0..255 are held to the range; text that is no number counts as 0. */
    @Test
    public void holdsChannelsToTheirRange() {
        RgbToHexActivity activity = start();
        ((EditText) activity.findViewById(R.id.redEdit)).setText("999");
        ((EditText) activity.findViewById(R.id.greenEdit)).setText("-");

        assertEquals("#FF0000", ((TextView) activity.findViewById(R.id.hexText)).getText().toString());
    }
}
