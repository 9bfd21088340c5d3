/*
 * Gathers a Drive entry's path, name, date and size on a background thread, then posts them to the
 * UI thread as a ShowFileInfoRunnable, which shows them in a details dialog.
 */
package org.test.flashtest.browser.googledrive;

import settings.AppSettings;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;

import model.FileItem;

class FileInfoLoader implements Runnable {

  final GoogleDriveFileBrowserAct browser;
  final FileItem item;
  Bitmap thumbnail;

  FileInfoLoader(GoogleDriveFileBrowserAct browser, FileItem item) {
    this.browser = browser;
    this.item = item;

    this.thumbnail = null;
  }

  /** called in background */
  @Override
  public void run() {
    thumbnail = null;

    // Type 2 gets the folder-details title; every other type gets the file-details title.
    final String title =
        item.type == 2
            ? browser.getString(R.string.folder_details)
            : browser.getString(R.string.file_details);

    String font = AppSettings.dateFormat.format(item.entry.modified);
    // labels and happenings are parallel lists, so the label at index i names the value at index i
    // and entries must be added in pairs.
    ArrayList<String> labels = new ArrayList<String>();
    ArrayList<String> happenings = new ArrayList<String>();
    labels.add(browser.getString(R.string.file_info_path));
    happenings.add(item.entry.pathLower);
    labels.add(browser.getString(R.string.file_info_name));
    happenings.add(item.entry.name);
    labels.add(browser.getString(R.string.file_info_date));
    happenings.add(font);
    labels.add(browser.getString(R.string.file_info_size));
    happenings.add(Formatter.formatFileSize(browser, item.entry.size));

    // The dialog has to be shown on the UI thread, so the collected values are handed over there.
    browser.runOnUiThread(new ShowFileInfoRunnable(this, title, labels, happenings));
  }
}
