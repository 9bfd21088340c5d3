package org.test.flashtest.browser.search.ui;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;

/**
 * The search settings' folder button: picks a folder in the folder browser; FolderPickCallback
 * puts it in the page's search options and in folderPathTv.
 */
class SelectFolderClickListener implements View.OnClickListener {

    final SearchMediaFilePage page;
    final TextView folderPathTv;

    SelectFolderClickListener(SearchMediaFilePage page, TextView folderPathTv) {
        this.page = page;
        this.folderPathTv = folderPathTv;
    }

    @Override
    public void onClick(View v) {
        String path = page.searchOptions.rootFolder != null ? page.searchOptions.rootFolder.getAbsolutePath()
                : Environment.getExternalStorageDirectory().getAbsolutePath();
        CmdBrowserDialog.createDialog(page.activity, page.activity.getString(R.string.select_folder), path, 4, "", false,
                new FolderPickCallback(this));
    }
}
