/*
 * Browses a ZIP archive opened through UnZipNative and extracts chosen entries into a work folder,
 * all inside a full-screen dialog. onCreate opens the archive, then openFolder starts a
 * ListLoadTask that reads entry info into allEntries when that list is empty, adds synthetic
 * parent-folder entries, and fills a new FolderAdapter2 with the direct children of one path. Row
 * clicks, checkboxes, the select buttons and the OK button mark entries and hand them to an
 * ExtractTask. That task extracts them in archive-index order on a background thread while it
 * shows progress and holds a wake lock. The search view swaps the ViewSwitcher to a
 * SearchResultAdapter, and onStop cancels pending work, closes the native archive and unregisters
 * the storage receiver.
 */
package org.test.flashtest.browser.dialog;

import settings.AppSettings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import archive.ComicEntry;

import dialog.ResultCallback2;

import decorder.scapDec.UnZipNative;

import prefs.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.notes.DelimitedSplitter;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import app.dialog.DialogHelper2;

import unzip.UnzipListener;

/**
 * Acts as its own click listener for the bottom buttons and its own cancel listener. onCreate
 * reads zipFile, title, charset and resultCallback, so they must be set before the dialog is
 * shown.
 */
public class ZipPreViewDialog2 extends RoundCornerAppCompatDialog implements android.view.View.OnClickListener, android.content.DialogInterface.OnCancelListener {

    private Context context;
    private LayoutInflater inflater;
    private FileThumbNail thumbnails;
    private EditText filterEdit;
    private ImageView filterDelIcon;

    private FolderAdapter2 fileAdapter;
    private SearchResultAdapter searchAdapter;
    /**
     * Adapter that the OK, select-all and unselect buttons act on. setSearchActive switches it
     * between fileAdapter and searchAdapter and clears the checks of the adapter it leaves.
     */
    private FileListAdapter currentAdapter;
    private boolean stopped;
    private ViewSwitcher viewSwitcher;
    private Button unzipFolderButton;
    private File zipFile;
    private File unzipFolder;
    private PowerManager.WakeLock wakeLock;
    private String title;
    private ResultCallback2 resultCallback;
    private ProgressBar progress1, progress2;
    private TextView infoText1, infoText2;
    private ViewGroup progressContainer;
    private ViewGroup progressBackView;
    private ViewGroup progressLayout;
    private Spinner charsetSpinner;
    private TextView charsetText;
    private TextView headerText;
    private ListView listView;
    private ListView searchListView;
    private Button okButton, cancelButton;
    private ImageButton selectAllButton, unselectButton;
    /**
     * Password kept after a successful prompt and reused for later encrypted entries. extractEntry
     * resets it to empty after a failed extraction, so the next encrypted extraction asks again.
     */
    private String password;
    /**
     * Encoding passed to GetZipFileInfo when entry names are read. onCreate searches for it inside
     * the spinner choices, so it must be non-null by then.
     */
    private String charset;
    /**
     * Spinner position of charset. It is set before setSelection in onCreate, so the selection
     * listener sees no change and does not reload the list.
     */
    private int selectedCharsetIndex;

    private TextView emptyView, unzipFolderText;
    private View pathInfoLayout, filterInputLayout;
    private ImageView filterIcon;
    private Toolbar toolbar;
    protected SearchView searchView;
    protected MenuItem searchMenuItem;
    protected ActionMode actionMode;
    /**
     * Set by the first back press at the root, so that a second back press closes the dialog. Row
     * clicks, folder changes and releases of other keys reset it.
     */
    private boolean backPressedOnce;
    private boolean keepScreenOn;
    private boolean lightTheme;
    private AtomicBoolean searchPending;
    /**
     * Flat list of every archive entry plus synthetic folder entries. ListLoadTask reads the
     * archive only while this list is empty. A charset change or onStop clears it, so the next
     * load reads names again.
     */
    private ArrayList allEntries;
    private String filterText;
    /**
     * Last scheduled query, which SearchResultAdapter colours inside each result path.
     */
    private String highlightText;
    private Runnable searchRunnable;
    private ExtractTask extractTask;
    private MediaEventReceiver mediaReceiver;
    /**
     * Set after a successful extraction. onStop then posts one RefreshFileBrowser event and clears
     * the flag.
     */
    private boolean needsRefresh;

    /**
     * Wires both lists. The folder list starts with a root adapter, and each list's click and
     * long-click handlers read from their own adapter field, so a later openFolder that replaces
     * fileAdapter is picked up without re-registering the handlers.
     */
    private void setupListViews() {
        fileAdapter = new FolderAdapter2("");
        currentAdapter = fileAdapter;
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                backPressedOnce = false;

                // Clicks on an empty list, or positions for which getItem returns null, do
                // nothing. Any click first cancels a pending second back press.
                if (fileAdapter.getCount() <= 0) {
                    return;
                }
                final ComicEntry clickedEntry = (ComicEntry) fileAdapter.getItem(position);
                if (clickedEntry == null) {
                    return;
                }
                // While an action mode is open, a click only toggles the entry's check and is
                // consumed here.
                if (fileAdapter.toggleInActionMode(clickedEntry)) {
                    return;
                }
                if (clickedEntry.folder) {
                    // The ".." row carries the parent path, so clicking it navigates up; any other
                    // folder opens its own path.
                    if ("..".equals(clickedEntry.path)) {
                        openFolder(clickedEntry.getParentPath());
                    } else {
                        openFolder(clickedEntry.path);
                    }
                } else {
                    // A file is extracted before it is opened. The message names the current unzip
                    // folder so the user sees where the file will be written.
                    String message = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipFolder.getAbsolutePath()) + ")";
                    DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), message, new ResultCallback2() {
                        @Override
                        public void run(Object result) {
                            if (result != null && (Boolean) result) {
                                // Only one extraction runs at a time. A previous task is cancelled
                                // and dropped before the new one starts.
                                if (extractTask != null) {
                                    extractTask.cancelExtract();
                                    extractTask = null;
                                }
                                //reuse the already requested password, if any
                                if (clickedEntry.encrypted && TextUtils.isEmpty(password)) {
                                    ArrayList items = new ArrayList();
                                    items.add(clickedEntry);
                                    askPasswordThenExtract(items, true);
                                } else {
                                    ArrayList items = new ArrayList();
                                    items.add(clickedEntry);
                                    // openAfter set to true makes the task open the single
                                    // extracted file once extraction succeeds.
                                    extractTask = new ExtractTask(true);
                                    extractTask.setEntries(items);
                                    extractTask.startTask(new Void[]{null});
                                }
                            }
                        }
                    });
                }
            }
        });
        // A long press toggles the entry and opens the action mode on first use. It always returns
        // true so the press is not also delivered as a click.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (fileAdapter != null) {
                    ComicEntry entry = (ComicEntry) fileAdapter.getItem(position);
                    if (entry != null) {
                        fileAdapter.toggleItem(entry);
                    }
                }
                return true;
            }
        });

        // The search list repeats the folder list handlers without folder navigation: every hit is
        // confirmed and then extracted and opened as a file.
        searchAdapter = new SearchResultAdapter();
        searchListView.setAdapter(searchAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                backPressedOnce = false;

                if (searchAdapter.getCount() <= 0) {
                    return;
                }
                final ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                if (entry == null) {
                    return;
                }
                if (searchAdapter.toggleInActionMode(entry)) {
                    return;
                }

                String message = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipFolder.getAbsolutePath()) + ")";
                DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), message, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        if (result != null && (Boolean) result) {
                            if (extractTask != null) {
                                extractTask.cancelExtract();
                                extractTask = null;
                            }
                            //reuse the already requested password, if any
                            if (entry.encrypted && TextUtils.isEmpty(password)) {
                                ArrayList items = new ArrayList();
                                items.add(entry);
                                askPasswordThenExtract(items, true);
                            } else {
                                ArrayList items = new ArrayList();
                                items.add(entry);
                                extractTask = new ExtractTask(true);
                                extractTask.setEntries(items);
                                extractTask.startTask(new Void[]{null});
                            }
                        }
                    }
                });
            }
        });
        searchListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchAdapter != null) {
                    ComicEntry entry = (ComicEntry) searchAdapter.getItem(position);
                    if (entry != null) {
                        searchAdapter.toggleItem(entry);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds the toolbar menu and connects the search view. The search view comes from the
     * inflated menu, so inflateMenu must run before the listeners below are attached.
     */
    private void setupToolbar() {
        if (lightTheme) {
            toolbar.setBackgroundColor(0xffebebeb);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // The toolbar unzip item runs the same path as the OK button.
                if (id == R.id.menu_unzip) {
                    okButton.performClick();
                }
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.seven_zip_preview_dialog_menu);
        searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Callback for list filtering
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Ignores a query equal to the current filter, since both text-change and submit
            // events can arrive for the same text. Otherwise it ends any selection mode and shows
            // the search list for a non-empty query or the folder list for an empty one. It then
            // restarts the 500 ms delay.
            private void applyQuery(String s) {
                String query = s.toString();
                if (query.equals(filterText)) {//same filtering text as old one
                    return;
                }

                filterText = query;
                finishActionMode();
                if (TextUtils.isEmpty(query)) {
                    setSearchActive(false);
                } else {
                    setSearchActive(true);
                }
                scheduleSearch(query);
            }

            @Override
            public boolean onQueryTextChange(String s) {
                applyQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                applyQuery(s);
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtil.i("ZipPreViewDialog", "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtil.i("ZipPreViewDialog", "onMenuItemActionCollapse " + item.getItemId());
                // Collapsing the search item returns to the folder list, which also resets
                // filterText and drops any scheduled search.
                setSearchActive(false);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setSearchActive(false);
                return true;
            }
        });
    }

    /**
     * ViewSwitcher child 1 holds the search list and child 0 holds the folder list. Each branch
     * acts only when the displayed child actually changes, so repeated calls do nothing. On a
     * switch, the checks of the adapter being left are cleared and currentAdapter moves to the
     * other one.
     */
    private synchronized void setSearchActive(boolean active) {
        if (active) {
            if (viewSwitcher.getDisplayedChild() != 1) {
                viewSwitcher.setDisplayedChild(1);
                searchListView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                if (currentAdapter != null) {
                    currentAdapter.clearChecked();
                }
                currentAdapter = searchAdapter;
            }
        } else {
            if (viewSwitcher.getDisplayedChild() != 0) {
                if (isSearchViewOpen()) {
                    searchView.onActionViewCollapsed();
                }
                viewSwitcher.setDisplayedChild(0);
                searchListView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Clearing filterText lets the same query be applied again after search is
                // reopened, because applyQuery skips a query equal to filterText.
                filterText = "";
                cancelScheduledSearch(true);
                if (currentAdapter != null) {
                    currentAdapter.clearChecked();
                }
                currentAdapter = fileAdapter;
            }
        }
    }

    /**
     * The search view counts as open while it is not iconified. A null view, before setupToolbar
     * has run, counts as closed.
     */
    private synchronized boolean isSearchViewOpen() {
        return searchView != null && !searchView.isIconified();
    }

    /**
     * Returns true only when a mode was open, which lets the back key consume that press. The
     * current adapter's checks are cleared together with the mode.
     */
    private boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (currentAdapter != null) {
                currentAdapter.clearChecked();
            }
            return true;
        }
        return false;
    }

    /**
     * Unpacks a packed DOS date-time as stored in ZIP headers: bits 25-31 hold the year offset,
     * 21-24 the month, 16-20 the day, 11-15 the hour, 5-10 the minute and 0-4 the seconds halved.
     * The deprecated Date constructor counts years from 1900 and months from 0, which is why 80 is
     * added to the year and 1 is subtracted from the month. It uses the local time zone. Seconds
     * come from (dtime << 1) & 0x3e, so a seconds field of 5 gives 10 seconds.
     */
    private long dosTimeToMillis(long dtime) {
        Date date = new Date((int) ((dtime >> 25 & 0x7fL) + 80), // year
                (int) ((dtime >> 21 & 0x0fL) - 1), // month
                (int) (dtime >> 16 & 0x1fL), // day of month
                (int) (dtime >> 11 & 0x1fL), // hour
                (int) (dtime >> 5 & 0x3fL), // minute
                (int) ((dtime << 1) & 0x3eL)); // second

        return date.getTime();
    }

    /**
     * Setting the lock to null makes the next acquireWakeLock create a fresh lock that uses the
     * current keepScreenOn choice.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Prompts for a password and starts the extraction only from inside the dialog callback. The
     * local context shadows the field with the same value.
     */
    private void askPasswordThenExtract(final ArrayList entries, final boolean openAfterDone) {
        String message = context.getString(R.string.msg_inputpassword) + "\n" + context.getString(R.string.msg_archive_file_is_protected_password);
        Context context = this.context;
        DialogHelper2.showPasswordPromptDialog(context, context.getString(R.string.title_inputpassword), message, "", "", true, new ResultCallback2() {
            @Override
            public void run(Object result) {
                try {
                    String password = (String) result;
                    // An empty answer stores an empty password and only shows a toast. Nothing is
                    // extracted, and the next encrypted extraction prompts again.
                    if (TextUtils.isEmpty(password)) {
                        ZipPreViewDialog2.this.password = "";
                        ToastUtil.show(ZipPreViewDialog2.this.context, ZipPreViewDialog2.this.context.getString(R.string.msg_inputpassword), Toast.LENGTH_SHORT);
                    } else {
                        // A non-empty password is kept in the field, so later extractions in this
                        // dialog skip the prompt.
                        ZipPreViewDialog2.this.password = password;
                        extractTask = new ExtractTask(openAfterDone);
                        extractTask.setEntries(entries);
                        extractTask.startTask(new Void[]{null});
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    /**
     * Debounces queries. Any pending run is removed first, then searchRunnable is posted on
     * filterEdit's handler with a 500 ms delay. When typing fast, only the last query posted
     * within 500 ms is left waiting. searchPending stays true until cancelScheduledSearch runs.
     */
    private synchronized void scheduleSearch(final String query) {
        cancelScheduledSearch(true);
        highlightText = query;
        filterEdit.postDelayed(searchRunnable, 500);
        searchPending.set(true);
    }

    private synchronized void cancelScheduledSearch(boolean cancel) {
        filterEdit.removeCallbacks(searchRunnable);
        searchPending.set(false);
    }

    /**
     * When keepScreenOn is set, a full wake lock keeps the screen bright; otherwise a partial lock
     * keeps only the CPU running. The lock is not reference counted, so each ExtractTask
     * constructor can acquire it again and a single release frees it. It is acquired without a
     * timeout and is held until releaseWakeLock runs.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (keepScreenOn) {
                // FULL_WAKE_LOCK : The wake lock that ensures that the screen and keyboard are on at full brightness.
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "zipper:ZipPreViewDialog2");
            } else {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zipper:ZipPreViewDialog2");
            }
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    /**
     * Shows the given count over the current adapter's size; for example, 3 checked entries in 10
     * rows gives "3/10". The total includes folder and ".." rows.
     */
    private void updateActionModeTitle(int positionInfo) {
        if (actionMode != null) {
            if (currentAdapter != null) {
                actionMode.setTitle(positionInfo + "/" + currentAdapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Starts a toolbar action mode only if none is open. The mode has no menu actions, and serves
     * as a title showing the check count.
     */
    protected void startActionMode(final FileListAdapter owner) {
        if (actionMode == null) {
            toolbar.startActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    actionMode = mode;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // When the mode ends by any route, including the toolbar close button, the
                    // owning adapter's checks are cleared so no hidden selection remains.
                    ZipPreViewDialog2.this.actionMode = null;
                    if (owner != null) {
                        owner.clearChecked();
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
        // The title is refreshed even when a mode was already open, so a select-all shows the new
        // count.
        if (owner != null) {
            updateActionModeTitle(owner.countChecked());
        }
    }

    /**
     * Maps an entry name to a file under unzipFolder and creates the folder and any subfolders
     * named in the entry. For "docs/a/readme.txt" it creates unzipFolder/docs/a and returns
     * unzipFolder/docs/a/readme.txt. A name without a separator lands directly in unzipFolder. The
     * subfolder is checked before mkdirs, and the final file is checked too, so a name such as
     * "../x" throws IllegalArgumentException.
     */
    protected File resolveOutputFile(String src) { //preserve folder structure
        if (!unzipFolder.exists()) {
            unzipFolder.mkdirs();
        }
        File outFile;
        if (src.contains(File.separator)) {
            String path = src.substring(0, src.lastIndexOf(File.separator));
            String fileName = src.substring(src.lastIndexOf(File.separator) + 1);
            File folder = new File(unzipFolder, path);
            ensureInsideUnzipFolder(folder);
            folder.mkdirs();
            outFile = new File(folder, fileName);
        } else {
            outFile = new File(unzipFolder, src);
        }
        ensureInsideUnzipFolder(outFile);
        return outFile;
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The base gets a
     * trailing separator before the prefix test, so a base of /x/out does not accept /x/out2/f.
     * The base itself is allowed. An IOException during canonicalisation is rethrown as
     * IllegalArgumentException, so callers see one exception type.
     */
    private void ensureInsideUnzipFolder(File file) {
        try {
            String base = unzipFolder.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = file.getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(prefix)) {
                throw new IllegalArgumentException("Entry is outside of the target folder: " + file.getPath());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Resetting the old adapter sets its stopped flag, which makes a ListLoadTask still running
     * for it quit and skip its list update. The select buttons stay unclickable until the new
     * load's onPostExecute. Each call builds a new adapter and a new task. An empty path means the
     * root and is shown as "Root".
     */
    public void openFolder(final String folderPath) {
        backPressedOnce = false;
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        selectAllButton.setClickable(false);
        unselectButton.setClickable(false);
        if (TextUtils.isEmpty(folderPath)) {
            headerText.setText("Root");
        } else {
            headerText.setText(folderPath);
        }
        fileAdapter = new FolderAdapter2(folderPath);
        listView.setAdapter(fileAdapter);
        new ListLoadTask(listView, fileAdapter).startTask(new Void[]{null});
    }

    public void openFile(File file) {
        // Picks a viewer from the media type code that FileUtil.getMediaTypeFromExtension returns
        // for the lower-cased extension. A name without an extension, or one ending in a dot, gets
        // code 0 and falls through to the generic viewer.
        String filename = file.getName().toLowerCase();
        int dot = filename.lastIndexOf('.');
        String ext = (dot >= 0 && dot < filename.length() - 1) ? filename.substring(dot + 1) : "";
        int mediatype = 0;
        if (ext.length() > 0) {
            mediatype = FileUtil.getMediaTypeFromExtension(ext, filename);
        }

        // media type codes as returned by FileUtil.getMediaTypeFromExtension
        if (mediatype == 32) {
            Util.startSwfViewer(context, file, true);
        } else {
            // mask keeps the high four bits of the code, so every code from 16 to 31 opens the
            // image viewer. Codes 96 and 97 are tested before the mask of 96, so they reach the
            // built-in text viewer while other codes with that mask go to the external one.
            int mask = mediatype & 0xf0;
            if (mask == 16) {
                Util.startImgViewer(context, file, true);
            } else if (mask == 48) {
                Util.startAudio(context, file, true);
            } else if (mask == 64) {
                Util.startVideo(context, file, true);
            } else if (mediatype == 96 || mediatype == 97) {
                Util.startTxtViewer(context, file, true);
            } else if (mask == 96) {
                Util.startExternalTxtViewer(context, file, mediatype, true);
            } else if (mediatype == 33) {
                Util.startPdfViewer(context, file, true);
            } else if (mediatype == 35) {
                Util.startApk(context, file, false);
            } else if (mediatype == 36) {
                Util.startHtmlViewer(context, file, false);
            } else {
                Util.startRelativeViewer(context, file, false);
            }
        }
    }

    /**
     * Resetting both adapters stops any list load. The callback receives null here, whereas the
     * cancel button passes Boolean.FALSE.
     */
    @Override
    public void onCancel(DialogInterface arg0) {
        if (fileAdapter != null) {
            fileAdapter.reset(true);
        }
        if (searchAdapter != null) {
            searchAdapter.reset(true);
        }
        resultCallback.run(null);
    }

    /**
     * Dispatches on the clicked view: OK extracts the checked entries, cancel closes the dialog,
     * the select buttons change the checks, and the folder button picks the unzip folder.
     */
    @Override
    public void onClick(View v) {
        if (okButton == v) {
            // OK needs a non-empty current list. When no entry is checked it shows a notice
            // instead of asking for confirmation.
            if (currentAdapter != null) {
                if (currentAdapter.getCount() == 0) {
                    return;
                }
            } else {
                return;
            }

            if (currentAdapter.countChecked() > 0) {
                String message = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is), unzipFolder.getAbsolutePath()) + ")";
                DialogHelper2.showYesNoDialog(context, context.getString(R.string.confirm), message, new ResultCallback2() {
                    @Override
                    public void run(Object result) {
                        if (result != null && (Boolean) result) {
                            // The spinner choice is saved only at extraction time, and only when
                            // it differs from charset; it is written to both AppSettings and
                            // AppPrefs.
                            String userSelectedEncoding = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                            if (!charset.equals(userSelectedEncoding)) {// user changed the encoding
                                charset = userSelectedEncoding;
                                AppSettings.getInstance().zipEncoding = charset;
                                AppPrefs.getInstance().setZipEncoding(context, AppSettings.getInstance().zipEncoding);
                            }

                            if (extractTask != null) {
                                extractTask.cancelExtract();
                                extractTask = null;
                            }
                            // Entries are gathered by scanning the current adapter's checked
                            // flags. One encrypted entry among them is enough to require the
                            // password prompt when no password is saved.
                            ArrayList checkedEntries = new ArrayList();
                            boolean haveProtectedEntry = false;
                            for (int index = 0; index < currentAdapter.getCount(); ++index) {
                                ComicEntry fe = (ComicEntry) currentAdapter.getItem(index);
                                if (fe != null && fe.checked) {
                                    checkedEntries.add(fe);
                                    if (!haveProtectedEntry && fe.encrypted) {
                                        haveProtectedEntry = true;
                                    }
                                }
                            }
                            if (checkedEntries.size() > 0) {
                                if (haveProtectedEntry && TextUtils.isEmpty(password)) {
                                    askPasswordThenExtract(checkedEntries, false);
                                } else {
                                    extractTask = new ExtractTask(false);
                                    extractTask.setEntries(checkedEntries);
                                    extractTask.startTask(new Void[]{null});
                                }
                            }
                        }
                    }
                });
            } else {
                DialogHelper2.showResourceMessageDialog(context, R.string.notice, R.string.no_selected_file, new ResultCallback2() {
                    @Override
                    public void run(Object result) {}
                });
            }
        } else if (cancelButton == v) {
            // Cancel reports FALSE to the caller before dismissing.
            resultCallback.run(Boolean.FALSE);
            dismiss();
        } else if (selectAllButton == v) {
            if (currentAdapter != null) {
                currentAdapter.checkAll();
                // Select-all opens the action mode so that the check count appears in its title.
                startActionMode(currentAdapter);
            }
        } else if (unselectButton == v) {
            if (currentAdapter != null) {
                currentAdapter.clearChecked();
                finishActionMode();
            }
        } else if (unzipFolderButton == v) {
            String initialDir = unzipFolder.getAbsolutePath();
            // The chooser starts at the current unzip folder with the filesystem root as its base.
            // Only an existing, writable directory is accepted. It is saved under
            // Pref_ZipPreview_WorkDir, which onCreate reads the next time the dialog opens.
            CmdBrowserDialog.createDialogWithRoot(context, context.getString(R.string.fav_select_folder), initialDir, 4, "", new File("/"), false, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    String[] selected = (String[]) result;
                    if (selected != null && selected.length >= 1) {
                        File folder = new File(selected[0]);
                        if (folder.exists() && folder.isDirectory() && folder.canWrite()) {
                            unzipFolderText.setText(selected[0]);
                            unzipFolder = folder;
                            AppPrefs.setStringPref(context, "Pref_ZipPreview_WorkDir", selected[0]);
                        } else {
                            ToastUtil.show(context, context.getString(R.string.msg_cannot_write_selectfolder), Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        } else if (pathInfoLayout == v) {
            // no action for the path info area
        } else if (filterDelIcon == v) {
            filterEdit.setText("");
        }
    }

    /**
     * Binds the views, sets up the charset spinner and work folder, then opens the archive. The
     * archive is opened before the first openFolder because ListLoadTask reads entries through
     * UnZipNative.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lightTheme = ThemeUtil.isUsingLightTheme(context);
        setContentView(R.layout.zipfile_browser_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        thumbnails = FileThumbNail.create(context);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        listView = (ListView) findViewById(R.id.listview);
        emptyView = (TextView) findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        searchListView = (ListView) findViewById(R.id.searchListview);
        headerText = (TextView) findViewById(R.id.headerText);
        pathInfoLayout = findViewById(R.id.pathInfoLayout);
        filterIcon = (ImageView) findViewById(R.id.filterIconIv);
        unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
        unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
        progressLayout = ((ViewGroup) findViewById(R.id.progressLayout));
        progressLayout.setVisibility(View.GONE);
        progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
        progressContainer.setVisibility(View.GONE);
        progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
        infoText1 = (TextView) findViewById(R.id.infotext1);
        progress1 = (ProgressBar) findViewById(R.id.progress1);
        infoText2 = (TextView) findViewById(R.id.infotext2);
        progress2 = (ProgressBar) findViewById(R.id.progress2);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
        unselectButton = (ImageButton) findViewById(R.id.unSelectBtn);
        charsetText = (TextView) findViewById(R.id.charsetTv);
        charsetSpinner = (Spinner) findViewById(R.id.spinner);
        filterInputLayout = findViewById(R.id.filterInputLayout);
        filterInputLayout.setVisibility(View.GONE);
        filterEdit = (EditText) findViewById(R.id.filterEd);
        filterDelIcon = (ImageView) findViewById(R.id.filterDelIv);

        /////////////////////////////////////////////////////////
        try {
            // Gives the progress overlay the theme's window background, using the resolved data as
            // a colour. Any failure is only logged.
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true)) {
                int res = tv.data;
                progressBackView.setBackgroundColor(res);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        /////////////////////////////////////////////////////////
        ArrayList entries = new ArrayList();
        // Spinner entries come from the ftpencoding array. Selecting a different charset rereads
        // all names in the new encoding: it clears allEntries, reopens the root and collapses
        // search.
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        List<String> choices = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
        entries.addAll(choices);
        charsetSpinner.setAdapter(adapter);
        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedCharsetIndex != position) {
                    selectedCharsetIndex = position;
                    charset = ZipPreference.extractInsideParentheses((String) charsetSpinner.getSelectedItem());
                    allEntries.clear();
                    openFolder("");
                    if (isSearchViewOpen()) {
                        searchView.onActionViewCollapsed();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The first choice whose text contains charset is selected; position 0 is used if none
        // does.
        int selection = 0;
        for (int i = 0; i < choices.size(); ++i) {
            String schoice = choices.get(i);
            if (schoice.contains(charset)) {
                selection = i;
                break;
            }
        }
        selectedCharsetIndex = selection;
        charsetSpinner.setSelection(selection);

        /////////////////////////////////////////////////////////
        String workDir = AppPrefs.getStringPref(context, "Pref_ZipPreview_WorkDir");
        // The work folder comes from the saved preference when that path is an existing, writable
        // directory; otherwise it is Temp under external storage. The fallback is neither checked
        // nor created here. resolveOutputFile creates it on the first extraction.
        if (workDir == null || workDir.length() == 0) {
            workDir = Environment.getExternalStorageDirectory() + "/Temp";
        } else {
            File folder = new File(workDir);
            if (!folder.exists() || !folder.isDirectory() || !folder.canWrite()) {
                workDir = Environment.getExternalStorageDirectory() + "/Temp";
            }
        }
        unzipFolder = new File(workDir);
        unzipFolderText.setText(unzipFolder.getAbsolutePath());

        /////////////////////////////////////////////////////////
        setupListViews();
        if (lightTheme) {
            selectAllButton.setImageResource(R.drawable.selectall_48_black);
            unselectButton.setImageResource(R.drawable.deselect_48_black);
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        unselectButton.setOnClickListener(this);
        unzipFolderButton.setOnClickListener(this);

        toolbar.setTitle(title);
        setupToolbar();
        // If opening the archive fails, the dialog reports FALSE and closes before the receiver is
        // registered, so onStop has nothing to unregister.
        try {
            UnZipNative.OpenZipFile(zipFile.getAbsolutePath());
        } catch (Exception e) {
            String errMsg = e.getMessage();
            if (errMsg != null && errMsg.length() > 0) {
                ToastUtil.show(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
            resultCallback.run(Boolean.FALSE);
            dismiss();
            return;
        }
        mediaReceiver = new MediaEventReceiver();
        // The registerReceiver overload that takes flags, and RECEIVER_EXPORTED, exist only from
        // API 33.
        if (Build.VERSION.SDK_INT < 33) {
            context.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter());
        } else {
            context.registerReceiver(mediaReceiver, mediaReceiver.buildIntentFilter(), Context.RECEIVER_EXPORTED);
        }

        setOnCancelListener(this);
        openFolder("");
    }

    /**
     * Back is handled in layers, each of which consumes the press: cancel a running extraction,
     * collapse search, end the action mode, go up when the first row is "..", and at the root show
     * a toast the first time. Only a second back press with nothing else to undo reaches the
     * superclass, which closes the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (extractTask != null && extractTask.isRunning()) {
                extractTask.cancelExtract();
                extractTask = null;
                return true;
            }
            boolean isInSearchViewOpen = isSearchViewOpen();
            if (isInSearchViewOpen) {
                searchView.onActionViewCollapsed();
                return true;
            }
            if (finishActionMode()) {
                return true;
            }
            if (fileAdapter.getCount() > 0) {
                ComicEntry fileEntry = (ComicEntry) fileAdapter.getItem(0);
                if (fileEntry != null && "..".equals(fileEntry.path)) {
                    // this is not root folder. we want to go to parent when back key is pressed
                    String parent = fileEntry.getParentPath();
                    openFolder(parent);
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

    /**
     * Releasing any key other than back cancels the pending close, so the two back presses must
     * come with no other key in between.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            backPressedOnce = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stops producers before closing the archive: the scheduled search, then extraction, then list
     * loads, then UnZipNative.Close. The receiver is unregistered once. The refresh event is
     * posted only when an extraction succeeded since the last stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        cancelScheduledSearch(true);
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
        allEntries.clear();

        try {
            UnZipNative.Close();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        if (mediaReceiver != null) {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }

        if (needsRefresh) {
            needsRefresh = false;
            BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.RefreshFileBrowser));
        }
    }

    protected ZipPreViewDialog2() {
        super(null);
    }

    /**
     * Common list state for the folder and search lists: the shown items, the checks and the stop
     * flag that a background load polls.
     */
    abstract class FileListAdapter extends BaseAdapter {
        /**
         * items is what the ListView shows and is changed only on the UI thread. pendingItems is
         * filled by ListLoadTask in the background and copied into items in onPostExecute.
         */
        protected ArrayList items = new ArrayList(150);
        protected ArrayList pendingItems = new ArrayList(150);
        /**
         * Once reset sets stopped, nothing here clears it, so an adapter serves a single folder
         * load. openFolder builds a new adapter each time.
         */
        protected boolean stopped;

        /**
         * stopped is set in both cases; stopit also empties both lists.
         */
        public void reset(boolean stopit) {
            stopped = true;
            if (stopit) {
                items.clear();
                pendingItems.clear();
            }
        }

        /**
         * Only selectable entries are unchecked, matching what checkAll and countChecked consider.
         */
        public void clearChecked() {
            for (ComicEntry fe : (ArrayList<ComicEntry>) items) {
                if (fe.isSelectable()) {
                    fe.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Uses the text after the last dot of the lower-cased path, so "Photo.JPG" gives "jpg". A
         * path with no dot, or ending in a dot, gives 0.
         */
        protected int getMediaType(String path) {
            path = path.toLowerCase();
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && dot < path.length() - 1) {
                return FileUtil.getMediaTypeFromExtension(path.substring(dot + 1), path);
            }
            return 0;
        }

        /**
         * Counts only selectable entries that are checked.
         */
        public int countChecked() {
            int cc = 0;
            for (ComicEntry f : (ArrayList<ComicEntry>) items) {
                if (f.isSelectable()) {
                    if (f.checked) {
                        ++cc;
                    }
                }
            }
            return cc;
        }

        /**
         * Returns true whenever an action mode is open, which consumes the click even for an entry
         * that cannot be selected. Returns false otherwise, so the caller runs its normal click
         * action.
         */
        protected boolean toggleInActionMode(ComicEntry entry) {
            if (actionMode != null) {
                if (entry.isSelectable()) {
                    entry.checked = !entry.checked;
                    notifyDataSetChanged();
                    updateActionModeTitle(countChecked());
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Always returns true, so a long press is consumed. The first toggle opens the action mode
         * with this adapter as owner, and the adapter's checks are cleared when that mode ends.
         */
        protected boolean toggleItem(ComicEntry fe) {
            if (fe == null || !fe.isSelectable()) {
                return true;
            }
            fe.checked = !fe.checked;

            if (actionMode == null) {
                startActionMode(this);
            }
            notifyDataSetChanged();

            updateActionModeTitle(countChecked());

            return true;
        }

        public void checkAll() {
            for (ComicEntry fe : (ArrayList<ComicEntry>) items) {
                if (fe.isSelectable()) {
                    fe.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list give null, which the click handlers test for.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Caches a row's child views in the row tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView iconView;
        TextView sizeView;
        TextView nameView;
        TextView infoView;
        CheckBox checkBox;
        ImageView lockView;
    }

    /**
     * Lists matches by full entry path rather than display name, and treats every row as a
     * checkable file.
     */
    private class SearchResultAdapter extends FileListAdapter implements View.OnClickListener {

        public SearchResultAdapter() {
            super();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            ViewHolder vh;
            if (convertView == null) {
                itemView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                vh = new ViewHolder();
                vh.iconView = (ImageView) itemView.findViewById(R.id.file_icon);
                vh.sizeView = (TextView) itemView.findViewById(R.id.file_size);
                vh.nameView = (TextView) itemView.findViewById(R.id.file_name);
                vh.infoView = (TextView) itemView.findViewById(R.id.file_info);
                vh.lockView = (ImageView) itemView.findViewById(R.id.lockIv);
                vh.checkBox = (CheckBox) itemView.findViewById(R.id.file_selchk);
                itemView.setTag(vh);
            } else {
                itemView = (ViewGroup) convertView;
                vh = (ViewHolder) itemView.getTag();
            }

            ComicEntry entry = (ComicEntry) getItem(position);
            if (entry != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder(entry.path);
                // Colours the last occurrence of highlightText in the lower-cased path, with a
                // span as long as the query. For example, "readme" in "docs/readme.txt" colours
                // offsets 5 to 11.
                if (highlightText.length() >= 0) {
                    int offset = entry.path.toLowerCase().lastIndexOf(highlightText);
                    if (offset >= 0) {
                        builder.setSpan(new ForegroundColorSpan(0xff009688), offset, offset + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                vh.nameView.setText(builder);

                // mediaType -1 marks a type not yet computed. The result is stored on the entry,
                // so later binds skip the lookup.
                if (entry.mediaType == -1) {
                    entry.mediaType = getMediaType(entry.displayName);
                }
                vh.sizeView.setText(entry.sizeText);
                vh.sizeView.setVisibility(View.VISIBLE);
                vh.infoView.setText(entry.dateText);
                vh.infoView.setVisibility(View.VISIBLE);

                vh.checkBox.setVisibility(View.VISIBLE);
                vh.checkBox.setChecked(entry.checked);
                // The row position is stored on the checkbox so onClick can find the entry. It is
                // rewritten on every bind because a recycled row changes position.
                vh.checkBox.setTag(position);
                vh.checkBox.setOnClickListener(this);

                thumbnails.setImageDrawable(vh.iconView, entry.mediaType);
                if (entry.encrypted) {
                    vh.lockView.setVisibility(View.VISIBLE);
                } else {
                    vh.lockView.setVisibility(View.GONE);
                }
            }
            return itemView;
        }

        /**
         * Takes the checkbox state as the entry's new check. It opens the action mode when the
         * first entry becomes checked and ends it when the last one is unchecked, then shows the
         * new count in the title.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.file_selchk) {
                Integer pos = (Integer) view.getTag();
                if (pos == null)
                    return;
                ComicEntry entry = (ComicEntry) getItem(pos);
                if (entry == null)
                    return;
                entry.checked = ((CheckBox) view).isChecked();
                int checkedCount = countChecked();
                if (checkedCount > 0) {
                    if (actionMode == null) {
                        startActionMode(this);
                    }
                } else {
                    if (actionMode != null) {
                        finishActionMode();
                    }
                }
                updateActionModeTitle(checkedCount);
            }
        }
    }

    /**
     * Lists the direct children of currentPath by display name. Folder rows have no checkbox and
     * show the folder icon, so only files can be checked from a row.
     */
    private class FolderAdapter2 extends FileListAdapter implements View.OnClickListener {
        private String currentPath;

        public FolderAdapter2(String currentPath) {
            super();
            this.currentPath = currentPath;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup itemView;
            ViewHolder vh;
            if (convertView == null) {
                itemView = (ViewGroup) inflater.inflate(R.layout.zipfile_browser_item, parent, false);
                vh = new ViewHolder();
                vh.iconView = (ImageView) itemView.findViewById(R.id.file_icon);
                vh.sizeView = (TextView) itemView.findViewById(R.id.file_size);
                vh.nameView = (TextView) itemView.findViewById(R.id.file_name);
                vh.infoView = (TextView) itemView.findViewById(R.id.file_info);
                vh.lockView = (ImageView) itemView.findViewById(R.id.lockIv);
                vh.checkBox = (CheckBox) itemView.findViewById(R.id.file_selchk);
                itemView.setTag(vh);
            } else {
                itemView = (ViewGroup) convertView;
                vh = (ViewHolder) itemView.getTag();
            }

            ComicEntry entry = (ComicEntry) getItem(position);
            if (entry != null) {
                vh.nameView.setText(entry.displayName);
                if (entry.folder) {//folder
                    vh.sizeView.setVisibility(View.INVISIBLE);
                    vh.infoView.setText(entry.dateText);
                    vh.infoView.setVisibility(View.VISIBLE);
                    vh.iconView.setImageDrawable(thumbnails.mFolderDrawable);
                    vh.checkBox.setVisibility(View.GONE);
                } else {// file
                    if (entry.mediaType == -1) {
                        entry.mediaType = getMediaType(entry.displayName);
                    }
                    vh.sizeView.setText(entry.sizeText);
                    vh.sizeView.setVisibility(View.VISIBLE);
                    vh.infoView.setText(entry.dateText);
                    vh.infoView.setVisibility(View.VISIBLE);

                    vh.checkBox.setVisibility(View.VISIBLE);
                    vh.checkBox.setChecked(entry.checked);
                    vh.checkBox.setTag(position);
                    vh.checkBox.setOnClickListener(this);

                    thumbnails.setImageDrawable(vh.iconView, entry.mediaType);
                }

                if (entry.encrypted) {
                    vh.lockView.setVisibility(View.VISIBLE);
                } else {
                    vh.lockView.setVisibility(View.GONE);
                }
            }
            return itemView;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.file_selchk) {
                Integer pos = (Integer) view.getTag();
                if (pos == null)
                    return;
                ComicEntry entry = (ComicEntry) getItem(pos);
                if (entry == null)
                    return;
                entry.checked = ((CheckBox) view).isChecked();

                // The count comes from the dialog's fileAdapter field. After the mode is updated,
                // the list is redrawn so the row reflects the check.
                int checkedCount = fileAdapter.countChecked();
                if (checkedCount > 0) {
                    if (actionMode == null) {
                        startActionMode(this);
                    }
                } else {
                    if (actionMode != null) {
                        finishActionMode();
                    }
                }

                updateActionModeTitle(checkedCount);

                notifyDataSetChanged();
            }
        }
    }

    /**
     * Extracts a list of entries in the background. The wake lock is acquired in the constructor
     * and released in finishExtract or onCancelled. The cancelled flag is shared with the UI
     * thread: cancelExtract sets it, the entry loop checks it between entries, and the native
     * progress callback turns it into UnZipNative.Cancel during an entry.
     */
    private class ExtractTask extends CommonTask {
        private boolean cancelled;
        private ArrayList entries;
        private long currentProgress;
        private String currentName;
        private String totalLabel;
        private long doneCount;
        private long totalCount;
        private long currentTotal;
        private long startTime;
        private int progressTick;
        private File firstFile;
        private boolean openAfter;
        private boolean running;
        private boolean success;

        public ExtractTask(boolean openAfter) {
            cancelled = false;
            this.openAfter = openAfter;
            // running is already true at construction, before the task starts, so the back key
            // treats a task that has been created as running.
            running = true;
            success = true;
            acquireWakeLock();
        }

        /**
         * cancel(false) does not interrupt the worker thread. The flag is what stops the loop and
         * the native extraction. A second call does nothing.
         */
        public void cancelExtract() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * Extracts entries in list order, which setEntries has sorted by archive index. Progress
         * is published before and after each entry with the per-entry total fixed at 100, so the
         * third of five entries shows "(3/5)". An exception ends the loop and is only logged. The
         * list is cleared once the loop ends without an exception.
         */
        protected Long runExtraction(Void... arg0) {
            // A task cancelled before its background work begins skips all of it.
            if (cancelled)
                return 0L;
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try {
                if (entries != null) {
                    totalCount = entries.size();
                    doneCount = 0;
                    totalLabel = context.getString(R.string.total_cnt);
                    for (int i = 0; i < entries.size(); i++) {
                        if (cancelled)
                            break;
                        if (i > 0) {
                            try {
                                Thread.sleep(0);
                            } catch (InterruptedException e) {
                                LogUtil.e(e);
                            }
                        }
                        ComicEntry entry = (ComicEntry) entries.get(i);
                        ++doneCount;
                        currentName = entry.displayName;
                        currentTotal = 100L;
                        currentProgress = 0L;
                        publishProgress(new Long[]{currentTotal, currentProgress, totalCount, doneCount});
                        File outFile = extractEntry(entry);
                        publishProgress(new Long[]{currentTotal, currentProgress, totalCount, doneCount});
                        if (i == 0 && openAfter) {
                            firstFile = outFile;
                        }
                    }
                    entries.clear();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return 0L;
        }

        /**
         * Clears earlier listeners and registers one progress listener, then extracts by archive
         * index to the resolved path. The saved password is passed only for encrypted entries.
         */
        protected File extractEntry(ComicEntry entry) {
            File outputFile = resolveOutputFile(entry.displayName);
            progressTick = 0;

            UnZipNative.clearListener();
            UnZipNative.listeners.add(new UnzipListener() {
                @Override
                public void onFileStart(String entryName, int id) {}

                @Override
                public void onProgress(int value) {
                    currentProgress = value;
                    // progressTick makes every fourth native progress callback publish: ticks 0, 1
                    // and 2 pass, and at 3 it publishes and resets to 0.
                    if (progressTick++ > 2) {
                        publishProgress(new Long[]{currentTotal, currentProgress, totalCount, doneCount});
                        progressTick = 0;
                    }
                    if (cancelled) {
                        UnZipNative.Cancel();
                    }
                }
            });
            boolean ok;
            if (entry.encrypted) {
                ok = UnZipNative.ExtractPassword(entry.index, outputFile.getAbsolutePath(), true, password);
            } else {
                ok = UnZipNative.ExtractPassword(entry.index, outputFile.getAbsolutePath(), false, "");
            }
            // A failed call, or an empty output for an entry whose recorded size is above zero,
            // marks the task failed and stops the remaining entries. It also forgets the password,
            // so the next encrypted extraction prompts again.
            if (!ok) {
                success = false;
                cancelled = true;
                password = "";
            } else {
                if (entry.uncompressedSize > 0 && outputFile.length() == 0) {
                    success = false;
                    cancelled = true;
                    password = "";
                } else {
                    currentTotal = 100L;
                    currentProgress = 100L;
                }
            }

            return outputFile;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runExtraction((Void[]) params);
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The wake lock is released only when no newer task has replaced this one. Callers set
         * extractTask to null right after cancelling, so a cancelled task left alone releases the
         * lock. When a successor was created first, it already holds the lock, which is not
         * reference counted, so it keeps it.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (extractTask == null || extractTask == this) {
                releaseWakeLock();
            }
            progressContainer.setVisibility(View.GONE);
            running = false;
        }

        /**
         * Resets both bars and texts on the UI thread before the background work. The start time
         * is used only for the log in finishExtract.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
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

        /**
         * A failure toast appears whenever success is false. The success path also requires that
         * neither isCancelled() nor the cancelled flag is set. After success, openAfter opens the
         * first extracted file if it exists as a regular file; otherwise the checks and the action
         * mode are cleared. Both cases set needsRefresh. The finally block marks the task finished
         * and cancelled, so later cancelExtract calls do nothing.
         */
        protected void finishExtract(Long result) {
            super.onPostExecute(result);
            progressContainer.setVisibility(View.GONE);
            releaseWakeLock();
            try {
                if (!success) {
                    ToastUtil.show(context, context.getString(R.string.failed_to_extract), Toast.LENGTH_SHORT);
                }
                if (!isCancelled() && !cancelled && success) {
                    LogUtil.d("ZipPreViewDialog", "consumed time: " + (System.currentTimeMillis() - startTime) / 1000L);
                    ToastUtil.show(context, context.getString(R.string.succeed_to_extract), Toast.LENGTH_SHORT);
                    if (openAfter) {
                        if (firstFile != null && firstFile.exists() && firstFile.isFile()) {
                            openFile(firstFile);
                        }
                    } else {
                        currentAdapter.clearChecked();
                        finishActionMode();
                    }
                    needsRefresh = true;
                }
            } finally {
                running = false;
                cancelled = true;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            finishExtract((Long) result);
        }

        /**
         * Reads the task fields rather than the published values. The per-entry bar is
         * currentProgress over currentTotal, so 37 of 100 gives "name (37)%". The overall bar is
         * doneCount over totalCount, so 2 of 5 gives 40 and "label (2/5)". A zero total leaves its
         * text empty.
         */
        protected void updateProgressUi(Long... values) {
            super.onProgressUpdate(values);
            String info1 = "";
            if (currentTotal > 0) {
                double prog = (double) currentProgress / (double) currentTotal * 100d;
                progress1.setProgress((int) (prog));
                info1 = String.format("%s (%d)%%", currentName, (int) prog);
            }
            infoText1.setText(info1);
            String info2 = "";
            if (totalCount > 0) {
                double prog = (double) doneCount / (double) totalCount * 100d;
                progress2.setProgress((int) (prog));
                info2 = String.format("%s (%d/%d)", totalLabel, doneCount, totalCount);
            }
            infoText2.setText(info2);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgressUi((Long[]) values);
        }

        /**
         * Sorts the given list in place by ascending archive index with pairwise swaps; for
         * example, indices 5, 2, 9 become 2, 5, 9. It keeps the caller's list itself, which
         * runExtraction later clears.
         */
        public void setEntries(ArrayList initList) {
            for (int i = 0; i < initList.size(); i++) {
                for (int j = i + 1; j < initList.size(); j++) {
                    if (((ComicEntry) initList.get(i)).index > ((ComicEntry) initList.get(j)).index) {
                        ComicEntry tt = (ComicEntry) initList.get(i);
                        initList.set(i, (ComicEntry) initList.get(j));
                        initList.set(j, tt);
                    }
                }
            }
            this.entries = initList;
        }
    }

    /**
     * Loads one folder's rows into the FolderAdapter2 it was created with, held in a field that
     * shadows the dialog's fileAdapter. When the user leaves the folder, such a task writes only
     * to the abandoned adapter, and that adapter's stopped flag makes it quit.
     */
    private class ListLoadTask extends CommonTask {
        ListView pListView;
        FolderAdapter2 fileAdapter;

        public ListLoadTask(ListView listView, FolderAdapter2 fileAdapter) {
            this.pListView = listView;
            this.fileAdapter = fileAdapter;
        }

        /**
         * Forwards to the Void... overload, which is the more specific match for a Void[]
         * argument.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackground((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            onPostExecute((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Reads info for every archive index through UnZipNative in the current charset and builds
         * a new list. Synthetic folder entries are inserted ahead of each entry whose parents are
         * not yet known.
         */
        private void loadEntries() {
            int entryCount = UnZipNative.GetInZipCount();

            ArrayList loaded = new ArrayList();
            ArrayList itemNames = new ArrayList();
            Set uniqueTracker = new TreeSet();
            for (int i = 0; i < entryCount; ++i) {
                // A reset adapter stops the load part way, and the entries read so far are
                // discarded.
                if (fileAdapter.stopped) {
                    break;
                }
                // An index with empty or null info is skipped. Each entry keeps i as its index, so
                // extraction addresses the same native entry.
                String data = UnZipNative.GetZipFileInfo(i, charset);
                if (data == null || data.length() == 0) {
                    continue;
                }
                String str = data;
                int m_inx = 0;
                ComicEntry entry = new ComicEntry();
                entry.index = i;
                // The info string holds |-separated fields in a fixed order: name, version,
                // version needed, flag, compression method, DOS date, CRC, compressed size and
                // uncompressed size. Any extra fields are ignored.
                DelimitedSplitter splitter = new DelimitedSplitter(str, "|");
                while (splitter.hasNext()) {
                    String one = splitter.nextElement();
                    switch (m_inx) {
                        case 0:
                            entry.setEntryName(one);
                            break;
                        case 1:
                            entry.version = NumberUtil.parseLong(one);
                            break;
                        case 2:
                            entry.versionNeeded = NumberUtil.parseLong(one);
                            break;
                        case 3:
                            entry.flag = NumberUtil.parseLong(one);
                            // bit 0 of the flag marks an encrypted entry
                            if ((entry.flag & 1L) != 0) {
                                entry.encrypted = true;
                            } else {
                                entry.encrypted = false;
                            }
                            break;
                        case 4:
                            entry.compressionMethod = NumberUtil.parseLong(one);
                            break;
                        case 5:
                            entry.dosDate = NumberUtil.parseLong(one);
                            // The date text uses AppSettings.dateFormat after dosTimeToMillis
                            // converts the DOS value.
                            entry.date = new Date(dosTimeToMillis(entry.dosDate));
                            entry.dateText = AppSettings.dateFormat.format(entry.date);
                            break;
                        case 6:
                            entry.crc = NumberUtil.parseLong(one);
                            break;
                        case 7:
                            entry.compressedSize = NumberUtil.parseLong(one);
                            break;
                        case 8:
                            entry.uncompressedSize = NumberUtil.parseLong(one);
                            entry.sizeText = Formatter.formatFileSize(context, entry.uncompressedSize);
                            break;
                    }
                    ++m_inx;
                }
                itemNames.clear();
                // Walks up from the entry's parent path and collects folder names with a trailing
                // slash until it reaches one already known. For example, "a/b/c.txt" collects
                // "a/b/" and "a/". Ancestors are always recorded together, so once one folder is
                // known, all of its parents are known too.
                for (String val = parentPath(entry.path); val != null && val.length() > 0; val = parentPath(val)) {
                    String val2 = val + "/";
                    if (uniqueTracker.contains(val2)) {
                        break;
                    } else {
                        itemNames.add(val2);
                    }
                }
                if (itemNames.size() > 0) {
                    // Added in reverse so that parents come before children, giving "a/", then
                    // "a/b/", then the file. Each synthetic folder is a folder ComicEntry with an
                    // empty third argument.
                    for (int ji = itemNames.size() - 1; ji >= 0; --ji) {
                        ComicEntry ce = new ComicEntry(true, (String) itemNames.get(ji), "");
                        loaded.add(ce);
                        uniqueTracker.add((String) itemNames.get(ji));
                    }
                }

                // The entry itself is always added and its path recorded, so an explicit folder
                // entry listed earlier also stops later parent walks.
                loaded.add(entry);
                uniqueTracker.add(entry.path);
            }
            // A stopped load leaves allEntries unchanged, so a partly read list is never cached.
            if (!fileAdapter.stopped) {
                uniqueTracker.clear();
                itemNames.clear();
                allEntries = loaded;
            }
        }//eof loadEntries()

        /**
         * it removes the last file or folder from the given pathIn and returns the remaining path.
         */
        private String parentPath(String pathIn) {
            // One trailing separator is dropped first, so "a/b/" and "a/b" both give "a". A name
            // with no separator gives the empty string, which ends the walk in loadEntries.
            String res = "";
            if (pathIn.endsWith(File.separator)) {
                pathIn = pathIn.substring(0, pathIn.length() - 1);
            }
            int index = pathIn.lastIndexOf(File.separator);
            if (index != -1 && index != pathIn.length() - 1) {
                res = pathIn.substring(0, index);
            }
            return res;
        }

        /**
         * Runs on the worker thread. It loads allEntries if empty, then puts the direct children
         * of currentPath in pendingItems, folders before files, with a ".." row first below the
         * root.
         */
        protected Void doInBackground(Void... args) {
            ArrayList folders = new ArrayList();
            ArrayList files = new ArrayList();
            try {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 2);

                try {
                    String cnt = fileAdapter.currentPath;

                    if (allEntries.size() == 0) {// is first time call? extract entries from the archive
                        loadEntries();
                    }

                    int entryCount = allEntries.size();

                    for (int i = 0; i < entryCount; ++i) {
                        if (fileAdapter.stopped) {
                            break;
                        }
                        ComicEntry entry = (ComicEntry) allEntries.get(i);
                        String pp = entry.getEntryPath();
                        if (cnt.length() == 0) { // root folder
                            // At the root, an entry qualifies when it has no separator, as a
                            // top-level file such as "b.txt" does, or when its first separator is
                            // its last character, as with a top-level folder such as "a/".
                            // "a/b.txt" fails both tests.
                            if (pp.indexOf(File.separator, 0) == pp.length() - 1 || (pp.lastIndexOf(File.separator) == -1)) {
                                if (!cnt.equals(pp)) {
                                    if (entry.isFolder()) {
                                        entry.setBaseFolder(cnt);
                                        folders.add(entry);
                                    } else {
                                        entry.setBaseFolder(cnt);
                                        files.add(entry);
                                    }
                                }
                            }
                        } else {
                            // Below the root, cnt gets a trailing separator and chl is that
                            // separator's index. For cnt "a": "a/x.txt" passes because its last
                            // separator is at chl. "a/b/" passes because the first separator after
                            // chl is its last character. "a/b/c.txt" fails both tests, and "a/"
                            // itself is excluded by the equality test.
                            if (!cnt.endsWith(File.separator)) {
                                cnt += File.separator;
                            }
                            String chf = cnt;
                            int chl = chf.length();
                            chl--;
                            if (pp.startsWith(chf) &&//
                                    (pp.indexOf(File.separator, chl + 1) == pp.length() - 1//
                                            || (pp.lastIndexOf(File.separator) == chl)//
                                    )) {
                                if (!chf.equals(pp)) {
                                    if (entry.isFolder()) {
                                        entry.setBaseFolder(chf);
                                        folders.add(entry);
                                    } else {
                                        entry.setBaseFolder(chf);
                                        files.add(entry);
                                    }
                                }
                            }
                        }
                    }

                    for (int i = 0; i < folders.size(); ++i) {
                        fileAdapter.pendingItems.add((ComicEntry) folders.get(i));
                    }
                    for (int i = 0; i < files.size(); ++i) {
                        fileAdapter.pendingItems.add((ComicEntry) files.get(i));
                    }
                    // The ".." row is built with parentPath of cnt, so "a/b/" gives "a" and "a/"
                    // gives the empty root path. The click handler and the back key pass its
                    // getParentPath value to openFolder.
                    if (cnt.length() > 0) { // have parent folder
                        String parent = parentPath(cnt);
                        ComicEntry fe = new ComicEntry(true, "..", parent);
                        fileAdapter.pendingItems.add(0, fe);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    return null;
                }//eof try block

                // If the adapter was reset in the meantime, the task cancels itself; onPostExecute
                // also checks the flag.
                if (fileAdapter.stopped) {
                    cancel(true);
                    return null;
                }
            } catch (Exception e) {
                // An unexpected failure marks the adapter stopped, so onPostExecute leaves the
                // list empty.
                fileAdapter.stopped = true;
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * Always hides the progress bar and re-enables the select buttons, even for a stopped
         * load. For a completed load it copies pendingItems into items on the UI thread and
         * reattaches the adapter.
         */
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            selectAllButton.setClickable(true);
            unselectButton.setClickable(true);
            if (fileAdapter.stopped || isCancelled()) { // Task is interrupted by user
                return;
            }
            // fileAdapter.pendingItems is populated in doInBackground()
            fileAdapter.items.addAll(fileAdapter.pendingItems);
            if (pListView != null) {
                pListView.setAdapter(fileAdapter);
            }
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the dialog when external storage is ejected, removed, unmounted or shared. Media
     * broadcasts carry file: URIs, so the filter needs the file data scheme to match them.
     */
    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter buildIntentFilter() {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            iFilter.addDataScheme("file");
            return iFilter;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            LogUtil.d("ZipPreViewDialog", "Received MEDIA event: " + intent);
            // Dismisses only while the dialog is shown and the owning activity is not finishing.
            // The caller then receives null, as for a cancel.
            if (isShowing()) {
                if (context == null || !(context instanceof Activity) || !((Activity) context).isFinishing()) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    resultCallback.run(null);
                }
            }
        }
    }
}
