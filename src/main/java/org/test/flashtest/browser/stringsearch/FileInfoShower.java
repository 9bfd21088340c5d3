/*
 * Runs on the UI thread after FileInfoLoader has built its rows: it closes the activity's progress
 * spinner, picks an info icon by theme, and opens a FileDetailsDialog with the loader's rows, file
 * and thumbnail.
 */
package org.test.flashtest.browser.stringsearch;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import app.dialog.DialogHelper2;
import fileinfo.FileDetailsDialog;

import java.util.ArrayList;

import org.test.flashtest.util.ThemeUtil;

class FileInfoShower implements Runnable {

    final FileInfoLoader loader;
    final String title;
    final ArrayList items;
    final int changeIndex;
    final int sizeIndex;

    FileInfoShower(FileInfoLoader loader, String title, ArrayList items, int changeIndex, int sizeIndex) {
        this.loader = loader;
        this.title = title;
        this.items = items;
        this.changeIndex = changeIndex;
        this.sizeIndex = sizeIndex;
    }

    @Override
    public void run() {
        // Closes the spinner that showFileInfo opened and clears its field, so showFileInfo can
        // start another loader.
        loader.search.dismissProgressDialog();

        Drawable dr = null;
        // Icon variant 2 is used for the light theme and 0 otherwise.
        if (ThemeUtil.isUsingLightTheme(loader.search)) {
            dr = ResourcesCompat.getDrawable(loader.search.getResources(), DialogHelper2.getInfoIcon(2), null);
        } else {
            dr = ResourcesCompat.getDrawable(loader.search.getResources(), DialogHelper2.getInfoIcon(0), null);
        }

        FileDetailsDialog loFileDetailsDialog = new FileDetailsDialog();
        loFileDetailsDialog.showDialog(loader.search, title, items, loader.result.file, dr, loader.thumbnail, "", changeIndex, sizeIndex, false);
    }
}
