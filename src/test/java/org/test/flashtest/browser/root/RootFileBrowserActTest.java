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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.dalvero.zipperplus7v2.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.browser.CloudTestSupport;

import com.dalvero.myedit.MyEditActivity;
import rootfile.GridItem;

/** Issue 13, jobs 1 and 2: the root explorer lists a folder through the root shell ("su"), installs an APK and opens a file in the text editor. */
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

    /**
     * Start page > Root explorer > a file's menu > Text editor: the app (root on this host) may write the file, so the
     * editor opens on the file itself, with no copy to save back through su.
     */
    @Test
    public void editsAWritableFileInTheEditorItself() throws Exception {
        File hosts = new File(dir, "hosts.txt");
        Files.writeString(hosts.toPath(), "old");
        PackageInfo editor = new PackageInfo(); // the outside editor that the command asks for
        editor.packageName = "joa.zipper.editor";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(editor);

        StartPageActivity page = StartPageActivityTest.start();
        page.findViewById(R.id.rootexplorer_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        RootFileActGroup group = Robolectric.buildActivity(RootFileActGroup.class, shadowOf(page).getNextStartedActivity()).setup().get();
        RootFileBrowserAct act = (RootFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        act.onItemLongPress(open(act, "hosts.txt").get("hosts.txt"));
        CloudTestSupport.pickMenuItem(act.getString(R.string.fun_text_editor));
        // the choice of editor: the bundled one, once
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(MyEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(hosts.getPath(), edit.getStringExtra(MyEditActivity.EXTRA_FILE_PATH));
    }
}
