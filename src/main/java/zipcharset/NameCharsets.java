package zipcharset;

import net.lingala.zip4j.headers.HeaderUtil;

import java.nio.charset.Charset;

/**
 * The charsets zip entry names are read in: whether the device knows a charset, and a name's
 * bytes decoded as zip does by default (UTF-8 when the entry's flag says so).
 */
public class NameCharsets {

	public static boolean isSupported(String charset) {
		try {
			return Charset.isSupported(charset);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static String decode(byte[] name, boolean utf8) {
		return HeaderUtil.decodeStringWithCharset(name, utf8, null);
	}
}
