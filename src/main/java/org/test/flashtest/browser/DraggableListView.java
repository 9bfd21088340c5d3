/*
 * A ListView that lets the user long-press a file row and drag a floating icon onto another row,
 * reporting the outcome to a DropListener. A GestureDetector long press creates a LineChunkWriter,
 * which puts an overlay window holding the item's thumbnail and name above the screen. Each touch
 * move then repositions that overlay, highlights the FileItem under the finger and scrolls the
 * list near its edges. On release or cancel the overlay is removed, the listener gets onDragEnded
 * and then onDrop or a long-press callback, and every highlight is cleared. The listener must be
 * set and drag-and-drop enabled before any drag can start.
 */
package org.test.flashtest.browser;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyHeaderListView;
import org.test.flashtest.editor.hex.control.HeaderViewListAdapterEx;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;

import app.browser.helpers.DropListener;
import model.FileItem;

/**
 * List view whose items can be long-pressed and dragged onto other items.
 */
public class DraggableListView extends MyHeaderListView {

	/**
	 * Receives drag start, end, drop and long-press callbacks; while it is null the view acts as a
	 * plain list.
	 */
	private DropListener dropListener;

	/**
	 * Non-null only while a drag is running; every touch handler checks it to tell whether a drag
	 * is active.
	 */
	private LineChunkWriter dragHelper;
	/**
	 * List position, headers included, of the row where the drag began.
	 */
	private int startPosition;
	/**
	 * Row currently highlighted under the finger; -1 means none, and -2 makes the drop target the
	 * last list position.
	 */
	private int dragPosition;
	/**
	 * Y limits for scrollAndHighlight: the list scrolls while the finger is above topEdge or below
	 * bottomEdge.
	 */
	private int bottomEdge, topEdge;
	private final int dragEdgeSize = 64;
	private Rect tmpRect = new Rect();
	/**
	 * Set to false when the size changes, so the next overlay update recomputes the list's offset
	 * on screen.
	 */
	private AtomicBoolean dragActive = new AtomicBoolean(false);

	private boolean enableDragAndDrop = false;

	/**
	 * Base auto-scroll distance: 20dp converted to pixels, tripled in the scroll tasks near the
	 * ends.
	 */
	private final int scrollStep;

	private GestureDetector gestureDetector;
	private int touchSlop;
	private boolean lightTheme;

	public DraggableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/**
	 * Returns the on-screen child for a list position, used to check a row is visible before its
	 * highlight is changed.
	 */
	private View getViewForPosition(int position) {
		// Adapter positions include headers, as does the first visible position, so their
		// difference is the child index. Rows scrolled off screen have no child and
		// yield null.
		int firstPosition = getFirstVisiblePosition();
		int wantedChild = position - firstPosition;
		if (wantedChild < 0 || wantedChild >= getChildCount()) {
			LogUtil.w("DraggableListView", "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
		View wantedView = getChildAt(wantedChild);
		return wantedView;
	}

	/**
	 * Clears the highlighted flag on every adapter item and then refreshes the adapter once, not
	 * once per item.
	 */
	private void clearHighlights() {
		FileItem item = null;
		int cnt = getAdapter().getCount();
		for (int i = 0; i < cnt; i++) {
			item = (FileItem) getAdapter().getItem(i);
			if (item != null) {
				item.highlighted = false;
			}
		}
		refreshAdapter();
	}

	/**
	 * Dropping a row onto itself is reported to the listener as a plain long press on that row.
	 */
	private void cancelDragAt(int position) {
		setPressed(false);
		if (dropListener != null) {
			dropListener.onItemLongPress(position);
		}
	}

	/**
	 * Widens the scroll zones to the outer thirds once the finger has left them. Example: height
	 * 900, press at y=100 with slop 16 sets topEdge 84; after the finger reaches y>=300, topEdge
	 * becomes 300.
	 */
	private void updateEdges(int y) {
		int height = getHeight();
		int max = height / 3;
		if (y >= max) {
			topEdge = max;
		}
		max = height * 2 / 3;
		if (y <= max) {
			bottomEdge = max;
		}
	}

	/**
	 * Scrolls by a fixed pixel speed when y is inside a scroll zone, then moves the highlight from
	 * the old dragPosition to position if the hovered row changed.
	 */
	private void scrollAndHighlight(int y, int position, boolean hasMoved) {
		updateEdges(y);
		int listHeight = getHeight();
		int speed = 0;
		// Deep in a zone scrolls faster. Example: height 900, bottomEdge 600, so the midpoint is
		// 750; y=800 gives 16 and y=700 gives 4.
		if (y > bottomEdge) {
			if (y > (bottomEdge + listHeight) / 2) {
				speed = 16;
			} else {
				speed = 4;
			}
		} else if (y < topEdge) {
			if (y < topEdge / 2) {
				speed = -16;
			} else {
				speed = -4;
			}
		}
		if (speed != 0) {
			// Scrolls by pinning the row at mid-height and moving its top up by speed; a positive
			// speed reveals later rows.
			int ref = pointToPosition(0, listHeight / 2);

			if (ref == AdapterView.INVALID_POSITION) {
				//we hit a divider or an invisible view, check somewhere else
				ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
			}
			// If both probes miss, ref is -1, so the child index is out of range, v is null and no
			// scroll happens.
			View v = getChildAt(ref - getFirstVisiblePosition());

			if (v != null) {
				int pos = v.getTop();
				setSelectionFromTop(ref, pos - speed);
			}
		}

		// The highlight changes under the lock, so the old row is cleared before dragPosition
		// moves on.
		if (hasMoved) {
			LogUtil.d("DraggableListView", "scrollList");
			synchronized (this) {
				if (dragPosition != -1) {
					View lastView = getViewForPosition(dragPosition);
					if (lastView != null && getItemAtPosition(dragPosition) != null) {
						LogUtil.d("DraggableListView", "move2");
						((FileItem) getItemAtPosition(dragPosition)).highlighted = false;
					}
				}
				LogUtil.d("DraggableListView", "position=" + position);
				dragPosition = position;

				View coveredItem = getViewForPosition(position);
				if (coveredItem != null && getItemAtPosition(position) != null) {
					LogUtil.d("DraggableListView", "move3");
					((FileItem) getItemAtPosition(position)).highlighted = true;
				}
				refreshAdapter();
			}
		}
	}

	/**
	 * While a drag runs, a finger within 64 pixels of the top or bottom starts one self-repeating
	 * scroll task. The isAutoScrollEnabled check stops a second task chain from starting, and
	 * moving back to the middle ends the chain.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (dragHelper == null || dropListener == null) {

		} else {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				LogUtil.d("DraggableListView", "y1=" + event.getY());
				int y = (int) event.getY();
				if (y < dragEdgeSize) { // Scrolling up 
					if (!dragHelper.isAutoScrollEnabled()) {
						LogUtil.d("DraggableListView", "start prev scroll");
						dragHelper.enableAutoScroll();
						dragHelper.scheduleScrollUp();
					}
				} else if (y > getHeight() - dragEdgeSize) { // Scrolling down
					if (!dragHelper.isAutoScrollEnabled()) {
						LogUtil.d("DraggableListView", "start next scroll");
						dragHelper.enableAutoScroll();
						dragHelper.scheduleScrollDown();
					}
				} else {
					dragHelper.disableAutoScroll();
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Number of header rows, which toListPosition subtracts.
	 */
	public int getHeaderCount() {
		return this.getHeaderViewsCount();
	}

	/**
	 * The list's position on screen may have changed, so the overlay offset is marked stale.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		LogUtil.d("DraggableListView", "onSizeChanged");
		dragActive.set(false);
	}

	/**
	 * Without a listener, events go to the normal ListView. Otherwise the gesture detector sees
	 * each event first so it can detect the long press.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dropListener == null) {
			return super.onTouchEvent(event);
		}
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		// While a drag is active every event is consumed, so the list does not scroll or click on
		// its own.
		if (dragHelper != null) {
			int action = event.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					int x1 = (int) event.getX();
					int y1 = (int) event.getY();
					dragHelper.updateDragPosition(x1, y1, (int) event.getRawY());

					// The hovered row is read from the y just stored by updateDragPosition; it is
					// -1 over dividers or empty space, and then nothing is scrolled or
					// highlighted.
					int position = dragHelper.getHoveredPosition();
					// A DOWN always counts as moved, so the first event highlights the row even if
					// it matches the last dragPosition.
					boolean hasMoved = action == MotionEvent.ACTION_DOWN || position != dragPosition;
					if (position >= 0) {
						if (hasMoved) {
							LogUtil.d("DraggableListView", "move1");
						}
						scrollAndHighlight(y1, position, hasMoved);
					}
					break;

				// The overlay is removed and dragHelper is cleared before the drop callbacks, so
				// the drag has ended before the listener runs.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					dragHelper.stopDrag();
					dropListener.onDragEnded();
					dragHelper = null;
					if (dropListener != null) {
						// Drop positions are list positions including headers; toListPosition
						// converts them.
						if (dragPosition == -2) {
							dropListener.onDrop(startPosition, getCount() - 1);
						} else if (dragPosition >= 0) {
							if (startPosition == dragPosition) {
								cancelDragAt(startPosition);
							} else {
								dropListener.onDrop(startPosition, dragPosition);
							}
							if (dragPosition != -1) {
								View lastView = getViewForPosition(dragPosition);
								if (lastView != null && getItemAtPosition(dragPosition) != null) {
									LogUtil.d("DraggableListView", "move2");
									((FileItem) getItemAtPosition(dragPosition)).highlighted = false;
									refreshAdapter();
								}
							}
						}
					}
					// Clears highlights on all items, including any left on rows that were
					// scrolled off screen.
					clearHighlights();
					dragPosition = -1;
					break;
			}
			return true;
		}

		try {
			return super.onTouchEvent(event);
		} catch (Exception e) {
			LogUtil.e(e);
			return true;
		}
	}

	/**
	 * attempts to take a position on the screen and turn it into a position in the listView's adapter
	 * 
	 * @param sample position in the list, headers included
	 * @return position without the headers, or -1 for a header
	 */
	public int toListPosition(final int sample) {
		// Example: with 2 headers, 5 gives 3 and 1 gives -1; without headers the value is returned
		// unchanged.
		int position = sample;
		if (getHeaderViewsCount() > 0) {
			position = sample - getHeaderViewsCount();
			if (position < 0) {
				position = -1;
			}
		}
		return position;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setEnableDragAndDrop(boolean enable) {
		this.enableDragAndDrop = enable;
	}

	public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Haptic feedback on the list itself is turned off; onLongPress asks for it on the pressed
		// row.
		scrollStep = (int) ScreenUtil.convertDpToPixel(context, 20.0F);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		lightTheme = ThemeUtil.isUsingLightTheme(context);
		setHapticFeedbackEnabled(false);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {

				int x = (int) e.getX();
				int y = (int) e.getY();
				// Long presses outside any row (pointToPosition returns -1) are ignored.
				int itemnum = pointToPosition(x, y);
				if (itemnum < 0)
					return;
				// The list itself is the fallback target for the haptic feedback when no child is
				// found.
				View item = getChildAt(itemnum - getFirstVisiblePosition());

				if (item == null) {
					item = DraggableListView.this;
				}
				item.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

				// With drag-and-drop off, a long press only reports onItemLongPress.
				if (enableDragAndDrop) {
					// A drag still in progress is torn down first, so only one overlay exists at a
					// time.
					if (dragHelper != null) {
						dragHelper.stopDrag();
						dropListener.onDragEnded();
						dragHelper = null;
					}
					if (dropListener == null || dropListener.canDrag(itemnum)) {
						dragPosition = itemnum;
						startPosition = dragPosition;
						item = getChildAt(itemnum - getFirstVisiblePosition());
						item.setPressed(false);
						dragHelper = new LineChunkWriter(DraggableListView.this.getContext());
						// rawY - y is the list's top on screen, which the overlay uses to turn
						// list coordinates into screen coordinates.
						dragHelper.startDrag(x, y, (int) e.getRawY() - y, item);
						dropListener.onDragStarted();
						int height = getHeight();
						// The zones start just beyond touch slop around the press point, so a
						// press near an edge does not scroll at once; updateEdges widens them
						// later.
						topEdge = Math.min(y - touchSlop, height / 3);
						bottomEdge = Math.max(y + touchSlop, height * 2 / 3);
					}
				} else {
					if (dropListener != null) {
						dropListener.onItemLongPress(itemnum);
					}
				}
			}
		});
		// Returns true so the list's own long-click is consumed and shows no context menu; the
		// gesture detector handles long presses instead.
		setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {

				return true;
			}
		});
	}

	/**
	 * When headers wrap the adapter, the wrapped adapter is refreshed; otherwise the adapter must
	 * be a BaseAdapter.
	 */
	public void refreshAdapter() {
		if (getAdapter() instanceof HeaderViewListAdapterEx) {
			((HeaderViewListAdapterEx) getAdapter()).refreshWrappedAdapter();
		} else {
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Owns the floating drag overlay in the WindowManager and the repeating auto-scroll tasks for
	 * a single drag; the outer view creates a new one for each long press.
	 */
	class LineChunkWriter {
		private WindowManager windowManager;
		private WindowManager.LayoutParams layoutParams;
		private LinearLayout container;
		private ImageView imageView;
		private Context context;
		private int offsetY;//offset of the list to the screen
		private int lastX;
		private int lastY;
		/**
		 * Distance from the touch to the dragged row's top, kept so the overlay stays at the same
		 * place relative to the finger.
		 */
		private int grabOffset;
		private int prevY;
		private int viewHeight;

		public LineChunkWriter(Context context) {
			this.context = context;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		/**
		 * Picks a resource icon by item type (1 file, 2 folder, others unknown) and scales it;
		 * returns null when no resource id is found.
		 */
		private Bitmap createDragIcon(FileItem item, int width, int height) {
			Bitmap bitmap = null;
			int resid = 0;
			if (item.type == 1) { // file
				resid = FileThumbNail.getResourceId(item.mediaType);
			} else if (item.type == 2) { // folder
				resid = R.drawable.folder_basic;
			} else {
				resid = R.drawable.file_unknow_icon;
			}
			if (resid > 0) {
				Bitmap org = ((BitmapDrawable) getResources().getDrawable(resid)).getBitmap();
				bitmap = Bitmap.createScaledBitmap(org, width, height, true);
			}
			return bitmap;
		}

		/**
		 * Uses x=0, so only the vertical position decides the row.
		 */
		public int getHoveredPosition() {
			int y = lastY;
			return pointToPosition(0, y);
		}

		/**
		 * set hover drgging position
		 * 
		 * @param x
		 * @param y
		 */
		public void updateDragPosition(int x, int y, int rawY) {
			// With no overlay (item null, activity finishing, or addView failed), nothing is
			// stored, so the hovered row stays at the press point.
			if (container != null) {
				if (!dragActive.get()) {
					//offset of view to screen
					offsetY = rawY - y;
					dragActive.set(true);
				}
				prevY = lastY;
				lastX = x;
				lastY = y;
				layoutParams.x = x - container.getWidth() / 2;
				// Example: row top 200, press at y 230 gives grabOffset 30; with the list 100px
				// down the screen, a finger at y 400 puts the overlay at 470.
				layoutParams.y = y - grabOffset + offsetY;
				windowManager.updateViewLayout(container, layoutParams);
			}
		}

		private boolean autoScroll = false;

		/**
		 * Each run scrolls up one step and, while autoScroll is set, posts itself again 200 ms
		 * later.
		 */
		private Runnable scrollUpTask = new Runnable() {

			@Override
			public void run() {
				int prev = 0;
				try {
					if (dragHelper != null) {
						prev = dragHelper.getHoveredPosition();
					}
				} catch (NullPointerException e) {
					LogUtil.e(e);
				}
				int step = -scrollStep;
				// Off any row (for example above the first visible row) the step triples, so the
				// list scrolls faster near the top end.
				if (prev < 0) {
					step = -scrollStep * 3;
				}
				int listHeight = getHeight();
				int ref = pointToPosition(0, listHeight / 2);

				if (ref == AdapterView.INVALID_POSITION) {
					//we hit a divider or an invisible view, check somewhere else
					ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
				}
				View v = getChildAt(ref - getFirstVisiblePosition());

				if (v != null) {
					int pos = v.getTop();
					// A negative step moves the middle row down, which shows earlier rows.
					setSelectionFromTop(ref, pos - step);
				}
				if (autoScroll) {
					scheduleScrollUp();
				}
			}
		};

		private Runnable scrollDownTask = new Runnable() {

			@Override
			public void run() {
				boolean b = false;
				try {
					if (dragHelper != null && dragHelper.container != null) {
						int margin = (int) ScreenUtil.convertDpToPixel(5.0F);
						try {
							int[] point1 = new int[2];
							dragHelper.container.getLocationOnScreen(point1);
							int[] point2 = new int[2];
							DraggableListView.this.getLocationOnScreen(point2);
							// Triples the step once the overlay's bottom, plus 5dp, reaches the
							// list's bottom edge on screen.
							if ((point1[1] + dragHelper.container.getHeight() + margin) >= (getHeight() + point2[1])) {
								b = true;
							}
						} catch (NoSuchMethodError e) {
							LogUtil.e(e);
						}
					}
				} catch (Throwable e) {
					LogUtil.e(e);
				}
				int step = scrollStep;
				if (b) {
					step = scrollStep * 3;
				}
				int listHeight = getHeight();
				int ref = pointToPosition(0, listHeight / 2);

				if (ref == AdapterView.INVALID_POSITION) {
					//we hit a divider or an invisible view, check somewhere else
					ref = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
				}
				View v = getChildAt(ref - getFirstVisiblePosition());

				if (v != null) {
					int pos = v.getTop();
					setSelectionFromTop(ref, pos - step);
				}
				if (autoScroll) {
					scheduleScrollDown();
				}
			}
		};

		public boolean isAutoScrollEnabled() {
			return autoScroll;
		}

		/**
		 * set viual item when start dragging
		 * 
		 * @param x
		 * @param y
		 * @param offsetY offset of the list to the screen
		 * @param view
		 */
		public void startDrag(int x, int y, int offsetY, View view) {
			// Stops any scroll chain left from an earlier drag before the new one starts.
			disableAutoScroll();
			lastX = x;
			lastY = y;
			prevY = y;
			this.offsetY = offsetY;
			grabOffset = y - view.getTop();
			viewHeight = view.getHeight();

			// Reads the adapter item at the outer startPosition, which must be set before this
			// call; a null item gets no overlay.
			FileItem item = (FileItem) getAdapter().getItem(startPosition);
			if (item != null) {
				// Shows no overlay for a finishing activity, since a window added to it would
				// outlive it.
				if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}

				int dragGap = (int) ScreenUtil.convertDpToPixel(3.0F);

				container = new LinearLayout(context);
				container.setOrientation(LinearLayout.VERTICAL);
				container.setGravity(Gravity.CENTER_HORIZONTAL);
				container.setPadding(dragGap, dragGap, dragGap, dragGap);
				if (lightTheme) {
					container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_black_line_border));
				} else {
					container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
				}

				imageView = new ImageView(context);
				LinearLayout.LayoutParams imageLp;
				// The thumbnail, APK icon or type icon is scaled to 40dp inside a 60dp frame;
				// failures, including out of memory, fall back to a fixed drag icon.
				int imageSize = (int) ScreenUtil.convertDpToPixel(context, 40.0F);
				try {
					if (item.thumbnail != null) {
						dragBitmap = Bitmap.createScaledBitmap(item.thumbnail, imageSize, imageSize, true);
					} else {
						if (item.apkIcon != null) {
							Bitmap org = ((BitmapDrawable) item.apkIcon).getBitmap();
							dragBitmap = Bitmap.createScaledBitmap(org, imageSize, imageSize, true);
						} else {
							dragBitmap = createDragIcon(item, imageSize, imageSize);
						}
					}
					imageView.setImageBitmap(dragBitmap);
				} catch (Exception e) {
					LogUtil.e(e);
					dragBitmap = null;
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
					DeviceUtil.SystemGc();
					dragBitmap = null;
				}
				if (dragBitmap == null) {
					imageView.setImageResource(R.drawable.drag_icon_60);
				}
				int frameSize = (int) ScreenUtil.convertDpToPixel(context, 60.0F);
				imageLp = new LinearLayout.LayoutParams(frameSize, frameSize);
				container.addView(imageView, imageLp);

				LinearLayout.LayoutParams textLp;
				TextView textView = new TextView(context);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setTextSize(12);
				textView.setMaxWidth(frameSize);
				textView.setMaxLines(1);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				if (item.name != null && item.name.length() > 0)
					textView.setText(item.name);
				textLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				container.addView(textView, textLp);

				layoutParams = new WindowManager.LayoutParams();
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				// The container has not been laid out yet, so its width is usually 0 and the image
				// size serves as the width estimate for centering.
				int width = container.getWidth() > 0 ? container.getWidth() : imageSize;
				layoutParams.x = x - width / 2;
				layoutParams.y = y - grabOffset + this.offsetY;
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				// Not focusable or touchable, so touches keep reaching the list underneath while
				// the overlay follows the finger.
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				layoutParams.format = PixelFormat.TRANSLUCENT;
				layoutParams.windowAnimations = 0;

				// If the window cannot be added, both view references are cleared so updates and
				// stopDrag skip it.
				try {
					windowManager.addView(container, layoutParams);
				} catch (Exception e) {
					LogUtil.e(e);
					container = null;
					imageView = null;
				}
				// Marks the offset from startDrag as current, so the first update keeps it.
				dragActive.set(true);
			}
		}

		/**
		 * automattically scroll after initial drag activity
		 */
		public void enableAutoScroll() {
			autoScroll = true;
		}

		public void scheduleScrollDown() {
			getHandler().postDelayed(scrollDownTask, 200);
		}

		public void scheduleScrollUp() {
			getHandler().postDelayed(scrollUpTask, 200);
		}

		public void disableAutoScroll() {
			autoScroll = false;
		}

		private Bitmap dragBitmap;

		/**
		 * removes the drag view from the WindowManager and releases its references
		 */
		public void stopDrag() {
			// A task already posted still runs once, but it does not post itself again.
			disableAutoScroll();
			// The view is removed only when imageView is set, which is only true after addView
			// succeeded.
			if (imageView != null) {
				windowManager.removeView(container);
				imageView.setImageDrawable(null);
				imageView = null;
			}
			if (dragBitmap != null) {
				dragBitmap = null;
			}
			container = null;
		}
	}

}
