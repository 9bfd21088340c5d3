/*
 * Moves the given files and folders into the recycle bin storage location while showing two
 * progress bars, one for the current entry and one for the whole job. onCreate sets running and
 * starts a usable-space check, and the move task starts only if that check reports space while
 * running is still true. The task walks each selected folder breadth-first with a queue, moves
 * every entry through a MoveTarget, and queues MediaStore deletes for moved media files, which are
 * sent in batches. The shared volatile running flag is cleared by cancel, by the cancel button or
 * when the task ends, and it is checked before each step to stop early; the outcome goes to
 * resultCallback and a toast.
 */
package org.test.flashtest.browser.dialog;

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
import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;
import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import storage.Storage;

import trashcan.task.CalculateUsableSpaceTask;

/**
 * 휴지통으로 이동하는 다이얼로그<BR>
 * 원본 파일의 media 정보 처리
 * 1. 원본 이동
 * 2. file이 존재하는지 여부 재확인
 * 3. 존재하지 않고 media scan이 필요 없으면 content provider 'media'에 삭제 요청
 * 4. 그 외에는 파일 삭제 처리를 통해 media 정보 갱신
 */
@Deprecated
public class MoveTrashCanProgressDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener,
		View.OnClickListener {

    private static final String LOG_TAG = "MoveTrashCanProgressDialog";

	/**
	 * Only in this mode does runMove move files, the result toast appear and the open button stay
	 * hidden; being a mutable static, changing it affects every instance.
	 */
	public static int TRASH_MODE = 3;

	private Context context;
	private File[] files;
	private int mode;
	private TextView infoText1;
	private TextView infoText2;
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	private Button openButton;
	private Button cancelButton;

	private boolean hasError;
	/**
	 * Written on the UI thread by cancel and the buttons, and read on the background thread
	 * between entries, hence volatile.
	 */
	private volatile boolean running;
	private boolean keepScreenOn;
	private String errorMessage;
	private int dirCount;
	private int fileCount;
	/**
	 * Maps a source path to its MoveTarget so that children are created under their parent's
	 * target; cleared when the task starts and when it finishes.
	 */
	private HashMap<String, MoveTarget> entryCache; // 현재 dialog 인스턴스에서만 사용하는 cache

	/**
	 * Becomes true only after a move that ends with no error and no cancellation, and is handed to
	 * resultCallback when a button is clicked.
	 */
	private boolean canOpen;

	private PowerManager.WakeLock wakeLock = null;
	private ResultCallback2 resultCallback;

	private MoveToTrashTask moveTask = null;
	private CalculateUsableSpaceTask spaceTask = null;
    private boolean lightTheme;

	private void releaseWakeLock()
	{
		try {
			if (this.wakeLock != null) {
				this.wakeLock.release();
				this.wakeLock = null;
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * The listener checks running so that a cancel during the space check keeps the move from
	 * starting; without space it shows a toast and closes.
	 */
	private void startSpaceCheck() {
		spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {
			@Override
			public void onSpaceChecked(boolean hasSpace) {
				if (running) {
					if (hasSpace) {
						moveTask = new MoveToTrashTask(context);
						moveTask.startTask((Void) null);
					} else {
						// show no enough space toast
						ToastUtil.show(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
						dismiss();
					}
				}
			}
		});
		spaceTask.startTask(this.files);
	}

	/**
	 * FULL_WAKE_LOCK keeps the screen on when keepScreenOn is set, otherwise only the CPU is kept
	 * awake; because the lock is not reference-counted, the single release in onStop undoes any
	 * number of acquires.
	 */
	private void acquireWakeLock()
	{
		try {
			if (this.wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (this.keepScreenOn) {
					wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:MoveTrashCanProgressDialog");
				} else {
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:MoveTrashCanProgressDialog");
				}
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Also reached through cancel() in handleResult; it stops whichever tasks exist and reports
	 * null to the callback.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (this.running) {
			this.running = false;
			if (moveTask != null) {
				moveTask.stopTask();
			}
			if (spaceTask != null) {
				spaceTask.stopTask();
			}
		}
		resultCallback.run(null);
	}

	private class MoveToTrashTask extends CommonTask<Void, Long, Long> {
		private Context context = null;
		/**
		 * doneCount and totalCount track the whole job; currentDone and currentTotal track one
		 * entry and are set to 1 and 1 for each move.
		 */
		private long doneCount;
		private long totalCount;
		private long currentDone;
		private long currentTotal;

		private String progressLabel;
		private String fileName;

		private final Storage.Location location;
		private ArrayList<ContentProviderOperation> pendingOps = new ArrayList<>();
		/**
		 * Handed to MoveTarget.move so a running move can see the stop request; stopTask and
		 * handleResult set it.
		 */
		private AtomicBoolean cancelled = new AtomicBoolean(false);
		private RecycleBinManager fileOps;

		public MoveToTrashTask(Context context) {
			this.context = context;
			this.location = Storage.Location.RECYCLE_BIN;
			this.fileOps = new RecycleBinManager();
		}

		/**
		 * 쌓인 미디어 삭제 요청을 batch mode로 처리
		 */
		private void flushPendingOps() {
			if (pendingOps.size() > 0) {
				try {
					ContentProviderResult[] res = ImageViewerApp.getInstance().getContentResolver().applyBatch(MediaStore.AUTHORITY, pendingOps);
					if (res != null && res.length > 0) {
						LogUtil.d(LOG_TAG, "" + res[0].count);
					}
				} catch (Exception ex) {
					LogUtil.e(ex);
				}
				// Cleared even when applyBatch threw, so a failed batch is dropped rather than
				// sent again.
				pendingOps.clear();
			}
		}

		/**
		 * Creates the target under the parent's cached target when the parent was prepared
		 * earlier, else with no parent, and caches it under the file's own path so its children
		 * find it.
		 */
		private MoveTarget prepareEntry(Storage.Location location, File file) {
			MoveTarget target = null;
			if (file.getParentFile() != null && entryCache.containsKey(file.getParentFile().getAbsolutePath())) {
				target = fileOps.createEntry(location, file, entryCache.get(file.getParentFile().getAbsolutePath()));
			} else {
				target = fileOps.createEntry(location, file, null);
			}
			if (target != null)
				entryCache.put(file.getAbsolutePath(), target);
			return target;
		}

		/**
		 * file tree 대상 순회하면서 중간중간 영향 받는 파일들의 media 정보도 업데이트/삭제 요청
		 */
		private boolean walkTree(File dir, MoveTarget dirTarget) throws IOException {
			if (!running)
				return false;

			LinkedList<File> dirs = new LinkedList<>();
			dirs.add(dir);
			while (dirs.size() > 0) {
				if (!running)
					return false;
				File f = dirs.removeFirst();
				File[] files = f.listFiles();

				// An empty or unlistable folder is moved as one entry; for the root folder
				// dirTarget is the argument, which moveFiles passes as null.
				if (files == null || files.length <= 0) {
					// child가 없다면 해당 directory를 커맨드 대상으로 삼는다
					if (dir != f) {
						if (f.getParentFile() != null && entryCache.containsKey(f.getParentFile().getAbsolutePath())) {
							dirTarget = entryCache.get(f.getParentFile().getAbsolutePath());
						}
						// Falls back to preparing the parent when it was never cached.
						if (dirTarget == null)
							dirTarget = prepareEntry(location, f.getParentFile());

						LogUtil.d(LOG_TAG, "2) " + f.getAbsolutePath() + " -> " + dirTarget.getTargetName());
					}
					MoveTarget target = fileOps.createEntry(location, f, dirTarget);
					if (!moveEntry(target))
						return false;

					continue;
				}

				// 하위 파일 수를 전체 개수에 더한다
				totalCount += files.length;
				// 이동시에 사용되는 새로운 경로를 매번 생성해 낸다
				dirTarget = prepareEntry(location, f);
				LogUtil.d(LOG_TAG, "1) " + f.getAbsolutePath() + " -> " + dirTarget.getTargetName());
				// Plain files move at once and subfolders wait in the queue; for example a folder
				// holding 2 files and 1 subfolder adds 3 to totalCount, and the subfolder's own
				// children are added when it is dequeued.
				for (File c : files) {
					if (c.isDirectory()) {
						// queue에 넣고 재귀호출이 아닌 loop 처리
						dirs.add(c);
					} else {
						MoveTarget target = fileOps.createEntry(location, c, dirTarget);
						if (!moveEntry(target))
							return false;
					}
					if (!running)
						return false;
				}
			}
			// Reached once the queue is empty; source folders left empty are handled by
			// deleteEmptyFolder in moveFiles.
			return true;
		}

		/**
		 * 개별 파일 대상의 media 정보 업데이트/삭제 처리 요청
		 */
		private boolean moveEntry(MoveTarget target) throws IOException {
			if (!running)
				return false;

			// Read before the move, while the source still exists, so the right counter is raised
			// afterwards.
			boolean isDir = target.getSourceFile().isDirectory();
			doneCount++;

			fileName = target.getSourceFile().getName();
			currentDone = 1;
			currentTotal = 1;
			// Values are per-entry total, per-entry done, overall total and overall done, in the
			// order updateProgress reads them.
			publishProgress(1L, currentDone, totalCount, doneCount);

			boolean success = target.move(MoveTarget.ConflictPolicy.OverWrite, this.cancelled);
			if (success) {
				try {
					if (StorageFileUtils.isMediaFile(target.getSourceFile())) {
						// 원본파일의 media 정보는 항상 삭제 처리가 필요하다
						if (!target.getSourceFile().exists() && !FileUtil.needMediaScanWhenDeletingFile()) {
							// When the source is gone and no media scan is needed, its MediaStore
							// row is removed by matching the DATA column to the old path, and the
							// delete is sent with the next batch; otherwise fileOps.deleteFile
							// handles the media record.
							Uri uri = MediaStore.Files.getContentUri("external");
							ContentProviderOperation op = ContentProviderOperation.newDelete(uri).withSelection(MediaStore.Files.FileColumns.DATA + "=?", new String[]{target.getSourceFile().getPath()}).build();
							pendingOps.add(op);
							// 최대 100개만큼 쌓이면 처리를 흘린다
							if (pendingOps.size() >= 100) {
								flushPendingOps();
							}
						} else {
							fileOps.deleteFile(target.getSourceFile());
						}
					}
				} catch (IOException ex) {
					LogUtil.e(ex);
				}
				// Only successful moves are counted, and these counts drive the result toast.
				if (isDir)
					dirCount++;
				else
					fileCount++;
			}

			return success;
		}

		private void moveFiles() throws IOException {
			boolean allowed = false;
			// Write access is checked only on the first file's parent; an empty array or a null or
			// read-only parent throws before anything moves.
			if (files.length > 0) {
				File targetFile = files[0].getParentFile();
				if (targetFile != null && targetFile.canWrite())
					allowed = true;
			}

			if (!allowed)
				throw new IOException(context.getString(R.string.msg_failed_to_move_trash));

			// update states
			currentTotal = 0;
			currentDone = 0;
			progressLabel = MoveTrashCanProgressDialog.this.context.getString(R.string.to_trash_job);
			totalCount = files.length;
			doneCount = 0;
			publishProgress(currentTotal, currentDone, totalCount, doneCount);

			boolean success = true;
			try {
				// Every item is moved in turn until running is cleared; success holds only the
				// last item's result.
				for (int i = 0; i < files.length && running; i++) {
					File targetFile = files[i];
					if (targetFile.isDirectory()) {
						success = walkTree(targetFile, null);
					} else {
						MoveTarget target = fileOps.createEntry(location, targetFile, null);
						success = moveEntry(target);
					}
					if (success) {
						// try removing
						StorageFileUtils.deleteEmptyFolder(targetFile);
					} else {
						// A failure while still running aborts the job with an error; a failure
						// caused by a stop just ends the loop.
						if (running)
							throw new IOException(context.getString(R.string.msg_failed_to_move_trash));
					}
				}
			} finally {
				// Runs even on error or stop, so deletes already queued for moved files are still
				// sent.
				flushPendingOps();
			}
			publishProgress(currentTotal, currentDone, totalCount, doneCount);
		}

		private void showResultToast() {
			// 결과를 toast로 보여주고 종료한다
			try {
				// Moving nothing counts as an error, even after a cancel.
				if (dirCount == 0 && fileCount == 0) {
					// 하나라도 이동했다면 정상, 아니면 에러
					hasError = true;
				}
				Context outerContext = MoveTrashCanProgressDialog.this.context;
				String msg;
				if (hasError) {
					msg = String.format(outerContext.getString(R.string.moved_trash_n_directories_and_n_files_and_failed), dirCount, fileCount);
				} else if (isCancelled()) {
					msg = String.format(outerContext.getString(R.string.moved_trash_n_directories_and_files_and_canceled), dirCount, fileCount);
				} else {
					msg = String.format(outerContext.getString(R.string.moved_trash_n_directories_and_n_files), dirCount, fileCount);
				}

				if (msg.length() > 0) {
					ToastUtil.show(outerContext, msg, Toast.LENGTH_SHORT);
				}
			} catch (Exception ex) {
				LogUtil.e(ex);
			}
		}

		@Override
		protected Long doInBackground(Void... params) {
			return runMove(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			handleResult(result);
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			updateProgress(values);
		}

		/**
		 * Percent is done over total times 100, cut to an int: 3 of 4 gives 75.0, shown as 75 on a
		 * bar whose max is 100.
		 */
		protected void updateProgress(Long... values) {
			super.onProgressUpdate(values);
			String info1 = "";
			String info2 = "";

			// A zero total skips the division and leaves the text empty.
			if (values[0] > 0) {
				double percent = (double) values[1] / (double) values[0] * 100.0d;
				progressBar1.setProgress((int) percent);
				info1 = String.format("%s (%d)%%", fileName, (int) percent);
			}
			infoText1.setText(info1);

			if (values[2] > 0) {
				double percent = (double) values[3] / (double) values[2] * 100.0d;
				progressBar2.setProgress((int) percent);
				info2 = String.format("%s (%d/%d)", progressLabel, values[3], values[2]);
			}
			infoText2.setText(info2);
		}

		protected void handleResult(Long result) {
			super.onPostExecute(result);
			// Setting cancelled here makes a later stopTask call do nothing.
			running = false;
			cancelled.set(true);
			cancelButton.setText(context.getString(R.string.close_btn));
			entryCache.clear();

			if (TRASH_MODE == mode) {
				showResultToast();
			}

			Context outerContext = MoveTrashCanProgressDialog.this.context;
			// On error or cancel, cancel() fires onCancel, which reports null, unless the owning
			// activity is finishing; the saved error text is then shown.
			if (hasError || isCancelled()) {
				if (outerContext == null || !(outerContext instanceof Activity) || !((Activity) outerContext).isFinishing()) {
					try {
						MoveTrashCanProgressDialog.this.cancel();
					} catch (Exception e) {
						LogUtil.e(e);
					}

					if (hasError && StringUtils.isNotNull(errorMessage)) {
						ToastUtil.show(getContext(), errorMessage, Toast.LENGTH_LONG);
					}
				}
			} else {
				// On success the open button is enabled, and in TRASH_MODE the callback gets TRUE
				// and the dialog closes.
				canOpen = true;
				openButton.setEnabled(true);

				if (TRASH_MODE == mode) {
					// refresh list
					if (outerContext == null || !(outerContext instanceof Activity) || !((Activity) outerContext).isFinishing()) {
						resultCallback.run(Boolean.TRUE);
						try {
							dismiss();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			}
		}

		/**
		 * Runs on the background thread at low priority; the returned 0L carries no meaning, and
		 * the outcome is kept in hasError, errorMessage and the counters.
		 */
		protected Long runMove(Void... params) {
			canOpen = false;
			entryCache.clear();

			try {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			} catch (Exception e) {
				LogUtil.e(e);
			}

			try {
				if (TRASH_MODE == mode) {
					moveFiles();
				}
				// Also false when mode is not TRASH_MODE and nothing was moved.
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
				// Cleared in every case so the UI-thread checks see that the work has ended.
				running = false;
			}
			return 0L;
		}

		@Override
		protected void onCancelled() {
			running = false;
			super.onCancelled();
		}

		/**
		 * cancel(false) does not interrupt the thread; the work stops by seeing the cancelled flag
		 * and the running flag, which callers clear first.
		 */
		public void stopTask() {
			if (!this.cancelled.get()) {
				this.cancelled.set(true);
				this.cancel(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is added, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmd_progressbar_dialog);

        this.lightTheme = ThemeUtil.isUsingLightTheme(getContext());

		int normalResId = DialogHelper2.getInfoIcon(0);
        int iconResId = normalResId;
        if (lightTheme) {
            iconResId = DialogHelper2.getInfoIcon(2);
        }
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);

		changeDialogWidth();

		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		openButton = (Button) findViewById(R.id.openBtn);
		openButton.setOnClickListener(this);
		openButton.setEnabled(false);
		// In TRASH_MODE the dialog closes itself on success, so there is nothing to open.
		if (TRASH_MODE == mode) {
			openButton.setVisibility(View.GONE);
		}

		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);
		progressBar1.setMax(100);
		progressBar2.setMax(100);

		// Must be set before startSpaceCheck, because its listener starts the move only while
		// running is true.
		this.running = true;
		startSpaceCheck();
		acquireWakeLock();
	}

	@Override
	protected void onStop() {
		super.onStop();

		releaseWakeLock();
	}

	/**
	 * Registers itself as the cancel listener, so a back press or cancel() reaches onCancel.
	 */
	protected MoveTrashCanProgressDialog(Context context, File[] files, int mode, ResultCallback2 resultCallback) {
		super(context, R.style.Theme_TitledDialog);
		setOnCancelListener(this);
		this.context = context;
		this.files = files;
		this.mode = mode;
		this.resultCallback = resultCallback;
		this.entryCache = new HashMap<>();
	}

	@Override
	public void onClick(View v) {
		if (openButton == v) {
			resultCallback.putExtra("OPEN_BUTTON", Boolean.TRUE);
			resultCallback.run(canOpen);
			dismiss();
		}
		// After the task ends the button reads close and running is already false, so the click
		// only reports canOpen and dismisses.
		if (cancelButton == v) {
			if (this.running) {
				this.running = false;
				if (moveTask != null) {
					moveTask.stopTask();
				}
				if (spaceTask != null) {
					spaceTask.stopTask();
				}
			}
			resultCallback.putExtra("OPEN_BUTTON", Boolean.FALSE);
			resultCallback.run(canOpen);
			dismiss();
		}
	}
}
