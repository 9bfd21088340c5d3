package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import model.FileItem;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive jobs as the file browser starts them on a listed file. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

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

    private static boolean listed(FileBrowserActivity b, String name) {
        for (FileItem i : b.listAdapter.items) {
            if (i.name.equals(name)) return true;
        }
        return false;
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

    /** Compress on a file, a password typed in the create dialog, OK: a password zip. */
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

    /**
     * From the app's browser: ScrollMain opened at a folder, a tap on the zip opens the
     * extract dialog (after the one-time unzip guide), OK queues it to the archive service (bound
     * as the dialog binds it), the job manager screen opens and the files land in the new folder
     * named after the archive.
     */
    @Test
    public void extractsATappedZipThroughTheServiceFromScrollMain() throws Exception {
        File dir = folderWith("note.txt", "hello");
        File zip = new File(dir, "pack.zip");
        try (ZipFile z = new ZipFile(zip)) {
            z.addFile(new File(dir, "note.txt"));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, ScrollMain.class).putExtra("startpath", dir.getAbsolutePath());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, start).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> b.listAdapter != null && listed(b, "pack.zip"));
        ListView list = b.findViewById(R.id.list);
        int pos = list.getHeaderViewsCount() + b.listAdapter.items.indexOf(item(b, "pack.zip"));
        list.performItemClick(null, pos, pos);
        // The first extraction shows the unzip guide once; the user reads it and taps the zip again.
        Intent guide = shadowOf(b).getNextStartedActivity();
        if (guide != null) {
            Robolectric.buildActivity(HelpUseGuideAct.class, guide).setup();
            Thread.sleep(1000); // the browser ignores a tap within a second of the last one
            list.performItemClick(null, pos, pos);
        }
        // ready when it names the folder it will create, as the user sees before tapping OK
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.folderCreateChkbx)).getText().toString().contains(File.separator));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        File out = new File(dir, "pack/note.txt");
        waitFor(() -> out.length() == 5);
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(UnZipWorkingMgrDialog.class.getName(), next.getComponent().getClassName());
    }
}
