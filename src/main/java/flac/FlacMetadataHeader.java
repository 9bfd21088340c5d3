/*
 * Parses the 4-byte header that starts a FLAC metadata block. The top bit of the first byte marks
 * the last block, the low seven bits give the block type, and the next three bytes give the body
 * length, big-endian. Only the first four bytes of the array are read and copied; a shorter array
 * throws ArrayIndexOutOfBoundsException.
 */
package flac;

public class FlacMetadataHeader {
    private boolean last;
    private int blockType;
    private int length;
    private byte[] data;

    public FlacMetadataHeader(byte[] data) {
        //first byte is 0 for stream-info block
        last = ((data[0] & 0x80) >>> 7 == 1);
        // Types 7 and above fall to the default branch and are kept unchanged.
        int type = data[0] & 0x7F;
        switch (type) {
            case 0:
                blockType = 0; //STREAMINFO
                break;
            case 1:
                blockType = 1; //PADDING
                break;
            case 2:
                blockType = 2;//APPLICATION
                break;
            case 3:
                blockType = 3; //SEEKTABLE
                break;
            case 4:
                blockType = 4; //VORBIS_COMMENT
                break;
            case 5:
                blockType = 5; //CUESHEET
                break;
            case 6:
                blockType = 6; //PICTURE
                break;
            default:
                blockType = type; //INVALID
        }
        // For example, bytes 0x00 0x00 0x22 give a length of 34.
        length = (toUnsigned(data[1]) << 16) + (toUnsigned(data[2]) << 8) + (toUnsigned(data[3]));
        // Only the header is kept, not the block body.
        this.data = new byte[4];
        for (int i=0; i<4; i++) {
            this.data[i] = data[i];
        }
    }

    private int toUnsigned(int value) {
        return value & 0xff;
    }

    public int getBlockType(){
        return blockType;
    }

    public int getLength() {
        return length;
    }

    public boolean isLast() {
        return last;
    }
}
