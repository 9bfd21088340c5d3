/*
 * Gathers the details of one search result file off the UI thread and hands them back to the
 * activity for display. It builds the rows for path, name, modification date, size and a
 * permission string, then posts a FileInfoShower with those rows through runOnUiThread. The
 * activity queues the loader only after showing its reading dialog, and the shower later closes
 * that dialog. The thumbnail field is reset to null here and never filled, so the shower always
 * receives null.
 */
package org.test.flashtest.mediafiles.fullsearch;

import android.graphics.Bitmap;

import fileinfo.DetailItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import settings.AppSettings;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.NumberUtil;

import app.filelist4.SearchResult;

class FileInfoLoader implements Runnable {
    TextSearchOnLocalFileActivity2 activity;
    SearchResult item;
    Bitmap thumbnail;

    FileInfoLoader(TextSearchOnLocalFileActivity2 activity, SearchResult item) {
        this.activity = activity;
        this.item = item;
        this.thumbnail = null;
    }

    @Override
    public void run() {
        thumbnail = null;
        String title = "";
        File f = item.file;
        ArrayList<DetailItem> items = null;
        String name = f.getName().toLowerCase();
        String ext = "";
        int extIdx = name.lastIndexOf('.');
        if (extIdx >= 0 && extIdx < name.length() - 1) {
            ext = name.substring(extIdx + 1);
        }
        String permission = "";
        // The permission string starts with "-" for a file or "d" for a folder, then adds "r" and
        // "w" when allowed. For example, a readable and writable file gives "-rw" and a read-only
        // folder gives "dr". When the path is neither a file nor a folder, the type letter is
        // missing and the title stays empty.
        if (f.isFile()) {
            permission += "-";
            title = activity.getString(R.string.file_details);
        } else if (f.isDirectory()) {
            permission += "d";
            title = activity.getString(R.string.folder_details);
        }
        if (f.canRead()) {
            permission += "r";
        }
        if (f.canWrite()) {
            permission += "w";
        }
        Date lastModDate = new Date();
        lastModDate.setTime(f.lastModified());
        String strLastModDate = AppSettings.dateFormat.format(lastModDate);

        items = new ArrayList<DetailItem>();
        items.add(new DetailItem(activity.getString(R.string.file_info_path), f.getAbsolutePath()));
        items.add(new DetailItem(activity.getString(R.string.file_info_name), f.getName()));
        items.add(new DetailItem(activity.getString(R.string.file_info_date), strLastModDate));
        items.add(new DetailItem(activity.getString(R.string.file_info_size), NumberUtil.formatFileSizeAndDisplayByte(activity, f.length())));
        items.add(new DetailItem(activity.getString(R.string.file_info_permission), permission));
        // With five rows added, checksumPosition is 4 (the permission row) and permissionPosition
        // is 3 (the size row). The shower receives them as lastIndex and prevIndex.
        int checksumPosition = items.size() - 1;
        int permissionPosition = items.size() - 2;

        activity.runOnUiThread(new FileInfoShower(this, title, items, checksumPosition, permissionPosition));
    }
}
