package org.test.flashtest;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.dalvero.zipperplus7v2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.systeminfo.SystemInfoAct;

import settings.AppSettings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3, jobs 2 and 3: the start page shows its dashboard, and its commands open their
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class StartPageActivityTest {

    private StartPageActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // A device has its primary external storage; Environment.isExternalStorageManager() reads it.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The dashboard shows the storage with its figures once storage access is granted. */
    @Test
    public void dashboardShowsStorage() throws Exception {
        StartPageActivity activity = start();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            TextView sdcard = activity.findViewById(R.id.sdcard_tv);
            if (sdcard != null && sdcard.getText().length() > activity.getString(R.string.startpage_sdcard).length())
                break;
        }
        TextView sdcard = activity.findViewById(R.id.sdcard_tv);
        assertNotNull(sdcard);
        assertTrue(sdcard.getText().toString().startsWith(activity.getString(R.string.startpage_sdcard)));
        assertTrue(sdcard.getText().length() > activity.getString(R.string.startpage_sdcard).length());
    }

    /** A tap on "system info" opens that screen. */
    @Test
    public void systemInfoCommandOpensItsScreen() {
        StartPageActivity activity = start();
        // ClickUtil drops a click within 300 ms of the clock's start (the emulated clock starts at 0).
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(R.id.systeminfo_tv).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SystemInfoAct.class.getName(), next.getComponent().getClassName());
    }

    /** With startup mode 1 the start page opens the browser at the saved folder. */
    @Test
    public void startupModeOneOpensBrowserAtSavedPath() throws Exception {
        AppSettings.getInstance().startupMode = 1;
        AppSettings.getInstance().startupPath = "/";
        try {
            StartPageActivity activity = start();
            // The storage scan runs in the background before the browser opens.
            Intent next = shadowOf(activity).getNextStartedActivity();
            for (int i = 0; i < 50 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull(next);
            assertEquals(ScrollMain.class.getName(), next.getComponent().getClassName());
            assertEquals("/", next.getStringExtra("startpath"));
        } finally {
            AppSettings.getInstance().startupMode = 0;
        }
    }
}
