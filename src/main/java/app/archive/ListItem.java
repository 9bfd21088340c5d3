/*
 * Mutable row model for a file or archive listing, with display fields, timestamps, space totals
 * and selection state. name holds the full path with forward slashes. displayName is name with
 * rootPath removed, and only setRootPath recomputes it, so calling setName and then setRootPath
 * yields both the relative display name and the directory flag.
 */
package app.archive;

import java.io.File;
import java.util.Date;

public class ListItem {
    public String name;
    public String displayName;
    private String rootPath;
    public boolean directory;
    public boolean hidden;
    public Date modifiedDate;
    public long modifiedTime;
    public long accessedTime;
    public long createdTime;
    public long size;
    public long totalSpace;
    public long usedSpace;
    public long freeSpace;
    public int index;
    public boolean selected;

    public String extension = "";
    public String owner = "";

    public long compressedSize;

    public int rank = -1;
    public boolean checked = false;


    public ListItem() {
        this.name = "";
        this.displayName = "";
    }

    public ListItem(boolean directory, String path, String rootPath) {
        this.name = path;
        this.displayName = path;
        this.directory = directory;
        this.rootPath = rootPath;
    }

    public String getName() {
        return name;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * is zip entry name has trailing slash.
     *
     * @return true when zip entry name has trailing slash, false otherwise.
     */
    public boolean hasTrailingSlash() {
        return name.endsWith("/");
    }

    /**
     * selectable or not
     *
     * @return true if selectable. false otherwise.
     */
    public boolean isSelectable() {
        // Directories and the "." and ".." navigation entries are never selectable; every other
        // item is.
        if (directory) return false;
        if ("..".equals(name)) return false;
        else if (".".equals(name)) return false;
        else return true;
    }

    public void setName(String name) {
        // Backslashes become '/' so that hasTrailingSlash and setRootPath also work on names built
        // with Windows separators.
        this.name = name.replace('\\', '/');
        this.displayName = this.name;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
        // rootPath must be a prefix of name. Example: name "x/y/" with root "x/" gives "y/", then
        // "y" where File.separator is "/".
        displayName = name.substring(rootPath.length());
        if (displayName.endsWith(File.separator)) {
            displayName = displayName.substring(0, displayName.length() - File.separator.length());
        }
        // The directory flag now follows the trailing slash and overrides any value given to the
        // constructor.
        if (name.endsWith("/")) {
            directory = true;
        } else {
            directory = false;
        }
    }
}
