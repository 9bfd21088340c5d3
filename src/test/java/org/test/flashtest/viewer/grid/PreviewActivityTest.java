package org.test.flashtest.viewer.grid;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import images.TestImages;

import static org.junit.Assert.assertFalse;

/** Job 2: a picture of the viewer's grid opens in the preview, with its folder to swipe through. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static PreviewActivity themed(ActivityController<PreviewActivity> controller) {
        controller.get().setTheme(org.dalvero.zipperplus7v2.R.style.MainActivityTheme);
        return controller.setup().get();
    }
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensThePictureOfTheGrid() throws Exception {
        File dir = tmp.newFolder("photos");
        File a = TestImages.png(dir, "a.png");
        File b = TestImages.png(dir, "b.png");
        PreviewActivity.sharedFileNames = new ArrayList<String>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class);
        intent.putExtra("extra_imgpath", b.getAbsolutePath());
        intent.putExtra("image_folder", dir.getAbsolutePath());
        PreviewActivity activity = themed(Robolectric.buildActivity(PreviewActivity.class, intent));
        assertFalse(activity.isFinishing());
    }
}
