package org.test.flashtest.viewer.tiff;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 1 (TIFF): a multi-page TIFF is read page by page. */
@RunWith(RobolectricTestRunner.class)
public class TiffMultiplePageActivityTest {

    /** Starts the screen with the app's AppCompat theme, as its manifest entry gives it. */
    private static TiffMultiplePageActivity themed(ActivityController<TiffMultiplePageActivity> controller) {
        controller.get().setTheme(org.dalvero.zipperplus7v2.R.style.MainActivityTheme);
        return controller.setup().get();
    }
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File twoPageTiff() throws Exception {
        File file = tmp.newFile("scan.tif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(file);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        writer.writeToSequence(new IIOImage(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), null, null), null);
        writer.writeToSequence(new IIOImage(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), null, null), null);
        writer.endWriteSequence();
        out.close();
        return file;
    }

    @Test
    public void readsEachPage() throws Exception {
        File tiff = twoPageTiff();
        TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
        options.inJustDecodeBounds = true;
        assertNull(TiffBitmapFactory.decodeFile(tiff, options));
        assertEquals(2, options.outDirectoryCount);

        options.inJustDecodeBounds = false;
        options.inDirectoryNumber = 1;
        assertEquals(30, TiffBitmapFactory.decodeFile(tiff, options).getWidth());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiffMultiplePageActivity.class);
        intent.putExtra("imagepath", tiff.getAbsolutePath());
        TiffMultiplePageActivity activity = themed(Robolectric.buildActivity(TiffMultiplePageActivity.class, intent));
        assertFalse(activity.isFinishing());
    }
}
