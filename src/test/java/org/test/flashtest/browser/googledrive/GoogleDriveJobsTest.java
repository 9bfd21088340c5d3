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
import settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/**
 * Job 1 on the Google Drive screen, against the loopback Drive server: the user picks the
 * device's account, sees the root and opens a folder.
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
        StringBuilder names = new StringBuilder();
        for (Object o : browser.listAdapter.items) {
            names.append(((FileItem) o).name).append(',');
        }
        return names.toString();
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
}
