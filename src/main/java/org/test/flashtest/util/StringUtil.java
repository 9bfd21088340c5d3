package org.test.flashtest.util;

/**
 * StringUtils under the name other files use, with the forms they call.
 */
public class StringUtil extends StringUtils {

    public static boolean isEmpty(String s) {
        return isNull(s);
    }

    public static boolean isNotEmpty(String s) {
        return isNotNull(s);
    }

    public static boolean startsWith(String s, String start) {
        return startsWith(s, start, false);
    }

    public static boolean contains(String s, String sub, boolean ignoreCase) {
        return ignoreCase ? containsIgnoreCase(s, sub) : contains(s, sub);
    }
}
