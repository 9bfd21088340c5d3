package org.test.flashtest.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.tortarel.FiltersActivity;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.cropimage.CropImageAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.print.PrintSettingDialog;

import java.io.File;

import images.TestImages;
import shadows.ShadowHostInstrumentation;

import static org.dalvero.zipperplus7v2.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** The image viewer pages through the folder's images; its menu sends, prints, deletes, crops, resizes and edits the one shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AniImageViewerFastActivityTest.Printer.class)
public class AniImageViewerFastActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    /** The device's print service: the job it is handed is kept. */
    @Implements(PrintManager.class)
    public static class Printer {
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }

    private File dir, shown;

    private AniImageViewerFastActivity open() throws Exception {
        return open(tmp.newFolder("photos"));
    }

    /** Opens b.png of a folder of three pictures and a text file, as the file browser does. */
    private AniImageViewerFastActivity open(File folder) throws Exception {
        dir = folder;
        dir.mkdirs();
        TestImages.png(dir, "a.png");
        shown = TestImages.png(dir, "b.png");
        TestImages.png(dir, "c.png");
        new File(dir, "notes.txt").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AniImageViewerFastActivity.class);
        intent.putExtra("showImageFilePath", shown.getAbsolutePath());
        intent.putExtra("showImageFileDir", dir.getAbsolutePath());
        AniImageViewerFastActivity activity = Robolectric.buildActivity(AniImageViewerFastActivity.class, intent).setup().get();
        waitUntil(() -> activity.imageAdapter.loaded); // the folder is read in the background
        return activity;
    }

    @Test
    public void pagesThroughTheFolderImages() throws Exception {
        AniImageViewerFastActivity activity = open();
        assertFalse(activity.isFinishing());
        assertEquals(3, activity.pageAdapter.getCount());
    }

    @Test
    public void sendsCropsResizesAndEditsTheShownPicture() throws Exception {
        AniImageViewerFastActivity activity = open();

        shadowOf(activity).clickMenuItem(menu_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("b.png", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        shadowOf(activity).clickMenuItem(com.dalvero.myedit.R.id.menu_crop);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageAct.class.getName(), crop.getComponent().getClassName());
        assertEquals(shown.getAbsolutePath(), crop.getStringExtra(CropImageAct.IMAGE_PATH));

        shadowOf(activity).clickMenuItem(menu_resize);
        Intent resize = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePreViewActivity.class.getName(), resize.getComponent().getClassName());
        assertEquals(shown.getAbsolutePath(), resize.getStringExtra("imagepath"));

        shadowOf(activity).clickMenuItem(menu_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(FiltersActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shown.getAbsolutePath(), edit.getStringExtra("image_path"));
    }

    @Test
    public void printsTheShownPicture() throws Exception {
        AniImageViewerFastActivity activity = open();
        waitUntil(() -> activity.pageAdapter.getFragment(1) != null // b.png's page: its picture is decoded in the background
                && ((app.imageviewer.ImageViewerFragment) activity.pageAdapter.getFragment(1)).imageView.getDrawable() != null);
        Printer.job = null;
        shadowOf(activity).clickMenuItem(menu_print);
        PrintSettingDialog settings = (PrintSettingDialog) ShadowDialog.getLatestDialog();
        settings.findViewById(fillRB).performClick(); // "Fill the page"
        settings.findViewById(okBtn).performClick();
        assertFalse(settings.isShowing());
        assertEquals("b", Printer.job);
    }

    @Test
    public void deletesTheShownPicture() throws Exception {
        deleteShown(open(), false);
    }

    /** On the device's storage the confirm dialog offers the trash; the picture goes there. */
    @Test
    public void movesTheShownPictureToTheTrash() throws Exception {
        app.sysinfo.StorageStats.refresh(); // the storages a new process reads: this test's, not an earlier test's
        deleteShown(open(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/trip")), true);
    }

    private void deleteShown(AniImageViewerFastActivity activity, boolean toTrash) throws Exception {
        shadowOf(activity).clickMenuItem(menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CheckBox) confirm.findViewById(useTrashCanChk)).setChecked(toTrash);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (activity.pageAdapter.getCount() == 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the dialog closes after 100 ms
        }
        assertFalse(shown.exists());
        assertEquals(2, activity.pageAdapter.getCount());
        assertTrue(new File(dir, "a.png").exists());
    }
}
