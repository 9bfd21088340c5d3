package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.dalvero.zipperplus7v2.R;

import dialog.ResultCallback2;

/**
 * Asks how a storage is to be scanned: FAST reads the media database, DEEP walks every folder. The
 * picked mode goes to the callback; a cancelled dialog picks nothing.
 */
public class SearchModeSelectionDialog {

    public enum SearchMode {
        FAST,
        DEEP
    }

    public static AlertDialog show(Activity activity, final ResultCallback2<SearchMode> callback) {
        String[] items = {activity.getString(R.string.search_mode_fast), activity.getString(R.string.search_mode_deep)};
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.search_mode_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        callback.run(which == 0 ? SearchMode.FAST : SearchMode.DEEP);
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
