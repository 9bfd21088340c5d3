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
import android.graphics.Color;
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
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuItemCompat;

import archive2.ArchiveBase;
import archive2.RarArchive;
import archive2.SevenZipArchive;

import comic.ComicEntry;

import app.notes.DelimitedSplitter;
import app.dialog.DialogHelper2;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;

import dialog.ResultCallback2;

import prefs.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.ServiceHelper2;
import org.test.flashtest.util.ArchiveFileUtil;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * One instance serves one archive: show() fills the archive fields, onCreate builds the UI and
 * lists the root, and the dialog itself handles the button clicks and the cancel event.
 */
public class SevenZipPreviewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Also used as the wake lock tag in acquireWakeLock.
     */
    public final String logTag = "zipper:SevenZipPreviewDialog";
    private String archiveTitle;
    private File archiveFile;
    /**
     * Numeric type code from show(). It selects the listing mode, the extraction mode, whether the
     * charset spinner appears, and whether a listing failure closes the dialog.
     */
    public int archiveType;
    /**
     * Passed to listZip and extractSelected. It is replaced when the spinner selection changes,
     * and for type 80 it is also saved as the app-wide zip encoding when the user confirms an
     * extraction.
     */
    private String charsetName;
    /**
     * Invoked with null when the user cancels or storage is removed, and with false when listing
     * fails for type codes 80, 93 or 35.
     */
    private ResultCallback2 resultCallback;

    /**
     * Set by the first back press at the archive root so that a second press closes the dialog.
     * Navigation, list taps and any non-back key release clear it.
     */
    private boolean backPressedOnce;
    protected SearchView searchView;
    protected ActionMode actionMode;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathContainer;
    private Spinner charsetSpinner;
    private ListView fileListView, searchListView;
    protected MenuItem searchMenuItem;

    private FileBrowseAdapter fileAdapter;
    private SearchListAdapter searchAdapter;
    /**
     * Extraction target when the "use current folder" box is unchecked. It comes from the saved
     * preference or from external storage plus "/Temp", and ExtractTask creates it if it is
     * missing.
     */
    private File workDir;

    /**
     * Last text handled by the search listener. A callback carrying the same text is ignored, and
     * leaving search mode resets it to "" so the next query always runs.
     */
    private String filterText = "";
    /**
     * Query read by searchRunnable when the delayed search fires, and by SearchListAdapter to
     * colour the matched part of each name.
     */
    private String searchQuery = "";
    /**
     * Set to true when a delayed search is scheduled and back to false by cancelSearch.
     */
    private AtomicBoolean searchPending = new AtomicBoolean(false);

    /**
     * Created lazily in acquireWakeLock and set to null again by releaseWakeLock. Because it is
     * not reference counted, one release ends it however often it was acquired.
     */
    private PowerManager.WakeLock wakeLock;
    private Context context;
    private MediaEventReceiver mediaReceiver;
    private TextView useCurrentFolderText, unzipFolderText;
    private LayoutInflater layoutInflater;
    private SimpleDateFormat dateFormat;
    private ExtractTask extractTask;
    private SearchTask searchTask;
    /**
     * Adapter of the list on screen, either fileAdapter or searchAdapter. The OK, select-all and
     * unselect buttons and the action-mode title all act on it, so it must be repointed whenever
     * the visible list changes.
     */
    private FileListAdapter currentAdapter = null;
    private FileThumbNail thumbnailHelper;
    private CheckBox useCurrentFolderCheck;
    private Button unzipFolderButton, okButton, cancelButton;
    private ImageButton selectAllButton, unselectButton;
    private ViewGroup progressLayout, progressContainer, progressBackView;
    private TextView progressInfoText1, progressInfoText2;
    private ProgressBar progressBar1, progressBar2;
    private TextView emptyView;
    private String password = "";
    /**
     * Folder next to the archive whose unique name comes from the archive name, computed in
     * onCreate. It is the extraction target while useCurrentFolderCheck is checked.
     */
    private File checkedExtractFolder;
    private Toolbar toolbar;
    private ViewGroup unzipFolderLayout, bottomOptLayout;
    private CardView pathInfoCard;
    private ViewSwitcher viewSwitcher;
    private ImageView filterIconView, filterClearView;
    private ColorStateList defaultTextColors;
    private EncodingCheckerTask encodingTask;
    private TextView charsetText;
    private int charsetIndex;
    /**
     * Becomes true when a 7-zip listing of type 82, 92 or 128 fails within two seconds. After
     * that, later listings go straight to listWithRar, extraction uses extractWithRar, and onStop
     * also stops UnRar.
     */
    private boolean useRarBackend = false;
    /**
     * Set in onStop. searchRunnable, SearchTask and the encoding callback check it, so no search
     * starts and no viewer opens once the dialog has stopped.
     */
    private boolean stopped = false;
    /**
     * Set after a successful extraction into checkedExtractFolder. onStop consumes it to post one
     * RefreshFileBrowser event.
     */
    private boolean refreshNeeded = false;
    /**
     * Selects FULL_WAKE_LOCK when true and PARTIAL_WAKE_LOCK otherwise, at the moment the lock is
     * first created.
     */
    private boolean useFullWakeLock = true;
    private boolean lightTheme;
    private View decorView;
    /**
     * Measured in registerLayoutListener and added back in layoutListener's keyboard-height
     * calculation.
     */
    private int statusBarHeight;
    /**
     * Last keyboard state seen by layoutListener, so the bottom bar is only shown or hidden when
     * the state changes.
     */
    private boolean keyboardVisible;

    /**
     * The window's soft input mode before onCreate switched it to ADJUST_NOTHING; onStop restores
     * it.
     */
    private int savedSoftInputMode = 0;

    /**
     * Calls removeLayoutListener first, so calling this again never attaches layoutListener twice.
     * It reads statusBarHeight before the listener can fire. Failures are only logged, which
     * leaves the bottom bar always visible.
     */
    private void registerLayoutListener() {
        try {
            statusBarHeight = ScreenUtil.getStatusBarHeight(context);
            removeLayoutListener();
            decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    // Hides the bottom option bar while the soft keyboard is shown
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Treats a large gap between the screen height and the visible window frame as an open
        // soft keyboard, and hides the bottom option bar so it does not crowd the list while
        // typing a search.
        public void onGlobalLayout() {
            if (decorView != null) {
                try {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                    // Worked example: display 2000 px, status bar 60, visible frame top 60 and
                    // bottom 1200 gives 2000 - (1200 - 0) = 800 px. With the keyboard closed the
                    // bottom is 2000, which gives 0.
                    int keyboardHeight = displayHeight - (rect.bottom - (rect.top - statusBarHeight));
                    // The threshold is a quarter of the display: 800 > 500 counts as visible,
                    // while small insets such as a navigation bar stay below it.
                    boolean isVisible = keyboardHeight > displayHeight / 4;
                    // Comparing with the previous state avoids changing visibility on every layout
                    // pass; only a transition toggles the bar.
                    if (keyboardVisible != isVisible) {
                        if (isVisible) {
                            bottomOptLayout.setVisibility(View.GONE);
                        } else {
                            bottomOptLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    keyboardVisible = isVisible;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    };

    /**
     * Only stores the context and creates the date format and the empty entries list. Views do not
     * exist until onCreate runs during show(). entries must exist here because onStop and the
     * charset spinner clear it.
     */
    public SevenZipPreviewDialog(Context context) {
        super(context);
        this.context = context;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        entries = new ArrayList<ComicEntry>();
    }

    /**
     * Builds the initial root adapter and the search adapter and wires their taps. navigateTo
     * replaces fileAdapter on every folder change, so the listeners read the fileAdapter field at
     * tap time rather than keeping the first instance.
     */
    private void setupLists() {
        fileAdapter = new FileBrowseAdapter("");
        currentAdapter = fileAdapter;
        fileListView.setAdapter(fileAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressedOnce = false;
                // Guards against taps that arrive while the adapter has just been reset and
                // emptied by navigateTo.
                if (fileAdapter.getCount() > 0) {
                    final ComicEntry entry = (ComicEntry) fileAdapter.getItem(position);
                    if (entry != null) {
                        // In action mode a tap only toggles the file's check, or is swallowed for
                        // a folder, so a folder cannot be entered while a selection is open.
                        if (fileAdapter.toggleIfActionMode(entry)) {
                            return;
                        }
                        if (entry.folder) {
                            // The ".." row is created by ListTask with the parent path; any other
                            // folder's name is its archive path ending in "/", which is the form
                            // navigateTo and ListTask filter by.
                            if ("..".equals(entry.name)) {
                                navigateTo(entry.getParentPath());
                            } else {
                                navigateTo(entry.name);
                            }
                        } else {
                            // Chooses the destination the same way ExtractTask.onPreExecute does,
                            // so the confirmation shows the folder that will actually receive the
                            // file.
                            String path;
                            if (useCurrentFolderCheck.isChecked()) {
                                path = checkedExtractFolder.getAbsolutePath();
                            } else {
                                path = workDir.getAbsolutePath();
                            }
                            String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), path) + ")";
                            DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                                @Override
                                public void run(Boolean b) {
                                    if (b != null) {
                                        if (b) {
                                            // Any running extraction is cancelled and dropped
                                            // first, because all tasks share the progress views,
                                            // the wake lock and the extractTask field.
                                            if (extractTask != null) {
                                                extractTask.cancelExtract();
                                                extractTask = null;
                                            }
                                            // A locked entry with no stored password goes through
                                            // the password prompt, which starts the task itself
                                            // with openAfterExtract true. Once a password is
                                            // stored it is reused without asking.
                                            if (entry.locked) {
                                                if (TextUtils.isEmpty(password)) {
                                                    ArrayList<ComicEntry> targets = new ArrayList<ComicEntry>();
                                                    targets.add(entry);
                                                    askPasswordAndExtract(targets, true);
                                                    return;
                                                }
                                            }
                                            ArrayList<ComicEntry> targets = new ArrayList<ComicEntry>();
                                            targets.add(entry);
                                            // true asks the task to open the extracted file when
                                            // done; this only applies because the target list
                                            // holds exactly one entry.
                                            extractTask = new ExtractTask(true);
                                            extractTask.setTargets(targets);
                                            extractTask.startTask(new Void[]{null});
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }

        });
        // A long press checks or unchecks a file and opens action mode; folders are ignored.
        // Returning true consumes the event so no ordinary click follows.
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (fileAdapter != null) {
                    final ComicEntry entry = (ComicEntry) fileAdapter.getItem(position);
                    if (entry != null) {
                        fileAdapter.toggleAndStartAction(entry);
                    }
                }
                return true;
            }
        });
        searchAdapter = new SearchListAdapter();
        searchListView.setAdapter(searchAdapter);
        // SearchTask adds only non-folder entries, so search rows have no folder branch: a tap
        // always offers to extract and open that file.
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                backPressedOnce = false;
                if (searchAdapter.getCount() > 0) {
                    final ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        if (searchAdapter.toggleIfActionMode(entry)) {
                            return;
                        }
                        String path;
                        if (useCurrentFolderCheck.isChecked()) {
                            path = checkedExtractFolder.getAbsolutePath();
                        } else {
                            path = workDir.getAbsolutePath();
                        }
                        String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), path) + ")";
                        DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                            @Override
                            public void run(Boolean b) {
                                if (b != null) {
                                    if (b) {
                                        if (extractTask != null) {
                                            extractTask.cancelExtract();
                                            extractTask = null;
                                        }
                                        if (entry.locked) {
                                            if (TextUtils.isEmpty(password)) {
                                                ArrayList<ComicEntry> targets = new ArrayList<ComicEntry>();
                                                targets.add(entry);
                                                askPasswordAndExtract(targets, true);
                                                return;
                                            }
                                        }
                                        ArrayList<ComicEntry> targets = new ArrayList<ComicEntry>();
                                        targets.add(entry);
                                        extractTask = new ExtractTask(true);
                                        extractTask.setTargets(targets);
                                        extractTask.startTask(new Void[]{null});
                                    }
                                }
                            }
                        });
                    }
                }
            }

        });
        // Same long-press rule as the browse list, applied to the search adapter's rows.
        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    final ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        searchAdapter.toggleAndStartAction(entry);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Renders search hits with the query coloured in the name and a selection checkbox. Its items
     * are replaced only by SearchTask.onPostExecute.
     */
    private class SearchListAdapter extends FileListAdapter implements View.OnClickListener {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder vh;
            if (convertView == null) {
                v = (ViewGroup) layoutInflater.inflate(R.layout.zipfile_browser_item, parent, false);
                vh = new ViewHolder();
                vh.icon = (ImageView) v.findViewById(R.id.file_icon);
                vh.sizeView = (TextView) v.findViewById(R.id.file_size);
                vh.nameView = (TextView) v.findViewById(R.id.file_name);
                vh.infoView = (TextView) v.findViewById(R.id.file_info);
                vh.lockIcon = (ImageView) v.findViewById(R.id.lockIv);
                vh.checkBox = (CheckBox) v.findViewById(R.id.file_selchk);
                v.setTag(vh);
            } else {
                v = (ViewGroup) convertView;
                vh = (ViewHolder) v.getTag();
            }
            final ComicEntry entry = (ComicEntry) getItem(position);
            if (entry != null) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(entry.name);
                if (searchQuery.length() >= 0) {
                    int foregroundColor = 0xff009688;
                    // When the trimmed, lowercased searchQuery is not found in the lowercased
                    // name, no span is set. Otherwise its last occurrence is colored.
                    String highlightQuery = searchQuery.trim().toLowerCase();
                    // Worked example: name "Photos/Cat.JPG" and searchQuery " cat " give
                    // highlightQuery "cat". lastIndexOf in "photos/cat.jpg" is 7, so the span
                    // covers characters 7 to 10, which is "Cat".
                    int colorStart = entry.name.toLowerCase().lastIndexOf(highlightQuery);
                    if (colorStart >= 0) {
                        ForegroundColorSpan fcspan = new ForegroundColorSpan(foregroundColor);
                        ssb.setSpan(fcspan, colorStart, colorStart + highlightQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                vh.nameView.setText(ssb);
                // -1 marks a media type not computed yet. The result is cached on the entry, so
                // later rebinds of the row skip the extension lookup.
                if (entry.mediaType == -1) {
                    entry.mediaType = getMediaTypeFromName(entry.path);
                }
                vh.sizeView.setText(entry.sizeText);
                vh.sizeView.setVisibility(View.VISIBLE);
                vh.infoView.setText(entry.infoText);
                vh.infoView.setVisibility(View.VISIBLE);
                vh.checkBox.setVisibility(View.VISIBLE);
                vh.checkBox.setChecked(entry.checked);
                // The row position is stored on the checkbox so the shared onClick can find the
                // entry. It is rewritten on every bind because rows are recycled.
                vh.checkBox.setTag(position);
                vh.checkBox.setOnClickListener(this);
                thumbnailHelper.setImageDrawable(vh.icon, entry.mediaType);
                if (entry.locked) {
                    vh.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.lockIcon.setVisibility(View.GONE);
                }
            }
            return v;
        }

        /**
         * Copies the checkbox state into the entry. Action mode opens with the first check and
         * closes when none remain, and closing it also unchecks the current adapter's items.
         */
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.file_selchk) {
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    final ComicEntry entry = (ComicEntry) getItem(pos);
                    if (entry != null) {
                        entry.checked = ((CheckBox) v).isChecked();
                        // Counts checked files across the whole result list, not just the rows on
                        // screen.
                        int countChecked = countCheckedFiles();
                        if (countChecked > 0) {
                            if (actionMode == null) {
                                startActionMode(SearchListAdapter.this);
                            }
                        } else {
                            if (actionMode != null) {
                                clearActionMode();
                            }
                        }
                        updateSelectionTitle(countChecked);
                    }
                }
            }
        }

    }

    /**
     * The unzip menu item reuses okButton's click path, so both routes apply the same checks and
     * confirmation. The search view's listeners drive setSearchMode and the delayed search.
     */
    private void setupToolbar() {
        if (lightTheme) {
            toolbar.setBackgroundColor(0xffebebeb);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_unzip) {
                    okButton.performClick();
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);

        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Both text change and submit land here. Matching filterText drops a repeated callback
            // with unchanged text, and any selection is cleared because the visible list is about
            // to change.
            private void handleQuery(String newText) {
                String queryValue = newText.toString();
                if (queryValue.equals(filterText)) {
                    return;
                }
                filterText = queryValue;
                clearActionMode();
                // Empty text returns to the browse list, which cancels any search, yet startSearch
                // still schedules one. For an empty query SearchTask empties the search results.
                if (TextUtils.isEmpty(queryValue)) {
                    setSearchMode(false);
                } else {
                    setSearchMode(true);
                }
                startSearch(queryValue);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                handleQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                handleQuery(query);
                return true;
            }
        });
        // Collapsing the search action view always returns to the browse list and cancels any
        // pending search.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtil.i("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
                setSearchMode(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtil.i("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                setSearchMode(false);
                return true;
            }
        });
    }

    /**
     * True only while the search view exists and is expanded. Back-key handling and
     * post-extraction refresh use it to decide whether the search list is in play.
     */
    private synchronized boolean isSearchExpanded() {
        return searchView != null && !searchView.isIconified();
    }

    /**
     * Rebuilds the breadcrumb row. Each non-empty segment adds a File for the path accumulated so
     * far, an empty segment before any crumb adds a root "/" crumb, and the row always ends up
     * with at least the root.
     */
    private void updatePathBar(String absolutePath) {
        pathContainer.removeAllViews();//first of all,remove All views
        ArrayList<File> pathList = new ArrayList<File>();
        if (absolutePath.length() > 0) {
            StringBuilder sb = new StringBuilder();
            String delimit = "/";
            DelimitedSplitter ds = new DelimitedSplitter(absolutePath, delimit);
            while (ds.hasMoreTokens()) {
                String name = ds.nextToken();
                if (StringUtils.isNotNull(name)) {
                    if (sb.length() > 0) {
                        pathList.add(new File(sb + "/" + name));
                    } else {
                        pathList.add(new File(name));
                    }
                } else {
                    if (pathList.size() == 0) {
                        pathList.add(new File("/"));
                    }
                }
                // The accumulator grows even for empty segments, so later crumbs keep the leading
                // "/" of an absolute path.
                sb.append("/" + name);
            }
        }
        if (pathList.size() == 0) {
            pathList.add(new File("/"));
        }

        LayoutInflater infater = LayoutInflater.from(getContext());

        // Converts a crumb's absolute File path back to the archive-relative form: "/a/b" becomes
        // "a/b/", and the root "/" becomes "", which lists the archive root.
        final View.OnClickListener menuListner = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getTag() != null && v.getTag() instanceof File) {
                    File f = (File) v.getTag();
                    String path = f.getPath();
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    if (path.length() > 0 && !path.endsWith("/")) {
                        path += "/";
                    }
                    navigateTo(path);
                }
            }
        };

        for (int i = 0; i < pathList.size(); i++) {
            File file = pathList.get(i);
            View itemV = infater.inflate(R.layout.file_browser_include_address_item, null);
            ImageView rightArrowIv = (ImageView) itemV.findViewById(R.id.rightArrowIv);
            ImageView iconIv = (ImageView) itemV.findViewById(R.id.iconIv);
            TextView nameTv = (TextView) itemV.findViewById(R.id.nameTv);

            String fileName = file.getName();
            if (TextUtils.isEmpty(fileName)) {	// the root path has an empty name
                fileName = file.getPath();
            }
            nameTv.setText(fileName);
            iconIv.setVisibility(View.GONE);
            // The first crumb has no leading arrow.
            if (i == 0) {
                rightArrowIv.setVisibility(View.GONE);
            }

            itemV.setTag(file);
            itemV.setOnClickListener(menuListner);
            // The last crumb is the current folder and is drawn in a distinct colour.
            if (i == pathList.size() - 1) {
                nameTv.setTextColor(0xff3c9b6f);
            }

            UIControlUtil.viewBackGroundSelector(itemV, getContext());
            pathContainer.addView(itemV);
        }
        // Posting defers the scroll until the new crumbs have been laid out, so the deepest folder
        // ends up in view.
        pathScrollView.post(new Runnable() {
            @Override
            public void run() {
                pathScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Returns true only when an action mode was actually ended, which lets the back key stop at
     * that step. It also unchecks the current adapter's items.
     */
    private boolean clearActionMode() {
        boolean rtn = false;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            rtn = true;
            if (currentAdapter != null) {
                currentAdapter.clearCheckedItems();
            }
        }
        return rtn;
    }

    /**
     * Synchronized with acquireWakeLock so the lock field is never released and recreated at the
     * same moment. Safe to call when no lock is held.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Does nothing before registerLayoutListener has stored decorView.
     */
    private void removeLayoutListener() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * An empty answer clears the stored password and only shows a hint; nothing is extracted. A
     * non-empty answer is kept for later extractions and starts a new ExtractTask with the same
     * targets.
     */
    private void askPasswordAndExtract(final ArrayList<ComicEntry> targets, final boolean openAfterExtract) {
        String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper2.showPasswordPromptDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new ResultCallback2<String>() {
            @Override
            public void run(String string) {
                try {
                    if (TextUtils.isEmpty(string)) {
                        password = "";
                        ToastUtil.show(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                    } else {
                        password = string;
                        extractTask = new ExtractTask(openAfterExtract);
                        extractTask.setTargets(targets);
                        extractTask.startTask(new Void[]{null});
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Stores a non-empty password and relists from the root. A listing that failed for a password
     * leaves entries empty, so the new ListTask lists the archive again using the password.
     */
    private void askPasswordAndList() {
        String msg = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        DialogHelper2.showPasswordPromptDialog(context, context.getString(R.string.title_inputpassword), msg, "", "", true, new ResultCallback2<String>() {
            @Override
            public void run(String string) {
                try {
                    if (TextUtils.isEmpty(string)) {
                        ToastUtil.show(context, context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                    } else {
                        password = string;
                        navigateTo("");
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Debounces typing: each call cancels the pending runnable and any running search, then
     * schedules a new one 500 ms out, so only a query left unchanged for half a second is
     * searched. filterEditText is only the view the runnable is posted on.
     */
    private synchronized void startSearch(String query) {
        cancelSearch(true);
        searchQuery = query;
        filterEditText.postDelayed(searchRunnable, 500);
        searchPending.set(true);
    }

    /**
     * Removes the pending runnable and stops any running SearchTask. addtodb is passed as
     * SearchTask's succeeded flag, and every call here passes true, so a stopped task never
     * overwrites the results list.
     */
    private synchronized void cancelSearch(boolean addtodb) {
        filterEditText.removeCallbacks(searchRunnable);
        if (searchTask != null) {
            searchTask.stop(addtodb);
            searchTask = null;
        }
        searchPending.set(false);
    }

    /**
     * Acquires without a timeout, so each ExtractTask must release the lock in onPostExecute or
     * onCancelled. The lock object is created once and reused.
     */
    private synchronized void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (useFullWakeLock) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, logTag);
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Fires after the debounce delay. Holding the dialog's lock keeps it from racing startSearch
     * and cancelSearch, and the stopped check keeps a search from starting after onStop.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (SevenZipPreviewDialog.this) {
                if (stopped) return;
                searchTask = new SearchTask();
                searchTask.startTask(new String[]{searchQuery});
            }
        }
    };

    /**
     * Opens a toolbar action mode with no menu items, used only to show the selection count.
     * Destroying it unchecks the given adapter's items, so ending selection always clears the
     * checks.
     */
    protected void startActionMode(FileListAdapter adapter) {
        if (actionMode == null) {
            toolbar.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                    if (adapter != null) {
                        adapter.clearCheckedItems();
                    }
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }
        if (adapter != null) {
            // The title is refreshed even when a mode was already open, which keeps it current
            // after select-all.
            updateSelectionTitle(adapter.countCheckedFiles());
        }
    }

    /**
     * Shows checked files over all rows of the current adapter; for example 3 checked files in a
     * folder with 12 rows, including folders and "..", shows "3/12".
     */
    private void updateSelectionTitle(int count) {
        if (actionMode != null) {
            if (currentAdapter != null) {
                actionMode.setTitle(count + "/" + currentAdapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * true shows child 1, the search list, and false shows child 0, the browse list. Work happens
     * only when the displayed child changes. Checks on the list being left are cleared before
     * currentAdapter moves to the other list.
     */
    private synchronized void setSearchMode(boolean viewChanged) {
        if (viewChanged) {
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchListView.setVisibility(View.VISIBLE);
                fileListView.setVisibility(View.GONE);
                if (currentAdapter != null) {
                    currentAdapter.clearCheckedItems();
                }
                currentAdapter = searchAdapter;
            }
        } else {
            if (viewSwitcher.getDisplayedChild() != 0) {
                // Leaving search also collapses the search view, resets filterText and cancels any
                // pending or running search.
                if (isSearchExpanded()) {
                    searchView.onActionViewCollapsed();
                }
                viewSwitcher.setDisplayedChild(0);
                searchListView.setVisibility(View.GONE);
                fileListView.setVisibility(View.VISIBLE);
                filterText = "";
                cancelSearch(true);
                if (currentAdapter != null) {
                    currentAdapter.clearCheckedItems();
                }
                currentAdapter = fileAdapter;
            }
        }
    }

    /**
     * Shared base of both lists. items is what the ListView shows; filteredItems is a staging list
     * filled by a background task and copied into items in onPostExecute. The visible data
     * therefore changes only where notifyDataSetChanged follows.
     */
    abstract class FileListAdapter extends BaseAdapter {
        /**
         * Set by reset and never cleared. ListTask polls it to abandon work, so resetting the old
         * adapter in navigateTo stops that adapter's listing.
         */
        protected boolean cancelRequested;

        /**
         * Always marks the adapter cancelled; clearAll also empties both lists.
         */
        public void reset(boolean clearAll) {
            cancelRequested = true;
            if (clearAll) {
                items.clear();
                filteredItems.clear();
            }
        }

        /**
         * Holds ComicEntry objects; the raw type is cast back in each method.
         */
        protected ArrayList items = new ArrayList(150);
        protected ArrayList<ComicEntry> filteredItems = new ArrayList<ComicEntry>(150);

        /**
         * Only files are checked, never folders or "..", so selection counts and extraction
         * targets contain files only.
         */
        public void checkAllFiles() {
            for (ComicEntry entry : (ArrayList<ComicEntry>) items) {
                if (entry.isFile()) {
                    entry.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        public void clearCheckedItems() {
            for (ComicEntry entry : (ArrayList<ComicEntry>) items) {
                if (entry.isFile()) {
                    entry.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Uses the text after the last dot and also passes the whole lowercased name.
         * "docs/readme.TXT" yields the extension "txt", while a name with no dot, or ending in a
         * dot such as "archive.", gives 0.
         */
        protected int getMediaTypeFromName(String name) {
            int type = 0;
            String lowerCaseValue = name.toLowerCase();
            int start = lowerCaseValue.lastIndexOf('.');
            if (start >= 0 && start < lowerCaseValue.length() - 1) {
                type = FileUtil.getMediaTypeFromExtension(lowerCaseValue.substring(start + 1), lowerCaseValue);
            }
            return type;
        }

        /**
         * Counts checked files over every item, so the OK button and the action-mode title see all
         * rows, not just the visible ones.
         */
        public int countCheckedFiles() {
            int count = 0;
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                ComicEntry entry = ((ComicEntry) iterator.next());
                if (entry.isFile() && entry.checked) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public int getCount() {
            int count = items.size();
            return count;
        }

        /**
         * Out-of-range positions return null; every caller checks for null.
         */
        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returns true whenever action mode is open, even for folders, which are not toggled;
         * callers then skip their normal tap handling.
         */
        protected boolean toggleIfActionMode(ComicEntry entry) {
            if (actionMode != null) {
                if (entry.isFile()) {
                    entry.checked = !entry.checked;
                    notifyDataSetChanged();
                    updateSelectionTitle(countCheckedFiles());
                }
                return true;
            }
            return false;
        }

        /**
         * Ignores null and folder entries but always returns true. The first toggled file opens
         * action mode with this adapter as the one to clear.
         */
        protected boolean toggleAndStartAction(ComicEntry entry) {
            if (entry != null && entry.isFile()) {
                entry.checked = !entry.checked;
                if (actionMode == null) {
                    startActionMode(FileListAdapter.this);
                }
                notifyDataSetChanged();
                updateSelectionTitle(countCheckedFiles());
            }
            return true;
        }
    }

    /**
     * One instance per visited folder; currentPath is the archive-relative base that ListTask
     * filters entries by.
     */
    private class FileBrowseAdapter extends FileListAdapter implements View.OnClickListener {
        private String currentPath;

        public FileBrowseAdapter(String path) {
            super();
            this.currentPath = path;
        }

        /**
         * Same check handling as the search adapter, but it counts checks on fileAdapter and
         * redraws so the row reflects the new state.
         */
        public void onClick(View v) {
            final int id = v.getId();
            if (id == R.id.file_selchk) {
                Integer pos = (Integer) v.getTag();
                if (pos != null) {
                    final ComicEntry entry = (ComicEntry) getItem(pos);
                    if (entry != null) {
                        entry.checked = ((CheckBox) v).isChecked();
                        int countChecked = fileAdapter.countCheckedFiles();
                        if (countChecked > 0) {
                            if (actionMode == null) {
                                startActionMode(FileBrowseAdapter.this);
                            }
                        } else {
                            if (actionMode != null) {
                                clearActionMode();
                            }
                        }
                        updateSelectionTitle(countChecked);
                        notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v;
            ViewHolder vh;
            if (convertView == null) {
                v = (ViewGroup) layoutInflater.inflate(R.layout.zipfile_browser_item, parent, false);
                vh = new ViewHolder();
                vh.icon = (ImageView) v.findViewById(R.id.file_icon);
                vh.sizeView = (TextView) v.findViewById(R.id.file_size);
                vh.nameView = (TextView) v.findViewById(R.id.file_name);
                vh.infoView = (TextView) v.findViewById(R.id.file_info);
                vh.lockIcon = (ImageView) v.findViewById(R.id.lockIv);
                vh.checkBox = (CheckBox) v.findViewById(R.id.file_selchk);
                v.setTag(vh);
            } else {
                v = (ViewGroup) convertView;
                vh = (ViewHolder) v.getTag();
            }
            final ComicEntry entry = (ComicEntry) getItem(position);
            if (entry != null) {
                vh.nameView.setText(entry.path);
                // Folders show no size and no checkbox, so they can only be opened, not selected,
                // from their row.
                if (entry.folder) {
                    vh.sizeView.setVisibility(View.INVISIBLE);
                    vh.infoView.setText(entry.infoText);
                    vh.infoView.setVisibility(View.VISIBLE);
                    vh.icon.setImageDrawable(thumbnailHelper.mFolderDrawable);
                    vh.checkBox.setVisibility(View.GONE);
                } else {
                    // -1 means not computed yet; the type is cached so each file's extension is
                    // looked up once.
                    if (entry.mediaType == -1) {
                        entry.mediaType = getMediaTypeFromName(entry.path);
                    }
                    vh.sizeView.setText(entry.sizeText);
                    vh.sizeView.setVisibility(View.VISIBLE);
                    vh.infoView.setText(entry.infoText);
                    vh.infoView.setVisibility(View.VISIBLE);
                    vh.checkBox.setVisibility(View.VISIBLE);
                    vh.checkBox.setChecked(entry.checked);
                    vh.checkBox.setTag(position);
                    vh.checkBox.setOnClickListener(this);
                    thumbnailHelper.setImageDrawable(vh.icon, entry.mediaType);
                }
                if (entry.locked) {
                    vh.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.lockIcon.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }

    /**
     * Marks the previous adapter cancelled, which stops its ListTask, and disables select-all and
     * unselect until the new listing ends. It then builds a fresh adapter for path, "" for the
     * root or a folder path ending in "/", and starts a ListTask. Entries are listed from the
     * archive only while the shared list is empty.
     */
    public void navigateTo(String path) {
        backPressedOnce = false;
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }

        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);

        String p = path;
        try {
            // The breadcrumb expects an absolute path, while the adapter keeps the relative path
            // unchanged.
            if (!p.startsWith("/")) {
                p = "/" + path;
            }
            updatePathBar(p);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        // A new adapter rather than a reused one means a late result from the cancelled task can
        // only land in the discarded adapter.
        fileAdapter = new FileBrowseAdapter(path);
        currentAdapter = fileAdapter;
        fileListView.setAdapter(fileAdapter);
        new ListTask(fileListView, fileAdapter).startTask(new Void[]{null});
    }

    class ViewHolder {
        ImageView icon;
        TextView nameView;
        TextView sizeView;
        TextView infoView;
        ImageView lockIcon;
        CheckBox checkBox;
    }

    /**
     * Closes the dialog and reports null when storage is ejected, removed, unmounted or shared,
     * unless the host Activity is already finishing.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            // Media broadcasts carry a file: data URI, and a filter without a matching data scheme
            // would not receive them.
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("ZipPreViewDialog", "Received MEDIA event: " + intent);
            if (SevenZipPreviewDialog.this.isShowing()) {
                // A null or non-Activity context also lets the dialog close; only a finishing
                // Activity skips it.
                if (SevenZipPreviewDialog.this.context == null || !(SevenZipPreviewDialog.this.context instanceof Activity) || (!((Activity) SevenZipPreviewDialog.this.context).isFinishing())) {
                    try {
                        SevenZipPreviewDialog.this.dismiss();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    resultCallback.run(null);
                }
            }
        }
    }

    /**
     * Fills the shared entries list from the archive if it is empty, then picks the direct
     * children of adapter.currentPath: folders first, then files, with ".." on top below the root.
     * onPostExecute publishes them or asks for a password.
     */
    private class ListTask extends CommonTask<Void, Void, Long> {
        ListView listView;
        FileBrowseAdapter adapter;
        /**
         * Backend result; 0 is success. onPostExecute prompts for a password on 20 or 21 and
         * closes the dialog on other failures for some type codes.
         */
        int resultCode = 0;
        /**
         * Raw records delivered by the onFilesListed callback. It stays null when the backend
         * fails before listing.
         */
        String rawNames[] = null;

        public ListTask(ListView listView, FileBrowseAdapter adapter) {
            super();
            this.listView = listView;
            this.adapter = adapter;
        }

        /**
         * Parses records of up to seven "|" fields: name, time, size, folder flag, info, locked
         * flag and sort key. Above 50000 records they keep backend order and those lacking a sort
         * key are dropped; otherwise they are sorted and missing parent folders are added.
         */
        private void listWithRar() {
            entries.clear();
            rawNames = null;
            ArrayList<String> tmpList = new ArrayList<String>();
            HashSet<String> tmpSet = new HashSet<String>();
            RarArchive rarArchive = new RarArchive();
            rarArchive.destDir = archiveFile.getParentFile().getAbsolutePath();
            rarArchive.password = password;
            try {
                boolean success = rarArchive.setArchive(archiveFile);
                if (!success) {
                    LogUtil.d("Zipper", "Rar 파일 목록 조회 실패");
                    return;
                }
                // The listener list belongs to the UnRar class, not this task, so it is cleared
                // first to keep another task's listener from receiving these callbacks.
                UnRar.clearListener();
                UnRar.addListener(new ISevenNotify() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFileStart(String fileName) {
                    }

                    @Override
                    public void onFileEnd(String fileName) {
                    }

                    @Override
                    public void onFilesListed(String[] fileNames) {
                        rawNames = fileNames;
                        // A navigation during listing sets cancelRequested, and the backend is
                        // told to stop as soon as names arrive.
                        if (adapter.cancelRequested) {
                            UnRar.cancelTask();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });
                // A non-zero result returns early, leaving entries empty; resultCode carries the
                // code to onPostExecute.
                resultCode = rarArchive.list();
                if (resultCode != 0) {
                    LogUtil.d("Zipper", "Failed to List (Rar)");
                    return;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                // Always detaches the listener and stops the backend, so a later list or extract
                // call starts from an idle state.
                try {
                    UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception e) {
                }
            }

            if (rawNames == null) {
                return;
            }

            try {
                // doInBackground runs off the UI thread, so the toast is posted through the
                // Activity.
                if (context instanceof Activity && context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.show(context, context.getString(R.string.sorting_file_list), Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            entries = new ArrayList<ComicEntry>(rawNames.length + 10);
            boolean sortSkip = false;
            // Above 50000 records the TreeSet sort and the parent-folder pass are skipped, trading
            // order and completeness for speed.
            if (rawNames.length > 50000) {
                sortSkip = true;
            }
            if (sortSkip) {
                for (int i = 0; i < rawNames.length; i++) {
                    if (adapter.cancelRequested) {
                        break;
                    }
                    String line = rawNames[i];
                    if (line == null || line.length() == 0) continue;
                    final ComicEntry entry = new ComicEntry();
                    String delim = "|";
                    DelimitedSplitter splitter = new DelimitedSplitter(line, delim);
                    int cnt = 0;
                    boolean sortKeyExist = false;
                    while (splitter.hasNext()) {
                        String path = splitter.nextElement();
                        // Field index decides the meaning. For example "docs/a.txt|0|2048|0|x|1|7"
                        // gives name docs/a.txt, size 2048 with its formatted text, a file, info
                        // "x", locked, and sort key 7.
                        switch (cnt) {
                            case 0:
                                entry.setName(path);
                                break;
                            case 1:
                                entry.timeValue = NumberUtil.parseLong(path);
                                break;
                            case 2:
                                entry.sizeBytes = NumberUtil.parseLong(path);
                                entry.sizeText = Formatter.formatFileSize(context, entry.sizeBytes);
                                break;
                            case 3:
                                // A folder flag of 1 makes the name end with "/", the form that
                                // path filtering and parent-folder lookups expect.
                                if (NumberUtil.parseInt(path) == 1) {
                                    entry.folder = true;
                                    if (!entry.name.endsWith("/")) {
                                        entry.name += "/";
                                    }
                                } else {
                                    entry.folder = false;
                                }
                                break;
                            case 4:
                                entry.infoText = path;
                                break;
                            case 5:
                                if (NumberUtil.parseInt(path) != 0) {
                                    entry.locked = true;
                                }
                                break;
                            case 6:
                                entry.sortKey = NumberUtil.parseInt(path);
                                sortKeyExist = true;
                                break;
                        }
                        cnt++;
                    }

                    // In this fast path only records reaching the seventh field are kept, since
                    // extraction selects entries by sort key.
                    if (sortKeyExist) {
                        entries.add(entry);
                    }
                }
            } else {
                // TreeSet orders whole record lines lexicographically, which groups entries by
                // path prefix, and drops exactly repeated lines.
                Set<String> sortedResult = new TreeSet<String>();
                for (int i = 0; i < rawNames.length; i++) {
                    sortedResult.add(rawNames[i]);
                }
                rawNames = null;
                Iterator<String> iter = sortedResult.iterator();
                while (iter.hasNext() && !adapter.cancelRequested) {
                    String line = iter.next();
                    if (line == null || line.length() == 0) continue;
                    final ComicEntry entry = new ComicEntry();
                    String delim = "|";
                    DelimitedSplitter splitter = new DelimitedSplitter(line, delim);
                    int cnt = 0;
                    while (splitter.hasNext()) {
                        String path = splitter.nextElement();
                        switch (cnt) {
                            case 0:
                                entry.setName(path);
                                break;
                            case 1:
                                entry.timeValue = NumberUtil.parseLong(path);
                                break;
                            case 2:
                                entry.sizeBytes = NumberUtil.parseLong(path);
                                entry.sizeText = Formatter.formatFileSize(context, entry.sizeBytes);
                                break;
                            case 3:
                                if (NumberUtil.parseInt(path) == 1) {
                                    entry.folder = true;
                                    if (!entry.name.endsWith("/")) {
                                        entry.name += "/";
                                    }
                                } else {
                                    entry.folder = false;
                                }
                                break;
                            case 4:
                                entry.infoText = path;
                                break;
                            case 5:
                                if (NumberUtil.parseInt(path) != 0) {
                                    entry.locked = true;
                                }
                                break;
                            case 6:
                                entry.sortKey = NumberUtil.parseInt(path);
                                break;
                        }
                        cnt++;
                    }

                    // add missing parent folder entries
                    tmpList.clear();
                    // Walks up from the entry: for "a/b/c.txt" it collects "a/b/" and then "a/",
                    // and stops when getParentPath returns "". The loop also stops at the first
                    // ancestor already in tmpSet, because everything above it was added earlier.
                    String newPath = getParentPath(entry.name);
                    while (newPath != null && newPath.length() > 0) {
                        String searchPath = newPath + "/";
                        if (tmpSet.contains(searchPath)) {
                            break;
                        }
                        tmpList.add(searchPath);
                        newPath = getParentPath(newPath);
                    }
                    if (tmpList.size() > 0) {
                        // Adding in reverse puts "a/" before "a/b/", so parents always precede
                        // their children in entries.
                        for (int i = tmpList.size() - 1; i >= 0; i--) {
                            ComicEntry cEntry = new ComicEntry(true, tmpList.get(i), "");
                            entries.add(cEntry);
                            tmpSet.add(tmpList.get(i));
                        }
                    }
                    // add returns false for a name already present, such as a folder synthesized
                    // earlier, so each path appears once and the first entry for it is kept.
                    if (tmpSet.add(entry.name)) {
                        entries.add(entry);
                    }
                }
                sortedResult.clear();
                tmpList.clear();
                tmpSet.clear();
            }
        }

        /**
         * Picks the listing call by type code: 86 lists in default mode with the password; 82, 92
         * and 128 go to listWithRar once useRarBackend is set, and otherwise list in flat mode
         * with the password; any other code lists with charsetName. Its records have six fields:
         * there is no locked flag, and the sort key is the sixth.
         */
        private void listWith7ZipBackend() {
            entries.clear();
            rawNames = null;
            ArrayList<String> tmpList = new ArrayList<String>();
            HashSet<String> tmpSet = new HashSet<String>();
            SevenZipArchive sevenZipArchive = new SevenZipArchive();
            sevenZipArchive.destDir = archiveFile.getParentFile().getAbsolutePath();

            try {
                boolean success = sevenZipArchive.setArchive(archiveFile);
                if (!success) {
                    LogUtil.d("Zipper", "7Zip 파일 목록 조회 실패");
                    return;
                }
                Un7Zip.clearListener();
                // The listener only collects the names; progress, file and error callbacks are
                // unused during listing.
                Un7Zip.addListener(new ISevenNotify() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFileStart(String fileName) {
                    }

                    @Override
                    public void onFileEnd(String fileName) {
                    }

                    @Override
                    public void onFilesListed(String[] fileNames) {
                        rawNames = fileNames;
                        if (adapter.cancelRequested) {
                            Un7Zip.cancelTask();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });
                // Start time for deciding whether a failure was fast enough to retry with the rar
                // backend.
                long startMillis = System.currentTimeMillis();
                resultCode = 0;
                if (archiveType == 86) {
                    resultCode = sevenZipArchive.listWithPassword(ArchiveBase.modeDefault, password);
                } else if (archiveType == 82 || archiveType == 92 || archiveType == 128) {
                    if (useRarBackend) {
                        listWithRar();
                        // listWithRar fills entries and rawNames itself; returning here skips the
                        // parsing below, although the finally block still resets Un7Zip.
                        return;
                    } else {
                        resultCode = sevenZipArchive.listWithPassword(ArchiveBase.modeFlat, password);
                        // 20 returns without a fallback, so onPostExecute asks for a password
                        // instead of retrying with another backend.
                        if (20 == resultCode) {
                            return;
                        }
                    }
                } else {
                    resultCode = sevenZipArchive.listZip(charsetName);
                }
                if (resultCode != 0) {
                    LogUtil.d("Zipper", "Failed to List (7zip)");
                    // a quick failure on a rar type falls back to the rar backend
                    if ((archiveType == 82 || archiveType == 92 || archiveType == 128) && (System.currentTimeMillis() - startMillis < 2000)) {
                        useRarBackend = true;
                        listWithRar();
                    }
                    return;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            if (rawNames == null) {
                return;
            }

            try {
                if (context instanceof Activity && context != null) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.show(context, context.getString(R.string.sorting_file_list), Toast.LENGTH_SHORT);
                        }
                    });
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            entries = new ArrayList<ComicEntry>(rawNames.length + 10);
            boolean sortSkip = false;
            if (rawNames.length > 50000) {
                sortSkip = true;
            }
            if (sortSkip) {
                for (int i = 0; i < rawNames.length; i++) {
                    if (adapter.cancelRequested) {
                        break;
                    }
                    String line = rawNames[i];
                    if (line == null || line.length() == 0) continue;
                    // Strips a leading slash so "/a/b.txt" becomes "a/b.txt", matching the
                    // relative path form used everywhere else; a lone "/" is left as it is.
                    if (line.charAt(0) == '/' && line.length() > 1) {
                        line = line.substring(1, line.length());
                    }
                    final ComicEntry entry = new ComicEntry();
                    String delim = "|";
                    DelimitedSplitter splitter = new DelimitedSplitter(line, delim);
                    int cnt = 0;
                    boolean sortKeyExist = false;
                    while (splitter.hasNext()) {
                        String path = splitter.nextElement();
                        switch (cnt) {
                            case 0:
                                entry.setName(path);
                                break;
                            case 1:
                                entry.timeValue = NumberUtil.parseLong(path);
                                break;
                            case 2:
                                entry.sizeBytes = NumberUtil.parseLong(path);
                                entry.sizeText = Formatter.formatFileSize(context, entry.sizeBytes);
                                break;
                            case 3:
                                if (NumberUtil.parseInt(path) == 1) {
                                    entry.folder = true;
                                    if (!entry.name.endsWith("/")) {
                                        entry.name += "/";
                                    }
                                } else {
                                    entry.folder = false;
                                }
                                break;
                            case 4:
                                entry.infoText = path;
                                break;
                            // Here the sixth field is the sort key, because this backend's records
                            // carry no locked flag.
                            case 5:
                                entry.sortKey = NumberUtil.parseInt(path);
                                sortKeyExist = true;
                                break;
                        }
                        cnt++;
                    }
                    // As in the rar fast path, records without a sort key cannot be extracted and
                    // are dropped.
                    if (sortKeyExist) {
                        entries.add(entry);
                    }
                }
            } else {
                Set<String> sortedResult = new TreeSet<String>();
                for (int i = 0; i < rawNames.length; i++) {
                    sortedResult.add(rawNames[i]);
                }
                rawNames = null;
                Iterator<String> iter = sortedResult.iterator();
                while (iter.hasNext() && !adapter.cancelRequested) {
                    String line = iter.next();
                    if (line == null || line.length() == 0) continue;
                    if (line.charAt(0) == '/' && line.length() > 1) {
                        line = line.substring(1, line.length());
                    }
                    final ComicEntry entry = new ComicEntry();
                    String delim = "|";
                    DelimitedSplitter splitter = new DelimitedSplitter(line, delim);
                    int cnt = 0;
                    while (splitter.hasNext()) {
                        String path = splitter.nextElement();
                        switch (cnt) {
                            case 0:
                                entry.setName(path);
                                break;
                            case 1:
                                entry.timeValue = NumberUtil.parseLong(path);
                                break;
                            case 2:
                                entry.sizeBytes = NumberUtil.parseLong(path);
                                entry.sizeText = Formatter.formatFileSize(context, entry.sizeBytes);
                                break;
                            case 3:
                                if (NumberUtil.parseInt(path) == 1) {
                                    entry.folder = true;
                                    if (!entry.name.endsWith("/")) {
                                        entry.name += "/";
                                    }
                                } else {
                                    entry.folder = false;
                                }
                                break;
                            case 4:
                                entry.infoText = path;
                                break;
                            case 5:
                                entry.sortKey = NumberUtil.parseInt(path);
                                break;
                        }
                        cnt++;
                    }
                    // add missing parent folder entries
                    tmpList.clear();
                    String newPath = getParentPath(entry.name);
                    while (newPath != null && newPath.length() > 0) {
                        String searchPath = newPath + "/";
                        if (tmpSet.contains(searchPath)) {
                            break;
                        }
                        tmpList.add(searchPath);
                        newPath = getParentPath(newPath);
                    }
                    if (tmpList.size() > 0) {
                        for (int i = tmpList.size() - 1; i >= 0; i--) {
                            ComicEntry cEntry = new ComicEntry(true, tmpList.get(i), "");
                            entries.add(cEntry);
                            tmpSet.add(tmpList.get(i));
                        }
                    }
                    if (tmpSet.add(entry.name)) {
                        entries.add(entry);
                    }
                }
                sortedResult.clear();
                tmpList.clear();
                tmpSet.clear();
            }
        }

        /**
         * Returns the parent without a trailing separator, or "" at the top: "a/b/c.txt" gives
         * "a/b", "a/b/" gives "a", and "a" gives "". The trailing separator is removed first so
         * folder names resolve the same way.
         */
        private String getParentPath(String path) {
            String pName = path;
            String delim = File.separator;
            if (pName.endsWith(delim)) {
                pName = pName.substring(0, pName.length() - 1);
            }
            int index = pName.lastIndexOf(delim);
            if (index != -1 && index != pName.length() - 1) {
                pName = pName.substring(0, index);
                return pName;
            }
            return "";
        }

        @Override
        protected Long doInBackground(Void... params) {
            ArrayList<ComicEntry> folders = new ArrayList<ComicEntry>();
            ArrayList<ComicEntry> files = new ArrayList<ComicEntry>();
            try {
                // Runs the listing at priority 7, above Thread.NORM_PRIORITY.
                Thread.currentThread().setPriority(7);
                try {
                    String base = adapter.currentPath;
                    // entries is shared by all navigations, so the archive is listed only the
                    // first time, or after a charset change or onStop has cleared it.
                    if (entries.size() == 0) {
                        listWith7ZipBackend();
                        // A navigation during listing drops the partial entries, so the next
                        // ListTask lists the archive again from scratch.
                        if (adapter.cancelRequested) {
                            entries.clear();
                            cancel(true);
                            return Long.valueOf(resultCode);
                        }
                    }
                    final int entriesCount = entries.size();
                    for (int i = 0; i < entriesCount && !adapter.cancelRequested; i++) {
                        ComicEntry entry = entries.get(i);
                        String entryPath = entry.getFullPath();
                        // At the root, an entry belongs when it has no separator, such as "a.txt",
                        // or its first separator is its last character, such as "a/". "a/b/" fails
                        // both tests.
                        if (base.length() == 0) {
                            String sepStr = File.separator;
                            if (entryPath.indexOf(sepStr, 0) == (entryPath.length() - 1) || (entryPath.lastIndexOf(sepStr) == -1)) {
                                if (!base.equals(entryPath)) {
                                    if (entry.isFolder()) {
                                        entry.setDisplayBase(base);
                                        folders.add(entry);
                                    } else {
                                        entry.setDisplayBase(base);
                                        files.add(entry);
                                    }
                                }
                            }
                        } else {
                            // Below the root, base gets a trailing "/". With base "a/", "a/b/"
                            // passes because its next "/" after the base is the last character,
                            // "a/c.txt" passes because its last "/" is the base's own, and
                            // "a/b/c.txt" fails both tests. The folder "a/" itself passes but is
                            // removed by the equals check.
                            String delim = File.separator;
                            if (!base.endsWith(delim)) {
                                base += delim;
                            }
                            int index = base.length();
                            if (entryPath.startsWith(base) && (entryPath.indexOf(delim, index) == entryPath.length() - 1 || (entryPath.lastIndexOf(delim) == --index))) {
                                if (!base.equals(entryPath)) {
                                    if (entry.isFolder()) {
                                        entry.setDisplayBase(base);
                                        folders.add(entry);
                                    } else {
                                        entry.setDisplayBase(base);
                                        files.add(entry);
                                    }
                                }
                            }
                        }
                    }
                    // Folders are published before files, each group keeping entries order.
                    for (int i = 0; i < folders.size(); i++) {
                        adapter.filteredItems.add(folders.get(i));
                    }
                    for (int i = 0; i < files.size(); i++) {
                        adapter.filteredItems.add(files.get(i));
                    }
                    // Below the root a ".." row goes on top, holding the parent: base "a/b/" gives
                    // "a", and "a/" gives "" for the root.
                    if (base.length() > 0) {
                        String pName = getParentPath(base);
                        ComicEntry parent = new ComicEntry(true, "..", pName);
                        adapter.filteredItems.add(0, parent);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    return Long.valueOf(resultCode);
                }
                if (adapter.cancelRequested) {
                    cancel(true);
                }
            } catch (Exception e) {
                // Any unexpected failure marks the adapter cancelled, so onPostExecute leaves the
                // list untouched.
                adapter.cancelRequested = true;
                LogUtil.e(e);
            }
            return Long.valueOf(resultCode);
        }

        /**
         * Always hides the spinner and re-enables the select buttons disabled by navigateTo, even
         * for a stale task. A stale or cancelled task then stops. Results 20 and 21 prompt for a
         * password; for type codes 80, 93 and 35 any other non-zero result reports false and
         * closes. Otherwise the staged rows become visible.
         */
        @Override
        protected void onPostExecute(Long result) {
            progressLayout.setVisibility(View.GONE);
            selectAllButton.setClickable(true);
            unselectButton.setClickable(true);
            if (adapter.cancelRequested || isCancelled()) {
                return;
            }
            if (result == 20 || result == 21) {
                askPasswordAndList();
            } else {
                if (archiveType == 80 || archiveType == 93 || archiveType == 35) {
                    if (resultCode != 0) {
                        resultCallback.run(false);
                        dismiss();
                        return;
                    }
                }
                adapter.items.addAll(adapter.filteredItems);
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Shows the listing progress overlay until onPostExecute hides it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the media type from FileUtil. Several branches compare only the high four
     * bits, so 18 & 0xf0 = 16 selects the image viewer. 96 and 97 are tested before the 96 group,
     * so only those two use the internal text viewer. sb is passed to getMediaTypeOfFile, and its
     * text is then checked by isSupportedCodeFile.
     */
    public void openFile(File f) {
        StringBuilder sb = new StringBuilder();
        int mediaType = FileUtil.getMediaTypeOfFile(f, sb);
        if (mediaType == 32) {
            Util.startSwfViewer(context, f, true);
        } else if ((mediaType & 0xf0) == 16) {
            Util.startImgViewer(context, f, true);
        } else if ((mediaType & 0xf0) == 48) {
            Util.startAudio(context, f, true);
        } else if ((mediaType & 0xf0) == 64) {
            Util.startVideo(context, f, true);
        } else if (mediaType == 96 || mediaType == 97) {
            Util.startTxtViewer(context, f, true);
        } else if ((mediaType & 0xf0) == 96) {
            Util.startExternalTxtViewer(context, f, mediaType, true);
        } else if (mediaType == 33) {
            Util.startPdfViewer(context, f, true);
        } else if (mediaType == 35) {
            Util.startApk(context, f, false);
        } else if (mediaType == 36) {
            Util.startHtmlViewer(context, f, false);
        } else if (AppSettings.getInstance().useCodeViewer && Util.isSupportedCodeFile(sb.toString())) {
            checkEncodingAndView(f);
        } else {
            Util.startRelativeViewer(context, f, false);
        }
    }

    /**
     * Stops any previous check so only the latest file opens. The viewer is skipped when the
     * dialog has stopped or no encoding came back.
     */
    void checkEncodingAndView(final File f) {
        if (encodingTask != null) {
            encodingTask.stopTask();
        }
        encodingTask = new EncodingCheckerTask(context, f, new ResultCallback2<String>() {
            @Override
            public void run(String encoding) {
                if (!stopped) {
                    if (StringUtils.isNotNull(encoding)) {
                        Util.startCodeViewer(context, f, encoding, true);
                    }
                }
            }
        });
        encodingTask.startCheck();
    }

    /**
     * Matches file names in entries against the query and publishes the hits to searchAdapter;
     * startSearch and cancelSearch manage its lifetime.
     */
    private class SearchTask extends CommonTask<String, Void, Void> {
        private boolean cancelled = false;
        private boolean succeeded = false;

        /**
         * cancelled ends the scan loop at its next check, and succeeded set to true makes
         * onPostExecute skip publishing, so a stopped search never replaces newer results.
         */
        public void stop(boolean addtodb) {
            this.cancelled = true;
            this.succeeded = addtodb;
            cancel(true);
        }

        /**
         * A task started after onStop marks itself cancelled before doing any work.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (stopped) {
                cancelled = true;
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... query) {
            if (stopped) return null;
            try {
                // Only the staging list is cleared here; the rows on screen change in
                // onPostExecute.
                searchAdapter.filteredItems.clear();
                // "  Cat " becomes "cat". An empty query marks the task cancelled, which makes
                // onPostExecute show an empty list.
                String queryValue = query[0].trim().toLowerCase();
                if (queryValue != null && queryValue.length() > 0) {
                    int i = 0;
                    while (i < entries.size() && !stopped && !cancelled) {
                        ComicEntry entry = entries.get(i);
                        // Folders are skipped and only the last path segment is matched, so
                        // "docs/cat.png" matches "cat" but "cat/dog.png" does not.
                        if (!entry.folder) {
                            String name = entry.path;
                            int index = name.lastIndexOf("/");
                            if (index >= 0 && entry.path.length() > index + 1) {
                                name = entry.path.substring(index + 1);
                            }
                            if (name.toLowerCase().contains(queryValue)) {
                                searchAdapter.filteredItems.add(entry);
                            }
                        }
                        i++;
                    }
                } else {
                    cancelled = true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * Publishes the hits unless the dialog stopped or the task was cancelled or stopped
         * through stop; a cancelled empty query publishes an empty list.
         */
        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
            if (stopped || isCancelled() || succeeded) {
                return;
            }
            if (cancelled) {
                searchAdapter.filteredItems.clear();
            }
            searchAdapter.items.clear();
            searchAdapter.items.addAll(searchAdapter.filteredItems);
            searchAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Every parsed entry in the archive, with parent folders added when the list was sorted.
     * ListTask writes it, SearchTask reads it, and the charset spinner and onStop clear it to
     * force a new listing.
     */
    private ArrayList<ComicEntry> entries;

    /**
     * Refuses with a toast and returns null while the archive service is busy. The fields are set
     * before dlg.show() because show triggers onCreate, which reads archiveFile, archiveType,
     * charsetName and archiveTitle.
     */
    public static SevenZipPreviewDialog show(Context context, String archiveTitle, final File archiveFile,
                                             int archiveType, String charsetName, final ResultCallback2 resultCallback) {
        try {
            if (ServiceHelper2.isServiceAvailable()) {
                ToastUtil.show(context, context.getString(R.string.msg_doing_archive_work_do_it_again_afterward), Toast.LENGTH_LONG);
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        final SevenZipPreviewDialog dlg = new SevenZipPreviewDialog(context);
        // Window features must be requested before onCreate sets the content view, which happens
        // inside show().
        dlg.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.resultCallback = resultCallback;
        dlg.archiveFile = archiveFile;
        dlg.archiveType = archiveType;
        dlg.charsetName = charsetName;
        dlg.archiveTitle = archiveTitle;
        dlg.show();
        return dlg;
    }

    /**
     * Extracts a set of entries by sort key into the chosen destination, reporting per-file and
     * overall progress, and can retry through the password prompt.
     */
    private class ExtractTask extends CommonTask<Void, Long, Long> {
        /**
         * ComicEntry objects sorted by sortKey in setTargets. They are cleared after extraction,
         * except on the password-retry path.
         */
        private ArrayList targets;
        /**
         * Set by cancelExtract, by onPreExecute when the destination is unusable, and in
         * onPostExecute's finally. The backend listeners poll it to stop the extraction.
         */
        private boolean cancelled = false;
        private String currentName;

        /**
         * True from construction until onPostExecute or onCancelled; the back key cancels the task
         * only while this is true.
         */
        private boolean finished;
        private long startTime;
        /**
         * Progress of the current file: value over max, reset to 0 of 100 at each file start.
         */
        private long progressMax;
        private long progressValue;
        /**
         * Overall progress: targets started so far over the number of targets.
         */
        private long totalCount;
        private long processedCount;
        private String progressLabel;
        /**
         * Path of the single extracted file to open afterward; set only when one target is
         * extracted with openAfterExtract.
         */
        private File outputFile;

        /**
         * Hides the progress and releases the wake lock unless a newer extraction holds it.
         */
        @Override
        protected void onCancelled() {
            // The wake lock is not reference counted, so releasing it here while a newer task owns
            // the extractTask field would also drop that task's lock.
            super.onCancelled();
            if (extractTask == null || extractTask == ExtractTask.this) {
                releaseWakeLock();
            }
            progressContainer.setVisibility(View.GONE);
            finished = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startTime = System.currentTimeMillis();
            progressContainer.setVisibility(View.VISIBLE);
            currentName = "";
            progressLabel = "";
            progressInfoText1.setText("");
            progressInfoText2.setText("");
            progressBar1.setMax(100);
            progressBar2.setMax(100);
            progressBar1.setProgress(0);
            progressBar2.setProgress(0);//Total
            String destFolderPath;
            if (useCurrentFolderCheck.isChecked()) {
                destFolderPath = checkedExtractFolder.getAbsolutePath();
            } else {
                destFolderPath = workDir.getAbsolutePath();
            }
            File destDirFile = new File(destFolderPath);

            // An existing destination must be writable; a missing one is created inside its
            // parent.
            if (destDirFile.exists()) {
                try {
                    if (!FileMgr.canWritableFolder(context, destDirFile)) {
                        ToastUtil.show(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                        cancelled = true;
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    if (StringUtils.isNotNull(e.getMessage())) {
                        ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
                    }
                    cancelled = true;
                    return;
                }
            } else {
                if (!FileMgr.createFolder(context, destDirFile.getParentFile(), destDirFile.getName())) {
                    ToastUtil.show(context, R.string.lollipop_file_write_permission_error, Toast.LENGTH_SHORT);
                    cancelled = true;
                }
            }
        }

        /**
         * The wake lock is taken at construction, not at start, so every constructed task has to
         * reach onPostExecute or onCancelled to release it.
         */
        public ExtractTask(boolean openAfterExtract) {
            super();
            this.openAfterExtract = openAfterExtract;
            finished = true;

            acquireWakeLock();
        }

        /**
         * Only the first call has an effect. The running extraction stops when a listener next
         * sees cancelled and calls cancelTask on the backend.
         */
        public void cancelExtract() {
            if (!this.cancelled) {
                this.cancelled = true;
                cancel(false);
            }
        }

        protected boolean isFinished() {
            return finished;
        }

        /**
         * When true, a single extracted target is opened after success; when false, selection is
         * cleared instead.
         */
        private boolean openAfterExtract;
        /**
         * Starts true; only failure paths set it to false, and onPostExecute uses it to choose
         * between the failure toast and the success handling.
         */
        private boolean success = true;

        // sorts the targets by their sort key
        public void setTargets(ArrayList targets) {
            // Exchange sort by ascending sortKey that reorders the caller's list in place: keys
            // [5, 2, 9] become [2, 5, 9] after one swap.
            for (int i = 0; i < targets.size(); i++) {
                for (int j = i + 1; j < targets.size(); j++) {
                    if (((ComicEntry) targets.get(i)).sortKey > ((ComicEntry) targets.get(j)).sortKey) {
                        ComicEntry tmp = (ComicEntry) targets.get(i);
                        targets.set(i, targets.get(j));
                        targets.set(j, tmp);
                    }
                }
            }
            this.targets = targets;
        }

        /**
         * Reads the task fields rather than the published values. Progress 37 of 100 shows "name
         * (37)%", and 2 of 5 targets shows 40% with "label (2/5)"; a zero total leaves that bar's
         * text empty.
         */
        protected void updateExtractProgress(Long... values) {
            super.onProgressUpdate(values);
            long progress1 = progressValue;
            long total = progressMax;
            long progress2 = processedCount;
            long progressTotal2 = totalCount;

            String progressMsg1 = "";
            String progressMsg2 = "";

            if (total > 0) {
                double t1 = 100.0;
                double ratio = ((double) progress1) / ((double) total) * t1;
                progressBar1.setProgress((int) ratio);
                progressMsg1 = String.format("%s (%d)%%", currentName, (int) ratio);
            }
            progressInfoText1.setText(progressMsg1);
            if (progressTotal2 > 0) {
                double t1 = 100.0;
                double ratio = ((double) progress2) / ((double) progressTotal2) * t1;
                progressBar2.setProgress((int) ratio);
                progressMsg2 = String.format("%s (%d/%d)", (progressLabel), progress2, progressTotal2);
            }
            progressInfoText2.setText(progressMsg2);
        }


        /**
         * Collects the targets' sort keys, prepares the destination, opens the archive and
         * extracts the selection. The mode follows the type code: 86 uses default mode, 82 and 92
         * use flat mode, and any other code uses select mode with charsetName. The outcome goes in
         * success; the return value is 20 only for a password failure.
         */
        private Long extractWith7Zip() {
            try {
                if (targets == null) {
                    return 0L;
                }
                totalCount = targets.size();
                processedCount = 0;
                progressLabel = context.getString(R.string.total_cnt);

                if (targets.size() > 0 && !cancelled) {
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < targets.size(); i++) {
                        tmpList.add(Long.valueOf(((ComicEntry) targets.get(i)).sortKey));
                    }
                    long sortKeyArray[] = new long[tmpList.size()];
                    for (int i = 0; i < tmpList.size(); i++) {
                        sortKeyArray[i] = tmpList.get(i);
                    }
                    totalCount = sortKeyArray.length;
                    // Publishes before extraction so the overall bar shows "0/N" right away.
                    publishProgress(progressMax, progressValue, totalCount, processedCount);

                    SevenZipArchive sevenZipArchive = new SevenZipArchive();
                    if (useCurrentFolderCheck.isChecked()) {
                        if (!checkedExtractFolder.exists()) {
                            if (!FileMgr.createFolder(context, checkedExtractFolder.getParentFile(), checkedExtractFolder.getName())) {
                                success = false;
                                throw new IOException(context.getString(R.string.error_extract_file));
                            }
                        }
                        sevenZipArchive.destDir = checkedExtractFolder.getAbsolutePath();
                    } else {
                        if (!workDir.exists()) {
                            if (!FileMgr.createFolder(context, workDir.getParentFile(), workDir.getName())) {
                                success = false;
                                throw new IOException(context.getString(R.string.error_extract_file));
                            }
                        }
                        sevenZipArchive.destDir = workDir.getAbsolutePath();
                    }
                    try {
                        boolean opened = sevenZipArchive.setArchive(archiveFile);
                        if (!opened) {
                            LogUtil.d("Zipper", "7Zip 파일 압축해제 실패");
                            success = false;
                            return 0L;
                        }
                        // The password is applied after setArchive opened the file and before
                        // extraction starts.
                        sevenZipArchive.password = password;
                        processedCount = 0;

                        Un7Zip.clearListener();
                        Un7Zip.addListener(new ISevenNotify() {
                            @Override
                            public void onProgress(int progress) {
                                progressValue = progress;
                                publishProgress(progressMax, progressValue, totalCount, processedCount);
                                if (cancelled) {
                                    Un7Zip.cancelTask();
                                }
                            }

                            @Override
                            public void onFileStart(String fileName) {
                                // processedCount grows only when the started name equals a
                                // target's name, so other names reported by the backend are not
                                // counted.
                                for (int i = 0; i < targets.size(); i++) {
                                    if (((ComicEntry) targets.get(i)).name.equals(fileName)) {
                                        processedCount++;
                                        break;
                                    }
                                }
                                progressValue = 0;
                                progressMax = 100;
                                currentName = fileName;
                                // Records the output path for opening: destination "/sdcard/Temp"
                                // and name "docs/a.txt" give "/sdcard/Temp/docs/a.txt", and a name
                                // starting with "/" is appended without a second slash.
                                if (openAfterExtract && targets.size() == 1) {
                                    String destFolderRootPath;
                                    if (useCurrentFolderCheck.isChecked()) {
                                        destFolderRootPath = checkedExtractFolder.getAbsolutePath();
                                    } else {
                                        destFolderRootPath = workDir.getAbsolutePath();
                                    }
                                    String name = fileName;
                                    if (!name.startsWith("/")) {
                                        name = destFolderRootPath + "/" + name;
                                    } else {
                                        name = destFolderRootPath + name;
                                    }
                                    outputFile = new File(name);
                                }
                                publishProgress(progressMax, progressValue, totalCount, processedCount);
                                if (cancelled) {
                                    Un7Zip.cancelTask();
                                }
                            }

                            @Override
                            public void onFileEnd(String fileName) {
                                if (fileName != null && fileName.length() > 0) {
                                    progressValue = progressMax;
                                    publishProgress(progressMax, progressValue, totalCount, processedCount);
                                }
                                if (cancelled) {
                                    Un7Zip.cancelTask();
                                }
                            }

                            @Override
                            public void onFilesListed(String[] fileNames) {

                            }

                            @Override
                            public void onError(int errorCode) {
                            }
                        });
                        int resultCode = sevenZipArchive.extractSelected(sortKeyArray, (archiveType == 86) ? ArchiveBase.modeDefault : (archiveType == 82 || archiveType == 92) ? ArchiveBase.modeFlat : ArchiveBase.modeSelect, charsetName);
                        if (resultCode == 0) {
                            success = true;
                        } else {
                            success = false;
                            // On 20, every row of the browse list is marked locked so later taps
                            // ask for a password, the stored password is cleared, and the early
                            // return skips targets.clear() so onPostExecute can retry with the
                            // same list.
                            if (20 == resultCode) {
                                LogUtil.d("Zipper", "Enter Password:");
                                sevenZipArchive.setOverwrite(true);
                                for (int i = 0; i < fileAdapter.getCount(); i++) {
                                    ComicEntry entry = (ComicEntry) fileAdapter.getItem(i);
                                    if (entry != null) {
                                        entry.locked = true;
                                    }
                                }
                                password = "";
                                return 20L;
                            } else if (255 == resultCode) {
                                success = true;
                            } else {
                                password = "";
                            }
                        }
                        // On success both bars jump to full, and the file count to its total.
                        if (success) {
                            progressMax = 100;
                            progressValue = 100;
                            processedCount = totalCount;
                            publishProgress(progressMax, progressValue, totalCount, processedCount);
                        }
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                        success = false;
                    } finally {
                        try {
                            Un7Zip.clearListener();
                            Un7Zip.cancelTask();
                        } catch (Exception e) {
                        }
                    }
                    tmpList.clear();
                }
                targets.clear();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return 0L;
        }

        /**
         * Same flow as extractWith7Zip with RarArchive and the UnRar listeners. The sort keys are
         * passed without a mode or charset, and both 20 and 21 lead to the password retry.
         */
        private Long extractWithRar() {
            try {
                if (targets == null) {
                    return 0L;
                }
                totalCount = targets.size();
                processedCount = 0;
                progressLabel = context.getString(R.string.total_cnt);

                if (targets.size() > 0 && !cancelled) {
                    ArrayList<Long> tmpList = new ArrayList<Long>();
                    for (int i = 0; i < targets.size(); i++) {
                        tmpList.add(Long.valueOf(((ComicEntry) targets.get(i)).sortKey));
                    }
                    long sortKeyArray[] = new long[tmpList.size()];
                    for (int i = 0; i < tmpList.size(); i++) {
                        sortKeyArray[i] = tmpList.get(i);
                    }
                    totalCount = sortKeyArray.length;
                    publishProgress(progressMax, progressValue, totalCount, processedCount);

                    RarArchive rarArchive = new RarArchive();
                    if (useCurrentFolderCheck.isChecked()) {
                        if (!checkedExtractFolder.exists()) {
                            if (!FileMgr.createFolder(context, checkedExtractFolder.getParentFile(), checkedExtractFolder.getName())) {
                                success = false;
                                throw new IOException(context.getString(R.string.error_extract_file));
                            }
                        }
                        rarArchive.destDir = checkedExtractFolder.getAbsolutePath();
                    } else {
                        if (!workDir.exists()) {
                            if (!FileMgr.createFolder(context, workDir.getParentFile(), workDir.getName())) {
                                success = false;
                                throw new IOException(context.getString(R.string.error_extract_file));
                            }
                        }
                        rarArchive.destDir = workDir.getAbsolutePath();
                    }
                    try {
                        boolean opened = rarArchive.setArchive(archiveFile);
                        if (!opened) {
                            LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
                            return 0L;
                        }
                        rarArchive.password = password;
                        processedCount = 0;

                        UnRar.clearListener();
                        UnRar.addListener(new ISevenNotify() {
                            @Override
                            public void onProgress(int progress) {
                                progressValue = progress;
                                publishProgress(progressMax, progressValue, totalCount, processedCount);
                                if (cancelled) {
                                    UnRar.cancelTask();
                                }
                            }

                            @Override
                            public void onFileStart(String fileName) {
                                for (int i = 0; i < targets.size(); i++) {
                                    if (((ComicEntry) targets.get(i)).name.equals(fileName)) {
                                        processedCount++;
                                        break;
                                    }
                                }
                                progressValue = 0;
                                progressMax = 100;
                                currentName = fileName;
                                if (openAfterExtract && targets.size() == 1) {
                                    String destFolderRootPath;
                                    if (useCurrentFolderCheck.isChecked()) {
                                        destFolderRootPath = checkedExtractFolder.getAbsolutePath();
                                    } else {
                                        destFolderRootPath = workDir.getAbsolutePath();
                                    }
                                    String name = fileName;
                                    if (!name.startsWith("/")) {
                                        name = destFolderRootPath + "/" + name;
                                    } else {
                                        name = destFolderRootPath + name;
                                    }
                                    outputFile = new File(name);
                                }
                                publishProgress(progressMax, progressValue, totalCount, processedCount);
                                if (cancelled) {
                                    UnRar.cancelTask();
                                }
                            }

                            @Override
                            public void onFileEnd(String fileName) {
                                if (fileName != null && fileName.length() > 0) {
                                    progressValue = progressMax;
                                    publishProgress(progressMax, progressValue, totalCount, processedCount);
                                }
                                if (cancelled) {
                                    UnRar.cancelTask();
                                }
                            }

                            @Override
                            public void onFilesListed(String[] fileNames) {

                            }

                            @Override
                            public void onError(int errorCode) {
                            }
                        });
                        int resultCode = rarArchive.extractSelected(sortKeyArray);
                        if (resultCode == 0) {
                            success = true;
                        } else {
                            success = false;
                            if (20 == resultCode || 21 == resultCode) {
                                LogUtil.d("Zipper", "Enter Password:");
                                // Marks the archive cancelled before the retry, then marks the
                                // rows locked and clears the password, as the 7-zip path does.
                                rarArchive.setCancelled(true);
                                for (int i = 0; i < fileAdapter.getCount(); i++) {
                                    ComicEntry entry = (ComicEntry) fileAdapter.getItem(i);
                                    if (entry != null) {
                                        entry.locked = true;
                                    }
                                }
                                password = "";
                                return 20L;
                            } else if (255 == resultCode) {
                                success = true;
                            } else {
                                password = "";
                            }
                        }
                        if (success) {
                            progressMax = 100;
                            progressValue = 100;
                            processedCount = totalCount;
                            publishProgress(progressMax, progressValue, totalCount, processedCount);
                        }
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                    } finally {
                        try {
                            UnRar.clearListener();
                            UnRar.cancelTask();
                        } catch (Exception e) {
                        }
                    }
                    tmpList.clear();
                }
                targets.clear();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return 0L;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            if (cancelled) return 0L;
            Thread.currentThread().setPriority(7);
            if (useRarBackend) {
                return extractWithRar();
            } else {
                return extractWith7Zip();
            }
        }

        /**
         * Hides progress and releases the wake lock first. A password failure re-prompts with the
         * same targets, but only while extractTask is still set. Otherwise it shows a failure
         * toast, or on success opens the single extracted file or clears the selection after a
         * multi-file extraction.
         */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);
            releaseWakeLock();
            try {
                if (result == 20 || result == 21) {
                    if (extractTask != null) {
                        fileAdapter.notifyDataSetChanged();
                        if (isSearchExpanded()) {
                            searchAdapter.notifyDataSetChanged();
                        }
                        askPasswordAndExtract(targets, openAfterExtract);
                        return;
                    }
                }
                if (success == false) {
                    ToastUtil.show(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
                    fileAdapter.notifyDataSetChanged();
                    if (isSearchExpanded()) {
                        searchAdapter.notifyDataSetChanged();
                    }
                }
                if (isCancelled() || cancelled) {
                    return;
                }
                if (success == false) {
                    return;
                }
                long endTime = System.currentTimeMillis();
                LogUtil.d("ZipPreViewDialog", "consumed time: " + ((endTime - startTime) / 1000));
                ToastUtil.show(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
                // If the file to open is missing or not a regular file, nothing more happens and
                // the selection stays.
                if (openAfterExtract && outputFile != null && outputFile.exists() && outputFile.isFile()) {
                    openFile(outputFile);
                } else if (!openAfterExtract) {
                    currentAdapter.clearCheckedItems();
                    clearActionMode();
                }
                try {
                    if (useCurrentFolderCheck.isChecked()) {
                        // Extracting next to the archive changes that folder, so onStop posts a
                        // file-browser refresh.
                        refreshNeeded = true;
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            } finally {
                // Afterwards the back key no longer treats this task as running, and a later
                // cancelExtract does nothing.
                finished = false;
                cancelled = true;
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            updateExtractProgress(values);
        }

    }

    /**
     * Handles the dialog's own buttons and checkbox. OK confirms and starts extraction of the
     * checked files in the current list; cancel reports null and closes.
     */
    public void onClick(View v) {
        if (okButton == v) {
            // Nothing happens on an empty list; with rows but no checked files, a notice dialog is
            // shown instead.
            if (currentAdapter == null || currentAdapter.getCount() == 0) {
                return;
            }
            if (currentAdapter.countCheckedFiles() > 0) {
                String path;
                if (useCurrentFolderCheck.isChecked()) {
                    path = checkedExtractFolder.getAbsolutePath();
                } else {
                    path = workDir.getAbsolutePath();
                }
                String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), path) + ")";
                DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), msg, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean b) {
                        if (b != null) {
                            if (b) {
                                // For type 80 the spinner's charset is saved as the app-wide zip
                                // encoding when it differs, before extraction uses it.
                                if (archiveType == 80) {
                                    String cname = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                                    if (!charsetName.equals(cname)) {
                                        charsetName = cname;
                                        AppSettings.getInstance().zipEncoding = charsetName;
                                        AppPrefs.getInstance().setZipEncoding(context, AppSettings.getInstance().zipEncoding);
                                    }
                                }
                                if (extractTask != null) {
                                    extractTask.cancelExtract();
                                    extractTask = null;
                                }
                                ArrayList<ComicEntry> targets = new ArrayList<ComicEntry>();
                                boolean locked = false;
                                // Targets come from the current adapter, so extraction acts on the
                                // visible list, whether browse or search.
                                for (int i = 0; i < currentAdapter.getCount(); i++) {
                                    ComicEntry entry = (ComicEntry) currentAdapter.getItem(i);
                                    if (entry != null && entry.checked) {
                                        targets.add(entry);
                                        if (!locked) {
                                            if (entry.locked) {
                                                locked = true;
                                            }
                                        }
                                    }
                                }
                                if (targets.size() > 0) {
                                    // A single locked target without a stored password routes
                                    // through the password prompt, which starts the task.
                                    if (locked && TextUtils.isEmpty(password)) {
                                        askPasswordAndExtract(targets, false);
                                        return;
                                    }
                                    extractTask = new ExtractTask(false);
                                    extractTask.setTargets(targets);
                                    extractTask.startTask(new Void[]{null});
                                }
                            }
                        }
                    }
                });
            } else {
                DialogHelper2.showResourceMessageDialog(context, R.string.notice, R.string.no_selected_file, new ResultCallback2<Boolean>() {
                    @Override
                    public void run(Boolean b) {
                    }
                });
            }
        } else if (cancelButton == v) {
            resultCallback.run(null);
            dismiss();
        } else if (selectAllButton == v) {
            if (currentAdapter != null) {
                currentAdapter.checkAllFiles();
                startActionMode(currentAdapter);
            }
        } else if (unselectButton == v) {
            if (currentAdapter != null) {
                currentAdapter.clearCheckedItems();
                clearActionMode();
            }
        } else if (unzipFolderButton == v) {
            // Opens a folder picker at the current workDir. A choice is accepted only if it
            // exists, is a directory and is readable; it is then stored in the preference onCreate
            // reads back.
            String lastPath = workDir.getAbsolutePath();
            CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), lastPath,
                    4, "", new File("/"), false, new ResultCallback2<String[]>() {
                        @Override
                        public void run(String[] files) {
                            if (files == null || files.length < 1)
                                return;

                            File dirFile = new File(files[0]);
                            if (dirFile.exists() && dirFile.isDirectory() && dirFile.canRead()) {
                                unzipFolderText.setText(files[0]);
                                workDir = dirFile;
                                AppPrefs.setStringPref(context, "Pref_ZipPreview_WorkDir", files[0]);
                            } else {
                                ToastUtil.show(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                            }
                        }
                    });
        } else if (v == pathInfoCard) {

        } else if (v == filterClearView) {
            filterEditText.setText("");
        } else if (v == useCurrentFolderCheck) {
            // Saves the choice app-wide and gives the active destination label the accent colour,
            // restoring the other to defaultTextColors.
            AppSettings.getInstance().useCurrentFolder = useCurrentFolderCheck.isChecked();
            if (AppSettings.getInstance().useCurrentFolder) {
                useCurrentFolderText.setTextColor(ColorUtil.getAccentColor(context, Color.parseColor("#ff80bf00")));
                unzipFolderText.setTextColor(defaultTextColors);
            } else {
                unzipFolderText.setTextColor(ColorUtil.getAccentColor(context, Color.parseColor("#ff80bf00")));
                useCurrentFolderText.setTextColor(defaultTextColors);
            }
        }
    }

    /**
     * Kept hidden by onCreate; filterEditText is used as the view that debounced search runnables
     * are posted to and removed from.
     */
    private View filterInputLayout;
    private EditText filterEditText;

    /**
     * Binds the views, sets up the charset spinner for type codes 80, 93 and 88, picks workDir,
     * builds the lists and toolbar, computes checkedExtractFolder, and registers the media
     * receiver and layout listener. navigateTo("") runs last because it needs all of these.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lightTheme = ThemeUtil.isUsingLightTheme(context);
        setContentView(R.layout.zipfile_browser_horz_address_dialog);

        // Fills the screen regardless of the dialog theme's default size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        try {
            // ADJUST_NOTHING keeps the window from resizing when the keyboard opens;
            // layoutListener hides the bottom bar instead. The old mode is saved for onStop.
            savedSoftInputMode = getWindow().getAttributes().softInputMode;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnailHelper = FileThumbNail.create(context);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        fileListView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        fileListView.setEmptyView(emptyView);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        searchListView = (ListView) findViewById(R.id.searchListview);
        pathScrollView = (HorizontalScrollView) findViewById(R.id.pathHorzSv);
        pathContainer = (LinearLayout) findViewById(R.id.pathContainerLayout);
        pathInfoCard = (CardView) findViewById(R.id.pathInfoLayout);
        filterIconView = (ImageView) findViewById(R.id.filterIconIv);
        unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
        unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
        unzipFolderLayout = (ViewGroup) findViewById(R.id.unzipFolderLayout);
        useCurrentFolderText = (TextView) findViewById(R.id.useCurrentFolderTv);
        useCurrentFolderCheck = (CheckBox) findViewById(R.id.useCurrentFolderChk);
        useCurrentFolderCheck.setOnClickListener(this);
        // Captured before any accent colour is applied, so it keeps the theme's own text colours
        // to restore later.
        defaultTextColors = useCurrentFolderText.getTextColors();
        bottomOptLayout = (ViewGroup) findViewById(R.id.bottomOptLayout);
        progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
        progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);
        progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
        progressInfoText1 = (TextView) findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        progressInfoText2 = (TextView) findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
        unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);
        filterInputLayout = findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(View.GONE);
        filterEditText = (EditText) findViewById(R.id.filterEd);
        filterClearView = (ImageView) findViewById(R.id.filterDelIv);

        try {
            TypedValue tvalue = new TypedValue();
            // The progress backdrop takes the theme's window background so the listing overlay
            // covers the list.
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, tvalue, true)) {
                int color = tvalue.data;
                progressBackView.setBackgroundColor(color);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // Only type codes 80, 93 and 88 get the charset spinner; for the others, both the label
        // and the spinner are hidden.
        if (archiveType == 80 || archiveType == 93 || archiveType == 88) {
            List<String> charsetList = new ArrayList<String>();
            ArrayAdapter<String> charsetAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, charsetList);
            charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            String[] charsetSet = context.getResources().getStringArray(R.array.ftpencoding);
            List<String> list = Arrays.asList(charsetSet);
            charsetList.addAll(list);
            charsetSpinner.setAdapter(charsetAdapter);
            charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // setSelection below triggers this callback with the initial index;
                    // charsetIndex already holds it, so the first call does not relist. A real
                    // change clears entries and relists from the root, since names decode
                    // differently under another charset.
                    if (charsetIndex != position) {
                        charsetIndex = position;
                        charsetName = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                        entries.clear();
                        navigateTo("");
                        if (isSearchExpanded()) {
                            searchView.onActionViewCollapsed();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Picks the first item containing charsetName as a substring, or item 0 when none
            // matches.
            int index = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).contains(charsetName)) {
                    index = i;
                    break;
                }
            }
            charsetIndex = index;
            charsetSpinner.setSelection(index);
        } else {
            charsetText.setVisibility(View.GONE);
            charsetSpinner.setVisibility(View.GONE);
        }

        String lastPath = AppPrefs.getStringPref(context, "Pref_ZipPreview_WorkDir");
        // Falls back to "/Temp" under external storage when no preference exists or the saved
        // folder is not a writable directory; ExtractTask creates it if missing.
        if (lastPath == null || lastPath.length() == 0) {
            lastPath = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File dirFile = new File(lastPath);
            if (dirFile.exists() && dirFile.isDirectory() && dirFile.canWrite()) {
            } else {
                lastPath = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        workDir = new File(lastPath);
        unzipFolderText.setText(workDir.getAbsolutePath());

        setupLists();

        if (lightTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
            pathInfoCard.setCardBackgroundColor(Color.LTGRAY);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        unzipFolderButton.setOnClickListener(this);

        toolbar.setTitle(archiveTitle);
        setupToolbar();

        // Computed once per dialog: a unique folder name derived from the archive name without its
        // extension, inside the archive's own folder.
        checkedExtractFolder = archiveFile.getParentFile();
        String destFolderName = FileUtil.getUniqueFolderName(ArchiveFileUtil.splitArchiveFileNameExceptExt(archiveFile.getName()), checkedExtractFolder);
        checkedExtractFolder = new File(checkedExtractFolder, destFolderName);
        useCurrentFolderCheck.setChecked(AppSettings.getInstance().useCurrentFolder);

        if (AppSettings.getInstance().useCurrentFolder) {
            useCurrentFolderText.setTextColor(ColorUtil.getAccentColor(context, Color.parseColor("#ff80bf00")));
            unzipFolderText.setTextColor(defaultTextColors);
        } else {
            unzipFolderText.setTextColor(ColorUtil.getAccentColor(context, Color.parseColor("#ff80bf00")));
            useCurrentFolderText.setTextColor(defaultTextColors);
        }
        useCurrentFolderText.setText(checkedExtractFolder.getAbsolutePath());
        useCurrentFolderText.setSelected(true);

        mediaReceiver = new MediaEventReceiver();
        // From API 33 the registration passes an explicit exported flag; older versions use the
        // two-argument call.
        if (android.os.Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.createFilter(), Context.RECEIVER_EXPORTED);
        }

        // Registered after setContentView so the decor view exists.
        registerLayoutListener();
        this.setOnCancelListener(this);
        navigateTo("");
    }

    /**
     * Back handling, in order: cancel a running extraction, collapse search, end action mode, go
     * up when the first row is "..", then warn once at the root. Each handled step consumes the
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (extractTask != null) {
                    if (extractTask.isFinished()) {
                        extractTask.cancelExtract();
                        extractTask = null;
                        break;
                    }
                }
                if (isSearchExpanded()) {
                    this.searchView.onActionViewCollapsed();
                    break;
                }
                if (clearActionMode()) {
                    break;
                }
                if (fileAdapter.getCount() > 0) {
                    ComicEntry entry = (ComicEntry) fileAdapter.getItem(0);
                    if (entry != null) {
                        if ("..".equals(entry.name)) {
                            navigateTo(entry.getParentPath());
                            break;
                        }
                    }
                }
                if (backPressedOnce == false) {
                    backPressedOnce = true;
                    ToastUtil.show(context, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
                    break;
                }
            // The second back press at the root falls through to here, and super closes the
            // dialog.
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Any other key release resets the double-press state, so an unrelated key between two back
     * presses keeps the dialog open.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stops all work: pending search, both backends and extraction. It resets both adapters so a
     * running ListTask gives up and clears entries so the next listing starts fresh. It also
     * unregisters the receiver, restores the soft input mode and removes the layout listener.
     */
    protected void onStop() {
        super.onStop();
        stopped = true;
        cancelSearch(true);
        try {
            // Un7Zip is stopped unconditionally, while UnRar is stopped only once the rar backend
            // has been chosen.
            Un7Zip.clearListener();
            Un7Zip.cancelTask();
        } catch (Exception e) {
        }
        try {
            if (useRarBackend) {
                UnRar.clearListener();
                UnRar.cancelTask();
            }
        } catch (Exception e) {
        }
        if (extractTask != null) {
            extractTask.cancelExtract();
            extractTask = null;
        }
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        if (searchAdapter != null) {
            searchAdapter.reset(true);
        }
        entries.clear();

        // mediaReceiver is set to null after unregistering, so a second onStop skips a repeat
        // unregister.
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
        try {
            getWindow().setSoftInputMode(savedSoftInputMode);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        removeLayoutListener();
        // Posts at most one refresh per extraction into the archive's folder, then clears the
        // flag.
        if (refreshNeeded) {
            refreshNeeded = false;
            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.RefreshFileBrowser));
        }
    }

    /**
     * A back or outside-touch cancel marks both adapters cancelled so running list tasks drop
     * their results, then reports null to the caller.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        if (searchAdapter != null) {
            searchAdapter.reset(true);
        }
        resultCallback.run(null);
    }
}
