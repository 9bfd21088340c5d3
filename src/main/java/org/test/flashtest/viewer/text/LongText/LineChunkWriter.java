package org.test.flashtest.viewer.text.LongText;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Collects up to 1000 lines and writes them as one chunk file in the layout BulkTextFile reads:
 * a little-endian int count, the total number of chars, count offsets, count lengths, then the
 * lines as UTF-16LE text.
 */
class LineChunkWriter {
	int count = 0;
	private final ArrayList<String> lines = new ArrayList<String>();
	private int totalChars = 0;

	void addLine(String line) {
		lines.add(line);
		totalChars += line.length();
		count++;
	}

	void clear() {
		lines.clear();
		totalChars = 0;
		count = 0;
	}

	void writeTo(File file) throws IOException {
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 16 * 1024);
		try {
			writeInt(out, count);
			writeInt(out, totalChars);
			int offset = 0;
			for (String line : lines) {
				writeInt(out, offset);
				offset += line.length();
			}
			for (String line : lines) {
				writeInt(out, line.length());
			}
			for (String line : lines) {
				out.write(line.getBytes("UTF-16LE"));
			}
		} finally {
			out.close();
		}
	}

	private static void writeInt(OutputStream out, int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 24) & 0xff);
	}
}
