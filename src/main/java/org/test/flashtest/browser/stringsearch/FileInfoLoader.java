/*
 * Builds the detail rows for one search result off the UI thread and hands them to FileInfoShower
 * through runOnUiThread. run reads the file's type, access flags, modification time and size,
 * formats each into a labelled DetailItem, and passes the row list plus a title chosen by whether
 * the path is a file or a folder. The thumbnail field is shared with FileInfoShower, which reads
 * it when it builds the dialog.
 */
package org.test.flashtest.browser.stringsearch;

import android.graphics.Bitmap;

import fileinfo.DetailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.NumberUtil;

import app.filelist4.SearchResult;
import settings.AppSettings;

class FileInfoLoader implements Runnable {

    final StringSearch search;
    final SearchResult result;

    FileInfoLoader(StringSearch stringsearch, SearchResult result2) {
        search = stringsearch;
        result = result2;
    }

    Bitmap thumbnail = null;

    @Override
    public void run() {
        // Cleared at the start of each run so a bitmap from an earlier run is not handed to the
        // dialog.
        thumbnail = null;

        File file = result.file;

        String lowerName = file.getName().toLowerCase();
        int loIdx = lowerName.lastIndexOf('.');
        String ext = "";
        if (loIdx >= 0 && loIdx < (lowerName.length() - 1)) {
            ext = lowerName.substring(loIdx + 1);
        } else {
            ext = "";
        }

        String title = "";
        String properties = "";
        // Permission string: a leading "-" for a file or "d" for a folder, then "r" and "w" as
        // allowed, so a readable, writable file gives "-rw"; a path that is neither gets no
        // leading mark.
        if (file.isFile()) {
            properties += "-";
            title = search.getString(R.string.file_details);
        } else if (file.isDirectory()) {
            properties += "d";
            title = search.getString(R.string.folder_details);
        }
        if (file.canRead()) {
            properties += "r";
        }
        if (file.canWrite()) {
            properties += "w";
        }

        Date date = new Date();
        date.setTime(file.lastModified());
        String changeDate = AppSettings.dateFormat.format(date);

        ArrayList items = new ArrayList();
        ArrayList extract_details = new ArrayList();

        items.add(new DetailItem(search.getString(R.string.file_info_path), file.getAbsolutePath()));
        items.add(new DetailItem(search.getString(R.string.file_info_name), file.getName()));
        items.add(new DetailItem(search.getString(R.string.file_info_date), changeDate));
        items.add(new DetailItem(search.getString(R.string.file_info_size), NumberUtil.formatFileSizeAndDisplayByte(search, file.length())));
        items.add(new DetailItem(search.getString(R.string.file_info_permission), properties));

        // Five rows are added, so size is 5: the shower gets 4, the permission row, and 3, the
        // size row.
        int size = items.size();

        // show dialog
        search.runOnUiThread(new FileInfoShower(this, title, items, size - 1, size - 2));
    }
}
