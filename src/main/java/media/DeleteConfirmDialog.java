/*
 * Shows a delete-confirmation dialog that lists the selected paths with their sizes and, where
 * allowed, a recycle-bin checkbox, then reports the user's choice through a BiCallback. Callers
 * construct it, call classifyPaths to split the paths into files and folders, and then call
 * showDialog. showDialog starts a SizeTask that fills the shared items list and pathItemMap in the
 * background; its onPostExecute then starts up to three FolderSizeCalculator threads and a
 * MediaScanThread. Those workers call onSizeProgress, onFolderRead and postShowMediaHint, which
 * post messages to DialogHandler so the views change on the handler's thread. When the dialog
 * closes, release sets stopped and cancels the workers.
 */
package media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

import app.dialog.DialogHelper2;
import dialog.BiCallback;
import prefs.AppPrefs;
import recyclebin.RecycleBinHelper;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

/**
 * 선택파일의 총 크기를 구한다.
 * 특히 폴더가 선택되었을 경우 백그라운드로 작업한다.
 */
public class DeleteConfirmDialog {
    private static final String LOG_TAG = "b";

    /**
     * Message codes for DialogHandler. release removes pending messages of all three codes, so no
     * queued update runs after the dialog closes.
     */
    private static final int MSG_UPDATE_SIZE_UI = 1;
    private static final int MSG_FOLER_READ_ALL = 2;
    private static final int MSG_SHOW_INCLUDE_MEDIA = 3;

    /**
     * 현재 작업
     */
    private SizeTask sizeTask;

    /**
     * Set in showDialog and nulled by release. The button listeners dismiss the dialog through
     * this field.
     */
    private AlertDialog dialog;

    private Context context;
    private String title;
    /**
     * 삭제할 항목
     */
    private ArrayList<File> files;
    /**
     * Filled by classifyPaths: directories go here and every other path goes into files. SizeTask
     * may rebuild both lists for OTG paths.
     */
    private ArrayList<File> folders;
    private LayoutInflater inflater;
    /**
     * Rows of the list. Index 0 is an empty header item, then one item per folder, then an empty
     * separator item when both folders and files exist, then one item per file. SizeTask fills it,
     * and the adapter and updateTotalSize read it.
     */
    private ArrayList<FileItem> items;
    /**
     * Maps each selected absolute path to its row so that progress from worker threads can update
     * that row. onSizeProgress ignores paths that are not in the map.
     */
    private Hashtable<String, FileItem> pathItemMap;

    private TextView totalSize;
    private ProgressBar totalSizeProgress;
    private TextView warnMessage;
    private TextView includeMediaFile; // 미디어 파일 포함 공지
    private ViewSwitcher viewSwitcher;
    private ProgressBar loadingBar;
    private ListView deleteList;
    private ViewGroup useTrashCanLayout;
    private CheckBox useTrashCanChk;
    private TextView useTrashCanTv;
    private ImageView useTrashCanIv;
    private ViewSwitcher trashCanSwitcher;

    private FileListAdapter adapter;
    /**
     * 총합
     */
    private long totalBytes = 0;

    /**
     * callback
     */
    private BiCallback callback;

    /**
     * 폴더 사이즈 계산 thread
     */
    private FolderSizeCalculator[] threads;

    /**
     * Started by SizeTask after the size threads, with the parent of the first selected folder or
     * file as its start path. release cancels it.
     */
    private MediaScanThread folderScanner;

    /**
     * Set by release. Once it is true, DialogHandler drops messages, updateTotalSize returns early
     * and FolderSizeCalculator threads stop at their next check.
     */
    private boolean stopped;

    private DialogHandler handler;

    /**
     * Counts the folder roots finished across all calculator threads. The synchronized
     * onFolderRead guards it because up to three threads increment it.
     */
    private long readFolderCount = 0;

    private boolean useLightTheme = false;

    /**
     * classifyPaths clears trashSupported based on the first selected path, and the caller
     * supplies trashEnabled. The recycle-bin checkbox is shown only when both are true.
     */
    private boolean trashSupported = true;
    private boolean trashEnabled = true;

    /**
     * consturctor
     *
     * @param context context
     * @param cb      callback
     */
    public DeleteConfirmDialog(Context context, BiCallback cb) {
        this.context = context;
        this.callback = cb;

        stopped = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        pathItemMap = new Hashtable<>();
        // The handler is created here, so messages are handled on the looper of the thread that
        // constructs the dialog. That thread must have a looper.
        handler = new DialogHandler(this);
        // Has three fixed slots. SizeTask fills only the slots whose folder group is non-empty and
        // leaves the others null.
        threads = new FolderSizeCalculator[3];
    }

    public DeleteConfirmDialog(Context context, boolean trashEnabled, BiCallback cb) {
        this(context, cb);
        // Passing false always shows the no-trash child of trashCanSwitcher and skips the checkbox
        // preference entirely.
        this.trashEnabled = trashEnabled;
    }

    /**
     * view들 초기화
     *
     * @param view root view
     */
    private void initViews(View view) {
        totalSize = (TextView) view.findViewById(R.id.totalSizeTv);
        totalSizeProgress = (ProgressBar) view.findViewById(R.id.totalSizeProgress);
        warnMessage = (TextView) view.findViewById(R.id.warnMessageTv);
        includeMediaFile = (TextView) view.findViewById(R.id.includeMediaFileTv);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
        loadingBar = (ProgressBar) view.findViewById(R.id.loadingBar);
        deleteList = (ListView) view.findViewById(R.id.deleteList);
        useTrashCanLayout = (ViewGroup) view.findViewById(R.id.useTrashCanLayout);
        useTrashCanChk = (CheckBox) view.findViewById(R.id.useTrashCanChk);
        useTrashCanTv = (TextView) view.findViewById(R.id.useTrashCanTv);
        useTrashCanIv = (ImageView) view.findViewById(R.id.useTrashCanIv);
        trashCanSwitcher = (ViewSwitcher) view.findViewById(R.id.trashCanSwitcher);
        // The adapter reads items directly, so rows appear once SizeTask fills the list and the
        // adapter is refreshed.
        adapter = new FileListAdapter();
        deleteList.setAdapter(adapter);
        View dividerView = view.findViewById(R.id.dividerView);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dividerView.setVisibility(View.GONE);
        }
        // Starts unchecked. showDialog loads the saved preference only when trash is both enabled
        // and supported.
        useTrashCanChk.setChecked(false);
    }

    /**
     * 자원 해제
     */
    private void release() {
        // Every resource is null-checked and then nulled, so a second call finds little left to
        // do. A second call happens because the button handlers call release and the dismiss
        // listener calls it too.
        try {
            dialog = null;

            // stopped is set first so that DialogHandler and the calculator threads, which both
            // check isStopped, give up even on a message or progress call already in flight.
            stopped = true;
            handler.removeMessages(MSG_UPDATE_SIZE_UI);
            handler.removeMessages(MSG_FOLER_READ_ALL);
            handler.removeMessages(MSG_SHOW_INCLUDE_MEDIA);

            if (sizeTask != null) {
                sizeTask.stopTask();
                sizeTask = null;
            }

            if (pathItemMap != null) {
                pathItemMap.clear();
                pathItemMap = null;
            }

            if (files != null) {
                files.clear();
                files = null;
            }

            if (folders != null) {
                folders.clear();
                folders = null;
            }

            if (threads != null) {
                for (int i = 0; i < threads.length; i++) {
                    FolderSizeCalculator t = threads[i];
                    if (t != null) {
                        // cancel only sets the thread's flag. Each thread notices it at its next
                        // check and unwinds; the threads are not joined here.
                        t.cancel();
                    }
                }
                threads = null;
            }

            if (folderScanner != null) {
                folderScanner.cancel();
                folderScanner = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void updateWarnMessage() {
        // start and end mark the range of the second line, so only that line gets the colour span.
        StringBuilder sb = new StringBuilder(context.getString(R.string.explorer_confirm_delete_msg) + "\n");
        int start = sb.length();
        sb.append(context.getString(R.string.explorer_cannot_recover_del_file));
        int end = sb.length();
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        if (start > 0 && end > start) {
            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00BFA5")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        warnMessage.setText(ssb);
    }

    /**
     * context
     *
     * @return context
     */
    public Context getContext() {
        return context;
    }

    /**
     * 전체 사이즈를 표시하는 progress 를 감춤
     */
    public void hideTotalSizeProgress() {
        totalSizeProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * @return stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * 미디어 파일이 포함되었다고 표시
     *
     * @param isMediaIncluded true이면 미디어 파일이 포함된것으로 간주
     */
    public void postShowMediaHint(boolean isMediaIncluded) {
        // Only a true argument posts a message. Because it goes through the handler, a background
        // thread can call this while the TextView change happens on the handler's thread.
        if (isMediaIncluded) {
            handler.sendEmptyMessage(MSG_SHOW_INCLUDE_MEDIA);
        }
    }

    /**
     * 각각 주어진 폴더 아래 파일들 사이즈를 다 읽었을때 호출되는 callback
     * 모든 폴더를 다 읽으면 {@link #MSG_FOLER_READ_ALL} 메시지 전달
     *
     * @param folderPath 경로
     */
    public synchronized void onFolderRead(File folderPath) {
        // Called once per folder root from the calculator threads. When the count reaches the
        // number of selected folders, MSG_FOLER_READ_ALL hides the total-size progress bar.
        // Example: with 5 folders split 2/2/1 over three threads, the fifth call sends the
        // message, from whichever thread finishes last.
        readFolderCount++;
        LogUtil.d(LOG_TAG, "mReadFolderCnt=" + readFolderCount);

        if (readFolderCount >= folders.size()) {
            handler.sendEmptyMessage(MSG_FOLER_READ_ALL);
        }
    }

    /**
     * 선택된 파일들을 집합별로 분리함
     *
     * @param selectedFiles 선택된 파일들
     */
    public void classifyPaths(ArrayList<String> selectedFiles) {
        // Must run before showDialog, because SizeTask reads files and folders and showDialog
        // reads trashSupported.
        files = new ArrayList<>();
        folders = new ArrayList<>();
        File _file = null;
        for (int i = 0, z = selectedFiles.size(); i < z; i++) {
            File f = new File(selectedFiles.get(i));
            if (f.isDirectory()) {
                folders.add(f);
            } else {
                files.add(f);
            }
            // Only the first path decides trash support; the other paths are not checked.
            if (i == 0)
                _file = f;
        }
        if (_file != null) {
            // The recycle bin is turned off when the path is outside the external storage root,
            // when it is inside that root's .RecycleBin folder, or when its parent is not
            // writable. Each check returns early once it fails.
            if (!_file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                trashSupported = false;
                return;
            }
            if (_file.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.RecycleBin")) {
                trashSupported = false;
                return;
            }
            if (_file.getParentFile() != null) {
                if (_file.getParentFile().canWrite() == false) {
                    trashSupported = false;
                    return;
                }
            }
        }
    }

    /**
     * show a confirm dialog for deliting files
     */
    public void showDialog() {
        title = context.getString(R.string.explorer_confirm_delete);

        View dialogView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
        builder.setTitle(title);
        useLightTheme = ThemeUtil.isUsingLightTheme(context);
        // The light or dark layout and icon are chosen here. useLightTheme is kept so the adapter
        // can inflate the matching row layout.
        if (useLightTheme) {
            builder.setIcon(DialogHelper2.getInfoIcon(2));
            dialogView = inflater.inflate(R.layout.delete_file_confirm_dialog_light, null);
        } else {
            builder.setIcon(DialogHelper2.getInfoIcon(0));
            dialogView = inflater.inflate(R.layout.delete_file_confirm_dialog, null);
        }
        builder.setView(dialogView);
        builder.setPositiveButton(com.dalvero.myedit.R.string.delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The checkbox is read before release. An unsupported location forces
                    // useTrashCan to false whatever the box shows.
                    boolean useTrashCan = useTrashCanChk.isChecked();
                    if (!trashSupported)
                        useTrashCan = false;

                    // The dismiss listener also calls release, and release tolerates being called
                    // twice.
                    DeleteConfirmDialog.this.dialog.dismiss();
                    release();
                    if (callback != null) {
                        // The callback receives true plus the trash choice. The cancel button
                        // passes false, false.
                        callback.onResult(true, useTrashCan);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeleteConfirmDialog.this.dialog.dismiss();
                    release();

                    if (callback != null) {
                        callback.onResult(false, false);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        // Cancelling with back or an outside touch dismisses the dialog without calling the
        // callback; only release runs, through the dismiss listener.
        builder.setCancelable(true);
        initViews(dialogView);

        updateWarnMessage();

        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                release();
            }
        });
        dialog.show();
        // The positive button is fetched after show and then made bold and underlined.
        try {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (okButton != null) {
                okButton.setTypeface(Typeface.DEFAULT_BOLD);
                okButton.setPaintFlags(okButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // 전체 사이즈 구하는 작업 실행
        sizeTask = new SizeTask();
        // The size task starts before the trash row is configured. Its onPreExecute switches
        // viewSwitcher to the loading child.
        sizeTask.startTask((Void) null);

        if (trashEnabled) {
            // For an unsupported location, child 1 of trashCanSwitcher shows without the checkbox
            // and a toast appears. Otherwise child 0 shows the checkbox, initialised from the
            // pref_use_recycle_bin preference.
            if (trashSupported == false) {
                trashCanSwitcher.setDisplayedChild(1);
                ToastUtil.show(context, R.string.msg_doesnot_support_trash, Toast.LENGTH_LONG);
            } else {
                trashCanSwitcher.setDisplayedChild(0);
                boolean isChecked = AppPrefs.getBooleanPref(context, "pref_use_recycle_bin");
                useTrashCanChk.setChecked(isChecked);
                useTrashCanChk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every click saves the new state. Checking the box also calls
                        // RecycleBinHelper.clear.
                        AppPrefs.setBooleanPref(context, "pref_use_recycle_bin", useTrashCanChk.isChecked());
                        if (useTrashCanChk.isChecked()) {
                            RecycleBinHelper rbHelper = new RecycleBinHelper();
                            rbHelper.clear(context);
                        }
                    }
                });
            }
        } else {
            // When the caller disabled trash, the same child 1 shows, but without a toast.
            trashCanSwitcher.setDisplayedChild(1);
        }
    }

    /**
     * 미디어 파일이 포함되었다고 표시
     */
    public void showIncludeMediaFile() {
        includeMediaFile.setVisibility(View.VISIBLE);
    }

    /**
     * 현재 계산된 전체 사이즈 전달, {@link #MSG_UPDATE_SIZE_UI} 메시지로 전달
     *
     * @param currentFile 현재 파일
     * @param fileCnt     파일 개수
     * @param folderCnt   폴더 개수
     * @param childFileSize children
     */
    public void onSizeProgress(File currentFile, int fileCnt, int folderCnt, long childFileSize) {
        // Called from calculator threads. The lookup only matches selected roots, so progress that
        // computeSize reports for nested subfolders is ignored. The row fields are written from
        // the worker thread and repainted when the handler runs updateTotalSize.
        FileItem fi = pathItemMap.get(currentFile.getAbsolutePath());
        if (fi != null) {
            fi.update(childFileSize, fileCnt, folderCnt);
            // Repeated sends are coalesced: the handler removes any further pending
            // MSG_UPDATE_SIZE_UI before it redraws.
            handler.sendEmptyMessage(MSG_UPDATE_SIZE_UI);
        }
    }

    /**
     * 전체 사이즈를 UI에 반영
     */
    public void updateTotalSize() {
        // adapter is null until initViews runs, and stopped prevents drawing after release.
        if (stopped || adapter == null)
            return;

        // The total is recomputed from every row on each update rather than taken from totalBytes.
        // Header and separator rows add 0.
        long tmpTotalSize = 0;
        try {
            for (int i = 0; i < items.size(); i++) {
                tmpTotalSize += items.get(i).size;
            }
            totalSize.setText(Formatter.formatFileSize(context, tmpTotalSize));
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Holds the dialog only through a weak reference. Messages that arrive after the owner is
     * collected or stopped are dropped.
     */
    static class DialogHandler extends Handler {
        WeakReference ownerRef;

        public DialogHandler(DeleteConfirmDialog owner) {
            ownerRef = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ownerRef == null || ownerRef.get() == null) {
                return;
            }
            if (((DeleteConfirmDialog) ownerRef.get()).isStopped()) {
                return;
            }

            try {
                if (msg.what == MSG_UPDATE_SIZE_UI) {
                    // Drops queued duplicates so that a burst of progress calls causes only one
                    // redraw.
                    removeMessages(MSG_UPDATE_SIZE_UI);
                    // 전체 사이즈 표시 update
                    ((DeleteConfirmDialog) ownerRef.get()).updateTotalSize();
                } else if (msg.what == MSG_FOLER_READ_ALL) {
                    ((DeleteConfirmDialog) ownerRef.get()).hideTotalSizeProgress();
                } else if (msg.what == MSG_SHOW_INCLUDE_MEDIA) {
                    ((DeleteConfirmDialog) ownerRef.get()).showIncludeMediaFile();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Row view cache stored as the row's tag. Its presence also tells getView whether a recycled
     * view is an item row or a separator.
     */
    static class ViewHolder {
        TextView nameTv;
        TextView typeTv;
        TextView lengthTv;
        TextView fileCntTv;
        TextView folderCntTv;
    }

    /**
     * 폴터 내부의 파일들 사이즈를 구하는 작업
     */
    class SizeTask extends CommonTask<Void, Void, Void> {
        /**
         * This field is separate from the dialog's own stopped field, which the name hides inside
         * the task.
         */
        boolean stopped = false;

        /**
         * @return stop flag
         */
        private boolean isStop() {
            return stopped || isCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // show progress message
            viewSwitcher.setDisplayedChild(1);
        }

        /**
         * Only the first call sets the flag and requests cancellation; later calls do nothing.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStop()) {
                return null;
            }

            // OTG case: when the first file is unreadable and lies on an OTG path, each entry of
            // files is re-resolved as a DocumentFile and wrapped in an OtgFile. Entries without a
            // DocumentFile are dropped. folders is cleared and refilled with only the converted
            // entries that are directories.
            if (files.size() > 0 && context != null) {
                if (files.get(0).canRead() == false && OTGFileUtils.isMarshMallowOTGPath(files.get(0).getAbsolutePath())) {
                    // cannot read
                    ArrayList<File> _files = new ArrayList<>();
                    ArrayList<File> _folders = new ArrayList<>();
                    for (File file : files) {
                        DocumentFile docFile = OTGFileUtils.getDocumentFile(context, file, false, false, OTGFileUtils.Command.GET);
                        if (docFile != null) {
                            OtgFile fInfo = new OtgFile(context, docFile.getUri(), docFile.isDirectory(), docFile.getName());
                            if (fInfo.isDirectory()) {
                                _folders.add(fInfo);
                            } else {
                                _files.add(fInfo);
                            }
                        }
                    }

                    files.clear();
                    folders.clear();
                    files.addAll(_files);
                    folders.addAll(_folders);
                }
            }

            // Builds the rows in order: header, folders, optional separator, then files. Folder
            // rows start at size -1, and every row is mapped by path so later progress can find
            // it.
            try {
                // 타이틀
                items.add(new FileItem());

                // 폴더들
                for (int i = 0, z = folders.size(); i < z; i++) {
                    // 폴더
                    File f = folders.get(i);
                    FileItem item = new FileItem(f);
                    items.add(item);
                    pathItemMap.put(f.getAbsolutePath(), item);
                }

                // 폴더와 파일 사이 구분선
                if (items.size() > 1 && files.size() > 0) {
                    items.add(new FileItem());
                }

                // 파일들
                for (int i = 0, z = files.size(); i < z; i++) {
                    // 파일
                    File f = files.get(i);
                    FileItem item = new FileItem(f);
                    // 파일 아이템의 실제 사이즈 값
                    items.add(item);
                    pathItemMap.put(f.getAbsolutePath(), item);
                    // Only file sizes are summed here. Folder rows hold -1 until a calculator
                    // reports them.
                    totalBytes += item.size;
                }

                if (isStop()) {
                    return null;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // isStop is checked again between steps, so a dialog closed during the task starts
                // no threads or scanner.
                if (isStop()) {
                    return;
                }

                // Shows the file-only total at first. updateTotalSize replaces it as folder sizes
                // arrive.
                totalSize.setText(Formatter.formatFileSize(context, totalBytes));

                viewSwitcher.setDisplayedChild(0);
                loadingBar.setVisibility(View.INVISIBLE);
                // Setting the adapter again refreshes the list with the rows built in the
                // background.
                deleteList.setAdapter(adapter);

                if (isStop()) {
                    return;
                }

                ArrayList<File> folders1 = new ArrayList<>();
                ArrayList<File> folders2 = new ArrayList<>();
                ArrayList<File> folders3 = new ArrayList<>();

                // 하위 폴더들 사이즈 구하기
                if (folders.size() >= 3) {
                    // 하위 폴더가 3개 이상이면 3개의 thread로 하위폴더 사이즈 계산
                    for (int i = 0; i < folders.size(); i++) {
                        // Round-robin split. With 5 folders, folders1 gets indexes 0 and 3,
                        // folders2 gets 1 and 4, and folders3 gets 2.
                        if (i % 3 == 0) {
                            folders1.add(folders.get(i));
                        } else if (i % 3 == 1) {
                            folders2.add(folders.get(i));
                        } else if (i % 3 == 2) {
                            folders3.add(folders.get(i));
                        }
                    }
                } else if (folders.size() > 1) {
                    // Two folders get one thread each, and a single folder uses only the first
                    // group.
                    folders1.add(folders.get(0));
                    folders2.add(folders.get(1));
                } else if (folders.size() == 1) {
                    folders1.add(folders.get(0));
                }

                if (isStop()) {
                    return;
                }

                // 하위 폴더가 없으면 progress를 안보이게 한다.
                if (folders.size() == 0) {
                    // With no folders, onFolderRead is never called, so the progress bar is hidden
                    // here instead.
                    totalSizeProgress.setVisibility(View.INVISIBLE);
                }

                // start sizing all sub-folders
                for (int i = 0; i < threads.length; i++) {
                    FolderSizeCalculator t = null;
                    // Only non-empty groups get a thread, so at most three run. Unused slots stay
                    // null, which release skips.
                    if (i == 0 && folders1.size() > 0) {
                        t = new FolderSizeCalculator(DeleteConfirmDialog.this, folders1);
                        threads[i] = t;
                    } else if (i == 1 && folders2.size() > 0) {
                        t = new FolderSizeCalculator(DeleteConfirmDialog.this, folders2);
                        threads[i] = t;
                    } else if (i == 2 && folders3.size() > 0) {
                        t = new FolderSizeCalculator(DeleteConfirmDialog.this, folders3);
                        threads[i] = t;
                    }
                    if (t != null) {
                        threads[i].start();
                    }
                }

                if (isStop()) {
                    return;
                }

                // 선택 항목의 상위 경로로 스캐너 시작
                if (files.size() > 0 || folders.size() > 0) {
                    // The start path is the parent of the first folder, or else the parent of the
                    // first file. The scanner also receives both selection lists.
                    String startPath = "";
                    if (folders.size() > 0) {
                        startPath = folders.get(0).getParentFile().getAbsolutePath();
                    }
                    if (TextUtils.isEmpty(startPath) && files.size() > 0) {
                        startPath = files.get(0).getParentFile().getAbsolutePath();
                    }
                    folderScanner = new MediaScanThread(DeleteConfirmDialog.this, startPath, files, folders);
                    folderScanner.start();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * 파일 리스트 데이터를 위한 class
     */
    class FileItem {
        String name; // file name
        String path; // file path
        boolean isFolder;
        /**
         * A value of -1 marks a folder whose size is not yet known; the adapter shows the
         * calculating text for it.
         */
        long size; // file`s size
        int fileCount; // 하위의 파일 갯수
        int folderCount; // 하위의 폴더 갯수

        /**
         * 값 update
         *
         * @param size        size
         * @param fileCount   fileCount
         * @param folderCount folderCount
         */
        public void update(long size, int fileCount, int folderCount) {
            // Overwrites rather than adds, because calculators report running totals for the whole
            // root.
            this.size = size;
            this.fileCount = fileCount;
            this.folderCount = folderCount;
        }

        FileItem() {
            // An empty name marks the header row (position 0) or a separator row for the adapter.
            name = "";
            path = "";
            size = 0;
            fileCount = 0;
            folderCount = 0;
            isFolder = false;
        }

        FileItem(File f) {
            name = f.getName();
            path = f.getAbsolutePath();
            isFolder = f.isDirectory();
            if (f.isDirectory()) {
                // folder size must be calculated later
                size = -1;
            } else {
                size = f.length();
            }
            fileCount = 0;
            folderCount = 0;
        }
    }

    /**
     * list view adapter
     */
    class FileListAdapter extends BaseAdapter {
        /**
         * item
         */
        final int TYPE_ITEM = 0;

        /**
         * separator
         */
        final int TYPE_SEPARATOR = 1;

        private final String folderLabel;
        private final String fileLabel;
        private final String nameLabel;
        private final String sizeLabel;
        private final String typeLabel;
        private final String fileCountLabel;
        private final String folderCountLabel;

        /**
         * Labels are read from resources once, so context must already be set when initViews
         * creates the adapter.
         */
        public FileListAdapter() {
            fileLabel = context.getString(R.string.file_info_file);
            folderLabel = context.getString(R.string.file_info_folder);
            nameLabel = context.getString(R.string.file_info_name);
            sizeLabel = context.getString(R.string.file_info_size);
            typeLabel = context.getString(R.string.delete_confirm_type);
            fileCountLabel = context.getString(R.string.delete_confirm_file_cnt);
            folderCountLabel = context.getString(R.string.delete_confirm_folder_cnt);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // An out-of-range position yields null. getItemViewType then treats it as an item, and
            // getView leaves the row's texts unchanged.
            if (position < 0 || position >= items.size())
                return null;
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            FileItem item = (FileItem) getItem(position);
            // Position 0 is the header and also has an empty name, so the position check keeps it
            // an item row.
            if (item != null && position > 0 && TextUtils.isEmpty(item.name)) {
                return TYPE_SEPARATOR;
            }
            return TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int rowType = getItemViewType(position);
            if (rowType == TYPE_ITEM) {
                ViewGroup vg = null;
                ViewHolder holder;
                // A recycled view without a ViewHolder tag is a separator row, so a new item row
                // is inflated instead.
                if (convertView == null || (convertView.getTag() instanceof ViewHolder == false)) {
                    if (useLightTheme) {
                        vg = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item_light, parent, false);
                    } else {
                        vg = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item, parent, false);
                    }

                    holder = new ViewHolder();
                    holder.nameTv = (TextView) vg.findViewById(R.id.nameTv);
                    holder.typeTv = (TextView) vg.findViewById(R.id.typeTv);
                    holder.lengthTv = (TextView) vg.findViewById(R.id.lengthTv);
                    holder.fileCntTv = (TextView) vg.findViewById(R.id.fileCntTv);
                    holder.folderCntTv = (TextView) vg.findViewById(R.id.folderCntTv);
                    vg.setTag(holder);
                } else {
                    vg = (ViewGroup) convertView;
                    holder = (ViewHolder) vg.getTag();
                }

                FileItem item = (FileItem) getItem(position);
                if (item != null) {
                    // The header row shows the column labels instead of item values.
                    if (position == 0) {
                        // 타이틀
                        holder.nameTv.setText(nameLabel);
                        holder.lengthTv.setText(sizeLabel);
                        holder.typeTv.setText(typeLabel);
                        holder.fileCntTv.setText(fileCountLabel);
                        holder.folderCntTv.setText(folderCountLabel);
                    } else {
                        holder.nameTv.setText(item.name);
                        if (item.isFolder) {
                            // 폴더
                            if (item.size < 0) {
                                holder.lengthTv.setText(R.string.calculating);
                            } else {
                                if (context != null) {
                                    holder.lengthTv.setText(Formatter.formatFileSize(context, item.size));
                                }
                            }
                            // Counts are shown only for folder rows; file rows clear both columns.
                            holder.fileCntTv.setText("" + item.fileCount);
                            holder.folderCntTv.setText("" + item.folderCount);
                            holder.typeTv.setText(folderLabel);
                        } else {
                            // 파일
                            if (context != null) {
                                holder.lengthTv.setText(Formatter.formatFileSize(context, item.size));
                            }
                            holder.fileCntTv.setText("");
                            holder.folderCntTv.setText("");
                            holder.typeTv.setText(fileLabel);
                        }
                    }
                }

                return vg;
            } else {
                ViewGroup vg = null;
                // A recycled view is reused here only when it has no ViewHolder tag, which means
                // it was already a separator.
                if (convertView == null || convertView.getTag() instanceof ViewHolder) {
                    vg = (ViewGroup) inflater.inflate(R.layout.delete_file_confirm_item_line, parent, false);
                } else {
                    vg = (ViewGroup) convertView;
                }

                return vg;
            }
        }
    }
}
