/*
 * Runs the screen of a Wi-Fi file server: it starts and stops ServerService, shows the device IP,
 * server and Wi-Fi state, sends chat text, and lists messages and file transfers in both
 * directions. User actions go to ServerService, and the callbacks (onClientConnected,
 * onUploadProgress, onDownloadProgress, onTransferUpdate) update TransferItem entries in the
 * shared transferItems vector, which MessageAdapter renders. onAttach must set activity, and
 * onCreateView must bind the views, adapter and handler, before any callback arrives. onResume
 * calls refreshServerState, which sets the start/stop label that onClick later reads to decide
 * what the button does.
 */
package server.wifi;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.renvanix.ServerActivity3;
import com.renvanix.ServerService;
import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.basket.BasketActivity;
import com.renvanix.tutorial.TutorialActivity;
import com.renvanix.video.CustomVideoActivity;

import java.io.File;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import app.filelist2.BaseFragment;
import app.filetransfer.BatchSendTask;
import app.filetransfer.FileMessage;
import app.filetransfer.FileSendTask;
import app.filetransfer.IncomingMessage;
import app.filetransfer.MultiFileSendAck;
import app.filetransfer.OutgoingPacket;
import app.socket.ClientSession;
import dialog.BiCallback;
import dialog.ResultCallback2;
import ftp.command.RemoteFile;
import net.NetUtil;
import settings.Paths;
import settings.ServerSettings;
import text.DelimitedTokenizer;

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

public class WifiServerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to decide how to read
     * the returned selection.
     */
    static final int ACTIVITY_CAPTURE_FILE = 1;
    static final int ACTIVITY_CAPTURE_AUDIO = 2;
    static final int ACTIVITY_CAPTURE_VIDEO = 3;
    static final int ACTIVITY_CAPTURE_APK = 4;
    static final int ACTIVITY_CAPTURE_INNER = 5;
    static final int ACTIVITY_SELECT_FOLDER = 6;

    /**
     * Sender name used for chat messages from this side; onCreate replaces the default with the
     * localized server string.
     */
    public static String serverName = "Server";
    private ServerActivity3 activity;
    private Button startStopButton;
    private TextView ipAddressView;
    private TextView serverStatusView;
    private TextView wifiStatusView;
    private ListView messageListView;
    private EditText inputEditText;
    private Button sendButton;
    private Button fileUpdateButton;
    private Button clearTextButton;
    private ToggleButton wifiToggle;
    private ViewGroup helpLayout;
    private ViewGroup basketLayout;
    private ProgressDialog progressDialog = null;

    /**
     * Set only by refreshServerState from the WifiManager state; false for every state other than
     * enabled, including transitional ones.
     */
    private boolean wifiEnabled = false;
    /**
     * The single client that text and file sends target; onClientConnected disconnects and
     * replaces any previous one, and refreshServerState adopts the newest known client when it is
     * null.
     */
    private ClientSession currentSession = null;
    /**
     * Backing list of MessageAdapter, shared by every callback that adds or updates rows; after
     * each change the adapter must be notified or the ListView shows stale data.
     */
    private Vector transferItems = new Vector();

    private MessageAdapter messageAdapter;
    private FileScanTask fileScanTask;

    /**
     * Created on the thread that runs onCreateView, so messages posted to it are handled on that
     * thread; it only carries what=0 list refreshes.
     */
    private Handler uiHandler;

    public WifiServerFragment() {

    }

    /**
     * Caches the child views of one list row so recycled rows skip findViewById; fields absent
     * from a layout stay null.
     */
    class ViewHolder {
        TextView whatText;
        TextView messageText;

        ViewGroup progressLayout;
        ProgressBar progressBar;
        ProgressBar totalProgressBar;
        TextView percentText;
        TextView filePathText;

        ViewSwitcher switcher;
        TextView savePathText;
        ImageButton openButton;
    }

    /**
     * Renders transferItems with two row layouts: type 0 is a plain text line and type 1 is a
     * transfer row with progress bars or an open button. Rows are not clickable; only the open
     * button on a finished download reacts, through this adapter's onClick.
     */
    class MessageAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater;
        private final int viewTypeCount = 2;
        private int accentColor;

        public MessageAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            accentColor = ColorUtil.getAccentColor(context);
        }

        @Override
        public int getViewTypeCount() {
            return viewTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            // A position outside the list makes getItem return null, and then view type 0 is
            // reported.
            TransferItem ti = (TransferItem) getItem(position);
            if (ti != null) {
                return ti.type;
            }
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables row selection and clicks for every position, so the open button is the only
            // touch target.
            return false;
        }

        @Override
        public int getCount() {
            return transferItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Guards against positions beyond the vector, which can shrink when the list is
            // cleared between layout passes.
            if (position >= 0 && position < transferItems.size()) {
                return transferItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int viewType = getItemViewType(position);

            TransferItem ti = (TransferItem) getItem(position);
            // With no item the recycled view, possibly null, is handed back unchanged.
            if (ti == null) {
                return view;
            }

            ViewHolder viewHolder;
            // Picks the layout from the view type only on first inflation; Android hands back
            // convert views of the same type, so a cached holder always matches its layout.
            if (view == null) {
                viewHolder = new ViewHolder();
                if (viewType == 0) {
                    view = inflater.inflate(R.layout.wifi_client_list_item1, null);
                } else if (viewType == 1) {
                    view = inflater.inflate(R.layout.wifi_client_list_item2, null);
                }
                viewHolder.whatText = (TextView) view.findViewById(R.id.whatTv);
                if (viewHolder.whatText != null)
                    viewHolder.whatText.setTextColor(this.accentColor);
                viewHolder.messageText = (TextView) view.findViewById(R.id.messageTv);
                viewHolder.progressLayout = (ViewGroup) view.findViewById(R.id.progressBarLayout);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressPB);
                viewHolder.totalProgressBar = (ProgressBar) view.findViewById(R.id.totalProgressPB);
                viewHolder.percentText = (TextView) view.findViewById(R.id.percentTv);
                viewHolder.filePathText = (TextView) view.findViewById(R.id.filePathTv);
                viewHolder.switcher = (ViewSwitcher) view.findViewById(R.id.viewSwiter);
                viewHolder.savePathText = (TextView) view.findViewById(R.id.savePathTv);
                viewHolder.openButton = (ImageButton) view.findViewById(R.id.openBtn);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (viewType == 0) {
                viewHolder.messageText.setText(ti.text);
            } else if (viewType == 1) {
                if (ti.file.exists() == false) {
                } else if (!ti.download || ti.percent < 100) {
                    viewHolder.switcher.setDisplayedChild(0);
                    // For example current 512, total 2048, percent 25 in batch file 2 of 3 gives
                    // "512/2048 25%[2/3]"; the bracket part is left out for single-file transfers.
                    String status = ti.current + "/" + ti.total + " " + ti.percent + "%";
                    if (ti.batchTotal > 1) {
                        status += "[" + ti.batchCurrent + "/" + ti.batchTotal + "]";
                    }
                    viewHolder.percentText.setText(status);
                    viewHolder.progressBar.setMax(100);
                    viewHolder.progressBar.setProgress(ti.percent);

                    viewHolder.totalProgressBar.setMax(100);
                    viewHolder.totalProgressBar.setProgress(ti.batchPercent);

                    viewHolder.filePathText.setText(ti.file.getName());
                    if (ti.download) {
                        viewHolder.whatText.setText(R.string.download);
                    } else {
                        viewHolder.whatText.setText(R.string.upload);
                    }

                    // Clears any position left by a recycled row, so a stale click resolves to
                    // position -1 in onClick and does nothing.
                    viewHolder.openButton.setTag(null);
                } else {
                    viewHolder.switcher.setDisplayedChild(1);
                    viewHolder.savePathText.setText(ti.file.getName());
                    // The row position travels in the button tag so the shared listener can find
                    // which item was tapped.
                    viewHolder.openButton.setTag(Integer.valueOf(position));
                    viewHolder.openButton.setOnClickListener(this);
                }
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            // Anything other than an Integer tag leaves position at -1 and the click is ignored.
            Object tag = v.getTag();
            int position = -1;
            if (tag != null && tag instanceof Integer) {
                position = ((Integer) tag).intValue();
            }

            if (position >= 0) {
                TransferItem ti = (TransferItem) getItem(position);
                if (ti != null) {
                    if (v.getId() == R.id.openBtn) {
                        // Copies every path collected for the item (onDownloadProgress appends one
                        // per received file) into a chooser list.
                        final String[] paths = new String[ti.paths.size()];
                        int ii = 0;
                        for (Object item : ti.paths) {
                            paths[ii++] = (String) item;
                        }

                        String title = getString(R.string.file_open);
                        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
                        builder.setTitle(title);
                        builder.setItems(paths, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.dismiss();
                                String str = paths[item];
                                File file = new File(str);
                                // A chosen path is opened only if the file still exists at click
                                // time; otherwise the dialog just closes.
                                if (file.exists()) {
                                    openFile(file);
                                }
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Walks a chosen folder in the background and then starts one batch send of everything found.
     * The cancelled flag is polled during the walk, so stopTask ends it early and onPostExecute
     * then sends nothing.
     */
    class FileScanTask extends CommonTask<File, Void, Void> {
        private boolean cancelled;
        private File rootFile;
        /**
         * Holds directories as well as files, with the root first; cleared after a successful
         * hand-off to the service.
         */
        private ArrayList files;

        private boolean hasError = false;
        private String errorMessage = "";

        public FileScanTask() {
            cancelled = false;
            files = new ArrayList();
        }

        /**
         * Depth-first: a readable directory adds itself, then each readable child, recursing into
         * subdirectories. For root holding a.txt and sub/b.txt the list is root, a.txt, sub,
         * b.txt, in listFiles order. An unreadable or non-directory start adds nothing.
         */
        private void getFiles(File file, ArrayList files) {
            if (cancelled) return;
            if (file.isDirectory() && file.canRead()) {
                files.add(file);

                // listFiles can return null on an I/O error, so that case and an empty folder both
                // end this branch.
                File[] subFiles = file.listFiles();
                if (subFiles != null && subFiles.length > 0) {
                    for (int ii = 0; ii < subFiles.length; ii++) {
                        if (cancelled) {
                            break;
                        }

                        if (subFiles[ii].canRead()) {
                            if (subFiles[ii].isDirectory()) {
                                getFiles(subFiles[ii], files);
                            } else {
                                files.add(subFiles[ii]);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected Void doInBackground(File... params) {
            try {
                rootFile = params[0];
                getFiles(rootFile, files);
            } catch (Exception e) {
                hasError = true;
                if (!TextUtils.isEmpty(e.getMessage())) errorMessage = e.getMessage();

                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                hasError = true;
                if (!TextUtils.isEmpty(e.getMessage())) errorMessage = e.getMessage();
                LogUtil.e(e);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.showProgress();
        }

        /**
         * Sets the flag that getFiles checks between entries, then asks the task to cancel without
         * interrupting it.
         */
        public void stopTask() {
            cancelled = true;
            cancel(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A finishing activity gets no UI changes at all, not even hiding the progress.
            if (activity.isFinishing()) {
                return;
            }

            activity.hideProgress();

            // Hides the progress first, then returns without sending if the scan was stopped or
            // found nothing.
            if (cancelled) return;
            if (files.size() == 0) {
                return;
            }

            if (hasError) {
                ToastUtil.show(activity, errorMessage, Toast.LENGTH_LONG);
                return;
            }

            // Sends against currentSession with the root folder and the flat list; a null task
            // means the service started nothing and no row is added.
            BatchSendTask task = ServerService.getInstance().sendFiles(currentSession, rootFile, files);
            if (task != null) {
                // While a batch runs the upload button reads as cancel; onClick uses that label to
                // switch from showing the picker to cancelling.
                fileUpdateButton.setText(R.string.cancel);
                // The new row starts at zero progress, with the task's timestamp as id and the
                // task attached, so onTransferUpdate can find it by task and the cancel button can
                // reach it.
                TransferItem ti = new TransferItem(task.folder.getAbsolutePath(), 0L, 0L, 0, task.getTimestamp());
                ti.task = task;
                transferItems.add(ti);

                messageAdapter.notifyDataSetChanged();
                messageListView.setSelection(messageAdapter.getCount() - 1);
            }

            files.clear();
        }
    }

    /**
     * Both send buttons are switched together; they stay disabled until a client connects or
     * refreshServerState finds the server active with Wi-Fi enabled.
     */
    private void disableSendControls() {
        sendButton.setEnabled(false);
        fileUpdateButton.setEnabled(false);
    }

    private void enableSendControls() {
        sendButton.setEnabled(true);
        fileUpdateButton.setEnabled(true);
    }

    private void bindViews(View v) {
        startStopButton = (Button) v.findViewById(R.id.start_stop_button);
        wifiToggle = (ToggleButton) v.findViewById(R.id.wifiSettingBtn);
        basketLayout = (ViewGroup) v.findViewById(R.id.basketLayout);
        helpLayout = (ViewGroup) v.findViewById(R.id.helpLayout);
        inputEditText = (EditText) v.findViewById(R.id.inputEdit);
        sendButton = (Button) v.findViewById(R.id.sendBtn);
        fileUpdateButton = (Button) v.findViewById(R.id.fileUpdateBtn);
        fileUpdateButton.setOnClickListener(this);

        clearTextButton = (Button) v.findViewById(R.id.clearTextBtn);
        ipAddressView = (TextView) v.findViewById(R.id.ip_address);
        serverStatusView = (TextView) v.findViewById(R.id.server_status);
        wifiStatusView = (TextView) v.findViewById(R.id.wifi_status);
        messageListView = (ListView) v.findViewById(R.id.messageList);

        startStopButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        clearTextButton.setOnClickListener(this);
        basketLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        wifiToggle.setOnClickListener(this);

        // The self-ad image is always hidden on this screen.
        ImageView selfAdIv = (ImageView) v.findViewById(R.id.selfAdIv);
        selfAdIv.setVisibility(View.GONE);
    }

    private void createHandler() {
        // Coalesces list refreshes: onTransferUpdate drops any pending what=0 message before
        // posting a new one, so a burst of progress updates causes one notifyDataSetChanged.
        // Nothing is done once the activity is finishing.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (activity.isFinishing()) {
                    return;
                }

                switch (msg.what) {
                    case 0:

                        messageAdapter.notifyDataSetChanged();

                        break;
                }
            }
        };
    }

    /**
     * Chooses a viewer from the media type that FileUtil returns, which also fills formattedType.
     * Exact codes are tested where they need to win over their group, and the rest go by the group
     * in the upper bits; code files are tested by formattedType, and anything unmatched goes to
     * startRelativeViewer.
     */
    private void openFile(File file) {
        StringBuilder formattedType = new StringBuilder();
        int type = FileUtil.getMediaTypeOfFile(file, formattedType);
        if (type == 32) {
            Util.startSwfViewer(activity, file, true);
            return;
        }

        // the upper bits of the media type hold its group
        int groupType = type & 0xF0;
        // For example type 33 masks to 32, which matches no group here, so it reaches the type ==
        // 33 branch below; type 97 masks to 96, but the exact 96/97 test comes first and picks the
        // internal text viewer.
        if (groupType == 16) {

            Util.startImgViewer(activity, file, true);
            return;
        } else if (groupType == 48) {

            Util.startAudio(activity, file, true);
            return;
        } else if (groupType == 64) {

            Util.startVideo(activity, file, true);
            return;
        } else if (groupType == 80) {

            // Files in group 80 are deliberately not opened.
            return;
        } else if (type == 96 || type == 97) {

            Util.startInternalTxtViewer(activity, file, true);
            return;
        } else if (groupType == 96) {

            Util.startExternalTxtViewer(activity, file, type, true);
            return;
        } else if (type == 33) {

            Util.startPdfViewer(activity, file, true);
            return;
        } else if (type == 35) {

            Util.startApk(activity, file, false);
            return;
        } else if (type == 36) {

            Util.startHtmlViewer(activity, file, false);
            return;
        } else if (Util.isSupportedCodeFile(formattedType.toString()) == true) {

            Util.startInternalTxtViewer(activity, file, true);
            return;
        } else {
            Util.startRelativeViewer(activity, file, false);
            return;
        }
    }

    private void setupAdapter() {
        messageAdapter = new MessageAdapter(activity);
        messageListView.setAdapter(messageAdapter);
    }

    /**
     * Shows a folder browser rooted at external storage and passes the first returned path to
     * callback, only if it is a directory. Nothing happens on an empty result or once the fragment
     * is invalid; failures while building the dialog are only logged.
     */
    private void pickFolder(final ResultCallback2 callback) {
        try {
            String title = getString(R.string.fav_select_folder);
            File root = Environment.getExternalStorageDirectory();
            String rootPath = root.getAbsolutePath();
            String buttonTitle = getString(R.string.open_btn);

            CmdBrowserDialog.createDialogWithOkText(activity, title, rootPath, 30, "", buttonTitle, true, false, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    String[] paths = (String []) result;
                    if (paths == null || paths.length < 1)
                        return;
                    if (isFragmentInvalid()) {
                        return;
                    }
                    File file = new File(paths[0]);
                    if (file.isDirectory()) {
                        callback.run(file);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Offers two upload sources: the basket, sent at once as one batch, or the media-type picker.
     */
    private void showUploadDialog() {
        String title = getString(R.string.which_type);
        String msg = getString(R.string.msg_select_type_for_upload);

        RoundCornerAlertBuilder alert = new RoundCornerAlertBuilder(activity);
        alert.setTitle(title).setMessage(msg)
                .setPositiveButton(getString(R.string.basket), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        ArrayList items = new ArrayList();

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                        // Each preference holds one basket category as paths joined by "||"; the
                        // loop reads all five keys in this order.
                        String[] items_keys = {"pref_img_files_key", "pref_audio_files_key", "pref_video_files_key", "pref_apk_files_key",
                                "pref_inner_files_key"};

                        for (int ii = 0; ii < 5; ii++) {
                            String bookamrkTxt = pref.getString(items_keys[ii], "");
                            if (bookamrkTxt.length() > 0) {
                                DelimitedTokenizer st = new DelimitedTokenizer(bookamrkTxt, "||");
                                for (int jj = 0; jj < st.countTokens(); jj++) {
                                    // Blank tokens are skipped, so "a.jpg|| ||b.jpg" yields two
                                    // files; paths are not checked for existence here.
                                    String filepath = st.getToken(jj).trim();
                                    if (filepath.length() == 0) continue;
                                    items.add(new File(filepath));
                                }
                            }
                        }

                        if (items.size() == 0) {
                            ToastUtil.show(activity, "There is no file in basket", Toast.LENGTH_SHORT);
                        } else {
                            // Same hand-off as sendFiles: a non-null task gets a tracked row and
                            // turns the upload button into cancel.
                            BatchSendTask task = ServerService.getInstance().sendFileList(currentSession, items);
                            if (task != null) {
                                fileUpdateButton.setText(R.string.cancel);
                                TransferItem ti = new TransferItem(task.folder.getAbsolutePath(), 0L, 0L, 0, task.getTimestamp());
                                ti.task = task;
                                transferItems.add(ti);

                                messageAdapter.notifyDataSetChanged();
                                messageListView.setSelection(messageAdapter.getCount() - 1);
                            }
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
     * Each entry starts a different picker: four media activities whose results come back through
     * onActivityResult, a file browser whose selection is sent directly, and a folder browser that
     * starts a FileScanTask.
     */
    private void showMediaTypeDialog() {
        final String[] items = {getString(R.string.image), getString(R.string.music), getString(R.string.video), getString(R.string.application),
                getString(R.string.file), getString(R.string.folder)};
        RoundCornerAlertBuilder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle("Media Types");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                switch (item) {
                    case 0:
                        Intent intent1 = new Intent(activity, CustomGalleryActivity.class);

                        startActivityForResult(intent1, ACTIVITY_CAPTURE_FILE);
                        break;
                    case 1:
                        Intent intent2 = new Intent(activity, CustomAudioActivity.class);

                        startActivityForResult(intent2, ACTIVITY_CAPTURE_AUDIO);
                        break;
                    case 2:
                        Intent intent3 = new Intent(activity, CustomVideoActivity.class);

                        startActivityForResult(intent3, ACTIVITY_CAPTURE_VIDEO);
                        break;
                    case 3:
                        Intent intent4 = new Intent(activity, CustomApkActivity.class);

                        startActivityForResult(intent4, ACTIVITY_CAPTURE_APK);
                        break;
                    case 4:
                        String currentDir = Paths.downloadRootDir;
                        SelectFileBrowserDialog.createDialog(activity, getString(R.string.msg_select_file), currentDir, 14, new File("/"), false, new BiCallback() {
                            @Override
                            public void onResult(Object files, Object currentFolderPath) {
                                // Adapts the generic callback into the typed handler below.
                                onFilesSelected((RemoteFile[]) files, (String) currentFolderPath);
                            }

                            public void onFilesSelected(RemoteFile[] files, String currentFolderPath) {
                                // A null array means the browser was dismissed, so nothing
                                // happens; an empty selection shows a toast instead.
                                if (files == null)
                                    return;
                                if (isFragmentInvalid()) {
                                    return;
                                }

                                if (files.length < 1) {
                                    ToastUtil.show(activity, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
                                    return;
                                }

                                ArrayList items5 = new ArrayList();
                                for (int ii = 0; ii < files.length; ii++) {
                                    // The entry's name is used as a full path, and only existing
                                    // regular files are kept, so a selection of folders sends
                                    // nothing.
                                    File file = new File(files[ii].getName());
                                    if (file.isFile() && file.exists())
                                        items5.add(file);
                                }

                                if (items5.size() > 0)
                                    sendFiles(items5);
                            }
                        });

                        break;
                    case 5:
                        pickFolder(new ResultCallback2() {
                            @Override
                            public void run(Object result) {
                                onFolderPicked((File) result);
                            }

                            public void onFolderPicked(File file) {
                                if (file == null || !file.exists() || !file.isDirectory() || !file.canRead()) {
                                    return;
                                }

                                // Any running scan is stopped before a new one replaces it, so
                                // only the latest folder gets sent.
                                if (fileScanTask != null) fileScanTask.stopTask();
                                fileScanTask = new FileScanTask();
                                fileScanTask.startTask(file);
                            }
                        });
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Refuses to start while Wi-Fi is off. When the service is not running yet it makes a new
     * access key, shows it, clears the old list and starts the service with the key in the intent.
     * The download folder toast appears either way.
     */
    private void startServer(Intent startIntent) {
        if (!NetworkChecker.getInstance().isWifiEnabled(activity)) {
            activity.showMessageDialog(getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
            return;
        }

        if (!ServerService.isRunning()) {
            SecureRandom random = new SecureRandom();
            // nextInt(900000) gives 0..899999, so adding 100000 always yields a six-digit key from
            // 100000 to 999999.
            ServerSettings.setAccessKey(String.valueOf(random.nextInt(900000) + 100000));

            String accessKeyMsg = String.format(getString(R.string.msg_accesskey_is), ServerSettings.getAccessKey());
            ToastUtil.show(activity, accessKeyMsg, Toast.LENGTH_LONG);
            activity.setActionSubtitle(getString(R.string.accesskey) + ": " + ServerSettings.getAccessKey());

            activity.setProgressBarIndeterminateVisibility(true);

            activity.warnIfNoExternalStorage();

            // A fresh server session starts with an empty message and transfer list.
            transferItems.clear();
            messageAdapter.notifyDataSetChanged();

            startIntent.putExtra("intent_access_key", ServerSettings.getAccessKey());
            activity.startService(startIntent);
        }

        String downloadFolderMsg = String.format(getString(R.string.msg_download_folder), Paths.downloadRootDir);
        ToastUtil.show(activity, downloadFolderMsg, Toast.LENGTH_SHORT);
    }

    /**
     * Hands the files to the service as one batch for currentSession; when a task comes back, it
     * adds a tracked row at zero progress, scrolls to it and switches the upload button to cancel.
     */
    private void sendFiles(ArrayList files) {
        BatchSendTask task = ServerService.getInstance().sendFileList(currentSession, files);
        if (task != null) {
            fileUpdateButton.setText(R.string.cancel);
            TransferItem ti = new TransferItem(task.folder.getAbsolutePath(), 0L, 0L, 0, task.getTimestamp());
            ti.task = task;
            transferItems.add(ti);

            messageAdapter.notifyDataSetChanged();
            messageListView.setSelection(messageAdapter.getCount() - 1);
        }
    }

    public void onClientJoined(ClientSession client) {

    }

    public void onClientLeft(ClientSession client) {

    }

    /**
     * Keeps one client at a time: the previous session is disconnected first, and a failure there
     * is only logged so the new client is still accepted. The welcome goes out before the session
     * becomes current, then sending is enabled and the join is logged in the list.
     */
    public void onClientConnected(ClientSession session) {

        if (currentSession != null) {
            try {
                currentSession.disconnect();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        ServerService.getInstance().sendWelcome(session);
        this.currentSession = session;

        enableSendControls();
        addMessage(-1, session.getSessionKey(), getString(R.string.connected));
    }

    /**
     * Appends a text row in the form "from: text" and scrolls to the end.
     */
    public void addMessage(int type, String from, String text) {
        TransferItem ti = new TransferItem(type, from + ": " + text);
        transferItems.add(ti);
        messageAdapter.notifyDataSetChanged();
        messageListView.setSelection(messageAdapter.getCount() - 1);
    }

    /**
     * Tracks a file being received, one row per FileMessage, matched by its timestamp as the row
     * id. The first update creates the row and also passes it to the receive fragment if that
     * exists; later updates change it in place. Reaching 100 percent marks it done.
     */
    public void onUploadProgress(IncomingMessage uploadMessage, int totalSize, int currentSize, int progress) {
        if (uploadMessage instanceof FileMessage) {
            FileMessage fm = (FileMessage) uploadMessage;

            TransferItem ti = null;
            Iterator it = transferItems.iterator();
            while (it.hasNext()) {
                TransferItem item = (TransferItem) it.next();
                if (item.id == fm.getTimestamp()) {
                    ti = item;
                    break;
                }
            }

            if (ti == null) {
                ti = new TransferItem(((FileMessage) uploadMessage).file.getAbsolutePath(), totalSize, currentSize, progress, fm.getTimestamp());
                transferItems.add(ti);

                ReceiveFragment receiveFragment = activity.receiveFragment;
                if (receiveFragment != null)
                    receiveFragment.addTransferItem(ti);
            }
            ti.total = totalSize;
            ti.current = currentSize;
            ti.percent = progress;
            ti.download = true;
            if (progress >= 100) ti.done = true;

            messageAdapter.notifyDataSetChanged();
            messageListView.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Tracks a multi-file receive. The row whose id equals the ack's getTotalSize() value is
     * reused, with its current file switched to the ack's target file and that path appended to
     * the paths offered by the open button. Progress is worked out separately for the current file
     * and for the batch.
     */
    public void onDownloadProgress(IncomingMessage downloadMessage, long totalLen, long currentLen, long totalFileSize, long currentFileSize) {
        if (downloadMessage instanceof MultiFileSendAck) {
            MultiFileSendAck fm = (MultiFileSendAck) downloadMessage;

            TransferItem ti = null;
            Iterator it = transferItems.iterator();
            while (it.hasNext()) {
                TransferItem item = (TransferItem) it.next();
                if (item.id == fm.getTotalSize()) {
                    ti = item;
                    ti.path = fm.targetFile.getAbsolutePath();
                    ti.file = new File(ti.path);
                    ti.paths.add(ti.path);
                    break;
                }
            }

            int progress = 0;
            if (totalFileSize > 0) {
                // Per-file percent with a guard for zero size: 512 of 2048 bytes gives
                // (512/2048)*100 = 25; a total of 0 leaves it at 0.
                progress = (int) (((double) currentFileSize / (double) totalFileSize) * 100);
            }

            int totalProgress = 0;
            if (totalLen > 0) {
                // Batch percent from the current/total counts, for example 2 of 3 gives 66 after
                // truncation.
                totalProgress = (int) (((double) currentLen / (double) totalLen) * 100);
            }

            if (ti == null) {
                ti = new TransferItem(fm.targetFile.getAbsolutePath(), totalFileSize, currentFileSize, progress, fm.getTotalSize());
                transferItems.add(ti);

                ReceiveFragment receiveFragment = activity.receiveFragment;
                if (receiveFragment != null)
                    receiveFragment.addTransferItem(ti);
            }
            ti.total = totalFileSize;
            ti.current = currentFileSize;
            ti.percent = progress;
            ti.download = true;
            // Batch counts are narrowed to int for display.
            ti.batchTotal = (int) totalLen;
            ti.batchCurrent = (int) currentLen;
            ti.batchPercent = totalProgress;

            // Done only when both the current file and the batch have reached their totals.
            if (currentFileSize == totalFileSize && currentLen == totalLen) ti.done = true;

            messageAdapter.notifyDataSetChanged();
            messageListView.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Tracks an outgoing file: the row is found by the batch task (task.parent) it belongs to, and
     * its file changes as each file of the batch starts. Percentages are computed as in
     * onDownloadProgress, the list refresh goes through uiHandler, and when the whole batch has
     * finished the button returns to upload and the row is marked done.
     */
    public void onTransferUpdate(OutgoingPacket packet, long totalLen, long currentLen, long totalFileSize, long currentFileSize) {

        if (packet instanceof FileSendTask) {
            FileSendTask task = (FileSendTask) packet;
            TransferItem ti = null;

            Iterator it = transferItems.iterator();
            while (it.hasNext()) {
                TransferItem item = (TransferItem) it.next();
                if (item.task == task.parent) {
                    ti = item;
                    ti.path = task.file.getAbsolutePath();
                    ti.file = new File(ti.path);
                    break;
                }
            }

            int progress = 0;
            if (totalFileSize > 0) {
                progress = (int) (((double) currentFileSize / (double) totalFileSize) * 100);
            }

            int totalProgress = 0;
            if (totalLen > 0) {
                totalProgress = (int) (((double) currentLen / (double) totalLen) * 100);
            }

            if (ti == null) {
                // Used only when no row carries the parent task; such a row has no task, so the
                // cancel and clear checks ignore it.
                ti = new TransferItem(task.file.getAbsolutePath(), totalFileSize, currentFileSize, progress, packet.getTimestamp());
                transferItems.add(ti);
            }

            ti.total = totalFileSize;
            ti.current = currentFileSize;
            ti.percent = progress;
            ti.download = false;
            ti.batchTotal = (int) totalLen;
            ti.batchCurrent = (int) currentLen;
            ti.batchPercent = totalProgress;

            // Removing pending refreshes before posting keeps at most one queued, however many
            // updates come in.
            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessage(0);

            messageListView.setSelection(messageAdapter.getCount() - 1);

            if (currentFileSize == totalFileSize && currentLen == totalLen) {
                fileUpdateButton.setText(R.string.file_upload);
                ti.done = true;
            }
        }
    }

    /**
     * Syncs every control with the service and the Wi-Fi state; onResume calls it, so it is the
     * source of the start/stop label that onClick compares. The Wi-Fi check comes last and
     * disables sending whenever Wi-Fi is not enabled, even with an active server.
     */
    public void refreshServerState() {
        WifiManager wifiMan = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiMan.getWifiState();

        if (ServerService.isRunning()) {
            startStopButton.setText(R.string.stop_server);
            InetAddress addr = NetUtil.getLocalAddress(activity);
            if (addr != null) {
                if (ServerService.getInstance() != null) {
                    String myIPMsg = "My IP: " + addr.getHostAddress();
                    ipAddressView.setText(myIPMsg);
                } else {
                    ipAddressView.setText("myIp: " + addr.getHostAddress());
                }
            } else {
                ipAddressView.setText(R.string.cant_get_url);
            }

            serverStatusView.setText(R.string.running);

            // Sending is enabled only for an active server; this also re-registers the activity as
            // the service listener, which is removed on stop.
            if (ServerService.isServerActive()) {
                enableSendControls();
                if (ServerService.getInstance() != null) {
                    ServerService.getInstance().setListener(activity);
                }

                // With no current session, adopts the last client in the service's vector, which
                // may be empty.
                if (currentSession == null) {
                    Vector vs = ServerService.getInstance().getClients();
                    if (vs.size() > 0) {
                        currentSession = (ClientSession) vs.get(vs.size() - 1);
                    }
                }
                activity.setBusy(ServerSettings.isActive());
            }

            if (!TextUtils.isEmpty(ServerSettings.getAccessKey())) {
                activity.setActionSubtitle(getString(R.string.accesskey) + ": " + ServerSettings.getAccessKey());
            }
        } else {
            ipAddressView.setText(R.string.no_url_yet);
            serverStatusView.setText(R.string.stopped);
            startStopButton.setText(R.string.start_server);
            disableSendControls();
        }

        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                wifiStatusView.setText(R.string.disabled);
                wifiEnabled = false;
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                wifiStatusView.setText(R.string.enabled);
                wifiEnabled = true;
                break;
            default:
                wifiStatusView.setText(R.string.waiting);
                wifiEnabled = false;
                break;
        }

        // The toggle only mirrors the state; tapping it opens the system Wi-Fi settings rather
        // than switching Wi-Fi.
        wifiToggle.setChecked(wifiEnabled);
        if (!wifiEnabled) {
            disableSendControls();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_CAPTURE_FILE:
                case ACTIVITY_CAPTURE_AUDIO:
                case ACTIVITY_CAPTURE_VIDEO:
                case ACTIVITY_CAPTURE_APK:
                case ACTIVITY_CAPTURE_INNER: {
                    // The picker activities return their choice as absolute paths under
                    // "extra_select_files"; each path is wrapped in a File and sent as one batch.
                    String[] files = data.getStringArrayExtra("extra_select_files");
                    if (files != null && files.length > 0) {

                        ArrayList items = new ArrayList();
                        for (int i = 0; i < files.length; i++) {
                            items.add(new File(files[i]));
                        }

                        sendFiles(items);
                    }
                    break;
                }

                case ACTIVITY_SELECT_FOLDER: {
                    Bundle extras = data.getExtras();
                    // The folder result arrives under "DIRPATH" and is scanned just like a picked
                    // folder; an unreadable or missing directory is ignored.
                    String dirPath = extras.getString("DIRPATH");

                    File dir = new File(dirPath);
                    if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
                        return;
                    }

                    if (fileScanTask != null) fileScanTask.stopTask();
                    fileScanTask = new FileScanTask();
                    fileScanTask.startTask(dir);

                    break;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Keeps the host as ServerActivity3, which the rest of the fragment needs for dialogs,
        // progress, subtitle and busy state.
        this.activity = (ServerActivity3) activity;
    }

    /**
     * Dispatches every button by comparing the clicked view; any exception is logged and, when it
     * has a message, shown as a toast.
     */
    @Override
    public void onClick(View v) {
        try {
            if (startStopButton == v) {

                // Sending is disabled before starting or stopping; it comes back through
                // onClientConnected or refreshServerState.
                disableSendControls();

                Intent intent = new Intent(activity, ServerService.class);

                String start_text = getString(R.string.start_server);
                String stop_text = getString(R.string.stop_server);

                // The action depends on the current label, so the label must match one of the two
                // strings exactly; any other text does nothing.
                String btnText = startStopButton.getText().toString();
                if (btnText.equals(start_text)) {
                    startServer(intent);

                } else if (btnText.equals(stop_text)) {

                    activity.setProgressBarIndeterminateVisibility(false);

                    // Stopping clears the list, removes the listener, clears the subtitle and busy
                    // state and marks settings inactive before stopping the service.
                    transferItems.clear();
                    messageAdapter.notifyDataSetChanged();

                    if (ServerService.getInstance() != null) {
                        ServerService.getInstance().setListener(null);
                    }

                    activity.setActionSubtitle("");
                    activity.setBusy(false);

                    ServerSettings.setActive(false);
                    activity.stopService(intent);
                }
            } else if (v == fileUpdateButton) {

                if (ServerService.getInstance() == null) {
                    return;
                }
                // The label tells the two modes apart: upload opens the source dialog, anything
                // else cancels every row that holds a task and resets the label.
                if (fileUpdateButton.getText().equals(getString(R.string.file_upload))) {
                    showUploadDialog();
                } else {
                    Iterator it = transferItems.iterator();
                    while (it.hasNext()) {
                        TransferItem ti = (TransferItem) it.next();
                        if (ti.task != null) {
                            ti.cancelled = true;
                            ti.task.cancel();
                        }
                    }
                    fileUpdateButton.setText(R.string.file_upload);
                }
            } else if (v == sendButton) {
                if (ServerService.getInstance() == null) {
                    return;
                }

                String message = inputEditText.getText().toString();
                // Empty input is not sent. The text goes to the service for currentSession, but
                // the local row is added only while that session exists and is running.
                if (message.length() > 0) {
                    ServerService.getInstance().sendText(currentSession, serverName, message);
                    inputEditText.setText("");

                    if (currentSession != null && currentSession.isRunning()) {
                        addMessage(ServerService.sessionCounter++, serverName, message);
                    }
                }
            } else if (v == clearTextButton) {
                Iterator it = transferItems.iterator();
                while (it.hasNext()) {
                    TransferItem ti = (TransferItem) it.next();
                    // keep the list while a batch upload is still in progress
                    if (ti.task != null && ti.task instanceof BatchSendTask && !ti.done && !ti.cancelled) {
                        return;
                    }
                }

                transferItems.clear();
                messageAdapter.notifyDataSetChanged();
            } else if (v == basketLayout) {
                startActivity(new Intent(activity, BasketActivity.class));
            } else if (v == helpLayout) {
                startActivity(new Intent(activity, TutorialActivity.class));
            } else if (v == wifiToggle) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        } catch (Exception e) {
            LogUtil.e(e);
            if (activity != null) {
                String message = e.getMessage();
                if (activity != null && message != null) ToastUtil.show(activity, message, Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needs a Context, so the localized name can only be read once the fragment is created.
        serverName = getString(R.string.server);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views, adapter and handler are all set up here before returning, so the callbacks that
        // use them must not arrive earlier; sending starts disabled.
        View v = inflater.inflate(R.layout.wifi_server_act2, null);
        bindViews(v);
        setupAdapter();
        createHandler();
        disableSendControls();

        return v;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Stops a running scan so its result is not sent after the view is gone.
        if (fileScanTask != null) fileScanTask.stopTask();
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Resyncs the controls each time the screen returns, because the server or Wi-Fi may have
        // changed meanwhile.
        refreshServerState();
    }
}
