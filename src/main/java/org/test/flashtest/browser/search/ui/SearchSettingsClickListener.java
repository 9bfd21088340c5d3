/*
 * Handles both buttons of the settings dialog built in showSettingsDialog, and only OK has an
 * effect. It copies the dialog controls into the page's shared searchOptions, converting size
 * limits from KB to bytes, then queues a SaveSearchSettingsRunnable on ImageViewerApp's task queue
 * so the same choices persist.
 */
package org.test.flashtest.browser.search.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.util.LogUtil;

class SearchSettingsClickListener implements DialogInterface.OnClickListener {

    final SearchMediaFilePage page;
    final CheckBox allStorageChk;
    final CheckBox includeSubFolderChk;
    final RadioGroup targetGroup;
    final RadioGroup searchPartGroup;
    final CheckBox fileSizeLimitChk;
    final EditText minFileSizeEd;
    final EditText maxFileSizeEd;
    final Spinner typeSpinner;

    /**
     * Argument order must match the call in showSettingsDialog: all-storage box, subfolder box,
     * target group, match group, size-limit box, minimum, maximum, type spinner.
     */
    SearchSettingsClickListener(SearchMediaFilePage searchPage,
            CheckBox checkBox, CheckBox checkBox2, RadioGroup radioGroup,
            RadioGroup radioGroup2, CheckBox checkBox3, EditText editText, EditText editText2, Spinner spinner) {
        this.page = searchPage;
        this.allStorageChk = checkBox;
        this.includeSubFolderChk = checkBox2;
        this.targetGroup = radioGroup;
        this.searchPartGroup = radioGroup2;
        this.fileSizeLimitChk = checkBox3;
        this.minFileSizeEd = editText;
        this.maxFileSizeEd = editText2;
        this.typeSpinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel changes nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.page.searchOptions.allStorages = this.allStorageChk.isChecked();
            this.page.searchOptions.searchSubfolders = this.includeSubFolderChk.isChecked();
            // If no target button is checked, getCheckedRadioButtonId returns -1 and includeFiles
            // and includeFolders keep their old values; the same holds for matchMode below.
            int targetId = this.targetGroup.getCheckedRadioButtonId();
            if (targetId == R.id.allRB) {
                this.page.searchOptions.includeFiles = true;
                this.page.searchOptions.includeFolders = true;
            } else if (targetId == R.id.fileRB) {
                this.page.searchOptions.includeFiles = true;
                this.page.searchOptions.includeFolders = false;
            } else if (targetId == R.id.folderRB) {
                this.page.searchOptions.includeFiles = false;
                this.page.searchOptions.includeFolders = true;
            }
            int searchPartId = this.searchPartGroup.getCheckedRadioButtonId();
            if (searchPartId == R.id.beginRB) {
                this.page.searchOptions.matchMode = FileSearcher.MatchMode.BEGIN;
            } else if (searchPartId == R.id.containsRB) {
                this.page.searchOptions.matchMode = FileSearcher.MatchMode.CONTAINS;
            } else if (searchPartId == R.id.endRB) {
                this.page.searchOptions.matchMode = FileSearcher.MatchMode.END;
            }
            boolean useFileSizeLimit = this.fileSizeLimitChk.isChecked();
            int minSize = 0;
            int maxSize = 0;
            // Empty or unparsable text leaves that bound at 0; a parse failure is only logged.
            if (useFileSizeLimit) {
                String minStr = this.minFileSizeEd.getText().toString().trim();
                if (minStr.length() > 0) {
                    try {
                        minSize = Integer.parseInt(minStr);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                String maxStr = this.maxFileSizeEd.getText().toString().trim();
                if (maxStr.length() > 0) {
                    try {
                        maxSize = Integer.parseInt(maxStr);
                    } catch (Exception e2) {
                        LogUtil.e(e2);
                    }
                }
                // Bytes are computed in long, so a large KB value does not overflow int: 3,000,000
                // KB becomes 3,072,000,000 bytes.
                if (minSize > 0) {
                    page.searchOptions.minSize = minSize * 1024L; // kbyte -> byte
                } else {
                    page.searchOptions.minSize = 0;
                }

                // The comparison uses the raw KB values. A maximum not above the minimum clears
                // both, meaning no size limit: min 500 and max 100 give 0 and 0, while min 100 and
                // max 500 give 102400 and 512000 bytes. An empty maximum keeps only the minimum.
                if (maxSize > 0) {
                    if (maxSize > minSize) {
                        page.searchOptions.maxSize = maxSize * 1024L;
                    } else {
                        page.searchOptions.maxSize = 0;
                        this.page.searchOptions.minSize = 0;
                    }
                } else {
                    page.searchOptions.maxSize = 0;
                }
            } else {
                page.searchOptions.minSize = 0;
                this.page.searchOptions.maxSize = 0;
            }
            // getSelectedItemPosition returns -1 (AdapterView.INVALID_POSITION) when nothing is
            // selected, and fileType is then left as it was.
            if (this.typeSpinner.getSelectedItemPosition() != -1) {
                page.searchOptions.fileType = this.page.activity
                        .spinnerIndexToType(this.typeSpinner.getSelectedItemPosition());
            }
            // The raw KB values are handed on, not the byte values, and they are saved even when
            // the pair was cleared above; loadSearchOptions reapplies the same check.
            ImageViewerApp.getTaskQueue().execute(new SaveSearchSettingsRunnable(this, useFileSizeLimit, minSize, maxSize));
        }
    }
}
