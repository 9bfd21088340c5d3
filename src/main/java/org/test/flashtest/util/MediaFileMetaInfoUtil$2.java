package org.test.flashtest.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.lordevia.SubTitleActivity;

class MediaFileMetaInfoUtil$2 implements Runnable {
    final  Context val$context;
    final  File val$file;

    MediaFileMetaInfoUtil$2(Context context, File file) {
        this.val$context = context;
        this.val$file = file;
    }

    @Override
    public void run() {
        // The path is passed under the "file_path" extra, so renaming that key changes what
        // SubTitleActivity receives.
        Intent i = new Intent(val$context, SubTitleActivity.class);
        i.putExtra("file_path", val$file.getAbsolutePath());
        val$context.startActivity(i);
    }
}
