/*
 * Sets the folder chosen in a picker as the search root and shows its absolute path in the path
 * view.
 */
package org.test.flashtest.browser;

import java.io.File;

import dialog.ResultCallback2;

class FilePickCallback extends ResultCallback2 {
    final SearchFolderPickListener outer;

    FilePickCallback(SearchFolderPickListener outer0) {
        super();
        outer = outer0;
    }

    @Override
    public void run(Object arg1) {
        run((String[])arg1);
    }

    /**
     * Only the first entry is used; a null or empty array leaves the current search folder
     * unchanged.
     */
    public void run(String[] info) {
        if(info == null) {
            return;
        }

        if(info.length < 1) {
            return;
        }

        outer.activity.searchOptions.searchFolder = new File(info[0]);
        outer.pathView.setText(outer.activity.searchOptions.searchFolder.getAbsolutePath());
    }
}
