/*
 * Runs the move of the chosen files into the hidden zone behind a modal progress dialog. When it
 * is created it checks for free space with CalculateUsableSpaceTask, and only if that check passes
 * does it hand the file names to HiddenzoneService. The service's progress comes back as
 * MoveToHidden events on the event bus and drives two progress bars. The End phase clicks the open
 * button, which reports to the callback and dismisses. The running flag, serviceStarted flag and
 * single-use callback are shared across these paths so each outcome is acted on once.
 */
package pelmelix.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.HiddenCabinetMover;
import pelmelix.movemodule.HiddenzoneService;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import trashcan.task.CalculateUsableSpaceTask;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class MoveToHiddenZoneProgressDialog2 extends RoundCornerAppCompatDialog implements OnClickListener, DialogInterface.OnCancelListener {

    private final static String TAG = MoveToHiddenZoneProgressDialog2.class.getSimpleName();

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;

    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;

    private ResultCallback2 callback;
    /**
     * Set true in onCreate just before the space check; cleared by cancel so a late space-check
     * result is dropped and no service is started.
     */
    private boolean running = false;

    private WakeLock wakeLock;
    private File[] files;
    private CalculateUsableSpaceTask spaceTask = null;

    /**
     * savedState copies this value when the instance is built; onCreate hides the open button
     * while the two still match.
     */
    public static int initialState = 1;
    private int savedState = initialState;

    /**
     * Becomes true only in the End-phase runnable, so a close by the cancel button reports false
     * to the callback.
     */
    private boolean openRequested = false;

    private Context context;

    private boolean keepScreenOn = true;
    private boolean lightTheme = false;
    /**
     * Guards stopHiddenzoneService so a stop is requested only after startService ran, and at most
     * once per start.
     */
    private boolean serviceStarted = false;

    public MoveToHiddenZoneProgressDialog2(Context context) {
        super(context, R.style.Theme_TitledDialog);
        this.setOnCancelListener(this);
        this.context = context;
    }

    /**
     * The field is nulled so that a later acquireWakeLock builds a fresh lock.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /***
     * 이동 전에 사용 가능한 공간을 검사하고, 공간이 부족하면 안내 후 다이얼로그를 닫는다.
     */
    private void startSpaceCheck() {
        final Context context = this.context;
        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {
            @Override
            public void onSpaceChecked(boolean isCheckPassed) {
                // If the dialog was cancelled while the task was measuring, the result is ignored.
                if (running) {
                    if (isCheckPassed) {
                        //Sd-Card 저장이 가능하므로 계속 진행
                        try {
                            startMoveService(context, files);
                        } catch (IOException e) {
                            LogUtil.e(e);
                            // The message is shown only when non-empty; the dialog is dismissed
                            // either way.
                            if (StringUtils.isNotNull(e.getMessage())) {
                                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_LONG);
                            }
                            dismiss();
                        }
                    } else {
                        //공간이 부족하므로 안내 후 종료
                        ToastUtil.show(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        // onSpaceChecked above decides whether the move starts or the dialog closes.
        spaceTask.startTask(files);
    }

    private void startMoveService(Context context, File[] files) throws IOException {
        // With no files nothing is started and serviceStarted stays false, so dismiss will not
        // request a stop.
        if (files != null && files.length > 0) {
            // Only the first file's parent folder is sent; the other files contribute just their
            // names.
            File currentFolder = files[0].getParentFile();

            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            // The names are stored through IntentUtil under the same key that the intent carries
            // as its CacheFileName extra, instead of in the intent itself.
            IntentUtil.writeStringArrayForIntent(context, "hiddenzone_service_cache_to_hidden", names);

            Intent intent = new Intent(context, HiddenzoneService.class);
            intent.setAction(HiddenzoneService.Command.MOVE_TO_HIDDEN.getValue());
            intent.putExtra(HiddenzoneService.ExtraKey.CurrentFolder.getValue(), currentFolder.getAbsolutePath());
            intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), "hiddenzone_service_cache_to_hidden");
            context.startService(intent);
            serviceStarted = true;
        }
    }

    private void stopHiddenzoneService() {
        if (serviceStarted) {
            // Cleared before the request so that onCancel followed by dismiss asks the service to
            // stop only once.
            serviceStarted = false;
            HiddenzoneService.requestStop(getContext());
        }
    }

    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (keepScreenOn) {
                    // A full lock keeps the screen on during the move; otherwise only the CPU is
                    // kept awake.
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:MoveHiddenFolderProgressDialog");
                }
                // Without reference counting, repeated acquire calls are undone by one release.
                wakeLock.setReferenceCounted(false);
            }
            // Called whether the lock is new or reused.
            wakeLock.acquire();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public static MoveToHiddenZoneProgressDialog2 newInstance(Context context, String title, File[] files, ResultCallback2 callback) {
        // Returns null without showing anything, so callers must check the result.
        if (files == null || files.length == 0) {
            Log.e("MoveToHiddenZone", "inputFiles is null or empty");
            ToastUtil.show(context, context.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return null;
        }
        MoveToHiddenZoneProgressDialog2 progDialog = new MoveToHiddenZoneProgressDialog2(context);
        progDialog.setCanceledOnTouchOutside(false);
        progDialog.callback = callback;
        progDialog.files = files;
        progDialog.setTitle(title);
        // show() triggers onCreate, which reads files and starts the space check, so files and
        // callback must be set before this call.
        progDialog.show();
        return progDialog;
    }

    @Override
    public void dismiss() {
        // Every close path goes through here, so the service is stopped whether the move ended,
        // failed or was cancelled.
        super.dismiss();

        //서비스 중지
        stopHiddenzoneService();
    }

    @Override
    public void onCancel(DialogInterface self) {
        // Only a move still in progress is stopped; the space task may still be measuring, so it
        // is stopped too.
        if (running) {
            running = false;
            stopHiddenzoneService();

            if (spaceTask != null) {
                spaceTask.stopTask();
            }
        }

        if (callback != null) {
            // A null result tells the callback the dialog was cancelled, unlike the boolean passed
            // by the buttons; the field is cleared so it fires once.
            callback.run(null);
            callback = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Reached by a user tap or by the End-phase performClick; the callback gets OPEN_BUTTON
        // true and openRequested as its result.
        if (openButton == v) {
            if (callback != null) {
                callback.putExtra("OPEN_BUTTON", true);
                callback.run(openRequested);
                callback = null;
            }
            this.dismiss();
        }
        if (cancelButton == v) {
            // Stops only the space task here; the service itself is stopped by the dismiss below.
            if (running) {
                running = false;
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }
            }
            if (callback != null) {
                callback.putExtra("OPEN_BUTTON", false);
                callback.run(openRequested);
                callback = null;
            }
            this.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        lightTheme = ThemeUtil.isUsingLightTheme(getContext());
        // Icon index 0 is used by default and index 2 with the light theme.
        int iconId = DialogHelper2.getInfoIcon(0);
        if (lightTheme)
            iconId = DialogHelper2.getInfoIcon(2);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
        changeDialogWidth();
        // Back presses and outside touches cannot close the dialog; it closes through the buttons,
        // a failed check or the end of the move.
        setCancelable(false);
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // The open button stays disabled; the End-phase event clicks it in code.
        openButton.setEnabled(false);
        if (initialState == savedState) {
            openButton.setVisibility(View.GONE);
        }

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Must be set before startSpaceCheck, or its listener would discard the result.
        running = true;

        //Check SD-Card Space
        startSpaceCheck();

        acquireWakeLock();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        if (event == null) {
            return;
        }
        // Events already marked consumed are skipped.
        if (event.isConsumed()) {
            return;
        }

        switch (event.mTag) {
            case MoveToHidden: {
                if (event.mPassenger != null && event.mPassenger instanceof HiddenCabinetMover.MoveProgress) {
                    final HiddenCabinetMover.MoveProgress proress = (HiddenCabinetMover.MoveProgress) event.mPassenger;
                    LogUtil.d(TAG, proress.phase.name());
                    switch (proress.phase) {
                        case Start:
                        case Update:
                        case End:
                            String fileName = "";
                            // When progressTotal is positive, the first bar jumps straight to its
                            // maximum and the file name is shown; otherwise the name is blanked.
                            if (proress.progressTotal > 0) {
                                fileName = proress.name;
                                progressBar1.setProgress(progressBar1.getMax());
                            }
                            infoText1.setText(fileName);

                            String fileCountInfo = "";
                            if (proress.totalCount > 0) {
                                // For example processedCount 3 of totalCount 8 gives 37.5, cast
                                // down to 37 on the second bar, with text such as "label (3/8)".
                                double per = (double) proress.processedCount / proress.totalCount * 100.0;
                                progressBar2.setProgress((int) per);
                                fileCountInfo = String.format("%s (%d/%d)", proress.label, proress.processedCount, proress.totalCount);
                            }
                            infoText2.setText(fileCountInfo);

                            // After 100 ms the open button is clicked with openRequested true, so
                            // the callback receives true and the dialog dismisses.
                            if (proress.phase == HiddenCabinetMover.MovePhase.End) {
                                infoText2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openRequested = true;
                                        openButton.performClick();
                                    }
                                }, 100L);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog receives progress events only between onStart and onStop.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
        // The wake lock is dropped when the dialog stops, even if the service is still moving
        // files.
        releaseWakeLock();
    }
}
