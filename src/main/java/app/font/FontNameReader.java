/*
 * Reads a font's name record: it checks the scaler type, walks the table directory, loads the name
 * table whole and decodes name ID 4 records by platform. The RandomAccessFile lives in a field
 * shared by the read helpers and is opened and closed within each readFontName call. An
 * IOException, an unopenable file or an empty result gives null.
 */
package app.font;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.test.flashtest.util.LogUtil;

class FontNameReader {

  public final short ZERO = 0;
  public final short ONE = 1;
  public final short TWO = 2;
  public final short THREE = 3;

  private RandomAccessFile file = null;

  private int readShortAt(byte[] data, int offset) {
    return (((int) data[offset]) & 0xff) << 8 | (((int) data[offset + 1]) & 0xff);
  }

  private void readFully(byte[] data) throws IOException {
    if (file.read(data) != data.length)
      throw new IOException();
  }

  private int readByte() throws IOException {
    // Reads are big-endian; at end of file read() returns -1, which the mask turns into 255
    // instead of an error.
    return file.read() & 0xff;
  }

  private int readInt() throws IOException {
    return readByte() << 24 | readByte() << 16 | readByte() << 8 | readByte();
  }

  private int readShort() throws IOException {
    return readByte() << 8 | readByte();
  }

  public String readFontName(String filepath) {
    long tgtTableOffset = 0;
    int tgtTableSize = 0;

    String family = null;
    try {
      file = new RandomAccessFile(filepath, "r");
      int scalerType = readInt();
      if (scalerType != 0x74727565 && scalerType != 0x10000)
        return null;

      // The offset table is the scaler type plus four shorts, 12 bytes in all; only the table
      // count is used, and each directory entry after it is 16 bytes.
      int numTable = readShort();
      int searchRange = readShort();
      int entrySelector = readShort();
      int rangeShift = readShort();

      for (int i = 0; i < numTable; i++) {

        int tableTag = readInt();
        int checkSum = readInt();
        int offset = readInt();
        int length = readInt();

        if (tableTag == 0x6e616d65 /*name*/) {
          tgtTableOffset = offset;
          tgtTableSize = length;

          byte[] bytes = new byte[tgtTableSize];
          file.seek(tgtTableOffset);
          readFully(bytes);
          // The record count is at byte 2 of the name table and the string storage offset at byte
          // 4; record string offsets are added to it.
          int nameNum = readShortAt(bytes, 2);
          int stringOffset = readShortAt(bytes, 4);

          // each name record is 12 bytes, starting after the 6 byte table header
          for (int ii = 0; ii < nameNum; ii++) {
            int offsetba = ii * 12;
            int platformID = readShortAt(bytes, offsetba + 6);
            int encodingID = readShortAt(bytes, offsetba + 8);
            // Record ii starts at 6 + ii * 12; within it, platformID is at +0, encodingID at +2,
            // nameID at +6, length at +8 and string offset at +10.
            int nameID = readShortAt(bytes, offsetba + 12);

            if (nameID == 4 && (platformID == 0 || platformID == 1 || platformID == 2 || platformID == 3)) {
              length = readShortAt(bytes, offsetba + 14);
              offset = readShortAt(bytes, offsetba + 16) + stringOffset;

              // Only strings ending within tgtTableSize are decoded; others are skipped.
              if (offset < 0 || offset + length > tgtTableSize)
                continue;

              // Each matching record overwrites family, so the last decoded one wins. Platforms 0
              // and 3 decode as UTF-16, and platform 1 with encoding 3 as EUC-KR; other platform 1
              // records use the default charset.
              if (platformID == ZERO)
                family = new String(bytes, offset, length, "UTF-16");
              else if (platformID == ONE) {
                if (encodingID == THREE) {
                  family = new String(bytes, offset, length, "EUC-KR");
                } else {
                  family = new String(bytes, offset, length);
                }
              } else if (platformID == TWO)
                family = new String(bytes, offset, length, "US-ASCII");
              else if (platformID == THREE)
                family = new String(bytes, offset, length, "UTF-16");

              LogUtil.d("FontListManager", family);
            }
          }

          if (TextUtils.isEmpty(family)) {
            // Reading the name table moved the file pointer, so it seeks back to directory entry i
            // + 1; for example, after entry 0 it seeks to 12 + 16 = 28.
            file.seek(12 + 16 * (i + 1));
            continue;
          } else
            break;
        }
      }
    } catch (FileNotFoundException ex) {
      return null;
    } catch (IOException e) {
      return null;
    } finally {
      if (file != null) {
        try {
          file.close();
        } catch (IOException e) {
          LogUtil.e(e);
        }
      }
    }

    return TextUtils.isEmpty(family) ? null : family;
  }

}
