package entries;

import java.io.File;

/**
 * One entry of an archive as the previews and the comic viewer's 7z pages list it: its path in
 * the archive (folders end with "/"), the name shown under the folder being browsed, sizes,
 * date, CRC, the header index it was read from, and the states the screens keep on it (checked,
 * encrypted, extracted to the cache). A folder entry made up for a path without an entry of its
 * own, or the ".." row, has no header.
 */
public class ComicEntry {

	public String path = "";
	public String name = "";
	private String parentPath = "";
	public boolean directory;
	public long size;
	public long compressedSize;
	public String sizeText = "";
	public String dateText = "";
	public long crc;
	public int index;
	public boolean encrypted;
	public boolean extracted;
	public boolean checked;
	/** -1 until the screen works it out from the name. */
	public int mediaType = -1;

	public ComicEntry() {
	}

	public ComicEntry(boolean directory, String path, String parentPath) {
		this.directory = directory;
		setPath(path);
		setParentPath(parentPath);
	}

	public void setPath(String path) {
		this.path = path;
		this.name = path;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public String getParentPath() {
		return parentPath;
	}

	/** The shown name becomes the path below parentPath, without a folder's trailing "/". */
	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
		String shown = path;
		if (parentPath.length() > 0 && shown.startsWith(parentPath)) {
			shown = shown.substring(parentPath.length());
		}
		if (shown.endsWith(File.separator) && shown.length() > 1) {
			shown = shown.substring(0, shown.length() - 1);
		}
		this.name = shown;
	}

	/** Files can be checked for extraction; folders and the ".." row cannot. */
	public boolean isSelectable() {
		return !directory;
	}
}
