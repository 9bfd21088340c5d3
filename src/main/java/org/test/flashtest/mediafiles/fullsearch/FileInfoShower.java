/*
 * Runs on the UI thread to finish what FileInfoLoader started. It closes the activity's reading
 * dialog, chooses an info icon to match the theme, and opens a FileDetailsDialog with the loader's
 * rows, file, thumbnail and the two row indexes.
 */
package org.test.flashtest.mediafiles.fullsearch;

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
    final int lastIndex;
    final int prevIndex;

    FileInfoShower(FileInfoLoader loader, String title, ArrayList items, int lastIndex, int prevIndex) {
        this.loader = loader;
        this.title = title;
        this.items = items;
        this.lastIndex = lastIndex;
        this.prevIndex = prevIndex;
    }

    @Override
    public void run() {
        // This runs first so the non-cancelable spinner from openFile never outlives the load.
        // Clearing it also resets readingDialog to null, which lets the activity start another
        // details request.
        loader.activity.dismissReadingDialog();
        Drawable icon = null;
        if (ThemeUtil.isUsingLightTheme(loader.activity)) {
            icon = ResourcesCompat.getDrawable(loader.activity.getResources(), DialogHelper2.getInfoIcon(2), null);
        } else {
            icon = ResourcesCompat.getDrawable(loader.activity.getResources(), DialogHelper2.getInfoIcon(0), null);
        }
        FileDetailsDialog fd = new FileDetailsDialog();
        fd.showDialog(loader.activity, title, items, loader.item.file, icon, loader.thumbnail, "", lastIndex, prevIndex, false);
    }
}
