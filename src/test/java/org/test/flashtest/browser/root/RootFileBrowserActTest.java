package org.test.flashtest.browser.root;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.dalvero.zipperplus7v2.R;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.browser.root.ui.FileViewerAct;

import app.dialog.MenuItem2;
import rootfile.GridItem;

/** Issue 13, jobs 1 and 2: the root explorer lists a folder through the root shell ("su"), installs an APK and saves an edited file back. */
@RunWith(RobolectricTestRunner.class)
public class RootFileBrowserActTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        dir = Files.createTempDirectory("root browse").toFile();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 900 && !done.call(); i++) {
            Thread.sleep(30);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** Opens dir as the explorer's group does and returns its rows by name. */
    private Map<String, Integer> open(RootFileBrowserAct act, String... names) throws Exception {
        act.navigateFromGroup(dir.getPath(), false);
        Map<String, Integer> rows = new HashMap<>();
        waitFor(() -> {
            ListAdapter adapter = ((ListView) act.findViewById(R.id.list)).getAdapter();
            for (int n = 0; adapter != null && n < adapter.getCount(); n++) {
                rows.put(((GridItem) adapter.getItem(n)).name, n);
            }
            return rows.keySet().containsAll(java.util.Arrays.asList(names));
        });
        return rows;
    }

    @Test
    public void browsesAFolderAsRoot() throws Exception {
        new File(dir, "sub").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write(new byte[10]);
        }
        RootFileBrowserAct act = Robolectric.buildActivity(RootFileBrowserAct.class).setup().get();
        Map<String, Integer> rows = open(act, "sub", "a.txt");
        ListAdapter adapter = ((ListView) act.findViewById(R.id.list)).getAdapter();
        assertTrue(((GridItem) adapter.getItem(rows.get("sub"))).isDirectory);
        assertTrue(!((GridItem) adapter.getItem(rows.get("a.txt"))).isDirectory);
    }

    /** A tap on an APK hands it to the package installer. */
    @Test
    public void anApkGoesToTheInstaller() throws Exception {
        Files.write(new File(dir, "tool.apk").toPath(), new byte[]{'P', 'K'});
        RootFileBrowserAct act = Robolectric.buildActivity(RootFileBrowserAct.class).setup().get();
        int row = open(act, "tool.apk").get("tool.apk");
        ((ListView) act.findViewById(R.id.list)).performItemClick(null, row, row);
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("application/vnd.android.package-archive", next.getType());
    }

    /** A file the app cannot write is edited as a copy; back in the explorer the copy is saved over it as root. */
    @Test
    public void savesAnEditedCopyBackOnReturn() throws Exception {
        File hosts = new File(dir, "hosts.txt");
        Files.writeString(hosts.toPath(), "old");
        Files.setLastModifiedTime(hosts.toPath(), FileTime.fromMillis(System.currentTimeMillis() - 3600_000L));
        // "immutable" stands for a system file that the app itself may not write (this JVM runs as root);
        // a file system without the flag skips the test
        Assume.assumeTrue(new ProcessBuilder("chattr", "+i", hosts.getPath()).start().waitFor() == 0);
        PackageInfo editor = new PackageInfo();
        editor.packageName = "joa.zipper.editor";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(editor);

        ActivityController<RootFileBrowserAct> explorer = Robolectric.buildActivity(RootFileBrowserAct.class).setup();
        RootFileBrowserAct act = explorer.get();
        act.onItemLongPress(open(act, "hosts.txt").get("hosts.txt"));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem2) menu.getAdapter().getItem(i)).id == 87) menu.performItemClick(null, i, i);
        }
        Intent view = shadowOf(act).getNextStartedActivity();
        Robolectric.buildActivity(FileViewerAct.class, view).setup();
        final File copy = new File(view.getStringExtra("intent_output_file_path"));
        waitFor(() -> copy.isFile() && copy.length() == 3);
        Files.writeString(copy.toPath(), "new"); // as the editor saves the copy
        assertEquals(0, new ProcessBuilder("chattr", "-i", hosts.getPath()).start().waitFor());

        Thread.sleep(2100); // the explorer offers the save only once the editor has been open for 2 s
        explorer.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> hosts.isFile() && Files.readString(hosts.toPath()).equals("new"));
        assertEquals("old", Files.readString(new File(dir, "hosts.bak").toPath()));
    }
}
