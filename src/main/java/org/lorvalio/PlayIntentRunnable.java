package org.lorvalio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import tasks.ActivityTaskHelper;

import java.io.File;

import org.test.flashtest.util.LogUtil;

class PlayIntentRunnable implements Runnable {
    
    final StreamPlayerThread playerThread;
    
    PlayIntentRunnable(StreamPlayerThread playerThread) {
        this.playerThread = playerThread;
    }
    @Override
    public void run() {
        try {
            if((playerThread.runnable.file.mediaType & 0xF0) == 0x40) {
                Uri uri = Uri.parse(playerThread.runnable.activity.downloader.getBaseUrl()); 
                uri = Uri.parse(uri.toString() + Uri.fromFile(new File(playerThread.runnable.file.getName())).getEncodedPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                playerThread.runnable.activity.startActivity(intent);
            } else if((playerThread.runnable.file.mediaType & 0xF0) == 0x30) {
                Uri uri = Uri.parse(playerThread.runnable.activity.downloader.getBaseUrl()); 
                uri = Uri.parse(uri.toString() + Uri.fromFile(new File(playerThread.runnable.file.getName())).getEncodedPath());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                playerThread.runnable.activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) { 
            LogUtil.e(e);
        }
        // Reached whether or not an intent was launched, because the catch only logs.
        ActivityTaskHelper.onStreamStarted(playerThread.runnable.activity);
    }
}
