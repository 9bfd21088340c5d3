/*
 * Shows the details dialog for a file on the UI thread after FileDetailsTask has built the rows.
 * It hides the browser's loading indicator, picks an icon (the item's thumbnail if present,
 * otherwise an info icon chosen by theme), and passes the title, rows and file to
 * FileDetailsDialog.
 */
package org.test.flashtest.browser.root;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import fileinfo.FileDetailsDialog;

import java.util.ArrayList;

import org.test.flashtest.util.ThemeUtil;

import app.dialog.DialogHelper2;

class FileDetailsDisplayTask implements Runnable {
    final FileDetailsTask task;
    final String title;
    final ArrayList items;

    FileDetailsDisplayTask(FileDetailsTask task, String title, ArrayList items) {
        this.task = task;
        this.title = title;
        this.items = items;
    }

    @Override
    public void run() {
        task.activity.dismissProgress();
        Drawable icon = null;
        if (task.item.thumbnail != null) {
            icon = new BitmapDrawable(task.item.thumbnail);
        }
        if (icon == null) {
            // The index passed to getInfoIcon depends on the theme: 2 with a light theme and 0
            // otherwise.
            if (ThemeUtil.isUsingLightTheme(task.activity)) {
                icon = ResourcesCompat.getDrawable(task.activity.getResources(), DialogHelper2.getInfoIcon(2), null);
            } else {
                icon = ResourcesCompat.getDrawable(task.activity.getResources(), DialogHelper2.getInfoIcon(0), null);
            }

        }

        FileDetailsDialog dlg = new FileDetailsDialog();
        // task.thumbnail is the field that FileDetailsTask.run sets to null before posting this
        // task, while the header icon comes from the item's own thumbnail.
        dlg.showDialog(task.activity, title, items, task.item.getFile(), icon, task.thumbnail, "", -1, -1, false);
    }
}
