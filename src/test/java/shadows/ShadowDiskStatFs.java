package shadows;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Robolectric's StatFs answers a volume of 0 bytes for a path no test registered, so the app's
 * free-space checks (joining split files) find no room. A device answers its volume's figures:
 * here those of the host's disk under the path (or under its nearest folder that the host has), unless a test
 * registered its own.
 */
@Implements(StatFs.class)
public class ShadowDiskStatFs extends ShadowStatFs {
    @Override
    @Implementation
    protected void restat(String path) {
        super.restat(path);
        File disk = new File(path).getAbsoluteFile();
        // a device folder the host lacks (the data partition, /data) lies on the host disk that holds its nearest folder
        while (!disk.exists() && disk.getParentFile() != null) {
            disk = disk.getParentFile();
        }
        if (getTotalBytes() == 0 && disk.exists()) {
            registerStats(path, (int) (disk.getTotalSpace() / BLOCK_SIZE), (int) (disk.getFreeSpace() / BLOCK_SIZE),
                    (int) (disk.getUsableSpace() / BLOCK_SIZE));
            super.restat(path);
        }
    }
}
