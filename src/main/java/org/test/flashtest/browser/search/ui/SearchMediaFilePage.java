/*
 * Runs the media search page that SearchActivity hosts: attach binds the activity's views and
 * starts reading media usage, and detach stops every task and drops the activity. In MAIN mode the
 * page shows per-category summaries; tapping one loads a media folder list, tapping a folder group
 * loads its files, and handleBack walks back using scrollStack. Typing in either search field is
 * debounced through UiHandler's MSG_START_SEARCH into runSearch, which picks DBFileSearchTask or
 * FastLocalFileSearchTask. Results pass through searchResultBuffer into resultList, the list
 * dataAdapter shows, and searchOptions is shared by the watchers, the settings dialog and the
 * searches.
 */
package org.test.flashtest.browser.search.ui;

import model.FileItem;
import common.ScrollPosition;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.filesearch.SearchListener;

import callback.FileSortOrder;

import dialog.ResultCallback2;

import prefs.AppPrefs;

import io.reactivex.rxjava3.disposables.Disposable;

import sorter.ListSorter;

import app.dialog.DialogHelper2;
import app.dialog.MenuItem2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.search.newsearch.DBFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.search.ui.task.MediaUsageReadTask;
import org.test.flashtest.browser.search.ui.task.ReadFileListInFolder;
import org.test.flashtest.browser.search.ui.task.ReadMediaFolderList;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.crouton.CroutonHelper;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

/**
 * 
 * 미디어 파일 검색 페이지
 *
 */
public class SearchMediaFilePage implements View.OnClickListener {
    private final String TAG = "SearchMediaFilePage";
    
    public static enum PageMode {
        MAIN, // 리스트뷰가 보이지 않는 모드
        SEARCH, // 리스트뷰가 보이는 모드 (검색 모드, 미디어 폴더 리스트, 폴더 따라가기 등 여러 종류의 리스트 포함)
    }
    
    /** 검색 결과 리스트를 정렬하여 갱신할 때 사용 */
    final int MSG_UPDATE_LIST = 11;
    /** 검색 카운트 갱신할 때 사용 */
    final int MSG_UPDATE_COUNT = 12;
    /** 검색 결과 리스트를 정렬 없이 갱신할 때 사용 */
    public final int MSG_UPDATE_LIST_SORTED = 13;
    /** 검색을 시작할 때 사용 */
    final int MSG_START_SEARCH = 100;
    
    /** 검색어 타이핑 후 검색 시작까지의 지연 시간 */
    final int SEARCH_DELAY_MS = 750;
    /** 검색을 허용하는 최소 글자 개수 */
    final int MIN_QUERY_LENGTH = 2; 
    
    /**
     * Created in initState; Handler's no-argument constructor binds it to the looper of the thread
     * calling attach, so its messages run there. The text watchers and the search listener post
     * search-start, count and list messages to it.
     */
    public UiHandler uiHandler;
    private LayoutInflater layoutInflater;
    
    /** 검색 결과를 임시 보관했다가 결과창을 갱신할 때 사용 */
    public Vector searchResultBuffer = new Vector();
    /**
     * Backing list of dataAdapter, handed over in initListView. It is only emptied and refilled,
     * never reassigned, so the adapter keeps seeing the same Vector.
     */
    private Vector resultList = new Vector();
    public SearchActivity activity;
    
    private boolean lightTheme = false;
    
    /**
     * Only cleared here: on every category tap, and in detach before being set to null.
     */
    public ArrayList pendingList;
    
    /**
     * The search fields split totalFieldWidth about 70/30 and the focused one is widened to
     * totalFieldWidth - gapWidth; a 1000 px container gives 700 and 300. totalFieldWidth stays 0
     * until the first global layout calls updateFieldWidths.
     */
    private int rightFieldWidth;
    private int leftFieldWidth;
    private int totalFieldWidth;
    /**
     * Width of the collapsed field. Package-private because InputResetRunnable and
     * FieldResetRunnable read it when fixing the real widths after an animation.
     */
    int gapWidth;
    
    private ViewGroup searchContainer;
    EditText leftSearchEdit, rightSearchEdit;
    private ImageView sortIv;
    private ImageButton popupMenuBtn;
    private ImageView cancelBtn;
    public Button settingBtn;
    private ProgressBar searchProgressBar;
    private TextView foundCountTv;
    private ViewGroup listContainer;
    public ListView resultListView;
    private View emptyView;
    
    final String filenameOptionKey = "MEDIA_SEARCH_FILENAME_OPTION";
    final String fileScopeKey = "MEDIA_SEARCH_FILE_SCOPE_KEY";
    final String typeKey = "MEDIA_SEARCH_TYPE_KEY";
    final String targetFolderKey = "MEDIA_SEARCH_TARGET_FOLDER_KEY";
    final String useFileSizeLimitKey = "MEDIA_SEARCH_USE_FILESIZE_LIMIT_KEY";
    final String fileSizeMinKey = "MEDIA_SEARCH_FILESIZE_MIN_SIZE_KEY";
    final String fileSizeMaxKey = "MEDIA_SEARCH_FILESIZE_MAX_SIZE_KEY";
    
    /**
     * Current sort choice, reset to defaults by initSortState and changed by the sort dialog;
     * sortHelper and sortComparator are rebuilt from these five values each time.
     */
    private int sortKey;
    private boolean sortByDate;
    private boolean sortByName;
    private boolean sortBySize;
    private boolean sortByType;
    
    /**
     * Sorts resultList in place on MSG_UPDATE_LIST and after a sort-dialog choice; both uses skip
     * it when createSorter returned null.
     */
    private ListSorter sortHelper;
    /**
     * Passed to activity.openFile when a result file is tapped.
     */
    private FileSortOrder sortComparator;
    
    /**
     * handleBack returns false while this is MAIN; any other value makes it consume the back
     * press.
     */
    private PageMode viewMode = PageMode.MAIN;
    
    public static enum ResultListType {
        NOTHING, // 아무 리스트도 보이지 않는 상태
        SEARCH_LIST, // 검색 결과 리스트
        MEDIA_FOLDER_LIST, // 미디어 종류별 폴더 리스트 보기 (사진 폴더 등)
        FILES_IN_MEIDA_FOLDER_LIST, // 특정 미디어 폴더 내부 파일 리스트 보기
    }
    /**
     * Of these values this class itself only assigns SEARCH_LIST, in onFinished; handleBack checks
     * for FILES_IN_MEIDA_FOLDER_LIST.
     */
    public ResultListType listState = ResultListType.NOTHING;
    /**
     * Lets the search summary appear once after each opening of the settings dialog: startSearch
     * sets it after showing the summary, showSettingsDialog clears it.
     */
    private boolean summaryShown = false;
    
    public FileSearcher.SortOrder sortType = FileSearcher.SortOrder.DATE_DESC;
    
    /**
     * Rebuilt on each menu request by initContextMenu; its tag carries the FileItem that
     * single-item and open-as actions apply to.
     */
    private ContextMenuDialog contextMenu;
    /**
     * Created once and reused by every ContextMenuDialog built later.
     */
    private ResultCallback2 contextMenuCallback;
    private SearchActivity.DataAdapter dataAdapter;
    /**
     * Whether the bulk menu's select-all last selected the items; flipped by code 52 and cleared
     * when the last selection is removed.
     */
    private boolean allSelected;
    
    public TextView musicFileCntTv, musicFileSizeTv; // 음악 파일 갯수,크기
    public TextView imageFileCntTv, imageFileSizeTv; // 이미지 파일 갯수,크기
    public TextView videoFileCntTv, videoFileSizeTv; // 비디오 파일 갯수,크기
    public TextView docFileCntTv, docFileSizeTv; // 문서 파일 갯수,크기
    /**
     * onClick reads first as a Long count; a null Pair or a count of 0 blocks the category tap
     * unless isAndroid10 returns true.
     */
    public Pair musicStats, videoStats, imageStats, docStats;
    public ProgressBar mediaSearchLoadPb;
    
    private ViewGroup mediaGroupLayout;
    private ViewGroup musicVg;
    private ViewGroup imageVg;
    private ViewGroup videoVg;
    private ViewGroup docVg;
    
    private ReadMediaFolderList mediaFolderListTask;
    private ReadFileListInFolder folderFileListTask;
    private MediaUsageReadTask mediaUsageTask;
    private DBFileSearchTask dbSearchTask;
    private FastLocalFileSearchTask fastLocalSearchTask;
    private Disposable searchSubscription;
    
    /**
     * Scroll position the next list update restores; a savedFirstVisible of -1 means the top,
     * since UiHandler turns negatives into 0.
     */
    private int savedFirstVisible = 0;
    private int savedTop = 0;
    public int savedPosition = -1;
    
    /**
     * One ScrollPosition per opened folder group, pushed by pushScrollPosition and popped by
     * handleBack, so going back lands where the folder was tapped.
     */
    private Stack scrollStack;
    
    /**
     * Null until loadSearchOptions finishes on its background thread; the text watchers ignore
     * typing while it is null.
     */
    SearchOptions searchOptions;

    
    /**
     * Dispatches by view identity. Each category tap clears both fields, whose watchers then
     * cancel any queued or running search because the text is shorter than MIN_QUERY_LENGTH,
     * switches the right field's watcher to that category's search type, and reloads the media
     * folder list for the category key.
     */
    @Override
    public void onClick(View v) {
        if (musicVg == v) {
            // Opening a category needs a positive count in the Pair's first value, or isAndroid10;
            // otherwise the tap does nothing. The same test repeats for the other three
            // categories.
            if ((musicStats != null && (Long)musicStats.first > 0) ||
                    LollipopFileUtils.isAndroid10()) {
                leftSearchEdit.setText("");
                rightSearchEdit.setText("");
                rightSearchEdit.setHint(R.string.search_type_music_name);
                rightSearchEdit.requestFocus();
                
                // From here on, right-field typing searches with type 102 while the folder list is
                // read with key 2; each category pairs its own two values the same way.
                searchTextWatcher.setSearchType(102);
                
                if (pendingList != null) pendingList.clear();
                
                // Any running folder-list read is stopped before a new ReadMediaFolderList
                // replaces the reference, so the old one cannot be reached afterwards.
                stopMediaFolderRead();
                startMediaFolderRead(2);
            }
            
        } else if (imageVg == v) {
            if ((imageStats != null && (Long)imageStats.first > 0) ||
                    LollipopFileUtils.isAndroid10()) {
                leftSearchEdit.setText("");
                rightSearchEdit.setText("");
                rightSearchEdit.setHint(R.string.search_type_image_name);
                rightSearchEdit.requestFocus();
                
                searchTextWatcher.setSearchType(1);
                
                if (pendingList != null) pendingList.clear();
                
                stopMediaFolderRead();
                startMediaFolderRead(1);
            }
            
        } else if (videoVg == v) {
            if ((videoStats != null && (Long)videoStats.first > 0) ||
                    LollipopFileUtils.isAndroid10()) {
                leftSearchEdit.setText("");
                rightSearchEdit.setText("");
                rightSearchEdit.setHint(R.string.search_type_video_name);
                rightSearchEdit.requestFocus();
                
                searchTextWatcher.setSearchType(103);
                
                if (pendingList != null) pendingList.clear();
                
                stopMediaFolderRead();
                startMediaFolderRead(3);
            }
            
        } else if (docVg == v) {
            if ((docStats != null && (Long)docStats.first > 0) ||
                    LollipopFileUtils.isAndroid10()) {
                leftSearchEdit.setText("");
                rightSearchEdit.setText("");
                rightSearchEdit.setHint(R.string.search_type_document_name);
                rightSearchEdit.requestFocus();
                
                searchTextWatcher.setSearchType(0);
                
                if (pendingList != null) pendingList.clear();
                
                stopMediaFolderRead();
                startMediaFolderRead(0);
            }
            
        } else if (popupMenuBtn == v) {
            showListMenu();
        
        } else if (cancelBtn == v) {
            // Besides the cancel button, setViewMode(MAIN) reaches this branch through
            // performClick, so returning to MAIN also stops the search and empties fields, count
            // and results.
            stopSearch();
            leftSearchEdit.setText("");
            rightSearchEdit.setText("");
            foundCountTv.setText("");
            sortIv.setVisibility(View.GONE);
            clearResults();
            
            activity.hideKeyboard(leftSearchEdit);
        } else if (settingBtn == v) {
            showSettingsDialog();
        } else if (sortIv == v) {
            // 불필요한 조작을 피하기 위해 빈 항목 선택 방지
            if (resultList.size() == 0) return;
            
            String title = activity.getString(R.string.sort_type);
            String message = "";
            String[] items = new String[] {
                    activity.getString(R.string.popup_menitem_sort_default),
                    activity.getString(R.string.popup_menitem_sort_name),
                    activity.getString(R.string.popup_menitem_sort_date),
                    activity.getString(R.string.popup_menitem_sort_size),
                    activity.getString(R.string.popup_menitem_sort_type),
            };
            boolean[] states = new boolean[] {false, true, true, true, false};
            DialogHelper2.showSortDialog(this.activity, title, message, sortKey, items,
                    states, sortByDate, sortBySize, sortByName, sortByType, new ResultCallback2() {
                        
                        public void onResult(Integer[] result) {
                            // Accepts only a five-element result while the list is non-empty:
                            // index 0 is the sort key and 1 to 4 are the name, date, size and type
                            // flags, where 1 means on. Example: {33,0,0,1,0} selects key 33 with
                            // only size set.
                            if (result != null && result.length == 5 && resultList.size() != 0) {
                                sortKey = result[0];
                                sortByName = result[1] == 1;
                                sortByDate = result[2] == 1;
                                sortBySize = result[3] == 1;
                                sortByType = result[4] == 1;

                                synchronized (this) {
                                    // The sorter is rebuilt and applied to the shown list at once;
                                    // the new comparator takes effect on the next openFile.
                                    sortHelper = activity.createSorter(sortKey, sortByName, sortByDate, sortBySize, sortByType);
                                    sortComparator = FileSortOrder.create(sortKey, sortByDate, false, sortByName, sortByType);
                                    if (sortHelper != null) {
                                        sortHelper.sort(resultList);
                                        dataAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        
                        @Override
                        public void run(Object p) {
                            onResult((Integer[])p);
                        }
                    });
        }
    }
    
    /**
     * MAIN runs the cancel branch of onClick through performClick, shows the category summaries
     * and restores type 100 and the default hint on the right field; SEARCH only swaps visibility.
     * MAIN needs initSearchFields to have run, as it uses searchTextWatcher.
     */
    public void setViewMode(PageMode mode) {
        if (mode == PageMode.MAIN) {
            cancelBtn.performClick();
            listContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            mediaGroupLayout.setVisibility(View.VISIBLE);
            
            searchTextWatcher.setSearchType(100);
            rightSearchEdit.setHint(R.string.search_media_search);
        } else if (mode == PageMode.SEARCH) {
            listContainer.setVisibility(View.VISIBLE);
            mediaGroupLayout.setVisibility(View.GONE);
        }
        viewMode = mode;
    }
    
    /**
     * Pauses thumbnail work, drops each item's thumbnail reference while drawing is suspended,
     * then empties resultList. Only a non-empty list triggers the adapter refresh and an
     * MSG_UPDATE_COUNT with arg1 of -1, which UiHandler shows as a blank count. Exceptions are
     * logged, not thrown.
     */
    public void clearResults() {
        if (dataAdapter != null) {
            dataAdapter.pauseThumbnails();
        }
        
        try {
            resultListView.setWillNotDraw(true);
            
            int length = resultList.size();
            FileItem item;
            for (int i = 0; i < length; i++) {
                item = (FileItem)resultList.get(i);
                if (item != null) {
                    if (item.thumbnail != null) {
                        item.thumbnail = null;
                    }
                }
            }
            
            resultListView.setWillNotDraw(false);
            
            if (length > 0) {
                resultList.clear();
                dataAdapter.notifyDataSetChanged();
                dataAdapter.setNeedsRefresh(true);
                Message msg = uiHandler.obtainMessage(MSG_UPDATE_COUNT, -1, 0);
                uiHandler.sendMessage(msg);
            }
        } catch (Exception e)  {
            LogUtil.e(e);
        }
    }
    
    public void notifyAdapterChanged() {
        if (dataAdapter != null) {
            dataAdapter.notifyDataSetChanged();
        }
    }
    
    public void focusSearchField() {
        focusEditText(leftSearchEdit);
    }
    
    /**
     * 백 버튼 처리
     */
    public boolean handleBack() {
        // 현재 페이지가 메인 모드일 경우 백버튼 처리 필요 없음
        if (viewMode == PageMode.MAIN) {
            return false;
        } else {
            // Outside MAIN, running folder reads are stopped and the saved position reset, so the
            // next list starts at the top unless a stacked position replaces it.
            stopMediaFolderRead();
            stopFolderRead();
            resetListPosition();
            
            // 미디어 폴더 내부 파일 보기에서는 미디어 폴더 리스트로 돌아가기
            if (listState == ResultListType.FILES_IN_MEIDA_FOLDER_LIST) {
                // 멤버 태그 활용
                Object tag = resultListView.getTag();
                // In a folder's file list, the list view's Integer tag is taken as the category
                // key: the folder list for it is read again and, when the stack has an entry,
                // restored to the scroll saved when the folder was opened. Without such a tag the
                // page falls back to MAIN.
                if (tag != null && tag instanceof Integer) {
                    if (!scrollStack.isEmpty()) {
                        ScrollPosition sp = (ScrollPosition)scrollStack.pop();
                        savedFirstVisible = sp.position;
                        savedTop = sp.offset;
                        savedPosition = sp.section;
                    }
                    
                    startMediaFolderRead(((Integer)tag).intValue());
                    
                    return true;
                }
            }
            setViewMode(PageMode.MAIN);
            return true;
        }
    }
    
    /**
     * Debounces typing: every edit removes the queued MSG_START_SEARCH and stops the running
     * search, and only a query whose trimmed length is at least MIN_QUERY_LENGTH queues a new one
     * SEARCH_DELAY_MS later. Typing "ab" then "abc" within 750 ms runs only the "abc" search.
     */
    class SearchTextWatcher implements TextWatcher {
        private EditText editText;
        /**
         * -1 means use searchOptions.fileType. The left field's watcher keeps -1; the right
         * field's watcher is switched per category and per page mode.
         */
        private int searchType = -1;
        
        public SearchTextWatcher(EditText editText) {
            this.editText = editText;
        }
        
        public void setSearchType(int searchType) {
            this.searchType = searchType;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Before loadSearchOptions finishes, input is ignored entirely and nothing is
            // cancelled.
            if (searchOptions != null) {
                String query = s.toString();
                
                uiHandler.removeMessages(MSG_START_SEARCH);
                stopSearch();
                
                if (query.trim().length() >= MIN_QUERY_LENGTH) {
                    int searchType = this.searchType;
                    if (searchType == -1) {
                        searchType = searchOptions.fileType;
                    }
                    
                    // The untrimmed text is written into the shared searchOptions at once and that
                    // same object rides in msg.obj, so the search uses the keyword current when
                    // the message fires. The resolved type goes in arg1; -1 resolves to the
                    // settings' fileType at typing time.
                    searchOptions.keyword = query;
                    Message msg = uiHandler.obtainMessage(MSG_START_SEARCH, searchType, 0, searchOptions);
                    uiHandler.sendMessageDelayed(msg, SEARCH_DELAY_MS);
                }
            }
        }
    };
    
    /** 검색창 발생 지연을 위한 텍스트 변화 감지자 */
    private SearchTextWatcher searchTextWatcher;
    
    /**
     * Shows the file menu only for an existing regular file; a missing file gets an error box and
     * a directory gets nothing. Always returns true, consuming the long press.
     */
    private class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
        
        @Override
        public boolean onItemLongClick(AdapterView parent, View view, int position,
                long id) {
            if (position > -1) {
                // 폴더나 파일,  리스트가 있는 경우
                FileItem item = dataAdapter.getItem(position);
                if (item != null) {
                    File file = new File(item.path);
                    if (!file.exists()) {
                        Util.showMsgBox(activity, activity.getString(R.string.error_title),
                                activity.getString(R.string.msg_file_not_exist));
                        
                    } else {
                        if (file != null && file.isFile()) {
                            showFileMenu(item, position);
                        }
                    }
                    
                }
            }
            
            return true;
        }
        
    }

    /**
     * Existing files toggle their selection in multi-select mode or open with sortComparator
     * otherwise. Directories are ignored in multi-select; a folder group from the media folder
     * list loads its files, any other folder opens in the browser. Paths that no longer exist do
     * nothing, and exceptions are logged.
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        
        @Override
        public void onItemClick(AdapterView parent, View view, int position,
                long id) {
            if (position > -1) {
                try {
                    // 폴더나 파일,  리스트가 있는 경우
                    FileItem item = dataAdapter.getItem(position);
                    if (item != null && activity != null) {
                        File file = new File(item.path);
                        if (file.exists() && file.isFile()) {
                            if (activity.multiSelectMode) {
                                item.selected = (item.selected) ? false : true;
                                dataAdapter.notifyDataSetChanged();
                            } else {
                                activity.openFile(item, file, sortComparator);
                            }
                        } else {
                            if (file.exists() && file.isDirectory()) {
                                if (activity.multiSelectMode) {
                                    return;
                                } else {
                                    if (item.isFolderGroup) {
                                        // 미디어 폴더 리스트 상태에서 폴더를 클릭한 경우
                                        stopFolderRead();
                                        startFolderRead(item.searchType, file.getAbsolutePath());
                                        // Saves the folder list's current scroll for handleBack;
                                        // resetListPosition then makes the file list start at the
                                        // top.
                                        pushScrollPosition(position);
                                        resetListPosition();
                                    } else {
                                        activity.openFolderInBrowser(file);
                                    }
                                    
                                }
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }
    
    /**
     * Bulk menu for the current results: codes 48, 49, 52 and 51 all fall in the 0x30 group of
     * contextMenuCallback, which acts on resultList. The tag is null because no single item is
     * targeted, and item 52 reads as select-all or deselect-all according to allSelected.
     */
    private void showListMenu() {
        initContextMenu();
        
        ArrayList items = new ArrayList();
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_copy), 48, null, null));
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_move), 49, null, null));
        if (allSelected) {
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_deselectall), 52, null, null));
        } else {
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_selectall), 52, null, null));
        }
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_delete), 51, null, null));
        
        
        contextMenu.setTitleBarShown(false);
        contextMenu.setItems(items);
        contextMenu.setTag(null);
        contextMenu.scrollToTop();
        contextMenu.show();
    }
    
    /**
     * Codes 64 to 67 fall in the callback's 0x40 group, which opens the tagged item's file in the
     * text, image, audio or video viewer.
     */
    private void showOpenAsMenu(FileItem item) {
        initContextMenu();
        
        ArrayList items = new ArrayList();
        
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_text),
                64, null, null));
        items.add(new MenuItem2(
                activity.getString(R.string.popup_menitem_image), 65,
                null, null));
        items.add(new MenuItem2(
                activity.getString(R.string.popup_menitem_audio), 66,
                null, null));
        items.add(new MenuItem2(
                activity.getString(R.string.popup_menitem_video), 67,
                null, null));
        
        contextMenu.setTitleBarShown(false);
        contextMenu.setItems(items);
        contextMenu.setTag(item);
        contextMenu.scrollToTop();
        contextMenu.show();
    }
    
    /**
     * Focus is requested in a posted Runnable, so it runs after work already queued on the view,
     * and is skipped if the activity is no longer alive by then.
     */
    private void focusEditText(final EditText et) {
        if (et != null) {
            et.post(new Runnable() {
                
                @Override
                public void run() {
                    if (ActivityUtil.isAlive(activity)) {
                        et.requestFocus();
                    }
                }
            });
        }
    }
    
    private void initSearchFields() {
        searchTextWatcher = new SearchTextWatcher(rightSearchEdit);
        searchTextWatcher.setSearchType(100);
        
        // 텍스트 변화 감지자 등록
        leftSearchEdit.addTextChangedListener(new SearchTextWatcher(leftSearchEdit));
        rightSearchEdit.addTextChangedListener(searchTextWatcher);
        
        // 검색창 포커스
        leftSearchEdit.requestFocus();
        
        // The left focus requested above happens before any focus listener exists, so it does not
        // animate. This listener reacts to later container size changes such as rotation; the
        // totalFieldWidth > 0 check makes it wait until updateFieldWidths has measured once. The
        // wider field keeps about 70% and gapWidth follows the narrower one.
        searchContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (totalFieldWidth > 0 && searchContainer.getWidth() != totalFieldWidth) {
                    totalFieldWidth = searchContainer.getWidth();
                    
                    // 화면 회전 등으로 인해 부모 요소 크기 변화시 처리
                    if (leftSearchEdit.getWidth() > rightSearchEdit.getWidth()) {
                        // Example: rotating to a 1600 px container with the left field wider gives
                        // 1120 and 480, and gapWidth 480.
                        leftFieldWidth = (int)(totalFieldWidth * 0.70f);
                        rightFieldWidth = totalFieldWidth - leftFieldWidth;
                        gapWidth = rightFieldWidth;
                    } else {
                        rightFieldWidth = (int)(totalFieldWidth * 0.70f);
                        leftFieldWidth = totalFieldWidth - rightFieldWidth;
                        gapWidth = leftFieldWidth;
                    }
                    
                    ViewGroup.LayoutParams params = leftSearchEdit.getLayoutParams();
                    params.width = leftFieldWidth;
                    leftSearchEdit.requestLayout();
                    
                    params = rightSearchEdit.getLayoutParams();
                    params.width = rightFieldWidth;
                    rightSearchEdit.requestLayout();
                }
            }
        });
        
        // 전체 가용 너비 계산하여 설정
        leftSearchEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // Runs on the first global layout, once the container has a width; the listener
                // removes itself so this setup happens once, and the focus animation is hooked up
                // only after the widths exist.
                updateFieldWidths();
                leftSearchEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                leftSearchEdit.setSingleLine();
                leftSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            animateLeftField();
                        }
                    }
                });
            }
        });
        
        rightSearchEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // Also one-shot: the right field's focus animation is attached after its first
                // layout.
                rightSearchEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                
                rightSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            animateRightField();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Default order is key 33 with only the size flag set. Called from initState and before each
     * folder read, so every new folder listing starts in this order and a sort-dialog choice is
     * discarded.
     */
    private void initSortState() {
        sortKey = 33;
        sortByName = false;
        sortByDate = false;
        sortBySize = true;
        sortByType = false;
        this.sortHelper = activity.createSorter(sortKey, sortByName, sortByDate, sortBySize, sortByType);
        sortComparator = FileSortOrder.create(sortKey, sortByDate, false, sortByName, sortByType);
    }
    
    /**
     * Runs only while the left field is not wider than leftFieldWidth. Example with 1000 px,
     * gapWidth 300 and the right field widened: left scales from 300 by 700/300, about 2.33, while
     * right shrinks by 300/700, about 0.43. A ScaleAnimation only changes drawing, so
     * InputResetListener sets the real widths when the left animation ends. If the left field
     * already has 700, both factors are 1 and the widths are merely set again.
     */
    private void animateLeftField() {
        int currentWidth = leftSearchEdit.getWidth();
        if (currentWidth <= leftFieldWidth) {
            float increaseX = (float)(totalFieldWidth - gapWidth) / (float)leftSearchEdit.getWidth();
            
            ScaleAnimation lefAnim = new ScaleAnimation(1.0f, increaseX, 1.0f, 1.0f);
            lefAnim.setDuration(200);
            lefAnim.setAnimationListener(new InputResetListener(this, totalFieldWidth - gapWidth));
            
            float increaseY = (float)gapWidth / (float)rightSearchEdit.getWidth();
            // A pivot at 1.0 of its own width keeps the right field's right edge fixed while it
            // shrinks; the left animation uses the default pivot, its left edge.
            ScaleAnimation rightAnim = new ScaleAnimation(1.0f, increaseY, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
            rightAnim.setDuration(200);
            rightAnim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {}
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {}
            });
            
            // Cancels any animation still running on either field so the new pair starts from
            // unscaled drawing.
            leftSearchEdit.clearAnimation();
            rightSearchEdit.clearAnimation();
            
            leftSearchEdit.startAnimation(lefAnim);
            rightSearchEdit.startAnimation(rightAnim);
        }
    }
    
    /**
     * Counterpart of animateLeftField: the right field grows by (totalFieldWidth - gapWidth)
     * divided by its width from its right edge, the left one shrinks to gapWidth from its left
     * edge, and FieldResetListener on the left animation sets the real widths, right 700 and left
     * 300 for a 1000 px container.
     */
    private void animateRightField() {
        int currentWidth = rightSearchEdit.getWidth();
        if (currentWidth <= rightFieldWidth) {
            float increaseX = (float)(totalFieldWidth - gapWidth) / (float)rightSearchEdit.getWidth();
            
            ScaleAnimation rightAnim = new ScaleAnimation(1.0f, increaseX, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f);
            rightAnim.setDuration(200);
            rightAnim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {}
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {}
            });
            
            float increaseY = (float)gapWidth / (float)leftSearchEdit.getWidth();
            ScaleAnimation leftAnim = new ScaleAnimation(1.0f, increaseY, 1.0f, 1.0f);
            leftAnim.setDuration(200);
            leftAnim.setAnimationListener(new FieldResetListener(this, totalFieldWidth - gapWidth));
            
            leftSearchEdit.clearAnimation();
            rightSearchEdit.clearAnimation();
            
            leftSearchEdit.startAnimation(leftAnim);
            rightSearchEdit.startAnimation(rightAnim);
        }
    }
    
    /**
     * Dismisses any open menu and builds a fresh ContextMenuDialog each time, reusing one
     * callback. The callback groups codes by code & 0xf0: 0x10 for single-item actions on the tag
     * item, 0x30 for bulk actions on resultList, 0x40 for open-as viewers and 0x50 for send-all
     * and multi-select. Example: 92 & 0xf0 is 0x50, so 92 toggles multi-select. A null code only
     * resets the menu.
     */
    private void initContextMenu() {
        if (this.contextMenu != null) {
            try {
                this.contextMenu.dismiss();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        
        if (this.contextMenuCallback == null) {
            this.contextMenuCallback = new ResultCallback2() {
                public void onResult(Integer code) {
                    if (code == null) {
                        contextMenu.reset();
                        return;
                    }
                    
                    if ((code.intValue() & 0xf0) == 16) {
                        final FileItem item  = (FileItem)contextMenu.getTag();
                        File file = new File(item.path);
                        
                        if (19 == code.intValue()) {
                            activity.deleteItems(item, resultList);
                        } else if (20 == code.intValue()) {
                            activity.renameItem(item, file);
                        } else if (25 == code.intValue()) {
                            
                        } else if (23 == code.intValue()) {
                            activity.sendFiles(item, resultList, false);
                        } else if (24 == code.intValue()) {
                            
                        } else if (16 == code.intValue()) {
                            activity.copyItems(item, resultList);
                        } else if (17 == code.intValue()) {
                            activity.moveItems(item, resultList);
                        } else if (21 == code.intValue()) {
                            activity.showDetail(item);
                        } else if (22 == code.intValue()) {
                            // Resets and returns early because showOpenAsMenu has already built
                            // the next menu with the same item; the trailing reset would otherwise
                            // run on it.
                            contextMenu.reset();
                            showOpenAsMenu(item);
                            return;
                        } else if (27 == code.intValue()) {
                            activity.openFileLocation(file.getParentFile(), file);
                        }
                    
                    } else if ((code.intValue() & 0xf0) == 48) {
                        if (48 == code.intValue()) {
                            activity.copyItems(null, resultList);
                        } else if (49 == code.intValue()) {
                            activity.moveItems(null, resultList);
                        } else if (50 == code.intValue()) {
                            
                        } else if (51 == code.intValue()) {
                            activity.deleteItems(null, resultList);
                        } else if (52 == code.intValue()) {
                            // Select-all first enters multi-select if needed, then sets every
                            // non-directory item to the opposite of allSelected and flips the
                            // flag; directories keep their state.
                            if (!activity.multiSelectMode) {
                                activity.toggleMultiSelect();
                            }
                            if (resultList != null) {
                                boolean isCheck = !allSelected;
                                for (FileItem item : (Vector<FileItem>)resultList) {
                                    if (!item.file.isDirectory()) {
                                        item.selected = isCheck;
                                    }
                                }
                                
                                dataAdapter.notifyDataSetChanged();
                            }
                            allSelected = !allSelected;
                        }
                    } else if ((code.intValue() & 0xf0) == 64) {
                        File file;
                        FileItem item = (FileItem)contextMenu.getTag();
                        file = new File(item.path);
                        
                        if (64 == code.intValue()) {
                            Util.startTxtViewer(activity, file, true);
                            
                        } else if (65 == code.intValue()) {
                            Util.startImgViewer(activity, file, true);
                            
                        } else if (66 == code.intValue()) {
                            Util.startAudio(activity, file, true);
                            
                        } else if (67 == code.intValue()) {
                            Util.startVideo(activity, file, true);
                            
                        }
                    } else if ((code.intValue() & 0xf0) == 80) {
                        FileItem item = (FileItem)contextMenu.getTag();
                        
                        if (80 == code.intValue()) {
                            activity.sendFiles(item, resultList, true);
                        } else if (92 == code.intValue()) {
                            activity.toggleMultiSelect();
                        }
                    }
                
                    contextMenu.reset();
                }

                @Override
                public void run(Object p) {
                    onResult((Integer)p);
                }
            };
        }
        
        // Window.requestFeature has to be called before the window's content is set, so it
        // directly follows construction.
        this.contextMenu = new ContextMenuDialog(this.activity, null, this.contextMenuCallback);
        this.contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
    }
    
    /**
     * Creates scrollStack, the default sort and uiHandler, which the watchers and list callbacks
     * rely on. Options load on a plain Thread, so searchOptions stays null for a while and typing
     * is ignored until it is set.
     */
    private void initState() {
        scrollStack = new Stack();
        
        initSortState();
        
        uiHandler = new UiHandler();
        
        if (searchOptions == null) {
            new Thread() {
                @Override
                public void run() {
                    loadSearchOptions();
                }
            }.start();
        }
        
    }
    
    /**
     * The adapter wraps resultList itself, so every change to that Vector needs a
     * notifyDataSetChanged. The scroll listener forces one when scrolling stops or when the
     * visible range runs past the adapter's count, e.g. 10 plus 8 children against 15 items.
     */
    private void initListView() {
        dataAdapter = new SearchActivity.DataAdapter(this.activity, R.layout.search_list_row, resultList);
        resultListView.setAdapter(dataAdapter);
        resultListView.setOnItemClickListener(new ListItemClickListener());
        resultListView.setOnItemLongClickListener(new ListItemLongClickListener());
        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                try {
                    int firstVisiblePosition = view.getFirstVisiblePosition();
                    int visibleItemCount = view.getChildCount();
                    
                    if (scrollState == SCROLL_STATE_IDLE ||
                            firstVisiblePosition + visibleItemCount > dataAdapter.getCount()) {
                        // 스크롤이 정지된 경우나 리스트 내용물이 비정상적인 경우에는 강제로 화면 보여주기
                        dataAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                
            }
        });
    }
    
    /**
     * Rebuilds searchOptions from AppPrefs in the encodings SaveSearchSettingsRunnable writes.
     * Unknown match values fall back to CONTAINS and unknown scopes to files and folders; the
     * stored media value goes from spinner index to type. Runs off the UI thread, started from
     * initState.
     */
    private void loadSearchOptions() {
        // 파일명 검색 옵션(전방 일치, 후방 일치, 포함)
        int filenameOption = AppPrefs.getIntOr(activity, filenameOptionKey, FileSearcher.MatchMode.CONTAINS.ordinal());
        FileSearcher.MatchMode filenamePattern = FileSearcher.MatchMode.CONTAINS;
        if (filenameOption == FileSearcher.MatchMode.BEGIN.ordinal()) filenamePattern = FileSearcher.MatchMode.BEGIN;
        else if (filenameOption == FileSearcher.MatchMode.END.ordinal())  filenamePattern = FileSearcher.MatchMode.END;
        
        // 검색 대상 (파일/폴더)
        int fileScope = AppPrefs.getIntOr(activity, fileScopeKey, 0);
        boolean targetFile = true;
        boolean targetFolder = true;
        if (fileScope == 0) {
            targetFile = true;
            targetFolder = true;
        } else if (fileScope == 1) {
            targetFile = false;
            targetFolder = true;
        } else if (fileScope == 2) {
            targetFile = true;
            targetFolder = false;
        } else {
            targetFile = true;
            targetFolder = true;
        }
        
        // 미디어 종류 (음악/이미지/동영상 등)
        int mediaKey = AppPrefs.getIntOr(activity, typeKey, 0);
        mediaKey = activity.spinnerIndexToType(mediaKey);
        
        boolean allStorage = true;
        allStorage = AppPrefs.getBooleanOr(activity, "MEDIA_SEARCH_ALL_STORAGE_KEY", true);
        
        String targetFolder2 = AppPrefs.getStringOr(activity, targetFolderKey, Environment.getExternalStorageDirectory().getAbsolutePath());
        File target = new File(targetFolder2);
        
        // 파일 크기 검색 설정 가져오기 (최소,최대 사이즈는 일단 KB 단위로 설정하고 나중에 바이트 단위로 바꿈)
        boolean useFileSizeLimit = AppPrefs.getBooleanOr(activity, useFileSizeLimitKey, false);
        long minSize = AppPrefs.getIntOr(activity, fileSizeMinKey, 0);
        long maxSize = AppPrefs.getIntOr(activity, fileSizeMaxKey, 0);

        // Sizes are stored in KB and converted to bytes here. Example: min 100 and max 500 give
        // 102400 and 512000; max 80 with min 100 clears both, as does the limit being off; max 0
        // keeps only the minimum.
        if (useFileSizeLimit) {
            if (minSize > 0) minSize = minSize * 1024;  // kbyte -> byte 계산
            else minSize = 0;
            if (maxSize > 0) {
                // minSize is already in bytes at this point, so it is divided back to KB for the
                // comparison.
                if (maxSize > minSize/1024) { // maxSize[kbyte] > minSize[kbyte]
                    maxSize = maxSize * 1024;  // kbyte -> byte 계산
                } else {
                    minSize = 0;
                    maxSize = 0;
                }
            } else {
                maxSize = 0;
            }
        } else {
            minSize = 0;
            maxSize = 0;
        }
        
        boolean prefIncludeSubFolder = AppPrefs.getBooleanOr(activity, "MEDIA_SEARCH_INCLUDE_SUBFORLDER_KEY", true);
        // The keyword starts empty and the sort order is fixed at NAME_ASC; the sort dialog never
        // touches this object.
        searchOptions = new SearchOptions("", true, mediaKey, allStorage, 
                target, prefIncludeSubFolder, filenamePattern, FileSearcher.SortOrder.NAME_ASC,
                targetFile, targetFolder, minSize, maxSize);
    }
    
    /**
     * A first visible row of -1 means the top of the list when UiHandler restores it.
     */
    private void resetListPosition() {
        savedFirstVisible = -1;
        savedTop = 0;
        savedPosition = -1;
    }
    
    /**
     * Stores the first visible row, the pixel top of the first child (0 when the list has no
     * children, negative when that row is partly scrolled off) and the tapped position; handleBack
     * reads them back as position, offset and section.
     */
    private void pushScrollPosition(int position) {
        int firstVisiblePosition = resultListView.getFirstVisiblePosition();
        View view = resultListView.getChildAt(0);
        int top = 0;
        if (view != null) {
            top = view.getTop();
        }
        
        scrollStack.push(new ScrollPosition(firstVisiblePosition, top, position));
    }
    
    /**
     * Old results are cleared before anything else, so when isSDCardAvailable returns false the
     * list is left empty with the empty view shown and no task started.
     */
    private void startSearch(int mediaType, SearchOptions searchOptions) {
        clearResults();
        
        if (FileUtil.isSDCardAvailable() == false) {
            // 메모리 카드가 없는 경우
            emptyView.setVisibility(View.VISIBLE);
            
            return;
        }
        
        runSearch(mediaType, searchOptions);
        
        // 검색 조건 요약 보여주기
        if (!summaryShown) {
            summaryShown = true;
            showSearchSummary();
        }
    }
    
    /**
     * Takes the container's current width and gives the left field about 70%; for 1000 px that is
     * 700 and 300, with gapWidth 300. Each field gets requestLayout so the new LayoutParams width
     * is applied.
     */
    private void updateFieldWidths() {
        totalFieldWidth = searchContainer.getWidth();
        leftFieldWidth = (int)(totalFieldWidth * 0.70f);
        rightFieldWidth = totalFieldWidth - leftFieldWidth;
        gapWidth = rightFieldWidth;
        
        ViewGroup.LayoutParams params = leftSearchEdit.getLayoutParams();
        params.width = leftFieldWidth;
        leftSearchEdit.requestLayout();
        
        params = rightSearchEdit.getLayoutParams();
        params.width = rightFieldWidth;
        rightSearchEdit.requestLayout();
    }
    
    /**
     * Shows the current options. Changes apply only on OK, through SearchSettingsClickListener.
     * The exception is the folder picker, which writes searchOptions.rootFolder at once.
     */
    private void showSettingsDialog() {
        activity.hideKeyboard(leftSearchEdit);
        
        String title = activity.getString(R.string.search_search_setting);
        ScrollView sv = (ScrollView)layoutInflater.inflate(R.layout.search_media_dialog, null, false);
        LinearLayout layout = (LinearLayout)sv.findViewById(R.id.search_dlg_linear);
        
        RoundCornerAlertBuilder builder = null;
        builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        
        // A spinner index derived from searchOptions.fileType; on OK, spinnerIndexToType maps the
        // chosen index back.
        int selected = activity.typeToSpinnerIndex(searchOptions.fileType);
        
        // 미디어 종류 스피너 설정
        Spinner spinner = (Spinner)layout.findViewById(R.id.selectMediaTypeSpn);
        IcsSpinnerAdapter adapter = new IcsSpinnerAdapter(activity, android.R.layout.simple_spinner_item,
                activity.searchTypeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        adapter.setDarkTheme(lightTheme);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        
        // 폴더 선택 텍스트 뷰 설정
        TextView folderPathTv = (TextView)layout.findViewById(R.id.selectFolderTv);
        folderPathTv.setText(searchOptions.rootFolder.getAbsolutePath());
        folderPathTv.setSelected(true);
        
        // 텍스트 검색 조건
        RadioGroup searchTextPartRG = (RadioGroup)layout.findViewById(R.id.searchTextPartRG);
        switch (searchOptions.matchMode) {
        case BEGIN:
            searchTextPartRG.check(R.id.beginRB);
            break;
        case CONTAINS:
            searchTextPartRG.check(R.id.containsRB);
            break;
        case END:
            searchTextPartRG.check(R.id.endRB);
            break;
        default:
            break;
        }
        
        // 하위 폴더 포함 여부
        final CheckBox includeSubFolderChk = (CheckBox)layout.findViewById(R.id.includeSubFolderCk);
        includeSubFolderChk.setChecked(searchOptions.searchSubfolders);
        
        // 검색 대상(폴더/파일/모두)
        RadioGroup targetRG = (RadioGroup)layout.findViewById(R.id.targetRG);
        if (searchOptions.includeFiles && searchOptions.includeFolders) {
            targetRG.check(R.id.allRB);
        } else if (searchOptions.includeFiles) {
            targetRG.check(R.id.fileRB);
        } else if (searchOptions.includeFolders) {
            targetRG.check(R.id.folderRB);
        }
        
        // 파일 크기 제한 선택 여부 CheckBox 미리 만들어놓기
        final CheckBox fileSizeLimitChk = (CheckBox)layout.findViewById(R.id.fileSizeLimitChk);
        final EditText minFileSizeEd = (EditText)layout.findViewById(R.id.minFileSizeEd);
        final EditText maxFileSizeEd = (EditText)layout.findViewById(R.id.maxFileSizeEd);
        
        // The size fields show the KB values from AppPrefs rather than searchOptions, which holds
        // bytes and may hold 0 after a cleared range; a stored 0 shows as "0".
        boolean useFileSizeLimit = AppPrefs.getBooleanOr(activity, useFileSizeLimitKey, false);
        int minFileSize = AppPrefs.getIntOr(activity, fileSizeMinKey, 0);
        int maxFileSize = AppPrefs.getIntOr(activity, fileSizeMaxKey, 0);
        
        if (useFileSizeLimit) {
            fileSizeLimitChk.setChecked(true);
            minFileSizeEd.setEnabled(true);
            maxFileSizeEd.setEnabled(true);
            if (minFileSize >= 0) minFileSizeEd.setText(String.valueOf(minFileSize));
            if (maxFileSize >= 0) maxFileSizeEd.setText(String.valueOf(maxFileSize));
        } else {
            fileSizeLimitChk.setChecked(false);
            minFileSizeEd.setEnabled(false);
            maxFileSizeEd.setEnabled(false);
        }
        
        fileSizeLimitChk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (fileSizeLimitChk.isChecked()) {
                    minFileSizeEd.setEnabled(true);
                    maxFileSizeEd.setEnabled(true);
                } else {
                    minFileSizeEd.setEnabled(false);
                    maxFileSizeEd.setEnabled(false);
                }
            }
        });

        final Button button = (Button)layout.findViewById(R.id.selectFolderBtn);
        button.setOnClickListener(new SelectFolderClickListener(this, folderPathTv));

        // 전체 볼륨 검색 사용 장치 설정
        final CheckBox allStorageChk = (CheckBox)layout.findViewById(R.id.allStorageSearchChk);
        allStorageChk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (allStorageChk.isChecked()) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        });
        if (searchOptions.allStorages) {
            allStorageChk.setChecked(true);
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
        
        SearchSettingsClickListener listener = new SearchSettingsClickListener(this, allStorageChk,
                includeSubFolderChk, targetRG, searchTextPartRG, fileSizeLimitChk, minFileSizeEd,
                maxFileSizeEd, spinner);
        // One listener serves OK and Cancel; it tells them apart by the button argument.
        builder.setPositiveButton(R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.setView(sv);
        if (lightTheme)
            builder.setIcon(DialogHelper2.getInfoIcon(2));
        else
            builder.setIcon(DialogHelper2.getInfoIcon(0));
        
        builder.show();
        
        // Cleared so the next search shows the summary again, whether or not the dialog is
        // confirmed.
        summaryShown = false;
    }
    
    /**
     * Builds the single-item menu for an existing path and does nothing if it is gone.
     * Multi-select (92), open-as, send, send-all and open-location appear only for files; delete
     * and rename need read access plus write access or, on Android 5 and later, a path that
     * LollipopFileUtils places on the external SD card. The menu is shown only while the activity
     * is alive, and a failing show is logged.
     */
    private void showFileMenu(FileItem item, int itemIndex) {
        initContextMenu();
        
        File file = new File(item.path);
        
        if (!file.exists()) {
            return;
        }
        
        ArrayList items = new ArrayList();
        
        if (file.isFile()) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_select_mode);
            items.add(new MenuItem2(
                    activity.getString(R.string.menu_item_multisel), 92,
                    (BitmapDrawable)drawable, null));
        }
        
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_copy),
                16, null, null));
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_move),
                17, null, null));
        
        if ( file.canRead() &&
                ( file.canWrite() || (LollipopFileUtils.isAndroid5() &&
                                LollipopFileUtils.isOnExtSdCard(activity, file)) )) {
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_delete),
                    19, null, null));
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_rename),
                    20, null, null));
        }
        items.add(new MenuItem2(activity.getString(R.string.popup_menitem_detail),
                21, null, null));
        
        if (file.isFile()) {
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_openas),
                    22, null, null));
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_sendto),
                    23, null, null));
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_sendto_all),
                    80, null, null));
            items.add(new MenuItem2(activity.getString(R.string.popup_menitem_openfilepos),
                    27, null, null));
        }
        
        contextMenu.setTitleText(file.getName());
        
        BitmapDrawable icon = null;
        
        if (file.isFile()) {
            icon = dataAdapter.thumbnails.mDefaultFileDrawable;
        } else if (file.isDirectory()) {
            icon = dataAdapter.thumbnails.mFolderDrawable;
        } else {
            icon = dataAdapter.thumbnails.mUnknownDrawable;
        }
        contextMenu.setLogo(icon);
        
        if (file.isFile()) contextMenu.setFile(item.file);
        
        if (activity != null && !activity.isFinishing()) {
            contextMenu.setTitleBarShown(true);
            contextMenu.setItems(items);
            contextMenu.setTag(item);
            contextMenu.scrollToTop();
            try {
                contextMenu.show();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
    
    /**
     * 검색 조건 요약 보여주기
     */
    private void showSearchSummary() {
        // Composes one line per condition: the folder or all storages, an optional subfolder note,
        // the type for fileType 0 to 3 only, the match mode with the keyword, and a size range
        // whose unset end stays blank. Existing croutons are cancelled so only this one shows; any
        // failure is logged.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("· "+activity.getString(R.string.search_folder));
            if (searchOptions.allStorages) {
                sb.append(" "+activity.getString(R.string.search_search_all_storage));
            } else {
                sb.append(" "+searchOptions.rootFolder.getAbsolutePath());
            }
            if (searchOptions.searchSubfolders) {
                sb.append("\n");
                sb.append("("+activity.getString(R.string.search_include_sub_folder)+")");
            }
            sb.append("\n");
            
            switch (searchOptions.fileType) {
            case 0: // 문서
                sb.append("· "+activity.getString(R.string.search_search_type));
                sb.append(activity.getString(R.string.search_type_text));
                sb.append("\n");
                break;
            case 1: // 사진
                sb.append("· "+activity.getString(R.string.search_search_type));
                sb.append(activity.getString(R.string.search_type_image));
                sb.append("\n");
                break;
            case 2: // 음악
                sb.append("· "+activity.getString(R.string.search_search_type));
                sb.append(activity.getString(R.string.search_type_music));
                sb.append("\n");
                break;
            case 3: // 동영상
                sb.append("· "+activity.getString(R.string.search_search_type));
                sb.append(activity.getString(R.string.search_type_video));
                sb.append("\n");
                break;
            }
            
            // 텍스트 조건 조합
            switch (searchOptions.matchMode) {
            case BEGIN:
                sb.append("· "+activity.getString(R.string.search_begin_with)+" "+searchOptions.keyword);
                break;
            case CONTAINS:
                sb.append("· "+activity.getString(R.string.search_contains_with)+" "+searchOptions.keyword);
                break;
            case END:
                sb.append("· "+activity.getString(R.string.search_end_with)+" "+searchOptions.keyword);
                break;
            default:
                break;
            }
            
            if (searchOptions.minSize > 0 || searchOptions.maxSize > 0) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(activity.getString(R.string.file_size)+": ");
                if (searchOptions.minSize > 0) {
                    sb2.append(Formatter.formatFileSize(activity, searchOptions.minSize));
                }
                sb2.append(" ~ ");
                if (searchOptions.maxSize > 0) {
                    sb2.append(Formatter.formatFileSize(activity, searchOptions.maxSize));
                }
                
                sb.append("\n");
                sb.append("· "+sb2.toString());
            }
            
            Crouton.cancelAllCroutons();
            CroutonHelper.INSTANCE.show(activity, sb.toString());
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
    
    /**
     * Sort state is reset first, so the file listing uses the default order; a failure creating or
     * starting the task is logged.
     */
    private void startFolderRead(int cateogryKey, String selectedParentPath) {
        initSortState();
        
        try {
            folderFileListTask = new ReadFileListInFolder(this, cateogryKey, selectedParentPath);
            folderFileListTask.startTask((Void) null);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
    
    /**
     * Same reset; the task receives this page and the category key.
     */
    private void startMediaFolderRead(int key) {
        initSortState();
        
        mediaFolderListTask = new ReadMediaFolderList(this, key);
        mediaFolderListTask.startTask((Void) null);
    }
    
    /**
     * Started from attach; detach stops it.
     */
    private void startMediaUsageRead() {
        mediaUsageTask = new MediaUsageReadTask(this);
        mediaUsageTask.startTask((Void) null);
    }
    
    /**
     * Switches to SEARCH and shows progress. It then uses DBFileSearchTask when
     * FileSearcher.isSupported returns true, and FastLocalFileSearchTask otherwise.
     */
    private void runSearch(int mediaType, final SearchOptions options) {
        try {
            emptyView.setVisibility(View.GONE);
            
            // A folders-only search passes -1 instead of the media type.
            if (!options.includeFiles && options.includeFolders) {
                mediaType = -1;
            }
            
            setViewMode(PageMode.SEARCH);
            searchProgressBar.setVisibility(View.VISIBLE);
            
            final SearchListener searchListener = new SearchListener() {

                @Override
                public void onFinished(ArrayList items) {
                    // Copies the results into searchResultBuffer and lets UiHandler move them into
                    // resultList on MSG_UPDATE_LIST. The list tag is cleared so handleBack does
                    // not take this list for a folder's file list, and stopSearch here hides the
                    // progress bar.
                    if (activity != null && !activity.isFinishing()) {
                        searchResultBuffer.clear();
                        searchResultBuffer.addAll(items);
                        
                        Message msg = uiHandler.obtainMessage(MSG_UPDATE_LIST);
                        Bundle bundle = new Bundle();
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);
                        
                        listState = ResultListType.SEARCH_LIST;
                        resultListView.setTag(null);
                        
                        stopSearch();
                        
                        if (items.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                
                // Starts a FastLocalFileSearchTask with the given total, options and this same
                // listener; storing it in fastLocalSearchTask lets stopSearch stop it too.
                @Override
                public void onMatch(int total, SearchOptions options) {
                    if (activity != null && !activity.isFinishing()) {
                        fastLocalSearchTask = new FastLocalFileSearchTask(total, options, this);
                        fastLocalSearchTask.startTask((Void) null);
                    }
                }
                
                @Override
                public void onCount(int count) {
                    if (activity != null && !activity.isFinishing()) {
                        // Queued count updates are dropped, so UiHandler shows only the latest
                        // count.
                        uiHandler.removeMessages(MSG_UPDATE_COUNT);
                        Message msg = uiHandler.obtainMessage(MSG_UPDATE_COUNT, count, 0);
                        uiHandler.sendMessage(msg);
                    }
                }
            };
            
            if (activity != null) {
                final int searchType = mediaType;
                // isSupported runs on an IO thread and the task is chosen on the main thread; the
                // subscription is kept so stopSearch can dispose it when a newer search starts
                // before the check returns. An error is only logged and no task starts.
                searchSubscription = io.reactivex.rxjava3.core.Observable.fromCallable(() -> FileSearcher.isSupported(activity))
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(dbAvailable -> {
                            if (dbAvailable) {
                                dbSearchTask = new DBFileSearchTask(searchType, options, searchListener);
                                dbSearchTask.startTask((Void) null);
                            } else {
                                fastLocalSearchTask = new FastLocalFileSearchTask(searchType, options, searchListener);
                                fastLocalSearchTask.startTask((Void) null);
                            }
                        }, throwable -> {
                            LogUtil.e(throwable);
                        });
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
    
    private void stopFolderRead() {
        if (folderFileListTask != null) {
            folderFileListTask.stopTask();
        }
    }
    
    private void stopMediaFolderRead() {
        if (mediaFolderListTask != null) {
            mediaFolderListTask.stopTask();
        }
    }
    
    private void stopMediaUsageRead() {
        if (mediaUsageTask != null) {
            mediaUsageTask.stopTask();
        }
    }
    
    /**
     * Hides the progress bar, disposes the pending support check and stops whichever search tasks
     * exist; with nothing running it only hides the bar. Called before each new search and on each
     * edit once options are loaded.
     */
    private void stopSearch() {
        searchProgressBar.setVisibility(View.INVISIBLE);
        
        if (searchSubscription != null && !searchSubscription.isDisposed()) {
            searchSubscription.dispose();
        }
        
        if (dbSearchTask != null) {
            dbSearchTask.stopTask();
        }
        
        if (fastLocalSearchTask != null) {
            fastLocalSearchTask.stopTask();
        }
    }
    
    /**
     * Drops every message once detach has cleared activity or the activity is finishing, so late
     * posts touch no views.
     */
    public class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (activity != null && !activity.isFinishing()) {
                    switch (msg.what) {
                    case MSG_START_SEARCH:
                        final SearchOptions options = (SearchOptions)msg.obj;
                        int mediaType = msg.arg1;
                        
                        // 이전 검색 중지
                        stopSearch();
                        startSearch(mediaType, options);
                        
                        break;
                    case MSG_UPDATE_LIST:
                    case MSG_UPDATE_LIST_SORTED:
                        // Both update messages copy the whole searchResultBuffer into resultList;
                        // only MSG_UPDATE_LIST sorts it.
                        synchronized (this) {
                            resultList.clear();
                            resultList.addAll(searchResultBuffer);
                            
                            if (msg.what == MSG_UPDATE_LIST) {
                                if (sortHelper != null) {
                                    sortHelper.sort(resultList);
                                }
                                dataAdapter.notifyDataSetChanged();
                            } else {
                                dataAdapter.notifyDataSetChanged();
                            }
                            dataAdapter.setNeedsRefresh(true);
                        }
                        
                        // The saved position is applied now and once more 100 ms later, the second
                        // time only while the activity is still alive.
                        resultListView.setSelectionFromTop(savedFirstVisible < 0 ? 0 : savedFirstVisible, savedTop);
                        resultListView.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                if (activity != null && !activity.isFinishing()) {
                                    resultListView.setSelectionFromTop(savedFirstVisible < 0 ? 0 : savedFirstVisible, savedTop);
                                }
                            }
                        }, 100);
                        
                        // 찾음 갯수 표시 갱신
                        if (resultList.size() > 0) {
                            foundCountTv.setText(String.valueOf(resultList.size()));
                        }
                        
                        // The notice appears when the buffer holds at least 1000 items for
                        // MSG_UPDATE_LIST or 3000 for MSG_UPDATE_LIST_SORTED; e.g. 1000 results
                        // delivered by MSG_UPDATE_LIST show it with 1000.
                        int maxCount = 1000;
                        if (msg.what == MSG_UPDATE_LIST_SORTED) {
                            maxCount = 3000;
                        }
                        // 최대 결과 개수 제한 도달시 사용자에게 알림
                        if (searchResultBuffer.size() >= maxCount) {
                            String msg2 = String.format(activity.getString(R.string.msg_search_result_is_limited_to_maxcount), maxCount);
                            ToastUtil.show(activity, msg2, Toast.LENGTH_SHORT);
                        }
                        
                        // 정렬 및 멀티선택 기능 버튼 보이기
                        sortIv.setVisibility(View.VISIBLE);
                        
                        // The bulk-action button is shown only while multi-select is on.
                        if (activity.multiSelectMode) {
                            popupMenuBtn.setVisibility(View.VISIBLE);
                        } else {
                            popupMenuBtn.setVisibility(View.GONE);
                        }
                        
                        break;
                    case MSG_UPDATE_COUNT:
                        // An arg1 below 0, as clearResults sends, blanks the count.
                        int count = msg.arg1;
                        if (count < 0) {
                            foundCountTv.setText("");
                        } else {
                            foundCountTv.setText(String.valueOf(count));
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }
    
    /*=========================================
     *             외부 UI 연결/해제
     * =========================================*/
    
    public void attach(SearchActivity activity) {
        // Order matters: views are found first, initSearchFields creates searchTextWatcher before
        // setViewMode(MAIN) uses it, and initState creates uiHandler before the watchers need it.
        // setViewMode(MAIN) also runs the cancel branch once through performClick.
        this.activity = activity;
        
        layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        lightTheme = ThemeUtil.isUsingLightTheme(activity);
        
        searchContainer = (ViewGroup)this.activity.findViewById(R.id.mediaSearchVg);
        leftSearchEdit = (EditText)this.activity.findViewById(R.id.mediaSearchEd);
        rightSearchEdit = (EditText)this.activity.findViewById(R.id.mediaSearchRightEd);
        searchProgressBar = (ProgressBar)this.activity.findViewById(R.id.mediaSearchPb);
        cancelBtn = (ImageView)this.activity.findViewById(R.id.mediaSearchCancelIv);
        settingBtn = (Button)this.activity.findViewById(R.id.mediaSearchSettingBtn);
        sortIv = (ImageView)this.activity.findViewById(R.id.mediaSearchSortIv);
        foundCountTv = (TextView)this.activity.findViewById(R.id.mediaSearchFoundCntTv);
        popupMenuBtn = (ImageButton)this.activity.findViewById(R.id.mediaSearchPopupMenuBtn);
        listContainer = (ViewGroup)this.activity.findViewById(R.id.mediaSearchLvContainer);
        resultListView = (ListView)this.activity.findViewById(R.id.mediaSearchLv);
        
        emptyView = (View)this.activity.findViewById(R.id.mediaSearchEmptyView);
        
        mediaGroupLayout = (ViewGroup)this.activity.findViewById(R.id.mediaGrpLayout);
        musicVg = (ViewGroup)this.activity.findViewById(R.id.musicVg);
        musicFileCntTv = (TextView)this.activity.findViewById(R.id.musicFileCntTv);
        musicFileSizeTv = (TextView)this.activity.findViewById(R.id.musicFileSizeTv);
        imageVg = (ViewGroup)this.activity.findViewById(R.id.imageVg);
        imageFileCntTv = (TextView)this.activity.findViewById(R.id.imageFileCntTv);
        imageFileSizeTv = (TextView)this.activity.findViewById(R.id.imageFileSizeTv);
        videoVg = (ViewGroup)this.activity.findViewById(R.id.videoVg);
        videoFileCntTv = (TextView)this.activity.findViewById(R.id.videoFileCntTv);
        videoFileSizeTv = (TextView)this.activity.findViewById(R.id.videoFileSizeTv);
        docVg = (ViewGroup)this.activity.findViewById(R.id.docVg);
        docFileCntTv = (TextView)this.activity.findViewById(R.id.docFileCntTv);
        docFileSizeTv = (TextView)this.activity.findViewById(R.id.docFileSizeTv);
        mediaSearchLoadPb = (ProgressBar)this.activity.findViewById(R.id.mediaSearchLoadPb);
        
        musicVg.setOnClickListener(this);
        imageVg.setOnClickListener(this);
        videoVg.setOnClickListener(this);
        docVg.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
        sortIv.setOnClickListener(this);
        
        popupMenuBtn.setOnClickListener(this);
        
        listContainer.setVisibility(View.GONE);
        searchProgressBar.setVisibility(View.INVISIBLE);
        
        initSearchFields();
        initState();
        initListView();
        
        setViewMode(PageMode.MAIN);
        
        startMediaUsageRead();
    }

    public void onConfigurationChanged(Configuration config) {

    }
    
    /**
     * Stops every task, releases thumbnails and clears activity; UiHandler and the search listener
     * check activity, so results arriving later are dropped. pendingList is emptied and released.
     */
    public void detach() {
        stopSearch();
        stopMediaUsageRead();
        stopMediaFolderRead();
        stopFolderRead();
        
        if (dataAdapter != null) {
            dataAdapter.releaseThumbnails();
        }
        
        activity = null;
        
        if (pendingList != null) {
            pendingList.clear();
            pendingList = null;
        }
    }

    public void requestSearchFocus() {
        focusEditText(leftSearchEdit);
    }
    
    /**
     * Mode 1 drives the bulk-action button: the first selection shows it in SEARCH mode and the
     * last deselection hides it. On deselection every result is unselected whatever the mode, and
     * allSelected resets so the bulk menu offers select-all again.
     */
    public void onSelectionModeChanged(int selectionMode, boolean firstSelected) {
        // 새로 선택이 추가되는 경우
        if (firstSelected) {
            if (selectionMode == 1) {
                if (viewMode == PageMode.SEARCH) {
                    popupMenuBtn.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // 마지막으로 선택이 해제되는 경우
            if (selectionMode == 1) {
                popupMenuBtn.setVisibility(View.GONE);
            }
            
            if (dataAdapter != null) {
                Iterator<FileItem> ie = resultList.iterator();
                while (ie.hasNext()) {
                    // 해제
                    ie.next().selected = false;
                }
                
                dataAdapter.notifyDataSetChanged();
            }
            
            allSelected = false;
        }
    }
}
