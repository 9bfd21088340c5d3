/*
 * Reads a whole file of segmented text into memory and serves segments by index. The file begins
 * with two little-endian ints, count and then secondCount, followed by count start offsets, count
 * lengths, and the rest decoded as UTF-16LE text. Offsets and lengths index characters of that
 * decoded text, not bytes. loadSegment points a TextSegment at one of these ranges over the single
 * shared string.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.log.Logger;
import org.test.flashtest.util.LogUtil;

public class BulkTextFile {

	static final Logger LOG = new Logger("BulkText");

	int count;
	int fileId;
	String text;
	int secondCount;
	int[] offsets;
	int[] lengths;

	/**
	 * Little-endian: bytes 01 00 00 00 give 1, and 00 01 00 00 give 256.
	 */
	static final int readInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	BulkTextFile(int fileId, File f) {
		try {
			this.fileId = fileId;
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			FileInputStream input = new FileInputStream(f);
			try {
				byte[] buffer = new byte[16 * 1024];
				int len;
				while ((len = input.read(buffer, 0, buffer.length)) != -1) {
					byteOut.write(buffer, 0, len);
				}
			} finally {
				input.close();
			}
			byte[] b = byteOut.toByteArray();
			int off = 0;
			this.count = readInt(b, off);
			off += 4;
			this.secondCount = readInt(b, off);
			off += 4;
			this.offsets = new int[this.count];
			this.lengths = new int[this.count];
			for (int i = 0; i < this.count; i++) {
				this.offsets[i] = readInt(b, off);
				off += 4;
			}
			for (int i = 0; i < this.count; i++) {
				this.lengths[i] = readInt(b, off);
				off += 4;
			}
			this.text = new String(b, off, b.length - off, "UTF-16LE");
		} catch (Exception e) {
			LogUtil.e(e);
			this.count = 0;
		}
	}

	/**
	 * Position is not range-checked here, and the segment holds a reference to the whole text
	 * string rather than its own copy.
	 */
	void loadSegment(TextSegment segment, int position) {
		segment.start = this.offsets[position];
		segment.length = this.lengths[position];
		segment.text = this.text;
	}

	/**
	 * CharSequence view over a range of a shared string; subSequence returns another view over the
	 * same string without copying characters.
	 */
	static class TextSegment implements CharSequence {
		int start;
		int length;
		String text;

		@Override
		public char charAt(int position) {
			return this.text.charAt(this.start + position);
		}

		@Override
		public int length() {
			return this.length;
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			TextSegment s = new TextSegment();
			s.text = this.text;
			s.start = this.start + start;
			s.length = end - start;
			return s;
		}

		/**
		 * An out-of-range view yields an empty string instead of throwing.
		 */
		@Override
		public String toString() {
			if (this.start < 0 || this.start >= this.text.length() || this.start + this.length > this.text.length()) {
				return "";
			}
			return this.text.substring(this.start, this.start + this.length);
		}
	}

}
