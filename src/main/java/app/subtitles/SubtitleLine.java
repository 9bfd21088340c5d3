/*
 * One subtitle cue: a kind code, start and end times, text, and an offset that the time getters
 * add before clamping at zero. Kind 1 cues, which the SAMI parser builds, get HTML cleanup in
 * getFormattedText; other kinds return their text as stored.
 */
package app.subtitles;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lordevia.SubtitleFormat;

public class SubtitleLine {
    protected int kind;
    protected long start = 0;
    protected long end = 0;
    protected String text = null;
    protected long offset = 0;
    /**
     * Matches opening, closing or self-closing p tags, optionally with a space and name= attribute
     * text, such as <P Class=KRCC> or </p>; other tags are left alone.
     */
    static final Pattern TAG_PATTERN = Pattern.compile("<(/)?([pP]+)(\\s[a-zA-Z]*=[^>]*)?(\\s)*(/)?>", Pattern.MULTILINE);//$NON-NLS-1$

    SubtitleLine(int kind) {
        this.kind = kind;
    }

    SubtitleLine(int kind, long offset) {
        this(kind);
        this.offset = offset;
    }

    SubtitleLine(int kind, Date start, Date end, String text, long offset) {
        this(kind, start.getTime(), end.getTime(), text, offset);
    }

    SubtitleLine(int kind, long startT, long endT, String text, long timeOffset) {
        this(kind, timeOffset);
        start = startT;
        end = endT;
        this.text = text;
    }

    public static String stripTags(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }
        String str = TAG_PATTERN.matcher(input).replaceAll("");
        return str;
    }

    public long getEndTime() {
        // An end of 500 with an offset of -1000 gives -500, which is returned as 0, so the result
        // is never negative.
        long time = end + offset;

        if (time < 0) {
            return 0;
        }


        return time;
    }

    /**
     * lines formatting. break lines, remove duplicated blanks and trim spaces
     */
    public String getFormattedText() {
        String str = text;
        if (this.kind != 1) {
            return str;
        }
        // br matches become newlines before the tag removal below, so line breaks survive it;
        // whitespace is then normalized and the result trimmed.
        str = str.replaceAll("&nbsp;", " ");//$NON-NLS-1$
        Matcher brMatcher = SubtitleFormat.brTagPattern.matcher(str);
        if (brMatcher.find()) {
            str = brMatcher.replaceAll("\n");
        }
        //remove tags
        Matcher tagMatcher = SubtitleFormat.markupTagPattern.matcher(str);
        if (tagMatcher.find()) {
            str = tagMatcher.replaceAll("");
        }
        //remove duplicated whitespaces
        Matcher whitespaceMatcher = SubtitleFormat.whitespacePattern.matcher(str);
        if (whitespaceMatcher.find()) {
            str = whitespaceMatcher.replaceAll(" ");
        }
        Matcher indentMatcher = SubtitleFormat.newlineIndentPattern.matcher(str);
        if (indentMatcher.find()) {
            str = indentMatcher.replaceAll("\n");
        }
        Matcher trailingSpaceMatcher = SubtitleFormat.trailingSpacePattern.matcher(str);
        if (trailingSpaceMatcher.find()) {
            str = trailingSpaceMatcher.replaceAll("\n");
        }
        return str.trim();
    }

    /**
     * Only p tags are stripped, which lets the SAMI writer wrap the text in its own paragraph tag.
     */
    public String getText() {
        String str = text;

        return stripTags(str);
    }

    public long getStartTime() {
        long time = start + offset;

        if (time < 0) {
            return 0;
        }

        return time;
    }

}
