/*
 * Null-tolerant string helpers: blank checks with defaults, substring, prefix and suffix tests
 * with optional case folding, literal replacement, and trimming of a chosen character. The methods
 * are static and independent. Most treat a null argument as a non-match or return it unchanged
 * rather than throwing, but trim dereferences its argument.
 */
package org.test.flashtest.util;

public class StringUtils
{
	public static String checkNull(String s)
	{
		// Whitespace-only input also counts as blank, so "  " yields "", while " a " is returned
		// untrimmed.
		if (s == null || s.trim().equals("")) {
			return "";
		} else {
			return s;
		}
	}

	public static String checkNull(String s, String rs)
	{
		// This is the same blank test as the one-argument form, but it returns the caller's
		// default rs, which may itself be null.
		if (s == null || s.trim().equals("")) {
			return rs;
		} else {
			return s;
		}
	}

	public static boolean contains(String s, String sub)
	{
		return (s != null && sub != null && s.indexOf(sub) >= 0);
	}

	public static boolean containsIgnoreCase(String s, String sub)
	{
		if (s != null && sub != null) {
			int len = sub.length();
			// An empty sub makes max equal s.length(), so the first zero-length region match
			// succeeds, even for an empty s.
			int max = s.length() - len;

			for (int i = 0; i <= max; i++) {
				if (s.regionMatches(true, i, sub, 0, len)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean endsWith(String s, String end, boolean ignorCase)
	{
		if (s != null && end != null) {
			if (end.length() > s.length()) {
				return false;
			} else {
				return s.regionMatches(ignorCase, s.length() - end.length(), end, 0, end.length());
			}
		} else {
			// Two nulls count as a match, and exactly one null does not.
			return (s == null && end == null);
		}
	}

	public static boolean isNotNull(String s)
	{
		return !isNull(s);
	}

	public static boolean isNull(String s)
	{
		// Unlike checkNull, whitespace is not blank here, so " " passes isNotNull.
		return (s == null || s.length() == 0);
	}

	/**
		Replace all literal occurrences of regexp with replace
		@param pattern	source string
		@return converted string of source
		*/
	public static String replaceAll(String pattern, String regexp, String replace)
	{
		if (pattern != null && regexp != null && replace != null) {
			if (regexp.length() == 0) {
				return pattern;
			}

			StringBuilder sb = new StringBuilder();

			char[] carr = pattern.toCharArray();
			int srcLen = carr.length;
			char[] rarr = regexp.toCharArray();
			int regLen = rarr.length;

			int k;
			// Matches do not overlap: replacing "aa" with "b" in "aaa" matches at 0, skips to
			// index 2 and copies the last "a", giving "ba".
			for (int i = 0; i < srcLen; i++) {
				char ch = carr[i];
				// The bound check keeps carr[i + k] inside the array, and near the end a candidate
				// simply falls through to copying the char.
				if (ch == rarr[0] && i + regLen <= srcLen) {
					for (k = 1; k < regLen; k++) {
						// On a mismatch only the current char is copied and the scan resumes at i
						// + 1, so a match starting inside the partial one is still found.
						if (carr[i + k] != rarr[k]) {
							sb.append(carr[i]);
							break;
						}
					}
					if (k == regLen) {
						sb.append(replace);
						i += regLen - 1;
					}
				} else {
					sb.append(ch);
				}
			}
			pattern = sb.toString();
		}
		return pattern;
	}

	public static boolean startsWith(String s, String start, boolean ignorCase)
	{
		if (s != null && start != null) {
			if (start.length() > s.length()) {
				return false;
			} else {
				return s.regionMatches(ignorCase, 0, start, 0, start.length());
			}
		} else {
			return (s == null && start == null);
		}
	}

	public static String trim(String text, char blankChar)
	{
		// The loop first moves stIdx past leading blankChar, then after the first non-blank walks
		// edIdx back. For all-blank text stIdx passes edIdx and the result is "".
		int stIdx = 0, edIdx = text.length() - 1;
		boolean found = false;
		int idx = 0;
		while (stIdx <= edIdx) {
			idx = (found == false) ? stIdx : edIdx;
			int blank = text.charAt(idx);
			if (blank == blankChar) {
				if (!found) {
					stIdx++;
					continue;
				} else {
					edIdx--;
					continue;
				}
			} else {
				if (!found) {
					found = true;
					continue;
				} else {
					break;
				}
			}
		}
		return text.substring(stIdx, edIdx + 1);
	}

	public static String trimEnd(String str, char blankChar)
	{
		if (str != null && !str.isEmpty()) {
			int i = str.length() - 1;
			for (; i >= 0; i--) {
				char c = str.charAt(i);
				if (c != blankChar) {
					break;
				}
			}
			// i is -1 only when every char equals blankChar.
			if (i >= 0) {
				i++;
				return str.substring(0, i);
			} else {
				return "";
			}
		}
		return str;
	}
}
