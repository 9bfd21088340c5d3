package listeners;

import org.test.flashtest.serviceback.UnZipTask;
import org.test.flashtest.serviceback.data.UnZipWork;

/** Progress of a work that Un7Zip extracts; see SevenZipProgressListener. */
public class ZipArchiveListener extends SevenZipProgressListener {

	public ZipArchiveListener(UnZipWork task, UnZipTask.ExtractWorker worker, Object archive) {
		super(task, worker, archive);
	}
}
