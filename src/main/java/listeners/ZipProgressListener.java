package listeners;

import org.test.flashtest.serviceback.UnZipTask;
import org.test.flashtest.serviceback.data.UnZipWork;

/** Progress of a work that Un7Zip extracts; see SevenZipProgressListener. */
public class ZipProgressListener extends SevenZipProgressListener {

	public ZipProgressListener(UnZipWork task, UnZipTask.ExtractWorker worker, Object archive) {
		super(task, worker, archive);
	}
}
