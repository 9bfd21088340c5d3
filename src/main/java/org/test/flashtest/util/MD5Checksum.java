/*
 * Computes MD5 digests of files and strings and renders them as hexadecimal text: createChecksum
 * streams a file through the digest, and the two formatters turn the 16-byte result into 32
 * characters.
 */
package org.test.flashtest.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Checksum {
	
	/**
	 * Emits uppercase digits, high nibble first; the mask undoes sign extension, so for byte -1,
	 * (-1 >> 4) & 0xf is 15, giving "FF".
	 */
	static String bytesToHex(byte[] bytes) {
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F' };

		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < bytes.length; j++) {
			sb.append(hexArray[(bytes[j] >> 4) & 0xf]);
			sb.append(hexArray[bytes[j] & 0xf]);

		}
		return sb.toString();
	}

	static byte[] createChecksum(String filename) throws IOException,
			NoSuchAlgorithmException {
		InputStream fis = new FileInputStream(filename);
		try {
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");

			int numRead;
			do {
				numRead = fis.read(buffer);
				// Only positive counts reach the digest; the loop ends when read returns -1 at end
				// of file.
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			byte[] result = complete.digest();
			return result;
		} finally {
			fis.close();
		}
	}

	/*
	 * Uses argument of file that checksum should be obtained for.
	 */
	static String getMD5Checksum(String filename) throws IOException,
			NoSuchAlgorithmException {
		byte[] b = createChecksum(filename);
		String result = "";

		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps the leading zero: byte
			// 0x0A gives 266, then "10a", then "0a". The output is lowercase, unlike bytesToHex.
			result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		return result;
	}
	
	public static String md5(final String s) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // where the default differs.
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();
        // Create Hex String
        return bytesToHex(messageDigest);
    }
}
