/*
 * Lets a user long-press a grid item and drag a floating copy of it across the grid. The item
 * under the finger is highlighted, and the drop is reported to a listener. A gesture detector's
 * long-press callback creates a DragHelper, which adds a small overlay window showing the item's
 * picture and name. onTouchEvent feeds each move to that helper and asks it which position lies
 * under the touch, and on up or cancel it removes the overlay and calls onDrop or onItemClick.
 * dispatchTouchEvent starts and stops self-reposting scroll tasks near the top and bottom edges,
 * and highlight flags live on the adapter's FileItem objects, so each change ends with an adapter
 * refresh.
 */
package org.test.flashtest.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.HeaderGridView;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;

import app.browser.helpers.DropListener;
import model.FileItem;

public class DraggableGridView extends HeaderGridView {
	/**
	 * Used as raw pixels, unlike scrollStep, which the constructor converts from dp.
	 */
	private final int edgeSize = 64;
	/**
	 * Serves both as the delay between auto-scroll steps and as the duration of each
	 * smoothScrollBy, in milliseconds.
	 */
	private final int scrollDelay = 200;
	/**
	 * Holds 20 dp until the constructor turns it into pixels; on a density of 2.0 each auto-scroll
	 * step is 40 px.
	 */
	private int scrollStep = 20;
	private boolean dragEnabled = false;
	private boolean lightTheme = false;

	private DragHelper dragHelper;
	/**
	 * Position currently highlighted under the drag; reset to INVALID_POSITION after a drop, while
	 * -2 is read in onTouchEvent as a drop after the last item.
	 */
	private int hoverPosition;
	/**
	 * Position where the drag began; read by startDrag to build the overlay and passed to onDrop
	 * as the source.
	 */
	private int dragSourcePosition;
	private int topEdge;
	private int bottomEdge;
	private int touchSlop = 0;

	private Rect scratchRect = new Rect();
	/**
	 * False means the next moveDrag recomputes the raw-to-grid vertical offset; onSizeChanged
	 * clears it and startDrag sets it.
	 */
	private AtomicBoolean layoutChanged = new AtomicBoolean(false);
	private DropListener dropListener;
	private GestureDetector gestureDetector;

	public DraggableGridView(Context context, AttributeSet attrs) {
		// Uses the platform list view style attribute as the default style.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DraggableGridView(Context context, AttributeSet attrs, int listViewStyle) {
		super(context, attrs, listViewStyle);
		scrollStep = (int) ScreenUtil.convertDpToPixel(context, scrollStep);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		lightTheme = ThemeUtil.isUsingLightTheme(context);
		setHapticFeedbackEnabled(false);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public void onLongPress(MotionEvent e) {
				int x = (int) e.getX();
				int y = (int) e.getY();
				// pointToPosition returns a negative value when the press is not over an item, and
				// such presses are ignored.
				int itemnum = pointToPosition(x, y);
				if (itemnum < 0) {
					return;
				}
				// getChildAt takes an index among visible children, so the adapter position is
				// shifted by the first visible position; the grid itself stands in for haptics if
				// no child is found.
				View item = getChildAt(itemnum - getFirstVisiblePosition());
				if (item == null) {
					item = DraggableGridView.this;
				}
				item.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// With drag disabled, a long press is reported as an item click instead.
				if (!dragEnabled) {
					if (dropListener != null) {
						dropListener.onItemClick(itemnum);
					}
					return;
				}

				// A drag left over from an earlier gesture is ended first, so at most one overlay
				// window is alive.
				if (dragHelper != null) {
					dragHelper.endDrag();
					dropListener.onDragEnded();
					dragHelper = null;
				}

				// With no listener any item may be dragged; otherwise canDrag decides per
				// position.
				if (dropListener == null || dropListener.canDrag(itemnum)) {
					hoverPosition = itemnum;
					dragSourcePosition = hoverPosition;

					item = getChildAt(itemnum - getFirstVisiblePosition());
					item.setPressed(false);

					dragHelper = new DragHelper(getContext());
					// rawY minus y is the grid's top on screen, which lets the overlay be placed
					// in screen coordinates.
					dragHelper.startDrag(x, y, (int) e.getRawY() - y, item);
					dropListener.onDragStarted();
					int height = getHeight();
					// For height 900, y 500 and slop 16, topEdge is min(484, 300) = 300 and
					// bottomEdge is max(516, 600) = 600.
					topEdge = Math.min(y - touchSlop, height / 3);
					bottomEdge = Math.max(y + touchSlop, height * 2 / 3);
				}
			}
		});
		// Every item long click is marked handled here, and long presses are acted on through the
		// gesture detector instead.
		setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				return true;
			}
		});
	}

	@Override
	public void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
		super.attachLayoutAnimationParameters(child, params, index, count);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragHelper != null) {
			if (dropListener != null) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_MOVE:
					int y = (int) ev.getY();
					LogUtil.d("DraggableGridView", "y=" + y + ", top=" + getTop() + ", bottom=" + getBottom());
					// During a drag, a move within edgeSize px of the grid's top or bottom edge
					// starts auto-scroll. The isAutoScrolling check stops each move event from
					// posting another self-repeating task.
					if (y < edgeSize) {
						if (!dragHelper.isAutoScrolling()) {
							LogUtil.d("DraggableGridView", "start prev scroll");
							dragHelper.enableAutoScroll();
							dragHelper.scheduleScrollUp();
						}
					} else if (y > getHeight() - edgeSize) {
						if (!dragHelper.isAutoScrolling()) {
							LogUtil.d("DraggableGridView", "start next scroll");
							dragHelper.enableAutoScroll();
							dragHelper.scheduleScrollDown();
						}
					} else {
						// Leaving the edge bands clears the flag and removes the posted task.
						dragHelper.disableAutoScroll();
					}
					break;
				}
			}
		}
		// Every event still reaches the superclass, so normal grid scrolling and onTouchEvent run
		// during a drag as well.
		boolean retValue = super.dispatchTouchEvent(ev);
		return retValue;
	}

	public int getHeaderCount() {
		return getHeaderViewCount();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The grid never intercepts, whatever the superclass decides; when it would have
		// intercepted a down, window focus is toggled off and on.
		boolean retValue = super.onInterceptTouchEvent(ev);
		if (retValue && ev.getAction() == MotionEvent.ACTION_DOWN) {
			onWindowFocusChanged(false);
			onWindowFocusChanged(true);
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LogUtil.d("DraggableGridView", "onSizeChanged");
		// Lets the next moveDrag take a fresh offset from the resized layout.
		layoutChanged.set(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a listener the grid behaves as a plain grid and no drag can start.
		if (dropListener == null) {
			return super.onTouchEvent(ev);
		}
		// Each event goes to the gesture detector first; when it reports the event handled, no
		// drag step runs.
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		if (dragHelper == null) {
			return super.onTouchEvent(ev);
		}
		boolean moved = false;
		switch (ev.getAction()) {
		// Falls through on purpose: a down during an active drag follows the move path with moved
		// set, so the hover is redrawn even if the position is unchanged.
		case MotionEvent.ACTION_DOWN:
			moved = true;
		case MotionEvent.ACTION_MOVE:
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			dragHelper.moveDrag(x, y, (int) ev.getRawY());
			int current = dragHelper.getHoverPosition();
			// A touch between or outside items gives -1, which leaves the current highlight as it
			// is.
			if (current >= 0) {
				if (moved || current != hoverPosition) {
					LogUtil.d("DraggableGridView", "move1");
					updateHover(y, current, true);
				} else {
					updateHover(y, current, false);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The overlay is removed and the listener told before the drop itself is reported.
			dragHelper.endDrag();
			dropListener.onDragEnded();
			dragHelper = null;
			if (dropListener != null) {
				// -2 drops the item after the last position
				if (hoverPosition == -2) {
					int count = getCount();
					dropListener.onDrop(dragSourcePosition, count - 1);
				} else if (hoverPosition >= 0) {
					// Releasing on the source item counts as a click, but only if the release
					// point still lies on some item.
					if (dragSourcePosition != hoverPosition) {
						dropListener.onDrop(dragSourcePosition, hoverPosition);
					} else {
						int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
						if (pos != AdapterView.INVALID_POSITION) {
							dropListener.onItemClick(dragSourcePosition);
						}
					}
					// Clears the flag on the target item only while its view is on screen.
					if (hoverPosition != AdapterView.INVALID_POSITION && getChildForPosition(hoverPosition) != null) {
						LogUtil.d("DraggableGridView", "move2");
						FileItem fileItem = (FileItem) getItemAtPosition(hoverPosition);
						if (fileItem != null) {
							fileItem.highlighted = false;
						}
						refreshAdapter();
					}
				}
			}
			// All highlight flags are cleared afterwards, whatever branch ran.
			clearHighlights();
			hoverPosition = AdapterView.INVALID_POSITION;
			break;
		}
		return true;
	}

	private int getDividerHeight() {
		return 0;
	}

	/**
	 * Maps an adapter position to its on-screen child and returns null when that position is
	 * scrolled out of view.
	 */
	private View getChildForPosition(int position) {
		int childCount = getChildCount();
		int firstPosition = getFirstVisiblePosition();
		int childPosition = position - firstPosition;
		if (childPosition >= 0 && childPosition < childCount)
			return getChildAt(childPosition);
		else
			LogUtil.w("DraggableGridView",
					"Unable to get view for desired position, because it's not being displayed on screen.");
		return null;
	}

	/**
	 * Walks every adapter item as a FileItem, so the adapter's items must be FileItem objects or
	 * null; one refresh follows the loop.
	 */
	private void clearHighlights() {
		int len = getAdapter().getCount();
		for (int i = 0; i < len; i++) {
			FileItem fileItem = (FileItem) getAdapter().getItem(i);
			if (fileItem != null) {
				fileItem.highlighted = false;
			}
		}
		refreshAdapter();
	}

	/**
	 * When a redraw is needed, moves the highlight flag from the old hover position to current; an
	 * old item that is off screen keeps its flag until clearHighlights.
	 */
	private void updateHover(int y, int current, boolean redrawNeeded) {
		if (redrawNeeded) {
			LogUtil.d("DraggableGridView", "scrollList");
			synchronized (DraggableGridView.this) {
				if (hoverPosition != AdapterView.INVALID_POSITION && getChildForPosition(hoverPosition) != null) {
					LogUtil.d("DraggableGridView", "move2");
					FileItem fileItem = (FileItem) getItemAtPosition(hoverPosition);
					if (fileItem != null) {
						fileItem.highlighted = false;
					}
				}

				LogUtil.d("DraggableGridView", "position=" + current);

				hoverPosition = current;
				if (getChildForPosition(current) != null) {
					LogUtil.d("DraggableGridView", "move3");
					FileItem fileItem = (FileItem) getItemAtPosition(current);
					if (fileItem != null) {
						fileItem.highlighted = true;
					}
				}
				refreshAdapter();
			}
		}
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}
	public void setEnableDragAndDrop(boolean enable) {
		dragEnabled = enable;
	}

	/**
	 * A header fills one full row, so grid positions are shifted by the column count; with 4
	 * columns, position 6 maps to 2 and positions 0 to 3 map to -1.
	 */
	public int toDataPosition(int position) {
		if (getHeaderViewCount() > 0) {
			int numColumn = getNumColumns();
			position -= numColumn;
			if (position < 0)
				position = -1;
		}
		return position;
	}
	/**
	 * The adapter must be one of these two types for the cast to succeed.
	 */
	public void refreshAdapter() {
		if (getAdapter() instanceof HeaderViewGridAdapter) {
			((HeaderViewGridAdapter) getAdapter()).notifyDataSetChanged();
		} else {
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Owns the overlay window and the auto-scroll tasks for one drag; a new instance is made for
	 * each drag and dropped after endDrag.
	 */
	class DragHelper {
		private boolean autoScrolling = false;
		private int grabOffset;
		private int touchX;
		private int touchY;
		private int lastTouchY;
		private int touchOffsetY;
		private int viewHeight;
		private WindowManager.LayoutParams params;
		private WindowManager windowManager;
		private LinearLayout dragContainer;
		private ImageView dragImage;
		private Bitmap dragBitmap;
		private Context context;

		public DragHelper(Context context) {
			this.context = context;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		/**
		 * Picks an icon by item type and scales it to the requested size; returns null when no
		 * positive resource id is found, and the drawable must be a BitmapDrawable.
		 */
		private Bitmap createDragBitmap(FileItem item, int width, int height) {
			int draw = 0;
			// type 1 is a file, type 2 a folder
			if (item.type == 1) {
				draw = FileThumbNail.getResourceId(item.mediaType);
			} else if (item.type == 2) {
				draw = R.drawable.folder_basic;
			} else {
				draw = R.drawable.file_default_icon;
			}
			if (draw <= 0) {
				return null;
			}
			BitmapDrawable drawable = (BitmapDrawable) DraggableGridView.this.getResources().getDrawable(draw);

			Bitmap bitmap = drawable.getBitmap();
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}

		public int getHoverPosition() {
			// touchX and touchY are grid coordinates, so this yields the adapter position under
			// the finger, or -1.
			int position = pointToPosition(touchX, touchY);
			LogUtil.d("DraggableGridView", "pos=" + position);
			return position;
		}

		public void moveDrag(int x, int y, int rawY) {
			if (layoutChanged.get() == false) {
				touchOffsetY = rawY - y;
				layoutChanged.set(true);
			}
			lastTouchY = touchY;
			touchX = x;
			touchY = y;
			// A drag started on a null item has no overlay to move.
			if (dragContainer == null) {
				return;
			}
			int finalX = x, finalY = y;
			// Centres the overlay horizontally on the finger and keeps the vertical grab point
			// from the drag start.
			params.x = finalX - dragContainer.getWidth() / 2;
			params.y = finalY - grabOffset + touchOffsetY;
			windowManager.updateViewLayout(dragContainer, params);
		}

		public boolean isAutoScrolling() {
			return autoScrolling;
		}

		/**
		 * Records where the item was grabbed; if its adapter item is null the method returns
		 * before any overlay exists, so dragContainer stays null and later window calls are
		 * skipped.
		 */
		public void startDrag(int x, int y, int rawOffsetY, View item) {
			disableAutoScroll();
			touchY = y;
			lastTouchY = touchY;
			touchOffsetY = rawOffsetY;
			grabOffset = y - item.getTop();
			viewHeight = item.getHeight();

			FileItem fileItem = (FileItem) getAdapter().getItem(dragSourcePosition);
			if (fileItem == null) {
				return;
			}
			// Builds a 3 dp padded container holding a 60 dp square image slot over a one-line,
			// ellipsised name.
			int padding = (int) ScreenUtil.convertDpToPixel(3);
			dragContainer = new LinearLayout(context);
			dragContainer.setOrientation(LinearLayout.VERTICAL);
			dragContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			dragContainer.setPadding(padding, padding, padding, padding);
			dragContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
			if (lightTheme) {
				dragContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_black_line_border));
			} else {
				dragContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
			}
			dragImage = new ImageView(context);
			int dragImageSize = (int) ScreenUtil.convertDpToPixel(context, 40);
			int itemWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
			int itemHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
			// The image comes from the thumbnail first, then the APK icon, then a type icon.
			if (fileItem.thumbnail != null) {
				dragBitmap = Bitmap.createScaledBitmap(fileItem.thumbnail, dragImageSize, dragImageSize, true);
			} else if (fileItem.apkIcon != null) {
				Bitmap bitmap = ((BitmapDrawable) fileItem.apkIcon).getBitmap();
				dragBitmap = Bitmap.createScaledBitmap(bitmap, dragImageSize, dragImageSize, true);
			} else {
				dragBitmap = createDragBitmap(fileItem, dragImageSize, dragImageSize);
			}
			dragImage.setImageBitmap(dragBitmap);
			int dragContainerSize = (int) ScreenUtil.convertDpToPixel(context, 60);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dragContainerSize, dragContainerSize);
			dragContainer.addView(dragImage, layoutParams);

			TextView titleTextView = new TextView(context);
			titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			titleTextView.setTextSize(12);
			titleTextView.setMaxWidth(dragContainerSize);
			titleTextView.setMaxLines(1);
			titleTextView.setEllipsize(TextUtils.TruncateAt.END);
			String fileName = fileItem.name;
			if (fileName != null && fileName.length() > 0) {
				titleTextView.setText(fileItem.name);
			}
			layoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			dragContainer.addView(titleTextView, layoutParams);
			params = new WindowManager.LayoutParams();
			params.gravity = Gravity.TOP | Gravity.LEFT;
			int finalX = x, finalY = y;
			// Before layout the container's width is 0, so half the image size is used to centre
			// it.
			params.x = finalX - (dragContainer.getWidth() > 0 ? dragContainer.getWidth() : dragImageSize) / 2;
			params.y = finalY - grabOffset + touchOffsetY;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The overlay is neither focusable nor touchable, so touches keep reaching the grid
			// beneath; layout in screen lets the raw offset place it.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;
			windowManager.addView(dragContainer, params);
			// Keeps rawOffsetY for the first moveDrag instead of recomputing it.
			layoutChanged.set(true);
		}

		public void enableAutoScroll() {
			autoScrolling = true;
		}

		/**
		 * Scrolls up one step, or three steps when the finger is not over any item; a 40 px step
		 * gives 120 px. It reposts itself while autoScrolling is set.
		 */
		private Runnable scrollUpTask = new Runnable() {

			public void run() {
				int dh = 0;
				try {
					if (dragHelper != null) {
						dh = dragHelper.getHoverPosition();
					}
				} catch (NullPointerException ne) {
					LogUtil.e(ne);
				}
				if (dh < 0) {
					smoothScrollBy(-3 * scrollStep, scrollDelay);
				} else {
					smoothScrollBy(-scrollStep, scrollDelay);
				}
				if (autoScrolling == true) {
					scheduleScrollUp();
				}
			}
		};

		public void scheduleScrollDown() {
			getHandler().postDelayed(scrollDownTask, scrollDelay);
		}

		/**
		 * Scrolls down one step, or three steps when the overlay's bottom plus a 5 dp margin
		 * reaches the grid's bottom on screen; it reposts itself while autoScrolling is set.
		 */
		private Runnable scrollDownTask = new Runnable() {

			public void run() {
				// scroll faster once the drag view reaches the bottom edge of the grid
				boolean isAbove = false;
				try {
					if (dragHelper != null && dragHelper.dragContainer != null) {
						try {
							int margin = (int) ScreenUtil.convertDpToPixel(5);
							int[] v1 = new int[2];
							dragHelper.dragContainer.getLocationOnScreen(v1);
							int[] v2 = new int[2];
							getLocationOnScreen(v2);
							// For an overlay at 1700 with height 150 and a 10 px margin, 1860 is
							// at least the grid's 200 + 1650 = 1850, so the fast step is used.
							if ((v1[1] + dragHelper.dragContainer.getHeight() + margin) >= (getHeight() + v2[1])) {
								isAbove = true;
							}
						} catch (NoSuchMethodError e) {
							LogUtil.e(e);
						}
					}
				} catch (Throwable e) {
					LogUtil.e(e);
				}
				if (isAbove) {
					smoothScrollBy(3 * scrollStep, scrollDelay);
				} else {
					smoothScrollBy(scrollStep, scrollDelay);
				}
				if (autoScrolling == true) {
					scheduleScrollDown();
				}
			}
		};

		public void scheduleScrollUp() {
			getHandler().postDelayed(scrollUpTask, scrollDelay);
		}

		/**
		 * The window is removed only when an image view exists, and startDrag creates that view
		 * only on the path that also adds the window.
		 */
		public void endDrag() {
			disableAutoScroll();
			if (dragImage != null) {
				windowManager.removeView(dragContainer);
				dragImage.setImageDrawable(null);
				dragImage = null;
			}
			if (dragBitmap != null) {
				dragBitmap = null;
			}
			dragContainer = null;
		}

		/**
		 * Clearing the flag stops a running task from reposting itself, and removeCallbacks drops
		 * any task already queued.
		 */
		public void disableAutoScroll() {
			autoScrolling = false;
			DraggableGridView.this.removeCallbacks(scrollUpTask);
			DraggableGridView.this.removeCallbacks(scrollDownTask);
		}

	}
}
