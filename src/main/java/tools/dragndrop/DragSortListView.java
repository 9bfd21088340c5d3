package tools.dragndrop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be dragged to a new place (and, with the swipe flags, dragged off to be
 * removed). A FloatViewManager makes the floating copy of the row; the touch handler set as the
 * list's OnTouchListener starts the drag. On release, the DropListener gets drop(from, to) in
 * positions without the header rows.
 */
public class DragSortListView extends ListView {

    /** Float may move right / left (swipe). */
    public static final int DRAG_POS_X = 1;
    public static final int DRAG_NEG_X = 2;
    /** Float may move down / up (sort). */
    public static final int DRAG_POS_Y = 4;
    public static final int DRAG_NEG_Y = 8;

    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onFloatViewMoved(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /** An adapter that takes the list's moves and removals itself. */
    public interface DragSortListener {
        void onPositionDragged(int from, int to);

        void moveItem(int from, int to);

        void remove(int which);
    }

    private FloatViewManager floatViewManager;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragSortListener dragSortListener;

    private boolean dragEnabled = true;
    private boolean interceptingTouch;

    private View floatView;
    private int dragFlags;
    private int srcPos = -1;
    private int floatPos = -1;
    private int offsetX;
    private int offsetY;
    private int touchX;
    private int touchY;
    private final Point floatLoc = new Point();
    private final Point touchLoc = new Point();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        dragSortListener = adapter instanceof DragSortListener ? (DragSortListener) adapter : null;
        super.setAdapter(adapter);
    }

    public void setFloatViewManager(FloatViewManager manager) {
        floatViewManager = manager;
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /** True while the list has taken the touch stream from its rows for a running drag. */
    public boolean isInterceptingTouch() {
        return interceptingTouch;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Starts dragging the row at position (without headers), the touch being deltaX/deltaY inside
     * the row. Gives false when dragging is off, a drag runs, or no float view can be made.
     */
    public boolean startDrag(int position, int dragFlags, int deltaX, int deltaY) {
        if (!dragEnabled || floatViewManager == null || floatView != null || position < 0
                || position >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
            return false;
        }
        View v = floatViewManager.onCreateFloatView(position);
        if (v == null) {
            return false;
        }
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        floatView = v;
        this.dragFlags = dragFlags;
        srcPos = position;
        floatPos = position;
        offsetX = deltaX;
        offsetY = deltaY;
        int w = row != null ? row.getWidth() : getWidth();
        int h = row != null ? row.getHeight() : 0;
        floatView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, h > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
        floatView.layout(0, 0, floatView.getMeasuredWidth(), floatView.getMeasuredHeight());
        if (row != null) {
            touchX = row.getLeft() + deltaX;
            touchY = row.getTop() + deltaY;
        }
        updateRows();
        invalidate();
        return true;
    }

    /** Ends the drag: with remove the dragged row is removed, else it is dropped where it floats. */
    public boolean stopDragWithVelocity(boolean remove, float velocityX) {
        if (floatView == null) {
            return false;
        }
        int from = srcPos;
        int to = floatPos;
        clearDrag();
        if (remove) {
            removeItem(from);
        } else if (from != to && to >= 0) {
            if (dropListener != null) {
                dropListener.drop(from, to);
            } else if (dragSortListener != null) {
                dragSortListener.moveItem(from, to);
            }
        }
        return true;
    }

    public boolean stopDrag(boolean remove) {
        return stopDragWithVelocity(remove, 0);
    }

    /** Removes the row at which (without headers) through the remove listener. */
    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        } else if (dragSortListener != null) {
            dragSortListener.remove(which);
        }
    }

    private void clearDrag() {
        View v = floatView;
        floatView = null;
        srcPos = -1;
        floatPos = -1;
        interceptingTouch = false;
        if (v != null && floatViewManager != null) {
            floatViewManager.onDestroyFloatView(v);
        }
        updateRows();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (floatView != null) {
            interceptingTouch = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                moveFloat();
                break;
            case MotionEvent.ACTION_UP:
                touchX = (int) ev.getX();
                touchY = (int) ev.getY();
                moveFloat();
                stopDragWithVelocity(false, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                floatPos = srcPos;
                stopDragWithVelocity(false, 0);
                break;
        }
        return true;
    }

    private void moveFloat() {
        floatLoc.set((dragFlags & (DRAG_POS_X | DRAG_NEG_X)) != 0 ? touchX - offsetX : 0, touchY - offsetY);
        touchLoc.set(touchX, touchY);
        if (floatViewManager != null) {
            floatViewManager.onFloatViewMoved(floatView, floatLoc, touchLoc);
        }
        if ((dragFlags & (DRAG_POS_Y | DRAG_NEG_Y)) != 0) {
            int centerY = floatLoc.y + floatView.getHeight() / 2;
            int pos = pointToPosition(getWidth() / 2, centerY);
            int first = getHeaderViewsCount();
            int last = getCount() - getFooterViewsCount() - 1;
            if (pos == INVALID_POSITION) {
                pos = centerY < 0 || (getChildCount() > 0 && centerY < getChildAt(0).getTop()) ? getFirstVisiblePosition() : last;
            }
            pos = Math.max(first, Math.min(last, pos));
            int newPos = pos - first;
            if (newPos != floatPos) {
                int old = floatPos;
                floatPos = newPos;
                if (dragSortListener != null) {
                    dragSortListener.onPositionDragged(old, newPos);
                }
            }
        }
        invalidate();
    }

    /** The dragged row's place is left empty while its copy floats. */
    private void updateRows() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            int pos = first + i - getHeaderViewsCount();
            getChildAt(i).setVisibility(floatView != null && pos == srcPos ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (floatView != null) {
            updateRows();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate((dragFlags & (DRAG_POS_X | DRAG_NEG_X)) != 0 ? touchX - offsetX : 0, touchY - offsetY);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
