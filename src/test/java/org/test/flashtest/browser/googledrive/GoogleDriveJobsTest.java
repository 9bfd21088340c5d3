package org.test.flashtest.browser.googledrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.browser.CloudTestSupport;

import java.io.File;
import java.nio.file.Files;

import loopback.DriveServer;
import model.FileItem;
import prefs.AppPrefs;
import prefs.StoragePaths;
import settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.answer;
import static org.test.flashtest.browser.CloudTestSupport.pickLocalFile;
import static org.test.flashtest.browser.CloudTestSupport.pickMenuItem;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/**
 * Jobs 1-3 on the Google Drive screen, against the loopback Drive server, after the user has
 * picked the device's account.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private File cloud;
    private GoogleDriveFileBrowserAct browser;
    private ActivityController<GoogleDriveFileActGroup> host;

    @Before
    public void openScreen() throws Exception {
        cloud = tmp.newFolder("cloud");
        new File(cloud, "Photos").mkdir();
        Files.write(new File(cloud, "Photos/cat.txt").toPath(), "meow".getBytes());
        Files.write(new File(cloud, "notes.txt").toPath(), "hello".getBytes());
        server = new DriveServer(cloud, "Local User", "user@localhost");
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("GoogleDrive_Host", server.getHost()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AppSettings.getInstance().appTheme = 1; // see GoogleDriveOpenTest
        host = Robolectric.buildActivity(GoogleDriveFileActGroup.class).create();
        browser = (GoogleDriveFileBrowserAct) host.get().getLocalActivityManager().getCurrentActivity();
        // the device's Google account
        Account account = new Account("user@localhost", "com.google");
        shadowOf(AccountManager.get(browser)).addAccount(account);
        host.start().resume().visible();
        // no account saved yet: the browser asks the account picker (request code 2); the user picks
        IntentForResult picker = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // the picker's answer reaches the browser, which asked for it
        browser.onActivityResult(picker.requestCode, Activity.RESULT_OK, picked);
        waitUntil(() -> browser.listAdapter != null && browser.listAdapter.getCount() >= 2);
    }

    private String names() {
        return CloudTestSupport.names(browser.listAdapter);
    }

    private int row(String name) {
        return CloudTestSupport.row(browser.listAdapter, name);
    }

    private void openRow(String name) throws Exception {
        ((ListView) browser.findViewById(R.id.list)).performItemClick(null, row(name), row(name));
    }

    @After
    public void stopServer() throws Exception {
        host.pause().stop().destroy();
        server.stop();
    }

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

    /** Job 2: rename from the long-press menu, move and copy by the paste bar, the account and quota. */
    @Test
    public void renamesMovesCopiesAndShowsTheAccount() throws Exception {
        browser.onItemLongPress(row("notes.txt"));
        pickMenuItem(browser.getString(R.string.popup_menitem_rename));
        answer(R.id.et_input, "memo.txt");
        waitUntil(() -> names().contains("memo.txt"));

        browser.showItemMenu2((FileItem) browser.listAdapter.getItem(row("memo.txt"))); // move
        openRow("Photos");
        waitUntil(() -> names().contains("cat.txt"));
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "Photos/memo.txt").isFile() && names().contains("memo.txt"));
        assertFalse(new File(cloud, "memo.txt").exists());

        browser.showItemMenu((FileItem) browser.listAdapter.getItem(row("cat.txt"))); // copy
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

    /** Job 3: upload a picked local file, download to a local folder, open in the editor and save back. */
    @Test
    public void uploadsDownloadsAndSavesAnEditedFileBack() throws Exception {
        File local = tmp.newFolder("local");
        Files.write(new File(local, "up.txt").toPath(), "upload".getBytes());
        AppPrefs.setStringPref(browser, "GoogleDrive_UploadDir", local.getAbsolutePath());
        browser.uploadSelectedFiles();
        pickLocalFile("up.txt");
        answer(0, null);
        waitUntil(() -> names().contains("up.txt"));
        assertEquals("upload", new String(Files.readAllBytes(new File(cloud, "up.txt").toPath())));

        AppPrefs.setStringPref(browser, "GoogleDrive_DownloadDir", local.getAbsolutePath() + "/down");
        ((FileItem) browser.listAdapter.getItem(row("notes.txt"))).selected = true;
        browser.downloadSelected();
        answer(0, null);
        File got = new File(local, "down/notes.txt");
        waitUntil(() -> got.length() == 5);

        browser.onItemLongPress(row("notes.txt"));
        pickMenuItem(browser.getString(R.string.fun_text_editor));
        File opened = new File(StoragePaths.driveDir, "notes.txt");
        waitUntil(() -> opened.length() == 5 && shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals("hello", new String(Files.readAllBytes(opened.toPath())));
        Thread.sleep(2100); // the app offers to save back only a while after it opened the file
        Files.write(opened.toPath(), "hello, edited".getBytes());
        opened.setLastModified(System.currentTimeMillis() + 5000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser); // back from the editor
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        answer(0, null);
        waitUntil(() -> new File(cloud, "notes.txt").length() == 13);
    }
}
