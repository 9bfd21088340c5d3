/*
 * Runs on the UI thread with what FileInfoLoader gathered: closes the progress dialog, then shows
 * a FileDetailsDialog with the title, the paired labels and values, and the item's thumbnail.
 */
package org.test.flashtest.browser.googledrive;

import app.dialog.details.FileDetailsDialog;

import java.util.ArrayList;

class ShowFileInfoRunnable implements Runnable {

  final FileInfoLoader loader;
  final String title;
  final ArrayList<String> labels;
  final ArrayList<String> happenings;

  ShowFileInfoRunnable(
      FileInfoLoader loader,
      String title,
      ArrayList<String> labels,
      ArrayList<String> happenings) {
    this.loader = loader;
    this.title = title;
    this.labels = labels;
    this.happenings = happenings;
  }

  /** run in ui thread */
  @Override
  public void run() {
    loader.browser.dismissProgressDialog();

    // The thumbnail is read from the item here on the UI thread and stored on the loader before
    // the dialog uses it.
    loader.thumbnail = loader.item.thumbnail;

    FileDetailsDialog fid = new FileDetailsDialog();
    fid.show(
        loader.browser,
        title,
        labels,
        happenings,
        null,
        loader.thumbnail);
  }
}
