/*
 * Shows the progress of a background file job (move, copy, delete, moving to or from a hidden
 * cabinet, moving to or restoring from a trash can) in two text and progress-bar pairs, driven by
 * events posted on an EventBus. The activity is registered only between onStart and onStop, so
 * only updates arriving in that window reach the views. Each event's tag decides which progress
 * type its passenger must be; the first pair shows the current item and the second the overall
 * item count. The button, or resuming while the service has no current command, sends a cancel to
 * HiddenzoneService and closes the screen.
 */
package pelmelix.movemodule;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import settings.AppSettings;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

public class FileCopyNotificationActivity extends MyAppCompatActivity implements View.OnClickListener {

	private static final String TAG = "FileCopyNotificationActivity";

	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;

	private TextView infoText2 = null;
	private ProgressBar progressBar2 = null;

	private Button cancelButton = null;

	private boolean usingLightTheme = false;

	@Override
	public void onClick(View v) {
		// Only clicks on the cancel button act; after an End stage the button reads as a close
		// button, but it still sends a cancel before finishing.
		if (cancelButton == v) {
			HiddenzoneService.sendCancel(this);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the views inflated below use it;
		// appTheme values 2 and 3 switch to the Light_Dark style, and any other value keeps the
		// default theme.
		int themeIndex = AppSettings.getInstance().appTheme;
		if (themeIndex == 2 || themeIndex == 3) {
			setTheme(R.style.Theme_AppCompat_Light_Dark);
		}
		super.onCreate(savedInstanceState);

		usingLightTheme = ThemeUtil.isUsingLightTheme(this);

		// The layout must be inflated before the findViewById calls, which would otherwise return
		// null and make the setOnClickListener call below fail.
		setContentView(R.layout.file_copy_notification_activity);

		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);

		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);

		cancelButton = (Button) findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * MAIN thread mode delivers the event on the UI thread whichever thread posted it, so the view
	 * updates below can run directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(BusProvider.MessageEvent messageEvent) {
		// Events already marked consumed are skipped so the screen does not redraw for them.
		if (messageEvent == null || messageEvent.isConsumed()) return;

		// Both strings start empty so that, when a total is zero, the matching text view is
		// cleared instead of keeping an older value.
		String infoStr1 = "";
		String infoStr2 = "";

		switch (messageEvent.mTag) {
			case MoveFile:
			case CopyFile:
				// A passenger of any other type is ignored for this tag, leaving the views as they
				// were.
				if (messageEvent.mPassenger != null && messageEvent.mPassenger instanceof FileOperationJob.ProgressInfo) {
					switch (messageEvent.mTag) {
						case MoveFile:
							setTitle(R.string.move_job);
							break;
						case CopyFile:
							setTitle(R.string.copy_job);
							break;
					}
					FileOperationJob.ProgressInfo progInfo = (FileOperationJob.ProgressInfo) messageEvent.mPassenger;
					LogUtil.d(TAG, progInfo.stage.name());
					switch (progInfo.stage) {

						case Start:
						case Update:
						case End:
							// The guard avoids dividing by zero, and the double cast avoids
							// integer division that would give 0 for every partial transfer; for
							// example 512 of 2048 bytes gives 25.0, so the bar is set to 25 and
							// the text reads countText followed by (25)%.
							if (progInfo.currentBytes > 0) {
								double percentMe = (progInfo.transferredBytes / (double) progInfo.currentBytes) * 100;
								progressBar1.setProgress((int) percentMe);
								infoStr1 = String.format("%s (%d)%%", progInfo.countText, (int) percentMe);
							}

							infoText1.setText(infoStr1);

							if (progInfo.totalCount > 0) {
								// For example 3 of 8 items gives 37.5, truncated to 37 for the
								// bar, with text titleText (3/8).
								double percentAll = (progInfo.processedCount / (double) progInfo.totalCount) * 100;
								progressBar2.setProgress((int) percentAll);
								infoStr2 = String.format("%s (%d/%d)", progInfo.titleText, progInfo.processedCount, progInfo.totalCount);
							}
							infoText2.setText(infoStr2);
							// On End the button switches to the close label and the method returns
							// at once instead of falling through to the break.
							if (progInfo.stage == FileOperationJob.ProgressStage.End) {
								cancelButton.setText(getString(R.string.close_btn));

								// This condition is true only when result.failed is set and the
								// error message is not null; a job that was cancelled but did not
								// fail shows no toast.
								if ((progInfo.result.failed || progInfo.cancelled) && progInfo.result.failed && StringUtils.isNotNull(progInfo.result.errorMessage)) {
									ToastUtil.show(this, progInfo.result.errorMessage, Toast.LENGTH_SHORT);
								}
								return;
							}
							break;
					}
				}
				break;
			case DeleteFile:
				if (messageEvent.mPassenger != null && messageEvent.mPassenger instanceof FileOperationJob.ProgressInfo) {
					setTitle(R.string.delete_job);
					FileOperationJob.ProgressInfo progInfo = (FileOperationJob.ProgressInfo) messageEvent.mPassenger;
					LogUtil.d(TAG, progInfo.stage.name());
					switch (progInfo.stage) {

						case Start:
						case Update:
						case End:
							// Delete progress has no byte ratio, so the first bar jumps straight
							// to its maximum whenever currentBytes is positive and the text shows
							// only countText.
							if (progInfo.currentBytes > 0) {
								progressBar1.setProgress(progressBar1.getMax());
								infoStr1 = progInfo.countText;
							}

							infoText1.setText(infoStr1);

							if (progInfo.totalCount > 0) {
								double percentAll = (progInfo.processedCount / (double) progInfo.totalCount) * 100;
								progressBar2.setProgress((int) percentAll);
								infoStr2 = String.format("%s (%d/%d)", progInfo.titleText, progInfo.processedCount, progInfo.totalCount);
							}
							infoText2.setText(infoStr2);
							if (progInfo.stage == FileOperationJob.ProgressStage.End) {
								cancelButton.setText(getString(R.string.close_btn));

								if ((progInfo.result.failed || progInfo.cancelled) && progInfo.result.failed && StringUtils.isNotNull(progInfo.result.errorMessage)) {
									ToastUtil.show(this, progInfo.result.errorMessage, Toast.LENGTH_SHORT);
									return;
								}
								return;
							}
							break;
					}
				}
				break;
			case MoveToHidden:
				if (messageEvent.mPassenger != null && messageEvent.mPassenger instanceof HiddenCabinetMover.MoveProgress) {
					setTitle(R.string.to_hidden_cabinet);
					HiddenCabinetMover.MoveProgress progInfo = (HiddenCabinetMover.MoveProgress) messageEvent.mPassenger;
					LogUtil.d(TAG, progInfo.phase.name());
					switch (progInfo.phase) {

						case Start:
						case Update:
						case End:
							// As with delete, the first bar is filled to its maximum and shows the
							// item name instead of a percentage.
							if (progInfo.progressTotal > 0) {
								progressBar1.setProgress(progressBar1.getMax());
								infoStr1 = progInfo.name;
							}

							infoText1.setText(infoStr1);

							if (progInfo.totalCount > 0) {
								double percentAll = (progInfo.processedCount / (double) progInfo.totalCount) * 100;
								progressBar2.setProgress((int) percentAll);
								infoStr2 = String.format("%s (%d/%d)", progInfo.label, progInfo.processedCount, progInfo.totalCount);
							}
							infoText2.setText(infoStr2);
							if (progInfo.phase == HiddenCabinetMover.MovePhase.End) {
								cancelButton.setText(getString(R.string.close_btn));
								return;
							}
							break;
					}
				}
				break;
			case RestoreFromHidden:
				if (messageEvent.mPassenger != null && messageEvent.mPassenger instanceof HiddenMoveTask.HiddenProgressEvent) {
					setTitle(R.string.hidden_cabinet);
					HiddenMoveTask.HiddenProgressEvent progInfo = (HiddenMoveTask.HiddenProgressEvent) messageEvent.mPassenger;
					LogUtil.d(TAG, progInfo.state.name());
					switch (progInfo.state) {

						case Start:
						case Update:
						case End:
							// Restoring from the hidden cabinet updates only the second pair; the
							// first text and bar keep whatever they last showed.
							if (progInfo.totalCount > 0) {
								double percentAll = (progInfo.doneCount / (double) progInfo.totalCount) * 100;
								progressBar2.setProgress((int) percentAll);
								infoStr2 = String.format("%s (%d/%d)", progInfo.jobName, progInfo.doneCount, progInfo.totalCount);
							}
							infoText2.setText(infoStr2);
							if (progInfo.state == HiddenMoveTask.HiddenProgressState.End) {
								cancelButton.setText(getString(R.string.close_btn));
								return;
							}
							break;
					}
				}
				break;
			case MoveToTrashCan:
				if (messageEvent.mPassenger != null && messageEvent.mPassenger instanceof TrashMover.ProgressMessage) {
					setTitle(R.string.to_trash_job);
					TrashMover.ProgressMessage progInfo = (TrashMover.ProgressMessage) messageEvent.mPassenger;
					LogUtil.d(TAG, progInfo.phase.name());
					switch (progInfo.phase) {
						case Start:
						case Update:
						case End:
							// The first bar is filled to its maximum whenever progress is
							// positive, showing the current file name instead of a percentage.
							if (progInfo.progress > 0) {
								progressBar1.setProgress(progressBar1.getMax());
								infoStr1 = progInfo.fileName;
							}

							infoText1.setText(infoStr1);

							// For example done 2 of total 5 gives 40, shown as title (2/5).
							if (progInfo.total > 0) {
								double percentAll = (progInfo.done / (double) progInfo.total) * 100;
								progressBar2.setProgress((int) percentAll);
								infoStr2 = String.format("%s (%d/%d)", progInfo.title, progInfo.done, progInfo.total);
							}
							infoText2.setText(infoStr2);
							if (progInfo.phase == TrashMover.Phase.End) {
								cancelButton.setText(getString(R.string.close_btn));
								return;
							}
							break;
					}
				}
				break;
			case RestoreFromTrashCan:
				if (messageEvent.mPassenger != null && messageEvent.mPassenger instanceof TrashMoveTask.TrashProgressEvent) {
					setTitle(R.string.recycle_bin);
					TrashMoveTask.TrashProgressEvent progInfo = (TrashMoveTask.TrashProgressEvent) messageEvent.mPassenger;
					LogUtil.d(TAG, progInfo.state.name());
					switch (progInfo.state) {
						case Start:
						case Update:
						case End:
							if (progInfo.totalCount > 0) {
								// As with restoring from the hidden cabinet, only the overall pair
								// is updated, using doneCount over totalCount.
								double percentAll = (progInfo.doneCount / (double) progInfo.totalCount) * 100;
								progressBar2.setProgress((int) percentAll);
								infoStr2 = String.format("%s (%d/%d)", progInfo.jobName, progInfo.doneCount, progInfo.totalCount);
							}
							infoText2.setText(infoStr2);
							if (progInfo.state == TrashMoveTask.TrashProgressState.End) {
								cancelButton.setText(getString(R.string.close_btn));
								return;
							}
							break;
					}
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the service has no current command when the screen comes back to the front, a cancel
		// is still sent and the activity closes instead of showing progress for a job that is not
		// running.
		if (HiddenzoneService.getCurrentCommand() == null)
		{
			HiddenzoneService.sendCancel(this);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop keeps the two calls paired; events posted
		// while the activity is stopped are not delivered to it.
		BusProvider.register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BusProvider.unregister(this);
	}
}
