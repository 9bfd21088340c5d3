/*
 * Builds the rows of a file-details dialog for one grid item: path, name, date, human-readable
 * size, link target for links only, and permission. The title depends on whether the item is a
 * folder. The finished rows go to a FileDetailsDisplayTask, which is handed to runOnUiThread so
 * the dialog is created on the UI thread.
 */
package org.test.flashtest.browser.root;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import fileinfo.DetailItem;

import java.util.ArrayList;

import rootfile.GridItem;

import org.dalvero.zipperplus7v2.R;

class FileDetailsTask implements Runnable {
    /**
     * Not final: run sets it to null, and FileDetailsDisplayTask reads it when it shows the
     * dialog.
     */
    Bitmap thumbnail;
    final RootFileBrowserAct activity;
    final GridItem item;

    FileDetailsTask(RootFileBrowserAct activity, GridItem item) {
        this.activity = activity;
        this.item = item;
        thumbnail = null;
    }

    @Override
    public void run() {
        thumbnail = null;

    String title = item.isDirectory ? activity.getString(R.string.folder_details) : activity.getString(R.string.file_details);
    String date = item.dateInfo;
    ArrayList<DetailItem> items = new ArrayList<DetailItem>();
    items.add(new DetailItem(activity.getString(R.string.file_info_path), item.getPath()));
    items.add(new DetailItem(activity.getString(R.string.file_info_name), item.name));
    items.add(new DetailItem(activity.getString(R.string.file_info_date), date));
    // Formatter.formatFileSize turns the byte count into a localized human-readable size string.
    items.add(new DetailItem(activity.getString(R.string.file_info_size), Formatter.formatFileSize(activity, item.getSize())));
    // The "linked to" row is added only for links, so the row count varies between five and six.
    if (item.isLink()) {
        items.add(new DetailItem(activity.getString(R.string.file_info_linked_to), item.file.getTarget()));
    }

    items.add(new DetailItem(activity.getString(R.string.file_info_permission), item.attrText));
    // runOnUiThread runs the display task at once if the caller is already on the UI thread;
    // otherwise it posts the task there.
    activity.runOnUiThread(new FileDetailsDisplayTask(this, title, items));
}
}
