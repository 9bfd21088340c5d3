package org.test.flashtest.browser.root;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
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

/** The root explorer lists a folder through the root shell ("su"), installs an APK and opens a file in the text editor. */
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

        RootFileBrowserAct act = fromStartPage();
        act.onItemLongPress(open(act, "hosts.txt").get("hosts.txt"));
        CloudTestSupport.pickMenuItem(act.getString(R.string.fun_text_editor));
        // the choice of editor: the bundled one, once
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertEquals(MyEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(hosts.getPath(), edit.getStringExtra(MyEditActivity.EXTRA_FILE_PATH));
    }

    /**
     * Start page > Root explorer > Filter "key" in a folder with three matches: each tap on the
     * next-match control beside the filter box moves the list to the next match, and from the last back to the first.
     */
    @Test
    public void theFilterBarsNextControlStepsThroughTheMatchesAndWraps() throws Exception {
        for (int n = 0; n < 60; n++) {
            Files.write(new File(dir, String.format("f%02d%s.txt", n, n % 20 == 10 ? "key" : "")).toPath(), new byte[1]);
        }
        RootFileBrowserAct act = fromStartPage();
        Map<String, Integer> rows = open(act, "f10key.txt", "f30key.txt", "f50key.txt");
        ListView list = act.findViewById(R.id.list);
        act.findViewById(R.id.filterIv).performClick();
        ((EditText) act.findViewById(R.id.filterEd)).setText("key");
        showsRow(list, rows.get("f10key.txt")); // the filter itself moves to the first match
        View box = act.findViewById(R.id.filterEd), next = act.findViewById(R.id.filterMoveLayout);
        Rect boxArea = new Rect(), nextArea = new Rect();
        assertTrue(box.getGlobalVisibleRect(boxArea) && next.getGlobalVisibleRect(nextArea));
        assertFalse("the box covers the next-match control", Rect.intersects(boxArea, nextArea));
        for (String name : new String[]{"f30key.txt", "f50key.txt", "f10key.txt"}) {
            next.performClick();
            showsRow(list, rows.get(name));
        }
    }

    /**
     * Start page > Root explorer > Filter: the button shows the Filter picture before the first tap,
     * the No filter picture while the filter is open and the Filter picture again after closing, as the other screens do.
     */
    @Test
    public void theFilterButtonShowsNoFilterOnlyWhileOpen() throws Exception {
        RootFileBrowserAct act = fromStartPage();
        ImageView button = act.findViewById(R.id.filterIv);
        assertEquals(R.drawable.new_file_copy_filter_32, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(R.drawable.new_file_copy_filter_cancel_32, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(R.drawable.new_file_copy_filter_32, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** Start page > Root explorer > OK on its notice: the explorer that opens. */
    private static RootFileBrowserAct fromStartPage() throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        page.findViewById(R.id.rootexplorer_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        RootFileActGroup group = Robolectric.buildActivity(RootFileActGroup.class, shadowOf(page).getNextStartedActivity()).setup().get();
        RootFileBrowserAct act = (RootFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        return act;
    }

    /** Waits until the list's top row is the given one; the search and its scroll are posted 100 ms on. */
    private static void showsRow(ListView list, int row) throws Exception {
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getFirstVisiblePosition() == row;
        });
    }
}
