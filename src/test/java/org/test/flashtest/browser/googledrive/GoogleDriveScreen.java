package org.test.flashtest.browser.googledrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.test.flashtest.browser.CloudTestSupport;

import java.io.File;
import java.nio.file.Files;

import loopback.DriveServer;
import shadows.ShadowHostInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/**
 * The Google Drive screen of the jobs' tests, opened from the start page through the file browser's cloud dialog, on the root of the loopback Drive server (Photos/cat.txt
 * and notes.txt) after the user has picked the device's account.
 */
public abstract class GoogleDriveScreen {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected DriveServer server;
    protected File cloud;
    protected GoogleDriveFileBrowserAct browser;
    protected ActivityController<GoogleDriveFileActGroup> host;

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
        // the device's Google account
        Account account = new Account("user@localhost", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        host = Robolectric.buildActivity(GoogleDriveFileActGroup.class, CloudTestSupport.openCloudFromFileBrowser(1)).create();
        browser = (GoogleDriveFileBrowserAct) host.get().getLocalActivityManager().getCurrentActivity();
        host.start().resume().visible();
        // no account saved yet: the browser asks the account picker (request code 2); the user picks
        IntentForResult picker = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // the picker's answer comes back to the host, which hands it to the browser that asked for it
        shadowOf(host.get()).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        waitUntil(() -> browser.listAdapter != null && browser.listAdapter.getCount() >= 2);
    }

    protected String names() {
        return CloudTestSupport.names(browser.listAdapter);
    }

    protected int row(String name) {
        return CloudTestSupport.row(browser.listAdapter, name);
    }

    protected void openRow(String name) throws Exception {
        ((ListView) browser.findViewById(R.id.list)).performItemClick(null, row(name), row(name));
    }

    /** Taps the host's toolbar button of this id, after the half second the host waits between taps. */
    protected void tapTab(int id) throws InterruptedException {
        Thread.sleep(500);
        host.get().selectTab(id);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        ShadowHostInstrumentation.leaveScreens();
        server.stop();
    }
}
