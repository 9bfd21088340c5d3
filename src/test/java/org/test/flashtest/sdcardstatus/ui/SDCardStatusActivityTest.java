package org.test.flashtest.sdcardstatus.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;

import app.filelist.FileEntry;
import shadows.ShadowHostInstrumentation;

/** The SD card usage screen, as the start page's "SD card use" opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class SDCardStatusActivityTest {

    private File storage;

    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    @Before
    public void storage() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "big/a.bin"), 1000);
        write(new File(storage, "big/b.bin"), 1000);
        write(new File(storage, "big/sub/c.bin"), 1000);
        write(new File(storage, "small/d.bin"), 10);
        write(new File(storage, "f.txt"), 50);
    }

    @After
    public void leave() {
        ShadowHostInstrumentation.leaveScreens();
    }

    private static void waitFor(SDCardStatusActivity act) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(getMainLooper()).idle();
            if (act.getInteractive().get()) return;
            Thread.sleep(25);
        }
    }

    /** Start page > Storage usage; picks the deep scan in the first dialog and waits for the storage's folder list. */
    private static SDCardStatusActivity open() throws Exception {
        StartPageActivity page = StartPageActivityTest.start();
        page.findViewById(R.id.sdcarduse_tv).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SDCardStatusActivity.class.getName(), next.getComponent().getClassName());
        SDCardStatusActivity act = Robolectric.buildActivity(SDCardStatusActivity.class, next).setup().get();
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modes).clickOnItem(1);
        waitFor(act);
        return act;
    }

    private static List<String> names(SDCardStatusActivity act) {
        List<String> names = new ArrayList<>();
        for (FileEntry e : act.getFileList()) names.add(e.name);
        return names;
    }

    /** The storage's entries show with the sizes and file counts of all below them, largest first. */
    @Test
    public void listsFoldersBySize() throws Exception {
        SDCardStatusActivity act = open();
        act.findViewById(R.id.sortTypeTv).performClick(); // the sort popup: "by size"
        ArrayList<View> bySize = new ArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(bySize, act.getString(R.string.sort_by_size), View.FIND_VIEWS_WITH_TEXT);
        ((View) bySize.get(0).getParent()).performClick(); // its row
        waitFor(act);
        List<String> names = names(act);
        assertTrue(names.toString(), names.indexOf("big") < names.indexOf("f.txt"));
        assertTrue(names.toString(), names.indexOf("f.txt") < names.indexOf("small"));
        FileEntry big = act.getFileList().get(names.indexOf("big"));
        assertEquals(3000, big.size);
        assertEquals(3, big.rank);
    }

    /** A folder opens below a ".." row; back returns to the storage's list. */
    @Test
    public void opensAFolderAndGoesBack() throws Exception {
        SDCardStatusActivity act = open();
        act.getFileListView().performItemClick(null, names(act).indexOf("big"), 0);
        waitFor(act);
        assertEquals("..", act.getFileList().get(0).name);
        assertEquals(4, act.getFileList().size());
        act.onBackPressed();
        waitFor(act);
        assertTrue(names(act).contains("small"));
        assertFalse(names(act).contains(".."));
    }

    /** In edit mode taps select entries; delete, once confirmed, removes them from the storage. */
    @Test
    public void deletesTheSelectedEntries() throws Exception {
        SDCardStatusActivity act = open();
        act.findViewById(R.id.editTv).performClick();
        act.getFileListView().performItemClick(null, names(act).indexOf("small"), 0);
        act.getFileListView().performItemClick(null, names(act).indexOf("f.txt"), 0);
        assertEquals(2, act.getAdapter().getSelectedCount());
        act.findViewById(R.id.deleteLayout).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 600 && (new File(storage, "small").exists() || new File(storage, "f.txt").exists()); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertFalse(new File(storage, "small").exists());
        assertFalse(new File(storage, "f.txt").exists());
        assertTrue(new File(storage, "big").exists());
    }
}
