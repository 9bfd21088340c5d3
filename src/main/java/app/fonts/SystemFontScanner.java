/*
 * Builds a map from font name to absolute file path by listing three fixed font directories and
 * asking one shared TtfNameReader for each file's name. Files it cannot read as fonts are skipped,
 * and callers get null rather than an empty map when nothing was found.
 */
package app.fonts;

import java.io.File;
import java.util.HashMap;

/** System font directory scanner. */
public abstract class SystemFontScanner {
    public static HashMap scanSystemFonts() {
        // set up system font path
        String[] path = {
            "/system/fonts", "/system/font", "/data/fonts"
        };
        HashMap fontMap = new HashMap();
        TtfNameReader reader = new TtfNameReader();
        for (int i = 0; i < path.length; i++) {
            String dir = path[i];
            File sysFontDir = new File(dir);
            if (sysFontDir.exists()) {
                File[] fontList = sysFontDir.listFiles();
                if (fontList != null) {
                    int arrayListLen = fontList.length;
                    for (int j = 0; j < arrayListLen; j++) {
                        String fileName = fontList[j].getAbsolutePath();
                        String fontName = reader.findFamilyName(fileName);
                        if (fontName != null) {
                            // A name seen twice keeps the last path, so a later directory in the
                            // array overrides an earlier one.
                            fontMap.put(fontName, fontList[j].getAbsolutePath());
                        }
                    }
                }
            }
        }
        if (fontMap.isEmpty()) {
            fontMap = null;
        }
        return fontMap;
    }

}
