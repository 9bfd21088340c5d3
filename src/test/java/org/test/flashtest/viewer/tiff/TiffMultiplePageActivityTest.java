package org.test.flashtest.viewer.tiff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import org.dalvero.zipperplus7v2.R;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A multi-page TIFF is read page by page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TiffMultiplePageActivityTest.PdfWriter.class)
public class TiffMultiplePageActivityTest {

    /** The platform's PDF writer, whose native part this machine lacks: it keeps the pages' sizes. */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        static final List<String> pages = new ArrayList<>();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
            pages.add(info.getPageWidth() + "x" + info.getPageHeight());
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)), info);
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            out.write(("%PDF-1.4\n% " + pages + "\n%%EOF\n").getBytes());
        }

        @Implementation
        protected void close() {
        }
    }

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

    /** The PDF button, confirmed and saved under the offered name, writes one PDF page per TIFF page. */
    @Test
    public void exportsThePagesToAPdf() throws Exception {
        File tiff = twoPageTiff();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TiffMultiplePageActivity.class);
        intent.putExtra("imagepath", tiff.getAbsolutePath());
        TiffMultiplePageActivity activity = themed(Robolectric.buildActivity(TiffMultiplePageActivity.class, intent));
        activity.findViewById(R.id.pdfFab).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        PdfWriter.pages.clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        File pdf = new File(Environment.getExternalStorageDirectory(), "Temp/scan.pdf");
        // when done it offers to send the PDF
        String done = activity.getString(R.string.convert_completed);
        long end = System.currentTimeMillis() + 30000;
        while (!done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(done, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(pdf.length() > 0);
        assertEquals(Arrays.asList("60x40", "30x20"), PdfWriter.pages);
    }
}
