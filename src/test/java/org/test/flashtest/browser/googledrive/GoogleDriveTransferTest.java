package org.test.flashtest.browser.googledrive;

import android.os.Environment;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import prefs.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.answer;
import static org.test.flashtest.browser.CloudTestSupport.pickLocalFile;
import static org.test.flashtest.browser.CloudTestSupport.pickMenuItem;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** On the Google Drive screen: upload, download, open a file in the editor and save it back. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTransferTest extends GoogleDriveScreen {
    @Test
    public void uploadsDownloadsAndSavesAnEditedFileBack() throws Exception {
        // the picker opens on the storage root; downloads go to its Temp folder
        File local = Environment.getExternalStorageDirectory();
        Files.write(new File(local, "up.txt").toPath(), "upload".getBytes());
        tapTab(17); // upload
        pickLocalFile("up.txt");
        answer(0, null);
        waitUntil(() -> names().contains("up.txt"));
        assertEquals("upload", new String(Files.readAllBytes(new File(cloud, "up.txt").toPath())));

        tapTab(12); // select mode
        openRow("notes.txt");
        tapTab(18); // download
        answer(0, null);
        File got = new File(local, "Temp/notes.txt");
        // done when the task's progress is gone and the list it reloads is back
        waitUntil(() -> got.length() == 5 && !ShadowDialog.getLatestDialog().isShowing() && names().contains("notes.txt"));

        while (shadowOf(browser).getNextStartedActivity() != null) ; // the account picker, started at the screen's opening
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

    /** Cancel during a download removes the part already written. */
    @Test
    public void cancellingADownloadRemovesThePartWritten() throws Exception {
        Files.write(new File(cloud, "big.bin").toPath(), new byte[64 << 20]);
        browser.reloadPath();
        waitUntil(() -> names().contains("big.bin"));
        tapTab(12); // select mode
        openRow("big.bin");
        tapTab(18); // download
        answer(0, null);
        File got = new File(Environment.getExternalStorageDirectory(), "Temp/big.bin");
        long end = System.currentTimeMillis() + 30000;
        // the answer starts the download; the screen runs nothing more, so the cancel comes mid-file
        while (ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn) == null && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).runOneTask();
        while (got.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        waitUntil(() -> !got.exists());
    }

    /** A save back that fails (the file was removed from the drive meanwhile) keeps the user's edited copy. */
    @Test
    public void failedSaveBackKeepsTheEditedFile() throws Exception {
        while (shadowOf(browser).getNextStartedActivity() != null) ; // the account picker, started at the screen's opening
        browser.onItemLongPress(row("notes.txt"));
        pickMenuItem(browser.getString(R.string.fun_text_editor));
        File opened = new File(StoragePaths.driveDir, "notes.txt");
        waitUntil(() -> opened.length() == 5 && shadowOf(browser).peekNextStartedActivity() != null);
        Thread.sleep(2100); // the app offers to save back only a while after it opened the file
        Files.write(opened.toPath(), "hello, edited".getBytes());
        opened.setLastModified(System.currentTimeMillis() + 5000);
        new File(cloud, "notes.txt").delete();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser); // back from the editor
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        answer(0, null);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the save's progress is gone
        assertEquals("hello, edited", new String(Files.readAllBytes(opened.toPath())));
    }
}
