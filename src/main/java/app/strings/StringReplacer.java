/*
 * Replaces each non-overlapping occurrence of a search string, scanning left to right.
 */
package app.strings;

public class StringReplacer {
    private static StringReplacer instance = new StringReplacer();

    public static String replace(String source, String findStr, String replace) {
        String pattern = findStr;

        int pos = 0;
        int oldpos = 0;

        StringBuilder sb = new StringBuilder();
        // An empty search string skips the loop and returns source unchanged. replace("aaa", "aa",
        // "b") gives "ba".
        while (pattern.length() > 0 && (pos = source.indexOf(pattern, oldpos)) >= 0) {
            sb.append(source.substring(oldpos, pos));
            sb.append(replace);
            oldpos = pos + pattern.length();
        }
        if (oldpos < source.length()) {
            sb.append(source.substring(oldpos));
        }

        return sb.toString();
    }
}
