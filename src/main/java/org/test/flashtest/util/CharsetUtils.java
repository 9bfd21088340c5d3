/*
 * Guesses the text encoding of a file, content Uri, stream or byte buffer by running the ICU
 * detector over at most the first 2048 bytes. When the detected name is missing or unsupported by
 * the Java runtime, the default locale's charset is used instead. Any failure or empty input ends
 * in UTF-8. The Uri form prefers a file path and otherwise reads through the content resolver.
 */
package org.test.flashtest.util;

import android.net.Uri;
import android.text.TextUtils;

import resolver.UriPathResolver;

import com.ibm.icu.text.CharsetDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import com.dalvero.myedit.util.charset.LocaleToCharsetMap;
import org.test.flashtest.ImageViewerApp;

public class CharsetUtils {
	private static final String TAG = "CharsetUtils";
	public static final String DEFAULT_CHARSET = "UTF-8";
	
	/**
	 * File의 carset을 얻는다.
	 */
	public String getCharset(Uri uri) {
		// With a resolved path, the file overload opens the file itself. Otherwise, the stream
		// opened here is closed by the stream overload because isClose is true.
		String file = UriPathResolver.getPath(ImageViewerApp.getInstance(), uri);
		if(StringUtils.isNotNull(file)) {
			return getCharset(file);
		} else {
			try {
				return getCharset(ImageViewerApp.getInstance().getContentResolver().openInputStream(uri), true);
			} catch(Exception e) {
				LogUtil.e(e);
			}
		}
		return DEFAULT_CHARSET;
	}
	
	/**
	 * File의 carset을 얻는다.
	 */
	public String getCharset(String filename) {
		String charsetName = "";
		CharsetDetector cd = new CharsetDetector();


		byte[] buf = new byte[2048];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(filename));
			// Only one read is made, so a short read leaves fewer bytes to score. copyOf trims the
			// buffer so unread zero bytes are not scored. An empty file returns -1, leaving the
			// name empty and giving UTF-8.
			int cnt = fis.read(buf);
			if(cnt > 0) {
				cd.setText(java.util.Arrays.copyOf(buf, cnt));

				charsetName = cd.detect().getName();
				if(charsetName == null || !Charset.isSupported(charsetName)) {
					charsetName = LocaleToCharsetMap.getCharset(Locale.getDefault());
				} else {
					LogUtil.d(TAG, charsetName);
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch(IOException e) {
					LogUtil.e(e);
				}
			}
		}

		return TextUtils.isEmpty(charsetName) ? DEFAULT_CHARSET : charsetName;
	}


	/**
	 * isClose decides ownership. With false, the stream stays open but has already been advanced
	 * by up to 2048 bytes, so the caller must reset or reopen it before reading the text.
	 */
	public String getCharset(InputStream is, boolean isClose) {
		String charsetName = "";
		CharsetDetector cd = new CharsetDetector();


		byte[] buf = new byte[2048];
		try {
			int cnt = is.read(buf);
			if(cnt > 0) {
				cd.setText(java.util.Arrays.copyOf(buf, cnt));

				charsetName = cd.detect().getName();
				
				if(charsetName == null || !Charset.isSupported(charsetName)) {
					charsetName = LocaleToCharsetMap.getCharset(Locale.getDefault());
				} else {
					LogUtil.d(TAG, charsetName);
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		} finally {
			if(isClose && is != null) {
				try {
					is.close();
				} catch(IOException e) {
					LogUtil.e(e);
				}
			}
		}

		return TextUtils.isEmpty(charsetName) ? DEFAULT_CHARSET : charsetName;
	}
	
	/**
	 * Only the first cnt bytes of buf are scored; a cnt of 0 or less skips detection and yields
	 * UTF-8.
	 */
	public String getCharset(byte[] buf, int cnt) {
		String charsetName = "";
		CharsetDetector cd = new CharsetDetector();
		
		try {
			if(cnt > 0) {
				cd.setText(java.util.Arrays.copyOf(buf, cnt));

				charsetName = cd.detect().getName();
				
				if(charsetName == null || !Charset.isSupported(charsetName)) {
					charsetName = LocaleToCharsetMap.getCharset(Locale.getDefault());
				} else {
					LogUtil.d(charsetName);
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		}

		return TextUtils.isEmpty(charsetName) ? DEFAULT_CHARSET : charsetName;
	}
}
