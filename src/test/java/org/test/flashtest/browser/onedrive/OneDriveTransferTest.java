package org.test.flashtest.browser.onedrive;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import model.FileItem;
import prefs.AppPrefs;
import prefs.StoragePaths;

import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.answer;
import static org.test.flashtest.browser.CloudTestSupport.pickLocalFile;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** Job 3 on the OneDrive browser: upload, download, open a file and save the edit back. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTransferTest extends OneDriveScreen {
    /** Job 3: upload a picked local file, download to a local folder, open a file and save the edit back. */
    @Test
    public void uploadsDownloadsOpensAndSavesBack() throws Exception {
        File local = tmp.newFolder("local");
        Files.write(new File(local, "up.txt").toPath(), "upload".getBytes());
        AppPrefs.setStringPref(browser, "OneDrive_UploadDir", local.getAbsolutePath());
        browser.selectAndUploadFiles();
        pickLocalFile("up.txt");
        answer(0, null);
        waitUntil(() -> new File(cloud, "up.txt").length() == 6 && names().contains("up.txt"));

        AppPrefs.setStringPref(browser, "OneDrive_DownloadDir", local.getAbsolutePath() + "/down");
        ((FileItem) browser.listAdapter.getItem(row("notes.txt"))).selected = true;
        browser.downloadSelected();
        answer(0, null);
        // done when the task's progress is gone and the list it reloads is back
        waitUntil(() -> new File(local, "down/notes.txt").length() == 5 && !ShadowDialog.getLatestDialog().isShowing()
                && names().contains("notes.txt"));

        while (shadowOf(browser).getNextStartedActivity() != null) ; // only the viewer's start counts below
        tap("notes.txt");
        File opened = new File(StoragePaths.onedriveDir, "notes.txt");
        waitUntil(() -> opened.length() == 5 && shadowOf(browser).peekNextStartedActivity() != null);
        Files.write(opened.toPath(), "hello, edited".getBytes()); // edited in the viewer, then back
        opened.setLastModified(System.currentTimeMillis() + 5000);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        answer(0, null);
        waitUntil(() -> new File(cloud, "notes.txt").length() == 13);
    }
}
