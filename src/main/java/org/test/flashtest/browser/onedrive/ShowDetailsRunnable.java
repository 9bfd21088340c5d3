/*
 * Runs on the UI thread to close the progress indicator and show the collected details in a
 * FileDetailsDialog. The entry's cached bitmap is used as the icon when present.
 */
package org.test.flashtest.browser.onedrive;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import app.dialog.details.FileDetailsDialog;

class ShowDetailsRunnable implements Runnable {
    final FileDetailsTask task;
    final String title;
    final ArrayList keys;
    final ArrayList values;

    ShowDetailsRunnable(FileDetailsTask owner, String title, ArrayList keys, ArrayList values) {
        this.task = owner;
        this.title = title;
        this.keys = keys;
        this.values = values;
    }

    @Override
    public void run() {
        this.task.browser.dismissProgress();
        Drawable thumDrawable = null;
        if (this.task.entry.bitmap != null) {
            thumDrawable = new BitmapDrawable(this.task.entry.bitmap);
        }
        // Without a cached bitmap the platform's info icon stands in, so the dialog gets an icon
        // either way.
        if (thumDrawable == null) {
            thumDrawable = this.task.browser.getResources().getDrawable(android.R.drawable.ic_dialog_info);
        }
        FileDetailsDialog dialog = new FileDetailsDialog();
        dialog.show(this.task.browser, this.title, this.keys, this.values, thumDrawable, this.task.thumbnail);
    }
}
