/*
 * Turns touch events on a DragSortListView into sort drags and swipe gestures. onTouch feeds every
 * event to a GestureDetector that calls back onDown, onScroll, onLongPress and onSingleTapUp here,
 * and feeds a second fling-only detector while a swipe drag runs in dragMode 1. onDown locates the
 * touched row through findItemPosition, which also caches that row's left and top so drag offsets
 * are relative to the row. The later callbacks use dragStartMode and movement direction to decide
 * when a sort or swipe drag starts, and startDrag turns that state into flags for the list.
 * ACTION_UP and ACTION_CANCEL reset the swipe and drag state for the next gesture.
 */
package app.ui.drag;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;

import tools.dragndrop.DragSortControllerBase;
import tools.dragndrop.DragSortListView;

public class DragSortTouchHandler extends DragSortControllerBase implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private DragSortListView listView;

	private GestureDetector gestureDetector;
	private GestureDetector flingDetector;

	/**
	 * 0 starts a drag in onDown, 1 starts one when vertical movement passes the touch slop in
	 * onScroll, and 2 starts one on long press.
	 */
	private int dragStartMode = 0;
	/**
	 * 0 lets a tap on the remove handle remove the row when swiping is enabled. 1 tracks a swipe
	 * position from the drag handle and enables the fling detector.
	 */
	private int dragMode;
	/**
	 * For every handle id, 0 means the whole row counts as the handle.
	 */
	private int removeHandleId;
	private int dragHandleId;
	private int startHandleId;

	private boolean sortEnabled = true;
	/**
	 * Set in onDown and cleared in onScroll once a gesture on a drag-handle-only row moves
	 * vertically first, which stops a later horizontal move from starting a swipe.
	 */
	private boolean isTracking;
	private boolean swipeEnabled = false;
	/**
	 * True while the current drag was started by horizontal movement. startDrag reads it to choose
	 * flags, so it must be set before startDrag is called.
	 */
	private boolean swiping = false;

	private int downX;
	private int downY;
	/**
	 * Positions include header rows and hold INVALID_POSITION (-1) when the touch missed the
	 * relevant handle.
	 */
	private int downPosition = AdapterView.INVALID_POSITION;
	private int dragPosition = AdapterView.INVALID_POSITION;
	private int removePosition = AdapterView.INVALID_POSITION;
	/**
	 * Horizontal position of the float view reported during a swipe; reset to 0 in onDown.
	 */
	private int swipeOffset;

	private int itemLeft;
	private int itemTop;
	private int touchSlop;

	/**
	 * Reused buffer for getLocationOnScreen, so hit tests allocate nothing.
	 */
	private int[] screenLocation = new int[2];

	private boolean dragStarted = false;
	/**
	 * Fling speed in pixels per second that a horizontal fling must exceed to count.
	 */
	private float flingVelocityThreshold = 500f;

	private GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public final boolean onFling(MotionEvent currentEvent, MotionEvent e, float velocityX, float velocityY) {
			// The swipe threshold is a fifth of the list width. At width 1000 it is 200, so a
			// rightward fling above 500 ends the drag unless the view already sits 200 or more to
			// the left, and a leftward fling mirrors this.
			if (swipeEnabled && swiping) {
				int swipeThreshold = listView.getWidth() / 5;
				if (velocityX > flingVelocityThreshold) {
					if (swipeOffset > -swipeThreshold) {
						listView.stopDragWithVelocity(true, velocityX);
					}
				} else if (velocityX < -flingVelocityThreshold) {
					if (swipeOffset < swipeThreshold) {
						listView.stopDragWithVelocity(true, velocityX);
					}
				}
				// Swiping is cleared after any fling seen during a swipe, whether or not the drag
				// was stopped.
				swiping = false;
			}
			return false;
		}
	};

	@Override
	public void onFloatViewMoved(View dragView, Point wx, Point offset) {
		// Records the offset only during a swipe, since the flick and release checks read it.
		if (swipeEnabled && swiping) {
			swipeOffset = wx.x;
		}
	}

	public DragSortTouchHandler(DragSortListView listView) {
		// By default the whole row is the start handle, a drag starts on touch down, and dragMode
		// is 1.
		this(listView, 0, 0, 1);
	}

	public DragSortTouchHandler(DragSortListView listView, int startHandleId, int dragStartMode, int dragMode) {
		this(listView, startHandleId, dragStartMode, dragMode, 0);
	}

	public DragSortTouchHandler(DragSortListView listView, int startHandleId, int dragStartMode, int dragMode, int removeHandleId) {
		this(listView, startHandleId, dragStartMode, dragMode, removeHandleId, 0);
	}

	/**
	 * @param listView
	 * @param startHandleId
	 *            The resource id of the View to act as the starter. If 0, any
	 *            item tap will start a drag.
	 * @param dragStartMode
	 * @param dragMode
	 * @param removeHandleId
	 * @param dragHandleId
	 *            The resource id of the View to act as the dragger. If 0, any
	 *            item tap will start a drag
	 */
	public DragSortTouchHandler(DragSortListView listView, int startHandleId, int dragStartMode, int dragMode, int removeHandleId, int dragHandleId) {
		super(listView);

		this.listView = listView;
		gestureDetector = new GestureDetector(listView.getContext(), this);
		flingDetector = new GestureDetector(listView.getContext(), flingListener);
		// Long press is disabled on the fling detector, so it reports only flings.
		flingDetector.setIsLongpressEnabled(false);
		touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		this.startHandleId = startHandleId;
		this.removeHandleId = removeHandleId;
		this.dragHandleId = dragHandleId;

		setDragMode(dragMode);
		setDragStartMode(dragStartMode);
	}

	public int findStartPosition(MotionEvent ev) {
		return findItemPosition(ev, startHandleId);
	}

	public int findDragPosition(MotionEvent ev) {
		return findItemPosition(ev, dragHandleId);
	}

	/**
	 * Set id of the View that starts a drag. If zero, the entire item starts
	 * a drag.
	 */
	public void setStartHandleId(int id) {
		startHandleId = id;
	}

	public void setDragStartMode(int mode) {
		dragStartMode = mode;
	}

	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

	@Override
	public boolean onDown(MotionEvent ev) {
		if (swipeEnabled && dragMode == 0) {
			// The remove position is looked up only when a later tap can act on it in dragMode 0.
			removePosition = findItemPosition(ev, removeHandleId);
		}
		downPosition = findDownPosition(ev);
		if (downPosition != AdapterView.INVALID_POSITION && dragStartMode == 0) {
			// findDownPosition has just cached this row's left and top, so the offset is the
			// finger's position inside the row.
			startDrag(downPosition, (int) ev.getX() - itemLeft, (int) ev.getY() - itemTop);
		}
		swiping = false;
		isTracking = true;
		swipeOffset = 0;
		// Runs after the possible drag start, and a hit here overwrites the cached row origin that
		// onScroll later uses.
		dragPosition = findSwipePosition(ev);
		// Returning true makes the detector keep delivering the rest of the gesture.
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
		// Flings are handled by the separate detector in flingListener, so this one ignores them.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent ev) {
		if (downPosition != AdapterView.INVALID_POSITION && dragStartMode == 2) {
			// Vibration failures, including Errors, are only logged, so the haptic feedback and
			// the drag still go ahead.
			try {
				DeviceUtil.longPressVibrate();
			} catch (Exception e) {
				LogUtil.logError(e);
			} catch (Error e) {
				LogUtil.logError(e);
			}
			listView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// Uses downX and downY from ACTION_DOWN in onTouch, which are set before the
			// long-press timeout fires.
			startDrag(downPosition, downX - itemLeft, downY - itemTop);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// The detector can pass a null first event, for example when it missed the down event.
		if (e1 == null || e2 == null) {
			return false;
		}

		int x1 = (int) e1.getX();
		int y1 = (int) e1.getY();
		int x2 = (int) e2.getX();
		int y2 = (int) e2.getY();

		int deltaX = x2 - itemLeft;
		int deltaY = y2 - itemTop;

		// Acts only before a drag has started and while tracking is still allowed.
		if (isTracking && !dragStarted) {
			if (downPosition != -1 || dragPosition != -1) {
				if (downPosition != -1) {
					// With a slop of 16, moving 20 px vertically in mode 1 starts a sort drag,
					// while moving 20 px horizontally in mode 1 or 2 starts a swipe.
					if (dragStartMode == 1 && Math.abs(y2 - y1) > touchSlop && sortEnabled) {
						startDrag(downPosition, deltaX, deltaY);
					} else if (dragStartMode != 0 && Math.abs(x2 - x1) > touchSlop && swipeEnabled) {
						swiping = true;
						startDrag(dragPosition, deltaX, deltaY);
					}
				} else if (dragPosition != -1) {
			        if (Math.abs(x2 - x1) > touchSlop && swipeEnabled) {
	                    swiping = true;
	                    startDrag(dragPosition, deltaX, deltaY);
	                } else if (Math.abs(y2 - y1) > touchSlop) {
	                    isTracking = false;
	                }
				}
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent ev) {
		// do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		if (swipeEnabled && dragMode == 0 && removePosition != -1) {
			// Subtracting the headers turns the list position into the index removeItem receives.
			listView.removeItem(removePosition - listView.getHeaderViewsCount());
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Always returns false, so the list still receives and handles every event.
		if (listView.isDragEnabled() && !listView.isInterceptingTouch()) {
			gestureDetector.onTouchEvent(ev);
			if (swipeEnabled && dragStarted && dragMode == 1) {
				flingDetector.onTouchEvent(ev);
			}
			// The mask drops the pointer index bits, so multi-touch actions compare correctly.
			int action = ev.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) ev.getX();
					downY = (int) ev.getY();
					break;

				case MotionEvent.ACTION_UP:
					if (swipeEnabled && swiping) {
						// On release, a swipe farther than half the width ends the drag with zero
						// velocity. At width 1000, an offset of -600 qualifies and -400 does not.
						if (Math.abs(swipeOffset) > listView.getWidth() / 2) {
							listView.stopDragWithVelocity(true, 0);
						}
					}
					// fall through
				case MotionEvent.ACTION_CANCEL:
					// UP falls through to here, so both release and cancel clear the gesture
					// state.
					swiping = false;
					dragStarted = false;
					break;
			}
		}
		return false;
	}

	public void setDragMode(int n) {
		dragMode = n;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	public boolean startDrag(int position, int deltaX, int deltaY) {
		int flags = 0;
		// sort drag flags
		if (sortEnabled && !swiping) {
			// Sort bits are set only for drags not started by a swipe, and the swipe bits only for
			// swipes.
			flags |= 12;
		}
		// swipe drag flags
		if (swipeEnabled && swiping) {
			flags |= 3;
		}
		// The list takes positions without headers. Its result is stored because dragStarted gates
		// onScroll and the fling detector.
		dragStarted = listView.startDrag(position - listView.getHeaderViewsCount(), flags, deltaX, deltaY);
		return dragStarted;
	}

	public int findDownPosition(MotionEvent ev) {
		return findStartPosition(ev);
	}

	public int findSwipePosition(MotionEvent ev) {
		// Swipe positions exist only in dragMode 1, and otherwise the value is -1.
		return dragMode == 1 ? findDragPosition(ev) : -1;
	}

	public int findItemPosition(MotionEvent ev, int viewId) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();

		int position = listView.pointToPosition(x, y);
		int headerCount = listView.getHeaderViewsCount();
		int footerCount = listView.getFooterViewsCount();
		int count = listView.getCount();

		// Header and footer rows never match, and the row's child index is its position minus the
		// first visible position.
		if (position != DragSortListView.INVALID_POSITION && position >= headerCount && position < count - footerCount) {
			View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
			int rawX = (int) ev.getRawX();
			int rawY = (int) ev.getRawY();
			View dragBox = null;
			if (viewId == 0) {
				dragBox = v;
			} else {
				dragBox = v.findViewById(viewId);
			}
			if (dragBox != null) {
				dragBox.getLocationOnScreen(screenLocation);
				// The hit test uses screen coordinates with strict bounds, so a touch exactly on
				// the handle's edge misses.
				if (rawX > screenLocation[0] && rawY > screenLocation[1] && rawX < screenLocation[0] + dragBox.getWidth() && rawY < screenLocation[1] + dragBox.getHeight()) {
					// On a hit, the row origin is cached for computing drag offsets.
					itemLeft = v.getLeft();
					itemTop = v.getTop();
					return position;
				}
			}
		}
		return AdapterView.INVALID_POSITION;
	}
}
