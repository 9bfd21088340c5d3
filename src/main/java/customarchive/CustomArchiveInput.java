package customarchive;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads an LHA (.lzh) archive entry by entry: header levels 0, 1 and 2, entries stored (-lh0-,
 * -lhd- folders) or packed with the static Huffman methods -lh5-, -lh6- and -lh7-. After
 * getNextEntry, read gives the entry's unpacked bytes.
 */
public class CustomArchiveInput extends FilterInputStream {

	private CustomArchiveEntry current;
	private long packedLeft;
	private long outLeft;
	private Decoder decoder;

	public CustomArchiveInput(InputStream in) {
		super(in);
	}

	public CustomArchiveEntry getNextEntry() throws IOException {
		if (current != null) {
			skipFully(packedLeft);
		}
		current = readHeader();
		if (current == null) {
			return null;
		}
		packedLeft = current.packedSize;
		outLeft = current.size;
		String m = current.method;
		if ("-lh5-".equals(m)) {
			decoder = new Decoder(13, 4);
		} else if ("-lh6-".equals(m)) {
			decoder = new Decoder(15, 5);
		} else if ("-lh7-".equals(m)) {
			decoder = new Decoder(16, 5);
		} else if ("-lh0-".equals(m) || "-lhd-".equals(m) || "-lz4-".equals(m)) {
			decoder = null;
		} else {
			throw new IOException("Unsupported LHA method " + m);
		}
		return current;
	}

	private CustomArchiveEntry readHeader() throws IOException {
		int first = in.read();
		if (first <= 0) {
			return null;
		}
		int second = readByte();
		byte[] base = new byte[20];
		readFully(base, 0, 20);
		int level = base[18] & 0xFF;
		CustomArchiveEntry e = new CustomArchiveEntry();
		e.method = new String(base, 0, 5, "US-ASCII");
		e.packedSize = le32(base, 5);
		e.size = le32(base, 9);
		long stamp = le32(base, 13);
		Charset cs = Charset.forName(CustomArchiveEntry.charset);
		String fullName = null;
		String dir = null;
		if (level == 0 || level == 1) {
			int headerSize = first;
			int nameLen = base[19] & 0xFF;
			byte[] name = new byte[nameLen];
			readFully(name, 0, nameLen);
			fullName = new String(name, cs);
			// CRC, then (level 1) the OS id and the first extended header's size, up to the size
			// the header gives.
			byte[] rest = new byte[Math.max(0, headerSize + 2 - 22 - nameLen)];
			readFully(rest, 0, rest.length);
			e.time = dosTime(stamp);
			if (level == 1) {
				int next = rest.length >= 2 ? (rest[rest.length - 2] & 0xFF) | ((rest[rest.length - 1] & 0xFF) << 8) : 0;
				while (next > 0) {
					byte[] ext = new byte[next];
					readFully(ext, 0, next);
					e.packedSize -= next;
					String[] nd = extended(ext, next - 2, cs);
					if (nd[0] != null) fullName = nd[0];
					if (nd[1] != null) dir = nd[1];
					next = (ext[next - 2] & 0xFF) | ((ext[next - 1] & 0xFF) << 8);
				}
			}
		} else if (level == 2) {
			int headerSize = (first & 0xFF) | (second << 8);
			e.time = stamp * 1000L;
			// The CRC's second byte, the OS id, then the first extended header's size (2).
			byte[] rest = new byte[headerSize - 22];
			readFully(rest, 0, rest.length);
			int pos = 2;
			int next = (rest[pos] & 0xFF) | ((rest[pos + 1] & 0xFF) << 8);
			pos += 2;
			while (next > 0 && pos + next <= rest.length) {
				byte[] ext = new byte[next];
				System.arraycopy(rest, pos, ext, 0, next);
				String[] nd = extended(ext, next - 2, cs);
				if (nd[0] != null) fullName = nd[0];
				if (nd[1] != null) dir = nd[1];
				pos += next;
				next = (ext[next - 2] & 0xFF) | ((ext[next - 1] & 0xFF) << 8);
			}
		} else {
			throw new IOException("Unsupported LHA header level " + level);
		}
		if (fullName == null) {
			fullName = "";
		}
		fullName = fullName.replace('\\', '/');
		if (dir != null) {
			fullName = dir + fullName;
		}
		e.directory = "-lhd-".equals(e.method);
		if (fullName.endsWith("/")) {
			fullName = fullName.substring(0, fullName.length() - 1);
		}
		int slash = fullName.lastIndexOf('/');
		if (e.directory) {
			e.path = fullName;
			e.name = "";
		} else if (slash >= 0) {
			e.path = fullName.substring(0, slash);
			e.name = fullName.substring(slash + 1);
		} else {
			e.name = fullName;
		}
		return e;
	}

	/** Type 1 is the file name, type 2 the folder (0xFF between its parts). */
	private static String[] extended(byte[] ext, int dataEnd, Charset cs) {
		String[] out = new String[2];
		int type = ext[0] & 0xFF;
		if (type == 1) {
			out[0] = new String(ext, 1, dataEnd - 1, cs);
		} else if (type == 2) {
			byte[] d = new byte[dataEnd - 1];
			System.arraycopy(ext, 1, d, 0, d.length);
			for (int i = 0; i < d.length; i++) {
				if ((d[i] & 0xFF) == 0xFF) d[i] = '/';
			}
			String s = new String(d, cs);
			out[1] = s.endsWith("/") || s.isEmpty() ? s : s + "/";
		}
		return out;
	}

	private static long dosTime(long t) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.clear();
		c.set((int) ((t >> 25) & 0x7F) + 1980, (int) ((t >> 21) & 0x0F) - 1, (int) ((t >> 16) & 0x1F),
				(int) ((t >> 11) & 0x1F), (int) ((t >> 5) & 0x3F), (int) ((t << 1) & 0x3E));
		return c.getTimeInMillis();
	}

	private static long le32(byte[] b, int o) {
		return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8) | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) throw new EOFException();
			off += n;
			len -= n;
		}
	}

	private void skipFully(long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) return;
				s = 1;
			}
			n -= s;
		}
	}

	private int readPacked() throws IOException {
		if (packedLeft <= 0) {
			return 0;
		}
		packedLeft--;
		int b = in.read();
		return b < 0 ? 0 : b;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (current == null || outLeft <= 0 || len == 0) {
			return outLeft <= 0 ? -1 : 0;
		}
		int want = (int) Math.min(len, outLeft);
		int n;
		if (decoder == null) {
			n = in.read(b, off, (int) Math.min(want, packedLeft));
			if (n < 0) return -1;
			packedLeft -= n;
		} else {
			n = decoder.decode(b, off, want);
		}
		outLeft -= n;
		return n;
	}

	/** The static Huffman decoder of -lh5-, -lh6- and -lh7-. */
	private class Decoder {
		static final int NC = 510, NT = 19, TBIT = 5, CBIT = 9, NPT = 0x80;

		final int dicsiz;
		final int np;
		final int pbit;
		final byte[] text;
		int loc;
		int copyFrom, copyLeft;

		int bitbuf, subbitbuf, bitcount;
		int blocksize;
		final int[] left = new int[2 * NC - 1];
		final int[] right = new int[2 * NC - 1];
		final int[] cLen = new int[NC];
		final int[] cTable = new int[4096];
		final int[] ptLen = new int[NPT];
		final int[] ptTable = new int[256];

		Decoder(int dicbit, int pbit) throws IOException {
			dicsiz = 1 << dicbit;
			np = dicbit + 1;
			this.pbit = pbit;
			text = new byte[dicsiz];
			fillbuf(16);
		}

		int decode(byte[] b, int off, int len) throws IOException {
			int n = 0;
			while (n < len) {
				if (copyLeft > 0) {
					byte v = text[copyFrom];
					copyFrom = (copyFrom + 1) & (dicsiz - 1);
					copyLeft--;
					put(v);
					b[off + n++] = v;
					continue;
				}
				int c = decodeC();
				if (c <= 255) {
					put((byte) c);
					b[off + n++] = (byte) c;
				} else {
					copyLeft = c - 253;
					copyFrom = (loc - decodeP() - 1) & (dicsiz - 1);
				}
			}
			return n;
		}

		private void put(byte v) {
			text[loc] = v;
			loc = (loc + 1) & (dicsiz - 1);
		}

		private void fillbuf(int n) throws IOException {
			while (n > bitcount) {
				n -= bitcount;
				bitbuf = ((bitbuf << bitcount) + (subbitbuf >> (8 - bitcount))) & 0xFFFF;
				subbitbuf = readPacked();
				bitcount = 8;
			}
			bitcount -= n;
			bitbuf = ((bitbuf << n) + (subbitbuf >> (8 - n))) & 0xFFFF;
			subbitbuf = (subbitbuf << n) & 0xFF;
		}

		private int getbits(int n) throws IOException {
			if (n == 0) return 0;
			int x = bitbuf >> (16 - n);
			fillbuf(n);
			return x;
		}

		private void readPtLen(int nn, int nbit, int special) throws IOException {
			int n = getbits(nbit);
			if (n == 0) {
				int c = getbits(nbit);
				for (int i = 0; i < nn; i++) ptLen[i] = 0;
				for (int i = 0; i < 256; i++) ptTable[i] = c;
				return;
			}
			int i = 0;
			while (i < n && i < NPT) {
				int c = bitbuf >> 13;
				if (c == 7) {
					int mask = 1 << 12;
					while ((mask & bitbuf) != 0) {
						mask >>= 1;
						c++;
					}
				}
				fillbuf(c < 7 ? 3 : c - 3);
				ptLen[i++] = c;
				if (i == special) {
					c = getbits(2);
					while (--c >= 0 && i < NPT) ptLen[i++] = 0;
				}
			}
			while (i < nn) ptLen[i++] = 0;
			makeTable(nn, ptLen, 8, ptTable);
		}

		private void readCLen() throws IOException {
			int n = getbits(CBIT);
			if (n == 0) {
				int c = getbits(CBIT);
				for (int i = 0; i < NC; i++) cLen[i] = 0;
				for (int i = 0; i < 4096; i++) cTable[i] = c;
				return;
			}
			int i = 0;
			while (i < n && i < NC) {
				int c = ptTable[bitbuf >> 8];
				if (c >= NT) {
					int mask = 1 << 7;
					do {
						c = (bitbuf & mask) != 0 ? right[c] : left[c];
						mask >>= 1;
					} while (c >= NT);
				}
				fillbuf(ptLen[c]);
				if (c <= 2) {
					if (c == 0) c = 1;
					else if (c == 1) c = getbits(4) + 3;
					else c = getbits(CBIT) + 20;
					while (--c >= 0 && i < NC) cLen[i++] = 0;
				} else {
					cLen[i++] = c - 2;
				}
			}
			while (i < NC) cLen[i++] = 0;
			makeTable(NC, cLen, 12, cTable);
		}

		private int decodeC() throws IOException {
			if (blocksize == 0) {
				blocksize = getbits(16);
				readPtLen(NT, TBIT, 3);
				readCLen();
				readPtLen(np, pbit, -1);
			}
			blocksize--;
			int j = cTable[bitbuf >> 4];
			if (j < NC) {
				fillbuf(cLen[j]);
			} else {
				fillbuf(12);
				int mask = 1 << 15;
				do {
					j = (bitbuf & mask) != 0 ? right[j] : left[j];
					mask >>= 1;
				} while (j >= NC);
				fillbuf(cLen[j] - 12);
			}
			return j;
		}

		private int decodeP() throws IOException {
			int j = ptTable[bitbuf >> 8];
			if (j < np) {
				fillbuf(ptLen[j]);
			} else {
				fillbuf(8);
				int mask = 1 << 15;
				do {
					j = (bitbuf & mask) != 0 ? right[j] : left[j];
					mask >>= 1;
				} while (j >= np);
				fillbuf(ptLen[j] - 8);
			}
			if (j != 0) {
				j = (1 << (j - 1)) + getbits(j - 1);
			}
			return j;
		}

		private void makeTable(int nchar, int[] bitlen, int tablebits, int[] table) throws IOException {
			int[] count = new int[17];
			int[] weight = new int[17];
			int[] start = new int[18];
			int avail = nchar;
			for (int i = 1; i <= 16; i++) {
				weight[i] = 1 << (16 - i);
			}
			for (int i = 0; i < nchar; i++) {
				if (bitlen[i] > 16) throw new IOException("Bad LHA table");
				count[bitlen[i]]++;
			}
			int total = 0;
			for (int i = 1; i <= 16; i++) {
				start[i] = total;
				total += weight[i] * count[i];
			}
			if ((total & 0xFFFF) != 0) throw new IOException("Bad LHA table");
			int m = 16 - tablebits;
			for (int i = 1; i <= tablebits; i++) {
				start[i] >>= m;
				weight[i] >>= m;
			}
			int j = start[tablebits + 1] >> m;
			int k = 1 << tablebits;
			if (j != 0) {
				for (int i = j; i < k; i++) table[i] = 0;
			}
			for (j = 0; j < nchar; j++) {
				k = bitlen[j];
				if (k == 0) continue;
				int l = start[k] + weight[k];
				if (k <= tablebits) {
					for (int i = start[k]; i < l; i++) table[i] = j;
				} else {
					int i = start[k];
					// p is (array, index): the table slot first, then left/right nodes.
					int[] arr = table;
					int idx = i >> m;
					i <<= tablebits;
					int n = k - tablebits;
					while (--n >= 0) {
						if (arr[idx] == 0) {
							right[avail] = left[avail] = 0;
							arr[idx] = avail++;
						}
						int node = arr[idx];
						if ((i & 0x8000) != 0) {
							arr = right;
						} else {
							arr = left;
						}
						idx = node;
						i = (i << 1) & 0xFFFF;
					}
					arr[idx] = j;
				}
				start[k] = l;
			}
		}
	}
}
