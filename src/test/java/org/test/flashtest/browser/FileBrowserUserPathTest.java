package org.test.flashtest.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import androidx.core.graphics.ColorUtils;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.root.RootFileActGroup;
import org.test.flashtest.pref.AllPreferences;
import org.test.flashtest.pref.FileBrowserPreference;
import org.test.flashtest.pref.MainPreferences;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.otg.OTGFileActivity;
import org.test.flashtest.util.otg.OtgFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.dialog.MenuItem2;
import belviren.ChooserActivityEx;
import archive2.SevenZipCompressor;
import favorite.FavoriteItem;
import model.FileItem;
import settings.AppSettings;
import shadows.ExternalStorageProvider;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.StartPageCommandsTest.pick;
import static org.test.flashtest.StartPageToolsTest.assertOnScreen;

/**
 * The browser's jobs as a user reaches them, from the start page's internal storage
 * into ScrollMain's explorer tab and a folder of the user's own files.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserUserPathTest {

    private ScrollMain main;

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private FileBrowserActivity browse(String... names) throws Exception {
        return browse(StartPageActivityTest.start(), names);
    }

    /** Start page > internal storage > a tap on a new folder holding the given entries. */
    private FileBrowserActivity browse(StartPageActivity start, String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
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
        start.findViewById(R.id.sdcard_layout).performClick();
        main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        tap(b, dir.getName());
        waitFor(() -> dir.equals(b.currentDir) && b.listAdapter.items.size() > 1);
        return b;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static int row(FileBrowserActivity b, String name) throws Exception {
        waitFor(() -> b.listAdapter.items.stream().anyMatch(i -> i.name.equals(name)));
        for (int i = 0; i < b.listAdapter.items.size(); i++) {
            if (b.listAdapter.items.get(i).name.equals(name)) return i + b.listView.getHeaderViewsCount();
        }
        throw new AssertionError(name);
    }

    private static void tap(FileBrowserActivity b, String name) throws Exception {
        int pos = row(b, name);
        b.listView.performItemClick(null, pos, pos);
    }

    /** The row's view on screen (the list lays its rows out on the next frames). */
    private static View rowView(FileBrowserActivity b, String name) throws Exception {
        int pos = row(b, name);
        waitFor(() -> b.listView.getChildAt(pos - b.listView.getFirstVisiblePosition()) != null);
        return b.listView.getChildAt(pos - b.listView.getFirstVisiblePosition());
    }

    private static void touch(View list, long down, int action, View at) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 10, at.getTop() + at.getHeight() / 2f, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger held on one row and lifted over another (the same row: a long press). */
    private static void press(FileBrowserActivity b, String from, String to) throws Exception {
        View start = rowView(b, from), end = rowView(b, to);
        long down = SystemClock.uptimeMillis();
        touch(b.listView, down, MotionEvent.ACTION_DOWN, start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(b.listView, down, MotionEvent.ACTION_MOVE, end);
        touch(b.listView, down, MotionEvent.ACTION_UP, end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A long press on the row, "yes" to the context menu question the first time it is asked, then the menu's item.
     * The menu takes one choice per half second (wall clock): a tap sooner after the last is dropped as a double tap.
     */
    private static void menu(FileBrowserActivity b, String name, int id) throws Exception {
        Thread.sleep(600);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        press(b, name, name);
        if (ShadowAlertDialog.getLatestAlertDialog() != before) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem2) list.getAdapter().getItem(i)).id == id) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static ArrayList<String> selected(FileBrowserActivity b) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : b.listAdapter.items) if (item.selected) names.add(item.name);
        return names;
    }

    /** Text typed into the filter box marks the entries whose names start with it. */
    @Test
    public void filterBoxMarksMatchingNames() throws Exception {
        FileBrowserActivity b = browse("photo1.jpg", "photo2.jpg", "note.txt");
        for (int id : new int[] {R.id.locationIv, R.id.filterIconIv, R.id.rightArrowIv}) // the path bar's pictures
            assertTrue(((ImageView) b.findViewById(id)).getDrawable() != null);
        b.findViewById(R.id.filterIconIv).performClick();
        ((EditText) b.findViewById(R.id.filterEd)).setText("photo");
        waitFor(() -> selected(b).size() == 2);
        assertEquals(Arrays.asList("photo1.jpg", "photo2.jpg"), selected(b));
    }

    /**
     * Copy, "in this window" with "do not show again", then the paste bar in another folder
     * copies the file there; the next Copy goes to the paste bar without asking.
     */
    @Test
    public void copyInThisWindowPastesIntoTheFolderShown() throws Exception {
        FileBrowserActivity b = browse("c.txt", "d.txt", "dst/");
        File dir = b.currentDir;
        menu(b, "c.txt", 16);
        Dialog type = ShadowDialog.getLatestDialog();
        type.findViewById(R.id.noMoreSeeChk).performClick();
        type.findViewById(R.id.currentWindowLayout).performClick();
        assertEquals(View.VISIBLE, b.findViewById(R.id.copyInfoBar).getVisibility());
        tap(b, "dst");
        waitFor(() -> new File(dir, "dst").equals(b.currentDir));
        b.findViewById(R.id.copyOkBtn).performClick();
        waitFor(() -> new File(dir, "dst/c.txt").length() == 5);

        tap(b, "..");
        waitFor(() -> dir.equals(b.currentDir));
        b.findViewById(R.id.copyCancelBtn).performClick();
        menu(b, "d.txt", 16);
        assertEquals(View.VISIBLE, b.findViewById(R.id.copyInfoBar).getVisibility());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.currentWindowLayout));
    }

    /** Copy, "in a new window": the copy screen copies into the folder picked there and closes with the done dialog. */
    @Test
    public void copyInANewWindowClosesWithTheDoneDialog() throws Exception {
        FileBrowserActivity b = browse("c.txt", "dst/");
        File dir = b.currentDir;
        menu(b, "c.txt", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileCopyMoveActivity copy = Robolectric.buildActivity(FileCopyMoveActivity.class, next).setup().get();
        ListView folders = copy.findViewById(R.id.fileListView);
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 3);
        assertEquals("dst", ((FileItem) folders.getAdapter().getItem(1)).name); // "..", folders, files
        folders.performItemClick(null, 1, 1);
        waitFor(() -> folders.getAdapter().getCount() == 1);
        // the place shows the folder's name dark on the screen's light window (it drew white)
        assertEquals(Color.BLACK, ((TextView) ((Spinner) copy.findViewById(R.id.shortCutSpinner)).getSelectedView()).getCurrentTextColor());
        copy.findViewById(R.id.copyOkBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> new File(dir, "dst/c.txt").length() == 5 && progress.findViewById(R.id.openBtn).isEnabled());
        progress.findViewById(R.id.cancelBtn).performClick();
        assertTrue(copy.isFinishing());
    }

    /** The copy screen's filter, typed, shows its next-match arrow on screen, and the arrow moves the folder list to the next folder that holds the name. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void copyScreenFilterMovesToTheNextMatch() throws Exception {
        ArrayList<String> names = new ArrayList<>(Arrays.asList("c.txt", "dst/bfind/", "dst/dfind/"));
        for (int i = 10; i < 40; i++) names.add("dst/c" + i + "/");
        FileBrowserActivity b = browse(names.toArray(new String[0]));
        menu(b, "c.txt", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        FileCopyMoveActivity copy = Robolectric.buildActivity(FileCopyMoveActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ListView folders = copy.findViewById(R.id.fileListView);
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 3);
        folders.performItemClick(null, 1, 1); // into dst
        waitFor(() -> folders.getAdapter().getCount() == 33 && shows(folders, "bfind"));
        copy.findViewById(R.id.filterIv).performClick();
        ((EditText) copy.findViewById(R.id.filterEd)).setText("find");
        View next = copy.findViewById(R.id.filterMoveLayout);
        waitFor(() -> next.getHeight() > 0 && folders.getFirstVisiblePosition() == 1); // the list moves to the first match, bfind
        assertOnScreen(next);
        assertFalse(shows(folders, "dfind"));
        Spanned match = (Spanned) ((TextView) folders.getChildAt(0).findViewById(R.id.file_name)).getText(); // bfind, its "find" marked
        int marked = match.getSpans(0, match.length(), ForegroundColorSpan.class)[0].getForegroundColor();
        assertTrue(ColorUtils.calculateContrast(marked, Color.WHITE) >= 4.5); // readable on the light screen
        next.performClick();
        waitFor(() -> shows(folders, "dfind"));
    }

    /** The copy screen's bookmark button (bookMarkBtn) stands on screen and lists the bookmarked folder, which, picked, takes the copy. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void copyScreenBookmarkButtonOpensABookmarkedFolder() throws Exception {
        FileBrowserActivity b = browse("c.txt", "pics/");
        File pics = new File(b.currentDir, "pics");
        menu(b, "pics", 29);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> b.findViewById(R.id.popupMenuBtn).isShown());
        menu(b, "c.txt", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        FileCopyMoveActivity copy = Robolectric.buildActivity(FileCopyMoveActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        View button = copy.findViewById(R.id.bookMarkBtn);
        waitFor(button::isShown);
        assertOnScreen(button);
        button.performClick();
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.dataListView);
        waitFor(() -> folders.getCount() == 1 && pics.equals(folders.getItemAtPosition(0)));
        folders.performItemClick(null, 0, 0);
        copy.findViewById(R.id.copyOkBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> new File(pics, "c.txt").length() == 5 && progress.findViewById(R.id.openBtn).isEnabled());
    }

    /** A selected file dragged with another onto a folder moves both there. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen; on 320x470 the list in select mode lies within its drag scroll bands
    public void dragAndDropMovesTheSelection() throws Exception {
        FileBrowserActivity b = browse("a.txt", "b.txt", "box/");
        File dir = b.currentDir;
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().checkButton.performClick();
        tap(b, "b.txt");
        press(b, "a.txt", "box");
        Dialog dnd = ShadowDialog.getLatestDialog();
        TextView title = dnd.findViewById(androidx.appcompat.R.id.title);
        assertTrue(title != null && title.isShown() && title.getText().length() > 0);
        // the options ask only what a drop uses: the copy type, not the view type
        dnd.findViewById(R.id.optionBtn).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertFalse(options.findViewById(R.id.viewTypeSpn).isShown());
        assertTrue(options.findViewById(R.id.copyTypeSpn).isShown());
        options.findViewById(R.id.cancel).performClick();
        dnd.findViewById(R.id.moveBtn).performClick();
        waitFor(() -> new File(dir, "box/a.txt").exists() && new File(dir, "box/b.txt").exists());
    }

    /** The details' permission row opens the dialog, titled with the file's name, on the file's mode; ticking owner-execute gives 744. */
    @Test
    public void permissionDialogStartsFromTheFileMode() throws Exception {
        FileBrowserActivity b = browse("memo.txt", "x.txt");
        Path memo = b.currentDir.toPath().resolve("memo.txt");
        Files.setPosixFilePermissions(memo, PosixFilePermissions.fromString("rw-r--r--"));
        menu(b, "memo.txt", 21);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.detailList) != null);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.detailList);
        View permission = rows.getAdapter().getView(5, null, rows);
        assertEquals("-rw-r--r--", ((TextView) permission.findViewById(R.id.valueTv)).getText().toString());
        permission.findViewById(R.id.changeBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.title);
        assertTrue(title != null && title.isShown());
        assertEquals("memo.txt", title.getText().toString());
        assertEquals("644", ((TextView) dialog.findViewById(R.id.permissionValTv)).getText().toString());
        dialog.findViewById(R.id.userExecCB).performClick();
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(memo)));
    }

    /** After a folder is bookmarked, the bar's bookmark button lists it and opens it. */
    @Test
    public void bookmarkButtonOpensABookmarkedFolder() throws Exception {
        FileBrowserActivity b = browse("pics/", "x.txt");
        File pics = new File(b.currentDir, "pics");
        assertFalse(b.findViewById(R.id.popupMenuBtn).isShown()); // no bookmark yet
        menu(b, "pics", 29);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> b.findViewById(R.id.popupMenuBtn).isShown());
        assertTrue("the bookmark button has its picture", ((ImageButton) b.findViewById(R.id.popupMenuBtn)).getDrawable() != null);
        b.findViewById(R.id.popupMenuBtn).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = list.getAdapter().getCount() - 1;
        assertEquals(pics.getAbsolutePath(), ((FavoriteItem) list.getAdapter().getItem(row)).folder);
        list.performItemClick(null, row, row);
        waitFor(() -> pics.equals(b.currentDir));
    }

    /** "to the trash can" in the delete dialog takes the file off the list. */
    @Test
    public void trashedFileLeavesTheList() throws Exception {
        FileBrowserActivity b = browse("photo1.jpg", "keep.txt");
        menu(b, "photo1.jpg", 19);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(b.currentDir, "photo1.jpg").exists());
        waitFor(() -> b.listAdapter.items.stream().noneMatch(i -> i.name.equals("photo1.jpg")));
    }

    /** In the grid view, "to the trash can" in the delete dialog puts the file in the recycle bin instead of deleting it. */
    @Test
    public void gridDeleteToTheTrashCanKeepsTheFileInTheRecycleBin() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "old.txt");
        Files.write(f.toPath(), "old".getBytes("UTF-8"));
        StartPageActivity start = StartPageActivityTest.start();
        app.sysinfo.StorageStats.refresh(); // each test has its own storage folder
        chooseViewType(start, "Grid");
        start.findViewById(R.id.sdcard_layout).performClick();
        main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> b.gridAdapter != null && b.gridAdapter.items.stream().anyMatch(i -> i.name.equals("old.txt")));
        b.handleContextMenu(19, b.gridAdapter.items.stream().filter(i -> i.name.equals("old.txt")).findFirst().get());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.useTrashCanChk)).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !f.exists());
        start.findViewById(R.id.recyclebin_tv).performClick();
        trashcan.activities.RecycleBinActivity bin = Robolectric.buildActivity(trashcan.activities.RecycleBinActivity.class, shadowOf(start).getNextStartedActivity()).setup().visible().get();
        ListView rows = bin.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 1 && "old.txt".equals(((app.trash.TrashItem) rows.getAdapter().getItem(0)).getName()));
    }

    /** The folder picker over the browser shows the subfolders (a grid by default) and goes into a tapped one. */
    @Test
    public void folderPickerListsAndEntersSubfolders() throws Exception {
        FileBrowserActivity b = browse("sub/", "sub/inner/", "x.txt");
        CmdBrowserDialog d = CmdBrowserDialog.createDialogWithRoot(b, "pick", b.currentDir.getAbsolutePath(), 4, "", new File("/"), false,
                new dialog.ResultCallback2<String[]>() {
                    @Override
                    public void run(String[] result) {
                    }
                });
        GridView grid = d.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        waitFor(() -> grid.getAdapter().getCount() == 2 && "inner".equals(((FileItem) grid.getAdapter().getItem(1)).name));
    }

    /** A tap on big.bin.001 (with .002 beside it) asks first, alone; JOIN joins the parts into big.bin. */
    @Test
    public void joinsSplitFiles() throws Exception {
        FileBrowserActivity b = browse("big.bin.001", "big.bin.002");
        tap(b, "big.bin.001");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog join = ShadowDialog.getLatestDialog();
        assertFalse(join.findViewById(R.id.newNameEd).isShown() || join.findViewById(R.id.progressCancelBtn).isShown());
        join.findViewById(R.id.joinOkBtn).performClick();
        File joined = new File(b.currentDir, "big.bin");
        waitFor(() -> joined.length() == "big.bin.001big.bin.002".length());
        assertEquals("big.bin.001big.bin.002", new String(Files.readAllBytes(joined.toPath()), "UTF-8"));
    }

    /** The files opened from the browser are listed on the History tab. */
    @Test
    public void historyListsTheOpenedFiles() throws Exception {
        FileBrowserActivity b = browse("memo.txt", "song.mp3");
        // The device has a music app, which the browser hands songs to.
        ComponentName player = new ComponentName("com.example.music", "com.example.music.Player");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addCategory(Intent.CATEGORY_DEFAULT);
        audio.addDataType("audio/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(player, audio);
        tap(b, "memo.txt");
        Thread.sleep(1100); // the browser opens one file per second
        tap(b, "song.mp3");
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().historyButton.performClick();
        waitFor(() -> main.getCurrentActivity() instanceof HistoryActivity
                && ((HistoryActivity) main.getCurrentActivity()).listView.getAdapter().getCount() == 2);
    }

    /** Once the History tab's list has loaded, its Loading dialog is gone. */
    @Test
    public void historyLoadingDialogEndsWithTheLoad() throws Exception {
        FileBrowserActivity b = browse("memo.txt");
        tap(b, "memo.txt");
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().historyButton.performClick();
        HistoryActivity history = (HistoryActivity) main.getCurrentActivity();
        waitFor(() -> history.listView.getAdapter().getCount() == 1);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** "New way" in the toolbar's media scan question takes the old way's check and is kept: no mount broadcast, and the next question opens on it. */
    @Test
    public void mediaScanQuestionTakesTheNewWay() throws Exception {
        browse("a.jpg");
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().mediaScanButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.byNewRadio).performClick();
        assertFalse(((CompoundButton) ask.findViewById(R.id.byOldRadio)).isChecked());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .noneMatch(sent -> Intent.ACTION_MEDIA_MOUNTED.equals(sent.getAction())));
        Thread.sleep(600);
        main.getToolbarLayout().mediaScanButton.performClick();
        assertTrue(((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.byNewRadio)).isChecked());
    }

    /**
     * A tap on a self-extracting 7z .exe (a program stub, then the archive), after the one-time unzip guide,
     * extracts its files, those in folders into their folders.
     */
    @Test
    public void extractsASelfExtracting7z() throws Exception {
        FileBrowserActivity b = browse("setup.exe");
        File src = Files.createTempDirectory("sfx").toFile();
        Files.write(new File(src, "inner.txt").toPath(), "hello\n".getBytes("UTF-8"));
        assertTrue(new File(src, "docs").mkdir());
        Files.write(new File(src, "docs/more.txt").toPath(), "more".getBytes("UTF-8"));
        File archive = new File(src, "a.7z");
        SevenZipCompressor compressor = new SevenZipCompressor();
        compressor.checkArchivePath(archive.getPath());
        assertEquals(0, compressor.compress(5, "", 0, new ArrayList<>(Arrays.asList(src + "/inner.txt", src + "/docs"))));
        try (FileOutputStream out = new FileOutputStream(new File(b.currentDir, "setup.exe"))) {
            out.write("MZ a program".getBytes("UTF-8"));
            out.write(Files.readAllBytes(archive.toPath()));
        }
        tap(b, "setup.exe");
        // The first extraction of the app's life shows the unzip guide once; the user reads it and taps again.
        Intent[] guide = new Intent[1];
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog
                || (guide[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (guide[0] != null) {
            Robolectric.buildActivity(HelpUseGuideAct.class, guide[0]).setup();
            Thread.sleep(1100); // the browser opens one file per second
            tap(b, "setup.exe");
        }
        // ready when it names the folder it will create, as the user sees before tapping OK
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UnZipBrowserDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.folderCreateChkbx)).getText().toString().contains(File.separator));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        File inner = new File(b.currentDir, "setup/inner.txt"), more = new File(b.currentDir, "setup/docs/more.txt");
        waitFor(() -> inner.length() == 6 && more.length() == 4);
    }

    /** In select mode the bottom bar's "More" offers extract, which opens the batch unzip of the selected archives, under its title. */
    @Test
    public void selectionMenuOpensTheBatchUnzip() throws Exception {
        batchUnzip(browse("a.zip", "b.zip", "c.txt"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BatchUnZipDialog);
        assertTitled(ShadowDialog.getLatestDialog(), main.getString(R.string.unzip));
    }

    /** The dialog draws the title it sets (over the browser's NoActionBar host it was left undrawn). */
    public static void assertTitled(Dialog dialog, String text) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.title);
        assertTrue(title != null && title.isShown());
        assertEquals(text, title.getText().toString());
    }

    /** Select mode, a.zip and b.zip tapped, "More" > extract. */
    private void batchUnzip(FileBrowserActivity b) throws Exception {
        selectionMore(b, R.string.popup_menitem_extractzip, "a.zip", "b.zip");
    }

    /** Select mode, the named rows tapped, then the bottom bar's "More" > the entry of this text. */
    private void selectionMore(FileBrowserActivity b, int entry, String... names) throws Exception {
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().checkButton.performClick();
        for (String name : names) tap(b, name);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bar = b.bottomMenuBar.findViewById(R.id.menuContainer);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ArrayList<View> found = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(found, b.getString(entry), View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /** With an archive and an image selected, the bottom bar's "More" popup offers "open comic" once, not twice. */
    @Test
    public void selectionOfArchiveAndImageOffersOpenComicOnce() throws Exception {
        FileBrowserActivity b = browse("a.zip", "p.jpg");
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().checkButton.performClick();
        tap(b, "a.zip");
        tap(b, "p.jpg");
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup bar = b.bottomMenuBar.findViewById(R.id.menuContainer);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ArrayList<View> found = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(found, b.getString(R.string.popup_menitem_open_comic), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /** The spinner's entry of this text, picked. */
    public static void pickEntry(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) if (text.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Batch rename: sorted by date, Add prefix, Add suffix, Replace and Number give the files their new names on disk. */
    @Test
    public void batchRenameCommandsAndSortGiveTheNewNames() throws Exception {
        FileBrowserActivity b = browse("docs/");
        File dir = new File(b.currentDir, "docs");
        long time = System.currentTimeMillis();
        for (String name : new String[] {"b.txt", "c.txt", "a.txt"}) { // the oldest first
            Files.write(new File(dir, name).toPath(), name.getBytes("UTF-8"));
            assertTrue(new File(dir, name).setLastModified(time += 60000));
        }
        tap(b, "docs");
        waitFor(() -> dir.equals(b.currentDir) && b.listAdapter.items.size() == 4);
        selectionMore(b, R.string.popup_menitem_batchfilerename2, "a.txt", "b.txt", "c.txt");
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(R.id.listview);
        pickEntry(d.findViewById(R.id.sortSpinner), b.getString(R.string.sort_by_date));
        waitFor(() -> rows.getAdapter().getCount() == 3 && "b.txt".equals(rowName(rows, 0)) && "a.txt".equals(rowName(rows, 2)));
        String[][] commands = {{"Add prefix", "p"}, {"Add suffix", "s"}, {"Replace", "p", "q"}, {"Number", "1", "#"}};
        for (String[] command : commands) {
            pickEntry(d.findViewById(R.id.cmdTypeSpinner), command[0]);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            if (command.length == 2) {
                ((EditText) ask.findViewById(R.id.et_input)).setText(command[1]);
            } else {
                ((EditText) ask.findViewById(command[0].equals("Replace") ? R.id.findEdit : R.id.startNumEdit)).setText(command[1]);
                ((EditText) ask.findViewById(command[0].equals("Replace") ? R.id.replaceEdit : R.id.numFormatEdit)).setText(command[2]);
                shadowOf(Looper.getMainLooper()).idle();
                // the numbering example stands in from the dialog's edge; the count of the text to find stands beside its field
                boolean number = command[0].equals("Number");
                int[] edge = new int[2], text = new int[2];
                ask.findViewById(number ? android.R.id.custom : R.id.findEdit).getLocationOnScreen(edge);
                ask.findViewById(number ? R.id.numberingExplainTv : R.id.findTextLenTv).getLocationOnScreen(text);
                assertTrue(text[0] > edge[0] + (number ? 0 : ask.findViewById(R.id.findEdit).getWidth()));
            }
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        d.findViewById(R.id.okBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Arrays.equals(new String[] {"qas3.txt", "qbs1.txt", "qcs2.txt"}, sortedNames(dir)));
    }

    /** Batch rename: Keep only digits on one checked row and Remove names on the other give those new names on disk. */
    @Test
    public void batchRenameKeepsDigitsOrRemovesNames() throws Exception {
        FileBrowserActivity b = browse("img_012.jpg", "notes.txt");
        selectionMore(b, R.string.popup_menitem_batchfilerename2, "img_012.jpg", "notes.txt");
        Dialog d = ShadowDialog.getLatestDialog();
        ListView rows = d.findViewById(R.id.listview);
        waitFor(() -> rows.getAdapter().getCount() == 2 && "img_012.jpg".equals(rowName(rows, 0)));
        rows.performItemClick(null, 1, 1); // notes.txt unchecked
        pickEntry(d.findViewById(R.id.cmdTypeSpinner), "Keep only digits");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.performItemClick(null, 0, 0); // img_012.jpg unchecked, notes.txt checked
        rows.performItemClick(null, 1, 1);
        pickEntry(d.findViewById(R.id.cmdTypeSpinner), "Remove names");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows.performItemClick(null, 0, 0); // both checked for the rename
        d.findViewById(R.id.okBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Arrays.equals(new String[] {".txt", "012.jpg"}, sortedNames(b.currentDir)));
    }

    private static String rowName(ListView rows, int position) {
        return ((org.test.flashtest.browser.dialog.BatchFileRenameDialog2.FileItem) rows.getAdapter().getItem(position)).name;
    }

    private static String[] sortedNames(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** The batch unzip's Select folder opens the folder picker, whose cells show the folders' names, under its title. */
    @Test
    public void batchUnzipFolderPickerShowsTheNames() throws Exception {
        FileBrowserActivity b = browse("a.zip", "b.zip", "sub/");
        batchUnzip(b);
        ShadowDialog.getLatestDialog().findViewById(R.id.unzipFolderBtn).performClick();
        // the title says what the folder is for (the browser's NoActionBar host gave the picker none)
        assertTitled(ShadowDialog.getLatestDialog(), String.format(b.getString(R.string.explorer_select_target_folder), b.getString(R.string.unzip)));
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2); // "..", sub
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("sub", ((TextView) cell.findViewById(R.id.folderName)).getText().toString());
    }

    /** The folder picker (batch unzip > Select folder), a grid at first: List in its options shows the folders as a list, and holds after a new start. */
    @Test
    public void folderPickerKeepsItsListAfterANewStart() throws Exception {
        batchUnzip(browse("a.zip", "b.zip", "sub/"));
        ShadowDialog.getLatestDialog().findViewById(R.id.unzipFolderBtn).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        waitFor(() -> shows(picker.findViewById(R.id.gridview), "sub"));
        picker.findViewById(R.id.optionBtn).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        pickEntry(options.findViewById(R.id.viewTypeSpn), "List");
        options.findViewById(R.id.ok).performClick();
        waitFor(() -> shows(picker.findViewById(R.id.listview), "sub"));

        // a new start: the user's screens are gone with the process, and the system creates the application again,
        // which reads the stored settings
        ShadowHostInstrumentation.leaveScreens();
        InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(RuntimeEnvironment.getApplication());
        batchUnzip(browse("a.zip", "b.zip", "sub/"));
        ShadowDialog.getLatestDialog().findViewById(R.id.unzipFolderBtn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> shows(again.findViewById(R.id.listview), "sub"));
    }

    /** The long-press question, answered once, is not asked again; the next long press opens the menu. */
    @Test
    public void longPressQuestionIsAskedOnce() throws Exception {
        FileBrowserActivity b = browse("a.txt", "b.txt");
        press(b, "a.txt", "a.txt");
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.longpress_choice_question), shadowOf(asked).getMessage().toString());
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel(); // back, off the menu
        Thread.sleep(600); // the menu takes one choice per half second
        press(b, "b.txt", "b.txt");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == asked);
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.titleTv); // its title bar names the file
        assertTrue(title.isShown() && "b.txt".equals(title.getText().toString()));
    }

    /**
     * Copy in a new window onto a folder that holds the name: "Overwrite" replaces the file there,
     * then "Rename" copies it beside the file under a new name.
     */
    @Test
    public void copyOntoAnExistingFileOverwritesOrRenames() throws Exception {
        FileBrowserActivity b = browse("dst/", "dst/a.txt", "a.txt");
        File dst = new File(b.currentDir, "dst");
        for (String choice : new String[] {"Overwrite", "Rename"}) {
            menu(b, "a.txt", 16);
            ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            FileCopyMoveActivity copy = Robolectric.buildActivity(FileCopyMoveActivity.class, next).setup().get();
            ListView folders = copy.findViewById(R.id.fileListView);
            waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 3);
            folders.performItemClick(null, 1, 1); // dst
            waitFor(() -> folders.getAdapter().getCount() == 2);
            Spinner type = copy.findViewById(R.id.copyTypeSpinner);
            for (int i = 0; i < type.getCount(); i++) if (choice.equals(type.getItemAtPosition(i))) type.setSelection(i);
            copy.findViewById(R.id.copyOkBtn).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            waitFor(() -> progress.findViewById(R.id.openBtn).isEnabled());
            progress.findViewById(R.id.cancelBtn).performClick();
        }
        File[] copies = dst.listFiles();
        assertEquals(2, copies.length);
        for (File f : copies) assertEquals("a.txt", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
    }

    /** Compress with the level "0" picked in the create dialog stores the file uncompressed, and the next dialog offers it again. */
    @Test
    public void createZipTakesThePickedLevel() throws Exception {
        FileBrowserActivity b = browse("a.txt");
        Files.write(new File(b.currentDir, "a.txt").toPath(), new byte[4096]);
        menu(b, "a.txt", 24);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.compressLevelSpn) != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner level = d.findViewById(R.id.compressLevelSpn);
        for (int i = 0; i < level.getCount(); i++) if ("0".equals(level.getItemAtPosition(i).toString())) level.setSelection(i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File zip = new File(b.currentDir, "a.zip");
        long[] stored = new long[1];
        waitFor(() -> {
            try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
                stored[0] = z.getEntry("a.txt").getCompressedSize();
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        assertTrue("compressed to " + stored[0], stored[0] >= 4096);
        // the next create dialog opens on the level picked last
        menu(b, "a.txt", 24);
        waitFor(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().findViewById(R.id.compressLevelSpn) != null);
        assertEquals("0", ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.compressLevelSpn)).getSelectedItem().toString());
    }

    /** Compress with "Run in background" unchecked: the progress dialog shows under its title and makes the zip. */
    @Test
    public void createZipInTheForegroundShowsItsTitledProgress() throws Exception {
        FileBrowserActivity b = browse("a.txt");
        menu(b, "a.txt", 24);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.backGroundChkbx) != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.backGroundChkbx).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File zip = new File(b.currentDir, "a.zip");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ZipProgressDialogEx && !ShadowDialog.getLatestDialog().isShowing() && zip.length() > 0);
        // it closes by itself once the zip is made; its window had the title
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.title);
        assertTrue(title != null && title.getVisibility() == View.VISIBLE);
        assertEquals(b.getString(R.string.do_archive), title.getText().toString());
    }

    /** The create dialog's split size and password fields stand in their boxes, which jar (no split, no password) hides. */
    @Test
    public void createZipHidesSplitAndPasswordFieldsForJar() throws Exception {
        FileBrowserActivity b = browse("a.txt");
        menu(b, "a.txt", 24);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.typeSpinner) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.findViewById(R.id.sizeEt).isShown() && d.findViewById(R.id.passwordChk).isShown());
        Spinner types = d.findViewById(R.id.typeSpinner);
        for (int i = 0; i < types.getCount(); i++) if ("jar".equals(types.getItemAtPosition(i).toString())) types.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.findViewById(R.id.sizeEt).isShown());
        assertFalse(d.findViewById(R.id.sizeUnitSpn).isShown());
        assertFalse(d.findViewById(R.id.passwordChk).isShown());
    }

    /** Open as, on a file whose content is a JPEG, shows the types with its guess and the button that renames the file to .jpg. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void openAsGuessesTheTypeAndChangesTheExtension() throws Exception {
        FileBrowserActivity b = browse("clip.dat");
        Files.write(new File(b.currentDir, "clip.dat").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F', 0});
        menu(b, "clip.dat", 22);
        Dialog openAs = ShadowDialog.getLatestDialog();
        ListView types = openAs.findViewById(R.id.listview);
        waitFor(() -> types.getChildCount() > 1 && ((TextView) types.getChildAt(1).findViewById(R.id.label)).getText().toString().contains(".jpg"));
        assertOnScreen(types.getChildAt(1)); // Image, with the guess
        assertOnScreen(openAs.findViewById(R.id.changeFileExtBtn));
        openAs.findViewById(R.id.changeFileExtBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(b.currentDir, "clip.jpg").exists());
    }

    /** Start page menu > Settings > File open: with "Open images with the image viewer" unticked, a tapped picture goes to the other apps' viewers. */
    @Test
    public void imageViewerSettingSendsPicturesToOtherApps() throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        shadowOf(start).clickMenuItem(R.id.preference);
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class, shadowOf(start).getNextStartedActivity()).setup().get();
        tapPreference(hub, "pref_fileopen_screen");
        MainPreferences open = Robolectric.buildActivity(MainPreferences.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        tapPreference(open, "PREF_OPEN_WITH_IMG_KEY");
        waitFor(() -> !AppSettings.getInstance().openWithImage);
        // another app's image viewer is installed
        ComponentName viewerApp = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(start.getPackageManager()).addActivityIfNotPresent(viewerApp);
        IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        shadowOf(start.getPackageManager()).addIntentFilterForActivity(viewerApp, images);
        FileBrowserActivity b = browse(start, "a.png");
        int pos = row(b, "a.png");
        b.listView.performItemClick(rowView(b, "a.png"), pos, pos);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooserActivityEx.class.getName(), chooser.getComponent().getClassName());
        assertEquals("image/png", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /** Start page menu > Settings > File browser > Home folder: the folder picker. */
    private static CmdBrowserDialog homeFolderPicker() throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        shadowOf(start).clickMenuItem(R.id.preference);
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class, shadowOf(start).getNextStartedActivity()).setup().get();
        tapPreference(hub, "pref_filebrowser_screen");
        FileBrowserPreference settings = Robolectric.buildActivity(FileBrowserPreference.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        tapPreference(settings, "fb_home_dir");
        return (CmdBrowserDialog) ShadowDialog.getLatestDialog();
    }

    /** The folder picker of the Home folder setting lists the folders in its room, in dark text on its light window; its filter field has a hint. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void homeFolderPickerShowsTheFoldersInDarkText() throws Exception {
        File mine = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
        assertTrue(mine.mkdirs());
        CmdBrowserDialog picker = homeFolderPicker();
        GridView grid = picker.findViewById(R.id.gridview);
        TextView[] cell = new TextView[1];
        waitFor(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (mine.getName().equals(((FileItem) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i)).name)) cell[0] = grid.getChildAt(i).findViewById(R.id.folderName);
            }
            return cell[0] != null;
        });
        assertOnScreen((View) cell[0].getParent());
        assertTrue(Color.luminance(cell[0].getCurrentTextColor()) < 0.5f);
        assertEquals(Color.BLACK, ((TextView) ((Spinner) picker.findViewById(R.id.shortCutSpinner)).getSelectedView()).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.currentDir)).getChildAt(0)).getChildAt(0)).getCurrentTextColor());
        // its filter field, opened, says what it takes
        picker.findViewById(R.id.filterIv).performClick();
        TextView filter = picker.findViewById(R.id.filterEd);
        assertTrue(filter.isShown());
        assertEquals(picker.getContext().getString(R.string.search_menu_filter), String.valueOf(filter.getHint()));
    }

    /** A home folder the user picked and has since removed: the Home folder picker opens on the storage and lists its folders. */
    @Test
    public void homeFolderPickerOfARemovedFolderOpensOnTheStorage() throws Exception {
        File mine = new File(Environment.getExternalStorageDirectory(), "mine" + System.nanoTime());
        File removed = new File(mine, "removed");
        assertTrue(removed.mkdirs());
        CmdBrowserDialog picker = homeFolderPicker();
        GridView grid = picker.findViewById(R.id.gridview);
        for (String name : new String[] {mine.getName(), removed.getName()}) {
            waitFor(() -> listed(grid, name));
            int pos = CloudTestSupport.row(grid.getAdapter(), name);
            grid.performItemClick(null, pos, pos);
        }
        waitFor(() -> !listed(grid, removed.getName())); // the picker is in the folder
        picker.findViewById(R.id.ok).performClick();
        assertTrue(removed.delete());
        GridView again = homeFolderPicker().findViewById(R.id.gridview);
        waitFor(() -> listed(again, mine.getName()));
    }

    private static boolean listed(GridView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) if (name.equals(((FileItem) grid.getItemAtPosition(i)).name)) return true;
        return false;
    }

    /** The folder picker's Search place finds a folder by its name; the found folder, picked, opens in the picker. */
    @Test
    public void folderPickerFindsAFolderByName() throws Exception {
        File mine = new File(Environment.getExternalStorageDirectory(), "deep/mine" + System.nanoTime());
        assertTrue(mine.mkdirs());
        CmdBrowserDialog picker = homeFolderPicker();
        Spinner places = picker.findViewById(R.id.shortCutSpinner);
        waitFor(() -> places.getTag() != null); // the picker has shown its folder
        for (int i = 0; i < places.getCount(); i++) {
            if (((ShortCutItem) places.getItemAtPosition(i)).type == ShortCutItem.ShortCutType.SEARCH_FOLDER) places.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView name = picker.findViewById(R.id.folderSearchEd);
        assertTrue(name.isShown());
        name.setText(mine.getName());
        waitFor(() -> name.getAdapter() != null && name.getAdapter().getCount() == 1);
        name.setListSelection(0);
        name.performCompletion();
        waitFor(() -> mine.getAbsolutePath().equals(((ShortCutItem) places.getSelectedItem()).path));
    }

    /** The folder picker's filter: a finger on its next-match arrow, beside the field, moves the grid on to the next folder holding the name; closing the filter hides both. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void folderPickerFilterArrowMovesToTheNextMatch() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        for (String name : new String[] {"bfind", "dfind"}) assertTrue(new File(root, name).mkdirs());
        for (int i = 10; i < 40; i++) assertTrue(new File(root, "a" + i).mkdir() && new File(root, "c" + i).mkdir());
        CmdBrowserDialog picker = homeFolderPicker();
        GridView folders = picker.findViewById(R.id.gridview);
        waitFor(() -> folders.getCount() > 62);
        picker.findViewById(R.id.filterIv).performClick();
        ((EditText) picker.findViewById(R.id.filterEd)).setText("find");
        ArrayList<View> arrow = new ArrayList<>();
        waitFor(() -> shows(folders, "bfind") && !shows(folders, "dfind") && picker.findViewById(R.id.filterMoveLayout).isShown());
        folders.getRootView().findViewsWithText(arrow, picker.getContext().getString(R.string.search_next), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View next = arrow.get(0);
        assertOnScreen(next);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            next.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + next.getWidth() / 2f, at[1] + next.getHeight() / 2f, 0));
        }
        waitFor(() -> shows(folders, "dfind"));
        picker.findViewById(R.id.filterIv).performClick();
        assertFalse(next.isShown() || picker.findViewById(R.id.filterEd).isShown());
    }

    /** Start page menu > Settings > File browser > View type: the given choice. */
    public static void chooseViewType(StartPageActivity start, String choice) throws Exception {
        shadowOf(start).clickMenuItem(R.id.preference);
        AllPreferences hub = Robolectric.buildActivity(AllPreferences.class, shadowOf(start).getNextStartedActivity()).setup().get();
        tapPreference(hub, "pref_filebrowser_screen");
        PreferenceActivity fb = Robolectric.buildActivity(FileBrowserPreference.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        tapPreference(fb, "fb_viewtype");
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < choices.getCount(); i++) if (choice.equals(choices.getItemAtPosition(i).toString())) choices.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the start page takes one tap per 300 ms
    }

    /** The rows of a list or grid on the screen show this name. */
    public static boolean shows(View rows, String name) {
        ArrayList<View> found = new ArrayList<>();
        rows.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return rows.isShown() && !found.isEmpty();
    }

    /** Settings > File browser > View type: Grid opens the file browser and, after a new start, the root explorer as grids of their rows, List as a list. */
    @Test
    public void viewTypeSettingOpensTheBrowsersAsAGridOrAList() throws Exception {
        String mine = "photos"; // a folder of the user's, short enough for a grid's label
        assertTrue(new File(Environment.getExternalStorageDirectory(), mine).mkdirs());
        StartPageActivity first = StartPageActivityTest.start();
        chooseViewType(first, "Grid");
        first.findViewById(R.id.sdcard_layout).performClick();
        main = Robolectric.buildActivity(ScrollMain.class, shadowOf(first).getNextStartedActivity()).setup().get();
        Activity b = main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> shows(b.findViewById(R.id.grid_list), mine));
        assertFalse(b.findViewById(R.id.list).isShown());
        // a new start, which reads the stored view type
        ShadowHostInstrumentation.leaveScreens();
        InstrumentationRegistry.getInstrumentation().callApplicationOnCreate(RuntimeEnvironment.getApplication());
        StartPageActivity start = StartPageActivityTest.start();
        start.findViewById(R.id.rootexplorer_tv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        RootFileActGroup group = Robolectric.buildActivity(RootFileActGroup.class, shadowOf(start).getNextStartedActivity()).setup().get();
        Activity root = group.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> shows(root.findViewById(R.id.grid_list), "etc")); // it opens on "/"

        chooseViewType(start, "List");
        start.findViewById(R.id.sdcard_layout).performClick();
        main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        Activity list = main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> shows(list.findViewById(R.id.list), mine));
        assertFalse(list.findViewById(R.id.grid_list).isShown());
    }

    private static void tapPreference(PreferenceActivity screen, String key) {
        ListView rows = screen.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) rows.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaving select mode by the toolbar's select button takes the selection's bottom bar away. */
    @Test
    public void leavingSelectModeHidesTheSelectionBar() throws Exception {
        FileBrowserActivity b = browse("c.txt");
        Thread.sleep(600); // the toolbar takes one tap per half second
        main.getToolbarLayout().checkButton.performClick();
        tap(b, "c.txt");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, b.bottomMenuBar.getVisibility());
        Thread.sleep(600);
        main.getToolbarLayout().checkButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, b.bottomMenuBar.getVisibility());
    }

    /**
     * Start page > storage chooser > other drives > the USB drive: the first time, the app asks for the drive's
     * tree, which the user grants in the system's picker.
     */
    public static void openUsbDrive(StartPageActivity start) {
        start.findViewById(R.id.dropdownIv).performClick();
        pick(start.getString(R.string.otg_other_drives));
        pick(ExternalStorageProvider.VOLUME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the start page takes one tap per 300 ms
    }

    public static void grantUsbDrive(StartPageActivity start) {
        openUsbDrive(start);
        Intent asked = shadowOf(start).getNextStartedActivity();
        assertEquals(OTGFileActivity.class.getName(), asked.getComponent().getClassName());
        OTGFileActivity ask = Robolectric.buildActivity(OTGFileActivity.class, asked).setup().get();
        ask.findViewById(R.id.okBtn).performClick();
        Intent picker = shadowOf(ask).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(ask).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ExternalStorageProvider.tree()));
        assertTrue(ask.isFinishing());
    }

    /** The given files on the USB drive, whose tree the user grants; then the drive, opened again, in the browser. */
    private FileBrowserActivity usbDrive(String... names) throws Exception {
        for (String name : names) {
            Files.write(new File(ExternalStorageProvider.folder(), name).toPath(), name.getBytes("UTF-8"));
        }
        StartPageActivity start = StartPageActivityTest.start();
        grantUsbDrive(start);
        openUsbDrive(start);
        main = Robolectric.buildActivity(ScrollMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
        FileBrowserActivity b = (FileBrowserActivity) main.getLocalActivityManager().getCurrentActivity();
        waitFor(() -> b.currentDir instanceof OtgFile);
        return b;
    }

    /** After the USB drive's tree is granted, Copy in a new window copies a file to the drive picked there. */
    @Test
    public void copiesToTheUsbDrive() throws Exception {
        assertTrue(new File(ExternalStorageProvider.folder(), "on drive.txt").createNewFile());
        StartPageActivity start = StartPageActivityTest.start();
        grantUsbDrive(start);
        FileBrowserActivity b = browse(start, "c.txt");
        menu(b, "c.txt", 16);
        ShadowDialog.getLatestDialog().findViewById(R.id.popupWindowLayout).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileCopyMoveActivity copy = Robolectric.buildActivity(FileCopyMoveActivity.class, next).setup().get();
        ListView folders = copy.findViewById(R.id.fileListView);
        waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0); // the copy screen lists its folder
        Spinner places = copy.findViewById(R.id.shortCutSpinner);
        for (int i = 0; i < places.getCount(); i++) {
            if (((ShortCutItem) places.getItemAtPosition(i)).name.equals(ExternalStorageProvider.VOLUME)) places.setSelection(i);
        }
        waitFor(() -> folders.getAdapter().getCount() == 1 && "on drive.txt".equals(((FileItem) folders.getAdapter().getItem(0)).name));
        copy.findViewById(R.id.copyOkBtn).performClick();
        waitFor(() -> new File(ExternalStorageProvider.folder(), "c.txt").length() == 5);
    }

    /** Rename on the USB drive renames the file there. */
    @Test
    public void renamesOnTheUsbDrive() throws Exception {
        FileBrowserActivity b = usbDrive("old.txt");
        menu(b, "old.txt", 20);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.edit_file_name)).setText("new.txt");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(ExternalStorageProvider.folder(), "new.txt").exists());
        assertFalse(new File(ExternalStorageProvider.folder(), "old.txt").exists());
    }

    /** Delete on the USB drive deletes the file there. */
    @Test
    public void deletesOnTheUsbDrive() throws Exception {
        FileBrowserActivity b = usbDrive("gone.txt", "keep.txt");
        menu(b, "gone.txt", 19);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !new File(ExternalStorageProvider.folder(), "gone.txt").exists());
        assertTrue(new File(ExternalStorageProvider.folder(), "keep.txt").exists());
    }

    /** Cancel while a file on the USB drive is copied for opening removes the part copied. */
    @Test
    public void cancellingTheCopyOfAUsbDriveFileRemovesThePartCopied() throws Exception {
        Files.write(new File(ExternalStorageProvider.folder(), "big.txt").toPath(), new byte[64 << 20]);
        FileBrowserActivity b = usbDrive();
        File copy = new File(((OtgFile) b.listAdapter.items.get(row(b, "big.txt") - b.listView.getHeaderViewsCount()).file).getCopyedFilePathOnSD());
        tap(b, "big.txt");
        long end = System.currentTimeMillis() + 30000;
        while (copy.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !copy.exists());
    }

    /** A video on the USB drive asks how to play it; the user's answer closes the question. */
    @Test
    public void playingAVideoOnTheUsbDriveClosesTheQuestion() throws Exception {
        FileBrowserActivity b = usbDrive("clip.mp4");
        tap(b, "clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.execBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
    }
}
