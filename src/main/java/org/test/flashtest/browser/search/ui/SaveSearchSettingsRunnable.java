/*
 * Writes the search options just confirmed in the settings dialog to AppPrefs under the keys
 * loadSearchOptions reads, and writes nothing once the activity is gone or finishing. Size limits
 * are stored as the raw KB integers typed in the dialog, not the byte values held in
 * searchOptions.
 */
package org.test.flashtest.browser.search.ui;

import prefs.AppPrefs;

/**
 * 최신 검색 설정값을 내부 저장소에 기록
 *
 */
class SaveSearchSettingsRunnable implements Runnable {

    final SearchSettingsClickListener listener;
    final boolean fileSizeLimitUsed;
    final int minSize;
    final int maxSize;

    SaveSearchSettingsRunnable(SearchSettingsClickListener listener, boolean fileSizeLimitUsed,
            int minSize, int maxSize) {
        this.listener = listener;
        this.fileSizeLimitUsed = fileSizeLimitUsed;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    @Override
    public void run() {
        if (this.listener.page.activity != null && !this.listener.page.activity.isFinishing()) {
            AppPrefs.setBooleanPref(this.listener.page.activity,
                    "MEDIA_SEARCH_ALL_STORAGE_KEY", this.listener.allStorageChk.isChecked());
            AppPrefs.setStringPref(this.listener.page.activity, "MEDIA_SEARCH_TARGET_FOLDER_KEY",
                    this.listener.page.searchOptions.rootFolder.getAbsolutePath());
            AppPrefs.setBooleanPref(this.listener.page.activity,
                    "MEDIA_SEARCH_INCLUDE_SUBFORLDER_KEY", this.listener.page.searchOptions.searchSubfolders);
            // Encodes the file/folder scope the way loadSearchOptions decodes it: both is 0,
            // folders only is 1, files only is 2; if neither flag is set the value stays 0, which
            // reads back as both.
            int fileScopeIndex = 0;
            if (this.listener.page.searchOptions.includeFiles && this.listener.page.searchOptions.includeFolders) {
                fileScopeIndex = 0;
            } else if (this.listener.page.searchOptions.includeFiles) {
                fileScopeIndex = 2;
            } else if (this.listener.page.searchOptions.includeFolders) {
                fileScopeIndex = 1;
            }
            // matchMode is stored by ordinal and loadSearchOptions compares against ordinals, so
            // reordering FileSearcher.MatchMode would change what saved values mean.
            AppPrefs.setIntPref(this.listener.page.activity, "MEDIA_SEARCH_FILENAME_OPTION",
                    this.listener.page.searchOptions.matchMode.ordinal());
            AppPrefs.setIntPref(this.listener.page.activity, "MEDIA_SEARCH_FILE_SCOPE_KEY", fileScopeIndex);
            AppPrefs.setBooleanPref(this.listener.page.activity,
                    "MEDIA_SEARCH_USE_FILESIZE_LIMIT_KEY", this.fileSizeLimitUsed);
            // The pair is stored even when the maximum does not exceed the minimum;
            // loadSearchOptions repeats that check and turns such a pair into no limit.
            AppPrefs.setIntPref(this.listener.page.activity,
                    "MEDIA_SEARCH_FILESIZE_MIN_SIZE_KEY", this.minSize);
            AppPrefs.setIntPref(this.listener.page.activity,
                    "MEDIA_SEARCH_FILESIZE_MAX_SIZE_KEY", this.maxSize);
            // fileType goes through typeToSpinnerIndex here and back through spinnerIndexToType on
            // load.
            AppPrefs.setIntPref(this.listener.page.activity, "MEDIA_SEARCH_TYPE_KEY",
                    this.listener.page.activity.typeToSpinnerIndex(this.listener.page.searchOptions.fileType));
        }
    }
}
