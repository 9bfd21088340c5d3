package app.dropbox.browser;

import org.test.flashtest.browser.dropbox.DropboxFileBrowserAct;
import org.test.flashtest.browser.dropbox.DropboxFileOpsKt;

import model.FileItem;

/**
 * The Dropbox screen's file actions, for Java callers: upload, download and delete of the browser's
 * selection (DropboxFileOps.kt).
 */
public class DropboxFileActions {

    public static void upload(DropboxFileBrowserAct act) {
        DropboxFileOpsKt.uploadFiles(act);
    }

    public static void download(DropboxFileBrowserAct act) {
        DropboxFileOpsKt.downloadSelectedFiles(act);
    }

    public static void delete(DropboxFileBrowserAct act, FileItem item) {
        DropboxFileOpsKt.deleteSelectedFiles(act, item);
    }
}
