package org.test.flashtest.browser.onedrive;

import android.os.Environment;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import prefs.StoragePaths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.test.flashtest.browser.CloudTestSupport.answer;
import static org.test.flashtest.browser.CloudTestSupport.pickLocalFile;
import static org.test.flashtest.browser.CloudTestSupport.waitUntil;

/** On the OneDrive browser: upload, download, open a file and save the edit back. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTransferTest extends OneDriveScreen {
    /** Upload a picked local file, download to a local folder, open a file and save the edit back. */
    @Test
    public void uploadsDownloadsOpensAndSavesBack() throws Exception {
        // the picker opens on the storage root; downloads go to its Temp folder
        File local = Environment.getExternalStorageDirectory();
        Files.write(new File(local, "up.txt").toPath(), "upload".getBytes());
        tapTab(17); // upload
        pickLocalFile("up.txt");
        answer(0, null);
        waitUntil(() -> new File(cloud, "up.txt").length() == 6 && names().contains("up.txt"));

        tapTab(12); // select mode
        tap("notes.txt");
        tapTab(18); // download
        answer(0, null);
        // done when the task's progress is gone and the list it reloads is back
        waitUntil(() -> new File(local, "Temp/notes.txt").length() == 5 && !ShadowDialog.getLatestDialog().isShowing()
                && names().contains("notes.txt"));

        tapTab(12); // select mode off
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

    /** A picked empty local file is uploaded as an empty file. */
    @Test
    public void uploadsAnEmptyFile() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "empty.txt").createNewFile();
        tapTab(17); // upload
        pickLocalFile("empty.txt");
        answer(0, null);
        waitUntil(() -> new File(cloud, "empty.txt").isFile() && names().contains("empty.txt"));
    }

    /** An upload into a folder that another device has removed meanwhile tells the user it failed. */
    @Test
    public void failedUploadTellsTheUser() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "up.txt").toPath(), "upload".getBytes());
        tap("Photos");
        waitUntil(() -> "/Photos".equals(browser.currentPath) && names().contains("cat.txt"));
        new File(cloud, "Photos/cat.txt").delete();
        new File(cloud, "Photos").delete();
        tapTab(17); // upload
        pickLocalFile("up.txt");
        answer(0, null);
        waitUntil(() -> browser.getString(R.string.error_file_uploading).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Cancel during a download removes the part already written. */
    @Test
    public void cancellingADownloadRemovesThePartWritten() throws Exception {
        Files.write(new File(cloud, "big.bin").toPath(), new byte[64 << 20]);
        browser.reloadDirectory();
        waitUntil(() -> names().contains("big.bin"));
        tapTab(12); // select mode
        tap("big.bin");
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

    /** A save back that fails (the network is gone) keeps the user's edited copy. */
    @Test
    public void failedSaveBackKeepsTheEditedFile() throws Exception {
        while (shadowOf(browser).getNextStartedActivity() != null) ; // only the viewer's start counts below
        tap("notes.txt");
        File opened = new File(StoragePaths.onedriveDir, "notes.txt");
        waitUntil(() -> opened.length() == 5 && shadowOf(browser).peekNextStartedActivity() != null);
        Files.write(opened.toPath(), "hello, edited".getBytes());
        opened.setLastModified(System.currentTimeMillis() + 5000);
        server.stop();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(browser);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(browser);
        answer(0, null);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the save's progress is gone
        assertEquals("hello, edited", new String(Files.readAllBytes(opened.toPath())));
    }
}
