/*
 * Collects local file-search options in a dialog and hands them to an OnSearchListener.
 * onCreateDialog inflates the layout and fills every control from static fields holding the
 * previous submission, so choices carry over to the next instance in the same process.
 * submitSearch reads the controls back, rewrites those static fields, converts the KB limits to
 * bytes and calls the listener, then clears it so it fires at most once. onClick keeps the "all
 * storage" checkbox and the chosen folder text in step, and setListener must be called on the
 * shown instance or a submission does nothing.
 */
package app.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import dialog.ResultCallback2;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.mediafiles.fullsearch.control.ThousandCommaEditText;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.StringUtils;

public class SearchDialogFragment extends DialogFragment implements View.OnClickListener {
	private static final String TAG = "a";

	/**
	 * Static, so shared by every instance; written only by submitSearch and read back by
	 * onCreateDialog to restore the form.
	 */
	private static String lastQuery = "";
	private static boolean lastAllStorage = true;
	private static boolean lastIncludeSubFolders = true;
	private static int lastTargetId = R.id.fileRB;
	private static int lastTextPartId = R.id.containsRB;

	private static boolean lastSizeLimitEnabled = false;
	private static int lastMinSize = 0;
	/**
	 * Both limits are kept in KB as typed, and 0 means no bound on that side.
	 */
	private static int lastMaxSize = 0;  //unit in KB

	public interface OnSearchListener {
		/**
		 * minSize and maxSize arrive in bytes, with 0 meaning no bound; caseSensitive is always
		 * passed as true by this dialog.
		 */
		void onSearch(String query, String baseDir, boolean searchAll, boolean searchSubFolder, boolean caseSensitive, boolean isFileEnabled, boolean isFolderEnabled, FileSearcher.MatchMode matchMode, long minSize, long maxSize);
	};
	
	private EditText inputEdit;
	private CheckBox includeSubFolderCheck;
	private CheckBox allStorageCheck;
	private TextView selectedFolderView;
	private Button selectFolderButton;
	private RadioGroup targetGroup;
	private RadioGroup textPartGroup;

	private CheckBox fileSizeLimitCheck;
	private ThousandCommaEditText minFileSizeEdit;
	private ThousandCommaEditText maxFileSizeEdit;

	/**
	 * Set by setListener and cleared after one delivery, so the search key and the positive button
	 * cannot both report a search.
	 */
	private OnSearchListener listener;

    /**
     * Reads the form into the static "last" fields first, then builds the listener arguments from
     * them, so what is reported and what is restored next time always match.
     */
    private void submitSearch() {
        if (listener != null) {
            String baseDir = selectedFolderView.getText().toString();
            // An empty folder forces all-storage on, and the flag is saved after that; baseDir
            // itself is still passed as an empty string.
            if (TextUtils.isEmpty(baseDir)) allStorageCheck.setChecked(true);
            lastAllStorage = allStorageCheck.isChecked();

            lastIncludeSubFolders = includeSubFolderCheck.isChecked();
            lastTargetId = targetGroup.getCheckedRadioButtonId();
            lastTextPartId = textPartGroup.getCheckedRadioButtonId();

            boolean isFolder = false;
            boolean isFile = false;
            // Any id other than the file or folder button, including -1 when nothing is checked,
            // searches both files and folders.
            int radioID = targetGroup.getCheckedRadioButtonId();
            if (radioID == R.id.fileRB) {
                isFile = true;
            } else if (radioID == R.id.folderRB) {
                isFolder = true;
            } else {
                isFolder = isFile = true;
            }

            // CONTAINS is the fallback whenever neither the begin nor the end button is checked.
            FileSearcher.MatchMode searchMode = FileSearcher.MatchMode.CONTAINS;
            radioID = textPartGroup.getCheckedRadioButtonId();
            if (radioID == R.id.beginRB) searchMode = FileSearcher.MatchMode.BEGIN;
            else if (radioID == R.id.endRB) searchMode = FileSearcher.MatchMode.END;

            lastSizeLimitEnabled = fileSizeLimitCheck.isChecked();
            int minFileLimit = minFileSizeEdit.getIntValue();
            int maxFileLimit = maxFileSizeEdit.getIntValue();

            // The limits are saved even when the size checkbox is off, so they reappear next time.
            // For example, min 100 and max 500 are kept, but min 500 and max 100 are both reset to
            // 0 instead of giving an empty range.
            if (minFileLimit > 0 && maxFileLimit > 0) {
                if (maxFileLimit >= minFileLimit) {
                    lastMaxSize = maxFileLimit;
                    lastMinSize = minFileLimit;
                } else {
                    lastMinSize = lastMaxSize = 0;
                }
            } else if (minFileLimit > 0) {
                lastMinSize = minFileLimit;
                lastMaxSize = 0;
            } else if (maxFileLimit > 0) {
                lastMinSize = 0;
                lastMaxSize = maxFileLimit;
            } else {
                lastMinSize = lastMaxSize = 0;
            }
            long minSize = 0;
            long maxSize = 0;
            // For example, 100 KB becomes 102400 bytes; the long literal keeps large KB values
            // from overflowing int arithmetic.
            if (lastSizeLimitEnabled) {
                minSize = lastMinSize * 1024L;
                maxSize = lastMaxSize * 1024L;
            }

            lastQuery = inputEdit.getText().toString();
            listener.onSearch(lastQuery, baseDir, lastAllStorage, lastIncludeSubFolders, true, isFile, isFolder, searchMode, minSize, maxSize);
            listener = null;
        }
    }

    /**
     * Shows the dialog with an empty arguments bundle; the caller must call setListener on the
     * returned instance, because the listener is held only in a field.
     */
    public static SearchDialogFragment showSearchDialog(AppCompatActivity activity) {
		Bundle b = new Bundle();
		SearchDialogFragment dialog = new SearchDialogFragment();
		dialog.setArguments(b);
		dialog.show(activity.getSupportFragmentManager(), TAG);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (selectFolderButton == v) {
			String baseFolder = selectedFolderView.getText().toString();
			// With no folder chosen yet, the folder browser opens at the external storage root.
			if (TextUtils.isEmpty(baseFolder)) {
				baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			CmdBrowserDialog.createDialog(getContext(), getString(R.string.select_folder), baseFolder, 4, "", false, new ResultCallback2() {
				@Override
				public void run(Object result) {
					run((String[]) result);
				}

				public void run(String[] result) {
					// A non-null first entry becomes the base folder and turns all-storage off, so
					// the two never disagree.
					if (result != null && result.length >= 1)
						if (StringUtils.isNotNull(result[0])) {
							selectedFolderView.setText(result[0]);
							allStorageCheck.setChecked(false);
						}
				};
			});
		} else if (allStorageCheck == v) {
			// Checking all-storage clears the folder text; unchecking it fills in the storage root
			// when empty, so a base folder is always shown.
			if (allStorageCheck.isChecked()) {
				selectedFolderView.setText("");
			} else {
				String baseFolder = selectedFolderView.getText().toString();
				if (TextUtils.isEmpty(baseFolder)) {
					baseFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
					selectedFolderView.setText(baseFolder);
				}
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater mInflater = LayoutInflater.from(getContext());

		View view = mInflater.inflate(R.layout.search_local_file_option_fragment, null);
		allStorageCheck = (CheckBox) view.findViewById(R.id.allStorageSearchChk);
		inputEdit = (EditText) view.findViewById(R.id.inputEd);
		includeSubFolderCheck = (CheckBox) view.findViewById(R.id.includeSubFolderCk);
		selectedFolderView = (TextView) view.findViewById(R.id.selectFolderTv);
		selectFolderButton = (Button) view.findViewById(R.id.selectFolderBtn);
		targetGroup = (RadioGroup) view.findViewById(R.id.targetRG);
		textPartGroup = (RadioGroup) view.findViewById(R.id.searchTextPartRG);

		fileSizeLimitCheck = view.findViewById(R.id.fileSizeLimitChk);
		minFileSizeEdit = view.findViewById(R.id.minFileSizeEd);
		maxFileSizeEdit = view.findViewById(R.id.maxFileSizeEd);

		selectFolderButton.setOnClickListener(this);
		allStorageCheck.setOnClickListener(this);
		// Restores the previous submission; 0 sizes are shown as empty fields rather than "0".
		allStorageCheck.setChecked(lastAllStorage);
		includeSubFolderCheck.setChecked(lastIncludeSubFolders);

		targetGroup.check(lastTargetId);
		textPartGroup.check(lastTextPartId);

		fileSizeLimitCheck.setChecked(lastSizeLimitEnabled);
		if (lastMinSize > 0)
			minFileSizeEdit.setText(String.valueOf(lastMinSize));
		else
			minFileSizeEdit.setText("");
		if (lastMaxSize > 0)
			maxFileSizeEdit.setText(String.valueOf(lastMaxSize));
		else
			maxFileSizeEdit.setText("");
		// The size fields are editable only while the limit checkbox is checked; the listener
		// below applies the same rule on every toggle.
		if (fileSizeLimitCheck.isChecked()) {
			minFileSizeEdit.setEnabled(true);
			maxFileSizeEdit.setEnabled(true);
		} else {
			minFileSizeEdit.setEnabled(false);
			maxFileSizeEdit.setEnabled(false);
		}

		inputEdit.setText(lastQuery);
		if (StringUtils.isNotNull(lastQuery)) {
			// Puts the cursor after the restored query so typing appends to it.
			inputEdit.setSelection(inputEdit.length());
		}
		
		inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action submits and closes; returning true consumes every other
				// editor action too.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitSearch();
					dismiss();
				}
				return true;
			}
		});
		
		fileSizeLimitCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fileSizeLimitCheck.isChecked()) {
					minFileSizeEdit.setEnabled(true);
					maxFileSizeEdit.setEnabled(true);
				} else {
					minFileSizeEdit.setEnabled(false);
					maxFileSizeEdit.setEnabled(false);
				}
			}
		});

		// The positive button submits, and AlertDialog dismisses itself after either button, so
		// the negative handler needs no code.
		Dialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(com.dalvero.myedit.R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitSearch();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();

        ((AlertDialog)dialog).setView(view);
		return dialog;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Shows the soft keyboard for the query field 100 ms after the dialog starts, instead of
		// during onStart itself.
		inputEdit.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				KeyboardUtil.showKeyBoard(getContext(), inputEdit, true);
				
			}
		}, 100);

	}
	
	public void setListener(OnSearchListener listener) {
		this.listener = listener;
	}
}
