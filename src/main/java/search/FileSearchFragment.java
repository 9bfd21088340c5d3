/*
 * Shows file-search results in a list and runs two kinds of search. A query typed in the toolbar
 * search view runs in-process, as a database search or a direct storage scan. A search started
 * from the options dialog runs in a separate service, and its progress arrives as bus events while
 * the fragment is started. currentQuery, searchCondition and searchRunning are shared between the
 * query listener, the stop popup, the delete callback and the lifecycle methods. Both kinds of
 * search end in showSearchResult, which fills the adapter and the header line. Long presses open
 * an action mode whose items act on the selected rows.
 */
package search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.snackbar.Snackbar;

import app.filelist2.BaseFileListFragment;
import app.filesearch.SearchListener;
import app.search.SearchDialogFragment;

import adapters.FileListAdapter;

import model.FileItem;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.task.DetailFileListTask;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FileSearcher.FileSearchPhase;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FileSearcher.FileSearchProgress;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

public class FileSearchFragment extends BaseFileListFragment implements View.OnClickListener {
    public static final String TAG = "d";
    /**
     * Popup with the running query and a stop button, shown over the search view during a service
     * search; the stop button, onSearchFinished and onDestroyView dismiss it.
     */
    private PopupWindow stopPopup;
    /**
     * Depth passed to startSearch by the query listener and by the delete callback.
     */
    private final int unsetValue = -1;
    private DBFileSearchTask dbSearchTask;
    private FastLocalFileSearchTask fastLocalSearchTask;
    /**
     * Handle for the background check that picks a database or storage search; cancelSearch
     * disposes it, so a check still pending cannot start a task for a query that has since
     * changed.
     */
    private Disposable searchDisposable;
    /**
     * True while the two extra search buttons are shown above the main button; read by the
     * collapse animation's end callback and by onBackPressed.
     */
    private boolean menuExpanded = false;
    /**
     * Set when a service search is requested here or found active in onStart, and cleared by the
     * stop button or stopFullSearchService; showSearchingPopup does nothing while it is false.
     */
    private boolean searchRunning = false;
    /**
     * Last query applied or displayed. The query listener returns early on equal text, so every
     * programmatic setQuery sets this first.
     */
    private String currentQuery = "";
    /**
     * Options of the last typed search, kept so the delete callback can run it again; stays null
     * while only service searches have run.
     */
    private SearchOptions searchCondition;
    private DetailFileTask detailFileTask;
    private DetailFileListTask detailFileListTask;
    /**
     * Layout listener currently on the header's parent, kept so showMessage can remove it before
     * adding another and the listeners do not pile up with each message.
     */
    private ViewTreeObserver.OnGlobalLayoutListener pathLayoutListener;

    private void showSearchingPopup(String query) {
        // Only a search this fragment has marked as running gets a popup, so a late call after the
        // stop button is a no-op.
        if (!searchRunning) return;
        // Darkened while searching; the stop button and onSearchFinished restore the primary dark
        // colour.
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.power_file_search_status_dark_status_bar));
        if (searchView == null) {
            // The popup is anchored on the search view, so it is shown once the options menu has
            // created it.
            currentQuery = query;
            return;
        }
        if (searchView != null) {
            searchView.clearFocus();
            // currentQuery must be set before setQuery. The query change listener then sees an
            // equal value and returns early, so it does not cancel and restart a local search over
            // the service's results.
            currentQuery = query;
            searchView.setQuery(query, false);
            // The empty view stays until the first progress event delivers rows and
            // showSearchResult hides it.
            emptyView.setVisibility(View.VISIBLE);
        }
        View popupLayout = LayoutInflater.from(getContext()).inflate(R.layout.search_local_file_stop_popup, null);
        TextView titleView = (TextView) popupLayout.findViewById(R.id.titleTv);
        ImageView stopButton = (ImageView) popupLayout.findViewById(R.id.stopIv);

        titleView.setText(query);

        // Popup height follows the theme's action bar size so it covers the toolbar. If the
        // attribute does not resolve, the value stays -1 and the popup wraps its content instead.
        int actionbarHeight = -1;
        TypedValue typedValue = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }

        if (actionbarHeight > 0) {
            stopPopup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, actionbarHeight);
        } else {
            stopPopup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The search view serves only as the window the popup attaches to; with Gravity.TOP and
        // zero offsets the popup sits at the top of that window.
        stopPopup.showAtLocation(searchView, Gravity.TOP, 0, 0);
        stopPopup.update();

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service is asked to stop and the UI is reset at once, without waiting for an
                // End event. The dismiss is guarded because the popup's window may already be
                // gone.
                FullSearchService.requestStop(getContext());
                searchRunning = false;
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                try {
                    stopPopup.dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }


    /**
     * Animates rotation and both translations back to zero, then hides the two layouts.
     */
    private void collapseFabMenu() {
        menuExpanded = false;

        searchFab.animate().rotation(0);
        powerSearchLayout.animate().translationY(0);
        // Only this animation carries the end callback, and it hides both layouts. The callback
        // can arrive after the menu was opened again, so checking menuExpanded keeps them visible
        // in that case.
        textSearchLayout.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!menuExpanded) {
                    powerSearchLayout.setVisibility(View.GONE);
                    textSearchLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Replaces the header content with one centred TextView holding the message.
     */
    private void showMessage(CharSequence message) {
        pathContainer.removeAllViews();
        int contentWidth = 0;

        // The parent's width is 0 before its first layout. In that case the TextView starts with
        // WRAP_CONTENT, and the layout listener widens it later, e.g. to 1080 once the parent
        // measures 1080 px.
        if (pathContainer.getParent() != null && pathContainer.getParent() instanceof View) {
            final View parentView = (View) pathContainer.getParent();
            contentWidth = parentView.getWidth();
            if (pathLayoutListener != null) {
                parentView.getViewTreeObserver().removeOnGlobalLayoutListener(pathLayoutListener);
            }
            parentView.getViewTreeObserver().addOnGlobalLayoutListener(pathLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    try {
                        // The width is set only when it differs from the parent's, so the
                        // requestLayout it triggers does not repeat. On the next pass 1080 equals
                        // 1080 and nothing happens.
                        if (parentView.getViewTreeObserver().isAlive() && pathContainer.getChildCount() > 0) {
                            View view = pathContainer.getChildAt(0);
                            if (view != null) {
                                int parentWidth = parentView.getWidth();
                                if (parentWidth > 0 && view.getLayoutParams().width != parentWidth) {
                                    view.getLayoutParams().width = parentWidth;
                                    view.requestLayout();
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });
        }

        TextView tv = new TextView(pathContainer.getContext());
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        ViewGroup.MarginLayoutParams lp;
        if (contentWidth > 0)
            lp = new ViewGroup.MarginLayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        else
            lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        tv.setLayoutParams(lp);
        tv.setText(message);
        pathContainer.addView(tv);
    }

    /**
     * Resets the UI after a service search. onResume passes null to clear a stale popup and status
     * bar colour without showing the limit message.
     */
    private void onSearchFinished(FileSearchProgress progress) {
        getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        try {
            if (stopPopup != null) stopPopup.dismiss();
            if (progress != null && progress.overFound) {
                // The limit shown in the message is fixed at 1000 here; the try block also covers
                // a Snackbar call when the fragment has no view.
                String message = String.format(getString(R.string.msg_search_result_is_limited_to_maxcount), 1000);
                Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Layouts become visible before their slide so the movement is seen. The power-search button
     * moves 114 dp up and the text-search button 64 dp, stacking them above the main button as it
     * turns 180 degrees.
     */
    private void expandFabMenu() {
        menuExpanded = true;
        searchFab.animate().rotation(180);
        powerSearchLayout.setVisibility(View.VISIBLE);
        textSearchLayout.setVisibility(View.VISIBLE);

        powerSearchLayout.animate().translationY(-ScreenUtil.convertDpToPixel(114));
        textSearchLayout.animate().translationY(-ScreenUtil.convertDpToPixel(64));
    }

    private void startDetailListTask(ArrayList<FileItem> fileList) {
        // Each call replaces the field with a new task; every caller stops the previous detail
        // tasks first.
        detailFileListTask = new DetailFileListTask(activity, fileList);
        detailFileListTask.startTask(new Void[]{null});
    }

    private void startDetailTask(FileItem fileItem) {
        detailFileTask = new DetailFileTask(activity, fileItem);
        detailFileTask.startTask(new Void[]{null});
    }

    /**
     * Starts a typed search. A database search is used when the background check reports support,
     * otherwise a fast local scan; results come back through the listener on the activity.
     */
    private void startSearch(final int depth, final SearchOptions options) {
        try {

            // Old rows are about to be replaced, so any selection and action mode on them is
            // dropped.
            clearActionMode(true);
            emptyView.setVisibility(View.GONE);
            searchProgress.setVisibility(View.VISIBLE);
            // A count of -1 is passed when counting is unlimited across all storages, otherwise
            // depth. With the callers' unsetValue of -1, both branches yield -1.
            final int maxCount = !options.limitCount && options.allStorages ? -1 : depth;

            final SearchListener listener = new SearchListener() {

                @Override
                public void onCount(int count) {

                }

                @Override
                public void onMatch(int count, SearchOptions options) {
                    if (activity != null && !activity.isFinishing()) {
                        fastLocalSearchTask = new FastLocalFileSearchTask(count, options, this);
                        fastLocalSearchTask.startTask(new Void[]{null});
                    }
                }

                @Override
                public void onFinished(final ArrayList processList) {
                    if (activity != null && !activity.isFinishing()) {
                        showSearchResult(options.keyword, processList);
                    }
                }
            };

            final Context context = getContext();
            // Use the database search when it is available, otherwise scan the storage directly
            searchDisposable = io.reactivex.rxjava3.core.Observable.fromCallable(() -> {
                return FileSearcher.isSupported(context);
            }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe((isIndexed -> {
                if (isIndexed) {
                    dbSearchTask = new DBFileSearchTask(maxCount, options, listener);
                    dbSearchTask.startTask(new Void[]{null});
                } else {
                    fastLocalSearchTask = new FastLocalFileSearchTask(maxCount, options, listener);
                    fastLocalSearchTask.startTask(new Void[]{null});
                }
            }), (error) -> {
                LogUtil.e(error);
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    private void stopDetailListTask() {
        // Null means no detail-list task has been started yet.
        if (detailFileListTask != null) detailFileListTask.stopTask();
    }

    private void stopDetailTask() {
        if (detailFileTask != null) detailFileTask.stopTask();
    }

    private void stopFullSearchService() {
        // The flag is cleared before the request, so repeated back presses send at most one stop
        // request per marked search.
        if (searchRunning) {
            searchRunning = false;
            FullSearchService.requestStop(getContext());
        }
    }

    /**
     * Stops every piece of a typed search: the pending support check and both kinds of task,
     * whichever was started. Then the progress indicator is hidden.
     */
    private void cancelSearch() {
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }

        if (dbSearchTask != null) {
            dbSearchTask.stopTask();
        }

        if (fastLocalSearchTask != null) {
            fastLocalSearchTask.stopTask();
        }
        searchProgress.setVisibility(View.GONE);
    }

    /**
     * Shared end point for typed searches, service events and the delete callback. Sets the
     * adapter filter and rows, and writes the header as the query followed by the count.
     */
    private void showSearchResult(String query, ArrayList<FileItem> result) {
        adapter.setFilter(query);
        adapter.setItems(result);
        // For query "report" and 1234 results this gives "report - 1,234", with grouping in the
        // default locale.
        String desc = String.format("%s - %s", query, String.format("%,d", result.size()));
        SpannableStringBuilder ssb = new SpannableStringBuilder(desc);
        // Only the query part, from 0 to query.length(), is bold; the count stays normal.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, query.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        showMessage(ssb);
        searchProgress.setVisibility(View.GONE);
        // The empty view is shown exactly when the result list has no rows.
        if (result.size() > 0) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    public static FileSearchFragment newInstance() {
        FileSearchFragment fragment = new FileSearchFragment();
        return fragment;
    }

    /**
     * The flag is read back in onStart under "exec_from_srv". When true, the fragment attaches to
     * the running service search or closes its activity.
     */
    public static FileSearchFragment newInstanceFromService(boolean fromService) {
        FileSearchFragment fragment = new FileSearchFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("exec_from_srv", fromService);
        fragment.setArguments(extra);
        return fragment;
    }

    @Override
    protected boolean onItemLongClick(View view, int pos, Object item) {
        if (item != null && item instanceof FileItem) {
            FileItem fileItem = (FileItem) item;
            if (fileItem.type == 2) {
                if (fileItem.type == 2 && adapter != null) {
                    stopDetailTask();
                    stopDetailListTask();
                    startDetailTask(fileItem);
                }
                return true;
            }

            fileItem.selected = !fileItem.selected;
            view.setSelected(fileItem.selected);
            if (actionMode == null) {
                startActionMode();
            }
            adapter.notifyDataSetChanged();
            if (adapter != null) {
                updateActionModeTitle();
            }
            return true;
        }

        return true;
    }

    /**
     * Opens the selection toolbar. Its items act on adapter selections, and closing it clears
     * every selection.
     */
    protected void startActionMode() {
        actionMode = activity.startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.atheme_file_search_menu_on_selectmode, menu);
                // isBusy serves here as the select-all toggle state, so every new action mode
                // starts with select-all.
                isBusy = false;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Opens the browser activity at the parent folder with the file focused, but
                    // only for exactly one selected file whose parent exists. The action mode ends
                    // after launching.
                    case R.id.menu_open_filepos: {
                        if (activity == null || adapter == null) break;
                        if (adapter.getSelectedCount() != 1) break;
                        ArrayList<FileItem> fileItemArrayList = adapter.getSelectedItems();
                        if (fileItemArrayList.size() == 1) {
                            FileItem itemSelected = fileItemArrayList.get(0);
                            File fileSelected = itemSelected.file;
                            if (fileSelected != null) {
                                File _prentDir = fileSelected.getParentFile();
                                if (_prentDir != null && _prentDir.exists()) {
                                    Intent intent = new Intent(activity, ScrollMain.class);
                                    intent.putExtra("browserroot", _prentDir.getAbsolutePath());
                                    intent.putExtra("startpath", _prentDir.getAbsolutePath());
                                    intent.putExtra("file_to_focus", itemSelected.file.getName());
                                    activity.startActivity(intent);
                                    clearActionMode(true);
                                }
                            }
                        }
                        break;
                    }
                    case R.id.menu_select_all:
                        // Alternate presses select all rows and clear the selection, flipping
                        // isBusy each time.
                        if (!isBusy) {
                            isBusy = true;
                            if (adapter != null) adapter.selectAll();
                        } else {
                            isBusy = false;
                            if (adapter != null) adapter.clearSelection();
                        }

                        updateActionModeTitle();
                        break;
                    case R.id.menu_detail:
                        // Running detail tasks are stopped first. One selected row gets a
                        // single-item task, several get a list task, and none starts nothing.
                        if (adapter != null) {
                            stopDetailTask();
                            stopDetailListTask();

                            ArrayList<FileItem> selectedItems = adapter.getSelectedItems();
                            if (selectedItems.size() == 1) {
                                startDetailTask(selectedItems.get(0));
                            } else if (selectedItems.size() > 1) {
                                startDetailListTask(selectedItems);
                            }
                        }
                        break;
                    case R.id.menu_copy:
                        // These three items pass all of the adapter's rows to the base-class
                        // helpers.
                        if (adapter != null) shareSelectedFiles(adapter.getItems());
                        break;
                    case R.id.menu_send:
                        if (adapter != null) sendAllSelectedFiles(adapter.getItems());
                        break;
                    case R.id.menu_move:
                        if (adapter != null) sendSelectedFiles(adapter.getItems());
                        break;
                    case R.id.menu_delete:
                        if (adapter != null)
                            deleteSelectedFiles(adapter.getItems(), new Runnable() {

                                @Override
                                public void run() {
                                    // After a delete the last typed search is run again with the
                                    // same conditions, unless the fragment is closing. A service
                                    // search cannot be run again, so its rows are shown again
                                    // without the deleted files.
                                    if (!isFragmentInvalid() && searchCondition != null) {
                                        startSearch(unsetValue, searchCondition);
                                    } else if (!isFragmentInvalid()) {
                                        ArrayList<FileItem> left = new ArrayList<FileItem>();
                                        for (Object o : adapter.getItems())
                                            if (new File(((FileItem) o).path).exists()) left.add((FileItem) o);
                                        showSearchResult(currentQuery, left);
                                    }
                                }
                            });
                        break;

                    default:
                        break;
                }
                // false is returned for every item, after the chosen action has run.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                isBusy = false;
                if (adapter != null) adapter.clearSelection();
            }

        });
        if (adapter != null) {
            updateActionModeTitle();
        }
    }

    @Override
    public boolean onBackPressed() {
        stopFullSearchService();
        if (menuExpanded) {
            menuExpanded = false;
            collapseFabMenu();
            return true;
        }
        boolean ret = super.onBackPressed();
        if (ret) {
            if (searchView != null && searchView.isIconified()) {
                return false;
            }
        }
        return ret;
    }

    @Override
    protected void setupAdapter() {
        adapter = new FileListAdapter(getContext(), fileList, resource);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.getSupportActionBar().setTitle(getString(com.dalvero.myedit.R.string.search));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (searchFab == view) {
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) {
                return;
            }
            if (!menuExpanded) {
                expandFabMenu();
            } else {
                collapseFabMenu();
            }
        } else if (powerSearchLayout == view) {
            collapseFabMenu();
            if (NotificationUtil.checkAndRedirectIfNotificationsDisabled(activity)) return;
            // Old results and the query are cleared before the dialog opens. currentQuery is set
            // before setQuery so the emptied text does not trigger a search.
            showMessage("");
            adapter.setItems(null);
            if (searchView != null) {
                currentQuery = "";
                searchView.setQuery("", false);
            }
            emptyView.setVisibility(View.VISIBLE);

            SearchDialogFragment searchDialog = SearchDialogFragment.showSearchDialog(activity);
            searchDialog.setListener(new SearchDialogFragment.OnSearchListener() {

                @Override
                public void onSearch(String query, String searchPath, boolean allStorage, boolean includeSubFolder, boolean ignoreCase, boolean fileInclude, boolean dirInclude, FileSearcher.MatchMode textPart, long minFileSize, long maxFileSize) {
                    // A blank query after trimming starts nothing.
                    query = query.trim();
                    if (StringUtils.isNotNull(query)) {
                        Intent serviceIntent = new Intent(getContext(), FullSearchService.class);
                        serviceIntent.setAction(FullSearchService.Command.FILE_SEARCH.getValue());
                        serviceIntent.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), query);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), searchPath);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), allStorage);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), includeSubFolder);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), ignoreCase);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.INCLUDE_FILE.getKey(), fileInclude);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.INCLUDE_FOLDER.getKey(), dirInclude);
                        // The match mode travels as its enum ordinal, so the service must read it
                        // against the same enum order.
                        serviceIntent.putExtra(FullSearchService.ExtraKey.SEARCH_TEXT_PART.getKey(), textPart.ordinal());
                        serviceIntent.putExtra(FullSearchService.ExtraKey.MIN_FILE_SIZE.getKey(), minFileSize);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.MAX_FILE_SIZE.getKey(), maxFileSize);
                        serviceIntent.putExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), "");
                        // From Android O the service is started as a foreground service; earlier
                        // releases use a plain start.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(serviceIntent);
                        } else {
                            getContext().startService(serviceIntent);
                        }
                        // The flag is set before the popup call because showSearchingPopup returns
                        // at once while it is false.
                        searchRunning = true;
                        showSearchingPopup(query);
                    }
                }
            });
        } else if (textSearchLayout == view) {
            collapseFabMenu();
            if (searchView != null) searchView.clearFocus();
            // Opens the text-search activity with a shared-element transition from the text-search
            // button, then finishes this activity.
            Intent i = new Intent(getContext(), TextSearchOnLocalFileActivity2.class);
            i.putExtra("is_lightmode", true);
            startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), getView().findViewById(R.id.textSearchFab), getString(R.string.shared_activity_image_trans)).toBundle());
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Options menu callbacks need setHasOptionsMenu. A retained instance keeps searchRunning,
        // currentQuery and searchCondition across configuration changes.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        initFileListResource();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.atheme_file_search_menu, menu);

        searchMenuItem = menu.findItem(R.id.menu_search);

        // The expand and collapse callbacks only log, and both return true so the action view
        // opens and closes normally.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                LogUtil.i(TAG, "onMenuItemActionExpand " + item.getItemId());
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                LogUtil.i(TAG, "onMenuItemActionCollapse " + item.getItemId());
                return true;
            }
        });

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private void applyQuery(String query) {
                // Change and submit events for the same text reach this method twice; the equality
                // check keeps them from cancelling and restarting the same search.
                if (query.equals(currentQuery)) return;
                currentQuery = query;
                cancelSearch();
                if (StringUtils.isNotNull(query)) {
                    // A new query runs with these fixed options rooted at the external storage
                    // directory and sorted by name ascending. The options are kept in
                    // searchCondition for the delete callback.
                    searchCondition = new SearchOptions(query, true, -1, true, Environment.getExternalStorageDirectory(), true, FileSearcher.MatchMode.CONTAINS, FileSearcher.SortOrder.NAME_ASC, true, true, 0, 0);
                    startSearch(unsetValue, searchCondition);
                } else {
                    showMessage("");
                    adapter.setItems(null);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }

        });

        // Closing the search view acts as a back press; when the fragment does not consume it, the
        // activity's own back handling runs.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                if (!onBackPressed()) {
                    if (activity != null)
                        activity.onBackPressed();
                }
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        View searchBtn = searchView.findViewById(com.dalvero.myedit.R.id.search_button);
        if (searchBtn != null) {
            // Clicking the collapsed search button expands the view as soon as the menu is built,
            // so the user can type at once.
            searchBtn.performClick();
            View searchSrcText = searchView.findViewById(com.dalvero.myedit.R.id.search_src_text);
            if (searchSrcText != null && searchSrcText instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) searchSrcText).setHint(com.dalvero.myedit.R.string.search);
            }
        }

        // A service search that is still running gets its popup on this search view once it is
        // attached to the window.
        searchView.post(() -> {
            if (!isFragmentInvalid() && searchRunning && FullSearchService.isSearchRunning()
                    && (stopPopup == null || !stopPopup.isShowing())) {
                showSearchingPopup(currentQuery);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelSearch();
        stopDetailTask();
        stopDetailListTask();
        if (stopPopup != null) {
            stopPopup.dismiss();
            stopPopup = null;
        }
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        if (event == null || event.isConsumed()) return;
        switch (event.mTag) {
            case FullLocalFileSearch: {
                if (event.mPassenger != null && event.mPassenger instanceof FileSearchProgress) {
                    FileSearchProgress progress = (FileSearchProgress) event.mPassenger;
                    switch (progress.phase) {
                        case Start:
                        case Update:
                        case OverFound:
                        case End:
                            ArrayList<FileItem> list = new ArrayList<FileItem>();
                            // The service's results are copied into a new list so the adapter does
                            // not hold the service's own collection.
                            list.addAll(FullSearchService.fileResults);
                            showSearchResult(progress.searchWord, list);
                            if (progress.phase == FileSearchPhase.End) {
                                onSearchFinished(progress);
                            }
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!onBackPressed()) {
                    activity.finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // A search that ended while the fragment was in the background sent its End event unseen,
        // so the popup and status bar are reset here.
        super.onResume();
        if (!FullSearchService.isSearchRunning()) onSearchFinished(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.register(this);
        if (getArguments() != null && getArguments().getBoolean("exec_from_srv", false)) {
            FullSearchService.WorkInfo params = FullSearchService.getActiveWork();
            // An active file search is attached to unless already marked running; any other active
            // work or none gets a stop request.
            if (null != params && null != params.type && params.type == FullSearchService.Command.FILE_SEARCH) {
                if (!searchRunning) {
                    searchRunning = true;
                    showSearchingPopup(params.searchWord);
                }
            } else {
                LogUtil.d(TAG, "call FullSearchService.stopMyService");
                FullSearchService.requestStop(getContext());
            }

            FullSearchService.WorkInfo searchParams = FullSearchService.getCurrentWork();
            // Results gathered so far are shown when attached. Otherwise the activity closes,
            // since there is no search to follow.
            if (searchRunning && searchParams != null) {
                ArrayList<FileItem> list = new ArrayList<FileItem>();
                list.addAll(FullSearchService.fileResults);
                showSearchResult(searchParams.searchWord, list);
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View filterContainer = view.findViewById(R.id.addressBarLayout);
        if (filterContainer != null) {
            SearchView filterSearch = (SearchView) filterContainer.findViewById(R.id.filterSearch);
            if (filterSearch != null) filterSearch.setVisibility(View.GONE);
            ImageView filterIv = (ImageView) filterContainer.findViewById(R.id.filterIv);
            if (filterIv != null) filterIv.setVisibility(View.GONE);
        }
        createFolderFab.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(this);
        powerSearchLayout.setOnClickListener(this);
        textSearchLayout.setOnClickListener(this);
    }

    @Override
    protected void onDirectoryChanged(File newDirectory) {

    }

    @Override
    protected void onItemClick(View view, int pos, Object item) {
        if (item instanceof FileItem) {
            if (searchView != null) searchView.clearFocus();
            FileItem fi = (FileItem) item;
            File selectedItem = new File(fi.path);
            if (selectedItem.exists()) {
                if (actionMode != null) {
                    if (fi.type == 2) return;
                    fi.selected = !fi.selected;
                    view.setSelected(fi.selected);
                    adapter.notifyDataSetChanged();
                    updateActionModeTitle();
                } else if (selectedItem.isFile()) {
                    clearActionMode(true);
                    Object _tag = view.getTag(R.id.itemViewHolder);
                    ImageView thumbView = null;
                    if (_tag != null && _tag instanceof FileListAdapter.ItemViewHolder) {
                        FileListAdapter.ItemViewHolder itemViewHolder = (FileListAdapter.ItemViewHolder) _tag;
                        thumbView = itemViewHolder.thumbView;
                    }
                    fileOpener.openChild(currentDir, fi, fi.file, thumbView, resource.getSortSettings().getSortOption());
                } else if (selectedItem.isDirectory()) {
                    Intent intent = new Intent(activity, ScrollMain.class);
                    intent.putExtra("browserroot", selectedItem.getAbsolutePath());
                    intent.putExtra("startpath", selectedItem.getAbsolutePath());
                    activity.startActivity(intent);
                }
            }
        }
    }
}
