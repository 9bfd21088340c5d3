/*
 * Holds search options as public mutable fields, with defaults of empty include and exclude lists,
 * hidden items off, folders and files shown, text size 16, yellow highlight and black text.
 */
package app.filelist4;

import android.graphics.Color;

import java.util.ArrayList;

public class SearchSettings {
	public ArrayList includeList;
	public ArrayList excludeList;
	public String prefix;

	public boolean hidden;
	public boolean showFolders;
	public boolean showFiles;

	public int textSize;
	public int highlightColor;
	public int textColor;

	public SearchSettings() {
		includeList = new ArrayList();
		excludeList = new ArrayList();
		prefix = "";
		hidden = false;
		showFolders = true;
		showFiles = true;
		textSize = 16;
		highlightColor = Color.YELLOW;
		textColor = Color.BLACK;
	}
}
