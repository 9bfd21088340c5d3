package org.test.flashtest.util;

/**
 * 초성 검색 및 일치 검색을 위한 유틸성 함수
 */
public class SoundSearcher {

    /**
     * Syllables run from 44032 to 55203, and each initial consonant covers 588 code points (21
     * vowels × 28 finals).
     */
    private static final char HANGUL_BEGIN_UNICODE = 44032;
    private static final char HANGUL_LAST_UNICODE = 55203;
    private static final char HANGUL_BASE_UNIT = 588;

    // 초성 리스트
    public static final char[] INITIAL_SOUND = new char[] { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

    /**
     * Extract initial sound
     */
    public static char getInitialSound(char c) {
        // The caller must pass a syllable accepted by isHangul, since other chars give an index
        // outside INITIAL_SOUND. Example: '나' is 45208, (45208 - 44032) / 588 = 2, which gives
        // 'ㄴ'.
        int hangulCode = (c - HANGUL_BEGIN_UNICODE);
        int index = hangulCode / HANGUL_BASE_UNIT;
        return INITIAL_SOUND[index];
    }

    /**
     * Initial sound search
     * @param value Original string to search
     * @param srch String to search
     */
    public static boolean includeString(String value, String srch) {
        // ylen < 0 means the search string is longer than the value, so it can never match.
        int ylen = value.length() - srch.length();
        int slen = srch.length();
        int vlen = value.length();

        if (ylen < 0 || slen == 0 || vlen == 0) {
            return false;
        }

        int firMatch = -1;

        for (int a = 0; a < vlen; a++) {
            if (firMatch == -1) {
                // First match
                if (isInitialSound(srch.charAt(0)) && isHangul(value.charAt(a))) {
                    if (getInitialSound(value.charAt(a)) != srch.charAt(0)) {
                        continue;
                    } else {
                        // The match is abandoned when fewer than slen chars remain from this
                        // point.
                        if ((vlen - a) < slen) {
                            return false;
                        }
                    }
                } else {
                    if (value.charAt(a) != srch.charAt(0)) {
                        continue;
                    } else {
                        if ((vlen - a) < slen) {
                            return false;
                        }
                    }
                }

                firMatch = a;
                if (slen == 1) {
                    return true;
                }
            } else {
                // Compare from second character until match failed
                for (int b = 1; b < slen; b++, a++) {
                    if (isInitialSound(srch.charAt(b)) && isHangul(value.charAt(a))) {
                        if (getInitialSound(value.charAt(a)) != srch.charAt(b)) {
                            if ((vlen - firMatch - 1) < slen) {
                                return false;
                            }
                            // Search from next match point if match failed
                            a = firMatch;
                            firMatch = -1;
                            break;
                        }
                    } else {
                        if (value.charAt(a) != srch.charAt(b)) {
                            if ((vlen - firMatch - 1) < slen) {
                                return false;
                            }
                            // Search from next match point if match failed
                            a = firMatch;
                            firMatch = -1;
                            break;
                        }
                    }

                    if (b == slen - 1) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Prefix match
     * @param value Original string to search
     * @param srch String to search
     */
    public static boolean matchString(String value, String srch) {
        // Compares only the first slen chars of value. The ylen check guarantees they exist.
        int ylen = value.length() - srch.length();
        int slen = srch.length();
        int vlen = value.length();

        if (ylen < 0 || slen == 0 || vlen == 0) {
            return false;
        }

        boolean flag = false;

        for (int b = 0; b < slen; b++) {
            // Same rule as includeString: an initial consonant in srch matches any syllable with
            // that initial.
            if (isInitialSound(srch.charAt(b)) && isHangul(value.charAt(b))) {
                if (getInitialSound(value.charAt(b)) != srch.charAt(b)) {
                    flag = true;
                    break;
                }
            } else {
                if (value.charAt(b) != srch.charAt(b)) {
                    flag = true;
                    break;
                }
            }
        }

        return !flag;
    }

    /**
     * Check if it is Korean letter
     * @param c Character to check
     * @return true if c is a Hangul syllable
     */
    public static boolean isHangul(char c) {
        return HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_LAST_UNICODE;
    }

    /**
     * Check if it is initial sound
     * @param searchar Character to check
     * @return true if searchar is an initial consonant
     */
    public static boolean isInitialSound(char searchar) {
        for (char c : INITIAL_SOUND) {
            if (c == searchar) {
                return true;
            }
        }
        return false;
    }

}
