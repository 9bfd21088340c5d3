package org.dalvero.media;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Replacement of the exif2 native library's reader (no registry serves it): the photo's EXIF is
 * read by androidx ExifInterface, and a file's time is set through java.io.File. Being plain Java
 * it always loads, so gLoadLibFail is false.
 */
public class ExifInterfaceEx {
    public static final boolean gLoadLibFail = false;

    private final ExifInterface exif;

    /** Reads the EXIF of the file at path; withThumbnail is not needed to read dates. */
    public ExifInterfaceEx(String path, boolean withThumbnail) throws IOException {
        this.exif = new ExifInterface(path);
    }

    /** When the photo was taken (EXIF DateTimeOriginal), or null when the file does not say. */
    public Date getOriginalDate() {
        Long millis = exif.getDateTimeOriginal();
        return millis == null ? null : new Date(millis);
    }

    /** Sets the file's last-modified time; true on success. */
    public static boolean setLastModifiedNative(String path, long millis) {
        return new File(path).setLastModified(millis);
    }
}
