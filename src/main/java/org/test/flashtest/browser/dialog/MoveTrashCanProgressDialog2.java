/*
 * Moves a set of files to a trash can through a background service and shows its progress. On
 * creation the dialog marks itself as calculating, runs a usable-space check and takes a wake
 * lock. If there is enough space, it writes the file names to a cache file and starts
 * HiddenzoneService with their parent folder. Progress arrives as event-bus messages while the
 * dialog is started and drives two progress bars. The End phase clicks the hidden open button,
 * which reports to the callback and dismisses, while cancelling stops the space task and the
 * service and passes null to the callback.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.TrashMover;

import java.io.File;
import java.io.IOException;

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

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;

public class MoveTrashCanProgressDialog2 extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = "MoveTrashCanProgressDialog2";

    private PowerManager.WakeLock wakeLock;
    /**
     * Tag used for both wake lock kinds that acquireWakeLock can create.
     */
    public final String wakeLockTag = "zipper:MoveTrashCanProgressDialog2";

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;
    private ResultCallback2 callback;

    /**
     * True from onCreate until a cancel; the space-check listener ignores its result once this is
     * false.
     */
    private boolean calculating = false;
    private File[] files;
    private CalculateUsableSpaceTask usableSpaceTask = null;
    private Context context;
    private boolean autoOpen = false;

    /**
     * Stays true in this class, so acquireWakeLock always takes a FULL_WAKE_LOCK.
     */
    private boolean useScreenWakeLock = true;
    private boolean lightTheme = false;
    /**
     * Set only after the service has been started, so stopTrashService sends one stop request per
     * start.
     */
    private boolean moveStarted = false;


    /**
     * Constructor
     *
     * @param context The context the dialog is to run in.
     */
    public MoveTrashCanProgressDialog2(Context context) {
        super(context, R.style.Theme_TitledDialog);
        // The dialog is its own cancel listener, so back-press cancels and cancel() calls both
        // reach onCancel.
        setOnCancelListener(this);
        this.context = context;
    }

    /**
     * Nulls the field so a later acquireWakeLock builds a fresh lock; failures are only logged.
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

    private void startSpaceCheck() {
        usableSpaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {
            @Override
            public void onSpaceChecked(boolean hasSpace) {
                // A cancel that arrives while the check is running clears calculating, so a late
                // result starts no move.
                if (calculating) {
                    if (hasSpace) {
                        try {
                            moveFilesToTrash(context, files);
                        } catch (IOException e) {
                            LogUtil.e(e);
                            if (StringUtils.isNotNull(e.getMessage())) {
                                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_LONG);
                            }
                            // cancel() goes through onCancel, which stops the service if it was
                            // started and hands the callback null.
                            cancel();
                        }
                    } else {
                        ToastUtil.show(context, R.string.no_space_fail_use_permanet_delete_instead_recyclebin, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        // The check runs on the same files that moveFilesToTrash later sends.
        usableSpaceTask.startTask(files);
    }

    /**
     * Only names are sent, with the first file's parent as the folder, so every file is expected
     * to share that parent. For /sd/a/x.txt and /sd/a/y.jpg the service gets "/sd/a" and the names
     * ["x.txt", "y.jpg"]. A null or empty array starts nothing and leaves moveStarted false.
     */
    private void moveFilesToTrash(Context ctx, File files[]) throws IOException {
        if (files != null && files.length > 0) {
            File currentFolder = files[0].getParentFile();
            String[] paths = new String[files.length];
            //paths
            {
                for (int i = 0; i < files.length; i++) {
                    paths[i] = files[i].getName();
                }
                final String cacheFileName = "hiddenzone_service_cache_to_trash";
                // The name list goes into a cache file, and the intent carries only that file's
                // name.
                IntentUtil.writeStringArrayForIntent(ctx, cacheFileName, paths);

                Intent it = new Intent(ctx, HiddenzoneService.class);
                it.setAction(HiddenzoneService.Command.MOVE_TO_TRASH_CAN.getValue());
                it.putExtra(HiddenzoneService.ExtraKey.CurrentFolder.getValue(), currentFolder.getAbsolutePath());
                it.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), cacheFileName);
                ctx.startService(it);
                moveStarted = true;
            }
        }
    }

    private void stopTrashService() {
        if (moveStarted) {
            moveStarted = false;
            HiddenzoneService.requestStop(getContext());
        }
    }

    /**
     * With reference counting off, one release frees the lock however often acquire ran; acquire
     * uses no timeout, so the lock is held until onStop.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (useScreenWakeLock) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
                } else {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * @param context    The Activity context in which the dialog should run.
     * @param szTitle    The text for the dialog title bar.
     * @param files      The files to move to the trash can.
     * @param callback   The call back when the dialog finishes or is cancelled.
     * @return A handle to the dialog that was created.
     */
    public static MoveTrashCanProgressDialog2 show(final Context context, final String szTitle, File files[], final ResultCallback2 callback) {
        // Callback and files must be set before show(), because the first show runs onCreate,
        // which starts the space check on files.
        MoveTrashCanProgressDialog2 dialog = new MoveTrashCanProgressDialog2(context);
        dialog.setCanceledOnTouchOutside(false);
        dialog.callback = callback;
        dialog.files = files;
        dialog.setTitle(szTitle);

        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        stopTrashService();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The service and the space task are stopped only while calculating, so a second cancel
        // does nothing extra.
        if (calculating) {
            calculating = false;
            stopTrashService();
            if (usableSpaceTask != null) {
                usableSpaceTask.stopTask();
            }
        }
        // Null marks a cancellation; the button paths pass autoOpen instead.
        callback.run(null);
    }

    public void onClick(View v) {
        // The open button stays hidden, so this branch runs only from the delayed performClick
        // after End, when autoOpen is already true.
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", true);
            callback.run(autoOpen);
            dismiss();
        }

        if (cancelButton == v) {
            // The service itself is stopped by the dismiss() below.
            if (calculating) {
                calculating = false;
                if (usableSpaceTask != null)
                    usableSpaceTask.stopTask();
            }
            // autoOpen is false here unless the End phase has already fired.
            callback.putExtra("OPEN_BUTTON", false);
            callback.run(autoOpen);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or Android
        // rejects the request.
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);
        lightTheme = ThemeUtil.isUsingLightTheme(getContext());
        int infoIconID = DialogHelper2.getInfoIcon(0);
        // The light theme takes info icon variant 2; any other theme takes variant 0.
        int icon = lightTheme ? DialogHelper2.getInfoIcon(2) : infoIconID;
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, icon);

        changeDialogWidth();

        infoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);

        infoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);

        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);
        openButton.setVisibility(View.GONE);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Set before the check starts so that its listener acts on the result.
        calculating = true;
        //start space check
        startSpaceCheck();

        acquireWakeLock();
    }


    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        // Null or already consumed events are skipped.
        if (event == null || event.isConsumed()) return;

        switch (event.mTag) {
            case MoveToTrashCan: {
                if (event.mPassenger != null && event.mPassenger instanceof TrashMover.ProgressMessage) {
                    TrashMover.ProgressMessage message = (TrashMover.ProgressMessage) event.mPassenger;
                    LogUtil.d(TAG, message.phase.name());
                    switch (message.phase) {
                        case Start:
                        case Update:
                        case End:
                            String mline1 = "";
                            String mline2 = "";
                            // The first bar has no per-file fraction; it is simply filled whenever
                            // progress is above zero and the line shows the file name.
                            if (message.progress > 0) {
                                progressBar1.setProgress(progressBar1.getMax());
                                mline1 = message.fileName;
                            }
                            infoText1.setText(mline1);

                            if (message.total > 0) {
                                // With done 3 and total 8 the value is 37.5 and the bar gets 37;
                                // the text reads "title (3/8)". A total of zero skips the division
                                // and clears the line.
                                double progress = ((double) message.done) / message.total * 100;
                                progressBar2.setProgress((int) progress);
                                mline2 = String.format("%s (%d/%d)", message.title, message.done, message.total);
                            }
                            infoText2.setText(mline2);

                            // when the move has finished, close the dialog through the open button
                            if (message.phase == TrashMover.Phase.End) {
                                // The click runs 100 ms after the last update has been drawn, with
                                // autoOpen set so the callback receives true.
                                infoText2.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        autoOpen = true;
                                        openButton.performClick();
                                    }
                                }, 100);
                            }
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the dialog is started, so progress events reach no stopped dialog.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
        // The wake lock is released when the dialog stops, even if the service is still moving
        // files.
        releaseWakeLock();
    }
}
