/*
 * Receives the result of a stream-link lookup for an item and decides how to open it. Without a
 * usable link it goes straight to downloadAndOpen; with one it asks the user to stream it through
 * MediaOpenRunnable or download it through DownloadRunnable, both passing the same item and mode
 * on.
 */
package org.test.flashtest.browser.dropbox;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.StringUtils;

import model.FileItem;

import dialog.ResultCallback2;

import app.dialog.DialogHelper2;

class OpenFileCallback extends ResultCallback2 {

    final DropboxFileBrowserAct browser;
    final FileItem item;
    final int mode;

    OpenFileCallback(DropboxFileBrowserAct act, FileItem fileItem, int i) {
        browser = act;
        item = fileItem;
        mode = i;
    }

    @Override
    public void run(Object obj) {
        open((String[]) obj);
    }

    public void open(String[] param) {
        final String[] arr;
        if (browser.isFinishing()) {
            return;
        }
        arr = param;
        // A null result, an array whose length is not exactly two, or an empty first entry all
        // fall back to downloading.
        if (arr == null || arr.length != 2 || !StringUtils.isNotNull(arr[0])) {
            browser.downloadAndOpen(item, mode);
            return;
        }

        DialogHelper2.showCancelableDialog(
                browser,
                item.name,
                browser.getString(R.string.msg_do_you_execute_streaming_play),
                browser.getString(R.string.streaming),
                new MediaOpenRunnable(this, arr),
                browser.getString(R.string.download_and_play),
                new DownloadRunnable(this),
                true);
    }
}
