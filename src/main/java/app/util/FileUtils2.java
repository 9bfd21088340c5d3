/*
 * Static helpers with no shared state: findEncodingEntry matches an encoding value against two
 * parallel string-array resources, formatSize renders a byte count with a K, M or G suffix, and
 * readStream reads a stream into text with carriage returns replaced by spaces.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

public abstract class FileUtils2 {

	static final char[] padding = { 
		  0x00A0, 0x00A0, 0x00A0, 0x00A0
		, 0x00A0, 0x00A0, 0x00A0, 0x00A0
	};

	/**
	 * Looks up the given encoding value; asWhat 0 returns its index,
	 * 2 the full label, anything else the first line of the label.
	 */
	public static final String findEncodingEntry(Context context, String encoding, int asWhat) {
		// A null encoding is matched as an empty string, and null comes back when nothing matches
		// or the lookup throws.
		if (encoding == null) encoding = "";
		Resources res = context.getResources();
		if (res == null) return null;

        final String[] labels = res.getStringArray(R.array.encoding);
		final String[] vals = res.getStringArray(R.array.encoding_vals);

		try {
			// encoding_vals and encoding are read as parallel arrays, so vals[i] is described by
			// labels[i].
			for (int i = 0; i < vals.length; i++) {
				if (encoding.equals(vals[i])) {
					if (asWhat == 0) {
						return "" + i;
					}
					String str = labels[i];

					if (asWhat == 2)
						return str;

					int idx = str.indexOf('\n');
					return idx >= 0? str.substring(0, idx): str;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	public static final String formatSize(long size) {
		try {
			// Thresholds are strict, so exactly 1024 prints "1024 ". For example, 1536 gives 15360
			// / 1024 = 15.0, rounded and divided by 10 to "1.5K".
			if (size > 1024 * 1024 * 1024) {
				double s = size * 10 / (1024.0 * 1024.0 * 1024.0);
				return (Math.round(s) / 10.0) + "G";
			}
			if (size > 1024 * 1024) {
				double s = size * 10 / (1024.0 * 1024);
				return (Math.round(s) / 10.0) + "M";
			}
			if (size > 1024) {
				double s = size * 10 / 1024.0;
				return (Math.round(s) / 10.0) + "K";
			}
			return size + " ";
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return size + " ";
	}

	/**
	 * read the data from the given input stream
	 */
	public static final CharSequence readStream(InputStream is, String charset) {
		if (is == null) {
			return null;
		}
		try {
			int sz;

			// available() sizes the buffer only when it is between 1 KB and 1 MB; otherwise 10 K
			// chars are used.
			sz = is.available();
			if (sz < 1024 || sz > 1024 * 1024) {
				sz = 10 * 1024;
			}

			char[] buf = new char[sz];

			InputStreamReader reader;
			if (isNotEmpty(charset)) {
				try {
					reader = new InputStreamReader(is, charset);
				} catch (UnsupportedEncodingException e) {
					LogUtil.w("GC", charset, e);
					reader = new InputStreamReader(is);
				}
			} else {
				reader = new InputStreamReader(is);
			}
			StringBuilder builder = new StringBuilder(sz);

			// If bytes were ready at the start, each chunk is followed by up to 10 waits of 20 ms,
			// and reading stops when none arrive; otherwise it reads until end of stream.
			boolean asyncReading = is.available() > 0;
			int readLen;
			while ((readLen = reader.read(buf, 0, sz)) >= 0) {
				// Replacing '\r' with a space turns "\r\n" into " \n" while keeping the length.
				for (int i = 0; i < readLen; i++)
					if (buf[i] == '\r')
						buf[i] = ' ';

				builder.append(buf, 0, readLen);

				if (asyncReading) {
					int wait = 0;
					while (wait++ < 10 && is.available() <= 0) {
						Thread.sleep(20);
					}
					if (is.available() == 0)
						break;
				}
			}
			return builder;
		} catch (Throwable e) {
			LogUtil.e("Utils.readStreamToBuffer()", "Error on reading a stream", e);
		}
		return null;
	}

	/**
	 * whether the string is not null and not empty
	 */
	public static final boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}


}
