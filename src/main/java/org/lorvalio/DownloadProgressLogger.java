/*
 * Turns WebDavClient download callbacks into log lines via LogUtil.d, using the activity's logTag
 * for the WebDavDownloadRunnable that created it. A progress event logs the file name and the
 * downloaded byte count formatted for display; a file start logs its message.
 */
package org.lorvalio;

import android.text.format.Formatter;

import upload.WebDavClient;

import org.test.flashtest.util.LogUtil;

class DownloadProgressLogger implements WebDavClient.DownloadProgressListener {
    final WebDavDownloadRunnable download;
    
    DownloadProgressLogger(WebDavDownloadRunnable download) {
        this.download = download;
    }
    @Override
    public void onProgress(String name, long size, long downloaded, int totalDir, int totalFiles) {
        LogUtil.d(download.activity.logTag, name + ":" + Formatter.formatFileSize(download.activity, downloaded));
    }
    @Override
    public void onFileStart(int mode, long totalSize, String message) {
        LogUtil.d(download.activity.logTag, message);
    }
}
