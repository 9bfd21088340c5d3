/*
 * Reads the metadata of an ASF container from a file into a caller-supplied sorted map and into
 * per-stream records. parse checks that the file opens with the top header object, then reads up
 * to fifteen following objects. For each one, readObjectHeader records the body length in
 * remainingBytes, and dispatchObject picks a handler by comparing the first eight GUID bytes
 * against the constants held in objectGuids. Every handler reads its fields in order from the
 * shared reader, so wherever a handler leaves the position is where the next object header is
 * read. Per-stream values go into FolderSearcherBase records created on demand by getStream, while
 * file-level values go into metadata, and reading stops early once the end-of-header handler sets
 * headerEnded.
 */
package app.asf;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import format.UnitFormatter;
import media.mp4.BinaryReadUtils;
import media.mp4.BitUtils;
import media.mp4.FileRandomReader;
import media.mp4.NumberUtils;
import media.mp4.RandomReader;
import org.test.flashtest.util.LogUtil;

/**
 * ASF(.wmv, .wma) 동영상 파일을 분석 해서 사전에 저장합니다.
 */
public class AsfMetadataParser {
    /**
     * GUID constants compared against every object type and stream type; reset rebuilds them at
     * the start of each parse.
     */
    private FileBrowserListener objectGuids;
    /**
     * Holds the four-byte value read right after the top header object's size;
     * parseHeaderExtension assigns it.
     */
    private long reservedValue;
    /**
     * Declared size of the top header object, including its 24-byte GUID and size prefix; it is
     * only set when readObjectHeader is called with isHeader true.
     */
    private long objectSize;
    /**
     * Body length of the object currently being dispatched: its declared size minus the 24 bytes
     * of GUID and size already read, so a declared size of 100 gives 76. The generic, padding and
     * data skips jump exactly this many bytes.
     */
    private long remainingBytes;
    /**
     * Bytes of the current object body already read; readObjectHeader clears it for each object,
     * and parseExtendedStreamProperties sets it to decide whether an embedded stream properties
     * object follows.
     */
    private int consumedBytes;
    private long dataOffset;
    /**
     * File length in bytes, taken in parse before any reading; ensureAvailable uses it as the
     * upper bound for skips and variable-length reads.
     */
    private long fileLength;
    /**
     * Kind copied into each stream record by parseStreamProperties; reset sets it to
     * Stream_General, and only the extended video and unknown stream type branches change it, to
     * Stream_Max.
     */
    private FolderSearcherBase.StreamKind streamType;
    private int streamIndex;
    private String language;
    private int entryCount = 0;
    private boolean hasDvr;
    private boolean headerEnded;
    /**
     * Per-stream records indexed by stream number; slots stay null until getStream fills them.
     */
    private Vector streams;
    /**
     * Name and value pairs from the most recent extended content description object; they are
     * cleared each time one is parsed.
     */
    private Vector extendedEntries;
    /**
     * Map supplied by the caller of parse; handlers put string values into it as they read, so
     * later objects replace earlier values under the same key, and a failed parse leaves the
     * entries already written.
     */
    TreeMap metadata;

    /**
     * Routes one object to its handler by comparing its GUID prefix to each constant in turn, and
     * returns false only for the -1 that readObjectHeader gives once headerEnded is set. An
     * unrecognised GUID has its body skipped by remainingBytes after ensureAvailable checks that
     * the skip stays inside the file. For example, an unknown object declared as 1,000 bytes whose
     * header ends at position 524 moves the reader to 1,500.
     */
    private boolean dispatchObject(long objectGuid, RandomReader reader) throws IOException {
        FileBrowserListener guids = this.objectGuids;
        // The top header GUID seen again is handled by the same six-byte read that parse performs
        // right after the first header.
        if (guids.headerGuid == objectGuid) {
            parseHeaderExtension(reader);
        } else if (guids.filePropertiesGuid == objectGuid) {
            parseFileProperties(reader);
        } else if (guids.headerExtensionGuid == objectGuid) {
            parseExtensionDataSize(reader);
        } else if (guids.languageListGuid == objectGuid) {
            parseLanguageList(reader);
        } else if (guids.reservedBytesGuid == objectGuid) {
            skipReservedBytes(reader);
        } else if (guids.metadataObjectGuid == objectGuid) {
            parseMetadataObject(reader);
        } else if (guids.paddingGuid == objectGuid) {
            skipPaddingBytes(reader);
        } else if (guids.extendedStreamPropertiesGuid == objectGuid) {
            parseExtendedStreamProperties(reader);
        } else if (guids.streamPropertiesGuid == objectGuid) {
            parseStreamProperties(reader);
        } else if (guids.dataGuid == objectGuid) {
            skipDataBytes(reader);
        } else if (guids.contentDescriptionGuid == objectGuid) {
            parseContentDescription(reader);
        } else if (guids.contentDescriptionEntriesGuid == objectGuid) {
            parseContentDescriptionEntries(reader);
        } else if (guids.extendedContentDescriptionGuid == objectGuid) {
            parseExtendedContentDescription(reader);
        } else if (guids.bitrateRecordsGuid == objectGuid) {
            parseBitrateRecords(reader);
        } else {
            // The end-of-header GUID is tested inside the fallback branch so that it is parsed
            // rather than skipped as an unknown object.
            if (guids.endOfHeaderGuid != objectGuid) {
                // -1 only comes from readObjectHeader after headerEnded is set; returning false
                // ends the object loop in parse.
                if (objectGuid == -1L) {
                    return false;
                }
                ensureAvailable(reader, remainingBytes);
                reader.seek(reader.getPosition() + remainingBytes);
                return true;
            }
            parseEndOfHeader(reader);
        }
        return true;
    }

    /**
     * 컨테이너의 끝을 파싱한다.
     */
    private void parseEndOfHeader(RandomReader reader) throws IOException {
        // Consumes a fixed 26-byte body (16 + 8 + 1 + 1) and keeps none of the values.
        reader.readBytes(16); // 16 바이트
        reader.readBytes(8); // 8 바이트
        reader.readBytes(1); // 1 바이트  read reserved1
        reader.readBytes(1); // 1 바이트  read reserved2
        // Once this is set, readObjectHeader returns -1 without reading, so dispatchObject returns
        // false and the loop in parse stops.
        headerEnded = true;
    }

    /**
     * ASF 파일 특성 셋을 파싱한다.
     */
    private void parseFileProperties(RandomReader reader) throws IOException {
        // Skipped fields must still be read so that the reader stays aligned with the next field
        // in the fixed layout.
        reader.readBytes(16); //File ID
        reader.readBytes(8); //File Size
        long date = BinaryReadUtils.bytesToLong(reader.readBytes(8), false); //Creation Date
        // The stored value counts 100-nanosecond units, so dividing by 10,000 gives milliseconds;
        // for example 150,000,000 becomes 15,000 ms.
        date = date / 10000; // 밀리세컨드 단위로
        String dateString = BinaryReadUtils.fileTimeMsToString(date);
        metadata.put("encoded_date", dateString);
        reader.readBytes(8); //Data Packets Count
        long playDuration = BinaryReadUtils.bytesToLong(reader.readBytes(8), false); //Play Duration
        long sendDuration = BinaryReadUtils.bytesToLong(reader.readBytes(8), false); //Send Duration
        long preroll = BinaryReadUtils.bytesToLong(reader.readBytes(8), false); //Preroll
        reader.readBytes(4);  //Flags
        reader.readBytes(4);  //Minimum Data Packet Size

        long maximumPacketSize = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Maximum Data Packet Size
        LogUtil.d("Zipper", "MaximumDataPacketSize=" + maximumPacketSize);

        long maximumBitrate = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Maximum Bitrate
        // A zero maximum bitrate adds no entry.
        if (maximumBitrate > 0) {
            String filtered = UnitFormatter.formatWithUnit(maximumBitrate, "unit");
            metadata.put("maximum_bitrate", filtered);
        }
        // Play duration is in 100-nanosecond units while preroll is compared as milliseconds, and
        // the entry is written only when the converted duration exceeds preroll. For example, a
        // play duration of 300,000,000 is 30,000 ms, and with a preroll of 3,000 the stored value
        // is formatted from 27,000.
        if (playDuration / 10000 > preroll) {
            playDuration = playDuration / 10000 - preroll;
            String duration = UnitFormatter.formatDuration(playDuration) + "(ms)";
            metadata.put("play duration", duration);
        }
    }

    /**
     * Reads the six bytes that follow the top header object's GUID and size: a four-byte value
     * kept in reservedValue and two single bytes that are only logged. parse calls this directly
     * after the header check, which leaves the reader at the first child object header.
     */
    private void parseHeaderExtension(RandomReader reader) throws IOException {
        // The int cast keeps only the low 32 bits, sign-extended when stored back in the long
        // field.
        reservedValue = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false);
        byte reserved1 = reader.readBytes(1)[0];  //Reserved1
        LogUtil.d("Zipper", "Reserved1:" + reserved1);

        byte reserved2 = reader.readBytes(1)[0]; //Reserved2
        LogUtil.d("Zipper", "Reserved2:" + reserved2);
    }

    /**
     * Reads a fixed 22-byte prefix (16 + 2 + 4) and records the last four-byte field as a decimal
     * string under header_extension_data_size; the next object header is read straight after these
     * 22 bytes.
     */
    private void parseExtensionDataSize(RandomReader reader) throws IOException {
        reader.readBytes(16);  //Reserved Field 1
        reader.readBytes(2);  //Reserved Field 2
        long size = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Extension Data Size
        metadata.put("header_extension_data_size", String.valueOf(size));
    }

    /**
     * Fills the stream record named by its stream number from fixed fields, stream names (only
     * logged), payload extension systems (added to the record's entries) and, optionally, an
     * embedded stream properties object at the end. The record is fetched partway through the
     * fixed fields, but it receives the language index, maximum bitrate and average frame time
     * only at the very end.
     */
    private void parseExtendedStreamProperties(RandomReader reader) throws IOException {
        // The start position lets the bytes read so far be measured after the variable-length name
        // and payload sections.
        long startPos = reader.getPosition();
        long startTime = BinaryReadUtils.bytesToLong(reader.readBytes(8), false);  //Start Time
        long endTime = BinaryReadUtils.bytesToLong(reader.readBytes(8), false);  //Stream End Time
        long maxBitrate = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Maximum Bitrate
        reader.readBytes(4);  //Buffer Size
        reader.readBytes(4);  //Initial Buffe Fullnes
        reader.readBytes(4);  //Actual Buffer Fullnes
        reader.readBytes(4);  //Maximum Object Size
        reader.readBytes(4);  //Changing minNum Conversion Bitrate
        reader.readBytes(4);  //Changing smallBitrate
        BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Flags
        int streamNumber = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //StreamNumber
        FolderSearcherBase stream = this.getStream(streamNumber);
        int languageId = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Stream Language ID Index
        long avgTimePerFrame100ns100ns = BinaryReadUtils.bytesToLong(reader.readBytes(8), false);  //Average Time Per Frame
        int streamNameCount = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Stream Name Count
        int payloadExtensionSystemCount = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);  //Payload Extension System Count
        // Each name record is two bytes of language index, two bytes of length and then that many
        // bytes passed to readUtf16LEString; a zero length reads nothing further.
        for (int i = 0; i < streamNameCount; i++) {
            reader.readBytes(2); //Language ID Index
            int streamNameLen = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Stream Name Length
            if (streamNameLen > 0) {
                String streamName = BinaryReadUtils.readUtf16LEString(reader, streamNameLen);
                LogUtil.d("Zipper", streamName);
            }
        }
        // Each payload extension system has a 22-byte prefix (16-byte GUID, 2-byte size, 4-byte
        // info length) followed by an info block whose length is checked against the file end
        // before it is read. Only the first eight GUID bytes are kept, as entry.id.
        for (int i = 0; i < payloadExtensionSystemCount; i++) {
            Entry entry = new Entry();
            entry.id = BinaryReadUtils.bytesToLongLE(reader.readBytes(16), 0, 8); //Extension system UUID
            entry.type = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Size of Extension data description
            long pesLen = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Info Length
            if (0 < pesLen) {
                ensureAvailable(reader, pesLen);
                reader.readBytes((int) pesLen);
            }
            stream.entries.add(entry);
        }
        // consumedBytes counts the bytes read since the body start; a count below remainingBytes
        // means more follows inside this object, and it is read as an embedded object with its own
        // GUID and size.
        consumedBytes = (int) (reader.getPosition() - startPos);
        if (consumedBytes < remainingBytes) {
            long streamGuid = BinaryReadUtils.bytesToLongLE(reader.readBytes(16), 0, 8); //Stream Properties Object GUID
            int streamInfoSize = (int) BinaryReadUtils.bytesToLong(reader.readBytes(8), false); //Stream Properties Object Size
            LogUtil.d("Zipper", "size:" + streamInfoSize);
            // The embedded body is read only when its declared size is at least 24 and
            // consumedBytes plus that size minus 24 equals remainingBytes. For example, with 88
            // bytes consumed, a size of 100 and remainingBytes 164 the test passes; with
            // remainingBytes 170 it fails, and neither branch reads the embedded body.
            if (streamInfoSize >= 24 && consumedBytes + streamInfoSize - 24 == remainingBytes) {
                if (streamGuid == this.objectGuids.streamPropertiesGuid) {
                    // parseStreamProperties reads the embedded body as it would a top-level stream
                    // properties object, filling the record for the stream number found in its own
                    // flags.
                    this.parseStreamProperties(reader);
                } else {
                    ensureAvailable(reader, streamInfoSize - 24);
                    reader.readBytes(streamInfoSize - 24);
                }
            }
        }
        // These values are assigned after the embedded object is handled, on the record for this
        // object's stream number; parseBitrateRecords later keeps this bitrate unless it is zero.
        stream.flags = languageId;
        stream.bitrate = maxBitrate;
        stream.duration = avgTimePerFrame100ns100ns;
    }

    /**
     * Reads a two-byte record count, then, for each record, a one-byte length and that many bytes
     * of UTF-16LE text. Each nonempty identifier is written under language_id, so with several
     * records the map ends up holding the last one.
     */
    private void parseLanguageList(RandomReader reader) throws IOException {
        int recordCoutn = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);
        LogUtil.d("Zipper", "Language ID Records Count=" + recordCoutn);
        for (int i = 0; i < recordCoutn; i++) {
            byte langLen = reader.readBytes(1)[0]; //Language ID Count
            LogUtil.d("Zipper", "LanguageID_Length=" + langLen);
            if (langLen > 0) {
                String languageId = BinaryReadUtils.readUtf16LEString(reader, langLen);
                LogUtil.d("Zipper", "LanguageID=" + languageId);
                metadata.put("language_id", languageId);
            }
        }
    }

    /**
     * Stores each metadata record's value in the properties of the stream it names, not in the
     * file-level map. Each record opens with a 12-byte header (language index, stream number, name
     * length, data type, data length), followed by the name and then the value.
     */
    private void parseMetadataObject(RandomReader reader) throws IOException {
        int count = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Records Count
        for (int i = 0; i < count; i++) {
            reader.readBytes(2); //Language List Index
            int streamNumber = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //: stream number
            FolderSearcherBase stream = this.getStream(streamNumber);
            int nameLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Name Length
            int dataType = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Data Type
            int dataLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Data Length
            // The defaults cover the byte-array and unknown types, which leave sValue empty, and
            // records with a zero name length, whose empty name falls through to the generic store
            // below.
            long value = 0;
            String sValue = "";
            String name = "";
            if (nameLength > 0) {
                name = BinaryReadUtils.readUtf16LEString(reader, nameLength); //Name
                LogUtil.d("Zipper", "Name=" + name);
            }
            //0x0000 Unicode String, 0x0001 Byte Array, 0x0002 BOOL, 0x0003 DWORD, 0x0004 QWORD
            if (dataType == 0) {
                ensureAvailable(reader, dataLength);
                sValue = BinaryReadUtils.readUtf16LEString(reader, dataLength); //Data
            } else if (dataType == 1) {    // Byte Array -> 알수 없는 데이터 타입
                ensureAvailable(reader, dataLength);
                reader.readBytes(dataLength);
            } else if (dataType == 2) {    // BOOL : 2 bytes
                // Numeric types read a fixed width whatever dataLength says; BOOL is two bytes
                // here, whereas parseContentDescriptionEntries reads four.
                value = BinaryReadUtils.bytesToLong(reader.readBytes(2), false);
            } else if (dataType == 3) {    // DWORD : 4 bytes
                value = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);
            } else if (dataType == 4) {    // QWORD : 8 bytes
                value = BinaryReadUtils.bytesToLong(reader.readBytes(8), false);
            } else if (dataType == 5) {    // WORD : 2 bytes
                value = BinaryReadUtils.bytesToLong(reader.readBytes(2), false);
            } else {
                ensureAvailable(reader, dataLength);
                reader.readBytes(dataLength);
            }
            // Types 2 to 5 become decimal text so that every branch below compares and stores
            // strings.
            if (dataType >= 2 && dataType <= 5) {
                sValue = String.valueOf(value);
            }
            // IsVBR maps zero to CBR and any other value to VBR; a non-numeric type leaves value
            // at 0 and so gives CBR.
            if (name.equals("IsVBR")) {
                if (value == 0) {
                    stream.properties.put("BitRate_Mode", "CBR");
                    LogUtil.d("Zipper", "StreamNumber:" + streamNumber + ", BitRate_Mode: CBR");
                } else {
                    stream.properties.put("BitRate_Mode", "VBR");
                    LogUtil.d("Zipper", "StreamNumber:" + streamNumber + ", BitRate_Mode: VBR");
                }
            } else {
                if (name.equals("AspectRatioX")) {
                    try {
                        float aspectX = Float.parseFloat(sValue);
                    } catch (NumberFormatException e) {
                        LogUtil.e(e);
                    }
                    //일부 파일에서 aspectX가 없을 수도 있다
                } else {
                    if (name.equals("AspectRatioY")) {
                        try {
                            float aspectY = Float.parseFloat(sValue);
                        } catch (NumberFormatException e) {
                            LogUtil.e(e);
                        }
                        //일부 파일에서 aspectY가 없을 수도 있다
                    } else if (name.equals("DeviceConformanceTemplate")) {
                        // The profile is stored only when the value contains an at-sign and is not
                        // exactly "@"; for example "MP@ML" is stored, while "@" and "MP" are not.
                        if (!sValue.equals("@")) {
                            int firstAddress = sValue.indexOf('@');
                            if (firstAddress != -1) {
                                LogUtil.d("Zipper", "StreamNumber:" + streamNumber + ", Format_Profile: " + sValue);
                                stream.properties.put("Format_Profile", sValue);
                            }
                        }
                    } else {
                        //gain adjustment 관련 항목들은 넣지 않는다.
                        if (!name.equals("WM/WMADRCPeakReference") &&
                                !name.equals("WM/WMADRCAverageReference") &&
                                !name.equals("WM/WMADRCAverageTarget") &&
                                !name.equals("WM/WMADRCPeakTarget")) {
                            // Every other name, including an empty one, is stored under its own
                            // name in the stream's properties.
                            LogUtil.d("Zipper", "StreamNumber:" + streamNumber + ", " + name + "-->" + sValue);
                            stream.properties.put(name, sValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the 24-byte prefix shared by every object: a 16-byte GUID, of which only the first
     * eight bytes become the returned identifier, and an 8-byte size. It sets remainingBytes to
     * the size minus 24 and clears consumedBytes, so a declared size of 24 gives an empty body.
     * Once headerEnded is set it reads nothing and returns -1.
     */
    private long readObjectHeader(RandomReader reader, boolean isHeader) throws IOException {
        if (!this.headerEnded) {
            long guid = BinaryReadUtils.bytesToLongLE(reader.readBytes(16), 0, 8);
            long size = BinaryReadUtils.bytesToLong(reader.readBytes(8), false);
            // Only the first call, from parse, passes true, so objectSize keeps the top header's
            // total size.
            if (isHeader) {
                this.objectSize = size;
            }
            size -= 24; // 16: GUID 바이트 + 8: SIZE 바이트
            this.remainingBytes = size;
            this.consumedBytes = 0;
            return guid;
        } else {
            return -1L;
        }
    }

    /**
     * Reads a 16-byte prefix and a four-byte descriptor count, then rebuilds extendedEntries from
     * scratch. Name and value lengths here are character counts, doubled into byte counts before
     * readUtf16LEString, so a name length of 5 reads 10 bytes.
     */
    private void parseExtendedContentDescription(RandomReader reader) throws IOException {
        reader.readBytes(16);
        int count = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false); // Content Descriptors Count
        extendedEntries.clear();
        entryCount = 0;
        for (int i = 0; i < count; ++i) {
            int streamNumber = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Content Descriptor Type
            int len = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Content Descriptor Name Length
            String contentDescriptorName = BinaryReadUtils.readUtf16LEString(reader, len * 2); //Content Descriptor Name
            len = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Content Descriptor Value Length
            String contentDescriptorValue = BinaryReadUtils.readUtf16LEString(reader, len * 2); //Content Descriptor Value
            int storagePlatformListCount = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Storage Platform List Count
            // Every branch reads storagePlatformListCount bytes: 2 when the type is 2 and the
            // count is 2, 4 when the type is 1 and the count is 4, and the count itself otherwise.
            if (streamNumber == 2 && storagePlatformListCount == 2) {
                reader.readBytes(2);
            } else if (streamNumber == 1 && storagePlatformListCount == 4) {
                reader.readBytes(4);
            } else {
                reader.readBytes(storagePlatformListCount);
            }
            AppContextHolder pair = new AppContextHolder();
            pair.type = streamNumber;
            pair.text = contentDescriptorName;

            // Only descriptors with a nonempty value are kept, as "name - value" text such as
            // "Title - Intro"; entryCount still counts every descriptor read.
            if (contentDescriptorValue.length() > 0) {
                contentDescriptorName = pair.text + " - " + contentDescriptorValue;
                pair.text = contentDescriptorName;
                extendedEntries.add(pair);
            }
            ++entryCount;
        }
    }

    /**
     * All five two-byte lengths come before any text, so the strings follow in the same order as
     * their lengths. All five keys are written every time, an absent field as an empty string,
     * which replaces any earlier value. The author goes to general_performer and the description
     * to general_comment, keys that parseContentDescriptionEntries may also write, so whichever
     * object comes later wins.
     */
    private void parseContentDescription(RandomReader reader) throws IOException {
        int titleLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Title Length
        int authorLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Author Length
        int copyrightLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Copyright Length
        int descLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Description Length
        int ratingLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Rating Length
        String sTitle = "";
        String sAuthor = "";
        String sCopyright = "";
        String sDes = "";
        String sRating = "";
        if (titleLength > 0) {
            sTitle = BinaryReadUtils.readUtf16LEString(reader, titleLength);
        }
        if (authorLength > 0) {
            sAuthor = BinaryReadUtils.readUtf16LEString(reader, authorLength);
        }
        if (copyrightLength > 0) {
            sCopyright = BinaryReadUtils.readUtf16LEString(reader, copyrightLength);
        }
        if (descLength > 0) {
            sDes = BinaryReadUtils.readUtf16LEString(reader, descLength);
        }
        if (ratingLength > 0) {
            sRating = BinaryReadUtils.readUtf16LEString(reader, ratingLength);
        }
        metadata.put("general_title", sTitle);
        metadata.put("general_performer", sAuthor);
        metadata.put("general_copyright", sCopyright);
        metadata.put("general_comment", sDes);
        metadata.put("general_rating", sRating);
    }

    /**
     * Reads descriptor records of name, type, length and value, turns each value into display text
     * and maps well-known names onto fixed metadata keys. The name length is passed to
     * readUtf16LEString unchanged, unlike the doubled character counts in
     * parseExtendedContentDescription.
     */
    private void parseContentDescriptionEntries(RandomReader reader) throws IOException {
        int records = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //: Content Descriptors Count
        for (int i = 0; i < records; i++) {
            int nameLen = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); // Descriptor Name Length
            String iname = BinaryReadUtils.readUtf16LEString(reader, nameLen); //Descriptor Name
            int nValueType = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Descriptor Value Data Type
            int nValueLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Descriptor Value Length
            String sInfoValue = "";
            long sInfoValueLong = 0;

            // 0x0000 - Unicode String, 0x0001 - Byte Array, 0x0002 - BOOL, 0x0003 - DWORD, 0x0004 - QWORD, 0x0005 - WORD
            if (nValueType == 0) {
                sInfoValue = BinaryReadUtils.readUtf16LEString(reader, nValueLength); // sInfoValue : Descriptor Value(unicode string)
            } else if (nValueType == 1) {     //Byte Array
                // Leaky bucket data is skipped field by field and leaves sInfoValue empty; any
                // other byte array is consumed and shown as "(Binary)".
                if (iname.equals("ASFLeakyBucketPairs")) {
                    skipLeakyBucketPairs(reader, nValueLength);
                } else {
                    reader.readBytes(nValueLength);
                    sInfoValue = "(Binary)";
                }
            } else if (nValueType == 2) {     // BOOL
                // BOOL is read as four bytes here and rendered as No for zero and Yes otherwise.
                sInfoValueLong = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false); // Descriptor Value
                if (sInfoValueLong == 0) {
                    sInfoValue = "No";
                } else {
                    sInfoValue = "Yes";
                }
            } else if (nValueType == 3) { // DWORD
                sInfoValueLong = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false); // DWORD : Descriptor Value
                sInfoValue = String.valueOf(sInfoValueLong);
            } else if (nValueType == 4) { // QWORD
                sInfoValueLong = BinaryReadUtils.bytesToLong(reader.readBytes(8), false); //QWORD : Descriptor Value(int64)
                sInfoValue = String.valueOf(sInfoValueLong);
            } else if (nValueType == 5) { // WORD
                sInfoValueLong = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //WORD : Descriptor Value
                sInfoValue = String.valueOf(sInfoValueLong);
            }

            // A descriptor whose text stays empty, such as a zero-length string, leaky bucket data
            // or a type above 5, is not stored.
            if (sInfoValue.length() > 0) {
                //SKIP, do not show the following in Name+Value
                if (iname.equals("Agility FPS")) {
                    continue;
                } else if (iname.equals("ASFLeakyBucketPairs")) {
                    continue;
                } else if (iname.equals("Buffer Average")) {
                    continue;
                } else if (iname.equals("DVR Index Granularity")) {
                    continue;
                } else if (iname.equals("DVR File Version")) {
                    continue;
                }

                // IsVBR tests the numeric value, not the text: zero gives "Constant" and anything
                // else "VBR".
                if (iname.equals("IsVBR")) { //overall_bitrate_mode
                    String sIsVbr = sInfoValueLong == 0 ? "CBR" : "VBR";
                    if (sIsVbr.equals("CBR")) sIsVbr = "Constant";
                    metadata.put("overall_bitrate_mode", sIsVbr);
                } else if (iname.equals("VBR Peak")) {

                } else if (iname.equals("WMFSDKVersion")) {
                    metadata.put("wmfsdkversion", sInfoValue);
                } else if (iname.equals("WMFSDKNeeded")) {

                } else if (iname.equals("WM/AlbumTitle")) { //album
                    metadata.put("general_album", sInfoValue);

                } else if (iname.equals("WM/AlbumArtist")) { //performer
                    metadata.put("general_performer", sInfoValue);

                } else if (iname.equals("WM/ArtistSortOrder")) { //performer_sort
                    metadata.put("general_performer_sort", sInfoValue);

                } else if (iname.equals("WM/AuthorURL")) { //author_url
                    metadata.put("author_url", sInfoValue);

                } else if (iname.equals("WM/BeatsPerMinute")) { //bpm
                    metadata.put("general_bpm", sInfoValue);

                } else if (iname.equals("WM/Binary")) { //cover
                    metadata.put("general_cover", sInfoValue);

                } else if (iname.equals("WM/Comments")) { //comment
                    metadata.put("general_comment", sInfoValue);

                } else if (iname.equals("WM/Composer")) { //composer
                    metadata.put("general_composer", sInfoValue);

                } else if (iname.equals("WM/Conductor")) { //conductor
                    metadata.put("general_conductor", sInfoValue);

                } else if (iname.equals("WM/EncodedBy")) { //encoded_by
                    metadata.put("general_encoded_by", sInfoValue);

                } else if (iname.equals("WM/EncoderSettings")) { //general_encoded_library_settings
                    metadata.put("general_encoded_library_settings", sInfoValue);
                } else if (iname.equals("WM/EncodingTime")) {//encoded_date
                    // The raw numeric value goes through fileTimeToString, so a string-typed
                    // EncodingTime leaves sInfoValueLong at 0.
                    metadata.put("general_encoded_date", BinaryReadUtils.fileTimeToString(sInfoValueLong));
                } else if (iname.equals("WM/Genre")) { //genre
                    // Both genre names write general_genre, so whichever appears later in the
                    // object wins; the same holds for the two cover, two title_more, two
                    // encoded_application and two track_position names.
                    metadata.put("general_genre", sInfoValue);
                } else if (iname.equals("WM/GenreID")) { //genre
                    metadata.put("general_genre", sInfoValue);
                } else if (iname.equals("WM/Language")) { //language
                    // The language is kept in a field, not in the metadata map.
                    language = sInfoValue;
                } else if (iname.equals("WM/MediaCredits")) { //thanks_to
                    metadata.put("general_thanks_to", sInfoValue);
                } else if (iname.equals("WM/MediaPrimaryClassID")) {

                } else if (iname.equals("WM/MCDI")) {

                } else if (iname.equals("WM/ModifiedBy")) { //remixed_by
                    metadata.put("general_remixed_by", sInfoValue);
                } else if (iname.equals("WM/OriginalAlbumTitle")) { //original_album
                    metadata.put("original_album", sInfoValue);

                } else if (iname.equals("WM/OriginalReleaseTime")) { //originaldate
                    metadata.put("original_released_date", sInfoValue);

                } else if (iname.equals("WM/ParentalRating")) { //lawrating
                    metadata.put("general_lawrating", sInfoValue);

                } else if (iname.equals("WM/ParentalRatingReason")) { //lawrating_reason
                    metadata.put("general_lawrating_reason", sInfoValue);

                } else if (iname.equals("WM/Picture")) { //cover
                    metadata.put("general_cover", sInfoValue);

                } else if (iname.equals("WM/Provider")) { //provider
                    metadata.put("provider", sInfoValue);

                } else if (iname.equals("WM/Publisher")) { //publisher
                    metadata.put("general_publisher", sInfoValue);

                } else if (iname.equals("WM/RadioStationName")) { //service_name
                    metadata.put("general_service_name", sInfoValue);

                } else if (iname.equals("WM/RadioStationOwner")) { //service_provider
                    metadata.put("general_service_provider", sInfoValue);

                } else if (iname.equals("WM/SubTitle")) { //title_more
                    metadata.put("general_title_more", sInfoValue);

                } else if (iname.equals("WM/SubTitleDescription")) { //title_more
                    metadata.put("general_title_more", sInfoValue);

                } else if (iname.equals("WM/ToolName")) { //encoded_application
                    metadata.put("general_encoded_application", sInfoValue);

                } else if (iname.equals("WM/ToolVersion")) { //encoded_application
                    metadata.put("general_encoded_application", sInfoValue);

                } else if (iname.equals("WM/TrackNumber")) { //track_position
                    metadata.put("general_track_position", sInfoValue);

                } else if (iname.equals("WM/Track")) { //track_position
                    metadata.put("general_track_position", sInfoValue);

                } else if (iname.equals("WM/UniqueFileIdentifier")) { //unique_ID
                    // An identifier starting with ';' is dropped; any other is stored.
                    if (sInfoValue.length() != 0 && sInfoValue.charAt(0) == ';') {
                    } else {
                        metadata.put("general_unique_id", sInfoValue);
                    }
                } else if (iname.equals("WM/Writer")) { //written_by
                    metadata.put("general_written_by", sInfoValue);

                } else if (iname.equals("WM/Year")) { //recorded_date
                    metadata.put("general_recorded_date", sInfoValue);
                } else if (iname.length() > 0) {
                    // Any other nonempty name becomes its own key in lower case, so "WM/Mood" is
                    // stored under "wm/mood"; empty names are dropped.
                    iname = iname.toLowerCase();
                    metadata.put(iname, sInfoValue);
                }
            }
        }
    }

    /**
     * Skips a two-byte prefix and then eight bytes per step while the counter, starting at 2,
     * stays below dataLen; a dataLen of 18 therefore reads 2 + 8 + 8 = 18 bytes.
     */
    private void skipLeakyBucketPairs(RandomReader reader, int dataLen) throws IOException {
        reader.readBytes(2);
        for (int i = 2; i < dataLen; i += 8) {
            reader.readBytes(4);
            reader.readBytes(4);
        }
    }

    /**
     * The body is a fixed two bytes.
     */
    private void skipReservedBytes(RandomReader reader) throws IOException {
        reader.readBytes(1); //Reserved
        reader.readBytes(1); //Reserved
    }

    /**
     * Jumps over the whole data object body with a seek rather than reading it, after checking
     * that it ends inside the file.
     */
    private void skipDataBytes(RandomReader reader) throws IOException {
        ensureAvailable(reader, remainingBytes);
        reader.seek(reader.getPosition() + remainingBytes);
    }

    private void skipPaddingBytes(RandomReader reader) throws IOException {
        ensureAvailable(reader, remainingBytes);
        reader.seek(reader.getPosition() + remainingBytes);
    }

    /**
     * Throws IOException when the length is negative or would run past fileLength from the current
     * position; at position 900 in a 1,000-byte file, for example, 150 is rejected and 100
     * accepted. parse wraps the exception in a RuntimeException.
     */
    private void ensureAvailable(RandomReader reader, long length) throws IOException {
        if (length < 0 || length > fileLength - reader.getPosition()) {
            throw new IOException("Invalid length: " + length);
        }
    }

    /**
     * Each record is six bytes: a two-byte stream number, used as read without masking, and a
     * four-byte average bitrate. The bitrate is stored only on a stream whose bitrate is still
     * zero, so a maximum set earlier by parseExtendedStreamProperties takes precedence over the
     * average.
     */
    private void parseBitrateRecords(RandomReader reader) throws IOException {
        int count = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //: Records Count
        for (int i = 0; i < count; i++) {
            int streamNumber = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Stream Number: (bits 0-6)
            long bitrate = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Average Bitrate
            FolderSearcherBase stream = this.getStream(streamNumber);
            if (stream.bitrate == 0) {
                stream.bitrate = bitrate;
            }
            LogUtil.d("Zipper", "StreamNumber(" + streamNumber + "),AverageBitRate= " + stream.bitrate);
        }
    }

    /**
     * Reads a 16-byte type GUID (first eight bytes kept), the error correction type, time offset,
     * both data lengths and flags, then type-specific data chosen by the type GUID, and last the
     * error correction block. Audio and video details go into the file-level map, so a later
     * stream of the same kind replaces an earlier one's values.
     */
    private void parseStreamProperties(RandomReader reader) throws IOException {
        long streamType = BinaryReadUtils.bytesToLongLE(reader.readBytes(16), 0, 8); //Stream Type

        reader.readBytes(16); //Error Correction Type
        reader.readBytes(8); //Time Offset
        int typeSpecificLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Type-Specific Data Length
        int errorCorrectionLength = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Error Correction Data Length
        int flags = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false); //Flags (bits (0-6): Stream Number; bit (15): Encrypted Content)
        // Bit 15 marks encrypted content and bits 0 to 6 hold the stream number; flags 0x8002, for
        // instance, mark stream 2 as encrypted.
        if ((flags & 0x8000) > 0) {
            LogUtil.d("Zipper", "Encrypted Content");
            FolderSearcherBase stream = this.getStream(flags & 0x7F);
            stream.properties.put("Encryption", "Encrypted");
        }
        int streamNumber = flags & 0x7f;
        FolderSearcherBase stream = this.getStream(streamNumber);
        reader.readBytes(4); //Unknown Field
        FileBrowserListener guids = this.objectGuids;
        if (streamType == guids.audioStreamGuid) {
            this.parseAudioStream(reader);
        } else if (streamType == guids.videoStreamGuid) {
            this.parseVideoStream(reader);
        } else if (streamType == guids.jpegVideoStreamGuid) {
            this.parseJpegVideoStream(reader);
        } else if (streamType == guids.mjpegVideoStreamGuid) {
            this.parseMjpegVideoStream(reader);
        } else if (streamType == guids.extendedVideoStreamGuid) {
            this.streamType = FolderSearcherBase.StreamKind.Stream_Max;
            this.parseExtendedVideoDetails(reader);
        } else if (streamType == guids.extendedVideoStreamAltGuid) {
            this.streamType = FolderSearcherBase.StreamKind.Stream_Max;
            this.parseExtendedVideoDetails(reader);
        } else {
            // An unrecognised stream type skips its type-specific data by the declared length,
            // after a bounds check.
            if (typeSpecificLength != 0) {
                ensureAvailable(reader, typeSpecificLength);
                reader.readBytes(typeSpecificLength);
            }
            this.streamType = FolderSearcherBase.StreamKind.Stream_Max;
        }
        if (errorCorrectionLength != 0) {
            ensureAvailable(reader, errorCorrectionLength);
            reader.readBytes(errorCorrectionLength);
        }
        // streamKind takes the field as it stands: Stream_Max after the extended video or unknown
        // branches, and otherwise whatever reset or an earlier call left. streamIndex is only ever
        // set by reset, to zero.
        stream.streamKind = this.streamType;
        stream.streamIndex = this.streamIndex;
        stream.properties.put("ID", String.valueOf(streamNumber));
    }

    /**
     * Reads the 18-byte audio header (format tag, channels, sampling rate, byte rate, block
     * alignment, bits per sample, extra size) and records channel count, sampling rate, bitrate
     * and bit depth. The bitrate multiplies bytes per second by 8, so 16,000 gives 128,000 bps.
     */
    private void parseAudioStream(RandomReader reader) throws IOException {
        int formatTag = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);     //Codec ID/FormatTag
        int channels = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);   //Number of Channels
        long samplingRate = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);    //Samples Per Second
        long byteRate = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);        //Avg.bytes/sec
        reader.readBytes(2);   //block Alignment
        int resolution = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);     //Bits/sample
        int extraSize = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);    //Codec Specific Data Size

        metadata.put("channels", String.valueOf(channels));
        String strSamplingRate = UnitFormatter.formatWithUnit(samplingRate, "Hz");
        String str_byteRate = UnitFormatter.formatWithUnit(byteRate * 8, "bps");
        metadata.put("sampling_rate", strSamplingRate);
        metadata.put("bitrate", str_byteRate);
        metadata.put("resolution", String.valueOf(resolution));

        String sformatTag = NumberUtils.toHexString(formatTag);
        // With no extra data the method stops here. Otherwise the tag decides how the extra block
        // is read: a four-byte mode value for 0x7A21 and 0x7A22, a fixed 10 bytes for 0x161 to
        // 0x163, and the declared extra size for all others.
        if (extraSize <= 0) {
            return;
        }
        if (formatTag == 0x7A21 || formatTag == 0x7A22) {
            this.parseAudioBitrateMode(reader);
        } else if (formatTag == 0x161 || formatTag == 0x162 || formatTag == 0x163) {
            skipAudioExtraData(reader);
        } else {
            reader.readBytes(extraSize);
        }
    }

    private void parseAudioBitrateMode(RandomReader reader) throws IOException {
        // The byte cast keeps the low byte; vbr is stored when BitUtils.getBit reports index 1 of
        // that byte as set, and cbr otherwise.
        int value = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false);
        boolean bitrate_vbr = BitUtils.getBit((byte) value, 1) == 0x01;
        metadata.put("audio_bitrate_mode", bitrate_vbr ? "vbr" : "cbr");
    }

    private void skipAudioExtraData(RandomReader reader) throws IOException {
        // Skips a fixed 10 bytes of codec data.
        reader.readBytes(4);
        reader.readBytes(2);
        reader.readBytes(4);
    }

    private void parseExtendedVideoDetails(RandomReader reader) throws IOException {
        // Skips 60 fixed bytes, then a block whose four-byte length is checked against the file
        // end before it is read.
        reader.readBytes(16); //File ID
        reader.readBytes(16); //File Size
        reader.readBytes(4);  //Extension Flags
        reader.readBytes(4);  //Video Stream Count
        reader.readBytes(4);  //Video Frame Rate
        reader.readBytes(16); //Real File ID
        int size = (int) BinaryReadUtils.bytesToLong(reader.readBytes(4), false);
        if (size != 0) {
            ensureAvailable(reader, size);
            reader.readBytes(size);
        }
    }

    private void parseMjpegVideoStream(RandomReader reader) throws IOException {
        // With no extra data one byte is still consumed; both JPEG paths report the same format
        // and codec names.
        long width = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Width
        long height = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Height
        reader.readBytes(2);      //Reserved
        reader.readBytes(2);      //Reserved
        reader.readBytes(2);      //Stream Width
        int extraSize = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);     //Extra Data Size
        if (extraSize > 0) {
            reader.readBytes(extraSize);
        } else {
            reader.readBytes(1);
        }
        metadata.put("video_format", "M-JPEG");
        metadata.put("video_codec", "JPEG");
        metadata.put("video_width", String.valueOf(width));
        metadata.put("video_height", String.valueOf(height));
    }

    private void parseJpegVideoStream(RandomReader reader) throws IOException {
        // The type-specific body here is a fixed 12 bytes.
        long width = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Width
        long height = BinaryReadUtils.bytesToLong(reader.readBytes(4), false); //Height
        reader.readBytes(4);  //unknown

        metadata.put("video_format", "M-JPEG");
        metadata.put("video_codec", "JPEG");
        metadata.put("video_width", String.valueOf(width));
        metadata.put("video_height", String.valueOf(height));
    }

    /**
     * Reads encoded width and height, a flag byte and a two-byte format data size, then a 40-byte
     * format block whose width and height replace the encoded ones.
     */
    private void parseVideoStream(RandomReader reader) throws IOException {
        long width = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);         //Encoded Image Width
        long height = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);        //Encoded Image Height
        reader.readBytes(1);  //Reserved Flags
        int size = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);           //Format Data Size
        long codec = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);
        width = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);              //Width
        height = BinaryReadUtils.bytesToLong(reader.readBytes(4), false);             //Height
        reader.readBytes(2); //Reserved
        int resolution = (int) BinaryReadUtils.bytesToLong(reader.readBytes(2), false);       //bits per pixel count
        // The compression id is converted with the true flag so that it matches fourCcToLong("DVR
        // "); a match sets hasDvr.
        codec = BinaryReadUtils.bytesToLong(reader.readBytes(4), true); //Compression ID

        // These 20 bytes complete the 40-byte format block that the size check below subtracts.
        reader.readBytes(4); //Image Width
        reader.readBytes(4); //Image Height
        reader.readBytes(4); //Reserved
        reader.readBytes(4); //Bits Per Pixel Count
        reader.readBytes(4); //Compression ID

        metadata.put("video_codec", String.valueOf(codec));
        metadata.put("video_width", String.valueOf(width));
        metadata.put("video_height", String.valueOf(height));
        if (resolution > 0) {
            metadata.put("video_resolution", String.valueOf(resolution));
        }
        if (codec == BinaryReadUtils.fourCcToLong("DVR ")) {
            hasDvr = true;
        }
        // Format data beyond the 40 bytes already read is codec-specific and skipped; a size of 52
        // skips 12 bytes, and 40 or less skips nothing.
        if ((size -= 40) > 0) {
            reader.readBytes(size); //Codec Specific Data
        }
    }

    /**
     * Returns the record for a stream number, creating it on first use. The vector starts empty
     * (100 is only its capacity), so the first lookup of stream 1 grows it to 11 slots, and a
     * later lookup of 20 grows it to 30; the new slots hold null until requested.
     */
    private FolderSearcherBase getStream(int streamNumber) {
        if (streamNumber >= this.streams.size()) {
            this.streams.setSize(streamNumber + 10);
        }
        FolderSearcherBase stream = (FolderSearcherBase) this.streams.get(streamNumber);
        if (stream == null) {
            stream = new FolderSearcherBase();
            this.streams.set(streamNumber, stream);
        }
        return stream;
    }

    /**
     * Restores all per-parse state except metadata and fileLength, which parse sets itself, so one
     * instance can parse several files in turn.
     */
    private void reset() {
        this.objectGuids = FileBrowserListener.create();
        this.objectSize = 0L;
        this.remainingBytes = 0;
        this.consumedBytes = 0;
        this.dataOffset = 0L;
        this.streamType = FolderSearcherBase.StreamKind.Stream_General;
        this.streamIndex = 0;
        this.language = "";
        this.entryCount = 0;
        this.hasDvr = false;
        this.headerEnded = false;
        this.streams = new Vector(100);
        this.extendedEntries = new Vector();
    }

    public void parse(File file, TreeMap metadata) {
        // metadata is assigned and fileLength taken before any read, because handlers write to the
        // map and ensureAvailable bounds every checked read by that length.
        this.metadata = metadata;
        this.reset();
        this.fileLength = file.length();
        RandomReader reader = new FileRandomReader(file);
        try {
            //read header object and check whether its an ASF
            this.headerEnded = false;
            this.dataOffset = 0;
            // The first object must be the top header; any other GUID logs an error and returns
            // with the map untouched.
            long objectGuid = this.readObjectHeader(reader, true);
            if (this.objectGuids.headerGuid != objectGuid) {
                LogUtil.d("Zipper", "[Error]" + " WMA용 헤더가 존재하지 않는다.");
                return;
            } else {
                //read and parse header extension
                this.parseHeaderExtension(reader);

                //parse all top level objects
                for (int objectFound = 0; objectFound < 15; objectFound++) {
                    // At most 15 objects after the header are examined; the loop ends sooner when
                    // dispatchObject returns false after the end-of-header object.
                    objectGuid = readObjectHeader(reader, false);
                    if (!dispatchObject(objectGuid, reader)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including the IOException from ensureAvailable, reaches the caller as a
            // RuntimeException, and entries already put into metadata stay there.
            throw new RuntimeException(e);
        } finally {
            try {
                // The reader is closed on every path, including the early return for a non-ASF
                // file; a failure while closing is ignored.
                reader.close();
            } catch (Exception ignored) {
            }
        }
    }
}
