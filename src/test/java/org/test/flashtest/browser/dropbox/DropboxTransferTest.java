package org.test.flashtest.browser.dropbox;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.test.flashtest.browser.CloudTestSupport;

import java.io.File;
import java.nio.file.Files;

import prefs.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** On the Dropbox screen: download, upload, open a file and save the edit back. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest extends DropboxScreen {
    private static void pressOk() throws InterruptedException {
        CloudTestSupport.answer(0, null);
    }

    @Test
    public void downloadsTheSelectedFile() throws Exception {
        tapTab(12); // select mode
        tapRow(1);
        tapTab(18); // download, to the default Temp folder
        pressOk();
        File got = new File(Environment.getExternalStorageDirectory(), "Temp/notes.txt");
        waitUntil(got::exists);
        waitUntil(() -> got.length() == 5);
        assertEquals("hello", new String(Files.readAllBytes(got.toPath())));
    }

    @Test
    public void uploadsAPickedLocalFile() throws Exception {
        // the picker opens on the storage root
        Files.write(new File(Environment.getExternalStorageDirectory(), "up.txt").toPath(), "upload".getBytes());
        tapTab(17); // upload
        CloudTestSupport.pickLocalFile("up.txt");
        // the question names the root as the path bar does
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(question.getText().toString(), question.getText().toString().startsWith("Upload these items to /?\n"));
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

    /** A save back that fails (the network is gone) keeps the user's edited copy. */
    @Test
    public void failedSaveBackKeepsTheEditedFile() throws Exception {
        tapRow(1);
        File opened = new File(StoragePaths.dropboxDir, "notes.txt");
        waitUntil(() -> opened.length() == 5 && shadowOf(browser).peekNextStartedActivity() != null);
        Files.write(opened.toPath(), "hello, edited".getBytes());
        opened.setLastModified(System.currentTimeMillis() + 5000);
        server.stop();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        pressOk();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the save's progress is gone
        assertEquals("hello, edited", new String(Files.readAllBytes(opened.toPath())));
    }
}
