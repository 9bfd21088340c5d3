/*
 * Shows progress of a copy, move or delete run by HiddenzoneService and reports the outcome
 * through a ResultCallback2. showProgress picks the route: a write-access grant activity for some
 * deletes, this dialog on API 23+ with more than 2 MiB free on external storage, or
 * CmdProgressDialog otherwise. onCreate starts the service with the paths staged in a cache whose
 * name rides in the intent; between onStart and onStop the dialog holds a wake lock and listens on
 * the event bus, where ProgressInfo events drive two bars. The End stage stores the result flags,
 * then enables the open button, dismisses with true, or cancels so onCancel reports the flags with
 * a null result. Dismissing or cancelling requests the service to stop.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogHelper2;
import dialog.ResultCallback2;
import pelmelix.movemodule.FileOperationJob;
import pelmelix.movemodule.HiddenzoneService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.android11.FileDeleteUtil;
import org.test.flashtest.util.lollipop.LollipopFileActivity;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class CmdProgressDialog2 extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = "CmdProgressDialog2";

    private TextView infoView1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoView2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;

    /**
     * Created lazily, not reference counted, held from onStart to onStop.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * 1 copy, 2 move, 3 delete; any other value makes startFileService start nothing.
     */
    private int operation;

    private ResultCallback2 resultCallback;
    /**
     * Mirrors the job's succeeded flag once End arrives, and is passed as the result when either
     * button is pressed.
     */
    private boolean openAfterDone = false;
    /**
     * Not changed in this class, so acquireWakeLock takes the full lock.
     */
    private boolean useFullWakeLock = true;
    private String destPath;
    /**
     * Raw list; each element is cast to String where used.
     */
    private ArrayList filePaths;

    /**
     * Set from the End result's permissionNeeded and resultFlag, and reported by onCancel as
     * extras.
     */
    private boolean hasGrantActivity = false;
    private boolean sdcardError = false;

    /**
     * True only after startService returned; guards stopFileService so repeated dismiss and cancel
     * calls request one stop.
     */
    private boolean serviceStarted = false;
    private Context context;

    public CmdProgressDialog2(Context context) {
        super(context, R.style.Theme_TitledDialog);
        setOnCancelListener(this);
        this.context = context;
    }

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

    /**
     * Stages the paths in a cache under a fixed name per operation and passes that name in the
     * intent instead of the list itself. A null or empty list returns without starting anything.
     * Copy and move convert each path to absolute and add the destination folder; delete writes
     * the paths as given.
     */
    private void startFileService(Context context, String destFolder, List filePaths) throws IOException {
        if (filePaths == null || filePaths.size() <= 0)
            return;
        Intent intent = new Intent(context, HiddenzoneService.class);
        switch (operation) {
            case 1: // copy
            case 2: { // move
                File tmpFile = new File((String) filePaths.get(0));
                if (tmpFile.getParentFile() != null) {
                    String[] tmpPaths = new String[filePaths.size()];
                    for (int jj = 0, sizejj = filePaths.size(); jj < sizejj; jj++) {
                        tmpFile = new File((String) filePaths.get(jj));
                        tmpPaths[jj] = tmpFile.getAbsolutePath();
                    }
                    if (operation == 1) {
                        IntentUtil.writeObjectArrayForIntent(context, "hiddenzone_service_cache_filecopy", tmpPaths);
                        intent.setAction(HiddenzoneService.Command.COPY_FILE.getValue());
                        intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getValue(), destFolder);
                        intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), "hiddenzone_service_cache_filecopy");
                    } else if (operation == 2) {
                        IntentUtil.writeObjectArrayForIntent(context, "hiddenzone_service_cache_filemove", tmpPaths);
                        intent.setAction(HiddenzoneService.Command.MOVE_FILE.getValue());
                        intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getValue(), destFolder);
                        intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), "hiddenzone_service_cache_filemove");
                    }
                }
            }
            break;
            case 3: { // delete
                // toArray with a sized array yields the String[] the cache writer receives.
                IntentUtil.writeObjectArrayForIntent(context, "hiddenzone_service_cache_filedelete", (String[]) filePaths.toArray(new String[filePaths.size()]));
                intent.setAction(HiddenzoneService.Command.DELETE_FILE.getValue());
                intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), "hiddenzone_service_cache_filedelete");
            }
            break;
            default:
                return;
        }
        // Set only after startService returns, so an exception from staging leaves the flag false.
        context.startService(intent);
        serviceStarted = true;
    }

    /**
     * The flag is cleared before the stop request; cancel() runs both onCancel and dismiss, which
     * each call this, and only the first reaches the service.
     */
    private void stopFileService() {
        if (serviceStarted) {
            serviceStarted = false;
            HiddenzoneService.requestStop(getContext());
        }
    }

    /**
     * The same lock is reused across onStart calls; because it is not reference counted, the
     * single release in onStop frees it however often acquire ran. Acquire has no timeout, so the
     * lock lasts until onStop, and failures are only logged.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (useFullWakeLock)
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:" + TAG);
                else wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:" + TAG);
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * True only for a delete when LollipopFileUtils asks for SAF deletion, the list is non-empty,
     * it holds more than 30 entries or an existing directory, and the first path exists but
     * FileDeleteUtil finds no writable document for it. Above 30 entries the directory scan is
     * skipped: 31 plain files qualify, while 5 plain files do not.
     */
    private static boolean useSAFToDeleteFolder(Context context, int operation, ArrayList files) {
        //Android 11 check
        if (3 == operation &&
                LollipopFileUtils.useSAFWhenDeleteFolder()) {
            if (files != null && files.size() > 0) {
                boolean folderNum = files.size() > 30;
                boolean hasDirectory = false;
                if (!folderNum) {
                    for (Object fileObj : files) {
                        File file = new File((String) fileObj);
                        if (file.isDirectory() && file.exists()) {
                            hasDirectory = true;
                            break;
                        }
                    }
                }
                boolean useSaf = folderNum || hasDirectory;
                if (useSaf) {
                    File sampleFile = new File((String) files.get(0));
                    return sampleFile.exists() && FileDeleteUtil.getDocumentFileIfAllowedToWrite(sampleFile, context) == null;
                }
            }
        }
        return false;
    }

    public static void showProgress(Context context, final int operation, String title, final String destPath, final ArrayList filePaths, final ResultCallback2 callback) {
        if (useSAFToDeleteFolder(context, operation, filePaths)) {
            // ask for write access to the folder before deleting
            callback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", true);
            // The callback learns of the grant with a null result before the activity starts, and
            // no dialog is shown on this route. Starting an activity can throw
            // AndroidRuntimeException, for instance from a non-Activity context without a new-task
            // flag; that is only logged.
            callback.run(null);
            File sampleFile = new File((String) filePaths.get(0));
            Intent intent = new Intent(context, LollipopFileActivity.class);
            try {
                intent.putExtra("file", sampleFile);
                intent.putExtra("delete_android_11", true);
                context.startActivity(intent);
            } catch (AndroidRuntimeException e) {
                LogUtil.e(e);
            }
            return;
        }

        final File baseDir = Environment.getExternalStorageDirectory();
        // 2 * 1024 * 1024 is 2,097,152 bytes; with that much or less usable space, or below API
        // 23, CmdProgressDialog handles the job.
        boolean hasEnoughSpace = baseDir.getUsableSpace() > 2 * 1024 * 1024;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasEnoughSpace) {
            CmdProgressDialog2 pdlg = new CmdProgressDialog2(context);
            pdlg.setCanceledOnTouchOutside(false);
            // Fields are set before show() because show runs onCreate, which starts the service
            // from operation, destPath and filePaths.
            pdlg.operation = operation;
            pdlg.resultCallback = callback;
            pdlg.destPath = destPath;
            pdlg.filePaths = filePaths;
            pdlg.setTitle(title);
            pdlg.show();
        } else {
            CmdProgressDialog.newInstance(context, operation, title, destPath, filePaths, callback);
        }
    }


    @Override
    public void dismiss() {
        // The service stop follows every dismiss, including the one cancel() performs.
        super.dismiss();
        stopFileService();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Extras carry the grant and external-card flags from the End event, false if none
        // arrived, and the result is null whatever the outcome.
        stopFileService();
        resultCallback.putExtra("STARTED_LOLLIPOP_GRANT_ACT", hasGrantActivity);
        resultCallback.putExtra("ERROR_KITKAT_SDCARD", sdcardError);
        resultCallback.run(null);
    }

    /**
     * Both buttons pass openAfterDone as the result and differ only in the OPEN_BUTTON extra; they
     * dismiss rather than cancel, so onCancel does not run and the callback fires once.
     */
    @Override
    public void onClick(View v) {
        if (openButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", true);
            resultCallback.run(openAfterDone);
            dismiss();
        }
        if (cancelButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", false);
            resultCallback.run(openAfterDone);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // show an icon on the left of the title
        this.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        // requestFeature has to run before content is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        int iconResId = DialogHelper2.getInfoIcon(0);
        boolean lightTheme = ThemeUtil.isUsingLightTheme(getContext());

        // The light theme takes icon variant 2 instead of 0; a NullPointerException while setting
        // it is only printed.
        if (lightTheme) iconResId = DialogHelper2.getInfoIcon(2);

        try {
            this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        changeDialogWidth();

        infoView1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        infoView2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        openButton = (Button) findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        // Open stays disabled until an End event reports success, and is hidden for delete, whose
        // result is delivered without a click.
        openButton.setEnabled(false);
        if (3 == operation) // delete
        {
            openButton.setVisibility(View.GONE);
        }
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        // A max of 100 matches the percentages computed in onMessageEvent.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        try {
            // A staging failure shows the exception message as a toast when there is one; the
            // dialog stays open with no service running.
            startFileService(context, destPath, filePaths);
        } catch (IOException e) {
            LogUtil.e(e);
            if (StringUtils.isNotNull(e.getMessage()))
                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    /**
     * Delivered on the main thread while registered between onStart and onStop, so views are
     * touched directly. Null or consumed events are ignored, and stages other than Start, Update
     * and End fall through untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent messageEvent) {
        if (messageEvent == null || messageEvent.isConsumed()) return;
        switch (messageEvent.mTag) {
            case MoveFile:
            case CopyFile: {
                Object passenger = messageEvent.mPassenger;
                if (passenger != null && passenger instanceof FileOperationJob.ProgressInfo) {
                    FileOperationJob.ProgressInfo progressInfo = (FileOperationJob.ProgressInfo) passenger;
                    LogUtil.d(TAG, progressInfo.stage.name());
                    switch (progressInfo.stage) {
                        case Start:
                        case Update:
                        case End: {
                            String text1 = "";
                            // Top bar is transferredBytes over currentBytes: 512 of 2048 gives
                            // 0.25, bar 25 and text "countText (25)%". A zero currentBytes skips
                            // the division, keeps the bar and clears the text; the cast truncates,
                            // so 0.999 shows 99.
                            if (progressInfo.currentBytes > 0) {
                                double ratio = (double) progressInfo.transferredBytes / (double) progressInfo.currentBytes;
                                progressBar1.setProgress((int) (ratio * 100));
                                text1 = String.format("%s (%d)%%", progressInfo.countText, (int) (ratio * 100));
                            }
                            infoView1.setText(text1);

                            String text2 = "";
                            // Bottom bar is processedCount over totalCount: 3 of 4 gives 75 and
                            // "titleText (3/4)"; a zero total clears the text and keeps the bar.
                            if (progressInfo.totalCount > 0) {
                                double ratio = (double) progressInfo.processedCount / (double) progressInfo.totalCount;
                                progressBar2.setProgress((int) (ratio * 100));

                                text2 = String.format("%s (%d/%d)", progressInfo.titleText, progressInfo.processedCount, progressInfo.totalCount);
                            }
                            infoView2.setText(text2);

                            // End records the flags that the buttons and onCancel report, and
                            // relabels cancel as close.
                            if (progressInfo.stage == FileOperationJob.ProgressStage.End) {
                                openAfterDone = progressInfo.result.succeeded;
                                hasGrantActivity = progressInfo.result.permissionNeeded;
                                sdcardError = progressInfo.result.resultFlag;

                                cancelButton.setText(context.getString(R.string.close_btn));

                                // An external-card write error shows a notice and cancels, so
                                // onCancel reports sdcardError; if either call throws, handling
                                // continues below.
                                if (sdcardError) {
                                    try {
                                        DialogHelper2.showMessageDialog(context, context.getString(R.string.notice_caption), context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                                        this.cancel();
                                        return;
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }

                                // On success the bars are filled and open enabled only when
                                // succeeded is set, and the result waits for a button. Failure or
                                // cancellation cancels the dialog unless the Activity is
                                // destroyed, then toasts the error message when failed carries
                                // one.
                                if (!progressInfo.result.failed && !progressInfo.cancelled) {
                                    if (openAfterDone) {
                                        progressBar1.setProgress(progressBar1.getMax());
                                        progressBar2.setProgress(progressBar2.getMax());
                                        openButton.setEnabled(true);
                                    }
                                } else {
                                    boolean activityExists = !(context instanceof Activity) || !ActivityUtil.isActivityDestroyed((Activity) context);
                                    if (activityExists) {
                                        try {
                                            this.cancel();
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                        if (progressInfo.result.failed && StringUtils.isNotNull(progressInfo.result.errorMessage)) {
                                            ToastUtil.show(getContext(), progressInfo.result.errorMessage, Toast.LENGTH_SHORT);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
            break;
            case DeleteFile: {
                Object passenger = messageEvent.mPassenger;
                if (passenger != null && passenger instanceof FileOperationJob.ProgressInfo) {
                    FileOperationJob.ProgressInfo progressInfo = (FileOperationJob.ProgressInfo) passenger;
                    LogUtil.d(TAG, progressInfo.stage.name());
                    switch (progressInfo.stage) {
                        case Start:
                        case Update:
                        case End: {
                            String text1 = "";
                            // Delete has no byte progress: any positive currentBytes fills the top
                            // bar and shows countText alone.
                            if (progressInfo.currentBytes > 0) {
                                progressBar1.setProgress(progressBar1.getMax());

                                text1 = progressInfo.countText;
                            }
                            infoView1.setText(text1);

                            String text2 = "";
                            if (progressInfo.totalCount > 0) {
                                double ratio = (double) progressInfo.processedCount / (double) progressInfo.totalCount;
                                progressBar2.setProgress((int) (ratio * 100));

                                text2 = String.format("%s (%d/%d)", progressInfo.titleText, progressInfo.processedCount, progressInfo.totalCount);
                            }
                            infoView2.setText(text2);

                            if (progressInfo.stage == FileOperationJob.ProgressStage.End) {
                                openAfterDone = progressInfo.result.succeeded;
                                hasGrantActivity = progressInfo.result.permissionNeeded;
                                sdcardError = progressInfo.result.resultFlag;

                                cancelButton.setText(context.getString(R.string.close_btn));

                                if (sdcardError) {
                                    try {
                                        DialogHelper2.showMessageDialog(context, context.getString(R.string.notice_caption), context.getString(R.string.error_file_write_on_externalsdcard_kitkat));
                                        this.cancel();
                                        return;
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }

                                // A clean delete reports true and dismisses without waiting for a
                                // click, so onCancel is skipped; with a destroyed Activity nothing
                                // is reported.
                                if (!progressInfo.result.failed && !progressInfo.cancelled) {
                                    boolean activityExists = !(context instanceof Activity) || !ActivityUtil.isActivityDestroyed((Activity) context);
                                    if (activityExists) {
                                        resultCallback.run(true);
                                        try {
                                            dismiss();
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    }
                                } else {
                                    // Failure or cancellation mirrors copy and move: cancel, so
                                    // onCancel reports null with the flags, then toast any error
                                    // message.
                                    boolean activityExists = !(context instanceof Activity) || !ActivityUtil.isActivityDestroyed((Activity) context);
                                    if (activityExists) {
                                        try {
                                            this.cancel();
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                        if (progressInfo.result.failed && StringUtils.isNotNull(progressInfo.result.errorMessage)) {
                                            ToastUtil.show(getContext(), progressInfo.result.errorMessage, Toast.LENGTH_SHORT);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
            break;
        }
    }

    /**
     * Wake lock and bus registration pair with onStop, so events posted while stopped never reach
     * this dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        acquireWakeLock();
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseWakeLock();
        BusProvider.unregister(this);
    }
}
