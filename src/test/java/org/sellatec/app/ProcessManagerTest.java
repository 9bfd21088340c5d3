package org.sellatec.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessManagerTest {
    /** The process tool lists the running processes with their pid. */
    @Test
    public void listsRunningProcesses() {
        android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo("com.example.music:player", 4242, new String[]{"com.example.music"});
        android.app.ActivityManager am = (android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(java.util.Collections.singletonList(p));
        org.robolectric.android.controller.ActivityController<ProcessManager> controller = Robolectric.buildActivity(ProcessManager.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        ProcessManager screen = controller.setup().get();
        assertTrue(screen.listView.getAdapter().getCount() == 1);
        assertTrue(screen.listView.getAdapter().getItem(0).toString().contains("com.example.music:player  (pid 4242"));
    }
}
