/*
 * Opens EXIF metadata from an already open file descriptor; any IOException from ExifInterface
 * propagates to the caller.
 */
package app.image;

import android.media.ExifInterface;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class ExifUtil {
    public static ExifInterface openExif(FileDescriptor fd) throws IOException {
        return new ExifInterface(fd);
    }
}
