package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import model.FileItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive jobs (issue 5) as the file browser starts them on a listed file. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {

    private static File folderWith(String name, String body) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ar" + System.nanoTime());
        assertTrue(dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(body.getBytes("UTF-8"));
        }
        return dir;
    }

    private static FileBrowserActivity open(File dir) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("startpath", dir.getAbsolutePath());
        FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        waitFor(() -> b.listAdapter != null && !b.listAdapter.items.isEmpty());
        return b;
    }

    private static FileItem item(FileBrowserActivity b, String name) {
        for (FileItem i : b.listAdapter.items) {
            if (i.name.equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Job 1: Compress on a file, a password typed in the create dialog, OK: a password zip. */
    @Test
    public void createsPasswordZipFromTheBrowser() throws Exception {
        File dir = folderWith("a.txt", "alpha");
        FileBrowserActivity b = open(dir);
        b.checkAndCreateZip(item(b, "a.txt"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.inputEt) != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("a", ((EditText) d.findViewById(R.id.inputEt)).getText().toString());
        ((CheckBox) d.findViewById(R.id.passwordChk)).setChecked(true);
        ((EditText) d.findViewById(R.id.passwordEt)).setText("secret");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File zip = new File(dir, "a.zip");
        waitFor(() -> zip.isFile() && new ZipFile(zip).isValidZipFile() && new ZipFile(zip).getFileHeaders().size() == 1);
        ZipFile z = new ZipFile(zip, "secret".toCharArray());
        assertTrue(z.isEncrypted());
        File out = Files.createTempDirectory("x").toFile();
        z.extractAll(out.getAbsolutePath());
        assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), "UTF-8"));
    }
}
