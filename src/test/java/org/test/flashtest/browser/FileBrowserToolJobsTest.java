package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import favorite.FavoriteDao;
import favorite.FavoriteItem;
import model.FileItem;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.favorite.FavoriteActivity;
import shadows.ShadowHostInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tool jobs of the file browser: select by rule, batch rename, favorites, send, open as. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserToolJobsTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static File folderWith(String... names) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ft" + System.nanoTime());
        assertTrue(dir.mkdirs());
        for (String name : names) {
            if (name.endsWith("/")) assertTrue(new File(dir, name).mkdirs());
            else try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(name.getBytes("UTF-8"));
            }
        }
        return dir;
    }

    private static FileBrowserActivity open(File dir) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("startpath", dir.getAbsolutePath());
        FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        waitFor(() -> b.listAdapter.items.size() > 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return b;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static FileItem item(FileBrowserActivity b, String name) {
        for (FileItem item : b.listAdapter.items) if (item.name.equals(name)) return item;
        throw new AssertionError(name);
    }

    private static Intent nextStarted() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    /** "select by rule" with files only, ending in .jpg, selects those files. */
    @Test
    public void selectsByRule() throws Exception {
        FileBrowserActivity b = open(folderWith("a.jpg", "b.txt", "c.jpg", "d.jpg/"));
        b.toggleMultiSelect();
        b.handleContextMenu(55, null);
        Dialog rule = ShadowDialog.getLatestDialog();
        rule.findViewById(R.id.fileRB).performClick();
        rule.findViewById(R.id.useFileFilterChk).performClick();
        ((EditText) rule.findViewById(R.id.endwithEd)).setText(".jpg");
        rule.findViewById(R.id.okBtn).performClick();
        assertEquals(Arrays.asList("a.jpg", "c.jpg"), b.getItemList().stream().map(i -> i.name).collect(Collectors.toList()));
    }

    /** Batch rename changes the extension of the selected files once confirmed. */
    @Test
    public void batchRenamesTheExtension() throws Exception {
        File dir = folderWith("a.jpg", "b.jpg", "keep.jpg");
        FileBrowserActivity b = open(dir);
        item(b, "a.jpg").selected = true;
        item(b, "b.jpg").selected = true;
        b.handleContextMenu(54, null);
        Dialog rename = ShadowDialog.getLatestDialog();
        rename.findViewById(R.id.changeExtBtn).performClick();
        AlertDialog ext = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ext.findViewById(R.id.et_extension)).setText("png");
        ext.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rename.findViewById(R.id.okBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(dir, "a.png").exists() && new File(dir, "b.png").exists());
        assertTrue(new File(dir, "keep.jpg").exists());
    }

    /** The second batch rename (menu 58) opens on the selected files, listed once loaded. */
    @Test
    public void secondBatchRenameListsTheSelectedFiles() throws Exception {
        FileBrowserActivity b = open(folderWith("a.jpg", "b.jpg", "keep.jpg"));
        item(b, "a.jpg").selected = true;
        item(b, "b.jpg").selected = true;
        b.handleContextMenu(58, null);
        android.widget.ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
    }

    /** A favorite typed into the favorites manager is stored; a folder's shortcut is pinned. */
    @Test
    public void addsAFavoriteAndPinsAShortcut() throws Exception {
        File dir = folderWith("pics/");
        FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        fav.findViewById(R.id.addBtn).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(input).getView();
        ((EditText) fields.getChildAt(1)).setText("Pics");
        ((TextView) fields.getChildAt(3)).setText(new File(dir, "pics").getAbsolutePath());
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Vector<FavoriteItem> stored = new FavoriteDao(ImageViewerApp.favoriteDb).getFavorites(0, 0);
        assertTrue(stored.stream().anyMatch(f -> "Pics".equals(f.name)));

        FileBrowserActivity b = open(dir);
        b.handleContextMenu(28, item(b, "pics"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, b.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().size());
    }

    /** "send" shows the send sheet; its send button starts the share of the file. */
    @Test
    public void sendsAFile() throws Exception {
        FileBrowserActivity b = open(folderWith("note.txt"));
        b.handleContextMenu(23, item(b, "note.txt"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = nextStarted(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, (send != null ? send : chooser).getAction());
    }

    /** "open as" text on a .dat file starts the text viewer with that file. */
    @Test
    public void opensAsText() throws Exception {
        FileBrowserActivity b = open(folderWith("clip.dat"));
        b.handleContextMenu(22, item(b, "clip.dat"));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextStarted().getStringExtra("orgfile").endsWith("clip.dat"));
    }

    /** A tap on a code file checks its encoding first, then opens the file in a viewer. */
    @Test
    public void checksTheEncodingThenOpensACodeFile() throws Exception {
        FileBrowserActivity b = open(folderWith("Main.java", "x.txt"));
        int row = b.listAdapter.items.indexOf(item(b, "Main.java"));
        b.listView.performItemClick(b.listAdapter.getView(row, null, b.listView), row + b.listView.getHeaderViewsCount(), row);
        waitFor(() -> nextStarted() != null);
    }
}
