/*
 * Shows a progress dialog while a list of files and folders is moved into the hidden zone.
 * onCreate wires the views, sets the shared running flag, starts a free-space check and takes a
 * wake lock; a MoveTask starts only when the check reports enough space, otherwise a toast is
 * shown and the dialog closes. The task moves plain root files directly and walks directories
 * breadth-first, reusing targets already created for parent folders through a cache keyed by
 * source path, and queues MediaStore deletes for moved media files in batches. The running flag is
 * cleared by cancelling, by the cancel button and when the work ends, and every move loop checks
 * it to stop early. Progress is published as four longs and drawn on two bars, and at the end the
 * task may toast counts, call the result callback and dismiss or cancel the dialog.
 */
package pelmelix.dialog;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import app.trash.MoveTarget;

import trashcan.task.CalculateUsableSpaceTask;

import app.storage.Storage;

import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;

import app.dialog.DialogHelper2;

import dialog.ResultCallback2;

/**
 * 숨김 영역으로 파일 이동시 상태 표시 dialog
 */
@Deprecated
public class MoveToHiddenZoneProgressDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

	private static final String TAG = "MoveToHiddenZoneProgressDialog";

	/**
	 * Static, so every instance compares against the same value; when it equals action, the open
	 * button is hidden, moveRoot runs, and the result toast and auto-dismiss happen.
	 */
	public static int mode = 1;
	private int action;
	private boolean keepScreenOn; // 화면 켜짐 유지 설정
	private File[] files;
	private boolean lightTheme;

	private PowerManager.WakeLock wakeLock;

	private TextView infoText1;
	private TextView infoText2;
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	private Button cancelButton;
	private Button openButton;
	private ResultCallback2 resultCallback;
	/**
	 * Set in onCreate before the space check; cleared by cancel, the cancel button, onCancelled,
	 * runMove's finally and finishMove; every move loop and the space listener check it.
	 */
	private boolean running;
	/**
	 * True only once a move ends with no error and no cancel; the buttons pass it to the result
	 * callback.
	 */
	private boolean finished;
	private boolean hasError; // 작업중 에러 발생시
	private String errorMessage; // 작업중 에러 발생시 에러 메시지
	/**
	 * Maps a source path to the MoveTarget created for it, so children are created under the same
	 * target; cleared at the start and end of each run.
	 */
	private HashMap parentCache;
	private int directoryCount;
	private int fileCount;
	private Context context;
	private MoveTask moveTask;
	private CalculateUsableSpaceTask spaceTask;

	/**
	 * Wake lock 해제
	 */
	private void releaseWakeLock() {
		// Nulled after release so the next acquire builds a fresh lock; failures are only logged.
		try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private void startSpaceCheck() {
		spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {
			@Override
			public void onSpaceChecked(boolean spaceOk) {
				// If the dialog was cancelled while space was being checked, nothing is started
				// and no toast appears.
				if (running) {
					if (spaceOk) {
						moveTask = new MoveTask(context);
						moveTask.startTask(new Void[] { null });
					} else {
						ToastUtil.show(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
						dismiss();
					}
				}
			}
		});
		spaceTask.startTask(files);
	}

	/**
	 * Wake lock 획득하기
	 */
	private void acquireWakeLock() {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				int flags = PowerManager.PARTIAL_WAKE_LOCK;
				if (keepScreenOn) {
					// FULL_WAKE_LOCK keeps the screen on as well; otherwise only the CPU is held.
					flags = PowerManager.FULL_WAKE_LOCK;
				}
				wakeLock = pm.newWakeLock(flags, "zipper:MoveHiddenFolderProgressDialog");
				// Not reference counted, so one release frees it however many times acquire ran;
				// it is held with no timeout until onStop.
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops whichever of the two tasks exists, then reports null to the callback as the cancel
		// result.
		if (running) {
			running = false;
			if (moveTask != null) {
				moveTask.stopTask();
			}
			if (spaceTask != null) {
				spaceTask.stopTask();
			}
		}
		resultCallback.run(null);
	}

	@Override
	public void onClick(View v) {
		// Open reports finished with OPEN_BUTTON true; cancel first stops any running task, then
		// reports with OPEN_BUTTON false; both dismiss.
		if (openButton == v) {
			resultCallback.putExtra("OPEN_BUTTON", Boolean.TRUE);
			resultCallback.run(finished);
			dismiss();
		}
		if (cancelButton == v) {
			if (running) {
				running = false;
				if (moveTask != null) {
					moveTask.stopTask();
				}
				if (spaceTask != null) {
					spaceTask.stopTask();
				}
			}
			resultCallback.putExtra("OPEN_BUTTON", Boolean.FALSE);
			resultCallback.run(finished);
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);

		lightTheme = ThemeUtil.isUsingLightTheme(getContext());
		int index = 0;
		// Uses icon index 0, or index 2 under the light theme.
		index = DialogHelper2.getInfoIcon(index);
		if (lightTheme)
			index = DialogHelper2.getInfoIcon(2);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, index);

		initRoundCorner();

		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		openButton = (Button) findViewById(R.id.openBtn);
		openButton.setOnClickListener(this);
		// Stays disabled until finishMove enables it after a successful move.
		openButton.setEnabled(false);

		if (MoveToHiddenZoneProgressDialog.mode == action) {
			openButton.setVisibility(View.GONE);
		}

		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);

		// Max of 100 matches the percentages computed in updateProgress.
		progressBar1.setMax(100);
		progressBar2.setMax(100);

		// Must be true before startSpaceCheck, because the space listener starts the move only
		// while running.
		running = true;
		startSpaceCheck();
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}

	/**
	 * 생성자
	 */
	protected MoveToHiddenZoneProgressDialog() {
		super(null);
	}

	/**
	 * 파일 이동할 태스크 class
	 */
	private class MoveTask extends CommonTask {
		/**
		 * Shadows the dialog's context; the dialog passes its own context in.
		 */
		private Context context = null;
		private String currentName, progressLabel;
		private long bytesTotal, bytesDone;
		private long itemsTotal, itemsDone;
		private ArrayList pendingOperations = new ArrayList();

		private RecycleBinManager fileMover;
		private final Storage.Location zoneType;
		/**
		 * Passed to each MoveTarget.move; set by stopTask and by finishMove, so stopTask acts at
		 * most once.
		 */
		private AtomicBoolean cancelFlag = new AtomicBoolean(false);

		public MoveTask(Context context) {
			this.context = context;
			this.zoneType = Storage.Location.HIDDEN_ZONE;
			this.fileMover = new RecycleBinManager();
		}

		/**
		 * Applies all queued deletes as one MediaStore batch and logs the first result's count;
		 * the list is cleared even if the batch throws, so failed operations are not retried.
		 */
		private void flushOperations() {
			if (pendingOperations.size() > 0) {
				try {
					ContentProviderResult[] results = (ContentProviderResult[]) ImageViewerApp.getInstance().getContentResolver()
							.applyBatch(MediaStore.AUTHORITY, pendingOperations);
					if ((results != null) && (results.length > 0)) {
						LogUtil.d(TAG, results[0].count + "");
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				pendingOperations.clear();
			}
		}

		/**
		 * If the parent folder was resolved earlier, the new target is created under that cached
		 * target; e.g. after /a/b is cached, /a/b/c is placed under /a/b's target and then cached
		 * itself.
		 */
		private MoveTarget resolveEntry(final Storage.Location zone, File source) {
			MoveTarget dstEntry;

			if (source.getParentFile() != null && parentCache.containsKey(source.getParentFile().getAbsolutePath())) {
				dstEntry = fileMover.createEntry(zone, source, (MoveTarget) parentCache.get(source.getParentFile().getAbsolutePath()));
			} else {
				dstEntry = fileMover.createEntry(zone, source, null);
			}

			if (dstEntry != null) {
				parentCache.put(source.getAbsolutePath(), dstEntry);
			}

			return dstEntry;
		}

		/**
		 * 주어진 디렉토리를 이동한다.
		 */
		private boolean moveDirectory(final File source, MoveTarget dstEntry) throws IOException {
			if (!running)
				return false;

			Queue<File> queue = new LinkedList<File>();
			queue.add(source);
			while (queue.size() > 0) {
				if (!running)
					return false;
				File currFile = queue.remove();
				// An unreadable folder gives null and is handled like an empty one.
				File[] files = currFile.listFiles();
				if (files != null && files.length > 0) {
					// The root item already counts 1 in moveRoot; a folder with 3 children adds 3,
					// giving 4.
					itemsTotal += files.length;
					dstEntry = resolveEntry(zoneType, currFile);
					LogUtil.d(TAG, "1) " + currFile.getAbsolutePath() + " -> " + dstEntry.getTargetName());

					for (File entry : files) {
						if (!entry.isDirectory()) {
							if (!moveEntry(fileMover.createEntry(zoneType, entry, dstEntry))) {
								return false;
							}
						} else {
							queue.add(entry);
						}
						if (!running)
							return false;
					}
				} else {
					// An empty root keeps the dstEntry passed in, which moveRoot gives as null.
					if (source == currFile) {
						// ignore
					} else {
						// A nested empty folder goes under its parent's cached target, or a newly
						// resolved one.
						if ((currFile.getParentFile() != null) && parentCache.containsKey(currFile.getParentFile().getAbsolutePath())) {
							dstEntry = (MoveTarget) parentCache.get(currFile.getParentFile().getAbsolutePath());
						}

						if (dstEntry == null)
							dstEntry = resolveEntry(zoneType, currFile.getParentFile());

						LogUtil.d(TAG, "2) " + currFile.getAbsolutePath() + " -> " + dstEntry.getTargetName());
					}

					if (!moveEntry(fileMover.createEntry(zoneType, currFile, dstEntry))) {
						return false;
					}
				}
			}

			return true;
		}

		private boolean moveEntry(MoveTarget entry) throws IOException {
			if (!running)
				return false;

			// Both branches add one, so folders and files each count as a single item.
			boolean isDir = entry.getSourceFile().isDirectory();
			if (isDir) {
				itemsDone++;
			} else {
				itemsDone++;
			}
			currentName = entry.getSourceFile().getName();
			// Bytes are fixed at 1 of 1, so the per-item bar shows 100 for each entry: 1 / 1 * 100
			// = 100.
			bytesDone = bytesTotal = 1;

			// Publish the total progress before we start moving this entry
			publishProgress(new Long[] { bytesTotal, bytesDone, itemsTotal, itemsDone });

			boolean success = false;
			success = entry.move(MoveTarget.ConflictPolicy.OverWrite, cancelFlag);
			if (success) {
				try {
					// A failed cleanup is only logged; the entry still counts as moved.
					if (StorageFileUtils.isMediaFile(entry.getSourceFile())) {
						if (entry.getSourceFile().exists() || FileUtil.needMediaScanWhenDeletingFile()) {
							fileMover.deleteFile(entry.getSourceFile());
						} else {
							Uri targetUri = MediaStore.Files.getContentUri("external");
							ContentProviderOperation op = ContentProviderOperation.newDelete(targetUri)
									.withSelection("_data=?", new String[] { entry.getSourceFile().getPath() }).build();
							pendingOperations.add(op);
							// Flushes every 100 queued deletes; e.g. 250 media files flush at 100
							// and 200, and moveRoot's finally flushes the last 50.
							if (pendingOperations.size() >= 100) {
								flushOperations();
							}
						}
					}
				} catch (IOException e) {
					LogUtil.e(e);
				}
				if (isDir) {
					directoryCount++;
				} else {
					fileCount++;
				}
			}

			return success;
		}

		/**
		 * move the root
		 */
		private void moveRoot() throws IOException {
			// Requires at least one item whose parent exists and is writable; otherwise the
			// IOException message is later shown as a toast.
			if (files.length <= 0 || files[0].getParentFile() == null || !files[0].getParentFile().canWrite()) {
				throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
			}

			bytesTotal = bytesDone = 0;
			progressLabel = MoveToHiddenZoneProgressDialog.this.context.getString(R.string.to_hidden_cabinet);
			itemsTotal = files.length;
			itemsDone = 0;

			// Publish an initial state before we start going through items
			publishProgress(new Long[] { bytesTotal, bytesDone, itemsTotal, itemsDone });

			try {
				for (int i = 0; (i < files.length) && running; i += 1) {
					File source = files[i];
					// Only for the first item, the target folder is built as the mapped canonical
					// path plus "/.HiddenCabinet" and given a .nomedia file so media scanners skip
					// it.
					if (i == 0) {
						String targetPath = fileMover.mapPath(fileMover.canonicalPathOf(source));
						targetPath += "/.HiddenCabinet";
						if (StringUtils.isNotNull(targetPath)) {
							File targetDir = new File(targetPath);
							if (!targetDir.exists()) {
								targetDir.mkdirs();
							}
							// create ".nomedia"
							File nomedia = new File(targetDir, ".nomedia");
							if (!nomedia.exists()) {
								nomedia.createNewFile();
							}
						}
					}
					if (source.isDirectory()) {
						if (moveDirectory(source, null)) {
							StorageFileUtils.deleteEmptyFolder(source);
						} else {
							// A failure while still running aborts with an error; a failure caused
							// by cancelling just ends the loop.
							if (running) {
								throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
							}
						}
					} else {
						if (moveEntry(fileMover.createEntry(zoneType, source, null))) {
							StorageFileUtils.deleteEmptyFolder(source);
						} else {
							if (running) {
								throw new IOException(context.getString(R.string.msg_failed_to_move_hidden_cabinet));
							}
						}
					}
				}
			} finally {
				// Runs even after an exception, so deletes queued for files already moved are
				// still applied.
				flushOperations();
			}

			// Ensure the UI is updated for a final time
			publishProgress(new Long[] { bytesTotal, bytesDone, itemsTotal, itemsDone });
		}

		/**
		 * show result toast message
		 */
		private void showResultToast() {
			try {
				// Moving nothing counts as an error, and the error message takes precedence over
				// the cancelled one.
				if (directoryCount == 0 && fileCount == 0) {
					hasError = true;
				}

				Context ctx = MoveToHiddenZoneProgressDialog.this.context;
				String msg = null;
				if (hasError) {
					msg = String.format(ctx.getString(R.string.moved_hidden_n_directories_and_n_files_and_failed), directoryCount, fileCount);
				} else if (isCancelled()) {
					msg = String.format(ctx.getString(R.string.moved_hidden_n_directories_and_files_and_canceled), directoryCount, fileCount);
				} else {
					msg = String.format(ctx.getString(R.string.moved_hidden_n_directories_and_n_files), directoryCount, fileCount);
				}
				if (msg != null && msg.length() > 0) {
					ToastUtil.show(ctx, msg, Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		/**
		 * Any exception or OutOfMemoryError sets hasError and errorMessage instead of propagating;
		 * always returns 0 and clears running.
		 */
		protected Long runMove(Void... params) {
			finished = false;
			parentCache.clear();

			try {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			try {
				// When mode differs from action nothing is moved, yet the run is treated as a
				// success.
				if (MoveToHiddenZoneProgressDialog.mode == action) {
					moveRoot();
				}
				hasError = false;
			} catch (Exception e) {
				hasError = true;
				errorMessage = e.getMessage();
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				hasError = true;
				errorMessage = e.getMessage();
				LogUtil.e(e);
				DeviceUtil.SystemGc();
			} finally {
				running = false;
			}
			return 0L;
		}

		protected void finishMove(Long totalAmount) {
			super.onPostExecute(totalAmount);
			running = false;
			// Setting the flag makes any later stopTask call a no-op.
			cancelFlag.set(true);
			cancelButton.setText(context.getString(R.string.close_btn));
			parentCache.clear();
			if (MoveToHiddenZoneProgressDialog.mode == action) {
				showResultToast();
			}
			Context ctx = MoveToHiddenZoneProgressDialog.this.context;
			if (!hasError && !isCancelled()) {
				// close dialog on finish
				finished = true;
				openButton.setEnabled(true);
				if (MoveToHiddenZoneProgressDialog.mode == action) {
					// Skips the callback and dismiss when the hosting activity is already
					// finishing.
					if (ctx == null || !(ctx instanceof Activity) || !((Activity) ctx).isFinishing()) {
						resultCallback.run(Boolean.TRUE);
						try {
							dismiss();
						} catch (Exception ignore) {
							LogUtil.e(ignore);
						}
					}
				}
			} else {
				if ((ctx == null || !(ctx instanceof Activity) || !((Activity) ctx).isFinishing())) {
					try {
						// On error or cancel the dialog is cancelled, then any error message is
						// shown as a long toast.
						cancel();
					} catch (Exception ignore) {
						LogUtil.e(ignore);
					}
					if (hasError) {
						if (StringUtils.isNotNull(errorMessage)) {
							ToastUtil.show(getContext(), errorMessage, Toast.LENGTH_LONG);
						}
					}
				}
			}
		}

		/**
		 * values holds bytesTotal, bytesDone, itemsTotal and itemsDone; e.g. 3 of 12 items sets
		 * the second bar to 25 and reads "label (3/12)".
		 */
		protected void updateProgress(Long... values) {
			super.onProgressUpdate(values);

			String headerLine = "";
			String messageLine = "";

			// A zero total leaves the text empty and the bar unchanged, avoiding division by zero.
			if (values[0] > 0) {
				double per1 = ((double) values[1] / values[0]) * 100d;
				progressBar1.setProgress((int) per1);
				messageLine = String.format("%s (%d)%%", currentName, (int) per1);
			}
			infoText1.setText(messageLine);

			if (values[2] > 0) {
				double per2 = ((double) values[3] / values[2]) * 100d;
				progressBar2.setProgress((int) per2);
				headerLine = String.format("%s (%d/%d)", progressLabel, values[3], values[2]);
			}
			infoText2.setText(headerLine);
		}

		@Override
		protected void onCancelled() {
			running = false;
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgress((Long[]) values);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishMove((Long) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return runMove((Void[]) params);
		}

		/**
		 * cancel(false) does not interrupt the worker; the move stops when it sees running or
		 * cancelFlag.
		 */
		public void stopTask() {
			if (!cancelFlag.get()) {
				cancelFlag.set(true);
				cancel(false);
			}
		}
	}

}
