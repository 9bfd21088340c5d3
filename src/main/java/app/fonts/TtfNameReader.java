/*
 * Extracts a name string from a TrueType-style font file. findFamilyName opens the file into the
 * file field, checks the leading 32-bit type and walks the table directory through the big-endian
 * readers. It then loads one table into a byte array and decodes its name records with
 * readUint16At. The file is closed in finally, and any failure yields null.
 */
package app.fonts;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.test.flashtest.util.LogUtil;

/** .ttf file original name finder. */
class TtfNameReader {
    public final short platformUnicode = 0;
    public final short platformMacintosh = 1;
    public final short platformIso = 2;
    public final short platformWindows = 3;
    private RandomAccessFile file = null;

    /**
     * Big-endian unsigned 16-bit value from two bytes of buf; bytes 0x01, 0x02 at pos give 0x0102
     * = 258.
     */
    private int readUint16At(byte buf[], int pos) {
        return ((buf[pos] & 0xff) << 8) | (buf[pos + 1] & 0xff);
    }

    private void readFully(byte buf[]) throws IOException {
        int cnt = file.read(buf);
        if (cnt != buf.length)
            throw new IOException();
    }

    private int readUnsignedByte() throws IOException {
        return file.read() & 0xff;
    }

    private int readInt32() throws IOException {
        int n = 0;
        n = readUnsignedByte() << 24 | readUnsignedByte() << 16
                | readUnsignedByte() << 8 | readUnsignedByte();
        return n;
    }

    private int readUint16() throws IOException {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }

    // the file is closed before returning
    public String findFamilyName(String ttfFile) {
        try {
            file = new RandomAccessFile(ttfFile, "r");
            int type = readInt32();
            if (type != 0x74727565 && type != 0x00010000) {
                return null;
            }
            // The three uint16 header fields after the table count are read only to move past
            // them, leaving the file at the first 16-byte directory entry.
            int numTables = readUint16();
            readUint16();
            readUint16();
            readUint16();
            for (int i = 0; i < numTables; i++) {
                int tag = readInt32();
                readInt32(); // checksum
                int offset = readInt32();
                int nsize = readInt32();
                // Only the table whose tag equals 0x6e616d65 is loaded; every other entry just
                // advances past its four fields.
                if (tag != 0x6e616d65)
                    continue;
                byte[] table = new byte[nsize];
                file.seek(offset);
                readFully(table);
                // The table holds a record count at byte 2 and its string-area offset at byte 4,
                // followed by 12-byte records from byte 6. Record k=1 therefore has its platform
                // ID at 18, encoding ID at 20, name ID at 24, length at 26 and string offset at
                // 28.
                int count = readUint16At(table, 0x2);
                int sOffset = readUint16At(table, 0x4);
                String familyName = "";
                // Every record with name ID 4 is decoded and overwrites familyName, so the last
                // such record in the table is the one returned.
                for (int k = 0; k < count; k++) {
                    int pid = readUint16At(table, k * 0xc + 0x6);
                    int eid = readUint16At(table, k * 0xc + 0x8);
                    int nid = readUint16At(table, k * 0xc + 0xc);
                    if (nid != 0x4)
                        continue;
                    if (pid != platformUnicode && pid != platformMacintosh
                        && pid != platformIso && pid != platformWindows) {
                        continue;
                    }
                    int nlen = readUint16At(table, k * 0xc + 0xe);
                    int noff = readUint16At(table, k * 0xc + 0x10);
                    // Strings whose range would run past the end of the loaded table are skipped
                    // rather than read.
                    if (noff + sOffset < 0 || noff + sOffset + nlen > nsize) {
                        continue;
                    }
                    
                    if (pid == platformUnicode) {
                        familyName = new String(table, noff + sOffset, nlen, "UTF-16");
                    } else if (pid == platformMacintosh) {
                        if (eid == 3) {
                            familyName = new String(table, noff + sOffset, nlen, "EUC-KR");
                        } else {
                            familyName = new String(table, noff + sOffset, nlen);
                        }
                    } else if (pid == platformIso) {
                        familyName = new String(table, noff + sOffset, nlen, "US-ASCII");
                    } else if (pid == platformWindows) {
                        familyName = new String(table, noff + sOffset, nlen, "UTF-16");
                    }
                    LogUtil.debug("FontListManager", familyName);
                }
                // An empty familyName, as when no record had name ID 4, does not return from here.
                if (!TextUtils.isEmpty(familyName)) {
                    return familyName;
                }
            }
            return null;
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        } finally {
            if (file != null) {
                try {
                    file.close();     
                } catch (IOException ex) {
                    LogUtil.error(ex);
                }
            }
        }
        return null;
    }
}
