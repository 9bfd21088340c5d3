/*
 * Runs a batch-rename dialog over a caller-supplied list of files and directories, each wrapped in
 * a FileItem that carries its checked state and a pending new name. The sort spinner and ascending
 * checkbox reload the list on a worker task that sorts a File array and rebuilds the item list in
 * that order. Each command from the command spinner opens a small dialog, then rewrites newName on
 * every checked item, starting from its pending name if one exists, so commands stack. OK then
 * runs RenameTask, which checks all pending names for clashes before renaming anything and reports
 * true through the callback on success. Cancel, dialog cancel and storage-removal broadcasts
 * report null instead.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import callback.FileSortOrder;
import dialog.ResultCallback2;
import app.dialog.DialogHelper2;

/**
 * Stays open while the user builds pending names, and touches the file system only in RenameTask;
 * the stopped flag, the media receiver and both tasks are released together by stopTasks.
 */
public class BatchFileRenameDialog2 extends RoundCornerAppCompatDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private final String TAG = BatchFileRenameDialog2.class.getSimpleName();

    /**
     * Command codes matched in runOption against cmdTypeSpinner positions, so the order of the
     * batch_file_renames_cmds string array must line up with these values; position 0 is the inert
     * placeholder.
     */
    private final int OPT_NONE = 0;
    private final int OPT_FIRST = 1;
    private final int OPT_PREFIX = 1;
    private final int OPT_POSTFIX = 2;
    private final int OPT_REPLACE = 3;
    private final int OPT_DELETE_NAME = 4;
    private final int OPT_KEEP_NUMBERS = 5;
    private final int OPT_NUMBERING = 6;

    private Context context;
    private LayoutInflater layoutInflater;
    private ResultCallback2 resultCallback;

    private ListView listView;
    private Button okButton, cancelButton;
    private CheckBox ascendCheck;
    private Spinner sortSpinner, cmdTypeSpinner;
    /**
     * Starts at -1 so that it differs from any real spinner position until onCreate sets it to 0;
     * LoadFilesTask reads it on its worker thread to pick the sorter.
     */
    private int sortMode;
    private View loadingBar;
    private FileListAdapter fileAdapter;
    /**
     * Raw list of FileItem, set by createAndShow before the dialog is shown and swapped out for
     * the sorted list each time a load finishes.
     */
    private ArrayList fileItems;
    private FileSortOrder fileSorter;
    private boolean lightTheme;
    /**
     * Written only by the delayed touch runnable in CommandSpinnerAdapter, which runs a command
     * only while this is zero or more.
     */
    private int lastCommandPosition;
    private CommandSpinnerAdapter commandAdapter;
    /**
     * Time of the last runOption call in milliseconds; the touch runnable ignores touches that
     * land within 1500 ms of it, so a command that was just run is not run again.
     */
    private long lastCommandTime;

    /**
     * Registered in onCreate and unregistered in stopTasks; it closes the dialog when storage is
     * ejected or unmounted while it is showing.
     */
    private MediaEventReceiver mediaReceiver;

    private RenameTask renameTask;
    private LoadFilesTask loadTask;
    /**
     * Set once by stopTasks and never cleared, so after onStop or cancel the loading bar is left
     * alone and a late RenameTask result shows nothing.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Takes the Context that is used later for strings, broadcast registration and child dialogs;
     * callback receives true after a successful rename, or null when the dialog is closed without
     * one.
     */
    public BatchFileRenameDialog2(Context context, ResultCallback2 callback) {
        super(context, R.style.Theme_TitledDialog);
        this.context = context;
        this.resultCallback = callback;
        this.sortMode = -1;
        this.lastCommandPosition = -1;
        stopped.set(false);
    }

    /**
     * Builds the dialog, wraps each element of files (each must be a File) in a FileItem and shows
     * it, returning the shown instance.
     */
    public static BatchFileRenameDialog2 createAndShow(Context context, String title, ArrayList files, ResultCallback2 callback) {
        ArrayList lst = new ArrayList();
        BatchFileRenameDialog2 dialog = new BatchFileRenameDialog2(context, callback);
        // Window features must be requested before content is set, which happens in onCreate
        // during show(), so this has to precede show().
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        for (int i = 0; i < files.size(); i++) {
            // FileItem is an inner class and needs an enclosing dialog instance, which is why the
            // dialog is created before the items.
            lst.add(dialog.new FileItem((File) files.get(i)));
        }
        // Must be assigned before show(), because onCreate, which runs inside show(), passes
        // fileItems to the adapter in setupAdapters.
        dialog.fileItems = lst;
        dialog.setTitle(title);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_file_rename_dialog2);
        // Cached once here; the adapter picks gray or normal folder and file icons from it for
        // every row.
        lightTheme = ThemeUtil.isUsingLightTheme(context);
        //set dialog size
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mediaReceiver = new MediaEventReceiver();
        // Media broadcasts are matched on a file data scheme; on newer API levels registerReceiver
        // takes an explicit export flag, which is why this is split by SDK level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Order matters: the views must be bound before adapters and listeners are attached to
        // them.
        bindViews();
        setupAdapters();
        bindListeners();
        // Setting sortMode to 0 before any load means the sort spinner's first selection callback
        // at position 0 matches it and does not start a second load.
        sortMode = 0;
        // performClick toggles the ascending checkbox and fires onClick, which calls reloadList;
        // this starts the first sorted load of the list.
        ascendCheck.performClick();
    }

    /**
     * Looks up every widget from batch_file_rename_dialog2; the fields stay null until this runs,
     * so it must come before setupAdapters and bindListeners.
     */
    private void bindViews() {
        listView = (ListView) findViewById(R.id.listview);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        ascendCheck = (CheckBox) findViewById(R.id.ascendChk);
        sortSpinner = (Spinner) findViewById(R.id.sortSpinner);
        cmdTypeSpinner = (Spinner) findViewById(R.id.cmdTypeSpinner);
        loadingBar = (View) findViewById(R.id.loadingBar);
    }

    private void bindListeners() {
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ascendCheck.setOnClickListener(this);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Returns early when the position has not changed, which absorbs the initial
                // selection callback and repeat selections without reloading.
                if (sortMode == position)
                    return;
                // Set before the reload, whose load reads it on its worker thread.
                sortMode = position;
                // Only positions 0 and 1 reload the list; loadFiles handles only these two sort
                // modes.
                if (position == 0) {
                    reloadList();
                } else if (position == 1) {
                    reloadList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The dialog itself handles cancel (back key) through onCancel; a touch outside is ignored
        // so that pending names are not lost.
        setOnCancelListener(this);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Stopping the dialog cancels the load, stops any rename and unregisters the receiver; because
     * stopped is then set, a rename finishing later neither reports nor dismisses.
     */
    @Override
    protected void onStop() {
        stopTasks();
        super.onStop();
    }

    /**
     * Installs the file list adapter, which is also the row click handler, and the command
     * spinner, whose first entry serves as a resting position.
     */
    private void setupAdapters() {
        fileAdapter = new FileListAdapter();
        fileAdapter.setItems(fileItems);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(fileAdapter);

        // The spinner labels come from this array, and their indexes are the codes runOption
        // switches on.
        String[] arr = context.getResources().getStringArray(R.array.batch_file_renames_cmds);
        commandAdapter = new CommandSpinnerAdapter(context, android.R.layout.simple_spinner_item, arr);
        commandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmdTypeSpinner.setAdapter(commandAdapter);
        cmdTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each real command resets the spinner to position 0 before running, so the same
                // command can be picked twice in a row; the callback caused by that reset has
                // position 0 and is ignored.
                if (position != 0) {
                    cmdTypeSpinner.setSelection(0);
                    runOption(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Cancels any load still running and starts a new one; synchronized on the dialog so that two
     * UI callbacks cannot both replace loadTask at the same time.
     */
    private void reloadList() {
        synchronized (this) {
            // cancelLoad does not interrupt the thread; the old task checks isCancelled while it
            // sorts, and its onPostExecute then skips the swap, so its results never replace the
            // list.
            if (loadTask != null && !loadTask.isCancelled())
                loadTask.cancelLoad();
            loadTask = new LoadFilesTask();
            loadTask.startTask(new Void[]{null});
        }
    }

    /**
     * Sorts the current items off the UI thread into a fresh results list, then swaps it into
     * fileItems and the adapter on the UI thread when not cancelled.
     */
    class LoadFilesTask extends CommonTask<Void, Void, Void> {
        /**
         * Per-task buffer, so a cancelled task's partial output never reaches fileItems.
         */
        ArrayList results;

        public LoadFilesTask() {
            results = new ArrayList();
        }

        /**
         * Maps sort position 0 or 1 to a FileSortOrder with the given direction; any other
         * position returns with results left empty.
         */
        private synchronized void loadFiles(int sortBy, boolean ascending) {
            switch (sortBy) {
                case 0:
                    fileSorter = FileSortOrder.create(32, false, true, ascending);
                    break;
                case 1:
                    fileSorter = FileSortOrder.create(33, false, true, ascending);
                    break;
                default:
                    return;
            }
            // Copies the files into an array for the sorter, then rebuilds the FileItem order by
            // finding, for each sorted File, the first item whose file equals it; for n items this
            // costs up to n×n comparisons.
            if (fileItems.size() > 0) {
                int i = 0;
                File[] arrs = new File[fileItems.size()];
                for (FileItem item : (ArrayList<FileItem>) fileItems) {
                    arrs[i++] = item.file;
                    if (isCancelled())
                        break;
                }
                // Skips the sort when already cancelled; the rebuild loop below then stops at its
                // first cancellation check.
                if (!isCancelled())
                    fileSorter.sort(arrs);
                for (i = 0; i < arrs.length; i++) {
                    if (isCancelled())
                        break;
                    for (FileItem item : (ArrayList<FileItem>) fileItems) {
                        if (item.file.equals(arrs[i])) {
                            results.add(item);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Requests cancellation without interrupting; the worker checks isCancelled between steps.
         */
        public void cancelLoad() {
            cancel(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading("");
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads sortMode and the checkbox state from the worker thread at the moment the
                // task runs, not when it was created.
                loadFiles(sortMode, ascendCheck.isChecked());
            } catch (Exception e) {
                LogUtil.e(e);
                // A failure during sorting marks the task cancelled, so onPostExecute only hides
                // the loading bar and the previous list stays on screen.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A cancelled task still hides the loading bar; with a superseding load already
            // showing it, the bar disappears until that load finishes.
            if (isCancelled()) {
                hideLoading();
                return;
            }
            // Replaces the shared list with the sorted one, so later commands and RenameTask walk
            // items in the displayed order.
            fileItems = results;
            fileAdapter.setItems(fileItems);
            fileAdapter.notifyDataSetChanged();
            hideLoading();
        }
    }

    /**
     * Dispatches the three buttons: OK asks for confirmation and then renames, Cancel reports null
     * and closes, and the ascending checkbox reloads with the new direction.
     */
    @Override
    public void onClick(View v) {
        if (okButton == v) {
            String title = context.getString(R.string.confirm);
            String message = context.getString(R.string.msg_do_you_apply);
            // The rename runs only after the user answers yes; a no answer leaves everything as it
            // is.
            DialogHelper2.showYesNoDialog(context, title, message, new ResultCallback2() {
                @Override
                public void run(Object data) {
                    onResult((Boolean) data);
                }

                public void onResult(Boolean bResult) {
                    if (bResult) {
                        if (bResult) {
                            // Any earlier rename task is stopped before a new one starts, so a
                            // single RenameTask owns the progress dialog.
                            if (renameTask != null) {
                                renameTask.stopTask();
                            }
                            renameTask = new RenameTask();
                            renameTask.startTask(new Void[]{null});
                        }
                    }
                }
            });
        } else if (cancelButton == v) {
            // The caller is told that nothing was renamed before the dialog is dismissed.
            resultCallback.run(null);
            dismiss();
        } else if (ascendCheck == v) {
            // The checkbox has already toggled by the time onClick runs, so the reload reads the
            // new direction.
            reloadList();
        }
    }

    /**
     * Binds FileItem rows and keeps their checked state in sync from both the row click and the
     * checkbox click.
     */
    class FileListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
        private List items;
        /**
         * Drawable for the row divider, chosen once by theme in the constructor and applied only
         * to newly inflated rows.
         */
        private int stripeBackground = 0;
        /**
         * Formats the last-modified time once per item; the result is cached in FileItem.date.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd a h:mm:ss");

        public FileListAdapter() {
            if (ThemeUtil.isUsingLightTheme(context)) {
                stripeBackground = R.drawable.shadow_black;
            } else {
                stripeBackground = R.drawable.shadow_black_light;
            }
        }

        /**
         * Holds a reference to the given list, not a copy, so edits to items made through getItem
         * show up on the next refresh.
         */
        public void setItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Returns null for an out-of-range position, which every caller checks for.
         */
        public FileItem getItem(int position) {
            if (position < 0 || position >= items.size())
                return null;
            return (FileItem) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row view and its ViewHolder when one is recycled, then rebinds checkbox,
         * names, date and icon from the item at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View itemView;
            if (convertView == null) {
                itemView = (LinearLayout) layoutInflater.inflate(R.layout.batch_file_rename_item2, parent, false);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) itemView.findViewById(R.id.checkerCk);
                holder.currentNameView = (TextView) itemView.findViewById(R.id.currentTv);
                holder.newNameView = (TextView) itemView.findViewById(R.id.newTv);
                holder.dateView = (TextView) itemView.findViewById(R.id.dateTv);
                holder.iconView = (ImageView) itemView.findViewById(R.id.iconIv);
                holder.divider = itemView.findViewById(R.id.dividerView);
                itemView.setTag(holder);
            } else {
                itemView = (LinearLayout) convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            // The divider background is set only on first inflation, since a recycled row already
            // carries it.
            if (convertView == null) {
                if (stripeBackground != 0)
                    holder.divider.setBackgroundResource(stripeBackground);
            }
            FileItem item = getItem(position);
            if (item != null) {
                holder.checkBox.setChecked(item.checked);
                holder.currentNameView.setText(item.name);
                if (!TextUtils.isEmpty(item.newName)) {
                    SpannableString spanString = new SpannableString(item.newName);
                    holder.newNameView.setText(spanString);
                } else {
                    holder.newNameView.setText("");
                }
                // Date is computed lazily from lastModified on first display and reused
                // afterwards.
                if (item.date == null) {
                    Date date = new Date(item.file.lastModified());
                    item.date = dateFormat.format(date);
                }
                holder.dateView.setText(item.date);

                holder.currentNameView.setSelected(true);
                holder.newNameView.setSelected(true);
                // The position tag is rewritten on every bind because recycled rows move between
                // positions; onClick reads it to find the item.
                holder.checkBox.setTag(position);
                holder.checkBox.setOnClickListener(this);
                // The icon reflects whether the file is a directory and which theme is active.
                if (item.file.isDirectory()) {
                    if (lightTheme) {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_folder_gray);
                    } else {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_folder);
                    }
                } else {
                    if (lightTheme) {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_file2_gray);
                    } else {
                        holder.iconView.setImageResource(R.drawable.batch_file_rename_file2);
                    }
                }
            }
            return itemView;
        }

        /**
         * Copies the checkbox's new state into the item; no refresh is needed, because the box
         * already shows it.
         */
        @Override
        public void onClick(View v) {
            if (v instanceof CheckBox) {
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    FileItem item = getItem(pos);
                    if (item != null) {
                        item.checked = ((CheckBox) v).isChecked();
                    }
                }
            }
        }

        /**
         * A tap on the row body toggles the item, and the refresh then redraws its checkbox.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FileItem item = getItem(position);
            if (item != null) {
                item.checked = !item.checked;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        CheckBox checkBox;
        TextView currentNameView;
        TextView newNameView;
        TextView dateView;
        ImageView iconView;
        View divider;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // loading and cancel

    private void showLoading(String msg) {
        // Does nothing after stopTasks, when the dialog's views should no longer be touched.
        if (stopped.get()) return;
        TextView tv = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
        tv.setText(msg);
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (stopped.get()) return;
        loadingBar.setVisibility(View.GONE);
    }

    /**
     * Back key or other dialog cancellation: the caller may get null, and all background work and
     * the receiver are released.
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        if (started)
            resultCallback.run(null);
        // Also reached via onStop; stopTasks guards each resource, so running it twice is
        // harmless.
        stopTasks();
    }

    private void stopTasks() {
        // Set first so any task callback that runs after this point skips UI work.
        stopped.set(true);
        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancelLoad();
        if (renameTask != null) {
            renameTask.stopTask();
            renameTask = null;
        }
        // Nulled after unregistering so that a second call from onStop or onCancel does not
        // unregister the receiver again.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    // 파일이름 변경 수행
    class RenameTask extends CommonTask<Void, Integer, Void> {
        /**
         * Horizontal progress dialog shown for the rename's duration; its maximum is reset to the
         * number of files to rename once validation passes.
         */
        private ProgressDialog progressDialog;
        /**
         * Own cancel flag, checked by the worker loops and by stopTask; onPostExecute sets it, so
         * later stopTask calls do nothing.
         */
        private boolean cancelled = false;
        /**
         * Set by a validation failure or an exception; onPostExecute then shows errorMessage
         * instead of reporting success.
         */
        private boolean failed = false;
        private String errorMessage = "";

        /**
         * Dismissal errors are logged and swallowed, since the dialog may already be gone when the
         * window is closing.
         */
        private void dismissProgress() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Replaces any existing progress dialog with a new one that can't be cancelled by the
         * user.
         */
        private void showProgress() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialogX.createProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.msg_wait_a_moment));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Temporary maximum until the worker posts the real file count.
                progressDialog.setMax(100);
                // Back and outside touches are disabled, so the cancel listener below fires only
                // if the dialog is cancelled from code.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            stopTask();
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });
                progressDialog.show();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Takes a single value, the count of files renamed so far; a missing progress dialog is
         * logged rather than thrown.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progress != null && progress.length == 1) {
                try {
                    progressDialog.setProgress(progress[0]);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dismissProgress();
            showProgress();
        }

        /**
         * Idempotent thanks to the cancelled flag: it marks the task cancelled, sets the flag that
         * the worker loops check, and closes the progress dialog.
         */
        public void stopTask() {
            if (cancelled == false) {
                cancel(false);
                cancelled = true;
                dismissProgress();
            }
        }

        /**
         * Validates all pending names first and renames only if none clash, so a failure is found
         * before any file changes.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {

                if (cancelled)
                    return null;
                // Records every new name accepted so far; finding the same name again means two
                // selected items would get the same target.
                TreeSet lst = new TreeSet();
                ArrayList items = new ArrayList();
                FileItem item;
                int idx = 0;
                boolean duplicated = false;
                boolean hasExist = false;
                String filename = "";

                // Only checked items with a non-empty newName that differs from the current name
                // are considered; for example, an item whose name was cleared to empty by
                // removeBaseNames is skipped.
                for (idx = 0; idx < fileAdapter.getCount() && !cancelled; idx++) {
                    item = fileAdapter.getItem(idx);
                    if (!item.checked)
                        continue;
                    if (item.newName == null || item.newName.length() == 0 || item.name.equals(item.newName))
                        continue;
                    if (!lst.contains(item.newName)) {
                        File currentFile = item.file;
                        File dest = new File(currentFile.getParent(), item.newName);
                        // A target that already exists fails validation unless
                        // FileUtil.isEqualsFile reports it as the same file as the source.
                        if (dest.exists() && !FileUtil.isEqualsFile(currentFile, dest)) {
                            hasExist = true;
                            filename = dest.getName();
                            break;
                        }
                        lst.add(item.newName);
                        items.add(item);
                    } else {
                        // Two selected items with the same new name, for example both set to
                        // "001.jpg", end validation here.
                        duplicated = true;
                        break;
                    }
                }

                if (cancelled)
                    return null;

                // On either failure nothing has been renamed; errorMessage carries the reason for
                // the toast in onPostExecute.
                if (duplicated || hasExist) {
                    failed = true;
                    if (duplicated) {
                        errorMessage = context.getString(R.string.msg_exist_duplicate_name);
                    } else {
                        errorMessage = String.format(context.getString(R.string.msg_exist_filename), filename);
                    }
                    lst.clear();
                    items.clear();
                    return null;

                }

                // The progress dialog belongs to the UI thread, so its real maximum is posted
                // through the app's main handler.
                final int count = items.size();
                ImageViewerApp app = ImageViewerApp.getInstance();
                app.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.setMax(count);
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                });

                // Renames in list order and stops between files if cancelled, which can leave part
                // of the batch renamed.
                for (idx = 0; idx < items.size() && !cancelled; idx++) {
                    item = (FileItem) items.get(idx);
                    // rename
                    File currentFile = item.file;
                    File dest = new File(currentFile.getParent(), item.newName);
                    // Each target sits in the source's parent directory, so files move only by
                    // name.
                    FileMgr.rename(context, currentFile, dest, true);
                    // Reports progress counted from 1, so the bar reaches count after the last
                    // file.
                    publishProgress(idx + 1);
                }

                if (cancelled)
                    return null;

                lst.clear();
                items.clear();
            } catch (Exception e) {
                LogUtil.e(e);
                failed = true;
                errorMessage = e.getMessage();
            }
            return null;
        }

        //Runs on the UI thread after doInBackground(Params...)
        @Override
        protected void onPostExecute(Void result) {
            // Reports success only when the task was neither cancelled nor stopped and validation
            // passed; on success the caller gets true and the dialog closes.
            super.onPostExecute(result);
            try {
                dismissProgress();
                // A cancelled or stopped task exits silently, after the progress dialog has been
                // closed.
                if (isCancelled() || cancelled || stopped.get())
                    return;
                if (failed) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
                    }
                    return;
                }
                resultCallback.run(true);
                dismiss();
            } finally {
                // Marks the task finished, so a later stopTask on this instance neither cancels
                // nor dismisses again.
                cancelled = true;
            }
        }
    }

    /**
     * One row of the list: the source file, its name at creation, the pending name (null when
     * unchanged), the selection flag and a cached date string.
     */
    public class FileItem {
        public File file;
        public String name;
        public String newName;
        public boolean checked;
        public String date;

        public FileItem(File f) {
            file = f;
            name = f.getName();
            newName = null;
            // Items start selected, so every command applies to all files until some are
            // unchecked.
            checked = true;
            date = null;
        }
    }

    /**
     * Command spinner adapter that tags each dropdown row with its position and can re-run the
     * selected command from a delayed touch.
     */
    class CommandSpinnerAdapter extends ArrayAdapter implements View.OnTouchListener {
        Context context;
        String[] items;

        public CommandSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        /**
         * Tags each dropdown row with its index so that onTouch can tell which row was touched.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null) {
                if (position >= 0 && position < items.length) {
                    view.setTag(position);
                }
            }
            return view;
        }

        /**
         * Returns false so the touch still reaches the spinner's own handling; the command runs
         * from the delayed runnable.
         */
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            int action = event.getAction();
            int code = action & MotionEvent.ACTION_MASK;
            switch (code) {
                case MotionEvent.ACTION_DOWN:
                    // The 500 ms delay gives the spinner time to settle its selection before
                    // getSelectedItemPosition is read.
                    cmdTypeSpinner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (view.getTag() != null && view.getTag() instanceof Integer) {
                                Integer position = (Integer) view.getTag();
                                int selectedPosition = cmdTypeSpinner.getSelectedItemPosition();
                                // Skipped when runOption ran within the last 1500 ms, so a
                                // selection that already ran its command is not run again.
                                if ((lastCommandTime + 1500) > System.currentTimeMillis())
                                    return;
                                lastCommandPosition = selectedPosition;
                                if (lastCommandPosition >= 0)
                                    runOption(selectedPosition);
                            }
                        }
                    }, 500);

                    break;
            }
            return false;
        }
    }

    /**
     * Stamps lastCommandTime and opens the dialog for the chosen command; each command then edits
     * newName on the checked items only.
     */
    private void runOption(int pos) {
        lastCommandTime = System.currentTimeMillis();
        // Codes 0 and unknown values do nothing.
        switch (pos) {
            case OPT_NUMBERING:
                addNumbering();
                break;
            case OPT_DELETE_NAME:
                removeBaseNames();
                break;
            case OPT_KEEP_NUMBERS:
                keepOnlyNumbers();
                break;
            case OPT_POSTFIX:
                addPostfix();
                break;
            case OPT_PREFIX:
                addPrefix();
                break;
            case OPT_REPLACE:
                replaceText();
                break;
            case OPT_NONE:
            default:
                break;
        }
    }

    /**
     * Inserts a running number, built from a start value and a # pattern, before the extension of
     * each checked item.
     */
    private void addNumbering() {
        String title = context.getString(R.string.add_number);
        showNumberingDialog(context, title, new ResultCallback2() {
            @Override
            public void run(Object data) {
                run((String[]) data);
            }

            public void run(String[] result) {
                // A null result means the numbering dialog was cancelled.
                if (result == null || result.length != 2)
                    return;
                // An empty start number counts from 0; a non-numeric one throws, and the exception
                // is reported as a toast.
                if (TextUtils.isEmpty(result[0]))
                    result[0] = "0";
                try {
                    int num1 = Integer.parseInt(result[0]);
                    String line = result[1];
                    int num2 = 0;
                    // Counts only the first run of # characters as the digit width; "img##" gives
                    // width 2, "img" gives 0.
                    for (int i = 0; i < line.length(); i++) {
                        if (line.charAt(i) == '#') {
                            num2++;
                        } else {
                            if (num2 > 0)
                                break;
                        }
                    }

                    // Numbers increase in list order across checked items only, so the current
                    // sort order decides which file gets which number.
                    for (int idx = 0; idx < fileAdapter.getCount(); idx++) {
                        FileItem item = fileAdapter.getItem(idx);
                        if (item == null || !item.checked)
                            continue;
                        String temp = null;
                        // With no # the number is appended unpadded: pattern "photo" starting at 5
                        // gives "photo5", then "photo6".
                        if (num2 == 0) {
                            temp = line + (num1++);
                        } else {
                            // The number is zero-padded to the width: for width 2 and start 5,
                            // numStr is "05", so "img##" becomes "img05".
                            String numStr = String.format("%0" + num2 + "d", num1++);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < line.length(); i++) {
                                char c = line.charAt(i);
                                if (c == '#') {
                                    sb.append(numStr);
                                    // Skips the rest of the # run after inserting the number;
                                    // every # run in the pattern gets the same number string,
                                    // padded to the first run's width.
                                    i += (num2 - 1);
                                } else {
                                    sb.append(c);
                                }
                            }
                            temp = sb.toString();
                        }
                        // Builds on the pending name when there is one, so commands stack.
                        String oldName = item.newName != null ? item.newName : item.name;
                        int pos = oldName.lastIndexOf('.');
                        // The number goes before the last dot: "a.txt" with "img05" becomes
                        // "aimg05.txt"; a name without a dot gets it appended at the end.
                        if (pos < 0 || pos >= oldName.length())
                            temp = oldName + temp;
                        else
                            temp = oldName.substring(0, pos) + temp + oldName.substring(pos);
                        // On the first invalid result a toast names it and the command stops
                        // there; items earlier in the list keep the names already assigned to
                        // them, and the list is not refreshed.
                        if (!Util.isValidFileName(temp)) {
                            ToastUtil.show(getContext(), String.format("Invalid file name: %s", temp));
                            return;
                        }
                        item.newName = temp;
                    }
                    fileAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    LogUtil.e(e);
                    ToastUtil.show(getContext(), e);
                }
            }
        });
    }

    /**
     * After confirmation, reduces each checked name to its extension: "photo.jpg" becomes ".jpg"
     * and "README" becomes empty, which RenameTask then skips.
     */
    private void removeBaseNames() {
        String title = context.getString(R.string.delete_name);
        String msg = context.getString(R.string.msg_delete_name);
        DialogHelper2.showYesNoDialog(context, title, msg, new ResultCallback2() {
            @Override
            public void run(Object data) {
                onResult((Boolean) data);
            }

            public void onResult(Boolean b) {
                if (b) {
                    for (int idx = 0; idx < fileAdapter.getCount(); idx++) {
                        FileItem item = fileAdapter.getItem(idx);
                        if (item == null || !item.checked)
                            continue;
                        // Starts from the pending name, if any, so earlier commands are taken into
                        // account.
                        String oldName = item.newName != null ? item.newName : item.name;
                        String temp = "";
                        // Keeps everything from the last dot on; with no dot the new name stays
                        // empty.
                        int pos = oldName.lastIndexOf('.');
                        if (pos >= 0 && pos < oldName.length())
                            temp = oldName.substring(pos);
                        item.newName = temp;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * After confirmation, strips every non-digit from the base name and keeps the extension as is:
     * "IMG_12a3.jpg" becomes "123.jpg", and "abc" becomes empty.
     */
    private void keepOnlyNumbers() {
        String title = context.getString(R.string.only_remain_number);
        String msg = context.getString(R.string.msg_only_remain_number);
        DialogHelper2.showYesNoDialog(context, title, msg, new ResultCallback2() {
            @Override
            public void run(Object data) {
                onResult((Boolean) data);
            }

            public void onResult(Boolean b) {
                if (b) {
                    for (int idx = 0; idx < fileAdapter.getCount(); idx++) {
                        FileItem item = fileAdapter.getItem(idx);
                        if (item == null || !item.checked)
                            continue;
                        String oldName = item.newName != null ? item.newName : item.name;
                        StringBuilder sb = new StringBuilder();
                        String temp = null;
                        int pos = oldName.lastIndexOf('.');
                        // Only the part before the last dot is filtered; the extension, digits or
                        // not, is left untouched.
                        if (pos >= 0 && pos < oldName.length()) {
                            String name = oldName.substring(0, pos);
                            for (int i = 0; i < name.length(); i++) {
                                char c = name.charAt(i);
                                if (c >= '0' && c <= '9')
                                    sb.append(c);
                            }
                            temp = sb.toString();
                            temp += oldName.substring(pos);
                        } else {
                            for (int i = 0; i < oldName.length(); i++) {
                                char c = oldName.charAt(i);
                                if (c >= '0' && c <= '9')
                                    sb.append(c);
                            }
                            temp = sb.toString();
                        }
                        item.newName = temp;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Asks for text and inserts it before the extension of each checked item, for example "_x"
     * turns "a.txt" into "a_x.txt".
     */
    private void addPostfix() {
        String title = context.getString(R.string.add_postfix);
        String msg = context.getString(R.string.msg_add_postfix);
        DialogHelper2.showInputDialog(context, title, msg, "", new ResultCallback2() {
            @Override
            public void run(Object data) {
                onResult((String) data);
            }

            public void onResult(String result) {
                try {
                    // Text that fails the file-name check makes the command a no-op without any
                    // message.
                    if (Util.isValidFileName(result)) {
                        for (int idx = 0; idx < fileAdapter.getCount(); idx++) {
                            FileItem item = fileAdapter.getItem(idx);
                            if (item == null || !item.checked)
                                continue;
                            String oldName = item.newName != null ? item.newName : item.name;
                            String temp = null;
                            int pos = oldName.lastIndexOf('.');
                            // Names without a dot get the text at the very end.
                            if (pos < 0 || pos >= oldName.length()) {
                                temp = oldName + result;
                            } else {
                                temp = oldName.substring(0, pos) + result + oldName.substring(pos);
                            }
                            item.newName = temp;
                        }
                        fileAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
        });
    }

    /**
     * Asks for text and puts it in front of each checked name, for example "x_" turns "a.txt" into
     * "x_a.txt".
     */
    private void addPrefix() {
        String title = context.getString(R.string.add_prefix);
        String msg = context.getString(R.string.msg_add_prefix);
        DialogHelper2.showInputDialog(context, title, msg, "", new ResultCallback2() {
            @Override
            public void run(Object data) {
                onResult((String) data);
            }

            public void onResult(String result) {
                try {
                    if (Util.isValidFileName(result)) {
                        for (int idx = 0; idx < fileAdapter.getCount(); idx++) {
                            FileItem item = fileAdapter.getItem(idx);
                            if (item == null || !item.checked)
                                continue;
                            String oldName = item.newName != null ? item.newName : item.name;
                            String temp = oldName;
                            // The prefix goes before the whole name, extension included, whether
                            // or not it has a dot.
                            temp = result + temp;
                            item.newName = temp;
                        }
                        fileAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    LogUtil.e(ex);
                }
            }
        });
    }

    /**
     * Replaces occurrences of a search string in the base name of each checked item, leaving the
     * extension after the last dot untouched.
     */
    private void replaceText() {
        String title = context.getString(R.string.string_replace);
        showReplaceDialog(context, title, new ResultCallback2() {
            @Override
            public void run(Object data) {
                run((String[]) data);
            }

            public void run(String[] result) {
                if (result == null || result.length != 2)
                    return;
                // Both strings must pass the file-name check in its second mode; otherwise nothing
                // changes.
                if (Util.isValidFileName(result[0], true) && Util.isValidFileName(result[1], true)) {
                    // Nothing happens when both fields are empty.
                    if (TextUtils.isEmpty(result[0]) && TextUtils.isEmpty(result[1]))
                        return;
                    for (int idx = 0; idx < fileAdapter.getCount(); idx++) {
                        FileItem item = fileAdapter.getItem(idx);
                        if (item == null || !item.checked)
                            continue;
                        String oldName = item.newName != null ? item.newName : item.name;
                        String temp = null;
                        // With a dot, "a-b.txt" with "-" replaced by "_" becomes "a_b.txt"; a dot
                        // inside the search text can never match the extension.
                        int pos = oldName.lastIndexOf('.');
                        if (pos < 0 || pos >= oldName.length()) {
                            temp = StringUtils.replaceAll(oldName, result[0], result[1]);
                        } else {
                            temp = StringUtils.replaceAll(oldName.substring(0, pos), result[0], result[1]) + oldName.substring(pos);
                        }
                        item.newName = temp;
                    }
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Shows the start-number and format inputs with a worked help text, and passes {start, format}
     * to callback on OK, or null on cancel.
     */
    private void showNumberingDialog(final Context context, String title, final ResultCallback2 callback) {
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.batch_numbering, null, false);
        TextView explainView = (TextView) layout.findViewById(R.id.numberingExplainTv);

        final EditText startNumEdit = (EditText) layout.findViewById(R.id.startNumEdit);
        final EditText numFormatEdit = (EditText) layout.findViewById(R.id.numFormatEdit);

        // Record the character offsets of the two sample patterns in the help text so they can be
        // colored.
        int[] startIndex = new int[2];
        int[] endIndex = new int[2];
        StringBuilder sb = new StringBuilder();
        sb.append("#: number mark\n");
        sb.append("ex)\n");
        startIndex[0] = sb.length();
        sb.append("photo#\n");
        endIndex[0] = sb.length();
        sb.append("a.txt     --> aphoto0.txt\n");
        sb.append("b.txt     --> bphoto1.txt\n");
        startIndex[1] = sb.length();
        sb.append("photo##\n");
        endIndex[1] = sb.length();
        sb.append("a.txt     --> aphoto00.txt\n");
        sb.append("b.txt     --> bphoto01.txt\n");
        // Colors the two sample pattern lines so the help text marks them apart from the
        // before-and-after examples.
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#418CEB")), startIndex[0], endIndex[0], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#418CEB")), startIndex[1], endIndex[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        explainView.setText(ssb);

        AlertDialog.Builder dlgbldr = new RoundCornerAlertBuilder(context);
        dlgbldr.setTitle(title);
        dlgbldr.setView(layout);

        // One listener handles both buttons; any button other than OK sends null.
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String[] result = new String[]{startNumEdit.getText().toString(), numFormatEdit.getText().toString()};
                    callback.run(result);
                } else {
                    callback.run(null);
                }
            }
        };
        dlgbldr.setPositiveButton(R.string.ok, ocl);
        dlgbldr.setNegativeButton(R.string.cancel, ocl);
        // Back-key cancel also sends null, so the callback always gets an answer.
        dlgbldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        AlertDialog dialog = dlgbldr.create();
        dialog.show();
        // Waits 300 ms after show for the dialog window to be ready before focusing the start
        // field and asking for the soft keyboard.
        startNumEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                startNumEdit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(startNumEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * Shows find and replace inputs with live length counters, and passes {find, replace} to
     * callback on OK, or null otherwise.
     */
    private void showReplaceDialog(final Context context, String title, final ResultCallback2 callback) {
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.batch_string_replace, null, false);
        final EditText findEdit = (EditText) layout.findViewById(R.id.findEdit);
        final EditText replaceEdit = (EditText) layout.findViewById(R.id.replaceEdit);
        final TextView findLenView = (TextView) layout.findViewById(R.id.findTextLenTv);
        final TextView replaceLenView = (TextView) layout.findViewById(R.id.replaceTextLenTv);
        // Counters start at zero and are updated after each edit by the watchers below.
        findLenView.setText("0");
        replaceLenView.setText("0");
        AlertDialog.Builder dlgbldr = new RoundCornerAlertBuilder(context);
        dlgbldr.setTitle(title);
        dlgbldr.setView(layout);
        // Shows the find text's length after each change, which makes leading or trailing spaces
        // visible.
        findEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String result = findEdit.getText().toString();
                    findLenView.setText(String.valueOf(result.length()));
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
        replaceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String result = replaceEdit.getText().toString();
                    replaceLenView.setText(String.valueOf(result.length()));
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });

        // Any button other than OK, and back-key cancel below, send null.
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String[] result = new String[]{findEdit.getText().toString(), replaceEdit.getText().toString()};
                    callback.run(result);
                } else {
                    callback.run(null);
                }
            }
        };
        dlgbldr.setPositiveButton(R.string.ok, ocl);
        dlgbldr.setNegativeButton(R.string.cancel, ocl);
        dlgbldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        final AlertDialog dialog = dlgbldr.create();
        // Done on the find field's keyboard acts as the OK button, through the listener below.
        findEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Clicking the dialog's positive button runs the same path as tapping OK; getButton
        // returns it only once the dialog is showing.
        findEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        try {
                            View okView = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if (okView != null) {
                                okView.performClick();
                            }
                        } catch (Exception ex) {
                            LogUtil.e(ex);
                        }
                    }
                    break;
                }
                // Returns false so the keyboard's default Done handling still takes place.
                return false;
            }
        });
        dialog.show();
        // Delayed focus and soft keyboard request, as in the numbering dialog.
        findEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                findEdit.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(findEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    /**
     * Closes the dialog when storage is ejected, removed, unmounted or shared, since the listed
     * files may no longer be reachable.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_MEDIA_EJECT);
            f.addAction(Intent.ACTION_MEDIA_REMOVED);
            f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            f.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file URI, so without this scheme the filter would not match
            // them.
            f.addDataScheme("file");
            return f;
        }

        @Override
        public void onReceive(Context c, Intent i) {
            LogUtil.d(TAG, "Received MEDIA event: " + i);
            // Ignored when the dialog is not showing or the host Activity is finishing.
            if (!isShowing() || (context != null && context instanceof Activity && ((Activity) context).isFinishing()))
                return;
            // Tells the caller nothing was renamed before dismissing; dismissal errors are logged,
            // since the window may already be gone.
            resultCallback.run(null);
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
}
