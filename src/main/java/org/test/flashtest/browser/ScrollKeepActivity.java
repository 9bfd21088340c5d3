/*
 * Base activity that saves and restores scroll positions for a browser showing either a
 * DraggableListView or a DraggableGridView, chosen by viewMode. saveScrollState writes
 * savedPosition and savedOffset, and restoreScrollState applies that pair. pushScrollState and
 * popScrollState keep a stack of positions, which can later be loaded back into the pair.
 * scrollStack and scrollHelper are never created here, so subclasses must assign them before push,
 * pop or any grid-mode call. postIfAlive delays work on a main-looper handler and drops it if the
 * activity is destroyed.
 */
package org.test.flashtest.browser;

import common.ScrollPosition;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import java.util.Stack;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;

import app.browser.helpers.DragDropHelper;

public abstract class ScrollKeepActivity extends GalaxyMenuAppCompatActivity {
    // 0: list view, otherwise grid view
    public int viewMode;
    public DraggableListView listView;
    public DraggableGridView gridView;
    /**
     * Holds ScrollPosition entries pushed by pushScrollState and read back by popScrollState.
     */
    public Stack scrollStack;
    public DragDropHelper scrollHelper = null;
    /**
     * A value of -1 after resetScrollState means no saved position; restore treats any negative
     * value as 0.
     */
    public int savedPosition = 0;
    public int savedOffset = 0;
    /**
     * Scratch rect reused by every grid save and push.
     */
    public Rect visibleRect = new Rect();
    /**
     * Bound to the main looper, so postIfAlive runs its work on the UI thread; onDestroy clears
     * it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    protected void resetScrollState() {
        savedPosition = -1;
        savedOffset = 0;
    }

    public void saveScrollState() {
        if (viewMode == 0) {
            if (listView != null) {
                savedPosition = listView.getFirstVisiblePosition();
                View childAt = listView.getChildAt(0);
                // An empty list has no first child, which gives offset 0.
                savedOffset = childAt != null ? childAt.getTop() : 0;
            }
        } else {
            // In grid mode scrollHelper must already be set; it is synced before the grid position
            // is read.
            scrollHelper.syncScrollState();
            if (gridView != null) {
                savedPosition = gridView.getFirstVisiblePosition();
                View childAt = gridView.getChildAt(0);
                if (childAt != null) {
                    // The grid offset is the top of the first child's locally visible rect, not
                    // getTop. For example, a child with 30 px scrolled off the top saves 30, where
                    // getTop would give -30.
                    childAt.getLocalVisibleRect(visibleRect);
                    savedOffset = visibleRect.top;
                    return;
                }
                savedOffset = 0;
            }
        }
    }

    protected void pushScrollState() {
        if (viewMode == 0) {
            if (listView != null) {
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                View childAt = listView.getChildAt(0);
                // An empty list records offset 0 with the first visible position.
                scrollStack.push(new ScrollPosition(firstVisiblePosition, childAt != null ? childAt.getTop() : 0));
            }
        } else if (gridView != null) {
            scrollHelper.syncScrollState();
            int gridPosition = gridView.getFirstVisiblePosition();
            View gridChild = gridView.getChildAt(0);
            if (gridChild != null) {
                gridChild.getLocalVisibleRect(visibleRect);
                scrollStack.push(new ScrollPosition(gridPosition, visibleRect.top));
            } else {
                scrollStack.push(new ScrollPosition(gridPosition, 0));
            }
        }
    }

    /**
     * listMode chooses list or grid regardless of viewMode. A negative savedPosition is clamped to
     * 0, so savedPosition -1 with offset 0 scrolls to the top.
     */
    public void restoreScrollState(boolean listMode, final Boolean skipDelayed) {
        int i = 0;
        if (listMode) {
            final DraggableListView draggableListView = listView;
            if (draggableListView != null) {
                int position = savedPosition;
                if (position >= 0) {
                    i = position;
                }
                int offset = savedOffset;
                draggableListView.setSelectionFromTop(i, offset);
                // After 100 ms the list is scrolled again, using savedPosition and savedOffset as
                // read at that moment, so a save made in between wins. skipDelayed true cancels
                // this step; it is unboxed at that point, so it must not be null.
                draggableListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ScrollKeepActivity.this.isFinishing() && !skipDelayed) {
                            AbsListView absListView = draggableListView;
                            ScrollKeepActivity activity = ScrollKeepActivity.this;
                            int delayedPosition = activity.savedPosition;
                            if (delayedPosition < 0) {
                                delayedPosition = 0;
                            }
                            int delayedOffset = activity.savedOffset;
                            absListView.setSelectionFromTop(delayedPosition, delayedOffset);
                        }
                    }
                }, 100);
                return;
            }
            return;
        }
        // Grid mode restores only through scrollHelper, with no delayed retry, and does nothing
        // when the helper is null.
        DragDropHelper helper = scrollHelper;
        if (helper != null) {
            int position = savedPosition;
            if (position >= 0) {
                i = position;
            }
            int offset = savedOffset;
            helper.setSelectionFromTop(i, offset);
        }
    }

    protected void popScrollState() {
        // An empty stack leaves savedPosition and savedOffset unchanged.
        if (!scrollStack.isEmpty()) {
            ScrollPosition scrollPosition = (ScrollPosition) scrollStack.pop();
            savedPosition = scrollPosition.position;
            savedOffset = scrollPosition.offset;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (viewMode == 0) {
            if (listView != null) {
                savedPosition = listView.getFirstVisiblePosition();
                View childAt = listView.getChildAt(0);
                DraggableListView draggableListView = listView;
                int top = childAt != null ? childAt.getTop() : 0;
                savedOffset = top;
                draggableListView.setSelectionFromTop(savedPosition, top);
            }
        } else if (gridView != null && scrollHelper != null) {
            savedPosition = gridView.getFirstVisiblePosition();
            View gridChild = gridView.getChildAt(0);
            int gridTop = gridChild != null ? gridChild.getTop() : 0;
            savedOffset = gridTop;
            scrollHelper.setSelectionFromTop(savedPosition, gridTop);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending postIfAlive runnable, so none of them runs after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Destruction is checked both when posting and when the delay ends, because the activity can
     * be destroyed in between.
     */
    protected void postIfAlive(final Runnable runnable, long delayMillis) {
        if (!ActivityUtil.isActivityDestroyed(this)) {
            handler.postDelayed(() -> {
                if (!ActivityUtil.isActivityDestroyed(this)) {
                    runnable.run();
                }
            }, delayMillis);
        }
    }
}
