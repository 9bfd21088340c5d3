/*
 * Runs on the UI thread after loading to restore a saved list position, passing the item index and
 * top offset to setSelectionFromTop. It then shows a message saying the view moved to the last
 * position, and schedules ScrollRestoreDelayedRunnable to apply the same values again.
 */
package org.test.flashtest.viewer.text.LongText;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtils;

class ScrollRestoreRunnable implements Runnable {
	final LineLoaderTask task;
	final int[] positions;

	ScrollRestoreRunnable(LineLoaderTask task, int[] positions) {
		this.task = task;
		this.positions = positions;
	}

	@Override
	public void run() {
		// Once the activity is finishing, neither the list nor the message is touched, and no
		// delayed restore is scheduled.
		if (ActivityUtils.isFinishing(this.task.state.text)) {
			return;
		}
		this.task.state.text.listView.setSelectionFromTop(this.positions[0], this.positions[1]);
		this.task.state.text.showMessage(this.task.state.text.getString(R.string.move_lastpos_automatically_when_open), false);

		// apply the same position once more after a short delay
		this.task.state.text.listView.postDelayed(new ScrollRestoreDelayedRunnable(this), 100L);
	}
}
