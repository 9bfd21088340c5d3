package org.test.flashtest.browser.copy;

import java.io.File;

/**
 * One entry of a folder shortcut spinner: a storage root, the system root, the folder search
 * entry, or the folder being shown (NORMAL_FOLDER, with the root it was reached from).
 */
public class ShortCutItem {

    public enum ShortCutType {
        INNER_STORAGE,
        EXTERNAL_STORAGE,
        OTG_STORAGE,
        SYSTEM_ROOT,
        SEARCH_FOLDER,
        NORMAL_FOLDER
    }

    public ShortCutType type;
    public String name;
    public String path;
    public int iconRes;
    public File rootFolder;

    public ShortCutItem(ShortCutType type, String name, String path, int iconRes) {
        this(type, name, path, iconRes, null);
    }

    public ShortCutItem(ShortCutType type, String name, String path, int iconRes, File rootFolder) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.iconRes = iconRes;
        this.rootFolder = rootFolder;
    }
}
