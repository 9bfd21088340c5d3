/*
 * Extracts one archive job described by an UnZipWork into its destination folder, using that
 * object's fields as progress, password and result state. startExtraction builds a fresh
 * ExtractWorker and runs it on the calling thread. runTask chooses a path from task.kind: either
 * Java stream readers (JarFile, Apache ZipFile, TarInputStream over plain, gzip or bzip2 input,
 * ArchiveReader) or the native Un7Zip, UnRar and UnEgg engines, which report through listener
 * objects. finishTask then asks the service for a password and reruns, marks the job pending, or
 * posts an error toast. cancelExtraction stops the active reader or engine, and the copy loops
 * stop on task.cancelled.
 */
package org.test.flashtest.serviceback;

import app.archive.ArchiveExtractor;

import android.content.Context;
import android.text.TextUtils;

import org.apache.tools.bzip2.CBZip2InputStream;

import zip.ArchiveCallback;

import customarchive.CustomArchiveEntry;
import customarchive.CustomArchiveInput;

import app.util.checksum.CustomArchiveHeader;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import archive2.EucKrZipExtractor;
import archive2.RarArchive;
import archive2.SevenZipArchive;
import archive2.SevenZipExtractor;
import archive2.ZipArchive;
import archive2.ZipExtractor;
import archive2.ZipFileExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;

import listeners.AlzProgressListener;
import listeners.NestedArchiveListener;
import listeners.RarProgressListener;
import listeners.RarSevenZipListener;
import listeners.SevenZipProgressListener;
import listeners.ZipArchiveListener;
import listeners.ZipProgressListener;
import listeners.ZipSevenZipListener;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.zip.org.apache.tools.tar.SizeLimiterInputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.test.flashtest.zip.org.apache.tools.zip.DateTimeFolder;
import org.apache.tools.zip.ZipEncoding;
import org.apache.tools.zip.ZipEncodingHelper;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.test.flashtest.zip.org.apache.tools.zip.password.PasswordZipEntry;
import org.test.flashtest.zip.org.apache.tools.zip.password.PasswordZipFile;
import org.test.flashtest.zip.org.apache.tools.zip.password.ZipPasswordException;

import prefs.StoragePaths;

import net.lingala.zip4j.model.FileHeader;

import zipreader.ArchiveReader;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import ziputil.EntryTimes;

/**
 * Holds the state shared by a whole job: the current UnZipWork, the owning service used for
 * password prompts and toasts, the lazily created ArchiveReader, and the RAR retry flags that
 * survive a worker rerun.
 */
public class UnZipTask {

	public final String logTag = "zipper:UnZipProgressDialogEx";

	private Context context;

	private UnZipWork task;

	private boolean enabled = true;

	private UnZipService2 service;

	/**
	 * Performs one extraction run on the thread that calls execute. finishTask may call execute
	 * again on this same instance through the outer worker field, so a password retry reuses its
	 * buffers and settings.
	 */
	public class ExtractWorker {
		private Context context;

		/**
		 * These defaults are always replaced in the constructor, so they only matter if that
		 * sizing code changes.
		 */
		private int readBufferSize = 20 * 1024;
		private int copyBufferSize = 20 * 1024;

		/**
		 * readBuffer is the chunk buffer for every Java copy loop below. scratchBuffer is only
		 * handed to ArchiveReader.getInputStream. prepareBuffers allocates both, and finishTask
		 * drops them.
		 */
		private byte[] readBuffer = null;
		private byte[] scratchBuffer = null;

		/**
		 * Records the charset chosen by the most recent extraction step. extractPasswordZip passes
		 * it to setPassword, so its value there depends on which step last assigned it.
		 */
		private String encoding = null;

		private ByteArrayOutputStream outBuffer;
		/**
		 * Maps the name ZipFile reported for an entry to the same raw name decoded with
		 * task.charset. extractZipEntries and extractZipChecked fill it, extractZipEntry reads it,
		 * and runTask clears it in its finally block so names do not carry over into a rerun.
		 */
		private HashMap entryNameMap;

		ArchiveCallback pendingCallback = null;

		/**
		 * Chooses buffer sizes from DeviceUtil.readAailableRam. A result above 50 gives 63535-byte
		 * buffers, and any other result, 50 included, gives 4096-byte buffers. The buffers
		 * themselves are created later, in prepareBuffers.
		 */
		public ExtractWorker(Context context) {
			this.context = context;
			outBuffer = new ByteArrayOutputStream();
			entryNameMap = new HashMap();
			if (DeviceUtil.readAailableRam(context) > 50) {
				readBufferSize = 63535;
				copyBufferSize = 63535;
			} else {
				readBufferSize = 4096;
				copyBufferSize = 4096;
			}
		}

		/**
		 * prepareBuffers must run first because the copy loops in runTask read straight into
		 * readBuffer.
		 */
		public void execute() {
			prepareBuffers();
			runTask();
		}

		public boolean isCancelled() {
			return task.cancelled;
		}

		/**
		 * Runs exactly once at the end of each runTask, from either the early password returns or
		 * the normal exit. The kind checks stop a native engine that may still be running: UnEgg
		 * for 85, and Un7Zip for 86, 87 and 82.
		 */
		protected void finishTask() {
			if (task.kind == 85) {
				try {
					UnEgg.cancelTask();
				} catch (Exception ignore) {
				}
			} else if (task.kind == 86) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			} else if (task.kind == 87) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			} else if (task.kind == 82) {
				try {
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
			// A successful, uncancelled run that flagged a password but has none asks the service
			// for one. If the work then has a password or is marked retryable, the same worker
			// runs again and this call returns early. The nested run clears the buffers itself. A
			// run that needs no password is marked pending. If a password is needed but none
			// arrives and no retry is allowed, pending stays false.
			if (!task.failed && !this.isCancelled()) {
				if (task.passwordNeeded && TextUtils.isEmpty(task.password)) {
					service.requestPassword();
					if (task.retryable || !TextUtils.isEmpty(task.password)) {
						worker.execute();
						return;
					}
				} else {
					task.pending = true;
				}
			} else {
				// Failure or cancellation always posts a toast as message 0. When no step set a
				// specific message, the generic extract error is used.
				if (TextUtils.isEmpty(task.errorMessage)) {
					task.errorMessage = context
							.getString(R.string.error_extract_file);
				}
				service.toastHandler.sendMessage(service.toastHandler
						.obtainMessage(0, task.errorMessage));
			}
			// Dropping the buffers lets the requested GC reclaim up to two 63535-byte arrays
			// between jobs.
			readBuffer = null;
			scratchBuffer = null;

			DeviceUtil.SystemGc();
		}

		/**
		 * extractAlzEgg and extractZip, the handlers for kinds 85 and 87, never read these arrays,
		 * so allocation is skipped for them. The kind is tested at call time. A task that runTask
		 * later switches to 87 therefore keeps buffers allocated for its first kind. The null
		 * checks reuse existing arrays on a rerun.
		 */
		protected void prepareBuffers() {
			if (task.kind != 85 && task.kind != 87) {
				if (readBuffer == null)
					readBuffer = new byte[readBufferSize];
				if (scratchBuffer == null)
					scratchBuffer = new byte[copyBufferSize];
			}
		}

		/**
		 * The Long arguments are ignored, and the event is chosen only from task fields.
		 * totalBytes > 0 with doneBytes 0 sends started. totalBytes equal to a positive doneBytes
		 * sends finished. Every other case sends sendCancelUpdate, for example totalBytes 1000
		 * with doneBytes 400, or totalBytes 0. This is why many steps set both values to 100 once
		 * an entry is done.
		 */
		public void publishProgress(Long... values) {
			if (task.totalBytes > 0 && task.doneBytes == 0) {
				service.sendStartedUpdate();
			} else if (task.totalBytes > 0
					&& task.totalBytes == task.doneBytes) {
				service.sendFinishedUpdate();
			} else {
				service.sendCancelUpdate();
			}
		}

		/**
		 * Always returns 0. Results are reported only through task.failed, task.errorMessage and
		 * task.passwordNeeded. Early returns inside the try call finishTask themselves and skip
		 * the call at the end, while the finally block still runs for them.
		 */
		protected Long runTask() {
			if (this.isCancelled()) {
				finishTask();
				return 0L;
			}
			// An empty charset becomes UTF-8 before any reader uses it, so every zip name decoder
			// below gets a non-empty charset name.
			if (TextUtils.isEmpty(task.charset))
				task.charset = "UTF-8";

			task.archiveName = task.sourceFile.getName();

			try {
				// Java thread priorities run from 1 to 10 with 5 as normal, so extraction runs
				// above normal priority on whatever thread called execute.
				Thread.currentThread().setPriority(7);
				if (task.kind == 80 || task.kind == 93) {

					// zipReader lives on the outer task, so a rerun started from finishTask reuses
					// the reader made by the first pass. startExtraction clears it only after
					// execute returns.
					if (task.multiVolume) {
						if (zipReader == null)
							zipReader = new ArchiveReader(task.sourceFile);
						zipReader.setFileNameCharset(task.charset);

						// An encrypted archive without a password returns through finishTask,
						// which sees passwordNeeded and prompts. The rerun then reaches
						// setPassword below.
						task.passwordNeeded = zipReader.isEncrypted();
						if (task.passwordNeeded) {
							if (TextUtils.isEmpty(task.password)) {

								finishTask();
								return 0L;
							} else {
								zipReader.setPassword(task.password);
							}
						}

						if (!extractFromReader(zipReader,
								task.passwordNeeded)) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
					} else {
						// A .z01 file beside the archive marks a split zip
						if (TextUtils.isEmpty(task.password)) {
							String aFile = task.sourceFile
									.getAbsolutePath();
							// For example, "/sd/a.zip" gives "/sd/a.z01". A path with no dot gives
							// -1, and the split check is skipped.
							int i = aFile.lastIndexOf(".");
							if (i != -1 && aFile.length() > i) {
								String z01 = aFile.substring(0, i) + ".z01";
								if (new File(z01).exists() == true) {

									if (zipReader == null)
										zipReader = new ArchiveReader(
												task.sourceFile);
									zipReader.setFileNameCharset(task.charset);
									// Setting multiVolume makes the single-file code below skip
									// this archive. If a split archive is encrypted, the rerun
									// after the prompt takes the multiVolume branch above, where
									// the password is applied.
									if (zipReader.isSplitArchive()) {
										task.multiVolume = true;
										task.passwordNeeded = zipReader
												.isEncrypted();
										if (task.passwordNeeded) {
											finishTask();
											return 0L;
										}

										if (!extractFromReader(zipReader, false)) {
											throw new Exception(
													context.getString(R.string.error_extract_file));
										}
									}
								}
							}
						}
						if (!task.multiVolume) {

							// The native path is taken only when checkSevenZipLoaded succeeds and
							// the CPU is not x86. kind is switched to 87 so that finishTask,
							// cancelExtraction and the error-message check all treat the job as a
							// Un7Zip job.
							boolean sevenziploaded = checkSevenZipLoaded();
							boolean isx86cpu = Util.isX86Cpu();

							if (sevenziploaded && !isx86cpu) {
								// The start time decides between two outcomes. A failure after 500
								// ms falls through to the Java readers, while one after 3000 ms is
								// reported as an error.
								long start = System.currentTimeMillis();
								task.kind = 87;
								if (!extractZip(task.charset, task.password)) {
									// Only a quick failure falls back to the built-in zip reader
									if (System.currentTimeMillis() - start >= 2000L) {
										throw new Exception(
												context.getString(R.string.error_extract_file));
									}
									// With a password, PasswordZipFile is used. Without one,
									// extractZipChecked reports any encrypted entry through the
									// one-element array, which serves as an out-parameter.
									if (!TextUtils.isEmpty(task.password)) {
										extractPasswordZip();
									} else {
										boolean[] encrypted = { false };
										if (!extractZipChecked(encrypted)) {
											throw new Exception(
													context.getString(R.string.error_extract_file));
										}
										// extractZipChecked has already set passwordNeeded and
										// cleared the password, so finishTask will prompt.
										if (encrypted[0]) {
											finishTask();
											return 0L;
										}
									}
								}
							} else {

								if (!TextUtils.isEmpty(task.password)) {
									extractPasswordZip();

								} else {
									try {
										boolean[] encrypted = { false };
										if (!extractZipChecked(encrypted)) {
											throw new Exception(
													context.getString(R.string.error_extract_file));
										}
										if (encrypted[0]) {
											finishTask();
											return 0L;
										}
									} catch (IllegalArgumentException e) {
										task.kind = 87;
										if (!extractZip(task.charset, task.password)) {
											throw new Exception(
													context.getString(R.string.error_extract_file));
										}
									}
								}
							}
						}
					}
				} else if (task.kind == 82 || task.kind == 92
						|| task.kind == 128) {
					// The first pass passes an empty password. extractRarArchive may set
					// passwordNeeded and return true, leaving the prompt to finishTask. On the
					// password rerun, rarRetry decides the engine. If the first pass had fallen
					// back to extractRar50, the rerun uses it with rarFlags. Otherwise the rerun
					// stays on the 7-zip path.
					if (!task.passwordNeeded) {
						if (!extractRarArchive("")) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
					} else {
						if (rarRetry) {
							if (!extractRar50(task.password, rarFlags)) {
								throw new Exception(
										context.getString(R.string.error_extract_file));
							}
						} else {
							if (!extractRarArchive(task.password)) {
								LogUtil.d("unzip-trace", "패스워드 오류");
								throw new Exception(
										context.getString(R.string.error_extract_file));
							}
						}
					}
				} else if (task.kind == 81) {
					extractJar();
				} else if (task.kind == 83) {
					extractTarArchive();
				} else if (task.kind == 84) {
					extractTarGz();
				} else if (task.kind == 85) {
					// Without a password, checkAlzEncrypted probes the archive and records
					// passwordNeeded. An encrypted archive ends the run so that finishTask can
					// prompt.
					if (!TextUtils.isEmpty(task.password)) {
						if (!extractAlzEgg(task.password)) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
					} else {
						if (!checkAlzEncrypted()) {
							if (!extractAlzEgg(task.password)) {
								throw new Exception(
										context.getString(R.string.error_extract_file));
							}
						} else {

							finishTask();
							return 0L;
						}
					}
				} else if (task.kind == 88) {
					boolean sevenziploaded = checkSevenZipLoaded();
					boolean isx86cpu = Util.isX86Cpu();

					// Both kinds 88 and 91 prefer the native engine under the same check. Kind 88
					// falls back to the CustomArchiveInput reader instead.
					if (sevenziploaded && !isx86cpu) {
						retryZipExtraction();
					} else {
						checkCustomArchive();
					}
				} else if (task.kind == 89) {
					decompressGzip();
				} else if (task.kind == 90) {
					boolean sevenziploaded = checkSevenZipLoaded();
					boolean isx86cpu = Util.isX86Cpu();

					// Kind 90 uses the two-stage native extraction when possible, and otherwise
					// the Java tar-over-bzip2 reader.
					if (sevenziploaded && !isx86cpu) {
						if (!extractNestedArchive()) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
					} else {
						extractTarBz2();
					}
				} else if (task.kind == 91) {
					boolean sevenziploaded = checkSevenZipLoaded();
					boolean isx86cpu = Util.isX86Cpu();

					if (sevenziploaded && !isx86cpu) {
						if (!extractViaSevenZipEngine()) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
					} else {
						decompressBz2();
					}
				} else if (task.kind == 86) {
					if (!extractSevenZip(task.password)) {
						throw new Exception(
								context.getString(R.string.error_extract_file));
					}
				} else if (task.kind == 87) {
					if (!extractZip(task.charset, task.password)) {
						throw new Exception(
								context.getString(R.string.error_extract_file));
					}
				} else if (task.kind == 35) {
					// Forcing UTF-8 here makes any names extractZipEntries decodes into
					// entryNameMap use UTF-8 rather than the requested charset.
					task.charset = "UTF-8";
					if (!extractZipEntries()) {
						throw new Exception(
								context.getString(R.string.error_extract_file));
					}
				} else if (task.kind == 94) {
					if (zipReader == null)
						zipReader = new ArchiveReader(task.sourceFile);
					zipReader.setFileNameCharset(task.charset);

					task.passwordNeeded = zipReader.isEncrypted();
					if (task.passwordNeeded) {
						if (TextUtils.isEmpty(task.password)) {

							finishTask();
							return 0L;
						} else {
							zipReader.setPassword(task.password);
						}
					}
					// compressionMethod receives the code of the last file entry whose stream was
					// about to be opened. After a failure it therefore holds the method of the
					// entry being processed. If the failure came before any file entry, it stays 0
					// and the error is thrown.
					int[] compressionMethod = new int[1];
					if (!extractFromReaderTracked(zipReader, false, compressionMethod)) {
						// Entries compressed with method 14 (LZMA) go to the native extractor
						if (compressionMethod[0] != 14) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
						task.kind = 87;
						if (!extractZip(task.charset, task.password)) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
					}
				} else if (task.kind == 95 || task.kind == 0) {
					if (!TextUtils.isEmpty(task.password)) {
						extractPasswordZip();
					} else {
						boolean[] encrypted = { false };
						if (!extractZipChecked(encrypted)) {
							throw new Exception(
									context.getString(R.string.error_extract_file));
						}
						if (encrypted[0]) {
							finishTask();
							return 0L;
						}
					}
				}
				onExtractSuccess();
				task.failed = false;
			} catch (ZipPasswordException e) {
				task.failed = true;
				task.errorMessage = context.getString(R.string.password_miss);
				LogUtil.e(e);
			} catch (OutOfMemoryError oom) {
				task.failed = true;
				task.errorMessage = ImageViewerApp.getInstance().getString(
						R.string.mgif_gif_complete_err);
				LogUtil.e(oom);
				DeviceUtil.SystemGc();
			} catch (Exception e) {
				task.failed = true;
				task.errorMessage = e.getMessage();

				// This applies to kinds 80 and 87, including a kind-80 job that was switched to 87
				// above. Any message that contains "offset" in any letter case is replaced by the
				// corrupted-archive text. For example, "Invalid Offset" becomes that text.
				if ((task.kind == 80 || task.kind == 87)
						&& StringUtils.isNotNull(task.errorMessage)) {
					if (task.errorMessage.toLowerCase().contains("offset"))
						task.errorMessage = context
								.getString(R.string.msg_archive_file_is_corrupted);
				}

				LogUtil.e(e);
			} finally {
				// Runs for every exit from the try, including the early password returns, so the
				// name map is always empty before finishTask can start a rerun.
				entryNameMap.clear();

				try {
					this.outBuffer.close();
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}
			finishTask();
			return 0L;
		}

		/**
		 * Always returns true unless it throws, and it returns at once if the job is already
		 * cancelled. The entry count comes from a separate CustomArchiveHeader pass that is closed
		 * before the data stream is opened. Each entry then streams from CustomArchiveInput into
		 * destFile/path/name.
		 */
		private boolean checkCustomArchive() throws Exception {
			if (task.cancelled)
				return true;

			task.currentIndex = 0L;
			task.totalCount = 0L;

			task.doneBytes = 0;
			task.totalBytes = 0;

			CustomArchiveInput cai = null;

			try {
				CustomArchiveEntry.charset = task.charset;

				CustomArchiveHeader header = new CustomArchiveHeader(
						task.sourceFile);
				task.totalCount = header.getEntryCount();
				header.close();
				cai = new CustomArchiveInput(new FileInputStream(
						task.sourceFile));
				while (true) {
					CustomArchiveEntry cae = cai.getNextEntry();
					if (cae == null)
						break;

					if (task.cancelled)
						break;

					task.currentIndex++;
					task.doneBytes = 0;
					task.totalBytes = cae.getSize();
					task.currentName = cae.getName();
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

					File saveFile = null;
					String name = cae.getName();
					String path = cae.getPath();
					String filePath;
					// A null or empty path places the entry directly in destFile.
					if (path == null || path.length() <= 0) {
						filePath = task.destFile.getAbsolutePath();
					} else {

						filePath = task.destFile + File.separator + path;
					}

					File locFile = new File(filePath);
					// Both the folder and the final file must resolve inside destFile. They are
					// checked before any folder is created, so a rejected entry leaves nothing on
					// disk.
					checkInDestDir(locFile);
					checkInDestDir(new File(filePath, name));
					// The folder is created when it is missing, and also when a non-directory sits
					// at that path. A createFolder failure aborts the whole archive with an
					// IOException.
					if (!locFile.exists() || !locFile.isDirectory()) {
						if (!FileMgr.createFolder(context,
								locFile.getParentFile(), locFile.getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
					}
					saveFile = new File(filePath, name);

					OutputStream os = null;
					try {
						// If a plain FileOutputStream cannot be opened and the folder is on the
						// second external SD card, LollipopFileMgr supplies the stream instead.
						// Other failures leave os null.
						try {
							os = new FileOutputStream(saveFile);
						} catch (FileNotFoundException e) {
							LogUtil.e(e);
							boolean isSDCard2 = LollipopFileMgr
									.isSecondExternalSDFolder(context,
											saveFile.getParentFile()
													.getAbsolutePath());
							if (isSDCard2) {
								try {
									os = LollipopFileMgr
											.getOutputStreamForFileCopy(
													context,
													saveFile.getParentFile(),
													saveFile.getName());
								} catch (Exception ex) {
									LogUtil.e(ex);
								}
							}
						}

						int len = -1;
						// n starts at 3, so the first chunk publishes at once and every fourth
						// chunk after it does too. Reads 1, 5, 9 and so on trigger
						// publishProgress, which limits how often the service is called.
						int n = 3, numNotify = 3;
						while ((len = cai.read(readBuffer)) != -1) {
							if (task.cancelled)
								break;

							os.write(readBuffer, 0, len);
							task.doneBytes += len;

							if (n++ >= numNotify) {
								n = 0;
								publishProgress(task.totalBytes,
										task.doneBytes, task.totalCount,
										task.currentIndex);
							}
						}

						// Setting both values to 1 makes publishProgress send the finished event
						// for this entry, whatever the real size was.
						task.totalBytes = 1;
						task.doneBytes = 1;
						publishProgress(task.totalBytes, task.doneBytes,
								task.totalCount, task.currentIndex);
					} catch (IOException e) {
						LogUtil.e(e);
						throw e;
					} finally {
						if (os != null) {
							os.close();
						}
					}
				}
			} catch (IOException e) {
				LogUtil.e(e);
				throw e;
			} finally {
				if (cai != null) {
					try {
						cai.close();
					} catch (Exception ignore) {
					}
				}
			}

			return true;
		}

		/**
		 * Returns true on cancellation. With a password, only result 0 succeeds. Without one,
		 * result 20 on the first try sets passwordNeeded and returns true so finishTask prompts. A
		 * second 20 after a password was already requested returns false. Any exception is logged
		 * and returns false.
		 */
		private boolean extractSevenZip(String password) {
			if (task.cancelled)
				return true;

			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			SevenZipArchive sz = new SevenZipArchive();
			sz.destDir = task.destFile.getAbsolutePath();

			try {
				if (!sz.setArchive(task.sourceFile)) {
					LogUtil.d("Zipper", "7Zip 파일 압축해제 실패");
					return false;
				}

				sz.password = password;
				task.currentIndex = 0;
				task.totalCount = 0;

				// Un7Zip is reached only through static calls, so its listener list is shared.
				// Clearing it first leaves this listener as the only one receiving callbacks.
				Un7Zip.clearListener();
				SevenZipProgressListener szListener = new SevenZipProgressListener(
						task, this, sz);
				Un7Zip.addListener(szListener);
				try {
					if (!TextUtils.isEmpty(sz.password)) {
						if (sz.extract() == 0) {
							// Setting the byte counters to 100/100 and currentIndex to totalCount
							// makes the final publishProgress report completion. Progress before
							// this point comes from the listener.
							task.totalBytes = 100;
							task.doneBytes = 100;
							task.currentIndex = task.totalCount;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
							return true;
						}
						LogUtil.d("Zipper", "Failed to Extract (7zip)");
						return false;
					} else {
						final int OK = 0;
						final int PASSWORD_WRONG = 20;
						int res = sz.extract();
						if (PASSWORD_WRONG == res) {
							if (task.passwordNeeded) {

								return false;
							}

							LogUtil.d("Zipper", "Enter Password:");
							sz.setOverwrite(true);
							task.passwordNeeded = true;
							return true;
						} else if (OK == res) {

							task.totalBytes = 100;
							task.doneBytes = 100;
							task.currentIndex = task.totalCount;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
							return true;
						}
						return false;
					}
				} finally {
					Un7Zip.removeListener(szListener);
				}
			} catch (Exception ignore) {
				LogUtil.e(ignore);
			} finally {
				// Runs on every exit, including after an exception thrown before removeListener.
				// The engine is left with no listeners and its task cancelled.
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
			return false;
		}

		/**
		 * Switches the job to kind 87 before extracting, so cancelExtraction and finishTask
		 * address Un7Zip. A failure becomes an exception, which runTask turns into the failed
		 * state.
		 */
		private boolean retryZipExtraction() throws Exception {
			if (task.cancelled)
				return true;

			task.kind = 87;
			if (!extractZip(task.charset, task.password)) {
				throw new Exception(
						context.getString(R.string.error_extract_file));
			}

			return true;
		}

		/**
		 * Uses the same result protocol as extractSevenZip, with 0 for success and 20 for a
		 * missing or wrong password. It also passes the requested name charset to
		 * EucKrZipExtractor.
		 */
		private boolean extractZip(String encoding, String password) {
			if (task.cancelled)
				return true;

			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			EucKrZipExtractor zip = new EucKrZipExtractor();
			zip.destDir = task.destFile.getAbsolutePath();

			try {
				if (!zip.setArchive(task.sourceFile)) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}
				zip.password = password;
				zip.charset = encoding;

				task.currentIndex = 0;
				task.totalCount = 0;

				Un7Zip.clearListener();
				ZipArchiveListener zipListener = new ZipArchiveListener(task,
						this, zip);
				Un7Zip.addListener(zipListener);
				try {
					if (!TextUtils.isEmpty(zip.password)) {
						if (zip.extract() == 0) {
							task.totalBytes = 100;
							task.doneBytes = 100;
							task.currentIndex = task.totalCount;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
							return true;
						}
						LogUtil.d("Zipper", "Failed to Extract (7zip)");
						return false;
					} else {

						final int OK = 0;
						final int PASSWORD_WRONG = 20;

						int res = zip.extract();
						if (PASSWORD_WRONG == res) {
							if (task.passwordNeeded) {

								return false;
							}

							LogUtil.d("Zipper", "Enter Password:");
							zip.setVerbose(true);
							task.passwordNeeded = true;
							return true;
						} else if (OK == res) {

							task.totalBytes = 100;
							task.doneBytes = 100;
							task.currentIndex = task.totalCount;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
							return true;
						}
						return false;
					}
				} finally {
					Un7Zip.removeListener(zipListener);
				}
			} catch (Exception ignore) {
				LogUtil.e(ignore);
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
			return false;
		}

		/**
		 * Returns true on cancellation, and also when the archive is encrypted but no password was
		 * given, without extracting anything. Error code 19 from extract sets passwordNeeded and
		 * clears the password, then returns true so that finishTask prompts again. Other failures
		 * and exceptions return false.
		 */
		private boolean extractAlzEgg(String password) {
			if (task.cancelled)
				return true;

			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			ArchiveExtractor ae = new ArchiveExtractor();
			ae.outputDir = task.destFile.getAbsolutePath();

			try {
				if (!ae.loadArchiveInfo(task.sourceFile)) {
					LogUtil.d("Zipper", "Alz/Egg 파일 압축해제 실패");
					return false;
				}

				ae.password = password;
				if (ae.isEncrypted() && TextUtils.isEmpty(ae.password)) {

					LogUtil.d("Zipper", "Enter Password:");
					return true;
				}
				// totalCount comes from the archive's own file count. After a successful extract,
				// currentIndex is set to it so the last update shows all files done.
				task.totalCount = ae.fileCount;
				task.currentIndex = 0;

				UnEgg.clearListener();
				AlzProgressListener alzListener = new AlzProgressListener(task,
						worker);
				UnEgg.addListener(alzListener);
				int[] errorRef = new int[1];
				try {
					if (!ae.extract(errorRef)) {
						if (errorRef[0] == 19) {
							task.passwordNeeded = true;
							task.password = "";
							return true;
						}
						LogUtil.d("Zipper", "Failed to Extract (Alz/Egg):");
						return false;
					}
				} finally {
					UnEgg.removeListener(alzListener);
				}

				task.currentIndex = task.totalCount;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);
				return true;
			} catch (Exception ignore) {
				LogUtil.e(ignore);
				return false;
			} finally {
				try {
					UnEgg.clearListener();
					UnEgg.cancelTask();
				} catch (Exception ignore) {
				}
			}
		}

		/**
		 * Reads entries from JarFile in archive order. Each file's parent folder is made through
		 * FileMgr.createFolder on the grandparent, and each file gets the entry time after
		 * copying. Directory entries are created directly. Any createFolder failure throws and
		 * stops the whole jar.
		 */
		public void extractJar() throws Exception {
			if (task.cancelled)
				return;

			List fileFolderList = new ArrayList();

			JarFile zipFile = new JarFile(task.sourceFile);
			try {
				task.totalCount = zipFile.size();
				task.currentIndex = 0;

				final Enumeration<JarEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					if (task.cancelled)
						break;

					task.currentIndex++;
					task.doneBytes = 0;
					// 100 is a placeholder for directory entries. File entries replace it with
					// getSize, which is -1 when the jar does not record the size.
					task.totalBytes = 100;
					final JarEntry entry = entries.nextElement();
					task.currentName = entry.getName();
					if (!entry.isDirectory()) {
						task.totalBytes = entry.getSize();

						File extractFile = new File(task.destFile,
								entry.getName());
						checkInDestDir(extractFile);
						if (!FileMgr.createFolder(context, extractFile
								.getParentFile().getParentFile(), extractFile
								.getParentFile().getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
						// Folder records are capped at DateTimeFolder.MAX_FOLDERS. Each record's
						// index is the list size at the time it is added.
						if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
							fileFolderList.add(new DateTimeFolder(fileFolderList
									.size(), entry.getTime(), extractFile
									.getParentFile()));

						}
						final InputStream is = zipFile.getInputStream(entry);
						OutputStream os = null;
						try {
							os = new FileOutputStream(extractFile);
						} catch (FileNotFoundException e) {
							LogUtil.e(e);
							boolean isSDCard2 = LollipopFileMgr
									.isSecondExternalSDFolder(context,
											extractFile.getParentFile()
													.getAbsolutePath());
							if (isSDCard2) {
								try {
									os = LollipopFileMgr
											.getOutputStreamForFileCopy(
													context,
													extractFile
															.getParentFile(),
													extractFile.getName());
								} catch (Exception ex) {
									LogUtil.e(ex);
								}
							}
						}

						int len = -1;
						int n = 3, numNotify = 3;
						while ((len = is.read(readBuffer)) != -1) {
							if (task.cancelled)
								break;
							os.write(readBuffer, 0, len);
							task.doneBytes += len;

							if (n++ >= numNotify) {
								n = 0;
								publishProgress(task.totalBytes,
										task.doneBytes, task.totalCount,
										task.currentIndex);
							}
						}
						os.flush();
						is.close();
						os.close();

						// zip에 설정된 파일 시간으로 설정
						try {
							// A time of 0 or less is skipped. Failures to set the time are only
							// logged, so they never fail the extraction.
							if (entry.getTime() > 0)
								extractFile.setLastModified(entry.getTime());
						} catch (Exception e) {
							LogUtil.e(e);
						}
					} else {

						File extractDir = new File(task.destFile,
								entry.getName());
						checkInDestDir(extractDir);
						if (!FileMgr.createFolder(context,
								extractDir.getParentFile(),
								extractDir.getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
						if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
							fileFolderList.add(new DateTimeFolder(fileFolderList
									.size(), entry.getTime(), extractDir));

						}
					}
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);
				}

			} finally {
				zipFile.close();
				fileFolderList.clear();
			}

		}

		/**
		 * Extracts with ZipExtractor into destFile and reports a single item (totalCount 1).
		 * Returns true on cancellation. It returns false if setArchive fails, if extract throws or
		 * if extract returns non-zero. removeListener is reached only when extract returns
		 * normally, and the finally block clears listeners in every case.
		 */
		private boolean extractZipAndDelete(boolean delete) {
			if (task.cancelled)
				return true;

			task.currentIndex = 0;
			task.totalCount = 0;

			task.doneBytes = 0;
			task.totalBytes = 0;

			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			ZipExtractor ae = new ZipExtractor();
			ae.destDir = task.destFile.getAbsolutePath();

			try {
				if (!ae.setArchive(task.sourceFile)) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}

				task.currentIndex = 0;
				task.totalCount = 1;

				Un7Zip.clearListener();
				ZipSevenZipListener zipListener = new ZipSevenZipListener(task,
						this, ae);
				Un7Zip.addListener(zipListener);
				int res = ae.extract();
				Un7Zip.removeListener(zipListener);
				if (res == 0) {
					task.totalBytes = 100;
					task.doneBytes = 100;
					task.currentIndex = task.totalCount;
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

					// The archive is deleted only after extraction reports 0. extractNestedArchive
					// relies on this to remove its intermediate file, and deletes it itself on a
					// failure.
					if (delete)
						task.sourceFile.delete();
					return true;
				}
				LogUtil.d("Zipper", "Failed to Extract (7zip)");
			} catch (Exception ignore) {
				LogUtil.e(ignore);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
			return false;
		}

		/**
		 * Drives the UnRar engine through RarArchive, with the given options. Unlike the other
		 * native helpers, it returns false rather than true when the job is already cancelled.
		 * Result 20 follows the same first-time password rule as the 7-zip helpers.
		 */
		private boolean extractRar50(String password, int rarOptions) {
			LogUtil.d("unzip-trace", "__unrar50WithPassword");
			if (task.cancelled)
				return false;

			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			RarArchive rar = new RarArchive();
			rar.destDir = task.destFile.getAbsolutePath();
			try {
				if (!rar.setArchive(task.sourceFile)) {
					LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
					return false;
				}

				rar.password = password;
				rar.options = rarOptions;
				task.currentIndex = 0;
				task.totalCount = 0;

				UnRar.clearListener();
				RarProgressListener rarListener = new RarProgressListener(task,
						UnZipTask.this, this, rar);
				UnRar.addListener(rarListener);
				LogUtil.d("unzip-trace", "__unrar50WithPassword, extract");
				int res = rar.extract();
				UnRar.removeListener(rarListener);

				if (20 == res) {
					if (task.passwordNeeded) {
						return false;
					}
					task.passwordNeeded = true;
					return true;
				} else if (0 == res) {

				} else {
					LogUtil.d("Zipper", "Failed to Extract (rar)");
					return false;
				}

				task.totalBytes = 100;
				task.doneBytes = 100;
				task.currentIndex = task.totalCount;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);
				return true;
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				} catch (Exception ignore) {
				}
			}
		}

		/**
		 * Returns true on cancellation. A later volume such as "x.part3.rar" is first redirected
		 * to "x.part1.rar" when that file exists. The 7-zip engine then extracts it, and result 20
		 * triggers the password prompt. Any other failure within 2000 ms retries through
		 * extractRar50, while a slower failure returns false.
		 */
		private boolean extractRarArchive(String password) {
			if (task.cancelled)
				return true;

			// part2 이후의 rar 파일이면 part1 파일을 사용한다.
			try {
				String archiveName = task.sourceFile.getAbsolutePath();
				int extDot = archiveName.lastIndexOf(".");
				if (extDot > 0) {
					archiveName = archiveName.substring(0, extDot);
					if (archiveName.length() > 0) {
						int partDot = archiveName.lastIndexOf(".");
						// Worked example: for "x.part3.rar", extDot marks ".rar" and partDot marks ".part3",
						// so the gap is 6. "3" parses to 3, and "x.part1.rar" is used if that file
						// exists. For a bare ".part" segment the number is empty, parseInt throws,
						// and the catch below only logs it, so the given file is kept.
						if (partDot > 0 && ((extDot - partDot) >= 5)) {
							String prevstr = archiveName.substring(partDot + 1, extDot);
							if (prevstr.startsWith("part")) {
								prevstr = prevstr.substring(4);
								int no = Integer.parseInt(prevstr);
								// part1 itself, or "part0", keeps the given file. Only numbers
								// above 1 look for the first volume.
								if (no > 1) {
									String part1 = archiveName.substring(0,
											partDot);
									part1 = part1 + ".part1.rar";
									File firstPart = new File(part1);
									if (firstPart.exists() && firstPart.isFile()) {
										// Replacing task.sourceFile is permanent for this job, so
										// a password rerun opens part1 directly. task.archiveName
										// still holds the name computed earlier in runTask.
										task.sourceFile = firstPart;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			SevenZipExtractor rar = new SevenZipExtractor();
			rar.destDir = task.destFile.getAbsolutePath();
			try {
				if (!rar.setArchive(task.sourceFile)) {
					LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
					return false;
				}

				rar.password = password;

				task.currentIndex = 0;
				task.totalCount = 0;

				Un7Zip.clearListener();
				RarSevenZipListener rarListener = new RarSevenZipListener(task,
						this, rar);
				Un7Zip.addListener(rarListener);
				// Measures how long the 7-zip attempt takes. The retry decision below compares
				// this time against 2000 ms.
				long start = System.currentTimeMillis();
				int res = rar.extract();
				Un7Zip.removeListener(rarListener);
				LogUtil.d("unzip-trace", "## rar.Extract() = " + res);

				if (20 == res) {
					if (task.passwordNeeded) {
						return false;
					}
					task.passwordNeeded = true;
					return true;
				} else if (0 == res) {

				} else {
					LogUtil.d("Zipper", "Failed to Extract (rar)");
					// A quick failure retries with UnRar
					if (System.currentTimeMillis() - start < 2000) {
						// rarRetry lives on the outer task. It sends the password rerun in runTask
						// to extractRar50, and it makes cancelExtraction also cancel UnRar. Only
						// startExtraction resets it.
						rarRetry = true;
						return extractRar50("", 0);
					}
					return false;
				}

				task.totalBytes = 100;
				task.doneBytes = 100;
				task.currentIndex = task.totalCount;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);
				return true;
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
		}

		/**
		 * Reads the tar stream sequentially with UTF-8 names and writes each entry under destFile.
		 * totalCount starts at 1 and grows with currentIndex, so the count stays one ahead until
		 * the end. For 3 entries the pairs go (1,2), (2,3), (3,4), and then currentIndex is set to
		 * 4.
		 */
		private void extractTarArchive() throws Exception {
			if (task.cancelled)
				return;

			encoding = "UTF-8";
			TarInputStream is = new TarInputStream(new FileInputStream(
					task.sourceFile), encoding);
			task.totalCount = 1;
			task.currentIndex = 0;
			try {
				for (;;) {
					TarEntry te = is.getNextEntry();
					if (te == null)
						break;
					if (task.cancelled)
						break;

					// The check runs before the parent folder is created or a file is opened. An
					// entry resolving outside destFile throws and aborts the whole archive.
					File saveFile = new File(task.destFile, te.getName());
					checkInDestDir(saveFile);

					File parentFile = saveFile.getParentFile();

					task.doneBytes = 0;
					task.totalBytes = te.getSize();
					task.currentName = saveFile.getName();
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

					File locFile = parentFile;

					if (!locFile.exists()) {
						if (!FileMgr.createFolder(context,
								locFile.getParentFile(), locFile.getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
					}

					if (te.isDirectory()) {
						if (!FileMgr.createFolder(context,
								saveFile.getParentFile(), saveFile.getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
					} else {
						InputStream isEntry = null;
						OutputStream os = null;
						try {
							os = new FileOutputStream(saveFile);
						} catch (FileNotFoundException e) {
							LogUtil.e(e);
							boolean isSDCard2 = LollipopFileMgr
									.isSecondExternalSDFolder(context, saveFile
											.getParentFile().getAbsolutePath());
							if (isSDCard2) {
								try {
									os = LollipopFileMgr.getOutputStreamForFileCopy(
											context, saveFile.getParentFile(),
											saveFile.getName());
								} catch (Exception ex) {
									LogUtil.e(ex);
								}
							}
						}
						try {
							// This entry's bytes are read through a SizeLimiterInputStream over
							// the single tar stream, with te.getSize() as the bound.
							isEntry = new SizeLimiterInputStream(is, te.getSize());

							int len = -1;
							int n = 3, numNotify = 3;
							while ((len = isEntry.read(readBuffer)) != -1) {
								if (task.cancelled)
									break;
								os.write(readBuffer, 0, len);
								task.doneBytes += len;
								if (n++ >= numNotify) {
									n = 0;
									publishProgress(task.totalBytes,
											task.doneBytes, task.totalCount,
											task.currentIndex);
								}
							}
							isEntry.close();
						} catch (Throwable e) {
							if (isEntry != null)
								isEntry.close();
							os.close();
							throw e;
						}
						isEntry.close();
						os.close();

						try {
							// Only this plain-tar path restores modification times. A missing time
							// is skipped, and failures are only logged.
							if (te.getModTime() != null)
								saveFile.setLastModified(te.getModTime().getTime());
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}

					task.currentIndex++;
					task.totalCount++;
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

				}
			} finally {
				is.close();
			}

			task.currentIndex = task.totalCount;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

		}

		/**
		 * Works in two stages. ZipFileExtractor first unpacks into the temporary folder
		 * StoragePaths.tempDeleteDir, which is created when missing. If that produces a non-empty
		 * file, the file becomes task.sourceFile and extractZipAndDelete unpacks it into destFile.
		 * A result of 0 with no usable inner file still returns true, with nothing written to
		 * destFile.
		 */
		private boolean extractNestedArchive() {
			if (task.cancelled)
				return true;

			File tempFolder = new File(StoragePaths.tempDeleteDir);
			if (tempFolder.exists() == false)
				tempFolder.mkdirs();

			// Returns false if mkdirs failed or a non-directory occupies that path.
			if (!tempFolder.isDirectory())
				return false;

			ZipFileExtractor zip = new ZipFileExtractor();
			zip.destDir = tempFolder.getAbsolutePath();
			try {
				if (!zip.setArchivePath(task.sourceFile.getAbsolutePath())) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}

				task.currentIndex = 0;
				task.totalCount = 1;

				Un7Zip.clearListener();
				NestedArchiveListener zipListener = new NestedArchiveListener(
						task, this, zip);
				Un7Zip.addListener(zipListener);
				int res = zip.extract();
				Un7Zip.removeListener(zipListener);
				if (res == 0) {
					task.totalBytes = 100;
					task.doneBytes = 100;
					task.currentIndex = task.totalCount;
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

					File destFile = zip.getFile();
					if (destFile != null && destFile.exists()
							&& destFile.isFile() && destFile.length() > 0) {
						// From here on, the job's sourceFile points at the temporary inner file,
						// not the original archive. totalCount is reset to 1 so that the second
						// stage reports as one new item.
						task.sourceFile = new File(destFile.getAbsolutePath());

						task.doneBytes = 0;
						task.totalBytes = 0;
						task.currentIndex = 0;
						task.totalCount = 1;
						publishProgress(task.totalBytes, task.doneBytes,
								task.totalCount, task.currentIndex);

						if (!extractZipAndDelete(true)) {
							task.sourceFile.delete();
							return false;
						}
					}
					return true;
				}
				LogUtil.d("Zipper", "Failed to Extract (7zip)");
			} catch (Exception ignore) {
				LogUtil.e(ignore);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
			return false;
		}

		/**
		 * Single-stage native extraction through ZipArchive into destFile, reported as one item.
		 * It returns true on cancellation, true on result 0, and false otherwise.
		 */
		private boolean extractViaSevenZipEngine() {
			if (task.cancelled)
				return true;

			ZipArchive zip = new ZipArchive();
			zip.destDir = task.destFile.getAbsolutePath();

			try {
				if (!zip.setArchive(task.sourceFile)) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}

				task.currentIndex = 0;
				task.totalCount = 1;

				Un7Zip.clearListener();
				ZipProgressListener zipListener = new ZipProgressListener(task,
						this, zip);
				Un7Zip.addListener(zipListener);
				int res = zip.extract();
				Un7Zip.removeListener(zipListener);
				if (res == 0) {
					task.totalBytes = 100;
					task.doneBytes = 100;
					task.currentIndex = task.totalCount;
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);
					return true;
				}
				LogUtil.d("Zipper", "Failed to Extract (7zip)");
			} catch (Exception ignore) {
				LogUtil.e(ignore);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception ignore) {
				}
			}
			return false;
		}

		/**
		 * Uses the same per-entry steps as extractTarArchive, reading through GZIPInputStream. It
		 * does not restore modification times, and it closes the tar stream after the loop ends or
		 * breaks on cancellation.
		 */
		private void extractTarGz() throws Exception {
			if (task.cancelled)
				return;

			encoding = "UTF-8";
			TarInputStream is = new TarInputStream(new GZIPInputStream(
					new FileInputStream(task.sourceFile)), encoding);
			task.totalCount = 1;
			task.currentIndex = 0;
			for (;;) {
				TarEntry te = is.getNextEntry();
				if (te == null)
					break;
				if (task.cancelled)
					break;

				File saveFile = new File(task.destFile, te.getName());
				checkInDestDir(saveFile);

				File parentFile = saveFile.getParentFile();

				task.doneBytes = 0;
				task.totalBytes = te.getSize();
				task.currentName = saveFile.getName();
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);

				File locFile = parentFile;

				if (!locFile.exists()) {
					if (!FileMgr.createFolder(context,
							locFile.getParentFile(), locFile.getName())) {
						throw new IOException(
								context.getString(R.string.error_extract_file));
					}
				}

				if (te.isDirectory()) {
					if (!FileMgr.createFolder(context,
							saveFile.getParentFile(), saveFile.getName())) {
						throw new IOException(
								context.getString(R.string.error_extract_file));
					}
				} else {
					InputStream isEntry = null;
					OutputStream os = null;
					try {
						os = new FileOutputStream(saveFile);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						boolean isSDCard2 = LollipopFileMgr
								.isSecondExternalSDFolder(context, saveFile
										.getParentFile().getAbsolutePath());
						if (isSDCard2) {
							try {
								os = LollipopFileMgr.getOutputStreamForFileCopy(
										context, saveFile.getParentFile(),
										saveFile.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}
					try {
						isEntry = new SizeLimiterInputStream(is, te.getSize());

						int len = -1;
						int n = 3, numNotify = 3;
						while ((len = isEntry.read(readBuffer)) != -1) {
							if (task.cancelled)
								break;
							os.write(readBuffer, 0, len);
							task.doneBytes += len;
							if (n++ >= numNotify) {
								n = 0;
								publishProgress(task.totalBytes,
										task.doneBytes, task.totalCount,
										task.currentIndex);
							}
						}
						isEntry.close();
					} catch (Throwable e) {
						if (isEntry != null)
							isEntry.close();
						os.close();
						throw e;
					}
					isEntry.close();
					os.close();
				}

				task.currentIndex++;
				task.totalCount++;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);

			}
			is.close();

			task.currentIndex = task.totalCount;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

		}

		/**
		 * Uses the same per-entry steps as extractTarArchive, with bzip2 input and no time
		 * restore. The first two bytes must be 'B' then 'Z', otherwise "Invalid bz2 file" is
		 * thrown.
		 */
		private void extractTarBz2() throws Exception {
			if (task.cancelled)
				return;

			encoding = "UTF-8";

			FileInputStream is = new FileInputStream(task.sourceFile);

			int first = is.read();
			int snd = is.read();
			if (first != 'B')
				throw new Exception("Invalid bz2 file");
			if (snd != 'Z')
				throw new Exception("Invalid bz2 file");

			// Apache Ant's CBZip2InputStream expects input to begin after the two-byte magic, so
			// the two reads above both validate and consume it.
			TarInputStream tis = new TarInputStream(new CBZip2InputStream(is,
					true), encoding);
			task.totalCount = 1;
			task.currentIndex = 0;
			for (;;) {
				TarEntry te = tis.getNextEntry();
				if (te == null)
					break;
				if (task.cancelled)
					break;

				File saveFile = new File(task.destFile, te.getName());
				checkInDestDir(saveFile);

				File parentFile = saveFile.getParentFile();

				task.doneBytes = 0;
				task.totalBytes = te.getSize();
				task.currentName = saveFile.getName();
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);

				File locFile = parentFile;

				if (!locFile.exists()) {
					if (!FileMgr.createFolder(context,
							locFile.getParentFile(), locFile.getName())) {
						throw new IOException(
								context.getString(R.string.error_extract_file));
					}
				}

				if (te.isDirectory()) {
					if (!FileMgr.createFolder(context,
							saveFile.getParentFile(), saveFile.getName())) {
						throw new IOException(
								context.getString(R.string.error_extract_file));
					}
				} else {
					InputStream isEntry = null;
					OutputStream os = null;
					try {
						os = new FileOutputStream(saveFile);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						boolean isSDCard2 = LollipopFileMgr
								.isSecondExternalSDFolder(context, saveFile
										.getParentFile().getAbsolutePath());
						if (isSDCard2) {
							try {
								os = LollipopFileMgr.getOutputStreamForFileCopy(
										context, saveFile.getParentFile(),
										saveFile.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}
					try {
						isEntry = new SizeLimiterInputStream(tis, te.getSize());

						int len = -1;
						int n = 3, numNotify = 3;
						while ((len = isEntry.read(readBuffer)) != -1) {
							if (task.cancelled)
								break;
							os.write(readBuffer, 0, len);
							task.doneBytes += len;
							if (n++ >= numNotify) {
								n = 0;
								publishProgress(task.totalBytes,
										task.doneBytes, task.totalCount,
										task.currentIndex);
							}
						}
						isEntry.close();
					} catch (Throwable e) {
						if (isEntry != null)
							isEntry.close();
						os.close();
						throw e;
					}
					isEntry.close();
					os.close();
				}

				task.currentIndex++;
				task.totalCount++;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);

			}
			tis.close();

			task.currentIndex = task.totalCount;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);
		}

		/**
		 * Decompresses a single bzip2 stream into one file in destFile. The name is archiveName
		 * without its last extension, made unique there. For example, "data.bz2" gives "data".
		 * "name." and "noext" keep their full names because the dot must be neither absent nor
		 * last. If the chosen file exists, the method returns without writing anything.
		 */
		private void decompressBz2() throws Exception {
			if (task.cancelled)
				return;

			encoding = task.charset;

			FileInputStream is = new FileInputStream(task.sourceFile);

			int first = is.read();
			int snd = is.read();
			if (first != 'B')
				throw new Exception("Invalid bz2 file");
			if (snd != 'Z')
				throw new Exception("Invalid bz2 file");

			String fileFolderName = task.archiveName;
			int i = task.archiveName.lastIndexOf('.');
			if (i >= 0 && i < task.archiveName.length() - 1)
				fileFolderName = task.archiveName.substring(0, i);
			String fileName = FileUtil.getUniqueFileName(fileFolderName, "",
					task.destFile);

			File destFile = new File(task.destFile, fileName);
			if (destFile.exists())
				return;

			CBZip2InputStream tis = new CBZip2InputStream(is, true);
			task.totalCount = 1;
			task.currentIndex = 0;
			if (!task.cancelled) {
				File saveFile = destFile;

				OutputStream os = null;
				try {
					os = new FileOutputStream(saveFile);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					boolean isSDCard2 = LollipopFileMgr
							.isSecondExternalSDFolder(context, saveFile
									.getParentFile().getAbsolutePath());
					if (isSDCard2) {
						try {
							os = LollipopFileMgr.getOutputStreamForFileCopy(
									context, saveFile.getParentFile(),
									saveFile.getName());
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
				}
				try {
					int len = -1;
					int n = 3, numNotify = 3;
					while ((len = tis.read(readBuffer)) != -1) {
						if (task.cancelled)
							break;
						os.write(readBuffer, 0, len);
						task.doneBytes += len;
						if (n++ >= numNotify) {
							n = 0;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
						}
					}
					tis.close();
				} finally {
					tis.close();
					os.close();
				}

				// Starting from 1/0, the pair becomes 1/2. Setting currentIndex to totalCount then
				// shows 2 of 2 as complete.
				task.currentIndex++;
				task.totalCount++;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);
			}

			task.currentIndex = task.totalCount;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);
		}

		/**
		 * Keeps a one-time probe result in two application flags. The first call, with
		 * needsRestart false, sets needsRestart and returns true unless touching Un7Zip throws. If
		 * it throws, preferencesLoaded is set and false is returned. Later calls return false only
		 * when preferencesLoaded is set. When there is no application instance, the method returns
		 * true.
		 */
		private boolean checkSevenZipLoaded() {
			ImageViewerApp app = ImageViewerApp.instance;
			if (app != null && app.needsRestart == false) {
				app.needsRestart = true;
				try {
					// Touches Un7Zip so that a failure to load it is caught here
					int ret = Un7Zip.RESULT_KSUCCESS;
					return true;
				} catch (Exception e) {
					LogUtil.e(e);
					ImageViewerApp.instance.preferencesLoaded = true;
				} catch (Error e) {
					LogUtil.e(e);
					ImageViewerApp.instance.preferencesLoaded = true;
				}
				return false;
			} else if (app != null && app.preferencesLoaded)
				return false;

			return true;
		}

		/**
		 * Uses the same naming, the same skip when the output exists and the same counters as
		 * decompressBz2, reading through GZIPInputStream without a header check.
		 */
		private void decompressGzip() throws Exception {
			if (task.cancelled)
				return;

			encoding = task.charset;

			String fileFolderName = task.archiveName;
			int i = task.archiveName.lastIndexOf('.');
			if (i >= 0 && i < task.archiveName.length() - 1)
				fileFolderName = task.archiveName.substring(0, i);
			String fileName = FileUtil.getUniqueFileName(fileFolderName, "",
					task.destFile);

			File destFile = new File(task.destFile, fileName);
			if (destFile.exists())
				return;

			GZIPInputStream tis = new GZIPInputStream(new FileInputStream(
					task.sourceFile));
			task.totalCount = 1;
			task.currentIndex = 0;
			if (!task.cancelled) {
				File saveFile = destFile;

				OutputStream os = null;
				try {
					os = new FileOutputStream(saveFile);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					boolean isSDCard2 = LollipopFileMgr
							.isSecondExternalSDFolder(context, saveFile
									.getParentFile().getAbsolutePath());
					if (isSDCard2) {
						try {
							os = LollipopFileMgr.getOutputStreamForFileCopy(
									context, saveFile.getParentFile(),
									saveFile.getName());
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
				}
				try {
					int len = -1;
					int n = 3, numNotify = 3;
					while ((len = tis.read(readBuffer)) != -1) {
						if (task.cancelled)
							break;
						os.write(readBuffer, 0, len);
						task.doneBytes += len;
						if (n++ >= numNotify) {
							n = 0;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
						}
					}
					tis.close();
				} finally {
					tis.close();
					os.close();
				}

				task.currentIndex++;
				task.totalCount++;
				publishProgress(task.totalBytes, task.doneBytes,
						task.totalCount, task.currentIndex);
			}

			task.currentIndex = task.totalCount;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);
		}

		/**
		 * Returns true on cancellation. First it lists all entries. utf8found ends as the UTF-8
		 * name flag of the last entry. Unless that flag is set, every raw name is decoded with
		 * task.charset into entryNameMap. Then each entry goes to extractZipEntry, and folder
		 * times are applied last. Zero entries under the decoding branch produce the
		 * damaged-header exception, which is caught here, so the method returns false.
		 */
		private boolean extractZipEntries() throws Exception {
			if (task.cancelled)
				return true;

			List entryList = new ArrayList();
			List fileFolderList = new ArrayList();

			ZipFile zipFile = new ZipFile(task.sourceFile);
			try {
				final Enumeration entries = zipFile.getEntries();
				boolean utf8found = false;
				while (entries.hasMoreElements()) {
					if (task.cancelled)
						break;

					final ZipEntry entry = (ZipEntry) entries.nextElement();
					entryList.add(entry);

					LogUtil.d("Zipper", entry.getName());

					utf8found = entry.getGeneralPurposeBit().usesUTF8ForNames();
				}

				if (utf8found || task.cancelled) {

				} else {
					encoding = task.charset;

					LogUtil.d("Zipper", "encoding-->" + encoding);
					boolean utf8 = "UTF-8".equalsIgnoreCase(encoding);

					try {
						ZipEncoding ze = ZipEncodingHelper.getZipEncoding(encoding);

						// In UTF-8 mode a decoding failure is not retried. It falls to the outer
						// catch, which closes the file and returns false. Other charsets fall back
						// to UTF-8 for just the failing name.
						if (utf8) {
							for (int i = 0; i < entryList.size()
									&& !task.cancelled; i++) {
								ZipEntry ent = (ZipEntry) entryList.get(i);
								entryNameMap.put(ent.getName(),
										ze.decode(ent.getRawName()));
							}
						} else {
							for (int i = 0; i < entryList.size()
									&& !task.cancelled; i++) {
								ZipEntry ent = (ZipEntry) entryList.get(i);
								try {
									entryNameMap.put(ent.getName(),
											ze.decode(ent.getRawName()));
								} catch (Exception e) {
									LogUtil.e(e);
									entryNameMap.put(ent.getName(), new String(
											ent.getRawName(), "UTF-8"));
								}
							}
						}
						if (entryList.size() <= 0 && !task.cancelled) {
							throw new Exception(
									context.getString(R.string.msg_get_damaged_archive_header));
						}
					} catch (Exception e) {
						LogUtil.e(e);
						ZipFile.closeQuietly(zipFile);
						entryList.clear();
						return false;
					}
				}

				task.totalCount = entryList.size();
				task.currentIndex = 0L;
				for (int i = 0; i < entryList.size() && !task.cancelled; i++) {
					task.currentIndex++;
					task.doneBytes = 0;
					task.totalBytes = 0;
					ZipEntry entry = (ZipEntry) entryList.get(i);
					extractZipEntry(zipFile, entry, fileFolderList);
				}

				// sort datetime folder and then set last datetime folder
				if (!task.cancelled && fileFolderList.size() > 0) {
					// Folder times are set only after every file is written, because writing into
					// a folder changes its modification time.
					Collections.sort(fileFolderList);
					for (DateTimeFolder df : (List<DateTimeFolder>) fileFolderList) {
						df.applyLastModified();
					}
				}

			} finally {
				ZipFile.closeQuietly(zipFile);
				entryList.clear();
				fileFolderList.clear();
			}

			return true;
		}

		/**
		 * Scans the entries first. It counts them and notes whether any has the UTF-8 name flag or
		 * the encryption flag, and both flags stay set once seen. If no entry is encrypted, the
		 * file is closed and the plain extractZipEntries path takes over. Otherwise the file is
		 * reopened with task.charset when no UTF-8 flag appeared, the password is set, and each
		 * entry is extracted.
		 */
		private void extractPasswordZip() throws Exception {
			if (task.cancelled)
				return;

			PasswordZipFile zipFile = new PasswordZipFile(task.sourceFile);

			final Enumeration entries = zipFile.getEntries();
			boolean utf8found = false;
			boolean passworEncrypted = false;
			int nEntryCount = 0;
			while (entries.hasMoreElements()) {
				if (task.cancelled)
					break;

				final PasswordZipEntry entry = (PasswordZipEntry) entries
						.nextElement();
				if (utf8found == false) {
					// bit 11 utf8
					if (entry.getGeneralPurposeBit().usesUTF8ForNames()) {
						utf8found = true;
					}
				}

				if (passworEncrypted == false) {
					if (entry.getGeneralPurposeBit().usesEncryption()) {
						passworEncrypted = true;
					}
				}

				nEntryCount++;
			}

			// The return value of extractZipEntries is ignored here, so a name-decoding failure on
			// this path does not fail the run.
			if (passworEncrypted == false || task.cancelled) {
				zipFile.close();
				extractZipEntries();
				return;
			}

			List fileFolderList = new ArrayList();
			try {
				if (utf8found == false) {
					zipFile.close();
					encoding = task.charset;
					zipFile = new PasswordZipFile(task.sourceFile, encoding);
				}

				// When a UTF-8 flag was seen, encoding still holds whatever an earlier step
				// assigned. It starts as null on a new worker.
				zipFile.setPassword(task.password, encoding);

				task.totalCount = nEntryCount;
				task.currentIndex = 0L;

				Enumeration entries2 = zipFile.getEntries();
				while (entries2.hasMoreElements()) {
					if (task.cancelled)
						break;

					task.currentIndex++;
					task.doneBytes = 0;
					task.totalBytes = 0;

					final PasswordZipEntry entry = (PasswordZipEntry) entries2
							.nextElement();

					extractPasswordZipEntry(zipFile, entry, fileFolderList);
				}

				// sort datetime folder and then set last datetime folder
				if (!task.cancelled && fileFolderList.size() > 0) {
					Collections.sort(fileFolderList);
					for (DateTimeFolder df : (List<DateTimeFolder>) fileFolderList) {
						df.applyLastModified();
					}
				}

			} finally {
				zipFile.close();
				fileFolderList.clear();
			}
		}

		/**
		 * Works like extractZipEntries, but the listing pass stops at the first encrypted entry.
		 * That entry sets passwordRequired[0] and passwordNeeded, clears the password, and returns
		 * true. No entry has been written at that point, because extraction only starts after the
		 * listing completes.
		 */
		private boolean extractZipChecked(boolean[] passwordRequired) throws Exception {
			if (task.cancelled)
				return true;

			List entryList = new ArrayList();
			List fileFolderList = new ArrayList();

			ZipFile zipFile = new ZipFile(task.sourceFile);
			try {
				final Enumeration entries = zipFile.getEntries();
				boolean utf8found = false;
				while (entries.hasMoreElements()) {
					if (task.cancelled)
						break;

					final ZipEntry entry = (ZipEntry) entries.nextElement();
					entryList.add(entry);

					LogUtil.d("Zipper", entry.getName());
					utf8found = entry.getGeneralPurposeBit().usesUTF8ForNames();
					if (entry.getGeneralPurposeBit().usesEncryption()) {
						passwordRequired[0] = true;
						ZipFile.closeQuietly(zipFile);
						entryList.clear();
						task.passwordNeeded = true;
						task.password = "";
						return true;
					}
				}

				if (utf8found || task.cancelled) {

				} else {
					encoding = task.charset;

					LogUtil.d("Zipper", "encoding-->" + encoding);
					boolean utf8 = "UTF-8".equalsIgnoreCase(encoding);

					try {
						ZipEncoding ze = ZipEncodingHelper.getZipEncoding(encoding);

						if (utf8) {
							for (int i = 0; i < entryList.size()
									&& !task.cancelled; i++) {
								ZipEntry ent = (ZipEntry) entryList.get(i);
								entryNameMap.put(ent.getName(),
										ze.decode(ent.getRawName()));
							}
						} else {
							for (int i = 0; i < entryList.size()
									&& !task.cancelled; i++) {
								ZipEntry ent = (ZipEntry) entryList.get(i);
								try {
									entryNameMap.put(ent.getName(),
											ze.decode(ent.getRawName()));
								} catch (Exception e) {
									LogUtil.e(e);
									entryNameMap.put(ent.getName(), new String(
											ent.getRawName(), "UTF-8"));
								}
							}
						}
						if (entryList.size() <= 0 && !task.cancelled) {
							throw new Exception(
									context.getString(R.string.msg_get_damaged_archive_header));
						}
					} catch (Exception e) {
						LogUtil.e(e);
						ZipFile.closeQuietly(zipFile);
						entryList.clear();
						return false;
					}
				}

				task.totalCount = entryList.size();
				task.currentIndex = 0L;
				for (int i = 0; i < entryList.size() && !task.cancelled; i++) {
					task.currentIndex++;
					task.doneBytes = 0;
					task.totalBytes = 0;
					ZipEntry entry = (ZipEntry) entryList.get(i);
					extractZipEntry(zipFile, entry, fileFolderList);
				}

				// sort datetime folder and then set last datetime folder
				if (!task.cancelled && fileFolderList.size() > 0) {
					Collections.sort(fileFolderList);
					for (DateTimeFolder df : (List<DateTimeFolder>) fileFolderList) {
						df.applyLastModified();
					}
				}

			} finally {
				ZipFile.closeQuietly(zipFile);
				entryList.clear();
				fileFolderList.clear();
			}

			return true;
		}

		/**
		 * Uses the decoded name from entryNameMap when one exists. A decoded name ending in "/"
		 * counts as a directory, even if ZipEntry says otherwise. Output falls back first to the
		 * SD-card stream and then to a renamed file inside destFile. The final 100/100 publish
		 * marks the entry done, including directories.
		 */
		private void extractZipEntry(ZipFile zipFile, ZipEntry entry,
				List fileFolderList) throws Exception {
			String name = entry.getName();
			boolean bDirZip = false;
			if (entryNameMap.containsKey(name) == true) {
				name = (String) entryNameMap.get(name);
				bDirZip = name.endsWith("/");
			}
			task.currentName = name;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			File extractFile = new File(task.destFile + "/" + name);
			checkInDestDir(extractFile);
			LogUtil.d("Zipper", "unCompressFile:" + extractFile);
			boolean isDirectory = (entry.isDirectory() || bDirZip);
			if (isDirectory == false) {
				// A parent that does not exist yet is created with createFolder on the
				// grandparent. Parents that already exist are not recorded for time setting.
				if (!extractFile.getParentFile().exists()) {
					if (!FileMgr.createFolder(context, extractFile
							.getParentFile().getParentFile(), extractFile
							.getParentFile().getName())) {
						throw new IOException(
								context.getString(R.string.error_extract_file));
					}
					// Only parent folders created here are recorded, up to DateTimeFolder.MAX_FOLDERS
					// of them. Their times are applied after all entries are written.
					if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
						fileFolderList.add(new DateTimeFolder(fileFolderList
								.size(), entry.getTime(), extractFile
								.getParentFile()));

					}

				}

				// getSize can be -1 for an unknown size. In that case publishProgress sends the
				// cancel event during the copy.
				task.totalBytes = entry.getSize();

				OutputStream os = null;
				try {
					os = new FileOutputStream(extractFile);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					boolean isSDCard2 = LollipopFileMgr
							.isSecondExternalSDFolder(context,
									extractFile.getParentFile()
											.getAbsolutePath());
					if (isSDCard2) {
						try {
							os = LollipopFileMgr
									.getOutputStreamForFileCopy(
											context,
											extractFile.getParentFile(),
											extractFile.getName());
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}

					// If both streams failed, FileUtil.convertToValidFileName supplies another
					// path inside destFile for the same name. The containment check is repeated
					// because the path changed, and failures here are only logged.
					if (os == null) {
						try {
							extractFile = FileUtil.convertToValidFileName(
									name, task.destFile, true);
							checkInDestDir(extractFile);

							os = new FileOutputStream(extractFile);
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
				}

				final InputStream is = zipFile
						.getInputStream(entry);

				int len = -1;
				int n = 3, numNotify = 3;
				// The loop stops on 0 as well as -1. Cancellation leaves a partly written file,
				// which is closed below.
				while ((len = is.read(readBuffer)) > 0) {
					if (task.cancelled)
						break;
					os.write(readBuffer, 0, len);
					task.doneBytes += len;

					if (n++ >= numNotify) {
						n = 0;
						publishProgress(task.totalBytes, task.doneBytes,
								task.totalCount, task.currentIndex);
					}
				}

				is.close();
				os.close();

				// zip에 설정된 파일 시간으로 설정
				try {
					if (entry.getTime() > 0)
						extractFile.setLastModified(entry.getTime());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {

				File dirFile = extractFile;
				if (!FileMgr.createFolder(context, dirFile.getParentFile(),
						dirFile.getName())) {
					throw new IOException(
							context.getString(R.string.error_extract_file));
				}
				if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
					fileFolderList.add(new DateTimeFolder(fileFolderList.size(), entry
							.getTime(), dirFile));

				}
			}

			task.totalBytes = task.doneBytes = 100;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);
		}

		/**
		 * Follows the same steps as extractZipEntry, but always uses entry.getName() directly with
		 * no entryNameMap lookup, so the name depends on the charset PasswordZipFile was opened
		 * with.
		 */
		private void extractPasswordZipEntry(PasswordZipFile zipFile,
				PasswordZipEntry entry, List fileFolderList) throws Exception {
			String name = null;
			boolean bDirZip = false;
			name = entry.getName();
			bDirZip = name.endsWith("/");

			task.currentName = name;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);

			File extractFile = new File(task.destFile + "/" + name);
			checkInDestDir(extractFile);
			LogUtil.d("Zipper", "unCompressFile:" + extractFile);
			boolean isDirectory = (entry.isDirectory() || bDirZip);
			if (isDirectory == false) {
				if (!extractFile.getParentFile().exists()) {
					if (!FileMgr.createFolder(context, extractFile
							.getParentFile().getParentFile(), extractFile
							.getParentFile().getName())) {
						throw new IOException(
								context.getString(R.string.error_extract_file));
					}
					if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
						fileFolderList.add(new DateTimeFolder(fileFolderList
								.size(), entry.getTime(), extractFile
								.getParentFile()));
					}

				}

				task.totalBytes = entry.getSize();

				OutputStream os = null;
				try {
					os = new FileOutputStream(extractFile);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					boolean isSDCard2 = LollipopFileMgr
							.isSecondExternalSDFolder(context,
									extractFile.getParentFile()
											.getAbsolutePath());
					if (isSDCard2) {
						try {
							os = LollipopFileMgr
									.getOutputStreamForFileCopy(
											context,
											extractFile.getParentFile(),
											extractFile.getName());
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}

					if (os == null) {
						try {
							extractFile = FileUtil.convertToValidFileName(
									name, task.destFile, true);
							checkInDestDir(extractFile);
							os = new FileOutputStream(extractFile);
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
				}

				final InputStream is = zipFile.getInputStream(
						entry);

				int len = -1;
				int n = 3, numNotify = 3;
				while ((len = is.read(readBuffer)) > 0) {
					if (task.cancelled)
						break;
					os.write(readBuffer, 0, len);
					task.doneBytes += len;

					if (n++ >= numNotify) {
						n = 0;
						publishProgress(task.totalBytes, task.doneBytes,
								task.totalCount, task.currentIndex);
					}
				}

				is.close();
				os.close();

				// zip에 설정된 파일 시간으로 설정
				try {
					if (entry.getTime() > 0)
						extractFile.setLastModified(entry.getTime());
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {

				File dirFile = extractFile;
				if (!FileMgr.createFolder(context, dirFile.getParentFile(),
						dirFile.getName())) {
					throw new IOException(
							context.getString(R.string.error_extract_file));
				}
				if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
					fileFolderList.add(new DateTimeFolder(fileFolderList.size(), entry
							.getTime(), dirFile));
				}
			}

			task.totalBytes = task.doneBytes = 100;
			publishProgress(task.totalBytes, task.doneBytes, task.totalCount,
					task.currentIndex);
		}

		/**
		 * Compares canonical paths, which resolve "." and ".." segments. With base "/sd/out", the
		 * path "/sd/out/a.txt" passes and "/sd/out" itself passes. "/sd/outside/a" fails because
		 * the prefix must be "/sd/out/", and "/sd/out/../x" fails because it resolves to "/sd/x".
		 * A failure throws the generic extract error.
		 */
		private void checkInDestDir(File file) throws IOException {
			String base = task.destFile.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			if (!target.equals(base) && !target.startsWith(prefix)) {
				throw new IOException(
						context.getString(R.string.error_extract_file));
			}
		}

		private long getUncompressedSize(FileHeader header) {
			return header.getUncompressedSize();
		}

		/**
		 * The output is closed first, so a failure closing it skips closing the input.
		 */
		private void closeStreams(ZipInputStream inputStream,
				OutputStream outputStream) throws IOException {
			if (outputStream != null)
				outputStream.close();
			if (inputStream != null)
				inputStream.close();
		}

		private void onExtractSuccess() {
		}

		/**
		 * Convenience form with no compression-method tracking.
		 */
		private boolean extractFromReader(ArchiveReader reader,
				boolean needPassword) throws Exception {
			return extractFromReaderTracked(reader, needPassword, null);
		}

		/**
		 * Extracts every header from ArchiveReader in list order, applying the charset and, when
		 * asked, the password. Any exception, including a null header, is logged and turned into a
		 * false return rather than thrown. Callers must check the result. Directories and newly
		 * created parents are recorded for folder times, which are applied after all files are
		 * written.
		 */
		private boolean extractFromReaderTracked(ArchiveReader reader,
				boolean needPassword, int[] compressionMethodRef) throws Exception {
			if (task.cancelled)
				return true;

			encoding = task.charset;

			LogUtil.d("Zipper", "encoding-->" + encoding);
			reader.setFileNameCharset(encoding);
			if (needPassword)
				reader.setPassword(task.password);

			List<FileHeader> headerList = reader.getFileHeaders();
			File saveFile = null;
			List fileFolderList = new ArrayList();

			task.totalCount = headerList.size();
			task.currentIndex = 0;
			ZipInputStream isEntry = null;
			OutputStream os = null;
			try {
				for (int i = 0; i < headerList.size() && !task.cancelled; i++) {
					FileHeader fh = headerList.get(i);
					if (fh == null) {

						throw new Exception(
								"fileheader is null. Shouldn't be here");
					}

					task.currentIndex++;
					task.doneBytes = 0;
					task.totalBytes = 0;

					saveFile = new File(task.destFile + "/" + fh.getFileName());
					checkInDestDir(saveFile);
					task.currentName = saveFile.getName();
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

					if (fh.isDirectory()) {
						if (!FileMgr.createFolder(context,
								saveFile.getParentFile(), saveFile.getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
						if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
							fileFolderList.add(new DateTimeFolder(fileFolderList
									.size(), fh.getLastModifiedTimeEpoch(), saveFile));
						}
						task.totalBytes = task.doneBytes = 100;
						publishProgress(task.totalBytes, task.doneBytes,
								task.totalCount, task.currentIndex);

						continue;
					}

					File locFile = saveFile.getParentFile();

					if (!locFile.exists()) {
						if (!FileMgr.createFolder(context,
								locFile.getParentFile(), locFile.getName())) {
							throw new IOException(
									context.getString(R.string.error_extract_file));
						}
						if (fileFolderList.size() < DateTimeFolder.MAX_FOLDERS) {
							fileFolderList.add(new DateTimeFolder(fileFolderList
									.size(), fh.getLastModifiedTimeEpoch(), saveFile.getParentFile()));
						}
					}
					// The code is recorded before the stream opens. If getInputStream or the read
					// fails on an unsupported method, the caller still sees that entry's method.
					if (compressionMethodRef != null)
						compressionMethodRef[0] = fh.getCompressionMethod().getCode();
					isEntry = reader.getInputStream(fh, scratchBuffer);

					os = null;
					try {
						os = new FileOutputStream(saveFile);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						boolean isSDCard2 = LollipopFileMgr
								.isSecondExternalSDFolder(context, saveFile
										.getParentFile().getAbsolutePath());
						if (isSDCard2) {
							try {
								os = LollipopFileMgr.getOutputStreamForFileCopy(
										context, saveFile.getParentFile(),
										saveFile.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}

						if (os == null) {
							try {
								saveFile = FileUtil.convertToValidFileName(
										fh.getFileName(), task.destFile, true);
								checkInDestDir(saveFile);

								os = new FileOutputStream(saveFile);
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}

					task.totalBytes = getUncompressedSize(fh);
					int len = 0;// Store the length of the decompressed data
					int n = 3, numNotify = 3;

					while ((len = isEntry.read(readBuffer)) != -1) {
						if (task.cancelled)
							break;
						os.write(readBuffer, 0, len);
						task.doneBytes += len;

						if (n++ >= numNotify) {
							n = 0;
							publishProgress(task.totalBytes, task.doneBytes,
									task.totalCount, task.currentIndex);
						}
					}

					// Forcing 100/100 after each file makes publishProgress report it finished,
					// whatever size was recorded.
					task.totalBytes = task.doneBytes = 100;
					publishProgress(task.totalBytes, task.doneBytes,
							task.totalCount, task.currentIndex);

					closeStreams(isEntry, os);
					// Entry times are applied after both streams are closed, so a later write
					// cannot change them.
					EntryTimes.apply(fh, saveFile);
				}

				// sort datetime folder and then set last datetime folder
				if (!task.cancelled && fileFolderList.size() > 0) {
					Collections.sort(fileFolderList);
					for (DateTimeFolder df : (List<DateTimeFolder>) fileFolderList) {
						df.applyLastModified();
					}
				}

			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				headerList.clear();
				fileFolderList.clear();
			}
			return true;
		}

	}

	/**
	 * Created lazily by runTask for reader-based kinds. startExtraction and cancelExtraction
	 * cancel it and clear it. While it is set, cancelExtraction does not touch the native engines.
	 */
	private ArchiveReader zipReader;

	private ExtractWorker worker = null;

	public UnZipTask(UnZipService2 service, Context context) {

		this.service = service;
		this.context = context;
	}

	/**
	 * Passed as the options argument to extractRar50 on a password rerun. startExtraction resets
	 * it to 0 for each job.
	 */
	public int rarFlags = 0;
	private boolean rarRetry = false;

	/**
	 * Cancels any reader left from a previous job before replacing the task. It then resets
	 * pending and the RAR retry state and runs a new worker to completion on this thread,
	 * including any password reruns started from finishTask. The reader is released only after all
	 * of that has finished.
	 */
	public void startExtraction(UnZipWork task) {
		if (zipReader != null) {
			zipReader.cancel();
		}

		this.task = task;

		task.pending = false;

		rarRetry = false;
		rarFlags = 0;

		worker = new ExtractWorker(context);
		worker.execute();

		zipReader = null;
	}

	/**
	 * Probes the archive without extracting anything and releases the probe either way. If
	 * loadArchiveInfo fails, it reports not encrypted. On cancellation it returns false and leaves
	 * passwordNeeded unchanged.
	 */
	private boolean checkAlzEncrypted() {
		if (task.cancelled)
			return false;

		boolean b = false;
		ArchiveExtractor ae = new ArchiveExtractor();
		if (ae.loadArchiveInfo(task.sourceFile)) {
			b = ae.isEncrypted();
		}
		ae.release();

		task.passwordNeeded = b;
		return b;
	}

	/**
	 * While a zipReader exists, only it is cancelled. Otherwise kinds 87, 82, 92 and 86 cancel
	 * Un7Zip, and kind 82 also cancels UnRar once the job has fallen back to it. The kind tested
	 * is the current one, so a job runTask switched to 87 is cancelled through Un7Zip.
	 */
	public void cancelExtraction() {
		if (zipReader != null) {
			zipReader.cancel();
			zipReader = null;
		} else if (task.kind == 87
				|| task.kind == 82
				|| task.kind == 92
				|| task.kind == 86) {
			try {
				Un7Zip.cancelTask();
			} catch (Exception ignore) {
				LogUtil.e(ignore);
			}
			if (task.kind == 82) {
				try {

					if (rarRetry) {
						UnRar.cancelTask();
					}
				} catch (Exception ignore) {
					LogUtil.e(ignore);
				}
			}
		}
	}

}
