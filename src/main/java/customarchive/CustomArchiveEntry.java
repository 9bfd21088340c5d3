package customarchive;

/**
 * One entry of an LHA (.lzh) archive, as CustomArchiveInput reads its header: the file name,
 * the folder it stands in (with '/' between folders, empty at the top), the method (-lh0-,
 * -lh5-, -lh6-, -lh7-) and sizes. Names are decoded in charset, which the extractor sets.
 */
public class CustomArchiveEntry {

	public static String charset = "UTF-8";

	String name = "";
	String path = "";
	String method;
	long packedSize;
	long size;
	long time;
	boolean directory;

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public long getTime() {
		return time;
	}

	public boolean isDirectory() {
		return directory;
	}
}
