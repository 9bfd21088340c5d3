package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import model.FileItem;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More jobs of the file browser, each from a folder that FileBrowserActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserMoreJobsTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static File folderWith(String... names) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fm" + System.nanoTime());
        assertTrue(dir.mkdirs());
        for (String name : names) {
            if (name.endsWith("/")) {
                assertTrue(new File(dir, name).mkdirs());
            } else {
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(name.getBytes("UTF-8"));
                }
            }
        }
        return dir;
    }

    private static FileBrowserActivity open(File dir) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("startpath", dir.getAbsolutePath());
        FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        waitFor(() -> b.listAdapter.items.size() > 1);
        // The rows are drawn (and their file types read) on the next frames.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return b;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static FileItem item(FileBrowserActivity b, String name) {
        for (FileItem item : b.listAdapter.items) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    /** The ".." row goes back up to the folder above. */
    @Test
    public void parentRowGoesUp() throws Exception {
        File dir = folderWith("sub/", "sub/in.txt");
        FileBrowserActivity b = open(new File(dir, "sub"));
        b.listView.performItemClick(null, b.listView.getHeaderViewsCount(), 0);
        waitFor(() -> dir.equals(b.currentDir));
    }

    /** Delete asks first; "delete" in the confirmation removes the file. */
    @Test
    public void deletesAfterConfirmation() throws Exception {
        File dir = folderWith("gone.txt", "stay.txt");
        FileBrowserActivity b = open(dir);
        b.deleteItem(item(b, "gone.txt"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(false);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !new File(dir, "gone.txt").exists());
        assertTrue(new File(dir, "stay.txt").exists());
    }

    /** With "use the trash can" checked, the file leaves its folder for the trash can. */
    @Test
    public void movesToTheTrashCan() throws Exception {
        File dir = folderWith("old.txt");
        FileBrowserActivity b = open(dir);
        b.deleteItem(item(b, "old.txt"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !new File(dir, "old.txt").exists());
    }

    /** "stop scanning" on a folder puts a .nomedia file in it. */
    @Test
    public void stopsMediaScanOfAFolder() throws Exception {
        File dir = folderWith("pics/", "pics/a.jpg");
        FileBrowserActivity b = open(dir);
        b.handleContextMenu(26, item(b, "pics"));
        assertTrue(new File(dir, "pics/.nomedia").exists());
        // It then offers to take the folder's pictures out of the media store, and does so.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** "media scan" on a folder, confirmed, hands its picture to the media scanner and closes when done. */
    @Test
    public void mediaScansAFolder() throws Exception {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/pics");
        assertTrue(dir.mkdirs());
        File picture = new File(dir, "a.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[10]);
        FileBrowserActivity b = open(dir.getParentFile());
        b.handleContextMenu(88, item(b, "pics"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan != confirm);
        waitFor(() -> !scan.isShowing());
        try (android.database.Cursor c = b.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, android.provider.MediaStore.Images.Media.DATA + " = ?", new String[] {picture.getAbsolutePath()}, null)) {
            assertEquals(1, c.getCount()); // the media store lists the picture
        }
        assertEquals(b.getString(R.string.ms_completed_mediascan), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
