/*
 * A background thread that has the activity's current Downloader serve the selected file through
 * the WebDAV session. After serve returns, it posts PlayIntentRunnable to the UI thread.
 */
package org.lorvalio;

import streaming.Downloader;

class StreamPlayerThread extends Thread {
    final StreamPlayRunnable runnable;
    
    StreamPlayerThread(StreamPlayRunnable runnable) {
        this.runnable = runnable;
    }
    
    @Override
    public void run() {
        Downloader downloader = runnable.activity.downloader;
        downloader.serve(runnable.activity.webDavSession, runnable.file, null);
        
        runnable.activity.runOnUiThread(new PlayIntentRunnable(this));
    }
}
