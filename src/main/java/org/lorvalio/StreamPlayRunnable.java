/*
 * Starts streaming one remote file and does nothing if the activity is destroyed. It stops any
 * earlier stream, stores a fresh Downloader on the activity and starts StreamPlayerThread, which
 * serves the file and then posts the player intent. An exception with a message is shown as a long
 * toast.
 */
package org.lorvalio;

import android.widget.Toast;

import streaming.Downloader;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import model.WebDavFile;

class StreamPlayRunnable implements Runnable {
    
    final WebDavRemoteSiteActivity activity;
    final WebDavFile file;
    
    StreamPlayRunnable(WebDavRemoteSiteActivity activity, WebDavFile file) {
        this.activity = activity;
        this.file = file;
    }
    @Override
    public void run()
    {
        if(ActivityUtil.isActivityDestroyed(activity)) return;
        activity.stopDownload();
        try {
            activity.downloader = new Downloader();
            // start thread
            new StreamPlayerThread(this).start();
        } catch (Exception e) {
            if(StringUtils.isNotNull(e.getMessage())) {
                ToastUtil.show(activity, e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }
}
