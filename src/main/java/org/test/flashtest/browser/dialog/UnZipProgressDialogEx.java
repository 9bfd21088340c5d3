/*
 * Shows a progress dialog that extracts one archive into a destination folder on a background
 * task, choosing among Java stream readers and native extractors by the integer extractMode.
 * show() first checks off the main thread whether the archive service is busy or destDir is not
 * writable, and builds the dialog on the main thread only when both checks pass; onCreate then
 * takes a wake lock and starts an ExtractTask. The task's runInBackground dispatches to one
 * extract method, whose progress flows through reportEvent into updateProgress. onPostExecute then
 * reports a failure, asks for a password and starts a fresh task, or enables the open button.
 * Fields such as running, needsPassword, password, archiveFile and extractMode are shared by the
 * task thread and the UI thread, and resultCallback is run at most once with TRUE, FALSE or null
 * before being cleared.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import archive2.EucKrZipExtractor;
import archive2.RarArchive;
import archive2.SevenZipArchive;
import archive2.SevenZipExtractor;
import archive2.ZipArchive;
import archive2.ZipExtractor;
import archive2.ZipFileExtractor;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.tools.bzip2.CBZip2InputStream;

import customarchive.CustomArchiveEntry;
import customarchive.CustomArchiveInput;

import app.util.checksum.CustomArchiveHeader;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

import app.archive.ArchiveExtractor;
import app.archive.ExtractCallback;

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

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import mediascan.MediaScanUtil;

import prefs.AppPrefs;
import prefs.StoragePaths;

import prepare.PrepareResult;

import settings.AppSettings;

import zip.ArchiveCallback;

import net.lingala.zip4j.model.FileHeader;

import zipreader.ArchiveReader;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import ziputil.EntryTimes;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.serviceback.ServiceHelper2;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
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
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * The dialog listens to its own cancel, so every cancel() call made from onPostExecute or from the
 * password prompt goes through onCancel, which stops the task, closes archiveReader and reports
 * null to resultCallback.
 */
@SuppressWarnings({ "deprecation"})
public class UnZipProgressDialogEx extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

	private Context context = null;
	private ResultCallback2 resultCallback;
	private TextView titleView = null;
	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;
	private Button openBtn = null;
	private Button cancelBtn = null;
	// Name charset handed to every extractor; runInBackground replaces an empty value with UTF-8
	// before any branch reads it.
	private String encoding = "";
	// Empty means no password is known yet. The password prompt in onPostExecute stores the user's
	// input here before it starts a new ExtractTask, and several password-request paths reset it
	// to empty.
	private String password = "";
	// Set by the extract methods and checkEncrypted when the archive turns out to be protected;
	// onPostExecute shows the password prompt when this is true and password is still empty.
	private boolean needsPassword;
	// Becomes true once a sibling ".z01" file exists and ArchiveReader confirms a split archive,
	// so the next run with a password goes straight to the ArchiveReader path.
	private boolean splitZip;
	private CheckBox scanCheck = null;

	private File archiveFile;
	private File destDir;
	// Selects the branch in runInBackground. Several paths overwrite it with 87 before falling
	// back to extractEucKrZip, which changes which native task stopTask and onPostExecute later
	// cancel.
	private int extractMode;
	
	// True while the task body runs; every copy loop and native listener tests it, so clearing it
	// ends work at the next buffer or callback.
	private boolean running = false;
	private ExtractTask extractTask = null;
	
	// failed marks a run that ended in an exception; errorMessage holds the text toasted in
	// onPostExecute, replaced by error_extract_file when empty.
	private boolean failed = false;
	private String errorMessage = "";

	// Becomes true only after a successful run; both button handlers start a media scan only when
	// it is set.
	private boolean finished = false;
	// Set when the on-disk check after extraction finds fewer existing paths than archive entries;
	// onPostExecute then shows a notice dialog.
	private boolean someNotExtracted = false;
	// Time of the last published progress, used by reportEvent to drop frequent start and update
	// events.
	private long lastUpdateTime;
	public final String wakeLockTag = "zipper:UnZipProgressDialogEx";
	// Created lazily by acquireWakeLock and set to null on release, so a later acquire builds a
	// new lock.
	private PowerManager.WakeLock wakeLock = null;

	// rarRetry is set when extractRarSeven falls back to extractRar; a later run with a password
	// then calls extractRar again with rarOption, the last value the UnRar listener received
	// through onError.
	private boolean rarRetry = false;
	private int rarOption = 0;

	// Kept on the dialog rather than the task, so a task restarted after the password prompt
	// reuses the same reader; cancel and stop close it and set it to null.
	private ArchiveReader archiveReader;

	// show() assigns archiveFile, destDir, extractMode, encoding and the callbacks after
	// construction and before show(), because onCreate starts extraction with them.
	public UnZipProgressDialogEx(Context context) {
		super(context, R.style.Theme_TitledDialog);
		setOnCancelListener(this);
		this.context = context;

		needsPassword = false;
		splitZip = false;
	}

    // Both checks run on an io thread and the result is handled on the main thread, where the
    // dialog is built only for READY; the other results only show a toast.
    public static void show(Context context,
                              String title,
                              File archiveFile,
                              File destDir,
                              int extractMode,
                              String encoding,
                              boolean autoLaunchOnOpenButton,
                              ResultCallback2 resultCallback) {
        Single.fromCallable(() -> {
            // The busy-service check comes first, so a running archive job is reported even when
            // destDir is also not writable.
            if (ServiceHelper2.isServiceAvailable()) {
                return PrepareResult.SERVICE_WORKING;
            }
            if (!FileMgr.canWritableFolder(context, destDir)) {
                return PrepareResult.NOT_WRITABLE;
            }
            return PrepareResult.READY;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    switch (result) {
                        case SERVICE_WORKING:
                            ToastUtil.show(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
                            break;
                        case NOT_WRITABLE:
                            ToastUtil.show(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                            break;
                        case READY:
                            // Fields are assigned directly before progress.show(), since show()
                            // runs onCreate, which reads archiveFile and destDir to start the
                            // task.
                            UnZipProgressDialogEx progress = new UnZipProgressDialogEx(context);
                            progress.setCanceledOnTouchOutside(false);
                            // Neither back press nor an outside touch closes the dialog, so it
                            // ends only through its buttons or explicit cancel() calls.
                            progress.setCancelable(false);

                            progress.resultCallback = resultCallback;

                            progress.archiveFile = archiveFile;
                            progress.destDir = destDir;
                            progress.extractMode = extractMode;
                            progress.encoding = encoding;
                            progress.autoOpen = autoLaunchOnOpenButton;

                            progress.setTitle(title);
                            // Exceptions from show() are logged, and their message, when there is
                            // one, is shown as a short toast.
                            try {
                                progress.show();
                            } catch (Exception e) {
                                LogUtil.e(e);
                                if (e.getMessage() != null) {
                                    ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }, t -> {
                    LogUtil.e(t);
                    if (t.getMessage() != null) {
                        ToastUtil.show(context, t.getMessage(), Toast.LENGTH_SHORT);
                    }
                });
    }

    // When true, a successful run clicks openBtn itself; the open branch then skips the media scan
    // it would otherwise start.
    private boolean autoOpen;
	// Loads only the archive's header information; a failed load counts as not encrypted. The
	// extractor is released in both cases, and the result is stored in needsPassword as well as
	// returned.
	private boolean checkEncrypted() {
		final ArchiveExtractor archive = new ArchiveExtractor();
		boolean result = archive.loadArchiveInfo(archiveFile);
		if (result) {
			result = archive.isEncrypted();
		}
		archive.release();
		needsPassword = result;
		return result;
	}

	// Setting the field to null makes a second call do nothing and lets acquireWakeLock create a
	// fresh lock.
	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private boolean screenWake = true;
	// screenWake chooses FULL_WAKE_LOCK, which keeps the screen on, over PARTIAL_WAKE_LOCK, which
	// keeps only the CPU running.
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (screenWake)
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			else
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			// With reference counting off, one release() frees the lock no matter how many times
			// acquire() ran.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	private boolean cancelled = false;
	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled = true;
		if (running) {
			if (extractTask != null) {
				extractTask.stopTask();
			}
			running = false;
		}
		if (archiveReader != null) {
			archiveReader.close();
			archiveReader = null;
		}
		if (resultCallback != null) {
			resultCallback.run(null);
			resultCallback = null;
		}
	}

	@Override
	public void onClick(View v) {
		if (openBtn == v) {
			// The media scan runs here only for a finished run without autoOpen.
			if (!autoOpen && finished) {
				if (AppSettings.getInstance().startMediaScan) {
					MediaScanUtil.scanFolder(context, destDir);
				}
			}
			if (resultCallback != null) {
				resultCallback.run(Boolean.TRUE);
				resultCallback = null;
			}
			try {
				if (isShowing())
					dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else if (cancelBtn == v) {
			// After a successful run this button is labeled close; it still stops any running task
			// and, when finished, starts the media scan before reporting FALSE.
			if (running) {
				if (extractTask != null) {
					extractTask.stopTask();
				}
				running = false;
			}
			if (finished) {
				if (AppSettings.getInstance().startMediaScan) {
					MediaScanUtil.scanFolder(context, destDir);
				}
			}
			if (resultCallback != null) {
				resultCallback.run(Boolean.FALSE);
				resultCallback = null;
			}
			try {
				if (isShowing())
					dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else if (scanCheck == v) {
			// Saves the checkbox both in the in-memory AppSettings and in the stored preference,
			// so later dialogs start with the same choice.
			try {
				AppSettings.getInstance().startMediaScan = scanCheck.isChecked();
				AppPrefs.setBooleanPref(context, "pref_start_media_scan_extracted", AppSettings.getInstance().startMediaScan);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android accepts window feature requests only before content is set, so this call
		// precedes super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);
		// The icon from getInfoIcon(2) is used under a light theme and the one from getInfoIcon(0)
		// otherwise.
		int huri_info = DialogHelper2.getInfoIcon(0);
		int theme_info = -1;
		if (ThemeUtil.isUsingLightTheme(getContext())) {
			theme_info = DialogHelper2.getInfoIcon(2);
		} else {
			theme_info = huri_info;
		}
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, theme_info);

		changeDialogWidth();
		// The wake lock is held from here until a successful run ends or the dialog stops.
		acquireWakeLock();

		titleView = (TextView) findViewById(R.id.progressTitle);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		scanCheck = (CheckBox) findViewById(R.id.startScanningChkbx);

		openBtn = (Button) findViewById(R.id.openBtn);
		openBtn.setOnClickListener(this);
		// Disabled until onPostExecute reports a successful run.
		openBtn.setEnabled(false);

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);

		// Both bars work in percent: updateProgress turns done/total into a value from 0 to 100.
		progressBar1.setMax(100);
		progressBar2.setMax(100);

		titleView.setText(R.string.msg_read_archive_header);

		scanCheck.setVisibility(View.VISIBLE);
		scanCheck.setText(R.string.msg_start_media_scanner_when_extracted);
		scanCheck.setChecked(AppSettings.getInstance().startMediaScan);
		scanCheck.setOnClickListener(this);

		finished = false;

		// The task is created after every view is found, because onPreExecute and updateProgress
		// use titleView and the bars.
		extractTask = new ExtractTask(context);
		extractTask.startTask(new File[] { archiveFile, destDir });
	}

	@Override
	protected void onStop() {
		releaseWakeLock();
		super.onStop();
		cancelled = true;
		if (archiveReader != null) {
			archiveReader.close();
			archiveReader = null;
		}
	}

	// Only reportEvent reads the event: FILE_START and FILE_UPDATE are throttled, while START,
	// FILE_END and COMPLETE are always published.
	enum ProgressEvent {
		START,
		FILE_START,
		FILE_UPDATE,
		FILE_END,
		COMPLETE,
	}

	// Background worker for one extraction attempt. Each progress update carries four values in
	// this order: currentTotal, currentDone, totalCount, doneCount. The Long result is always 0;
	// the outcome travels in the dialog fields failed, errorMessage, needsPassword and
	// someNotExtracted.
	private class ExtractTask extends CommonTask<File, Long, Long> {
		private Context context;

		/**
		 * totalCount and doneCount feed the archive-level bar; currentTotal and currentDone feed
		 * the per-file bar. Native listeners use currentTotal 100, so their progress value is
		 * already a percent.
		 */
		private long totalCount;
		private long doneCount;

		private long currentTotal;
		private long currentDone;
		private String currentName;
		/**
		 * The last name shown and its possibly shortened text, so updateProgress shortens a name
		 * only when a different String is assigned.
		 */
		private String lastNameShown;
		private String lastNameText;

		/**
		 * Starting sizes only; the constructor always replaces them according to the available
		 * RAM.
		 */
		private int bufferSize1 = 20 * 1024;
		private int bufferSize2 = 20 * 1024;
		/**
		 * Allocated in onPreExecute and released to null in onCancelled and onPostExecute.
		 */
		private byte[] buffer1 = null;
		private byte[] buffer2 = null;

		private String archiveName;
		private String lastArchiveShown;
		private String archiveNameText;
		private String charset = null;

		/**
		 * Maps each entry name as parsed to the name decoded with the chosen charset;
		 * extractZipEntry and verifyExtracted look names up here, and runInBackground clears it at
		 * the end.
		 */
		@SuppressWarnings("rawtypes")
		private HashMap decodedNames;
		private ByteArrayOutputStream scratch;
		private boolean unusedFlag = true;

		/**
		 * Lets stopTask act only once, and makes updateProgress ignore progress that arrives after
		 * a stop.
		 */
		private boolean stopped = false;
		ArchiveCallback archiveCallback = null;

		@SuppressWarnings("unchecked")
		public ExtractTask(Context context) {
			this.context = context;
			this.scratch = new ByteArrayOutputStream();
			this.decodedNames = new HashMap();
			if (DeviceUtil.readAailableRam(context) > 50) {
				this.bufferSize1 = 63535;
				this.bufferSize2 = 63535;
			} else {
				this.bufferSize1 = 4096;
				this.bufferSize2 = 4096;
			}
		}

		private long entrySize(FileHeader header) {
			return header.getUncompressedSize();
		}

		/**
		 * Compares canonical paths, so "..", "." and symbolic links are resolved first. With
		 * destDir /sd/out, the entry "../x" resolves to /sd/x, which fails the prefix "/sd/out/"
		 * and throws; /sd/outside/a also fails because the prefix ends in a separator. On success
		 * the file is returned as passed in, not in its canonical form.
		 */
		private File checkEntryPath(File file) throws IOException {
			String basePath = UnZipProgressDialogEx.this.destDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
				throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
			}
			return file;
		}

		/**
		 * Closes the output before the input; if closing the output throws, the exception
		 * propagates before the input is closed.
		 */
		private void closeStreams(ZipInputStream rawStream, OutputStream stream) throws IOException {
			if (stream != null) {
				stream.close();
			}
			if (rawStream != null) {
				rawStream.close();
			}
		}

		private void scratchClose() {

		}

		@SuppressWarnings("unchecked")
		private void extractZipEntry(ZipFile zipFile, ZipEntry zipEntry, List<DateTimeFolder> list) throws IOException {
			String outputName = zipEntry.getName();
			boolean isDir = false;
			// A decoded name ending in "/" is treated as a folder even when zipEntry.isDirectory()
			// is false.
			if( decodedNames.containsKey(outputName) ) {
				outputName = (String) this.decodedNames.get(outputName);
				isDir = outputName.endsWith("/");
			}
			this.currentName = outputName;
			this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			// The path is joined as text with "/" and then checked against destDir before anything
			// is created.
			File unCompressFile = checkEntryPath(new File(UnZipProgressDialogEx.this.destDir + "/" +  outputName));
			LogUtil.d("Zipper", "unCompressFile:"+unCompressFile);

			if (!zipEntry.isDirectory() && !isDir) {
				// A missing parent folder is created, and recorded only while the list holds fewer
				// than DateTimeFolder.MAX_FOLDERS items; the index passed is the list's size at
				// that moment.
				if (!unCompressFile.getParentFile().exists()) {
					if(!FileMgr.createFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getParentFile(), unCompressFile.getParentFile().getName()))
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					if( list.size() < DateTimeFolder.MAX_FOLDERS ) {
						list.add(new DateTimeFolder(list.size(), zipEntry.getTime(), unCompressFile.getParentFile()));
					}
				}

				this.currentTotal = zipEntry.getSize();
				OutputStream out = null;
				try {
					// Output falls back in steps: a plain FileOutputStream, then a stream from
					// LollipopFileMgr when the parent is on the second external SD card, then a
					// file renamed by FileUtil.convertToValidFileName under destDir.
					out = new FileOutputStream(unCompressFile);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
						try {
							out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, unCompressFile.getParentFile(), unCompressFile.getName());
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
					if (out == null) {
						try {
							// unCompressFile is replaced here, so the modification time below is
							// set on the renamed file.
							unCompressFile = FileUtil.convertToValidFileName(outputName, UnZipProgressDialogEx.this.destDir, true);
							out = new FileOutputStream(unCompressFile);
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
				}
				InputStream is = zipFile.getInputStream(zipEntry);
				try {
				int count = 0;
				// The counter starts at the interval, so the first chunk reports at once. It is
				// then reset to 0 and reaches 3 again on the fourth chunk after, so every fourth
				// buffer is reported, subject to reportEvent's 500 ms throttle.
				int flag = FileUpdateInterval;

				// The loop ends when read returns 0 or -1, or when running is cleared by a stop.
				while ((count = is.read(buffer1)) > 0 && running) {
					out.write(buffer1, 0, count);
					this.currentDone += count;

					if ( flag++ >= FileUpdateInterval) {
						reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
						flag = 0;
					}
				}
				} finally {
					// The nested finally closes out even when closing the input stream throws.
					try {
						is.close();
					} finally {
						if (out != null)
							out.close();
					}
				}

				try {
					// A time of 0 or less is skipped, so the file keeps the time of its creation.
					if (zipEntry.getTime() > 0) {
						unCompressFile.setLastModified(zipEntry.getTime());
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {
				if(!FileMgr.createFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName()))
					throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				if (list.size() < DateTimeFolder.MAX_FOLDERS) {
					list.add(new DateTimeFolder(list.size(), zipEntry.getTime(), unCompressFile));
				}
			}

			// 100 of 100 shows the per-file bar as full once the entry is done.
			this.currentTotal = this.currentDone = 100;
			this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
		}

		/**
		 * Counts entries whose decoded path now exists under destDir. For example, 10 entries with
		 * 9 paths present returns false. A stopped run returns true, so a cancel never leads to
		 * the missing-files notice; an exception is logged and the count so far is compared.
		 */
		private boolean verifyExtracted(List<ZipEntry> entryList) {
			int count = 0;
			int verifiedCount = entryList.size();

			try {
				for (int i = 0; i < entryList.size() && running; i++) {
					ZipEntry zipEntry = entryList.get(i);
					if (zipEntry != null) {
						String name = zipEntry.getName();
						if (decodedNames.containsKey(name)) {
							name = (String) decodedNames.get(name);
						}
						File unCompressFile = new File(UnZipProgressDialogEx.this.destDir + "/" + name);
						if (unCompressFile.exists()) {
							count++;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			return !running || verifiedCount == count;
		}

		/**
		 * Same check for ArchiveReader headers, using each header's file name as stored, without
		 * the decodedNames lookup.
		 */
		private boolean verifyFileHeaders(List<FileHeader> entryList) {
			int count = 0;
			int verifiedCount = entryList.size();

			try {
				for (int i = 0; i < entryList.size() && running; i++) {
					FileHeader zipEntry = entryList.get(i);
					if (zipEntry != null) {
						File unCompressFile = new File(UnZipProgressDialogEx.this.destDir + "/" + zipEntry.getFileName());
						if (unCompressFile.exists()) {
							count++;
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			return !running || verifiedCount == count;
		}

		/**
		 * The count is passed separately because an Enumeration has no size; the caller supplies a
		 * fresh enumeration from the same zip file.
		 */
		private boolean verifyEntries(int totalCount, Enumeration<PasswordZipEntry> entries) {
			int count = 0;
			int verifiedCount = totalCount;

			try {
				while (entries.hasMoreElements() && running) {
					PasswordZipEntry zipEntry = entries.nextElement();
					File unCompressFile = new File(UnZipProgressDialogEx.this.destDir + "/" +  zipEntry.getName());
					if (unCompressFile.exists()) {
						count++;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			return !running || verifiedCount == count;
		}

		/**
		 * Copy loops publish an update on every fourth buffer they write.
		 */
		private final int FileUpdateInterval = 3;
		/**
		 * Drops FILE_START and FILE_UPDATE when less than 500 ms have passed since the last
		 * publish; every other event is always published and restarts the clock. With a publish at
		 * 1000 ms, an update at 1200 ms is dropped and one at 1500 ms is published.
		 */
		private void reportEvent(ProgressEvent event, Long... values) {
			if ( (ProgressEvent.FILE_UPDATE == event || ProgressEvent.FILE_START == event) &&
					(System.currentTimeMillis() - lastUpdateTime < 500))
			{
				return;
			}
			lastUpdateTime = System.currentTimeMillis();
			this.publishProgress(values);
		}

		/**
		 * The native libraries report through static listeners. The old listener is therefore
		 * cleared before this one is added, and cleared again in finally, where cancelTask also
		 * ends any native work still running. false means the extractor reported an error or
		 * threw. true covers success and a password request.
		 */
		private boolean extract7z(final String password) {
			// A stopped run returns true, so runInBackground does not turn a cancel into an error.
			if (!running)
				return true;

			archiveName = archiveFile.getName();

			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

			final SevenZipArchive szio = new SevenZipArchive();
			szio.destDir = destDir.getAbsolutePath();
			try {
				if (!szio.setArchive(archiveFile)) {
					LogUtil.d("Zipper", "7Zip 파일 압축해제 실패");
					return false;
				}
				szio.password = password;
				// Counters are reset here; totalCount later takes whatever value the native side
				// reports through onError.
				this.doneCount = 0;
				this.totalCount = 0;

				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {
					long lastValue = 0;
					final int updateInterval = 300;

					@Override
					public void onProgress(int value) {
						// Republishes only when the reported value changes, and asks the native
						// task to cancel once running is cleared.
						if (currentDone != value) {
							currentDone = value;
							reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						}
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileEnd(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						// The value n is stored both in the extractor's options and as totalCount,
						// so it becomes the denominator of the archive bar.
						szio.options = n;
						totalCount = n;
						if (!running) {
							Un7Zip.cancelTask();
						}
					}
				});
				// Without a password, result 20 is treated as a password request: needsPassword is
				// set and true is returned, so onPostExecute shows the prompt instead of an error.
				if (TextUtils.isEmpty(szio.password)) {
					int result = szio.extract();
					if (20 == result) {
						LogUtil.d("Zipper", "Enter Password:");
						szio.setOverwrite(true);
						needsPassword = true;
					} else if (result != 0) // zero for normal exit
					{
						return false;
					}
					else
					{
						// On success the per-file bar is shown full and doneCount is set to
						// totalCount, so the archive bar also reaches 100%.
						this.currentTotal = this.currentDone = 100;
						this.doneCount = this.totalCount;
						this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					}
				} else {
					// With a password, any nonzero result, 20 included, counts as failure.
					if (szio.extract() != 0) {
						LogUtil.d("Zipper", "Failed to Extract (7zip)");
						return false;
					}
					else
					{
						this.currentTotal = this.currentDone = 100;
						this.doneCount = this.totalCount;
						this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Same native flow as extract7z, with the name charset passed to the extractor. Several
		 * branches of runInBackground set extractMode to 87 and call this as their fallback.
		 */
		private boolean extractEucKrZip(final String charSet, final String password) {
			if (!running)
				return true;

			archiveName = archiveFile.getName();

			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

			final EucKrZipExtractor ezio = new EucKrZipExtractor();
			ezio.destDir = destDir.getAbsolutePath();
			try {
				if (!ezio.setArchive(archiveFile)) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}
				ezio.password = password;
				ezio.charset = charSet;
				this.doneCount = 0;
				this.totalCount = 0;

				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {
					long lastValue = 0;
					final int updateInterval = 300;

					@Override
					public void onProgress(int value) {
						if( currentDone != value ) {
							currentDone = value;
							reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						}
						if(!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						// Callbacks with an empty name are ignored, so they neither count as a
						// file nor move the bars.
						if (value == null || value.length() == 0)
							return;

						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileEnd(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						// The reported value becomes totalCount, as in extract7z.
						ezio.options = n;
						totalCount = n;
					}
				});
				if (TextUtils.isEmpty(ezio.password)) {
					int result = ezio.extract();
					if (20 == result) {
						LogUtil.d("Zipper", "Enter Password:");
						ezio.setVerbose(true);
						needsPassword = true;
					} else if ((result) != 0) // zero for normal exit
					{
						return false;
					}
					else
					{
						this.currentTotal = this.currentDone = 100;
						this.doneCount = this.totalCount;
						this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					}
				} else {
					if (ezio.extract() != 0) {
						LogUtil.d("Zipper", "Failed to Extract (7zip)");
						return false;
					}
					else {
						this.currentTotal = this.currentDone = 100;
						this.doneCount = this.totalCount;
						this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Uses ArchiveExtractor with the UnEgg listener. errorCode is an out array filled by
		 * extract, which runInBackground reads to build its message.
		 */
		private boolean extractAlzEgg(String password, final int[] errorCode) {
			if (!running)
				return true;

			archiveName = archiveFile.getName();

			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			ArchiveExtractor extract = new ArchiveExtractor();
			extract.outputDir = destDir.getAbsolutePath();
			try {
				if (!extract.loadArchiveInfo(archiveFile)) {
					LogUtil.d("Zipper", "Alz/Egg 파일 압축해제 실패");
					return false;
				}

				extract.password = password;
				// An encrypted archive without a password returns true without extracting
				// anything; needsPassword is not set here, because the caller runs checkEncrypted
				// before this call.
				if (extract.isEncrypted() && TextUtils.isEmpty(extract.password)) {
					LogUtil.d("Zipper", "Enter Password:");
					return true;
				}

				// The file count from the header is the denominator of the archive bar.
				this.totalCount = extract.fileCount;
				this.doneCount = 0;

				UnEgg.clearListener();
				UnEgg.addListener(new ExtractCallback() {

					@Override
					public void onProgress(int value) {
						currentDone = value;
						reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							UnEgg.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							UnEgg.cancelTask();
						}
					}

					@Override
					public void onFileDone(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							UnEgg.cancelTask();
						}
					}
				});

				if (!extract.extract(errorCode)) {
					// Error code 19 is treated as a password request: the password is cleared and
					// true is returned so onPostExecute prompts.
					if (errorCode[0] == 19) {
						needsPassword = true;
						UnZipProgressDialogEx.this.password = "";
						return true;
					} else {
						LogUtil.d("Zipper", "Failed to Extract (Alz/Egg):");
						return false;
					}
				}
				else if( (this.doneCount = this.totalCount) != 0 ) {
					this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				}
				else {
					LogUtil.d("Zipper", "Failed to Extract (Alz/Egg):");
					return false;
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					UnEgg.clearListener();
					UnEgg.cancelTask();
				}catch(Exception e) {}
			}

			return true;
		}

		/**
		 * The first two bytes must be 'B' and 'Z'. They are already consumed when fin is handed to
		 * CBZip2InputStream. The output name drops the last extension, so "notes.txt.bz2" becomes
		 * "notes.txt", then made unique within destDir. A name without a dot, or ending in one, is
		 * kept whole.
		 */
		private void extractBz2() throws Exception {
			if (!running)
				return;

			// The name charset is recorded here, although the bz2 stream itself carries no file
			// names.
			charset = encoding;

			archiveName = archiveFile.getName();

			FileInputStream fin = new FileInputStream(archiveFile);
			int b1 = fin.read();
			int b2 = fin.read();
			if (b1 != 'B' || b2 != 'Z') {
				fin.close();
				throw new Exception("Invalid bz2 file");
			}

			// The extension is dropped before FileUtil.getUniqueFileName picks a free name in
			// destDir, so an existing file is not overwritten.
			String archiveFileName = this.archiveName;
			int idx = archiveFileName.lastIndexOf('.');
			if (idx >= 0 && idx < archiveFileName.length() - 1) {
				archiveFileName = archiveFileName.substring(0, idx);
			}

			archiveFileName = FileUtil.getUniqueFileName(archiveFileName, "", destDir);

			File extractFile = new File(destDir, archiveFileName);
			if (!extractFile.exists()) {
				CBZip2InputStream isBzip2 = new CBZip2InputStream(fin, true);
				// totalCount starts at 1 and is incremented again after the file, so the final
				// report shows 2 of 2.
				this.totalCount = 1;
				this.doneCount = 0;
				int count = 0;
				int flag = FileUpdateInterval;
				if (running) {
					OutputStream fout = null;
					try {
						fout = new FileOutputStream(extractFile);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, extractFile.getParentFile().getAbsolutePath())) {
							try {
								fout = LollipopFileMgr.getOutputStreamForFileCopy(this.context, extractFile.getParentFile(), extractFile.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}
					try {
						// Copies until the decompressor returns -1 or running is cleared,
						// reporting on every fourth buffer.
						while (((count = isBzip2.read(buffer1)) != -1) && running) {
							fout.write(buffer1, 0, count);
							this.currentDone += count;
							if ( flag++ >= FileUpdateInterval ) {
								reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
								flag = 0;
							}
						}
						isBzip2.close();
					} finally
					{
						isBzip2.close();
						fout.close();
					}
					this.doneCount++;
					this.totalCount++;
					reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				}
				this.doneCount = this.totalCount;
				reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			}
		}

		/**
		 * Native extraction through ZipArchive. Unlike extractZip, doneCount is counted in
		 * onFileEnd rather than onFileStart, and totalCount starts at 1 until onError reports a
		 * value.
		 */
		private boolean extractZipArchive() {
			if (!running)
				return true;

			archiveName = archiveFile.getName();

			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

			final ZipArchive archive = new ZipArchive();
			archive.destDir = destDir.getAbsolutePath();
			try {
				if (!archive.setArchive(archiveFile)) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}

				this.doneCount = 0;
				this.totalCount = 1;

				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {

					@Override
					public void onProgress(int value) {
						// The value is stored without a change check, so each callback may
						// publish, subject to reportEvent's throttle.
						currentDone = value;
						reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						if (value == null || value.length() == 0)
							return;

						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileEnd(String value) {
						doneCount++;
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if(!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						archive.options = n;
						totalCount = n;
					}
				});

				// Only a result of 0 counts as success; there is no password-request case on this
				// path.
				if (archive.extract() == 0) {
					this.currentTotal = this.currentDone = 100;
					this.doneCount = this.totalCount;
					this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				} else {
					LogUtil.d("Zipper", "Failed to Extract (7zip)");
					return false;
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Mirrors extractBz2 through GZIPInputStream, without a magic-byte check here. For
		 * "data.tar.gz" the output name is "data.tar", or a unique variant of it within destDir.
		 */
		private void extractGzip() throws IOException {
			if (!running)
				return;

			charset = encoding;

			archiveName = archiveFile.getName();

			String archiveFileName = archiveName;
			int idx = archiveFileName.lastIndexOf('.');
			if (idx >= 0 && idx < archiveFileName.length() - 1) {
				archiveFileName = archiveFileName.substring(0, idx);
			}

			archiveFileName = FileUtil.getUniqueFileName(archiveFileName, "", destDir);

			File extractFile = new File(destDir, archiveFileName);
			if (!extractFile.exists()) {
				GZIPInputStream isZip = new GZIPInputStream(new FileInputStream(archiveFile));
				this.totalCount = 1;
				this.doneCount = 0;
				int count = 0;
				int flag = FileUpdateInterval;
				if (running) {
					OutputStream fout = null;
					try {
						fout = new FileOutputStream(extractFile);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, extractFile.getParentFile().getAbsolutePath())) {
							try {
								fout = LollipopFileMgr.getOutputStreamForFileCopy(this.context, extractFile.getParentFile(), extractFile.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}
					try {
						while (((count = isZip.read(buffer1)) != -1) && running) {
							fout.write(buffer1, 0, count);
							this.currentDone += count;
							if ( flag++ >= FileUpdateInterval) {
								reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
								flag = 0;
							}
						}
						isZip.close();
					} finally {
						isZip.close();
						fout.close();
					}
					this.doneCount++;
					this.totalCount++;
					reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				}
				this.doneCount = this.totalCount;
				reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			}
		}

		/**
		 * The entry count comes from CustomArchiveHeader, which is closed before the entry stream
		 * is opened on the same file. CustomArchiveEntry.charsetName is static, so it is set
		 * before any entry is read. IOExceptions are logged and the method returns false.
		 */
		private boolean extractCustomArchive() {
			if (!running)
				return true;

			// All four counters start at 0, and no START event is sent for this format.
			this.currentDone = this.currentTotal = this.doneCount = this.totalCount = 0;
			archiveName = archiveFile.getName();
			CustomArchiveInput cai = null;
			try {
				CustomArchiveEntry.charset = encoding;
				CustomArchiveHeader header = new CustomArchiveHeader(archiveFile);
				// The header is closed before a second stream is opened on the same file for the
				// entries.
				this.totalCount = header.getEntryCount();
				header.close();
				cai = new CustomArchiveInput(new FileInputStream(archiveFile));
				CustomArchiveEntry zipEntry = null;
				while (((zipEntry = cai.getNextEntry()) != null) && running) {
					this.doneCount++;
					this.currentDone = 0;
					this.currentTotal = zipEntry.getSize();
					this.currentName = zipEntry.getName();
					this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					String itemName = zipEntry.getName();

					// An entry's path names its subfolder under destDir; an empty or null path
					// writes straight into destDir.
					String parentPath = zipEntry.getPath();
					String directory = null;
					if (parentPath != null && parentPath.length() > 0) {
						directory = UnZipProgressDialogEx.this.destDir + File.separator + parentPath;
					} else {
						directory = UnZipProgressDialogEx.this.destDir.getAbsolutePath();
					}

					// Both the folder and the final file are checked against destDir, since either
					// the path or the name could leave it.
					File dir = checkEntryPath(new File(directory));
					if (!dir.exists() || !dir.isDirectory()) {
						if (!FileMgr.createFolder(UnZipProgressDialogEx.this.context, dir.getParentFile(), dir.getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}

					File unCompressFile = checkEntryPath(new File(directory, itemName));

					OutputStream out = null;
					try {
						out = new FileOutputStream(unCompressFile);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
							try {
								out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, unCompressFile.getParentFile(), unCompressFile.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}
					try {
						int count = 0;
						int flag = FileUpdateInterval;
						while (((count = cai.read(buffer1)) != -1) && running) {
							out.write(buffer1, 0, count);
							this.currentDone += count;
							if (flag++ >= FileUpdateInterval) {
								reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
								flag = 0;
							}
						}

						// 1 of 1 shows the per-file bar at 100% regardless of the entry's real
						// size.
						this.currentTotal = this.currentDone = 1;
						this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					} catch (IOException e) {
						LogUtil.e(e);
						// Rethrown so the outer catch logs it and the method returns false, after
						// the finally closes out.
						throw e;
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			} catch (IOException e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					if (cai != null)
						cai.close();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Sets extractMode to 87 before the call, so stopTask and onPostExecute cancel the Un7Zip
		 * task; a failure becomes an exception carrying error_extract_file.
		 */
		private boolean extractSevenZipFallback() throws Exception {
			if (!running)
				return true;

			extractMode = 87;
			if (!extractEucKrZip(encoding, password))
				throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));

			return true;
		}

		/**
		 * Native zip extraction through ZipExtractor. When deleteAfterUnCompress is true,
		 * archiveFile is deleted only after a result of 0.
		 */
		private boolean extractZip(boolean deleteAfterUnCompress) {
			if (!running)
				return true;

			// Views may be touched only on the main thread, so the title reset is posted to the
			// main handler; it is skipped if the run has already stopped.
			ImageViewerApp.instance.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!running)
						return;
					titleView.setText(R.string.msg_read_archive_header);
				}
			});

			archiveName = archiveFile.getName();

			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

			final ZipExtractor zio = new ZipExtractor();
			zio.destDir = destDir.getAbsolutePath();
			try {
				if (!zio.setArchive(archiveFile)) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}

				this.doneCount = 0;
				// totalCount starts at 1 and is replaced by the value onError reports, if any.
				this.totalCount = 1;

				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {

					@Override
					public void onProgress(int value) {
						currentDone = value;
						reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						if (value == null || value.length() == 0)
							return;

						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileEnd(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						zio.options = n;
						totalCount = n;
					}
				});

				// Only 0 counts as success; every other result logs and returns false.
				int result = zio.extract();

				if (result == 0) {
					this.currentTotal = this.currentDone = 100;
					this.doneCount = this.totalCount;
					this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
					if (deleteAfterUnCompress) {
						archiveFile.delete();
					}
				} else {
					LogUtil.d("Zipper", "Failed to Extract (7zip)");
					return false;
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Reads the tar entries sequentially with UTF-8 names and streams each file out as its
		 * entry is reached.
		 */
		private void extractTar() throws IOException {
			if (!running)
				return;

			archiveName = archiveFile.getName();
			charset = "UTF-8";

			TarInputStream tis = new TarInputStream(new FileInputStream(archiveFile), charset);
			// totalCount starts one ahead of doneCount, and both are incremented per entry, so the
			// bar stays just short of full while running; at the end doneCount is set equal to
			// totalCount.
			this.totalCount = 1;
			this.doneCount = 0;

			try {
				TarEntry entry = null;
				while (((entry = tis.getNextEntry()) != null) && running) {
					// Each entry path is checked against destDir before any folder or file is
					// created.
					File destPath = checkEntryPath(new File(destDir, entry.getName()));
					File destParent = destPath.getParentFile();

					this.currentDone = 0;
					this.currentTotal = entry.getSize();
					this.currentName = destPath.getName();
					this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);


					// The parent folder is created first, so a file entry listed before its folder
					// entry can still be written.
					if( !destParent.exists() ) {
						if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, destParent.getParentFile(), destParent.getName()) )
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}

					if (entry.isDirectory()) {
						if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, destPath.getParentFile(), destPath.getName()) )
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					} else {
						OutputStream out = null;
						try {
							out = new FileOutputStream(destPath);
						} catch (FileNotFoundException e) {
							LogUtil.e(e);
							if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, destPath.getParentFile().getAbsolutePath())) {
								try {
									out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, destPath.getParentFile(), destPath.getName());
								} catch (Exception ex) {
									LogUtil.e(ex);
								}
							}
						}

						SizeLimiterInputStream sis = null;
						try {
							// Wraps the shared tar stream with the entry's size as its limit, so
							// this loop reads only the current entry's data.
							sis = new SizeLimiterInputStream(tis, entry.getSize());

							int count = 0;
							int flag = FileUpdateInterval;
							while (((count = sis.read(buffer1)) != -1) && running) {
								out.write(buffer1, 0, count);
								this.currentDone += count;
								if (flag++ >= FileUpdateInterval) {
									reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
									flag = 0;
								}
							}
							sis.close();
						} finally {
							if (sis != null)
								sis.close();
							out.close();
						}

						try {
							// A missing modification time leaves the file's creation time.
							if (entry.getModTime() != null) {
								destPath.setLastModified(entry.getModTime().getTime());
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}

					this.doneCount++;
					this.totalCount++;
					this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				}
			} finally {
				tis.close();
			}

			this.doneCount = this.totalCount;
			this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
		}

		/**
		 * Same entry handling as extractTar on top of a bzip2 stream. The magic bytes are read and
		 * checked here because CBZip2InputStream receives the stream after them.
		 */
		private void extractTarBz2() throws Exception {
			if (!running)
				return;

			archiveName = archiveFile.getName();
			charset = "UTF-8";

			FileInputStream fin = new FileInputStream(archiveFile);
			int b1 = fin.read();
			int b2 = fin.read();
			if (b1 != 'B')
				throw new Exception("Invalid bz2 file");
			if (b2 != 'Z')
				throw new Exception("Invalid bz2 file");

			TarInputStream tis = new TarInputStream(new CBZip2InputStream(fin, true), charset);
			this.totalCount = 1;
			this.doneCount = 0;
			try {

			TarEntry entry = null;
			while (((entry = tis.getNextEntry()) != null) && running) {
				File destPath = checkEntryPath(new File(destDir, entry.getName()));
				File destParent = destPath.getParentFile();

				this.currentDone = 0;
				this.currentTotal = entry.getSize();
				this.currentName = destPath.getName();
				this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

				if( !destParent.exists() ) {
					if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, destParent.getParentFile(), destParent.getName()) )
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				}

				if (entry.isDirectory()) {
					if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, destPath.getParentFile(), destPath.getName()) )
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				} else {
					OutputStream out = null;
					try {
						out = new FileOutputStream(destPath);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, destPath.getParentFile().getAbsolutePath())) {
							try {
								out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, destPath.getParentFile(), destPath.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}

					SizeLimiterInputStream sis = null;
					try {
						sis = new SizeLimiterInputStream(tis, entry.getSize());

						int count = 0;
						int flag = FileUpdateInterval;
						while (((count = sis.read(buffer1)) != -1) && running) {
							out.write(buffer1, 0, count);
							this.currentDone += count;
							if (flag++ >= FileUpdateInterval) {
								reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
								flag = 0;
							}
						}
						sis.close();
					} finally {
						if (sis != null)
							sis.close();
						out.close();
					}
				}

				this.doneCount++;
				this.totalCount++;

				this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			}
			} finally {
				tis.close();
			}

			this.doneCount = this.totalCount;
			this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
		}

		/**
		 * Same entry handling as extractTar on top of GZIPInputStream.
		 */
		private void extractTarGz() throws IOException {
			if (!running)
				return;

			archiveName = archiveFile.getName();
			charset = "UTF-8";

			TarInputStream tis = new TarInputStream(new GZIPInputStream(new FileInputStream(archiveFile)), charset);
			this.totalCount = 1;
			this.doneCount = 0;
			try {

			TarEntry entry = null;
			while (((entry = tis.getNextEntry()) != null) && running) {
				File destPath = checkEntryPath(new File(destDir, entry.getName()));
				File destParent = destPath.getParentFile();

				this.currentDone = 0;
				this.currentTotal = entry.getSize();
				this.currentName = destPath.getName();
				this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

				if( !destParent.exists() ) {
					if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, destParent.getParentFile(), destParent.getName()) )
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				}

				if (entry.isDirectory()) {
					if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, destPath.getParentFile(), destPath.getName()) )
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				} else {
					OutputStream out = null;
					try {
						out = new FileOutputStream(destPath);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, destPath.getParentFile().getAbsolutePath())) {
							try {
								out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, destPath.getParentFile(), destPath.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}

					SizeLimiterInputStream sis = null;
					try {
						sis = new SizeLimiterInputStream(tis, entry.getSize());

						int count = 0;
						int flag = FileUpdateInterval;
						while (((count = sis.read(buffer1)) != -1) && running) {
							out.write(buffer1, 0, count);
							this.currentDone += count;
							if (flag++ >= FileUpdateInterval) {
								reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
								flag = 0;
							}
						}
						sis.close();
					} finally {
						if (sis != null)
							sis.close();
						out.close();
					}
				}

				this.doneCount++;
				this.totalCount++;
				this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			}
			} finally {
				tis.close();
			}

			this.doneCount = this.totalCount;
			this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
		}

		/**
		 * Two stages. The native extractor unpacks into StoragePaths.tempDeleteDir, and the first
		 * file it starts is remembered. If that file is non-empty, it replaces archiveFile and
		 * extractZip(true) unpacks it into destDir, deleting it on success; on a failure it is
		 * deleted here. archiveFile stays pointed at that file for the rest of the dialog's life.
		 */
		private boolean extractZipToTemp() {
			if (!running)
				return true;

			File appTempDir = new File(StoragePaths.tempDeleteDir);
			if (!appTempDir.exists()) {
				appTempDir.mkdirs();
			}
			// If mkdirs failed and no folder exists, nothing is extracted and the caller reports
			// an error.
			if (!appTempDir.isDirectory()) {
				return false;
			}

			this.archiveName = archiveFile.getName();
			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);


			final ZipFileExtractor zio = new ZipFileExtractor();
			zio.destDir = appTempDir.getAbsolutePath();
			try {
				if (!zio.setArchivePath(archiveFile.getAbsolutePath())) {
					LogUtil.d("Zipper", "Zip 파일 압축해제 실패");
					return false;
				}

				this.doneCount = 0;
				this.totalCount = 1;

				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {

					@Override
					public void onProgress(int value) {
						currentDone = value;
						reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						if (value == null || value.length() == 0)
							return;

						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}

						// Only the first started file is remembered: setFile is called while
						// getFile() is still null, and that file becomes the second-stage archive.
						File dir = new File(zio.destDir);
						if(dir.exists() && dir.isDirectory() && zio.getFile() == null) {
							File temp = new File(dir, value);
							zio.setFile(temp);
						}
					}

					@Override
					public void onFileEnd(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						zio.options = n;
						totalCount = n;
					}
				});

				int result = zio.extract();

				if (result == 0) {
					this.currentTotal = this.currentDone = 100;
					this.doneCount = this.totalCount;
					// The first stage ends with FILE_END, not COMPLETE; extractZip sends COMPLETE
					// for the second stage.
					this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

					File file = zio.getFile();
					if (file != null && file.exists() && file.isFile()) {
						long size = file.length();
						// An empty or missing first file skips the second stage, and the method
						// still returns true.
						if (size > 0) {
							UnZipProgressDialogEx.this.archiveFile = new File(file.getAbsolutePath());
							this.currentTotal = this.currentDone = this.doneCount = 0;
							this.totalCount = 1;
							reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
							if (!extractZip(true)) {
								UnZipProgressDialogEx.this.archiveFile.delete();
								return false;
							}
						}
					}
				} else {
					LogUtil.d("Zipper", "Failed to Extract (7zip)");
					return false;
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		/**
		 * Native RAR extraction through UnRar. headerEncd goes into the extractor's options; the
		 * listener stores any onError value in rarOption for a later retry.
		 */
		private boolean extractRar(final String password, final int headerEncd) {
			if (!running)
				return true;

			archiveName = archiveFile.getName();

			this.reportEvent(ProgressEvent.START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			final RarArchive rario = new RarArchive();
			rario.destDir = destDir.getAbsolutePath();
			try {
				if (!rario.setArchive(archiveFile)) {
					LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
					return false;
				}
				rario.password = password;
				rario.options = headerEncd;

				this.doneCount = 0;
				this.totalCount = 0;

				UnRar.clearListener();
				UnRar.addListener(new ISevenNotify() {

					@Override
					public void onProgress(int value) {
						if( currentDone != value ) {
							currentDone = value;
							reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						}
						if (!running) {
							UnRar.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						if ( value == null || value.length() == 0 )
							return;

						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							UnRar.cancelTask();
						}
					}

					@Override
					public void onFileEnd(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							UnRar.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						rario.options = n;
						totalCount = n;
						rarOption = n;
					}
				});
				int result = rario.extract();
				// Result 20 without a password asks for one; with a password it is a failure.
				if (20 == result) {
					if (TextUtils.isEmpty(rario.password)) {
						needsPassword = true;
						UnZipProgressDialogEx.this.password = "";
						return true;
					} else {
						LogUtil.d("Zipper", "Failed to Extract (rar)");
						return false;
					}
				} else if (result != 0) {
					LogUtil.d("Zipper", "Failed to Extract (rar)");
					return false;
				}
				else {
					this.currentTotal = this.currentDone = 100;
					this.doneCount = this.totalCount;
					this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				}
			}
			catch (Exception e) {
				LogUtil.e(e);
				return false;
			}
			finally {
				try {
					UnRar.clearListener();
					UnRar.cancelTask();
				}catch(Exception e) {}
			}

			return true;
		}

		private boolean extractRarSeven(final String password) {
			if (!running)
				return true;

			// rar part1/part2 파일중 하나를 선택한 것인지...체크
			archiveName = archiveFile.getName();
			try {
				// Redirects a later volume to the first one. For /sd/a.part3.rar: idx is at
				// ".rar", partIdx at ".part3", their distance is 6 (the minimum accepted is 5),
				// the text between is "part3", so 3 > 1 and /sd/a.part1.rar is used if that file
				// exists.
				String archivePath = archiveFile.getAbsolutePath();
				int idx = archivePath.lastIndexOf('.');
				if (idx > 0) {
					String fileName = archivePath.substring(0, idx);
					if (fileName.length() > 0) {
						int partIdx = fileName.lastIndexOf('.');
						if (partIdx > 0 && (idx - partIdx) >= 5) {
							fileName = archivePath.substring(partIdx + 1, idx);

							if (fileName.startsWith("part")) {
								String inString = fileName.substring("part".length());
								// A suffix that is not a number, as in "partX", throws; the catch
								// logs it and archiveFile stays as chosen.
								int part = Integer.parseInt(inString);
								if (part > 1) {
									String realFileName = "part1";
									String realFilePath = archivePath.substring(0, partIdx) + "." + realFileName + ".rar";
									File realFile = new File(realFilePath);
									if( realFile.exists() && realFile.isFile() ) {
										// This changes the dialog's archiveFile, so later runs and
										// the password retry use the first volume too.
										archiveFile = realFile;
									}
								}
							}
						}
					}
				}
			}catch(Exception e) {
				LogUtil.e(e);
			}

			// This path starts with FILE_START rather than START.
			this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
			final SevenZipExtractor rario = new SevenZipExtractor();
			rario.destDir = destDir.getAbsolutePath();
			try {
				if (!rario.setArchive(archiveFile)) {
					LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
					return false;
				}
				rario.password = password;
				this.doneCount = 0;
				this.totalCount = 0;

				Un7Zip.clearListener();
				Un7Zip.addListener(new ISevenNotify() {

					@Override
					public void onProgress(int value) {
						if( currentDone != value ) {
							currentDone = value;
							reportEvent(ProgressEvent.FILE_UPDATE, currentTotal, currentDone, totalCount, doneCount);
						}
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileStart(String value) {
						if ( value == null || value.length() == 0 )
							return;

						doneCount++;
						currentDone = 0;
						currentTotal = 100;
						currentName = value;
						reportEvent(ProgressEvent.FILE_START, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFileEnd(String value) {
						currentDone = currentTotal;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						if (!running) {
							Un7Zip.cancelTask();
						}
					}

					@Override
					public void onFilesListed(String[] results) {

					}

					@Override
					public void onError(int n) {
						rario.options = n;
						totalCount = n;
					}
				});
				// The start time separates slow failures from quick ones. A failure after 2000 ms
				// or more is final; a quicker one, for example after 800 ms, retries through
				// extractRar with an empty password and option 0 and sets rarRetry, so a later
				// password run also uses extractRar.
				long t1 = System.currentTimeMillis();
				int result = rario.extract();
				if (20 == result) {
					if (TextUtils.isEmpty(rario.password)) {
						needsPassword = true;
						return true;
					} else {
						LogUtil.d("Zipper", "Failed to Extract (rar)");
						return false;
					}
				} else if (result == 0) {
					this.currentTotal = this.currentDone = 100;
					this.doneCount = this.totalCount;
					this.reportEvent(ProgressEvent.COMPLETE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				} else {
					LogUtil.d("Zipper", "Failed to Extract (rar)");
					long t2 = System.currentTimeMillis();
					if( (t2 - t1) >= 2000 ) {
						return false;
					}
					rarRetry = true;
					UnZipProgressDialogEx.this.password = "";
					return extractRar("", 0);
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					Un7Zip.clearListener();
					Un7Zip.cancelTask();
				} catch (Exception e) {
				}
			}

			return true;
		}

		@SuppressWarnings("unchecked")
		private boolean extractZipScan(boolean[] needsPassword) throws IOException {
			if (!running)
				return true;

			List<ZipEntry> entryList = new ArrayList<ZipEntry>();
			List<DateTimeFolder> listForLastModified = new ArrayList<DateTimeFolder>();
			archiveName = archiveFile.getName();

			ZipFile zipFile = new ZipFile(archiveFile);
			try {
				Enumeration<ZipEntry> entries = zipFile.getEntries();
				boolean UTF8Encoding = false;
				while (entries.hasMoreElements() && running) {
					ZipEntry zipEntry = entries.nextElement();
					entryList.add(zipEntry);
					LogUtil.d("Zipper", zipEntry.getName());
					// The flag is overwritten for each entry, so it ends up holding the last
					// entry's UTF-8 name bit.
					UTF8Encoding = zipEntry.getGeneralPurposeBit().usesUTF8ForNames();
					if( zipEntry.getGeneralPurposeBit().usesEncryption() ) {
						needsPassword[0] = true;
						ZipFile.closeQuietly(zipFile);
						entryList.clear();
						UnZipProgressDialogEx.this.needsPassword = true;
						UnZipProgressDialogEx.this.password = "";
						return true;
					}
				}

				// Without that bit, names are decoded again with the dialog's encoding into
				// decodedNames. For a charset other than UTF-8, an entry that fails to decode
				// falls back to decoding its raw bytes as UTF-8.
				if (!UTF8Encoding && running) {
					charset = UnZipProgressDialogEx.this.encoding;
					LogUtil.d("Zipper", "encoding-->"+charset);
					final boolean useUTF8 = "UTF-8".equalsIgnoreCase(charset);
					try {
						ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding(charset);

						if (useUTF8) {
							for (int i = 0; i < entryList.size() && running; i++) {
								ZipEntry zipEntry = entryList.get(i);
								decodedNames.put(zipEntry.getName(), zipEncoding.decode(zipEntry.getRawName()));
							}
						} else {
							for (int i = 0; i < entryList.size() && running; i++) {
								ZipEntry zipEntry = entryList.get(i);
								try {
									decodedNames.put(zipEntry.getName(), zipEncoding.decode(zipEntry.getRawName()));
								} catch (Exception e) {
									LogUtil.e(e);
									decodedNames.put(zipEntry.getName(), new String(zipEntry.getRawName(), "UTF-8"));
								}
							}
						}
						// An archive with no entries throws the damaged-header message, which the
						// catch below turns into a false return.
						if ((entryList.size() <= 0) && running) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.msg_get_damaged_archive_header));
						}
					} catch (Exception e) {
						LogUtil.e(e);
						ZipFile.closeQuietly(zipFile);
						entryList.clear();
						return false;
					}
				}

				this.totalCount = entryList.size();
				this.doneCount = 0;
				// Each entry resets the per-file counters before extraction, so the per-file bar
				// restarts at 0.
				for (int i = 0; i < entryList.size() && running; i++) {
					this.doneCount++;
					this.currentDone = 0;
					this.currentTotal = 0;
					extractZipEntry(zipFile, entryList.get(i), listForLastModified);
				}

				// Folder times are applied only after every file is written, because writing into
				// a folder changes its modification time; the folders are sorted by
				// DateTimeFolder's own ordering first.
				if (running) {
					if (verifyExtracted(entryList)) {
						someNotExtracted = false;
					} else {
						someNotExtracted = true;
					}
					if (running && listForLastModified.size() > 0) {
						Collections.sort(listForLastModified);
						for(DateTimeFolder ef : listForLastModified ) {
							ef.applyLastModified();
						}
					}
				}
			} finally {
				ZipFile.closeQuietly(zipFile);
				entryList.clear();
				listForLastModified.clear();
			}

			return true;
		}

		/**
		 * Same steps as extractZipEntry for a PasswordZipFile. There is no decodedNames lookup,
		 * because the file is opened with the charset, and the entry ends with FILE_END rather
		 * than COMPLETE.
		 */
		private void extractPasswordZipEntry(PasswordZipFile zipFile, PasswordZipEntry zipEntry, List<DateTimeFolder> list) throws IOException {
			String outputName = zipEntry.getName();
			boolean isDirectory = outputName.endsWith("/");
			this.currentName = outputName;
			this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

			File unCompressFile = checkEntryPath(new File(UnZipProgressDialogEx.this.destDir + "/" +  outputName));
			LogUtil.d("Zipper", "unCompressFile:"+unCompressFile);

			// A name ending in "/" counts as a folder even when the entry does not mark itself as
			// a directory.
			if (!zipEntry.isDirectory() &&!isDirectory) {
				if (!unCompressFile.getParentFile().exists()) {
					if(!FileMgr.createFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getParentFile(), unCompressFile.getParentFile().getName()))
						throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					if( list.size() < DateTimeFolder.MAX_FOLDERS ) {
						list.add(new DateTimeFolder(list.size(), zipEntry.getTime(), unCompressFile.getParentFile()));
					}
				}

				this.currentTotal = zipEntry.getSize();
				OutputStream out = null;
				try {
					out = new FileOutputStream(unCompressFile);
				} catch (FileNotFoundException e) {
					LogUtil.e(e);
					if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile().getAbsolutePath())) {
						try {
							out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, unCompressFile.getParentFile(), unCompressFile.getName());
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
					if (out == null) {
						try {
							unCompressFile = FileUtil.convertToValidFileName(outputName, UnZipProgressDialogEx.this.destDir, true);
							out = new FileOutputStream(unCompressFile);
						} catch (Exception ex) {
							LogUtil.e(ex);
						}
					}
				}
				InputStream is = zipFile.getInputStream(zipEntry);
				int count = 0;
				int flag = FileUpdateInterval;
				// Reading through the password zip stream decrypts with the password set on
				// zipFile.
				while ((count = is.read(buffer1)) > 0 && running) {
					out.write(buffer1, 0, count);
					this.currentDone += count;

					if( flag++ >= FileUpdateInterval ) {
						reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
						flag = 0;
					}
				}
				is.close();
				out.close();

				try {
					if (zipEntry.getTime() > 0) {
						unCompressFile.setLastModified(zipEntry.getTime());
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			} else {
				if(!FileMgr.createFolder(UnZipProgressDialogEx.this.context, unCompressFile.getParentFile(), unCompressFile.getName()))
					throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
				if (list.size() < DateTimeFolder.MAX_FOLDERS) {
					list.add(new DateTimeFolder(list.size(), zipEntry.getTime(), unCompressFile));
				}
			}

			this.currentTotal = this.currentDone = 100;
			this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
		}

		@SuppressWarnings("unchecked")
		private void extractPasswordZip() throws IOException {
			if (!running)
				return;

			this.archiveName = archiveFile.getName();

			PasswordZipFile zipFile = new PasswordZipFile(archiveFile);

			PasswordZipEntry zipEntry = null;
			Enumeration<PasswordZipEntry> entries = zipFile.getEntries();
			boolean UTF8Encoding = false;
			boolean encrypted = false;
			int totalCount = 0;
			while (entries.hasMoreElements() && running) {
				zipEntry = entries.nextElement();
				if (!UTF8Encoding) {
					// general purpose bit 11: names are UTF-8
					UTF8Encoding = zipEntry.getGeneralPurposeBit().usesUTF8ForNames();
				}
				if (!encrypted && zipEntry.getGeneralPurposeBit().usesEncryption()) {
					encrypted = true;
				}
				totalCount++;
			}

			if (!encrypted || !running) {
				zipFile.close();
				this.extractStandardZip();
				return;
			}

			List<DateTimeFolder> listForLastModified = new ArrayList<DateTimeFolder>();
			try {
				// Without the UTF-8 bit, the file is reopened with the dialog's encoding, so the
				// names are decoded with it.
				if (!UTF8Encoding) {
					zipFile.close();
					charset = UnZipProgressDialogEx.this.encoding;
					zipFile = new PasswordZipFile(archiveFile, charset);
				}
				// A wrong password leads to the ZipPasswordException that runInBackground maps to
				// the password_miss message.
				zipFile.setPassword(UnZipProgressDialogEx.this.password, charset);

				this.totalCount = totalCount;
				this.doneCount = 0;

				entries = zipFile.getEntries();
				while (entries.hasMoreElements() && running) {
					this.doneCount++;
					this.currentDone = 0;
					this.currentTotal = 0;
					extractPasswordZipEntry(zipFile, entries.nextElement(), listForLastModified);
				}

				if (running) {
					// A fresh enumeration is used for the check, because the extraction loop
					// consumed the previous one.
					if (verifyEntries((int) this.totalCount, zipFile.getEntries())) {
						someNotExtracted = false;
					} else {
						someNotExtracted = true;
					}
					if (running && listForLastModified.size() > 0) {
						Collections.sort(listForLastModified);
						for(DateTimeFolder ef : listForLastModified ) {
							ef.applyLastModified();
						}
					}
				}
			} finally {
				zipFile.close();
				listForLastModified.clear();
			}
		}

		@SuppressWarnings("unchecked")
		private boolean extractStandardZip() throws IOException {
			if (!running)
				return true;

			List<ZipEntry> entryList = new ArrayList<ZipEntry>();
			List<DateTimeFolder> listForLastModified = new ArrayList<DateTimeFolder>();
			archiveName = archiveFile.getName();

			ZipFile zipFile = new ZipFile(archiveFile);

			try {
				Enumeration<ZipEntry> entries = zipFile.getEntries();
				boolean UTF8Encoding = false;
				while (entries.hasMoreElements() && running) {
					ZipEntry zipEntry = entries.nextElement();
					entryList.add(zipEntry);
					LogUtil.d("Zipper", zipEntry.getName());
					UTF8Encoding = zipEntry.getGeneralPurposeBit().usesUTF8ForNames();
				}

				if (!UTF8Encoding && running) {
					if( TextUtils.isEmpty(UnZipProgressDialogEx.this.encoding) ) {
						UnZipProgressDialogEx.this.encoding = "UTF-8";
					}
					charset = UnZipProgressDialogEx.this.encoding;
					LogUtil.d("Zipper", "encoding-->"+charset);
					final boolean useUTF8 = "UTF-8".equalsIgnoreCase(charset);
					try {
						ZipEncoding zipEncoding = ZipEncodingHelper.getZipEncoding(charset);

						if (useUTF8) {
							for (int i = 0; i < entryList.size() && running; i++) {
								ZipEntry zipEntry = entryList.get(i);
								decodedNames.put(zipEntry.getName(), zipEncoding.decode(zipEntry.getRawName()));
							}
						} else {
							for (int i = 0; i < entryList.size() && running; i++) {
								ZipEntry zipEntry = entryList.get(i);
								try {
									decodedNames.put(zipEntry.getName(), zipEncoding.decode(zipEntry.getRawName()));
								} catch (Exception e) {
									LogUtil.e(e);
									decodedNames.put(zipEntry.getName(), new String(zipEntry.getRawName(), "UTF-8"));
								}
							}
						}
						if ((entryList.size() <= 0) && running) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.msg_get_damaged_archive_header));
						}
					} catch (Exception e) {
						LogUtil.e(e);
						ZipFile.closeQuietly(zipFile);
						entryList.clear();
						return false;
					}
				}

				this.totalCount = entryList.size();
				this.doneCount = 0;
				for (int i = 0; i < entryList.size() && running; i++) {
					this.doneCount++;
					this.currentDone = 0;
					this.currentTotal = 0;
					extractZipEntry(zipFile, entryList.get(i), listForLastModified);
				}

				if (running) {
					if (verifyExtracted(entryList)) {
						someNotExtracted = false;
					} else {
						someNotExtracted = true;
					}
					if (running && listForLastModified.size() > 0) {
						Collections.sort(listForLastModified);
						for(DateTimeFolder ef : listForLastModified ) {
							ef.applyLastModified();
						}
					}
				}
			} finally {
				ZipFile.closeQuietly(zipFile);
				entryList.clear();
				listForLastModified.clear();
			}

			return true;
		}

		/**
		 * Runs extractReader without reading compression codes.
		 */
		private boolean extractArchive(ArchiveReader archive, boolean usePassword) {
			return extractReader(archive, usePassword, null);
		}

		/**
		 * Extracts through ArchiveReader headers. When errorCode is given, it receives the
		 * compression method code of the last file entry reached, which mode 94 compares with 14
		 * to pick its fallback.
		 */
		private boolean extractReader(ArchiveReader archive, boolean usePassword, int[] errorCode) {
			if (!running)
				return true;

			archiveName = archiveFile.getName();
			charset = encoding;
			LogUtil.d("Zipper", "encoding-->"+charset);
			archive.setFileNameCharset(charset);
			if (usePassword) {
				archive.setPassword(password);
			}
			final List<FileHeader> fileHeaders;
			try {
				// Failing to read the headers returns false before any file is touched.
				fileHeaders = archive.getFileHeaders();
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			}
			List<DateTimeFolder> entryList = new ArrayList<DateTimeFolder>();

			this.totalCount = fileHeaders.size();
			this.doneCount = 0;
			ZipInputStream is = null;
			OutputStream os = null;
			try {
				for (int i = 0; (i < fileHeaders.size()) && running; i++) {
					FileHeader fh = fileHeaders.get(i);
					// A null header is thrown into the outer catch, which returns false.
					if (fh == null) {
						throw new Exception("fileheader is null. Shouldn't be here");
					}
					this.doneCount++;
					this.currentDone = 0;
					this.currentTotal = 0;
					java.io.File fileToExtract = checkEntryPath(new File(UnZipProgressDialogEx.this.destDir + "/" +  fh.getFileName()));
					this.currentName = fileToExtract.getName();
					this.reportEvent(ProgressEvent.FILE_START, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

					if (fh.isDirectory()) {
						if(!FileMgr.createFolder(UnZipProgressDialogEx.this.context, fileToExtract.getParentFile(), fileToExtract.getName()))
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						if(entryList.size() < DateTimeFolder.MAX_FOLDERS) {
							entryList.add(new DateTimeFolder(entryList.size(), fh.getLastModifiedTimeEpoch(), fileToExtract));
						}
						// Folder entries are shown as complete right away and skip the stream part
						// of the loop.
						currentTotal = currentDone = 100;
						reportEvent(ProgressEvent.FILE_END, currentTotal, currentDone, totalCount, doneCount);
						continue;
					}
					java.io.File dir = fileToExtract.getParentFile();
					if (!dir.exists()) {
						if(!FileMgr.createFolder(UnZipProgressDialogEx.this.context, dir.getParentFile(), dir.getName()))
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						if(entryList.size() < DateTimeFolder.MAX_FOLDERS) {
							entryList.add(new DateTimeFolder(entryList.size(), fh.getLastModifiedTimeEpoch(), fileToExtract.getParentFile()));
						}
					}

					// The code is written before the entry's stream is opened, so it still holds
					// this entry's code if opening or reading fails.
					if( errorCode != null ) {
						errorCode[0] = fh.getCompressionMethod().getCode();
					}

					is = archive.getInputStream(fh, buffer2);
					try {
						// The input is opened with buffer2 just above; the output falls back in
						// the same steps as extractZipEntry.
						os = new FileOutputStream(fileToExtract);
					} catch (FileNotFoundException e) {
						LogUtil.e(e);
						os = null;
						if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, fileToExtract.getParentFile().getAbsolutePath())) {
							try {
								os = LollipopFileMgr.getOutputStreamForFileCopy(this.context, fileToExtract.getParentFile(), fileToExtract.getName());
							} catch (Exception ex) {
								LogUtil.e(ex);
								os = null;
							}
						}
						if (os == null) {
							try {
								fileToExtract = FileUtil.convertToValidFileName(fh.getFileName(), UnZipProgressDialogEx.this.destDir, true);
								os = new FileOutputStream(fileToExtract);
							} catch (Exception ex) {
								LogUtil.e(ex);
							}
						}
					}

					// currentTotal is set to the uncompressed size after both streams are open, so
					// percent is done bytes over that size.
					this.currentTotal = entrySize(fh);
					int count = 0;
					int flag = FileUpdateInterval;
					while (((count = is.read(buffer1)) != -1) && running) {
						os.write(buffer1, 0, count);
						this.currentDone += count;
						if( flag++ >= FileUpdateInterval ) {
							reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
							flag = 0;
						}
					}
					this.currentTotal = this.currentDone = 100;
					reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);

					// Both streams are closed and set to null, so the finally below does not close
					// them a second time.
					closeStreams(is, os);
					is = null;
					os = null;

					try {
						// EntryTimes applies the header's times to the written file; a failure is
						// only logged.
						EntryTimes.apply(fh, fileToExtract);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}

				if (running) {
					if (verifyFileHeaders(fileHeaders)) {
						someNotExtracted = false;
					} else {
						someNotExtracted = true;
					}
					if (running && entryList.size() > 0) {
						Collections.sort(entryList);
						for(DateTimeFolder fe : entryList ) {
							fe.applyLastModified();
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			} finally {
				try {
					closeStreams(is, os);
				} catch (IOException e) {
					LogUtil.e(e);
				}
				fileHeaders.clear();
				entryList.clear();
			}
			return true;
		}

		/**
		 * The first call marks needsRestart and reads a static Un7Zip field to load the class. If
		 * that throws, preferencesLoaded is set and false is returned, and so is every later call;
		 * if it succeeds, later calls return true. Without an app instance the answer is true.
		 */
		private boolean isNativeReady() {
			if (ImageViewerApp.instance != null) {
				if (!ImageViewerApp.instance.needsRestart) {
					ImageViewerApp.instance.needsRestart = true;
					try {
						// reading a static field forces the Un7Zip class to initialize
						int result = Un7Zip.RESULT_KSUCCESS;
						return true;
					} catch (Exception e) {
						LogUtil.e(e);
						ImageViewerApp.instance.preferencesLoaded = true;
					} catch (java.lang.Error e) {
						LogUtil.e(e);
						ImageViewerApp.instance.preferencesLoaded = true;
					}
					return false;
				}
				else if (ImageViewerApp.instance.preferencesLoaded) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Picks an extraction path from extractMode. Every outcome is left in dialog fields, and
		 * the return value is always 0. An early return of 0 with needsPassword set leads
		 * onPostExecute to the password prompt.
		 */
		protected Long runInBackground(final File... params) {
			if (this.isCancelled()) {
				return 0L;
			}

			if (TextUtils.isEmpty(encoding)) {
				encoding = "UTF-8";
			}
			try {
				// Raises the worker thread to NORM_PRIORITY + 2.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
				running = true;

				if (extractMode == 80 || extractMode == 93) {
					// A split zip already confirmed earlier goes through ArchiveReader, with the
					// password applied when the reader reports encryption.
					if (splitZip) {
						if (archiveReader == null) {
							archiveReader = new ArchiveReader(archiveFile);
						}
						archiveReader.setFileNameCharset(encoding);
						needsPassword = archiveReader.isEncrypted();
						if (needsPassword) {
							if (TextUtils.isEmpty(password)) {
								return 0L;
							}
							archiveReader.setPassword(password);
						}
						if (!extractArchive(archiveReader, needsPassword)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else {
						// Probes for split volumes only when no password is set: /sd/a.zip becomes
						// /sd/a.z01, and ArchiveReader confirms the split before the split path is
						// used.
						if (TextUtils.isEmpty(password)) {
							String fileName = archiveFile.getAbsolutePath();
							int idx = fileName.lastIndexOf(".");
							if( idx != -1 ) {
								if( fileName.length() > idx ) {
									fileName = fileName.substring(0, idx) + ".z01";
									File archiveFile2 = new File(fileName);
									if( archiveFile2.exists() ) {
										if (archiveReader == null) {
											archiveReader = new ArchiveReader(archiveFile);
										}
										archiveReader.setFileNameCharset(encoding);
										if (archiveReader.isSplitArchive()) {
											splitZip = true;
											needsPassword = archiveReader.isEncrypted();
											if (needsPassword) {
												return 0L;
											}
											if (!extractArchive(archiveReader, false))
											{
												throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
											}
										}
									}
								}
							}
						}

						// When the native library is ready and the CPU is not x86, extractEucKrZip
						// runs first. A failure after 2000 ms or more is final; a quicker one
						// retries with the Java readers, the scan without a password or
						// extractPasswordZip with one.
						if( !splitZip ) {
							boolean nativeReady = isNativeReady();
							boolean isX86 = Util.isX86Cpu();
							if( nativeReady && !isX86 ) {
								long t1 = System.currentTimeMillis();
								extractMode = 87;
								if (!extractEucKrZip(encoding, password)) {
									long t2 = System.currentTimeMillis();
									if ((t2 - t1) >= 2000) {
										throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
									}
									if (TextUtils.isEmpty(password)) {
										boolean[] needsPassword = { false };
										try {
											if (!extractZipScan(needsPassword)) {
												throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
											}
										} catch (Exception e) {
											LogUtil.e(e);
											throw e;
										}
										if (needsPassword[0]) {
											return 0L;
										}
									} else {
										extractPasswordZip();
									}
								}
							}
							else if (!TextUtils.isEmpty(password)) {
								extractPasswordZip();
							}
							else
							{
								// The scan runs, and an IllegalArgumentException from it switches
								// to extractEucKrZip; any other exception propagates to the outer
								// catch.
								boolean[] needsPassword = { false };
								try {
									if (!extractZipScan(needsPassword)) {
										throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
									}
								}catch(Exception e) {
									LogUtil.e(e);

									if( e instanceof IllegalArgumentException ) {
										extractMode = 87;
										if (!extractEucKrZip(encoding, password)) {
											throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
										}
									}
									else
									{
										throw e;
									}
								}
								if (needsPassword[0]) {
									return 0L;
								}
							}
						}
					}
				} else if (extractMode == 82 || extractMode == 92 || extractMode == 128) {
					// The first run uses extractRarSeven with no password. After a password
					// prompt, extractRar is used only if the earlier run had already fallen back
					// to it, with the saved rarOption.
					if (!needsPassword) {
						if (!extractRarSeven("")) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else {
						if( rarRetry ) {
							if( !extractRar(password, rarOption) )
								throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						else
						{
							if (!extractRarSeven(password))
								throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
				} else if (extractMode == 81) {
					extractJar();
				} else if (extractMode == 83) {
					extractTar();
				} else if (extractMode == 84) {
					extractTarGz();
				} else if (extractMode == 85) {
					// A failure whose error code is 0x12 gets the
					// error_extract_splitfile_for_lack_files text appended to the toast message.
					int[] errorCode = new int[1];
					if (!TextUtils.isEmpty(password)) {
						if (!extractAlzEgg(password , errorCode)) {
							// alz or egg 확장자 조각 다중 파일 압축해제시 누락 얘러 처리
							String errorMsg = UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file);
							if(errorCode[0] == 0x12)
								errorMsg += "( "+UnZipProgressDialogEx.this.context.getString(R.string.error_extract_splitfile_for_lack_files)+" )";

							throw new Exception(errorMsg);
						}
					} else {
						// Without a password, checkEncrypted runs first; an encrypted archive
						// returns here so onPostExecute asks for a password.
						if (checkEncrypted()) {
							return 0L;
						}
						if (!extractAlzEgg(password, errorCode)) {
							// alz or egg 확장자 조각 다중 파일 압축해제시 누락 얘러 처리
							String errorMsg = UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file);
							if(errorCode[0] == 0x12)
								errorMsg += "( "+UnZipProgressDialogEx.this.context.getString(R.string.error_extract_splitfile_for_lack_files)+" )";

							throw new Exception(errorMsg);
						}
					}
				} else if (extractMode == 88) {
					// The native route goes through extractSevenZipFallback; otherwise the archive
					// is read in Java by extractCustomArchive.
					boolean nativeReady = isNativeReady();
					boolean isX86 = Util.isX86Cpu();
					if (nativeReady && !isX86) {
						extractSevenZipFallback();
					} else {
						if (!extractCustomArchive()) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
				} else if (extractMode == 89) {
					extractGzip();
				} else if (extractMode == 90) {
					// The native route runs the two-stage extractZipToTemp; otherwise the file is
					// read in Java as tar inside bzip2.
					boolean nativeReady = isNativeReady();
					boolean isX86 = Util.isX86Cpu();
					if (nativeReady && !isX86) {
						if (!extractZipToTemp()) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else {
						extractTarBz2();
					}
				} else if (extractMode == 91) {
					// The native route uses ZipArchive; otherwise the single compressed file is
					// written out by extractBz2.
					boolean nativeReady = isNativeReady();
					boolean isX86 = Util.isX86Cpu();
					if (nativeReady && !isX86) {
						if (!extractZipArchive()) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					} else {
						extractBz2();
					}
				} else if (extractMode == 86) {
					if (!extract7z(password)) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (extractMode == 87) {
					if (!extractEucKrZip(encoding, password)) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (extractMode == 35) {
					// UTF-8 is forced here, overriding the encoding passed to show().
					encoding = "UTF-8";
					if (!extractStandardZip()) {
						throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
					}
				} else if (extractMode == 94) {
					// ArchiveReader path; the password, when needed and known, is set on the
					// reader before extraction.
					if (archiveReader == null) {
						archiveReader = new ArchiveReader(archiveFile);
					}
					archiveReader.setFileNameCharset(encoding);
					needsPassword = archiveReader.isEncrypted();
					if (needsPassword) {
						if (TextUtils.isEmpty(password)) {
							return 0L;
						}
						archiveReader.setPassword(password);
					}
					int[] errorCode = new int[1];
					if (!extractReader(archiveReader, false, errorCode)) {
						// Only compression code 14 leads to the extractEucKrZip fallback; any
						// other failure becomes the generic error.
						if (errorCode[0] != 14) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						extractMode = 87;
						if (!extractEucKrZip(encoding, password)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
					}
				} else if (extractMode == 95 || extractMode == 0) {
					// A known password uses extractPasswordZip; otherwise the scan either extracts
					// or stops for a password.
					if (!TextUtils.isEmpty(password)) {
						extractPasswordZip();
					} else {
						boolean[] needsPassword = { false };
						if (!extractZipScan(needsPassword)) {
							throw new Exception(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						if (needsPassword[0]) {
							return 0L;
						}
					}
				}

				scratchClose();
				failed = false;
			}catch(ZipPasswordException e) {
				failed = true;
				errorMessage = UnZipProgressDialogEx.this.context.getString(R.string.password_miss);
				LogUtil.e(e);
			}catch (Exception e) {
				failed = true;
				errorMessage = e.getMessage();
				// For modes 80 and 87, a message containing "offset" in any case is replaced by
				// msg_archive_file_is_corrupted. The 80 branch may already have switched the mode
				// to 87.
				if ((extractMode == 80 || extractMode == 87) &&
					StringUtils.isNotNull(errorMessage) && errorMessage.toLowerCase().contains("offset")) {
					errorMessage = UnZipProgressDialogEx.this.context.getString(R.string.msg_archive_file_is_corrupted);
				}
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				failed = true;
				errorMessage = ImageViewerApp.getInstance().getString(R.string.mgif_gif_complete_err);
				LogUtil.e(e);
				DeviceUtil.SystemGc();
			} finally {
				// The name map is cleared and the scratch stream closed whatever the outcome, so a
				// retry starts empty.
				decodedNames.clear();
				try {
					scratch.close();
				} catch (IOException e) {
					LogUtil.e(e);
				}
			}

			return 0L;
		}

		/**
		 * Renders the four progress values. Names over 30 characters show as "..." plus their last
		 * 30 characters. values[0]=200 and values[1]=50 give 25%, shown as "name (25)%";
		 * values[2]=10 and values[3]=4 give 40%, shown as "archive (4/10)".
		 */
		protected void updateProgress(Long... values) {
			super.onProgressUpdate(values);

			if (this.stopped || this.isCancelled()) {
				return;
			}
			String currentNameText = "";
			// Strings are compared by reference, so the text is rebuilt whenever a different
			// String object is assigned, even one with equal content.
			if( lastNameShown != currentName ) {
				lastNameShown = currentName;
				if( currentName != null && currentName.length() > 30 ) {
					lastNameText = "..." + lastNameShown.substring(lastNameShown.length() - 30);
				}
				else
				{
					lastNameText = lastNameShown;
				}
				currentNameText = lastNameText;
			} else {
				currentNameText = lastNameText;
			}

			String item1Text = "";
			if( values[0].longValue() > 0 ) {
				// The "reading header" title is hidden once a per-file total above 0 arrives.
				if( titleView.getVisibility() != View.GONE ) {
					titleView.setVisibility(View.GONE);
				}
				double item1Percent = ((double)values[1].longValue() / (double)values[0].longValue()) * 100.0;
				// A negative ratio is clamped to 0 before it reaches the bar.
				if( item1Percent < 0.0 ) {
					item1Percent = 0;
				}

				progressBar1.setProgress((int)item1Percent);
				item1Text = String.format("%s (%d)%%", currentNameText, (int)item1Percent);
			}
			infoText1.setText(item1Text);

			String archiveNameText = "";
			if( lastArchiveShown != archiveName ) {
				lastArchiveShown = archiveName;
				if( archiveName != null && archiveName.length() > 30 ) {
					archiveNameText = "..." + lastArchiveShown.substring(lastArchiveShown.length() - 30);
				}
				else
				{
					archiveNameText = lastArchiveShown;
				}
				this.archiveNameText = archiveNameText;
			} else {
				archiveNameText = this.archiveNameText;
			}

			String item2Text = "";
			// The archive bar and its text update only while totalCount is above 0; otherwise the
			// text line is cleared.
			if ( values[2] > 0) {
				double item2Percent = ((double) values[3] / (double) values[2]) * 100.0;
				progressBar2.setProgress((int) item2Percent);
				item2Text = String.format("%s (%d/%d)", archiveNameText, values[3], values[2]);
			}
			infoText2.setText(item2Text);
		}

		@Override
		protected Long doInBackground(final File... params) {
			return runInBackground(params);
		}

		/**
		 * Extracts with java.util.jar.JarFile, taking totalCount from jar.size(). Every file's
		 * parent folder goes through FileMgr.createFolder and into the timestamp list, up to
		 * MAX_FOLDERS.
		 */
		public void extractJar() throws IOException {
			if (!running)
				return;

			this.archiveName = archiveFile.getName();
			List<DateTimeFolder> listForLastModified = new ArrayList<DateTimeFolder>();

			final JarFile jar = new JarFile(archiveFile);
			this.totalCount = jar.size();
			this.doneCount = 0;

			try {
				final Enumeration<JarEntry> enumEntries = jar.entries();
				while (enumEntries.hasMoreElements() && running) {
					this.doneCount++;
					this.currentDone = 0;
					this.currentTotal = 100;
					java.util.zip.ZipEntry entry = enumEntries.nextElement();
					this.currentName = entry.getName();

					// File entries replace the per-file total of 100 with the entry's size; folder
					// entries keep 100 of 0.
					if (!entry.isDirectory()) {
						this.currentTotal = entry.getSize();
						File file = checkEntryPath(new File(destDir, entry.getName()));
						if (!FileMgr.createFolder(UnZipProgressDialogEx.this.context, file.getParentFile().getParentFile(), file.getParentFile().getName())) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						if( listForLastModified.size() < DateTimeFolder.MAX_FOLDERS ) {
							listForLastModified.add(new DateTimeFolder(listForLastModified.size(), entry.getTime(), file.getParentFile()));
						}

						final InputStream is = jar.getInputStream(entry);
						OutputStream out = null;
						try {
							out = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							LogUtil.e(e);
							if (LollipopFileMgr.isSecondExternalSDFolder(UnZipProgressDialogEx.this.context, file.getParentFile().getAbsolutePath())) {
								try {
									out = LollipopFileMgr.getOutputStreamForFileCopy(this.context, file.getParentFile(), file.getName());
								} catch (Exception ex) {
									LogUtil.e(ex);
								}
							}
						}
						int count = 0;
						int flag = FileUpdateInterval;
						while (((count = is.read(buffer1)) != -1) && running) {
							out.write(buffer1, 0, count);
							this.currentDone += count;
							if ( flag++ >= FileUpdateInterval ) {
								reportEvent(ProgressEvent.FILE_UPDATE, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
								flag = 0;
							}
						}

						// The output is flushed before both streams close, and the entry time is
						// applied afterwards, when above 0.
						out.flush();
						is.close();
						out.close();

						try {
							if (entry.getTime() > 0) {
								file.setLastModified(entry.getTime());
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					} else {
						File file = checkEntryPath(new File(destDir, entry.getName()));
						if( !FileMgr.createFolder(UnZipProgressDialogEx.this.context, file.getParentFile(), file.getName()) ) {
							throw new IOException(UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file));
						}
						if( listForLastModified.size() < DateTimeFolder.MAX_FOLDERS ) {
							listForLastModified.add(new DateTimeFolder(listForLastModified.size(), entry.getTime(), file));
						}
					}

					this.reportEvent(ProgressEvent.FILE_END, this.currentTotal, this.currentDone, this.totalCount, this.doneCount);
				}
				// Folder times are applied once at the end, sorted, so files written later do not
				// overwrite them.
				if ((running) && (listForLastModified.size() > 0)) {
					Collections.sort(listForLastModified);
					for(DateTimeFolder ef : listForLastModified) {
						ef.applyLastModified();
					}
				}
			} finally {
				jar.close();
				listForLastModified.clear();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			titleView.setVisibility(View.VISIBLE);
			if( extractMode != 85 && extractMode != 87 ) {
				if (buffer1 == null) {
					buffer1 = new byte[bufferSize1];
				}
				if (buffer2 == null) {
					buffer2 = new byte[bufferSize2];
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			buffer1 = null;
			buffer2 = null;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);

			running = false;
            if (extractMode == 85) {
                try {
                    UnEgg.cancelTask();
                } catch (Exception e) {
                }
            } else if (extractMode == 86) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            } else if (extractMode == 87) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            } else if (extractMode == 82) {
                try {
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                }
            }

            if (UnZipProgressDialogEx.this.context != null && UnZipProgressDialogEx.this.context instanceof Activity && ((Activity) UnZipProgressDialogEx.this.context).isFinishing()) {
                buffer1 = null;
                buffer2 = null;
                DeviceUtil.SystemGc();
                return;
            }

            // cancel() goes through onCancel, which reports null to resultCallback, and the error
            // toast follows.
            if (failed || isCancelled()) {
                try {
                    UnZipProgressDialogEx.this.cancel();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = UnZipProgressDialogEx.this.context.getString(R.string.error_extract_file);
                }
                ToastUtil.show(UnZipProgressDialogEx.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
            } else {
                // A password request with no password shows the prompt. Empty input cancels the
                // dialog; otherwise the password is stored, the old task is stopped, and a new
                // ExtractTask starts with the same archiveFile and destDir, which may have been
                // changed by an earlier run.
                if (UnZipProgressDialogEx.this.needsPassword && TextUtils.isEmpty(UnZipProgressDialogEx.this.password)) {
                    String title = UnZipProgressDialogEx.this.context.getString(R.string.msg_inputpassword);
                    title += "\n" + UnZipProgressDialogEx.this.context.getString(R.string.msg_archive_file_is_protected_password);
                    DialogHelper2.showPasswordPromptDialog(UnZipProgressDialogEx.this.context, UnZipProgressDialogEx.this.context.getString(R.string.title_inputpassword), title, "", "", true, new ResultCallback2() {
                        public void onInput(String s) {
                            try {
                                if (UnZipProgressDialogEx.this.context != null && UnZipProgressDialogEx.this.context instanceof Activity && ((Activity) UnZipProgressDialogEx.this.context).isFinishing()) {
                                    return;
                                }
                                if (TextUtils.isEmpty(s)) {
                                    UnZipProgressDialogEx.this.cancel();
                                    return;
                                }

                                UnZipProgressDialogEx.this.password = s;

                                if (extractTask != null) {
                                    extractTask.stopTask();
                                }
                                extractTask = new ExtractTask(UnZipProgressDialogEx.this.context);
                                extractTask.startTask(new File[]{archiveFile, destDir});
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }

                        @Override
                        public void run(Object o) {
                            onInput((String) o);
                        }
                    });
                } else {
                    // On success the cancel button becomes close, open is enabled, and finished is
                    // set, so either button then starts the media scan.
                    cancelBtn.setText(context.getString(R.string.close_btn));
                    openBtn.setEnabled(true);
                    finished = true;

                    if (someNotExtracted) {
                        try {
                            DialogHelper2.showErrorDialog(UnZipProgressDialogEx.this.context, UnZipProgressDialogEx.this.context.getString(R.string.notice), UnZipProgressDialogEx.this.context.getString(R.string.error_zipfile_some_file_not_extracted));
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    releaseWakeLock();
                    if (autoOpen) {
                        // autoOpen runs the open button's handler, which reports TRUE and
                        // dismisses the dialog.
                        openBtn.performClick();
                    }
                }
            }

            // The buffers are dropped on every path that reaches the end, and a garbage collection
            // is requested.
            buffer1 = null;
            buffer2 = null;
            DeviceUtil.SystemGc();
		}

		/**
		 * Acts only once. cancel(false) does not interrupt the thread, so the Java loops end
		 * through the running flag that the callers clear. The native modes are also cancelled
		 * directly, UnRar as well when mode 82 already fell back to it, and mode 85 clears the
		 * UnEgg listener before cancelling.
		 */
		public void stopTask() {
			if (!this.stopped) {
				this.stopped = true;
				this.cancel(false);
				if( extractMode == 87 || extractMode == 82 || extractMode == 92 || extractMode == 86 ) {
					try {
						Un7Zip.cancelTask();
					} catch(Exception e) {
						LogUtil.e(e);
					}
					if( extractMode == 82 ) {
						try {
							if( rarRetry ) {
								UnRar.cancelTask();
							}
						} catch(Exception e) {
							LogUtil.e(e);
						}
					}
				}
				else if( extractMode == 85 ) {
					try {
						UnEgg.clearListener();
						UnEgg.cancelTask();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}
	}
}
