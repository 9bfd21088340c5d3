package org.test.flashtest.editor.hex.ui;

import android.content.DialogInterface;

import java.io.File;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.editor.hex.HexEditorActivity;

/**
 * The hex editor's recent files, newest first: picking one opens it in the editor.
 */
public class HexHistoryDialog {

    public void show(final HexEditorActivity activity, final File[] files) {
        String[] items = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            items[i] = files[i].getName() + "\n" + files[i].getParent();
        }
        new RoundCornerAlertBuilder(activity)
                .setTitle(activity.getString(R.string.history_list))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.openFile(files[which].getAbsolutePath());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
