/*
 * Collects the details of one Dropbox entry as matching label and value rows, adds a shared link
 * when one is found, and hands the result to ShowDetailsRunnable on the UI thread. When the item
 * has no entry, the path, name, date and size values are empty strings and no link lookup is made.
 * The thumbnail field is cleared here and filled in later by ShowDetailsRunnable.
 */
package org.test.flashtest.browser.dropbox;

import settings.AppSettings;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import com.dropbox.core.DbxException;

import model.FileItem;

import app.dropbox.browser.DropboxHelper;

import java.util.ArrayList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

class FileDetailsLoader implements Runnable {

    final DropboxFileBrowserAct browser;
    final FileItem item;
    Bitmap thumbnail;

    FileDetailsLoader(DropboxFileBrowserAct act, FileItem fileItem) {
        browser = act;
        item = fileItem;
        thumbnail = null;
    }

    @Override
    public void run() {
        ArrayList arrayList;
        ArrayList arrayList2;
        thumbnail = null;
        // A type of 2 selects the folder title; any other type gets the file title.
        String title = (item.type == 2) ? browser.getString(R.string.folder_details) : browser.getString(R.string.file_details);

        String date = "";
        if (item.entry != null) {
            date = AppSettings.DATE_FORMAT.format(item.entry.modified);
        }
        // The two lists are parallel: the label at each index describes the value at the same
        // index, so they must always be added in pairs.
        ArrayList arrayList3 = new ArrayList();
        ArrayList arrayList4 = new ArrayList();
        arrayList3.add(browser.getString(R.string.file_info_path));
        arrayList4.add(item.entry != null ? item.entry.pathLower : "");
        arrayList3.add(browser.getString(R.string.file_info_name));
        arrayList4.add(item.entry != null ? item.entry.name : "");

        arrayList3.add(browser.getString(R.string.file_info_date));
        arrayList4.add(date);

        arrayList3.add(browser.getString(R.string.file_info_size));
        arrayList4.add(item.entry != null ? Formatter.formatFileSize(browser, item.entry.size) : "");

        try {
            StringBuilder sb = new StringBuilder();
            StringBuilder errMsgBuilder = new StringBuilder();
            if (item.entry != null) {
                // The link is written into sb; if it stays empty, the share-link row is left out.
                DropboxHelper.fetchSharedLink(browser.dbxClient, item.entry.pathLower, sb, errMsgBuilder);
            }
            if (StringUtils.isNotNull(sb.toString())) {
                arrayList3.add(browser.getString(R.string.share_link));
                arrayList4.add(sb.toString());
            }
        } catch (DbxException e) {
            LogUtil.e(e);
        }

        arrayList2 = arrayList4;
        arrayList = arrayList3;

        browser.runOnUiThread(new ShowDetailsRunnable(this, title, arrayList, arrayList2));
    }
}
