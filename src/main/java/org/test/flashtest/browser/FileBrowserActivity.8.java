package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileFilter;

import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.view.SafeClickListener;

import app.browser.helpers.DropListener;
import app.browser.helpers.FileBrowserFacade;

import dialog.BiCallback;
import sortdialog.FileListLoader;
import sortdialog.SortDialog;

public class FileBrowserActivity extends ScrollKeepActivity implements View.OnClickListener, SafeClickListener.OnSafeClick, DropListener, SwipeRefreshLayout.OnRefreshListener {
    public File currentDir;
    private String searchText;
    private TextView countView;
    public int listItemSize;
    private boolean sortDescending;
    public boolean showHidden;
    public int fileCount;
    private boolean groupByType;
    private boolean showDetails = false;
    private boolean sortFolderNameAscend = false;
    private boolean multiSelectEnabled = false;
    private ApplyScope applyMode = ApplyScope.Undefined;

    private boolean sortFolderUp;


    private boolean defaultFlag = true;




    public FileListLoader fileCounter;


    public void refreshCountText() {
        int itemCount = getItemCount();
        if (itemCount > 0) {
            String count = String.valueOf(itemCount);
            // Four or more digits, such as 1234, go through the thousands formatter; 999 is shown
            // as is.
            if (count.length() > 3) {
                count = NumberUtil.toThousandCommaText(itemCount);
            }
            countView.setText(count);
        } else {
            // Zero items shows an empty label rather than "0".
            countView.setText("");
        }
        if (defaultFlag)
            FileBrowserFacade.updateActionModeTitle(this);
    }

    public void setApplyMode(ApplyScope scope) {
        // The toolbar is touched only on a real change; the initial Undefined makes the first call
        // always apply.
        if (applyMode != scope) {
            applyMode = scope;
            ScrollableTabActivity parent = getActiveTabActivity();
            if (parent != null) {
                try {
                    parent.getToolbarLayout().setApplyScope(applyMode);
                    parent.getToolbarLayout().getSortTabButton().refresh();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }



    public void scanFiles() {
        final SortDialog dlg = new SortDialog(this, currentDir.getAbsolutePath(), new BiCallback() {

            @Override
            public void onResult(Object first, Object other) {
                // The first argument must be a Boolean or null and the second an Integer array or
                // null; a null Boolean falls through to reading the array.
                onScanResult((Boolean) first, (Integer[]) other
                );
            }

            public void onScanResult(Boolean isApply, Integer[] result) {
                // 既に閉じている場合は何もしない
                if (ActivityUtil.isActivityDestroyed(FileBrowserActivity.this))
                    return;

                // The count is refreshed before any early return, so it is kept current even when
                // nothing else is applied.
                if (FileBrowserActivity.this.fileCounter != null)
                    FileBrowserActivity.this.fileCount = FileBrowserActivity.this.fileCounter.getCount();

                // An apply result only reloads the list and never reads the array, so stored sort
                // settings stay as they were.
                if (isApply != null && isApply) {
                    refreshList();
                    return;
                }

                // The result array must hold exactly eight flags in this order: item size,
                // descending, hidden, folders first, group by type, details, folder names
                // ascending, multi-select. Any other length leaves every setting unchanged, though
                // the file count above has already been updated.
                if (result == null || result.length != 8) {
                    return;
                }


                boolean sortDescend;
                boolean isHidden;
                boolean isSortFolderUp;
                boolean isGroupByType;
                boolean isDetail;
                boolean isSortFolderNameAscend;
                boolean isMulti;
                // The size is stored as given, with no range check.
                FileBrowserActivity.this.listItemSize = result[0];
                // Only exactly 1 turns a flag on; 0, 2 or any other value turns it off.
                if (result[1] == 1) {
                    sortDescend = true;
                } else {
                    sortDescend = false;
                }
                FileBrowserActivity.this.sortDescending = sortDescend;
                if (result[2] == 1) {
                    isHidden = true;
                } else {
                    isHidden = false;
                }
                FileBrowserActivity.this.showHidden = isHidden;
                if (result[3] == 1) {
                    isSortFolderUp = true;
                } else {
                    isSortFolderUp = false;
                }
                FileBrowserActivity.this.sortFolderUp = isSortFolderUp;
                if (result[4] == 1) {
                    isGroupByType = true;
                } else {
                    isGroupByType = false;
                }
                FileBrowserActivity.this.groupByType = isGroupByType;
                if (result[5] == 1) {
                    isDetail = true;
                } else {
                    isDetail = false;
                }
                FileBrowserActivity.this.showDetails = isDetail;
                if (result[6] == 1) {
                    isSortFolderNameAscend = true;
                } else {
                    isSortFolderNameAscend = false;
                }
                FileBrowserActivity.this.sortFolderNameAscend = isSortFolderNameAscend;
                if (result[7] == 1) {
                    isMulti = true;
                } else {
                    isMulti = false;
                }
                FileBrowserActivity.this.multiSelectEnabled = isMulti;
                // All fields are assigned before this call so it receives one consistent set of
                // options.
                applySortOptions(FileBrowserActivity.this.listItemSize, FileBrowserActivity.this.sortDescending, FileBrowserActivity.this.showHidden, FileBrowserActivity.this.sortFolderUp, FileBrowserActivity.this.groupByType, FileBrowserActivity.this.showDetails, FileBrowserActivity.this.sortFolderNameAscend, FileBrowserActivity.this.multiSelectEnabled, true);
                // リストを更新
                refreshList();
            }
        }, new Runnable() {
            // This second callback refreshes the count and the list but does not touch any sort
            // setting.
            @Override
            public void run() {
                if (FileBrowserActivity.this.fileCounter != null) {
                    FileBrowserActivity.this.fileCount = FileBrowserActivity.this.fileCounter.getCount();
                }
                refreshList();
            }
        });
        dlg.show2();
    }

    public enum ApplyScope {
        Undefined,
        Default,
        AllApply,
        FolderOnlyApply
    }

    public static class HiddenFileFilter implements FileFilter {
        public boolean accept(File file) {
            String filename = file.getName();
            // A root path such as "/" has an empty name and is kept visible.
            if (filename == null || filename.length() < 1) {
                return true;
            }
            char firstc = filename.charAt(0);
            if (firstc == '.') {
                return false;
            }
            return true;
        }
    }

    private class PathTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            String search = s.toString();
            // Identical text is skipped to avoid filtering twice; the first change always filters
            // because searchText starts as null.
            if (search.equals(searchText))
                return;
            searchText = search;
            filterFileList(searchText);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private class MediaEventReceiver extends BroadcastReceiver {
        public IntentFilter buildFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.MEDIA_EJECT");
            intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
            intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            intentFilter.addAction("android.intent.action.MEDIA_SHARED");
            // Media broadcasts carry a file URI, and a filter without a data scheme would not
            // match them.
            intentFilter.addDataScheme("file");
            return intentFilter;
        }

        public void onReceive(Context context, Intent intent) {
            LogUtil.d("FileBrowserActivity", "Received MEDIA event: " + intent);
            // A finishing activity is not refreshed.
            if (!isFinishing())
                refreshList();
        }
    }
}
