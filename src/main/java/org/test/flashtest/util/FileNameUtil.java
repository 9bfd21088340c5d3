package org.test.flashtest.util;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;

import org.test.flashtest.ImageViewerApp;

/**
 * FileUtil's name and type helpers under the name other files use.
 */
public class FileNameUtil extends FileUtil {

    public static int getFileType(String extension, String fileName) {
        return getMediaTypeFromExtension(extension, fileName != null ? fileName.toLowerCase() : null);
    }

    public static int getFileType(File file) {
        return getMediaTypeOfFile(file);
    }

    /**
     * True when file is dir itself or lies inside it (paths compared canonically).
     */
    public static boolean isUnderDirectory(File file, File dir) {
        if (file == null || dir == null) {
            return false;
        }
        String filePath;
        String dirPath;
        try {
            filePath = file.getCanonicalPath();
            dirPath = dir.getCanonicalPath();
        } catch (IOException e) {
            filePath = file.getAbsolutePath();
            dirPath = dir.getAbsolutePath();
        }
        return filePath.equals(dirPath) || filePath.startsWith(dirPath.endsWith("/") ? dirPath : dirPath + "/");
    }

    /**
     * True when both files sit on the same storage volume.
     */
    public static boolean isSameStorage(File a, File b) {
        if (a == null || b == null) {
            return false;
        }
        Context context = ImageViewerApp.getInstance();
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                StorageVolume va = sm.getStorageVolume(a);
                StorageVolume vb = sm.getStorageVolume(b);
                if (va != null || vb != null) {
                    return va != null && va.equals(vb);
                }
            }
        }
        return isUnderDirectory(a, b) || isUnderDirectory(b, a);
    }
}
