/*
 * Groups a file list's display options with their defaults: include and exclude lists, search
 * text, which kinds of entries to show, text size, and the highlight and background colours.
 */
package app.filebrowser.sort;

import android.graphics.Color;
import java.util.ArrayList;

public class ViewSettings {
    public ArrayList includeList = new ArrayList();
    public ArrayList excludeList = new ArrayList();
    public String searchText = "";
    public boolean showHiddenFiles = false;
    public boolean showFolders = true;
    public boolean showFiles = true;
    public int textSize = 16;
    public int highlightColor = Color.YELLOW;
    public int backgroundColor = Color.BLACK;

}
