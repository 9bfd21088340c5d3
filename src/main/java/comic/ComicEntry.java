package comic;

import java.io.File;

/**
 * One row of the 7z/rar preview: name is the entry's full path in the archive (folders end with
 * "/"), path the part shown below the folder being browsed, with its size, time, info text, the
 * archive index it is extracted by (sortKey), and the preview's states (checked, locked for an
 * encrypted entry). The ".." row keeps the folder it leads back to as its parent path.
 */
public class ComicEntry {

	public String name = "";
	public String path = "";
	private String parentPath = "";
	public boolean folder;
	public boolean locked;
	public boolean checked;
	public long sizeBytes;
	public long packedSize;
	public String sizeText = "";
	public long timeValue;
	public String infoText = "";
	public long sortKey;
	/** -1 until the preview works it out from the path. */
	public int mediaType = -1;

	public ComicEntry() {
	}

	public ComicEntry(boolean folder, String name, String parentPath) {
		this.folder = folder;
		setName(name);
		this.parentPath = parentPath;
	}

	public void setName(String name) {
		this.name = name;
		this.path = name;
	}

	public String getFullPath() {
		return name;
	}

	public String getParentPath() {
		return parentPath;
	}

	/** The shown path becomes the name below base, without a folder's trailing "/". */
	public void setDisplayBase(String base) {
		String shown = name;
		if (base.length() > 0 && shown.startsWith(base)) {
			shown = shown.substring(base.length());
		}
		if (shown.endsWith(File.separator) && shown.length() > 1) {
			shown = shown.substring(0, shown.length() - 1);
		}
		this.path = shown;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isFile() {
		return !folder;
	}
}
