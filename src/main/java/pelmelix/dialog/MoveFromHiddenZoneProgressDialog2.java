/*
 * Shows a horizontal progress dialog while items from the hidden zone are restored by a background
 * service. Creating the dialog collects each item's raw file and runs a space check. If the check
 * passes, the item array is written to a cache file and the service is started with an intent
 * carrying the target folder, the cache file name and the overwrite and move flags. While the
 * dialog is shown it listens on the event bus, turning restore events into progress and
 * overwrite-confirm events into an error callback. Dismissing or cancelling asks the service to
 * stop.
 */
package pelmelix.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.HiddenMoveTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.trash.RecycleItem;

import trashcan.except.MoveFileException;
import trashcan.task.CalculateUsableSpaceTask;

import dialog.ResultCallback2;

import org.greenrobot.eventbus.Subscribe;

/**
 * hidden zone에서 항목을 복원하기 위한 progress dialog
 */
public class MoveFromHiddenZoneProgressDialog2 extends ProgressDialog {
	private static final String TAG = "MoveFromHiddenZoneProgressDialog2";

	/**
	 * Applied in onCreate, so the user can cancel the dialog, which triggers the cancel listener
	 * set there.
	 */
	private final boolean cancelable = true;
	private CalculateUsableSpaceTask spaceTask;
	
	private Context context;
	private ResultCallback2 onFinishedCallback;
	private ResultCallback2 onErrorCallback;
	
	private int totalCount = 0;
	private int processedCount = 0;
	
	/**
	 * Set by the dismiss listener and checked when the space check reports back, so a result
	 * arriving after the dialog has closed starts nothing.
	 */
	private boolean dismissed = false;
	
	private List items = new ArrayList<RecycleItem>();
	private boolean overWrite = false;
	private boolean isMove = false;
	
	private File targetFolder;
	/**
	 * Ensures stopRestoreService sends a stop request only after startService was actually called,
	 * and only once per start.
	 */
	private boolean serviceStarted = false;

	public MoveFromHiddenZoneProgressDialog2(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Every field is set before show(), because show() leads to onCreate, which reads items and
	 * starts the job. The null cancel listener is replaced in onCreate.
	 */
	public static MoveFromHiddenZoneProgressDialog2 show(Context context, CharSequence title, CharSequence message, File targetFolder, List items, boolean isMove, boolean overWrite, ResultCallback2 onFinishedCallback, ResultCallback2 onErrorCallback) {
		MoveFromHiddenZoneProgressDialog2 instance = new MoveFromHiddenZoneProgressDialog2(context);
		instance.setTitle(title);
		instance.setMessage(message);
		instance.setIndeterminate(false);
		instance.setCancelable(true);
		instance.setOnCancelListener(null);
		instance.setCanceledOnTouchOutside(false);
		instance.setTargetFolder(targetFolder);
		instance.setItems(items);
		instance.setMove(isMove);
		instance.setOverWrite(overWrite);
		instance.setOnFinishedCallback(onFinishedCallback);
		instance.setOnErrorCallback(onErrorCallback);
		instance.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		instance.show();
		return instance;
	}
	
	
	/**
	 * The loop is bounded by both the iterator and the array length, so the array cannot overflow
	 * even if the list changes size.
	 */
	private void checkSpaceAndStart() {
		Iterator it = items.iterator();
		File[] files = new File[items.size()];
		int idx = 0;
		while (it.hasNext() && idx < files.length) {
			RecycleItem item = (RecycleItem)it.next();
			File f = item.getRawFile();
			files[idx++] = f;
		}
		spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {
			@Override
			public void onSpaceChecked(boolean possible) {
				// Both outcomes close the dialog on failure, and a successful check hands off to
				// the service rather than doing the work here.
				if (dismissed == false) {
					if (possible) {
						try {
							startRestoreService(context, targetFolder, items);
						} catch (IOException e) {
							LogUtil.e(e);
							if (StringUtils.isNotNull(e.getMessage())) {
								ToastUtil.show(context, e.getMessage(), Toast.LENGTH_LONG);
								dismiss();
							}
						}
					} else {
						ToastUtil.show(context, R.string.no_space_fail, Toast.LENGTH_LONG);
						dismiss();
					}
				}
			}
		});
		
		// A copy always enables the space check. A move enables it only when the target path does
		// not start with the external storage path, e.g. a target under that root skips
		// setCheckSpace(true). This is a plain string-prefix test.
		if (isMove) {
			// 이동이면 대상 폴더가 외부 저장소 밖에 있을 때만 공간을 체크한다.
			if (targetFolder != null && (targetFolder.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) == false)) {
				spaceTask.setCheckSpace(true);
			}
		} else {
			spaceTask.setCheckSpace(true);
		}
		spaceTask.startTask(files);
	}
	
	/**
	 * For a null or empty list nothing is written or started, and serviceStarted stays false. The
	 * items reach the service through a cache file, whose fixed name is passed as an extra for the
	 * service to read.
	 */
	private void startRestoreService(Context context, File extractedSaveto, List items) throws IOException {
		if (items != null && items.size() > 0) {
			RecycleItem[] recycleItems = (RecycleItem[]) items.toArray(new RecycleItem[items.size()]);
			final String cacheFileName = "hiddenzone_service_cache_restore_hidden";
		
			//인자 전달을 위해 복원할 항목 목록을 캐시 파일로 저장
			IntentUtil.writeObjectArrayForIntent(context, cacheFileName, recycleItems); 

			//복원을 수행하는 서비스로 인자 전달하고 서비스시작
			Intent intent = new Intent(context, HiddenzoneService.class);
			intent.setAction(HiddenzoneService.Command.RESTORE_FROM_HIDDEN.getValue());
			intent.putExtra(HiddenzoneService.ExtraKey.TargetFolder.getValue(), extractedSaveto.getAbsolutePath());
			intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), cacheFileName);
			intent.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getValue(), overWrite);
			intent.putExtra(HiddenzoneService.ExtraKey.IsMove.getValue(), isMove);
			context.startService(intent);
			// Recorded only after startService returns, so a thrown IOException leaves no stop
			// request pending.
			serviceStarted = true;
		}
	}
	
	private void stopRestoreService() {
		if (serviceStarted) {
			serviceStarted = false;
			HiddenzoneService.requestStop(getContext());
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		stopRestoreService();
	}

	public void setOnFinishedCallback(ResultCallback2 onFinishedCallback) {
		this.onFinishedCallback = onFinishedCallback;
	}
	
	public void setOnErrorCallback(ResultCallback2 callback) {
		this.onErrorCallback = callback;
	}
	
	public void setItems(List items) {
		this.items = items;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The maximum starts as the item count but is replaced with 100 once progress events
		// arrive.
		totalCount = items.size();
		setCancelable(cancelable);
		setMax(totalCount);
		setProgressStyle(STYLE_HORIZONTAL);

		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (spaceTask != null) {
					spaceTask.stopTask();
				}
				stopRestoreService();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
			}
		});
		
		checkSpaceAndStart();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusProvider.MessageEvent event) {
		if (event == null)
			return;
		if (event.isConsumed()) {
			return;
		}
		switch (event.mTag) {
		case OverWriteConfirm_At_HiddenZoneAct:
			event.consumed();
			if (onErrorCallback != null) {
				MoveFileException e = new MoveFileException(MoveFileException.ErrorType.ALREADY_EXIST, "", (String) event.mPassenger);
				onErrorCallback.run(e);
			}
			MoveFromHiddenZoneProgressDialog2.this.dismiss();
			break;
		case RestoreFromHidden:
			if (event.mPassenger != null && (event.mPassenger instanceof HiddenMoveTask.HiddenProgressEvent)) {
				HiddenMoveTask.HiddenProgressEvent hiddenProgressEvent = (HiddenMoveTask.HiddenProgressEvent) event.mPassenger;
				LogUtil.d(TAG, hiddenProgressEvent.state.name());
				switch (hiddenProgressEvent.state) {
				case Start:
				case Update:
				case End:
					// A zero total is skipped to avoid dividing by zero. For example, 3 done of 8
					// gives 0.375 × 100 = 37.5, shown as 37 out of 100, with the message "jobName
					// (3/8)".
					if (hiddenProgressEvent.totalCount > 0) {
						double prog = (double) hiddenProgressEvent.doneCount / (double)hiddenProgressEvent.totalCount;
						prog = prog * 100;
						
						String message =  String.format("%s (%d/%d)", hiddenProgressEvent.jobName, hiddenProgressEvent.doneCount, hiddenProgressEvent.totalCount);
						try {
							setMessage(message);
							setMax(100);
							setProgress((int) prog);
						} catch (NumberFormatException ex) {
							LogUtil.e(ex);
						}
						
					}
					// The 100 ms delay on the main handler lets the final progress render before
					// the finished callback receives TRUE and the dialog closes.
					if (hiddenProgressEvent.state == HiddenMoveTask.HiddenProgressState.End) {
						// 잠시 후 완료 콜백을 호출하고 닫는다
						ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								onFinishedCallback.run(Boolean.TRUE);
								MoveFromHiddenZoneProgressDialog2.this.dismiss();
							}
						}, 100);
					}
					break;
				}
				
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop limits event delivery to the time the
		// dialog is shown.
		BusProvider.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BusProvider.unregister(this);
	}

	/**
	 * Read when the space check is configured and when the service intent is built, so it must be
	 * set before show().
	 */
	public void setMove(boolean isMove) {
		this.isMove = isMove;
	}
	
	public void setOverWrite(boolean overWrite) {
		this.overWrite = overWrite;
	}

	public void setTargetFolder(File targetFile) {
		this.targetFolder = targetFile;
	}
	
}
