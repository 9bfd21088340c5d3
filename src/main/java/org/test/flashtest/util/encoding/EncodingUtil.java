package org.test.flashtest.util.encoding;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

/**
 * Gives the legacy (non-Unicode) charset that text from a locale's region is most often written
 * in, by its MIME name, e.g. Korean gives "EUC-KR" and Japanese "Shift_JIS". Locales that use no
 * such charset give null. The table is built on first use; clear() drops it.
 */
public class EncodingUtil {

    private HashMap<String, String> map;

    private void build() {
        map = new HashMap<String, String>();
        // language_COUNTRY first, then language alone
        map.put("zh_TW", "Big5");
        map.put("zh_HK", "Big5");
        map.put("zh_MO", "Big5");
        map.put("zh", "GB2312");
        map.put("ko", "EUC-KR");
        map.put("ja", "Shift_JIS");
        map.put("th", "TIS-620");
        map.put("ru", "windows-1251");
        map.put("uk", "windows-1251");
        map.put("be", "windows-1251");
        map.put("bg", "windows-1251");
        map.put("sr", "windows-1251");
        map.put("mk", "windows-1251");
        map.put("pl", "windows-1250");
        map.put("cs", "windows-1250");
        map.put("sk", "windows-1250");
        map.put("hu", "windows-1250");
        map.put("sl", "windows-1250");
        map.put("hr", "windows-1250");
        map.put("ro", "windows-1250");
        map.put("el", "windows-1253");
        map.put("tr", "windows-1254");
        map.put("he", "windows-1255");
        map.put("iw", "windows-1255");
        map.put("ar", "windows-1256");
        map.put("fa", "windows-1256");
        map.put("lt", "windows-1257");
        map.put("lv", "windows-1257");
        map.put("et", "windows-1257");
        map.put("vi", "windows-1258");
        for (String lang : new String[]{"en", "fr", "de", "es", "it", "pt", "nl", "da", "sv", "no", "nb", "fi", "is", "ca", "id", "ms"}) {
            map.put(lang, "ISO-8859-1");
        }
    }

    /**
     * The MIME name of the locale's legacy charset, or null when it has none or the runtime
     * lacks the charset.
     */
    public String getMimeName(Locale locale) {
        if (locale == null) {
            return null;
        }
        if (map == null) {
            build();
        }
        String name = map.get(locale.getLanguage() + "_" + locale.getCountry());
        if (name == null) {
            name = map.get(locale.getLanguage());
        }
        if (name == null) {
            return null;
        }
        try {
            return Charset.isSupported(name) ? name : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void clear() {
        if (map != null) {
            map.clear();
            map = null;
        }
    }

    /** The default locale's legacy charset, as getMimeName gives it. */
    public static String getLocalMimeName() {
        EncodingUtil util = new EncodingUtil();
        String name = util.getMimeName(Locale.getDefault());
        util.clear();
        return name;
    }
}
