/*
 * Shows an RGB colour mixer in which three seek bars set the red, green and blue channels. Each
 * change repaints the background, rewrites a hex label with the matched colour name, shades the
 * panel behind the bars, and saves the channel through ColorPrefs. Between onResume and onPause, a
 * runnable reposts itself on the app's main handler and fades the channel labels' text colour
 * through fixed colour stops. Touches on the root layout are sorted into taps and swipes. A double
 * tap opens RgbMixerFullscreenActivity, and a vertical swipe slides the seek bar panel down or
 * back up.
 */
package org.dalvero.rgbmixer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import gallery.color.ColorMatcher;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class RgbMixerMainActivity extends MyAppCompatActivity implements View.OnTouchListener {

    private int screenWidth, screenHeight;
    /**
     * Set on ACTION_DOWN and ACTION_UP in onTouch, then compared to tell a tap from a swipe and to
     * find the swipe direction.
     */
    private float downX, upX, downY, upY;

    private RelativeLayout rootLayout;
    private TextView redTv, greenTv, blueTv, colorTv;
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar;

    private ViewGroup seekBarLayout;
    private int redValue, greenValue, blueValue;

    /**
     * Index of the current start stop in the stop arrays. It stays in 0..colorCount-1, so
     * colorIndex + 1 never goes past the last of the eight entries.
     */
    private int colorIndex = 0;

    /**
     * stepIndex counts from 0 up to stepsPerColor within one pair of stops. The anim values hold
     * the colour interpolated for the current step.
     */
    private int stepIndex, animRed, animGreen, animBlue;
    /**
     * Delay in milliseconds between animation steps, so the runnable reposts itself almost every
     * frame.
     */
    private int stepDelay = 1;
    private final int stepsPerColor = 50;
    private final int colorCount = 7;
    private boolean active = false;
    private boolean tapPending = false;
    private boolean animating = false;
    /**
     * True while the panel sits in its slid-down position. It decides which swipe direction is
     * accepted next.
     */
    private boolean shifted = false;
    private Runnable colorCycleTask;

    /**
     * Each array lists the colour stops for one channel. The last entry repeats the first, so the
     * cycle wraps back to its start without a jump.
     */
    private final int [] redStops = { 211, 130, 255, 0, 0, 0, 0, 211 };
    private final int [] greenStops = { 0, 0, 0, 255, 255, 127, 0, 0 };
    private final int [] blueStops = { 148, 75, 0, 0, 255, 255, 255, 148 };

    private final int animDuration = 700;
    private ColorMatcher colorInfo = null;
    private String[] colorNames;

    /**
     * Cleared in onPause, so a runnable that was already queued stops without posting itself
     * again.
     */
    private boolean running = false;

    private void handleSwipe() {
        // Only process if vertical movement > horizontal
        if (Math.abs(downY - upY) > Math.abs(downX - upX)) {
            if (animating) {
                return; // ignore input during animation
            }
            animating = true;

            // Moves the panel by 60% of the screen height minus 40dp. For example, with a height
            // of 2000 px and a density where 40dp is 80 px, the panel moves 1120 px.
            float slideDistance = (screenHeight * 0.6f) - ScreenUtil.convertDpToPixel(this, 40);

            // Only a down swipe from the resting position, or an up swipe from the shifted
            // position, is acted on. This keeps the panel to two positions.
            if (downY < upY && !shifted) {
                // Swipe down
                slideSeekBars(slideDistance);
                shifted = true;
            } else if (downY > upY && shifted) {
                // Swipe up
                slideSeekBars(-slideDistance);
                shifted = false;
            } else {
                // Clears the flag set above, because no animation will start whose end action
                // could reset it.
                animating = false; // not valid swipe
            }
        }
    }

    private void restoreColor() {
        // Called from both onCreate and onResume. In onCreate the listeners are not attached yet,
        // so setProgress below saves nothing. From onResume, a progress change also goes through
        // the listeners.
        redValue = ColorPrefs.loadValue("red_rgb_mixer", getApplicationContext());
        greenValue = ColorPrefs.loadValue("green_rgb_mixer", getApplicationContext());
        blueValue = ColorPrefs.loadValue("blue_rgb_mixer", getApplicationContext());

        redTv.setText("R = " + redValue);
        greenTv.setText("G = " + greenValue);
        blueTv.setText("B = " + blueValue);
        redSeekBar.setProgress(redValue);
        greenSeekBar.setProgress(greenValue);
        blueSeekBar.setProgress(blueValue);

        updateColor();
    }

    private boolean isLightColor(int color) {
        // Uses weighted luminance on a 0..255 scale. Pure red gives 255*299/1000 = 76, so it is
        // dark and gets white text. Pure green gives 149, so it is light and gets black text.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128;
    }

    private void slideSeekBars(float offsetY) {
        seekBarLayout.animate()
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .yBy(offsetY)
            .setDuration(animDuration)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Runs when the slide finishes, which allows handleSwipe to accept the next
                    // swipe.
                    animating = false;
                }
            })
            .start();
    }

    private void scheduleCycle() {
        if (colorCycleTask != null) {
            ImageViewerApp app = ImageViewerApp.getInstance();
            // Removes any pending post first, so no more than one step stays queued even if
            // onResume runs while a step is waiting.
            app.mainHandler.removeCallbacks(colorCycleTask);
            app.mainHandler.postDelayed(colorCycleTask, stepDelay);
        }
    }

    private int scaleColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        // The min calls matter only for factors above 1. With 0.9, a channel of 200 becomes 180,
        // which darkens the colour.
        return Color.argb(a, Math.min(r,255), Math.min(g,255), Math.min(b,255));
    }

    private void updateColor() {
        int newColor = Color.rgb(redValue, greenValue, blueValue);
        rootLayout.setBackgroundColor(newColor);

        if (isLightColor(newColor)) {
            colorTv.setTextColor(Color.BLACK);
        } else {
            colorTv.setTextColor(Color.WHITE);
        }

        // Find the closest named color
        if (colorInfo == null) {
            // The ColorMatcher is created once and reused through setColor on later updates.
            colorInfo = new ColorMatcher(newColor);
        } else {
            colorInfo.setColor(newColor);
        }

        int colorIndex = colorInfo.getIndex();
        String colorDisplayName = "";
        // If the index is negative or outside colorNames, the name stays empty and only the hex
        // code is shown.
        if (colorIndex >= 0) {
            try {
                colorDisplayName = colorNames[colorIndex];
            } catch (ArrayIndexOutOfBoundsException e) {
                // ignore
            }
        }

        // Masking drops the alpha byte, so the label is always a # followed by six hex digits.
        String hexColor = String.format("#%06X", 0xFFFFFF & newColor);
        StringBuilder sb = new StringBuilder(hexColor);
        int smallStart = -1;
        int smallEnd = -1;
        if (StringUtils.isNotNull(colorDisplayName)) {
            // The hex part is 7 characters long. With a 3-letter name, for example, the span runs
            // from 9 to 12 and covers only the name, not the parentheses.
            smallStart = sb.length() + 2; // +2 to skip the space and the opening parenthesis
            smallEnd = smallStart + colorDisplayName.length();
            sb.append(" (" + colorDisplayName + ")");
        }
        String hexValue = sb.toString();

        // Build SpannableString
        SpannableStringBuilder spannable = new SpannableStringBuilder(hexValue);

        // Apply smaller text size to colorDisplayName part
        if (smallStart > 0 && smallEnd > 0) {
            // Shrinks the name to 12dp, while the hex code keeps the TextView's own size.
            int smallerTextSize = (int) ScreenUtil.convertDpToPixel(12);
            spannable.setSpan(
                    new AbsoluteSizeSpan(smallerTextSize),
                    smallStart,
                    smallEnd,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            );
        }
        // Set to TextView
        colorTv.setText(spannable);

        // The panel behind the seek bars uses the same colour at 90% brightness.
        seekBarLayout.setBackgroundColor(scaleColor(newColor, 0.9f));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rgbmixer_main_activity);

        // Only screenHeight is read later, in handleSwipe, for the slide distance.
        Display display = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        screenWidth = p.x;
        screenHeight = p.y;

        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        seekBarLayout = (ViewGroup) findViewById(R.id.seekBarLayout);
        redTv = (TextView) findViewById(R.id.redTv);
        greenTv = (TextView) findViewById(R.id.greenTv);
        blueTv = (TextView) findViewById(R.id.blueTv);

        colorTv = (TextView) findViewById(R.id.colorTv);

        redSeekBar = (SeekBar) findViewById(R.id.redSeekBar);
        greenSeekBar = (SeekBar) findViewById(R.id.greenSeekBar);
        blueSeekBar = (SeekBar) findViewById(R.id.blueSeekBar);

        // Load color names
        colorNames = getResources().getStringArray(R.array.color_names);

        restoreColor();

        // Tints each bar's track and thumb in its own channel colour.
        redSeekBar.getProgressDrawable().setColorFilter(Color.rgb(255,0,0), PorterDuff.Mode.SRC_IN);
        greenSeekBar.getProgressDrawable().setColorFilter(Color.rgb(0,255,0), PorterDuff.Mode.SRC_IN);
        blueSeekBar.getProgressDrawable().setColorFilter(Color.rgb(0,0,255), PorterDuff.Mode.SRC_IN);

        redSeekBar.getThumb().setColorFilter(Color.rgb(255,0,0), PorterDuff.Mode.SRC_IN);
        greenSeekBar.getThumb().setColorFilter(Color.rgb(0,255,0), PorterDuff.Mode.SRC_IN);
        blueSeekBar.getThumb().setColorFilter(Color.rgb(0,0,255), PorterDuff.Mode.SRC_IN);

        // onTouch returns true, so this layout receives the ACTION_UP that matches each
        // ACTION_DOWN.
        rootLayout.setOnTouchListener(this);

        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                redValue = progress;
                redTv.setText("R = " + redValue);
                updateColor();
                // Every progress step writes to ColorPrefs, so the last value survives a restart
                // and is reloaded by restoreColor.
                ColorPrefs.saveValue("red_rgb_mixer", redValue, getApplicationContext());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                greenValue = progress;
                greenTv.setText("G = " + greenValue);
                updateColor();
                ColorPrefs.saveValue("green_rgb_mixer", greenValue, getApplicationContext());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blueValue = progress;
                blueTv.setText("B = " + blueValue);
                updateColor();
                ColorPrefs.saveValue("blue_rgb_mixer", blueValue, getApplicationContext());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        colorCycleTask = new Runnable() {
            @Override
            public void run() {
                // Returns without reposting, which ends the cycle for a destroyed activity or a
                // paused one.
                if (ActivityUtil.isActivityDestroyed(RgbMixerMainActivity.this)) {
                    return;
                }
                if (!running) {
                    return;
                }
                // Linear interpolation between two stops: start + (end - start) * step / 50. For
                // greenStops going from index 2 to 3 at step 25, this gives 0 + 255*25/50 = 127.
                animRed = blueStops[colorIndex] + ((blueStops[colorIndex + 1] - blueStops[colorIndex]) * stepIndex / stepsPerColor);
                animGreen = greenStops[colorIndex] + ((greenStops[colorIndex + 1] - greenStops[colorIndex]) * stepIndex / stepsPerColor);
                animBlue = redStops[colorIndex] + ((redStops[colorIndex + 1] - redStops[colorIndex]) * stepIndex / stepsPerColor);

                redTv.setTextColor(Color.rgb(animRed, animGreen, animBlue));
                greenTv.setTextColor(Color.rgb(animRed, animGreen, animBlue));
                blueTv.setTextColor(Color.rgb(animRed, animGreen, animBlue));

                // At the last step, moves to the next pair of stops and wraps after colorCount
                // pairs. Restarting at 1 rather than 0 skips repeating the stop that was just
                // shown at step 50.
                if (stepIndex == stepsPerColor) {
                    if(colorIndex < colorCount - 1) {
                        colorIndex++;
                    } else {
                        colorIndex = 0;
                    }
                    stepIndex = 1;
                } else {
                    stepIndex++;
                }
                scheduleCycle();
            }
        };
    }

    @Override
    protected void onPause() {
        // Cleared before removeCallbacks, so a step already running does not reschedule itself.
        running = false;
        if (colorCycleTask != null) {
            ImageViewerApp.getInstance().mainHandler.removeCallbacks(colorCycleTask);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before scheduleCycle, or the first step would return at the running check.
        running = true;
        restoreColor();
        scheduleCycle();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();

            // Detect tap (no significant movement)
            if (Math.abs(downY - upY) < 10 && Math.abs(downX - upX) < 10) {
                // A second tap within 500 ms of the first opens the fullscreen view. Otherwise the
                // first tap arms the flag, and a delayed post clears it.
                if (tapPending) {
                    // Detected double tap
                    Intent intent = new Intent(getApplicationContext(), RgbMixerFullscreenActivity.class);
                    startActivity(intent);
                } else {
                    tapPending = true;
                    new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapPending = false;
                            }
                        }, 500); // double tap window (ms)
                }
            } else {
                handleSwipe();
            }
        }
        return true; // consume event
    }
}
