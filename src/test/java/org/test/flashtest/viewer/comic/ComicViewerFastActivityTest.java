package org.test.flashtest.viewer.comic;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import images.TestImages;

import static org.junit.Assert.assertEquals;

/** Job 3: the comic viewer pages through a folder of pictures. */
@RunWith(RobolectricTestRunner.class)
public class ComicViewerFastActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static ComicViewerFastActivity themed(ActivityController<ComicViewerFastActivity> controller) {
        controller.get().setTheme(org.dalvero.zipperplus7v2.R.style.MainActivityTheme);
        return controller.setup().get();
    }
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The read task loads off the main thread; its result is posted back to the main looper. */
    private static void waitForPages(ComicViewerFastActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (activity.pagerAdapter == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View zone) {
        long now = SystemClock.uptimeMillis();
        zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        zone.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void pagesThroughAFolder() throws Exception {
        File dir = tmp.newFolder("comic");
        File first = TestImages.png(dir, "001.png");
        TestImages.png(dir, "002.png");
        TestImages.png(dir, "003.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicViewerFastActivity.class);
        intent.putExtra("imagepath", first.getAbsolutePath());
        ComicViewerFastActivity activity = themed(Robolectric.buildActivity(ComicViewerFastActivity.class, intent));
        waitForPages(activity);
        assertEquals(3, activity.comicSource.getCount());
        assertEquals(0, activity.galleryPager.getCurrentItem());

        // A tap on the right zone turns to the next page (left-to-right reading).
        tap(activity.findViewById(org.dalvero.zipperplus7v2.R.id.rightBtnLayout));
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.galleryPager.getCurrentItem());
    }
}
