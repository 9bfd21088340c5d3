package org.test.flashtest.browser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import org.dalvero.zipperplus7v2.R;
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
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import pelmelix.movemodule.HiddenzoneService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More jobs of the file browser (issue 4), each from a folder that FileBrowserActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserMoreJobsTest {

    private static File folderWith(String... names) throws Exception {
        return folderIn(RuntimeEnvironment.getApplication().getFilesDir(), names);
    }

    private static File folderIn(File parent, String... names) throws Exception {
        File dir = new File(parent, "fm" + System.nanoTime());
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

    /**
     * The user's way in: the start page's internal storage opens ScrollMain's browser there, and a
     * tap on a folder of the user's files there goes in. The browser is the host's current tab.
     */
    static ScrollMain fromStartPage(String... names) throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        File dir = folderIn(Environment.getExternalStorageDirectory(), names);
        start.findViewById(R.id.sdcard_layout).performClick();
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getCurrentActivity();
        waitFor(() -> b.listAdapter != null && b.listAdapter.items.stream().anyMatch(i -> i.name.equals(dir.getName())));
        int row = b.listAdapter.items.indexOf(item(b, dir.getName()));
        b.listView.performItemClick(null, row + b.listView.getHeaderViewsCount(), row);
        waitFor(() -> dir.equals(b.currentDir) && b.listAdapter.items.stream().anyMatch(i -> i.name.equals(names[0])));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return main;
    }

    /** Taps the row of this name, drawn as the list shows it (drawing it reads the file's type). */
    private static void tap(FileBrowserActivity b, String name) {
        int row = b.listAdapter.items.indexOf(item(b, name));
        b.listView.performItemClick(b.listAdapter.getView(row, null, b.listView), row + b.listView.getHeaderViewsCount(), row);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Runs the job that the last progress dialog handed to HiddenzoneService. */
    private static void runService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(HiddenzoneService.class, service).create().startCommand(0, 1);
    }

    /** Job 1: the ".." row goes back up to the folder above. */
    @Test
    public void parentRowGoesUp() throws Exception {
        File dir = folderWith("sub/", "sub/in.txt");
        FileBrowserActivity b = open(new File(dir, "sub"));
        b.listView.performItemClick(null, b.listView.getHeaderViewsCount(), 0);
        waitFor(() -> dir.equals(b.currentDir));
    }

    /** Job 3: delete asks first; "delete" in the confirmation removes the file. */
    @Test
    public void deletesAfterConfirmation() throws Exception {
        File dir = folderWith("gone.txt", "stay.txt");
        FileBrowserActivity b = open(dir);
        b.deleteItem(item(b, "gone.txt"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(false);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        waitFor(() -> !new File(dir, "gone.txt").exists());
        assertTrue(new File(dir, "stay.txt").exists());
    }

    /** Job 5: with "use the trash can" checked, the file leaves its folder for the trash can. */
    @Test
    public void movesToTheTrashCan() throws Exception {
        File dir = folderWith("old.txt");
        FileBrowserActivity b = open(dir);
        b.deleteItem(item(b, "old.txt"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        waitFor(() -> !new File(dir, "old.txt").exists());
    }

    /** Job 9: "stop scanning" on a folder puts a .nomedia file in it. */
    @Test
    public void stopsMediaScanOfAFolder() throws Exception {
        File dir = folderWith("pics/", "pics/a.jpg");
        FileBrowserActivity b = open(dir);
        b.handleContextMenu(26, item(b, "pics"));
        assertTrue(new File(dir, "pics/.nomedia").exists());
        // It then offers to take the folder's pictures out of the media store, and does so.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Stands in for the system's media provider: the media scanner hands it each file to scan. */
    public static class MediaProvider extends android.content.ContentProvider {
        static final java.util.List<String> scanned = new java.util.concurrent.CopyOnWriteArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            if ("scan_file".equals(method)) scanned.add(arg);
            return new android.os.Bundle();
        }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Job 9: "media scan" on a folder, confirmed, hands its picture to the media scanner and closes when done. */
    @Test
    public void mediaScansAFolder() throws Exception {
        MediaProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File dir = folderWith("pics/", "pics/a.jpg");
        FileBrowserActivity b = open(dir);
        b.handleContextMenu(88, item(b, "pics"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog scan = ShadowDialog.getLatestDialog();
        assertTrue(scan != confirm);
        waitFor(() -> !scan.isShowing());
        assertEquals(java.util.Arrays.asList(new File(dir, "pics/a.jpg").getCanonicalPath()), MediaProvider.scanned);
        assertEquals(b.getString(R.string.ms_completed_mediascan), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** Job 13: a tap on name.001 (with .002 beside it) asks first, alone; JOIN joins the parts into name. */
    @Test
    public void joinsSplitFiles() throws Exception {
        FileBrowserActivity b = (FileBrowserActivity) fromStartPage("big.bin.001", "big.bin.002").getCurrentActivity();
        tap(b, "big.bin.001");
        Dialog join = ShadowDialog.getLatestDialog();
        assertFalse(join.findViewById(R.id.newNameEd).isShown() || join.findViewById(R.id.progressCancelBtn).isShown());
        join.findViewById(R.id.joinOkBtn).performClick();
        File joined = new File(b.currentDir, "big.bin");
        waitFor(() -> joined.length() == "big.bin.001big.bin.002".length());
        assertEquals("big.bin.001big.bin.002", new String(java.nio.file.Files.readAllBytes(joined.toPath()), "UTF-8"));
    }

    /** Job 10: the files opened from the browser are listed on the History tab. */
    @Test
    public void historyListsTheOpenedFiles() throws Exception {
        ScrollMain main = fromStartPage("memo.txt", "song.mp3");
        // The device has a music app, which the browser hands songs to.
        android.content.ComponentName player = new android.content.ComponentName("com.example.music", "com.example.music.Player");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(player);
        android.content.IntentFilter audio = new android.content.IntentFilter(Intent.ACTION_VIEW);
        audio.addCategory(Intent.CATEGORY_DEFAULT);
        audio.addDataType("audio/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(player, audio);
        FileBrowserActivity b = (FileBrowserActivity) main.getCurrentActivity();
        tap(b, "memo.txt");
        Thread.sleep(1100); // the browser opens no file within a second of the last
        tap(b, "song.mp3");
        Thread.sleep(600); // nor does the toolbar take a tap within half a second
        main.getToolbarLayout().historyButton.performClick();
        waitFor(() -> main.getCurrentActivity() instanceof HistoryActivity
                && ((HistoryActivity) main.getCurrentActivity()).listView.getAdapter().getCount() == 2);
    }

    /** Job 9 from the toolbar: "New way" in the media scan question (the old way checked) scans the storage's files. */
    @Test
    public void mediaScanTheNewWayScansTheFiles() throws Exception {
        ScrollMain main = fromStartPage("a.jpg");
        Thread.sleep(600); // the toolbar takes no tap within half a second of the last
        main.getToolbarLayout().mediaScanButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.byNewRadio).performClick();
        assertFalse(((android.widget.CompoundButton) ask.findViewById(R.id.byOldRadio)).isChecked());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.ms_started_mediascan)));
    }

    /** Job 8: a tap on a self-extracting 7z .exe (a program stub, then the archive) extracts its files, after the one-time unzip guide. */
    @Test
    public void extractsASelfExtracting7z() throws Exception {
        FileBrowserActivity b = (FileBrowserActivity) fromStartPage("setup.exe").getCurrentActivity();
        try (FileOutputStream out = new FileOutputStream(new File(b.currentDir, "setup.exe"))) {
            out.write("MZ a program".getBytes("UTF-8"));
            // a 7z archive of inner.txt ("hello\n"), as 7-Zip writes it
            out.write(java.util.Base64.getDecoder().decode("N3q8ryccAAQC9hh5CgAAAAAAAABaAAAAAAAAAP3vzK8BAAVoZWxsbwoAAQQGAAEJCgAHCwEAASEhAQAMBgAICgEgMDo2AAAFARkMAAAAAAAAAAAAAAAAERUAaQBuAG4AZQByAC4AdAB4AHQAAAAUCgEAByI/CbSN3QEVBgEAIICkgQAA"));
        }
        tap(b, "setup.exe");
        waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        Robolectric.buildActivity(org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct.class, shadowOf(b).getNextStartedActivity()).setup();
        Thread.sleep(1100); // the browser opens no file within a second of the last
        tap(b, "setup.exe");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof org.test.flashtest.browser.dialog.UnZipBrowserDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        File inner = new File(b.currentDir, "setup/inner.txt");
        waitFor(() -> inner.length() == 6);
    }

    /** Job 3, batch unzip's way in: in select mode the bottom bar's "More" offers extract, which opens the batch unzip of the selected archives. */
    @Test
    public void selectionMenuOpensTheBatchUnzip() throws Exception {
        ScrollMain main = fromStartPage("a.zip", "b.zip", "c.txt");
        FileBrowserActivity b = (FileBrowserActivity) main.getCurrentActivity();
        Thread.sleep(600); // the toolbar takes no tap within half a second of the last
        main.getToolbarLayout().checkButton.performClick();
        tap(b, "a.zip");
        tap(b, "b.zip");
        android.view.ViewGroup bar = b.bottomMenuBar.findViewById(R.id.menuContainer);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        android.view.View more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayList<android.view.View> extract = new java.util.ArrayList<>();
        more.findViewsWithText(extract, b.getString(R.string.popup_menitem_extractzip), android.view.View.FIND_VIEWS_WITH_TEXT);
        ((android.view.View) extract.get(0).getParent()).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof org.test.flashtest.browser.dialog.BatchUnZipDialog);
    }
}
