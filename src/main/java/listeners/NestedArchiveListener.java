package listeners;

import archive2.ZipFileExtractor;

import java.io.File;

import org.test.flashtest.serviceback.UnZipTask;
import org.test.flashtest.serviceback.data.UnZipWork;

/** Progress of a work that Un7Zip extracts; see SevenZipProgressListener. */
public class NestedArchiveListener extends SevenZipProgressListener {

	public NestedArchiveListener(UnZipWork task, UnZipTask.ExtractWorker worker, Object archive) {
		super(task, worker, archive);
	}

	/** The first file started is the inner archive (the tar of a tar.bz2) that the work extracts next. */
	@Override
	public void onFileStart(String fileName) {
		super.onFileStart(fileName);
		ZipFileExtractor zip = (ZipFileExtractor) archive;
		if (fileName != null && fileName.length() > 0 && zip.getFile() == null) {
			zip.setFile(new File(zip.destDir, fileName));
		}
	}
}
