package pelmelix.movemodule;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.test.flashtest.util.IntentUtil;

import shadows.ShadowRunningServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file-job service: a copy runs with its notification, as the file browser's copy dialog starts it. */
@RunWith(RobolectricTestRunner.class)
public class HiddenzoneServiceTest {

    @Test
    public void copyRunsWithNotification() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File src = new File(root, "a.txt");
        FileOutputStream os = new FileOutputStream(src);
        os.write("copy me".getBytes("UTF-8"));
        os.close();
        File dst = new File(root, "Backup");
        dst.mkdirs();

        IntentUtil.writeObjectArrayForIntent(ctx, "hiddenzone_service_cache_filecopy", new String[]{src.getAbsolutePath()});
        Intent intent = new Intent(ctx, HiddenzoneService.class);
        intent.setAction(HiddenzoneService.Command.COPY_FILE.getValue());
        intent.putExtra(HiddenzoneService.ExtraKey.FileCopyDstFolder.getValue(), dst.getAbsolutePath());
        intent.putExtra(HiddenzoneService.ExtraKey.CacheFileName.getValue(), "hiddenzone_service_cache_filecopy");
        ctx.startService(intent);

        File copied = new File(dst, "a.txt");
        for (int i = 0; i < 250 && copied.length() != src.length(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(src.length(), copied.length());
        assertTrue(src.exists());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** A cancel that reaches the service before a copy leaves the copy's notification its channel. */
    @Test
    public void copyAfterACancelPostsToAnExistingChannel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HiddenzoneService.sendCancel(ctx);
        copyRunsWithNotification();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("7zipper_channel_id"));
    }

    /** Once the copy is done, the service ends, and the copy's notification stays. */
    @Test
    public void serviceEndsAfterTheCopyAndItsNotificationStays() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        copyRunsWithNotification();
        for (int i = 0; i < 250 && ShadowRunningServices.runningService(HiddenzoneService.class) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowRunningServices.runningService(HiddenzoneService.class));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
