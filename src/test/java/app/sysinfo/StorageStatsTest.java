package app.sysinfo;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageStatsTest {

    /** The start page and the file list show a volume's size and its bytes still free for apps. */
    @Test
    public void figuresOfTheVolumeOfAFolder() {
        File primary = Environment.getExternalStorageDirectory();
        File music = new File(primary, "Music");
        music.mkdirs();
        ShadowStatFs.registerStats(music, 1000, 400, 300);
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals(1000 * block, StorageStats.getTotalSize(music));
        assertEquals(300 * block, StorageStats.getFreeSize(music.getAbsolutePath()));
    }

    @Test
    public void tellsWhichStorageHoldsAFile() {
        File primary = Environment.getExternalStorageDirectory();
        StorageStats.refresh();
        File doc = new File(primary, "Download/a.txt");
        assertEquals(primary.getAbsolutePath(), StorageStats.getStoragePaths(false).get(0));
        assertTrue(StorageStats.isInternal(doc));
        assertFalse(StorageStats.isExternal(doc));
        assertTrue(StorageStats.isSupportedPath(doc.getAbsolutePath()));
        assertFalse(StorageStats.isSupportedPath("/proc/self/status"));
    }
}
