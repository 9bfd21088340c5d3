/*
 * Drives the recent-files panel of the start page: a switch shows or hides the list and saves the
 * choice under "show_latest_files", and the switch or a reload icon runs
 * MainFragmentRecentFileTask, whose results fill the TimelineAdapter. Tapping an entry opens it in
 * a matching viewer, or in the file browser when no viewer fits. Selection runs in a support
 * action mode stored in the activity's actionMode field, which enterSelectionMode,
 * closeActionMode, updateTitle and isSelectionMode all read or reset. Menu actions hand the
 * adapter's selected items to FileActionHelper. bindView must run before any click or selection
 * callback, because it creates the adapter and looks up the views.
 */
package app.filelist3;

import settings.AppSettings;
import model.FileItem;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialog.ResultCallback2;

import imageoptions.DisplayOptionsFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import scan.result.FolderScanResult;

import org.dalvero.astrotheme.sub.MainFragmentRecentFileTask;
import org.dalvero.astrotheme.widget.FastScrollRecyclerView;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.ClickUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

import app.image.DisplayOptions;
import app.image.ImageLoader;

public class RecentFilesController implements TimelineAdapter.SelectionListener, TimelineAdapter.TimelineListener, View.OnClickListener {

    /**
     * Weak so the controller does not keep the activity alive; callbacks from tasks and dialogs
     * check it before using the activity.
     */
    private WeakReference<StartPageActivity> activityRef;
    private FastScrollRecyclerView recentRecyclerView;
    private SwitchCompat recentSwitch;
    private View reloadView;
    private MainFragmentRecentFileTask recentTask;
    private TimelineAdapter adapter;
    /**
     * Shared ImageLoader instance passed to the adapter for thumbnails.
     */
    private ImageLoader settings = ImageLoader.getInstance();
    private DisplayOptions displayOptions;
    private DisplayOptions iconSource, thumbSource;
    private EncodingCheckerTask encodingTask;
    private FileActionHelper fileActions;

    /**
     * Toggle state for the select-all menu item; it is reset when the action mode is created or
     * closed.
     */
    private boolean selectAll = false;
    /**
     * Time of the last accepted reload; it starts at 0, so the first reload is never throttled.
     */
    private long lastClickTime = 0;

    protected DetailFileListTask detailListTask;
    protected DetailFileTask detailTask;

    public RecentFilesController(StartPageActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        this.fileActions = new FileActionHelper(activity);
    }

    /**
     * Returns true when a viewer was started for file and false when the caller should fall back
     * to the browser. getMediaTypeOfFile fills the mimeType builder, which the code-view check
     * reads at the end.
     */
    private boolean openFile(Context context, File file) {
        final StringBuilder mimeType = new StringBuilder();
        final int type = FileUtil.getMediaTypeOfFile(file, mimeType);

        // Type 32 is tested before masking, because 32 & 0xf0 is 32 and would otherwise fall into
        // the default branch together with 33, 35 and 36.
        if (type == 32) {
            Util.startSwfViewer(context, file, true);
            return true;
        } else {
            // the upper nibble of the media type selects the category
            int typecode = (type & 0xf0);
            // Worked cases: 50 masks to 48 and opens the audio player; 97 masks to 96, which is
            // not a case, so the default branch opens the internal text viewer; 98 also masks to
            // 96 but goes to the external text viewer; 33 masks to 32 and reaches the PDF check.
            switch (typecode) {
                case 16:
                    Util.startImgViewer(context, file, true);
                    return true;
                case 48:
                    Util.startAudio(context, file, true);
                    return true;
                case 64:
                    Util.startVideo(context, file, true);
                    return true;
                case 80:
                    // For category 80 the method reports that it opened nothing, so the caller
                    // opens the browser instead.
                    return false;
                default: {
                    if (type == 96 || type == 97) {
                        Util.startInternalTxtViewer(context, file, true);
                        return true;
                    }
                    if (typecode == 96) {
                        Util.startExternalTxtViewer(context, file, type, true);
                        return true;
                    }
                    if (type == 33) {
                        Util.startPdfViewer(context, file, true);
                        return true;
                    }
                    if (type == 35) {
                        Util.startApk(context, file, false);
                        return true;
                    }
                    if (type == 36) {
                        Util.startHtmlViewer(context, file, false);
                        return true;
                    }
                    // The code viewer is tried only when the setting is on and the MIME type is
                    // supported; the encoding is detected first, on a task, before the viewer
                    // opens.
                    final boolean codeViewEnabled = AppSettings.getInstance().codeViewEnabled;
                    if (codeViewEnabled) {
                        if (Util.isSupportedCodeFile(mimeType.toString())) {
                            checkEncodingAndView(file);
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
    }

    private void openFileOrFolder(File file) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // When openFile returns false, the file is shown in the browser instead.
        if (openFile(activityRef.get(), file)) {
        } else {
            openInBrowser(file);
        }
    }

    /**
     * For a directory the browser starts inside it; for a file it starts in the parent folder and
     * gets the name in the "lauchfile" extra. selidx only records which of the two cases applies.
     */
    private void openInBrowser(File file) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        String startpath;
        int selidx = 0;
        if (file.isDirectory()) {
            selidx = 1;
            startpath = file.getAbsolutePath();
        } else {
            startpath = file.getParent();
        }

        Intent filebrowser = new Intent();
        filebrowser.setClass(activityRef.get(), ScrollMain.class);
        filebrowser.putExtra("startpath", startpath);
        filebrowser.putExtra("browserroot", startpath);
        if (selidx == 0) {
            filebrowser.putExtra("lauchfile", file.getName());
        }

        activityRef.get().startActivity(filebrowser);
    }

    private void reloadRecentFiles() {
        // Requests within 3000 ms of the last accepted reload are dropped, including the one that
        // follows a delete. For example, a reload at t=1000 is ignored if the previous one ran at
        // t=0.
        if (System.currentTimeMillis() - lastClickTime < 3000) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Any running load is stopped before a new one starts, so an older task is stopped rather
        // than left running alongside the new one.
        if (recentTask != null)
            recentTask.stopTask();

        if (activityRef.get() == null) {
            return;
        }
        // The list is about to be replaced, so the selection mode and selection are cleared first
        // to keep selected positions from pointing at new items.
        closeActionMode();
        adapter.clearSelection();
        recentTask = new MainFragmentRecentFileTask(activityRef.get(), new ResultCallback2<List<FolderScanResult>>() {
            @Override
            public void run(List<FolderScanResult> list) {
                // Results that arrive after the activity is gone or finishing are dropped.
                if (activityRef.get() == null || activityRef.get().isFinishing()) {
                    return;
                }
                adapter.setItems(list);
                recentRecyclerView.requestLayout();
            }
        });
        recentTask.startTask(new Void[]{null});
    }

    private void cancelDetailTask() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    private void cancelPendingTask() {
        if (detailTask != null) {
            detailTask.stopTask();
        }
    }

    /**
     * Looks up the panel views, restores the switch from preferences (default off) and attaches
     * the adapter. It returns early, leaving the controller unbound, when the list view is missing
     * or the activity is gone.
     */
    public void bindView(View rootView) {
        recentRecyclerView = rootView.findViewById(R.id.recentRv);
        if (recentRecyclerView == null) {
            return;
        }

        if (activityRef.get() == null) {
            return;
        }

        recentSwitch = rootView.findViewById(R.id.recentSWitch);
        recentSwitch.setOnClickListener(this);
        reloadView = rootView.findViewById(R.id.recent_reload_iv);
        reloadView.setOnClickListener(this);

        displayOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisc().considerExifParams(true).build();
        iconSource = DisplayOptionsFactory.iconOptions();
        thumbSource = DisplayOptionsFactory.thumbOptions();
        recentSwitch.setChecked(AppPrefs.getBooleanOr(activityRef.get(), "show_latest_files", false));

        // When the switch is on only the reload icon is set here; the list keeps the visibility it
        // has in the layout.
        if (recentSwitch.isChecked()) {
            reloadView.setVisibility(View.VISIBLE);
        } else {
            recentRecyclerView.setVisibility(View.GONE);
            reloadView.setVisibility(View.INVISIBLE);
        }

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activityRef.get());
        mLayoutManager.setAutoMeasureEnabled(true);
        recentRecyclerView.setLayoutManager(mLayoutManager);
        recentRecyclerView.setNestedScrollingEnabled(false);
        recentRecyclerView.setHasFixedSize(false);
        // The controller is passed twice, once for selection callbacks and once for click
        // callbacks.
        adapter = new TimelineAdapter(activityRef.get(), this, settings, displayOptions, iconSource, thumbSource, this);
        recentRecyclerView.setAdapter(adapter);
        // The first load is started only when the panel is switched on.
        if (recentSwitch.isChecked()) {
            reloadRecentFiles();
        }
    }

    /**
     * Returns true when an action mode was open and has been closed, so the caller can treat the
     * back press as handled.
     */
    public boolean handleBack() {
        if (closeActionMode()) {
            return true;
        } else
            return false;
    }

    @Override
    public boolean isSelectionMode() {
        if (activityRef == null || activityRef.get() == null) {
            return false;
        }
        return activityRef.get().actionMode != null;
    }

    @Override
    public void enterSelectionMode() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // An action mode is started only when none is active; otherwise only the title is
        // refreshed below.
        final StartPageActivity activity = activityRef.get();
        if (activity.actionMode == null) {
            activity.actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    menu.clear();
                    actionMode.getMenuInflater().inflate(R.menu.startpage_on_selectmode, menu);
                    selectAll = false;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // At an icon level below 2 the icons are left unchanged and false reports that
                    // the menu was not updated.
                    if (AppSettings.getInstance().actionIconLevel >= 2) {
                        menu.findItem(R.id.menu_delete).setIcon(R.drawable.ic_clear_black_24dp);
                        menu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_done_all_black_24dp);
                    } else {
                        return false;
                    }
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_select_all:
                            // The same menu item switches between selecting all and clearing,
                            // based on selectAll rather than on the adapter's current count.
                            if (!selectAll) {
                                selectAll = true;
                                if (adapter != null)
                                    adapter.selectAll();
                            } else {
                                selectAll = false;
                                if (adapter != null)
                                    adapter.clearSelection();
                            }
                            onSelectionChanged();
                            break;
                        case R.id.menu_detail: {
                            if (adapter != null) {
                                cancelPendingTask();
                                cancelDetailTask();
                                ArrayList<Object> selItems = adapter.getSelectedItems();
                                // One selected item opens the single-file detail view; two or more
                                // open the list detail; none does nothing.
                                if (selItems.size() == 1) {
                                    showDetail((FileItem) selItems.get(0));
                                } else if (selItems.size() > 1) {
                                    showDetailList(selItems);
                                }
                            }
                        }
                        break;
                        case R.id.menu_send:
                            if (adapter != null && adapter.getSelectedCount() > 0)
                                fileActions.sendFiles(adapter.getSelectedItems());
                            break;
                        case R.id.menu_open_filepos:
                            if (adapter != null && adapter.getSelectedCount() > 0 && adapter.getSelectedItems().size() > 0) {
                                // Only the first selected item is used; the browser opens its
                                // parent folder with the file focused, and the action mode is
                                // closed afterwards.
                                FileItem fi = (FileItem) adapter.getSelectedItems().get(0);
                                File parentFolder = fi.file.getParentFile();
                                if (parentFolder != null) {
                                    fileActions.openFolder(parentFolder, fi.file.getName());
                                }
                                closeActionMode();
                            }
                            break;
                        case R.id.menu_copy:
                            if (adapter != null && adapter.getSelectedCount() > 0)
                                fileActions.copyFiles(null, adapter.getSelectedItems());
                            break;
                        case R.id.menu_move:
                            if (adapter != null && adapter.getSelectedCount() > 0)
                                fileActions.moveFiles(null, adapter.getSelectedItems());
                            break;
                        case R.id.menu_delete:
                            if (adapter != null && adapter.getSelectedCount() > 0) {
                                // After a successful delete the selection mode is closed and the
                                // list reloaded, subject to the 3000 ms reload throttle.
                                fileActions.deleteFiles(adapter.getSelectedItems(), new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activityRef == null || activityRef.get() == null) {
                                            return;
                                        }
                                        closeActionMode();
                                        reloadRecentFiles();
                                    }
                                });
                            }
                            break;
                        default:
                            return false;
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    if (activityRef == null || activityRef.get() == null) {
                        return;
                    }
                    // Clearing the field lets the next enterSelectionMode start a fresh action
                    // mode.
                    activityRef.get().actionMode = null;
                    if (adapter != null)
                        adapter.clearSelection();
                }
            });
        }

        if (adapter != null)
            updateTitle(adapter.getSelectedCount());
    }

    @Override
    public void onFileClick(File file) {
        // A null file is ignored; a file that no longer exists only gets a toast.
        if (file != null) {
            if (file.exists()) {
                openFileOrFolder(file);
            } else {
                if (activityRef == null || activityRef.get() == null) {
                    return;
                }
                ToastUtil.show(activityRef.get(), R.string.msg_file_not_exist, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * @return true if an action mode was closed, false if there was nothing to do
     */
    protected boolean closeActionMode() {
        // The do/while(false) serves as a breakable block, so selectAll is reset on every path,
        // including when the activity is gone.
        boolean ret = false;
        do {
            if (activityRef == null || activityRef.get() == null) {
                break;
            }
            final StartPageActivity activity = activityRef.get();
            if (activity.actionMode != null) {
                // The activity field is cleared right after finish, so isSelectionMode returns
                // false from here on.
                activity.actionMode.finish();
                activity.actionMode = null;
                if (adapter != null) {
                    adapter.clearSelection();
                }
                ret = true;
            }
        } while (false);
        selectAll = false;
        return ret;
    }

    /**
     * Stops any earlier encoding check so only the latest file opens, then starts the code viewer
     * with the detected encoding once the task reports it.
     */
    void checkEncodingAndView(File file) {
        if (encodingTask != null) {
            encodingTask.stopTask();
        }
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        encodingTask = new EncodingCheckerTask(activityRef.get(), file, new ResultCallback2<String>() {
            @Override
            public void run(String encoding) {
                if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
                    return;
                }
                Util.startCodeViewer(activityRef.get(), file, encoding, false);
            }
        });
        encodingTask.startCheck();
    }

    @Override
    public void onSelectionChanged() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        if (adapter != null)
            updateTitle(adapter.getSelectedCount());
    }

    @Override
    public void onTitleClick(String folderPath, String filename) {
        // Nothing opens unless StringUtils.isNotNull accepts folderPath and the path is an
        // existing directory.
        if (!StringUtils.isNotNull(folderPath)) {
            return;
        }
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        File file = new File(folderPath);
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        Intent filebrowser = new Intent(activityRef.get(), ScrollMain.class);

        filebrowser.putExtra("browserroot", folderPath);
        filebrowser.putExtra("startpath", folderPath);
        // The focus extra is added only when StringUtils.isNotNull accepts the filename.
        if (StringUtils.isNotNull(filename)) {
            filebrowser.putExtra("file_to_focus", filename);
        }
        activityRef.get().startActivity(filebrowser);

    }

    protected void showDetail(final Object selItemObj) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }

        // A new DetailFileTask is created on each call; the menu handler stops the previous one
        // before calling this.
        if (selItemObj instanceof FileItem) {
            detailTask = new DetailFileTask(activityRef.get(), (FileItem) selItemObj);
            detailTask.startTask(new Void[]{null});
        } else if (selItemObj instanceof model.FileItem) {
            detailTask = new DetailFileTask(activityRef.get(), (model.FileItem) selItemObj);
            detailTask.startTask(new Void[]{null});
        }
    }

    protected void showDetailList(ArrayList<Object> selItemObj) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        // Stops the previous list task before starting one for the new selection.
        if (detailListTask != null) {
            detailListTask.stopTask();
        }
        detailListTask = new DetailFileListTask(activityRef.get(), selItemObj);
        detailListTask.startTask(new Void[]{null});
    }

    /**
     * Shows "selected/total" in the action-mode title, for example "3/20" with 3 of 20 items
     * selected; it does nothing when no action mode is active.
     */
    protected void updateTitle(int selCount) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        final StartPageActivity activity = activityRef.get();
        if (activity.actionMode != null) {
            if (adapter != null) {
                activity.actionMode.setTitle(selCount + "/" + adapter.getImageCount());
            } else {
                activity.actionMode.setTitle("");
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Turning the switch on shows the list and reloads it through ClickUtil.processClick;
        // turning it off hides the list and makes the reload icon invisible. The new state is
        // saved to preferences in both cases.
        if (recentSwitch == view) {
            if (recentSwitch.isChecked()) {
                recentRecyclerView.setVisibility(View.VISIBLE);
                reloadView.setVisibility(View.VISIBLE);
                ClickUtil.processClick(view, clicked -> {
                    reloadRecentFiles();
                });
            } else {
                recentRecyclerView.setVisibility(View.GONE);
                reloadView.setVisibility(View.INVISIBLE);
            }

            if (activityRef.get() != null) {
                boolean isShowLatestSolve = recentSwitch.isChecked();
                AppPrefs.setBooleanPref(activityRef.get(), "show_latest_files", isShowLatestSolve);
            }
        } else if (reloadView == view) {
            // The reload icon only reloads while the panel is switched on.
            if (recentSwitch.isChecked()) {
                ClickUtil.processClick(view, clicked -> {
                    reloadRecentFiles();
                });
            }
        }
    }
}
