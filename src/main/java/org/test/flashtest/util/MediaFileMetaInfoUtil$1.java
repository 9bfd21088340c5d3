package org.test.flashtest.util;

import android.content.Context;

import java.io.File;

class MediaFileMetaInfoUtil$1 implements Runnable {
    final  Context val$context;
    final  File val$file;

    MediaFileMetaInfoUtil$1(Context context, File file) {
        this.val$context = context;
        this.val$file = file;
    }

    /**
     * Opens the captured file in the text viewer with the captured context.
     */
    @Override
    public void run() {
        Util.startTxtViewer(val$context, val$file, false);
    }
}
