/*
 * Runs the client side of a Wi-Fi file exchange inside ClientActivity3. It starts or stops
 * ClientService after asking for a six-character access key and a server address, and it sends
 * text or uploads basket files, picked media, single files or whole folder trees. Every message
 * and transfer becomes a TransferItem in the shared transferItems vector, which TransferAdapter
 * draws as either a text row or a progress row in messageList. The progress callbacks (addMessage
 * and the update*Progress methods) find or create the matching item, update its counters and
 * refresh the list. Folder uploads are first walked by FileScanTask, and the collected list is
 * then handed to ClientService as one batch.
 */
package meltatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import app.filelist2.BaseFragment;
import app.filetransfer.BatchSendTask;
import app.filetransfer.FileMessage;
import app.filetransfer.FileSendTask;
import app.filetransfer.IncomingMessage;
import app.filetransfer.MultiFileSendAck;
import app.filetransfer.OutgoingPacket;
import server.wifi.TransferItem;

import ftp.command.RemoteFile;

import com.renvanix.ClientActivity3;
import com.renvanix.ClientService;
import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.basket.BasketActivity;
import com.renvanix.tutorial.TutorialActivity;
import com.renvanix.video.CustomVideoActivity;

import dialog.BiCallback;
import dialog.ResultCallback2;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

import net.NetUtil;
import settings.Paths;
import settings.ServerSettings;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import text.DelimitedTokenizer;

/**
 * Handles clicks on its own controls: onClick tells them apart by comparing the clicked view with
 * the bound fields. It must be attached to a ClientActivity3, since onAttach casts the activity
 * and almost every method calls into it.
 */
public class WifiSendFragment extends BaseFragment implements View.OnClickListener {

    private final String tag = "WifiSend";
    /**
     * Set in onAttach. Dialogs, toasts and service intents all use it as their context, so none of
     * these methods may run before the fragment is attached.
     */
    private ClientActivity3 clientActivity;

    /**
     * Recomputed by refreshStatus from WifiManager's state. Only WIFI_STATE_ENABLED makes it true,
     * and a false value both unchecks the toggle and disables the send buttons.
     */
    private boolean wifiEnabled;
    private TextView wifiStatusText;
    private TextView serverStatusText;
    private TextView ipAddressText;
    private Button startStopButton;
    private ToggleButton wifiSettingToggle;
    private ViewGroup basketLayout;
    private ViewGroup helpLayout;

    private Button sendButton;
    private Button fileUploadButton;
    private Button clearTextButton;
    private EditText inputEdit;

    private ListView messageList;
    private Handler uiHandler;

    private ProgressDialog progressDialog = null;
    /**
     * Raw Vector of TransferItem shared by the adapter, the progress callbacks and the click
     * handlers. Items are appended in arrival order. It is cleared only in three places: the OK
     * button of the start dialog, the stop branch of onClick, and the clear button.
     */
    private Vector transferItems = new Vector();
    private TransferAdapter transferAdapter;
    /**
     * At most one folder scan is tracked here. Starting a new scan stops the previous one with
     * stopTask, and onDestroyView stops it as well.
     */
    private FileScanTask scanTask;

    public WifiSendFragment() {
        // empty
    }

    /** 컨텐츠뷰 객채들을 찾아서 저장한다. */
    private void bindViews(View v) {
        // Every clickable view found here is routed to this fragment's onClick, which matches by
        // identity. Each one must therefore be stored in its field before it can deliver a click.
        startStopButton = (Button) v.findViewById(R.id.start_stop_button);
        wifiSettingToggle = (ToggleButton) v.findViewById(R.id.wifiSettingBtn);
        basketLayout = (ViewGroup) v.findViewById(R.id.basketLayout);
        helpLayout = (ViewGroup) v.findViewById(R.id.helpLayout);
        inputEdit = (EditText) v.findViewById(R.id.inputEdit);
        sendButton = (Button) v.findViewById(R.id.sendBtn);

        fileUploadButton = (Button) v.findViewById(R.id.fileUpdateBtn);
        fileUploadButton.setOnClickListener(this);

        clearTextButton = (Button) v.findViewById(R.id.clearTextBtn);

        ipAddressText = (TextView) v.findViewById(R.id.ip_address);
        serverStatusText = (TextView) v.findViewById(R.id.server_status);
        wifiStatusText = (TextView) v.findViewById(R.id.wifi_status);
        messageList = (ListView) v.findViewById(R.id.messageList);

        startStopButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        clearTextButton.setOnClickListener(this);
        basketLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        wifiSettingToggle.setOnClickListener(this);

        // The self-ad image is hidden every time the views are bound.
        ImageView selfAdIv = (ImageView)v.findViewById(R.id.selfAdIv);
        selfAdIv.setVisibility(View.GONE);
    }

    /** 전달받는 메세지 처리를 위한 Handler를 만든다. */
    private void createHandler() {
        // The no-argument Handler binds to the looper of the thread running createHandler, which
        // is onCreateView's thread. updateUploadProgress posts its list refreshes through it.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                // Messages can still arrive after the activity has started finishing. They are
                // dropped then, so the adapter is not refreshed for a closing screen.
                if (clientActivity.isFinishing()) {
                    return;
                }
                switch (msg.what) {
                    // What 0 is the only message handled, a queued adapter refresh.
                    // updateUploadProgress removes any pending 0 before sending a new one, so a
                    // burst of upload updates collapses into a single notifyDataSetChanged.
                    case 0:
                        transferAdapter.notifyDataSetChanged();
                        break;
                }
            }
        };
    }

    /**
     * Picks a viewer from the code returned by FileUtil.getMediaTypeOfFile. A few exact codes are
     * tested first or between the checks, and the high nibble (type & 0xf0) selects a category.
     * Order matters: types 96 and 97 fall in category 0x60 but are caught first and go to the
     * internal text viewer, while any other 0x6x type goes to the external one.
     */
    private void openFile(File target) {
        final int FILE_TYPE_IMAGE = 0x10;
        final int FILE_TYPE_AUDIO = 0x30;
        final int FILE_TYPE_VIDEO = 0x40;
        final int FILE_TYPE_TEXT = 0x60;

        StringBuilder extBuf = new StringBuilder();
        int type = FileUtil.getMediaTypeOfFile(target, extBuf);
        // Tested before the category mask. 32 & 0xf0 is 0x20, which no category test below
        // matches.
        if (type == 32) {
            Util.startSwfViewer(clientActivity, target, true);
            return;
        }

        // the upper bits of the media type give its category
        int category = type & 0xf0;
        // Example: a type of 0x13 masks to 0x10 and opens the image viewer, and 0x42 masks to 0x40
        // and opens the video player.
        if (category == FILE_TYPE_IMAGE) {
            Util.startImgViewer(clientActivity, target, true);
            return;
        }
        if (category == FILE_TYPE_AUDIO) {
            Util.startAudio(clientActivity, target, true);
            return;
        }
        if (category == FILE_TYPE_VIDEO) {
            Util.startVideo(clientActivity, target, true);
            return;
        }
        // Types in category 0x50 open nothing; the method just returns.
        if (category == 0x50) {
            return;
        }
        if (type == 96 || type == 97) {
            Util.startInternalTxtViewer(clientActivity, target, true);
            return;
        }
        if (category == FILE_TYPE_TEXT) {
            Util.startExternalTxtViewer(clientActivity, target, type, true);
            return;
        }
        // 33, 35 and 36 share category 0x20 with 32. They reach these exact checks only because no
        // category test above matches 0x20.
        if (type == 33) {
            Util.startPdfViewer(clientActivity, target, true);
            return;
        }
        if (type == 35) {
            Util.startApk(clientActivity, target, false);
            return;
        }
        if (type == 36) {
            Util.startHtmlViewer(clientActivity, target, false);
            return;
        }
        // Fallback for every remaining type. The decision uses whatever extension
        // getMediaTypeOfFile wrote into extBuf: supported code files open in the internal text
        // viewer, and everything else goes to the relative viewer.
        if (Util.isSupportedCodeFile(extBuf.toString())) {
            Util.startInternalTxtViewer(clientActivity, target, true);
        } else {
            Util.startRelativeViewer(clientActivity, target, false);
        }
    }

    /** adapter 설정 */
    private void setupAdapter() {
        // Must run after bindViews, which sets messageList. The adapter reads transferItems
        // directly, so no separate copy of the rows exists.
        transferAdapter = new TransferAdapter(clientActivity);
        messageList.setAdapter(transferAdapter);
    }

    /**
     * Opens a folder browser rooted at external storage and passes the chosen directory to
     * callback. An exception while building the dialog is only logged, and the callback then never
     * runs.
     */
    private void pickFolder(final ResultCallback2 callback) {
        try {
            File path = Environment.getExternalStorageDirectory();
            String selectMsg = getString(R.string.fav_select_folder);
            String defaultDirpath = path.getAbsolutePath();
            boolean doClose = true;
            boolean isShowAddBtn = false;
            String addBtnText = "";
            CmdBrowserDialog.createDialogWithOkText(clientActivity, selectMsg, defaultDirpath, 30, addBtnText, getString(R.string.open_btn), doClose, isShowAddBtn, new ResultCallback2() {

                @Override
                public void run(Object result) {
                    // Only the first selected path is used, and only when it is a directory.
                    // Nothing is passed on when isFragmentInvalid() returns true.
                    String[] selectedFilepaths = (String[]) result;
                    if (selectedFilepaths != null && selectedFilepaths.length >= 1) {
                        if (isFragmentInvalid()) {
                            return;
                        }
                        File sel = new File(selectedFilepaths[0]);
                        if (sel.isDirectory()) {
                            callback.run(sel);
                        }
                    }
                }

            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /** 업로드할 파일을 물어본다. */
    private void showUploadDialog() {
        // Offers two choices. The positive button uploads everything stored in the basket
        // preferences, and the negative button opens showMediaTypeDialog to pick a source.
        String title = getString(R.string.which_type);
        String msg = getString(R.string.msg_select_type_for_upload);

        RoundCornerAlertBuilder dlgBuilder = new RoundCornerAlertBuilder(clientActivity);
        dlgBuilder.setTitle(title).setMessage(msg).setPositiveButton(getString(R.string.basket), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<File> uploadFiles = new ArrayList<>();
                // 바구니에서 업로드할 파일들을 가져온다.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(clientActivity);
                // Each key holds one basket category as paths joined by "||". All five are merged
                // into a single upload list in this key order, so a path stored under two keys is
                // added twice.
                String prefFilesKey[] = {
                        "pref_img_files_key",
                        "pref_audio_files_key",
                        "pref_video_files_key",
                        "pref_apk_files_key",
                        "pref_inner_files_key"
                };
                for (String key : prefFilesKey) {
                    String prefFiles = pref.getString(key, "");
                    if (prefFiles.length() > 0) {
                        String sep = "||";
                        DelimitedTokenizer tokens = new DelimitedTokenizer(prefFiles, sep);
                        // Tokens that are empty after trimming are skipped.
                        for (int i = 0; i < tokens.countTokens(); i++) {
                            String filepath = tokens.getToken(i).trim();
                            if (filepath.length() != 0) {
                                uploadFiles.add(new File(filepath));
                            }
                        }
                    }
                }
                // An empty basket stops here with a toast, so ClientService is never asked to send
                // an empty list.
                if (uploadFiles.size() == 0) {
                    ToastUtil.show(clientActivity, "There is no file in basket", Toast.LENGTH_SHORT);
                    return;
                }
                // Same steps as startUpload: a null task leaves the button and the list unchanged.
                // onClick opens this dialog only while ClientService.getInstance() is non-null.
                BatchSendTask task = ClientService.getInstance().sendNonEmptyFiles(uploadFiles);
                if (task != null) {
                    fileUploadButton.setText(R.string.cancel);

                    // The placeholder row shows the batch folder with zero progress and uses the
                    // task timestamp as its id. Linking item.task lets updateUploadProgress find
                    // this row through msg.parent.
                    TransferItem item = new TransferItem(task.folder.getAbsolutePath(), 0, 0, 0, task.getTimestamp());
                    item.task = task;
                    transferItems.add(item);
                    transferAdapter.notifyDataSetChanged();
                    messageList.setSelection(transferAdapter.getCount() - 1);
                }
            }
        }).setNegativeButton(getString(R.string.file), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMediaTypeDialog();
            }
        }).create().show();
    }

    /**
     * Indexes 0 to 3 launch picker activities with request codes 1 to 4, and their results come
     * back through onActivityResult. Index 4 opens a file browser and index 5 a folder browser,
     * both handled by callbacks defined here.
     */
    private void showMediaTypeDialog() {
        String mediaTypes[] = {
                getString(R.string.image), getString(R.string.music), getString(R.string.video), getString(R.string.application), getString(R.string.file), getString(R.string.folder)
        };

        AlertDialog.Builder builder = new RoundCornerAlertBuilder(clientActivity);
        builder.setTitle("Media Types").setItems(mediaTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent;
                switch (which) {
                    case 0:
                        intent = new Intent(clientActivity, CustomGalleryActivity.class);
                        startActivityForResult(intent, 1);
                        break;

                    case 1:
                        intent = new Intent(clientActivity, CustomAudioActivity.class);
                        startActivityForResult(intent, 2);
                        break;

                    case 2:
                        intent = new Intent(clientActivity, CustomVideoActivity.class);
                        startActivityForResult(intent, 3);
                        break;

                    case 3:
                        intent = new Intent(clientActivity, CustomApkActivity.class);
                        startActivityForResult(intent, 4);
                        break;

                    case 4: {
                        // File manager
                        String startDir = Paths.downloadRootDir;
                        // The browser starts in Paths.downloadRootDir. The BiCallback receives the
                        // selected files and a directory path, and only the files are used.
                        SelectFileBrowserDialog.createDialog(clientActivity, getString(R.string.msg_select_file), startDir, 14, new File("/"), false, new BiCallback() {

                            @Override
                            public void onResult(Object files, Object selDirPath) {
                                onFilesSelected((RemoteFile[]) files, (String) selDirPath);
                            }

                            // A null selection is ignored silently, while an empty array shows a
                            // toast. Each entry's getName() is used as a path and kept only if it
                            // is an existing regular file. The upload starts only if at least one
                            // entry survives.
                            public void onFilesSelected(RemoteFile[] selectedFiles, String selectPath) {
                                if (selectedFiles == null) {
                                    return;
                                }
                                if (isFragmentInvalid()) {
                                    return;
                                }
                                if (selectedFiles.length < 1) {
                                    ToastUtil.show(clientActivity, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                                    return;
                                }
                                ArrayList<File> uploadFiles = new ArrayList<>();
                                for (int i = 0; i < selectedFiles.length; i++) {
                                    File src = new File(selectedFiles[i].getName());
                                    if (src.isFile() && src.exists()) {
                                        uploadFiles.add(src);
                                    }
                                }
                                if (uploadFiles.size() > 0) {
                                    startUpload(uploadFiles);
                                }
                            }

                        });
                        break;
                    }

                    case 5:
                        pickFolder(new ResultCallback2() {

                            @Override
                            public void run(Object resultObj) {
                                File dir = (File) resultObj;
                                onFolderPicked(dir);
                            }

                            // Checks the directory again (exists, is a directory, is readable) and
                            // stops any running scan before starting a new one on it.
                            public void onFolderPicked(File dir) {
                                if (dir != null && dir.exists() && dir.isDirectory() && dir.canRead()) {
                                    if (scanTask != null) {
                                        scanTask.stopTask();
                                    }
                                    scanTask = new FileScanTask();
                                    scanTask.startTask(new File[] {
                                            dir
                                    });
                                }
                            }

                        });
                        break;
                }
            }
        });
        builder.show();
    }

    /** 서버를 시작한다. */
    private void startClient() {
        // Without Wi-Fi the method stops here with a notice, before anything else, including the
        // download-folder toast at the end.
        NetworkChecker networkChecker = NetworkChecker.getInstance();
        if (!networkChecker.isWifiEnabled(clientActivity)) {
            clientActivity.showNotice(getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
            return;
        }

        // If the service is already running, no dialog appears and only the download-folder toast
        // is shown.
        if (!ClientService.isRunning()) {
            InetAddress wifiIp = NetUtil.getWifiAddress(clientActivity);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(clientActivity);
            // The last server address entered, saved by the OK button below; empty when nothing
            // has been saved yet.
            String serverAddrLastUse = pref.getString("pref_input_server_addr", "");

            RoundCornerAlertBuilder dlgBuilder = new RoundCornerAlertBuilder(clientActivity);
            dlgBuilder.setTitle(getString(R.string.accesskey));
            dlgBuilder.setMessage(getString(R.string.msg_input_access_key));
            LayoutInflater inflater = (LayoutInflater) clientActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dlgLayout = inflater.inflate(R.layout.wifi_client_input_access, null);
            final EditText accessKeyInput = (EditText) dlgLayout.findViewById(R.id.accessKeyEd);
            final EditText serverIpInput = (EditText) dlgLayout.findViewById(R.id.serverIpEd);
            dlgBuilder.setView(dlgLayout);
            dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The key must be exactly six characters after trimming. For example, " 123456
                    // " passes, while "12345" shows the invalid-key toast and nothing starts.
                    String accessKey = accessKeyInput.getText().toString().trim();
                    if (accessKey.length() != 6) {
                        ToastUtil.show(clientActivity, getString(R.string.invalid_access_key), Toast.LENGTH_SHORT);
                        return;
                    }

                    String serverAddr = serverIpInput.getText().toString().trim();
                    // An empty address returns silently, without a toast.
                    if (serverAddr.length() == 0) {
                        return;
                    }
                    // The key is stored in ServerSettings first, and the intent below reads it
                    // back from there, so the service receives the stored value.
                    ServerSettings.setAccessKey(accessKey);

                    clientActivity.setProgressBarIndeterminateVisibility(true);
                    clientActivity.warnIfNoExternalStorage();
                    // 기존 전송된 목록을 삭제한다.
                    transferItems.clear();
                    transferAdapter.notifyDataSetChanged();
                    // ClientService receives the key and the address as intent extras. The address
                    // is saved to preferences after startService so it can prefill the next
                    // dialog.
                    Intent intent = new Intent(clientActivity, ClientService.class);
                    intent.putExtra("intent_access_key", ServerSettings.getAccessKey());
                    intent.putExtra("intent_server_addr_key", serverAddr);
                    clientActivity.startService(intent);

                    // save serverAddress
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(clientActivity);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("pref_input_server_addr", serverAddr);
                    editor.apply();
                }
            });
            dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The dialog is created before the editor listeners are set, so they can reach its
            // positive button. The null check covers a button that does not exist.
            final AlertDialog dialog = dlgBuilder.create();
            accessKeyInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Pressing Done in either field taps OK, which runs the same validation. Returning
            // false leaves the default Done handling in place.
            accessKeyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.performClick();
                        }
                    }
                    return false;
                }
            });
            serverIpInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            serverIpInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (btn != null) {
                            btn.performClick();
                        }
                    }
                    return false;
                }
            });
            // device의 ip주소를 미리 설정해준다.
            if (!TextUtils.isEmpty(serverAddrLastUse)) {
                serverIpInput.setText(serverAddrLastUse);
            }
            // Limits the address field to 15 characters.
            serverIpInput.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(15)
            });
            // When no address was saved, the field is prefilled with the device's own Wi-Fi
            // address up to and including the last dot. For example, a.b.c.d becomes "a.b.c." with
            // the cursor at the end, leaving only the last part to type.
            if (wifiIp != null && TextUtils.isEmpty(serverAddrLastUse)) {
                String myIp = wifiIp.getHostAddress();
                if (!TextUtils.isEmpty(myIp)) {
                    int idx = myIp.lastIndexOf('.');
                    // Requires a dot that is neither the first nor the last character, so an
                    // address ending in "." is not used.
                    if (idx > 0 && (idx + 1) < myIp.length()) {
                        myIp = myIp.substring(0, idx + 1);
                        serverIpInput.setText(myIp);
                        serverIpInput.setSelection(serverIpInput.length());
                    }
                }
            }
            dialog.show();
        }

        // Shown on every call that passes the Wi-Fi check, whether or not the dialog appeared.
        String toastMsg = String.format(getString(R.string.msg_download_folder), Paths.downloadRootDir);
        ToastUtil.show(clientActivity, toastMsg, Toast.LENGTH_SHORT);
    }

    /**
     * Hands the files to ClientService.sendNonEmptyFiles. If a BatchSendTask comes back, the
     * upload button becomes Cancel and a placeholder row tied to the task is added. A null task
     * leaves the UI unchanged. ClientService.getInstance() must be non-null here.
     */
    private void startUpload(ArrayList<File> uploadFiles) {
        BatchSendTask task = ClientService.getInstance().sendNonEmptyFiles(uploadFiles);
        if (task != null) {
            fileUploadButton.setText(R.string.cancel);

            TransferItem item = new TransferItem(task.folder.getAbsolutePath(), 0, 0, 0, task.getTimestamp());
            item.task = task;
            transferItems.add(item);
            transferAdapter.notifyDataSetChanged();
            messageList.setSelection(transferAdapter.getCount() - 1);
        }
    }

    /**
     * Called on view creation, on every start/stop click, and from refreshStatus when the service
     * is stopped or Wi-Fi is off. refreshStatus re-enables the buttons when the service is running
     * and connected.
     */
    public void disableSendButtons() {
        sendButton.setEnabled(false);
        fileUploadButton.setEnabled(false);
    }

    public void enableSendButtons() {
        sendButton.setEnabled(true);
        fileUploadButton.setEnabled(true);
    }

    /**
     * The row text is the address and the message joined by ": ". The type selects the row layout
     * in TransferAdapter, so it has to be 0 or 1.
     */
    public void addMessage(int type, String address, String message) {
        TransferItem item = new TransferItem(type, address + ": " + message);
        transferItems.add(item);
        transferAdapter.notifyDataSetChanged();
        messageList.setSelection(transferAdapter.getCount() - 1);
    }

    public void onServerEvent(String address, int event) {
    }

    /**
     * Only FileMessage updates are handled. The row is found by an id equal to the message
     * timestamp; on first sight it is created and reported to the activity's browserListener. A
     * progress of 100 or more marks it done, and getView then switches the row to the open view
     * because download is set.
     */
    public void updateDownloadProgress(IncomingMessage message, int totalLen, int downloadedTotalLen, int progress) {
        if (message instanceof FileMessage) {
            FileMessage msg = (FileMessage) message;
            TransferItem transferItem = null;
            for (Object x : transferItems) {
                TransferItem item = (TransferItem) x;
                if (item.id == msg.getTimestamp()) {
                    transferItem = item;
                    break;
                }
            }
            if (transferItem == null) {
                // A new row starts from the reported values; the same values are written again
                // below in any case.
                transferItem = new TransferItem(msg.file.getAbsolutePath(), totalLen, downloadedTotalLen, progress, msg.getTimestamp());
                transferItems.add(transferItem);

                FileBrowserListener browserListener = clientActivity.browserListener;
                if (browserListener != null) {
                    browserListener.onItemAdded(transferItem);
                }
            }

            transferItem.total = totalLen;
            transferItem.current = downloadedTotalLen;
            transferItem.percent = progress;
            transferItem.download = true;
            if (progress >= 100) {
                transferItem.done = true;
            }
            transferAdapter.notifyDataSetChanged();
            messageList.setSelection(transferAdapter.getCount() - 1);
        }
    }

    /**
     * Items are matched when transferId equals the ack's getTotalSize(). Each target path is
     * recorded once in item.paths, which later fills the open dialog's list.
     */
    public void updateReceiveProgress(IncomingMessage message, long totalFileCount, long fileCount, long totalFileSize, long fileSize) {
        if (message instanceof MultiFileSendAck) {
            MultiFileSendAck msg = (MultiFileSendAck) message;
            TransferItem transferItem = null;
            for (Object x : transferItems) {
                TransferItem item = (TransferItem) x;
                if (item.id == msg.getTotalSize()) {
                    transferItem = item;
                    item.path = msg.targetFile.getAbsolutePath();
                    item.file = new File(item.path);
                    if (!item.paths.contains(item.path)) {
                        item.paths.add(item.path);
                    }
                    break;
                }
            }
            // Percentages are truncated toward zero and stay 0 when a total is 0, which avoids
            // dividing by zero. For example, 1 of 3 bytes gives 33.
            int sizePercent = 0;
            int cntPercent = 0;
            if (totalFileSize > 0) {
                sizePercent = (int)((((double)fileSize) / totalFileSize) * 100);
            }
            if (totalFileCount > 0) {
                cntPercent = (int)((((double)fileCount) / totalFileCount) * 100);
            }
            if (transferItem == null) {
                // The new row's id is the ack's getTotalSize(), so later acks find it through the
                // same value.
                transferItem = new TransferItem(msg.targetFile.getAbsolutePath(), totalFileSize, fileSize, sizePercent, msg.getTotalSize());
                transferItem.paths.add(msg.targetFile.getAbsolutePath());
                transferItems.add(transferItem);

                FileBrowserListener browserListener = clientActivity.browserListener;
                if (browserListener != null) {
                    browserListener.onItemAdded(transferItem);
                }
            }

            transferItem.total = totalFileSize;
            transferItem.current = fileSize;
            transferItem.percent = sizePercent;
            transferItem.download = true;
            // The counts are narrowed to int for the row. Values beyond the int range would wrap.
            transferItem.batchTotal = (int)totalFileCount;
            transferItem.batchCurrent = (int)fileCount;
            transferItem.batchPercent = cntPercent;
            // A row is done only when both the bytes and the file count match their totals. For
            // example, 10 of 10 bytes with 1 of 2 files stays in progress.
            if (fileSize == totalFileSize && fileCount == totalFileCount) {
                transferItem.done = true;
            }
            transferAdapter.notifyDataSetChanged();
            messageList.setSelection(transferAdapter.getCount() - 1);
        }
    }

    /**
     * Only FileSendTask packets are handled. The row is found by item.task being the packet's
     * parent batch, so every file of one batch updates the same row, with its path switched to the
     * file being sent. An unmatched packet gets a new row with its own timestamp and no task link.
     */
    public void updateUploadProgress(OutgoingPacket packet, long totalFileCount, long fileCount, long totalFileSize, long fileSize) {
        if (packet instanceof FileSendTask) {
            final FileSendTask msg = (FileSendTask) packet;
            TransferItem transferItem = null;
            // uploadTask이면서 그리고 중복된 파일출력을 막기 위해서 비교한다.
            for (Object x : transferItems) {
                TransferItem item = (TransferItem) x;
                if (item.task == msg.parent) {
                    transferItem = item;
                    item.path = msg.file.getAbsolutePath();
                    item.file = new File(item.path);
                    break;
                }
            }
            int sizePercent = 0;
            int cntPercent = 0;
            if (totalFileSize > 0) {
                sizePercent = (int)((((double)fileSize) / totalFileSize) * 100);
            }
            if (totalFileCount > 0) {
                cntPercent = (int)((((double)fileCount) / totalFileCount) * 100);
            }
            if (transferItem == null) {
                transferItem = new TransferItem(msg.file.getAbsolutePath(), totalFileSize, fileSize, sizePercent, packet.getTimestamp());
                transferItems.add(transferItem);
            }

            transferItem.total = totalFileSize;
            transferItem.current = fileSize;
            transferItem.percent = sizePercent;
            transferItem.download = false;
            transferItem.batchTotal = (int)totalFileCount;
            transferItem.batchCurrent = (int)fileCount;
            transferItem.batchPercent = cntPercent;
            // Unlike the download paths, the refresh is deferred to uiHandler instead of calling
            // notifyDataSetChanged directly.
            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessage(0);
            messageList.setSelection(transferAdapter.getCount() - 1);
            // On completion the button returns to the upload label, so the next click opens the
            // upload dialog instead of cancelling.
            if (fileSize == totalFileSize && fileCount == totalFileCount) {
                transferItem.done = true;
                // 업로드가 완료되면
                fileUploadButton.setText(R.string.file_upload);
            }
        }
    }

    /**
     * Brings the labels, buttons and the ServerSettings flag in line with the service and Wi-Fi
     * state; called from onResume. The server flag is true only while the service is running and
     * connected, and the activity's server controls follow it.
     */
    @SuppressWarnings("deprecation")
    public void refreshStatus() {
        // wifi 상태 업데이트
        WifiManager mgr = (WifiManager)clientActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = mgr.getWifiState();

        // server 상태 업데이트
        if (ClientService.isRunning()) {
            startStopButton.setText(R.string.stop_server);
            // The IP line shows both the local and the server address when a service instance
            // exists, and only the local one otherwise.
            InetAddress myIp = ClientService.getWifiIp();

            if (myIp != null) {
                if (ClientService.getInstance() != null) {
                    String info = "My IP: " + myIp.getHostAddress() + "\nServer IP: " + ClientService.getInstance().getServerAddress();
                    ipAddressText.setText(info);
                } else {
                    ipAddressText.setText("myIp: " + myIp.getHostAddress());
                }
            } else {
                ipAddressText.setText(R.string.cant_get_url);
            }
            serverStatusText.setText(R.string.running);
            if (ClientService.isConnected()) {
                enableSendButtons();
                if (ClientService.getInstance() != null) {
                    // While connected, the activity is registered again as the service's listener
                    // each time this runs, so callbacks reach it after a resume.
                    ClientService.getInstance().setListener(clientActivity);
                }
                ServerSettings.setServerEnabled(true);
            } else {
                ServerSettings.setServerEnabled(false);
            }
        } else {
            ipAddressText.setText(R.string.no_url_yet);
            serverStatusText.setText(R.string.stopped);
            startStopButton.setText(R.string.start_server);
            disableSendButtons();
            ServerSettings.setServerEnabled(false);
        }
        clientActivity.setServerControlsEnabled(ServerSettings.isServerEnabled());

        // Any state other than enabled or disabled, such as the enabling or disabling states,
        // shows the waiting label.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                wifiStatusText.setText(R.string.disabled);
                wifiEnabled = false;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiStatusText.setText(R.string.enabled);
                wifiEnabled = true;
                break;
            default:
                wifiStatusText.setText(R.string.waiting);
                wifiEnabled = false;
                break;
        }

        wifiSettingToggle.setChecked(wifiEnabled);
        // Runs after the server branch, so Wi-Fi being off overrides a connected service and the
        // send buttons end up disabled.
        if (!wifiEnabled) {
            disableSendButtons();
        }
    }

    /**
     * Request codes 1 to 5 return picked paths in "extra_select_files", which go to startUpload.
     * Code 6 returns a folder in "DIRPATH" and starts a recursive scan. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    String[] selectFiles = data.getStringArrayExtra("extra_select_files");
                    if (selectFiles != null && selectFiles.length > 0) {
                        ArrayList<File> uploadFiles = new ArrayList<File>();
                        for (int i = 0; i < selectFiles.length; i++) {
                            uploadFiles.add(new File(selectFiles[i]));
                        }
                        startUpload(uploadFiles);
                    }
                    break;

                case 6: {
                    // The folder must exist, be a directory and be readable; otherwise nothing
                    // happens.
                    String dirPath = data.getExtras().getString("DIRPATH");
                    File dir = new File(dirPath);
                    if (dir.exists() && dir.isDirectory() && dir.canRead()) {
                        if (scanTask != null) {
                            scanTask.stopTask();
                        }
                        scanTask = new FileScanTask();
                        scanTask.startTask(new File[] {
                                dir
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        clientActivity = (ClientActivity3) activity;
    }

    @Override
    public void onClick(View v) {
        // Start and stop share one button, and its current label decides the action. The labels
        // set by refreshStatus must match the start_server and stop_server strings, or a click
        // does nothing beyond disabling the send buttons.
        if (startStopButton == v) {
            disableSendButtons();

            Intent intent = new Intent(clientActivity, ClientService.class);

            String startString = getString(R.string.start_server);
            String stopString = getString(R.string.stop_server);
            String status = startStopButton.getText().toString();

            if (status.equals(startString)) {
                startClient();
            } else if (status.equals(stopString)) {
                // Stopping clears the list and removes the activity as the service's listener
                // before the service is stopped.
                clientActivity.setProgressBarIndeterminateVisibility(false);
                ServerSettings.setServerEnabled(false);
                transferItems.clear();
                transferAdapter.notifyDataSetChanged();
                if (ClientService.getInstance() != null) {
                    ClientService.getInstance().setListener(null);
                }
                clientActivity.stopService(intent);
            }
        } else if (v == fileUploadButton) {

            // Without a service instance the click does nothing.
            if (ClientService.getInstance() == null) {
                return;
            }
            // The label also acts as state here. The upload label opens the dialog; any other
            // label, such as Cancel, cancels every row that has a task and resets the label.
            if (fileUploadButton.getText().equals(getString(R.string.file_upload))) {
                // show upload dialog
                showUploadDialog();
            } else {
                // 현재 전송중인 것이 있다면 취소한다.
                for (Object object: transferItems) {
                    TransferItem item = (TransferItem)object;
                    if (item.task != null) {
                        item.cancelled = true;
                        item.task.cancel();
                    }
                }
                fileUploadButton.setText(R.string.file_upload);
            }
        } else if (v == sendButton) {
            if (ClientService.getInstance() == null) {
                return;
            }
            // Empty text is not sent, and the field is cleared only after a send.
            String text = inputEdit.getText().toString();
            if (text.length() > 0) {
                ClientService.getInstance().sendText(ServerSettings.getTarget(), text);
                inputEdit.setText("");
            }
        } else if (v == clearTextButton) {
            // Rows without a task, such as messages and downloads, never block clearing; only
            // unfinished, uncancelled batch uploads do.
            for (Object object: transferItems) {
                TransferItem item = (TransferItem)object;
                if (item.task != null && item.task instanceof BatchSendTask) {
                    if (item.done || item.cancelled){
                        continue;
                    }
                    // 본 task가 업로드 task인 경우만 처리한다.
                    // an upload is still running, so the list is kept
                    return;
                }
            }
            transferItems.clear();
            transferAdapter.notifyDataSetChanged();
        } else if (v == basketLayout) {
            startActivity(new Intent(clientActivity, BasketActivity.class));
        } else if (v == helpLayout) {
            startActivity(new Intent(clientActivity, TutorialActivity.class));
        } else if (v == wifiSettingToggle) {
            // Opens the system Wi-Fi settings. The toggle's checked state is set again by
            // refreshStatus on resume.
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.wifi_client_act2, null);
        // Order matters. bindViews fills the fields that setupAdapter and disableSendButtons use,
        // and clientActivity was already set by onAttach.
        bindViews(v);
        setupAdapter();
        createHandler();
        disableSendButtons();
        // The controls start disabled until refreshStatus, called from onResume, reports a
        // running, connected service.
        clientActivity.setServerControlsEnabled(false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running folder scan when the view goes away, because its completion updates the
        // list and buttons.
        if (scanTask != null) {
            scanTask.stopTask();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    /**
     * Collects a folder tree in doInBackground, then in onPostExecute sends it as one batch
     * through ClientService.sendFiles and adds a placeholder row, the same way startUpload does.
     * The Object-typed overrides only forward to the typed methods. stopTask sets the flag that
     * the recursive walk checks, which ends the walk early.
     */
    class FileScanTask extends CommonTask {
        private File rootFolder;
        private boolean cancelled = false;
        private boolean failed = false;
        private String errorMessage = "";

        /**
         * Depth-first walk that adds each readable directory before its contents and skips
         * unreadable entries. For example, a root holding a/x.txt yields root, a, a/x.txt, in
         * listFiles order. A null or empty listing leaves just the directory itself in the list.
         */
        private void collectFiles(File dir, ArrayList<File> foundFiles) {
            if (cancelled) {
                return;
            }
            if (!dir.isDirectory() || !dir.canRead()) {
                return;
            }

            foundFiles.add(dir);
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        break;
                    }
                    if (!files[i].canRead()) {
                        continue;
                    }
                    if (files[i].isDirectory()) {
                        collectFiles(files[i], foundFiles);
                    } else {
                        foundFiles.add(files[i]);
                    }
                }
            }
        }

        /**
         * An exception or OutOfMemoryError sets failed and records its message. errorMessage keeps
         * its empty default when the error has no message, and any partial results stay in
         * foundFiles.
         */
        protected Void scanInBackground(File... dir) {
            try {
                rootFolder = dir[0];
                collectFiles(rootFolder, foundFiles);
            } catch (Exception e) {
                failed = true;
                if (!TextUtils.isEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                failed = true;
                if (!TextUtils.isEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                }
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * Filled by the walk and cleared after a send.
         */
        ArrayList<File> foundFiles = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params) {
            return scanInBackground((File[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Forwards to the Void overload below, which holds the completion logic.
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the activity's progress indicator, which onPostExecute hides again.
            clientActivity.showProgress();
        }

        /**
         * Sets the flag that the walk checks between entries, then asks the task to cancel,
         * passing false.
         */
        public void stopTask() {
            cancelled = true;
            cancel(false);
        }

        /**
         * Returns early when the activity is finishing, before progress is hidden. After that the
         * checks run in this order: cancelled, empty list, then failure. A failed scan that
         * collected nothing therefore shows no toast.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (clientActivity.isFinishing()) {
                return;
            }
            clientActivity.hideProgress();

            if (cancelled) {
                return;
            }
            if (foundFiles.size() == 0) {
                return;
            }
            if (failed) {
                ToastUtil.show(clientActivity, errorMessage, Toast.LENGTH_LONG);
                return;
            }

            // Sends the root folder and the full list, directories included, as one batch.
            BatchSendTask task = ClientService.getInstance().sendFiles(rootFolder, foundFiles);
            if (task != null) {
                fileUploadButton.setText(R.string.cancel);

                TransferItem item = new TransferItem(task.folder.getAbsolutePath(), 0, 0, 0, task.getTimestamp());
                item.task = task;
                transferItems.add(item);
                transferAdapter.notifyDataSetChanged();
                messageList.setSelection(transferAdapter.getCount() - 1);
            }
            // Cleared so the task keeps no file list after sending.
            foundFiles.clear();
        }
    }

    /** 데이터 adapter 클래스 */
    class TransferAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Row type 0 is a text message and type 1 is a transfer. Every item.type must be below
         * this count, or ListView recycling fails.
         */
        private int viewTypeCount = 2;
        private LayoutInflater inflater;
        /**
         * Applied once to the direction label when a row view is first inflated.
         */
        private int accentColor;

        public TransferAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            accentColor = ColorUtil.getAccentColor(context);
        }

        @Override
        public int getCount() {
            // Reads the shared vector live, so every change to transferItems must be followed by
            // notifyDataSetChanged.
            return transferItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing. getItemViewType then reports
            // type 0 and getView returns the recycled view unchanged.
            if (0 <= position && position < transferItems.size()) {
                return transferItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across clears.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            TransferItem item = (TransferItem) getItem(position);
            if (item != null) {
                return item.type;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are inflated per type, and their child views are cached in a ViewHolder
            // stored as the tag. A recycled view comes back with the same type, so its holder
            // matches. Holder fields for views a layout lacks stay null, and each type touches
            // only the fields its layout has.
            int type = getItemViewType(position);
            TransferItem item = (TransferItem) getItem(position);
            if (item == null) {
                return convertView;
            }
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Type 0 uses the message layout and type 1 the transfer layout.
                switch (type) {
                    case 0:
                        convertView = inflater.inflate(R.layout.wifi_client_list_item1, null);
                        break;
                    case 1:
                        convertView = inflater.inflate(R.layout.wifi_client_list_item2, null);
                        break;
                }
                holder.whatText = (TextView) convertView.findViewById(R.id.whatTv);
                if (holder.whatText != null) {
                    holder.whatText.setTextColor(accentColor);
                }
                holder.messageText = (TextView) convertView.findViewById(R.id.messageTv);
                holder.progressLayout = (ViewGroup) convertView.findViewById(R.id.progressBarLayout);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressPB);
                holder.totalProgressBar = (ProgressBar) convertView.findViewById(R.id.totalProgressPB);
                holder.percentText = (TextView) convertView.findViewById(R.id.percentTv);
                holder.filePathText = (TextView) convertView.findViewById(R.id.filePathTv);
                holder.viewSwitcher = (ViewSwitcher) convertView.findViewById(R.id.viewSwiter);
                holder.savePathText = (TextView) convertView.findViewById(R.id.savePathTv);
                holder.openButton = (ImageButton) convertView.findViewById(R.id.openBtn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            switch (type) {
                case 0:
                    holder.messageText.setText(item.text);
                    break;

                case 1:
                    // When item.file does not exist, the row's contents are not updated.
                    if (item.file.exists()) {
                        // A finished download switches to the second child, which shows the file
                        // name and an open button tagged with the position. Anything else shows
                        // progress, for example "512/1024 50%[2/3]" when a batch has more than one
                        // file.
                        if (item.download && item.percent >= 100) {
                            holder.viewSwitcher.setDisplayedChild(1);
                            holder.savePathText.setText(item.file.getName());
                            holder.openButton.setTag(position);
                            holder.openButton.setOnClickListener(this);
                        } else {
                            holder.viewSwitcher.setDisplayedChild(0);
                            String percentStr = item.current + "/" + item.total + " " + item.percent + "%";
                            if (item.batchTotal > 1) {
                                percentStr += "[" + item.batchCurrent + "/" + item.batchTotal + "]";
                            }
                            holder.percentText.setText(percentStr);
                            holder.progressBar.setMax(100);
                            holder.progressBar.setProgress(item.percent);
                            // total progress bar
                            holder.totalProgressBar.setMax(100);
                            holder.totalProgressBar.setProgress(item.batchPercent);

                            holder.filePathText.setText(item.file.getName());
                            if (item.download) {
                                holder.whatText.setText(R.string.download);
                            } else {
                                holder.whatText.setText(R.string.upload);
                            }
                            // Clearing the tag makes a click on a recycled open button do nothing,
                            // since onClick needs an Integer tag.
                            holder.openButton.setTag(null);
                        }
                    }
                    break;
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows cannot be selected; only the open button reacts.
            return false;
        }

        @Override
        public void onClick(View v) {
            int position = -1;
            Object pos = v.getTag();
            if (pos != null && pos instanceof Integer) {
                position = (Integer) pos;
            }
            if (position >= 0) {
                final TransferItem item = (TransferItem) getItem(position);
                if (item != null && v.getId() == R.id.openBtn) {
                    // Copies the raw paths collection into an array for setItems.
                    final String[] paths = new String[item.paths.size()];
                    int i = 0;
                    for (Object path : item.paths) {
                        paths[i++] = (String) path;
                    }
                    String title = getString(R.string.file_open);
                    AlertDialog.Builder builder = new RoundCornerAlertBuilder(clientActivity);
                    builder.setTitle(title).setItems(paths, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String path = paths[which];
                            File target = new File(path);
                            if (target.exists()) {
                                // open file
                                openFile(target);
                            }
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    /** view holder class */
    class ViewHolder {
        /**
         * Cached child views of one row, filled in getView and kept as the row view's tag.
         */
        TextView filePathText;
        TextView messageText;
        TextView whatText;
        TextView percentText;
        ProgressBar progressBar;
        ProgressBar totalProgressBar;
        ViewGroup progressLayout;
        ViewSwitcher viewSwitcher;
        TextView savePathText;
        ImageButton openButton;
    }
}
