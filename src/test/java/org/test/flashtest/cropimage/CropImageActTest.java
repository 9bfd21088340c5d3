package org.test.flashtest.cropimage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import images.TestImages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The crop screen frames the image and saves the framed part as a new file. */
@RunWith(RobolectricTestRunner.class)
public class CropImageActTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Opens the crop screen with the extras the image viewer's crop menu gives, once its frame is drawn. */
    private static CropImageAct openCrop(File photo) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageAct.class);
        intent.setDataAndType(Uri.fromFile(photo), "image/*");
        intent.putExtra(CropImageAct.IMAGE_PATH, photo.getAbsolutePath());
        intent.putExtra("crop", true);
        intent.putExtra("scale", false);
        intent.putExtra("scaleUpIfNeeded", false);
        intent.putExtra("return-data", false);
        CropImageAct activity = Robolectric.buildActivity(CropImageAct.class, intent).setup().get();
        waitFor(() -> activity.highlightView != null);
        assertNotNull(activity.highlightView);
        return activity;
    }

    @Test
    public void savesTheFramedPart() throws Exception {
        File photo = TestImages.png(tmp.newFolder("in"), "photo.png", 400, 200, Color.RED);
        // with no save path the crop goes to the working folder (DCIM/Resized until one is chosen) under the picture's name
        final File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Resized/photo.png");
        final CropImageAct activity = openCrop(photo);

        activity.findViewById(org.dalvero.zipperplus7v2.R.id.saveBtn).performClick();
        // the save is done once it says so
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Conversion finished".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        assertTrue(saved.length() > 0);
        int[] size = TestImages.size(saved);
        // The default frame is four fifths of the shorter side, square (a photo under 300 px on
        // both sides would first be enlarged to 300 px on its shorter side).
        assertTrue(size[0] + "x" + size[1], size[0] == 160 && size[1] == 160);
    }

    @Test
    public void aSaveThatCannotBeWrittenIsNotReportedAsDone() throws Exception {
        File photo = TestImages.png(tmp.newFolder("in"), "photo.png", 400, 200, Color.RED);
        // the working folder's place (DCIM/Resized until one is chosen) is taken by a plain file,
        // so the crop cannot be written there
        File notAFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/Resized");
        notAFolder.getParentFile().mkdirs();
        assertTrue(notAFolder.createNewFile());
        final CropImageAct activity = openCrop(photo);

        activity.findViewById(org.dalvero.zipperplus7v2.R.id.saveBtn).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // the save job has ended once its progress dialog is gone
        waitFor(() -> activity.isFinishing() && !progress.isShowing());

        assertTrue(activity.isFinishing());
        assertFalse(progress.isShowing());
        assertFalse(new File(notAFolder, "photo.png").exists());
        // the viewer that started the crop is not told the crop was saved
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
