/*
 * Applies the saved list position a second time, 100 ms after ScrollRestoreRunnable. It reads the
 * same positions array and does nothing once the activity is finishing.
 */
package org.test.flashtest.viewer.text.LongText;

import org.test.flashtest.util.ActivityUtils;

class ScrollRestoreDelayedRunnable implements Runnable {
	final ScrollRestoreRunnable restore;

	ScrollRestoreDelayedRunnable(ScrollRestoreRunnable restore) {
		this.restore = restore;
	}

	@Override
	public void run() {
		if (ActivityUtils.isFinishing(this.restore.task.state.text)) {
			return;
		}
		// positions[0] is the row index and positions[1] its pixel offset from the list's top.
		this.restore.task.state.text.listView.setSelectionFromTop(this.restore.positions[0],
				this.restore.positions[1]);
	}
}
