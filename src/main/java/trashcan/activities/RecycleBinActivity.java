/*
 * Lists the recycle-bin entries found by a background scan of external storage and lets the user
 * open, delete or restore them, one at a time or by multi-selection. onCreate builds the views and
 * image loading, then reloadList starts FileScanTask, whose onPostExecute refills fileList, which
 * the adapter reads directly. Selection is a flag on each TrashItem; an action mode runs while
 * items are selected, and ending it clears every flag. Deletes and restores run through progress
 * dialogs whose completion callbacks call updateList. The single ProgressDialog field is shown and
 * dismissed by whichever task runs, and cancelling it stops both tasks.
 */
package trashcan.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import app.imagelistener.PauseOnScrollListener;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import imageoptions.DisplayOptionsFactory;

import app.image.ImageLoader;

import app.recyclebin.RecycleBinManager;
import app.recyclebin.StorageFileUtils;

import settings.AppSettings;

import app.trash.TrashItem;

import dialog.BiCallback;
import dialog.ResultCallback2;

import media.DeleteConfirmDialog;

import listener.ChoiceListener;

import popup.PopupMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import trashcan.dialog.RecycleBinConfirmDialog;
import trashcan.dialog.RecycleBinFileDetailDialog;
import trashcan.dialog.RestoreFileProgressDialog2;

public class RecycleBinActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Kept so onDestroy and the progress dialog's cancel listener can stop the latest scan.
     */
    private FileScanTask fileScanTask;

    /**
     * Kept for the same reason as fileScanTask, for the empty-folder cleanup after a delete.
     */
    private FileDeleteTask2 fileDeleteTask;
    private RecycleBinAdapter adapter;
    /**
     * Single backing list shared by the adapter, the selection logic and the confirm dialogs; it
     * is changed only on the main thread, never from doInBackground.
     */
    private ArrayList<TrashItem> fileList = new ArrayList<TrashItem>();
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private ImageButton refreshButton;
    private ImageButton deleteButton;
    private ImageButton selectButton;
    private FloatingActionButton addButton;

    /**
     * Non-null while multi-select mode is active; in that mode a row click toggles selection
     * instead of opening the detail dialog.
     */
    protected ActionMode mActionMode;

    private ViewGroup emptyLayout;

    private PopupMenuBuilder selectPopup;

    /**
     * Shared by both tasks: each showProgress call replaces the reference, and dismissProgress
     * closes whichever dialog it points to.
     */
    private ProgressDialog dlg;

    /**
     * Supplies placeholder and type icons for getView; it is created in initImageLoading, so rows
     * must not be bound before that runs.
     */
    private FileThumbNail thumbNail;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private app.image.DisplayOptions thumbDisplayOptions;

    private app.image.DisplayOptions videoDisplayOptions;

    private app.image.DisplayOptions audioDisplayOptions;

    private final ImageLoadingListener imageLoadListener = new SimpleImageLoadingListener();

    /**
     * Looks up views from the layout set in onCreate, so it must run after setContentView; it also
     * creates the adapter that later methods null-check.
     */
    private void __buildUp()
    {
        swipeRefresh = findViewById(R.id.refreshView);
        listView = findViewById(R.id.listView);
        adapter = new RecycleBinAdapter();
        listView.setAdapter(adapter);

        refreshButton = findViewById(R.id.refreshListBtn);
        deleteButton = findViewById(R.id.deleteListBtn);
        selectButton = findViewById(R.id.selectListBtn);
        addButton = findViewById(R.id.fab);

        emptyLayout = findViewById(R.id.emptyLayout);
        emptyLayout.setVisibility(View.GONE);

        refreshButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // Clicks on entries whose file no longer exists are ignored; otherwise the click either
        // toggles selection or opens a detail dialog.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TrashItem item = (TrashItem) adapter.getItem(position);
                if (item != null && item.getFile() != null && item.getFile().exists()) {
                    if (mActionMode != null) {
                        boolean selected = item.selected;
                        item.selected = !selected;
                        adapter.notifyDataSetChanged();
                        int selCnt = adapter.countSelected();
                        updateActionTitle(selCnt);
                    } else {
                        final RecycleBinFileDetailDialog popup = new RecycleBinFileDetailDialog(RecycleBinActivity.this);
                        popup.setFileName(item.getName());
                        popup.setFilePath(item.getPath());
                        String size = Formatter.formatFileSize(RecycleBinActivity.this, item.getSize());
                        popup.setFileSize(size);
                        popup.setListener(new RecycleBinFileDetailDialog.OnActionListener() {
                            @Override
                            public void onClick(int status) {
                                // Status codes as handled here: 1 opens the file, 2 deletes just
                                // this item, 3 restores it without overwriting.
                                if (1 == status) {
                                    openFile(item);
                                } else if (2 == status) {
                                    ArrayList<TrashItem> list = new ArrayList<TrashItem>();
                                    list.add(item);
                                    deleteSelected(list);
                                } else if (3 == status) {
                                    ArrayList<TrashItem> list = new ArrayList<TrashItem>();
                                    list.add(item);
                                    restoreFiles(list, false);
                                }
                            }
                        });
                        // openFile dispatches on mediaType, which getView resolves only for
                        // non-directories, so folders get no open button.
                        if (item.isDirectory()) {
                            popup.hideOpenButton();
                        }
                        popup.show();
                    }
                }
            }
        });

        // Returning true consumes the long press, so the plain click listener does not also fire
        // for the same gesture.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                TrashItem entry = (TrashItem) adapter.getItem(position);
                if (entry != null) {
                    boolean selected = entry.selected;
                    entry.selected = !selected;

                    // startActionMode only creates a mode when none exists, so repeated long
                    // presses just keep toggling items.
                    if (mActionMode == null) {
                        startActionMode();
                    }

                    adapter.notifyDataSetChanged();

                    if (adapter != null) {
                        int selCnt = adapter.countSelected();
                        updateActionTitle(selCnt);
                    }
                }
                return true;
            }
        });

        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * Asks for confirmation, runs the delete through CmdProgressDialog2 on the items' absolute
     * paths, then on success starts FileDeleteTask2 on each item's entry folder; updateList runs
     * afterwards whether or not the delete succeeded. An empty list only shows a toast.
     */
    private void deleteSelected(final ArrayList<TrashItem> list) {
        if (list.size() > 0) {
            final ArrayList<String> files = new ArrayList<String>();
            for(TrashItem item : list) {
                // Paths are captured before the dialog opens, so the delete works on this snapshot
                // even if fileList is refilled meanwhile.
                files.add(item.getFile().getAbsolutePath());
            }

            DeleteConfirmDialog dlg = new DeleteConfirmDialog(this, false, new BiCallback() {
                @Override
                public void onResult(Object o0, Object o1) {
                    handleResult((Boolean)o0, (Boolean)o1);
                }

                public void handleResult(final Boolean result, Boolean onlyInTrashcan) {
                    if (result != null && result) {
                        if (files.size() == 0) return;

                        CmdProgressDialog2.showProgress(RecycleBinActivity.this, 3, getString(R.string.delete_job), "", files, new ResultCallback2() {
                            @Override
                            public void run(Object o) {
                                onFinished((Boolean)o);
                            }

                            public void onFinished(Boolean result) {
                                if (result != null && result) {
                                    // One entry folder per deleted item is handed to
                                    // FileDeleteTask2, which removes it through deleteEmptyFolder.
                                    List<File> flist = new ArrayList<File>();
                                    for (TrashItem item : list) {
                                        flist.add(item.getEntryFolder());
                                    }

                                    if (flist.size() > 0) {
                                        File[] filesX = new File[flist.size()];
                                        flist.toArray(filesX);
                                        fileDeleteTask = new FileDeleteTask2();
                                        fileDeleteTask.startTask(filesX);
                                    }
                                }
                                // Running this even on failure still drops entries whose files
                                // were already removed by a partial delete.
                                updateList();
                            }
                        });
                    }
                }
            });

            dlg.classifyPaths(files);
            dlg.showDialog();
        }
        else
        {
            ToastUtil.show(RecycleBinActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Does nothing when no progress dialog has been shown yet.
     */
    private void dismissProgress()
    {
        if(null != dlg)
        {
            dlg.dismiss();
        }
    }

    /**
     * Dispatch order matters, because exact values are tested before or after their nibble group.
     * Example: 96 and 97 match the exact test and open the internal text viewer, while 98 falls to
     * the group-96 test and opens the external one; 65 gives 65 & 0xf0 = 64 and opens the video
     * player. Group 80 returns without opening anything, and unmatched types go to the code-file
     * check and then the relative viewer.
     */
    private void openFile(TrashItem item)
    {
        // the high nibble of the media type is its group
        int mediaType = item.mediaType;
        if (mediaType == 32) {
            Util.startSwfViewer(RecycleBinActivity.this, item.getFile(), true);
        } else if ((mediaType & 0xf0) == 16) {
            Util.startImgViewer(RecycleBinActivity.this, item.getFile(), true);
        } else if ((mediaType & 0xf0) == 48) {
            Util.startAudio(RecycleBinActivity.this, item.getFile(), true);
        } else if ((mediaType & 0xf0) == 64) {
            Util.startVideo(RecycleBinActivity.this, item.getFile(), true);
        } else if ((mediaType & 0xf0) == 80) {
            return;
        } else if (mediaType == 96 || mediaType == 97) {
            Util.startInternalTxtViewer(RecycleBinActivity.this, item.getFile(), true);
        } else if ((mediaType & 0xf0) == 96) {
            Util.startExternalTxtViewer(RecycleBinActivity.this, item.getFile(), item.mediaType, true);
        } else if (mediaType == 33) {
            Util.startPdfViewer(RecycleBinActivity.this, item.getFile(), true);
        } else if (mediaType == 35) {
            Util.startApk(RecycleBinActivity.this, item.getFile(), false);
        } else if (mediaType == 36) {
            Util.startHtmlViewer(RecycleBinActivity.this, item.getFile(), false);
        } else if (Util.isSupportedCodeFile(item.extension)){
            Util.startInternalTxtViewer(RecycleBinActivity.this, item.getFile(), true);
        } else {
            Util.startRelativeViewer(RecycleBinActivity.this, item.getFile(), false);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder
    {
        TextView nameView;
        TextView pathView;
        TextView sizeView;
        TextView dateView;
        CheckBox checkBox;
        ImageView icon;
    }


    /**
     * Must run after __buildUp, because it attaches the scroll listener to listView and getView
     * depends on thumbNail and the display options it creates.
     */
    private void initImageLoading() {
        thumbNail = FileThumbNail.create(this);

        thumbDisplayOptions = new app.image.DisplayOptions.ImageOptionsBuilder()
                .cacheInMemory()
                .cacheOnDisc()
                .considerExifParams(true)
                .build();

        videoDisplayOptions = DisplayOptionsFactory.videoOptions();

        audioDisplayOptions = DisplayOptionsFactory.audioOptions();

        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
    }

    /**
     * Shared by the options menu and the action mode; only R.id.restore is handled, and false lets
     * the caller fall back to its default handling.
     */
    private  boolean handleRestoreItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.restore) {
            showRestoreConfirm();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects the selected entries in list order, one name per line. Example: selecting a.txt and
     * b.jpg gives the content "a.txt\nb.jpg\n" and the sub-message count 2. OK leads to
     * deleteSelected, which asks again through DeleteConfirmDialog before anything is removed.
     */
    private void showDeleteConfirm() {
        StringBuilder sb = new StringBuilder();
        final ArrayList<TrashItem> list = new ArrayList<TrashItem>();
        for(TrashItem entry: fileList) {
            if (entry.selected) {
                list.add(entry);
                sb.append(entry.getName() + "\n");
            }
        }

        if (list.size() == 0) {
            ToastUtil.show(RecycleBinActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(RecycleBinActivity.this);
        dlg.withTitle(getString(R.string.popup_menitem_delete));
        dlg.withMessage(getString(R.string.explorer_confirm_delete_msg));
        dlg.withContentMessage(sb.toString());
        dlg.withSubMessage(getString(R.string.total_cnt) + ": "
                + list.size());
        dlg.withOnOk(new Runnable() {
            public void run() {
                // Skips the delete when OK arrives while the activity is already closing.
                if (isFinishing()) return;
                deleteSelected(list);
            }
        });
        dlg.show();
    }

    /**
     * Builds the same name list and count as showDeleteConfirm and restores without overwriting; a
     * target that already exists is then handled through RestoreErrorCallback.
     */
    private void showRestoreConfirm() {
        StringBuilder sb = new StringBuilder();
        final ArrayList<TrashItem> list = new ArrayList<TrashItem>();
        for(TrashItem entry: fileList) {
            if (entry.selected) {
                list.add(entry);
                sb.append(entry.getName() + "\n");
            }
        }

        if (list.size() == 0) {
            ToastUtil.show(RecycleBinActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }


        RecycleBinConfirmDialog dlg = new RecycleBinConfirmDialog(RecycleBinActivity.this);
        dlg.setTitleText(getString(R.string.restore_file));
        dlg.setMessage(getString(R.string.confirm_restore_files_msg));
        dlg.setContentMessage(sb.toString());
        dlg.setSubMessage(getString(R.string.total_cnt) + ": " + list.size());
        dlg.setOkAction(new Runnable() {
            public void run() {
                if (isFinishing()) return;
                restoreFiles(list, false);
            }
        });
        dlg.show();

    }

    /**
     * The return value lets onBackPressed spend the first back press leaving selection mode
     * instead of closing the screen.
     */
    private boolean clearActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            if(adapter != null)
                adapter.clearSelection();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Package-private so OverwriteConfirmCallback can call it again with overwrite true.
     * Completion refreshes the list through updateList, and errors go to a RestoreErrorCallback
     * bound to this same items list. Example: restoring one item whose target exists reports
     * ALREADY_EXIST, a yes answer calls this with (items, true), and updateList then drops the
     * restored entry.
     */
    final void restoreFiles(final ArrayList<TrashItem> items, boolean overwrite) {
        RestoreFileProgressDialog2.showRestoreDialog(RecycleBinActivity.this, getString(R.string.msg_wait_a_moment), "", items, overwrite, new ResultCallback2() {
            @Override
            public void run(Object o) {
                onFinished((Boolean)o);
            }

            public void onFinished(Boolean result) {
                updateList();
            }
        }, new RestoreErrorCallback(this, items));
    }


    /**
     * Closes any popup still open so only one exists. Choice 0 selects every entry and enters
     * action mode; choice 1 clears every flag and leaves it. The popup is anchored to
     * selectButton.
     */
    private void showSelectPopup() {
        if (selectPopup != null) {
            selectPopup.dismiss();
        }

        getString(R.string.select);

        String [] menuItems = {
                getString(R.string.menu_item_selectall),
                getString(R.string.menu_item_deselectall),
        };

        int [] menuIcons = {R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36};

        selectPopup = new PopupMenuBuilder(this, R.layout.sdopt_find_large_file_select_popup,
                R.layout.sdopt_find_large_file_select_popup_item);

        selectPopup.setItems(menuItems, menuIcons, new ChoiceListener() {
            @Override
            public void onChoice(Object o) {
                handleChoice((Integer)o);
            }

            public void handleChoice(Integer choice) {
                // The popup is closed and dropped before acting, so the next call builds a fresh
                // one.
                selectPopup.dismiss();
                selectPopup = null;
                switch (choice)
                {
                    case 0:
                    {
                        adapter.selectAll();

                        int selCnt = adapter.countSelected();
                        // If action mode is already active this only refreshes the title, because
                        // startActionMode creates a mode only when none exists.
                        startActionMode();
                        updateActionTitle(selCnt);

                    }
                    break;
                    case 1:
                    {
                        for(TrashItem entry: fileList) {
                            entry.selected = false;
                        }

                        adapter.setDataChanged(true);
                        adapter.notifyDataSetChanged();

                        clearActionMode();

                        updateActionTitle(0);
                    }
                    break;
                }
            }
        });
        selectPopup.show(selectButton);
    }

    @Override
    public void onBackPressed() {
        if (clearActionMode()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Buttons are matched by identity; the add button opens the options menu, and anything that
     * call throws is logged so the click cannot crash the activity.
     */
    @Override
    public void onClick(View view) {
        if(refreshButton == view)
        {
            reloadList();
        }
        else if(deleteButton == view)
        {
            showDeleteConfirm();
        }
        else if(selectButton == view)
        {
            showSelectPopup();
        }
        else if(addButton == view)
        {
            try {
                UIControlUtil.openOptionMenuOnAppCompatAct(this);
            } catch (Throwable t) {
                LogUtil.e(t);
            }
        }
    }

    /**
     * The indeterminate dialog can be cancelled with back but not by touching outside; cancelling
     * stops any existing scan or delete task unless the activity is already finishing.
     */
    private void showProgress()
    {
        dlg = ProgressDialogX.show(this, "", getString(R.string.msg_wait_a_moment));
        dlg.setMessage(getString(R.string.msg_wait_a_moment));
        dlg.setIndeterminate(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setCancelable(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInf) {
                if (isFinishing() == false) {
                    if (fileScanTask != null) {
                        fileScanTask.stopTask();
                    }

                    if (fileDeleteTask != null) {
                        fileDeleteTask.stopTask();
                    }
                }
            }
        });
    }

    /**
     * Removes the given entry folders in the background through deleteEmptyFolder, checking for a
     * stop after each folder, so a cancel takes effect between folders. An exception is logged and
     * ends the loop; progress is shown before and dismissed after.
     */
    class FileDeleteTask2 extends CommonTask<File, Void, Void>
    {
        protected boolean stopped = false;

        private boolean __isStop() {
            return stopped|| isCancelled();
        }

        @Override
        protected Void doInBackground(File... params) {
            try {
                if (params != null && params.length > 0) {
                    for(File file : params) {
                        StorageFileUtils.deleteEmptyFolder(file);
                        if (__isStop()) return null;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        /**
         * Repeated calls do nothing; cancel(false) does not interrupt the running thread, so the
         * loop notices the stop through __isStop.
         */
        public void stopTask() {
            if(!stopped)
            {
                stopped = true;
                cancel(false);
            }
        }
    }

    /**
     * Scans external storage with RecycleBinManager's scanner in the background. foundList is
     * written in doInBackground and read in onPostExecute on the main thread; a stop before that
     * point discards the result and leaves fileList untouched.
     */
    class FileScanTask extends CommonTask<Void, Void, Void>
    {
        private RecycleBinManager fileScanner;
        private List<TrashItem> foundList;
        protected boolean stopped = false;

        private boolean __isStop() {
            return stopped || isCancelled();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This is the only stop check in the background, so a scan already under way runs to
            // the end and a cancel only discards its result.
            if (__isStop()) return null;

            fileScanner = new RecycleBinManager();
            File dir = Environment.getExternalStorageDirectory();
            foundList = fileScanner.getScanner().listAllEntries(dir, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgress();

            if (__isStop()) {
                stopped = true;
                return;
            }

            // Marked stopped once finished, so a later stopTask call from onDestroy or the cancel
            // listener does nothing.
            stopped = true;

            // Refilled in place on the main thread, so the adapter, which reads fileList directly,
            // never sees a half-filled list.
            fileList.clear();
            fileList.addAll(foundList);
            adapter.setDataChanged(true);
            adapter.notifyDataSetChanged();
            if(foundList.size() > 0)
            {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // The swipe spinner is turned off because the progress dialog now shows the work.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }

        public void stopTask() {
            if(!stopped)
            {
                stopped = true;
                cancel(false);
            }
        }
    }

    /**
     * Leaves selection mode first, since the scan replaces every entry and their flags; each call
     * creates a new task and replaces the field's reference.
     */
    private void reloadList() {
        clearActionMode();

        fileScanTask = new FileScanTask();
        fileScanTask.startTask(new Void[]{null});
    }

    /**
     * Reads the activity's fileList directly. When dataChanged is set, the next getCount call
     * clears the flag and fires one extra notify; clearing it first keeps a notify that re-enters
     * getCount from repeating.
     */
    class RecycleBinAdapter extends BaseAdapter implements View.OnClickListener
    {
        private AtomicBoolean dataChanged = new AtomicBoolean(false);

        @Override
        public int getCount() {
            if (dataChanged.get()) {
                dataChanged.set(false);
                notifyDataSetChanged();
            }
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            if(position >= 0 && position < fileList.size())
                return fileList.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            // IDs are just positions, so they change whenever the list is reloaded or updateList
            // removes entries.
            return position;
        }

        public void clearSelection() {
            for (TrashItem entry : fileList) {
                entry.selected = false;
            }
            setDataChanged(true);
            notifyDataSetChanged();
        }

        public void setDataChanged(boolean in) {
            dataChanged.set(in);
        }

        /**
         * Walks the whole list on each call; the click handlers and the title updates call it
         * after every toggle.
         */
        public int countSelected() {
            int selCount = 0;
            for(TrashItem entry : fileList) {
                if(entry.selected)
                {
                    ++selCount;
                }
            }

            return selCount;
        }

        public void selectAll() {
            for (TrashItem entry : fileList) {
                entry.selected = true;
            }
            setDataChanged(true);
            notifyDataSetChanged();
        }

        /**
         * Reuses the holder from a recycled row and rebinds every field, since a recycled view
         * still carries the previous entry's state. The date text is formatted once and cached on
         * the entry; if formatting throws, it stays empty and is retried on the next bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg = null;
            ViewHolder viewHolder = null;

            if (convertView == null)
            {
                vg = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sdopt_find_large_file_list, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.checkBox = (CheckBox)vg.findViewById(R.id.fileSelChk);
                viewHolder.icon = (ImageView)vg.findViewById(R.id.fileIconIv);
                viewHolder.nameView = (TextView)vg.findViewById(R.id.fileNameTv);
                viewHolder.pathView = (TextView)vg.findViewById(R.id.filePathTv);
                viewHolder.sizeView = (TextView)vg.findViewById(R.id.fileSizeTv);
                viewHolder.dateView = (TextView)vg.findViewById(R.id.fileDateTv);

                vg.setTag(viewHolder);
            }
            else
            {
                vg = (ViewGroup)convertView;
                viewHolder = (ViewHolder)vg.getTag();
            }

            TrashItem entry = (TrashItem)getItem(position);
            if (entry != null) {
                // The checkbox's position tag is read back in onClick to find the entry, so it has
                // to be reset on every bind.
                viewHolder.checkBox.setTag(Integer.valueOf(position));
                viewHolder.checkBox.setOnClickListener(this);

                viewHolder.nameView.setText(entry.getName());
                viewHolder.pathView.setText(entry.getPath());
                String size = Formatter.formatFileSize(RecycleBinActivity.this, entry.getSize());
                viewHolder.sizeView.setText(size);
                viewHolder.checkBox.setChecked(entry.selected);

                // Records which position the icon now shows, next to the position passed to the
                // loader calls below.
                viewHolder.icon.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));

                if(entry.selected)
                {
                    vg.setBackgroundColor(0x80CCCCCC);
                }
                else
                {
                    vg.setBackgroundColor(Color.TRANSPARENT);
                }

                if (TextUtils.isEmpty(entry.dateText)) {
                    try {
                        entry.dateText = AppSettings.DATE_FORMAT.format(new Date(entry.getTime()));
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                viewHolder.dateView.setText(entry.dateText);


                if(!entry.isDirectory())
                {
                    // media type is resolved lazily from the file extension
                    if (entry.mediaType == -1) {
                        // Setting 0 before the lookup keeps a file without an extension from being
                        // examined again on every bind, because -1 marks an unresolved type.
                        entry.mediaType = 0;
                        String ext = FileUtil.getExtension(entry.getFile());
                        if (StringUtils.isNotNull(ext)) {
                            entry.mediaType = FileUtil.getMediaTypeFromExtension(ext, entry.getName());
                            entry.extension = ext;
                        }
                    }

                    int mediaType = entry.mediaType;
                    // A placeholder is set first and the thumbnail is then loaded from the file
                    // URI; for example 0x12 & 0xf0 = 16 takes this branch.
                    if ((mediaType & 0xf0) == 16)
                    {
                        viewHolder.icon.setImageDrawable(thumbNail.mImgFileDrawable);
                        Uri uri = Uri.fromFile(entry.getFile());
                        imageLoader.displayImageView(uri.toString(), viewHolder.icon, thumbDisplayOptions, position, imageLoadListener);
                    } else if ((mediaType & 0xf0) == 48) {
                        viewHolder.icon.setImageDrawable(thumbNail.mAudioFileDrawable);
                        Uri uri = Uri.fromFile(entry.getFile());
                        imageLoader.displayAudio(uri.toString(), viewHolder.icon, audioDisplayOptions, position, imageLoadListener);
                    } else if ((mediaType & 0xf0) == 64)
                    {
                        viewHolder.icon.setImageDrawable(thumbNail.mVideoFileDrawable);
                        // Without video display options no frame is requested and the placeholder
                        // stays.
                        if (videoDisplayOptions != null) {
                            Uri uri = Uri.fromFile(entry.getFile());
                            imageLoader.displayVideoFrame(uri.toString(), viewHolder.icon, videoDisplayOptions, position, imageLoadListener);
                        }
                    } else if (mediaType == 35) {
                        viewHolder.icon.setImageDrawable(thumbNail.mApkFileDrawable);
                        imageLoader.displayApkIcon(entry.apkIcon, getPackageManager(), entry.getFile().getAbsolutePath(),
                                viewHolder.icon, thumbDisplayOptions, position, imageLoadListener);
                    } else {
                        // Every other type gets a static icon chosen by thumbNail from the media
                        // type.
                        thumbNail.setImageDrawable(viewHolder.icon, entry.mediaType);
                    }
                } else {
                    viewHolder.icon.setImageDrawable(thumbNail.mFolderDrawable);
                }
            }
            return vg;
        }

        /**
         * Sets the flag from the checkbox's new state rather than toggling it, then enters action
         * mode on the first selection and leaves it when the count drops to zero.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fileSelChk) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    int index = ((Integer)tag).intValue();
                    TrashItem item = (TrashItem)getItem(index);
                    if (item != null) {
                        TrashItem entry = item;
                        entry.selected = ((CheckBox)v).isChecked();
                        int selCnt = adapter.countSelected();
                        if (selCnt > 0) {
                            if (mActionMode == null) {
                                startActionMode();
                            }
                        } else {
                            if (mActionMode != null) {
                                clearActionMode();
                            }
                        }
                        updateActionTitle(selCnt);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The order matters: the layout must exist before __buildUp, image loading needs listView, and
     * the first scan needs the adapter and emptyLayout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclebin_activity);
        __buildUp();
        initImageLoading();

        reloadList();
    }

    /**
     * Uses the same menu as the action mode, so restore is also reachable here and acts on
     * whatever entries are selected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.recyclebin_menu, menu);
        return true;
    }

    /**
     * Stopping the tasks makes a scan that completes later skip its update of fileList and the
     * views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(fileScanTask != null) fileScanTask.stopTask();
        if(fileDeleteTask != null) fileDeleteTask.stopTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (handleRestoreItem(menuItem)) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * FileScanTask.onPreExecute turns off the swipe spinner once the progress dialog takes over.
     */
    @Override
    public void onRefresh() {
        reloadList();
    }


    /**
     * The title reads selected/total, for example "3/10" with 3 of 10 entries selected; nothing
     * happens outside action mode. getCount may also fire a pending adapter notify.
     */
    private void updateActionTitle(int selCount) {
        if (mActionMode != null) {
            if(adapter != null) {
                mActionMode.setTitle(selCount + "/" + adapter.getCount());
            } else {
                mActionMode.setTitle("");
            }
        }
    }

    /**
     * Creates the mode only when none exists but always refreshes the title. onPrepareActionMode
     * returns false because the menu never changes, and onDestroyActionMode clears every
     * selection, so closing the mode from its own bar also deselects all entries.
     */
    protected void startActionMode() {
        if (mActionMode == null) {
        mActionMode = startSupportActionMode(new androidx.appcompat.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.recyclebin_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode,
                                               MenuItem item) {
                if (handleRestoreItem(item)) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
                mActionMode = null;
                if(adapter != null) {
                    adapter.clearSelection();
                }
            }
        });
        }

        if(adapter != null) {
            int selCnt = adapter.countSelected();
            updateActionTitle(selCnt);
        }
    }

    /**
     * Drops entries whose file no longer exists after a delete or restore, and counts the selected
     * ones that remain for the title. Decrementing i after a removal re-checks the element that
     * shifted into that slot. Example: with [A gone, B], i = 0 removes A, i becomes -1 and then 0,
     * and B is checked next. The empty layout appears when nothing is left.
     */
    private void updateList() {
        int count = 0;
        for(int i = 0; i < fileList.size(); ++i) {
            TrashItem entry = fileList.get(i);
            if (!entry.getFile().exists()) {
                fileList.remove(i);
                --i;
            } else {
                if (entry.selected) {
                    ++count;
                }
            }
        }
        adapter.setDataChanged(true);
        adapter.notifyDataSetChanged();
        if (fileList.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        updateActionTitle(count);
    }
}
