package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.dalvero.zipperplus7v2.R;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.test.flashtest.StartPageToolsTest;
import org.test.flashtest.ViewerJobsFromStartPageTest;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import images.TestImages;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** A picture tapped in the viewer's grid opens in the preview, whose slideshow runs through the folder; a GIF opens in its player. */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    /** The viewer on a.png of a folder a.png, b.png, c.gif, switched to its grid; returns what a tap on item n starts. */
    private Intent tapInGrid(int n) throws Exception {
        dir = tmp.newFolder("photos");
        File a = TestImages.png(dir, "a.png");
        TestImages.png(dir, "b.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_INDEXED), "gif", new File(dir, "c.gif"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AniImageViewerFastActivity.class);
        intent.putExtra("showImageFilePath", a.getAbsolutePath());
        intent.putExtra("showImageFileDir", dir.getAbsolutePath());
        return tapInGrid(Robolectric.buildActivity(AniImageViewerFastActivity.class, intent).setup().get(), 3, n);
    }

    /** The viewer's menu Thumbnails, its grid of this many pictures; returns what a tap on item n starts. */
    private static Intent tapInGrid(AniImageViewerFastActivity viewer, int count, int n) throws Exception {
        waitUntil(() -> viewer.imageAdapter.loaded); // the folder is read in the background
        shadowOf(viewer).clickMenuItem(R.id.menu_thumbnails);
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) viewer.findViewById(R.id.gridview);
        assertEquals(count, grid.getAdapter().getCount());
        grid.getChildAt(n).findViewById(R.id.grid_item_image).performClick();
        return shadowOf(viewer).getNextStartedActivity();
    }

    private static <T extends android.app.Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controller.get().setTheme(R.style.MainActivityTheme);
        controller.setup();
        return controller;
    }

    private static String shownPath(ActivityController<PreviewActivity> preview) {
        Bundle state = new Bundle();
        preview.saveInstanceState(state);
        return new File(state.getString("current_imgpath")).getName();
    }

    @Test
    public void slideshowRunsThroughTheFolder() throws Exception {
        Intent open = tapInGrid(1);
        assertEquals(PreviewActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<PreviewActivity> preview = start(PreviewActivity.class, open);
        assertEquals("b.png", shownPath(preview));

        View play = preview.get().findViewById(R.id.autoPlayBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        android.widget.ImageView picture = (android.widget.ImageView) preview.get().findViewById(R.id.image_preview);
        long end = System.currentTimeMillis() + 30000;
        while (picture.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        play.performClick();
        end = System.currentTimeMillis() + 30000;
        while (!"c.gif".equals(shownPath(preview)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("c.gif", shownPath(preview));
    }

    @Test
    public void aGifPlaysInItsPlayer() throws Exception {
        Intent open = tapInGrid(2);
        assertEquals(GifMovieActivity.class.getName(), open.getComponent().getClassName());
        GifMovieActivity player = start(GifMovieActivity.class, open).get();
        assertFalse(player.isFinishing());
        // the player's view takes the GIF's shape: 8x6 shown 480 wide
        android.view.View movie = player.findViewById(R.id.image_preview);
        movie.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.AT_MOST));
        assertEquals(360, movie.getMeasuredHeight());
    }

    /** A JPEG of this size in one colour, as a camera without an orientation tag writes it. */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, width, height);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The picture shown (landscape or not) whole, unturned, and as wide or as high as the screen's room for it. */
    private static void assertShownWhole(android.widget.ImageView picture, boolean landscape) throws Exception {
        waitUntil(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() > picture.getDrawable().getIntrinsicHeight() == landscape);
        float[] m = new float[9];
        picture.getImageMatrix().getValues(m);
        assertEquals(0, m[android.graphics.Matrix.MSKEW_X], 0);
        assertEquals(0, m[android.graphics.Matrix.MSKEW_Y], 0);
        android.graphics.RectF shown = new android.graphics.RectF(0, 0, picture.getDrawable().getIntrinsicWidth(), picture.getDrawable().getIntrinsicHeight());
        picture.getImageMatrix().mapRect(shown);
        assertEquals(480, picture.getWidth());
        assertTrue(shown.toString(), shown.left > -1 && shown.top > -1 && shown.right < picture.getWidth() + 1 && shown.bottom < picture.getHeight() + 1);
        assertEquals(shown.toString(), landscape ? picture.getWidth() : picture.getHeight(), landscape ? shown.width() : shown.height(), 1);
    }

    /** A finger's tap on the middle of this view. */
    private static void tapOn(android.app.Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** From the start page through the image viewer's Thumbnails, a landscape and a portrait photo without orientation tag show whole, straight and fitted, the Play button under them on screen: its tap goes on to the next photo, Pause stops there. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void photosShowWholeAndFittedWithPlayOnScreen() throws Exception {
        java.nio.file.Files.write(new File(Environment.getExternalStorageDirectory(), "tall.jpg").toPath(), jpeg(450, 900));
        AniImageViewerFastActivity viewer = ViewerJobsFromStartPageTest.viewPhoto("wide.jpg", jpeg(600, 300));
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, tapInGrid(viewer, 2, 1)).setup();
        assertEquals("wide.jpg", shownPath(preview));
        android.widget.ImageView picture = (android.widget.ImageView) preview.get().findViewById(R.id.image_preview);
        assertShownWhole(picture, true);
        View play = preview.get().findViewById(R.id.autoPlayBtn);
        StartPageToolsTest.assertOnScreen(play);
        tapOn(preview.get(), play);
        assertShownWhole(picture, false); // the slideshow's next photo
        assertEquals("tall.jpg", shownPath(preview));
        StartPageToolsTest.assertOnScreen(play);
        tapOn(preview.get(), play); // Pause
        ShadowLooper.idleMainLooper();
        String paused = shownPath(preview);
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(paused, shownPath(preview));
    }
}
