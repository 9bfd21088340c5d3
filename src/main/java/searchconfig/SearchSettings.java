package searchconfig;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * The text search form's settings: the word, the folders and file extensions to search, case,
 * subfolders and regular expressions, and how matching lines are shown.
 */
public class SearchSettings {
	public String keyword = "";
	public ArrayList<String> targetDirs = new ArrayList<String>();
	public ArrayList<String> extensions = new ArrayList<String>();
	public boolean ignoreCase = true;
	public boolean includeSubFolder = true;
	public boolean useRegularExp = false;

	public int textSize = 16;
	public int highlightTextColor = Color.BLACK;
	public int highlightBackgroundColor = Color.YELLOW;
}
