package org.test.flashtest.viewer.grid;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import images.TestImages;

import static org.junit.Assert.assertFalse;

/** Job 2: a picture of the viewer's grid opens in the preview, with its folder to swipe through. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensThePictureOfTheGrid() throws Exception {
        File dir = tmp.newFolder("photos");
        File a = TestImages.png(dir, "a.png");
        File b = TestImages.png(dir, "b.png");
        PreviewActivity.sharedFileNames = new ArrayList<String>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()));
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PreviewActivity.class);
        intent.putExtra("extra_imgpath", b.getAbsolutePath());
        intent.putExtra("image_folder", dir.getAbsolutePath());
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
    }
}
