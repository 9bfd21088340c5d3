package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;

import org.test.flashtest.util.LogUtil;

/*
7Zip file extraction program (7zip)
*/
public class SevenZipArchive extends ArchiveBase {

	private String archivePath; // archive file to extract
	public String destDir = ""; // destination for extracted files
	public int options = 0; // 7-zip extraction flags	
	private boolean overwrite = false; // overwrite mode
	public String password = "";
	
	/**
	 * Extract all files from the archive to the output directory.
	 * @return Extraction Status.
	 */
	public int extract() {

		int result;
		String target;

		// Returns 2 while any ArchiveBase subclass holds the shared flag; the native library is
		// not called.
		if (!acquireBusy())
			return 2;
		
		target = "-o" + destDir;
		
		if (password != null && password.length() > 0) {
			// From here target holds only the password switch, and the output switch is rebuilt
			// inline in the call.
			target = "-p" + password;
			result = Un7Zip.extract7ZipPasswordTask("x", target, "-o" + destDir, archivePath, modeDefault);			
		} else
			result = Un7Zip
					.extract7ZipTask("x", "-o" + destDir, archivePath, modeDefault);
		busy = false;
		return result;
	}

	/**
	 * Extracts the selected files into the output directory.
	 * @param index
	 *            : Zip entry indexes to extract.
	 * @param count
	 *            : extraction mode.
	 * @param defCharsetName
	 *            : charset name for zip entries.
	 * @return Extraction Status.
	 */
	public int extractSelected(long[] index, int count, String defCharsetName) {
		// Stays 2 if the native call overflows the stack, which is the same value as the busy
		// return.
		int result = 2;
		String target01 = "";
		String target02 = "";
		try {
			// A null password is normalised to empty so the later length checks cannot throw.
			if (password == null)
				password = "";
			if (password.length() > 0) {
				target01 = "-p" + password;
				// An unknown charset name throws here; the catch logs it and builds the same
				// argument with the default charset.
				target01.getBytes(defCharsetName);
			} else {
				target01 = "";
				target01.getBytes();
			}				

		} catch (Exception ex) {
			LogUtil.e(ex);
			if (password.length() > 0) {
				target01 = "-p" + password;
				target01.getBytes();
			} else {
				target01 = "";
				target01.getBytes();
			}
				
		}

		// The busy check comes after the arguments are prepared, so a busy call still normalises
		// the password.
		if (!acquireBusy())
			return 2;
		try {
			// modeSelect takes the charset-aware zip path. Any other count value is passed to the
			// native call as the mode.
			if (count == modeSelect) {
				target02 = "-o" + destDir;			
				if (password != null && password.length() > 0) {
					target01 = "-p" + password;
					// index must be non-null; its length is passed as the entry count.
					result = Un7Zip.selArrZipExtractTask("x", target01,
							target02, archivePath, defCharsetName, index, index.length);
				} else {
					target01 = "";
					result = Un7Zip.selArrZipExtractTask("x", target01,
							target02, archivePath, defCharsetName, index, index.length);

				}
			} else {
				target02 = "-o" + destDir;
				if (password != null && password.length() > 0) {
					target01 = "-p" + password;
					result = Un7Zip.selArrExtractTask("x", target01, target02,
							archivePath, count, index, index.length);
				} else {
					target01 = "";
					result = Un7Zip.selArrExtractTask("x", target01, target02,
							archivePath, count, index, index.length);
				}			
			}
		} catch (StackOverflowError e) {
			// The error is only logged, so busy is still cleared below and 2 is returned.
			LogUtil.e(e);
		}
		busy = false;

		return result;
	}

	/**
	 * List all files from the archive.
	 * @return Extraction Status.
	 */
	public int list(int mode) {

		if (!acquireBusy())
			return 2;
		
		// An empty string takes the place of the password switch.
		int result = Un7Zip.list7ZipTask("l", "", archivePath, mode);

		busy = false;
		return result;
	}

	public int listWithPassword(int mode, String pw) {
		if (!acquireBusy())
			return 2;
		int result = 0;

		// A null or empty pw is passed unchanged rather than as a "-p" switch.
		if (pw != null && pw.length() > 0) {
			result = Un7Zip.list7ZipTask("l", "-p" + pw, archivePath, mode);
		} else {
			result = Un7Zip.list7ZipTask("l", pw, archivePath, mode);
		}
							
		busy = false;
		return result;
	}
	
	/**
	 * List all Zip files from the archive.
	 * @return Extraction Status.
	 */
	public int listZip(String defCharsetName) {
		
		if (!acquireBusy())
			return 2;
		
		int result = Un7Zip.listZipTask("l", "", archivePath, defCharsetName);
		
		busy = false;
		return result;
	}

	/**
	 * Sets the archive path to extract.
	 * @return true on success.
	 */
	public boolean setArchive(File file) {

		// This is refused while busy so the path cannot change under a running job. A missing path
		// or a directory also keeps the previous path.
		if (busy || !file.exists() || !file.isFile())
			return false;

		archivePath = file.getAbsolutePath();
		return true;
	}

	/**
	 * @param overwrite
	 *            The overwrite to set.
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

}
