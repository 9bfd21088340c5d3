/*
 * Drives the text-search form inside a SearchActivity: bind looks up its views, attaches
 * listeners, builds the charset spinner and loads the saved SearchSettings, so it must run before
 * any other method. Adding or removing a folder or extension changes options at once and saves it
 * right away. The checkboxes and keyword are copied into options only by collectOptions, which
 * runs from saveOptions and before a search. A search saves the settings, checks the input, stores
 * the chosen charset in preferences and starts TextSearchOnLocalFileActivity2 with every setting
 * packed into intent extras.
 */
package textsearch.ui;

import settings.AppSettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.encoding.EncodingUtil;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

import prefs.AppPrefs;
import searchconfig.SearchSettings;
import searchconfig.SearchConfigLoader;

public class TextSearchPanel implements View.OnClickListener {
	private SearchActivity activity;
	private LayoutInflater inflater;
	private boolean lightTheme = false;

	private EditText keywordInput;
	private ImageButton searchButton;
	private TextView folderView;
	private Button folderButton;
	private LinearLayout dirListLayout;
	private Button addExtButton;
	private LinearLayout extListLayout;

	private CheckBox regularExpCheck;
	private CheckBox ignoreCaseCheck;
	private CheckBox includeSubFolderCheck;
	private TextView charsetHint;
	private Spinner charsetSpinner;

	private View.OnClickListener dirRemoveListener;
	private View.OnClickListener extRemoveListener;

	/**
	 * Holds folders, extensions, flags and keyword. It stays null until bind loads it, and most
	 * methods use it without a null check.
	 */
	private SearchSettings options;
	/**
	 * An empty string stands for spinner position 0; any other position holds the matching entry
	 * from charsetValues.
	 */
	private String charset = "";
	/**
	 * Mirrors the spinner position so that a repeated selection callback for the same position
	 * leaves charset unchanged.
	 */
	private int charsetIndex = 0;
	/**
	 * Runs parallel to the spinner entries, so index i here is the value for display row i.
	 */
	private List charsetValues = new ArrayList();

	public void focusKeywordOnLoad() {
		focusEditText(this.keywordInput);
	}

	public void focusKeywordInput() {
		focusEditText(this.keywordInput);
	}

	public void bind(SearchActivity activity) {
		this.activity = activity;
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. populateList uses the
		// inflater to build each row.
		this.inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
		this.lightTheme = ThemeUtil.isUsingLightTheme(activity);
		this.keywordInput = ((EditText) this.activity.findViewById(R.id.stringInputEdit));
		this.searchButton = ((ImageButton) this.activity.findViewById(R.id.stringSearchBtn));
		this.searchButton.setOnClickListener(this);
		this.folderView = ((TextView) this.activity.findViewById(R.id.selectFolderTv));
		this.folderButton = ((Button) this.activity.findViewById(R.id.selectFolderBtn));
		this.folderButton.setOnClickListener(this);
		this.dirListLayout = ((LinearLayout) this.activity.findViewById(R.id.dirList));
		this.addExtButton = ((Button) this.activity.findViewById(R.id.addExtBtn));
		this.addExtButton.setOnClickListener(this);
		this.extListLayout = ((LinearLayout) this.activity.findViewById(R.id.extList));

		this.regularExpCheck = ((CheckBox) this.activity.findViewById(R.id.regularExpChk));
		this.ignoreCaseCheck = ((CheckBox) this.activity.findViewById(R.id.ignoreCaseChk));
		this.includeSubFolderCheck = ((CheckBox) this.activity.findViewById(R.id.includeSubFolderCk));
		this.charsetSpinner = ((Spinner) this.activity.findViewById(R.id.charsetSpinner));

		// Removal listeners read the entry from the view tag that populateList sets. They redraw
		// and save only when remove actually found the entry.
		this.dirRemoveListener = new View.OnClickListener() {
			public void onClick(View v) {
				String dir = (String) v.getTag();
				if (TextSearchPanel.this.options.targetDirs.remove(dir)) {
					TextSearchPanel.this.refreshDirList();
					SearchConfigLoader.save(TextSearchPanel.this.activity, TextSearchPanel.this.options);
				}
			}
		};
		this.extRemoveListener = new View.OnClickListener() {
			public void onClick(View v) {
				String extension = (String) v.getTag();
				if (TextSearchPanel.this.options.extensions.remove(extension)) {
					TextSearchPanel.this.refreshExtList();
					SearchConfigLoader.save(TextSearchPanel.this.activity, TextSearchPanel.this.options);
				}
			}
		};
		// Both removal listeners must be assigned before loadOptions, because refreshExtList
		// attaches extRemoveListener to each delete icon.
		setupCharset();

		loadOptions();
	}

	/**
	 * Does nothing until bind has loaded options. It copies the current widget state into options
	 * before writing it.
	 */
	public void saveOptions() {
		if (this.options != null) {
			collectOptions();
			SearchConfigLoader.save(this.activity, this.options);
		}
	}

	private void loadOptions() {
		this.options = SearchConfigLoader.load(this.activity);
		// An empty folder list gets the external storage root, so the get(0) below always has an
		// element. This default is written only by a later save.
		if (this.options.targetDirs.size() == 0) {
			this.options.targetDirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		this.regularExpCheck.setChecked(this.options.useRegularExp);
		this.ignoreCaseCheck.setChecked(this.options.ignoreCase);
		this.includeSubFolderCheck.setChecked(this.options.includeSubFolder);
		this.keywordInput.setText(this.options.keyword);
		this.folderView.setText((CharSequence) this.options.targetDirs.get(0));
		this.folderView.setSelected(true);
		refreshExtList();
	}

	private void collectOptions() {
		if (this.options != null) {
			this.options.useRegularExp = this.regularExpCheck.isChecked();
			this.options.ignoreCase = this.ignoreCaseCheck.isChecked();
			this.options.includeSubFolder = this.includeSubFolderCheck.isChecked();
			// Folders and extensions are not collected here, because their listeners already
			// change options directly.
			this.options.keyword = this.keywordInput.getText().toString();
		}
	}

	private void setupCharset() {
		this.charsetHint = ((TextView) this.activity.findViewById(R.id.charsetExpTv));
		this.charsetSpinner = ((Spinner) this.activity.findViewById(R.id.charsetSpinner));
		this.charsetHint.setText(String.format(this.activity.getString(R.string.msg_character_set_for_textopen_search),
				new Object[] { this.activity.getString(R.string.label_auto_detect) }));

		// The charset saved by the last search, with an empty string as the default.
		this.charset = AppPrefs.getStringOr(this.activity, "SEARCH_TEXTOPEN_CHARSET", "");
		String[] charsetData = this.activity.getResources().getStringArray(R.array.CharcterSet_open);
		String[] dataValues = this.activity.getResources().getStringArray(R.array.CharcterSet_open_values);
		// Each display entry in CharcterSet_open is assumed to line up by index with
		// CharcterSet_open_values.
		this.charsetValues = Arrays.asList(dataValues);

		String localMimeName = EncodingUtil.getLocalMimeName();
		if (StringUtils.isNotNull(localMimeName)) {
			// Upper-casing both sides makes the contains test below case-insensitive.
			localMimeName = localMimeName.toUpperCase();
		}
		CharSequence[] spinnerData = new CharSequence[charsetData.length];
		for (int i = 0; i < charsetData.length; i++) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(charsetData[i]);
			// Entries whose "(" appears after index 0 have the text from "(" to the end drawn at
			// 10dp. For "Name (X)", "(" is at 5, so characters 5 through the end are shrunk.
			int start = charsetData[i].indexOf("(");
			if (start > 0) {
				int end = charsetData[i].length();
				ssb.setSpan(new AbsoluteSizeSpan((int) ScreenUtil.convertDpToPixel(this.activity, 10.0F)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Highlight the entry that matches the device's local encoding
				if (StringUtils.isNotNull(localMimeName)) {
					// An entry whose text contains the device's local MIME name gets a background
					// on the text between the parentheses, from start + 1 up to the last ")". In
					// "Name (X)" that is index 6 to 7, the "X".
					if (charsetData[i].toUpperCase().contains(localMimeName)) {
						int closeIndex = charsetData[i].lastIndexOf(")");
						if ((closeIndex > 0) && (closeIndex > start)) {
							// OR-ing in 0x90000000 sets at least those alpha bits. The theme color
							// then shows through unless its own alpha bits are higher.
							int color = 0x90000000 | AppSettings.getInstance().themeColor;
							BackgroundColorSpan background = new BackgroundColorSpan(color);
							ssb.setSpan(background, start + 1, closeIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}
			spinnerData[i] = ssb;
		}
		ArrayAdapter arrayAdapter = new ArrayAdapter(this.activity, android.R.layout.simple_spinner_item,
				spinnerData);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.charsetSpinner.setAdapter(arrayAdapter);
		// Restores the saved charset by a case-insensitive match and records its index before the
		// listener is attached. The spinner's first selection callback then matches charsetIndex
		// and leaves charset alone. With no match the index stays 0 while charset keeps its saved
		// value.
		if (StringUtils.isNotNull(this.charset)) {
			for (int i = 0; i < dataValues.length; i++) {
				if (dataValues[i].equalsIgnoreCase(this.charset)) {
					this.charsetIndex = i;
					this.charsetSpinner.setSelection(i);
					break;
				}
			}
		}
		this.charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (TextSearchPanel.this.charsetIndex != position) {
					TextSearchPanel.this.charsetIndex = position;
					// Position 0 is stored as an empty string, the same value the preference
					// defaults to.
					if (position == 0) {
						TextSearchPanel.this.charset = "";
					} else {
						TextSearchPanel.this.charset = ((String) TextSearchPanel.this.charsetValues.get(position));
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	public void onClick(View v) {
		if (this.folderButton == v)
			pickFolder();
		else if (this.searchButton == v) {
			// The charset is written to preferences before startSearch runs, so it persists even
			// when that search is rejected.
			AppPrefs.setStringPref(this.activity, "SEARCH_TEXTOPEN_CHARSET", this.charset);
			startSearch();
		} else if (this.addExtButton == v) {
			showAddExtensionDialog(this.activity);
		}
	}

	/**
	 * Opens the folder browser at the folder currently shown. If that path is missing or not a
	 * directory, it shows a toast and starts from the parent instead, or from the external storage
	 * root when the parent is missing too.
	 */
	private void pickFolder() {
		String path = this.folderView.getText().toString();
		if ((path == null) || (path.length() == 0)) {
			return;
		}
		File file = new File(path);
		if ((!file.exists()) || (!file.isDirectory())) {
			String msg = String.format(this.activity.getString(R.string.msg_noexist_folder), new Object[] { path });
			ToastUtil.show(this.activity, msg, Toast.LENGTH_SHORT);
			File parent = file.getParentFile();
			if ((parent.exists()) && (parent.isDirectory())) {
				path = parent.getAbsolutePath();
			} else {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		// The callback receives the chosen paths and uses only the first one.
		CmdBrowserDialog.createDialog(this.activity, this.activity.getString(R.string.search_search_folder), path, 4, "",
				false, new ResultCallback2<String[]>() {
					public void run(String[] result) {
						if ((result == null) || (result.length < 1)) {
							return;
						}
						TextSearchPanel.this.folderView.setText(result[0]);
						TextSearchPanel.this.folderView.setSelected(true);
						// Clearing before adding keeps exactly one target folder, replacing any
						// earlier ones.
						TextSearchPanel.this.options.targetDirs.clear();
						TextSearchPanel.this.options.targetDirs.add(result[0]);
						SearchConfigLoader.save(TextSearchPanel.this.activity, TextSearchPanel.this.options);
					}
				});
	}

	private void startSearch() {
		String keyword = this.keywordInput.getEditableText().toString();
		// Keywords shorter than two characters are rejected; "a" fails and "ab" passes.
		if (keyword.length() < 2) {
			ToastUtil.show(this.activity, this.activity.getString(R.string.search_msg_enter_over_twochar), Toast.LENGTH_LONG);
			return;
		}
		this.activity.hideKeyboard(this.keywordInput);

		// The settings are saved before the folder and extension checks, so a search rejected
		// below still keeps the edited flags and keyword.
		collectOptions();
		SearchConfigLoader.save(this.activity, this.options);

		int selectTargetFolderCnt = this.options.targetDirs.size();
		int extensionCnt = this.options.extensions.size();
		String targetFolder;
		if (selectTargetFolderCnt == 0) {
			ToastUtil.show(this.activity, "⚠️ " + this.activity.getString(R.string.search_no_target_dir), Toast.LENGTH_LONG);
			return;
		}
		if (extensionCnt == 0) {
			ToastUtil.show(this.activity, "⚠️ " + this.activity.getString(R.string.search_no_target_ext), Toast.LENGTH_LONG);
			return;
		}
		targetFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (this.options.targetDirs.size() > 0) {
			// Only the first target folder is sent, even if options holds several.
			targetFolder = this.options.targetDirs.get(0);
		}

		// These two flags are always sent as false.
		boolean allExtension = false;

		boolean isAllStorage = false;

		Intent intent = new Intent(this.activity, TextSearchOnLocalFileActivity2.class);
		intent.putExtra("is_lightmode", this.lightTheme);

		intent.setAction(FullSearchService.Command.TEXT_SEARCH.getValue());
		intent.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), keyword);
		intent.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), targetFolder);
		intent.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), isAllStorage);
		intent.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), this.options.includeSubFolder);
		intent.putExtra(FullSearchService.ExtraKey.USE_REGULAR_EXP.getKey(), this.options.useRegularExp);
		intent.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), this.options.ignoreCase);
		intent.putExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getKey(), allExtension);
		// The extension list goes out as stored, including the "*" and "?" markers.
		intent.putStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), this.options.extensions);

		// An empty string is sent when spinner position 0 is chosen.
		intent.putExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey(), this.charset);

		this.activity.startActivity(intent);
	}

	private void refreshDirList() {
		populateList(this.dirListLayout, this.options.targetDirs, this.dirRemoveListener);
	}

	private void refreshExtList() {
		populateList(this.extListLayout, this.options.extensions, this.extRemoveListener);
	}

	/**
	 * Posts the focus request to the view's queue so it runs after the current pass. The alive
	 * check skips it if the activity has finished by then.
	 */
	private void focusEditText(final EditText input) {
		if (input == null) {
			return;
		}
		input.post(new Runnable() {
			public void run() {
				if (ActivityUtil.isAlive(TextSearchPanel.this.activity)) {
					input.requestFocus();
				}
			}
		});
	}

	private void showAddExtensionDialog(final Context context) {
		AlertDialog.Builder dlg = new RoundCornerAlertBuilder(context);
		dlg.setTitle(R.string.add_extension);
		if (this.lightTheme)
			dlg.setIcon(DialogHelper2.getInfoIcon(2));
		else {
			dlg.setIcon(DialogHelper2.getInfoIcon(0));
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		View layout = inflater.inflate(R.layout.alertdialog_fourbutton, null);
		final EditText input = (EditText) layout.findViewById(R.id.inputEdit);
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		TextView explainTv = (TextView) layout.findViewById(R.id.explainTv);
		explainTv
				.setText(context.getString(R.string.input_file_extension) + "(" + context.getString(R.string.except_dot)
						+ ")");
		explainTv.setTextSize(15.0F);
		dlg.setView(layout);

		dlg.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					String ext = input.getText().toString();
					// Empty input adds nothing, though the button still closes the dialog.
					if ((ext == null) || (ext.length() <= 0)) {
						return;
					}
					// The text is added exactly as typed, and addExtension ignores it if it
					// duplicates an existing entry.
					TextSearchPanel.this.addExtension(ext);
					TextSearchPanel.this.activity.hideKeyboard(input);
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
		dlg.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					TextSearchPanel.this.activity.hideKeyboard(input);
				} catch (Exception ex) {
					LogUtil.e(ex);
				}
			}
		});
		// show returns the dialog instance, which the two shortcut buttons below need so they can
		// dismiss it.
		final AlertDialog dialog = dlg.show();
		dlg.setNegativeButton(R.string.cancel_btn, null);
		dialog.setCancelable(true);
		// Cancelling with back or by touching outside also hides the keyboard, as the Cancel
		// button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				try {
					TextSearchPanel.this.activity.hideKeyboard(input);
				} catch (Exception ex) {
					LogUtil.e(ex);
				}
			}
		});
		// "*" stands for all extensions, "?" for files without extension
		Button allExtBtn = (Button) layout.findViewById(R.id.allExtBtn);
		// Adds the "*" marker, which populateList displays with the all_extension label.
		allExtBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextSearchPanel.this.addExtension("*");
				TextSearchPanel.this.activity.hideKeyboard(input);
				dialog.dismiss();
			}
		});
		Button noExtBtn = (Button) layout.findViewById(R.id.noExtBtn);
		// Adds the "?" marker, which populateList displays with the no_extension label.
		noExtBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextSearchPanel.this.addExtension("?");
				TextSearchPanel.this.activity.hideKeyboard(input);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Ignores null, empty and case-insensitive duplicates, so "TXT" is not added when "txt"
	 * exists. Otherwise it adds, redraws and saves.
	 */
	private void addExtension(String extension) {
		if ((extension != null) && (extension.length() > 0)) {
			for (String ext : this.options.extensions) {
				if (ext.equalsIgnoreCase(extension)) {
					return;
				}
			}
			this.options.extensions.add(extension);
			refreshExtList();
			SearchConfigLoader.save(this.activity, this.options);
		}
	}

	/**
	 * Rebuilds every row from scratch. Each delete icon gets the shared listener and is tagged
	 * with its item string, which the removal listeners use as the key to remove.
	 */
	public void populateList(LinearLayout layout, ArrayList sourceList, View.OnClickListener l) {
		layout.removeAllViews();

		// Sorts the list passed in, case-insensitively and in place, so the stored order in
		// options changes too and is written by the next save.
		Collections.sort(sourceList, new Comparator() {
			public int compare(Object object1, Object object2) {
				return compareStrings((String) object1, (String) object2);
			}

			public int compareStrings(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});
		for (String item : (ArrayList<String>) sourceList) {
			ViewGroup itemLayout = (ViewGroup) this.inflater.inflate(R.layout.string_search_list_dir, null);
			TextView tv = (TextView) itemLayout.findViewById(R.id.textview);
			ImageView deleteBtn = (ImageView) itemLayout.findViewById(R.id.deletebtn);
			if (this.lightTheme) {
				deleteBtn.setImageResource(R.drawable.delete_gray_circle_36);
			}
			// The markers "*" and "?" show localized labels instead of their raw text, but the tag
			// keeps the raw marker so removal still matches.
			if (item.equals("*")) {
				tv.setText(R.string.all_extension);
			} else if (item.equals("?")) {
				tv.setText(R.string.no_extension);
			} else {
				tv.setText(item);
			}
			deleteBtn.setOnClickListener(l);
			deleteBtn.setTag(item);
			layout.addView(itemLayout);
		}
	}
}
