/*
 * Fills the screen with the color whose red, green and blue values are read from ColorPrefs each
 * time the activity resumes, and shows its hex code. When the ColorMatcher index falls inside the
 * color_names array, the nearest color name follows the code in a smaller size. The text is black
 * or white depending on the color's brightness, and it fades out over five seconds. Touching the
 * screen shows the text again and restarts the fade. onCreate must set up the views and names
 * before updateColor runs.
 */
package org.dalvero.rgbmixer;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import gallery.color.ColorMatcher;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

/**
 * Full-screen view of the mixed RGB color, showing its hex code and the
 * nearest color name.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RgbMixerFullscreenActivity extends MyAppCompatActivity {

    private ViewGroup rootLayout = null;
    private TextView colorText = null;

    private int red;
    private int green;
    private int blue;

    private String[] colorNames = null;
    private ColorMatcher colorFinder = null;

    private boolean isLightColor(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // perceived brightness
        double lum = ((red * 299) + (green * 587) + (blue * 114)) / 1000;
        // Uses integer arithmetic, so yellow (255,255,0) gives 225930/1000 = 225, which is light
        // and gets black text, while pure blue gives 29, which gets white text.
        return lum >= 128;
    }

    private void fadeOutText() {
        colorText.clearAnimation();
        // Cancels any running fade so the new five-second fade starts from the current alpha.
        colorText.animate().cancel();
        colorText.animate().setDuration(5000).alpha(0.0f).start();
    }

    private void updateColor() {
        red = ColorPrefs.getInt("red_rgb_mixer", getApplicationContext());
        green = ColorPrefs.getInt("green_rgb_mixer", getApplicationContext());
        blue = ColorPrefs.getInt("blue_rgb_mixer", getApplicationContext());
        int rgb = Color.rgb(red, green, blue);
        rootLayout.setBackgroundColor(rgb);

        // 글자 색 바꾸기
        if (isLightColor(rgb)) {
            colorText.setTextColor(Color.BLACK);
        } else {
            colorText.setTextColor(Color.WHITE);
        }

        // Creates one matcher and reuses it on later resumes by resetting its color.
        if (colorFinder == null) {
            colorFinder = new ColorMatcher(rgb);
        } else {
            colorFinder.setColor(rgb);
        }

        String colorName = "";
        int nameIdx = colorFinder.getIndex();
        // A negative or too-large index leaves the name empty, so only the hex code is shown.
        if (nameIdx >= 0 && nameIdx < colorNames.length) {
            try {
                colorName = colorNames[nameIdx];
            } catch (ArrayIndexOutOfBoundsException ignore) {
            }
        }

        // The mask drops the alpha byte, so Color.rgb(255,0,0) shows as "#FF0000".
        String hc = String.format("#%06X", (0xFFFFFF & rgb));
        StringBuilder sb = new StringBuilder(hc);
        int nameStart = -1;
        int nameEnd = -1;
        if (StringUtils.isNotNull(colorName)) {
            // Adds 2 to skip " (", so after the seven-character "#FF0000" the name starts at 9 and
            // ends just before ")".
            nameStart = sb.length() + 2;
            nameEnd = nameStart + colorName.length();
            sb.append(" (" + colorName + ")");
        }
        hc = sb.toString();

        SpannableStringBuilder ssb = new SpannableStringBuilder(hc);
        if (nameStart > 0 && nameEnd > 0) {
            // Shrinks only the name to 12dp, converted to pixels.
            int nameSize = (int) ScreenUtil.convertDpToPixel(12);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(nameSize);
            ssb.setSpan(sizeSpan, nameStart, nameEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        colorText.setText(ssb);

        fadeOutText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rgbmixer_fullscreen_activity);

        rootLayout = (ViewGroup)findViewById(R.id.rootLayout);
        colorText = (TextView)findViewById(R.id.colorTv);
        colorNames = getResources().getStringArray(R.array.color_names);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the fade so the view is not animated after destruction.
        colorText.clearAnimation();
        colorText.animate().cancel();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateColor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 터치하면 일단 글자 나타냈다가 서서히 사라지도록 함.
            colorText.clearAnimation();
            colorText.animate().cancel();
            // Makes the text fully visible before the new fade begins.
            colorText.setAlpha(1.0f);
            fadeOutText();
        }
        return super.onTouchEvent(event);
    }
}
