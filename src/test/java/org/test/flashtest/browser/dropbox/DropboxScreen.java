package org.test.flashtest.browser.dropbox;

import android.preference.PreferenceManager;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;

import java.io.File;
import java.nio.file.Files;

import loopback.DropboxServer;
import shadows.ShadowHostInstrumentation;

import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** The Dropbox screen of the jobs' tests, opened from the start page on the root of the loopback Dropbox server: Photos/cat.txt and notes.txt. */
public abstract class DropboxScreen {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected DropboxServer server;
    protected File cloud;
    protected DropboxFileActGroup group;
    protected DropboxFileBrowserAct browser;

    @Before
    public void openScreen() throws Exception {
        cloud = tmp.newFolder("cloud");
        new File(cloud, "Photos").mkdir();
        Files.write(new File(cloud, "Photos/cat.txt").toPath(), "meow".getBytes());
        Files.write(new File(cloud, "notes.txt").toPath(), "hello".getBytes());
        server = new DropboxServer(cloud, "Local User", "user@localhost");
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DropboxFileBrowserAct.PREF_HOST, server.getHost()).commit();
        // the start page's Dropbox entry, then the popup's Dropbox row
        StartPageActivity start = StartPageActivityTest.start();
        StartPageActivityTest.scanned(start);
        start.findViewById(R.id.dropbox_layout).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        group = Robolectric.buildActivity(DropboxFileActGroup.class, shadowOf(start).getNextStartedActivity()).setup().get();
        browser = (DropboxFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> browser.listAdapter.getCount() == 2);
    }

    @After
    public void stopServer() throws Exception {
        ShadowHostInstrumentation.leaveScreens();
        server.stop();
    }

    protected void tapRow(int position) {
        ((ListView) browser.findViewById(R.id.dropbox_list)).performItemClick(null, position, position);
    }

    /** Taps the host's toolbar button of this id, after the half second the host waits between taps. */
    protected void tapTab(int id) throws InterruptedException {
        Thread.sleep(500);
        group.selectTab(id);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected void longPressRow(int position) {
        ListView list = browser.findViewById(R.id.dropbox_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }
}
