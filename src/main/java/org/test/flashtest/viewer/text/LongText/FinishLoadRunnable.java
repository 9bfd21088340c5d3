/*
 * Posted when splitting ends; it shows the page at the final line count, then tells the activity
 * the file is loaded.
 */
package org.test.flashtest.viewer.text.LongText;

class FinishLoadRunnable implements Runnable {
	final SplitLoadTask splitLoadTask;

	FinishLoadRunnable(SplitLoadTask splitLoadTask) {
		this.splitLoadTask = splitLoadTask;
	}

	@Override
	public void run() {
		splitLoadTask.loader.activity.showPage(splitLoadTask.loader.lineCount);
		splitLoadTask.loader.activity.onFileLoaded();
	}
}
