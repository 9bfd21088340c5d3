package org.test.flashtest.viewer.colorpicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.TextView;

import org.dalvero.colormixer.ColorMixerActivity;
import org.dalvero.rgbmixer.RgbMixerMainActivity;
import org.dalvero.zipperplus7v2.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import images.TestImages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A photo picked from the gallery shows the colour under the finger; the menu opens the mixers. */
@RunWith(RobolectricTestRunner.class)
public class PhotoColorPickerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The screen as the start page's tool list starts it, with its manifest theme. */
    private static PhotoColorPickerActivity start() {
        ActivityController<PhotoColorPickerActivity> controller = Robolectric.buildActivity(PhotoColorPickerActivity.class);
        controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar_Lunars);
        PhotoColorPickerActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void picksTheColourOfAGalleryPhoto() throws Exception {
        File photo = TestImages.png(tmp.newFolder("photos"), "orange.png", 60, 40, 0xFFFF8000);
        PhotoColorPickerActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.picture_from_gallery);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0); // album
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, PhotoColorPickerActivity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        TextView rgb = (TextView) activity.findViewById(R.id.textViewRgb);
        org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView image =
                (org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView) activity.findViewById(R.id.imageView);
        long end = System.currentTimeMillis() + 30000;
        while (!"RGB: 255, 128, 0".contentEquals(rgb.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            long t = SystemClock.uptimeMillis();
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertEquals("RGB: 255, 128, 0", rgb.getText().toString());
        assertEquals("HEX: #ff8000", ((TextView) activity.findViewById(R.id.textViewHex)).getText().toString());
    }

    /** The camera writes its photo into the file it is handed; the screen then shows that photo's colour. */
    @Test
    public void picksTheColourOfACameraPhoto() throws Exception {
        File photo = TestImages.png(tmp.newFolder("camera"), "green.png", 60, 40, 0xFF00FF00);
        PhotoColorPickerActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.picture_from_camera);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        shadowOf(activity).receiveResult(capture, PhotoColorPickerActivity.RESULT_OK, new Intent());

        TextView rgb = (TextView) activity.findViewById(R.id.textViewRgb);
        org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView image =
                (org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView) activity.findViewById(R.id.imageView);
        long end = System.currentTimeMillis() + 30000;
        while (!"RGB: 0, 255, 0".contentEquals(rgb.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            long t = SystemClock.uptimeMillis();
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertEquals("RGB: 0, 255, 0", rgb.getText().toString());
    }

    @Test
    public void theMenuOpensTheMixers() {
        PhotoColorPickerActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.rgb_mixer);
        assertEquals(RgbMixerMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.color_mixer);
        assertEquals(ColorMixerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.rgb_to_hex);
        assertEquals(RgbToHexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
