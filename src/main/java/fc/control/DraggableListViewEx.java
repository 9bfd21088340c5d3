/*
 * A ListView of FileItem rows where a long press either reports the press or, with drag enabled,
 * starts a drag. The drag shows a floating icon-and-name overlay that follows the finger,
 * highlights the row under it and auto-scrolls near the edges. A GestureDetector in onTouchEvent
 * detects the long press and creates a DragController, which owns the overlay window and the timed
 * scroll tasks. dispatchTouchEvent starts and stops edge scrolling, and onTouchEvent tracks the
 * hovered row and reports the drop to the DropListener on release. A drop over the paired list
 * goes to fileListView.pasteToFolder. ScreenRectUpdater caches this list's screen bounds, which
 * every raw-coordinate test compares against.
 */
package fc.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MarshmallowListView;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

import app.compare.ui.FileListView;
import app.browser.helpers.DropListener;
import model.FileItem;

public class DraggableListViewEx extends MarshmallowListView {

	/**
	 * Height in pixels of the bands at the top and bottom where a drag move starts timed
	 * scrolling; also the extra downward offset used when probing for the middle row lands on no
	 * row.
	 */
	private final int edgeSize = 64;
	/**
	 * Mirrors the highlight state last sent to fileListView, so setFocus only forwards changes.
	 */
	private boolean focused;

	// the DragController
	private DragController dragController;

	// return value of the drag onstart
	private int dragFromPosition;

	// current hover position
	private int hoverPosition;

	// onDrop listener
	private DropListener dropListener;
	/**
	 * Resolved lazily in updateFocus from fileListView's listener, picking the opposite holder
	 * according to leftSide.
	 */
	private DraggableListViewEx otherListView;
	private FileListView fileListView;

	private GestureDetector gestureDetector;

	// top limit of the scrollable region
	private int topScrollZone;

	// bottom limit of the scrollable region
	private int bottomScrollZone;

	private Rect tempRect = new Rect();
	/**
	 * Set while offsetY holds a value measured from a touch; ScreenRectUpdater clears it so the
	 * next moveDragView measures the offset again from raw minus local y.
	 */
	private AtomicBoolean positionUpdating = new AtomicBoolean(false);
	private boolean dragEnabled = false;
	/**
	 * Used to keep the initial scroll zones at least this far from the press point.
	 */
	private int touchSlop;
	/**
	 * Fixed x, 10 px from the left, passed to pointToPosition so row lookups depend only on y.
	 */
	private final int touchX = 10;
	/**
	 * Screen x of this list's left edge, added to local x so the overlay, placed in screen
	 * coordinates, lines up horizontally.
	 */
	private int screenLeft = 0;
	private Rect windowRect = new Rect();
	private boolean leftSide = false;

	public DraggableListViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/**
	 * @return the windowRect
	 */
	public Rect getWindowRect() {
		return windowRect;
	}

	/**
	 * Drops any pending bounds update and posts a new one, so the screen rectangle is measured
	 * after the new size has been laid out.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LogUtil.d("DraggableListView", "onSizeChanged");
		removeCallbacks(rectUpdater);
		post(new Runnable() {

			@Override
			public void run() {
				rectUpdater.run();
			}
		});
	}

	public DraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				int x = (int) e.getX();
				int y = (int) e.getY();

				// pointToPosition returns a negative value when the press is not on a row, which
				// ignores the press.
				int origPosition = pointToPosition(x, y);
				if (origPosition >= 0) {
					if (!dragEnabled) {
						if (dropListener != null) {
							dropListener.onItemLongPress(origPosition);
						}
					} else {

						// A controller left from an unfinished drag is torn down first so only one
						// overlay window exists.
						if (dragController != null) {
							// clear state if it is not cleared before.
							dragController.stopDrag();
							dropListener.onDragEnded();
							dragController = null;
						}

						if (dropListener == null || dropListener.canDrag(origPosition)) {
							hoverPosition = origPosition;
							dragFromPosition = hoverPosition;

							int itemNumber = hoverPosition - getFirstVisiblePosition();
							View selectedView = getChildAt(itemNumber);
							selectedView.setPressed(false);
							dragController = new DragController(getContext());
							// Raw y minus local y is the list's vertical screen offset, stored by
							// the controller as offsetY.
							dragController.startDrag(x + screenLeft, y, (int) e.getRawY() - y, selectedView);
							dropListener.onDragStarted();

							int height = getHeight();
							int touchZone = touchSlop;
							// The starting zones stay at least touchSlop away from the press.
							// Example: height 900, y 100, slop 24 gives top min(76, 300) = 76 and
							// bottom max(124, 600) = 600, so pressing near the top does not scroll
							// at once.
							topScrollZone = Math.min(y - touchZone, height / 3);
							bottomScrollZone = Math.max(y + touchZone, height * 2 / 3);
						}
					}
				}
			}

		});
		// Consumes item long clicks so the list's own long-click handling stops there; the gesture
		// detector handles long presses instead.
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				return true;
			}

		});
	}

	/**
	 * Holds the state of one drag: the overlay window, its placement offsets and the
	 * self-reposting scroll tasks. A new instance is made for each drag and dropped after
	 * stopDrag.
	 */
	class DragController {
		private Context context;
		private int offsetY;
		/**
		 * Distance from the dragged row's top to the touch point, so the overlay keeps the finger
		 * at the same spot relative to the row top.
		 */
		private int touchOffsetY;

		private int itemHeight;
		private LinearLayout dragContainer;
		private ImageView dragIcon;
		private Bitmap dragBitmap;
		private WindowManager windowManager;
		private WindowManager.LayoutParams layoutParams;

		private int lastX;
		private int lastY;
		private int previousY;
		private boolean scrolling = false;

		/**
		 * Takes the row at the list's vertical middle and places it 50 px lower than its current
		 * top, moving the contents down to reveal earlier rows. dispatchTouchEvent uses it for the
		 * top edge.
		 */
		private Runnable scrollNextTask = new Runnable() {

			@Override
			public void run() {
				int height = getHeight();
				int half = height / 2;

				AbsListView list = DraggableListViewEx.this;
				int upItemPosition = list.pointToPosition(touchX, half);
				if (upItemPosition == -1) {
					upItemPosition = list.pointToPosition(touchX, half + getDividerHeight() + edgeSize);
				}
				// If both probes miss, the index is negative and getChildAt returns null, so this
				// tick does not scroll.
				View nextItem = list.getChildAt(upItemPosition - list.getFirstVisiblePosition());
				if (nextItem != null) {
					int top = nextItem.getTop();
					DraggableListViewEx.this.setSelectionFromTop(upItemPosition, top + 50);
				}
				// The loop continues only while scrolling. stopScrolling removes a posted task.
				if (scrolling) {
					scheduleNextScroll();
				}
			}
		};

		/**
		 * Same lookup as scrollNextTask, but places the middle row 50 px higher, revealing later
		 * rows; used for the bottom edge.
		 */
		private Runnable scrollPrevTask = new Runnable() {

			@Override
			public void run() {
				int height = getHeight();
				int half = height / 2;

				AbsListView list = DraggableListViewEx.this;
				int upItemPosition = list.pointToPosition(touchX, half);
				if (upItemPosition == -1) {
					upItemPosition = list.pointToPosition(touchX, half + getDividerHeight() + edgeSize);
				}
				View prevItem = list.getChildAt(upItemPosition - list.getFirstVisiblePosition());
				if (prevItem != null) {
					int top = prevItem.getTop();
					DraggableListViewEx.this.setSelectionFromTop(upItemPosition, top - 50);
				}
				if (scrolling) {
					schedulePrevScroll();
				}
			}
		};

		public DragController(Context context) {
			this.context = context;
			this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		/**
		 * Type 1 uses the media-type icon, type 2 the folder icon, anything else the unknown-file
		 * icon, scaled to the given size. A non-positive resource id yields null; a drawable that
		 * is not a BitmapDrawable throws, which startDrag catches.
		 */
		private Bitmap createItemBitmap(FileItem item, int maxIconWidth, int maxIconHeight) {
			int thumbId = 0;
			if (item.type == 1) {
				thumbId = FileThumbNail.getResourceId(item.mediaType);
			} else if (item.type == 2) {
				thumbId = R.drawable.fc_folder;
			} else {
				thumbId = R.drawable.file_unknow_icon;
			}
			if (thumbId > 0) {
				Drawable drawable = getResources().getDrawable(thumbId);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmap = Bitmap.createScaledBitmap(bitmap, maxIconWidth, maxIconHeight, true);
				return bitmap;
			}
			return null;
		}

		public int getHoveredPosition() {
			// The row under the last move's y at the fixed touchX, or a negative value over a gap
			// or below the rows.
			int position = DraggableListViewEx.this.pointToPosition(touchX, lastY);
			return position;
		}

		/**
		 * Places the overlay with its horizontal centre under the finger and its top where the
		 * dragged row's top would be on screen. Example: list screen top 200, touchOffsetY 40, y
		 * 500 gives 500 - 40 + 200 = 660.
		 */
		public void moveDragView(int x, int y, int rawY) {
			if (!positionUpdating.get()) {
				offsetY = rawY - y;
				positionUpdating.set(true);
			}
			previousY = lastY;
			this.lastX = x;
			this.lastY = y;
			// The container is null when startDrag returned early for a null item; only the
			// coordinates are then tracked.
			if (dragContainer == null) {
				return;
			}
			layoutParams.x = x - (dragContainer.getWidth() / 2);
			layoutParams.y = y - touchOffsetY + offsetY;

			windowManager.updateViewLayout(dragContainer, layoutParams);
		}

		public boolean isScrolling() {
			return scrolling;
		}

		public void startDrag(int x, int y, int offset, View selectedView) {
			stopScrolling();

			this.lastX = x;
			this.lastY = y;
			this.previousY = y;
			this.offsetY = offset;
			this.touchOffsetY = y - selectedView.getTop();
			this.itemHeight = selectedView.getHeight();

			LinearLayout.LayoutParams params;
			// Reads the outer dragFromPosition, so it must be set before startDrag is called, as
			// onLongPress does.
			FileItem item = (FileItem) DraggableListViewEx.this.getAdapter().getItem(dragFromPosition);
			if (item == null) {
				return;
			}
			dragContainer = new LinearLayout(context);
			dragContainer.setOrientation(LinearLayout.VERTICAL);
			dragContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			dragContainer.setPadding(6, 6, 6, 6);
			dragContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

			dragIcon = new ImageView(context);
			float iconWidth = ScreenUtil.convertDpToPixel(context, 40);

			// Prefers the item's thumbnail, then its APK icon, then a type icon; any exception or
			// out-of-memory error falls back to the generic drag icon below.
			try {
				if (item.thumbnail != null) {
					dragBitmap = Bitmap.createScaledBitmap(item.thumbnail, (int) iconWidth, (int) iconWidth, true);
				} else if (item.apkIcon != null) {
					Bitmap orgBitmap = ((BitmapDrawable) item.apkIcon).getBitmap();
					dragBitmap = Bitmap.createScaledBitmap(orgBitmap, (int) iconWidth, (int) iconWidth, true);
				} else {
					dragBitmap = createItemBitmap(item, (int) iconWidth, (int) iconWidth);
				}
				dragIcon.setImageBitmap(dragBitmap);
			} catch (Exception e) {
				LogUtil.e(e);
				dragBitmap = null;
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
				DeviceUtil.SystemGc();
				dragBitmap = null;
			}
			if (dragBitmap == null) {
				dragIcon.setImageResource(R.drawable.drag_icon_60);
			}
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			dragContainer.addView(dragIcon, params);

			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setTextSize(15);
			if (item.displayName != null && item.displayName.length() > 0) {
				// Names longer than five characters are cut to the first five plus "...".
				if (item.displayName.length() > 5) {
					tv.setText(item.displayName.substring(0, 5) + "...");
				} else {
					tv.setText(item.displayName);
				}
			}
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			dragContainer.addView(tv, params);

			layoutParams = new WindowManager.LayoutParams();
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The new container has not been measured, so its width is usually 0 and the icon
			// width is used for centring until moveDragView uses the real width.
			int tw = dragContainer.getWidth() > 0 ? dragContainer.getWidth() : (int) iconWidth;
			layoutParams.x = x - (tw / 2);
			layoutParams.y = y - touchOffsetY + offsetY;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The overlay takes neither focus nor touches, so events keep reaching this list;
			// positions are in screen coordinates, and the screen stays on during the drag.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = 0;
			windowManager.addView(dragContainer, layoutParams);
			// Keeps the offset passed in from the long press until ScreenRectUpdater next clears
			// the flag.
			positionUpdating.set(true);
		}

		public void startScrolling() {
			scrolling = true;
		}

		public void schedulePrevScroll() {
			// Each scroll task reposts itself every 200 ms while scrolling stays true.
			DraggableListViewEx.this.getHandler().postDelayed(scrollPrevTask, 200);
		}

		public void scheduleNextScroll() {
			DraggableListViewEx.this.getHandler().postDelayed(scrollNextTask, 200);
		}

		/**
		 * The overlay is removed only when dragIcon is set, which happens only after the container
		 * was built and added.
		 */
		public void stopDrag() {
			stopScrolling();
			if (dragIcon != null) {
				windowManager.removeView(dragContainer);
				dragIcon.setImageDrawable(null);
				dragIcon = null;
			}
			if (dragBitmap != null) {
				dragBitmap = null;
			}
			dragContainer = null;
		}

		public void stopScrolling() {
			// Clearing the flag and removing both tasks stops the loop whether a task is queued or
			// running.
			scrolling = false;
			DraggableListViewEx.this.removeCallbacks(scrollNextTask);
			DraggableListViewEx.this.removeCallbacks(scrollPrevTask);
		}
	}

	/**
	 * Maps an adapter position to a visible child, allowing for header rows; returns null when the
	 * row is off screen.
	 */
	private View getChildForPosition(int position) {
		int first = DraggableListViewEx.this.getFirstVisiblePosition() - getHeaderViewsCount();
		int wantedChild = position - first;
		if (wantedChild < 0 || wantedChild >= getChildCount()) {
			LogUtil.w("DraggableListView", "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
		return getChildAt(wantedChild);
	}

	/**
	 * Resets the flag on every adapter item, not only the visible ones, then refreshes the list;
	 * assumes a BaseAdapter whose items are FileItem or null.
	 */
	private void clearHighlights() {
		int count = getAdapter().getCount();
		for (int idx = 0; idx < count; idx++) {
			FileItem fi = (FileItem) getAdapter().getItem(idx);
			if (fi != null)
				fi.highlighted = false;
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Needs fileListView to be set before the first call, since the other list is looked up
	 * through it.
	 */
	private void updateFocus(boolean toSet) {
		if (otherListView == null) {
			if (leftSide)
				otherListView = fileListView.getListener().getRightHolder().getListView();
			else
				otherListView = fileListView.getListener().getLeftHolder().getListView();
		}
		otherListView.setFocus(toSet);
	}

	/**
	 * Once the finger moves past a third of the height, the top zone widens to height/3; likewise
	 * the bottom zone widens to 2/3. Example: height 900, top zone 76, y 350 sets it to 300.
	 */
	private void updateScrollZones(int y) {
		int height = getHeight();
		int size = height / 3;
		if (y >= size) {
			topScrollZone = size;
		}
		size = height * 2 / 3;
		if (y <= size) {
			bottomScrollZone = size;
		}
	}

	/**
	 * Outside the zones it shifts the middle row by speed pixels: past the midpoint between the
	 * zone edge and the list edge gives 16, otherwise 4. Example: height 900, bottom zone 600: y
	 * 800 is above 750, so 16; y 700 gives 4. Positive speed moves the contents up.
	 */
	private void updateDragPosition(int y, int hoverPosition, boolean setSelectedPosition) {
		updateScrollZones(y);
		int height = getHeight();
		int bsz = bottomScrollZone;
		int tsz = topScrollZone;
		int speed = 0;
		if (y > bsz) {
			if (y > (bsz + height) / 2) {
				speed = 16;
			} else {
				speed = 4;
			}
		} else if (y < tsz) {
			if (y < tsz / 2) {
				speed = -16;
			} else {
				speed = -4;
			}
		}
		if (speed != 0) {
			AbsListView list = DraggableListViewEx.this;
			int half = height / 2;
			int upItemPosition = list.pointToPosition(touchX, half);
			if (upItemPosition == -1) {
				upItemPosition = list.pointToPosition(touchX, half + getDividerHeight() + edgeSize);
			}
			View nextItem = list.getChildAt(upItemPosition - list.getFirstVisiblePosition());
			if (nextItem != null) {
				int top = nextItem.getTop();
				setSelectionFromTop(upItemPosition, top - speed);
			}
		}
		// Only when the hover row changed or on a down event: unhighlights the old row if visible,
		// highlights the new one, then refreshes the adapter.
		if (setSelectedPosition) {
			LogUtil.d("DraggableListView", "scrollList");
			synchronized (this) {
				if (DraggableListViewEx.this.hoverPosition != -1) {
					View view = getChildForPosition(DraggableListViewEx.this.hoverPosition);
					if (view != null) {
						LogUtil.d("DraggableListView", "move2");
						FileItem tmpFileItem1 = (FileItem) getItemAtPosition(DraggableListViewEx.this.hoverPosition);
						tmpFileItem1.highlighted = false;
					}
				}
				LogUtil.d("DraggableListView", "position=" + hoverPosition);
				DraggableListViewEx.this.hoverPosition = hoverPosition;
				View view = getChildForPosition(hoverPosition);
				if (view != null) {
					LogUtil.d("DraggableListView", "move3");
					FileItem tmpFileItem1 = (FileItem) getItemAtPosition(hoverPosition);
					tmpFileItem1.highlighted = true;
				}
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragController != null && dropListener != null) {
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				int y = (int) ev.getY();
				int ex = (int) ev.getRawX();
				int ey = (int) ev.getRawY();
				if (y < edgeSize) {
					// The raw point must be inside this list's screen rectangle, and the
					// isScrolling check keeps the same task from being queued twice.
					if (windowRect.contains(ex, ey) && !dragController.isScrolling()) {
						LogUtil.d("DraggableListView", "start prev scroll");
						dragController.startScrolling();
						dragController.scheduleNextScroll();
					}
				} else if (y > (getHeight() - edgeSize)) {
					if (windowRect.contains(ex, ey) && !dragController.isScrolling()) {
						LogUtil.d("DraggableListView", "start next scroll");
						dragController.startScrolling();
						dragController.schedulePrevScroll();
					}
				} else {
					dragController.stopScrolling();
				}
			}
		}
		// Exceptions from the list's own dispatch are logged and the event is reported as handled.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dropListener == null) {
			return super.onTouchEvent(ev);
		}
		// The detector sees every event first so a long press can start a drag; when it consumes
		// an event nothing else runs.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		if (dragController == null) {
			return super.onTouchEvent(ev);
		}

		int action = ev.getAction();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				int ex = (int) ev.getRawX();
				int ey = (int) ev.getRawY();

				dragController.moveDragView(screenLeft + x, y, (int) ev.getRawY());
				boolean setSelectedPosition = false;
				// A raw x outside this list's horizontal bounds highlights the other list and
				// skips hover tracking.
				if (ex < windowRect.left || ex > windowRect.right) {
					updateFocus(true);
					break;
				}
				int hoverPosition = dragController.getHoveredPosition();
				if (hoverPosition >= 0) {
					if (action == MotionEvent.ACTION_DOWN || hoverPosition != this.hoverPosition) {
						setSelectedPosition = true;
						LogUtil.d("DraggableListView", "move1");
					}
					updateDragPosition(y, hoverPosition, setSelectedPosition);
				} else if (getChildCount() > 0 && y > getChildAt(getChildCount() - 1).getBottom()) {
					// -2 marks a hover below the last row, which the release handling treats as a
					// drop after the end.
					this.hoverPosition = -2;
				}
				updateFocus(false);
				break;
			}
			// The overlay is removed and the controller cleared before the drop is reported, so
			// later events go back to normal list handling.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				dragController.stopDrag();

				dropListener.onDragEnded();
				dragController = null;

				if (dropListener != null) {
					int x = (int) ev.getRawX();
					int y = (int) ev.getRawY();
					// Below the last row inside this list drops at the last index; outside, over
					// the other list's rectangle, the item is pasted into that list's folder.
					if (hoverPosition == -2) {
						if (x >= windowRect.left && x <= windowRect.right) {
							dropListener.onDrop(dragFromPosition, getCount() - 1);
						} else {
							if (otherListView != null && otherListView.getWindowRect().contains(x, y)) {
								File destination = new File(otherListView.fileListView.getDisplayPath());
								fileListView.pasteToFolder(destination, dragFromPosition);
							}
						}
					} else if (hoverPosition >= 0) {
						if (x >= windowRect.left && x <= windowRect.right) {
							// Releasing on the row it started from counts as a long press, not a
							// move.
							if (dragFromPosition == hoverPosition) {
								dropListener.onItemLongPress(dragFromPosition);
							} else {
								dropListener.onDrop(dragFromPosition, hoverPosition);
							}
						} else {
							if (otherListView != null && otherListView.getWindowRect().contains(x, y)) {
								File destination = new File(otherListView.fileListView.getDisplayPath());
								fileListView.pasteToFolder(destination, dragFromPosition);
							}
						}
						if (this.hoverPosition != -1) {
							View view = getChildForPosition(DraggableListViewEx.this.hoverPosition);
							if (view != null) {
								LogUtil.d("DraggableListView", "move2");
								((FileItem) getItemAtPosition(DraggableListViewEx.this.hoverPosition)).highlighted = false;
								((BaseAdapter) getAdapter()).notifyDataSetChanged();
							}
						}
					}
				}
				clearHighlights();
				// -1 means no row is hovered.
				hoverPosition = -1;
				updateFocus(false);
				break;
			}
			default:
		}
		// While a drag is active every action is consumed.
		return true;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setEnableDragAndDrop(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public void setFileListview(FileListView flv) {
		this.fileListView = flv;
	}

	public void setFocus(boolean toSet) {
		if (focused != toSet) {
			focused = toSet;
			fileListView.setHighlight(focused);
		}
	}

	public void setLeftSide(boolean leftSide) {
		this.leftSide = leftSide;
	}

	private ScreenRectUpdater rectUpdater = new ScreenRectUpdater();

	// Caches the on-screen bounds and left offset of this list.
	class ScreenRectUpdater implements Runnable {
		/**
		 * The visible rectangle is moved so its top-left equals the view's screen location;
		 * clearing positionUpdating makes the next move remeasure offsetY against the new layout.
		 */
		@Override
		public void run() {
			try {
				int nLocation[] = new int[2];
				getLocationOnScreen(nLocation);
				getLocalVisibleRect(windowRect);
				windowRect.offsetTo(nLocation[0], nLocation[1]);
				screenLeft = nLocation[0];
				positionUpdating.set(false);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}
}
