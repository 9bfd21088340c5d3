/*
 * Shows a zip archive as a browsable folder tree inside a full-screen dialog, and lets the user
 * search, select and extract entries into a chosen work folder or a new folder next to the
 * archive. The static show method stores the archive, mode, name encoding and result callback
 * before the dialog is shown, and onCreate then wires the views, opens an ArchiveReader and calls
 * navigateTo for the root. Each navigateTo builds a fresh FileAdapter and runs a ListLoadTask. On
 * its first run that task reads every header into the shared allEntries cache, adding folder
 * entries the archive does not list, and then keeps the direct children of the current path.
 * SearchTask filters the same cache by file name after a 500 ms pause in typing, and ExtractTask
 * copies the selected headers to disk in the background, asking for the password again when it is
 * wrong. onStop cancels every task, closes the reader, clears the cache and can post a
 * file-browser refresh.
 */
package org.test.flashtest.browser.dialog;

import settings.AppSettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.notes.DelimitedSplitter;

import net.lingala.zip4j.exception.ZipException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.util.ArchiveFileUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import app.dialog.DialogHelper2;

import dialog.ResultCallback2;

import entries.ComicEntry;

import prefs.AppPrefs;

import zipcharset.NameCharsets;

import net.lingala.zip4j.model.FileHeader;

import zipreader.ArchiveReader;

/**
 * Handles clicks for its own buttons and its own cancellation. Many fields here (allEntries,
 * headers, password, stopped, workDir) are read by the inner background tasks as well as by the
 * main thread, so the order in which they are set matters.
 */
public class Zip4jPreviewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Also used as the tag of the wake lock created in acquireWakeLock.
     */
    public final String logTag = "zipper:Zip4jPreviewDialog";
    private Context context;
    protected ActionMode actionMode;
    private Toolbar toolbar;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;
    private boolean keyboardShown;
    private SimpleDateFormat dateFormat;

    private ListView listView;
    private ListView searchListView;
    private TextView emptyView;
    private Button okBtn, cancelBtn;
    private ImageButton selectAllBtn, unselectBtn;
    private Spinner encodingSpinner;
    private TextView charsetTv;
    private TextView unzipFolderTv;
    private Button chooseFolderBtn;

    private ViewGroup unzipFolderLayout;
    private ViewGroup progressLayout;
    private ViewGroup progressContainer;
    private ViewGroup progressBackView;
    private View filterInputLayout;
    private EditText filterEdit;
    private ImageView filterDelIv;
    private ViewSwitcher viewSwitcher;
    private View pathInfoLayout;
    private ImageView filterIconIv;

    private TextView useCurrentFolderTv;
    private CheckBox useCurrentFolderChk;
    private ColorStateList defaultTextColors;
    private ViewGroup bottomOptLayout;

    private HorizontalScrollView pathHorzSv;
    private LinearLayout pathContainer;
    private TextView infoText1;
    private TextView infoText2;
    private ProgressBar progress1;
    private ProgressBar progress2;

    private FileAdapter fileAdapter;
    private SearchResultAdapter searchAdapter;
    /**
     * The adapter of the list currently on screen, either fileAdapter or searchAdapter. The OK,
     * select-all and unselect buttons and the action-mode title all act on it, and
     * showSearchResults swaps it.
     */
    private BaseFileAdapter activeAdapter = null;

    private FileThumbNail thumbNail;
    private LayoutInflater inflater;

    /**
     * User-chosen extraction folder, loaded from the Pref_ZipPreview_WorkDir preference in
     * onCreate and replaced by the folder picker. It is used when the use-current-folder box is
     * unchecked.
     */
    private File workDir;
    /**
     * Folder beside the archive, computed in onCreate and used when the use-current-folder box is
     * checked. resolveFile creates it on demand.
     */
    private File extractDir;
    private ExtractTask extractTask;
    private EncodingCheckerTask encodingTask;
    private String encoding;
    private String title;
    /**
     * Compared with 80 in the OK handler. Only in that mode is the spinner's encoding written back
     * to the settings and preferences.
     */
    public  int mode;
    /**
     * An empty string means no password is known. It is reset to empty whenever an extraction
     * fails, so the next encrypted extraction asks again.
     */
    private String password = "";
    private File archiveFile;
    /**
     * Headers as returned by the reader. ComicEntry.index holds a position in this list, so it
     * must be replaced only together with allEntries.
     */
    private ArrayList<FileHeader> headers;
    private ArchiveReader archiveReader;
    /**
     * Set in onStop and never reset. Search code checks it so that nothing restarts or touches the
     * UI once the dialog has stopped.
     */
    private boolean stopped = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Mirrors whether acquireWakeLock has run without a matching release. Callbacks check it
     * before calling releaseWakeLock.
     */
    private AtomicBoolean wakeLockHeld = new AtomicBoolean(false);
    /**
     * Size in bytes of each of the two buffers that ExtractTask allocates per run: one for reading
     * and one handed to the reader's input stream.
     */
    private int bufferSize = 10240;

    /**
     * Becomes true after the first back press at the archive root shows a hint. A second press
     * while it is still true lets the dialog close. Clicks, navigation and other keys clear it.
     */
    private boolean backPressedOnce;

    /**
     * Flattened cache of every archive entry plus the folder entries made up for parents, in
     * header order. ListLoadTask fills it only when it is empty. Changing the encoding and onStop
     * clear it.
     */
    private ArrayList<ComicEntry> allEntries;

    /**
     * Spinner position last acted on. onCreate sets it before setSelection, so the selection
     * callback that setSelection triggers sees no change and does not reload.
     */
    private int encodingIndex;

    private MediaEventReceiver mediaReceiver;
    /**
     * Picks a full wake lock, which also keeps the screen on, over a partial one.
     */
    private boolean keepScreenOn = true;
    private boolean lightTheme = false;

    private ResultCallback2 resultCallback;
    /**
     * Soft-input mode of the window before onCreate changed it. onStop restores it.
     */
    private int originalSoftInputMode = 0;
    private View decorView;
    /**
     * Added back in the keyboard-height calculation of layoutListener.
     */
    private int statusBarHeight;

    /**
     * Only the context, date format and empty cache are set here. show must assign archiveFile,
     * encoding, title, mode and resultCallback before the dialog is shown, because onCreate reads
     * all of them.
     */
    public Zip4jPreviewDialog(Context ctx) {
        super(ctx);
        context = ctx;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        allEntries = new ArrayList<>();
    }

    /**
     * Any earlier registration is removed first, so repeated calls never add layoutListener to the
     * view tree twice. Failures are only logged, which leaves the bottom options always visible.
     */
    private void setupLayoutListener() {
        try {
            statusBarHeight = ScreenUtil.getStatusBarHeight(context);
            removeLayoutListener();
            decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Installs an empty root FileAdapter so the list has an adapter before loading starts.
     * navigateTo replaces it, together with activeAdapter, on every navigation.
     */
    private void setupLists() {
        fileAdapter = new FileAdapter("");
        activeAdapter = fileAdapter;

        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // In selection mode a tap only toggles the entry. Otherwise a folder tap navigates
            // into the folder, where ".." goes to the parent path it carries. A file tap asks for
            // confirmation and then extracts only that file, with openAfterExtract set so that the
            // viewer opens when the extraction succeeds.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressedOnce = false;
                if (fileAdapter.getCount() > 0) {
                    final ComicEntry entry = (ComicEntry) fileAdapter.getItem(position);
                    if (entry != null) {
                        if (fileAdapter.toggleIfSelecting(entry))
                            return;

                        if (entry.directory) {
                            if ("..".equals(entry.path)) {
                                navigateTo(entry.getParentPath(), false);
                            } else {
                                navigateTo(entry.path, false);
                            }
                        } else {
                            // Same choice of base folder that ExtractTask.resolveFile makes, so
                            // the message names the folder the file will really land in.
                            String unzipPath = useCurrentFolderChk.isChecked() ?
                                    extractDir.getAbsolutePath() : workDir.getAbsolutePath();
                            String str = context.getString(R.string.extract_and_run) + "\n(" +
                                    String.format(context.getString(R.string.unzipped_folder_is), unzipPath) + ")";
                            DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), str, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean result) {
                                    if (result != null && result) {
                                        // Any running extraction is cancelled and dropped first.
                                        // extractTask then refers only to the new task, and its
                                        // onPostExecute asks for a password again only while
                                        // extractTask is not null.
                                        if (extractTask != null) {
                                            extractTask.cancelTask();
                                            extractTask = null;
                                        }

                                        // Extracting an encrypted entry needs a password.
                                        // promptPassword starts the ExtractTask itself once a
                                        // non-empty password is entered. An empty answer extracts
                                        // nothing.
                                        if (entry.encrypted && TextUtils.isEmpty(password)) {
                                            ArrayList<ComicEntry> list = new ArrayList<>();
                                            list.add(entry);
                                            promptPassword(list, true);
                                        } else {
                                            ArrayList<ComicEntry> list = new ArrayList<>();
                                            list.add(entry);
                                            extractTask = new ExtractTask(true);
                                            extractTask.setSelected(list);
                                            extractTask.startTask((Void) null);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Long press enters selection mode with this entry toggled. Returning true consumes the
        // event, so the normal click handler does not also run.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (fileAdapter != null) {
                    final ComicEntry entry = (ComicEntry) fileAdapter.getItem(position);
                    if (entry != null)
                        fileAdapter.toggleAndStart(entry);
                }
                return true;
            }
        });

        searchAdapter = new SearchResultAdapter();
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Same flow as the folder list, without a navigation branch, because SearchTask never
            // adds folders to the results.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressedOnce = false;
                if (searchAdapter.getCount() > 0) {
                    final ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        if (searchAdapter.toggleIfSelecting(entry))
                            return;

                        String unzipPath = useCurrentFolderChk.isChecked() ?
                                extractDir.getAbsolutePath() : workDir.getAbsolutePath();
                        String str = context.getString(R.string.extract_and_run) + "\n(" +
                                String.format(context.getString(R.string.unzipped_folder_is), unzipPath) + ")";
                        DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), str, new ResultCallback2<Boolean>() {
                            @Override
                            public void run(Boolean result) {
                                if (result != null && result) {
                                    if (extractTask != null) {
                                        extractTask.cancelTask();
                                        extractTask = null;
                                    }

                                    if (entry.encrypted && TextUtils.isEmpty(password)) {
                                        ArrayList<ComicEntry> list = new ArrayList<>();
                                        list.add(entry);
                                        promptPassword(list, true);
                                    } else {
                                        ArrayList<ComicEntry> list = new ArrayList<>();
                                        list.add(entry);
                                        extractTask = new ExtractTask(true);
                                        extractTask.setSelected(list);
                                        extractTask.startTask((Void) null);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    final ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null)
                        searchAdapter.toggleAndStart(entry);
                }
                return true;
            }
        });
    }

    /**
     * The toolbar's unzip item reuses the OK button's handler, so both go through the same checks
     * and confirmation.
     */
    private void setupToolbar() {
        if (lightTheme)
            toolbar.setBackgroundColor(0xFFebebeb);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_unzip) {
                    okBtn.performClick();
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);
        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // onQueryTextChange and onQueryTextSubmit can deliver the same text, so a query equal
            // to the last one is ignored. The selection belongs to the list being left, so action
            // mode is closed. An empty query switches back to the folder list, and startSearch
            // still runs, where the empty query leaves the result list empty.
            private void handleQuery(String query) {
                query = query.toString();
                if (query.equals(searchText)){
                    return;
                }
                searchText = query;
                closeActionMode();
                if (TextUtils.isEmpty(query)) {
                    showSearchResults(false);
                }else {
                    showSearchResults(true);
                }
                startSearch(query);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                handleQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                handleQuery(query);
                return true;
            }
        });

        // Collapsing the search action view, like closing the search view below, returns to the
        // folder list.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtil.i("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtil.i("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
                showSearchResults(false);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showSearchResults(false);
                return true;
            }
        });
        
    }

    /**
     * Open means the search view exists and is expanded, meaning not iconified.
     */
    private synchronized boolean isSearchOpen() {
        if (searchView == null || searchView.isIconified())
            return false;
        return true;
    }

    /**
     * Rebuilds the breadcrumb bar from a slash-separated path. Each non-empty token becomes a File
     * holding the path up to that token. If the tokens are "", "a" and "b", the crumbs are "/",
     * "/a" and "/a/b", because File folds the double slash that the builder produces.
     */
    private void updateAddressBar(String path) {
        pathContainer.removeAllViews();
        ArrayList<File> items = new ArrayList<>();

        if (path.length() > 0) {
            StringBuilder sb = new StringBuilder();
            DelimitedSplitter tokenizer = new DelimitedSplitter(path, "/");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (StringUtils.isNotNull(token)) {
                    if (sb.length() > 0) {
                        items.add(new File(sb + "/" + token));
                    } else {
                        items.add(new File(token));
                    }
                } else if (items.size() == 0) {
                    items.add(new File("/"));
                }
                sb.append("/" + token);
            }
        }

        // An empty path, or one that yields no tokens, still shows a single root crumb.
        if (items.size() == 0) {
            items.add(new File("/"));
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            File item = items.get(i);
            View view = inflater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView rightArrowIv = (ImageView) view.findViewById(R.id.rightArrowIv);
            ImageView iconIv = (ImageView) view.findViewById(R.id.iconIv);
            TextView nameTv = (TextView) view.findViewById(R.id.nameTv);

            // File("/") has an empty name, so the root crumb is labelled with its path, "/".
            String name = item.getName();
            if (TextUtils.isEmpty(name))
                name = item.getPath();
            nameTv.setText(name);
            iconIv.setVisibility(View.GONE);
            // Nothing comes before the first crumb, so it shows no separator arrow.
            if (i == 0)
                rightArrowIv.setVisibility(View.GONE);

            view.setTag(item);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null || !(v.getTag() instanceof File))
                        return;

                    // Converts the crumb back to the archive-relative form that navigateTo and
                    // ListLoadTask use. "/a/b" becomes "a/b/", and "/" becomes "", the archive
                    // root.
                    String path = ((File) v.getTag()).getPath();
                    if (path.startsWith("/"))
                        path = path.substring(1);

                    if (path.length() > 0 && !path.endsWith("/"))
                        path += "/";

                    navigateTo(path, false);
                }
            });

            // The last crumb is the folder being shown, so it gets the highlight color.
            if (i == items.size() - 1) {
                nameTv.setTextColor(0xff3c9b6f);
            }
            UIControlUtil.viewBackGroundSelector(view, getContext());
            pathContainer.addView(view);
        }

        // Posted so that the scroll runs after the new crumbs are laid out, which keeps the
        // current folder in view.
        pathHorzSv.post(new Runnable() {
            @Override
            public void run() {
                pathHorzSv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Last query that handleQuery accepted, used to drop duplicates. showSearchResults(false)
     * resets it.
     */
    private String searchText = "";
    /**
     * Query for the pending or running SearchTask. SearchResultAdapter also uses it to highlight
     * matches.
     */
    private String searchQuery = "";
    private AtomicBoolean searchRunning = new AtomicBoolean(false);
    private SearchTask searchTask;
    /**
     * Runs on the main thread when the debounce delay ends. It locks the same monitor as
     * startSearch and stopSearch, so a task is not created while another call is cancelling, and
     * it does nothing after onStop.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (Zip4jPreviewDialog.this) {
                if (stopped)
                    return;
                searchTask = new SearchTask();
                searchTask.startTask(searchQuery);
            }
        }
    };

    /**
     * Chooses a viewer from the media type code. group keeps only the high four bits, so 0x31 (49)
     * gives group 48 and goes to the audio branch. Exact-type tests come before the group test
     * they would also match, such as 96 and 97 before group 96. Anything unmatched goes to the
     * code viewer when the setting is on and the extension left in extBuf is supported, and
     * otherwise to the generic viewer.
     */
    public void openFile(File destFile) {
        StringBuilder extBuf = new StringBuilder();
        int type = FileUtil.getMediaTypeOfFile(destFile, extBuf);
        int group = type & 0xf0;
        if (type == 32) {
            Util.startSwfViewer(context, destFile, true);
        } else if (group == 16) {
            Util.startImgViewer(context, destFile, true);
        } else if (group == 48) {
            Util.startAudio(context, destFile, true);
        } else if (group == 64) {
            Util.startVideo(context, destFile, true);
        } else if (type == 96 || type == 97) {
            Util.startTxtViewer(context, destFile, true);
        } else if (group == 96) {
            Util.startExternalTxtViewer(context, destFile, type, true);
        } else if (type == 33) {
            Util.startPdfViewer(context, destFile, true);
        } else if (type == 35) {
            Util.startApk(context, destFile, false);
        } else if (type == 36) {
            Util.startHtmlViewer(context, destFile, false);
        } else if(AppSettings.getInstance().useCodeViewer && Util.isSupportedCodeFile(extBuf.toString())) {
            checkEncodingAndOpen(destFile);
        } else {
            Util.startRelativeViewer(context, destFile, false);
        }
    }

    /**
     * Starts at most one action mode. Its destroy callback clears the field and unchecks the
     * adapter passed here. The title is refreshed on every call, even when a mode already exists,
     * so callers can use this after changing the checks.
     */
    protected void startActionMode(final BaseFileAdapter adapter) {
        if (actionMode == null) {
            ActionMode.Callback callback = new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null)
                        adapter.uncheckAll();
                }
            };
            toolbar.startActionMode(callback);
        }
        if (adapter != null)
            updateSelectionTitle(adapter.countChecked());
    }

    /**
     * Creates the dialog, sets the fields that onCreate needs, then shows it. The no-title feature
     * must be requested before show, because onCreate sets the content view. encodingName must not
     * be null, since onCreate and the OK handler call methods on it.
     */
    static public Zip4jPreviewDialog show(Context context, String title, File selFile, int mode,
                                                  String encodingName, ResultCallback2 resultCallback) {
        Zip4jPreviewDialog dlg = new Zip4jPreviewDialog(context);
        dlg.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.resultCallback = resultCallback;
        dlg.archiveFile = selFile;
        dlg.mode = mode;
        dlg.encoding = encodingName;
        dlg.title = title;
        dlg.show();
        return dlg;
    }

    /**
     * Only one encoding check runs at a time: the previous one is stopped. The result is ignored
     * when the dialog has stopped or no charset came back, and otherwise the code viewer opens
     * with that charset.
     */
    void checkEncodingAndOpen(final File file) {
        if (encodingTask != null)
            encodingTask.stopTask();
        encodingTask = new EncodingCheckerTask(context, file, new ResultCallback2<String>() {
            @Override
            public void run(String result) {
                if (stopped || !StringUtils.isNotNull(result))
                    return;
                Util.startCodeViewer(context, file, result, true);
            }
        });
        encodingTask.startCheck();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    // BaseAdapter class
    abstract class BaseFileAdapter extends BaseAdapter {
        /**
         * Rows the list shows. getCount and getItem read only this list, and it is changed only on
         * the main thread in onPostExecute.
         */
        protected ArrayList<ComicEntry> items;
        /**
         * Staging list that the background tasks fill. Their onPostExecute copies it into items.
         */
        protected ArrayList<ComicEntry> filtered;
        /**
         * Set by cancelLoad and never reset. Loading loops check it between entries, and
         * ListLoadTask drops its result when it is set. navigateTo makes a new adapter instead of
         * reusing a cancelled one.
         */
        protected boolean cancelled;

        public BaseFileAdapter() {
            items = new ArrayList<>(150);
            filtered = new ArrayList<>(150);
        }

        /**
         * Flags the adapter cancelled so a running loader stops and discards its output. With
         * clear set, both lists are emptied at once.
         */
        public void cancelLoad(boolean clear) {
            this.cancelled = true;
            if (clear) {
                items.clear();
                filtered.clear();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Only selectable entries are touched, matching countChecked, so folder rows and the ".."
         * row never stay checked.
         */
        public void uncheckAll() {
            for (ComicEntry entry : items) {
                if (entry.isSelectable())
                    entry.checked = false;
            }
            notifyDataSetChanged();
        }

        /**
         * Takes the lowercase text after the last dot. A name with no dot or ending in a dot gives
         * 0. For "Photo.JPG" the extension passed on is "jpg".
         */
        protected int getMediaType(String filename) {
            filename = filename.toLowerCase();
            final int lastPeriodIndex = filename.lastIndexOf('.');
            if (lastPeriodIndex >= 0 && lastPeriodIndex < filename.length() - 1) {
                final String extension = filename.substring(lastPeriodIndex + 1);
                return FileUtil.getMediaTypeFromExtension(extension, filename);
            } else
                return 0;
        }

        /**
         * Counts checked selectable entries in items, which is the numerator of the action-mode
         * title.
         */
        public int countChecked() {
            int checked = 0;
            for (ComicEntry entry : items) {
                if (entry.isSelectable() && entry.checked)
                    checked++;
            }
            return checked;
        }

        /**
         * Returns null for an out-of-range position instead of throwing. Callers check for null.
         */
        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * While action mode is active every tap is consumed, even on a row that cannot be
         * selected, so tapping a folder in selection mode neither toggles nor navigates.
         */
        protected boolean toggleIfSelecting(ComicEntry entry) {
            if (actionMode != null) {
                if (entry.isSelectable()) {
                    entry.checked = !entry.checked;
                    notifyDataSetChanged();
                    updateSelectionTitle(countChecked());
                }
                return true;
            }
            return false;
        }

        /**
         * Toggles a selectable entry and starts action mode on the first check. Always returns
         * true so long presses are consumed.
         */
        protected boolean toggleAndStart(ComicEntry entry) {
            if (entry != null && entry.isSelectable()) {
                entry.checked = !entry.checked;
                if (actionMode == null)
                    startActionMode(this);
                notifyDataSetChanged();
                updateSelectionTitle(countChecked());
            }
            return true;
        }

        /**
         * Checks every selectable entry. The caller starts action mode, which also sets the title
         * count.
         */
        public void checkAll() {
            for (ComicEntry entry : items) {
                if (entry.isSelectable())
                    entry.checked = true;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Row views cached on the recycled row through its tag, so getView does not look them up
     * again.
     */
    class ViewHolder {
        ImageView icon;
        CheckBox  check;
        TextView  size;
        TextView  name;
        TextView  info;
        ImageView lock;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class SearchResultAdapter extends BaseFileAdapter implements View.OnClickListener {

        public SearchResultAdapter() {
            super();
        }

        /**
         * Rows are inflated once and then reused through convertView with their ViewHolder. Every
         * field is set on each call, because a reused row still shows the previous entry's values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup;
            ViewHolder holder;

            if (convertView == null) {
                viewGroup = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ViewHolder();

                holder.icon = (ImageView)viewGroup.findViewById(R.id.file_icon);
                holder.size = (TextView)viewGroup.findViewById(R.id.file_size);
                holder.name = (TextView)viewGroup.findViewById(R.id.file_name);
                holder.info = (TextView)viewGroup.findViewById(R.id.file_info);
                holder.lock = (ImageView)viewGroup.findViewById(R.id.lockIv);
                holder.check   = (CheckBox)viewGroup.findViewById(R.id.file_selchk);
                viewGroup.setTag(holder);
            } else {
                viewGroup = (ViewGroup)convertView;
                holder = (ViewHolder)viewGroup.getTag();
            }

            ComicEntry entry = (ComicEntry)getItem(position);
            if (entry != null) {

                // Shows the full archive path and colors the last case-insensitive match of the
                // query. For path "docs/Readme.txt" and query "read", the match starts at 5 and
                // the span covers 5 to 9.
                SpannableStringBuilder name = new SpannableStringBuilder(entry.path);
                if (searchQuery.length() >= 0) {
                    int spanIndex = entry.path.toLowerCase().lastIndexOf(searchQuery.toLowerCase());
                    if (spanIndex >= 0)
                        name.setSpan(new ForegroundColorSpan(0xff009688), spanIndex, spanIndex+searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.name.setText(name);

                // -1 means not yet computed. The type is worked out from the name once and stored
                // on the entry.
                if (entry.mediaType == -1)
                    entry.mediaType = getMediaType(entry.name);

                holder.size.setText(entry.sizeText);
                holder.size.setVisibility(View.VISIBLE);
                holder.info.setText(entry.dateText);
                holder.info.setVisibility(View.VISIBLE);
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(entry.checked);
                // The checkbox carries its row position, so onClick can find the entry without a
                // lookup from the view.
                holder.check.setTag(Integer.valueOf(position));
                holder.check.setOnClickListener(this);

                thumbNail.setImageDrawable(holder.icon, entry.mediaType);

                if (entry.encrypted) {
                    holder.lock.setVisibility(View.VISIBLE);
                } else
                    holder.lock.setVisibility(View.GONE);
            }
            return viewGroup;
        }

        /**
         * The checkbox sets the entry directly. Action mode starts with the first check and closes
         * when none remain, and closing also unchecks all entries.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.file_selchk) {
                Integer idx = (Integer)v.getTag();
                if (idx != null) {
                    ComicEntry entry = (ComicEntry)getItem(idx);
                    if (entry != null) {
                        entry.checked = ((CheckBox)v).isChecked();

                        if (countChecked() > 0) {
                            if (actionMode == null)
                                startActionMode(this);
                        } else {
                            if (actionMode != null)
                                closeActionMode();
                        }
                    }
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class FileAdapter extends BaseFileAdapter implements View.OnClickListener {

        /**
         * Archive-relative folder this adapter lists, where "" is the root. ListLoadTask adds a
         * trailing separator if it is missing.
         */
        private String path;

        public FileAdapter(String p) {
            super();
            path = p;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup;
            ViewHolder holder;

            if (convertView == null) {
                viewGroup = (ViewGroup)inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                holder = new ViewHolder();

                holder.icon = (ImageView)viewGroup.findViewById(R.id.file_icon);
                holder.size = (TextView)viewGroup.findViewById(R.id.file_size);
                holder.name = (TextView)viewGroup.findViewById(R.id.file_name);
                holder.info = (TextView)viewGroup.findViewById(R.id.file_info);
                holder.lock = (ImageView)viewGroup.findViewById(R.id.lockIv);
                holder.check   = (CheckBox)viewGroup.findViewById(R.id.file_selchk);
                viewGroup.setTag(holder);
            } else {
                viewGroup = (ViewGroup)convertView;
                holder = (ViewHolder)viewGroup.getTag();

            }

            ComicEntry entry = (ComicEntry)getItem(position);
            if (entry != null) {
                holder.name.setText(entry.name);

                // Folders show their date but no size and no checkbox, so in this list only files
                // can be checked.
                if (entry.directory) {
                    holder.size.setVisibility(View.INVISIBLE);
                    holder.info.setText(entry.dateText);
                    holder.info.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(thumbNail.mFolderDrawable);
                    holder.check.setVisibility(View.GONE);
                } else {
                    if (entry.mediaType == -1)
                        entry.mediaType = getMediaType(entry.name);

                    holder.size.setText(entry.sizeText);
                    holder.size.setVisibility(View.VISIBLE);
                    holder.info.setText(entry.dateText);
                    holder.info.setVisibility(View.VISIBLE);
                    holder.check.setVisibility(View.VISIBLE);
                    holder.check.setChecked(entry.checked);
                    holder.check.setTag(Integer.valueOf(position));
                    holder.check.setOnClickListener(this);

                    thumbNail.setImageDrawable(holder.icon, entry.mediaType);
                }

                if (entry.encrypted) {
                    holder.lock.setVisibility(View.VISIBLE);
                } else
                    holder.lock.setVisibility(View.GONE);
            }
            return viewGroup;
        }

        /**
         * Same rules as the search adapter's checkbox, but it also refreshes the title and redraws
         * rows. The count comes from fileAdapter, which is this adapter while the folder list is
         * shown.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.file_selchk) {
                Integer idx = (Integer)v.getTag();
                if (idx != null) {
                    ComicEntry entry = (ComicEntry)getItem(idx);
                    if (entry != null) {
                        entry.checked = ((CheckBox)v).isChecked();

                        final int k = fileAdapter.countChecked();
                        if (k > 0) {
                            if (actionMode == null)
                                startActionMode(this);
                        } else {
                            if (actionMode != null)
                                closeActionMode();
                        }
                        updateSelectionTitle(k);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Finishes the mode and unchecks the active adapter. It returns true only when a mode was
     * open, which lets the back key consume the press.
     */
    private boolean closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (activeAdapter != null)
                activeAdapter.uncheckAll();
            return true;
        }
        return false;
    }

    /**
     * The title is checked count over all rows of the active list, including folder and ".." rows.
     * Three checked out of ten rows reads "3/10".
     */
    private void updateSelectionTitle(int checkedCount) {
        if (actionMode != null) {
            if (activeAdapter != null) {
                actionMode.setTitle(checkedCount + "/" + activeAdapter.getCount());
                return;
            }
            actionMode.setTitle("");
        }
    }

    // Switches between the folder list (child 0) and the search result list (child 1)
    private synchronized void showSearchResults(boolean show) {
        if (show) {
            // Work happens only when the shown child really changes, so repeated calls do not
            // clear the selection again.
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchListView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                // Checks on the list being hidden are cleared before activeAdapter moves, so OK
                // never acts on rows the user cannot see.
                if (activeAdapter != null)
                    activeAdapter.uncheckAll();
                activeAdapter = searchAdapter;
            }
        } else if (viewSwitcher.getDisplayedChild() != 0) {
            if (isSearchOpen())
                searchView.onActionViewCollapsed();
            viewSwitcher.setDisplayedChild(0);
            searchListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Clearing the last query lets the same text start a search again the next time the
            // view opens.
            searchText = "";
            stopSearch(true);
            if (activeAdapter != null)
                activeAdapter.uncheckAll();
            activeAdapter = fileAdapter;
        }
    }

    /**
     * Runs when the dialog is cancelled by back or an outside touch. It stops loading, releases
     * the wake lock and reports null, while the cancel button reports FALSE.
     */
    @Override
    public void onCancel(DialogInterface di) {
        if (fileAdapter != null)
            fileAdapter.cancelLoad(true);
        if (searchAdapter != null)
            searchAdapter.cancelLoad(true);
        if (wakeLockHeld.get())
            releaseWakeLock();
        resultCallback.run(null);
    }

    /**
     * Set after an extraction into the folder beside the archive. onStop then posts a file-browser
     * refresh.
     */
    private boolean refreshNeeded = false;

    @Override
    public void onClick(View v) {
        if (okBtn == v) {
            // Nothing to extract from an empty list.
            if (activeAdapter == null || activeAdapter.getCount() == 0)
                return;

            if (activeAdapter.countChecked() <= 0){
                DialogHelper2.showResourceMessageDialog(context, R.string.notice, R.string.no_selected_file, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean result) {

                    }
                });
                return;
            }

            String msg;
            String unzipPath = useCurrentFolderChk.isChecked() ?
                    extractDir.getAbsolutePath() : workDir.getAbsolutePath();
            msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" +
                    String.format(context.getString(R.string.unzipped_folder_is), unzipPath) + ")";
            DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                @Override
                public void run(Boolean result) {
                    if (result != null && result) {
                        // Only in this mode is the spinner's encoding, the text inside its
                        // parentheses, saved to the settings and preferences, and only when it
                        // differs from the current one.
                        if (mode == 80) {
                            final String zipEncoding = ZipPreference.extractInsideParentheses((String)encodingSpinner.getSelectedItem());
                            if (!encoding.equals(zipEncoding)) {
                                encoding = zipEncoding;
                                AppSettings.getInstance().zipEncoding = encoding;
                                AppPrefs.getInstance().setZipEncoding(context, AppSettings.getInstance().zipEncoding);
                            }
                        }

                        if (extractTask != null) {
                            extractTask.cancelTask();
                            extractTask = null;
                        }
                        int k;
                        ArrayList<ComicEntry> list = new ArrayList<>();
                        boolean hasInvisible = false;
                        // Collects checked rows of the visible list in list order, and notes
                        // whether any is encrypted. ExtractTask re-sorts them by archive position.
                        for (k = 0; k < activeAdapter.getCount(); k++) {
                            ComicEntry fileEntry = (ComicEntry)activeAdapter.getItem(k);
                            if (fileEntry != null && fileEntry.checked) {
                                list.add(fileEntry);
                                if (!hasInvisible && fileEntry.encrypted)
                                    hasInvisible = true;
                            }
                        }
                        if (list.size() > 0) {
                            // One encrypted entry with no known password sends the whole selection
                            // through the password prompt. Otherwise extraction starts with any
                            // password already known.
                            if (hasInvisible && TextUtils.isEmpty(password)) {
                                promptPassword(list, false);
                            } else {
                                extractTask = new ExtractTask(false);
                                extractTask.setSelected(list);
                                extractTask.startTask((Void) null);
                            }
                        }
                    }
                }
            });
        } else if (cancelBtn == v) {
            // Reports FALSE before dismissing, so the caller can tell the cancel button from a
            // back or outside cancel.
            resultCallback.run(Boolean.FALSE);
            dismiss();
        } else if (selectAllBtn == v) {
            // Checks all selectable rows, then startActionMode opens the mode if needed and sets
            // the title count.
            if (activeAdapter != null) {
                activeAdapter.checkAll();
                startActionMode(activeAdapter);
            }
        } else if (unselectBtn == v) {
            if (activeAdapter != null) {
                activeAdapter.uncheckAll();
                closeActionMode();
            }
        } else if (chooseFolderBtn == v) {
            String path = workDir.getAbsolutePath();
            // Folder picker rooted at the device root, starting at the current work folder.
            CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder),
                    path, 4,
                    "", new File("/"),
                    false, new ResultCallback2<String[]>() {
                        @Override
                        public void run(String[] result) {
                            if (result == null || result.length < 1)
                                return;
                            File selDir = new File(result[0]);
                            // Only an existing, writable directory is accepted. It becomes workDir
                            // and is saved under the same preference key that onCreate reads.
                            if (!selDir.exists() || !selDir.isDirectory() || !selDir.canWrite()) {
                                ToastUtil.show(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                                return;
                            }
                            unzipFolderTv.setText(result[0]);
                            workDir = selDir;
                            AppPrefs.setStringPref(context, "Pref_ZipPreview_WorkDir", result[0]);
                        }
                    });
        } else if (pathInfoLayout == v) {

        } else if (filterDelIv == v) {
            filterEdit.setText("");
        } else if (useCurrentFolderChk == v) {
            // Stores the choice in the shared settings and gives the accent color to the label of
            // the folder that will receive files.
            AppSettings.getInstance().useCurrentFolder = useCurrentFolderChk.isChecked();

            if (AppSettings.getInstance().useCurrentFolder) {
                useCurrentFolderTv.setTextColor(ColorUtil.getAccentColor(context, 0xFF80BF00));

                unzipFolderTv.setTextColor(defaultTextColors);
            } else {
                unzipFolderTv.setTextColor(ColorUtil.getAccentColor(context, 0xFF80BF00));

                useCurrentFolderTv.setTextColor(defaultTextColors);
            }

        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class ListLoadTask extends CommonTask<Void, Void, Void> {
        /**
         * Adapter filled by this task, and the list it is attached to when loading finishes.
         */
        FileAdapter adapter;
        ListView listView;
        String[] names;
        /**
         * True when the encoding was changed from the spinner. Non-UTF-8 names are then decoded
         * again with the new charset.
         */
        boolean decodeNames;

        public ListLoadTask(ListView lv, FileAdapter a, boolean decode) {
            super();
            listView = lv;
            adapter = a;
            names = null;
            decodeNames = decode;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (wakeLockHeld.get())
                releaseWakeLock();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<ComicEntry> list = new ArrayList<>();
            ArrayList<ComicEntry> folderList = new ArrayList<>();
            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
                String currentPath = null;
                try {
                    ComicEntry entry;
                    String name;
                    currentPath = adapter.path;

                    if (allEntries.size() == 0) {
                        loadEntries();
                    }

                    int total = allEntries.size();
                    for (int i = 0; i < total; i++) {
                        if (adapter.cancelled)
                            break;

                        entry = allEntries.get(i);
                        name = entry.getPath();
                        if (currentPath.length() == 0) {
                            // At the root a name is a direct child when it has no separator, as in
                            // "a.txt", or only a trailing one, as in "dir/". "dir/x" is skipped.
                            if ((name.indexOf(File.separator, 0) == name.length() - 1 || name.lastIndexOf(File.separator) == -1) && !currentPath.equals(name)) {
                                if (entry.isDirectory()) {
                                    entry.setParentPath(currentPath);
                                    folderList.add(entry);
                                } else {
                                    entry.setParentPath(currentPath);
                                    list.add(entry);
                                }
                            }
                        } else {
                            // With "dir/" and start 4, "dir/x" passes because its last separator
                            // is at 3, and "dir/sub/" passes because its next separator after 4 is
                            // its last character. "dir/sub/y" fails, and "dir/" itself is excluded
                            // by the equality test.
                            if (!currentPath.endsWith(File.separator))
                                currentPath = currentPath + File.separator;
                            int start = currentPath.length();
                            if (name.startsWith(currentPath) && (name.indexOf(File.separator, start) == name.length() - 1 || name.lastIndexOf(File.separator) == start - 1) && !currentPath.equals(name)) {
                                if (entry.isDirectory()) {
                                    entry.setParentPath(currentPath);
                                    folderList.add(entry);
                                } else {
                                    entry.setParentPath(currentPath);
                                    list.add(entry);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < folderList.size(); i++) {
                        adapter.filtered.add(folderList.get(i));
                    }

                    for (int i = 0; i < list.size(); i++) {
                        adapter.filtered.add(list.get(i));
                    }

                    if (currentPath.length() > 0) {
                        // parentPath("dir/sub/") is "dir" and parentPath("dir/") is "". The ".."
                        // row carries this value, and the click and back handlers navigate to it.
                        String parent = parentPath(currentPath);
                        ComicEntry parentEntry = new ComicEntry(true, "..", parent);
                        adapter.filtered.add(0, parentEntry);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    return null;
                }

                if (adapter.cancelled) {
                    cancel(true);
                    return null;
                }
            } catch (Exception e) {
                adapter.cancelled = true;
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * Rebuilds allEntries from the reader's headers with the current charset. Each entry keeps
         * its header position in index, and parent folders missing from the archive are added
         * before their first child. Errors are logged and leave whatever was read so far.
         */
        private void loadEntries() {
            allEntries.clear();

            names = null;
            ArrayList<String> tempList = new ArrayList<>();
            HashSet<String> map = new HashSet<>();

            try {
                archiveReader.setFileNameCharset(encoding);
                headers = (ArrayList<FileHeader>) archiveReader.getFileHeaders();
                if (headers != null && headers.size() > 0) {
                    for (int i = 0; i < headers.size(); i++) {
                        if (adapter.cancelled)
                            break;

                        FileHeader zipFileHeader = headers.get(i);
                        ComicEntry entry = new ComicEntry();

                        // A name not flagged as UTF-8 is turned back into bytes and decoded again:
                        // directly when NameCharsets supports the charset, and otherwise through
                        // NameCharsets.decode.
                        if (!zipFileHeader.isFileNameUTF8Encoded() && decodeNames) {
                            String name;
                            if (NameCharsets.isSupported(encoding))
                                name = new String(zipFileHeader.getFileName().getBytes(encoding), encoding);
                            else
                                name = NameCharsets.decode(zipFileHeader.getFileName().getBytes(encoding), zipFileHeader.isFileNameUTF8Encoded());
                            if (name != null) {
                                // Drops anything up to a drive-style prefix, so "C:/docs/a.txt"
                                // becomes "docs/a.txt". The header is renamed as well, so later
                                // reads see the same name.
                                if (name.indexOf(":" + System.getProperty("file.separator")) >= 0)
                                    name = name.substring(name.indexOf(":" + System.getProperty("file.separator")) + 2);
                                zipFileHeader.setFileName(name);
                            }
                        }

                        entry.setPath(zipFileHeader.getFileName());
                        entry.compressedSize = zipFileHeader.getCompressedSize();
                        entry.size = zipFileHeader.getUncompressedSize();
                        entry.sizeText = Formatter.formatFileSize(context, entry.size);

                        // Folder paths always end in "/", so they match the made-up folder paths
                        // stored in map.
                        if(zipFileHeader.isDirectory()) {
                            entry.directory = true;
                            if (!entry.path.endsWith("/"))
                                entry.path += "/";
                        } else
                            entry.directory = false;
                        entry.dateText = AppSettings.dateFormat.format(Long.valueOf(zipFileHeader.getLastModifiedTimeEpoch()));
                        entry.crc = zipFileHeader.getCrc();
                        entry.encrypted = zipFileHeader.isEncrypted();
                        // Position in headers. ExtractTask uses it to fetch the header and to sort
                        // the selection into archive order.
                        entry.index = i;

                        // add entries for parent folders that were not seen yet
                        tempList.clear();
                        // Walks up from the entry, collecting each parent not yet seen. For a
                        // first entry "a/b/c.txt" it collects "a/b/" and then "a/". It stops at a
                        // parent already in map, because that parent's own parents were added
                        // before it.
                        String parentPath = parentPath(entry.path);
                        while (parentPath != null && parentPath.length() > 0) {
                            parentPath += "/";
                            if (map.contains(parentPath)) {
                                break;
                            }
                            tempList.add(parentPath);
                            parentPath = parentPath(parentPath);
                        }
                        if (tempList.size() > 0) {
                            // Added in reverse, so "a/" comes before "a/b/" and every folder
                            // appears before its children in the cache.
                            for (int x = tempList.size()-1; x >= 0; x--) {
                                ComicEntry folderEntry = new ComicEntry(true, tempList.get(x), "");
                                allEntries.add(folderEntry);
                                map.add(tempList.get(x));
                            }
                        }

                        // The real path is recorded, so later children of an explicit folder entry
                        // do not synthesize that folder again. A folder entry that comes after its
                        // children was already made up for them and is not listed twice.
                        if (entry.directory && map.contains(entry.path))
                            continue;
                        allEntries.add(entry);
                        map.add(entry.path);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            if (!adapter.cancelled) {
                map.clear();
                tempList.clear();
            }
        }

        /**
         * Strips one trailing separator and returns what comes before the last one, or "" when
         * there is none. "a/b/" gives "a", and "a" gives "".
         */
        private String parentPath(String path) {
            if (path.endsWith(File.separator))
                path = path.substring(0, path.length() - 1);
            int pos = path.lastIndexOf(File.separator);
            if (pos != -1 && pos != path.length() - 1)
                return path.substring(0, pos);
            else
                return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
            acquireWakeLock();
        }

        @Override
        protected void onPostExecute(Void a) {
            releaseWakeLock();
            progressLayout.setVisibility(View.GONE);
            selectAllBtn.setClickable(true);
            unselectBtn.setClickable(true);
            if (adapter.cancelled || isCancelled())
                return;
            // add matched entries
            adapter.items.addAll(adapter.filtered);
            // Re-attaches the adapter in case the list was given another one while loading.
            if (listView != null)
                listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class MediaEventReceiver extends BroadcastReceiver {

        /**
         * Media intents carry a file URI, so without the file data scheme the filter would not
         * match them.
         */
        public IntentFilter createFilter() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            filter.addDataScheme("file");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("ZipPreViewDialog", "Received MEDIA event: " + intent);
            if (!isShowing())
                return;
            if (Zip4jPreviewDialog.this.context != null && (Zip4jPreviewDialog.this.context instanceof Activity)) {
                if (((Activity)Zip4jPreviewDialog.this.context).isFinishing())
                    return;
            }
            try {
                dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            resultCallback.run(null);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class SearchTask extends CommonTask<String, Void, Void> {
        /**
         * Set by cancelFilter, by an empty query or by a stopped dialog. The match loop checks it
         * between entries.
         */
        boolean cancelRequested = false;
        /**
         * Set by cancelFilter's argument. When true, onPostExecute leaves the shown results
         * untouched.
         */
        boolean keepResults = false;

        @Override
        protected Void doInBackground(String... params) {
            if (stopped) {
                return null;
            }
            try {
                searchAdapter.filtered.clear();
                String query = params[0].trim().toLowerCase();
                if (query == null || query.length() <= 0) {
                    cancelRequested = true;
                    return null;
                }
                for (int i = 0; i < allEntries.size(); i++) {
                    if (stopped || cancelRequested)
                        break;
                    ComicEntry entry = allEntries.get(i);
                    if (!entry.directory) {
                        int pos = entry.name.lastIndexOf("/");
                        String str;
                        if (pos >= 0 && entry.name.length() > pos + 1) {
                            str = entry.name.substring(pos + 1);
                        } else
                            str = entry.name;

                        str = str.toLowerCase();
                        if (str.contains(query)) {
                            searchAdapter.filtered.add(allEntries.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * cancel(true) is also called, so the task is flagged cancelled as well as told to stop
         * between entries.
         */
        public void cancelFilter(boolean keepResult) {
            cancelRequested = true;
            this.keepResults = keepResult;
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (stopped) {
                cancelRequested = true;
                cancel(true);
            }
        }

        @Override
        protected void onPostExecute(Void a) {
            super.onPostExecute(a);
            if (stopped || isCancelled() || keepResults)
                return;

            if (cancelRequested)
                searchAdapter.filtered.clear();
            searchAdapter.items.clear();
            searchAdapter.items.addAll(searchAdapter.filtered);
            searchAdapter.notifyDataSetChanged();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////
    private class ExtractTask extends CommonTask<Void, Long, Long> {
        private boolean cancelRequested = false;
        /**
         * Byte total and bytes copied for the current entry. onProgressUpdate reads these fields
         * directly, not the values passed to publishProgress.
         */
        private long entrySize;
        private long bytesDone;
        /**
         * Number of selected entries and how many have been started, shown as "done/total".
         */
        private long totalCount;
        private long doneCount;
        private boolean running;
        private boolean openAfterExtract;
        private String currentName;
        private String totalLabel;
        private long startTime;
        private ArrayList<ComicEntry> selected;
        /**
         * Allocated in onPreExecute. buffer1 holds copied data and buffer2 is handed to the
         * reader's input stream.
         */
        private byte[] buffer1 = null;
        private byte[] buffer2 = null;
        /**
         * Set only when one entry is extracted with openAfterExtract, so onPostExecute can open
         * it.
         */
        private File extractedFile;
        /**
         * Starts true and turns false once any entry fails, and stays false for the rest of the
         * run.
         */
        private boolean success;

        /**
         * The wake lock is taken when the task is built, before it starts. onCancelled or
         * onPostExecute releases it.
         */
        public ExtractTask(boolean openAfterExtract) {
            this.openAfterExtract = openAfterExtract;
            running = true;
            success = true;
            acquireWakeLock();
        }

        /**
         * Sorts the list in place by header index, so [5, 2, 9] becomes [2, 5, 9]. The same list
         * object is kept. doInBackground clears it at the end, except on the wrong-password early
         * return, so that onPostExecute can pass it to promptPassword again.
         */
        public void setSelected(ArrayList<ComicEntry> list) {
            for (int i = 0; i < list.size(); i++) {
                for (int j = i+1; j < list.size(); j++) {
                    if (list.get(i).index > list.get(j).index) {
                        ComicEntry t = list.get(i);
                        list.set(i, list.get(j));
                        list.set(j, t);
                    }
                }
            }
            selected = list;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Runs only once. cancel(false) does not interrupt the thread: the copy loop sees
         * cancelRequested between reads and stops there.
         */
        public void cancelTask() {
            if (!cancelRequested) {
                cancelRequested = true;
                cancel(false);
            }
        }

        /**
         * Copies one entry to its resolved file. It returns 0 on success, 21 for a wrong password
         * and 2 for any other failure, and clears password on failure. destFiles[0] is set only
         * when the copy ends normally. A path rejected by resolveFile arrives here as an exception
         * and counts as 2.
         */
        private int extractEntry(File[] destFiles, FileHeader header, String name) {
            ZipInputStream inputStream = null;
            OutputStream outStream = null;
            int ret = 0;
            try {
                inputStream = archiveReader.getInputStream(header, buffer2);
                File outFile = resolveFile(name);
                outStream = FileMgr.getOutputStreamForFileCopy(context, outFile);

                int bytesRead;
                int reportCnt = 0;
                // Progress is published on every fourth read: reportCnt passes 0, 1 and 2 and
                // publishes at 3. With a 10240-byte buffer that is about every 40 KB.
                while ((bytesRead = inputStream.read(buffer1)) != -1 && (!cancelRequested)) {
                    outStream.write(buffer1, 0, bytesRead);
                    bytesDone += bytesRead;
                    if (reportCnt++ < 3)
                        continue;
                    reportCnt = 0;
                    publishProgress(entrySize, bytesDone, totalCount, doneCount);
                }
                // Cancellation also reaches here, so whatever was written so far is flushed and
                // closed.
                outStream.flush();
                destFiles[0] = outFile;
            } catch (ZipException e) {
                LogUtil.e(e);
                // code 5: wrong password
                if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                    ret = 21;
                    password = "";
                } else
                    ret = 2;
            } catch (Exception e) {
                ret = 2;
                LogUtil.e(e);
                password = "";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        LogUtil.e(e);
                    }
                }
            }
            return ret;
        }

        /**
         * Creates both possible base folders, then maps the entry name under the base chosen by
         * the checkbox. "docs/a.txt" becomes base/docs/a.txt with base/docs created. A name whose
         * canonical path leaves the base, such as "../x", throws before anything is written.
         */
        protected File resolveFile(String name) {
            if (!workDir.exists())
                workDir.mkdirs();
            if (!extractDir.exists())
                extractDir.mkdirs();
            File targetFile;

            File baseDir = useCurrentFolderChk.isChecked() ? extractDir : workDir;
            if (!isInsideDir(baseDir, new File(baseDir, name)))
                throw new IllegalArgumentException("Entry is outside of the target folder: " + name);

            if (name.contains(File.separator)) {
                final String parentDirname = name.substring(0, name.lastIndexOf(File.separator));
                name = name.substring(name.lastIndexOf(File.separator) + 1);

                File parentFile;
                if (useCurrentFolderChk.isChecked())
                    parentFile = new File(extractDir, parentDirname);
                else
                    parentFile = new File(workDir, parentDirname);

                parentFile.mkdirs();
                targetFile = new File(parentFile, name);
            } else {
                if (useCurrentFolderChk.isChecked())
                    targetFile = new File(extractDir, name);
                else
                    targetFile = new File(workDir, name);
            }
            return targetFile;
        }

        /**
         * Compares canonical paths. The separator added to the prefix keeps "/out2/x" from
         * counting as inside "/out". An IOException counts as outside, so the entry is rejected.
         */
        private boolean isInsideDir(File dir, File file) {
            try {
                String dirPath = dir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                return filePath.equals(dirPath) || filePath.startsWith(prefix);
            } catch (IOException e) {
                LogUtil.e(e);
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (wakeLockHeld.get())
                releaseWakeLock();
            progressContainer.setVisibility(View.GONE);
            running = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
            buffer1 = new byte[bufferSize];
            buffer2 = new byte[bufferSize];
            progressContainer.setVisibility(View.VISIBLE);
            currentName = "";
            totalLabel = "";
            infoText1.setText("");
            infoText2.setText("");
            progress1.setMax(100);
            progress2.setMax(100);
            progress1.setProgress(0);
            progress2.setProgress(0);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);
            if (wakeLockHeld.get())
                releaseWakeLock();
            try {
                if ((result.longValue() == 20 || result.longValue() == 21) && extractTask != null) {
                    // missing or wrong password: ask again
                    fileAdapter.notifyDataSetChanged();
                    if (isSearchOpen())
                        searchAdapter.notifyDataSetChanged();
                    promptPassword(selected, openAfterExtract);
                    return;
                }
                if (!success) {
                    ToastUtil.show(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
                    fileAdapter.notifyDataSetChanged();
                    if (isSearchOpen())
                        searchAdapter.notifyDataSetChanged();
                }

                // cancelRequested also covers a cancelTask that came too late to stop
                // onPostExecute.
                if (isCancelled() || cancelRequested || !success)
                    return;
                final long consumedTime = (System.currentTimeMillis() - startTime) / 1000;
                LogUtil.d("ZipPreViewDialog", "consumed time: " + consumedTime);

                ToastUtil.show(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
                if (openAfterExtract && extractedFile != null && extractedFile.exists() && extractedFile.isFile()) {
                    openFile(extractedFile);
                } else if (!openAfterExtract) {
                    activeAdapter.uncheckAll();
                    closeActionMode();
                }

                try {
                    // Extracting beside the archive changes the folder the file browser shows, so
                    // onStop posts a refresh.
                    if (useCurrentFolderChk.isChecked()) {
                        refreshNeeded = true;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            } finally {
                running = false;
                cancelRequested = true;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            String info1 = "";
            String info2 = "";
            if (entrySize > 0) {
                double similarity = ((double) bytesDone / entrySize) * 100;
                progress1.setProgress((int)similarity);
                info1 = String.format("%s (%d)%%", currentName, (int)similarity);
            }
            infoText1.setText(info1);
            if (totalCount > 0) {
                double similarity = (((double) doneCount) / totalCount) * 100;
                progress2.setProgress((int)similarity);
                info2 = String.format("%s (%d/%d)", totalLabel, doneCount, totalCount);
            }
            infoText2.setText(info2);
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (cancelRequested)
                return 0L;
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);
            try {
                if (selected != null) {
                    totalCount = selected.size();
                    doneCount = 0;
                    totalLabel = context.getString(R.string.total_cnt);

                    if (selected.size() > 0 && !cancelRequested) {
                        if (!workDir.exists())
                            workDir.mkdirs();
                        if (!extractDir.exists())
                            extractDir.mkdirs();

                        // The reader's password is set only when one is known, so unencrypted
                        // entries extract with no password set.
                        if (StringUtils.isNotNull(password))
                            archiveReader.setPassword(password);
                        File[] fileArray = new File[1];
                        totalCount = selected.size();
                        publishProgress(entrySize, bytesDone, totalCount, doneCount);

                        for (ComicEntry entry : selected) {
                            if (cancelRequested)
                                break;
                            final boolean prevSuccess = success;
                            // entry.index points into headers, which is valid only while headers
                            // and allEntries come from the same loadEntries run.
                            FileHeader header = headers.get(entry.index);
                            ++doneCount;
                            currentName = entry.name;
                            entrySize = header.getUncompressedSize();
                            bytesDone = 0;
                            publishProgress(entrySize, bytesDone, totalCount, doneCount);
                            int ret = extractEntry(fileArray, header, entry.path);
                            if (ret == 0)
                                success = prevSuccess;
                            else {
                                success = false;
                                if (21 == ret) {
                                    LogUtil.d("ZipPreViewDialog", "Invalid Password:");
                                    password = ""; // reset password
                                    return 20L;
                                }
                            }
                            // Only a one-entry run with openAfterExtract records the file to open.
                            if (openAfterExtract && selected.size() == 1) {
                                extractedFile = fileArray[0];
                            }
                        }
                    }
                    selected.clear();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return 0L;
        }
    }

    /**
     * Asks for the archive password. An empty answer clears the stored password and only shows a
     * message. A non-empty one is stored and starts a new ExtractTask for the same list and open
     * flag.
     */
    private void promptPassword(final ArrayList<ComicEntry> list, final boolean openAfterExtract) {
        String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper2.showPasswordPromptDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new ResultCallback2<String>() {
            @Override
            public void run(final String newPass) {
                try {
                    if (TextUtils.isEmpty(newPass)) {
                        password = "";
                        ToastUtil.show(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                    } else {
                        password = newPass;
                        extractTask = new ExtractTask(openAfterExtract);
                        extractTask.setSelected(list);
                        extractTask.startTask((Void) null);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Debounces typing. Any pending run or running task is cancelled, the query is stored, and
     * searchRunnable is posted to run 500 ms later on the main thread through filterEdit's
     * handler.
     */
    private synchronized void startSearch(String query) {
        stopSearch(true);
        this.searchQuery = query;
        filterEdit.postDelayed(searchRunnable, 500);
        searchRunning.set(true);
    }

    /**
     * Removes a pending runnable and cancels the running task. The argument is passed to
     * cancelFilter as its keep-results flag.
     */
    private synchronized void stopSearch(boolean cancel) {
        filterEdit.removeCallbacks(searchRunnable);
        if (searchTask != null) {
            searchTask.cancelFilter(cancel);
            searchTask = null;
        }
        searchRunning.set(false);
    }

    /**
     * The lock is created once and is not reference-counted, so a single release frees it however
     * many times it was acquired.
     */
    synchronized private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn)
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, logTag);
            else
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        wakeLockHeld.set(true);
    }

    /**
     * The lock object is dropped after release, so the next acquire builds a new one with the
     * current keepScreenOn choice.
     */
    synchronized private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        wakeLockHeld.set(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtil.isUsingLightTheme(context);
        setContentView(R.layout.zipfile_browser_horz_address_dialog);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        try {
            // The original mode is kept so onStop can restore it. STATE_UNCHANGED keeps opening
            // the dialog from changing the keyboard state.
            originalSoftInputMode = getWindow().getAttributes().softInputMode;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        thumbNail = FileThumbNail.create(context);

        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        // get components
        listView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView)findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);

        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        searchListView = (ListView) findViewById(R.id.searchListview);

        pathHorzSv = (HorizontalScrollView)findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout)findViewById(R.id.pathContainerLayout);
        pathInfoLayout = findViewById(R.id.pathInfoLayout);

        filterIconIv = (ImageView)findViewById(R.id.filterIconIv);

        unzipFolderTv = (TextView)findViewById(R.id.unzipFolderTv);
        chooseFolderBtn = (Button)findViewById(R.id.unzipFolderBtn);
        unzipFolderLayout = (ViewGroup)findViewById(R.id.unzipFolderLayout);

        useCurrentFolderTv = (TextView)findViewById(R.id.useCurrentFolderTv);
        useCurrentFolderChk = (CheckBox)findViewById(R.id.useCurrentFolderChk);
        useCurrentFolderChk.setOnClickListener(this);
        defaultTextColors = useCurrentFolderTv.getTextColors();

        bottomOptLayout = (ViewGroup)findViewById(R.id.bottomOptLayout);

        progressLayout = (ViewGroup)findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);

        progressContainer = (ViewGroup)findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);

        progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progress1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progress2 = (ProgressBar) findViewById(R.id.progress2);

        okBtn = (Button)findViewById(R.id.okBtn);
        cancelBtn = (Button)findViewById(R.id.cancelBtn);
        selectAllBtn = (ImageButton)findViewById(R.id.selectAllBtn);
        unselectBtn  = (ImageButton)findViewById(R.id.unSelectBtn);
        charsetTv = (TextView)findViewById(R.id.charsetTv);
        encodingSpinner = (Spinner)findViewById(R.id.spinner);

        filterInputLayout = findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(View.GONE);
        filterEdit = (EditText)findViewById(R.id.filterEd);
        filterDelIv = (ImageView)findViewById(R.id.filterDelIv);

        try {
            TypedValue value = new TypedValue();
            // The progress backdrop gets the theme's window background color, so the list does not
            // show through while loading.
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)) {
                int bgColor = value.data;
                progressBackView.setBackgroundColor(bgColor);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // spinner
        final ArrayList<String> encList = new ArrayList<>();
        ArrayAdapter<String> encAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, encList);
        encAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        List<String> encodingNames = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        encList.addAll(encodingNames);

        encodingSpinner.setAdapter(encAdapter);

        // Fires only on a real change of position. The new charset is taken from the text inside
        // the item's parentheses, the cache is cleared, and the root is reloaded with name
        // decoding on. An open search is collapsed because its results came from the old names.
        encodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (encodingIndex != position) {
                    encodingIndex = position;
                    encoding = ZipPreference.extractInsideParentheses((String) encodingSpinner.getSelectedItem());

                    allEntries.clear();
                    navigateTo("", true);
                    if (isSearchOpen())
                        searchView.onActionViewCollapsed();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selects the first item whose text contains the current encoding name, or the first item
        // when none does.
        int encIdx = 0;
        for (int i = 0; i < encodingNames.size(); i++) {
            if (encodingNames.get(i).contains(encoding)) {
                encIdx = i;
                break;
            }
        }
        encodingIndex = encIdx;
        encodingSpinner.setSelection(encIdx);

        // work dir
        String path = AppPrefs.getStringPref(context, "Pref_ZipPreview_WorkDir");
        // A missing, non-directory or read-only saved folder falls back to a Temp folder on
        // external storage. resolveFile creates that folder when extraction starts.
        if (path == null || path.length() == 0) {
            path = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File f = new File(path);
            if (!f.exists() || !f.isDirectory() || !f.canWrite())
                path = Environment.getExternalStorageDirectory() + "/Temp";
        }
        workDir = new File(path);
        unzipFolderTv.setText(workDir.getAbsolutePath());

        setupLists();

        if (lightTheme) {
            selectAllBtn.setImageResource(R.drawable.selectall_48_black);
            unselectBtn.setImageResource(R.drawable.deselect_48_black);
        }
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        unselectBtn.setOnClickListener(this);
        chooseFolderBtn.setOnClickListener(this);
        pathInfoLayout.setOnClickListener(this);

        toolbar.setTitle(title);
        setupToolbar();

        // The folder beside the archive takes its name from ArchiveFileUtil and is made unique
        // within the archive's parent by FileUtil. It is not created until extraction needs it.
        extractDir = archiveFile.getParentFile();
        String folderName = ArchiveFileUtil.splitArchiveFileNameExceptExt(archiveFile.getName());
        folderName = FileUtil.getUniqueFolderName(folderName, extractDir);
        extractDir = new File(extractDir, folderName);

        useCurrentFolderChk.setChecked(AppSettings.getInstance().useCurrentFolder);
        if (AppSettings.getInstance().useCurrentFolder) {
            useCurrentFolderTv.setTextColor(ColorUtil.getAccentColor(context, 0xFF80BF00));

            unzipFolderTv.setTextColor(defaultTextColors);
        } else {
            unzipFolderTv.setTextColor(ColorUtil.getAccentColor(context, 0xFF80BF00));

            useCurrentFolderTv.setTextColor(defaultTextColors);
        }
        useCurrentFolderTv.setText(extractDir.getAbsolutePath());
        useCurrentFolderTv.setSelected(true);

        try {
            // Closes any reader already open before opening the archive again.
            if (archiveReader != null) {
                archiveReader.close();
            }
            archiveReader = new ArchiveReader(archiveFile);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.length() > 0)
                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
            resultCallback.run(Boolean.FALSE);
            dismiss();
            return;
        }

        mediaReceiver = new MediaEventReceiver();
        // The overload that takes receiver flags exists from API 33. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        else
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);

        setupLayoutListener();
        setOnCancelListener(this);
        navigateTo("", false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.cancelTask();
                extractTask = null;
                return true;
            }

            if (isSearchOpen()) {
                searchView.onActionViewCollapsed();
                return true;
            }

            if (closeActionMode())
                return true;

            if (fileAdapter.getCount() > 0) {
                ComicEntry entry = (ComicEntry) fileAdapter.getItem(0);
                if (entry != null && "..".equals(entry.path)) {
                    navigateTo(entry.getParentPath(), false);
                    return true;
                }
            }
            if (!backPressedOnce) {
                backPressedOnce = true;
                ToastUtil.show(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any other key clears the pending back-to-close state.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        stopSearch(true);

        if (archiveReader != null) {
            archiveReader.close();
        }

        if (extractTask != null) {
            extractTask.cancelTask();
            extractTask = null;
        }

        if (fileAdapter != null)
            fileAdapter.cancelLoad(true);
        if (searchAdapter != null)
            searchAdapter.cancelLoad(true);

        allEntries.clear();

        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        if (wakeLockHeld.get())
            releaseWakeLock();

        try {
            getWindow().setSoftInputMode(originalSoftInputMode);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        removeLayoutListener();

        if (refreshNeeded) {
            refreshNeeded = false;
            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.RefreshFileBrowser));
        }
    }

    /**
     * path is archive-relative, with "" for the root. The old adapter's load is cancelled so its
     * task discards its result. The select buttons stay disabled until the new ListLoadTask's
     * onPostExecute enables them again.
     */
    public void navigateTo(String path, boolean decodeNames) {
        backPressedOnce = false;

        if (fileAdapter != null)
            fileAdapter.cancelLoad(true);

        selectAllBtn.setClickable(false);
        unselectBtn.setClickable(false);

        try {
            // The address bar expects an absolute-looking path, so "a/b/" is shown as "/a/b/".
            updateAddressBar(!path.startsWith("/") ? "/" + path : path);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        fileAdapter = new FileAdapter(path);

        activeAdapter = fileAdapter;
        listView.setAdapter(fileAdapter);

        new ListLoadTask(listView, fileAdapter, decodeNames).startTask((Void) null);
    }

    /**
     * Safe to call before setupLayoutListener has run, because decorView is still null then.
     */
    private void removeLayoutListener() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    // Hides the bottom options while the soft keyboard takes up more than a quarter of the screen
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (decorView == null)
                return;
            try {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                // Keyboard height is the screen height minus the visible frame, with the status
                // bar added back in. With a 2000 px screen, top 60, status bar 60 and bottom 1200,
                // the result is 800, which is above the 500 limit, so the keyboard counts as
                // shown.
                final int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                final int keypadHeight = screenHeight - (r.bottom - (r.top - statusBarHeight));
                boolean shown = (keypadHeight > screenHeight / 4);

                // Visibility changes only when the keyboard state flips, not on every layout pass.
                if (keyboardShown != shown) {
                    if (shown) {
                        bottomOptLayout.setVisibility(View.GONE);
                    } else {
                        bottomOptLayout.setVisibility(View.VISIBLE);
                    }
                }
                keyboardShown = shown;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };
}
