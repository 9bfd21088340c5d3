package zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zipentry.ArchiveEntry;

/** A zip opened for reading entries one at a time (the comic viewer's pages), through zip4j. */
public class ArchiveCallback {

	private final ZipFile zipFile;

	public ArchiveCallback(File file) {
		zipFile = new ZipFile(file);
	}

	public boolean isEncrypted() throws IOException {
		return zipFile.isEncrypted();
	}

	public List<ArchiveEntry> getEntries() throws IOException {
		List<ArchiveEntry> list = new ArrayList<ArchiveEntry>();
		for (FileHeader h : zipFile.getFileHeaders()) {
			list.add(new ArchiveEntry(h));
		}
		return list;
	}

	public void extractEntry(ArchiveEntry entry, OutputStream out) throws IOException {
		try (InputStream in = zipFile.getInputStream(entry.getHeader())) {
			byte[] buf = new byte[16 * 1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		}
	}

	public void close() throws IOException {
		zipFile.close();
	}
}
