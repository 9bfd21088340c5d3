/*
 * Reads and writes WebVTT subtitles. parse removes matches of the note pattern, requires a header
 * match and splits the rest into blocks. It reads each block's times with the long hour pattern
 * or, failing that, the minute-only one, and stores kind 2 cues in the shared cues deque. write
 * emits a WEBVTT header and numbered cues that have text, with HH:mm:ss.SSS times, and saves the
 * result with CRLF line ends through writeFile.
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

public class VttFormat extends AbstractSubtitleFormat {
    private long offset;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");//$NON-NLS-1$
    /**
     * Both formats use GMT so that times read as elapsed milliseconds: 01:02.500 in the short form
     * parses to 62500.
     */
    private final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("mm:ss.SSS");//$NON-NLS-1$

    public VttFormat() {
        this(0);
    }

    public VttFormat(long timeOffset) {
        offset = timeOffset;
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));//$NON-NLS-1$
        shortTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));//$NON-NLS-1$
    }

    @Override
    public File write(String encoding, File file, ArrayDeque<SubtitleLine> cues) throws IOException {
        StringBuilder buf = new StringBuilder();
        buf.append("WEBVTT\n\n");//$NON-NLS-1$
        int count = 0;
        for (SubtitleLine line : cues) {
            long eTime = line.getEndTime();
            if (eTime >= 0) {
                String text = line.getFormattedText();
                if (text.length() >= 1) {
                    count++;
                    // Times are always written in the long hour form, even for cues that were read
                    // with the short one. Cues with empty text are skipped without using up a
                    // number.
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
            String webvttText = buf.toString();
            webvttText = vttNotePattern.matcher(webvttText).replaceAll("");
            Matcher webvttHeader = webvttHeaderPattern.matcher(webvttText);
            boolean valid = webvttHeader.find();
            if (!valid) {
                return false;
            }
            // Keeps the text after the header, skipping the one character that follows the match,
            // then trims it. A header that ends at the very end of the text makes substring throw,
            // and the catch turns that into false.
            webvttText = webvttText.substring(webvttHeader.end() + 1).trim();
            String[] vttCuts = multiSpacePattern.split(webvttText);
            if (vttCuts.length < 1) {
                return false;
            }
            for (String str : vttCuts) {
                Matcher m = vttTimingLongPattern.matcher(str);
                // fall back to the short timing form when the long one is absent
                boolean found = m.find();
                // cueFormat follows whichever pattern matched, so the captured times are parsed in
                // the same layout.
                SimpleDateFormat cueFormat = timeFormat;
                if (!found) {
                    m = vttTimingShortPattern.matcher(str);
                    found = m.find();
                    cueFormat = shortTimeFormat;
                }
                // Blocks that match neither timing pattern are skipped.
                if (found) {
                    // Group 3 gets the same cleanup as in SrtFormat: whitespace-pattern matches
                    // become one space, matches of the other two patterns become a newline, and
                    // the result is trimmed.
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
                    cues.add(new SubtitleLine(2,
                            cueFormat.parse(m.group(1)), cueFormat.parse(m.group(2)),
                            text.trim(), offset));
                }
            }
            return true;
        } catch (Exception e) {
            // Parse errors and other exceptions are logged and reported as false; cues from
            // earlier blocks stay in the deque.
            LogUtil.e(e);
            return false;
        } finally {
            reader.close();
        }
    }
}
