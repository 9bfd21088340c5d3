package com.dalvero.myedit.util.charset;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The legacy (non-Unicode) charset that text files written in a locale most often use: the
 * fallback when a file's charset can't be detected. Unknown languages give UTF-8.
 */
public final class LocaleToCharsetMap {
  private static final Map<String, String> BY_LANGUAGE = new HashMap<>();
  private static final Map<String, String> BY_LOCALE = new HashMap<>();

  static {
    BY_LANGUAGE.put("ko", "EUC-KR");
    BY_LANGUAGE.put("ja", "Shift_JIS");
    BY_LANGUAGE.put("zh", "GBK");
    BY_LOCALE.put("zh_TW", "Big5");
    BY_LOCALE.put("zh_HK", "Big5");
    BY_LANGUAGE.put("ru", "windows-1251");
    BY_LANGUAGE.put("uk", "windows-1251");
    BY_LANGUAGE.put("bg", "windows-1251");
    BY_LANGUAGE.put("be", "windows-1251");
    BY_LANGUAGE.put("sr", "windows-1251");
    BY_LANGUAGE.put("mk", "windows-1251");
    BY_LANGUAGE.put("pl", "windows-1250");
    BY_LANGUAGE.put("cs", "windows-1250");
    BY_LANGUAGE.put("sk", "windows-1250");
    BY_LANGUAGE.put("hu", "windows-1250");
    BY_LANGUAGE.put("sl", "windows-1250");
    BY_LANGUAGE.put("hr", "windows-1250");
    BY_LANGUAGE.put("ro", "windows-1250");
    BY_LANGUAGE.put("el", "windows-1253");
    BY_LANGUAGE.put("tr", "windows-1254");
    BY_LANGUAGE.put("iw", "windows-1255");
    BY_LANGUAGE.put("he", "windows-1255");
    BY_LANGUAGE.put("ar", "windows-1256");
    BY_LANGUAGE.put("fa", "windows-1256");
    BY_LANGUAGE.put("lt", "windows-1257");
    BY_LANGUAGE.put("lv", "windows-1257");
    BY_LANGUAGE.put("et", "windows-1257");
    BY_LANGUAGE.put("vi", "windows-1258");
    BY_LANGUAGE.put("th", "TIS-620");
    for (String western : new String[] {"en", "de", "fr", "es", "it", "pt", "nl", "da", "sv", "no",
        "nb", "fi", "is", "ca", "ga", "af", "id", "ms"}) {
      BY_LANGUAGE.put(western, "windows-1252");
    }
  }

  private LocaleToCharsetMap() { }

  public static String getCharset(Locale locale) {
    if (locale == null) return "UTF-8";
    String charset = BY_LOCALE.get(locale.getLanguage() + "_" + locale.getCountry());
    if (charset == null) charset = BY_LANGUAGE.get(locale.getLanguage());
    return charset != null ? charset : "UTF-8";
  }

  /** The locale's usual charset, or the given default when it has none. */
  public static String getCharsetForLocale(Locale locale, String defaultCharset) {
    String charset = BY_LOCALE.get(locale.getLanguage() + "_" + locale.getCountry());
    if (charset == null) charset = BY_LANGUAGE.get(locale.getLanguage());
    return charset != null ? charset : defaultCharset;
  }
}
