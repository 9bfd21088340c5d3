package listeners;

import app.archive.ExtractCallback;

import decorder.scapDec.UnEgg;

import org.test.flashtest.serviceback.UnZipTask;
import org.test.flashtest.serviceback.data.UnZipWork;

/** Progress of a work that UnEgg extracts (alz, egg); a cancelled work cancels UnEgg's task. */
public class AlzProgressListener implements ExtractCallback {

	private final UnZipWork task;
	private final UnZipTask.ExtractWorker worker;

	public AlzProgressListener(UnZipWork task, UnZipTask.ExtractWorker worker) {
		this.task = task;
		this.worker = worker;
	}

	@Override
	public void onFileStart(String name) {
		task.currentName = name;
		task.currentIndex++;
		task.totalBytes = 100;
		task.doneBytes = 0;
		publish();
	}

	@Override
	public void onProgress(int progress) {
		task.doneBytes = progress;
		publish();
	}

	@Override
	public void onFileDone(String name) {
		task.doneBytes = task.totalBytes;
		publish();
	}

	private void publish() {
		worker.publishProgress(task.totalBytes, task.doneBytes, task.totalCount, task.currentIndex);
		if (task.cancelled) {
			UnEgg.cancelTask();
		}
	}
}
