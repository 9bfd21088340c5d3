/*
 * Posted after each 1000-line chunk is written, so the viewer's line count follows the loader's
 * progress.
 */
package org.test.flashtest.viewer.text.LongText;

class PageRefreshRunnable implements Runnable {
	final LineLoaderTask task;

	PageRefreshRunnable(LineLoaderTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		this.task.state.text.updateLineCount(this.task.state.loadedLines);
	}
}
