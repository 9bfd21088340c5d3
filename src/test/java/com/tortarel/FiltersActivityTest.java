package com.tortarel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import images.TestImages;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import tabs.FiltersListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The photo editor opens a picture and applies a filter from its filter tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theMonoFilterTurnsThePictureGrey() throws Exception {
        FiltersActivity activity = openRedPicture();
        assertFalse(activity.isFinishing());

        RecyclerView list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FiltersListFragment)
                list = (RecyclerView) f.getView();
        assertNotNull(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        list.findViewHolderForAdapterPosition(4).itemView.performClick(); // Mono
        ShadowLooper.idleMainLooper();

        PhotoEditorView preview = (PhotoEditorView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.image_preview);
        Bitmap shown = ((BitmapDrawable) preview.getSource().getDrawable()).getBitmap();
        int p = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertEquals(Color.red(p), Color.green(p));
        assertEquals(Color.green(p), Color.blue(p));
    }

    /** The crop tab's rotate turns the picture; a brightness change made after it keeps it turned. */
    @Test
    public void aTurnedPictureStaysTurnedWhenTheBrightnessIsChanged() throws Exception {
        FiltersActivity activity = openRedPicture();
        TabLayout tabs = (TabLayout) activity.findViewById(org.dalvero.zipperplus7v2.R.id.tabs);
        PhotoEditorView preview = (PhotoEditorView) activity.findViewById(org.dalvero.zipperplus7v2.R.id.image_preview);

        tabs.getTabAt(3).view.performClick(); // crop
        ShadowLooper.idleMainLooper();
        activity.findViewById(org.dalvero.zipperplus7v2.R.id.ph_ed_rotate).performClick();
        Bitmap shown = ((BitmapDrawable) preview.getSource().getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());

        tabs.getTabAt(1).view.performClick(); // brightness
        ShadowLooper.idleMainLooper();
        SeekBar bar = (SeekBar) activity.findViewById(org.dalvero.zipperplus7v2.R.id.seekbar_brightness);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 60);
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 30, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 30, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(bar.getProgress() > 100);

        shown = ((BitmapDrawable) preview.getSource().getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    /** Opens the editor on a 40x30 red picture. */
    private FiltersActivity openRedPicture() throws Exception {
        try {
            System.loadLibrary("NativeImageProcessor");
        } catch (UnsatisfiedLinkError e) {
            // A JVM loads a native library into one class loader: an earlier test's Robolectric
            // sandbox may hold it, so this sandbox's FiltersActivity could not load it.
            if (String.valueOf(e.getMessage()).contains("another classloader"))
                ReflectionHelpers.setStaticField(FiltersActivity.class, "nativeLoaded", true);
        }
        File photo = TestImages.png(tmp.newFolder("photos"), "red.png", 40, 30, Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiltersActivity.class)
                .putExtra("image_path", photo.getAbsolutePath())
                .putExtra("image_size", 40);
        FiltersActivity activity = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
