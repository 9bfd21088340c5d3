/*
 * Screen for a full-text search over local files: the search itself runs in FullSearchService, and
 * this screen lists the matching lines. A search starts from intent extras, from the
 * SearchOptionDialog opened by the floating button, or by re-attaching to a search the service is
 * already running (exec_from_srv). changeToSearchMode compiles the highlight Pattern and shows a
 * progress dialog before startSearchService sends the parameters to the service. Progress arrives
 * over the event bus in onMessageEvent, and the End phase refills the list from
 * FullSearchService.textResults. Tapping a row opens the text viewer at the matched line, and a
 * long press offers a details dialog loaded by FileInfoLoader.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.mediafiles.fullsearch.control.TextSearchListView;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.TextSearcher;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Urix;
import org.test.flashtest.viewer.text.LongText.ActText;

import app.filelist4.SearchResult;

/**
 * 텍스트 파일 전문 검색 Activity
 */
public class TextSearchOnLocalFileActivity2 extends MyAppCompatActivity implements TextSearchListView.Callback, View.OnClickListener {
    private final static String TAG = "TextSearchOnLocalFileActivity2";

    private TextSearchListView listView;
    private FloatingActionButton searchFab;
    private ImageView emptyView;
    private TextSearchListView.TextResultAdapter adapter;
    /**
     * Local copy of FullSearchService.textResults that backs the adapter. It is refilled only at
     * the End phase and on server entry, and cleared before a new search.
     */
    private ArrayList results;

    private ProgressDialog searchDialog;

    /**
     * Text size and the two colors are handed to the adapter together with the pattern when a
     * search starts.
     */
    public int textSize = 16;
    public int highlightColor = 0xffffff00;
    public int textColor = 0xff000000;
    private Pattern pattern;

    /**
     * Remains null until a search is set up or adopted from the service; onMessageEvent ignores
     * every progress event while it is null.
     */
    private FullSearchService.WorkInfo searchParams;

    /**
     * Set when a search is started or re-attached and cleared by stopSearchService, so
     * FullSearchService.requestStop is sent at most once per run.
     */
    private boolean serviceRunning = false;

    private boolean lightMode = true;

    /**
     * Non-null while a details load is in flight; openFile does nothing during that time.
     */
    private ProgressDialog readingDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Intent i = getIntent();
        if (i != null) {
            // The dark theme must be set before super.onCreate so that it applies to the window
            // being created.
            lightMode = i.getBooleanExtra("is_lightmode", true);
            if (!lightMode) {
                setTheme(R.style.MainActivity_ActionBar_DarkTheme);
            }
        }
        super.onCreate(savedInstanceState);

        // Registration happens before any search starts so that no progress event is missed;
        // onDestroy undoes it.
        BusProvider.register(this);

        boolean execFromServer = false;
        if (i != null) {
            // A non-empty search word in the extras means the caller wants an immediate search.
            // The other options fall back to defaults: subfolders, all storage and ignore case on;
            // regex and all extensions off.
            String searchWord = i.getStringExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey());
            if (StringUtils.isNotNull(searchWord)) {
                String targetFolder = i.getStringExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey());
                boolean includeSubFolder = i.getBooleanExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), true);
                boolean allStorage = i.getBooleanExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), true);
                boolean isUsingRegex = i.getBooleanExtra(FullSearchService.ExtraKey.USE_REGULAR_EXP.getKey(), false);
                boolean ignoreCase = i.getBooleanExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), true);
                boolean allTextSearch = i.getBooleanExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getKey(), false);
                ArrayList<String> fileExtensions = i.getStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey());
                String charset = i.getStringExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey());
                searchParams = FullSearchService.WorkInfo.createTextSearch(FullSearchService.Command.TEXT_SEARCH,
                        searchWord, targetFolder, includeSubFolder, allStorage, isUsingRegex, ignoreCase, allTextSearch,
                        fileExtensions, charset);
            }
            execFromServer = i.getBooleanExtra("exec_from_srv", false);
        }
        // Without an SD card the activity closes before any view exists.
        if (!FileUtil.isSDCardAvailable()) {
            finish();
            return;
        }
        setContentView(R.layout.text_search_on_localfile_activity);
        setTitle(R.string.string_search);

        listView = (TextSearchListView) findViewById(R.id.DicView01);
        searchFab = findViewById(R.id.searchFab);
        searchFab.setOnClickListener(this);

        emptyView = findViewById(R.id.emptyView);

        UIControlUtil.listViewSetSelector(listView, this);

        results = new ArrayList();
        adapter = new TextSearchListView.TextResultAdapter(this, R.layout.string_search_list_row, R.id.DicView01, results);
        listView.setAdapter(adapter);
        listView.setCallback(this);

        // Three entry paths exist: start a search from the extras, re-attach to the running
        // service, or open the option dialog automatically.
        if (searchParams != null) {
            if (changeToSearchMode()) {
                startSearchService(searchParams);
            }
        } else {
            if (execFromServer) {
                FullSearchService.cancelSearchNotification(this);
                handleServerEntry(i);
            } else {
                startFabAnimation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.unregister(this);
    }

    /**
     * Called by FileInfoShower on the UI thread once the details are ready.
     */
    final void dismissReadingDialog() {
        if (readingDialog != null) {
            readingDialog.dismiss();
            readingDialog = null;
        }
    }

    /**
     * A long-pressed result whose file no longer exists gets no menu. The only entry, at index 0,
     * opens the details dialog through openFile.
     */
    private void showItemMenu(final SearchResult item) {
        File f = item.file;
        if (!f.exists())
            return;

        String[] menuItems = new String[1];
        menuItems[0] = getString(R.string.popup_menitem_detail);

        AlertDialog.Builder b = new RoundCornerAlertBuilder(this);
        b.setTitle(f.getName()).setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    openFile(item);
                }
            }
        });
        AlertDialog dlg = b.create();
        dlg.show();
    }

    /**
     * The readingDialog check stops a second loader from starting while one is pending. Because
     * the dialog cannot be cancelled, only FileInfoShower closes it.
     */
    private void openFile(SearchResult item) {
        if (readingDialog == null) {
            readingDialog = ProgressDialogX.createProgressDialog(this);
            readingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            readingDialog.setMessage(getString(R.string.reading_a_file));
            readingDialog.setCancelable(false);
            readingDialog.show();
            ImageViewerApp.getTaskQueue().execute(new FileInfoLoader(this, item));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A server entry re-attaches to the running search. A re_search request clears the
            // list and reopens the option dialog by simulating a press on the floating button.
            if (intent.getBooleanExtra("exec_from_srv", false)) {
                FullSearchService.cancelSearchNotification(this);
                handleServerEntry(intent);
            } else if (intent.getBooleanExtra("re_search", false)) {
                results.clear();
                adapter.notifyDataSetChanged();
                searchFab.performClick();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the empty-state image from the service's shared results, which may have
        // changed while the screen was in the background.
        updateEmptyView();
    }

    /**
     * Returns false when there is no search word, or when the pattern cannot be compiled and a
     * toast has closed the activity; callers start the service only on true. A plain word is
     * escaped first so it matches literally. If compiling fails, a second attempt is made with *,
     * + and ? made literal.
     */
    private boolean changeToSearchMode() {
        LogUtil.d(TAG, "__changeToSearchMode");
        if (searchParams == null || !StringUtils.isNotNull(searchParams.searchWord)) {
            return false;
        }
        emptyView.setVisibility(View.GONE);

        String searchWord = "\"" + searchParams.searchWord + "\"";
        setTitle(searchWord + " - " + getString(R.string.string_search));
        String tmp = searchParams.searchWord;
        if (!searchParams.useRegex) {
            tmp = escapeRegex(tmp);
        }
        if (searchParams.ignoreCase) {
            try {
                // UNICODE_CASE extends case folding beyond ASCII. MULTILINE lets ^ and $ match at
                // each line break.
                pattern = Pattern.compile(tmp, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
            } catch (PatternSyntaxException e) {
                LogUtil.e(e);
                // Example: the regex "*abc" fails because it starts with a dangling quantifier;
                // escapeWildcards turns it into "[*]abc", which compiles.
                String tmp2 = escapeWildcards(tmp);
                try {
                    pattern = Pattern.compile(tmp2, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
                } catch (PatternSyntaxException ex) {
                    LogUtil.e(ex);
                    if (ex.getMessage() != null) {
                        ToastUtil.show(this, ex.getMessage(), Toast.LENGTH_SHORT);
                        finish();
                        return false;
                    }
                }
            }
        } else {
            try {
                pattern = Pattern.compile(tmp);
            } catch (PatternSyntaxException e) {
                LogUtil.e(e);
                String tmp2 = escapeWildcards(tmp);
                try {
                    pattern = Pattern.compile(tmp2);
                } catch (PatternSyntaxException ex) {
                    LogUtil.e(ex);
                    if (ex.getMessage() != null) {
                        ToastUtil.show(this, ex.getMessage(), Toast.LENGTH_SHORT);
                        finish();
                        return false;
                    }
                }
            }
        }
        // The adapter uses the compiled pattern to highlight matches in each result row.
        adapter.setSearchParams(pattern, textColor, highlightColor, textSize);

        showSearchProgress();
        return true;
    }

    /**
     * Marks the service as running so that back or cancel can stop it. If the service's active
     * work is a text search, its parameters are adopted and search mode is re-entered; otherwise
     * the service is asked to stop. If searchParams is still null afterwards, the activity closes;
     * otherwise the list is filled with whatever results the service already has.
     */
    private void handleServerEntry(Intent intent) {
        LogUtil.d(TAG, "__enteredFromServer");
        serviceRunning = true;
        FullSearchService.WorkInfo tmpparam = FullSearchService.getActiveWork();
        if (tmpparam != null && tmpparam.type != null && tmpparam.type == FullSearchService.Command.TEXT_SEARCH) {
            searchParams = tmpparam;
            changeToSearchMode();
        } else {
            LogUtil.d(TAG, "call FullSearchService.stopMyService");
            FullSearchService.requestStop(this);
        }
        if (searchParams != null) {
            updateEmptyView();
            results.clear();
            results.addAll(FullSearchService.textResults);
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        } else {
            finish();
        }
    }

    /**
     * Opens the text viewer on the result's file at line item.index, with focus on that line. The
     * encoding is passed only when the result carries a non-empty tag. Any failure is logged and
     * the click is dropped.
     */
    @Override
    public void onItemClicked(int position) {
        try {
            SearchResult item = (SearchResult) listView.getAdapter().getItem(position);
            if (item != null) {
                ToastUtil.show(this, item.file.getAbsolutePath(), Toast.LENGTH_SHORT);

                Intent i = new Intent(this, ActText.class);
                i.setData(Urix.fromFile(item.file, i));
                i.putExtra("codefile", false);
                i.putExtra("orgfile", item.file.getAbsolutePath());
                i.putExtra("lno", item.index);
                i.putExtra("focus_after_lno", true);
                if (StringUtils.isNotNull(item.tag)) {
                    i.putExtra("encoding", item.tag);
                }
                startActivity(i);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Returns true whenever no exception occurs, even if the item is null; it returns false only
     * when looking up the item throws.
     */
    @Override
    public boolean onItemLongPress(int position) {
        try {
            SearchResult item = (SearchResult) listView.getAdapter().getItem(position);
            if (item != null) {
                showItemMenu(item);
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }

    /**
     * Puts a backslash before each of the 14 regex metacharacters so the word matches literally.
     * For example, "a.b(1)" becomes "a\.b\(1\)".
     */
    private String escapeRegex(String input) {
        StringBuilder b = new StringBuilder();
        for (int i = 0, len = input.length(); i < len; i++) {
            char ch = input.charAt(i);
            if (".^$[]{}*+?|()\\".indexOf(ch) >= 0) {
                b.append('\\');
            }
            b.append(ch);
        }
        return b.toString();
    }

    /**
     * Wraps each *, + and ? in a character class so it matches literally, for example "a+b?"
     * becomes "a[+]b[?]". All other characters are left as they are, so an unbalanced bracket or
     * parenthesis still fails to compile.
     */
    private String escapeWildcards(String input) {
        StringBuilder b = new StringBuilder();
        for (int i = 0, len = input.length(); i < len; i++) {
            char ch = input.charAt(i);
            if ("*+?".indexOf(ch) >= 0) {
                b.append('[').append(ch).append(']');
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    @Override
    public void onBackPressed() {
        // The service is stopped before the screen closes so the search does not keep running in
        // the background. If super.onBackPressed throws, finish still closes the activity.
        stopSearchService();
        try {
            super.onBackPressed();
        } catch (Exception e) {
            LogUtil.e(e);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (searchFab == v) {
            // check if notification disabled
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(this)) {
                return;
            }

            SearchOptionDialog dlg = SearchOptionDialog.newInstance(this);
            dlg.setSearchListener(new SearchOptionDialog.SearchListener() {
                @Override
                public void onSearchRequested(String searchWord, String targetFolder, boolean allStorage, boolean includeSubfolder,
                                              boolean useRegex, boolean allFileExt, ArrayList<String> fileExts, String charset) {
                    // The word is trimmed, and a search from the dialog is always
                    // case-insensitive. An empty word, or a cancelled dialog, closes the activity
                    // only when no results are listed, because a fresh entry opens straight into
                    // this dialog.
                    searchWord = searchWord.trim();
                    if (StringUtils.isNotNull(searchWord)) {
                        searchParams = FullSearchService.WorkInfo.createTextSearch(FullSearchService.Command.TEXT_SEARCH,
                                searchWord, targetFolder, includeSubfolder, allStorage, useRegex, true, allFileExt, fileExts, charset);
                        if (changeToSearchMode()) {
                            startSearchService(searchParams);
                        }
                    } else {
                        if (results.size() == 0) {
                            finish();
                        }
                    }
                }

                @Override
                public void onSearchCancelled() {
                    if (results.size() == 0) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Sets the shared-element transition name and opens the option dialog by pressing the floating
     * button after 300 ms.
     */
    private void startFabAnimation() {
        searchFab.setTransitionName(getString(R.string.shared_activity_image_trans));
        searchFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchFab.performClick();
            }
        }, 300);
    }

    /**
     * Creates the dialog only when none is showing, and it reads searchParams.searchWord, so
     * searchParams must already be set. Pressing back cancels it, which clears the field and stops
     * the service; touching outside does nothing.
     */
    private void showSearchProgress() {
        if (searchDialog == null) {
            searchDialog = ProgressDialogX.createProgressDialog(this);
            searchDialog.setTitle(R.string.searching);
            searchDialog.setMessage(searchParams.searchWord);
            searchDialog.setIndeterminate(true);
            searchDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            searchDialog.setCancelable(true);
            searchDialog.setCanceledOnTouchOutside(false);
            searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    searchDialog = null;
                    stopSearchService();
                }
            });
            searchDialog.show();
        }
    }

    private void startSearchService(FullSearchService.WorkInfo searchParams) {
        // The old list is cleared before the service starts, so rows from a previous search are
        // never mixed with new events.
        results.clear();
        adapter.notifyDataSetChanged();

        Intent i = new Intent(this, FullSearchService.class);
        i.setAction(FullSearchService.Command.TEXT_SEARCH.getValue());
        i.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), searchParams.searchWord);
        i.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), searchParams.targetFolder);
        i.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), searchParams.allStorage);
        i.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), searchParams.includeSubfolder);
        i.putExtra(FullSearchService.ExtraKey.USE_REGULAR_EXP.getKey(), searchParams.useRegex);
        i.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), searchParams.ignoreCase);
        i.putExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getKey(), searchParams.allFileExt);
        i.putStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), searchParams.fileExts);
        i.putExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey(), searchParams.charset);
        try {
            // From Android O on, the service is started as a foreground service. An
            // IllegalStateException from either call is logged and shown as a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        } catch (IllegalStateException e) {
            LogUtil.e(e);
            ToastUtil.show(this, e);
        }
        serviceRunning = true;
    }

    private void stopSearchService() {
        // The flag ensures a single stop request even though both back and progress-dialog cancel
        // call this method.
        if (serviceRunning) {
            serviceRunning = false;
            FullSearchService.requestStop(this);
        }
    }

    /**
     * Checks the service's shared result list rather than the local copy, so it also works before
     * the End phase has filled results. Visibility is set only when it actually changes.
     */
    private void updateEmptyView() {
        if (FullSearchService.textResults.size() > 0) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on the main thread. It skips consumed events, events with other tags, events with no
     * payload, and any event that arrives before searchParams exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        if (event == null) {
            return;
        }
        if (!event.isConsumed()) {
            switch (event.mTag) {
                case TextSearch: {
                    if (searchParams != null && event.mPassenger != null) {
                        if (event.mPassenger instanceof TextSearcher.TextSearchProgress) {
                            TextSearcher.TextSearchProgress data = (TextSearcher.TextSearchProgress) event.mPassenger;
                            switch (data.phase) {
                                case Start:
                                case Update:
                                case OverFound:
                                case End: {
                                    updateEmptyView();
                                    // End closes the progress dialog, copies the service's results
                                    // into the list and scrolls to the top. Start, Update and
                                    // OverFound only refresh the dialog message.
                                    if (data.phase == TextSearcher.TextSearchPhase.End) {
                                        if (searchDialog != null && searchDialog.isShowing()) {
                                            searchDialog.dismiss();
                                            searchDialog = null;
                                        }
                                        try {
                                            results.clear();
                                            results.addAll(FullSearchService.textResults);
                                            adapter.notifyDataSetChanged();
                                            listView.setSelection(0);

                                            // When the service stopped at its cap, a snackbar
                                            // shows the limit message filled with the fixed count
                                            // 1000.
                                            if (data.overFound) {
                                                View v = findViewById(android.R.id.content);
                                                Snackbar.make(v, String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000), Snackbar.LENGTH_LONG).show();
                                            }
                                        } catch (Exception e) {
                                            LogUtil.e(e);
                                        }
                                    } else {
                                        if (searchDialog != null && searchDialog.isShowing()) {
                                            // Shows the word along with the counts of matches
                                            // found and files scanned, in the order the other
                                            // text searches pass them.
                                            searchDialog.setMessage(getString(R.string.search_progress, searchParams.searchWord, data.foundCount, data.searchedFileCount));
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
