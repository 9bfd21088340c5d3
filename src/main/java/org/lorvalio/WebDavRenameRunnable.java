package org.lorvalio;

import java.io.File;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;

import tasks.ActivityTaskHelper;

class WebDavRenameRunnable implements Runnable {
    
    final WebDavRenameCallback callback;
    final String newName;
    
    WebDavRenameRunnable(WebDavRenameCallback callback, String newName) {
        this.callback = callback;
        this.newName = newName;
    }
    
    @Override
    public void run()
    {
        if (!ActivityUtil.isAlive(callback.activity))
            return;
        try {
            String f1 = callback.file.getPath();
            // Searches before the last character, so a folder's trailing "/" is skipped. "/a/b/"
            // gives pos 2 and the target "/a/" + newName; "/b/", an item directly under "/", gives
            // pos 0 and "/" + newName. A path with no "/" only closes the dialog.
            int pos = f1.lastIndexOf(File.separator, f1.length() - 2);
            if(pos >= 0) {
                String f2 = f1.substring(0, pos + 1) + newName;
                callback.activity.webDavSession.moveFile(callback.file, f2);
                ActivityTaskHelper.refreshList(callback.activity);
            } else {
                callback.activity.dismissProgressOnUi();
            }
        } catch (Exception e) {
            LogUtil.e(e);
            callback.activity.dismissProgressOnUi();
        }
    }
}
