/*
 * Storage path and file-tree helpers for the recycle bin. At class load it captures the external
 * storage root, the legacy root found by reflection (which may be null) and whether storage is
 * emulated. translatePath uses these to rewrite legacy paths onto the regular root, and
 * resolvePath canonicalizes a path and then translates it. Other helpers size a tree, check free
 * space, classify media by extension and remove folder trees that hold no files.
 */
package app.recyclebin;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import gallery.media.StorageUtil;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import trashcan.except.InsufficientStorageException;

public abstract class StorageFileUtils {
	
	private static final String TAG = "a";
	
	public static String storageRoot = Environment.getExternalStorageDirectory().toString();
    public static String legacyRoot = legacyRootPath();
    public static boolean externalEmulated = true;

	static {
		externalEmulated = Environment.isExternalStorageEmulated();
	}

	private static String legacyRootPath() {
		Object dir = ReflectionHelper.getLegacyStorageDir();
		return dir == null ? null : dir.toString();
	}

	/**
	 * Walks the tree breadth-first. With isDir true only directory entry lengths are summed and
	 * files count 0; a plain file returns its length, or 0 when isDir is true.
	 */
	public static long getSize(File file, boolean isDir) {
		if(file.isFile()) return isDir ? 0L : file.length();
		long a = 0;
		LinkedList<File> queue = new LinkedList<File>();
		queue.add(file);

		File p;
		File[] childs;
		while(queue.size() > 0) {
			p = queue.removeFirst();
			a += p.length();
			childs = p.listFiles();
			if(childs != null && childs.length > 0) {
				for(File f : childs) {
					if(f.isFile()) {
						a += isDir ? 0L : f.length();
					} else if(f.isDirectory()) {
						queue.add(f);
					}
				}
			}
		}

		return a;

	}

    /**
     * The check starts at destDir's parent, not destDir. For example, for /a/b/c where only /a
     * exists, the space on /a is compared with sourceSize. If no ancestor exists, it throws.
     */
    public static void checkFreeSpace(Long sourceSize, File destDir) {
        // walk up to the nearest existing ancestor
        File parent = destDir.getParentFile();
        while(parent != null && !parent.exists()) {
            parent = parent.getParentFile();
        }
        if(parent == null || sourceSize > parent.getUsableSpace()) {
            throw new InsufficientStorageException("Usable space: " + (parent == null ? 0L : parent.getUsableSpace()) + ", but need: " + sourceSize);
        }
    }

    public static String resolvePath(File file) throws IOException {
        return getCanonicalPath(file);
    }

    public static String getCanonicalPath(File file) throws IOException {
        return translatePath(file.getCanonicalPath());
    }

    // Maps a path under the legacy storage root onto the regular external storage root
    public static String translatePath(String path) {
        if(externalEmulated && legacyRoot != null) {
            if(path.startsWith(legacyRoot)) {
                int len = legacyRoot.length();
                // With legacy root /L and storage root /S, /L becomes /S and /L/x becomes /S/x.
                if(path.length() == len) return storageRoot;
                else return storageRoot + path.substring(len);
            }
        }
        return path;
    }
	
	public static boolean isMediaFile(File file) {
		String ext = FileUtil.getExtension(file);
		if(StringUtils.isNotNull(ext)) {
			int mediaType = FileUtil.getMediaTypeFromExtension(ext, file.getName());
			// the upper bits of the media type hold its category
			if((mediaType & 0xf0) == 16
					|| (mediaType & 0xf0) == 48
					|| (mediaType & 0xf0) == 64
					|| mediaType == 96
					|| mediaType == 97) {

				return true;

			} else {
				switch(mediaType) {
					case 101:
					case 102:
					case 103:
					case 104:
						return true;
				}
			}
		}
		return false;
	}

    /**
     * Canonicalizes and translates the path first, then asks StorageUtil whether it is external;
     * it can throw IOException from canonicalization.
     */
    public static boolean isArchive(File file) throws IOException {
        String path = resolvePath(file);
        return StorageUtil.isExternalPath(path);
    }

	/**
	 * The first breadth-first pass stops at the first non-directory entry; the tree is deleted
	 * only if none is found. The second pass collects every directory in breadth order, so
	 * deleting in reverse removes children before their parents. Exceptions are logged, not
	 * thrown.
	 */
	public static void deleteEmptyFolder(File f) {

		boolean error = false;

		try {
			if(f != null && f.exists() && f.isDirectory()) {

				LinkedList<File> queue = new LinkedList<File>();
				queue.add(f);

				File p = null;
				File[] childs;
				boolean b = false;
				// look for any file in the tree
				while(queue.size() > 0 && ! b) {
					p = queue.removeFirst();
					childs = p.listFiles();
					if(childs != null && childs.length > 0) {
						for(File e : childs) {
							if(!e.isDirectory()) {
								b = true;
								break;
							} else {
								queue.add(e);
							}
						}
					}
				}

				if(! b) {
					queue.clear();
					queue.add(f);
					List<File> deque = new ArrayList<File>();
					while(queue.size() > 0) {
						p = queue.removeFirst();
						deque.add(p);
						childs = p.listFiles();
						if(childs != null && childs.length > 0) {
							for(File e : childs) {
								if(e.isDirectory()) {
									queue.add(e);
								}
							}
						}
					}

					// delete the deepest folders first
					for(int i = deque.size() - 1; i >= 0; i --) {
						File e = deque.get(i);
						// A failed delete stops the loop, leaving that folder and the folders
						// still to be deleted in place.
						if(! e.delete()) {
							error = true;
							break;
						}
					}
					deque.clear();

					if(error) {
						LogUtil.d(TAG, "Failed to delete empty folder");
					}
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		}
	}
}
