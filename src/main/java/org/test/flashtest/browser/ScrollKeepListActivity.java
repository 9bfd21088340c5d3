/*
 * List-only counterpart of the scroll keeper: keeps savedPosition, savedOffset and savedSection
 * for a single ListView. Its stack of ScrollPosition entries also carries a section. listView,
 * refreshLayout and scrollStack are not created here, so subclasses must assign them before these
 * methods run. stopRefresh ends the SwipeRefreshLayout spinner from any thread.
 */
package org.test.flashtest.browser;

import common.ScrollPosition;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Stack;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;

public abstract class ScrollKeepListActivity extends GalaxyMenuAppCompatActivity {
    protected ListView listView;
    protected SwipeRefreshLayout refreshLayout;
    protected Stack scrollStack;
    protected int savedPosition = 0;
    protected int savedOffset = 0;
    /**
     * -1 after resetScrollState; otherwise set only by popScrollState from the popped entry.
     */
    public int savedSection = -1;
    protected Rect visibleRect = new Rect();

    protected void stopRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs through runOnUiThread. It does nothing if the activity is finishing or no
                // refresh is showing.
                if (!ScrollKeepListActivity.this.isFinishing() && ScrollKeepListActivity.this.refreshLayout.isRefreshing()) {
                    ScrollKeepListActivity.this.refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    protected void resetScrollState() {
        savedPosition = -1;
        savedOffset = 0;
        savedSection = -1;
    }

    public void saveScrollState() {
        savedPosition = listView.getFirstVisiblePosition();
        View childAt = listView.getChildAt(0);
        // An empty list has no first child, which gives offset 0.
        savedOffset = childAt != null ? childAt.getTop() : 0;
    }

    protected void pushScrollState(int section) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View childAt = listView.getChildAt(0);
        // The section is stored with the position so that popScrollState can restore it into
        // savedSection.
        scrollStack.push(new ScrollPosition(firstVisiblePosition, childAt != null ? childAt.getTop() : 0, section));
    }

    protected void restoreScrollState(final Boolean skipDelayed) {
        final int position;
        ListView list = this.listView;
        int saved = this.savedPosition;
        // A negative savedPosition, as after resetScrollState, becomes 0; for example -1 with
        // offset 0 scrolls to the first row.
        if (saved >= 0) {
            position = saved;
        } else {
            position = 0;
        }
        int offset = this.savedOffset;
        list.setSelectionFromTop(position, offset);
        // Scrolls again after 100 ms, reading savedPosition and savedOffset afresh, so a save made
        // in between wins. skipDelayed true cancels this step; it is unboxed here, so it must not
        // be null.
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ScrollKeepListActivity.this.isFinishing() && !skipDelayed) {
                    AbsListView absListView = ScrollKeepListActivity.this.listView;
                    ScrollKeepListActivity activity = ScrollKeepListActivity.this;
                    int delayedPosition = activity.savedPosition;
                    if (delayedPosition < 0) {
                        delayedPosition = 0;
                    }
                    int delayedOffset = activity.savedOffset;
                    absListView.setSelectionFromTop(delayedPosition, delayedOffset);
                }
            }
        }, 100);
    }

    protected void popScrollState() {
        // An empty stack leaves all three saved values unchanged.
        if (!scrollStack.isEmpty()) {
            ScrollPosition scrollPosition = (ScrollPosition) scrollStack.pop();
            savedPosition = scrollPosition.position;
            savedOffset = scrollPosition.offset;
            savedSection = scrollPosition.section;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Records the current first visible row and its top and reapplies them immediately; an
        // empty list gives offset 0.
        savedPosition = listView.getFirstVisiblePosition();
        ViewGroup group = this.listView;
        int i = 0;
        View childAt = group.getChildAt(0);
        if (childAt != null) {
            i = childAt.getTop();
        }
        savedOffset = i;
        this.listView.setSelectionFromTop(savedPosition, i);
    }
}
