/*
 * Wraps one Storage Access Framework tree document: the static helpers call DocumentsContract
 * methods through reflection and read metadata columns through the ContentResolver, and the
 * instance methods apply those helpers to the stored context and URI. Child lookups take the
 * document id of the given URI, build its children URI, query the rows and rebuild a document URI
 * for each row. Each child is wrapped as a new instance whose parent is the current one. Most
 * failures are logged and become null, an empty string, false, a default value or an empty array,
 * while findFileFast lets reflection exceptions through. Name, MIME type and directory flag are
 * fixed at construction, and only renameTo changes name and URI afterwards.
 */
package org.test.flashtest.util.lollipop;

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

/**
 * DocumentProvider-backed tree document file.
 * DocumentsContract methods are called through reflection.
 */
public class TreeDocumentFileEx {
	/**
	 * These column names are used both as query projections and as the display-name selection in
	 * findFile.
	 */
	public static final String COLUMN_DISPLAY_NAME = "_display_name";
	public static final String COLUMN_DOCUMENT_ID = "document_id";
	public static final String COLUMN_LAST_MODIFIED = "last_modified";
	public static final String COLUMN_MIME_TYPE = "mime_type";
	public static final String COLUMN_SIZE = "_size";
	private Context mContext;
	private Uri mUri;
	private TreeDocumentFileEx mParent;
	private String mDisplayName;
	private String mMimeType;
	/**
	 * Fixed at construction, so isDirectory(false) and isFile(false) answer from it without
	 * querying the provider.
	 */
	private boolean mIsDirectory;

	/**
	 * Bit flags tested against the provider's "flags" column in canWrite.
	 */
	public static final String MIME_TYPE_DIR = "vnd.android.document/directory";
	// !< Flag indicating that a document can be written to.
	public static final int FLAG_SUPPORTS_WRITE = 1 << 1;
	// !< Flag indicating that a document can be deleted.
	public static final int FLAG_SUPPORTS_DELETE = 1 << 2;
	// !< Flag indicating that a directory supports creation of new files within.
	public static final int FLAG_DIR_SUPPORTS_CREATE = 1 << 3;

	/**
	 * Nothing is checked here, and parent may be null, as findFileFast shows by passing null to
	 * the androidx constructor.
	 */
	public TreeDocumentFileEx(TreeDocumentFileEx parent, Context context, Uri uri, String displayName, String mimeType, boolean isDirectory) {
		mParent = parent;
		mContext = context;
		mUri = uri;
		mDisplayName = displayName;
		mMimeType = mimeType;
		mIsDirectory = isDirectory;
	}

	/**
	 * Any failure, from a missing class or method or an exception thrown by the invoked method, is
	 * logged and null is returned to the caller.
	 */
	public static Uri buildChildDocumentsUriUsingTree(Uri treeDocumentUri, String parentDocumentId) {
		try {
			String className = "android.provider.DocumentsContract";
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("buildChildDocumentsUriUsingTree", Uri.class, String.class);
			m.setAccessible(true);
			return (Uri) m.invoke(null, treeDocumentUri, parentDocumentId);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	public static Uri buildDocumentUriUsingTree(Uri treeDocumentUri, String parentDocumentId) {
		try {
			String className = "android.provider.DocumentsContract";
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
			m.setAccessible(true);
			return (Uri) m.invoke(null, treeDocumentUri, parentDocumentId);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * Row data of a child document in a tree.
	 */
	static class TreeFile {
		String fileName;
		long lastModified;
		String type;
		long size;
		/**
		 * Document URI of the child, built from the tree URI and the child's id, not the
		 * children-listing URI.
		 */
		Uri uri;

		public TreeFile(String fileName, long lastModified, String type, long size, Uri uri) {
			this.fileName = fileName;
			this.lastModified = lastModified;
			this.type = type;
			this.size = size;
			this.uri = uri;
		}
	}

	/**
	 * Only checked exceptions from close are logged; a RuntimeException is rethrown, and when this
	 * runs in a finally block it replaces any pending return value.
	 */
	private static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (RuntimeException rethrown) {
				throw rethrown;
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
	
	/**
	 * Returns the empty string rather than null on failure, so callers still build a children URI
	 * from it.
	 */
	public static String getDocumentId(Uri url) {
		try {
			String className = "android.provider.DocumentsContract";
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("getDocumentId", Uri.class);
			m.setAccessible(true);
			return (String) m.invoke(null, url);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return "";
	}

	public static Uri renameTo(ContentResolver resolver, Uri docUri, String displayName) {
		try {
			String className = "android.provider.DocumentsContract";
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("renameDocument", ContentResolver.class, Uri.class, String.class);
			m.setAccessible(true);
			return (Uri) m.invoke(null, resolver, docUri, displayName);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * See {@link android.provider.DocumentsContract#createDocument(ContentResolver, Uri, String, String)}
	 * 
	 * @return Uri for the created file
	 */
	public static Uri createFile(ContentResolver resolver, Uri docUri, String mimeType, String displayName) {
		try {
			String className = "android.provider.DocumentsContract";
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("createDocument", ContentResolver.class, Uri.class, String.class, String.class);
			m.setAccessible(true);
			return (Uri) m.invoke(null, resolver, docUri, mimeType, displayName);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}
		
	/**
	 * The boxed result lets null mean the reflective call itself failed, separately from false;
	 * delete() treats both as false.
	 */
	public static Boolean deleteFile(ContentResolver resolver, Uri documentUri) {
		try {
			String className = "android.provider.DocumentsContract";
			Class<?> clazz = Class.forName(className);
			Method m = clazz.getMethod("deleteDocument", ContentResolver.class, Uri.class);
			m.setAccessible(true);
			return (Boolean) m.invoke(null, resolver, documentUri);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}	
	
	private static String getRawType(Context context, Uri self) {
		return queryForString(context, self, COLUMN_MIME_TYPE, null);
	}
	
	/**
	 * The long is narrowed by a cast, so a value outside the int range keeps only its low 32 bits;
	 * the flags column fits.
	 */
	private static int queryForInt(Context context, Uri self, String column, int defaultValue) {
		return (int) queryForLong(context, self, column, defaultValue);
	}

	private static long queryForLong(Context context, Uri self, String column, long defaultValue) {
		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// A null cursor, an empty result or an SQL NULL in the single projected column all end
			// in defaultValue, the first through the NullPointerException caught below.
			cursor = resolver.query(self, new String[] { column }, null, null, null);
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getLong(0);
			} else {
				return defaultValue;
			}
		} catch (Exception e) {
			LogUtil.e(e);
			return defaultValue;
		} finally {
			closeQuietly(cursor);
		}
	}

	private static String queryForString(Context context, Uri self, String column, String defaultValue) {
		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(self, new String[] { column }, null, null, null);
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			} else {
				return defaultValue;
			}
		} catch (Exception e) {
			LogUtil.e(e);
			return defaultValue;
		} finally {
			closeQuietly(cursor);
		}
	}
	
	/**
	 * Locates the child with findFile, then builds the androidx TreeDocumentFile through its
	 * declared non-public constructor with a null parent; reflection failures are thrown to the
	 * caller, and null comes back when no child matches.
	 */
	public static DocumentFile findFileFast(Context context, Uri uri, String displayName) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		TreeFile treeDocumentUri = findFile(context, uri, displayName);
		if (treeDocumentUri != null) {
			Class<?> clazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
			Constructor<?> cons = clazz.getDeclaredConstructor(new Class[] { DocumentFile.class, Context.class, Uri.class });
			cons.setAccessible(true);
			return (DocumentFile) cons.newInstance(null, context, treeDocumentUri.uri);
		}
		return null;
	}
	
	public static TreeFile findFile(Context context, Uri uri, String displayName) {
		ContentResolver contentResolver = context.getContentResolver();
		String documentId = getDocumentId(uri);
		Uri childrenUri = buildChildDocumentsUriUsingTree(uri, documentId);
		TreeFile treeFile = null;
		Cursor cursor = null;
		try {
			// The provider is asked to filter by display name, but the loop compares every name
			// again, so rows returned unfiltered still give the correct match.
			cursor = contentResolver.query(childrenUri, new String[] { COLUMN_DOCUMENT_ID, COLUMN_DISPLAY_NAME, COLUMN_LAST_MODIFIED, COLUMN_MIME_TYPE, COLUMN_SIZE },
					COLUMN_DISPLAY_NAME + "=?", new String[] { displayName }, null);
			while (cursor.moveToNext()) {
				String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_DISPLAY_NAME));
				// A null displayName throws inside the try, so it is logged and findFile returns
				// null.
				if (displayName.equals(fileName)) {
					String documentId_ = cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_ID));
					// getColumnIndex gives -1 for a column the provider does not return; the read
					// then throws, and the catch leaves treeFile null.
					long lastModified = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_MODIFIED));
					String mimeType = cursor.getString(cursor.getColumnIndex(COLUMN_MIME_TYPE));
					long size = cursor.getLong(cursor.getColumnIndex(COLUMN_SIZE));
					Uri documentUri = buildDocumentUriUsingTree(uri, documentId_);
					treeFile = new TreeFile(fileName, lastModified, mimeType, size, documentUri);
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);			
		} finally {
			closeQuietly(cursor);
		}
		return treeFile;
	}

	public static TreeFile[] listFiles(Context context, Uri uri) {
		ContentResolver contentResolver = context.getContentResolver();
		String documentId = getDocumentId(uri);
		Uri childrenUri = buildChildDocumentsUriUsingTree(uri, documentId);
		ArrayList<TreeFile> files = new ArrayList<TreeFile>();
		Cursor cursor = null;
		try {
			// A null projection returns every column. If reading a row throws, the rows added
			// before it are still returned.
			cursor = contentResolver.query(childrenUri, null, null, null, null);
			while (cursor.moveToNext()) {
				String documentId_ = cursor.getString(cursor.getColumnIndex(COLUMN_DOCUMENT_ID));
				String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_DISPLAY_NAME));
				long lastModified = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_MODIFIED));
				String mimeType = cursor.getString(cursor.getColumnIndex(COLUMN_MIME_TYPE));
				long size = cursor.getLong(cursor.getColumnIndex(COLUMN_SIZE)); 
				Uri documentUri = buildDocumentUriUsingTree(uri, documentId_);
				files.add(new TreeFile(fileName, lastModified, mimeType, size, documentUri));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			closeQuietly(cursor);
		}
		// Never null: a failed query yields an empty array.
		return files.toArray(new TreeFile[files.size()]);
	}

	/**
	 * Needs both a read grant on the URI and a non-empty MIME type; a document the provider no
	 * longer has gives a null type and so false.
	 */
	public boolean canRead() {
		// Ignore if grant doesn't allow read
		if (mContext.checkCallingOrSelfUriPermission(mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		// Ignore documents without MIME type
		if (TextUtils.isEmpty(getRawType(mContext, mUri))) {
			return false;
		}

		return true;
	}

	public boolean canWrite() {
		// Ignore if grant doesn't allow write
		if (mContext.checkCallingOrSelfUriPermission(mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		final String mimeType = getRawType(mContext, mUri);
		// A failed query defaults flags to 0, which sets no capability bit.
		final int flags = queryForInt(mContext, mUri, "flags", 0);

		// Ignore documents without MIME type
		if (TextUtils.isEmpty(mimeType)) {
			return false;
		}

		// Worked example: flags 4 returns true here; a directory with flags 8 returns true below;
		// a file with flags 2 returns true at the last test; flags 0 falls through to false.
		if ((flags & FLAG_SUPPORTS_DELETE) != 0) {
			return true;
		}

		// Directories without SUPPORTS_DELETE, but with SUPPORTS_CREATE
		if (MIME_TYPE_DIR.equals(mimeType) && (flags & FLAG_DIR_SUPPORTS_CREATE) != 0) {
			return true;
		}

		// Files without SUPPORTS_DELETE
		if (!TextUtils.isEmpty(mimeType) && (flags & FLAG_SUPPORTS_WRITE) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the resolver of the passed context but gives the child this instance's mContext. The
	 * cached name is the requested displayName, not one read back from the provider.
	 */
	public TreeDocumentFileEx createDirectory(Context context, String displayName) {
		Uri existUri = createFile(context.getContentResolver(), this.mUri, MIME_TYPE_DIR, displayName);
		return (existUri != null) ? new TreeDocumentFileEx(TreeDocumentFileEx.this, mContext, existUri, displayName,
				MIME_TYPE_DIR, true) : null;
	}

	public TreeDocumentFileEx createFile(Context context, String mimeType, String displayName) {
		Uri existUri = createFile(context.getContentResolver(), this.mUri, mimeType, displayName);
		return (existUri != null) ? new TreeDocumentFileEx(TreeDocumentFileEx.this, mContext, existUri, displayName,
				mimeType, false) : null;
	}

	/**
	 * A null result, meaning reflection failed, counts as not deleted.
	 */
	public boolean delete() {
		Boolean deleted = deleteFile(mContext.getContentResolver(), mUri);
		return deleted != null && deleted;
	}

	/**
	 * True when the one-column query returns at least one row; an exception, including a null
	 * cursor, gives false.
	 */
	public boolean exists() {
		final ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(mUri, new String[] { COLUMN_DOCUMENT_ID }, null, null, null);
			return cursor.getCount() > 0;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		} finally {
			closeQuietly(cursor);
		}
	}

	public TreeDocumentFileEx findFile(String displayName) {
		TreeFile treeDocument = findFile(mContext, mUri, displayName);
		if (treeDocument != null) {
			// The child's directory flag comes from comparing its MIME type with MIME_TYPE_DIR.
			return new TreeDocumentFileEx(TreeDocumentFileEx.this, mContext, treeDocument.uri, treeDocument.fileName, treeDocument.type, MIME_TYPE_DIR.equals(treeDocument.type));
		}
		return null;
	}
	
	/**
	 * With considerRealData true the provider is queried on every call; otherwise the flag cached
	 * at construction is returned.
	 */
	public boolean isDirectory(boolean considerRealData) {
		if (considerRealData) {
			return MIME_TYPE_DIR.equals(getRawType(mContext, mUri));
		} else {
			return mIsDirectory;
		}
	}

	public boolean isFile(boolean considerRealData) {
		String mimeType = getRawType(mContext, mUri);
		if (considerRealData) {
			// A file needs a non-empty MIME type that is not the directory type, so a missing
			// document counts as neither file nor directory.
			return !MIME_TYPE_DIR.equals(mimeType) && !TextUtils.isEmpty(mimeType);
		} else {
			return !mIsDirectory;
		}
	}

	public long lastModified() {
		// Returns 0 when the column is absent, NULL or the query fails.
		return queryForLong(mContext, mUri, COLUMN_LAST_MODIFIED, 0);
	}

	public long length() {
		return queryForLong(mContext, mUri, COLUMN_SIZE, 0);
	}

	/**
	 * One provider query covers all children; each row becomes an instance with this one as its
	 * parent.
	 */
	public TreeDocumentFileEx[] listFiles() {
		TreeFile[] files = listFiles(mContext, mUri);
		TreeDocumentFileEx[] docs = new TreeDocumentFileEx[files.length];
		for (int i = 0; i < files.length; i++) {
			TreeFile f = files[i];
			docs[i] = new TreeDocumentFileEx(TreeDocumentFileEx.this, mContext, f.uri, f.fileName, f.type, MIME_TYPE_DIR.equals(f.type));
		}
		return docs;
	}

	public String getName() {
		return mDisplayName;
	}

	/**
	 * For compat, do not use because slower
	 */
	@Deprecated
	public String getType(boolean considerRealData) {
		// Directories report null. With considerRealData false, the type given at construction is
		// used, with no query.
		String mimeType = considerRealData ? getRawType(mContext, mUri) : mMimeType;
		return MIME_TYPE_DIR.equals(mimeType) ? null : mimeType;
	}

	public Uri getUri() {
		return mUri;
	}

	public boolean renameTo(String displayName) {
		// The provider may return a different URI for the renamed document, so URI and name are
		// replaced together on success; on failure both stay unchanged.
		final Uri result = renameTo(mContext.getContentResolver(), mUri, displayName);
		if (result != null) {
			mUri = result;
			mDisplayName = displayName;
			return true;
		} else {
			return false;
		}
	}

}
