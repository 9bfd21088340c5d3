package org.test.flashtest.browser.googledrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.browser.CloudTestSupport;

import java.io.File;
import java.nio.file.Files;

import loopback.DriveServer;
import model.FileItem;
import settings.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/**
 * Job 1 on the Google Drive screen, against the loopback Drive server. Waiting: the credential
 * does not find the added account (GoogleAuthUtil stand-in: "No signed-in account").
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private File cloud;
    private GoogleDriveFileBrowserAct browser;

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
        // signed in before
        app.getSharedPreferences("prefs_googledrive", 0).edit().putString("ACCESS_ACCOUNT_NAME", "user@localhost").commit();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        CloudTestSupport.allowLocalActivities();
        AppSettings.getInstance().appTheme = 1; // see GoogleDriveOpenTest
        ActivityController<GoogleDriveFileActGroup> host = Robolectric.buildActivity(GoogleDriveFileActGroup.class).create();
        browser = (GoogleDriveFileBrowserAct) host.get().getLocalActivityManager().getCurrentActivity();
        // the device's Google account
        shadowOf(AccountManager.get(browser)).addAccount(new Account("user@localhost", "com.google"));
        host.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null && notice.isShowing()) {
            notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitUntil(() -> browser.listAdapter != null && browser.listAdapter.getCount() >= 2);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void listsTheRoot() throws Exception {
        StringBuilder names = new StringBuilder();
        for (Object o : browser.listAdapter.items) {
            names.append(((FileItem) o).name).append(',');
        }
        assertEquals("Photos,notes.txt,", names.toString());
    }
}
