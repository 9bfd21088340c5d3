/*
 * Background task that reads the text through the shared reader and writes it into chunkDir as
 * numbered files of 1000 lines. After each chunk it posts a line-count update to the handler, and
 * at the end it posts a finish callback and marks loading complete. The volatile cancelled flag is
 * checked before each line. When scrolling is enabled, a saved position is restored on the UI
 * thread.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;

import app.filedata.ViewerSettings;
import task.CancellableTask;

class LineLoaderTask extends CancellableTask {
	final ActText.ReadLoaderState state;

	volatile boolean cancelled = false;

	LineLoaderTask(ActText.ReadLoaderState state) {
		super();
		this.state = state;
	}

	@Override
	public void run() {
		boolean out = false;
		// the "lno" extra is consumed once and turns off restoring the last position
		if (this.state.text.startIntent != null) {
			String lno = "lno";
			out = this.state.text.startIntent.hasExtra(lno);
			if (out) this.state.text.startIntent.removeExtra(lno);
		}
		try {
			int[] position = new int[2];
			if (ViewerSettings.getInstance().scrollEnabled && !out) {
				this.state.text.loadLastPosition(position);
			}
			int i = 0;
			// These lines were loaded in an earlier run, so they are skipped, and i keeps counting
			// from loadedLines.
			for (; (!this.cancelled) && i < this.state.loadedLines; i++) {
				this.state.reader.readLine();
			}
			TextChunkWriter textChunkWriter = new TextChunkWriter();
			for (; !(this.cancelled);) {
				String line = this.state.reader.readLine();
				if (line == null) break;
				textChunkWriter.addLine(line);
				if (textChunkWriter.lineCount == 1000) {
					textChunkWriter.saveTo(new File(this.state.text.chunkDir, String.format("%d", new Object[] { Integer.valueOf(i / 1000) })));
					textChunkWriter.clear();
					this.state.loadedLines = (i + 1);
					this.state.text.handler.post(new PageRefreshRunnable(this));
				}
				i++;
			}
			if (!this.cancelled) {
				if (textChunkWriter.lineCount > 0) {
					// i has already moved past the last line, so (i - 1) picks that line's chunk;
					// with 2500 lines, i is 2500 and the file is named "2".
					textChunkWriter.saveTo(new File(this.state.text.chunkDir, String.format("%d", Integer.valueOf((i - 1) / 1000))));
					textChunkWriter.clear();
				}
				this.state.loadedLines = i;
				this.state.loadDone = true;
				this.state.text.handler.post(new LoadFinishRunnable(this));

				// out is reused here to mean that a non-zero saved position was loaded.
				out = (position[0] > 0) || (position[1] > 0);
				if ((ViewerSettings.getInstance().scrollEnabled) && (out) && (!ActivityUtils.isFinishing(this.state.text))) {
					this.state.text.runOnUiThread(new ScrollRestoreRunnable(this, position));
				}
				this.state.text.loadCompleted.set(true);
				this.state.text.loadCompletedTime = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			LogUtil.logError(ex);
			if (!this.cancelled) {
				this.state.loadDone = true;
				this.state.text.handler.post(new LoadFinishRunnable(this));
			}
		} catch (OutOfMemoryError e) {
			LogUtil.logError(e);
			this.state.text.showMessage(this.state.text.getString(R.string.error_outof_memory_textviewer), false);
			DeviceUtil.freeMemory();
		} finally {
			DeviceUtil.freeMemory();
		}
	}

	@Override
	public void cancel() {
		this.cancelled = true;
	}
}
