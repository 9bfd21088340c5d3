package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.LogUtil;

/*
Native zip file extraction program (7zip)
*/
public class ZipArchive extends ArchiveBase implements Runnable {

	private String archivePath; // archive file to extract
	public String destDir = ""; // destination for extracted files
	public int progress = 0; // overall extraction progress
	public int options = 0; // extraction flags
	private boolean verbose = false;
	public String password = "";
	public String charset = "UTF-8";
	
	
	/**
	 * Extract all files from the archive to the output directory.
	 * @return Extraction Status.
	 */
	public int extract() {
		if (!acquireBusy())
			return 2;
		
		// report progress on a separate thread while the native call runs
		Thread error = new Thread(this);
		// The thread polls for as long as the shared busy flag stays set.
		error.start();
		
		try {
			if (password != null && password.length() > 0)
				return Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + destDir, archivePath, charset);
	        else
	        	return Un7Zip.extractZipTask("x", "-o" + destDir, archivePath, charset);
		} finally {
			// This also runs when the native call throws, so the progress loop always ends, within
			// one 2-second sleep.
			busy = false;
		}

	}

	
	public boolean setArchive(File file) {
		if (busy ||  !file.exists() || !file.isFile()) {	
			return false;
		}	
		
		archivePath = file.getAbsolutePath();	
		return true;
	}

	@Override
	public void run() {
		// Starts at -1 so the first reading is forwarded unless it is itself -1.
		int lastProgress = -1;
		while (busy) {
			try {
				int pbar = Un7Zip.getProgressValue();
				
				// Only changed values are forwarded, to avoid repeated updates every 2 seconds.
				if (pbar != lastProgress) {
					Un7Zip.onProgressUpdate(pbar);
					lastProgress = pbar;
				}
				// Exceptions and errors are logged and polling continues until busy clears.
				Thread.sleep(2000L);
			} catch (Exception ex) {
				LogUtil.e(ex);
			} catch (Error ex) {
				LogUtil.e(ex);
			}
		}
	}

}
