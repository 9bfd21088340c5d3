/*
 * Walks a run of MPEG-4 style descriptors, each a one-byte tag followed by a size stored seven
 * bits per byte, and prints stream details to standard output. start sets the byte range and calls
 * parse, which runs parseBoxes: readHeader reads a tag and size and moves position past them,
 * parseBox dispatches on the tag, and the payload bytes that the handler reports in bytesRead are
 * then added to position. Handlers that read only fixed fields leave the rest of the payload to be
 * read as the next header, so nested descriptors are visited in sequence. Handlers that skip jump
 * over the whole payload. Tag 4 prints format, codec, stream type and bitrate, and tag 6 reads a
 * timing configuration.
 */
package mpeg4.descriptor;

import java.io.IOException;

import parser.BaseParser;
import media.mp4.BinaryReadUtils;
import media.mp4.BitUtils;
import media.mp4.RandomReader;

/**
 * Uses the inherited position and limit fields as a byte counter and its end. The reader is only
 * read forward, so position stays in step with it only while each handler reports in bytesRead
 * exactly the bytes it took.
 */
public class Mpeg4StreamParser extends BaseParser {
	/**
	 * Tag of the descriptor whose header readHeader read last; parseBox switches on it to pick a
	 * handler.
	 */
	long state;
	/**
	 * Bytes consumed in the current step. readHeader counts the tag and size bytes in it and then
	 * clears it. Each handler then sets it to the payload bytes it used, which parseBoxes adds to
	 * position.
	 */
	long bytesRead;
	/**
	 * Payload length of the current descriptor, clamped so it never runs past limit; the skipping
	 * handlers consume exactly this many bytes.
	 */
	long chunkSize;
	long pendingValue;
	/**
	 * First two bytes of the most recent tag 3 payload, read as an unsigned 16-bit value.
	 */
	int descriptorValue;
	/**
	 * Format byte of the last tag 4 descriptor; both switches in printStreamInfo key on it.
	 */
	int formatId;
	/**
	 * Six-bit field taken from the second byte of the tag 4 payload and turned into text by
	 * streamTypeName.
	 */
	int streamTypeId;

	/**
	 * Handles tag 4 by reading a fixed 13-byte layout: a format byte, a byte holding a six-bit
	 * stream type, a 24-bit buffer size, and 32-bit maximum and average bitrates. Format ids with
	 * no case print no line from a switch, and stream types outside 1 to 13 print with an empty
	 * name.
	 */
	private void printStreamInfo(RandomReader reader) throws IOException {
		this.formatId = BinaryReadUtils.readUInt8(reader);
		streamTypeId = BitUtils.getBits(reader.readBytes(1), 0, 6, false);
		String streamType = streamTypeName(streamTypeId);
		System.out.println("Stream Type= " + streamType);
		int bufferSize = BinaryReadUtils.readUInt24(reader);
		// The unsigned 32-bit values are cast to int, so any value above Integer.MAX_VALUE turns
		// negative. A negative average then fails the avgBitrate > 0 test, and no bitrate is
		// printed.
		int maxBitrate = (int) BinaryReadUtils.readUInt32(reader);
		int avgBitrate = (int) BinaryReadUtils.readUInt32(reader);
		switch (this.formatId) {
			case 8:
				System.out.println("Text_Format= Streaming Text");
				break;
			case 32:
				System.out.println("Video_Format= MPEG-4 Visual");
				break;
			case 33:
				System.out.println("Video_Format= AVC");
				break;
			case 64:
				System.out.println("Audio_Format= AAC");
				break;
			case 96:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Profile= Simple");
				System.out.println("Video_Format_Version= Version 2");
				break;
			case 97:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Profile= Main");
				System.out.println("Video_Format_Version= Version 2");
				break;
			case 98:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Profile= SNR");
				System.out.println("Video_Format_Version= Version 2");
				break;
			case 99:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Profile= Spatial");
				System.out.println("Video_Format_Version= Version 2");
				break;
			case 100:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Profile= High");
				System.out.println("Video_Format_Version= Version 2");
				break;
			case 101:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Profile= 4:2:2");
				System.out.println("Video_Format_Version= Version 2");
				break;
			case 102:
				System.out.println("Audio_Format= AAC");
				System.out.println("Audio_Format_Profile= Main");
				break;
			case 103:
				System.out.println("Audio_Format= AAC");
				System.out.println("Audio_Format_Profile= LC");
				break;
			case 104:
				System.out.println("Audio_Format= AAC");
				System.out.println("Audio_Format_Profile= SSR");
				break;
			case 105:
				System.out.println("Audio_Format= MPEG Audio");
				System.out.println("Audio_Format_Version= Version 2");
				System.out.println("Audio_Format_Profile= Layer 3");
				break;
			case 106:
				System.out.println("Video_Format= MPEG Video");
				System.out.println("Video_Format_Version= Version 1");
				break;
			case 107:
				System.out.println("Audio_Format= MPEG Audio");
				System.out.println("Audio_Format_Version= Version 1");
				break;
			case 108:
				System.out.println("Video_Format= M-JPEG");
				break;
			case 109:
				System.out.println("Video_Format= PNG");
				break;
			case 110:
				System.out.println("Video_Format= MPEG Video");
				break;
			case 160:
				System.out.println("Audio_Format= EVRC");
				System.out.println("Audio_SamplingRate= 8000");
				System.out.println("Audio_Channel_s_= 1");
				break;
			case 161:
				System.out.println("Audio_Format= SMV");
				System.out.println("Audio_SamplingRate= 8000");
				System.out.println("Audio_Channel_s_= 1");
				break;
			case 162:
				System.out.println("Format= 3GPP2");
				break;
			case 163:
				System.out.println("Video_Format= VC-1");
				break;
			case 164:
				System.out.println("Video_Format= Dirac");
				break;
			case 165:
				System.out.println("Audio_Format= AC-3");
				break;
			case 166:
				System.out.println("Audio_Format= E-AC-3");
				break;
			case 169:
				System.out.println("Audio_Format= DTS");
				break;
			case 170:
				System.out.println("Audio_Format= DTS");
				System.out.println("Audio_Format_Profile= HRA");
				break;
			case 171:
				System.out.println("Audio_Format= DTS");
				System.out.println("Audio_Format_Profile= MA");
				break;
			case 209:
				System.out.println("Audio_Format= EVRC");
				System.out.println("Audio_SamplingRate= 8000");
				System.out.println("Audio_Channel_s_= 1");
				break;
			case 211:
				System.out.println("Audio_Format= AC-3");
				break;
			case 212:
				System.out.println("Audio_Format= DTS");
				break;
			case 221:
			case 222:
				System.out.println("Audio_Format= Ogg");
				break;
			case 225:
				System.out.println("Audio_Format= QCELP");
				System.out.println("Audio_SamplingRate= 8000");
				System.out.println("Audio_Channel_s_= 1");
				break;
			default:
				break;
		}
		// A second pass over the same id prints the codec line. Ids 221 and 222 print a Format
		// line here instead of a codec.
		switch (this.formatId) {
			case 32:
				System.out.println("Video_Codec= MPEG-4V");
				break;
			case 33:
				System.out.println("Video_Codec= H264");
				break;
			case 64:
			case 102:
			case 103:
			case 104:
				System.out.println("Audio_Codec= AAC");
				break;
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
				System.out.println("Video_Codec= MPEG-2V");
				break;
			case 105:
				System.out.println("Audio_Codec= MPEG-2A L3");
				break;
			case 106:
				System.out.println("Video_Codec= MPEG-1V");
				break;
			case 107:
				System.out.println("Audio_Codec= MPEG-1A");
				break;
			case 108:
				System.out.println("Video_Codec= M-JPEG");
				break;
			case 109:
				System.out.println("Video_Codec= PNG");
				break;
			case 110:
				System.out.println("Video_Codec= MPEG-4V");
				break;
			case 160:
				System.out.println("Audio_Codec= EVRC");
				break;
			case 161:
				System.out.println("Audio_Codec= SMV");
				break;
			case 162:
				System.out.println("Video_Codec= MPEG-4V");
				break;
			case 163:
				System.out.println("Video_Codec= VC-1");
				break;
			case 164:
				System.out.println("Video_Codec= Dirac");
				break;
			case 165:
				System.out.println("Audio_Codec= AC3");
				break;
			case 166:
				System.out.println("Audio_Codec= AC3+");
				break;
			case 169:
				System.out.println("Audio_Codec= DTS");
				break;
			case 170:
			case 171:
				System.out.println("Audio_Codec= DTS-HD");
				break;
			case 209:
				System.out.println("Audio_Codec= EVRC");
				break;
			case 211:
				System.out.println("Audio_Codec= AC3");
				break;
			case 212:
				System.out.println("Audio_Codec= DTS");
				break;
			case 221:
			case 222:
				System.out.println("Format= Ogg");
				break;
			case 225:
				System.out.println("Audio_Codec= QCELP");
				break;
			default:
				break;
		}
		// Bitrate lines are left out when the average is zero or less, or when the buffer size,
		// average and maximum all equal 4096.
		if (avgBitrate > 0 && (bufferSize != avgBitrate || bufferSize != maxBitrate || bufferSize != 4096)) {
			System.out.println("BitRate_Nominal= " + avgBitrate + "bps");
			// A maximum within half a percent of the average counts as constant. With an average
			// of 128000 the limit is 128640, so a maximum of 128500 prints CBR, while 200000
			// prints VBR followed by the maximum.
			if (maxBitrate <= avgBitrate * 1.005) {
				System.out.println("BitRate_Mode= CBR");
			} else {
				System.out.println("BitRate_Mode= VBR");
				System.out.println("BitRate_Maximum= " + maxBitrate);
			}
		}
		// This total matches the 1 + 1 + 3 + 4 + 4 bytes read above. Any bytes left in the
		// payload, such as nested descriptors, are read by parseBoxes as the next header.
		bytesRead = 13L;
	}

	/**
	 * Handles tag 5 by reading and dropping the whole payload, so position moves past it in one
	 * step; the int cast confines this to payloads that fit in an int.
	 */
	private void skipRemaining(RandomReader reader) throws IOException {
		reader.readBytes((int) (bytesRead = chunkSize));
	}

	/**
	 * Handles tag 6. A nonzero first byte picks a preset, while zero selects an explicit layout of
	 * flags and field lengths; a duration block and two trailing bytes may follow, depending on
	 * the flags. bytesRead adds up every read: the explicit layout with hasDuration set and
	 * useTimestamps clear gives 1 + 15 + 10 + 2 = 28.
	 */
	private void parseDecoderConfig(RandomReader reader) throws IOException {
		int predefined = BinaryReadUtils.readUInt8(reader);
		bytesRead = 1L;
		StreamDescriptor descriptor = new StreamDescriptor();
		// Values other than 0 select a predefined configuration
		if (predefined != 0) {
			// Preset 1 sets a resolution of 1000 and a 32-bit timestamp length, preset 2 turns
			// timestamps on with a 32-bit length, and any other nonzero value clears every field.
			if (predefined != 1) {
				if (predefined != 2) {
					descriptor.useAccessUnitStartFlag = false;
					descriptor.useAccessUnitEndFlag = false;
					descriptor.useRandomAccessPointFlag = false;
					descriptor.randomAccessUnitsOnly = false;
					descriptor.usePadding = false;
					descriptor.useTimestamps = false;
					descriptor.useIdle = false;
					descriptor.hasDuration = false;
					descriptor.timestampResolution = 0;
					descriptor.clockReferenceResolution = 0;
					descriptor.timestampLength = 0;
					descriptor.clockReferenceLength = 0;
					descriptor.accessUnitLength = 0;
					descriptor.bitrateLength = 0;
					descriptor.sequenceNumberLength = 0;
					descriptor.packetSequenceNumberLength = 0;
					descriptor.timeScale = 0;
					descriptor.accessUnitDuration = 0;
					descriptor.compositionUnitDuration = 0;
					descriptor.decodingTimestamp = 0;
					descriptor.compositionTimestamp = 0;
				} else {
					descriptor.useAccessUnitStartFlag = false;
					descriptor.useAccessUnitEndFlag = false;
					descriptor.useRandomAccessPointFlag = false;
					descriptor.randomAccessUnitsOnly = false;
					descriptor.usePadding = false;
					descriptor.useTimestamps = true;
					descriptor.useIdle = false;
					descriptor.hasDuration = false;
					descriptor.timestampResolution = 0;
					descriptor.clockReferenceResolution = 0;
					descriptor.timestampLength = 32;
					descriptor.clockReferenceLength = 0;
					descriptor.accessUnitLength = 0;
					descriptor.bitrateLength = 0;
					descriptor.sequenceNumberLength = 0;
					descriptor.packetSequenceNumberLength = 0;
					descriptor.timeScale = 0;
					descriptor.accessUnitDuration = 0;
					descriptor.compositionUnitDuration = 0;
					descriptor.decodingTimestamp = 0;
					descriptor.compositionTimestamp = 0;
				}
			} else {
				descriptor.useAccessUnitStartFlag = false;
				descriptor.useAccessUnitEndFlag = false;
				descriptor.useRandomAccessPointFlag = false;
				descriptor.randomAccessUnitsOnly = false;
				descriptor.usePadding = false;
				descriptor.useTimestamps = false;
				descriptor.useIdle = false;
				descriptor.hasDuration = false;
				descriptor.timestampResolution = 1000;
				descriptor.clockReferenceResolution = 0;
				descriptor.timestampLength = 32;
				descriptor.clockReferenceLength = 0;
				descriptor.accessUnitLength = 0;
				descriptor.bitrateLength = 0;
				descriptor.sequenceNumberLength = 0;
				descriptor.packetSequenceNumberLength = 0;
				descriptor.timeScale = 0;
				descriptor.accessUnitDuration = 0;
				descriptor.compositionUnitDuration = 0;
				descriptor.decodingTimestamp = 0;
				descriptor.compositionTimestamp = 0;
			}
		} else {
			// The explicit layout is one flag byte whose eight bits, by BitUtils index 0 to 7,
			// fill the eight boolean fields in order. It continues with two 32-bit resolutions,
			// four single-byte lengths and a two-byte packed field, 15 bytes in all.
			byte[] flags = reader.readBytes(1);

			int firstBit = BitUtils.getBit(flags[0], 0);
			descriptor.useAccessUnitStartFlag = firstBit == 1;

			descriptor.useAccessUnitEndFlag = (BitUtils.getBit(flags[0], 1) == 1);
			descriptor.useRandomAccessPointFlag = (BitUtils.getBit(flags[0], 2) == 1);
			descriptor.randomAccessUnitsOnly = (BitUtils.getBit(flags[0], 3) == 1);
			descriptor.usePadding = (BitUtils.getBit(flags[0], 4) == 1);
			descriptor.useTimestamps = (BitUtils.getBit(flags[0], 5) == 1);
			descriptor.useIdle = (BitUtils.getBit(flags[0], 6) == 1);
			descriptor.hasDuration = (BitUtils.getBit(flags[0], 7) == 1);

			descriptor.timestampResolution = (int) BinaryReadUtils.readUInt32(reader);
			descriptor.clockReferenceResolution = (int) BinaryReadUtils.readUInt32(reader);
			descriptor.timestampLength = BinaryReadUtils.readUInt8(reader);
			descriptor.clockReferenceLength = BinaryReadUtils.readUInt8(reader);
			descriptor.accessUnitLength = BinaryReadUtils.readUInt8(reader);
			descriptor.bitrateLength = BinaryReadUtils.readUInt8(reader);
			// These two bytes hold three fields at bit offsets 0, 4 and 9, with widths 4, 5 and 5;
			// the four-bit field is what bitrateLength holds afterwards.
			byte[] lengths = reader.readBytes(2);
			int firstLength = BitUtils.getBits(lengths, 0, 4, false);
			descriptor.bitrateLength = firstLength;
			descriptor.sequenceNumberLength = BitUtils.getBits(lengths, 4, 5, false);
			descriptor.packetSequenceNumberLength = BitUtils.getBits(lengths, 9, 5, false);
			bytesRead += 15L;
		}

		// The duration block, two 32-bit values and one 16-bit value, is read only when the flag
		// byte set hasDuration; no preset sets it.
		if (descriptor.hasDuration) {
			descriptor.timeScale = (int) BinaryReadUtils.readUInt32(reader);
			descriptor.accessUnitDuration = (int) BinaryReadUtils.readUInt32(reader);
			descriptor.compositionUnitDuration = BinaryReadUtils.readUInt16(reader);
			bytesRead += 10L;
		}

		// Two bytes are consumed whenever timestamps are off. Among the presets only preset 2
		// turns timestamps on, so preset 2 ends with bytesRead 1 and the other presets end with 3.
		if (!descriptor.useTimestamps) {
			reader.readBytes(2);
			bytesRead += 2L;
		}
	}

	/**
	 * The handlers for tags 7 to 13, 18 to 20, 64 to 76 and 96 to 105, along with those reached
	 * for tags 0, 1 and 17, each skip the full clamped payload and report it as read. Nothing
	 * inside those descriptors is visited.
	 */
	private void skipChunk7(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk8(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk9(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk10(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk11(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk12(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk13(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	/**
	 * Tag 14 consumes only four bytes; any rest of its payload is read by parseBoxes as the next
	 * descriptor header.
	 */
	private void skipFourBytes(RandomReader reader) throws IOException {
		reader.readBytes(4);
		bytesRead = 4L;
	}

	/**
	 * Tag 15 likewise consumes only two bytes and leaves the rest for the next header.
	 */
	private void skipTwoBytes(RandomReader reader) throws IOException {
		reader.readBytes(2);
		bytesRead = 2L;
	}

	/**
	 * Tag 16, like tag 2, consumes nothing and leaves bytesRead at the 0 set by readHeader, so the
	 * next header is read from the first payload byte.
	 */
	private void handleNoOp(RandomReader r) {
		noOp(r);
	}

	private void skipPayloadOne(RandomReader reader) throws IOException {
		skipPayloadOne2(reader);
	}

	private void skipChunk18(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk19(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk20(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk64(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk65(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk66(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk67(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk68(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk69(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk70(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk71(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk72(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk73(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk74(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk75(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk76(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk96(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk97(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk98(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk99(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk100(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk101(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk102(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk103(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk104(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipChunk105(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipPayloadZero(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void skipPayloadOne2(RandomReader reader) throws IOException {
		BinaryReadUtils.skip(reader, (int) chunkSize);
		bytesRead = chunkSize;
	}

	private void noOp(RandomReader r) {

	}

	/**
	 * Handles tag 3. It reads a 16-bit value into descriptorValue and then a flag byte; when the
	 * bit at index 2 is set it skips two more bytes, giving bytesRead 3 or 5. The rest of the
	 * payload is left for parseBoxes to read as the following headers.
	 */
	private void parseFlags(RandomReader reader) throws IOException {
		descriptorValue = BinaryReadUtils.readUInt16(reader);
		byte[] flags = reader.readBytes(1);
		BitUtils.getBit(flags[0], 0);
		BitUtils.getBit(flags[0], 1);
		boolean hasExtra = BitUtils.getBit(flags[0], 2) == 1;
		bytesRead = 3L;
		if (hasExtra) {
			BinaryReadUtils.skip(reader, 2);
			bytesRead += 2L;
		}
	}

	/**
	 * Dispatches on the tag saved by readHeader; the reader must sit at the first payload byte and
	 * chunkSize must hold the clamped payload length. Tags with no case drop the whole payload,
	 * the same as the skipping handlers.
	 */
	@Override
	public void parseBox(RandomReader reader) throws IOException {
		int action = (int) state;
		switch (action) {
			case 0: {
				skipPayloadZero(reader);
				return;
			}
			case 1: {
				skipPayloadOne2(reader);
				return;
			}
			case 2: {
				noOp(reader);
				return;
			}
			case 3: {
				parseFlags(reader);
				return;
			}
			case 4: {
				printStreamInfo(reader);

				return;
			}
			case 5: {
				skipRemaining(reader);
				return;
			}
			case 6: {
				parseDecoderConfig(reader);
				return;
			}
			case 7: {
				skipChunk7(reader);
				return;
			}
			case 8: {
				skipChunk8(reader);
				return;
			}
			case 9: {
				skipChunk9(reader);
				return;
			}
			case 10: {
				skipChunk10(reader);
				return;
			}
			case 11: {
				skipChunk11(reader);
				return;
			}
			case 12: {
				skipChunk12(reader);
				return;
			}
			case 13: {
				skipChunk13(reader);
				return;
			}
			case 14: {
				skipFourBytes(reader);
				return;
			}
			case 15: {
				skipTwoBytes(reader);
				return;
			}
			case 16: {
				handleNoOp(reader);
				return;
			}
			case 17: {
				skipPayloadOne(reader);
				return;
			}
			case 18: {
				skipChunk18(reader);
				return;
			}
			case 19: {
				skipChunk19(reader);
				return;
			}
			case 20: {
				skipChunk20(reader);
				return;
			}
			case 64: {
				skipChunk64(reader);
				return;
			}
			case 65: {
				skipChunk65(reader);
				return;
			}
			case 66: {
				skipChunk66(reader);
				return;
			}
			case 67: {
				skipChunk67(reader);
				return;
			}
			case 68: {
				skipChunk68(reader);
				return;
			}
			case 69: {
				skipChunk69(reader);
				return;
			}
			case 70: {
				skipChunk70(reader);
				return;
			}
			case 71: {
				skipChunk71(reader);
				return;
			}
			case 72: {
				skipChunk72(reader);
				return;
			}
			case 73: {
				skipChunk73(reader);
				return;
			}
			case 74: {
				skipChunk74(reader);
				return;
			}
			case 75: {
				skipChunk75(reader);
				return;
			}
			case 76: {
				skipChunk76(reader);
				return;
			}
			case 96: {
				skipChunk96(reader);
				return;
			}
			case 97: {
				skipChunk97(reader);
				return;
			}
			case 98: {
				skipChunk98(reader);
				return;
			}
			case 99: {
				skipChunk99(reader);
				return;
			}
			case 100: {
				skipChunk100(reader);
				return;
			}
			case 101: {
				skipChunk101(reader);
				return;
			}
			case 102: {
				skipChunk102(reader);
				return;
			}
			case 103: {
				skipChunk103(reader);
				return;
			}
			case 104: {
				skipChunk104(reader);
				return;
			}
			case 105: {
				skipChunk105(reader);
				return;
			}
			default: {
				BinaryReadUtils.skip(reader, (int) chunkSize);
				bytesRead = chunkSize;
				return;
			}
		}
	}

	@Override
	public long readHeader(RandomReader reader) throws IOException {
		// Returns 0, which ends the loop in parseBoxes, when no bytes remain or the tag byte is 0;
		// otherwise it returns the nonzero tag.
		long start = position;
		long end = limit;
		if (start >= end) {
			return 0L;
		}
		// chunkSize first holds every byte left up to limit, counted from the tag byte.
		if ((chunkSize = end - start) == 0L) {
			return 0L;
		}
		int tag = BinaryReadUtils.readUInt8(reader);
		if (tag == 0) {
			return 0L;
		}
		bytesRead = 1L;
		// Size uses 7 bits per byte; the high bit marks that more bytes follow
		long size = 0L;
		// For example, size bytes 0x81 then 0x10 give (1 << 7) | 0x10 = 144, and bytesRead ends at
		// 3 counting the tag.
		while (true) {
			int sizeByte = BinaryReadUtils.readUInt8(reader);
			size = size << 7 | ((long) (sizeByte & 0x7F));
			bytesRead++;
			if ((sizeByte & 0x80) == 0) break;
		}
		// Position moves past the tag and size bytes here, so a handler's bytesRead covers only
		// payload bytes.
		position += bytesRead;
		long remaining = chunkSize;
		long total = bytesRead + size;
		// A payload that claims to run past limit is cut to what remains. With 100 bytes left, a
		// 2-byte header and a size of 200, the total of 202 is at least 100, so the payload
		// becomes 98.
		long payloadSize = total >= remaining ? remaining - bytesRead : size;
		chunkSize = payloadSize;
		// Cleared so that a handler which reads nothing reports zero payload bytes.
		bytesRead = 0L;
		state = tag;
		pendingValue = tag;
		return tag;
	}

	/**
	 * Reads at most ten descriptors and stops early at limit or when readHeader returns 0. After
	 * each handler, position moves by the bytes it reported, and chunkSize and bytesRead are
	 * cleared before the next header.
	 */
	public void parseBoxes(RandomReader reader) throws IOException {
		chunkSize = limit;
		int iteration = 0;
		// The cap counts every descriptor visited, nested or not, so a run with more than ten is
		// cut off after the tenth.
		while (iteration < 10) {
			if (position >= limit || readHeader(reader) == 0L) {
				break;
			}
			parseBox(reader);
			position += bytesRead;
			chunkSize = 0L;
			bytesRead = 0L;
			++iteration;
		}
	}

	/**
	 * Maps the six-bit stream type to a printed name; values 1 to 13 have names, and any other
	 * value, including 0, gives an empty string.
	 */
	public String streamTypeName(int streamType) {
		String name;
		switch (streamType) {
			case 1:
				name = "ObjectDescriptorStream";
				break;
			case 2:
				name = "ClockReferenceStream";
				break;
			case 3:
				name = "SceneDescriptionStream";
				break;
			case 4:
				name = "VisualStream";
				break;
			case 5:
				name = "AudioStream";
				break;
			case 6:
				name = "MPEG7Stream";
				break;
			case 7:
				name = "IPMPStream";
				break;
			case 8:
				name = "ObjectContentInfoStream";
				break;
			case 9:
				name = "MPEGJStream";
				break;
			case 10:
				name = "Interaction Stream";
				break;
			case 11:
				name = "IPMPToolStream";
				break;
			case 12:
				name = "FontDataStream";
				break;
			case 13:
				name = "StreamingText";
				break;
			default:
				name = "";
				break;
		}
		return name;
	}

	/**
	 * Sets the range to length bytes, starting with position at 0, and parses it; the reader is
	 * expected to be at the first descriptor's tag byte.
	 */
	public void start(long length, RandomReader reader) throws IOException {
		this.limit = length;
		position = 0L;
		parse(reader);
	}

	/**
	 * Runs only the descriptor loop with whatever position and limit are already set, so start is
	 * the call that prepares them.
	 */
	public void parse(RandomReader reader) throws IOException {
		parseBoxes(reader);
	}
}
