/*
 * Shows the file details gathered by a FileInfoLoader. Run it once the rows are built: its run
 * closes the loader's reading dialog and picks an icon by theme. It then opens a FileInfoDialog
 * with the rows, the loader's item file and its thumbnail.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import org.test.flashtest.util.ThemeUtil;

import icons.IconResources;

import fileinfo.FileInfoDialog;
import fileinfo.InfoRow;

class FileInfoDisplayTask implements Runnable {
    final String title;
    final ArrayList<InfoRow> rows;
    /**
     * Both indexes come from the caller and are passed unchanged to showInfo as its last two int
     * arguments.
     */
    final int lastIndex;
    final int secondLastIndex;
    final FileInfoLoader loader;

    FileInfoDisplayTask(FileInfoLoader loader, String title, ArrayList<InfoRow> list, int lastIndex, int secondLastIndex) {
        this.loader = loader;
        this.title = title;
        this.rows = list;
        this.lastIndex = lastIndex;
        this.secondLastIndex = secondLastIndex;
    }

    @Override
    public void run() {
        loader.activity.dismissReadingDialog();
        Drawable drawableSearch = null;
        // A light theme gets icon index 2, any other theme index 0.
        if (ThemeUtil.isLightTheme(loader.activity)) {
            drawableSearch = ResourcesCompat.getDrawable(loader.activity.getResources(), IconResources.getIconRes(2), null);
        } else {
            drawableSearch = ResourcesCompat.getDrawable(loader.activity.getResources(), IconResources.getIconRes(0), null);
        }

        FileInfoDialog infoDlg = new FileInfoDialog();
        // The empty string and false are fixed arguments for every call.
        infoDlg.showInfo(loader.activity, title, rows, loader.item.file, drawableSearch, loader.thumbnail, "", lastIndex, secondLastIndex, false);
    }
}
