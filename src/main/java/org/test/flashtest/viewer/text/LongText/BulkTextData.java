/*
 * Loads one block of a long text from a file and exposes each of its lines as a view into one
 * shared string. The constructor reads the whole file, decodes a little-endian header of line
 * count and total chars, then two parallel tables of line offsets and lengths, and decodes the
 * remaining bytes as the text. fillSlice points a caller's TextSlice at one line without copying
 * characters. If reading or parsing fails, lineCount is reset to 0.
 */
package org.test.flashtest.viewer.text.LongText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import app.log.Logger;
import org.test.flashtest.util.LogUtil;

public class BulkTextData {
    static final Logger LOG = new Logger("BulkText");

    int blockIndex;
    /**
     * Char positions into text, one per line, used as TextSlice.start.
     */
    int[] offsets;
    int[] lengths;
    int lineCount;
    int totalChars;
    String text;

    // block file layout: line count, total chars, line offsets, line lengths, then UTF-16LE text
    BulkTextData(int blkIndex, File blockFile) {
        try {
            blockIndex = blkIndex;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(blockFile);
            try {
                byte[] buf = new byte[16 * 1024];
                int len;
                while ((len = fis.read(buf, 0, buf.length)) != -1) {
                    baos.write(buf, 0, len);
                }
            } finally {
                fis.close();
            }

            byte[] data = baos.toByteArray();

            lineCount = readInt(data, 0);
            totalChars = readInt(data, 4);

            offsets = new int[lineCount];
            lengths = new int[lineCount];

            // The header takes 8 bytes, so the offset table starts at byte 8; with lineCount 3,
            // lengths start at 20 and the text at 32.
            int off = 8;
            for (int i = 0; i < lineCount; i++) {
                offsets[i] = (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8)
                        | ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24);
                off += 4;
            }

            for (int i = 0; i < lineCount; i++) {
                lengths[i] = (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8)
                        | ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 24);
                off += 4;
            }

            // The text runs to the end of the file; totalChars is not used to bound it.
            text = new String(data, off, data.length - off, "UTF-16LE");
        } catch (Exception e) {
            LogUtil.logError(e);
            // With lineCount 0, callers see the block as holding no lines, while the arrays or
            // text may still be null.
            lineCount = 0;
        }
    }

    // reads a little-endian 32-bit int
    final static int readInt(byte[] data, int off) {
        return (data[off] & 0xFF) | ((data[off + 1] & 0xFF) << 8) | ((data[off + 2] & 0xFF) << 16)
                | ((data[off + 3] & 0xFF) << 24);
    }

    /**
     * pos must be in [0, lineCount); this overwrites the caller's slice instead of allocating a
     * new one.
     */
    void fillSlice(TextSlice out, int pos) {
        out.start = offsets[pos];
        out.length = lengths[pos];
        out.source = text;
    }

    static class TextSlice implements CharSequence {

        int start;
        int length;
        String source;

        @Override
        public char charAt(int index) {
            return source.charAt(start + index);
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            TextSlice out = new TextSlice();
            out.source = this.source;
            // Indexes are relative to this slice, so a slice starting at 10 with subSequence(2, 5)
            // covers source chars 12 to 14.
            out.start = this.start + start;
            out.length = end - start;
            return out;
        }

        @Override
        public String toString() {
            // An out-of-range slice yields an empty string here, while charAt does no such check.
            if (start < 0 || start >= source.length() || (start + length) > source.length()) {
                return "";
            }
            return source.substring(start, start + length);
        }

        @Override
        public int length() {
            return length;
        }
    }
}
