package org.test.flashtest.viewer;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import images.TestImages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 1: the image viewer pages through the images of the opened file's folder. */
@RunWith(RobolectricTestRunner.class)
public class AniImageViewerFastActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pagesThroughTheFolderImages() throws Exception {
        File dir = tmp.newFolder("photos");
        TestImages.png(dir, "a.png");
        File b = TestImages.png(dir, "b.png");
        TestImages.png(dir, "c.png");
        new File(dir, "notes.txt").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AniImageViewerFastActivity.class);
        intent.putExtra("showImageFilePath", b.getAbsolutePath());
        intent.putExtra("showImageFileDir", dir.getAbsolutePath());
        AniImageViewerFastActivity activity = Robolectric.buildActivity(AniImageViewerFastActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertEquals(3, activity.pageAdapter.getCount());
    }
}
