/*
 * A ListView whose rows can be long-pressed and dragged onto another row, with the outcome
 * reported to a DropListener. The gesture detector's long press creates a DragHelper, which floats
 * an icon-and-name view in its own window over the list. onTouchEvent then moves that view, finds
 * the row under the finger and highlights it by setting GridItem.selected and refreshing the
 * adapter. dispatchTouchEvent starts or stops timed auto-scroll when the finger enters a band at
 * either edge, and updateDragPosition nudges the list when the finger passes the scroll bounds. On
 * release the floating window is removed and the listener gets onDrop or onItemClick.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import app.browser.helpers.DropListener;

import rootfile.GridItem;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

/**
 * Extends ListView to add the ability to drag and drop list items
 * (with autoscrolling when dragging near the top or bottom)
 */
public class DraggableListViewEx extends ListView {

	/**
	 * Receives every touch first in onTouchEvent; its long-press callback is the only place in
	 * this class that creates a DragHelper.
	 */
	private GestureDetector gestureDetector;
	private DropListener dropListener;
	/**
	 * Non-null while a drag is in progress; onTouchEvent, dispatchTouchEvent and the long-press
	 * handler all test it to tell whether a drag is active.
	 */
	private DragHelper dragController;
	/**
	 * Height in pixels of the band at the top and bottom of the list inside which a move starts
	 * the timed auto-scroll.
	 */
	private final int scrollEdge = 64;//pixel

	/**
	 * Row currently highlighted as the drop target; -1 means none, and it is reset to -1 after
	 * each release.
	 */
	private int currentPosition;
	private int startPosition;
	private Rect tempRect = new Rect();
	/**
	 * A finger y above topScrollBound or below bottomScrollBound makes updateDragPosition nudge
	 * the list; both are set at long press and widened by updateScrollBounds.
	 */
	private int topScrollBound;
	private int bottomScrollBound;
	/**
	 * While false, the next moveDragView measures rawYOffset again; onSizeChanged clears it
	 * because the list's position on screen may have changed.
	 */
	private AtomicBoolean layoutPending = new AtomicBoolean(false);
	private boolean dragEnabled = false;
	private int touchSlop;

	/**
	 * Owns the floating drag window and the two auto-scroll runnables for one drag; each long
	 * press makes a new instance, which is dropped after stopDrag.
	 */
	class DragHelper {

		private Context context;

		// image view
		protected WindowManager.LayoutParams layoutParams;
		private WindowManager windowManager;
		private LinearLayout dragView;
		private ImageView dragImage;

		private Bitmap dragBitmap;
		/**
		 * Distance from the dragged row's top edge to the touch point, so the floating view keeps
		 * the same grip as the finger moves.
		 */
		private int viewTopOffset;
		/**
		 * Screen y of the list's top edge, added to list-relative y to place the floating window
		 * in screen coordinates.
		 */
		private int rawYOffset;

		private int lastX;
		private int lastY;
		private int previousY;

		private int itemHeight;

		// 自動スクロールの状態用
		private boolean autoScrolling = false;

		public DragHelper(Context context) {
			this.context = context;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		/**
		 * Picks a stock drawable by media type, or the folder drawable, and scales it to width by
		 * height; returns null when the resource id is not positive, which makes startDrag show
		 * drag_icon_60.
		 */
		private Bitmap createDragBitmap(GridItem gi, int width, int height) {
			int resId = 0;
			if (!gi.isDirectory) {
				resId = FileThumbNail.getResourceId(gi.mediaType);
			} else {
				resId = R.drawable.folder_basic;
			}

			if (resId > 0) {
				BitmapDrawable dr = (BitmapDrawable) getResources().getDrawable(resId);
				Bitmap bmp = dr.getBitmap();
				Bitmap ret = Bitmap.createScaledBitmap(bmp, width, height, true);
				return ret;
			}

			return null;
		}

		/**
		 * Uses x 0 so only the vertical position counts; returns INVALID_POSITION when the last y
		 * falls between or below rows.
		 */
		public int getDropPosition() {
			int drop = pointToPosition(0, lastY);
			return drop;
		}

		/**
		 * Called for each down or move while dragging: x centres the floating view on the finger,
		 * and y keeps the row's top at the same distance above the finger.
		 */
		public void moveDragView(int x, int y, int rawY) {

			// Here rawY is the raw screen y, so rawY - y is the list's screen offset, measured
			// once per layout rather than on every move.
			if (!layoutPending.get()) {
				this.rawYOffset = rawY - y;
				layoutPending.set(true);
			}
			previousY = lastY;
			this.lastX = x;
			this.lastY = y;
			layoutParams.x = x - dragView.getWidth() / 2;
			layoutParams.y = y - viewTopOffset + rawYOffset;
			windowManager.updateViewLayout(dragView, layoutParams);
		}

		public boolean isAutoScrolling() {
			return autoScrolling;
		}

		/**
		 * The rawY argument is already the list's screen offset, so it is stored directly as
		 * rawYOffset. If the adapter has no item at startPosition the method returns before any
		 * window is added, which leaves stopDrag nothing to remove.
		 */
		public void startDrag(int x, int y, int rawY, View v) {
			stopAutoScroll();

			lastX = x;
			lastY = y;
			previousY = lastY;
			rawYOffset = rawY;
			viewTopOffset = y - v.getTop();
			itemHeight = v.getHeight();
			GridItem item = (GridItem) getAdapter().getItem(startPosition);
			if (item == null) {
				return;
			}

			dragView = new LinearLayout(context);
			dragView.setOrientation(LinearLayout.VERTICAL);
			dragView.setGravity(Gravity.CENTER_HORIZONTAL);
			dragView.setPadding(6, 6, 6, 6);
			dragView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
			dragImage = new ImageView(context);

			float px = ScreenUtil.convertDpToPixel(context, 40.0f);
			// Rounds the 40dp size to whole pixels: for 60.3 px, 60.3 + 0.5 gives 60.8, which
			// casts to 60.
			float r = (int) ((px + 0.5f) * 10.0f / 10.0f);
			// A thumbnail wins over the APK icon, which wins over a stock icon; any failure,
			// including running out of memory, leaves dragBitmap null so the fallback icon is
			// used.
			try {

				if (item.thumbnail != null) {
					dragBitmap = Bitmap.createScaledBitmap(item.thumbnail, (int) r, (int) r, true);
				} else if (item.apkIcon != null) {
					Bitmap b = item.apkIcon.getBitmap();
					dragBitmap = Bitmap.createScaledBitmap(b, (int) r, (int) r, true);
				} else {
					dragBitmap = createDragBitmap(item, (int) r, (int) r);
				}

				dragImage.setImageBitmap(dragBitmap);

			} catch (Exception e) {
				LogUtil.e(e);
				dragBitmap = null;
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
				DeviceUtil.SystemGc();
				dragBitmap = null;
			}

			if (dragBitmap == null) {
				dragImage.setImageResource(R.drawable.drag_icon_60);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dragView.addView(dragImage, params);

			//drag view title
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextSize(15.0f);
			if (null != item.name && item.name.length() > 0) {
				// Names longer than five characters are cut, so "Documents" shows as "Docum...".
				if (item.name.length() > 5) {
					tv.setText(item.name.substring(0, 5) + "...");
				} else {
					tv.setText(item.name);
				}
			}
			LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dragView.addView(tv, tparams);

			layoutParams = new WindowManager.LayoutParams();
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// Before the new view is laid out its width is 0, so the icon size r is used to centre
			// the window on x.
			int w = dragView.getWidth() > 0 ? dragView.getWidth() : (int) r;
			layoutParams.x = x - w / 2;
			layoutParams.y = y - viewTopOffset + rawYOffset;

			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// FLAG_NOT_TOUCHABLE lets touches pass through the floating window to the list, which
			// must keep receiving the move and up events.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = 0;

			windowManager.addView(dragView, layoutParams);
			// Marks the offset as measured, so later moves reuse it until the next size change.
			layoutPending.set(true);
		}

		public void startAutoScroll() {
			autoScrolling = true;
		}

		/**
		 * Removing both runnables first keeps at most one of them queued; each reposts itself
		 * after 200 ms while autoScrolling stays true.
		 */
		public void postScrollUp() {
			getHandler().removeCallbacks(scrollUpTask);
			getHandler().removeCallbacks(scrollDownTask);
			getHandler().postDelayed(scrollUpTask, 200);
		}

		public void postScrollDown() {
			getHandler().removeCallbacks(scrollUpTask);
			getHandler().removeCallbacks(scrollDownTask);
			getHandler().postDelayed(scrollDownTask, 200);
		}

		/**
		 * Clears autoScrolling first, so a queued scroll runnable stops reposting after its next
		 * run. The window is removed only when startDrag got as far as creating the image view.
		 */
		public void stopDrag() {
			stopAutoScroll();
			if (dragImage != null) {
				windowManager.removeView(dragView);
				dragImage.setImageDrawable(null);
				dragImage = null;
			}
			if (dragBitmap != null) {
				dragBitmap = null;
			}
			dragView = null;
		}

		/**
		 * Finds the row at the list's vertical middle and puts its top 50 px lower, so the list
		 * shows earlier rows; dispatchTouchEvent queues it when the finger is near the top edge.
		 */
		private Runnable scrollDownTask = new Runnable() {
			@Override
			public void run() {
				int vpos = DraggableListViewEx.this.getHeight() / 2;
				int dpos = pointToPosition(0, vpos);
				if (dpos == INVALID_POSITION) {
					// The middle point can land on a divider, so a point 64 px plus the divider
					// height lower is tried. If that also misses, getChildAt gets a negative index
					// and returns null, and nothing scrolls.
					dpos = pointToPosition(0, vpos + getDividerHeight() + 64);
				}
				View v = DraggableListViewEx.this.getChildAt(dpos - DraggableListViewEx.this.getFirstVisiblePosition());
				if (v != null) {
					int o = v.getTop();
					setSelectionFromTop(dpos, o + 50);
				}
				if (autoScrolling) {
					postScrollDown();
				}
			}
		};

		/**
		 * Works like scrollDownTask but puts the middle row 50 px higher, revealing later rows; it
		 * is queued when the finger is near the bottom edge.
		 */
		private Runnable scrollUpTask = new Runnable() {
			@Override
			public void run() {
				int vpos = DraggableListViewEx.this.getHeight() / 2;
				int dpos = pointToPosition(0, vpos);
				if (dpos == INVALID_POSITION) {
					dpos = pointToPosition(0, vpos + getDividerHeight() + 64);
				}
				View v = DraggableListViewEx.this.getChildAt(dpos - DraggableListViewEx.this.getFirstVisiblePosition());
				if (v != null) {
					int o = v.getTop();
					setSelectionFromTop(dpos, o - 50);
				}
				if (autoScrolling) {
					postScrollUp();
				}
			}
		};

		public void stopAutoScroll() {
			autoScrolling = false;
		}
	}

	/**
	 * Handles touch events for drag-sort-dropping
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a listener the list behaves as a plain ListView, with no drag handling at all.
		if (dropListener == null) {
			return super.onTouchEvent(ev);
		}

		// GestureDetectorでいったんイベントを受ける
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}

		// if not dragging, simply handle touch event here
		if (dragController == null) {
			return super.onTouchEvent(ev);
		}

		// regular event handling for dragging
		int action = ev.getAction();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			dragController.moveDragView(x, y, (int) ev.getRawY());
			int dp = dragController.getDropPosition();
			if (dp >= 0) {
				boolean scroll = false;
				// A down event, or a change of the row under the finger, moves the highlight;
				// moves within the same row only auto-scroll.
				if (action == MotionEvent.ACTION_DOWN || dp != currentPosition) {
					LogUtil.d("DraggableListViewEx", "move1");
					scroll = true;
				}
				updateDragPosition(y, dp, scroll);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The window is removed and the listener told the drag ended before the drop is
			// reported, and dragController is nulled so later events go back to the plain list.
			dragController.stopDrag();
			dropListener.onDragEnded();
			dragController = null;
			if (dropListener != null) {
				// -2 means dropped behind the last item
				if (currentPosition == -2) {
					dropListener.onDrop(startPosition, getCount() - 1);
				} else if (currentPosition >= 0) {
					// Dropping on the starting row counts as a tap on it.
					if (startPosition == currentPosition) {
						dropListener.onItemClick(startPosition);
					} else {
						dropListener.onDrop(startPosition, currentPosition);
					}
					if (currentPosition != -1) {
						if (getViewForPosition(currentPosition) != null) {
							LogUtil.d("DraggableListViewEx", "move2");
							GridItem item1 = (GridItem) getItemAtPosition(currentPosition);
							item1.selected = false;
							((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			}
			// Clears the selected flag on every item, so no highlight survives the drop, even on
			// rows that were off screen.
			clearDragHighlights();
			currentPosition = -1;
			return true;
		}
		return true;
	}

	private void clearDragHighlights() {
		int count = this.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			GridItem item = (GridItem) this.getAdapter().getItem(i);
			if (item != null) {
				item.selected = false;
			}
		}
		((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Makes the next drag move measure the raw y offset again after a size change
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LogUtil.d("DraggableListViewEx", "onSizeChanged");
		layoutPending.set(false);
	}

	//Sets dimension of view for auto scroll
	private void updateScrollBounds(int y) {
		// Once the finger moves into the middle third, each bound snaps to its one-third line.
		// Example: height 900, long press at y=100 with slop 16 gives topScrollBound 84; after the
		// finger reaches y=300 it becomes 300, so upward nudging then starts anywhere above 300.
		int height = getHeight();
		int threshold = height / 3;
		if (y >= threshold)
			topScrollBound = threshold;

		threshold = height * 2 / 3;
		if (y <= threshold) {
			bottomScrollBound = threshold;
		}
	}

	/**
	 * this method handles the auto-scrolling when moving an item, and highlights the item
	 * under the drag to show the user what will happen on drop.
	 */
	private void updateDragPosition(int y, int position, boolean scroll) {
		updateScrollBounds(y);

		int scrollDiff = 0;
		int top = getHeight();
		// The step is larger past the midpoint between a bound and its edge. Example: height 900,
		// bottomScrollBound 600: y=700 is above the midpoint 750 and nudges 4 px, while y=800
		// nudges 16 px.
		if (y > bottomScrollBound) {
			if (y > (top + bottomScrollBound) / 2) {
				scrollDiff = 16;
			} else {
				scrollDiff = 4;
			}
		} else if (y < topScrollBound) {
			if (y < topScrollBound / 2) {
				scrollDiff = -16;
			} else {
				scrollDiff = -4;
			}
		}
		if (scrollDiff != 0) {
			int vpos = DraggableListViewEx.this.getHeight() / 2;
			int dpos = pointToPosition(0, vpos);
			if (dpos == INVALID_POSITION) {
				dpos = pointToPosition(0, vpos + getDividerHeight() + 64);
			}
			View v = getChildAt(dpos - DraggableListViewEx.this.getFirstVisiblePosition());
			if (v != null) {
				int o = v.getTop();
				// Lifting the middle row by a positive scrollDiff scrolls toward later rows, and a
				// negative one toward earlier rows.
				setSelectionFromTop(dpos, o - scrollDiff);
			}
		}

		// The old highlight is cleared only while its row is on screen, the new one is set only if
		// its row is on screen, and the adapter refresh redraws both.
		if (scroll) {
			LogUtil.d("DraggableListViewEx", "scrollList");
			synchronized (this) {
				if (currentPosition != -1) {
					if (getViewForPosition(currentPosition) != null) {
						LogUtil.d("DraggableListViewEx", "move2");
						GridItem item1 = (GridItem) getItemAtPosition(currentPosition);
						item1.selected = false;
					}
				}
				LogUtil.d("DraggableListViewEx", "position=" + position);
				currentPosition = position;

				if (getViewForPosition(currentPosition) != null) {
					LogUtil.d("DraggableListViewEx", "move3");
					GridItem item = (GridItem) getItemAtPosition(position);
					item.selected = true;
				}

				((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
			}

		}
	}

	private View getViewForPosition(int position) {
		// Treats position as not counting header views: the child index is position minus the
		// first visible position plus the header count. Returns null for rows off screen.
		int firstPosition = getFirstVisiblePosition() - getHeaderViewsCount();
		int wantedChild = position - firstPosition;

		if (wantedChild < 0 || wantedChild >= getChildCount()) {
			LogUtil.w("DraggableListViewEx", "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}

		return getChildAt(wantedChild);
	}

	/**
	 * We need to handle auto-scroll during drag, regardless of the motion of the finger
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragController != null && dropListener != null) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				LogUtil.d("DraggableListViewEx", "y1=" + ev.getY());
				int y = (int) ev.getY();
				if (y < scrollEdge) {
					// Starts the repeating task only once per entry into a band: staying in the
					// band keeps the running chain, and leaving both bands stops it.
					if (!dragController.isAutoScrolling()) {
						LogUtil.d("DraggableListViewEx", "start prev scroll");
						dragController.startAutoScroll();
						dragController.postScrollDown();
					}
				} else if (y > (getHeight() - scrollEdge)) {
					if (!dragController.isAutoScrolling()) {
						LogUtil.d("DraggableListViewEx", "start next scroll");
						dragController.startAutoScroll();
						dragController.postScrollUp();
					}
				} else {
					dragController.stopAutoScroll();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Set the {@link DropListener} for this ListView, which is notified about drag and drop events.
	 */
	public void setDropListener(DropListener l) {
		this.dropListener = l;
	}

	/**
	 * Enable drag and drop
	 */
	public void setEnableDragAndDrop(boolean enable) {
		this.dragEnabled = enable;
	}

	/**
	 * Long clicks are swallowed so that only the gesture detector's long press acts. It either
	 * starts a drag or, with dragging off, reports a tap through onItemClick.
	 */
	public DraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent ev) {
				// a long press starts a drag, or selects the item when dragging is disabled
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				int itemnum = pointToPosition(x, y);
				if (itemnum >= 0) {
					if (dragEnabled) {
						// A long press during a drag ends the old drag first, without reporting a
						// drop.
						if (dragController != null) {
							dragController.stopDrag();
							dropListener.onDragEnded();
							dragController = null;
						}
						if (dropListener == null || dropListener.canDrag(itemnum)) {
							currentPosition = itemnum;
							startPosition = currentPosition;
							View item = getChildAt(itemnum - getFirstVisiblePosition());
							item.setPressed(false);
							dragController = new DragHelper(getContext());
							// Passes the list's screen offset (raw y minus list y), which
							// startDrag stores as rawYOffset.
							dragController.startDrag(x, y, (int) ev.getRawY() - y, item);
							dropListener.onDragStarted();
							int height = getHeight();
							// Each bound starts at least one touch slop from the press point and
							// never inside the middle third, so the press itself does not trigger
							// nudging.
							topScrollBound = Math.min(y - touchSlop, height / 3);
							bottomScrollBound = Math.max(y + touchSlop, height * 2 / 3);
						}
					} else {
						if (dropListener != null) {
							dropListener.onItemClick(itemnum);
						}
					}
				}
			}
		});

		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
				// consume long clicks; long presses are handled by the gesture detector
				return true;
			}
		});
	}

	public DraggableListViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

}
