/*
 * Finds the list rows whose names contain a query and lets the user step through them with
 * wraparound. startSearch stops any running SearchTask, clears the state and starts a task that
 * scans the adapter's items in the background. Its callback fills the sorted matches set, sets the
 * adapter filter and scrolls to the first hit. selectNext and selectPrevious then move currentPos
 * through the set, and stopSearch resets it.
 */
package browserui;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filelist2.BaseFileListFragment;
import adapters.FileListAdapter;
import dialog.ResultCallback2;
import model.FileItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;

public class SearchNavigator extends ActivityHolder {

    /**
     * Adapter positions of the hits, kept in ascending order. currentPos is -1 when no hit is
     * selected.
     */
    private SortedSet matches = new TreeSet();
    private int currentPos = -1;

    private SearchTask searchTask;

    public SearchNavigator(BaseFileListFragment activity, RecyclerView mRecycler) {
        super(activity, mRecycler);
    }

    /**
     * Scrolls the chosen row to a point 50dp below the top of the list. This only works with a
     * LinearLayoutManager, and negative positions are ignored.
     */
    private void scrollTo(int pos) {
        if (getRecycler() != null) {
            if (pos >= 0 && getRecycler().getLayoutManager() instanceof LinearLayoutManager) {
                int offset = (int) ScreenUtil.convertDpToPixel(50);
                ((LinearLayoutManager) getRecycler().getLayoutManager()).scrollToPositionWithOffset(pos, offset);
            }
        }
    }

    /**
     * Moves to the hit after currentPos and wraps to the first one. With hits {2,5,9}, 5 goes to 9
     * and 9 goes to 2. A currentPos that is not in the set, such as -1, jumps to the first hit.
     */
    public void selectNext() {
        if (matches.size() > 0) {
            try {
                if (matches.contains(currentPos)) {
                    Iterator it = matches.iterator();
                    while (it.hasNext()) {
                        Integer num = (Integer) it.next();
                        if (num == currentPos) {
                            if (it.hasNext()) {
                                currentPos = (Integer) it.next();
                            } else {
                                currentPos = (Integer) matches.first();
                            }
                            break;
                        }
                    }
                } else {
                    currentPos = (Integer) matches.first();
                }
                scrollTo(currentPos);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * prev starts at the last hit, so the first hit wraps backwards. With {2,5,9}, 2 goes to 9 and
     * 9 goes to 5. A currentPos that is not in the set goes to the first hit, not the last.
     */
    public void selectPrevious() {
        if (matches.size() > 0) {
            try {
                if (matches.contains(currentPos)) {
                    Integer prev = (Integer) matches.last();
                    Iterator it = matches.iterator();
                    while (it.hasNext()) {
                        Integer num = (Integer) it.next();
                        if (num == currentPos) {
                            currentPos = prev;
                            break;
                        }
                        prev = num;
                    }
                } else {
                    currentPos = (Integer) matches.first();
                }
                scrollTo(currentPos);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * The old results are cleared before the new task starts, so stepping through hits does
     * nothing until the callback arrives. There is no task and no result when the RecyclerView is
     * gone.
     */
    public void startSearch(final String text) {
        if (searchTask != null) {
            searchTask.stopTask();
        }
        matches.clear();
        currentPos = -1;

        if (getRecycler() != null) {
            searchTask = new SearchTask(text, (FileListAdapter) getRecycler().getAdapter(), new ResultCallback2() {
                @Override
                public void run(Object result) {
                    onResult((List) result);
                }

                @SuppressWarnings("unchecked")
                public void onResult(List list) {
                    // An empty result list leaves matches empty and the adapter filter unchanged.
                    if (list != null && list.size() > 0) {
                        try {
                            matches.clear();
                            matches.addAll(list);
                            FileListAdapter mAdapter = (FileListAdapter) getRecycler().getAdapter();
                            if (matches.size() > 0) {
                                mAdapter.setFilter(text);
                                currentPos = (Integer) matches.first();
                                scrollTo(currentPos);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                        // This clears the task's own results list, which is passed in directly,
                        // after its positions have been copied into matches.
                        list.clear();
                    }
                }
            });
            searchTask.startTask((Void) null);
        }
    }

    public void stopSearch() {
        if (searchTask != null) {
            searchTask.stopTask();
        }
        matches.clear();
        currentPos = -1;
    }

    /**
     * Scans the adapter's items on a worker thread and collects the index of each item whose name
     * contains the query, ignoring case. Two item types are checked: FileItem by name and
     * FileListItem by fileName. Other items are skipped.
     */
    class SearchTask extends CommonTask<Void, Void, Void> {
        private String query;
        private FileListAdapter adapter;
        private ResultCallback2 callback;

        private boolean stopped = false;
        private ArrayList results = new ArrayList();
        private int hitIndex = -1;

        public SearchTask(String query, FileListAdapter adt, ResultCallback2 callback) {
            this.query = query.toLowerCase();
            this.adapter = adt;
            this.callback = callback;
        }

        /**
         * Setting stopped before cancel(true) keeps onPostExecute from calling the callback, even
         * when the background work has already finished. Repeat calls do nothing.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                this.cancel(true);
                results.clear();
            }
        }

        private boolean __isStop() {
            return stopped || isCancelled();
        }

        private boolean matches(String value, String search) {
            return StringUtils.containsIgnoreCase(value, search);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... param) {
            if (__isStop()) {
                return null;
            }
            try {
                if (StringUtils.isNotNull(query) && adapter != null) {
                    ArrayList items = adapter.getItems();
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            // The stop check runs again for each item, so a long list ends soon
                            // after cancellation.
                            if (__isStop()) {
                                return null;
                            }

                            Object item = items.get(i);
                            if (item instanceof FileItem) {
                                if (matches(((FileItem) item).name, query)) {
                                    results.add(i);
                                }
                            } else if (item instanceof common.FileListItem) {
                                if (matches(((common.FileListItem) item).fileName, query)) {
                                    results.add(i);
                                }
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
            // A stopped or cancelled task does not call the callback, so results from an old
            // search are never applied.
            if (__isStop()) {
                return;
            }
            try {
                callback.run(results);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

}
