package org.test.flashtest.browser.dropbox;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.test.flashtest.browser.CloudTestSupport;

import java.io.File;
import java.nio.file.Files;

import app.dropbox.browser.DropboxFileActions;
import loopback.DropboxServer;
import prefs.AppPrefs;
import prefs.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** Jobs 1-3 on the Dropbox screen, against the loopback Dropbox server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DropboxServer server;
    private File cloud;
    private DropboxFileBrowserAct browser;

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
        DropboxFileActGroup group = Robolectric.buildActivity(DropboxFileActGroup.class,
                new Intent(RuntimeEnvironment.getApplication(), DropboxFileActGroup.class)).setup().get();
        browser = (DropboxFileBrowserAct) group.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> browser.listAdapter.getCount() == 2);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private void tapRow(int position) {
        ((ListView) browser.findViewById(R.id.dropbox_list)).performItemClick(null, position, position);
    }

    private static void pressOk() throws InterruptedException {
        CloudTestSupport.answer(0, null);
    }

    @Test
    public void listsTheRootAndOpensAFolder() throws Exception {
        assertEquals("Photos", browser.listAdapter.getItem(0).name);
        assertEquals("notes.txt", browser.listAdapter.getItem(1).name);

        tapRow(0);
        waitUntil(() -> browser.listAdapter.getCount() == 1);
        assertEquals("/photos", browser.currentPath);
        assertEquals("cat.txt", browser.listAdapter.getItem(0).name);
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
        pressOk();
        waitUntil(() -> browser.listAdapter.getCount() == 2);
        assertFalse(new File(cloud, "notes.txt").exists());
    }

    @Test
    public void renamesAFileFromItsLongPressMenu() throws Exception {
        ListView list = browser.findViewById(R.id.dropbox_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_rename));
        CloudTestSupport.answer(R.id.et_input, "memo.txt");
        waitUntil(() -> new File(cloud, "memo.txt").isFile() && "memo.txt".equals(browser.listAdapter.getItem(1).name));
        assertFalse(new File(cloud, "notes.txt").exists());
    }

    /** Job 2: move and copy through the paste bar, a share link, the account and its quota. */
    @Test
    public void movesCopiesSharesAndShowsTheAccount() throws Exception {
        ListView list = browser.findViewById(R.id.dropbox_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1); // notes.txt
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_move));
        tapRow(0);
        waitUntil(() -> "/photos".equals(browser.currentPath) && browser.listAdapter.getCount() == 1);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "Photos/notes.txt").isFile() && browser.listAdapter.getCount() == 2);
        assertFalse(new File(cloud, "notes.txt").exists());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0); // cat.txt
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_copy));
        browser.onBackPressed();
        waitUntil(() -> "".equals(browser.currentPath) && browser.listAdapter.getCount() == 1);
        browser.findViewById(R.id.copyOkBtn).performClick();
        waitUntil(() -> new File(cloud, "cat.txt").isFile() && browser.listAdapter.getCount() == 2);
        assertTrue(new File(cloud, "Photos/cat.txt").isFile());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1); // cat.txt
        CloudTestSupport.pickMenuItem(browser.getString(R.string.popup_menitem_create_share_link));
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.detailList) != null);
        ShadowDialog.getLatestDialog().dismiss();

        browser.manageAccount();
        waitUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Used Quota"));
    }

    @Test
    public void downloadsTheSelectedFile() throws Exception {
        File local = tmp.newFolder("local");
        AppPrefs.setStringPref(browser, browser.downloadPathKey, local.getAbsolutePath());
        browser.listAdapter.getItem(1).selected = true;
        DropboxFileActions.download(browser);
        pressOk();
        File got = new File(local, "notes.txt");
        waitUntil(got::exists);
        waitUntil(() -> got.length() == 5);
        assertEquals("hello", new String(Files.readAllBytes(got.toPath())));
    }

    @Test
    public void uploadsAPickedLocalFile() throws Exception {
        File local = tmp.newFolder("local");
        Files.write(new File(local, "up.txt").toPath(), "upload".getBytes());
        AppPrefs.setStringPref(browser, browser.uploadPathKey, local.getAbsolutePath());
        DropboxFileActions.upload(browser);
        CloudTestSupport.pickLocalFile("up.txt");
        pressOk();
        File uploaded = new File(cloud, "up.txt");
        waitUntil(() -> uploaded.length() == 6);
        waitUntil(() -> browser.listAdapter.getCount() == 3);
    }

    @Test
    public void tappingAFileOpensItsViewerAndSavesTheEditBack() throws Exception {
        // a text viewer of another app is installed, so the app offers the chooser
        ComponentName viewerApp = new ComponentName("com.example.viewer", "com.example.viewer.View");
        ShadowPackageManager pm = shadowOf(browser.getPackageManager());
        pm.addActivityIfNotPresent(viewerApp);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        pm.addIntentFilterForActivity(viewerApp, text);
        tapRow(1);
        waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(browser).getNextStartedActivity();
        File opened = new File(StoragePaths.dropboxDir, "notes.txt");
        assertEquals("hello", new String(Files.readAllBytes(opened.toPath())));
        Intent view = viewer.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.toString(), view.getData().getPath().endsWith("notes.txt"));
        // edited in the viewer: back on the screen, the app offers to save it back
        Files.write(opened.toPath(), "hello, edited".getBytes());
        opened.setLastModified(System.currentTimeMillis() + 5000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        pressOk();
        waitUntil(() -> new File(cloud, "notes.txt").length() == 13);
    }
}
