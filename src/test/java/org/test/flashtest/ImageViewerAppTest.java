package org.test.flashtest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import prefs.StoragePaths;
import settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app starts. ImageViewerApp.onCreate opens its databases, loads the
 * preferences into AppSettings, starts the TaskQueue, and its queued start work makes the temp
 * folders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ImageViewerAppTest {

    @Test
    public void appStartsWithDatabasesSettingsQueueAndFolders() throws Exception {
        ImageViewerApp app = (ImageViewerApp) RuntimeEnvironment.getApplication();

        assertTrue(ImageViewerApp.getMainDb().isOpen());
        assertEquals(app.getPackageName(), AppSettings.packageName);

        // The start work was posted before this; the queue runs in order, so once this runs the
        // folders exist.
        final CountDownLatch done = new CountDownLatch(1);
        ImageViewerApp.getTaskQueue().post(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));

        assertTrue(new File(StoragePaths.rootDir).isDirectory());
        assertTrue(new File(StoragePaths.tempDeleteDir).isDirectory());
    }
}
