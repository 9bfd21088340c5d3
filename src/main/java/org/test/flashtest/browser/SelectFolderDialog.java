package org.test.flashtest.browser;

import android.content.Context;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;

import dialog.ResultCallback2;

/**
 * The search screen's folder picker: the folder browser dialog opened at a folder. The callback
 * gets the chosen folder's path, or null when the user cancels.
 */
class SelectFolderDialog {
    private final Context context;
    private final File folder;

    SelectFolderDialog(Context context, File folder) {
        this.context = context;
        this.folder = folder;
    }

    void show(final ResultCallback2 callback) {
        CmdBrowserDialog.createDialog(context, context.getString(R.string.select_folder), folder.getAbsolutePath(), 4, "",
                false, new ResultCallback2<String[]>() {
                    @Override
                    public void run(String[] paths) {
                        callback.run(paths != null && paths.length >= 1 ? paths[0] : null);
                    }
                });
    }
}
