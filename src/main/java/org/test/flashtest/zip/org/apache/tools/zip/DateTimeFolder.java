package org.test.flashtest.zip.org.apache.tools.zip;

import java.io.File;

/**
 * A folder made while extracting, with the time of the entry it was made for. Extracting files
 * into a folder changes its time, so the extractors keep these (up to MAX_FOLDERS of them), sort
 * them and set each folder's time once all entries are out.
 */
public class DateTimeFolder implements Comparable<DateTimeFolder> {

	/** The most folders an extractor keeps. */
	public static final int MAX_FOLDERS = 5000;

	private final int index;
	private final long time;
	private final File folder;

	public DateTimeFolder(int index, long time, File folder) {
		this.index = index;
		this.time = time;
		this.folder = folder;
	}

	public void applyLastModified() {
		if (time > 0 && folder != null && folder.isDirectory()) {
			folder.setLastModified(time);
		}
	}

	@Override
	public int compareTo(DateTimeFolder other) {
		return Integer.compare(index, other.index);
	}
}
