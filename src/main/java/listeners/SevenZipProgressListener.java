package listeners;

import decorder.scapDec.Un7Zip;

import org.test.flashtest.serviceback.UnZipTask;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * Carries a native extraction's callbacks into the work's counters: each file started counts
 * one and restarts the per-file percent (totalBytes 100), and every callback publishes the
 * progress. Once the work is cancelled, the next callback cancels the native task.
 */
public class SevenZipProgressListener implements ISevenNotify {

	protected final UnZipWork task;
	protected final UnZipTask.ExtractWorker worker;
	protected final Object archive;

	public SevenZipProgressListener(UnZipWork task, UnZipTask.ExtractWorker worker, Object archive) {
		this.task = task;
		this.worker = worker;
		this.archive = archive;
	}

	@Override
	public void onFilesListed(String[] fileNames) {
		if (fileNames != null) {
			task.totalCount = fileNames.length;
		}
	}

	@Override
	public void onFileStart(String fileName) {
		task.currentName = fileName;
		task.currentIndex++;
		if (task.totalCount < task.currentIndex) {
			task.totalCount = task.currentIndex;
		}
		task.totalBytes = 100;
		task.doneBytes = 0;
		publish();
	}

	@Override
	public void onProgress(int percent) {
		task.doneBytes = percent;
		publish();
	}

	@Override
	public void onFileEnd(String fileName) {
		task.doneBytes = task.totalBytes;
		publish();
	}

	/** Un7Zip and UnRar pass the archive's entry count here (onTotalFileCnt) before the first file. */
	@Override
	public void onError(int errorCode) {
		task.totalCount = errorCode;
		checkCancel();
	}

	protected void publish() {
		worker.publishProgress(task.totalBytes, task.doneBytes, task.totalCount, task.currentIndex);
		checkCancel();
	}

	protected void checkCancel() {
		if (task.cancelled) {
			Un7Zip.cancelTask();
		}
	}
}
