package org.test.flashtest.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.FileSortOrder;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.folder.FolderRemoveDataInMediaDBDialog;
import org.test.flashtest.browser.dialog.folder.MediaScannerSelectDialog;
import org.test.flashtest.browser.filebrowser.FilterOfListContentAscTask;
import org.test.flashtest.browser.filebrowser.FolderAdapter;
import org.test.flashtest.browser.filebrowser.FolderGridAdapter;
import org.test.flashtest.browser.filebrowser.FolderListAdapter;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.IntentUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.cruton.Crouton;
import org.test.flashtest.util.cruton.Style;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import model.FileItem;

import dialog.ResultCallback2;
import dialog.BiCallback;
import mediascan.MediaScanUtil;
import mediascan.dialog.MediaScanDialog;
import app.dialog.DialogHelper2;
import prefs.AppPrefs;
import settings.AppSettings;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener,
        SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {

    private ImageView searchCancelIcon;
    private ProgressBar searchProgress;
    private ViewGroup copyOptionToolTipBar;
    private TextView copyOptionText;
    private FilterOfListContentAscTask filterTask;
    private BroadcastReceiver mediaReceiver;
    private ShortCutAdapter shortCutAdapter;
    public FolderListAdapter listAdapter;
    public FolderGridAdapter gridAdapter;
    public FileSortOrder sortOrder;
    public File rootFolder;
    public File currentDir;
    private EncodingCheckerTask encodingTask;
    private io.reactivex.rxjava3.disposables.Disposable locateDisposable;
    private String fileToSelect;
    public boolean selectMode;
    private boolean allSelected;
    private boolean needRefresh;
    ArrayList selectedFiles;
    private BitmapDrawable folderDrawable;
    private BitmapDrawable bookmarkIcon;
    private View commandBar;
    private ImageButton clearButton;
    private Spinner locationSpinner;
    private EditText filterEditText;
    private int viewMode2;
    private ViewGroup searchBar;
    private FolderSearchAutoCompleteTextView folderSearchEdit;
    private boolean paused = false;
    public boolean lightTheme = false;
    int bookmarkCount;
    private String filter;
    private AtomicBoolean searchRunning;
    private AtomicBoolean usbConnected;
    private Runnable deferredSearch;

    public enum ApplyType {
        Undefined,
        Default,
        AllApply,
        FolderOnlyApply
    }

    /**
     * reload the current folder, selecting the pending file when it exists
     */
    final void reloadCurrentFolder() {
        needRefresh = false;
        String fileName = fileToSelect;
        if (fileName != null && fileName.length() > 0) {
            try {
                File file = new File(currentDir, fileToSelect);
                if (file.exists()) {
                    openFolderAndSelect(file.getParentFile(), file, false);
                    return;
                }
            } finally {
                // The pending name is consumed exactly once, whether the file exists, is missing
                // or opening throws.
                fileToSelect = null;
            }
        }
        // Reached when there is no pending name or the named file no longer exists.
        loadFolder(currentDir, false);
    }

    /**
     * listen for usb storage being attached or detached
     */
    private void registerUsbReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.hardware.usb.action.USB_STATE");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("android.hardware.usb.action.USB_STATE")) {
                    intent.getExtras().getBoolean("connected");
                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    // isFinishing is checked before posting and again when the runnable runs,
                    // since the activity may finish in between.
                    if (!FileBrowserActivity.this.isFinishing()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!FileBrowserActivity.this.isFinishing()) {
                                    try {
                                        // The message is shown only on the change to connected, so
                                        // repeated attach broadcasts do not stack it. Detach
                                        // resets the flag so the next attach shows it again.
                                        if (!usbConnected.get()) {
                                            usbConnected.set(true);
                                            Crouton.cancelAllCroutons();
                                            Crouton.makeText(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected),
                                                    Style.INFO).show();
                                        }
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }
                            }
                        });
                    }

                } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    usbConnected.set(false);
                }

            }

        };
        registerReceiver(mediaReceiver, intentFilter);
    }

    /**
     * ask whether to keep the folder's files out of the media database
     * @param dir - target folder
     * @param longpress - option handed on to the dialog
     */
    private void promptProhibitMediaScan(final File dir, final boolean longpress) {
        // Nothing is shown unless dir is an existing directory.
        if (dir.exists() && dir.isDirectory()) {
            final ResultCallback2<Boolean> callback = new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {
                }
            };

            FolderRemoveDataInMediaDBDialog.showRemoveDialog(this, getString(R.string.popup_menitem_prohibitmediascan), dir, longpress,
                    callback);
        }
    }

    /**
     * select all the list item or clear all the selection
     */
    private void selectAll() {

        // Outside select mode, the call goes on only when forwardToTab(13) returns true.
        if (!selectMode) {
            if (!forwardToTab(13))
                return;
        }

        if (viewMode == 0) {
            if (listAdapter != null) {
                if (allSelected == false) {
                    listAdapter.selectAll();
                } else {
                    listAdapter.clearSelection();
                }
                listAdapter.notifyDataSetChanged();
            }
        } else {
            if (gridAdapter != null) {
                if (allSelected == false) {
                    gridAdapter.selectAll();
                } else {
                    gridAdapter.deselectAll();
                }
                gridAdapter.notifyDataSetChanged();
            }
        }
        // The flag flips on every call, so the next call does the opposite action.
        allSelected = !allSelected;
    }


    /**
     * The current selection of the adapter matching viewMode is inverted, not emptied.
     */
    private void clearSelection() {
        if (selectMode || forwardToTab(13)) {

            if (viewMode == 0) {
                FolderAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.invertSelection();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                FolderAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.invertSelection();
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Items are selected by the given filter values in the adapter matching viewMode.
     */
    private void applyFilter(String ext, String categoryType, String distStr1, String distStr2) {
        if (selectMode || forwardToTab(13)) {

            if (viewMode == 0) {
                FolderAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.selectByFilter(ext, categoryType, distStr1, distStr2);
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                FolderAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.selectByFilter(ext, categoryType, distStr1, distStr2);
                    gridAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * All folders are selected in the adapter matching viewMode.
     */
    private void reloadAdapter() {
        if (selectMode || forwardToTab(13)) {

            if (viewMode == 0) {
                FolderAdapter adapter = listAdapter;
                if (adapter != null) {
                    adapter.selectAllFolders();
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                FolderAdapter adapter = gridAdapter;
                if (adapter != null) {
                    adapter.selectAllFolders();
                    gridAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * ask which kind of media scan to run for the folder
     */
    private void showMediaScannerSelect(final File folder, final boolean useScanDialog) {
        MediaScannerSelectDialog.show(this, getString(R.string.media_scanner_which_type),
                getString(R.string.media_scanner_which_type_sel_msg), 2, useScanDialog, new BiCallback<Integer, Boolean>() {
            @Override
            public void onResult(Integer type, Boolean option) {
                if (type != null) {
                    // Type 1 runs a full scan. Type 2 shows the scan dialog or, without
                    // useScanDialog, the prohibit prompt. Null or any other type does nothing.
                    if (type.intValue() == 1) {
                        FileBrowserActivity.this.startFullMediaScan();
                        return;
                    }
                    if (type.intValue() == 2) {
                        if (useScanDialog) {
                            String title = FileBrowserActivity.this.getString(R.string.tooltip_media_scan);
                            MediaScanDialog.show(FileBrowserActivity.this, title, folder, option, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                }
                            });
                            return;
                        }
                        FileBrowserActivity.this.promptProhibitMediaScan(folder, option);
                    }
                }
            }
        });
    }

    /**
     * build the sort order for the given type and optionally store the choice
     */
    private void applySortOrder(int sortType, boolean ascending, boolean separateFolders, boolean foldersFirst,
            boolean naturalSort, boolean useFolderSortOption, boolean folderNameAscending, boolean folderNaturalSort,
            boolean save) {
        switch (sortType) {
            case 32:
                sortOrder = FileSortOrder.create(32, separateFolders, foldersFirst, ascending, naturalSort,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 33:
                // Types 33, 34 and 35 ignore naturalSort when building the order, but the passed
                // value is still saved.
                sortOrder = FileSortOrder.create(33, separateFolders, foldersFirst, ascending, false,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 34:
                sortOrder = FileSortOrder.create(34, separateFolders, foldersFirst, ascending, false,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 35:
                // Type 35 always separates folders, whatever separateFolders says.
                sortOrder = FileSortOrder.create(35, true, foldersFirst, ascending, false,
                        useFolderSortOption, folderNameAscending, folderNaturalSort);
                break;
            case 36:
                // Type 36 is a preset stored as itself but built as type 32 with folders
                // separated, folders first, ascending and every other option off. Its three folder
                // flags are forced false so the save stores false for them.
                useFolderSortOption = false;
                folderNameAscending = false;
                folderNaturalSort = false;
                sortOrder = FileSortOrder.create(32, true, true, true, false, false, false, false);
                break;
            default:
                // An unknown type leaves sortOrder unchanged, saves nothing and applies nothing.
                return;
        }
        if (save) {
            AppPrefs.getInstance().setSortType(this, sortType);
            AppPrefs.getInstance().setSortAscending(this, ascending);
            AppPrefs.putBoolean(this, "SORT_BASE_SEPARATE_KEY", separateFolders);
            AppPrefs.putBoolean(this, "SORT_BASE_FOLDERUP_KEY", foldersFirst);
            AppPrefs.putBoolean(this, "SORT_NATURAL_SORT_KEY", naturalSort);
            AppPrefs.putBoolean(this, "SORT_USE_FOLDER_SORT_OPT", useFolderSortOption);
            AppPrefs.putBoolean(this, "SORT_FOLDER_NAME_ASCEND", folderNameAscending);
            AppPrefs.putBoolean(this, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNaturalSort);
        }
        // Type 36 applies with Default; every other known type uses AllApply.
        applyMode(sortType == 36 ? ApplyType.Default : ApplyType.AllApply);
    }

    /**
     * select the shortcut matching the folder, adding one when none matches
     */
    private void locateFolderShortcut(final File dirlink) {
        try {
            // Any earlier lookup is disposed so a late result for a previous folder cannot select
            // the wrong shortcut.
            io.reactivex.rxjava3.disposables.Disposable disposable = this.locateDisposable;
            if (disposable != null) {
                disposable.dispose();
                this.locateDisposable = null;
            }

            // The icon type is 2 for the light theme and 0 otherwise.
            int iconType = lightTheme ? 2 : 0;

            // The address bar is updated even when dirlink is not a directory; only the shortcut
            // lookup needs a directory.
            updateAddressBar(dirlink);

            if (dirlink.isDirectory()) {
                final int folderIconType = iconType;
                locateDisposable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                    // index of the matching shortcut, or -1
                    for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                        ShortCutItem sci = (ShortCutItem) shortCutAdapter.getItem(i);
                        if (FileUtil.isEqualsFile(dirlink.getAbsolutePath(), sci.path)) {
                            return i;
                        }
                    }
                    // -1 means no shortcut has this path.
                    return -1;
                }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(result -> onShortcutLocated(this, dirlink, folderIconType, (Integer) result),
                                error -> handleError((Throwable) error));
            }

        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }

    /**
     * toggle the visibility of view with a fade effect
     * @param v
     * @param onoff
     */
    private void fadeView(final View v, boolean onoff) {
        try {
            if (onoff) {
                // Alpha is set to 0 before VISIBLE so the view never appears at full opacity
                // before fading in.
                v.setAlpha(0.0f);
                v.setVisibility(View.VISIBLE);
                // Clearing the listener matters because ViewPropertyAnimator keeps the last one
                // set. Without this, a fade-out's end callback could set GONE when this fade-in
                // ends.
                v.animate().alpha(1.0f).setDuration(500).setListener(null);
            } else {
                // The end listener hides the view only after the fade-out finishes. It stays
                // attached to the view's animator until the fade-in path replaces it with null.
                v.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                    }
                });
            }
        } catch (NullPointerException e) {
            LogUtil.e(e);
        }
    }

    /**
     * set the view mode icon and fade the command bar in or out
     * @param onoff
     * @param mode
     */
    final void setViewModeIcon(boolean onoff, int mode) {

        if (onoff) {
            // Mode 0 uses the folder icon; any other mode uses the bookmark icon and sets
            // viewMode2 to 1.
            if (mode == 0) {
                if (clearButton != null) {
                    clearButton.setImageDrawable(folderDrawable);
                }
                viewMode2 = 0;
            } else {
                if (clearButton != null) {
                    clearButton.setImageDrawable(bookmarkIcon);
                }
                viewMode2 = 1;
            }
            fadeView(commandBar, true);
        } else {
            // Hiding leaves the icon and viewMode2 unchanged.
            fadeView(commandBar, false);
        }
    }

    private void showConflictPolicyHint() {
        String tmpStr = getString(R.string.file_already_exist) + " ";
        String str = "";
        switch (AppSettings.get().conflictPolicy) {
        case 0:
            str = tmpStr + getString(R.string.skip_capital);
            break;
        case 1:
            str = tmpStr + getString(R.string.overwrite_capital);
            break;
        case 2:
            str = tmpStr + getString(R.string.rename_capital);
            break;
        default:
            str = "";
            break;
        }

        // An unknown policy hides the text, but the bar itself is still shown.
        if (str.length() > 0) {
            copyOptionText.setVisibility(View.VISIBLE);
            copyOptionText.setText(str);
        } else {
            copyOptionText.setVisibility(View.GONE);
        }

        copyOptionText.setTextColor(ColorUtil.getAccentColor(this));
        // A running fade is cancelled so it cannot hide the bar that is being shown again.
        if (copyOptionToolTipBar.getAnimation() != null) {
            copyOptionToolTipBar.getAnimation().cancel();
        }
        copyOptionToolTipBar.setVisibility(View.VISIBLE);

        // The bar fades out 2000 ms after being shown.
        copyOptionToolTipBar.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    Animation alpha = AnimationUtils.loadAnimation(FileBrowserActivity.this, android.R.anim.fade_out);
                    // fillAfter keeps the bar transparent until it is set GONE at the end.
                    alpha.setFillAfter(true);
                    copyOptionToolTipBar.startAnimation(alpha);
                    alpha.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (!isFinishing()) {
                                copyOptionToolTipBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }, 2000);

    }

    private void showFolderSearch() {
        // The stub is inflated only on first use; searchBar stays null until inflation succeeds.
        if (searchBar == null) {
            try {
                ViewStub stub = (ViewStub) findViewById(R.id.folderSearchStub);
                View v = stub.inflate();
                searchBar = (ViewGroup) v.findViewById(R.id.folderSearchLayout);
                folderSearchEdit = (FolderSearchAutoCompleteTextView) v.findViewById(R.id.folderSearchEd);
                searchCancelIcon = (ImageView) v.findViewById(R.id.folderSearchCancelIv);
                searchProgress = (ProgressBar) v.findViewById(R.id.folderSearchPb);
                folderSearchEdit.setDividerHide();

                searchCancelIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The first tap clears the text; a tap with empty text closes the search
                        // bar.
                        if (folderSearchEdit.getText().toString().length() > 0) {
                            folderSearchEdit.setText("");
                        } else {
                            closeSearchBar();
                        }
                    }
                });
                setupFolderSearch();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (searchBar != null) {
            if (searchBar.getVisibility() != View.VISIBLE) {
                searchBar.setVisibility(View.VISIBLE);
            }
            // The keyboard opens 300 ms later, and is skipped if the activity was destroyed
            // meanwhile.
            searchBar.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (ActivityUtil.isActivityDestroyed(FileBrowserActivity.this)) {
                        return;
                    }
                    KeyboardUtil.showKeyBoard(FileBrowserActivity.this, folderSearchEdit, true);
                }

            }, 300);
        }
    }

    private void startCopyMove(FileItem selectedItem, boolean isCopy) {
        ArrayList<FileItem> selectedItems = getItemList();
        if (selectedItem != null) {
            // The extra item is added only when the selection does not already contain it, so it
            // is never listed twice.
            if (!selectedItems.contains(selectedItem)) {
                selectedItems.add(selectedItem);
            }
        }

        if (selectedItems.size() == 0) {
            ToastUtil.show(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
            return;
        }

        boolean folderCopy = false;
        for (FileItem fi : selectedItems) {
            // One item with depth > 0 switches every item to full paths. Otherwise bare names
            // relative to currentDir are sent.
            if (fi.depth > 0) {
                folderCopy = true;
                break;
            }
        }

        ArrayList<String> filesPath = new ArrayList<String>();
        for (FileItem fi : selectedItems) {
            if (!folderCopy) {
                filesPath.add(fi.name);
            } else {
                filesPath.add(fi.fullPath);
            }
        }
        String[] files = new String[filesPath.size()];
        filesPath.toArray(files);

        Intent i = new Intent(this, FileCopyMoveActivity.class);
        if (folderCopy) {
            i.putExtra("extra_open_folder", currentDir.getAbsolutePath());
        } else {
            i.putExtra("extra_current_folder", currentDir.getAbsolutePath());
        }
        // More than 10 names, or any folder mode, goes through the cache file. For example, 11
        // names use the cache and 10 go in the extra array.
        if (files.length > 10 || folderCopy) {
            try {
                // large lists are handed over through a cache file
                IntentUtil.writeStringArrayForIntent(this, "filecopymove_cache", files);
            } catch (IOException e) {
                LogUtil.e(e);
                String msg = e.getMessage();
                if (StringUtils.isNotNull(msg)) {
                    ToastUtil.show(this, msg, Toast.LENGTH_SHORT);
                }
                // When the cache write fails the copy/move screen is not started. The message is
                // shown only when it is non-null.
                return;
            }
        } else {
            i.putExtra("extra_file_name_array", files);
        }
        i.putExtra("extra_is_copy", isCopy);
        startActivityForResult(i, 2);
    }

    public static void onMoveResult(FileBrowserActivity this_class, Boolean value) {
        // value must not be null because it is unboxed here. true only shows a toast; false starts
        // the move progress dialog for selectedFiles into currentDir.
        if(value == true) {

            ToastUtil.show(this_class, this_class.getString(R.string.msg_paste_otherfolder), Toast.LENGTH_SHORT);
        } else {
            CmdProgressDialog2.showProgress(this_class, 2, this_class.getString(R.string.move_job), this_class.currentDir.getAbsolutePath(),
                                            this_class.selectedFiles, new ScanGrantCallback(this_class));
        }
    }

    private synchronized void filterFileList(String filterString) {
        // Any pending deferred search and running filter task are cancelled first, so rapid input
        // runs only the last filter.
        stopFilter();
        filter = filterString;
        // The search starts after 100 ms. searchRunning is already true while it waits.
        filterEditText.postDelayed(deferredSearch, 100L);
        searchRunning.set(true);
    }

    public static void onFolderPicked(FileBrowserActivity this_class, Pair<File, File> result) {
        File result_dir = result.first;
        File result_root = result.second;

        // Either side of the pair may be null. The folder opens before rootFolder is replaced.
        if(result_dir != null) {
            this_class.openFolder(result_dir, false);
        }
        if(result_root != null) {
            this_class.rootFolder = result_root;
        }

    }

    public static void onShortcutLocated(FileBrowserActivity activity, File dirlink, int iconType, Integer result) {
        if (result.intValue() >= 0) {
            activity.locationSpinner.setTag(result);
            activity.locationSpinner.setSelection(result.intValue());
            return;
        }
        ShortCutAdapter adapter = activity.shortCutAdapter;
        // The adapter must hold at least one item here. A trailing NORMAL_FOLDER entry is
        // replaced, so repeated misses keep a single appended folder entry instead of growing the
        // list.
        ShortCutItem lastItem = (ShortCutItem) adapter.getItem(adapter.getCount() - 1);
        ShortCutItem.ShortCutType folderType = ShortCutItem.ShortCutType.NORMAL_FOLDER;
        if (lastItem.type == folderType) {
            activity.shortCutAdapter.getItems().remove(lastItem);
        }
        ShortCutItem sci = new ShortCutItem(folderType, dirlink.getName(),
                dirlink.getAbsolutePath(), DialogHelper2.getFolderIcon(iconType), activity.rootFolder);
        activity.shortCutAdapter.addItem(sci);
        // The tag holds the selected index, kept in step with the spinner selection.
        activity.locationSpinner.setTag(Integer.valueOf(activity.shortCutAdapter.getCount() - 1));
        activity.locationSpinner.setSelection(activity.shortCutAdapter.getCount() - 1);
    }

    private void startFullMediaScan() {
        MediaScanUtil.startScan(this);
    }

    public static void onArchiveParams(FileBrowserActivity activity, List value) {
        // The list must hold 11 entries in this exact order and of these types. A null list is
        // ignored.
        if (value != null) {
            activity.createArchive((String) value.get(0), (String) value.get(1), (String) value.get(2), (String) value.get(3),
                    (StringBuilder) value.get(4), (ArrayList) value.get(5), (String) value.get(6), (String) value.get(7),
                    (Integer) value.get(8), (Boolean) value.get(9), (ArrayList) value.get(10));
        }
    }

    private void stopEncodingCheck() {
        if (encodingTask != null) {
            encodingTask.stopTask();
            // The field is cleared so a second call does nothing.
            encodingTask = null;
        }
    }

    public static void onTaskError(FileBrowserActivity activity, Throwable e) {
        LogUtil.e(e);
        // The error is always logged but only toasted when it has a message.
        if (e.getMessage() != null) {
            ToastUtil.show(activity, e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    private synchronized void stopFilter() {
        // The pending deferred search is removed too, so a filter scheduled but not started never
        // runs.
        filterEditText.removeCallbacks(deferredSearch);
        FilterOfListContentAscTask task = filterTask;
        if (task != null) {
            task.stopTask();
            filterTask = null;
        }
        searchRunning.set(false);
    }

    private void unregisterUsbReceiver() {
        BroadcastReceiver receiver = mediaReceiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                LogUtil.e("FileBrowserActivity", "Error unregistering UsbStateReceiver", e);
            }
            // The field is cleared even if unregistering threw, so a later call does not retry.
            mediaReceiver = null;
        }
    }

    public static void logErrorMessage(Throwable e) {
        LogUtil.e("Error", e.getMessage());
    }

    private void showBookmarkDialog() {
        BookMarkDialog.show(this, getString(R.string.title_bookmark), new ResultCallback2<String[]>() {
            @Override
            public void run(String[] paths) {
                // Only the first path is used.
                if (paths != null && paths.length >= 1) {
                    File file = new File(paths[0]);
                    if (file.exists() && file.isDirectory()) {
                        // History is cleared before loading, since the bookmark starts a fresh
                        // navigation.
                        FileBrowserActivity.this.folderHistory.clear();
                        // The root becomes external storage when the path starts with it by string
                        // prefix; otherwise it is "/".
                        if (file.getAbsolutePath()
                                .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            FileBrowserActivity.this.rootFolder = Environment.getExternalStorageDirectory();
                        } else {
                            FileBrowserActivity.this.rootFolder = new File("/");
                        }
                        FileBrowserActivity.this.loadFolder(file, false);
                        return;
                    }
                    ToastUtil.show(FileBrowserActivity.this, R.string.msg_noexist_folder_noarg, Toast.LENGTH_SHORT);
                    return;
                }
                // With no path chosen, bookmarks are recounted on the task executor. When none
                // remain, the command bar is hidden on the UI thread.
                ImageViewerApp.getTaskExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowserActivity.this.bookmarkCount = ImageViewerApp.getInstance().getBookmarkDb().getCount();
                        if (FileBrowserActivity.this.bookmarkCount == 0) {
                            FileBrowserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FileBrowserActivity.this.setViewModeIcon(false, 1);
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
