/*
 * Process-wide settings singleton, created eagerly when the class loads. It holds viewer options
 * as public fields, plus static shared state such as the recent and selected file vectors and the
 * date format. The constructor records whether the device is a Samsung on API 21 or later.
 * updateDateFormat derives a date-and-time pattern from the device's short date format and stores
 * it in the static dateFormat, which stays null until that method first runs.
 */
package app.filedata;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.viewer.text.LongText.ColorScheme;
import org.test.flashtest.util.LogUtil;
import app.filesearch.StoragePaths;

public class ViewerSettings {

    public static String lastFolder;
    public static boolean samsungDevice;
    public boolean koreanLocale = false;
    private static ViewerSettings instance = new ViewerSettings();

    public boolean openLastFile = true;
    public boolean keepHistory = true;
    public boolean legacyMode = false;
    public int viewMode = 1;
    public boolean compactMode = false;
    public boolean flatList = false;
    public boolean showIcons = true;
    public int columnCount = 2;

    public boolean showHidden;
    public int fontSize;
    public String fontName;
    public int fontColor = ColorScheme.SchemeKind.Default.getColor();
    public int backgroundColor;
    public int bgIndex = -1;
    public boolean scrollX;
    public boolean scrollY;
    public boolean autoFit;
    public int rotation;
    public int pageCount;
    public String lastPath;
    public String lastFile;
    public static boolean enabled = true;
    public int tabWidth;
    public boolean showLineNumbers = true;
    public int lineHeight = 1;
    public int startLine = 0;
    public int endLine = 0;
    public int pattern;
    public int highlightColor = Color.parseColor("#009688");
    public int sortField = -1;
    public int sortOrder = -1;
    public int textStyle;
    public int scrollPosition;
    public int brightness;
    public int marginSize;
    public int lineSpacing;
    public boolean showFolders = true;
    public boolean smoothScroll;
    public boolean drawBorder;
    public boolean wrapText;
    public boolean useCache;
    public boolean hideHeader = false;
    public String zoomLevel = "0.0";
    public boolean enableZoom = false;
    public boolean fitWidth = true;
    public boolean enableCopy = true;
    /**
     * Alpha 0x80 makes this white about half opaque.
     */
    public int shadowColor = 0x80FFFFFF;
    public boolean autoFit2 = true;
    public boolean touchEnabled = false;
    public boolean scrollEnabled = true;
    public boolean keepScreenOn = false;
    public boolean confirmDelete = false;
    public String sortMode = "NORMAL";
    public String fontSizeText = "14";
    public int width;
    public int height;
    public int textSizeIndex = -1;
    public boolean animate = true;
    public int separatorColor = 0xFF98C415;
    public int lineColor = 0xFF000000;
    public boolean debug = false;
    public static SimpleDateFormat dateFormat;
    public int dividerColor = 0xFFB0003A;
    public boolean showThumbs = true;
    public boolean showExif = true;
    public boolean showSize = true;
    public boolean darkTheme;
    public String encodingName = "UTF-8";
    public boolean verbose = false;
    public static long lastTimeMs = 0;
    public static long lastSize = 0;
    public static Vector recentFiles = new Vector();
    public static Vector selectedFiles = new Vector();
    public static AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Runs once, when class initialization creates the eager instance; lower-casing the
     * manufacturer makes the match case-insensitive.
     */
    private ViewerSettings() {
        samsungDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    public static ViewerSettings getInstance() {
        return instance;
    }

    public static boolean isSupported() {
        return true;
    }

    /**
     * Uses the absolute path of the single selected file, which must be a File. With zero or
     * several selections, it falls back to the default storage path.
     */
    public static String getSelectedPath() {
        var path = selectedFiles.size() == 1 ? ((File) selectedFiles.get(0)).getAbsolutePath()
                : null;
        return TextUtils.isEmpty(path) ? StoragePaths.getDefaultPath(ImageViewerApp.appContext) : path;
    }

    public static boolean isApi23OrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * First sets koreanLocale from the configuration's language, then derives a pattern from the
     * short date format. Any exception, such as a format that is not a SimpleDateFormat, leaves
     * the string empty, and a locale fallback is used instead.
     */
    public void updateDateFormat(Context context) {
        String languageCode = context.getResources().getConfiguration().locale.getLanguage();
        if (languageCode != null && languageCode.equals(Locale.KOREAN.getLanguage()))
            koreanLocale = true;
        else
            koreanLocale = false;
        String dateFmtStr = "";
        try {
            StringBuilder sb = new StringBuilder();
            boolean year = false;
            boolean month = false;
            int M_cnt = 0;
            boolean day = false;
            int d_cnt = 0;
            boolean hour = false;
            boolean minute = false;
            char lastC = 0;

            {
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
                String t = ((SimpleDateFormat) dateFormat).toLocalizedPattern();

                for (int i = 0; i < t.length(); i++) {
                    char c = t.charAt(i);
                    if (c == 'y') {
                        year = true;
                    } else if (c == 'M') {
                        month = true;
                        M_cnt++;
                    } else if (c == 'd') {
                        day = true;
                        d_cnt++;
                    } else if (c == 'H') {
                        hour = true;
                    } else if (c == 'm') {
                        minute = true;
                    }

                    // Padding happens when a run of M or d ends. A run at the very end of the
                    // pattern is padded after the loop, e.g. "yyyy.M.d" gives "yyyy.MM.dd". M_cnt and d_cnt
                    // count every occurrence in the pattern, not one run.
                    if (lastC == 'M' && c != lastC) {
                        if (M_cnt < 2) {
                            sb.append('M');
                        }
                    } else if (lastC == 'd' && c != lastC) {
                        if (d_cnt < 2) {
                            sb.append('d');
                        }
                    }
                    sb.append(c);
                    lastC = c;
                }
                if (lastC == 'M' && M_cnt < 2) {
                    sb.append('M');
                } else if (lastC == 'd' && d_cnt < 2) {
                    sb.append('d');
                }
                // Only a pure date pattern is extended. For "d.M.yyyy" the loop yields
                // "dd.MM.yyyy" and the result is "dd.MM.yyyy HH:mm"; a pattern with H or m keeps
                // the string empty.
                if (year && month && day && !hour && !minute) {
                    String tmpS = sb.toString();
                    // Drops one trailing dot, so "yyyy. MM. dd." becomes "yyyy. MM. dd" before the
                    // time is appended.
                    if (tmpS.endsWith("."))
                        tmpS = tmpS.substring(0, tmpS.length() - 1);
                    tmpS = tmpS.trim();
                    dateFmtStr = tmpS + " HH:mm";
                }
            }
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        // Fallback when nothing was derived: the Korean locale gets year-first order, and others
        // get day-first order with a two-digit year.
        if (TextUtils.isEmpty(dateFmtStr)) {
            if (koreanLocale) {
                dateFmtStr = "yyyy/MM/dd HH:mm";
            } else {
                dateFmtStr = "dd/MM/yy HH:mm";
            }
        }
        // The one-argument constructor formats with the default locale.
        dateFormat = new SimpleDateFormat(dateFmtStr);
    }

}
