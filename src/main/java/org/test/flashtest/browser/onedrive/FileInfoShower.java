/*
 * Runs on the UI thread to show what a FileInfoLoader gathered: it closes the browser's progress
 * display, picks an icon and opens a FileDetailsDialog with the title and the paired label and
 * value lists.
 */
package org.test.flashtest.browser.onedrive;

import app.dialog.details.FileDetailsDialog;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

class FileInfoShower implements Runnable {
    final String title;
    final ArrayList labels;
    final ArrayList values;
    final FileInfoLoader loader;

    FileInfoShower(FileInfoLoader loader, String title, ArrayList labels, ArrayList values) {
        this.loader = loader;
        this.title = title;
        this.labels = labels;
        this.values = values;
    }

    @Override
    public void run() {
        loader.browser.dismissProgress();
        Drawable thumb = null;
        if (loader.item.thumbnail != null) {
            thumb = new BitmapDrawable(loader.item.thumbnail);
        }
        // Falls back to the platform info icon when the item has no thumbnail bitmap, so the
        // dialog always receives a drawable.
        if (thumb == null) {
            thumb = loader.browser.getResources().getDrawable(android.R.drawable.ic_dialog_info);
        }
        FileDetailsDialog dialog = new FileDetailsDialog();
        dialog.show(loader.browser, title, labels, values, thumb, loader.thumbnail);
    }
}
