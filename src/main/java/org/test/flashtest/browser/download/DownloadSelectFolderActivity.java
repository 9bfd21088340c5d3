/*
 * Lets the user browse folders and pick one, then returns its absolute path to the caller as the
 * activity result. onCreate reads the starting path from the intent and binds views, then starts
 * PrepareTask. PrepareTask refreshes storage stats in the background behind a progress dialog and,
 * on success, calls initContent, which builds the shortcut spinner, file list, folder search and
 * filter, then loads the start folder. Every navigation goes through navigateToWithParent, which
 * cancels the pending filter search and the previous FolderLoadTask before starting a new one.
 * currentLoadTask.folder then acts as the current folder for confirm, create, refresh and the back
 * key, while storageRoot marks how far up navigation may go.
 */
package org.test.flashtest.browser.download;

import settings.AppSettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.FileSortOrder;

import model.FileItem;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

import app.sysinfo.StorageStats;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortCutItem;
import org.test.flashtest.browser.copy.ShortCutItem.ShortCutType;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * One onClick handles every clickable view by comparing the clicked view against the bound fields.
 */
public class DownloadSelectFolderActivity extends MyActivity implements View.OnClickListener {
    /**
     * Set in onCreate; it picks icon set 2 for the light theme and 0 otherwise, for both the
     * filter icons and the shortcut icons.
     */
    private boolean lightTheme = false;

    private PrepareTask prepareTask;
    /**
     * Replaced on every navigation. Its folder field is read as the current folder even while the
     * listing is still loading.
     */
    private FolderLoadTask currentLoadTask;
    private ShortCutAdapter shortCutAdapter;
    private FileListAdapter fileListAdapter;
    private FolderSearchAutoCompleteAdapter folderSearchAdapter;

    /**
     * First external storage directory other than the primary one, found in setupShortcuts. It is
     * added as an extra search root and decides storageRoot for search picks under it.
     */
    private File extraFolder;
    private File initialFolder;
    /**
     * Upper bound for navigation: no ".." row is added while at this folder, and the back key
     * stops climbing here.
     */
    private File storageRoot;

    private View createFolderButton;
    private Button copyCancelButton;

    private TextView currentFolderNameView;
    private FolderSearchAutoCompleteTextView folderSearchView;
    private ImageView folderSearchCancelView;
    private ProgressBar folderSearchProgress;
    private Spinner shortCutSpinner;
    private ListView fileListView;
    private Button copyOkButton;
    private ViewGroup filterLayout;
    private ImageView filterToggleView;
    /**
     * Shown while the filter panel is open; filterOffIconRes is shown while it is closed.
     */
    private int filterOnIconRes;
    private int filterOffIconRes;
    private EditText filterEdit;
    /**
     * Read once from settings in onCreate and passed to fillFileInfo, where it affects only name
     * truncation.
     */
    private int sortMode;
    private VisibleFileFilter visibleFileFilter;
    /**
     * Read in initContent. When false, FolderLoadTask lists folders through VisibleFileFilter.
     */
    private boolean showHiddenFiles;
    private FileSortOrder fileSorter;

    private BitmapDrawable folderIcon;
    private BitmapDrawable defaultFileIcon;
    private BitmapDrawable unknownFileIcon;

    private SearchTask searchTask;
    /**
     * lastBackPressTime and backPressedOnce together implement the double-press-to-close window in
     * onBackPressed.
     */
    private long lastBackPressTime;
    private boolean backPressedOnce;

    /**
     * Fills display fields for one row the first time getView binds it. Setting infoFilled first
     * stops the row from being filled again. Files (type 1) get date, size, extension and media
     * type, plus an optional shortened displayName. Folders (type 2) get date and child count.
     */
    private void fillFileInfo(Context context, FileItem item, boolean scrollMode, int sortMode) {
        item.infoFilled = true;
        Date d = new Date();
        d.setTime(item.file.lastModified());
        String date = AppSettings.dateFormat.format(d);

        if (item.type == 1) {
            // Only with scrollMode true and sortMode 1 is the name cut to fileNameDisplayMaxLen. A
            // limit of zero or less disables the cut. With scrollMode true and any other sortMode,
            // displayName is left as it was.
            if (scrollMode && sortMode == 1) {
                if (AppSettings.getInstance().fileNameDisplayMaxLen > 0) {
                    if (item.name != null && item.name.length() > AppSettings.getInstance().fileNameDisplayMaxLen) {
                        item.displayName = item.name.substring(0, AppSettings.getInstance().fileNameDisplayMaxLen) + "...";
                    }
                }
            } else if (!scrollMode) {
                // Example: "my_holiday_photos.jpg" (21 characters) keeps its first 15 characters
                // and becomes "my_holiday_phot...". getView always passes scrollMode true, so it
                // never reaches this branch.
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }

            item.modifiedText = date;
            item.sizeText = Formatter.formatFileSize(this, item.file.length());

            String fileName = item.file.getName().toLowerCase();
            int index = fileName.lastIndexOf('.');
            // The name is lowercased first and the extension is taken after the last dot.
            // "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "notes." ends in a dot, so
            // extension and mediaType stay unset.
            if (index >= 0 && index < fileName.length() - 1) {
                String ext = fileName.substring(index + 1);
                int type = FileUtil.getMediaTypeFromExtension(ext, fileName);
                item.extension = ext;
                item.mediaType = type;
            }
        } else if (item.type == 2) {
            item.modifiedText = date;
            try {
                // File.list returns null for a folder that cannot be read; childCount then keeps
                // its previous value.
                String[] contents = item.file.list();
                if (contents != null) {
                    item.childCount = contents.length;
                }
            } catch (Exception e) {
                item.childCount = 0;
                LogUtil.e(e);
            }
        }
    }

    /**
     * The isFinishing check matters because the callback runs after background work, and the
     * activity may be closing by then.
     */
    private void startPrepare() {
        prepareTask = new PrepareTask(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                initContent();
            }
        });
        prepareTask.startTask(new Void[]{null});
    }


    /**
     * Runs on the UI thread once the 100 ms delay ends. It locks the activity, the same monitor
     * that the synchronized onFilterChanged and cancelSearchAndLoad use, so it cannot interleave
     * with a cancel.
     */
    private Runnable filterRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (DownloadSelectFolderActivity.this) {
                String filter = filterEdit.getText().toString();
                searchTask = new SearchTask(filter);
                searchTask.startTask(new Void[]{null});
            }
        }
    };

    /**
     * Debounces typing. Each change removes the queued runnable and stops any running search, then
     * queues the runnable again. Keystrokes less than 100 ms apart therefore lead to a single
     * search on the latest text.
     */
    private synchronized void onFilterChanged(final String filter) {
        cancelSearchAndLoad();
        filterEdit.postDelayed(filterRunnable, 100);
    }


    /**
     * Removes the queued filter runnable and stops the running SearchTask. It does not touch
     * FolderLoadTask; navigateToWithParent cancels that separately.
     */
    private synchronized void cancelSearchAndLoad() {
        if (filterEdit != null) {
            filterEdit.removeCallbacks(filterRunnable);
        }
        if (searchTask != null) {
            searchTask.stopTask();
            searchTask = null;
        }
    }

    private void initContent() {
        // setupShortcuts must run before setupSearchView because it sets extraFolder, which the
        // search roots depend on.
        setupShortcuts();
        setupListView();
        setupSearchView();
        setupFilterListener();

        // Created here because FolderLoadTask.doInBackground sorts with it, so it must exist
        // before navigateTo below.
        fileSorter = FileSortOrder.create(32, true, true, true, false, false, false, false);
        visibleFileFilter = new VisibleFileFilter();
        showHiddenFiles = AppSettings.getInstance().showHidden;

        // select a proper folder to show when opening.
        File folder = null;
        // storageRoot becomes the first non-root shortcut whose path is a prefix of the start
        // folder. Example: start /storage/emulated/0/Download with inner storage
        // /storage/emulated/0 gives that storage folder. A start path under no shortcut falls back
        // to "/".
        for (int i = 0; i < shortCutAdapter.getItems().size(); i++) {
            ShortCutItem item = (ShortCutItem) shortCutAdapter.getItems().get(i);
            if (item.type != ShortCutItem.ShortCutType.SYSTEM_ROOT) {
                if (initialFolder.getAbsolutePath().startsWith(item.path)) {
                    folder = new File(item.path);
                    break;
                }
            }
        }
        if (folder == null) {
            storageRoot = new File("/");
        } else {
            storageRoot = folder;
        }
        navigateTo(initialFolder);
    }

    /**
     * The filter field and its panel start hidden; the filter toggle in onClick shows them.
     */
    private void bindViews() {
        currentFolderNameView = findViewById(R.id.currentFolderNameTv);
        shortCutSpinner = findViewById(R.id.shortCutSpinner);
        folderSearchView = findViewById(R.id.folderSearchEd);
        folderSearchCancelView = findViewById(R.id.folderSearchCancelIv);
        folderSearchProgress = findViewById(R.id.folderSearchPb);
        filterToggleView = findViewById(R.id.filterIv);
        filterEdit = findViewById(R.id.filterEd);
        filterLayout = findViewById(R.id.filterMoveLayout);
        fileListView = findViewById(R.id.fileListView);
        createFolderButton = findViewById(R.id.createFolderBtn);
        copyOkButton = findViewById(R.id.copyOkBtn);
        copyCancelButton = findViewById(R.id.copyCancelBtn);

        folderSearchCancelView.setOnClickListener(this);
        filterToggleView.setOnClickListener(this);
        filterEdit.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        filterLayout.setOnClickListener(this);
        createFolderButton.setOnClickListener(this);
        copyOkButton.setOnClickListener(this);
        copyCancelButton.setOnClickListener(this);
    }

    /**
     * The field's tag holds the last text handled, so a repeated afterTextChanged with the same
     * text is ignored. onClick clears the tag before setText(""), so that reset still reaches
     * onFilterChanged.
     */
    private void setupFilterListener() {
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                Object tag = filterEdit.getTag();
                if (tag != null && tag instanceof String) {
                    String tag2 = (String) tag;
                    if (text.equals(tag2)) {
                        return;
                    }
                }
                filterEdit.setTag(text);
                onFilterChanged(text);
            }
        });
    }

    /**
     * Only folder rows react to a click. ".." opens the parent of the current folder, and any
     * other folder opens its own path. The folder being left is passed as the parent, so the new
     * listing can mark and scroll to the entry with that name.
     */
    private void setupListView() {
        fileListAdapter = new FileListAdapter();
        fileListView.setAdapter(fileListAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = (FileItem) fileListAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                if (item.type == 2) {
                    File folder = null;
                    if (currentLoadTask != null) {
                        folder = currentLoadTask.folder;
                    }

                    // If no load has started yet, folder is null and a ".." click does nothing.
                    File selected = null;
                    if ("..".equals(item.name)) {
                        if (folder != null) {
                            selected = folder.getParentFile();
                        }
                    } else {
                        selected = new File(item.path);
                    }
                    if (selected != null) {
                        navigateToWithParent(selected, folder);
                    }
                }
            }
        });
    }

    /**
     * Folder search looks under primary external storage, plus extraFolder when it is a readable
     * directory. Suggestions start after two typed characters.
     */
    private void setupSearchView() {
        ArrayList<File> searchDirectories = new ArrayList<>();
        searchDirectories.add(Environment.getExternalStorageDirectory());
        if (extraFolder != null && extraFolder.isDirectory() && extraFolder.canRead()) {
            searchDirectories.add(extraFolder);
        }

        folderSearchAdapter = new FolderSearchAutoCompleteAdapter(this, folderSearchView, R.layout.file_copy_folder_search_autocomplete_item);
        folderSearchView.setThreshold(2);
        folderSearchView.setAdapter(folderSearchAdapter);
        folderSearchView.setLoadingIndicator(folderSearchProgress);
        folderSearchView.setSearchFolders(searchDirectories);
        folderSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                KeyboardUtil.hideKeyBoard(DownloadSelectFolderActivity.this, folderSearchView);
                try {
                    // A picked result resets storageRoot to primary storage, or to extraFolder
                    // when the result lies under it. Without this reset, back navigation would be
                    // bounded by the previous root. Errors, including the cast of the picked item,
                    // are only logged.
                    storageRoot = Environment.getExternalStorageDirectory();

                    File selectedFolder = (File) av.getItemAtPosition(index);
                    if (extraFolder != null) {
                        if (selectedFolder.getAbsolutePath().startsWith(extraFolder.getAbsolutePath())) {
                            storageRoot = new File(extraFolder.getAbsolutePath());
                        }
                    }
                    navigateTo(selectedFolder);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Builds the spinner entries in this order: inner storage; at most one external storage, the
     * first directory that differs from primary storage; the system root "/"; then each readable
     * OTG directory. The list therefore always holds at least the inner-storage and root entries.
     */
    private void setupShortcuts() {
        int iconTheme = lightTheme ? 2 : 0;

        shortCutAdapter = new ShortCutAdapter(this);
        shortCutSpinner.setAdapter(shortCutAdapter);
        ArrayList<ShortCutItem> list = new ArrayList<ShortCutItem>();

        File external = Environment.getExternalStorageDirectory();
        list.add(new ShortCutItem(ShortCutType.INNER_STORAGE, external.getName(), external.getAbsolutePath(), DialogHelper2.getPhoneIcon(iconTheme)));

        if (AppSettings.externalStorages.size() > 0) {
            for (File f : AppSettings.externalStorages) {
                if (FileUtil.isEqualsFile(f, Environment.getExternalStorageDirectory())) {
                    continue;
                }
                if (f.isDirectory()) {
                    list.add(new ShortCutItem(ShortCutItem.ShortCutType.EXTERNAL_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper2.getSdCardIcon(iconTheme)));
                    extraFolder = new File(f.getAbsolutePath());
                    break;
                }
            }
        }
        File fileRoot = new File("/");
        list.add(new ShortCutItem(ShortCutItem.ShortCutType.SYSTEM_ROOT, "Root", fileRoot.getAbsolutePath(), DialogHelper2.getDataUsageIcon(iconTheme)));

        for (File f : AppSettings.otgStorages) {
            if (f.isDirectory() && f.canRead()) {
                list.add(new ShortCutItem(ShortCutItem.ShortCutType.OTG_STORAGE, f.getName(), f.getAbsolutePath(), DialogHelper2.getUsbIcon(iconTheme)));
            }
        }
        shortCutAdapter.setItems(list);
        list.clear();

        shortCutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> av, View arg1, int position, long arg3) {
                // The tag holds the index last selected by FolderLoadTask. Events are ignored when
                // there is no tag yet, or when the position equals the tag, so a setSelection made
                // by code does not trigger a second navigation.
                Object tag = shortCutSpinner.getTag();
                if (tag != null && tag instanceof Integer) {
                    int oldIdx = (Integer) tag;
                    if (oldIdx == position) {
                        return;
                    }
                } else {
                    return;
                }
                final ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(position);
                if (item == null) {
                    return;
                }
                final File f = new File(item.path);
                // Storage and root entries make their own path the new storageRoot and show a
                // toast for inner or external storage. Ad hoc folder entries restore the root
                // saved with them, and keep the current root if none was saved.
                if (item.type == ShortCutType.SYSTEM_ROOT || item.type == ShortCutType.INNER_STORAGE || item.type == ShortCutType.EXTERNAL_STORAGE || item.type == ShortCutType.OTG_STORAGE) {
                    if (item.type == ShortCutType.INNER_STORAGE) {
                        ToastUtil.show(DownloadSelectFolderActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                    } else if (item.type == ShortCutType.EXTERNAL_STORAGE) {
                        ToastUtil.show(DownloadSelectFolderActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                    }
                    storageRoot = f;
                } else {
                    if (item.rootFolder != null) {
                        storageRoot = item.rootFolder;
                    }
                }
                navigateTo(f);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Reloads the current folder, used after creating an entry. It is skipped when no load exists
     * or the folder is gone, and the list reopens at the top.
     */
    private void refreshCurrentFolder() {
        File folder = null;
        if (currentLoadTask != null) {
            folder = currentLoadTask.folder;
        }
        if (folder != null && folder.isDirectory() && folder.exists()) {
            navigateTo(folder);
        }
    }

    public void navigateTo(File folder) {
        navigateToWithParent(folder, null);
    }

    /**
     * Cancelling the old task sets its stopped flag, so its results are dropped even if its
     * background work finishes later. The new task starts at scroll position 0 unless addFiles
     * finds the parent entry.
     */
    public void navigateToWithParent(File folder, File parent) {
        cancelSearchAndLoad();
        if (currentLoadTask != null) {
            currentLoadTask.cancelLoad();
        }
        currentLoadTask = new FolderLoadTask(folder, parent, 0, 0);
        currentLoadTask.startTask(new Void[]{null});
    }


    /**
     * The result is set only when the current folder still exists. Otherwise the activity finishes
     * without setResult, and the caller gets Android's default cancelled result.
     */
    public void confirmSelection() {
        File folder = null;
        if (currentLoadTask != null) {
            folder = currentLoadTask.folder;
        }
        if (folder != null && folder.isDirectory() && folder.exists()) {
            Intent data = new Intent();
            data.putExtra("extra_selected_folder", folder.getAbsolutePath());
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Does nothing without an existing current folder. The dialog writes into isFileChoice whether
     * a file or a folder is wanted. Invalid names and failed creation end silently; an existing
     * name shows a toast. Only success refreshes the list.
     */
    public void createNewFolder() {
        File folder = null;
        if (currentLoadTask != null) {
            folder = currentLoadTask.folder;
        }
        if (folder == null || !folder.isDirectory() || !folder.exists()) {
            return;
        }
        String title = getString(R.string.title_createfolder);
        String message = getString(R.string.msg_enter_directory_name);
        String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
        boolean[] isFileChoice = new boolean[1];
        File parentDir = folder;
        DialogHelper2.showMultiInputDialog(this, title, message, "", warning, isFileChoice, new ResultCallback2() {

            public void onInput(String name) {
                try {
                    if (Util.isValidFileName(name)) {
                        File file = new File(parentDir + File.separator + name);
                        if (file.exists()) {
                            String msg = String.format(getString(R.string.msg_exist_filename), name);
                            ToastUtil.show(DownloadSelectFolderActivity.this, msg, Toast.LENGTH_SHORT);
                            return;
                        }
                        if (isFileChoice[0]) {
                            if (FileMgr.createFile(DownloadSelectFolderActivity.this, parentDir, name)) {
                                refreshCurrentFolder();
                                return;
                            }
                        } else {
                            if (FileMgr.createFolder(DownloadSelectFolderActivity.this, parentDir, name)) {
                                refreshCurrentFolder();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void run(Object name) {
                onInput((String) name);
            }
        });
    }


    /**
     * Closing needs two presses within 2000 ms. Example: a press at t=0 shows the toast and
     * records 0; a press at t=1500 passes 0+2000 > 1500 and closes. A press at t=2500 instead
     * restarts the window with a new toast. If the default handling throws, the activity finishes
     * anyway.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce && (lastBackPressTime + 2000) > System.currentTimeMillis()) {
            try {
                super.onBackPressed();
            } catch (Exception e) {
                LogUtil.e(e);
                finish();
            }
            return;
        } else {
            backPressedOnce = false;
        }
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtil.show(DownloadSelectFolderActivity.this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
            lastBackPressTime = System.currentTimeMillis();
            return;
        }
        super.onBackPressed();
    }


    /**
     * The toggle keeps its open state as a Boolean tag, and a missing tag counts as closed.
     * Opening shows the field and keyboard. Closing hides them, clears the highlight and empties
     * the text.
     */
    @Override
    public void onClick(View v) {
        if (filterToggleView == v) {
            boolean checked = false;
            Object tag = filterToggleView.getTag();
            if (tag != null && tag instanceof Boolean) {
                checked = (Boolean) tag;
            }
            checked = !checked;
            if (checked) {
                Resources res = getResources();
                Drawable drawable = res.getDrawable(filterOnIconRes);
                filterToggleView.setImageDrawable(drawable);
                filterEdit.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.VISIBLE);
                KeyboardUtil.showKeyBoard(this, filterEdit, true);
                ToastUtil.show(this, R.string.msg_input_filter_for_searching_folder, Toast.LENGTH_SHORT);
            } else {
                Resources res = getResources();
                Drawable drawable = res.getDrawable(filterOffIconRes);
                filterToggleView.setImageDrawable(drawable);
                filterEdit.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
                fileListAdapter.setFilter("");
                filterEdit.setTag(null);
                filterEdit.setText("");
            }
            filterToggleView.setTag(checked);
        } else if (filterLayout == v) {
            // Tapping the filter panel jumps to the next folder that matches the current search.
            if (searchTask != null) {
                searchTask.selectNextMatch();
            }
        } else if (folderSearchCancelView == v) {
            folderSearchView.setText("");
        } else if (createFolderButton == v) {
            createNewFolder();
        } else if (copyOkButton == v) {
            confirmSelection();
        } else if (copyCancelButton == v) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, which Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtil.isUsingLightTheme(this);
        int iconTheme = lightTheme ? 2 : 0;
        filterOnIconRes = DialogHelper2.getCancelFilterIcon(iconTheme);
        filterOffIconRes = DialogHelper2.getFilterIcon(iconTheme);

        setContentView(R.layout.download_select_folder_activity);

        String initialPath = null;
        Intent intent = getIntent();
        if (intent != null) {
            initialPath = intent.getStringExtra("extra_current_folder");
        }
        // Without the "extra_current_folder" extra there is nothing to open, so the activity
        // closes at once and no tasks start.
        if (initialPath == null) {
            finish();
            return;
        }

        initialFolder = new File(initialPath);
        storageRoot = Environment.getExternalStorageDirectory();
        sortMode = AppSettings.getInstance().sortMode;
        folderIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.folder_basic);
        defaultFileIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_default_icon);
        unknownFileIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_unknow_icon);
        bindViews();
        startPrepare();
    }

    /**
     * Stops the prepare task, the folder load, the folder search and the filter search, so none of
     * them can update views after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prepareTask != null) {
            prepareTask.stopTask();
        }
        if (currentLoadTask != null) {
            currentLoadTask.cancelLoad();
        }
        if (folderSearchView != null) {
            folderSearchView.cancelSearch();
        }
        cancelSearchAndLoad();
        KeyboardUtil.hideKeyBoard(this, folderSearchView);
    }

    /**
     * Back climbs one level while the current folder is not storageRoot and its parent is an
     * existing directory. Returning true consumes the key. At the root, the default handling runs.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            File folder = null;
            File parent = null;
            if (currentLoadTask != null) {
                folder = currentLoadTask.folder;
                if (!FileUtil.isEqualsFile(storageRoot, folder)) {
                    parent = folder.getParentFile();
                }
            }
            if (parent != null && parent.isDirectory() && parent.exists()) {
                navigateToWithParent(parent, folder);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Loads one folder in three stages. onPreExecute syncs the spinner and title on the UI thread;
     * doInBackground lists, filters and sorts entries; onPostExecute hands them to the adapter and
     * scrolls. Every stage checks stopped, so a superseded load never changes the list.
     */
    private class FolderLoadTask extends CommonTask<Void, Void, Void> {
        protected File folder;
        protected File parentFolder;
        private boolean stopped;
        private int initialScrollIndex = 0;
        private int initialScrollOffset = 0;
        /**
         * Filled in the background and read in onPostExecute. setItems copies its entries, so
         * clearing it afterwards leaves the adapter's list intact.
         */
        private ArrayList loadedFiles = new ArrayList();

        public FolderLoadTask(File folder, File parentFolder, int pos, int offset) {
            this.folder = folder;
            this.parentFolder = parentFolder;
            this.initialScrollIndex = pos;
            this.initialScrollOffset = offset;
        }

        /**
         * idx starts at the current size, so the ".." row counts. With ".." at 0, the third file
         * gets index 3, and that index is the one used to scroll to the folder just left.
         */
        private void addFiles(File[] files) {
            int idx = loadedFiles.size();
            for (File f : files) {
                if (stopped) {
                    break;
                }
                FileItem item = new FileItem(f);
                if (f.isFile()) {
                    item.type = 1;
                } else if (f.isDirectory()) {
                    item.type = 2;
                    if (parentFolder != null) {
                        // Marks the entry whose name matches the folder just left, so the list
                        // opens scrolled to it. parentFolder is cleared after the first match, so
                        // only one entry is marked. idx counts positions in the list.
                        if (parentFolder.getName().equals(item.name)) {
                            item.lastVisited = true;
                            initialScrollIndex = idx;
                            initialScrollOffset = 0;
                            parentFolder = null;
                        }
                    }
                }
                loadedFiles.add(item);
                idx++;
            }
        }

        /**
         * Only the first call has an effect. The stopped flag is what the loops and stage checks
         * read.
         */
        public void cancelLoad() {
            if (!stopped) {
                cancel(false);
                stopped = true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!stopped) {
                // A missing folder leaves the spinner and title unchanged; doInBackground then
                // yields at most the ".." row.
                if (!folder.isDirectory() || !folder.exists()) {
                    return;
                }
                int index = -1;
                // A folder equal to a shortcut path selects that shortcut. The tag is set before
                // setSelection so the spinner listener ignores the event.
                for (int i = 0; i < shortCutAdapter.getCount(); i++) {
                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(i);
                    if (FileUtil.isEqualsFile(folder.getAbsolutePath(), item.path)) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    shortCutSpinner.setTag(index);
                    shortCutSpinner.setSelection(index);
                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(index);
                    if (item != null) {
                        currentFolderNameView.setText(item.name);
                    }
                } else {
                    // Otherwise an existing trailing ad hoc folder entry is replaced by one for
                    // this folder, which keeps at most one such entry at the end. The entry saves
                    // the current storageRoot, which the spinner listener restores when it is
                    // picked.
                    ShortCutItem item = (ShortCutItem) shortCutAdapter.getItem(shortCutAdapter.getCount() - 1);
                    if (item.type == ShortCutType.NORMAL_FOLDER) {
                        shortCutAdapter.getItems().remove(item);
                    }

                    ShortCutItem addedItem = new ShortCutItem(ShortCutItem.ShortCutType.NORMAL_FOLDER, folder.getName(), folder.getAbsolutePath(), DialogHelper2.getFolderIcon(0), storageRoot);
                    shortCutAdapter.addItem(addedItem);
                    shortCutSpinner.setTag(shortCutAdapter.getCount() - 1);
                    shortCutSpinner.setSelection(shortCutAdapter.getCount() - 1);
                    currentFolderNameView.setText(addedItem.name);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (stopped) {
                return null;
            }
            // ".." is added before the existence check, so a folder that vanished still offers a
            // way up. infoFilled is set so that fillFileInfo skips this row.
            if (!FileUtil.isEqualsFile(storageRoot, folder)) {
                FileItem driveItem = new FileItem(folder.getParentFile(), 2, 0, true, "..");
                driveItem.infoFilled = true;
                loadedFiles.add(driveItem);
            }

            if (!folder.isDirectory() || !folder.exists()) {
                return null;
            }

            File[] files = null;
            if (showHiddenFiles) {
                files = folder.listFiles();
            } else {
                files = folder.listFiles(visibleFileFilter);
            }
            // An empty or unreadable folder returns here, leaving only the ".." row if there is
            // one.
            if (files == null || files.length == 0) {
                return null;
            }
            if (stopped) {
                return null;
            }

            // Sorting comes before addFiles because addFiles records list positions for the scroll
            // target.
            fileSorter.sort(files);
            if (stopped) {
                return null;
            }

            addFiles(files);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (stopped) {
                loadedFiles.clear();
                return;
            }

            fileListAdapter.setItems(loadedFiles);
            loadedFiles.clear();

            // Negative indexes are clamped to 0. The same scroll is applied again after 100 ms,
            // skipped if the task was stopped or the activity is finishing.
            fileListView.setSelectionFromTop(initialScrollIndex < 0 ? 0 : initialScrollIndex, initialScrollOffset);
            fileListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing() || stopped) {
                        return;
                    }
                    fileListView.setSelectionFromTop(initialScrollIndex < 0 ? 0 : initialScrollIndex, initialScrollOffset);
                }
            }, 100);
        }
    }

    /**
     * Runs once before any content is built. It shows a modal, non-cancelable wait dialog while
     * StorageStats refreshes in the background. It then either shows the error and finishes the
     * activity, or runs onDone.
     */
    private class PrepareTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private ProgressDialog progressDialog;
        private boolean failed = false;
        private String errorMessage = "";
        private Runnable onDone;

        public PrepareTask(Runnable onDone) {
            super();
            this.onDone = onDone;
        }

        private boolean isStopRequested() {
            // Also counts a finishing activity, so onDone never runs for a closing screen.
            return stopped || isCancelled() || isFinishing();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialogX.show(DownloadSelectFolderActivity.this, "", getString(R.string.msg_wait_a_moment));
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isStopRequested()) {
                return null;
            }
            try {
                StorageStats.refresh();
            } catch (Exception e) {
                LogUtil.e(e);
                // A failure counts only when the exception carries a message that passes
                // StringUtils.isNotNull. Otherwise it is only logged and startup continues as
                // though it had succeeded.
                String message = e.getMessage();
                if (StringUtils.isNotNull(message)) {
                    failed = true;
                    errorMessage = message;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // The dialog is dismissed before the stop check, so it does not stay on screen
                // after a stop.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            if (isStopRequested()) {
                return;
            }
            if (failed && StringUtils.isNotNull(errorMessage)) {
                ToastUtil.show(DownloadSelectFolderActivity.this, errorMessage, Toast.LENGTH_LONG);
                finish();
            } else {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }
    }


    /**
     * Caches a row's child views in the row's tag, so that reused rows skip findViewById.
     */
    class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        TextView infoView;
    }

    /**
     * Backs the file list. It holds its own copy of the current folder's items and a filter text
     * used to highlight folder names.
     */
    class FileListAdapter extends BaseAdapter {
        private ArrayList items = new ArrayList();
        /**
         * Set by setItems and setFilter; getCount clears it and calls notifyDataSetChanged once
         * more.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);
        private String filterText;
        private LayoutInflater inflater;

        public FileListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Resets the filter so a highlight from the previous folder does not carry over, then
         * copies the given items.
         */
        public void setItems(ArrayList list) {
            filterText = "";
            items.clear();
            items.addAll(list);
            dirty.set(true);
            notifyDataSetChanged();
        }

        /**
         * SearchTask passes its lowercased query, and getView lowercases folder names, so
         * highlighting ignores case.
         */
        public void setFilter(String filter) {
            filterText = filter;
            dirty.set(true);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Out-of-range positions give null, which the click handler and getView check.
         */
        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                Object object = items.get(position);
                return object;
            } else {
                return null;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_copy_move_list_item, parent, false);
                holder = new ViewHolder();
                holder.iconView = convertView.findViewById(R.id.file_icon);
                holder.nameView = convertView.findViewById(R.id.file_name);
                holder.sizeView = convertView.findViewById(R.id.file_size);
                holder.infoView = convertView.findViewById(R.id.file_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FileItem fileItem = (FileItem) getItem(position);
            if (fileItem == null || holder == null) {
                return convertView;
            }

            // Row details are computed on first display rather than in the background load.
            if (!fileItem.infoFilled) {
                fillFileInfo(DownloadSelectFolderActivity.this, fileItem, true, sortMode);
            }

            holder.infoView.setText(fileItem.modifiedText);
            holder.sizeView.setText(fileItem.sizeText);
            SpannableStringBuilder sb = new SpannableStringBuilder(fileItem.name);
            if (fileItem.type == 2) {
                holder.iconView.setImageDrawable(folderIcon);

                // Example: filter "doc" and folder "MyDocs" give lowercased "mydocs" with index 2.
                // The green span then covers characters 2 to 5, which is "Doc". Files are never
                // highlighted.
                if (filterText.length() >= 0) {
                    String name = fileItem.name.toLowerCase();
                    int index = name.indexOf(filterText);
                    if (index >= 0) {
                        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.GREEN);
                        sb.setSpan(highlightSpan, index, index + filterText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else if (fileItem.type == 1) {
                holder.iconView.setImageDrawable(defaultFileIcon);
            } else {
                holder.iconView.setImageDrawable(unknownFileIcon);
            }
            holder.nameView.setText(sb);

            return convertView;
        }
    }

    /**
     * Finds the list positions of folders whose lowercased name contains the query. When done, it
     * highlights the query and jumps to the first match; selectNextMatch then cycles through the
     * matches.
     */
    class SearchTask extends CommonTask<Void, Void, Void> {
        private boolean stopped = false;
        private String query;

        /**
         * A TreeSet keeps positions in ascending order, which both first() and the iteration in
         * selectNextMatch rely on.
         */
        private SortedSet matchPositions = new TreeSet();
        private int currentMatch = -1;

        public SearchTask(String filter) {
            super();
            this.query = filter.toLowerCase();
        }

        private boolean isStopRequested() {
            return stopped || isCancelled();
        }

        /**
         * Moves to the next higher match and wraps around. Example: with matches {2, 5, 9},
         * current 5 gives 9, current 9 gives 2, and -1, which is not in the set, gives 2. With no
         * matches nothing moves.
         */
        public void selectNextMatch() {
            if (matchPositions.size() > 0) {
                if (matchPositions.contains(currentMatch)) {
                    for (Iterator iterator = matchPositions.iterator(); iterator.hasNext(); ) {
                        int position = ((Integer) iterator.next()).intValue();
                        if (position == currentMatch) {
                            if (iterator.hasNext()) {
                                currentMatch = ((Integer) iterator.next()).intValue();
                                break;
                            } else {
                                currentMatch = (Integer) matchPositions.first();
                                break;
                            }
                        }
                    }
                } else {
                    currentMatch = (Integer) matchPositions.first();
                }
                fileListView.setSelection(currentMatch);
            }
        }

        public void stopTask() {
            if (!stopped) {
                stopped = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An empty query skips the scan, leaving no matches. Only directories are tested.
                // A stop mid-scan clears the partial results.
                if (!TextUtils.isEmpty(query)) {
                    for (int i = 0; i < fileListAdapter.getCount(); i++) {
                        if (isStopRequested()) {
                            matchPositions.clear();
                            break;
                        }
                        FileItem item = (FileItem) fileListAdapter.getItem(i);
                        if (item.file.isDirectory()) {
                            if (item.name.toLowerCase().contains(query)) {
                                matchPositions.add(i);
                            }
                        }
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
            // A stopped search returns without applying its filter, so a superseded query never
            // overwrites the highlight. Otherwise the highlight is applied even when nothing
            // matched.
            if (isStopRequested()) {
                return;
            }
            fileListAdapter.setFilter(query);
            if (matchPositions.size() > 0) {
                currentMatch = (Integer) matchPositions.first();
                fileListView.setSelection(currentMatch);
            }
        }
    }


    /**
     * Hides entries whose name starts with '.'. ".git" is rejected and "a.txt" is kept; an empty
     * name is accepted.
     */
    class VisibleFileFilter implements FileFilter {

        public VisibleFileFilter() {
        }

        @Override
        public boolean accept(File file) {
            String name = file.getName();
            if (name == null || name.length() < 1) {
                return true;
            }
            char c = name.charAt(0);
            if (c != '.') {
                return true;
            } else {
                return false;
            }
        }
    }
}
