/*
 * Builds the details of one OneDrive entry and hands them to the UI thread. run() fills two
 * parallel lists, labels and values, in path, name, date and size order, and picks a folder or
 * file title. It then posts a FileInfoShower built from them through runOnUiThread, and the shower
 * reads back this loader's browser, item and thumbnail fields.
 */
package org.test.flashtest.browser.onedrive;

import settings.AppSettings;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;

import model.FileItem;

class FileInfoLoader implements Runnable {
    final FileItem item;
    final OneDriveFileBrowserAct browser;
    Bitmap thumbnail;

    FileInfoLoader(OneDriveFileBrowserAct browser, FileItem item) {
        this.browser = browser;
        this.item = item;
        this.thumbnail = null;
    }

    @Override
    public void run() {
        thumbnail = null;
        // type 2 is a folder
        String dialogTitle = item.type == 2 ? browser.getString(R.string.folder_details)
                : browser.getString(R.string.file_details);
        String formattedDate = AppSettings.dateFormat.format(item.entry.modified);
        // Index i of labels pairs with index i of values, so every add to one list must be matched
        // by an add to the other in the same order.
        ArrayList labels = new ArrayList<>();
        ArrayList values = new ArrayList<>();
        labels.add(browser.getString(R.string.file_info_path));
        values.add(item.entry.pathLower);
        labels.add(browser.getString(R.string.file_info_name));
        values.add(item.entry.name);
        labels.add(browser.getString(R.string.file_info_date));
        values.add(formattedDate);
        labels.add(browser.getString(R.string.file_info_size));
        // Turns the raw byte count into a human-readable size string in the platform's units.
        values.add(Formatter.formatFileSize(browser, item.entry.size));
        FileInfoShower shower = new FileInfoShower(this, dialogTitle, labels, values);
        browser.runOnUiThread(shower);
    }
}
