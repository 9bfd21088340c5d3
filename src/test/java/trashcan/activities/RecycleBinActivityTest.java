package trashcan.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.StartPageActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.recyclebin.RecycleBinManager;
import app.storage.Storage;
import app.sysinfo.StorageStats;
import app.trash.MoveTarget;
import app.trash.TrashItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recycle bin, opened from the start page: a file moved to the trash is drawn as a row with its name and old place, and its menu's restore puts it back. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinActivityTest {

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.call());
    }

    @Test
    public void trashedFileIsListedAndRestored() throws Exception {
        StartPageActivity start = StartPageActivityTest.start();
        StorageStats.refresh(); // each test has its own storage folder
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "Docs");
        dir.mkdirs();
        File f = new File(dir, "note.txt");
        FileOutputStream os = new FileOutputStream(f);
        os.write("hello".getBytes("UTF-8"));
        os.close();

        MoveTarget target = new RecycleBinManager().createEntry(Storage.Location.RECYCLE_BIN, f, null);
        assertTrue(target.move(MoveTarget.ConflictPolicy.ReqConfirm, new AtomicBoolean(false)));
        assertFalse(f.exists());

        start.findViewById(R.id.recyclebin_tv).performClick();
        Intent open = shadowOf(start).getNextStartedActivity();
        RecycleBinActivity act = Robolectric.buildActivity(RecycleBinActivity.class, open).setup().visible().get();
        ListView list = (ListView) act.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        TrashItem item = (TrashItem) list.getAdapter().getItem(0);
        assertEquals("note.txt", item.getName());
        assertEquals(f.getCanonicalPath(), new File(item.getPath()).getCanonicalPath());
        assertEquals(5, item.getSize());

        // a long press selects the row; the selection's menu restores it
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(act.mActionMode.getMenu().performIdentifierAction(R.id.restore, 0));
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okBtn).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> f.exists() && !progress.isShowing()); // the restore is done once its progress closes
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
    }
}
