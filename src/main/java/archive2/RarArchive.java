package archive2;

import decorder.scapDec.UnRar;

import java.io.File;

/*
Rar file extraction program (unrar)
*/
public class RarArchive {

	private String archivePath; // archive file to extract
	public String destDir = ""; // destination for extracted files
	public int options = 0; // extraction flags
	/**
	 * This flag is separate from ArchiveBase's, so a RAR job does not block zip or 7-Zip jobs, and
	 * the reverse.
	 */
	protected static volatile boolean busy; // busy check

	private static synchronized boolean tryAcquire() {
		if (busy)
			return false;
		busy = true;
		return true;
	}

	private boolean canceled = false; // canceled
	public String password = "";

	/**
	 * Extract all files from the archive to the output directory.
	 * @return Extraction Status.
	 */
	public int extract() {
		int retCode;

		if (!tryAcquire())
			return 2;
		
		retCode = UnRar.extractRarTask(destDir, archivePath, password, options);

		// map native unrar codes to archive status codes
		int retCode2 = retCode;
		// For example, 22 becomes 20, 24 becomes 21, and 10 or 12 become 0 (success). Any other
		// code passes through unchanged.
		if (retCode == 22) {
			retCode2 = 20;
		} else if (retCode == 24) {
			retCode2 = 21;
		} else if (retCode == 12 || retCode == 10) {
			retCode2 = 0;
		}

		busy = false;
		return retCode2;
	}

	/**
	 * Extracts the selected files into the output directory.
	 * @param index
	 *            : entry indexes to extract.
	 * @return Extraction Status.
	 */
	public int extractSelected(long[] index) {
		int retCode;

		if (!tryAcquire())
			return 2;

		// index must be non-null; the whole array is passed with its length.
		retCode = UnRar.selArrExtractTask(destDir, archivePath, password, index, index.length);

		int retCode2 = retCode;
		// This is the same code mapping as in extract(): 22→20, 24→21, 10 and 12→0.
		if (retCode == 22) {
			retCode2 = 20;
		} else if (retCode == 24) {
			retCode2 = 21;
		} else if (retCode == 12 || retCode == 10) {
			retCode2 = 0;
		}

		busy = false;

		return retCode2;
	}

	public int list() {
		int retCode;

		if (!tryAcquire())
			return 2;

		retCode = UnRar.listRarTask(archivePath, password);

		int retCode2 = retCode;
		// This is the same code mapping as in extract(), applied to the listing result.
		if (retCode == 22) {
			retCode2 = 20;
		} else if (retCode == 24) {
			retCode2 = 21;
		} else if (retCode == 12 || retCode == 10) {
			retCode2 = 0;
		}

		busy = false;

		return retCode2;
	}

	public boolean setArchive(File file) {

		// This is refused while busy or when the path is not an existing regular file; the
		// previous path is then kept.
		if (busy || !file.exists() || !file.isFile())
			return false;

		archivePath = file.getAbsolutePath();

		return true;
	}
	public void setCancelled(boolean cancelled) {
		this.canceled = cancelled;
	}

}
