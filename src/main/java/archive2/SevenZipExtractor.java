package archive2;

import decorder.scapDec.Un7Zip;

import java.io.File;

/*
7Zip file extraction program (7zip)
*/
public class SevenZipExtractor extends ArchiveBase {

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

		if (!acquireBusy())
			return 2;
		
		target = "-o" + destDir;
		
		if (password != null && password.length() > 0) {
			// target is replaced by the password switch; the output switch is passed separately.
			target = "-p" + password;
			// modeFlat names a rar or self-extracting archive; "x" keeps the entries' folders.
			result = Un7Zip.extract7ZipPasswordTask("x", target, "-o" + destDir, archivePath, modeFlat);			
		} else
			result = Un7Zip
					.extract7ZipTask("x", "-o" + destDir, archivePath, modeFlat);
		busy = false;
		return result;
	}

	/**
	 * Sets the archive path to extract.
	 * @return true on success.
	 */
	public boolean setArchive(File file) {

		// This is refused while busy or for a missing path or a directory.
		if (busy || !file.exists() || !file.isFile())
			return false;

		archivePath = file.getAbsolutePath();
		return true;
	}
}
