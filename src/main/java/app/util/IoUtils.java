/*
 * Static helpers that look up an encoding in two parallel resource string arrays, render byte
 * counts as short K/M/G strings, and read a whole stream into a character buffer. The methods
 * share no state, and readStreamToBuffer calls isNotEmpty to decide whether to apply the requested
 * encoding.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;

public abstract class IoUtils
{
    static final char[] nbspChars = { '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0', '\u00a0' };

    /**
     * Finds the encoding in R.array.encoding_vals and reads the same position in R.array.encoding.
     * Index 0 gives that position as a string, 2 gives the whole entry, and any other index gives
     * the text before the first newline, so an entry "A\nB" yields "A". Returns null when nothing
     * matches or when the label array is too short.
     */
    public static final String getEncodingEntry(Context context, String encoding, int index)
    {
        if (encoding == null) encoding = "";

        Resources rc = context.getResources();
        if (rc == null) return null;

        String[] entrys = rc.getStringArray(R.array.encoding);
        String[] vals = rc.getStringArray(R.array.encoding_vals);

        try {
            for (int i=0; i<vals.length; i++) {
                if (encoding.equals(vals[i])) {
                    if (index == 0) {
                        return ""+i;
                    } else {
                        String s = entrys[i];
                        if (index == 2) return s;
                        int pos = s.indexOf('\n');
                        if (pos < 0) return s;
                        return s.substring(0, pos);
                    }
                }
            }
        } catch (Exception e) {
            // ignore...
        }
        return null;
    }

    public static final String formatFileSize(long size)
    {
        try {
            StringBuilder sb = null;
            String hrSize = null;
            // Thresholds are strict, so exactly 1024 stays in bytes. One decimal is kept by
            // rounding ten times the quotient: 1536 gives round(15.0)/10.0 = 1.5, shown as "1.5K".
            if (size > 1024*1024*1024) {
                sb = new StringBuilder();
                hrSize = sb.append(Math.round(10 * size / (1024 * 1024 * 1024.0)) / 10.0).append("G").toString();
            } else if (size > 1024*1024) {
                sb = new StringBuilder();
                hrSize = sb.append(Math.round(10 * size / (1024 * 1024.0)) / 10.0).append("M").toString();
            } else if (size > 1024) {
                sb = new StringBuilder();
                hrSize = sb.append(Math.round(10 * size / 1024.0) / 10.0).append("K").toString();
            } else {
                hrSize = size + " ";
            }

            return hrSize;
        } catch(Exception e) {
            LogUtil.logException(e);
            return size + " ";
        }

    }

    public static final CharSequence readStreamToBuffer(InputStream is, String encoding) {
        if (is == null) return null;

        try {
            // The buffer size comes from available(), falling back to 10240 chars when that is
            // under 1 KiB or over 1 MiB.
            int chunk = is.available();
            if (chunk < 1024 || chunk > 1024*1024) chunk = 10240;
            char[] buf = new char[chunk];

            InputStreamReader isr;
            if (isNotEmpty(encoding)) {
                try {
                    isr = new InputStreamReader(is, encoding);
                } catch (UnsupportedEncodingException e) {
                    LogUtil.logWarning("GC", encoding, e);
                    isr = new InputStreamReader(is); //default encoding
                }
            } else {
                isr = new InputStreamReader(is); //default encoding
            }
            StringBuilder sb = new StringBuilder(chunk);
            // When data was already available at the start, the loop later stops as soon as the
            // stream looks drained, rather than waiting for end of stream.
            boolean checkWholeLength = is.available() > 0;
            for ( int n; (n = isr.read(buf, 0, chunk)) >= 0; ) {
                // replace '\r' to ' '
                for (int i=0;i<n;i++) {
                    // Carriage returns become spaces, so CRLF text ends up as " \n".
                    if (buf[i] == '\r') buf[i] = ' ';
                }

                sb.append(buf, 0, n);
                if (checkWholeLength) {
                    int check = 0;
                    // Polls up to ten times with 20 ms sleeps, about 200 ms in all, for more data
                    // before giving up.
                    while (check++ < 10) {
                        if (is.available() <= 0) Thread.sleep(20);
                        else break;
                    }
                    if (is.available() == 0) break;
                }
            }
            return sb;
        } catch(Throwable e) {
            // The stream is not closed here, and any error, including an interrupted sleep, yields
            // null.
            LogUtil.logError("Utils.readStreamToBuffer()", "Error on reading a stream", e);
            return null;
        }
    }

    public static final boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

}
