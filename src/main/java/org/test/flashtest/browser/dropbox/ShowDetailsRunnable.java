package org.test.flashtest.browser.dropbox;

import java.util.ArrayList;

import org.test.flashtest.browser.dropbox.dialog.DropboxFileDetailDlg;

/**
 * Shows the details dialog built by FileDetailsLoader on the UI thread, using its parallel label
 * and value lists.
 */
class ShowDetailsRunnable implements Runnable {

    final FileDetailsLoader parent;
    final String title;
    final ArrayList labels;
    final ArrayList values;

    ShowDetailsRunnable(FileDetailsLoader loader, String s, ArrayList arrayList, ArrayList arrayList2) {
        parent = loader;
        title = s;
        labels = arrayList;
        values = arrayList2;
    }

    @Override
    public void run() {
        DropboxFileDetailDlg dropboxFileDetailDlg;
        // The progress indicator is dismissed first, so it is closed before the dialog appears.
        parent.browser.dismissProgress();
        // The item's thumbnail is copied back onto the loader and shown in the dialog; it may be
        // null.
        parent.thumbnail = parent.item.thumbnail;
        dropboxFileDetailDlg = new DropboxFileDetailDlg();
        dropboxFileDetailDlg.show(parent.browser, title, labels, values, null, parent.thumbnail);
    }
}
