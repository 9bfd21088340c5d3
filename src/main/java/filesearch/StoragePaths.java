/*
 * Builds external-storage paths and reads one build property through reflection.
 */
package filesearch;

import java.io.File;

import org.test.flashtest.util.LogUtil;
import storage.StorageUtil;

public abstract class StoragePaths {
    private static boolean usesParentRoot() {
        return true;
    }

    /**
     * usesParentRoot returns true, so this gives the parent of the primary storage directory, e.g.
     * /storage/emulated for /storage/emulated/0.
     */
    public static String getExternalRoot() {
        if (usesParentRoot()) {
            return android.os.Environment.getExternalStorageDirectory().getParent();
        }
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAndroidDataPath() {
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
    }

    /**
     * Uses the SD card root when the file lives on that card, and primary storage otherwise.
     */
    public static String getAndroidDataPathFor(File file) {
        if (StorageUtil.isOnExternalSdCard(file)) {
            return StorageUtil.getExternalSdCardRoot() + "/Android/data";
        }
        return android.os.Environment.getExternalStorageDirectory() + "/Android/data";
    }

    /**
     * Reads ro.build.target_operator through the non-public SystemProperties.get. Any reflection
     * failure is logged and gives false.
     */
    public static boolean isRgsOperator() {
        try {
            Class sysProClass = Class.forName("android.os.SystemProperties");
            String returnValue = (String) sysProClass.getMethod("get", String.class).invoke(sysProClass, new String("ro.build.target_operator"));
            if ("RGS".equals(returnValue)) {
                return true;
            }
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        return false;
    }
}
