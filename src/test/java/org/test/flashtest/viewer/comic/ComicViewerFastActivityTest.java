package org.test.flashtest.viewer.comic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.dalvero.zipperplus7v2.R;
import org.robolectric.shadows.ShadowAlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import archive2.SevenZipCompressor;
import shadows.ShadowHostInstrumentation;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import images.TestImages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comic viewer pages through a folder or a cbz, goes to a typed page, opens its settings and resumes where the reader left. */
@RunWith(RobolectricTestRunner.class)
public class ComicViewerFastActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static ComicViewerFastActivity themed(ActivityController<ComicViewerFastActivity> controller) {
        controller.get().setTheme(org.dalvero.zipperplus7v2.R.style.MainActivityTheme);
        return controller.setup().get();
    }
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The pages' loads read the book from the folder that the rule removes after this. */
    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    /** Opens a folder's picture or a book as the file browser's "open as comic" does. */
    private static ComicViewerFastActivity open(File path) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicViewerFastActivity.class);
        intent.putExtra("imagepath", path.getAbsolutePath());
        ComicViewerFastActivity activity = themed(Robolectric.buildActivity(ComicViewerFastActivity.class, intent));
        // The read task loads off the main thread; its result is posted back to the main looper.
        long end = System.currentTimeMillis() + 30000;
        while (activity.pagerAdapter == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return activity;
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
        ComicViewerFastActivity activity = open(first);
        assertEquals(3, activity.comicSource.getCount());
        assertEquals(0, activity.galleryPager.getCurrentItem());

        // A tap on the right zone turns to the next page (left-to-right reading).
        tap(activity.findViewById(org.dalvero.zipperplus7v2.R.id.rightBtnLayout));
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.galleryPager.getCurrentItem());
    }
    /** A cbz (a zip) of three pictures, as the file browser's "open as comic" hands it over. */
    private ComicViewerFastActivity openCbz(File cbz) throws Exception {
        if (!cbz.exists()) {
            File dir = tmp.newFolder();
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz));
            for (String name : new String[] {"p1.png", "p2.png", "p3.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(TestImages.png(dir, name).toPath()));
                zip.closeEntry();
            }
            zip.close();
        }
        return open(cbz);
    }

    @Test
    public void readsACbzAndGoesToATypedPage() throws Exception {
        ComicViewerFastActivity activity = openCbz(new File(tmp.getRoot(), "book.cbz"));
        assertEquals(3, activity.comicSource.getCount());

        shadowOf(activity).clickMenuItem(R.id.menu_movepage);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputNumEd)).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, activity.galleryPager.getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComicViewerPreference.class.getName(), settings.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(ComicViewerPreference.class, settings).setup().get().isFinishing());
    }

    /** A 7z book (made by the app's own 7z compressor) pages like a cbz. */
    @Test
    public void readsA7zBook() throws Exception {
        File dir = tmp.newFolder("pages");
        ArrayList<String> pages = new ArrayList<>();
        for (String name : new String[] {"p1.png", "p2.png"})
            pages.add(TestImages.png(dir, name).getPath());
        File book = new File(tmp.newFolder("books"), "book.7z");
        SevenZipCompressor compressor = new SevenZipCompressor();
        compressor.checkArchivePath(book.getAbsolutePath());
        compressor.compress(5, "", 0, pages);

        ComicViewerFastActivity activity = open(book);
        assertEquals(2, activity.comicSource.getCount());
    }

    /** Leaving on page 2 (back twice) and opening the book again starts on page 2. */
    @Test
    public void resumesAtTheLastPage() throws Exception {
        File cbz = new File(tmp.getRoot(), "book.cbz");
        ComicViewerFastActivity first = openCbz(cbz);
        tap(first.findViewById(R.id.rightBtnLayout));
        ShadowLooper.idleMainLooper();
        assertEquals(1, first.galleryPager.getCurrentItem());
        first.onBackPressed();
        first.onBackPressed();
        long end = System.currentTimeMillis() + 30000;
        while (!first.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(first.isFinishing());

        ComicViewerFastActivity again = openCbz(cbz);
        assertEquals(1, again.galleryPager.getCurrentItem());
    }
}
