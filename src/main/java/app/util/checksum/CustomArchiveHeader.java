package app.util.checksum;

import customarchive.CustomArchiveEntry;
import customarchive.CustomArchiveInput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Counts the entries of an LHA (.lzh) archive by walking its headers. */
public class CustomArchiveHeader {

	private final CustomArchiveInput input;

	public CustomArchiveHeader(File file) throws IOException {
		input = new CustomArchiveInput(new FileInputStream(file));
	}

	public int getEntryCount() throws IOException {
		int n = 0;
		for (CustomArchiveEntry e; (e = input.getNextEntry()) != null;) {
			n++;
		}
		return n;
	}

	public void close() throws IOException {
		input.close();
	}
}
