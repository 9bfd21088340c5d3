/*
 * Strips an archive file name down to its base path: compound tar extensions and split-volume
 * suffixes are removed whole, and any other name loses its last extension. For example,
 * "/sd/a.tar.gz" gives "/sd/a", "/sd/b.part2.rar" gives "/sd/b", "/sd/c.zip.001" gives "/sd/c" and
 * "/sd/d.txt" gives "/sd/d".
 */
package org.test.flashtest.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArchiveFileUtil {
    static final String TAG = "ArchiveFileUtil";

    // split RAR volumes: name.partN.rar
    static Pattern partialRarPattern = Pattern.compile("\\.part[0-9]+\\.rar$", Pattern.CASE_INSENSITIVE);
    // split ZIP volumes: name.zip.N
    static Pattern partialZipPattern = Pattern.compile("\\.zip\\.[0-9]+$", Pattern.CASE_INSENSITIVE);
    // split 7-zip volumes: name.7z.N
    static Pattern partial7zPattern = Pattern.compile("\\.7z\\.[0-9]+$", Pattern.CASE_INSENSITIVE);

    public static String splitArchiveFileNameExceptExt(String sourceFilePath) {
        String fn = sourceFilePath;
        int pos = sourceFilePath.lastIndexOf('.');
        // Only a dot after the name's first character counts, so "/sd/.zip" and names with no dot
        // are returned unchanged.
        if (pos > sourceFilePath.lastIndexOf('/') + 1) {
            try {
                // The tar endings are compared in lower case; the regexes run on the original path
                // because they ignore case themselves.
                String compareStr = sourceFilePath.toLowerCase();

                if (compareStr.endsWith(".tar.bz2")) {
                    // ".tar.bz2" is 8 characters, so the cut falls on its leading dot; ".tar.gz"
                    // below is 7.
                    pos = compareStr.length() - 8;
                } else if (compareStr.endsWith(".tar.gz")) {
                    pos = compareStr.length() - 7;
                } else {
                    Matcher rarMatcher = partialRarPattern.matcher(sourceFilePath);
                    if (rarMatcher.find()) {
                        pos = rarMatcher.start();
                    } else {
                        Matcher zipMatcher = partialZipPattern.matcher(sourceFilePath);
                        if (zipMatcher.find()) {
                            pos = zipMatcher.start();
                        } else {
                            Matcher matcher = partial7zPattern.matcher(sourceFilePath);
                            if (matcher.find()) {
                                pos = matcher.start();
                            }
                        }
                    }
                }
                // If none of the special cases matched, pos is still the last dot, so "x.zip"
                // becomes "x".
                fn = sourceFilePath.substring(0, pos);
            } catch (Exception e) {
                // On any failure fn keeps the full input path.
                LogUtil.e(e);
                pos = sourceFilePath.lastIndexOf('.');
            }

        }

        LogUtil.d(TAG, sourceFilePath + " -> " + fn);

        return fn;
    }
}
