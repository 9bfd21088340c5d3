package org.dalvero.rgbmixer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The RGB mixer mixes its three sliders; a double tap shows the colour full screen. */
@RunWith(RobolectricTestRunner.class)
public class RgbMixerMainActivityTest {

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controller.get().setTheme(R.style.MainActivityTheme);
        return controller.setup().get();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void mixesAndShowsTheColourFullScreen() {
        RgbMixerMainActivity mixer = start(RgbMixerMainActivity.class, null);
        ((SeekBar) mixer.findViewById(R.id.redSeekBar)).setProgress(255);
        ((SeekBar) mixer.findViewById(R.id.greenSeekBar)).setProgress(128);
        ((SeekBar) mixer.findViewById(R.id.blueSeekBar)).setProgress(0);
        assertEquals("G = 128", ((TextView) mixer.findViewById(R.id.greenTv)).getText().toString());
        assertEquals("#FF8000 (Orange)", ((TextView) mixer.findViewById(R.id.colorTv)).getText().toString());

        View root = mixer.findViewById(R.id.rootLayout);
        tap(root);
        tap(root);
        Intent full = shadowOf(mixer).getNextStartedActivity();
        assertEquals(RgbMixerFullscreenActivity.class.getName(), full.getComponent().getClassName());

        // the full-screen colour reads the values the sliders saved
        RgbMixerFullscreenActivity screen = start(RgbMixerFullscreenActivity.class, full);
        assertEquals("#FF8000 (Orange)", ((TextView) screen.findViewById(R.id.colorTv)).getText().toString());
        assertEquals(Color.rgb(255, 128, 0), ((ColorDrawable) screen.findViewById(R.id.rootLayout).getBackground()).getColor());
    }

    /** A tap whose finger drifts a little down does not slide the sliders' panel. */
    @Test
    public void aTapThatDriftsDownSlidesNothing() {
        RgbMixerMainActivity mixer = start(RgbMixerMainActivity.class, null);
        View panel = mixer.findViewById(R.id.seekBarLayout);
        float y = panel.getY();
        View root = mixer.findViewById(R.id.rootLayout);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 51, 53, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(y, panel.getY(), 0f);
    }

    /** A single tap opens nothing. */
    @Test
    public void oneTapOpensNothing() {
        RgbMixerMainActivity mixer = start(RgbMixerMainActivity.class, null);
        tap(mixer.findViewById(R.id.rootLayout));
        assertEquals(null, shadowOf(mixer).getNextStartedActivity());
    }
}
