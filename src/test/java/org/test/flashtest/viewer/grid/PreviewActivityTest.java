package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.os.Bundle;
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
import org.robolectric.shadows.ShadowLooper;
import org.test.flashtest.viewer.AniImageViewerFastActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import images.TestImages;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** Job 2: a picture tapped in the viewer's grid opens in the preview, whose slideshow runs through the folder; a GIF opens in its player. */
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
        AniImageViewerFastActivity viewer = Robolectric.buildActivity(AniImageViewerFastActivity.class, intent).setup().get();
        waitUntil(() -> viewer.imageAdapter.loaded); // the folder is read in the background
        shadowOf(viewer).clickMenuItem(R.id.menu_thumbnails);
        ShadowLooper.idleMainLooper();
        GridView grid = (GridView) viewer.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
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
}
