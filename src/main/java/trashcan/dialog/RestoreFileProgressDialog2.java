/*
 * Shows a horizontal progress dialog that restores trash items. It first checks usable space for
 * the items' files, then writes the items to a cache file and starts a background service with a
 * restore command. Progress arrives as event-bus messages while the dialog is started; an end
 * state reports success through the finish callback after a short delay. An overwrite-conflict
 * event reports a MoveFileException through the error callback instead. Dismissing or cancelling
 * stops the service if this dialog started it, and the dismissed flag keeps a late space-check
 * result from launching it.
 */
package trashcan.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import pelmelix.movemodule.HiddenzoneService;
import pelmelix.movemodule.TrashMoveTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dialog.ResultCallback2;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;

import trashcan.except.MoveFileException;
import trashcan.task.CalculateUsableSpaceTask;

import app.trash.TrashItem;

public class RestoreFileProgressDialog2 extends ProgressDialog {
    private static final String TAG = "RestoreFileProgressDialog2";
    private Context context;
    private int totalCount;
    /**
     * Set by the dismiss listener and checked in the space-check result, so a result that arrives
     * after the dialog closed starts nothing.
     */
    private boolean dismissed;
    /**
     * Elements are cast to TrashItem by both the space check and the cache write; the size is read
     * in onCreate, so the list must be set before the dialog is shown.
     */
    private List files;
    private boolean overwrite;
    private CalculateUsableSpaceTask spaceTask;
    private ResultCallback2 onFinish;
    private ResultCallback2 onError;
    /**
     * Becomes true only after startService is called here, so a stop is requested only for a
     * service this dialog launched.
     */
    private boolean serviceStarted;

    public RestoreFileProgressDialog2(Context context) {
        super(context);
        this.dismissed = false;
        this.files = new ArrayList();
        this.totalCount = 0;
        this.overwrite = false;
        this.serviceStarted = false;
        this.context = context;
    }

    /**
     * Copies each item's File into an array sized to the list; the i < size bound keeps the loop
     * inside that array.
     */
    private void startSpaceCheck() {
        Iterator iterator = files.iterator();
        int size = files.size();
        File[] fileArray = new File[size];
        for (int i = 0; iterator.hasNext() && i < size; i++) {
            fileArray[i] = ((TrashItem) iterator.next()).getFile();
        }

        spaceTask = new CalculateUsableSpaceTask(new CalculateUsableSpaceTask.SpaceCheckListener() {
            @Override
            public void onSpaceChecked(boolean available) {
                // When space is available the restore service is started; if the cache write
                // fails, the log gets the exception, a toast shows its message when there is one,
                // and the dialog closes.
                if (!dismissed) {
                    if (available) {
                        try {
                            startRestoreService(context, files);
                        } catch (IOException e) {
                            LogUtil.logException(e);
                            if (StringUtil.isNotEmpty(e.getMessage())) {
                                ToastUtil.showText(context, e.getMessage(), Toast.LENGTH_LONG);
                            }
                            dismiss();
                        }
                    } else {
                        ToastUtil.showRes(context, R.string.no_space_fail, Toast.LENGTH_LONG);
                        dismiss();
                    }
                }
            }
        });
        spaceTask.startTask(fileArray);
    }

    /**
     * Only the fixed cache name travels in the intent, and the service reads the items back from
     * that cache. A null or empty list starts nothing. If the cache write throws, startService is
     * never reached and serviceStarted stays false.
     */
    private void startRestoreService(Context context, List list) throws IOException {
        if (list != null && list.size() > 0) {
            IntentUtil.writeObjectArrayForIntent(context, "hiddenzone_service_cache_restore_trash",
                    (TrashItem[]) list.toArray(new TrashItem[list.size()]));

            Intent intent = new Intent(context, HiddenzoneService.class);
            intent.setAction(HiddenzoneService.Command.RESTORE_FROM_TRASH_CAN.getValue());
            intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), "hiddenzone_service_cache_restore_trash");
            intent.putExtra(HiddenzoneService.ExtraKey.IsOverWrite.getValue(), overwrite);
            // IsMove is always sent as true from this dialog.
            intent.putExtra(HiddenzoneService.ExtraKey.IsMove.getValue(), true);
            context.startService(intent);
            serviceStarted = true;
        }
    }

    private void stopRestoreService() {
        if (serviceStarted) {
            // The flag is cleared before the stop request, so repeated dismiss or cancel calls
            // send at most one request.
            serviceStarted = false;
            HiddenzoneService.requestStop(getContext());
        }
    }

    /**
     * The settings here are applied before show(); onCreate then turns cancelling off and starts
     * the space check, so showing the dialog is what launches the work.
     */
    public static RestoreFileProgressDialog2 showRestoreDialog(Context context,
                                                               CharSequence title,
                                                               CharSequence message,
                                                               List files,
                                                               boolean overwrite,
                                                               ResultCallback2 onFinish,
                                                               ResultCallback2 onError) {
        RestoreFileProgressDialog2 dialog = new RestoreFileProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setFiles(files);
        dialog.setOverwrite(overwrite);
        dialog.setFinishCallback(onFinish);
        dialog.setErrorCallback(onError);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        return dialog;
    }

    @Override
    public void dismiss() {
        // An exception from the base dismiss is logged rather than thrown, and the finally block
        // still stops the service on every path.
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtil.error(TAG, "dismiss error", e);
        } finally {
            stopRestoreService();
        }
    }

    public void setFinishCallback(ResultCallback2 callback) {
        this.onFinish = callback;
    }

    public void setErrorCallback(ResultCallback2 callback) {
        this.onError = callback;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setFiles(List files) {
        this.files = files;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The maximum starts as the item count; progress events later switch it to 100 and report
        // percentages.
        totalCount = files.size();
        setCancelable(false);
        setMax(totalCount);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling stops a space check that may still be running and any service this dialog
        // started.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (spaceTask != null) {
                    spaceTask.stopTask();
                }

                stopRestoreService();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });
        // Limits the message to two lines with an ellipsis, since progress messages include the
        // current item's name.
        TextView messageView = (TextView) findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setLines(2);
            messageView.setEllipsize(TextUtils.TruncateAt.END);
        }

        startSpaceCheck();
    }

    // Progress and conflict events posted by the hidden zone service
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        if (event != null && !event.isConsumed()) {
            switch (event.mTag) {
                // The passenger is cast to String and passed as the exception's third argument;
                // dismiss then also stops the service.
                case OverWriteConfirm_At_RecycleBinAct:
                    // Marking the event consumed makes any subscriber that checks isConsumed, as
                    // this one does, skip it.
                    event.consumed();
                    if (onError != null) {
                        onError.run(new MoveFileException(MoveFileException.ErrorType.ALREADY_EXIST, "", (String) event.mPassenger));
                    }
                    dismiss();
                    break;
                case RestoreFromTrashCan:
                    if (event.mPassenger != null && event.mPassenger instanceof TrashMoveTask.TrashProgressEvent) {
                        TrashMoveTask.TrashProgressEvent data = (TrashMoveTask.TrashProgressEvent) event.mPassenger;
                        LogUtil.debug(TAG, data.state.name());
                        switch (data.state) {
                            case Start:
                            case Update:
                            case End:
                                // The positive-total check avoids dividing by zero. Example:
                                // doneCount 3 of totalCount 8 gives 37.5, so progress is set to 37
                                // of 100 and the message reads "name (3/8)".
                                if (data.totalCount > 0) {
                                    double percent = (double) data.doneCount / (double) data.totalCount * 100.0;
                                    String message = String.format("%s (%d/%d)", data.currentName, data.doneCount, data.totalCount);
                                    try {
                                        setMessage(message);
                                        setMax(100);
                                        setProgress((int) percent);
                                    } catch (NumberFormatException e) {
                                        LogUtil.logException(e);
                                    }
                                }
                                if (data.state == TrashMoveTask.TrashProgressState.End) {
                                    // On End, after 100 ms on the main handler, the finish
                                    // callback receives TRUE and the dialog closes.
                                    ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onFinish != null) {
                                                onFinish.run(Boolean.TRUE);
                                            }
                                            dismiss();
                                        }
                                    }, 100);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; anything posted while the dialog is
        // stopped is not handled here.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }
}
