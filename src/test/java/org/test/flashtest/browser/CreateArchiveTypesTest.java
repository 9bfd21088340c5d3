package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import archive2.ArchiveBase;
import archive2.SevenZipArchive;
import model.FileItem;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other archive types of the browser's create dialog: jar, 7z and a split zip. */
@RunWith(RobolectricTestRunner.class)
public class CreateArchiveTypesTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Compress on a.bin (size bytes), the type picked in the dialog's spinner, OK; the folder. */
    private static File create(String type, int size, boolean split) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ct" + System.nanoTime());
        assertTrue(dir.mkdirs());
        byte[] body = new byte[size];
        new Random(5).nextBytes(body);
        Files.write(new File(dir, "a.bin").toPath(), body);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class).putExtra("startpath", dir.getAbsolutePath());
        FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        FileItem[] item = new FileItem[1];
        waitFor(() -> {
            for (Object i : b.listAdapter == null ? java.util.Collections.emptyList() : b.listAdapter.items) {
                if (((FileItem) i).name.equals("a.bin")) item[0] = (FileItem) i;
            }
            return item[0] != null;
        });
        b.checkAndCreateZip(item[0]);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.typeSpinner) != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner types = d.findViewById(R.id.typeSpinner);
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (type.equals(types.getAdapter().getItem(i))) types.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (split) {
            d.findViewById(R.id.splitArchiveChk).performClick();
            ((EditText) d.findViewById(R.id.sizeEt)).setText("100");
            ((Spinner) d.findViewById(R.id.sizeUnitSpn)).setSelection(0);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dir;
    }

    @Test
    public void createsJar() throws Exception {
        File jar = new File(create("jar", 10, false), "a.jar");
        waitFor(() -> {
            try (JarFile j = new JarFile(jar)) {
                return j.getEntry("a.bin") != null;
            } catch (Exception e) {
                return false;
            }
        });
        try (JarFile j = new JarFile(jar)) {
            assertNotNull(j.getManifest());
        }
    }

    @Test
    public void creates7z() throws Exception {
        File archive = new File(create("7zip", 10, false), "a.7z");
        SevenZipArchive sz = new SevenZipArchive();
        waitFor(() -> archive.length() > 0 && sz.setArchive(archive) && sz.listWithPassword(ArchiveBase.modeDefault, "") == 0);
    }

    /** 250 KB in parts of 100 KB: a.z01, a.z02 and a.zip, which zip4j reads back whole. */
    @Test
    public void createsSplitZip() throws Exception {
        File dir = create("zip", 250 * 1024, true);
        File zip = new File(dir, "a.zip");
        waitFor(() -> zip.isFile() && new File(dir, "a.z02").isFile() && new ZipFile(zip).isValidZipFile());
        assertEquals(100 * 1024, new File(dir, "a.z01").length());
        File out = Files.createTempDirectory("split").toFile();
        new ZipFile(zip).extractAll(out.getAbsolutePath());
        assertEquals(250 * 1024, new File(out, "a.bin").length());
    }
}
