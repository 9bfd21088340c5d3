/*
 * Grid view whose long press either starts dragging an item or, when dragging is disabled, reports
 * a click to the DropListener. A long press builds a DragOverlay. The overlay is a separate
 * untouchable window that shows the item's icon and shortened name. Later touch events reach
 * onTouchEvent, which moves that window, highlights the item under the finger by toggling
 * GridItem.selected, and reports a drop or a click on release. Meanwhile dispatchTouchEvent starts
 * or stops timed auto-scrolling near the top or bottom edge. The gesture detector is fed only
 * while a DropListener is set, and the adapter must be a BaseAdapter of GridItem objects.
 */
package org.test.flashtest.browser.root.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import rootfile.GridItem;

import app.browser.helpers.DropListener;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

public class DraggableGridViewEx extends GridView {
    private DropListener dropListener;
    public int pendingPosition;
    /**
     * Height in pixels of the bands at the top and bottom of the grid where a drag starts
     * auto-scrolling; with a grid height of 800, y below 64 scrolls up and y above 736 scrolls
     * down.
     */
    private final int scrollEdgeSize = 64;
    /**
     * Adapter position of the dragged item, fixed at long press and passed as the source to
     * onDrop.
     */
    private int dragPosition;
    /**
     * Adapter position of the item currently highlighted, reset to -1 when a drag ends; the
     * release reads it to choose between a drop and a click.
     */
    private int hoverPosition;
    /**
     * Non-null only while a drag is in progress; the touch handlers test it to decide whether
     * events are drag moves.
     */
    private DragOverlay dragOverlay;
    private int touchSlop;
    private Rect tmpRect = new Rect();
    /**
     * Set true once the overlay is shown and cleared by onSizeChanged, so the next moveTo
     * recomputes the screen offset from the event's raw and local y.
     */
    private AtomicBoolean dragActive = new AtomicBoolean(false);
    private int scrollTopBound;
    private int scrollBottomBound;
    private GestureDetector gestureDetector;
    /**
     * False by default, in which case a long press is reported as an item click instead of
     * starting a drag.
     */
    private boolean dragEnabled = false;
    /**
     * Pixels moved per auto-scroll step.
     */
    private final int scrollStep = 50;
    /**
     * Milliseconds used both as each smooth-scroll duration and as the delay before the next step,
     * so steps run back to back.
     */
    private final int scrollDelay = 200;

    public DraggableGridViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DraggableGridViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pendingPosition = -1;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                // Only a press that lands on an item, giving a non-negative position, does
                // anything.
                int position = pointToPosition(x, y);
                if (position >= 0) {
                    if (dragEnabled) {
                        // 이전 DragOverlay를 삭제한다.
                        if (dragOverlay != null) {
                            dragOverlay.removeOverlay();
                            dropListener.onDragEnded();
                            dragOverlay = null;
                        }
                        // Container에 따라 Grid item의 Drag를 허용하거나 혹은 불허할 수 있음
                        if (dropListener == null || dropListener.canDrag(position)) {
                            hoverPosition = position;
                            dragPosition = hoverPosition;

                            // Positions are adapter positions, so subtracting the first visible
                            // position gives the child index of the pressed view.
                            View item = getChildAt(position - getFirstVisiblePosition());
                            // Clears the pressed state the long press left on the item so it is
                            // not drawn as pressed during the drag.
                            item.setPressed(false);

                            dragOverlay = new DragOverlay(getContext());
                            // rawY - y is the grid's top in screen coordinates, which the overlay
                            // adds to local y values to place its window.
                            dragOverlay.show(x, y, (int) e.getRawY() - y, item);
                            dropListener.onDragStarted();

                            int height = getHeight();
                            scrollTopBound = Math.min(y - touchSlop, height / 3);
                            scrollBottomBound = Math.max(y + touchSlop, height * 2 / 3);
                        }
                    } else {
                        // Drag-drop 기능을 허용하지 않는다
                        if (dropListener != null) {
                            dropListener.onItemClick(position);
                        }
                    }
                }
            }
        });

        // 롱클릭에 따른 기본 이벤트 처리를 하지 않도록 별도의 리스너를 등록한다.
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView< ? > parent, View view, int position, long id) {
                return true;
            }
        });
    }

    private int getDividerHeight() {
        return 0;
    }

    /**
     * Maps an adapter position to its child view, or returns null with a warning when it is
     * scrolled off screen; callers use the null to skip items they cannot see.
     */
    private View getVisibleChild(int position) {
        int index = position - getFirstVisiblePosition();
        if (index < 0 || index >= getChildCount()) {
            LogUtil.w("DraggableGridViewEx", "Unable to get view for desired position, because it's not being displayed on screen.");
            return null;
        }

        return getChildAt(index);
    }

    /**
     * Floating drag image held in its own WindowManager window; it tracks the finger, reports
     * which grid item lies under it and runs the repeating scroll tasks. show must run before
     * moveTo, and removeOverlay takes the window down.
     */
    class DragOverlay {
        private Context context;
        private ImageView imageView;
        private LinearLayout container;
        private WindowManager.LayoutParams layoutParams;
        private WindowManager windowManager;
        private int itemHeight;
        /**
         * Distance from the touched y to the top of the dragged item, kept so the window holds the
         * same position relative to the finger.
         */
        private int touchOffset;
        /**
         * Screen y of the grid's top (raw y minus local y), added to local y to get window
         * coordinates.
         */
        private int offsetY;
        private Bitmap bitmap;
        private boolean scrolling = false;
        /**
         * Last finger position in grid coordinates, used to hit-test the hover item.
         */
        private int lastX;
        private int lastY;
        private int prevY;

        /**
         * Scrolls up one step, then reposts itself while scrolling stays true; stopScrolling only
         * clears the flag, so a step already posted still runs once but does not repost.
         */
        private Runnable scrollUpTask = new Runnable() {
            @Override
            public void run() {
                smoothScrollBy(-scrollStep, scrollDelay);
                if (scrolling) {
                    scheduleScrollUp();
                }
            }
        };
        /**
         * Same as scrollUpTask in the downward direction.
         */
        private Runnable scrollDownTask = new Runnable() {
            @Override
            public void run() {
                smoothScrollBy(scrollStep, scrollDelay);
                if (scrolling) {
                    scheduleScrollDown();
                }
            }
        };

        public DragOverlay(Context context) {
            this.context = context;
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        public int getHoverPosition() {
            // pointToPosition gives INVALID_POSITION when the point is between or outside items;
            // onTouchEvent ignores negative values so the previous highlight stays.
            int pos = pointToPosition(lastX, lastY);
            LogUtil.d("DraggableGridViewEx", "pos=" + pos);
            return pos;
        }

        /**
         * Fallback icon: the folder drawable for directories, otherwise the resource FileThumbNail
         * maps from the media type. A non-positive id yields null and leaves the image empty, and
         * the drawable must be a BitmapDrawable for the cast to hold.
         */
        private Bitmap createDragBitmap(GridItem gridItem, int width, int height) {
            int resid = 0;
            if (!gridItem.isDirectory) {
                resid = FileThumbNail.getResourceId(gridItem.mediaType);
            } else {
                resid = R.drawable.folder_basic;
            }

            Bitmap thumbnail = null;
            if (resid > 0) {
                thumbnail =
                        Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(resid)).getBitmap(), width, height, true);
            }
            return thumbnail;
        }

        public void moveTo(int x, int y, int rawY) {
            // A size change may have moved the grid on screen, so the offset is taken again from
            // this event: rawY 500 with y 300 gives offsetY 200.
            if (!dragActive.get()) {
                offsetY = rawY - y;
                dragActive.set(true);
            }
            prevY = lastY;
            lastX = x;
            lastY = y;
            // Once laid out, the container's real width centers it horizontally on the finger.
            layoutParams.x = x - container.getWidth() / 2;
            layoutParams.y = y - touchOffset + offsetY;
            windowManager.updateViewLayout(container, layoutParams);
        }

        public boolean isScrolling() {
            return scrolling;
        }

        /**
         * Builds the overlay window and adds it at the dragged item's screen position. For an item
         * with top 120 pressed at y 150, touchOffset is 30. With an offset of 300, the window y is
         * 150 - 30 + 300 = 420, the item's top on screen.
         */
        public void show(int xPos, int yPos, int offset, View dragger) {
            stopScrolling();
            lastY = yPos;
            prevY = lastY;
            offsetY = offset;
            touchOffset = yPos - dragger.getTop();
            itemHeight = dragger.getHeight();

            int index = dragPosition;
            GridItem item = (GridItem) getAdapter().getItem(index);
            // No window is added for a null item, so removeOverlay later finds imageView null and
            // removes nothing.
            if (item == null) return;

            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            container.setPadding(6, 6, 6, 6);

            container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

            imageView = new ImageView(context);
            float dp = 40;
            // Converts 40dp to whole pixels for a square icon; at density 2 that is 80 + 0.5 =
            // 80.5, and the int cast leaves 80.
            float sizePx = (int) ((ScreenUtil.convertDpToPixel(context, dp) + 0.5f) * 10 / 10);
            // Icon source order: the item's own thumbnail, then its APK icon, then a resource icon
            // chosen by type.
            if (item.thumbnail != null) {
                bitmap =
                        Bitmap.createScaledBitmap(item.thumbnail, (int) sizePx, (int) sizePx, true);
            } else if (item.apkIcon != null) {
                bitmap =
                        Bitmap.createScaledBitmap(item.apkIcon.getBitmap(), (int) sizePx, (int) sizePx, true);
            } else {
                bitmap = createDragBitmap(item, (int) sizePx, (int) sizePx);
            }
            imageView.setImageBitmap(bitmap);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(imageView, childParams);

            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(15f);
            if (item.name != null && item.name.length() > 0) {
                // Names longer than five characters are cut to five plus an ellipsis, so
                // "Documents" shows as "Docum..."; a null or empty name leaves the text blank.
                if (item.name.length() > 5) {
                    textView.setText(item.name.substring(0, 5) + "...");
                } else {
                    textView.setText(item.name);
                }
            }
            childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            container.addView(textView, childParams);

            layoutParams = new WindowManager.LayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            int containerWidth = 0;
            // The new container has not been laid out, so its width is normally 0 and the icon
            // size is used to center the window under the finger.
            if (container.getWidth() > 0 && container.getWidth() != android.view.ViewGroup.LayoutParams.WRAP_CONTENT) {
                containerWidth = container.getWidth();
            } else {
                containerWidth = (int) sizePx;
            }
            layoutParams.x = xPos - (containerWidth / 2);
            layoutParams.y = yPos - touchOffset + offsetY;

            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // NOT_TOUCHABLE and NOT_FOCUSABLE let touches fall through to the grid below, which
            // keeps receiving the drag events; KEEP_SCREEN_ON holds the screen awake during the
            // drag.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.windowAnimations = 0;
            windowManager.addView(container, layoutParams);
            dragActive.set(true);
        }

        public void scheduleScrollDown() {
            // Removing any pending copy before posting keeps a single downward chain queued.
            scrolling = true;
            getHandler().removeCallbacks(scrollDownTask);
            getHandler().postDelayed(scrollDownTask, scrollDelay);
        }

        public void scheduleScrollUp() {
            scrolling = true;
            getHandler().removeCallbacks(scrollUpTask);
            getHandler().postDelayed(scrollUpTask, scrollDelay);
        }

        public void removeOverlay() {
            // Scrolling is stopped first so the repeating task stops reposting.
            stopScrolling();
            // imageView is created in the same show call that adds the window, so its presence
            // guards removeView.
            if (imageView != null) {
                windowManager.removeView(container);
                imageView.setImageDrawable(null);
                imageView = null;
            }
            if (bitmap != null) {
                bitmap = null;
            }
            container = null;
        }

        public void stopScrolling() {
            scrolling = false;
        }
    }

    @Override
    public void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        super.attachLayoutAnimationParameters(child, params, index, count);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before onTouchEvent for each event, and only during a drag with a listener set.
        if (dragOverlay != null && dropListener != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    int y = (int) ev.getY();
                    LogUtil.d("DraggableGridViewEx", "y=" + y + ", top=" + getTop() + ", bottom=" + getBottom());
                    // Within the edge band a scroll chain starts unless one is already running;
                    // anywhere in the middle it stops.
                    if (y < scrollEdgeSize) {
                        if (!dragOverlay.isScrolling()) {
                            LogUtil.d("DraggableGridViewEx", "start prev scroll");
                            dragOverlay.scheduleScrollUp();
                        }
                    } else if (y > (getHeight() - scrollEdgeSize)) {
                        if (!dragOverlay.isScrolling()) {
                            LogUtil.d("DraggableGridViewEx", "start next scroll");
                            dragOverlay.scheduleScrollDown();
                        }
                    } else {
                        dragOverlay.stopScrolling();
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // super still runs so the list keeps its own gesture state, but its result only triggers
        // the focus toggle on ACTION_DOWN; returning false means the grid never takes the event
        // stream from a child here.
        boolean intercepted = super.onInterceptTouchEvent(ev);
        if (intercepted) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Reset the window focus state when the grid intercepts a touch-down
                    onWindowFocusChanged(false);
                    onWindowFocusChanged(true);
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LogUtil.d("DraggableGridViewEx", "onSizeChanged");
        // The overlay must recompute its screen offset on the next move because a resize may shift
        // the grid.
        dragActive.set(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a listener the grid behaves as a plain GridView and long presses are never
        // detected.
        if (dropListener == null) return super.onTouchEvent(ev);

        // The gesture detector sees each event first; when it consumes one, the drag handling
        // below is skipped for that event.
        if (gestureDetector.onTouchEvent(ev)) return true;

        // Outside a drag the grid scrolls and clicks normally.
        if (dragOverlay == null) return super.onTouchEvent(ev);

        int action = ev.getAction();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                dragOverlay.moveTo(x, y, (int) ev.getRawY());

                // Highlight the item under the drag position
                int hoverPos = dragOverlay.getHoverPosition();
                // Negative positions, with the finger between items, leave the last highlight in
                // place.
                if (hoverPos >= 0) {
                    boolean needToMove = false;
                    // A DOWN always refreshes the highlight, while a MOVE does so only on reaching
                    // a different item, avoiding a redraw on every move.
                    if (action == MotionEvent.ACTION_DOWN) {
                        needToMove = true;
                    } else {
                        if (hoverPos != hoverPosition) {
                            needToMove = true;
                        }
                    }
                    if (needToMove) {
                        LogUtil.d("DraggableGridViewEx", "move1");
                        moveDragItem(y, hoverPos, true);
                    } else {
                        // With isSwap false moveDragItem does nothing.
                        moveDragItem(y, hoverPos, false);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // End the drag
                dragOverlay.removeOverlay();
                dropListener.onDragEnded();
                dragOverlay = null;

                if (this.dropListener != null) {
                    // A hoverPosition of -2 drops onto the last adapter position, getCount() - 1.
                    if (hoverPosition == -2) {
                        this.dropListener.onDrop(dragPosition, getCount() - 1);
                    } else if (hoverPosition >= 0) {
                        // Releasing over the starting item counts as a click only if the release
                        // point hits an item; otherwise the item is dropped on the highlighted
                        // one. hoverPosition keeps the last valid item, so a release between items
                        // still drops there.
                        if (dragPosition == hoverPosition) {
                            int x2 = (int) ev.getX();
                            int y2 = (int) ev.getY();
                            int clickPos = pointToPosition(x2, y2);
                            if (clickPos != GridView.INVALID_POSITION) {
                                this.dropListener.onItemClick(dragPosition);
                            }
                        } else {
                            this.dropListener.onDrop(dragPosition, hoverPosition);
                        }
                        if ((hoverPosition != -1) && (getVisibleChild(hoverPosition) != null)) {
                            LogUtil.d("DraggableGridViewEx", "move2");
                            GridItem item = (GridItem) getItemAtPosition(hoverPosition);
                            item.selected = false;
                            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                        }
                    }
                }

                // Clears every item's flag, including highlights on items that were off screen
                // when moveDragItem tried to clear them, and resets hoverPosition for the next
                // drag.
                clearSelections();
                hoverPosition = -1;
                break;

            default:
                break;
        }
        // Returns true for all events during a drag so GridView does not also scroll or click.
        return true;
    }

    /**
     * Walks the whole adapter, skipping null items, and redraws once at the end.
     */
    private void clearSelections() {
        int count = getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            GridItem item = (GridItem) getAdapter().getItem(i);
            if (item != null) {
                item.selected = false;
            }
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    /**
     * Moves the highlight from hoverPosition to targetPosition by flipping GridItem.selected and
     * asking the adapter to redraw. Flags change only for visible items, but hoverPosition is
     * updated even when the target is off screen.
     */
    private void moveDragItem(int y, final int targetPosition, boolean isSwap) {
        if (isSwap) {
            LogUtil.d("DraggableGridViewEx", "scrollList");
            // Move the highlight from the previous hover item to the target item
            synchronized (this) {
                if ((hoverPosition != -1) && (getVisibleChild(hoverPosition) != null)) {
                    LogUtil.d("DraggableGridViewEx", "move2");
                    GridItem item = (GridItem) getItemAtPosition(hoverPosition);
                    item.selected = false;
                }

                LogUtil.d("DraggableGridViewEx", "position=" + targetPosition);

                hoverPosition = targetPosition;
                View item = getVisibleChild(targetPosition);
                if (item != null) {
                    LogUtil.d("DraggableGridViewEx", "move3");
                    GridItem item2 = (GridItem) getItemAtPosition(targetPosition);
                    item2.selected = true;
                }

                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Setting a listener turns on gesture detection; null turns long-press and drag handling off.
     */
    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    /**
     * Takes effect on the next long press; a drag already under way continues.
     */
    public void setEnableDragAndDrop(boolean enable) {
        this.dragEnabled = enable;
    }
}
