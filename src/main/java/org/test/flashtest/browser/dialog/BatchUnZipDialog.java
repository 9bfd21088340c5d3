/*
 * Lets the user pick a destination folder and a filename charset, then extracts a list of
 * archives, each into its own subfolder. create() stores the inputs and shows the dialog,
 * onCreate() builds the widgets from them, and the Open button starts unzipNextArchive(). When an
 * UnZipServiceManager instance exists, every archive is queued to it at once and a progress
 * activity is opened. Otherwise archives are extracted one at a time in UnZipProgressDialogEx, and
 * each success callback advances currentIndex and calls unzipNextArchive() again. The aborted,
 * cancelled and currentIndex fields carry state between steps, and dismissing the dialog leads to
 * onStop(), which reports to the caller.
 */
package org.test.flashtest.browser.dialog;

import settings.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.ServiceListener;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ArchiveFileUtil;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;

import mediascan.MediaScanUtil;

import model.FileItem;

import prefs.AppPrefs;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

public class BatchUnZipDialog extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener,
        View.OnClickListener {

    private ScrollMain scrollMain;
    /**
     * Set when a folder cannot be created or an extraction fails; while it is set,
     * unzipNextArchive only dismisses. The success callback resets it to false before the next
     * step.
     */
    private boolean aborted = false;
    private String initialPath;
    private File targetFolder;
    /**
     * Raw list of FileItem objects. Foreground mode reads it by currentIndex; service mode empties
     * it after queueing.
     */
    private ArrayList archiveEntries = null;
    private ArrayList otherEntries = null;
    private String fileListText = null;
    /**
     * Starts as the caller's value, which onCreate uses only to preselect the spinner;
     * unzipNextArchive overwrites it with the spinner choice.
     */
    private String charset = null;

    /**
     * Name recomputed by updateTargetFolder each time targetFolder changes; used only while
     * folderCreateCheckBox is checked.
     */
    private String extractFolderName;

    private boolean lightTheme = false;

    private Button folderSelectButton;
    private TextView folderPathView;
    private Button openButton = null;
    private Button cancelButton = null;
    private TextView charsetView;
    private TextView fileListView;
    private Spinner charsetSpinner;
    private CheckBox folderCreateCheckBox;
    private CheckBox backgroundCheckBox;
    private ResultCallback2 resultCallback;
    private Context context;

    /**
     * Bound to the looper of the thread that constructs the dialog. It shows msg.obj as a short
     * toast only for what 0 and only while the dialog is still showing, so a message delivered
     * after dismissal is dropped.
     */
    private Handler toastHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isShowing()) {
                switch (msg.what) {
                    case 0:
                        if (msg.obj instanceof String) {
                            ToastUtil.show(context, (String) msg.obj, Toast.LENGTH_SHORT);
                        }
                        break;
                }
            }
        }
    };
    /**
     * Position of the next archive in foreground mode; it is incremented only after a successful
     * extraction.
     */
    private int currentIndex = 0;
    /**
     * Set by the Cancel button and checked at the start of unzipNextArchive, so a pending step
     * dismisses instead of continuing.
     */
    private boolean cancelled = false;

    public BatchUnZipDialog(Context context) {
        super(context, R.style.Theme_TitledDialog);
        this.context = context;
    }

    /**
     * Runs one step of the batch. It dismisses if all archives are done or the user cancelled.
     * Otherwise it resolves the base directory and charset, then either hands the whole list to
     * the background service or extracts the archive at currentIndex in the foreground,
     * re-entering through the progress callback.
     */
    private void unzipNextArchive() {
        File baseDir;
        if (currentIndex >= archiveEntries.size()) {
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return;
        } else if (cancelled) {
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return;
        }
        if (!aborted) {
            if (cancelled) {
                try {
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return;
            }

            // With the box ticked, output goes into targetFolder/extractFolderName, e.g.
            // /sdcard/Download/Extract; unticked, it goes straight into targetFolder.
            if (folderCreateCheckBox.isChecked())
                baseDir = new File(targetFolder.getPath() + File.separator + extractFolderName);
            else
                baseDir = targetFolder;

            // Failure to create the base folder stops the whole batch.
            if (!FileMgr.createFolder(context, baseDir.getParentFile(), baseDir.getName())) {
                aborted = true;
                try {
                    dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return;
            }

            // ZipPreference.extractInsideParentheses reduces the selected spinner label to the
            // charset string that is passed to every extraction.
            charset = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
            // The choice is persisted only on the first step of a batch, into the in-memory
            // settings and the stored preferences.
            if (currentIndex == 0) {
                AppSettings.getInstance().zipCharset = charset;
                AppPrefs.getInstance().setZipEncoding(context, String.valueOf(AppSettings.getInstance().zipCharset));
            }

            // Forcing the box on means the background branch below is taken whenever
            // UnZipServiceManager.getInstance() is non-null, whatever the user ticked. The
            // foreground branch runs only when there is no service manager.
            backgroundCheckBox.setChecked(true);

            if (backgroundCheckBox.isChecked() && UnZipServiceManager.getInstance() != null) {
                File baseDir1;
                if (folderCreateCheckBox.isChecked())
                    baseDir1 = new File(targetFolder.getPath() + File.separator + extractFolderName);
                else
                    baseDir1 = targetFolder;
                if (UnZipServiceManager.getInstance().isConnected()) {
                    File parent = baseDir1;
                    // Each archive gets its own subfolder inside baseDir1, named by
                    // FileUtil.getUniqueFolderName from the archive name with its extension split
                    // off. A failed mkdir aborts the loop, and archives queued before it stay
                    // queued.
                    for (FileItem e : (ArrayList<FileItem>) archiveEntries) {
                        String folder = FileUtil.getUniqueFolderName(ArchiveFileUtil.splitArchiveFileNameExceptExt(e.name), parent);
                        File targetDir = new File(parent, folder);
                        if (!LollipopFileMgr.mkdir(context, targetDir)) {
                            aborted = true;
                            try {
                                dismiss();
                            } catch (Exception ex) {
                                LogUtil.e(ex);
                            }
                            return;
                        }
                        UnZipServiceManager.getInstance().queueUnZip(e.file, targetDir, e.mediaType, charset);
                    }
                    // Clearing the list leaves nothing for later steps; currentIndex plays no part
                    // on this path.
                    archiveEntries.clear();

                    // Opens the activity that tracks the queued extractions, then closes this
                    // dialog, which triggers onStop and the result callback.
                    Intent intent = new Intent(context, UnZipWorkingMgrDialog.class);
                    context.startActivity(intent);
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                    }

                } else {
                    // Not connected yet: a listener is registered before rebind() so the queueing
                    // runs once the service comes up. baseDir2 is a final copy for the anonymous
                    // class.
                    final File baseDir2 = baseDir1;
                    UnZipServiceManager.getInstance().addListener(new ServiceListener() {

                        @Override
                        public void onDisconnected() {
                            // Each callback removes the listener, so it reacts to one connection
                            // event only.
                            UnZipServiceManager.getInstance().removeListener(this);
                        }

                        @Override
                        public void onConnected() {
                            UnZipServiceManager.getInstance().removeListener(this);
                            // Queueing is skipped if the host activity is gone, but the list is
                            // still cleared and the progress activity is still started below.
                            if (isActivityAlive()) {
                                File parent = baseDir2;
                                for (FileItem e : (ArrayList<FileItem>) archiveEntries) {
                                    String folder = FileUtil.getUniqueFolderName(ArchiveFileUtil.splitArchiveFileNameExceptExt(e.name),
                                            parent);
                                    File targetDir = new File(parent, folder);
                                    if (!LollipopFileMgr.mkdir(context, targetDir)) {
                                        aborted = true;
                                        try {
                                            dismiss();
                                        } catch (Exception ex) {
                                            LogUtil.e(ex);
                                        }
                                        return;
                                    }
                                    UnZipServiceManager.getInstance().queueUnZip(e.file, targetDir, e.mediaType, charset);
                                }
                            }
                            archiveEntries.clear();

                            Intent intent = new Intent(context, UnZipWorkingMgrDialog.class);
                            context.startActivity(intent);
                            try {
                                dismiss();
                            } catch (Exception ex) {
                                LogUtil.e(ex);
                            }
                        }
                    });
                    UnZipServiceManager.getInstance().rebind();
                }
            } else {
                // Foreground path: this call handles only the archive at currentIndex; the rest
                // follow through the progress callback.
                FileItem e = (FileItem) archiveEntries.get(currentIndex);
                String folder = FileUtil.getUniqueFolderName(ArchiveFileUtil.splitArchiveFileNameExceptExt(e.name), baseDir);
                File targetDir = new File(baseDir, folder);
                if (!FileMgr.createFolder(context, targetDir.getParentFile(), targetDir.getName())) {
                    aborted = true;
                    try {
                        dismiss();
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                    }
                    return;
                }
                // Message.obtain() returns a message with what 0, the only code toastHandler
                // handles, so the archive's name is shown as a toast.
                Message msg = Message.obtain();
                msg.obj = e.name;
                toastHandler.sendMessage(msg);

                // If the host activity is no longer alive, the step stops here before a progress
                // dialog is shown, and this dialog is not dismissed.
                if (!isActivityAlive())
                    return;

                // The callback receives the result as an Object; the run(Boolean) overload casts
                // it and treats null or false as failure.
                UnZipProgressDialogEx.show(context, context.getString(R.string.unzip), e.file, targetDir, e.mediaType, charset, true, new ResultCallback2() {

                    @Override
                    public void run(Object obj) {
                        run((Boolean) obj);
                    }

                    public void run(Boolean success) {
                        if (success != null && success.booleanValue()) {
                            // Example: with 3 archives, success on index 2 makes currentIndex 3,
                            // which equals the size, so the batch ends with an optional media scan
                            // of baseDir and a dismiss. Otherwise the next archive starts.
                            currentIndex++;
                            if (currentIndex >= archiveEntries.size()) {
                                if (AppSettings.getInstance().startMediaScan)
                                    MediaScanUtil.scanFolder(context, baseDir);
                                try {
                                    dismiss();
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                                return;
                            }
                            // Reset so that the recursive call enters the extraction branch.
                            aborted = false;
                            unzipNextArchive();
                        } else {
                            aborted = true;
                            try {
                                dismiss();
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    }
                });
            }

        } else {
            // Already aborted: the dialog is dismissed only while the host activity is alive.
            if (!isActivityAlive())
                return;
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return;
        }

    }

    /**
     * Picks a fresh name for the extraction folder under the current targetFolder and shows the
     * full path in the checkbox label, e.g. "(label) /sdcard/Download/Extract" when the name comes
     * back unchanged.
     */
    private void updateTargetFolder() {
        extractFolderName = "Extract";
        extractFolderName = FileUtil.getUniqueFolderName(extractFolderName, targetFolder);
        folderCreateCheckBox.setText("(" + getContext().getString(R.string.explorer_create_folder) + ") " + targetFolder.getPath()
                + File.separator + extractFolderName);
    }

    /**
     * Runs on the first show(). It wires the views, fills the charset spinner, resolves the start
     * folder and computes the extraction folder name, so the fields assigned by create() must
     * already be set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_unzip_dialog);
        this.lightTheme = ThemeUtil.isUsingLightTheme(getContext());

        int iconId = DialogHelper2.getInfoIcon(0);
        if (lightTheme)
            iconId = DialogHelper2.getInfoIcon(2);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
        // full width, height wraps content
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        folderPathView = (TextView) findViewById(R.id.unzipFolderTv);
        folderSelectButton = (Button) findViewById(R.id.unzipFolderBtn);
        charsetView = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);
        fileListView = (TextView) findViewById(R.id.fileListTv);
        openButton = (Button) findViewById(R.id.openBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        folderCreateCheckBox = (CheckBox) findViewById(R.id.folderCreateChkbx);
        backgroundCheckBox = (CheckBox) findViewById(R.id.backGroundChkbx);
        folderSelectButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ArrayList<String> charsetList = new ArrayList<String>();
        // Creating adapter for spinner
        ArrayAdapter charsetAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, charsetList);
        // Drop down layout style - list view with radio button
        charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The list is filled after the adapter was built over it; ArrayAdapter works on that same
        // list, so the items appear once the adapter is attached.
        List<String> encodingTypeList = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        charsetList.addAll(encodingTypeList);
        // attaching data adapter to spinner
        charsetSpinner.setAdapter(charsetAdapter);
        // The first encoding label that contains the given charset as a substring is preselected;
        // with no match, entry 0 stays selected.
        int HIGHLIGHT_POS = 0;
        for (int i = 0; i < encodingTypeList.size(); i++) {
            if (encodingTypeList.get(i).contains(charset)) {
                HIGHLIGHT_POS = i;
                break;
            }
        }
        charsetSpinner.setSelection(HIGHLIGHT_POS);
        folderCreateCheckBox.setChecked(true);
        folderCreateCheckBox.setOnClickListener(this);

        // The checkbox is enabled only when a service manager exists, though unzipNextArchive
        // ticks it regardless.
        if (UnZipServiceManager.getInstance() != null)
            backgroundCheckBox.setEnabled(true);
        else
            backgroundCheckBox.setEnabled(false);

        // An empty start path, or one that is missing, not a directory or not readable, falls back
        // to Temp on external storage.
        if (initialPath == null || initialPath.length() == 0)
            initialPath = Environment.getExternalStorageDirectory() + "/Temp";
        else {
            File folder = new File(initialPath);
            if (!folder.exists() || !folder.isDirectory() || !folder.canRead())
                initialPath = Environment.getExternalStorageDirectory() + "/Temp";
        }
        targetFolder = new File(initialPath);
        folderPathView.setText(targetFolder.getAbsolutePath());
        fileListView.setText(fileListText);
        updateTargetFolder();

        // Back cancels, but touching outside does not. onCancel adds nothing, so a cancel simply
        // dismisses, and onStop still reports.
        setCancelable(true);
        setOnCancelListener(this);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The left-icon feature must be requested before show(), because window features cannot be
     * requested once content is set. The fields are assigned here because onCreate, run from
     * show(), reads them.
     */
    public static BatchUnZipDialog create(Context context, ScrollMain activity, String title,
                                          ArrayList archiveEntries, String fileListText, String zipFileFolder, String charset,
                                          final ArrayList otherEntries, final ResultCallback2 resultCallback) {
        BatchUnZipDialog dialog = new BatchUnZipDialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON); // set title icon
        dialog.scrollMain = activity;
        dialog.resultCallback = resultCallback;
        dialog.charset = charset;
        dialog.otherEntries = otherEntries;
        dialog.fileListText = fileListText;
        dialog.initialPath = zipFileFolder;
        dialog.archiveEntries = archiveEntries;
        dialog.setTitle(title);
        dialog.show();

        return dialog;
    }

    /**
     * Returns false for any context that is not an Activity, which stops the foreground path and
     * skips queueing after a reconnect.
     */
    private boolean isActivityAlive() {
        if (context != null && context instanceof Activity) {
            return ActivityUtil.isAlive((Activity) context);
        } else
            return false;
    }

    /**
     * Reports Boolean.TRUE every time the dialog stops, whether the batch finished, failed or was
     * cancelled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        resultCallback.run(Boolean.TRUE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        // Open only starts the batch; later steps are driven by callbacks.
        if (openButton == v) {
            unzipNextArchive();
        } else if (cancelButton == v) {
            cancelled = true;
            dismiss();
        } else if (folderSelectButton == v) {
            String targetPath = targetFolder.getAbsolutePath();
            String title = String.format(context.getString(R.string.explorer_select_target_folder), context.getString(R.string.unzip));
            // Opens a folder picker rooted at "/" starting from the current target; the chosen
            // path arrives as the first element of a String array.
            CmdBrowserDialog.createDialogWithRoot(context, title, targetPath, 4, "", new File("/"), false, new ResultCallback2() {

                @Override
                public void run(Object obj) {
                    run((String[]) obj);
                }

                public void run(String[] path) {
                    if (path != null && path.length >= 1) {
                        File file = new File(path[0]);
                        // Only an existing, readable directory replaces the target and recomputes
                        // the folder name; anything else shows a toast.
                        if (file.exists() && file.isDirectory() && file.canRead()) {
                            folderPathView.setText(path[0]);
                            targetFolder = file;
                            updateTargetFolder();
                        } else {
                            ToastUtil.show(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        }
    }

}
