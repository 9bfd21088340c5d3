package org.test.flashtest.browser.dropbox;

import java.util.ArrayList;

import org.test.flashtest.browser.dropbox.dialog.DropboxFileDetailDlg;

/**
 * Runs on the UI thread. It closes the progress indicator before showing the details dialog.
 */
class FileDetailsShower implements Runnable {
    final FileDetailsLoader loader;
    final String title;
    final ArrayList labels;
    final ArrayList values;

    FileDetailsShower(FileDetailsLoader i1, String s, ArrayList list, ArrayList list1) {
        loader = i1;
        title = s;
        labels = list;
        values = list1;
    }

    @Override
    public void run() {
        loader.browser.dismissProgress();
        // The thumbnail is read from the item at display time, not when the rows were built.
        loader.thumbnail = loader.item.thumbnail;
        DropboxFileDetailDlg dlg = new DropboxFileDetailDlg();
        dlg.show(loader.browser, title, labels, values, null, loader.thumbnail);
    }
}
