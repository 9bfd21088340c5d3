package org.test.flashtest.util;

import android.content.res.Resources;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.Set;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;

public class MIMETypeMap {
	/**
	 * A weak reference lets the parsed table be collected under memory pressure. It is reloaded
	 * from R.raw.mimetypes on next use.
	 */
	private static WeakReference<Properties> mMimeTypesReference = null;

	/**
	 * Protects the default constructor of {@code MIMETypeMap} from being
	 * instantiated.
	 */
	private MIMETypeMap() {
		throw new RuntimeException("MIMETypeMap not instantiable");
	}

	/**
	 * Reverse lookup returning the first key whose value matches mimetype ignoring case.
	 * Properties iteration order is unspecified, so a type shared by several extensions may yield
	 * any of them. Null or no match gives "".
	 */
	public static String getExtension(String mimetype) {
		String extension = "";
		if (mimetype == null) {
			return extension;
		}

		Properties mimeTypes = getReference();
		Set<Object> set = mimeTypes.keySet();
		for (Object obj : set) {
			String key = (String) obj;
			String value = mimeTypes.getProperty(key);
			if (value != null) {
				value = value.toLowerCase();
			}
			mimetype = mimetype.toLowerCase();
			if (value != null && value.equals(mimetype)) {
				extension = key;
				break;
			}
		}

		return extension;
	}


	/**
	 * Returns the mime types for a given extension or an empty string if the
	 * file extension has no associated mime type.
	 * 
	 * @param extension
	 *            a file extension
	 * @return the mime type
	 */
	public static String getMimeType(String extension) {
		// The extension key is matched exactly as given, case-sensitive.
		if (!TextUtils.isEmpty(extension)) {
			String mimeType = getReference().getProperty(extension);
			if (mimeType != null) {
				return mimeType;
			}
		}

		return "";
	}
	
	/**
	 * Gets the mime types reference.
	 * 
	 * @return the mime types reference
	 */
	private static Properties getReference() {
		Properties mimeTypes = null;
		try {
			// When the resource is missing or unreadable, the empty or partly loaded table is
			// returned but not cached, so the next call loads again.
			Properties cached = mMimeTypesReference == null ? null : mMimeTypesReference.get();
			if (cached == null) {
				mimeTypes = new Properties();
				InputStream in = ImageViewerApp.getInstance().getResources().openRawResource(R.raw.mimetypes);
				try {
					mimeTypes.load(in);
				} finally {
					in.close();
				}
				// The local strong reference keeps the table alive until the caller has used it.
				mMimeTypesReference = new WeakReference<Properties>(mimeTypes);
			} else {
				mimeTypes = cached;
			}
		} catch (Resources.NotFoundException e) {
			LogUtil.w("Zipper", "Mime type resource not found", e);
		} catch (IOException e) {
			LogUtil.w("Zipper", "Failed to read mime type resource", e);
		}
		return mimeTypes;
	}
}
