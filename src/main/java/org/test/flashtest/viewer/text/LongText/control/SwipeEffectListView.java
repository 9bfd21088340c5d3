/*
 * Turns horizontal flings on a text list into page jumps with a slide effect.
 * setSwipeEnabled(true) installs a touch listener whose GestureDetector feeds FlingListener, which
 * chooses the next or previous page. Each page method stops any fling, waits 100 ms, and snapshots
 * the list into the hosting ActText's slideImageView through a SnapshotTask. It then
 * smooth-scrolls by one inner height, adjusted so a text line is not cut at the edge, while the
 * snapshot slides sideways. Only one SnapshotTask is kept at a time, and the slide animation and
 * cached bitmap fields are shared across tasks.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.text.LongText.ActText;

@Deprecated
public class SwipeEffectListView extends ListView {
    private final String TAG = SwipeEffectListView.class.getSimpleName();

    /**
     * Non-null exactly while swipe handling is installed; installTouchListener uses it as its
     * guard against installing twice.
     */
    private OnTouchListener touchListener;
    private GestureDetector gestureDetector;
    /**
     * Last snapshot, kept so the next capture can draw into it instead of allocating when the size
     * matches.
     */
    private Bitmap cachedBitmap;
    /**
     * Shared by every SnapshotTask, so a new task can cancel and detach the slide started by an
     * older one.
     */
    private TranslateAnimation slideAnimation;
    private SnapshotTask snapshotTask;
    /**
     * Pixel margin taken off each page adjustment, so the line kept at the edge stays slightly
     * inside the view.
     */
    private final int swipeOffset = 5;

    public SwipeEffectListView(Context context) {
        super(context);
    }

    public SwipeEffectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeEffectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void installTouchListener() {
        if (touchListener == null) {
            gestureDetector = new GestureDetector(new FlingListener());
            touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Swipes are ignored on an empty or missing adapter, so FlingListener never
                    // pages through an empty list.
                    if (getAdapter() != null && getAdapter().getCount() > 0) {
                        // True when FlingListener.onFling returned true, i.e. a
                        // horizontal-dominant fling that was not stopped at the first or last
                        // page.
                        if (gestureDetector.onTouchEvent(event) == true) {
                            // A copy with ACTION_CANCEL makes the list end its own handling of
                            // this gesture, such as pressed rows or scrolling, before the event is
                            // consumed; the copy is recycled right after.
                            MotionEvent cancelEvent = MotionEvent.obtain(event);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                            view.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                            return true;
                        }
                    }
                    return false;
                }
            };
            setOnTouchListener(touchListener);
        }
    }

    private void scrollToNextPage() {
        // When no fling runnable could be ended, a zero-distance smoothScrollBy is issued instead;
        // the same step repeats inside the delayed runnable.
        if (cancelFling(this) == false) {
            smoothScrollBy(0, 0);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cancelFling(SwipeEffectListView.this) == false) {
                    smoothScrollBy(0, 0);
                }
                Rect lineBounds = new Rect();
                Rect visibleRect = new Rect();
                getLocalVisibleRect(visibleRect);
                int offset = 0;
                // Walks children from bottom to top, and the lines of each text view from last to
                // first, to find the lowest line that ends inside the visible area. Setting i to
                // -1 ends the outer loop once it is found.
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View view = getChildAt(i);
                    View v = view.findViewById(R.id.text);
                    if (v != null && v instanceof TextView) {
                        TextView tv = (TextView) v;
                        int rcount = tv.getLineCount();
                        for (int j = rcount - 1; j >= 0; j--) {
                            tv.getLayout().getLineBounds(j, lineBounds);
                            // Line bounds are relative to the TextView; adding the row's and the
                            // TextView's tops puts them in the list's coordinates, the same frame
                            // as visibleRect.
                            lineBounds.offset(0, view.getTop() + tv.getTop());
                            if (lineBounds.bottom <= visibleRect.bottom) {
                                offset = visibleRect.bottom - lineBounds.bottom;
                                i = -1;
                                break;
                            }
                        }
                    }
                }

                // The snapshot is taken before the scroll starts, so it holds the page being left.
                captureSnapshot(true);
                // Example: height 1000, padding 20 and 20, and the last whole line ending at 970
                // give offset 30 and a scroll of 1000 - 40 - 30 - 5 = 925.
                smoothScrollBy(getHeight() - (getPaddingTop() + getPaddingBottom()) - offset - swipeOffset, 0);
            }
        }, 100L);
    }

    private void scrollToPreviousPage() {
        if (cancelFling(this) == false) {
            smoothScrollBy(0, 0);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cancelFling(SwipeEffectListView.this) == false) {
                    smoothScrollBy(0, 0);
                }
                captureSnapshot(false);

                // Moves back one full inner height, then corrects in the listener below so the top
                // line is not cut.
                smoothScrollBy(-(getHeight() - (getPaddingTop() + getPaddingBottom())), 0);
                final ViewTreeObserver observer = getViewTreeObserver();
                // The listener removes itself on its first call, so the correction runs once, on
                // the first scroll change after the jump starts.
                observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        observer.removeOnScrollChangedListener(this);
                        LogUtil.d(TAG, "onScrollChanged");

                        View first = getChildAt(0);
                        View v = first.findViewById(R.id.text);
                        Rect lineBounds = new Rect();
                        Rect visibleRect = new Rect();
                        getLocalVisibleRect(visibleRect);
                        int offset = 0;
                        if (v != null && v instanceof TextView) {
                            TextView tv = (TextView) v;
                            int rcount = tv.getLineCount();
                            for (int i = 0; i < rcount; i++) {
                                tv.getLayout().getLineBounds(i, lineBounds);
                                lineBounds.offset(0, first.getTop() + tv.getTop());
                                // Finds a line in the first row that straddles the visible top:
                                // starting above it and ending at or below it.
                                if (lineBounds.top < visibleRect.top && lineBounds.bottom >= visibleRect.top) {
                                    offset = lineBounds.bottom - visibleRect.top;
                                    break;
                                }
                            }
                        }
                        // Example: a line from -12 to 18 against a visible top of 0 gives offset
                        // 18, so the list scrolls forward by 18 - 5 = 13.
                        if (offset > 0) {
                            offset -= swipeOffset;
                            smoothScrollBy(offset, 0);
                        }
                    }
                });
            }
        }, 100L);
    }

    private void captureSnapshot(boolean scrollToRight) {
        // Snapshots need ActText's slideImageView and listView, so no slide effect happens under
        // any other context.
        if (getContext() instanceof ActText) {
            // Stopping the previous task makes its pending slide leave the image view alone, so
            // the new snapshot is not hidden by it.
            if (snapshotTask != null) {
                snapshotTask.stopTask();
            }
            snapshotTask = new SnapshotTask(scrollToRight);
            snapshotTask.startTask(new Void[]{null});
        }
    }

    @SuppressWarnings("unchecked")
    private boolean cancelFling(AbsListView listView) {
        try {
            // Reaches AbsListView's private fling runnable by reflection and calls its endFling.
            // The result is true only when that call succeeded; a missing field, missing method or
            // any other exception gives false.
            Field mFlingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
            mFlingRunnableField.setAccessible(true);
            Object mFlingRunnable = mFlingRunnableField.get(listView);
            if (mFlingRunnable != null) {
                Class cls = Class.forName("android.widget.AbsListView$FlingRunnable");
                Method removeCallbacksMethod = cls.getDeclaredMethod("endFling");
                removeCallbacksMethod.setAccessible(true);
                removeCallbacksMethod.invoke(mFlingRunnable);
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public void setSwipeEnabled(boolean enabled) {
        if (enabled) {
            // installTouchListener does nothing if a listener is already set, so enabling twice
            // keeps one listener.
            installTouchListener();
        } else {
            if (touchListener != null) {
                setOnTouchListener(null);
                touchListener = null;
            }
            gestureDetector = null;
        }
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float distanceY = e2.getY() - e1.getY();
                float distanceX = e2.getX() - e1.getX();
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    // Both distance and velocity must exceed 100 pixels. Example: dx -150, dy 20,
                    // vx -800 goes to the next page; a horizontal-dominant fling below these
                    // limits is still consumed without paging.
                    if (Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                        if (distanceX > 0) {
                            // scroll to previous page
                            if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0) {
                                // scroll to top position, so there is no previous page.
                                return false;
                            }
                            scrollToPreviousPage();
                        } else {
                            // scroll to next page
                            if (getLastVisiblePosition() == getAdapter().getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() <= getHeight()) {
                                // scroll to bottom, so there is no next page.
                                return false;
                            }
                            scrollToNextPage();
                        }
                    }
                    // Returned for any horizontal-dominant fling not stopped at an edge; vertical
                    // flings and exceptions fall through to the default, which lets the list
                    // scroll normally.
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    class SnapshotTask extends CommonTask<Void, Void, Void> {
        private boolean finished = false;
        private boolean cancelRequested = false;
        /**
         * True for next-page swipes, which slide the snapshot toward negative x by the list width;
         * false slides it toward positive x.
         */
        private boolean slideLeft;

        public SnapshotTask(boolean slideLeft) {
            this.slideLeft = slideLeft;
        }

        private boolean isStopped() {
            // Becomes true after onPostExecute completes or after stopTask, so late steps of a
            // replaced task return early.
            return finished || isCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The snapshot is taken here, before the empty background step, so it captures the
            // list before the following smoothScrollBy has moved it.
            captureBitmap();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final ActText ctx = (ActText) getContext();
            if (isStopped())
                return;
            try {
                // The slide covers exactly the list width in 100 ms, starting from the image's
                // resting position.
                int offset = slideLeft ? -ctx.listView.getWidth() : ctx.listView.getWidth();
                slideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, offset, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                slideAnimation.setInterpolator(new DecelerateInterpolator(0.515f));
                slideAnimation.setDuration(100L);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A stopped task leaves ctx.slideImageView alone, because a newer task may be showing
                        // its own image there.
                        if (cancelRequested == false) {
                            ctx.slideImageView.setVisibility(View.GONE);
                            ctx.slideImageView.setImageDrawable(null);
                        }
                    }
                });
                ctx.slideImageView.startAnimation(slideAnimation);
            } finally {
                // Marked finished even if building the animation throws, so a later stopTask does
                // not reset the image view for this task.
                finished = true;
            }
        }

        private void captureBitmap() {
            final ActText ctx = (ActText) getContext();
            // The image view is shown and cleared before capture, and earlier animations are reset
            // so an old slide's end cannot hide this image.
            ctx.slideImageView.setVisibility(View.VISIBLE);
            ctx.slideImageView.setImageDrawable(null);
            ctx.listView.setDrawingCacheEnabled(true);
            resetAnimation(ctx.slideImageView);
            try {
                Bitmap b = null;
                try {
                    if (isStopped()) {
                        return;
                    }
                    Bitmap cb = ctx.listView.getDrawingCache();
                    // The cached bitmap is reused only if it is still alive and has the drawing
                    // cache's exact width and height; the cache is then drawn into it and its
                    // config, premultiplied and alpha flags are copied over.
                    if (cachedBitmap != null && !cachedBitmap.isRecycled() && cb.getWidth() == cachedBitmap.getWidth() && cb.getHeight() == cachedBitmap.getHeight()) {
                        b = cachedBitmap;
                        try {
                            Canvas c = new Canvas();
                            Paint p = new Paint();
                            p.setFilterBitmap(true);
                            p.setAntiAlias(true);
                            c.setBitmap(b);
                            c.drawBitmap(cb, 0, 0, p);
                            c.setBitmap(null);
                            b.setConfig(cb.getConfig());
                            b.setPremultiplied(cb.isPremultiplied());
                            b.setHasAlpha(cb.hasAlpha());
                        } catch (Exception e) {
                            LogUtil.e(e);
                            // reuse failed, fall back to a fresh copy
                            b = null;
                        }
                    }
                    if (b == null) {
                        // When reuse did not happen or failed, Bitmap.createBitmap builds a new
                        // bitmap from the drawing cache, which is also stored for the next
                        // capture.
                        b = Bitmap.createBitmap(cb);
                    }
                    cachedBitmap = b;

                    if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                        ctx.slideImageView.setImageBitmap(cachedBitmap);
                    }
                } catch (NullPointerException e) {
                    LogUtil.e(e);
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            } finally {
                // The drawing cache is switched off again in every case, including early return
                // and out-of-memory.
                ctx.listView.setDrawingCacheEnabled(false);
            }
        }

        private void resetAnimation(ImageView iv) {
            iv.clearAnimation();
            iv.setAnimation(null);
            // Detaching the listener matters because onAnimationEnd hides the image view; a
            // cancelled slide must not do that for a newer snapshot.
            if (slideAnimation != null) {
                slideAnimation.cancel();
                slideAnimation.setAnimationListener(null);
            }
        }

        /**
         * cancelRequested is always set, so even a finished task's pending slide end will not hide
         * ctx.slideImageView. The reset runs only once.
         */
        public void stopTask() {
            cancelRequested = true;
            // Sets finished first, so isStopped() becomes true and captureBitmap or onPostExecute
            // return early if they have not yet run.
            if (!finished) {
                finished = true;
                cancel(false);
                final ActText ctx = (ActText) getContext();
                resetAnimation(ctx.slideImageView);
            }
        }
    }
}
