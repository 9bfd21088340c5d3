package org.test.flashtest.browser.dropbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivityTest;
import org.test.flashtest.browser.CloudTestSupport;
import org.test.flashtest.browser.FileBrowserUserPathTest;
import org.test.flashtest.tab.ToolbarButton;

import java.io.File;
import java.nio.file.Files;

import app.dropbox.browser.DropboxFileActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** Jobs on the Dropbox screen, against the loopback Dropbox server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest extends DropboxScreen {
    @Test
    public void listsTheRootAndOpensAFolder() throws Exception {
        assertEquals("Photos", browser.listAdapter.getItem(0).name);
        assertEquals("notes.txt", browser.listAdapter.getItem(1).name);

        tapRow(0);
        waitUntil(() -> browser.listAdapter.getCount() == 1);
        assertEquals("/Photos", browser.currentPath);
        assertEquals("cat.txt", browser.listAdapter.getItem(0).name);
    }

    /** Settings > File browser > View type Grid opens the Dropbox browser as a grid of its rows. */
    @Test
    public void viewTypeGridOpensDropboxAsAGrid() throws Exception {
        FileBrowserUserPathTest.chooseViewType(StartPageActivityTest.start(), "Grid");
        DropboxFileActGroup again = Robolectric.buildActivity(DropboxFileActGroup.class, CloudTestSupport.openCloudFromFileBrowser(0)).setup().get();
        Activity box = again.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> FileBrowserUserPathTest.shows(box.findViewById(R.id.dropbox_grid), "notes.txt"));
        assertFalse(FileBrowserUserPathTest.shows(box.findViewById(R.id.dropbox_list), "notes.txt"));
    }

    /** The host's toolbar (create folder, upload, download, delete, account) is on the screen, below the pages. */
    @Test
    public void toolbarIsOnTheScreen() {
        CloudTestSupport.assertToolbarOnScreen(group);
    }

    /** A moved file and a downloaded folder keep the case of their names. */
    @Test
    public void movedAndDownloadedNamesKeepTheirCase() throws Exception {
        Files.write(new File(cloud, "README-renamed.md").toPath(), "read".getBytes());
        tapTab(13); // refresh
        waitUntil(() -> browser.listAdapter.getCount() == 3);
        longPressRow(CloudTestSupport.row(browser.listAdapter, "README-renamed.md"));
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_move));
        tapRow(0); // Photos
        waitUntil(() -> browser.listAdapter.getCount() == 1);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> browser.listAdapter.getCount() == 2);
        assertTrue(new File(cloud, "Photos/README-renamed.md").isFile());

        browser.onBackPressed();
        waitUntil(() -> "Photos,notes.txt,".equals(CloudTestSupport.names(browser.listAdapter)));
        browser.listAdapter.getItem(0).selected = true; // Photos
        tapTab(18); // download, to the default folder Temp
        CloudTestSupport.answer(0, null);
        File temp = new File(Environment.getExternalStorageDirectory(), "Temp");
        waitUntil(() -> new File(temp, "Photos/README-renamed.md").length() == 4 && new File(temp, "Photos/cat.txt").length() == 4);
    }

    /** The toolbar's sort steps through name, date and size; its check button lets taps select rows. */
    @Test
    public void sortsAndSelectsFromTheToolbar() throws Exception {
        File big = new File(cloud, "big.txt");
        Files.write(big.toPath(), new byte[100]);
        big.setLastModified(946684800000L); // the oldest
        tapTab(13); // refresh
        waitUntil(() -> "Photos,big.txt,notes.txt,".equals(CloudTestSupport.names(browser.listAdapter)));
        tapTab(14); // by date, newest first
        assertEquals("Photos,notes.txt,big.txt,", CloudTestSupport.names(browser.listAdapter));
        tapTab(14); // by size, largest first
        assertEquals("Photos,big.txt,notes.txt,", CloudTestSupport.names(browser.listAdapter));

        tapTab(12);
        ToolbarButton check = group.findViewById(12);
        assertTrue(check.isChecked());
        tapRow(0); // the folder is selected, not opened
        tapRow(1);
        ListView list = browser.findViewById(R.id.dropbox_list);
        assertEquals("", browser.currentPath);
        assertTrue(browser.listAdapter.getView(0, null, list).isActivated() && browser.listAdapter.getView(1, null, list).isActivated());
        assertFalse(browser.listAdapter.getView(2, null, list).isActivated());
        tapTab(12);
        assertFalse(check.isChecked() || browser.listAdapter.getItem(0).selected || browser.listAdapter.getItem(1).selected);
    }

    @Test
    public void folderTreeOpensAFolder() throws Exception {
        CloudTestSupport.tapTreeFolder(group, "Photos");
        waitUntil(() -> "/photos".equalsIgnoreCase(browser.currentPath) && browser.listAdapter.getCount() == 1);
    }

    @Test
    public void createsAFolderAndDeletesAFile() throws Exception {
        browser.createFolder();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText("Music");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> browser.listAdapter.getCount() == 3);
        assertTrue(new File(cloud, "Music").isDirectory());

        browser.listAdapter.getItem(2).selected = true; // notes.txt, after the two folders
        DropboxFileActions.delete(browser, null);
        CloudTestSupport.answer(0, null);
        waitUntil(() -> browser.listAdapter.getCount() == 2);
        assertFalse(new File(cloud, "notes.txt").exists());
    }

    @Test
    public void renamesAFileFromItsLongPressMenu() throws Exception {
        longPressRow(1);
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_rename));
        CloudTestSupport.answer(R.id.et_input, "memo.txt");
        waitUntil(() -> new File(cloud, "memo.txt").isFile() && "memo.txt".equals(browser.listAdapter.getItem(1).name));
        assertFalse(new File(cloud, "notes.txt").exists());
    }

    /** Move and copy through the paste bar, a share link, the account and its quota. */
    @Test
    public void movesCopiesSharesAndShowsTheAccount() throws Exception {
        longPressRow(1); // notes.txt
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_move));
        tapRow(0);
        waitUntil(() -> "/Photos".equals(browser.currentPath) && browser.listAdapter.getCount() == 1);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "Photos/notes.txt").isFile() && browser.listAdapter.getCount() == 2);
        assertFalse(new File(cloud, "notes.txt").exists());

        longPressRow(0); // cat.txt
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_copy));
        browser.onBackPressed();
        waitUntil(() -> "".equals(browser.currentPath) && browser.listAdapter.getCount() == 1);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "cat.txt").isFile() && browser.listAdapter.getCount() == 2);
        assertTrue(new File(cloud, "Photos/cat.txt").isFile());

        longPressRow(1); // cat.txt
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_create_share_link));
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.detailList) != null);
        ShadowDialog.getLatestDialog().dismiss();

        browser.manageAccount();
        waitUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Used Quota"));
    }
}
