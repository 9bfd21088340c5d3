/*
 * Runs a text filter over the activity's drawer list. A toggle icon shows or hides an edit field,
 * and each text change schedules a background FilterTask 100 ms later, cancelling any earlier one.
 * The task marks each drawer adapter item as selected when its text matches the lowered, trimmed
 * query and collects the matching positions in a sorted set. On the main thread it then refreshes
 * the adapter and scrolls to the first match. Tapping the move layout steps through the matches in
 * order, wrapping around. init must run before any click or toggle, since the views and icons are
 * only bound there.
 */
package org.test.flashtest;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;

import org.test.flashtest.util.DialogUtil;

import app.filedata.FileTypes;
import app.filedata.ViewerSettings;

public class PageFilter implements View.OnClickListener {

    /**
     * Only afterTextChanged acts. Text equal to lastText is ignored, so the task is not restarted
     * when the content has not really changed.
     */
    private class FilterTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editText) {
            String text=editText.toString();
            if(text.equals(lastText)) {
                return;
            }
            lastText=text;
            startFilter(text);
        }

        @Override
        public void beforeTextChanged(CharSequence layout, int start, int before, int after) {

        }

        @Override
        public void onTextChanged(CharSequence editText, int start, int before, int count) {

        }
    }

    private StartPageActivity activity;
    private ViewGroup filterLayout;
    private ImageView filterIcon;
    private ViewGroup filterMoveLayout;
    private EditText filterEditText;
    private int openIconRes;
    private int closeIconRes;
    private FilterTask filterTask;
    private FilterTextWatcher textWatcher;
    /**
     * lastText is the last text the watcher handed to startFilter, and pendingText is the query
     * the delayed runnable will read when it fires.
     */
    private String lastText="";
    private String pendingText="";
    private AtomicBoolean filterPending=new AtomicBoolean(false);

    protected int defaultColor= FileTypes.highlightColor;
    private boolean isDarkTheme=false;

    /**
     * Runs on the UI thread after the delay and reads pendingText at run time, so only the latest
     * scheduled text is filtered. It locks on activity, the same monitor onPostExecute holds while
     * refreshing the adapter.
     */
    private Runnable startFilterRunnable=new Runnable() {
        @Override
        public void run() {
            synchronized (activity) {
                filterTask=new FilterTask(pendingText);
                filterTask.startTask((Void)null);
            }
        }
    };

    // restarts filtering shortly after the text changes
    private synchronized void startFilter(String text) {
        // Stopping first cancels an older pending runnable and any running task. Each keystroke
        // within 100 ms pushes the start back, so typing "abc" quickly starts one task, for "abc".
        stopFilter();
        pendingText=text;
        filterEditText.postDelayed(startFilterRunnable,100);
        filterPending.set(true);
    }

    /**
     * Removes the scheduled runnable, cancels the task (which clears its matches) and drops the
     * reference, so selectNext does nothing until a new task is created.
     */
    private synchronized void stopFilter() {
        filterEditText.removeCallbacks(startFilterRunnable);
        if(filterTask!=null) {
            filterTask.stopTask();
            filterTask = null;
        }
        filterPending.set(false);
    }

    @SuppressWarnings("deprecation")
    public void init(StartPageActivity activity,boolean isDarkTheme) {
        this.activity=activity;
        this.isDarkTheme=isDarkTheme;
        // The value passed to DialogUtil selects the icon variant: 0 for the light theme, 2 for
        // the dark theme.
        int color=0;
        if(isDarkTheme) {
            color=2;
        }
        openIconRes=DialogUtil.getFilterOnIcon(color);
        closeIconRes=DialogUtil.getFilterOffIcon(color);

        filterLayout=(ViewGroup)activity.findViewById(R.id.filterLayout);
        filterIcon=(ImageView)activity.findViewById(R.id.filterIv);
        filterMoveLayout=(ViewGroup)activity.findViewById(R.id.filterMoveLayout);
        filterEditText=(EditText)activity.findViewById(R.id.filterEd);
        filterIcon.setOnClickListener(this);
        filterMoveLayout.setOnClickListener(this);

        // The field and the move control start hidden. The watcher is created here but attached
        // only when the filter is opened.
        filterEditText.setVisibility(View.GONE);
        filterMoveLayout.setVisibility(View.GONE);
        textWatcher=new FilterTextWatcher();
    }

    /**
     * Setting the tag to true makes onClick read the open state and flip it to false, so this
     * always closes the filter, whatever its current state.
     */
    public void performToggle() {
        filterIcon.setTag(true);
        filterIcon.performClick();
    }

    @Override
    public void onClick(View v) {
        if(v==filterIcon) {
            boolean isToggled=false;
            // The icon's tag holds the open state. A null or non-Boolean tag counts as closed.
            Object toggleState=filterIcon.getTag();
            if(toggleState!=null && toggleState instanceof Boolean) {
                isToggled=(Boolean)toggleState;
            }
            isToggled=!isToggled;
            if(isToggled) {
                filterIcon.setImageDrawable(activity.getResources().getDrawable(openIconRes));
                filterMoveLayout.setVisibility(View.VISIBLE);
                filterEditText.setVisibility(View.VISIBLE);

                // Removing before adding keeps repeated opens from registering the watcher twice,
                // which would call startFilter twice per change.
                filterEditText.removeTextChangedListener(textWatcher);
                filterEditText.addTextChangedListener(textWatcher);

                if(isDarkTheme) {
                    // The background is translucent (alpha 0x99): light over the dark theme, dark
                    // over the light theme.
                    filterLayout.setBackgroundColor(0x99ffffff);
                } else {
                    filterLayout.setBackgroundColor(0x99242424);
                }
                KeyboardUtil.showKeyboard(activity, filterEditText,true);
            } else {
                filterIcon.setImageDrawable(activity.getResources().getDrawable(closeIconRes));
                filterMoveLayout.setVisibility(View.GONE);
                filterEditText.setVisibility(View.GONE);

                // The listener is removed before setText("") so clearing the field does not reach
                // the watcher. startFilter("") is then called explicitly, and a task with an empty
                // query clears every selection in onPostExecute.
                filterEditText.removeTextChangedListener(textWatcher);

                lastText="";
                filterEditText.setTag(null);
                filterEditText.setText("");
                filterLayout.setBackgroundColor(Color.TRANSPARENT);
                KeyboardUtil.hideKeyboard(activity, filterEditText);
                startFilter("");
            }
            filterIcon.setTag(isToggled);
        } else if(filterMoveLayout==v) {
            // This has no effect between stopFilter and the next scheduled task, because
            // filterTask is null then.
            if(filterTask!=null) {
                filterTask.selectNext();
            }
        }
    }

    private class FilterTask extends CommonTask<Void, Void, Void> {

        private String query;
        private boolean cancelled=false;
        /**
         * Matched positions are kept in ascending order. The set is synchronized because
         * doInBackground adds to it on a worker thread while selectNext iterates it under the
         * set's lock. It is a raw type, hence the Integer casts.
         */
        private SortedSet matchedIndices=Collections.synchronizedSortedSet(new TreeSet<>());
        /**
         * -1 means no match has been chosen yet.
         */
        private int currentIndex=-1;

        public FilterTask(String text) {
            // For example, "  Foo " becomes "foo".
            query=text.toLowerCase().trim();
        }

        private boolean shouldStop() {
            // Combines this task's own flag, the task's cancel state and whether the activity is
            // finishing.
            return cancelled || isCancelled() || activity.isFinishing();
        }

        private void scrollToPosition(final int position) {
            // The scroll is delayed 100 ms and rechecks the activity and the list, since it may
            // run after the activity starts closing.
            activity.drawerListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(activity.isFinishing()){
                        return;
                    }
                    if(activity.drawerListView!=null) {
                            activity.drawerListView.setSelection(position);
                    }
                }
            },100);
        }

        private boolean matches(String line,String pattern) {
            // The mode is read from ViewerSettings on every call: 0 matches anywhere in the text,
            // 1 matches a prefix, 2 matches a suffix, and any other value matches nothing.
            int contrastMode=ViewerSettings.getInstance().brightness;
            switch (contrastMode) {
                case 0:
                    return StringUtil.contains(line,pattern,true);
                case 1:
                    return StringUtil.startsWith(line,pattern,true);
                case 2:
                    return StringUtil.endsWith(line,pattern,true);
                default:
                    return false;
            }
        }

        // moves to the match after the current one, wrapping to the first
        public void selectNext() {
            // Walks the set to find currentIndex and takes the element after it. With matches
            // {2,5,9}: current 5 gives 9, current 9 wraps to 2, and -1 or any value not in the set
            // gives 2.
            synchronized (matchedIndices) {
            if(matchedIndices.size()>0) {
                try {
                    if (matchedIndices.contains(currentIndex)) {
                        Iterator it = matchedIndices.iterator();
                        while (it.hasNext()) {
                            if(((Integer)it.next())==currentIndex) {
                                if(it.hasNext()) {
                                    currentIndex = (Integer)it.next();
                                } else {
                                    currentIndex = (Integer)matchedIndices.first();
                                }
                                break;
                            }
                        }
                    } else {
                        currentIndex = (Integer)matchedIndices.first();
                    }
                    scrollToPosition(currentIndex);
                } catch (Exception ex) {
                    LogUtil.logException(ex);
                }
            }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void stopTask() {
            // Runs only once. cancel(true) requests interruption, and clearing the matches turns
            // later selectNext calls into no-ops.
            if(!cancelled) {
                cancelled = true;
                cancel(true);
                matchedIndices.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(shouldStop()){return null;}
            try {
                // An empty query skips the loop, so no item is changed here. onPostExecute clears
                // the selections instead.
                if(StringUtil.isNotEmpty(query)) {
                    for(int i=0; i< activity.drawerAdapter.getCount();i++) {
                        // item.selected is written from the background thread, and the adapter is
                        // only notified later, on the main thread.
                        ListPopupTextIconAdapter.PopupItem item=(ListPopupTextIconAdapter.PopupItem)activity.drawerAdapter.getItem(i);
                        // Checked per item, so a cancelled task stops mid-list and leaves the
                        // earlier items already updated.
                        if(shouldStop()){return null;}
                        if(matches(item.text,query)) {
                            item.selected=true;
                            matchedIndices.add(i);
                        } else {
                            item.selected=false;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }



            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A stopped task neither refreshes the list nor scrolls.
            if(shouldStop()){return;}
            boolean isQueryEmpty=TextUtils.isEmpty(query);
            try {
                if(isQueryEmpty) {
                    // Only an empty query reaches this, clearing every item's selection.
                    for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
                        ListPopupTextIconAdapter.PopupItem item=(ListPopupTextIconAdapter.PopupItem)activity.drawerAdapter.getItem(i);
                        item.selected=false;
                    }
                }
                synchronized (activity) {
                    try {
                        activity.drawerAdapter.notifyDataSetChanged();
                        if(matchedIndices.size()>0) {
                            // After the refresh, jump to the lowest matched position. This sets
                            // the starting point for selectNext.
                            currentIndex = (Integer)matchedIndices.first();
                            scrollToPosition(currentIndex);
                        }
                    } catch (Exception e) {
                        LogUtil.logException(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(e);
            }
        }

    }

}
