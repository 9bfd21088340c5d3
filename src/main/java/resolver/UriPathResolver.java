package resolver;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Turns a file or content URI into the path of the file it names. */
public class UriPathResolver {

	/** @return the file's path, or null when the URI names no file on this device */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) return null;
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				return null;
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return null;
	}
}
