/*
 * Sends file operations on removable storage through LollipopFileUtils when a document tree URI is
 * known, and otherwise starts LollipopFileActivity so the user can grant one. The second external
 * storage root and its label are found once and cached in static fields, and an empty value
 * triggers a new lookup. To decide whether a tree URI exists, the code reads
 * LollipopFileUtils.gPrefKeyDocTreeUri first, then the preference, and copies the preference into
 * that field. When permission is missing, the boolean operations return false, while deleteFile
 * and getOutputStreamForFileCopy throw IOException.
 */
package org.test.flashtest.util.lollipop;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import prefs.AppPrefs;

public class LollipopFileMgr {

	/**
	 * Preference key of the granted document tree URI; the activity clears it before a new
	 * non-primary grant and writes it only after the write test passes.
	 */
	public static final String PREF_KEY_DOC_TREE_URI = "doc_tree_uri";

	public static String gDocTreePreText = "";
	/**
	 * Cached root of the second external storage; an empty value means it has not been found yet,
	 * so each call repeats the lookup until one is found.
	 */
	public static String gSecondExternalSDCard = "";
	/**
	 * Cached label of the removable SD card, under the same rule that an empty value means
	 * unknown.
	 */
	public static String gSecondExternalLabel = "";

	/**
	 * Prefers the canonical path so that links are resolved, and falls back to the absolute path
	 * if that throws.
	 */
	private static String __getFilePath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (Exception e) {
			LogUtil.e(e);
			return file.getAbsolutePath();
		}
	}

	/**
	 * Finds the removable storage root from the app's per-volume external files dirs:
	 * "/storage/1234-ABCD/Android/data/<package>/files" yields "/storage/1234-ABCD". It returns
	 * the first root that differs from the primary external storage path, and "" when there is
	 * none or the lookup throws.
	 */
	private static String __getSecondExternalStorage(Context context) {
		String packageName = context.getPackageName();
		String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			File[] extFilesDirs = context.getExternalFilesDirs(null);
			if (extFilesDirs != null && extFilesDirs.length > 0) {
				String findPath = "/Android/data/" + packageName;
				for (int i = 0; i < extFilesDirs.length; i++) {
					File file = extFilesDirs[i];
					if (file != null) {
						String path = file.getAbsolutePath();
						if (!TextUtils.isEmpty(path)) {
							int index = path.indexOf(findPath);
							// index > 0 requires a non-empty root before the package folder; null
							// entries, which a volume that is not available gives, are skipped
							// above.
							if (index > 0) {
								String rootPath = path.substring(0, index);
								if (!rootPath.equals(primaryPath)) {
									return rootPath;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return "";
	}

	/**
	 * Checks only that some tree URI string is stored, not which volume it belongs to; the shared
	 * field is tried first and is filled from preferences when empty.
	 */
	private static boolean __hasTreeUriForSecondSD(Context context) {
		String docTreeUri = LollipopFileUtils.gPrefKeyDocTreeUri;
		if (TextUtils.isEmpty(docTreeUri)) {
			docTreeUri = AppPrefs.getStringOr(context, PREF_KEY_DOC_TREE_URI, "");
			LollipopFileUtils.gPrefKeyDocTreeUri = docTreeUri;
		}
		if (StringUtils.isNotNull(docTreeUri)) {
			return true;
		}
		return false;
	}

	/**
	 * A plain string prefix match is accepted first, then a canonical path prefix. If
	 * canonicalizing throws, the absolute paths are compared, and false is returned if that fails
	 * too.
	 */
	private static boolean __isSubFolder(final String parentPath, final String childPath) {
		File fParent = new File(parentPath);
		File fChild = new File(childPath);
		try {
			if (childPath.startsWith(parentPath)) {
				return true;
			}
			if (fChild.getCanonicalPath().startsWith(fParent.getCanonicalPath())) {
				return true;
			}
			return false;
		} catch (Exception e) {
			LogUtil.e(e);
			boolean isSubFolder = false;
			try {
				isSubFolder = fChild.getAbsolutePath().startsWith(fParent.getAbsolutePath());
			} catch (Exception e1) {
				LogUtil.e(e1);
			}
			return isSubFolder;
		}
	}

	/**
	 * Returns false when no second storage root is known.
	 */
	public static boolean isSecondExternalSDFolder(Context context, String path) {
		gSecondExternalSDCard = LollipopFileMgr.getSecondExternalStorage(context);
		if (!TextUtils.isEmpty(gSecondExternalSDCard)) {
			return __isSubFolder(gSecondExternalSDCard, path);
		}
		return false;
	}

	public static boolean mkdir(Context context, File targetFolder) {
		try {
			return LollipopFileUtils.mkdir(context, targetFolder);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return false;
	}

	/**
	 * Without a stored tree URI it starts the permission activity for the parent folder and
	 * returns false; with one, it creates the folder without a separate writability check.
	 */
	public static boolean createFolder(Context context, File parentFolder, String name) {
		boolean retValue = false;
		boolean needRequestPermission = false;
		boolean secondSD = __hasTreeUriForSecondSD(context);
		if (secondSD) {
			retValue = LollipopFileUtils.mkdir(context, new File(parentFolder, name));
		} else {
			needRequestPermission = true;
		}
		if (needRequestPermission) {
			startLollipopFileAct(context, parentFolder);
		}
		return retValue;
	}

	/**
	 * With a tree URI, the parent must pass the writability check, or the permission activity is
	 * started instead. If the check throws, the flag stays false and creation is still attempted.
	 */
	public static boolean createFile(Context context, File parentFolder, String name) {
		boolean retValue = false;
		boolean needRequestPermission = false;
		boolean secondSD = __hasTreeUriForSecondSD(context);
		if (secondSD) {
			try {
				needRequestPermission = (LollipopFileUtils.isWritableNormalOrSaf(context, parentFolder) == false);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			if (!needRequestPermission) {
				retValue = LollipopFileUtils.createFile(context, new File(parentFolder, name));
			}
		} else {
			needRequestPermission = true;
		}
		if (needRequestPermission) {
			startLollipopFileAct(context, parentFolder);
		}
		return retValue;
	}

	/**
	 * Follows the same rule as createFile, but the check uses the destination's parent and the
	 * permission request uses the destination itself.
	 */
	public static boolean moveFile(Context context, File srcFile, File destFile, AtomicBoolean cancelled) throws IOException {
		boolean retValue = false;
		boolean needRequestPermission = false;
		boolean secondSD = __hasTreeUriForSecondSD(context);
		if (secondSD) {
			try {
				needRequestPermission = (LollipopFileUtils.isWritableNormalOrSaf(context, destFile.getParentFile()) == false);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			if (!needRequestPermission) {
				retValue = LollipopFileUtils.moveFile(context, srcFile, destFile, cancelled);
			}
		} else {
			needRequestPermission = true;
		}
		if (needRequestPermission) {
			startLollipopFileAct(context, destFile);
		}
		return retValue;
	}

	/**
	 * Follows the same rule as createFile, checked on the folder that holds both names.
	 */
	public static boolean renameFile(Context context, File parentFolder, final String oldName, final String newName) {
		boolean retValue = false;
		boolean needRequestPermission = false;
		boolean secondSD = __hasTreeUriForSecondSD(context);
		if (secondSD) {
			try {
				needRequestPermission = (LollipopFileUtils.isWritableNormalOrSaf(context, parentFolder) == false);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			if (!needRequestPermission) {
				retValue = LollipopFileUtils.rename(context, parentFolder, oldName, newName);
			}
		} else {
			needRequestPermission = true;
		}
		if (needRequestPermission) {
			startLollipopFileAct(context, parentFolder);
		}
		return retValue;
	}

	/**
	 * Unlike the boolean methods, a missing tree URI throws IOException after starting the
	 * permission activity, so the caller gets the permission error rather than false.
	 */
	public static boolean deleteFile(Context context, File parentFolder, String name) throws IOException {
		boolean retValue = false;
		boolean needRequestPermission = false;
		boolean secondSD = __hasTreeUriForSecondSD(context);
		if (secondSD) {
			retValue = LollipopFileUtils.deleteFile(context, new File(parentFolder, name));
		} else {
			needRequestPermission = true;
		}
		if (needRequestPermission) {
			startLollipopFileAct(context, parentFolder);
			throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
		}
		return retValue;
	}

	/**
	 * Returns the stream from LollipopFileUtils when a tree URI exists; otherwise it starts the
	 * permission activity and throws IOException.
	 */
	public static OutputStream getOutputStreamForFileCopy(Context context, File parentFolder, String name, boolean append) throws IOException {
		OutputStream out = null;
		boolean needRequestPermission = false;
		boolean secondSD = __hasTreeUriForSecondSD(context);
		if (secondSD) {
			out = LollipopFileUtils.getOutputStreamForFileCopy(context, new File(parentFolder, name), append);
		} else {
			needRequestPermission = true;
		}
		if (needRequestPermission) {
			startLollipopFileAct(context, parentFolder);
			throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
		}
		return out;
	}

	/**
	 * Opens the stream to overwrite rather than append.
	 */
	public static OutputStream getOutputStreamForFileCopy(Context context, File parentFolder, String name) throws IOException {
		return getOutputStreamForFileCopy(context, parentFolder, name, false);
	}

	/**
	 * The file extra lets the activity open the picker at the matching volume root.
	 */
	public static void startLollipopFileAct(Context context, File file) {
		Intent intent = new Intent(context, LollipopFileActivity.class);
		try {
			if (file != null) {
				intent.putExtra(LollipopFileActivity.EXTRA_FILE, file);
			}
			context.startActivity(intent);
		} catch (AndroidRuntimeException e) {
			LogUtil.e(e);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK
			context.startActivity(intent);
		}
	}

	/**
	 * Returns the cached root and runs the lookup only while the cache is empty.
	 */
	public static String getSecondExternalStorage(Context context) {
		if (TextUtils.isEmpty(gSecondExternalSDCard)) {
			gSecondExternalSDCard = __getSecondExternalStorage(context);
		}
		return gSecondExternalSDCard;
	}

	/**
	 * Gives targetFile's path relative to the second storage root, with both canonicalized. Root
	 * "/storage/1234-ABCD" and file "/storage/1234-ABCD/DCIM/a.jpg" give "DCIM/a.jpg"; the root
	 * itself, a file outside it, or no known root gives "".
	 */
	public static String getRelativePathForSecondSDCard(Context context, File targetFile) {
		if (TextUtils.isEmpty(gSecondExternalSDCard)) {
			gSecondExternalSDCard = __getSecondExternalStorage(context);
		}
		if (TextUtils.isEmpty(gSecondExternalSDCard)) {
			return "";
		}
		String extSDPath = __getFilePath(new File(gSecondExternalSDCard));
		String targetPath = __getFilePath(targetFile);
		if (targetPath.startsWith(extSDPath)) {
			String path = targetPath.substring(extSDPath.length()).trim();
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			return path;
		}
		return "";
	}

	/**
	 * Walks the StorageManager's hidden volume list through reflection. A volume qualifies if its
	 * state is empty, mounted or mounted_ro, it is removable and not primary, and its path is
	 * non-empty and has no "usb" in any letter case. The loop does not stop early, so the last
	 * qualifying label wins.
	 */
	public static String getSecondStorageLabel(Context context) {
		if (!TextUtils.isEmpty(gSecondExternalLabel)) {
			return gSecondExternalLabel;
		}
		final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
			//noinspection JavaReflectionMemberAccess
			Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
			Object[] vols = (Object[]) getVolumeList.invoke(storageManager);
			for (Object v : vols) {
				boolean removable = (Boolean) v.getClass().getMethod("isRemovable").invoke(v);
				String label = (String) v.getClass().getMethod("getUserLabel").invoke(v);
				String state = (String) v.getClass().getMethod("getState").invoke(v);
				boolean available = true;
				if (!TextUtils.isEmpty(state)) {
					if (!"mounted".equals(state) && !"mounted_ro".equals(state)) {
						available = false;
					}
				}
				if (available && !(Boolean) v.getClass().getMethod("isPrimary").invoke(v) && removable) {
					String path = (String) v.getClass().getMethod("getPath").invoke(v);
					if (!TextUtils.isEmpty(path) && !path.toLowerCase().contains("usb")) {
						gSecondExternalLabel = label;
					}
				}
			}
			// With no qualifying volume this returns the cache unchanged; null comes back only
			// when a reflective call throws.
			return gSecondExternalLabel;
		} catch (NoSuchMethodException e) {
			LogUtil.e(e);
		} catch (IllegalAccessException e) {
			LogUtil.e(e);
		} catch (InvocationTargetException e) {
			LogUtil.e(e);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	public static String getPrimaryVolumeUuid() {
		// Fixed root id for primary storage, matched by the "primary" prefix test in
		// LollipopFileActivity.
		return "primary";
	}

	/**
	 * Returns the UUID of the SD card: the removable volume that holds the second external storage
	 * (a USB drive is removable too). Returns null below API 24, when there is no such volume, or
	 * when the lookup throws.
	 */
	public static String getSDCardVolumeUuid(Context context) {
		String uuid = null;
		try {
			final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
				for (StorageVolume volume : storageVolumes) {
					// A removable volume counts only if it is the volume that holds the second
					// storage root; the first match's UUID is taken.
					boolean isSDCard = volume.isRemovable() && volume.equals(storageManager.getStorageVolume(new File(getSecondExternalStorage(context))));
					if (isSDCard) {
						String rootId = volume.getUuid();
						uuid = rootId;
						break;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return uuid;
	}
}
