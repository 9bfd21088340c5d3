package trashcan.activities;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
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

/** Recycle bin: a file moved to the trash is listed with its name and old place. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinActivityTest {

    @Test
    public void trashedFileIsListed() throws Exception {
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

        RecycleBinActivity act = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        ListView list = (ListView) act.findViewById(R.id.listView);
        for (int i = 0; i < 250 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        TrashItem item = (TrashItem) list.getAdapter().getItem(0);
        assertEquals("note.txt", item.getName());
        assertEquals(f.getCanonicalPath(), new File(item.getPath()).getCanonicalPath());
        assertEquals(5, item.getSize());
    }
}
