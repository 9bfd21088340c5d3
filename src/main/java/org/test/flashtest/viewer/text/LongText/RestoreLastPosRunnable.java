/*
 * On the UI thread, scrolls the list to a saved row and pixel offset, tells the user the last
 * position was restored, and schedules a second identical scroll 100 ms later.
 */
package org.test.flashtest.viewer.text.LongText;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;

class RestoreLastPosRunnable implements Runnable {
	final SplitLoadTask task;
	/**
	 * Two values: the row index, then its offset from the top of the list.
	 */
	final int[] position;

	RestoreLastPosRunnable(SplitLoadTask task, int[] position) {
		this.task = task;
		this.position = position;
	}

	@Override
	public void run() {
		if (ActivityUtil.isActivityDestroyed(task.loader.activity) == true)
			return;

		task.loader.activity.listView.setSelectionFromTop(position[0], position[1]);
		task.loader.activity.showToast(task.loader.activity.getString(R.string.move_lastpos_automatically_when_open), false);
		task.loader.activity.listView.postDelayed(new RestoreLastPosDelayedRunnable(this), 100L);
	}
}
