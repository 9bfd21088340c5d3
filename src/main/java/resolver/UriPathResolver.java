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

	/**
	 * Reads the columns of the row a content URI names (all of them when projection is null).
	 * @return column name to value (Long, Double, String or byte[]); empty when nothing is found
	 */
	public static java.util.Map<String, Object> queryColumns(Context context, Uri uri, String selection, String[] selectionArgs) {
		java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER: map.put(cursor.getColumnName(i), cursor.getLong(i)); break;
					case Cursor.FIELD_TYPE_FLOAT: map.put(cursor.getColumnName(i), cursor.getDouble(i)); break;
					case Cursor.FIELD_TYPE_STRING: map.put(cursor.getColumnName(i), cursor.getString(i)); break;
					case Cursor.FIELD_TYPE_BLOB: map.put(cursor.getColumnName(i), cursor.getBlob(i)); break;
					default: break;
					}
				}
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return map;
	}
}
