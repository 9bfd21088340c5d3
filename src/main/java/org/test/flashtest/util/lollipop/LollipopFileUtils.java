/*
 * Performs file operations that first try plain java.io calls and, when those fail, fall back to
 * the Storage Access Framework through a document tree URI stored in app preferences under
 * "doc_tree_uri". getDocumentFile does the central work: it maps a File to a storage root, cuts
 * out a relative path, and then either builds the document URI directly or walks the tree one name
 * at a time, creating missing parts for create commands. deleteFile, mkdir, rename, moveFile,
 * createFile and getOutputStreamForFileCopy each call it after their direct attempt fails. Static
 * fields cache the tree URI, the volume paths per tree URI and the documents found per relative
 * path. Two flags record whether directly built URIs were checked against walked ones, so the
 * first successful comparison sets the mode for later calls.
 */
package org.test.flashtest.util.lollipop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import prefs.AppPrefs;
import app.sysinfo.StorageStats;

/**
 * Holds only static members; the private constructor throws, so the class is never instantiated
 * and its mutable static caches are shared by all callers.
 */
public class LollipopFileUtils {
	public static final String TAG = "LollipopFileUtils";
	private static final String PRIMARY_VOLUME_NAME = "primary";
	
	/**
	 * Tree URI string, loaded lazily from the "doc_tree_uri" preference; once it is non-empty it
	 * is not read again, so a changed preference is only seen after this field is reset.
	 */
	public static String gPrefKeyDocTreeUri = "";
	/**
	 * Maps a tree URI string to its volume mount path; null results are stored too, but because
	 * they count as empty they are computed again on the next lookup.
	 */
	public static HashMap<String, String> gVolumePathMap = new HashMap<>();
	/**
	 * Caches documents found during tree walks, keyed by the cumulative relative path with
	 * File.pathSeparator before each segment; entries whose document no longer exists are dropped
	 * on lookup.
	 */
	public static HashMap<String, DocumentFile> gDocumentMap = new HashMap<>();
	/**
	 * Set once the direct-URI mode has been compared or has thrown, so the comparison in
	 * getDocumentFile runs at most once unless this is reset.
	 */
	public static boolean gCheckEnableManualCreateDocument = false;
	/**
	 * When true, getDocumentFile builds document URIs from the tree root's document id plus the
	 * relative path instead of walking the tree; it is set only after a walked URI matched a built
	 * one, and cleared if building throws.
	 */
	public static boolean gUseManualCreateDocument = false;
	
	private LollipopFileUtils() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Returns true unconditionally, so every branch guarded by it takes the SAF path.
	 */
	public static boolean isAndroid5() {
		return true;
	}
	
	public static boolean isAndroid6() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean isAndroid7() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}
	
	public static boolean isAndroid8() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
	
	public static boolean isAndroid10() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
	
	public static boolean isAndroid11() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}
	
	/**
	 * Finds the mount path of a storage volume by reflection over StorageManager.getVolumeList.
	 * The id "primary" matches the primary volume, and any other id must equal a volume's UUID.
	 * Returns null when nothing matches or when any reflective call fails.
	 */
	public static String getVolumePath(Context ctx, String volumeId) {
		if (false == isAndroid5()) {
			return null;
		}
		
		try {
			StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			
			Method getVolumeList = sm.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			Object result = getVolumeList.invoke(sm);
			
			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String storageVolumeElementUuid = (String) getUuid.invoke(storageVolumeElement);
				boolean primary = (boolean) isPrimary.invoke(storageVolumeElement);
				
				if (primary && PRIMARY_VOLUME_NAME.equals(volumeId)) {// primary
					// volume?
                    return (String) getPath.invoke(storageVolumeElement);
				}
				
				// Volumes with a null UUID are skipped, so they can only match through the primary
				// check above.
				if (storageVolumeElementUuid != null && storageVolumeElementUuid.equals(volumeId)) {
                    return (String) getPath.invoke(storageVolumeElement);
				}
			}
			// not found.
			return null;
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Wraps DocumentsContract.getDocumentId; for a URI that is not a document URI the exception is
	 * logged and "" is returned.
	 */
	public static String getDocumentId(Uri uri) {
		if (isAndroid5()) {
			try {
				return DocumentsContract.getDocumentId(uri);
			} catch (Exception e) {
				LogUtil.e(e);
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Calls DocumentsContract.getTreeDocumentId by reflection and returns "" on any failure, which
	 * callers then split into a single empty part.
	 */
	public static String getTreeDocumentId(Uri uri) {
		try {
			Class<?> clazz = Class.forName("android.provider.DocumentsContract");
			Method mSetAccessible = clazz.getMethod("getTreeDocumentId", Uri.class);
			mSetAccessible.setAccessible(true);
			return (String) mSetAccessible.invoke(null, uri);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return "";
	}
	
	/**
	 * Calls DocumentsContract.buildDocumentUriUsingTree by reflection and returns null on failure.
	 */
	public static Uri buildDocumentUriUsingTree(Uri uri, String documentId) {
		try {
			Class<?> clazz = Class.forName("android.provider.DocumentsContract");
			Method mSetAccessible = clazz.getMethod("buildDocumentUriUsingTree", Uri.class, String.class);
			mSetAccessible.setAccessible(true);
			return (Uri) mSetAccessible.invoke(null, uri, documentId);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}
	
	public static Uri buildChildDocumentsUriUsingTree(Uri uri, String documentId) {
		try {
			Class<?> clazz = Class.forName("android.provider.DocumentsContract");
			Method mSetAccessible = clazz.getMethod("buildChildDocumentsUriUsingTree", Uri.class, String.class);
			mSetAccessible.setAccessible(true);
			return (Uri) mSetAccessible.invoke(null, uri, documentId);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}
	
	/**
	 * Returns the path part after the colon of the tree document id, e.g. "vol:Pictures" gives
	 * "Pictures". A root id such as "vol:" splits into only one part because split drops trailing
	 * empty strings, so "/" is returned.
	 */
	private static String getDocumentPathFromTreeUri(Uri treeUri) {
		String rs;
		String docId = getTreeDocumentId(treeUri);
		final String[] split = docId.split(":");
		if ((split.length >= 2) && (split[1] != null))
			rs = split[1];
		else
			rs = File.separator;
		return rs;
	}
	
	/**
	 * Second way to find a volume path, used when the tree's volume id matches no known UUID. It
	 * handles only the external storage provider and non-primary volumes. It reads the display
	 * name of the tree's root document and returns the first external storage root whose path
	 * contains that name, or null.
	 */
	private static String getVolumePath(Context ctx, Uri treeUri) {
		if (isAndroid5()) {
			try {
				ContentResolver contentResolver = ctx.getContentResolver();
				Uri uri = buildDocumentUriUsingTree(treeUri, getTreeDocumentId(treeUri));
				buildChildDocumentsUriUsingTree(treeUri, getTreeDocumentId(treeUri));
				if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
					String[] paths = getExtSdCardPaths(ctx);
					String rtnPath = null;
					// getExtSdCardPaths never returns null; an empty list or a primary volume id
					// skips the query, and the method then returns null.
					if (paths != null && paths.length > 0 && !PRIMARY_VOLUME_NAME.equals(getDocumentId(uri).split(":")[0])) {
						String[] projection = { Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE };
						Cursor cursor = null;
						try {
							cursor = contentResolver.query(uri, projection, null, null, null);
							// Stops at the first row whose name matches some root; rows with an
							// empty name are ignored.
							while (cursor.moveToNext()) {
								final String name = cursor.getString(0);
								System.out.print(name);
								if (TextUtils.isEmpty(name)) {
									continue;
								}
								for (String path : paths) {
									if (path.contains(name)) {
										rtnPath = path;
										break;
									}
								}
								if (StringUtils.isNotNull(rtnPath)) {
									break;
								}
							}
						} catch (Exception e) {
							LogUtil.e(e);
						} finally {
							try {
								if (cursor != null)
									cursor.close();
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
						return rtnPath;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		return null;
	}
	
	/**
	 * Returns the part before the colon, e.g. "vol" from "vol:Pictures"; with an empty tree id
	 * this is "".
	 */
	private static String getVolumeIdFromTreeUri(final Uri treeUri) {
		final String docId = getTreeDocumentId(treeUri);
		final String[] split = docId.split(":");
		if (split.length > 0)
			return split[0];
		else
			return null;
	}
	
	/**
	 * Joins the volume mount path and the tree's folder path into one absolute path. Example:
	 * volume "/storage/vol/" and tree id "vol:Pictures/" become "/storage/vol" and "Pictures",
	 * which join to "/storage/vol/Pictures".
	 */
	private static String getFullPathFromTreeUri(Context ctx, final Uri treeUri) {
		if (treeUri == null) {
			return null;
		}
		String volumePath = gVolumePathMap.get(treeUri.toString());
		if (TextUtils.isEmpty(volumePath)) {
			// The UUID lookup is tried first; the display-name match runs only if it finds
			// nothing.
			volumePath = LollipopFileUtils.getVolumePath(ctx, LollipopFileUtils.getVolumeIdFromTreeUri(treeUri));
			if (TextUtils.isEmpty(volumePath)) {
				volumePath = getVolumePath(ctx, treeUri);
			}
			gVolumePathMap.put(treeUri.toString(), volumePath);
		}
		
		// With no volume path, null is returned.
		if (volumePath == null)
			return null;
		// Trailing separators are removed from both parts so that the join adds exactly one.
		if (volumePath.endsWith(File.separator))
			volumePath = volumePath.substring(0, volumePath.length() - 1);
		
		String documentPath = getDocumentPathFromTreeUri(treeUri);
		
		if (StringUtils.isNotNull(documentPath) && documentPath.endsWith(File.separator))
			documentPath = documentPath.substring(0, documentPath.length() - 1);
		
		if (StringUtils.isNotNull(documentPath)) {
			if (documentPath.startsWith(File.separator)) {
				return volumePath + documentPath;
			} else {
				return volumePath + File.separator + documentPath;
			}
		} else {
			return volumePath;
		}
	}
	
	/**
	 * Reports whether the stored tree grants write access that covers targetFile. It looks for the
	 * root the target lies under, trying the tree's own folder first and then an external storage
	 * root. The tree document must be writable and its name must appear in that root path. In
	 * direct-URI mode it also checks write permission on the built target URI.
	 */
	public static boolean checkHasRootPermission(Context ctx, File targetFile) {
		if (false == isAndroid5()) {
			return false;
		}
		
		if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
			gPrefKeyDocTreeUri = AppPrefs.getStringOr(ctx, "doc_tree_uri", "");
		}
		
		if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
			return false;
		}
		
		Uri[] sdcardTreeUri = null;
		Uri arrayUris[] = { Uri.parse(gPrefKeyDocTreeUri) };
		sdcardTreeUri = arrayUris;
		
		Uri treeUri = null;
		String sdCardPath = null;
		
		String targetPath = null;
		try {
			targetPath = targetFile.getCanonicalPath();
		} catch (IOException e) {
			return false;
		}
		
		// With a single stored URI the loop runs once; it stops as soon as a root containing the
		// target is found.
		for (int i = 0; sdCardPath == null && i < sdcardTreeUri.length; i++) {
			String fullStoragePath = getFullPathFromTreeUri(ctx, sdcardTreeUri[i]);
			if (fullStoragePath != null && targetPath.startsWith(fullStoragePath)) {
				treeUri = sdcardTreeUri[i];
				sdCardPath = fullStoragePath;
			}
		}
		
		// When the tree path is unknown or does not contain the target, the external storage root
		// holding the file is paired with the stored tree.
		if (sdCardPath == null) {
			treeUri = sdcardTreeUri[0];
			sdCardPath = getExtSdCardFolder(ctx, targetFile);
		}
		
		if (sdCardPath == null)
			return false;
		
		// Strips the root and the separator after it, e.g. root "/storage/vol" and target
		// "/storage/vol/a/b.jpg" give "a/b.jpg"; the target must lie strictly below the root.
		String relativePath = targetPath.substring(sdCardPath.length() + 1);
		
		DocumentFile document = null;
		
		document = DocumentFile.fromTreeUri(ctx, treeUri);
		
		if (document == null || !document.canWrite()) {
			return false;
		}
		
		// Rejects a tree whose root name does not occur in the matched root path.
		if (!sdCardPath.contains(document.getName())) {
			return false;
		}
		
		try {
			if (gUseManualCreateDocument) {
				String documentId = getDocumentId(document.getUri()) + relativePath;
				Uri targetUri = buildDocumentUriUsingTree(document.getUri(), documentId);
				
				Class<?> clazz = null;
				Constructor<?> mSetAccessible = null;
				
				// TreeDocumentFile's constructor is not public.
				clazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
				mSetAccessible = clazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
				mSetAccessible.setAccessible(true);
				
				// Builds a TreeDocumentFile with a null parent directly on the target URI, without
				// asking the provider whether the document exists.
				DocumentFile targetDoc = (DocumentFile) mSetAccessible.newInstance(null, ctx, targetUri);
				
				if (ctx.checkCallingOrSelfUriPermission(targetDoc.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
				
			}
		} catch (Exception e) {
			// Reflection failures are only logged, so the result then rests on the writability and
			// name checks above.
			LogUtil.e(e);
		}
		return true;
	}
	
	/**
	 * CREATE_FILE and CREATE_FOLDER let getDocumentFile create missing parts; DELETE and RENAME
	 * only look documents up.
	 */
	public enum Command {
		CREATE_FILE, CREATE_FOLDER, DELETE, RENAME
	};
	
	/**
	 * Builds a document for relativePath by appending it to the tree root's document id, e.g.
	 * "vol:" plus "a/b.jpg" gives "vol:a/b.jpg", and wrapping the resulting URI. No provider query
	 * is made, so the document may not exist.
	 */
	private static DocumentFile __createDocumentFileWithManual(Context ctx, DocumentFile treeDocumentFile, String relativePath) throws ClassNotFoundException,
			NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		String documentId = getDocumentId(treeDocumentFile.getUri()) + relativePath;
		Uri documentUri = buildDocumentUriUsingTree(treeDocumentFile.getUri(), documentId);
		
		// TreeDocumentFile's constructor is not public.
		Class<?> clazz = Class.forName("androidx.documentfile.provider.TreeDocumentFile");
		Constructor<?> mSetAccessible = clazz.getDeclaredConstructor(DocumentFile.class, Context.class, Uri.class);
		mSetAccessible.setAccessible(true);
		
		DocumentFile file = (DocumentFile) mSetAccessible.newInstance(null, ctx, documentUri);
		
		return file;
	}
	
	/**
	 * Direct-URI counterpart of the tree walk in getDocumentFile. Non-create commands just return
	 * the built document. For create commands it can first create each missing ancestor. It then
	 * takes the parent, or the tree root for a single-segment path, and creates the target there
	 * unless sdCardPath/relativePath already exists on the plain file system. A null result
	 * throws, and getDocumentFile catches that and leaves direct mode.
	 */
	private static DocumentFile __getDocumentWithManual(Context ctx, File targetFile, boolean isDirectory, boolean createDirectories,
			DocumentFile treeDocumentFile, String sdCardPath, String relativePath, Command type) throws ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, InvocationTargetException {
		if (type != Command.CREATE_FILE && type != Command.CREATE_FOLDER) {
			return __createDocumentFileWithManual(ctx, treeDocumentFile, relativePath);
		}
		if (createDirectories) {
			StringBuilder builder = new StringBuilder();
			
			// Splits on '/'; the last segment is the target itself, so the loop covers only the
			// ancestors.
			String[] dirs = relativePath.split("\\/");
			DocumentFile currentDoc = treeDocumentFile;
			for (int i = 0; i < dirs.length - 1; i++) {
				if (i > 0) {
					builder.append(File.separator);
				}
				builder.append(dirs[i]);
				// Existence is checked on a directly built document for the cumulative prefix,
				// while a missing directory is created inside the previous level's document.
				DocumentFile nextDoc = __createDocumentFileWithManual(ctx, treeDocumentFile, builder.toString());
				if (!nextDoc.exists()) {
					currentDoc = currentDoc.createDirectory(dirs[i]);
				} else {
					currentDoc = nextDoc;
				}
				
				// A failed directory creation ends the ancestor loop; the parent lookup and
				// creation below then decide the outcome.
				if (currentDoc == null) {
					break;
				}
			}
		}
		
		DocumentFile parentDocument = null;
		String filePartPath = "";
		// A lastPos of 0 or -1 means there is no parent folder inside the tree, so the tree root
		// is used as the parent.
		int lastPos = relativePath.lastIndexOf(File.separator);
		if (lastPos > 0) {
			filePartPath = relativePath.substring(0, lastPos);
			parentDocument = __createDocumentFileWithManual(ctx, treeDocumentFile, filePartPath);
		} else {
			parentDocument = treeDocumentFile;
		}
		
		DocumentFile nextDocument = __createDocumentFileWithManual(ctx, treeDocumentFile, relativePath);
		String tmp = sdCardPath + (File.separator + relativePath);
		File verFile = new File(tmp);
		// The existence test uses java.io.File, because nextDocument comes from newInstance and so
		// is never null here.
		if (nextDocument == null || verFile.exists() == false) {
			if (isDirectory) {
				nextDocument = parentDocument.createDirectory(targetFile.getName());
			} else {
				nextDocument = parentDocument.createFile(FileUtil.getMimeType(targetFile.getName()), targetFile.getName());
			}
		}
		
		if (nextDocument == null) {
			throw new RuntimeException("nextDocument is null");
		}
		
		return nextDocument;
	}
	
	/**
	 * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard). For create commands a missing file is created.
	 *
	 * @param file        The file.
	 * @param isDirectory Flag indicating if the file should be a directory.
	 * @return The DocumentFile
	 */
	public static DocumentFile getDocumentFile(final Context context, final File file, final boolean isDirectory, final boolean createDirectories, final Command type) {
		if (false == isAndroid5()) {
			return null;
		}
		
		// Returns null when no tree URI is stored, when the canonical path fails, or when no root
		// contains the file.
		if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
			gPrefKeyDocTreeUri = AppPrefs.getStringOr(context, "doc_tree_uri", "");
		}
		
		if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
			return null;
		}
		
		Uri[] sdcardTreeUri = null;
		Uri arrayUris[] = { Uri.parse(gPrefKeyDocTreeUri) };
		sdcardTreeUri = arrayUris;
		
		Uri treeUri = null;
		String sdCardPath = null;
		
		String targetPath = null;
		try {
			targetPath = file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
		
		for (int i = 0; sdCardPath == null && i < sdcardTreeUri.length; i++) {
			String fullStoragePath = getFullPathFromTreeUri(context, sdcardTreeUri[i]);
			if (fullStoragePath != null && targetPath.startsWith(fullStoragePath)) {
				treeUri = sdcardTreeUri[i];
				sdCardPath = fullStoragePath;
			}
		}
		
		if (sdCardPath == null) {
			treeUri = sdcardTreeUri[0];
			sdCardPath = getExtSdCardFolder(context, file);
		}
		
		if (sdCardPath == null)
			return null;
		
		// Each '/'-separated part of this path becomes one step of the tree walk below.
		String relativePath = targetPath.substring(sdCardPath.length() + 1);
		
		// Document built directly from the path, compared below with the one found by walking the tree.
		DocumentFile nextDocument = null;
		DocumentFile document = null;
		
		document = DocumentFile.fromTreeUri(context, treeUri);
		
		if (document == null) {
			return null;
		}
		
		// In direct mode the built result is returned at once. Before the check has run, the built
		// document is kept in nextDocument so it can be compared with the walked one. An exception
		// turns direct mode off and marks the check as done.
		if (gUseManualCreateDocument || !gCheckEnableManualCreateDocument) {
			try {
				if (gUseManualCreateDocument) {
					return __getDocumentWithManual(context, file, isDirectory, createDirectories, document, sdCardPath, relativePath, type);
				} else {
					nextDocument = __createDocumentFileWithManual(context, document, relativePath);
				}
			} catch (Exception e) {
				LogUtil.e(e);
				gUseManualCreateDocument = false;
				gCheckEnableManualCreateDocument = true;
			}
		}
		
		// start with root of sd card and then parse through document tree.
		try {
			String[] dirs = relativePath.split("\\/");
			
			StringBuilder builder = new StringBuilder();
			
			// Each step looks for dirs[i] under the current document: first in the cache, then
			// with findFileFast, and with DocumentFile.findFile if that throws.
			for (int i = 0; i < dirs.length; i++) {
				
				// The key for "a/b.jpg" is built as ":a" and then ":a:b.jpg", taking
				// File.pathSeparator as ":".
				builder.append(File.pathSeparator + dirs[i]);
				DocumentFile cacheDoc = gDocumentMap.get(builder.toString());
				// Stale cache entries are evicted, so an item that was deleted and created again
				// is looked up afresh.
				if (cacheDoc != null && !cacheDoc.exists()) {
					gDocumentMap.remove(builder.toString());
					cacheDoc = null;
				}
				if (cacheDoc == null) {
					try {
						cacheDoc = TreeDocumentFileEx.findFileFast(context, document.getUri(), dirs[i]);
					} catch (Exception e) {
						LogUtil.e(e);
						cacheDoc = document.findFile(dirs[i]);
					}
					if (cacheDoc != null) {
						gDocumentMap.put(builder.toString(), cacheDoc);
					}
				}
				
				// Missing intermediate folders are created only when createDirectories is set;
				// otherwise the method returns null. The last part becomes a folder, or a file
				// whose MIME type is taken from its name.
				if (cacheDoc == null && (type == Command.CREATE_FILE || type == Command.CREATE_FOLDER)) {
					if (i < dirs.length - 1) {
						// special tasks for create total dir tree...
						if (createDirectories == false) {
							return null;
						}
						cacheDoc = document.createDirectory(dirs[i]);
					} else {
						if (isDirectory) {
							cacheDoc = document.createDirectory(dirs[i]);
						} else {
							cacheDoc = document.createFile(FileUtil.getMimeType(dirs[i]), dirs[i]);
						}
					}
				}
				// For lookup commands a null here makes the next step's findFile call throw
				// NullPointerException, which is caught below, so the method returns null.
				document = cacheDoc;
			}
		} catch (NullPointerException e) {
			// Lookup errors end the walk, and document keeps whatever the last completed step
			// produced.
			LogUtil.e(e);
		} catch (SecurityException e) {
			LogUtil.e(e);
		}

		// Runs once: it compares the walked document's URI with the directly built one and, if
		// they match, switches later calls to direct mode.
		if (false == gCheckEnableManualCreateDocument && document != null) {
			String docUri1 = document.getUri().toString();
			String docUri2 = nextDocument.getUri().toString();
			LogUtil.d(TAG, docUri1);
			LogUtil.d(TAG, docUri2);
			boolean isEqual = docUri1.equals(docUri2);
			LogUtil.d(TAG, "isEqual=" + isEqual);
			if (isEqual) {
			} else {
				LogUtil.e(TAG, "isEqual=" + isEqual);
			}
			gCheckEnableManualCreateDocument = true;
			if (isEqual) {
				gUseManualCreateDocument = true;
			}
		}

        return document;
	}
	
	/**
	 * Tries File.delete first and deletes through SAF only after that fails, looking the document
	 * up without creating anything.
	 */
	public static boolean deleteFile(Context context, File targetFile) {
		boolean result = targetFile.delete();
		if (result) {
			return true;
		}
		
		if (isAndroid5()) {
			DocumentFile document = getDocumentFile(context, targetFile, false, false, Command.DELETE);
			if (document == null) {
				return false;
			}
			
			return document.delete();
		}
		return targetFile.exists() == false;
	}
	
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	public static boolean deleteFolder(Context context, File targetFile) {
		// Deletes first with the URI from getFastDocumentFile; if that is null, returns false or
		// throws, it walks the tree and tries again.
		try {
			DocumentFile document = getFastDocumentFile(context, targetFile);
			boolean rs = DocumentsContract.deleteDocument(context.getContentResolver(), document.getUri());
			if (rs == true) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// Fall back to walking the document tree.
		DocumentFile document = getDocumentFile(context, targetFile, false, false, Command.DELETE);
		if (document == null) {
			return false;
		} else {
			try {
				boolean rs = DocumentsContract.deleteDocument(context.getContentResolver(), document.getUri());
				if (rs == true) {
					return true;
				}
			} catch (FileNotFoundException e) {
				LogUtil.e(e);
			}
		}
		return false;
	}
	
	public static boolean createFile(Context context, File targetFile) {
		return createFile(context, targetFile, null);
	}
	
	/**
	 * An existing entry counts as success only if it is a regular file. When resultDocument has
	 * room, its first slot receives the SAF document. After an SAF creation, success also requires
	 * the file to be visible through java.io.
	 */
	public static boolean createFile(Context context, File targetFile, final DocumentFile[] resultDocument) {
		if (targetFile.exists()) {
			return targetFile.isFile();
		}
		try {
			if (targetFile.createNewFile()) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		DocumentFile document = getDocumentFile(context, targetFile, false, false, Command.CREATE_FILE);
		
		if (document == null) {
			return false;
		}
		
		if (resultDocument != null && resultDocument.length > 0) {
			resultDocument[0] = document;
		}
		
		return document.canWrite() && targetFile.exists();
	}
	
	public static boolean mkdir(Context context, File targetFile) {
		if (targetFile.exists()) {
			return targetFile.isDirectory();
		}
		
		boolean result = targetFile.mkdirs();
		if (result) {
			return true;
		}
		
		if (isAndroid5()) {
			// The SAF path creates every missing ancestor because createDirectories is true.
			DocumentFile document = getDocumentFile(context, targetFile, true, true, Command.CREATE_FOLDER);
			if (document != null) {
				return document.exists();
			}
		}
		
		return false;
	}
	
	public static boolean rename(Context context, File baseFolder, String from, String to) {
		File originalFile = new File(baseFolder, from);
		File newFile = new File(baseFolder, to);
		boolean result = originalFile.renameTo(newFile);
		if (result) {
			return true;
		}
		
		// The SAF fallback runs only when the new name is free and both files share the same
		// parent.
		if (newFile.exists()) {
			return false;
		}
		
		if (isAndroid5()) {
			if (originalFile.getParent().equals(newFile.getParent()) == false) {
				return false;
			}
			if (from.equals(to)) {
				return true;
			}
			// For a change of case only, the result of DocumentFile.renameTo is not checked, and
			// true is returned once the document is found.
			if (from.equalsIgnoreCase(to)) {
				DocumentFile document = getDocumentFile(context, originalFile, false, false, Command.RENAME);
				if (document != null) {
					document.renameTo(newFile.getName());
				} else {
					return false;
				}
				return true;
			} else {
				DocumentFile document = getDocumentFile(context, originalFile, false, false, Command.RENAME);
				if (document != null) {
					result = document.renameTo(newFile.getName());
					if (result) {
						return true;
					}
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	/**
	 * Moves by rename when it can. Otherwise it copies through an SAF output stream in 8192-byte
	 * blocks and then deletes the source with deleteFile. The source must resolve to a document
	 * before any copy starts, and identical source and destination return false.
	 */
	public static boolean moveFile(Context context, File srcFile, File destFile, AtomicBoolean cancelled) throws IOException {
		OutputStream fos = null;
		InputStream fis = null;
		if (FileUtil.isEqualsFile(srcFile, destFile)) {
			return false;
		}
		// An existing destination is removed first only when both parent folders are directly
		// writable, so that the rename can take its place.
		if (srcFile.getParentFile().canWrite() && destFile.getParentFile().canWrite()) {
			destFile.delete();
		}
		if (srcFile.renameTo(destFile)) {
			return true;
		}
		
		if (destFile.exists()) {
			return false;
		}
		if (isAndroid5()) {
			DocumentFile document = getDocumentFile(context, srcFile, false, false, Command.RENAME);
			
			if (document == null) {
				return false;
			}
			
			fos = getOutputStreamForFileCopy(context, destFile);
			
			if (fos == null)
				return false;
			
			try {
				fis = new FileInputStream(srcFile);
				byte[] buf = new byte[8192];
				int len;
				while ((len = fis.read(buf)) != -1) {
					// Cancellation is checked before each block is written; it returns true at
					// once, and the finally block still closes both streams.
					if (cancelled.get() == true) {
						return true;
					}
					fos.write(buf, 0, len);
				}
			} finally {
				try {
					if (fis != null)
						fis.close();
					fos.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			
			return deleteFile(context, srcFile);
		}
		
		return false;
	}
	
	public static boolean useSAFWhenDeleteFolder() {
		ImageViewerApp app = ImageViewerApp.getInstance();
		return app != null && !AppPrefs.getBooleanPref(app, "deny_allow_perm_delete_android11") && isAndroid11() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
	}
	
	/**
	 * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard).
	 *
	 * @param file The file.
	 * @return The DocumentFile
	 */
	public static DocumentFile getFastDocumentFile(final Context context, final File file) {
		
		// Builds a single document URI from the stored tree URI without walking. Example: root
		// "/storage/vol/" and file "/storage/vol/DCIM/a.jpg" give volume id "vol" and document id
		// Uri.encode("DCIM/a.jpg"), so the URI ends in "/document/vol%3ADCIM%2Fa.jpg", where "%3A"
		// is the encoded colon. Returns null when StorageStats does not report the file as
		// external or when no tree URI is stored.
		String performancePathRegular = StorageStats.getSdcardRoot();
		if (StringUtils.isNotNull(performancePathRegular) //
			&& StorageStats.isExternal(file)) {
			if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
				gPrefKeyDocTreeUri = AppPrefs.getStringOr(context, "doc_tree_uri", "");
			}
			if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
				return null;
			}
			
			String documentId = Uri.encode(StringUtils.trim(file.getAbsolutePath().substring(performancePathRegular.length()), '/'));
			String[] arr = performancePathRegular.split("/");
			String volumeId = null;
			// The volume id is the last non-empty segment of the root path, so a trailing '/' on
			// the root does no harm.
			for (int i = arr.length - 1; i >= 0; i--) {
				if (arr[i].length() > 0) {
					volumeId = arr[i];
					break;
				}
			}
			volumeId = StringUtils.trim(volumeId, '/');
			Uri uri = Uri.parse(gPrefKeyDocTreeUri + "/document/" + volumeId + "%3A" + documentId);
			return DocumentFile.fromSingleUri(context, uri);
		}
		return null;
	}
	
	/**
	 * Get the path of the default camera folder inside DCIM.
	 *
	 * @return the absolute path of the camera folder
	 */
	public static String getDefaultCameraFolder() {
		
		// Prefers DCIM/Camera, then 100ANDRO, then 100MEDIA; the last is returned even if it does
		// not exist, and Camera is returned when DCIM itself is missing.
		File rootDcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File output = null;
		if (rootDcim.exists()) {
			output = new File(rootDcim, "Camera/");
			if (!output.exists()) {
				output = new File(rootDcim, "100ANDRO/");
				if (!output.exists()) {
					output = new File(rootDcim, "100MEDIA/");
				}
			}
		} else {
			output = new File(rootDcim, "Camera/");
		}
		
		return output.getAbsolutePath();
	}
	
	/**
	 * Get a list of external SD card paths.
	 *
	 * @param context The context.
	 * @return A list of external SD card paths.
	 */
	private static String[] getExtSdCardPaths(Context context) {
		// Derives storage roots from the app's external files directories by cutting each path at
		// "/Android/data", e.g. "/storage/vol/Android/data/pkg/files" gives "/storage/vol". The
		// root is then made canonical, keeping the plain path if that fails. Null entries are
		// skipped, and any exception yields an empty array rather than null.
		List<String> paths = new ArrayList<>();
		try {
			for (File file : context.getExternalFilesDirs(null)) {
				if (file == null)
					continue;
				if (file.equals(context.getExternalFilesDir("external"))) {
					continue;
				}
				int index = file.getAbsolutePath().lastIndexOf("/Android/data");
				if (index < 0) {
					LogUtil.w(TAG, "Unexpected external file dir: " + file.getAbsolutePath());
				} else {
					String path = file.getAbsolutePath().substring(0, index);
					try {
						path = new File(path).getCanonicalPath();
					} catch (IOException e) {
					}
					paths.add(path);
				}
			}
			return paths.toArray(new String[0]);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return new String[0];
	}
	
	public static boolean isOnExtSdCard(Context context, File file) {
		return getExtSdCardFolder(context, file) != null;
	}
	
	public static String getExtSdCardFolder(Context context, File file) {
		// Returns the first root that is a prefix of the file's canonical path, or null if none
		// matches or the canonical path fails.
		String[] extSdPaths = getExtSdCardPaths(context);
		try {
			for (String extSdPath : extSdPaths) {
				if (file.getCanonicalPath().startsWith(extSdPath)) {
					return extSdPath;
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Checks if a file can be written.
	 *
	 * @param file file to check. If you want to check a folder, pass any file inside this folder.
	 * @return true if the file can be write., false otherwise
	 */
	public static boolean isWritable(final File file) {
		// Opening in append mode creates a missing file without truncating an existing one; the
		// delete below removes only a file that this check created.
		boolean isExisting = file.exists();
		try {
			FileOutputStream output = new FileOutputStream(file, true);
			try {
				output.close();
			} catch (IOException e) {
			}
		} catch (FileNotFoundException e) {
			return false;
		}
		boolean result = file.canWrite();
		
		// Ensure that the preexisting file was not deleted.
		if (!isExisting) {
			file.delete();
		}
		
		return result;
	}
	
	public static boolean isWritableNormalOrSaf(Context context, File file) {
		boolean isExisting = file.exists();
		// Requires an existing directory. It picks the first unused name among "ZipperDummyfile1",
		// "ZipperDummyfile2" and so on, tests it directly and then through the stored SAF tree.
		if (isExisting == false || file.isDirectory() == false) {
			return false;
		}
		File dummyFile = null;
		int index = 0;
		do {
			index++;
			String fileName = "ZipperDummyfile" + index;
			dummyFile = new File(file, fileName);
		} while (dummyFile.exists());
		
		if (isWritable(dummyFile)) {
			return true;
		}
		
		if (checkHasRootPermission(context, dummyFile)) {
			return true;
		}
		return false;
	}
	
	public static OutputStream getOutputStreamForFileCopy(final Context context, final File file) throws FileNotFoundException {
		return getOutputStreamForFileCopy(context, file, false);
	}
	
	public static OutputStream getOutputStreamForFileCopy(final Context context, final File file, boolean append) throws FileNotFoundException {
		// For append the file must already be writable, because canWrite is false for a missing
		// file; otherwise isWritable tests it by creating it. The SAF path creates the file and
		// its missing folders, then opens it with mode "wa" to append or with the default write
		// mode.
		if (append ? file.canWrite() : isWritable(file)) {
			if (append) {
				return new FileOutputStream(file, true);
			} else {
				return new FileOutputStream(file);
			}
		} else if (isAndroid5()) {
			DocumentFile document = getDocumentFile(context, file, false, true, Command.CREATE_FILE);
			
			if (document == null)
				return null;
			
			if (append)
				return context.getContentResolver().openOutputStream(document.getUri(), "wa");
			else
				return context.getContentResolver().openOutputStream(document.getUri());
		}
		return null;
	}
	
}
