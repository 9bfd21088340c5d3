/*
 * Searches the names shown by the OneDrive browser for a keyword and marks matching items for
 * highlighting. doInBackground walks the list or grid adapter's items, depending on viewMode, sets
 * each item's highlighted flag and records matching positions in a sorted set. onPostExecute then
 * refreshes the adapter and scrolls to the first match. selectNextMatch later steps through the
 * recorded positions in ascending order and wraps back to the start, and stopTask cancels the
 * search and empties the set. The worker thread writes flags on adapter items that the activity
 * owns.
 */
package org.test.flashtest.browser.onedrive.uicomponent;

import settings.AppSettings;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.test.flashtest.browser.onedrive.OneDriveFileBrowserAct;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import model.FileItem;

@RequiresApi(api = Build.VERSION_CODES.N)
public class FilterOfListContentAscTask extends CommonTask<Void, Void, Void> {
    private final OneDriveFileBrowserAct browser;
    private String keyword;
    private boolean stopped = false;
    /**
     * Adapter positions of the matches, kept in ascending order and synchronized because the
     * worker adds to the set while the UI thread reads it.
     */
    private SortedSet matchIndexes = Collections.synchronizedSortedSet(new TreeSet());
    /**
     * The position last scrolled to; it stays -1 until the first match is shown.
     */
    private int currentIndex = -1;

    public FilterOfListContentAscTask(OneDriveFileBrowserAct browser, String keyword) {
        this.browser = browser;
        // Lowercased once here; a null keyword throws at construction.
        this.keyword = keyword.toLowerCase();
    }

    /**
     * True once stopTask has run, the task is cancelled or the activity is finishing. It is
     * checked between items so that a long list stops promptly.
     */
    private boolean __isStop() {
        return (this.stopped || isCancelled() || this.browser.isFinishing());
    }

    private void scrollToPosition(final int pos) {
        if (0 == this.browser.viewMode) {
            // Posted with a 100 ms delay so the selection runs after the adapter notify just
            // issued; the runnable checks again that the activity is alive and the view exists,
            // because it runs later.
            this.browser.listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!browser.isFinishing() && browser.listView != null) {
                        browser.listView.setSelection(pos);
                    }
                }
            }, 100);
        } else {
            this.browser.gridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!browser.isFinishing() && browser.gridView != null) {
                        browser.gridView.setSelection(pos);
                    }
                }
            }, 100);
        }
    }

    private boolean matchesKeyword(String filename, String keyword) {
        // The setting is read on each call; any mode other than 0, 1 or 2 matches nothing.
        switch (AppSettings.getInstance().filterMatchMode) {
            case 0: // startWith
                return StringUtils.startsWith(filename, keyword, true);
            case 1: // contains
                return StringUtils.containsIgnoreCase(filename, keyword);
            case 2: // endWith
                return StringUtils.endsWith(filename, keyword, true);
            default:
                return false;
        }
    }

    public void selectNextMatch() {
        // Holds the set's own lock while iterating, as iterating a synchronized set requires.
        synchronized (this.matchIndexes) {
        if (this.matchIndexes.size() > 0) {
            try {
                // Example with matches {2, 5, 9}: a current position of 5 moves to 9, 9 wraps to
                // 2, and a position not in the set, such as -1, starts at 2.
                if (this.matchIndexes.contains(this.currentIndex)) {
                    Iterator<Integer> itr = this.matchIndexes.iterator();
                    int index = -1;
                    while (itr.hasNext()) {
                        index = itr.next();
                        if (index == this.currentIndex) {
                            if (itr.hasNext()) {
                                int pos = itr.next();
                                this.currentIndex = pos;
                            } else {
                                int pos = (Integer) this.matchIndexes.first();
                                this.currentIndex = pos;
                            }
                            break;
                        }
                    }
                } else {
                    int pos = (Integer) this.matchIndexes.first();
                    this.currentIndex = pos;
                }
                scrollToPosition(this.currentIndex);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void stopTask() {
        if (!this.stopped) {
            this.stopped = true;
            // cancel(true) may interrupt the worker, and clearing the set makes later
            // selectNextMatch calls do nothing.
            cancel(true);
            this.matchIndexes.clear();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (__isStop()) return null;

        try {
            // When StringUtils.isNotNull rejects the keyword, no item is touched and the set stays
            // empty.
            if (StringUtils.isNotNull(this.keyword)) {
                // idx counts every adapter item, including the '..' entry, so the stored numbers
                // are adapter positions that setSelection can use.
                int idx = 0;
                if (this.browser.viewMode == 0) {
                    for (FileItem item : this.browser.listAdapter.items) {
                        if (__isStop()) break;

                        if (matchesKeyword(item.name, this.keyword)) {
                            item.highlighted = true;
                            this.matchIndexes.add(idx);
                        } else {
                            // Non-matches are cleared explicitly so that highlights from an
                            // earlier search disappear.
                            item.highlighted = false;
                        }
                        idx++;
                    }

                } else {
                    for (FileItem item : this.browser.gridAdapter.items) {
                        if (__isStop()) break;

                        if (matchesKeyword(item.name, this.keyword)) {
                            item.highlighted = true;
                            this.matchIndexes.add(idx);
                        } else {
                            item.highlighted = false;
                        }
                        idx++;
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

        // A stopped or cancelled search neither notifies the adapter nor scrolls.
        if (__isStop()) return;

        // 아래 부분이 갱신 부분임.
        try {
            // An empty keyword is the clearing case, so every highlight is removed before the
            // refresh.
            if (TextUtils.isEmpty(this.keyword)) {   // 지우기 상태일때
                if (this.browser.viewMode == 0) {
                    for (FileItem item : this.browser.listAdapter.items) {
                        item.highlighted = false;
                    }
                } else {
                    for (FileItem item : this.browser.gridAdapter.items) {
                        item.highlighted = false;
                    }
                }
            }
            // Locks on the activity object while the adapter is notified, sharing that lock with
            // any other code that synchronizes on the activity.
            synchronized (this.browser) {
                try {
                    if (this.browser.viewMode == 0) { // list view
                        this.browser.listAdapter.notifyDataSetChanged();
                    } else {  // gird view
                        this.browser.gridAdapter.notifyDataSetChanged();
                    }
                    if (this.matchIndexes.size() > 0) {
                        // Makes the lowest matching position current, so selectNextMatch continues
                        // from there.
                        int pos = (Integer) matchIndexes.first();
                        this.currentIndex = pos;
                        scrollToPosition(pos);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }


}
