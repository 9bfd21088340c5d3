/*
 * Runs 100 ms after the first restore and applies the same saved row and top offset again; it does
 * nothing once the activity is destroyed.
 */
package org.test.flashtest.viewer.text.LongText;

import org.test.flashtest.util.ActivityUtil;

class RestoreLastPosDelayedRunnable implements Runnable {
	final RestoreLastPosRunnable restoreRunnable;

	RestoreLastPosDelayedRunnable(RestoreLastPosRunnable restoreRunnable) {
		this.restoreRunnable = restoreRunnable;
	}

	@Override
	public void run() {
		if (ActivityUtil.isActivityDestroyed(restoreRunnable.task.loader.activity) == true)
			return;

		restoreRunnable.task.loader.activity.listView.setSelectionFromTop(restoreRunnable.position[0], restoreRunnable.position[1]);
	}
}
