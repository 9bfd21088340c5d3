/*
 * Settings screen for the text viewer: it loads the preference XML, fills summaries from stored
 * values, and then listens for preference writes. Each change is read back through AppPrefs and
 * copied into the shared AppSettings object, after which the matching summary or color swatch is
 * refreshed. Four checkbox options mark the summary of the setting that depends on them with a
 * strikethrough while they are off. Turning on the external font opens a file browser; its result
 * stores the font path and remembers the folder for the next pick.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.widget.BaseAdapter;

import java.io.File;

import settings.AppSettings;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerListPreference;
import org.test.flashtest.customview.roundcorner.RoundSeekBarPreference;
import org.test.flashtest.pref.CommonPreferenceActivity;
import org.test.flashtest.pref.colorpicker.ColorPickerPreference;
import org.test.flashtest.pref.colorpicker.material.MaterialColorPickerPreference;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import prefs.AppPrefs;

public class ActTextPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ColorPickerPreference fontColorPref;
	private ColorPickerPreference highlightColorPref;
	private CheckBoxPreference useHighlighterPref;
	private ColorPickerPreference backColorPref;
	private ColorPickerPreference underlineColorPref;
	private CheckBoxPreference useUnderlinePref;
	private RoundCornerListPreference syntaxThemePref;
	/**
	 * Folder of the last font file picked in this screen; when set, it is where the next font
	 * browser starts, ahead of the stored font path.
	 */
	private String externalFontDir;

	private CheckBoxPreference useExternalFontPref;
	private MaterialColorPickerPreference scrollNumberColorPref;
	private MaterialColorPickerPreference scrollNumberFontPref;
	private CheckBoxPreference showScrollNumberPref;
	private CheckBoxPreference syntaxHighlightPref;

	/**
	 * Font family choices, each paired with the name that stored text is matched against.
	 */
	public static enum FontType {
		Normal("NORMAL"),
		Monospace("MONOSPACE"),
		Serif("SERIF"),
		SansSerif("SANS_SERIF");

		String fontName;
		FontType(String fontName) {
			this.fontName = fontName;
		}

		/**
		 * Matches case-insensitively, so "monospace" gives Monospace; a name matching no constant
		 * returns null rather than a default.
		 */
		static FontType fromName(String name) {
			FontType[] fontTypes = FontType.values();
			for (FontType fontType : fontTypes) {
				if (fontType.fontName.equalsIgnoreCase(name))
					return fontType;
			}
			return null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the dark style applies to the views the
		// activity creates.
		if (AppSettings.getInstance().appTheme == 1)
			setTheme(R.style.AppCompat_NoActionBar_Black900);

		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.pref_text_viewer));
		addPreferencesFromResource(R.xml.textview_setting);

		fontColorPref = (ColorPickerPreference) findPreference("pref_font_textcolor");
		highlightColorPref = (ColorPickerPreference) findPreference("pref_font_highlightcolor");
		useHighlighterPref = (CheckBoxPreference) findPreference("pref_use_highlighter_color");
		backColorPref = (ColorPickerPreference) findPreference("pref_back_textcolor");
		scrollNumberFontPref = (MaterialColorPickerPreference) findPreference("pref_scrollnumber_font");
		useExternalFontPref = (CheckBoxPreference) findPreference("use_external_font");
		showScrollNumberPref = (CheckBoxPreference) findPreference("pref_show_scrollnumber");
		scrollNumberColorPref = (MaterialColorPickerPreference) findPreference("pref_scrollnumber_font");
		syntaxHighlightPref = (CheckBoxPreference) findPreference("pref_syntax_highlight");
		syntaxThemePref = (RoundCornerListPreference) findPreference("pref_syntax_highlight_theme");
		useUnderlinePref = (CheckBoxPreference) findPreference("pref_use_underline");
		underlineColorPref = (ColorPickerPreference) findPreference("pref_underline_color");

		ListPreference fontTypePref = (ListPreference)findPreference("pref_font_type");
		// The summary shows the selected entry label with a " *" prefix; an entry labelled Serif
		// shows as " *Serif".
		if (fontTypePref != null) {
			CharSequence currVaule = fontTypePref.getEntry();
			if (currVaule != null) {
				fontTypePref.setSummary(" *" + currVaule);
			}
		}

		RoundSeekBarPreference fontSizePref = (RoundSeekBarPreference)findPreference("pref_font_size");
		// The default is the text "14", the same fallback the listener passes to getFontSize when
		// the size changes.
		fontSizePref.setDefaultValue("14");
		CharSequence currVaule = fontSizePref.getValueText();
		if (currVaule != null) {
			fontSizePref.setSummary(" *" + currVaule);
		}

		boolean useExternalFont = AppPrefs.getBooleanOr(this, "use_external_font", false);
		// An external font switched on with no stored path is treated as unusable: the flag is
		// written back as false and the checkbox cleared; otherwise the summary shows the font's
		// file name.
		if (useExternalFont) {
			String externalFontPath = AppPrefs.getStringOr(this, "external_font_path", "");
			if (StringUtils.isNotNull(externalFontPath)) {
				File fontFile = new File(externalFontPath);
				useExternalFontPref.setSummary(fontFile.getName());
			} else {
				AppPrefs.setBooleanPref(this, "use_external_font", false);
				useExternalFontPref.setChecked(false);
			}
		}

		// The stored theme number serves both as the list value and as an index into the entries;
		// an index outside the entries array throws and is only logged, leaving the summary as it
		// was.
		syntaxThemePref.setValue(String.valueOf(AppSettings.getInstance().syntaxTheme));
		try {
			CharSequence currValue = syntaxThemePref.getEntries()[AppSettings.getInstance().syntaxTheme];
			if (currValue != null) {
				syntaxThemePref.setSummary(" *" + currValue);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		// The strikethrough updates run after the summaries are filled, because they rebuild
		// whatever summary text is present at that moment.
		updateSyntaxSummary();
		updateScrollNumberSummary();

		// Checkbox states are forced to the AppSettings values before the listener is registered,
		// so the writes these setChecked calls make never reach onSharedPreferenceChanged.
		useHighlighterPref.setChecked(AppSettings.getInstance().useHighlighterColor);
		updateHighlightSummary();

		useUnderlinePref.setChecked(AppSettings.getInstance().useUnderline);
		updateUnderlineSummary();

		// Registered last and removed in onDestroy; each preference write between the two is
		// routed to onSharedPreferenceChanged.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("pref_show_linenumber".equals(key)) {
			AppSettings.getInstance().showLineNumber = AppPrefs.getInstance().getShowLineNumber(this);
		} else if ("pref_show_scrollnumber".equals(key)) {
			AppSettings.getInstance().showScrollNumber = AppPrefs.getBooleanPref(this, "pref_show_scrollnumber");
			updateScrollNumberSummary();
		} else if ("pref_scrollnumber_font".equals(key)) {
			AppSettings.getInstance().scrollNumberColor = AppPrefs.getIntPref(this, "pref_scrollnumber_font");
			// Color branches reload the swatch, notify dependent preferences, and have the list
			// adapter rebuild and redraw its rows so the new color shows at once.
			if (scrollNumberFontPref != null) {
				scrollNumberFontPref.loadColor();
				scrollNumberFontPref.notifyDependencyChange(true);
				if (getListView().getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
				getListView().invalidate();
			}
		} else if ("pref_syntax_highlight".equals(key)) {
			AppSettings.getInstance().syntaxHighlight = AppPrefs.getInstance().getSyntaxHighlight(this);
			updateSyntaxSummary();
		} else if ("pref_syntax_highlight_theme".equals(key)) {
			// The current theme number is passed as the fallback, so a stored value that cannot be
			// parsed leaves the theme unchanged.
			AppSettings.getInstance().syntaxTheme = AppPrefs.getIntParsed(this, "pref_syntax_highlight_theme", AppSettings.getInstance().syntaxTheme);
			try {
				CharSequence currVaule = syntaxThemePref.getEntries()[AppSettings.getInstance().syntaxTheme];
				if (currVaule != null) {
					syntaxThemePref.setSummary(" *" + currVaule);
				}
				updateSyntaxSummary();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		} else if ("pref_font_type".equals(key)) {
			AppSettings.getInstance().fontType = AppPrefs.getInstance().getFontType(this, "NORMAL");
			// The summary is taken from the list's selected entry label, not from the value now
			// held in AppSettings.
			ListPreference fontTypePref = (ListPreference)findPreference("pref_font_type");
			if (fontTypePref != null) {
				CharSequence currVaule = fontTypePref.getEntry();
				if (currVaule != null) {
					fontTypePref.setSummary(" *" + currVaule);
				}
			}
		} else if ("pref_font_size".equals(key)) {
			AppSettings.getInstance().fontSize = AppPrefs.getInstance().getFontSize(this, "14");
			RoundSeekBarPreference fontSizePref = (RoundSeekBarPreference)findPreference("pref_font_size");
			if (fontSizePref != null) {
				CharSequence currVaule = fontSizePref.getValueText();
				if (currVaule != null) {
					fontSizePref.setSummary(" *" + currVaule);
				}
			}
		} else if ("pref_font_textcolor".equals(key)) {
			// Most branches pass the current AppSettings value as the default, so a missing key
			// keeps the setting as it is; the background color instead falls back to black and the
			// fast scrollbar to on.
			AppSettings.getInstance().fontColor = AppPrefs.getIntOr(this, "pref_font_textcolor", AppSettings.getInstance().fontColor);
			if (fontColorPref != null) {
				fontColorPref.reloadColor();
				fontColorPref.notifyDependencyChange(true);
				if (getListView().getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
				getListView().invalidate();
			}
		} else if ("pref_use_highlighter_color".equals(key)) {
			AppSettings.getInstance().useHighlighterColor = AppPrefs.getBooleanOr(this, "pref_use_highlighter_color", AppSettings.getInstance().useHighlighterColor);
			updateHighlightSummary();
		} else if ("pref_font_highlightcolor".equals(key)) {
			AppSettings.getInstance().highlightColor = AppPrefs.getIntOr(this, "pref_font_highlightcolor", AppSettings.getInstance().highlightColor);
			if (highlightColorPref != null) {
				highlightColorPref.reloadColor();
				highlightColorPref.notifyDependencyChange(true);
				if (getListView().getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
				getListView().invalidate();
			}
		} else if ("pref_use_underline".equals(key)) {
			AppSettings.getInstance().useUnderline = AppPrefs.getBooleanOr(this, "pref_use_underline", AppSettings.getInstance().useUnderline);
			updateUnderlineSummary();
		} else if ("pref_underline_color".equals(key)) {
			AppSettings.getInstance().underlineColor = AppPrefs.getIntOr(this, "pref_underline_color", AppSettings.getInstance().underlineColor);
			if (underlineColorPref != null) {
				underlineColorPref.reloadColor();
				underlineColorPref.notifyDependencyChange(true);
				if (getListView().getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
				getListView().invalidate();
			}
		} else if ("pref_back_textcolor".equals(key)) {
			AppSettings.getInstance().backColor = AppPrefs.getIntOr(this, "pref_back_textcolor", Color.BLACK);
			if (backColorPref != null) {
				backColorPref.reloadColor();
				backColorPref.notifyDependencyChange(true);
				if (getListView().getAdapter() instanceof BaseAdapter) {
					((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
				}
				getListView().invalidate();
			}
		} else if ("pref_search_casesensitive".equals(key)) {
			AppSettings.getInstance().searchCaseSensitive = AppPrefs.getBooleanPref(this, "pref_search_casesensitive");
		} else if ("pref_move_lastpos".equals(key)) {
			AppSettings.getInstance().moveLastPos = AppPrefs.getBooleanPref(this, "pref_move_lastpos");
		} else if ("pref_useactionbar".equals(key)) {
			AppSettings.getInstance().useActionBar = AppPrefs.getBooleanPref(this, "pref_useactionbar");
		} else if ("pref_fast_scrollbar".equals(key)) {
			AppSettings.getInstance().fastScrollbar = AppPrefs.getBooleanOr(this, "pref_fast_scrollbar", true);
		} else if ("swipe_move".equals(key)) {
			AppSettings.getInstance().swipeMove = AppPrefs.getBooleanOr(this, "swipe_move", AppSettings.getInstance().swipeMove);
		} else if ("use_external_font".equals(key)) {
			// Turning the option on opens the font browser every time; turning it off only resets
			// the summary to its default text.
			boolean useExternalFont = AppPrefs.getBooleanOr(this, "use_external_font", false);
			if (useExternalFont) {
				// The browser's start folder is chosen in order: the folder remembered in this
				// screen, else the existing parent folder of the stored font path, else the
				// external storage root when the result is empty or does not exist. A stored path
				// .../Fonts/a.ttf starts the browser in .../Fonts.
				String rootPath = "";
				if (TextUtils.isEmpty(externalFontDir)) {
					String externalFontPath = AppPrefs.getStringOr(this, "external_font_path", "");
					if (StringUtils.isNotNull(externalFontPath)) {
						File fontDir = new File(externalFontPath);
						if (fontDir.getParentFile() != null && fontDir.getParentFile().exists()) {
							rootPath = fontDir.getParentFile().getAbsolutePath();
						}
					}
				} else {
					rootPath = externalFontDir;
				}
				if (TextUtils.isEmpty(rootPath) || new File(rootPath).exists() == false)
					rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				ToastUtil.show(this, getString(com.dalvero.myedit.R.string.select_font_file));
				CmdBrowserDialog.createDialogWithOkText(this, getString(R.string.file_opens), rootPath, 20, "", "", false, false, new ResultCallback2() {

					@Override
					public void run(Object obj) {
						// A null or empty result means nothing was picked; the option is then
						// switched off only when no font path was stored earlier, so an older
						// choice survives a cancelled pick.
						String[] results = (String[])obj;
						if (results == null || results.length < 1) {
							String externalFontPath = AppPrefs.getStringOr(ActTextPreference.this, "external_font_path", "");
							if (TextUtils.isEmpty(externalFontPath)) {
								AppPrefs.setBooleanPref(ActTextPreference.this, "use_external_font", false);
								useExternalFontPref.setChecked(false);
							}
							return;
						}
						// The picked file's name becomes the summary, but its path is stored and
						// its folder remembered only when the file has a parent folder.
						if (StringUtils.isNotNull(results[0])) {
							File fontFile = new File(results[0]);
							useExternalFontPref.setSummary(fontFile.getName());
							ToastUtil.show(ActTextPreference.this, fontFile.getAbsolutePath());
							if (fontFile.getParentFile() != null) {
								externalFontDir = fontFile.getParentFile().getAbsolutePath();
								AppPrefs.setStringPref(ActTextPreference.this, "external_font_path", results[0]);
							}
						}
					}
					
				});
			} else {
				useExternalFontPref.setSummary(R.string.font_file_name);
			}
		}
	}

	/**
	 * When the checkbox is off the whole summary is wrapped in a strikethrough span; when it is
	 * on, toString drops any span and the plain text is set back, so repeated calls in either
	 * state give the same result.
	 */
	private void updateHighlightSummary() {
		if (useHighlighterPref.isChecked() == false) {
			String text = highlightColorPref.getSummary().toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			StrikethroughSpan ss = new StrikethroughSpan();
			sb.setSpan(ss, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			highlightColorPref.setSummary(sb);
		} else {
			String text = highlightColorPref.getSummary().toString();
			highlightColorPref.setSummary(text);
		}
	}

	/**
	 * Same strikethrough rule as updateHighlightSummary, driven by the underline checkbox.
	 */
	private void updateUnderlineSummary() {
		if (useUnderlinePref.isChecked() == false) {
			String text = underlineColorPref.getSummary().toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			StrikethroughSpan ss = new StrikethroughSpan();
			sb.setSpan(ss, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			underlineColorPref.setSummary(sb);
		} else {
			String text = underlineColorPref.getSummary().toString();
			underlineColorPref.setSummary(text);
		}
	}

	/**
	 * Same strikethrough rule, driven by the syntax highlight checkbox and applied to the theme
	 * summary.
	 */
	private void updateSyntaxSummary() {
		if (syntaxHighlightPref.isChecked() == false) {
			String text = syntaxThemePref.getSummary().toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			StrikethroughSpan ss = new StrikethroughSpan();
			sb.setSpan(ss, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			syntaxThemePref.setSummary(sb);
		} else {
			String text = syntaxThemePref.getSummary().toString();
			syntaxThemePref.setSummary(text);
		}
	}

	/**
	 * Same strikethrough rule, driven by the scroll number checkbox.
	 */
	private void updateScrollNumberSummary() {
		if (showScrollNumberPref.isChecked() == false) {
			String text = scrollNumberColorPref.getSummary().toString();
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			StrikethroughSpan ss = new StrikethroughSpan();
			sb.setSpan(ss, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			scrollNumberColorPref.setSummary(sb);
		} else {
			String text = scrollNumberColorPref.getSummary().toString();
			scrollNumberColorPref.setSummary(text);
		}
	}

	/**
	 * Only defers to the default back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
