/*
 * Reports whether the app may manage files: from API 30 (R) through all-files access, and below
 * that through the WRITE_EXTERNAL_STORAGE runtime grant checked against the application instance.
 */
package org.test.flashtest.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import org.test.flashtest.ImageViewerApp;

/***
 * 파일 권한 체크 유틸
 */
public class FilePermUtils {

    /**
     * 파일 관리 권한 여부.
     * API 30+: MANAGE_EXTERNAL_STORAGE 기반. 그 이하: WRITE_EXTERNAL_STORAGE.
     */
    public static boolean hasFileManagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(ImageViewerApp.getInstance()
                , Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
