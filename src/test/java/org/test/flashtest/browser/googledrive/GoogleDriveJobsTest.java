package org.test.flashtest.browser.googledrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.StartPageToolsTest;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.FileBrowserUserPathTest;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import model.FileItem;

import net.lingala.zip4j.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.answer;
import static org.test.flashtest.browser.CloudTestSupport.pickMenuItem;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** Jobs on the Google Drive screen, against the loopback Drive server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest extends GoogleDriveScreen {
    /** Opened by the cloud dialog's Google Drive row, the Drive lists the server's root. */
    @Test
    public void listsTheRootAndOpensAFolder() throws Exception {
        assertEquals("Photos,notes.txt,", names());
        // the picked account is kept for the next start
        assertEquals("user@localhost", browser.getSharedPreferences("prefs_googledrive", 0).getString("ACCESS_ACCOUNT_NAME", null));
        ListView list = browser.findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        waitUntil(() -> names().contains("cat.txt"));
        assertEquals("/photos", browser.currentPath.toLowerCase());
    }

    /** The toolbar's sort dialog orders by size, largest first; the check button, a tap and the menu's "select all" select rows. */
    @Test
    public void sortsAndSelects() throws Exception {
        Files.write(new File(cloud, "a.txt").toPath(), "x".getBytes());
        tapTab(13); // refresh
        waitUntil(() -> names().equals("Photos,a.txt,notes.txt,"));
        tapTab(14);
        CloudTestSupport.sortBy(R.id.bySizeRadio, false);
        waitUntil(() -> names().equals("Photos,notes.txt,a.txt,"));

        tapTab(12);
        openRow("a.txt");
        TextView count = browser.findViewById(R.id.selectedFileCntTv);
        assertEquals("1", count.getText().toString());
        assertTrue(((FileItem) browser.listAdapter.getItem(row("a.txt"))).selected);
        shadowOf(host.get()).clickMenuItem(R.id.selectall);
        assertEquals("3", count.getText().toString());
    }

    /** The host's toolbar (create folder, upload, download, delete, account) is on the screen, below the pages. */
    @Test
    public void toolbarIsOnTheScreen() {
        CloudTestSupport.assertToolbarOnScreen(host.get());
    }

    /** The list (the OneDrive browser's layout too) fills the page under the path bar and draws its rows. */
    @Test
    public void listShowsItsRows() throws Exception {
        ListView list = browser.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 2);
        StartPageToolsTest.assertOnScreen(list.getChildAt(1));
    }

    /** With Settings > File browser > View type at Grid, the Drive opens as a grid of its rows. */
    @Test
    public void viewTypeGridOpensTheDriveAsAGrid() throws Exception {
        FileBrowserUserPathTest.chooseViewType(StartPageActivityTest.start(), "Grid");
        GoogleDriveFileActGroup again = Robolectric.buildActivity(GoogleDriveFileActGroup.class, CloudTestSupport.openCloudFromFileBrowser(1)).setup().get();
        Activity drive = again.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> FileBrowserUserPathTest.shows(drive.findViewById(R.id.grid_list), "notes.txt"));
        ViewGroup grid = drive.findViewById(R.id.grid_list);
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(1).getTop()); // the first two cells side by side
        assertFalse(FileBrowserUserPathTest.shows(drive.findViewById(R.id.list), "notes.txt"));
    }

    /** A row's date stands right of its size (it was drawn over the icon and the size). */
    @Test
    public void rowShowsTheDateRightOfTheSize() throws Exception {
        ListView list = browser.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 2);
        View row = list.getChildAt(1);
        assertTrue(row.findViewById(R.id.file_info).getLeft() >= row.findViewById(R.id.file_size).getRight());
    }

    /** In an empty folder the list keeps its ".." row on the screen, with a note that the folder is empty. */
    @Test
    public void emptyFolderShowsItsUpRowAndANote() throws Exception {
        new File(cloud, "Empty").mkdir();
        tapTab(13); // refresh
        waitUntil(() -> names().contains("Empty"));
        openRow("Empty");
        TextView note = browser.findViewById(R.id.emptyView);
        waitUntil(note::isShown);
        assertEquals(browser.getString(R.string.msg_empty_folder_browser), note.getText().toString());
        StartPageToolsTest.assertOnScreen(note);
        StartPageToolsTest.assertOnScreen(((ListView) browser.findViewById(R.id.list)).getChildAt(0));
    }

    /** The root, which has no ".." row, holding a single entry shows no note that the folder is empty. */
    @Test
    public void rootWithOneEntryShowsNoEmptyNote() throws Exception {
        assertTrue(new File(cloud, "notes.txt").delete());
        tapTab(13); // refresh
        waitUntil(() -> names().equals("Photos,"));
        assertFalse(browser.findViewById(R.id.emptyView).isShown());
    }

    /** The long-press menu's "see archive content" on a zip downloads it and shows its entries. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void seeArchiveContentShowsTheZipsEntries() throws Exception {
        try (ZipFile zip = new ZipFile(new File(cloud, "pack.zip"))) {
            zip.addFile(new File(cloud, "notes.txt"));
        }
        tapTab(13); // refresh
        ListView list = browser.findViewById(R.id.list);
        waitUntil(() -> names().contains("pack.zip") && list.getChildCount() == 3); // the rows are drawn, which reads the zip's type
        browser.onItemLongPress(row("pack.zip"));
        pickMenuItem(browser.getString(R.string.popup_menitem_see_content_zip));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof SevenZipPreviewDialog);
        ListView entries = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        waitUntil(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 1);
    }

    /** The filter button shows its picture; the filter's next-match arrow stands beside the filter field; a finger on it moves the list on to the next name that matches. */
    @Test
    @Config(qualifiers = "w480dp-h800dp") // the start command's screen
    public void filterArrowMovesToTheNextMatch() throws Exception {
        for (String name : new String[] {"find1.txt", "find2.txt"}) Files.write(new File(cloud, name).toPath(), "x".getBytes());
        for (int i = 10; i < 40; i++) Files.write(new File(cloud, "z" + i + ".txt").toPath(), "x".getBytes());
        tapTab(13); // refresh
        waitUntil(() -> names().contains("z39.txt"));
        assertTrue("the filter button shows its picture before its first tap", ((ImageView) browser.findViewById(R.id.filterIv)).getDrawable() != null);
        browser.findViewById(R.id.filterIv).performClick();
        ((EditText) browser.findViewById(R.id.filterEd)).setText("find");
        ListView list = browser.findViewById(R.id.list);
        waitUntil(() -> later() && list.getFirstVisiblePosition() == row("find1.txt"));
        View next = browser.findViewById(R.id.filterMoveLayout);
        int[] at = new int[2];
        next.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            next.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + next.getWidth() / 2f, at[1] + next.getHeight() / 2f, 0));
        }
        waitUntil(() -> later() && list.getFirstVisiblePosition() == row("find2.txt"));
    }

    /** Lets the screen's short delays (the filter's start, the scroll to a match) pass. */
    private static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** A new folder under a name the folder holds is refused with a message, as on Dropbox. */
    @Test
    public void newFolderUnderATakenNameIsRefused() throws Exception {
        tapTab(16); // create folder
        answer(R.id.edit_name, "Photos");
        String refused = String.format(browser.getString(R.string.msg_exist_filename), "Photos");
        waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Photos,notes.txt,", names());
    }

    @Test
    public void folderTreeOpensAFolder() throws Exception {
        CloudTestSupport.tapTreeFolder(host.get(), "Photos");
        waitUntil(() -> "/photos".equalsIgnoreCase(browser.currentPath) && names().contains("cat.txt"));
    }

    /** The folder tree keeps a later folder whose name starts with an opened folder's name when the user comes back up into that folder. */
    @Test
    public void folderTreeKeepsASiblingWhenComingBackUp() throws Exception {
        new File(cloud, "Photos/Trips").mkdir();
        new File(cloud, "Photos2").mkdir();
        tapTab(13); // refresh
        waitUntil(() -> treeNames().contains("Photos2,"));
        CloudTestSupport.tapTreeFolder(host.get(), "Photos");
        waitUntil(() -> names().contains("Trips") && treeNames().contains("Trips,"));
        int selected = treeRowColour("Photos"); // the tree draws its current folder in this colour
        openRow("Trips");
        waitUntil(() -> browser.currentPath.toLowerCase().endsWith("/trips") && treeRowColour("Trips") == selected);
        openRow("..");
        // the tree's reload of the folder marks it current again
        waitUntil(() -> "/photos".equalsIgnoreCase(browser.currentPath) && treeRowColour("Photos") == selected);
        assertEquals("Photos,Trips,Photos2,", treeNames());
    }

    private int treeRowColour(String name) {
        ListView tree = host.get().findViewById(R.id.treeList);
        for (int i = 0; tree.getAdapter() != null && i < tree.getAdapter().getCount(); i++) {
            TextView row = tree.getAdapter().getView(i, null, tree).findViewById(R.id.nameTv);
            if (name.contentEquals(row.getText()))
                return row.getCurrentTextColor();
        }
        return 0;
    }

    private String treeNames() {
        ListView tree = host.get().findViewById(R.id.treeList);
        StringBuilder names = new StringBuilder();
        for (int i = 0; tree.getAdapter() != null && i < tree.getAdapter().getCount(); i++) {
            names.append(((TextView) tree.getAdapter().getView(i, null, tree).findViewById(R.id.nameTv)).getText()).append(',');
        }
        return names.toString();
    }

    @Test
    public void createsAndDeletesAFolder() throws Exception {
        // the host's new-folder button
        browser.showCreateFolderDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("Music");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names().contains("Music"));
        assertTrue(new File(cloud, "Music").isDirectory());
        // the row menu's delete, once confirmed
        for (Object o : browser.listAdapter.items) {
            if (((FileItem) o).name.equals("Music")) browser.deleteItem((FileItem) o);
        }
        waitUntil(() -> !names().contains("Music"));
        assertFalse(new File(cloud, "Music").exists());
    }

    /** Rename from the long-press menu, move and copy by the paste bar, the account and quota. */
    @Test
    public void renamesMovesCopiesAndShowsTheAccount() throws Exception {
        browser.onItemLongPress(row("notes.txt"));
        pickMenuItem(browser.getString(R.string.popup_menitem_rename));
        answer(R.id.et_input, "memo.txt");
        waitUntil(() -> names().contains("memo.txt"));

        browser.moveItem((FileItem) browser.listAdapter.getItem(row("memo.txt"))); // move
        openRow("Photos");
        waitUntil(() -> names().contains("cat.txt"));
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "Photos/memo.txt").isFile() && names().contains("memo.txt"));
        assertFalse(new File(cloud, "memo.txt").exists());

        browser.copyItem((FileItem) browser.listAdapter.getItem(row("cat.txt"))); // copy
        browser.openFolderAt("/", true);
        waitUntil(() -> !names().contains("memo.txt"));
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "cat.txt").isFile());
        assertTrue(new File(cloud, "Photos/cat.txt").isFile());

        browser.showAccountInfo();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Used Quota"));
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Local User"));
    }

    /** Upload a picked local file, download to a local folder, open in the editor and save back. */
}
