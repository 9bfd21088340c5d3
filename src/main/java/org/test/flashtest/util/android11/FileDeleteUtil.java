package org.test.flashtest.util.android11;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import org.test.flashtest.util.lollipop.LollipopFileUtils;

/**
 * Deleting on a removable volume where java.io.File may not write (Android 11 and the SD card
 * tree granted through LollipopFileActivity).
 */
public class FileDeleteUtil {

    /** The document of the file when the granted tree covers it, else null (no write access). */
    public static DocumentFile getDocumentFileIfAllowedToWrite(File file, Context context) {
        if (!LollipopFileUtils.checkHasRootPermission(context, file)) {
            return null;
        }
        return LollipopFileUtils.getFastDocumentFile(context, file);
    }

    public static boolean deleteFolder(Context context, File folder) {
        return LollipopFileUtils.deleteFolder(context, folder);
    }
}
