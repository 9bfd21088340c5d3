/*
 * Performs file-manager operations: probing write access, copying, creating, deleting, moving and
 * renaming. Most methods first try the plain java.io call and, only when it fails, hand the work
 * to OTGFileMgr/OTGFileUtils for OTG paths or to LollipopFileMgr for paths it reports as second
 * external SD folders. Copy and move share the same destination pre-checks and the same 8 KB
 * stream loop, which stops between chunks when the caller's cancel flag is set. Results come back
 * as booleans, and a few methods throw to carry a user-facing message.
 */
package org.test.flashtest.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.trash.DecodedFile;
import app.trash.MetaFile;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.test.flashtest.util.otg.OTGFileMgr;
import org.test.flashtest.util.otg.OTGFileUtils;

public class FileMgr {

	/**
	 * Probes writability by creating and deleting a uniquely named empty file. A missing path or a
	 * non-directory gives false. On the second external SD, a missing grant launches the
	 * permission screen and throws with its message, while a granted one counts as writable.
	 */
	public static boolean canWritableFolder(Context ctx, File src) throws Exception {
		if (src.isDirectory() && src.exists()) {
			File dummy = new File(src, "__dummy_" + System.currentTimeMillis() + ".dat");
			try {
				FileOutputStream fos = new FileOutputStream(dummy);
				fos.close();
				dummy.delete();
				return true;
			} catch (Exception e) {
				LogUtil.e(e);
				if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, src.getAbsolutePath())) {
					if (!LollipopFileUtils.checkHasRootPermission(ImageViewerApp.instance, dummy)) {
						LollipopFileMgr.startLollipopFileAct(ctx, src);
						throw new Exception(ctx.getString(R.string.lollipop_file_write_permission_error));
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when the destination ends up with the same length as the source. Any
	 * existing destination is removed first, and if it can't be removed the copy is refused. For a
	 * directory source only the empty destination folder is created; its contents aren't copied
	 * here.
	 */
	public static boolean copyFile(Context ctx, File source, File dest, AtomicBoolean isCanceled) throws IOException {
		boolean ret = false;
		if (!Util.isValidFileName(dest.getName())) return ret;
		if (FileUtil.isEqualsFile(source, dest)) return ret;

		if (source.getParentFile().canWrite() && dest.getParentFile().canWrite() &&	dest.exists()) {
			dest.delete();
		}

		// When the plain delete didn't remove the destination, one on the second external SD gets
		// another delete attempt through LollipopFileMgr.
		if (dest.exists() && LollipopFileMgr.isSecondExternalSDFolder(ctx, dest.getParentFile().getAbsolutePath())
				&& !LollipopFileMgr.deleteFile(ctx, dest.getParentFile(), dest.getName())) {
			return ret;
		}
		if (dest.exists()) {
			return ret;
		}

		if (source.isDirectory()) {
			if (createFolder(ctx, dest.getParentFile(), dest.getName())) {
				if (!isCanceled.get()) {
					if (FileUtil.isEqualsFile(source, dest)) {
						ret = false;
					} else {
						ret = true;
					}
				}
			}
			return ret;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
		} catch (Exception e) {
			LogUtil.e(e);
			if (in != null && LollipopFileMgr.isSecondExternalSDFolder(ctx, dest.getParentFile().getAbsolutePath())) {
				out = LollipopFileMgr.getOutputStreamForFileCopy(ctx, dest.getParentFile(), dest.getName());
			}
		}
		
		if (out == null) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			return ret;
		}

		try {
			byte[] buffer = new byte[8192];
			int length;
			// A cancel stops the copy between 8 KB chunks. Read or write errors propagate as
			// IOException after the finally block closes the streams.
			while((length=in.read(buffer)) !=-1) {
				if (isCanceled.get()) {
					break;
				}
				out.write(buffer, 0, length);
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				out.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		if (FileUtil.isEqualsFile(source, dest)) {
			ret = false;
		} else {
			// Length equality is the success test, so a canceled copy reports false: a 20,000-byte
			// source stopped after one chunk leaves 8,192 bytes.
			if (source.length() == dest.length()) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}
	
	
	/**
	 * Tries createNewFile first. Since that also returns false for an existing file, an existing
	 * file also reaches the OTG and second external SD fallbacks.
	 */
	public static boolean createFile(Context ctx, File file, String name) {
		if (!Util.isValidFileName(name)) return false;
		File newFile = new File(file + File.separator + name);
		try {
			if (newFile.createNewFile()) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		//marshmallow에서 OTG 경로인지 검사
		if (OTGFileUtils.isMarshMallowOTGPath(file.getAbsolutePath())) {
			//마쉬멜로우의 OTG 디렉토리일때
			return OTGFileMgr.createFile(ctx, file, name);
		} else if (LollipopFileMgr.isSecondExternalSDFolder(ctx, file.getAbsolutePath())) {
			//롤리팝의 외장SD 디렉토리일때
			return LollipopFileMgr.createFile(ctx, file, name);
		}
		
		return false;
	}

	/**
	 * Any existing entry with that name counts as success. Otherwise mkdirs is tried, then the OTG
	 * or second external SD handler; a null parent or an invalid name gives false.
	 */
	public static boolean createFolder(Context ctx, File file, String name) {
		if (!Util.isValidFileName(name)) return false;
		if (file == null) return false;
		File newFolder = new File(file + File.separator + name);
		if (!newFolder.exists()) {
			try {
				if (newFolder.mkdirs()) {
					return true;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			
			if (OTGFileUtils.isMarshMallowOTGPath(file.getAbsolutePath())) {
				//마쉬멜로우의 OTG 디렉토리일때
				return OTGFileMgr.createFolder(ctx, file, name);
			}
			
			if (LollipopFileMgr.isSecondExternalSDFolder(ctx, file.getAbsolutePath())) {
				//롤리팝의 외장SD 디렉토리일때
				return LollipopFileMgr.createFolder(ctx, file, name);
			}
		} else {
			return true;
		}
		
		return false;
	}

	public static boolean deleteFile(Context ctx, File file) {
		return deleteFile(ctx, file.getParentFile(), file.getName());
	}

	/**
	 * Tries File.delete first and consults LollipopFileMgr only when that fails and the parent is
	 * a second external SD folder; errors from it are logged and give false.
	 */
	public static boolean deleteFile(Context ctx, File file, String name) {
		if (!Util.isValidFileName(name)) return false;
		File deleteFile = new File(file + File.separator + name);
		try {
			if (deleteFile.delete()) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		//롤리팝의 외장SD 디렉토리 인지 검사
		if (LollipopFileMgr.isSecondExternalSDFolder(ctx, file.getAbsolutePath())) {
			try {
				return LollipopFileMgr.deleteFile(ctx, file, name);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		return false;
	}

	/**
	 * Deletes a file or a directory tree without recursion; a missing path already counts as
	 * deleted.
	 */
	public static boolean delete_dir(File file) {
		if (!file.exists()) {
			return true;
		}

		if (file.isDirectory()) {
			ArrayList<File> dirList = new ArrayList<File>();
			LinkedList<File> fileList = new LinkedList<File>();
			fileList.add(file);
			dirList.add(file);

			// Breadth-first walk: fileList is the queue of directories still to list, while
			// dirList keeps every directory in discovery order, parents before children. Plain
			// files are deleted as they are found, and the first failure returns false, leaving
			// the rest in place.
			while (!fileList.isEmpty()) {
				File tmpFile = fileList.poll();
				if (tmpFile == null)
					continue;

				File[] tmfiles = tmpFile.listFiles();
				// An unlistable directory is skipped here, and its own delete in the loop below
				// then decides the result.
				if (tmfiles == null)
					continue;

				for (File t : tmfiles) {
					if (t.isDirectory()) {
						fileList.add(t);
						dirList.add(t);
					} else if (t.isFile()) {
						if (!t.delete()) {
							return false;
						}
					}
				}
			}

			// Walking dirList backwards removes children before parents: e.g. [a, a/b, a/b/c] is
			// deleted as c, b, a, so each directory is already empty when its turn comes.
			for (int i = dirList.size() - 1; i >= 0; i--) {
				File f = dirList.get(i);
				if (f.exists()) {
					if (!f.delete()) {
						return false;
					}
				}
			}
		} else {
			if (!file.delete()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 타겟 파일의 파일 디스크립터 값을 얻는다.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static int getFileDescriptor(String fileName) {
		// Stays -1 unless the path is on the second external SD and is not an existing directory.
		// In that case the document is looked up with the CREATE_FILE command and opened
		// read-write.
		int fd = -1;

		try {
			if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, fileName)) {
				try {
					File f = new File(fileName);
					if (!f.exists() || !f.isDirectory()) {
						DocumentFile df = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, new File(fileName), false, true, LollipopFileUtils.Command.CREATE_FILE);
						// detachFd hands the raw descriptor to the caller, who then owns it and
						// must close it.
						fd = ImageViewerApp.instance.getContentResolver().openFileDescriptor(df.getUri(), "rw").detachFd();
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		return fd;
	}

	public static OutputStream getOutputStreamForFileCopy(Context ctx, File file) throws FileNotFoundException {
		return getOutputStreamForFileCopy(ctx, file, null);
	}

	public static OutputStream getOutputStreamForFileCopy(Context ctx, File file, AtomicBoolean isLollipopStream)
			throws FileNotFoundException {
		// Falls back to LollipopFileMgr only for a second external SD parent. That stream may be
		// null and is returned as is; if the fallback throws, the original exception is rethrown.
		try {
			return new FileOutputStream(file);
		} catch (Exception e) {
			LogUtil.e(e);
			if (LollipopFileMgr.isSecondExternalSDFolder(ctx, file.getParentFile().getAbsolutePath())) {
				try {
					OutputStream out = LollipopFileMgr.getOutputStreamForFileCopy(ctx, file.getParentFile(), file.getName());
					//외장SD용 스트림을 받았음을 호출자에게 알린다.
					if (out != null && isLollipopStream != null) {
						isLollipopStream.set(true);
					}
					return out;
				} catch (Exception e1) {
					LogUtil.e(e1);
				}
			}
			throw e;
		}
	}

	/**
	 * 파일 이동
	 */
	public static boolean moveFile(Context ctx, File src, File dest, AtomicBoolean isCanceled) throws IOException {
		boolean ret = false;
		if (!Util.isValidFileName(dest.getName())) return ret;
		if (FileUtil.isEqualsFile(src, dest)) return ret;

		if (src.getParentFile().canWrite() && dest.getParentFile().canWrite() &&	dest.exists()) {
			dest.delete();
		}

		if (dest.exists() && LollipopFileMgr.isSecondExternalSDFolder(ctx, dest.getParentFile().getAbsolutePath())
				&& !LollipopFileMgr.deleteFile(ctx, dest.getParentFile(), dest.getName())) {
			return ret;
		}
		if (dest.exists()) {
			return ret;
		}

		// A rename is tried first; only when it fails is the item copied and the source deleted.
		if (src.renameTo(dest)) {
			return true;
		} else {
			boolean bCopySuccess = false;
			int cnt = 0;
			// For a directory only the destination folder is created, and cnt records how many
			// entries it already holds; a failing list leaves cnt at 0.
			if (src.isDirectory()) {
				if (createFolder(ctx, dest.getParentFile(), dest.getName())) {
					if (!isCanceled.get()) {
						if (!FileUtil.isEqualsFile(src, dest)) {
							bCopySuccess = true;
							try {
								cnt = dest.list().length;
							} catch (Exception e) {
								LogUtil.e(e);
							}
						}
					}
				}
			} else {
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(src);
					out = new FileOutputStream(dest);
				} catch (Exception e) {
					LogUtil.e(e);
					if (in != null && LollipopFileMgr.isSecondExternalSDFolder(ctx, dest.getParentFile().getAbsolutePath())) {
						out = LollipopFileMgr.getOutputStreamForFileCopy(ctx, dest.getParentFile(), dest.getName());
					}
				}
				
				if (out == null) {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					return ret;
				}

				try {
					byte[] buffer = new byte[8192];
					int length;
					while((length=in.read(buffer)) !=-1) {
						if (isCanceled.get()) {
							break;
						}
						out.write(buffer, 0, length);
					}
				} finally {
					try {
						if (in != null) {
							in.close();
						}
						out.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}

				if (FileUtil.isEqualsFile(src, dest)) {
					bCopySuccess = false;
				} else {
					if (src.length() == dest.length()) {
						bCopySuccess = true;
					} else {
						bCopySuccess = false;
					}
				}
			}

			if (bCopySuccess) {
				if (!isCanceled.get()) {
					// The source is deleted only when the destination had no entries, which is
					// always the case for files. For DecodedFile and MetaFile, the original or
					// backing file is deleted instead of the wrapper. ret becomes true whether or
					// not that delete succeeds, but stays false after a cancel.
					if (cnt == 0) {
						if (src instanceof DecodedFile || src instanceof MetaFile) {
							if (src instanceof DecodedFile) {
								deleteFile(ctx, ((DecodedFile)src).getOriginalFile());
							} else if (src instanceof MetaFile) {
								deleteFile(ctx, ((MetaFile)src).getBackingFile());
							}
						} else {
							deleteFile(ctx, src);
						}
					}
					ret = true;
				}
			}
		}

		return ret;
	}

	public static boolean rename(Context ctx, File src, String newName) {
		return rename(ctx, src, newName, false);
	}

	public static boolean rename(final Context ctx, final File src, String newName, boolean notifyScan) {
		if (!Util.isValidFileName(newName)) return false;
		final File dest = new File(src.getParent() + File.separator + newName);

		// A change in letter case only goes through a temporary name, because the two paths
		// compare equal ignoring case: a.txt becomes A.txt_TMP_, then A.txt.
		if (src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
			File temporary = new File(src.getParent(), dest.getName() + "_TMP_");
			if (src.renameTo(temporary) && temporary.renameTo(dest)) {
				if (notifyScan)
					ImageViewerApp.getTaskQueue().execute(new Runnable() {
						@Override
						public void run() {
							MediaDBUpdateUtil.INSTANCE.updateMediaDB(ImageViewerApp.instance, src, dest);
						}
					});
				return true;
			}
		} else {
			// An existing target refuses the rename outright, without trying any fallback.
			if (dest.exists())
				return false;
			if (src.renameTo(dest)) {
				if (notifyScan)
					ImageViewerApp.getTaskQueue().execute(new Runnable() {
						@Override
						public void run() {
							MediaDBUpdateUtil.INSTANCE.updateMediaDB(ImageViewerApp.instance, src, dest);
						}
					});
				return true;
			}
		}

		//OTG 저장소의 파일명 변경하기
		if (OTGFileUtils.isMarshMallowOTGPath(src.getAbsolutePath())) {
			//마쉬멜로우의 OTG 디렉토리일때
			if (!OTGFileUtils.didOtgPermStarted(ctx, src.getAbsolutePath())) {
				// OTG rename is used only when OTG permission handling hasn't been started for
				// this path. Otherwise the method returns false without checking the second
				// external SD.
				return OTGFileUtils.rename(ctx, src.getParentFile(), src.getName(), newName);
			}
		}
		
		//롤리팝의 외장SD 디렉토리 인지 검사
		else if (LollipopFileMgr.isSecondExternalSDFolder(ctx, src.getParentFile().getAbsolutePath())) {
			// Uses the same two-step temporary-name handling as above, done through
			// LollipopFileMgr; if the first step fails, nothing else is tried.
			if (src.getAbsolutePath().equalsIgnoreCase(dest.getAbsolutePath())) {
				File tempFile = new File(src.getParent(), dest.getName() + "_TMP_");
				if (LollipopFileMgr.renameFile(ctx, src.getParentFile(), src.getName(), tempFile.getName())) {
					return LollipopFileMgr.renameFile(ctx, tempFile.getParentFile(), tempFile.getName(), newName);
				} else {
					return false;
				}
			} else {
				return LollipopFileMgr.renameFile(ctx, src.getParentFile(), src.getName(), newName);
			}
		}
		
		return false;
	}
	
	/**
	 * Creates the directory if it does not exist and checks that it is writable.
	 * 
	 * @param dir directory to create
	 * @return true if the directory exists and is writable
	 * @throws Exception when the directory cannot be created or is not writable
	 */
	public static boolean createFolder(String dir) throws Exception {
		File file = new File(dir);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				throw new Exception("cannot create directory: " + file.getPath());
			}
		}
		if (!file.canWrite()) {
			throw new Exception("missing permission to write to " + file.getPath());
		}
		return true;
	}

	/**
	 * Renames only within the same parent directory, comparing the parents when both exist, and
	 * delegates with the media update enabled. With showToast set, a failure is thrown as an
	 * IOException carrying the write-permission message instead of returning false.
	 */
	public static boolean rename(Context ctx, File src, File dest, boolean showToast) throws IOException {
		File parentSrc = src.getParentFile();
		File parentDest = dest.getParentFile();
		if (parentSrc != null && parentDest != null) {
			if (!FileUtil.isEqualsFile(parentSrc, parentDest)) {
				return false;
			}
		}
		
		boolean ret = rename(ctx, src, dest.getName(), true);
		if (!ret && showToast) {
			throw new IOException(ctx.getString(R.string.kitkat_file_write_permission_error));
		}
		return ret;
	}
}
