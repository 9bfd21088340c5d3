/*
 * Holds one file's listing data, read from the File at construction, and sorts by name ignoring
 * case.
 */
package app.filelist;

import java.io.File;

public class FileEntry implements Comparable {
	public String info;
	public int index;
	public int level;
	public int flags;
	public File file;
	public String name;
	public boolean directory;
	public long size;
	public long modifiedTime;
	public double ratio;
	public String label;
	public boolean hidden;
	public boolean checked;
	public boolean marked;
	public boolean selected = false;
	public boolean locked;
	public int rank;
	public int iconRes = 0;
	public int viewType = 0;

	/**
	 * Reads the file system once: directories get size -1 and files get their length, and later
	 * changes to the file are not reflected.
	 */
	public FileEntry(File f) {
		file = f;
		name = f.getName();
		if ((directory = f.isDirectory()))
			size = -1;
		else
			size = file.length();

		modifiedTime = file.lastModified();
		ratio = -1;
		label = "";
		hidden = false;
		checked = false;
		marked = false;
		locked = false;
		rank = 0;
	}

	public int compareByName(FileEntry entry) {
		return name.compareToIgnoreCase(entry.getName());
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	public String toString() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Casts its argument, so comparing with anything other than a FileEntry throws
	 * ClassCastException.
	 */
	public int compareTo(Object object) {
		return compareByName((FileEntry) object);
	}
}
