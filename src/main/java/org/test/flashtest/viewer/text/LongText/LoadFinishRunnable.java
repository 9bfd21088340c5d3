/*
 * Posted by the loader on the handler's thread when loading ends or fails; it publishes the final
 * line count and then notifies the viewer.
 */
package org.test.flashtest.viewer.text.LongText;

class LoadFinishRunnable implements Runnable {
	final LineLoaderTask task;

	LoadFinishRunnable(LineLoaderTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		this.task.state.text.updateLineCount(this.task.state.loadedLines);
		this.task.state.text.onLoadFinished();
	}
}
