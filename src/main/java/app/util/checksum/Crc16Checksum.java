/*
 * Computes a 16-bit table-driven CRC with a right-shifting register, which suits reflected
 * polynomials. A constructor either builds the 256-entry table from a polynomial or accepts a
 * ready-made table, and reset restores the given initial value. Each byte is XORed into the
 * register's low byte to select a table entry, which is then XORed with the register shifted right
 * by eight. getValue keeps the low 16 bits.
 */
package app.util.checksum;

import java.util.zip.Checksum;

public class Crc16Checksum implements Checksum {
	private int initialValue;
	private int	crc;
	private int[] table;

	/**
	 * CRC-16 with the reflected polynomial 0xA001 and initial value 0.
	 */
	public Crc16Checksum() {
		this(0xA001, 0);
	}

	public Crc16Checksum(final int polynomial, final int initialValue) {
		this(createTable(polynomial), initialValue);
	}

	public Crc16Checksum(int[] table, int initialValue) {
		// Indices are always masked to 0..255, so exactly 256 entries are required.
		if (table.length!=256) {
			throw new IllegalArgumentException("crcTable.length must equals 256");
		}
		this.table = table;
		this.initialValue = initialValue;
		this.reset();
	}

	public static int[] createTable(int polynomial) {
		final int[] crcTable = new int[256];
		for (int i=0; i<256; ++i) {
			crcTable[i] = i;
			// Each entry is the register after eight single-bit steps starting from i. With
			// 0xA001, entry 1 goes 0xA001, 0xF001, 0xD801, and so on, ending at 0xC0C1.
			for (int j=0; j<8; ++j) {
				if ((crcTable[i] & 0x1)!=0) {
					crcTable[i] = (crcTable[i] >> 1) ^ polynomial;

				} else {
					crcTable[i] >>= 1;
				}
			}
		}
		return crcTable;
	}

	@Override
	public long getValue() {
		return (crc & 0xFFFF);
	}

	@Override
	public void reset() {
		crc = this.initialValue;
	}

	@Override
	public void update(int b) {
		// Only the low eight bits of b reach the index, because of the mask.
		crc = (crc >> 8) ^ table[(crc ^ b) & 0xFF];
	}

	@Override
	public void update(byte[] buffer) {
		update(buffer, 0, buffer.length);
	}

	@Override
	public void update(byte[] buffer, int offset, int length) {
		// Bytes are taken one at a time until offset is a multiple of four, or until length runs
		// out.
		while ((offset & 3)>0 && (length--)>0) {
			crc = (crc >> 8) ^ table[(crc ^ buffer[offset++]) & 0xFF];
		}

		while (4<=length) {
			int value1 = buffer[offset++] & 0xFF;
			int value2 = (buffer[offset++] & 0xFF) << 8;
			int value3 = (buffer[offset++] & 0xFF) << 16;
			// No mask is needed here, because shifting left by 24 pushes the sign-extension bits
			// out.
			int value4 = buffer[offset++] << 24;
			int value = value1 | value2 | value3 | value4;
			// The four steps consume the packed word's bytes in buffer order, low byte first.
			crc =  (crc >> 8) ^ table[(crc ^ value) & 0xFF];
			crc =  (crc >> 8) ^ table[(crc ^ (value >>> 8)) & 0xFF];
			crc =  (crc >> 8) ^ table[(crc ^ (value >>> 16)) & 0xFF];
			crc =  (crc >> 8) ^ table[(crc ^ (value >>> 24)) & 0xFF];
			length -= 4;
		}

		while ((length--)>0) {
			crc = (crc >> 8) ^ table[(crc ^ buffer[offset++]) & 0xFF];
		}
	}
}
