/*
 * Reads EXIF metadata from an input stream by building an Android ExifInterface on it, passing any
 * IOException up to the caller.
 */
package org.test.flashtest.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifUtil {

    public static ExifInterface readExif(InputStream is) throws IOException {
        return new ExifInterface(is);
    }

}
