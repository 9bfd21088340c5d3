/*
 * Builds an archive from the paths in an UnZipWork, choosing by the work's kind, password, split
 * size and turbo flag among a streamed ZipOutputStream writer, a JarOutputStream writer, the
 * ZipNative wrapper, an ArchiveReader writer that can encrypt and split, and SevenZipCompressor.
 * ZipWorker.start runs ZipTask.execute on the calling thread, which starts a FileScanner bound to
 * the handler, allocates buffers, dispatches through runArchive and ends in finishTask. Every
 * writer reports through the shared UnZipWork fields (currentIndex, doneBytes, totalBytes,
 * currentName, errorMessage) and calls updateProgress, which picks a service notification from
 * those fields alone. Cancellation is polled from work.cancelled inside loops and library
 * callbacks.
 */
package org.test.flashtest.serviceback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import app.media.FileScanner;

import archive2.SevenZipCompressor;

import zipreader.ArchiveReader;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.ZipNative;

import zipmodel.ZipParameters;

import progress.ProgressListener;

import unzip.UnzipListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.lingala.zip4j.exception.ZipException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.test.flashtest.zip.seven.ISevenNotify;

public class ZipWorker {

	public final String dialogTag = "zipper:ZipProgressDialogEx";
	private String logTag = "Zip";
	private boolean active = true;
	
	private UnZipService2 service;
	private Context context;
	private UnZipWork work;

	private ProgressListener archiveListener;

	/**
	 * Current task; start replaces it and the handler forwards totals to it, dropping messages
	 * while it is null.
	 */
	private ZipTask zipTask = null;

	/**
	 * Bound to the looper of the thread that constructs the worker and handed to the FileScanner
	 * in execute; a message with what 1 sets the total count to arg1 + arg2, so 3 and 12 give 15,
	 * and other codes are ignored.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (zipTask != null) {
					zipTask.setTotal(msg.arg1 + msg.arg2);
				}
				break;
			}
		}
	};

	public ZipWorker(UnZipService2 service, Context context) {
		this.service = service;
		this.context = context;
	}

	/**
	 * Runs the whole job synchronously: execute returns only after finishTask, so the caller
	 * blocks until the archive is written, fails or is cancelled.
	 */
	public void start(UnZipWork work) {
		this.work = work;
		this.work.finished = false;
		zipTask = new ZipTask(context);
		zipTask.execute();
	}

	/**
	 * Holds the buffers and the FileScanner for one job; every writer method reads and writes the
	 * outer worker's UnZipWork directly.
	 */
	private class ZipTask {
		private final boolean ready = true;
		private int readBufferSize = 20 * 1024;
		private int writeBufferSize = 20 * 1024;
		private byte[] readBuffer = null;
		private byte[] writeBuffer = null;

		private FileScanner fileScanner;
		private Context context;

		/**
		 * Buffer sizes follow free RAM: more than 50 gives 63535-byte buffers, otherwise 4 KiB, so
		 * the 20 KiB field initialisers are always overwritten; the arrays are created later by
		 * allocateBuffers.
		 */
		public ZipTask(Context context) {
			this.context = context;
			long freeMegs = DeviceUtil.readAailableRam(context);
			if (freeMegs > 50) {
				readBufferSize = 63535;
				writeBufferSize = 63535;
			} else {
				readBufferSize = 4 * 1024;
				writeBufferSize = 4 * 1024;
			}
		}

		/**
		 * 7zip 파일 압축하기
		 */
		private void archive7Zip() {
			// Returns before any progress fields change when already cancelled. The reset also
			// sets totalCount to 0, replacing the entry count from runArchive, and totalBytes
			// stays 0, so every updateProgress call in this method goes to sendCancelUpdate.
			if (work.cancelled) {
				return;
			}
			work.errorMessage = "";
			work.archiveName = work.destFile.getName();
			work.doneBytes = 0;
			work.totalBytes = 0;
			work.currentIndex = 0;
			work.totalCount = 0;
			work.percent = 0;
			updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);

			SevenZipCompressor compressor = new SevenZipCompressor();
			try {
				if (!compressor.checkArchivePath(work.destFile.getAbsolutePath())) {
					LogUtil.d("Zipper", "7Zip 파일 압축하기 실패");
					work.errorMessage = context.getString(R.string.error_archive_zip_file);
					return;
				}
				// An unwritable destination on a secondary external SD folder without granted
				// access starts the permission screen and fails with the permission message; other
				// unwritable locations still go on to the compressor.
				if (!FileUtil.checkFileWriteable(work.destFile)) {
					String folderPath = work.destFile.getParentFile().getAbsolutePath();
					if (LollipopFileMgr.isSecondExternalSDFolder(context, folderPath)) {
						if (!LollipopFileUtils.checkHasRootPermission(context, work.destFile)) {
							LollipopFileMgr.startLollipopFileAct(context, work.destFile);
							throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
						}
					}
				}
				// Each callback that sees work.cancelled asks Un7Zip to cancel, so cancellation
				// takes effect at the next progress, file start or file end event; onFileStart
				// counts files through currentIndex and ignores empty names.
				ISevenNotify listener = new ISevenNotify() {
					@Override
					public void onProgress(int percent) {
						work.percent = percent;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
						if (work.cancelled) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String archivePath) {
						if (archivePath == null || archivePath.length() == 0)
							return;
						work.currentName = archivePath;
						work.currentIndex++;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
						if (work.cancelled) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onError(int errorCode) {
					}

					@Override
					public void onFileEnd(String archivePath) {
						if (work.cancelled) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] archiveList) {
					}
				};

				Un7Zip.clearListener();
				Un7Zip.addListener(listener);

				// A non-zero result is reported with the generic archive error; success marks 100
				// percent and sets currentIndex to totalCount.
				int res = compressor.compress(work.compressLevel, 
						work.password,
						work.splitSize,
						work.entries);
				if (res != 0) {
					LogUtil.d("Zipper", "Failed to Archive (7zip)");
					work.errorMessage = context.getString(R.string.error_archive_zip_file);
					return;
				}

				work.percent = 100;
				work.currentIndex = work.totalCount;
				updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
			} catch (Exception e) {
				LogUtil.e(e);
				work.errorMessage = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
			} finally {
				// clearListener and cancelTask run on every exit, including the early returns, and
				// any exception from them is ignored so it cannot replace errorMessage.
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Appends path and, for a directory, every readable descendant in breadth-first order: the
		 * root first, then each level's children in listFiles order. Unreadable items and their
		 * subtrees are skipped, items that are neither file nor directory are dropped, and
		 * cancellation stops the walk with a partial list. Overlapping entries, such as a folder
		 * and a file inside it, add the same file twice.
		 */
		private void collectFiles(ArrayList<File> files, File path) {
			if (!path.canRead())
				return;
			files.add(path);
			if (path.isDirectory()) {
				LinkedList<File> dirs = new LinkedList<File>();
				dirs.add(path);
				while (!dirs.isEmpty() && !work.cancelled) {
					File f = dirs.poll();
					if (f == null)
						continue;
					File[] list = f.listFiles();
					if (list == null || list.length == 0)
						continue;
					for (File file : list) {
						if (work.cancelled)
							break;
						if (file.canRead()) {
							if (file.isDirectory()) {
								files.add(file);
								dirs.add(file);
							} else if (file.isFile()) {
								files.add(file);
							}
						}
					}
					if (work.cancelled)
						return;
				}
			}
		}

		/**
		 * Writes a JAR with a version 1.0 manifest from every collected item, naming entries
		 * relative to the parent of the first entry; failures are stored in errorMessage and
		 * rethrown once the streams are closed.
		 */
		private void zipJar() throws Exception {
			work.errorMessage = "";
			if (work.cancelled)
				return;
			JarOutputStream jos = null;
			BufferedInputStream origin = null;
			try {
				// A first entry with no parent returns with an empty errorMessage and writes
				// nothing.
				File baseFolder = new File(work.entries.get(0)).getParentFile();
				if (baseFolder == null)
					return;
				String basePath = baseFolder.getAbsolutePath();
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				JarEntry jarEntry = null;
				ArrayList<File> files = new ArrayList<File>();
				try {
					jos = new JarOutputStream(new FileOutputStream(work.destFile), manifest);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					OutputStream os = null;
					String folderPath = work.destFile.getParentFile().getAbsolutePath();
					if (LollipopFileMgr.isSecondExternalSDFolder(context, folderPath)) {
						try {
							os = LollipopFileMgr.getOutputStreamForFileCopy(context, work.destFile.getParentFile(),
									work.destFile.getName());
							jos = new JarOutputStream(os, manifest);
						} catch (Exception e1) {
							LogUtil.e(e1);
						}
					}
					if (jos == null)
						throw e;
				}
				for (int idx = 0; idx < work.entries.size(); idx++) {
					File tgt = new File(work.entries.get(idx));
					collectFiles(files, tgt);
				}
				if (work.cancelled)
					return;
				for (File tfile : files) {
					if (work.cancelled)
						break;
					if (!tfile.exists())
						continue;
					// Each item resets doneBytes and takes its length as totalBytes, so
					// updateProgress sends sendStartedUpdate at the start of an item with a
					// non-zero length and sendCancelUpdate for a length of 0.
					work.doneBytes = 0;
					work.currentIndex += 1;
					work.currentName = tfile.getName();
					work.totalBytes = tfile.length();
					updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
					String tfileAbsPath = tfile.getAbsolutePath();
					if (tfile.isDirectory() && !tfileAbsPath.endsWith("/")) {
						tfileAbsPath += "/";
					}
					// With basePath /sdcard/a, file /sdcard/a/b/c.txt becomes /b/c.txt and then
					// b/c.txt; directory /sdcard/a/b becomes b/ through the slash appended above,
					// which marks it as a directory entry.
					String filePath = tfileAbsPath.replace(basePath, "");
					filePath = filePath.substring(1).replace(File.separatorChar, '/');
					if (!tfile.isDirectory()) {
						jarEntry = new JarEntry(filePath);
						jarEntry.setTime(tfile.lastModified());
						jos.putNextEntry(jarEntry);
						origin = new BufferedInputStream(new FileInputStream(tfile));
						int count;
						// Cancellation is checked after a block is written, so that block is in
						// the entry but not counted; the entry is still closed and the outer loop
						// then stops.
						while ((count = origin.read(readBuffer)) != -1) {
							jos.write(readBuffer, 0, count);
							if (work.cancelled)
								break;
							work.doneBytes += count;
							updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
						}
						jos.closeEntry();
						try {
							origin.close();
						} catch (Exception e) {
						}
					} else {
						jarEntry = new JarEntry(filePath);
						jarEntry.setTime(tfile.lastModified());
						jos.putNextEntry(jarEntry);
						jos.closeEntry();
					}
					if (!work.cancelled) {
						// Setting both to 100 makes updateProgress report the item as finished
						// whatever its size.
						work.doneBytes = work.totalBytes = 100;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
				if (!TextUtils.isEmpty(e.getMessage())) work.errorMessage = e.getMessage();
			} finally {
				if (origin != null) {
					try {
						origin.close();
					} catch (Exception e) {
					}
				}
				if (jos != null) {
					try {
						jos.close();
					} catch (Exception e) {
					}
				}
			}
			// Only a non-empty errorMessage is rethrown; an exception without a message is logged
			// and otherwise leaves the job counted as a success.
			if (work.errorMessage.length() > 0) {
				throw new Exception(work.errorMessage);
			}
		}

		/**
		 * Recursively writes f under the prefix base, counting every file and directory visited in
		 * currentIndex. Example: addToZip(out, /sdcard/a, "") writes a/, then child b.txt as
		 * a/b.txt and subfolder c as a/c/ with its contents under a/c. Uses readBuffer, which
		 * allocateBuffers creates for non-turbo kind 80 work.
		 */
		private void addToZip(ZipOutputStream zos, File f, String base) throws IOException {
			if (work.cancelled)
				return;

			work.currentIndex += 1;
			work.doneBytes = 0;
			work.currentName = f.getName();
			work.totalBytes = f.length();
			updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
			String entryName;
			if (!f.isDirectory()) {
				if (base.length() == 0) {
					entryName = f.getName();
				} else {
					entryName = base + "/" + f.getName();
				}
				ZipEntry zipEntry = new ZipEntry(entryName);
				zipEntry.setTime(f.lastModified());
				zos.putNextEntry(zipEntry);
				int count;
				FileInputStream input = new FileInputStream(f);
				try {
					int i = 0;
					// Cancellation is checked before each write, so the entry ends at the last
					// whole block; bytes read after the most recent fifth-block report are counted
					// but not reported for this file.
					while ((count = input.read(readBuffer)) != -1) {
						if (work.cancelled)
							break;
						zos.write(readBuffer, 0, count);
						work.doneBytes += count;
						// report progress on every fifth block
						if (i++ > 3) {
							updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
							i = 0;
						}
					}
				} finally {
					input.close();
				}
			} else {
				if (base.length() == 0) {
					entryName = f.getName();
				} else {
					entryName = base + "/" + f.getName();
				}
				ZipEntry zipEntry = new ZipEntry(entryName + "/");
				zipEntry.setTime(f.lastModified());
				zos.putNextEntry(zipEntry);
				// The directory entry is written before listing, so a directory whose listing
				// fails still appears, empty.
				File[] list = f.listFiles();
				if (list == null)
					return;
				for (File fx : list) {
					if (work.cancelled)
						break;
					addToZip(zos, fx, entryName);
				}
			}
		}

		/**
		 * totalBytes is fixed at 100, so the native progress value stored in doneBytes acts as a
		 * percentage; the entries reach ZipNative as one string of paths relative to the parent of
		 * the first entry.
		 */
		private void archiveNative() {
			if (work.cancelled)
				return;
			work.errorMessage = "";
			work.archiveName = work.destFile.getName();
			work.doneBytes = 0;
			work.totalBytes = 100;
			work.currentIndex = 0;
			work.totalCount = 0;
			work.percent = 0;
			updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
			final String basePath = new File(work.entries.get(0)).getParentFile().getAbsolutePath();
			String subFiles = "";
			// Only entries under basePath are kept, joined by |: with basePath /sdcard/a, entries
			// /sdcard/a/x and /sdcard/a/y/z give x|y/z, while /sdcard/b/w is left out.
			for (int i = 0; i < work.entries.size(); i++) {
				if (work.entries.get(i).indexOf(basePath + "/") == 0) {
					if (subFiles.length() > 0)
						subFiles += "|";
					subFiles += work.entries.get(i).substring(basePath.length() + 1);
				}
			}
			try {
				UnzipListener listener = new UnzipListener() {
					@Override
					public void onProgress(int process) {
						work.doneBytes = process;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
						if (work.cancelled) {
							ZipNative.CancelWrapper();
						}
					}

					@Override
					public void onFileStart(String path, int status) {
						if (path == null || path.length() == 0)
							return;
						work.currentName = path;
						work.currentIndex++;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
						if (work.cancelled) {
							ZipNative.CancelWrapper();
						}
					}
				};
				ZipNative.clearListener();
				ZipNative.load();
				ZipNative.listeners.add(listener);
				// The default is written back to work, so later steps also see UTF-8.
				if (work.charset == null) {
					work.charset = "UTF-8";
				}
				// Stays 0 when the destination is writable directly or lies outside a secondary SD
				// folder. With granted access there, a read-write descriptor is opened through the
				// document provider and detachFd leaves the raw fd open with no
				// ParcelFileDescriptor owning it, to be passed to OpenZipFileWrapper.
				int descriptor = 0;
				if (!FileUtil.checkFileWriteable(work.destFile)) {
					String folderPath = work.destFile.getParentFile().getAbsolutePath();
					if (LollipopFileMgr.isSecondExternalSDFolder(context, folderPath)) {
						if (!LollipopFileUtils.checkHasRootPermission(context, work.destFile)) {
							LollipopFileMgr.startLollipopFileAct(context, work.destFile);
							throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
						}
						DocumentFile documentFile = LollipopFileUtils.getDocumentFile(context, work.destFile, false, false, LollipopFileUtils.Command.CREATE_FILE);
						ParcelFileDescriptor fildes = context.getContentResolver().openFileDescriptor(documentFile.getUri(), "rw");
						descriptor = fildes.detachFd();
					}
				}
				int ret = ZipNative.OpenZipFileWrapper(work.destFile.getAbsolutePath(), work.compressLevel, descriptor);
				// Files are added only when the archive opened with result 1; any other result
				// is reported as an error.
				if (ret == 1) {
					boolean bret = ZipNative.EncryptWrapper(work.destFile.getAbsolutePath(), subFiles, basePath, work.password, work.charset);
					LogUtil.d(logTag, "result=" + bret);
					if (!bret)
						throw new IOException(context.getString(R.string.error_archive_zip_file));
				} else {
					throw new IOException(context.getString(R.string.error_archive_zip_file));
				}
				// Reached only when both native calls succeeded; equal totals make updateProgress
				// send sendFinishedUpdate.
				work.doneBytes = work.totalBytes = 100;
				work.currentIndex = work.totalCount;
				updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
			} catch (Exception e) {
				LogUtil.e(e);
				work.errorMessage = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
			} finally {
				// CancelWrapper runs before CloseWrapper on every path, success included, and
				// exceptions from this cleanup are swallowed.
				try {
					ZipNative.clearListener();
					ZipNative.CancelWrapper();
					ZipNative.CloseWrapper();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * runArchive also sends non-turbo kind 80 work with a password but no split size here,
		 * where a splitSize of 0 turns splitting off. Progress and errors arrive through the
		 * ProgressListener kept in archiveListener.
		 */
		private void archiveSplit() throws Exception {
			work.errorMessage = "";
			try {
				if (work.cancelled)
					return;
				File baseFolder = new File(work.entries.get(0)).getParentFile();
				if (baseFolder == null)
					return;
				String basePath = baseFolder.getAbsolutePath();
				// Each callback that sees work.cancelled calls cancel() and skips its update;
				// onError fills errorMessage, which the check at the end turns into an exception.
				archiveListener = new ProgressListener() {
					@Override
					public void onFileStart(String fileName, int attributes, long fileSize) {
						if (work.cancelled) {
							cancel();
							return;
						}
						work.doneBytes = 0;
						work.currentIndex += 1;
						work.currentName = fileName;
						work.totalBytes = fileSize;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
					}

					@Override
					public void onBytesWritten(long bytesWritten) {
						if (work.cancelled) {
							cancel();
							return;
						}
						work.doneBytes = bytesWritten;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
					}

					@Override
					public void onFileEnd(String archiveName) {
						if (work.cancelled) {
							cancel();
							return;
						}
						work.doneBytes = work.totalBytes = 100;
						updateProgress(work.totalBytes, work.doneBytes, work.totalCount, work.currentIndex);
					}

					@Override
					public void onError(Throwable e) {
						super.onError(e);
						LogUtil.d(logTag, "happened to error");
						if (e!=null && e.getMessage() != null && e.getMessage().length() > 0) {
							work.errorMessage = e.getMessage();
						} else {
							work.errorMessage = context.getString(R.string.error_archive_zip_file);
						}
					}

					@Override
					public void cancel() {
						super.cancel();
						LogUtil.d(logTag, "cancelled by user");
					}

					@Override
					public void onSuccess() {
						super.onSuccess();
						LogUtil.d(logTag, "completed success");
					}

					@Override
					public void onPercent(long percent) {
						super.onPercent(percent);
						LogUtil.d(logTag, "percent=" + percentDone);
					}
				};
				ArchiveReader archiveReader = new ArchiveReader(work.destFile, archiveListener);
				if(!TextUtils.isEmpty(work.charset)) archiveReader.setFileNameCharset(work.charset);
				ArrayList<File> files = new ArrayList<File>();
				for (int idx = 0; idx < work.entries.size(); idx++) {
					File tgt = new File(work.entries.get(idx));
					collectFiles(files, tgt);
				}
				ZipParameters parameters = new ZipParameters();
				parameters.setReadHiddenFiles(true);
				parameters.setBaseFolderPath(basePath);
				// compressLevel 0 selects no compression, -1 becomes level 5, and any other value
				// is passed unchanged as the level.
				if (work.compressLevel == 0) {
					// store
					parameters.setCompressionMethod(0);
				} else {
					// deflate
					parameters.setCompressionMethod(8);
					if (work.compressLevel == -1) {
						parameters.setCompressionLevel(5);
					} else {
						parameters.setCompressionLevel(work.compressLevel);
					}
				}
				// A null or empty password leaves encryption off.
				if (work.password != null && work.password.length() > 0) {
					parameters.setEncryptFiles(true);
					parameters.setEncryptionMethod(0);
					parameters.setPassword(work.password);
				}
				if (work.cancelled)
					return;

				boolean useSplitting = (work.splitSize > 0);
				// Both preallocated buffers are passed in, so allocateBuffers must have run first;
				// a ZipException becomes errorMessage, while other exceptions propagate to
				// runArchive.
				archiveReader.createZipFile(files, parameters, useSplitting, work.splitSize, readBuffer, writeBuffer);
			} catch (ZipException e) {
				LogUtil.e(e);
				work.errorMessage = TextUtils.isEmpty(e.getMessage()) ? context.getString(R.string.error_archive_zip_file) : e.getMessage();
			}
			if (work.errorMessage.length() > 0) {
				throw new Exception(work.errorMessage);
			}
		}

		/**
		 * Dispatches to one writer and turns any failure into hasError and errorMessage; whenever
		 * it completes it returns 0, so execute always goes on to finishTask.
		 */
		protected Long runArchive() {
			ZipOutputStream out = null;
			try {
				// Priority 7 is above the normal 5 and applies to whichever thread called start.
				Thread.currentThread().setPriority(7);

				work.archiveName = work.destFile.getName();
				work.errorMessage = "";
				work.totalCount = work.entries.size();
				work.currentIndex = 0;
				LogUtil.d("hello", "mZipWork.mCompressType=" + work.kind + ", mZipWork.useTuroboArchive= " + work.useTurboArchive);
				// work.password must be non-null: a null reaches the catch below as a
				// NullPointerException and fails the job. With a password or split size, kind 80
				// uses archiveNative only for turbo work without splitting and archiveSplit
				// otherwise; every other kind, including 81, goes to archive7Zip.
				if(work.password.length() > 0 || work.splitSize > 0) {
					if(work.kind==80) {
						if(work.useTurboArchive) {
							if(work.splitSize == 0) {
								archiveNative();
							} else {
								archiveSplit();
							}
						} else {
							archiveSplit();
						}
					} else {
						archive7Zip();
					}
				} else {
					// Without password or split, kind 80 uses archiveNative when turbo is set and
					// the streamed writer otherwise, kind 81 uses zipJar, and other kinds use
					// archive7Zip.
					if(work.kind==80) {
						if (work.useTurboArchive) {
							archiveNative();
						} else {
							try {
								out = new ZipOutputStream(new FileOutputStream(work.destFile));
							} catch (FileNotFoundException e) {
								LogUtil.e(e);
								String folderPath = work.destFile.getParentFile().getAbsolutePath();
								if (LollipopFileMgr.isSecondExternalSDFolder(context, folderPath)) {
									try {
										OutputStream os = LollipopFileMgr.getOutputStreamForFileCopy(context,
												work.destFile.getParentFile(), work.destFile.getName());
										out = new ZipOutputStream(os);
									} catch (Exception e1) {
										LogUtil.e(e1);
									}
								}
								if (out == null) {
									throw e;
								}
							}
							if (!TextUtils.isEmpty(work.charset)) {
								out.setEncoding(work.charset);
							}
							// compressLevel is handed over unchanged, so -1 reaches the stream as
							// is rather than being mapped to 5 as in archiveSplit.
							out.setLevel(work.compressLevel);
							for (int idx = 0; idx < work.entries.size(); idx++) {
								if (work.cancelled)
									break;
								File tgt = new File(work.entries.get(idx));
								addToZip(out, tgt, "");
							}
						}
					} else if(work.kind==81) {
						zipJar();
					} else {
						archive7Zip();
					}
				}
				// Catches writers that store errorMessage without throwing, such as archive7Zip
				// and archiveNative.
				if (!TextUtils.isEmpty(work.errorMessage)) {
					throw new Exception(work.errorMessage);
				}
				work.hasError = false;
			} catch (Exception e) {
				work.hasError = true;
				work.errorMessage = e.getMessage();
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				work.hasError = true;
				work.errorMessage = e.getMessage();
				LogUtil.e(e);
				DeviceUtil.SystemGc();
			} finally {
				// Closing in finally releases the file after a failed or cancelled run too, and
				// the FileScanner is stopped on every path.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				if (fileScanner != null)
					fileScanner.stop();
			}
			return 0L;
		}

		/**
		 * Order matters: the scanner starts first so totals can reach the handler, buffers exist
		 * before any writer reads them, and finishTask runs once the synchronous runArchive
		 * returns.
		 */
		public void execute() {
			fileScanner = new FileScanner();
			fileScanner.scan(handler, work.entries, String.class);
			allocateBuffers();
			Long result = runArchive();
			if (result >= 0)
				finishTask(result);
		}

		public boolean isCancelled() {
			return work.cancelled;
		}

		/**
		 * Cancels the Un7Zip task for kind 86 and the native wrapper for turbo kind 80, ignoring
		 * errors, then sets failed and posts errorMessage (defaulting to the generic text) to the
		 * service's toast handler as message 0 on error or cancellation, or sets finished
		 * otherwise; buffers are then dropped and a collection is requested.
		 */
		protected void finishTask(Long result) {
			if (work.kind == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			} else {
				if (work.useTurboArchive && work.kind == 80) {
					try {
						ZipNative.CancelWrapper();
					} catch (Exception e) {
					}
				}
			}

			if (work.hasError || isCancelled()) {
				work.failed = true;
				if (TextUtils.isEmpty(work.errorMessage))
					work.errorMessage = context.getString(R.string.error_archive_zip_file);
				service.toastHandler.sendMessage(service.toastHandler.obtainMessage(0, work.errorMessage));
			} else {
				ZipWorker.this.work.finished = true;
			}
			readBuffer = null;
			writeBuffer = null;
			DeviceUtil.SystemGc();
		}

		protected void allocateBuffers() {
			// Buffers are skipped for type 86, and for turbo work that is neither a jar nor split.
			if(work.kind == 86 || (work.useTurboArchive && work.kind != 81 && work.splitSize == 0)) return;
			// addToZip and zipJar read only readBuffer; archiveSplit takes both buffers.
			if (readBuffer == null)
				readBuffer = new byte[readBufferSize];
			if (writeBuffer == null)
				writeBuffer = new byte[writeBufferSize];
		}

		/**
		 * The Long arguments are ignored; the result depends only on work.totalBytes and
		 * doneBytes. With totalBytes above 0, doneBytes 0 sends sendStartedUpdate and equal values
		 * send sendFinishedUpdate; every other case sends sendCancelUpdate, so totalBytes 100 with
		 * doneBytes 40 and a totalBytes of 0 both go there.
		 */
		public void updateProgress(Long... percent) {
			if (work.totalBytes > 0) {
				if (work.doneBytes == 0) {
					service.sendStartedUpdate();
					return;
				} else if (work.totalBytes == work.doneBytes) {
					service.sendFinishedUpdate();
					return;
				}
			}
			service.sendCancelUpdate();
		}

		/**
		 * Called from the handler; ignored until start has set work.
		 */
		public void setTotal(int total) {
			if (work != null)
				work.totalCount = total;
		}

	}

}
