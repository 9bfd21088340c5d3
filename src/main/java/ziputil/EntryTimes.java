package ziputil;

import net.lingala.zip4j.model.FileHeader;

import java.io.File;

/** Gives an extracted file the modification time its zip entry holds. */
public class EntryTimes {

	public static void apply(FileHeader header, File file) {
		long time = header.getLastModifiedTimeEpoch();
		if (time > 0) {
			file.setLastModified(time);
		}
	}
}
