/*
 * Runs hidden-cabinet, trash-can and plain copy, move and delete jobs as a foreground service,
 * keeping one progress notification up while each job runs. onStartCommand turns an action string
 * into a Command, marks any earlier job cancelled, and posts the first notification, which also
 * puts the service in the foreground. It then builds a WorkInfo from the extras and attaches it to
 * the intent as "work_info" before passing the intent to the superclass; handleIntent reads that
 * WorkInfo back and hands it to the matching task class. Tasks report through handleProgress,
 * which redraws or removes notification 8, while the static currentWork is what isRunning and
 * every cancel path look at.
 */
package pelmelix.movemodule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.MyIntentService;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeprecationApiUtil;
import org.test.flashtest.util.FgsTimeoutApi35;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import settings.AppSettings;

/**
 * 숨김 보관함/휴지통 이동 및 파일 복사/이동/삭제 처리 서비스
 */
public class HiddenzoneService extends MyIntentService {

	private static final String TAG = HiddenzoneService.class.getSimpleName();

	/**
	 * Each constant's string is the Intent action that selects it; fromAction maps an action back,
	 * and both onStartCommand and handleIntent switch on the result.
	 */
	public enum Command {
		MOVE_TO_HIDDEN("move_to_hidden"), //
		RESTORE_FROM_HIDDEN("restore_from_hidden"), //
		MOVE_TO_TRASH_CAN("move_to_trashcan"), //
		RESTORE_FROM_TRASH_CAN("restore_from_trashcan"), //
		COPY_FILE("copy_file"), //
		MOVE_FILE("move_file"), //
		DELETE_FILE("delete_file"), //
		CANCEL("cancel"), //
		CANCEL_ALL("cancel_all"), //
		;

		private String value;

		private Command(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Scans the constants in declaration order and returns the first whose string equals the
		 * action exactly, e.g. "move_file" gives MOVE_FILE; an unknown action, or one
		 * StringUtils.isNotNull rejects, gives null, which both callers treat as an intent to
		 * ignore.
		 */
		public static Command fromAction(String action) {
			if (StringUtils.isNotNull(action)) {
				Command[] ar = Command.values();
				for (Command a : ar) {
					if (a.value.equals(action))
						return a;
				}
			}
			return null;
		}
	}

	/**
	 * Keys of the Intent extras that onStartCommand reads; each constant's string is the actual
	 * extra name, so senders must use getValue() rather than the constant's own name.
	 */
	public enum ExtraKey {
		CurrentFolder("current_folder"), //
		CacheFileName("cache_file"), //
		TargetFolder("target_folder"), //
		IsOverWrite("is_overwrite"), //
		IsMove("is_move"), //
		FileCopySrcFolder("src_folder"), //
		FileCopyDstFolder("dest_folder"), //
		FileCopyOverWriteMode("file_copy_overwrite"), //
		FileDeleteFolder("delete_folder"), //
		;

		private String value;

		private ExtraKey(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Describes one job and reaches handleIntent as the Serializable "work_info" extra, so every
	 * field must stay serializable. Each factory fills only the fields its command uses; the rest
	 * keep their defaults of null, 0 or false.
	 */
	public static class WorkInfo implements Serializable {
		public Command command;
		public String folder;
		public String cacheFileName;
		public String targetFolder;
		public int overwriteMode;
		/**
		 * Set by handleIntent once the runner returns; together with cancelled it decides whether
		 * isRunning still reports the job as live.
		 */
		public boolean finished;
		/**
		 * Set by the cancel paths in onStartCommand, onMessageEvent and onTimeout; an
		 * AtomicBoolean, so the flag can be set and read from different threads without extra
		 * locking.
		 */
		public AtomicBoolean cancelled = new AtomicBoolean(false);
		public boolean overwrite = false;
		public boolean move = false;

		/**
		 * Used for both COPY_FILE and MOVE_FILE; overwriteMode is stored unchanged and defaults,
		 * in onStartCommand, to AppSettings copyType.
		 */
		public static WorkInfo createFileCopy(Command cmd, String cacheFileName, String dstFolder, int overwriteMode) {
			WorkInfo workInfo = new WorkInfo();
			workInfo.command = cmd;
			workInfo.cacheFileName = cacheFileName;
			workInfo.targetFolder = dstFolder;
			workInfo.overwriteMode = overwriteMode;
			return workInfo;
		}

		/**
		 * Only the command and cache file name are set, since a delete takes no target folder.
		 */
		public static WorkInfo createDelete(Command cmd, String cacheFileName) {
			WorkInfo workInfo = new WorkInfo();
			workInfo.command = cmd;
			workInfo.cacheFileName = cacheFileName;
			return workInfo;
		}

		/**
		 * Sets the same fields as createMoveToTrash; only the command passed by the caller tells
		 * the two apart.
		 */
		public static WorkInfo createMoveToHidden(Command cmd, String folder, String cacheFileName) {
			WorkInfo workInfo = new WorkInfo();
			workInfo.command = cmd;
			workInfo.folder = folder;
			workInfo.cacheFileName = cacheFileName;
			return workInfo;
		}

		public static WorkInfo createMoveToTrash(Command cmd, String folder, String cacheFileName) {
			WorkInfo workInfo = new WorkInfo();
			workInfo.command = cmd;
			workInfo.folder = folder;
			workInfo.cacheFileName = cacheFileName;
			return workInfo;
		}

		/**
		 * folder receives the TargetFolder extra here, and overwrite is also handed separately to
		 * HiddenMoveTask by runRestoreFromHidden.
		 */
		public static WorkInfo createRestoreFromHidden(Command cmd, String folder, String cacheFileName, boolean move, boolean overwrite) {
			WorkInfo workInfo = new WorkInfo();
			workInfo.command = cmd;
			workInfo.folder = folder;
			workInfo.cacheFileName = cacheFileName;
			workInfo.move = move;
			workInfo.overwrite = overwrite;
			return workInfo;
		}

		/**
		 * Unlike the hidden-cabinet restore, no folder is set, so folder stays null for trash
		 * restores.
		 */
		public static WorkInfo createRestoreFromTrash(Command cmd, String cacheFileName, boolean move, boolean overwrite) {
			WorkInfo workInfo = new WorkInfo();
			workInfo.command = cmd;
			workInfo.cacheFileName = cacheFileName;
			workInfo.move = move;
			workInfo.overwrite = overwrite;
			return workInfo;
		}
	}

	/**
	 * Fetched lazily by showNotification or cancelNotification, whichever runs first.
	 */
	private NotificationManager notificationManager = null;
	// 현재 포그라운드 상태인지 추적
	private AtomicBoolean foregroundActive = new AtomicBoolean(false);

	/**
	 * Static, so the latest job stays visible to isRunning, getCurrentCommand and every cancel
	 * path; each new command in onStartCommand marks the previous value cancelled before replacing
	 * it.
	 */
	private static WorkInfo currentWork = null;
	// onTimeout 발생 여부
	private final AtomicBoolean timedOut = new AtomicBoolean(false);

	public HiddenzoneService() {
		super("HiddenzoneService");
	}

	/**
	 * 진행 중인 작업의 명령을 반환 (없거나 완료/취소된 경우 null)
	 */
	public static Command getCurrentCommand() {
		// A job counts as live only while it is set, not finished and not cancelled; e.g. right
		// after a CANCEL action sets cancelled, this returns null even before handleIntent marks
		// the job finished.
		if (currentWork != null && !currentWork.finished && !currentWork.cancelled.get())
			return currentWork.command;
		else
			return null;

	}

	/**
	 * Same test as getCurrentCommand, reduced to a boolean.
	 */
	public static boolean isRunning() {
		boolean ret = (currentWork != null && !currentWork.finished && !currentWork.cancelled.get());
		return ret;
	}

	/**
	 * 작업 중지 요청
	 *
	 * @param context
	 */
	public static void requestStop(Context context) {
		// Reaches onMessageEvent only while a service instance exists, because the service
		// registers with the bus in onCreate and unregisters in onDestroy.
		BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.StopHiddenzoneService));
	}

	/**
	 * 서비스에 취소 명령 전달
	 *
	 * @param context
	 */
	public static void sendCancel(Context context) {
		// Unlike requestStop, this goes through onStartCommand, so it works even when no instance
		// is registered on the bus. startService can throw, for instance when the app may not
		// start a background service, so any failure is only logged.
		try {
			Intent i = new Intent(context, HiddenzoneService.class);
			i.setAction(Command.CANCEL.getValue());
			context.startService(i);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Expects the "work_info" extra that onStartCommand attaches; when it is absent, the runner
	 * receives null and returns without doing anything.
	 */
	@Override
	protected void handleIntent(Intent intent) {
		// 포그라운드 알림은 onStartCommand에서 표시함
		if (intent == null || !StringUtils.isNotNull(intent.getAction()))
			return;

		final String action = intent.getAction();
		Command cmd = Command.fromAction(action);
		if (cmd == null)
			return;

		WorkInfo work = null;
		// CANCEL and CANCEL_ALL have no case here, so work stays null and the block at the end is
		// skipped.
		switch (cmd) {
			case RESTORE_FROM_HIDDEN:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runRestoreFromHidden(work);
				break;
			case MOVE_TO_HIDDEN:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runMoveToHidden(work);
				break;
			case RESTORE_FROM_TRASH_CAN:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runRestoreFromTrash(work);
				break;
			case MOVE_TO_TRASH_CAN:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runMoveToTrash(work);
				break;
			case COPY_FILE:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runCopy(work);
				break;
			case MOVE_FILE:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runMove(work);
				break;
			case DELETE_FILE:
				work = (WorkInfo) intent.getSerializableExtra("work_info");
				runDelete(work);
				break;
		}
		// finished is set even for a cancelled job so isRunning turns false. A job cancelled by a
		// newer command skips the detach, so the newer job's foreground notification, which shares
		// id 8, is not dropped; a job cancelled by a stop request has already left the foreground
		// through cancelNotification.
		if (work != null) {
			work.finished = true;
			// 취소되지 않은 경우에만 포그라운드 해제
			if (!work.cancelled.get()) {
				// Detaching instead of removing leaves the final End notification on screen after
				// the service leaves the foreground.
				stopForegroundNotification(false);
			}
		}
	}

	/**
	 * Removes notification 8, the id that every notify and startForeground call in this service
	 * uses, then leaves the foreground with removal so no detached copy stays behind.
	 */
	private void cancelNotification() {
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(8);
		// 알림 제거와 함께 포그라운드 해제
		stopForegroundNotification(true);
	}

	/**
	 * Each runner below does nothing for a null WorkInfo; otherwise it builds the task for its
	 * command with this service, runs it, and logs "end".
	 */
	private void runRestoreFromHidden(WorkInfo work) {
		if (work != null) {
			new HiddenMoveTask(this, work, work.overwrite).run(this);
			LogUtil.d(TAG, "end");
		}
	}

	private void runRestoreFromTrash(WorkInfo work) {
		if (work != null) {
			new TrashMoveTask(this, work, work.overwrite).run(this);
			LogUtil.d(TAG, "end");
		}
	}

	private void runMoveToHidden(WorkInfo work) {
		if (work != null) {
			new HiddenCabinetMover(this, work).moveToHidden(this);
			LogUtil.d(TAG, "end");
		}
	}

	private void runMoveToTrash(WorkInfo work) {
		if (work != null) {
			new TrashMover(this, work).moveToTrash(this);
			LogUtil.d(TAG, "end");
		}
	}

	/**
	 * COPY_FILE, MOVE_FILE and DELETE_FILE all use FileOperationJob and differ only in the method
	 * called: restart, retry and execute respectively.
	 */
	private void runCopy(WorkInfo work) {
		if (work != null) {
			FileOperationJob job = new FileOperationJob(this, work);
			job.restart(this);
			LogUtil.d(TAG, "end");
		}
	}

	private void runMove(WorkInfo work) {
		if (work != null) {
			FileOperationJob job = new FileOperationJob(this, work);
			job.retry(this);
			LogUtil.d(TAG, "end");
		}
	}

	private void runDelete(WorkInfo work) {
		if (work != null) {
			FileOperationJob job = new FileOperationJob(this, work);
			job.execute(this);
			LogUtil.d(TAG, "end");
		}
	}

	/**
	 * Registering here is what lets onMessageEvent receive the stop request posted by requestStop.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		BusProvider.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching keeps whatever notification was shown last, while the service leaves the
		// foreground.
		stopForegroundNotification(false); // 포그라운드 해제 (알림 유지)
		BusProvider.unregister(this);
	}

	/**
	 * Runs on the main thread; the lock on HiddenzoneService.class is the same one onStartCommand
	 * and onTimeout take around the cancelled flag.
	 */
	@org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusProvider.MessageEvent event) {
		// Consumed events are skipped, and the stop event is marked consumed once handled, so a
		// second delivery of the same event returns early here.
		if (event == null || event.isConsumed()) {
			return;
		}
		switch (event.mTag) {
			case StopHiddenzoneService:
				try {
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					cancelNotification();
					event.consumed();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the main thread, as Android calls onStartCommand, and prepares each job there before
	 * the intent goes to the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && StringUtils.isNotNull(intent.getAction())) {
			final String action = intent.getAction();
			// Command 값 변환
			Command cmd = Command.fromAction(action);
			if (cmd == null) {
				return super.onStartCommand(intent, flags, startId);
			}
			LogUtil.d(TAG, "command=" + cmd.value);
			// Every job command follows the same order: mark the old job cancelled, post the
			// starting notification with no progress object (an indeterminate bar) so the service
			// enters the foreground, then build the new WorkInfo from the extras and attach it
			// before the super call.
			switch (cmd) {
				case RESTORE_FROM_HIDDEN: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					showNotification(Command.RESTORE_FROM_HIDDEN, getString(R.string.hidden_cabinet), "", null);

					// 현재 작업 설정
					String cacheFilename = intent.getStringExtra(ExtraKey.CacheFileName.getValue());
					boolean overwrite = intent.getBooleanExtra(ExtraKey.IsOverWrite.getValue(), false);
					boolean move = intent.getBooleanExtra(ExtraKey.IsMove.getValue(), false);
					String targetFolder = intent.getStringExtra(ExtraKey.TargetFolder.getValue());
					currentWork = WorkInfo.createRestoreFromHidden(cmd, targetFolder, cacheFilename, move, overwrite);
					// currentWork and the "work_info" extra hold the same object here.
					intent.putExtra("work_info", currentWork);
				}
				break;
				case MOVE_TO_HIDDEN: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					showNotification(Command.MOVE_TO_HIDDEN, getString(R.string.to_hidden_cabinet), "", null);

					// 현재 작업 설정
					String title = intent.getStringExtra(ExtraKey.CurrentFolder.getValue());
					String cacheFilename = intent.getStringExtra(ExtraKey.CacheFileName.getValue());
					currentWork = WorkInfo.createMoveToHidden(cmd, title, cacheFilename);
					intent.putExtra("work_info", currentWork);
				}
				break;
				case RESTORE_FROM_TRASH_CAN: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					showNotification(Command.RESTORE_FROM_TRASH_CAN, getString(R.string.recycle_bin), "", null);

					// 현재 작업 설정
					String cacheFilename = intent.getStringExtra(ExtraKey.CacheFileName.getValue());
					boolean overwrite = intent.getBooleanExtra(ExtraKey.IsOverWrite.getValue(), false);
					boolean move = intent.getBooleanExtra(ExtraKey.IsMove.getValue(), false);
					currentWork = WorkInfo.createRestoreFromTrash(cmd, cacheFilename, move, overwrite);
					intent.putExtra("work_info", currentWork);
				}
				break;
				case MOVE_TO_TRASH_CAN: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					showNotification(Command.MOVE_TO_TRASH_CAN, getString(R.string.to_trash_job), "", null);

					// 현재 작업 설정
					String title = intent.getStringExtra(ExtraKey.CurrentFolder.getValue());
					String cacheFilename = intent.getStringExtra(ExtraKey.CacheFileName.getValue());
					currentWork = WorkInfo.createMoveToTrash(cmd, title, cacheFilename);
					intent.putExtra("work_info", currentWork);
				}
				break;
				case COPY_FILE:
				case MOVE_FILE: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					if (cmd == Command.COPY_FILE) {
						showNotification(cmd, getString(R.string.copy_job), "", null);
					} else {
						showNotification(cmd, getString(R.string.move_job), "", null);
					}

					// 현재 작업 설정
					String cacheFilename = intent.getStringExtra(ExtraKey.CacheFileName.getValue());
					String targetFolder = intent.getStringExtra(ExtraKey.FileCopyDstFolder.getValue());
					// When the sender gives no overwrite mode, the AppSettings copyType current at
					// the moment the command arrives is used.
					int overwriteMode = intent.getIntExtra(ExtraKey.FileCopyOverWriteMode.getValue(), AppSettings.getInstance().copyType);
					currentWork = WorkInfo.createFileCopy(cmd, cacheFilename, targetFolder, overwriteMode);
					intent.putExtra("work_info", currentWork);
				}
				break;
				case DELETE_FILE: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					showNotification(Command.DELETE_FILE, getString(R.string.delete_job), "", null);

					// 현재 작업 설정
					String cacheFilename = intent.getStringExtra(ExtraKey.CacheFileName.getValue());
					currentWork = WorkInfo.createDelete(cmd, cacheFilename);
					intent.putExtra("work_info", currentWork);
				}
				break;
				// Cancelling posts nothing new and builds no WorkInfo; cancelNotification removes
				// notification 8 and ends the foreground state at once.
				case CANCEL:
				case CANCEL_ALL: {
					// 작업중이던 것들은 취소함
					synchronized (HiddenzoneService.class) {
						if (currentWork != null) {
							currentWork.cancelled.set(true);
						}
					}
					cancelNotification();
				}
				break;
			}
		}
		// Null or empty actions also reach this call, so the superclass receives every intent,
		// like the unknown-command return above.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Android calls this when the foreground service reaches the time limit for its type; the
	 * service is expected to stop soon after, which is why the block ends with stopSelf.
	 */
	@Override
	public void onTimeout(int startId, int fgsType) {
		super.onTimeout(startId, fgsType);
		// Android 15 (API 35) 이상에서만 처리
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			// compareAndSet lets only the first timeout run the block; timedOut then stays true
			// for this instance, which also keeps startForegroundNotification from entering the
			// foreground again.
			LogUtil.w(TAG, "onTimeout() - 포그라운드 서비스 시간 제한 도달 (startId=" + startId + ", fgsType=" + fgsType + ")");

			// 한 번만 수행
			if (timedOut.compareAndSet(false, true)) {
				// 1) 작업 취소 플래그 설정
				synchronized (HiddenzoneService.class) {
					if (currentWork != null) {
						currentWork.cancelled.set(true);
					}
				}
				// 2) 진행 중 알림 해제
				cancelNotification();

				// 3) 시간 초과 알림
				FgsTimeoutApi35.notifyTimeout(this);

				// 4) 서비스 종료
				stopSelf();
				return;
			}
		}

	}

	/**
	 * Called at the end of every showNotification; foregroundActive lets only the first call after
	 * a stop reach startForeground, while later calls rely on notify having already refreshed
	 * notification 8. The type argument exists only from API 29 and is required from API 34, so
	 * API 33 and below use the two-argument form.
	 */
	private void startForegroundNotification(Notification notification) {
		final int SDK_INT = Build.VERSION.SDK_INT;
		// onTimeout 이후에는 다시 포그라운드로 전환하지 않음
		if (timedOut.get()) {
			return;
		}
		if (!foregroundActive.get()) {
			foregroundActive.set(true);
			if (SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
				startForeground(8, notification);
			} else {
				// 14~: dataSync foreground service type 지정
				startForeground(8, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
			}
		}
	}

	// foreground 해제 및 중복방지
	private void stopForegroundNotification(boolean removeNotification) {
		// false detaches the notification, so it stays posted after the service ends
		ServiceCompat.stopForeground(this, removeNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
		// Resetting the flag lets the next showNotification call startForeground again, e.g. when
		// a new job starts after the previous one detached.
		foregroundActive.set(false);
	}

	/**
	 * 작업 종류별 진행 알림을 표시하고 포그라운드로 전환
	 *
	 * @param cmd     작업 종류
	 * @param title   알림 제목
	 * @param text    알림 내용
	 * @param pgsInfo 진행 정보 (없으면 null)
	 */
	private void showNotification(Command cmd, String title, String text, Object pgsInfo) {
		// Posts notification 8 and then makes sure the service is in the foreground with it; a
		// null text becomes empty so the builder and BigTextStyle always get a string.
		text = (text == null) ? "" : text;
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Android 8.0(Oreo) 이상에서는 채널이 필요합니다.
		// Created on every call: cancelNotification may have set the manager first, and creating an
		// existing channel changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "7zipper_channel_id";
			String channelName = "7Zipper Channel";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			notificationManager.createNotificationChannel(channel);
		}
		// 알림 클릭 시 열리는 화면
		Intent notificationIntent = new Intent(this, FileCopyNotificationActivity.class);

		int progress = -1; // progress 0~100 사이 값으로 설정, progress 설정 작업이 없는 경우 -1 => indeterminate
		int iconRes = -1;
		StringBuilder sb = new StringBuilder();

		// 작업 종류별 아이콘
		switch (cmd) {
			case COPY_FILE:
				iconRes = R.drawable.ic_file_multiple_white_48;
				break;
			case MOVE_FILE:
				iconRes = R.drawable.ic_file_move_white_48;
				break;
			case DELETE_FILE:
				iconRes = R.drawable.ic_file_remove_white_48;
				break;
			case MOVE_TO_TRASH_CAN:
				iconRes = R.drawable.ic_trash_can_white_48;
				break;
			case RESTORE_FROM_TRASH_CAN:
				iconRes = R.drawable.ic_delete_empty_white_48;
				break;
			case MOVE_TO_HIDDEN:
				iconRes = R.drawable.ic_baseline_lock_white_48;
				break;
			case RESTORE_FROM_HIDDEN:
				iconRes = R.drawable.ic_baseline_unlock_open_white_48;
				break;
			// CANCEL and CANCEL_ALL have no icon, so for them nothing is posted and the foreground
			// is not entered.
			default:
				return;
		}

		// Each progress type names its counts differently, but all give the same result: e.g. 3
		// done of 12 gives 3 / 12 * 100 = 25.0, cast to 25, and the text "3/12". An unrecognised
		// type leaves progress at -1 and the count text empty.
		if (pgsInfo != null) {
			if (pgsInfo instanceof FileOperationJob.ProgressInfo) {
				FileOperationJob.ProgressInfo info = (FileOperationJob.ProgressInfo) pgsInfo;
				long totalCount = info.totalCount;
				long workCount = info.processedCount;
				progress = (int) ((double) workCount / (double) totalCount * 100.0);
				sb.append(workCount).append("/").append(totalCount);
			} else if (pgsInfo instanceof HiddenCabinetMover.MoveProgress) {
				HiddenCabinetMover.MoveProgress progressEvent = (HiddenCabinetMover.MoveProgress) pgsInfo;
				long totalCount = progressEvent.totalCount;
				long workCount = progressEvent.processedCount;
				progress = (int) ((double) workCount / (double) totalCount * 100.0);
				sb.append(workCount).append("/").append(totalCount);
			} else if (pgsInfo instanceof HiddenMoveTask.HiddenProgressEvent) {
				HiddenMoveTask.HiddenProgressEvent progressEvent = (HiddenMoveTask.HiddenProgressEvent) pgsInfo;
				long totalCount = progressEvent.totalCount;
				long workCount = progressEvent.doneCount;
				progress = (int) ((double) workCount / (double) totalCount * 100.0);
				sb.append(workCount).append("/").append(totalCount);
			} else if (pgsInfo instanceof TrashMover.ProgressMessage) {
				TrashMover.ProgressMessage info = (TrashMover.ProgressMessage) pgsInfo;
				long totalCount = info.total;
				long workCount = info.done;
				progress = (int) ((double) workCount / (double) totalCount * 100.0);
				sb.append(workCount).append("/").append(totalCount);
			} else if (pgsInfo instanceof TrashMoveTask.TrashProgressEvent) {
				TrashMoveTask.TrashProgressEvent progressEvent = (TrashMoveTask.TrashProgressEvent) pgsInfo;
				long totalCount = progressEvent.totalCount;
				long workCount = progressEvent.doneCount;
				progress = (int) ((double) workCount / (double) totalCount * 100.0);
				sb.append(workCount).append("/").append(totalCount);
			}
		}

		// Android 12 (API 31) 이상에서는 PendingIntent 플래그 설정이 필요합니다.
		int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
		// Request code 0 with FLAG_UPDATE_CURRENT means every call reuses and refreshes one
		// PendingIntent for FileCopyNotificationActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlag |= PendingIntent.FLAG_MUTABLE;
		}

		PendingIntent pendingI = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlag);

		// 1) 알림 시각
		long notificationTimestamp = System.currentTimeMillis();

		// 2) 제목 끝에 ▼ 추가
		String titleWithArrow = title + " ▼";

		// The channel id must match the channel created above, or the notification is not shown on
		// API 26 and up.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "7zipper_channel_id")
				.setContentTitle(titleWithArrow).setSmallIcon(iconRes).setContentIntent(pendingI)
				.setAutoCancel(true)
				.setWhen(notificationTimestamp);
		// progress stays -1 when no progress object matched, giving an indeterminate bar;
		// otherwise the bar runs from 0 to 100.
		if (progress >= 0) {
			builder.setProgress(100, progress, false);
		} else {
			builder.setProgress(0, 0, true);
		}

		// With detail info on, the collapsed line shows only the "done/total" count and the full
		// text goes to the expanded view; with it off, the text is shown directly and the count is
		// dropped.
		if (AppSettings.isShowDetailInfo()) {
			builder.setContentText(sb);
			// 3) 확장 상태에서 읽도록 하기 위한 BigTextStyle 사용
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		} else {
			builder.setContentText(text);
		}

		// 알림 색상 설정
		builder.setColor(0x008000);
		Notification notification = builder.build();

		// Applied to the built notification with the same title, text and PendingIntent the
		// builder received.
		DeprecationApiUtil.setLatestEventInfo(notification, getApplicationContext(), titleWithArrow, text, pendingI);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// notify comes before startForegroundNotification so the content is refreshed even when
		// the service is already in the foreground and startForeground is skipped.
		notificationManager.notify(8, notification);
		startForegroundNotification(notification);
	}

	/**
	 * Takes a progress object with the purpose it belongs to; purpose fixes the expected type, and
	 * a null or mismatched object is ignored. Each branch builds a title and text and posts
	 * through showNotification; on End, a cancelled report is followed by cancelNotification so no
	 * notification that looks finished remains.
	 */
	public void handleProgress(BusProvider.Purpose purpose, Object obj) {

		switch (purpose) {
			case MoveToHidden:
				if (obj != null && obj instanceof HiddenCabinetMover.MoveProgress) {
					HiddenCabinetMover.MoveProgress pg = (HiddenCabinetMover.MoveProgress) obj;
					String title = getString(R.string.to_hidden_cabinet);
					String text = StringUtils.isNotNull(pg.message) ? pg.message : getString(R.string.move_job);
					// Start, Update and End all redraw the notification with the same arguments;
					// only End may also remove it.
					switch (pg.phase) {
						case Start:
							showNotification(Command.MOVE_TO_HIDDEN, title, text, pg);
							break;
						case Update:
							showNotification(Command.MOVE_TO_HIDDEN, title, text, pg);
							break;
						case End:
							showNotification(Command.MOVE_TO_HIDDEN, title, text, pg);
							if (pg.canceled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			case RestoreFromHidden:
				if (obj != null && obj instanceof HiddenMoveTask.HiddenProgressEvent) {
					HiddenMoveTask.HiddenProgressEvent pg = (HiddenMoveTask.HiddenProgressEvent) obj;
					String title = getString(R.string.hidden_cabinet);
					// Text falls back from the task's message to the move label when moving,
					// otherwise to the copy label.
					String text = StringUtils.isNotNull(pg.message) ? pg.message : (pg.moving) ? getString(R.string.move_job)
							: getString(R.string.copy_job);
					switch (pg.state) {
						case Start:
						case Update:
							showNotification(Command.RESTORE_FROM_HIDDEN, title, text, pg);
							break;
						// When the restore stops to ask about overwriting, the notification is
						// redrawn with empty text and then removed at once, taking the service out
						// of the foreground.
						case RequestedConfirmOverWrite:
							showNotification(Command.RESTORE_FROM_HIDDEN, title, "", pg);
							// 알림 해제
							cancelNotification();
							break;
						case End:
							showNotification(Command.RESTORE_FROM_HIDDEN, title, text, pg);
							if (pg.cancelled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			case MoveToTrashCan:
				if (obj != null && obj instanceof TrashMover.ProgressMessage) {
					String title = getString(R.string.to_trash_job);
					TrashMover.ProgressMessage pg = (TrashMover.ProgressMessage) obj;
					String text = StringUtils.isNotNull(pg.message) ? pg.message : getString(R.string.move_job);
					switch (pg.phase) {
						case Start:
							showNotification(Command.MOVE_TO_TRASH_CAN, title, text, pg);
							break;
						case Update:
							showNotification(Command.MOVE_TO_TRASH_CAN, title, text, pg);
							break;
						case End:
							showNotification(Command.MOVE_TO_TRASH_CAN, title, text, pg);
							if (pg.canceled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			case RestoreFromTrashCan:
				if (obj != null && obj instanceof TrashMoveTask.TrashProgressEvent) {
					TrashMoveTask.TrashProgressEvent pg = (TrashMoveTask.TrashProgressEvent) obj;
					String title = getString(R.string.recycle_bin);
					// Same fallback as the hidden-cabinet restore: the message, else the move
					// label when moving, else the copy label.
					String text = StringUtils.isNotNull(pg.message) ? pg.message : (pg.moving) ? getString(R.string.move_job)
							: getString(R.string.copy_job);
					switch (pg.state) {
						case Start:
							showNotification(Command.RESTORE_FROM_TRASH_CAN, title, text, pg);
							break;
						case Update:
							showNotification(Command.RESTORE_FROM_TRASH_CAN, title, text, pg);
							break;
						case RequestedConfirmOverWrite:
							showNotification(Command.RESTORE_FROM_TRASH_CAN, title, "", pg);
							// 알림 해제
							cancelNotification();
							break;
						case End:
							showNotification(Command.RESTORE_FROM_TRASH_CAN, title, text, pg);
							if (pg.cancelled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			case CopyFile:
				if (obj != null && obj instanceof FileOperationJob.ProgressInfo) {
					FileOperationJob.ProgressInfo pg = (FileOperationJob.ProgressInfo) obj;
					String title = getString(R.string.copy_job);
					StringBuilder sb = new StringBuilder();
					if (StringUtils.isNotNull(pg.message)) {
						sb.append(pg.message);
					} else {
						sb.append(getString(R.string.copy_job));
					}
					// With detail info on, count and title lines are appended, e.g. message
					// "Copying", countText "2/5" and titleText "a.txt" give "Copying\n2/5\na.txt",
					// which showNotification then puts in the expanded view.
					if (AppSettings.isShowDetailInfo()) {
						// 추가 정보 표시
						sb.append("\n" + pg.countText);
						sb.append("\n" + pg.titleText);
					}
					switch (pg.stage) {
						case Start:
							showNotification(Command.COPY_FILE, title, sb.toString(), pg);
							break;
						case Update:
							showNotification(Command.COPY_FILE, title, sb.toString(), pg);
							break;
						case End:
							showNotification(Command.COPY_FILE, title, sb.toString(), pg);
							if (pg.cancelled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			case MoveFile:
				if (obj != null && obj instanceof FileOperationJob.ProgressInfo) {
					FileOperationJob.ProgressInfo pg = (FileOperationJob.ProgressInfo) obj;
					String title = getString(R.string.move_job);
					StringBuilder sb = new StringBuilder();
					if (StringUtils.isNotNull(pg.message)) {
						sb.append(pg.message);
					} else {
						sb.append(getString(R.string.move_job));
					}
					// Same text building as the copy branch, with the move label as fallback.
					if (AppSettings.isShowDetailInfo()) {
						// 추가 정보 표시
						sb.append("\n" + pg.countText);
						sb.append("\n" + pg.titleText);
					}
					switch (pg.stage) {
						case Start:
							showNotification(Command.MOVE_FILE, title, sb.toString(), pg);
							break;
						case Update:
							showNotification(Command.MOVE_FILE, title, sb.toString(), pg);
							break;
						case End:
							showNotification(Command.MOVE_FILE, title, sb.toString(), pg);
							if (pg.cancelled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			case DeleteFile:
				if (obj != null && obj instanceof FileOperationJob.ProgressInfo) {
					FileOperationJob.ProgressInfo pg = (FileOperationJob.ProgressInfo) obj;
					String title = getString(R.string.delete_job);
					// Delete appends only the count line, not a title line, when detail info is
					// on.
					String txt = (StringUtils.isNotNull(pg.message)) ? pg.message : getString(R.string.delete_job);
					if (AppSettings.isShowDetailInfo()) {
						txt += "\n" + pg.countText;
					}
					switch (pg.stage) {
						case Start:
							showNotification(Command.DELETE_FILE, title, txt, pg);
							break;
						case Update:
							showNotification(Command.DELETE_FILE, title, txt, pg);
							break;
						case End:
							showNotification(Command.DELETE_FILE, title, txt, pg);
							if (pg.cancelled) {
								cancelNotification();
							}
							break;
					}
				}
				break;
			// The stop request is handled in onMessageEvent, so nothing is done for it here.
			case StopHiddenzoneService:
			default:
				break;
		}

	}

}
