package org.test.flashtest.mediascan;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import mediascan.MediaScanUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A folder's media scan runs in the background with its notification, which opens the stop screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaScanJobTest {

    @Test
    public void folderScanNotifiesAndTheStopScreenStopsAWalk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "scanme");
        new File(dir, "sub").mkdirs();
        new File(dir, "a.jpg").createNewFile();
        new File(dir, "sub/b.mp3").createNewFile();

        // as the unzip dialogs call it after extracting into a folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaScanUtil.scanFolder(app, dir);
        // the walk ends after the scanner thread's connect wait (10 s without a scanner service)
        long end = System.currentTimeMillis() + 30000;
        while (FileWalker2.getInstance() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(FileWalker2.getInstance());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1000);
        assertNotNull(n);
        Intent stop = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MediaScanStopActivity.class.getName(), stop.getComponent().getClassName());

        // a walk still running: the stop screen asks, and yes stops it
        FileWalker2 walk = new FileWalker2(dir.getAbsolutePath());
        MediaScanStopActivity screen = Robolectric.buildActivity(MediaScanStopActivity.class, stop).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(walk.isRunning());
        assertNull(FileWalker2.getInstance());
        assertEquals(true, screen.isFinishing());
    }
}
