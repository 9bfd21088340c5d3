/*
 * Writes a zip archive of the given files and folders, reading them through a root shell via
 * RootShellManager rather than through Java file access. Folders are expanded by parsing "ls -a
 * -l" output, and each regular file's "cat" output is written straight into its zip entry,
 * recursing depth first. A two-bar dialog shows byte progress for the current file and a
 * processed/total file count, where the total grows as folders are expanded. The shared cancelled
 * flag is set by the Cancel button, by cancelling the dialog, or by shell and write errors, and
 * every recursion step and stream callback checks it. showCreateZipDialog is the entry point: it
 * asks for a name and options, then builds and starts the task.
 */
package org.test.flashtest.browser.root.task2;

import settings.AppSettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.archive.dialog.CreateZipDialog;

import dialog.ResultCallback2;

import shell.RootShellManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import command.Command;
import command.RawCommand;

import rootfile.FileEntry;
import rootfile.FileInfo;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class CreateZipTask extends CommonTask<Void, Long, Boolean> {

	private final String logTag = "CreateZipTask";

	private Activity activity;
	private File[] files;
	private String zipPath;
	private String zipFileName;
	private int compressionLevel;
	private String zipComment;
	/**
	 * Progress counters: totalFiles starts at the top-level count and grows per expanded folder,
	 * processedFiles counts every addFileToZip call including folders, and the byte pair resets
	 * for each file.
	 */
	private long totalFiles;
	private long processedFiles;
	private long currentFileSize;
	private long currentBytesDone;
	private String currentFileName;
	private String errorMessage = "";
	/**
	 * Id passed to each shell command; listDirectory and streamFileToZip post-increment it, while
	 * runCommand reuses the current value.
	 */
	private int commandCounter;
	/**
	 * cancelRequested is set only by the user, while cancelled is also set on errors and hasError
	 * marks those, so onPostExecute can skip the error toast after a user cancel.
	 */
	private boolean cancelRequested = false;
	private boolean cancelled = false;
	private boolean hasError = false;
	private ResultCallback2 callback;

	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;
	private Button openButton = null;
	private Button cancelButton = null;
	private final Dialog progressDialog;

	private RawCommand currentCommand;

	private int bufferSize = 20 * 1024;
	private byte[] buffer = null;
	private ZipOutputStream zipStream = null;
	private ArrayList pendingEntries = new ArrayList();

	public CreateZipTask(Activity activity, File[] files, String zipPath,
			int compressionLevel, String zipComment, ResultCallback2 callback) {
		this.activity = activity;
		this.files = files;
		this.zipPath = zipPath;
		this.compressionLevel = compressionLevel;
		this.zipComment = zipComment;
		this.callback = callback;

		commandCounter = 0;

		int ram = DeviceUtil.readAailableRam(activity);
		// Above 50, as returned by readAailableRam, the buffer size is 20 KiB, otherwise 4 KiB.
		if (ram > 50) {
			bufferSize = 20 * 1024;
		} else {
			bufferSize = 4 * 1024;
		}

		progressDialog = new Dialog(activity);
		progressDialog.setContentView(R.layout.cmd_progressbar_dialog);
		infoText1 = (TextView) progressDialog
				.findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) progressDialog
				.findViewById(R.id.progress1);
		infoText2 = (TextView) progressDialog
				.findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) progressDialog
				.findViewById(R.id.progress2);

		openButton = (Button) progressDialog.findViewById(R.id.openBtn);
		openButton.setVisibility(View.GONE);
		cancelButton = (Button) progressDialog.findViewById(R.id.cancelBtn);

		// Both bars run from 0 to 100 to match the percentages computed in onProgressUpdate.
		progressBar1.setMax(100);
		progressBar2.setMax(100);
		// The Cancel button and cancelling the dialog both go through cancelTask.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTask();
			}
		});
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
		progressDialog.setTitle(R.string.do_archive);
		progressDialog.show();
	}

	/**
	 * Opens the output stream, applies the comment (if non-null) and the level, then adds each
	 * top-level item with an empty prefix so it lands at the archive root. The loop stops as soon
	 * as cancelled is set. The finally block flushes and closes the stream on every path,
	 * including cancel and exceptions.
	 */
	private boolean createZip() {
		StringBuilder stringBuilder = new StringBuilder();
		boolean result = false;

		try {
			File zipFile = new File(zipPath);

			totalFiles = files.length;
			zipFileName = zipFile.getName();

			// create new ZipFile
			zipStream = new ZipOutputStream(new FileOutputStream(zipPath));
			if (zipComment != null) {
				zipStream.setComment(zipComment);
			}
			zipStream.setLevel(compressionLevel);

			// open stream and add files to zip
			for (int i = 0; i < files.length && !cancelled; i++) {
				addFileToZip(zipStream, files[i], "");
			}

			if (cancelled) {
				return false;
			}

			if (cancelled) {
				return false;
			}

			// runCommand does not toast an "Ended" reply, and its return value is not checked
			// here.
			runCommand("echo Ended", stringBuilder, 60 * 1000);

			// pseudo ok
			result = true;

			return !cancelled;
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (zipStream != null) {
				try {
					zipStream.flush();
					zipStream.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}

		// Only reached after an exception, since every normal path returns earlier, so result is
		// still false.
		return result;
	}

	/**
	 * res is emptied first so it holds only this command's output, and non-empty output other
	 * than the closing "Ended" marker is shown as a toast. This passes commandCounter without incrementing it. An exception returns false
	 * and stores its message in errorMessage.
	 */
	private boolean runCommand(String cmd, StringBuilder res, int timeout) {
		try {
			if (res.length() > 0) {
				res.delete(0, res.length());
			}
			boolean retval = RootShellManager.getInstance().exec(
					commandCounter, new String[] { cmd }, res, timeout);
			if (res.length() > 0 && !"Ended".equals(res.toString())) {
				showToastOnUiThread(res.toString());
			}
			LogUtil.d(logTag, cmd + "--> " + res.toString());
			return retval;
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Despite its name, path holds the whole shell command. Output is split on newlines with one
	 * line per element, and empty output leaves the list empty while still returning the shell's
	 * result. An exception returns false and keeps its message.
	 */
	private boolean listDirectory(String path, ArrayList listData) {
		boolean ret = false;
		try {
			listData.clear();
			StringBuilder res = new StringBuilder();
			ret = RootShellManager.getInstance().exec(commandCounter++,
					new String[] { path }, res, 120 * 1000);
			if (ret == true) {
				if (res.length() > 0) {
					String[] files = res.toString().split("\n");
					for (int i = 0; i < files.length; i++) {
						listData.add(files[i]);
					}
				}
			}
			LogUtil.d(logTag, path + "--> " + res.toString());
		} catch (Exception e) {
			LogUtil.e(e);
			errorMessage = e.getMessage();
		}
		return ret;
	}

	/**
	 * Recursive; zipPath here is the entry-name prefix inside the archive and hides the field of
	 * the same name. Example: top-level folder "docs" becomes entry "docs/", and its child "a.txt"
	 * becomes "docs/a.txt".
	 */
	private boolean addFileToZip(final ZipOutputStream zipStream, File file,
			String zipPath) throws IOException {
		if (cancelled) {
			return false;
		}
		String tempZipPath = "";
		// Counted and published before any work, so folders add to processedFiles just as files
		// do.
		processedFiles++;
		currentBytesDone = 0;
		currentFileSize = file.length();
		currentFileName = file.getName();
		publishProgress(currentFileSize, currentBytesDone, totalFiles,
				processedFiles);

		if (file.isDirectory()) {
			ArrayList<String> ls = new ArrayList<String>();
			ArrayList files = new ArrayList();

			if (zipPath.length() == 0) {
				tempZipPath = file.getName();
			} else {
				tempZipPath = zipPath + "/" + file.getName();
			}

			// The trailing slash marks a folder entry, written before listing so an empty folder
			// still appears in the archive.
			ZipEntry entry = new ZipEntry(tempZipPath + "/");
			entry.setTime(file.lastModified());
			zipStream.putNextEntry(entry);

			String filePath = Command.escape(file.getPath());
			String cmd = "ls -a -l " + filePath;
			// A failed listing sets hasError and cancelled, which also stops the caller's loops.
			if (listDirectory(cmd, ls) == false) {
				hasError = true;
				cancelled = true;
				return false;
			}
			if (ls.size() == 0) {
				LogUtil.e(logTag, "************************[check!!! -1]**********************");
			}

			if (cancelled)
				return false;
			// A single line starting with 'l' means the listed path is itself a link: the text
			// after "-> " is escaped and listed again, e.g. "... link -> /data/x" relists
			// "/data/x". Without "-> " the same path is listed again.
			if (ls.size() == 1 && ls.get(0).startsWith("l")) {
				// 서브링크 확인후 다시 읽어들임
				int idx = ls.get(0).indexOf("-> ");
				if (idx > -1) {
					filePath = Command.escape(ls.get(0).substring(idx + 3));
				}
				ls.clear();
				cmd = "ls -a -l " + filePath;
				if (listDirectory(cmd, ls) == false) {
					hasError = true;
					cancelled = true;
					return false;
				}
			}
			if (cancelled)
				return false;
			if (ls.size() == 0) {
				LogUtil.e(logTag, "************************[check!!! -2]**********************");
			}

			for (int i = 0; i < ls.size(); i++) {
				if (cancelled)
					return false;
				// Only lines starting with 'd', '-' or 'l' are parsed, so other output lines such
				// as a "total" header are skipped; ".", ".." and empty names are dropped.
				if (ls.get(i).length() > 0) {
					char cc = ls.get(i).charAt(0);
					if (cc == 'd' || cc == '-' || cc == 'l') {
						FileEntry fileEntry = new FileEntry(ls.get(i));
						if (fileEntry.isValid() == true) {
							if (!".".equals(fileEntry.getName())
									&& !"..".equals(fileEntry.getName())
									&& !TextUtils.isEmpty(fileEntry.getName())) {
								FileInfo fileInfo = new FileInfo(file, fileEntry);
								files.add(fileInfo);
							}
						}
					}
				}
			}
			if (cancelled)
				return false;
			// Raising the total here makes the file bar's denominator grow as the walk proceeds.
			totalFiles += files.size();
			for (int i = 0; i < files.size(); i++) {
				if (cancelled)
					break;
				// The child's return value is ignored; failures stop the walk through the
				// cancelled flag.
				addFileToZip(zipStream, (File) files.get(i), tempZipPath);
			}
			return true;
		} else {
			// root권한에서 생성한 파일들이라 java로 읽어들일수 없다.
			// 때문에 Shell에서 copy후 java stream을 통해 전송한다.
			if (zipPath.length() == 0) {
				tempZipPath = file.getName();
			} else {
				tempZipPath = zipPath + "/" + file.getName();
			}
			ZipEntry entry = new ZipEntry(tempZipPath);
			entry.setTime(file.lastModified());
			zipStream.putNextEntry(entry);
			// A zero-length file gets an empty entry without running cat.
			if (file.length() > 0) {
				if (streamFileToZip(file, zipStream) == false) {
					hasError = true;
					cancelled = true;
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Show a dialog that let the user specify a name for the new zip file
	 *
	 * @param folder
	 *            zip 파일이 생성될 폴더
	 * @param callback
	 *            zip 파일 생성 결과를 받을 callback
	 */
	public static void showCreateZipDialog(Activity activity, File[] files,
			final String folder, final ResultCallback2 callback) {
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(
				activity);
		String title = activity.getString(R.string.title_createzip);
		String message = activity.getString(R.string.msg_enter_new_name);
		String warningMsg = String.format(
				activity.getString(R.string.msg_warning_new_name), "/:*?<>|");
		ArrayList<String> codeStringList = new ArrayList<String>();
		String[] codeStrings = activity.getResources().getStringArray(
				R.array.ftpencoding);
		for (int i = 0; i < codeStrings.length; i++) {
			codeStringList.add(codeStrings[i]);
		}
		final String password = AppSettings.getInstance().password;
		final String confirmPassword = AppSettings.getInstance().confirmPassword;
		final int compressionLevel = AppSettings.getInstance().compressionLevel;
		final boolean multiVolume = AppSettings.getInstance().multiVolume;

		// The default name is the first file's name up to its first dot: "report.tar.gz" gives
		// "report", while "notes" or ".hidden" give "Temp". It is then made unique against
		// existing .zip names in folder. An empty files array throws here.
		String baseName = files[0].getName();
		int lastDotIndex = baseName.indexOf('.');
		baseName = (lastDotIndex > 0 && lastDotIndex < baseName.length() - 1) ? baseName
				.substring(0, lastDotIndex) : "";
		if (TextUtils.isEmpty(baseName))
			baseName = "Temp";
		baseName = FileUtil.getUniqueFileName(baseName, "." + "zip",
				new File(folder));

		StringBuilder builder = new StringBuilder();
		// Lists at most 30 names, each the last path segment after a bullet, and adds "...more..."
		// when there are more.
		for (int i = 0; i < files.length && i < 30; i++) {
			if (i > 0)
				builder.append("\n");
			String file = files[i].getPath();
			int index = file.lastIndexOf(File.separator);
			if (index > 0)
				file = file.substring(index + 1);
			builder.append("·" + " " + file);
		}
		if (files.length > 30)
			builder.append("\n...more...");

		CreateZipDialog.showDetailed(activity, new File(folder), title,
				message, baseName, warningMsg, builder.toString(),
				codeStringList, password, confirmPassword, compressionLevel,
				multiVolume, false, false, false, false, false,
				new ResultCallback2<String[]>() {
					@Override
					public void run(final String[] result) {
						// Exactly 8 fields are expected: 0 is the name, 1 the comment, 5 the
						// compression level. An empty name returns with no message.
						if (result == null || result.length != 8) {
							return;
						}
						String zipName = result[0];
						String zipComment = result[1];
						String compressionLevelString = result[5];

						if (TextUtils.isEmpty(zipName)) {
							return;
						}

						try {
							// An invalid name returns silently, as does a missing or finishing
							// activity.
							if (Util.isValidFileName(zipName) == false)
								return;
							if (activityRef == null
									|| activityRef.get() == null
									|| activityRef.get().isFinishing())
								return;

							// The extension is added here, so the dialog's name field holds only
							// the base name.
							zipName += "." + "zip";
							File destZip = new File(folder + File.separator
									+ zipName);
							// An existing target is not overwritten: a toast names it and nothing
							// is started.
							if (destZip.exists()) {
								String msg = String.format(activityRef.get()
										.getString(R.string.msg_exist_filename),
										zipName);
								ToastUtil.show(activityRef.get(), msg,
										Toast.LENGTH_SHORT);
								return;
							}

							// Level stays 0 when the field is empty or not a number; "9" gives 9,
							// "x" gives 0.
							int level = 0;
							if (!TextUtils.isEmpty(compressionLevelString)) {
								try {
									level = Integer
											.parseInt(compressionLevelString);
								} catch (Exception e) {
								}
							}

							CreateZipTask task = new CreateZipTask(activityRef
									.get(), files, destZip.getAbsolutePath(),
									level, zipComment, callback);
							task.startTask(new Void[] { null });
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				});
	}

	/**
	 * Runs "cat" on the escaped path as a RawCommand whose appendOutput writes each output chunk
	 * into the current zip entry. It also adds the chunk length to currentBytesDone and publishes
	 * progress. Returns false if execute reports failure or throws.
	 */
	private boolean streamFileToZip(File file, final ZipOutputStream stream) {
		try {
			String quotePath = Command.escape(file.getPath());
			String cmd = "cat " + quotePath;
			currentCommand = new RawCommand(commandCounter++, file.length(),
					new String[] { cmd }) {
				@Override
				public void onTimeout() {
					LogUtil.d(logTag, "onTimeout");
				}

				@Override
				public void appendOutput(byte[] bytes, int bufferIndex,
						int bytesRead, boolean error) {
					// Chunks that arrive after the command is terminated or finished, or once
					// cancelled is set, are dropped.
					if (terminated || finished) {
						return;
					}
					if (cancelled) {
						return;
					}
					try {
						stream.write(bytes, bufferIndex, bytesRead);
						currentBytesDone += bytesRead;
						publishProgress(currentFileSize, currentBytesDone,
								totalFiles, processedFiles);
					} catch (IOException e) {
						LogUtil.e(e);
						hasError = true;
						cancelled = true;
					}
					super.appendOutput(bytes, bufferIndex, bytesRead, error);
				}
			};
			if (RootShellManager.getInstance().execute(currentCommand) == false) {
				LogUtil.d(logTag, "Fail (" + cmd + ")");
				return false;
			}
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
		return true;
	}

	private void showToast(String string) {
		ToastUtil.show(activity, string, Toast.LENGTH_LONG);
	}

	/**
	 * isFinishing is checked both before posting and inside the Runnable, since the activity can
	 * finish in between.
	 */
	private void showToastOnUiThread(final String string) {
		if (activity.isFinishing())
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing())
					return;
				ToastUtil.show(activity, string, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * cancelRequested is always set; cancelling the task and dismissing the dialog happen only on
	 * the first call that finds cancelled still false.
	 */
	public void cancelTask() {
		cancelRequested = true;
		if (cancelled == false) {
			cancelled = true;
			this.cancel(false);
			progressDialog.dismiss();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return createZip();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		progressDialog.dismiss();
		buffer = null;

		// The generic error toast appears only when an error stopped the run and the user did not
		// cancel.
		if (cancelRequested == false && hasError == true) {
			ToastUtil.show(activity, "Create Zip Error", Toast.LENGTH_SHORT);
		}

		if (result) {
			if (callback != null)
				callback.run(true);

		} else {
			if (!TextUtils.isEmpty(errorMessage))
				showToast(errorMessage);
			if (callback != null)
				callback.run(false);
		}

		DeviceUtil.SystemGc();
	}

	/**
	 * progress holds the file size, bytes done, total files and processed files, in that order.
	 * Example: 2500 of 5000 bytes shows "a.txt (50)%", and 2 of 8 files shows 25% with "out.zip
	 * (2/8)". A zero size or total leaves that text empty and its bar unchanged.
	 */
	@Override
	protected void onProgressUpdate(Long... progress) {
		int percent = 0;
		String text = "";

		if (progress[0] > 0) {
			percent = (int) (((double) progress[1] / progress[0]) * 100);
			progressBar1.setProgress(percent);
			text = String.format("%s (%d)%%", currentFileName, percent);
		}
		infoText1.setText(text);

		text = "";
		if (progress[2] > 0) {
			percent = (int) (((double) progress[3] / progress[2]) * 100);
			progressBar2.setProgress(percent);
			text = String.format("%s (%d/%d)", zipFileName, progress[3],
					progress[2]);
		}
		infoText2.setText(text);
	}

}
