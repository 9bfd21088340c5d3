package org.lordevia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

public interface SubtitleFormat {
    public static final Pattern extensionPattern = Pattern.compile("[^\\.]+$");

    public static final  Pattern multiSpacePattern = Pattern.compile("\\s{2,}\\d+\\s+");

    public static final  Pattern srtTimingPattern = Pattern.compile("(\\d{2}:\\d{2}:\\d{2},\\d{1,3})\\s+-->\\s+(\\d{2}:\\d{2}:\\d{2},\\d{1,3})\\s+(.+)", Pattern.DOTALL);
    public static final  Pattern smiSyncPattern = Pattern.compile("\\s*<sync\\s+", Pattern.CASE_INSENSITIVE);
    public static final  Pattern smiStartPattern = Pattern.compile("start=['\"]?(\\d+)['\"]?\\s*[^>]*>\\s*(.*)\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    public static final  Pattern brTagPattern = Pattern.compile("<br[^>]*/?>", Pattern.CASE_INSENSITIVE);

    public static final  Pattern markupTagPattern = Pattern.compile("</?\\w+\\s*[^>]*\\s*/?>");

    public static final  Pattern newlinePattern = Pattern.compile("\\n");
    public static final  Pattern newlineIndentPattern = Pattern.compile("\\n\\s+");

    public static final  Pattern trailingSpacePattern = Pattern.compile("\\s+\\n");

    public static final  Pattern whitespacePattern = Pattern.compile("[\ufffd\ufffd\ufffd  ]+");

    public static final  Pattern htmlCommentPattern = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    public static final  Pattern subtitleExtensionPattern = Pattern.compile("\\.(sa?mi|srt)$", Pattern.CASE_INSENSITIVE);

    public static final  Pattern webvttHeaderPattern = Pattern.compile("^\\uFEFF?WEBVTT((\\u0020|\\u0009)*)$?", Pattern.CASE_INSENSITIVE);

    public static final  Pattern vttTimingLongPattern = Pattern.compile("(\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3})\\s+-->\\s+(\\d{2}:\\d{2}:\\d{2}\\.\\d{1,3})\\s+(.+)", Pattern.DOTALL);

    public static final  Pattern vttTimingShortPattern = Pattern.compile("(\\d{2}:\\d{2}\\.\\d{1,3})\\s+-->\\s+(\\d{2}:\\d{2}\\.\\d{1,3})\\s+(.+)", Pattern.DOTALL);

    public static final  Pattern vttNotePattern = Pattern.compile("^NOTE(( |\\t).*)?$", Pattern.DOTALL);

    public static enum SubtitleType {
        SMI(0x00),
        SRT(0x01),
        VTT(0x02);

        int code;

        SubtitleType(int code) {
            this.code = code;
        }

        public static SubtitleType fromCode(int code) {
            SubtitleType[] types = SubtitleType.values();
            for (SubtitleType e : types) {
                if (e.code == code) {
                    return e;
                }
            }
            return null;
        }
    }

    ArrayDeque cues = new ArrayDeque();

    public boolean parse(InputStream input, String charset) throws IOException;

    public File write(String charset, File output, ArrayDeque<app.subtitles.SubtitleLine> cue) throws IOException;

    public ArrayDeque getCues();
}
