/*
 * Reads and changes documents in a Storage Access Framework tree, used here for OTG storage. The
 * static helpers call android.provider.DocumentsContract through reflection and query the
 * ContentResolver one column at a time. They log failures and turn them into null, "", false or 0
 * instead of throwing. Child listing and lookup first derive a children URI from the tree URI's
 * document id and then map each cursor row to a TreeFile. Instances wrap one document URI with a
 * name, MIME type and directory flag captured when the wrapper is built. Methods taking always
 * re-query the provider instead of using those cached values, and renameTo replaces the stored
 * URI.
 */
package org.test.flashtest.util.otg;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

public class OTGTreeDocumentFile {

	public static final String MIME_TYPE_DIR = "vnd.android.document/directory";
	/**
	 * Same string value as MIME_TYPE_DIR; the checks in this class compare against MIME_TYPE_DIR.
	 */
	public static final String DIRECTORY_MIME_TYPE = "vnd.android.document/directory";

	/**
	 * Column names as used by DocumentsContract.Document; findFile and listFiles read each of them
	 * by name from the cursor.
	 */
	public static final String COLUMN_DOCUMENT_ID = "document_id";
	public static final String COLUMN_MIME_TYPE = "mime_type";
	public static final String COLUMN_FLAGS = "flags";
	public static final String COLUMN_LAST_MODIFIED = "last_modified";
	public static final String COLUMN_DISPLAY_NAME = "_display_name";
	public static final String COLUMN_SIZE = "_size";

	/**
	 * Bit masks tested against the flags column; they mirror the DocumentsContract.Document FLAG_
	 * values (1, 2, 4, 8).
	 */
	public static final int FLAG_DIR_SUPPORTS_CREATE = 1 << 3;
	public static final int FLAG_SUPPORTS_DELETE = 1 << 2;
	public static final int FLAG_SUPPORTS_THUMBNAIL = 1 << 0;
	public static final int FLAG_SUPPORTS_WRITE = 1 << 1;

	/**
	 * Snapshot of one cursor row; the fields are not refreshed after construction.
	 */
	public static class TreeFile {
		public String fileName;
		public long lastModified;
		public String type;
		public long size;
		public String documentId;
		public Uri uri;
		public boolean isDir = false;
		public int flags;

		public TreeFile(String fileName, long lastModified, String type,
						long size, String documentId, Uri uri, int flags) {
			this.fileName = fileName;
			this.lastModified = lastModified;
			this.type = type;
			this.size = size;
			this.documentId = documentId;
			this.uri = uri;
			this.flags = flags;
			// isDir is set only from the type passed in here; changing type later does not update
			// it.
			if (MIME_TYPE_DIR.equals(type)) {
				isDir = true;
			}
		}
	}

	public static Uri buildChildDocumentsUriUsingTree(Uri treeUri, String documentId) {

		try {
			// Reflection failures of any kind (class, method or an exception inside the call) are
			// logged and give null, so callers must accept a null URI.
			Class<?> clz = Class.forName("android.provider.DocumentsContract");
			Method method = clz.getMethod("buildChildDocumentsUriUsingTree", new Class[] {Uri.class, String.class});
			method.setAccessible(true);
			Uri result = (Uri) method.invoke(null, treeUri, documentId);

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	public static Uri buildDocumentUriUsingTree(Uri treeUri, String documentId) {

		try {
			Class<?> clz = Class.forName("android.provider.DocumentsContract");
			Method method = clz.getMethod("buildDocumentUriUsingTree", new Class[] {Uri.class, String.class});
			method.setAccessible(true);
			Uri result = (Uri) method.invoke(null, treeUri, documentId);

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * Check whether the given {@link Uri} has read permission and, if
	 * checkType is set, whether it has a MIME type.
	 */
	public static boolean canReadFile(Context context, Uri self, boolean checkType) {

		// Permission is checked first, so no provider query runs when read permission is missing.
		if(context.checkCallingOrSelfUriPermission(self, Intent.FLAG_GRANT_READ_URI_PERMISSION)
			!= PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		if (!checkType) {
			return true;
		}

		// getRawType returns null when the query fails or the column is null, so a provider error
		// counts as unreadable when checkType is true.
		return !TextUtils.isEmpty(getRawType(context, self));
    }


	/**
	 * Check whether given {@link Uri} can be writeable.
	 */
	public static boolean canWriteFile(Context context, Uri self) {
		if(context.checkCallingOrSelfUriPermission(self, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
			!= PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		// Two separate provider queries are made, one for the MIME type and one for the flags; a
		// missing flags value becomes 0, which fails every flag test below.
		final String type = getRawType(context, self);
		final int flags = queryForInt(context, self, COLUMN_FLAGS, 0);
		// Checks run in order: a document with no type is never writable; the delete flag alone is
		// enough; a directory needs the create flag; any typed document passes with the write
		// flag. Example: type "video/mp4" with flags 2 gives true, a directory with flags 0 gives
		// false.
		if (TextUtils.isEmpty(type)) {
			return false;
		} else if ((flags & FLAG_SUPPORTS_DELETE) != 0) {
			return true;
		} else if (MIME_TYPE_DIR.equals(type)
			&& (flags & FLAG_DIR_SUPPORTS_CREATE) != 0) {
			return true;
		} else if (!TextUtils.isEmpty(type)
			&& (flags & FLAG_SUPPORTS_WRITE) != 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Close a cursor, rethrowing runtime exceptions and logging other ones.
	 * If the cursor is <code>null</code>, then simply does nothing.
	 *
	 * @param cursor The cursor to close. May be <code>null</code>
	 */
    private static void closeQuietly(Cursor cursor) {

        if (cursor != null) {
            try {
                cursor.close();
            } catch (final RuntimeException rethrown) {
                // Runtime exceptions from close() reach the caller; only checked exceptions are
                // logged and dropped.
                throw rethrown;
            } catch (final Exception ignoreed) {
                LogUtil.e(ignoreed);
            }
        }
    }

	/**
	 * Returns a boxed Boolean: null means the reflective call failed, which is distinct from the
	 * provider answering false.
	 */
	public static Boolean deleteFile(ContentResolver resolver, Uri uri) {

		try {
			Class<?> clz = Class.forName("android.provider.DocumentsContract");
			Method method = clz.getMethod("deleteDocument", new Class[] {ContentResolver.class, Uri.class});
			method.setAccessible(true);
			Boolean result = (Boolean) method.invoke(null, resolver, uri);

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	public static boolean existsFile(ContentResolver resolver, Uri uri) {

		Cursor cursor = null;
		try {
			// Only the document id column is requested because just the row count matters; any
			// failure, including a null cursor, is logged and yields false.
			cursor = resolver.query(uri, new String[] { COLUMN_DOCUMENT_ID }, null, null, null);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		finally {
			closeQuietly(cursor);
		}
		return false;
	}

	/**
	 * Finds a child by display name and wraps it in AndroidX's TreeDocumentFile via reflection.
	 */
	public static DocumentFile findFileFast(Context context, Uri treeUri, String displayName) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException {

		// Lookup goes through the static findFile, so the provider's display-name matching and the
		// first-match rule apply here too.
		final TreeFile foundFile = findFile(context, treeUri, displayName);

		if (foundFile != null) {
			Class<?> clz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
			// Uses the non-public TreeDocumentFile constructor with a null parent; unlike the
			// other helpers, reflection errors are thrown to the caller rather than logged.
			Constructor<?> construct = clz.getDeclaredConstructor(new Class[] {DocumentFile.class, Context.class, Uri.class});
			construct.setAccessible(true);
			return (DocumentFile) construct.newInstance(null, context, foundFile.uri);
		}
		return null;
	}

	public static String getDocumentId(Uri uri) {

		try {
			Class<?> clz = Class.forName("android.provider.DocumentsContract");
			Method method = clz.getMethod("getDocumentId", new Class[] { Uri.class });
			method.setAccessible(true);
			String result = (String) method.invoke(null, uri);

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// Returns "" rather than null on failure, so the children URI built from it uses an empty
		// document id.
		return "";
	}

    private static String getRawType(Context context, Uri self) {
    	return queryForString(context, self, COLUMN_MIME_TYPE, null);
    }

	/**
	 * Gets the size in bytes of the given {@link Uri}.
	 */
	public static long lengthOfFile(Context context, Uri self) {
		// A missing, null or failed size reads as 0, which cannot be told apart from an empty
		// file.
		return queryForLong(context, self, COLUMN_SIZE, 0);
	}


	/**
	 * Like {@link #listFiles()}, but only returns the number of children.
	 */
	public static int listFilesCount(Context context, Uri self) {

		ContentResolver resolver = context.getContentResolver();

		// The children URI is built from the document id of self, so self must be a tree document
		// URI.
		final Uri childrenUri = buildChildDocumentsUriUsingTree(self, getDocumentId(self));

		Cursor c = null;

		try {
			// A null projection is passed and only the row count is used; any failure returns 0.
			c = resolver.query(childrenUri, null, null, null, null);
			return c.getCount();
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			closeQuietly(c);
		}

		return 0;
	}


	private static int queryForInt(Context context, Uri self, String column, int defaultValue) {
		// Narrows the long to int by a plain cast; the flag bits used here fit easily.
		return (int) queryForLong(context, self, column, defaultValue);
	}

	private static long queryForLong(Context context, Uri self, String column, long defaultValue) {

		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			// Reads only the first row; an empty cursor or a null value in the column falls
			// through to defaultValue.
			c = resolver.query(self, new String[] { column }, null, null, null);
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			closeQuietly(c);
		}

		return defaultValue;
	}

	private static String queryForString(Context context, Uri self, String column, String defaultValue) {
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(self, new String[] { column }, null, null, null);
			// Same rules as queryForLong, but the caller's default is returned for a missing or
			// null string.
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			closeQuietly(c);
		}
		return defaultValue;
	}


	/***********************************************************************************
	 * Instance members
	 */

	private OTGTreeDocumentFile mParent;
	/**
	 * Cached at construction (or by renameTo) and not re-read unless a method is called with
	 * always true.
	 */
	private boolean mIsDirectory;
	private String mDisplayName;
	private String mMimeType;
	private Uri mUri;
	/**
	 * Every query made by the instance methods goes through this context's ContentResolver.
	 */
	private Context mContext;

	public OTGTreeDocumentFile(OTGTreeDocumentFile parent, Context context, Uri uri, String displayName, String mimeType, boolean isDirectory) {
		mParent = parent;
		mContext = context;
		mUri = uri;
		mDisplayName = displayName;
		mMimeType = mimeType;
		mIsDirectory = isDirectory;
	}

	public boolean canRead() {

		return OTGTreeDocumentFile.canReadFile(mContext, mUri, true);
	}

	public boolean canWrite() {

		return OTGTreeDocumentFile.canWriteFile(mContext, mUri);
	}


	public OTGTreeDocumentFile createDirectory(Context context, String displayName) {

		// The new directory is created as a child of this wrapper's URI; the context argument
		// supplies only the resolver, while the returned wrapper keeps mContext.
		Uri uri = OTGTreeDocumentFile.createFile(context.getContentResolver(), mUri, MIME_TYPE_DIR, displayName);

		if (uri != null) {
			// The new wrapper records this object as its parent and is marked as a directory
			// without querying the provider.
			return new OTGTreeDocumentFile(this, mContext, uri, displayName, MIME_TYPE_DIR, true);
		}

		return null;
	}

	public OTGTreeDocumentFile createFile(Context context, String mimeType, String displayName) {

		Uri uri = OTGTreeDocumentFile.createFile(context.getContentResolver(), mUri, mimeType, displayName);

		if (uri != null) {
			// The passed mimeType is cached as is, and the result is always marked as not a
			// directory.
			return new OTGTreeDocumentFile(this, mContext, uri, displayName, mimeType, false);
		}

		return null;
	}

	public boolean delete() {

		// deleteFile returns null when the call fails
		return Boolean.TRUE.equals(OTGTreeDocumentFile.deleteFile(mContext.getContentResolver(), mUri));
	}

	public boolean exists() {

		return OTGTreeDocumentFile.existsFile(mContext.getContentResolver(), mUri);
	}

	public OTGTreeDocumentFile findFile(String displayName) {
		final TreeFile file = OTGTreeDocumentFile.findFile(mContext, mUri, displayName);
		if (file != null) {
			// The directory flag is taken from the MIME type in the matched row.
			return new OTGTreeDocumentFile(this, mContext, file.uri, file.fileName, file.type, MIME_TYPE_DIR.equals(file.type));
		}

		return null;
	}

	public String getName() {
		return mDisplayName;
	}

	/**
	 * Return the MIME type of the {@link Uri}.
	 */
	@Deprecated
	public String getType(boolean always) {

		// With always false the cached type is returned; with always true the provider is queried
		// again, and a failed query yields null.
		String type = mMimeType;
		if (always) {
			type = OTGTreeDocumentFile.getRawType(mContext, mUri);
		}

		// Directories report a null type, so a wrapper created with MIME_TYPE_DIR returns null
		// here.
		return MIME_TYPE_DIR.equals(type) ? null : type;
	}

	public Uri getUri() {
		return mUri;
	}

	public boolean isDirectory(boolean always) {

		// always true compares a fresh MIME type query with the directory type; otherwise the flag
		// cached at construction is returned.
		if (always) {
			return MIME_TYPE_DIR.equals(OTGTreeDocumentFile.getRawType(mContext, mUri));
		}

		return mIsDirectory;
	}


	public boolean isFile(boolean always) {

		final String type = OTGTreeDocumentFile.getRawType(mContext, mUri);

		if (always) {
			// With always true a document counts as a file only if it has a non-empty type other
			// than the directory type; with always false the answer is just the inverse of the
			// cached directory flag.
			return !MIME_TYPE_DIR.equals(type) && !TextUtils.isEmpty(type);
		}

		return !mIsDirectory;
	}

	public long lastModified() {
		// 0 is returned when the column is missing, null or the query fails.
		return OTGTreeDocumentFile.queryForLong(mContext, mUri, COLUMN_LAST_MODIFIED, 0);
	}

	public long length() {
		return OTGTreeDocumentFile.queryForLong(mContext, mUri, COLUMN_SIZE, 0);
	}

	public OTGTreeDocumentFile[] listFiles() {

		// The static listFiles never returns null (at worst an empty array), so files.length is
		// safe to read.
		final TreeFile[] files = listFiles(mContext, mUri);
		final OTGTreeDocumentFile[] result = new OTGTreeDocumentFile[files.length];

		for (int i = 0; i < files.length; i++) {
			result[i] = new OTGTreeDocumentFile(this, mContext, files[i].uri, files[i].fileName, files[i].type, MIME_TYPE_DIR.equals(files[i].type));
		}

		return result;
	}

	public boolean renameTo(String displayName) {
		// The provider may return a different URI for the renamed document, so both mUri and
		// mDisplayName are replaced; on failure the instance keeps its old values.
		final Uri result = OTGTreeDocumentFile.renameTo(mContext.getContentResolver(), mUri, displayName);
		if (result != null) {
			mUri = result;
			mDisplayName = displayName;
			return true;
		} else {
			return false;
		}
	}


	/*****************************************************************************
	 * Static methods
	 */


	public static Uri createFile(ContentResolver resolver, Uri treeUri, String mimeType, String displayName) {

		try {
			// treeUri here is the parent document under which the new document is created; any
			// failure is logged and gives null.
			Class<?> clz = Class.forName("android.provider.DocumentsContract");
			Method method = clz.getMethod("createDocument", new Class[] {ContentResolver.class, Uri.class, String.class, String.class});
			method.setAccessible(true);
			Uri result = (Uri) method.invoke(null, resolver, treeUri , mimeType, displayName);

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	public static boolean isDirectory(Context context, Uri uri) {
		// A failed query gives a null type and therefore false.
		if (MIME_TYPE_DIR.equals(getRawType(context, uri))) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFile(Context context, Uri uri) {
		final String type = getRawType(context, uri);
		// Requires a non-empty type, so a document the provider cannot describe is neither a file
		// nor a directory.
		return !TextUtils.isEmpty(type) && !MIME_TYPE_DIR.equals(type);
	}

	public static Uri renameTo(ContentResolver resolver, Uri documentUri, String displayName) {

		try {
			Class<?> clz = Class.forName("android.provider.DocumentsContract");
			Method method = clz.getMethod("renameDocument", new Class[] {ContentResolver.class, Uri.class, String.class});
			method.setAccessible(true);
			// Returns the URI the provider gives back after the rename, or null if the reflective
			// call fails.
			Uri result = (Uri) method.invoke(null, resolver, documentUri , displayName);

			return result;
		} catch (Exception e) {
			LogUtil.e(e);
		}

		return null;
	}




	public static TreeFile findFile(Context ctx, Uri treeUri, String displayName) {
		Uri childrenUri = buildChildDocumentsUriUsingTree(treeUri, getDocumentId(treeUri));
		Cursor c = null;
        ContentResolver resolver = ctx.getContentResolver();
        TreeFile foundFile = null;
		try {
			 // Passes the display name as a selection argument, but the loop still compares each
			 // name, so the result stays correct even if the provider returns rows that do not
			 // match the selection.
			 c = resolver.query(childrenUri, null,
				COLUMN_DISPLAY_NAME + "=?", new String[]{displayName}, null);
			while (c.moveToNext()) {
				final String name = c.getString(c.getColumnIndex(COLUMN_DISPLAY_NAME));
				// The first matching row wins and the loop stops; no match, a missing column or
				// any failure leaves foundFile null.
				if (displayName.equals(name)) {
					final String documentId = c.getString(c.getColumnIndex(COLUMN_DOCUMENT_ID));
					final long lastModified = c.getLong(c.getColumnIndex(COLUMN_LAST_MODIFIED));
					final String mimeType = c.getString(c.getColumnIndex(COLUMN_MIME_TYPE));
					final long size = c.getLong(c.getColumnIndex(COLUMN_SIZE));
					final int flag = c.getInt(c.getColumnIndex(COLUMN_FLAGS));
					// Each child gets a document URI built under the same tree, so it keeps the
					// tree's permission grant.
					Uri uri = buildDocumentUriUsingTree(treeUri, documentId);
					foundFile = new TreeFile(name, lastModified, mimeType, size, documentId, uri, flag);
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			closeQuietly(c);
		}
		return foundFile;
	}

	public static TreeFile[] listFiles(Context ctx, Uri treeUri) {
		ContentResolver resolver = ctx.getContentResolver();
		final Uri childrenUri = buildChildDocumentsUriUsingTree(treeUri, getDocumentId(treeUri));
		ArrayList<TreeFile> results = new ArrayList<>();

		Cursor c = null;
		try {
			c = resolver.query(childrenUri, null, null, null, null);
			// Rows added before an exception remain in results, so a failure partway through
			// returns a partial list rather than an empty one.
			while (c.moveToNext()) {
				final String name = c.getString(c.getColumnIndex(COLUMN_DISPLAY_NAME));
				final String documentId = c.getString(c.getColumnIndex(COLUMN_DOCUMENT_ID));
				final long lastModified = c.getLong(c.getColumnIndex(COLUMN_LAST_MODIFIED));
				final String mimeType = c.getString(c.getColumnIndex(COLUMN_MIME_TYPE));
				final long size = c.getLong(c.getColumnIndex(COLUMN_SIZE));
				final int flag = c.getInt(c.getColumnIndex(COLUMN_FLAGS));
				Uri uri = buildDocumentUriUsingTree(treeUri, documentId);
				results.add(new TreeFile(name, lastModified, mimeType, size, documentId, uri, flag));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			closeQuietly(c);
		}

		return results.toArray(new TreeFile[results.size()]);
	}
}
