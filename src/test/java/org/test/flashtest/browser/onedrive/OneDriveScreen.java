package org.test.flashtest.browser.onedrive;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.browser.CloudTestSupport;

import java.io.File;
import java.nio.file.Files;

import loopback.GraphServer;
import shadows.ShadowHostInstrumentation;

import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** The OneDrive host of the jobs' tests, opened from the start page through the file browser's cloud dialog, signed in, its browser on the root of the loopback Graph server (Photos/cat.txt, notes.txt). */
public abstract class OneDriveScreen {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected GraphServer server;
    protected File cloud;
    protected OneDriveFileActGroup group;
    protected OneDriveFileBrowserAct browser;

    @Before
    public void openHost() throws Exception {
        cloud = tmp.newFolder("cloud");
        new File(cloud, "Photos").mkdir();
        Files.write(new File(cloud, "Photos/cat.txt").toPath(), "meow".getBytes());
        Files.write(new File(cloud, "notes.txt").toPath(), "hello".getBytes());
        server = new GraphServer(cloud, "Local User", "user@localhost");
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("OneDrive_Host", server.getHost()).commit();
        group = Robolectric.buildActivity(OneDriveFileActGroup.class, CloudTestSupport.openCloudFromFileBrowser(2)).setup().get();
        browser = (OneDriveFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> browser.listAdapter != null && browser.listAdapter.getCount() >= 2);
    }

    @After
    public void stopServer() throws Exception {
        ShadowHostInstrumentation.leaveScreens();
        server.stop();
    }

    /** Taps the host's toolbar button of this id, after the half second the host waits between taps. */
    protected void tapTab(int id) throws InterruptedException {
        Thread.sleep(500);
        group.selectTab(id);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected String names() {
        return CloudTestSupport.names(browser.listAdapter);
    }

    protected int row(String name) {
        return CloudTestSupport.row(browser.listAdapter, name);
    }

    protected void tap(String name) {
        ListView list = browser.listView;
        list.performItemClick(list.getAdapter().getView(row(name), null, list), row(name), row(name));
    }
}
