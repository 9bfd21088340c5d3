/*
 * Decodes values from a RandomReader: unsigned big- and little-endian integers of 1 to 8 bytes,
 * fixed-point numbers, four-character codes and strings, plus timestamp-to-text conversion. Most
 * readers take bytes at the current position through readBytes and fold them with bytesToLongBE or
 * bytesToLongLE. The methods ending in At seek to an absolute offset, read, then seek back so the
 * caller's position is kept. The time helpers shift epoch-based counts to Unix milliseconds and
 * format them in UTC through formatDate.
 */
package media.mp4;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class BinaryReadUtils {
    /**
     * Decodes with the platform default charset; a length of 0 returns an empty string without
     * touching the reader.
     */
    public static String readString(RandomReader randomReader, int length) throws IOException {
        if (length == 0) {
            return "";
        }
        return new String(randomReader.readBytes(length));
    }

    public static long bytesToLongLE(byte[] bytes, int offset, int length) {
        // Folds from the last byte back to the first, so bytes[offset] ends lowest: {0x01,0x02}
        // gives 0x0201 = 513. With a length above 8, the highest-indexed bytes are shifted out of
        // the long.
        long value = 0;
        for (int index = (offset + length) - 1; index >= offset; index--) {
            value = (value << 8) | ((long) (bytes[index] & 255));
        }
        return value;
    }

    public static long bytesToLong(byte[] bytes, boolean bigEndian) {
        if (!bigEndian) {
            return bytesToLongLE(bytes, 0, bytes.length);
        }
        return bytesToLongBE(bytes, 0, bytes.length);
    }

    public static String readUtf16LEString(RandomReader randomReader, int length) throws IOException {
        if (length == 0) {
            return "";
        }
        // The bytes are decoded as UTF-16LE and the text is then cut at the first NUL character.
        return trimAtNull(new String(randomReader.readBytes(length), "UTF-16LE"));
    }

    public static String readUtf8String(RandomReader randomReader, int length) throws IOException {
        if (length == 0) {
            return "";
        }
        return trimAtNull(new String(randomReader.readBytes(length), "UTF-8"));
    }

    /**
     * Cuts at the first U+0000 and trims whitespace only in that case: " ab\0x" gives "ab", but "
     * ab " comes back untrimmed.
     */
    public static String trimAtNull(String str) {
        int indexOf = str.indexOf(0);
        if (indexOf != -1) {
            return str.substring(0, indexOf).trim();
        }
        return str;
    }

    public static long fourCcToLong(String str) {
        // Packs four chars big-endian with the first char highest, so "abcd" gives 0x61626364.
        // Only the first four chars count, and a shorter string throws
        // StringIndexOutOfBoundsException.
        return ((long) str.charAt(3)) | (((((((long) str.charAt(0)) << 8) | ((long) str.charAt(1))) << 8) | ((long) str.charAt(2))) << 8);
    }

    public static int readIntAt(RandomReader randomReader, long offset) throws IOException {
        // The saved position is restored after the absolute read; if the read throws, it is not
        // restored.
        long position = randomReader.getPosition();
        randomReader.seek(offset);
        int bytesToLong = (int) bytesToLong(randomReader.readBytes(4), true);
        randomReader.seek(position);
        return bytesToLong;
    }

    public static long fourCc(String str) {
        return fourCcToLong(str);
    }

    // Offset in milliseconds between 1601-01-01 and 1970-01-01.
    public static String fileTimeMsToString(long time) {
        // Input is milliseconds since 1601, and anything before 1970 gives an empty string.
        // Exactly 11644473600000 gives "1970-01-01 00:00:00 +0000".
        if (time >= 11644473600000L) {
            return formatDate(time - 11644473600000L);
        }
        return "";
    }

    public static String fileTimeToString(long time) {
        // Same conversion for whole seconds since 1601, scaled to milliseconds after the offset is
        // subtracted.
        if (time >= 11644473600L) {
            return formatDate((time - 11644473600L) * 1000);
        }
        return "";
    }

    // Seconds since 1904-01-01, converted to milliseconds since 1970-01-01.
    public static String macTimeToString(long time) {
        // Values at or below the 1970 point, or at or above the upper limit, give an empty string.
        // 2082844801 maps to 1000 ms, which formats as "1970-01-01 00:00:01 +0000".
        if (time <= 2082844800 || time >= 6377812096L) {
            return "";
        }
        return formatDate((time - 2082844800) * 1000);
    }

    public static String formatDate(long millis) {
        // A new formatter per call, fixed to UTC, so the output ends in "+0000" and no formatter
        // state is shared between calls.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Date date = new Date(millis);
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(date);
    }

    public static String intToFourCc(int value) {
        // Splits the int into four chars, most significant byte first: 0x61626364 gives "abcd".
        return "" + ((char) ((~0xffffff & value) >> 24)) + ((char) ((16711680 & value) >> 16)) + ((char) ((65280 & value) >> 8)) + ((char) (value & 255));
    }

    public static int readUnsignedByte(RandomReader randomReader) throws IOException {
        return NumberUtils.toUnsigned(randomReader.readBytes(1)[0]);
    }

    public static int readUnsignedShort(RandomReader randomReader) throws IOException {
        return (int) bytesToLong(randomReader.readBytes(2), true);
    }

    public static int readUnsignedInt24(RandomReader randomReader) throws IOException {
        return (int) bytesToLong(randomReader.readBytes(3), true);
    }

    public static long readUnsignedInt(RandomReader randomReader) throws IOException {
        // Returned as a long so values of 2^31 and above stay positive.
        return bytesToLong(randomReader.readBytes(4), true);
    }

    public static long readLong(RandomReader randomReader) throws IOException {
        // All eight bytes fill the long, so a top bit of 1 gives a negative result.
        return bytesToLong(randomReader.readBytes(8), true);
    }

    /**
     * Splits 32 big-endian bits into a two's-complement integer of integerBits bits and an
     * unsigned fraction over the remaining bits. integerBits must be 1..31, because readBits
     * rejects a count of 0 for either part. With 16 and bytes FF FF 80 00, the integer 65535
     * becomes -1 and the fraction is 32768/65536 = 0.5, so the result is -0.5.
     */
    public static float readFixedPoint(RandomReader randomReader, int integerBits) throws IOException {
        int signedInteger;
        byte[] readBytes = randomReader.readBytes(4);
        int integerPart = BitUtils.readBits(readBytes, 0, integerBits, false);
        int fractionBits = 32 - integerBits;
        int fractionPart = BitUtils.readBits(readBytes, integerBits, fractionBits, false);
        int range = 1 << integerBits;
        int half = range / 2;
        if (integerPart >= half) {
            signedInteger = integerPart - range;
        } else {
            signedInteger = integerPart;
        }
        return ((float) signedInteger) + (((float) fractionPart) / ((float) (1 << fractionBits)));
    }

    public static int readByte(RandomReader randomReader) throws IOException {
        return NumberUtils.toUnsigned(randomReader.readBytes(1)[0]);
    }

    public static int readUnsignedShortLE(RandomReader randomReader) throws IOException {
        return (int) bytesToLong(randomReader.readBytes(2), false);
    }

    public static long readUnsignedIntLE(RandomReader randomReader) throws IOException {
        return bytesToLong(randomReader.readBytes(4), false);
    }

    public static long readLongLE(RandomReader randomReader) throws IOException {
        return bytesToLong(randomReader.readBytes(8), false);
    }

    public static int readIntLEAt(RandomReader randomReader, long offset) throws IOException {
        long position = randomReader.getPosition();
        randomReader.seek(offset);
        int bytesToLong = (int) bytesToLong(randomReader.readBytes(4), false);
        randomReader.seek(position);
        return bytesToLong;
    }

    /**
     * Reads eight little-endian bytes but keeps only the low 32 bits after the int cast, restoring
     * the position as readIntAt does.
     */
    public static int readTruncatedLongLEAt(RandomReader randomReader, long offset) throws IOException {
        long position = randomReader.getPosition();
        randomReader.seek(offset);
        int bytesToLong = (int) bytesToLong(randomReader.readBytes(8), false);
        randomReader.seek(position);
        return bytesToLong;
    }

    public static void skip1(RandomReader randomReader) throws IOException {
        randomReader.seek(randomReader.getPosition() + 1);
    }

    public static void skip2(RandomReader randomReader) throws IOException {
        randomReader.seek(randomReader.getPosition() + 2);
    }

    public static void skip4(RandomReader randomReader) throws IOException {
        randomReader.seek(randomReader.getPosition() + 4);
    }

    public static void skip8(RandomReader randomReader) throws IOException {
        randomReader.seek(randomReader.getPosition() + 8);
    }

    /**
     * A negative count moves backwards. No bytes are read, so skipping past the end is not
     * detected here.
     */
    public static void skip(RandomReader randomReader, int count) throws IOException {
        randomReader.seek(randomReader.getPosition() + ((long) count));
    }

    public static long bytesToLongBE(byte[] bytes, int offset, int length) {
        // Folds bytes from first to last, so bytes[offset] ends highest: {0x01,0x02} gives 0x0102
        // = 258. Beyond 8 bytes, the leading bytes are shifted out.
        long value = 0;
        for (int index = offset; index < offset + length; index++) {
            value = (value << 8) | ((long) (bytes[index] & 255));
        }
        return value;
    }
}
