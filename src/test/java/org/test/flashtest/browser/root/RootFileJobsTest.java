package org.test.flashtest.browser.root;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.browser.root.ui.EditPermissionsAct;

import prefs.StoragePaths;
import rootfile.GridItem;
import shadows.ShadowHostInstrumentation;

/** The root explorer's file jobs run through "su" (a real root shell here) and change the disk. */
@RunWith(RobolectricTestRunner.class)
public class RootFileJobsTest {

    private File dir;
    private RootFileBrowserAct act;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        dir = Files.createTempDirectory("root jobs").toFile();
        new File(dir, "to").mkdir();
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "sub/in.txt").toPath(), "inner".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a b.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        act = Robolectric.buildActivity(RootFileBrowserAct.class).setup().get();
    }

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 900 && !done.call(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** The job's progress dialog is gone, so its task has ended before the next test starts. */
    private static boolean noDialogShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) return false;
        return true;
    }

    /** Opens a folder as the explorer's group does and returns its row named name. */
    private GridItem open(String path, final String name) throws Exception {
        act.navigateFromGroup(path, false);
        final GridItem[] found = new GridItem[1];
        waitFor(() -> {
            ListAdapter adapter = ((ListView) act.findViewById(R.id.list)).getAdapter();
            for (int n = 0; adapter != null && n < adapter.getCount(); n++) {
                GridItem item = (GridItem) adapter.getItem(n);
                if (item.name.equals(name)) found[0] = item;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void copiesThenMovesAFolderTree() throws Exception {
        act.startCopy(open(dir.getPath(), "sub"));
        open(new File(dir, "to").getPath(), "..");
        act.confirmCopy(85);
        final File copied = new File(dir, "to/sub/in.txt");
        waitFor(() -> copied.isFile() && copied.length() == 5 && noDialogShowing());
        assertTrue(new File(dir, "sub/in.txt").isFile());

        act.startMove(open(dir.getPath(), "a b.txt"));
        open(new File(dir, "to").getPath(), "sub");
        act.confirmMove(86);
        final File moved = new File(dir, "to/a b.txt");
        waitFor(() -> moved.isFile() && !new File(dir, "a b.txt").exists() && noDialogShowing());
        assertEquals("hello", Files.readString(moved.toPath()));
    }

    @Test
    public void deletesTheSelectionAfterConfirming() throws Exception {
        act.confirmDelete(open(dir.getPath(), "sub"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(dir, "sub").exists());
        assertTrue(new File(dir, "a b.txt").exists());
    }

    @Test
    public void makesASymlinkInTheShownFolder() throws Exception {
        act.createLink(new File(dir, "to").getPath(), new ArrayList<>(Collections.singletonList(open(dir.getPath(), "a b.txt"))));
        final File link = new File(dir, "to/a b - link.txt");
        waitFor(() -> Files.isSymbolicLink(link.toPath()));
        assertEquals(new File(dir, "a b.txt").toPath(), Files.readSymbolicLink(link.toPath()));
    }

    @Test
    public void editsOwnerGroupAndModeAsRoot() throws Exception {
        File f = new File(dir, "a b.txt");
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        act.openPermissions(open(dir.getPath(), "a b.txt"));
        Intent next = shadowOf(act).getNextStartedActivity();
        final EditPermissionsAct edit = Robolectric.buildActivity(EditPermissionsAct.class, next).setup().get();
        ((CheckBox) edit.findViewById(R.id.UX)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.OR)).setChecked(false);
        ((EditText) edit.findViewById(R.id.user_edit)).setText("daemon");
        ((EditText) edit.findViewById(R.id.group_edit)).setText("nogroup");
        edit.findViewById(R.id.ok).performClick();
        waitFor(edit::isFinishing);
        assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        assertEquals("daemon", Files.getOwner(f.toPath()).getName());
        assertEquals("nogroup", Files.readAttributes(f.toPath(), PosixFileAttributes.class).group().getName());
    }

    @Test
    public void zipsTheSelectionIntoTheWorkFolder() throws Exception {
        act.zipSelection(open(dir.getPath(), "sub"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a name without a dot falls back to "Temp"
        final File zip = new File(StoragePaths.rootWorkDir, "Temp.zip");
        waitFor(() -> { // the archive is whole once its entry reads back
            try (ZipFile zf = new ZipFile(zip)) {
                ZipEntry e = zf.getEntry("sub/in.txt");
                return e != null && new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8).equals("inner");
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }
}
