/*
 * Launches an external viewer for the first URL, choosing the MIME type from the entry's index.
 */
package org.test.flashtest.browser.dropbox;

import android.content.Intent;
import android.net.Uri;

class StreamLauncher implements Runnable {

    final StreamOrDownload owner;
    final String[] urls;

    StreamLauncher(StreamOrDownload t1, String[] ss) {
        owner = t1;
        urls = ss;
    }

    @Override
    public void run() {
        if (owner.browser.isFinishing()) {
            return;
        }

        int index = owner.entry.index;
        // Only the 0xF0 bits of index matter: 0x43 & 0xF0 = 64 opens as video, and 0x35 & 0xF0 =
        // 48 opens as audio; any other value starts nothing.
        if ((index & 0xF0) == 64) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(urls[0]), "video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            owner.browser.startActivity(intent);
        } else if ((index & 0xF0) == 48) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(urls[0]), "audio/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            owner.browser.startActivity(intent);
        }
    }
}
