package searchconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps the text search form's settings in the app's preferences between runs.
 */
public class SearchConfigLoader {
	private static final String PREFS = "text_search_settings";

	private static ArrayList<String> split(String joined) {
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(joined)) {
			list.addAll(Arrays.asList(joined.split("\n")));
		}
		return list;
	}

	public static SearchSettings load(Context context) {
		SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SearchSettings s = new SearchSettings();
		s.keyword = p.getString("keyword", s.keyword);
		s.targetDirs = split(p.getString("target_dirs", ""));
		s.extensions = split(p.getString("extensions", ""));
		s.ignoreCase = p.getBoolean("ignore_case", s.ignoreCase);
		s.includeSubFolder = p.getBoolean("include_subfolder", s.includeSubFolder);
		s.useRegularExp = p.getBoolean("regular_exp", s.useRegularExp);
		s.textSize = p.getInt("text_size", s.textSize);
		s.highlightTextColor = p.getInt("highlight_text_color", s.highlightTextColor);
		s.highlightBackgroundColor = p.getInt("highlight_back_color", s.highlightBackgroundColor);
		return s;
	}

	public static void save(Context context, SearchSettings s) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("keyword", s.keyword)
				.putString("target_dirs", TextUtils.join("\n", s.targetDirs))
				.putString("extensions", TextUtils.join("\n", s.extensions))
				.putBoolean("ignore_case", s.ignoreCase)
				.putBoolean("include_subfolder", s.includeSubFolder)
				.putBoolean("regular_exp", s.useRegularExp)
				.putInt("text_size", s.textSize)
				.putInt("highlight_text_color", s.highlightTextColor)
				.putInt("highlight_back_color", s.highlightBackgroundColor)
				.apply();
	}
}
