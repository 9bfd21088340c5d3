package org.test.flashtest.browser.dropbox;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the item's stream URL in an external player for video or audio items, after the user picks
 * streaming.
 */
class MediaOpenRunnable implements Runnable {

    final OpenFileCallback parent;
    final String[] urls;

    MediaOpenRunnable(OpenFileCallback callback, String[] arr) {
        parent = callback;
        urls = arr;
    }

    @Override
    public void run() {
        // Only urls[0] is read; OpenFileCallback posts this only when the array has exactly two
        // entries and the first is non-empty.
        if (!parent.browser.isFinishing()) {
            // upper nibble of the file type: 0x40 video, 0x30 audio
            if ((parent.item.mediaType & 240) == 64) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(urls[0]), "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parent.browser.startActivity(intent);
            } else if ((parent.item.mediaType & 240) == 48) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(urls[0]), "audio/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parent.browser.startActivity(intent);
            }
        }
    }
}
