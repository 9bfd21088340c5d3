package listeners;

import decorder.scapDec.UnRar;

import org.test.flashtest.serviceback.UnZipTask;
import org.test.flashtest.serviceback.data.UnZipWork;

/** Progress of a work that UnRar extracts; a cancelled work cancels UnRar's task. */
public class RarProgressListener extends SevenZipProgressListener {

	public RarProgressListener(UnZipWork task, UnZipTask unZipTask, UnZipTask.ExtractWorker worker, Object archive) {
		super(task, worker, archive);
	}

	@Override
	protected void checkCancel() {
		if (task.cancelled) {
			UnRar.cancelTask();
		}
	}
}
