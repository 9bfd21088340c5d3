package org.test.flashtest.sdcardstatus.thread;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filelist.FolderStatsCache;

/** The deep scan of the SD card usage screen: each folder's size, counts and depth. */
@RunWith(RobolectricTestRunner.class)
public class LocalFolderScannerTest {

    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    /** Sizes and counts add up from every level below; hidden entries count only when asked. */
    @Test
    public void foldersGetTheFiguresOfEverythingBelowThem() throws Exception {
        File root = Files.createTempDirectory("scan").toFile();
        write(new File(root, "a/one.bin"), 100);
        write(new File(root, "a/b/two.bin"), 200);
        write(new File(root, "a/b/c/three.bin"), 300);
        write(new File(root, "top.bin"), 5);
        write(new File(root, ".hidden/four.bin"), 4000);
        write(new File(root, "a/.dot.bin"), 7000);

        FolderStatsCache.clear();
        AtomicReference<Integer> count = new AtomicReference<>();
        LocalFolderScanner scanner = new LocalFolderScanner(RuntimeEnvironment.getApplication(), root.getPath(), false, false, count::set);
        scanner.start();
        scanner.join(10000);
        shadowOf(getMainLooper()).idle();

        assertEquals(Integer.valueOf(4), count.get());
        FolderStatsCache.FolderStats rootStats = FolderStatsCache.getStats(root.getPath());
        assertEquals(605, rootStats.getSize());
        assertEquals(4, rootStats.getPosition());
        assertEquals(3, rootStats.getSortKey());
        assertEquals(3, rootStats.getDepth());
        FolderStatsCache.FolderStats a = FolderStatsCache.getStats(new File(root, "a").getPath());
        assertEquals(600, a.getSize());
        assertEquals(3, a.getPosition());
        assertEquals(2, a.getDepth());
        FolderStatsCache.FolderStats c = FolderStatsCache.getStats(new File(root, "a/b/c").getPath());
        assertEquals(300, c.getSize());
        assertEquals(0, c.getDepth());
        assertNull(FolderStatsCache.getStats(new File(root, ".hidden").getPath()));

        FolderStatsCache.clear();
        scanner = new LocalFolderScanner(RuntimeEnvironment.getApplication(), root.getPath(), true, false, count::set);
        scanner.start();
        scanner.join(10000);
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.valueOf(6), count.get());
        assertEquals(11605, FolderStatsCache.getStats(root.getPath()).getSize());
    }

    /** A stopped scan reports nothing. */
    @Test
    public void stoppedScanDoesNotReport() throws Exception {
        File root = Files.createTempDirectory("scan").toFile();
        write(new File(root, "x.bin"), 1);
        AtomicReference<Integer> count = new AtomicReference<>();
        LocalFolderScanner scanner = new LocalFolderScanner(RuntimeEnvironment.getApplication(), root.getPath(), false, false, count::set);
        scanner.stopTask();
        scanner.start();
        scanner.join(10000);
        shadowOf(getMainLooper()).idle();
        assertNull(count.get());
    }
}
