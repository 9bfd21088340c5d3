package org.test.flashtest.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import model.FileItem;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the file browser through FileBrowserActivity as ScrollMain starts it:
 * with the extra "startpath".
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static File folderWith(String... names) throws Exception {
        return folderIn(RuntimeEnvironment.getApplication().getFilesDir(), names);
    }

    /** A new folder under base holding the named files and folders (a name ending in "/"). */
    private static File folderIn(File base, String... names) throws Exception {
        File dir = new File(base, "fb" + System.nanoTime());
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

    private static FileBrowserActivity open(File dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        intent.putExtra("startpath", dir.getAbsolutePath());
        ActivityController<FileBrowserActivity> c = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
        return c.get();
    }

    /** Runs the main looper until the condition holds (background loads post back to it). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static ArrayList<String> names(FileBrowserActivity b) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : b.listAdapter.items) {
            names.add(item.name);
        }
        return names;
    }

    /** The start folder is listed; a tap on a folder goes in. */
    @Test
    public void opensTheStartFolderAndGoesIntoAFolder() throws Exception {
        File dir = folderWith("a.txt", "sub/", "sub/inner.txt");
        FileBrowserActivity b = open(dir);
        waitFor(() -> names(b).contains("a.txt") && names(b).contains("sub"));
        assertEquals(dir, b.currentDir);

        int sub = names(b).indexOf("sub");
        b.listView.performItemClick(null, sub + b.listView.getHeaderViewsCount(), sub);
        waitFor(() -> names(b).contains("inner.txt"));
        assertEquals(new File(dir, "sub"), b.currentDir);
    }

    /** Selecting all puts every entry into the selection. */
    @Test
    public void selectsAll() throws Exception {
        FileBrowserActivity b = open(folderWith("a.txt", "b.txt"));
        waitFor(() -> names(b).contains("b.txt"));
        b.listAdapter.selectAll();
        assertEquals(2, b.getItemList().size());
    }

    /** Rename one item, and create a folder from a typed name. */
    @Test
    public void renamesAndCreatesAFolder() throws Exception {
        File dir = folderWith("old.txt");
        FileBrowserActivity b = open(dir);
        waitFor(() -> names(b).contains("old.txt"));

        FileItem item = b.listAdapter.items.get(names(b).indexOf("old.txt"));
        new RenameCallback(b, item, true, null).run("new.txt");
        waitFor(() -> new File(dir, "new.txt").exists());
        assertFalse(new File(dir, "old.txt").exists());

        new CreateEntryCallback(b, new boolean[1]).run("made");
        waitFor(() -> new File(dir, "made").isDirectory());
    }

    /** A name that is taken is not renamed over, and the notice names it. */
    @Test
    public void renameKeepsAnExistingTarget() throws Exception {
        File dir = folderWith("one.txt", "two.txt");
        FileBrowserActivity b = open(dir);
        waitFor(() -> names(b).contains("two.txt"));
        FileItem item = b.listAdapter.items.get(names(b).indexOf("one.txt"));
        new RenameCallback(b, item, true, null).run("two.txt");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("two.txt already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "one.txt").exists());
    }

    /** A paste into the shown folder copies the selected file there. */
    @Test
    public void copiesTheSelectedFileIntoTheFolder() throws Exception {
        File src = folderWith("c.txt");
        File dst = folderWith();
        FileBrowserActivity b = open(dst);
        waitFor(() -> b.listAdapter != null);
        b.selectedFiles.add(new File(src, "c.txt").getAbsolutePath());
        FileBrowserActivity.onPasteChecked(b, false);
        waitFor(() -> new File(dst, "c.txt").length() == "c.txt".length());
    }

    /**
     * ScrollMain started for GET_CONTENT puts its explorer tab in pick mode; a tap on a file
     * answers content://org.dalvero.zipperplus7v2/path, which the app's provider opens.
     */
    @Test
    public void pickModeReturnsAContentUri() throws Exception {
        File file = new File(folderIn(Environment.getExternalStorageDirectory(), "p.txt"), "p.txt");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).putExtra("startpath", file.getParent());
        org.test.flashtest.ScrollMain main = Robolectric.buildActivity(org.test.flashtest.ScrollMain.class, intent).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> names(b).contains("p.txt"));
        int row = names(b).indexOf("p.txt");
        b.listView.performItemClick(null, row + b.listView.getHeaderViewsCount(), row);
        Intent result = shadowOf(main).getResultIntent();
        assertEquals(Uri.parse("content://org.dalvero.zipperplus7v2/" + file), result.getData());
        assertTrue(main.isFinishing());
        try (java.io.InputStream in = main.getContentResolver().openInputStream(result.getData())) {
            assertEquals("p.txt", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** A picked file whose name holds a percent sign comes back as a URI that opens that very file. */
    @Test
    public void pickModeReturnsAUriThatOpensANameWithAPercentSign() throws Exception {
        File file = new File(folderIn(Environment.getExternalStorageDirectory(), "100%.txt"), "100%.txt");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).putExtra("startpath", file.getParent());
        org.test.flashtest.ScrollMain main = Robolectric.buildActivity(org.test.flashtest.ScrollMain.class, intent).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> names(b).contains("100%.txt"));
        int row = names(b).indexOf("100%.txt");
        b.listView.performItemClick(null, row + b.listView.getHeaderViewsCount(), row);
        Uri picked = shadowOf(main).getResultIntent().getData();
        assertEquals(file.getPath(), picked.getPath().substring(1));
        try (java.io.InputStream in = main.getContentResolver().openInputStream(picked)) {
            assertEquals("100%.txt", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** "bookmark" in the add-bookmark dialog stores the folder in the bookmark table. */
    @Test
    public void addsABookmark() throws Exception {
        File dir = folderWith("x.txt");
        FileBrowserActivity b = open(dir);
        waitFor(() -> b.listAdapter != null);
        int before = org.test.flashtest.ImageViewerApp.getMainDb().getBookmarks().getCount();
        new ResultHandler(b, dir.getAbsolutePath(), dir.getName()).onResult(-1);
        waitFor(() -> org.test.flashtest.ImageViewerApp.getMainDb().getBookmarks().getCount() == before + 1);
    }

    /** The folder picker hands back the folder it shows when OK is tapped. */
    @Test
    public void folderPickerReturnsTheShownFolder() throws Exception {
        File dir = folderWith("sub/");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        final String[][] got = new String[1][];
        org.test.flashtest.browser.dialog.CmdBrowserDialog dialog = org.test.flashtest.browser.dialog.CmdBrowserDialog.createDialogWithRoot(
                host, "pick", dir.getAbsolutePath(), 0, "", dir, false, new dialog.ResultCallback2<String[]>() {
                    @Override
                    public void run(String[] result) {
                        got[0] = result;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(org.dalvero.zipperplus7v2.R.id.ok).performClick();
        assertEquals(dir.getAbsolutePath(), got[0][0]);
    }

    /** The details of the selection count its files and folders, all the way down. */
    @Test
    public void detailsOfTheSelectionCountFilesAndFolders() throws Exception {
        File dir = folderWith("d1.txt", "sub/", "sub/d2.txt");
        FileBrowserActivity b = open(dir);
        waitFor(() -> names(b).contains("sub") && names(b).contains("d1.txt"));
        b.listAdapter.selectAll();
        b.showDetailOfSelection();
        String expected = b.getString(org.dalvero.zipperplus7v2.R.string.file_info_file) + "2, "
                + b.getString(org.dalvero.zipperplus7v2.R.string.file_info_folder) + "1";
        waitFor(() -> {
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            android.widget.ListView list = dialog == null ? null : dialog.findViewById(org.dalvero.zipperplus7v2.R.id.detailList);
            if (list == null) {
                return false; // not shown yet, or the task's progress dialog is still the latest
            }
            android.view.View row = list.getAdapter().getView(1, null, list);
            return expected.equals(((android.widget.TextView) row.findViewById(org.dalvero.zipperplus7v2.R.id.valueTv)).getText().toString());
        });
    }

    /** An .exe that carries a 7z archive opens as an archive (128); a plain one does not. */
    @Test
    public void exeWithAnArchiveInsideIsTakenAsArchive() throws Exception {
        File dir = folderWith();
        File sfx = new File(dir, "setup.exe");
        try (FileOutputStream out = new FileOutputStream(sfx)) {
            out.write("MZ stub 77z".getBytes("UTF-8"));
            out.write(new byte[] { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4 });
        }
        File plain = new File(dir, "tool.exe");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write("MZ just a program".getBytes("UTF-8"));
        }
        final Boolean[] got = new Boolean[2];
        FileItem a = new FileItem(sfx);
        FileItem p = new FileItem(plain);
        new org.test.flashtest.browser.task.ExeFileExecuteTask(a, listener(got, 0)).startTask(new Void[] { null });
        new org.test.flashtest.browser.task.ExeFileExecuteTask(p, listener(got, 1)).startTask(new Void[] { null });
        waitFor(() -> got[0] != null && got[1] != null);
        assertTrue(got[0]);
        assertEquals(128, a.mediaType);
        assertFalse(got[1]);
    }

    private static org.test.flashtest.browser.task.ExeFileExecuteTask.ExecuteListener listener(final Boolean[] got, final int i) {
        return new org.test.flashtest.browser.task.ExeFileExecuteTask.ExecuteListener() {
            public void onShow() {
            }

            public void onResult(boolean isZipOrExe, Object value) {
                got[i] = isZipOrExe;
            }

            public void onHide() {
            }
        };
    }

    /** The options menu's refresh lists a file made since the folder was opened. */
    @Test
    public void menuRefreshListsANewFile() throws Exception {
        File dir = folderWith("a.txt");
        FileBrowserActivity b = open(dir);
        waitFor(() -> names(b).contains("a.txt"));
        assertTrue(new File(dir, "late.txt").createNewFile());
        shadowOf(b).clickMenuItem(org.dalvero.zipperplus7v2.R.id.refresh);
        waitFor(() -> names(b).contains("late.txt"));
    }
}
