/*
 * Reads and writes SRT subtitles. parse splits the whole text into blocks, keeps those that match
 * the timing pattern and stores them as kind 2 cues, with whitespace normalized, in the shared
 * cues deque. write numbers the cues that have text, prints their times as HH:mm:ss,SSS and saves
 * the result with CRLF line ends through writeFile.
 */
package app.subtitles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.test.flashtest.util.LogUtil;

/**
 * .srt utility
 */
public class SrtFormat extends AbstractSubtitleFormat {
    private long offset;
    /**
     * The constructor sets this to GMT so that a millisecond count formats as elapsed time:
     * 3723004 gives 01:02:03,004, and parsing 00:00:01,500 gives 1500. HH wraps at 24 hours.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss,SSS");//$NON-NLS-1$

    public SrtFormat() {
        this(0);
    }

    public SrtFormat(long timeOffset) {
        offset = timeOffset;
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));//$NON-NLS-1$
    }

    @Override
    public File write(String encoding, File file, ArrayDeque<SubtitleLine> cues) throws IOException {
        StringBuilder buf = new StringBuilder();
        int count = 0;
        for (SubtitleLine line : cues) {
            long eTime = line.getEndTime();
            if (eTime >= 0) {
                String text = line.getFormattedText();
                // For cues read from SAMI this is the HTML-cleaned text. Empty results are skipped
                // and do not advance the counter, so the numbering stays consecutive.
                if (text.length() >= 1) {
                    count++;
                    buf.append(String.format("%d\n%s --> %s\n%s\n\n", count, timeFormat.format(new Date(line.getStartTime())), timeFormat.format(new Date(eTime)), text));//$NON-NLS-1$
                }
            }
        }
        String result = buf.toString().trim().replace("\n", "\r\n");//$NON-NLS-1$//$NON-NLS-2$
        writeFile(encoding, file, result);
        return file;
    }

    @Override
    public ArrayDeque<SubtitleLine> getCues() {
        return org.lordevia.SubtitleFormat.cues;
    }

    @Override
    public boolean parse(InputStream inStream, String encoding) throws IOException {
        cues.clear();
        InputStreamReader instream = new InputStreamReader(inStream, encoding);
        BufferedReader reader = new BufferedReader(instream);
        try {
            StringBuilder buf = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
                buf.append("\n");
            }
            String srtText = buf.toString();
            String[] srtCuts = multiSpacePattern.split(srtText);
            if (srtCuts.length < 1) {
                return false;
            }
            for (String str : srtCuts) {
                Matcher m = srtTimingPattern.matcher(str);
                // Blocks with no timing match are ignored and do not fail the parse.
                if (m.find()) {
                    // Groups 1 and 2 are the start and end times and group 3 is the text. Matches
                    // of the whitespace pattern become one space, matches of the other two
                    // patterns become a newline, and the result is trimmed.
                    String text = m.group(3);
                    Matcher whitespaceMatcher = whitespacePattern.matcher(text);
                    if (whitespaceMatcher.find()) {
                        text = whitespaceMatcher.replaceAll(" ");
                    }
                    Matcher indentMatcher = newlineIndentPattern.matcher(text);
                    if (indentMatcher.find()) {
                        text = indentMatcher.replaceAll("\n");
                    }
                    Matcher trailingSpaceMatcher = trailingSpacePattern.matcher(text);
                    if (trailingSpaceMatcher.find()) {
                        text = trailingSpaceMatcher.replaceAll("\n");
                    }
                    // Kind 2 means getFormattedText later returns this text unchanged.
                    cues.add(new SubtitleLine(2,
                            timeFormat.parse(m.group(1)), timeFormat.parse(m.group(2)),
                            text.trim(), offset));
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        } finally {
            reader.close();
        }
    }
}
