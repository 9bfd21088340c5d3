package org.test.flashtest.util.lollipop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.util.FileMgr;

import java.io.File;
import java.nio.file.Files;

import prefs.AppPrefs;
import shadows.ExternalStorageProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * File operations that java.io cannot do on an SD card or USB drive ask for the
 * volume's document tree and then run through SAF.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardSafTest {

    /** The user picks the tree's root in the system picker the screen opened. */
    private static void pickTree(Activity grant, Uri tree) {
        grant.findViewById(R.id.okBtn).performClick();
        Intent picker = shadowOf(grant).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(grant).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grant.isFinishing());
    }

    @Test
    public void deletingAFolderOnTheCardAsksForItsTreeThenUsesIt() throws Exception {
        // The card: the storage other than the primary one that holds the app's external files dir.
        File root = new File(LollipopFileMgr.getSecondExternalStorage(RuntimeEnvironment.getApplication()));
        assertFalse(root.getPath().isEmpty());
        File album = new File(root, "album");
        assertTrue(album.mkdirs());
        Files.write(new File(album, "a.jpg").toPath(), new byte[]{1, 2, 3});
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();

        // Without a grant the delete fails and the permission screen opens for the card.
        assertFalse(FileMgr.deleteFile(browser, root, "album"));
        Intent ask = shadowOf(browser).getNextStartedActivity();
        assertEquals(LollipopFileActivity.class.getName(), ask.getComponent().getClassName());
        // The user picks the card's root; the app tries a write there and keeps the tree.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, ExternalStorageProvider.CARD + ":");
        pickTree(Robolectric.buildActivity(LollipopFileActivity.class, ask).setup().get(), tree);
        assertEquals(tree.toString(), AppPrefs.getStringOr(browser, LollipopFileMgr.PREF_KEY_DOC_TREE_URI, ""));
        for (String name : root.list()) {
            assertFalse(name, name.endsWith(".tmp")); // the write probe is gone
        }

        // Now the same delete goes through the tree.
        assertTrue(FileMgr.deleteFile(browser, root, "album"));
        assertFalse(album.exists());
    }

    /** A folder made on a USB drive (a /storage volume the app cannot read) asks for the drive's tree (OTGFileActivity), then is made through it. */
    @Test
    public void creatingAFolderOnAUsbDriveAsksForItsTreeThenUsesIt() throws Exception {
        File drive = new File("/storage/" + ExternalStorageProvider.VOLUME);
        assertTrue(org.test.flashtest.util.otg.OTGFileUtils.isMarshMallowOTGPath(drive.getPath() + "/photos"));
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(org.test.flashtest.util.otg.OTGFileMgr.createFolder(browser, drive, "photos"));
        Intent ask = shadowOf(browser).getNextStartedActivity();
        assertEquals(org.test.flashtest.util.otg.OTGFileActivity.class.getName(), ask.getComponent().getClassName());
        pickTree(Robolectric.buildActivity(org.test.flashtest.util.otg.OTGFileActivity.class, ask).setup().get(),
                ExternalStorageProvider.tree());

        assertTrue(org.test.flashtest.util.otg.OTGFileMgr.createFolder(browser, drive, "photos"));
        assertTrue(new File(ExternalStorageProvider.folder(), "photos").isDirectory());
    }
}
