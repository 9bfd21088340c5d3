/*
 * Posted to the UI thread after a download ends. If the activity is still alive, it opens the
 * local copy using the remote item's extension and media type.
 */
package org.lorvalio;

import java.io.File;

import org.test.flashtest.util.ActivityUtil;

class OpenDownloadedRunnable implements Runnable {
    final WebDavDownloadRunnable download;
    final File downloaded;
    
    OpenDownloadedRunnable(WebDavDownloadRunnable download, File downloaded) {
        this.download = download;
        this.downloaded = downloaded;
    }
    @Override
    public void run()
    {
        if (!ActivityUtil.isAlive(download.activity))
            return;
        download.activity.openFile(downloaded, download.file.extension, download.file.mediaType);
    }
}
