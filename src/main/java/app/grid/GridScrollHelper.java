/*
 * scrollTo jumps the grid to a position with setSelection. After 300 ms it checks whether the grid
 * still shows its first item, and if so repeats the jump every 100 ms, up to three retries.
 * Targets below position 5 get no retries. A non-zero top also registers a one-shot scroll
 * listener that smooth-scrolls by that many pixels. cancel stops any pending retries.
 */
package app.grid;

import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

/**
 * Scrolls a gridview to a target position, retrying while the grid is still at its first position.
 */
public class GridScrollHelper {
	private static final String TAG = "y";

	private GridView gridView;
	private int targetPosition = -1;
	private int targetTop = 0;
	private int retryCount = 0;
	private AtomicBoolean active = new AtomicBoolean(false);

	/**
	 * Bound to the Looper of the thread that creates this helper, so construction belongs on the
	 * UI thread.
	 */
	Handler handler = new Handler();

	Runnable scrollRunnable = new Runnable() {
		public void run() {
			try {
				if (active.get() == false)
					return;
				int position = targetPosition;
				int top = targetTop;
				// The post-increment lets counts 0, 1 and 2 through, so at most three retries
				// follow the first setSelection.
				if (retryCount++ > 2 || position < 5)
					return;

				if (gridView.getFirstVisiblePosition() == 0) {
					gridView.setSelection(position);

					if (targetPosition == position && targetTop == top) {
						handler.postDelayed(scrollRunnable, 100);
					}
				}
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}

	};

	public GridScrollHelper(GridView gridView) {
		this.gridView = gridView;
	}

	private void scheduleScroll(int position, int top) {
		try {
			retryCount = 0;

			targetPosition = position;
			targetTop = top;

			active.set(true);

			handler.removeCallbacks(scrollRunnable);
			gridView.setSelection(targetPosition);
			handler.postDelayed(scrollRunnable, 300);
		} catch (Exception e) {
			LogUtil.error(e);
		}
	}

	public void cancel() {
		try {
			active.set(false);
			handler.removeCallbacks(scrollRunnable);			
		} catch (Exception e) {
			LogUtil.error(e);
		}
	}

	public void scrollTo(final int position, final int top) {
		if (top != 0) {
			final ViewTreeObserver observer = gridView.getViewTreeObserver();
			observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				public void onScrollChanged() {					
					observer.removeOnScrollChangedListener(this);
					LogUtil.debug(TAG, "onScrollChanged");
					// Skips the offset if a later scrollTo changed targetTop before the first
					// scroll event arrived.
					if (top == targetTop)
						gridView.smoothScrollBy(top, 0);
				}
			});
		}

		scheduleScroll(position, top);
	}
}
