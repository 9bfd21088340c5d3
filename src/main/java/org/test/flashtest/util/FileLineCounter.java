/*
 * Counts the lines of a text file and the non-whitespace characters in them, stopping early when
 * the shared cancel flag is set, and reports both through an output array.
 */
package org.test.flashtest.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileLineCounter {
    /**
     * result must hold at least two slots: [0] gets the line count and [1] the character count.
     * Counts gathered before a cancel or a read error are still written.
     */
    public void getLineCount(File file, AtomicBoolean cancel, int[] result) {
        Reader fr = null;
        LineNumberReader lnr = null;
        int lineCount = 0, charCount = 0;
        String line;

        try {
            fr = new FileReader(file);
            lnr = new LineNumberReader(fr);
            while ((line = lnr.readLine()) != null) {
                if (cancel.get()) {
                    break;
                }
                lineCount++;
                // StringTokenizer splits on space, tab, newline, carriage return and form feed, so
                // summing token lengths counts only non-whitespace characters; e.g. "a bc  d" adds
                // 4.
                StringTokenizer stringTokenizer = new StringTokenizer(line);
                while (stringTokenizer.hasMoreElements()) {
                    String strToken = (String) stringTokenizer.nextElement();
                    charCount += strToken.length();
                }
            }
            lnr.close();
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                if (fr != null)
                    fr.close();
            } catch (IOException e2) {
                LogUtil.e(e2);
            }
        }

        result[0] = lineCount;
        result[1] = charCount;
    }
}
