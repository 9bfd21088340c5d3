/*
 * Reads a sequence of size-prefixed boxes from a RandomReader. It stores what it finds about
 * tracks, codecs, timing and tags in a caller-supplied TreeMap and in the stream info kept by the
 * base parser. parse walks up to 200 headers. Each header sets boxSize, boxType and fourCC, and
 * parseBoxBody then dispatches on boxType to one reader method. pendingType and previousType carry
 * the type of an earlier box, so a later box can be decoded according to its parent or
 * predecessor. Boxes must arrive in file order: the track header fills duration, aspect ratio and
 * rotation, which the sample-entry and bit-rate readers read later.
 */
package mpeg4.descriptor;

import java.io.IOException;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import atom.BaseAtomParser;
import media.mp4.BinaryReadUtils;
import media.mp4.FileRandomReader;
import media.mp4.NumberUtils;
import media.mp4.RandomReader;
import util.DurationFormatter;

public class MediaAtomParser extends BaseAtomParser {


	//=== Common ===
	long fourCC;
	/**
	 * Set by parse when a box type is in its list of interest. parseBoxBody consults it to choose
	 * how to read a following child, and some branches clear it back to 0.
	 */
	long pendingType = 0L; // Used for parsing (last parsed atom memory)
	boolean unusedFlag = false;
	long bytesRead; // Bytes read within current atom.
	long boxSize; // Payload size of the current atom.
	boolean finished = false;
	/**
	 * parseBoxBody enters child boxes only while this is 0.
	 */
	int state;
	int version, flags;
	/**
	 * Assigned at the start of parse. Every reader writes into it, so no body may be parsed before
	 * parse has supplied the map.
	 */
	TreeMap metadata;
	long boxType = 0L;

	//=== Track ===
	Vector esdValues = new Vector<>();
	/**
	 * Key names matched by position against metadata values; valueIndex selects the entry for the
	 * current value.
	 */
	Vector keys = new Vector<>();
	long trackId;
	/**
	 * Set from the movie header and used by readTrackHeader as the divisor for converting
	 * durations to milliseconds. A value of 0 there makes the long division throw
	 * ArithmeticException.
	 */
	int timescale;
	/**
	 * The last two fixed-point fields of the track header. readTrackHeader uses them as the width
	 * and height factors in the aspect ratio.
	 */
	float widthFactor, heightFactor;
	/**
	 * Computed in readTrackHeader and compared in readVideoSampleEntry against width/height. A
	 * value of 0 means none was computed.
	 */
	double aspectRatio;
	double rotation;
	/**
	 * fourCC of the last box seen by parse. readMetadataItem switches on it to choose the layout
	 * of a value.
	 */
	long previousType = 0L;
	int valueIndex;
	/**
	 * Starts at 0 (no group seen). The first nonzero group read by readTextTrack is kept, and it
	 * becomes -1 once a different nonzero group appears.
	 */
	int groupId;
	boolean textTrack;
	int sampleCount;
	/**
	 * Average media duration per sample, multiplied by 1000, computed in readMediaHeader.
	 */
	int sampleDuration;
	int mpeg4Version;
	String qtVersion;
	/**
	 * Chooses how readMetadataItem files its decoded value. readMetaHeader sets it and
	 * resetDataType clears it.
	 */
	int dataType;
	//=== Metadata ===
	String name;


	/**
	 * Passes the unread rest of the current box (boxSize - bytesRead) to a fresh Mpeg4StreamParser
	 * with the same stream kind. bytesRead must therefore be accurate before the call.
	 */
	private void copyPayload(RandomReader reader) throws IOException {

		long size = boxSize - bytesRead;
		Mpeg4StreamParser parser = new Mpeg4StreamParser();
		parser.streamKind = streamKind;
		parser.start(size, reader);
	}

	/**
	 * A header is a 32-bit size followed by a 32-bit type. boxSize excludes those 8 bytes, so a
	 * size of 24 gives boxSize 16. A size below 8, such as 0, gives a negative boxSize, and parse
	 * stops on that.
	 */
	private long readHeaderSize(RandomReader reader) throws IOException {

		long size = BinaryReadUtils.readUnsignedInt(reader);

		long type = BinaryReadUtils.readUnsignedInt(reader);

		boxSize = size - 8L;
		bytesRead = 0L;
		boxType = type;
		fourCC = type;
		return type;
	}


	/**
	 * Assumes version was already read. If it exceeds maxVersion, the rest of the box is skipped
	 * and false is returned so the caller abandons it.
	 */
	private boolean checkVersion(int maxVersion, RandomReader reader) throws IOException {

		if (version > maxVersion) {
			BinaryReadUtils.skip(reader, (int) (boxSize - bytesRead));
			return false;
		}
		return true;
	}

	/**
	 * Consumes exactly 4 bytes: a 1-byte version and 24-bit flags. Callers that track position
	 * then set bytesRead to 4.
	 */
	private void readVersionFlags(RandomReader reader) throws IOException {

		version = BinaryReadUtils.readUnsignedByte(reader);
		flags = BinaryReadUtils.readUnsignedInt24(reader);
	}

	/**
	 * Reads a 32-bit version and drops the next 4 bytes. It then collects 32-bit words in 4-byte
	 * steps until bytesRead reaches boxSize, and finally labels the format MPEG-4.
	 */
	private void readMpeg4Descriptor(RandomReader reader) throws IOException {

		bytesRead = 0L;
		mpeg4Version = (int) BinaryReadUtils.readUnsignedInt(reader);
		bytesRead = 4L;
		reader.readBytes(4);
		while (bytesRead < boxSize) {
			int value = (int) BinaryReadUtils.readUnsignedInt(reader);
			esdValues.add(Integer.valueOf(value));
			bytesRead += 4L;
		}
		setFormat("MPEG-4");
	}

	private void ignoreKeyAtom(RandomReader reader) {
	}

	private void ignoreEditAtom(RandomReader reader) {
	}

	private void ignoreBox(RandomReader reader) {
	}

	private void enterMovie(RandomReader reader) {
	}

	private void enterUserData(RandomReader reader) {
	}

	private void readTrackReferenceHeader(RandomReader reader) throws IOException {

		readVersionFlags(reader);
	}

	private void resetDataType(RandomReader reader) {

		dataType = 0;
	}

	/**
	 * Consumes 24 bytes: version/flags, 4 skipped, a 32-bit dataType, then 12 skipped. The
	 * remainder is skipped, so boxSize 33 skips 9 more bytes.
	 */
	private void readTimecodeHeader(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		BinaryReadUtils.skip(reader, 4);
		dataType = (int) BinaryReadUtils.readUnsignedInt(reader);
		BinaryReadUtils.skip(reader, 4);
		BinaryReadUtils.skip(reader, 4);
		BinaryReadUtils.skip(reader, 4);
		bytesRead = 24L;
		BinaryReadUtils.skip(reader, (int) (boxSize - 24L));
	}

	private void resetValueIndex(RandomReader reader) {

		valueIndex = 0;
	}

	private void resetName(RandomReader reader) {

		name = "";
	}

	/**
	 * The first 4 bytes give the data kind, which decides how the value is read. Binary kinds
	 * branch further on previousType. Some of those cases store their result directly and return.
	 * Every other case falls through to the dataType switch that files the value text.
	 */
	private void readMetadataItem(RandomReader reader) throws IOException {

		int dataKind = (int) BinaryReadUtils.readUnsignedInt(reader);
		getDataTypeName(dataKind);
		bytesRead = 4L;

		// Holds the decoded value text, despite its name. Kinds that set nothing, such as 13 or 14
		// with a non-matching previousType, keep "(Binary)".
		String language = "(Binary)";
		switch (dataKind) {
		case 0:

			BinaryReadUtils.readUnsignedInt(reader);
			switch ((int) previousType) {
			// Layout: 2 skipped bytes, then a 16-bit position and a 16-bit total. With bytesRead
			// 4, start is 4 and bytesRead becomes 10. The 2 trailing bytes are skipped only if
			// boxSize is at least 12.
			case 1684632427:
				BinaryReadUtils.skip(reader, 2);
				int position = BinaryReadUtils.readUnsignedShort(reader);
				int positionTotal = BinaryReadUtils.readUnsignedShort(reader);
				long start = bytesRead;
				bytesRead = 6L + start;
				if (start + 8L <= boxSize) {
					BinaryReadUtils.skip(reader, 2);
				}
				metadata.put("position", String.valueOf(position));
				metadata.put("position_total", String.valueOf(positionTotal));
				setIntInfo(streamKind, "Position", position);
				setIntInfo(streamKind, "Position Total", positionTotal);
				return;
			// Reads a single 16-bit value when exactly 2 bytes remain, otherwise skips the rest.
			// Nothing is stored in either case.
			case 1735291493:
				if (boxSize - bytesRead == 2L) {
					BinaryReadUtils.readUnsignedShort(reader);
				} else {
					BinaryReadUtils.skip(reader, (int) (boxSize - bytesRead));
				}
				return;
			// Same layout and trailing-byte check as the position case, filed as track position
			// and total.
			case 1953655662:
				BinaryReadUtils.skip(reader, 2);
				int track = BinaryReadUtils.readUnsignedShort(reader);
				int count = BinaryReadUtils.readUnsignedShort(reader);
				long curr = bytesRead;
				bytesRead = 6L + curr;
				if (curr + 8L <= boxSize) {
					BinaryReadUtils.skip(reader, 2);
				}

				metadata.put("track_position", String.valueOf(track));
				metadata.put("track_position_total", String.valueOf(count));
				setIntInfo(streamKind, "Track Position", track);
				setIntInfo(streamKind, "Track Position Total", count);
				return;
			// Records only that the data is present; the payload itself is skipped.
			case 1668249202:
				BinaryReadUtils.skip(reader, (int) (boxSize - bytesRead));
				metadata.put("general_cover", "Yes");
				setStringInfo(streamKind, "General Cover", "Yes");
				return;
			default:
				BinaryReadUtils.skip(reader, (int) boxSize);
				break;
			}
			break;
		case 1:
			BinaryReadUtils.readUnsignedInt(reader);
			bytesRead += 4L;
			// Both branches read the whole remainder of the box as UTF-8 text.
			if ((int) previousType != -1453039239) {
				language = BinaryReadUtils.readUtf8String(reader, (int) (boxSize - bytesRead));
			} else {
				language = BinaryReadUtils.readUtf8String(reader, (int) (boxSize - bytesRead));
			}
			break;
		case 2:
			language = "UTF-16 encoding not yet supported";
			break;
		case 3:
			BinaryReadUtils.readUnsignedInt(reader);
			bytesRead += 4L;
			language = BinaryReadUtils.readUtf8String(reader, (int) (boxSize - bytesRead));
			break;
		default:
			switch (dataKind) {
			// The width of the integer is whatever remains in the box. For example, boxSize 10
			// with bytesRead 8 leaves 2 bytes, read as an unsigned short. For 8 bytes, only the
			// low 32 bits survive the int cast.
			case 21:
				BinaryReadUtils.readUnsignedInt(reader);
				bytesRead += 4L;
				int data = (int) (boxSize - bytesRead);
				switch (data) {
				case 1:
					language = String.valueOf(BinaryReadUtils.readUnsignedByte(reader));
					break;
				case 2:
					language = String.valueOf(BinaryReadUtils.readUnsignedShort(reader));
					break;
				case 4:
					language = String.valueOf((int) BinaryReadUtils.readUnsignedInt(reader));
					break;
				case 8:
					language = String.valueOf((int) BinaryReadUtils.readLong(reader));
					break;
				default:
					language = "Unknown kind of integer value!";
					break;
				}
				break;
			// Float values are skipped and stored as an empty string.
			case 22:
				BinaryReadUtils.skip(reader, 4);
				language = "";
				break;
			case 23:
				BinaryReadUtils.skip(reader, 8);
				language = "";
				break;
			case 13:
			case 14:
				BinaryReadUtils.readUnsignedInt(reader);
				bytesRead += 4L;
				// Only the previousType that marks cover data is recorded, as "Yes". Other kinds
				// 13 and 14 keep the default text.
				int coverData = (int) previousType;
				if (coverData == 1668249202) {
					BinaryReadUtils.skip(reader, (int) boxSize);
					metadata.put("general_cover", "Yes");
					setStringInfo(streamKind, "General Cover", "Yes");
					return;
				}
				break;
			default:
				language = "Unknown kind of value!";
				break;
			}
		}
		String value = language;
		switch (dataType) {
		case 1835297138: {
			String key;
			// Under one previousType, the key comes from the name field via mapKeyName; otherwise
			// fourCcToName gives it. An empty key, as some mappings return, means the value is
			// dropped.
			if (previousType == 757935405L) {
				key = mapKeyName("", name);
			} else {
				key = fourCcToName("", previousType);
			}
			if (key.length() > 0) {
				metadata.put(key, value);
				setStringInfo(streamKind, key, value);
			}
			return;
		}
		case 1835299937:
			// Values are paired with keys by order. valueIndex advances only while it is inside
			// keys, and both version keys write to qtVersion.
			if (valueIndex < keys.size()) {
				String keyName = mapKeyName("", (String) keys.get(valueIndex));
				if (keyName.equals("com.apple.quicktime.version")) {
					qtVersion = value;
				} else if (keyName.equals("com.apple.quicktime.player.version")) {
					qtVersion = value;
				} else if (keyName.equals("com.apple.quicktime.comment")) {
					metadata.put("general_comment", value);
					setStringInfo(streamKind, "General Comment", value);
				} else if (keyName.equals("com.apple.quicktime.description")) {
					metadata.put("general_description", String.valueOf(value));
					setStringInfo(streamKind, "General Description", value);
				}
				valueIndex++;
			}
		case 1835365473:
			fourCcToName("", previousType);
			return;
		default:
			break;
		}
	}

	/**
	 * Version 0 stores times and duration in 32 bits, later versions in 64. Only timescale is
	 * kept; the remaining fixed-size fields are read and discarded.
	 */
	private void readMovieHeader(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		readVersionedString(reader);
		readVersionedString(reader);
		timescale = (int) BinaryReadUtils.readUnsignedInt(reader);
		readVersionedLong(reader);
		BinaryReadUtils.readUnsignedInt(reader);
		BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(10);
		reader.readBytes(36);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
	}

	/**
	 * Starts a new track in the base parser and clears the geometry left by the previous track.
	 * The stream kind is set to 7 until a handler box chooses another.
	 */
	private void resetTrack(RandomReader reader) {

		startTrack();
		trackId = -1L;
		widthFactor = 0.0F;
		heightFactor = 0.0F;
		aspectRatio = 0.0D;
		rotation = 0.0D;
		setStreamKind(7);
	}

	private void resetSampleDuration(RandomReader reader) {

		sampleDuration = 0;
	}

	/**
	 * After 24 bytes (version/flags, 4 skipped, handler type, group, 8 skipped), an optional name
	 * follows. It is read as a length-prefixed string only if its first byte exactly fills the
	 * box. For example, bytesRead 24, boxSize 37 and a first byte of 12 give 1+24+12=37. Otherwise
	 * the whole remainder is read as a plain string.
	 */
	private void readTextTrack(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		reader.readBytes(4);
		int handlerType = (int) BinaryReadUtils.readUnsignedInt(reader);
		int trackGroup = (int) BinaryReadUtils.readUnsignedInt(reader);
		reader.readBytes(4);
		reader.readBytes(4);
		bytesRead = 24L;
		label144:
		{
			if (bytesRead < boxSize) {
				long position = reader.getPosition();
				int length = NumberUtils.toUnsigned(reader.readBytes(1)[0]);
				// The length byte was only peeked at. Seeking back lets the length-prefixed branch
				// consume it and the plain-string branch include it.
				reader.seek2(position);
				String handler;
				if (1L + bytesRead + length == boxSize) {
					reader.readBytes(1);
					handler = BinaryReadUtils.readString(reader, length);
					bytesRead += length;
				} else {
					handler = BinaryReadUtils.readString(reader, (int) (boxSize - bytesRead));
					bytesRead = boxSize;
				}

				// Names containing these words are not stored as a title.
				if (handler.indexOf("Handler") != -1) {
					break label144;
				}

				if (handler.indexOf("vide") != -1) {
					break label144;
				}

				if (handler.indexOf("soun") != -1) {
					break label144;
				}

				metadata.put("title", handler);
				setStringInfo(streamKind, "Title", handler);
			}
		}
		switch (handlerType) {
		case 1297106247:
			textTrack = true;
			break;
		case 1935832172:
		case 1952807028:
			setStreamKind(3);
			// Only the first of the two text handler types records a muxing mode, stored as the
			// decimal value of the type.
			if (handlerType != 1952807028) {
				metadata.put("text_muxingMode", String.valueOf(handlerType));
				setStringInfo(streamKind, "Text_MuxingMode", String.valueOf(handlerType));
			}
			break;
		case 1936684398:
			setStreamKind(2);
			break;
		case 1937072752:
			setStreamKind(3);
			break;
		case 1986618469:
			setStreamKind(1);
			break;
		default:
			break;
		}
		if (trackGroup != 0) {
			if (groupId == 0) {
				groupId = trackGroup;
			} else if (groupId != trackGroup) {
				groupId = -1;
			}
		}

	}

	/**
	 * Besides the language, it derives the average sample duration. For example, duration 3000
	 * over sampleCount 100 gives 30 × 1000 = 30000. With a sampleCount of 0 the previous
	 * sampleDuration stays.
	 */
	private void readMediaHeader(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		readVersionedString(reader);
		readVersionedString(reader);
		sampleCount = (int) BinaryReadUtils.readUnsignedInt(reader);
		long duration = readVersionedLong(reader);
		int language = BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(2);
		metadata.put("language", getLanguage(language));
		setStringInfo(streamKind, "Language", getLanguage(language));
		if (sampleCount > 0) {
			sampleDuration = (int) (((float) duration / sampleCount) * 1000.0F);
		}
	}

	private void ignoreTrackInfo(RandomReader reader) {
	}

	private void ignoreTrackRef(RandomReader reader) {
	}

	/**
	 * Consumes 8 bytes: version/flags plus one 32-bit word.
	 */
	private void skipVersionedAtom(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		reader.readBytes(4);
	}

	/**
	 * Nothing is interpreted. After version/flags it seeks past the remaining boxSize - 4 bytes.
	 */
	private void readDataAtom(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		bytesRead = 4L;
		long remaining = boxSize - bytesRead;
		if (remaining > 0L) {
			reader.seek2(reader.getPosition() + remaining);
		}
	}

	private void readVersionOnly(RandomReader reader) throws IOException {

		readVersionFlags(reader);
	}

	/**
	 * Marks the track as stream kind 2. Any BitRate already written to stream 0, as
	 * readBitRateMode does, is moved there and blanked in stream 0.
	 */
	private void readAudioBitRate(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		reader.readBytes(2);
		reader.readBytes(2);
		setStreamKind(2);
		String bitrate = getStringInfo(0, "BitRate");
		if (bitrate.length() > 0) {
			setStringInfo(2, "BitRate", bitrate);
			setStringInfo(0, "BitRate", "");
		}
	}

	private void setBaseOffset(RandomReader reader) {

		// Fixed value 2^24 written into the inherited baseOffset.
		baseOffset = 16777216L;
	}

	/**
	 * Reads and discards up to count 32-bit entries, stopping early when the next one would pass
	 * the box end.
	 */
	private void readSampleSizes(RandomReader reader) throws IOException {
		int count;
		int index;

		readVersionFlags(reader);
		count = (int) BinaryReadUtils.readUnsignedInt(reader);
		bytesRead = 8L;

		for (index = 0; index < count && bytesRead + 4L <= boxSize; ++index) {
			BinaryReadUtils.readUnsignedInt(reader);
			bytesRead += 4L;
		}
	}

	/**
	 * Only advances bytesRead, 12 per entry, without reading entry bytes. It returns once an entry
	 * would overflow the box, and past 300 entries it treats the box as consumed.
	 */
	private void readSampleEntries(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		int count = (int) BinaryReadUtils.readUnsignedInt(reader);
		bytesRead = 8L;
		for (int index = 0; index < count; ++index) {
			if (index >= 300) {
				bytesRead = boxSize;
			} else {
				if (bytesRead + 12L > boxSize) {
					return;
				}

				bytesRead += 12L;
			}
		}
	}

	private void readVersionSkip4(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		reader.readBytes(4);
	}

	/**
	 * Video (kind 1) and audio (kind 2) entries are decoded; any other kind skips the whole box.
	 */
	private void readSampleDescription(RandomReader reader) throws IOException {

		switch (streamKind) {
		case 1:
			readVideoSampleEntry(reader);
			break;
		case 2:
			readAudioSampleEntry(reader);
			break;
		default:
			BinaryReadUtils.skip(reader, (int) boxSize);
			break;
		}
	}

	private void readAudioSampleEntry(RandomReader reader) throws IOException {

		reader.readBytes(4);

		reader.readBytes(2);

		reader.readBytes(2);
		int channels = 0;
		// The field read here decides whether 16 or 32 more bytes of extended fields follow the 28
		// fixed bytes.
		int audioFormat = BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(2);
		reader.readBytes(4);
		channels = BinaryReadUtils.readUnsignedShort(reader);
		int resolution = BinaryReadUtils.readUnsignedShort(reader);
		BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(2);
		int samplingRate = BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(2);
		bytesRead = 28L;
		if (audioFormat >= 1) {
			reader.readBytes(4);
			reader.readBytes(4);
			reader.readBytes(4);
			reader.readBytes(4);
			bytesRead += 16L;
			if (audioFormat >= 2) {
				reader.readBytes(4);
				reader.readBytes(4);
				reader.readBytes(4);
				reader.readBytes(4);
				bytesRead += 16L;
			}
		}
		// This one fourCC forces 8000 Hz mono regardless of the values read.
		if (fourCC == 1935764850L) {
			samplingRate = 8000;
			channels = 1;
		}

		String sampleDescriptionType = "" + ((char) ((int) ((fourCC & ~0xffffffL) >> 24)));
		sampleDescriptionType += (char) ((int) ((fourCC & 0xff0000L) >> 16));
		long value;
		// For types starting "ms", the codec id is the sum of the two low bytes in hex. Low bytes
		// 0x00 and 0x55 give "55".
		if (sampleDescriptionType.equals("ms")) {
			value = (fourCC & 0xff00L) >> 8;
			value += fourCC & 0xffL;
			String hexString = Long.toHexString(value);
			metadata.put("codec_id", hexString);
			setStringInfo(streamKind, "Codec ID", hexString);
		} else {
			sampleDescriptionType += (char) ((int) ((fourCC & 0xff00L) >> 8));
			sampleDescriptionType += (char) ((int) (fourCC & 0xffL));
			// "mp4a" entries get no Codec ID here, and "raw " is reported as PCM.
			if (!sampleDescriptionType.equals("mp4a")) {
				metadata.put("codec_id", sampleDescriptionType);
				setStringInfo(streamKind, "Codec ID", sampleDescriptionType);
			}

			if (!sampleDescriptionType.equals("raw ")) {
				metadata.put("audio_codec", sampleDescriptionType);
				setStringInfo(streamKind, "Audio Codec", sampleDescriptionType);
			} else {
				metadata.put("audio_codec", "PCM");
				setStringInfo(streamKind, "Audio Codec", "PCM");
			}

			if (sampleDescriptionType.equals("drms")) {
				metadata.put("audio_encryption", "iTunes");
				setStringInfo(streamKind, "Audio Encryption", "iTunes");
			} else if (sampleDescriptionType.equals("enca")) {
				metadata.put("audio_encryption", "Encrypted");
				setStringInfo(streamKind, "Audio Encryption", "Encrypted");
			}
		}

		// For this fourCC, the unread remainder of the entry is skipped by seeking.
		if (fourCC == 1870097761L) {
			value = boxSize - bytesRead;
			if (value > 0L) {
				reader.seek2(reader.getPosition() + value);
			}
		}

		metadata.put("audio_channel", channels + " channels");
		setStringInfo(streamKind, "Audio Channel", String.valueOf(channels));
		if (resolution != 0) {
			metadata.put("audio_resolution", resolution + " kbps");
			setIntInfo(streamKind, "Audio Resolution", resolution);
		}
		metadata.put("audio_sampling_rate", samplingRate + " Hz");
		setIntInfo(streamKind, "Audio SamplingRate", samplingRate);
	}

	/**
	 * Reads the fixed fields, then a name of up to 31 bytes padded to 32. A name length of 10
	 * gives padding 21 and bytesRead 10+43+21=74. If the name is longer than 31, the padding is
	 * negative and nothing more is read. A colour table id of 0 adds 32 skipped bytes.
	 */
	private void readVideoSampleEntry(RandomReader reader) throws IOException {

		int width = 0;
		int height = 0;
		reader.readBytes(4);
		reader.readBytes(2);
		reader.readBytes(2);
		reader.readBytes(2);
		reader.readBytes(2);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
		width = BinaryReadUtils.readUnsignedShort(reader);
		height = BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(2);
		int nameLength = BinaryReadUtils.readUnsignedByte(reader);
		reader.readBytes(nameLength);
		long padding = 31 - nameLength;
		bytesRead = nameLength + 43 + padding;
		if (padding > 0L) {
			reader.readBytes((int) padding);
		}

		reader.readBytes(2);
		int colorTableId = BinaryReadUtils.readUnsignedShort(reader);
		bytesRead += 4L;
		if (colorTableId == 0) {
			BinaryReadUtils.skip(reader, 32);
			bytesRead += 32L;
		}
		String codec = "" + ((char) ((int) ((fourCC & ~0xffffffL) >> 24)));
		codec += (char) ((int) ((fourCC & 0xff0000L) >> 16));
		codec += (char) ((int) ((fourCC & 0xff00L) >> 8));
		codec += (char) ((int) (fourCC & 0xffL));
		if (!codec.equals("mp4v")) {
			metadata.put("codec_id", codec);
			setStringInfo(streamKind, "Codec ID", codec);
		}

		metadata.put("video_codec", codec);
		setStringInfo(streamKind, "Video Codec", codec);
		if (codec.equals("drms")) {
			metadata.put("video_encryption", "iTunes");
			setStringInfo(streamKind, "Video Encryption", "iTunes");
		}

		if (codec.equals("enca")) {
			metadata.put("video_encryption", "Encrypted");
			setStringInfo(streamKind, "Video Encryption", "Encrypted");
		}

		metadata.put("video_width", String.valueOf(width));
		metadata.put("video_height", String.valueOf(height));
		setIntInfo(streamKind, "Video Width", width);
		setIntInfo(streamKind, "Video Height", height);
		// The display aspect ratio is stored only when it differs from the coded width/height.
		if (aspectRatio != 0.0D) {
			if (aspectRatio != (double) width / height) {
				metadata.put("video display_aspect_ratio", String.valueOf(aspectRatio));
				setDoubleInfo(streamKind, "Video DisplayAspectRatio", aspectRatio);
			}
		}

		metadata.put("video_rotation", String.valueOf(rotation));
		setDoubleInfo(streamKind, "Video Rotation", rotation);
		// Rotation is always stored as a number; the degree-sign string is added only when it is
		// nonzero.
		if (rotation != 0.0D) {
			metadata.put("video_rotation_string", rotation + "\u00B0");
			setStringInfo(streamKind, "Video Rotation String", rotation + "\u00B0");
		}
		// Peek at the four bytes where a nested box type would be.
		long position = reader.getPosition();
		// Skips the 4-byte size a child box would have and reads its type. It then seeks back, so
		// either path below starts at the same offset.
		reader.seek2(position + 4L);
		byte[] header = reader.readBytes(4);
		char ch0 = (char) NumberUtils.toUnsigned(header[0]);
		char ch1 = (char) NumberUtils.toUnsigned(header[1]);
		char ch2 = (char) NumberUtils.toUnsigned(header[2]);
		char ch3 = (char) NumberUtils.toUnsigned(header[3]);
		reader.seek2(position);
		boolean nested_box = false;
		// The range 'A'..'z' also admits the few symbols between 'Z' and 'a'. At least 8 bytes
		// must remain for a box header to fit.
		if (bytesRead + 8L <= boxSize
				&& (ch0 >= 'A' && ch0 <= 'z' || ch0 >= '0' && ch0 <= '9')
				&& (ch1 >= 'A' && ch1 <= 'z' || ch1 >= '0' && ch1 <= '9')
				&& (ch2 >= 'A' && ch2 <= 'z' || ch2 >= '0' && ch2 <= '9')
				&& (ch3 >= 'A' && ch3 <= 'z' || ch3 >= '0' && ch3 <= '9')) {
			nested_box = true;
		} else {
			nested_box = false;
		}

		if (nested_box) {
			// This is likely an nested box.
			enterChildren();
		} else if (bytesRead < boxSize) {
			// This is not an nested box, it should be the ES_Descriptor.
			copyPayload(reader);
		}
	}

	/**
	 * With version above 0, the remainder is left unread. Version 0 passes everything after the
	 * first 4 bytes to copyPayload.
	 */
	private void readTimecodeEntry(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		bytesRead = 4L;
		if (version > 0) {
			return;
		}
		copyPayload(reader);
	}

	private void readBitRateMode(RandomReader reader) throws IOException {

		readVersionFlags(reader);

		int sampleSize = (int) BinaryReadUtils.readUnsignedInt(reader);
		int entries = (int) BinaryReadUtils.readUnsignedInt(reader);
		long streamSize;
		// A nonzero common sample size means all samples are equal. The stream size is that size
		// times the entry count, and it is flagged CBR only when there is more than one entry.
		if (sampleSize > 0) {
			streamSize = (long) sampleSize * entries;
			if (entries > 1) {
				metadata.put("bitrate_mode", "cbr");
				setStringInfo(streamKind, "BitRate_Mode", "CBR");
			}
		} else {
			bytesRead = 12L;
			int minSize = Integer.MAX_VALUE;
			streamSize = 0L;
			int maxSize = 0;
			for (int index = 0; index < entries && bytesRead + 4L <= boxSize; ++index) {
				int size = (int) BinaryReadUtils.readUnsignedInt(reader);
				bytesRead += 4L;
				streamSize += (long) size;
				if (size < minSize) {
					minSize = size;
				}
				if (size > maxSize) {
					maxSize = size;
				}
			}
			// VBR when the largest size exceeds the smallest by more than about 1%. For example,
			// min 1000 and max 1011 gives 1010 < 1011. With no entries, min stays
			// Integer.MAX_VALUE and max 0, so CBR is reported.
			if (minSize * 1.0099999999999998 < maxSize) {
				metadata.put("bitrate_mode", "vbr");
				setStringInfo(streamKind, "BitRate_Mode", "VBR");
			} else {
				metadata.put("bitrate_mode", "cbr");
				setStringInfo(streamKind, "BitRate_Mode", "CBR");
			}

		}

		if (streamSize > 0L) {
			metadata.put("stream_size", String.valueOf(streamSize));
			// Duration comes from stream 0, which readTrackHeader fills, so the track header must
			// be parsed first. A non-numeric value would make parseLong throw.
			String durationString = getStringInfo(0, "Duration");
			if (durationString.length() > 0) {
				long durationMs = Long.parseLong(durationString);
				if (durationMs > 0L) {
					// Long division happens before widening to double. For example, 1,000,000
					// bytes over 10,000 ms gives 800,000.
					double bitRate = streamSize * 8000L / durationMs;
					metadata.put("bitrate", bitRate + "bps");
					setStringInfo(0, "BitRate", String.valueOf(bitRate));
				}
			}
		}

	}

	/**
	 * Reads count pairs of a sample count and a time delta. The counts are summed into frameCount
	 * while the smallest and largest delta are tracked.
	 */
	private void readVideoFrameRate(RandomReader reader) throws IOException {

		readVersionFlags(reader);

		int count = (int) BinaryReadUtils.readUnsignedInt(reader);
		Hashtable timeTable = new Hashtable();
		int min = Integer.MAX_VALUE;
		int frameCount = 0;
		int max = 0;
		for (int index = 0; index < count; ++index) {
			int entryCount = (int) BinaryReadUtils.readUnsignedInt(reader);
			int sampleTime = (int) BinaryReadUtils.readUnsignedInt(reader);
			frameCount += entryCount;
			if (sampleTime < min) {
				min = sampleTime;
			}

			if (sampleTime > max) {
				max = sampleTime;
			}
		}

		// A rate is reported only for video with a positive sampleCount and deltas. Equal deltas
		// mean constant rate: sampleCount 30000 with delta 1001 gives about 29.97.
		if (streamKind == 1) {
			if (sampleCount > 0) {
				if (min > 0) {
					if (max > 0) {
						if (min != max) {
							metadata.put("video_frameRate_minimum", String.valueOf(sampleCount / (float) max));
							metadata.put("video_frameRate_maximum", String.valueOf((float) sampleCount / (float) min));
							// The average uses sampleDuration; when that is 0, the float division
							// yields Infinity.
							metadata.put("video_frameRate", String.valueOf((float) frameCount / sampleDuration * 1000.0F) + "fps");
							metadata.put("video_frameRate_mode", "vfr");
							setStringInfo(streamKind, "Video_FrameRate_Minimum", String.valueOf(sampleCount / (float) max));
							setStringInfo(streamKind, "Video_FrameRate_Maximum", String.valueOf(sampleCount / (float) min));
							setStringInfo(streamKind, "Video_FrameRate", String.valueOf((float) frameCount / sampleDuration * 1000.0F));
							setStringInfo(streamKind, "Video_FrameRate_Mode", "VFR");
						} else {
							metadata.put("video_framerate", String.valueOf((float) sampleCount / (float) max) + "fps");
							metadata.put("video_framerate_mode", "cfr");
							setStringInfo(streamKind, "Video_FrameRate", String.valueOf(sampleCount / (float) max));
							setStringInfo(streamKind, "Video_FrameRate_Mode", "CFR");
						}
					}
				}
			}
		}

		metadata.put("video_framecount", String.valueOf(frameCount));
		setStringInfo(streamKind, "Video_FrameCount", String.valueOf(frameCount));
	}

	/**
	 * Marks the track as video (kind 1) and moves any BitRate from stream 0 to stream 1, blanking
	 * stream 0.
	 */
	private void readBitRateEntry(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		setStreamKind(1);
		String bitrate = getStringInfo(0, "BitRate");
		if (bitrate.length() > 0) {
			setStringInfo(1, "BitRate", bitrate);
			setStringInfo(0, "BitRate", "");
		}

	}

	private void readTrackHeader(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		String creation = readVersionedString(reader);
		String modification = readVersionedString(reader);
		trackId = BinaryReadUtils.readUnsignedInt(reader);
		reader.readBytes(4);
		long duration = readVersionedLong(reader);
		// Converts media units to milliseconds: 90000 units at timescale 600 give 150000 ms.
		duration = duration * 1000L / timescale;
		metadata.put("play duration", DurationFormatter.format(duration) + "(ms)");
		setStringInfo(0, "Duration", String.valueOf(duration));

		reader.readBytes(4);
		reader.readBytes(4);
		reader.readBytes(2);
		reader.readBytes(2);
		BinaryReadUtils.readUnsignedShort(reader);
		reader.readBytes(2);
		// Transformation matrix
		float matrixA = BinaryReadUtils.readFixedPoint(reader, 16);
		float matrixB = BinaryReadUtils.readFixedPoint(reader, 16);
		BinaryReadUtils.readFixedPoint(reader, 2);
		BinaryReadUtils.readFixedPoint(reader, 16);
		float matrixD = BinaryReadUtils.readFixedPoint(reader, 16);
		BinaryReadUtils.readFixedPoint(reader, 2);
		BinaryReadUtils.readFixedPoint(reader, 16);
		BinaryReadUtils.readFixedPoint(reader, 16);
		BinaryReadUtils.readFixedPoint(reader, 2);
		// Nine matrix values are read. A, B and D are kept, and the two values after the matrix
		// are the width and height factors.
		widthFactor = BinaryReadUtils.readFixedPoint(reader, 16);
		heightFactor = BinaryReadUtils.readFixedPoint(reader, 16);
		metadata.put("encoded_date", creation);
		metadata.put("tagged_date", modification);
		metadata.put("general_id", String.valueOf(trackId));
		setStringInfo(streamKind, "Encoded_Date", creation);
		setStringInfo(streamKind, "Tagged_Date", modification);

		// Skipped when the denominator is 0, leaving aspectRatio as resetTrack cleared it.
		if (heightFactor * matrixD != 0.0F) {
			aspectRatio = widthFactor * matrixA / (heightFactor * matrixD);
		}
		// Angle of the first matrix row in degrees, shifted into 0..360. A=0, B=1 gives atan2 =
		// 1.5708, and 1.5708×180/3.14159 is about 90.00008.
		rotation = (float) (Math.atan2(matrixB, matrixA) * 180.0 / 3.14159);
		if (rotation < 0.0) {
			rotation += 360.0;
		}
	}

	private void ignoreUuidAtom(RandomReader reader) {
	}

	/**
	 * A version above 0 skips the box through checkVersion. Otherwise dataType is set, which
	 * decides how later values are filed by readMetadataItem.
	 */
	private void readMetaHeader(RandomReader reader) throws IOException {

		readVersionFlags(reader);
		bytesRead = 4L;
		if (!checkVersion(0, reader)) {
			return;
		}
		dataType = 1835365473;
	}

	private void readMediaHeaderAtom(RandomReader reader) throws IOException {

		readTimecodeHeader(reader);
	}

	private void readItemAtom(RandomReader reader) {

		resetValueIndex(reader);
	}

	private void readNameAtom(RandomReader reader) {

		resetName(reader);
	}

	private void readDataItem(RandomReader reader) throws IOException {

		readMetadataItem(reader);
	}

	private long readVersionedLong(RandomReader reader) throws IOException {

		// Version 0 uses a 4-byte field, any other version an 8-byte one.
		return version == 0 ? BinaryReadUtils.readUnsignedInt(reader) : BinaryReadUtils.readLong(reader);
	}

	private void ignoreAtomBody(RandomReader reader) {
	}

	private String readVersionedString(RandomReader reader) throws IOException {

		// Same width rule as readVersionedLong, with the number converted by macTimeToString.
		return version == 0 ? BinaryReadUtils.macTimeToString(BinaryReadUtils.readUnsignedInt(reader))
				: BinaryReadUtils.macTimeToString(BinaryReadUtils.readLong(reader));
	}


	@Override
	public void parseBoxBody(RandomReader raf) throws IOException {

		// Once finished is set, every further body is ignored.
		if (finished)
			return;

		if (1718773093L == boxType) {
			if (state == 0)
				enterChildren();
		} else if (1835295092L == boxType) {
			// Remembering the start lets the whole box be skipped by seeking to start + boxSize,
			// whatever enterMovie consumed.
			long boxStart = raf.getPosition();
			enterMovie(raf);
			raf.seek2(boxStart + boxSize);
		} else if (1718909296L == boxType) {
			readMpeg4Descriptor(raf);
		} else if (1768186228L == boxType) {
			ignoreKeyAtom(raf);
		} else if (1768190819L == boxType) {
			ignoreEditAtom(raf);
		} else if (1785737827L == boxType) {
			ignoreBox(raf);
		} else if (1785737832L == boxType) {
			if (state == 0)
				enterChildren();
		} else if (1835295092L == boxType) {
			enterMovie(raf);
		} else if (1836019574L == boxType) {
			enterUserData(raf);
		} else if (1836476516L == boxType) {
			readMovieHeader(raf);
		} else if (1768907891L == boxType) {
			readTrackReferenceHeader(raf);
		} else if (1953653099L == boxType) {
			resetTrack(raf);
		} else if (1953196132L == boxType) {
			readTrackHeader(raf);
		} else if (1835297121L == boxType) {
			resetSampleDuration(raf);
		} else if (1835296868L == boxType) {
			readMediaHeader(raf);
		} else if (1751411826L == boxType) {
			// The same box type is read two ways, depending on which box set pendingType before
			// it.
			if (1835365473L == pendingType) {
				readMediaHeaderAtom(raf);
			} else {
				readTextTrack(raf);
			}
		} else if (1835626086L == boxType) {
			ignoreTrackInfo(raf);
		} else if (1936549988L == boxType) {
			readAudioBitRate(raf);
		} else if (1684631142L == boxType) {
			ignoreTrackRef(raf);
		} else if (1685218662L == boxType) {
			skipVersionedAtom(raf);
		} else if (1970433056L == boxType) {
			readDataAtom(raf);
		} else if (1937007212L == boxType) {
			setBaseOffset(raf);
		} else if (1937011827L == boxType) {
			readVideoFrameRate(raf);
		} else if (1937011578L == boxType) {
			readBitRateMode(raf);
		} else if (1937007471L == boxType) {
			readSampleSizes(raf);
		} else if (1937011555L == boxType) {
			readSampleEntries(raf);
		} else if (1937011556L == boxType) {
			readVersionSkip4(raf);
		} else if (1702061171L == boxType) {
			readTimecodeEntry(raf);
		} else if (1852663908L == boxType) {
			readVersionOnly(raf);
		} else if (1986881636L == boxType) {
			readBitRateEntry(raf);
		} else if (1969517665L == boxType) {
			ignoreUuidAtom(raf);
		} else if (1835365473L == boxType) {
			// Its reading depends on the parent recorded in pendingType. pendingType is cleared
			// afterwards so the next box is not read in this context.
			if (1969517665L == pendingType) {
				readMetaHeader(raf);
			} else if (1952540531L == pendingType) {
				long origPos = raf.getPosition();
				ignoreAtomBody(raf);
				raf.seek2(origPos + boxSize);
			} else {
				resetDataType(raf);
			}

			pendingType = 0L;
		} else if (1768715124L == boxType) {
			if (1835365473L == pendingType) {
				readItemAtom(raf);
			}
		} else if (1684108385L == boxType) {
			if (1768715128L == pendingType) {
				readDataItem(raf);
			}
		} else {
			// Children of the last box of interest
			if (pendingType == 1937011556L) {
				pendingType = 0L;
				readSampleDescription(raf);
				boxType = 1634492672L;
			} else if (pendingType == 1768715124L) {
				readNameAtom(raf);
				boxType = 1768715128L;
			} else if (pendingType == 1768715128L) {
				resetName(raf);
				boxType = 1768715128L;
			}
		}

	}

	@Override
	public long readBoxHeader(RandomReader reader) throws IOException {

		// Sets boxSize, boxType and fourCC for the box whose header was just read.
		return readHeaderSize(reader);
	}


	/**
	 * Walks boxes until 200 headers are read, shouldStop becomes true, or a header is invalid. A
	 * null shouldStop never stops the loop.
	 */
	public void parse(RandomReader raf, TreeMap metadata, AtomicBoolean shouldStop) throws IOException {

		this.metadata = metadata;

		int[] typesOfInterest = {
				1836019574, 1953653099, 1835297121, 1835626086, 1684631142, 1685218662, 1937007212, 1937011556,
				1634492672, 1969517665, 1835365473, 1835365473, 1768715124, 1768715128, 1835295092
		};
		int parseLimit = 200;
		int parsed = 0;
		while (parsed < parseLimit && !(null != shouldStop && shouldStop.get())) {

			parsed++;

			readNextHeader(raf);
			// The reader must be a FileRandomReader; the file length bounds each box.
			long fileSize = ((FileRandomReader) raf).getSourceFile().length();
			long startPos = raf.getPosition();

			// Stops on a negative boxSize or a box running past the file end. For example, file
			// length 1000, startPos 992 and boxSize 16 stop the walk.
			if (boxSize < 0L || (fileSize < startPos + boxSize)) {
				break;
			}


			processBox(raf);


			if (null != shouldStop && shouldStop.get()) {
				break;
			}


			boolean parseAtomBody = false;
			// For listed types, the body is not skipped and the type is remembered as pendingType
			// for the children that follow.
			for (int typeIdx = 0; typeIdx < typesOfInterest.length; ++typeIdx) {
				if (this.boxType == typesOfInterest[typeIdx]) {
					parseAtomBody = true;
					pendingType = boxType;
					break;
				}
			}

			// Recorded after every box, so readMetadataItem sees the type of the box just before
			// its data.
			previousType = fourCC;
			if (!parseAtomBody) {
				// Skip parsing
				long nextBox = startPos + boxSize;
				raf.seek2(nextBox);
			}
		}
	}

	public String getLanguage(int data) {
		String language = "";
		// 2047 and 4095 give an empty language, and values below 256 use the numeric table.
		if (data == 2047 || data == 4095) {
			return language;
		} else if (data < 256) {
			return getIsoLanguage(data);
		} else {
			// The language was stored as 3 5 bit letters, A is 1
			char letter1 = (char) ((data >> 10 & 31) + 96);
			// Each 5-bit letter is offset by 96. 5575 splits into 5, 14 and 7, giving "eng".
			char letter2 = (char) ((data >> 5 & 31) + 96);
			char letter3 = (char) ((data >> 0 & 31) + 96);
			return "" + letter1 + "" + letter2 + "" + letter3;
		}
	}

	/**
	 * The switch uses the int cast, so types whose top bit is set appear as negative cases.
	 * Several types map to an empty name, which readMetadataItem drops. Unknown types are spelled
	 * out byte by byte, so 0x61626364 becomes "abcd".
	 */
	public String fourCcToName(String uuidString, long fourCC) {
		String name = "";
		switch ((int) fourCC) {
		case -1455336876:
			name = "Performer";
			break;
		case -1454353852:
			name = "Product";
			break;
		case -1453233054:
			name = "Album";
			break;
		case -1453230732:
			name = "Performer";
			break;
		case -1453101708:
			name = "Comment";
			break;
		case -1453100935:
			name = "Copyright";
			break;
		case -1453039239:
			name = "Encoded_Date";
			break;
		case -1453038221:
			name = "Title/More";
			break;
		case -1453037198:
			name = "Director";
			break;
		case -1453037197:
			name = "TermsOfUse";
			break;
		case -1452972948:
			name = "Tagged_Date";
			break;
		case -1452970397:
			name = "Encoded_Application";
			break;
		case -1452905100:
			name = "Origin";
			break;
		case -1452841618:
			name = "Genre";
			break;
		case -1452838288:
			name = "Genre";
			break;
		case -1452773517:
			name = "HostComputer";
			break;
		case -1452708250:
			name = "Title/More";
			break;
		case -1452579463:
			name = "Keywords";
			break;
		case -1452449429:
			name = "Make";
			break;
		case -1452445852:
			name = "Model";
			break;
		case -1452383891:
			name = "Title";
			break;
		case -1452248476:
			name = "Producer";
			break;
		case -1452248474:
			name = "Performer";
			break;
		case -1452120719:
			name = "Comment";
			break;
		case -1452051869:
			name = "DistribtedBy";
			break;
		case -1452050574:
			name = "Encoded_Application";
			break;
		case -1451987089:
			name = "Encoded_Application";
			break;
		case -1451789714:
			name = "Warning";
			break;
		case -1451789708:
			name = "ScreenplayBy";
			break;
		case 1631670868:
			name = "Performer";
			break;
		case 1634493037:
			name = "Album";
			break;
		case 1635087464:
			name = "Performer";
			break;
		case 1668311404:
			name = "";
			break;
		case 1668313716:
			name = "Copyright";
			break;
		case 1684632427:
			name = "Part";
			break;
		case 1685283696:
			name = "Title/More";
			break;
		case 1735291493:
			name = "Genre";
			break;
		case 1851878757:
			name = "Title";
			break;
		case 1885696614:
			name = "Performer";
			break;
		case 1885823344:
			name = "";
			break;
		case 1953068140:
			name = "Title";
			break;
		case 1953329263:
			name = "";
			break;
		case 1953460076:
			name = "Encoded_Application";
			break;
		case 1953655662:
			name = "Track";
			break;
		case 2036687218:
			name = "Recorded_Date";
			break;
		default:
			name += (char) ((int) ((fourCC & ~0xffffffL) >> 24));
			name += (char) ((int) ((fourCC & 0xff0000L) >> 16));
			name += (char) ((int) ((fourCC & 0xff00L) >> 8));
			name += (char) ((int) (fourCC & 0xffL));
		}

		return name;
	}

	/**
	 * Renames two known keys, blanks three so they are dropped, and returns any other key
	 * unchanged.
	 */
	public String mapKeyName(String uuidString, String keyName) {
		String name = "";
		if (keyName.equals("com.apple.quicktime.copyright")) {
			name = "Copyright";
		} else if (keyName.equals("com.apple.quicktime.displayname")) {
			name = "Title";
		} else if (keyName.equals("iTunNOR.equals()")) {
			name = "";
		} else if (keyName.equals("iTunes_CDDB_IDs")) {
			name = "";
		} else if (keyName.equals("iTunSMPB")) {
			name = "";
		} else {
			name = keyName;
		}

		return name;
	}

	/**
	 * Only 0, 1, 2 and 6 map to language codes; any other number is returned as its decimal
	 * string.
	 */
	public String getIsoLanguage(int data) {
		String language = "";
		switch (data) {
		case 0:
			language = "en";
			break;
		case 1:
			language = "fr";
			break;
		case 2:
			language = "de";
			break;
		case 3:
		case 4:
		case 5:
		default:
			language = String.valueOf(data);
			break;
		case 6:
			language = "es";
		}

		return language;
	}

	/**
	 * Gives the label for a value's data kind; kinds outside the listed ones are "Unknown".
	 */
	public String getDataTypeName(int data) {
		String name = "";
		switch (data) {
		case 0:
			name = "Binary";
			break;
		case 1:
			name = "UTF8";
			break;
		case 2:
			name = "UTF16";
			break;
		case 3:
			name = "Mac String";
			break;
		default:
			switch (data) {
			case 14:
				name = "Jpeg";
				break;
			case 21:
				name = "Signed Integer";
				break;
			case 22:
				name = "Float 32";
				break;
			case 23:
				name = "Float 64";
				break;
			default:
				name = "Unknown";
			}
		}

		return name;
	}


}
