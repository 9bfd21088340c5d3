package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.LogUtil;

/*
Native zip file extraction program (7zip)
*/
public class ZipFileExtractor extends ArchiveBase implements Runnable {

	private String archivePath; // archive file to extract
	private File file;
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
		error.start();
		
		try {
			if (password != null && password.length() > 0) {
				return Un7Zip.extractZipPassword2Task("x", "-p" + password, "-o" + destDir, archivePath, charset);
	        } else {
	        	return Un7Zip.extractZipTask("x", "-o" + destDir, archivePath, charset);
	        }
		} finally {
			// Clearing busy also stops the progress thread started above, within one 2-second
			// sleep.
			busy = false;
		}

	}

	
	/**
	 * The path is stored before the existence check, so a missing path still replaces the old one
	 * while false is returned.
	 */
	public boolean setArchivePath(String archivePath) {
		if (busy) {	
			return false;
		}	
		
		this.archivePath = archivePath;	
		
		File file = new File(this.archivePath);
	    if (file.exists() && file.isFile()) {
	       return true;
	    }
		
		return false;
	}


	public File getFile() {
		return file;
	}


	public void setFile(File file) {
		this.file = file;
	}


	@Override
	public void run() {
		int lastProgress = -1;
		// Loops on the shared flag, so any ArchiveBase job keeps this thread polling.
		while (busy) {
			try {
				int pbar = Un7Zip.getProgressValue();
				
				// Only changed progress values are forwarded.
				if (pbar != lastProgress) {
					Un7Zip.onProgressUpdate(pbar);
					lastProgress = pbar;
				}
				// Exceptions and errors are logged without leaving the loop.
				Thread.sleep(2000L);
			} catch (Exception ex) {
				LogUtil.e(ex);
			} catch (Error ex) {
				LogUtil.e(ex);
			}
		}
	}

}
