package zipentry;

import net.lingala.zip4j.model.FileHeader;

/**
 * An entry of a zip read through zip.ArchiveCallback, with the cache state the comic viewer keeps
 * on it (whether it was written out, and under which cache name).
 */
public class ArchiveEntry {

	final FileHeader header;
	public boolean cached;
	public String cacheName;

	public ArchiveEntry(FileHeader header) {
		this.header = header;
	}

	public String getName() {
		return header.getFileName();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	/** An entry without a name cannot be shown or written. */
	public boolean isValid() {
		return header.getFileName() != null && header.getFileName().length() > 0;
	}

	/** The name is stored as UTF-8 (the entry's flag says so). */
	public boolean isUnicode() {
		return header.isFileNameUTF8Encoded();
	}

	public String getUnicodeName() {
		return header.getFileName();
	}

	public FileHeader getHeader() {
		return header;
	}
}
