/*
 * Copies a file that may need root access by running cat on it through the shared root shell, and
 * streams the output into a local file while a cancellable progress dialog shows the bytes written
 * against the expected size. The activity checks the launch extras and starts FileLoadTask, which
 * writes the copy off the main thread. On success the task opens the copy in a viewer chosen from
 * the launch command and media type. The activity and the task share outputFile and the cancelled
 * flag, and onDestroy stops the running shell command.
 */
package org.test.flashtest.browser.root.ui;

import settings.AppSettings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import dk.andsen.asqlitemanager.DBViewer;

import shell.RootShellManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import command.Command;
import command.RawCommand;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.AbcEditTextUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.Urix;
import org.test.flashtest.util.Util;
import org.test.flashtest.viewer.hex.HexViewerActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import prefs.StoragePaths;

public class FileViewerAct extends MyActivity {
	/**
	 * Kept so onDestroy can stop the shell command and dismiss the dialog if loading is still
	 * running.
	 */
	private FileLoadTask task;
	/**
	 * Set by loadFile on the worker side and read by finishTask to hand the copy to a viewer.
	 */
	private File outputFile;
	/**
	 * Set once by cancelTask; loadFile reads it to decide between the closing echo and deleting
	 * the partial copy.
	 */
	private boolean cancelled;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the app's language setting again after a configuration change.
		Util.changeLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the views are built with it.
		if (AppSettings.getInstance().appTheme == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		} else if (!intent.hasExtra("intent_file_path") || !intent.hasExtra("intent_file_Size") || !intent.hasExtra("intent_media_type")) {
			finish();
			return;
		}

		int launchCmd = intent.getIntExtra("intent_launch_cmd", 0);
		String filePath = intent.getStringExtra("intent_file_path");
		long fileSize = intent.getLongExtra("intent_file_Size", 0L);
		long modifiedTime = intent.getLongExtra("intent_file_modified_time", 0L);
		int mediaType = intent.getIntExtra("intent_media_type", 0);
		String outputFilePath = intent.getStringExtra("intent_output_file_path");

		// A zero-byte source has nothing to cat, so no task is started for it.
		if (fileSize == 0L) {
			// an empty file is only opened in the text editor
			if (launchCmd == 87) {
				File outputFileHandle = new File(outputFilePath);
				if (outputFileHandle.exists()) {
					outputFileHandle.delete();
				}

				try {
					outputFileHandle.createNewFile();
				} catch (Exception e) {
					LogUtil.e(e);
					finish();
					return;
				}

				AbcEditTextUtil.openTextEditor(this, outputFileHandle, true);
			} else {
				finish();
			}
			return;
		}

		task = new FileLoadTask(launchCmd, filePath, fileSize, modifiedTime, mediaType, outputFilePath);
		// CommonTask is started with one null argument; loadFile ignores its parameters.
		task.startTask(new Void[] { null });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (task != null) {
			// Only a task still running has a live command and an open dialog; terminate(2) stops
			// the cat request.
			if (!task.finished) {
				Command command = task.request;
				if (command != null) {
					command.terminate(2);
				}
				if (task.progressDialog != null) {
					task.progressDialog.dismiss();
				}
			}
			// Marks the task finished, so any result that arrives later is dropped by finishTask.
			task.stopTask();
		}
	}

	/**
	 * file load task
	 */
	class FileLoadTask extends CommonTask {
		private int launchCmd;
		private String filePath;
		private long fileSize;
		private long modifiedTime;
		private int mediaType;
		private String outputFilePath;

		/**
		 * Raised once for each command sent to the shell (the cat request, then the echo).
		 */
		private int sequence;
		private ProgressDialog progressDialog;
		private RawCommand request;
		private boolean finished;
		/**
		 * Volatile so a write error raised inside the output callback is seen when
		 * writeRequestToFile builds its result.
		 */
		private volatile boolean writeFailed;

		public FileLoadTask(int launchCmd, String filePath, long fileSize, long modifiedTime, int mediaType, String outputFilePath) {
			this.launchCmd = launchCmd;
			this.filePath = filePath;
			this.fileSize = fileSize;
			this.modifiedTime = modifiedTime;
			this.mediaType = mediaType;
			this.outputFilePath = outputFilePath;

			this.finished = false;
			this.sequence = 0;
		}

		/**
		 * The cancelled check makes repeated presses of Cancel harmless; the command is stopped
		 * before the task is marked finished.
		 */
		private void cancelTask() {
			if (!cancelled) {
				Command command = request;
				if (command != null) {
					command.terminate(2);
				}
				stopTask();
				cancelled = true;
				progressDialog.dismiss();
			}
		}

		protected void updateProgress(Long... values) {
			// values hold bytes read and the expected size, rounded to the nearest percent; 1,500
			// of 4,000 bytes gives 37.5 + 0.5, which truncates to 38.
			int progress = (int) ((double) values[0].longValue() * 100.0d / (double) values[1].longValue() + 0.5d);
			progressDialog.setProgress(progress);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}

		protected void finishTask(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			// A task already stopped, cancelled, or whose activity is closing opens no viewer; a
			// false result also opens nothing.
			if (finished) {
				return;
			} else if (isCancelled()) {
				return;
			} else if (isFinishing()) {
				return;
			} else if (result) {
				finished = true;

				if (launchCmd == 0) {

					// the high nibble of the media type selects its category
					if (mediaType == 32) {
						Util.startSwfViewer(FileViewerAct.this, outputFile, false);
					} else if ((mediaType & 0xf0) == 16) {
						Util.startImgViewer(FileViewerAct.this, outputFile, false);
					} else if ((mediaType & 0xf0) == 48) {
						Util.startAudio(FileViewerAct.this, outputFile, false);
					} else if ((mediaType & 0xf0) == 64) {
						Util.startVideo(FileViewerAct.this, outputFile, false);
					} else if ((mediaType & 0xf0) == 80) {
						// no viewer is started for this category
					} else if (mediaType == 96 || mediaType == 97) {
						Intent textIntent = new Intent(FileViewerAct.this, ActText.class);
						textIntent.setData(Urix.fromFile(outputFile, textIntent));
						textIntent.putExtra("codefile", false);
						textIntent.putExtra("orgfile", outputFile.getAbsolutePath());
						startActivity(textIntent);
					} else if ((mediaType & 0xf0) == 96) {
						Util.startExternalTxtViewer(FileViewerAct.this, outputFile, mediaType, false);
					} else if (mediaType == 33) {
						Util.startPdfViewer(FileViewerAct.this, outputFile, false);
					} else if (mediaType == 35) {
						Util.startApk(FileViewerAct.this, outputFile, false);
					} else if (mediaType == 36) {
						Util.startHtmlViewer(FileViewerAct.this, outputFile, false);
					} else if (mediaType == 37) {
						Intent i = new Intent(FileViewerAct.this, DBViewer.class);
						i.putExtra("db", outputFile.getPath());
						i.putExtra("file_caption", filePath);
						startActivity(i);
					} else {
						Util.startRelativeViewer(FileViewerAct.this, outputFile, false);
					}

					FileViewerAct.this.finish();

				} else if (launchCmd == 87) {
					AbcEditTextUtil.openTextEditor(FileViewerAct.this, outputFile, true);
				} else if (launchCmd == 30) {
					Intent i = new Intent(FileViewerAct.this, HexViewerActivity.class);
					i.putExtra("filepath", outputFile.getPath());
					startActivity(i);
					FileViewerAct.this.finish();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			finishTask((Boolean) result);
		}

		public void stopTask() {
			if (!finished) {
				// cancel(false) does not interrupt the worker; the finished flag instead makes the
				// output callback drop further chunks.
				cancel(false);
				finished = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// No dialog is shown for an activity that is already closing.
			if (isFinishing()) {
				return;
			}

			progressDialog = ProgressDialogX.createProgressDialog(FileViewerAct.this);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setMax(100);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelTask();
				}
			});
			// The dialog cannot be dismissed by Back; only its Cancel button stops the load.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadFile((Void[]) params);
		}

		protected Boolean loadFile(Void... params) {
			if (isFinishing()) {
				return Boolean.FALSE;
			}

			// When no output path is given, the copy keeps the source's last path segment;
			// "/sdcard/a/b.txt" becomes "b.txt", and a path without '/' is used whole.
			if (!TextUtils.isEmpty(outputFilePath)) {
				outputFile = new File(outputFilePath);
			} else {
				int idx = filePath.lastIndexOf('/');
				String name = filePath.substring(idx + 1);
				File outDir = null;

				// files larger than 3 MB are not copied into the private directory
				if (fileSize > 3145728L) {
					outDir = new File(StoragePaths.rootExplorerDir);
				} else {
					outDir = getDir("TempDir", MODE_PRIVATE);
				}
				outputFile = new File(outDir, name);
			}

			// The path is escaped so spaces or shell characters in it stay part of the single cat
			// argument.
			boolean result = writeRequestToFile(new String[] { "cat " + Command.escape(filePath) }, outputFile.getAbsolutePath());
			if (result && !cancelled) {
				RootShellManager shellManager = RootShellManager.getInstance();
				StringBuilder sb = new StringBuilder();
				// After a complete copy, the overall result is whether a follow-up echo through
				// the same shell also succeeds.
				result = shellManager.exec(sequence++, new String[] { "echo Ended" }, sb, 0);
			} else {
				// remove the incomplete output file
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}

			LogUtil.d("FileViewerAct", "result=" + result);
			return result;
		}

		private boolean writeRequestToFile(String[] lines, String outputPath) {
			// Any old copy is deleted first so the new output is never appended to stale data.
			File outputFileHandle = new File(outputPath);
			if (outputFileHandle.exists()) {
				outputFileHandle.delete();
			}

			boolean error = true;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(outputFileHandle);
				final BufferedOutputStream bos = new BufferedOutputStream(fos);
				final DataOutputStream out = new DataOutputStream(bos);

				// fileSize is handed to the command as its expected size; sequence is raised once
				// more for this request.
				request = new RawCommand(sequence++, fileSize, lines) {
					@Override
					public void onTimeout() {
						LogUtil.d("FileViewerAct", "onTimeout");
					}

					@Override
					public void appendOutput(byte[] stream, int offset, int length, boolean error) {
						// Chunks that arrive after the command completes, is terminated, or the
						// task is stopped are not written.
						if (!completed && !terminated && !FileLoadTask.this.finished) {
							try {
								out.write(stream, offset, length);
								FileLoadTask.this.publishProgress(new Long[] { bytesRead, FileLoadTask.this.fileSize });
							} catch (IOException e) {
								writeFailed = true;
								LogUtil.e(e);
							}
							super.appendOutput(stream, offset, length, error);
						}
					}
				};

				RootShellManager shellManager = RootShellManager.getInstance();
				// A successful shell run still counts as a failure if any chunk failed to write.
				error = !shellManager.execute(request) || writeFailed;
				if (error) {
					LogUtil.d("FileViewerAct", "Fail (" + lines + ")");
				}
				// Only fos is closed below, so the buffered streams must be flushed here or their
				// pending bytes would be lost.
				out.flush();
			} catch (Exception e) {
				error = true;
				LogUtil.e(e);
			} finally {
				if (fos != null) {
					try {
						fos.close();

						// set output file's last modified time
						if (outputFileHandle.exists() && modifiedTime > 0) {
							outputFileHandle.setLastModified(modifiedTime);
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
			return !error;
		}
	}
}
