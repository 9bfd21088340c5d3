/*
 * Posted after each full 1000-line chunk, so the view shows the lines counted so far.
 */
package org.test.flashtest.viewer.text.LongText;

class UpdateViewRunnable implements Runnable {
	final SplitLoadTask splitLoadTask;

	UpdateViewRunnable(SplitLoadTask splitLoadTask) {
		this.splitLoadTask = splitLoadTask;
	}

	@Override
	public void run() {
		splitLoadTask.loader.activity.showPage(splitLoadTask.loader.lineCount);
	}
}
