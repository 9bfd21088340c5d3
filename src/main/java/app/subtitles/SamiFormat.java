/*
 * Reads and writes SAMI subtitles. parse loads the whole stream, removes matches of the comment
 * pattern, splits the text at the sync pattern and turns the content between two sync times into a
 * kind 1 cue. The cues go into the deque that the interface declares, which is static and
 * therefore shared with every other format instance. write renders a deque as SAMI markup with one
 * sync per cue plus blank syncs for gaps, then saves it through writeFile with CRLF line ends.
 */
package app.subtitles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.regex.Matcher;

import org.test.flashtest.util.LogUtil;

public class SamiFormat extends AbstractSubtitleFormat {
    /**
     * Passed to every cue that parse creates; the cue's start and end getters add it.
     */
    private long offset;

    public SamiFormat() {
        this(0);
    }

    public SamiFormat(long timeOffset) {
        this.offset = timeOffset;
    }

    @Override
    public File write(String encoding, File file, ArrayDeque<SubtitleLine> cues) throws IOException {
        StringBuilder buf = new StringBuilder();
        String langTag;
        buf.append("<sami>\n");
        buf.append("<head>\n");
        buf.append("<title></title>\n");
        buf.append("<style><!--\n");
        buf.append("p { font-family: sans-serif; text-align: center; }\n");
        // Only x-windows-949 in any letter case, or exactly EUC-KR, gets the Korean style class;
        // every other encoding gets a bare paragraph tag.
        if (encoding.equalsIgnoreCase("x-windows-949") || encoding.equals("EUC-KR")) {//$NON-NLS-1$
            buf.append(".KRCC { Name: Korean; lang: ko-KR; }\n");
            langTag = "<p class=KRCC>";
        } else {
            langTag = "<p>";
        }
        buf.append("--></style>\n");
        buf.append("</head>\n");
        buf.append("<body>\n");
        long endTime = 0;
        for (SubtitleLine line : cues) {
            long eTime = line.getEndTime();
            if (eTime >= 0) {
                long startTime = line.getStartTime();
                // A blank sync at the previous end closes a gap. With cues 1000-2000 and 3000-4000
                // the output has syncs at 1000, 2000, 3000 and a final 4000. It is skipped for the
                // first cue and when a cue starts exactly where the last one ended.
                if (startTime != endTime && endTime != 0) {
                    buf.append(String.format("<sync start=%d>\n", endTime));//$NON-NLS-1$
                }
                buf.append(String.format("<sync start=%d>\n%s%s\n", startTime, langTag, line.getText()));//$NON-NLS-1$
                endTime = eTime;
            }
        }
        buf.append(String.format("<sync start=%d>\n", endTime));//$NON-NLS-1$
        buf.append("</body>\n");
        buf.append("</sami>");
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
        String prevContent = "";
        long prevTime = 0;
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
            String syncText = buf.toString();
            syncText = htmlCommentPattern.matcher(syncText).replaceAll("");//$NON-NLS-1$
            String[] syncContents = smiSyncPattern.split(syncText);
            // Fewer than two pieces means the sync pattern never split the text, so there is
            // nothing to parse.
            if (syncContents.length < 2) {
                return false;
            }
            // Placeholder with null text, so the first merge test fails; it is never added to
            // cues.
            SubtitleLine prevLine = new SubtitleLine(1, 0L);
            for (String str : syncContents) {
                Matcher m = smiStartPattern.matcher(str);
                if (m.find()) {
                    long time = Long.valueOf(m.group(1));
                    // A cue is built only once the next sync time is known, so each sync's content
                    // ends at the following sync and the last one is never emitted. Syncs with
                    // empty trimmed content emit nothing: times 1000 Hi, 2000 empty, 3000 Bye,
                    // 4000 empty give cues 1000-2000 Hi and 3000-4000 Bye.
                    if (prevContent.length() > 0) {
                        // The same content in consecutive syncs extends the previous cue to this
                        // time instead of adding a duplicate.
                        if (prevLine.text != null && prevLine.text.equals(prevContent)) {
                            //same subtitles
                            //merge lines
                            prevLine.end = time;
                        } else {
                            if (prevLine.end > prevTime) {
                                prevLine.end = time;
                            }
                            prevLine = new SubtitleLine(1, prevTime, time, prevContent, offset);
                            cues.add(prevLine);
                        }
                    }
                    prevContent = m.group(2).trim();
                    prevTime = time;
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
