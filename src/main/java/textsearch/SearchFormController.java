/*
 * Builds and drives a text-search form on a SearchActivity, covering a keyword, a folder, a list
 * of file extensions, option checkboxes and a charset spinner. init must run first: it binds the
 * views, fills the charset spinner and loads a ViewSettings object from SearchSettingsStore. Every
 * other method reads or edits that shared settings object. Each edit to the folder or extension
 * lists is saved back to the store at once, and the checkbox and keyword state is copied in by
 * saveSettings. startSearch checks the form and launches TextSearchOnLocalFileActivity2 with the
 * search options as intent extras.
 */
package textsearch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.SearchActivity;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.mediafiles.fullsearch.TextSearchOnLocalFileActivity2;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DensityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import preference.PrefUtil;
import charset.CharsetUtil;
import org.test.flashtest.util.DialogUtil;

import app.filebrowser.sort.SearchSettingsStore;
import app.filebrowser.sort.ViewSettings;

import app.filedata.ViewerSettings;

/**
 * Needs init(SearchActivity) before any other call, because settings, activity and the bound views
 * stay null until then.
 */
public class SearchFormController implements View.OnClickListener
{
	private SearchActivity activity;
	private ViewSettings settings;
	private LayoutInflater inflater;
	private LinearLayout dirListLayout, extListLayout;
	private boolean lightMode = false;
	private View.OnClickListener dirRemoveListener, extRemoveListener;

	private Spinner charsetSpinner;
	private TextView charsetExplainTv;
	/**
	 * Holds the charset value chosen for opening text files, and "" when the first spinner entry
	 * is selected.
	 */
	private String charsetValue = "";
	/**
	 * Tracks the spinner position last applied, so a repeated selection event for the same
	 * position changes nothing.
	 */
	private int charsetIndex = 0;
	private List<String> charsetValues = new ArrayList<String>();
	
	private EditText keywordInput;
	private TextView folderPathTv;
	private CheckBox regularExpChk;
	private CheckBox ignoreCaseChk;
	private CheckBox includeSubFolderChk;
	private ImageButton searchButton;
	private Button selectFolderBtn;
	private Button addExtBtn;

	/**
	 * Tells the three buttons apart by identity, since init registers this one listener on all of
	 * them.
	 */
	@Override
	public void onClick(View v)
	{
		if (selectFolderBtn == v)
		{
			pickFolder();
		}
		else if (searchButton == v)
		{
			// Stores the charset before searching so that initCharsetSpinner can restore the same
			// selection next time.
			PrefUtil.putString(activity, "SEARCH_TEXTOPEN_CHARSET", charsetValue);
			startSearch();
		}
		else if (addExtBtn == v)
		{
			showAddExtensionDialog(activity);
		}
	}

	/**
	 * Queues focus for the keyword field; onResume does the same.
	 */
	public void onStart()
	{
		focusInputLater(keywordInput);
	}

	public void init(SearchActivity activity)
	{
		this.activity = activity;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lightMode = ThemeUtil.isLightTheme(activity);
		
		keywordInput = (EditText) this.activity.findViewById(R.id.stringInputEdit);
		searchButton = (ImageButton) this.activity.findViewById(R.id.stringSearchBtn);
		searchButton.setOnClickListener(this);
		folderPathTv = (TextView) this.activity.findViewById(R.id.selectFolderTv);
		selectFolderBtn = (Button) this.activity.findViewById(R.id.selectFolderBtn);
		selectFolderBtn.setOnClickListener(this);
		dirListLayout = (LinearLayout) this.activity.findViewById(R.id.dirList);
		addExtBtn = (Button) this.activity.findViewById(R.id.addExtBtn);
		addExtBtn.setOnClickListener(this);
		extListLayout = (LinearLayout) this.activity.findViewById(R.id.extList);
		regularExpChk = (CheckBox) this.activity.findViewById(R.id.regularExpChk);
		ignoreCaseChk = (CheckBox) this.activity.findViewById(R.id.ignoreCaseChk);
		includeSubFolderChk = (CheckBox) this.activity.findViewById(R.id.includeSubFolderCk);
		charsetSpinner = (Spinner) this.activity.findViewById(R.id.charsetSpinner);
		
		// Each remove icon carries its folder path as its view tag, set in populateList.
		// List.remove returns false for a path that is not in the list, so nothing is redrawn or
		// saved in that case.
		dirRemoveListener = new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v)
			{
				String fpath = (String) v.getTag();
				if (settings.includeList.remove(fpath))
				{
					refreshDirList();
					// save settings for search
					SearchSettingsStore.save(SearchFormController.this.activity, settings);
				}
			}
		};
		// Works like dirRemoveListener, but on the extension list; the tag is the raw stored
		// string, including "*" or "?".
		extRemoveListener = new View.OnClickListener()
		{
			/**
			 * Called when a view has been clicked.
			 * 
			 * @param v
			 *            The view that was clicked.
			 */
			@Override
			public void onClick(View v)
			{
				String extStr = (String) v.getTag();
				if (settings.excludeList.remove(extStr))
				{
					refreshExtList();
					// save settings for search
					SearchSettingsStore.save(SearchFormController.this.activity, settings);
				}
			}
		};
		
		// initialize charset spinner
		initCharsetSpinner();
		// load saved settings
		loadSettings();
	}

	/**
	 * Lets the user add an extension in one of three ways: typed into the field and accepted with
	 * OK, or added as "*" or "?" through the two extra buttons. The extra buttons dismiss the
	 * dialog themselves, since they are not dialog buttons.
	 */
	private void showAddExtensionDialog(Context context)
	{
		AlertDialog.Builder builder = new RoundCornerAlertBuilder(context);
		builder.setTitle(R.string.add_extension);
		if (lightMode)
		{
			builder.setIcon(DialogUtil.getDialogIcon(2));
		}
		else
		{
			builder.setIcon(DialogUtil.getDialogIcon(0));
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View innerView = inflater.inflate(R.layout.alertdialog_fourbutton, null);
		final EditText inputEdit = (EditText) innerView.findViewById(R.id.inputEdit);
		inputEdit.setSingleLine();
		inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		TextView explainText = (TextView) innerView.findViewById(R.id.explainTv);
		explainText.setText(context.getString(R.string.input_file_extension) + "(" + context.getString(R.string.except_dot) + ")");
		explainText.setTextSize(15.0f);
		builder.setView(innerView);
		builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					String extStr = inputEdit.getText().toString();
					// An empty entry is ignored, and the dialog still closes through the positive
					// button.
					if (extStr != null && extStr.length() > 0)
					{
						addExtension(extStr);
						activity.hideKeyboard(inputEdit);
					}
				}
				catch (Exception e)
				{
					LogUtil.logException(e);
				}
			}
		});
		builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				try
				{
					activity.hideKeyboard(inputEdit);
				}
				catch (Exception e)
				{
					LogUtil.logException(e);
				}
			}
		});
		final AlertDialog dialog = builder.show();
		builder.setNegativeButton(R.string.cancel_btn, null);
		dialog.setCancelable(true);
		// Back or outside-touch cancellation does not reach the negative button, so the keyboard
		// is also hidden here.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				try
				{
					activity.hideKeyboard(inputEdit);
				}
				catch (Exception e)
				{
					LogUtil.logException(e);
				}
			}
		});
		Button b = (Button) innerView.findViewById(R.id.allExtBtn);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addExtension("*");
				activity.hideKeyboard(inputEdit);
				dialog.dismiss();
			}
		});
		b = (Button) innerView.findViewById(R.id.noExtBtn);
		b.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addExtension("?");
				activity.hideKeyboard(inputEdit);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Adds an extension unless it is already listed, comparing without case: adding "TXT" when
	 * "txt" exists returns early without a save. A new entry causes the list to be re-sorted and
	 * redrawn, then saved.
	 */
	private void addExtension(String extStr)
	{
		if (extStr != null && extStr.length() > 0)
		{
			// check duplicated extension
			for (String ext : settings.excludeList)
			{
				if (ext.equalsIgnoreCase(extStr))
				{
					return;
				}
			}
			settings.excludeList.add(extStr);
			refreshExtList();
			// save settings
			SearchSettingsStore.save(activity, settings);
		}
	}

	/**
	 * Checks the form in this order: keyword length, then persisting the form, then a non-empty
	 * folder list and a non-empty extension list. Settings are saved even when a later check stops
	 * the search.
	 */
	private void startSearch()
	{
		String searchStr = keywordInput.getEditableText().toString();
		// require at least two characters
		if (searchStr.length() < 2)
		{
			ToastUtil.show(activity, activity.getString(R.string.search_msg_enter_over_twochar), 1);
			return;
		}
		// hide ime
		activity.hideKeyboard(keywordInput);
		// save search settings
		saveSettings();
		SearchSettingsStore.save(activity, settings);

		if (settings.includeList.size() == 0)
		{
			ToastUtil.show(activity, "⚠️ " + activity.getString(R.string.search_no_target_dir), 1);
			return;
		}
		if (settings.excludeList.size() == 0)
		{
			ToastUtil.show(activity, "⚠️ " + activity.getString(R.string.search_no_target_ext), 1);
			return;
		}

		String storageFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
		String searchFolder = storageFolder;
		if (settings.includeList.size() > 0)
		{
			// Only the first folder in the list is used as the search target. pickFolder keeps the
			// list at one entry.
			searchFolder = settings.includeList.get(0);
		}

		// start full text search
		Intent i = new Intent(activity, TextSearchOnLocalFileActivity2.class);
		i.putExtra("is_lightmode", lightMode);
		i.setAction(FullSearchService.Command.TEXT_SEARCH.getAction());
		i.putExtra(FullSearchService.ExtraKey.SEARCH_WORD.getKey(), searchStr);
		i.putExtra(FullSearchService.ExtraKey.TARGET_FOLDER.getKey(), searchFolder);
		i.putExtra(FullSearchService.ExtraKey.ALL_STORAGE_SEARCH.getKey(), false);
		// The settings fields map to the options as follows: showFiles holds include-subfolders,
		// showHiddenFiles holds regular-expression and showFolders holds ignore-case. These match
		// the checkbox bindings in loadSettings and saveSettings.
		i.putExtra(FullSearchService.ExtraKey.INCLUDE_SUBFOLDER.getKey(), settings.showFiles);
		i.putExtra(FullSearchService.ExtraKey.USE_REGULAR_EXP.getKey(), settings.showHiddenFiles);
		i.putExtra(FullSearchService.ExtraKey.IGNORE_CASE.getKey(), settings.showFolders);
		i.putExtra(FullSearchService.ExtraKey.ALL_FILE_EXT.getKey(), false);
		// The extension list, including any "*" or "?" entry, is passed as the set of file
		// extensions to search.
		i.putStringArrayListExtra(FullSearchService.ExtraKey.FILE_EXTS.getKey(), settings.excludeList);
		i.putExtra(FullSearchService.ExtraKey.CHARSET_TEXTOPEN.getKey(), charsetValue);
		activity.startActivity(i);
	}

	private void refreshDirList()
	{
		this.populateList(dirListLayout, settings.includeList, dirRemoveListener);
	}

	private void refreshExtList()
	{
		this.populateList(extListLayout, settings.excludeList, extRemoveListener);
	}

	/**
	 * Sorts the given list in place without case, so the order stored in settings changes too. It
	 * then rebuilds the layout with one row per entry. "*" and "?" are shown as localized labels
	 * instead of their literal text.
	 */
	@SuppressLint("InflateParams")
	public void populateList(LinearLayout layout, ArrayList<String> list, View.OnClickListener btnListener)
	{
		layout.removeAllViews();
		Collections.sort(list, new Comparator<String>()
		{
			public int compareNames(String string1, String string2)
			{
				return string1.compareToIgnoreCase(string2);
			}

			@Override
			public int compare(String lhs, String rhs)
			{
				return compareNames(lhs, rhs);
			}
		});
		for (String s : list)
		{
			ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.string_search_list_dir, null);
			TextView tv = (TextView) parent.findViewById(R.id.textview);
			ImageView removeButton = (ImageView) parent.findViewById(R.id.deletebtn);
			if (lightMode)
			{
				removeButton.setImageResource(R.drawable.delete_gray_circle_36);
			}
			if (s.equals("*"))
			{
				tv.setText(R.string.all_extension);
			}
			else if (s.equals("?"))
			{
				tv.setText(R.string.no_extension);
			}
			else
			{
				tv.setText(s);
			}
			removeButton.setOnClickListener(btnListener);
			// The tag carries the exact list string back to the remove listener, which removes
			// that entry by equality.
			removeButton.setTag(s);
			layout.addView(parent);
		}
	}

	// save settings
	public void persistSettings()
	{
		if (this.settings != null)
		{
			saveSettings();
			SearchSettingsStore.save(activity, this.settings);
		}
	}

	/**
	 * Loads the stored settings and fills the form from them. If no folder is stored, the external
	 * storage root is added in memory only; it is not saved until a later save. The folder is
	 * shown through folderPathTv, using the first list entry, and only the extension list is
	 * rendered as rows.
	 */
	private void loadSettings()
	{
		this.settings = SearchSettingsStore.load(activity);
		if (this.settings.includeList.size() == 0)
		{
			String rootFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			this.settings.includeList.add(rootFolder);
		}
		this.regularExpChk.setChecked(this.settings.showHiddenFiles);
		this.ignoreCaseChk.setChecked(this.settings.showFolders);
		this.includeSubFolderChk.setChecked(this.settings.showFiles);
		this.keywordInput.setText(this.settings.searchText);
		folderPathTv.setText(settings.includeList.get(0));
		// Selection is set so that a TextView configured for marquee can scroll a long path.
		folderPathTv.setSelected(true);
		refreshExtList();
	}

	/**
	 * Copies the UI state into settings without writing to the store; callers save it afterwards.
	 */
	private void saveSettings()
	{
		if (this.settings != null)
		{
			this.settings.showHiddenFiles = this.regularExpChk.isChecked();
			this.settings.showFolders = this.ignoreCaseChk.isChecked();
			this.settings.showFiles = this.includeSubFolderChk.isChecked();
			this.settings.searchText = this.keywordInput.getText().toString();
		}
	}

	/**
	 * Opens the folder browser at the shown path. If that path is not an existing directory, it
	 * shows a toast and starts from the parent folder if that exists, otherwise from the external
	 * storage root.
	 */
	private void pickFolder()
	{
		String strPath = folderPathTv.getText().toString();
		if (strPath == null || strPath.length() == 0)
			return;

		String rootPath;
		File f = new File(strPath);
		if (f.exists() && f.isDirectory())
		{
			rootPath = strPath;
		}
		else
		{
			String errMsg = String.format(activity.getString(R.string.msg_noexist_folder), strPath);
			ToastUtil.show(activity, errMsg, Toast.LENGTH_SHORT);
			File parentFile = f.getParentFile();
			if (parentFile.exists() && parentFile.isDirectory())
			{
				rootPath = parentFile.getAbsolutePath();
			}
			else
			{
				rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}

		CmdBrowserDialog.showDialog(activity, activity.getString(R.string.search_search_folder), rootPath, 4, "", false, new ResultCallback2()
		{
			@Override
			public void run(Object result)
			{
				run((String[]) result);
			}

			// A selection replaces the whole folder list with the first chosen path and saves it
			// at once.
			public void run(String[] selectedFiles)
			{
				if (selectedFiles != null && selectedFiles.length >= 1)
				{
					folderPathTv.setText(selectedFiles[0]);
					folderPathTv.setSelected(true);
					settings.includeList.clear();
					settings.includeList.add(selectedFiles[0]);

					// save settings
					SearchSettingsStore.save(activity, settings);
				}
			}
		});
	}

	/**
	 * Fills the charset spinner from two parallel resource arrays, one of labels and one of
	 * values, matched by index. Each label's parenthesized tail is drawn smaller. A label that
	 * contains the default charset, compared in uppercase, also gets a background highlight. The
	 * stored charset value is then selected if it matches a value case-insensitively.
	 */
	private void initCharsetSpinner()
	{
		charsetExplainTv = (TextView) activity.findViewById(R.id.charsetExpTv);
		charsetSpinner = (Spinner) activity.findViewById(R.id.charsetSpinner);

		charsetExplainTv.setText(String.format(activity.getString(R.string.msg_character_set_for_textopen_search), activity.getString(R.string.label_auto_detect)));
		charsetValue = PrefUtil.getString(activity, "SEARCH_TEXTOPEN_CHARSET", "");
		String[] charsetEntry = activity.getResources().getStringArray(R.array.CharcterSet_open);
		// This local array shadows the charsetValue field, so the field is reached through this.
		// further down.
		String[] charsetValue = activity.getResources().getStringArray(R.array.CharcterSet_open_values);
		this.charsetValues = Arrays.asList(charsetValue);
		String charset = CharsetUtil.getDefaultCharset();
		if (StringUtil.isNotEmpty(charset))
		{
			charset = charset.toUpperCase();
		}
		CharSequence[] charsets = new CharSequence[charsetEntry.length];
		for (int i = 0; i < charsetEntry.length; i++)
		{
			SpannableStringBuilder ssb = new SpannableStringBuilder(charsetEntry[i]);
			// Example for the label "ABC (XYZ)": fromIdx is 4, so the 10dp size span covers
			// indices 4 to 9. On a charset match, lastIndexOf gives 8, and the highlight covers
			// indices 5 to 8, which is the text inside the brackets.
			int fromIdx = charsetEntry[i].indexOf("(");
			// A label that starts with "(" or has none gets no spans, because the check requires
			// fromIdx > 0.
			if (fromIdx > 0)
			{
				int toEnd = charsetEntry[i].length();
				AbsoluteSizeSpan ss = new AbsoluteSizeSpan((int) DensityUtil.dpToPx(activity, 10));
				ssb.setSpan(ss, fromIdx, toEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				if (StringUtil.isNotEmpty(charset) && charsetEntry[i].toUpperCase().contains(charset))
				{
					int lastindex = charsetEntry[i].lastIndexOf(")");
					if (lastindex > 0 && lastindex > fromIdx)
					{
						// The OR turns on the 0x90 bits of the alpha byte in the ARGB colour, so
						// the highlight is at least partly opaque even if the stored colour has
						// alpha 0.
						int highlightColor = 0x90000000 | ViewerSettings.getInstance().highlightColor;
						BackgroundColorSpan bgSpan = new BackgroundColorSpan(highlightColor);
						ssb.setSpan(bgSpan, fromIdx + 1, lastindex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			charsets[i] = ssb;
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, charsets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		charsetSpinner.setAdapter(adapter);
		// set selection
		if (StringUtil.isNotEmpty(this.charsetValue))
		{
			for (int k = 0; k < charsetValue.length; k++)
			{
				if (charsetValue[k].equalsIgnoreCase(this.charsetValue))
				{
					this.charsetIndex = k;
					charsetSpinner.setSelection(k);
					break;
				}
			}
		}
		charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The spinner reports its initial selection when laid out. Because charsetIndex
				// already equals that position, the restored value is not overwritten.
				if (charsetIndex != position)
				{
					charsetIndex = position;
					// Position 0 is mapped to "" rather than to its resource value.
					if (position == 0)
					{
						SearchFormController.this.charsetValue = "";
					}
					else
					{
						SearchFormController.this.charsetValue = charsetValues.get(position);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * Requests focus on the given input once it has been laid out.
	 * 
	 * @param v
	 */
	private void focusInputLater(final EditText v)
	{
		if (v != null)
		{
			// Posting delays the focus request until the view has been attached and laid out. The
			// alive check skips the request if the activity has finished by the time it runs.
			v.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (ActivityUtils.isActivityAlive(activity))
					{
						v.requestFocus();
					}
				}
			});
		}
	}

	public void onResume()
	{
		focusInputLater(keywordInput);
	}
}
