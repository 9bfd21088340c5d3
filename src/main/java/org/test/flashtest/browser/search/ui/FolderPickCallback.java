/*
 * Takes the folder picker's result: the first path becomes searchOptions.rootFolder and its
 * absolute path is written to the picker's folder text view; a null or empty array changes
 * nothing, and run(Object) only casts to String[].
 */
package org.test.flashtest.browser.search.ui;

import java.io.File;

import dialog.ResultCallback2;

class FolderPickCallback extends ResultCallback2 {

    final SelectFolderClickListener picker;

    FolderPickCallback(SelectFolderClickListener picker) {
        this.picker = picker;
    }

    public void run(String[] selectedPaths) {
        if (selectedPaths != null && selectedPaths.length >= 1) {
            this.picker.page.searchOptions.rootFolder = new File(selectedPaths[0]);
            SelectFolderClickListener listener = this.picker;
            listener.folderPathTv.setText(listener.page.searchOptions.rootFolder.getAbsolutePath());
        }
    }

    @Override
    public void run(Object p) {
        run((String[]) p);
    }
}
