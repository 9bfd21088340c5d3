package org.test.flashtest.resizeimg;

import android.content.Intent;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import images.TestImages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The viewer's resize screen writes a resized copy into the save folder. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreViewActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static ImagePreViewActivity themed(ActivityController<ImagePreViewActivity> controller) {
        controller.get().setTheme(org.dalvero.zipperplus7v2.R.style.MainActivityTheme);
        return controller.setup().get();
    }
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAResizedCopy() throws Exception {
        File photo = TestImages.png(tmp.newFolder("in"), "photo.png", 800, 600, Color.BLUE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreViewActivity.class);
        intent.putExtra("imagepath", photo.getAbsolutePath());
        ImagePreViewActivity activity = themed(Robolectric.buildActivity(ImagePreViewActivity.class, intent));
        assertEquals(1, activity.imagePaths.size());

        activity.workingDir = tmp.newFolder("out").getAbsolutePath();
        activity.sizeType = 1; // 320x240
        activity.fitMode = 1;  // keep the aspect ratio
        activity.saveToMediaStore = false;
        File out = activity.resizeImage(activity.imagePaths.get(0));

        assertNotNull(out);
        assertEquals("photo_320x240.png", out.getName());
        assertArrayEquals(new int[]{320, 240}, TestImages.size(out));
    }

    /** A custom size that does not keep the picture's shape is met exactly when stretching. */
    @Test
    public void stretchesToACustomSize() throws Exception {
        File photo = TestImages.png(tmp.newFolder("in"), "wide.png", 400, 100, Color.GREEN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreViewActivity.class);
        intent.putExtra("imagepath", photo.getAbsolutePath());
        ImagePreViewActivity activity = themed(Robolectric.buildActivity(ImagePreViewActivity.class, intent));
        activity.workingDir = tmp.newFolder("out").getAbsolutePath();
        activity.sizeType = 5;
        activity.customWidth = 50;
        activity.customHeight = 50;
        activity.fitMode = 0;
        activity.saveToMediaStore = false;

        assertArrayEquals(new int[]{50, 50}, TestImages.size(activity.resizeImage(photo.getAbsolutePath())));
    }
}
