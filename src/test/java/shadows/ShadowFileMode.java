package shadows;

import android.system.ErrnoException;
import android.system.StructStat;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's stat makes a file's mode up from canRead, canWrite and canExecute, so a readable and
 * writable file always read as rw-rw-rw-. The permission bits here are the file's own, as a device's
 * stat gives them.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowFileMode extends ShadowLinux {
    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        StructStat s = super.stat(path);
        int mode = s.st_mode;
        try {
            mode = (mode & ~07777) | ((Integer) Files.getAttribute(Paths.get(path), "unix:mode") & 07777);
        } catch (Exception e) {
            // a file system without unix attributes keeps Robolectric's mode
        }
        return new StructStat(s.st_dev, s.st_ino, mode, s.st_nlink, s.st_uid, s.st_gid, s.st_rdev, s.st_size,
                s.st_atime, s.st_mtime, s.st_ctime, s.st_blksize, s.st_blocks);
    }
}
