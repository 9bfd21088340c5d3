package org.test.flashtest.sdcardstatus.thread;

import android.database.Cursor;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

import scanner.FolderScanner;

/**
 * The fast scan: reads the files under the root from the MediaStore's file table instead of the
 * disk. Hidden entries (a ".name" part below the root) count only with includeHidden; with
 * followLinks the root is matched by its real (canonical) path.
 */
public class MediaStoreFolderScanner extends FolderScanner {

    public MediaStoreFolderScanner(Context context, String rootPath, boolean includeHidden, boolean followLinks, ScanCallback callback) {
        super(context, rootPath, includeHidden, followLinks, callback);
    }

    @Override
    protected void scan() throws Exception {
        String root = followLinks ? new File(rootPath).getCanonicalPath() : rootPath;
        addFolder(rootPath);
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};
        String selection = MediaStore.MediaColumns.DATA + " LIKE ?";
        Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                selection, new String[]{root + "/%"}, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext() && !stopped) {
                String data = c.getString(0);
                if (data == null) {
                    continue;
                }
                String path = rootPath + data.substring(root.length());
                if (!includeHidden && path.substring(rootPath.length()).contains("/.")) {
                    continue;
                }
                File f = new File(path);
                if (f.isDirectory()) {
                    addFolder(path);
                } else {
                    addFile(f.getParent(), c.getLong(1));
                }
            }
        } finally {
            c.close();
        }
    }
}
