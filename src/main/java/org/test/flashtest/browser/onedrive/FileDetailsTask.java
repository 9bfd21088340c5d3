/*
 * Collects a drive item's path, name, modification date and size into parallel label and value
 * lists, then posts them to the UI thread, where ShowDetailsRunnable displays them. The two lists
 * are filled in lockstep, so index i of one labels index i of the other.
 */
package org.test.flashtest.browser.onedrive;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import java.util.ArrayList;

import app.filedata.ViewerSettings;
import app.grid.CacheEntry;

import org.dalvero.zipperplus7v2.R;

class FileDetailsTask implements Runnable {
    final OneDriveFileBrowserAct browser;
    final CacheEntry entry;
    Bitmap thumbnail;

    FileDetailsTask(OneDriveFileBrowserAct browser, CacheEntry entry) {
        this.browser = browser;
        this.entry = entry;
        this.thumbnail = null;
    }

    @Override
    public void run() {
        // Reset at the start of each run; the dialog receives this field as its thumbnail
        // argument.
        this.thumbnail = null;
        // kind 2 picks the folder title; every other kind gets the file title.
        String title = this.entry.kind == 2 ? this.browser.getString(R.string.folder_details) : this.browser.getString(R.string.file_details);
        String modifyTime = ViewerSettings.dateFormat.format(this.entry.sourceItem.modifiedDate);
        ArrayList<String> infoText = new ArrayList<>();
        ArrayList<String> infoValue = new ArrayList<>();
        infoText.add(this.browser.getString(R.string.file_info_path));
        infoValue.add(this.entry.sourceItem.pathLower);
        infoText.add(this.browser.getString(R.string.file_info_name));
        infoValue.add(this.entry.sourceItem.name);
        infoText.add(this.browser.getString(R.string.file_info_date));
        infoValue.add(modifyTime);
        infoText.add(this.browser.getString(R.string.file_info_size));
        String size2 = Formatter.formatFileSize(this.browser, this.entry.sourceItem.size);
        infoValue.add(size2);

        // Views may only be touched on the UI thread, so the dialog work is handed over through
        // runOnUiThread.
        this.browser.runOnUiThread(new ShowDetailsRunnable(this, title, infoText, infoValue));
    }


}
