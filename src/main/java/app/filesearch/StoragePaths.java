/*
 * Resolves storage directory paths from the primary external storage and, for files on removable
 * storage, from the StorageStats SD card root. It can also read a build property by reflection to
 * check the device operator.
 */
package app.filesearch;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

import app.sysinfo.StorageStats;
import org.test.flashtest.util.LogUtil;

public abstract class StoragePaths {

	/**
	 * Uses "data" under the primary external storage directory, like getAndroidDataDir.
	 */
	public static String getAndroidDataPath() {
		return (Environment.getExternalStorageDirectory() + "/Android/data");
	}

	/**
	 * Files that StorageStats reports as external resolve under the SD card root; all others
	 * resolve under primary storage.
	 */
	public static String getAndroidDataDir(File srcFile) {
		if (StorageStats.isExternal(srcFile)) {
			return (StorageStats.getSdcardRoot() + "/Android/data");
		} else {
			return (Environment.getExternalStorageDirectory() + "/Android/data");
		}
	}

	/**
	 * Reads ro.build.target_operator through the hidden SystemProperties.get by reflection. It
	 * returns true only for exactly "RGS"; any reflection failure is logged and gives false.
	 */
	public static boolean isRgsOperator() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String operator = (String) get.invoke(c, new String("ro.build.target_operator"));
			if ("RGS".equals(operator))
				return true;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return false;
	}

	private static boolean hasExternalRoot() {
		return true;
	}

	/**
	 * Because hasExternalRoot returns true, this always returns the parent of primary storage, so
	 * /storage/emulated/0 gives /storage/emulated.
	 */
	public static String getExternalRoot() {
		if (hasExternalRoot()) {
			return Environment.getExternalStorageDirectory().getParent();
		} else {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}

	/**
	 * The primary external storage directory, where a browser starts when no path is given.
	 */
	public static String getDefaultPath(Context context) {
		// The context argument is not used.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
