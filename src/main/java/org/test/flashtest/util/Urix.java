/*
 * Builds Uris for local files. On Android N and later, unless the app's fileUriExposureDisabled
 * flag is set, it uses FileProvider with URIX_AUTHORITY; otherwise it returns a plain file Uri.
 * The overload that takes an intent also adds grant flags: read and write for provider Uris, read
 * only for file Uris. Both overloads throw NullPointerException for a null file.
 */
package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

import org.test.flashtest.ImageViewerApp;

public class Urix {
	/**
	 * FileProvider.getUriForFile only accepts an authority that matches a provider registered for
	 * the app.
	 */
	public static String URIX_AUTHORITY = "org.dalvero.zipperplus7v2.provider";

	public static Uri fromFile(File file, Intent intent) {
		if (file == null) {
			throw new NullPointerException("file");
		}
		if (mustUseUrix()) {
			if (intent != null)
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return FileProvider.getUriForFile(ImageViewerApp.getInstance(), URIX_AUTHORITY, file);
		} else {
			if (intent != null)
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return Uri.fromFile(file);
		}
	}

	public static boolean mustUseUrix() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !ImageViewerApp.getInstance().fileUriExposureDisabled;
	}

	public static Uri fromFile(File file) {
		if (file == null) {
			throw new NullPointerException("file");
		}
		if (mustUseUrix()) {
			return FileProvider.getUriForFile(ImageViewerApp.getInstance(), URIX_AUTHORITY, file);
		} else {
			return Uri.fromFile(file);
		}
	}
}
