/*
 * Background thread that reads the text file line by line and writes it into cache files of 1000
 * lines each, named by chunk number. After each full chunk it publishes the new line count and
 * posts a view update; at the end it flushes the partial chunk, marks the loader finished, posts
 * the final page and restores any saved reading position. cancel only sets a flag, checked before
 * every line read.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;

import app.log.AbortableThread;

import settings.AppSettings;

class SplitLoadTask extends AbortableThread {
	final ActText.SplitLoader loader;
	volatile boolean cancelled = false;

	SplitLoadTask(ActText.SplitLoader loader) {
		this.loader = loader;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		boolean hasLNO = false;

		try {
			// A line-number extra means the caller chose a position, so the saved position is not
			// loaded; the extra is removed, so a later run of this task loads the saved position.
			if (loader.activity.intent != null && loader.activity.intent.hasExtra("lno")) {
				hasLNO = true;
				loader.activity.intent.removeExtra("lno");
			} else {
				hasLNO = false;
			}

			int[] position = new int[] { 0, 0 };
			try {
				if (AppSettings.getInstance().moveLastPos && hasLNO == false) {
					loader.activity.loadLastPosition(position);
				}

				// Skip the lines already split, then write the rest into chunk files of 1000 lines
				int lineNum = 0;
				while (cancelled == false) {
					// The first loader.lineCount lines are read and dropped, so lineNum starts at
					// that count.
					if (lineNum >= loader.lineCount)
						break;
					loader.reader.readLine();
					lineNum++;
				}

				LineChunkWriter chunkwriter = new LineChunkWriter();

				while (cancelled == false) {
					String line = loader.reader.readLine();
					if (line == null)
						break;
					chunkwriter.addLine(line);
					lineNum++;

					if (chunkwriter.count == 1000) {
						File chunkFile = new File(loader.activity.cacheDir, String.format("%d", (lineNum - 1) / 1000));
						chunkwriter.writeTo(chunkFile);
						chunkwriter.clear();
						loader.lineCount = lineNum;
						loader.activity.handler.post(new UpdateViewRunnable(this));
					}
				}

				if (cancelled == false) {
					if (chunkwriter.count > 0) {
						// With 2500 lines in all, the final partial chunk gets index 2499 / 1000 =
						// 2.
						File chunkFile = new File(loader.activity.cacheDir, String.format("%d", (lineNum - 1) / 1000));
						chunkwriter.writeTo(chunkFile);
						chunkwriter.clear();
					}
					loader.lineCount = lineNum;
					loader.finished = true;

					loader.activity.handler.post(new FinishLoadRunnable(this));
					if (AppSettings.getInstance().moveLastPos && (position[0] > 0 || position[1] > 0)
							&& ActivityUtil.isActivityDestroyed(loader.activity) == false) {
						loader.activity.runOnUiThread(new RestoreLastPosRunnable(this, position));
					}
					loader.activity.loaded.set(true);
					loader.activity.lastLoadTime = System.currentTimeMillis();
				}

			} catch (Exception e) {
				LogUtil.e(e);
				// After an error the lines written so far are still shown as a finished load
				// unless the task was cancelled; lastLoadTime is not updated on this path.
				if (cancelled == false) {
					loader.finished = true;
					loader.activity.handler.post(new FinishLoadRunnable(this));
					loader.activity.loaded.set(true);
				}
			} catch (OutOfMemoryError e) {
				// An out-of-memory error only shows a message; the loader is not marked finished.
				LogUtil.e(e);
				loader.activity.showToast(loader.activity.getString(R.string.error_outof_memory_textviewer), false);
				DeviceUtil.SystemGc();
			}
		} finally {
			DeviceUtil.SystemGc();
		}
	}

}
