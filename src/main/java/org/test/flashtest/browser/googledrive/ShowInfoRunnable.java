/*
 * Shows the details dialog for the loader's entry with the gathered labels and values, hiding the
 * activity's progress indicator first.
 */
package org.test.flashtest.browser.googledrive;

import java.util.ArrayList;

import app.details.FileDetailsDialog;

class ShowInfoRunnable implements Runnable {
    final FileInfoLoader loader;
    final String title;
    final ArrayList labels;
    final ArrayList values;
    
    ShowInfoRunnable(FileInfoLoader loader, String title, ArrayList labels, ArrayList values) {
        this.loader = loader;
        this.title = title;
        this.labels = labels;
        this.values = values;
    }
    
    @Override
    public void run()
    {
        loader.activity.hideProgress();
        // Stores the entry's bitmap on the loader and passes that same bitmap to the dialog.
        loader.bitmap = loader.entry.bitmap;
        FileDetailsDialog dig = new FileDetailsDialog();
        dig.show(loader.activity, title, labels, values, null, loader.bitmap);
    }
}
