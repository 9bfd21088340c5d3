/*
 * Shows a dialog for text-search options (search text, whole storage or one folder, subfolders,
 * file extensions as removable chips, and the charset used to open text) and hands them to a
 * SearchListener. Static fields keep the last choices for later dialogs in the same process:
 * onCreateDialog loads them into the widgets and startSearch writes them back before it calls the
 * listener. The caller should set the listener on the fragment that newInstance returns, because
 * the search and cancel paths do nothing while it is null. The listener is cleared after a search
 * or a Back press, so each of those reports only once.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.encoding.EncodingUtil;

import prefs.AppPrefs;
import dialog.ResultCallback2;

public class SearchOptionDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "a";

    /**
     * Static so that the next dialog opens with the previous text, scope, extensions and folder;
     * startSearch writes these and onCreateDialog reads them.
     */
    private static String lastSearchText = "";
    private static boolean allStorageSearch = true;
    private static boolean includeSubFolder = true;
    private static boolean allExtensions = false;
    private static boolean caseSensitive = false;
    private static String lastFolderPath = "";
    /**
     * Raw list of extension strings, rebuilt from the chips in chip order on each search and
     * passed as the same object to the listener; onCreateDialog puts "txt" in it when it is empty.
     */
    private static ArrayList selectedExtensions = new ArrayList();   // selected extensions

    private EditText searchInputEd;
    private CheckBox allStorageChk;
    private CheckBox includeSubFolderChk;
    private TextView folderTv;
    private Button selectFolderBtn;
    private EditText extensionEd;
    private CheckBox allExtensionChk;
    private FlexboxLayout selectedExtFlexBox;

    // text open encoding
    private Spinner charsetSpinner;
    private TextView charsetExpTv;
    /**
     * Empty string stands for the first spinner entry; any other value is the entry of
     * charsetValues at charsetIndex.
     */
    private String charset = "";
    private int charsetIndex = 0;
    /**
     * Parallel to the spinner's display list: position i in the spinner maps to element i here.
     */
    private List charsetValues = new ArrayList();

    private SearchListener searchListener;

    /**
     * Adds an extension chip with a delete icon unless it is already present.
     */
    private void addExtensionChip(String ext) {
        // Null or empty input is ignored; the text is lowercased, so "TXT" and "txt" count as the
        // same chip.
        if (!TextUtils.isEmpty(ext)) {
            String extStr = ext.toLowerCase();
            //check for duplication
            for (int i = 0; i < selectedExtFlexBox.getChildCount(); i++) {
                TextView captionTv = (TextView) selectedExtFlexBox.getChildAt(i).findViewById(R.id.captionTv);
                if (extStr.equals(captionTv.getText().toString()))
                    return;
            }

            // Inflated without a parent, so the layout params are built below and passed to
            // addView.
            final View chip = LayoutInflater.from(getContext()).inflate(R.layout.search_text_file_option_ext_flexbox, null);
            ImageView removeIv = (ImageView) chip.findViewById(R.id.removeIv);
            TextView captionTv = (TextView) chip.findViewById(R.id.captionTv);
            captionTv.setText(extStr);
            // the delete icon for removing a chip
            removeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes only the view; selectedExtensions is rebuilt from whatever chips
                    // remain when startSearch runs.
                    selectedExtFlexBox.removeView(chip);
                }
            });

            // Both margins are 10 dp converted to pixels, giving space to the left of and above
            // each chip.
            int marginLeft = (int) ScreenUtil.convertDpToPixel(getContext(), 10f);
            int marginTop = (int) ScreenUtil.convertDpToPixel(getContext(), 10f);
            FlexboxLayoutManager.LayoutParams lp = new FlexboxLayoutManager.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT,
                    FlexboxLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(marginLeft, marginTop, 0, 0);
            selectedExtFlexBox.addView(chip, lp);
        }

    }

    /**
     * Loads the saved charset, builds styled labels for the spinner, selects the saved entry and
     * installs a listener that keeps charset and charsetIndex in step with the selection.
     */
    private void setupCharsetSpinner() {
        charset = AppPrefs.getStringOr(getContext(), "SEARCH_TEXTOPEN_CHARSET", "");
        String[] charSetList = getResources().getStringArray(R.array.CharcterSet_open);
        String[] setValues = getResources().getStringArray(R.array.CharcterSet_open_values);
        charsetValues = Arrays.asList(setValues);

        String localCodeName = EncodingUtil.getLocalMimeName();
        if (StringUtils.isNotNull(localCodeName)) {
            localCodeName = localCodeName.toUpperCase();
        }

        CharSequence[] charSeqArr = new CharSequence[charSetList.length];
        for (int i = 0; i < charSetList.length; i++) {
            SpannableStringBuilder sbuilder = new SpannableStringBuilder(charSetList[i]);
            // Only a "(" after the first character counts; from there to the end of the label the
            // text is drawn at the smaller 10 dp size.
            int targetPosition = charSetList[i].indexOf("(");
            if (targetPosition > 0) {
                int textSize = (int) ScreenUtil.convertDpToPixel(getContext(), 10f);
                int length = charSetList[i].length();
                AbsoluteSizeSpan span = new AbsoluteSizeSpan(textSize);
                int flag = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
                sbuilder.setSpan(span, targetPosition, length, flag);
                //highlight the local charset
                if (StringUtils.isNotNull(localCodeName)) {
                    // When the uppercased label contains the local encoding name, the text between
                    // "(" and the last ")" gets a background span. For a label "Name (X)", "(" is
                    // at 5 and ")" at 7, so the span covers index 6 only, the "X".
                    if (charSetList[i].toUpperCase().contains(localCodeName)) {
                        int start = charSetList[i].lastIndexOf(")");
                        if (start > 0 && start > targetPosition) {
                            BackgroundColorSpan bgSpan = new BackgroundColorSpan(0x905e7ce8);
                            sbuilder.setSpan(bgSpan, targetPosition + 1, start, flag);
                        }
                    }
                }
            }
            charSeqArr[i] = sbuilder;
        }
        ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, charSeqArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        charsetSpinner.setAdapter(adapter);

        // The saved value is matched case-insensitively against the values array; with no match
        // the spinner stays at position 0 and charsetIndex stays 0.
        if (StringUtils.isNotNull(charset)) {
            for (int i = 0; i < setValues.length; i++) {
                if (setValues[i].equalsIgnoreCase(charset)) {
                    charsetIndex = i;
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
        }

        charsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The guard skips the callback that repeats the current position, such as the one
                // after setSelection during setup, so charset is only rewritten on a real change.
                if (charsetIndex != position) {
                    charsetIndex = position;
                    // Entry 0 is stored as an empty charset instead of its array value.
                    if (position == 0) {
                        charset = "";
                    } else {
                        charset = (String) charsetValues.get(position);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void startSearch() {
        // Without a listener nothing is saved or reported.
        if (searchListener != null) {
            KeyboardUtil.hideKeyBoard(getContext(), searchInputEd);

            String folderPath = folderTv.getText().toString();
            // An empty folder path forces whole-storage search, and this is read back into
            // allStorageSearch a few lines below.
            if (TextUtils.isEmpty(folderPath)) {
                allStorageChk.setChecked(true);
            }
            // Stored even when empty, so the next dialog opens with the same folder text.
            lastFolderPath = folderPath;

            allStorageSearch = allStorageChk.isChecked();
            includeSubFolder = includeSubFolderChk.isChecked();
            allExtensions = allExtensionChk.isChecked();
            // Persisted on every search, including the empty value of entry 0.
            AppPrefs.setStringPref(getContext(), "SEARCH_TEXTOPEN_CHARSET", charset);
            //get extension list
            selectedExtensions.clear();
            for (int i = 0; i < selectedExtFlexBox.getChildCount(); i++) {
                TextView captionTv = (TextView) selectedExtFlexBox.getChildAt(i).findViewById(R.id.captionTv);
                String ext = captionTv.getText().toString();
                if (StringUtils.isNotNull(ext) && !selectedExtensions.contains(ext)) {
                    selectedExtensions.add(ext);
                }
            }
            // When extensions are limited but no chip is left, "txt" is used, so the listener
            // never gets an empty list in that mode.
            if (!allExtensions && selectedExtensions.size() == 0) {
                selectedExtensions.add("txt");
            }

            String searchText = searchInputEd.getText().toString();
            lastSearchText = searchText;

            // With all extensions checked the list argument is null; otherwise it is the static
            // selectedExtensions.
            if (allExtensions) {
                searchListener.onSearchRequested(searchText, folderPath, allStorageSearch, includeSubFolder, caseSensitive, true, null, charset);
            } else {
                searchListener.onSearchRequested(searchText, folderPath, allStorageSearch, includeSubFolder, caseSensitive, false, selectedExtensions, charset);
            }
            // Cleared so that later cancel or Back callbacks and any second startSearch call do
            // not report again.
            searchListener = null;
        }
    }

    /**
     * Creates the fragment with an empty arguments bundle and shows it at once through the
     * activity's support fragment manager; the caller then attaches a listener to the returned
     * instance.
     */
    public static SearchOptionDialog newInstance(AppCompatActivity parent) {
        Bundle b = new Bundle();
        SearchOptionDialog fragment = new SearchOptionDialog();
        fragment.setArguments(b);
        fragment.show(parent.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        if (selectFolderBtn == v) {
            String path = folderTv.getText().toString();
            // The folder browser starts at the current folder, or at the external storage root
            // when none is set.
            if (TextUtils.isEmpty(path)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            CmdBrowserDialog.createDialog(getContext(), getString(R.string.select_folder), path, 4, "", false, new ResultCallback2() {
                @Override
                public void run(Object result) {
                    // The browser result is read as a String array whose first element is the
                    // chosen path; picking a folder turns whole-storage search off.
                    String[] arr = (String[]) result;
                    if (arr != null && arr.length >= 1) {
                        if (StringUtils.isNotNull(arr[0])) {
                            folderTv.setText(arr[0]);
                            allStorageChk.setChecked(false);
                        }
                    }
                }
            });
        } else if (allStorageChk == v) {
            // Checking whole-storage clears the folder text; unchecking it with no folder fills in
            // the external storage root so a folder is always shown.
            if (allStorageChk.isChecked()) {
                folderTv.setText("");
            } else if (TextUtils.isEmpty(folderTv.getText().toString())) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                folderTv.setText(path);
            }
        } else if (allExtensionChk == v) {
            // The extension field is disabled, but existing chips stay; startSearch ignores them
            // and passes null while this box is checked.
            if (allExtensionChk.isChecked()) {
                extensionEd.setEnabled(false);
                ToastUtil.show(getContext(), R.string.text_search_all_extension_select_msg, Toast.LENGTH_SHORT);
            } else {
                extensionEd.setEnabled(true);
            }
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.search_text_file_option_fragment, null);
        allStorageChk = (CheckBox) dialogView.findViewById(R.id.allStorageSearchChk);
        searchInputEd = (EditText) dialogView.findViewById(R.id.inputEd);
        includeSubFolderChk = (CheckBox) dialogView.findViewById(R.id.includeSubFolderCk);
        folderTv = (TextView) dialogView.findViewById(R.id.selectFolderTv);
        selectFolderBtn = (Button) dialogView.findViewById(R.id.selectFolderBtn);
        extensionEd = (EditText) dialogView.findViewById(R.id.extensionEd);
        allExtensionChk = (CheckBox) dialogView.findViewById(R.id.allExtensionChk);
        selectedExtFlexBox = (FlexboxLayout) dialogView.findViewById(R.id.selectedExtFlexBox);
        charsetExpTv = (TextView) dialogView.findViewById(R.id.charsetExpTv);
        charsetSpinner = (Spinner) dialogView.findViewById(R.id.charsetSpinner);

        String msg = getString(R.string.msg_character_set_for_textopen_search);
        msg = String.format(msg, getString(R.string.label_auto_detect));
        charsetExpTv.setText(msg);

        selectFolderBtn.setOnClickListener(this);
        allExtensionChk.setOnClickListener(this);
        allStorageChk.setOnClickListener(this);

        // Widgets are filled from the static fields before any listener could change them.
        allStorageChk.setChecked(allStorageSearch);
        includeSubFolderChk.setChecked(includeSubFolder);
        allExtensionChk.setChecked(allExtensions);
        if (allExtensionChk.isChecked()) {
            extensionEd.setEnabled(false);
        } else {
            extensionEd.setEnabled(true);
        }
        folderTv.setText(lastFolderPath);

        extensionEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done adds a chip only while fewer than 5 exist; at the limit the typed text is
                // left in the field. One leading dot is stripped, so ".TXT" becomes "TXT" and then
                // the chip "txt".
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (selectedExtFlexBox.getChildCount() < 5) {
                        String ext = extensionEd.getText().toString().trim();
                        //remove a preceding dot
                        if (ext.startsWith(".")) {
                            ext = ext.substring(1);
                        }
                        if (StringUtils.isNotNull(ext)) {
                            addExtensionChip(ext);
                        }
                        extensionEd.setText("");
                    }
                    // Done is reported as handled even when no chip was added, so it does not fall
                    // through to the default action.
                    handled = true;
                }
                return handled;
            }
        });


        searchInputEd.setText(lastSearchText);
        // Puts the cursor at the end of the restored text.
        if (StringUtils.isNotNull(lastSearchText)) {
            searchInputEd.setSelection(searchInputEd.length());
        }
        searchInputEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key runs the same path as the positive button, then closes the dialog
                // itself; every editor action is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch();
                    dismiss();
                }
                return true;
            }
        });

        // The keyboard is requested 100 ms later rather than during dialog creation.
        searchInputEd.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtil.showKeyBoard(getContext(), searchInputEd, true);
            }
        }, 100);

        // In the dark theme the builder gets a themed wrapper so the dialog uses the dark dialog
        // style.
        ContextWrapper context;
        if (ThemeUtil.isUsingLightTheme(getActivity())) {
            context = getActivity();
        } else {
            context = new ContextThemeWrapper(getActivity(), R.style.MainActivity_Dialog_DarkTheme);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(com.dalvero.myedit.R.string.search, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startSearch();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reports cancellation but keeps the listener; it is the Back key handler
                        // that clears it.
                        if (searchListener != null)
                            searchListener.onSearchCancelled();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (searchListener != null)
                            searchListener.onSearchCancelled();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // On the key-up of Back the listener is notified and cleared, so the
                        // cancel listener that follows does not report again; returning false
                        // keeps the default Back handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if (searchListener != null) {
                                searchListener.onSearchCancelled();
                                searchListener = null;
                            }
                        }
                        return false;
                    }
                });

        // This adds "txt" to the static list itself, so the first dialog starts with a txt chip.
        if (selectedExtensions.size() == 0) {
            selectedExtensions.add("txt");
        }
        for (String ext : (ArrayList<String>) selectedExtensions) {
            addExtensionChip(ext);
        }

        // Must run after the view lookups above, since it fills charsetSpinner.
        setupCharsetSpinner();

        AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, so it ends only through its buttons, Back or
        // a search.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(dialogView);

        return dialog;
    }

    /**
     * Must be set before the user confirms or cancels, or those actions report nothing.
     */
    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    /**
     * Search listener interface.
     */
    public interface SearchListener {
        /**
         * selectedExt is null when allExtensions is true; charset is empty when the first spinner
         * entry is selected; targetPath may be empty when searchAllStorage is true.
         */
        public void onSearchRequested(String searchText, String targetPath, boolean searchAllStorage, boolean includeSubfolder, boolean matchingCase, boolean allExtensions, ArrayList<String> selectedExt, String charset);

        public void onSearchCancelled();
    }

}
